/*
 * Shows storage usage for one contact or one group to an admin. It checks the session role, reads
 * the target from intent extras and fetches the detail JSON on a single background thread. It then
 * builds a per-kind byte summary and a file list, and posts them to the views on the UI thread.
 * The executor made with the activity is its only worker, and onDestroy stops it. loadAvatar draws
 * the avatar through Glide and falls back to the platform default app icon when there is no URL or
 * loading fails.
 */
package com.lansarel.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerParamsDetailActivity extends AppCompatActivity {
    /**
     * One worker thread, so fetches run one at a time off the main thread; it is shut down in
     * onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_server_params_detail);
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(v -> finish());
        // Non-admin sessions are turned away before any view is bound or request made; the return
        // is needed because finish() does not stop the rest of onCreate.
        if (!SessionPrefs.isAdmin(this)) {
            Toast.makeText(this, R.string.server_params_admin_only, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final String token = SessionPrefs.getToken(this);
        // With no intent the screen defaults to a contact lookup with an empty phone, which the
        // check below rejects; with an intent, a missing extra yields null rather than these
        // defaults.
        final String kind = getIntent() != null ? getIntent().getStringExtra("kind") : "contact";
        final String phone = getIntent() != null ? getIntent().getStringExtra("phone") : "";
        final String groupId = getIntent() != null ? getIntent().getStringExtra("groupId") : "";
        // A non-empty groupId makes this a group view even when kind says otherwise, e.g. kind
        // "contact" with groupId "g1" gives a group view.
        final boolean isGroup = "group".equals(kind) || !TextUtils.isEmpty(groupId);
        // Leaves when there is no token or when the identifier the chosen mode needs is empty: a
        // group needs groupId, a contact needs phone.
        if (TextUtils.isEmpty(token) || (isGroup && TextUtils.isEmpty(groupId)) || (!isGroup && TextUtils.isEmpty(phone))) {
            finish();
            return;
        }
        final TextView detailBody = findViewById(R.id.tv_detail_body);
        final TextView tvName = findViewById(R.id.tv_name);
        final TextView tvPhone = findViewById(R.id.tv_phone);
        final TextView tvSeen = findViewById(R.id.tv_last_seen);
        final ImageView ivAvatar = findViewById(R.id.iv_avatar);
        detailBody.setText(R.string.server_params_loading);
        executor.execute(() -> {
            try {
                // Both requests run on the worker thread; any exception thrown here or while
                // reading the reply goes to the catch block and is shown as an error.
                JSONObject res = isGroup
                        ? LansarelApi.fetchAdminStorageGroupDetail(this, token, groupId)
                        : LansarelApi.fetchAdminStorageContactDetail(this, token, phone);
                // The payload is read from a contact object first, then a group object, so either
                // reply shape works; if neither is present the message no_contact is shown.
                JSONObject row = res.optJSONObject("contact");
                if (row == null) row = res.optJSONObject("group");
                if (row == null) throw new IllegalStateException("no_contact");
                JSONObject byKind = row.optJSONObject("byKind");
                if (byKind == null) byKind = new JSONObject();
                StringBuilder sb = new StringBuilder();
                sb.append("Фото: ").append(ServerParamsActivity.fmtBytes(byKind.optLong("photos", 0))).append('\n');
                sb.append("Видео: ").append(ServerParamsActivity.fmtBytes(byKind.optLong("videos", 0))).append('\n');
                sb.append("Другие файлы: ").append(ServerParamsActivity.fmtBytes(byKind.optLong("other", 0))).append('\n');
                // The total prefers byKind.total and uses the row's totalBytes only when that key
                // is absent, e.g. byKind with no total and totalBytes 2048 shows fmtBytes(2048).
                sb.append("Итого: ").append(ServerParamsActivity.fmtBytes(byKind.optLong("total", row.optLong("totalBytes", 0)))).append("\n\n");
                JSONArray files = row.optJSONArray("files");
                if (files != null && files.length() > 0) {
                    sb.append("Файлы (топ):\n");
                    // At most the first 40 entries are listed; null entries are skipped but still
                    // count toward the 40.
                    int max = Math.min(40, files.length());
                    for (int i = 0; i < max; i++) {
                        JSONObject f = files.optJSONObject(i);
                        if (f == null) continue;
                        sb.append("· ").append(f.optString("kind", ""))
                                .append(" · ").append(f.optString("name", ""))
                                .append(" · ").append(ServerParamsActivity.fmtBytes(f.optLong("bytes", 0)))
                                .append('\n');
                    }
                }
                final String body = sb.toString();
                // Values are copied into finals so the UI lambda reads no JSON; displayName falls
                // back to the group id or phone used for the request.
                final String displayName = row.optString("displayName", isGroup ? groupId : phone);
                final String avatarUrl = row.optString("avatarUrl", "");
                final long lastSeen = row.optLong("lastSeenTs", 0);
                final int membersCount = row.optInt("membersCount", 0);
                runOnUiThread(() -> {
                    // A reply that arrives after the screen is gone is dropped.
                    if (!LansarelUi.isActivitySafe(this)) return;
                    tvName.setText(displayName);
                    if (isGroup) {
                        tvPhone.setText("Группа · участников: " + membersCount);
                        tvSeen.setText("—");
                    } else {
                        // The phone is shown masked rather than as passed in the intent.
                        tvPhone.setText(PhonePrivacy.maskTailThree(phone));
                        tvSeen.setText(getString(R.string.server_params_col_last_seen) + ": " + ServerParamsActivity.fmtSeen(lastSeen));
                    }
                    detailBody.setText(body);
                    loadAvatar(ivAvatar, avatarUrl);
                });
            } catch (Exception e) {
                // Exceptions with no message are reported with the word error.
                final String msg = e.getMessage() != null ? e.getMessage() : "error";
                runOnUiThread(() -> {
                    detailBody.setText(getString(R.string.server_params_load_error, msg));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Clears any pending Glide load and shows the default icon when the URL is blank. Otherwise it
     * makes the URL absolute, requests a preview capped at 512 and decodes it at 192×192 in
     * RGB_565 with a circle crop.
     */
    private static void loadAvatar(ImageView iv, String avatarUrl) {
        String ava = avatarUrl == null ? "" : avatarUrl.trim();
        if (ava.isEmpty()) {
            Glide.with(iv.getContext()).clear(iv);
            iv.setImageResource(android.R.drawable.sym_def_app_icon);
            return;
        }
        String u = LansarelApi.absoluteUrl(iv.getContext(), ava);
        String small = LansarelApi.mediaUrlWithServerPreviewMax(u, 512);
        try {
            RequestOptions ro = new RequestOptions()
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override(192, 192)
                    .dontAnimate()
                    .circleCrop()
                    .error(android.R.drawable.sym_def_app_icon);
            Glide.with(iv.getContext())
                    .load(small)
                    .apply(ro.fallback(android.R.drawable.sym_def_app_icon))
                    .into(iv);
        } catch (Throwable ignored) {
            // If building or starting the Glide request throws, the default icon is set directly.
            iv.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running fetch; a reply that was already posted is still checked
        // by isActivitySafe before touching views.
        executor.shutdownNow();
        super.onDestroy();
    }
}
