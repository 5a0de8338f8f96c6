/*
 * Runs the login screen. One-time setup fills the email field, makes Enter in either text field
 * fire the login button, and routes the button and the Google and GitHub menu items to doLogin.
 * doLogin runs a background authentication task. On success it can remember the email, refreshes
 * the server properties and switches to the "main" screen. On failure it shows the task's error
 * message.
 */
package com.oe.jca.ui;

import com.oe.common.bundles.Res;
import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.project.ProjectManager;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.LoginAuthenticatedTask;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.auth.AuthenticationManager;
import com.oe.jca.auth.UserRole;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.services.ServerPropertiesService;

import javafx.application.Platform;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class LoginController extends DefaultWorkspaceController<String> {

	@FXML
	private Button btnLogin;
	@FXML
	private Hyperlink lnkHelp;
	@FXML
	private MenuItem mnuLoginGithub;
	@FXML
	private Hyperlink lnkAcademy;
	@FXML
	private TextField txtEmail;
	@FXML
	private MenuItem mnuLoginGoogle;
	@FXML
	private PasswordField txtPassword;

	private boolean didInit = false;
	private JCAAppControlService appControlService;
	private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);
	private RestClient restClient;

	public void onBeforeLoad() {
		if (didInit)
			return;
		didInit = true;
		restClient = RestClient.getInstance();
		appControlService = ServiceUtil.get(JCAAppControlService.class);
		// Both fields start with fixed text; a stored "last.login" then replaces only the email,
		// so the password field keeps its initial value.
		txtEmail.setText("user@example.com");
		txtPassword.setText("PASSWORD_PLACEHOLDER");
		String last = prop.get("last.login");
		if (last != null)
			txtEmail.setText(last);
		txtPassword.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER))
                btnLogin.fire();
        });
		txtEmail.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER))
                btnLogin.fire();
        });
		btnLogin.setOnAction((ActionEvent ae) -> {
            String email = txtEmail.getText();
            String pass = txtPassword.getText();
            doLogin(email, pass, true);
        });
		// Social logins pass save as false, so the login name that RestClient returns never
		// overwrites the remembered "last.login" email.
		mnuLoginGoogle.setOnAction((ActionEvent ae) -> {
            RestClient.LoginPassword googleCode = restClient.getGoogleCode();
            doLogin(googleCode.login, googleCode.password, false);
        });
		mnuLoginGithub.setOnAction((ActionEvent ae) -> {
            RestClient.LoginPassword githubCode = restClient.getGithubCode();
            doLogin(githubCode.login, githubCode.password, false);
        });

		lnkAcademy.setOnAction((ae) -> appControlService.showAcademy());
		lnkHelp.setOnAction((ae) -> appControlService.showHelp());
	}

	private void doLogin(String email, String pass, boolean save) {
		// An empty email or password stops before any task is created, and the error is shown from
		// the single "home.loginFailed" key.
		if (email.isEmpty() || pass.isEmpty()) {
			Message.error("home.loginFailed");
			return;
		}
		LoginAuthenticatedTask login = new LoginAuthenticatedTask(email, pass);
		// Order matters: the email is saved and the server properties are refreshed before the
		// main screen is shown, so the main screen sees current server settings.
		login.setOnSucceeded((WorkerStateEvent wse) -> {
            if (save) {
                prop.put("last.login", email);
                prop.save();
            }
            ServerPropertiesService serverPropertiesService = ServiceUtil.get(ServerPropertiesService.class);
            serverPropertiesService.refresh();
            appControlService.showScreen("main");
        });
		login.setOnFailed((WorkerStateEvent wse) -> {
            // The dialog text is the failed task's own message, so the wording comes from
            // LoginAuthenticatedTask.
            Message.error(Res.get("message.title.error"), wse.getSource().getMessage());
        });
		// The login runs in the background; its handlers above run on the FX thread.
		TaskUtil.start(login);
	}

	public void onAfterLoad(Pane pane) {
		((VBox) getParent()).prefWidthProperty().bind(pane.widthProperty());
		((VBox) getParent()).prefHeightProperty().bind(pane.heightProperty());
		Platform.runLater(() -> {
			txtEmail.requestFocus();
		});
	}

	/**
	 * Both paths end on the main screen; a NotLoggedInException from loginUser only skips setting
	 * the role.
	 */
	private void login(UserRole role) {
		try {
			ProjectManager.inst().loginUser();
			AuthenticationManager.inst().setCurrentUserRole(role);
			appControlService.showScreen("main");
		} catch (NotLoggedInException ex) {
			appControlService.showScreen("main");
		}
	}
}
