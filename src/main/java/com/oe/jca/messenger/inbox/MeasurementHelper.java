/*
 * Declares a public class with no fields or methods.
 */
package com.oe.jca.messenger.inbox;

public class MeasurementHelper {
}
