/*
 * Holds the current UserRole in one eagerly created shared instance; the role stays null until
 * setCurrentUserRole is called.
 */
package com.oe.jca.auth;

public class AuthenticationManager {

    private static final AuthenticationManager inst = new AuthenticationManager();

    private UserRole currentUserRole;

    public static AuthenticationManager inst() {
        return inst;
    }

    public UserRole getCurrentUserRole() {
        return currentUserRole;
    }

    public void setCurrentUserRole(UserRole currentUserRole) {
        this.currentUserRole = currentUserRole;
    }
}
