/*
 * Wraps a string so that document identities compare and hash by that string, which makes them
 * usable as map keys.
 */
package com.oe.common.model;

import java.util.Objects;

/**
 * The client-side identity of an open document, the key of the document manager's maps.
 */
public class ClientDocumentId {
    private final String value;

    public ClientDocumentId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact class, so a subclass instance never equals a plain ClientDocumentId.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Objects.equals treats two nulls as equal, so two ids wrapping null match.
        return Objects.equals(value, ((ClientDocumentId) o).value);
    }

    @Override
    public int hashCode() {
        // A null value hashes to 0, consistent with equals.
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
