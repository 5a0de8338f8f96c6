/*
 * Shows a stage's text and, for question paths, a No/Yes toggle pair that asks the plan pane to
 * add the no or yes branch for the owning stage. The owning stage adds and removes the button row
 * through showButtons and hideButtons, and the row starts hidden.
 */
package com.oe.jca.ui.chart.components;

import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;
import com.oe.jca.ui.chart.PlanPane;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class InfoPane extends VBox {

  HBox buttons = new HBox();
  private final ToggleButton yesButton = new ToggleButton(JcaRes.get("editor.node.yes"));
  private final ToggleButton noButton = new ToggleButton(JcaRes.get("editor.node.no"));

  JcaId path;
  private BreachData breachData;

  public InfoPane(JcaId path, PlanPane planPane, ChartStage stage) {

    super();

    this.path = path;
    getStyleClass().add("info-pane");

    Label lbl = new Label(path.getText());
    lbl.getStyleClass().add("info-label");

    // The label takes extra height first, and the spacer grows only after that, which pushes the
    // buttons toward the bottom.
    setVgrow(lbl, Priority.ALWAYS);
    getChildren().add(lbl);

    if (path.isQuestion()) {

      VBox spacer = new VBox();
      getChildren().add(spacer);
      setVgrow(spacer, Priority.SOMETIMES);
      buttons.setAlignment(Pos.CENTER_LEFT);
      buttons.setSpacing(20);
      buttons.getChildren().addAll(noButton, yesButton);

      // The yes click is consumed so it does not travel further; the no click is not consumed.
      yesButton.setOnAction(e -> {
        planPane.addYesPath(stage);
        e.consume();
      });
      noButton.setOnAction(e -> planPane.addNoPath(stage));

      hideButtons();
    }
  }

  public void setBreachData(BreachData breachData) {
    this.breachData = breachData;
  }

  void showButtons() {
    getChildren().add(buttons);
  }

  void hideButtons() {
    getChildren().remove(buttons);
  }

  /**
   * "Y" selects yes and "N" selects no; any other value, such as an empty string, clears both.
   * answer must not be null.
   */
  void setAnswer(String answer) {

    yesButton.setSelected(answer.equals("Y"));
    noButton.setSelected(answer.equals("N"));
  }

  /**
   * Hidden buttons still take up layout space, so the pane keeps the same layout in read-only
   * mode.
   */
  public void setReadOnly(boolean readOnly) {

    yesButton.setVisible(!readOnly);
    noButton.setVisible(!readOnly);
  }
}
