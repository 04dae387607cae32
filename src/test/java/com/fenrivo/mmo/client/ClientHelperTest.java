/*
 * Checks CJK detection and the shortening of large numbers into k and M forms.
 */
package com.fenrivo.mmo.client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientHelperTest {

    @Test
    void wideCharactersTellsCjkText() {
        assertTrue(ClientHelper.wideCharacters("剣を買う"));
        assertTrue(ClientHelper.wideCharacters("Item 검"));
        // Accented Latin letters do not count as wide.
        assertFalse(ClientHelper.wideCharacters("Épée longue"));
    }

    @Test
    void roundValueShortensBigNumbers() {
        assertEquals("950", ClientHelper.roundValue(950));
        // One decimal, cut and not rounded: 1250 gives 1.2k, and 999999 gives 999.9k rather than
        // 1M. A zero decimal is dropped, as in 3k.
        assertEquals("1.2k", ClientHelper.roundValue(1250));
        assertEquals("3k", ClientHelper.roundValue(3000));
        assertEquals("999.9k", ClientHelper.roundValue(999999));
        assertEquals("3.5M", ClientHelper.roundValue(3500000));
    }
}
