/*
 * Looks up the common framework's user texts by key in a single bundle, chosen once for the locale
 * that was the default when the class loaded.
 */
package com.oe.common.bundles;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Texts of the common framework.
 */
public class Res {
    /**
     * Loaded once for the default locale at class load; getString throws for an unknown key.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("com.oe.common.bundles.text",
            Locale.getDefault());

    public static final String get(String key) {
        return bundle.getString(key);
    }
}
