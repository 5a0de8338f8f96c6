/*
 * Edits one breach record in a form whose FXML layout uses this VBox as both root and controller.
 * Five radio buttons in one toggle group pick the breach's starting point. The chosen radio shows
 * its own section of text fields, hides the others and writes the matching JcaId into the breach
 * as its start. setBreach swaps the edited BreachData, which moves the two-way text-field bindings
 * from the old object to the new one and selects the radio for the new start. Five help buttons
 * open advisor tooltips that are built on first use, and read-only mode disables saving and the
 * whole scroll pane.
 */
package com.oe.jca.ui.navigator;

import com.oe.common.util.FxmlHelper;
import com.oe.common.util.Message;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.model.JcaId;
import com.oe.jca.ui.chart.components.AdvisorPane;
import com.oe.jca.ui.employees.IAssessmentEditor;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BreachEditor extends VBox implements Initializable, IAssessmentEditor {

    private static final Logger log = LoggerFactory.getLogger(BreachEditor.class);

    /**
     * All five radio buttons share this group, so only one breach type can be selected at a time.
     * Its selection listener decides which detail section is shown.
     */
    final ToggleGroup toggleGroup = new ToggleGroup();

    @FXML ScrollPane mainContent;

    @FXML Label employeeName ;

    @FXML RadioButton radioRiskOrHarm;
    @FXML RadioButton radioProceduralRule;
    @FXML RadioButton radioProduceOutcome;
    @FXML RadioButton radioRepetitiveErrors;
    @FXML RadioButton radioRepetitiveAtRisk;

    @FXML VBox vBoxRiskOrHarm;
    @FXML VBox vBoxRiskOrHarmParent;
    @FXML VBox vBoxProceduralRule;
    @FXML VBox vBoxProceduralRuleParent;
    @FXML VBox vBoxProduceOutcome;
    @FXML VBox vBoxProduceOutcomeParent;
    @FXML VBox vBoxRepetitiveErrors;
    @FXML VBox vBoxRepetitiveErrorsParent;
    @FXML VBox vBoxRepetitveAtRisk;
    @FXML VBox vBoxRepetitveAtRiskParent;

    @FXML TextField riskOrHarm_ConductTextField;
    @FXML TextField riskOrHarm_EncroachedTextField;
    @FXML TextField riskOrHarm_HarmTextField;
    @FXML TextField procedural_ConductTextField;
    @FXML TextField procedural_ExpectationTextField;
    @FXML TextField outcome_ConductTextField;
    @FXML TextField outcome_ExpectationTextField;
    @FXML TextField outcome_HarmTextField;
    @FXML TextField repetitiveErrors_ConductTextField;
    @FXML TextField repetitiveErrors_HarmTextField;
    @FXML TextField repetitiveAtRisk_ConductTextField;
    @FXML TextField repetitiveAtRisk_HarmTextField;

    @FXML private Button butBreachA;
    @FXML private Button butBreachB;
    @FXML private Button butBreachC;
    @FXML private Button butBreachD;
    @FXML private Button butBreachE;

    @FXML Button butSave;
    @FXML Button butShowAlgorithm;
    @FXML Label lblReadOnly;

    /**
     * These strings are the keys into the advisors map and the ids handed to
     * AdvisorPane.createNew, one for each help button.
     */
    private static String idA = "breachTypeA";
    private static String idB = "breachTypeB";
    private static String idC = "breachTypeC";
    private static String idD = "breachTypeD";
    private static String idE = "breachTypeE";
    /**
     * showAdvisor creates each advisor pane on the first click of its button and reuses it
     * afterwards, so a button always toggles the same tooltip.
     */
    private Map<String, AdvisorPane> advisors = new HashMap<String, AdvisorPane>();

    private AssessmentData assessmentData;

    // view model
    private ObjectProperty<BreachData> breach = new SimpleObjectProperty<>(null);
    public BreachData getBreach() { return breach.get(); }
    public ObjectProperty<BreachData> breachProperty() {
        return breach;
    }
    /**
     * Setting null before the new value makes the property fire twice, even when the same
     * BreachData is passed again. The first change unbinds the old object, and the second binds
     * the new one and reselects its radio.
     */
    public void setBreach(BreachData breach, AssessmentData assessmentData) {
        this.assessmentData = assessmentData;
        this.breach.set(null);
        this.breach.set(breach);
        configAccess();
    }

    public BreachEditor() {
        new FxmlHelper(this, "/views/breachEditor.fxml")
                .root(this)
                .controller(this)
                .resources(JcaRes.getBundle())
                .load();

        // Every change of the breach property, including the null step in setBreach, goes to
        // bindBreach with both the old and the new value.
        breach.addListener(new ChangeListener<BreachData>() {
            @Override
            public void changed(ObservableValue<? extends BreachData> observable, BreachData oldValue, BreachData newValue) {
                bindBreach(oldValue, newValue);
            }
        });

        butBreachA.setOnAction((event) -> { showAdvisor(idA,butBreachA); });
        butBreachB.setOnAction((event) -> { showAdvisor(idB,butBreachB); });
        butBreachC.setOnAction((event) -> { showAdvisor(idC,butBreachC); });
        butBreachD.setOnAction((event) -> { showAdvisor(idD,butBreachD); });
        butBreachE.setOnAction((event) -> { showAdvisor(idE,butBreachE); });

    }

    /**
     * A second click on the same button hides the tooltip that is showing. The tooltip is shifted
     * left by the advisor's preferred width and placed just below the button. For example, a
     * button at screen x 500, y 200 that is 30 high, with an advisor 300 wide, shows the tooltip
     * at (200, 230).
     */
    private void showAdvisor( String id, Button node ) {
        if ( !advisors.containsKey(id) ) {
            advisors.put(id, AdvisorPane.createNew(id));
        }
        Tooltip tooltip = advisors.get(id).getTooltip();
        if (tooltip.isShowing()) {
            tooltip.hide();
        } else {
            Bounds bounds = node.localToScreen(node.getBoundsInLocal());
            tooltip.show(node, bounds.getMinX() - advisors.get(id).getPrefWidth(), bounds.getMinY() + bounds.getHeight());
        }
    }

    /**
     * initialize fills these two parallel lists, and the radio at index i controls the detail
     * section at the same index. configureDetailsForRadioChoice relies on that order, so both
     * lists must stay in the same A to E order as the user-data paths.
     */
    private List<RadioButton> radioButtons;
    private List<Node> dependentNodes;
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        dependentNodes = new ArrayList<Node>();
        dependentNodes.add(vBoxRiskOrHarmParent);
        dependentNodes.add(vBoxProceduralRuleParent);
        dependentNodes.add(vBoxProduceOutcomeParent);
        dependentNodes.add(vBoxRepetitiveErrorsParent);
        dependentNodes.add(vBoxRepetitveAtRiskParent);
        radioButtons = new ArrayList<RadioButton>();
        radioButtons.add(radioRiskOrHarm);
        radioButtons.add(radioProceduralRule);
        radioButtons.add(radioProduceOutcome);
        radioButtons.add(radioRepetitiveErrors);
        radioButtons.add(radioRepetitiveAtRisk);

        // Each radio carries its JcaId path as user data. bindBreach matches a breach's start path
        // against it, and the selection listener turns it back into a JcaId with byPath.
        radioRiskOrHarm.setUserData(JcaId.A.getPath());
        radioProceduralRule.setUserData(JcaId.B.getPath());
        radioProduceOutcome.setUserData(JcaId.C.getPath());
        radioRepetitiveErrors.setUserData(JcaId.D.getPath());
        radioRepetitiveAtRisk.setUserData(JcaId.E.getPath());

        for (RadioButton rb : radioButtons) {
            rb.setToggleGroup(toggleGroup);
        }

        toggleGroup.selectedToggleProperty().addListener(
                new ChangeListener<Toggle>() {
                    @Override
                    public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                        log.debug("toggleGroup.selectedToggleProperty().addListener");
                        configureDetailsForRadioChoice(newValue);
                    }
                }
        );

        // The loop starts at index 1, so before any selection only the first section, risk or
        // harm, is visible. setManaged(false) also takes the hidden sections out of layout so they
        // take no space.
        for(int i = 1; i < dependentNodes.size(); i++) {
            dependentNodes.get(i).setVisible(false);
            dependentNodes.get(i).setManaged(false);
        }
    }

    /**
     * Shows only the section whose index matches the selected radio and hides the rest, then
     * stores that radio's JcaId as the breach's start. A breach must already be set, because the
     * start is written into breach.get().
     */
    private void configureDetailsForRadioChoice(Toggle newValue) {
        for(int i=0; i < radioButtons.size(); i++) {
            dependentNodes.get(i).setVisible(radioButtons.get(i) == newValue);
            dependentNodes.get(i).setManaged(radioButtons.get(i) == newValue);
        }
        breach.get().setStart(JcaId.byPath(newValue.getUserData().toString()));
    }

    /**
     * The conduct fields of all five sections bind to the same description property, and the harm
     * and expectation fields are shared the same way, so text typed in one section appears in the
     * others. The old object is unbound first so it stops receiving edits meant for the new one.
     */
    private void bindBreach(BreachData oldValue, BreachData newValue) {
        if (oldValue != null) {
            riskOrHarm_ConductTextField.textProperty().unbindBidirectional(oldValue.descriptionProperty());
            riskOrHarm_EncroachedTextField.textProperty().unbindBidirectional(oldValue.encroachedProperty());
            riskOrHarm_HarmTextField.textProperty().unbindBidirectional(oldValue.harmProperty());
            procedural_ConductTextField.textProperty().unbindBidirectional(oldValue.descriptionProperty());
            procedural_ExpectationTextField.textProperty().unbindBidirectional(oldValue.expectationProperty());
            outcome_ConductTextField.textProperty().unbindBidirectional(oldValue.descriptionProperty());
            outcome_ExpectationTextField.textProperty().unbindBidirectional(oldValue.expectationProperty());
            outcome_HarmTextField.textProperty().unbindBidirectional(oldValue.harmProperty());
            repetitiveErrors_ConductTextField.textProperty().unbindBidirectional(oldValue.descriptionProperty());
            repetitiveErrors_HarmTextField.textProperty().unbindBidirectional(oldValue.harmProperty());
            repetitiveAtRisk_ConductTextField.textProperty().unbindBidirectional(oldValue.descriptionProperty());
            repetitiveAtRisk_HarmTextField.textProperty().unbindBidirectional(oldValue.harmProperty());
        }

        if (newValue != null) {
            // select the radio button matching the breach's start
            for (RadioButton rb : radioButtons) {
                // The start path is compared with the user data set in initialize, and only the
                // first match is selected. Selecting it fires the toggle listener, which shows
                // that section and writes the same start back into the breach. If that radio is
                // already selected, no event fires and the sections stay as they are.
                if (newValue.getStart().getPath().equals(rb.getUserData())) {
                    toggleGroup.selectToggle(rb);
                    break;
                }
            }

            // With bindBidirectional, each field first takes the breach's current value, and after
            // that edits flow both ways.
            riskOrHarm_ConductTextField.textProperty().bindBidirectional(newValue.descriptionProperty());
            riskOrHarm_EncroachedTextField.textProperty().bindBidirectional(newValue.encroachedProperty());
            riskOrHarm_HarmTextField.textProperty().bindBidirectional(newValue.harmProperty());
            procedural_ConductTextField.textProperty().bindBidirectional(newValue.descriptionProperty());
            procedural_ExpectationTextField.textProperty().bindBidirectional(newValue.expectationProperty());
            outcome_ConductTextField.textProperty().bindBidirectional(newValue.descriptionProperty());
            outcome_ExpectationTextField.textProperty().bindBidirectional(newValue.expectationProperty());
            outcome_HarmTextField.textProperty().bindBidirectional(newValue.harmProperty());
            repetitiveErrors_ConductTextField.textProperty().bindBidirectional(newValue.descriptionProperty());
            repetitiveErrors_HarmTextField.textProperty().bindBidirectional(newValue.harmProperty());
            repetitiveAtRisk_ConductTextField.textProperty().bindBidirectional(newValue.descriptionProperty());
            repetitiveAtRisk_HarmTextField.textProperty().bindBidirectional(newValue.harmProperty());
            configAccess();
        }
    }

    // IAssessmentEditor ///////////////////////////////////////////////
    @Override
    public AssessmentData getAssessment() {
        // Returns null until setBreach has been called.
        return assessmentData;
    }

    @FXML
    @Override
    public void doSave() {
        // Uses the interface's default save, and @FXML lets the layout's save button call it.
        IAssessmentEditor.super.doSave();
    }

    @FXML
    public void doSubmit() {
        // Submitting only shows an error dialog, and no data is passed on.
        Message.error("Not Implemented", "Feature not implemented, yet.");
    }
    ////////////////////////////////////////////////////////////////////

    public void bindEmployee(EmployeeInfo employee) {
        // Unbinding first drops the previous employee's binding before the label follows the new
        // employee's subtitle name.
        employeeName.textProperty().unbind();
        employeeName.textProperty().bind(employee.fullNameAsSubtitleProperty());
    }

    /**
     * Disabling the scroll pane also disables every control inside it. A null reason leaves on the
     * label any tooltip set by an earlier call.
     */
    @Override
    public void setReadOnly(boolean readOnly, String reason) {
        // apply readonly to action nodes
        butSave.setDisable(readOnly);
        lblReadOnly.setVisible(readOnly);
        if ( reason != null ) {
            lblReadOnly.setTooltip(new Tooltip(reason));
        }
        // apply readonly to data nodes
        mainContent.setDisable(readOnly);
    }

    @FXML
    public void doShowAlgorithm() {
        // The event is fired on this node and travels up the scene graph, so a parent handler for
        // ALGORITHM decides what happens next.
        fireEvent(new NavigatorEvent(NavigatorEvent.ALGORITHM));
    }
}
