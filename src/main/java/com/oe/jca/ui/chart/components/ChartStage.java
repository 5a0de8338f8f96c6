/*
 * Shows one stage of the plan chart: a content area that switches between info, notes, tags and
 * attachments panes, chosen by toolbar toggle buttons, plus an outcome label when the bundle has
 * one for the path. setCurrent switches the stage between a small unselected look and an enlarged
 * selected look that adds the toolbar, shows the answer buttons and makes the following yes/no
 * buttons clickable. setBreachData must be called before setCurrent, because setCurrent reads the
 * stored breach data. For question paths the advisor toggle opens an AdvisorPane in a tooltip
 * placed beside the stage.
 */
package com.oe.jca.ui.chart.components;

import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;
import com.oe.jca.ui.anno.AttachmentsPane;
import com.oe.jca.ui.anno.NotesPane;
import com.oe.jca.ui.anno.TagsPane;
import com.oe.jca.ui.chart.PlanPane;

import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class ChartStage extends VBox {

  public static final int SELECTED_CHART_WIDTH = 300;
  public static final int SELECTED_CHART_HEIGHT = 300;

  /**
   * Size of the content area while the stage is not current; setCurrent swaps between this and the
   * selected size.
   */
  static final int CHART_WIDTH = 150;
  static final int CHART_HEIGHT = 150;

  private final JcaId path;
  private final AssessmentData assessmentData;
  private final PlanPane planPane;
  private BreachData breachData;

  private boolean current;
  /**
   * Remembers the pane shown before the last switch, so that selecting the stage again can restore
   * what the user last had open.
   */
  private Node previousPane;
  private Node currentPane;
  private final StackPane contents = new StackPane();

  private final StageToolbar toolbar;
  private final InfoPane infoPane;
  private final NotesPane notesPane;
  private final TagsPane tagsPane;
  private AttachmentsPane attachmentsPane;
  private AdvisorPane advisorPane;

  private boolean readOnly = false;



  public ChartStage(AssessmentData assessmentData, JcaId path, PlanPane planPane) {

    super();
    this.assessmentData = assessmentData;
    this.planPane = planPane;
    this.path = path;
    getStyleClass().add("stage");
    setAlignment(Pos.CENTER);

    if (path.isQuestion()) {
      contents.getStyleClass().add("question");
    } else {
      contents.getStyleClass().add("assessment");
    }
    contents.setPrefSize(CHART_WIDTH, CHART_HEIGHT);
    contents.setMaxSize(CHART_WIDTH, CHART_HEIGHT);

    toolbar = new StageToolbar(path);
    initToolbar();

    infoPane = new InfoPane(path, planPane, this);
    notesPane = new NotesPane(null);
    tagsPane = new TagsPane(assessmentData);
    attachmentsPane = new AttachmentsPane(assessmentData, null);

    getChildren().addAll(contents);

    // The outcome label is added only when the bundle has a key "jcaid." plus path plus ".out";
    // its width follows the stage width minus 10.
    if (JcaRes.getBundle().containsKey("jcaid." + path.getPath() + ".out")) {
      String s = JcaRes.get("jcaid." + path.getPath() + ".out");
      Label lbl = new Label(s);
      lbl.getStyleClass().add("outcome-label");
      lbl.prefWidthProperty().bind(widthProperty().subtract(10));
      getChildren().add(lbl);
    }

    setVgrow(contents, Priority.ALWAYS);
    // Runs last because the button handlers read the pane fields when they run; firing the info
    // toggle selects it and shows infoPane as the first content.
    toolbar.btnInfo.fire();
  }

  private void initToolbar() {

    setFillWidth(true);

    toolbar.btnInfo.setOnAction(e -> setContent(infoPane));
    toolbar.btnComments.setOnAction(e -> setContent(notesPane));
    toolbar.btnTags.setOnAction(e -> setContent(tagsPane));
    toolbar.btnAttach.setOnAction(e -> setContent(attachmentsPane));

    final Tooltip tooltip = new Tooltip();
    tooltip.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    // The advisor pane is created once and reused, so the first id passed to getAdvisorPane fixes
    // its content.
    tooltip.setOnShowing(e -> getAdvisorPane(getPath().getPath(), tooltip).show());
    tooltip.setOnHiding(e -> getAdvisorPane(getPath().getPath(), tooltip).close());

    tooltip.setAutoHide(true);
    tooltip.setHideOnEscape(true);
    // Keeps the advisor toggle in step with the tooltip, so closing by Escape or auto-hide also
    // deselects the button.
    tooltip.showingProperty().addListener((observable, oldValue, newValue) -> toolbar.btnAdvisor.setSelected(newValue));

    toolbar.btnAdvisor.setOnAction(e -> {
      if (toolbar.btnAdvisor.isSelected()) {

        tooltip.setGraphic(getAdvisorPane(getPath().getPath(), tooltip).getContent());

        Bounds bounds = contents.localToScreen(contents.getBoundsInLocal());

        // The advisor pane takes the unscaled size of the content area and is then zoomed by the
        // plan's two scale factors combined.
        getAdvisorPane(getPath().getPath(), tooltip).setPrefWidth(contents.getBoundsInLocal().getWidth());
        getAdvisorPane(getPath().getPath(), tooltip).setPrefHeight(contents.getBoundsInLocal().getHeight());
        getAdvisorPane(getPath().getPath(), tooltip).setScale(planPane.getScale() * planPane.getFixedScale());

        // show to the right of the stage if it fits in the scene, otherwise to the left
        if (contents.localToScene(contents.getBoundsInLocal()).getMaxX() + contents.getBoundsInLocal().getWidth() <= planPane.getScene().getWidth()) {
          // The tooltip is placed in screen coordinates at the right edge of the content area, 7
          // units per plan-scale step below its top.
          tooltip.show(this, bounds.getMaxX(), bounds.getMinY() + 7 * planPane.getScale());
        } else {

          // Shifts left by twice the stage width, less a small margin. For example, with maxX 600,
          // width 150 and scale 1 this gives 600 - 300 + 15 = 315, so the popup covers the area
          // left of the stage.
          tooltip.show(this, (bounds.getMaxX() - 2 * bounds.getWidth() + 15 * planPane.getScale()), bounds.getMinY() + 7 * planPane.getScale());
        }

      } else {
        tooltip.hide();
      }
    });
  }

  private AdvisorPane getAdvisorPane(String id, Tooltip tooltip) {
    if (advisorPane == null) {
      advisorPane = new AdvisorPane(id, tooltip);
    }
    return advisorPane;
  }

  /**
   * Firing a selected ToggleButton deselects it and runs its action, which hides the tooltip;
   * nothing happens when the advisor is already closed.
   */
  public void hideAdvisor() {
    if (toolbar.btnAdvisor.isSelected()) {
      toolbar.btnAdvisor.fire();
    }
  }

  public void setBreachData(BreachData breachData) {

    this.breachData = breachData;
    infoPane.setBreachData(breachData);

    notesPane.setNotes(breachData.getOrCreate(path).getNotes());
    tagsPane.setTags(breachData.getOrCreate(path).getTags());
    attachmentsPane.setAnnotations(breachData.getOrCreate(path));

    toolbar.setBreachData(breachData);
  }

  public JcaId getPath() {
    return path;
  }

  public PlanPane getPlanPane() {
    return planPane;
  }

  /**
   * Only one pane is in the stack at a time; the swap also records the outgoing pane for
   * setCurrent.
   */
  private void setContent(Node pane) {

    previousPane = currentPane;
    currentPane = pane;

    contents.getChildren().clear();
    contents.getChildren().add(pane);
  }

  public boolean isCurrent() {
    return current;
  }

  public void setCurrent(boolean current) {

    // Returning on no change stops the "current" style class and the toolbar from being added
    // twice.
    if (this.current == current) {
      return;
    }

    this.current = current;

    if (current) {

      // Deselecting always sets infoPane as the content, so previousPane then holds the pane the
      // user had open, and that pane is restored here. On the first selection previousPane is
      // still null and info stays.
      if (previousPane != null) {
        setContent(previousPane);
      }
      getStyleClass().add("current");
      contents.setPrefSize(SELECTED_CHART_WIDTH, SELECTED_CHART_HEIGHT);
      contents.setMaxSize(SELECTED_CHART_WIDTH, SELECTED_CHART_HEIGHT);

      // The toolbar is inserted above the contents only while the stage is current.
      getChildren().add(0, toolbar);
      infoPane.showButtons();
      infoPane.setAnswer(breachData.getAnswerTo(path));


    } else {

      setContent(infoPane);
      getChildren().remove(toolbar);
      getStyleClass().remove("current");
      contents.setPrefSize(CHART_WIDTH, CHART_HEIGHT);
      contents.setMaxSize(CHART_WIDTH, CHART_HEIGHT);
      infoPane.hideButtons();

    }

    // The next stage's yes/no buttons can be clicked only on the current stage when it is not
    // read-only; the readOnly value used is the one set at the time of this call.
    planPane.getNextYesNoButtons(getPath().getPath()).forEach(b -> b.setClickable(current && !readOnly));

    // The forward button stays disabled until this stage has a recorded answer, that is, while the
    // answer string is empty.
    toolbar.btnRight.setDisable(breachData.getAnswerTo(path).isEmpty());
  }


  /**
   * Passes the flag on to each child pane; the yes/no clickability is updated only on the next
   * setCurrent change.
   */
  public void setReadOnly(boolean readOnly) {

    this.readOnly = readOnly;

    infoPane.setReadOnly(readOnly);
    notesPane.setReadOnly(readOnly);
    tagsPane.setReadOnly(readOnly);
    attachmentsPane.setReadOnly(readOnly);
  }
}
