/*
 * Draws and edits annotation layers (freehand strokes, rectangles, multi-line text and a date
 * label) over content shown under the view. Each layer's geometry is stored as fractions of a
 * content rectangle, so the same layers can be drawn at view size or rasterized at any bitmap
 * size. refreshImageRect recomputes that rectangle before each on-screen draw, hit test and touch
 * conversion. It uses video dimensions when set, otherwise the bound ImageView's drawable, matrix
 * and scale type. onTouchEvent routes each touch by mode to the brush, rectangle, text-creation or
 * select handler, and shared gesture fields carry state from one event to the next. Exports draw
 * the layers in list order, so later layers paint over earlier ones.
 */
package com.lansarel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Edit surface drawn over a photo or video frame.
 * <p>
 * Stored layer coordinates are normalized to the displayed content rect (not the padded view). The
 * content rect comes from the bound {@link ImageView}, or from {@link #bindVideoContent} when video
 * content dimensions are set.
 * <p>
 * Edits on top of the content: pen, rectangle, text (multi-line supported), and a date stamp; each
 * object can be selected to move, scale and rotate.
 * {@link #exportMerged} / {@link #exportOverlayBitmap} rasterize the layers at the given bitmap size.
 */
public final class PhotoEditOverlayView extends View {

    /**
     * Called with the new mode by setMode on every call. Also called by selectLayer, which
     * switches to SELECT without going through setMode.
     */
    public interface ModeChangeListener {
        void onModeChanged(Mode mode);
    }

    /**
     * NONE lets a touch that misses every layer go unhandled. BRUSH, RECT and TEXT create layers.
     * SELECT and DATE send every touch to the select handler.
     */
    public enum Mode {
        NONE,
        BRUSH,
        RECT,
        TEXT,
        DATE,
        SELECT,
    }

    /**
     * Opaque ARGB palette. Index 1 is the starting paintColor.
     */
    public static final int[] EDIT_COLORS = {
            0xFFFFFFFF, 0xFFFFEB3B, 0xFFFF9800, 0xFFF44336, 0xFFE91E63,
            0xFF9C27B0, 0xFF2196F3, 0xFF4CAF50, 0xFF795548, 0xFF000000,
    };

    /**
     * onCreateText gets normalized content coordinates (0 to 1), the same kind addTextAt accepts.
     * onEditText gets an index into the layer list that updateTextAt accepts; updateTextAt
     * re-checks the bounds and type, so an index that goes stale before the reply is ignored.
     */
    public interface TextRequestListener {
        void onCreateText(float nx, float ny);

        void onEditText(int layerIndex, String currentText);
    }

    /**
     * Source of the content rectangle when no video size is set; bindVideoContent sets it to null.
     */
    private ImageView boundImageView;
    /**
     * When both video dimensions are positive they take precedence over the image view; zero means
     * unset.
     */
    private int videoContentW;
    private int videoContentH;
    private Mode mode = Mode.NONE;
    private TextRequestListener textRequestListener;
    private ModeChangeListener modeChangeListener;

    /**
     * Applied to each new layer and to the selected layer. Selecting a layer copies that layer's
     * color back here.
     */
    private int paintColor = EDIT_COLORS[1];
    private float brushWidthPx = 10f;

    /**
     * Drawing and export follow list order. Hit tests walk it backwards, so the topmost layer
     * wins, and undo removes the last element.
     */
    private final List<Layer> layers = new ArrayList<>();
    /**
     * A shape still being drawn. It is painted but not added to layers until the finger lifts and
     * its size check passes.
     */
    private BrushLayer activeBrush;
    private RectLayer activeRect;

    /**
     * strokePaint is a template that layers copy before changing color or width. textPaint is
     * changed directly by text and date layers (size, color, shadow) on each draw and hit test.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Content rectangle in view pixels, recomputed before each use. hitTmp and matrixValues are
     * reused scratch buffers.
     */
    private final RectF imageRect = new RectF();
    private final RectF hitTmp = new RectF();
    private final float[] matrixValues = new float[9];

    /**
     * Down point of the current gesture, used for tap-versus-drag distance and the tap-time limit.
     */
    private float downX;
    private float downY;
    private long downAtMs;
    /**
     * Set once the finger travels past a distance threshold from the down point, so the lift is
     * not treated as a tap.
     */
    private boolean moved;
    private Layer selectedLayer;
    /**
     * True only when the down event in handleSelect hit a layer; only then does a single-finger
     * move shift the selection.
     */
    private boolean dragging;
    /**
     * Previous finger position in normalized units. Each move applies the difference from it.
     */
    private float lastNormX;
    private float lastNormY;
    /**
     * Normalized anchor corner of the rectangle being dragged out.
     */
    private float rectStartX;
    private float rectStartY;
    /**
     * Marks that a two-finger transform happened in this gesture, so the final lift does not count
     * as a tap.
     */
    private boolean multiTouchTransform;
    /**
     * NaN means no reference angle. The first two-finger event after a reset only records an angle
     * and does not rotate.
     */
    private float lastRotateAngle = Float.NaN;

    /**
     * Fed only from handleSelect, so pinch scaling works only while touches go through that path.
     */
    private final ScaleGestureDetector scaleDetector;

    /**
     * Every layer keeps normalized geometry. draw maps it through the content rectangle in view
     * pixels, while drawOnBitmap treats the whole bitmap as the content. getHitBounds writes an
     * axis-aligned rectangle in view pixels into outHit.
     */
    private interface Layer {
        void draw(Canvas canvas, RectF imageRect, Paint strokePaint, Paint textPaint, boolean selected);

        void drawOnBitmap(
                Canvas canvas,
                int bitmapWidth,
                int bitmapHeight,
                Paint strokePaint, Paint textPaint);

        void getHitBounds(RectF imageRect, Paint textPaint, RectF outHit);

        void moveByNorm(float dnx, float dny);

        /**
         * factor multiplies the current size about the layer's own center; a factor of 1 leaves it
         * unchanged.
         */
        void scaleBy(float factor, RectF imageRect);

        void rotateBy(float degrees);

        void setColor(int color);

        int getColor();
    }

    public PhotoEditOverlayView(Context context) {
        this(context, null);
    }

    public PhotoEditOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoEditOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without this, a View skips onDraw and no layers would appear.
        setWillNotDraw(false);
        setClickable(true);
        setFocusable(true);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(6f);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(paintColor);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setFakeBoldText(true);

        // Scales only when a layer is selected. The content rectangle is refreshed first because
        // scaleBy receives it.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (selectedLayer == null) {
                    return false;
                }
                refreshImageRect();
                selectedLayer.scaleBy(detector.getScaleFactor(), imageRect);
                invalidate();
                return true;
            }
        });
    }

    /**
     * Clears the video dimensions so the image view decides the content rectangle from now on.
     */
    public void bindImageView(ImageView imageView) {
        this.boundImageView = imageView;
        this.videoContentW = 0;
        this.videoContentH = 0;
        invalidate();
    }

    /**
     * Fits the layers to video content of the given size using a cover/crop fit rect, and unbinds the
     * image view.
     */
    public void bindVideoContent(int w, int h) {
        // Negative sizes become 0. If either dimension is then 0, the image view path is used, and
        // with the view set to null the whole view becomes the content rectangle.
        this.boundImageView = null;
        this.videoContentW = Math.max(0, w);
        this.videoContentH = Math.max(0, h);
        invalidate();
    }

    /**
     * Leaves boundImageView unchanged, which is null after bindVideoContent, so the content
     * rectangle falls back to the whole view.
     */
    public void clearVideoContent() {
        this.videoContentW = 0;
        this.videoContentH = 0;
        invalidate();
    }

    public void setTextRequestListener(TextRequestListener textRequestListener) {
        this.textRequestListener = textRequestListener;
    }

    public void setModeChangeListener(ModeChangeListener modeChangeListener) {
        this.modeChangeListener = modeChangeListener;
    }

    /**
     * Also recolors the selected layer at once, so picking a color edits the current selection.
     */
    public void setPaintColor(int color) {
        paintColor = color;
        strokePaint.setColor(color);
        if (selectedLayer != null) {
            selectedLayer.setColor(color);
        }
        invalidate();
    }

    public int getPaintColor() {
        return paintColor;
    }

    public void setBrushWidthPx(float widthPx) {
        // Widths below 2 are raised to 2; for example, 1 becomes 2. Rectangle layers draw on
        // screen with a copy of strokePaint and keep its width, so this also changes the outline
        // width of every rectangle on screen.
        brushWidthPx = Math.max(2f, widthPx);
        strokePaint.setStrokeWidth(brushWidthPx);
        invalidate();
    }

    public float getBrushWidthPx() {
        return brushWidthPx;
    }

    /**
     * BRUSH, RECT and NONE drop the selection, while SELECT, DATE and TEXT keep it. The listener
     * is notified on every call, even when the mode is unchanged.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        if (mode == Mode.SELECT || mode == Mode.DATE || mode == Mode.TEXT) {
            // keep selection for date/text/select
        } else if (mode == Mode.BRUSH || mode == Mode.RECT) {
            clearSelection();
        }
        if (mode == Mode.NONE) {
            clearSelection();
        }
        // Stays clickable while layers exist so a tap in NONE mode can still select one.
        setClickable(mode != Mode.NONE || !layers.isEmpty());
        invalidate();
        if (modeChangeListener != null) {
            modeChangeListener.onModeChanged(mode);
        }
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Leaves the mode, clickable state and listener untouched.
     */
    public void clearAll() {
        layers.clear();
        activeBrush = null;
        activeRect = null;
        selectedLayer = null;
        invalidate();
    }

    /**
     * Removes the most recently added layer, whichever layer is selected, and returns false only
     * when there is nothing to remove. If the removed layer was selected, SELECT and DATE modes
     * fall back to NONE.
     */
    public boolean undo() {
        if (layers.isEmpty()) {
            return false;
        }
        Layer last = layers.remove(layers.size() - 1);
        if (last == selectedLayer) {
            selectedLayer = null;
            if (mode == Mode.SELECT || mode == Mode.DATE) {
                setMode(Mode.NONE);
            }
        }
        invalidate();
        return true;
    }

    public boolean hasEdits() {
        return !layers.isEmpty();
    }

    /**
     * Linear scan of the layer list.
     */
    public boolean hasDateStamp() {
        for (Layer layer : layers) {
            if (layer instanceof DateLayer) {
                return true;
            }
        }
        return false;
    }

    public boolean isObjectSelected() {
        return selectedLayer != null;
    }

    /** Adds or removes the date stamp; enters select mode for move/rotate/resize when added. */
    public boolean toggleDateStamp(String dateLabel) {
        // viewX 0 keeps the default left position.
        return toggleDateStamp(dateLabel, 0);
    }

    /** @param viewX Horizontal view offset used when adding; ignored when removing. */
    public boolean toggleDateStamp(String dateLabel, int viewX) {
        // Searches from the top of the list and removes only the first date layer it finds.
        // Returning false means the stamp is now absent.
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (layers.get(i) instanceof DateLayer) {
                Layer removed = layers.remove(i);
                if (removed == selectedLayer) {
                    selectedLayer = null;
                }
                if (mode == Mode.DATE || mode == Mode.SELECT) {
                    setMode(Mode.NONE);
                }
                invalidate();
                return false;
            }
        }
        clearSelection();
        // With viewX set, the left edge is viewX divided by the view width plus 0.04, clamped to 0
        // to 1. For example, viewX 270 in a 1080 px view gives 0.25 + 0.04 = 0.29.
        float dateNx = 0.04f;
        if (viewX > 0) {
            int vw = Math.max(1, getWidth());
            // A width of 1 or less means the view is not laid out yet, so the content rectangle
            // width is used instead.
            if (vw <= 1) {
                refreshImageRect();
                vw = Math.max(1, (int) imageRect.width());
            }
            dateNx = clamp01(viewX / (float) vw + 0.04f);
        }
        float dateNy = 0.07f;
        // The size is a fraction of content height; on a 1000 px high content rectangle the text
        // is about 24.5 px. dateNy is the baseline as a fraction of height.
        DateLayer dateLayer = new DateLayer(dateLabel, dateNx, dateNy, 0.02448f);
        dateLayer.color = paintColor;
        selectedLayer = dateLayer;
        layers.add(dateLayer);
        // Entering SELECT makes the next touch drag, pinch or rotate the new stamp.
        setMode(Mode.SELECT);
        invalidate();
        return true;
    }

    /**
     * text must not be null. Blank text adds nothing, and surrounding whitespace is trimmed before
     * storing.
     */
    public void addTextAt(String text, float nx, float ny) {
        if (text.trim().isEmpty()) {
            return;
        }
        clearSelection();
        // Size 0.07 of content height: a 1000 px high content rectangle gives 70 px glyphs and 84
        // px line spacing.
        TextLayer layer = new TextLayer(text.trim(), clamp01(nx), clamp01(ny), 0.07f, paintColor);
        selectedLayer = layer;
        layers.add(layer);
        setMode(Mode.SELECT);
        invalidate();
    }

    /**
     * An out-of-range or non-text index is ignored. Blank text deletes the layer. Otherwise the
     * text is replaced, recolored with the current paintColor and selected.
     */
    public void updateTextAt(int layerIndex, String newText) {
        if (layerIndex < 0 || layerIndex >= layers.size()) {
            return;
        }
        Layer l = layers.get(layerIndex);
        if (!(l instanceof TextLayer)) {
            return;
        }
        TextLayer tl = (TextLayer) l;
        String t = newText.trim();
        if (t.isEmpty()) {
            // Removing shifts the indices of all later layers down by one.
            layers.remove(layerIndex);
            if (selectedLayer == tl) {
                selectedLayer = null;
            }
        } else {
            tl.text = t;
            tl.color = paintColor;
            selectedLayer = tl;
            setMode(Mode.SELECT);
        }
        invalidate();
    }

    /**
     * Asks the listener to create text at the horizontal center, slightly above the vertical
     * middle, in normalized units.
     */
    public void requestTextAtCenter() {
        if (textRequestListener != null) {
            textRequestListener.onCreateText(0.5f, 0.45f);
        }
    }

    /**
     * Draws on a mutable ARGB_8888 copy, so the source bitmap is never drawn on; returns null if
     * the copy fails. The whole bitmap stands for the content rectangle, so a layer at 0.5 lands
     * at half the bitmap width.
     */
    public Bitmap exportMerged(Bitmap source) {
        Bitmap out = source.copy(Bitmap.Config.ARGB_8888, true);
        if (out == null) {
            return null;
        }
        if (layers.isEmpty()) {
            return out;
        }
        Canvas canvas = new Canvas(out);
        int bw = out.getWidth();
        int bh = out.getHeight();
        for (Layer layer : layers) {
            layer.drawOnBitmap(canvas, bw, bh, strokePaint, textPaint);
        }
        return out;
    }

    /**
     * Returns null when there are no layers or the size is not positive. Otherwise the layers are
     * drawn on a transparent bitmap that can be composited over frames.
     */
    public Bitmap exportOverlayBitmap(int bitmapWidth, int bitmapHeight) {
        if (layers.isEmpty() || bitmapWidth <= 0 || bitmapHeight <= 0) {
            return null;
        }
        Bitmap overlay = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        overlay.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(overlay);
        for (Layer layer : layers) {
            layer.drawOnBitmap(canvas, bitmapWidth, bitmapHeight, strokePaint, textPaint);
        }
        return overlay;
    }

    /**
     * Clears only the field; no redraw and no mode change.
     */
    private void clearSelection() {
        selectedLayer = null;
    }

    /**
     * Sets the mode field directly and notifies the listener with SELECT. It copies the layer's
     * color into paintColor so the current color matches the selection. A null argument only
     * clears the selection.
     */
    private void selectLayer(Layer layer) {
        selectedLayer = layer;
        if (selectedLayer != null) {
            paintColor = selectedLayer.getColor();
            strokePaint.setColor(paintColor);
            mode = Mode.SELECT;
            setClickable(true);
            if (modeChangeListener != null) {
                modeChangeListener.onModeChanged(Mode.SELECT);
            }
        }
        invalidate();
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Precedence: video size (cover fit), then the image matrix, then scale-type math. The
     * whole-view rectangle is set first, so each early return leaves a usable default.
     */
    private void refreshImageRect() {
        imageRect.set(0, 0, Math.max(1, getWidth()), Math.max(1, getHeight()));
        if (videoContentW > 0 && videoContentH > 0) {
            float viewW = Math.max(1, getWidth());
            float viewH = Math.max(1, getHeight());
            // Cover fit uses the larger scale. A 1920x1080 video in a 1080x1920 view gives scale
            // 1.778, drawW about 3413 and left about -1167. The rectangle then runs past the view
            // edges, so 0 to 1 includes the cropped parts.
            float scale = Math.max(viewW / videoContentW, viewH / videoContentH);
            float drawW = videoContentW * scale;
            float drawH = videoContentH * scale;
            float left = (viewW - drawW) * 0.5f;
            float top = (viewH - drawH) * 0.5f;
            imageRect.set(left, top, left + drawW, top + drawH);
            return;
        }
        if (boundImageView == null || boundImageView.getWidth() <= 0 || boundImageView.getHeight() <= 0) {
            return;
        }
        Drawable d = boundImageView.getDrawable();
        if (d == null) {
            return;
        }
        // getIntrinsicWidth returns -1 for drawables without an intrinsic size, so their bounds
        // are tried instead.
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) {
            dw = d.getBounds().width();
            dh = d.getBounds().height();
        }
        if (dw <= 0 || dh <= 0) {
            return;
        }

        // Only the scale and translate entries are read, mapping drawable pixels straight to
        // coordinates that are used unchanged in this view. Near-zero scales fall through to the
        // scale-type math.
        Matrix matrix = boundImageView.getImageMatrix();
        if (matrix != null && !matrix.isIdentity()) {
            matrix.getValues(matrixValues);
            float scaleX = matrixValues[Matrix.MSCALE_X];
            float scaleY = matrixValues[Matrix.MSCALE_Y];
            float tx = matrixValues[Matrix.MTRANS_X];
            float ty = matrixValues[Matrix.MTRANS_Y];
            if (scaleX > 0.001f && scaleY > 0.001f) {
                imageRect.set(tx, ty, tx + dw * scaleX, ty + dh * scaleY);
                return;
            }
        }

        // Reached when the matrix is identity. A 4000x3000 drawable in a 1080x1920 view with
        // FIT_CENTER gets scale 0.27, drawW 1080, drawH 810 and top 555. Every type here is
        // centered.
        float viewW = boundImageView.getWidth();
        float viewH = boundImageView.getHeight();
        ImageView.ScaleType scaleType = boundImageView.getScaleType();
        if (scaleType == ImageView.ScaleType.FIT_XY) {
            // FIT_XY stretches the drawable over the whole view.
            imageRect.set(0, 0, viewW, viewH);
            return;
        }
        float scale;
        if (scaleType == ImageView.ScaleType.FIT_CENTER
                || scaleType == ImageView.ScaleType.FIT_START
                || scaleType == ImageView.ScaleType.FIT_END
                || scaleType == ImageView.ScaleType.FIT_XY
                || scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            scale = Math.min(viewW / dw, viewH / dh);
        } else {
            scale = Math.max(viewW / dw, viewH / dh);
        }
        float drawW = dw * scale;
        float drawH = dh * scale;
        float left = (viewW - drawW) * 0.5f;
        float top = (viewH - drawH) * 0.5f;
        imageRect.set(left, top, left + drawW, top + drawH);
    }

    /**
     * Points outside the content rectangle are clamped to its nearest edge. If the rectangle is 1
     * px or smaller, the whole view is used. With left 0, width 1080, top 555 and height 810, a
     * touch at (540, 960) gives (0.5, 0.5).
     */
    private boolean viewToNorm(float x, float y, float[] out) {
        refreshImageRect();
        if (imageRect.width() <= 1f || imageRect.height() <= 1f) {
            out[0] = clamp01(x / Math.max(1f, getWidth()));
            out[1] = clamp01(y / Math.max(1f, getHeight()));
            return true;
        }
        x = Math.max(imageRect.left, Math.min(imageRect.right, x));
        y = Math.max(imageRect.top, Math.min(imageRect.bottom, y));
        out[0] = (x - imageRect.left) / imageRect.width();
        out[1] = (y - imageRect.top) / imageRect.height();
        return true;
    }

    /**
     * Returns the topmost layer whose padded bounds contain the point. Text and date layers set
     * textPaint's size while measuring.
     */
    private Layer hitTestLayer(float x, float y) {
        refreshImageRect();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            layer.getHitBounds(imageRect, textPaint, hitTmp);
            if (hitTmp.contains(x, y)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Committed layers draw first and the selected one gets a box; shapes still being drawn go on
     * top and never get a box.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        refreshImageRect();
        for (Layer layer : layers) {
            layer.draw(canvas, imageRect, strokePaint, textPaint, layer == selectedLayer);
        }
        if (activeBrush != null) {
            activeBrush.draw(canvas, imageRect, strokePaint, textPaint, false);
        }
        if (activeRect != null) {
            activeRect.draw(canvas, imageRect, strokePaint, textPaint, false);
        }
    }

    /**
     * Returning false when idle with no layers lets touches reach whatever is beneath. In creation
     * modes, a multi-finger event with a selection goes to handleSelect so pinch and rotate act on
     * the selected layer.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.NONE && layers.isEmpty()) {
            return false;
        }
        boolean secondaryPointer =
                mode != Mode.SELECT && mode != Mode.DATE && selectedLayer != null
                        && event.getPointerCount() > 1;
        if (mode != Mode.SELECT && mode != Mode.DATE && !secondaryPointer) {
            if (mode == Mode.NONE) {
                return handleSelectOrPass(event);
            }
            float x = event.getX();
            float y = event.getY();
            float[] norm = new float[2];
            int action = event.getActionMasked();
            // In TEXT mode a hit selects the layer, and since selectLayer switches to SELECT, the
            // rest of the gesture goes to handleSelect. In BRUSH or RECT mode the hit is only
            // remembered without a mode change, so a tap without movement selects it instead of
            // drawing.
            if (action == MotionEvent.ACTION_DOWN) {
                Layer hit = hitTestLayer(x, y);
                if (hit != null && mode != Mode.BRUSH && mode != Mode.RECT) {
                    selectLayer(hit);
                    return handleSelect(event);
                }
                if (hit != null && (mode == Mode.BRUSH || mode == Mode.RECT)) {
                    // remember the hit layer so a tap without movement selects it instead of drawing
                    downX = x;
                    downY = y;
                    downAtMs = System.currentTimeMillis();
                    selectedLayer = hit;
                }
            }
            switch (mode) {
                case BRUSH:
                    return handleBrush(event, x, y, norm);
                case RECT:
                    return handleRect(event, x, y, norm);
                case TEXT:
                    return handleTextCreate(event, x, y, norm);
                default:
                    return handleSelect(event);
            }
        }
        return handleSelect(event);
    }

    /**
     * In NONE mode a down on a layer selects it and switches to SELECT. A miss returns false, so
     * Android stops delivering the rest of that gesture here.
     */
    private boolean handleSelectOrPass(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Layer hit = hitTestLayer(event.getX(), event.getY());
            if (hit != null) {
                selectLayer(hit);
                return handleSelect(event);
            }
            return false;
        }
        if (selectedLayer != null) {
            return handleSelect(event);
        }
        return false;
    }

    /**
     * Angle in degrees of the line from pointer 0 to pointer 1, in the -180 to 180 range that
     * atan2 gives; 0 with fewer than two pointers.
     */
    private static float twoFingerAngle(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0f;
        }
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * Every event reaches the scale detector before the multi-pointer branch can return early, so
     * pinch tracking never misses an event.
     */
    private boolean handleSelect(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        float[] norm = new float[2];

        // Rotates by the change in finger angle, wrapped into -180 to 180. A last angle of 170 and
        // a new angle of -175 give -345, which wraps to +15.
        if (event.getPointerCount() >= 2 && selectedLayer != null) {
            multiTouchTransform = true;
            float angle = twoFingerAngle(event);
            if (!Float.isNaN(lastRotateAngle)) {
                float delta = angle - lastRotateAngle;
                if (delta > 180f) delta -= 360f;
                if (delta < -180f) delta += 360f;
                selectedLayer.rotateBy(delta);
                invalidate();
            }
            lastRotateAngle = angle;
            if (action == MotionEvent.ACTION_POINTER_UP) {
                // The remaining finger becomes the drag reference.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                viewToNorm(event.getX(remaining), event.getY(remaining), norm);
                lastNormX = norm[0];
                lastNormY = norm[1];
                // With three or more fingers the pair at indices 0 and 1 may change, so the next
                // move takes a fresh reference angle instead of jumping.
                lastRotateAngle = Float.NaN;
            }
            // Ends the transform when the whole gesture ends or is cancelled while two pointers
            // are still reported.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                lastRotateAngle = Float.NaN;
                multiTouchTransform = false;
            }
            return true;
        }
        // A single-pointer event breaks any rotation, so the next two-finger event starts from a
        // fresh angle.
        lastRotateAngle = Float.NaN;

        // A hit selects the layer and arms dragging. A miss keeps the current selection until the
        // lift decides.
        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            dragging = false;
            moved = false;
            multiTouchTransform = false;
            downAtMs = System.currentTimeMillis();
            viewToNorm(x, y, norm);
            lastNormX = norm[0];
            lastNormY = norm[1];
            Layer hit = hitTestLayer(x, y);
            if (hit != null) {
                selectLayer(hit);
                dragging = true;
            }
            return true;
        }
        // Moves by the difference of normalized positions. With a 1080 px wide content rectangle,
        // a 108 px move to the right gives dnx 0.1. Moves are skipped while a pinch is in progress
        // or more than one finger is down.
        if (action == MotionEvent.ACTION_MOVE) {
            if (dragging && selectedLayer != null
                    && event.getPointerCount() == 1
                    && !scaleDetector.isInProgress()) {
                viewToNorm(x, y, norm);
                float dx = x - downX;
                float dy = y - downY;
                // beyond 12 px from the down point the gesture counts as a drag, not a tap
                if (dx * dx + dy * dy > 144f) {
                    moved = true;
                }
                selectedLayer.moveByNorm(norm[0] - lastNormX, norm[1] - lastNormY);
                lastNormX = norm[0];
                lastNormY = norm[1];
                invalidate();
            }
            return true;
        }
        // A tap that lands on no layer clears the selection and returns to NONE. A tap under 450
        // ms on a text layer that was also hit at the down asks the listener to edit it. A cancel
        // only resets the flags.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean wasDragging = dragging;
            boolean wasGesture = moved || multiTouchTransform;
            dragging = false;
            multiTouchTransform = false;
            if (action == MotionEvent.ACTION_CANCEL) {
                return true;
            }
            if (!wasGesture) {
                // Hit-tests again at the lift point, so a tap counts only where the finger lifted.
                Layer tapped = hitTestLayer(x, y);
                if (tapped == null) {
                    clearSelection();
                    setMode(Mode.NONE);
                } else if (tapped instanceof TextLayer && wasDragging
                        && System.currentTimeMillis() - downAtMs < 450L && textRequestListener != null) {
                    int idx = layers.indexOf(tapped);
                    if (idx >= 0) {
                        textRequestListener.onEditText(idx, ((TextLayer) tapped).text);
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * The down starts a stroke with the current color and width. moved and selectedLayer are reset
     * only when the down point hits a layer.
     */
    private boolean handleBrush(MotionEvent event, float x, float y, float[] norm) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            Layer hit = hitTestLayer(x, y);
            if (hit != null) {
                downX = x;
                downY = y;
                moved = false;
                downAtMs = System.currentTimeMillis();
                selectedLayer = hit;
            }
            viewToNorm(x, y, norm);
            activeBrush = new BrushLayer();
            activeBrush.color = paintColor;
            activeBrush.strokeWidthPx = brushWidthPx;
            activeBrush.normPoints.add(new float[] {norm[0], norm[1]});
            invalidate();
            return true;
        }
        // Events without a started stroke are consumed and ignored.
        if (activeBrush == null) {
            return true;
        }
        viewToNorm(x, y, norm);
        if (action == MotionEvent.ACTION_MOVE) {
            float dx = x - downX;
            float dy = y - downY;
            // A 4 px threshold (16 is 4 squared), much smaller than the 12 px used by the select
            // handler.
            if (dx * dx + dy * dy > 16f) {
                moved = true;
            }
            activeBrush.normPoints.add(new float[] {norm[0], norm[1]});
            invalidate();
            return true;
        }
        // A still tap that starts and ends on the remembered layer selects it and drops the
        // stroke. Otherwise a stroke with at least two points is committed and selected.
        // selectLayer switches to SELECT, so the next touch moves the stroke rather than drawing.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (!moved && selectedLayer != null) {
                Layer hitAfter = hitTestLayer(x, y);
                if (hitAfter == selectedLayer) {
                    activeBrush = null;
                    selectLayer(selectedLayer);
                    invalidate();
                    return true;
                }
            }
            if (activeBrush.normPoints.size() >= 2) {
                layers.add(activeBrush);
                selectLayer(activeBrush);
            }
            activeBrush = null;
            invalidate();
            return true;
        }
        return true;
    }

    /**
     * The touch is normalized before the action check because the down, move and lift all use it.
     */
    private boolean handleRect(MotionEvent event, float x, float y, float[] norm) {
        viewToNorm(x, y, norm);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            Layer hit = hitTestLayer(x, y);
            downX = x;
            downY = y;
            moved = false;
            downAtMs = System.currentTimeMillis();
            if (hit != null) {
                selectedLayer = hit;
            }
            rectStartX = norm[0];
            rectStartY = norm[1];
            activeRect = new RectLayer();
            activeRect.color = paintColor;
            activeRect.nLeft = norm[0];
            activeRect.nTop = norm[1];
            activeRect.nRight = norm[0];
            activeRect.nBottom = norm[1];
            invalidate();
            return true;
        }
        if (activeRect == null) {
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            float dx = x - downX;
            float dy = y - downY;
            if (dx * dx + dy * dy > 16f) {
                moved = true;
            }
            // min and max keep left at most right and top at most bottom, whichever way the finger
            // drags.
            activeRect.nLeft = Math.min(rectStartX, norm[0]);
            activeRect.nTop = Math.min(rectStartY, norm[1]);
            activeRect.nRight = Math.max(rectStartX, norm[0]);
            activeRect.nBottom = Math.max(rectStartY, norm[1]);
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (!moved && selectedLayer != null) {
                Layer hitAfter = hitTestLayer(x, y);
                if (hitAfter == selectedLayer) {
                    activeRect = null;
                    selectLayer(selectedLayer);
                    invalidate();
                    return true;
                }
            }
            // Each side must exceed 0.01 of the content size; on a 1080 px wide content rectangle
            // that is more than 10.8 px. Smaller rectangles are dropped.
            float w = Math.abs(activeRect.nRight - activeRect.nLeft);
            float h = Math.abs(activeRect.nBottom - activeRect.nTop);
            if (w > 0.01f && h > 0.01f) {
                layers.add(activeRect);
                selectLayer(activeRect);
            }
            activeRect = null;
            invalidate();
            return true;
        }
        return true;
    }

    /**
     * A down on a layer selects it and hands off to handleSelect. Otherwise a tap that stays
     * within 12 px asks the listener to create text at the normalized lift point. Cancel is
     * ignored.
     */
    private boolean handleTextCreate(MotionEvent event, float x, float y, float[] norm) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            Layer hit = hitTestLayer(x, y);
            if (hit != null) {
                selectLayer(hit);
                return handleSelect(event);
            }
            downX = x;
            downY = y;
            moved = false;
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            float dx = x - downX;
            float dy = y - downY;
            if (dx * dx + dy * dy > 144f) {
                moved = true;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            if (!moved) {
                viewToNorm(x, y, norm);
                if (textRequestListener != null) {
                    textRequestListener.onCreateText(norm[0], norm[1]);
                }
            }
            return true;
        }
        return true;
    }

    /**
     * A 3 px opaque outline, drawn inside whatever rotation the caller applied to the canvas.
     */
    private static void drawSelectBox(Canvas canvas, RectF rect) {
        Paint selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setStrokeWidth(3f);
        selectPaint.setColor(0xFFFFEB3B);
        canvas.drawRect(rect, selectPaint);
    }

    /**
     * Stores the sampled finger positions in normalized units. Rotation is kept as an angle
     * applied about the centroid at draw time, and strokeWidthPx is in view pixels.
     */
    private static final class BrushLayer implements Layer {
        final List<float[]> normPoints = new ArrayList<>();
        int color = 0xFFFFFF00;
        float strokeWidthPx = 8f;
        float rotationDeg;

        /**
         * Mean of all sampled points, not the bounding-box center. An empty list gives (0, 0)
         * because the divisor is at least 1.
         */
        private void centerNorm(float[] out) {
            float sx = 0f;
            float sy = 0f;
            for (float[] p : normPoints) {
                sx += p[0];
                sy += p[1];
            }
            float n = Math.max(1, normPoints.size());
            out[0] = sx / n;
            out[1] = sy / n;
        }

        /**
         * Polyline in view pixels, rotated about the centroid with a Matrix when the angle exceeds
         * 0.01 degrees.
         */
        private Path buildViewPath(RectF irect) {
            Path path = new Path();
            if (normPoints.isEmpty()) {
                return path;
            }
            float[] cn = new float[2];
            centerNorm(cn);
            float cx = irect.left + cn[0] * irect.width();
            float cy = irect.top + cn[1] * irect.height();
            for (int i = 0; i < normPoints.size(); i++) {
                float[] p = normPoints.get(i);
                float vx = irect.left + p[0] * irect.width();
                float vy = irect.top + p[1] * irect.height();
                if (i == 0) {
                    path.moveTo(vx, vy);
                } else {
                    path.lineTo(vx, vy);
                }
            }
            if (Math.abs(rotationDeg) > 0.01f) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotationDeg, cx, cy);
                path.transform(matrix);
            }
            return path;
        }

        @Override
        public void draw(Canvas canvas, RectF irect, Paint stroke, Paint text, boolean selected) {
            // A single point has no segment to draw.
            if (normPoints.size() < 2) {
                return;
            }
            Path path = buildViewPath(irect);
            // A copy, so this stroke's color and width do not leak into the shared template.
            Paint p = new Paint(stroke);
            p.setColor(color);
            p.setStrokeWidth(strokeWidthPx);
            canvas.drawPath(path, p);
            if (selected) {
                RectF bounds = new RectF();
                getHitBounds(irect, text, bounds);
                drawSelectBox(canvas, bounds);
            }
        }

        @Override
        public void drawOnBitmap(
                Canvas canvas,
                int bw,
                int bh,
                Paint strokePaint, Paint textPaint) {
            if (normPoints.size() < 2) {
                return;
            }
            // The same geometry as buildViewPath, but mapped into bitmap pixels instead of the
            // content rectangle.
            float[] cn = new float[2];
            centerNorm(cn);
            float cx = cn[0] * bw;
            float cy = cn[1] * bh;
            Path path = new Path();
            for (int i = 0; i < normPoints.size(); i++) {
                float[] p = normPoints.get(i);
                float bx = p[0] * bw;
                float by = p[1] * bh;
                if (i == 0) {
                    path.moveTo(bx, by);
                } else {
                    path.lineTo(bx, by);
                }
            }
            if (Math.abs(rotationDeg) > 0.01f) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotationDeg, cx, cy);
                path.transform(matrix);
            }
            Paint p = new Paint(strokePaint);
            p.setColor(color);
            // Width scales with the bitmap width against 1080. Width 10 on a 2160 px bitmap
            // becomes 20; on a 100 px bitmap it is about 0.93, which is raised to 2.
            p.setStrokeWidth(Math.max(2f, strokeWidthPx * (bw / 1080f)));
            canvas.drawPath(path, p);
        }

        @Override
        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public int getColor() {
            return color;
        }

        @Override
        public void getHitBounds(RectF irect, Paint text, RectF outHit) {
            // Bounds of the rotated path, widened by 28 px on every side so thin strokes are easy
            // to hit.
            Path path = buildViewPath(irect);
            path.computeBounds(outHit, true);
            outHit.inset(-28f, -28f);
        }

        @Override
        public void moveByNorm(float dnx, float dny) {
            // Each point is clamped on its own, so pushing the stroke against an edge flattens it
            // there.
            for (float[] p : normPoints) {
                p[0] = clamp01(p[0] + dnx);
                p[1] = clamp01(p[1] + dny);
            }
        }

        @Override
        public void scaleBy(float factor, RectF irect) {
            float[] cn = new float[2];
            centerNorm(cn);
            for (float[] p : normPoints) {
                // Scales points about the centroid, and the width scales with them, never below 2
                // px.
                p[0] = clamp01(cn[0] + (p[0] - cn[0]) * factor);
                p[1] = clamp01(cn[1] + (p[1] - cn[1]) * factor);
            }
            strokeWidthPx = Math.max(2f, strokeWidthPx * factor);
        }

        @Override
        public void rotateBy(float degrees) {
            // Angles add up without wrapping.
            rotationDeg += degrees;
        }
    }

    /**
     * Edge positions in normalized units. Creation keeps left at most right and top at most
     * bottom.
     */
    private static final class RectLayer implements Layer {
        float nLeft;
        float nTop;
        float nRight;
        float nBottom;
        int color = 0xFFFFFF00;
        float rotationDeg;

        private void center(float[] out) {
            out[0] = (nLeft + nRight) * 0.5f;
            out[1] = (nTop + nBottom) * 0.5f;
        }

        @Override
        public void draw(Canvas canvas, RectF irect, Paint stroke, Paint text, boolean selected) {
            // The outline width comes from the shared strokePaint, which follows brushWidthPx. The
            // canvas is rotated about the rectangle's center, so the 8 px selection box turns with
            // it.
            float l = irect.left + nLeft * irect.width();
            float t = irect.top + nTop * irect.height();
            float r = irect.left + nRight * irect.width();
            float b = irect.top + nBottom * irect.height();
            canvas.save();
            canvas.rotate(rotationDeg, (l + r) * 0.5f, (t + b) * 0.5f);
            Paint p = new Paint(stroke);
            p.setColor(color);
            canvas.drawRect(l, t, r, b, p);
            if (selected) {
                drawSelectBox(canvas, new RectF(l - 8f, t - 8f, r + 8f, b + 8f));
            }
            canvas.restore();
        }

        @Override
        public void drawOnBitmap(Canvas canvas, int bw, int bh, Paint strokePaint, Paint textPaint) {
            float l = nLeft * bw;
            float t = nTop * bh;
            float r = nRight * bw;
            float b = nBottom * bh;
            canvas.save();
            canvas.rotate(rotationDeg, (l + r) * 0.5f, (t + b) * 0.5f);
            Paint p = new Paint(strokePaint);
            p.setColor(color);
            // Export width is 0.8% of the bitmap width, at least 4 px; a 2000 px bitmap gives 16
            // px.
            p.setStrokeWidth(Math.max(4f, bw * 0.008f));
            canvas.drawRect(l, t, r, b, p);
            canvas.restore();
        }

        @Override
        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public int getColor() {
            return color;
        }

        @Override
        public void getHitBounds(RectF irect, Paint text, RectF outHit) {
            // Axis-aligned edges from the stored positions plus a 20 px margin on every side.
            float l = irect.left + nLeft * irect.width() - 20f;
            float t = irect.top + nTop * irect.height() - 20f;
            float r = irect.left + nRight * irect.width() + 20f;
            float b = irect.top + nBottom * irect.height() + 20f;
            outHit.set(l, t, r, b);
        }

        @Override
        public void moveByNorm(float dnx, float dny) {
            // Edges clamp on their own, so a rectangle pushed past a side shrinks. With left 0.9
            // and right 0.95, moving by +0.1 makes both 1.0.
            nLeft = clamp01(nLeft + dnx);
            nRight = clamp01(nRight + dnx);
            nTop = clamp01(nTop + dny);
            nBottom = clamp01(nBottom + dny);
        }

        @Override
        public void scaleBy(float factor, RectF irect) {
            float[] c = new float[2];
            center(c);
            // Scales about the center. Clamping can make the result uneven near the edges.
            nLeft = clamp01(c[0] + (nLeft - c[0]) * factor);
            nRight = clamp01(c[0] + (nRight - c[0]) * factor);
            nTop = clamp01(c[1] + (nTop - c[1]) * factor);
            nBottom = clamp01(c[1] + (nBottom - c[1]) * factor);
        }

        @Override
        public void rotateBy(float degrees) {
            rotationDeg += degrees;
        }
    }

    /**
     * nX and nY are the start of the first line's baseline. nSize is the text size as a fraction
     * of content height.
     */
    private static final class TextLayer implements Layer {
        String text;
        float nX;
        float nY;
        float nSize;
        int color;
        float rotationDeg;

        TextLayer(String text, float nX, float nY, float nSize, int color) {
            this.text = text;
            this.nX = nX;
            this.nY = nY;
            this.nSize = nSize;
            this.color = color;
        }

        /**
         * Turns CRLF and lone CR into LF. The -1 limit keeps trailing empty strings, so "a\n"
         * yields two lines and the box counts the blank one.
         */
        private static String[] linesOf(String s) {
            String normalized = s.replace("\r\n", "\n").replace('\r', '\n');
            return normalized.split("\n", -1);
        }

        /**
         * Each line's baseline sits one lineHeight below the one before.
         */
        private static void drawMultiline(
                Canvas canvas, String s, float x, float y, float lineHeight, Paint paint) {
            String[] lines = linesOf(s);
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], x, y + i * lineHeight, paint);
            }
        }

        private static float measureMaxWidth(String s, Paint paint) {
            String[] lines = linesOf(s);
            float max = 0f;
            for (String line : lines) {
                max = Math.max(max, paint.measureText(line));
            }
            return max;
        }

        /**
         * The on-screen shadow; the export path uses a larger one and does not call this.
         */
        private void preparePaint(Paint tp, float size) {
            tp.setTextSize(size);
            tp.setColor(color);
            tp.setShadowLayer(4f, 1f, 1f, 0xFF000000);
        }

        @Override
        public void draw(Canvas canvas, RectF irect, Paint stroke, Paint tp, boolean selected) {
            // At least 10 px. With content height 1000 and nSize 0.07, size is 70 and lineHeight
            // is 84, so two lines give a box height of 168.
            float x = irect.left + nX * irect.width();
            float y = irect.top + nY * irect.height();
            float size = Math.max(10f, nSize * irect.height());
            float lineHeight = size * 1.2f;
            preparePaint(tp, size);
            float bw = measureMaxWidth(text, tp);
            String[] lines = linesOf(text);
            float bh = Math.max(lineHeight, lines.length * lineHeight);
            // The box starts one text size above the first baseline, and rotation turns about the
            // center of that box.
            float top = y - size;
            canvas.save();
            canvas.rotate(rotationDeg, x + bw * 0.5f, top + bh * 0.5f);
            drawMultiline(canvas, text, x, y, lineHeight, tp);
            if (selected) {
                RectF box = new RectF(x - 6f, top, x + bw + 6f, top + bh + 10f);
                PhotoEditOverlayView.drawSelectBox(canvas, box);
            }
            canvas.restore();
        }

        @Override
        public void drawOnBitmap(Canvas canvas, int bw, int bh, Paint stroke, Paint tp) {
            // Same layout in bitmap pixels, with at least 14 px and a larger shadow.
            float x = nX * bw;
            float y = nY * bh;
            float size = Math.max(14f, nSize * bh);
            float lineHeight = size * 1.2f;
            tp.setTextSize(size);
            tp.setColor(color);
            tp.setShadowLayer(6f, 2f, 2f, 0xFF000000);
            float tw = measureMaxWidth(text, tp);
            String[] lines = linesOf(text);
            float th = Math.max(lineHeight, lines.length * lineHeight);
            canvas.save();
            canvas.rotate(rotationDeg, x + tw * 0.5f, y - size + th * 0.5f);
            drawMultiline(canvas, text, x, y, lineHeight, tp);
            canvas.restore();
        }

        @Override
        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public int getColor() {
            return color;
        }

        @Override
        public void getHitBounds(RectF irect, Paint tp, RectF outHit) {
            float x = irect.left + nX * irect.width();
            float y = irect.top + nY * irect.height();
            float size = Math.max(10f, nSize * irect.height());
            float lineHeight = size * 1.2f;
            tp.setTextSize(size);
            float bw = measureMaxWidth(text, tp);
            String[] lines = linesOf(text);
            float bh = Math.max(lineHeight, lines.length * lineHeight);
            float top = y - size;
            outHit.set(x - 28f, top - 28f, x + bw + 28f, top + bh + 28f);
        }

        @Override
        public void moveByNorm(float dnx, float dny) {
            // Clamps only the anchor, so text can extend past the right or bottom edge.
            nX = clamp01(nX + dnx);
            nY = clamp01(nY + dny);
        }

        @Override
        public void scaleBy(float factor, RectF irect) {
            // Kept between 0.02 and 0.35 of content height; 0.07 with a factor of 1.5 gives 0.105.
            nSize = Math.max(0.02f, Math.min(0.35f, nSize * factor));
        }

        @Override
        public void rotateBy(float degrees) {
            rotationDeg += degrees;
        }
    }

    /**
     * A single line of text. The default color is replaced by paintColor when toggleDateStamp
     * creates the layer.
     */
    private static final class DateLayer implements Layer {
        String text;
        float nX;
        float nY;
        float nSize;
        int color = 0xFFFFFFFF;
        float rotationDeg;

        DateLayer(String text, float nX, float nY, float nSize) {
            this.text = text;
            this.nX = nX;
            this.nY = nY;
            this.nSize = nSize;
        }

        @Override
        public void draw(Canvas canvas, RectF irect, Paint stroke, Paint tp, boolean selected) {
            float x = irect.left + nX * irect.width();
            float y = irect.top + nY * irect.height();
            // At least 3 px. Rotation turns about the middle of the text, taken as half a text
            // size above the baseline.
            float size = Math.max(3f, nSize * irect.height());
            tp.setTextSize(size);
            tp.setColor(color);
            tp.setShadowLayer(4f, 1f, 1f, 0xFF000000);
            float bw = tp.measureText(text);
            canvas.save();
            canvas.rotate(rotationDeg, x + bw * 0.5f, y - size * 0.5f);
            canvas.drawText(text, x, y, tp);
            if (selected) {
                // The box runs from one text size above the baseline to 10 px below it.
                RectF box = new RectF(x - 6f, y - size, x + bw + 6f, y + 10f);
                PhotoEditOverlayView.drawSelectBox(canvas, box);
            }
            canvas.restore();
        }

        @Override
        public void drawOnBitmap(Canvas canvas, int bw, int bh, Paint stroke, Paint tp) {
            float x = nX * bw;
            float y = nY * bh;
            // At least 4 px; a 1920 px high bitmap with the default size 0.02448 gives about 47
            // px.
            float size = Math.max(4f, nSize * bh);
            tp.setTextSize(size);
            tp.setColor(color);
            tp.setShadowLayer(6f, 2f, 2f, 0xFF000000);
            float tw = tp.measureText(text);
            canvas.save();
            canvas.rotate(rotationDeg, x + tw * 0.5f, y - size * 0.5f);
            canvas.drawText(text, x, y, tp);
            canvas.restore();
        }

        @Override
        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public int getColor() {
            return color;
        }

        @Override
        public void getHitBounds(RectF irect, Paint tp, RectF outHit) {
            float x = irect.left + nX * irect.width();
            float y = irect.top + nY * irect.height();
            float size = Math.max(3f, nSize * irect.height());
            tp.setTextSize(size);
            float bw = tp.measureText(text);
            // 28 px of slack above the text and 36 px below the baseline.
            outHit.set(x - 28f, y - size - 28f, x + bw + 28f, y + 36f);
        }

        @Override
        public void moveByNorm(float dnx, float dny) {
            nX = clamp01(nX + dnx);
            nY = clamp01(nY + dny);
        }

        @Override
        public void scaleBy(float factor, RectF irect) {
            // Kept between 0.005 and 0.2 of content height.
            nSize = Math.max(0.005f, Math.min(0.2f, nSize * factor));
        }

        @Override
        public void rotateBy(float degrees) {
            rotationDeg += degrees;
        }
    }
}
