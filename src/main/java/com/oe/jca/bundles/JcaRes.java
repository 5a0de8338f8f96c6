/*
 * Loads the com.oe.jca.bundles.text bundle once for the default locale; unknown keys raise
 * MissingResourceException.
 */
package com.oe.jca.bundles;

import java.util.Locale;
import java.util.ResourceBundle;

public class JcaRes {
    private static ResourceBundle bundle = ResourceBundle.getBundle("com.oe.jca.bundles.text",
            Locale.getDefault());

    public static final String get(String key) {
        return bundle.getString(key);
    }

    public static ResourceBundle getBundle() {
        return bundle;
    }
}
