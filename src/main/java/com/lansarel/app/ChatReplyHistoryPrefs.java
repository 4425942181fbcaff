package com.lansarel.app;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** Тексты недавних ответов: последние сверху, без повторов. */
public final class ChatReplyHistoryPrefs {

    private static final String PREFS = "lansarel_reply_history";
    private static final String K_LIST = "texts";
    private static final int MAX = 30;

    private ChatReplyHistoryPrefs() {}

    public static synchronized void note(Context ctx, String text) {
        if (TextUtils.isEmpty(text) || text.trim().isEmpty()) return;
        String t = text.trim();
        List<String> cur = list(ctx);
        cur.remove(t);
        cur.add(0, t);
        while (cur.size() > MAX) cur.remove(cur.size() - 1);
        ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(K_LIST, new JSONArray(cur).toString()).apply();
    }

    /** Newest first. */
    public static synchronized List<String> list(Context ctx) {
        ArrayList<String> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(K_LIST, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                String s = arr.optString(i, "");
                if (!s.isEmpty()) out.add(s);
            }
        } catch (Exception ignored) {
        }
        return out;
    }
}
