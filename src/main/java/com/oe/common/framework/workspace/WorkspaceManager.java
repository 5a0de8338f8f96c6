/*
 * A StackPane whose only child is the node of the current screen, picked by key from a map of
 * cached screens. Screens enter the map through cache, either ready-built or loaded from FXML.
 * show swaps screens: it first asks the current controller to unload, then runs the next
 * controller's load hooks around the change of children. Only show changes the current field and
 * the child list, and it changes them together; unloadCurrentController runs the hooks without
 * changing either.
 */
package com.oe.common.framework.workspace;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds screens by key and shows one of them at a time, sized to fill the manager. Switching runs
 * the controllers' unload and load hooks; a controller that refuses to unload keeps its screen.
 */
public class WorkspaceManager<T> extends StackPane {
    private static final Logger log = LoggerFactory.getLogger(WorkspaceManager.class);

    /**
     * Caching again under an existing key replaces the earlier screen, so T needs consistent
     * equals and hashCode.
     */
    private final Map<T, Screen<T>> screens = new HashMap<>();
    /**
     * Null until the first successful show.
     */
    private Screen<T> current;

    /**
     * @param owner the window the manager is shown in; the manager itself does not need it
     */
    public WorkspaceManager(Window owner) {
    }

    /**
     * Caches a screen that is already built. The controller gets this manager.
     */
    public void cache(T key, Node node, IWorkspaceController<T> controller) {
        controller.setManager(this);
        screens.put(key, new Screen<>(node, controller));
    }

    /**
     * Loads a screen from FXML resolved next to base, with the given bundle. The controller is the
     * one the FXML names in fx:controller; it gets the root and this manager.
     *
     * @throws IOException also when the file does not exist
     */
    public void cache(Class<?> base, T key, String fxmlName, ResourceBundle bundle) throws IOException {
        // Class.getResource resolves a relative name in base's package, and a name starting with a
        // slash from the classpath root.
        URL location = base.getResource(fxmlName);
        if (location == null) {
            // getResource returns null instead of throwing, so the missing file becomes an
            // IOException here.
            throw new FileNotFoundException(fxmlName + " not found next to " + base.getName());
        }
        FXMLLoader loader = new FXMLLoader(location, bundle);
        Parent root = loader.load();
        IWorkspaceController<T> controller = loader.getController();
        controller.setRoot(root);
        cache(key, root, controller);
    }

    /**
     * Shows the screen cached under key. Showing the current key again reloads it.
     *
     * @return false when the key is unknown or the current screen refuses to unload; the current
     * screen then stays
     */
    public boolean show(T key) {
        Screen<T> next = screens.get(key);
        if (next == null) {
            log.error("No screen cached under " + key);
            return false;
        }
        // On refusal nothing changes: the next screen's hooks do not run and current keeps its
        // node.
        if (!unloadCurrentController()) {
            return false;
        }
        next.controller.onBeforeLoad();
        // setAll removes every other child, so only one screen is ever attached.
        getChildren().setAll(next.node);
        // Set before onAfterLoad, so a controller that calls show or unloadCurrentController from
        // its onAfterLoad is already the current one.
        current = next;
        next.controller.onAfterLoad(this);
        return true;
    }

    /**
     * Runs the unload hooks of the current screen, which stays showing.
     *
     * @return false when the current controller refuses to unload
     */
    public boolean unloadCurrentController() {
        // Nothing shown yet counts as unloaded. A successful unload leaves current set, so a later
        // show runs the same unload hooks again.
        if (current == null) {
            return true;
        }
        try {
            current.controller.onBeforeUnload();
        } catch (CantUnloadPaneException ex) {
            log.info("Screen not unloaded: " + ex.getMessage());
            return false;
        }
        current.controller.onAfterUnload();
        return true;
    }

    /**
     * Pairs a screen's node with its controller; both fields are final once cached.
     */
    private static class Screen<T> {
        final Node node;
        final IWorkspaceController<T> controller;

        Screen(Node node, IWorkspaceController<T> controller) {
            this.node = node;
            this.controller = controller;
        }
    }
}
