/*
 * Drives the messenger inbox view: it loads the inbox layout, keeps the messages that match the
 * current filters and shows one page of them in the table. Filter text edits, header clicks and
 * processMessagesReady all go through refineSortAndDisplayMessages. That method returns to page 1,
 * hands matchingMessages to the messenger service and then slices the current page into
 * displayedMessages. Paging, page size and sort order live in an InboxFilters instance this model
 * owns. Table clicks become starring, selection or reply calls, and setMessengerService must be
 * called before any refresh or click path runs, as those paths dereference the service.
 */
package com.oe.jca.messenger;

import com.oe.common.util.FxmlHelper;
import com.oe.jca.App;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.messenger.inbox.InboxColumns;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InboxMessageModel {
    private static final Logger log = LoggerFactory.getLogger(InboxMessageModel.class);

    /**
     * Created in the constructor and also handed to the message comparator.
     */
    private final InboxFilters inboxState;
    private final Map<Long, Message> selectedMessages = new HashMap<>();
    private BooleanProperty conversationShown = new SimpleBooleanProperty(true);
    private final Comparator<? super Message> messageComparator;
    private final MessengerController messengerController;
    private InboxController controller;
    private List<Message> receivedMessages;
    /**
     * Passed to the messenger service in refineSortAndDisplayMessages; every page is sliced from
     * this list.
     */
    private List<Message> matchingMessages = new ArrayList<>();
    /**
     * Bound to the inbox table and refilled in place, so the table keeps the same list instance.
     */
    private final ObservableList<Message> displayedMessages = FXCollections.observableArrayList(new ArrayList<>());
    private final IntegerProperty unreadMessagesCount = new SimpleIntegerProperty();
    private final IntegerProperty totalInboxMessagesCount = new SimpleIntegerProperty();
    private final IntegerProperty totalArchivedMessagesCount = new SimpleIntegerProperty();
    private List<Integer> idsOfInvalidMessages = new ArrayList<>();
    private MessengerService messengerService = null;
    private Long currentUserID = null;
    ObservableList<Message> masterData;
    FilteredList<Message> filteredData;
    SortedList<Message> sortableData;

    public Double computeMessageTitleColumnWidth() {
       return 500.;
    }

    public Comparator<? super Message> getMessageComparator() {
        return messageComparator;
    }

    Long getUserID() {
        return messengerController.getMessengerService().getUserID();
    }

    public InboxMessageModel(MessengerController messengerController) {
        this.messengerController = messengerController;
        // The filters must exist before the comparator, which is built from them.
        inboxState = new InboxFilters(messengerController);
        messageComparator = new MessageComparator(inboxState);
    }

    public void initialize() {
        controller = new InboxController(this);
        // The new controller serves as both root and controller of the loaded layout, and the
        // resource bundle supplies its texts.
        new FxmlHelper(this, "/views/messenger/inbox_view.fxml")
                .root(controller).controller(controller)
                .resources(JcaRes.getBundle())
                .load();
        InboxColumns inboxColumns = new InboxColumns();
        inboxColumns.prepareColumns(this);

        // Panes and boxes take the stage width minus 20 and a fixed height of 20.
        controller.getUpperPane().setPrefWidth(App.getStageWidth() - 20);
        controller.getUpperBox().setPrefWidth(App.getStageWidth() - 20);
        controller.getSecondPane().setPrefWidth(App.getStageWidth() - 20);
        controller.getSecondBox().setPrefWidth(App.getStageWidth() - 20);
        controller.getUpperPane().setPrefHeight(20);
        controller.getUpperBox().setPrefHeight(20);
        controller.getSecondPane().setPrefHeight(20);
        controller.getSecondBox().setPrefHeight(20);
        // Every text change re-filters from scratch and returns to page 1.
        controller.getFilterField().textProperty().addListener((observable, oldValue, newValue) -> {
            refineSortAndDisplayMessages();
        });

        controller.getLastEventLabel().setText(messengerController.getLastEventInfo().getMessage());
        controller.getLastEventLabel().setStyle(messengerController.getLastEventInfo().getStyle());

        controller.getPageNumber().setText(inboxState.getPageNumberText());

        controller.getMessagesPerPage().setText(inboxState.getMessagesPerPageText());
        // The table gets the same displayedMessages list that updateDisplayedMessagesPage refills.
        controller.getInboxTable().setItems(getDisplayedMessages());
        controller.getInboxTable().getStyleClass().add("messenger-inbox-table");
        System.out.println("controller.getMoveMessagesToTrashButton().setVisible(true);  -- change this");
        // Readiness is reported only after labels and table are set up.
        messengerController.controllerReady(this);
        messengerController.setInboxView(controller);
    }

    public void processMessagesReady() {
        refineSortAndDisplayMessages();
    }

    public void processHeaderClick(InboxEnums.InboxColumn column) {
        sortOrderChanged(column.getIndex());
    }

    /**
     * index is a row of the displayed page, not of matchingMessages, and must lie within
     * displayedMessages. A star-column click raises the count locally and sends it to the server;
     * if that fails, the error is printed and the local count stays raised. The selection column
     * toggles selection through the messenger service, and any other column acts only on a double
     * click, replying to that message.
     */
    public void processClickOnTable(InboxEnums.InboxColumn inboxColumn, int index, int clickCount) {
       Message m = null;
        if (inboxColumn == InboxEnums.InboxColumn.STAR_COUNT) {
            m = getDisplayedMessages().get(index);
            m.incrementStarCount();
            try {
                messengerController.getServer().updateAttributes(m);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (inboxColumn == InboxEnums.InboxColumn.IS_SELECTED) {
            System.out.println("isSelected clicked");
            m = getDisplayedMessages().get(index);
            messengerService.toggleSelection(m);
        } else if (clickCount > 1){
            Long messageID = getDisplayedMessages().get(index).getMessageID();
            messengerService.replyToMessage(messageID);
        }
    }


    private boolean isSelectedMessageExist(List<Message> messagesList) {
        for (Message m : messagesList) {
            if (m.isSelectedMessage()) { return true; }
        }
        return false;
    }

    public void sortOrderChanged(int columnIndex) {
        inboxState.updateSortOrder(columnIndex);
        System.out.println("BROKEN OFF BY ONE MESSAGE IS HERE somewhere");
        refineSortAndDisplayMessages();
    }

    void refineSortAndDisplayMessages() {
        displayedMessages.clear();
        // Page 1 is set before the refill because the new match set may have fewer pages than the
        // current page number. Otherwise the slice in updateDisplayedMessagesPage would start past
        // the end of the list.
        inboxState.setFirstPage();
        messengerService.updateMatchingMessages(matchingMessages);
        updateDisplayedMessagesPage();
    }

    public void setMessengerService(MessengerService messengerService) {
        this.messengerService = messengerService;
    }
    public void updateDisplayedMessagesPage() {
        System.out.println("matchingMessages (in model) : " + matchingMessages.size() );
        // Worked example: 45 matches at 20 per page on page 3 give first index 40, last index
        // min(60, 45) = 45 and maxPage 2 + 1 = 3. That shows five rows and sets isLastPage to
        // true.
        int firstMessageIndex = inboxState.getMessagesPerPage() * (inboxState.getPageNumber() -1);
        int lastMessageIndex = Math.min(firstMessageIndex + inboxState.getMessagesPerPage(), matchingMessages.size());
        // calculate total number of pages
        // number of full pages, plus one more page if there is a remainder
        int addIncompletePage = ( matchingMessages.size() % inboxState.getMessagesPerPage() == 0 ) ? 0 : 1;
        inboxState.setMaxPage( (matchingMessages.size() / inboxState.getMessagesPerPage()) + addIncompletePage );
        displayedMessages.clear();
        // With no matches the table is emptied, maxPage becomes 0 and isLastPage keeps its
        // previous value. Otherwise the page number must not exceed maxPage, since a first index
        // past the list size makes subList throw.
        if (!matchingMessages.isEmpty()) {
            displayedMessages.addAll(matchingMessages.subList(firstMessageIndex, lastMessageIndex));

            inboxState.setIsLastPage(lastMessageIndex == matchingMessages.size());
        }
        // controller stays null until initialize runs, so an update before that changes only the
        // list.
        if (controller != null && controller.getInboxTable() != null) {
            controller.getInboxTable().setItems(getDisplayedMessages());
        }
    }

    public void countUnreadMessages() {
        messengerController.setLastEventInfo(InboxEnums.LastEvent.GOT_MESSAGES);
    }

    public InboxFilters getInboxState() {
        return inboxState;
    }

    public InboxController getController() {
        return controller;
    }

    public ObservableList<Message> getDisplayedMessages() {
        return displayedMessages;
    }

    public MessengerController getService() {
        return messengerController;
    }

    public void updatePageNumberLabel() {

        // Skips the view until initialize has created the controller and its page label.
        if (controller != null && controller.getPageNumber() != null) {
            controller.getPageNumber().setText(inboxState.getPageNumberText());
        }
    }

    public List<Message> getMatchingMessages() {
        return matchingMessages;
    }

    public void messagesPerPageLabel() {
        System.out.println("implement this too");
        // Same guard as the page label, so a call before initialize leaves the view untouched.
        if (controller != null && controller.getMessagesPerPage() != null) {
            controller.getMessagesPerPage().setText(inboxState.getMessagesPerPageText());
        }
    }

    public MessengerService getMessengerService() {
        return messengerService;
    }

    public boolean isConversationShown() {
        return conversationShown.get();
    }

    private void cleanUp(List<Message> allReceivedMessages) throws Exception {
        for (Message m:allReceivedMessages) {
            Long msgID = m.getMessageID();
            if (msgID > 9L && m.getSender().getUserID() == 43L  ) {
                messengerController.getServer().deleteMessage(msgID);
            }
        }
    }
}
