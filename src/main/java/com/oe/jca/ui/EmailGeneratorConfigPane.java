/*
 * Loads an FXML form that serves as its own root and controller, then lets the user edit an
 * EmailGenerator's settings through bidirectional bindings. The constructor decides which fields
 * are enabled for each strategy toggle and stores a Strategy in each toggle's user data. setData
 * attaches a generator, drops the bindings of any earlier one, and selects the toggle that matches
 * its strategy. The toggle group listener writes the chosen strategy back to the generator.
 * doBrowse fills the import directory field, which is bound to the generator's last directory.
 */
package com.oe.jca.ui;

import com.oe.common.util.FxmlHelper;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.util.EmailGenerator;
import com.oe.jca.util.EmailGenerator.Strategy;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.util.converter.NumberStringConverter;

/**
 * Control to edit the configuration of the {@link EmailGenerator}
 */
public class EmailGeneratorConfigPane extends VBox {

	@FXML private TextField tfSubSearch;
	@FXML private TextField tfSubReplace;
	@FXML private TextField tfPrefix;
	@FXML private TextField tfCount;
	@FXML private TextField tfSuffix;
	@FXML private TextField tfUnique;
	@FXML private TextField tfManagerTo;
	
	@FXML private CheckBox cbChangeManager;
	@FXML private ToggleGroup generatorStrategyButtonGroup;
	@FXML private ToggleButton btnNone, btnSub, btnPrefix, btnUnique;
	@FXML private Label hintPrefix, hintUnique, hintSub;
	
	@FXML private TextField tfImportDir;
	@FXML private CheckBox chkSend;
	@FXML private CheckBox chkApprove;
	
	private EmailGenerator generator;
	
	public EmailGeneratorConfigPane() {
		new FxmlHelper(this, "/com/oe/jca/EmailGeneratorConfigPane.fxml")
			.root(this)
			.controller(this)
			.resources(JcaRes.getBundle())
			.load();
	
		// Each field and hint is enabled only while its strategy's toggle is selected. The search
		// and replace fields and hintSub follow btnSub; prefix, count, suffix and hintPrefix
		// follow btnPrefix; tfUnique and hintUnique follow btnUnique. btnNone enables none of
		// them.
		tfSubSearch.disableProperty().bind(btnSub.selectedProperty().not()); 
		tfSubReplace.disableProperty().bind(btnSub.selectedProperty().not());
		tfPrefix.disableProperty().bind(btnPrefix.selectedProperty().not());
		tfCount.disableProperty().bind(btnPrefix.selectedProperty().not());
		tfSuffix.disableProperty().bind(btnPrefix.selectedProperty().not());
		hintPrefix.disableProperty().bind(btnPrefix.selectedProperty().not());
		tfUnique.disableProperty().bind(btnUnique.selectedProperty().not());
		hintUnique.disableProperty().bind(btnUnique.selectedProperty().not());
		hintSub.disableProperty().bind(btnSub.selectedProperty().not());
		
		// The selection listener reads the Strategy from each toggle's user data, so these four
		// assignments are what tie each button to its strategy.
		btnNone.setUserData(Strategy.NO_CHANGE);
		btnSub.setUserData(Strategy.SUBSTITUTE);
		btnPrefix.setUserData(Strategy.PREFIX_NUMBER_SUFFIX);
		btnUnique.setUserData(Strategy.UNIQUE_NAME_DOMAIN);

		// Writes the selected strategy into whichever generator setData last installed, so setData
		// must run before the user can change the selection. Clicking the selected toggle again
		// leaves none selected, and the generator keeps its strategy.
		generatorStrategyButtonGroup.selectedToggleProperty().addListener((observable, oldValue, newValue)->{
			if (newValue != null) {
				generator.setStrategy((Strategy)newValue.getUserData());
			}
		});
		
		// Approve can be changed only while send is checked. Unchecking send disables approve but
		// keeps both its value and the generator's value.
		chkApprove.disableProperty().bind(chkSend.selectedProperty().not());
	}

	public Node getTopLevelNode() {
		return this;
	}

	/**
	 * Unbinding the previous generator first matters: otherwise it would stay linked to the same
	 * controls and keep receiving whatever the user types for the new one.
	 */
	public void setData(EmailGenerator newGenerator) {
		if(generator != null) {
			tfSubSearch.textProperty().unbindBidirectional(generator.subSearchProperty());
			tfSubReplace.textProperty().unbindBidirectional(generator.subReplaceProperty());
			tfPrefix.textProperty().unbindBidirectional(generator.prefixProperty());
			tfCount.textProperty().unbindBidirectional(generator.countProperty());
			tfSuffix.textProperty().unbindBidirectional(generator.suffixProperty());
			tfUnique.textProperty().unbindBidirectional(generator.uniqueProperty());
			cbChangeManager.selectedProperty().unbindBidirectional(generator.changeManagerProperty());
			tfManagerTo.textProperty().unbindBidirectional(generator.managerToProperty());
			tfImportDir.textProperty().unbindBidirectional(generator.lastDirectoryProperty());
			chkSend.selectedProperty().unbindBidirectional(generator.sendNewUserRequestsProperty());
			chkApprove.selectedProperty().unbindBidirectional(generator.approveNewUserRequestsProperty());
		}
		
		// Each bindBidirectional first copies the generator's current value into the control, so
		// the form opens showing the generator's state rather than old text.
		generator = newGenerator;
		tfSubSearch.textProperty().bindBidirectional(generator.subSearchProperty());
		tfSubReplace.textProperty().bindBidirectional(generator.subReplaceProperty());
		tfPrefix.textProperty().bindBidirectional(generator.prefixProperty());
		// Count is numeric, so NumberStringConverter turns it to and from text using the default
		// locale's number format.
		tfCount.textProperty().bindBidirectional(generator.countProperty(), new NumberStringConverter());
		tfSuffix.textProperty().bindBidirectional(generator.suffixProperty());
		tfUnique.textProperty().bindBidirectional(generator.uniqueProperty());
		cbChangeManager.selectedProperty().bindBidirectional(generator.changeManagerProperty());
		tfManagerTo.textProperty().bindBidirectional(generator.managerToProperty());
		tfImportDir.textProperty().bindBidirectional(generator.lastDirectoryProperty());
		chkSend.selectedProperty().bindBidirectional(generator.sendNewUserRequestsProperty());
		chkApprove.selectedProperty().bindBidirectional(generator.approveNewUserRequestsProperty());
			
		// Selecting a toggle fires the group listener, which writes the same strategy back into
		// the generator. A strategy other than these four leaves the previous selection unchanged.
		if(newGenerator.getStrategy() == Strategy.NO_CHANGE) {
			btnNone.setSelected(true);
		} else if(newGenerator.getStrategy() == Strategy.PREFIX_NUMBER_SUFFIX) {
			btnPrefix.setSelected(true);
		} else if(newGenerator.getStrategy() == Strategy.UNIQUE_NAME_DOMAIN) {
			btnUnique.setSelected(true);
		} else if(newGenerator.getStrategy() == Strategy.SUBSTITUTE) {
			btnSub.setSelected(true);
		}
	}

	/**
	 * The chooser opens in the user's home directory. Cancelling returns null and leaves the field
	 * as it was. A chosen path also reaches the generator's last directory through the field's
	 * binding.
	 */
	@FXML private void doBrowse() {
		DirectoryChooser dc = new DirectoryChooser();
		dc.setInitialDirectory(new File(System.getProperty("user.home")));
		File f = dc.showDialog(getScene().getWindow());
		if(f == null || !f.isDirectory()) return;
		
		tfImportDir.setText(f.getAbsolutePath());
	}

}
