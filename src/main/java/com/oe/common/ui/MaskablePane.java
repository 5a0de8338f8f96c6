/*
 * Stacks the content under a dimmed mask that stays hidden until setMaskEnabled shows it with its
 * progress indicator and optional text. Both setters lead to the two-argument method, which
 * updates the text and the visibility together.
 */
package com.oe.common.ui;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Wraps content with a mask that, while enabled, covers it, blocks input and shows a progress
 * indicator with an optional text.
 */
public class MaskablePane extends StackPane {
    private final VBox mask = new VBox(10);
    private final Label maskText = new Label();

    public MaskablePane(Node content) {
        mask.setAlignment(Pos.CENTER);
        mask.setStyle("-fx-background-color: rgba(0, 0, 0, 0.3);");
        maskText.setStyle("-fx-text-fill: white; -fx-font-size: 14px;");
        // An empty text takes no room, so the indicator stays centred.
        maskText.managedProperty().bind(maskText.textProperty().isNotEmpty());
        mask.getChildren().addAll(new ProgressIndicator(), maskText);
        mask.setVisible(false);
        // Order matters: StackPane paints later children on top, so the mask is added after the
        // content to cover it.
        getChildren().addAll(content, mask);
    }

    public void setMaskEnabled(boolean enabled) {
        // Clears any earlier text, so the mask shows the indicator alone.
        setMaskEnabled(enabled, "");
    }

    /**
     * @param text shown under the indicator; empty or null for none
     */
    public void setMaskEnabled(boolean enabled, String text) {
        // Null becomes "" so the managed binding sees an empty text and the label takes no room.
        maskText.setText(text == null ? "" : text);
        mask.setVisible(enabled);
    }
}
