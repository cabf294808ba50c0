/*
 * Formats whole numbers with US-style grouping whatever the device locale, so 1234567 becomes
 * "1,234,567".
 */
package com.obrenix.epicmix.utils;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberUtils {
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getIntegerInstance(new Locale("en", "US"));

    public static String formatAsString(int num) {
        return NUMBER_FORMAT.format(num);
        
    }

    public static String formatAsString(long num) {
        return NUMBER_FORMAT.format(num);
        
    }
}
