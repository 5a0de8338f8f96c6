/*
 * Shows the full body of a parent message in a borderless, wrapping TextArea that grows to fit its
 * text. The string init binds a separate Text node to the area's text and listens to that node's
 * layout bounds. Each time the measured height changes, the area's preferred height becomes that
 * height plus 20. The ParentMessage init only stores the reference.
 */
package com.oe.jca.messenger.compose.controllers.old_controllers;

import com.oe.jca.messenger.compose.ParentMessage;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

/**
 * This controller loads an expanded view of the full parent message body
 * 
 *
 */
public class ParentMessageFullBodyController {
	/**
	 * Used only to measure how tall the body text is; this class never adds it to a scene.
	 */
	private Text textHolder = new Text();
	/**
	 * Starts at 0, so the first measurement with a non-zero height triggers a resize.
	 */
	private double oldHeight = 0;

	@FXML
	private TextArea messageBodyTextArea;

	@FXML
	private Button testButton;

	private ParentMessage parentMessage;

	/**
	 * Called during the specific ParentMessage creation flow
	 * 
	 * @param parentMessage
	 */
	public void init(ParentMessage parentMessage) {
		this.parentMessage = parentMessage;
	}

	/**
	 * Called during the specific ParentMessage creation flow
	 * 
	 * @param messageBodyString
	 */
	public void init(String messageBodyString) {
		this.parentMessage = parentMessage;
		messageBodyTextArea.setText(messageBodyString);
		System.out.println("borderless box definition!");
		messageBodyTextArea.setStyle("-fx-background-insets: 0;" + "-fx-background-radius: 0, 0, 0, 0;");
		messageBodyTextArea.setWrapText(true);

		// The binding keeps the measured text in step with any later change to the area's text.
		textHolder.textProperty().bind(messageBodyTextArea.textProperty());

		textHolder.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
			@Override
			public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
				// Bounds changes that leave the height unchanged are ignored, for example a change
				// in width only. A measured height of 48 gives a preferred height of 68.
				if (ParentMessageFullBodyController.this.oldHeight != newValue.getHeight()) {
					System.out.println("newValue = " + newValue.getHeight());

					ParentMessageFullBodyController.this.oldHeight = newValue.getHeight();
					// grow the text area to fit the measured text
					messageBodyTextArea.setPrefHeight(textHolder.getLayoutBounds().getHeight() + 20);
				}
			}
		});
	}

	public TextArea getMessageBodyTextArea() {
		return messageBodyTextArea;
	}

	public void setMessageBodyTextArea(TextArea messageBodyTextArea) {
		this.messageBodyTextArea = messageBodyTextArea;
	}

	public void setBriefView(MouseEvent mouseEvent) {}

}
