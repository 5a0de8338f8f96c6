/*
 * Sends one form field with the application-context token; the task returns nothing.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

/**
 * Asks the server to send a password-reset token to an e-mail: PUT /v1/users/password_reset with
 * form field email, using the application-context session.
 */
public class RequestNewPasswordTask extends CommonTask<Void> {
    private final String email;

    public RequestNewPasswordTask(String email) {
        super("RequestNewPasswordTask", "request");
        this.email = email;
    }

    @Override
    public Void call() throws Exception {
        Form form = new Form();
        form.param("email", email);

        // The session is refreshed before its token is read, so the PUT carries a current token.
        LoginTaskUtil.freshenUnauthenticated();
        String authToken = LoginContext.inst().getUnAuthUser().getAuthToken();
        Response response = HttpUtil.buildRequest("/v1/users/password_reset", authToken).put(Entity.form(form));
        // Only the checks HttpUtil makes matter; the response text is discarded.
        HttpUtil.getResult(response);
        return null;
    }
}
