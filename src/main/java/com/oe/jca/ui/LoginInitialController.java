/*
 * Runs the first login step: the user enters an email, which is pre-filled from the saved
 * "last.login" property, normalized, loosely checked and then looked up on the server. onNext
 * chains two background tasks, and the user-state lookup is started only by the success of an
 * unauthenticated context login. The lookup's result is stored in LoginContext and decides which
 * workspace or message comes next. Known users also have their email saved as "last.login".
 * setAllEnabled locks the email field and Next button while a task runs and unlocks them on each
 * failure and when the lookup succeeds.
 */
package com.oe.jca.ui;

import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.model.AuthService;
import com.oe.common.model.LoginContext;
import com.oe.common.model.UserState;
import com.oe.common.services.IPropertyService;
import com.oe.common.tasks.GetUserStateTask;
import com.oe.common.tasks.LoginUnauthenticatedTask;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;

import java.util.Calendar;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class LoginInitialController extends DefaultWorkspaceController<String> {

    @FXML  private VBox content;
    @FXML  private Button btnNext;
    @FXML  private Hyperlink lnkHelp;
    @FXML  private Hyperlink lnkAcademy;
    @FXML  private TextField txtEmail;
    @FXML  private Hyperlink copyright;

    /**
     * Set on the first onBeforeLoad call so the setup there runs once, including the saved-email
     * prefill; later loads keep whatever the field already holds.
     */
    private boolean didInit = false;

    private JCAAppControlService appControlService;
    private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);


    public LoginInitialController() {
    }


    @Override
    public void onBeforeLoad() {
        if (didInit) {
            return;
        }
        didInit = true;

        appControlService = ServiceUtil.get(JCAAppControlService.class);


        // Holds the email saved by onNext for the last lookup that found an existing user; when it
        // is null the field is left unchanged.
        String last = prop.get("last.login");
        if (last != null)  {
            txtEmail.setText(last);
        }

        // Attach an event for "Enter" key.
        txtEmail.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                // Firing the button runs its action as a click would, so Enter submits the email.
                btnNext.fire();
            }
        });

        // Add an event to the login screen using the following key combos: "Ctrl-Alt-R".
        content.setOnKeyPressed((KeyEvent event) -> {
            // Registered on the content pane, so it sees the key combination when the event
            // reaches that pane from a focused child that doesn't consume it.
            if (event.getCode().equals(KeyCode.R)) {
                if (event.isAltDown() && event.isControlDown()) {
                    getManager().show("LicenseKey");
                }
            }
        });



        // copyright info.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // The resource text is a format pattern that receives the current year, as a string, as
        // its single argument.
        String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
        copyright.setText(copy);


        // Add action to Academy link.
        lnkAcademy.setOnAction((ae) -> appControlService.showAcademy());


        // Add action to Help link.
        lnkHelp.setOnAction((ae) -> appControlService.showHelp());
    }


    /**
     * Try to validate an email account and continue on with login steps.
     */
    @FXML
    private void onNext() {

        txtEmail.setText(txtEmail.getText().trim().toLowerCase());

        // input is completed?
        if (txtEmail.getText().isEmpty()) {
            // Blank input, which is empty after trimming, returns silently without a message.
            return;
        }

        // input is a valid email?
        int indexAt = txtEmail.getText().indexOf('@');
        int indexAt2 = txtEmail.getText().lastIndexOf('@');
        int indexDot = txtEmail.getText().lastIndexOf('.');
        if (indexAt >= 1 && indexDot >= indexAt && indexAt == indexAt2) {
            // email appears to be a valid address.
        }
        else {
            String title = JcaRes.get("message.type.input.error");
            String header = JcaRes.get("login.bad.email.header");
            String msg = JcaRes.get("login.bad.email.message");
            Message.error(title, header, msg);

            // Selecting and focusing the text lets the user retype the address at once.
            txtEmail.selectAll();
            txtEmail.requestFocus();
            return;
        }


        // Get user-state.
        GetUserStateTask task = new GetUserStateTask(txtEmail.getText());
        task.setOnRunning((wse) -> setAllEnabled(false));

        task.setOnSucceeded((wse) -> {

            // Stored before branching so the following workspaces can read the email, state and
            // auth service from LoginContext.
            LoginContext.inst().setEmail(txtEmail.getText());
            LoginContext.inst().setUserState(task.getValue());
            LoginContext.inst().setAuthService(task.getAuthService());

            // Re-enabled before navigating or showing a dialog, so the controls work again if this
            // screen stays visible.
            setAllEnabled(true);

            if (task.getValue() == UserState.UserExists) {

                IPropertyService propertyService = ServiceUtil.get(IPropertyService.class);
                // Only an existing user's email is remembered for the next prefill.
                propertyService.put("last.login", txtEmail.getText());
                propertyService.save();

                // The OE auth service leads to password entry; any other service leads to the
                // OAuth screen.
                if (task.getAuthService() == AuthService.OE) {
                    getManager().show("LoginPassword");
                }
                else {
                    getManager().show("LoginOauth");
                }

            }
            else if (task.getValue() == UserState.PasswordReset) {
                getManager().show("LoginSetPassword");
            }
            else if (task.getValue() == UserState.AwaitingApprovals) {
                Message.info(JcaRes.get("message.type.info"),
                             JcaRes.get("login.awaiting.approval.header"),
                             JcaRes.get("login.awaiting.approval.message"));
            }
            else if (task.getValue() == UserState.Rejected) {
                getManager().show("LoginRejected");
            }
            else if (task.getValue() == UserState.Deactivated) {
                Message.info(JcaRes.get("message.type.info"),
                             JcaRes.get("login.deactivated.header"),
                             JcaRes.get("login.deactivated.message"));
            }
            else {
                // seems to be a new user that needs to be registered with the server.
                String header = JcaRes.get("login.bad.username.header");
                String msg = String.format(JcaRes.get("login.bad.username.message"), txtEmail.getText());
                // On confirmation the new-user screen opens and reads the email stored in
                // LoginContext above; otherwise LoginInitial is shown.
                if (Message.confirm(JcaRes.get("message.type.more"), header, msg)) {
                    getManager().show("LoginNewUser");
                }
                else {
                    getManager().show("LoginInitial");
                }
            }

        } );


        task.setOnFailed((wse) -> {
            setAllEnabled(true);
            String msg = String.format(JcaRes.get("login.userstate.failed"), txtEmail.getText());
            Message.error(task, msg);
        });




        // Login the JCA application context in order to search for the user's login status.
        String username = LoginContext.inst().calcUnauthenticatedUserEmail();
        String password = LoginContext.inst().calcUnauthenticatedUserPassword();
        LoginUnauthenticatedTask contextTask = new LoginUnauthenticatedTask(username, password);
        contextTask.setOnRunning((wse) -> setAllEnabled(false));

        contextTask.setOnSucceeded((wse) -> {
            // Application context is logged in, so just continue by getting the user's login-status.
            TaskUtil.start(task);
        } );

        // When the context login fails, the lookup task is never started, so the controls must be
        // re-enabled here.
        contextTask.setOnFailed((wse) -> {
            setAllEnabled(true);
            Message.error(contextTask, JcaRes.get("login.context.failed"));
        });



        // Kick off the login context task.
        TaskUtil.start(contextTask);
    }


    private void setAllEnabled(boolean enabled) {
        // Guarded because the parent may not be attached to a scene yet; the field and button are
        // toggled in either case.
        if (getParent() != null && getParent().getScene() != null) {
            getParent().getScene().setCursor(enabled ? Cursor.DEFAULT : Cursor.WAIT);
        }

        txtEmail.setDisable(!enabled);
        btnNext.setDisable(!enabled);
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
