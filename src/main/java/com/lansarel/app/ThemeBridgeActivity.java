/*
 * Stores the theme id passed in the "themeId" extra, shows a toast naming the theme that
 * ThemePrefs then reports, and closes at once without a layout.
 */
package com.lansarel.app;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ThemeBridgeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing intent or extra passes null straight to ThemePrefs.setThemeId.
        String themeId = getIntent() != null ? getIntent().getStringExtra("themeId") : null;
        ThemePrefs.setThemeId(this, themeId);
        Toast.makeText(this,
                getString(R.string.theme_design_applied, labelFor(ThemePrefs.getThemeId(this))),
                Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Maps the known ids to their labels; any other id, null included, gets the main theme label.
     */
    private String labelFor(String id) {
        if ("fishing".equals(id)) return getString(R.string.theme_design_fishing);
        if ("hunting".equals(id)) return getString(R.string.theme_design_hunting);
        if ("programmer".equals(id)) return getString(R.string.theme_design_programmer);
        if ("plants".equals(id)) return getString(R.string.theme_design_plants);
        if ("rally".equals(id)) return getString(R.string.theme_design_rally);
        return getString(R.string.theme_design_main);
    }
}
