/*
 * An HBox that keeps a title string given at construction next to a title Label that FXML loading
 * injects.
 */
package com.oe.jca.messenger.compose.controllers;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class ParentMessageTitleController extends HBox {
	@FXML
	private final String titleString;
	/**
	 * Null until an FXML loader using this object as its controller injects the label.
	 */
	@FXML
	private Label title;

	public ParentMessageTitleController(String titleString) {
		this.titleString = titleString;
	}

	public Label getTitle() {
		return title;
	}

	public void setTitle(Label title) {
		this.title = title;
	}

}
