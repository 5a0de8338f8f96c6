package com.oe.common;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Constants shared by the common framework.
 */
public class Const {
    /**
     * Name of the shared samples folder, listed along with the numeric user folders.
     */
    public static final String SAMPLES_PROJECT_NAME = "Samples";

    /**
     * When true, REST response bodies are written to the log.
     */
    public static boolean showDebugInfo = false;

    /**
     * Formats epoch milliseconds (a long or any Number), a Date or a Calendar. Thread-safe.
     */
    public static final FastDateFormat UNIV_DATE_FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd HH:mm");
}
