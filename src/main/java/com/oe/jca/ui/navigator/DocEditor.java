/*
 * Shows the duty plan chart for one breach, with the breach description above it and a scale
 * slider whose value is kept in the property service. setBreachData builds a PlanPane for the
 * breach's start and attaches it to the scroll pane. When the breach's path is a question, it also
 * restores the chart stage last selected for that breach. A listener on each new pane records the
 * selected stage for each breach in a map, and read-only mode is passed on to the current pane.
 */
package com.oe.jca.ui.navigator;

import com.oe.common.services.IPropertyService;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.model.JcaId;
import com.oe.jca.services.TagManager;
import com.oe.jca.ui.chart.PlanPane;
import com.oe.jca.ui.chart.components.ChartStage;
import com.oe.jca.ui.employees.IAssessmentEditor;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

public class DocEditor extends AnchorPane implements Initializable, IAssessmentEditor {

    // services
    private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);

    // helper
    private AssessmentData assessmentData;

    @FXML Label employeeName;
    @FXML ScrollPane dutyPlanScrollPane;
    @FXML Label breachDescriptionLabel;
    @FXML Slider fixedScaleSlider;
    @FXML HBox buttonBox;
    @FXML AnchorPane docAnchorPane;
    @FXML Button butSave;
    @FXML Button butGotoAction;
    @FXML Label lblReadOnly;

    // view model
    private ObjectProperty<BreachData> breachData = new SimpleObjectProperty<>(null);
    private PlanPane planPane = null;

    /**
     * Remembers, for each breach, the chart stage last selected on its plan. BreachData is the map
     * key, so lookups depend on its equals and hashCode.
     */
    private Map<BreachData,ChartStage> oldSelectedStages = new HashMap<BreachData,ChartStage>();

    /**
     * @return Helper populated with data about the breach
     */
    public AssessmentData getAssessmentData() {
        return assessmentData;
    }
    /**
     * @param assessmentData Helper populated with data about the breach
     */
    public void setAssessmentData(AssessmentData assessmentData) {
        this.assessmentData = assessmentData;
    }

    public BreachData getBreachData() { return breachData.get(); }
    public ObjectProperty<BreachData> breachDataProperty() {
        return breachData;
    }
    /**
     * Setting null first makes the listener fire even when the same breach is passed again, so the
     * description label is rebound. The argument must not be null, because its start is read right
     * after.
     */
    public void setBreachData(BreachData breachData) {
        this.breachData.set(null);
        this.breachData.set(breachData);

        JcaId start = getBreachData().getStart();

        planPane = PlanPane.buildPlanPane(assessmentData, start, dutyPlanScrollPane, fixedScaleSlider.getValue());

        TagManager.inst().updateFromServer(null);
        showPlanPane(getBreachData());
        // update accessabilty
        configAccess();
    }

    public PlanPane getPlanPane() {
        return planPane;
    }

    public DocEditor() {
        new FxmlHelper(this, "/views/docEditor.fxml")
                .root(this)
                .controller(this)
                .resources(JcaRes.getBundle())
                .load();

        breachData.addListener(new ChangeListener<BreachData>() {
            @Override
            public void changed(ObservableValue<? extends BreachData> observable, BreachData oldValue, BreachData newValue) {
                bindBreachData(oldValue, newValue);
            }
        });

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // setup scale slider
        fixedScaleSlider.setValue(prop.getOrDefault("assessmentchart.scale", 1.0));
        // Each slider change rescales the current plan and saves the new value under
        // assessmentchart.scale at once, so the next editor starts at the last scale. With no
        // stored value, the slider starts at 1.0.
        fixedScaleSlider.valueProperty().addListener(
                new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                        planPane.setFixedScale(newValue.doubleValue());
                        prop.put("assessmentchart.scale", newValue.toString());
                        prop.save();
                    }
                }
        );
    }

    /**
     * The remembered stage is reused only when the breach's path is a question; otherwise the pane
     * gets null. The listener is added to the pane built for this call, so every rebuild records
     * its own selections under the same breach.
     */
    private void showPlanPane(BreachData newValue ) {

        ChartStage stage = newValue.getPath().isQuestion() ? oldSelectedStages.get(newValue) : null;
        PlanPane pane = setSelectedPlan(newValue.getStart());
        pane.setBreachData(newValue, stage);
        pane.selectedStageProperty().addListener((ChangeListener) (observable, oldStage, newStage) -> {
            // remember the selected stage for this breach
            oldSelectedStages.put(newValue, (ChartStage) newStage);
        });
    }

    /**
     * A null id clears the scroll pane and leaves the stored pane unchanged. Otherwise a new pane
     * is built at the slider's current scale and stored. In both cases the stored pane is
     * returned.
     */
    public PlanPane setSelectedPlan(JcaId id) {
        PlanPane pane = null;
        if ( id == null ) {
            dutyPlanScrollPane.setContent(null);
        } else {
            pane = PlanPane.buildPlanPane(assessmentData, id, dutyPlanScrollPane, fixedScaleSlider.getValue());
            setPlanPane(pane);
        }
        return planPane;
    }

    public void setPlanPane(PlanPane planPane) {
        // update stored pane
        this.planPane = planPane;
    }

    /**
     * Rebuilds the chart for the current breach and reselects its remembered stage when its path
     * is a question.
     */
    public void refreshPlanPane() {
        showPlanPane(getBreachData());
    }

    /** Bind view/control elements to data object */
    protected void bindBreachData(BreachData oldValue, BreachData newValue) {
        if (newValue != null) {
            breachDescriptionLabel.textProperty().bind(newValue.descriptionProperty());
        } else {
            breachDescriptionLabel.textProperty().unbind();
        }
    }

    /**
     * Unbinding first drops the previous employee's binding before the label follows the new
     * employee's subtitle name.
     */
    public void bindEmployee(EmployeeInfo employee) {
        employeeName.textProperty().unbind();
        employeeName.textProperty().bind(employee.fullNameAsSubtitleProperty());
    }

    // IAssessmentEditor ///////////////////////////////////////////////
    @Override
    public AssessmentData getAssessment() {
        return assessmentData;
    }

    @Override
    public void doSave() {
        IAssessmentEditor.super.doSave();
    }
    ////////////////////////////////////////////////////////////////////

    @Override
    public void setReadOnly(boolean readOnly, String reason) {
        // apply readonly to action nodes
        butSave.setDisable(readOnly);
        // A null reason keeps any tooltip set by an earlier call.
        lblReadOnly.setVisible(readOnly);
        if ( reason != null ) {
            lblReadOnly.setTooltip(new Tooltip(reason));
        }
        // apply readonly to data nodes
        planPane.setReadOnly(readOnly);
    }

    @FXML
    public void doGotoAction() {
        // The event is fired on this node and travels up to a parent handler for ACTION.
        fireEvent(new NavigatorEvent(NavigatorEvent.ACTION));
    }
}
