package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lansarel.stubs.LansarelStubServer;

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
import org.robolectric.shadows.ShadowToast;

/** The games hub's tiles: what each starts, their order by use, and the app-order form. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GamesHubTest {

    private LansarelStubServer server;
    private Context ctx;
    private LansarelApi.AuthResult admin;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        admin = GamesRoomsTest.account(ctx, "+79120000001", "Анна");
        SessionPrefs.save(ctx, admin.token, admin.phone, admin.role);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private static void waitUntil(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static Intent tap(GamesHubActivity hub, View v) {
        v.performClick();
        return shadowOf(hub).getNextStartedActivity();
    }

    private static String screen(GamesHubActivity hub, int id) {
        return tap(hub, hub.findViewById(id)).getComponent().getClassName();
    }

    @Test
    public void eachTileStartsItsScreenAndCameraKrepStaysHiddenFromOthers() throws Exception {
        GamesHubActivity hub = Robolectric.buildActivity(GamesHubActivity.class).setup().get();
        assertEquals(RadioNannyActivity.class.getName(), screen(hub, R.id.btn_radio_nanny));
        assertEquals(MirrorActivity.class.getName(), screen(hub, R.id.btn_mirror));
        assertEquals(RemindToolsHubActivity.class.getName(), screen(hub, R.id.btn_remind_tools_hub));
        Intent media = tap(hub, hub.findViewById(R.id.btn_media_hub));
        assertEquals(MediaGalleryListActivity.class.getName(), media.getComponent().getClassName());
        assertEquals("all", media.getStringExtra(MediaGalleryListActivity.EXTRA_DIR));
        assertEquals(MediaGarrossActivity.class.getName(), screen(hub, R.id.btn_mediagarross));
        assertEquals(AdminWebActivity.class.getName(), screen(hub, R.id.btn_games_extra_apps));

        Uri krep = tap(hub, hub.findViewById(R.id.btn_camerakrep)).getData();
        assertEquals(server.baseUrl() + "/camerakrep.html?token=" + admin.token, krep.toString());
        try (okhttp3.Response r = LansarelApi.httpClient().newCall(
                new okhttp3.Request.Builder().url(krep.toString()).build()).execute()) {
            assertEquals(200, r.code());
        }
        hub.findViewById(R.id.btn_web_in_browser).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_web_browser_open).performClick();
        assertEquals(server.baseUrl() + "/", shadowOf(hub).getNextStartedActivity().getDataString());

        // The walkie tile asks for the install grant while the add-on is missing, and runs it once there.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, tap(hub, hub.findViewById(R.id.btn_walkie)).getAction());
        PackageInfo walkie = new PackageInfo();
        walkie.packageName = "com.lansarel.walkie";
        walkie.versionCode = 3;
        walkie.applicationInfo = new ApplicationInfo();
        walkie.applicationInfo.packageName = walkie.packageName;
        shadowOf(ctx.getPackageManager()).installPackage(walkie);
        assertEquals(WalkieTalkieActivity.class.getName(), screen(hub, R.id.btn_walkie));
        assertEquals(1, ctx.getSharedPreferences("hub_usage", Context.MODE_PRIVATE).getInt("walkie", 0));

        SessionPrefs.save(ctx, admin.token, admin.phone, "user");
        GamesHubActivity other = Robolectric.buildActivity(GamesHubActivity.class).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.btn_camerakrep).getVisibility());
    }

    @Test
    public void adminButtonsAndAdminTilesHideWithTheirControlsFromAUser() {
        int[] adminOnly = {R.id.btn_games_connection_test, R.id.btn_games_extra_apps, R.id.btn_games_server_params,
                R.id.creator_btn_install, R.id.pars_btn_install};
        GamesHubActivity hub = Robolectric.buildActivity(GamesHubActivity.class).setup().get();
        for (int id : adminOnly) assertTrue(hub.findViewById(id).isShown());
        SessionPrefs.save(ctx, admin.token, admin.phone, "user");
        GamesHubActivity user = Robolectric.buildActivity(GamesHubActivity.class).setup().get();
        for (int id : adminOnly) assertFalse(user.findViewById(id).isShown());
    }

    @Test
    public void tilesAndBlocksComeInTheOrderOfUse() {
        ctx.getSharedPreferences("hub_usage", Context.MODE_PRIVATE).edit().putInt("words", 5)
                .putInt("game_chess", 4).putInt("walkie", 3).apply();
        GamesHubActivity hub = Robolectric.buildActivity(GamesHubActivity.class).setup().get();
        ViewGroup rows = (ViewGroup) hub.findViewById(R.id.btn_remind_tools_hub).getParent();
        int[] order = {R.id.btn_words, R.id.services_block_games, R.id.services_block_kids,
                R.id.btn_remind_tools_hub, R.id.btn_themes, R.id.hub_row_media};
        for (int i = 1; i < order.length; i++) {
            assertTrue(rows.indexOfChild(hub.findViewById(order[i - 1])) < rows.indexOfChild(hub.findViewById(order[i])));
        }
        assertEquals(R.id.btn_walkie, ((ViewGroup) hub.findViewById(R.id.services_block_kids)).getChildAt(0).getId());
    }

    @Test
    public void appOrderFormSendsTheTextToTheDeveloperAndOpensTheChat() throws Exception {
        GamesHubActivity hub = Robolectric.buildActivity(GamesHubActivity.class).setup().get();
        hub.findViewById(R.id.btn_app_dev_order).performClick();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.app_dev_order_form).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.services_block_games).getVisibility());
        EditText text = hub.findViewById(R.id.app_dev_order_text);
        TextView msg = hub.findViewById(R.id.app_dev_order_msg);
        assertTrue(text.getText().toString().contains(admin.phone));
        text.setText(" ");
        hub.findViewById(R.id.app_dev_order_send).performClick();
        assertEquals(hub.getString(R.string.app_dev_order_need_text), msg.getText().toString());

        text.setText("Нужно приложение для склада");
        hub.findViewById(R.id.app_dev_order_send).performClick();
        waitUntil(() -> msg.getText().toString().startsWith(hub.getString(R.string.app_dev_order_fail, "")));
        LansarelApi.AuthResult dev = GamesRoomsTest.account(ctx, "+79990005678", "Иван Сидоров");
        hub.findViewById(R.id.app_dev_order_send).performClick();
        Intent[] chat = new Intent[1];
        waitUntil(() -> (chat[0] = shadowOf(hub).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), chat[0].getComponent().getClassName());
        assertEquals(dev.phone, chat[0].getStringExtra("extra_phone"));
        assertEquals(View.GONE, hub.findViewById(R.id.app_dev_order_form).getVisibility());
        assertEquals("Нужно приложение для склада",
                LansarelApi.fetchMessages(ctx, dev.token, admin.phone, null, null, 10).get(0).text);
    }

    @Test
    public void mediaHubTileFollowsTheServersAnswer() throws Exception {
        SessionPrefs.save(ctx, admin.token, admin.phone, "user");
        GamesHubActivity hub = Robolectric.buildActivity(GamesHubActivity.class).setup().get();
        View tile = hub.findViewById(R.id.btn_mediagarross);
        // The server still holds the account for an admin, so the hub is shown.
        waitUntil(() -> tile.getVisibility() == View.VISIBLE);
        LansarelApi.AuthResult user = GamesRoomsTest.account(ctx, "+79120000002", "Борис");
        SessionPrefs.save(ctx, user.token, user.phone, "user");
        MediaGarrossAccess.refreshAsync(hub);
        waitUntil(() -> tile.getVisibility() == View.GONE);
        tile.performClick();
        assertEquals(hub.getString(R.string.mediagarross_forbidden), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(hub).getNextStartedActivity());
    }
}
