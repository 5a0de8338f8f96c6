/*
 * Checks TextUtil.isValidEmail on two well-formed addresses and on null, empty and malformed ones.
 */
package com.oe.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TextUtilTest {

    @Test
    void acceptsPlainAddresses() {
        assertTrue(TextUtil.isValidEmail("admin@example.com"));
        // Dots and '+' before the '@' and several dots in the domain are accepted.
        assertTrue(TextUtil.isValidEmail("first.last+tag@mail.example.co.uk"));
    }

    @Test
    void refusesMalformedAddresses() {
        assertFalse(TextUtil.isValidEmail(null));
        assertFalse(TextUtil.isValidEmail(""));
        assertFalse(TextUtil.isValidEmail("admin.example.com"));
        assertFalse(TextUtil.isValidEmail("@example.com"));
        assertFalse(TextUtil.isValidEmail("admin@example"));
        assertFalse(TextUtil.isValidEmail("admin@example."));
        // A second '@', or a space, falls outside the pattern's character classes wherever it
        // appears.
        assertFalse(TextUtil.isValidEmail("ad@min@example.com"));
        assertFalse(TextUtil.isValidEmail("ad min@example.com"));
    }
}
