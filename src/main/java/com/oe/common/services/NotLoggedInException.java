/*
 * Checked exception with a fixed message and no cause.
 */
package com.oe.common.services;

/**
 * Thrown when a request needs a logged-in user and the user declined to log in.
 */
public class NotLoggedInException extends Exception {

    public NotLoggedInException() {
        super("Not logged in");
    }
}
