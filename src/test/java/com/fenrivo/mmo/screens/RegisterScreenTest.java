/*
 * Checks how RegisterScreen.checkInput answers a registration form: a message key when the rules
 * are unaccepted or the passwords differ, an empty string for an empty login or password, and null
 * once every check passes.
 */
package com.fenrivo.mmo.screens;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RegisterScreenTest {

    @Test
    void formIsRefusedUntilRulesLoginAndMatchingPasswords() {
        assertEquals("please_accept_rules", RegisterScreen.checkInput("bob", "pw", "pw", false));
        // empty fields are refused without a message
        assertEquals("", RegisterScreen.checkInput("", "pw", "pw", true));
        assertEquals("", RegisterScreen.checkInput("bob", "", "", true));
        // The comparison is case-sensitive, so pw and pW count as different passwords.
        assertEquals("passwords_dont_match", RegisterScreen.checkInput("bob", "pw", "pW", true));
        assertNull(RegisterScreen.checkInput("bob", "pw", "pw", true));
    }
}
