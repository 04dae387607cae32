/*
 * Joins the character sets chosen on the builder into one alphabet, then picks each password
 * character on its own and uniformly from it with SecureRandom. The private constructor leaves the
 * builder as the only way to make a generator.
 */
package com.fenrivo.mmo.common.util;

import java.security.SecureRandom;

/**
 * Random passwords from the chosen character classes, e.g. for an account the player never types
 * a password for.
 */
public class PasswordGenerator {
    private static final String DIGITS = "0123456789";
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final SecureRandom random = new SecureRandom();
    private final String alphabet;

    private PasswordGenerator(String alphabet) {
        this.alphabet = alphabet;
    }

    /**
     * Throws when the builder chose no set. A length of 0 gives an empty string; a negative length
     * makes the StringBuilder constructor throw. With digits only, each character is one of 10,
     * with a chance of 1/10 each.
     */
    public String generate(int length) {
        if (alphabet.isEmpty()) {
            throw new IllegalStateException("no character class chosen");
        }
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    public static class PasswordGeneratorBuilder {
        private boolean digits;
        private boolean lower;
        private boolean upper;

        public PasswordGeneratorBuilder() {
        }

        public PasswordGeneratorBuilder useDigits(boolean digits) {
            this.digits = digits;
            return this;
        }

        public PasswordGeneratorBuilder useLower(boolean lower) {
            this.lower = lower;
            return this;
        }

        public PasswordGeneratorBuilder useUpper(boolean upper) {
            this.upper = upper;
            return this;
        }

        public PasswordGenerator build() {
            // The alphabet is digits, then lowercase, then uppercase: all three give 10 + 26 + 26
            // = 62 characters.
            return new PasswordGenerator((digits ? DIGITS : "") + (lower ? LOWER : "") + (upper ? UPPER : ""));
        }
    }
}
