package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The owner's changes to a video (edit, replace, new poster) and its link pins, from the screens. */
public class VideoChannelsEditTest extends VideoChannelsTestBase {

    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 7, 7};

    private VideoChannelActivity ownerChannel() throws Exception {
        loginAs(ownerToken, OWNER);
        ctx.getSharedPreferences("lansarel_vc", Context.MODE_PRIVATE).edit().putInt("vc_channel_cols", 1).commit();
        Intent i = new Intent(ctx, VideoChannelActivity.class).putExtra("extra_phone_key", "79000000001");
        VideoChannelActivity a = build(VideoChannelActivity.class, i).setup().get();
        RecyclerView rv = a.findViewById(R.id.channel_videos_recycler);
        waitUntil(() -> rv.getChildCount() == 1);
        return a;
    }

    private static void ownerMenu(VideoChannelActivity a, int which) {
        RecyclerView rv = a.findViewById(R.id.channel_videos_recycler);
        rv.getChildAt(0).findViewById(R.id.vc_shot_owner_menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    private LansarelApi.VideoChannelVideo video() throws Exception {
        return LansarelApi.fetchMyVideoChannel(ctx, ownerToken, "default").videos.get(0);
    }

    private LansarelApi.VideoChannelVideo videoQuietly() {
        try {
            return video();
        } catch (Exception e) {
            return new LansarelApi.VideoChannelVideo();
        }
    }

    @Test
    public void ownerFindsVideoMenuInviteAddButtonAndProfileClose() throws Exception {
        channelWithVideo("Борщ");
        VideoChannelActivity a = ownerChannel();
        View row = ((RecyclerView) a.findViewById(R.id.channel_videos_recycler)).getChildAt(0);
        for (int id : new int[]{R.id.vc_shot_play, R.id.vc_shot_invite, R.id.vc_shot_owner_menu, R.id.vc_shot_comment_send}) {
            usable(row.findViewById(id));
        }
        usable(a.findViewById(R.id.channel_invite_btn));
        usable(a.findViewById(R.id.channel_add_fab));
        a.findViewById(R.id.channel_avatar).performClick();
        android.app.Dialog card = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        usable(card.findViewById(R.id.ecard_mini_close));
        card.findViewById(R.id.ecard_mini_close).performClick();
        assertFalse(card.isShowing());
    }

    @Test
    public void ownerEditsTitleAndDescription() throws Exception {
        String id = channelWithVideo("Борщ");
        VideoChannelActivity a = ownerChannel();
        ownerMenu(a, 0);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Борщ", ((EditText) dlg.findViewById(R.id.dlg_vc_title)).getText().toString());
        ((EditText) dlg.findViewById(R.id.dlg_vc_title)).setText("Борщ красный");
        ((EditText) dlg.findViewById(R.id.dlg_vc_desc)).setText("Со сметаной");
        dlg.findViewById(R.id.dlg_vc_upload).performClick();
        waitUntil(() -> !dlg.isShowing());
        LansarelApi.VideoChannelVideo v = video();
        assertEquals(id, v.id);
        assertEquals("Борщ красный", v.title);
        assertEquals("Со сметаной", v.description);
        assertEquals("Борщ.mp4", v.file);
    }

    @Test
    public void ownerReplacesFileUnderSameIdWithPosterPickedInTheEditDialog() throws Exception {
        String id = channelWithVideo("Борщ");
        String oldUrl = video().url;
        VideoChannelActivity a = ownerChannel();
        ownerMenu(a, 0);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        dlg.findViewById(R.id.dlg_vc_pick_file).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri planted = plantVideo("borsch2.mp4");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(planted));
        TextView fileName = dlg.findViewById(R.id.dlg_vc_file_name);
        waitUntil(() -> fileName.getVisibility() == View.VISIBLE);
        // The poster picker reads the new file's frames; a planted poster comes back from it.
        dlg.findViewById(R.id.dlg_vc_pick_poster).performClick();
        Intent pp = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(VideoPosterPickerActivity.class.getName(), pp.getComponent().getClassName());
        assertEquals(planted.toString(), pp.getStringExtra(VideoPosterPickerActivity.EXTRA_VIDEO_URI));
        assertEquals(a.getString(R.string.video_poster_picker_use), ((TextView) build(VideoPosterPickerActivity.class, pp)
                .setup().get().findViewById(R.id.poster_picker_use_frame)).getText().toString());
        shadowOf(a).receiveResult(pp, Activity.RESULT_OK,
                new Intent().putExtra(VideoPosterPickerActivity.RESULT_EXTRA_POSTER_JPEG, JPEG));
        dlg.findViewById(R.id.dlg_vc_upload).performClick();
        waitUntil(() -> !dlg.isShowing());
        LansarelApi.VideoChannelVideo v = video();
        assertEquals(1, LansarelApi.fetchMyVideoChannel(ctx, ownerToken, "default").videos.size());
        assertEquals(id, v.id);
        assertEquals("video.mp4", v.file);
        assertNotEquals(oldUrl, v.url);
        assertEquals("Борщ", v.title);
        assertTrue(v.posterUrl, v.posterUrl.startsWith("/media/"));
    }

    @Test
    public void ownerSetsNewPosterFromTheMenu() throws Exception {
        channelWithVideo("Борщ");
        LansarelApi.VideoChannelVideo before = video();
        VideoChannelActivity a = ownerChannel();
        ownerMenu(a, 1);
        Intent pp = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(VideoPosterPickerActivity.class.getName(), pp.getComponent().getClassName());
        assertEquals(LansarelApi.absoluteUrl(ctx, before.url), pp.getStringExtra(VideoPosterPickerActivity.EXTRA_VIDEO_URI));
        shadowOf(a).receiveResult(pp, Activity.RESULT_OK,
                new Intent().putExtra(VideoPosterPickerActivity.RESULT_EXTRA_POSTER_JPEG, JPEG));
        waitUntil(() -> a.getString(R.string.video_channel_poster_updated).equals(ShadowToast.getTextOfLatestToast()));
        String poster = video().posterUrl;
        assertTrue(poster, poster.startsWith("/media/"));
        assertEquals(before.url, video().url);
    }

    /** The owner's player on the channel's video, started by the channel screen as it opens a focused video. */
    private VideoChannelPlayerActivity ownerPlayer(String id) throws Exception {
        loginAs(ownerToken, OWNER);
        Intent i = new Intent(ctx, VideoChannelActivity.class)
                .putExtra("extra_phone_key", "79000000001").putExtra("extra_focus_video_id", id);
        VideoChannelActivity a = build(VideoChannelActivity.class, i).setup().get();
        Intent[] player = new Intent[1];
        waitUntil(() -> (player[0] = shadowOf(a).getNextStartedActivity()) != null);
        return build(VideoChannelPlayerActivity.class, player[0]).setup().get();
    }

    private List<LansarelApi.VideoChannelLink> pins() {
        return videoQuietly().links;
    }

    private static View childWithText(ViewGroup g, String text) {
        for (int k = 0; k < g.getChildCount(); k++) {
            View c = g.getChildAt(k);
            if (c instanceof TextView && text.equals(((TextView) c).getText().toString())) return c;
        }
        throw new AssertionError("no " + text);
    }

    @Test
    public void playerControlsEachShowAWordOrIcon() throws Exception {
        channelWithVideo("Щи");
        VideoChannelPlayerActivity p = ownerPlayer(channelWithVideo("Борщ"));
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.vc_player_close, R.id.vc_player_avatar_top, R.id.vc_player_prev, R.id.vc_player_next,
                R.id.vc_player_btn_fullscreen, R.id.vc_player_btn_hide_chrome, R.id.vc_player_stats_btn, R.id.vc_player_share,
                R.id.vc_player_avatar_bottom, R.id.vc_player_btn_play, R.id.vc_player_btn_pause, R.id.vc_player_btn_stop,
                R.id.vc_player_btn_like, R.id.vc_player_btn_comment, R.id.vc_player_btn_desc}) {
            usable(p.findViewById(id));
        }
        p.findViewById(R.id.vc_player_btn_comment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        usable(p.findViewById(R.id.vc_player_comments_collapse));
        usable(p.findViewById(R.id.vc_player_comment_send));
        p.findViewById(R.id.vc_player_btn_desc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        usable(p.findViewById(R.id.vc_player_add_link));
    }

    @Test
    public void ownerAddsPinWithImageThenEditsIt() throws Exception {
        String id = channelWithVideo("Борщ");
        VideoChannelPlayerActivity p = ownerPlayer(id);
        p.findViewById(R.id.vc_player_add_link).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dlg.findViewById(R.id.dlg_vc_link_url)).setText("https://example.org/menu");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(p.getString(R.string.vc_player_link_title)));

        p.findViewById(R.id.vc_player_add_link).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.vc_player_link_image), ((TextView) add.findViewById(R.id.dlg_vc_link_pick_image)).getText().toString());
        ((EditText) add.findViewById(R.id.dlg_vc_link_title)).setText("Меню");
        ((EditText) add.findViewById(R.id.dlg_vc_link_url)).setText("https://example.org/menu");
        add.findViewById(R.id.dlg_vc_link_pick_image).performClick();
        File img = new File(ctx.getCacheDir(), "pin.png");
        try (FileOutputStream out = new FileOutputStream(img)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(img)));
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.showedToast(p.getString(R.string.vc_player_link_image_done)));
        LansarelApi.VideoChannelLink pin = pins().get(0);
        assertEquals("Меню", pin.title);
        assertEquals(50, pin.x);
        assertEquals(50, pin.y);
        assertTrue(pin.imageUrl, pin.imageUrl.startsWith("/media/"));
        ViewGroup pinsHost = p.findViewById(R.id.vc_player_link_pins);
        waitUntil(() -> pinsHost.getChildCount() == 1);

        ViewGroup row = (ViewGroup) ((ViewGroup) p.findViewById(R.id.vc_player_links_host)).getChildAt(0);
        childWithText(row, p.getString(R.string.video_channel_edit)).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.dlg_vc_link_url)).setText("https://example.org/menu2");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "https://example.org/menu2".equals(pins().get(0).url));
        assertEquals(pin.imageUrl, pins().get(0).imageUrl);
    }

    @Test
    public void ownerDragsScalesRotatesAndDeletesPin() throws Exception {
        String id = channelWithVideo("Борщ");
        LansarelApi.VideoChannelLink l = new LansarelApi.VideoChannelLink();
        l.id = "l1";
        l.title = "Меню";
        l.url = "https://example.org/menu";
        l.x = 50;
        l.y = 50;
        List<LansarelApi.VideoChannelLink> links = new ArrayList<>();
        links.add(l);
        LansarelApi.updateChannelVideoWithLinks(ctx, ownerToken, id, null, null, links, "default");
        VideoChannelPlayerActivity p = ownerPlayer(id);
        ViewGroup pinsHost = p.findViewById(R.id.vc_player_link_pins);
        waitUntil(() -> pinsHost.getChildCount() == 1);

        View wrap = pinsHost.getChildAt(0);
        View.OnTouchListener drag = shadowOf(wrap).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        int dx = pinsHost.getWidth() / 5;
        drag.onTouch(wrap, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drag.onTouch(wrap, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        drag.onTouch(wrap, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
        waitUntil(() -> pins().get(0).x >= 65);
        assertEquals("https://example.org/menu", pins().get(0).url);

        ViewGroup tools = (ViewGroup) ((ViewGroup) pinsHost.getChildAt(0)).getChildAt(0);
        childWithText(tools, "+").performClick();
        waitUntil(() -> Math.abs(pins().get(0).scale - 1.15f) < 0.01f);
        waitUntil(() -> pinsHost.getChildCount() == 1);
        tools = (ViewGroup) ((ViewGroup) pinsHost.getChildAt(0)).getChildAt(0);
        childWithText(tools, "↻").performClick();
        waitUntil(() -> pins().get(0).rotation == 15f);
        assertTrue(pins().get(0).x >= 65);

        ViewGroup row = (ViewGroup) ((ViewGroup) p.findViewById(R.id.vc_player_links_host)).getChildAt(0);
        childWithText(row, "✕").performClick();
        waitUntil(() -> pins().isEmpty());
        waitUntil(() -> pinsHost.getChildCount() == 0);
    }
}
