/*
 * Jersey client settings with a 10-second connect timeout and a 60-second read timeout.
 * LoginUnauthenticatedTask builds its token client from this class with withConfig.
 */
package com.oe.common.services;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;

/**
 * Client configuration shared by every REST client the application builds.
 */
public class RestClientConfig extends ClientConfig {
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * Both values are in milliseconds, which is the unit these Jersey properties take.
     */
    private static final int READ_TIMEOUT_MS    = 60000;

    public RestClientConfig() {
        property(ClientProperties.CONNECT_TIMEOUT, CONNECT_TIMEOUT_MS);
        property(ClientProperties.READ_TIMEOUT, READ_TIMEOUT_MS);
    }
}
