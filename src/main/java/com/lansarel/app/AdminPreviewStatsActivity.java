/*
 * Shows an admin, per phone, how many video source files, posters and preview clips the server
 * reports. onCreate shows a hint and checks the session. It finishes with a toast if there is no
 * token or the user is not an admin. Otherwise it runs the fetch on a single background thread,
 * builds the report as plain text and posts it back to the UI thread. onDestroy shuts the executor
 * down so a fetch still running is interrupted.
 */
package com.lansarel.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Admin-only read-only view: video sources vs poster / preview derivatives per phone. */
public class AdminPreviewStatsActivity extends AppCompatActivity {

    /**
     * One worker thread keeps the network request off the main thread; it lives exactly as long as
     * the activity.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_preview_stats);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView tvBody = findViewById(R.id.tv_preview_stats_body);
        // The hint fills the body at once so the screen is not blank while the request runs; the
        // finished report repeats it at the top.
        tvBody.setText(getString(R.string.admin_preview_stats_hint));

        String token = SessionPrefs.getToken(this);
        // Login is checked before admin rights, so a logged-out user always gets the login message
        // rather than the admin-only one.
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (!SessionPrefs.isAdmin(this)) {
            Toast.makeText(this, R.string.media_gallery_admin_only, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        io.execute(() -> {
            try {
                // Runs on the worker thread; any failure from the request or the JSON handling
                // drops to the catch below.
                JSONObject res = LansarelApi.fetchAdminPreviewDerivatives(this, token);
                JSONObject byPhone = res.optJSONObject("byPhone");
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.admin_preview_stats_hint)).append("\n\n");
                // A missing or empty byPhone object produces the single placeholder line instead
                // of an empty report.
                if (byPhone != null && byPhone.length() > 0) {
                    Iterator<String> it = byPhone.keys();
                    while (it.hasNext()) {
                        String phone = it.next();
                        JSONObject o = byPhone.optJSONObject(phone);
                        // An entry that is not an object, or a missing field, counts as 0 instead
                        // of failing the whole report; {"posters":3} gives 0, 3, 0.
                        int vs = o != null ? o.optInt("videoSources", 0) : 0;
                        int po = o != null ? o.optInt("posters", 0) : 0;
                        int pr = o != null ? o.optInt("previews", 0) : 0;
                        sb.append(phone).append("\n")
                                .append("  видео (исходники): ").append(vs).append("\n")
                                .append("  постеры: ").append(po).append("\n")
                                .append("  превью-клипы: ").append(pr).append("\n\n");
                    }
                } else {
                    sb.append("(нет данных по uploads)");
                }
                final String text = sb.toString();
                // Views may only be touched on the main thread, so the finished string is captured
                // and posted there.
                runOnUiThread(() -> tvBody.setText(text));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    tvBody.setText(getString(R.string.admin_preview_stats_load_error,
                            e.getMessage() != null ? e.getMessage() : "error"));
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a fetch still in progress and rejects any new task.
        io.shutdownNow();
        super.onDestroy();
    }
}
