/*
 * Supplies GitHub's authorize and token endpoints and the user:email scope as the defaults for
 * OAuthProvider.
 */
package com.oe.common.oauth;

/**
 * Sign-in with GitHub (settings oauth.github.*).
 */
public class GitHubProvider extends OAuthProvider {

    public GitHubProvider() {
        super("github", "https://github.com/login/oauth/authorize", "https://github.com/login/oauth/access_token",
                "user:email");
    }
}
