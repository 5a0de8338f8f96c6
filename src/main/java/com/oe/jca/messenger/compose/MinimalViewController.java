/*
 * Acts as both the root node and the controller for the minimal message FXML, showing a one-line
 * summary of one ParentMessage: sender icon, name and email, a time-ago date, the body and a star
 * icon. The constructor only fills the string properties from the message. The FXML-injected
 * controls stay null until the FXML is loaded, so initFXMLData must be called after loading;
 * ParentMessage does this straight after its load call. The setters replace stored references only
 * and do not rebind anything.
 */
package com.oe.jca.messenger.compose;

import com.oe.jca.messenger.Message;
import com.oe.jca.messenger.MessengerUtils.TimeAgo;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class MinimalViewController extends HBox {

	// Use to display minimal view of message
	@FXML
	private ImageView senderIcon;
	@FXML
	private Label briefSenderNameLabel;
	@FXML
	private Label briefSenderEmailLabel;
	@FXML
	private Label sentDateLabel;
	@FXML
	private Label messageBodyLabel;
	private Image senderImg;
	/**
	 * Holds a snapshot of the body taken in the constructor. Unlike messageBodyLabel, it does not
	 * follow later edits to the message.
	 */
	@FXML
	private final StringProperty messageBody = new SimpleStringProperty();
	@FXML
	private final StringProperty briefSenderName = new SimpleStringProperty();
	@FXML
	private final StringProperty sentDate = new SimpleStringProperty();
	@FXML
	private ImageView starred;
	/**
	 * The message this row summarises; every value shown is read through it.
	 */
	private final ParentMessage parentMessage;

	public MinimalViewController(ParentMessage parentMessage) {

		// Get reference to PM
		this.parentMessage = parentMessage;

		// Bind relevant properties
		messageBody.set(parentMessage.getMessage().getMessageBody());

		// TODO deal with if there are multiple senders
		briefSenderName.set(parentMessage.getMessage().getDisplayedSender());

		// Bound rather than copied, so sentDate follows the message's time-ago value as it
		// changes.
		sentDate.bind(parentMessage.getMessage().getDisplayedTimeAgo());

	}

	/**
	 * Touches only injected controls, so calling it before the FXML has loaded throws a
	 * NullPointerException.
	 */
	public void initFXMLData() {
		// initialize UI controls based on FXML data
		senderIcon.setImage(new javafx.scene.image.Image("/image/MessengerIcons/misc/user.png"));

		TimeAgo.bindToTime(sentDateLabel, parentMessage.getMessage().getDisplayedDate());

		String name;

		String email;
		// The name label shows the sender's full name, not the displayed-sender value held in
		// briefSenderName.
		name = parentMessage.getMessage().getSender().getFullName();
		// Wraps the address in angle brackets, so "x" becomes "<x>".
		email = "<" + parentMessage.getMessage().getSender().getEmail() + ">";

		briefSenderNameLabel.setText(name);
		briefSenderNameLabel.getStyleClass().add("messenger-standard-bold");

		briefSenderEmailLabel.setText(email);
		briefSenderEmailLabel.getStyleClass().add("messenger-standard-normal");

		// Bound, so the label tracks edits to the message body, unlike the messageBody snapshot.
		messageBodyLabel.textProperty().bind(parentMessage.getMessage().messageBodyProperty());

		// The star count indexes the icon arrays directly: archived messages use the deleted-star
		// set, others the normal set. The count must be below the array length or an
		// ArrayIndexOutOfBoundsException is thrown.
		starred.imageProperty().set(
				parentMessage.getMessage().isArchivedMessage() ? Message.DELETED_STAR_VALUES_ICONS[parentMessage
						.getMessage().getStarCount()] : Message.STAR_VALUES_ICONS[parentMessage.getMessage()
						.getStarCount()]);

	}

	@FXML
	public String getMessageBody() {
		return messageBody.get();
	}

	@FXML
	public javafx.scene.image.ImageView getSenderIcon() {
		return senderIcon;
	}

	@FXML
	public javafx.scene.control.Label getBriefSenderNameLabel() {
		return briefSenderNameLabel;
	}

	@FXML
	public javafx.scene.control.Label getSentDateLabel() {
		return sentDateLabel;
	}

	@FXML
	public javafx.scene.control.Label getMessageBodyLabel() {
		return messageBodyLabel;
	}

	@FXML
	public javafx.beans.property.StringProperty messageBodyProperty() {
		return messageBody;
	}

	@FXML
	public void setMessageBody(String messageBody) {
		this.messageBody.set(messageBody);
	}

	@FXML
	public ImageView getStarred() {
		return starred;
	}

	@FXML
	public void setStarred(ImageView starred) {
		this.starred = starred;
	}

	@FXML
	public ParentMessage getParentMessage() {
		return parentMessage;
	}

	/**
	 * Creates the default user image on the first call and returns the same cached instance after
	 * that.
	 */
	@FXML
	public Image getSenderImg() {
		// This could and should be extracted out, but fine for now:
		if (null == senderImg) {
			System.out.println("was null");
			senderImg = new javafx.scene.image.Image("/image/MessengerIcons/misc/user.png");
		}
		return senderImg;
	}

	@FXML
	public String getBriefSenderName() {
		return briefSenderName.get();
	}

	@FXML
	public javafx.beans.property.StringProperty briefSenderNameProperty() {
		return briefSenderName;
	}

	@FXML
	public void setBriefSenderName(String briefSenderName) {
		this.briefSenderName.set(briefSenderName);
	}

	public void setSenderIcon(ImageView senderIcon) {
		this.senderIcon = senderIcon;
	}

	public void setBriefSenderNameLabel(Label briefSenderNameLabel) {
		this.briefSenderNameLabel = briefSenderNameLabel;
	}

	public Label getBriefSenderEmailLabel() {
		return briefSenderEmailLabel;
	}

	public void setBriefSenderEmailLabel(Label briefSenderEmailLabel) {
		this.briefSenderEmailLabel = briefSenderEmailLabel;
	}

	public void setSentDateLabel(Label sentDateLabel) {
		this.sentDateLabel = sentDateLabel;
	}

	public void setMessageBodyLabel(Label messageBodyLabel) {
		this.messageBodyLabel = messageBodyLabel;
	}

	public void setSenderImg(Image senderImg) {
		this.senderImg = senderImg;
	}

	public String getSentDate() {
		return sentDate.get();
	}

	public javafx.beans.property.StringProperty sentDateProperty() {
		return sentDate;
	}

	public void setSentDate(String sentDate) {
		this.sentDate.set(sentDate);
	}

}
