package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

/** The full-screen media viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatMediaViewerTest {

    @Test
    public void viewerShowsThePlaylistAndReleasesTheHostOnClose() {
        int[] closed = {0};
        ChatMediaViewerActivity.setHostClosedCallback(() -> closed[0]++);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatMediaViewerActivity.class);
        ChatMediaViewerActivity.putUrlPlaylist(i, new ArrayList<>(Arrays.asList("/media/a/1.jpg", "/media/b/2.jpg")),
                new ArrayList<>(Arrays.asList("один", "два")), new boolean[] {false, false}, 1);
        ActivityController<ChatMediaViewerActivity> c = Robolectric.buildActivity(ChatMediaViewerActivity.class, i).setup();
        assertTrue(ChatMediaViewerActivity.isViewerAlive());
        assertNull(c.get().getSupportActionBar());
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

}
