/*
 * Shows either a flat feed of channel videos or a list of channel cards in one RecyclerView,
 * swapping between two adapters that share one GridLayoutManager. Each mode keeps its own column
 * count from 1 to 10, which is read from and saved to SharedPreferences; the span count and the
 * column buttons are rebuilt whenever the mode or the count changes. Network loads run on a single
 * background thread and post their results to the UI thread. A posted result is dropped if the
 * activity has been destroyed or the mode has changed since the load began. Loading the feed also
 * stores a new unread total and reapplies the badge.
 */
package com.lansarel.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Video channels hub:
 *  • ALL   — flat feed of every channel video (shorts-style cards).
 *  • Channels — channel cards with cover + unread badge (opens VideoChannelActivity grid).
 *
 * A two-slot segmented control at top toggles the mode, and a scrollable
 * column selector (1..10) controls how many columns the list/grid shows.
 * Default: ALL mode → 5 columns; Channels mode → 2 columns.
 */
public final class VideoChannelsActivity extends AppCompatActivity {

    /**
     * One preferences file holds both column counts, so each mode's choice survives restarts
     * independently of the other.
     */
    private static final String PREFS          = "lansarel_vc_hub";
    private static final String PREF_ALL_COLS  = "vc_all_cols";
    private static final String PREF_LIST_COLS = "vc_list_cols";
    private static final int    DEFAULT_ALL_COLS  = 5;
    private static final int    DEFAULT_LIST_COLS = 2;

    /**
     * View references are resolved once in onCreate; every later method assumes they are non-null.
     */
    private Toolbar toolbar;
    private RecyclerView recycler;
    private TextView emptyView;
    private TextView btnAll, btnChannels;
    private LinearLayout colsBar;
    /**
     * A single-thread executor runs loads one after another, so a feed load and a channel load
     * never overlap.
     */
    private ExecutorService io;

    /**
     * Set in onDestroy and checked by every posted UI callback, so a result that arrives after
     * teardown never touches the views.
     */
    private volatile boolean destroyed;
    /**
     * Selects both the adapter and which of the two column counts below is in effect.
     */
    private boolean allMode = true;
    private int allCols = DEFAULT_ALL_COLS;
    private int listCols = DEFAULT_LIST_COLS;

    /**
     * Shared by both modes; only its span count changes when the mode switches.
     */
    private GridLayoutManager gridLm;
    private ChannelAdapter channelAdapter;
    private VideoAdapter videoAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        io = Executors.newSingleThreadExecutor();
        setContentView(R.layout.activity_video_channels);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.video_channels_all);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        // Stored counts pass through clampCols, so a missing or out-of-range value falls back to
        // that mode's default.
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        allCols  = clampCols(p.getInt(PREF_ALL_COLS, DEFAULT_ALL_COLS), DEFAULT_ALL_COLS);
        listCols = clampCols(p.getInt(PREF_LIST_COLS, DEFAULT_LIST_COLS), DEFAULT_LIST_COLS);

        emptyView = findViewById(R.id.video_channels_empty);
        btnAll = findViewById(R.id.vc_hub_btn_all);
        btnChannels = findViewById(R.id.vc_hub_btn_channels);
        colsBar = findViewById(R.id.vc_hub_cols_bar);
        recycler = findViewById(R.id.recycler);
        // The 8dp padding is converted to pixels; with clipToPadding off, cards scroll through the
        // padded edge instead of being cut at it.
        int pad = Math.round(getResources().getDisplayMetrics().density * 8f);
        recycler.setPadding(pad, pad, pad, pad);
        recycler.setClipToPadding(false);

        // The grid starts with the feed's column count because allMode begins as true, matching
        // the video adapter installed just below.
        gridLm = new GridLayoutManager(this, allCols);
        recycler.setLayoutManager(gridLm);
        channelAdapter = new ChannelAdapter();
        videoAdapter = new VideoAdapter();
        recycler.setAdapter(videoAdapter);

        btnAll.setOnClickListener(v -> setAllMode(true));
        btnChannels.setOnClickListener(v -> setAllMode(false));
        styleModeButtons();
        buildColsBar();
        MainHubNav.bind(this, "video_channels");
        // The first load starts only after the adapters, buttons and column bar exist, because the
        // posted callbacks use all of them.
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen returns so counts and unread badges reflect changes made
        // elsewhere; the destroyed check skips the executor once it has been shut down.
        if (!destroyed) reload();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // shutdownNow drops queued loads and interrupts a running one; any callback that still
        // gets posted is ignored through the destroyed flag.
        if (io != null) io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Single source for the active column count, used by the span count and by the column-bar
     * highlight.
     */
    private int currentCols() {
        return allMode ? allCols : listCols;
    }

    private void setAllMode(boolean all) {
        // Re-tapping the active mode does nothing, which avoids a needless adapter swap and
        // reload.
        if (allMode == all) return;
        allMode = all;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(all
                    ? R.string.video_channels_all
                    : R.string.video_channels_mode_channels);
        }
        styleModeButtons();
        // The span count is set before the adapter is swapped, so the new adapter binds with its
        // own mode's column count.
        gridLm.setSpanCount(currentCols());
        recycler.setAdapter(allMode ? videoAdapter : channelAdapter);
        // The column bar is rebuilt so its highlight moves to the newly active mode's count, for
        // example from 5 to 2 with the defaults.
        buildColsBar();
        reload();
    }

    private void styleModeButtons() {
        styleModeBtn(btnAll, allMode);
        styleModeBtn(btnChannels, !allMode);
    }

    /**
     * Null-tolerant so styling is skipped if either button is absent from the inflated layout.
     */
    private void styleModeBtn(@Nullable TextView b, boolean active) {
        if (b == null) return;
        b.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        b.setTextColor(active ? 0xFFFFFFFF : 0xFF37474F);
        b.setBackgroundColor(active ? 0xFF1565C0 : 0xFFECEFF1);
    }

    /** Rebuilds the 1..10 column selector for the current mode. */
    private void buildColsBar() {
        while (colsBar.getChildCount() > 1) colsBar.removeViewAt(1);
        float density = getResources().getDisplayMetrics().density;
        int current = currentCols();
        // Creates ten buttons numbered 1 to 10; each lambda captures its own copy of n, so the
        // button marked 3 always calls setCols(3).
        for (int n = 1; n <= 10; n++) {
            final int cols = n;
            TextView b = new TextView(this);
            b.setText(String.valueOf(n));
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            int p = Math.round(10f * density);
            b.setPadding(p, Math.round(6f * density), p, Math.round(6f * density));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(Math.round(4f * density));
            b.setLayoutParams(lp);
            // Only the button equal to the active mode's count is drawn as selected.
            styleColBtn(b, n == current);
            b.setOnClickListener(v -> setCols(cols));
            colsBar.addView(b);
        }
    }

    private void styleColBtn(TextView b, boolean active) {
        b.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        b.setTextColor(active ? 0xFFFFFFFF : 0xFF37474F);
        b.setBackgroundColor(active ? 0xFF1565C0 : 0xFFECEFF1);
    }

    private void setCols(int cols) {
        // Values outside 1..10 are ignored, which matches the range that clampCols accepts on
        // load.
        if (cols < 1 || cols > 10) return;
        if (allMode) {
            if (cols == allCols) return;
            allCols = cols;
            // apply() writes the preference asynchronously, so the UI thread does not wait for
            // disk.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(PREF_ALL_COLS, allCols).apply();
        } else {
            if (cols == listCols) return;
            listCols = cols;
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(PREF_LIST_COLS, listCols).apply();
        }
        // Changing the span count only re-lays out the grid; the adapter is also notified because
        // binding reads the column count to choose compact layout and poster size.
        gridLm.setSpanCount(cols);
        buildColsBar();
        if (allMode) videoAdapter.notifyDataSetChanged();
        else channelAdapter.notifyDataSetChanged();
    }

    private void reload() {
        String token = SessionPrefs.getToken(this);
        // Without a session token no request is made; the empty view shows the load-error text,
        // and whatever items are already present stay in the list.
        if (TextUtils.isEmpty(token)) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.video_channels_load_error);
            return;
        }
        if (allMode) loadFeed(token);
        else loadChannels(token);
    }

    private void loadChannels(String token) {
        io.execute(() -> {
            try {
                // Runs on the executor thread; any exception, including one from parsing, goes to
                // the catch block below.
                List<LansarelApi.VideoChannelListItem> items = LansarelApi.fetchVideoChannels(this, token);
                runOnUiThread(() -> {
                    // The allMode check drops a channel result that arrives after the user has
                    // switched back to the feed.
                    if (destroyed || allMode) return;
                    channelAdapter.setItems(items);
                    emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    if (items.isEmpty())
                        emptyView.setText(R.string.video_channels_empty);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (destroyed || allMode) return;
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(R.string.video_channels_load_error);
                    // Shows the exception's message when there is one, otherwise the generic
                    // load-error text.
                    Toast.makeText(this,
                            e.getMessage() != null ? e.getMessage()
                                    : getString(R.string.video_channels_load_error),
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void loadFeed(String token) {
        io.execute(() -> {
            try {
                // If this fetch throws, the seen-marking and unread update below are skipped and
                // only the error branch runs.
                List<LansarelApi.VideoChannelVideo> items =
                        LansarelApi.fetchVideoChannelsFeed(this, token);
                int total;
                try {
                    // A failure here is not fatal to the feed; the previously stored total from
                    // VideoChannelUnreadStore is kept instead.
                    total = LansarelApi.markVideoChannelsAllSeen(this, token);
                } catch (Exception e) {
                    total = VideoChannelUnreadStore.vcTotal(this);
                }
                // Stored on the background thread before posting, so applyBadge on the UI thread
                // reads the updated total.
                VideoChannelUnreadStore.setTotal(this, total);
                runOnUiThread(() -> {
                    // Mirror of the channel check: a feed result is dropped if the user has
                    // switched to Channels mode meanwhile.
                    if (destroyed || !allMode) return;
                    videoAdapter.setItems(items);
                    emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    if (items.isEmpty())
                        emptyView.setText(R.string.video_channels_all_empty);
                    VideoChannelUnreadStore.applyBadge(this);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (destroyed || !allMode) return;
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(R.string.video_channels_load_error);
                    Toast.makeText(this,
                            e.getMessage() != null ? e.getMessage()
                                    : getString(R.string.video_channels_load_error),
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void openOwnerProfile(String ownerKey, String ownerName, String ownerAvatar) {
        // Only the owner key is passed to the dialog; the name and avatar arguments are not used
        // here.
        EcardMiniDialog.show(this, ownerKey);
    }

    /**
     * Converts dp to whole pixels at the screen density; for example, at density 3 dp(6) returns
     * 18.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // ── ALL mode: one "shorts" card per video ───────────────────────────────
    private static final class VH2 extends RecyclerView.ViewHolder {
        /**
         * Every view except poster and title is null-checked during binding, so the card layout
         * may omit any of them.
         */
        final ImageView poster, avatar;
        final TextView title, desc, date;
        final View metaRow, reactions, comments, commentInputRow, ownerMenu;
        VH2(@NonNull View v) {
            super(v);
            poster = v.findViewById(R.id.vc_shot_poster);
            avatar = v.findViewById(R.id.vc_shot_avatar);
            title = v.findViewById(R.id.vc_shot_title);
            desc = v.findViewById(R.id.vc_shot_desc);
            date = v.findViewById(R.id.vc_shot_date);
            metaRow = v.findViewById(R.id.vc_shot_meta_row);
            reactions = v.findViewById(R.id.vc_shot_reactions);
            comments = v.findViewById(R.id.vc_shot_comments);
            commentInputRow = v.findViewById(R.id.vc_shot_comment_input_row);
            ownerMenu = v.findViewById(R.id.vc_shot_owner_menu);
        }
    }

    /**
     * Feed adapter; the list it owns is replaced wholesale by setItems and never changed in place.
     */
    private final class VideoAdapter extends RecyclerView.Adapter<VH2> {
        private final List<LansarelApi.VideoChannelVideo> items = new ArrayList<>();

        /**
         * A null list clears the feed rather than leaving stale items in place.
         */
        void setItems(@Nullable List<LansarelApi.VideoChannelVideo> next) {
            items.clear();
            if (next != null) items.addAll(next);
            notifyDataSetChanged();
        }

        /**
         * Returns a copy so the player's list is unaffected by a later setItems on this adapter.
         */
        List<LansarelApi.VideoChannelVideo> snapshot() {
            return new ArrayList<>(items);
        }

        @NonNull @Override
        public VH2 onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_video_channel_shot, parent, false);
            return new VH2(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH2 h, int pos) {
            final LansarelApi.VideoChannelVideo vid = items.get(pos);
            // Any count above one column counts as compact: one-line title, no description or meta
            // row, a tall poster and a smaller preview size.
            final boolean compact = allCols > 1;

            h.title.setText(TextUtils.isEmpty(vid.title) ? vid.file : vid.title);
            h.title.setMaxLines(compact ? 1 : 2);

            // Poster scales to the card's available width (container size ÷ column
            // count) — more columns ⇒ smaller width ⇒ smaller poster. Portrait
            // (16:9 height) in multi-column mode, landscape in a single column.
            ViewGroup.LayoutParams pl = h.poster.getLayoutParams();
            // Before the first layout the RecyclerView width is 0, so the screen width stands in
            // for it.
            int rvW = recycler.getWidth() > 0 ? recycler.getWidth()
                    : getResources().getDisplayMetrics().widthPixels;
            // For example, at width 1080 and density 3 with 5 columns, 1080/5 - 18 = 198, which is
            // raised to the 80dp floor of 240 px.
            int cellW = Math.max(dp(80), rvW / Math.max(1, allCols) - dp(6));
            if (compact) {
                // Continuing the example, 240 * 16 / 9 rounds to 427, which is above the 96dp
                // floor of 288, so the poster is 427 px tall.
                pl.height = Math.max(dp(96), Math.round(cellW * 16f / 9f));
            } else {
                // With one column at width 1080 and density 3, cellW is 1062 and 1062 * 9 / 16
                // rounds to 597, so the 300dp floor sets the height to 900.
                pl.height = Math.max(dp(300), Math.round(cellW * 9f / 16f));
            }
            h.poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
            h.poster.setLayoutParams(pl);

            if (h.desc != null) {
                if (!compact && !TextUtils.isEmpty(vid.description)) {
                    h.desc.setVisibility(View.VISIBLE);
                    h.desc.setText(vid.description);
                } else {
                    h.desc.setVisibility(View.GONE);
                }
            }
            // Reactions / comments are hidden on this channel card.
            if (h.reactions != null) h.reactions.setVisibility(View.GONE);
            if (h.comments != null) h.comments.setVisibility(View.GONE);
            if (h.commentInputRow != null) h.commentInputRow.setVisibility(View.GONE);
            if (h.metaRow != null) h.metaRow.setVisibility(compact ? View.GONE : View.VISIBLE);

            if (h.date != null) {
                String when = formatUploadedAt(vid.uploadedAt);
                String who = !TextUtils.isEmpty(vid.ownerName) ? vid.ownerName : vid.channelName;
                // Shows the formatted upload date; when it is empty, shows the owner name, then
                // the channel name, then an empty string.
                h.date.setText(TextUtils.isEmpty(when) ? (who != null ? who : "") : when);
            }

            if (h.avatar != null) {
                bindAvatar(h.avatar, vid.ownerAvatarUrl);
                // The profile key prefers phone and falls back to phoneKey.
                h.avatar.setOnClickListener(vv -> openOwnerProfile(
                        !TextUtils.isEmpty(vid.phone) ? vid.phone : vid.phoneKey,
                        vid.ownerName, vid.ownerAvatarUrl));
            }
            if (h.ownerMenu != null) h.ownerMenu.setVisibility(View.GONE);

            String posterUrl = vid.posterUrl != null ? vid.posterUrl.trim() : "";
            if (posterUrl.isEmpty()) {
                // Clearing cancels any load still pending for this recycled view, so an image from
                // a previous binding cannot arrive after the gray fill.
                Glide.with(h.poster.getContext()).clear(h.poster);
                h.poster.setImageDrawable(null);
                h.poster.setBackgroundColor(0xFF37474F);
            } else {
                // Requests a server-side preview capped at 480 for compact cards and 960 for a
                // single column, matching the smaller posters.
                String url = LansarelApi.mediaUrlWithServerPreviewMax(
                        LansarelApi.absoluteUrl(h.poster.getContext(), posterUrl),
                        compact ? 480 : 960);
                try {
                    Glide.with(h.poster.getContext())
                            .load(url)
                            .apply(new RequestOptions()
                                    .format(DecodeFormat.PREFER_RGB_565)
                                    .fitCenter()
                                    .dontAnimate()
                                    .placeholder(R.drawable.ic_chat_video_placeholder))
                            .error(R.drawable.ic_chat_video_placeholder)
                            .into(h.poster);
                } catch (Throwable t) {
                    // Any error thrown while starting the Glide request leaves the placeholder
                    // image showing.
                    h.poster.setImageResource(R.drawable.ic_chat_video_placeholder);
                }
            }

            View.OnClickListener open = vv -> {
                String phoneKey = vid.phoneKey;
                // Without a phoneKey the tap is ignored, since the player is started with that
                // key.
                if (TextUtils.isEmpty(phoneKey)) return;
                // Swipe player over a snapshot of the current feed.
                String ownerPhone = !TextUtils.isEmpty(vid.phone) ? vid.phone : phoneKey;
                VideoChannelPlayerActivity.start(VideoChannelsActivity.this, phoneKey,
                        vid.channelId, vid, snapshot(), ownerPhone,
                        vid.ownerName, vid.ownerAvatarUrl, null, null, null,
                        vid.isOwner);
            };
            // The same listener is set on the card and on the poster, so tapping either opens the
            // player.
            h.itemView.setOnClickListener(open);
            h.poster.setOnClickListener(open);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /** Epoch seconds/millis → "dd.MM.yyyy"; anything else → its first 10 chars. */
    private static String formatUploadedAt(@Nullable String iso) {
        if (iso == null) return "";
        iso = iso.trim();
        if (iso.isEmpty()) return "";
        try {
            // Ten digits are read as epoch seconds and multiplied by 1000; eleven to thirteen
            // digits are read as milliseconds.
            if (iso.matches("^\\d{10,13}$")) {
                long ms = Long.parseLong(iso);
                if (iso.length() <= 10) ms *= 1000L;
                return new SimpleDateFormat("dd.MM.yyyy",
                        Locale.getDefault()).format(new Date(ms));
            }
            // Non-numeric text is cut to its first ten characters; shorter text is returned whole.
            return iso.length() >= 10 ? iso.substring(0, 10) : iso;
        } catch (Exception e) {
            // The catch returns the same truncation as the non-numeric path, so a formatting
            // failure still yields text.
            return iso.length() >= 10 ? iso.substring(0, 10) : iso;
        }
    }

    private void bindAvatar(ImageView v, @Nullable String avatarUrl) {
        String url = avatarUrl != null ? avatarUrl.trim() : "";
        // An empty URL clears any pending load for the recycled view and shows the default app
        // icon.
        if (url.isEmpty()) {
            Glide.with(v.getContext()).clear(v);
            v.setImageResource(android.R.drawable.sym_def_app_icon);
            return;
        }
        // The server preview is capped at 512 and then decoded at 192 by 192 and circle-cropped,
        // which keeps each avatar bitmap small.
        String abs = LansarelApi.mediaUrlWithServerPreviewMax(
                LansarelApi.absoluteUrl(v.getContext(), url), 512);
        try {
            Glide.with(v.getContext())
                    .load(abs)
                    .apply(new RequestOptions()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .override(192, 192)
                            .dontAnimate()
                            .circleCrop()
                            .error(android.R.drawable.sym_def_app_icon))
                    .fallback(android.R.drawable.sym_def_app_icon)
                    .into(v);
        } catch (Throwable t) {
            v.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }

    private static int clampCols(int v, int def) {
        // Out-of-range values are replaced by the default rather than moved to the nearest bound;
        // for example, 0 or 12 becomes def.
        return (v < 1 || v > 10) ? def : v;
    }

    // ── Channels mode: channel cards (opens VideoChannelActivity grid) ──────
    private static final class VH extends RecyclerView.ViewHolder {
        final ImageView cover, avatar;
        final TextView title, desc, count, meta, unreadBadge;
        VH(@NonNull View v) {
            super(v);
            cover = v.findViewById(R.id.vc_card_cover);
            avatar = v.findViewById(R.id.vc_card_avatar);
            title = v.findViewById(R.id.vc_card_title);
            desc = v.findViewById(R.id.vc_card_desc);
            count = v.findViewById(R.id.vc_card_count);
            meta = v.findViewById(R.id.vc_card_meta);
            unreadBadge = v.findViewById(R.id.vc_card_unread_badge);
        }
    }

    /**
     * Channel adapter; like the feed adapter, its list is only ever replaced through setItems.
     */
    private final class ChannelAdapter extends RecyclerView.Adapter<VH> {
        private final List<LansarelApi.VideoChannelListItem> items = new ArrayList<>();

        void setItems(@Nullable List<LansarelApi.VideoChannelListItem> next) {
            items.clear();
            if (next != null) items.addAll(next);
            notifyDataSetChanged();
        }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_video_channel_card, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            LansarelApi.VideoChannelListItem c = items.get(pos);
            // A channel without a name shows the generic video-channels title.
            h.title.setText(TextUtils.isEmpty(c.channelName)
                    ? getString(R.string.video_channels_title) : c.channelName);
            // The description appears only in a single-column list; wider grids hide it.
            if (!TextUtils.isEmpty(c.description) && listCols == 1) {
                h.desc.setVisibility(View.VISIBLE);
                h.desc.setText(c.description);
            } else {
                h.desc.setVisibility(View.GONE);
            }
            h.count.setText(getString(R.string.video_channel_meta_fmt, c.videoCount));
            h.meta.setText(!TextUtils.isEmpty(c.ownerName) ? c.ownerName : "");
            h.meta.setVisibility(TextUtils.isEmpty(c.ownerName) ? View.GONE : View.VISIBLE);
            bindCover(h.cover, c.coverUrl);
            bindAvatar(h.avatar, c.ownerAvatarUrl);
            if (c.unread > 0) {
                h.unreadBadge.setVisibility(View.VISIBLE);
                // Counts above 99 are capped for display; for example, 150 shows as "99+".
                h.unreadBadge.setText(c.unread > 99 ? "99+" : String.valueOf(c.unread));
            } else {
                h.unreadBadge.setVisibility(View.GONE);
            }
            // Unlike the feed card, the key here prefers phoneKey and falls back to phone; the
            // same key is used for both the profile and the channel screen.
            String openKey = !TextUtils.isEmpty(c.phoneKey) ? c.phoneKey : c.phone;
            h.avatar.setOnClickListener(v ->
                    openOwnerProfile(openKey, c.ownerName, c.ownerAvatarUrl));
            h.itemView.setOnClickListener(v -> {
                Intent i = new Intent(VideoChannelsActivity.this, VideoChannelActivity.class);
                i.putExtra("extra_phone_key", openKey);
                // The channel id is normalized before being passed as an extra to
                // VideoChannelActivity.
                i.putExtra("extra_channel_id", LansarelApi.normalizeChannelId(c.channelId));
                startActivity(i);
            });
        }

        private void bindCover(ImageView v, @Nullable String coverUrl) {
            String url = coverUrl != null ? coverUrl.trim() : "";
            // As with posters, clearing the view cancels a stale pending load before the gray fill
            // is set.
            if (url.isEmpty()) {
                Glide.with(v.getContext()).clear(v);
                v.setImageDrawable(null);
                v.setBackgroundColor(0xFFCFD8DC);
                return;
            }
            String abs = LansarelApi.mediaUrlWithServerPreviewMax(
                    LansarelApi.absoluteUrl(v.getContext(), url), 640);
            try {
                Glide.with(v.getContext())
                        .load(abs)
                        .apply(new RequestOptions()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .fitCenter()
                                .dontAnimate()
                                .placeholder(android.R.color.darker_gray))
                        .error(android.R.color.darker_gray)
                        .into(v);
            } catch (Throwable t) {
                // If starting the request throws, the card shows the same plain fill as a card
                // with no cover.
                v.setImageDrawable(null);
                v.setBackgroundColor(0xFFCFD8DC);
            }
        }

        @Override
        public int getItemCount() {
            // The item count follows the list from the last setItems call, so an empty result
            // shows no cards.
            return items.size();
        }
    }
}
