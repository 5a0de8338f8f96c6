/*
 * Holds a VBox with one fixed text label, which getTopLevelNode returns for a caller to place in a
 * scene.
 */
package com.oe.jca.ui;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class RoleLoginSettingsPane
{
    private VBox content;

    public RoleLoginSettingsPane()
    {
        content = new VBox();
        content.getChildren().add(new Label("*This is Role Settings Pane"));
    }

    public Node getTopLevelNode()
    {
        return content;
    }
}
