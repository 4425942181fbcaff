/*
 * Builds and shows a dialog for picking one of five strike colors and one of five strike line
 * styles, and keeps the last pick in private shared preferences. The loaders read the stored
 * indices, default them to 2 and clamp them to 0..4; show() seeds its selection from them and
 * builds every swatch view in code. A shared refresh runnable pushes the current color and type
 * selection into all swatches so they redraw, and type swatches draw their sample line in the
 * currently chosen color. Only the OK button saves the indices and calls the listener with the
 * ARGB color and type index; Cancel changes nothing.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Палитра цветов + типов для перечёркивания.
 * Последний цвет/тип хранятся в SharedPreferences.
 */
public final class StrikePaletteHelper {

    /** 5 цветов перечёркивания. */
    public static final int[] COLORS = new int[]{
            Color.parseColor("#FFEF5350"),
            Color.parseColor("#FFFFC107"),
            Color.parseColor("#FF66BB6A"),
            Color.parseColor("#FF42A5F5"),
            Color.parseColor("#FFAB47BC"),
    };

    /**
     * Preference file name; prefs() always opens it through the application context, so every
     * Context passed in reaches the same file.
     */
    private static final String PREF = "lansarel_android_strike_prefs_v1";
    private static final String KEY_COLOR_IDX = "colorIdx";
    private static final String KEY_TYPE_IDX = "typeIdx";

    private StrikePaletteHelper() {
    }

    /**
     * Stored color index, 2 when nothing was saved; the clamp keeps a bad stored value inside
     * COLORS, e.g. 9 becomes 4 and -1 becomes 0.
     */
    public static int loadColorIdx(Context context) {
        return clampIdx(prefs(context).getInt(KEY_COLOR_IDX, 2));
    }

    /**
     * Same scheme for the type index; 0..4 matches the branches in TypeSwatchView.onDraw, with 2
     * as the default.
     */
    public static int loadTypeIdx(Context context) {
        return clampIdx(prefs(context).getInt(KEY_TYPE_IDX, 2));
    }

    /**
     * ARGB value of the last saved color, e.g. COLORS[2] on a fresh install.
     */
    public static int lastColor(Context context) {
        return COLORS[loadColorIdx(context)];
    }

    /**
     * Returns the same value as loadTypeIdx.
     */
    public static int lastType(Context context) {
        return loadTypeIdx(context);
    }

    /**
     * Both indices are clamped before storing; apply() updates the in-memory preferences at once
     * and writes to disk in the background.
     */
    public static void savePrefs(Context context, int colorIdx, int typeIdx) {
        prefs(context).edit()
                .putInt(KEY_COLOR_IDX, clampIdx(colorIdx))
                .putInt(KEY_TYPE_IDX, clampIdx(typeIdx))
                .apply();
    }

    /**
     * Receives the chosen ARGB color and type index 0..4; called only from the dialog's OK button.
     */
    public interface Listener {
        void onPicked(int argbColor, int strikeType);
    }

    /** Показать диалог; на OK вызывается listener и сохраняются prefs. */
    public static void show(Context context, Listener listener) {
        // One-element arrays act as mutable holders the click lambdas can change, since Java
        // lambdas may only capture effectively final locals.
        final int[] colorSel = new int[]{loadColorIdx(context)};
        final int[] typeSel = new int[]{loadTypeIdx(context)};

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 16);
        root.setPadding(pad, pad, pad, dp(context, 8));

        TextView colorTitle = new TextView(context);
        colorTitle.setText(R.string.chat_strike_pick_color);
        colorTitle.setTextSize(13f);
        root.addView(colorTitle);

        LinearLayout colorRow = new LinearLayout(context);
        colorRow.setOrientation(LinearLayout.HORIZONTAL);
        colorRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams colorRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        colorRowLp.topMargin = dp(context, 8);
        colorRowLp.bottomMargin = dp(context, 12);
        root.addView(colorRow, colorRowLp);

        TextView typeTitle = new TextView(context);
        typeTitle.setText(R.string.chat_strike_pick_type);
        typeTitle.setTextSize(13f);
        root.addView(typeTitle);

        LinearLayout typeRow = new LinearLayout(context);
        typeRow.setOrientation(LinearLayout.HORIZONTAL);
        typeRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams typeRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        typeRowLp.topMargin = dp(context, 8);
        root.addView(typeRow, typeRowLp);

        // Both arrays are filled by the loops below; refresh skips null slots, so it would not
        // fail if it ran before they are filled.
        final ColorSwatchView[] colorViews = new ColorSwatchView[COLORS.length];
        final TypeSwatchView[] typeViews = new TypeSwatchView[5];
        // Each color swatch receives the selected index and compares it with its own to decide on
        // the ring; each type swatch also receives the selected color so its sample line previews
        // the strike in that color.
        final Runnable refresh = () -> {
            for (int i = 0; i < colorViews.length; i++) {
                if (colorViews[i] != null) {
                    colorViews[i].setSelectedIdx(colorSel[0]);
                }
            }
            for (int i = 0; i < typeViews.length; i++) {
                if (typeViews[i] != null) {
                    typeViews[i].setAccentColor(COLORS[colorSel[0]]);
                    typeViews[i].setSelectedIdx(typeSel[0]);
                }
            }
        };

        // Each color swatch is a 40dp square, with an 8dp left gap for all but the first.
        for (int i = 0; i < COLORS.length; i++) {
            ColorSwatchView sw = new ColorSwatchView(context, COLORS[i], i);
            colorViews[i] = sw;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40));
            if (i > 0) {
                lp.leftMargin = dp(context, 8);
            }
            final int idx = i;
            sw.setOnClickListener(v -> {
                colorSel[0] = idx;
                refresh.run();
            });
            colorRow.addView(sw, lp);
        }
        // Type swatches are created for types 0..4, so the loop index is the type value reported
        // to the listener.
        for (int i = 0; i < 5; i++) {
            TypeSwatchView sw = new TypeSwatchView(context, i);
            typeViews[i] = sw;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40));
            if (i > 0) {
                lp.leftMargin = dp(context, 8);
            }
            final int typeIdx = i;
            sw.setOnClickListener(v -> {
                typeSel[0] = typeIdx;
                refresh.run();
            });
            typeRow.addView(sw, lp);
        }

        // First run marks the loaded selection before the dialog appears; until then every swatch
        // has selectedIdx -1 and shows no ring.
        refresh.run();

        new AlertDialog.Builder(context)
                .setTitle(R.string.chat_msg_strike)
                .setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // Saving before the callback means a listener that calls lastColor or lastType
                    // already sees the new pick, because apply() updates the in-memory values
                    // immediately.
                    savePrefs(context, colorSel[0], typeSel[0]);
                    listener.onPicked(COLORS[colorSel[0]], typeSel[0]);
                })
                .show();
    }

    /**
     * Uses the application context rather than the given one, so a short-lived Activity context is
     * not tied to the preferences.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * The upper bound 4 is hard-coded and equals both COLORS.length - 1 and the highest type;
     * changing either count requires changing it here.
     */
    private static int clampIdx(int idx) {
        return Math.max(0, Math.min(4, idx));
    }

    /**
     * Converts dp to whole pixels, e.g. 40dp at density 2.75 gives Math.round(110.0) = 110.
     */
    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Draws one filled color circle, plus a dark ring when its own index equals the selected
     * index.
     */
    private static final class ColorSwatchView extends View {
        private final int color;
        private final int index;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * -1 matches no index, so no ring is drawn until refresh sets a selection.
         */
        private int selectedIdx = -1;

        ColorSwatchView(Context context, int color, int index) {
            super(context);
            this.color = color;
            this.index = index;
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(color);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(dp(context, 3));
            ring.setColor(0xFF263238);
        }

        void setSelectedIdx(int selectedIdx) {
            this.selectedIdx = selectedIdx;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The 2dp inset leaves room for the 3dp ring, whose stroke is centered on the circle
            // edge, so its outer 1.5dp half stays inside the view.
            float r = Math.min(cx, cy) - dp(getContext(), 2);
            canvas.drawCircle(cx, cy, r, fill);
            if (index == selectedIdx) {
                canvas.drawCircle(cx, cy, r, ring);
            }
        }
    }

    /** Образец линии перечёркивания для type=0..4 в цвете accent. */
    private static final class TypeSwatchView extends View {
        private final int type;
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Default accent is COLORS[2], matching the default color index; refresh replaces it with
         * the current selection.
         */
        private int accent = StrikePaletteHelper.COLORS[2];
        private int selectedIdx = -1;

        TypeSwatchView(Context context, int type) {
            super(context);
            this.type = type;
            bg.setStyle(Paint.Style.FILL);
            bg.setColor(0xFFECEFF1);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeCap(Paint.Cap.ROUND);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(dp(context, 3));
            ring.setColor(0xFF263238);
        }

        void setSelectedIdx(int selectedIdx) {
            this.selectedIdx = selectedIdx;
            invalidate();
        }

        void setAccentColor(int color) {
            this.accent = color;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The background circle is inset 1dp from the smaller half-dimension.
            float r = Math.min(cx, cy) - dp(getContext(), 1);
            canvas.drawCircle(cx, cy, r, bg);
            // The sample line covers 55% of the radius on each side of the center, e.g. r = 50
            // gives a line from cx - 27.5 to cx + 27.5.
            line.setColor(accent);
            float lx1 = cx - r * 0.55f;
            float lx2 = cx + r * 0.55f;
            // Type 1: dashed line, 4dp dash and 3dp gap; the effect is cleared after drawing so
            // the paint goes back to solid.
            if (type == 1) {
                line.setStrokeWidth(dp(getContext(), 2.2f));
                line.setPathEffect(new DashPathEffect(new float[]{dp(getContext(), 4), dp(getContext(), 3)}, 0));
                canvas.drawLine(lx1, cy, lx2, cy, line);
                line.setPathEffect(null);
            } else if (type == 2) {
                line.setStrokeWidth(dp(getContext(), 2f));
                canvas.drawLine(lx1, cy - dp(getContext(), 3), lx2, cy - dp(getContext(), 3), line);
                canvas.drawLine(lx1, cy + dp(getContext(), 3), lx2, cy + dp(getContext(), 3), line);
            } else if (type == 3) {
                line.setStrokeWidth(dp(getContext(), 2.2f));
                Path walk = new Path();
                walk.moveTo(lx1, cy);
                float mid = (lx1 + lx2) / 2f;
                walk.quadTo((lx1 + mid) / 2f, cy - dp(getContext(), 6), mid, cy);
                walk.quadTo((mid + lx2) / 2f, cy + dp(getContext(), 6), lx2, cy);
                canvas.drawPath(walk, line);
            } else if (type == 4) {
                line.setStrokeWidth(dp(getContext(), 5f));
                canvas.drawLine(lx1, cy, lx2, cy, line);
            } else {
                line.setStrokeWidth(dp(getContext(), 2.4f));
                canvas.drawLine(lx1, cy, lx2, cy, line);
            }
            if (type == selectedIdx) {
                canvas.drawCircle(cx, cy, r, ring);
            }
        }

        /**
         * Unrounded float variant that hides the outer int dp inside this class, so fractional
         * widths such as 2.2dp are not rounded.
         */
        private float dp(Context context, float dp) {
            return dp * context.getResources().getDisplayMetrics().density;
        }
    }
}
