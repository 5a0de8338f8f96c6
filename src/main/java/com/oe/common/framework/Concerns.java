/*
 * Gathers verification messages in the order they are added; callers add messages, test isEmpty or
 * notEmpty, and join them with format for display.
 */
package com.oe.common.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the problems found while verifying data, so they can be shown together.
 */
public class Concerns {
    private final List<String> messages = new ArrayList<>();

    public void add(String msg) {
        messages.add(msg);
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    public boolean notEmpty() {
        return !messages.isEmpty();
    }

    /**
     * One concern per line, in the order they were added.
     */
    public String format() {
        // Duplicates are kept, and a collection with no messages formats as an empty string.
        return String.join("\n", messages);
    }
}
