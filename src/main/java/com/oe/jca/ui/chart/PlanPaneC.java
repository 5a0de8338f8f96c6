/*
 * Builds chart C's grid of nine stages at fixed rows and columns. Parents come before children,
 * which addStage needs when it links each button.
 */
package com.oe.jca.ui.chart;

import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.JcaId;

import javafx.fxml.Initializable;

public class PlanPaneC extends PlanPane implements Initializable {

    PlanPaneC(AssessmentData assessmentData) {
        super(assessmentData);
    }

    @Override
    protected void createElements() {
        addStage(JcaId.byPath("C"), 0, 0);
        addStage(JcaId.byPath("CN"), 1, 0);
        addStage(JcaId.byPath("CY"), 0, 1);
        addStage(JcaId.byPath("CYN"), 1, 1);
        addStage(JcaId.byPath("CYY"), 0, 2);
        addStage(JcaId.byPath("CYYN"), 0, 3);
        addStage(JcaId.byPath("CYYNN"), 0, 4);
        addStage(JcaId.byPath("CYYNY"), 1, 3);
        addStage(JcaId.byPath("CYYY"), 1, 2);
    }
}
