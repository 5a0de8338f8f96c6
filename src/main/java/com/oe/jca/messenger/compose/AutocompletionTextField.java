/*
 * Suggests addressees whose display string contains the typed text, ignoring case, in a popup
 * under the field. Entries are loaded once in the constructor. Each text change filters them, and
 * populatePopup rebuilds up to ten items with the match highlighted by buildTextFlow. Choosing an
 * item hands the addressee to the owning AutocompletePane through addKey, then clears the field
 * and hides the popup.
 */
package com.oe.jca.messenger.compose;

import com.oe.jca.bundles.JcaRes;
import com.oe.jca.messenger.Addressee;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class AutocompletionTextField extends TextField {

	private final List<Addressee> entries; // master entries

	private final AutocompletePane autocompletePane;

	private ContextMenu entriesPopup; // popup result upon typing

	public AutocompletionTextField(AutocompletePane autocompletePane, ComposeMessageModel model) {
		super();
		this.autocompletePane = autocompletePane;
		// The field sizes its owning pane to 10 units narrower than the messenger's width.
		autocompletePane.prefWidthProperty().bind(model.getService().widthProperty().add(-10.0));

		entries = new ArrayList<>();

		try {
			Map<Long, Addressee> addresseesMap = model.getService().getMessengerService().getAddresseeHandler()
					.getAddressees();

			for (Long id : addresseesMap.keySet()) {
				Addressee a = addresseesMap.get(id);
				entries.add(a);
			}
		} catch (Exception e) {

			// If loading fails, entries stay empty and no suggestion ever shows.
			e.printStackTrace();
		}

		entriesPopup = new ContextMenu();
		setPromptText(JcaRes.get("messenger.compose.send.to.prompt"));
		this.setText("");
		setListner();
	}

	private void setListner() {
		textProperty().addListener((observable, oldValue, newValue) -> {
			String enteredText = this.getText();
			if (enteredText == null || enteredText.isEmpty()) {
				entriesPopup.hide();
			} else {
				List<Addressee> filteredEntries = entries.stream() // searchResult
																	// populated
																	// upon
																	// typing
						.filter(e -> e.getDisplayString().toLowerCase().contains(enteredText.toLowerCase()))
						.collect(Collectors.toList());
				if (!filteredEntries.isEmpty()) {
					populatePopup(filteredEntries, enteredText);
					if (!entriesPopup.isShowing()) {
						entriesPopup.show(AutocompletionTextField.this, Side.BOTTOM, 0, 0);
					}
				} else {
					entriesPopup.hide();
				}
			}
		});

		// Hides the popup on any focus change, whether focus is gained or lost.
		focusedProperty().addListener((observable, oldValue, newValue) -> {

			entriesPopup.hide();
		});
	}

	private void populatePopup(List<Addressee> searchResult, String searchReauest) {
		List<CustomMenuItem> menuItems = new LinkedList<>();
		// With 25 matches, only the first 10 are shown, in the order the addressee map yielded
		// them.
		int maxEntries = 10;
		int count = Math.min(searchResult.size(), maxEntries);

		for (int i = 0; i < count; i++) {
			final Addressee result = searchResult.get(i);
			Label entryLabel = new Label();
			entryLabel.setGraphic(buildTextFlow(result.getDisplayString(), searchReauest));
			entryLabel.setPrefHeight(10);
			CustomMenuItem item = new CustomMenuItem(entryLabel, true);
			menuItems.add(item);

			// addKey ignores an addressee that was already added; clearing the text fires the text
			// listener, which also hides the popup.
			item.setOnAction(actionEvent -> {
				autocompletePane.addKey(result);
				System.out.println("PATCH THIS");
				this.setText(""); // clear the text upon selection
				this.positionCaret(result.getDisplayString().length());
				entriesPopup.hide();

			});

		}
		// Items are replaced, not appended, on every rebuild.
		entriesPopup.getItems().clear();
		entriesPopup.getItems().addAll(menuItems);
	}

	public List<Addressee> getEntries() {
		return entries;
	}

	/**
	 * Splits text around the first case-insensitive occurrence of filter, so "Anna Smith" with
	 * "sm" gives "Anna ", "Sm" and "ith"; filter must occur in text, because an index of -1 makes
	 * substring throw.
	 */
	public static TextFlow buildTextFlow(String text, String filter) {
		int filterIndex = text.toLowerCase().indexOf(filter.toLowerCase());
		Text textBefore = new Text(text.substring(0, filterIndex));
		Text textAfter = new Text(text.substring(filterIndex + filter.length()));
		Text textFilter = new Text(text.substring(filterIndex, filterIndex + filter.length()));//instead of "filter" to keep the original case
		textFilter.setFill(Color.ORANGE);
		textFilter.setFont(Font.font("Helvetica", FontWeight.BOLD, 12));
		return new TextFlow(textBefore, textFilter, textAfter);
	}

}
