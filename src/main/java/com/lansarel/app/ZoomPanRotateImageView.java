/*
 * Shows one drawable through an image matrix that the user can pan, pinch-zoom and rotate.
 * applyFitCenterMatrix sets the starting matrix whenever the drawable or the view size changes.
 * onTouchEvent then edits the same matrix step by step: one finger pans, and two fingers scale
 * about their midpoint, rotate by the change in their angle and follow the midpoint.
 * effectiveScale tracks zoom relative to the fitted size, so zoom stays between MIN_SCALE and
 * MAX_SCALE and one-finger panning works only when zoomed in.
 */
package com.lansarel.app;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Full-frame image displayed with {@link Matrix} scale + translate + rotation.
 * <p>Starts in {@linkplain ImageView.ScaleType#FIT_CENTER fit-center}; pinch zoom is clamped.</p>
 */
public class ZoomPanRotateImageView extends AppCompatImageView {

    /**
     * Accumulates every gesture transform; only applyFitCenterMatrix resets it.
     */
    private final Matrix displayMatrix = new Matrix();

    /**
     * Minimum zoom relative to fit-center, so the image can shrink to a fifth of its fitted size.
     */
    private static final float MIN_SCALE = 0.20f;
    /** Maximum zoom relative to fit-center. */
    private static final float MAX_SCALE = 14f;

    /** Drag one pointer with one finger. */
    private static final int MODE_DRAG = 1;
    /** Two-pointer pinch / rotate. */
    private static final int MODE_PINCH = 2;
    private static final int MODE_NONE = 0;

    private int mode = MODE_NONE;

    private float lastX;
    private float lastY;
    /**
     * Starts at 1 so a division before any pinch cannot divide by zero; pinch distances are also
     * floored at 10 pixels.
     */
    private float lastPinchDist = 1f;
    private float lastPinchAngle;
    private float lastMidX;
    private float lastMidY;
    private final PointF pinchMid = new PointF();

    /** Display scale relative to fit-center (1f = fits inside view). */
    private float effectiveScale = 1f;

    public ZoomPanRotateImageView(Context context) {
        this(context, null);
    }

    public ZoomPanRotateImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomPanRotateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The MATRIX scale type makes the view draw with setImageMatrix instead of its own
        // fitting.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Posted because the view may not be measured yet when the drawable is set. A zero size
        // resets to identity until onLayout refits.
        post(this::applyFitCenterMatrix);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Refits only when the bounds changed, which also discards any zoom or rotation.
        if (changed) {
            applyFitCenterMatrix();
        }
    }

    public void resetTransform() {
        applyFitCenterMatrix();
        mode = MODE_NONE;
    }

    private void applyFitCenterMatrix() {
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        // The identity matrix is used when there is no drawable or no drawing area.
        if (d == null || vw <= 0 || vh <= 0) {
            displayMatrix.reset();
            setImageMatrix(displayMatrix);
            effectiveScale = 1f;
            return;
        }

        int iw = d.getIntrinsicWidth();
        int ih = d.getIntrinsicHeight();
        if (iw <= 0 || ih <= 0) {
            displayMatrix.reset();
            setImageMatrix(displayMatrix);
            effectiveScale = 1f;
            return;
        }

        // A uniform scale fits the whole image, centred within the padding. For example, a 2000 by
        // 1000 image in a 1000 by 1000 area gives min(0.5, 1) = 0.5, dx = 0 and dy = (1000 - 500)
        // / 2 = 250.
        float scaleToFit = Math.min((float) vw / iw, (float) vh / ih);
        float dx = getPaddingLeft() + (vw - iw * scaleToFit) * 0.5f;
        float dy = getPaddingTop() + (vh - ih * scaleToFit) * 0.5f;

        displayMatrix.reset();
        displayMatrix.postScale(scaleToFit, scaleToFit);
        displayMatrix.postTranslate(dx, dy);
        setImageMatrix(displayMatrix);
        effectiveScale = 1f;
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.hypot(x, y);
    }

    /**
     * Angle in degrees of the line from pointer 0 to pointer 1, in the range -180 to 180.
     */
    private static float angleDeg(MotionEvent event) {
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    private static void midPoint(PointF out, MotionEvent event) {
        float x = (event.getX(0) + event.getX(1)) * 0.5f;
        float y = (event.getY(0) + event.getY(1)) * 0.5f;
        out.set(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable d = getDrawable();
        if (d == null) {
            // Returning false when there is no image lets the touch pass to other views.
            return false;
        }

        if (getParent() != null) {
            // Stops parents such as scrolling containers from taking over a gesture that starts
            // here.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_DRAG;
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third finger leaves the current pinch
                // state as it is.
                if (event.getPointerCount() == 2) {
                    mode = MODE_PINCH;
                    lastPinchDist = spacing(event);
                    lastPinchDist = Math.max(10f, lastPinchDist);
                    lastPinchAngle = angleDeg(event);
                    midPoint(pinchMid, event);
                    lastMidX = pinchMid.x;
                    lastMidY = pinchMid.y;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_PINCH && event.getPointerCount() >= 2) {
                    float dist = spacing(event);
                    dist = Math.max(10f, dist);
                    // The scale step is the ratio of this distance to the last one, so successive
                    // steps multiply into the total zoom.
                    float scaleFactor = dist / lastPinchDist;
                    lastPinchDist = dist;

                    float next = effectiveScale * scaleFactor;
                    // Clamps the step so effectiveScale lands exactly on the limit. At 12 with a
                    // step of 1.5, next is 18, so the step becomes 14 / 12 and the total becomes
                    // 14.
                    if (next < MIN_SCALE && effectiveScale > 1e-3f) {
                        scaleFactor = MIN_SCALE / effectiveScale;
                    } else if (next > MAX_SCALE && effectiveScale > 1e-3f) {
                        scaleFactor = MAX_SCALE / effectiveScale;
                    }
                    effectiveScale *= scaleFactor;
                    midPoint(pinchMid, event);
                    displayMatrix.postScale(scaleFactor, scaleFactor, pinchMid.x, pinchMid.y);

                    float angle = angleDeg(event);
                    float delta = angle - lastPinchAngle;
                    // Unwraps across the ±180 seam: going from 170 to -170 turns the raw delta of
                    // -340 into 20.
                    if (delta > 180f) {
                        delta -= 360f;
                    }
                    if (delta < -180f) {
                        delta += 360f;
                    }
                    lastPinchAngle = angle;
                    // Steps of 120 degrees or more are skipped rather than applied as a sudden
                    // spin.
                    if (Math.abs(delta) < 120f) {
                        displayMatrix.postRotate(delta, pinchMid.x, pinchMid.y);
                    }

                    // Moving both fingers together pans the image by the midpoint's movement.
                    float tx = pinchMid.x - lastMidX;
                    float ty = pinchMid.y - lastMidY;
                    displayMatrix.postTranslate(tx, ty);
                    lastMidX = pinchMid.x;
                    lastMidY = pinchMid.y;

                    setImageMatrix(displayMatrix);
                } else if (mode == MODE_DRAG && event.getPointerCount() == 1) {
                    // One-finger panning applies only when zoomed in past the fitted size.
                    if (effectiveScale > 1.02f) {
                        float x = event.getX();
                        float y = event.getY();
                        float dx = x - lastX;
                        float dy = y - lastY;
                        lastX = x;
                        lastY = y;
                        displayMatrix.postTranslate(dx, dy);
                        setImageMatrix(displayMatrix);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, the pointer count still includes it. The other
                // pointer's position becomes the pan origin, so dragging continues without a jump.
                if (event.getPointerCount() == 2) {
                    mode = MODE_DRAG;
                    int idx = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(idx);
                    lastY = event.getY(idx);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending the gesture keeps the current matrix; only the mode resets.
                mode = MODE_NONE;
                break;
            default:
                break;
        }

        return true;
    }
}
