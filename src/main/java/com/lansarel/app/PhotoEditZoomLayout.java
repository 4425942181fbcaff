/*
 * Zooms and pans its children by translating and scaling the canvas in dispatchDraw, leaving their
 * layout untouched. A pinch read by ScaleGestureDetector sets the scale within 1 to 5 and moves
 * the translation with the pinch focus. Once zoomed past 1.01, a one-finger drag also pans.
 * clampTranslation bounds every change and recentres at scale 1. Events with two or more pointers
 * are intercepted from the children, and single-finger events reach the children unless a pan is
 * under way.
 */
package com.lansarel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

public final class PhotoEditZoomLayout extends FrameLayout {
    /**
     * Fed every event from onTouchEvent; its listener updates scale and translation.
     */
    private final ScaleGestureDetector scaleDetector;
    private final float minScale = 1f;
    private final float maxScale = 5f;
    private float scale = 1f;

    /**
     * When false, the detector's gestures are refused and no touch is intercepted or consumed. The
     * current scale and translation remain until resetZoom.
     */
    private boolean zoomEnabled = true;

    // For panning when zoomed
    private boolean panning;
    /**
     * The previous finger position, so that each move pans only by its own delta.
     */
    private float lastPanX;
    private float lastPanY;
    private float translateX;
    private float translateY;

    // For two-finger gesture tracking
    private float lastFocusX;
    private float lastFocusY;

    public PhotoEditZoomLayout(Context context) {
        this(context, null);
    }

    public PhotoEditZoomLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoEditZoomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipChildren(true);
        setClipToPadding(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // The focus is recorded at the start so that the first onScale pans only by the
                // movement since the pinch began. Returning zoomEnabled lets the detector drop the
                // gesture when zoom is off.
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                return zoomEnabled;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!zoomEnabled) {
                    return false;
                }

                float previousScale = scale;
                // The product is clamped, e.g. scale 4 with factor 1.5 gives 6, which is held at
                // 5.
                scale = Math.max(minScale, Math.min(maxScale, scale * detector.getScaleFactor()));

                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();

                // Movement of the focus point pans the content. The next step offsets the
                // translation by the scale change about the view centre. Example: scale 1 → 2
                // with focus 100px right of the centre and translateX 0 gives translateX = -100.
                translateX += focusX - lastFocusX;
                translateY += focusY - lastFocusY;

                float pivotX = focusX - translateX - getWidth() / 2f;
                float pivotY = focusY - translateY - getHeight() / 2f;
                translateX -= pivotX * ((scale / previousScale) - 1f);
                translateY -= pivotY * ((scale / previousScale) - 1f);

                // Kept so that the next onScale measures focus movement from here.
                lastFocusX = focusX;
                lastFocusY = focusY;

                clampTranslation();
                invalidate();
                return true;
            }
        });
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    /**
     * Zero translation at scale 1 is already within the clamp, so no clamp is needed.
     */
    public void resetZoom() {
        scale = 1f;
        translateX = 0f;
        translateY = 0f;
        invalidate();
    }

    private void clampTranslation() {
        // Zoom at the minimum of 1 recentres. A 1.01 threshold decides in onTouchEvent whether
        // one finger pans.
        if (scale <= minScale) {
            translateX = 0f;
            translateY = 0f;
            scale = 1f;
            return;
        }

        // The limit is half the extra scaled size plus a quarter of the view. Example: width 1000
        // at scale 2 gives 500 + 250 = 750, so the content edge can be pulled 250px inside the
        // view.
        float maxTranslateX = (getWidth() * (scale - 1f)) * 0.5f + getWidth() * 0.25f;
        float maxTranslateY = (getHeight() * (scale - 1f)) * 0.5f + getHeight() * 0.25f;
        translateX = Math.max(-maxTranslateX, Math.min(maxTranslateX, translateX));
        translateY = Math.max(-maxTranslateY, Math.min(maxTranslateY, translateY));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The translation is applied before the scale about the centre, so translateX and
        // translateY are screen pixels whatever the zoom. Restoring afterwards keeps the transform
        // off anything drawn after the children.
        canvas.save();
        canvas.translate(translateX, translateY);
        canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!zoomEnabled) {
            return false;
        }
        // Only a second pointer takes the gesture from the children; once intercepted, the
        // following events arrive in onTouchEvent.
        return ev.getPointerCount() >= 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled) {
            return false;
        }
        // Every event is passed on, single-pointer ones included, so the detector sees the down
        // that starts a gesture.
        scaleDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        if (event.getPointerCount() >= 2 || scaleDetector.isInProgress()) {
            // Clearing panning means that the finger left after a pinch does not pan until a new
            // down, which would otherwise start from a stale lastPan position.
            panning = false;
            return true;
        }

        if (scale > 1.01f) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastPanX = event.getX();
                    lastPanY = event.getY();
                    panning = true;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (panning) {
                        // Translation follows the finger one to one in screen pixels and is then
                        // clamped.
                        translateX += event.getX() - lastPanX;
                        translateY += event.getY() - lastPanY;
                        lastPanX = event.getX();
                        lastPanY = event.getY();
                        clampTranslation();
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    panning = false;
                    return true;
            }
        }

        // At scale 1, single-finger events are not consumed, except the down: without it no
        // later pointer reaches this layout and a pinch could never start.
        return action == MotionEvent.ACTION_DOWN || scaleDetector.isInProgress();
    }
}
