/*
 * Wraps one FXMLLoader. The setters configure it and return the helper for chaining, so they must
 * be called before load, which parses the file into the given root and controller.
 */
package com.oe.common.util;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;

/**
 * Loads an FXML file for an owner, fluently: new FxmlHelper(this, "/views/x.fxml").root(this)
 * .controller(this).resources(bundle).load().
 */
public class FxmlHelper {
    private final FXMLLoader loader;
    private final String path;

    /**
     * @param path resolved with owner.getClass().getResource, so an absolute path names a
     *             classpath resource
     */
    public FxmlHelper(Object owner, String path) {
        this.path = path;
        // A relative path is resolved against the owner class's package. A missing resource leaves
        // the location null.
        loader = new FXMLLoader(owner.getClass().getResource(path));
    }

    public FxmlHelper root(Object root) {
        loader.setRoot(root);
        return this;
    }

    public FxmlHelper controller(Object controller) {
        loader.setController(controller);
        return this;
    }

    public FxmlHelper resources(ResourceBundle bundle) {
        loader.setResources(bundle);
        return this;
    }

    /**
     * @throws RuntimeException wrapping the IOException when the file cannot be read or parsed
     */
    public void load() {
        try {
            loader.load();
        } catch (IOException ex) {
            // path is kept only for this message.
            throw new RuntimeException("Unable to load " + path, ex);
        }
    }
}
