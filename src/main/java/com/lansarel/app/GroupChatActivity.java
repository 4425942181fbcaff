package com.lansarel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GroupChatActivity extends AppCompatActivity {

    public static final String EXTRA_GROUP_ID = "lansarel_gc_group_id";
    public static final String EXTRA_GROUP_NAME = "lansarel_gc_group_name";
    /** Optional: open chat focused on this message id. */
    public static final String EXTRA_FOCUS_MESSAGE_ID = "lansarel_gc_focus_message_id";
    public static final String EXTRA_OPEN_ATTENDANCE_PHONE = "lansarel_gc_open_att_phone";
    public static final String EXTRA_OPEN_ATTENDANCE_TIMES = "lansarel_gc_open_att_times";
    private static final String PREF_HIDE_STRUCK = "lansarel_hide_struck_v1";
    private static final String PREF_GROUP_STRIKE = "lansarel_group_chat_strike_styles";

    /**
     * Long arithmetic is needed: 2 * 1024^3 = 2147483648, one more than Integer.MAX_VALUE, so int
     * math would overflow.
     */
    private static final long CHAT_UPLOAD_MAX_BYTES = 2L * 1024L * 1024L * 1024L; // 2 GB
    private static final long POLL_MS = 2500L;
    private static final long BATCH_CLOSED_SYNC_MS = 2_500L;
    private static final long POLL_MS_CELLULAR = 6000L;
    /**
     * 300000 ms is five minutes.
     */
    private static final long HYDRATE_MIN_INTERVAL_MS = 300000L;
    private static final int HIDE_STRUCK_MAX_FILL_PAGES = 40;
    private static final int HIDE_STRUCK_MIN_VISIBLE = 40;
    private static final int REQ_CAM_PHOTO = 701;
    private static final int REQ_CAM_VIDEO = 702;
    private static final int REQ_RATION_AUDIO = 4412;
    private static final int VIDEO_UPLOAD_MAX_ATTEMPTS = 3;
    private static final long VIDEO_UPLOAD_RETRY_BASE_DELAY_MS = 2500L;

    private String groupId = "";
    private String groupDisplayName = "";
    private String token = "";
    private String myPhone = "";
    /** When true, the subgroups strip is collapsed. */
    private boolean subgroupsStripCollapsed = true;
    /** True after the user expands or collapses the strip by hand. */
    private boolean subgroupsStripCollapseUserSet = false;
    private final BroadcastReceiver groupUnreadReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts can still arrive while the activity is finishing, so the strip is
                    // left alone then.
                    if (destroyed || isFinishing()) {
                        return;
                    }
                    refreshSubgroupsStrip();
                }
            };

    private RecyclerView rv;
    private View replyBar;
    private TextView replyPreviewTv;
    private EditText input;
    private ChatAdapter adapter;
    private ChatFindBarController chatFindBar;
    private ProgressBar sendSpin;
    private ImageButton btnReplyHistory;
    private View uploadBanner;
    private ProgressBar uploadProgress;
    private ProgressBar uploadTopStrip;
    /**
     * An AtomicBoolean lets the cancel flag be set and read from different threads.
     */
    private AtomicBoolean uploadCancel = new AtomicBoolean(false);

    private String pendingReplyMessageId;
    private String pendingReplyPreview;
    private String pendingEditMessageId;
    private boolean pendingEditIsMediaCaption = false;
    private Uri cameraPhotoUri;
    private File cameraPhotoFile;
    private Uri cameraVideoUri;
    private File cameraVideoFile;

    private String pendingUploadCaption;
    private ChatMessage pendingSaveMessage;
    private String pendingSaveCustomUrl;
    @Nullable
    private String pendingFocusMessageId;
    private String pendingAttendanceKind;

    private ActivityResultLauncher<String> pickImage;
    private ActivityResultLauncher<String> pickAny;
    private ActivityResultLauncher<Uri> takePicture;
    private ActivityResultLauncher<Uri> takeVideo;
    private ActivityResultLauncher<Intent> recordInlineVideo;
    private ActivityResultLauncher<Intent> openMediaFullScreen;
    private ActivityResultLauncher<String> createDocumentSave;
    private ActivityResultLauncher<Intent> saveExplorerLauncher;
    private ActivityResultLauncher<Intent> attendanceCameraLauncher;

    private TextToSpeech chatTts;
    private Runnable pollRunnable;
    private boolean polling;
    private int chatPinGen;
    private boolean chatPinning;

    private boolean hideStruckMessages;
    private int hideStruckFillPages;
    private boolean fillingVisibleForHideStruck;
    private Runnable clearForceShowStruckRunnable;

    /** Batch sync runs off the UI thread. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /** Executor for reactions. */
    private final ExecutorService reactIo = Executors.newSingleThreadExecutor();
    /** Executor for sends, separate from {@link #io}. */
    private final ExecutorService sendIo = Executors.newSingleThreadExecutor();
    private boolean textSendInFlight;
    private long lastTextSendElapsedMs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 2.5 s right after queueing the fetch, not when the fetch ends, so slow
     * fetches queue up on the single-thread io executor and run one at a time. Once it returns
     * early it does not repost, so it must be posted again to restart.
     */
    private final Runnable batchClosedSyncTick =
            new Runnable() {
                @Override
                public void run() {
                    if (destroyed || isFinishing() || TextUtils.isEmpty(token)) {
                        return;
                    }
                    io.execute(() -> {
                        try {
                            Map<String, Boolean> m = LansarelApi.fetchBatchClosedMap(GroupChatActivity.this, token);
                            // The strip is refreshed only when the map changed something; a failed
                            // or unchanged fetch is dropped and the next tick tries again.
                            if (!LansarelGroupsPrefs.applyBatchClosedMap(GroupChatActivity.this, m)) {
                                return;
                            }
                        } catch (Exception e) {
                            return;
                        }
                        runOnUiThread(() -> {
                            // Checked again on the UI thread because the activity can finish while
                            // the fetch is running.
                            if (destroyed || isFinishing()) {
                                return;
                            }
                            refreshSubgroupsStrip();
                        });
                    });
                    mainHandler.postDelayed(this, BATCH_CLOSED_SYNC_MS);
                }
            };

    /**
     * Runs once a second and stops for good once the adapter is null or the activity is going
     * away, since it does not repost on those paths.
     */
    private final Runnable deferTickRunnable =
            new Runnable() {
                @Override
                public void run() {
                    if (destroyed || isFinishing() || adapter == null) return;
                    if (adapter.tickDeferredBadges(rv)) {
                        refreshDeferredBubbles();
                    }
                    mainHandler.postDelayed(this, 1000L);
                }
            };
    @NonNull
    private String lastTextSent = "";
    @Nullable
    private Runnable markReadDebounced;
    private boolean mediaViewerOpen;
    /** Touches are ignored until this uptime. */
    private long suppressTouchUntilUptimeMs;
    private static final long SUPPRESS_TOUCH_AFTER_MEDIA_VIEWER_MS = 450L;
    private static final long SUPPRESS_TOUCH_MEDIA_VIEWER_LAYOUT_EXTRA_MS = 800L;
    @Nullable
    private String mediaScrollAnchorMessageId;
    /**
     * -1 means no anchor position is recorded.
     */
    private int mediaScrollAnchorAdapterPosition = -1;
    private int mediaScrollAnchorTopOffset;
    private boolean pendingTouchSuppressAfterMediaViewer;
    private Runnable releaseOlderLoadSuppressRunnable;
    @Nullable
    private Runnable scrollEndSettleRunnable;
    private static final float CHAT_STICK_NEAR_DP = 32f;
    private static final int CHAT_LOAD_EDGE_TOP = 6;
    /**
     * Volatile so a change made on one thread is seen by code checking it on another.
     */
    private volatile boolean suppressOlderLoadUntilSettled;
    private long lastPostedReadTs;
    private boolean groupUnreadReceiverRegistered;

    /**
     * LinkedHashMap keeps HUDs in the order they were added.
     */
    private final LinkedHashMap<String, View> attendanceHudByPhone = new LinkedHashMap<>();
    private boolean attendanceTimesDetailed = true;

    private boolean attendanceTimesSimple = false;
    @Nullable
    private String pendingNewMonthEndDay = null;
    @Nullable
    private String attendanceTimesPhone;
    private boolean attendanceTimesLiveRunning;
    private final Map<String, Boolean> attendanceDayExpanded = new HashMap<>();
    private final Map<String, String> attendanceNameCache = new HashMap<>();
    private final Map<String, String> attendanceAvatarCache = new HashMap<>();

    /** Host for the attendance HUDs. */
    private FrameLayout attendanceHudsHost;
    @Nullable
    private View attendanceShiftHud;
    @Nullable
    private TextView attendanceShiftHudHms;
    @Nullable
    private TextView attendanceShiftHudTotal;
    @Nullable
    private TextView attendanceShiftHudDay;
    @Nullable
    private ImageView attendanceShiftHudIcon;
    private boolean attendanceHudDragBound;
    private final Handler attendanceHudHandler = new Handler(Looper.getMainLooper());
    /**
     * Has no exit check of its own and keeps reposting until it is removed from
     * attendanceHudHandler.
     */
    private final Runnable attendanceHudTick =
            new Runnable() {
                @Override
                public void run() {
                    refreshAttendanceShiftHud(false);
                    attendanceHudHandler.postDelayed(this, 1000L);
                }
            };
    /**
     * Does not repost itself; each run draws the panel once and does nothing while the panel is
     * hidden, has no phone, or live updates are off.
     */
    private final Runnable attendanceTimesTick =
            new Runnable() {
                @Override
                public void run() {
                    View p = findViewById(R.id.attendance_times_panel);
                    if (p == null || p.getVisibility() != View.VISIBLE
                            || TextUtils.isEmpty(attendanceTimesPhone)
                            || !attendanceTimesLiveRunning) {
                        return;
                    }
                    showAttendanceTimesPanelFor(attendanceTimesPhone);
                }
            };
    /** Local-only strike styles, keyed by message id. */
    private final Map<String, ChatAdapter.StrikeStyle> localStrikeStyles = new HashMap<>();

    private final Map<String, ContactItem> contactByPhoneNorm = new HashMap<>();
    private final ChatIncomingAudioHud incomingAudioHud = new ChatIncomingAudioHud();
    /**
     * Volatile because background tasks read it to skip work after teardown.
     */
    private volatile boolean destroyed;
    private boolean stickToNewest = true;
    /** True when more older messages exist on the server. */
    private volatile boolean hasMoreOlder = true;
    private volatile boolean loadingOlder;
    /** {@code before_id} of the running older-page fetch, else null. */
    @Nullable private volatile String olderFetchBeforeId = null;

    /** Messages loaded so far. */
    private final List<ChatMessage> loadedRawMessages = new ArrayList<>();
    /**
     * Zero until the first full hydrate. Volatile because it is read and written across threads.
     */
    private volatile long lastFullHydrateAtMs = 0L;
}
