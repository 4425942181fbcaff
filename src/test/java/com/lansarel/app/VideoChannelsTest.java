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
 * Video channels and the e-card, each job from its screen against the stand-in (port 0). A plain
 * Application keeps the app's start-up probes of the servers out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoChannelsTest extends VideoChannelsTestBase {

    @Test
    public void browseFeedMarksSeenAndChannelsShowUnreadBadges() throws Exception {
        channelWithVideo("Борщ");
        loginAs(viewerToken, VIEWER);
        ActivityController<VideoChannelsActivity> c = build(VideoChannelsActivity.class, null).setup();
        VideoChannelsActivity a = c.get();
        RecyclerView rv = a.findViewById(R.id.recycler);
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        // Both loads queued by onCreate and onResume mark everything seen; wait for the second.
        java.lang.reflect.Field io = VideoChannelsActivity.class.getDeclaredField("io");
        io.setAccessible(true);
        ((java.util.concurrent.ExecutorService) io.get(a)).submit(() -> { }).get();
        assertEquals(0, unreadOf(LansarelApi.fetchVideoChannels(ctx, viewerToken)));

        channelWithVideo("Щи");
        a.findViewById(R.id.vc_hub_btn_channels).performClick();
        waitUntil(() -> rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1);
        TextView badge = rv.getChildAt(0).findViewById(R.id.vc_card_unread_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        assertEquals("Кухня", ((TextView) rv.getChildAt(0).findViewById(R.id.vc_card_title)).getText().toString());

        rv.getChildAt(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoChannelActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("79000000001", next.getStringExtra("extra_phone_key"));
    }

    @Test
    public void hubShowsUnreadBadgeAndOpensFeedWithColumnsPerMode() throws Exception {
        channelWithVideo("Борщ");
        loginAs(viewerToken, VIEWER);
        BaraholkaHubActivity hub = build(BaraholkaHubActivity.class, null).setup().get();
        TextView badge = hub.findViewById(R.id.btn_bh_hub_video_badge);
        waitUntil(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        assertEquals("1", ((TextView) hub.findViewById(R.id.btn_main_video_channels_badge_vc)).getText().toString());
        hub.findViewById(R.id.btn_bh_hub_video).performClick();
        Intent feed = shadowOf(hub).getNextStartedActivity();
        VideoChannelsActivity a = build(VideoChannelsActivity.class, feed).setup().get();
        RecyclerView rv = a.findViewById(R.id.recycler);
        androidx.recyclerview.widget.GridLayoutManager grid = (androidx.recyclerview.widget.GridLayoutManager) rv.getLayoutManager();
        assertEquals(5, grid.getSpanCount());
        usable(a.findViewById(R.id.vc_hub_btn_all));
        usable(a.findViewById(R.id.vc_hub_btn_channels));
        android.view.ViewGroup cols = a.findViewById(R.id.vc_hub_cols_bar);
        cols.getChildAt(cols.getChildCount() - 1).performClick(); // "10"
        assertEquals(10, grid.getSpanCount());
        a.findViewById(R.id.vc_hub_btn_channels).performClick();
        assertEquals(2, grid.getSpanCount());
        a.findViewById(R.id.vc_hub_btn_all).performClick();
        assertEquals(10, grid.getSpanCount());
        // The feed marks everything seen and its own nav badge goes.
        TextView navBadge = a.findViewById(R.id.btn_main_video_channels_badge_vc);
        waitUntil(() -> VideoChannelUnreadStore.vcTotal(ctx) == 0 && navBadge.getVisibility() == View.GONE);
    }

    private static int unreadOf(List<LansarelApi.VideoChannelListItem> items) {
        int n = 0;
        for (LansarelApi.VideoChannelListItem it : items) n += it.unread;
        return n;
    }

    @Test
    public void openChannelShowsHeaderLinksAndOpensFocusedVideoAndMarksSeen() throws Exception {
        LansarelApi.VideoChannelLink link = new LansarelApi.VideoChannelLink();
        link.url = "https://example.org/menu";
        List<LansarelApi.VideoChannelLink> links = new ArrayList<>();
        links.add(link);
        LansarelApi.saveMyVideoChannel(ctx, ownerToken, "Кухня", "Рецепты", links, null, true);
        String id = channelWithVideo("Борщ");
        loginAs(viewerToken, VIEWER);
        Intent i = new Intent(ctx, VideoChannelActivity.class)
                .putExtra("extra_phone_key", "79000000001")
                .putExtra("extra_channel_id", "default")
                .putExtra("extra_focus_video_id", id);
        VideoChannelActivity a = build(VideoChannelActivity.class, i).setup().get();
        TextView title = a.findViewById(R.id.channel_title);
        waitUntil(() -> "Кухня".equals(title.getText().toString()));
        assertEquals("Рецепты", ((TextView) a.findViewById(R.id.channel_desc)).getText().toString());
        TextView shownLink = (TextView) ((android.view.ViewGroup) a.findViewById(R.id.channel_links_host)).getChildAt(0);
        assertEquals("https://example.org/menu", shownLink.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.channel_add_fab).getVisibility());

        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoChannelPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(id, player.getStringExtra(VideoChannelPlayerActivity.EXTRA_VIDEO_ID));
        waitUntil(() -> {
            try {
                return unreadOf(LansarelApi.fetchVideoChannels(ctx, viewerToken)) == 0;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void reactAndCommentFromChannelGrid() throws Exception {
        String id = channelWithVideo("Борщ");
        loginAs(viewerToken, VIEWER);
        ctx.getSharedPreferences("lansarel_vc", Context.MODE_PRIVATE).edit().putInt("vc_channel_cols", 1).commit();
        Intent i = new Intent(ctx, VideoChannelActivity.class).putExtra("extra_phone_key", "79000000001");
        ActivityController<VideoChannelActivity> c = build(VideoChannelActivity.class, i).setup();
        VideoChannelActivity a = c.get();
        RecyclerView rv = a.findViewById(R.id.channel_videos_recycler);
        waitUntil(() -> rv.getChildCount() == 1);
        View row = rv.getChildAt(0);
        ((EditText) row.findViewById(R.id.vc_shot_comment_input)).setText("Вкусно!");
        row.findViewById(R.id.vc_shot_comment_send).performClick();
        waitUntil(() -> ((EditText) rv.getChildAt(0).findViewById(R.id.vc_shot_comment_input)).getText().length() == 0);
        // A reaction chip toggles the viewer into that reaction.
        LansarelApi.reactChannelVideo(ctx, ownerToken, "79000000001", id, "👍", "default");
        c.pause().resume(); // the screen reloads when it comes back
        waitUntil(() -> chipText(rv).equals("👍 1"));
        ((android.view.ViewGroup) rv.getChildAt(0).findViewById(R.id.vc_shot_reactions)).getChildAt(0).performClick();
        waitUntil(() -> chipText(rv).equals("👍 2"));
        LansarelApi.VideoChannelDetail d = LansarelApi.fetchVideoChannel(ctx, viewerToken, "79000000001", "default");
        assertTrue(d.videos.get(0).hasMyReaction("👍", VIEWER));
        assertEquals("Вкусно!", d.videos.get(0).comments.get(0).text);
        // The comments are drawn in light colours, so their area is dark.
        android.graphics.drawable.ColorDrawable bg = (android.graphics.drawable.ColorDrawable)
                rv.getChildAt(0).findViewById(R.id.vc_shot_comments).getBackground();
        assertTrue(android.graphics.Color.luminance(bg.getColor()) < 0.1f);
        assertEquals(VIEWER, d.videos.get(0).comments.get(0).phone);
        assertEquals(id, d.videos.get(0).id);
    }

    private static String chipText(RecyclerView rv) {
        if (rv.getChildCount() == 0) return "";
        android.view.ViewGroup chips = rv.getChildAt(0).findViewById(R.id.vc_shot_reactions);
        return chips.getChildCount() > 1 ? ((TextView) chips.getChildAt(0)).getText().toString() : "";
    }

    @Test
    public void ownerDeletesVideoAfterTwoConfirmations() throws Exception {
        channelWithVideo("Борщ");
        loginAs(ownerToken, OWNER);
        ctx.getSharedPreferences("lansarel_vc", Context.MODE_PRIVATE).edit().putInt("vc_channel_cols", 1).commit();
        Intent i = new Intent(ctx, VideoChannelActivity.class).putExtra("extra_phone_key", "79000000001");
        VideoChannelActivity a = build(VideoChannelActivity.class, i).setup().get();
        RecyclerView rv = a.findViewById(R.id.channel_videos_recycler);
        waitUntil(() -> rv.getChildCount() == 1);
        rv.getChildAt(0).findViewById(R.id.vc_shot_owner_menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, LansarelApi.fetchMyVideoChannel(ctx, ownerToken, "default").videos.size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rv.getChildCount() == 0);
        assertTrue(LansarelApi.fetchMyVideoChannel(ctx, ownerToken, "default").videos.isEmpty());
    }

    @Test
    public void rotatingAsTheNewPosterUploadFinishesShowsItOnTheTurnedScreen() throws Exception {
        channelWithVideo("Борщ");
        loginAs(ownerToken, OWNER);
        Intent i = new Intent(ctx, VideoChannelActivity.class).putExtra("extra_phone_key", "79000000001");
        ActivityController<VideoChannelActivity> c = build(VideoChannelActivity.class, i).setup();
        VideoChannelActivity a = c.get();
        RecyclerView rv = a.findViewById(R.id.channel_videos_recycler);
        waitUntil(() -> rv.getChildCount() == 1);
        rv.getChildAt(0).findViewById(R.id.vc_shot_owner_menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pp = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pp, Activity.RESULT_OK, new Intent()
                .putExtra(VideoPosterPickerActivity.RESULT_EXTRA_POSTER_JPEG, new byte[]{(byte) 0xFF, (byte) 0xD8, 7, 7}));
        // The upload is done and its result waits on the UI thread as the screen turns.
        java.lang.reflect.Field io = VideoChannelActivity.class.getDeclaredField("io");
        io.setAccessible(true);
        ((java.util.concurrent.ExecutorService) io.get(a)).submit(() -> { }).get();
        c.recreate();
        RecyclerView turned = c.get().findViewById(R.id.channel_videos_recycler);
        waitUntil(() -> turned.getChildCount() == 1
                && a.getString(R.string.video_channel_poster_updated).equals(ShadowToast.getTextOfLatestToast()));
        String poster = LansarelApi.fetchMyVideoChannel(ctx, ownerToken, "default").videos.get(0).posterUrl;
        assertTrue(poster, poster.startsWith("/media/"));
    }

    @Test
    public void playerRecordsViewAndOwnerSeesStats() throws Exception {
        String id = channelWithVideo("Борщ");
        loginAs(viewerToken, VIEWER);
        LansarelApi.VideoChannelDetail d = LansarelApi.fetchVideoChannel(ctx, viewerToken, "79000000001", "default");
        Intent i = new Intent(ctx, VideoChannelPlayerActivity.class);
        // The player is started the way the channel screen starts it.
        VideoChannelPlayerActivity.start(new android.content.ContextWrapper(ctx) {
            @Override
            public void startActivity(Intent intent) {
                i.putExtras(intent);
            }
        }, d.phoneKey, d.channelId, d.videos.get(0), d.videos, d.phone, d.ownerName, "", "", "", "", false);
        VideoChannelPlayerActivity p = build(VideoChannelPlayerActivity.class, i).setup().get();
        TextView views = p.findViewById(R.id.vc_player_view_count);
        waitUntil(() -> views.getText().toString().startsWith("1"));

        LansarelApi.VideoChannelVideoStats st = LansarelApi.fetchChannelVideoStats(ctx, ownerToken, "79000000001", id, "", "default");
        assertEquals(1, st.viewCount);
        assertEquals(30, st.days.size());
        assertEquals(1, st.days.get(29).count);
        assertEquals(VIEWER, st.days.get(29).people.get(0).phone);
        try {
            LansarelApi.fetchChannelVideoStats(ctx, viewerToken, "79000000001", id, "", "default");
            fail("stats are the owner's");
        } catch (Exception e) {
            assertEquals("not_owner", e.getMessage());
        }
        // The owner's player has the stats button; it shows the same totals.
        loginAs(ownerToken, OWNER);
        i.putExtra(VideoChannelPlayerActivity.EXTRA_IS_OWNER, true);
        VideoChannelPlayerActivity own = build(VideoChannelPlayerActivity.class, i).setup().get();
        own.findViewById(R.id.vc_player_stats_btn).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && VideoChannelsCardTest.textOf(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                        .contains(own.getString(R.string.vc_player_stats_total, 2)));
    }

    @Test
    public void adminCopiesEmbedCodeOthersAreRefused() throws Exception {
        String id = channelWithVideo("Борщ");
        LansarelApi.VideoChannelDetail d = LansarelApi.fetchMyVideoChannel(ctx, ownerToken, "default");
        Intent i = new Intent();
        VideoChannelPlayerActivity.start(new android.content.ContextWrapper(ctx) {
            @Override
            public void startActivity(Intent intent) {
                i.putExtras(intent);
            }
        }, d.phoneKey, d.channelId, d.videos.get(0), d.videos, d.phone, d.ownerName, "", "", "", "", true);
        i.setClass(ctx, VideoChannelPlayerActivity.class);
        SessionPrefs.save(ctx, ownerToken, OWNER, "admin");
        VideoChannelPlayerActivity p = build(VideoChannelPlayerActivity.class, i).setup().get();
        p.findViewById(R.id.vc_player_iframe).performClick();
        android.app.Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals(p.getString(R.string.vc_iframe_copy), ((TextView) dlg.findViewById(R.id.vc_iframe_btn_copy)).getText().toString());
        dlg.findViewById(R.id.vc_iframe_btn_copy).performClick();
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        String code = cm.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(code, code.startsWith("<iframe src=\""));
        assertTrue(code, code.contains("/embed-video.html?pk=79000000001&cid=default&vid=" + id + "\""));
        assertTrue(code, code.contains("title=\"Борщ\""));
        // The role is checked again when the button is used.
        SessionPrefs.save(ctx, ownerToken, OWNER, "user");
        p.findViewById(R.id.vc_player_iframe).performClick();
        assertEquals("Только для администратора", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminSendsPublicVideoLinkToAContact() throws Exception {
        String id = channelWithVideo("Борщ");
        LansarelApi.VideoChannelDetail d = LansarelApi.fetchMyVideoChannel(ctx, ownerToken, "default");
        Intent i = new Intent();
        VideoChannelPlayerActivity.start(new android.content.ContextWrapper(ctx) {
            @Override
            public void startActivity(Intent intent) {
                i.putExtras(intent);
            }
        }, d.phoneKey, d.channelId, d.videos.get(0), d.videos, d.phone, d.ownerName, "", "", "", "", true);
        i.setClass(ctx, VideoChannelPlayerActivity.class);
        SessionPrefs.save(ctx, ownerToken, OWNER, "admin");
        VideoChannelPlayerActivity p = build(VideoChannelPlayerActivity.class, i).setup().get();
        p.findViewById(R.id.vc_player_iframe).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.vc_iframe_btn_send_link).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ((RecyclerView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rv_forward)).getChildCount() > 0);
        android.app.AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        ((RecyclerView) pick.findViewById(R.id.rv_forward)).getChildAt(0).performClick();
        pick.findViewById(R.id.btn_forward_send).performClick();
        waitUntil(() -> ShadowToast.showedToast(p.getString(R.string.vc_iframe_sent_ok, 1)));
        List<ChatMessage> got = LansarelApi.fetchMessages(ctx, viewerToken, OWNER, null, null, 50);
        String text = got.get(got.size() - 1).text;
        assertTrue(text, text.startsWith("Борщ\n" + p.getString(R.string.share_view_video_btn) + ": "));
        assertTrue(text, text.endsWith("/share.html?k=video&pk=79000000001&cid=default&vid=" + id));
    }

    @Test
    public void pinsSavedOnSwipeBelongToTheVideoLeft() throws Exception {
        String first = channelWithVideo("Первое");
        channelWithVideo("Второе");
        loginAs(ownerToken, OWNER);
        LansarelApi.VideoChannelDetail d = LansarelApi.fetchMyVideoChannel(ctx, ownerToken, "default");
        LansarelApi.VideoChannelVideo v0 = d.videos.get(1);
        assertEquals(first, v0.id);
        LansarelApi.VideoChannelLink pin = new LansarelApi.VideoChannelLink();
        pin.id = "l1";
        pin.url = "https://example.org";
        pin.x = 40;
        v0.links.add(pin);
        Intent i = new Intent();
        VideoChannelPlayerActivity.start(new android.content.ContextWrapper(ctx) {
            @Override
            public void startActivity(Intent intent) {
                i.putExtras(intent);
            }
        }, d.phoneKey, d.channelId, v0, d.videos, d.phone, d.ownerName, "", "", "", "", true);
        i.setClass(ctx, VideoChannelPlayerActivity.class);
        VideoChannelPlayerActivity p = build(VideoChannelPlayerActivity.class, i).setup().get();
        p.findViewById(R.id.vc_player_prev).performClick();
        waitUntil(() -> {
            try {
                return LansarelApi.fetchMyVideoChannel(ctx, ownerToken, "default").videos.get(1).links.size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        LansarelApi.VideoChannelDetail after = LansarelApi.fetchMyVideoChannel(ctx, ownerToken, "default");
        assertEquals(40, after.videos.get(1).links.get(0).x);
        assertTrue(after.videos.get(0).links.isEmpty());
    }

    @Test
    public void inviteToVideoThroughChatAndOpenItFromTheCard() throws Exception {
        String id = channelWithVideo("Борщ");
        loginAs(viewerToken, VIEWER);
        ctx.getSharedPreferences("lansarel_vc", Context.MODE_PRIVATE).edit().putInt("vc_channel_cols", 1).commit();
        Intent i = new Intent(ctx, VideoChannelActivity.class).putExtra("extra_phone_key", "79000000001");
        VideoChannelActivity a = build(VideoChannelActivity.class, i).setup().get();
        RecyclerView rv = a.findViewById(R.id.channel_videos_recycler);
        waitUntil(() -> rv.getChildCount() == 1);
        rv.getChildAt(0).findViewById(R.id.vc_shot_invite).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ((RecyclerView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rv_forward)).getChildCount() > 0);
        android.app.AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        ((RecyclerView) pick.findViewById(R.id.rv_forward)).getChildAt(0).performClick();
        pick.findViewById(R.id.btn_forward_send).performClick();
        waitUntil(() -> "Отправлено: 1".equals(ShadowToast.getTextOfLatestToast()));

        List<ChatMessage> got = LansarelApi.fetchMessages(ctx, ownerToken, VIEWER, null, null, 50);
        ChatMessage card = got.get(got.size() - 1);
        assertTrue(VideoChannelInviteHelper.isVcInvite(card));
        assertFalse(VideoChannelInviteHelper.isChannelInvite(VideoChannelInviteHelper.inviteOf(card)));
        Activity chat = build(Activity.class, null).setup().get();
        VideoChannelInviteHelper.openFromMessage(chat, card);
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoChannelActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("79000000001", open.getStringExtra("extra_phone_key"));
        assertEquals(id, open.getStringExtra("extra_focus_video_id"));
        assertEquals(1, LansarelApi.fetchChannelVideoStats(ctx, ownerToken, "79000000001", id, "", "default").shareCount);
    }

    @Test
    public void inviteToWholeChannelOpensItWithoutFocus() throws Exception {
        channelWithVideo("Борщ");
        loginAs(viewerToken, VIEWER);
        Intent i = new Intent(ctx, VideoChannelActivity.class).putExtra("extra_phone_key", "79000000001");
        VideoChannelActivity a = build(VideoChannelActivity.class, i).setup().get();
        TextView title = a.findViewById(R.id.channel_title);
        waitUntil(() -> "Кухня".equals(title.getText().toString()));
        a.findViewById(R.id.channel_invite_btn).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ((RecyclerView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rv_forward)).getChildCount() > 0);
        android.app.AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        ((RecyclerView) pick.findViewById(R.id.rv_forward)).getChildAt(0).performClick();
        pick.findViewById(R.id.btn_forward_send).performClick();
        waitUntil(() -> "Отправлено: 1".equals(ShadowToast.getTextOfLatestToast()));
        List<ChatMessage> got = LansarelApi.fetchMessages(ctx, ownerToken, VIEWER, null, null, 50);
        ChatMessage card = got.get(got.size() - 1);
        assertTrue(VideoChannelInviteHelper.isChannelInvite(VideoChannelInviteHelper.inviteOf(card)));
        Activity chat = build(Activity.class, null).setup().get();
        VideoChannelInviteHelper.openFromMessage(chat, card);
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals("79000000001", open.getStringExtra("extra_phone_key"));
        assertFalse(open.hasExtra("extra_focus_video_id"));
    }

    @Test
    public void uploadNeedsPosterWhenNoFrameDecodesThenRunsWithPlantedPoster() throws Exception {
        LansarelApi.saveMyVideoChannel(ctx, ownerToken, "Кухня", "", new ArrayList<>(), null, true);
        loginAs(ownerToken, OWNER);
        Intent i = new Intent(ctx, VideoChannelActivity.class).putExtra("extra_phone_key", "79000000001");
        VideoChannelActivity a = build(VideoChannelActivity.class, i).setup().get();
        View fab = a.findViewById(R.id.channel_add_fab);
        waitUntil(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        android.app.AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dlg.findViewById(R.id.dlg_vc_title)).setText("Борщ");
        dlg.findViewById(R.id.dlg_vc_pick_file).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(plantVideo("borsch.mp4")));
        View fileName = dlg.findViewById(R.id.dlg_vc_file_name);
        waitUntil(() -> fileName.getVisibility() == View.VISIBLE);
        // The host has no video decoder: no frame comes back, so a poster is required.
        dlg.findViewById(R.id.dlg_vc_upload).performClick();
        assertEquals(a.getString(R.string.video_poster_picker_required), ShadowToast.getTextOfLatestToast());

        dlg.findViewById(R.id.dlg_vc_pick_poster).performClick();
        Intent pp = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(VideoPosterPickerActivity.class.getName(), pp.getComponent().getClassName());
        shadowOf(a).receiveResult(pp, Activity.RESULT_OK,
                new Intent().putExtra(VideoPosterPickerActivity.RESULT_EXTRA_POSTER_JPEG, new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2}));
        dlg.findViewById(R.id.dlg_vc_upload).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] player = new Intent[1];
        waitUntil(() -> (player[0] = shadowOf(a).getNextStartedActivity()) != null && player[0].getComponent() != null
                && VideoChannelPlayerActivity.class.getName().equals(player[0].getComponent().getClassName()));
        assertEquals(VideoChannelPlayerActivity.class.getName(), player[0].getComponent().getClassName());
        LansarelApi.VideoChannelVideo v = LansarelApi.fetchMyVideoChannel(ctx, ownerToken, "default").videos.get(0);
        assertEquals("Борщ", v.title);
        assertEquals("video.mp4", v.file);
        assertTrue(v.posterUrl.startsWith("/media/"));
        assertEquals(v.id, player[0].getStringExtra(VideoChannelPlayerActivity.EXTRA_VIDEO_ID));
    }

}
