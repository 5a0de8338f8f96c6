/*
 * Static factories that return JavaFX controls with preset spacing, alignment, padding and style
 * classes; the styles themselves are defined in a stylesheet. The clickable labels all go through
 * one helper that sets the hand cursor and the click handler. TimeFilter is meant to be added as a
 * KEY_TYPED filter on a text field.
 */
package com.oe.common.ui;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/**
 * Factories for the small controls the forms share, so they look alike.
 */
public class Forms {

    /**
     * A label showing the image (a classpath path) and the text, calling onClick when clicked.
     */
    public static Label createClickableLabel(String text, String imagePath, EventHandler<? super MouseEvent> onClick) {
        // A new Image is loaded on each call; images are not shared between labels.
        return clickable(new Label(text, new ImageView(new Image(imagePath))), onClick);
    }

    /**
     * Same, with the image scaled to width by height.
     */
    public static Label createClickableLabel(String text, String imagePath, int width, int height,
                                             EventHandler<? super MouseEvent> onClick) {
        ImageView view = new ImageView(new Image(imagePath));
        view.setFitWidth(width);
        view.setFitHeight(height);
        // The fit size acts as a bound: a 32×16 image fitted into 16×16 is shown at 16×8.
        view.setPreserveRatio(true);
        return clickable(new Label(text, view), onClick);
    }

    /**
     * A label showing one glyph of the icon font (style class label-glyphicon).
     */
    public static Label createClickableGlyphiconLabel(String glyph, EventHandler<? super MouseEvent> onClick) {
        Label label = clickable(new Label(glyph), onClick);
        // The glyph is plain text; only the label-glyphicon style class gives it the icon font.
        label.getStyleClass().add("label-glyphicon");
        return label;
    }

    public static Label createHint(String text) {
        Label label = new Label(text);
        // Wrapping makes a long hint break across lines instead of being cut off.
        label.setWrapText(true);
        label.getStyleClass().add("label-hint");
        return label;
    }

    public static Label createTitle(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("label-title");
        return label;
    }

    public static Label createSubtitle(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("label-subtitle");
        return label;
    }

    public static HBox createHBox() {
        // Children are spaced 10 pixels apart and centred vertically on the left.
        HBox box = new HBox(10);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    public static BorderPane createBorderPane() {
        BorderPane pane = new BorderPane();
        pane.setPadding(new Insets(10));
        return pane;
    }

    /**
     * A row for buttons, aligned right.
     */
    public static HBox createControlsBox() {
        HBox box = new HBox(10);
        box.setAlignment(Pos.CENTER_RIGHT);
        return box;
    }

    public static Button createButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("button-blue");
        return button;
    }

    private static Label clickable(Label label, EventHandler<? super MouseEvent> onClick) {
        label.setCursor(Cursor.HAND);
        // setOnMouseClicked replaces any earlier click handler; a null onClick leaves the hand
        // cursor with no action.
        label.setOnMouseClicked(onClick);
        return label;
    }

    /**
     * KEY_TYPED filter for an HH:mm field: lets through digits and ':' up to five characters, and
     * control keys.
     */
    public static class TimeFilter implements EventHandler<KeyEvent> {
        /**
         * Read on every key press for its current length and selection.
         */
        private final TextField field;

        public TimeFilter(TextField field) {
            this.field = field;
        }

        @Override
        public void handle(KeyEvent event) {
            String ch = event.getCharacter();
            // An empty character or a control character such as Backspace or Enter passes without
            // any check.
            if (ch.isEmpty() || Character.isISOControl(ch.charAt(0))) {
                return;
            }
            IndexRange selection = field.getSelection();
            // Selected text is replaced by what is typed: "12:30" with "30" selected and "4" typed
            // gives 5 - 2 + 1 = 4, which is allowed.
            int newLength = field.getLength() - selection.getLength() + ch.length();
            // Only the character set and the length are checked, not the pattern, so "99:99" or
            // ":::::" still gets through.
            if (!ch.matches("[0-9:]+") || newLength > 5) {
                event.consume();
            }
        }
    }
}
