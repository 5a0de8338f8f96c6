/*
 * Builds a fresh login form on each call and blocks in showAndWait until OK or Cancel. OK is
 * turned into a LoginPassword holding the text of both fields.
 */
package com.oe.common.ui.dialogs;

import com.oe.common.bundles.Res;
import com.oe.common.services.RestClient;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Asks for an e-mail and password when a request finds nobody logged in.
 */
public class LoginPasswordDialog {

    /**
     * Blocks until the user answers.
     *
     * @return empty when the user cancels
     * @throws IllegalStateException when not called on the FX thread
     */
    public Optional<RestClient.LoginPassword> show() {
        // Checked up front because showAndWait may only run on the FX thread.
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException("The login dialog must be shown on the FX thread");
        }
        TextField login = new TextField();
        PasswordField password = new PasswordField();
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.addRow(0, new Label(Res.get("dialog.login.email")), login);
        grid.addRow(1, new Label(Res.get("dialog.login.password")), password);

        Dialog<RestClient.LoginPassword> dialog = new Dialog<>();
        dialog.setTitle(Res.get("dialog.login.title"));
        dialog.setHeaderText(Res.get("dialog.login.header"));
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // OK returns the texts as typed, even when they are empty. Cancel or closing the window
        // returns null, which showAndWait turns into an empty Optional.
        dialog.setResultConverter(button -> button == ButtonType.OK
                ? new RestClient.LoginPassword(login.getText(), password.getText())
                : null);
        // Queued so it runs once showAndWait has put the form on screen.
        Platform.runLater(login::requestFocus);
        return dialog.showAndWait();
    }
}
