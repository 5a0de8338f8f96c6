/*
 * Two-way converter for date fields that turns null into "" and turns text it cannot read back
 * into null.
 */
package com.oe.common.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.util.StringConverter;

/**
 * Dates as dd-MMM-yyyy, e.g. 01-Jan-2010, the format the application shows dates in.
 */
public class LocalDateConverter extends StringConverter<LocalDate> {
    /**
     * MMM uses the month abbreviations of the default locale, and parsing is case-sensitive. So
     * "01-jan-2010" and "1-Jan-2010" both give null.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("dd-MMM-yyyy");

    @Override
    public String toString(LocalDate date) {
        return date == null ? "" : FORMAT.format(date);
    }

    /**
     * Returns null for empty or unparseable text.
     */
    @Override
    public LocalDate fromString(String text) {
        try {
            return text == null || text.isEmpty() ? null : LocalDate.parse(text.trim(), FORMAT);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }
}
