/*
 * The constants hold no data; each one names an account state the server can report.
 */
package com.oe.common.model;

/**
 * The server-side state of the account for an e-mail; it routes the login screens.
 */
public enum UserState {
    UserExists, PasswordReset, AwaitingApprovals, Rejected, Deactivated, NoUser
}
