/*
 * Shows an error alert for an uncaught throwable, with its stack trace in an expandable text area.
 * show only queues the work on the JavaFX thread. showAndReport builds the alert and waits for the
 * user. When a reporter exists and the user picks send, it reports the error on a separate daemon
 * thread, so the network call does not block the FX thread.
 */
package com.oe.common.framework;

import com.oe.common.bundles.Res;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;

/**
 * Tells the user about an error nobody caught, with its stack trace, and offers to send it
 * through the reporter when there is one.
 */
public class UncaughtExceptionDialog {
    private final String title;
    private final String header;
    private final String msg;
    private final UncaughtExceptionReporter reporter;
    private final Throwable error;

    /**
     * @param reporter null when no reporter could be set up; the dialog then only informs
     */
    public UncaughtExceptionDialog(String title, String header, String msg, UncaughtExceptionReporter reporter,
                                   Throwable error) {
        this.title = title;
        this.header = header;
        this.msg = msg;
        this.reporter = reporter;
        this.error = error;
    }

    /**
     * May be called from any thread. The dialog is always built later on the FX thread, outside
     * any layout or animation pass the error may have come from.
     */
    public void show() {
        Platform.runLater(this::showAndReport);
    }

    private void showAndReport() {
        // Built even without a reporter; it is only compared by identity with the result at the
        // end.
        ButtonType send = new ButtonType(Res.get("uncaught.button.send"), ButtonBar.ButtonData.OK_DONE);
        // Without a reporter only OK is offered, so the send result can never come back.
        Alert alert = reporter == null
                ? new Alert(Alert.AlertType.ERROR, msg, ButtonType.OK)
                : new Alert(Alert.AlertType.ERROR, msg, send, ButtonType.CLOSE);
        alert.setTitle(title);
        alert.setHeaderText(header);

        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        TextArea details = new TextArea(trace.toString());
        details.setEditable(false);
        alert.getDialogPane().setExpandableContent(details);

        Optional<ButtonType> result = alert.showAndWait();
        // Any other button, or closing the dialog, sends nothing.
        if (reporter != null && result.isPresent() && result.get() == send) {
            Thread sender = new Thread(() -> reporter.report(error), "error-report");
            // Daemon, so a slow report does not keep the JVM from exiting.
            sender.setDaemon(true);
            sender.start();
        }
    }
}
