/*
 * Licence check whose verify returns false for any key, null or empty included, so every caller
 * sees a rejected key.
 */
package com.oe.common.util;

/*
 * The licence key algorithm is the maker's and is not in these files. verify therefore refuses
 * every key: nothing passes it, and no key can be made for it.
 */

/**
 * Checks licence keys.
 */
public class LicenseKeyUtil {

    /**
     * Always false: the maker's key algorithm is not part of this code.
     */
    public static boolean verify(String key) {
        return false;
    }
}
