/*
 * Supplies Google's authorize and token endpoints and the openid email scope as the defaults for
 * OAuthProvider.
 */
package com.oe.common.oauth;

/**
 * Sign-in with Google (settings oauth.google.*).
 */
public class GoogleProvider extends OAuthProvider {

    public GoogleProvider() {
        super("google", "https://accounts.google.com/o/oauth2/v2/auth", "https://oauth2.googleapis.com/token",
                "openid email");
    }
}
