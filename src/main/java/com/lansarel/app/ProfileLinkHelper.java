/*
 * Turns a raw profile value (a phone, messenger handle, social link, email or site) into a URI
 * string and launches an activity for it. open asks hrefFor for the URI and picks dial, sendto or
 * view by kind. It reports each failure with a short toast instead of throwing. hrefFor trims the
 * input and sends it to one builder per kind. Phone-like builders normalise digits to an
 * international form with 7 as the default country code, and link builders keep full http or https
 * URLs as they are. All members are static and hold no state.
 */
package com.lansarel.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

/** Открытие ссылок в профиле: тел, мессенджеры, соцсети. */
public final class ProfileLinkHelper {

    /**
     * Kinds of profile values; each kind selects both a URI builder in hrefFor and a button label
     * in actionLabel.
     */
    public enum Kind {
        PHONE,
        WHATSAPP,
        TELEGRAM,
        INSTAGRAM,
        YOUTUBE,
        EMAIL,
        WEBSITE
    }

    private ProfileLinkHelper() {}

    /**
     * Returns the short text shown on a field's link button; WEBSITE, and any kind without its own
     * case, falls to the default arrow.
     */
    public static String actionLabel(Kind kind) {
        switch (kind) {
            case PHONE:
                return "☎";
            case WHATSAPP:
                return "WA";
            case TELEGRAM:
                return "TG";
            case INSTAGRAM:
                return "IG";
            case YOUTUBE:
                return "YT";
            case EMAIL:
                return "✉";
            default:
                return "↗";
        }
    }

    /**
     * Opens raw as a link of the given kind from any Context; when hrefFor gives null, the
     * invalid-link toast is shown and nothing starts.
     */
    public static void open(Context context, Kind kind, String raw) {
        String href = hrefFor(kind, raw);
        if (TextUtils.isEmpty(href)) {
            Toast.makeText(context, R.string.profile_link_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent;
            // EMAIL uses ACTION_SENDTO with a mailto URI so only mail apps answer; PHONE uses
            // ACTION_DIAL, which fills the dialer without placing the call; every other kind is a
            // plain view.
            if (kind == Kind.EMAIL) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(href));
            } else if (kind == Kind.PHONE) {
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(href));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
            }
            // NEW_TASK lets this start from a non-Activity context, where startActivity without
            // the flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app handles the intent, for example no mail client for a mailto URI.
            Toast.makeText(context, R.string.profile_link_no_app, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any other launch failure, such as a security error, gets the generic failure toast.
            Toast.makeText(context, R.string.profile_link_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null or empty raw gives null; otherwise raw is trimmed and passed to the builder for its
     * kind, and only PHONE and WHATSAPP can still return null.
     */
    public static String hrefFor(Kind kind, String raw) {
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        String v = raw.trim();
        switch (kind) {
            case PHONE:
                return hrefTel(v);
            case WHATSAPP:
                return hrefWhatsApp(v);
            case TELEGRAM:
                return hrefTelegram(v);
            case INSTAGRAM:
                return hrefInstagram(v);
            case YOUTUBE:
                return hrefYouTube(v);
            case EMAIL:
                return hrefEmail(v);
            case WEBSITE:
                return websiteHref(v);
            default:
                return null;
        }
    }

    /**
     * True when raw holds at least ten digits once all non-digits are dropped, e.g. "+7 912
     * 345-67-89" has eleven.
     */
    public static boolean isFullPhone(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return false;
        }
        return digitsOnly(raw.trim()).length() >= 10;
    }

    /**
     * Builds a tel URI from the digits only: "8 (912) 345-67-89" gives 89123456789, the leading 8
     * becomes 7, and the result is "tel:+79123456789"; ten digits such as 9123456789 get 7
     * prepended instead.
     */
    private static String hrefTel(String v) {
        if (!isFullPhone(v)) {
            return null;
        }
        String digits = digitsOnly(v);
        if (digits.length() == 11 && digits.startsWith("8")) {
            digits = "7" + digits.substring(1);
        }
        // Полностью с кодом страны (по умолчанию РФ / 7)
        if (digits.length() == 10) {
            digits = "7" + digits;
        }
        return "tel:+" + digits;
    }

    private static String hrefWhatsApp(String v) {
        String digits = digitsOnly(v);
        if (digits.isEmpty()) {
            return null;
        }
        if (digits.length() == 11 && digits.charAt(0) == '8') {
            digits = "7" + digits.substring(1);
        }
        if (digits.length() == 10) {
            digits = "7" + digits;
        }
        return "https://wa.me/" + digits;
    }

    private static String hrefTelegram(String v) {
        if (v.startsWith("http://") || v.startsWith("https://")) {
            return v;
        }
        if (v.startsWith("@")) {
            return "https://t.me/" + Uri.encode(v.substring(1));
        }
        if (v.regionMatches(true, 0, "t.me/", 0, 5)) {
            return "https://" + v;
        }
        String digits = digitsOnly(v);
        if (digits.length() >= 10 && v.matches("^[\\d\\s+\\-()]+$")) {
            if (digits.length() == 11 && digits.charAt(0) == '8') {
                digits = "7" + digits.substring(1);
            }
            if (digits.length() == 10) {
                digits = "7" + digits;
            }
            return "https://t.me/+" + digits;
        }
        return "https://t.me/" + Uri.encode(v.replace("@", ""));
    }

    private static String hrefInstagram(String v) {
        if (v.startsWith("http://") || v.startsWith("https://")) {
            return v;
        }
        String u = v.replace("@", "");
        if (u.regionMatches(true, 0, "instagram.com/", 0, 14)) {
            return "https://" + u;
        }
        return "https://instagram.com/" + Uri.encode(u);
    }

    private static String hrefYouTube(String v) {
        if (v.startsWith("http://") || v.startsWith("https://")) {
            return v;
        }
        String lower = v.toLowerCase();
        if (lower.startsWith("www.youtube.com/") || lower.startsWith("youtube.com/")
                || lower.startsWith("youtu.be/")) {
            return "https://" + v.replaceFirst("(?i)^https?://", "");
        }
        if (v.startsWith("@")) {
            return "https://www.youtube.com/" + v;
        }
        return websiteHref(v);
    }

    /**
     * Prefixes mailto unless it is already present in any case; the address itself is neither
     * checked nor encoded.
     */
    private static String hrefEmail(String v) {
        if (v.regionMatches(true, 0, "mailto:", 0, 7)) {
            return v;
        }
        return "mailto:" + v;
    }

    /**
     * Prepends https to anything that is not already an http or https URL, so a bare host name
     * becomes an https address.
     */
    private static String websiteHref(String v) {
        if (v.startsWith("http://") || v.startsWith("https://")) {
            return v;
        }
        return "https://" + v;
    }

    /**
     * Removes every non-digit character, so "+7 (912)" becomes "7912".
     */
    private static String digitsOnly(String v) {
        return v.replaceAll("\\D", "");
    }
}
