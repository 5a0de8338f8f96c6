/*
 * Lists the sign-in providers a login can use; LoginContext stores the chosen one.
 */
package com.oe.common.model;

/**
 * The service that signs a user in: the OE server's own password, Google or GitHub.
 */
public enum AuthService {
    OE, Google, GitHub
}
