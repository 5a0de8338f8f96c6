// Stand-in for the project's REST backend (not in the project, can't be had): sign-in, users, roles and global
// properties; also for mail (reset tokens are printed on the console) and for the Google/GitHub sign-in pages.
package com.oe.stubs;

import com.oe.stubs.Http.Fail;
import com.oe.stubs.Http.Req;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The token endpoint, the provider stand-ins, /v1/users, /v1/roles and /v1/global_properties.
 */
final class Accounts {
	private static final Pattern CODE = Pattern.compile("code:\\s*([^;]*);\\s*redirect_uri:\\s*(.*)");
	private static final Map<String, String> PROVIDERS = Map.of("google", "google_oauth2", "github", "github");

	private final Store store;

	Accounts(Store store) {
		this.store = store;
	}

	/** /oauth/token, /oauth/token/{provider}, /oauth/authorize/{provider}; answers JSON, or sends itself and returns null. */
	Object oauth(Req r) throws IOException {
		if (r.is("POST", 2) && r.seg(1).equals("token")) {
			return token(r.form());
		}
		String provider = PROVIDERS.get(r.seg(2));
		if (provider == null || r.seg.size() != 3) {
			throw new Fail(404, "Not found");
		}
		if (r.method.equals("POST") && r.seg(1).equals("token")) {
			// What the provider's token endpoint answers; the code stays valid for /oauth/token.
			if (!store.codes.containsKey(r.form().get("code"))) {
				throw new Fail(400, "invalid_grant");
			}
			// Google's and GitHub's token endpoints also require the client's id and secret, but
			// this stub checks neither and answers for any code it has issued.
			return new JSONObject().put("access_token", store.token()).put("token_type", "Bearer")
					.put("expires_in", Store.lifetime()).put("scope", "email");
		}
		// Google and GitHub accept only a redirect_uri registered for the given client_id, but
		// this stub redirects to any redirect_uri it is handed and never checks client_id or
		// response_type.
		if (!r.method.equals("GET") || !r.seg(1).equals("authorize") || r.q("redirect_uri") == null) {
			throw new Fail(404, "Not found");
		}
		// Google treats login_hint only as a suggested account and still has the user sign in on
		// its own page, but here any e-mail in login_hint counts as signed in, with no password,
		// and a code for it is issued and sent back at once.
		String email = r.q("login_hint");
		if (email == null || email.isBlank()) {
			StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Sign in (" + r.seg(2)
					+ " stand-in)</title></head><body><h1>Sign in with " + r.seg(2) + "</h1>"
					+ "<p>Local stand-in for the provider's sign-in page.</p><form method=\"get\" action=\"/oauth/authorize/"
					+ r.seg(2) + "\">");
			for (String k : new String[] {"client_id", "redirect_uri", "response_type", "state"}) {
				if (r.q(k) != null) {
					html.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(escape(r.q(k))).append("\">");
				}
			}
			html.append("<label>E-mail <input type=\"email\" name=\"login_hint\" autofocus></label>")
					.append("<button type=\"submit\">Sign in</button></form></body></html>");
			Http.send(r.ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
			return null;
		}
		String code = store.token();
		store.codes.put(code, new JSONObject().put("email", email.trim()).put("provider", provider)
				.put("redirect_uri", r.q("redirect_uri")));
		String uri = r.q("redirect_uri");
		String location = uri + (uri.contains("?") ? "&" : "?") + "code=" + code
				+ (r.q("state") == null ? "" : "&state=" + URLEncoder.encode(r.q("state"), StandardCharsets.UTF_8));
		r.ex.getResponseHeaders().set("Location", location);
		Http.send(r.ex, 302, null, new byte[0]);
		return null;
	}

	/** POST /oauth/token: grant_type password (e-mail or provider pseudo-credentials) or refresh_token. */
	private JSONObject token(Map<String, String> form) {
		String grant = String.valueOf(form.get("grant_type"));
		if (grant.equals("refresh_token")) {
			Long id = store.refreshTokens.remove(String.valueOf(form.get("refresh_token")));
			if (id == null || !store.users.containsKey(id)) {
				throw new Fail(401, "Invalid refresh token");
			}
			return issue(store.users.get(id));
		}
		if (!grant.equals("password")) {
			throw new Fail(400, "Unsupported grant_type: " + grant);
		}
		String username = String.valueOf(form.get("username")).trim();
		String password = String.valueOf(form.get("password"));
		JSONObject user;
		if (username.startsWith("provider:")) {
			String provider = username.substring("provider:".length()).trim();
			Matcher m = CODE.matcher(password.trim());
			JSONObject code = m.matches() ? store.codes.get(m.group(1).trim()) : null;
			if (code == null || !code.getString("provider").equals(provider)
					|| !code.getString("redirect_uri").equals(m.group(2).trim())) {
				throw new Fail(401, "Invalid sign-in code");
			}
			store.codes.remove(m.group(1).trim());
			user = store.userByEmail(code.getString("email"));
			if (user == null || !user.getString("provider").equals(provider)) {
				throw new Fail(401, "No " + provider + " account for " + code.getString("email"));
			}
		} else {
			user = store.userByEmail(username);
			if (user == null || !password.equals(user.optString("password", null))) {
				throw new Fail(401, "Invalid e-mail or password");
			}
		}
		String state = user.getString("state");
		if (!state.equals("user_exists") && !state.equals("password_reset")) {
			throw new Fail(401, "Account state: " + state);
		}
		return issue(user);
	}

	private JSONObject issue(JSONObject user) {
		String access = store.token();
		String refresh = store.token();
		long now = System.currentTimeMillis();
		store.tokens.put(access, new long[] {user.getLong("id"), now + Store.lifetime() * 1000});
		store.refreshTokens.put(refresh, user.getLong("id"));
		return new JSONObject().put("access_token", access).put("token_type", "Bearer").put("expires_in", Store.lifetime())
				.put("refresh_token", refresh).put("created_at", now / 1000);
	}

	/** /v1/users/..., /v1/global_properties, /v1/roles/... */
	Object api(Req r) {
		switch (r.seg(1)) {
		case "users":
			return users(r);
		case "global_properties":
			if (r.is("PUT", 2)) {
				JSONObject in = r.json();
				for (String k : in.keySet()) {
					store.globals.put(k, in.isNull(k) ? "" : in.get(k).toString());
				}
			} else if (!r.is("GET", 2)) {
				throw new Fail(404, "Not found");
			}
			JSONArray all = new JSONArray();
			for (Map.Entry<String, String> e : store.globals.entrySet()) {
				JSONObject p = new JSONObject().put("key", e.getKey()).put("string_value", e.getValue());
				try {
					p.put("integer_value", Integer.parseInt(e.getValue()));
				} catch (NumberFormatException notInteger) {
					// text only
				}
				all.put(p);
			}
			return all;
		default:
			return roles(r);
		}
	}

	private Object users(Req r) {
		Map<String, String> form = r.form();
		if (r.is("GET", 2)) {
			JSONArray all = new JSONArray();
			for (JSONObject u : store.users.values()) {
				if (!u.optBoolean("system")) {
					all.put(store.user(u));
				}
			}
			return Http.page(r, all);
		}
		switch (r.seg.size() == 3 ? r.method + " " + r.seg(2) : "") {
		case "GET me":
			JSONObject role = store.roles.get(r.user.optLong("role_id"));
			return store.user(r.user).put("role", role == null ? JSONObject.NULL : role);
		case "GET state":
			JSONObject found = store.userByEmail(String.valueOf(r.q("email")));
			return new JSONObject().put("email", r.q("email")).put("state", found == null ? "no_user" : found.getString("state"))
					.put("provider", found == null ? "oe" : found.getString("provider"));
		case "PUT new_user_request":
			String email = String.valueOf(form.get("email")).trim();
			if (email.isEmpty() || !email.contains("@")) {
				throw new Fail(422, "email is invalid");
			}
			JSONObject user = store.userByEmail(email);
			if (user == null) {
				user = store.newUser(email, form.getOrDefault("provider", "oe"), "awaiting_approvals").put("manager_email", form.get("manager_email"))
						.put("role_id", Long.parseLong(form.getOrDefault("role_id", "0")));
			}
			return store.user(user);
		case "PUT password_reset":
			JSONObject u = known(form.get("email"));
			if (!u.getString("state").equals("user_exists") && !u.getString("state").equals("password_reset")) {
				throw new Fail(422, "Account state: " + u.getString("state"));
			}
			String token = store.token();
			store.resetTokens.put(u.getString("email").toLowerCase(), token);
			u.put("state", "password_reset");
			System.out.println("PASSWORD RESET TOKEN for " + u.getString("email") + ": " + token);
			return new JSONObject().put("email", u.getString("email"));
		case "PUT set_password":
			JSONObject v = known(form.get("email"));
			String password = String.valueOf(form.get("password"));
			if (form.get("token") == null || !form.get("token").equals(store.resetTokens.get(v.getString("email").toLowerCase()))
					|| password.isBlank()) {
				throw new Fail(422, "Invalid reset token or password");
			}
			store.resetTokens.remove(v.getString("email").toLowerCase());
			v.put("password", password).put("state", "user_exists");
			return new JSONObject().put("email", v.getString("email"));
		default:
			break;
		}
		JSONObject u = store.users.get(r.id(2));
		if (u == null || u.optBoolean("system") || !r.is("PUT", 4)) {
			throw new Fail(404, "User not found");
		}
		switch (r.seg(3)) {
		case "approve":
			u.put("state", "user_exists");
			break;
		case "set_email":
			JSONObject in = r.json();
			JSONObject other = store.userByEmail(in.optString("email"));
			if (in.optString("email").isBlank() || other != null && other != u) {
				throw new Fail(422, "email has already been taken");
			}
			u.put("email", in.getString("email").trim());
			if (!in.optString("provider").isEmpty()) {
				u.put("provider", in.getString("provider"));
			}
			break;
		case "set_role":
			u.put("role_id", r.json().optLong("role_id"));
			break;
		default:
			throw new Fail(404, "Not found");
		}
		return store.user(u);
	}

	private JSONObject known(String email) {
		JSONObject u = email == null ? null : store.userByEmail(email);
		if (u == null || u.optBoolean("system")) {
			throw new Fail(404, "No account for " + email);
		}
		return u;
	}

	private Object roles(Req r) {
		if (r.is("GET", 2)) {
			return Http.page(r, new JSONArray(store.roles.values()));
		}
		if (r.is("GET", 3) && r.seg(2).equals("names")) {
			JSONArray names = new JSONArray();
			for (JSONObject role : store.roles.values()) {
				names.put(new JSONObject().put("id", role.get("id")).put("name", role.get("name"))
						.put("is_supervisor", role.optBoolean("is_supervisor")).put("privileges", new JSONArray()));
			}
			return Http.page(r, names);
		}
		if (r.is("POST", 2)) {
			return writeRole(store.nextId(), r.json());
		}
		long id = r.id(2);
		if (!store.roles.containsKey(id) || r.seg.size() != 3) {
			throw new Fail(404, "Role not found");
		}
		if (r.method.equals("PUT")) {
			return writeRole(id, r.json());
		}
		if (r.method.equals("DELETE")) {
			return store.roles.remove(id);
		}
		throw new Fail(404, "Not found");
	}

	private JSONObject writeRole(long id, JSONObject role) {
		if (role.optString("name").isBlank()) {
			throw new Fail(422, "name can't be blank");
		}
		store.roles.put(id, role.put("id", id));
		return role;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
