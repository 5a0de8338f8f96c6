package com.oe.jca.ui;

import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;

import java.util.Calendar;

import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.Pane;

public class UpdateRequiredController extends DefaultWorkspaceController<String> {

	@FXML
	private Hyperlink copyright;

	@FXML
	private Hyperlink lnkAcademy;
	@FXML
	private Hyperlink lnkHelp;

	private boolean   didInit = false;
	private JCAAppControlService appControlService;
	private final IPropertyService prop; 
	
	public UpdateRequiredController()
	{
		prop = ServiceUtil.get(IPropertyService.class);
	}
	
	@Override
	public void onBeforeLoad() {
	    
	    // set copyright text
	    Calendar now = Calendar.getInstance();
	    int year = now.get(Calendar.YEAR);
	    String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
		copyright.setText(copy);
	    
	    // The service is looked up here and stored in a field, and the link lambdas read that
	    // field when clicked, so this lookup must run before any click.
	    appControlService = ServiceUtil.get(JCAAppControlService.class);
	    lnkAcademy.setOnAction((ae)->appControlService.showAcademy());
	    lnkHelp.setOnAction((ae)->appControlService.showHelp());
	}

    @Override
    public void onAfterLoad(Pane pane) {
        
    }

	@FXML
	private void onSkip()
	{
		String title = JcaRes.get("message.type.confirm");
		String msg   = JcaRes.get("update.required.confirm.exit");
		// If the user declines the confirmation, nothing happens and the screen stays open.
		if (Message.confirm(title, msg))
		{
		    // Exit status 0 ends the JVM at once, without going through the workspace manager.
		    System.exit(0);		    
		}
	}

	@FXML
	private void onOK()
	{
		UpdateLaunchController.setRequired();
		getManager().show("UpdateLaunch");
	}
}
