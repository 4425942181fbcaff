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
        CardBrowseActivity a = build(CardBrowseActivity.class, i).setup().get();
        WebView web = a.findViewById(R.id.card_browse_web);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(url));
        ScreenChecks.assertOwnToolbarOnly(a);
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
        CardStatsActivity s = build(CardStatsActivity.class, null).setup().get();
        waitUntil(() -> s.findViewById(android.R.id.content) != null
                && textOf(s).contains("Всего посещений: 2"));
        assertTrue(textOf(s).contains("По QR-коду: 1"));
    }

    @Test
    public void cardInviteLinkWaitsForLoginThenOpensChatAndGreetsOnce() throws Exception {
        SessionPrefs.clear(ctx);
        Intent i = new Intent(ctx, CardBrowseActivity.class)
                .putExtra(CardBrowseActivity.EXTRA_CARD_URL, server.baseUrl() + "/card?p=79000000001");
        CardBrowseActivity a = build(CardBrowseActivity.class, i).setup().get();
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
    public void cardMediaAddOrderDeleteFromAccount() throws Exception {
        loginAs(ownerToken, OWNER);
        AccountActivity a = build(AccountActivity.class, null).setup().get();
        android.widget.LinearLayout list = a.findViewById(R.id.account_card_media_list);
        a.findViewById(R.id.account_card_media_add_photo).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Intent picked = new Intent();
        picked.setClipData(android.content.ClipData.newRawUri("", plantVideo("a.jpg")));
        picked.getClipData().addItem(new android.content.ClipData.Item(plantVideo("b.jpg")));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked);
        waitUntil(() -> mediaIds(list).size() == 2);
        List<String> ids = mediaIds(list);
        assertEquals(ids, idsOf(LansarelApi.fetchCardMedia(ctx, ownerToken)));

        android.view.ViewGroup first = (android.view.ViewGroup) list.getChildAt(0);
        first.getChildAt(first.getChildCount() - 2).performClick(); // "down"
        waitUntil(() -> mediaIds(list).get(0).equals(ids.get(1)));
        assertEquals(ids.get(0), idsOf(LansarelApi.fetchCardMedia(ctx, ownerToken)).get(1));
        first = (android.view.ViewGroup) list.getChildAt(0);
        first.getChildAt(first.getChildCount() - 1).performClick(); // "remove"
        waitUntil(() -> mediaIds(list).size() == 1);
        assertEquals(ids.subList(0, 1), idsOf(LansarelApi.fetchCardMedia(ctx, ownerToken)));
    }

    private static List<String> mediaIds(View list) {
        return list.getTag() instanceof JSONArray ? idsOf((JSONArray) list.getTag()) : new ArrayList<>();
    }

    private static List<String> idsOf(JSONArray media) {
        List<String> out = new ArrayList<>();
        for (int k = 0; k < media.length(); k++) out.add(media.optJSONObject(k).optString("id"));
        return out;
    }

    @Test
    public void shareFromCardPageSendsShotPictureWithCaptionToChosenApp() throws Exception {
        loginAs(ownerToken, OWNER);
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "org.example.mail";
        ri.activityInfo.name = "org.example.mail.Send";
        ri.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = "org.example.mail";
        ri.nonLocalizedLabel = "Почта";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), ri);
        String url = server.baseUrl() + "/card?p=79000000001";
        Intent i = new Intent(ctx, CardBrowseActivity.class).putExtra(CardBrowseActivity.EXTRA_CARD_URL, url);
        CardBrowseActivity a = build(CardBrowseActivity.class, i).setup().get();
        // The page's "share" button calls the bridge (see the stand-in's card page).
        Object bridge = shadowOf((WebView) a.findViewById(R.id.card_browse_web)).getJavascriptInterface("LansarelCardShare");
        Method share = bridge.getClass().getMethod("shareWithShotUrl", String.class, String.class, String.class);
        share.setAccessible(true);
        share.invoke(bridge, url, server.baseUrl() + "/card/shot?p=79000000001", "Олег");
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog apps = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, apps.getListView().getCount());
        apps.getListView().performItemClick(null, 0, 0);
        Intent[] sent = new Intent[1];
        waitUntil(() -> (sent[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals("org.example.mail.Send", sent[0].getComponent().getClassName());
        assertEquals("image/*", sent[0].getType());
        assertEquals("Посмотреть электронную визитку\nОлег\n" + url, sent[0].getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = sent[0].getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lansarel.app.fileprovider", stream.getAuthority());
        assertTrue(new File(a.getCacheDir(), "ecard_share/01_lansarel_ecard.png").length() > 1000);
    }

    @Test
    public void channelAvatarOpensOwnersMiniCard() throws Exception {
        channelWithVideo("Борщ");
        loginAs(viewerToken, VIEWER);
        Intent i = new Intent(ctx, VideoChannelActivity.class).putExtra("extra_phone_key", "79000000001");
        VideoChannelActivity a = build(VideoChannelActivity.class, i).setup().get();
        TextView title = a.findViewById(R.id.channel_title);
        waitUntil(() -> "Кухня".equals(title.getText().toString()));
        a.findViewById(R.id.channel_avatar).performClick();
        android.app.Dialog mini = ShadowDialog.getLatestDialog();
        WebView web = mini.findViewById(R.id.ecard_mini_web);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/card?p=79000000001&embed=1"));
        mini.findViewById(R.id.ecard_mini_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mini.isShowing());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    private static String textOf(Activity a) {
        return textOf(a.getWindow().getDecorView());
    }

    static String textOf(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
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
