package com.oe.jca;

import com.oe.stubs.StubServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.scene.Node;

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

	/** True when the node is in the shown scene graph and visible. */
	public static boolean showing(Node node) {
		return node != null && node.getScene() != null && node.isVisible();
	}
}
