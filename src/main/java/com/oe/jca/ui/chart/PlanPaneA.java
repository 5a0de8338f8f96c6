/*
 * Builds chart A's grid of fifteen stages, each placed at a row and column, with every parent
 * added before its children so addStage can link the button.
 */
package com.oe.jca.ui.chart;

import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.JcaId;

import javafx.fxml.Initializable;

public class PlanPaneA extends PlanPane implements Initializable {

    /**
     * Package-private, so only code in this package, such as buildPlanPane, can construct it.
     */
    PlanPaneA(AssessmentData assessmentData) {
        super(assessmentData);
    }

    @Override
    protected void createElements() {
        addStage(JcaId.byPath("A"), 0, 0);
        addStage(JcaId.byPath("AY"), 1, 0);
        addStage(JcaId.byPath("AN"), 0, 1);
        addStage(JcaId.byPath("ANY"), 1, 1);
        // Column 2 is never used, and layout sums widths only over used columns, so no empty gap
        // appears.
        addStage(JcaId.byPath("ANN"), 0, 3);
        addStage(JcaId.byPath("ANYY"), 2, 1);
        addStage(JcaId.byPath("ANYN"), 2, 0);
        addStage(JcaId.byPath("ANNN"), 0, 4);
        addStage(JcaId.byPath("ANNY"), 1, 3);
        addStage(JcaId.byPath("ANNYY"), 2, 3);
        addStage(JcaId.byPath("ANNYN"), 1, 4);
        addStage(JcaId.byPath("ANNYNN"), 1, 5);
        addStage(JcaId.byPath("ANNYNY"), 2, 4);
        addStage(JcaId.byPath("ANNYNYY"), 3, 4);
        addStage(JcaId.byPath("ANNYNYN"), 2, 5);
    }


}
