/*
 * Logs a user in in two steps: requestToken gets a token, then GET /v1/users/me with that token
 * returns the user and role. Both are wrapped in LoginData and stored as the authenticated user in
 * LoginContext, replacing any earlier session.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.model.Role;
import com.oe.common.model.User;
import com.oe.common.util.HttpUtil;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Logs a user in: a password grant to auth.url, then GET /v1/users/me for the user and role.
 * The credentials may be an e-mail and password, or the OAuth pseudo-credentials
 * "provider: google_oauth2|github" and "code: &lt;code&gt;; redirect_uri: &lt;uri&gt;", which are
 * passed on unchanged.
 */
public class LoginAuthenticatedTask extends CommonTask<Void> {
    private final String username;
    private final String password;

    public LoginAuthenticatedTask(String username, String password) {
        super("LoginAuthenticatedTask", "login");
        this.username = username;
        this.password = password;
    }

    /**
     * Public, as RestClient runs it directly. The session is stored only when both calls succeed.
     */
    @Override
    public Void call() throws Exception {
        JSONObject token = LoginUnauthenticatedTask.requestToken(username, password);

        // The new access_token is used directly, because nothing has been stored in LoginContext
        // yet.
        Response response = HttpUtil.buildRequest("/v1/users/me", token.getString("access_token")).get();
        JSONObject me = new JSONObject(HttpUtil.getResult(response));
        // optJSONObject gives null when "role" is absent or is not an object, and then the user is
        // stored with a null Role.
        Role role = me.optJSONObject("role") == null ? null : new Role(me.getJSONObject("role"));

        LoginContext.inst().setAuthUser(new LoginData(token, new User(me), role));
        return null;
    }
}
