/*
 * Reads the os.name property for platform checks. It opens links through a HostServices registered
 * in ServiceUtil, or else through AWT Desktop. It also builds the app's temp folder path from
 * IConstService.
 */
package com.oe.common.util;

import com.oe.common.services.IConstService;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import javafx.application.HostServices;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operating system checks and services.
 */
public class OsUtil {
    private static final Logger log = LoggerFactory.getLogger(OsUtil.class);

    public static boolean isWindows() {
        // A missing os.name defaults to "", so both checks give false.
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    public static boolean isMac() {
        return System.getProperty("os.name", "").startsWith("Mac");
    }

    /**
     * Opens url in the default browser, through the registered HostServices when there are any.
     * A failure is only logged.
     */
    public static void openBrowser(String url) {
        HostServices hostServices = ServiceUtil.get(HostServices.class);
        // Null when no HostServices has been registered, which leads to the Desktop fallback.
        if (hostServices != null) {
            hostServices.showDocument(url);
            return;
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ex) {
            log.error("Unable to open " + url, ex);
        }
    }

    /**
     * The application's folder in the system temporary folder, named by its short name. It is not
     * created here.
     */
    public static File getAppTmp() {
        return new File(System.getProperty("java.io.tmpdir"), ServiceUtil.get(IConstService.class).getAppShortName());
    }
}
