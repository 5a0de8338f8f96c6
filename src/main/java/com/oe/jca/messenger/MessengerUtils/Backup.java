/*
 * Finds the longest prefix of a string that renders, under a CSS style, narrower than a width by
 * more than 20 units, measuring with a JavaFX Text node.
 */
package com.oe.jca.messenger.MessengerUtils;

import javafx.scene.text.Text;

public class Backup {

    private Double getSubstringLength(String prep, String style) {
        if (prep.isEmpty())
            return 0.0;
        Text t = new Text();
        t.setText(prep);
        t.setStyle(style);
        return t.getBoundsInLocal().getWidth();
    }

    private String optimizeSubstring(String prep, double m, String style) {
        String sub = "";
        // The first prefix that is too wide ends the search and the one before it is returned; i
        // stops below the length, so the whole string is never returned.
        for (int i = 1; i < prep.length(); i++) {
            String cand = prep.substring(0, i);
            Double residual = (m - getSubstringLength(cand, style) - 20);
            if (residual > 0)
                sub = cand;
            else
                return sub;
        }
        return sub;
    }
}
