/*
 * call stores a LoginData that holds only the token, as the application-context session.
 * requestToken is package-private so that LoginAuthenticatedTask can use the same password grant
 * for real users. The grant goes to the auth.url setting instead of a /v1 path.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.services.RestClientConfig;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.ServiceUtil;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Logs in the application-context account, whose session serves the calls made before a user
 * logs in (versions, role names, user state, password reset, new-user requests).
 */
public class LoginUnauthenticatedTask extends CommonTask<Void> {
    private final String email;
    private final String password;

    public LoginUnauthenticatedTask(String email, String password) {
        super("LoginUnauthenticatedTask", "login");
        this.email = email;
        this.password = password;
    }

    @Override
    public Void call() throws Exception {
        // User and role are null because this account stands for the application, not for a
        // person.
        LoginContext.inst().setUnAuthUser(new LoginData(requestToken(email, password), null, null));
        return null;
    }

    /**
     * Posts a password grant as form data to auth.url and returns the token JSON. A wrong
     * password throws with the server's text.
     */
    static JSONObject requestToken(String username, String password) throws Exception {
        Form form = new Form();
        form.param("grant_type", "password");
        form.param("username", username);
        form.param("password", password);

        // A new Jersey client is built on every call, with the same timeouts and logging filters
        // as other REST clients; the target is the auth.url setting read from IPropertyService.
        Response response = ClientBuilder.newBuilder()
                .withConfig(new RestClientConfig())
                .register(new RestClient.LoggingClientRequestFilter())
                .register(new RestClient.LoggingClientResponseFilter())
                .build()
                .target(ServiceUtil.get(IPropertyService.class).get("auth.url"))
                .request(MediaType.APPLICATION_JSON_TYPE)
                .post(Entity.form(form));
        // The JSON returned holds at least access_token, which LoginAuthenticatedTask reads.
        return new JSONObject(HttpUtil.getResult(response));
    }
}
