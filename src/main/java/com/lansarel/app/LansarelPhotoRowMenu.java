/*
 * Builds and shows an action dialog from a list of rows, each inflated into a tile with a rounded
 * icon and a label, under an optional title. A tap either dismisses the dialog and runs the row's
 * action, or runs it and leaves the dialog open, redrawing the tile from its Refresher when it has
 * one. After the dialog is shown, its window is made transparent and 92% of the screen wide. Its
 * scroll view is capped at 78% of the screen height once it has been laid out. listOf builds row
 * lists and drops null entries.
 */
package com.lansarel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * İşlem menüsü; her satırda köşeleri yuvarlatılmış ikon ve etiket.
 */
public final class LansarelPhotoRowMenu {

    /**
     * Immutable description of one menu entry; the shorter constructors fill the missing fields
     * with null, 0 or false.
     */
    public static final class Row {
        public final int iconRes;
        public final String label;
        public final Runnable action;
        public final String actionId;
        public final int stableOrder;
        /** İşlemden sonra menü açık kalır. */
        public final boolean keepOpen;
        /** Açık kalan satırda işlemden sonra ikon ve etiketi yeniler; {@code null} olabilir. */
        public final Refresher refresher;
        public final boolean pinBottom;
        public final boolean pinTop;

        public Row(int iconRes, String label, Runnable action) {
            this(iconRes, label, action, null, 0, false, null, false, false);
        }

        public Row(int iconRes, String label, Runnable action,
                   String actionId, int stableOrder) {
            this(iconRes, label, action, actionId, stableOrder, false, null, false, false);
        }

        public Row(int iconRes, String label, Runnable action,
                   String actionId, int stableOrder, boolean keepOpen, Refresher refresher,
                   boolean pinBottom) {
            this(iconRes, label, action, actionId, stableOrder, keepOpen, refresher, pinBottom, false);
        }

        public Row(int iconRes, String label, Runnable action,
                   String actionId, int stableOrder, boolean keepOpen, Refresher refresher,
                   boolean pinBottom, boolean pinTop) {
            this.iconRes = iconRes;
            this.label = label;
            this.action = action;
            this.actionId = actionId;
            this.stableOrder = stableOrder;
            this.keepOpen = keepOpen;
            this.refresher = refresher;
            this.pinBottom = pinBottom;
            this.pinTop = pinTop;
        }
    }

    /** Satırın güncel ikonunu ve etiketini sağlar. */
    public interface Refresher {
        int iconRes();
        String label();
    }

    private LansarelPhotoRowMenu() {}

    public static void show(
            AppCompatActivity activity,
            CharSequence title,
            List<Row> rows) {
        // Nothing is shown for a finishing activity or an empty row list.
        if (activity.isFinishing() || rows.isEmpty()) return;
        LayoutInflater inf = LayoutInflater.from(activity);
        View root = inf.inflate(R.layout.dialog_chat_msg_actions, null, false);
        View previewWrap = root.findViewById(R.id.chat_act_preview_wrap);
        // The shared layout has a preview area, which this menu hides.
        if (previewWrap != null) previewWrap.setVisibility(View.GONE);
        LinearLayout listChatAct = root.findViewById(R.id.list_chat_act);
        // Without the list container there is nowhere to put tiles, so no dialog is built.
        if (listChatAct == null) return;
        if (title != null && title.length() > 0) {
            TextView h = new TextView(activity);
            h.setText(title);
            h.setTextColor(0xFF1B2838);
            h.setTextSize(16f);
            h.setPadding(dp(activity, 4), dp(activity, 2), dp(activity, 4), dp(activity, 10));
            listChatAct.addView(h);
        }
        // Click handlers reach the dialog through this holder; it is set before any tile exists,
        // so a click always finds it.
        final AlertDialog[] dialogRef = new AlertDialog[1];
        AlertDialog.Builder b = new AlertDialog.Builder(activity).setView(root);
        AlertDialog d = b.create();
        dialogRef[0] = d;
        // Pixel sizes from dp; at density 2.0 the gap is 12 px and the corner radius 20 px.
        final int gapPx = dp(activity, 6);
        final int iconR = dp(activity, 10);
        for (int i = 0; i < rows.size(); i++) {
            final Row row = rows.get(i);
            View item = inf.inflate(R.layout.item_chat_msg_action_tile, listChatAct, false);
            ImageView iv = item.findViewById(R.id.iv_chat_msg_action_icon);
            TextView tv = item.findViewById(R.id.tv_chat_msg_action_label);
            ThemeIcons.setImage(iv, row.iconRes);
            iv.setClipToOutline(true);
            // The rounded rectangle is taken from the view's size when the outline is computed, so
            // it follows the laid-out icon size.
            iv.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), iconR);
                }
            });
            tv.setText(row.label);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The first tile gets no top gap unless a title sits above it; every later tile gets
            // the gap.
            lp.topMargin = (i > 0 || (title != null && title.length() > 0)) ? gapPx : 0;
            item.setLayoutParams(lp);
            item.setOnClickListener(v -> {
                // The action runs first, so the Refresher reads the state after the action and the
                // tile shows the new icon and label without closing the dialog.
                if (row.keepOpen) {
                    row.action.run();
                    if (row.refresher != null) {
                        ThemeIcons.setImage(iv, row.refresher.iconRes());
                        tv.setText(row.refresher.label());
                    }
                    return;
                }
                // For ordinary rows the dialog is dismissed before the action runs.
                if (dialogRef[0] != null) dialogRef[0].dismiss();
                row.action.run();
            });
            listChatAct.addView(item);
        }
        // Window settings follow show(), because the window is sized and styled only once the
        // dialog is showing.
        d.show();
        ColorDrawable transparent = new ColorDrawable(0);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(transparent);
            // Despite the names, these are pixels: on a 1080 x 2400 px screen the width becomes
            // 993 px and the height cap 1872 px.
            int maxWdp = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f);
            int maxHdp = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.78f);
            d.getWindow().setLayout(maxWdp, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            ScrollView sv = null;
            // Only the root's direct children are searched; a ScrollView nested deeper is not
            // found and the height stays uncapped.
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    View ch = ((ViewGroup) root).getChildAt(i);
                    if (ch instanceof ScrollView) {
                        sv = (ScrollView) ch;
                        break;
                    }
                }
            }
            if (sv != null) {
                final ScrollView finalSv = sv;
                // Posted so that getHeight reflects the measured content; the height is only
                // reduced when it exceeds the cap, never raised.
                sv.post(() -> {
                    if (finalSv.getHeight() > maxHdp) {
                        ViewGroup.LayoutParams svLp = finalSv.getLayoutParams();
                        svLp.height = maxHdp;
                        finalSv.setLayoutParams(svLp);
                    }
                });
            }
        }
    }

    /**
     * Rounds v times density, e.g. 4 dp at density 2.75 gives 11 px.
     */
    private static int dp(Context c, int v) {
        float d = c.getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }

    /**
     * Returns a new mutable list that skips null items, so a caller can pass null for a row it
     * does not want; a null array yields an empty list, for which show displays nothing.
     */
    public static List<Row> listOf(Row... items) {
        List<Row> r = new ArrayList<>();
        if (items == null) return r;
        for (Row it : items) {
            if (it != null) r.add(it);
        }
        return r;
    }
}
