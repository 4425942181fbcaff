/*
 * Counts how often each context-menu action is used, per scope key (a contact, a group or a
 * message kind), and sorts menu rows by those counts. Each scope is one SharedPreferences string
 * holding a JSON object that maps action ids to counts. note increments a count, count reads one
 * back, and sortRows orders the unpinned rows by those counts. The scope helpers build the keys
 * that callers pass in.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Счётчики использования действий по «ключу» (контакт / группа / тип сообщения).
 * Пункты с {@link LansarelPhotoRowMenu.Row#pinTop} / {@link LansarelPhotoRowMenu.Row#pinBottom} не сортируются.
 */
public final class CtxMenuUsagePrefs {

    /**
     * Preference file name; each entry's key is a scope string and its value is a JSON object of
     * counts.
     */
    private static final String PREF = "lansarel_ctx_menu_usage_v1";

    private CtxMenuUsagePrefs() {}

    /**
     * Reads the scope's JSON, adds one to the action's count (missing counts start at 0), and
     * writes it back asynchronously. Empty arguments or any JSON or storage error leave the stored
     * data unchanged.
     */
    public static void note(Context ctx, String scopeKey, String actionId) {
        if (TextUtils.isEmpty(scopeKey) || TextUtils.isEmpty(actionId)) {
            return;
        }
        try {
            SharedPreferences sp = prefs(ctx);
            String raw = sp.getString(scopeKey, "{}");
            JSONObject root = new JSONObject(raw != null ? raw : "{}");
            int n = root.optInt(actionId, 0);
            root.put(actionId, n + 1);
            sp.edit().putString(scopeKey, root.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns 0 for empty arguments, an unknown action, or unreadable stored JSON.
     */
    public static int count(Context ctx, String scopeKey, String actionId) {
        if (TextUtils.isEmpty(scopeKey) || TextUtils.isEmpty(actionId)) {
            return 0;
        }
        try {
            SharedPreferences sp = prefs(ctx);
            String raw = sp.getString(scopeKey, "{}");
            JSONObject root = new JSONObject(raw != null ? raw : "{}");
            return root.optInt(actionId, 0);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Закреплённые сверху/снизу — без изменения порядка; остальные — по убыванию частоты, затем {@link LansarelPhotoRowMenu.Row#stableOrder}.
     */
    public static List<LansarelPhotoRowMenu.Row> sortRows(
            Context ctx, String scopeKey, List<LansarelPhotoRowMenu.Row> rows) {
        // Rows are split into three buckets by their pin flags, keeping input order within each
        // bucket; null rows are dropped.
        ArrayList<LansarelPhotoRowMenu.Row> top = new ArrayList<>();
        ArrayList<LansarelPhotoRowMenu.Row> mid = new ArrayList<>();
        ArrayList<LansarelPhotoRowMenu.Row> bot = new ArrayList<>();
        for (LansarelPhotoRowMenu.Row r : rows) {
            if (r == null) {
                continue;
            }
            if (r.pinTop) {
                top.add(r);
            } else if (r.pinBottom) {
                bot.add(r);
            } else {
                mid.add(r);
            }
        }
        // Only the unpinned rows are sorted, using one JSON read for the whole sort; if parsing
        // fails, they keep their input order.
        if (!mid.isEmpty() && !TextUtils.isEmpty(scopeKey)) {
            try {
                SharedPreferences sp = prefs(ctx);
                String raw = sp.getString(scopeKey, "{}");
                org.json.JSONObject root = new org.json.JSONObject(raw != null ? raw : "{}");
                Collections.sort(
                        mid,
                        new Comparator<LansarelPhotoRowMenu.Row>() {
                            @Override
                            public int compare(LansarelPhotoRowMenu.Row a, LansarelPhotoRowMenu.Row b) {
                                // A row without an action id counts as 0 uses.
                                int ca =
                                        a.actionId != null ? root.optInt(a.actionId, 0) : 0;
                                int cb =
                                        b.actionId != null ? root.optInt(b.actionId, 0) : 0;
                                if (ca != cb) {
                                    // Higher counts come first: counts 5 and 2 put the 5-use row
                                    // ahead. Equal counts fall back to ascending stableOrder.
                                    return Integer.compare(cb, ca);
                                }
                                return Integer.compare(a.stableOrder, b.stableOrder);
                            }
                        });
            } catch (Exception ignored) {
            }
        }
        // Output is pinned-top rows, then the sorted middle rows, then pinned-bottom rows.
        ArrayList<LansarelPhotoRowMenu.Row> out = new ArrayList<>(top.size() + mid.size() + bot.size());
        out.addAll(top);
        out.addAll(mid);
        out.addAll(bot);
        return out;
    }

    public static String contactScope(String normalizedPhone) {
        // Keeps only the digits, so "+1-23" becomes "c:123". A null phone or one without digits
        // becomes "c:x".
        String digits =
                normalizedPhone != null ? normalizedPhone.replaceAll("\\D", "") : "";
        return "c:" + (digits.isEmpty() ? "x" : digits);
    }

    public static String groupScope(String groupId) {
        // A null id becomes "g:x"; otherwise the id is trimmed and used as is.
        return "g:" + (groupId != null ? groupId.trim() : "x");
    }

    public static String messageScope(ChatMessage m) {
        // Checks run in a fixed order: video, then image, then any other message with a media URL
        // (a file), then text. A null message counts as text.
        if (m == null) {
            return "msg:text";
        }
        if (ChatAdapter.isVideoMessage(m)) {
            return "msg:video";
        }
        if (ChatAdapter.isImageMessage(m)) {
            return "msg:image";
        }
        String url = m.mediaUrl != null ? m.mediaUrl.trim() : "";
        if (!url.isEmpty()) {
            return "msg:file";
        }
        return "msg:text";
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
