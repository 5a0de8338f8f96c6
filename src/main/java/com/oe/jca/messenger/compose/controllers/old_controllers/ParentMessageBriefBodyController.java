/*
 * Puts a parent message's body on an FXML-injected label as one unwrapped line, taken either from
 * a plain string or from the message held by a ParentMessage.
 */
package com.oe.jca.messenger.compose.controllers.old_controllers;

import com.oe.jca.messenger.compose.ParentMessage;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class ParentMessageBriefBodyController {

	@FXML
	private Label briefMessageBodyLabel;

	private final int maxLength = 120;
	private String messageText = "";

	/**
	 * Called during the specific ParentMessage creation flow
	 * 
	 * @param body
	 */
	public void init(String body) {
		messageText = body;
		briefMessageBodyLabel.setText(messageText);
		// With wrapping off, a long body stays on a single line and the label cuts it off instead
		// of growing taller.
		briefMessageBodyLabel.setWrapText(false);
	}

	/**
	 * Reads the body from the wrapped message and passes it to the string version, so both entry
	 * points set the label the same way.
	 */
	public void init(ParentMessage parentMessage) {
		final String body = parentMessage.getMessage().getMessageBody();
		init(body);
	}

	public Label getMessageBodyBrief() {
		return briefMessageBodyLabel;
	}

	public void setMessageBodyBrief(Label messageBodyBrief) {
		this.briefMessageBodyLabel = messageBodyBrief;
	}

	public Label getBriefMessageBodyLabel() {
		return briefMessageBodyLabel;
	}

}
