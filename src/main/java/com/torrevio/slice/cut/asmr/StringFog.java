/*
 * Only has a static method that returns its argument, and the private constructor stops it being
 * created.
 */
package com.torrevio.slice.cut.asmr;

/** Reads the app's hidden string literals: gives each back as it is, it decodes nothing. */
public final class StringFog {

    private StringFog() {
    }

    public static String decrypt(String value) {
        return value;
    }
}
