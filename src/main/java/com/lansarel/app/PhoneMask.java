/*
 * Replaces the last three characters of a trimmed phone string with dots, for example 12345678
 * becomes 12345.... Null or blank input gives an empty string, and three or fewer characters give
 * only the dots.
 */
package com.lansarel.app;

/** Показ телефона: последние три символа заменяются на {@code ...}. */
public final class PhoneMask {

    private PhoneMask() {}

    public static String maskLastThreeWithDots(String phone) {
        if (phone == null) {
            return "";
        }
        String d = phone.trim();
        if (d.isEmpty()) {
            return "";
        }
        if (d.length() <= 3) {
            return "...";
        }
        return d.substring(0, d.length() - 3) + "...";
    }
}
