/*
 * Drives the login screens against the harness's stub server, which is seeded with users in
 * several states so that the initial e-mail screen can route each one. Pages the program opens are
 * collected in AppHarness.opened, which lets the OAuth tests read the authorize URL and play the
 * browser's part with an HttpClient. Every step starts from next, which shows the initial screen
 * again, so no test depends on the screen another one ended on. State is checked through the admin
 * API or through the stub's own records.
 */
package com.oe.jca.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.util.ServiceUtil;
import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.messenger.MessengerService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.stream.IntStream;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

/** Behind the licence, at the initial login screen, with users in every state on the stand-in. */
class LoginScreensTest extends FxRobot {

	@BeforeAll
	static void start() throws Exception {
		AppHarness.launch(AppHarness.BEHIND_LICENCE);
		// After watchBrowser, the pages the program opens are read from AppHarness.opened.
		AppHarness.watchBrowser();
		// Each user is added with an auth provider and a state, and the state decides which screen
		// the initial login leads to.
		AppHarness.stub.addUser("google@example.com", "google_oauth2", "user_exists");
		AppHarness.stub.addUser("reset@example.com", "oe", "password_reset");
		AppHarness.stub.addUser("gone@example.com", "oe", "deactivated");
		AppHarness.stub.addUser("rejected@example.com", "oe", "rejected");
		AppHarness.stub.addUser("forgot@example.com", "oe", "user_exists");
	}

	/** Enters the e-mail on the initial login screen and goes on. */
	private void next(String email) throws Exception {
		AppHarness.show("LoginInitial");
		TextField txtEmail = lookup("#txtEmail").queryAs(TextField.class);
		AppHarness.fx(() -> {
			// The text is set on the FX thread instead of being typed, so the field holds exactly
			// the given address, malformed ones included.
			txtEmail.setText(email);
			return null;
		});
		clickOn("#btnNext");
	}

	/** Waits for the node to show and returns it. */
	private Node shown(String query) throws Exception {
		// Screens change asynchronously, so the lookup repeats until a showing match exists.
		AppHarness.waitFor(() -> lookup(query).tryQuery().filter(AppHarness::showing).isPresent());
		return lookup(query).query();
	}

	@Test
	void theInitialLoginRoutesByTheUsersState() throws Exception {
		// A password user reaches the password field, a Google user opens the authorize page, a
		// reset user reaches the token field, deactivated and unknown users get an error, and a
		// rejected user reaches exit.
		next("admin@example.com");
		shown("#txtPassword");

		next("google@example.com");
		AppHarness.waitFor(() -> !AppHarness.opened.isEmpty());
		// The authorize URL points at the stub's own port, so the sign-in stays local.
		assertTrue(AppHarness.opened.get(0).startsWith("http://127.0.0.1:" + AppHarness.stub.getPort() + "/oauth/authorize/google?"));
		clickOn(shown("#btnCancel"));

		next("reset@example.com");
		shown("#authToken");

		next("gone@example.com");
		assertTrue(AppHarness.answer(this, ButtonType.OK).startsWith(JcaRes.get("login.deactivated.header")));

		next("rejected@example.com");
		shown("#btnExit");

		// An unknown address first shows an error and then the new-user form with its manager
		// field.
		next("nobody@example.com");
		assertTrue(AppHarness.answer(this, ButtonType.OK).startsWith(JcaRes.get("login.bad.username.header")));
		shown("#txtManager");
	}

	@Test
	void aPasswordLoginOpensTheMainWindowAndLogoutReturnsToTheLogin() throws Exception {
		next("admin@example.com");
		clickOn(shown("#txtPassword")).write("admin1234").clickOn("#btnLogin");

		clickOn(shown(JcaRes.get("header.logout")));
		// Checked while the logout confirmation is up, when the messenger still holds the
		// signed-in admin's id, 1.
		assertEquals(1L, ServiceUtil.get(MessengerService.class).getUserID());
		assertTrue(AppHarness.answer(this, ButtonType.OK).startsWith(JcaRes.get("appcontrol.logout.sure")));
		shown(JcaRes.get("login.initial.title"));
	}

	@Test
	void googleAndGitHubSignInsThroughTheAuthorizePagesOpenTheMainWindowWithTheTree() throws Exception {
		// Following redirects lets the request go on from the authorize page to the program's
		// callback.
		HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
		String[][] accounts = {{"google-user@example.com", "Gina Google"}, {"github-user@example.com", "Gil Hub"}};
		for (String[] account : accounts) {
			AppHarness.opened.clear();
			next(account[0]);
			AppHarness.waitFor(() -> !AppHarness.opened.isEmpty());
			// What the browser does on the stand-in's sign-in page: it goes back to the program's callback with a code.
			browser.send(HttpRequest.newBuilder(URI.create(AppHarness.opened.get(0) + "&login_hint=" + account[0])).build(),
					HttpResponse.BodyHandlers.discarding());
			// The account's display name showing in the main window proves that the sign-in
			// finished.
			shown(account[1]);

			clickOn(JcaRes.get("header.logout"));
			AppHarness.answer(this, ButtonType.OK);
			shown(JcaRes.get("login.initial.title"));
		}
	}

	@Test
	void aMalformedEMailOrAWrongPasswordIsRefusedOnItsScreen() throws Exception {
		next("admin.example.com");
		assertTrue(AppHarness.answer(this, ButtonType.OK).startsWith(JcaRes.get("login.bad.email.header")));

		next("admin@example.com");
		clickOn(shown("#txtPassword")).write("wrong").clickOn("#btnLogin");
		// The failure text joins the localized prefix and the server's message with a newline.
		assertTrue(AppHarness.answer(this, ButtonType.OK).contains(JcaRes.get("login.login.failed") + "\nInvalid e-mail or password"));
		assertTrue(AppHarness.showing(lookup("#txtPassword").query()));
	}

	@Test
	void aForgottenPasswordRequestReachesTheStandIn() throws Exception {
		next("forgot@example.com");
		clickOn(shown("#btnForgot"));
		shown("#hint");
		TextField txtEmail = lookup("#txtEmail").match(AppHarness::showing).queryAs(TextField.class);
		AppHarness.fx(() -> {
			// Spaces and upper case are entered on purpose; the token is then looked up under the
			// trimmed, lower-case address, so the request must normalize it.
			txtEmail.setText(" Forgot@Example.com ");
			return null;
		});
		clickOn("#btnOK");
		assertTrue(AppHarness.answer(this, ButtonType.OK).startsWith(JcaRes.get("login.password.reset.sent.header")));
		assertNotNull(AppHarness.stub.lastResetToken("forgot@example.com"));
	}

	@Test
	void aNewUserRequestReachesTheStandInAndAwaitsApproval() throws Exception {
		next("newcomer@example.com");
		AppHarness.answer(this, ButtonType.OK);
		clickOn(shown("#txtManager")).write("admin@example.com");
		// Picks the Manager role and GitHub as the sign-in service before sending.
		clickOn("#valueRole").clickOn("Manager").clickOn("#authService").clickOn(JcaRes.get("login.authservice.github")).clickOn("#btnOK");
		assertTrue(AppHarness.answer(this, ButtonType.OK).startsWith(String.format(JcaRes.get("login.new.user.message.sent.header"), "newcomer@example.com")));
		JSONArray users = new JSONArray(AppHarness.api("admin@example.com", "admin1234", "GET", "/v1/users", null));
		JSONObject requested = IntStream.range(0, users.length()).mapToObj(users::getJSONObject)
				.filter(u -> u.getString("email").equals("newcomer@example.com")).findFirst().orElseThrow();
		assertEquals("admin@example.com", requested.optString("manager_email"));
		// The Manager choice arrives as role_id 2, and the provider as github.
		assertEquals(2, requested.getLong("role_id"));
		assertEquals("github", requested.getString("provider"));

		// The same address signing in again is told that it awaits approval.
		next("newcomer@example.com");
		assertTrue(AppHarness.answer(this, ButtonType.OK).startsWith(JcaRes.get("login.awaiting.approval.header")));
	}
}
