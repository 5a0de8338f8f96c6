/*
 * Lists a parent message's recipients in an FXML-injected TextArea, one display string per line.
 */
package com.oe.jca.messenger.compose.controllers.old_controllers;

import com.oe.jca.messenger.compose.ParentMessage;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

/**
 * Shows the recipients of a parent message, one per line
 */
public class ParentMessageMetadataController {
	@FXML
	private TextArea messageMetadata;

	public void init(ParentMessage parentMessage) {
		final StringBuilder listOfRecipients = new StringBuilder("");
		// The one-element array lets the lambda change the separator. It is empty before the first
		// recipient and a newline before each later one, so the text has no leading or trailing
		// newline.
		final String[] spacer = { "" };
		parentMessage.getMessage().getRecipients().forEach((key, value) -> {
			listOfRecipients.append(spacer[0]).append(value.getDisplayString());
			spacer[0] = "\n";
		});
		messageMetadata.setText(listOfRecipients.toString());
	}

	public TextArea getMessageMetadata() {
		return messageMetadata;
	}

	public void setMessageMetadata(TextArea messageMetadata) {
		this.messageMetadata = messageMetadata;
	}

}
