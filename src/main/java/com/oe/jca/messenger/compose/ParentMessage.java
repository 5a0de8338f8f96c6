/*
 * Wraps one message of the compose model's lineage as a parent shown above a reply. It loads the
 * minimal summary view plus four FXML pieces (header, metadata, brief body and full body) and a
 * separator, and drives what is visible through five boolean flags. The constructor builds the
 * nodes and sets the starting flags; init() must follow to set up the piece controllers and bind
 * each node's visible and managed state to its flag. Until then, changing a flag does not affect
 * the nodes. addContainers places the nodes in a caller's VBox, and the toggle, expand and hide
 * methods change only the flags.
 */
package com.oe.jca.messenger.compose;

import com.oe.common.util.FxmlHelper;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.messenger.Message;
import com.oe.jca.messenger.compose.controllers.old_controllers.ParentMessageBriefBodyController;
import com.oe.jca.messenger.compose.controllers.old_controllers.ParentMessageFullBodyController;
import com.oe.jca.messenger.compose.controllers.old_controllers.ParentMessageHeaderController;
import com.oe.jca.messenger.compose.controllers.old_controllers.ParentMessageMetadataController;

import java.io.IOException;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ParentMessage {
	/**
	 * Each flag is bound in init() to both visible and managed of one node, so a false flag
	 * removes that node from layout as well as from view.
	 */
	private BooleanProperty isSeparatorVisible = new SimpleBooleanProperty();
	private BooleanProperty isHeaderVisible = new SimpleBooleanProperty();
	private BooleanProperty isMetadataVisible = new SimpleBooleanProperty();
	private BooleanProperty isBriefVisible = new SimpleBooleanProperty();
	private BooleanProperty isFullVisible = new SimpleBooleanProperty();
	private final ParentMessagesModel parentMessagesModel;
	private final Message message;
	private final MinimalViewController minimalViewController;
	private final ParentMessageHeaderController pmHeaderController;
	private final ParentMessageMetadataController pmMetadataController;
	private final ParentMessageBriefBodyController pmBriefBodyController;
	private final ParentMessageFullBodyController pmFullBodyController;
	private HBox messageHeaderBox;
	private HBox messageMetadataBox;
	private AnchorPane briefMessageBodyPane;
	private AnchorPane fullMessageBodyPane;
	Separator separator;

	public MinimalViewController getMinimalViewController() {
		return minimalViewController;
	}

	/**
	 * Index selects the message from the lineage; an out-of-range index throws from get, and an
	 * FXML load failure propagates as IOException.
	 */
	public ParentMessage(final ParentMessagesModel parentMessagesModel, int index) throws IOException {
		this.parentMessagesModel = parentMessagesModel;
		this.message = parentMessagesModel.getComposeModel().getLineage().get(index);
		// With a one-message lineage this is 0, so that message counts as both first and last.
		final int lastMessageIndex = parentMessagesModel.getComposeModel().getLineage().size()-1;
		this.minimalViewController = new MinimalViewController(this);
		// The FXML is loaded with the controller as both root and controller, which injects its
		// fields. initFXMLData can only run after this call.
		new FxmlHelper(this.minimalViewController,"/views/messenger/compose/minimal-message-view.fxml").root(minimalViewController).controller(minimalViewController).resources(JcaRes.getBundle()).load();
		minimalViewController.initFXMLData();
		System.out.println("message.getSender().getFullName()   "+message.getSender().getFullName());
		System.out.println("might need below");
		System.out.println("might need above");
		final Image starUnselected = new Image("/image/messenger/checkbox.jpg");

		FXMLLoader fxmlMessageHeaderLoader = new FXMLLoader(getClass().getResource("/views/messenger/old_to_refactor/parent_message_header.fxml"));
		FXMLLoader fxmlMessageMetadataLoader = new FXMLLoader(getClass().getResource("/views/messenger/old_to_refactor/parent_message_metadata.fxml"));
		FXMLLoader fxmlMessageBriefLoader = new FXMLLoader(getClass().getResource("/views/messenger/old_to_refactor/parent_message_brief_body.fxml"));
		FXMLLoader fxmlMessageFullLoader = new FXMLLoader(getClass().getResource("/views/messenger/old_to_refactor/parent_message_full_body.fxml"));

		// Each load result is assigned to an HBox or AnchorPane field, so the FXML root types must
		// match or a ClassCastException is thrown.
		messageHeaderBox = fxmlMessageHeaderLoader.load();
		messageMetadataBox = fxmlMessageMetadataLoader.load();
		briefMessageBodyPane = fxmlMessageBriefLoader.load();
		fullMessageBodyPane = fxmlMessageFullLoader.load();
		separator = new Separator(Orientation.HORIZONTAL);
		separator.setPrefHeight(20.0);

		
		// All pieces share one width property from the parent messages model, so the columns line
		// up across every parent message.
		messageHeaderBox.prefWidthProperty().bind(parentMessagesModel.prefWidthOfChildrenProperty());
		messageMetadataBox.prefWidthProperty().bind(parentMessagesModel.prefWidthOfChildrenProperty());
		briefMessageBodyPane.prefWidthProperty().bind(parentMessagesModel.prefWidthOfChildrenProperty());
		fullMessageBodyPane.prefWidthProperty().bind(parentMessagesModel.prefWidthOfChildrenProperty());
		

		// Loader controllers exist only after load(), so these lines must stay below the load
		// calls.
		pmHeaderController = fxmlMessageHeaderLoader.getController();
		pmMetadataController = fxmlMessageMetadataLoader.getController();
		pmBriefBodyController = fxmlMessageBriefLoader.getController();
		pmFullBodyController = fxmlMessageFullLoader.getController();

		// Clicking the brief body switches between the brief and full body, or restores the brief
		// view if the message is hidden.
		pmBriefBodyController.getBriefMessageBodyLabel().setOnMouseClicked(event -> {
			toggleBodyState();
		});
		pmBriefBodyController.getBriefMessageBodyLabel().prefWidthProperty().bind(parentMessagesModel.prefWidthOfChildrenProperty()); //bind prefwidth so things line up.

		// Starting state by position: in a four-message lineage, indexes 0 and 3 show separator,
		// header and brief body, while 1 and 2 are fully hidden.
		if (index != 0 && index != lastMessageIndex) { // Neither first nor last message
			isSeparatorVisible.set(false);
			isHeaderVisible.set(false);
			isMetadataVisible.set(false);
			isBriefVisible.set(false);
			isFullVisible.set(false);
		} else { // First or last message
			isSeparatorVisible.set(true);
			isHeaderVisible.set(true);
			isMetadataVisible.set(false);
			isBriefVisible.set(true);
			isFullVisible.set(false);

		}

	}

	/**
	 * The header is told the new metadata state so its expand icon matches.
	 */
	public void toggleMetadata() {
		isMetadataVisible.set(!isMetadataVisible.get()); // toggle it
		pmHeaderController.updateMoreIcon(isMetadataVisible.get()); // Tell header to swap icon
	}

	/**
	 * A false separator flag marks a hidden message, which is opened to the brief view. Otherwise
	 * brief and full swap: brief true and full false become false and true. They start as
	 * opposites in every visible state, so they stay opposites. The header icon is refreshed from
	 * the metadata flag, not from the body state.
	 */
	public void toggleBodyState() {
		if (!isSeparatorVisible.get()) {
			setDisplayBrief();
		} else {
			isBriefVisible.set(!isBriefVisible.get()); // toggle it
			isFullVisible.set(!isFullVisible.get()); // toggle it
		}
		pmHeaderController.updateMoreIcon(isMetadataVisible.get()); // Tell header to swap icon
	}

	/**
	 * Child order sets the on-screen order: separator, summary, metadata, brief body, full body.
	 * The header box is not placed by this method.
	 */
	public void addContainers(VBox container) {
		container.getChildren().addAll(separator, minimalViewController, messageMetadataBox, briefMessageBodyPane, fullMessageBodyPane);
	}

	private void showRecipientsClicked() {
		System.out.println("show recipients clicked");

	}

	/**
	 * Must run after the constructor and before the flags are expected to affect the nodes. The
	 * header and metadata controllers receive this object, and the body controllers receive the
	 * body text.
	 */
	public void init() {
		pmHeaderController.init(this);
		pmMetadataController.init(this);
		pmBriefBodyController.init(message.getMessageBody());
		pmBriefBodyController.getMessageBodyBrief().prefWidthProperty().bind(parentMessagesModel.prefWidthOfChildrenProperty()); //bind prefwidth so things line up

		pmFullBodyController.init(message.getMessageBody());
		pmFullBodyController.getMessageBodyTextArea().prefWidthProperty().bind(parentMessagesModel.prefWidthOfChildrenProperty()); //bind prefwidth so things line up
		System.out.println("btw, message body is " + message.getMessageBody() + ".");

		// Binding managed as well as visible makes hidden pieces collapse instead of leaving empty
		// space.
		separator.visibleProperty().bind(isSeparatorVisible);
		separator.managedProperty().bind(isSeparatorVisible);
		messageHeaderBox.visibleProperty().bind(isHeaderVisible);
		messageHeaderBox.managedProperty().bind(isHeaderVisible);
		messageMetadataBox.visibleProperty().bind(isMetadataVisible);
		messageMetadataBox.managedProperty().bind(isMetadataVisible);
		briefMessageBodyPane.visibleProperty().bind(isBriefVisible);
		briefMessageBodyPane.managedProperty().bind(isBriefVisible);
		fullMessageBodyPane.visibleProperty().bind(isFullVisible);
		fullMessageBodyPane.managedProperty().bind(isFullVisible);

	}

	/**
	 * Same state the constructor gives the first and last messages: separator, header and brief
	 * body shown, metadata and full body closed.
	 */
	private void setDisplayBrief() {
		isSeparatorVisible.set(true);
		isHeaderVisible.set(true);
		isMetadataVisible.set(false);
		isBriefVisible.set(true);
		isFullVisible.set(false);
	}

	/**
	 * Returns the current visible and managed values of the five nodes, each line framed by blank
	 * lines. After init() these mirror the flags.
	 */
	public String getVisReport() {
		System.out.println("we are in getVisReport");
		StringBuilder sb = new StringBuilder();
		sb.append("\n").append("separator visibleProperty ").append(separator.visibleProperty().get()).append("\n");
		sb.append("\n").append("separator managedProperty ").append(separator.managedProperty().get()).append("\n");
		sb.append("\n").append("messageHeaderBox visibleProperty ").append(messageHeaderBox.visibleProperty().get()).append("\n");
		sb.append("\n").append("messageHeaderBox managedProperty ").append(messageHeaderBox.managedProperty().get()).append("\n");
		sb.append("\n").append("messageMetadataBox visibleProperty ").append(messageMetadataBox.visibleProperty().get()).append("\n");
		sb.append("\n").append("messageMetadataBox managedProperty ").append(messageMetadataBox.managedProperty().get()).append("\n");
		sb.append("\n").append("briefMessageBodyPane visibleProperty ").append(briefMessageBodyPane.visibleProperty().get()).append("\n");
		sb.append("\n").append("briefMessageBodyPane managedProperty ").append(briefMessageBodyPane.managedProperty().get()).append("\n");
		sb.append("\n").append("fullMessageBodyPane visibleProperty ").append(fullMessageBodyPane.visibleProperty().get()).append("\n");
		sb.append("\n").append("fullMessageBodyPane managedProperty ").append(fullMessageBodyPane.managedProperty().get()).append("\n");
		return sb.toString();
	}

	public Message getMessage() {
		return message;
	}

	/**
	 * Delegates through the compose model to its service.
	 */
	public Long getCurrentUserID() {
		return parentMessagesModel.getComposeModel().getService().getCurrentUserID();
	}

	/**
	 * After init() these setters change node visibility at once through the bindings.
	 */
	public boolean isIsSeparatorVisible() {
		return isSeparatorVisible.get();
	}

	public BooleanProperty isSeparatorVisibleProperty() {
		return isSeparatorVisible;
	}

	public void setIsSeparatorVisible(boolean isSeparatorVisible) {
		this.isSeparatorVisible.set(isSeparatorVisible);
	}

	public boolean isIsHeaderVisible() {
		return isHeaderVisible.get();
	}

	public BooleanProperty isHeaderVisibleProperty() {
		return isHeaderVisible;
	}

	public void setIsHeaderVisible(boolean isHeaderVisible) {
		this.isHeaderVisible.set(isHeaderVisible);
	}

	public boolean isIsMetadataVisible() {
		return isMetadataVisible.get();
	}

	public BooleanProperty isMetadataVisibleProperty() {
		return isMetadataVisible;
	}

	public void setIsMetadataVisible(boolean isMetadataVisible) {
		this.isMetadataVisible.set(isMetadataVisible);
	}

	public boolean isIsBriefVisible() {
		return isBriefVisible.get();
	}

	public BooleanProperty isBriefVisibleProperty() {
		return isBriefVisible;
	}

	public void setIsBriefVisible(boolean isBriefVisible) {
		this.isBriefVisible.set(isBriefVisible);
	}

	public boolean isIsFullVisible() {
		return isFullVisible.get();
	}

	public BooleanProperty isFullVisibleProperty() {
		return isFullVisible;
	}

	public void setIsFullVisible(boolean isFullVisible) {
		this.isFullVisible.set(isFullVisible);
	}

	/**
	 * Expand the current parent message view
	 */
	public void expandView() {
		// Gives the same state as setDisplayBrief, so metadata and the full body close even if
		// they were open.
		setIsSeparatorVisible(true);
		setIsHeaderVisible(true);
		setIsMetadataVisible(false);
		setIsBriefVisible(true);
		setIsFullVisible(false);
	}
	
	/**
	 * Hide the current parent message view
	 */
	public void setHidden() {
		// Clearing the separator flag is what toggleBodyState treats as hidden, so the next body
		// click restores the brief view.
		setIsSeparatorVisible(false);
		setIsHeaderVisible(false);
		setIsMetadataVisible(false);
		setIsBriefVisible(false);
		setIsFullVisible(false);
	}

}
