package com.lansarel.app;

/** Показ номера с последними тремя символами как {@code ...} (заменяет три последних знака). */
public final class PhonePrivacy {

    private PhonePrivacy() {}

    public static String maskTailThree(String raw) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim();
        // Unlike PhoneMask, blank input such as "   " gives "..." instead of "".
        if (trimmed.length() <= 3) {
            return "...";
        }
        return trimmed.substring(0, trimmed.length() - 3) + "...";
    }
}
