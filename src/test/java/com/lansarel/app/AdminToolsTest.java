package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansarel.stubs.LansarelStubServer;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Admin tools: web panel with its ping loop, preview-file stats and the power screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdminToolsTest {

    private LansarelStubServer server;
    private Context ctx;
    private LansarelApi.AuthResult admin;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        admin = GamesRoomsTest.account(ctx, "+79120000001", "Анна");
        SessionPrefs.save(ctx, admin.token, admin.phone, admin.role);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private static void waitUntil(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void webPanelLoadsAdminPageAndPingsTheServer() throws Exception {
        AdminWebActivity act = Robolectric.buildActivity(AdminWebActivity.class).setup().get();
        ScreenChecks.assertUsable(act.getWindow().getDecorView(), R.id.btn_connection_test,
                R.id.btn_admin_preview_stats, R.id.btn_clear_cache, R.id.cb_auto_clear_cache_3am);
        WebView web = act.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "/admin.html?token=" + admin.token));
        act.findViewById(R.id.btn_connection_test).performClick();
        TextView log = act.findViewById(R.id.tv_connection_log);
        waitUntil(() -> log.getText().toString().contains("HTTP 200"));
        assertTrue(log.getText().toString().contains("lansarel-stub"));
    }

    @Test
    public void extraAdminPageLoadsWithTokenAndClosesForOthers() {
        ExtVisitsActivity act = Robolectric.buildActivity(ExtVisitsActivity.class).setup().get();
        WebView web = act.findViewById(R.id.card_browse_web);
        assertEquals(server.baseUrl() + "/ext-visits.html?token=" + admin.token, shadowOf(web).getLastLoadedUrl());
        ScreenChecks.assertOwnToolbarOnly(act);
        SessionPrefs.save(ctx, admin.token, admin.phone, "user");
        assertTrue(Robolectric.buildActivity(ExtVisitsActivity.class).setup().get().isFinishing());
    }

    /** The body of a page, or its status when refused. */
    private static String get(String url) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return r.isSuccessful() ? r.body().string() : "HTTP " + r.code();
        }
    }

    @Test
    public void clientAndVisitsPagesShowWhatTheServerHoldsToTheAdminAlone() throws Exception {
        LansarelApi.AuthResult user = GamesRoomsTest.account(ctx, "+79120000002", "Борис");
        LansarelApi.postClientErrors(ctx, user.token, new JSONObject().put("model", "Pixel 7")
                .put("android", "14 (API 34)").put("appVersion", "0.1.1177"),
                new JSONArray().put(new JSONObject().put("level", "E").put("where", "[Чат]").put("msg", "HTTP 500")));
        get(server.baseUrl() + "/card?p=79120000002&src=qr");
        String[][] pages = {
                {"client-errors.html", "<td>+79120000002</td><td>Pixel 7, Android 14 (API 34), 0.1.1177</td><td>E</td><td>[Чат]</td><td>HTTP 500</td>"},
                {"client-statuses.html", "<td>+79120000002</td><td>Борис</td>",
                        "<td>Pixel 7, Android 14 (API 34), 0.1.1177</td><td>нет</td>"},
                {"ext-visits.html", "<td>Борис</td><td>+79120000002</td><td>1</td><td>0</td><td>1</td>"},
        };
        for (String[] p : pages) {
            ExtVisitsActivity act = Robolectric.buildActivity(ExtVisitsActivity.class,
                    new Intent(ctx, ExtVisitsActivity.class).putExtra("page", p[0])).setup().get();
            String url = shadowOf((WebView) act.findViewById(R.id.card_browse_web)).getLastLoadedUrl();
            String html = get(url);
            for (int i = 1; i < p.length; i++) assertTrue(html, html.contains(p[i]));
            assertEquals("HTTP 403", get(url.replace(admin.token, user.token)));
        }
    }

    @Test
    public void previewStatsCountUploadedVideosPerOwnerAndNeedAdmin() throws Exception {
        LansarelApi.uploadMedia(ctx, admin.token, new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}, "clip.mp4", "video/mp4");
        LansarelApi.uploadMedia(ctx, admin.token, new byte[] {1, 2, 3}, "clip_poster.jpg", "image/jpeg");
        AdminPreviewStatsActivity act = Robolectric.buildActivity(AdminPreviewStatsActivity.class).setup().get();
        TextView body = act.findViewById(R.id.tv_preview_stats_body);
        waitUntil(() -> body.getText().toString().contains(admin.phone));
        assertTrue(body.getText().toString().contains("видео (исходники): 1\n  постеры: 1\n  превью-клипы: 0"));
        ScreenChecks.assertOwnToolbarOnly(act);

        SessionPrefs.save(ctx, admin.token, admin.phone, "user");
        AdminPreviewStatsActivity other = Robolectric.buildActivity(AdminPreviewStatsActivity.class).setup().get();
        assertTrue(other.isFinishing());
        assertEquals(act.getString(R.string.media_gallery_admin_only), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void powerScreenShowsBatteryNowAndSumsTodaysDrainPerApp() {
        BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -350_000);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 1);
        long t = c.getTimeInMillis();
        AdminPowerStore.add(ctx, new AdminPowerStore.Sample(t, 100, false, "com.a"));
        AdminPowerStore.add(ctx, new AdminPowerStore.Sample(t + 60_000, 300, false, "com.a"));
        AdminPowerStore.add(ctx, new AdminPowerStore.Sample(t + 120_000, 900, true, "com.a"));
        AdminPowerStore.add(ctx, new AdminPowerStore.Sample(t + 180_000, 120, false, "com.b"));
        // A gap over ten minutes counts for nobody.
        AdminPowerStore.add(ctx, new AdminPowerStore.Sample(t + 30 * 60_000, 5000, false, "com.c"));

        AdminPowerActivity act = Robolectric.buildActivity(AdminPowerActivity.class).setup().get();
        String summary = ((TextView) act.findViewById(R.id.tv_admin_power_summary)).getText().toString();
        assertTrue(summary, summary.startsWith("Разряд: 350 мА, заряд 80%"));
        assertTrue(summary, summary.contains(act.getString(R.string.admin_power_today_fmt, 7.0)));
        assertEquals(2, ((LinearLayout) act.findViewById(R.id.admin_power_app_rows)).getChildCount());
        assertEquals("−350 мА · 80%", AdminPowerMonitor.read(ctx).hudText);
        ScreenChecks.assertOwnToolbarOnly(act);
    }
    @Test
    public void powerScreenWithoutCapacityOrUsageAccessSaysSo() {
        // The battery reports neither a level nor a capacity, and usage access is not granted.
        AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        AdminPowerActivity act = Robolectric.buildActivity(AdminPowerActivity.class).setup().get();
        String summary = ((TextView) act.findViewById(R.id.tv_admin_power_summary)).getText().toString();
        assertTrue(summary, summary.startsWith("Заряд 0%\n"));
        ScreenChecks.assertUsable(act.getWindow().getDecorView(), R.id.tv_admin_power_usage_hint,
                R.id.btn_admin_power_usage);
    }

    @Test
    public void mediaHubOpensForAdminsAndStaysShutForOthers() throws Exception {
        MediaGarrossActivity hub = Robolectric.buildActivity(MediaGarrossActivity.class).setup().get();
        assertEquals(null, hub.getSupportActionBar());
        WebView web = hub.findViewById(R.id.card_browse_web);
        assertEquals(server.baseUrl() + "/mediagarross.html?client=android&token=" + admin.token,
                shadowOf(web).getLastLoadedUrl());
        SessionPrefs.save(ctx, admin.token, admin.phone, "user");
        assertTrue(!MediaGarrossAccess.isVisibleCached(ctx));
        assertTrue(Robolectric.buildActivity(MediaGarrossActivity.class).setup().get().isFinishing());
    }

    @Test
    public void powerHudRidesOnAdminScreensAndAMinuteSampleIsKept() {
        BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -420_000);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 55);
        AdminPowerMonitor.start(ctx);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        java.util.List<AdminPowerStore.Sample> kept = AdminPowerStore.load(ctx);
        assertEquals(1, kept.size());
        assertEquals(420, kept.get(0).ma);

        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        AdminPowerHudLifecycle hud = new AdminPowerHudLifecycle();
        hud.onActivityResumed(host);
        TextView line = host.findViewById(android.R.id.content).findViewWithTag("AdminPowerHud");
        assertEquals("−420 мА · 55%", line.getText().toString());
        line.performClick();
        assertEquals(AdminPowerActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        hud.onActivityPaused(host);
        assertEquals(null, line.getTag(R.id.admin_power_hud_tick));

        SessionPrefs.save(ctx, admin.token, admin.phone, "user");
        android.app.Activity other = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        hud.onActivityResumed(other);
        assertEquals(null, other.findViewById(android.R.id.content).findViewWithTag("AdminPowerHud"));
    }
}
