/*
 * Wraps a vertical box with one fixed label, added in the constructor and returned as the
 * top-level node.
 */
package com.oe.jca.ui;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class ManagerChangePane {
	
	private final VBox pane = new VBox();
	
	public ManagerChangePane() {
		Label label = new Label("*Manager Change Pane");
		pane.getChildren().add(label);	
	}

	public Node getTopLevelNode() {
		return pane;
	}	
}
