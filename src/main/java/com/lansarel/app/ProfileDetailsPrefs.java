package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** Свой профиль (город, род занятий, комментарий, сайт и списки контактов) — локальная копия. */
public final class ProfileDetailsPrefs {

    private static final String PREF = "lansarel_profile_details";
    private static final String K_CITY = "city";
    private static final String K_COMMENT = "comment";
    private static final String K_WEBSITE = "website";
    private static final String K_ACTIVITY = "activity";
    private static final String K_PHONES = "phones";
    private static final String K_WHATSAPP = "whatsapp";
    private static final String K_TELEGRAM = "telegram";
    private static final String K_INSTAGRAM = "instagram";
    private static final String K_YOUTUBE = "youtube";
    private static final String K_EMAILS = "emails";

    private ProfileDetailsPrefs() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static String str(Context c, String key) {
        String v = prefs(c).getString(key, "");
        return v != null ? v : "";
    }

    private static List<String> list(Context c, String key) {
        ArrayList<String> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs(c).getString(key, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                String s = arr.optString(i, "").trim();
                if (!s.isEmpty()) out.add(s);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private static String json(List<String> values) {
        JSONArray arr = new JSONArray();
        if (values != null) {
            for (String s : values) {
                if (s != null && !s.trim().isEmpty()) arr.put(s.trim());
            }
        }
        return arr.toString();
    }

    public static String getCity(Context c) {
        return str(c, K_CITY);
    }

    public static String getComment(Context c) {
        return str(c, K_COMMENT);
    }

    public static String getWebsite(Context c) {
        return str(c, K_WEBSITE);
    }

    public static String getActivity(Context c) {
        return str(c, K_ACTIVITY);
    }

    public static void setActivity(Context c, String activity) {
        prefs(c).edit().putString(K_ACTIVITY, activity != null ? activity.trim() : "").apply();
    }

    public static List<String> getPhones(Context c) {
        return list(c, K_PHONES);
    }

    public static List<String> getWhatsapp(Context c) {
        return list(c, K_WHATSAPP);
    }

    public static List<String> getTelegram(Context c) {
        return list(c, K_TELEGRAM);
    }

    public static List<String> getInstagram(Context c) {
        return list(c, K_INSTAGRAM);
    }

    public static List<String> getYoutube(Context c) {
        return list(c, K_YOUTUBE);
    }

    public static List<String> getEmails(Context c) {
        return list(c, K_EMAILS);
    }

    /** Всё, что вернул сервер после сохранения профиля; null сохраняется как пустое. */
    public static void save(Context c, String city, String comment, String website,
            List<String> phones, List<String> whatsapp, List<String> telegram,
            List<String> instagram, List<String> youtube, List<String> emails) {
        prefs(c).edit()
                .putString(K_CITY, city != null ? city.trim() : "")
                .putString(K_COMMENT, comment != null ? comment.trim() : "")
                .putString(K_WEBSITE, website != null ? website.trim() : "")
                .putString(K_PHONES, json(phones))
                .putString(K_WHATSAPP, json(whatsapp))
                .putString(K_TELEGRAM, json(telegram))
                .putString(K_INSTAGRAM, json(instagram))
                .putString(K_YOUTUBE, json(youtube))
                .putString(K_EMAILS, json(emails))
                .apply();
    }

    /**
     * Поля формы после успешного сохранения на сервере. Пишутся, только если телефон формы —
     * телефон текущей сессии.
     */
    public static void saveFromForm(Context c, String phone, String comment, String website,
            List<String> phones, List<String> whatsapp, List<String> telegram,
            List<String> instagram, List<String> youtube, List<String> emails) {
        String me = LansarelApi.normalizePhone(SessionPrefs.getPhone(c));
        String p = LansarelApi.normalizePhone(phone);
        if (me != null && p != null && !me.equals(p)) return;
        prefs(c).edit()
                .putString(K_COMMENT, comment != null ? comment.trim() : "")
                .putString(K_WEBSITE, website != null ? website.trim() : "")
                .putString(K_PHONES, json(phones))
                .putString(K_WHATSAPP, json(whatsapp))
                .putString(K_TELEGRAM, json(telegram))
                .putString(K_INSTAGRAM, json(instagram))
                .putString(K_YOUTUBE, json(youtube))
                .putString(K_EMAILS, json(emails))
                .apply();
    }

    /** Каждое поле перезаписывается, только если ответ сервера его содержал. */
    public static void mergeFromServerIfPresent(Context c,
            boolean hasCity, String city,
            boolean hasComment, String comment,
            boolean hasWebsite, String website,
            boolean hasPhones, List<String> phones,
            boolean hasWhatsapp, List<String> whatsapp,
            boolean hasTelegram, List<String> telegram,
            boolean hasInstagram, List<String> instagram,
            boolean hasYoutube, List<String> youtube,
            boolean hasEmails, List<String> emails) {
        SharedPreferences.Editor e = prefs(c).edit();
        if (hasCity) e.putString(K_CITY, city != null ? city.trim() : "");
        if (hasComment) e.putString(K_COMMENT, comment != null ? comment.trim() : "");
        if (hasWebsite) e.putString(K_WEBSITE, website != null ? website.trim() : "");
        if (hasPhones) e.putString(K_PHONES, json(phones));
        if (hasWhatsapp) e.putString(K_WHATSAPP, json(whatsapp));
        if (hasTelegram) e.putString(K_TELEGRAM, json(telegram));
        if (hasInstagram) e.putString(K_INSTAGRAM, json(instagram));
        if (hasYoutube) e.putString(K_YOUTUBE, json(youtube));
        if (hasEmails) e.putString(K_EMAILS, json(emails));
        e.apply();
    }

    public static void clear(Context c) {
        prefs(c).edit().clear().apply();
    }
}
