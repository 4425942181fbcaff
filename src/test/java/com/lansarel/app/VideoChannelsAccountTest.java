package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lansarel.stubs.LansarelStubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** "My channels" in the account screen, against the stand-in (port 0). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoChannelsAccountTest {

    private static final String OWNER = "+79000000021";

    private LansarelStubServer server;
    private Context ctx;
    private String token;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        token = LansarelApi.authCreate(ctx, OWNER, "2468", "Олег", "Казань", "").token;
        SessionPrefs.save(ctx, token, OWNER, "user");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private List<LansarelApi.VideoChannelListItem> mine() {
        try {
            return LansarelApi.fetchMyVideoChannelsList(ctx, token);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    @Test
    public void createSaveSelectAndDeleteCover() throws Exception {
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_account_vc_create).performClick();
        ((EditText) a.findViewById(R.id.et_account_vc_name)).setText("Кухня");
        ((EditText) a.findViewById(R.id.et_account_vc_desc)).setText("Рецепты");
        android.view.ViewGroup linkInputs = a.findViewById(R.id.account_vc_links_host);
        ((EditText) linkInputs.getChildAt(2)).setText("https://example.org/menu");
        a.findViewById(R.id.btn_account_vc_save).performClick();
        TextView current = a.findViewById(R.id.account_vc_current_name);
        waitUntil(() -> "Кухня".equals(current.getText().toString()));
        LansarelApi.VideoChannelDetail first = LansarelApi.fetchMyVideoChannel(ctx, token, "default");
        assertEquals("Рецепты", first.description);
        assertEquals("https://example.org/menu", first.links.get(0).url);

        // A second channel, then the first one selected again from the list.
        a.findViewById(R.id.btn_account_vc_create).performClick();
        ((EditText) a.findViewById(R.id.et_account_vc_name)).setText("Сад");
        a.findViewById(R.id.btn_account_vc_save).performClick();
        waitUntil(() -> "Сад".equals(current.getText().toString()) && mine().size() == 2);
        android.view.ViewGroup list = a.findViewById(R.id.account_vc_list_host);
        waitUntil(() -> list.getChildCount() == 2);
        for (int k = 0; k < list.getChildCount(); k++) {
            if (((TextView) list.getChildAt(k)).getText().toString().startsWith("Кухня")) list.getChildAt(k).performClick();
        }
        waitUntil(() -> "Кухня".equals(current.getText().toString()));
        assertEquals("https://example.org/menu", ((EditText) linkInputs.getChildAt(0)).getText().toString());

        a.findViewById(R.id.btn_account_vc_pick_cover).performClick();
        java.io.File img = new java.io.File(ctx.getCacheDir(), "cover.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(img)) {
            android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(img)));
        waitUntil(() -> org.robolectric.shadows.ShadowToast.showedToast(a.getString(R.string.account_vc_cover_uploaded)));
        assertTrue(LansarelApi.fetchMyVideoChannel(ctx, token, "default").coverUrl.startsWith("/media/"));
        a.findViewById(R.id.btn_account_vc_delete_cover).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> {
            for (LansarelApi.VideoChannelListItem it : mine()) if (!it.coverUrl.isEmpty()) return false;
            return true;
        });
    }

    @Test
    public void editVideoFromAccountReplacesFileAndTitle() throws Exception {
        LansarelApi.saveMyVideoChannel(ctx, token, "Кухня", "", new ArrayList<>(), null, true);
        java.io.File f = new java.io.File(ctx.getCacheDir(), "v.mp4");
        java.nio.file.Files.write(f.toPath(), new byte[4096]);
        android.net.Uri uri = android.net.Uri.fromFile(f);
        String id = LansarelApi.uploadChannelVideoFromUri(ctx, token, uri, "v.mp4", "Борщ", "", "default", null);
        String oldUrl = LansarelApi.fetchMyVideoChannel(ctx, token, "default").videos.get(0).url;
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        android.view.ViewGroup videos = a.findViewById(R.id.account_vc_videos_host);
        waitUntil(() -> videos.getChildCount() == 1 && videos.getChildAt(0) instanceof android.view.ViewGroup);
        ((android.view.ViewGroup) videos.getChildAt(0)).getChildAt(1).performClick(); // "edit"
        android.app.AlertDialog dlg = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.dlg_vc_title)).setText("Борщ красный");
        dlg.findViewById(R.id.dlg_vc_pick_file).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(uri));
        TextView fileName = dlg.findViewById(R.id.dlg_vc_file_name);
        waitUntil(() -> fileName.getVisibility() == android.view.View.VISIBLE);
        dlg.findViewById(R.id.dlg_vc_upload).performClick();
        waitUntil(() -> org.robolectric.shadows.ShadowToast.showedToast(a.getString(R.string.video_channel_edit_saved)));
        LansarelApi.VideoChannelVideo v = LansarelApi.fetchMyVideoChannel(ctx, token, "default").videos.get(0);
        assertEquals(id, v.id);
        assertEquals("Борщ красный", v.title);
        assertEquals("video.mp4", v.file);
        assertTrue(!oldUrl.equals(v.url));
        assertEquals("Борщ красный", ((TextView) ((android.view.ViewGroup) videos.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void uploadFromAccountWithPosterThenOpensTheChannelOnTheVideo() throws Exception {
        LansarelApi.saveMyVideoChannel(ctx, token, "Кухня", "", new ArrayList<>(), null, true);
        java.io.File f = new java.io.File(ctx.getCacheDir(), "v.mp4");
        java.nio.file.Files.write(f.toPath(), new byte[4096]);
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        TextView current = a.findViewById(R.id.account_vc_current_name);
        waitUntil(() -> "Кухня".equals(current.getText().toString()));
        a.findViewById(R.id.btn_account_vc_add_fab).performClick();
        android.app.AlertDialog dlg = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.dlg_vc_title)).setText("Борщ");
        dlg.findViewById(R.id.dlg_vc_pick_file).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(f)));
        TextView fileName = dlg.findViewById(R.id.dlg_vc_file_name);
        waitUntil(() -> fileName.getVisibility() == android.view.View.VISIBLE);
        // No frame decodes on the host; the poster comes from the poster picker.
        dlg.findViewById(R.id.dlg_vc_pick_poster).performClick();
        android.content.Intent pp = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(VideoPosterPickerActivity.class.getName(), pp.getComponent().getClassName());
        shadowOf(a).receiveResult(pp, android.app.Activity.RESULT_OK, new android.content.Intent()
                .putExtra(VideoPosterPickerActivity.RESULT_EXTRA_POSTER_JPEG, new byte[]{(byte) 0xFF, (byte) 0xD8, 1}));
        dlg.findViewById(R.id.dlg_vc_upload).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LansarelApi.VideoChannelVideo v = LansarelApi.fetchMyVideoChannel(ctx, token, "default").videos.get(0);
        assertEquals("Борщ", v.title);
        assertTrue(v.posterUrl.startsWith("/media/"));
        android.content.Intent open;
        do {
            open = shadowOf(a).getNextStartedActivity(); // the pickers' starts come first
        } while (open.getComponent() == null || !VideoChannelActivity.class.getName().equals(open.getComponent().getClassName()));
        assertEquals("79000000021", open.getStringExtra("extra_phone_key"));
        assertEquals(v.id, open.getStringExtra("extra_focus_video_id"));
    }
}
