/*
 * Checks that LicenseKeyUtil.verify returns false for a 20-character alphanumeric key, one with
 * symbols, the empty string and null.
 */
package com.oe.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class LicenseKeyUtilTest {

    @Test
    void refusesEveryKey() {
        assertFalse(LicenseKeyUtil.verify("ABLO1329BOZZ0643TRYS"));
        assertFalse(LicenseKeyUtil.verify("####&&&&99998888ZZZZ"));
        assertFalse(LicenseKeyUtil.verify(""));
        assertFalse(LicenseKeyUtil.verify(null));
    }
}
