package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** История замеров тока батареи (для экрана расхода у администратора): последние двое суток. */
final class AdminPowerStore {

    private static final String PREFS = "lansarel_admin_power";
    private static final String K_SAMPLES = "samples";
    private static final long KEEP_MS = 48L * 60L * 60L * 1000L;

    /** Замер: время, ток в мА (разряд положительный), зарядка, приложение на экране (или null). */
    static final class Sample {
        final long t;
        final int ma;
        final boolean charging;
        final String pkg;

        Sample(long t, int ma, boolean charging, String pkg) {
            this.t = t;
            this.ma = ma;
            this.charging = charging;
            this.pkg = pkg;
        }
    }

    private AdminPowerStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Замеры по возрастанию времени. */
    static synchronized List<Sample> load(Context ctx) {
        List<Sample> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString(K_SAMPLES, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new Sample(o.optLong("t"), o.optInt("ma"), o.optBoolean("c"),
                        o.isNull("p") ? null : o.optString("p", null)));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Добавляет замер и отбрасывает те, что старше двух суток. */
    static synchronized void add(Context ctx, Sample s) {
        List<Sample> all = load(ctx);
        all.add(s);
        JSONArray arr = new JSONArray();
        try {
            for (Sample x : all) {
                if (s.t - x.t > KEEP_MS) continue;
                JSONObject o = new JSONObject().put("t", x.t).put("ma", x.ma).put("c", x.charging);
                if (x.pkg != null) o.put("p", x.pkg);
                arr.put(o);
            }
        } catch (Exception ignored) {
        }
        prefs(ctx).edit().putString(K_SAMPLES, arr.toString()).apply();
    }
}
