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
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The chat camera: no device camera here, so the editor path is driven with a planted photo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatCameraTest {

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

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void liveAndEditorBarsKeepEachButtonWholeOnNarrowScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatCameraVideoActivity live = Robolectric.buildActivity(ChatCameraVideoActivity.class,
                new Intent(app, ChatCameraVideoActivity.class).putExtra("chat_cam_capture_mode", 0)).setup().get();
        assertNull(live.getSupportActionBar());
        assertButtonsWhole(live.getWindow().getDecorView(), 4);
        File src = new File(app.getCacheDir(), "wide.jpg");
        try (FileOutputStream o = new FileOutputStream(src)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        RuntimeEnvironment.setQualifiers("w411dp-h731dp");
        ChatCameraVideoActivity editor = Robolectric.buildActivity(ChatCameraVideoActivity.class,
                new Intent(app, ChatCameraVideoActivity.class).putExtra("chat_cam_capture_mode", 1)
                        .putExtra("chat_cam_edit_uri", Uri.fromFile(src))).setup().get();
        assertButtonsWhole(editor.getWindow().getDecorView(), 7);
    }

    /** Each of the bar's buttons gets the width its word needs and can be brought whole onto the screen. */
    private static void assertButtonsWhole(View root, int count) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Button> buttons = new ArrayList<>();
        collect(root, buttons);
        assertEquals(count, buttons.size());
        for (Button b : buttons) {
            int w = b.getWidth();
            b.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertTrue(b.getText() + " is " + w + " px", w >= b.getMeasuredWidth());
            b.requestRectangleOnScreen(new Rect(0, 0, w, b.getHeight()), true);
            Rect seen = new Rect();
            assertTrue(b.getText() + " is out of reach", b.getGlobalVisibleRect(seen) && seen.width() == w);
        }
    }

    private static void collect(View v, List<Button> out) {
        if (v instanceof Button) out.add((Button) v);
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) collect(((ViewGroup) v).getChildAt(k), out);
        }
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
