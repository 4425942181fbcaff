package com.lansarel.app;

import static com.lansarel.app.HomeStartTest.account;
import static com.lansarel.app.HomeStartTest.launch;
import static com.lansarel.app.HomeStartTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lansarel.stubs.LansarelStubServer;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A newer build on the stand-in: the home prompt (at most every 3 days) and AppUpdateActivity's download. */
@RunWith(RobolectricTestRunner.class)
public class HomeUpdateTest {

    private LansarelStubServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        LansarelApi.AuthResult admin = account(ctx, "+79120001122", "Анна");
        SessionPrefs.save(ctx, admin.token, admin.phone, admin.role);
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url(server.baseUrl() + "/api/v1/app/update/publish?token=" + admin.token
                        + "&versionCode=1180&versionName=0.1.1180&notes=Быстрее поиск")
                .post(RequestBody.create(new byte[3000], MediaType.get("application/octet-stream"))).build()).execute()) {
            assertEquals(200, r.code());
        }
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** The shown dialog whose message holds text, or null (the battery prompt may show too). */
    private static AlertDialog promptWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!(d instanceof AlertDialog) || !d.isShowing()) continue;
            TextView msg = d.findViewById(android.R.id.message);
            if (msg != null && msg.getText().toString().contains(text)) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void homePromptOpensUpdateScreenOnceInThreeDays() throws Exception {
        Activity main = launch(ctx);
        waitUntil(() -> promptWith("Быстрее поиск") != null);
        promptWith("Быстрее поиск").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        Intent next = shadowOf(main).getNextStartedActivity();
        while (next.getComponent() == null) next = shadowOf(main).getNextStartedActivity();
        assertEquals(AppUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("lansarel_auto_start_update", false));
        ShadowDialog.reset();
        launch(ctx);
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            waitUntil(() -> true);
            assertNull(promptWith("Быстрее поиск"));
            Thread.sleep(50);
        }
    }

    @Test
    public void autoStartDownloadsApkAndHandsItToInstaller() throws Exception {
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity a = Robolectric.buildActivity(AppUpdateActivity.class,
                new Intent(ctx, AppUpdateActivity.class).putExtra("lansarel_auto_start_update", true)).setup().get();
        File apk = new File(new File(ctx.getCacheDir(), "addons"), "lansarel_1180.apk");
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(3000, apk.length());
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content", install.getData().getScheme());
    }
}
