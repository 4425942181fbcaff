package com.lansarel.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** What a user sees of a screen's controls once it is laid out. */
final class ScreenChecks {

    private ScreenChecks() {
    }

    /** The screen's own toolbar, with its back arrow, and no window action bar above it. */
    static void assertOwnToolbarOnly(androidx.appcompat.app.AppCompatActivity a) {
        assertTrue("window action bar", a.getSupportActionBar() == null);
        assertTrue("no back arrow", ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar)).getNavigationIcon() != null);
    }

    /**
     * Each control under root is shown, at least 24 dp each way, across the window's width, with a
     * word (text views and buttons) or a picture (image views and image buttons).
     */
    static void assertUsable(View root, int... ids) {
        shadowOf(Looper.getMainLooper()).idle();
        float dp = root.getResources().getDisplayMetrics().density;
        int[] at = new int[2];
        for (int id : ids) {
            View v = root.findViewById(id);
            String name = root.getResources().getResourceEntryName(id);
            assertTrue(name + " is not shown", v.isShown());
            assertTrue(name + " is " + v.getWidth() + "x" + v.getHeight() + " px",
                    v.getWidth() >= 24 * dp && v.getHeight() >= 24 * dp);
            v.getLocationInWindow(at);
            assertTrue(name + " is off the screen at x=" + at[0],
                    at[0] >= 0 && at[0] + v.getWidth() <= root.getRootView().getWidth());
            boolean shows = v instanceof TextView ? ((TextView) v).getText().toString().trim().length() > 0
                    : v instanceof ImageView && ((ImageView) v).getDrawable() != null;
            assertTrue(name + " shows nothing", shows);
        }
    }

    /** Holds the stand-in's replies on one route ("GET /api/v1/...") until the returned gate opens. */
    static java.util.concurrent.CountDownLatch holdReplies(com.lansarel.stubs.LansarelStubServer server, String route)
            throws Exception {
        java.lang.reflect.Field f = com.lansarel.stubs.LansarelStubServer.class.getDeclaredField("exact");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        java.util.Map<String, com.lansarel.stubs.LansarelStubServer.Handler> exact =
                (java.util.Map<String, com.lansarel.stubs.LansarelStubServer.Handler>) f.get(server);
        com.lansarel.stubs.LansarelStubServer.Handler real = exact.get(route);
        java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        exact.put(route, x -> {
            gate.await();
            return real.handle(x);
        });
        return gate;
    }

    /**
     * The screen closes while its worker's reply waits on the UI thread: the gate opens, the worker
     * (the executor in the named field) finishes its task, the screen is paused, stopped and
     * destroyed, and then the reply runs.
     */
    static void leaveAsTheReplyArrives(android.app.Activity a, String executorField,
            java.util.concurrent.CountDownLatch gate) throws Exception {
        gate.countDown();
        java.lang.reflect.Field f = a.getClass().getDeclaredField(executorField);
        f.setAccessible(true);
        ((java.util.concurrent.ExecutorService) f.get(a)).submit(() -> { }).get();
        android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(a);
        in.callActivityOnStop(a);
        in.callActivityOnDestroy(a);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
