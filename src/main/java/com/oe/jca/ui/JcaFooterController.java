package com.oe.jca.ui;

import com.oe.common.util.FxmlHelper;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;

import java.net.URL;
import java.util.Calendar;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/*
 * Footer display component
 */
public class JcaFooterController extends VBox implements Initializable {
	@FXML Label copyright;
	@FXML Hyperlink lnkAcademy, lnkHelp; 
	
	public JcaFooterController() {
		new FxmlHelper(this, "/views/footer.fxml")
			.root(this)
			.controller(this)
			.resources(JcaRes.getBundle())
			.load();
		this.getStyleClass().add("jca-background-grey");
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
		copyright.setText(copy);

		// The service is looked up once here and captured by both link handlers.
		JCAAppControlService appControlService = ServiceUtil.get(JCAAppControlService.class);
		lnkAcademy.setOnAction(ae->appControlService.showAcademy());
		lnkHelp.setOnAction(ae->appControlService.showHelp());
		
	}
}
