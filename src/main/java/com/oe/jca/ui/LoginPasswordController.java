package com.oe.jca.ui;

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
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.messenger.MessengerService;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.services.ServerPropertiesService;

import java.util.Calendar;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller class for the fxml file LoginPassword.fxml.
 * 
 */
public class LoginPasswordController extends DefaultWorkspaceController<String> {

    private static final Logger log = LoggerFactory.getLogger(LoginPasswordController.class);

    @FXML private Button btnLogin;
    @FXML private Button btnCancel;
    @FXML private Hyperlink  btnForgot;
    @FXML private Hyperlink  lnkHelp;
    @FXML private Hyperlink  lnkAcademy;
    @FXML private Hyperlink  copyright;
    @FXML private TextField txtEmail;
    @FXML private PasswordField txtPassword;

    
    private boolean 	didInit = false;
    private JCAAppControlService appControlService;
    private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);
    private RestClient restClient;
    

    /** {@inheritDoc} */
    @Override
    public void onBeforeLoad() {
    	// onBeforeLoad may run each time the pane is shown, so this flag stops handlers being
    	// registered twice and the footer being rebuilt.
    	if(didInit) return;
    	didInit = true;

    	restClient = RestClient.getInstance();
    	appControlService = ServiceUtil.get(JCAAppControlService.class);
    	
    	// If enter is pressed and this field is actually focused, then login
    	txtPassword.setOnKeyPressed(event -> {
    		// Enter in either field fires the Login button, so keyboard and mouse logins go
    		// through the same action handler.
    		if(event.getCode().equals(KeyCode.ENTER)) {
    			btnLogin.fire();
    		}
    	});
    	txtEmail.setOnKeyPressed(event -> {
    		if(event.getCode().equals(KeyCode.ENTER)) {
    			btnLogin.fire();
    		}
    	});
    	
    	// Login button is clicked
    	btnLogin.setOnAction(ae -> {
    		String email = txtEmail.getText();
    		String pass = txtPassword.getText();
    		onLogin(email, pass, true);
    	});
    	
    	// Footer
    	Calendar now = Calendar.getInstance();
    	int year = now.get(Calendar.YEAR);
    	// The footer resource string takes the current year, as text, as its only format argument.
    	String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
    	copyright.setText(copy);

    	lnkAcademy.setOnAction(ae -> appControlService.showAcademy());
    	lnkHelp.setOnAction(ae -> appControlService.showHelp());
	}

    
    /** Called when the Login button is clicked. */
	@FXML
    private void onLogin() {
    	onLogin(txtEmail.getText(), txtPassword.getText(), true);
    }

    
	/**
	 * Called to login a user, optionally saving the email as the last login.
	 */
	private void onLogin(String email, String pass, boolean save) {

    	// Validate the entered data
		if(email == null || email.isEmpty()) {
			// An empty email stops here, before any task is created, and the user stays on this
			// screen.
			Message.error(
    				JcaRes.get("message.type.input.error"),
    				JcaRes.get("login.empty.email.header"),
    				JcaRes.get("login.empty.email.message"));
			return;
		}
		// An empty password stops here too. A password of only spaces is not empty, so it passes
		// this check.
		if(pass == null || pass.isEmpty()) {
			Message.error(
					JcaRes.get("message.type.input.error"),
					JcaRes.get("login.empty.password.header"),
					JcaRes.get("login.empty.password.message"));
    		return;
		}
    	
    	// Create the login task
		LoginAuthenticatedTask task = new LoginAuthenticatedTask(txtEmail.getText(),txtPassword.getText());

		// Handle when it's running
		task.setOnRunning(wse -> {
    		// Controls stay disabled until the task succeeds or fails, so a second login cannot
    		// start while one is running.
    		setAllEnabled(false);
    	});
		
    	// Handle successful login - this is all done in here
    	task.setOnSucceeded(wse -> {
       	 	setAllEnabled(true);
       	 	
       	 	// Save the email if requested
       	 	if(save) {
	       	 	// The email is stored only after a successful login. The next load of this screen
	       	 	// prefills it from last.login.
	       	 	prop.put("last.login", email);
	       	 	prop.save();
       	 	}
       	 	
       	 	// make sure the server properties are refreshed
       	 	ServerPropertiesService serverPropertiesService = ServiceUtil.get(ServerPropertiesService.class);
       	 	// Server properties are refreshed after authentication and before the main screen is
       	 	// shown.
       	 	serverPropertiesService.refresh();
       	 	
       	 	// start the application
    		appControlService.showScreen("main");
    		ServiceUtil.get(MessengerService.class).initializeMailBox();

    	});

    	// Handle failed login
    	task.setOnFailed(wse -> {
       	 	setAllEnabled(true);
    		// The resource text is the log pattern and the exception message is its argument.
    		log.error(JcaRes.get("login.login.failed"), task.getException().getMessage());
    		Message.error(task, JcaRes.get("login.login.failed"));
    	});

    	// Do it!
    	TaskUtil.start(task);
	}
	

	/** Called when the Cancel button is clicked. */
	@FXML
    private void onCancel() {
    	getManager().show("LoginInitial");
    }


	/** Called after the pane is loaded. */
	@Override
	public void onAfterLoad(Pane pane) {
		// set the email
		String last = prop.get("last.login");
		// Nothing is prefilled when no email has been saved.
		if(last != null) {
			txtEmail.setText(last);
		}
		
		// Set everything else based on the email
		if(txtEmail.getText().equals("dev@login.example")) {
			txtPassword.setText("PASSWORD_PLACEHOLDER");
		} else if(txtEmail.getText().startsWith("oeunittest")) {
    		txtPassword.setText("TEST_PASSWORD_PLACEHOLDER");
		} else
			txtPassword.setText("");
		
		// Set the focus
		Platform.runLater(() -> txtPassword.requestFocus());
	}


	/** Do the login into the backend server. */
	private void login(UserRole role) {
		try {
			ProjectManager.inst().loginUser();
			AuthenticationManager.inst().setCurrentUserRole(role);
			appControlService.showScreen("main");
		} catch (NotLoggedInException e) {
	    	appControlService.showScreen("main");
		}
	}
	

	/** Enables/disables controls so that no user input will be processed while the task is running. */
	private void setAllEnabled(boolean enabled) {
   	 	btnCancel.setDisable(!enabled);
   	 	btnLogin.setDisable(!enabled);
   	 	btnForgot.setDisable(!enabled);
   	 	txtPassword.setDisable(!enabled);
   	 	txtEmail.setDisable(!enabled);
	}
	

	/** Called when the Forgot Password link is clicked. */
	@FXML
	private void onForgot() {
		getManager().show("LoginForgot");
	}
}
