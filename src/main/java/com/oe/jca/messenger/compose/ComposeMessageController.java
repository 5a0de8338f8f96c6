/*
 * Connects the compose view's buttons to the messenger service: send posts the model's message as
 * final, save draft posts it as a draft, and cancel returns to the inbox. Whether the buttons are
 * enabled follows the message's missing-field properties. processPostMessageRequest offers a send
 * path that catches failures and refreshes the view.
 */
package com.oe.jca.messenger.compose;

import com.oe.jca.messenger.MessengerController;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;

public class ComposeMessageController {

	private ComposeMessageModel model;
	private ComposeMessageView view;

	private Long parentMessageID;
	private final MessengerController messengerController;
	   @FXML
	    private BooleanProperty sendButtonDisabled = new SimpleBooleanProperty(true);
	    public boolean isSendButtonDisabled() {
			return sendButtonDisabled.get();
		}
	    public BooleanProperty sendButtonDisabledProperty() {
			return sendButtonDisabled;
		}
		public MessengerController getMessengerController() {
			return messengerController;
		}
		public ComposeMessageController(ComposeMessageModel model, ComposeMessageView composeMessageView) {
			this.parentMessageID=parentMessageID;
			this.model = model;
			messengerController= model.getService();
			this.view = composeMessageView;
			
			//TODO change the messengerController to avoid chaining
			view.getSendMessageButton().setOnAction(ea->{
				System.out.println("Message is unread ? "+model.getMessage().isUnreadMessage());
				messengerController.getMessengerService().sendMessage(model.getMessage(), false);

			});
			view.getSendMessageButton().disableProperty().bind(sendButtonDisabled);
			// A property holds one binding at a time, so this bind replaces the one above and the
			// send button follows sendFieldsMissing.
			view.getSendMessageButton().disableProperty().bind( model.getMessage().sendFieldsMissingProperty());
			view.getSaveDraftButton().disableProperty().bind( model.getMessage().draftFieldsMissingProperty());
			view.getSaveDraftButton().setOnAction(ea->{
				messengerController.getMessengerService().sendMessage(model.getMessage(), true);
			});

			System.out.println("Fix this!!!");
			view.getCancelButton().setOnAction(ea->{
				messengerController.getMessengerService().goToInboxView();
				
			});

		}
	

	public void processPostMessageRequest(boolean isDraft) {
		model.getMessage();

		try {
			model.getService().getMessengerService().sendMessage(model.getMessage(), isDraft);

		} catch (Exception e) {
			System.out.println("SendMessage Failed!!!");
			e.printStackTrace();

		}
		// Runs whether or not sending threw.
		model.getService().updateView(false);

	}

	public ComposeMessageModel getModel() {
		return model;
	}

	public void setModel(ComposeMessageModel model) {
		this.model = model;
	}

	public ComposeMessageView getView() {
		return view;
	}

	public void setView(ComposeMessageView view) {
		this.view = view;
	}

	public Long getParentMessageID() {
		return parentMessageID;
	}

	public void setParentMessageID(Long parentMessageID) {
		this.parentMessageID = parentMessageID;
	}

}
