/*
 * Shows the report for one AssessmentData in an anchor pane whose view is loaded from FXML.
 * setInvestigation stores the new data in the property and then swaps in a freshly built
 * ReportPane that fills the editor, and generates it. Each change of the property is passed to
 * bindReport, which does nothing here. getAssessment reads the same property, and setReadOnly
 * ignores its arguments.
 */
package com.oe.jca.ui.navigator;

import com.oe.common.util.FxmlHelper;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.ui.ReportPane;
import com.oe.jca.ui.employees.IAssessmentEditor;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;

public class ReportEditor extends AnchorPane implements Initializable, IAssessmentEditor {
  /**
   * Holds the current assessment. It starts as null, and getInvestigation and getAssessment both
   * read it.
   */
  private ObjectProperty<AssessmentData> investigation = new SimpleObjectProperty(null);
  private ReportPane reportPane;

  public ObjectProperty<AssessmentData> investigationProperty() {
    return investigation;
  }

  public AssessmentData getInvestigation() {
    return investigation.get();
  }

  public void setInvestigation(AssessmentData investigation) {
    // A property only notifies listeners when its value changes, so setting null first makes
    // bindReport run even when the same object is passed again: it sees (old, null) and then
    // (null, new).
    this.investigation.set(null);
    this.investigation.set(investigation);
    // A new ReportPane is built on every call and is given this editor as well as the data; it
    // takes the place of the one before.
    getChildren().remove(reportPane);
    reportPane = new ReportPane(investigation, this);
    if(reportPane != null) {
      getChildren().addAll(reportPane);
      // Zero anchors on all four sides stretch the report pane to fill the editor.
      AnchorPane.setTopAnchor(reportPane, 0.0);
      AnchorPane.setLeftAnchor(reportPane, 0.0);
      AnchorPane.setBottomAnchor(reportPane, 0.0);
      AnchorPane.setRightAnchor(reportPane, 0.0);
      // The report is generated only after the pane has been added and anchored.
      reportPane.generate();
    }
  }

  public ReportEditor() {
    // The FXML is loaded with this object as both root and controller. The listener below is added
    // only after the load, so nothing done during the load reaches bindReport.
    FxmlHelper fxmlHelper = new FxmlHelper(this, "/views/reportEditor.fxml");
    fxmlHelper.root(this).controller(this).resources(JcaRes.getBundle()).load();

    investigation.addListener(new ChangeListener<AssessmentData>() {
      @Override
      public void changed(ObservableValue<? extends AssessmentData> observable, AssessmentData oldValue, AssessmentData newValue) {
        bindReport(oldValue, newValue);
      }
    });
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
  }

  protected void bindReport(AssessmentData oldValue, AssessmentData newValue) {

  }

  @Override
  public AssessmentData getAssessment() {
    return investigation.get();
  }

  @Override
  public void setReadOnly(boolean readOnly, String reason) {

  }
}
