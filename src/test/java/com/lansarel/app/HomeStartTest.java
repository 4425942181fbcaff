package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lansarel.stubs.LansarelStubServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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

/**
 * The program's start: LansarelApplication, then the launcher activity the manifest names, against
 * the stand-in. A guest gets the guest panel with the update text; a session gets the contacts
 * with its own entry first; saved phone and PIN without a token log in by themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {

    private LansarelStubServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    static LansarelApi.AuthResult account(Context ctx, String phone, String name) throws Exception {
        LansarelApi.AuthResult r = LansarelApi.auth(ctx, phone, "2468");
        if (r.needCreate) r = LansarelApi.authCreate(ctx, phone, "2468", name, "Казань", "");
        assertTrue(r.error, r.ok);
        return r;
    }

    /** The launcher entry of the manifest, started as the launcher does. */
    static Activity launch(Context ctx) throws Exception {
        return launchController(ctx).get();
    }

    static ActivityController<? extends Activity> launchController(Context ctx) throws Exception {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, i).setup();
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds. */
    static void waitUntil(BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (c.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    static String firstLabel(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recycler_circles);
        if (rv.getChildCount() == 0) return "";
        TextView label = rv.getChildAt(0).findViewById(R.id.label);
        return label != null ? label.getText().toString() : "";
    }

    @Test
    public void guestSeesGuestPanelWithUpdateText() throws Exception {
        LansarelApi.AuthResult admin = account(ctx, "+79120000001", "Админ");
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url(server.baseUrl() + "/api/v1/app/update/publish?token=" + admin.token
                        + "&versionCode=1180&versionName=0.1.1180&notes=Поиск по сообщениям")
                .post(RequestBody.create(new byte[2048], MediaType.get("application/octet-stream"))).build()).execute()) {
            assertEquals(200, r.code());
        }
        Activity a = launch(ctx);
        assertTrue(a instanceof MainActivity);
        TextView info = a.findViewById(R.id.tv_guest_update_info);
        waitUntil(() -> info.getText().toString().contains("Поиск по сообщениям"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_guest_panel).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_guest_login).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.recycler_circles).getVisibility());
    }

    @Test
    public void sessionShowsContactsWithOwnEntryFirst() throws Exception {
        account(ctx, "+79120003344", "Борис");
        LansarelApi.AuthResult me = account(ctx, "+79120001122", "Анна");
        LansarelApi.addContactByPhone(ctx, me.token, "+79120003344");
        SessionPrefs.save(ctx, me.token, me.phone, me.role);
        Activity a = launch(ctx);
        RecyclerView rv = a.findViewById(R.id.recycler_circles);
        waitUntil(() -> rv.getAdapter().getItemCount() == 2 && firstLabel(a).startsWith("Я (себе)"));
        assertEquals(View.GONE, a.findViewById(R.id.main_guest_panel).getVisibility());
        assertEquals(View.VISIBLE, rv.getVisibility());
    }

    @Test
    public void savedPhoneAndPinLogInByThemselves() throws Exception {
        account(ctx, "+79120003344", "Борис");
        LansarelApi.addContactByPhone(ctx, account(ctx, "+79120001122", "Анна").token, "+79120003344");
        AuthPrefs.save(ctx, "+79120001122", "2468");
        Activity a = launch(ctx);
        RecyclerView rv = a.findViewById(R.id.recycler_circles);
        waitUntil(() -> rv.getAdapter().getItemCount() == 2 && firstLabel(a).startsWith("Я (себе)"));
        assertEquals("+79120001122", SessionPrefs.getPhone(ctx));
    }
}
