package com.lansarel.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.lansarel.stubs.LansarelStubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The stand-in on a free port and two accounts for the walkie-talkie and call tests; the host is signed in. */
public abstract class WalkieTestBase {

    static final String HOST = "+79000000011";
    static final String PEER = "+79000000012";

    protected LansarelStubServer server;
    protected Context ctx;
    protected String hostToken;
    protected String peerToken;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        hostToken = LansarelApi.authCreate(ctx, HOST, "2468", "Хост", "Казань", "").token;
        peerToken = LansarelApi.authCreate(ctx, PEER, "2468", "Пётр", "Казань", "").token;
        SessionPrefs.save(ctx, hostToken, HOST, "user");
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The coordinator is a process-wide singleton; each test gets a fresh one.
        Field f = WebRtcSignalingCoordinator.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected JSONObject room(String token, String id) {
        try {
            return LansarelApi.fetchWalkieRoom(ctx, token, id);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    protected static List<String> list(String... s) {
        List<String> l = new ArrayList<>();
        for (String x : s) l.add(x);
        return l;
    }

}
