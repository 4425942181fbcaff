/*
 * Draws a crop rectangle over the area an image occupies in this view, dims everything outside it,
 * and lets the user drag its sides, its corners or its interior. The host passes the image area in
 * view pixels to setImageBounds. The crop is kept in the same coordinates, and each change is
 * reported to the listener as a rect relative to that area. A touch picks a drag mode once on
 * ACTION_DOWN through hitEdge. Each later move applies the finger delta in that mode, clamping to
 * the image bounds and a 48dp minimum side, until up or cancel clears the mode.
 */
package com.lansarel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PhotoCropOverlayView extends View {

    /**
     * Receives the crop relative to the image bounds; the argument is null when those bounds are
     * 1px or less in either dimension.
     */
    public interface Listener {
        void onCropRectChanged(RectF normalizedCrop);
    }

    /**
     * The side flags are distinct bits so that hitEdge can OR the sides near a corner into one
     * mask, e.g. left plus top gives 3; EDGE_MOVE drags the whole rectangle and is never combined
     * with the others.
     */
    private static final int EDGE_NONE = 0;
    private static final int EDGE_L = 1;
    private static final int EDGE_T = 2;
    private static final int EDGE_R = 4;
    private static final int EDGE_B = 8;
    private static final int EDGE_MOVE = 16;

    private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleBg = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * crop and imageBounds share view pixel coordinates; tmp is reused by drawSideHandle on every
     * frame.
     */
    private final RectF crop = new RectF();
    private final RectF imageBounds = new RectF();
    private final RectF tmp = new RectF();

    /**
     * Set once in init from dp values: handlePx is the drawn handle's side, hitTolPx is the reach
     * of an edge touch, and edgeInsetPx is the default margin used by resetCropToImage.
     */
    private float handlePx;
    private float hitTolPx;
    private float edgeInsetPx;

    /**
     * dragEdge holds the mode chosen on the last down; lastX and lastY hold the previous touch so
     * that each move applies only its own delta.
     */
    private int dragEdge = EDGE_NONE;
    private float lastX;
    private float lastY;

    private Listener listener;

    /**
     * Each arrow points inward from the side it is drawn on. A bitmap that fails to load stays
     * null, and its handle then shows a drawn cross instead.
     */
    private Bitmap arrowToCenterFromLeft;
    private Bitmap arrowToCenterFromRight;
    private Bitmap arrowToCenterFromTop;
    private Bitmap arrowToCenterFromBottom;

    public PhotoCropOverlayView(Context context) {
        super(context);
        init();
    }

    public PhotoCropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        dim.setColor(0x99000000);

        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(dp(2.5f));
        border.setColor(0xFFFFFFFF);

        handleBg.setColor(0xEEFFFFFF);
        handleBg.setStyle(Paint.Style.FILL);

        handlePx = dp(36);
        hitTolPx = dp(28);
        edgeInsetPx = dp(22);

        setWillNotDraw(false);

        // An exception leaves the bitmap being decoded, and every one after it, null.
        try {
            arrowToCenterFromLeft = BitmapFactory.decodeResource(getResources(), R.drawable.ic_crop_arrow_right);
            arrowToCenterFromRight = BitmapFactory.decodeResource(getResources(), R.drawable.ic_crop_arrow_left);
            arrowToCenterFromTop = BitmapFactory.decodeResource(getResources(), R.drawable.ic_crop_arrow_down);
            arrowToCenterFromBottom = BitmapFactory.decodeResource(getResources(), R.drawable.ic_crop_arrow_up);
        } catch (Exception ignored) {
        }
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    /**
     * Sets the area the displayed image occupies in this view.
     */
    public void setImageBounds(float left, float top, float right, float bottom) {
        imageBounds.set(left, top, right, bottom);
        // An empty crop, which is the case on the first call, or a crop that no longer overlaps
        // the new bounds is reset to the default inset. Otherwise the user's crop is kept, trimmed
        // to the new bounds and widened back to the minimum size if trimming made it too small.
        if (crop.isEmpty() || !RectF.intersects(crop, imageBounds)) {
            resetCropToImage();
        } else {
            crop.intersect(imageBounds);
            clampCropMinSize();
            invalidate();
            notifyListener();
        }
    }

    /**
     * Each inset is the smaller of edgeInsetPx and 10% of that dimension, reduced if it would
     * leave less than 48dp. Example at density 1: width 50 gives min(22, 5) = 5, which leaves 40 <
     * 48, so the inset becomes (50 - 48) / 2 = 1 and the crop is 48 wide.
     */
    public void resetCropToImage() {
        // Until bounds are set, the crop is left unchanged and the listener is not called.
        if (imageBounds.isEmpty()) {
            return;
        }
        float insetX = Math.min(edgeInsetPx, imageBounds.width() * 0.1f);
        float insetY = Math.min(edgeInsetPx, imageBounds.height() * 0.1f);
        if (imageBounds.width() - 2 * insetX < dp(48)) {
            insetX = Math.max(0, (imageBounds.width() - dp(48)) / 2f);
        }
        if (imageBounds.height() - 2 * insetY < dp(48)) {
            insetY = Math.max(0, (imageBounds.height() - dp(48)) / 2f);
        }
        crop.set(
                imageBounds.left + insetX,
                imageBounds.top + insetY,
                imageBounds.right - insetX,
                imageBounds.bottom - insetY);
        invalidate();
        notifyListener();
    }

    /**
     * Normalized rect in [0,1] relative to image bounds.
     */
    public RectF getNormalizedCrop() {
        // This guards the divisions below. Example: bounds spanning x 100 to 300 with crop.left at
        // 150 gives left = 50 / 200 = 0.25.
        if (imageBounds.width() <= 1f || imageBounds.height() <= 1f) {
            return null;
        }
        return new RectF(
                (crop.left - imageBounds.left) / imageBounds.width(),
                (crop.top - imageBounds.top) / imageBounds.height(),
                (crop.right - imageBounds.left) / imageBounds.width(),
                (crop.bottom - imageBounds.top) / imageBounds.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageBounds.isEmpty() || crop.isEmpty()) {
            return;
        }
        // The top and bottom bands span the full width, while the side bands cover only the rows
        // between crop.top and crop.bottom, so no pixel is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), crop.top, dim);
        canvas.drawRect(0, crop.bottom, getWidth(), getHeight(), dim);
        canvas.drawRect(0, crop.top, crop.left, crop.bottom, dim);
        canvas.drawRect(crop.right, crop.top, getWidth(), crop.bottom, dim);

        canvas.drawRect(crop, border);

        // One handle is drawn at the midpoint of each side, and hitEdge tests those same points
        // first.
        float cx = (crop.left + crop.right) / 2f;
        float cy = (crop.top + crop.bottom) / 2f;
        drawSideHandle(canvas, cx, crop.top, arrowToCenterFromTop);
        drawSideHandle(canvas, cx, crop.bottom, arrowToCenterFromBottom);
        drawSideHandle(canvas, crop.left, cy, arrowToCenterFromLeft);
        drawSideHandle(canvas, crop.right, cy, arrowToCenterFromRight);
    }

    /**
     * Draws a rounded square handlePx wide centred on the point, with the arrow inset 4dp inside
     * it. If the arrow is null or recycled, two crossing bars are stroked with the border paint
     * instead.
     */
    private void drawSideHandle(Canvas canvas, float cx, float cy, Bitmap arrow) {
        float r = handlePx / 2f;
        tmp.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawRoundRect(tmp, dp(6), dp(6), handleBg);
        if (arrow != null && !arrow.isRecycled()) {
            float inset = dp(4);
            tmp.inset(inset, inset);
            canvas.drawBitmap(arrow, null, tmp, null);
        } else {
            canvas.drawRect(cx - dp(6), cy - dp(1.5f), cx + dp(6), cy + dp(1.5f), border);
            canvas.drawRect(cx - dp(1.5f), cy - dp(6), cx + dp(1.5f), cy + dp(6), border);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        int action = e.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Returning false when nothing is hit means the rest of this gesture is not
                // delivered here, so the touch is left to other views.
                dragEdge = hitEdge(x, y);
                lastX = x;
                lastY = y;
                return dragEdge != EDGE_NONE;

            case MotionEvent.ACTION_MOVE:
                if (dragEdge == EDGE_NONE) {
                    return false;
                }
                // Deltas are taken from the previous event, so the crop follows the finger
                // incrementally rather than relative to the down position.
                float dx = x - lastX;
                float dy = y - lastY;
                lastX = x;
                lastY = y;

                float minW = dp(48);
                float minH = dp(48);

                // The rectangle is offset first and then shifted back past any image edge it
                // crossed. Left and top are checked before right and bottom, so a crop wider or
                // taller than the image ends up aligned with the right or bottom edge.
                if (dragEdge == EDGE_MOVE) {
                    crop.offset(dx, dy);
                    if (crop.left < imageBounds.left) {
                        crop.offset(imageBounds.left - crop.left, 0);
                    }
                    if (crop.top < imageBounds.top) {
                        crop.offset(0, imageBounds.top - crop.top);
                    }
                    if (crop.right > imageBounds.right) {
                        crop.offset(imageBounds.right - crop.right, 0);
                    }
                    if (crop.bottom > imageBounds.bottom) {
                        crop.offset(0, imageBounds.bottom - crop.bottom);
                    }
                } else {
                    // Each flagged side moves by the delta, clamped outward to the image edge and
                    // inward to 48dp from the opposite side. At density 1 with left 100, right 200
                    // and image left 20, a dx of -150 gives max(20, -50) = 20, and a dx of +80
                    // gives min(152, 180) = 152.
                    if ((dragEdge & EDGE_L) != 0) {
                        crop.left = Math.min(crop.right - minW, Math.max(imageBounds.left, crop.left + dx));
                    }
                    if ((dragEdge & EDGE_T) != 0) {
                        crop.top = Math.min(crop.bottom - minH, Math.max(imageBounds.top, crop.top + dy));
                    }
                    if ((dragEdge & EDGE_R) != 0) {
                        crop.right = Math.max(crop.left + minW, Math.min(imageBounds.right, crop.right + dx));
                    }
                    if ((dragEdge & EDGE_B) != 0) {
                        crop.bottom = Math.max(crop.top + minH, Math.min(imageBounds.bottom, crop.bottom + dy));
                    }
                }
                invalidate();
                notifyListener();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the mode makes later moves return false until a new down hits the crop.
                dragEdge = EDGE_NONE;
                return true;

            default:
                return super.onTouchEvent(e);
        }
    }

    /**
     * Checks, in order, the four side handles, then the edge bands, then the interior. A handle
     * hit area is a square reaching half the handle plus 4dp from the side's midpoint (22dp when
     * handlePx is 36dp), and it yields only that side's flag.
     */
    private int hitEdge(float x, float y) {
        float cx = (crop.left + crop.right) / 2f;
        float cy = (crop.top + crop.bottom) / 2f;
        float side = handlePx / 2f + dp(4);

        if (Math.abs(x - cx) <= side && Math.abs(y - crop.top) <= side) {
            return EDGE_T;
        }
        if (Math.abs(x - cx) <= side && Math.abs(y - crop.bottom) <= side) {
            return EDGE_B;
        }
        if (Math.abs(y - cy) <= side && Math.abs(x - crop.left) <= side) {
            return EDGE_L;
        }
        if (Math.abs(y - cy) <= side && Math.abs(x - crop.right) <= side) {
            return EDGE_R;
        }

        // Each band is hitTolPx thick and extends hitTolPx past the crop's ends, so a touch just
        // outside a corner sets both adjacent flags and drags that corner.
        boolean l = Math.abs(x - crop.left) <= hitTolPx && y >= crop.top - hitTolPx && y <= crop.bottom + hitTolPx;
        boolean r = Math.abs(x - crop.right) <= hitTolPx && y >= crop.top - hitTolPx && y <= crop.bottom + hitTolPx;
        boolean t = Math.abs(y - crop.top) <= hitTolPx && x >= crop.left - hitTolPx && x <= crop.right + hitTolPx;
        boolean bEdge = Math.abs(y - crop.bottom) <= hitTolPx && x >= crop.left - hitTolPx && x <= crop.right + hitTolPx;

        int mask = EDGE_NONE;
        if (l) {
            mask |= EDGE_L;
        }
        if (r) {
            mask |= EDGE_R;
        }
        if (t) {
            mask |= EDGE_T;
        }
        if (bEdge) {
            mask |= EDGE_B;
        }
        if (mask != EDGE_NONE) {
            return mask;
        }

        if (crop.contains(x, y)) {
            return EDGE_MOVE;
        }
        return EDGE_NONE;
    }

    /**
     * Grows any dimension below 48dp about its centre, then shifts the crop back inside the image
     * bounds; only setImageBounds calls this.
     */
    private void clampCropMinSize() {
        float minW = dp(48);
        float minH = dp(48);
        if (crop.width() < minW) {
            float mid = (crop.left + crop.right) / 2f;
            crop.left = mid - minW / 2f;
            crop.right = mid + minW / 2f;
        }
        if (crop.height() < minH) {
            float mid = (crop.top + crop.bottom) / 2f;
            crop.top = mid - minH / 2f;
            crop.bottom = mid + minH / 2f;
        }
        if (crop.left < imageBounds.left) {
            crop.offset(imageBounds.left - crop.left, 0);
        }
        if (crop.top < imageBounds.top) {
            crop.offset(0, imageBounds.top - crop.top);
        }
        if (crop.right > imageBounds.right) {
            crop.offset(imageBounds.right - crop.right, 0);
        }
        if (crop.bottom > imageBounds.bottom) {
            crop.offset(0, imageBounds.bottom - crop.bottom);
        }
    }

    /**
     * A fresh rect is computed for every notification, and it may be null.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onCropRectChanged(getNormalizedCrop());
        }
    }

    /**
     * Converts dp to pixels with the display density, e.g. 48dp at density 2.0 is 96px.
     */
    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }
}
