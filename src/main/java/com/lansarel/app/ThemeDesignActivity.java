/*
 * Shows a picker of six theme rows, each linked to a fixed theme id and label. wireRow sets each
 * row's label and icon and its click handler, which stores the id, moves the selection mark,
 * reapplies the themed background and icons, and shows a toast. Rows missing from the layout are
 * skipped.
 */
package com.lansarel.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ThemeDesignActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_design);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> finish());
        }
        // Each call links a layout row to the theme id stored on tap and the label shown for it.
        wireRow(R.id.row_theme_main, "main", R.string.theme_design_main);
        wireRow(R.id.row_theme_fishing, "fishing", R.string.theme_design_fishing);
        wireRow(R.id.row_theme_hunting, "hunting", R.string.theme_design_hunting);
        wireRow(R.id.row_theme_programmer, "programmer", R.string.theme_design_programmer);
        wireRow(R.id.row_theme_plants, "plants", R.string.theme_design_plants);
        wireRow(R.id.row_theme_rally, "rally", R.string.theme_design_rally);
        // Marks the stored theme before the themed background and icons are first applied.
        refreshSelectionMarks();
        ThemeIcons.applyRootBackground(this);
        ThemeIcons.applyTaggedIcons(this);
    }

    /**
     * Prefers the drawable from pickerDrawable and falls back to the resource id from pickerIcon
     * when it returns null.
     */
    private void wireRow(int rowId, String themeId, int labelRes) {
        View row = findViewById(rowId);
        if (row == null) return;
        ImageView icon = row.findViewById(R.id.theme_row_icon);
        TextView title = row.findViewById(R.id.theme_row_title);
        if (title != null) title.setText(labelRes);
        if (icon != null) {
            Drawable pick = ThemeIcons.pickerDrawable(this, themeId);
            if (pick != null) {
                icon.setImageDrawable(pick);
            } else {
                icon.setImageResource(ThemeIcons.pickerIcon(this, themeId));
            }
        }
        row.setOnClickListener(v -> {
            // The id is stored first because refreshSelectionMarks reads it back from ThemePrefs
            // to decide which row to mark.
            ThemePrefs.setThemeId(this, themeId);
            refreshSelectionMarks();
            ThemeIcons.applyRootBackground(this);
            ThemeIcons.applyTaggedIcons(this);
            Toast.makeText(this,
                    getString(R.string.theme_design_applied, getString(labelRes)),
                    Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * A stored id that matches none of the six leaves every row unmarked.
     */
    private void refreshSelectionMarks() {
        String current = ThemePrefs.getThemeId(this);
        mark(R.id.row_theme_main, "main".equals(current));
        mark(R.id.row_theme_fishing, "fishing".equals(current));
        mark(R.id.row_theme_hunting, "hunting".equals(current));
        mark(R.id.row_theme_programmer, "programmer".equals(current));
        mark(R.id.row_theme_plants, "plants".equals(current));
        mark(R.id.row_theme_rally, "rally".equals(current));
    }

    /**
     * Only LinearLayout rows are updated; the selected row is fully opaque at elevation 10, the
     * others 0.92 alpha at elevation 4.
     */
    private void mark(int rowId, boolean selected) {
        View row = findViewById(rowId);
        if (!(row instanceof LinearLayout)) return;
        TextView mark = row.findViewById(R.id.theme_row_mark);
        if (mark != null) {
            mark.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
        row.setAlpha(selected ? 1.0f : 0.92f);
        row.setElevation(selected ? 10f : 4f);
    }

}
