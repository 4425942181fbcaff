package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The cutting calculator's button in a group chat screen and its page, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CuttingCalcTest extends ChatTestBase {

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void groupButtonOpensTheServedPageWithItsBridge() throws Exception {
        LansarelApi.sendGroupMessage(ctx, me.token, "g-cut", "text", "Раскрой", null, null, null);
        WeatherSettingsActivity host = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        CuttingCalcFab.bind(host, "g-cut");
        View content = host.findViewById(android.R.id.content);
        waitUntil(() -> content.findViewWithTag("CuttingCalcFab") != null);
        tap(content.findViewWithTag("CuttingCalcFab"));
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals("g-cut", open.getStringExtra(CuttingCalcActivity.EXTRA_GROUP_ID));

        CuttingCalcActivity calc = Robolectric.buildActivity(CuttingCalcActivity.class, open).setup().get();
        WebView web = calc.findViewById(R.id.card_browse_web);
        ScreenChecks.assertOwnToolbarOnly(calc);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "/cutting.html?token="));
        try (Response r = LansarelApi.httpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, r.code());
            String page = r.body().string();
            assertTrue(page.contains("LansarelCuttingBridge.close()"));
            assertTrue(page.contains("window.lansarelRequestLeave"));
        }
        // The page's "close" reaches the screen through the bridge.
        Object bridge = shadowOf(web).getJavascriptInterface("LansarelCuttingBridge");
        bridge.getClass().getMethod("close").invoke(bridge);
        assertTrue(calc.isFinishing());
    }

    @Test
    public void groupOfOthersGetsNoButtonAndNoPage() throws Exception {
        LansarelApi.sendGroupMessage(ctx, peer.token, "g-other", "text", "Чужая", null, null, null);
        WeatherSettingsActivity host = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        CuttingCalcFab.bind(host, "g-other");
        handled(ReflectionHelpers.getStaticField(CuttingCalcFab.class, "IO"));
        assertNull(host.findViewById(android.R.id.content).findViewWithTag("CuttingCalcFab"));

        CuttingCalcActivity calc = Robolectric.buildActivity(CuttingCalcActivity.class,
                new Intent(ctx, CuttingCalcActivity.class)).setup().get();
        assertTrue(calc.isFinishing());
    }
}
