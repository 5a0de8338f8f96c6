/*
 * A plain enum of privilege reaches; the constants carry no data or behaviour.
 */
package com.oe.common.model;

/**
 * How far a privilege reaches: a utility (no target), direct reports, all reports, or the whole
 * organization.
 */
public enum Scope {
    UTILITY, DIRECT, INDIRECT, ORGANIZATION
}
