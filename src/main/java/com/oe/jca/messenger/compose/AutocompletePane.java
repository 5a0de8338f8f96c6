package com.oe.jca.messenger.compose;

import com.oe.jca.messenger.Addressee;
import com.oe.jca.messenger.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;

/*
 * this class handles the upper box for the container containing the 
 * recipients and the TextField rendered for user input
 */
public class AutocompletePane extends BorderPane {

	private AutocompletionTextField inputField;
	// keyed by addressee ID, values are the valid entries HBoxes, initially
	// filled from the message recipients
	private Map<Long, ValidEntryHBox> approvedEntries;
	private FlowPane approvedEntriesPane;

	private final Message message;
	
	private final ComposeMessageModel composeMessageModel;

	public AutocompletePane(ComposeMessageModel model) {
		composeMessageModel= model;
		message= model.getMessage();
		// TreeMap keeps the recipient chips ordered by addressee ID.
		approvedEntries = new TreeMap<Long, ValidEntryHBox>();
		// initialize recipient container
		for(Long id: message.getRecipients().keySet()){
			// This runs before inputField exists, which works only because addKey and
			// redrawUpperBox never touch it. putRecipients is called again for recipients that are
			// already on the message.
			addKey(message.getRecipients().get(id));
		}

		inputField = new AutocompletionTextField(this,model);

		this.setCenter(inputField);
		redrawUpperBox();
	}

	/**
	 * A new FlowPane is built each time from the current entries. With no entries the top slot is
	 * cleared, so it takes no space.
	 */
	private void redrawUpperBox() {
		if (approvedEntries.isEmpty()) {
			setTop(null);
		} else {
			approvedEntriesPane = new FlowPane();
			approvedEntriesPane.setVgap(8);
			approvedEntriesPane.setHgap(4);

			approvedEntriesPane.prefWrapLengthProperty().bind(
					composeMessageModel.getService().approvedEntriesWidthProperty());

			approvedEntriesPane.getChildren().addAll(approvedEntries.values());
			setTop(approvedEntriesPane);
		}
	}
	// removes a valid entry from the recipients
	public void removeButton(Long addresseeID){
		if (!approvedEntries.isEmpty() && approvedEntries.containsKey(addresseeID)) {
			// The message and the chip map change together so that they stay in step.
			message.removeRecipients(addresseeID);
			approvedEntries.remove(addresseeID);
			redrawUpperBox();
		}
	}

	public void addKey(Addressee addressee) {
		// Duplicate addressees are ignored. Otherwise the map, the message and the UI are all
		// updated.
		if (!approvedEntries.containsKey(addressee.getUserID())) {
			System.out.println("approved entries size "+approvedEntries.size()+" addressee "+addressee.getUserID()+"|");
			approvedEntries.put(addressee.getUserID(), new ValidEntryHBox(this, addressee));
			message.putRecipients(addressee);
			redrawUpperBox();
		}
	}

	public List<Long> getApprovedIDs() {

		return new ArrayList<>(approvedEntries.keySet());
	}

	public String getInvalidRecipients() {
		return inputField.getText();
	}
}
