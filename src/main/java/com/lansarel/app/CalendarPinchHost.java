/*
 * Frame layout that turns a two-finger pinch into discrete zoom steps for a listener. It keeps
 * multi-finger touches away from its children and from intercepting parents. Every event goes to a
 * scale detector, whose callbacks multiply the scale factors into a running total. A step is
 * emitted each time that total passes a threshold, and the threshold is then divided out. When a
 * second finger lands, the children get a single cancel so their own gesture stops.
 */
package com.lansarel.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * Контейнер календаря, що ловить жест масштабу (щипок) і передає кроки зуму слухачу.
 */
public class CalendarPinchHost extends FrameLayout {

    public interface ZoomListener {
        /** @param delta −1 при розведенні пальців, +1 при зведенні */
        void onZoomStep(int delta);
    }

    private ScaleGestureDetector scaleDetector;
    private boolean scaling;
    /**
     * Product of the scale factors since the last emitted step. It is reset to 1 at the start and
     * end of each gesture.
     */
    private float acc = 1f;
    private ZoomListener zoomListener;

    public CalendarPinchHost(Context context) {
        super(context);
        init(context);
    }

    public CalendarPinchHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalendarPinchHost(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setClickable(true);
        setFocusable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                acc = 1f;
                // The parent is asked not to intercept, so a scrolling container cannot take over
                // the pinch.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float k = detector.getScaleFactor();
                acc *= k;
                final float t = 1.15f;
                // Dividing by the threshold after each step is what ends the loop. For example,
                // factors of 1.1 and then 1.1 give 1.21, which emits one -1 step and leaves about
                // 1.052.
                while (zoomListener != null && acc > t) { // пальці розходяться
                    zoomListener.onZoomStep(-1);
                    acc /= t;
                }
                // 0.87 is close to 1/1.15, so both directions need similar finger travel. For
                // example, 0.75 gives two +1 steps, passing through 0.862 and ending near 0.991.
                while (zoomListener != null && acc < 0.87f) { // пальці сходяться
                    zoomListener.onZoomStep(1);
                    acc /= 0.87f;
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
                acc = 1f;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        });
    }

    public void setZoomListener(ZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }

    public boolean isScaling() {
        return scaling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any multi-pointer event that reaches this point is taken away from the children.
        if (ev != null && ev.getPointerCount() > 1) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        // The event is consumed during a pinch so the clickable frame does not treat it as a press
        // or a click.
        if (scaling || (event != null && event.getPointerCount() > 1)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Multi-pointer events feed the detector and are consumed here; children only get a cancel
        // when the second finger lands.
        if (ev != null && ev.getPointerCount() > 1 && scaleDetector != null) {
            // obtain makes a copy, so the original event keeps its action, and the copy is
            // recycled after use.
            if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && ev.getPointerCount() == 2) {
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            scaleDetector.onTouchEvent(ev);
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        // Single-pointer events still go to the detector so it sees the whole stream, including
        // the first finger's down.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(ev);
        }
        if (scaling) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
