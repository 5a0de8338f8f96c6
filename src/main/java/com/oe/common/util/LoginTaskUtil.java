/*
 * Renews an expired OAuth access token held in the shared LoginContext by posting its refresh
 * token to the auth.url endpoint. Both public methods read one stored LoginData, pass it through
 * freshen, and write back only a refreshed value. So when the token has not expired, no data is
 * stored, or the refresh fails, the context keeps its old entry.
 */
package com.oe.common.util;

import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.services.RestClientConfig;

import java.time.Instant;
import java.util.Collections;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginTaskUtil {

    private static final Logger log = LoggerFactory.getLogger(LoginTaskUtil.class);

    public static void freshenAuthenticated() {
        freshen(LoginContext.inst()
            .getAuthUser()).ifPresent(d -> LoginContext.inst()
            .setAuthUser(d));
    }

    public static void freshenUnauthenticated() {
        freshen(LoginContext.inst()
            .getUnAuthUser()).ifPresent(d -> LoginContext.inst()
            .setUnAuthUser(d));
    }

    /**
     * Refreshes only when both the data and its expiration are present and the expiration is not
     * after now, so a token expiring exactly now counts as expired. A null expiration never
     * triggers a refresh.
     */
    private static Optional<LoginData> freshen(LoginData old) {
        if (old != null) {
            if (old.getAuthExpiration() != null) {
                if (!old.getAuthExpiration()
                    .isAfter(Instant.now())) {
                    // Auth token is expired.
                    return refreshAuthToken(old);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Sends grant_type=refresh_token with the stored refresh token as a form post, authorized with
     * the old access token. Any status other than 200 gives an empty result. On 200, the JSON body
     * and the old data are combined by LoginData.refresh.
     */
    private static Optional<LoginData> refreshAuthToken(LoginData old) {
        log.info("Refreshing oauth token");

        Client client = ClientBuilder.newBuilder()
            .withConfig(new RestClientConfig())
            .register(new RestClient.LoggingClientRequestFilter(null))
            .register(new RestClient.LoggingClientResponseFilter())
            .build();
        WebTarget path = client.target(ServiceUtil.get(IPropertyService.class)
            .get("auth.url"))
            .path("");

        MultivaluedStringMap formData = new MultivaluedStringMap();
        formData.put("grant_type", Collections.singletonList("refresh_token"));
        formData.put("refresh_token", Collections.singletonList(old.getRefreshToken()));

        Response response = path.request(MediaType.APPLICATION_JSON_TYPE)
            .header("Content-Type", "x-www-form-urlencoded")
            .header("Authorization", "Bearer " +  old.getAuthToken())
            .post(Entity.form(formData));

        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            log.error("refresh token", response);
            return Optional.empty();
        }
        JSONObject json = new JSONObject(response.readEntity(String.class));
        LoginData loginData = LoginData.refresh(old, json);
        log.info("Auth token refresh successful.");

        return Optional.of(loginData);
    }
}
