/*
 * Provides a placeholder settings pane: a VBox holding one fixed label, exposed through
 * getTopLevelNode.
 */
package com.oe.jca.ui;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class AuditSettingsPane {
	private VBox content = new VBox();
	
	public AuditSettingsPane() {
		content.getChildren().add(new Label("*This is Audit Settings Pane"));
	}
	
	public Node getTopLevelNode() {
		return content;
	}
}
