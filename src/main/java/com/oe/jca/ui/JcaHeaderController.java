package com.oe.jca.ui;

import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.LoginContext;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.Message;
import com.oe.common.util.OsUtil;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.App;
import com.oe.jca.auth.AccessControl;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.services.ServerPropertiesService;
import com.oe.jca.util.PhotoUtil;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Header display component
 */
public class JcaHeaderController extends BorderPane implements Initializable {
	private static final Logger log = LoggerFactory.getLogger(JcaHeaderController.class);
	/**
	 * Null until setWorkspaceManager is called. Until then the navigation handlers do nothing.
	 */
	private WorkspaceManager<String> wsm;

	@FXML ImageView companyLogo;
	@FXML Hyperlink companyHyperlink;
	@FXML Button btnSettings, btnMessages, btnDev, butStartDemo;
	@FXML Label lblDemoMode;
	
	public JcaHeaderController() {
		
		new FxmlHelper(this, "/views/header.fxml")
		.root(this)
		.controller(this)
		.resources(JcaRes.getBundle())
		.load();
	}
	
	public void setWorkspaceManager(WorkspaceManager<String> workspaceManager) {
		wsm = workspaceManager;		
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		// Show the company name and logo from the server properties service;
		// the listener keeps the logo up to date when it changes
		final ServerPropertiesService serverPropertiesService = ServiceUtil.get(ServerPropertiesService.class);
		
		// Reads the value through getCompanyLogo, which revalidates the property so later changes
		// keep firing this listener. A null or empty value shows the blank logo image; any other
		// value is decoded as Base64.
		serverPropertiesService.companyLogoProperty().addListener((InvalidationListener) event->{
			if(serverPropertiesService.getCompanyLogo() == null || serverPropertiesService.getCompanyLogo().isEmpty())
				companyLogo.setImage(new Image("image/blank_logo.png"));
			else
				companyLogo.setImage(PhotoUtil.fromBase64String(serverPropertiesService.getCompanyLogo()));
		});
		
		// One-way binding: the link text follows the company name and can't be set elsewhere while
		// it is bound.
		companyHyperlink.textProperty().bind(serverPropertiesService.companyNameProperty());

		// Set initial value of the logo, in case there is a change the listener will take care of it
		if(serverPropertiesService.getCompanyLogo() == null || serverPropertiesService.getCompanyLogo().isEmpty())
			companyLogo.setImage(new Image("image/blank_logo.png"));
		else
			companyLogo.setImage(PhotoUtil.fromBase64String(serverPropertiesService.getCompanyLogo()));
		
		
		// The messages and dev tools buttons are shown only when their feature
		// properties are enabled
		IPropertyService prop = ServiceUtil.get(IPropertyService.class);
		
		boolean showMessages = prop.isTrue("feature.messages");
		// Managed is cleared along with visible so a hidden button takes no layout space.
		btnMessages.setManaged(showMessages);
		btnMessages.setVisible(showMessages);

		boolean showDevtools = prop.isTrue("feature.devtools");
		btnDev.setManaged(showDevtools);
		btnDev.setVisible(showDevtools);
		
		// The properties button only shows up if they are authenticated and if
		// they have property access privs.  It will disappear if they are not
		// authenticated (e.g. on the login screen).
		
		BooleanProperty showSettings = new SimpleBooleanProperty(false);
		// Recomputed only when the authenticated user changes. A change in access rights alone
		// does not update the button.
		showSettings.bind(
				Bindings.createBooleanBinding(new Callable<Boolean>(){
					@Override
					public Boolean call() throws Exception {
						if(LoginContext.inst().getAuthUser() == null)
							return false;
						return AccessControl.hasAccessToUtility("property", "write");
					}
				}, LoginContext.inst().authUserProperty()));
		
		btnSettings.managedProperty().bind(showSettings);
		btnSettings.visibleProperty().bind(showSettings);
		
		// Only visibility is set here, so the hidden control still takes its layout space.
		lblDemoMode.setVisible(App.isDemoMode());
		butStartDemo.setVisible(!App.isDemoMode());
	}


	@FXML void doShowMessagesPane(ActionEvent event) {
		if(wsm != null)
			wsm.show("messagesView");
	}

	@FXML void doShowHomePane(ActionEvent event) {
		if(wsm != null)
			wsm.show("mainPane");
	}
	
	@FXML void doShowSettingsPane(ActionEvent event) {
		if(wsm != null)
			wsm.show("system");
	}
	
	@FXML void doShowUserPane() {
		if(wsm != null)
			wsm.show("SelfEditor");
	}
	
	@FXML void doShowDevPane() {
		if(wsm != null)
			wsm.show("Dev");
	}
	
	// Log out button press
	@FXML void doLogout() {
		JCAAppControlService appControlService = ServiceUtil.get(JCAAppControlService.class);
		appControlService.requestLogout();
	}
	
	/**
	 * The launch is deferred to the FX thread. Failures are logged and shown to the user, and this
	 * instance keeps running in either case.
	 */
	@FXML void startDemo() {
		Platform.runLater(()->{
			try {
				log.warn("Starting demo mode from " + App.startExecutable);
				if(OsUtil.isWindows()) {
					// On Windows the executable is started directly, with demo_mode as its
					// argument.
					new ProcessBuilder(App.startExecutable, "demo_mode").start();
				} else {
					// launch a new instance of the application with the demo_mode argument
					new ProcessBuilder("open", "-n", "-a", App.startExecutable, "--args", "demo_mode").start();
				}
				log.warn("Successful");
			} catch(Exception e) {
				log.error("Error starting demo mode from " + App.startExecutable, e);
				Message.exception(JcaRes.get("app.demo.error"), e);
			}
		});
	}
}
