/*
 * Sets both the stub server's current version and its last required version to 2, so the launched
 * application shows the required-update screen instead of the login screen. The single test opens
 * help and visits the update screen. It then goes back and exits through a confirmation dialog; an
 * exit status of 0 shows the program ended normally.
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

/** The stand-in requires a newer version than this one (and suggests one too). */
class UpdateRequiredScreenTest extends FxRobot {

	@BeforeAll
	static void start() throws Exception {
		AppHarness.stub = StubServer.start(0);
		// Setting only current_version gives the suggested-update flow instead; both keys are
		// needed for the required one.
		AppHarness.stub.setGlobal("current_version", "2");
		AppHarness.stub.setGlobal("last_required_version", "2");
		AppHarness.launch(AppHarness.BEHIND_LICENCE);
		AppHarness.interceptExit();
		AppHarness.watchBrowser();
	}

	@AfterAll
	@SuppressWarnings("removal")
	static void stop() {
		System.setSecurityManager(null);
	}

	@Test
	void aRequiredUpdateLeadsBackToItselfAndItsExitEndsTheProgram() throws Exception {
		AppHarness.waitFor(() -> lookup(JcaRes.get("update.required.title")).tryQuery().isPresent());
		clickOn(JcaRes.get("link.help"));
		// opened is read by index, so the help link must be the first page opened in this class.
		assertEquals("https://www.vendor.example/contact", AppHarness.opened.get(0));
		clickOn(JcaRes.get("update.button.update"));
		clickOn(JcaRes.get("button.back"));

		// Back from the update screen must return to the required-update screen, not go on to
		// login.
		assertTrue(AppHarness.showing(lookup(JcaRes.get("update.required.title")).query()));
		clickOn(JcaRes.get("button.exit"));
		assertTrue(AppHarness.answer(this, ButtonType.OK).endsWith(JcaRes.get("update.required.confirm.exit")));
		assertEquals(0, AppHarness.exitStatus);
	}
}
