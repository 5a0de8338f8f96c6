/*
 * Builds a Honeybadger reporter from the given configuration and forwards each throwable to it;
 * the dialog calls report from a background thread.
 */
package com.oe.common.framework;

import io.honeybadger.reporter.HoneybadgerReporter;
import io.honeybadger.reporter.NoticeReporter;
import io.honeybadger.reporter.config.ConfigContext;

/**
 * Sends uncaught errors to Honeybadger.
 */
public class UncaughtExceptionReporter {
    private final NoticeReporter reporter;

    public UncaughtExceptionReporter(ConfigContext config) {
        reporter = new HoneybadgerReporter(config);
    }

    /**
     * Blocks while the report is sent, so call it off the FX thread.
     */
    public void report(Throwable error) {
        reporter.reportError(error);
    }
}
