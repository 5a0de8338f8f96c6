/*
 * Immutable session built from an OAuth2 token response. The constructor turns the relative
 * expires_in into an absolute instant. refresh builds a new instance from a fresh response and
 * keeps the user and role.
 */
package com.oe.common.model;

import java.time.Instant;

import org.json.JSONObject;

/**
 * One OAuth2-style session: access token, refresh token and expiry, plus the user and role it
 * belongs to (both null for the application-context session).
 */
public class LoginData {
    private final String authToken;
    private final String refreshToken;
    private final Instant authExpiration;
    private final User user;
    private final Role role;

    /**
     * Reads access_token, refresh_token and expires_in (seconds from now) from a token response.
     * Without expires_in the expiration is null and the session is never refreshed.
     */
    public LoginData(JSONObject tokenJson, User user, Role role) {
        // access_token is required: getString throws JSONException when it is missing.
        authToken = tokenJson.getString("access_token");
        // A missing refresh token gives null.
        refreshToken = tokenJson.optString("refresh_token", null);
        // Example: expires_in 3600 read at 12:00 gives 13:00. The clock starts when this object is
        // built, not when the server issued the token.
        authExpiration = tokenJson.has("expires_in")
                ? Instant.now().plusSeconds(tokenJson.getLong("expires_in"))
                : null;
        this.user = user;
        this.role = role;
    }

    /**
     * The token fields come from tokenJson; user and role are carried over from old.
     */
    public static LoginData refresh(LoginData old, JSONObject tokenJson) {
        // old must not be null; its tokens are discarded.
        return new LoginData(tokenJson, old.user, old.role);
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * May be null.
     */
    public Instant getAuthExpiration() {
        return authExpiration;
    }

    public User getUser() {
        return user;
    }

    public Role getRole() {
        return role;
    }
}
