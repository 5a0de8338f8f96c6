/*
 * A read-only JavaFX row that shows one breach's description, duty classification, assessment
 * result and chosen actions as plain text. Values are copied into the labels once rather than
 * bound. Later edits to the same breach therefore appear only when a different breach is set.
 */
package com.oe.jca.ui.navigator;

import com.oe.common.util.FxmlHelper;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;
import com.oe.jca.model.TerminalType;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class ActionRow extends VBox implements Initializable
    {
    @FXML private Label breachDescriptionLabel;
    @FXML private Label breachDutyLabel;
    @FXML private Label breachAssessmentLabel;
    @FXML private Label breachSystemActionLabel;
    @FXML private Label breachEmployeeActionLabel;

    public BreachData getBreachData()                              { return breachData.get(); }
    public ObjectProperty<BreachData> breachDataProperty()         { return breachData;   }
    protected final ObjectProperty<BreachData> breachData =        new SimpleObjectProperty<BreachData>(); 
    public void setBreachData(BreachData breachData) 
        {   
        this.breachData.set(breachData);
        }
    
    public ActionRow(BreachData breachData)
        {
        // The breach is set before the FXML load so that initialize(), which the loader calls
        // after injecting fields, can fill the labels from it. The change listener is added only
        // after load, so this first set does not call bindBreach.
        setBreachData(breachData);
        new FxmlHelper(this, "/views/actionRow.fxml") 
            .root(this)
            .controller(this)
            .resources(JcaRes.getBundle())
            .load();
        this.breachData.addListener(new ChangeListener<BreachData>()
            {
            @Override public void changed(ObservableValue<? extends BreachData> observable, BreachData oldValue, BreachData newValue) 
                {
                bindBreach(oldValue, newValue);
                }
            });
        }
    
    @Override public void initialize(URL location, ResourceBundle resources)
        {
        bindBreach(null, getBreachData());
        }

    // Update Controls binding to new BreachData
    protected void bindBreach(BreachData oldValue, BreachData newValue)
        {
        // A null breach blanks all five labels.
        if (newValue == null)
            {
            breachDescriptionLabel.setText("");
            breachDutyLabel.setText("");
            breachAssessmentLabel.setText("");
            breachSystemActionLabel.setText("");
            breachEmployeeActionLabel.setText("");
            }
        else 
            {
            if (breachDescriptionLabel != null)
                breachDescriptionLabel.setText(newValue.getDescription());

            if (breachDutyLabel != null)
                {
                JcaId start = newValue.getStart();
                String text = "unkown";
                // The duty text is looked up in the resource bundle with a key built from the
                // start path. Example: start path "A" reads "breach.classification.A.normal".
                text = JcaRes.get("breach.classification." + start.getPath() + ".normal");
                breachDutyLabel.setText(text);
                }
            
            if (breachAssessmentLabel != null)
                {
                TerminalType tt = TerminalType.get(newValue.getPath().getPath()); 
                // While the assessment is unfinished (terminal type NONE), the assessment label
                // stays empty instead of showing the path's text.
                breachAssessmentLabel.setText(tt == TerminalType.NONE ? "" : newValue.getPath().getText());
                }
            
            if (breachSystemActionLabel != null)
                {
                String systemAction = newValue.getSystemAction();
                breachSystemActionLabel.setText(systemAction);
                }
            if (breachEmployeeActionLabel != null)
                {
                String employeeAction = newValue.getEmployeeAction();
                breachEmployeeActionLabel.setText(employeeAction);
                }
            }
        }
    }
