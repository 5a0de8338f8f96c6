/*
 * Starts the stub server on port 0 and stops it at once, so the application launches with no
 * server answering. The version check must then report the missing connection in a dialog and exit
 * with status 1. Exit interception is installed before launch because the exit follows the dialog
 * directly.
 */
package com.oe.jca.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.stubs.StubServer;

import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

/** Behind the licence, with the stand-in's port closed before the start. */
class StartWithoutServerTest extends FxRobot {

	@BeforeAll
	static void start() throws Exception {
		AppHarness.stub = StubServer.start(0);
		AppHarness.stub.stop();
		AppHarness.interceptExit();
		AppHarness.launch(AppHarness.BEHIND_LICENCE);
	}

	@AfterAll
	@SuppressWarnings("removal")
	static void stop() {
		System.setSecurityManager(null);
	}

	@Test
	void theVersionCheckWithoutAServerTellsSoAndExits() throws Exception {
		assertTrue(AppHarness.answer(this, ButtonType.OK).endsWith(JcaRes.get("app.no.connection")));
		AppHarness.waitFor(() -> AppHarness.exitStatus != null);
		assertEquals(1, AppHarness.exitStatus);
	}
}
