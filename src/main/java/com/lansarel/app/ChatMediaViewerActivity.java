package com.lansarel.app;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen photo and video viewer over a chat (or a product): a playlist swiped left/right,
 * photos zoomed, panned and turned with two fingers (ZoomPanRotateLayout), videos played. The host
 * chat asks isViewerAlive()/shouldBlockHostChatBack() so that the back press which closes the viewer
 * does not close the chat too, and hears of the close through setHostClosedCallback.
 */
public class ChatMediaViewerActivity extends AppCompatActivity {

    static final String EXTRA_URLS = "extra_media_urls";
    static final String EXTRA_TITLES = "extra_media_titles";
    static final String EXTRA_VIDEO_FLAGS = "extra_media_video_flags";
    static final String EXTRA_INDEX = "extra_media_index";
    static final String EXTRA_MEDIA_PATH = "extra_media_path";
    static final String EXTRA_FILE_NAME = "extra_file_name";
    static final String EXTRA_IS_VIDEO = "extra_is_video";
    static final String EXTRA_RETURN_TITLE = "extra_return_title";

    /** After the viewer closes, the host ignores back for this long (the same press closed it). */
    private static final long HOST_BACK_BLOCK_MS = 450L;

    private static int aliveCount;
    private static long lastClosedUptimeMs;
    private static Runnable hostClosedCallback;

    private boolean countedAlive;
    private final ArrayList<String> urls = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();
    private boolean[] videoFlags = new boolean[0];
    private int index;
    private ZoomPanRotateLayout zoomLayout;
    private ZoomPanRotateImageView imageView;
    private PlayerView playerView;
    private ExoPlayer player;
    private TextView titleTv;
    private float downX;
    private boolean noSwipe;

    public static synchronized boolean isViewerAlive() {
        return aliveCount > 0;
    }

    public static synchronized boolean shouldBlockHostChatBack() {
        return aliveCount > 0 || SystemClock.uptimeMillis() - lastClosedUptimeMs < HOST_BACK_BLOCK_MS;
    }

    public static synchronized void setHostClosedCallback(Runnable r) {
        hostClosedCallback = r;
    }

    /** The photos and videos of the chat list, in its order, starting at current. */
    public static void putVisualMediaPlaylist(Intent i, List<ChatMessage> items, ChatMessage current) {
        ArrayList<String> u = new ArrayList<>();
        ArrayList<String> t = new ArrayList<>();
        ArrayList<Boolean> v = new ArrayList<>();
        int start = 0;
        if (items != null) {
            for (ChatMessage m : items) {
                if (m == null || m.deleted || TextUtils.isEmpty(m.mediaUrl) || !ChatAdapter.isVisualMediaGalleryItem(m)) continue;
                if (current != null && (m == current || (m.id != null && m.id.equals(current.id)))) start = u.size();
                u.add(m.mediaUrl);
                t.add(m.fileName != null ? m.fileName : "");
                v.add(ChatAdapter.isVideoMessage(m));
            }
        }
        if (u.isEmpty() && current != null && !TextUtils.isEmpty(current.mediaUrl)) {
            u.add(current.mediaUrl);
            t.add(current.fileName != null ? current.fileName : "");
            v.add(ChatAdapter.isVideoMessage(current));
        }
        boolean[] flags = new boolean[v.size()];
        for (int k = 0; k < flags.length; k++) flags[k] = v.get(k);
        putUrlPlaylist(i, u, t, flags, start);
    }

    public static void putUrlPlaylist(Intent i, ArrayList<String> urls, ArrayList<String> titles,
            boolean[] videoFlags, int startIndex) {
        i.putStringArrayListExtra(EXTRA_URLS, urls);
        i.putStringArrayListExtra(EXTRA_TITLES, titles);
        i.putExtra(EXTRA_VIDEO_FLAGS, videoFlags);
        i.putExtra(EXTRA_INDEX, startIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (ChatMediaViewerActivity.class) {
            aliveCount++;
        }
        countedAlive = true;
        readPlaylist(getIntent());
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        zoomLayout = new ZoomPanRotateLayout(this);
        imageView = new ZoomPanRotateImageView(this);
        zoomLayout.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
        zoomLayout.setOnSingleTapListener(() ->
                titleTv.setVisibility(titleTv.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        playerView = new PlayerView(this);
        titleTv = new TextView(this);
        titleTv.setTextColor(Color.WHITE);
        titleTv.setPadding(24, 24, 24, 24);
        root.addView(zoomLayout, new FrameLayout.LayoutParams(-1, -1));
        root.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
        root.addView(titleTv, new FrameLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
        if (urls.isEmpty()) {
            finish();
            return;
        }
        show(index);
    }

    private void readPlaylist(Intent in) {
        ArrayList<String> u = in.getStringArrayListExtra(EXTRA_URLS);
        if (u != null) {
            urls.addAll(u);
            ArrayList<String> t = in.getStringArrayListExtra(EXTRA_TITLES);
            if (t != null) titles.addAll(t);
            boolean[] f = in.getBooleanArrayExtra(EXTRA_VIDEO_FLAGS);
            videoFlags = f != null ? f : new boolean[urls.size()];
            index = Math.max(0, Math.min(in.getIntExtra(EXTRA_INDEX, 0), urls.size() - 1));
            return;
        }
        String path = in.getStringExtra(EXTRA_MEDIA_PATH);
        if (!TextUtils.isEmpty(path)) {
            urls.add(path);
            titles.add(in.getStringExtra(EXTRA_FILE_NAME) != null ? in.getStringExtra(EXTRA_FILE_NAME) : "");
            videoFlags = new boolean[] {in.getBooleanExtra(EXTRA_IS_VIDEO, false)};
        }
    }

    /** A local path, a content/file Uri, or a server path (made absolute). */
    private Uri uriOf(String s) {
        if (s.startsWith("/") && new File(s).exists()) return Uri.fromFile(new File(s));
        if (s.contains("://")) return Uri.parse(s);
        return Uri.parse(LansarelApi.absoluteUrl(this, s));
    }

    int currentIndex() {
        return index;
    }

    void show(int i) {
        if (i < 0 || i >= urls.size()) return;
        index = i;
        String title = i < titles.size() ? titles.get(i) : "";
        titleTv.setText(urls.size() > 1 ? (i + 1) + "/" + urls.size() + (title.isEmpty() ? "" : "  " + title) : title);
        boolean video = i < videoFlags.length && videoFlags[i];
        zoomLayout.resetTransform();
        imageView.resetTransform();
        if (video) {
            zoomLayout.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
            if (player == null) {
                player = new ExoPlayer.Builder(this).build();
                playerView.setPlayer(player);
            }
            player.setMediaItem(MediaItem.fromUri(uriOf(urls.get(i))));
            player.prepare();
            player.setPlayWhenReady(true);
        } else {
            if (player != null) player.stop();
            playerView.setVisibility(View.GONE);
            zoomLayout.setVisibility(View.VISIBLE);
            Glide.with(this).load(uriOf(urls.get(i))).into(imageView);
        }
    }

    /** A one-finger horizontal swipe outside the zoom gestures goes to the next or previous item. */
    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        if (ev.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            // A drag on a zoomed photo pans it (same 1.02 threshold as ZoomPanRotateLayout).
            noSwipe = (zoomLayout.getVisibility() == View.VISIBLE && imageView.getScaleX() > 1.02f)
                    || startsOnTimeBar(ev);
        } else if (ev.getActionMasked() == android.view.MotionEvent.ACTION_POINTER_DOWN) {
            noSwipe = true;
        }
        if (ev.getActionMasked() == android.view.MotionEvent.ACTION_UP && !noSwipe) {
            float dx = ev.getX() - downX;
            float min = getResources().getDisplayMetrics().widthPixels / 4f;
            if (dx < -min) show(index + 1);
            else if (dx > min) show(index - 1);
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean startsOnTimeBar(android.view.MotionEvent ev) {
        View bar = playerView.getVisibility() == View.VISIBLE
                ? playerView.findViewById(androidx.media3.ui.R.id.exo_progress) : null;
        if (bar == null || !bar.isShown()) return false;
        int[] loc = new int[2];
        bar.getLocationOnScreen(loc);
        return ev.getRawX() >= loc[0] && ev.getRawX() < loc[0] + bar.getWidth()
                && ev.getRawY() >= loc[1] && ev.getRawY() < loc[1] + bar.getHeight();
    }

    @Override
    public void finish() {
        markClosed();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        markClosed();
        super.onDestroy();
    }

    /** Once per instance, whichever of finish/onDestroy comes first; then the host hears of it. */
    private void markClosed() {
        if (!countedAlive) return;
        countedAlive = false;
        Runnable cb;
        synchronized (ChatMediaViewerActivity.class) {
            aliveCount = Math.max(0, aliveCount - 1);
            lastClosedUptimeMs = SystemClock.uptimeMillis();
            cb = hostClosedCallback;
        }
        if (cb != null) cb.run();
    }
}
