/*
 * Five breach classes, A to E, each holding a description looked up from the resource bundle once,
 * when the enum initializes.
 */
package com.oe.jca.model;

import com.oe.jca.bundles.JcaRes;

public enum BreachClassification {
    A("breach.classification.A"),
    B("breach.classification.B"),
    C("breach.classification.C"),
    D("breach.classification.D"),
    E("breach.classification.E");

    private final String description;

    private BreachClassification(String key) {
        this.description = JcaRes.get(key);
    }

    public String getDescription() {
        return description;
    }

    public static BreachClassification getByJcaID(JcaId id) {
        // The path must equal a constant name, so "C" gives C; any other path makes valueOf throw
        // IllegalArgumentException.
        return valueOf(id.getPath());
    }
}
