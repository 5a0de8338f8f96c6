/*
 * A panel that edits one investigation's free-text answers. The constructor loads the FXML layout
 * with this object as both root and controller, then wires the advisor buttons and tab handling.
 * setThresholdInvestigation stores the assessment data and replaces the investigation property;
 * the property's listener moves the two-way text bindings from the old investigation to the new
 * one, so typing writes straight into the model. Each advisor button toggles a tooltip pane that
 * is created on first use and then reused. setReadOnly locks the content and the save button, and
 * the add-breach action fires a navigator event up the scene graph.
 */
package com.oe.jca.ui.navigator;

import com.oe.common.util.FxmlHelper;
import com.oe.common.util.Message;
import com.oe.common.util.UiUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.Investigation;
import com.oe.jca.ui.chart.components.AdvisorPane;
import com.oe.jca.ui.employees.IAssessmentEditor;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

public class ThresholdInvestigationEditor extends VBox implements Initializable, IAssessmentEditor {

	@FXML
	ScrollPane mainContent;
	@FXML
	Label employeeName;
	@FXML
	TextArea whatHappenedTextArea;
	@FXML
	TextArea whyTextArea;
	@FXML
	TextArea usuallyTextArea;
	@FXML
	TextArea requiredTextArea;
	@FXML
	TextArea managingTheRisk;
	@FXML
	TextArea additionalComments;
	@FXML
	private Button butWhatHappened;
	@FXML
	private Button butUsual;
	@FXML
	private Button butWhatRequired;
	@FXML
	private Button butWhyHappened;
	@FXML
	private Button butHowManaged;
	@FXML
	private Button butComments;
	@FXML
	Button butSave;
	@FXML
	Button butAddBreach;
	@FXML
	Label lblReadOnly;
	
	private static String idWhatHappened = "whatHappened";
	private static String idUsual = "usual";
	private static String idWhatRequired = "whatRequired";
	private static String idWhy = "whyHappened";
	private static String idHowManaged = "howManaged";
	private static String idComments = "comments";
	/**
	 * One AdvisorPane per advisor id, created on the first click and kept, so the same tooltip is
	 * shown and hidden on later clicks.
	 */
	private Map<String, AdvisorPane> advisors = new HashMap<>();
	/**
	 * Must be set before the investigation property changes, because the binding listener reads it
	 * through getAssessment() to bind the employee name.
	 */
	private AssessmentData assessmentData;
	private ObjectProperty<Investigation> thresholdInvestigation = new SimpleObjectProperty<>(null);
		
	@Override
	public AssessmentData getAssessment() {
		return assessmentData;
	}
	
	public Investigation getThresholdInvestigation() {
		return thresholdInvestigation.get();
	}
	public ObjectProperty<Investigation> thresholdInvestigationProperty() {
		return thresholdInvestigation;
	}
	/**
	 * The data is stored first because the listener reads it. Setting null before the new value
	 * makes the listener fire even when the same Investigation is passed again: it runs once for
	 * old to null, which unbinds, and once for null to new, which rebinds.
	 */
	public void setThresholdInvestigation(AssessmentData assessmentData) {
		this.assessmentData = assessmentData;
		this.thresholdInvestigation.set(null);
		this.thresholdInvestigation.set(assessmentData.getInvestigation());
		configAccess();
	}
	
	public ThresholdInvestigationEditor() {
		// The FXML fields are only injected by this load, so it must run before the listener and
		// button wiring below touch them.
		new FxmlHelper(this, "/views/thresholdInvestigationEditor.fxml").root(this)
			.controller(this).resources(JcaRes.getBundle()).load();	
		
		thresholdInvestigation.addListener(new ChangeListener<Investigation>() {
			@Override
			public void changed(ObservableValue<? extends Investigation> observable, Investigation oldValue, Investigation newValue) {
				bindThresholdInvestigation(oldValue, newValue);
			}
		});
		
		butWhatHappened.setOnAction((ActionEvent event) -> { showAdvisor(idWhatHappened,butWhatHappened); } );
		butWhyHappened.setOnAction((ActionEvent event) -> { showAdvisor(idWhy,butWhyHappened); } );
		butWhatRequired.setOnAction((ActionEvent event) -> { showAdvisor(idWhatRequired,butWhatRequired); } );
		butUsual.setOnAction((ActionEvent event) -> { showAdvisor(idUsual,butUsual); } );
		butHowManaged.setOnAction((ActionEvent event) -> { showAdvisor(idHowManaged,butHowManaged); } );
		butComments.setOnAction((ActionEvent event) -> { showAdvisor(idComments,butComments); } );
		
		// force tabs to move focus to next control to make edit friendly....
		UiUtil.installTabNextBehavior(whatHappenedTextArea);
		UiUtil.installTabNextBehavior(whyTextArea);
		UiUtil.installTabNextBehavior(usuallyTextArea);
		UiUtil.installTabNextBehavior(requiredTextArea);
		UiUtil.installTabNextBehavior(managingTheRisk);
		UiUtil.installTabNextBehavior(additionalComments);
	}

	/**
	 * Called by the FXML loader while load() runs; all wiring is done in the constructor after
	 * load returns.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	/**
	 * Toggles the advisor tooltip for the given id. It is placed with its left edge one pane-width
	 * left of the button and its top at the button's bottom. For a button at screen x 500, y 300
	 * and height 20, with a pane width of 250, it opens at (250, 320).
	 */
	private void showAdvisor(String id, Button node) {
		if (! advisors.containsKey(id) ) {
			advisors.put(id, AdvisorPane.createNew(id));
		}
		Tooltip tooltip = advisors.get(id).getTooltip();
		if (tooltip.isShowing()) {
			tooltip.hide();
		} else {
			Bounds bounds = node.localToScreen(node.getBoundsInLocal());
			tooltip.show(node,
					bounds.getMinX() - advisors.get(id).getPrefWidth(),
					bounds.getMinY() + bounds.getHeight()
					);
		}
	}
	
	/**
	 * The old investigation must be unbound before the new one is bound; otherwise each text area
	 * would stay linked to both, and edits would also write into the previous investigation.
	 * bindBidirectional first copies the model value into the text area, so the fields show the
	 * new investigation's text. When newValue is null, the fields keep their last text.
	 */
	protected void bindThresholdInvestigation(Investigation oldValue, Investigation newValue) {
		if (oldValue != null) {
			whatHappenedTextArea.textProperty().unbindBidirectional(oldValue.actualProperty());
			whyTextArea.textProperty().unbindBidirectional(oldValue.explainProperty());
			usuallyTextArea.textProperty().unbindBidirectional(oldValue.expectProperty());
			requiredTextArea.textProperty().unbindBidirectional(oldValue.requiredProperty());
			managingTheRisk.textProperty().unbindBidirectional(oldValue.respondProperty());
			additionalComments.textProperty().unbindBidirectional(oldValue.additionalCommentsProperty());
			employeeName.textProperty().unbind();
		}
		if (newValue != null) {
			whatHappenedTextArea.textProperty().bindBidirectional(newValue.actualProperty());
			whyTextArea.textProperty().bindBidirectional(newValue.explainProperty());
			usuallyTextArea.textProperty().bindBidirectional(newValue.expectProperty());
			requiredTextArea.textProperty().bindBidirectional(newValue.requiredProperty());
			managingTheRisk.textProperty().bindBidirectional(newValue.respondProperty());
			additionalComments.textProperty().bindBidirectional(newValue.additionalCommentsProperty());
			// This line depends on assessmentData already being set for the new investigation.
			employeeName.textProperty().bind(this.getAssessment().getEmployeeInfo().fullNameAsSubtitleProperty());
			configAccess();
		}
	}

	@Override
	@FXML
	public void doSave() {
		// Delegates to the IAssessmentEditor default so the FXML button can call it.
		IAssessmentEditor.super.doSave();
	}
	
	@FXML
	public void doSubmit() {
		Message.error("Not Implemented", "Feature not implemented, yet.");
	}

	@Override
	public void setReadOnly(boolean readOnly, String reason) {
		butSave.setDisable(readOnly);
		lblReadOnly.setVisible(readOnly);
		if (reason != null)
			lblReadOnly.setTooltip(new Tooltip(reason));
		mainContent.setDisable(readOnly);
		butAddBreach.setVisible(! readOnly);
	}

	@FXML
	public void doAddBreach() {
		// The event is dispatched from this node, so a parent in the scene graph can handle the
		// request.
		fireEvent(new NavigatorEvent(NavigatorEvent.ADD_BREACH));
	}
	
}
