/*
 * Backs the screen shown when a login is rejected, offering three ways forward: on to the new-user
 * screen, back to the initial login screen, or out of the application once the user confirms. The
 * footer and help links are set up once in onBeforeLoad, and each later load only moves the focus
 * to the Exit button.
 */
package com.oe.jca.ui;

import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;

import java.util.Calendar;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Controller class for the fxml file LoginRejected.fxml.
 * 
 */
public class LoginRejectedController extends DefaultWorkspaceController<String> {

    @FXML private VBox content;
    @FXML private Button btnExit;
    @FXML private Hyperlink  lnkHelp;
    @FXML private Hyperlink  lnkAcademy;
    @FXML private Hyperlink  copyright;

    private boolean 	didInit = false;
    private JCAAppControlService appControlService;
    private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);
    

    /** Called the first time the containing Pane is loaded and about to be displayed. */
    @Override
    public void onBeforeLoad() {
    	// The flag lets the setup below run only once per controller, so handlers and footer text
    	// are not applied again if onBeforeLoad is called on a later load.
    	if(didInit) return;
    	didInit = true;

    	appControlService = ServiceUtil.get(JCAAppControlService.class);

    	// Footer
    	Calendar now = Calendar.getInstance();
    	int year = now.get(Calendar.YEAR);
    	String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
    	copyright.setText(copy);

    	lnkAcademy.setOnAction(ae -> appControlService.showAcademy());
    	lnkHelp.setOnAction(ae -> appControlService.showHelp());
	}


	/** Called when the Next button is clicked. */
	@FXML
    private void onNext() {
		// Leads to the same LoginNewUser screen as onRequest.
		getManager().show("LoginNewUser");
    }


	/** Called when the Cancel button is clicked. */
	@FXML
    private void onCancel() {
    	getManager().show("LoginInitial");
    }
	

	@FXML
	private void onExit() {
		String title = JcaRes.get("message.type.confirm");
		String msg = JcaRes.get("update.launch.confirm.exit");
		// The JVM ends with status 0 only when the confirmation returns true. Otherwise the screen
		// stays as it is.
		if(Message.confirm(title, msg)) {
			System.exit(0);
		}
	}

	@FXML
	private void onRequest() {
		getManager().show("LoginNewUser");
	}

	@Override
	public void onAfterLoad(Pane pane) {
		// Deferring the focus request lets it run after the current load has finished on the FX
		// thread.
		Platform.runLater(() -> btnExit.requestFocus());
	}
}
