/*
 * Returns a random UUID as its 36-character hyphenated string.
 */
package com.ralvalor.ca.utils;

import java.util.UUID;

public class RandomUtils {

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
