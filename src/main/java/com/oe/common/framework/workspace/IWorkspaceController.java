/*
 * Contract between WorkspaceManager and a screen's controller: the manager injects itself and, for
 * FXML screens, the root node, then runs the load and unload hooks around each switch.
 */
package com.oe.common.framework.workspace;

import javafx.scene.Parent;
import javafx.scene.layout.Pane;

/**
 * Controller of one screen shown by a {@link WorkspaceManager}. The manager calls the hooks in
 * this order on every switch: onBeforeUnload and onAfterUnload on the screen being left, then
 * onBeforeLoad and onAfterLoad on the screen being shown.
 */
public interface IWorkspaceController<T> {

    /**
     * Called when the screen is cached.
     */
    void setManager(WorkspaceManager<T> manager);

    /**
     * Called with the root of a screen loaded from FXML.
     */
    void setRoot(Parent root);

    /**
     * Runs before the screen's node is placed in the manager, so the node is not yet showing.
     */
    void onBeforeLoad();

    /**
     * @param pane the manager, now showing this screen
     */
    void onAfterLoad(Pane pane);

    /**
     * Throwing keeps this screen showing.
     */
    void onBeforeUnload() throws CantUnloadPaneException;

    /**
     * Called only after onBeforeUnload returned without throwing.
     */
    void onAfterUnload();
}
