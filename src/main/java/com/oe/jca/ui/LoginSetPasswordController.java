/*
 * Lets a user set a new password with an authentication token, for the email held in the shared
 * LoginContext. onOK trims and checks the token and both password fields, then builds a
 * LoginSetPasswordTask and starts it through TaskUtil. While the task runs, every input except the
 * token field is disabled and the cursor shows a wait state. Whether the task succeeds or fails, a
 * message is shown, the controls are re-enabled and the user returns to LoginInitial. Each time
 * the screen is displayed, onAfterLoad clears the token and password fields.
 */
package com.oe.jca.ui;

import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.model.LoginContext;
import com.oe.common.services.IPropertyService;
import com.oe.common.tasks.LoginSetPasswordTask;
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
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;

/**
 * Controller class for the fxml file LoginSetPassword.fxml.
 * 
 */
public class LoginSetPasswordController extends DefaultWorkspaceController<String> {

    
    @FXML private Button btnOK;
    @FXML private Button btnCancel;
    @FXML private Hyperlink  lnkHelp;
    @FXML private Hyperlink  lnkAcademy;
    @FXML private Hyperlink  copyright;
    @FXML private TextField txtEmail;
    @FXML private TextField authToken;
    @FXML private PasswordField passwordValue;
    @FXML private PasswordField confirmValue;

    private boolean 	didInit = false;
    private JCAAppControlService appControlService;
    private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);
    

    /** Called the first time the containing Pane is loaded and about to be displayed. */
    @Override
    public void onBeforeLoad() {
    	// This runs before the didInit check, so every load shows the email currently in
    	// LoginContext, not only the first one.
    	txtEmail.setText(LoginContext.inst().getEmail());
    	
    	if(didInit) return;
    	didInit = true;

    	appControlService = ServiceUtil.get(JCAAppControlService.class);
    	txtEmail.setText(LoginContext.inst().getEmail());
    	
    	// Enter on the password moves to the confirmation; enter on the confirmation submits
    	passwordValue.setOnKeyPressed(event -> {
    		if(event.getCode().equals(KeyCode.ENTER)) {
    			confirmValue.requestFocus();
    		}
    	});
    	confirmValue.setOnKeyPressed(event -> {
    		if(event.getCode().equals(KeyCode.ENTER)) {
    			btnOK.fire();
    		}
    	});

    	// Footer
    	Calendar now = Calendar.getInstance();
    	int year = now.get(Calendar.YEAR);
    	String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
    	copyright.setText(copy);

    	lnkAcademy.setOnAction(ae -> appControlService.showAcademy());
    	lnkHelp.setOnAction(ae -> appControlService.showHelp());
	}


	/**
	 * Helper to disable and enable all controls.
	 * 
	 * @param enabled true to enable the controls, false to disable them
	 */
	private void setAllEnabled(boolean enabled) {
		// The wait cursor is set on the scene reached through getParent(), so this needs the pane
		// to already be attached to a scene.
		getParent().getScene().setCursor(enabled ? Cursor.DEFAULT : Cursor.WAIT);
		txtEmail.setDisable(!enabled);
		btnOK.setDisable(!enabled);
		btnCancel.setDisable(!enabled);
		passwordValue.setDisable(!enabled);
		confirmValue.setDisable(!enabled);
	}

	/** {@inheritDoc} */
	@Override
	public void onAfterLoad(Pane pane) {
		// Clearing is deferred to the FX thread's queue, and the focus request is queued again
		// inside it so it runs after the fields are emptied. Token and passwords from an earlier
		// visit do not carry over.
		Platform.runLater(() -> {
			// Clear the fields
			passwordValue.setText("");  	
			confirmValue.setText("");
			authToken.setText("");
			Platform.runLater(() -> { 
				authToken.requestFocus();
			});
		});  	
	}

	
	/** The OK button was clicked. */
	@FXML
    private void onOK() {
	    	
  		// Clean up and validations
  		authToken.setText(authToken.getText().trim());
  		// Trimmed values are written back into the fields, so whitespace-only input counts as
  		// empty in the checks below, e.g. "  abc  " becomes "abc".
  		passwordValue.setText(passwordValue.getText().trim());
  		confirmValue.setText(confirmValue.getText().trim());
  		
  		// The checks run in order (token, non-empty passwords, match, length), and the first one
  		// that fails shows its error and returns without starting the task.
  		if (authToken.getText().isEmpty()) {
  			Message.error(
  				JcaRes.get("message.type.input.error"),
  				JcaRes.get("login.auth.token.missing.header"),
  				JcaRes.get("login.auth.token.missing.message"));
  			return;
  		}
  		if (passwordValue.getText().isEmpty() || confirmValue.getText().isEmpty()) {
  			Message.error(
  				JcaRes.get("message.type.input.error"),
  				JcaRes.get("login.empty.passwords.header"),
  				JcaRes.get("login.empty.passwords.message"));
  			return;
  		}
  		if (!passwordValue.getText().equals(confirmValue.getText())) {
  			Message.error(
  				JcaRes.get("message.type.input.error"),
  				JcaRes.get("login.match.passwords.header"),
  				JcaRes.get("login.match.passwords.message"));
  			// On a mismatch both password fields are cleared so the user types both again. The
  			// token is kept.
  			passwordValue.setText("");
  			confirmValue.setText("");
  			return;
  		}
  	   	// At least 8 characters after trimming: "abc12345" passes, "abc1234" fails. Only
  	   	// passwordValue is measured because it was just shown to equal confirmValue.
  	   	if (passwordValue.getText().length() < 8) {
  			Message.error(
  				JcaRes.get("message.type.input.error"),
  				JcaRes.get("login.short.password.header"),
  				JcaRes.get("login.short.password.message"));
  			passwordValue.setText("");
  			confirmValue.setText("");
  	   		return;
  	   	}
  	   	
  	   	// Create the Task
  	   	LoginSetPasswordTask task = new LoginSetPasswordTask(
  	   			authToken.getText(),
  	   			txtEmail.getText(),
  	   			passwordValue.getText());
  	   	
  	   	// When it starts running
  	   	task.setOnRunning(run -> {
  	       	 // Controls are disabled once the task reports it is running and are re-enabled by
  	       	 // both the success and the failure handler.
  	       	 setAllEnabled(false);
  	   	});
  	   	
  	   	// Handle completion
  	   	task.setOnSucceeded(wse -> {
    	    Message.info(
    	    		JcaRes.get("message.type.info"),
    	    		JcaRes.get("login.set.password.success.message"));
			setAllEnabled(true);
	   	    getManager().show("LoginInitial");
    	});
    	// Both outcomes return to LoginInitial, so after an attempt the user starts again from the
    	// initial screen.
    	task.setOnFailed(wse -> {
			Message.info(
				JcaRes.get("message.type.info"),
				JcaRes.get("login.set.password.fail.header"),
				JcaRes.get("login.set.password.fail.message"));
			setAllEnabled(true);
    	    getManager().show("LoginInitial");
    	});
  	   	
  	   	// All handlers are registered before the task starts, so no state change goes unhandled.
  	   	TaskUtil.start(task);
    }

    

	/** Called when the Cancel button is clicked. */
	@FXML
	private void onCancel() {
		getManager().show("LoginInitial");
	}


	/** Goes back to the forgot password screen to request a new token. */
	@FXML
	private void onSendAgain() {
		// Goes back to the screen where a new token can be requested.
		getManager().show("LoginForgot");
	}
}
