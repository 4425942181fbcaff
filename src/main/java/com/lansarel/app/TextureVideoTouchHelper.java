/*
 * Lets the user pinch-zoom, rotate and pan a TextureView's content by editing the view's transform
 * matrix on each touch event. listener() creates a helper with its own gesture state and records
 * it in a weak map, so reset() can clear both the transform and the zoom tracked for that view.
 * Each event reads the view's current transform, applies the change since the previous event
 * (scale ratio, angle difference, midpoint shift) and writes the matrix back. Zoom is tracked
 * separately in effectiveScale and held to 0.6..8, and a one-finger drag pans only when the zoom
 * is above 1.02.
 */
package com.lansarel.app;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/** Масштаб/сдвиг/поворот TextureView жестами через матрицу трансформации. */
public final class TextureVideoTouchHelper {

    private static final float MIN_SCALE = 0.6f;
    private static final float MAX_SCALE = 8f;
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_PINCH = 2;
    /**
     * Weak keys let a view that is no longer referenced drop out of the map; the map exists so
     * reset() can find the helper for a view.
     */
    private static final Map<TextureView, TextureVideoTouchHelper> HELPERS = new WeakHashMap<>();

    private final Matrix matrix = new Matrix();
    private int mode = MODE_NONE;
    private float lastX;
    private float lastY;
    private float lastPinchDist = 1f;
    private float lastPinchAngle;
    private final PointF pinchMid = new PointF();
    private float lastMidX;
    private float lastMidY;
    /**
     * Zoom accumulated from pinches, kept apart from the matrix, which also holds rotation and
     * translation; it starts at 1, and reset() sets it back to 1.
     */
    private float effectiveScale = 1f;

    private TextureVideoTouchHelper() { /* no-op */ }

    /**
     * Each call makes a new helper and replaces the map entry, so reset() affects the helper of
     * the most recent listener for that view.
     */
    public static View.OnTouchListener listener(TextureView tv) {
        final TextureVideoTouchHelper helper = new TextureVideoTouchHelper();
        HELPERS.put(tv, helper);
        return (v, event) -> helper.onTouch(tv, event);
    }

    /**
     * Restores the identity transform and zoom 1; the drag or pinch mode in progress is left as it
     * is.
     */
    public static void reset(TextureView tv) {
        tv.setTransform(new Matrix());
        TextureVideoTouchHelper helper = HELPERS.get(tv);
        if (helper != null) helper.effectiveScale = 1f;
    }

    private boolean onTouch(TextureView tv, MotionEvent event) {
        int vw = tv.getWidth();
        int vh = tv.getHeight();
        // Width or height is 0 before layout; returning false leaves the event unconsumed.
        if (vw <= 0 || vh <= 0) return false;
        // The matrix is re-read on every event, so each gesture builds on whatever transform the
        // view has now, including one just cleared by reset().
        tv.getTransform(matrix);
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_DRAG;
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; pinch math always uses pointers 0 and 1,
                // so a third finger down does not change the baseline.
                if (event.getPointerCount() == 2) {
                    mode = MODE_PINCH;
                    // The 10px floor keeps the later ratio dist / lastPinchDist from dividing by a
                    // value near zero.
                    lastPinchDist = Math.max(10f, spacing(event));
                    lastPinchAngle = angleDeg(event);
                    midPoint(pinchMid, event);
                    lastMidX = pinchMid.x;
                    lastMidY = pinchMid.y;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_PINCH && event.getPointerCount() >= 2) {
                    float dist = Math.max(10f, spacing(event));
                    // Scale ratio since the last move, e.g. fingers from 100px apart to 200px
                    // gives dk = 2.
                    float dk = dist / lastPinchDist;
                    lastPinchDist = dist;
                    float nk = effectiveScale * dk;
                    // Clamp to the zoom range, e.g. effectiveScale 7 with dk 1.5 gives nk 10.5 >
                    // 8, so dk becomes 8 / 7 ≈ 1.143 and the zoom ends at exactly 8.
                    if (nk < MIN_SCALE && effectiveScale > 0.001f) {
                        dk = MIN_SCALE / effectiveScale;
                    } else if (nk > MAX_SCALE && effectiveScale > 0.001f) {
                        dk = MAX_SCALE / effectiveScale;
                    }
                    effectiveScale *= dk;
                    midPoint(pinchMid, event);
                    matrix.postScale(dk, dk, pinchMid.x, pinchMid.y);
                    float angle = angleDeg(event);
                    // Wraps the angle change into -180..180, e.g. 179° to -179° gives -358,
                    // corrected to +2.
                    float delta = angle - lastPinchAngle;
                    if (delta > 180f) delta -= 360f;
                    if (delta < -180f) delta += 360f;
                    lastPinchAngle = angle;
                    // A turn of 120 degrees or more within one move is not applied; the angle
                    // baseline is still updated.
                    if (Math.abs(delta) < 120f) {
                        matrix.postRotate(delta, pinchMid.x, pinchMid.y);
                    }
                    // Pans by how far the finger midpoint moved since the last event, so the
                    // content follows both fingers.
                    matrix.postTranslate(pinchMid.x - lastMidX, pinchMid.y - lastMidY);
                    lastMidX = pinchMid.x;
                    lastMidY = pinchMid.y;
                    tv.setTransform(matrix);
                    return true;
                }
                // A one-finger drag pans only when zoomed above 1.02; at or near normal size the
                // move is ignored.
                if (mode == MODE_DRAG && event.getPointerCount() == 1 && effectiveScale > 1.02f) {
                    float x = event.getX();
                    float y = event.getY();
                    matrix.postTranslate(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                    tv.setTransform(matrix);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer count still includes the finger being lifted, so 2 means one finger
                // stays; dragging resumes from that finger's position so the content does not
                // jump.
                if (event.getPointerCount() == 2) {
                    mode = MODE_DRAG;
                    final int remain = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(remain);
                    lastY = event.getY(remain);
                } else if (mode == MODE_PINCH) {
                    // Three or more fingers: re-base on the first two that stay, so the next move
                    // does not jump.
                    final int lift = event.getActionIndex();
                    // Picks the first two indices other than the lifted one: lift 0 gives 1 and 2,
                    // lift 1 gives 0 and 2, lift 2 or more gives 0 and 1, which become pointers 0
                    // and 1 on the next move.
                    final int a = lift == 0 ? 1 : 0;
                    final int b = lift <= 1 ? 2 : 1;
                    final float dx = event.getX(b) - event.getX(a);
                    final float dy = event.getY(b) - event.getY(a);
                    lastPinchDist = Math.max(10f, (float) Math.hypot(dx, dy));
                    lastPinchAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
                    lastMidX = (event.getX(a) + event.getX(b)) * 0.5f;
                    lastMidY = (event.getY(a) + event.getY(b)) * 0.5f;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The gesture ends, but the matrix and effectiveScale are kept, so the next
                // gesture continues from the current zoom.
                mode = MODE_NONE;
                return true;
            default:
                return true;
        }
    }

    private static float spacing(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);
        return (float) Math.hypot(dx, dy);
    }

    private static float angleDeg(MotionEvent e) {
        float dx = e.getX(1) - e.getX(0);
        float dy = e.getY(1) - e.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    private static void midPoint(PointF out, MotionEvent e) {
        out.set((e.getX(0) + e.getX(1)) * 0.5f, (e.getY(0) + e.getY(1)) * 0.5f);
    }
}
