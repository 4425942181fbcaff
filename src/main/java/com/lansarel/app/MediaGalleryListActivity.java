package com.lansarel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Медиа одной сеткой. С группой — альбом группы (фото и видео её переписки, новые сверху):
 * сначала уже загруженные чатом сообщения, затем история с сервера. Без группы — снятое
 * камерой приложения.
 */
public final class MediaGalleryListActivity extends AppCompatActivity {

    public static final String EXTRA_CHAT_MOSAIC = "extra_media_gallery_chat_mosaic";
    public static final String EXTRA_DIR = "extra_media_gallery_dir";
    public static final String EXTRA_GROUP_ID = "extra_media_gallery_group_id";

    /** Pages of history read for the album, 200 messages each. */
    private static final int MAX_PAGES = 10;

    private static volatile List<ChatMessage> pendingSeed;

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final List<ChatMessage> items = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private TextView emptyView;
    private String groupId;

    /** Messages the chat already holds, taken by the next gallery that opens. */
    public static void setPendingSeedMessages(@Nullable List<ChatMessage> seed) {
        pendingSeed = seed != null ? new ArrayList<>(seed) : null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_gallery_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        emptyView = findViewById(R.id.media_gallery_empty);
        RecyclerView grid = findViewById(R.id.media_gallery_grid);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ImageView iv = new ImageView(parent.getContext());
                int side = parent.getWidth() > 0 ? parent.getWidth() / 3 : 240;
                iv.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setPadding(2, 2, 2, 2);
                return new RecyclerView.ViewHolder(iv) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
                ChatMessage m = items.get(position);
                ImageView iv = (ImageView) h.itemView;
                String url = m.mediaUrl.startsWith("file:") ? m.mediaUrl
                        : LansarelApi.mediaUrlWithServerPreviewMax(LansarelApi.absoluteUrl(iv.getContext(), m.mediaUrl), 320);
                Glide.with(iv).load(url).centerCrop().into(iv);
                iv.setOnClickListener(v -> openViewer(m));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        grid.setAdapter(adapter);

        boolean mosaic = getIntent().getBooleanExtra(EXTRA_CHAT_MOSAIC, false);
        String gid = getIntent().getStringExtra(EXTRA_GROUP_ID);
        groupId = gid != null ? gid.trim() : "";
        List<ChatMessage> seed = pendingSeed;
        pendingSeed = null;
        if (mosaic && !groupId.isEmpty()) {
            LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(this, groupId);
            if (getSupportActionBar() != null && g != null) getSupportActionBar().setTitle(g.name);
            merge(seed);
            loadGroupHistory();
        } else {
            loadLocal(getIntent().getStringExtra(EXTRA_DIR));
        }
    }

    @Override
    protected void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }

    private void loadGroupHistory() {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        io.execute(() -> {
            String before = null;
            for (int page = 0; page < MAX_PAGES; page++) {
                List<ChatMessage> got;
                try {
                    got = LansarelApi.fetchGroupMessages(this, token, groupId, null, before, 200);
                } catch (Exception e) {
                    break;
                }
                if (got.isEmpty()) break;
                List<ChatMessage> batch = got;
                runOnUiThread(() -> merge(batch));
                if (got.size() < 200) break;
                before = got.get(0).id;
            }
        });
    }

    /** Camera output of the app: "photo", "video" or everything ("all"). */
    private void loadLocal(String dir) {
        String kind = dir != null ? dir : "all";
        File[] files = CameraOutDir.get(this).listFiles();
        ArrayList<ChatMessage> out = new ArrayList<>();
        for (int i = 0; files != null && i < files.length; i++) {
            File f = files[i];
            String n = f.getName().toLowerCase(Locale.ROOT);
            boolean video = n.endsWith(".mp4") || n.endsWith(".webm") || n.endsWith(".3gp");
            boolean photo = n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".webp");
            if (!f.isFile() || !(video || photo)) continue;
            if ("photo".equals(kind) && !photo || "video".equals(kind) && !video) continue;
            out.add(new ChatMessage("file_" + f.getName(), "", "", f.lastModified(), video ? "video" : "image", "",
                    Uri.fromFile(f).toString(), f.getName(), f.length(), true, true, null));
        }
        merge(out);
    }

    /** Adds the visual media not shown yet, newest first. */
    private void merge(@Nullable List<ChatMessage> more) {
        if (more == null) return;
        Set<String> have = new HashSet<>();
        for (ChatMessage m : items) have.add(m.id);
        for (ChatMessage m : more) {
            if (m != null && !m.deleted && ChatAdapter.isVisualMediaGalleryItem(m) && m.id != null && have.add(m.id)) {
                items.add(m);
            }
        }
        Collections.sort(items, (a, b) -> Long.compare(b.ts, a.ts));
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openViewer(ChatMessage m) {
        Intent i = new Intent(this, ChatMediaViewerActivity.class);
        ChatMediaViewerActivity.putVisualMediaPlaylist(i, items, m);
        if (!groupId.isEmpty()) i.putExtra("extra_view_group_id", groupId);
        startActivity(i);
    }
}
