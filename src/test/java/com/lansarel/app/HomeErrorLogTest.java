package com.lansarel.app;

import static com.lansarel.app.HomeStartTest.account;
import static com.lansarel.app.HomeStartTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lansarel.stubs.LansarelStubServer;
import com.lansarel.stubs.StubState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The error log (alone in its class: its upload flag is static): an error goes to the server a little later, with the device. */
@RunWith(RobolectricTestRunner.class)
public class HomeErrorLogTest {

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

    /** A copy of the client errors the stand-in stored. */
    private List<JSONObject> stored() throws Exception {
        Method extra = Class.forName("com.lansarel.stubs.AccountRoutes").getDeclaredMethod("extra", StubState.class);
        extra.setAccessible(true);
        Object x = extra.invoke(null, server.state());
        Field f = x.getClass().getDeclaredField("clientErrors");
        f.setAccessible(true);
        synchronized (server.state()) {
            return new ArrayList<>((List<JSONObject>) f.get(x));
        }
    }

    @Test
    public void loggedErrorIsUploadedWithTheDevice() throws Exception {
        LansarelApi.AuthResult me = account(ctx, "+79120001122", "Анна");
        SessionPrefs.save(ctx, me.token, me.phone, me.role);
        LansarelErrorLog.e(ctx, "[Вход]", "HTTP 401", new IllegalStateException("сбой"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitUntil(() -> {
            try {
                return stored().size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject e = stored().get(0);
        assertEquals("[Вход]", e.getString("where"));
        assertEquals("HTTP 401", e.getString("msg"));
        assertEquals(me.phone, e.getString("phone"));
        assertFalse(e.getJSONObject("client").getString("model").isEmpty());
        assertTrue(e.getString("stack").contains("сбой"));
    }
}
