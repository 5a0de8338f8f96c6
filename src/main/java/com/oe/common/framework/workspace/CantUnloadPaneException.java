/*
 * Checked exception thrown from onBeforeUnload; WorkspaceManager logs its message and keeps the
 * current screen showing.
 */
package com.oe.common.framework.workspace;

/**
 * Thrown by a workspace controller that must not be unloaded now, for example because its data
 * does not validate. The message is meant for the user.
 */
public class CantUnloadPaneException extends Exception {

    public CantUnloadPaneException(String message) {
        super(message);
    }
}
