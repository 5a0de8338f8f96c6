/*
 * Builds a fixed home view: a centred logo above two buttons that open the quick-start guide and
 * the tutorial, and a version link at the bottom right that asks the app control service to check
 * what's new. The whole layout is built once in the constructor, and every workspace lifecycle
 * callback is empty, so loading or unloading this view changes nothing. Each click looks up
 * JCAAppControlService at the moment of the click instead of keeping a reference to it.
 */
package com.oe.jca.ui.navigator;

import com.oe.common.framework.workspace.IWorkspaceController;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.JcaConst;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;

import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NothingEditor extends BorderPane implements IWorkspaceController {
  private static final Logger log = LoggerFactory.getLogger(NothingEditor.class);

  public NothingEditor() {
    // center pane content
    VBox vBox = new VBox();
    vBox.setAlignment(Pos.CENTER);
    vBox.setSpacing(20);
    // A string with no URL scheme is resolved by JavaFX's Image as a classpath resource, so this
    // image must be packaged with the application.
    ImageView imageView = new ImageView(new Image("image/name_and_logo_trim.png"));

    // Both buttons share this one inline style, so they look alike, and the minimum width keeps
    // them the same size when their labels differ in length.
    String style = "-fx-font-family: Roboto Light; -fx-font-size: 10pt; " +
        "-fx-background-color: #0073BC; " +
        "-fx-text-fill: #FFFFFF; " +
        "-fx-min-width: 130px; -fx-min-height: 20px;" +
        "-fx-background-radius: 0px;" +
        "-fx-border-radius: 0px;";

    Button btnTutorial = new Button(JcaRes.get("home.tutorial.text"));
    btnTutorial.setStyle(style);
    btnTutorial.setOnAction((event) -> {
      // The service is fetched on each click, so the button needs nothing from the service while
      // the pane is being built.
      JCAAppControlService service = ServiceUtil.get(JCAAppControlService.class);
      service.showQuickStartTutorial();
    });

    Button btnGuide = new Button(JcaRes.get("home.guide.text"));
    btnGuide.setStyle(style);
    btnGuide.setOnAction((event) -> {
      JCAAppControlService service = ServiceUtil.get(JCAAppControlService.class);
      service.showQuickStartGuide();
    });

    // The guide button comes first, so it sits to the left of the tutorial button.
    HBox hBox = new HBox(btnGuide, btnTutorial);
    hBox.setSpacing(15);
    hBox.setAlignment(Pos.CENTER);

    vBox.getChildren().addAll(imageView, hBox);

    setCenter(vBox);

    // bottom pane content
    HBox bottom = new HBox();
    bottom.setAlignment(Pos.CENTER_RIGHT);

    // The resource pattern is given two arguments in this order, the external version and then the
    // build, so the pattern's format specifiers must follow that order.
    String textExternalVersiion = String.format(JcaRes.get("home.version.full"), JcaConst.EXTERNAL_VERSION_CURRENT, JcaConst.SOFTWARE_BUILD);
    Hyperlink lblVersion = new Hyperlink(textExternalVersiion);
    lblVersion.setStyle("-fx-padding: 5");
    lblVersion.setOnAction((event) -> {
      JCAAppControlService srv = ServiceUtil.get(JCAAppControlService.class);
      srv.checkWhatsNew(true);
    });
    bottom.getChildren().add(lblVersion);
    setBottom(bottom);
  }

  @Override
  public void setManager(WorkspaceManager workspaceManager) {

  }

  @Override
  public void setRoot(Parent root) {

  }

  @Override
  public void onBeforeLoad() {

  }

  @Override
  public void onAfterLoad(Pane pane) {

  }

  @Override
  public void onBeforeUnload() {

  }

  @Override
  public void onAfterUnload() {

  }

  /**
   * The pane serves as its own workspace controller.
   */
  public IWorkspaceController getWorkspaceController() {
    return this;
  }

  public void initialize() {

  }
}
