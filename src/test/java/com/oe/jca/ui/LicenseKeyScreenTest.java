/*
 * Checks that a fresh start with no stored key shows the licence screen, and that a wrong key
 * entered in five parts is refused with a message, leaves the screen in place and is never written
 * to client.properties.
 */
package com.oe.jca.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;

import java.nio.file.Files;

import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

class LicenseKeyScreenTest extends FxRobot {

	@BeforeAll
	static void start() throws Exception {
		AppHarness.launch();
	}

	@Test
	void freshStartShowsTheLicenceScreenAndRefusesAKey() throws Exception {
		TextField key1 = lookup("#key1").queryAs(TextField.class);
		assertTrue(AppHarness.showing(key1));

		// Fills the five fields, #key1 to #key5, with four characters each.
		for (int i = 1; i <= 5; i++) {
			clickOn("#key" + i).write("ABCD");
		}
		clickOn(JcaRes.get("button.ok"));

		DialogPane dialog = lookup(".dialog-pane").queryAs(DialogPane.class);
		assertEquals(JcaRes.get("license.key.bad.message"), dialog.getContentText());
		clickOn(dialog.lookupButton(javafx.scene.control.ButtonType.OK));

		assertTrue(AppHarness.showing(key1));
		// The refused key must not have been saved to the client configuration under the harness
		// home.
		String conf = Files.readString(AppHarness.home.resolve(".vendorapp/jca/conf/client.properties"));
		assertFalse(conf.contains("license.key=ABCD"));
	}
}
