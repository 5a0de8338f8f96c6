/*
 * Builds chart B's grid of eleven stages at fixed rows and columns. Each parent id is added before
 * its children so addStage can link each button to an existing stage.
 */
package com.oe.jca.ui.chart;

import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.JcaId;

import javafx.fxml.Initializable;

public class PlanPaneB extends PlanPane implements Initializable {

    PlanPaneB(AssessmentData assessmentData) {
        super(assessmentData);
    }

    @Override
    protected void createElements() {
        addStage(JcaId.byPath("B"), 0, 0);
        addStage(JcaId.byPath("BN"), 1, 0);
        addStage(JcaId.byPath("BY"), 0, 1);
        addStage(JcaId.byPath("BYN"), 1, 1);
        addStage(JcaId.byPath("BYY"), 0, 2);
        addStage(JcaId.byPath("BYYN"), 1, 2);
        addStage(JcaId.byPath("BYYY"), 0, 3);
        addStage(JcaId.byPath("BYYYN"), 0, 4);
        addStage(JcaId.byPath("BYYYNN"), 0, 5);
        addStage(JcaId.byPath("BYYYNY"), 1, 4);
        addStage(JcaId.byPath("BYYYY"), 1, 3);
    }
}
