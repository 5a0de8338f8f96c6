package com.oe.jca.ui;

import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;

import java.util.Calendar;

import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.Pane;

public class UpdateSuggestedController extends DefaultWorkspaceController<String> {

	@FXML
	private Hyperlink copyright;

	@FXML
	private Hyperlink lnkAcademy;
	@FXML
	private Hyperlink lnkHelp;

	private boolean   didInit = false;
	private JCAAppControlService appControlService;
	private final IPropertyService prop; 
	
	public UpdateSuggestedController()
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
		
	    // This lookup must run before the links can be used, because their lambdas read the
	    // appControlService field at click time.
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
		getManager().show("LoginInitial");
	}

	@FXML
	private void onOK()
	{
		getManager().show("UpdateLaunch");
	}
	
}
