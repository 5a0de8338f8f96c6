/*
 * Holds a stage's toolbar. Four toggles for info, attachments, comments and tags share one group,
 * so selecting one deselects the others. There is also an advisor toggle outside the group, kept
 * only for question paths, and left and right buttons that start disabled. ChartStage wires the
 * toggles to its content panes and enables the right button once an answer exists.
 */
package com.oe.jca.ui.chart.components;

import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;

import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;

public class StageToolbar extends HBox {

  private final JcaId path;

  /**
   * Declared before the buttons, so it is already set when their field initializers pass it in.
   */
  private ToggleGroup group = new ToggleGroup();

  ToggleButton btnInfo = new StageToggleButton("\ue195", group);
  ToggleButton btnAttach = new StageToggleButton("\ue063", group);
  ToggleButton btnComments = new StageToggleButton("\ue310", group);
  ToggleButton btnTags = new StageToggleButton("\ue067", group);
  ToggleButton btnAdvisor = new ToggleButton("\ue544");
  Button btnLeft = new Button("");
  Button btnRight = new Button("");

  public StageToolbar(JcaId path) {

    super();
    this.path = path;
    getStyleClass().add("toolbar");

    getChildren().addAll(btnLeft, btnInfo, btnAttach, btnComments, btnTags, btnAdvisor, btnRight);

    // Non-question stages lose the advisor toggle, but the button object still exists.
    if (!path.isQuestion()) {
      getChildren().remove(btnAdvisor);
    }

    // Swapping the "button" style class for "toggle-button" gives the plain buttons the same
    // styling as the toggles beside them.
    btnLeft.getStyleClass().remove("button");
    btnLeft.getStyleClass().add("toggle-button");
    btnLeft.getStyleClass().add("left");

    btnRight.getStyleClass().remove("button");
    btnRight.getStyleClass().add("toggle-button");
    btnRight.getStyleClass().add("right");

    btnAdvisor.getStyleClass().add("advisor-button");

    btnLeft.setDisable(true);
    btnRight.setDisable(true);

  }

  public void setBreachData(BreachData breachData) {
  }

  private class StageToggleButton extends ToggleButton {

    /**
     * Joining the shared group makes this button mutually exclusive with the other pane toggles.
     */
    StageToggleButton(String s, ToggleGroup group) {

      super(s);
      setToggleGroup(group);
    }

    // a selected button stays selected when clicked again
    @Override
    public void fire() {
      if (!isSelected()) {
        super.fire();
      }
    }
  }
}
