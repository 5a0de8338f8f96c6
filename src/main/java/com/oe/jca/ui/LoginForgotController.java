/*
 * Runs the forgotten-password screen. On each load the email field is filled from LoginContext.
 * onOK normalises the email and looks up the user state in a background task, then stores the
 * email and state in LoginContext. An unknown user gets an error. Otherwise a second task requests
 * a new password, and success or failure both return to "LoginInitial". Controls are disabled,
 * with a wait cursor, while the lookup runs and re-enabled on every path that ends it.
 */
package com.oe.jca.ui;

import com.oe.common.bundles.Res;
import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.model.LoginContext;
import com.oe.common.model.UserState;
import com.oe.common.services.IPropertyService;
import com.oe.common.tasks.GetUserStateTask;
import com.oe.common.tasks.RequestNewPasswordTask;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;

import java.util.Calendar;

import javafx.application.Platform;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

public class LoginForgotController extends DefaultWorkspaceController<String> {
	@FXML
	private Label hint;
	@FXML
	private Button btnOK;
	@FXML
	private Button btnCancel;
	@FXML
	private Hyperlink lnkHelp;
	@FXML
	private Hyperlink lnkAcademy;
	@FXML
	private Hyperlink copyright;
	@FXML
	private TextField txtEmail;

	private boolean didInit = false;
	private JCAAppControlService appControlService;
	private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);

	public void onBeforeLoad() {
		// Set before the didInit check so it picks up the current LoginContext email on every
		// load, not only the first.
		txtEmail.setText(LoginContext.inst().getEmail());
		if (didInit)
			return;
		didInit = true;
		appControlService = ServiceUtil.get(JCAAppControlService.class);
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
		copyright.setText(copy);

		lnkAcademy.setOnAction((ae) -> appControlService.showAcademy());
		lnkHelp.setOnAction((ae) -> appControlService.showHelp());
	}

	@FXML
	private void onOK() {
		// The trimmed, lowercased email is written back into the field, so both tasks and
		// LoginContext use the same normalised value.
		txtEmail.setText(txtEmail.getText().trim().toLowerCase());
		GetUserStateTask task = new GetUserStateTask(txtEmail.getText());
		// Disabling on the running event keeps the user from starting a second lookup while one is
		// in flight.
		task.setOnRunning((e) -> {
			setAllEnabled(false);
		});
		task.setOnSucceeded((WorkerStateEvent wse) -> {
			LoginContext.inst().setEmail(txtEmail.getText());
			LoginContext.inst().setUserState(task.getValue());
			// The NoUser state is still stored in LoginContext before the error appears, and the
			// screen stays open so the email can be corrected.
			if (task.getValue() == UserState.NoUser) {
				Message.error(JcaRes.get("message.type.input.error"), JcaRes.get("login.bad.email.header"));
				setAllEnabled(true);
			} else {
				// Controls stay disabled through this second task; they are re-enabled only in its
				// success or failure handler.
				RequestNewPasswordTask requestTask = new RequestNewPasswordTask(txtEmail.getText());
				requestTask.setOnSucceeded((WorkerStateEvent wse3) -> {
					setAllEnabled(true);
					Message.info(JcaRes.get("message.type.info"), JcaRes.get("login.password.reset.sent.header"),
							JcaRes.get("login.password.reset.sent.message"));
					getManager().show("LoginInitial");
				});
				requestTask.setOnFailed((WorkerStateEvent wse3) -> {
					setAllEnabled(true);
					Message.error(requestTask, JcaRes.get("login.password.reset.fail"));
					getManager().show("LoginInitial");
				});
				TaskUtil.start(requestTask);
			}
		});
		task.setOnFailed((WorkerStateEvent wse) -> {
			setAllEnabled(true);
			// The message pattern takes the normalised email, and Message.error also receives the
			// task itself.
			String msg = String.format(Res.get("task.userstate.failed"), txtEmail.getText());
			Message.error(task, msg);
		});
		TaskUtil.start(task);
	}

	@FXML
	private void onCancel() {
		// Returns to the initial login screen without touching LoginContext.
		getManager().show("LoginInitial");
	}

	private void setAllEnabled(boolean enabled) {
		getParent().getScene().setCursor(enabled ? Cursor.DEFAULT : Cursor.WAIT);
		btnOK.setDisable(!enabled);
		btnCancel.setDisable(!enabled);
		txtEmail.setDisable(!enabled);
	}

	public void onAfterLoad(Pane pane) {
		Platform.runLater(() -> {
			txtEmail.requestFocus();
		});
	}
}
