/*
 * Starts the StubServer and the real App for UI tests and gives them helpers. The helpers run code
 * on the FX thread, wait for conditions, find shown nodes, sign in, answer dialogs and call the
 * stub's REST API directly. launch must come first: it sets stub, home and user.home, writes the
 * conf the program reads, and has TestFX run App. State is held in public statics, so a second
 * launch in the same JVM reuses the stub but gets a new home.
 */
package com.oe.jca;

import com.oe.common.util.OsUtil;
import com.oe.common.util.ServiceUtil;
import com.oe.stubs.StubServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javafx.application.HostServices;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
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

	/**
	 * Started once, then reused by launch and startWithoutSignInPeople; a test may start it itself
	 * beforehand.
	 */
	public static StubServer stub;
	public static Path home;
	/** The status the program passed to System.exit after interceptExit, or null. */
	public static volatile Integer exitStatus;
	/** The addresses the program opened in a browser after watchBrowser. */
	public static final List<String> opened = new CopyOnWriteArrayList<>();

	/**
	 * Starts the stand-in (unless the test has started it already) and the program; extra lines
	 * are appended to the user's conf, replacing a shipped line with the same key. The what's-new
	 * dialog is marked as seen.
	 */
	public static void launch(String... confLines) throws Exception {
		// A stub that is already running keeps its port and the data earlier calls put on it.
		if (stub == null) {
			stub = StubServer.start(0);
		}
		home = Files.createTempDirectory("jca-home");
		System.setProperty("user.home", home.toString());
		// The conf directory, created with its parents, where client.properties is written below.
		Path conf = home.resolve(".vendorapp/jca/conf");
		Files.createDirectories(conf);
		String text = new String(App.class.getResourceAsStream("/client.properties").readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String line : String.join("\n", confLines).split("\n")) {
			// Removes each shipped line whose key matches an extra line, leaving an empty line.
			// Pattern.quote makes the key literal, so in "license.key=" the dot matches only a
			// dot. A line without '=' uses the whole line as its key.
			text = text.replaceAll("(?m)^" + Pattern.quote(line.split("=")[0] + "=") + ".*$", "");
		}
		// Points the shipped address at the stub's port and records the current build as the one
		// whose what's-new was seen. It then appends the extra lines, which are now the only ones
		// with their keys.
		text = text.replace("127.0.0.1:8089", "127.0.0.1:" + stub.getPort()) + "\nwhatsnew.build=" + JcaConst.SOFTWARE_BUILD + "\n" + String.join("\n", confLines) + "\n";
		Files.writeString(conf.resolve("client.properties"), text, StandardCharsets.ISO_8859_1);
		// TestFX needs the primary stage registered before setupApplication runs App's init and
		// start.
		FxToolkit.registerPrimaryStage();
		FxToolkit.setupApplication(App.class);
	}

	/**
	 * Starts the stand-in (unless it runs already) without the people of the seed's Google and
	 * GitHub accounts, so that the administrator's tree holds only the staff that a test creates.
	 */
	public static void startWithoutSignInPeople() throws Exception {
		if (stub == null) {
			stub = StubServer.start(0);
		}
		for (String id : new String[] {"2", "3"}) {
			api("admin@example.com", "admin1234", "DELETE", "/v1/people/" + id, null);
		}
	}

	/** Runs on the FX thread and waits for the result. */
	public static <T> T fx(Callable<T> call) throws Exception {
		// The wait is capped at 20 seconds: a callable that throws surfaces as an
		// ExecutionException from get, and one that runs too long as a TimeoutException.
		return WaitForAsyncUtils.asyncFx(call).get(20, TimeUnit.SECONDS);
	}

	/** Waits up to 20 seconds, letting the FX thread run, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws Exception {
		// Throws a TimeoutException when the condition is still false after 20 seconds.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition::getAsBoolean);
		// Lets events queued while the condition came true be handled before the test goes on.
		WaitForAsyncUtils.waitForFxEvents();
	}

	/** True when the node is in the shown scene graph and visible, with its parents. */
	public static boolean showing(Node node) {
		// An invisible ancestor hides the node even when the node's own visible flag is set.
		for (Node n = node; n != null; n = n.getParent()) {
			if (!n.isVisible()) {
				return false;
			}
		}
		// A null node skips the loop and gives false here; a node with no scene is not shown
		// either.
		return node != null && node.getScene() != null;
	}

	/** Calls the stand-in's API as the account (JSON body or none) and returns the answer's body. */
	public static String api(String email, String password, String method, String path, String json) {
		try {
			// Checked exceptions are wrapped as IllegalStateException so that api can be called
			// inside lambdas such as waitFor conditions.
			return send(email, password, method, path, json);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String send(String email, String password, String method, String path, String json) throws Exception {
		// Every call fetches a fresh token with the password grant; nothing is kept between calls.
		HttpClient http = HttpClient.newHttpClient();
		String base = "http://127.0.0.1:" + stub.getPort();
		String form = "grant_type=password&username=" + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&password="
				+ URLEncoder.encode(password, StandardCharsets.UTF_8);
		HttpRequest login = HttpRequest.newBuilder(URI.create(base + "/oauth/token"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
		// An answer without access_token throws here, which api reports as IllegalStateException.
		String token = new JSONObject(http.send(login, HttpResponse.BodyHandlers.ofString()).body()).getString("access_token");
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Bearer " + token)
				.header("Content-Type", "application/json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
		// The body is returned whatever the status code, since HttpClient does not throw on error
		// responses.
		return http.send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	/** The shown button with this text. */
	public static Button button(FxRobot robot, String text) {
		// Only buttons that are showing match, so a button with the same text on a hidden screen
		// is skipped.
		return robot.lookup((Button b) -> text.equals(b.getText()) && showing(b)).queryButton();
	}

	/** Logs in through the sign-in screens with e-mail and password, and waits for the main window. */
	public static void login(FxRobot robot, String email, String password) throws Exception {
		waitFor(() -> robot.lookup("#btnNext").match(AppHarness::showing).tryQuery().isPresent());
		TextField field = robot.lookup("#txtEmail").match(AppHarness::showing).queryAs(TextField.class);
		// Cleared on the FX thread first, because after a logout the field may still hold the
		// previous address.
		fx(() -> {
			field.clear();
			return null;
		});
		robot.clickOn(field).write(email);
		robot.clickOn("#btnNext");
		waitFor(() -> robot.lookup("#txtPassword").match(AppHarness::showing).tryQuery().isPresent());
		robot.clickOn(robot.lookup("#txtPassword").match(AppHarness::showing).queryAs(TextField.class)).write(password);
		robot.clickOn("#btnLogin");
		// The company hyperlink appearing is taken as the sign that the main window is up.
		waitFor(() -> robot.lookup("#companyHyperlink").match(AppHarness::showing).tryQuery().isPresent());
	}

	/** Waits for a dialog, answers it with the button and returns its header and content text. */
	public static String answer(FxRobot robot, ButtonType button) throws Exception {
		waitFor(() -> robot.lookup(".dialog-pane").tryQuery().isPresent());
		DialogPane pane = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
		// A null header or content appears as "null" in the returned text.
		String text = pane.getHeaderText() + "\n" + pane.getContentText();
		robot.clickOn(pane.lookupButton(button));
		return text;
	}

	/** Shows a cached screen, as the program's own screens do. */
	public static void show(String screen) throws Exception {
		fx(() -> App.getCurrentWorkspaceManager().show(screen));
	}

	/**
	 * Makes System.exit throw instead of ending the test JVM, recording its status in exitStatus.
	 * The test class removes it in its @AfterAll (System.setSecurityManager(null)), so that the
	 * JVM can end.
	 */
	@SuppressWarnings("removal")
	public static void interceptExit() {
		// Allowing every other permission keeps the program and the test framework running under
		// this manager.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				// Recorded before throwing; exitStatus is volatile because the exit may be
				// requested on the FX thread while the test thread reads it.
				exitStatus = status;
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
	}

	/**
	 * Collects in opened what OsUtil.openBrowser opens. The headless toolkit (Monocle) can't open
	 * documents through the HostServices that App registers, so these are dropped: openBrowser then
	 * takes its desktop path, which fails headless and logs the address.
	 */
	public static void watchBrowser() throws Exception {
		// Reaches ServiceUtil's private static services map by reflection to drop the HostServices
		// entry.
		Field services = ServiceUtil.class.getDeclaredField("services");
		services.setAccessible(true);
		((Map<?, ?>) services.get(null)).remove(HostServices.class);
		Logger.getLogger(OsUtil.class).addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				String message = event.getRenderedMessage();
				if (message.startsWith("Unable to open ")) {
					// Keeps what follows the prefix, e.g. "Unable to open X" gives "X"; opened is
					// a CopyOnWriteArrayList because the logging thread and the test thread both
					// use it.
					opened.add(message.substring("Unable to open ".length()));
				}
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		});
	}
}
