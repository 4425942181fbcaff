/*
 * Screen for choosing the weather provider. It reads and writes WeatherPrefs through a radio group
 * and shows both the preferred provider and the last provider that loaded successfully.
 * bindPreferred copies the stored preference into the radios. The change listener saves the user's
 * pick, shows a toast and refreshes the status text. Both are run again in onResume, so edits made
 * elsewhere appear when the screen returns.
 */
package com.lansarel.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hava kaynağı seçimi (arşiv / açık meteo / wttr / otomatik).
 */
public final class WeatherSettingsActivity extends AppCompatActivity {

    private TextView tvActive;
    private RadioGroup group;
    /**
     * Set to true while bindPreferred checks a radio button from code. The listener returns early
     * while it is true, so a programmatic check does not save again or show a toast.
     */
    private boolean binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.weather_settings_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        tvActive = findViewById(R.id.weather_settings_active);
        group = findViewById(R.id.weather_settings_providers);
        Button back = findViewById(R.id.weather_settings_btn_back);
        back.setOnClickListener(v -> finish());

        bindPreferred();
        refreshActive();
        // The listener is registered after the first bind. On every later rebind, such as the one
        // in onResume, the binding flag stops the listener from acting.
        group.setOnCheckedChangeListener((rg, checkedId) -> {
            if (binding) {
                return;
            }
            // Any checked id that matches none of the three provider radios, including the auto
            // radio, is saved as PROVIDER_AUTO.
            String id = WeatherPrefs.PROVIDER_AUTO;
            if (checkedId == R.id.weather_provider_archive_metno) {
                id = WeatherPrefs.PROVIDER_ARCHIVE_METNO;
            } else if (checkedId == R.id.weather_provider_open_meteo) {
                id = WeatherPrefs.PROVIDER_OPEN_METEO;
            } else if (checkedId == R.id.weather_provider_wttr) {
                id = WeatherPrefs.PROVIDER_WTTR;
            }
            WeatherPrefs.setPreferred(this, id);
            Toast.makeText(this, R.string.weather_settings_saved, Toast.LENGTH_SHORT).show();
            refreshActive();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding here picks up a preference changed while this screen was in the background.
        bindPreferred();
        refreshActive();
    }

    private void bindPreferred() {
        binding = true;
        String p = WeatherPrefs.getPreferred(this);
        int id = R.id.weather_provider_auto;
        if (WeatherPrefs.PROVIDER_ARCHIVE_METNO.equals(p)) {
            id = R.id.weather_provider_archive_metno;
        } else if (WeatherPrefs.PROVIDER_OPEN_METEO.equals(p)) {
            id = R.id.weather_provider_open_meteo;
        } else if (WeatherPrefs.PROVIDER_WTTR.equals(p)) {
            id = R.id.weather_provider_wttr;
        }
        // If the layout has no view with that id, nothing is checked and the group keeps its
        // current selection.
        RadioButton rb = findViewById(id);
        if (rb != null) {
            rb.setChecked(true);
        }
        binding = false;
    }

    private void refreshActive() {
        String last = WeatherPrefs.getLastOk(this);
        String tercih = WeatherPrefs.labelFor(this, WeatherPrefs.getPreferred(this));
        // With no successful load recorded yet, only the preferred label is shown. Otherwise the
        // format string gets the last-ok label first and the preferred label second.
        if (TextUtils.isEmpty(last)) {
            tvActive.setText(getString(R.string.weather_settings_active_none, tercih));
        } else {
            String son = WeatherPrefs.labelFor(this, last);
            tvActive.setText(getString(R.string.weather_settings_active_fmt, son, tercih));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
