/*
 * Runs the login-related tasks directly with call() against an in-process StubServer and checks
 * the LoginContext and user states they produce. Each test gets a temporary user.home, a new stub
 * and the shipped client.properties rewritten to that stub's port. It also gets the constant and
 * property services registered in ServiceUtil and a fresh unauthenticated session. The tests cover
 * versions, user states, password and Google logins, password reset, new-user requests and token
 * refresh.
 */
package com.oe.common.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.model.AuthService;
import com.oe.common.model.LoginContext;
import com.oe.common.model.Privilege;
import com.oe.common.model.UserState;
import com.oe.common.services.IConstService;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.PropertyService;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.App;
import com.oe.jca.services.JCAConstService;
import com.oe.jca.tasks.RoleListAllTask;
import com.oe.jca.tasks.VersionGetTask;
import com.oe.stubs.StubServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The login tasks against the backend stand-in, run on the test thread as the program's screens
 * run them: a fresh stand-in and an application-context session for each test.
 */
class LoginTasksTest {
	private StubServer stub;

	@BeforeEach
	void start(@TempDir Path home) throws Exception {
		// Every test gets its own home, so nothing written under user.home carries over between
		// tests.
		System.setProperty("user.home", home.toString());
		stub = StubServer.start(0);
		// What App.init registers, with the shipped settings pointed at this stand-in.
		Path conf = home.resolve("client.properties");
		// Read and written as ISO-8859-1, the encoding java.util.Properties assumes for streams,
		// so the text survives byte for byte; only the shipped host and port change.
		String text = new String(App.class.getResourceAsStream("/client.properties").readAllBytes(), StandardCharsets.ISO_8859_1);
		Files.writeString(conf, text.replace("127.0.0.1:8089", "127.0.0.1:" + stub.getPort()), StandardCharsets.ISO_8859_1);
		ServiceUtil.put(IConstService.class, new JCAConstService());
		ServiceUtil.put(IPropertyService.class, new PropertyService(conf.toString()));
		// Cleared first so that a user signed in by an earlier test does not carry over; the
		// unauthenticated login then opens the session the tasks below run under.
		LoginContext.inst().clear();
		new LoginUnauthenticatedTask(LoginContext.inst().calcUnauthenticatedUserEmail(), LoginContext.inst().calcUnauthenticatedUserPassword()).call();
	}

	@AfterEach
	void stop() {
		// Cleared so the one-second token lifetime set by the expiry tests does not reach the next
		// test.
		System.clearProperty("stubs.token.lifetime");
		stub.stop();
	}

	@Test
	void applicationContextSessionReadsTheVersions() throws Exception {
		VersionGetTask versions = new VersionGetTask();
		versions.call();
		assertEquals(1, versions.getCurrentVersion());
		assertEquals(1, versions.getLastRequiredVersion());
	}

	@Test
	void userStateOfKnownUnknownRejectedAndGoogleAccounts() throws Exception {
		assertEquals(UserState.UserExists, new GetUserStateTask("admin@example.com").call());
		assertEquals(UserState.NoUser, new GetUserStateTask("nobody@example.com").call());
		assertEquals(UserState.Rejected, new GetUserStateTask("rejected@example.com").call());
		GetUserStateTask google = new GetUserStateTask("google-user@example.com");
		assertEquals(UserState.UserExists, google.call());
		assertEquals(AuthService.Google, google.getAuthService());
	}

	@Test
	void passwordLoginSucceedsOnlyWithTheRightPassword() throws Exception {
		// A wrong password must throw and leave no authenticated user in LoginContext.
		Exception wrong = assertThrows(Exception.class, () -> new LoginAuthenticatedTask("admin@example.com", "wrong").call());
		assertTrue(wrong.getMessage().contains("Invalid e-mail or password"), wrong.getMessage());
		assertNull(LoginContext.inst().getAuthUser());

		new LoginAuthenticatedTask("admin@example.com", "admin1234").call();
		assertEquals("admin@example.com", LoginContext.inst().getAuthUser().getUser().getEmail());
		// The administrator's role holds every privilege, so the two counts match.
		assertEquals(Privilege.values().size(), LoginContext.inst().getAuthUser().getRole().getPrivileges().size());
	}

	@Test
	void forgotPasswordThenSetPasswordWithTheResetToken() throws Exception {
		new RequestNewPasswordTask("admin@example.com").call();
		assertEquals(UserState.PasswordReset, new GetUserStateTask("admin@example.com").call());
		// The token a user would receive by e-mail is read from the stub instead.
		String token = stub.lastResetToken("admin@example.com");

		assertThrows(Exception.class, () -> new LoginSetPasswordTask("not-the-token", "admin@example.com", "newsecret1").call());
		new LoginSetPasswordTask(token, "admin@example.com", "newsecret1").call();
		assertEquals(UserState.UserExists, new GetUserStateTask("admin@example.com").call());
		// The old password no longer works once the new one is set.
		assertThrows(Exception.class, () -> new LoginAuthenticatedTask("admin@example.com", "admin1234").call());
		new LoginAuthenticatedTask("admin@example.com", "newsecret1").call();
	}

	@Test
	void forgotPasswordOfARejectedAccountFails() {
		assertThrows(Exception.class, () -> new RequestNewPasswordTask("rejected@example.com").call());
	}

	@Test
	void newUserRequestLeavesTheAccountAwaitingApproval() throws Exception {
		new RequestNewUserTask("new.hire@example.com", "admin@example.com", 0, "oe").call();
		assertEquals(UserState.AwaitingApprovals, new GetUserStateTask("new.hire@example.com").call());
		// A string that is not an e-mail address is refused as the new user's address.
		assertThrows(Exception.class, () -> new RequestNewUserTask("not-an-email", "admin@example.com", 0, "oe").call());
	}

	@Test
	void googleCodeFromTheAuthorizePageLogsIn() throws Exception {
		// What the browser does on the stand-in's sign-in page: it is redirected back with a code.
		String redirectUri = "http://127.0.0.1:1/callback";
		String authorize = ServiceUtil.get(IPropertyService.class).get("oauth.google.authorize.url")
				+ "?response_type=code&client_id=c&state=s&login_hint=google-user@example.com&redirect_uri=" + redirectUri;
		// HttpClient does not follow redirects by default, so the response is the redirect itself
		// and the callback at port 1 is never contacted.
		HttpResponse<Void> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(authorize)).build(),
				HttpResponse.BodyHandlers.discarding());
		// Keeps only the code parameter's value, e.g. "/callback?code=xyz&state=s" gives "xyz";
		// orElseThrow fails the test when there is no Location header.
		String code = page.headers().firstValue("Location").orElseThrow().replaceAll(".*[?&]code=([^&]*).*", "$1");

		// The credentials as LoginOauthController builds them.
		new LoginAuthenticatedTask("provider: google_oauth2", "code:" + code + "; redirect_uri: " + redirectUri).call();
		assertEquals("google-user@example.com", LoginContext.inst().getAuthUser().getUser().getEmail());
		// A code is good for one login only.
		assertThrows(Exception.class, () -> new LoginAuthenticatedTask("provider: google_oauth2",
				"code:" + code + "; redirect_uri: " + redirectUri).call());
	}

	@Test
	void expiredUserTokenIsRefreshedBeforeTheNextCall() throws Exception {
		// Set before login so the issued token lives one second; the 1100 ms sleep takes it past
		// that, which isExpired confirms.
		System.setProperty("stubs.token.lifetime", "1");
		new LoginAuthenticatedTask("admin@example.com", "admin1234").call();
		String expired = LoginContext.inst().getAuthUser().getAuthToken();
		Thread.sleep(1100);
		assertTrue(LoginContext.inst().isExpired());

		// The call succeeds and the stored token has changed, so the task refreshed the token
		// before sending.
		assertEquals("1", new PropGetAllTask().call().get("current_version"));
		assertNotEquals(expired, LoginContext.inst().getAuthUser().getAuthToken());
	}

	@Test
	void expiredUserTokenIsRefreshedBeforeTheRolesAreListed() throws Exception {
		System.setProperty("stubs.token.lifetime", "1");
		new LoginAuthenticatedTask("admin@example.com", "admin1234").call();
		Thread.sleep(1100);

		RoleListAllTask roles = new RoleListAllTask();
		roles.call();
		// A non-empty role list shows that the roles request went through after the refresh.
		assertFalse(roles.listRoles().isEmpty());
	}
}
