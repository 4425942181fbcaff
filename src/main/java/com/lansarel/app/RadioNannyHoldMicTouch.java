package com.lansarel.app;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Press-and-hold mic: start on DOWN, stop on UP / CANCEL / POINTER_UP.
 * While the finger is down, parent views are asked not to intercept the touch so a
 * scrolling container does not take over the hold.
 */
final class RadioNannyHoldMicTouch implements View.OnTouchListener {
    interface Callbacks {
        void onHoldStart();

        void onHoldEnd();
    }

    private final Callbacks callbacks;
    /**
     * Guards against a double start or double end when DOWN or UP events repeat.
     */
    private boolean holding;

    RadioNannyHoldMicTouch(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Every event is consumed so that the UP or CANCEL reliably reaches this listener.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                disallowParents(v, true);
                if (!holding) {
                    holding = true;
                    callbacks.onHoldStart();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Re-sent on every move, so a parent that stops honouring the flag is told again.
                disallowParents(v, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Lifting any second finger also ends the hold.
            case MotionEvent.ACTION_POINTER_UP:
                disallowParents(v, false);
                if (holding) {
                    holding = false;
                    callbacks.onHoldEnd();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Walks at most 8 ancestors. A null view does nothing.
     */
    static void disallowParents(View v, boolean disallow) {
        if (v == null) {
            return;
        }
        ViewParent p = v.getParent();
        int depth = 0;
        while (p != null && depth < 8) {
            p.requestDisallowInterceptTouchEvent(disallow);
            p = p.getParent();
            depth++;
        }
    }
}
