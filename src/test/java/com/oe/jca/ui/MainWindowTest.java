/*
 * Drives the main window through a fixed chain of UI tests that share one launched application, so
 * each test starts from the screen the one before it left. The class launches once with autologin,
 * exit confirmation and the developer tools switched on. Browser openings are recorded in
 * AppHarness.opened, and the exit status is recorded in AppHarness.exitStatus instead of ending
 * the JVM. The Order annotations are required because the logout test relies on the windows closed
 * earlier. The close-request test must also run last, because it ends the program.
 */
package com.oe.jca.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.media.MediaView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Autologin with the stand-in's administrator; exit asks for confirmation; the developer tools are on. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest extends FxRobot {

	@BeforeAll
	static void start() throws Exception {
		// The two property strings turn on the exit confirmation that the last test answers and
		// the developer menu that the exception test opens.
		AppHarness.launch(AppHarness.BEHIND_LICENCE, AppHarness.AUTOLOGIN, "appcontrol.confirm.exit=true", "feature.devtools=true");
		// Both hooks are installed before any test clicks, since the link test reads
		// AppHarness.opened and the close test reads AppHarness.exitStatus.
		AppHarness.watchBrowser();
		AppHarness.interceptExit();
	}

	@AfterAll
	@SuppressWarnings("removal")
	static void stop() {
		// The security manager is JVM-wide, so it is reset to null after this class to leave later
		// test classes in the same JVM unaffected.
		System.setSecurityManager(null);
	}

	/** Waits for the node to show and returns it. */
	private Node shown(String query) throws Exception {
		// Polls until a match exists and is showing, then queries again and returns the first
		// match for the query.
		AppHarness.waitFor(() -> lookup(query).tryQuery().filter(AppHarness::showing).isPresent());
		return lookup(query).query();
	}

	@Test
	@Order(1)
	void autologinOpensTheMainWindow() throws Exception {
		assertTrue(AppHarness.showing(shown(JcaRes.get("header.logout"))));
	}

	@Test
	@Order(2)
	void theGuideHelpAcademyAndWhatsNewLinksOpenTheirPages() throws Exception {
		clickOn(JcaRes.get("home.guide.text"));
		clickOn("#lnkHelp");
		clickOn("#lnkAcademy");
		// The resource pattern is filled with the version and build number, so the link is found
		// only when its text shows both exactly as formatted.
		clickOn(String.format(JcaRes.get("home.version.full"), "1.4", 44));
		clickOn(shown("https://www.vendor.example/jcat-updates-v1_4"));
		// Closes the dialog that this link opens; the list below expects exactly four openings in
		// click order, so an extra or missing opening fails it.
		AppHarness.answer(this, ButtonType.CLOSE);

		assertEquals(List.of("https://www.vendor.example/wp-content/uploads/2017/12/JCAT_QuickStartGuide.pdf",
				"https://www.vendor.example/contact", "https://www.vendor.example/online-training/",
				"https://www.vendor.example/jcat-updates-v1_4"), AppHarness.opened);
	}

	@Test
	@Order(3)
	void theTutorialOpensTheVideoPlayer() throws Exception {
		clickOn(JcaRes.get("home.tutorial.text"));

		AppHarness.waitFor(() -> lookup(node -> node instanceof MediaView).tryQuery().isPresent());
		MediaView view = lookup(node -> node instanceof MediaView).queryAs(MediaView.class);
		assertTrue(view.getMediaPlayer().getMedia().getSource().endsWith("JCAT%20Getting%20Started%20Tutorial%20v2b.mp4"));
		// Stage.close must run on the FX thread, hence the fx wrapper; a player window left open
		// would still be matched by later lookups.
		AppHarness.fx(() -> {
			((Stage) view.getScene().getWindow()).close();
			return null;
		});
	}

	@Test
	@Order(4)
	void anUncaughtExceptionShowsTheErrorDialog() throws Exception {
		clickOn(JcaRes.get("header.dev"));
		clickOn(shown(JcaRes.get("dev.show.exception")));

		// answer returns the dialog's text, which must begin with the unexpected-error header.
		assertTrue(AppHarness.answer(this, ButtonType.CLOSE).startsWith(JcaRes.get("app.unexpected.error.header")));
	}

	@Test
	@Order(5)
	void loggingOutAndInAgainGivesTheMainWindowOfAFreshStart() throws Exception {
		clickOn(JcaRes.get("header.logout"));
		// OK confirms the logout dialog, and login then fills in the credentials on the login
		// screen.
		AppHarness.answer(this, ButtonType.OK);
		AppHarness.login(this, "admin@example.com", "admin1234");

		assertTrue(AppHarness.showing(shown("#btnSettings")));
		shown(JcaRes.get("employees.header"));
		shown(JcaRes.get("home.tutorial.text"));
	}

	@Test
	@Order(6)
	void closingTheWindowAsksForConfirmationThenEndsTheProgram() throws Exception {
		Stage stage = FxToolkit.toolkitContext().getRegisteredStage();
		// The close request is fired asynchronously on the FX thread, which leaves the test thread
		// free to answer the confirmation dialog it raises.
		WaitForAsyncUtils.asyncFx(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
		AppHarness.answer(this, ButtonType.CANCEL);
		// Cancel keeps the program running, so no exit status has been recorded.
		assertNull(AppHarness.exitStatus);

		WaitForAsyncUtils.asyncFx(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
		AppHarness.answer(this, ButtonType.OK);
		// The exit follows the dialog rather than happening during it, so the status is polled
		// for; 0 is a normal exit.
		AppHarness.waitFor(() -> AppHarness.exitStatus != null);
		assertEquals(0, AppHarness.exitStatus);
	}
}
