/*
 * Holds the state of a message being composed, possibly as a reply within a lineage of earlier
 * messages. The constructor builds the outgoing Message from the current user and the lineage.
 * init must then run once to build the parent-messages model, the view and the controller, which
 * all read back from this object, and to have the service show the compose view. The remaining
 * members are plain holders for recipient and validity state.
 */
package com.oe.jca.messenger.compose;

import com.oe.jca.messenger.Addressee;
import com.oe.jca.messenger.Message;
import com.oe.jca.messenger.MessengerController;
import com.oe.jca.messenger.MessengerService;

import java.util.List;
import java.util.Map;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class ComposeMessageModel {
	private MessengerController service;
	private ComposeMessageController controller;
	private ComposeMessageView view;
	private Message message;

	private Long parentID;

	private MessengerService messengerService;

	private Map<Long, Addressee> addresseeMap;

	/**
	 * The first element supplies the reply title, and the last supplies the replied-to ID and the
	 * pre-filled recipient.
	 */
	private final List<Message> lineage;

	ParentMessagesModel parentMessagesModel;

	private List<String> validRecipients;
	private List<String> invalidRecipients;
	private boolean isMessageTitleValid;
	private boolean isMessageBodyValid;

	/**
	 * These three start as empty strings rather than null.
	 */
	private String invalidRecipientsString = "";
	private String validRecipientsString = "";
	private String uncheckedRecipientsString = "";

	/**
	 * Filled in init from the service's approved-entries width.
	 */
	private DoubleProperty scrollPaneWidth = new SimpleDoubleProperty();

	public MessengerController getService() {
		return service;
	}

	public void setService(MessengerController messengerController) {
		this.service = messengerController;
	}

	public ComposeMessageModel(MessengerController messengerController, List<Message> lineage) {
		this.service = messengerController;

		messengerService = service.getMessengerService();
		addresseeMap = messengerService.getAddresseeHandler().getAddressees();

		this.lineage = lineage;// passed from parent message

		// -1 marks a new message; otherwise the last lineage entry is the one replied to, so
		// lineage IDs [7, 12] give 12.
		Long replyToID = lineage.isEmpty()? -1L:lineage.get(lineage.size()-1).getMessageID();
		Long currentUserID = service.getCurrentUserID();
		Addressee me = null;
		me = messengerService.getAddresseeHandler().getAddressee(currentUserID);
		// Without the current user, message stays null, so getMessage returns null and no
		// recipient is pre-filled below.
		if (me == null) {
			System.out.println("Cant get user info from server");
		} else {
			message = new Message(me, replyToID);
			// Only positive IDs count as replies; the title is copied from the first lineage
			// message, so with [7, 12] it comes from 7.
			if(replyToID>0)
			{
				System.out.println("we are here printing title: "+lineage.get(0).getMessageTitle()+"     ...done");
				 message.setMessageTitle(lineage.get(0).getMessageTitle());
			}

		}

		Addressee previousSender = lineage.isEmpty()?null:lineage.get(lineage.size()-1).getSender();
		
		// Pre-fills the last sender as a recipient keyed by user ID; AutocompletePane turns each
		// recipient into an entry when it is built.
		if(null != previousSender && null != message)
			message.getRecipients().put(previousSender.getUserID(), previousSender);
	}

	private void bindHeightWidthListener() {
	}

	/**
	 * Order matters: the view takes parentMessagesModel, the controller wires the view's buttons,
	 * and the view is handed to the service before updateView shows it.
	 */
	public void init() {
		// init scrollPaneWith control for upper nodes box scroll pane
		scrollPaneWidth.set(service.getApprovedEntriesWidth());

		parentMessagesModel = new ParentMessagesModel(this);
		view = new ComposeMessageView(this, parentMessagesModel);
		controller = new ComposeMessageController(this, view);
		service.setComposeView(view);
		service.updateView(true); // replace the inbox with the compose Message
									// node

	}

	public ComposeMessageController getController() {
		return controller;
	}

	public void setController(ComposeMessageController controller) {
		this.controller = controller;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public Long getParentID() {
		return parentID;
	}

	public void setParentID(Long parentID) {
		this.parentID = parentID;
	}

	public void setMessageComposeView(ComposeMessageView composeMessageView) {
		this.view = composeMessageView;

	}

	public List<String> getValidRecipients() {
		return validRecipients;
	}

	public void setValidRecipients(List<String> validRecipients) {
		this.validRecipients = validRecipients;
	}

	public List<String> getInvalidRecipients() {
		return invalidRecipients;
	}

	public void setInvalidRecipients(List<String> invalidRecipients) {
		this.invalidRecipients = invalidRecipients;
	}

	public boolean isMessageTitleValid() {
		return isMessageTitleValid;
	}

	public void setMessageTitleValid(boolean messageTitleValid) {
		isMessageTitleValid = messageTitleValid;
	}

	public boolean isMessageBodyValid() {
		return isMessageBodyValid;
	}

	public void setMessageBodyValid(boolean messageBodyValid) {
		isMessageBodyValid = messageBodyValid;
	}

	public ComposeMessageView getView() {
		return view;
	}

	public void setView(ComposeMessageView view) {
		this.view = view;
	}

	public String getInvalidRecipientsString() {
		return invalidRecipientsString;
	}

	public void setInvalidRecipientsString(String invalidRecipientsString) {
		this.invalidRecipientsString = invalidRecipientsString;
	}

	public String getValidRecipientsString() {
		return validRecipientsString;
	}

	public void setValidRecipientsString(String validRecipientsString) {
		this.validRecipientsString = validRecipientsString;
	}

	public String getUncheckedRecipientsString() {
		return uncheckedRecipientsString;
	}

	public void setUncheckedRecipientsString(String uncheckedRecipientsString) {
		this.uncheckedRecipientsString = uncheckedRecipientsString;
	}

	public List<Message> getLineage() {
		return lineage;
	}

	public ParentMessagesModel getParentMessageModel() {
		return parentMessagesModel;
	}

	public double getScrollPaneWidth() {
		return scrollPaneWidth.get();
	}

	public DoubleProperty scrollPaneWidthProperty() {
		return scrollPaneWidth;
	}

	public void setScrollPaneWidth(double scrollPaneWidth) {
		this.scrollPaneWidth.set(scrollPaneWidth);
	}

}
