/*
 * Stores the manager and root node that WorkspaceManager hands each controller, so subclasses can
 * reach them through getManager and getParent. Only the FXML cache path calls setRoot, so
 * getParent stays null for a screen cached as a ready-built node.
 */
package com.oe.common.framework.workspace;

import javafx.scene.Parent;

/**
 * Base of the FXML screen controllers: keeps the manager and the root the manager hands over, and
 * does nothing on unload. Subclasses implement onBeforeLoad and onAfterLoad.
 */
public abstract class DefaultWorkspaceController<T> implements IWorkspaceController<T> {
    private WorkspaceManager<T> manager;
    private Parent root;

    @Override
    public void setManager(WorkspaceManager<T> manager) {
        this.manager = manager;
    }

    @Override
    public void setRoot(Parent root) {
        this.root = root;
    }

    /**
     * Never refuses, so a subclass that does not override this can always be switched away from.
     */
    @Override
    public void onBeforeUnload() throws CantUnloadPaneException {
    }

    @Override
    public void onAfterUnload() {
    }

    public WorkspaceManager<T> getManager() {
        return manager;
    }

    /**
     * The root node of this controller's FXML.
     */
    public Parent getParent() {
        return root;
    }
}
