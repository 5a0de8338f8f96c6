/*
 * A JavaFX panel, loaded from its FXML view, that lists one assessment's attachments in an
 * AnnoAttachTable and lets the user view, download, attach or delete them. Setting the assessment
 * triggers bindData, which loads the table with the assessment's annotations and binds the
 * employee name. Button states depend on the table selection and on read-only mode, which is read
 * back from the save button's disabled flag.
 */
package com.oe.jca.ui.navigator;

import com.oe.common.util.FxmlHelper;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.ui.anno.AnnoAttachTable;
import com.oe.jca.ui.employees.IAssessmentEditor;

import java.net.URL;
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
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AttachmentsEditor extends VBox implements Initializable, IAssessmentEditor
    {
    private ObjectProperty<AssessmentData> assessmentData = new SimpleObjectProperty<AssessmentData>(null);
    private AnnoAttachTable table;
    
    @FXML private ScrollPane scroller;
    @FXML HBox buttons;
    @FXML Label employeeName;
    @FXML Button btnView;
    @FXML Button btnDownload;
    @FXML Button btnAttach;
    @FXML Button btnDelete;
    @FXML Button butSave;
    @FXML Label lblReadOnly;

    public AttachmentsEditor()
        {
        // Call bindData whenever assessmentData changes
        assessmentData.addListener(new ChangeListener<AssessmentData>()
            {
            @Override public void changed(ObservableValue<? extends AssessmentData> observable, AssessmentData oldValue, AssessmentData newValue) 
                {
                bindData(oldValue, newValue);
                }
            });
        
        new FxmlHelper(this, "/views/attachmentsEditor.fxml") 
           .root(this)
           .controller(this)
           .resources(JcaRes.getBundle())
           .load();
       
        // The table is created after load so that its node can go into the injected scroller.
        // updateButtons must come after it, because it reads the table's selection and butSave.
        table = new AnnoAttachTable();
        table.addSelectionChangedListener(x->updateButtons());
        updateButtons();
        
        scroller.setContent(table.getTopLevelNode());
        }
    private void updateButtons()
        {
        btnView.setDisable(!table.hasSelection());
        btnDownload.setDisable(!table.hasSelection());
        // Delete stays disabled while butSave is disabled, which is how setReadOnly marks
        // read-only mode. A selection change therefore cannot re-enable delete in read-only mode.
        btnDelete.setDisable(!table.hasSelection() || butSave.isDisable());
        }

    public AssessmentData getAssessmentData()                                       { return assessmentData.get();   }
    public void setAssessmentData(AssessmentData assessmentData) 
        { 
        // Setting null first forces a change event when the same assessment is set again, so the
        // table reloads. bindData ignores the null step.
        this.assessmentData.set(null);
        this.assessmentData.set(assessmentData);    
        }
    
    @Override public void initialize(URL location, ResourceBundle resources) { }

    // Update Controls binding to new assessmentData
    protected void bindData(AssessmentData oldValue, AssessmentData newValue)
        {
        if (newValue != null)
            {
            table.setData(newValue, newValue.getAnnotations());
            
            // getEmployeeInfo() must be non-null, or this line throws.
            employeeName.textProperty().bind(newValue.getEmployeeInfo().fullNameAsSubtitleProperty());
            configAccess();
            }
        }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // IAssessmentEditor
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override public AssessmentData getAssessment()
        {
        return assessmentData.get();
        }
    @Override 
    public void doSave()
        {
        IAssessmentEditor.super.doSave();
        }
    @FXML private void doView()
        {
        table.doView();
        }
    @FXML private void doAttach()
        {
        // The panel must be in a scene, because getScene() supplies the window handed to the
        // table.
        table.doAdd(getScene().getWindow());
        }
    @FXML private void doDownload()
        {
        table.doDownload(getScene().getWindow());
        }
    @FXML private void doDelete()
        {
        table.doDelete();
        }
    @Override
    public void setReadOnly(boolean readOnly, String reason)
        {
        butSave.setDisable(readOnly);
        lblReadOnly.setVisible(readOnly);
        if (reason != null)
            lblReadOnly.setTooltip(new Tooltip(reason));
        btnAttach.setDisable(readOnly);
        // Delete is enabled only when the panel is editable and a row is selected, the same rule
        // updateButtons applies.
        btnDelete.setDisable(readOnly || !table.hasSelection());
        // View and download keep their selection-based state in read-only mode.
        table.setReadOnly(readOnly);
        }
    }
