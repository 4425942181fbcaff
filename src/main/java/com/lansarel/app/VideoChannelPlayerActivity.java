/*
 * Plays one video of a channel playlist with ExoPlayer and draws over it the owner's avatar, a
 * view counter, reaction chips, a comments panel, a description panel with links, and link pins
 * that the owner can drag. Callers launch it through start, which packs the video and its playlist
 * as JSON extras; onCreate unpacks them into per-video fields and collections that the bind
 * methods read. applyPlaylistVideo swaps those fields on a swipe or a prev/next tap, after writing
 * the old state back into its playlist slot. Network and image work runs one task at a time on the
 * single-thread io executor, and results come back through runOnUiThread, most of them checked
 * against the current video or the destroyed flag first. A main-looper handler hides the overlay a
 * few seconds into playback and shows it again on a touch, a pause or the end of playback.
 */
package com.lansarel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideoChannelPlayerActivity extends AppCompatActivity {
    /**
     * Keys shared by start, which writes the extras, and readIntent, which reads them, so both
     * sides must change together. EXTRA_VIDEO_ID carries the id, or the file name when the id is
     * empty, and onCreate closes the screen at once when it or EXTRA_URL is empty.
     */
    public static final String EXTRA_PHONE_KEY = "extra_phone_key";
    public static final String EXTRA_CHANNEL_ID = "extra_channel_id";
    public static final String EXTRA_VIDEO_ID = "extra_video_id";
    public static final String EXTRA_VIDEO_FILE = "extra_video_file";
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_POSTER_URL = "extra_poster_url";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_DESCRIPTION = "extra_description";
    public static final String EXTRA_OWNER_PHONE = "extra_owner_phone";
    public static final String EXTRA_OWNER_NAME = "extra_owner_name";
    public static final String EXTRA_OWNER_AVATAR = "extra_owner_avatar";
    public static final String EXTRA_OWNER_CITY = "extra_owner_city";
    public static final String EXTRA_OWNER_COMMENT = "extra_owner_comment";
    public static final String EXTRA_OWNER_WEBSITE = "extra_owner_website";
    public static final String EXTRA_IS_OWNER = "extra_is_owner";
    public static final String EXTRA_VIEW_COUNT = "extra_view_count";
    public static final String EXTRA_PLAYLIST_JSON = "extra_playlist_json";
    public static final String EXTRA_PLAYLIST_INDEX = "extra_playlist_index";
    public static final String EXTRA_VIDEO_JSON = "extra_video_json";

    /** Подсказки и заголовок скрываются спустя N мс после появления. */
    private static final long CHROME_AUTO_HIDE_MS = 4000L;
    /** Заголовок на 5 сек разворачивается в несколько строк по нажатию. */
    private static final long TITLE_EXPAND_MS = 5000L;

    /**
     * Single worker thread for every network call and image task here, so tasks run strictly in
     * the order they are queued: a links save queued in onPause runs after an upload queued before
     * it. Created in onCreate and shut down in onDestroy.
     */
    private ExecutorService io;
    /**
     * Set at the start of onDestroy and read inside runOnUiThread callbacks of background work,
     * which skip their view updates once it is true; volatile gives visibility across the main and
     * io threads.
     */
    private volatile boolean destroyed;

    /**
     * Current ExoPlayer; startPlayback builds a new one for each video and releasePlayer sets it
     * back to null, so every user of it checks for null first.
     */
    private ExoPlayer player;
    private PlayerView playerView;
    private ImageView posterView;
    private ProgressBar bufferBar;
    private TextView titleView;
    private TextView viewCountView;
    private TextView navIdxView;
    private ImageButton prevBtn;
    private ImageButton nextBtn;
    private Button statsBtn;
    private ImageView avatarTop;
    private ImageView avatarBottom;
    private LinearLayout reactionChips;
    private LinearLayout reactionPeople;
    private LinearLayout commentsPanel;
    private LinearLayout commentsHost;
    private EditText commentInput;
    private LinearLayout descPanel;
    private TextView descText;
    private LinearLayout linksHost;
    private Button addLinkBtn;
    private FrameLayout linkPinsHost;

    /**
     * State of the video on screen. readIntent fills it from the extras, applyPlaylistVideo
     * overwrites it from a playlist slot, and syncCurrentIntoPlaylist copies the per-video part
     * back before a switch. channelId starts as "default" but readIntent replaces it with
     * normalizeChannelId of the extra.
     */
    private String phoneKey;
    private String channelId = "default";
    private String videoId;
    private String videoFile;
    private String videoUrl;
    private String posterUrl;
    private String title;
    private String description;
    private String ownerPhone;
    private String ownerName;
    private String ownerAvatarUrl;
    private String ownerCity;
    private String ownerComment;
    private String ownerWebsite;
    private boolean isOwner;
    private int viewCount;
    /**
     * Normalized phone of the signed-in user, empty when SessionPrefs has none; used to mark the
     * user's own reaction chips and as phone and display name of an optimistic comment.
     */
    private String myPhoneNorm;
    /**
     * Id of the comment the next sendComment answers; set by a Reply tap, cleared after sending
     * and on every video switch, and null means a top-level comment.
     */
    private String replyParentId;

    /**
     * pickLinkImageLauncher replaces the image of an existing link named by pendingLinkImageForId;
     * pickAddLinkImageLauncher only stores the chosen Uri for the add-link dialog to use when OK
     * is pressed.
     */
    private ActivityResultLauncher<String[]> pickLinkImageLauncher;
    private ActivityResultLauncher<String[]> pickAddLinkImageLauncher;
    /**
     * Link id waiting for a picked image; the picker callback clears it whether or not a file was
     * chosen, so a cancelled pick never applies to a later one.
     */
    private String pendingLinkImageForId;

    private GestureDetector gestureDetector;

    /**
     * Videos the user can swipe between. After loadPlaylistFromIntent it holds at least one entry
     * and playlistIndex points inside it; later index changes go only through applyPlaylistVideo,
     * which checks bounds.
     */
    private final ArrayList<LansarelApi.VideoChannelVideo> playlist = new ArrayList<>();
    private int playlistIndex;

    /**
     * Links, reactions (emoji to the phones that chose it, in insertion order), reacting people
     * and comments of the current video. The bind methods draw from them; server replies and owner
     * edits replace or change them; syncCurrentIntoPlaylist copies them into the playlist slot.
     */
    private final ArrayList<LansarelApi.VideoChannelLink> links = new ArrayList<>();
    private final LinkedHashMap<String, List<String>> reactions = new LinkedHashMap<>();
    private final ArrayList<LansarelApi.VideoChannelReactionPerson> reactionPeopleList = new ArrayList<>();
    private final ArrayList<LansarelApi.VideoChannelComment> comments = new ArrayList<>();

    private View topBar;
    private View bottomBar;
    private View reactionsRow;
    private ImageButton btnFullscreen;
    private ImageButton btnHideChrome;
    /**
     * chromeVisible is the logical state of the overlay, flipped at the start of the show and hide
     * animations, not at their end; immersiveFullscreen tracks the system bars only.
     */
    private boolean chromeVisible = true;
    private boolean immersiveFullscreen = false;
    /**
     * The two runnables are kept as fields because removeCallbacks matches the exact Runnable
     * instance; a fresh method reference at each call would never be removed.
     */
    private final Handler chromeHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideChromeRunnable = this::hideChromeAnimated;
    private final Runnable collapseTitleRunnable = this::collapseTitleToOneLine;

    /**
     * Builds and fires the launch intent. The playlist is serialized to JSON without null entries
     * or entries lacking a url, and the start index is the position of the given video in that
     * filtered list, matched by id or by file when the id is empty. Example: playlist [A without
     * url, B, C] with video C gives a two-entry array and index 1. With duplicate ids the last
     * match wins, and an unmatched video leaves index 0.
     */
    public static void start(
            Context context,
            String phoneKey,
            String channelId,
            LansarelApi.VideoChannelVideo video,
            List<LansarelApi.VideoChannelVideo> playlist,
            String ownerPhone,
            String ownerName,
            String ownerAvatarUrl,
            String ownerCity,
            String ownerComment,
            String ownerWebsite,
            boolean isOwner) {
        Intent i = new Intent(context, VideoChannelPlayerActivity.class);
        i.putExtra(EXTRA_PHONE_KEY, phoneKey);
        i.putExtra(EXTRA_CHANNEL_ID, LansarelApi.normalizeChannelId(channelId));
        i.putExtra(EXTRA_VIDEO_ID, TextUtils.isEmpty(video.id) ? video.file : video.id);
        i.putExtra(EXTRA_VIDEO_FILE, video.file);
        i.putExtra(EXTRA_URL, video.url);
        i.putExtra(EXTRA_POSTER_URL, video.posterUrl);
        i.putExtra(EXTRA_TITLE, video.title);
        i.putExtra(EXTRA_DESCRIPTION, video.description);
        i.putExtra(EXTRA_OWNER_PHONE, ownerPhone);
        i.putExtra(EXTRA_OWNER_NAME, ownerName);
        i.putExtra(EXTRA_OWNER_AVATAR, ownerAvatarUrl);
        i.putExtra(EXTRA_OWNER_CITY, ownerCity);
        i.putExtra(EXTRA_OWNER_COMMENT, ownerComment);
        i.putExtra(EXTRA_OWNER_WEBSITE, ownerWebsite);
        i.putExtra(EXTRA_IS_OWNER, isOwner);
        i.putExtra(EXTRA_VIEW_COUNT, video.viewCount);
        i.putExtra(EXTRA_VIDEO_JSON, videoToJson(video).toString());
        JSONArray list = new JSONArray();
        int startIdx = 0;
        if (playlist != null && !playlist.isEmpty()) {
            String wantId = TextUtils.isEmpty(video.id) ? video.file : video.id;
            for (int k = 0; k < playlist.size(); k++) {
                LansarelApi.VideoChannelVideo v = playlist.get(k);
                if (v == null || TextUtils.isEmpty(v.url)) {
                    continue;
                }
                String vid = TextUtils.isEmpty(v.id) ? v.file : v.id;
                if (wantId != null && wantId.equals(vid)) {
                    startIdx = list.length();
                }
                list.put(videoToJson(v));
            }
        }
        // Covers a null or empty playlist and one where every entry lacked a url, so the player
        // always receives at least one video, the given one, at index 0.
        if (list.length() == 0) {
            list.put(videoToJson(video));
            startIdx = 0;
        }
        i.putExtra(EXTRA_PLAYLIST_JSON, list.toString());
        i.putExtra(EXTRA_PLAYLIST_INDEX, startIdx);
        // Starting an activity from a non-Activity context such as an Application or Service
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    /**
     * Serializes a video with its links, reactions, reaction people and comments under the keys
     * that videoFromPlaylistJson and parseVideoJson read back. A JSONException ends serialization
     * silently and returns the object filled up to that point.
     */
    private static JSONObject videoToJson(LansarelApi.VideoChannelVideo v) {
        JSONObject j = new JSONObject();
        try {
            j.put("id", v.id);
            j.put("file", v.file);
            j.put("url", v.url);
            j.put("posterUrl", v.posterUrl);
            j.put("title", v.title);
            j.put("description", v.description);
            j.put("viewCount", v.viewCount);
            j.put("exists", v.exists);
            j.put("phoneKey", v.phoneKey);
            j.put("phone", v.phone);
            j.put("channelId", v.channelId);
            j.put("channelName", v.channelName);
            j.put("ownerName", v.ownerName);
            j.put("ownerAvatarUrl", v.ownerAvatarUrl);
            j.put("isOwner", v.isOwner);
            JSONArray linksJson = new JSONArray();
            for (LansarelApi.VideoChannelLink l : v.links) {
                if (l == null) {
                    continue;
                }
                JSONObject lj = new JSONObject();
                lj.put("id", l.id);
                lj.put("title", l.title);
                lj.put("url", l.url);
                lj.put("imageUrl", l.imageUrl);
                lj.put("x", l.x);
                lj.put("y", l.y);
                lj.put("scale", l.scale);
                lj.put("rotation", l.rotation);
                linksJson.put(lj);
            }
            j.put("links", linksJson);
            JSONObject reactJson = new JSONObject();
            for (Map.Entry<String, List<String>> e : v.reactions.entrySet()) {
                JSONArray users = new JSONArray();
                if (e.getValue() != null) {
                    for (String u : e.getValue()) {
                        users.put(u);
                    }
                }
                reactJson.put(e.getKey(), users);
            }
            j.put("reactions", reactJson);
            JSONArray rpeople = new JSONArray();
            for (LansarelApi.VideoChannelReactionPerson rp : v.reactionPeople) {
                if (rp == null) {
                    continue;
                }
                JSONObject row = new JSONObject();
                row.put("phone", rp.phone);
                row.put("emoji", rp.emoji);
                row.put("authorName", rp.authorName);
                row.put("authorAvatarUrl", rp.authorAvatarUrl);
                rpeople.put(row);
            }
            j.put("reactionPeople", rpeople);
            JSONArray commentsJson = new JSONArray();
            for (LansarelApi.VideoChannelComment c : v.comments) {
                if (c == null) {
                    continue;
                }
                JSONObject cj = new JSONObject();
                cj.put("id", c.id);
                cj.put("parentId", c.parentId);
                cj.put("phone", c.phone);
                cj.put("text", c.text);
                cj.put("authorName", c.authorName);
                cj.put("authorAvatarUrl", c.authorAvatarUrl);
                commentsJson.put(cj);
            }
            j.put("comments", commentsJson);
        } catch (Exception ignored) {
        }
        return j;
    }

    /**
     * Loads the extra of the opening video into the links, reactions, reactionPeople and comments
     * collections. Unlike videoFromPlaylistJson it drops empty phones and emoji whose list ends up
     * empty, and missing pin coordinates default to 0 rather than 82 and 18. It resolves link
     * images with phoneKey, so readIntent must set phoneKey before calling it. Malformed JSON
     * leaves the collections untouched because the first clear comes after parsing.
     */
    private void parseVideoJson(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        try {
            JSONObject j = new JSONObject(raw);
            links.clear();
            JSONArray linksJson = j.optJSONArray("links");
            if (linksJson != null) {
                for (int i = 0; i < linksJson.length(); i++) {
                    JSONObject lj = linksJson.optJSONObject(i);
                    if (lj == null) {
                        continue;
                    }
                    LansarelApi.VideoChannelLink l = new LansarelApi.VideoChannelLink();
                    l.id = lj.optString("id", "");
                    l.title = lj.optString("title", "");
                    l.url = lj.optString("url", "");
                    // Falls back to the key "image" when "imageUrl" is absent, and
                    // resolveLinkImageUrl turns the stored value into the URL the pin and the
                    // panel load.
                    l.imageUrl = LansarelApi.resolveLinkImageUrl(phoneKey, lj.optString("imageUrl", lj.optString("image", "")));
                    l.x = lj.optInt("x", 0);
                    l.y = lj.optInt("y", 0);
                    l.scale = (float) lj.optDouble("scale", 1.0);
                    l.rotation = (float) lj.optDouble("rotation", 0.0);
                    links.add(l);
                }
            }
            reactions.clear();
            JSONObject reactJson = j.optJSONObject("reactions");
            if (reactJson != null) {
                Iterator<String> keys = reactJson.keys();
                while (keys.hasNext()) {
                    String emoji = keys.next();
                    JSONArray users = reactJson.optJSONArray(emoji);
                    ArrayList<String> list = new ArrayList<>();
                    if (users != null) {
                        for (int k = 0; k < users.length(); k++) {
                            String p = users.optString(k, "");
                            if (!p.isEmpty()) {
                                list.add(p);
                            }
                        }
                    }
                    if (!list.isEmpty()) {
                        reactions.put(emoji, list);
                    }
                }
            }
            reactionPeopleList.clear();
            JSONArray rpeople = j.optJSONArray("reactionPeople");
            if (rpeople != null) {
                for (int i = 0; i < rpeople.length(); i++) {
                    JSONObject row = rpeople.optJSONObject(i);
                    if (row == null) {
                        continue;
                    }
                    LansarelApi.VideoChannelReactionPerson rp = new LansarelApi.VideoChannelReactionPerson();
                    rp.phone = row.optString("phone", "");
                    rp.emoji = row.optString("emoji", "");
                    rp.authorName = row.optString("authorName", "");
                    rp.authorAvatarUrl = row.optString("authorAvatarUrl", "");
                    reactionPeopleList.add(rp);
                }
            }
            comments.clear();
            JSONArray commentsJson = j.optJSONArray("comments");
            if (commentsJson != null) {
                for (int i = 0; i < commentsJson.length(); i++) {
                    JSONObject cj = commentsJson.optJSONObject(i);
                    if (cj == null) {
                        continue;
                    }
                    LansarelApi.VideoChannelComment c = new LansarelApi.VideoChannelComment();
                    c.id = cj.optString("id", "");
                    c.parentId = cj.optString("parentId", "");
                    c.phone = cj.optString("phone", "");
                    c.text = cj.optString("text", "");
                    c.authorName = cj.optString("authorName", "");
                    c.authorAvatarUrl = cj.optString("authorAvatarUrl", "");
                    comments.add(c);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Order matters here: the result launchers are registered before the activity reaches STARTED,
     * as the Activity Result API requires; readIntent runs before the empty check; bindViews
     * precedes applyInsets, bindUi, updateNavUi and setupSwipeNavigation, which use the bound
     * views; recordViewAndPlay comes last so the player attaches to a fully bound screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        io = Executors.newSingleThreadExecutor();
        setContentView(R.layout.activity_video_channel_player);
        // Lets content draw behind the system bars; applyInsets and the player's inset listener
        // then pad the bars and panels by hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().setNavigationBarDividerColor(Color.TRANSPARENT);
        }
        // The id is copied and cleared before the upload so a second pick started meanwhile cannot
        // reuse it.
        pickLinkImageLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(), uri -> {
                    if (uri != null && pendingLinkImageForId != null) {
                        String linkId = pendingLinkImageForId;
                        pendingLinkImageForId = null;
                        uploadLinkImage(linkId, uri);
                    } else {
                        pendingLinkImageForId = null;
                    }
                });
        pickAddLinkImageLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(), uri -> pendingAddLinkImageUri = uri);
        readIntent(getIntent());
        // Without a url there is nothing to play and without an id nothing to report, so the
        // screen closes before any view is bound.
        if (TextUtils.isEmpty(videoUrl) || TextUtils.isEmpty(videoId)) {
            finish();
            return;
        }
        String phone = SessionPrefs.getPhone(this);
        myPhoneNorm = phone != null ? LansarelApi.normalizePhone(phone) : "";
        bindViews();
        applyInsets();
        bindUi();
        updateNavUi();
        setupSwipeNavigation();
        recordViewAndPlay();
    }

    /**
     * parseVideoJson must run before loadPlaylistFromIntent, whose fallback slot copies the
     * collections parseVideoJson fills and the fields set above.
     */
    private void readIntent(Intent intent) {
        phoneKey = intent.getStringExtra(EXTRA_PHONE_KEY);
        channelId = LansarelApi.normalizeChannelId(intent.getStringExtra(EXTRA_CHANNEL_ID));
        videoId = intent.getStringExtra(EXTRA_VIDEO_ID);
        videoFile = intent.getStringExtra(EXTRA_VIDEO_FILE);
        videoUrl = intent.getStringExtra(EXTRA_URL);
        posterUrl = intent.getStringExtra(EXTRA_POSTER_URL);
        title = intent.getStringExtra(EXTRA_TITLE);
        description = intent.getStringExtra(EXTRA_DESCRIPTION);
        ownerPhone = intent.getStringExtra(EXTRA_OWNER_PHONE);
        ownerName = intent.getStringExtra(EXTRA_OWNER_NAME);
        ownerAvatarUrl = intent.getStringExtra(EXTRA_OWNER_AVATAR);
        ownerCity = intent.getStringExtra(EXTRA_OWNER_CITY);
        ownerComment = intent.getStringExtra(EXTRA_OWNER_COMMENT);
        ownerWebsite = intent.getStringExtra(EXTRA_OWNER_WEBSITE);
        isOwner = intent.getBooleanExtra(EXTRA_IS_OWNER, false);
        viewCount = intent.getIntExtra(EXTRA_VIEW_COUNT, 0);
        parseVideoJson(intent.getStringExtra(EXTRA_VIDEO_JSON));
        loadPlaylistFromIntent(intent);
    }

    /**
     * Rebuilds playlist from EXTRA_PLAYLIST_JSON, dropping entries without a url. When nothing
     * remains, one slot is built from the fields readIntent already set. An index outside the list
     * is reset to 0, e.g. index 5 with three entries becomes 0, and bad JSON simply leads to the
     * fallback slot.
     */
    private void loadPlaylistFromIntent(Intent intent) {
        playlist.clear();
        playlistIndex = intent.getIntExtra(EXTRA_PLAYLIST_INDEX, 0);
        String json = intent.getStringExtra(EXTRA_PLAYLIST_JSON);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject vj = arr.optJSONObject(i);
                    if (vj == null) {
                        continue;
                    }
                    LansarelApi.VideoChannelVideo v = videoFromPlaylistJson(vj);
                    if (v != null && !TextUtils.isEmpty(v.url)) {
                        playlist.add(v);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (playlist.isEmpty()) {
            LansarelApi.VideoChannelVideo v = new LansarelApi.VideoChannelVideo();
            v.id = videoId != null ? videoId : "";
            v.file = videoFile != null ? videoFile : "";
            v.url = videoUrl != null ? videoUrl : "";
            v.posterUrl = posterUrl != null ? posterUrl : "";
            v.title = title != null ? title : "";
            v.description = description != null ? description : "";
            v.viewCount = viewCount;
            v.exists = true;
            v.links.addAll(links);
            v.reactions.putAll(reactions);
            v.reactionPeople.addAll(reactionPeopleList);
            v.comments.addAll(comments);
            playlist.add(v);
            playlistIndex = 0;
        }
        if (playlistIndex < 0 || playlistIndex >= playlist.size()) {
            playlistIndex = 0;
        }
    }

    /**
     * Inverse of videoToJson for one playlist entry. Missing pin coordinates default to 82 and 18
     * percent, reaction lists keep empty strings, and link images resolve against the entry's own
     * phoneKey or, when that is empty, the activity's. A failure inside the nested arrays keeps
     * whatever was added before it and still returns the video.
     */
    private LansarelApi.VideoChannelVideo videoFromPlaylistJson(JSONObject j) {
        LansarelApi.VideoChannelVideo v = new LansarelApi.VideoChannelVideo();
        v.id = j.optString("id", "");
        v.file = j.optString("file", "");
        v.url = j.optString("url", "");
        v.posterUrl = j.optString("posterUrl", "");
        v.title = j.optString("title", "");
        v.description = j.optString("description", "");
        v.viewCount = j.optInt("viewCount", 0);
        v.exists = j.optBoolean("exists", true);
        v.phoneKey = j.optString("phoneKey", "");
        v.phone = j.optString("phone", "");
        v.channelId = LansarelApi.normalizeChannelId(j.optString("channelId", ""));
        v.channelName = j.optString("channelName", "");
        v.ownerName = j.optString("ownerName", "");
        v.ownerAvatarUrl = j.optString("ownerAvatarUrl", "");
        v.isOwner = j.optBoolean("isOwner", false);
        try {
            JSONArray linksJson = j.optJSONArray("links");
            if (linksJson != null) {
                for (int i = 0; i < linksJson.length(); i++) {
                    JSONObject lj = linksJson.optJSONObject(i);
                    if (lj == null) {
                        continue;
                    }
                    LansarelApi.VideoChannelLink l = new LansarelApi.VideoChannelLink();
                    l.id = lj.optString("id", "");
                    l.title = lj.optString("title", "");
                    l.url = lj.optString("url", "");
                    String imgPhone = !TextUtils.isEmpty(v.phoneKey) ? v.phoneKey : phoneKey;
                    l.imageUrl = LansarelApi.resolveLinkImageUrl(imgPhone, lj.optString("imageUrl", lj.optString("image", "")));
                    l.x = lj.optInt("x", 82);
                    l.y = lj.optInt("y", 18);
                    l.scale = (float) lj.optDouble("scale", 1.0);
                    l.rotation = (float) lj.optDouble("rotation", 0.0);
                    v.links.add(l);
                }
            }
            JSONObject reactJson = j.optJSONObject("reactions");
            if (reactJson != null) {
                Iterator<String> keys = reactJson.keys();
                while (keys.hasNext()) {
                    String emoji = keys.next();
                    JSONArray users = reactJson.optJSONArray(emoji);
                    ArrayList<String> list = new ArrayList<>();
                    if (users != null) {
                        for (int k = 0; k < users.length(); k++) {
                            list.add(users.optString(k, ""));
                        }
                    }
                    v.reactions.put(emoji, list);
                }
            }
            JSONArray rpeople = j.optJSONArray("reactionPeople");
            if (rpeople != null) {
                for (int i = 0; i < rpeople.length(); i++) {
                    JSONObject row = rpeople.optJSONObject(i);
                    if (row == null) {
                        continue;
                    }
                    LansarelApi.VideoChannelReactionPerson rp = new LansarelApi.VideoChannelReactionPerson();
                    rp.phone = row.optString("phone", "");
                    rp.emoji = row.optString("emoji", "");
                    rp.authorName = row.optString("authorName", "");
                    rp.authorAvatarUrl = row.optString("authorAvatarUrl", "");
                    v.reactionPeople.add(rp);
                }
            }
            JSONArray commentsJson = j.optJSONArray("comments");
            if (commentsJson != null) {
                for (int i = 0; i < commentsJson.length(); i++) {
                    JSONObject cj = commentsJson.optJSONObject(i);
                    if (cj == null) {
                        continue;
                    }
                    LansarelApi.VideoChannelComment c = new LansarelApi.VideoChannelComment();
                    c.id = cj.optString("id", "");
                    c.parentId = cj.optString("parentId", "");
                    c.phone = cj.optString("phone", "");
                    c.text = cj.optString("text", "");
                    c.authorName = cj.optString("authorName", "");
                    c.authorAvatarUrl = cj.optString("authorAvatarUrl", "");
                    v.comments.add(c);
                }
            }
        } catch (Exception ignored) {
        }
        return v;
    }

    /** Сохраняет текущее состояние в слот плейлиста перед переключением видео. */
    private void syncCurrentIntoPlaylist() {
        if (playlistIndex < 0 || playlistIndex >= playlist.size()) {
            return;
        }
        LansarelApi.VideoChannelVideo v = playlist.get(playlistIndex);
        v.id = videoId != null ? videoId : "";
        v.file = videoFile != null ? videoFile : "";
        v.url = videoUrl != null ? videoUrl : "";
        v.posterUrl = posterUrl != null ? posterUrl : "";
        v.title = title != null ? title : "";
        v.description = description != null ? description : "";
        v.viewCount = viewCount;
        v.links.clear();
        v.links.addAll(links);
        v.reactions.clear();
        v.reactions.putAll(reactions);
        v.reactionPeople.clear();
        v.reactionPeople.addAll(reactionPeopleList);
        v.comments.clear();
        v.comments.addAll(comments);
    }

    /**
     * Switches to another playlist entry. The old state is written back and, for an owner, its
     * pins saved while videoId still names the old video, since saveLinksPositions captures
     * videoId when queued. Owner fields change only when the new slot has them, so such entries
     * keep the previous owner, while isOwner is always taken from the slot. Panels close and
     * replyParentId is cleared so nothing targets the old video; then the new one is drawn,
     * counted and played.
     */
    private void applyPlaylistVideo(int newIndex) {
        if (newIndex < 0 || newIndex >= playlist.size()) {
            return;
        }
        syncCurrentIntoPlaylist();
        if (isOwner) {
            try {
                saveLinksPositions();
            } catch (Exception ignored) {
            }
        }
        playlistIndex = newIndex;
        LansarelApi.VideoChannelVideo v = playlist.get(playlistIndex);
        if (!TextUtils.isEmpty(v.phoneKey)) {
            phoneKey = v.phoneKey;
        }
        if (!TextUtils.isEmpty(v.channelId)) {
            channelId = LansarelApi.normalizeChannelId(v.channelId);
        }
        if (!TextUtils.isEmpty(v.phone)) {
            ownerPhone = v.phone;
        }
        if (!TextUtils.isEmpty(v.ownerName)) {
            ownerName = v.ownerName;
        }
        if (!TextUtils.isEmpty(v.ownerAvatarUrl)) {
            ownerAvatarUrl = v.ownerAvatarUrl;
        }
        isOwner = v.isOwner;
        // Same id rule as start: the file name stands in when the id is empty.
        videoId = TextUtils.isEmpty(v.id) ? v.file : v.id;
        videoFile = v.file;
        videoUrl = v.url;
        posterUrl = v.posterUrl;
        title = v.title;
        description = v.description;
        viewCount = v.viewCount;
        links.clear();
        links.addAll(v.links);
        reactions.clear();
        reactions.putAll(v.reactions);
        reactionPeopleList.clear();
        reactionPeopleList.addAll(v.reactionPeople);
        comments.clear();
        comments.addAll(v.comments);
        replyParentId = null;
        if (commentsPanel != null) {
            commentsPanel.setVisibility(View.GONE);
        }
        if (descPanel != null) {
            descPanel.setVisibility(View.GONE);
        }
        bindUi();
        updateNavUi();
        recordViewAndPlay();
    }

    /**
     * Targets before the first or after the last entry are ignored, so swiping past either end
     * does nothing.
     */
    private void navigatePlaylist(int delta) {
        int next = playlistIndex + delta;
        if (next >= 0 && next < playlist.size()) {
            applyPlaylistVideo(next);
        }
    }

    /**
     * For a single video the buttons are GONE; at either end the unusable button is disabled and
     * dimmed to 0.35 alpha, the value animateChromeView restores for disabled views. The label is
     * 1-based, so index 2 of five entries reads as 3 of 5.
     */
    private void updateNavUi() {
        boolean multi = playlist.size() > 1;
        if (prevBtn != null) {
            prevBtn.setVisibility(multi ? View.VISIBLE : View.GONE);
            prevBtn.setEnabled(playlistIndex > 0);
            prevBtn.setAlpha(playlistIndex > 0 ? 1f : 0.35f);
        }
        if (nextBtn != null) {
            nextBtn.setVisibility(multi ? View.VISIBLE : View.GONE);
            nextBtn.setEnabled(playlistIndex < playlist.size() - 1);
            nextBtn.setAlpha(playlistIndex < playlist.size() - 1 ? 1f : 0.35f);
        }
        if (navIdxView != null) {
            if (multi) {
                navIdxView.setVisibility(View.VISIBLE);
                navIdxView.setText(getString(R.string.vc_player_nav_idx_fmt, playlistIndex + 1, playlist.size()));
            } else {
                navIdxView.setVisibility(View.GONE);
            }
        }
    }

    private void setupSwipeNavigation() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onUserTouchedScreen();
                togglePlayPauseByTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (playlist.size() < 2 || e1 == null || e2 == null) {
                    return false;
                }
                float dy = e2.getY() - e1.getY();
                float dx = e2.getX() - e1.getX();
                if (Math.abs(dy) < Math.abs(dx) * 1.2f) {
                    return false;
                }
                if (Math.abs(velocityY) < 900 || Math.abs(dy) < 80) {
                    return false;
                }
                if (dy < 0) {
                    navigatePlaylist(1);
                } else {
                    navigatePlaylist(-1);
                }
                return true;
            }
        });
        // Listens on the first child of the content frame, the layout root set by setContentView,
        // so taps outside the player also reveal the overlay and toggle playback.
        View root = findViewById(android.R.id.content);
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            if (vg.getChildCount() > 0) {
                vg.getChildAt(0).setOnTouchListener((v, event) -> {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        onUserTouchedScreen();
                    }
                    return gestureDetector != null && gestureDetector.onTouchEvent(event);
                });
            }
        }
        if (playerView != null) {
            playerView.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    onUserTouchedScreen();
                }
                return gestureDetector != null && gestureDetector.onTouchEvent(event);
            });
            // The built-in controller uses the same 4 s timeout as the overlay, and touches go to
            // the gesture detector instead of toggling the controller.
            playerView.setControllerShowTimeoutMs((int) CHROME_AUTO_HIDE_MS);
            playerView.setControllerHideOnTouch(false);
        }
    }

    /**
     * A touch while the overlay is hidden shows it; while shown, it restarts the hide countdown.
     */
    private void onUserTouchedScreen() {
        if (!chromeVisible) {
            showChromeImmediate();
            return;
        }
        scheduleChromeAutoHide();
    }

    /**
     * While either panel is open the overlay must stay, so scheduleChromeAutoHide and
     * hideChromeAnimated both bail out on this.
     */
    private boolean isSidePanelOpen() {
        return (commentsPanel != null && commentsPanel.getVisibility() == View.VISIBLE)
                || (descPanel != null && descPanel.getVisibility() == View.VISIBLE);
    }

    /**
     * Always removes a pending hide first, so repeated calls restart the 4 s timer rather than
     * stack it. Nothing is queued while hidden, while a panel is open, or while the player is not
     * actually playing, which includes paused, buffering and ended.
     */
    private void scheduleChromeAutoHide() {
        chromeHandler.removeCallbacks(hideChromeRunnable);
        if (!chromeVisible || isSidePanelOpen()) {
            return;
        }
        if (player == null || !player.isPlaying()) {
            return;
        }
        chromeHandler.postDelayed(hideChromeRunnable, CHROME_AUTO_HIDE_MS);
    }

    private void cancelChromeAutoHide() {
        chromeHandler.removeCallbacks(hideChromeRunnable);
    }

    /**
     * Cancels a pending hide and slides every overlay view back in; the pin layer returns at full
     * alpha without animation. It ends by rescheduling the hide, which does nothing unless the
     * video is playing.
     */
    private void showChromeImmediate() {
        cancelChromeAutoHide();
        chromeVisible = true;
        animateChromeView(topBar, true, true);
        animateChromeView(bottomBar, true, false);
        animateChromeView(reactionsRow, true, false);
        animateChromeView(prevBtn, true, false);
        animateChromeView(nextBtn, true, false);
        animateChromeView(navIdxView, true, false);
        if (linkPinsHost != null) {
            linkPinsHost.animate().cancel();
            linkPinsHost.setVisibility(View.VISIBLE);
            linkPinsHost.setAlpha(1f);
        }
        if (playerView != null) {
            playerView.showController();
        }
        scheduleChromeAutoHide();
    }

    /**
     * Slides the overlay out, fades the pin layer to INVISIBLE over 280 ms, and hides the
     * ExoPlayer controller; a panel being open vetoes all of it.
     */
    private void hideChromeAnimated() {
        if (!chromeVisible || isSidePanelOpen()) {
            return;
        }
        cancelChromeAutoHide();
        chromeVisible = false;
        animateChromeView(topBar, false, true);
        animateChromeView(bottomBar, false, false);
        animateChromeView(reactionsRow, false, false);
        animateChromeView(prevBtn, false, false);
        animateChromeView(nextBtn, false, false);
        animateChromeView(navIdxView, false, false);
        if (linkPinsHost != null) {
            linkPinsHost.animate().alpha(0f).setDuration(280).withEndAction(() -> linkPinsHost.setVisibility(View.INVISIBLE)).start();
        }
        if (playerView != null) {
            playerView.hideController();
        }
    }

    /**
     * GONE views are left alone, so buttons hidden by updateNavUi or bindUi never reappear. On
     * show, a view that is only slightly faded and not moved animates from where it is; one that
     * is nearly transparent or displaced by over 1 px first jumps to the full offset at alpha 0
     * and slides in. The offset is the view's height but at least 72 dp, upward for the top bar
     * and downward for the rest.
     */
    private void animateChromeView(View v, boolean show, boolean fromTop) {
        if (v == null) {
            return;
        }
        v.animate().cancel();
        if (show) {
            if (v.getVisibility() == View.GONE) {
                return;
            }
            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
            // Disabled views come back at 0.35 alpha so the dimming from updateNavUi survives a
            // hide and show.
            float targetAlpha = v.isEnabled() ? 1f : 0.35f;
            float offset = fromTop ? -Math.max(v.getHeight(), dp(72)) : Math.max(v.getHeight(), dp(72));
            if (v.getTranslationY() != 0 || v.getAlpha() < 0.99f) {
                if (v.getAlpha() < 0.05f || Math.abs(v.getTranslationY()) > 1f) {
                    v.setTranslationY(offset);
                    v.setAlpha(0f);
                }
                v.animate()
                        .translationY(0f)
                        .alpha(targetAlpha)
                        .setDuration(260)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
            } else {
                v.setAlpha(targetAlpha);
                v.setTranslationY(0f);
            }
        } else {
            float offset = fromTop ? -Math.max(v.getHeight(), dp(72)) : Math.max(v.getHeight(), dp(72));
            v.animate()
                    .translationY(offset)
                    .alpha(0f)
                    .setDuration(280)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> {
                        // The end action runs only when the animation finishes uncancelled, and
                        // the chromeVisible check keeps a view on screen if a show was requested
                        // meanwhile.
                        if (!chromeVisible && v.getVisibility() != View.GONE) {
                            v.setVisibility(View.INVISIBLE);
                        }
                    })
                    .start();
        }
    }

    /**
     * Hides both system bars with transient swipe behaviour, so a swipe brings them back briefly
     * without leaving the mode; the button dims to 0.55 alpha while immersive.
     */
    private void toggleImmersiveFullscreen() {
        immersiveFullscreen = !immersiveFullscreen;
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller == null) {
            return;
        }
        if (immersiveFullscreen) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
        if (btnFullscreen != null) {
            btnFullscreen.setAlpha(immersiveFullscreen ? 0.55f : 1f);
        }
    }

    /**
     * Optional views are null-checked, but closeBtn, the playback, like, comment and desc buttons,
     * statsBtn, addLinkBtn and both avatars are used directly, so the layout must provide them.
     */
    private void bindViews() {
        posterView = findViewById(R.id.vc_player_poster);
        bufferBar = findViewById(R.id.vc_player_buffer);
        playerView = findViewById(R.id.vc_player_view);
        titleView = findViewById(R.id.vc_player_title);
        viewCountView = findViewById(R.id.vc_player_view_count);
        navIdxView = findViewById(R.id.vc_player_nav_idx);
        prevBtn = findViewById(R.id.vc_player_prev);
        nextBtn = findViewById(R.id.vc_player_next);
        statsBtn = findViewById(R.id.vc_player_stats_btn);
        avatarTop = findViewById(R.id.vc_player_avatar_top);
        avatarBottom = findViewById(R.id.vc_player_avatar_bottom);
        reactionChips = findViewById(R.id.vc_player_reaction_chips);
        reactionPeople = findViewById(R.id.vc_player_reaction_people);
        commentsPanel = findViewById(R.id.vc_player_comments_panel);
        commentsHost = findViewById(R.id.vc_player_comments_host);
        commentInput = findViewById(R.id.vc_player_comment_input);
        descPanel = findViewById(R.id.vc_player_desc_panel);
        descText = findViewById(R.id.vc_player_desc_text);
        linksHost = findViewById(R.id.vc_player_links_host);
        addLinkBtn = findViewById(R.id.vc_player_add_link);
        linkPinsHost = findViewById(R.id.vc_player_link_pins);
        topBar = findViewById(R.id.vc_player_top_bar);
        bottomBar = findViewById(R.id.vc_player_bottom_bar);
        reactionsRow = findViewById(R.id.vc_player_reactions_row);
        btnFullscreen = findViewById(R.id.vc_player_btn_fullscreen);
        btnHideChrome = findViewById(R.id.vc_player_btn_hide_chrome);

        View closeBtn = findViewById(R.id.vc_player_close);
        closeBtn.setOnClickListener(v -> finish());

        if (btnFullscreen != null) {
            btnFullscreen.setOnClickListener(v -> toggleImmersiveFullscreen());
        }
        if (btnHideChrome != null) {
            btnHideChrome.setOnClickListener(v -> hideChromeAnimated());
        }
        if (prevBtn != null) {
            prevBtn.setOnClickListener(v -> navigatePlaylist(-1));
        }
        if (nextBtn != null) {
            nextBtn.setOnClickListener(v -> navigatePlaylist(1));
        }

        findViewById(R.id.vc_player_btn_play).setOnClickListener(v -> resumePlay());
        findViewById(R.id.vc_player_btn_pause).setOnClickListener(v -> pausePlay());
        findViewById(R.id.vc_player_btn_stop).setOnClickListener(v -> stopPlay());
        findViewById(R.id.vc_player_btn_like).setOnClickListener(v ->
                ChatReactionPicker.show(this, this::reactVideo));
        findViewById(R.id.vc_player_btn_comment).setOnClickListener(v -> toggleCommentsPanel());
        findViewById(R.id.vc_player_btn_desc).setOnClickListener(v -> toggleDescPanel());
        findViewById(R.id.vc_player_comment_send).setOnClickListener(v -> sendComment());
        View commentsCollapse = findViewById(R.id.vc_player_comments_collapse);
        if (commentsCollapse != null) {
            commentsCollapse.setOnClickListener(v -> collapseCommentsPanel());
        }
        View commentsHandle = findViewById(R.id.vc_player_comments_handle);
        if (commentsHandle != null) {
            commentsHandle.setOnClickListener(v -> collapseCommentsPanel());
        }
        View descCollapse = findViewById(R.id.vc_player_desc_collapse);
        if (descCollapse != null) {
            descCollapse.setOnClickListener(v -> collapseDescPanel());
        }
        View descHandle = findViewById(R.id.vc_player_desc_handle);
        if (descHandle != null) {
            descHandle.setOnClickListener(v -> collapseDescPanel());
        }
        statsBtn.setOnClickListener(v -> showStatsDialog());
        addLinkBtn.setOnClickListener(v -> showAddLinkDialog());
        View shareBtn = findViewById(R.id.vc_player_share);
        if (shareBtn != null) {
            shareBtn.setOnClickListener(v -> startShareVideoInvite());
        }
        View iframeBtn = findViewById(R.id.vc_player_iframe);
        if (iframeBtn != null) {
            // The embed button is shown and wired only for admins; startShareVideoIframe checks
            // again when it runs.
            boolean admin = SessionPrefs.isAdmin(this);
            iframeBtn.setVisibility(admin ? View.VISIBLE : View.GONE);
            if (admin) {
                iframeBtn.setOnClickListener(v -> startShareVideoIframe());
            }
        }
        View.OnClickListener ownerClick = v -> openOwnerProfile();
        avatarTop.setOnClickListener(ownerClick);
        avatarBottom.setOnClickListener(ownerClick);
        if (titleView != null) {
            titleView.setOnClickListener(v -> expandTitleForFiveSeconds());
        }
    }

    private void openOwnerProfile() {
        EcardMiniDialog.show(this, ownerPhone);
    }

    /**
     * Unwraps the title to up to 8 lines and shows the overlay. showChromeImmediate may have
     * queued a 4 s hide; it is removed and reposted at 5 s so the overlay and the expanded title
     * go away together, even while the video is paused.
     */
    private void expandTitleForFiveSeconds() {
        if (titleView == null) {
            return;
        }
        titleView.setMaxLines(8);
        titleView.setEllipsize(null);
        showChromeImmediate();
        chromeHandler.removeCallbacks(collapseTitleRunnable);
        chromeHandler.removeCallbacks(hideChromeRunnable);
        chromeHandler.postDelayed(collapseTitleRunnable, TITLE_EXPAND_MS);
        /* Подсказки снова скрываются вместе со сворачиванием заголовка. */
        chromeHandler.postDelayed(hideChromeRunnable, TITLE_EXPAND_MS);
    }

    private void collapseTitleToOneLine() {
        if (titleView == null) {
            return;
        }
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * The top bar gets the status-bar inset plus 8 dp of top padding, the bottom bar the
     * navigation-bar inset plus 8 dp, and the reactions row sits 132 dp above the navigation bar.
     * Each listener overwrites only its own side from the current inset, so repeated inset passes
     * never add up.
     */
    private void applyInsets() {
        if (topBar != null) {
            ViewCompat.setOnApplyWindowInsetsListener(topBar, (view, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                view.setPadding(view.getPaddingLeft(), bars.top + dp(8), view.getPaddingRight(), view.getPaddingBottom());
                return insets;
            });
        }
        if (bottomBar != null) {
            ViewCompat.setOnApplyWindowInsetsListener(bottomBar, (view, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bars.bottom + dp(8));
                return insets;
            });
        }
        applyBottomPanelInsets(commentsPanel);
        applyBottomPanelInsets(descPanel);
        if (reactionsRow != null) {
            ViewCompat.setOnApplyWindowInsetsListener(reactionsRow, (view, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                if (lp != null) {
                    lp.bottomMargin = bars.bottom + dp(132);
                    view.setLayoutParams(lp);
                }
                return insets;
            });
        }
    }

    /** Панели снизу: поднимаем над навигационными кнопками Android и клавиатурой. */
    private void applyBottomPanelInsets(View panel) {
        if (panel == null) {
            return;
        }
        // The original padding is read once, outside the listener, so each pass sets the bottom
        // from a fixed base instead of growing it. The bottom becomes 10 dp plus the larger of the
        // navigation bar and keyboard insets: 48 px of bar and an 800 px keyboard give 10 dp + 800
        // px.
        final int padStart = panel.getPaddingLeft();
        final int padTop = panel.getPaddingTop();
        final int padEnd = panel.getPaddingRight();
        final int padBottomBase = dp(10);
        ViewCompat.setOnApplyWindowInsetsListener(panel, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            int bottomPad = padBottomBase + Math.max(bars.bottom, ime.bottom);
            view.setPadding(padStart, padTop, padEnd, bottomPad);
            return insets;
        });
        // Asks for a fresh inset pass so the padding applies now rather than at the next inset
        // change.
        ViewCompat.requestApplyInsets(panel);
    }

    /**
     * Pins come back once comments close, and the hide timer restarts because no panel holds the
     * overlay any more.
     */
    private void collapseCommentsPanel() {
        if (commentsPanel != null) {
            commentsPanel.setVisibility(View.GONE);
        }
        refreshLinkPins();
        scheduleChromeAutoHide();
    }

    private void collapseDescPanel() {
        if (descPanel != null) {
            descPanel.setVisibility(View.GONE);
        }
        refreshLinkPins();
        scheduleChromeAutoHide();
    }

    /**
     * Redraws everything that depends on the current video; runs once at start and after each
     * playlist switch. A pending title collapse is dropped and the title forced to one line first,
     * so an expansion started on the previous video does not carry over.
     */
    private void bindUi() {
        chromeHandler.removeCallbacks(collapseTitleRunnable);
        collapseTitleToOneLine();
        titleView.setText(!TextUtils.isEmpty(title) ? title : getString(R.string.video_channel_watch));
        updateViewCountText();
        statsBtn.setVisibility(isOwner ? View.VISIBLE : View.GONE);
        addLinkBtn.setVisibility(isOwner ? View.VISIBLE : View.GONE);
        bindAvatar(avatarTop, ownerAvatarUrl);
        bindAvatar(avatarBottom, ownerAvatarUrl);
        bindPoster();
        bindReactionsUi();
        bindCommentsUi();
        bindDescPanel();
        refreshLinkPins();
    }

    private void updateViewCountText() {
        viewCountView.setText(getString(R.string.vc_player_views_fmt, viewCount));
    }

    /**
     * An empty poster leaves a flat background colour; otherwise a preview of at most 960 px is
     * requested from the server. The poster stays visible until the player reports STATE_READY.
     */
    private void bindPoster() {
        String url = posterUrl != null ? posterUrl.trim() : "";
        if (url.isEmpty()) {
            posterView.setBackgroundColor(0xFF37474F);
            return;
        }
        String absolute = LansarelApi.absoluteUrl(this, url);
        String small = LansarelApi.mediaUrlWithServerPreviewMax(absolute, 960);
        try {
            Glide.with(this)
                    .load(small)
                    .apply(new RequestOptions()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .fitCenter()
                            .dontAnimate()
                            .error(R.drawable.ic_chat_video_placeholder))
                    .into(posterView);
        } catch (Throwable ignored) {
            posterView.setImageResource(R.drawable.ic_chat_video_placeholder);
        }
    }

    /**
     * Reports a view in the background and starts playback at once without waiting for it. Without
     * a token, phoneKey or id, playback still starts but no view is reported, and report failures
     * are silent.
     */
    private void recordViewAndPlay() {
        String token = SessionPrefs.getToken(this);
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(phoneKey) && !TextUtils.isEmpty(videoId)) {
            final String vid = videoId;
            final String pk = phoneKey;
            final String ch = channelId;
            io.execute(() -> {
                try {
                    // The int returned by recordChannelVideoView replaces viewCount on the UI
                    // thread.
                    int newCount = LansarelApi.recordChannelVideoView(this, token, pk, vid, ch);
                    runOnUiThread(() -> {
                        // A reply for a video the user already swiped away from, or arriving after
                        // onDestroy, is dropped so it cannot overwrite the new counter.
                        if (destroyed || !vid.equals(videoId)) {
                            return;
                        }
                        viewCount = newCount;
                        updateViewCountText();
                    });
                } catch (Exception ignored) {
                }
            });
        }
        startPlayback();
    }

    /**
     * Builds a new player for videoUrl after releasing the old one, so only one player exists at a
     * time. The buffer arguments are min 400 ms, max 15 s, 80 ms before the first frame and 350 ms
     * after a rebuffer, so playback starts after very little data;
     * setPrioritizeTimeOverSizeThresholds lets these time limits win over the byte budget. Decoder
     * fallback lets ExoPlayer try another decoder if the first one fails to initialise.
     */
    private void startPlayback() {
        bufferBar.setVisibility(View.VISIBLE);
        releasePlayer();
        String absoluteUrl = LansarelApi.absoluteUrl(this, videoUrl);
        Uri uri = Uri.parse(absoluteUrl);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(400, 15_000, 80, 350)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(this, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
        // Passing true makes ExoPlayer manage audio focus itself, pausing or ducking when another
        // app takes it.
        player.setAudioAttributes(audioAttributes, true);
        // Keeps the CPU awake during playback; playerView.setKeepScreenOn keeps the display on.
        player.setWakeMode(C.WAKE_MODE_LOCAL);
        playerView.setPlayer(player);
        playerView.setKeepScreenOn(true);
        playerView.setShutterBackgroundColor(Color.TRANSPARENT);
        // Lifts the ExoPlayer bottom bar 96 dp above the navigation-bar inset, recomputed on every
        // inset pass.
        ViewCompat.setOnApplyWindowInsetsListener(playerView, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            View timeBar = playerView.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
            if (timeBar != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) timeBar.getLayoutParams();
                if (lp != null) {
                    lp.bottomMargin = bars.bottom + dp(96);
                    timeBar.setLayoutParams(lp);
                }
            }
            return insets;
        });
        ViewCompat.requestApplyInsets(playerView);
        // READY hides the spinner and the poster; ENDED and IDLE, which ExoPlayer also enters
        // after stop or an error, cancel the hide timer and bring the overlay back.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) {
                    bufferBar.setVisibility(View.VISIBLE);
                } else if (state == Player.STATE_READY) {
                    bufferBar.setVisibility(View.GONE);
                    posterView.setVisibility(View.GONE);
                } else if (state == Player.STATE_ENDED || state == Player.STATE_IDLE) {
                    bufferBar.setVisibility(View.GONE);
                    cancelChromeAutoHide();
                    if (!chromeVisible) {
                        showChromeImmediate();
                    }
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The hide countdown starts only once frames really play, which is why the
                // scheduleChromeAutoHide call at the end of startPlayback does nothing on its own.
                if (isPlaying) {
                    scheduleChromeAutoHide();
                } else {
                    cancelChromeAutoHide();
                    if (!chromeVisible) {
                        showChromeImmediate();
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                bufferBar.setVisibility(View.GONE);
                Toast.makeText(VideoChannelPlayerActivity.this, R.string.media_playback_failed, Toast.LENGTH_SHORT).show();
            }
        });
        // playWhenReady is set before prepare so playback begins as soon as the first 80 ms are
        // buffered.
        player.setMediaItem(MediaItem.fromUri(uri));
        player.setPlayWhenReady(true);
        player.prepare();
        scheduleChromeAutoHide();
    }

    private void resumePlay() {
        if (player != null) {
            // After stop() the player is idle and has to be prepared again.
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                player.prepare();
            }
            player.setPlayWhenReady(true);
        }
    }

    private void pausePlay() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * getPlayWhenReady counts a buffering video as playing, so a tap during buffering pauses it
     * instead of asking again to resume.
     */
    private void togglePlayPauseByTap() {
        if (player == null) {
            return;
        }
        try {
            if (player.isPlaying() || player.getPlayWhenReady()) {
                pausePlay();
            } else {
                resumePlay();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * stop leaves the player IDLE with its media item kept, seekTo(0) rewinds, and the poster
     * returns until STATE_READY; resumePlay prepares again and plays from the start.
     */
    private void stopPlay() {
        if (player != null) {
            player.stop();
            player.seekTo(0);
            posterView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is detached before release so PlayerView never holds a released player.
     */
    private void releasePlayer() {
        if (playerView != null) {
            playerView.setPlayer(null);
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Rebuilds one chip per emoji with a non-empty user list, showing the full count and avatars
     * of at most four non-blank users, then a trailing + chip, then the separate row of reacting
     * people. The stub exists only to reuse hasMyReaction on the current map. Example: five users
     * of which one is blank give the label count 5 and four avatars.
     */
    private void bindReactionsUi() {
        reactionChips.removeAllViews();
        float d = getResources().getDisplayMetrics().density;
        int chipPadH = Math.round(6 * d);
        int chipPadV = Math.round(2 * d);
        LansarelApi.VideoChannelVideo stub = new LansarelApi.VideoChannelVideo();
        stub.reactions.putAll(reactions);
        for (Map.Entry<String, List<String>> e : reactions.entrySet()) {
            String emoji = e.getKey();
            List<String> users = e.getValue();
            if (emoji == null || emoji.isEmpty() || users == null || users.isEmpty()) {
                continue;
            }
            boolean mine = stub.hasMyReaction(emoji, myPhoneNorm);
            LinearLayout chip = new LinearLayout(this);
            chip.setOrientation(LinearLayout.HORIZONTAL);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setPadding(chipPadH, chipPadV, chipPadH, chipPadV);
            TextView emojiTxt = new TextView(this);
            emojiTxt.setText(emoji + " " + users.size());
            emojiTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            emojiTxt.setTextColor(Color.parseColor("#FFE6EDF3"));
            chip.addView(emojiTxt);
            int avSize = Math.round(18 * d);
            int added = 0;
            for (String up : users) {
                if (up == null || up.trim().isEmpty() || added >= 4) {
                    continue;
                }
                LansarelApi.VideoChannelReactionPerson person = findReactionPerson(up);
                ImageView av = new ImageView(this);
                LinearLayout.LayoutParams avLp = new LinearLayout.LayoutParams(avSize, avSize);
                avLp.setMarginStart(Math.round(4 * d));
                av.setLayoutParams(avLp);
                // Avatar comes from the matching reaction person; when findReactionPerson finds
                // none, bindAvatar shows the default icon.
                bindAvatar(av, person != null ? person.authorAvatarUrl : "");
                final String profilePhone = up.trim();
                av.setOnClickListener(v -> EcardMiniDialog.show(this, profilePhone));
                chip.addView(av);
                added++;
            }
            chip.setBackgroundResource(mine ? R.drawable.bg_chat_react_chip_mine : R.drawable.bg_chat_react_chip);
            chip.setOnClickListener(v -> reactVideo(emoji));
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cl.setMarginEnd(Math.round(4 * d));
            reactionChips.addView(chip, cl);
        }
        TextView plus = new TextView(this);
        plus.setText("+");
        plus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        plus.setTextColor(Color.parseColor("#FF90CAF9"));
        plus.setPadding(chipPadH, chipPadV, chipPadH, chipPadV);
        plus.setOnClickListener(v -> ChatReactionPicker.show(this, this::reactVideo));
        reactionChips.addView(plus);
        reactionPeople.removeAllViews();
        int size = Math.round(28 * d);
        for (LansarelApi.VideoChannelReactionPerson r : reactionPeopleList) {
            if (r == null) {
                continue;
            }
            ImageView av = new ImageView(this);
            bindAvatar(av, r.authorAvatarUrl);
            av.setOnClickListener(v -> EcardMiniDialog.show(this, r.phone));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMarginEnd(dp(4));
            reactionPeople.addView(av, lp);
        }
    }

    /**
     * Matches first by normalized phone, then by digits only, so "+1 23-45" and "12345" match
     * through the digit form. Returns the first hit, or null for a blank phone or no match.
     */
    private LansarelApi.VideoChannelReactionPerson findReactionPerson(String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return null;
        }
        String want = LansarelApi.normalizePhone(phone.trim());
        String wantDigits = phone.replaceAll("\\D", "");
        for (LansarelApi.VideoChannelReactionPerson r : reactionPeopleList) {
            if (r == null) {
                continue;
            }
            String rn = r.phone != null ? LansarelApi.normalizePhone(r.phone) : "";
            String rd = r.phone != null ? r.phone.replaceAll("\\D", "") : "";
            if ((want != null && want.equals(rn)) || (!wantDigits.isEmpty() && wantDigits.equals(rd))) {
                return r;
            }
        }
        return null;
    }

    /**
     * Sends the emoji and replaces the whole reaction map with the server's answer, so toggling on
     * or off is decided there. A reply for a video the user has left is dropped; failures show the
     * network toast.
     */
    private void reactVideo(String emoji) {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(videoId) || TextUtils.isEmpty(phoneKey)) {
            return;
        }
        final String vid = videoId;
        final String pk = phoneKey;
        final String ch = channelId;
        io.execute(() -> {
            try {
                LinkedHashMap<String, List<String>> data =
                        LansarelApi.reactChannelVideo(this, token, pk, vid, emoji, ch);
                runOnUiThread(() -> {
                    if (!vid.equals(videoId)) {
                        return;
                    }
                    reactions.clear();
                    reactions.putAll(data);
                    bindReactionsUi();
                });
            } catch (Exception e) {
                toastNetwork(e);
            }
        });
    }

    /**
     * Opening comments closes the description panel and keeps the overlay up; closing restarts the
     * hide timer. refreshLinkPins then hides the pins while comments are open so they do not cover
     * the list.
     */
    private void toggleCommentsPanel() {
        boolean show = commentsPanel.getVisibility() != View.VISIBLE;
        commentsPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            descPanel.setVisibility(View.GONE);
            cancelChromeAutoHide();
            if (!chromeVisible) {
                showChromeImmediate();
            } else {
                cancelChromeAutoHide();
            }
        } else {
            scheduleChromeAutoHide();
        }
        bindCommentsUi();
        refreshLinkPins();
    }

    /**
     * Mirrors toggleCommentsPanel, but pins stay visible while the description is open because
     * refreshLinkPins checks only the comments panel.
     */
    private void toggleDescPanel() {
        boolean show = descPanel.getVisibility() != View.VISIBLE;
        descPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            commentsPanel.setVisibility(View.GONE);
            cancelChromeAutoHide();
            if (!chromeVisible) {
                showChromeImmediate();
            } else {
                cancelChromeAutoHide();
            }
        } else {
            scheduleChromeAutoHide();
        }
        bindDescPanel();
        refreshLinkPins();
    }

    /**
     * Draws a flat list in stored order. Replies are indented 12 dp once, whatever their depth,
     * and comments with empty text are skipped. Reply stores the target id for the next
     * sendComment and switches the input hint.
     */
    private void bindCommentsUi() {
        commentsHost.removeAllViews();
        float d = getResources().getDisplayMetrics().density;
        int indent = Math.round(12 * d);
        for (LansarelApi.VideoChannelComment c : comments) {
            if (c == null || TextUtils.isEmpty(c.text)) {
                continue;
            }
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(TextUtils.isEmpty(c.parentId) ? 0 : indent, Math.round(2 * d), 0, 0);
            ImageView av = new ImageView(this);
            int avSize = Math.round(24 * d);
            row.addView(av, new LinearLayout.LayoutParams(avSize, avSize));
            bindAvatar(av, c.authorAvatarUrl);
            av.setOnClickListener(v -> EcardMiniDialog.show(this, c.phone));
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            cl.setMarginStart(Math.round(4 * d));
            TextView nameTv = new TextView(this);
            nameTv.setText(!TextUtils.isEmpty(c.authorName) ? c.authorName : c.phone);
            nameTv.setTextColor(Color.parseColor("#FF90CAF9"));
            nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            col.addView(nameTv);
            TextView body = new TextView(this);
            body.setText(c.text);
            body.setTextColor(Color.parseColor("#FFECEFF1"));
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            col.addView(body);
            TextView reply = new TextView(this);
            reply.setText(R.string.video_channel_reply);
            reply.setTextColor(Color.parseColor("#FF78909C"));
            reply.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            final String parentId = c.id;
            reply.setOnClickListener(v -> {
                replyParentId = parentId;
                commentInput.setHint(getString(R.string.video_channel_reply_hint));
                commentInput.requestFocus();
            });
            col.addView(reply);
            row.addView(col, cl);
            commentsHost.addView(row);
        }
    }

    /**
     * Shows the comment at once as a local entry with a local_ id and the user's normalized phone
     * as name, then sends it. A non-empty server list replaces every comment, swapping the local
     * entry for real ones; an empty reply keeps the list, re-adding the local entry only if no
     * comment with the same text exists. The parent id is captured before replyParentId is
     * cleared.
     */
    private void sendComment() {
        String text = commentInput.getText() != null ? commentInput.getText().toString().trim() : "";
        if (text.isEmpty()) {
            return;
        }
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(videoId) || TextUtils.isEmpty(phoneKey)) {
            return;
        }
        final String parentId = replyParentId;
        LansarelApi.VideoChannelComment optimistic = new LansarelApi.VideoChannelComment();
        optimistic.id = "local_" + System.currentTimeMillis();
        optimistic.parentId = parentId != null ? parentId : "";
        optimistic.phone = myPhoneNorm != null ? myPhoneNorm : "";
        optimistic.text = text;
        optimistic.authorName = myPhoneNorm != null ? myPhoneNorm : "";
        comments.add(optimistic);
        commentInput.setText("");
        replyParentId = null;
        commentInput.setHint(getString(R.string.video_channel_comment_hint));
        if (commentsPanel != null) {
            commentsPanel.setVisibility(View.VISIBLE);
        }
        bindCommentsUi();
        refreshLinkPins();
        final String vid = videoId;
        final String pk = phoneKey;
        final String ch = channelId;
        io.execute(() -> {
            try {
                ArrayList<LansarelApi.VideoChannelComment> data =
                        LansarelApi.commentChannelVideo(this, token, pk, vid, text, parentId, ch);
                runOnUiThread(() -> {
                    if (!vid.equals(videoId)) {
                        return;
                    }
                    // The text comparison keeps the local entry from appearing twice when it is
                    // still in the list.
                    if (data == null || data.isEmpty()) {
                        boolean found = false;
                        for (LansarelApi.VideoChannelComment c : comments) {
                            if (c != null && text.equals(c.text)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            comments.add(optimistic);
                        }
                    } else {
                        comments.clear();
                        comments.addAll(data);
                    }
                    if (commentsPanel != null) {
                        commentsPanel.setVisibility(View.VISIBLE);
                    }
                    bindCommentsUi();
                    refreshLinkPins();
                });
            } catch (Exception e) {
                toastNetwork(e);
            }
        });
    }

    /**
     * Each link row shows its image if any and a label: title and url on two lines when both
     * exist, otherwise whichever exists, otherwise a dash. Tapping a row with a url opens it;
     * owners also get edit, image and delete controls.
     */
    private void bindDescPanel() {
        if (!TextUtils.isEmpty(description)) {
            descText.setVisibility(View.VISIBLE);
            descText.setText(description);
        } else {
            descText.setVisibility(View.GONE);
        }
        linksHost.removeAllViews();
        float d = getResources().getDisplayMetrics().density;
        for (int i = 0; i < links.size(); i++) {
            LansarelApi.VideoChannelLink l = links.get(i);
            if (l == null) {
                continue;
            }
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Math.round(4 * d), 0, Math.round(4 * d));
            if (!TextUtils.isEmpty(l.imageUrl)) {
                ImageView iv = new ImageView(this);
                int s = Math.round(36 * d);
                row.addView(iv, new LinearLayout.LayoutParams(s, s));
                String iu = LansarelApi.absoluteUrl(this, l.imageUrl);
                try {
                    Glide.with(this).load(iu).apply(new RequestOptions().centerCrop().dontAnimate()).into(iv);
                } catch (Throwable ignored) {
                }
            }
            TextView tv = new TextView(this);
            String label = !TextUtils.isEmpty(l.title) ? l.title : !TextUtils.isEmpty(l.url) ? l.url : "—";
            if (!TextUtils.isEmpty(l.title) && !TextUtils.isEmpty(l.url)) {
                label = l.title + "\n" + l.url;
            }
            tv.setText(label);
            tv.setTextColor(Color.parseColor("#FF90CAF9"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            LinearLayout.LayoutParams lpTv = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            lpTv.setMarginStart(Math.round(6 * d));
            row.addView(tv, lpTv);
            if (!TextUtils.isEmpty(l.url)) {
                row.setOnClickListener(v -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(l.url)));
                    } catch (Exception ignored) {
                    }
                });
            }
            if (isOwner) {
                TextView edit = new TextView(this);
                edit.setText(R.string.video_channel_edit);
                edit.setTextColor(Color.parseColor("#FF90CAF9"));
                edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                edit.setPadding(Math.round(8 * d), Math.round(4 * d), Math.round(8 * d), Math.round(4 * d));
                edit.setOnClickListener(v -> showEditLinkDialog(l));
                row.addView(edit);
                Button imgBtn = new Button(this);
                imgBtn.setText(R.string.vc_player_link_image);
                imgBtn.setOnClickListener(v -> {
                    pendingLinkImageForId = l.id;
                    pickLinkImageLauncher.launch(new String[]{"image/*"});
                });
                row.addView(imgBtn);
                TextView del = new TextView(this);
                del.setText("✕");
                del.setTextColor(Color.parseColor("#FFE53935"));
                del.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                del.setPadding(Math.round(10 * d), Math.round(4 * d), Math.round(6 * d), Math.round(4 * d));
                // The index is captured at bind time; deleting rebinds the panel so the remaining
                // rows get fresh indices, and the bounds check skips a tap on a row already gone.
                final int idx = i;
                del.setOnClickListener(v -> {
                    if (idx >= 0 && idx < links.size()) {
                        links.remove(idx);
                        bindDescPanel();
                        refreshLinkPins();
                        saveLinksPositions();
                    }
                });
                row.addView(del);
            }
            linksHost.addView(row);
        }
    }

    /**
     * Pins hide only while comments are open; in every other case the layer is shown and rebuilt.
     */
    private void refreshLinkPins() {
        if (linkPinsHost == null) {
            return;
        }
        boolean hideForPanels = commentsPanel != null && commentsPanel.getVisibility() == View.VISIBLE;
        if (hideForPanels) {
            linkPinsHost.setVisibility(View.GONE);
            return;
        }
        linkPinsHost.setVisibility(View.VISIBLE);
        bindLinkPins();
    }

    /**
     * Old pins go at once; new ones are placed in a post so the host has its measured size. If the
     * host still has no size, the layer stays empty until the next refresh. Links without a url
     * get no pin.
     */
    private void bindLinkPins() {
        linkPinsHost.removeAllViews();
        linkPinsHost.setElevation(16f);
        linkPinsHost.setTranslationZ(16f);
        linkPinsHost.bringToFront();
        linkPinsHost.post(() -> {
        int w = linkPinsHost.getWidth();
        int h = linkPinsHost.getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float d = getResources().getDisplayMetrics().density;
        int basePinPx = Math.round(72 * d);
        for (LansarelApi.VideoChannelLink link : links) {
            if (link == null || TextUtils.isEmpty(link.url)) {
                continue;
            }
            // A scale of 0 or below counts as 1, so a missing value still gives a 72 dp pin.
            float sc = link.scale > 0 ? link.scale : 1f;
            int wrapW = Math.round(basePinPx * sc);
            int wrapH = Math.round(basePinPx * sc);
            FrameLayout pinWrap = new FrameLayout(this);
            pinWrap.setElevation(18f);
            FrameLayout.LayoutParams wrapLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // x and y are percentages of the host marking the pin centre. Example: width 1000 px,
            // x 82 and a 144 px pin give centre 820 and leftMargin clamp(748, 0, 856) = 748. The
            // top bound also keeps 20 dp clear at the bottom.
            int left = w * link.x / 100;
            int top = h * link.y / 100;
            wrapLp.leftMargin = clamp(left - wrapW / 2, 0, Math.max(0, w - wrapW));
            wrapLp.topMargin = clamp(top - wrapH / 2, 0, Math.max(0, h - wrapH - dp(20)));
            linkPinsHost.addView(pinWrap, wrapLp);
            if (isOwner) {
                LinearLayout tools = new LinearLayout(this);
                tools.setOrientation(LinearLayout.HORIZONTAL);
                tools.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams toolsLp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                toolsLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                pinWrap.addView(tools, toolsLp);
                tools.addView(makePinToolBtn("+", () -> {
                    // Scale steps by 1.15 inside 0.35 to 3, e.g. 1 → 1.15 → 1.3225; rotation steps
                    // by 15° and wraps, 345 → 0. Each change redraws the pins and saves the whole
                    // list.
                    link.scale = Math.min(3f, (link.scale > 0 ? link.scale : 1f) * 1.15f);
                    refreshLinkPins();
                    saveLinksPositions();
                }));
                tools.addView(makePinToolBtn("−", () -> {
                    link.scale = Math.max(0.35f, (link.scale > 0 ? link.scale : 1f) / 1.15f);
                    refreshLinkPins();
                    saveLinksPositions();
                }));
                tools.addView(makePinToolBtn("↻", () -> {
                    link.rotation = (link.rotation + 15f) % 360f;
                    refreshLinkPins();
                    saveLinksPositions();
                }));
                tools.addView(makePinToolBtn("📷", () -> {
                    pendingLinkImageForId = link.id;
                    pickLinkImageLauncher.launch(new String[]{"image/*"});
                }));
            }
            FrameLayout pin = new FrameLayout(this);
            pin.setBackgroundColor(Color.parseColor("#FF37474F"));
            FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(wrapW, wrapH);
            iconLp.gravity = Gravity.CENTER_HORIZONTAL;
            // An owner's pin sits 22 dp lower to leave room for the tool row above it.
            iconLp.topMargin = isOwner ? Math.round(22 * d) : 0;
            pinWrap.addView(pin, iconLp);
            pin.setRotation(link.rotation);
            if (!TextUtils.isEmpty(link.imageUrl)) {
                ImageView iv = new ImageView(this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                pin.addView(iv, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                try {
                    Glide.with(this)
                            .load(LansarelApi.absoluteUrl(this, link.imageUrl))
                            .apply(new RequestOptions().centerCrop().dontAnimate().error(android.R.drawable.ic_menu_gallery))
                            .into(iv);
                } catch (Throwable ignored) {
                }
            }
            TextView label = new TextView(this);
            label.setText(!TextUtils.isEmpty(link.title) ? link.title : getString(R.string.vc_player_add_link));
            label.setTextColor(Color.WHITE);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            label.setBackgroundColor(Color.parseColor("#B0000000"));
            label.setPadding(Math.round(4 * d), Math.round(2 * d), Math.round(4 * d), Math.round(2 * d));
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            labelLp.gravity = Gravity.BOTTOM;
            pin.addView(label, labelLp);
            // Owners open links through LinkPinDragListener on a tap without movement, since their
            // pins need the touch listener for dragging.
            if (!TextUtils.isEmpty(link.url) && !isOwner) {
                pinWrap.setOnClickListener(v -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.url)));
                    } catch (Exception ignored) {
                    }
                });
            }
            if (isOwner) {
                pinWrap.setOnTouchListener(new LinkPinDragListener(link, pinWrap, w, h, wrapW, wrapH));
            }
        }
        // Raised again after the pins are added so the layer stays above the player and bars.
        linkPinsHost.bringToFront();
        });
    }

    /**
     * Small labelled button for the owner's pin tool row; the action runs on click.
     */
    private TextView makePinToolBtn(String text, Runnable action) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(Color.parseColor("#FF1565C0"));
        float d = getResources().getDisplayMetrics().density;
        int p = Math.round(4 * d);
        tv.setPadding(p, p, p, p);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(Math.round(3 * d));
        tv.setLayoutParams(lp);
        tv.setOnClickListener(v -> action.run());
        return tv;
    }

    /**
     * Called after every owner edit; without a token or video id nothing is sent.
     */
    private void saveLinksPositions() {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(videoId)) {
            return;
        }
        // The video, channel and a copy of the links are taken when the task is queued, so a
        // switch to the next video before it runs still saves this video's pins. It sends the
        // whole list every time.
        final String vid = videoId;
        final String ch = channelId;
        final List<LansarelApi.VideoChannelLink> snapshot = new ArrayList<>(links);
        io.execute(() -> {
            try {
                LansarelApi.updateChannelVideoWithLinks(this, token, vid, null, null, snapshot, ch);
            } catch (Exception e) {
                toastNetwork(e);
            }
        });
    }

    /**
     * Image picked inside the add-link dialog, held until OK; reset each time the dialog opens so
     * an earlier pick does not attach to a new link.
     */
    private Uri pendingAddLinkImageUri;

    /**
     * A title is required, with a toast as reminder, and an empty url adds nothing; the dialog
     * closes in both cases. A new link is placed at the centre, 50/50, scale 1. It joins links at
     * once, but the panel and pins redraw only after saveNewLinks gets through.
     */
    private void showAddLinkDialog() {
        pendingAddLinkImageUri = null;
        View root = getLayoutInflater().inflate(R.layout.dialog_vc_add_link, null, false);
        EditText title = root.findViewById(R.id.dlg_vc_link_title);
        EditText url = root.findViewById(R.id.dlg_vc_link_url);
        Button pickImage = root.findViewById(R.id.dlg_vc_link_pick_image);
        pickImage.setOnClickListener(v -> pickAddLinkImageLauncher.launch(new String[]{"image/*"}));
        new AlertDialog.Builder(this)
                .setTitle(R.string.vc_player_add_link)
                .setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dlg, which) -> {
                    String t = title.getText() != null ? title.getText().toString().trim() : "";
                    String u = url.getText() != null ? url.getText().toString().trim() : "";
                    if (t.isEmpty()) {
                        Toast.makeText(this, R.string.vc_player_link_title, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (u.isEmpty()) {
                        return;
                    }
                    LansarelApi.VideoChannelLink l = new LansarelApi.VideoChannelLink();
                    // Local id from the current time in milliseconds; it is what uploadLinkImage
                    // later uses to find the link.
                    l.id = "l" + System.currentTimeMillis();
                    l.title = t;
                    l.url = u;
                    l.x = 50;
                    l.y = 50;
                    l.scale = 1f;
                    l.rotation = 0f;
                    links.add(l);
                    final String newId = l.id;
                    final Uri imgUri = pendingAddLinkImageUri;
                    pendingAddLinkImageUri = null;
                    saveNewLinks(newId, imgUri);
                })
                .show();
    }

    /**
     * Edits title and url in place; an empty title is allowed, an empty url leaves the link
     * unchanged. The picker is hidden because images change through the separate image button.
     */
    private void showEditLinkDialog(LansarelApi.VideoChannelLink link) {
        View root = getLayoutInflater().inflate(R.layout.dialog_vc_add_link, null, false);
        EditText title = root.findViewById(R.id.dlg_vc_link_title);
        EditText url = root.findViewById(R.id.dlg_vc_link_url);
        Button pickImage = root.findViewById(R.id.dlg_vc_link_pick_image);
        title.setText(link.title != null ? link.title : "");
        url.setText(link.url != null ? link.url : "");
        pickImage.setVisibility(View.GONE);
        new AlertDialog.Builder(this)
                .setTitle(R.string.video_channel_edit)
                .setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dlg, which) -> {
                    String t = title.getText() != null ? title.getText().toString().trim() : "";
                    String u = url.getText() != null ? url.getText().toString().trim() : "";
                    if (u.isEmpty()) {
                        return;
                    }
                    link.title = t;
                    link.url = u;
                    bindDescPanel();
                    refreshLinkPins();
                    saveLinksPositions();
                })
                .show();
    }

    /**
     * Sends the full list, then on the UI thread redraws and, if an image was picked, uploads it
     * for the new link id, so the upload starts only after the list holding that link has been
     * sent.
     */
    private void saveNewLinks(String linkId, Uri imageUri) {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(videoId)) {
            return;
        }
        final String vid = videoId;
        final String ch = channelId;
        final List<LansarelApi.VideoChannelLink> snapshot = new ArrayList<>(links);
        io.execute(() -> {
            try {
                LansarelApi.updateChannelVideoWithLinks(this, token, vid, null, null, snapshot, ch);
                runOnUiThread(() -> {
                    if (destroyed) {
                        return;
                    }
                    bindDescPanel();
                    refreshLinkPins();
                    if (imageUri != null) {
                        uploadLinkImage(linkId, imageUri);
                    }
                });
            } catch (Exception e) {
                toastNetwork(e);
            }
        });
    }

    /**
     * Compresses the picked image on io, tries the base64 upload and falls back to the raw-bytes
     * upload on any exception from it. The returned url is resolved with the phoneKey captured
     * here, written into the link with the matching id, and the list saved again so it carries the
     * new imageUrl. If the link is gone by then, nothing changes but the save still runs.
     */
    private void uploadLinkImage(String linkId, Uri uri) {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(videoId)) {
            return;
        }
        final String vid = videoId;
        final String pk = phoneKey;
        final String ch = channelId;
        io.execute(() -> {
            try {
                byte[] jpeg = compressLinkImage(uri);
                String url;
                try {
                    url = LansarelApi.uploadChannelLinkImageBase64(this, token, vid, linkId, jpeg, ch);
                } catch (Exception ignored) {
                    url = LansarelApi.uploadChannelLinkImageFromBytes(this, token, vid, linkId, jpeg, ch);
                }
                final String resolved = LansarelApi.resolveLinkImageUrl(pk, url);
                runOnUiThread(() -> {
                    if (destroyed) {
                        return;
                    }
                    for (LansarelApi.VideoChannelLink l : links) {
                        if (linkId.equals(l.id)) {
                            l.imageUrl = resolved;
                            break;
                        }
                    }
                    bindDescPanel();
                    refreshLinkPins();
                    saveLinksPositions();
                    Toast.makeText(this, R.string.vc_player_link_image_done, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                toastNetwork(e);
            }
        });
    }

    /**
     * Reads the stream twice, bounds only and then a decode with a power-of-two sample size, and
     * encodes the result as JPEG at quality 85. Throws when the stream cannot be opened or
     * decoded.
     */
    private byte[] compressLinkImage(Uri uri) throws Exception {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IllegalStateException("stream");
            }
            BitmapFactory.decodeStream(in, null, opts);
        }
        int maxEdge = 1280;
        int sample = 1;
        // Doubles the sample until both edges fit 1280: 4000×3000 goes 1 → 2 → 4 and decodes near
        // 1000×750. Any decoded size still above 1280 is scaled down exactly just below.
        while (opts.outWidth / sample > maxEdge || opts.outHeight / sample > maxEdge) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap bmp;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IllegalStateException("stream");
            }
            bmp = BitmapFactory.decodeStream(in, null, decode);
        }
        if (bmp == null) {
            throw new IllegalStateException("decode");
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (Math.max(w, h) > maxEdge) {
            float scale = (float) maxEdge / Math.max(w, h);
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.round(w * scale), Math.round(h * scale), true);
            // createScaledBitmap can return the same bitmap, which must not be recycled while it
            // is still used.
            if (scaled != bmp) {
                bmp.recycle();
            }
            bmp = scaled;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        bmp.recycle();
        return baos.toByteArray();
    }

    /**
     * Fetches stats on io and shows them on the UI thread unless the activity is destroyed; it is
     * reachable only through statsBtn, which bindUi shows to owners.
     */
    private void showStatsDialog() {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(videoId) || TextUtils.isEmpty(phoneKey)) {
            return;
        }
        io.execute(() -> {
            try {
                LansarelApi.VideoChannelVideoStats stats =
                        LansarelApi.fetchChannelVideoStats(this, token, phoneKey, videoId, videoFile, channelId);
                runOnUiThread(() -> {
                    if (destroyed) {
                        return;
                    }
                    showStatsDialogUi(stats);
                });
            } catch (Exception e) {
                toastNetwork(e);
            }
        });
    }

    /**
     * Shows total views and total shares, each above a bar chart of its daily list, in a
     * scrollable dialog.
     */
    private void showStatsDialogUi(LansarelApi.VideoChannelVideoStats stats) {
        ScrollView scroll = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(12), dp(16), dp(8));
        TextView totalTv = new TextView(this);
        totalTv.setText(getString(R.string.vc_player_stats_total, stats.viewCount));
        totalTv.setTextColor(Color.parseColor("#FF263238"));
        totalTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        totalTv.setTypeface(totalTv.getTypeface(), android.graphics.Typeface.BOLD);
        box.addView(totalTv);
        TextView daysHint = new TextView(this);
        daysHint.setText(R.string.vc_player_stats_views_30);
        daysHint.setTextColor(Color.parseColor("#FF607D8B"));
        daysHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        daysHint.setPadding(0, dp(4), 0, dp(6));
        box.addView(daysHint);
        HorizontalScrollView hScroll = buildStatsChartRow(stats.days, Color.parseColor("#FF1565C0"), true);
        box.addView(hScroll);
        TextView sharesTitle = new TextView(this);
        sharesTitle.setText(getString(R.string.vc_player_stats_shares_total, stats.shareCount));
        sharesTitle.setTextColor(Color.parseColor("#FF263238"));
        sharesTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        sharesTitle.setTypeface(sharesTitle.getTypeface(), android.graphics.Typeface.BOLD);
        sharesTitle.setPadding(0, dp(14), 0, 0);
        box.addView(sharesTitle);
        TextView sharesHint = new TextView(this);
        sharesHint.setText(R.string.vc_player_stats_shares_30);
        sharesHint.setTextColor(Color.parseColor("#FF607D8B"));
        sharesHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        sharesHint.setPadding(0, dp(4), 0, dp(6));
        box.addView(sharesHint);
        HorizontalScrollView shareScroll = buildStatsChartRow(stats.shareDays, Color.parseColor("#FF2E7D32"), true);
        box.addView(shareScroll);
        scroll.addView(box);
        new AlertDialog.Builder(this)
                .setTitle(R.string.vc_player_stats)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * One column per day: count above, bar, up to six avatars, and the last five characters of the
     * day label. Bars scale to the largest count, with maxVal starting at 1 so all-zero data never
     * divides by zero. At density 2, a day with 5 of max 10 gets 5 × (240 − 8) / 10 = 116 px; a
     * day with 0 gets a 2 dp stub.
     */
    private HorizontalScrollView buildStatsChartRow(
            List<LansarelApi.VideoChannelStatsDay> days, int color, boolean showPeople) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(true);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(4), 0, dp(4));
        int maxVal = 1;
        for (LansarelApi.VideoChannelStatsDay day : days) {
            if (day.count > maxVal) {
                maxVal = day.count;
            }
        }
        int barMaxPx = dp(120);
        int colW = dp(28);
        for (LansarelApi.VideoChannelStatsDay day : days) {
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(colW, LinearLayout.LayoutParams.WRAP_CONTENT);
            colLp.setMarginEnd(dp(3));
            TextView val = new TextView(this);
            val.setText(day.count > 0 ? String.valueOf(day.count) : "");
            val.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f);
            val.setTextColor(color);
            val.setGravity(Gravity.CENTER);
            val.setMinHeight(dp(12));
            col.addView(val, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            FrameLayout barHolder = new FrameLayout(this);
            LinearLayout.LayoutParams holderLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, barMaxPx);
            barHolder.setLayoutParams(holderLp);
            View bar = new View(this);
            // Multiplying before dividing keeps the integer result from collapsing to 0 for small
            // counts; the 3 dp floor keeps any non-zero day visible.
            int barH = Math.max(dp(3), day.count * (barMaxPx - dp(4)) / maxVal);
            if (day.count <= 0) {
                barH = dp(2);
            }
            FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                    dp(14), barH, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            bar.setBackgroundColor(color);
            // Rounded top corners replace the plain colour when GradientDrawable works; any
            // failure keeps the flat colour set just above.
            try {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(color);
                gd.setCornerRadii(new float[]{dp(4), dp(4), dp(4), dp(4), dp(2), dp(2), dp(2), dp(2)});
                bar.setBackground(gd);
            } catch (Throwable ignored) {
            }
            barHolder.addView(bar, barLp);
            col.addView(barHolder);
            if (showPeople && day.people != null && !day.people.isEmpty()) {
                LinearLayout pRow = new LinearLayout(this);
                pRow.setOrientation(LinearLayout.VERTICAL);
                pRow.setGravity(Gravity.CENTER_HORIZONTAL);
                pRow.setPadding(0, dp(4), 0, 0);
                int shown = 0;
                for (LansarelApi.VideoChannelStatsPerson p : day.people) {
                    if (shown >= 6) {
                        break;
                    }
                    ImageView av = new ImageView(this);
                    int avSize = dp(18);
                    LinearLayout.LayoutParams avLp = new LinearLayout.LayoutParams(avSize, avSize);
                    avLp.topMargin = dp(2);
                    av.setLayoutParams(avLp);
                    bindAvatar(av, p.authorAvatarUrl);
                    final String ph = p.phone;
                    av.setOnClickListener(v -> EcardMiniDialog.show(this, ph));
                    pRow.addView(av);
                    shown++;
                }
                col.addView(pRow);
            }
            TextView dayLabel = new TextView(this);
            // Labels shorter than five characters are shown whole, and a null label shows as
            // empty.
            String short_ = day.day != null && day.day.length() >= 5
                    ? day.day.substring(day.day.length() - 5) : day.day;
            dayLabel.setText(short_ != null ? short_ : "");
            dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8f);
            dayLabel.setTextColor(Color.parseColor("#FF78909C"));
            dayLabel.setGravity(Gravity.CENTER);
            dayLabel.setPadding(0, dp(2), 0, 0);
            col.addView(dayLabel);
            row.addView(col, colLp);
        }
        scroll.addView(row);
        return scroll;
    }

    /**
     * Requests a server preview of at most 512 px, decodes it to 192×192 in RGB_565 and crops it
     * to a circle. An empty url or a load exception shows the default app icon.
     */
    private void bindAvatar(ImageView target, String avatarUrl) {
        String url = avatarUrl != null ? avatarUrl.trim() : "";
        if (url.isEmpty()) {
            target.setImageResource(android.R.drawable.sym_def_app_icon);
            return;
        }
        String absolute = LansarelApi.absoluteUrl(target.getContext(), url);
        String small = LansarelApi.mediaUrlWithServerPreviewMax(absolute, 512);
        try {
            Glide.with(target.getContext())
                    .load(small)
                    .apply(new RequestOptions()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .override(192, 192)
                            .dontAnimate()
                            .circleCrop()
                            .error(android.R.drawable.sym_def_app_icon))
                    .into(target);
        } catch (Throwable ignored) {
            target.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }

    /**
     * If max is below min the result is min; callers pass Math.max(0, …) as max, so a pin wider
     * than the host sticks to 0.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Keeps a pin coordinate inside 0 to 100 percent.
     */
    private static int clampPercent(int v) {
        return Math.max(0, Math.min(100, v));
    }

    /**
     * Converts dp to pixels, rounding: 72 dp at density 2.75 gives 198 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Called from io threads, so the toast is posted to the UI thread; the exception message, or
     * an empty string, fills the format argument.
     */
    private void toastNetwork(Exception e) {
        String raw = e.getMessage() != null ? e.getMessage() : "";
        runOnUiThread(() -> Toast.makeText(this, getString(R.string.account_network_error, raw), Toast.LENGTH_SHORT).show());
    }

    /**
     * Packs the current video for VideoChannelInviteSender, falling back to a fixed title, and
     * passes animateSharePreviewFly as the callback; channelName is filled from the owner's name.
     */
    private void startShareVideoInvite() {
        if (TextUtils.isEmpty(phoneKey) || TextUtils.isEmpty(videoId)) {
            return;
        }
        VideoChannelInviteSender.Payload payload = new VideoChannelInviteSender.Payload();
        payload.phoneKey = phoneKey;
        payload.channelId = LansarelApi.normalizeChannelId(channelId);
        payload.videoId = videoId;
        payload.title = title != null ? title.trim() : "";
        if (TextUtils.isEmpty(payload.title)) {
            payload.title = "Видео";
        }
        payload.posterUrl = posterUrl != null ? posterUrl.trim() : "";
        payload.channelName = ownerName != null ? ownerName : "";
        VideoChannelInviteSender.pickAndSend(this, io, payload, this::animateSharePreviewFly);
    }

    /**
     * Rechecks admin rights even though bindViews hides the button for others; the embed height is
     * derived from the current player.
     */
    private void startShareVideoIframe() {
        if (!SessionPrefs.isAdmin(this)) {
            Toast.makeText(this, R.string.vc_iframe_admin_only, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(phoneKey) || TextUtils.isEmpty(videoId)) {
            return;
        }
        String visibleTitle = title != null ? title.trim() : "";
        int h = VideoIframeShareHelper.embedHeightFromPlayer(player);
        VideoIframeShareHelper.showAdminDialog(
                this,
                phoneKey,
                channelId,
                videoId,
                TextUtils.isEmpty(visibleTitle) ? "Видео" : visibleTitle,
                h,
                posterUrl != null ? posterUrl.trim() : "");
    }

    /**
     * Adds a 100×140 dp poster card to the content root and over 550 ms moves it toward the upper
     * right, shrinking to 12% and fading out, then removes it. Any failure skips the effect.
     */
    private void animateSharePreviewFly() {
        try {
            ImageView preview = new ImageView(this);
            int w = Math.round(100f * getResources().getDisplayMetrics().density);
            int h = Math.round(140f * getResources().getDisplayMetrics().density);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
            lp.gravity = Gravity.CENTER;
            preview.setLayoutParams(lp);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setElevation(24f);
            String poster = posterUrl != null ? posterUrl.trim() : "";
            if (!poster.isEmpty()) {
                Glide.with(this)
                        .load(LansarelApi.absoluteUrl(this, poster))
                        .into(preview);
            } else {
                preview.setBackgroundColor(0xFF37474F);
            }
            ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
            root.addView(preview);
            preview.animate()
                    .translationX(getResources().getDisplayMetrics().widthPixels * 0.35f)
                    .translationY(-getResources().getDisplayMetrics().heightPixels * 0.4f)
                    .scaleX(0.12f)
                    .scaleY(0.12f)
                    .alpha(0f)
                    .setDuration(550)
                    .withEndAction(() -> root.removeView(preview))
                    .start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Saves pin positions when leaving the screen for an owner with links, queued on io before the
     * activity may stop.
     */
    @Override
    protected void onPause() {
        if (isOwner && !links.isEmpty()) {
            saveLinksPositions();
        }
        super.onPause();
    }

    /**
     * Only pauses; the player and its position stay, and playback waits for a play tap after
     * returning.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * destroyed is set first so results arriving from io skip the UI. shutdown comes after the
     * player is released and before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;
        cancelChromeAutoHide();
        chromeHandler.removeCallbacks(collapseTitleRunnable);
        collapseTitleToOneLine();
        releasePlayer();
        if (io != null) {
            // shutdown lets the running task and tasks still queued, such as a save posted from
            // onPause, finish, and accepts no new ones.
            io.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Drags an owner's pin within the host and turns a tap without movement into opening its url.
     * The host size comes from bindLinkPins; the pin size widens on touch to the wrapper's
     * measured size, which includes the tool row.
     */
    private final class LinkPinDragListener implements View.OnTouchListener {
        private final LansarelApi.VideoChannelLink link;
        private final View wrap;
        private final int hostW;
        private final int hostH;
        private int pinW;
        private int pinH;
        private float lastX;
        private float lastY;
        private boolean moved;

        LinkPinDragListener(LansarelApi.VideoChannelLink link, View wrap, int hostW, int hostH, int pinW, int pinH) {
            this.link = link;
            this.wrap = wrap;
            this.hostW = hostW;
            this.hostH = hostH;
            this.pinW = pinW;
            this.pinH = pinH;
        }

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) wrap.getLayoutParams();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = e.getRawX();
                    lastY = e.getRawY();
                    moved = false;
                    // The wrapper's measured size can exceed the icon size because of the tool
                    // row, and the larger size keeps the whole wrapper inside the host.
                    pinW = Math.max(wrap.getWidth(), pinW);
                    pinH = Math.max(wrap.getHeight(), pinH);
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - lastX;
                    float dy = e.getRawY() - lastY;
                    // A gesture counts as a drag once one step exceeds 2 px in |dx| + |dy|;
                    // smaller jitter leaves it a tap.
                    if (Math.abs(dx) + Math.abs(dy) > 2) {
                        moved = true;
                    }
                    lastX = e.getRawX();
                    lastY = e.getRawY();
                    // Margins move by the raw finger delta and stay inside the host, so the pin
                    // follows the finger.
                    lp.leftMargin = clamp(lp.leftMargin + Math.round(dx), 0, Math.max(0, hostW - pinW));
                    lp.topMargin = clamp(lp.topMargin + Math.round(dy), 0, Math.max(0, hostH - pinH));
                    wrap.setLayoutParams(lp);
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    // Converts the centre back to percentages, the inverse of bindLinkPins:
                    // leftMargin 748, a 144 px pin and a 1000 px host give centre 820 and x 82. x
                    // and y update even on a tap, but only a drag saves.
                    int cx = lp.leftMargin + pinW / 2;
                    int cy = lp.topMargin + pinH / 2;
                    link.x = clampPercent((int) ((cx * 100) / Math.max(1, hostW)));
                    link.y = clampPercent((int) ((cy * 100) / Math.max(1, hostH)));
                    if (moved) {
                        saveLinksPositions();
                    } else if (!TextUtils.isEmpty(link.url)) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.url)));
                        } catch (Exception ignored) {
                        }
                    }
                    return true;
                }
                // Other actions such as CANCEL are not consumed; the pin stays where the last move
                // left it and nothing is saved.
                default:
                    return false;
            }
        }
    }
}
