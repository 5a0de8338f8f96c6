/*
 * Static helpers that check an e-mail address against the EMAIL pattern and join strings with a
 * separator.
 */
package com.oe.common.util;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Text checks and formatting.
 */
public class TextUtil {
    /**
     * One '@' with something before it, and a domain with a dot that does not end the address.
     * No spaces anywhere.
     */
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

    /**
     * Null gives false. matches() must cover the whole string, so "admin@example." fails because
     * the last part needs at least one non-dot character.
     */
    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    public static String formatList(List<String> items, String separator) {
        return String.join(separator, items);
    }
}
