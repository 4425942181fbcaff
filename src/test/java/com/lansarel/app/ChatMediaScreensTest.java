package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The full-screen viewer and the chat camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatMediaScreensTest {

    @Test
    public void viewerShowsThePlaylistAndReleasesTheHostOnClose() {
        int[] closed = {0};
        ChatMediaViewerActivity.setHostClosedCallback(() -> closed[0]++);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatMediaViewerActivity.class);
        ChatMediaViewerActivity.putUrlPlaylist(i, new ArrayList<>(Arrays.asList("/media/a/1.jpg", "/media/b/2.jpg")),
                new ArrayList<>(Arrays.asList("один", "два")), new boolean[] {false, false}, 1);
        ActivityController<ChatMediaViewerActivity> c = Robolectric.buildActivity(ChatMediaViewerActivity.class, i).setup();
        assertTrue(ChatMediaViewerActivity.isViewerAlive());
        assertEquals(1, c.get().currentIndex());
        c.get().show(0);
        assertEquals(0, c.get().currentIndex());
        c.get().getOnBackPressedDispatcher().onBackPressed();
        assertFalse(ChatMediaViewerActivity.isViewerAlive());
        assertTrue(ChatMediaViewerActivity.shouldBlockHostChatBack());
        c.pause().stop().destroy();
        assertEquals(1, closed[0]);
        assertFalse(ChatMediaViewerActivity.isViewerAlive());
    }

    @Test
    public void playlistOfAChatKeepsOnlyPhotosAndVideosAndStartsAtTheTapped() {
        ChatMessage text = msg("1", "text", null);
        ChatMessage photo = msg("2", "image", "/media/p/a.jpg");
        ChatMessage video = msg("3", "video", "/media/v/b.mp4");
        Intent i = new Intent();
        ChatMediaViewerActivity.putVisualMediaPlaylist(i, Arrays.asList(text, photo, video), video);
        assertEquals(Arrays.asList("/media/p/a.jpg", "/media/v/b.mp4"), i.getStringArrayListExtra("extra_media_urls"));
        assertEquals(1, i.getIntExtra("extra_media_index", -1));
        assertTrue(i.getBooleanArrayExtra("extra_media_video_flags")[1]);
    }

    private static ChatMessage msg(String id, String type, String url) {
        try {
            org.json.JSONObject o = new org.json.JSONObject().put("id", id).put("type", type).put("ts", 1);
            if (url != null) o.put("mediaUrl", url);
            return ChatMessage.fromJson(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void cameraWithoutADeviceCameraSaysSo() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatCameraVideoActivity.class)
                .putExtra("chat_cam_capture_mode", 0);
        ChatCameraVideoActivity a = Robolectric.buildActivity(ChatCameraVideoActivity.class, i).setup().get();
        assertTrue(findText(a.getWindow().getDecorView(), a.getString(R.string.chat_cam_unavailable)));
    }

    @Test
    public void photoEditedWithADateStampComesBackAsANewJpeg() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File src = new File(app.getCacheDir(), "picked.jpg");
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(src)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        Intent i = new Intent(app, ChatCameraVideoActivity.class)
                .putExtra("chat_cam_capture_mode", 1)
                .putExtra("chat_cam_edit_uri", Uri.fromFile(src));
        ChatCameraVideoActivity a = Robolectric.buildActivity(ChatCameraVideoActivity.class, i).setup().get();
        assertTrue(clickText(a.getWindow().getDecorView(), a.getString(R.string.chat_cam_date)));
        assertTrue(clickText(a.getWindow().getDecorView(), a.getString(R.string.chat_cam_send)));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Uri out = shadowOf(a).getResultIntent().getData();
        assertNotNull(out);
        File f = new File(new File(app.getFilesDir(), "camera_out"), out.getLastPathSegment());
        assertTrue(f.getPath(), f.isFile());
        assertEquals(64, BitmapFactory.decodeFile(f.getPath()).getWidth());
    }

    private static boolean findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                if (findText(((ViewGroup) v).getChildAt(k), text)) return true;
            }
        }
        return false;
    }

    private static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                if (clickText(((ViewGroup) v).getChildAt(k), text)) return true;
            }
        }
        return false;
    }
}
