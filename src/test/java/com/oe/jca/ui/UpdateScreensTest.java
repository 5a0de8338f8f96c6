/*
 * Sets only the stub server's current version to 2, so the application suggests an update without
 * requiring one. The test follows the suggested-update screen to the download screen. There it
 * checks that the same download address is shown, copied to the clipboard and handed to the
 * browser. It then skips the update and must land on the login screen.
 */
package com.oe.jca.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.stubs.StubServer;

import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

/** The stand-in has a newer version than this one, none required. */
class UpdateScreensTest extends FxRobot {
	private static final String DOWNLOAD = "https://www.vendor.example/jcat-download";

	@BeforeAll
	static void start() throws Exception {
		AppHarness.stub = StubServer.start(0);
		AppHarness.stub.setGlobal("current_version", "2");
		AppHarness.launch(AppHarness.BEHIND_LICENCE);
		AppHarness.watchBrowser();
	}

	@Test
	void aNewerVersionIsSuggestedAndTheLaunchScreenCopiesAndOpensTheDownload() throws Exception {
		AppHarness.waitFor(() -> lookup(JcaRes.get("update.suggested.title")).tryQuery().isPresent());
		clickOn(JcaRes.get("link.help"));
		assertEquals("https://www.vendor.example/contact", AppHarness.opened.get(0));

		clickOn(JcaRes.get("update.button.update"));
		assertEquals(DOWNLOAD, lookup("#urlTextField").queryAs(TextField.class).getText());
		clickOn(JcaRes.get("update.button.copy"));
		// The system clipboard is read on the FX thread, hence the fx call.
		assertEquals(DOWNLOAD, AppHarness.fx(() -> Clipboard.getSystemClipboard().getString()));
		clickOn(JcaRes.get("update.button.browse"));
		// Index 1 because the help link was the first opening recorded.
		assertEquals(DOWNLOAD, AppHarness.opened.get(1));

		clickOn(JcaRes.get("button.back"));
		clickOn(JcaRes.get("update.button.skip"));
		assertTrue(AppHarness.showing(lookup(JcaRes.get("login.initial.title")).query()));
	}
}
