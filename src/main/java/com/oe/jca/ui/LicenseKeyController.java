/*
 * Drives the license key entry screen, where the key is typed into five four-character segments.
 * One-time setup in onBeforeLoad gives each segment a key-typed filter, which limits characters
 * and length, and a text listener. The listener moves focus forward when a segment fills up and
 * spreads a pasted key of 20 or more characters across all segments. onOK joins the segments,
 * uppercases the result and verifies it. It then stores the key in the property service and goes
 * to "LoginInitial" if a positive EULA acceptance time is stored, or to "Eula" otherwise.
 */
package com.oe.jca.ui;

import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.LicenseKeyUtil;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;

import java.util.Calendar;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseKeyController extends DefaultWorkspaceController<String> {
    private static final Logger log = LoggerFactory.getLogger(LicenseKeyController.class);
    @FXML
    private Button btnOK;
    @FXML
    private Button btnCancel;
    @FXML
    private Hyperlink lnkHelp;
    @FXML
    private Hyperlink lnkAcademy;
    @FXML
    private Hyperlink copyright;
    @FXML
    private TextField key1;
    @FXML
    private TextField key2;
    @FXML
    private TextField key3;
    @FXML
    private TextField key4;
    @FXML
    private TextField key5;

    /**
     * Guards onBeforeLoad so filters, listeners and link handlers are added once; without it each
     * reload would stack another copy of every handler.
     */
    private boolean didInit = false;
    private JCAAppControlService appControlService;
    private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);

    public void onBeforeLoad() {
        if (didInit) return;
        didInit = true;
        appControlService = ServiceUtil.get(JCAAppControlService.class);
        // Chains each segment to the next one for focus moves; key5 gets null, so filling it or
        // pressing Enter there leaves focus in place.
        installSegmentBehavior(key1, key2);
        installSegmentBehavior(key2, key3);
        installSegmentBehavior(key3, key4);
        installSegmentBehavior(key4, key5);
        installSegmentBehavior(key5, null);
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // The bundle entry is a format pattern that takes the current year as a string argument.
        String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
        copyright.setText(copy);

        lnkAcademy.setOnAction((ae) -> appControlService.showAcademy());
        lnkHelp.setOnAction((ae) -> appControlService.showHelp());
    }

    /**
     * Switches the scene cursor between wait and default and disables or enables both buttons and
     * all five segments together.
     */
    private void setAllEnabled(boolean enabled) {
        getParent().getScene().setCursor(enabled ? Cursor.DEFAULT : Cursor.WAIT);
        btnCancel.setDisable(!enabled);
        btnOK.setDisable(!enabled);
        key1.setDisable(!enabled);
        key2.setDisable(!enabled);
        key3.setDisable(!enabled);
        key4.setDisable(!enabled);
        key5.setDisable(!enabled);
    }

    public void onAfterLoad(Pane pane) {
        // Focus is deferred until the FX thread has finished showing the pane; requesting it
        // earlier may not take effect.
        Platform.runLater(() -> {
            key1.requestFocus();
        });
    }

    @FXML
    private void onOK() {
        // The filter admits lowercase letters, so the joined key is uppercased before verification
        // and storage.
        String key = key1.getText() + key2.getText() + key3.getText() + key4.getText() + key5.getText();
        key = key.toUpperCase();
        if (!LicenseKeyUtil.verify(key)) {
            Message.error(JcaRes.get("message.type.input.error"), JcaRes.get("license.key.bad.header"),
                    JcaRes.get("license.key.bad.message"));
            // On a bad key nothing is stored; the first segment is selected so typing replaces it.
            key1.selectAll();
            key1.requestFocus();
            return;
        }

        // The key is saved before navigation, so it persists even if the next screen fails.
        IPropertyService propertyService = ServiceUtil.get(IPropertyService.class);
        propertyService.put("license.key", key);
        propertyService.save();

        // A missing or unparsable "eula.accepted" value makes parseLong throw, and the catch turns
        // that into 0, which sends the user to the EULA screen.
        long eulaTime = 0;
        try {
            eulaTime = Long.parseLong(prop.get("eula.accepted"));
        } catch (Exception ex) {
            eulaTime = 0;
        }
        if (eulaTime > 0)
            getManager().show("LoginInitial");
        else
            getManager().show("Eula");
    }

    @FXML
    private void onCancel() {
        // Cancel only clears the segments; it does not leave this screen.
        key1.setText("");
        key2.setText("");
        key3.setText("");
        key4.setText("");
        key5.setText("");
        key1.requestFocus();
    }

    private void installSegmentBehavior(TextField tf1, TextField tf2) {
        // The allowed set has upper and lower case letters without O, digits 1 to 9 without 0, and
        // the two symbols shown; any other typed character is dropped.
        tf1.addEventFilter(KeyEvent.KEY_TYPED,
                new LengthFilter(tf1, tf2, 4, "abcdefghijklmnpqrstuvwxyzABCDEFGHIJKLMNPQRSTUVWXYZ123456789#&"));

        // Pasting bypasses the key-typed filter, so a segment can receive more than four
        // characters; only here is that case detected.
        tf1.textProperty().addListener((observable, oldValue, newValue) -> {
            newValue = newValue.trim();
            if (newValue.length() == 4 && tf2 != null)
                tf2.requestFocus();
            else if (newValue.length() >= 20) {
                // a whole key was pasted into one segment: spread it over all segments
                try {
                    // The clipboard is re-read rather than using newValue, and setWholeText is
                    // deferred so the five segments are not rewritten while this property's change
                    // notification is still running.
                    String trimmed = Clipboard.getSystemClipboard().getString().trim();
                    if (trimmed.length() >= 20) {
                        Platform.runLater(() -> setWholeText(trimmed));
                    }
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Takes characters 0 to 19 in groups of four; anything past 20 is dropped, so a 24-character
     * paste loses its last four. Each four-character setText fires that segment's listener, moving
     * focus along until it ends in key5.
     */
    private void setWholeText(String newValue) {
        key1.setText(newValue.substring(0, 4));
        key2.setText(newValue.substring(4, 8));
        key3.setText(newValue.substring(8, 12));
        key4.setText(newValue.substring(12, 16));
        key5.setText(newValue.substring(16, 20));
    }

    /**
     * Key-typed filter for one segment: Enter jumps to the next segment, and other characters are
     * consumed unless they are allowed and fit.
     */
    private class LengthFilter implements EventHandler<KeyEvent> {
        TextField textField;
        TextField next;
        int maxLength;
        String allowed;

        LengthFilter(TextField textField, TextField next, int maxLength, String allowed) {
            this.textField = textField;
            this.next = next;
            this.maxLength = maxLength;
            this.allowed = allowed;
        }

        public void handle(KeyEvent event) {

            // Enter is always consumed, so it never reaches the field, even in the last segment
            // where there is no next field.
            if (event.getCode().equals(KeyCode.ENTER)) {
                if (next != null)
                    next.requestFocus();
                event.consume();
            }
            else if (!allowed.contains(event.getCharacter())
                    || (textField.getLength() >= maxLength && textField.getSelectedText().isEmpty())) {
                event.consume();
            }
        }
    }
}
