/*
 * A JavaFX panel, loaded from its FXML view with itself as root and controller, that edits the
 * system and employee action text of one breach in an assessment and shows which action choices
 * fit that breach's finding. setBreachData stores the assessment and puts the breach into an
 * observable property. A listener on that property moves the label bindings and the two-way
 * text-area bindings from the old breach to the new one. A listener on the breach's path picks
 * which action labels to show, from the path's terminal type and the first character of the start
 * path.
 */
package com.oe.jca.ui.navigator;

import com.oe.common.util.FxmlHelper;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.model.JcaId;
import com.oe.jca.model.TerminalType;
import com.oe.jca.ui.employees.IAssessmentEditor;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

public class ActionEditor extends VBox implements Initializable,  IAssessmentEditor
    {
    @FXML ScrollPane mainContent;
    @FXML private Label employeeName;
    @FXML private Label breachDescriptionLabel;
    @FXML private Label dutyDescriptionLabel;
    @FXML private Label findingLabel;
    
    @FXML private TextArea systemActionTextArea;
    @FXML private TextArea employeeActionTextArea;

    // These Labels are set to visible and managed when the corresponding action is allowed based on the assessment finding (ie path)
    @FXML private Label labelSystemShaping;
    @FXML private Label labelSystemUndetermined;
    @FXML private Label labelSystemNA;

    @FXML private Label labelConsole;
    @FXML private Label labelRemedial;
    @FXML private Label labelCoach;
    @FXML private Label labelPunish;
    @FXML private Label labelHelpEmployee;
    @FXML private Label labelPersonalPerformance;
    @FXML private Label labelBetterChoices;
    @FXML private Label labelEmployeeUndetermined;
    @FXML private Label labelEmployeeNA;

    @FXML Button butSave;
    @FXML Button butGotoBreach;
    @FXML Button butFinish;
    @FXML Label lblReadOnly;
    private AssessmentData assessmentData;
    /**
     * Both groups are built in the constructor. The update methods hide every label in a group
     * before showing the computed ones, so a label left out of its group would keep whatever
     * visibility it last had.
     */
    private List<Label> systemActionsLabels;
    private List<Label> employeeActionsLabels;
    /**
     * Kept in a field so bindBreach can remove this same instance from the old breach's path
     * property. A new lambda would not match, and the old breach would go on updating this view.
     */
    private ChangeListener<JcaId> breachPathListener;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // BreachData
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private ObjectProperty<BreachData> breachData =                    new SimpleObjectProperty<BreachData>(null);
    public ObjectProperty<BreachData> breachDataProperty()             { return breachData;   }
    public BreachData getBreachData()                                  { return breachData.get(); }
    public void setBreachData(BreachData breachData, AssessmentData assessmentData) 
        {
        this.assessmentData = assessmentData;
        // Setting null first forces two change events even when the same BreachData is passed
        // again, because the property fires only when the reference changes. bindBreach therefore
        // unbinds the breach as old and then binds it again as new, which recomputes the labels.
        this.breachData.set(null);
        this.breachData.set(breachData);
        // This runs even when breachData is null, whereas the call inside bindBreach only runs for
        // a non-null breach.
        configAccess();
        }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ActionEditor
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public ActionEditor()
        {
        //Load FXML
        new FxmlHelper(this, "/views/actionEditor.fxml") 
            .root(this)
            .controller(this)
            .resources(JcaRes.getBundle())
            .load();

        // Create list of System Action labels
        systemActionsLabels = new ArrayList<>();
        // These labels are only non-null after load() injects them, so the lists must be built
        // after the FXML load.
        systemActionsLabels.add(labelSystemShaping);
        systemActionsLabels.add(labelSystemUndetermined);
        systemActionsLabels.add(labelSystemNA);

        // Create list of Employee Action labels
        employeeActionsLabels = new ArrayList<>();
        employeeActionsLabels.add(labelConsole);
        employeeActionsLabels.add(labelRemedial);
        employeeActionsLabels.add(labelCoach);
        employeeActionsLabels.add(labelPunish);
        employeeActionsLabels.add(labelHelpEmployee);
        employeeActionsLabels.add(labelPersonalPerformance);
        employeeActionsLabels.add(labelBetterChoices);
        employeeActionsLabels.add(labelEmployeeUndetermined);
        employeeActionsLabels.add(labelEmployeeNA);

        // Call bindBreach every time breachData changes
        breachData.addListener((observable, oldValue, newValue) -> bindBreach(oldValue, newValue));

        // Update action lable visibility based on terminal assessment finding
        breachPathListener = (observable, oldValue, newValue) ->
            {
            // The new path value is not used. Each calc method reads the current breachData, so
            // both label groups follow any change of the bound breach's path.
            updateEmployeeActions();
            updateSystemActions();
            };
        }

    /**
     * Empty on purpose: all setup happens in the constructor after load() returns, because the
     * lists and listeners need the injected fields.
     */
    @Override public void initialize(URL location, ResourceBundle resources)
        {
        }

    // Update Controls binding to new BreachData
    protected void bindBreach(BreachData oldValue, BreachData newValue)
        {
        // For the old breach, the label bindings, both two-way bindings and the path listener are
        // all released. After this, text typed into the areas no longer writes into that breach.
        if (oldValue != null)
            {
            breachDescriptionLabel.textProperty().unbind();
            dutyDescriptionLabel.textProperty().unbind();
            findingLabel.textProperty().unbind();

            systemActionTextArea.textProperty().unbindBidirectional(oldValue.systemActionProperty());
            employeeActionTextArea.textProperty().unbindBidirectional(oldValue.employeeActionProperty());
            oldValue.pathProperty().removeListener(breachPathListener);
            }
        if (newValue != null)
            {
            breachDescriptionLabel.textProperty().bind(newValue.descriptionProperty());
            dutyDescriptionLabel.textProperty().bind(newValue.dutyProperty());
            findingLabel.textProperty().bind(newValue.findingProperty());
            
            // With a two-way binding, the text area first takes the breach's current action text,
            // and later edits flow back into the breach.
            systemActionTextArea.textProperty().bindBidirectional(newValue.systemActionProperty());
            employeeActionTextArea.textProperty().bindBidirectional(newValue.employeeActionProperty());
            newValue.pathProperty().addListener(breachPathListener);
            // The labels are computed here once, because the path listener only fires on later
            // path changes.
            updateSystemActions();
            updateEmployeeActions();
            configAccess();
            }
        }
    /**
     * The employee must not be null. The name label then follows the employee's full name in
     * subtitle form.
     */
    public void bindEmployee(EmployeeInfo employee)
        {
        employeeName.textProperty().unbind();
        employeeName.textProperty().bind(employee.fullNameAsSubtitleProperty());
        }

    // Set visibility of system action labels based on employee performance JCA assessment finding
    private void updateSystemActions()
        {
        // setManaged(false) also takes a hidden label out of layout, so hidden choices leave no
        // gap in the box.
        for (Label label : systemActionsLabels)
            {
            label.setVisible(false);
            label.setManaged(false);
            }
        List<Label> enabledLabels = calcEnabledSystemActionLabels();
        for (Label label : enabledLabels)
            {
            label.setVisible(true);
            label.setManaged(true);
            }
        }

    // Set visibility of employee action labels based on employee performance JCA assessment finding
    private void updateEmployeeActions()
        {
        for (Label label : employeeActionsLabels)
            {
            label.setVisible(false);
            label.setManaged(false);
            }
        List<Label> enabledLabels = calcEnabledEmployeeActionLabels();
        for (Label label : enabledLabels)
            {
            label.setVisible(true);
            label.setManaged(true);
            }
        }

    // Return list of system action labels that correspond to the position in the JCA assessment tree
    private List<Label> calcEnabledSystemActionLabels()
        {
        List<Label> list = new ArrayList<>();
        // The terminal type comes from the current path string, and NONE means no end point has
        // been reached. breachData is non-null here, because callers only run while a non-null
        // breach is bound.
        TerminalType tt = TerminalType.get(breachData.get().getPath().getPath()); 
        if (tt == TerminalType.NONE)
            {
            list.add(labelSystemUndetermined);
            return list;
            }

        // The code branches on the first character of the start path. Example: a start of 'A' with
        // type TERMINAL shows only the N/A label, and a start of 'C' shows shaping for any type
        // other than NONE. Any other character leaves the list empty, so no system label is shown.
        switch(breachData.get().getStart().getPath().charAt(0))
            {
            case 'A' :
            case 'B' :
                {
                if (tt == TerminalType.TERMINAL)
                    list.add(labelSystemNA);
                else
                    list.add(labelSystemShaping);
                break;
                }
            case 'C' :
            case 'D' :
            case 'E' :
                {
                list.add(labelSystemShaping);
                break;
                }
            }
        return list;
        }

    // Return list of employee action labels that correspond to the position in the JCA assessment tree
    private List<Label> calcEnabledEmployeeActionLabels()
        {
        List<Label> list = new ArrayList<>();

        TerminalType tt = TerminalType.get(breachData.get().getPath().getPath()); 
        if (tt == TerminalType.NONE)
            {
            // Only the undetermined action is shown while the assessment is not complete
            list.add(labelEmployeeUndetermined);
            return list;
            }

        // Example: with a start of 'B', AT_RISK_BEHAVIOR shows only coach, and RECKLESS_BEHAVIOR
        // or KNOWLEDGE_OF_HARM shows both punish and remedial. Any other non-NONE type shows N/A.
        switch(breachData.get().getStart().getPath().charAt(0))
            { // The first character of the path
            case 'A' :
            case 'B' :
                {
                if (tt == TerminalType.HUMAN_ERROR)
                    {
                    list.add(labelConsole);
                    }
                else if (tt == TerminalType.AT_RISK_BEHAVIOR)
                    {
                    list.add(labelCoach);
                    }
                else if (tt == TerminalType.RECKLESS_BEHAVIOR || tt == TerminalType.KNOWLEDGE_OF_HARM)
                    {
                    list.add(labelPunish);
                    list.add(labelRemedial);
                    }
                else
                    {
                    list.add(labelEmployeeNA);
                    }
                break;
                }
            case 'C' :
                {
                // Only the exact full paths "CN" and "CYN" give N/A. Every other C path shows both
                // the help and the punish labels.
                if (breachData.get().getPath().getPath().equals("CN") || breachData.get().getPath().getPath().equals("CYN"))
                    {
                    list.add(labelEmployeeNA);
                    }
                else
                    {
                    list.add(labelHelpEmployee);
                    list.add(labelPunish);
                    }
                break;
                }
            case 'D' :
                {
                // Only the full path "DNY" gives N/A. The "EY" check below plays the same role for
                // E paths.
                if (breachData.get().getPath().getPath().equals("DNY"))
                    list.add(labelEmployeeNA);
                else
                    {
                    list.add(labelPersonalPerformance);
                    list.add(labelBetterChoices);
                    }
                break;
                }
            case 'E' :
                {
                if (breachData.get().getPath().getPath().equals("EY"))
                    list.add(labelEmployeeNA);
                else
                    {
                    list.add(labelPersonalPerformance);
                    list.add(labelBetterChoices);
                    }
                break; 
                }
            }   
        return list;
        }
        
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // IAssessmentEditor
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override public AssessmentData getAssessment()
        {
        // Returns the assessment passed with the last setBreachData call, or null before any call.
        return this.assessmentData;
        }
    /**
     * A null reason keeps any earlier tooltip. Disabling mainContent disables every control inside
     * the scroll pane, including both text areas. The finish button is not changed here.
     */
    @Override public void setReadOnly(boolean readOnly, String reason)
        {
        butSave.setDisable(readOnly);
        lblReadOnly.setVisible(readOnly);
        if (reason != null)
            lblReadOnly.setTooltip(new Tooltip(reason));
        mainContent.setDisable(readOnly);
        
        // butGotoBreach (Add Another Breach) is hidden when read only
        butGotoBreach.setVisible(!readOnly);
        }
    @Override
    @FXML public void doSave()
        {
        // This @FXML method lets the FXML save button reach the interface's default save.
        IAssessmentEditor.super.doSave();
        }
        
    @FXML public void doGotoBreach()
        {
        // The event is fired on this node and bubbles up the scene graph to any ancestor handling
        // ADD_ANOTHER_BREACH.
        this.fireEvent(new NavigatorEvent(NavigatorEvent.ADD_ANOTHER_BREACH));
        }

    @FXML public void doGotoFinish()
        {
        this.fireEvent(new NavigatorEvent(NavigatorEvent.GOTO_FINISH));
        }

    }
