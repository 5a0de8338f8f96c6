/*
 * Builds a settings view as a BorderPane with a hint on top and, on the left, a titled list of
 * three field names read from resources.
 */
package com.oe.jca.ui;

import com.oe.common.ui.Forms;
import com.oe.jca.bundles.JcaRes;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;

public class FormSettingsPane {
	private BorderPane content = new BorderPane();
	private Label hint = Forms.createHint(JcaRes.get("system.settings.form.hint"));
	
	public FormSettingsPane() {
		content.setTop(hint);
		
		ListView<String> fieldNameList = new ListView<String>();
		
		// These field names are hard-coded
		fieldNameList.getItems().add(JcaRes.get("system.settings.form.field.organization"));
		fieldNameList.getItems().add(JcaRes.get("system.settings.form.field.location"));
		fieldNameList.getItems().add(JcaRes.get("system.settings.form.field.department"));
		
		// The titled pane's heading also comes from resources, so all visible text here follows
		// the bundle.
		TitledPane fieldNamePane = new TitledPane(JcaRes.get("system.settings.form.field.name"), fieldNameList);
		content.setLeft(fieldNamePane);
	}
	
	public Node getTopLevelNode() {
		return content;
	}
}
