/*
 * Checks that EncDec.encrypt turns text with '@', a space, a non-ASCII letter and '=' into
 * different, Base64-alphabet text that decrypt turns back into the original.
 */
package com.oe.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EncDecTest {

    @Test
    void decryptReturnsWhatWasEncryptedAsPropertiesSafeText() {
        String plain = "p@ss wörd=1";

        String encrypted = EncDec.encrypt(plain);

        assertNotEquals(plain, encrypted);
        assertTrue(encrypted.matches("[A-Za-z0-9+/=]+"), encrypted);
        assertEquals(plain, EncDec.decrypt(encrypted));
    }
}
