/*
 * Builds a popup panel for one id, with tabs for definition, example and explanation text looked
 * up from the resource bundle, plus a video tab when a video file for the id can be loaded. The
 * pane puts itself inside a Group, and that Group is what callers place in a tooltip. setScale
 * applies a transform that the Group's bounds take into account. show and close are meant for the
 * tooltip's showing and hiding events; they start and stop the player, so video plays only while
 * the tooltip is up and the video tab is selected.
 */
package com.oe.jca.ui.chart.components;

import com.oe.common.ui.Forms;
import com.oe.jca.bundles.JcaRes;

import java.io.File;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.transform.Scale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvisorPane extends VBox {

  private static final Logger log = LoggerFactory.getLogger(AdvisorPane.class);

  /**
   * A Group's bounds include its children's transforms, so the tooltip holding this Group grows
   * with the scale set on the pane.
   */
  private final Group zoomGroup = new Group();
  private double scale;
  private Tooltip tooltip;
  private Tab videoTab;
  private MediaPlayer player;
  private MediaView mediaView;

  /**
   * Sets up a tooltip that shows only this pane as its graphic and plays or stops the video as the
   * tooltip shows or hides; the tooltip closes on Escape or on a click outside it.
   */
  public static AdvisorPane createNew(String id) {

    final Tooltip tooltip = new Tooltip();
    tooltip.getStyleClass().add("advisor-tooltip");
    tooltip.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

    AdvisorPane pane = new AdvisorPane(id, tooltip);
    pane.setPrefSize(300, 300);

    tooltip.setOnShowing(e -> pane.show());
    tooltip.setOnHiding(e -> pane.close());

    tooltip.setGraphic(pane.getContent());
    tooltip.setAutoHide(true);
    tooltip.setHideOnEscape(true);

    return pane;
  }

  public Tooltip getTooltip() {
    return tooltip;
  }

  private String id;

  public AdvisorPane(String id, Tooltip tooltip) {

    super();
    this.id = id;
    this.tooltip = tooltip;
    getStyleClass().add("advisor");
    setMaxSize(300, 300);
    setAlignment(Pos.TOP_CENTER);
    setFillWidth(true);
    // The pane adds itself to the group here, so getContent returns a usable node as soon as
    // construction ends.
    zoomGroup.getChildren().add(this);

    // The header must be added first so that the close row sits above the tab pane in this VBox.
    createHeader();
    createContents();
  }

  /**
   * Any earlier scale is cleared before the new one is applied, so repeated calls replace the zoom
   * rather than multiply it; the pivot at 0,0 keeps the top-left corner fixed.
   */
  public void setScale(double scale) {

    this.scale = scale;
    getTransforms().clear();
    getTransforms().add(new Scale(this.scale, this.scale, 0, 0));
  }

  public Node getContent() {
    return zoomGroup;
  }

  private void createHeader() {

    HBox box = new HBox();
    box.setAlignment(Pos.CENTER_RIGHT);

    // Hiding the tooltip fires its hiding handler, which is where the video gets stopped.
    Label label = Forms.createClickableGlyphiconLabel("\ue208", e -> tooltip.hide());
    box.getChildren().add(label);

    box.setPadding(Insets.EMPTY);
    getChildren().add(box);
  }

  private void createContents() {

    TabPane tabPane = new TabPane();
    tabPane.setSide(Side.BOTTOM);
    tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
    tabPane.getTabs().addAll(createDefinitionTab(), createExampleTab(), createExplanationTab());

    // The video tab is added only when createVideo succeeded, so a missing or unreadable file just
    // leaves three text tabs.
    videoTab = createVideoTab();
    if (videoTab != null) {
      tabPane.getTabs().add(videoTab);
    }

    getChildren().add(tabPane);
    VBox.setVgrow(tabPane, Priority.ALWAYS);
  }

  private Tab createVideoTab() {

    if (createVideo()) {

      Tab tab = new Tab(JcaRes.get("advisor.video"));
      tab.setContent(mediaView);

      // player is set here because this listener exists only when createVideo returned true;
      // leaving the tab stops playback, and stop rather than pause makes a later visit start from
      // the beginning.
      tab.selectedProperty().addListener((observable, oldValue, newValue) -> {
        if (newValue) {
          player.play();
        } else {
          player.stop();
        }
      });

      return tab;
    } else {
      return null;
    }
  }

  private Tab createExplanationTab() {

    Tab tab = new Tab(JcaRes.get("advisor.explanation"));
    // If the bundle lookup throws, the tab gets an empty label, so a missing text does not stop
    // the pane from being built.
    try {
      Label label = new Label(JcaRes.get("jcaid.expl." + id));
      label.setWrapText(true);
      tab.setContent(label);
    } catch (Exception ex) {
      tab.setContent(new Label(""));
    }

    return tab;
  }

  private Tab createExampleTab() {

    Tab tab = new Tab(JcaRes.get("advisor.example"));
    try {
      Label label = new Label(JcaRes.get("jcaid.example." + id));
      label.setWrapText(true);
      tab.setContent(label);
    } catch (Exception ex) {
      tab.setContent(new Label(""));
    }

    return tab;
  }

  private Tab createDefinitionTab() {

    Tab tab = new Tab(JcaRes.get("advisor.definition"));
    try {
      Label label = new Label(JcaRes.get("jcaid.def." + id));
      label.setWrapText(true);
      tab.setContent(label);
    } catch (Exception ex) {
      tab.setContent(new Label(""));
    }

    return tab;
  }

  public boolean createVideo() {

    // The file name comes from the bundle key "jcaid.video." plus the id and is resolved under
    // conf/videos in the working directory. For example, id "E" uses the value of key
    // "jcaid.video.E".
    final String name = System.getProperty("user.dir") + File.separator + "conf/videos/" + JcaRes.get("jcaid.video." + id);
    File file = new File(name);

    try {

      // Returns false without creating a player when the file is absent; player and mediaView are
      // set only on the path that returns true.
      if (!file.exists()) {
        log.warn("Couldn't find Advisor video file: " + file.toURI().toString());
        return false;
      }

      final Media media = new Media(file.toURI().toString());

      player = new MediaPlayer(media);

      mediaView = new MediaView();
      // The view follows the pane's width minus 10 and keeps its aspect ratio, so the video
      // shrinks or grows with the pane.
      mediaView.fitWidthProperty().bind(widthProperty().subtract(10));
      mediaView.setOnError(e -> log.error("Error trying to open video file: " + name + ", " + e.toString()));

      mediaView.setMediaPlayer(player);
      mediaView.setPreserveRatio(true);

      return true;

    } catch (Exception ex) {
      log.warn("Couldn't load Advisor video file: " + file.toURI().toString(), ex);
      return false;
    }
  }

  /**
   * player is null when no video was loaded, so there is nothing to stop.
   */
  public void close() {
    if (player != null) {
      player.stop();
    }
  }

  public void show() {
    // Playback resumes only if the user left the video tab selected; a non-null videoTab means
    // createVideo succeeded, so player is set.
    if (videoTab != null && videoTab.isSelected()) {
      player.play();
    }
  }
}
