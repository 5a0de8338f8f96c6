/*
 * Compares the build with the last one recorded in the property service and records the new build.
 * It then shows a non-blocking information alert whose link opens in the browser.
 */
package com.oe.common.ui.dialogs;

import com.oe.common.bundles.Res;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.OsUtil;
import com.oe.common.util.ServiceUtil;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Points the user to the release notes of this build, once per build unless asked for.
 */
public class WhatsNewDialog {
    /**
     * Property holding the last build whose notes were shown.
     */
    private static final String SHOWN_BUILD_KEY = "whatsnew.build";

    private final String versionText;
    private final int build;
    private final String link;

    public WhatsNewDialog(String versionText, int build, String link) {
        this.versionText = versionText;
        this.build = build;
        this.link = link;
    }

    /**
     * Shows the dialog when force is set or this build is newer than the one shown last, and
     * remembers this build.
     */
    public void showIfNeeded(boolean force) {
        IPropertyService prop = ServiceUtil.get(IPropertyService.class);
        // Example: with 41 stored, build 42 is shown and 42 is stored. The next start with build
        // 42 stops here because 42 <= 42. A missing property counts as 0.
        if (!force && build <= prop.getOrDefault(SHOWN_BUILD_KEY, 0)) {
            return;
        }
        // Saved before the alert appears, so the build counts as shown even if the user never
        // reads it. Forcing an older build writes that older number back.
        prop.put(SHOWN_BUILD_KEY, Integer.toString(build));
        prop.save();

        Hyperlink hyperlink = new Hyperlink(link);
        hyperlink.setOnAction(event -> OsUtil.openBrowser(link));
        Alert alert = new Alert(Alert.AlertType.INFORMATION, null, ButtonType.CLOSE);
        alert.setTitle(Res.get("dialog.whatsnew.title"));
        alert.setHeaderText(versionText);
        alert.getDialogPane().setContent(new VBox(10, new Label(Res.get("dialog.whatsnew.text")), hyperlink));
        alert.show();
    }
}
