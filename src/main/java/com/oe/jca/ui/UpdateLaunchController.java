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
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;

/**
 * Shows the download URL for the update and links to open the download page.
 */
public class UpdateLaunchController extends DefaultWorkspaceController<String> {
	/**
	 * Static, so it is shared by all instances and stays true once setRequired is called; it
	 * decides which screen Cancel returns to.
	 */
	private static boolean required = false;
	/**
	 * Set in onBeforeLoad, so doCopy copies null if it runs before the screen has loaded.
	 */
	private String url;
	
	public static void setRequired() {
		required = true;
	}
	
	@FXML private Hyperlink copyright;
	@FXML private Hyperlink lnkAcademy;
	@FXML private Hyperlink lnkHelp;
	@FXML private TextField urlTextField;
	
	private boolean didInit = false;
	
	private JCAAppControlService appControlService;
	private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);
	
	@Override
	public void onBeforeLoad() {
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
		copyright.setText(copy);
		
		appControlService = ServiceUtil.get(JCAAppControlService.class);
		lnkAcademy.setOnAction(ae -> appControlService.showAcademy());
		lnkHelp.setOnAction(ae -> appControlService.showHelp());
		
		IPropertyService prop = ServiceUtil.get(IPropertyService.class);
		// Falls back to the built-in download address when the property is not set.
		url = prop.getOrDefault("download.url", "https://www.vendor.example/jcat-download");
		
		urlTextField.setText(url);
		// A click selects the whole URL so it can be copied by hand.
		urlTextField.setOnMouseClicked(event -> urlTextField.selectAll());		
	}

	@Override
	public void onAfterLoad(Pane pane) {
	}

	/**
	 * Call if user selects the Download hyperlink. This opens the download page.
	 */
	@FXML
	private void onBrowse() {			
		JCAAppControlService service = ServiceUtil.get(JCAAppControlService.class);
		service.showDownload();
	}
	
	/**
	 * Call if user selects the Exit button.
	 */
	@FXML
	private void onExit() {
		String title = JcaRes.get("message.type.confirm");
		String msg = JcaRes.get("update.launch.confirm.exit");

		if (Message.confirm(title, msg)) { 			
			// Ends the whole JVM with status 0, and only after the user confirms.
			System.exit(0);
		}
	}

	/**
	 * Call if user selects the Cancel button.
	 */
	@FXML
	private void onCancel() {
		// Returns to the required-update screen when the flag is set, and to the suggested-update
		// screen otherwise.
		if (required) {
			getManager().show("UpdateRequired");
		} else {
			getManager().show("UpdateSuggested");
		}
	}
	
	@FXML private void doCopy() {
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();
		content.putString(url);
		clipboard.setContent(content);
	}
}
