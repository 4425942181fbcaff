/*
 * Builds a labelled, growable list of text fields inside a caller-supplied LinearLayout and reads
 * their values back. The constructor appends a section label, one empty field and an add-another
 * button. Each new row is inserted just above that button, and the button hides once MAX rows
 * exist. setValues replaces all rows with the given values, and collect returns the non-empty
 * trimmed ones. With a link kind, each row also gets a button, and the field gets a long press,
 * that open the field's current text through ProfileLinkHelper.
 */
package com.lansarel.app;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Несколько полей одного типа в профиле. */
final class ProfileMultiFieldHost {

    /**
     * Upper bound on rows, enforced both in addField and on the list collect returns.
     */
    private static final int MAX = 10;

    private final Context ctx;
    private final LinearLayout host;
    private final String hint;
    private final int inputType;
    private final ProfileLinkHelper.Kind linkKind;
    /**
     * The rows' EditTexts in display order; each one sits inside its own horizontal row, and that
     * row is the child host holds.
     */
    private final List<EditText> fields = new ArrayList<>();
    private Button addBtn;

    ProfileMultiFieldHost(Context ctx, LinearLayout host, String sectionLabel, String hint,
            int inputType, ProfileLinkHelper.Kind linkKind) {
        this.ctx = ctx;
        this.host = host;
        this.hint = hint;
        this.inputType = inputType;
        this.linkKind = linkKind;

        TextView label = new TextView(ctx);
        label.setText(sectionLabel);
        label.setTextColor(0xff455a64);
        label.setTextSize(12f);
        // Full width, wrap-content height, with a top gap scaled by screen density.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(12);
        host.addView(label, lp);

        // The button is created before the first addField so syncAddBtn can reach it, but it is
        // added to host afterwards; addField then finds no button index and appends, so the first
        // row lands between label and button.
        addBtn = new Button(ctx, null, android.R.attr.buttonBarButtonStyle);
        addBtn.setText(R.string.account_add_another);
        addBtn.setOnClickListener(v -> addField(""));
        addField("");
        host.addView(addBtn);
    }

    /**
     * Same as above with no link kind, so rows get no open button or long press.
     */
    ProfileMultiFieldHost(Context ctx, LinearLayout host, String sectionLabel, String hint,
            int inputType) {
        this(ctx, host, sectionLabel, hint, inputType, null);
    }

    /**
     * Presets for the inputType constructor argument; uriInput and emailInput add the matching
     * text variation to the text class.
     */
    static int textInput() {
        return InputType.TYPE_CLASS_TEXT;
    }

    static int phoneInput() {
        return InputType.TYPE_CLASS_PHONE;
    }

    static int uriInput() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
    }

    static int emailInput() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }

    /**
     * Drops every row and rebuilds from values, skipping null or blank entries and trimming the
     * rest; at least one empty row always remains, and entries past MAX are dropped by addField.
     */
    void setValues(List<String> values) {
        while (fields.size() > 0) {
            EditText et = fields.remove(fields.size() - 1);
            // A row is removed through the EditText's parent, the horizontal row; the direct
            // removeView covers an EditText that has no view parent.
            ViewParent p = et.getParent();
            if (p instanceof View) {
                host.removeView((View) p);
            } else {
                host.removeView(et);
            }
        }
        if (values != null && !values.isEmpty()) {
            for (String v : values) {
                if (v != null && !v.trim().isEmpty()) {
                    addField(v.trim());
                }
            }
            if (fields.isEmpty()) {
                addField("");
            }
        } else {
            addField("");
        }
        syncAddBtn();
    }

    /**
     * Returns up to MAX trimmed, non-empty texts in row order; blank rows are skipped rather than
     * kept as gaps.
     */
    List<String> collect() {
        List<String> out = new ArrayList<>();
        for (EditText et : fields) {
            String v = et.getText() != null ? et.getText().toString().trim() : "";
            if (!v.isEmpty()) {
                out.add(v);
            }
            if (out.size() >= MAX) {
                break;
            }
        }
        return out;
    }

    /**
     * Adds one row holding value just before the add button so the button stays last; at MAX it
     * only refreshes the button and adds nothing.
     */
    private void addField(String value) {
        if (fields.size() >= MAX) {
            syncAddBtn();
            return;
        }
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);

        EditText et = new EditText(ctx);
        et.setHint(hint);
        et.setInputType(inputType);
        et.setText(value);
        et.setTextColor(0xff263238);
        et.setHintTextColor(0xff78909c);
        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(0, -2, 1f);
        row.addView(et, etLp);

        if (linkKind != null) {
            // Reads the text at click time, so edits made after the row was built are what gets
            // opened.
            Runnable open = () -> ProfileLinkHelper.open(ctx, linkKind, et.getText().toString());
            Button linkBtn = new Button(ctx, null, android.R.attr.buttonBarButtonStyle);
            linkBtn.setMinWidth(0);
            linkBtn.setMinHeight(0);
            linkBtn.setPadding(dp(10), dp(4), dp(10), dp(4));
            linkBtn.setText(ProfileLinkHelper.actionLabel(linkKind));
            linkBtn.setTextSize(12f);
            linkBtn.setOnClickListener(v -> open.run());
            row.addView(linkBtn);
            // Returning true consumes the long press, so it is not passed on to the field's
            // default long-press handling.
            et.setOnLongClickListener(v -> {
                open.run();
                return true;
            });
            // Colours the text only when the initial value yields a link; the check is not
            // repeated while the user edits.
            if (value.length() > 0 && ProfileLinkHelper.hrefFor(linkKind, value) != null) {
                et.setTextColor(0xff1565c0);
            }
        }

        int addIdx = host.indexOfChild(addBtn);
        if (addIdx < 0) {
            host.addView(row);
        } else {
            host.addView(row, addIdx);
        }
        fields.add(et);
        syncAddBtn();
    }

    /**
     * Hides the add button once ten rows exist and shows it again when setValues leaves fewer.
     */
    private void syncAddBtn() {
        if (addBtn != null) {
            addBtn.setVisibility(fields.size() >= MAX ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Converts dp to pixels with the display density, rounding to the nearest pixel.
     */
    private int dp(int v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
