/*
 * Lists the user role categories, including one for unauthorized users.
 */
package com.oe.jca.auth;

public enum UserRole {
    IT,
    HR,
    MANAGER,
    USER,
    UNAUTHORIZED
}
