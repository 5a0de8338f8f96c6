/*
 * Each constant's lower-case name becomes the last part of a report file name, for example
 * "-summary".
 */
package com.oe.common.reports;

/**
 * The kinds of report a report service can generate.
 */
public enum ReportType {
    SUMMARY
}
