package com.oe.jca.ui;

import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;

import java.util.Calendar;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

// Workspace controller for the Eula view
public class EulaController extends DefaultWorkspaceController<String> {
	@FXML private TextArea eulaTextarea;
	@FXML private CheckBox cbAgree;
	@FXML private Button btnNext;
	@FXML private Hyperlink lnkHelp;
	@FXML private Hyperlink lnkAcademy;
	@FXML private TextField txtEmail;
	@FXML private Hyperlink copyright;
	/**
	 * Guards onBeforeLoad so the setup runs and the checkbox listener is added only the first time
	 * the view loads; a second listener would just repeat updateButton.
	 */
	private boolean didInit = false;
	private JCAAppControlService appControlService;
	private final IPropertyService prop = ServiceUtil.get(IPropertyService.class); 
	
	
	public EulaController() {
	}
	
	@Override
	public void onBeforeLoad() {	
		if(didInit)
			return;
		didInit = true;
		
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
		copyright.setText(copy);

		appControlService = ServiceUtil.get(JCAAppControlService.class);
		lnkAcademy.setOnAction(ae->appControlService.showAcademy());
		lnkHelp.setOnAction(ae->appControlService.showHelp());
		
		String eula = JcaRes.get("eula.text");
		
		eulaTextarea.setText(eula);
		// update the next button's text whenever the agree checkbox is selected or unselected;
		// onNext() continues if agreed and exits the app otherwise
		cbAgree.selectedProperty().addListener((observable, oldValue, newValue)->{
			updateButton();
		});
	}
	
	/**
	 * The label comes from the eula.next key when the box is checked and from eula.exit when it is
	 * not, matching what onNext will do.
	 */
	private void updateButton() {
		String key = cbAgree.isSelected() ? "eula.next" : "eula.exit";
		btnNext.setText(JcaRes.get(key));
	}
	
	@FXML private void onNext() {
		//If they agreed, record the agreement time and move to the next pane.
		if(cbAgree.isSelected()) {
			// Acceptance is stored as milliseconds since the epoch and saved before the view
			// changes.
			prop.put("eula.accepted", Long.toString(System.currentTimeMillis()));
			prop.save();
			getManager().show("LoginInitial");
		} else {
			JCAAppControlService jcaAppControlService = ServiceUtil.get(JCAAppControlService.class);
			jcaAppControlService.requestExit();
		}	
	}

	@Override
	public void onAfterLoad(Pane pane) {
		// Deferred with runLater so the focus request runs after the current load call has
		// finished.
		Platform.runLater(()->{
			cbAgree.requestFocus();
		});
	}
}
