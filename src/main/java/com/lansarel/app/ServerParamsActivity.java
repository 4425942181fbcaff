/*
 * Admin-only screen that fetches server statistics and per-contact and per-group storage usage off
 * the main thread and shows them in one list. onCreate checks the session, installs the adapter
 * with a loading text, then queues one task on the single-thread executor. That task calls both
 * LansarelApi endpoints in turn, turns the stats into text through buildSummary, appendItems and
 * fmtBytes, turns the storage arrays into Row objects sorted by size, and hands both to the
 * adapter on the UI thread. The list's first item is always the summary and the rest are rows;
 * tapping a row opens ServerParamsDetailActivity with the row's kind and id. onDestroy stops the
 * executor.
 */
package com.lansarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerParamsActivity extends AppCompatActivity {

    /**
     * One worker thread runs the whole load, so the two network calls happen one after another,
     * never in parallel; onDestroy calls shutdownNow on it, which interrupts a load still in
     * progress.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Assigned only after both session checks pass; the worker task and its UI callbacks read it.
     */
    private ServerParamsActivity.Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_params);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Each failed check shows a toast, finishes and returns early, so no list is built and no
        // task is ever queued on the executor.
        if (!SessionPrefs.isAdmin(this)) {
            Toast.makeText(this, R.string.server_params_admin_only, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        RecyclerView rv = findViewById(R.id.rv_server_params);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ServerParamsActivity.Adapter();
        rv.setAdapter(adapter);

        // Shows placeholder text in position 0 while loading; setSummary only refreshes that one
        // item.
        adapter.setSummary(getString(R.string.server_params_loading));

        // Any exception from either fetch or from building the rows jumps to the catch below, so
        // the screen gets either a full result or an error text, never a partial list.
        io.execute(() -> {
            try {
                JSONObject stats = LansarelApi.fetchAdminServerStats(this, token);
                JSONObject storage = LansarelApi.fetchAdminStorageByContact(this, token);
                String summary = buildSummary(stats, storage);
                ArrayList<ServerParamsActivity.Row> rows = new ArrayList<>();
                // A missing "contacts" array is treated as empty, and entries that are not JSON
                // objects are skipped.
                JSONArray contacts = storage.optJSONArray("contacts");
                if (contacts != null) {
                    for (int i = 0; i < contacts.length(); i++) {
                        JSONObject o = contacts.optJSONObject(i);
                        if (o == null) {
                            continue;
                        }
                        ServerParamsActivity.Row row = new ServerParamsActivity.Row();
                        row.kind = "contact";
                        row.id = o.optString("phone", "");
                        // Falls back to the phone id when "displayName" is absent, so a row always
                        // has a non-null label.
                        row.name = o.optString("displayName", row.id);
                        row.avatarUrl = o.optString("avatarUrl", "");
                        row.totalBytes = o.optLong("totalBytes", 0L);
                        row.lastSeenTs = o.optLong("lastSeenTs", 0L);
                        // The subtitle shows the id passed through PhonePrivacy.maskTailThree;
                        // row.id keeps the unmasked value because the detail screen receives it as
                        // an extra.
                        row.subtitle = PhonePrivacy.maskTailThree(row.id);
                        rows.add(row);
                    }
                }
                JSONArray groups = storage.optJSONArray("groups");
                if (groups != null) {
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject o = groups.optJSONObject(i);
                        if (o == null) {
                            continue;
                        }
                        ServerParamsActivity.Row row = new ServerParamsActivity.Row();
                        row.kind = "group";
                        row.id = o.optString("groupId", "");
                        row.name = o.optString("displayName", row.id);
                        row.avatarUrl = o.optString("avatarUrl", "");
                        row.totalBytes = o.optLong("totalBytes", 0L);
                        // Groups carry no last-seen time; the adapter shows a dash for groups
                        // whatever this field holds.
                        row.lastSeenTs = 0L;
                        // Builds text such as "Группа · 4 уч."; a missing "membersCount" gives 0.
                        row.subtitle = "Группа · " + o.optInt("membersCount", 0) + " уч.";
                        rows.add(row);
                    }
                }
                // Sorts largest first with contacts and groups mixed together, e.g. a 5 MB group
                // lands above a 2 MB contact; Collections.sort is stable, so equal sizes keep
                // contacts before groups and source order within each.
                java.util.Collections.sort(rows, (a, b) -> Long.compare(b.totalBytes, a.totalBytes));
                // The summary and rows are finished on the worker thread; only the adapter update
                // runs on the main thread, because RecyclerView adapters must not be changed from
                // other threads.
                runOnUiThread(() -> {
                    adapter.setSummary(summary);
                    adapter.setContacts(rows);
                });
            } catch (Exception e) {
                // A null exception message becomes "error". It is shown both in the summary item
                // and in a long toast, and the row list stays empty.
                final String msg = e.getMessage() != null ? e.getMessage() : "error";
                runOnUiThread(() -> {
                    adapter.setSummary(getString(R.string.server_params_load_error, msg));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Builds the multi-line summary text. Each missing sub-object is replaced by an empty
     * JSONObject, so every later opt call returns its default instead of failing on null.
     */
    private String buildSummary(JSONObject stats, JSONObject storage) {
        JSONObject server = stats.optJSONObject("server");
        if (server == null) {
            server = new JSONObject();
        }
        JSONObject cpu = server.optJSONObject("cpu");
        JSONObject mem = server.optJSONObject("memory");
        JSONObject disk = server.optJSONObject("diskLansarelData");
        JSONObject paths = server.optJSONObject("paths");
        JSONObject users = stats.optJSONObject("users");
        JSONObject breakdown = server.optJSONObject("diskBreakdown");
        // The disk breakdown is taken from stats.server first and only falls back to the storage
        // response when absent there.
        if (breakdown == null) {
            breakdown = storage.optJSONObject("diskBreakdown");
        }
        if (cpu == null) {
            cpu = new JSONObject();
        }
        if (mem == null) {
            mem = new JSONObject();
        }
        if (disk == null) {
            disk = new JSONObject();
        }
        if (paths == null) {
            paths = new JSONObject();
        }
        if (users == null) {
            users = new JSONObject();
        }
        if (breakdown == null) {
            breakdown = new JSONObject();
        }
        JSONObject clients = breakdown.optJSONObject("clients");
        JSONObject videoChannels = breakdown.optJSONObject("videoChannels");
        JSONObject baraholka = breakdown.optJSONObject("baraholka");
        JSONObject other = breakdown.optJSONObject("other");
        if (clients == null) {
            clients = new JSONObject();
        }
        if (videoChannels == null) {
            videoChannels = new JSONObject();
        }
        if (baraholka == null) {
            baraholka = new JSONObject();
        }
        if (other == null) {
            other = new JSONObject();
        }

        StringBuilder sb = new StringBuilder();
        // loadPercent is appended as a double, so 12.5 prints "12.5%" and a missing value prints
        // "0.0%".
        sb.append("CPU: ").append(cpu.optDouble("loadPercent", 0)).append("% (")
                .append(cpu.optInt("cores", 0)).append(" ядер)\n");
        sb.append("Память: ")
                .append(fmtBytes(mem.optLong("usedBytes", 0)))
                .append(" / ")
                .append(fmtBytes(mem.optLong("totalBytes", 0)))
                .append(" · свободно ")
                .append(fmtBytes(mem.optLong("freeBytes", 0)))
                .append("\n");
        sb.append("Диск data/: ")
                .append(fmtBytes(disk.optLong("usedBytes", 0)))
                .append(" / ")
                .append(fmtBytes(disk.optLong("totalBytes", 0)))
                .append(" · свободно ")
                .append(fmtBytes(disk.optLong("freeBytes", 0)))
                .append("\n");
        // Uses clients.uploadsBytes if present, else paths.uploadsBytes, else 0; the video and
        // store totals below use the same two-level fallback against paths.
        sb.append("Клиенты uploads: ").append(fmtBytes(clients.optLong("uploadsBytes", paths.optLong("uploadsBytes", 0)))).append("\n");
        sb.append("Личные чаты JSON: ").append(fmtBytes(clients.optLong("privateChatJsonBytes", 0))).append("\n");
        sb.append("Групповые чаты JSON: ").append(fmtBytes(clients.optLong("groupChatJsonBytes", 0))).append("\n");
        sb.append("Клиенты вместе: ").append(fmtBytes(clients.optLong("totalBytes", 0))).append("\n");
        sb.append("Видеоканалы всего: ").append(fmtBytes(videoChannels.optLong("totalBytes", paths.optLong("myVideoBytes", 0)))).append("\n");
        appendItems(sb, "Видеоканалы", videoChannels.optJSONArray("items"), 8);
        sb.append("Барахолка всего: ").append(fmtBytes(baraholka.optLong("totalBytes", paths.optLong("myStoreBytes", 0)))).append("\n");
        appendItems(sb, "Магазины", baraholka.optJSONArray("items"), 8);
        appendItems(sb, "Прочее", other.optJSONArray("items"), 10);
        // A missing hostname or Node version appends an empty string, leaving the separators in
        // place.
        sb.append(server.optString("hostname", "")).append(" · Node ").append(server.optString("nodeVersion", "")).append("\n");
        sb.append("Пользователи: ").append(users.optInt("total", 0)).append(" · сессий: ").append(users.optInt("sessions", 0));
        return sb.toString();
    }

    /**
     * Appends a titled block of at most limit entries and writes nothing, not even the title, for
     * a null or empty array. Each entry is labelled by "name", else "id", else an empty string.
     * Non-object entries are skipped but still use up a slot of the limit. Example: 12 items with
     * limit 8 give 8 lines plus " · … ещё 4".
     */
    private static void appendItems(StringBuilder sb, String title, JSONArray items, int limit) {
        if (items == null || items.length() == 0) {
            return;
        }
        sb.append(title).append(":\n");
        for (int i = 0, n = Math.min(limit, items.length()); i < n; i++) {
            JSONObject it = items.optJSONObject(i);
            if (it != null) {
                sb.append(" · ").append(it.optString("name", it.optString("id", "")))
                        .append(" — ").append(fmtBytes(it.optLong("bytes", 0))).append('\n');
            }
        }
        if (items.length() > limit) {
            sb.append(" · … ещё ").append(items.length() - limit).append('\n');
        }
    }

    /**
     * Uses binary units: below 1024 prints raw bytes, e.g. 1023 gives "1023 B", and negatives also
     * land here. 1536 gives 1.5 КБ, 3 145 728 gives 3.0 МБ, and from 1 GiB up it prints two
     * decimals. The decimal separator follows the default locale.
     */
    static String fmtBytes(long b) {
        if (b < 1024) {
            return b + " B";
        }
        if (b < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1f КБ", b / 1024.0);
        }
        if (b < 1024L * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1f МБ", b / (1024.0 * 1024));
        }
        return String.format(Locale.getDefault(), "%.2f ГБ", b / (1024.0 * 1024 * 1024));
    }

    /**
     * Treats ts as epoch milliseconds; zero or negative means unknown and yields a dash. A new
     * formatter is made per call, since SimpleDateFormat is not thread-safe.
     */
    static String fmtSeen(long ts) {
        if (ts <= 0) {
            return "—";
        }
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(ts));
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the worker is interrupted while the activity is still
        // being torn down.
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * A blank path first clears any Glide request still bound to this recycled view, so an earlier
     * row's image cannot arrive later, then shows the default icon. Otherwise the path is made
     * absolute, a 512 preview limit is added through LansarelApi, and Glide decodes it at 192×192
     * in RGB_565 with a circle crop. Errors during loading, and any Throwable while setting up the
     * request, fall back to the same icon.
     */
    private static void loadAvatar(ImageView iv, String path) {
        String p = path != null ? path.trim() : "";
        if (p.isEmpty()) {
            Glide.with(iv.getContext()).clear(iv);
            iv.setImageResource(android.R.drawable.sym_def_app_icon);
            return;
        }
        String abs = LansarelApi.absoluteUrl(iv.getContext(), p);
        abs = LansarelApi.mediaUrlWithServerPreviewMax(abs, 512);
        try {
            Glide.with(iv.getContext())
                    .load(abs)
                    .apply(new RequestOptions()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .override(192, 192)
                            .dontAnimate()
                            .circleCrop()
                            .error(android.R.drawable.sym_def_app_icon)
                            .fallback(android.R.drawable.sym_def_app_icon))
                    .into(iv);
        } catch (Throwable ignore) {
            iv.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }

    /**
     * Position 0 is always the summary and positions 1..n are rows. The class is inner, not
     * static, because the click handler starts an activity from the enclosing one.
     */
    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_SUMMARY = 0;
        private static final int TYPE_CONTACT = 1;

        private String summary = "";
        private final ArrayList<ServerParamsActivity.Row> contacts = new ArrayList<>();

        void setSummary(String s) {
            summary = s != null ? s : "";
            // Position 0 always exists because getItemCount is never below 1, so this notification
            // is valid even before any rows arrive.
            notifyItemChanged(0);
        }

        /**
         * Copies the given list into the adapter's own list; null leaves the list empty. The whole
         * data set is refreshed, since row count and order may both change.
         */
        void setContacts(ArrayList<ServerParamsActivity.Row> list) {
            contacts.clear();
            if (list != null) {
                contacts.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return 1 + contacts.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_SUMMARY : TYPE_CONTACT;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inf = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_SUMMARY) {
                return new ServerParamsActivity.SumVH(inf.inflate(R.layout.item_server_params_summary, parent, false));
            }
            return new ServerParamsActivity.ContactVH(inf.inflate(R.layout.item_server_params_contact, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ServerParamsActivity.SumVH) {
                ((ServerParamsActivity.SumVH) holder).tv.setText(summary);
                return;
            }
            // Shifts by one to skip the summary item, so position 1 maps to contacts.get(0).
            ServerParamsActivity.Row row = contacts.get(position - 1);
            ServerParamsActivity.ContactVH h = (ServerParamsActivity.ContactVH) holder;
            h.name.setText(row.name);
            h.phone.setText(row.subtitle);
            h.bytes.setText(fmtBytes(row.totalBytes));
            h.lastSeen.setText("group".equals(row.kind) ? "—" : fmtSeen(row.lastSeenTs));
            loadAvatar(h.avatar, row.avatarUrl);
            // The listener is set again on every bind so a recycled holder opens the row it
            // currently shows, not an earlier one.
            h.itemView.setOnClickListener(v -> {
                Intent i = new Intent(ServerParamsActivity.this, ServerParamsDetailActivity.class);
                // The detail screen gets the kind plus exactly one id extra: the group id for
                // groups, and the unmasked phone for anything else.
                i.putExtra(EXTRA_KIND, row.kind);
                if ("group".equals(row.kind)) {
                    i.putExtra(EXTRA_GROUP_ID, row.id);
                } else {
                    i.putExtra(EXTRA_PHONE, row.id);
                }
                startActivity(i);
            });
        }
    }

    private static final class SumVH extends RecyclerView.ViewHolder {
        final android.widget.TextView tv;

        SumVH(View v) {
            super(v);
            tv = v.findViewById(R.id.tv_server_summary);
        }
    }

    private static final class ContactVH extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final android.widget.TextView name;
        final android.widget.TextView phone;
        final android.widget.TextView bytes;
        final android.widget.TextView lastSeen;

        ContactVH(View v) {
            super(v);
            avatar = v.findViewById(R.id.iv_avatar);
            name = v.findViewById(R.id.tv_name);
            phone = v.findViewById(R.id.tv_phone);
            bytes = v.findViewById(R.id.tv_bytes);
            lastSeen = v.findViewById(R.id.tv_last_seen);
        }
    }

    /**
     * Plain holder filled on the worker thread and only read on the UI thread after the handoff;
     * string fields default to empty strings, so binding never sets null text.
     */
    private static final class Row {
        String kind = "contact";
        String id = "";
        String name = "";
        String subtitle = "";
        String avatarUrl = "";
        long totalBytes;
        long lastSeenTs;
    }

    /**
     * Extra keys used in onBindViewHolder when starting the detail screen; the kind value is
     * either "contact" or "group".
     */
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_GROUP_ID = "groupId";
    public static final String EXTRA_PHONE = "phone";
}
