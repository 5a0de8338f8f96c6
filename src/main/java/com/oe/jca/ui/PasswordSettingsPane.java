/*
 * Builds a vertical box holding one fixed text label in the constructor and returns that box as
 * the top-level node.
 */
package com.oe.jca.ui;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Password Settings Pane
 */
public class PasswordSettingsPane {
	
	private VBox content = new VBox();
	
	public PasswordSettingsPane() {
		Label label = new Label("*This is Password Settings Pane");
		content.getChildren().add(label);
	}
	
	public Node getTopLevelNode() {
		return content;
	}
}
