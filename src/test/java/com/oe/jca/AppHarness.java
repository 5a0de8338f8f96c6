package com.oe.jca;

import com.oe.stubs.StubServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.json.JSONObject;

import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Test helper: starts the backend stand-in in-process, writes the user's conf into a fresh
 * temporary home pointing at it, then starts the program itself (init and start of App). Each
 * test class runs in its own JVM (surefire reuseForks=false), because the program keeps its
 * services in statics.
 */
public class AppHarness {
	/** A stored key of 20 characters: the start behind the licence screen. */
	public static final String BEHIND_LICENCE = "license.key=AAAABBBBCCCCDDDDEEEE\neula.accepted=1";
	/** The program's own autologin with the stand-in's administrator. */
	public static final String AUTOLOGIN = "autologin.username=admin@example.com\nautologin.password=admin1234";

	public static StubServer stub;
	public static Path home;

	/**
	 * Starts the stand-in and the program; extra lines are appended to the user's conf. The
	 * what's-new dialog is marked as seen.
	 */
	public static void launch(String... confLines) throws Exception {
		stub = StubServer.start(0);
		home = Files.createTempDirectory("jca-home");
		System.setProperty("user.home", home.toString());
		Path conf = home.resolve(".vendorapp/jca/conf");
		Files.createDirectories(conf);
		String text = new String(App.class.getResourceAsStream("/client.properties").readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String line : String.join("\n", confLines).split("\n")) {
			// a key given again replaces the shipped one (a repeated key would read as a list)
			text = text.replaceAll("(?m)^" + java.util.regex.Pattern.quote(line.split("=")[0]) + "=.*$", "");
		}
		text = text.replace("127.0.0.1:8089", "127.0.0.1:" + stub.getPort()) + "\nwhatsnew.build=" + JcaConst.SOFTWARE_BUILD + "\n" + String.join("\n", confLines) + "\n";
		Files.writeString(conf.resolve("client.properties"), text, StandardCharsets.ISO_8859_1);
		FxToolkit.registerPrimaryStage();
		FxToolkit.setupApplication(App.class);
	}

	/** Runs on the FX thread and waits for the result. */
	public static <T> T fx(Callable<T> call) throws Exception {
		return WaitForAsyncUtils.asyncFx(call).get(20, TimeUnit.SECONDS);
	}

	/** Waits up to 20 seconds, letting the FX thread run, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws Exception {
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition::getAsBoolean);
		WaitForAsyncUtils.waitForFxEvents();
	}

	/** True when the node is in the shown scene graph and visible, with its parents. */
	public static boolean showing(Node node) {
		for (Node n = node; n != null; n = n.getParent()) {
			if (!n.isVisible()) {
				return false;
			}
		}
		return node != null && node.getScene() != null;
	}

	/** Calls the stand-in's API as the account (JSON body or none) and returns the answer's body. */
	public static String api(String email, String password, String method, String path, String json) {
		try {
			return send(email, password, method, path, json);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String send(String email, String password, String method, String path, String json) throws Exception {
		HttpClient http = HttpClient.newHttpClient();
		String base = "http://127.0.0.1:" + stub.getPort();
		String form = "grant_type=password&username=" + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&password="
				+ URLEncoder.encode(password, StandardCharsets.UTF_8);
		HttpRequest login = HttpRequest.newBuilder(URI.create(base + "/oauth/token"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
		String token = new JSONObject(http.send(login, HttpResponse.BodyHandlers.ofString()).body()).getString("access_token");
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Bearer " + token)
				.header("Content-Type", "application/json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
		return http.send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	/** The shown button with this text. */
	public static Button button(FxRobot robot, String text) {
		return robot.lookup((Button b) -> text.equals(b.getText()) && showing(b)).queryButton();
	}

	/** Logs in through the sign-in screens with e-mail and password, and waits for the main window. */
	public static void login(FxRobot robot, String email, String password) throws Exception {
		waitFor(() -> robot.lookup("#btnNext").match(AppHarness::showing).tryQuery().isPresent());
		TextField field = robot.lookup("#txtEmail").match(AppHarness::showing).queryAs(TextField.class);
		fx(() -> {
			field.clear();
			return null;
		});
		robot.clickOn(field).write(email);
		robot.clickOn("#btnNext");
		waitFor(() -> robot.lookup("#txtPassword").match(AppHarness::showing).tryQuery().isPresent());
		robot.clickOn(robot.lookup("#txtPassword").match(AppHarness::showing).queryAs(TextField.class)).write(password);
		robot.clickOn("#btnLogin");
		waitFor(() -> robot.lookup("#companyHyperlink").match(AppHarness::showing).tryQuery().isPresent());
	}
}
