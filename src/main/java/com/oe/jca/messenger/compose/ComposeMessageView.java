/*
 * Builds the compose pane as a vertical stack: an optional box of parent messages, then a
 * horizontal separator, then a reply box holding the autocomplete pane, title field, body area and
 * a row of send, draft and cancel buttons. The title and body text properties are handed to the
 * model's message through bindTitle and bindBody, so the message follows what the user types. Pane
 * height tracks the service's preferred height. The controller is only stored through its setter,
 * and the getters expose the controls so other code can attach behaviour.
 */
package com.oe.jca.messenger.compose;

import com.oe.jca.bundles.JcaRes;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * View initiates the GUI layout. It is concerned with styles and layouts, but does not have logic for those controls.
 */
public class ComposeMessageView extends VBox {
	private ComposeMessageModel model;
	private ComposeMessageController controller;
	/**
	 * Replaced by a new field in the constructor, so this first instance never reaches the scene.
	 */
	private TextField titleField = new TextField();
	private AutocompletePane autocompletePane;
	private TextArea messageBody;
	private Button sendMessageButton;
	private Button saveDraftButton;
	private Button cancelButton;
	private BooleanProperty sendDisabled = new SimpleBooleanProperty();
	private BooleanProperty saveDraftDisabled = new SimpleBooleanProperty();

	public Button getSaveDraftButton() {
		return saveDraftButton;
	}

	/**
	 * Holds the same four reply-area nodes that go into replyBox; being a plain list, not a scene
	 * parent, it does not take them out of replyBox.
	 */
	private ObservableList<Node> allNodes = FXCollections.observableArrayList();

	/**
	 * Set only when the lineage is non-empty; for a fresh message it stays null.
	 */
	VBox parentsBox;
	private HBox buttonsBox;

	public ComposeMessageView(final ComposeMessageModel composeMessageModel, ParentMessagesModel parentMessagesModel) {
		getStyleClass().add("messenger");

		model = composeMessageModel;
		// The binding keeps the pane 100 pixels shorter than the service, e.g. 600 gives 500, and
		// updates whenever the service's value changes.
		prefHeightProperty().bind(model.getService().prefHeightProperty().add(-100.0));
		System.out.println("check if compose pane heightis ok");

		getChildren().clear();

		autocompletePane = new AutocompletePane(composeMessageModel);
		System.out.println("before autocompletePane.getWidth(); " + autocompletePane.getWidth());

		titleField = new TextField("");
		composeMessageModel.getMessage().bindTitle(titleField.textProperty());

		titleField.setPromptText(JcaRes.get("messenger.compose.title.prompt"));

		messageBody = new TextArea("");
		composeMessageModel.getMessage().bindBody(messageBody.textProperty());

		messageBody.setWrapText(true);
		messageBody.setPrefRowCount(5);

		sendMessageButton = new Button(JcaRes.get("messenger.compose.send.button"));

		saveDraftButton = new Button(JcaRes.get("messenger.compose.draft.button"));
		cancelButton = new Button(JcaRes.get("messenger.compose.cancel.button"));

		// Add all parts to a holder
		allNodes.removeAll();

		// A non-empty lineage means this is a reply. The parent box comes from the compose model's
		// own parent model; the parentMessagesModel argument is not used here.
		if (!model.getLineage().isEmpty()) {
			ParentMessagesModel pmm = composeMessageModel.getParentMessageModel();
			parentsBox = pmm.populateVBox();
			getChildren().add(parentsBox);
			// The vertical separator is added only when the parent box actually has content, so an
			// empty box gets no gap after it.
			if (!parentsBox.getChildren().isEmpty()) {
				Separator sep = new Separator(Orientation.VERTICAL);
				sep.setMinHeight(80.0);
				sep.setPrefHeight(100.0);
				getChildren().add(sep);
			}
		}
		System.out.println("\n\n\n\n\nallNodes size:  " + allNodes.size());
		VBox replyBox = new VBox();
		buttonsBox = new HBox();
		buttonsBox.getChildren().addAll(sendMessageButton, saveDraftButton, cancelButton);

		allNodes.addAll(autocompletePane, titleField, messageBody, buttonsBox);
		replyBox.getChildren().addAll(autocompletePane, titleField, messageBody, buttonsBox);

		Separator horizontalSeparator = new Separator(Orientation.HORIZONTAL);
		horizontalSeparator.setPrefHeight(20.0);

		// Added after any parent box, so the reply area always sits at the bottom of the stack.
		getChildren().addAll(horizontalSeparator, replyBox);

		System.out.println("size is  " + allNodes.size());

	}

	public AutocompletePane getAutocompletePane() {
		return autocompletePane;
	}

	public ComposeMessageModel getModel() {
		return model;
	}

	public void setModel(ComposeMessageModel model) {
		this.model = model;
	}

	public ComposeMessageController getController() {
		return controller;
	}

	public void setController(ComposeMessageController controller) {
		this.controller = controller;
	}

	public TextField getTitleField() {
		return titleField;
	}

	public TextArea getMessageBody() {
		return messageBody;
	}

	public Button getSendMessageButton() {
		return sendMessageButton;
	}

	public Button getCancelButton() {
		return cancelButton;
	}
}
