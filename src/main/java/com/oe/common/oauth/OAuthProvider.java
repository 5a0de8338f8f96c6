/*
 * Turns a provider's name, default endpoints and scope into a scribejava OAuth20Service. It does
 * this on every createService call and reads the settings again each time through the property
 * service. Subclasses only pass constants to the constructor. AuthServer calls createService with
 * its loopback redirect URI to obtain the authorization URL.
 */
package com.oe.common.oauth;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;

/**
 * A sign-in provider for the OAuth2 authorization-code flow. Its endpoints and client
 * credentials come from the settings oauth.&lt;name&gt;.authorize.url, .token.url, .client.id and
 * .client.secret; the endpoints default to the provider's real ones.
 */
public abstract class OAuthProvider {
    /**
     * The middle part of every settings key this provider reads.
     */
    private final String name;
    private final String defaultAuthorizeUrl;
    private final String defaultTokenUrl;
    private final String scope;

    protected OAuthProvider(String name, String defaultAuthorizeUrl, String defaultTokenUrl, String scope) {
        this.name = name;
        this.defaultAuthorizeUrl = defaultAuthorizeUrl;
        this.defaultTokenUrl = defaultTokenUrl;
        this.scope = scope;
    }

    /**
     * A service that sends the browser back to redirectUri. Throws IllegalArgumentException when
     * the client id or secret is not set.
     */
    OAuth20Service createService(String redirectUri) {
        // Looked up on every call, so a changed setting applies to the next sign-in without
        // building a new provider.
        IPropertyService ps = ServiceUtil.get(IPropertyService.class);
        // For example, the name github gives the keys oauth.github.client.id,
        // oauth.github.client.secret, oauth.github.authorize.url and oauth.github.token.url.
        String prefix = "oauth." + name + ".";
        DefaultApi20 api = new ConfiguredApi(ps.getOrDefault(prefix + "authorize.url", defaultAuthorizeUrl),
                ps.getOrDefault(prefix + "token.url", defaultTokenUrl));
        return new ServiceBuilder(ps.get(prefix + "client.id"))
                .apiSecret(ps.get(prefix + "client.secret"))
                .callback(redirectUri)
                .defaultScope(scope)
                .build(api);
    }

    /**
     * The endpoints as configured; scribejava's own provider classes have them built in.
     */
    private static class ConfiguredApi extends DefaultApi20 {
        private final String authorizeUrl;
        private final String tokenUrl;

        /**
         * Holds the two URLs that createService resolved. scribejava reads them when it builds the
         * authorization URL and when it exchanges the code for a token.
         */
        ConfiguredApi(String authorizeUrl, String tokenUrl) {
            this.authorizeUrl = authorizeUrl;
            this.tokenUrl = tokenUrl;
        }

        @Override
        public String getAccessTokenEndpoint() {
            return tokenUrl;
        }

        @Override
        protected String getAuthorizationBaseUrl() {
            return authorizeUrl;
        }
    }
}
