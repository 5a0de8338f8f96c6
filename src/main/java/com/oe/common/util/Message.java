/*
 * Builds every box through create. Boxes without an answer go to inform, which reposts itself onto
 * the FX thread when needed and returns at once. Confirmations are shown with showAndWait, and the
 * chosen button is reduced to a boolean or a ButtonData.
 */
package com.oe.common.util;

import com.oe.common.bundles.Res;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;

/**
 * Modal message boxes. The ones that return an answer must be called on the FX thread; the others
 * may be called from any thread and are then shown later on the FX thread.
 */
public class Message {

    public static void error(String text) {
        // Uses the default error title and no header.
        error(Res.get("message.title.error"), text);
    }

    public static void error(String title, String msg) {
        error(title, null, msg);
    }

    public static void error(String title, String header, String msg) {
        inform(AlertType.ERROR, title, header, msg, null);
    }

    /**
     * Shows msg followed by the message of the task's exception, if it has one.
     */
    public static void error(Worker<?> task, String msg) {
        Throwable ex = task.getException();
        // Example: msg "Save failed" with an exception message "disk full" shows both on two
        // lines. A task without an exception shows msg alone.
        error(Res.get("message.title.error"), join(msg, ex == null ? null : ex.getMessage()));
    }

    public static void info(String title, String msg) {
        info(title, null, msg);
    }

    public static void info(String title, String header, String msg) {
        inform(AlertType.INFORMATION, title, header, msg, null);
    }

    /**
     * Shows msg and the exception's message, with its stack trace as expandable details.
     */
    public static void exception(String msg, Throwable t) {
        StringWriter trace = new StringWriter();
        // t must not be null. The whole trace goes into the expandable details, while the body
        // keeps only the two messages.
        t.printStackTrace(new PrintWriter(trace));
        inform(AlertType.ERROR, Res.get("message.title.internal.error"), null, join(msg, t.getMessage()),
                trace.toString());
    }

    /**
     * @return true when the user chose OK
     */
    public static boolean confirm(String title, String msg) {
        return confirm(title, null, msg);
    }

    public static boolean confirm(String title, String header, String msg) {
        Alert alert = create(AlertType.CONFIRMATION, title, header, msg);
        // Closing the window or choosing Cancel gives false.
        return alert.showAndWait().filter(button -> button == ButtonType.OK).isPresent();
    }

    /**
     * @return true when the user chose a button whose data is OK_DONE
     */
    public static boolean customConfirm(String title, String header, String text, ButtonType... buttons) {
        Alert alert = create(AlertType.CONFIRMATION, title, header, text);
        // The given buttons replace the default OK and Cancel.
        alert.getButtonTypes().setAll(buttons);
        // Only the button data counts: ButtonType.OK qualifies, while ButtonType.YES carries YES
        // and gives false.
        return isOkDone(alert.showAndWait());
    }

    public static boolean customConfirm(String title, String header, String text, int width, int height,
                                        ButtonType... buttons) {
        Alert alert = create(AlertType.CONFIRMATION, title, header, text);
        alert.getButtonTypes().setAll(buttons);
        // Size in pixels. Resizing is allowed so that long text can be read.
        alert.getDialogPane().setPrefSize(width, height);
        alert.setResizable(true);
        return isOkDone(alert.showAndWait());
    }

    /**
     * @return YES, NO, or CANCEL_CLOSE (also when the dialog is closed)
     */
    public static ButtonData yesNoCancel(String title, String msg) {
        Alert alert = create(AlertType.CONFIRMATION, title, null, msg);
        alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
        // With CANCEL among the buttons, closing the window also reports CANCEL_CLOSE. orElse
        // covers an empty result.
        return alert.showAndWait().map(ButtonType::getButtonData).orElse(ButtonData.CANCEL_CLOSE);
    }

    /**
     * msg and detail on separate lines, leaving out whichever is empty.
     */
    private static String join(String msg, String detail) {
        // Examples: ("Save failed", "disk full") gives "Save failed\ndisk full", ("", "disk full")
        // gives "disk full", and (null, null) gives null.
        if (detail == null || detail.isEmpty()) {
            return msg;
        }
        return msg == null || msg.isEmpty() ? detail : msg + "\n" + detail;
    }

    private static boolean isOkDone(Optional<ButtonType> result) {
        return result.filter(button -> button.getButtonData() == ButtonData.OK_DONE).isPresent();
    }

    /**
     * Shows an alert that has nothing to answer, hopping to the FX thread when needed.
     */
    private static void inform(AlertType type, String title, String header, String msg, String details) {
        if (!Platform.isFxApplicationThread()) {
            // Runs the same call again later on the FX thread, so the caller never waits for the
            // box.
            Platform.runLater(() -> inform(type, title, header, msg, details));
            return;
        }
        Alert alert = create(type, title, header, msg);
        if (details != null) {
            TextArea area = new TextArea(details);
            area.setEditable(false);
            alert.getDialogPane().setExpandableContent(area);
        }
        alert.showAndWait();
    }

    private static Alert create(AlertType type, String title, String header, String msg) {
        // The message becomes the content text. Title and header are set afterwards, a null header
        // included.
        Alert alert = new Alert(type, msg);
        alert.setTitle(title);
        alert.setHeaderText(header);
        return alert;
    }
}
