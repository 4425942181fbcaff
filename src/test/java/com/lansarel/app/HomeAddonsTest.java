package com.lansarel.app;

import static com.lansarel.app.HomeStartTest.account;
import static com.lansarel.app.HomeStartTest.launch;
import static com.lansarel.app.HomeStartTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;

/** Add-ons: a tile of the hub installs the latest build from the stand-in and runs it; the session they read. */
@RunWith(RobolectricTestRunner.class)
public class HomeAddonsTest {

    private LansarelStubServer server;
    private Context ctx;
    private LansarelApi.AuthResult me;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        me = account(ctx, "+79120001122", "Анна");
        SessionPrefs.save(ctx, me.token, me.phone, me.role);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private static Intent started(Activity a, String action) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }

    @Test
    public void tileInstallsLatestBuildRunsItAndMovesUp() throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url(server.baseUrl() + "/api/v1/app/update/publish?token=" + me.token
                        + "&addon=books&versionCode=3&versionName=1.0.3")
                .post(RequestBody.create(new byte[2048], MediaType.get("application/octet-stream"))).build()).execute()) {
            assertEquals(200, r.code());
        }
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity main = launch(ctx);
        main.findViewById(R.id.btn_play_games).performClick();
        ActivityController<GamesHubActivity> hc =
                Robolectric.buildActivity(GamesHubActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        GamesHubActivity hub = hc.get();
        TextView status = hub.findViewById(R.id.books_tile_status);
        assertEquals(hub.getString(R.string.books_addon_not_installed), status.getText().toString());

        hub.findViewById(R.id.books_btn_install).performClick();
        Intent[] install = new Intent[1];
        waitUntil(() -> (install[0] = started(hub, Intent.ACTION_INSTALL_PACKAGE)) != null);
        assertEquals("content", install[0].getData().getScheme());
        File[] apks = new File(ctx.getCacheDir(), "addons").listFiles();
        assertEquals(1, apks.length);
        assertTrue(apks[0].getName().startsWith("addon_books_v3_"));
        assertEquals(2048, apks[0].length());

        // The device's installer puts an older build in place: the tile offers Run and the update.
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.lansarel.books";
        pi.versionName = "1.0.2";
        pi.setLongVersionCode(2);
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        hc.pause().resume();
        View update = hub.findViewById(R.id.books_btn_update);
        waitUntil(() -> update.getVisibility() == View.VISIBLE);
        assertEquals(hub.getString(R.string.themes_addon_update_ver_fmt, "1.0.3"), ((TextView) update).getText().toString());
        assertEquals("1.0.2", ((TextView) hub.findViewById(R.id.books_tile_version)).getText().toString());

        hub.findViewById(R.id.books_btn_run).performClick();
        Intent run = started(hub, "com.lansarel.addon.RUN");
        assertEquals("com.lansarel.books", run.getPackage());
        GamesHubActivity again = Robolectric.buildActivity(GamesHubActivity.class).setup().get();
        View books = again.findViewById(R.id.btn_books);
        ViewGroup rows = (ViewGroup) books.getParent();
        assertTrue(rows.indexOfChild(books) < rows.indexOfChild(again.findViewById(R.id.btn_remind_tools_hub)));
    }

    @Test
    public void sessionProviderAnswersOnlyAddons() {
        LansarelSessionProvider p = Robolectric.setupContentProvider(LansarelSessionProvider.class, LansarelSessionProvider.AUTHORITY);
        Uri uri = Uri.parse("content://" + LansarelSessionProvider.AUTHORITY);
        shadowOf(p).setCallingPackage("com.lansarel.books");
        try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(me.token, c.getString(c.getColumnIndexOrThrow("token")));
            assertEquals(me.phone, c.getString(c.getColumnIndexOrThrow("phone")));
            assertEquals(server.baseUrl().replaceAll("/$", ""), c.getString(c.getColumnIndexOrThrow("base")));
        }
        shadowOf(p).setCallingPackage("com.example.other");
        assertNull(ctx.getContentResolver().query(uri, null, null, null, null));
    }
}
