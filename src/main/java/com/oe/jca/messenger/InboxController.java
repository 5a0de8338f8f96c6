/*
 * Backs an inbox view: a VBox whose annotated fields hold the message table, its columns, the
 * paging controls and the folder toggle buttons. Its handler methods pass clicks on to the
 * InboxMessageModel given to the constructor. Folder buttons become folder changes on the model's
 * messenger service, and paging buttons step the model's inbox state. updateMessages is the path
 * back in: it puts a new message list into the table and refreshes the page label. Debug buttons
 * print the matching messages, every message on the server or the title column width to standard
 * output. Every handler reads model, so the constructor needs a non-null model before any click
 * arrives.
 */
package com.oe.jca.messenger;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;


public class InboxController extends VBox{

    /**
     * These two flags drive the debug buttons: moreVisible decides whether toggleDebugVisible may
     * show anything at all, and debugVisible is flipped by each call it allows. Both start true.
     */
    @FXML private BooleanProperty moreVisible = new SimpleBooleanProperty(true);
    @FXML private BooleanProperty debugVisible = new SimpleBooleanProperty(true);
    /**
     * Layout containers start as fresh empty instances, so their getters return a non-null node
     * even if nothing replaces them. A setter only swaps the reference held here; it does not put
     * the new node into the scene.
     */
    @FXML private AnchorPane upperPane = new AnchorPane();
    @FXML private AnchorPane secondPane = new AnchorPane();
    @FXML private AnchorPane thirdPane = new AnchorPane();
    @FXML private AnchorPane tablePane = new AnchorPane();
    @FXML private HBox upperBox = new HBox();
    @FXML private HBox secondBox = new HBox();
    @FXML private HBox thirdBox = new HBox();
    @FXML private HBox tableBox = new HBox();
    /**
     * The debug buttons are public and start null, and toggleDebugVisible calls methods on all
     * four, so they must be injected before it runs.
     */
    @FXML public Button printDisplayed;
    @FXML public Button printAll;
    @FXML public Button printWidth;
    @FXML public Button showDebuggingInfo;
    /**
     * The type arguments give the cell value type each column works with; updateMessages re-adds
     * these six in a fixed order.
     */
    @FXML private TableColumn<Message, Boolean> isSelectedColumn;
    @FXML private TableColumn<Message, Boolean> unreadColumn;
    @FXML private TableColumn<Message, Integer> starredColumn;
    @FXML private TableColumn<Message, Message> titleColumn;
    @FXML private TableColumn<Message, String> senderColumn;
    @FXML private TableColumn<Message, Message> dateColumn;
    @FXML private TableView inboxTable;
    @FXML private VBox inboxView;
    @FXML private Button trashMessagesButton;
    @FXML private Button restoreMessagesButton;
    @FXML private Button deleteForeverButton;


    public AnchorPane getUpperPane() { return upperPane; }
    public void setUpperPane(AnchorPane upperPane) { this.upperPane = upperPane; }
    public AnchorPane getSecondPane() { return secondPane; }
    public void setSecondPane(AnchorPane secondPane) { this.secondPane = secondPane; }
    public AnchorPane getThirdPane() { return thirdPane; }
    public void setThirdPane(AnchorPane thirdPane) { this.thirdPane = thirdPane; }
    public AnchorPane getTablePane() { return tablePane; }
    public void setTablePane(AnchorPane tablePane) { this.tablePane = tablePane; }
    public HBox getUpperBox() { return upperBox; }
    public void setUpperBox(HBox upperBox) { this.upperBox = upperBox; }
    public HBox getSecondBox() { return secondBox; }
    public void setSecondBox(HBox secondBox) { this.secondBox = secondBox; }
    public HBox getThirdBox() { return thirdBox; }
    public void setThirdBox(HBox thirdBox) { this.thirdBox = thirdBox; }
    public HBox getTableBox() { return tableBox; }
    public void setTableBox(HBox tableBox) { this.tableBox = tableBox; }


    /**
     * JavaFX property trio: a plain getter, a property accessor for binding, and a setter that
     * writes through the same property, so listeners on moreVisibleProperty see each change made
     * by setMoreVisible.
     */
    @FXML public boolean isMoreVisible() { return moreVisible.get(); }
    @FXML public BooleanProperty moreVisibleProperty() { return moreVisible; }
    @FXML public void setMoreVisible(boolean moreVisible) { this.moreVisible.set(moreVisible); }

    @FXML public boolean isDebugVisible() { return debugVisible.get(); }
    @FXML public BooleanProperty debugVisibleProperty() { return debugVisible; }
    @FXML public void setDebugVisible(boolean debugVisible) { this.debugVisible.set(debugVisible); }


    @FXML public void toggleMoreVisible() {
    }

    /**
     * Trace from the start state, with both flags true: the first call flips debugVisible to false
     * and hides the three print buttons, and a second call shows them again. When moreVisible is
     * false the flag is left alone, all four buttons are hidden (the toggle button too), and its
     * text becomes "Show More".
     */
    @FXML public void toggleDebugVisible() {
        if (isMoreVisible()) {
            setDebugVisible(!isDebugVisible());
            printDisplayed.setVisible(isDebugVisible());
            printAll.setVisible(isDebugVisible());
            printWidth.setVisible(isDebugVisible());
            // Inside this branch isMoreVisible is true, so these two lines always show the toggle
            // button and label it "Show Less".
            showDebuggingInfo.setVisible(isMoreVisible());
            showDebuggingInfo.setText(isMoreVisible() ? "Show Less" : "Show More");
        } else {
            printDisplayed.setVisible(false);
            printAll.setVisible(false);
            printWidth.setVisible(false);
            showDebuggingInfo.setVisible(false);
            showDebuggingInfo.setText(isMoreVisible() ? "Show Less" : "Show More");
        }
    }


    public Button getPrintWidth() {
        return printWidth;
    }

    public void setPrintWidth(Button printWidth) {
        this.printWidth = printWidth;
    }


    /**
     * Prints the title column's current width, so titleColumn must be injected first.
     */
    @FXML
    public void printWidthList() {
        System.out.println("  titleColumn.widthProperty().get(): " + titleColumn.widthProperty().get());
    }



    @FXML public Button getPrintDisplayed() { return printDisplayed; }

    @FXML public void setPrintDisplayed(Button printDisplayed) { this.printDisplayed = printDisplayed; }

    @FXML public Button getPrintAll() { return printAll; }

    @FXML public void setPrintAll(Button printAll) { this.printAll = printAll; }

    @FXML public Button getShowDebuggingInfo() { return showDebuggingInfo; }

    @FXML public void setShowDebuggingInfo(Button showDebuggingInfo) { this.showDebuggingInfo = showDebuggingInfo; }


    /**
     * This is the only constructor. The model it stores is the target of every handler below and
     * the source of the page text that updateMessages reads.
     */
    public InboxController(InboxMessageModel model) {
        this.model = model;
    }


    @FXML
    public VBox getRootMessengerBox() {
        return inboxView;
    }

    @FXML
    public void setRootMessengerBox(VBox rootMessengerBox) {
        this.inboxView = rootMessengerBox;
    }

    @FXML
    public Button getTrashMessagesButton() {
        return trashMessagesButton;
    }

    @FXML
    public void setTrashMessagesButton(Button trashMessagesButton) {
        this.trashMessagesButton = trashMessagesButton;
    }

    @FXML
    public Button getRestoreMessagesButton() {
        return restoreMessagesButton;
    }

    @FXML
    public void setRestoreMessagesButton(Button restoreMessagesButton) {
        this.restoreMessagesButton = restoreMessagesButton;
    }

    @FXML
    public Button getDeleteForeverButton() {
        return deleteForeverButton;
    }

    @FXML
    public void setDeleteForeverButton(Button deleteForeverButton) {
        this.deleteForeverButton = deleteForeverButton;
    }

    /**
     * These three delegate unchanged to the messenger service. The delete-forever button maps to
     * deleteMessagesButtonClicked.
     */
    @FXML public void deleteForeverButtonClicked() { model.getMessengerService().deleteMessagesButtonClicked(); }
    @FXML public void trashMessagesButtonClicked() { model.getMessengerService().trashMessagesButtonClicked(); }
    @FXML public void restoreMessagesButtonClicked() { model.getMessengerService().restoreMessagesButtonClicked(); }


    /**
     * Filter, status, paging and folder controls also start as fresh instances, so their getters
     * return a usable control even when nothing replaces it.
     */
    @FXML private TextField filterField =  new TextField();
    @FXML private Label lastEventLabel =  new Label();

    @FXML private Label pageNumber = new Label();
    @FXML private Button decreasePageNumberButton = new Button();
    @FXML private  Button increasePageNumberButton = new Button();
    @FXML private Label messagesPerPage = new Label();
    @FXML private Button decreaseMessagesPerPageButton = new Button();
    @FXML private Button increaseMessagesPerPageButton = new Button();

    @FXML private ToggleButton inboxButton  = new ToggleButton();
    @FXML private ToggleButton directButton = new ToggleButton();
    @FXML private ToggleButton groupButton = new ToggleButton();
    @FXML private ToggleButton unreadButton = new ToggleButton();
    @FXML private ToggleButton favoriteButton = new ToggleButton();
    @FXML private ToggleButton showArchivedButton = new ToggleButton();
    /**
     * Marked for injection but set by the constructor. Every handler reaches the service layer
     * through it.
     */
    @FXML private InboxMessageModel model;


    public InboxMessageModel getModel() { return model; }

    @FXML
    private void composeButtonClicked() {
        System.out.println("composeButtonClicked");
        model.getMessengerService().replyToMessage();
    }

    @FXML
    private void refreshInboxButtonClicked() {
        // Re-runs the model's refine, sort and display pass.
        model.refineSortAndDisplayMessages();
    }

    /**
     * Paging takes two steps: first pageStep moves the page in the inbox state (false steps back),
     * then the model redisplays the page, running against the stepped state.
     */
    @FXML public void pageBackClicked() {
        System.out.println("pageBackClicked");
        model.getInboxState().pageStep(false);
        model.updateDisplayedMessagesPage();
    }

    @FXML public void pageForwardClicked() {

        System.out.println("pageForwardClicked. HERE!!!");

        model.getInboxState().pageStep(true);
        model.updateDisplayedMessagesPage();
    }

    /**
     * Unlike the page handlers, this only steps the per-page count in the inbox state and calls no
     * redisplay itself.
     */
    @FXML public void decreaseMessagesPerPageClicked() {
        System.out.println("decreaseMessagesPerPageClicked clicked");
        model.getInboxState().messagesPerPageStep(false);
    }



    @FXML public void increaseMessagesPerPageClicked() {
        System.out.println("increaseMessagesPerPageClicked clicked");
        model.getInboxState().messagesPerPageStep(true);
    }


    /**
     * Only logs the chosen count; no state changes here.
     */
    @FXML public void messagesPerPageSelected(int messagesPerPage) {
        System.out.println("messagesPerPageSelected : " + messagesPerPage);
    }


    /**
     * Each folder button maps to one CurrentFolder constant and hands it to processFolderChange;
     * the inbox button stands for RECEIVED.
     */
    @FXML public void inboxButtonClicked() {
        model.getMessengerService().processFolderChange(MessengerService.CurrentFolder.RECEIVED);
    }

    @FXML public void directButtonClicked() {
        model.getMessengerService().processFolderChange(MessengerService.CurrentFolder.DIRECT);
    }

    @FXML public void groupButtonClicked() {
        model.getMessengerService().processFolderChange(MessengerService.CurrentFolder.GROUP);
    }

    @FXML public void unreadButtonClicked() {
        model.getMessengerService().processFolderChange(MessengerService.CurrentFolder.UNREAD);
    }

    @FXML public void favoriteButtonClicked() {
        model.getMessengerService().processFolderChange(MessengerService.CurrentFolder.FAVORITE);
    }

    @FXML public void sentButtonClicked() {
        model.getMessengerService().processFolderChange(MessengerService.CurrentFolder.SENT);
    }

    @FXML public void draftButtonClicked() {
        model.getMessengerService().processFolderChange(MessengerService.CurrentFolder.DRAFT);
        toggleMoreVisible();
    }

    @FXML public void deletedButtonClicked() {
        model.getMessengerService().processFolderChange(MessengerService.CurrentFolder.DELETED);
    }

    @FXML
    public void printMessagesToString() {
        // Refreshes first so that getMatchingMessages returns the list from the latest refine and
        // sort, then prints its size and each message's brief form.
        model.refineSortAndDisplayMessages();
        List<Message> currentMsg = model.getMatchingMessages();
        System.out.println("\n\ncurrent msg size: " + currentMsg.size());
        for (Message m : currentMsg) {
            System.out.println(m.toStringBrief());
        }
        System.out.println("\n\n");
    }


    @FXML
    public void printAllMessages() {
        System.out.print("Messages on server size:  ");
        // Any exception from the server lookup is printed and swallowed, so this debug action
        // never passes a failure on to its caller.
        try {
            List<Message> allMsg = model.getService().getServer().retrieveAllMessages(true, null);
            System.out.println(allMsg.size());
            for (Message m : allMsg) {
                System.out.println(m.toStringBrief());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @FXML public TableColumn<Message, Integer> getStarredColumn() { return starredColumn; }

    /**
     * masterData is built from the empty receivedMessages, so it starts as an empty observable
     * list; updateMessages replaces both.
     */
    @FXML private List<Message> receivedMessages = new ArrayList<>();
    @FXML ObservableList<Message> masterData = FXCollections.observableArrayList(receivedMessages);

    /**
     * FXCollections.observableArrayList copies the given elements into a new list. Later changes
     * to currentMessages therefore don't reach the table until this method is called again with
     * the new list.
     */
    @FXML public void updateMessages(List<Message> currentMessages) {
        receivedMessages = currentMessages;
        masterData = FXCollections.observableArrayList(receivedMessages);
        System.out.print("masterData.size() was: " + masterData.size());
        System.out.println(" ; now :  "
                + masterData.size() + " col size " + inboxTable.getColumns().size());

        // Clearing first means repeated calls leave exactly these six columns, in this order
        // (selection, unread, star, sender, title, date), whatever the table held before.
        inboxTable.getColumns().clear();
        inboxTable.getColumns().addAll(isSelectedColumn, unreadColumn, starredColumn,
                senderColumn, titleColumn, dateColumn);

        // The table shows the fresh copy, and the page label then takes its text from the model's
        // inbox state.
        inboxTable.setItems(masterData);
        getPageNumber().setText(model.getInboxState().getPageNumberText());
    }


    /**
     * These accessors hand the injected controls to other classes, which read or fill them
     * directly.
     */
    public TableView getInboxTable() { return inboxTable; }
    public TableColumn<Message, Boolean> getIsSelectedColumn() { return isSelectedColumn; }
    public TableColumn<Message, Boolean> getUnreadColumn() { return unreadColumn; }
    public TableColumn<Message, String> getSenderColumn() { return senderColumn; }
    public TableColumn<Message, Message> getTitleColumn() { return titleColumn; }
    public TableColumn<Message, Message> getDateColumn() { return dateColumn; }
    public TextField getFilterField() { return filterField; }
    public void setFilterField(TextField filterField) { this.filterField = filterField; }
    public Label getLastEventLabel() { return lastEventLabel; }
    public Label getPageNumber() { return pageNumber; }
    public void setPageNumber(Label pageNumber) { this.pageNumber = pageNumber;}
    public Button getDecreasePageNumberButton() { return decreasePageNumberButton; }
    public Button getIncreasePageNumberButton() { return increasePageNumberButton; }
    public Label getMessagesPerPage() { return messagesPerPage; }
    public Button getDecreaseMessagesPerPageButton() { return decreaseMessagesPerPageButton; }
    public Button getIncreaseMessagesPerPageButton()   { return increaseMessagesPerPageButton; }

    public ToggleButton getInboxButton() { return inboxButton; }
    public ToggleButton getDirectButton() { return directButton; }
    public ToggleButton getGroupButton() { return groupButton; }
    public ToggleButton getUnreadButton() { return unreadButton; }
    public ToggleButton getFavoriteButton() { return favoriteButton; }
    public ToggleButton getShowArchivedButton() { return showArchivedButton; }



}
