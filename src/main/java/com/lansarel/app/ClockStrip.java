/*
 * Shows a clock that updates every second in the TextView with id clock_strip, found in an
 * activity or in a container view. Both bind overloads lead to attach, which stores the tick
 * Runnable as a view tag and uses a listener so ticking only runs while the view is attached to a
 * window.
 */
package com.lansarel.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ClockStrip {

    private ClockStrip() {
    }

    public static void bind(Activity act) {
        View v = act.findViewById(R.id.clock_strip);
        if (!(v instanceof TextView)) {
            return;
        }
        attach((TextView) v);
    }

    public static void bind(@Nullable View container) {
        if (container == null) {
            return;
        }
        View v = container.findViewById(R.id.clock_strip);
        if (!(v instanceof TextView)) {
            return;
        }
        attach((TextView) v);
    }

    private static void attach(final TextView tv) {
        // The tag makes a second bind on the same view do nothing, so it never gets a second tick
        // chain or listener.
        if (tv.getTag(R.id.clock_strip) != null) {
            return;
        }
        final SimpleDateFormat fmt = new SimpleDateFormat("yyyy MM dd HH:mm:ss", Locale.US);
        final Handler h = new Handler(Looper.getMainLooper());
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                tv.setText(fmt.format(new Date(now)));
                // This waits until just past the next whole second. For example, at ...12.300 s,
                // now % 1000 is 300, so the delay is 705 ms and the next tick lands at ...13.005
                // s.
                long delay = 1005L - (now % 1000L);
                h.postDelayed(this, delay);
            }
        };
        tv.setTag(R.id.clock_strip, tick);
        tv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Removing the tick before running it keeps only one chain pending if attach fires
                // while a tick is still queued.
                h.removeCallbacks(tick);
                tick.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                h.removeCallbacks(tick);
            }
        });

        // This call sets the text at once. If the view is not attached yet, the repeat it
        // schedules is cancelled, and ticking restarts on attach.
        tick.run();
        if (!tv.isAttachedToWindow()) {
            h.removeCallbacks(tick);
        }
    }
}
