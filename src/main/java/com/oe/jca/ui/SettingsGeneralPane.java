/*
 * Edits the company name and logo that are stored as server properties. The pane loads its layout
 * from FXML with itself as both root and controller, refresh fetches all properties into map, and
 * the FXML handlers choose, clear or save the logo and name. doSave sends only a name that differs
 * from map and a logo that was chosen or cleared, then updates map and ServerPropertiesService on
 * success. refresh must have succeeded before doSave runs, because doSave compares against map.
 */
package com.oe.jca.ui;

import com.oe.common.tasks.PropGetAllTask;
import com.oe.common.tasks.PropSetManyTask;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.services.ServerPropertiesService;
import com.oe.jca.util.PhotoUtil;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

/**
 * Application settings: company logo and name, loaded from the server.
 */
public class SettingsGeneralPane extends VBox {

	private VBox content;
	private JCAAppControlService appControl = ServiceUtil.get(JCAAppControlService.class);
	/**
	 * Holds the properties last read from or saved to the server, and stays null until refresh
	 * succeeds.
	 */
	private HashMap<String, String> map;
	/**
	 * Pending logo change: null keeps the stored logo, an empty string removes it, and any other
	 * value is the new base64 image.
	 */
	private String updloadedImage;
	private Image oeIcon;

	@FXML private TextField companyTextfield;
	@FXML private ImageView companyLogo;

	public SettingsGeneralPane() {
		new FxmlHelper(this, "/com/oe/jca/SettingsGeneral.fxml")
			.root(this)
			.controller(this)
			.resources(JcaRes.getBundle())
			.load();
		// Fallback image, shown when no logo is stored or the logo is cleared.
		oeIcon = new Image("image/your_logo.png");
	}

	public Node getTopLevelNode() {
		return this;
	}

	/** Reload application settings from the server. */
	public void refresh() {
		// Drops any unsaved logo choice, so a later save does not send it.
		updloadedImage = null;

		PropGetAllTask task = new PropGetAllTask();
		task.setOnRunning(event -> {
			appControl.setBusy(true, JcaRes.get("settings.general.loading"));
		});
		task.setOnSucceeded(event -> {
			appControl.setBusy(false);
			map = task.getValue();

			// Load company name
			String companyName = map.get("company_name");
			if (companyName != null) {
				companyTextfield.setText(companyName);
			}

			// Load company logo
			String logoString = map.get("company_logo");
			// An empty stored logo counts as no logo, so the fallback image is shown.
			if (logoString != null && !logoString.isEmpty()) {
				companyLogo.setImage(PhotoUtil.fromBase64String(logoString));
			} else {
				companyLogo.setImage(oeIcon);
			}
			String companyString = map.get("company_name");
			if (companyString != null) {
				companyTextfield.setText(companyString);
			}
		});
		task.setOnFailed(event -> {
			appControl.setBusy(false);
		});
		TaskUtil.start(task);
	}

	@FXML
	public void doChoosePhoto() {
		try {
			// If choosing or converting throws, the catch runs before updloadedImage is set, so
			// the pending logo and the shown image stay as they were.
			String base64String = PhotoUtil.choosePhotoAsString(500, 500);
			companyLogo.setImage(PhotoUtil.fromBase64String(base64String));
			updloadedImage = base64String;
		} catch (Exception ex) {
			String title = JcaRes.get("message.type.error");
			String msg = JcaRes.get("settings.general.image.convert.failed");
			Message.error(title, msg, ex.getMessage());
		}
	}
	
	@FXML
	public void doClearPhoto() {
		companyLogo.setImage(oeIcon);
		// Set to an empty string rather than null, so doSave sends a removal of company_logo.
		updloadedImage = "";
	}

	@FXML
	public void doSave() {
		HashMap<String, String> newValues = new HashMap<>();

		// Check company name
		if (!companyTextfield.getText().equals(map.get("company_name"))) {
			newValues.put("company_name", companyTextfield.getText());
		}

		// Check photo (use null to prevent update; empty string to remove)
		if (updloadedImage != null) {
			newValues.put("company_logo", updloadedImage);
		}

		PropSetManyTask task = new PropSetManyTask(newValues);
		task.setOnRunning(event -> {
			appControl.setBusy(true, JcaRes.get("settings.general.saving"));
		});
		task.setOnSucceeded(event -> {
			appControl.setBusy(false);
			// The saved values become the loaded ones, so the next save compares against them.
			map.putAll(newValues);
			ServerPropertiesService serverPropertiesService=ServiceUtil.get(ServerPropertiesService.class);
			// The service's logo is updated only when a logo was chosen or cleared, while the name
			// is set on every successful save.
			if (updloadedImage != null) {
				serverPropertiesService.setCompanyLogo(updloadedImage);		
			}
			serverPropertiesService.setCompanyName(companyTextfield.getText());
		});
		task.setOnFailed(event -> {
			appControl.setBusy(false);
			String header =  JcaRes.get("settings.general.save.failed");
			Message.error(task, header);
		});
		TaskUtil.start(task);
	}

}
