/*
 * Puts a resizable, word-wrapping text area in an OK/Cancel dialog that the caller shows. The
 * area's text is read only when OK closes the dialog.
 */
package com.oe.common.ui.dialogs;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;

/**
 * Edits a text in a text area. The result is the text on OK, and nothing on Cancel.
 */
public class TextAreaDialog extends Dialog<String> {

    /**
     * @param header shown above the text area; empty for none
     * @param title  window title
     * @param text   initial text
     */
    public TextAreaDialog(String header, String title, String text) {
        TextArea textArea = new TextArea(text);
        textArea.setWrapText(true);
        setTitle(title);
        setHeaderText(header);
        setResizable(true);
        getDialogPane().setContent(textArea);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // OK with an emptied area gives "", not an empty result.
        setResultConverter(button -> button == ButtonType.OK ? textArea.getText() : null);
        // Deferred because the area is not yet in a showing window while the constructor runs.
        Platform.runLater(textArea::requestFocus);
    }
}
