/*
 * Developer workspace panel that loads its layout with itself as root and controller. It offers
 * three actions: creating users from a chosen CSV file in a background task, exporting everything
 * to a chosen folder, and throwing a test exception. In demo mode the whole panel is disabled once
 * it has loaded. The other workspace lifecycle hooks do nothing.
 */
package com.oe.jca.ui.navigator;

import com.oe.common.framework.workspace.IWorkspaceController;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.App;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.tasks.AllExportTask;
import com.oe.jca.tasks.UsersCreateFromCsvTask;
import com.oe.jca.util.EmailGenerator;

import java.io.File;

import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevEditor extends VBox implements IWorkspaceController {

    private static final Logger log = LoggerFactory.getLogger(DevEditor.class);
    private WorkspaceManager<String> wsm;
    private JCAAppControlService appControl;

    public DevEditor(WorkspaceManager<String> wsm) {
        this.wsm = wsm;
        new FxmlHelper(this, "/com/oe/jca/devEditor.fxml")
                .root(this)
                .controller(this)
                .resources(JcaRes.getBundle())
                .load();

        // services
        appControl = ServiceUtil.get(JCAAppControlService.class);
    }

    @Override
    public void setManager(WorkspaceManager workspaceManager) {
        wsm = workspaceManager;
    }

    @Override
    public void setRoot(Parent root) {
    }

    @Override
    public void onBeforeLoad() {
    }

    @Override
    public void onAfterLoad(Pane pane) {
        // Disabling this VBox disables every child, so in demo mode none of the actions can be
        // triggered.
        if ( App.isDemoMode() ) {
            setReadOnly();
        }
    }

    private void setReadOnly() {
        setDisable(true);
    }

    @Override
    public void onBeforeUnload() {
    }

    @Override
    public void onAfterUnload() {
    }

    public IWorkspaceController getWorkspaceController() {
        return this;
    }

    public void initialize() {
    }

    /**
     * Cancelling the chooser returns null, which ends the action. The busy indicator is set while
     * the task runs and cleared on both success and failure, and failure also shows an error
     * dialog.
     */
    public void doUpload() {
        FileChooser fc = new FileChooser();
        fc.setInitialDirectory(new File(System.getProperty("user.home")));
        File file = fc.showOpenDialog(getScene().getWindow());
        if ( file == null ) return;

        UsersCreateFromCsvTask task = new UsersCreateFromCsvTask(file, new EmailGenerator(EmailGenerator.Strategy.NO_CHANGE));
        task.setOnRunning(event -> appControl.setBusy(true, "Uploading..."));
        task.setOnFailed(event -> {
            appControl.setBusy(false);
            Message.error(task, "Unable to upload users.");
        });
        task.setOnSucceeded(event -> appControl.setBusy(false));
        TaskUtil.start(task);
    }

    /**
     * The chosen folder is handed to the export task. A cancelled dialog returns null, and nothing
     * runs.
     */
    public void doExportAll() {
        DirectoryChooser dc = new DirectoryChooser();
        dc.setInitialDirectory(new File(System.getProperty("user.home")));
        File file = dc.showDialog(getScene().getWindow());
        if ( file == null ) return;

        AllExportTask task = new AllExportTask(file);
        TaskUtil.start(task);
    }

    public void doShowException() {
        // Integer division by zero throws ArithmeticException before log.info is reached, so the
        // exception goes to whatever invoked this action.
        log.info(String.valueOf(5/0));
    }
}
