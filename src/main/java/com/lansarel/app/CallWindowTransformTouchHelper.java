/*
 * Lets the user drag, pinch-scale and twist-rotate a call view by changing its translation, scale
 * and rotation properties directly. listener() wraps a fresh instance's onTouch, so each listener
 * keeps its own gesture state. A one-finger gesture is in drag mode, and a second finger switches
 * it to pinch mode. Each MOVE applies only the change since the previous event, then stores the
 * new finger position, spacing, angle or midpoint as the baseline for the next event. All
 * positions are raw screen coordinates, so the view's own movement does not shift the
 * measurements.
 */
package com.lansarel.app;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Перемещение, масштабирование (pinch) и поворот для view звонка.
 */
public final class CallWindowTransformTouchHelper {

    /**
     * Bounds for the uniform scale that clamp applies on every pinch step, so the view never
     * shrinks below half or grows past three times its size.
     */
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 3.0f;

    private final static int MODE_NONE = 0;
    private final static int MODE_DRAG = 1;
    private final static int MODE_PINCH = 2;

    /**
     * Set to drag on ACTION_DOWN and to pinch on ACTION_POINTER_DOWN, back to drag when one of
     * exactly two fingers lifts, and to none on UP or CANCEL; MOVE acts only in drag or pinch.
     */
    private int mode = MODE_NONE;
    private float lastX;
    private float lastY;
    /**
     * Always overwritten on ACTION_POINTER_DOWN before a pinch MOVE divides by it; the floor of 10
     * keeps it from reaching zero.
     */
    private float lastPinchDist = 1f;
    private float lastPinchAngleDeg;
    private final PointF pinchMid = new PointF();
    private float lastMidX;
    private float lastMidY;

    private CallWindowTransformTouchHelper() {
    }

    /**
     * Each call creates a new helper, so attaching one returned listener to two views would make
     * them share drag and pinch baselines.
     */
    public static View.OnTouchListener listener() {
        return new CallWindowTransformTouchHelper()::onTouch;
    }

    private boolean onTouch(View v, MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
            // Returning true here is what makes the view keep receiving the MOVE and UP events of
            // this gesture.
            case MotionEvent.ACTION_DOWN:
                mode = MODE_DRAG;
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    mode = MODE_PINCH;
                    // Spacing is floored at 10 px so that two nearly coincident fingers cannot
                    // make the next MOVE divide by a tiny distance and produce a huge scale
                    // factor.
                    lastPinchDist = Math.max(10f, spacing(event));
                    lastPinchAngleDeg = angleDeg(event);
                    midPoint(pinchMid, event);
                    lastMidX = pinchMid.x;
                    lastMidY = pinchMid.y;
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) {
                    mode = MODE_DRAG;
                    // With two pointers, the one not lifting is at the other index, so dragging
                    // continues from that finger's position without a jump.
                    final int idx = (event.getActionIndex() == 0) ? 1 : 0;
                    lastX = event.getRawX(idx);
                    lastY = event.getRawY(idx);
                }
                return true;

            case MotionEvent.ACTION_MOVE: {
                if (mode == MODE_PINCH && event.getPointerCount() >= 2) {
                    float dist = Math.max(10f, spacing(event));
                    // Scale is relative to the previous MOVE: for example, spacing 100 then 150
                    // gives a factor of 1.5, and a current scale of 2.5 becomes 3.75, which is
                    // clamped to 3.0.
                    float scaleFactor = dist / lastPinchDist;
                    lastPinchDist = dist;

                    float newScale = clamp(v.getScaleX() * scaleFactor, MIN_SCALE, MAX_SCALE);
                    if (v.getScaleX() > 0.001f) {
                        newScale = clamp(v.getScaleX() * scaleFactor, MIN_SCALE, MAX_SCALE);
                    }
                    v.setScaleX(newScale);
                    v.setScaleY(newScale);

                    float a = angleDeg(event);
                    float delta = a - lastPinchAngleDeg;
                    // Wraps the change across the ±180° seam of atan2: going from 170° to -170°
                    // gives -340°, which becomes +20°.
                    if (delta > 180f) {
                        delta -= 360f;
                    }
                    if (delta < -180f) {
                        delta += 360f;
                    }
                    lastPinchAngleDeg = a;
                    // Any change of 120° or more after wrapping is dropped instead of applied, but
                    // the baseline angle is still updated.
                    if (Math.abs(delta) < 120f) {
                        v.setRotation(v.getRotation() + delta);
                    }

                    // Moving the midpoint of the two fingers pans the view while it is scaled and
                    // rotated, so a two-finger gesture can also reposition it.
                    midPoint(pinchMid, event);
                    float dx = pinchMid.x - lastMidX;
                    float dy = pinchMid.y - lastMidY;
                    v.setTranslationX(v.getTranslationX() + dx);
                    v.setTranslationY(v.getTranslationY() + dy);
                    lastMidX = pinchMid.x;
                    lastMidY = pinchMid.y;
                    return true;
                }
                // A drag needs exactly one pointer, so a MOVE in drag mode with more fingers down
                // changes nothing.
                if (mode == MODE_DRAG && event.getPointerCount() == 1) {
                    float x = event.getRawX();
                    float y = event.getRawY();
                    float dx = x - lastX;
                    float dy = y - lastY;
                    v.setTranslationX(v.getTranslationX() + dx);
                    v.setTranslationY(v.getTranslationY() + dy);
                    lastX = x;
                    lastY = y;
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the mode means later MOVEs are ignored until a new ACTION_DOWN sets a
                // fresh baseline.
                mode = MODE_NONE;
                return true;

            default:
                return true;
        }
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static float spacing(MotionEvent e) {
        return (float) Math.hypot(e.getRawX(0) - e.getRawX(1), e.getRawY(0) - e.getRawY(1));
    }

    /**
     * Angle of the line from pointer 0 to pointer 1 in degrees, in the range -180 to 180, as
     * returned by atan2.
     */
    private static float angleDeg(MotionEvent e) {
        float dx = e.getRawX(1) - e.getRawX(0);
        float dy = e.getRawY(1) - e.getRawY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    private static void midPoint(PointF out, MotionEvent e) {
        out.set((e.getRawX(0) + e.getRawX(1)) * 0.5f, (e.getRawY(0) + e.getRawY(1)) * 0.5f);
    }
}
