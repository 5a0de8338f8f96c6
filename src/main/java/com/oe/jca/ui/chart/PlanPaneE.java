/*
 * Registers seven stages with the inherited addStage, each given a path id and two integers, where
 * every path after "E" extends an earlier path by one Y or N letter.
 */
package com.oe.jca.ui.chart;

import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.JcaId;

import javafx.fxml.Initializable;

public class PlanPaneE extends PlanPane implements Initializable {

  PlanPaneE (AssessmentData assessmentData) {

    super(assessmentData);
  }

  @Override
  protected void createElements() {

    addStage(JcaId.byPath("E"),0,0);

    addStage(JcaId.byPath("EY"),1,0);
    addStage(JcaId.byPath("EN"),0,1);

    addStage(JcaId.byPath("ENN"),0,2);
    addStage(JcaId.byPath("ENY"),1,1);
    addStage(JcaId.byPath("ENYN"),1,2);
    addStage(JcaId.byPath("ENYY"),2,1);
  }

}
