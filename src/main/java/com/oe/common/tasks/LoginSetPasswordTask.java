/*
 * Sends the reset token, the e-mail and the new password as a form, with the application-context
 * token. The task returns nothing; the call either completes or throws from HttpUtil.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

/**
 * Sets a new password with a reset token the server sent: PUT /v1/users/set_password with form
 * fields token, email and password, using the application-context session.
 */
public class LoginSetPasswordTask extends CommonTask<Void> {
    private final String token;
    private final String email;
    private final String password;

    public LoginSetPasswordTask(String token, String email, String password) {
        super("LoginSetPasswordTask", "set");
        this.token = token;
        this.email = email;
        this.password = password;
    }

    @Override
    public Void call() throws Exception {
        Form form = new Form();
        form.param("token", token);
        form.param("email", email);
        form.param("password", password);

        // The session is refreshed before its token is read, so the PUT carries a current token.
        LoginTaskUtil.freshenUnauthenticated();
        String authToken = LoginContext.inst().getUnAuthUser().getAuthToken();
        Response response = HttpUtil.buildRequest("/v1/users/set_password", authToken).put(Entity.form(form));
        // Only the checks HttpUtil makes on the response matter here; the returned text is
        // discarded.
        HttpUtil.getResult(response);
        return null;
    }
}
