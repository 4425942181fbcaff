/*
 * Builds a hub screen with two buttons, one opening BaraholkaActivity and one opening
 * VideoChannelsActivity, plus a toolbar whose up arrow closes the screen. It also binds the shared
 * MainHubNav with the key "video_channels". On every resume both buttons' unread badges and the
 * store-level badge are painted from VideoChannelUnreadStore twice: once right away from the
 * current values, then again when the store's asynchronous refresh calls back.
 */
package com.lansarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Меню: Барахолка → Видеоканалы.
 */
public class BaraholkaHubActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baraholka_hub);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Each view lookup is null-checked, so a layout that lacks the toolbar or either button
        // still opens instead of throwing a NullPointerException.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(R.string.bh_hub_title);
            }
            // The navigation icon only finishes this activity, so the user returns to whatever
            // screen started it.
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        View btnBaraholka = findViewById(R.id.btn_bh_hub_baraholka);
        View btnVideo = findViewById(R.id.btn_bh_hub_video);
        if (btnBaraholka != null) {
            btnBaraholka.setOnClickListener(v -> startActivity(new Intent(this, BaraholkaActivity.class)));
        }
        if (btnVideo != null) {
            btnVideo.setOnClickListener(
                    v -> startActivity(new Intent(this, VideoChannelsActivity.class)));
        }
        MainHubNav.bind(this, "video_channels");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paints badges immediately so they are not blank while refreshAsync runs; the same method
        // is passed as the callback, so it runs a second time with refreshed totals.
        refreshHubBadges();
        VideoChannelUnreadStore.refreshAsync(this, this::refreshHubBadges);
    }

    private void refreshHubBadges() {
        // The refresh callback can fire after the screen is gone. This guard returns early
        // whenever LansarelUi.isActivitySafe reports false.
        if (!LansarelUi.isActivitySafe(this)) {
            return;
        }
        // Each button gets its own total: bhTotal for the flea-market button and vcTotal for the
        // video button. applyBadge then receives the activity itself and runs after both.
        VideoChannelUnreadStore.applyOne(
                (TextView) findViewById(R.id.btn_bh_hub_baraholka_badge),
                VideoChannelUnreadStore.bhTotal(this));
        VideoChannelUnreadStore.applyOne(
                (TextView) findViewById(R.id.btn_bh_hub_video_badge),
                VideoChannelUnreadStore.vcTotal(this));
        VideoChannelUnreadStore.applyBadge(this);
    }
}
