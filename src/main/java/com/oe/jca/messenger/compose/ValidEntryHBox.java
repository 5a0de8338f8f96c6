package com.oe.jca.messenger.compose;

import com.oe.jca.messenger.Addressee;

import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

/**
 * This object provides an easy way to maintain references to a valid entry HBox
 * for each selected user
 *
 *
 */
public class ValidEntryHBox extends HBox {

	private final AutocompletePane parentBox;
	private final Addressee addressee;

	/**
	 * Each selected addressee shows as one button; clicking it asks the owning AutocompletePane to
	 * remove that addressee by user ID.
	 */
	public ValidEntryHBox(AutocompletePane parent, Addressee addressee) {
		super();
		this.addressee = addressee;
		this.parentBox = parent;
		final Button close = new Button(addressee.getDisplayString() + "  x");
		close.setStyle("-fx-stroke: dimgrey; -fx-fill: dimgrey; -fx-font-size: 10;  -fx-translate-y: -1;");
		close.setOnAction(event -> parentBox.removeButton(addressee.getUserID()));

		getChildren().addAll(close);
	}
}
