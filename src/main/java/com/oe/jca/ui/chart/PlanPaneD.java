/*
 * Builds chart D's grid of eleven stages at fixed rows and columns, with parents added before
 * children so each button links to an existing stage.
 */
package com.oe.jca.ui.chart;

import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.JcaId;

import javafx.fxml.Initializable;

public class PlanPaneD extends PlanPane implements Initializable {

    PlanPaneD(AssessmentData assessmentData) {
        super(assessmentData);
    }

    @Override
    protected void createElements() {
        addStage(JcaId.byPath("D"), 0, 0);
        // DY sits two rows below its parent, so its line crosses row 1, whose height comes from
        // DNY and DNNY.
        addStage(JcaId.byPath("DY"), 2, 0);
        addStage(JcaId.byPath("DYY"), 3, 0);
        addStage(JcaId.byPath("DYN"), 2, 1);
        addStage(JcaId.byPath("DN"), 0, 1);
        addStage(JcaId.byPath("DNY"), 1, 1);
        addStage(JcaId.byPath("DNN"), 0, 2);
        addStage(JcaId.byPath("DNNY"), 1, 2);
        addStage(JcaId.byPath("DNNYY"), 2, 2);
        addStage(JcaId.byPath("DNNN"), 0, 3);
        addStage(JcaId.byPath("DNNYN"), 1, 3);
    }
}
