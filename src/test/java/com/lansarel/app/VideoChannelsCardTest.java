package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lansarel.stubs.LansarelStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The e-card: the card page in the app with its share bridge, the visits and stats, the card
 * invite link and the card media, against the stand-in (port 0).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoChannelsCardTest extends VideoChannelsTestBase {

    @Test
    public void cardPageBridgeCopiesLinkAndStatsCountVisits() throws Exception {
        loginAs(ownerToken, OWNER);
        String url = server.baseUrl() + "/card?p=79000000001";
        Intent i = new Intent(ctx, CardBrowseActivity.class).putExtra(CardBrowseActivity.EXTRA_CARD_URL, url);
        CardBrowseActivity a = Robolectric.buildActivity(CardBrowseActivity.class, i).setup().get();
        WebView web = a.findViewById(R.id.card_browse_web);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(url));
        // The page's "copy" button calls the bridge; WebView scripts don't run here.
        Object bridge = shadowOf(web).getJavascriptInterface("LansarelCardShare");
        Method copy = bridge.getClass().getMethod("copyLink", String.class);
        copy.setAccessible(true);
        copy.invoke(bridge, url);
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, cm.getPrimaryClip().getItemAt(0).getText().toString());

        okhttp3.Response page = LansarelApi.httpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute();
        String html = page.body().string();
        assertTrue(html.contains("lansarel://card/?p=79000000001&w=1"));
        LansarelApi.httpClient().newCall(new okhttp3.Request.Builder().url(url + "&src=qr").build()).execute().close();
        CardStatsActivity s = Robolectric.buildActivity(CardStatsActivity.class).setup().get();
        waitUntil(() -> s.findViewById(android.R.id.content) != null
                && textOf(s).contains("Всего посещений: 2"));
        assertTrue(textOf(s).contains("По QR-коду: 1"));
    }

    @Test
    public void cardInviteLinkWaitsForLoginThenOpensChatAndGreetsOnce() throws Exception {
        SessionPrefs.clear(ctx);
        Intent i = new Intent(ctx, CardBrowseActivity.class)
                .putExtra(CardBrowseActivity.EXTRA_CARD_URL, server.baseUrl() + "/card?p=79000000001");
        CardBrowseActivity a = Robolectric.buildActivity(CardBrowseActivity.class, i).setup().get();
        WebView web = a.findViewById(R.id.card_browse_web);
        String link = "lansarel://card/?p=79000000001&w=1";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(AccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        loginAs(viewerToken, VIEWER);
        CardInvite.tryOpen(a);
        Intent[] chat = new Intent[1];
        waitUntil(() -> (chat[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), chat[0].getComponent().getClassName());
        assertEquals(OWNER, chat[0].getStringExtra("extra_phone"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        waitUntil(() -> (chat[0] = shadowOf(a).getNextStartedActivity()) != null);
        List<ChatMessage> got = LansarelApi.fetchMessages(ctx, ownerToken, VIEWER, null, null, 50);
        assertEquals(1, got.size());
        assertEquals(CardInvite.GREETING, got.get(0).text);
    }

    @Test
    public void cardMediaAddOrderDelete() throws Exception {
        JSONArray one = LansarelApi.uploadCardMedia(ctx, ownerToken, plantVideo("a.jpg"), "a.jpg", "image/jpeg");
        JSONArray two = LansarelApi.uploadCardMedia(ctx, ownerToken, plantVideo("b.mp4"), "b.mp4", "video/mp4");
        assertEquals(1, one.length());
        assertEquals("video", two.getJSONObject(1).getString("kind"));
        String a = two.getJSONObject(0).getString("id");
        String b = two.getJSONObject(1).getString("id");
        JSONArray ordered = LansarelApi.orderCardMedia(ctx, ownerToken, new JSONArray().put(b).put(a));
        assertEquals(b, ordered.getJSONObject(0).getString("id"));
        JSONArray left = LansarelApi.deleteCardMedia(ctx, ownerToken, b);
        assertEquals(1, left.length());
        assertEquals(a, LansarelApi.fetchCardMedia(ctx, ownerToken).getJSONObject(0).getString("id"));
    }
    private static String textOf(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) {
                collect(((android.view.ViewGroup) v).getChildAt(k), sb);
            }
        }
    }
}
