/*
 * Builds the application's main window layout. A border pane holds the header and a separator on
 * top, the footer at the bottom, and a workspace manager in the center. The manager holds five
 * views cached under string keys. The whole layout is wrapped in a maskable pane so callers can
 * lay a busy mask over it. The class is also its own workspace controller: after loading it shows
 * the "mainPane" view, and it forwards unload, reset and verify calls to the home pane, and reset
 * also to the messenger.
 */
package com.oe.jca.ui;

import com.oe.common.framework.Concerns;
import com.oe.common.framework.workspace.CantUnloadPaneException;
import com.oe.common.framework.workspace.IWorkspaceController;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.ui.MaskablePane;
import com.oe.jca.messenger.MessengerController;
import com.oe.jca.ui.navigator.DevEditor;
import com.oe.jca.ui.navigator.HomePane;
import com.oe.jca.ui.navigator.SelfEditor;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class JcaMainPane implements IWorkspaceController {

    private MaskablePane maskablePane;

    private BorderPane pane;

    private VBox topPane;

    private JcaHeaderController header;

    private Separator headerSeparator;

    private WorkspaceControlsPane controlsPane;

    private JcaFooterController footer;

    private WorkspaceManager<String> wsm;

    private HomePane homePane;

    private MessengerController messengerController;

    private SystemSettingsPane systemSettingsPane;

    private SelfEditor selfEditor;
    private DevEditor devEditor;

    public JcaMainPane(Window owner) {
        pane = new BorderPane();
        pane.getStylesheets().add("style.css");
        // The wrapper, not the border pane, is what getTopLevelNode returns, so a busy mask covers
        // the header and footer as well as the center.
        maskablePane = new MaskablePane(pane);
        topPane = new VBox();
        header = new JcaHeaderController();
        headerSeparator = new Separator(Orientation.HORIZONTAL);
        controlsPane = new WorkspaceControlsPane();

        topPane.getChildren().addAll(header, headerSeparator);
        pane.setTop(topPane);

        footer = new JcaFooterController();
        pane.setBottom(footer);

        // One manager, bound to the owner window, is shared by the header, every cached view and
        // the controls pane, so navigation from any of them changes the same center area.
        wsm = new WorkspaceManager<>(owner);
        header.setWorkspaceManager(wsm);

        homePane = new HomePane(wsm);
        messengerController = MessengerController.build(wsm);
        systemSettingsPane = new SystemSettingsPane();
        selfEditor = new SelfEditor(wsm);
        devEditor = new DevEditor(wsm);

        // These keys are the names later passed to show; onAfterLoad depends on "mainPane" being
        // registered here. The self and dev editors are cached as nodes themselves rather than
        // through getTopLevelNode.
        wsm.cache("mainPane", homePane.getTopLevelNode(), homePane.getWorkspaceController());
        wsm.cache("messagesView", messengerController.getTopLevelNode(), messengerController.getWorkspaceController());
        wsm.cache("system", systemSettingsPane.getTopLevelNode(), systemSettingsPane.getWorkspaceController());
        wsm.cache("SelfEditor", selfEditor, selfEditor.getWorkspaceController());
        wsm.cache("Dev", devEditor, devEditor.getWorkspaceController());

        pane.setCenter(wsm);
        controlsPane.setWorkspaceManager(wsm);
    }

    public Node getTopLevelNode() {
        return maskablePane;
    }

    /**
     * Uses an empty string as the mask text, so the overlay appears without a label.
     */
    public void setBusy(boolean busy) {
        maskablePane.setMaskEnabled(busy, "");
    }

    public void setBusy(boolean busy, String text) {
        maskablePane.setMaskEnabled(busy, text);
    }

    public IWorkspaceController getWorkspaceController() {
        return this;
    }

    /*
     * (non-Javadoc)
     * @see com.oe.common.framework.workspace.IWorkspaceController#setManager(com.oe.common.framework.workspace.WorkspaceManager )
     */
    public void setManager(WorkspaceManager mgr) {
        //nothing to do
    }

    /*
     * (non-Javadoc)
     * @see com.oe.common.framework.workspace.IWorkspaceController#setRoot(javafx.scene.Parent)
     */
    public void setRoot(Parent root) {
        //nothing to do
    }

    public void onBeforeLoad() {
    }

    /**
     * Runs after each load of this controller, so the center returns to the home view every time
     * the main pane is shown.
     */
    public void onAfterLoad(Pane pane) {
        wsm.show("mainPane");
    }

    /**
     * Only the home pane is consulted, so it alone can veto the unload by throwing
     * CantUnloadPaneException; the other cached views are not asked.
     */
    public void onBeforeUnload() throws CantUnloadPaneException {
        homePane.onBeforeUnload();
    }
    public void onAfterUnload() {
    }

    /**
     * Resets only the home pane and the messenger; the settings and editor views keep their state.
     */
    public void reset(){
        homePane.reset();
        messengerController.reset();
    }

    public void verify(Concerns concerns){
        homePane.verify(concerns);
    }
}
