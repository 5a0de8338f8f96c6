/*
 * Fills the header row of one parent message with localized from and to captions, the sender's
 * name, the first recipient's name, a relative sent date and a more/less icon. The sender or
 * recipient is shown as "me" when it is the current user. init must run after FXML injection,
 * because it writes straight into the injected labels and image view. A more click hands the
 * metadata toggle to the ParentMessage. The other click handlers only print to the console.
 */
package com.oe.jca.messenger.compose.controllers.old_controllers;

import com.oe.jca.bundles.JcaRes;
import com.oe.jca.messenger.Addressee;
import com.oe.jca.messenger.Message;
import com.oe.jca.messenger.MessengerUtils.TimeAgo;
import com.oe.jca.messenger.compose.ParentMessage;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

public class ParentMessageHeaderController {
	@FXML
	private ImageView moreImage;

	@FXML
	private Label fromLabel;

	@FXML
	private Label senderNameLabel;

	@FXML
	private Label toLabel;

	@FXML
	private Label recipientLabel;

	@FXML
	private Label moreLabel;

	@FXML
	private Label sentDateLabel;

	@FXML
	private HBox headerBox;

	private ParentMessage parentMessage;

	/**
	 * Index into moreLessButtonImage of the icon now shown: 0 for more, 1 for less.
	 */
	private int currentIndex = 0;
	/**
	 * Loaded once for the class and shared by every header. Each image is scaled to fit 512 by 256
	 * with its ratio kept and smooth filtering.
	 */
	private static final Image[] moreLessButtonImage = { new Image("/image/MessengerIcons/compose/more.png", 512, 256, true, true), // 0
			new Image("/image/MessengerIcons/compose/less.png", 512, 256, true, true) }; // 1

	/**
	 * Initializes the labels and ImageViews
	 * 
	 * @param parentMessage
	 */
	public void init(ParentMessage parentMessage) {
		this.parentMessage = parentMessage;
		fromLabel.setText(JcaRes.get("messenger.compose.parent.from"));
		senderNameLabel.setText(initializeSenderName(parentMessage));
		toLabel.setText(JcaRes.get("messenger.compose.parent.to"));
		recipientLabel.setText(getRecipientName(parentMessage));

		// Sets the more icon first, then updateMoreIcon picks the icon that matches whether the
		// metadata is already visible.
		moreImage.setImage(moreLessButtonImage[0]);
		updateMoreIcon(parentMessage.isIsMetadataVisible());

		final SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		sentDateLabel.setText(TimeAgo.getSentDate(parentMessage.getMessage().getDisplayedDate(), false));
	}

	/**
	 * Switches the More image based on the currently visible detail level
	 * 
	 * @param isVisible
	 */
	public void updateMoreIcon(boolean isVisible) {
		// Visible metadata shows the less icon at index 1, and hidden metadata shows the more icon
		// at index 0.
		currentIndex = isVisible ? 1 : 0;
		// Setting null first makes the image property change even when the chosen image is the one
		// already shown.
		moreImage.setImage(null);
		moreImage.setImage(moreLessButtonImage[currentIndex]);
	}

	public String getShowMoreText(boolean isMoreShown) {
		if (isMoreShown) {
			return JcaRes.get("messenger.compose.parent.more");
		}
		return JcaRes.get("messenger.compose.parent.less");
	}

	/**
	 * Returns "me" if the current user is the sender, otherwise the
	 * Addressee.getFullName() value for the sender
	 * 
	 * @param parentMessage
	 * @return
	 */
	public String initializeSenderName(ParentMessage parentMessage) {
		final Message message = parentMessage.getMessage();
		final Long currentUserID = parentMessage.getCurrentUserID();
		if (message.getSenderID() == currentUserID) {
			return JcaRes.get("messenger.compose.parent.me");
		}
		return message.getSender().getFullName();
	}

	public void processMoreClick() {
		System.out.println("PROCESS MORE CLICK");
		// Showing or hiding the metadata is left to the ParentMessage passed to init. Before init
		// runs, parentMessage is null.
		parentMessage.toggleMetadata();
	}

	/**
	 * Returns "me" if the current user is a recipient, otherwise the
	 * Addressee.getFullName() value for the first recipient, or "N/A"
	 * 
	 * @param parentMessage
	 * @return
	 */
	public String getRecipientName(ParentMessage parentMessage) {
		final Message message = parentMessage.getMessage();
		final Long currentUserID = parentMessage.getCurrentUserID();

		final String result;

		// When the current user is among the recipients, "me" is shown even if there are other
		// recipients.
		if (isCurrentUserRecipient(message, currentUserID)) {
			result = JcaRes.get("messenger.compose.parent.me");
		} else {
			// Only the first entry in the recipients map's iteration order is shown, so which name
			// appears depends on that map's ordering.
			final Iterator<Map.Entry<Long, Addressee>> iterator = message.getRecipients().entrySet().iterator();
			if (iterator.hasNext()) {
				final Map.Entry<Long, Addressee> entry = iterator.next();
				result = entry.getValue().getFullName();
			} else {
				// A message with no recipients shows the fixed text N/A, which does not come from
				// the resource bundle.
				result = "N/A";
			}
		}
		return result;
	}

	/**
	 * Returns true if the current user is one of the recipients
	 * 
	 * @param message
	 * @param currentUserID
	 * @return
	 */
	public boolean isCurrentUserRecipient(Message message, Long currentUserID) {
		// A null message, or a current user ID of -1, gives false without looking at the
		// recipients.
		if (null != message && -1 != currentUserID) {
			return message.getRecipients().keySet().contains(currentUserID);
		}

		return false;
	}

	public void processToClick() {
		System.out.println("PROCESS TO CLICK");
	}

	public void processFromClick() {
		System.out.println("PROCESS FROM CLICK");
	}

	public void processRecipientClick() {
		System.out.println("PROCESS RECIPIENT CLICK");
	}

	public void processSenderClick() {
		System.out.println("PROCESS SENDER CLICK");
	}

	public void processLessClick() {
		System.out.println("PROCESS LESS CLICK");
	}

	public void processSentDateClick() {
		System.out.println("PROCESS SENT DATE CLICK");
	}

	/**
	 * Typical Getters <> Setters
	 */
	public HBox getHeaderBox() {
		return headerBox;
	}

	public void setHeaderBox(HBox headerBox) {
		this.headerBox = headerBox;
	}

	public Label getFromLabel() {
		return fromLabel;
	}

	public void setFromLabel(Label fromLabel) {
		this.fromLabel = fromLabel;
	}

	public Label getSenderNameLabel() {
		return senderNameLabel;
	}

	public void setSenderNameLabel(Label senderNameLabel) {
		this.senderNameLabel = senderNameLabel;
	}

	public Label getToLabel() {
		return toLabel;
	}

	public void setToLabel(Label toLabel) {
		this.toLabel = toLabel;
	}

	public Label getRecipientLabel() {
		return recipientLabel;
	}

	public void setRecipientLabel(Label recipientLabel) {
		this.recipientLabel = recipientLabel;
	}

	public Label getMoreLabel() {
		return moreLabel;
	}

	public void setMoreLabel(Label moreLabel) {
		this.moreLabel = moreLabel;
	}

	public Label getSentDateLabel() {
		return sentDateLabel;
	}

	public void setSentDateLabel(Label sentDateLabel) {
		this.sentDateLabel = sentDateLabel;
	}

	public void processAddallClick(MouseEvent mouseEvent) {
		System.out.println("Add all pressed");
	}

	public ParentMessage getParentMessage() {
		return parentMessage;
	}

	public void setParentMessage(ParentMessage parentMessage) {
		this.parentMessage = parentMessage;
	}

	public ImageView getMoreImage() {
		return moreImage;
	}

	public void setMoreImage(ImageView moreImage) {
		this.moreImage = moreImage;
	}
}
