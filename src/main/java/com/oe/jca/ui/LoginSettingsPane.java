/*
 * Builds a vertical box holding one fixed text label in the constructor and returns it as this
 * pane's top node.
 */
package com.oe.jca.ui;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Login Settings Pane
 */
public class LoginSettingsPane {
	
	private VBox content = new VBox();
	
	public LoginSettingsPane() {
		Label label = new Label("*This is Login Settings Pane");
		content.getChildren().add(label);
	}
	
	public Node getTopLevelNode() {
		return content;
	}
}
