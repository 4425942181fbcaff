package com.lansarel.app;

import static com.lansarel.app.HomeStartTest.account;
import static com.lansarel.app.HomeStartTest.launch;
import static com.lansarel.app.HomeStartTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansarel.stubs.LansarelStubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings reached from the home screen: the toggles, add a contact by phone, the cache screen, the theme bridge. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {

    private LansarelStubServer server;
    private Context ctx;
    private LansarelApi.AuthResult me;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        account(ctx, "+79120003344", "Борис");
        me = account(ctx, "+79120001122", "Анна");
        SessionPrefs.save(ctx, me.token, me.phone, me.role);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private Activity openSettings(Activity main) {
        main.findViewById(R.id.btn_main_settings).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    }

    @Test
    public void contactsAsTableSwitchesTheHomeList() throws Exception {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView rv = mc.get().findViewById(R.id.recycler_circles);
        assertTrue(rv.getLayoutManager() instanceof GridLayoutManager);
        Activity settings = openSettings(mc.get());
        ((CheckBox) settings.findViewById(R.id.settings_contacts_table)).performClick();
        assertTrue(UiSettingsPrefs.contactsAsTable(ctx));
        mc.pause().resume();
        assertFalse(rv.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(rv.getLayoutManager() instanceof LinearLayoutManager);
    }

    @Test
    public void addContactByPhoneAnswersEachCase() throws Exception {
        Activity settings = openSettings(launch(ctx));
        settings.findViewById(R.id.btn_settings_add_contact).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        EditText phone = dlg.findViewById(R.id.add_contact_phone);
        TextView msg = dlg.findViewById(R.id.add_contact_msg);
        String[][] cases = {
                {"8 912 000-33-44", settings.getString(R.string.settings_add_contact_added, "Борис")},
                {"+79120003344", settings.getString(R.string.settings_add_contact_already, "Борис")},
                {"+79129999999", settings.getString(R.string.settings_add_contact_missing)},
                {"+79120001122", settings.getString(R.string.settings_add_contact_self)},
                {"12", settings.getString(R.string.settings_add_contact_bad)},
        };
        for (String[] c : cases) {
            msg.setText("");
            phone.setText(c[0]);
            dlg.findViewById(R.id.add_contact_ok).performClick();
            waitUntil(() -> msg.getText().toString().equals(c[1]));
        }
    }

    @Test
    public void cacheClearNowEmptiesCacheAndShowsTime() throws Exception {
        File planted = new File(ctx.getCacheDir(), "planted.bin");
        try (FileOutputStream out = new FileOutputStream(planted)) {
            out.write(new byte[4096]);
        }
        Activity settings = openSettings(launch(ctx));
        settings.findViewById(R.id.btn_settings_cache).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        Activity cache = Robolectric.buildActivity(CacheSettingsActivity.class, next).setup().get();
        TextView last = cache.findViewById(R.id.cache_settings_last_cleared);
        waitUntil(() -> last.getText().toString().equals(cache.getString(R.string.cache_settings_last_never)));
        cache.findViewById(R.id.btn_cache_clear).performClick();
        waitUntil(() -> !planted.exists() && !last.getText().toString().equals(cache.getString(R.string.cache_settings_last_never)));
        assertTrue(CachePrefs.getLastClearedMs(ctx) > 0);
        TextView size = cache.findViewById(R.id.cache_settings_size);
        assertFalse(size.getText().toString().contains("4.0 КБ"));
    }

    @Test
    public void cacheClearThenLeavingTheScreenFinishesQuietly() throws Exception {
        Activity settings = openSettings(launch(ctx));
        settings.findViewById(R.id.btn_settings_cache).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        ActivityController<CacheSettingsActivity> cc = Robolectric.buildActivity(CacheSettingsActivity.class, next).setup();
        Activity cache = cc.get();
        cache.findViewById(R.id.btn_cache_clear).performClick();
        cc.pause().stop().destroy();
        // the clearing still finishes in the background and reports on the main thread
        waitUntil(() -> ShadowToast.showedToast(cache.getString(R.string.admin_cache_cleared)));
        assertTrue(CachePrefs.getLastClearedMs(ctx) > 0);
    }

    @Test
    public void themeScreenOpensFromSettingsAndKeepsThePickedTheme() throws Exception {
        Activity settings = openSettings(launch(ctx));
        settings.findViewById(R.id.btn_settings_theme).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ThemeDesignActivity.class.getName(), next.getComponent().getClassName());
        Activity theme = Robolectric.buildActivity(ThemeDesignActivity.class, next).setup().get();
        theme.findViewById(R.id.row_theme_plants).performClick();
        assertEquals("plants", ThemePrefs.getThemeId(ctx));
    }

    @Test
    public void themeBridgeStoresThemeAndCloses() {
        Activity a = Robolectric.buildActivity(ThemeBridgeActivity.class,
                new Intent(ctx, ThemeBridgeActivity.class).putExtra("themeId", "fishing")).setup().get();
        assertTrue(a.isFinishing());
        assertEquals("fishing", ThemePrefs.getThemeId(ctx));
        Activity b = Robolectric.buildActivity(ThemeBridgeActivity.class, new Intent(ctx, ThemeBridgeActivity.class)).setup().get();
        assertTrue(b.isFinishing());
        assertEquals("main", ThemePrefs.getThemeId(ctx));
    }

    @Test
    public void imageTestLoadsMyAvatarFromTheServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        AvatarPrefs.saveServerAvatarUrl(ctx, LansarelApi.uploadMedia(ctx, me.token, png.toByteArray(), "me.png", "image/png"));
        Activity settings = openSettings(launch(ctx));
        settings.findViewById(R.id.btn_settings_image_test).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        TextView status = dlg.findViewById(R.id.image_test_status);
        dlg.findViewById(R.id.btn_image_test_start).performClick();
        waitUntil(() -> status.getText().toString().startsWith("Загружено за"));
        assertTrue(status.getText().toString().contains("Сервер " + LansarelApi.workingBase(ctx)));
    }
}
