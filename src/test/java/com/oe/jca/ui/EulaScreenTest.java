/*
 * Exercises the EULA screen that appears once a licence key is set but before the EULA is
 * accepted, with the harness catching the program's exit. The tests run in order: the first
 * declines and exits, and the second reopens the screen and accepts.
 */
package com.oe.jca.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;

/** Behind the licence, before the EULA was accepted. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EulaScreenTest extends FxRobot {

	@BeforeAll
	static void start() throws Exception {
		AppHarness.launch("license.key=AAAABBBBCCCCDDDDEEEE");
		AppHarness.interceptExit();
	}

	@AfterAll
	@SuppressWarnings("removal")
	static void stop() {
		// Clears any security manager set during this class, so it does not outlast it.
		System.setSecurityManager(null);
	}

	@Test
	@Order(1)
	void decliningTheEulaExits() throws Exception {
		assertTrue(AppHarness.showing(lookup("#eulaTextarea").query()));

		clickOn(JcaRes.get("eula.exit"));

		// The exit happens away from the test thread, so its status is awaited; 0 shows that
		// declining is a normal exit.
		AppHarness.waitFor(() -> AppHarness.exitStatus != null);
		assertEquals(0, AppHarness.exitStatus);
		// the intercepted exit is shown as an error
		AppHarness.answer(this, ButtonType.OK);
	}

	@Test
	@Order(2)
	void acceptingTheEulaLeadsToTheInitialLogin() throws Exception {
		// The first test left this screen, so it is shown again.
		AppHarness.show("Eula");

		clickOn(lookup("#cbAgree").queryAs(CheckBox.class));
		clickOn(JcaRes.get("eula.next"));

		assertTrue(AppHarness.showing(lookup(JcaRes.get("login.initial.title")).query()));
		// Accepting stores a positive number under eula.accepted in the property service.
		assertTrue(Long.parseLong(ServiceUtil.get(IPropertyService.class).get("eula.accepted")) > 0);
	}
}
