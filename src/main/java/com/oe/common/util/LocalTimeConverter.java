/*
 * Two-way converter for time fields that turns null into "" and unreadable text into null.
 */
package com.oe.common.util;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.util.StringConverter;

/**
 * Times of day as HH:mm.
 */
public class LocalTimeConverter extends StringConverter<LocalTime> {
    /**
     * HH is a two-digit 24-hour field, and nothing may follow the minutes. "09:30" parses, while
     * "9:30" and "09:30:15" give null.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    @Override
    public String toString(LocalTime time) {
        return time == null ? "" : FORMAT.format(time);
    }

    /**
     * Returns null for empty or unparseable text.
     */
    @Override
    public LocalTime fromString(String text) {
        try {
            return text == null || text.isEmpty() ? null : LocalTime.parse(text.trim(), FORMAT);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }
}
