package com.oe.jca.messenger.compose;

import com.oe.jca.bundles.JcaRes;
import com.oe.jca.messenger.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * This class Pulls all of the parent messages from the ComposeMessageModel and
 * dynamically generates each message in the parent tree according to their <li>
 * The current user as the sender <li>The current user as the recipient
 *
 */
public class ParentMessagesModel {

	private final ComposeMessageModel composeModel;
	private final List<ParentMessage> parentMessages;
	private final HBox moreMessagesBox;
	private final StringProperty messageTitle = new SimpleStringProperty("");

	public HBox titleHBox = null;
	private boolean isFirstLastOnly;
	private boolean isEmpty;

	/**
	 * Sizes offered to the child messages, bound to the size of the service
	 * minus a margin; a width that is set replaces the bound one
	 */
	private DoubleProperty prefWidthOfChildren = new SimpleDoubleProperty();
	private DoubleProperty prefHeightOfChildren = new SimpleDoubleProperty();

	/**
	 * Returns the title of the tree for the specific title of the initial
	 * message, or null if the title is empty
	 *
	 * @param title
	 * @return
	 */
	private Label createTitleLabel(String title) {
		if (title.isEmpty()) {
			return null;
		} else {
			final Label titleLabel = new Label(title);
			titleLabel.getStyleClass().add("messenger-compose-title");
			return titleLabel;
		}
	}

	/**
	 * Builds the clickable "... n hidden" box shown between the first and the
	 * last message. Returns null unless there are more than 2 messages in the
	 * parent tree
	 *
	 * @param composeModel
	 *
	 * @return
	 */
	private HBox createOtherMessagesBox(ComposeMessageModel composeModel) {
		final List<Message> lineage = composeModel.getLineage();

		// moreCount is the number of messages between the first and the last: 5 messages give 3,
		// and 2 or fewer give zero or less, so no box is built.
		final int moreCount = lineage.size() - 2;

		// This flag also decides whether refreshVBox collapses the middle messages, so it has to
		// be set here before the first refresh.
		this.isFirstLastOnly = moreCount > 0;
		if (isFirstLastOnly) {
			final HBox result = new HBox();
			final String labelText = " ... " + moreCount + " " + JcaRes.get("messenger.compose.parent.count_hidden_text");
			final Label label = new Label(labelText);
			label.getStyleClass().add("messenger-compose-middle-messages-spacer");
			label.setOnMouseClicked(event -> expandMessages());
			result.getChildren().add(label);
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Called by clicking on the middle tree elements label
	 */
	private void expandMessages() {
		System.out.println("SHOW ALL PARENT MESSAGES REQUESTED");
		// Clearing the flag makes the refresh below add every message in order. Only the middle
		// entries, index 1 to size - 2, are expanded; the first and last keep their state.
		this.isFirstLastOnly = false;
		for (int i = 1; i < parentMessages.size() - 1; i++) {
			final ParentMessage next = parentMessages.get(i);
			next.expandView();
			System.out.println("\n\ni is " + i + " isIsHeaderVisible is " + next.isIsHeaderVisible());
			System.out.println("\n\ni is " + i + " isIsMetadataVisible is " + next.isIsMetadataVisible());
			System.out.println("\n\ni is " + i + " isIsBriefVisible is " + next.isIsBriefVisible());
			System.out.println("\n\ni is " + i + " is isIsFullVisible  " + next.isIsFullVisible());
			System.out.println("is full visible?  " + next.getVisReport() + "\n\n");
		}
		refreshVBox(composeModel.getView().parentsBox);
	}

	/**
	 * Creates one ParentMessage for each message in the lineage of the
	 * composed message.
	 *
	 * @param composeMessageModel
	 */
	public ParentMessagesModel(ComposeMessageModel composeMessageModel) {
		this.composeModel = composeMessageModel;
		parentMessages = new ArrayList<>();

		// Children are offered the service size minus a 20 pixel horizontal and a 40 pixel
		// vertical margin, and the binding keeps this current.
		prefWidthOfChildren.bind(getComposeModel().getService().widthProperty().add(-20));
		prefHeightOfChildren.bind(getComposeModel().getService().heightProperty().add(-40));

		// An empty lineage leaves parentMessages empty and the hidden-count box null, so
		// refreshVBox then adds only the closing separator.
		if (composeMessageModel.getLineage().isEmpty()) {
			moreMessagesBox = null;
			isEmpty = true;
		} else {
			moreMessagesBox = createOtherMessagesBox(composeMessageModel);
			// The tree title comes from the first message in the lineage.
			messageTitle.set(composeMessageModel.getLineage().get(0).getMessageTitle());
			for (int i = 0; i < composeMessageModel.getLineage().size(); i++) {
				final Message m = composeMessageModel.getLineage().get(i);
				final ParentMessage pMessage;

				// A ParentMessage whose creation or init throws IOException is skipped, so
				// parentMessages can be shorter than the lineage and its indexes can drift from
				// lineage positions.
				try {
					pMessage = new ParentMessage(this, i);
					pMessage.init();
					parentMessages.add(pMessage);
					System.out.println("neeed this?");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			isEmpty = false;
		}
	}

	/**
	 * Prepares the representation of one or more messages, as many as the
	 * length of the tree
	 *
	 * @return
	 */
	public VBox populateVBox() {
		final VBox parentMessagesBox = new VBox();
		refreshVBox(parentMessagesBox);
		return parentMessagesBox;
	}

	/**
	 * Add the list of parent messages including a separator after the tree
	 *
	 * @param parentMessagesBox
	 */
	public void refreshVBox(VBox parentMessagesBox) {
		// Clearing first lets this be called again on the same box, as expandMessages does,
		// without duplicating children.
		parentMessagesBox.getChildren().clear();
		if (parentMessages.isEmpty()) {
			// the VBox should be empty, because this tree contains no parent messages
		} else {
			final String titleStr = messageTitle.get();
			System.out.println("Message title: " + titleStr + "    ...remove this");
			final Label titleLabel = createTitleLabel(titleStr);
			if (titleLabel != null) {
				parentMessagesBox.getChildren().add(titleLabel);
			}

			// One or two messages are always shown in full; only three or more can collapse to the
			// first message, the "... n hidden" box and the last message.
			switch (parentMessages.size()) {
			case 1:
				parentMessages.get(0).addContainers(parentMessagesBox);
				break;
			case 2:
				parentMessages.get(0).addContainers(parentMessagesBox);
				parentMessages.get(1).addContainers(parentMessagesBox);
				break;
			default:
				if (isFirstLastOnly) {
					parentMessages.get(0).addContainers(parentMessagesBox);
					final Separator separator = new Separator(Orientation.VERTICAL);
					separator.setPrefHeight(20);
					// The separator and the hidden-count box follow the first message. The middle
					// messages are still added, but marked hidden.
					parentMessagesBox.getChildren().addAll(separator, moreMessagesBox);
					for (int i = 1; i < parentMessages.size() - 1; i++) {
						final ParentMessage next = parentMessages.get(i);
						next.setHidden();
						parentMessages.get(i).addContainers(parentMessagesBox);
					}
					parentMessages.get(parentMessages.size() - 1).addContainers(parentMessagesBox);
				} else {
					for (ParentMessage pMessage : parentMessages) {
						pMessage.addContainers(parentMessagesBox);
					}
				}
				break;
			}
		}
		// The horizontal separator is added in every case, even when there are no parent messages.
		final Separator beforeCompose = new Separator(Orientation.HORIZONTAL);
		beforeCompose.setPrefHeight(30);
		parentMessagesBox.getChildren().add(beforeCompose);
	}

	// ********** Getters <> Setters **********/
	public ComposeMessageModel getComposeModel() {
		return composeModel;
	}

	public double getPrefWidthOfChildren() {
		return prefWidthOfChildren.get();
	}

	public DoubleProperty prefWidthOfChildrenProperty() {
		return prefWidthOfChildren;
	}

	public void setPrefWidthOfChildren(double prefWidthOfChildren) {
		this.prefWidthOfChildren.unbind();
		this.prefWidthOfChildren.set(prefWidthOfChildren);
	}
}
