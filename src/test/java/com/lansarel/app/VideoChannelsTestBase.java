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
import android.widget.ImageView;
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

/** What the VideoChannels*Test classes share: the stand-in, the two accounts and the helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class VideoChannelsTestBase {

    protected static final String OWNER = "+79000000001";
    protected static final String VIEWER = "+79000000002";

    protected LansarelStubServer server;
    protected Context ctx;
    protected String ownerToken;
    protected String viewerToken;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        ownerToken = LansarelApi.authCreate(ctx, OWNER, "2468", "Олег", "Казань", "").token;
        viewerToken = LansarelApi.authCreate(ctx, VIEWER, "2468", "Вера", "Казань", "").token;
        LansarelApi.addContactByPhone(ctx, ownerToken, VIEWER);
        LansarelApi.addContactByPhone(ctx, viewerToken, OWNER);
    }

    private final List<ActivityController<?>> built = new ArrayList<>();

    /** Robolectric.buildActivity, remembered so that tearDown destroys the screen: late results then skip its views. */
    protected <T extends Activity> ActivityController<T> build(Class<T> c, Intent i) {
        ActivityController<T> ac = i != null ? Robolectric.buildActivity(c, i) : Robolectric.buildActivity(c);
        built.add(ac);
        return ac;
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> ac : built) {
            try {
                ac.destroy();
            } catch (RuntimeException ignored) {
                // already destroyed
            }
        }
        server.close();
    }

    protected void loginAs(String token, String phone) {
        SessionPrefs.save(ctx, token, phone, "user");
    }

    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A control a user can find and tap: shown, at least 24 dp each way, with a word or an icon. */
    protected static void usable(View v) {
        float d = v.getResources().getDisplayMetrics().density;
        boolean word = v instanceof ImageView ? ((ImageView) v).getDrawable() != null
                : v instanceof TextView && ((TextView) v).getText().length() > 0;
        assertTrue(v.getResources().getResourceEntryName(v.getId()) + " " + v.getWidth() + "x" + v.getHeight(),
                word && v.isShown() && v.getWidth() >= 24 * d && v.getHeight() >= 24 * d);
    }

    protected Uri plantVideo(String name) throws Exception {
        File f = new File(ctx.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[4096]);
        }
        return Uri.fromFile(f);
    }

    /** The owner's channel with one video; returns the video id. */
    protected String channelWithVideo(String title) throws Exception {
        if (LansarelApi.fetchMyVideoChannelsList(ctx, ownerToken).isEmpty()) {
            LansarelApi.saveMyVideoChannel(ctx, ownerToken, "Кухня", "Рецепты", new ArrayList<>(), null, true);
        }
        return LansarelApi.uploadChannelVideoFromUri(ctx, ownerToken, plantVideo(title + ".mp4"), title + ".mp4",
                title, "", "default", null);
    }
}
