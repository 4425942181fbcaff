/*
 * Turns touch gestures into a scale, rotation and translation of the first child view, or of the
 * layout itself when it has no child, while still passing ordinary taps through to children.
 * dispatchTouchEvent routes each event: once a second finger lands, the rest of the gesture goes
 * only to onTouchEvent; a one-finger drag while zoomed cancels the children and pans; anything
 * else goes to the children and to a tap detector. The gesture handlers share the mode, scale,
 * rotation and translation fields, and applyTransform copies those onto the target view. A double
 * tap resets everything, and a confirmed single tap reaches an optional listener.
 */
package com.lansarel.app;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Two-finger scale / pan / rotate, double-tap reset.
 * One finger drag pans only when already zoomed.
 */
public final class ZoomPanRotateLayout extends FrameLayout {

    /**
     * Invoked on a confirmed single tap, but only when no second finger touched down during that
     * gesture.
     */
    public interface OnSingleTapListener {
        void onSingleTap();
    }

    /**
     * Bounds for effectiveScale, enforced only while pinching.
     */
    private static final float MIN_SCALE = 0.25f;
    private static final float MAX_SCALE = 12f;

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_PINCH = 2;

    /**
     * Current gesture state: MODE_DRAG tracks one finger using lastX/lastY, and MODE_PINCH tracks
     * two fingers using the pinch baselines below.
     */
    private int mode = MODE_NONE;
    /**
     * Accumulated transform, written to the target view only by applyTransform.
     */
    private float effectiveScale = 1f;
    private float rotationDeg = 0f;
    private float transX = 0f;
    private float transY = 0f;

    private float lastX, lastY;
    /**
     * Pinch baselines from the previous event; each MOVE applies the change since then, so the
     * effect builds up step by step.
     */
    private float lastPinchDist = 1f;
    private float lastPinchAngle = 0f;
    private final PointF pinchMid = new PointF();
    private float lastMidX, lastMidY;

    private final GestureDetector tapDetector;
    private OnSingleTapListener singleTapListener;
    /**
     * Set when a second pointer goes down and cleared on the next ACTION_DOWN; it suppresses both
     * tap callbacks and keeps the gesture away from the children.
     */
    private boolean multiTouchUsed;
    /**
     * Makes sure the synthetic cancel is sent to the children at most once per gesture.
     */
    private boolean panCancelSent;
    private float downX, downY;

    public ZoomPanRotateLayout(Context context) {
        this(context, null);
    }

    public ZoomPanRotateLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomPanRotateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setLongClickable(false);
        tapDetector =
                new GestureDetector(
                        context,
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onDoubleTap(MotionEvent e) {
                                // A double tap that was part of a multi-finger gesture does not
                                // reset the view.
                                if (multiTouchUsed) return true;
                                resetTransform();
                                return true;
                            }

                            @Override
                            public boolean onSingleTapConfirmed(MotionEvent e) {
                                if (multiTouchUsed) return true;
                                if (singleTapListener != null) {
                                    singleTapListener.onSingleTap();
                                    return true;
                                }
                                // Returning false with no listener lets the detector treat the tap
                                // as unhandled.
                                return false;
                            }
                        });
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        singleTapListener = listener;
    }

    public void resetTransform() {
        effectiveScale = 1f;
        rotationDeg = 0f;
        transX = 0f;
        transY = 0f;
        mode = MODE_NONE;
        applyTransform();
    }

    /**
     * The pivot is the layout's centre, so scale and rotation happen around the middle. Before
     * layout the width or height is zero and nothing is written, but the state is kept for the
     * next call.
     */
    private void applyTransform() {
        View target = getChildAt(0);
        if (target == null) target = this;
        float pw = getWidth() * 0.5f;
        float ph = getHeight() * 0.5f;
        if (pw <= 0f || ph <= 0f) return;
        target.setPivotX(pw);
        target.setPivotY(ph);
        target.setScaleX(effectiveScale);
        target.setScaleY(effectiveScale);
        target.setRotation(rotationDeg);
        target.setTranslationX(transX);
        target.setTranslationY(transY);
    }

    /**
     * Clears long-press and pressed state on this view, on its first child and on every ancestor
     * that is a View, so a pinch does not fire a long-press or leave a highlight behind.
     */
    private void cancelLongPressChain() {
        cancelLongPress();
        setPressed(false);
        View child = getChildAt(0);
        if (child != null) {
            child.cancelLongPress();
            child.setPressed(false);
        }
        ViewParent p = getParent();
        while (p instanceof View) {
            View pv = (View) p;
            pv.cancelLongPress();
            pv.setPressed(false);
            p = pv.getParent();
        }
    }

    /**
     * Records the starting distance, angle and midpoint of pointers 0 and 1. The distance floor of
     * 10 px keeps later scale factors finite when the fingers start almost together. Disallowing
     * intercept stops a scrolling parent from taking the rest of the gesture.
     */
    private void beginPinch(MotionEvent ev) {
        multiTouchUsed = true;
        mode = MODE_PINCH;
        lastPinchDist = Math.max(10f, spacing(ev));
        lastPinchAngle = angleDeg(ev);
        midPoint(pinchMid, ev);
        lastMidX = pinchMid.x;
        lastMidY = pinchMid.y;
        cancelLongPressChain();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts; routing is done in dispatchTouchEvent instead.
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        // A new gesture begins, so the per-gesture flags and the slop origin are reset.
        if (action == MotionEvent.ACTION_DOWN) {
            multiTouchUsed = false;
            panCancelSent = false;
            downX = ev.getX();
            downY = ev.getY();
        }

        // From the second pointer on, events skip the children entirely.
        if (action == MotionEvent.ACTION_POINTER_DOWN && ev.getPointerCount() >= 2) {
            beginPinch(ev);
            return onTouchEvent(ev);
        }

        // After any multi-touch, the rest of the gesture goes only to this view. Returning true
        // keeps the events coming; the mode is cleared on UP or CANCEL.
        if (mode == MODE_PINCH || multiTouchUsed) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                boolean handled = onTouchEvent(ev);
                mode = MODE_NONE;
                return handled || multiTouchUsed;
            }
            return onTouchEvent(ev) || multiTouchUsed;
        }

        // When zoomed past 1.02, a one-finger move pans on every event. The first time the finger
        // moves beyond touch slop from downX/downY, the children and the tap detector get one
        // ACTION_CANCEL, so a press already under way does not become a click.
        if (effectiveScale > 1.02f && action == MotionEvent.ACTION_MOVE
                && ev.getPointerCount() == 1 && mode == MODE_DRAG) {
            if (!panCancelSent && Math.hypot(ev.getX() - downX, ev.getY() - downY)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                panCancelSent = true;
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                tapDetector.onTouchEvent(cancel);
                cancel.recycle();
            }
            return onTouchEvent(ev);
        }

        // A down while zoomed anchors the drag here, and the down is still passed to the children
        // below.
        if (action == MotionEvent.ACTION_DOWN && effectiveScale > 1.02f) {
            mode = MODE_DRAG;
            lastX = ev.getX();
            lastY = ev.getY();
        }

        boolean dispatched = super.dispatchTouchEvent(ev);
        tapDetector.onTouchEvent(ev);
        return dispatched;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a size there is no pivot to transform around, so the event is not handled.
        if (getWidth() <= 0 || getHeight() <= 0) return false;

        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_DRAG;
                lastX = event.getX();
                lastY = event.getY();
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    beginPinch(event);
                    return true;
                }
                return mode == MODE_PINCH || multiTouchUsed || effectiveScale > 1.02f;

            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_PINCH && event.getPointerCount() >= 2) {
                    // Example: the spacing grows from 100 to 200, giving a factor of 2. At scale
                    // 10 a factor of 1.5 would reach 15, above MAX_SCALE, so the factor becomes
                    // 1.2 and the scale lands on exactly 12.
                    float dist = Math.max(10f, spacing(event));
                    float scaleFactor = dist / lastPinchDist;
                    lastPinchDist = dist;

                    float next = effectiveScale * scaleFactor;
                    if (next < MIN_SCALE && effectiveScale > 0.001f) {
                        scaleFactor = MIN_SCALE / effectiveScale;
                    } else if (next > MAX_SCALE && effectiveScale > 0.001f) {
                        scaleFactor = MAX_SCALE / effectiveScale;
                    }
                    effectiveScale *= scaleFactor;

                    float ang = angleDeg(event);
                    // Wraps the change into -180..180: an angle going from 170 to -170 gives -340,
                    // which becomes +20. Changes of 120 or more are dropped, but the baseline
                    // still moves on.
                    float dDeg = ang - lastPinchAngle;
                    if (dDeg > 180f) dDeg -= 360f;
                    if (dDeg < -180f) dDeg += 360f;
                    lastPinchAngle = ang;
                    if (Math.abs(dDeg) < 120f) {
                        rotationDeg += dDeg;
                    }

                    midPoint(pinchMid, event);
                    // The view follows the movement of the midpoint between the two fingers.
                    transX += pinchMid.x - lastMidX;
                    transY += pinchMid.y - lastMidY;
                    lastMidX = pinchMid.x;
                    lastMidY = pinchMid.y;
                    applyTransform();
                    cancelLongPressChain();
                    return true;
                }

                if (mode == MODE_DRAG && event.getPointerCount() == 1
                        && effectiveScale > 1.02f) {
                    float x = event.getX();
                    float y = event.getY();
                    transX += x - lastX;
                    transY += y - lastY;
                    lastX = x;
                    lastY = y;
                    applyTransform();
                    return true;
                }
                return mode == MODE_PINCH || multiTouchUsed || effectiveScale > 1.02f;

            case MotionEvent.ACTION_POINTER_UP:
                // A count of 2 on POINTER_UP means one finger will remain, so the drag is
                // re-anchored to that finger and the next move does not jump.
                if (event.getPointerCount() == 2) {
                    mode = MODE_DRAG;
                    int liftIdx = event.getActionIndex();
                    int keep = liftIdx == 0 ? 1 : 0;
                    lastX = event.getX(keep);
                    lastY = event.getY(keep);
                    return true;
                }
                // Re-baselines on the two lowest pointer indices that remain after the lift, which
                // become pointers 0 and 1 in the next event. For lift 0 that is a=1, b=2; for lift
                // 1 it is a=0, b=2; for lift 2 it is a=0, b=1.
                if (mode == MODE_PINCH && event.getPointerCount() > 2) {
                    int lift = event.getActionIndex();
                    int a = lift == 0 ? 1 : 0;
                    int b = lift <= 1 ? 2 : 1;
                    float dx = event.getX(b) - event.getX(a);
                    float dy = event.getY(b) - event.getY(a);
                    lastPinchDist = Math.max(10f, (float) Math.hypot(dx, dy));
                    lastPinchAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
                    lastMidX = (event.getX(a) + event.getX(b)) * 0.5f;
                    lastMidY = (event.getY(a) + event.getY(b)) * 0.5f;
                    return true;
                }
                return mode == MODE_PINCH || multiTouchUsed || effectiveScale > 1.02f;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                // A finished zoomed or multi-touch gesture still reports that it was consumed.
                return multiTouchUsed || effectiveScale > 1.02f;

            default:
                return mode == MODE_PINCH || multiTouchUsed || effectiveScale > 1.02f;
        }
    }

    /**
     * These helpers read pointers 0 and 1 only, so callers must make sure at least two pointers
     * are present.
     */
    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.hypot(x, y);
    }

    private static float angleDeg(MotionEvent event) {
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    private static void midPoint(PointF out, MotionEvent event) {
        out.set((event.getX(0) + event.getX(1)) * 0.5f,
                (event.getY(0) + event.getY(1)) * 0.5f);
    }
}
