package com.lansarel.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansarel.stubs.LansarelStubServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The stand-in on a free port, the app pointed at it, two accounts; "me" is signed in. */
public abstract class ChatTestBase {

    protected LansarelStubServer server;
    protected Context ctx;
    protected LansarelApi.AuthResult me;
    protected LansarelApi.AuthResult peer;

    @Before
    public void startServer() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        me = account("+79120001122", "Анна");
        peer = account("+79120003344", "Борис");
        LansarelApi.addContactByPhone(ctx, me.token, peer.phone);
        SessionPrefs.save(ctx, me.token, me.phone, me.role);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    protected LansarelApi.AuthResult account(String phone, String name) throws Exception {
        LansarelApi.AuthResult r = LansarelApi.auth(ctx, phone, "2468");
        if (r.needCreate) r = LansarelApi.authCreate(ctx, phone, "2468", name, "Казань", "");
        assertTrue(r.error, r.ok);
        return r;
    }

    /** Waits until the tasks already given to a screen's single worker have run, then runs what they posted. */
    protected static void handled(Object singleWorker) throws Exception {
        ((java.util.concurrent.ExecutorService) singleWorker).submit(() -> { }).get(30, java.util.concurrent.TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view showing text, or the row holding it when the row takes the click. */
    protected static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View row = (View) v.getParent();
            return row.hasOnClickListeners() ? row.performClick() : v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                if (clickText(((ViewGroup) v).getChildAt(k), text)) return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds (the app's workers are real threads). */
    protected static void waitUntil(BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }
}
