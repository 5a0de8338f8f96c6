/*
 * Creates a vertical box with one fixed text label in the constructor and gives it back as this
 * pane's top node.
 */
package com.oe.jca.ui;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Messages Settings Pane
 */
public class MessagesSettingsPane {

	private VBox content = new VBox();
	
	public MessagesSettingsPane() {
		Label label = new Label("*This is Message Settings Pane");
		content.getChildren().add(label);
	}
	
	public Node getTopLevelNode() {
		return content;
	}
}
