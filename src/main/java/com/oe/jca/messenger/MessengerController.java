/*
 * Hosts the messenger workspace as a JavaFX BorderPane whose center switches between an inbox view
 * and a scroll pane that wraps the compose view. The static build creates the instance and runs
 * init, which looks up the MessengerService, hands it a reference back to this controller and
 * creates the first InboxMessageModel. The service and the inbox model are wired to each other
 * only once both have reported ready through messageManagerReady and controllerReady, in either
 * order. onBeforeLoad checks the service, initializes the inbox model and sets the display mode to
 * READ, or to UNAUTHORIZED if any step throws. Column widths are static properties, so every
 * controller instance shares them.
 */
package com.oe.jca.messenger;

import com.oe.common.framework.workspace.IWorkspaceController;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.App;
import com.oe.jca.messenger.compose.ComposeMessageModel;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Master controller for the Messenger Service Workspace item - this
 * controls and handles all functions that relate to CRUDing and managing
 * Messages within the Messenger Service.
 * @see MessengerService
 */
public class MessengerController extends BorderPane
        implements IWorkspaceController {
    private static final Logger log =
            LoggerFactory.getLogger( MessengerController.class);

    /**
     * Build method to construct the controller and startup the messenger
     * @param wsm the WorkspaceManager associated with this controller
     * @return the MessengerController built from this manager
     */
    public static MessengerController build(WorkspaceManager<String> wsm) {
        // The constructor is private, so build is the way to obtain an instance; it runs init
        // right after construction, and every method that uses messengerService or inboxModel
        // depends on that.
        MessengerController ms = new MessengerController(wsm);
        ms.init();
        return ms;
    }
    // ==========================================================
    // PRIVATE MEMBERS
    // ==========================================================
    private final DoubleProperty approvedEntriesWidth   = new SimpleDoubleProperty();
    /**
     * Meant to be bound to the stage size in initializeDimensions; until then both properties hold
     * 0.
     */
    private final DoubleProperty messengerServiceWidth  = new SimpleDoubleProperty();
    private final DoubleProperty messengerServiceHeight = new SimpleDoubleProperty();
    /**
     * Starts at 20; initializeDimensions also sets it to 20 after making its binding.
     */
    private final DoubleProperty paddingWidth           = new SimpleDoubleProperty(20.0d);

    public double getPaddingWidth() {
        return paddingWidth.get();
    }

    public DoubleProperty paddingWidthProperty() {
        return paddingWidth;
    }

    public void setPaddingWidth(double paddingWidth) {
        this.paddingWidth.set(paddingWidth);
    }

    /**
     * Set by messageManagerReady and controllerReady; bindBoth wires the two objects only when
     * both are true.
     */
    private boolean isServerReady  = false;
    private boolean isControllerReady   = false;
    /**
     * The workspace manager passed to build.
     */
    private final WorkspaceManager<String> wsm;


    /**
     * tries to bind MessengerService and InboxMessageModel after both are constructed
     */
    public void bindBoth() {
        System.out.println("\n\n\nreadyness " +
                "to bind : " + isControllerReady+" and "+isServerReady+"\n\n\n");
        // Whichever ready call comes second does the wiring, because the first one finds the other
        // flag still false. Any later ready call repeats the wiring and calls processMessagesReady
        // again.
        if(isControllerReady && isServerReady) {
            inboxModel.setMessengerService(messengerService);
            messengerService.setInboxModel(inboxModel);
            // Runs only after the model and the service each hold a reference to the other.
            inboxModel.processMessagesReady();

        }
    }

    /**
     * Stores the service before calling bindBoth, so the wiring uses this instance and not the one
     * init looked up.
     */
    public void messageManagerReady(MessengerService messengerService) {
        isServerReady = true;

        System.out.println("Set is server true");

        this.messengerService = messengerService;
        bindBoth();
    }

    /**
     * Stores the inbox model before calling bindBoth, so the model passed in is the one that gets
     * wired.
     */
    public void controllerReady(InboxMessageModel inboxMessageModel) {
        isControllerReady = true;

        System.out.println("Set is controller true");

        this.inboxModel = inboxMessageModel;
        bindBoth();
    }

    /**
     * Back to the inbox of a fresh start (logout): a new inbox model, with the default page size,
     * which the next showing of the view initializes and binds.
     */
    public void reset() {
        // Only the controller flag is cleared. isServerReady stays true, so the next
        // controllerReady alone wires the new model to the service already held.
        isControllerReady = false;
        // The new model receives this controller, as in init; it is not yet bound to the service.
        inboxModel = new InboxMessageModel(this);
    }

    public void setComposeModel(ComposeMessageModel composeModel) {
        this.composeModel = composeModel;
    }

    public ComposeMessageModel getComposeModel() {
        return composeModel;
    }

    /**
     * Display modes of the messenger view
     */
    public enum DisplayMode { READ, COMPOSE, UNAUTHORIZED, UNKNOWN }
    /**
     * Replaced by reset and by controllerReady, so holding an old reference can leave a caller
     * with a model that is no longer bound.
     */
    private InboxMessageModel inboxModel      =  null;
    private ComposeMessageModel composeModel  =  null;

    /**
     * view for the inbox, used to show currently active Messages
     */
    private VBox inboxView = null;
    /**
     * view for the composure of Messages, to add/send new Messages or modify
     * existing attributes
     */
    private VBox composeView = null;
    // Defaults to NA
    private InboxEnums.LastEvent lastEvent = InboxEnums.LastEvent.NA;
    /**
     * current dispaly mode - defaults to unauthorized. 
     * @see DisplayMode#UNAUTHORIZED
     */
    private DisplayMode currentMode = DisplayMode.UNAUTHORIZED;

    /**
     * onBeforeLoad sets this to an empty pane, and prepareScrollPane replaces it with one that
     * wraps the compose view; updateView shows whichever is current.
     */
    private ScrollPane mainScrollPane;
    private MessengerService messengerService;

    private InboxFilters inboxFilters;

    public InboxFilters getInboxFilters() {
        return inboxFilters;
    }

    public void setInboxFilters(InboxFilters inboxFilters) {
        this.inboxFilters = inboxFilters;
    }



    /**
     * Only prints; onBeforeLoad calls it first.
     */
    public void runServerWhenRestClientIsReady() {
        System.out.println("Run server");
    }

    private MessengerController( WorkspaceManager<String> wsm ) {
        this.wsm = wsm;
    }

    /**
     * Getter for the messenger service used by this controller
     * @return the messenger service
     */
    public MessengerService getMessengerService() {
        return messengerService;
    }

    public void setMessengerService(MessengerService messengerService) {
        this.messengerService = messengerService;
    }

    private void init() {
        // The service gets a back-reference to this controller, so it can report to it, for
        // example through messageManagerReady.
        messengerService = ServiceUtil.get( MessengerService.class );
        messengerService.setController(this);
        inboxModel = new InboxMessageModel(this);


    }

    @Override
    public void onBeforeLoad() {
        runServerWhenRestClientIsReady();
        // initialize the body pane as a scrollPane
        // Only show what fits on the center pane with
        // one vertical scroll bar, as in:
        // [                     |      ]
        // [ view                |      ]
        // [                     |      ]
        mainScrollPane = new ScrollPane();
        // Scrolls vertically as needed and never horizontally, so the content has to fit the
        // width.
        mainScrollPane.setVbarPolicy( ScrollPane.ScrollBarPolicy.AS_NEEDED );
        mainScrollPane.setHbarPolicy( ScrollPane.ScrollBarPolicy.NEVER );


        System.out.println("before load");
        // Ensures that your remote server responds
        try {
            // If this throws, the center is not changed (the following setCenter calls are
            // skipped) and the catch sets the mode to UNAUTHORIZED.
            messengerService.testSuccess();
            setCenter(null);
            inboxModel.initialize();

            // Shows whatever setInboxView supplied; if no view was set, the center stays empty
            // even though the mode becomes READ.
            setCenter(inboxView);
            currentMode = DisplayMode.READ;
        }catch(Exception e){
            e.printStackTrace();
            currentMode = DisplayMode.UNAUTHORIZED;

        }

    }

    private void initializeDimensions(){
        // Follows the application stage size for as long as the binding lasts.
        messengerServiceWidth.bind(App.stageWidthProperty());
        messengerServiceHeight.bind(App.stageHeightProperty());
        // The padding is read once, when the binding is made: with padding 20 and a width of 800
        // the result is 760. Changing paddingWidth afterwards does not change this binding.
        approvedEntriesWidth.bind(this.widthProperty().add( -2d*paddingWidth.get() ));

        // Runs after the binding above, so a padding value other than 20 at that moment would
        // already be part of the bound width.
        paddingWidth.set(20);

    }


    /**
     * Shows the compose pane or the inbox view
     * @param isCompose whether to show the compose pane
     */
    public void updateView( boolean isCompose ) {
        // Clears the center before setting the new node.
        setCenter(null);
        if(isCompose) {
            // Shows the compose view only after prepareScrollPane has run; before that it is the
            // empty pane created in onBeforeLoad.
            setCenter( mainScrollPane );
        }
        else{
            setCenter(inboxView);
        }
    }

    public void onAfterLoad() {
        System.out.println("on after load started");
    }

    /**
     * Handle Folder changes in the UI
     * @param currentDisplayMode the display mode to switch to
     */
    public void changeFolder(DisplayMode currentDisplayMode) {
        // The mode is stored before the switch, so a mode without a case, such as UNKNOWN, changes
        // only the stored mode.
        currentMode = currentDisplayMode;
        switch(currentMode){
            case READ:
                // With no inbox view, the recursive call sets the mode to UNAUTHORIZED and prints
                // a stack trace. Control then returns here, and the next line sets the center to
                // null while the mode stays UNAUTHORIZED.
                if(inboxView==null){
                    changeFolder(DisplayMode.UNAUTHORIZED);
                }
                setCenter(inboxView);
                break;
            case COMPOSE:
                try {
                    throw new Exception("NOT inplemented yet");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Only prints a stack trace; the center stays as it is.
            case UNAUTHORIZED:
                try {
                    throw new Exception("UNAUTHORIZED USER");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Wraps the compose view in a new scroll pane
     * @param composeBox the compose view
     */
    public void prepareScrollPane(VBox composeBox) {
        // Each call replaces mainScrollPane with a new pane, so a pane that is already shown stays
        // in the center until updateView runs again.
        composeView = composeBox;
        mainScrollPane = new ScrollPane( composeView );
        mainScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        mainScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        // Fitting to the width makes the compose box follow the viewport width. Height is not
        // fitted, so the box can grow taller than the pane and be scrolled.
        mainScrollPane.setFitToWidth( true );
        mainScrollPane.setFitToHeight(false);
        // Whenever the compose box changes height the pane scrolls to its bottom, where the reply
        // fields are; vvalue stays free, so the user can scroll the pane.
        composeBox.heightProperty().addListener(
                (observable, oldHeight, newHeight) -> mainScrollPane.setVvalue(mainScrollPane.getVmax()));
        // With a preferred height of 200, content taller than that scrolls.
        mainScrollPane.setPrefHeight( 200d );
    }

    /**
     * Returns true when the current mode is not READ.
     */
    public boolean isReadMessagesMode() {
        return currentMode != DisplayMode.READ;
    }

    public BorderPane getTopLevelNode() {
        return this;
    }


    @Override
    public void onBeforeUnload() {
        System.out.println("before Unload");
    }

    @Override
    public void onAfterUnload() {
        System.out.println("after Unload");
    }

    @Override
    public void setRoot( Parent root ) {

    }

    @Override
    public void onAfterLoad( Pane root ) {

    }

    /**
     * The manager passed in is not stored; the controller keeps the one given to build.
     */
    @Override
    public void setManager( WorkspaceManager mgr ) {
    }

    public IWorkspaceController<String> getWorkspaceController() {
        return this;
    }

    /**
     * NA until setLastEventInfo is called.
     */
    public InboxEnums.LastEvent getLastEventInfo() {
        return lastEvent;
    }

    public void setLastEventInfo(InboxEnums.LastEvent lastEventInfo) {
        this.lastEvent = lastEventInfo;
    }

    /**
     * Delegates to the service, so it needs init or setMessengerService to have run first.
     */
    public MessageServer getServer() {
        return messengerService.getServer();
    }

    public InboxMessageModel getInboxModel() {
        return inboxModel;
    }

    public void setInboxView(VBox inboxView) {
        this.inboxView = inboxView;
    }

    /**
     * The view is stored by prepareScrollPane, which also rebuilds mainScrollPane around it.
     */
    public void setComposeView(VBox composeView){
        prepareScrollPane(composeView);

    }

    /**
     * Delegates to the service's own lookup of the current user.
     */
    public Long getCurrentUserID() {
        return messengerService.getCurrentUserID();
    }

    public double getApprovedEntriesWidth() {
        return approvedEntriesWidth.get();
    }

    public DoubleProperty approvedEntriesWidthProperty() {
        return approvedEntriesWidth;
    }

    public void setApprovedEntriesWidth(double approvedEntriesWidth) {
        this.approvedEntriesWidth.set(approvedEntriesWidth);
    }

    /**
     * These width properties are static, so a setter called through one controller changes the
     * widths for all of them. The title-and-body column starts at 0.
     */
    private static final DoubleProperty checkboxColumnWidth = new SimpleDoubleProperty(30);
    private static final DoubleProperty newMessageColumnWidth = new SimpleDoubleProperty(30);
    private static final DoubleProperty starredMessagesColumnWidth = new SimpleDoubleProperty(50);
    private static final DoubleProperty dateColumnWidth = new SimpleDoubleProperty(160);
    private static final DoubleProperty senderColumnWidth = new SimpleDoubleProperty(180);
    private static final DoubleProperty messageTitleAndBodyColumnWidth = new SimpleDoubleProperty();

    public double getMessengerServiceWidth() {
        return messengerServiceWidth.get();
    }

    public DoubleProperty messengerServiceWidthProperty() {
        return messengerServiceWidth;
    }

    public void setMessengerServiceWidth(double messengerServiceWidth) {
        this.messengerServiceWidth.set(messengerServiceWidth);
    }

    public double getMessengerServiceHeight() {
        return messengerServiceHeight.get();
    }

    public DoubleProperty messengerServiceHeightProperty() {
        return messengerServiceHeight;
    }

    public void setMessengerServiceHeight(double messengerServiceHeight) {
        this.messengerServiceHeight.set(messengerServiceHeight);
    }


    public static double getCheckboxColumnWidth() {
        return checkboxColumnWidth.get();
    }

    public static DoubleProperty checkboxColumnWidthProperty() {
        return checkboxColumnWidth;
    }

    public static void setCheckboxColumnWidth(double checkboxColumnWidth) {
        MessengerController.checkboxColumnWidth.set(checkboxColumnWidth);
    }

    public static double getNewMessageColumnWidth() {
        return newMessageColumnWidth.get();
    }

    public static DoubleProperty newMessageColumnWidthProperty() {
        return newMessageColumnWidth;
    }

    public static void setNewMessageColumnWidth(double newMessageColumnWidth) {
        MessengerController.newMessageColumnWidth.set(newMessageColumnWidth);
    }

    public static double getStarredMessagesColumnWidth() {
        return starredMessagesColumnWidth.get();
    }

    public static DoubleProperty starredMessagesColumnWidthProperty() {
        return starredMessagesColumnWidth;
    }

    public static void setStarredMessagesColumnWidth(double starredMessagesColumnWidth) {
        MessengerController.starredMessagesColumnWidth.set(starredMessagesColumnWidth);
    }

    public static double getDateColumnWidth() {
        return dateColumnWidth.get();
    }

    public static DoubleProperty dateColumnWidthProperty() {
        return dateColumnWidth;
    }

    public static void setDateColumnWidth(double dateColumnWidth) {
        MessengerController.dateColumnWidth.set(dateColumnWidth);
    }

    public static double getSenderColumnWidth() {
        return senderColumnWidth.get();
    }

    public static DoubleProperty senderColumnWidthProperty() {
        return senderColumnWidth;
    }

    public static void setSenderColumnWidth(double senderColumnWidth) {
        MessengerController.senderColumnWidth.set(senderColumnWidth);
    }

    public static double getMessageTitleAndBodyColumnWidth() {
        return messageTitleAndBodyColumnWidth.get();
    }

    public static DoubleProperty messageTitleAndBodyColumnWidthProperty() {
        return messageTitleAndBodyColumnWidth;
    }

    public static void setMessageTitleAndBodyColumnWidth(double messageTitleAndBodyColumnWidth) {
        MessengerController.messageTitleAndBodyColumnWidth.set(messageTitleAndBodyColumnWidth);
    }
}
