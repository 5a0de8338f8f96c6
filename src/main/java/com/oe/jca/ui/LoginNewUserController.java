/*
 * Lets a user request a new account with an email (refreshed from LoginContext on every load), a
 * manager, a role and an auth service. On first load a background task fills the role list while
 * the form is locked, and the auth-service choice box gets three fixed labels. onOK first looks up
 * the email's user state and sends the account request only when the server reports NoUser.
 * Whether the request succeeds or fails, it then returns to LoginInitial. setAllEnabled locks
 * every input and button and shows a wait cursor while the tasks run.
 */
package com.oe.jca.ui;

import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.model.LoginContext;
import com.oe.common.model.Role;
import com.oe.common.model.UserState;
import com.oe.common.services.IPropertyService;
import com.oe.common.tasks.GetUserStateTask;
import com.oe.common.tasks.RequestNewUserTask;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.common.util.TextUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.tasks.ListRoleNamesTask;

import java.util.Calendar;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;

public class LoginNewUserController extends DefaultWorkspaceController<String> {

    @FXML  private Hyperlink lnkHelp;
    @FXML  private Hyperlink lnkAcademy;
    @FXML  private Hyperlink copyright;
    @FXML  private TextField txtEmail;
    @FXML  private TextField txtManager;
    @FXML  private ChoiceBox<String> authService;
    @FXML  private ChoiceBox<Role> valueRole;
    @FXML  private Button btnOK;
    @FXML  private Button btnCancel;

    /** The providers of the auth service choices, in the order they are listed. */
    private static final String[] PROVIDERS = {"oe", "google_oauth2", "github"};

    /**
     * Without this guard, each later load would add the three auth-service labels again and
     * restart the role task.
     */
    private boolean didInit = false;
    private JCAAppControlService appControlService;
    private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);


    public LoginNewUserController() {
    }


    @Override
    public void onBeforeLoad() {
        // value may have changed in this workspace's predecessor.
        txtEmail.setText(LoginContext.inst().getEmail());

        // The email refresh above runs on every load; the code below runs only on the first.
        if (didInit) {
            return;
        }
        didInit = true;

        appControlService = ServiceUtil.get(JCAAppControlService.class);

        // Attach an event for "Enter" key.
        txtEmail.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                // Enter in the email field runs the OK button's action, as a click would.
                btnOK.fire();
            }
        });


        // copyright info.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
        copyright.setText(copy);


        // Add action to Academy link.
        lnkAcademy.setOnAction((ae) -> appControlService.showAcademy());


        // Add action to Help link.
        lnkHelp.setOnAction((ae) -> appControlService.showHelp());


        // Populate role dropdown.
        ListRoleNamesTask task = new ListRoleNamesTask();

        // Locks the form so OK can't be pressed before the role list is filled.
        task.setOnRunning((wse) -> setAllEnabled(false));

        task.setOnSucceeded((wse) -> {
            valueRole.getItems().clear();
            // Server roles come first and Role.UNKNOWN is appended last, so selecting index 0
            // picks the first server role, or UNKNOWN when the server returned none.
            valueRole.getItems().addAll(task.listRoles());
            valueRole.getItems().add(Role.UNKNOWN);
            valueRole.getSelectionModel().select(0);

            setAllEnabled(true);
        });

        task.setOnFailed((wse) -> {
            // On failure the list holds only Role.UNKNOWN, so a role is still selected and the
            // form can still be submitted.
            valueRole.getItems().clear();
            valueRole.getItems().add(Role.UNKNOWN);
            valueRole.getSelectionModel().select(0);

            setAllEnabled(true);
        });

        TaskUtil.start(task);


        // populate the "auth service" dropdown.
        authService.getItems().add(JcaRes.get("login.authservice.oe_server"));
        // These labels must stay in the order of PROVIDERS, because onOK maps the selected index
        // into that array: 0 gives "oe", 1 (this Google label) gives "google_oauth2", 2 gives
        // "github".
        authService.getItems().add(JcaRes.get("login.authservice.google"));
        authService.getItems().add(JcaRes.get("login.authservice.github"));
        authService.getSelectionModel().select(0);
    }


    /**
     * Requests an account to be created in the server.
     */
    @FXML
    private void onOK() {

        // Normalizes the field in place, so the lookup and the request both use the trimmed,
        // lower-case email.
        txtEmail.setText(txtEmail.getText().trim().toLowerCase());

        // input is a valid email?
        if (!TextUtil.isValidEmail(txtEmail.getText())) {
            // An invalid email shows an error and leaves the form enabled; nothing is sent.
            Message.error(JcaRes.get("message.type.input.error"),
                          JcaRes.get("login.bad.email.header"),
                          JcaRes.get("login.bad.email.message"));
            return;
        }


        // Get user-state to verify this is a new user.
        GetUserStateTask task = new GetUserStateTask(txtEmail.getText());
        task.setOnRunning((wse) -> setAllEnabled(false) );
        task.setOnSucceeded((wse) -> {

            // Stored for every state, so LoginContext always reflects the latest lookup.
            LoginContext.inst().setEmail(txtEmail.getText());
            LoginContext.inst().setUserState(task.getValue());

            // Any state other than NoUser, such as PasswordReset or Rejected, counts as a
            // duplicate.
            if (task.getValue() != UserState.NoUser) {
                // if the user already exists in the server, then abort new-user request.
                setAllEnabled(true);
                Message.error(JcaRes.get("message.type.input.error"), JcaRes.get("login.duplicate.username"));
            }
            else {
                // if the user doesn't exist, then send request.
                RequestNewUserTask newUserTask = new RequestNewUserTask(txtEmail.getText(), txtManager.getText(),
                        valueRole.getValue().getId(), PROVIDERS[authService.getSelectionModel().getSelectedIndex()]);
                // The form stays disabled from the lookup until this request finishes, because the
                // lookup's success path re-enables it only in the duplicate branch.
                newUserTask.setOnSucceeded((wse3) -> {
                    setAllEnabled(true);
                    String header = String.format(JcaRes.get("login.new.user.message.sent.header"), txtEmail.getText());
                    Message.info(JcaRes.get("message.type.info"),
                            header,
                            JcaRes.get("login.new.user.message.sent.message"));

                    getManager().show("LoginInitial");
                } );
                // A failed request also returns to LoginInitial after showing the error, so the
                // form is not kept for a retry.
                newUserTask.setOnFailed((wse2) -> {
                    setAllEnabled(true);
                    Message.error(newUserTask, JcaRes.get("login.bad.send"));
                    getManager().show("LoginInitial");
                });
                TaskUtil.start(newUserTask);
            }

        } );
        task.setOnFailed((wse) -> {
            setAllEnabled(true);
            // A failed lookup stays on this screen with the form re-enabled and an error naming
            // the email.
            String msg = String.format(JcaRes.get("login.userstate.failed"), txtEmail.getText());
            Message.error(task, msg);
        });
        TaskUtil.start(task);
    }


    /**
     * Cancel the new-user screen by returning to the initial landing screen.
     */
    public void onCancel() {
        getManager().show("LoginInitial");
    }


    private void setAllEnabled(boolean enabled) {
        // Switches between the wait and default cursors on the parent's scene, then toggles every
        // input and button together.
        getParent().getScene().setCursor(enabled ? Cursor.DEFAULT : Cursor.WAIT);
        txtEmail.setDisable(!enabled);
        authService.setDisable(!enabled);
        txtManager.setDisable(!enabled);
        valueRole.setDisable(!enabled);
        btnCancel.setDisable(!enabled);
        btnOK.setDisable(!enabled);
    }

    @Override
    public void onAfterLoad(Pane pane) {
        // Deferred with runLater so the focus request runs after the current load step has
        // finished.
        Platform.runLater(() -> {
            txtEmail.requestFocus();
        });
    }
}
