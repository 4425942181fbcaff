/*
 * Runs one group's chat screen. It checks the group against local prefs and the server, pages
 * message history into a RecyclerView, polls for new rows, and sends text, media, voice and
 * attendance photos. Network work runs on single-thread executors: io for loads, uploads and
 * polls, sendIo for text and reactIo for reactions. Results come back through runOnUiThread.
 * loadedRawMessages keeps the server rows, and the adapter shows a filtered view of them. Strike
 * styles, attendance shifts and the subgroup strip are rebuilt from those rows and prefs. onCreate
 * ends in syncGroupThenLoad, which calls loadInitialMessages, which starts polling.
 */
package com.lansarel.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import java.io.EOFException;
import java.io.File;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import javax.net.ssl.SSLException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sohbet ekranı: mesaj listesi + altta sabit giriş (mesaj yazma + gönder) + fotoğraf/dosya/kamera.
 *
 * Group chat screen. It can switch to another group in place, without starting a new activity, and
 * it draws the strip of subgroups under the toolbar.
 *
 * Групповой чат: серверная группа.
 *
 * Беседа по группе.
 *
 * Chat de grupo.
 */
public final class GroupChatActivity extends AppCompatActivity {

    /**
     * Intent extra keys for opening a group. onCreate, onNewIntent and the subgroup chips read and
     * write the same keys as string literals, so renaming a key here also means changing those
     * literals. A missing or blank group id makes onCreate show a toast and finish before any view
     * is wired.
     */
    public static final String EXTRA_GROUP_ID = "lansarel_gc_group_id";
    public static final String EXTRA_GROUP_NAME = "lansarel_gc_group_name";
    /** Optional: open chat focused on this message id. */
    public static final String EXTRA_FOCUS_MESSAGE_ID = "lansarel_gc_focus_message_id";
    /**
     * A true boolean under the times key asks to open the attendance times panel once. The phone
     * extra picks the member whose hours are shown, and an empty value falls back to myPhone. Both
     * extras are removed from the intent right after reading, so a later redelivery of the same
     * intent does not open the panel again.
     */
    public static final String EXTRA_OPEN_ATTENDANCE_PHONE = "lansarel_gc_open_att_phone";
    public static final String EXTRA_OPEN_ATTENDANCE_TIMES = "lansarel_gc_open_att_times";
    /**
     * Preference file names. The hide-struck toggle opens a file with the same name through
     * SP_HIDE_STRUCK, and the strike-style store opens its file through a literal in
     * saveStrikeStyles and loadStrikeStyles. Keep the names in step if either changes.
     */
    private static final String PREF_HIDE_STRUCK = "lansarel_hide_struck_v1";
    private static final String PREF_GROUP_STRIKE = "lansarel_group_chat_strike_styles";

    /**
     * 2 * 1024^3 = 2,147,483,648 bytes. sendAttendancePhoto compares against this value as a
     * literal, and MAX_VIDEO_SEND_BYTES has the same value for picked files.
     */
    private static final long CHAT_UPLOAD_MAX_BYTES = 2L * 1024L * 1024L * 1024L; // 2 GB
    /**
     * The polling period. pollDelayMs returns 2500 ms here, or 6000 ms (POLL_MS_CELLULAR) when
     * LansarelApi prefers the public base. BATCH_CLOSED_SYNC_MS is the self-repost period of
     * batchClosedSyncTick, which onResume first posts 2500 ms after resume.
     */
    private static final long POLL_MS = 2500L;
    private static final long BATCH_CLOSED_SYNC_MS = 2_500L;
    private static final long POLL_MS_CELLULAR = 6000L;
    /**
     * 300000 ms is five minutes.
     */
    private static final long HYDRATE_MIN_INTERVAL_MS = 300000L;
    /**
     * These match the defaults of the short fetchGroupHistoryUntilVisibleEnough overload: at most
     * 40 pages of 50 rows, and it stops once 40 rows would be visible.
     */
    private static final int HIDE_STRUCK_MAX_FILL_PAGES = 40;
    private static final int HIDE_STRUCK_MIN_VISIBLE = 40;
    /**
     * Permission request codes. 701 is the photo camera (also reused by the attendance camera),
     * 702 is video (camera plus microphone), and 4412 is the hold-to-talk recorder.
     * onRequestPermissionsResult and the request sites use the same numbers as literals.
     */
    private static final int REQ_CAM_PHOTO = 701;
    private static final int REQ_CAM_VIDEO = 702;
    private static final int REQ_RATION_AUDIO = 4412;
    /**
     * uploadGroupMediaWithRetry uses these values as literals: three attempts, sleeping 2500 ms
     * times the attempt number. That gives a 2.5 s wait after the first failure and 5 s after the
     * second.
     */
    private static final int VIDEO_UPLOAD_MAX_ATTEMPTS = 3;
    private static final long VIDEO_UPLOAD_RETRY_BASE_DELAY_MS = 2500L;

    /**
     * groupId is the trimmed id of the open group. switchToGroupChat replaces it in place, so
     * lambdas that read the field later see the new group. The poll callbacks capture it as
     * pollGid and drop results when it has changed.
     */
    private String groupId = "";
    private String groupDisplayName = "";
    /**
     * token is the session token from SessionPrefs. When it is empty, most network paths stop
     * early with chat_need_login, and syncGroupThenLoad finishes the activity.
     */
    private String token = "";
    /**
     * After onCreate, myPhone is never null. It holds the normalized number when normalizePhone
     * succeeds, and the raw stored value otherwise.
     */
    private String myPhone = "";
    /** When true, the subgroups strip is collapsed. */
    private boolean subgroupsStripCollapsed = true;
    /** Если true — не подставлять авто-сворачивание по {@code show_all_nested_subgroups}. */
    private boolean subgroupsStripCollapseUserSet = false;
    /**
     * Rebuilds the subgroup strip, and with it the unread badges, when the unread-changed
     * broadcast arrives. It is registered in onResume and unregistered in onPause, so badges
     * refresh from broadcasts only while the screen is in front.
     */
    private final BroadcastReceiver groupUnreadReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (destroyed || isFinishing()) {
                        return;
                    }
                    refreshSubgroupsStrip();
                }
            };

    /**
     * The views and adapter are created in onCreate. They stay null if onCreate finished early for
     * a missing group id, which is why several callbacks check adapter or rv for null.
     */
    private RecyclerView rv;
    private View replyBar;
    private TextView replyPreviewTv;
    private EditText input;
    private ChatAdapter adapter;

    /**
     * Sohbet içi arama çubuğu (önce sunucu araması, sonuç yoksa yüklü mesajlarda arama).
     */
    private ChatFindBarController chatFindBar;
    /**
     * uploadCancel is shared with LansarelApi.uploadMediaFromUri. The banner's cancel button sets
     * it. startUploadPickedMany and sendAttendancePhoto reset it before they begin. The multi-file
     * loop checks it between files, and a cancelled upload surfaces as InterruptedIOException.
     */
    private ProgressBar sendSpin;
    private ImageButton btnReplyHistory;
    private View uploadBanner;
    private ProgressBar uploadProgress;
    private ProgressBar uploadTopStrip;
    private AtomicBoolean uploadCancel = new AtomicBoolean(false);

    /**
     * Reply and edit are exclusive. setPendingReplyFromMessage clears the edit fields, and
     * startEditMessageTextInInput clears the reply fields. pendingEditIsMediaCaption lets
     * sendTextNow accept an empty text, because it then clears a photo, video, file or voice
     * caption.
     */
    private String pendingReplyMessageId;
    private String pendingReplyPreview;
    private String pendingEditMessageId;
    private boolean pendingEditIsMediaCaption = false;
    /**
     * These are set just before a system camera capture and read by its result callback.
     * stabilizeGroupPickedMediaUri and uploadOneGroupPickedUri also read them to map the returned
     * content URI back to the real file.
     */
    private Uri cameraPhotoUri;
    private File cameraPhotoFile;
    private Uri cameraVideoUri;
    private File cameraVideoFile;

    /**
     * pendingUploadCaption is written by the caption dialog and consumed once by
     * startUploadPickedMany. pendingSaveMessage and pendingSaveCustomUrl carry a save request from
     * the name prompt to the chosen destination, and every outcome resets both.
     */
    private String pendingUploadCaption;
    private ChatMessage pendingSaveMessage;
    private String pendingSaveCustomUrl;
    @Nullable
    private String pendingFocusMessageId;
    /**
     * Holds "start" or "finish" across the camera permission request and the attendance camera
     * launch. The launcher result and the permission result each read and clear it, so a cancelled
     * flow leaves no stale kind.
     */
    private String pendingAttendanceKind;

    /**
     * pickImage and pickAny share the GetMultipleContents contract and differ only in the MIME
     * filter passed at launch. recordInlineVideo serves the in-app camera in both photo and video
     * mode and also the gallery editor.
     */
    private ActivityResultLauncher<String> pickImage;
    private ActivityResultLauncher<String> pickAny;
    private ActivityResultLauncher<Uri> takePicture;
    private ActivityResultLauncher<Uri> takeVideo;
    private ActivityResultLauncher<Intent> recordInlineVideo;
    private ActivityResultLauncher<Intent> openMediaFullScreen;
    private ActivityResultLauncher<String> createDocumentSave;
    private ActivityResultLauncher<Intent> saveExplorerLauncher;
    private ActivityResultLauncher<Intent> attendanceCameraLauncher;

    /**
     * Created lazily by speakChatText on the first read-aloud request and shut down in onDestroy.
     */
    private TextToSpeech chatTts;
    @Nullable
    private Runnable pollRunnable;
    private boolean polling;
    /**
     * chatPinGen is a generation counter. Every scrollEnd and every cancelPendingChatPin
     * increments it, and each posted pin compares its captured value, so only the newest pin acts.
     * chatPinning is true between scrollEnd and its 160 ms settle step; during that window
     * noteUserChatScroll treats only an upward drag as user intent.
     */
    private int chatPinGen;
    private boolean chatPinning;

    /** Скрывать зачёркнутые сообщения. */
    private boolean hideStruckMessages;
    /**
     * fillingVisibleForHideStruck is true while loadInitialMessages or
     * startFillVisibleForHideStruck fetches history. While it is true, tryLoadOlderMessages does
     * nothing, so two pagers never share olderFetchBeforeId.
     */
    private int hideStruckFillPages;
    private boolean fillingVisibleForHideStruck;
    private Runnable clearForceShowStruckRunnable;

    /**
     * Each executor has one thread, so tasks on it run strictly in submission order. A long upload
     * or reply-jump paging on io delays polls and reloads queued after it. Text sends and
     * reactions have their own executors so they are not stuck behind that queue.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService reactIo = Executors.newSingleThreadExecutor();
    /** Executor for sends, separate from {@link #io}. */
    private final ExecutorService sendIo = Executors.newSingleThreadExecutor();
    /**
     * sendTextNow allows one send at a time, and drops a non-edit send of the same text within
     * 1500 ms of the previous one.
     */
    private boolean textSendInFlight;
    private long lastTextSendElapsedMs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every 2.5 s while resumed, this fetches the closed-batch map on io and rebuilds the subgroup
     * strip only when applyBatchClosedMap reports a change. It reposts itself on the main thread
     * right after queuing the fetch, so the period does not wait for the network. onPause removes
     * it.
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
                            if (!LansarelGroupsPrefs.applyBatchClosedMap(GroupChatActivity.this, m)) {
                                return;
                            }
                        } catch (Exception e) {
                            return;
                        }
                        runOnUiThread(() -> {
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
     * Once a second, asks the adapter to advance the countdown badges of deferred messages. When
     * the adapter returns true, the deferred bubbles are merged again so sent or due items update.
     * onResume starts the tick, and onPause and onDestroy remove it.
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
    /**
     * Together with lastTextSendElapsedMs, this makes the duplicate-send window in sendTextNow.
     */
    @NonNull
    private String lastTextSent = "";
    /**
     * The pending debounced mark-read. scheduleMarkReadFromVisible replaces it on every call, so a
     * burst of scroll events posts one read after the last 450 ms gap.
     */
    @Nullable
    private Runnable markReadDebounced;
    /** Tam sayfa görüntüleyici açıkken yedek geri işlemeyi kapat. */
    private boolean mediaViewerOpen;
    /** Bu zamana (uptime) kadar dokunuşlar yok sayılır. */
    private long suppressTouchUntilUptimeMs;
    /**
     * These match the 450 ms guard armed in onResume and onReturnedFromMediaViewer, and the 800 ms
     * extension added after the first frame back from the viewer.
     */
    private static final long SUPPRESS_TOUCH_AFTER_MEDIA_VIEWER_MS = 450L;
    private static final long SUPPRESS_TOUCH_MEDIA_VIEWER_LAYOUT_EXTRA_MS = 800L;
    /**
     * Captured by captureScrollAnchorForMessage before the viewer opens: the message id, its
     * adapter index and its top offset. restoreScrollAnchorAfterMediaViewer reads and clears them,
     * matching the id first and falling back to the index.
     */
    @Nullable
    private String mediaScrollAnchorMessageId;
    private int mediaScrollAnchorAdapterPosition = -1;
    private int mediaScrollAnchorTopOffset;
    /**
     * Set when the viewer opens or returns. onResume consumes it to arm a 450 ms touch guard, so a
     * tap that closed the viewer does not land on the chat underneath.
     */
    private boolean pendingTouchSuppressAfterMediaViewer;
    @Nullable
    private Runnable releaseOlderLoadSuppressRunnable;
    @Nullable
    private Runnable scrollEndSettleRunnable;
    /**
     * These match values used as literals: the 32 dp slack in isNearNewestEdge, and the
     * first-visible position limit of 6 in tryLoadOlderMessages.
     */
    private static final float CHAT_STICK_NEAR_DP = 32f;
    private static final int CHAT_LOAD_EDGE_TOP = 6;
    /**
     * Set for 700 ms by beginPinChatToNewest. Scroll events caused by a programmatic pin therefore
     * do not trigger tryLoadOlderMessages.
     */
    private volatile boolean suppressOlderLoadUntilSettled;
    /**
     * The highest read timestamp already sent. Both flush methods skip values at or below it, and
     * markGroupReadOnServerNow always raises it.
     */
    private long lastPostedReadTs;
    private boolean groupUnreadReceiverRegistered;

    /**
     * One draggable HUD card per tracker phone, kept in insertion order. refreshAttendanceShiftHud
     * removes cards whose phone is no longer a tracker.
     */
    private final LinkedHashMap<String, View> attendanceHudByPhone = new LinkedHashMap<>();
    /**
     * The panel has three views. Simple shows only period summary blocks. Detailed lists every
     * session under every day. Brief lists the day rows, and tapping a day row expands that day
     * alone through attendanceDayExpanded.
     */
    private boolean attendanceTimesDetailed = true;

    private boolean attendanceTimesSimple = false;

    /** Авто-закрытие: локальное отложенное значение для periodEndDay нового месяца. */
    @Nullable
    private String pendingNewMonthEndDay = null;
    /**
     * The normalized phone whose times panel is open, or null when the panel is closed.
     * attendanceTimesLiveRunning makes attendanceTimesTick redraw the panel each second while that
     * member has a running shift.
     */
    @Nullable
    private String attendanceTimesPhone;
    private boolean attendanceTimesLiveRunning;
    /**
     * attendanceDayExpanded maps a day key to its expanded state in brief mode. The two caches are
     * checked before contactByPhoneNorm when a member's name or avatar is shown.
     */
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
    /**
     * Makes the times-panel buttons get wired only once, in the first ensureAttendanceShiftHud
     * call. Later calls only look up views that are still missing.
     */
    private boolean attendanceHudDragBound;
    private final Handler attendanceHudHandler = new Handler(Looper.getMainLooper());
    /**
     * Redraws the member cards every second. refreshAttendanceShiftHud reposts it only while some
     * tracker has a running shift, and removes it otherwise.
     */
    private final Runnable attendanceHudTick = new Runnable() {
        @Override
        public void run() {
            refreshAttendanceShiftHud(false);
            attendanceHudHandler.postDelayed(this, 1000L);
        }
    };
    /**
     * Redraws the times panel for the same member. The redraw in showAttendanceTimesPanelFor
     * reposts this tick only while the shift is still live, and closing the panel removes it.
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
    /**
     * Maps message id to strike style for the current group. It is persisted under the key
     * "group:" plus the id, and passed to the adapter by setStrikeStyles after every change.
     * switchToGroupChat reloads it for the new group.
     */
    private final Map<String, ChatAdapter.StrikeStyle> localStrikeStyles = new HashMap<>();
    /**
     * Wrapped in a synchronized map because loadContactPeerMapsQuiet replaces it on io while UI
     * code reads it to name members and find avatars.
     */
    private final Map<String, ContactItem> contactByPhoneNorm = Collections.synchronizedMap(new HashMap<>());
    private final ChatIncomingAudioHud incomingAudioHud = new ChatIncomingAudioHud();
    /**
     * Set first thing in onDestroy. Worker callbacks check it before touching views.
     */
    private volatile boolean destroyed;

    /** En yeni mesaja yapışık kal (aşağı kaydır düğmesiyle yeniden açılır). */
    private boolean stickToNewest = true;
    /** True when more older messages exist on the server. */
    private volatile boolean hasMoreOlder = true;
    private volatile boolean loadingOlder;
    /** {@code before_id} of the running older-page fetch, else null. */
    @Nullable private volatile String olderFetchBeforeId = null;

    /** Сырой список сообщений с сервера. */
    private final List<ChatMessage> loadedRawMessages = new ArrayList<>();
    /**
     * Written on io after each successful group-list fetch in hydrateLocalGroupOnWorker.
     */
    private volatile long lastFullHydrateAtMs = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Activity-result launchers are registered before super.onCreate. The API requires
        // registration before the activity is STARTED. A successful system camera shot gets its
        // file time refreshed and then takes the same onPicked path as a gallery pick.
        takePicture = registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> {
            if (Boolean.TRUE.equals(ok) && cameraPhotoUri != null) {
                if (cameraPhotoFile != null) {
                    try {
                        cameraPhotoFile.setLastModified(System.currentTimeMillis());
                    } catch (Exception ignored) {}
                }
                onPicked(cameraPhotoUri);
            }
        });
        takeVideo = registerForActivityResult(new ActivityResultContracts.CaptureVideo(), ok -> {
            if (Boolean.TRUE.equals(ok) && cameraVideoUri != null) {
                if (cameraVideoFile != null) {
                    try {
                        cameraVideoFile.setLastModified(System.currentTimeMillis());
                    } catch (Exception ignored) {}
                }
                onPicked(cameraVideoUri);
            }
        });
        // Results from the in-app camera (photo or video mode) and from the gallery editor come
        // back here as a URI in the result data. That URI goes to onPicked, which uploads it
        // without opening the editor again.
        recordInlineVideo = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> {
            if (res.getResultCode() != Activity.RESULT_OK || res.getData() == null) {
                return;
            }
            Uri u = res.getData().getData();
            if (u != null) {
                onPicked(u);
            } else {
                LansarelErrorLog.w(this, "group.media", "editor returned OK without file");
            }
        });
        // The kind is read and cleared before the result is checked, so a cancelled capture leaves
        // pendingAttendanceKind empty. Only an OK result with a URI and a kind is sent as an
        // attendance photo.
        attendanceCameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            res -> {
                String kind = pendingAttendanceKind;
                pendingAttendanceKind = null;
                if (res.getResultCode() != Activity.RESULT_OK || res.getData() == null || TextUtils.isEmpty(kind)) {
                    return;
                }
                Uri u = res.getData().getData();
                if (u != null) {
                    sendAttendancePhoto(u, kind);
                }
            });
        // CreateDocument is the fallback destination picker. A cancelled explorer result clears
        // both pending save fields; an OK result resolves the chosen URI and writes to it.
        createDocumentSave = registerForActivityResult(new ActivityResultContracts.CreateDocument("*/*"),
            uri -> applyPendingSaveToUri(uri));
        saveExplorerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            res -> {
                if (res.getResultCode() != Activity.RESULT_OK) {
                    pendingSaveMessage = null;
                    pendingSaveCustomUrl = null;
                    return;
                }
                applyPendingSaveToUri(ChatSaveDestinations.uriFromResult(res.getData()));
            });
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // The viewer calls back when it closes. The call is posted to the main thread, so the
        // return is handled after the viewer's own teardown.
        ChatMediaViewerActivity.setHostClosedCallback(() -> mainHandler.post(this::maybeConsumeMediaViewerReturn));
        incomingAudioHud.attach(this);
        ChatRationBubblePlayer.setManualPlaybackHook(incomingAudioHud::clearQueueAndStop);

        // A blank or missing group id stops here with a toast and finish. Nothing below runs, and
        // fields such as adapter and rv stay null.
        groupId = getIntent() != null ? getIntent().getStringExtra("lansarel_gc_group_id") : "";
        groupId = groupId != null ? groupId.trim() : "";
        if (TextUtils.isEmpty(groupId)) {
            Toast.makeText(this, R.string.group_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The display name comes from the intent extra first, then from the local group record
        // when that record has a non-blank name.
        groupDisplayName = getIntent() != null
            ? (getIntent().getStringExtra("lansarel_gc_group_name") != null
            ? getIntent().getStringExtra("lansarel_gc_group_name").trim() : "")
            : "";
        pendingFocusMessageId = getIntent() != null ? getIntent().getStringExtra("lansarel_gc_focus_message_id") : null;

        LansarelGroupsPrefs.LocalGroup list = LansarelGroupsPrefs.findById(this, groupId);
        if (list != null && !list.name.trim().isEmpty()) {
            groupDisplayName = list.name.trim();
        }

        token = SessionPrefs.getToken(this);
        myPhone = SessionPrefs.getPhone(this);
        if (myPhone == null) {
            myPhone = "";
        }
        // normalizePhone may return null for an unusable value. In that case the raw stored phone
        // is kept, and later comparisons fall back to raw equality.
        String afterFix = LansarelApi.normalizePhone(myPhone);
        if (afterFix != null) {
            myPhone = afterFix;
        }

        CuttingCalcFab.bind(this, groupId);

        // A one-shot request to open the times panel. The extras are removed at once, and the
        // panel is shown 450 ms later for the given phone, or for myPhone when none was given.
        if (getIntent() != null && getIntent().getBooleanExtra("lansarel_gc_open_att_times", false)) {
            String attPh = getIntent().getStringExtra("lansarel_gc_open_att_phone");
            getIntent().removeExtra("lansarel_gc_open_att_times");
            getIntent().removeExtra("lansarel_gc_open_att_phone");
            String phoneArg = TextUtils.isEmpty(attPh) ? myPhone : attPh;
            mainHandler.postDelayed(() -> {
                if (destroyed || isFinishing()) {
                    return;
                }
                showAttendanceTimesPanelFor(phoneArg);
            }, 450);
        }

        // The toolbar's back arrow does nothing while a media viewer is alive. Otherwise it clears
        // the viewer flags and the touch guard before navigating.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            if (ChatMediaViewerActivity.isViewerAlive()) {
                return;
            }
            mediaViewerOpen = false;
            suppressTouchUntilUptimeMs = 0L;
            navigateBackFromGroupChat();
        });
        // System back is swallowed while the viewer is open, while the touch guard is active, or
        // while either viewer helper asks to block. Otherwise it uses the same navigation as the
        // toolbar arrow.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mediaViewerOpen || ChatMediaViewerActivity.isViewerAlive()
                    || isMediaViewerInputGuarded() || ChatMediaReturnGuard.shouldBlockHostFinish()
                    || ChatMediaViewerActivity.shouldBlockHostChatBack()) {
                    return;
                }
                navigateBackFromGroupChat();
            }
        });
        // In group mode the favorite, call and video controls of the chat layout are hidden. The
        // subtitle shows a fixed hint instead of presence.
        hideView(R.id.btn_chat_favorite);
        hideView(R.id.btn_chat_call_menu);
        hideView(R.id.btn_call);
        hideView(R.id.btn_video);
        hideView(R.id.chat_tool_row_calls);
        bindGroupToolbarAvatar();
        ChatToolbarVideoEyeHelper.bindIfVisible(this, () -> {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
        // A tap on the toolbar media button opens the mosaic gallery seeded with the loaded rows.
        // A long press opens the group media hub.
        View toolbarMediaBtn = findViewById(R.id.btn_chat_toolbar_media);
        if (toolbarMediaBtn != null) {
            toolbarMediaBtn.setVisibility(View.VISIBLE);
            toolbarMediaBtn.setOnClickListener(v -> openGroupChatMediaMosaic());
            toolbarMediaBtn.setOnLongClickListener(v -> {
                openGroupChatMediaHub();
                return true;
            });
        }

        toolbar.setTitle("");
        TextView tv = findViewById(R.id.toolbar_chat_title);
        TextView subTitleTv = findViewById(R.id.toolbar_chat_subtitle);
        tv.setText(!TextUtils.isEmpty(groupDisplayName) ? groupDisplayName : groupId);
        subTitleTv.setText(R.string.group_chat_subtitle_hint);
        subTitleTv.setVisibility(View.VISIBLE);
        // The first strip is drawn from local prefs only. syncGroupThenLoad redraws it after the
        // server check.
        refreshSubgroupsStrip();

        pickImage = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), this::onPickedMany);
        pickAny = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), this::onPickedMany);

        findViewById(R.id.btn_photo).setOnClickListener(v -> pickImage.launch("image/*"));
        findViewById(R.id.btn_file).setOnClickListener(v -> pickAny.launch("*/*"));
        findViewById(R.id.btn_camera_photo).setOnClickListener(v -> startCameraPhoto());
        findViewById(R.id.btn_camera_video).setOnClickListener(v -> startCameraVideo());
        // The hold-to-talk mic uploads the recording on the worker thread the recorder uses. The
        // second lambda argument is the token passed to bindComposerMic, and it is used as the API
        // token. Meta carries ration true, the duration when it is positive, and the trimmed
        // transcript. The transcript is also the message body.
        ChatRationHoldRecorder.bindComposerMic(
                this,
                findViewById(R.id.btn_ration),
                mainHandler,
                io,
                token,
                (act, gid, file, durMs, ration, onProg, posted) -> {
                    LansarelApi.UploadProgressListener lis = (onProg != null) ? onProg::accept : null;
                    String uploadedAudioUrl = LansarelApi.uploadMediaFromUriWithRetry(act, gid, Uri.fromFile(file), file.getName(), "audio/mp4", null, lis,
                            file.length(), file.lastModified());
                    JSONObject meta = new JSONObject();
                    meta.put("ration", true);
                    if (durMs > 0L) {
                        meta.put("rationDurationMs", durMs);
                    }
                    if (ration != null && !ration.trim().isEmpty()) {
                        meta.put("rationText", ration.trim());
                    }
                    LansarelApi.sendGroupMessage(act, gid, groupId, "audio", ration != null ? ration : "", uploadedAudioUrl, file.getName(), meta);

                    act.runOnUiThread(() -> {
                        Toast.makeText(act, R.string.chat_sent, Toast.LENGTH_SHORT).show();
                        reloadFull(false, true);
                        posted.onPosted();
                    });
                },
                4412,
                new ChatRationHoldRecorder.OnPosted() {
                    @Override
                    public void onPosted() {
                    }

                    @Override
                    public void onError(String msg) {
                        Toast.makeText(GroupChatActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
        );

        // The scroll-down button follows new messages again and pins to the newest row.
        View btnScrollDown = findViewById(R.id.btn_scroll_down);
        if (btnScrollDown != null) {
            btnScrollDown.setOnClickListener(v -> {
                stickToNewest = true;
                scrollEnd();
            });
        }

        // The newest-at-top preference sets reverseLayout to its value and stackFromEnd to the
        // opposite. scrollEnd, isNearNewestEdge, noteUserChatScroll and tryLoadOlderMessages all
        // read the same preference to decide which end counts as newest.
        rv = findViewById(R.id.rv_messages);
        LinearLayoutManager glm = new LinearLayoutManager(this);
        boolean newestTop = UiSettingsPrefs.messagesNewestAtTop(this);
        glm.setReverseLayout(newestTop);
        glm.setStackFromEnd(!newestTop);
        rv.setLayoutManager(glm);
        ChatAdapter.disableChangeAnimations(rv);
        // Adapter callbacks, in order: file actions for media rows, open media or play voice, the
        // plain-text menu, long-press and link-context menus, and the jump to a replied message.
        adapter = new ChatAdapter(this, myPhone,
                msg -> showGroupFileActionsMenu(msg),
                msg -> openGroupMediaOrVoiceHud(msg),
                msg -> groupPlainTextMenu(msg),
                new ChatAdapter.OnMessageActionListener() {
                    @Override
                    public void onMessageAction(ChatMessage record) {
                        groupLongPressMessageMenu(record);
                    }

                    @Override
                    public void onLinkContext(ChatMessage record, String url) {
                        showCombinedGroupMessageMenu(record, url);
                    }
                },
                rel -> jumpToRepliedGroupMessage(rel));
        adapter.setGroupChatMode(true);
        adapter.setOnMediaViewsListener(record ->
                ChatMediaViewsUi.open(GroupChatActivity.this, token, null, groupId, record));
        loadStrikeStylesForGroup();
        adapter.setStrikeStyles(localStrikeStyles);
        adapter.setOnReactionListener(new ChatAdapter.OnReactionListener() {
            @Override
            public void onToggleReaction(ChatMessage message, String emoji) {
                sendGroupReaction(message, emoji);
            }

            @Override
            public void onOpenReactionPicker(ChatMessage message) {
                openGroupReactionPicker(message);
            }
        });
        adapter.setOnQuickStrikeListener(this::applyLastUsedStrike);
        // The quick-remind action opens RemindersActivity and passes the chosen remind type as the
        // focus id.
        adapter.setOnQuickRemindListener((message, remindType) -> {
            Intent remindIntent = new Intent(this, RemindersActivity.class);
            remindIntent.putExtra("focus_remind_id", remindType);
            startActivity(remindIntent);
        }, null, groupId);
        adapter.setOnSenderAvatarClickListener(this::showGroupMemberProfile);
        adapter.setWalkieInviteListener(bleOrPhone -> WalkieInviteHelper.open(GroupChatActivity.this, bleOrPhone));
        rv.setAdapter(adapter);

        // Search asks the server first on io. If the server returns nothing or fails, it scans the
        // adapter items for local matches using ChatFindBarController.messageMatches with a
        // lower-cased query. The hit ids go back to the find bar on the UI thread, and jumps use
        // the reply-jump logic.
        chatFindBar = new ChatFindBarController(
            this,
            rv,
            adapter,
            this::refreshSubgroupsStrip,
            new ChatFindBarController.ServerThreadFind() {
                @Override
                public void find(String query, ChatFindBarController.ServerThreadFind.HitsCallback callback) {
                    final String tok = GroupChatActivity.this.token;
                    final String gid = GroupChatActivity.this.groupId;
                    final String q = query;
                    GroupChatActivity.this.io.execute(() -> {
                        List<String> ids = new ArrayList<>();
                        try {
                            ids = LansarelApi.searchThread(GroupChatActivity.this, tok, null, gid, q);
                        } catch (Exception ignored) {
                        }
                        if (ids == null) {
                            ids = new ArrayList<>();
                        }
                        if (ids.isEmpty()) {
                            final String lq = q.toLowerCase(Locale.ROOT);
                            final List<String> scanned = new ArrayList<>();
                            for (ChatMessage m : GroupChatActivity.this.adapter.getItems()) {
                                if (m != null && m.id != null
                                    && ChatFindBarController.messageMatches(m, lq)) {
                                    scanned.add(m.id);
                                }
                            }
                            ids = scanned;
                        }
                        final List<String> result = ids;
                        GroupChatActivity.this.runOnUiThread(() -> callback.onHits(result));
                    });
                }
                @Override
                public void jumpTo(String messageId) {
                    GroupChatActivity.this.jumpToRepliedGroupMessage(messageId);
                }
            });

        // The hide-struck preference must be loaded before the first history fetch, because the
        // visible-row count used for paging depends on it.
        loadHideStruckPref();
        wireHideStruckButton();
        wireInChatMuteButton();

        // Every scroll event updates stickToNewest, restarts the 450 ms mark-read debounce and may
        // start loading an older page.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                GroupChatActivity.this.noteUserChatScroll(dy);
                scheduleMarkReadFromVisible();
                tryLoadOlderMessages();
            }
        });

        // btn_send and btn_replace both call sendTextNow. Whether it edits or sends depends on
        // pendingEditMessageId, and refreshComposerSubmitButtons shows only one of the two
        // buttons.
        input = findViewById(R.id.chat_input);
        bindChatInputAutosize(input);
        findViewById(R.id.btn_send).setOnClickListener(v -> sendTextNow());
        View btnDeferSend = findViewById(R.id.btn_defer_send);
        if (btnDeferSend != null) {
            btnDeferSend.setOnClickListener(v -> scheduleDeferredSendFromComposer());
        }
        findViewById(R.id.btn_replace).setOnClickListener(v -> sendTextNow());
        uploadBanner = findViewById(R.id.upload_banner);
        uploadProgress = findViewById(R.id.upload_progress);
        findViewById(R.id.btn_upload_cancel).setOnClickListener(v -> uploadCancel.set(true));
        uploadTopStrip = findViewById(R.id.upload_top_strip);
        sendSpin = findViewById(R.id.chat_send_spin);
        replyBar = findViewById(R.id.reply_bar);
        replyPreviewTv = findViewById(R.id.tv_reply_preview);
        btnReplyHistory = findViewById(R.id.btn_reply_history);
        // Picking an entry from reply history replaces the composer text and puts the cursor at
        // its end.
        if (btnReplyHistory != null) {
            btnReplyHistory.setOnClickListener(v -> ChatReplyHistoryUi.show(
                GroupChatActivity.this,
                picked -> {
                    if (input != null && !TextUtils.isEmpty(picked)) {
                        input.setText(picked);
                        input.setSelection(picked.length());
                        input.requestFocus();
                    }
                }));
        }
        findViewById(R.id.btn_reply_cancel).setOnClickListener(v -> cancelReplyAndEditBar());
        wireAttendanceButtons();

        // Called last, after the adapter, views and listeners exist, because the loaders it starts
        // write into them.
        syncGroupThenLoad();
    }

    private void hideView(int id) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /** Grubun yerelde olduğunu doğrular; yoksa sunucudan grup listesini çeker. */
    private boolean hydrateLocalGroupOnWorker() {
        return hydrateLocalGroupOnWorker(false);
    }

    /**
     * With serverFullSync false and the group cached, this returns true without a request.
     * Otherwise it fetches the groups, merges them into prefs, applies server message counts and
     * clears this group's unread count. It returns true when the group is listed. A network
     * failure returns whether the cache still has the group. A null list, or a list without the
     * group, deletes it locally and returns false, and callers then finish.
     */
    private boolean hydrateLocalGroupOnWorker(boolean serverFullSync) {
        LansarelGroupsPrefs.LocalGroup inCache =
            LansarelGroupsPrefs.findById(this, groupId);
        if (!serverFullSync && inCache != null) {
            SystemClock.elapsedRealtime();
            return true;
        }
        try {
            java.util.List<LansarelGroupsPrefs.LocalGroup> groups =
                LansarelApi.fetchMyGroups(this, token);
            lastFullHydrateAtMs = SystemClock.elapsedRealtime();
            LansarelGroupsPrefs.mergeFromServer(this, groups);
            if (groups != null) {
                LansarelGroupUnreadStore.applyServerMessageCounts(this, groups);
                LansarelGroupUnreadStore.clear(this, groupId);
                for (LansarelGroupsPrefs.LocalGroup l : groups) {
                    if (l != null && groupId.equals(l.id)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
            /* ağ / sunucu yok — yerel önbellekte bu grup varsa aç */
            return LansarelGroupsPrefs.findById(this, groupId) != null;
        }
        LansarelGroupsPrefs.deleteById(this, groupId);
        LansarelGroupUnreadStore.clear(this, groupId);
        return false;
    }

    /** Yerel grup bilgisini sessizce sunucuya eşitler (yalnız üyeyse ve düzenleme yetkisi varsa). */
    private void mergeSyncGroupQuietOnWorker() {
        LansarelGroupsPrefs.LocalGroup local =
            LansarelGroupsPrefs.findById(this, groupId);
        if (local == null) {
            return;
        }
        String pn = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
        if (TextUtils.isEmpty(pn) || !local.memberPhonesNormalized.contains(pn)) {
            return;
        }
        if (!LansarelGroupsPrefs.canEditProperties(this, local)) {
            return;
        }
        ArrayList<String> members = new ArrayList<>(local.memberPhonesNormalized);
        String preferredName = !TextUtils.isEmpty(local.name) ? local.name : groupDisplayName;
        String av = local.avatarUrl != null && !local.avatarUrl.trim().isEmpty() ? local.avatarUrl.trim() : null;
        try {
            LansarelApi.syncGroupOnServer(this, token, groupId,
                preferredName != null ? preferredName : "",
                members, local.comment, av, false, local.parentGroupId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Without a local record or name, only the avatar is rebound. Otherwise the title is updated
     * and the attendance buttons are wired again, because attendance mode depends on the group
     * name.
     */
    private void applyToolbarTitleFromLocalGroup() {
        LansarelGroupsPrefs.LocalGroup local =
            LansarelGroupsPrefs.findById(this, groupId);
        if (local == null || local.name.trim().isEmpty()) {
            bindGroupToolbarAvatar();
            return;
        }
        groupDisplayName = local.name.trim();
        TextView tvToolbar = findViewById(R.id.toolbar_chat_title);
        if (tvToolbar != null) {
            tvToolbar.setText(groupDisplayName);
        }
        bindGroupToolbarAvatar();
        wireAttendanceButtons();
    }

    /**
     * The avatar loads a server preview capped at 512, decoded to 640x640 in RGB_565 and
     * circle-cropped. An empty URL clears any Glide request on the view first, so a late load
     * cannot replace the default icon. Tapping opens the group actions menu for the current
     * record, and its callback refreshes the title and the strip.
     */
    private void bindGroupToolbarAvatar() {
        ImageView ivGroupAvatar =
            findViewById(R.id.toolbar_peer_avatar);
        if (ivGroupAvatar == null) {
            return;
        }
        ivGroupAvatar.setVisibility(View.VISIBLE);
        ivGroupAvatar.setClickable(true);
        ivGroupAvatar.setFocusable(true);
        LansarelGroupsPrefs.LocalGroup local =
            LansarelGroupsPrefs.findById(this, groupId);
        String av = local != null && local.avatarUrl != null
            ? local.avatarUrl.trim()
            : "";
        RequestOptions gro =
            new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .dontAnimate()
                .override(640, 640)
                .circleCrop()
                .placeholder(android.R.drawable.sym_def_app_icon)
                .error(android.R.drawable.sym_def_app_icon)
                .fallback(android.R.drawable.sym_def_app_icon);

        if (av.isEmpty()) {
            try {
                Glide.with(this).clear(ivGroupAvatar);
            } catch (Exception ignored) {
            }
            ivGroupAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
        } else {
            String avatarPreviewUrl =
                LansarelApi.mediaUrlWithServerPreviewMax(
                    LansarelApi.absoluteUrl(this, av), 512);
            try {
                Glide.with(this).load(avatarPreviewUrl).apply(gro).into(ivGroupAvatar);
            } catch (Exception ignored) {
                ivGroupAvatar.setImageResource(
                    android.R.drawable.sym_def_app_icon);
            }
        }
        ivGroupAvatar.setOnClickListener(v -> {
            LansarelGroupsPrefs.LocalGroup ref =
                LansarelGroupsPrefs.findById(this, groupId);
            if (ref == null) {
                return;
            }
            LansarelGroupActionsMenu.show(
                this,
                ref,
                () -> {
                    applyToolbarTitleFromLocalGroup();
                    refreshSubgroupsStrip();
                });
        });
        /* Uzun basma da normal tıklamayla aynı menüyü açar. */
        ivGroupAvatar.setOnLongClickListener(v -> {
            v.performClick();
            return true;
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        setIntent(intent);
        switchToGroupFromIntent(intent);
    }

    /**
     * A different, non-blank group id switches in place and opens a requested times panel after
     * 450 ms. The same or a blank id keeps the group and only opens the panel, after 200 ms.
     */
    private void switchToGroupFromIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String gidExtra = intent.getStringExtra("lansarel_gc_group_id");
        String gid = gidExtra != null ? gidExtra.trim() : "";
        boolean openAttTimes = intent.getBooleanExtra("lansarel_gc_open_att_times", false);
        String attPhone = intent.getStringExtra("lansarel_gc_open_att_phone");
        if (openAttTimes) {
            // Одноразовый запрос: убираем, чтобы панель не открылась повторно.
            intent.removeExtra("lansarel_gc_open_att_times");
            intent.removeExtra("lansarel_gc_open_att_phone");
        }
        if (!TextUtils.isEmpty(gid) && !gid.equals(groupId)) {
            String nameExtra = intent.getStringExtra("lansarel_gc_group_name");
            switchToGroupChat(gid, nameExtra != null ? nameExtra.trim() : "");
            if (openAttTimes) {
                String phone = TextUtils.isEmpty(attPhone) ? myPhone : attPhone;
                mainHandler.postDelayed(
                        () -> {
                            if (!destroyed && !isFinishing()) {
                                showAttendanceTimesPanelFor(phone);
                            }
                        },
                        450L);
            }
            return;
        }
        if (openAttTimes) {
            String phone = TextUtils.isEmpty(attPhone) ? myPhone : attPhone;
            mainHandler.postDelayed(
                    () -> {
                        if (!destroyed && !isFinishing()) {
                            showAttendanceTimesPanelFor(phone);
                        }
                    },
                    200L);
        }
    }

    /**
     * Back goes up one level. A subgroup switches in place to its parent, titled with the parent's
     * name or its id. A group under a 1:1 chat opens that ChatActivity with CLEAR_TOP and
     * SINGLE_TOP and finishes. Anything else returns to the groups hub the same way.
     */
    private void navigateBackFromGroupChat() {
        if (chatFindBar != null) {
            chatFindBar.clear();
        }
        LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(this, groupId);
        if (g != null && !TextUtils.isEmpty(g.parentGroupId)) {
            LansarelGroupsPrefs.LocalGroup p =
                    LansarelGroupsPrefs.findById(this, g.parentGroupId);
            String title =
                    (p != null && !TextUtils.isEmpty(p.name)) ? p.name.trim() : g.parentGroupId;
            switchToGroupChat(g.parentGroupId, title);
            return;
        }
        if (g != null && !TextUtils.isEmpty(g.parentPeerPhone)) {
            String peer = LansarelApi.normalizePhone(g.parentPeerPhone);
            if (!TextUtils.isEmpty(peer)) {
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("extra_phone", peer);
                intent.putExtra("extra_title", peer);
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return;
            }
        }
        Intent intent = new Intent(this, GroupsHubActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The order matters. Polling stops before groupId changes, and a poll result for the old id is
     * dropped by its pollGid check. The reply and edit state, presence, mute, unread count,
     * notifications and read mark move to the new id. The paging cursors reset. The raw and
     * adapter rows empty. Strike styles reload under the new key. loadInitialMessages then
     * restarts polling through startPolling.
     */
    private void switchToGroupChat(String newGid, String preName) {
        if (TextUtils.isEmpty(newGid) || newGid.equals(groupId)) {
            return;
        }
        if (chatFindBar != null) {
            chatFindBar.clear();
        }
        stopPolling();
        groupId = newGid.trim();
        subgroupsStripCollapseUserSet = false;
        LansarelGroupsPrefs.LocalGroup lg = LansarelGroupsPrefs.findById(this, groupId);
        if (lg != null && !lg.name.trim().isEmpty()) {
            groupDisplayName = lg.name.trim();
        } else if (!TextUtils.isEmpty(preName)) {
            groupDisplayName = preName.trim();
        } else {
            groupDisplayName = groupId;
        }

        pendingFocusMessageId = null;
        cancelReplyAndEditBar();
        LansarelGroupChatPresence.setOpenGroupId(groupId);
        ChatInChatMute.setOpen(ChatInChatMute.groupKey(groupId));
        updateInChatMuteButton();
        LansarelGroupUnreadStore.clear(this, groupId);
        LansarelChatPushNotifs.cancelGroup(this, groupId);
        markGroupReadOnServerNow();

        TextView titleTv = findViewById(R.id.toolbar_chat_title);
        if (titleTv != null) {
            titleTv.setText(!TextUtils.isEmpty(groupDisplayName) ? groupDisplayName : groupId);
        }
        bindGroupToolbarAvatar();
        wireAttendanceButtons();

        olderFetchBeforeId = null;
        hasMoreOlder = true;
        fillingVisibleForHideStruck = false;
        clearLoadedRawMessages();
        if (adapter != null) {
            adapter.clearMessagesForNewPeer();
        }
        loadStrikeStylesForGroup();
        if (adapter != null) {
            adapter.setStrikeStyles(localStrikeStyles);
            adapter.setOnMediaViewsListener(
                    msgId -> ChatMediaViewsUi.open(this, token, null, groupId, msgId));
        }
        refreshSubgroupsStrip();
        if (!TextUtils.isEmpty(token)) {
            loadInitialMessages();
        }
    }

    /**
     * Rebuilds the whole strip on every call. With a query in the find bar, it also searches
     * nested subgroups and adds those whose trimmed name or id contains the query, without
     * duplicate ids. Any match forces the strip open, even after a manual collapse. Without a
     * manual toggle, the strip is collapsed exactly when the group does not show all nested
     * subgroups and nothing matched. A missing record counts as showing all.
     */
    private void refreshSubgroupsStrip() {
        final View wrap = findViewById(R.id.chat_group_subgroups_wrap);
        final HorizontalScrollView scroll = findViewById(R.id.chat_group_subgroups_scroll);
        final LinearLayout row = findViewById(R.id.chat_group_subgroups_row);
        final View expandedHscroll = findViewById(R.id.chat_group_subgroups_expanded_scroll);
        final LinearLayout expandedRow = findViewById(R.id.chat_group_subgroups_expanded);
        final TextView toggle = findViewById(R.id.chat_group_subgroups_toggle);
        final View colsBtn = findViewById(R.id.chat_group_subgroups_cols_btn);
        if (wrap == null || scroll == null || row == null || expandedRow == null) {
            return;
        }
        LansarelGroupsPrefs.LocalGroup me = LansarelGroupsPrefs.findById(this, groupId);
        boolean showAllNested = me == null || me.showAllNestedSubgroups;
        boolean findHit = false;
        String q = "";
        try {
            EditText et = findViewById(R.id.chat_find_input);
            if (et != null && et.getText() != null) {
                q = et.getText().toString().trim();
            }
        } catch (Exception ignored) {
        }
        List<LansarelGroupsPrefs.LocalGroup> kids =
                new ArrayList<>(LansarelGroupsPrefs.directChildren(this, groupId));
        if (!q.isEmpty()) {
            String ql = q.toLowerCase(Locale.ROOT);
            HashSet<String> seen = new HashSet<>();
            for (LansarelGroupsPrefs.LocalGroup g : kids) {
                if (g != null && !TextUtils.isEmpty(g.id)) {
                    seen.add(g.id);
                }
            }
            List<LansarelGroupsPrefs.LocalGroup> nested =
                    LansarelGroupsPrefs.nestedForStrip(this, groupId, true);
            for (LansarelGroupsPrefs.LocalGroup g : nested) {
                if (g == null || TextUtils.isEmpty(g.id) || !seen.add(g.id)) {
                    continue;
                }
                String t =
                        g.name != null && !g.name.trim().isEmpty() ? g.name.trim() : g.id;
                if (t.toLowerCase(Locale.ROOT).contains(ql)) {
                    kids.add(g);
                }
            }
            for (LansarelGroupsPrefs.LocalGroup g : kids) {
                if (g == null) {
                    continue;
                }
                String t =
                        g.name != null && !g.name.trim().isEmpty()
                                ? g.name.trim()
                                : g.id != null ? g.id : "";
                if (t.toLowerCase(Locale.ROOT).contains(ql)) {
                    subgroupsStripCollapsed = false;
                    findHit = true;
                    break;
                }
            }
        }
        final String stripSort = UiSettingsPrefs.subgroupStripSort(this);
        LansarelGroupsPrefs.sortSubgroupsForStrip(this, kids, stripSort);
        boolean hasChildSlot = LansarelGroupsPrefs.canCreateChild(this, groupId);
        row.removeAllViews();
        expandedRow.removeAllViews();

        // Nothing to show and no permission to create a child hides the whole strip, so no empty
        // header is left.
        if (kids.isEmpty() && !hasChildSlot) {
            wrap.setVisibility(View.GONE);
            return;
        }
        wrap.setVisibility(View.VISIBLE);

        if (!subgroupsStripCollapseUserSet) {
            subgroupsStripCollapsed = !showAllNested && !findHit;
        }
        if (toggle != null) {
            toggle.setText(
                    subgroupsStripCollapsed
                            ? R.string.group_subgroups_expand
                            : R.string.group_subgroups_collapse);
            toggle.setOnClickListener(
                    v -> {
                        subgroupsStripCollapseUserSet = true;
                        subgroupsStripCollapsed = !subgroupsStripCollapsed;
                        refreshSubgroupsStrip();
                    });
        }
        if (colsBtn != null) {
            colsBtn.setOnClickListener(v -> pickSubgroupStripColumns());
        }
        View sortBtn = findViewById(R.id.chat_group_subgroups_sort_btn);
        if (sortBtn != null) {
            sortBtn.setOnClickListener(v -> pickSubgroupStripSort());
        }
        View avSm = findViewById(R.id.chat_group_subgroups_av_minus_btn);
        if (avSm != null) {
            avSm.setOnClickListener(v -> bumpSubgroupStripAvatarSize(-1));
        }
        View avLg = findViewById(R.id.chat_group_subgroups_av_plus_btn);
        if (avLg != null) {
            avLg.setOnClickListener(v -> bumpSubgroupStripAvatarSize(1));
        }

        // The create button exists only where a child may be created. Its description says
        // sub-subgroup from nesting depth 1 upward. It opens CreateGroupActivity with this group
        // as the parent.
        View createBtn = findViewById(R.id.chat_group_subgroups_create_btn);
        if (createBtn != null) {
            if (hasChildSlot) {
                createBtn.setVisibility(View.VISIBLE);
                createBtn.setContentDescription(
                        LansarelGroupsPrefs.nestingDepth(this, groupId) >= 1
                                ? getString(R.string.group_menu_create_subsubgroup)
                                : getString(R.string.group_menu_create_subgroup));
                createBtn.setOnClickListener(
                        btn -> {
                            Intent i = new Intent(this, CreateGroupActivity.class);
                            i.putExtra("lansarel_parent_group_id", groupId);
                            i.putExtra(
                                    "lansarel_parent_group_name",
                                    groupDisplayName == null ? "" : groupDisplayName);
                            startActivity(i);
                        });
            } else {
                createBtn.setVisibility(View.GONE);
                createBtn.setOnClickListener(null);
            }
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        float den = getResources().getDisplayMetrics().density;
        int avPx = Math.round(UiSettingsPrefs.subgroupStripAvatarDp(this) * den);
        boolean expanded = !subgroupsStripCollapsed;
        List<View> chipViews = new ArrayList<>();
        // Wide means smallest width of 600 dp or more, or landscape. Expanded chips then allow
        // four name lines instead of three.
        boolean wide =
                getResources().getConfiguration().smallestScreenWidthDp >= 600
                        || getResources().getConfiguration().orientation
                                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        for (LansarelGroupsPrefs.LocalGroup g : kids) {
            if (g == null || TextUtils.isEmpty(g.id)) {
                continue;
            }
            chipViews.add(
                    buildSubgroupChip(inflater, g, avPx, expanded, wide));
        }
        // The collapsed form is one horizontal row, with each chip 20 dp wider than its avatar.
        // Example: a 48 dp avatar at density 2 is 96 px, so each chip is 136 px. The expanded form
        // is a grid whose column count is stored per nesting depth.
        if (subgroupsStripCollapsed) {
            scroll.setVisibility(View.VISIBLE);
            if (expandedHscroll != null) {
                expandedHscroll.setVisibility(View.GONE);
            } else {
                expandedRow.setVisibility(View.GONE);
            }
            // Чуть шире круга аватара.
            final int chipW = Math.max(avPx + Math.round(20 * den), avPx);
            for (View v : chipViews) {
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(chipW, ViewGroup.LayoutParams.WRAP_CONTENT);
                v.setLayoutParams(lp);
                row.addView(v);
            }
        } else {
            scroll.setVisibility(View.GONE);
            if (expandedHscroll != null) {
                expandedHscroll.setVisibility(View.VISIBLE);
            } else {
                expandedRow.setVisibility(View.VISIBLE);
            }
            int ncols =
                    UiSettingsPrefs.stripColumnsForParentDepth(
                            this, LansarelGroupsPrefs.nestingDepth(this, groupId));
            packSubgroupChipsExpanded(expandedRow, chipViews, den, ncols);
            if (expandedHscroll != null) {
                applyExpandedSubgroupsScrollWindow(expandedHscroll, den);
            }
        }
    }

    /**
     * Высота рабочей области групп-чата за вычетом тулбара.
     */
    private int measureGroupWorkFieldHeight() {
        View content = findViewById(android.R.id.content);
        int h = 0;
        if (content instanceof ViewGroup) {
            ViewGroup cg = (ViewGroup) content;
            if (cg.getChildCount() > 0) {
                View c = cg.getChildAt(0);
                if (c != null && c.getHeight() > 0) {
                    h = c.getHeight();
                }
            }
        }
        if (h <= 0 && content != null && content.getHeight() > 0) {
            h = content.getHeight();
        }
        if (h <= 0) {
            h = getResources().getDisplayMetrics().heightPixels;
        }
        View toolbar = findViewById(R.id.toolbar);
        int tb = (toolbar != null && toolbar.getHeight() > 0) ? toolbar.getHeight() : 0;
        int mid = h - tb;
        if (mid <= 200) {
            return Math.max(h, 200);
        }
        return mid;
    }

    /**
     * Вертикальная «шторка» под заголовком: ScrollView с {@code height} = ~60% рабочей области,
     * с вертикальным скроллом, если блок выше окна.
     */
    private void applyExpandedSubgroupsScrollWindow(final View expandedHscroll, final float den) {
        if (expandedHscroll instanceof ScrollView) {
            ScrollView sv = (ScrollView) expandedHscroll;
            sv.setFillViewport(false);
            sv.setNestedScrollingEnabled(true);
            // Не даём родителям перехватить вертикальные жесты внутри «шторки».
            sv.setOnTouchListener(
                    (title, event) -> {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                                || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                            title.getParent().requestDisallowInterceptTouchEvent(true);
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                            title.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        return false;
                    });
        }
        Runnable apply =
                () -> {
                    int work = measureGroupWorkFieldHeight();
                    int cap = Math.round(work * 0.60f);
                    int companion = 0;
                    View wrap = findViewById(R.id.chat_group_subgroups_wrap);
                    if (wrap instanceof ViewGroup) {
                        ViewGroup g = (ViewGroup) wrap;
                        if (g.getChildCount() > 0) {
                            View t = g.getChildAt(0);
                            if (t != null && t.getHeight() > 0) {
                                companion = t.getHeight();
                            } else {
                                companion = Math.round(44 * den);
                            }
                        }
                    }
                    int scrollCap = Math.max(Math.round(80 * den), cap - companion);
                    // Полная высота контента сетки (все ряды).
                    int inner = 0;
                    View ex = findViewById(R.id.chat_group_subgroups_expanded);
                    if (ex != null) {
                        inner = ex.getHeight();
                        // Before the grid is laid out its height reads 0, so it is measured at the
                        // scroll view's width (or the screen width) with unbounded height.
                        if (inner <= 0) {
                            // Доизмеряем при нулевой высоте.
                            int w = expandedHscroll.getWidth();
                            if (w <= 0) {
                                w = getResources().getDisplayMetrics().widthPixels;
                            }
                            int wSpec =
                                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
                            int hSpec =
                                    View.MeasureSpec.makeMeasureSpec(
                                            0, View.MeasureSpec.UNSPECIFIED);
                            ex.measure(wSpec, hSpec);
                            inner = ex.getMeasuredHeight();
                        }
                    }
                    ViewGroup.LayoutParams lp = expandedHscroll.getLayoutParams();
                    if (lp == null) {
                        return;
                    }
                    int h = scrollCap;
                    if (inner > 0) {
                        h = Math.min(inner, scrollCap);
                    }
                    if (lp.height != h) {
                        lp.height = h;
                        expandedHscroll.setLayoutParams(lp);
                    }
                };
        // The height is applied at once only when the sizes are known. It is always applied again
        // after the next layout pass, when measured heights are real.
        if (measureGroupWorkFieldHeight() > 200 && expandedHscroll.getWidth() > 0) {
            apply.run();
            expandedHscroll.post(apply);
        } else {
            expandedHscroll.post(apply);
        }
    }

    /**
     * Offers 1 to 10 columns. The picked index w stores w + 1 for this nesting depth, counts as a
     * manual toggle and opens the strip so the new grid is visible.
     */
    private void pickSubgroupStripColumns() {
        int id = LansarelGroupsPrefs.nestingDepth(this, groupId);
        int c = UiSettingsPrefs.stripColumnsForParentDepth(this, id);
        final int nColMax = 10;
        final CharSequence[] items = new CharSequence[nColMax];
        for (int i = 0; i < nColMax; i++) {
            items[i] = String.valueOf(i + 1);
        }
        int title = id >= 1
                ? R.string.subsubgroup_cols_title
                : R.string.subgroup_cols_title;
        new AlertDialog.Builder(this)
                .setTitle(getString(title) + ": " + c)
                .setItems(
                        items,
                        (d, w) -> {
                            int n = w + 1;
                            UiSettingsPrefs.setStripColumnsForParentDepth(
                                    this, id,
                                    n);
                            subgroupsStripCollapseUserSet = true;
                            subgroupsStripCollapsed = false;
                            Toast.makeText(
                                            this,
                                            getString(R.string.group_subgroups_columns_toast, n),
                                            Toast.LENGTH_SHORT)
                                    .show();
                            refreshSubgroupsStrip();
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The prefs helper applies the step and returns the new avatar size in dp. The toast shows
     * that value, and then the strip is rebuilt.
     */
    private void bumpSubgroupStripAvatarSize(int deltaDp) {
        int n = UiSettingsPrefs.bumpSubgroupStripAvatarDp(this, deltaDp);
        Toast.makeText(this, getString(R.string.group_subgroups_avatar_size_toast, n), Toast.LENGTH_SHORT)
                .show();
        refreshSubgroupsStrip();
    }

    /**
     * keys and labels must stay in the same order, because the picked index selects from both. An
     * unknown stored sort preselects the first entry.
     */
    private void pickSubgroupStripSort() {
        final String cur = UiSettingsPrefs.subgroupStripSort(this);
        final String[] keys = {"created", "created_bottom", "name", "messages"};
        CharSequence[] labels = {
            getString(R.string.group_subgroups_sort_created),
            getString(R.string.group_subgroups_sort_created_bottom),
            getString(R.string.group_subgroups_sort_name),
            getString(R.string.group_subgroups_sort_messages),
        };
        int pick = 0;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(cur)) {
                pick = i;
                break;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.group_subgroups_sort_title)
                .setSingleChoiceItems(
                        labels,
                        pick,
                        (d, which) -> {
                            if (which < 0 || which >= keys.length) {
                                return;
                            }
                            UiSettingsPrefs.setSubgroupStripSort(this, keys[which]);
                            d.dismiss();
                            Toast.makeText(
                                            this,
                                            getString(R.string.group_subgroups_sort_toast, labels[which]),
                                            Toast.LENGTH_SHORT)
                                    .show();
                            refreshSubgroupsStrip();
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private int subgroupUnreadCount(LansarelGroupsPrefs.LocalGroup g) {
        if (g == null || TextUtils.isEmpty(g.id)) {
            return 0;
        }
        return LansarelGroupsPrefs.nestedUnreadTotal(this, g.id);
    }

    /**
     * The column count is clamped to 1–10. The column width is the screen width less 20 dp (at
     * least 120 px) divided by the count, but never below 56 dp. Example: 1080 px at density 3
     * gives 1020 px; 4 columns are 255 px, while 10 columns would be 102 and so become 168, wider
     * than the screen. A new horizontal row starts every nc chips.
     */
    private void packSubgroupChipsExpanded(
            LinearLayout expandedRow, List<View> chips, float den, int ncols) {
        int nc = (ncols < 1) ? 1 : (ncols > 10 ? 10 : ncols);
        int w = getResources().getDisplayMetrics().widthPixels - Math.round(20 * den);
        if (w < 120) {
            w = 120;
        }
        int colW = Math.max(Math.round(56 * den), w / nc);
        LinearLayout rowPart = null;
        int inRow = 0;
        for (View chip : chips) {
            if (rowPart == null || inRow >= nc) {
                rowPart = new LinearLayout(this);
                rowPart.setOrientation(LinearLayout.HORIZONTAL);
                rowPart.setGravity(Gravity.CENTER_VERTICAL);
                expandedRow.addView(rowPart);
                inRow = 0;
            }
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            colW, ViewGroup.LayoutParams.WRAP_CONTENT);
            chip.setLayoutParams(lp);
            rowPart.addView(chip);
            inRow++;
        }
    }

    /**
     * The chip is inflated without a parent, and the caller sets its LayoutParams. Its name is the
     * trimmed name or the id. It is tinted when the name contains the find query, ignoring case.
     * The unread badge shows 99+ above 99 and uses the quiet background for quiet groups. The
     * closed-batch seal is 36% of the avatar size but at least 14 dp; a 96 px avatar at density 2
     * gives max(35, 28) = 35 px.
     */
    private View buildSubgroupChip(
            LayoutInflater inflater,
            LansarelGroupsPrefs.LocalGroup subgroup,
            int chipAvatarPx,
            boolean expanded,
            boolean chipExpandedTwoLines
    ) {
        View row = inflater.inflate(R.layout.item_group_chat_subgroup_chip, null, false);
        ImageView av = row.findViewById(R.id.subgroup_chip_avatar);
        ImageView doneSeal = row.findViewById(R.id.subgroup_chip_batch_done);
        TextView nm = row.findViewById(R.id.subgroup_chip_name);
        TextView unreadBadge = row.findViewById(R.id.subgroup_chip_unread_badge);
        applySubgroupChipAvatarSize(row, av, chipAvatarPx);
        String display = subgroup.name != null && !subgroup.name.trim().isEmpty()
                ? subgroup.name.trim()
                : subgroup.id;
        nm.setText(display);
        applySubgroupChipNameStyle(nm, expanded, chipExpandedTwoLines);

        String find = "";
        try {
            EditText f = findViewById(R.id.chat_find_input);
            if (f != null && f.getText() != null) {
                find = f.getText().toString().trim();
            }
        } catch (Exception ignored) {}
        // Highlight chips whose name matches the current find query.
        row.setBackgroundColor(
                (!TextUtils.isEmpty(find) && display.toLowerCase(java.util.Locale.ROOT).contains(find.toLowerCase(java.util.Locale.ROOT)))
                        ? 0x66FFC107
                        : 0x00000000
        );
        int subgroupUnread = subgroupUnreadCount(subgroup);
        if (unreadBadge != null) {
            if (subgroupUnread > 0) {
                unreadBadge.setVisibility(View.VISIBLE);
                unreadBadge.setText(subgroupUnread > 99 ? "99+" : String.valueOf(subgroupUnread));
                unreadBadge.setBackgroundResource(
                        LansarelGroupQuietPrefs.isQuiet(this, subgroup.id)
                                ? R.drawable.badge_unread_quiet_bg
                                : R.drawable.badge_unread_bg
                );
            } else {
                unreadBadge.setVisibility(View.GONE);
            }
        }
        row.setContentDescription(subgroupUnread > 0 ? display + ", " + subgroupUnread : display);
        row.setClickable(true);
        row.setFocusable(true);
        if (doneSeal != null) {
            boolean closed = LansarelGroupBatchClosedPrefs.isClosed(this, subgroup.id);
            doneSeal.setVisibility(closed ? View.VISIBLE : View.GONE);
            float d = getResources().getDisplayMetrics().density;
            int sealPx = Math.max(Math.round(chipAvatarPx * 0.36f), Math.round(14f * d));
            ViewGroup.LayoutParams slp = doneSeal.getLayoutParams();
            if (slp != null) {
                slp.width = sealPx;
                slp.height = sealPx;
                doneSeal.setLayoutParams(slp);
            }
        }
        String avatar = subgroup.avatarUrl != null ? subgroup.avatarUrl.trim() : "";
        if (!avatar.isEmpty()) {
            String chipUrl = LansarelApi.mediaUrlWithServerPreviewMax(LansarelApi.absoluteUrl(this, avatar), 512);
            try {
                Glide.with(this)
                        .load(chipUrl)
                        .apply(
                                new RequestOptions()
                                        .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                                        .override(chipAvatarPx, chipAvatarPx)
                                        .dontAnimate()
                                        .circleCrop()
                                        .error(android.R.drawable.sym_def_app_icon)
                                        .fallback(android.R.drawable.sym_def_app_icon)
                        )
                        .into(av);
            } catch (Throwable t) {
                av.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        } else {
            try {
                Glide.with(this).clear(av);
            } catch (Throwable ignored) {}
            av.setImageResource(android.R.drawable.sym_def_app_icon);
        }

        // A chip tap starts GroupChatActivity with the subgroup's id and name; it does not switch
        // in place. A long press opens the subgroup's actions. If the current group is gone from
        // local prefs afterward, this screen finishes.
        View.OnClickListener openChat = v -> {
            if (subgroup == null || TextUtils.isEmpty(subgroup.id)) {
                return;
            }
            Intent i = new Intent(this, GroupChatActivity.class);
            i.putExtra("lansarel_gc_group_id", subgroup.id);
            i.putExtra("lansarel_gc_group_name", subgroup.name != null && !subgroup.name.trim().isEmpty()
                    ? subgroup.name.trim()
                    : subgroup.id);
            startActivity(i);
        };
        View.OnLongClickListener openSubgroupActions = v -> {
            LansarelGroupActionsMenu.show(this, subgroup, () -> {
                refreshSubgroupsStrip();
                if (LansarelGroupsPrefs.findById(GroupChatActivity.this, groupId) == null) {
                    finish();
                }
            });
            return true;
        };
        row.setOnClickListener(openChat);
        row.setOnLongClickListener(openSubgroupActions);
        av.setOnClickListener(openChat);
        av.setOnLongClickListener(openSubgroupActions);
        nm.setOnClickListener(openChat);
        nm.setOnLongClickListener(openSubgroupActions);
        return row;
    }

    /** Avatar size = {@code targetPx}; its parent frame is {@code targetPx} plus 4dp on each side length. */
    private void applySubgroupChipAvatarSize(View chipRoot, ImageView av, int targetPx) {
        if (chipRoot == null || av == null || targetPx < 1) {
            return;
        }
        float d = getResources().getDisplayMetrics().density;
        int pad = Math.round(4f * d);
        int box = targetPx + pad;
        View frame = (View) av.getParent();
        if (frame != null) {
            ViewGroup.LayoutParams flp = frame.getLayoutParams();
            if (flp != null) {
                flp.width = box;
                flp.height = box;
                frame.setLayoutParams(flp);
            }
        }
        ViewGroup.LayoutParams alp = av.getLayoutParams();
        if (alp != null) {
            alp.width = targetPx;
            alp.height = targetPx;
            av.setLayoutParams(alp);
        }
    }

    /**
     * Names are forced left-to-right and start-aligned across the full chip width. Expanded chips
     * wrap to three or four lines, and collapsed chips show one ellipsized line.
     */
    private void applySubgroupChipNameStyle(TextView nm, boolean expanded, boolean chipExpandedTwoLines) {
        nm.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        nm.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        nm.setTextDirection(View.TEXT_DIRECTION_LTR);
        nm.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        nm.setLayoutParams(lp);
        nm.setMaxWidth(Integer.MAX_VALUE);
        if (expanded) {
            nm.setMaxLines(chipExpandedTwoLines ? 4 : 3);
            nm.setSingleLine(false);
            nm.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            nm.setMaxLines(1);
            nm.setSingleLine(true);
            nm.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * Checks in this order: null gives a network error; a timeout gives the slow-network text;
     * exact server codes map to their texts; "http_" codes 401, 403 and 404 map to session,
     * membership and bad group; any other "http_" code gives a network error; everything else is
     * shown raw. Example: "http_500" gives the network text, "quota" gives the generic text with
     * "quota", and an empty message gives "?".
     */
    private String formatGroupApiError(Throwable t) {
        if (t == null) {
            return getString(R.string.group_chat_err_network);
        }
        String raw = (t.getMessage() == null ? "" : t.getMessage()).trim();
        String lower = raw.toLowerCase(Locale.ROOT);
        if (LansarelApi.isTimeoutError(t)) {
            return getString(R.string.err_slow_network);
        }
        switch (raw) {
            case "not_in_group":
                return getString(R.string.group_chat_err_not_in_group);
            case "bad_members":
                return getString(R.string.group_chat_err_not_in_group);
            case "invalid_token":
                return getString(R.string.group_chat_err_session);
            case "bad_group_id":
                return getString(R.string.group_chat_err_bad_group);
        }
        if (raw.startsWith("http_")) {
            if (lower.startsWith("http_401")) {
                return getString(R.string.group_chat_err_session);
            }
            if (lower.startsWith("http_403")) {
                return getString(R.string.group_chat_err_not_in_group);
            }
            if (lower.startsWith("http_404")) {
                return getString(R.string.group_chat_err_bad_group);
            }
            return getString(R.string.group_chat_err_network);
        }
        return getString(R.string.group_chat_err_generic, raw.isEmpty() ? "?" : raw);
    }

    /**
     * Shows the locally stored group at once if there is one, then reconciles the group on a
     * background thread and loads contact avatars and names for the group's peers.
     */
    private void syncGroupThenLoad() {
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final boolean hadLocalGroup = LansarelGroupsPrefs.findById(this, groupId) != null;
        if (hadLocalGroup) {
            applyToolbarTitleFromLocalGroup();
            refreshSubgroupsStrip();
            loadInitialMessages();
        }
        io.execute(() -> {
            mergeSyncGroupQuietOnWorker();
            boolean ok = hydrateLocalGroupOnWorker(!hadLocalGroup);
            if (!ok) {
                runOnUiThread(() -> {
                    if (!destroyed && !isFinishing()) {
                        Toast.makeText(this, R.string.group_chat_err_not_in_group, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
                return;
            }
            mergeSyncGroupQuietOnWorker();
            final Map<String, String> peerAv = new HashMap<>();
            final Map<String, String> peerNames = new HashMap<>();
            loadContactPeerMapsQuiet(peerAv, peerNames);
            runOnUiThread(() -> {
                if (!destroyed && !isFinishing()) {
                    adapter.setGroupPeerAvatarByPhone(peerAv);
                    adapter.setGroupPeerDisplayNameByPhone(peerNames);
                    applyToolbarTitleFromLocalGroup();
                    refreshSubgroupsStrip();
                    if (!hadLocalGroup) {
                        loadInitialMessages();
                    }
                }
            });
        });
    }

    /** Fills normalized phone to avatar URL and to display name from the contacts list; errors are ignored. */
    private void loadContactPeerMapsQuiet(Map<String, String> avatars, Map<String, String> names) {
        final Map<String, ContactItem> byNorm = new HashMap<>();
        try {
            LansarelApi.ContactsFetchResult result = LansarelApi.fetchContacts(this, token);
            List<ContactItem> contacts = result.contacts != null ? result.contacts : new ArrayList<>();
            ContactsNavOrder.setSnapshot(contacts);
            for (ContactItem c : contacts) {
                if (c == null || TextUtils.isEmpty(c.id)) {
                    continue;
                }
                String norm = LansarelApi.normalizePhone(c.id.trim());
                if (norm == null) {
                    continue;
                }
                byNorm.put(norm, c);
                if (c.avatarUrl != null && !c.avatarUrl.trim().isEmpty()) {
                    avatars.put(norm, c.avatarUrl.trim());
                }
                if (c.title != null) {
                    String title = c.title.trim();
                    if (!title.isEmpty()) {
                        names.put(norm, title);
                    }
                }
            }
        } catch (Exception ignored) {}
        synchronized (contactByPhoneNorm) {
            contactByPhoneNorm.clear();
            contactByPhoneNorm.putAll(byNorm);
        }
    }

    /** Shows the member's e-card mini dialog. */
    private void showGroupMemberProfile(String phone) {
        EcardMiniDialog.show(this, phone);
    }

    /** @return normalized phone to avatar URL (may be empty). */
    private Map<String, String> loadContactAvatarMapQuiet() {
        Map<String, String> avatars = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        loadContactPeerMapsQuiet(avatars, names);
        return avatars;
    }

    /**
     * Both sides are normalized. When both normalize, they are compared as normalized values, so
     * two spellings of one number match. If either fails, the raw trimmed sender must equal
     * myPhone exactly.
     */
    private boolean isMessageFromMe(ChatMessage m) {
        if (m == null || TextUtils.isEmpty(myPhone)) return false;
        String from = m.from != null ? m.from.trim() : "";
        if (from.isEmpty()) return false;
        String a = LansarelApi.normalizePhone(from);
        String b = LansarelApi.normalizePhone(myPhone);
        if (!TextUtils.isEmpty(a) && !TextUtils.isEmpty(b)) {
            return a.equals(b);
        }
        return myPhone.equals(from);
    }

    private void groupPlainTextMenu(ChatMessage m) {
        showCombinedGroupMessageMenu(m);
    }

    /**
     * A reply in progress is cleared first, so the bar shows edit mode. For a
     * voice-with-transcript message the transcript is edited instead of the text. The cursor goes
     * to the end before the keyboard opens.
     */
    private void startEditMessageTextInInput(ChatMessage m) {
        if (m == null || input == null || TextUtils.isEmpty(m.id)) {
            return;
        }
        clearPendingReply();
        pendingEditMessageId = m.id;
        pendingEditIsMediaCaption = isMediaCaptionEditable(m);
        updateReplyEditBar();
        String t;
        if (isMediaCaptionEditable(m) && ChatAdapter.isRationAudio(m)) {
            t = ChatAdapter.rationTranscriptFromMessage(m);
        } else {
            t = m.text != null ? m.text : "";
        }
        input.setText(t);
        input.setSelection(t.length());
        prepareComposerForEdit(m.id);
    }

    /**
     * Forces the keyboard visible with adjust-resize. The message is scrolled up once now, and
     * again at 180 ms and 420 ms, while the keyboard shrinks the window. The later passes stop if
     * the edit was cancelled or changed to another message.
     */
    private void prepareComposerForEdit(@NonNull String messageId) {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );
        if (input != null) {
            input.requestFocus();
        }
        showChatSoftKeyboard();
        scrollEditedMessageAboveKeyboard(messageId);
        // Re-scroll after the keyboard has had time to resize the window.
        Runnable keep = () -> {
            if (isFinishing() || TextUtils.isEmpty(pendingEditMessageId) || !messageId.equals(pendingEditMessageId)) {
                return;
            }
            scrollEditedMessageAboveKeyboard(messageId);
            if (input != null) {
                try {
                    int end = input.getSelectionEnd();
                    if (end < 0) {
                        end = input.length();
                    }
                    input.bringPointIntoView(end);
                } catch (Exception ignored) {}
            }
        };
        if (input != null) {
            input.postDelayed(keep, 180);
            input.postDelayed(keep, 420);
        }
    }

    /**
     * Scrolls the edited message to 96 dp from the top, which is 288 px at density 3, leaving room
     * above the keyboard.
     */
    private void scrollEditedMessageAboveKeyboard(@NonNull String messageId) {
        if (rv == null || adapter == null) {
            return;
        }
        int pos = indexOfGroupMessageInAdapter(messageId);
        if (pos < 0) {
            return;
        }
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) {
            return;
        }
        int offset = Math.round(96f * getResources().getDisplayMetrics().density);
        ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, offset);
    }

    private void showChatSoftKeyboard() {
        if (input == null) {
            return;
        }
        // Posted so the request runs after focus has moved to the input.
        input.post(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Uses the window token of the focused view, or of the input when nothing has focus.
     * STATE_HIDDEN also keeps the keyboard from coming back on the next window focus.
     */
    private void hideChatSoftKeyboard() {
        View target = getCurrentFocus();
        if (target == null) {
            target = input;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && target != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
        if (input != null) {
            input.clearFocus();
        }
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );
    }

    /**
     * Only the sender's own, undeleted image, video, file or voice-with-transcript messages can
     * have their caption edited.
     */
    private boolean isMediaCaptionEditable(ChatMessage m) {
        if (m == null || m.deleted || !isMessageFromMe(m)) {
            return false;
        }
        String type = m.type != null ? m.type.trim().toLowerCase(Locale.US) : "";
        return "image".equals(type)
                || "video".equals(type)
                || "file".equals(type)
                || ChatAdapter.isRationAudio(m);
    }

    /**
     * Saving first asks for a file name, then keeps the message as pending and opens the
     * destination chooser. The reaction entry is offered only when the message has an id.
     */
    private void showGroupFileActionsMenu(@NonNull ChatMessage m) {
        ChatFileActionsHelper.showMenu(
                this,
                io,
                m,
                () -> startForwardFlow(m),
                (msg, url) -> ChatSaveNames.prompt(this, url, chosen -> {
                    pendingSaveMessage = msg;
                    pendingSaveCustomUrl = null;
                    openSaveWhere(chosen);
                }),
                (m.id != null && !m.id.isEmpty()) ? () -> openGroupReactionPicker(m) : null
        );
    }

    private void groupLongPressMessageMenu(ChatMessage m) {
        showCombinedGroupMessageMenu(m);
    }

    /**
     * Attendance stamps can never be edited, even by their sender. A null type counts as text, and
     * a text message needs non-blank text.
     */
    private boolean canEditOwnGroupMessage(@Nullable ChatMessage m) {
        if (m == null || TextUtils.isEmpty(m.id) || !isMessageFromMe(m)) {
            return false;
        }
        if (isAttendanceMessage(m)) {
            return false;
        }
        if (isMediaCaptionEditable(m)) {
            return true;
        }
        String type = m.type != null ? m.type.trim().toLowerCase(Locale.US) : "text";
        return "text".equals(type) && m.text != null && !m.text.trim().isEmpty();
    }

    private void showCombinedGroupMessageMenu(ChatMessage m) {
        showCombinedGroupMessageMenu(m, null);
    }

    /**
     * The text argument is the link URL when the menu opens from a link, and null for the plain
     * menu. Permission checks and actions all go back to this activity's helpers.
     */
    private void showCombinedGroupMessageMenu(ChatMessage msg, String text) {
        ChatMessageActionsMenu.show(
                this,
                msg,
                new ChatMessageActionsMenu.Host() {
                    @Override
                    public boolean isMine(ChatMessage m) {
                        return isMessageFromMe(m);
                    }

                    @Override
                    public boolean canDeleteOwn(ChatMessage m) {
                        return canDeleteOwnGroupMessage(m);
                    }

                    @Override
                    public boolean canAdminDelete(ChatMessage m) {
                        return canAdminDeleteAttendance(m);
                    }

                    @Override
                    public boolean canEditOwn(ChatMessage m) {
                        return canEditOwnGroupMessage(m);
                    }

                    @Override
                    public boolean canForward(ChatMessage m) {
                        // Forwarding is offered when there is text, media, a forward caption, or a
                        // share, video-call invite or offer object in meta.
                        boolean hasTxt = m.text != null && !m.text.trim().isEmpty();
                        boolean hasMedia = m.mediaUrl != null && !m.mediaUrl.trim().isEmpty();
                        String fwdCaption = ChatAdapter.forwardCaption(m);
                        boolean hasFwdCap = fwdCaption != null && !fwdCaption.trim().isEmpty();
                        boolean hasSpecial =
                                m.meta != null
                                        && (m.meta.optJSONObject("bhShare") != null
                                        || m.meta.optJSONObject("vcInvite") != null
                                        || m.meta.optJSONObject("bhOffer") != null);
                        return hasTxt || hasMedia || hasFwdCap || hasSpecial;
                    }

                    @Override
                    public boolean hasStrike(ChatMessage m) {
                        return m.id != null && localStrikeStyles.containsKey(m.id);
                    }

                    @Override
                    public void onReply(ChatMessage m) {
                        setPendingReplyFromMessage(m);
                    }

                    @Override
                    public boolean canComposeEmail() {
                        return ChatEmailComposeHelper.canUse(GroupChatActivity.this);
                    }

                    @Override
                    public void onEmailReply(ChatMessage m) {
                        ChatEmailComposeHelper.open(GroupChatActivity.this, m, true, groupId, null);
                    }

                    @Override
                    public void onEmailWrite(ChatMessage m) {
                        ChatEmailComposeHelper.open(GroupChatActivity.this, m, false, groupId, null);
                    }

                    @Override
                    public void onOpenEmailAddon() {
                        ChatEmailComposeHelper.openAddon(GroupChatActivity.this);
                    }

                    @Override
                    public void onCopy(String msgText) {
                        copyToClipboard(msgText);
                    }

                    @Override
                    public void onForward(ChatMessage m) {
                        // A message with media goes through the full forward flow with type and
                        // file. Any other message is forwarded as its text only.
                        boolean hasMedia = m.mediaUrl != null && !m.mediaUrl.trim().isEmpty();
                        if (hasMedia) {
                            startForwardFlow(m);
                        } else {
                            forwardTextPrivate(m.text != null ? m.text : "");
                        }
                    }

                    @Override
                    public void onShareExternal(ChatMessage m, String msgText) {
                        LansarelExternalShare.shareChatMessage(GroupChatActivity.this, io, m, msgText);
                    }

                    @Override
                    public void onSpeak(String msgText) {
                        speakChatText(msgText);
                    }

                    @Override
                    public void onReaction(ChatMessage m) {
                        openGroupReactionPicker(m);
                    }

                    @Override
                    public void onStrike(ChatMessage m) {
                        openStrikeColorPicker(m);
                    }

                    @Override
                    public void onClearStrike(ChatMessage m) {
                        clearStrikeForMessage(m);
                    }

                    @Override
                    public void onProperties(ChatMessage m) {
                        ChatFileActionsHelper.showProperties(GroupChatActivity.this, m);
                    }

                    @Override
                    public void onEdit(ChatMessage m) {
                        startEditMessageTextInInput(m);
                    }

                    @Override
                    public void onDelete(ChatMessage m) {
                        confirmDeleteOwnGroupMessage(m);
                    }

                    @Override
                    public void onOpenMedia(ChatMessage m) {
                        // Voice and voice-with-transcript play in the bottom audio HUD. Photos and
                        // videos open in the viewer. Other files go to the file handler.
                        if (ChatAdapter.isAudioMessage(m) || ChatAdapter.isRationAudio(m)) {
                            playGroupVoiceInMiniHud(m);
                            return;
                        }
                        if (ChatAdapter.isVisualMediaGalleryItem(m)) {
                            openGroupMedia(m);
                            return;
                        }
                        ChatFileActionsHelper.openFileMessage(GroupChatActivity.this, io, m);
                    }

                    @Override
                    public void onOpenUrl(String url) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            Toast.makeText(GroupChatActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onViewUrl(String url) {
                        new AlertDialog.Builder(GroupChatActivity.this)
                                .setTitle(R.string.chat_link_view)
                                .setMessage(url)
                                .setPositiveButton(
                                        R.string.chat_link_open,
                                        (d, w) -> {
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                            } catch (Exception e) {
                                                Toast.makeText(GroupChatActivity.this, e.getMessage(), Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        })
                                .setNeutralButton(
                                        R.string.chat_link_copy,
                                        (d, w) -> {
                                            try {
                                                ClipboardManager cm =
                                                        (ClipboardManager)
                                                                getSystemService(Context.CLIPBOARD_SERVICE);
                                                if (cm != null) {
                                                    cm.setPrimaryClip(
                                                            ClipData.newPlainText("url", url));
                                                    Toast.makeText(
                                                                    GroupChatActivity.this,
                                                                    R.string.chat_link_copied,
                                                                    Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        })
                                .setNegativeButton(R.string.lansarel_cancel, null)
                                .show();
                    }

                    @Override
                    public void onSaveMedia(ChatMessage m) {
                        promptSaveGroupMedia(m);
                    }

                    @Override
                    public void onAnalyzeUrl(ChatMessage m, String url) {
                        analyzeGroupUrl(url, m);
                    }

                    @Override
                    public void onForwardUrl(String url) {
                        forwardTextPrivate(url);
                    }

                    @Override
                    public void onRemind(ChatMessage m) {
                        LansarelGroupsPrefs.LocalGroup lg = LansarelGroupsPrefs.findById(GroupChatActivity.this, groupId);
                        String cover =
                                lg != null && !TextUtils.isEmpty(lg.avatarUrl) ? lg.avatarUrl.trim() : "";
                        LansarelRemindUi.fromChat(GroupChatActivity.this, m, null, groupId, cover);
                    }

                    @Override
                    public void onChangeDeferredTime(ChatMessage m) {
                        DeferredChatHelper.changeSendTime(
                                GroupChatActivity.this,
                                m,
                                GroupChatActivity.this::refreshDeferredBubbles);
                    }
                },
                text);
    }

    /**
     * Does nothing during an edit. The trimmed text is passed on even when empty, and the helper
     * decides. After scheduling, the composer and reply bar clear and the deferred bubbles are
     * merged again.
     */
    private void scheduleDeferredSendFromComposer() {
        if (!TextUtils.isEmpty(pendingEditMessageId)) {
            return;
        }
        String t = input.getText() != null ? input.getText().toString().trim() : "";
        DeferredChatHelper.scheduleFromComposer(
                this,
                t,
                null,
                groupId,
                () -> {
                    input.setText("");
                    cancelReplyAndEditBar();
                    refreshDeferredBubbles();
                });
    }

    /**
     * Removes every deferred row from the current items, then merges in the stored pending list.
     * Sent or cancelled deferred messages disappear and new ones appear, without any network call.
     */
    private void refreshDeferredBubbles() {
        if (adapter == null) {
            return;
        }
        ArrayList<ChatMessage> base = new ArrayList<>();
        for (ChatMessage m : adapter.getItems()) {
            if (m != null && !DeferredChatHelper.isDeferred(m)) {
                base.add(m);
            }
        }
        adapter.setItems(DeferredChatHelper.mergePending(this, null, groupId, base));
    }

    /**
     * launchExplorer tries the custom save activity, then the system create-document picker. If
     * both fail, the pending save is dropped and the error is shown.
     */
    private void openSaveWhere(final String chosenName) {
        ChatSaveDestinations.show(
                this,
                chosenName,
                new ChatSaveDestinations.Host() {
                    @Override
                    public void onSaveToUri(Uri uri) {
                        applyPendingSaveToUri(uri);
                    }

                    @Override
                    public void onShareViaApps(String suggestedName) {
                        sharePendingSave(suggestedName);
                    }

                    @Override
                    public void launchExplorer(Intent saveIntent) {
                        try {
                            saveExplorerLauncher.launch(saveIntent);
                        } catch (Exception e) {
                            try {
                                createDocumentSave.launch(chosenName);
                            } catch (Exception e2) {
                                pendingSaveMessage = null;
                                pendingSaveCustomUrl = null;
                                String msg =
                                        e2.getMessage() != null ? e2.getMessage() : e.getMessage();
                                Toast.makeText(GroupChatActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onCancelled() {
                        pendingSaveMessage = null;
                        pendingSaveCustomUrl = null;
                    }
                });
    }

    /**
     * The pending fields are read and cleared before the null check, so a cancelled pick leaves no
     * state. A custom URL takes precedence over the message's own media.
     */
    private void applyPendingSaveToUri(Uri target) {
        ChatMessage msg = pendingSaveMessage;
        String customUrl = pendingSaveCustomUrl;
        pendingSaveMessage = null;
        pendingSaveCustomUrl = null;
        if (target == null) {
            return;
        }
        if (customUrl != null && !customUrl.trim().isEmpty()) {
            ChatFileActionsHelper.saveUrlToUserUri(this, io, customUrl.trim(), target, null);
            return;
        }
        if (msg != null && !TextUtils.isEmpty(msg.mediaUrl)) {
            ChatFileActionsHelper.saveMessageToUserUri(this, io, msg, target);
        }
    }

    /**
     * The message's media is downloaded from its absolute URL, with a second try from the
     * alternate base. The relative path gets a leading slash when it lacks one, so "media/a.jpg"
     * becomes base + "/media/a.jpg".
     */
    private void sharePendingSave(String suggestedFileName) {
        ChatMessage msg = pendingSaveMessage;
        String customUrl = pendingSaveCustomUrl;
        pendingSaveMessage = null;
        pendingSaveCustomUrl = null;
        if (customUrl != null && !customUrl.trim().isEmpty()) {
            ChatFileActionsHelper.downloadThenShare(
                    this, io, customUrl.trim(), null, suggestedFileName);
            return;
        }
        if (msg != null && !TextUtils.isEmpty(msg.mediaUrl)) {
            String rel = ChatFileActionsHelper.stripMediaQuery(msg.mediaUrl);
            String primary = LansarelApi.absoluteUrl(this, rel);
            String alt = LansarelApi.alternateMediaBase(this);
            String secondary = "";
            if (alt != null && !alt.isEmpty() && !rel.isEmpty()) {
                secondary =
                        alt + (rel.startsWith("/") ? rel : "/" + rel);
            }
            ChatFileActionsHelper.downloadThenShare(
                    this, io, primary, secondary, suggestedFileName);
        }
    }

    private void promptSaveGroupMedia(ChatMessage m) {
        String defaultName = ChatFileActionsHelper.suggestedSaveName(m);
        ChatSaveNames.prompt(
                this,
                defaultName,
                chosen -> {
                    pendingSaveMessage = m;
                    pendingSaveCustomUrl = null;
                    openSaveWhere(chosen);
                });
    }

    /**
     * Site, title and summary each get their own line when non-empty, followed by the resolved
     * URL. The failure text appears only when all of them are empty.
     */
    private void analyzeGroupUrl(String url, ChatMessage m) {
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        io.execute(
                () -> {
                    try {
                        JSONObject j = LansarelApi.analyzeLink(this, token, url);
                        String title = j.optString("title", "");
                        String summary = j.optString("summary", "");
                        String site = j.optString("siteName", "");
                        String resolved = j.optString("url", url);
                        StringBuilder sb = new StringBuilder();
                        if (!site.isEmpty()) {
                            sb.append(site).append('\n');
                        }
                        if (!title.isEmpty()) {
                            sb.append(title).append('\n');
                        }
                        if (!summary.isEmpty()) {
                            sb.append(summary).append('\n');
                        }
                        sb.append(resolved);
                        String body = sb.toString().trim();
                        runOnUiThread(
                                () ->
                                        new AlertDialog.Builder(GroupChatActivity.this)
                                                .setTitle(R.string.chat_link_analyze)
                                                .setMessage(
                                                        body.isEmpty()
                                                                ? getString(R.string.chat_link_analyze_fail)
                                                                : body)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show());
                    } catch (Exception e) {
                        runOnUiThread(
                                () ->
                                        Toast.makeText(
                                                        GroupChatActivity.this,
                                                        e.getMessage() != null
                                                                ? e.getMessage()
                                                                : getString(R.string.chat_link_analyze_fail),
                                                        Toast.LENGTH_LONG)
                                                .show());
                    }
                });
    }

    private boolean isAttendanceMessage(ChatMessage m) {
        return AttendanceStampHelper.isAttendanceChatMessage(m);
    }

    /**
     * This does not check ownership; confirmDeleteOwnGroupMessage combines it with
     * isMessageFromMe. Call rows and attendance stamps are never deletable through this path.
     */
    private boolean canDeleteOwnGroupMessage(ChatMessage m) {
        if (m == null || m.deleted || TextUtils.isEmpty(m.id)) {
            return false;
        }
        String t = m.type != null ? m.type : "text";
        if ("call_audio".equals(t) || "call_video".equals(t)) {
            return false;
        }
        if (isAttendanceMessage(m)) {
            return false;
        }
        return true;
    }

    private boolean canAdminDeleteAttendance(ChatMessage m) {
        if (m == null || m.deleted || TextUtils.isEmpty(m.id)) {
            return false;
        }
        String t = m.type != null ? m.type : "text";
        if ("call_audio".equals(t) || "call_video".equals(t)) {
            return false;
        }
        return SessionPrefs.isAdmin(this) && isAttendanceMessage(m);
    }

    /**
     * Deletion is allowed for the sender's own deletable message, or for an admin on an attendance
     * stamp. A non-admin who tries on an attendance stamp gets a toast, and other refusals are
     * silent.
     */
    private void confirmDeleteOwnGroupMessage(ChatMessage m) {
        if (m == null || TextUtils.isEmpty(m.id)) {
            return;
        }
        boolean adminOk = canAdminDeleteAttendance(m);
        if (!(isMessageFromMe(m) && canDeleteOwnGroupMessage(m)) && !adminOk) {
            if (isAttendanceMessage(m) && !SessionPrefs.isAdmin(this)) {
                Toast.makeText(this, R.string.attendance_admin_delete_only, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.chat_msg_delete_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(
                        R.string.chat_msg_delete,
                        (d, w) -> deleteOwnGroupMessage(m))
                .show();
    }

    /**
     * A deferred message was never sent, so cancelling it is local only. A real message is deleted
     * on the server, and the returned row replaces the shown one in place.
     */
    private void deleteOwnGroupMessage(ChatMessage m) {
        if (m == null || TextUtils.isEmpty(m.id)) {
            return;
        }
        if (DeferredChatHelper.isDeferred(m)) {
            if (DeferredChatHelper.cancelPending(this, m)) {
                refreshDeferredBubbles();
            } else {
                Toast.makeText(this, R.string.chat_msg_delete_fail, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(groupId)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        final String mid = m.id;
        io.execute(
                () -> {
                    try {
                        ChatMessage updated =
                                LansarelApi.deleteGroupMessage(this, token, groupId, mid);
                        runOnUiThread(
                                () -> {
                                    adapter.patchMessageRow(updated);
                                });
                    } catch (Exception e) {
                        runOnUiThread(
                                () ->
                                        Toast.makeText(
                                                        GroupChatActivity.this,
                                                        getString(R.string.chat_msg_delete_fail)
                                                                + ": "
                                                                + (e.getMessage() != null
                                                                ? e.getMessage()
                                                                : ""),
                                                        Toast.LENGTH_SHORT)
                                                .show());
                    }
                });
    }

    private void openGroupReactionPicker(ChatMessage m) {
        if (m == null || TextUtils.isEmpty(m.id)) {
            return;
        }
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        ChatReactionPicker.show(
                this,
                emoji -> sendGroupReaction(m, emoji));
    }

    /**
     * The emoji's use count is recorded before sending. The request runs on reactIo, so it is not
     * queued behind uploads on io. After success, an emoji that maps to a custom sticker with an
     * image also publishes that sticker, ignoring errors.
     */
    private void sendGroupReaction(ChatMessage m, String emoji) {
        if (m == null || TextUtils.isEmpty(m.id) || TextUtils.isEmpty(emoji)) {
            return;
        }
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(groupId)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        final String mid = m.id;
        ReactionEmojiFreqPrefs.note(this, emoji);
        reactIo.execute(
                () -> {
                    try {
                        ChatMessage updated =
                                LansarelApi.reactGroupMessage(this, token, groupId, mid, emoji);
                        runOnUiThread(
                                () -> {
                                    adapter.patchMessageRow(updated);
                                });
                        ReactionCustomStickersPrefs.Item st = ReactionCustomStickersPrefs.findByReactionKey(this, emoji);
                        if (st != null && !TextUtils.isEmpty(st.imageJpegBase64) && !TextUtils.isEmpty(token)) {
                            try {
                                LansarelApi.publishMineRateSticker(this, token, st.id, st.text, st.emoji, st.imageJpegBase64, st.shared, false, st.createdAtMs);
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception e) {
                        runOnUiThread(
                                () ->
                                        Toast.makeText(
                                                        GroupChatActivity.this,
                                                        getString(R.string.chat_react_fail)
                                                                + ": "
                                                                + (e.getMessage() != null
                                                                ? e.getMessage()
                                                                : ""),
                                                        Toast.LENGTH_SHORT)
                                                .show());
                    }
                });
    }

    private void startForwardFlow(ChatMessage m) {
        if (m == null) {
            return;
        }
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        io.execute(
                () -> {
                    loadForwardRecipientsThen(groupId, list -> showForwardMessageDialog(list, m));
                });
    }

    private void forwardTextPrivate(String text) {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(text)) {
            return;
        }
        io.execute(
                () -> {
                    loadForwardRecipientsThen(groupId, list -> showForwardPlainTextDialog(list, text));
                });
    }

    /**
     * Blocking; call it from a worker. Without cached contacts, it fetches and merges them with
     * groups, excluding this group. With a cache, it shows the quick list at once and then
     * refreshes contacts in the background, because only that path reaches the final fetch. If
     * loading fails, the quick list is still shown when it has entries.
     */
    private void loadForwardRecipientsThen(
            String excludeGroupId, Consumer<List<ContactItem>> onReady) {
        try {
            if (LansarelApi.peekContactsCache(token) == null) {
                LansarelApi.ContactsFetchResult r = LansarelApi.fetchContacts(this, token);
                List<ContactItem> merged =
                        LansarelForwardRecipients.mergeContactsAndGroups(
                                this, r.contacts != null ? r.contacts : new ArrayList<>(), excludeGroupId);
                runOnUiThread(() -> onReady.accept(merged));
                return;
            }
            List<ContactItem> quick =
                    LansarelForwardRecipients.loadQuick(this, token, excludeGroupId);
            runOnUiThread(() -> onReady.accept(quick));
        } catch (Exception e) {
            List<ContactItem> quick =
                    LansarelForwardRecipients.loadQuick(this, token, excludeGroupId);
            if (!quick.isEmpty()) {
                runOnUiThread(() -> onReady.accept(quick));
            } else {
                runOnUiThread(
                        () -> Toast.makeText(GroupChatActivity.this, e.getMessage(), Toast.LENGTH_LONG)
                                .show());
            }
            return;
        }
        try {
            LansarelApi.fetchContacts(this, token);
        } catch (Exception ignored) {
        }
    }

    /**
     * The dialog stays open until at least one recipient is picked. The send then runs on io.
     */
    private void showForwardPlainTextDialog(List<ContactItem> contacts, String text) {
        if (contacts.isEmpty()) {
            Toast.makeText(this, R.string.chat_no_contacts_to_send, Toast.LENGTH_SHORT).show();
            return;
        }
        View content = getLayoutInflater().inflate(R.layout.dialog_forward_recipients, null);
        RecyclerView rv = content.findViewById(R.id.rv_forward);
        rv.setLayoutManager(new LinearLayoutManager(this));
        ForwardPickAdapter pick = new ForwardPickAdapter(contacts);
        rv.setAdapter(pick);
        LansarelForwardDialogSearch.bind(content, pick);
        Button btnSend = content.findViewById(R.id.btn_forward_send);
        AlertDialog dlg =
                new AlertDialog.Builder(this)
                        .setTitle(R.string.chat_msg_forward)
                        .setView(content)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
        btnSend.setOnClickListener(
                v -> {
                    List<ContactItem> sel = pick.getSelectedContacts();
                    if (sel.isEmpty()) {
                        Toast.makeText(this, R.string.forward_select_at_least_one, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    dlg.dismiss();
                    io.execute(() -> forwardPlainTextSelected(sel, text));
                });
        dlg.show();
    }

    /**
     * Each target is sent to separately, so one failure does not stop the others. Group targets
     * use the group API, and phones are normalized, falling back to the trimmed id. Example: three
     * targets with one failure show "forwarded 2"; only when all fail is the last error shown.
     */
    private void forwardPlainTextSelected(List<ContactItem> selection, String text) {
        if (selection == null || selection.isEmpty() || TextUtils.isEmpty(text)) {
            return;
        }
        int ok = 0;
        Exception last = null;
        for (ContactItem c : selection) {
            try {
                if (c.isGroupTarget) {
                    LansarelApi.sendGroupMessage(this, token, c.id, "text", text, null, null, null);
                } else {
                    String norm = LansarelApi.normalizePhone(c.id);
                    if (norm == null) {
                        norm = c.id.trim();
                    }
                    LansarelApi.sendMessage(this, token, norm, "text", text, null, null);
                }
                ok++;
            } catch (Exception e) {
                last = e;
            }
        }
        final int fok = ok;
        final Exception flast = last;
        runOnUiThread(
                () -> {
                    if (fok > 0) {
                        Toast.makeText(
                                        GroupChatActivity.this,
                                        getString(R.string.forward_done, fok),
                                        Toast.LENGTH_SHORT)
                                .show();
                    } else if (flast != null) {
                        Toast.makeText(GroupChatActivity.this, flast.getMessage(), Toast.LENGTH_LONG)
                                .show();
                    }
                });
    }

    private void showForwardMessageDialog(@NonNull List<ContactItem> contacts, @NonNull ChatMessage msg) {
        if (contacts.isEmpty()) {
            Toast.makeText(this, R.string.chat_no_contacts_to_send, Toast.LENGTH_SHORT).show();
            return;
        }
        View fv = getLayoutInflater().inflate(R.layout.dialog_forward_recipients, null);
        RecyclerView frv = fv.findViewById(R.id.rv_forward);
        frv.setLayoutManager(new LinearLayoutManager(this));
        ForwardPickAdapter adapter = new ForwardPickAdapter(contacts);
        frv.setAdapter(adapter);
        LansarelForwardDialogSearch.bind(fv, adapter);
        Button btnSend = fv.findViewById(R.id.btn_forward_send);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.chat_msg_forward)
                .setView(fv)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        btnSend.setOnClickListener(x -> {
            List<ContactItem> sel = adapter.getSelectedContacts();
            if (sel.isEmpty()) {
                Toast.makeText(this, R.string.forward_select_at_least_one, Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            io.execute(() -> forwardSelectedPrivate(sel, msg));
        });
        dialog.show();
    }

    /**
     * The type, caption, media URL and file name are resolved once for all targets. A text type is
     * sent without media fields, and other types carry the original media URL, so no upload
     * happens again.
     */
    private void forwardSelectedPrivate(@Nullable List<ContactItem> contacts, @Nullable ChatMessage msg) {
        if (msg == null || contacts == null || contacts.isEmpty()) return;
        String type = ChatAdapter.resolveForwardType(msg);
        String text = ChatAdapter.forwardCaption(msg);
        String mediaUrl = ChatAdapter.resolveForwardMediaUrl(msg);
        String fileName = ChatAdapter.resolveForwardFileName(msg, type);
        int sent = 0;
        Exception lastErr = null;
        for (ContactItem c : contacts) {
            try {
                if (c.isGroupTarget) {
                    if ("text".equals(type)) {
                        LansarelApi.sendGroupMessage(this, token, c.id, "text", text, null, null, null);
                    } else {
                        LansarelApi.sendGroupMessage(this, token, c.id, type, text, mediaUrl, fileName, null);
                    }
                } else {
                    String to = LansarelApi.normalizePhone(c.id);
                    if (to == null) to = c.id.trim();
                    if ("text".equals(type)) {
                        LansarelApi.sendMessage(this, token, to, "text", text, null, null);
                    } else {
                        LansarelApi.sendMessage(this, token, to, type, text, mediaUrl, fileName);
                    }
                }
                sent++;
            } catch (Exception ex) {
                lastErr = ex;
            }
        }
        int finalSent = sent;
        Exception finalErr = lastErr;
        runOnUiThread(() -> {
            if (finalSent > 0) {
                Toast.makeText(this, getString(R.string.forward_done, finalSent), Toast.LENGTH_SHORT).show();
            } else if (finalErr != null) {
                Toast.makeText(this, finalErr.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void copyToClipboard(@NonNull String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText("Lansarel", text));
        Toast.makeText(this, R.string.chat_msg_copied, Toast.LENGTH_SHORT).show();
    }

    private void speakChatText(@NonNull String text) {
        chatTts = speakChatText(this, chatTts, text);
    }

    /** Speaks text on tts; null makes the engine, which is returned for the caller to keep. */
    static TextToSpeech speakChatText(Context ctx, TextToSpeech tts, @NonNull String text) {
        if (TextUtils.isEmpty(text)) return tts;
        if (tts == null) {
            TextToSpeech[] made = new TextToSpeech[1];
            made[0] = new TextToSpeech(ctx, status -> {
                if (status == TextToSpeech.SUCCESS && made[0] != null) {
                    made[0].setLanguage(new Locale("ru", "RU"));
                    made[0].setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build());
                    made[0].speak(text, TextToSpeech.QUEUE_FLUSH, null, "gc_tts");
                } else {
                    Toast.makeText(ctx, R.string.chat_tts_failed, Toast.LENGTH_SHORT).show();
                }
            });
            return made[0];
        }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "gc_tts");
        return tts;
    }

    private void setPendingReplyFromMessage(@Nullable ChatMessage msg) {
        if (msg == null || TextUtils.isEmpty(msg.id)) return;
        pendingEditMessageId = null;
        pendingEditIsMediaCaption = false;
        pendingReplyMessageId = msg.id;
        pendingReplyPreview = buildReplyPreview(msg);
        updateReplyEditBar();
    }

    /**
     * Edit mode shows the bar without the preview or history button. Reply mode shows the "reply
     * to" preview and the history button. Otherwise the bar is hidden. Each state also updates the
     * submit buttons.
     */
    private void updateReplyEditBar() {
        if (replyBar == null || replyPreviewTv == null) return;
        if (!TextUtils.isEmpty(pendingEditMessageId)) {
            replyBar.setVisibility(View.VISIBLE);
            replyPreviewTv.setVisibility(View.GONE);
            if (btnReplyHistory != null) btnReplyHistory.setVisibility(View.GONE);
            refreshComposerSubmitButtons();
            return;
        }
        if (!TextUtils.isEmpty(pendingReplyMessageId)) {
            replyBar.setVisibility(View.VISIBLE);
            replyPreviewTv.setVisibility(View.VISIBLE);
            replyPreviewTv.setText(getString(R.string.chat_reply_to_prefix, pendingReplyPreview));
            if (btnReplyHistory != null) btnReplyHistory.setVisibility(View.VISIBLE);
            refreshComposerSubmitButtons();
            return;
        }
        replyBar.setVisibility(View.GONE);
        replyPreviewTv.setVisibility(View.VISIBLE);
        if (btnReplyHistory != null) btnReplyHistory.setVisibility(View.GONE);
        refreshComposerSubmitButtons();
    }

    /** Ввод: рост до 28% высоты экрана, со скроллом если текст длиннее; курсор не уезжает из видимой зоны. */
    private void bindChatInputAutosize(@Nullable EditText et) {
        if (et == null) return;
        float d = getResources().getDisplayMetrics().density;
        int minH = Math.round(44f * d);
        int maxH = Math.round(176f * d);
        int target = (int) (getResources().getDisplayMetrics().heightPixels * 0.28f);
        et.setMaxHeight(Math.max(Math.min(target, maxH), minH));
        et.setVerticalScrollBarEnabled(true);
        Runnable keepCursor = () -> {
            try {
                int sel = et.getSelectionEnd();
                if (sel < 0) sel = et.length();
                et.bringPointIntoView(sel);
            } catch (Exception ignored) { }
        };
        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                final int selStart = et.getSelectionStart();
                final int selEnd = et.getSelectionEnd();
                et.post(() -> {
                    ViewGroup.LayoutParams lp = et.getLayoutParams();
                    if (lp != null && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        et.setLayoutParams(lp);
                        et.requestLayout();
                    }
                    try {
                        int len = et.length();
                        int a = Math.max(0, Math.min(selStart, len));
                        int b = Math.max(0, Math.min(selEnd >= 0 ? selEnd : selStart, len));
                        if (et.getSelectionStart() != a || et.getSelectionEnd() != b) {
                            et.setSelection(a, b);
                        }
                        et.bringPointIntoView(b);
                    } catch (Exception ignored) {
                        et.post(keepCursor);
                    }
                });
            }
        });
        et.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                et.postDelayed(keepCursor, 120);
                et.postDelayed(keepCursor, 320);
            }
        });
        et.setOnClickListener(v -> et.post(keepCursor));
    }

    /** Режим редактирования: показываем «заменить», скрываем отправку и отложенную отправку. */
    private void refreshComposerSubmitButtons() {
        View btnSend = findViewById(R.id.btn_send);
        View btnReplace = findViewById(R.id.btn_replace);
        View btnDefer = findViewById(R.id.btn_defer_send);
        View splitSend = findViewById(R.id.chat_send_split);
        if (btnSend == null) return;
        boolean edit = !TextUtils.isEmpty(pendingEditMessageId);
        if (btnReplace != null) btnReplace.setVisibility(edit ? View.VISIBLE : View.GONE);
        if (splitSend != null) splitSend.setVisibility(edit ? View.GONE : View.VISIBLE);
        else btnSend.setVisibility(edit ? View.GONE : View.VISIBLE);
        if (btnDefer != null) btnDefer.setVisibility(edit ? View.GONE : View.VISIBLE);
        if (!edit) btnSend.setVisibility(View.VISIBLE);
    }

    private void clearPendingReply() {
        pendingReplyMessageId = null;
        pendingReplyPreview = null;
        updateReplyEditBar();
    }

    /**
     * The keyboard is hidden only when an edit was being cancelled. Cancelling a reply leaves the
     * keyboard as it was.
     */
    private void cancelReplyAndEditBar() {
        boolean wasEdit = !TextUtils.isEmpty(pendingEditMessageId);
        pendingReplyMessageId = null;
        pendingReplyPreview = null;
        pendingEditMessageId = null;
        pendingEditIsMediaCaption = false;
        updateReplyEditBar();
        if (wasEdit) hideChatSoftKeyboard();
    }

    @NonNull
    private String buildReplyPreview(@Nullable ChatMessage msg) {
        if (msg == null) return "";
        if (msg.text != null && !msg.text.trim().isEmpty()) {
            String t = msg.text.trim();
            return t.length() > 60 ? t.substring(0, 57) + "…" : t;
        }
        if (msg.type != null && msg.type.startsWith("video")) return getString(R.string.chat_reply_video);
        if (msg.type != null && msg.type.startsWith("image")) return getString(R.string.chat_reply_photo);
        if (msg.mediaUrl != null && !msg.mediaUrl.trim().isEmpty()) {
            String tp = msg.type != null ? msg.type : "";
            if ("video".equals(tp)) return getString(R.string.chat_reply_video);
            if ("image".equals(tp)) return getString(R.string.chat_reply_photo);
        }
        return getString(R.string.chat_reply_text);
    }

    /** Метаданные ответа ({@code reply}) для отправляемого сообщения, либо null, если ответа нет. */
    @Nullable
    private JSONObject makeReplyMetaIfAny() {
        if (TextUtils.isEmpty(pendingReplyMessageId)) return null;
        try {
            JSONObject root = new JSONObject();
            JSONObject rep = new JSONObject();
            rep.put("id", pendingReplyMessageId);
            rep.put("preview", pendingReplyPreview != null ? pendingReplyPreview : "");
            root.put("reply", rep);
            return root;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Searches in stages. First it looks in the adapter. Next it looks in the raw rows, where
     * hidden struck rows are shown again with the target kept, then hidden again after 4 s. Then
     * it asks the server for a page around the id. Finally it pages backward 50 rows at a time,
     * for up to 50 pages (2500 rows), from the oldest loaded id. With an empty adapter, the newest
     * page replaces the list instead.
     */
    private void jumpToRepliedGroupMessage(@Nullable String targetId) {
        if (TextUtils.isEmpty(targetId)) return;
        int idx = indexOfGroupMessageInAdapter(targetId);
        if (idx >= 0) {
            scrollToGroupMessageIndex(idx, targetId);
            return;
        }
        if (findInLoadedRaw(targetId) != null) {
            applyVisibleFromLoadedRaw(targetId);
            scheduleClearForceShowStruck();
            idx = indexOfGroupMessageInAdapter(targetId);
            if (idx >= 0) {
                scrollToGroupMessageIndex(idx, targetId);
                return;
            }
        }
        Toast.makeText(this, R.string.chat_reply_jump_loading, Toast.LENGTH_SHORT).show();
        io.execute(() -> {
            try {
                List<ChatMessage> aroundPage = LansarelApi.fetchGroupMessages(this, token, groupId, null, null, 50, targetId);
                if (aroundPage != null) {
                    boolean found = false;
                    for (ChatMessage m : aroundPage) {
                        if (m != null && targetId.equals(m.id)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        runOnUiThread(() -> {
                            applyStrikeActionsFromMessages(aroundPage);
                            prependLoadedRawMessages(aroundPage);
                            adapter.prependOlder(filterUiMessages(aroundPage, targetId));
                            int j = indexOfGroupMessageInAdapter(targetId);
                            if (j < 0 && findInLoadedRaw(targetId) != null) {
                                applyVisibleFromLoadedRaw(targetId);
                            }
                            scheduleClearForceShowStruck();
                            j = indexOfGroupMessageInAdapter(targetId);
                            if (j >= 0) scrollToGroupMessageIndex(j, targetId);
                        });
                        return;
                    }
                }
            } catch (Exception ignored) { }
            try {
                String before = null;
                if (!adapter.getItems().isEmpty()) {
                    before = adapter.getItems().get(0).id;
                }
                if (TextUtils.isEmpty(before)) {
                    List<ChatMessage> page0 = LansarelApi.fetchGroupMessages(this, token, groupId, null, null, 50);
                    runOnUiThread(() -> {
                        applyStrikeActionsFromMessages(page0);
                        replaceLoadedRawMessages(page0);
                        adapter.setItems(visibleGroupMessages(page0, targetId));
                        scheduleClearForceShowStruck();
                        int j = indexOfGroupMessageInAdapter(targetId);
                        if (j >= 0) scrollToGroupMessageIndex(j, targetId);
                        else Toast.makeText(this, R.string.chat_reply_jump_missing, Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                boolean foundInPage = false;
                for (int guard = 0; guard < 50; guard++) {
                    if (TextUtils.isEmpty(before)) break;
                    List<ChatMessage> page = LansarelApi.fetchGroupMessages(this, token, groupId, null, before, 50);
                    if (page == null || page.isEmpty()) break;
                    String nextBefore = page.get(0) != null ? page.get(0).id : null;
                    for (ChatMessage m : page) {
                        if (m != null && targetId.equals(m.id)) {
                            foundInPage = true;
                            break;
                        }
                    }
                    final List<ChatMessage> pageFinal = page;
                    // Each page is prepended on the UI thread, and the worker waits up to 8 s for
                    // that before fetching the next page, so pages are prepended oldest-last and
                    // do not race each other.
                    final CountDownLatch latch = new CountDownLatch(1);
                    runOnUiThread(() -> {
                        applyStrikeActionsFromMessages(pageFinal);
                        prependLoadedRawMessages(pageFinal);
                        adapter.prependOlder(filterUiMessages(pageFinal, targetId));
                        latch.countDown();
                    });
                    try {
                        latch.await(8, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    if (foundInPage) break;
                    // Paging stops when the target is found, the page is empty, the cursor
                    // repeats, or the page is shorter than 50, which means the oldest history was
                    // reached.
                    if (nextBefore == null || nextBefore.equals(before) || page.size() < 50) {
                        break;
                    }
                    before = nextBefore;
                }
                final boolean foundFinal = foundInPage;
                runOnUiThread(() -> {
                    int j = indexOfGroupMessageInAdapter(targetId);
                    if (j < 0 && findInLoadedRaw(targetId) != null) {
                        applyVisibleFromLoadedRaw(targetId);
                    }
                    scheduleClearForceShowStruck();
                    j = indexOfGroupMessageInAdapter(targetId);
                    if (foundFinal && j >= 0) scrollToGroupMessageIndex(j, targetId);
                    else Toast.makeText(this, R.string.chat_reply_jump_missing, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, R.string.chat_reply_jump_missing, Toast.LENGTH_SHORT).show());
            }
        });
    }

    private int indexOfGroupMessageInAdapter(String messageId) {
        if (TextUtils.isEmpty(messageId)) return -1;
        List<ChatMessage> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            ChatMessage m = items.get(i);
            if (m != null && messageId.equals(m.id)) return i;
        }
        return -1;
    }

    /**
     * The row lands 40 px from the edge and is highlighted for 2.5 s.
     */
    private void scrollToGroupMessageIndex(int index, String messageId) {
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(index, 40);
            adapter.setReturnHighlightMessageId(messageId);
            mainHandler.postDelayed(adapter::clearReturnHighlight, 2500);
        }
    }

    private void startCameraPhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 701);
            return;
        }
        launchCameraPhotoPreferred();
    }

    /**
     * Only the missing permissions are requested, under code 702. onRequestPermissionsResult then
     * starts the camera only if every one was granted.
     */
    private void startCameraVideo() {
        ArrayList<String> need = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!need.isEmpty()) {
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), 702);
            return;
        }
        launchCameraVideoPreferred();
    }

    /**
     * From API 26 the in-app camera activity is used: mode 0 records video and mode 1 takes
     * photos. Older devices use the system capture intent with a FileProvider file.
     */
    private void launchCameraVideoPreferred() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent(this, ChatCameraVideoActivity.class);
            i.putExtra("chat_cam_capture_mode", 0);
            recordInlineVideo.launch(i);
        } else {
            launchCameraVideoInner();
        }
    }
    private void launchCameraPhotoPreferred() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent(this, ChatCameraVideoActivity.class);
            i.putExtra("chat_cam_capture_mode", 1);
            recordInlineVideo.launch(i);
        } else {
            launchCameraPhotoInner();
        }
    }
    /**
     * The attendance bar appears only in groups whose name marks them for attendance. Members who
     * can neither mark nor administer still get the HUD and period auto-close, without buttons.
     * Start and Finish are exclusive, based on the locally stored pending start. A disabled button
     * is dimmed to 0.45. Each click checks again and rewires when the stored state changed.
     */
    private void wireAttendanceButtons() {
        View bar = findViewById(R.id.attendance_buttons_bar);
        View start = findViewById(R.id.btn_attendance_start);
        View finish = findViewById(R.id.btn_attendance_finish);
        View newMonth = findViewById(R.id.btn_attendance_new_month);
        if (bar == null) return;
        boolean isAttendanceGroup = AttendanceStampHelper.isAttendanceGroupName(groupDisplayName);
        bar.setVisibility(isAttendanceGroup ? View.VISIBLE : View.GONE);
        if (!isAttendanceGroup) {
            return;
        }
        LansarelGroupsPrefs.LocalGroup lg = LansarelGroupsPrefs.findById(this, groupId);
        List<String> members = lg != null ? lg.memberPhonesNormalized : Collections.<String>emptyList();
        ArrayList<String> trackers = AttendanceStampHelper.resolveTrackers(
                this,
                groupId,
                groupDisplayName,
                members,
                lg != null ? lg.founderPhoneNormalized : null);
        boolean allowMark = AttendanceStampHelper.canMarkAttendance(groupDisplayName, trackers, members, myPhone);
        boolean isAdmin = SessionPrefs.isAdmin(this);
        if (!allowMark && !isAdmin) {
            bar.setVisibility(View.GONE);
            ensureAttendanceShiftHud();
            maybeAutoCloseAttendancePeriod();
            refreshAttendanceShiftHud(true);
            return;
        }

        if (start != null) start.setVisibility(allowMark ? View.VISIBLE : View.GONE);
        if (finish != null) finish.setVisibility(allowMark ? View.VISIBLE : View.GONE);
        if (newMonth != null) {
            newMonth.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
            newMonth.setOnClickListener(v -> {
                if (!SessionPrefs.isAdmin(this)) {
                    Toast.makeText(this, R.string.attendance_new_month_admin_only, Toast.LENGTH_SHORT).show();
                    return;
                }
                confirmAttendanceNewMonthStep1();
            });
        }

        boolean hasStart = AttendanceSessionPrefs.hasPendingStart(this, groupId, myPhone);
        if (finish != null) {
            finish.setEnabled(hasStart);
            finish.setAlpha(hasStart ? 1f : 0.45f);
            finish.setOnClickListener(v -> {
                if (!AttendanceSessionPrefs.hasPendingStart(this, groupId, myPhone)) {
                    Toast.makeText(this, R.string.attendance_need_start_first, Toast.LENGTH_SHORT).show();
                    wireAttendanceButtons();
                    return;
                }
                launchAttendanceCamera("finish");
            });
        }
        if (start != null) {
            start.setEnabled(!hasStart);
            start.setAlpha(hasStart ? 0.45f : 1f);
            start.setOnClickListener(v -> {
                if (AttendanceSessionPrefs.hasPendingStart(this, groupId, myPhone)) {
                    Toast.makeText(this, R.string.attendance_need_finish_first, Toast.LENGTH_SHORT).show();
                    wireAttendanceButtons();
                    return;
                }
                launchAttendanceCamera("start");
            });
        }
        ensureAttendanceShiftHud();
        maybeAutoCloseAttendancePeriod();
        refreshAttendanceShiftHud(true);
    }

    /**
     * Авто-закрытие периода: если момент авто-закрытия уже прошёл и в prefs нет пометки
     * для текущего auto-close периода, помечаем его как закрытый.
     * Админ закрывает период с новым periodEndDay = последняя среда,
     * остальные только локально сбрасывают часы месяца.
     */
    private void maybeAutoCloseAttendancePeriod() {
        if (!AttendanceStampHelper.isAttendanceGroupName(groupDisplayName)) return;
        if (TextUtils.isEmpty(groupId)) return;
        long now = System.currentTimeMillis();
        if (!AttendanceWorkPeriod.isPastAutoClose(now)) return;
        String key = AttendanceWorkPeriod.autoClosePeriodKey(now);
        if (AttendanceSessionPrefs.wasAutoClosed(this, groupId, key)) return;
        // Помечаем как «автоматика сработала» чтобы не повторять.
        AttendanceSessionPrefs.markAutoClosed(this, groupId, key);
        if (SessionPrefs.isAdmin(this) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(groupId)) {
            // Админ закрывает период; новый periodEndDay — последняя среда.
            pendingNewMonthEndDay = AttendanceWorkPeriod.lastWednesdayDayKey(now);
            closeAttendanceMonth();
        } else {
            // Не-админ: только локально сбрасываем часы месяца для группы.
            AttendanceSessionPrefs.resetMonthHoursForGroup(this, groupId);
        }
    }

    /**
     * View lookups are repeated until found. The panel buttons are wired once. The all-months
     * switch flips a static flag in AttendanceCalendarUi, so it also affects other screens that
     * read it. The detail switch always turns simple mode off.
     */
    private void ensureAttendanceShiftHud() {
        if (attendanceHudsHost == null) {
            attendanceHudsHost = findViewById(R.id.attendance_huds_host);
        }
        if (attendanceShiftHud == null) {
            attendanceShiftHud = findViewById(R.id.attendance_shift_hud);
            attendanceShiftHudIcon = findViewById(R.id.attendance_shift_hud_icon);
            attendanceShiftHudHms = findViewById(R.id.attendance_shift_hud_hms);
            attendanceShiftHudDay = findViewById(R.id.attendance_shift_hud_day);
            attendanceShiftHudTotal = findViewById(R.id.attendance_shift_hud_total);
        }
        if (attendanceHudDragBound) {
            return;
        }
        attendanceHudDragBound = true;
        View back = findViewById(R.id.attendance_times_back);
        if (back != null) {
            back.setOnClickListener(v -> hideAttendanceTimesPanel());
        }
        Button allMonthsBtn = findViewById(R.id.attendance_times_all_months_btn);
        if (allMonthsBtn != null) {
            allMonthsBtn.setOnClickListener(v -> {
                AttendanceCalendarUi.showAllMonths = !AttendanceCalendarUi.showAllMonths;
                if (!TextUtils.isEmpty(attendanceTimesPhone)) {
                    showAttendanceTimesPanelFor(attendanceTimesPhone);
                }
            });
        }
        Button modeBtn = findViewById(R.id.attendance_times_mode_btn);
        if (modeBtn != null) {
            modeBtn.setOnClickListener(v -> {
                attendanceTimesDetailed = !attendanceTimesDetailed;
                attendanceTimesSimple = false;
                if (!TextUtils.isEmpty(attendanceTimesPhone)) {
                    showAttendanceTimesPanelFor(attendanceTimesPhone);
                }
            });
        }
        Button simpleBtn = findViewById(R.id.attendance_times_simple_btn);
        if (simpleBtn != null) {
            simpleBtn.setOnClickListener(v -> {
                attendanceTimesSimple = !attendanceTimesSimple;
                if (!TextUtils.isEmpty(attendanceTimesPhone)) {
                    showAttendanceTimesPanelFor(attendanceTimesPhone);
                }
            });
        }
        View gotoSettings = findViewById(R.id.attendance_times_goto_settings);
        if (gotoSettings != null) {
            gotoSettings.setOnClickListener(v -> {
                Intent i = new Intent(this, SettingsActivity.class);
                i.putExtra("highlight_att_everywhere", true);
                startActivity(i);
            });
        }
    }

    /**
     * Closing the panel stops its live tick, forgets the member, and rebuilds the per-chat or
     * global HUD.
     */
    private void hideAttendanceTimesPanel() {
        attendanceTimesLiveRunning = false;
        attendanceHudHandler.removeCallbacks(attendanceTimesTick);
        View panel = findViewById(R.id.attendance_times_panel);
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
        attendanceTimesPhone = null;
        refreshAttendanceShiftHud(true);
        try {
            AttendanceGlobalHud.bind(this);
        } catch (Exception ignored) {
        }
    }

    private void showAttendanceTimesPanel() {
        showAttendanceTimesPanelFor(myPhone);
    }

    /**
     * Builds the member's sessions. It takes rows from chat, adds saved history rows whose exact
     * start and end are not already present, and for a running shift with no chat row adds a live
     * row ending now. For the user's own phone, the local month total replaces the computed one
     * when no shift is running and the local total is larger.
     */
    private void showAttendanceTimesPanelFor(String phone) {
        View panel = findViewById(R.id.attendance_times_panel);
        TableLayout table = findViewById(R.id.attendance_times_table);
        TextView monthTotal = findViewById(R.id.attendance_times_month_total);
        TextView memberLabel = findViewById(R.id.attendance_times_member);
        Button modeBtn = findViewById(R.id.attendance_times_mode_btn);
        Button simpleBtn = findViewById(R.id.attendance_times_simple_btn);
        if (panel == null || table == null) {
            return;
        }
        String target = !TextUtils.isEmpty(phone) ? phone : (myPhone != null ? myPhone : "");
        String normalized = LansarelApi.normalizePhone(target);
        String norm = normalized != null ? normalized : target;
        attendanceTimesPhone = norm;
        importAttendanceSessionsFromChat();
        List<ChatMessage> chatMessages = attendanceChatMessages();
        AttendanceSessionPrefs.applyPeriodEndDaysFromMessages(this, groupId, chatMessages);
        AttendanceChatAggregator.MemberState state =
                AttendanceChatAggregator.buildMemberState(chatMessages, norm);
        List<AttendanceSessionPrefs.SessionRow> sessions =
                new ArrayList<>(state.sessionsWithLive());
        List<AttendanceSessionPrefs.SessionRow> saved = AttendanceSessionPrefs.loadSessionHistory(this, groupId, norm);
        for (AttendanceSessionPrefs.SessionRow row : saved) {
            boolean dup = false;
            for (AttendanceSessionPrefs.SessionRow existing : sessions) {
                if (existing.startMs == row.startMs && existing.endMs == row.endMs) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                sessions.add(row);
            }
        }
        if (AttendanceSessionPrefs.hasPendingStart(this, groupId, norm)
                && state.pendingStartMs <= 0L) {
            long ps = AttendanceSessionPrefs.getPendingStartMs(this, groupId, norm);
            long pe = System.currentTimeMillis();
            sessions.add(new AttendanceSessionPrefs.SessionRow(
                    ps, pe, AttendanceSessionPrefs.hoursBetween(ps, pe)));
        }
        List<AttendanceSessionPrefs.DayTotal> days = AttendanceSessionPrefs.aggregateByDay(sessions);
        Map<String, List<AttendanceSessionPrefs.SessionRow>> byDay =
                AttendanceChatAggregator.sessionsByDay(sessions);
        double monthHours = AttendanceSessionPrefs.sumHours(sessions);
        if (norm.equals(LansarelApi.normalizePhone(myPhone != null ? myPhone : ""))) {
            double prefMonth = AttendanceSessionPrefs.getMonthHours(this, groupId, myPhone);
            if (!AttendanceSessionPrefs.hasPendingStart(this, groupId, myPhone)
                    && prefMonth > monthHours) {
                monthHours = prefMonth;
            }
        }
        String displayName = attendanceDisplayName(norm);
        if (memberLabel != null) {
            memberLabel.setText(getString(R.string.attendance_times_member_fmt, displayName));
        }

        // ====== Календарь с закрытыми периодами ======
        AttendanceWorkPeriod.BoundarySplit calSplit = attendanceBoundarySplitOrNull();
        // Берём все periodEndDay из сообщений и добавляем prevPeriodEndDay,
        // если он раньше текущего и ещё не в списке.
        String calCurrentPed = calSplit != null ? calSplit.periodEndDay : null;
        List<String> calPeriodEnds =
                AttendanceCalendarUi.collectPeriodEndsAsc(chatMessages, calCurrentPed);
        String calPrev = AttendanceSessionPrefs.getPrevPeriodEndDay(this, groupId);
        // The previous period end is added only when it is earlier than the current end and not
        // already listed. The list is sorted again so closed bands stay in order.
        if (!TextUtils.isEmpty(calPrev)
                && (calSplit == null || calPrev.compareTo(calSplit.periodEndDay) < 0)
                && !calPeriodEnds.contains(calPrev)) {
            calPeriodEnds.add(calPrev);
            java.util.Collections.sort(calPeriodEnds);
        }
        List<AttendanceCalendarUi.ClosedBand> closedBands =
                AttendanceCalendarUi.buildClosedBands(calPeriodEnds);
        LinearLayout calHost = findViewById(R.id.attendance_times_cal_host);
        LinearLayout calClosedList = findViewById(R.id.attendance_times_closed_list);
        AttendanceCalendarUi.bind(this, calHost, calClosedList, sessions, closedBands, calSplit);
        AttendanceCalendarUi.wirePinchZoom(
                findViewById(R.id.attendance_times_cal_zoom_wrap), calHost);

        // Шапка итогов
        if (monthTotal != null) {
            // With a period boundary, the header compares hours since the current period started
            // with its planned hours. Without one, it sums this calendar month's days, using the
            // whole session total when that sum is zero.
            if (calSplit != null) {
                double inCurrent = AttendanceWorkPeriod.hoursInRange(
                        sessions, calSplit.currentStartMs, System.currentTimeMillis());
                double planned = calSplit.currentPlannedHours;
                monthTotal.setText(getString(R.string.attendance_times_month_total_row_fmt,
                        AttendanceSessionPrefs.formatHours(inCurrent),
                        AttendanceSessionPrefs.formatHours(planned)));
            } else {
                java.util.Calendar nowC = java.util.Calendar.getInstance();
                double plannedNow = AttendanceWorkPeriod.plannedHoursInCalendarMonth(
                        nowC.get(java.util.Calendar.YEAR), nowC.get(java.util.Calendar.MONTH));
                String curMonthKey = String.format(java.util.Locale.US, "%04d%02d",
                        nowC.get(java.util.Calendar.YEAR), nowC.get(java.util.Calendar.MONTH) + 1);
                double h = 0;
                for (AttendanceSessionPrefs.DayTotal dt : days) {
                    String mk = AttendanceWorkPeriod.calendarMonthKeyFromDayKey(dt.dayKey);
                    if (curMonthKey.equals(mk)) h += Math.max(0, dt.hours);
                }
                // Если за текущий месяц часов нет — берём итог месяца.
                if (h <= 0) h = monthHours;
                monthTotal.setText(getString(R.string.attendance_times_month_total_row_fmt,
                        AttendanceSessionPrefs.formatHours(h),
                        AttendanceSessionPrefs.formatHours(plannedNow)));
            }
        }

        // Кнопка «Вся история / Текущий период»
        Button allMonthsBtn = findViewById(R.id.attendance_times_all_months_btn);
        if (allMonthsBtn != null) {
            allMonthsBtn.setText(AttendanceCalendarUi.showAllMonths
                    ? R.string.attendance_times_only_current
                    : R.string.attendance_times_all_months);
        }

        if (modeBtn != null) {
            modeBtn.setVisibility(attendanceTimesSimple ? View.GONE : View.VISIBLE);
            modeBtn.setText(
                    attendanceTimesDetailed
                            ? R.string.attendance_times_mode_brief
                            : R.string.attendance_times_mode_detail);
        }
        if (simpleBtn != null) {
            simpleBtn.setText(attendanceTimesSimple
                    ? R.string.attendance_times_mode_simple_off
                    : R.string.attendance_times_mode_simple);
        }
        table.removeAllViews();
        // Simple mode draws only the summary blocks and never starts the live tick.
        if (attendanceTimesSimple) {
            AttendanceWorkPeriod.BoundarySplit simpleSplit = calSplit;
            paintAttendanceSimpleSummary(table, sessions, simpleSplit, closedBands);
            bindAttendanceTimesFooter(sessions, simpleSplit);
            if (attendanceHudsHost != null) {
                attendanceHudsHost.setVisibility(View.GONE);
            }
            try {
                AttendanceGlobalHud.hide(this);
            } catch (Exception ignored) {
            }
            panel.setVisibility(View.VISIBLE);
            panel.bringToFront();
            attendanceHudHandler.removeCallbacks(attendanceTimesTick);
            return;
        }
        TableRow header = new TableRow(this);
        header.addView(attendanceTimesCell(getString(R.string.attendance_times_col_date), true));
        header.addView(attendanceTimesCell(getString(R.string.attendance_times_col_hours), true));
        header.addView(attendanceTimesCell(getString(R.string.attendance_times_col_sessions), true));
        table.addView(header);
        // Фильтруем дни по выбранному диапазону календаря.
        // - «Текущий период»: только дни текущего периода.
        // - «Вся история»: все дни.
        AttendanceWorkPeriod.BoundarySplit filterSplit = calSplit;
        // Unless the all-history mode is on, day rows are limited to the current period.
        // Closed-period tints are also shown only in the all-history mode.
        if (!AttendanceCalendarUi.showAllMonths && filterSplit != null) {
            List<AttendanceSessionPrefs.DayTotal> filtered = new ArrayList<>();
            for (AttendanceSessionPrefs.DayTotal dt : days) {
                if (AttendanceCalendarUi.dayInCurrentPeriod(dt.dayKey, filterSplit)) {
                    filtered.add(dt);
                }
            }
            days = filtered;
        }
        if (days.isEmpty()) {
            // Пустой текущий период — строка-заглушка, затем строки границ периодов.
            TableRow empty = new TableRow(this);
            TextView cell = attendanceTimesCell(getString(R.string.attendance_times_empty_current), false);
            TableRow.LayoutParams lp = new TableRow.LayoutParams();
            lp.span = 3;
            cell.setLayoutParams(lp);
            empty.addView(cell);
            table.addView(empty);
            if (filterSplit != null) appendAttendanceBoundaryRows(table, sessions, filterSplit, closedBands);
        } else {
            long runStart = state.isRunning() ? state.pendingStartMs : 0L;
            if (runStart <= 0L && AttendanceSessionPrefs.hasPendingStart(this, groupId, norm)) {
                runStart = AttendanceSessionPrefs.getPendingStartMs(this, groupId, norm);
            }
            attendanceTimesLiveRunning = runStart > 0L;
            final boolean liveOnThisPanel = attendanceTimesLiveRunning;
            final long nowMs = System.currentTimeMillis();
            final java.text.SimpleDateFormat timeFmt =
                    new java.text.SimpleDateFormat("HH:mm", Locale.getDefault());
            final java.text.SimpleDateFormat timeFmtLive =
                    new java.text.SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            final String todayKey = new java.text.SimpleDateFormat("yyyyMMdd", Locale.US)
                    .format(new Date(nowMs));
            // Группировка по календарному месяцу: когда переходим в новый month —
            // вставляем строку с итогом часов по сравнению с планом за прошлый month.
            boolean multiWindow = filterSplit != null;
            double accumHoursForMonth = 0;
            String lastMonthKeyDays = "";
            for (int i = 0; i < days.size(); i++) {
                AttendanceSessionPrefs.DayTotal dt = days.get(i);
                String mk = AttendanceWorkPeriod.calendarMonthKeyFromDayKey(dt.dayKey);
                // Without a period boundary, a month-subtotal row is inserted each time the month
                // key changes. Example: days in one month, then the next; a total row for the
                // earlier month goes in before the first day of the later one, and the last month
                // gets its row after the loop.
                if (!multiWindow && !TextUtils.isEmpty(lastMonthKeyDays)
                        && !lastMonthKeyDays.equals(mk)) {
                    int oy = AttendanceWorkPeriod.yearFromMonthKey(lastMonthKeyDays);
                    int om = AttendanceWorkPeriod.month0FromMonthKey(lastMonthKeyDays);
                    double plan = AttendanceWorkPeriod.plannedHoursInCalendarMonth(oy, om);
                    table.addView(attendanceMonthTotalRow(accumHoursForMonth, plan));
                    accumHoursForMonth = 0;
                }
                lastMonthKeyDays = mk;
                accumHoursForMonth += Math.max(0, dt.hours);
                TableRow dayRow = new TableRow(this);
                String dayLabel = dt.dayLabel;
                AttendanceCalendarUi.DayTint dayTint =
                        AttendanceCalendarUi.tintForDay(dt.dayKey, closedBands, filterSplit);
                // Окраску закрытых периодов показываем только в режиме «Вся история».
                if (dayTint != null && dayTint.isClosed() && !AttendanceCalendarUi.showAllMonths) {
                    dayTint = null;
                }
                if (dayTint != null) {
                    if (dayTint.isClosed()) {
                        dayLabel = dayLabel +
                                getString(R.string.attendance_times_period_closed_tag,
                                        dayTint.closedIdx + 1);
                    } else {
                        dayLabel = dayLabel + getString(R.string.attendance_times_period_current_tag);
                    }
                    dayRow.setBackgroundColor(dayTint.bg);
                }
                if (liveOnThisPanel && todayKey.equals(dt.dayKey)) {
                    dayLabel = dayLabel + "\n" + getString(R.string.attendance_times_running_row);
                }
                TextView c1 = attendanceTimesCell(dayLabel, false);
                TextView c2 = attendanceTimesCell(AttendanceSessionPrefs.formatHours(dt.hours), false);
                TextView c3 = attendanceTimesCell(String.valueOf(dt.sessions), false);
                if (dayTint != null) {
                    c1.setTextColor(dayTint.fg);
                    c2.setTextColor(dayTint.fg);
                    c3.setTextColor(dayTint.fg);
                }
                dayRow.addView(c1);
                dayRow.addView(c2);
                dayRow.addView(c3);
                final boolean expanded = attendanceTimesDetailed
                        || Boolean.TRUE.equals(attendanceDayExpanded.get(dt.dayKey));
                final String expandDayKey = dt.dayKey;
                final String pnAttendance = norm;
                dayRow.setOnClickListener(v -> {
                    boolean open = Boolean.TRUE.equals(attendanceDayExpanded.get(expandDayKey));
                    attendanceDayExpanded.put(expandDayKey, !open);
                    showAttendanceTimesPanelFor(pnAttendance);
                });
                table.addView(dayRow);
                if (expanded) {
                    List<AttendanceSessionPrefs.SessionRow> dayRows = byDay.get(dt.dayKey);
                    if (dayRows != null) {
                        for (AttendanceSessionPrefs.SessionRow sr : dayRows) {
                            TableRow ivRow = new TableRow(this);
                            // The synthetic live row ends at the panel's build time, so a session
                            // counts as live when its end is within 2.5 s of now. Its end then
                            // shows seconds, and its hours are recomputed.
                            boolean isLive = liveOnThisPanel && todayKey.equals(dt.dayKey)
                                    && Math.abs(sr.endMs - nowMs) < 2500;
                            long endMs = isLive ? nowMs : sr.endMs;
                            String endLabel = isLive
                                    ? timeFmtLive.format(new Date(endMs))
                                    : timeFmt.format(new Date(sr.endMs));
                            double segH = isLive
                                    ? AttendanceSessionPrefs.hoursBetween(sr.startMs, endMs)
                                    : sr.hours;
                            TextView ivCell = attendanceTimesCell(getString(
                                    R.string.attendance_times_interval_fmt,
                                    timeFmt.format(new Date(sr.startMs)),
                                    endLabel,
                                    AttendanceSessionPrefs.formatHours(segH)), false);
                            ivCell.setTextSize(11f);
                            ivCell.setTextColor(isLive ? 0xFF1565C0 : 0xFF455A64);
                            TableRow.LayoutParams ivCellSpan = new TableRow.LayoutParams();
                            ivCellSpan.span = 3;
                            ivCell.setLayoutParams(ivCellSpan);
                            ivRow.addView(ivCell);
                            table.addView(ivRow);
                        }
                    }
                    TableRow barRow = new TableRow(this);
                    TableRow.LayoutParams barSpan = new TableRow.LayoutParams();
                    barSpan.span = 3;
                    LinearLayout barWrap = new LinearLayout(this);
                    barWrap.setOrientation(LinearLayout.VERTICAL);
                    barWrap.setPadding(dp(8), dp(2), dp(8), dp(8));
                    barWrap.setLayoutParams(barSpan);
                    TextView barLabel = new TextView(this);
                    barLabel.setText(getString(R.string.attendance_times_day_hours_fmt,
                            AttendanceSessionPrefs.formatHours(dt.hours)));
                    barLabel.setTextSize(11f);
                    barLabel.setTextColor(0xFF0D47A1);
                    barWrap.addView(barLabel);
                    barWrap.addView(buildAttendanceDayHoursBar(dt.hours));
                    barRow.addView(barWrap);
                    table.addView(barRow);
                }
            }
            // Финальные строки: границы периодов или итог последнего месяца
            if (multiWindow) {
                appendAttendanceBoundaryRows(table, sessions, filterSplit, closedBands);
            } else if (!TextUtils.isEmpty(lastMonthKeyDays)) {
                int oy = AttendanceWorkPeriod.yearFromMonthKey(lastMonthKeyDays);
                int om = AttendanceWorkPeriod.month0FromMonthKey(lastMonthKeyDays);
                double plan = AttendanceWorkPeriod.plannedHoursInCalendarMonth(oy, om);
                table.addView(attendanceMonthTotalRow(accumHoursForMonth, plan));
            }
        }
        bindAttendanceTimesFooter(sessions, filterSplit);
        if (attendanceHudsHost != null) {
            attendanceHudsHost.setVisibility(View.GONE);
        }
        try {
            AttendanceGlobalHud.hide(this);
        } catch (Exception ignored) {
        }
        panel.setVisibility(View.VISIBLE);
        panel.bringToFront();
        attendanceHudHandler.removeCallbacks(attendanceTimesTick);
        if (attendanceTimesLiveRunning) {
            attendanceHudHandler.postDelayed(attendanceTimesTick, 1000);
        }
    }

    /**
     * The scale is max(14 h, hours). The green fill covers hours divided by scale, and a marker
     * sits at 8 h. Example: width 700 and 6 h give a 300 px fill and a marker at 400; 20 h fills
     * all 700 and moves the marker to 280. The marker is clamped inside the bar.
     */
    private View buildAttendanceDayHoursBar(double hours) {
        FrameLayout bar = new FrameLayout(this);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(16));
        bar.setLayoutParams(barLp);
        bar.setBackgroundColor(0xFFECEFF1);
        final View fill = new View(this);
        fill.setBackgroundColor(0xFF43A047);
        final View marker = new View(this);
        marker.setBackgroundColor(0xFF1565C0);
        bar.addView(fill);
        bar.addView(marker);
        final double hWork = Math.max(0, hours);
        bar.post(() -> {
            int w = bar.getWidth();
            double max = Math.max(14.0, hWork);
            double scale = max > 0 ? max : 14.0;
            int fillW = Math.max(0, (int) Math.round((hWork / scale) * w));
            fill.setLayoutParams(new FrameLayout.LayoutParams(fillW, ViewGroup.LayoutParams.MATCH_PARENT));
            // Маркер на отметке 8 часов
            int mx = (int) Math.round((8.0 / scale) * w);
            FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(dp(2),
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mlp.leftMargin = Math.max(0, Math.min(w - dp(2), mx));
            marker.setLayoutParams(mlp);
        });
        return bar;
    }

    /**
     * With a boundary, the footer uses the current period of the split; without one, it uses the
     * period for now. Both bars scale to the larger of plan and fact, or to 8 when both are zero.
     * Example: plan 160, fact 120 on an 800 px track gives bars of 800 and 600 px.
     */
    private void bindAttendanceTimesFooter(
            List<AttendanceSessionPrefs.SessionRow> sessions,
            AttendanceWorkPeriod.BoundarySplit freshSplit) {
        TextView periodInfo = findViewById(R.id.attendance_times_period_info);
        TextView planInfo = findViewById(R.id.attendance_times_plan_info);
        View planBar = findViewById(R.id.attendance_times_bar_plan);
        View actualBar = findViewById(R.id.attendance_times_bar_actual);
        long now = System.currentTimeMillis();
        String rangeLabel;
        int planDays;
        double planHours;
        long curStart;
        if (freshSplit != null) {
            rangeLabel = freshSplit.formatCurrentRange();
            planDays = freshSplit.currentPlannedDays;
            planHours = freshSplit.currentPlannedHours;
            curStart = freshSplit.currentStartMs;
        } else {
            AttendanceWorkPeriod p = AttendanceWorkPeriod.forNow();
            rangeLabel = p.formatRangeLabel();
            planDays = p.plannedWorkDays;
            planHours = p.plannedHours;
            curStart = p.startMsInclusive;
        }
        double fact = AttendanceWorkPeriod.hoursInRange(sessions, curStart, now);
        int factDays = AttendanceWorkPeriod.workDaysFactInRange(sessions, curStart, now);
        if (periodInfo != null) {
            periodInfo.setText(getString(R.string.attendance_times_period_current_fmt,
                    rangeLabel, planDays, AttendanceSessionPrefs.formatHours(fact)));
        }
        if (planInfo != null) {
            planInfo.setText(getString(R.string.attendance_times_plan_fmt,
                    planDays,
                    AttendanceSessionPrefs.formatHours(planHours),
                    factDays,
                    AttendanceSessionPrefs.formatHours(fact)));
        }
        if (actualBar != null && planBar != null) {
            double maxScale = Math.max(planHours, fact);
            if (maxScale <= 0.0) {
                maxScale = 8.0;
            }
            final double scale = maxScale;
            final double pf = planHours;
            final double af = fact;
            final View parent = (View) planBar.getParent();
            parent.post(() -> {
                int trackW = parent.getWidth();
                ViewGroup.LayoutParams pb = planBar.getLayoutParams();
                pb.width = Math.max(0, Math.min(trackW, (int) Math.round(pf / scale * trackW)));
                planBar.setLayoutParams(pb);
                ViewGroup.LayoutParams ab = actualBar.getLayoutParams();
                ab.width = Math.max(0, Math.min(trackW, (int) Math.round(trackW * (af / scale))));
                actualBar.setLayoutParams(ab);
            });
        }
    }

    /**
     * A bold full-width row that formats its two hour values into the month-total string.
     */
    private TableRow attendanceMonthTotalRow(double planHours, double factHours) {
        TableRow row = new TableRow(this);
        TextView cell = attendanceTimesCell(getString(R.string.attendance_times_month_total_row_fmt,
                AttendanceSessionPrefs.formatHours(planHours),
                AttendanceSessionPrefs.formatHours(factHours)), false);
        cell.setTypeface(cell.getTypeface(), android.graphics.Typeface.BOLD);
        cell.setTextColor(0xFF1B5E20);
        cell.setBackgroundColor(0xFFE8F5E9);
        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        lp.span = 3;
        cell.setLayoutParams(lp);
        row.addView(cell);
        return row;
    }

    /**
     * Null when no period end day is stored for the group. Callers then fall back to calendar
     * months.
     */
    private AttendanceWorkPeriod.BoundarySplit attendanceBoundarySplitOrNull() {
        String pe = AttendanceSessionPrefs.getPeriodEndDay(this, groupId);
        if (TextUtils.isEmpty(pe)) {
            return null;
        }
        String pp = AttendanceSessionPrefs.getPrevPeriodEndDay(this, groupId);
        return AttendanceWorkPeriod.splitFromPeriodEnd(pe, TextUtils.isEmpty(pp) ? null : pp, System.currentTimeMillis());
    }

    private void paintAttendanceSimpleSummary(
            TableLayout rows,
            List<AttendanceSessionPrefs.SessionRow> sessions,
            AttendanceWorkPeriod.BoundarySplit s,
            List<AttendanceCalendarUi.ClosedBand> closed) {
        if (s == null) {
            TableRow hintRow = new TableRow(this);
            TextView hint = attendanceTimesCell(getString(R.string.attendance_times_no_boundary), false);
            TableRow.LayoutParams hintLp = new TableRow.LayoutParams();
            hintLp.span = 3;
            hint.setLayoutParams(hintLp);
            hintRow.addView(hint);
            rows.addView(hintRow);
            return;
        }
        appendAttendanceBoundaryRows(rows, sessions, s, closed);
    }

    /**
     * The current-period block is always added. Closed periods follow only in all-history mode,
     * newest first. Each has planned hours of its work days times 8, so 21 work days give 168 h.
     * Without calendar bands, the split's single closed range is shown instead.
     */
    private void appendAttendanceBoundaryRows(
            TableLayout rows,
            List<AttendanceSessionPrefs.SessionRow> sessions,
            AttendanceWorkPeriod.BoundarySplit s,
            List<AttendanceCalendarUi.ClosedBand> closed) {
        long now = System.currentTimeMillis();
        double fCur = AttendanceWorkPeriod.hoursInRange(sessions, s.currentStartMs, now);
        int dCur = AttendanceWorkPeriod.workDaysFactInRange(sessions, s.currentStartMs, now);
        rows.addView(attendanceSplitBlockRow(
                getString(R.string.attendance_times_current_title),
                s.formatCurrentRange(),
                dCur,
                fCur,
                s.currentPlannedDays,
                s.currentPlannedHours,
                0xFFBBDEFB,
                0xFF0D47A1));
        if (!AttendanceCalendarUi.showAllMonths) {
            return;
        }
        if (closed != null && !closed.isEmpty()) {
            for (int i = closed.size() - 1; i >= 0; i--) {
                AttendanceCalendarUi.ClosedBand b = closed.get(i);
                double f = AttendanceWorkPeriod.hoursInRange(sessions, b.startMs, b.endMs);
                int dFact = AttendanceWorkPeriod.workDaysFactInRange(sessions, b.startMs, b.endMs);
                int pd = AttendanceWorkPeriod.workDaysInclusive(b.startMs, b.endMs);
                double ph = pd * 8.0;
                rows.addView(attendanceSplitBlockRow(
                        getString(R.string.attendance_times_closed_n_title, i + 1),
                        b.rangeLabel,
                        dFact,
                        f,
                        pd,
                        ph,
                        b.bg,
                        b.fg));
            }
            return;
        }
        double fClosed = AttendanceWorkPeriod.hoursInRange(sessions, s.closedStartMs, s.closedEndMs);
        int dClosed = AttendanceWorkPeriod.workDaysFactInRange(sessions, s.closedStartMs, s.closedEndMs);
        rows.addView(attendanceSplitBlockRow(
                getString(R.string.attendance_times_closed_title),
                s.formatClosedRange(),
                dClosed,
                fClosed,
                s.closedPlannedDays,
                s.closedPlannedHours,
                0xFFE8F5E9,
                0xFF1B5E20));
    }

    private TableRow attendanceSplitBlockRow(
            String title,
            String rangeLine,
            int factDays,
            double factHours,
            int planDays,
            double planHours,
            int bg,
            int fg) {
        TableRow row = new TableRow(this);
        TextView block = attendanceTimesCell(
                getString(R.string.attendance_times_split_block_fmt,
                        title, rangeLine, factDays,
                        AttendanceSessionPrefs.formatHours(factHours),
                        planDays,
                        AttendanceSessionPrefs.formatHours(planHours)),
                false);
        block.setTypeface(block.getTypeface(), android.graphics.Typeface.BOLD);
        block.setTextColor(fg);
        block.setBackgroundColor(bg);
        block.setPadding(dp(10), dp(10), dp(10), dp(10));
        TableRow.LayoutParams bLp = new TableRow.LayoutParams();
        bLp.span = 3;
        block.setLayoutParams(bLp);
        row.addView(block);
        return row;
    }

    private TextView attendanceTimesCell(String text, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setPadding(dp(8), dp(8), dp(8), dp(8));
        tv.setTextSize(bold ? 13 : 12);
        tv.setTextColor(bold ? 0xFF0D47A1 : 0xFF212121);
        if (bold) {
            tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
            tv.setBackgroundColor(0xFFE3F2FD);
        }
        return tv;
    }

    /**
     * Example: dp(8) at density 2.75 is round(22.0) = 22 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the raw list itself, or the adapter's items when the raw list is empty, and never
     * null. Callers only read it.
     */
    private List<ChatMessage> attendanceChatMessages() {
        List<ChatMessage> src = loadedRawMessages;
        if (src == null || src.isEmpty()) {
            try {
                if (adapter != null) {
                    src = adapter.getItems();
                }
            } catch (Exception ignored) {
            }
        }
        return src == null ? Collections.emptyList() : src;
    }

    /**
     * A value that cannot be normalized shows "—". The user sees their profile name, or "Я" when
     * that is blank. Others are named from the cache, then from the contact title, then from the
     * masked phone.
     */
    private String attendanceDisplayName(String phoneNorm) {
        String p = LansarelApi.normalizePhone(phoneNorm == null ? "" : phoneNorm);
        if (TextUtils.isEmpty(p)) {
            return "—";
        }
        String me = LansarelApi.normalizePhone(myPhone != null ? myPhone : "");
        if (p.equals(me)) {
            String prof = ProfileDisplayNamePrefs.get(this);
            return TextUtils.isEmpty(prof) ? "Я" : prof.trim();
        }
        String cached = attendanceNameCache.get(p);
        if (!TextUtils.isEmpty(cached)) {
            return cached;
        }
        ContactItem c = contactByPhoneNorm.get(p);
        if (c != null && !TextUtils.isEmpty(c.title)) {
            return c.title.trim();
        }
        return PhonePrivacy.maskTailThree(p);
    }

    /**
     * Догоняет локальную историю работы из завершённых смен в чате.
     * Не дублирует отрезки с тем же startMs/endMs.
     */
    private void importAttendanceSessionsFromChat() {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(myPhone)) {
            return;
        }
        List<AttendanceSessionPrefs.SessionRow> cur = AttendanceSessionPrefs.loadSessionHistory(this, groupId, myPhone);
        HashSet<String> seen = new HashSet<>();
        for (AttendanceSessionPrefs.SessionRow r : cur) {
            seen.add(r.startMs + "_" + r.endMs);
        }
        List<ChatMessage> src = loadedRawMessages;
        if (src == null || src.isEmpty()) {
            try {
                src = adapter.getItems();
            } catch (Exception ignored) {
                return;
            }
        }
        for (ChatMessage m : src) {
            if (m == null || m.meta == null) {
                continue;
            }
            if (!isMessageFromMe(m)) {
                continue;
            }
            JSONObject att = m.meta.optJSONObject("attendance");
            if (att == null || !"finish".equals(att.optString("kind", ""))) {
                continue;
            }
            long at = att.optLong("at", m.ts);
            long startedAt = att.optLong("startedAt", 0L);
            double hours = att.optDouble("sessionHours", 0);
            if (startedAt <= 0 || at <= startedAt) {
                continue;
            }
            String key = startedAt + "_" + at;
            if (seen.contains(key)) {
                continue;
            }
            seen.add(key);
            if (hours <= 0) {
                hours = AttendanceSessionPrefs.hoursBetween(startedAt, at);
            }
            AttendanceSessionPrefs.addSessionHistory(this, groupId, myPhone, startedAt, at, hours);
        }
    }

    /**
     * If the times panel is open, the HUDs are hidden and not ticked. In a non-attendance group
     * they are cleared. With the global HUD setting, the per-chat cards are removed, but pending
     * starts are still synced from messages before the global HUD is bound.
     */
    private void refreshAttendanceShiftHud(boolean removeFromParentFirst) {
        ensureAttendanceShiftHud();
        if (attendanceHudsHost == null) {
            return;
        }
        View panel = findViewById(R.id.attendance_times_panel);
        if (panel != null && panel.getVisibility() == View.VISIBLE) {
            attendanceHudsHost.setVisibility(View.GONE);
            attendanceHudHandler.removeCallbacks(attendanceHudTick);
            return;
        }
        if (!AttendanceStampHelper.isAttendanceGroupName(groupDisplayName) || TextUtils.isEmpty(groupId)) {
            attendanceHudsHost.setVisibility(View.GONE);
            attendanceHudsHost.removeAllViews();
            attendanceHudByPhone.clear();
            attendanceHudHandler.removeCallbacks(attendanceHudTick);
            return;
        }

        if (UiSettingsPrefs.attendanceShowEverywhere(this)) {
            attendanceHudsHost.setVisibility(View.GONE);
            attendanceHudsHost.removeAllViews();
            attendanceHudByPhone.clear();
            attendanceHudHandler.removeCallbacks(attendanceHudTick);
            try {
                LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(this, groupId);
                ArrayList<String> members = g != null
                        ? new ArrayList<>(g.memberPhonesNormalized)
                        : new ArrayList<>();
                String founder = g != null ? g.founderPhoneNormalized : null;
                List<String> trackers = AttendanceStampHelper.resolveTrackers(
                        this, groupId, groupDisplayName, members, founder);
                AttendanceSessionPrefs.syncPendingFromMessages(this, groupId, attendanceChatMessages(), trackers);
            } catch (Exception ignored) {
            }
            try {
                AttendanceGlobalHud.bind(this);
            } catch (Exception ignored) {
            }
            return;
        }
        attendanceHudsHost.setVisibility(View.VISIBLE);

        LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(this, groupId);
        ArrayList<String> members = g != null
                ? new ArrayList<>(g.memberPhonesNormalized)
                : new ArrayList<>();
        String founder = g != null ? g.founderPhoneNormalized : null;
        List<String> trackers = AttendanceStampHelper.resolveTrackers(
                this, groupId, groupDisplayName, members, founder);

        List<ChatMessage> msgs = attendanceChatMessages();
        try {
            AttendanceSessionPrefs.syncPendingFromMessages(this, groupId, msgs, trackers);
        } catch (Exception ignored) {
        }
        HashSet<String> trackerSet = new HashSet<>(trackers);
        ArrayList<String> gone = new ArrayList<>();
        for (String p : attendanceHudByPhone.keySet()) {
            if (!trackerSet.contains(p)) {
                gone.add(p);
            }
        }
        for (String p : gone) {
            View v = attendanceHudByPhone.remove(p);
            if (v != null) {
                attendanceHudsHost.removeView(v);
            }
        }

        final float density = getResources().getDisplayMetrics().density;
        int slot = 0;
        boolean anyRunning = false;
        // For the user's own phone, a locally stored start replaces the chat state when the chat
        // shows no running shift. A new card goes to its saved position, or else is stacked at 10
        // dp from the left and (10 + 72 × slot) dp from the top; the third tracker is at 154 dp.
        for (String phone : trackers) {
            AttendanceChatAggregator.MemberState st = AttendanceChatAggregator.buildMemberState(msgs, phone);
            String me = LansarelApi.normalizePhone(myPhone != null ? myPhone : "");
            if (phone.equals(me) && AttendanceSessionPrefs.hasPendingStart(this, groupId, myPhone)
                    && st.pendingStartMs <= 0) {
                st = new AttendanceChatAggregator.MemberState(phone, st.sessions,
                        AttendanceSessionPrefs.getPendingStartMs(this, groupId, myPhone));
            }
            View card = attendanceHudByPhone.get(phone);
            if (card == null) {
                card = LayoutInflater.from(this).inflate(R.layout.item_attendance_member_hud,
                        attendanceHudsHost, false);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                if (AttendanceSessionPrefs.hasHudPosition(this, groupId, phone)) {
                    card.setX(AttendanceSessionPrefs.getHudX(this, groupId, phone));
                    card.setY(AttendanceSessionPrefs.getHudY(this, groupId, phone));
                } else {
                    card.setX(10 * density);
                    card.setY((10 + slot * 72) * density);
                }
                attendanceHudsHost.addView(card, lp);
                attendanceHudByPhone.put(phone, card);
                bindAttendanceHudDrag(card, phone);
            }
            bindAttendanceHudContent(card, phone, st);
            if (st.isRunning()) {
                anyRunning = true;
            }
            slot++;
        }

        attendanceHudHandler.removeCallbacks(attendanceHudTick);
        if (anyRunning) {
            attendanceHudHandler.postDelayed(attendanceHudTick, 1000L);
        }
    }

    /** true, если касание попало по видимому дочернему View (кнопка «чат» и т.п.). */
    private static boolean isTouchInsideChild(View root, MotionEvent ev) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        float x = ev.getRawX();
        float y = ev.getRawY();
        return x >= loc[0] && y >= loc[1]
                && x < loc[0] + root.getWidth()
                && y < loc[1] + root.getHeight();
    }

    /**
     * Single-slot arrays hold the drag state that the lambda changes. A down on the card's chat
     * button returns false so the button receives the tap. Moves shift the card by raw deltas and
     * add up the path length. On up, the position is saved. The times panel opens only when both
     * the path and the net move are under 12 dp, which is 36 px at density 3.
     */
    private void bindAttendanceHudDrag(View card, String phoneNorm) {
        float[] p = new float[2];
        float[] d = new float[2];
        float[] mv = new float[1];
        boolean[] openChat = new boolean[1];
        float slop = 12f * getResources().getDisplayMetrics().density;
        View chatBtn = card.findViewById(R.id.att_hud_open_chat);
        card.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (openChat[0] = isTouchInsideChild(chatBtn, ev)) {
                        return false;
                    }
                    p[0] = ev.getRawX();
                    p[1] = ev.getRawY();
                    d[0] = ev.getRawX();
                    d[1] = ev.getRawY();
                    mv[0] = 0f;
                    v.bringToFront();
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = ev.getRawX() - p[0];
                    float dy = ev.getRawY() - p[1];
                    mv[0] += Math.abs(dx) + Math.abs(dy);
                    v.setX(v.getX() + dx);
                    v.setY(v.getY() + dy);
                    p[0] = ev.getRawX();
                    p[1] = ev.getRawY();
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    try {
                        AttendanceSessionPrefs.saveHudPosition(this, groupId, phoneNorm, v.getX(), v.getY());
                    } catch (Exception ignored) {
                    }
                    float tap = Math.abs(ev.getRawX() - d[0]) + Math.abs(ev.getRawY() - d[1]);
                    if (mv[0] < slop && tap < slop) {
                        showAttendanceTimesPanelFor(phoneNorm);
                    }
                    return true;
                }
                default:
                    return false;
            }
        });
    }

    /**
     * Running shows the active background and green dot. The user's avatar comes from the server
     * URL or the local URI; others come from the cache, then the contact. The tag holds the last
     * loaded source, so a tick reloads only when the source changes or nothing is drawn. The clock
     * shows the running duration, else the last session's length, else zero.
     */
    private void bindAttendanceHudContent(View hud, String memberNorm,
            AttendanceChatAggregator.MemberState st) {
        ImageView ivAvatar = hud.findViewById(R.id.att_hud_avatar);
        View dot = hud.findViewById(R.id.att_hud_status_dot);
        ImageView ivOpenChat = hud.findViewById(R.id.att_hud_open_chat);
        TextView tvName = hud.findViewById(R.id.att_hud_name);
        TextView tvHms = hud.findViewById(R.id.att_hud_hms);
        TextView tvNow = hud.findViewById(R.id.att_hud_now);
        TextView tvDay = hud.findViewById(R.id.att_hud_day);
        TextView tvTotal = hud.findViewById(R.id.att_hud_total);

        boolean running = st.isRunning();
        hud.setBackgroundResource(running
                ? R.drawable.bg_attendance_shift_hud_active
                : R.drawable.bg_attendance_shift_hud_inactive);
        if (dot != null) {
            dot.setBackgroundResource(running
                    ? R.drawable.bg_att_hud_status_green
                    : R.drawable.bg_att_hud_status_red);
        }
        if (ivOpenChat != null) {
            ivOpenChat.setOnClickListener(v -> hideAttendanceTimesPanel());
        }
        if (tvName != null) {
            tvName.setText(attendanceDisplayName(memberNorm));
        }
        if (ivAvatar != null) {
            String mine = LansarelApi.normalizePhone(myPhone == null ? "" : myPhone);
            Object glideData = null;
            if (memberNorm.equals(mine)) {
                String avUrl = AvatarPrefs.getServerAvatarUrl(this);
                if (!TextUtils.isEmpty(avUrl)) {
                    glideData = LansarelApi.avatarGlideUrl(this, avUrl);
                } else {
                    Uri u = AvatarPrefs.getUri(this);
                    if (u != null) {
                        glideData = u;
                    }
                }
            } else {
                String avUrl = attendanceAvatarCache.get(memberNorm);
                if (TextUtils.isEmpty(avUrl)) {
                    ContactItem c = contactByPhoneNorm.get(memberNorm);
                    if (c != null && !TextUtils.isEmpty(c.avatarUrl)) {
                        avUrl = c.avatarUrl;
                    }
                }
                if (!TextUtils.isEmpty(avUrl)) {
                    glideData = LansarelApi.avatarGlideUrl(this, avUrl);
                }
            }
            if (UiSettingsPrefs.skipRemoteMedia(this)) {
                ivAvatar.setTag(null);
                ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
            } else if (glideData != null) {
                try {
                    boolean needLoad = !glideData.equals(ivAvatar.getTag())
                            || ivAvatar.getDrawable() == null;
                    if (needLoad) {
                        ivAvatar.setTag(glideData);
                        Glide.with(this)
                                .load(glideData)
                                .circleCrop()
                                .error(android.R.drawable.sym_def_app_icon)
                                .into(ivAvatar);
                    }
                } catch (Exception ignored) {
                    ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                }
            } else {
                ivAvatar.setTag(null);
                ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        }

        // The total includes the live session. "Now" is the running shift's hours, and "day"
        // counts only the hours that fall on today's date.
        List<AttendanceSessionPrefs.SessionRow> sessions = st.sessionsWithLive();
        double totalH = AttendanceSessionPrefs.sumHours(sessions);
        long nowMs = System.currentTimeMillis();
        double liveH = 0;
        if (st.isRunning()) {
            liveH = AttendanceSessionPrefs.hoursBetween(st.pendingStartMs, nowMs);
        }
        double dayH = AttendanceSessionPrefs.hoursOnCalendarDay(sessions,
                AttendanceSessionPrefs.startOfTodayMs(), nowMs);

        if (st.isRunning()) {
            long dur = Math.max(0, nowMs - st.pendingStartMs);
            if (tvHms != null) {
                tvHms.setText(AttendanceSessionPrefs.formatHms(dur));
            }
        } else if (!sessions.isEmpty()) {
            AttendanceSessionPrefs.SessionRow last = sessions.get(sessions.size() - 1);
            long dur = Math.max(0, last.endMs - last.startMs);
            if (tvHms != null) {
                tvHms.setText(AttendanceSessionPrefs.formatHms(dur));
            }
        } else if (tvHms != null) {
            tvHms.setText(AttendanceSessionPrefs.formatHms(0));
        }

        if (tvNow != null) {
            tvNow.setText(getString(R.string.attendance_shift_now_fmt, AttendanceSessionPrefs.formatHours(liveH)));
        }
        if (tvDay != null) {
            tvDay.setText(getString(R.string.attendance_shift_day_fmt, AttendanceSessionPrefs.formatHours(dayH)));
        }
        if (tvTotal != null) {
            tvTotal.setText(getString(R.string.attendance_shift_total_fmt, AttendanceSessionPrefs.formatHours(totalH)));
        }
    }

    private void confirmAttendanceNewMonthStep1() {
        confirmAttendanceNewMonthPickDate();
    }

    /**
     * Starts from the default period end day. The picked date becomes a day key, then the two
     * confirmations follow.
     */
    private void confirmAttendanceNewMonthPickDate() {
        pendingNewMonthEndDay = null;
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTimeInMillis(AttendanceWorkPeriod.startOfDayMs(
                    AttendanceWorkPeriod.defaultPeriodEndDayKey()));
        } catch (Exception ignored) {
        }
        DatePickerDialog dlg = new DatePickerDialog(this, (view, year, month, day) -> {
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            pendingNewMonthEndDay = AttendanceWorkPeriod.dayKeyFromMs(cal.getTimeInMillis());
            confirmAttendanceNewMonthStep2();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dlg.setTitle(getString(R.string.attendance_nm_pick_date_title));
        try {
            dlg.setMessage(getString(R.string.attendance_nm_pick_date_msg));
        } catch (Exception ignored) {
        }
        dlg.show();
    }

    private String attendancePendingEndDayLabel() {
        String dk = AttendanceWorkPeriod.normalizeDayKey(pendingNewMonthEndDay);
        if (dk == null) {
            return "—";
        }
        try {
            return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                    .format(new Date(AttendanceWorkPeriod.startOfDayMs(dk)));
        } catch (Exception e) {
            return dk;
        }
    }

    private void confirmAttendanceNewMonthStep2() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.attendance_nm_c2_title)
                .setMessage(getString(R.string.attendance_nm_c2_msg, attendancePendingEndDayLabel()))
                .setNegativeButton(R.string.attendance_nm_c2_no, null)
                .setPositiveButton(R.string.attendance_nm_c2_yes, (d, w) -> confirmAttendanceNewMonthStep3())
                .show();
    }

    private void confirmAttendanceNewMonthStep3() {
        CheckBox cb = new CheckBox(this);
        cb.setText(R.string.attendance_nm_c3_check);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        cb.setPadding(pad, pad / 2, pad, pad / 2);
        // The positive button's listener is set after show, so a click without the checkbox keeps
        // the dialog open instead of dismissing it.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.attendance_nm_c3_title)
                .setMessage(getString(R.string.attendance_nm_c3_msg, attendancePendingEndDayLabel()))
                .setView(cb)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.attendance_nm_c3_ok, null)
                .create();
        dlg.setOnShowListener(d -> {
            Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(v -> {
                if (!cb.isChecked()) {
                    Toast.makeText(this, R.string.attendance_nm_c3_need_check, Toast.LENGTH_SHORT).show();
                    return;
                }
                dlg.dismiss();
                closeAttendanceMonth();
            });
        });
        dlg.show();
    }

    /**
     * Admins only. The end day is the pending pick, or today when none is set. The period end and
     * the month-hour reset are written locally before the month_reset message is sent. That
     * message carries the total hours and end day, so other devices apply the same reset when they
     * read it.
     */
    private void closeAttendanceMonth() {
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(groupId)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!SessionPrefs.isAdmin(this)) {
            Toast.makeText(this, R.string.attendance_new_month_admin_only, Toast.LENGTH_SHORT).show();
            return;
        }
        long closeMs = System.currentTimeMillis();
        String normalizedEndDay = AttendanceWorkPeriod.normalizeDayKey(pendingNewMonthEndDay);
        String endDay = normalizedEndDay == null ? AttendanceWorkPeriod.dayKeyFromMs(closeMs) : normalizedEndDay;
        pendingNewMonthEndDay = null;
        AttendanceSessionPrefs.setPeriodEndDay(this, groupId, endDay);
        double monthTotal = AttendanceSessionPrefs.resetMonthHoursForGroup(this, groupId);
        String endLabel;
        try {
            endLabel = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                    .format(new Date(AttendanceWorkPeriod.startOfDayMs(endDay)));
        } catch (Exception e) {
            endLabel = endDay;
        }
        String caption = getString(R.string.attendance_month_total_with_date_fmt,
                AttendanceSessionPrefs.formatHours(monthTotal), endLabel);
        showUploadBanner(true);
        io.execute(() -> {
            try {
                JSONObject att = new JSONObject();
                JSONObject innerReset = new JSONObject();
                innerReset.put("kind", "month_reset");
                innerReset.put("at", closeMs);
                innerReset.put("monthTotalHours", monthTotal);
                innerReset.put("periodEndDay", endDay);
                att.put("attendance", innerReset);
                LansarelApi.sendGroupMessage(this, token, groupId, "text", caption,
                        null, null, att);
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.attendance_new_month_ok, Toast.LENGTH_SHORT).show();
                    wireAttendanceButtons();
                    reloadFull(false, true);
                    showUploadBanner(false);
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    showUploadBanner(false);
                    String msg = getString(R.string.attendance_send_fail)
                            + (ex.getMessage() != null ? ": " + ex.getMessage() : "");
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Runs the same start/finish checks as the buttons. Without camera permission, the kind is
     * stored and 701 is requested, and the grant result relaunches this method. The in-app camera
     * needs API 26; it opens in photo mode with lens 0 and the kind passed on.
     */
    private void launchAttendanceCamera(String kind) {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(groupId)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        if ("finish".equals(kind) && !AttendanceSessionPrefs.hasPendingStart(this, groupId, myPhone)) {
            Toast.makeText(this, R.string.attendance_need_start_first, Toast.LENGTH_SHORT).show();
            return;
        }
        if ("start".equals(kind) && AttendanceSessionPrefs.hasPendingStart(this, groupId, myPhone)) {
            Toast.makeText(this, R.string.attendance_need_finish_first, Toast.LENGTH_SHORT).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            pendingAttendanceKind = kind;
            ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.CAMERA }, 701);
            Toast.makeText(this, R.string.attendance_need_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || attendanceCameraLauncher == null) {
            Toast.makeText(this, R.string.attendance_send_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        pendingAttendanceKind = kind;
        Intent intent = new Intent(this, ChatCameraVideoActivity.class);
        intent.putExtra("chat_cam_capture_mode", 1);
        intent.putExtra("chat_cam_initial_lens", 0);
        intent.putExtra("chat_cam_attendance_kind", kind);
        attendanceCameraLauncher.launch(intent);
    }

    /**
     * The photo time is the moment the result arrives. For finish, the session runs from the
     * stored pending start to that time. On io the shot is copied, stamped with the kind, sender
     * and avatar, prepared, size-checked, uploaded and sent with retries. Local shift state
     * changes only after the send succeeds. For finish, the month total sent is the stored month
     * hours plus this session, written as both day and month totals.
     */
    private void sendAttendancePhoto(Uri uri, String kind) {
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(groupId)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        if ("finish".equals(kind) && !AttendanceSessionPrefs.hasPendingStart(this, groupId, myPhone)) {
            Toast.makeText(this, R.string.attendance_need_start_first, Toast.LENGTH_SHORT).show();
            return;
        }
        long cameraCapturedAtMs = System.currentTimeMillis();
        String stampLine = AttendanceStampHelper.formatStampNow();
        String sender = ProfileDisplayNamePrefs.get(this).trim();
        if (sender.isEmpty()) {
            sender = (myPhone != null && !myPhone.isEmpty()) ? myPhone : "Контакт";
        }
        final long camPhotoMs = cameraCapturedAtMs;
        final String stampFinal = stampLine;
        final String senderFinal = sender;
        long startedAtMs = 0L;
        double sessionH = 0;
        if ("finish".equals(kind)) {
            startedAtMs = AttendanceSessionPrefs.getPendingStartMs(this, groupId, myPhone);
            sessionH = AttendanceSessionPrefs.hoursBetween(startedAtMs, camPhotoMs);
        }
        final long startFinal = startedAtMs;
        final double sessionFinal = sessionH;
        showUploadBanner(true);
        uploadCancel.set(false);
        io.execute(() -> {
            ChatMediaPrep.PrepResult r = null;
            try {
                String fn = queryDisplayName(uri);
                String rawType = getContentResolver().getType(uri);
                String mime = ChatMediaPrep.chatMime(rawType);
                if (mime == null) {
                    mime = "image/jpeg";
                }
                if (fn == null) {
                    fn = "attendance.jpg";
                }
                // The shot is copied to a stable file (removed in finally) and stamped there.
                Uri stable = CameraVideoStableCopy.copyFullyToStableFile(getContentResolver(), uri, CameraOutDir.get(this), fn);
                AttendanceStampHelper.stampFile(new File(stable.getPath()), kind, senderFinal,
                        AttendanceStampHelper.loadMyAvatarBitmap(this));
                r = ChatMediaPrep.prepare(this, stable, fn, mime);
                if (r.sizeBytes > 2147483648L) {
                    throw new IllegalArgumentException("file_too_large");
                }
                String url = uploadGroupMediaWithRetry(r, r.sizeBytes);
                double totalH = 0;
                double monthForPayload = 0;
                String sessFmt = null;
                String totFmt = null;
                if ("finish".equals(kind)) {
                    monthForPayload = AttendanceSessionPrefs.getMonthHours(this, groupId, myPhone);
                    totalH = monthForPayload + sessionFinal;
                    sessFmt = AttendanceSessionPrefs.formatHours(sessionFinal);
                    totFmt = AttendanceSessionPrefs.formatHours(totalH);
                }
                String caption = AttendanceStampHelper.caption(senderFinal, kind, stampFinal, sessFmt, totFmt);
                final double totalHCaptured = totalH;
                JSONObject lansarel = new JSONObject();
                JSONObject innerAtt = new JSONObject();
                innerAtt.put("kind", kind);
                innerAtt.put("at", camPhotoMs);
                if ("finish".equals(kind)) {
                    innerAtt.put("startedAt", startFinal);
                    innerAtt.put("sessionHours", sessionFinal);
                    innerAtt.put("dayTotalHours", totalHCaptured);
                    innerAtt.put("monthTotalHours", totalHCaptured);
                }
                lansarel.put("attendance", innerAtt);
                String storedName = r.fileName;
                sendGroupMediaMessageWithRetry("image", caption, url, storedName, lansarel);
                // Start stores the photo time as the pending start. Finish adds the session to
                // month hours, last-finished and history, then clears the pending start, so the
                // buttons flip only after the server has the stamp.
                if ("start".equals(kind)) {
                    AttendanceSessionPrefs.clearLastFinished(this, groupId, myPhone);
                    AttendanceSessionPrefs.setPendingStart(this, groupId, myPhone, camPhotoMs);
                } else if ("finish".equals(kind)) {
                    double newMonth = AttendanceSessionPrefs.addMonthHours(this, groupId, myPhone, sessionFinal);
                    AttendanceSessionPrefs.setLastFinished(this, groupId, myPhone, startFinal, camPhotoMs,
                            sessionFinal, newMonth);
                    AttendanceSessionPrefs.addSessionHistory(this, groupId, myPhone, startFinal, camPhotoMs, sessionFinal);
                    AttendanceSessionPrefs.clearPendingStart(this, groupId, myPhone);
                }
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.chat_sent, Toast.LENGTH_SHORT).show();
                    wireAttendanceButtons();
                    refreshAttendanceShiftHud(true);
                    reloadFull(false, true);
                    showUploadBanner(false);
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    showUploadBanner(false);
                    String msg = getString(R.string.attendance_send_fail)
                            + (ex.getMessage() != null ? ": " + ex.getMessage() : "");
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                });
            } finally {
                // The prepared file is deleted only when it is a file URI whose path contains the
                // stable-copy marker. Picked originals are never deleted.
                if (r != null && r.uri != null
                        && "file".equalsIgnoreCase(r.uri.getScheme())) {
                    try {
                        String p = r.uri.getPath();
                        if (p != null && p.contains("chat_video_stable_")) {
                            new File(p).delete();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * The photo file goes in the camera output directory and is shared through the package's
     * ".fileprovider" authority. The file and URI fields must be set before launch, because the
     * result callback reads them.
     */
    private void launchCameraPhotoInner() {
        try {
            String fn = buildCameraMediaFileName(false, System.currentTimeMillis());
            File f = new File(CameraOutDir.get(this), fn);
            cameraPhotoFile = f;
            cameraPhotoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            takePicture.launch(cameraPhotoUri);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Результат постраничной подгрузки истории. */
    private static final class HistoryFillBundle {
        final ArrayList<ChatMessage> messages = new ArrayList<>();
        String olderBeforeId;
        boolean hasMoreOlder = true;
    }

    private void launchCameraVideoInner() {
        try {
            File dir = CameraOutDir.get(this);
            String fname = buildCameraMediaFileName(true, System.currentTimeMillis());
            cameraVideoFile = new File(dir, fname);
            cameraVideoUri = androidx.core.content.FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", cameraVideoFile);
            takeVideo.launch(cameraVideoUri);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds names of the form photo_yyyyMMdd_HHmmss_NNNN.jpg or video_…mp4, where NNNN comes from
     * last4Digits.
     */
    private String buildCameraMediaFileName(boolean video, long ts) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new java.util.Date(ts));
        String ext = video ? ".mp4" : ".jpg";
        String prefix = video ? "video_" : "photo_";
        return prefix + stamp + "_" + last4Digits(myPhone) + ext;
    }

    /**
     * Keeps digits only. Four or more digits give the last four, "12" gives "0012", and no digits
     * give "0000".
     */
    private static String last4Digits(String phone) {
        String p = phone == null ? "" : phone.replaceAll("\\D+", "");
        if (p.length() >= 4) return p.substring(p.length() - 4);
        if (p.isEmpty()) return "0000";
        return ("0000" + p).substring(("0000" + p).length() - 4);
    }

    /**
     * The dialog form of the composer mic, with the same upload and meta: ration true, a positive
     * duration and the trimmed transcript. The transcript is also the body.
     */
    private void openGroupRation() {
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        ChatRationHoldRecorder.open(
                this,
                mainHandler,
                io,
                token,
                (ctx, tok, file, durMs, txt, prog, done) -> {
                    LansarelApi.UploadProgressListener uprog =
                            prog != null ? (pct -> prog.accept(pct)) : null;
                    String url = LansarelApi.uploadMediaFromUriWithRetry(
                            ctx, tok, Uri.fromFile(file), file.getName(), "audio/mp4", null, uprog,
                            file.length(), file.lastModified()
                    );
                    org.json.JSONObject mo = new org.json.JSONObject();
                    mo.put("ration", true);
                    if (durMs > 0) mo.put("rationDurationMs", durMs);
                    if (txt != null && !txt.trim().isEmpty()) {
                        mo.put("rationText", txt.trim());
                    }
                    LansarelApi.sendGroupMessage(
                            ctx, tok, groupId, "audio", txt != null ? txt : "", url, file.getName(), mo);
                    ctx.runOnUiThread(() -> {
                        Toast.makeText(ctx, R.string.chat_sent, Toast.LENGTH_SHORT).show();
                        reloadFull(false, true);
                        done.onPosted();
                    });
                },
                4412, // код запроса разрешений для рации
                new ChatRationHoldRecorder.OnPosted() {
                    @Override
                    public void onPosted() {}

                    @Override
                    public void onError(String msg) {
                        Toast.makeText(GroupChatActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    /**
     * 4412 only shows a hint on grant. An empty result (a cancelled request) or any denial clears
     * the pending attendance kind. After a full grant, 701 resumes the attendance camera when a
     * kind is pending and the photo camera otherwise, and 702 resumes video.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4412) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.chat_ration_dialog_hint, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (grantResults.length == 0) {
            pendingAttendanceKind = null;
            return;
        }
        for (int g : grantResults) {
            if (g != PackageManager.PERMISSION_GRANTED) {
                pendingAttendanceKind = null;
                Toast.makeText(this, R.string.chat_permission_denied, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (requestCode == 701) {
            if (!TextUtils.isEmpty(pendingAttendanceKind)) {
                String k = pendingAttendanceKind;
                pendingAttendanceKind = null;
                launchAttendanceCamera(k);
            } else {
                launchCameraPhotoPreferred();
            }
        } else if (requestCode == 702) {
            launchCameraVideoPreferred();
        }
    }

    /** Пока идёт запрос на сервер — блокируем кнопки отправки. */
    private void setGroupComposerSendButtonsEnabled(boolean enabled) {
        View b1 = findViewById(R.id.btn_send);
        if (b1 != null) {
            b1.setEnabled(enabled);
            b1.setAlpha(enabled ? 1f : 0.55f);
        }
        View b2 = findViewById(R.id.btn_defer_send);
        if (b2 != null) {
            b2.setEnabled(enabled);
            b2.setAlpha(enabled ? 1f : 0.55f);
        }
        View b3 = findViewById(R.id.btn_replace);
        if (b3 != null) {
            b3.setEnabled(enabled);
            b3.setAlpha(enabled ? 1f : 0.55f);
        }
        if (sendSpin != null) {
            sendSpin.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
    }

    /** Нужно ли копировать видео по URI в стабильный файл перед выгрузкой. */
    private boolean shouldStableCopyRecordedVideoUri(Uri in, String resolvedMime, String displayName, boolean fromCameraCapture) {
        if (in == null) return false;
        if (!looksLikeVideoMimeOrName(resolvedMime, displayName)) return false;
        if (fromCameraCapture) return true;
        return "content".equalsIgnoreCase(in.getScheme());
    }

    private static boolean looksLikeVideoMimeOrName(String mime, String displayName) {
        if (mime != null && mime.toLowerCase(Locale.US).startsWith("video/")) return true;
        if (displayName == null) return false;
        String dn = displayName.toLowerCase(Locale.US);
        int q = dn.indexOf('?');
        if (q >= 0) dn = dn.substring(0, q);
        return dn.endsWith(".mp4") || dn.endsWith(".mov") || dn.endsWith(".mkv")
                || dn.endsWith(".webm") || dn.endsWith(".3gp") || dn.endsWith(".m4v")
                || dn.endsWith(".avi");
    }

    private static String normalizeVideoMimeIfNeeded(String resolvedMime, String displayName) {
        if (resolvedMime != null && resolvedMime.toLowerCase(Locale.US).startsWith("video/")) {
            return resolvedMime;
        }
        if (looksLikeVideoMimeOrName(resolvedMime, displayName)) return "video/mp4";
        return resolvedMime == null ? "application/octet-stream" : resolvedMime;
    }

    /**
     * До 3 попыток выгрузки с растущей паузой между ними.
     */
    private String uploadGroupMediaWithRetry(ChatMediaPrep.PrepResult p, long contentLength) throws Exception {
        final int maxAttempts = 3;
        Exception last = null;
        for (int a = 1; a <= maxAttempts; a++) {
            try {
                return LansarelApi.uploadMediaFromUri(
                        this,
                        token,
                        p.uri,
                        p.fileName,
                        p.mime,
                        uploadCancel,
                        pct -> runOnUiThread(() -> {
                            uploadProgress.setIndeterminate(false);
                            uploadProgress.setMax(100);
                            uploadProgress.setProgress(pct);
                        }),
                        contentLength,
                        p.lastModifiedMs
                );
            } catch (InterruptedIOException e) {
                throw e;
            } catch (Exception e) {
                last = e;
                LansarelErrorLog.e(this, "group.upload",
                        "attempt " + a + "/" + maxAttempts
                                + " mime=" + p.mime + " size=" + contentLength, e);
                if (a >= maxAttempts || LansarelApi.isPermanentUploadError(e)) {
                    throw e;
                }
                SystemClock.sleep(2500L * a);
            }
        }
        if (last != null) throw last;
        throw new IllegalStateException("upload_failed");
    }

    /**
     * An empty text is refused unless it clears a media caption. The duplicate guard drops the
     * same non-edit text within 1500 ms. An edit runs on sendIo, then patches the row and reloads
     * without scrolling. In both paths the buttons are re-enabled from finally, after the success
     * or error handler on the UI queue.
     */
    private void sendTextNow() {
        String text = input.getText() != null ? input.getText().toString().trim() : "";
        boolean mediaCaptionEdit =
                !TextUtils.isEmpty(pendingEditMessageId) && pendingEditIsMediaCaption;
        if (text.isEmpty() && !mediaCaptionEdit) {
            Toast.makeText(this, R.string.chat_empty_text, Toast.LENGTH_SHORT).show();
            return;
        }
        if (textSendInFlight) return;
        final String editId = pendingEditMessageId;
        final boolean isEdit = !TextUtils.isEmpty(editId);
        final long now = SystemClock.elapsedRealtime();

        if (!isEdit && text.equals(lastTextSent) && (now - lastTextSendElapsedMs) < 1500L) {
            return;
        }
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }

        lastTextSent = text;
        lastTextSendElapsedMs = now;

        if (isEdit && editId != null) {
            textSendInFlight = true;
            setGroupComposerSendButtonsEnabled(false);
            hideChatSoftKeyboard();
            sendIo.execute(() -> {
                try {
                    ChatMessage saved = LansarelApi.editGroupMessage(this, token, groupId, editId, text);
                    runOnUiThread(() -> {
                        input.setText("");
                        cancelReplyAndEditBar();
                        hideChatSoftKeyboard();
                        adapter.patchMessageRow(saved);
                        reloadFull(false, false);
                        Toast.makeText(this, R.string.chat_sent, Toast.LENGTH_SHORT).show();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(this, formatGroupApiError(e), Toast.LENGTH_LONG).show());
                } finally {
                    runOnUiThread(() -> {
                        textSendInFlight = false;
                        setGroupComposerSendButtonsEnabled(true);
                    });
                }
            });
            return;
        }

        final JSONObject replyMeta = makeReplyMetaIfAny();
        if (replyMeta != null && !TextUtils.isEmpty(text)) {
            ChatReplyHistoryPrefs.note(this, text);
        }

        // The optimistic row's local_ id lets the server reply replace it. If replaceById finds no
        // such row, for example after a reload dropped it, the real message is merged in instead.
        // On failure the row is removed, and the text is put back only if the composer is still
        // empty.
        final String localId = "local_" + SystemClock.elapsedRealtime();
        ChatMessage optimistic = new ChatMessage(
                localId,
                myPhone != null ? myPhone : "",
                "__group__",
                System.currentTimeMillis(),
                "text",
                text,
                null,
                null,
                0L,
                false,
                false,
                replyMeta
        );
        input.setText("");
        clearPendingReply();
        adapter.append(optimistic);
        scrollEnd();
        final JSONObject replyMetaForSend = replyMeta;
        textSendInFlight = true;
        setGroupComposerSendButtonsEnabled(false);
        sendIo.execute(() -> {
            try {
                ChatMessage real = LansarelApi.sendGroupMessage(this, token, groupId, "text", text, null, null, replyMetaForSend);
                runOnUiThread(() -> {
                    if (!adapter.replaceById(localId, real)) {
                        adapter.mergeAppend(java.util.Collections.singletonList(real));
                    }
                    scrollEnd();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    adapter.removeById(localId);
                    if (TextUtils.isEmpty(input.getText() == null ? "" : input.getText().toString().trim())) {
                        input.setText(text);
                        input.setSelection(text.length());
                    }
                    Toast.makeText(this, formatGroupApiError(e), Toast.LENGTH_LONG).show();
                });
            } finally {
                runOnUiThread(() -> {
                    textSendInFlight = false;
                    setGroupComposerSendButtonsEnabled(true);
                });
            }
        });
    }

    /**
     * Marks a fill in progress, so scroll-triggered older loads wait. The worker picks the fastest
     * reachable base and tries up to three times, clearing the stored base and sleeping 800 ms and
     * then 1600 ms before the retries. On the public base it fetches at most 3 pages and 4 visible
     * rows; otherwise 40 and 40.
     */
    private void loadInitialMessages() {
        if (TextUtils.isEmpty(token)) return;

        fillingVisibleForHideStruck = true;

        LansarelPushSyncHelper.enqueueGroup(this, groupId);

        io.execute(() -> {
            try {
                LansarelApi.pickFastestReachableBase(this);
            } catch (Throwable ignored) { }

            final int maxAttempts = 3;
            Exception last = null;

            for (int attempt = 0; attempt < maxAttempts; attempt++) {
                try {
                    if (attempt > 0) {
                        try {

                            ApiBaseStore.clear(this);
                            LansarelApi.pickFastestReachableBase(this);
                        } catch (Throwable ignored) { }

                        try {
                            Thread.sleep(800L * attempt);
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                        }
                    }

                    final boolean lite = LansarelApi.shouldPreferPublicApiBase(this);
                    final int maxPages = lite ? 3 : 40;
                    final int targetVisible = lite ? 4 : 40;
                    final HistoryFillBundle fill =
                            fetchGroupHistoryUntilVisibleEnough(null, 0, maxPages, targetVisible);

                    LansarelChatTailCache.saveGroup(this, groupId, fill.messages);
                    LansarelPushPreviewStore.clearGroup(this, groupId);

                    runOnUiThread(() -> {
                        if (isFinishing()) return;
                        fillingVisibleForHideStruck = false;
                        olderFetchBeforeId = fill.olderBeforeId;
                        hasMoreOlder = fill.hasMoreOlder;
                        applyStrikeActionsFromMessages(fill.messages);
                        replaceLoadedRawMessages(fill.messages);

                        // Rows sent while this history was fetched are not in it; they stay
                        // (setItems keeps the unconfirmed ones itself).
                        List<ChatMessage> shown = new ArrayList<>(fill.messages);
                        for (ChatMessage m : adapter.getItems()) {
                            if (!m.id.startsWith("local_") && !DeferredChatHelper.isDeferred(m)
                                    && fill.messages.stream().noneMatch(f -> m.id.equals(f.id))) shown.add(m);
                        }
                        adapter.setItems(prepareGroupMessagesForAdapter(shown));

                        scheduleLinkPreviewBackfill(fill.messages);

                        if (!TextUtils.isEmpty(pendingFocusMessageId)) {
                            String fid = pendingFocusMessageId;
                            pendingFocusMessageId = null;
                            jumpToRepliedGroupMessage(fid);
                        } else {
                            scrollEnd();
                        }
                        scheduleMarkReadFromVisible();
                        startPolling();
                    });
                    return;
                } catch (Exception e) {
                    last = e;
                }
            }

            /* Сеть упорно падает: показываем последний локально сохранённый снимок, если есть. */
            final List<ChatMessage> snap =
                    LansarelChatTailCache.mergeOfflineGroup(this, groupId);
            final Exception fLast = last;
            runOnUiThread(() -> {
                fillingVisibleForHideStruck = false;
                if (snap != null && !snap.isEmpty()) {
                    applyStrikeActionsFromMessages(snap);
                    replaceLoadedRawMessages(snap);
                    adapter.setItems(prepareGroupMessagesForAdapter(snap));
                    scrollEnd();
                    startPolling();
                    Toast.makeText(
                            this,
                            "Сеть слабая — показаны сохранённые сообщения",
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    Toast.makeText(this, formatGroupApiError(fLast), Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /** Подгружает историю назад, пока не наберётся достаточно видимых сообщений. */
    private HistoryFillBundle fetchGroupHistoryUntilVisibleEnough(String startBeforeId, int skippedHiddenLocal)
            throws Exception {
        return fetchGroupHistoryUntilVisibleEnough(startBeforeId, skippedHiddenLocal, 40, 40);
    }

    /**
     * Blocking; call it from a worker. It copies the strike styles from the UI thread, waiting up
     * to 2 s. It then pages back 50 rows at a time, applying strike actions from each page to the
     * copy, so hidden struck rows do not count. Example: target 40, with 15 call or strike-only
     * rows in the first 50, gives 35 visible, so another page is fetched.
     */
    private HistoryFillBundle fetchGroupHistoryUntilVisibleEnough(String startBeforeId, int skippedHiddenLocal,
                                                                  int maxPages, int targetVisible)
            throws Exception {
        final Map<String, ChatAdapter.StrikeStyle> strikeProbe = new HashMap<>();
        final Object lock = new Object();
        final boolean[] ready = {false};
        // Копию локальных стилей зачёркивания снимаем на UI-потоке и ждём её не дольше 2 секунд.
        runOnUiThread(() -> {
            synchronized (lock) {
                strikeProbe.putAll(localStrikeStyles);
                ready[0] = true;
                lock.notifyAll();
            }
        });
        synchronized (lock) {
            long deadline = System.currentTimeMillis() + 2000L;
            while (!ready[0] && System.currentTimeMillis() < deadline) {
                try {
                    lock.wait(200);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        HistoryFillBundle b = new HistoryFillBundle();
        String beforeId = startBeforeId;
        boolean noStartBefore = TextUtils.isEmpty(startBeforeId);
        final int visibleTarget = Math.max(1, targetVisible);
        final int pagesLimit = Math.max(1, maxPages);
        for (int page = 0; page < pagesLimit; page++) {
            final List<ChatMessage> chunkRaw = LansarelApi.fetchGroupMessages(
                    this, token, groupId, null, noStartBefore && page == 0 ? null : beforeId, 50
            );
            int rawN = chunkRaw != null ? chunkRaw.size() : 0;
            if (rawN == 0) {
                b.hasMoreOlder = false;
                break;
            }
            String nextBefore = (chunkRaw.get(0) != null && !TextUtils.isEmpty(chunkRaw.get(0).id))
                    ? chunkRaw.get(0).id : null;
            if (!TextUtils.isEmpty(beforeId) && beforeId.equals(nextBefore)) {
                b.hasMoreOlder = false;
                break;
            }
            mergeStrikeProbe(strikeProbe, chunkRaw);

            if (noStartBefore && page == 0) {
                b.messages.addAll(chunkRaw);
            } else {
                b.messages.addAll(0, chunkRaw);
            }
            b.olderBeforeId = nextBefore;
            b.hasMoreOlder = rawN >= 50;

            // When continuing from a cursor, rows already shown count toward the target, so only
            // the shortfall is fetched.
            int hiddenWeight = noStartBefore
                ? 0
                : Math.max(0, skippedHiddenLocal);
            int visibleNow = countVisibleForFill(b.messages, strikeProbe) + hiddenWeight;

            if (visibleNow >= visibleTarget) break;
            if (!b.hasMoreOlder || TextUtils.isEmpty(nextBefore)) break;
            beforeId = nextBefore;
        }
        return b;
    }

    /**
     * Applies the same rules as applyStrikeActionsFromMessages to a scratch map: the user's own
     * actions only, clear removes, and the type is clamped to 0–4.
     */
    private void mergeStrikeProbe(Map<String, ChatAdapter.StrikeStyle> styles,
                                  List<ChatMessage> rows) {
        if (rows == null || rows.isEmpty()) return;
        String selfNorm = LansarelApi.normalizePhone(myPhone);
        for (ChatMessage m : rows) {
            if (m == null || m.meta == null) continue;
            String fromNorm = LansarelApi.normalizePhone(m.from);
            if (TextUtils.isEmpty(selfNorm) || fromNorm == null || !selfNorm.equals(fromNorm)) continue;
            JSONObject sa = m.meta.optJSONObject("strikeAction");
            if (sa == null) continue;
            String targetId = sa.optString("targetId", "");
            if (targetId.isEmpty()) continue;
            if (sa.optBoolean("clear", false)) {
                styles.remove(targetId);
                continue;
            }
            int color = sa.optInt("color", 0xFFEF5350);
            int t = Math.max(0, Math.min(sa.optInt("type", 0), 4));
            styles.put(targetId, new ChatAdapter.StrikeStyle(color, t));
        }
    }

    /**
     * Uses the same rules as filterUiMessages, without a kept id. That makes the fill count match
     * what the adapter will show.
     */
    private int countVisibleForFill(List<ChatMessage> messages,
                                    Map<String, ChatAdapter.StrikeStyle> styles) {
        int cnt = 0;
        for (ChatMessage m : messages) {
            if (m != null && m.meta != null && m.meta.optJSONObject("strikeAction") != null
                && (m.text == null || m.text.trim().isEmpty())
                && (m.mediaUrl == null || m.mediaUrl.trim().isEmpty())) continue;
            if (m != null && ("call_audio".equals(m.type) || "call_video".equals(m.type))) continue;
            if (hideStruckMessages && m != null && m.id != null && !m.id.isEmpty()
                && styles.containsKey(m.id)) continue;
            cnt++;
        }
        return cnt;
    }

    /** id серверного сообщения с наибольшим ts, иначе последний id из адаптера. */
    private String lastPollCursorIdOrNull() {
        String bestId = null;
        long bestTs = Long.MIN_VALUE;
        for (ChatMessage m : loadedRawMessages) {
            if (m == null || TextUtils.isEmpty(m.id) || m.id.startsWith("local_")) continue;
            if (m.ts > bestTs) {
                bestTs = m.ts;
                bestId = m.id;
            }
        }
        if (bestId != null) return bestId;
        return adapter.lastIdOrNull();
    }

    /**
     * With a cursor, up to 200 newer rows are merged. New incoming text from others plays a tone,
     * and new incoming audio joins the autoplay queue, but only for rows newer than the adapter's
     * newest ts before the merge. The list scrolls only if it was following the newest edge and
     * scrollAfterSet is true. Without a cursor, a full history fill replaces the list.
     */
    private void reloadFull(boolean showErrors, boolean scrollAfterSet) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        final String anchor = lastPollCursorIdOrNull();
        io.execute(() -> {
            try {
                if (anchor != null && !anchor.isEmpty()) {
                    List<ChatMessage> syncList =
                            LansarelApi.fetchGroupMessages(this, token, groupId, anchor, null, 200);
                    runOnUiThread(() -> {
                        final long maxBeforeMerge = adapter.getMaxMessageTs();
                        final List<ChatMessage> syncFiltered =
                                syncList != null ? filterUiMessages(syncList) : null;
                        boolean hadNewIncomingForMe = false;
                        if (syncFiltered != null) {
                            for (ChatMessage m : syncFiltered) {
                                if (m.ts > maxBeforeMerge
                                        && isIncomingForMe(m)
                                        && !ChatAdapter.isAudioMessage(m)) {
                                    hadNewIncomingForMe = true;
                                    break;
                                }
                            }
                            for (ChatMessage m : syncFiltered) {
                                if (m.ts > maxBeforeMerge
                                        && isIncomingForMe(m)
                                        && ChatAdapter.isAudioMessage(m)) {
                                    enqueueGroupIncomingAudio(m);
                                }
                            }
                        }
                        boolean atEdgeBefore = !mediaViewerOpen && stickToNewest && isNearNewestEdge();
                        if (syncList != null) {
                            applyStrikeActionsFromMessages(syncList);
                            mergeLoadedRawMessages(syncList);
                            adapter.mergeAppend(filterUiMessages(syncList));
                            scheduleLinkPreviewBackfill(syncList);
                        }
                        if (atEdgeBefore && syncList != null && !syncList.isEmpty() && scrollAfterSet) {
                            scrollEnd();
                        }
                        if (hadNewIncomingForMe && atEdgeBefore) {
                            playTone();
                        }
                        scheduleMarkReadFromVisible();
                    });
                } else {
                    HistoryFillBundle hist = fetchGroupHistoryUntilVisibleEnough(null, 0);
                    runOnUiThread(() -> {
                        olderFetchBeforeId = hist.olderBeforeId;
                        hasMoreOlder = hist.hasMoreOlder;
                        applyStrikeActionsFromMessages(hist.messages);
                        replaceLoadedRawMessages(hist.messages);
                        adapter.setItems(prepareGroupMessagesForAdapter(hist.messages));
                        if (scrollAfterSet) {
                            scrollEnd();
                        }
                        scheduleMarkReadFromVisible();
                    });
                }
            } catch (Exception e) {
                if (showErrors && !LansarelApi.isTimeoutError(e)) {
                    runOnUiThread(() -> Toast.makeText(this, formatGroupApiError(e), Toast.LENGTH_LONG).show());
                }
            }
        });
    }

    /** Perto da extremidade das mensagens mais recentes (o topo quando newest-first). */
    private boolean isNearNewestEdge() {
        if (rv == null) {
            return true;
        }
        final boolean newestAtTop = UiSettingsPrefs.messagesNewestAtTop(this);
        int slack = Math.round(32 * getResources().getDisplayMetrics().density);
        if (slack < 24) {
            slack = 24;
        }
        if (newestAtTop) {
            return rv.computeVerticalScrollOffset() <= slack;
        }
        int range = rv.computeVerticalScrollRange();
        int extent = rv.computeVerticalScrollExtent();
        int off = rv.computeVerticalScrollOffset();
        int distToBottom = range - extent - off;
        return distToBottom <= slack;
    }

    private void cancelPendingChatPin() {
        chatPinGen++;
        if (scrollEndSettleRunnable != null) {
            mainHandler.removeCallbacks(scrollEndSettleRunnable);
            scrollEndSettleRunnable = null;
        }
    }

    /**
     * Moves under 2 px are ignored. Which sign means up depends on the newest-at-top setting.
     * During a pin, an upward drag cancels the pin and stops following. Otherwise, leaving the
     * edge stops following, and moving toward newest while at the edge resumes it.
     */
    private void noteUserChatScroll(int dy) {
        if (Math.abs(dy) < 2) {
            return;
        }
        final boolean newestAtTop = UiSettingsPrefs.messagesNewestAtTop(this);
        final boolean scrollingUp = newestAtTop ? dy > 0 : dy < 0;
        if (chatPinning && scrollingUp) {
            cancelPendingChatPin();
            chatPinning = false;
            stickToNewest = false;
            return;
        }
        if (chatPinning) {
            return;
        }
        if (!isNearNewestEdge()) {
            stickToNewest = false;
            cancelPendingChatPin();
        } else if (!scrollingUp) {
            stickToNewest = true;
        }
    }

    /**
     * Each tick reposts itself from its own finally block on io, so ticks never overlap. Without a
     * cursor, the tick first checks membership (and finishes if the user is no longer a member),
     * syncs, and replaces the list with the newest 50 rows. With a cursor, it merges up to 200
     * newer rows. It also fetches the newest 64 rows so that receipts, edits and strike actions on
     * recent messages get updated.
     */
    private void startPolling() {
        if (TextUtils.isEmpty(token) || polling) {
            return;
        }
        polling = true;
        pollRunnable =
                () -> {
                    if (!polling) {
                        return;
                    }
                    final String afterId = lastPollCursorIdOrNull();
                    final String pollGid = groupId;
                    if (afterId == null || afterId.isEmpty()) {
                        io.execute(
                                () -> {
                                    try {
                                        if (!hydrateLocalGroupOnWorker(false)) {
                                            runOnUiThread(
                                                    () -> {
                                                        if (!polling || destroyed || isFinishing()) {
                                                            return;
                                                        }
                                                        Toast.makeText(
                                                                        this,
                                                                        R.string.group_chat_err_not_in_group,
                                                                        Toast.LENGTH_LONG)
                                                                .show();
                                                        finish();
                                                    });
                                            return;
                                        }
                                        mergeSyncGroupQuietOnWorker();
                                        final List<ChatMessage> list =
                                                LansarelApi.fetchGroupMessages(
                                                        this, token, groupId, null, null, 50);
                                        runOnUiThread(
                                                () -> {
                                                    if (!polling || destroyed || isFinishing()
                                                            || !pollGid.equals(groupId)) {
                                                        return;
                                                    }
                                                    applyToolbarTitleFromLocalGroup();
                                                    if (list != null && !list.isEmpty()) {
                                                        replaceLoadedRawMessages(list);
                                                        adapter.setItems(
                                                                prepareGroupMessagesForAdapter(list));
                                                        scrollEnd();
                                                        scheduleMarkReadFromVisible();
                                                    }
                                                });
                                    } catch (Exception ignored) {
                                    } finally {
                                        if (polling) {
                                            mainHandler.postDelayed(pollRunnable, pollDelayMs());
                                        }
                                    }
                                });
                        return;
                    }
                    io.execute(
                            () -> {
                                try {
                                    final List<ChatMessage> fromCursor =
                                            LansarelApi.fetchGroupMessages(
                                                    this, token, groupId, afterId, null, 200);
                                    final List<ChatMessage> recentTail =
                                            LansarelApi.fetchGroupMessages(
                                                    this, token, groupId, null, null, 64);
                                    runOnUiThread(
                                            () -> {
                                                if (!polling || destroyed || isFinishing()
                                                        || !pollGid.equals(groupId)) {
                                                    return;
                                                }
                                                final long maxBeforeMerge =
                                                        adapter.getMaxMessageTs();
                                                final List<ChatMessage> syncFiltered =
                                                        fromCursor != null ? filterUiMessages(fromCursor) : null;
                                                boolean hadNewIncomingForMe = false;
                                                if (syncFiltered != null) {
                                                    for (ChatMessage m : syncFiltered) {
                                                        if (m.ts > maxBeforeMerge
                                                                && isIncomingForMe(m)
                                                                && !ChatAdapter.isAudioMessage(m)) {
                                                            hadNewIncomingForMe = true;
                                                            break;
                                                        }
                                                    }
                                                    for (ChatMessage m : syncFiltered) {
                                                        if (m.ts > maxBeforeMerge
                                                                && isIncomingForMe(m)
                                                                && ChatAdapter.isAudioMessage(m)) {
                                                            enqueueGroupIncomingAudio(m);
                                                        }
                                                    }
                                                }
                                                boolean atEdgeBefore =
                                                        !mediaViewerOpen
                                                                && stickToNewest
                                                                && isNearNewestEdge();
                                                if (fromCursor != null && !fromCursor.isEmpty()) {
                                                    applyStrikeActionsFromMessages(fromCursor);
                                                    mergeLoadedRawMessages(fromCursor);
                                                    adapter.mergeAppend(filterUiMessages(fromCursor));
                                                    scheduleLinkPreviewBackfill(fromCursor);
                                                    if (atEdgeBefore) {
                                                        scrollEnd();
                                                    }
                                                    if (hadNewIncomingForMe && atEdgeBefore) {
                                                        playTone();
                                                    }
                                                }
                                                if (recentTail != null && !recentTail.isEmpty()) {
                                                    applyStrikeActionsFromMessages(recentTail);
                                                    mergeLoadedRawMessages(recentTail);
                                                    adapter.patchReceiptsFromServer(filterUiMessages(recentTail));
                                                    scheduleLinkPreviewBackfill(recentTail);
                                                }
                                                scheduleMarkReadFromVisible();
                                            });
                                } catch (Exception ignored) {
                                } finally {
                                    if (polling) {
                                        mainHandler.postDelayed(pollRunnable, pollDelayMs());
                                    }
                                }
                            });
                };
        mainHandler.postDelayed(pollRunnable, pollDelayMs());
    }

    /**
     * 6000 ms on the public base, and 2500 ms otherwise, including when the check throws.
     */
    private long pollDelayMs() {
        try {
            if (LansarelApi.shouldPreferPublicApiBase(this)) {
                return 6000L;
            }
        } catch (Throwable ignored) {
        }
        return 2500L;
    }

    private void stopPolling() {
        polling = false;
        if (pollRunnable != null) {
            mainHandler.removeCallbacks(pollRunnable);
        }
    }

    /**
     * Skipped when the group is muted in chat. The generator is released 350 ms later, after the
     * 200 ms tone ends.
     */
    private void playTone() {
        if (ChatInChatMute.isMuted(this, ChatInChatMute.groupKey(groupId))) {
            return;
        }
        try {
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            tg.startTone(ToneGenerator.TONE_PROP_ACK, 200);
            mainHandler.postDelayed(tg::release, 350);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each call cancels the previous post, so the read is sent 450 ms after the last scroll or
     * load.
     */
    private void scheduleMarkReadFromVisible() {
        if (markReadDebounced != null) {
            mainHandler.removeCallbacks(markReadDebounced);
        }
        markReadDebounced = () -> {
            markReadDebounced = null;
            flushMarkReadVisible();
        };
        mainHandler.postDelayed(markReadDebounced, 450);
    }

    private static String normSender(ChatMessage m) {
        if (m == null) {
            return "";
        }
        String n = LansarelApi.normalizePhone(m.from);
        return n != null ? n : (m.from != null ? m.from : "");
    }

    /**
     * Needs the autoplay preference and a media URL. The HUD item shows the contact's name and
     * avatar, falling back to the phone. A voice-with-transcript message first plays a 120 ms
     * alarm beep and joins the queue 250 ms later; if the beep fails, it joins at once.
     */
    private void enqueueGroupIncomingAudio(@NonNull ChatMessage m) {
        if (m == null || !ChatAdapter.isAudioMessage(m) || TextUtils.isEmpty(m.mediaUrl)) {
            return;
        }
        if (!ChatAudioPrefs.isAutoplayInChat(this)) {
            return;
        }
        final String abs = LansarelApi.absoluteUrl(this, m.mediaUrl);
        final String nk = LansarelApi.normalizePhone(m.from);
        ContactItem c = nk != null ? contactByPhoneNorm.get(nk) : null;
        final String display = c != null && !TextUtils.isEmpty(c.title) ? c.title.trim() : (nk != null ? nk : (m.from != null ? m.from : ""));
        final String avatarUrl =
                c != null && !TextUtils.isEmpty(c.avatarUrl) ? c.avatarUrl.trim() : null;
        final String stableNumber = nk != null ? nk : (m.from != null ? m.from : "");
        final String stableName = display;
        final Runnable enqueueItem =
                () ->
                        incomingAudioHud.enqueue(
                                new ChatIncomingAudioHud.Item(
                                        abs, stableName, stableNumber, avatarUrl, m.id));
        if (ChatAdapter.isRationAudio(m)) {
            try {
                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                tg.startTone(ToneGenerator.TONE_PROP_BEEP, 120);
                mainHandler.postDelayed(
                        () -> {
                            try {
                                tg.release();
                            } catch (Exception ignored) {
                            }
                            enqueueItem.run();
                        },
                        250);
            } catch (Exception ignored) {
                enqueueItem.run();
            }
        } else {
            enqueueItem.run();
        }
    }

    /**
     * Strike-only sync rows never count as incoming. The sender is compared in normalized form
     * with myPhone, which onCreate normalized when it could.
     */
    private boolean isIncomingForMe(ChatMessage m) {
        if (m == null || TextUtils.isEmpty(myPhone)) {
            return false;
        }
        if (m.meta != null && m.meta.optJSONObject("strikeAction") != null
                && (m.text == null || m.text.trim().isEmpty())
                && (m.mediaUrl == null || m.mediaUrl.trim().isEmpty())) {
            return false;
        }
        String from = normSender(m);
        if (from.isEmpty()) {
            return false;
        }
        return !from.equals(myPhone);
    }

    private long maxVisibleIncomingTsOthers() {
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        if (lm == null) {
            return 0;
        }
        int first = lm.findFirstVisibleItemPosition();
        int last = lm.findLastVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
            return 0;
        }
        List<ChatMessage> items = adapter.getItems();
        long max = 0;
        for (int i = first; i <= last && i < items.size(); i++) {
            ChatMessage m = items.get(i);
            if (isIncomingForMe(m) && m.ts > max) {
                max = m.ts;
            }
        }
        return max;
    }

    private long maxIncomingOthersAllLoaded() {
        long max = 0;
        for (ChatMessage m : adapter.getItems()) {
            if (isIncomingForMe(m) && m.ts > max) {
                max = m.ts;
            }
        }
        return max;
    }

    /**
     * Marks read up to the newest incoming row on screen, or up to now when none is visible. Reads
     * only move forward: with 1000 already posted, a visible maximum of 900 sends nothing. Fired
     * reminders and push notifications for the group are cleared before the request.
     */
    private void flushMarkReadVisible() {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        long vis = maxVisibleIncomingTsOthers();
        if (vis <= 0) {
            vis = System.currentTimeMillis();
        }
        if (vis <= lastPostedReadTs) {
            return;
        }
        lastPostedReadTs = vis;
        LansarelReminderReceiver.cancelFiredForChat(this, null, groupId);
        LansarelChatPushNotifs.cancelGroup(this, groupId);
        final long readUpTo = vis;
        io.execute(
                () -> {
                    try {
                        LansarelApi.markGroupMessagesRead(this, token, groupId, readUpTo);
                    } catch (Exception ignored) {
                    }
                });
    }

    /**
     * Like flushMarkReadVisible, but counts every loaded row, not just visible ones. onPause and
     * onDestroy use it so everything shown is marked on leave.
     */
    private void flushMarkReadAllLoaded() {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        long vis = maxIncomingOthersAllLoaded();
        if (vis <= 0) {
            vis = System.currentTimeMillis();
        }
        if (vis <= lastPostedReadTs) {
            return;
        }
        lastPostedReadTs = vis;
        LansarelReminderReceiver.cancelFiredForChat(this, null, groupId);
        LansarelChatPushNotifs.cancelGroup(this, groupId);
        final long readUpTo = vis;
        io.execute(
                () -> {
                    try {
                        LansarelApi.markGroupMessagesRead(this, token, groupId, readUpTo);
                    } catch (Exception ignored) {
                    }
                });
    }

    /**
     * Uses max(now, last + 1), so the read mark always advances and the request is always sent,
     * even when the clock is behind the last posted value.
     */
    private void markGroupReadOnServerNow() {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(groupId)) {
            return;
        }
        final long readUpTo = Math.max(System.currentTimeMillis(), lastPostedReadTs + 1L);
        lastPostedReadTs = readUpTo;
        LansarelGroupUnreadStore.clear(this, groupId);
        io.execute(
                () -> {
                    try {
                        LansarelApi.markGroupMessagesRead(this, token, groupId, readUpTo);
                    } catch (Exception ignored) {
                    }
                });
    }

    /**
     * Each call restarts the 700 ms window, so back-to-back pins keep older loading blocked until
     * the list settles.
     */
    private void beginPinChatToNewest() {
        suppressOlderLoadUntilSettled = true;
        if (releaseOlderLoadSuppressRunnable != null) {
            mainHandler.removeCallbacks(releaseOlderLoadSuppressRunnable);
        }
        releaseOlderLoadSuppressRunnable = () -> {
            releaseOlderLoadSuppressRunnable = null;
            suppressOlderLoadUntilSettled = false;
        };
        mainHandler.postDelayed(releaseOlderLoadSuppressRunnable, 700);
    }

    /**
     * Pins on the next frame and again after 160 ms, in case layout changed the size in between.
     * At the bottom it scrolls to the last row, then scrolls by however far that row extends below
     * the padding. Example: height 1600, padding 40, row bottom 1620 gives 60 px more. A newer pin
     * or a cancel makes the older ones return early.
     */
    private void scrollEnd() {
        stickToNewest = true;
        beginPinChatToNewest();
        int total = adapter.getItemCount();
        if (total <= 0) {
            return;
        }
        final boolean newestAtTop = UiSettingsPrefs.messagesNewestAtTop(this);
        cancelPendingChatPin();
        final int pinGen = ++chatPinGen;
        chatPinning = true;
        final Runnable pin = () -> {
            if (destroyed || isFinishing() || pinGen != chatPinGen) {
                return;
            }
            int n = adapter.getItemCount();
            if (n <= 0) {
                return;
            }
            RecyclerView.LayoutManager glm = rv.getLayoutManager();
            if (!(glm instanceof LinearLayoutManager)) {
                return;
            }
            LinearLayoutManager lm = (LinearLayoutManager) glm;
            final int t = newestAtTop ? 0 : n - 1;
            if (newestAtTop) {
                lm.scrollToPositionWithOffset(0, 0);
            } else {
                lm.scrollToPosition(t);
                rv.post(() -> {
                    if (destroyed || isFinishing() || pinGen != chatPinGen) {
                        return;
                    }
                    int n2 = adapter.getItemCount();
                    if (n2 <= 0) {
                        return;
                    }
                    int last = n2 - 1;
                    View v = lm.findViewByPosition(last);
                    if (v != null) {
                        int pad = rv.getPaddingBottom();
                        int extra = (v.getBottom() - (rv.getHeight() - pad));
                        if (extra > 0) {
                            rv.scrollBy(0, extra);
                        }
                    } else {
                        lm.scrollToPositionWithOffset(last, 0);
                    }
                });
            }
        };
        rv.post(pin);
        scrollEndSettleRunnable = () -> {
            scrollEndSettleRunnable = null;
            if (pinGen != chatPinGen) {
                chatPinning = false;
                return;
            }
            pin.run();
            chatPinning = false;
        };
        mainHandler.postDelayed(scrollEndSettleRunnable, 160);
    }

    private void openGroupChatMediaHub() {
        Intent i = new Intent(this, GroupChatMediaHubActivity.class);
        i.putExtra("lansarel_gcmh_group_id", groupId);
        i.putExtra("lansarel_gcmh_group_name", groupDisplayName);
        startActivity(i);
    }

    /**
     * The loaded rows are handed over through a static seed before the mosaic starts, so the
     * gallery opens without fetching them again.
     */
    private void openGroupChatMediaMosaic() {
        MediaGalleryListActivity.setPendingSeedMessages(adapter != null ? adapter.getItems() : null);
        Intent i = new Intent(this, MediaGalleryListActivity.class);
        i.putExtra("extra_media_gallery_chat_mosaic", true);
        i.putExtra("extra_media_gallery_dir", "all");
        i.putExtra("extra_media_gallery_group_id", groupId);
        startActivity(i);
    }

    /**
     * Áudio / voz (incluindo Ration): player no fundo do chat. Outros tipos abrem o visualizador de média.
     */
    private void openGroupMediaOrVoiceHud(@Nullable ChatMessage m) {
        if (m == null || TextUtils.isEmpty(m.mediaUrl)) {
            return;
        }
        if (ChatAdapter.isAudioMessage(m) || ChatAdapter.isRationAudio(m)) {
            playGroupVoiceInMiniHud(m);
        } else {
            openGroupMedia(m);
        }
    }

    /**
     * Any bubble playback and the queued items stop first, so the tapped message plays alone.
     */
    private void playGroupVoiceInMiniHud(@NonNull ChatMessage m) {
        if (TextUtils.isEmpty(m.mediaUrl)) {
            return;
        }
        String abs = LansarelApi.absoluteUrl(this, m.mediaUrl);
        if (TextUtils.isEmpty(abs)) {
            return;
        }
        final String nk = LansarelApi.normalizePhone(m.from);
        ContactItem c = nk != null ? contactByPhoneNorm.get(nk) : null;
        final String display =
                c != null && !TextUtils.isEmpty(c.title)
                        ? c.title.trim()
                        : (nk != null ? nk : (m.from != null ? m.from : ""));
        final String avatarUrl =
                c != null && !TextUtils.isEmpty(c.avatarUrl) ? c.avatarUrl.trim() : null;
        final String stableNumber = nk != null ? nk : (m.from != null ? m.from : "");
        final String stableName = display;
        ChatRationBubblePlayer.stopIfPlaying();
        incomingAudioHud.clearQueueAndStop();
        incomingAudioHud.enqueue(
                new ChatIncomingAudioHud.Item(abs, stableName, stableNumber, avatarUrl, m.id));
    }

    /**
     * Before the viewer starts: the scroll anchor is saved, the host is marked as having the
     * viewer open, a return guard is armed for this group, and touches are blocked for up to 120
     * s. The block ends on return or on a toolbar tap. The playlist is built from the loaded rows,
     * starting at this one.
     */
    private void openGroupMedia(ChatMessage m) {
        if (m == null || TextUtils.isEmpty(m.mediaUrl)) return;
        if (ChatAdapter.isAudioMessage(m) || ChatAdapter.isRationAudio(m)) {
            playGroupVoiceInMiniHud(m);
            return;
        }
        captureScrollAnchorForMessage(m);
        mediaViewerOpen = true;
        ChatMediaReturnGuard.armGroup(groupId, groupDisplayName);
        armMediaViewerInputGuard(120_000L);
        pendingTouchSuppressAfterMediaViewer = true;
        Intent i = new Intent(this, ChatMediaViewerActivity.class);
        ChatMediaViewerActivity.putVisualMediaPlaylist(i, adapter.getItems(), m);
        i.putExtra("extra_view_group_id", groupId);
        i.putExtra("extra_return_title", groupDisplayName);
        i.putExtra("groupName", groupDisplayName);
        startActivity(i);
    }

    /**
     * Restores the scroll anchor, highlights the returned row for 2.5 s, and after a frame plus 32
     * ms extends the touch guard by 800 ms, so the tap that closed the viewer is not delivered to
     * the list.
     */
    private void onReturnedFromMediaViewer() {
        mediaViewerOpen = false;
        armMediaViewerInputGuard(450L);
        pendingTouchSuppressAfterMediaViewer = true;
        final String returnMsgId = mediaScrollAnchorMessageId;
        restoreScrollAnchorAfterMediaViewer();
        if (rv == null || returnMsgId == null || returnMsgId.isEmpty()) return;
        rv.post(() -> {
            if (isFinishing() || adapter == null) return;
            adapter.setReturnHighlightMessageId(returnMsgId);
            mainHandler.postDelayed(adapter::clearReturnHighlight, 2500);
        });
        rv.post(() -> {
            mainHandler.postDelayed(() -> {
                if (isFinishing()) return;
                extendMediaViewerInputGuard(800L);
            }, 32);
        });
    }

    /**
     * It can be called from the close callback, from onResume and from delayed checks, but acts
     * once, because the return handler clears mediaViewerOpen.
     */
    private void maybeConsumeMediaViewerReturn() {
        if (!mediaViewerOpen || isFinishing()) return;
        if (ChatMediaViewerActivity.isViewerAlive()) return;
        onReturnedFromMediaViewer();
    }

    /**
     * The anchor is the adapter index and top offset. A row off screen keeps offset 0.
     */
    private void captureScrollAnchorForMessage(ChatMessage m) {
        mediaScrollAnchorMessageId = null;
        mediaScrollAnchorTopOffset = 0;
        mediaScrollAnchorAdapterPosition = -1;
        if (m == null || rv == null || adapter == null) return;
        String mid = m.id != null ? m.id : "";
        if (mid.isEmpty()) return;
        List<ChatMessage> items = adapter.getItems();
        int pos = -1;
        for (int i = 0; i < items.size(); i++) {
            if (mid.equals(items.get(i).id)) {
                pos = i;
                break;
            }
        }
        if (pos < 0) return;
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) return;
        View v = ((LinearLayoutManager) lm).findViewByPosition(pos);
        mediaScrollAnchorMessageId = mid;
        mediaScrollAnchorTopOffset = v != null ? v.getTop() : 0;
        mediaScrollAnchorAdapterPosition = pos;
    }

    /**
     * Looks for the row by id first, then by the saved index if that is still in range. It scrolls
     * on the next frame and again 80 ms later, after a layout change.
     */
    private void restoreScrollAnchorAfterMediaViewer() {
        final String anchorId = mediaScrollAnchorMessageId;
        final int offset = mediaScrollAnchorTopOffset;
        final int anchorAdapterPos = mediaScrollAnchorAdapterPosition;
        mediaScrollAnchorMessageId = null;
        mediaScrollAnchorTopOffset = 0;
        mediaScrollAnchorAdapterPosition = -1;
        if (rv == null || adapter == null) return;
        Runnable scroll = () -> {
            if (isFinishing() || adapter == null) return;
            List<ChatMessage> items = adapter.getItems();
            int pos = -1;
            if (anchorId != null && !anchorId.isEmpty()) {
                for (int i = 0; i < items.size(); i++) {
                    if (anchorId.equals(items.get(i).id)) {
                        pos = i;
                        break;
                    }
                }
            }
            if (pos < 0 && anchorAdapterPos >= 0 && anchorAdapterPos < items.size()) pos = anchorAdapterPos;
            if (pos < 0) return;
            RecyclerView.LayoutManager lm = rv.getLayoutManager();
            if (!(lm instanceof LinearLayoutManager)) return;
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, offset);
        };
        rv.post(() -> {
            scroll.run();
            rv.postDelayed(() -> {
                if (!isFinishing()) scroll.run();
            }, 80);
        });
    }

    private List<ChatMessage> prepareGroupMessagesForAdapter(List<ChatMessage> rawList) {
        if (rawList == null) return new ArrayList<>();
        applyStrikeActionsFromMessages(rawList);
        return visibleGroupMessages(rawList, null);
    }

    /**
     * Only a message that has a style can be cleared. The style is removed locally, saved, and
     * announced to the user's other devices with a clear action.
     */
    private void clearStrikeForMessage(ChatMessage m) {
        if (m == null || TextUtils.isEmpty(m.id)) return;
        String targetId = m.id;
        if (!localStrikeStyles.containsKey(targetId)) {
            Toast.makeText(this, R.string.chat_strike_not_set, Toast.LENGTH_SHORT).show();
            return;
        }
        localStrikeStyles.remove(targetId);
        saveStrikeStylesForGroup();
        adapter.setStrikeStyles(localStrikeStyles);
        sendStrikeClearSyncMessage(targetId);
    }

    /**
     * Sync actions are sent as text messages with an empty body and a strikeAction in meta.
     * filterUiMessages hides them. applyStrikeActionsFromMessages replays only the user's own
     * actions, so one user's strikes never change another user's view.
     */
    private void sendStrikeClearSyncMessage(String targetId) {
        if (TextUtils.isEmpty(targetId) || TextUtils.isEmpty(token)) return;
        io.execute(() -> {
            try {
                JSONObject meta = new JSONObject();
                JSONObject strikeAction = new JSONObject();
                strikeAction.put("targetId", targetId);
                strikeAction.put("clear", true);
                meta.put("strikeAction", strikeAction);
                LansarelApi.sendGroupMessage(this, token, groupId, "text", "", null, null, meta);
            } catch (Exception ignored) {
            }
        });
    }

    private void openStrikeColorPicker(ChatMessage m) {
        StrikePaletteHelper.show(this, (color, type) -> {
            if (TextUtils.isEmpty(m.id)) return;
            localStrikeStyles.put(m.id, new ChatAdapter.StrikeStyle(color, type));
            saveStrikeStylesForGroup();
            adapter.setStrikeStyles(localStrikeStyles);
            sendStrikeSyncMessage(m.id, color, type);
        });
    }

    /**
     * Reuses the palette's last colour and type without opening the picker, and sends the same
     * sync message as a picked style.
     */
    private void applyLastUsedStrike(ChatMessage m) {
        if (TextUtils.isEmpty(m.id)) return;
        int color = StrikePaletteHelper.lastColor(this);
        int type = StrikePaletteHelper.lastType(this);
        localStrikeStyles.put(m.id, new ChatAdapter.StrikeStyle(color, type));
        saveStrikeStylesForGroup();
        adapter.setStrikeStyles(localStrikeStyles);
        sendStrikeSyncMessage(m.id, color, type);
    }

    private void sendStrikeSyncMessage(String targetId, int color, int type) {
        if (TextUtils.isEmpty(targetId) || TextUtils.isEmpty(token)) return;
        io.execute(() -> {
            try {
                JSONObject meta = new JSONObject();
                JSONObject strikeAction = new JSONObject();
                strikeAction.put("targetId", targetId);
                strikeAction.put("color", color);
                strikeAction.put("type", type);
                meta.put("strikeAction", strikeAction);
                LansarelApi.sendGroupMessage(this, token, groupId, "text", "", null, null, meta);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Only the user's own actions count, and they are applied in list order, so a later clear or
     * restyle wins. A missing colour uses the default, and the type is clamped to 0–4. The styles
     * are saved and pushed to the adapter once, and only when something changed.
     */
    private void applyStrikeActionsFromMessages(List<ChatMessage> list) {
        if (list == null || list.isEmpty()) return;
        boolean changed = false;
        String myNorm = LansarelApi.normalizePhone(myPhone);
        for (ChatMessage msg : list) {
            if (msg == null || msg.meta == null) continue;
            String from = LansarelApi.normalizePhone(msg.from);
            if (TextUtils.isEmpty(myNorm) || from == null || !myNorm.equals(from)) continue;
            JSONObject strikeAction = msg.meta.optJSONObject("strikeAction");
            if (strikeAction == null) continue;
            String targetId = strikeAction.optString("targetId", "");
            if (targetId.isEmpty()) continue;
            if (strikeAction.optBoolean("clear", false)) {
                if (localStrikeStyles.remove(targetId) != null) changed = true;
                continue;
            }
            int color = strikeAction.optInt("color", Color.parseColor("#FFEF5350"));
            int type = strikeAction.optInt("type", 0);
            type = Math.max(0, Math.min(type, 4));
            localStrikeStyles.put(targetId, new ChatAdapter.StrikeStyle(color, type));
            changed = true;
        }
        if (changed) {
            saveStrikeStylesForGroup();
            adapter.setStrikeStyles(localStrikeStyles);
        }
    }

    private void saveStrikeStylesForGroup() {
        if (TextUtils.isEmpty(groupId)) return;
        saveStrikeStyles(this, "group:" + groupId, localStrikeStyles);
    }

    /** The styles under one key ("group:" and the group id, or "dm:" and a 1:1 chat's phone). */
    static void saveStrikeStyles(Context ctx, String key, Map<String, ChatAdapter.StrikeStyle> styles) {
        JSONArray arr = new JSONArray();
        try {
            for (Map.Entry<String, ChatAdapter.StrikeStyle> e : styles.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                JSONObject item = new JSONObject();
                item.put("id", e.getKey());
                item.put("color", e.getValue().color);
                item.put("type", e.getValue().type);
                arr.put(item);
            }
        } catch (Exception ignored) {
        }
        ctx.getSharedPreferences("lansarel_group_chat_strike_styles", MODE_PRIVATE).edit()
                .putString(key, arr.toString())
                .apply();
    }

    private void loadStrikeStylesForGroup() {
        localStrikeStyles.clear();
        if (TextUtils.isEmpty(groupId)) return;
        loadStrikeStyles(this, "group:" + groupId, localStrikeStyles);
    }

    /**
     * Entries with no id are skipped, and the type is clamped to 0–4. If parsing fails partway,
     * the entries already read are kept.
     */
    static void loadStrikeStyles(Context ctx, String key, Map<String, ChatAdapter.StrikeStyle> styles) {
        SharedPreferences prefs = ctx.getSharedPreferences("lansarel_group_chat_strike_styles", MODE_PRIVATE);
        String raw = prefs.getString(key, "[]");
        try {
            JSONArray arr = new JSONArray(raw != null ? raw : "[]");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id", "");
                if (id.isEmpty()) continue;
                int color = item.optInt("color", Color.parseColor("#FFEF5350"));
                int type = item.optInt("type", 0);
                type = Math.max(0, Math.min(type, 4));
                styles.put(id, new ChatAdapter.StrikeStyle(color, type));
            }
        } catch (Exception ignored) {
        }
    }

    private void clearLoadedRawMessages() {
        loadedRawMessages.clear();
        if (adapter != null) adapter.setReplyIndexSource(null);
    }

    /**
     * Call rows, and strike-sync rows with neither text nor media, stay out of the raw list, so
     * they never become reply targets or poll cursors.
     */
    private boolean isGroupRawIndexSkip(ChatMessage m) {
        if (m == null) return true;
        if ("call_audio".equals(m.type) || "call_video".equals(m.type)) return true;
        return m.meta != null
                && m.meta.optJSONObject("strikeAction") != null
                && (m.text == null || m.text.trim().isEmpty())
                && (m.mediaUrl == null || m.mediaUrl.trim().isEmpty());
    }

    /**
     * Link previews are filled in on io. Each updated row replaces its raw copy and its visible
     * bubble.
     */
    private void scheduleLinkPreviewBackfill(List<ChatMessage> messages) {
        ChatLinkPreviewBackfill.schedule(io, this, LansarelApi.workingBase(this), token, groupId, messages, updated -> {
            if (isFinishing() || updated == null || TextUtils.isEmpty(updated.id)) return;
            mergeLoadedRawMessages(Collections.singletonList(updated));
            adapter.patchMessageRow(updated);
        });
    }

    /**
     * Attendance resets and the shift sync read the full list, including rows the raw list skips,
     * so stamps are never lost to the filter.
     */
    private void replaceLoadedRawMessages(List<ChatMessage> full) {
        loadedRawMessages.clear();
        if (full != null) {
            for (ChatMessage m : full) {
                if (!isGroupRawIndexSkip(m)) loadedRawMessages.add(m);
            }
        }
        applyAttendanceMonthResetsFromMessages(full);
        syncAttendanceShiftFromMessages(full);
        if (adapter != null) adapter.setReplyIndexSource(loadedRawMessages);
    }

    /**
     * The first pass finds the latest month reset from anyone, and the user's own latest start and
     * latest finish. The second pass adds up the user's own finished sessions after that reset and
     * records them in history. Example: 4 h and 3.5 h after a reset give 7.5 h. A start later than
     * both the last finish and the reset stays pending; otherwise the last finish is stored.
     */
    private void syncAttendanceShiftFromMessages(List<ChatMessage> source) {
        if (!AttendanceStampHelper.isAttendanceGroupName(groupDisplayName)) return;
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(myPhone) || source == null) return;

        long pendingStart = 0L;
        long pendingMaxAt = 0L;
        double monthTotalFromServer = 0;
        long lastStartedAt = 0L;
        double lastSessionHours = 0;
        long monthResetAt = 0L;
        for (ChatMessage msg : source) {
            if (msg == null || msg.meta == null || msg.deleted) continue;
            JSONObject att = msg.meta.optJSONObject("attendance");
            if (att == null) continue;
            String kind = att.optString("kind", "");
            long at = att.optLong("at", 0L);
            if (at <= 0L && msg.ts > 0L) at = msg.ts;
            if ("month_reset".equals(kind)) {
                if (at > monthResetAt) monthResetAt = at;
                continue;
            }
            if (!isMessageFromMe(msg)) continue;
            if ("start".equals(kind)) {
                if (at > pendingStart) pendingStart = at;
            } else if ("finish".equals(kind)) {
                long sessionStartedAt = att.optLong("startedAt", 0L);
                double sessionHours = att.optDouble("sessionHours", 0);
                double monthTotalHours = att.optDouble("monthTotalHours", 0);
                if (monthTotalHours <= 0) {
                    monthTotalHours = att.optDouble("dayTotalHours", 0);
                }
                if (sessionHours <= 0 && sessionStartedAt > 0L && at > sessionStartedAt) {
                    sessionHours = AttendanceSessionPrefs.hoursBetween(sessionStartedAt, at);
                }
                if (at > pendingMaxAt) {
                    pendingMaxAt = at;
                    lastStartedAt = sessionStartedAt;
                    lastSessionHours = sessionHours;
                    monthTotalFromServer = monthTotalHours;
                }
            }
        }
        double monthSum = 0;
        for (ChatMessage msg : source) {
            if (msg == null || msg.meta == null || msg.deleted) continue;
            if (!isMessageFromMe(msg)) continue;
            JSONObject att = msg.meta.optJSONObject("attendance");
            if (att == null || !"finish".equals(att.optString("kind", ""))) continue;
            long at = att.optLong("at", 0L);
            if (at <= 0L) at = msg.ts;
            if (at <= monthResetAt) continue;
            double sh = att.optDouble("sessionHours", 0);
            long st = att.optLong("startedAt", 0L);
            if (sh <= 0 && st > 0L && at > st) {
                sh = AttendanceSessionPrefs.hoursBetween(st, at);
            }
            if (sh > 0) monthSum += sh;
            if (st > 0L && at > st) {
                AttendanceSessionPrefs.addSessionHistory(this, groupId, myPhone, st, at, sh);
            }
        }
        if (pendingStart > pendingMaxAt && pendingStart > monthResetAt) {
            AttendanceSessionPrefs.setPendingStart(this, groupId, myPhone, pendingStart);
        } else {
            AttendanceSessionPrefs.clearPendingStart(this, groupId, myPhone);
            if (pendingMaxAt > monthResetAt && pendingMaxAt > 0L) {
                double mth = monthTotalFromServer > 0 ? monthTotalFromServer : monthSum;
                long start = lastStartedAt > 0 ? lastStartedAt : pendingMaxAt;
                AttendanceSessionPrefs.setLastFinished(this, groupId, myPhone, start, pendingMaxAt, lastSessionHours,
                        mth > 0 ? mth : lastSessionHours);
            }
        }
        AttendanceSessionPrefs.setMonthHours(this, groupId, myPhone, Math.max(0, monthSum));
        runOnUiThread(() -> {
            wireAttendanceButtons();
            refreshAttendanceShiftHud(true);
        });
    }

    private void applyAttendanceMonthResetsFromMessages(List<ChatMessage> source) {
        if (source == null || TextUtils.isEmpty(groupId)) return;
        long maxReset = 0L;
        for (ChatMessage msg : source) {
            if (msg == null || msg.meta == null) continue;
            JSONObject att = msg.meta.optJSONObject("attendance");
            if (att == null || !"month_reset".equals(att.optString("kind", ""))) continue;
            long at = att.optLong("at", 0L);
            if (at <= 0L && msg.ts > 0L) at = msg.ts;
            if (at > maxReset) maxReset = at;
        }
        if (maxReset > 0L) {
            AttendanceSessionPrefs.applyRemoteMonthReset(this, groupId, maxReset);
        }
        AttendanceSessionPrefs.applyPeriodEndDaysFromMessages(this, groupId, source);
    }

    /**
     * Older rows go in front in their own order. Ids already present, or repeated within the page,
     * are skipped.
     */
    private void prependLoadedRawMessages(List<ChatMessage> older) {
        if (older == null || older.isEmpty()) return;
        HashSet<String> ids = new HashSet<>();
        for (ChatMessage m : loadedRawMessages) {
            if (m != null && m.id != null) ids.add(m.id);
        }
        ArrayList<ChatMessage> front = new ArrayList<>();
        for (ChatMessage m : older) {
            if (isGroupRawIndexSkip(m)) continue;
            if (m.id != null && ids.contains(m.id)) continue;
            if (m.id != null) ids.add(m.id);
            front.add(m);
        }
        if (front.isEmpty()) return;
        loadedRawMessages.addAll(0, front);
        adapter.setReplyIndexSource(loadedRawMessages);
    }

    /**
     * A row with a known id replaces its copy only when its content differs, and unknown rows are
     * appended. When anything changed, the list is sorted by ts and then id, and the reply index
     * is reset. The attendance shift is synced after every merge.
     */
    private void mergeLoadedRawMessages(List<ChatMessage> batch) {
        if (batch == null || batch.isEmpty()) return;
        applyAttendanceMonthResetsFromMessages(batch);
        boolean changed = false;
        HashMap<String, Integer> indexById = new HashMap<>();
        for (int i = 0; i < loadedRawMessages.size(); i++) {
            ChatMessage m = loadedRawMessages.get(i);
            if (m != null && m.id != null) indexById.put(m.id, i);
        }
        for (ChatMessage m : batch) {
            if (isGroupRawIndexSkip(m)) continue;
            if (m.id != null && indexById.containsKey(m.id)) {
                int idx = indexById.get(m.id);
                ChatMessage existing = loadedRawMessages.get(idx);
                if (existing != null && existing.sameThreadContent(m)) continue;
                loadedRawMessages.set(idx, m);
                changed = true;
            } else {
                loadedRawMessages.add(m);
                if (m.id != null) indexById.put(m.id, loadedRawMessages.size() - 1);
                changed = true;
            }
        }
        if (changed) {
            loadedRawMessages.sort((a, b) -> {
                int c = Long.compare(a.ts, b.ts);
                if (c != 0) return c;
                String ia = a.id != null ? a.id : "";
                String ib = b.id != null ? b.id : "";
                return ia.compareTo(ib);
            });
            adapter.setReplyIndexSource(loadedRawMessages);
        }
        syncAttendanceShiftFromMessages(loadedRawMessages);
    }

    private void applyVisibleFromLoadedRaw(String mergeToken) {
        adapter.setReplyIndexSource(loadedRawMessages);
        adapter.setItems(visibleGroupMessages(loadedRawMessages, mergeToken));
    }

    /**
     * Filters the rows, then merges the deferred messages waiting to be sent.
     */
    private List<ChatMessage> visibleGroupMessages(List<ChatMessage> source, String mergeToken) {
        List<ChatMessage> visible = filterUiMessages(source, mergeToken);
        return DeferredChatHelper.mergePending(this, null, groupId, visible);
    }

    private ChatMessage findInLoadedRaw(String messageId) {
        if (TextUtils.isEmpty(messageId)) return null;
        for (ChatMessage m : loadedRawMessages) {
            if (m != null && messageId.equals(m.id)) return m;
        }
        return null;
    }

    /**
     * After 4 s the list is rebuilt without a kept id, so a struck message that was shown for a
     * reply jump is hidden again while hiding is on.
     */
    private void scheduleClearForceShowStruck() {
        if (clearForceShowStruckRunnable != null) mainHandler.removeCallbacks(clearForceShowStruckRunnable);
        clearForceShowStruckRunnable = () -> {
            clearForceShowStruckRunnable = null;
            if (!hideStruckMessages || isFinishing()) return;
            applyVisibleFromLoadedRaw(null);
        };
        mainHandler.postDelayed(clearForceShowStruckRunnable, 4000);
    }

    private List<ChatMessage> filterUiMessages(List<ChatMessage> raw) {
        return filterUiMessages(raw, null);
    }

	/**
	 * This preference is stored for the whole app, not per group. Its default is off.
	 */
	private static final String SP_HIDE_STRUCK = "lansarel_hide_struck_v1";
	private static final String SP_HIDE_STRUCK_ON = "on";

	/**
	 * Call rows, and strike-sync rows without text or media, are dropped. While hiding is on,
	 * struck rows are dropped too, except keepId. A null or empty input is returned as is, not
	 * copied.
	 */
	private List<ChatMessage> filterUiMessages(List<ChatMessage> raw, String keepId) {
		if (raw == null || raw.isEmpty()) return raw == null ? new ArrayList<>() : raw;
		List<ChatMessage> out = new ArrayList<>(raw.size());
		for (ChatMessage m : raw) {
			if (m != null && ("call_audio".equals(m.type) || "call_video".equals(m.type))) continue;
			if (m != null && m.meta != null) {
				JSONObject sa = m.meta.optJSONObject("strikeAction");
				/* 空吹き出しは出さない。ただし本文・メディアがある場合は通常バブルも出す */
				if (sa != null
						&& (m.text == null || m.text.trim().isEmpty())
						&& (m.mediaUrl == null || m.mediaUrl.trim().isEmpty())) continue;
			}
			if (hideStruckMessages && isMessageVisuallyStruck(m) && (keepId == null || m.id == null || !keepId.equals(m.id))) {
				continue;
			}
			out.add(m);
		}
		return out;
	}

	private boolean isMessageVisuallyStruck(ChatMessage m) {
		if (m == null || m.id == null || m.id.isEmpty()) return false;
		return localStrikeStyles.containsKey(m.id);
	}

	private void loadHideStruckPref() {
		hideStruckMessages = getSharedPreferences(SP_HIDE_STRUCK, MODE_PRIVATE).getBoolean(SP_HIDE_STRUCK_ON, false);
	}

	private void saveHideStruckPref() {
		getSharedPreferences(SP_HIDE_STRUCK, MODE_PRIVATE)
				.edit()
				.putBoolean(SP_HIDE_STRUCK_ON, hideStruckMessages)
				.apply();
	}

	/**
	 * Toggling clears the loaded rows and the paging cursor and loads again from the newest,
	 * because the number of visible rows per page depends on the flag.
	 */
	private void wireHideStruckButton() {
		Button b = findViewById(R.id.chat_hide_struck_btn);
		if (b == null) return;
		updateHideStruckButton(b);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideStruckMessages = !hideStruckMessages;
				saveHideStruckPref();
				updateHideStruckButton(b);
				olderFetchBeforeId = null;
				hasMoreOlder = true;
				fillingVisibleForHideStruck = false;
				clearLoadedRawMessages();
				adapter.clearMessagesForNewPeer();
				loadInitialMessages();
			}
		});
	}

	private void updateHideStruckButton(Button b) {
		int resId = hideStruckMessages ? R.string.chat_show_struck : R.string.chat_hide_struck;
		b.setText(resId);
		b.setContentDescription(getString(resId));
	}

	private void wireInChatMuteButton() {
		ImageButton b = findViewById(R.id.chat_in_chat_mute_btn);
		if (b == null) return;
		updateInChatMuteButton();
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean nowMuted = ChatInChatMute.toggle(GroupChatActivity.this, ChatInChatMute.groupKey(groupId));
				updateInChatMuteButton();
				Toast.makeText(
						GroupChatActivity.this,
						nowMuted ? R.string.chat_in_chat_sound_off : R.string.chat_in_chat_sound_on,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void updateInChatMuteButton() {
		ImageButton b = findViewById(R.id.chat_in_chat_mute_btn);
		if (b == null) return;
		boolean muted = ChatInChatMute.isMuted(this, ChatInChatMute.groupKey(groupId));
		b.setImageResource(muted ? R.drawable.ic_chat_sound_off_photo : R.drawable.ic_chat_sound_on_photo);
		b.setContentDescription(getString(muted ? R.string.chat_in_chat_sound_off : R.string.chat_in_chat_sound_on));
	}

	/**
	 * Loads only when no fill, pin settle or fetch is running and more history exists. In
	 * newest-at-top mode, the last visible row must be within 7 of the end: with 100 rows,
	 * position 93 or later. Otherwise the first visible row must be at position 6 or less and the
	 * list must not be near the newest edge.
	 */
	private void tryLoadOlderMessages() {
		if (fillingVisibleForHideStruck) return;
		if (suppressOlderLoadUntilSettled) return;
		if (!hasMoreOlder || loadingOlder || TextUtils.isEmpty(token)) return;
		if (adapter.getItemCount() == 0 && TextUtils.isEmpty(olderFetchBeforeId)) return;
		RecyclerView.LayoutManager lm = rv.getLayoutManager();
		if (!(lm instanceof LinearLayoutManager)) return;
		LinearLayoutManager llm = (LinearLayoutManager) lm;
		boolean olderAtTop = UiSettingsPrefs.messagesNewestAtTop(this);
		if (olderAtTop) {
			int lastVisible = llm.findLastVisibleItemPosition();
			int itemCount = adapter.getItemCount();
			if (itemCount > 0) {
				if (lastVisible == RecyclerView.NO_POSITION) return;
				if (lastVisible < itemCount - 7) return;
			}
		} else {
			int first = llm.findFirstVisibleItemPosition();
			if (adapter.getItemCount() > 0 && (first == RecyclerView.NO_POSITION || first > 6)) return;
			/* まだ（ほぼ）最下端＝新しい行が付いた直後は「0行目付近」判定だけに依存しない */
			if (adapter.getItemCount() > 0 && isNearNewestEdge()) return;
		}
		loadOlderPage();
	}

	/**
	 * The cursor is olderFetchBeforeId, or the first adapter id when that is empty. The first
	 * visible row and its offset are saved before the fetch. After prepending, the list scrolls
	 * back by the number of inserted rows: anchor 3 at offset -20 with 48 inserted goes to 51 at
	 * -20. A page that filters down to nothing fetches the next page at once.
	 */
	private void loadOlderPage() {
		if (!hasMoreOlder || loadingOlder || TextUtils.isEmpty(token)) return;
		if (adapter.getItemCount() == 0 && TextUtils.isEmpty(olderFetchBeforeId)) return;
		String cursor = olderFetchBeforeId;
		if (TextUtils.isEmpty(cursor) && !adapter.getItems().isEmpty()) {
			cursor = adapter.getItems().get(0).id;
		}
		if (TextUtils.isEmpty(cursor)) return;
		loadingOlder = true;
		final int pageLimit = 50;

		LinearLayoutManager llm = (LinearLayoutManager) rv.getLayoutManager();
		int visPos = llm != null ? llm.findFirstVisibleItemPosition() : RecyclerView.NO_POSITION;
		View vis = (llm != null && visPos != RecyclerView.NO_POSITION) ? llm.findViewByPosition(visPos) : null;
		int visTop = (vis != null) ? vis.getTop() : 0;

		final String requestCursor = cursor;
		final int anchorPosition = visPos;
		final int anchorOffset = visTop;
		io.execute(() -> {
			try {
				List<ChatMessage> list = LansarelApi.fetchGroupMessages(GroupChatActivity.this, token, groupId, null, requestCursor, pageLimit);
				runOnUiThread(() -> {
					loadingOlder = false;
					String oldestFromServer = null;
					int listSize = list != null ? list.size() : 0;
					if (listSize > 0 && list.get(0) != null && !TextUtils.isEmpty(list.get(0).id)) {
						oldestFromServer = list.get(0).id;
						olderFetchBeforeId = oldestFromServer;
					}
					hasMoreOlder = listSize >= pageLimit;
					/* 最古 ID が要求カーソルと同じなら同一ページの繰り返しになるので打ち切る */
					if (oldestFromServer != null && oldestFromServer.equals(requestCursor)) {
						hasMoreOlder = false;
					}
					applyStrikeActionsFromMessages(list);
					prependLoadedRawMessages(list);
					List<ChatMessage> sorted = prepareGroupMessagesForAdapter(list);
					if (sorted == null || sorted.isEmpty()) {
						if (hasMoreOlder) {
							mainHandler.post(this::loadOlderPage);
						}
						return;
					}
					int inserted = adapter.prependOlder(sorted);
					scheduleLinkPreviewBackfill(sorted);
					if (inserted > 0 && anchorPosition != RecyclerView.NO_POSITION) {
						LinearLayoutManager llm2 = (LinearLayoutManager) rv.getLayoutManager();
						if (llm2 != null) {
							int newPos = anchorPosition + inserted;
							llm2.scrollToPositionWithOffset(newPos, anchorOffset);
						}
					}
				});
			} catch (Exception e) {
				runOnUiThread(() -> {
					loadingOlder = false;
					if (!LansarelApi.isTimeoutError(e)) Toast.makeText(GroupChatActivity.this, formatGroupApiError(e), Toast.LENGTH_SHORT).show();
				});
			}
		});
	}

	/**
	 * Fills only when fewer than 40 rows are shown and a cursor exists. The rows already shown
	 * count toward the target, and the result is merged into the raw list before the visible list
	 * is rebuilt.
	 */
	private void startFillVisibleForHideStruck(boolean scrollToEndWhenDone) {
		if (fillingVisibleForHideStruck) return;
		if (adapter.getItemCount() >= 40 || !hasMoreOlder || TextUtils.isEmpty(olderFetchBeforeId) || TextUtils.isEmpty(token)) {
			if (scrollToEndWhenDone) scrollEnd();
			return;
		}
		fillingVisibleForHideStruck = true;
		final String cursor = olderFetchBeforeId;
		final int visibleCount = adapter.getItemCount();
		io.execute(() -> {
			try {
				HistoryFillBundle b = fetchGroupHistoryUntilVisibleEnough(cursor, visibleCount);
				runOnUiThread(() -> {
					if (isFinishing()) return;
					fillingVisibleForHideStruck = false;
					if (!b.messages.isEmpty()) {
						applyStrikeActionsFromMessages(b.messages);
						prependLoadedRawMessages(b.messages);
						applyVisibleFromLoadedRaw(null);
					}
					if (!TextUtils.isEmpty(b.olderBeforeId)) {
						olderFetchBeforeId = b.olderBeforeId;
					}
					hasMoreOlder = b.hasMoreOlder;
					if (scrollToEndWhenDone) scrollEnd();
				});
			} catch (Exception e) {
				runOnUiThread(() -> {
					fillingVisibleForHideStruck = false;
					if (!LansarelApi.isTimeoutError(e)) {
						Toast.makeText(GroupChatActivity.this, formatGroupApiError(e), Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	/**
	 * Returns the provider's display name, or null when the query fails or gives nothing.
	 */
	@Nullable
	private String queryDisplayName(@Nullable Uri uri) {
		if (uri == null) return null;
		try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
			if (c != null && c.moveToFirst()) {
				int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (i >= 0) {
					String s = c.getString(i);
					if (s != null && !s.isEmpty()) return s;
				}
			}
		} catch (Exception ignored) {}
		return null;
	}

	private void onPicked(Uri uri) {
		if (uri == null) return;
		ArrayList<Uri> one = new ArrayList<>(1);
		one.add(uri);
		uploadPickedMany(one);
	}

	/**
	 * A single photo or video goes to the editor first. The editor's result comes back through
	 * recordInlineVideo and onPicked, which upload without the editor. Several items, or other
	 * files, go straight to the caption dialog.
	 */
	private void onPickedMany(@Nullable List<Uri> uris) {
		if (uris == null || uris.isEmpty()) return;
		if (TextUtils.isEmpty(token)) {
			Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<Uri> valid = new ArrayList<>();
		for (Uri u : uris) {
			if (u != null) valid.add(u);
		}
		if (valid.isEmpty()) return;
		if (valid.size() == 1 && tryLaunchGalleryEdit(valid.get(0))) {
			return;
		}
		uploadPickedMany(valid);
	}

	/** 写真/動画なら編集画面を開く。起動できたら true。 */
	private boolean tryLaunchGalleryEdit(Uri u) {
		String name = queryDisplayName(u);
		String mimeT = ChatMediaPrep.chatMime(getContentResolver().getType(u));
		if (mimeT == null) mimeT = "";
		boolean isPhoto = mimeT.toLowerCase(Locale.US).startsWith("image/") || looksLikeImageMimeOrName(mimeT, name);
		boolean isVideo = looksLikeVideoMimeOrName(mimeT, name);
		if (isPhoto && isVideo) {
			if (mimeT.toLowerCase(Locale.US).startsWith("video/")) {
				isPhoto = false;
			} else if (mimeT.toLowerCase(Locale.US).startsWith("image/")) {
				isVideo = false;
			} else {
				isVideo = false;
			}
		}
		if (!isPhoto && !isVideo) {
			return false;
		}
		Intent i = new Intent(this, ChatCameraVideoActivity.class);
		i.putExtra("chat_cam_capture_mode", isPhoto ? 1 : 0);
		i.putExtra("chat_cam_edit_uri", u);
		i.setData(u);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			recordInlineVideo.launch(i);
			return true;
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			return false;
		}
	}

	private static boolean looksLikeImageMimeOrName(@Nullable String mime, @Nullable String displayName) {
		if (mime != null && mime.toLowerCase(Locale.US).startsWith("image/")) return true;
		if (displayName == null) return false;
		String l = displayName.toLowerCase(Locale.US);
		int q = l.indexOf('?');
		if (q >= 0) l = l.substring(0, q);
		return l.endsWith(".jpg")
				|| l.endsWith(".jpeg")
				|| l.endsWith(".png")
				|| l.endsWith(".webp")
				|| l.endsWith(".heic")
				|| l.endsWith(".heif")
				|| l.endsWith(".gif")
				|| l.endsWith(".bmp");
	}

	/**
	 * The copies start on io right away while the caption dialog is open. Each URI that cannot be
	 * copied is kept as picked. The latch and reference pass the result to the send step.
	 */
	private void uploadPickedMany(List<Uri> picked) {
		if (picked.isEmpty()) return;
		if (TextUtils.isEmpty(token)) {
			Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<Uri> pickedCopy = new ArrayList<>(picked);
		AtomicReference<ArrayList<Uri>> stabilizedRef = new AtomicReference<>();
		CountDownLatch copyDone = new CountDownLatch(1);
		io.execute(() -> {
			ArrayList<Uri> out = new ArrayList<>(pickedCopy.size());
			for (Uri u : pickedCopy) {
				if (u == null) continue;
				try {
					out.add(stabilizeGroupPickedMediaUri(u));
				} catch (Exception e) {
					LansarelErrorLog.e(this, "group.media", "stabilize failed uri=" + u, e);
					out.add(u);
				}
			}
			stabilizedRef.set(out);
			copyDone.countDown();
		});
		showGroupCaptionDialogThenUpload(pickedCopy, copyDone, stabilizedRef);
	}

	@NonNull
	private Uri stabilizeGroupPickedMediaUri(@NonNull Uri u) throws Exception {
		if ("file".equalsIgnoreCase(u.getScheme())) {
			String path = u.getPath();
			if (path != null) {
				File f = new File(path);
				if (f.isFile() && f.length() > 0L) {
					return u;
				}
			}
		}
		if (cameraPhotoUri != null && cameraPhotoUri.equals(u) && cameraPhotoFile != null
				&& cameraPhotoFile.isFile() && cameraPhotoFile.length() > 0L) {
			return Uri.fromFile(cameraPhotoFile);
		}
		if (cameraVideoUri != null && cameraVideoUri.equals(u) && cameraVideoFile != null
				&& cameraVideoFile.isFile() && cameraVideoFile.length() > 0L) {
			return Uri.fromFile(cameraVideoFile);
		}
		String name = queryDisplayName(u);
		String mime = ChatMediaPrep.chatMime(getContentResolver().getType(u));
		// Anything else is copied fully into the cache directory, under the name the provider gives.
		return ChatMediaStableCopy.copyFullyToStableFile(
				getContentResolver(),
				u,
				getCacheDir(),
				name,
				mime);
	}

	private void showGroupCaptionDialogThenUpload(ArrayList<Uri> picked) {
		showGroupCaptionDialogThenUpload(picked, null, null);
	}

	/**
	 * The caption is prefilled from the composer. On send, the caption is stored and the composer
	 * cleared. The wait for the copies runs on io behind the copy task queued earlier on the same
	 * thread, so the latch is already released when it runs; the 180 s limit only applies if it is
	 * not. An empty copy result falls back to the picked URIs.
	 */
	private void showGroupCaptionDialogThenUpload(
			ArrayList<Uri> picked,
			@Nullable CountDownLatch copyDone,
			@Nullable AtomicReference<ArrayList<Uri>> stabilizedOut) {
		EditText cap = new EditText(this);
		cap.setHint(R.string.chat_media_caption_hint);
		cap.setMinLines(2);
		cap.setMaxLines(4);
		cap.setInputType(android.text.InputType.TYPE_CLASS_TEXT
				| android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		int dp16 = Math.round(16 * getResources().getDisplayMetrics().density);
		cap.setPadding(dp16, dp16 / 2, dp16, dp16 / 2);
		if (input != null && input.getText() != null) {
			String pre = input.getText().toString().trim();
			if (!pre.isEmpty()) {
				cap.setText(pre);
				cap.setSelection(pre.length());
			}
		}
		Runnable send = () -> {
			Editable e = cap.getText();
			pendingUploadCaption = e != null ? e.toString().trim() : "";
			if (input != null) input.setText("");
			if (copyDone != null && stabilizedOut != null) {
				showUploadBanner(true);
				if (uploadProgress != null) uploadProgress.setIndeterminate(true);
				io.execute(() -> {
					ArrayList<Uri> r;
					try {
						copyDone.await(180, TimeUnit.SECONDS);
						r = stabilizedOut.get();
					} catch (InterruptedException ignored) {
						Thread.currentThread().interrupt();
						r = null;
					}
					if (r == null || r.isEmpty()) r = picked;
					ArrayList<Uri> toUpload = r;
					runOnUiThread(() -> {
						showUploadBanner(false);
						if (toUpload.isEmpty()) {
							Toast.makeText(GroupChatActivity.this,
									getString(R.string.chat_media_upload_failed_fmt, "empty"),
									Toast.LENGTH_LONG).show();
							return;
						}
						startUploadPickedMany(toUpload);
					});
				});
			} else {
				startUploadPickedMany(picked);
			}
		};
		try {
			new AlertDialog.Builder(GroupChatActivity.this)
					.setTitle(R.string.chat_media_caption_title)
					.setView(cap)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(R.string.chat_media_send, (d, w) -> send.run())
					.show();
		} catch (Exception e) {
			LansarelErrorLog.e(GroupChatActivity.this, "group.media", "caption dialog failed, sending without caption", e);
			pendingUploadCaption = "";
			send.run();
		}
	}

	/**
	 * The caption goes only on the first file, and so does reply meta. Cancel is checked before
	 * each file. A cancelled upload stops the loop, while other per-file errors are shown and the
	 * loop continues. At the end, the reply clears if anything was sent, success is shown, and the
	 * banner hides.
	 */
	private void startUploadPickedMany(List<Uri> picked) {
		if (picked.isEmpty()) return;
		if (TextUtils.isEmpty(token)) {
			Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
			return;
		}
		uploadCancel.set(false);
		showUploadBanner(true);
		final String caption = pendingUploadCaption != null ? pendingUploadCaption : "";
		pendingUploadCaption = null;
		io.execute(() -> {
			boolean anySent = false;
			int okCount = 0;
			try {
				for (int i = 0; i < picked.size(); i++) {
					if (uploadCancel.get()) {
						runOnUiThread(() -> Toast.makeText(GroupChatActivity.this, R.string.chat_upload_cancelled, Toast.LENGTH_SHORT).show());
						return;
					}
					Uri u = picked.get(i);
					try {
						boolean ok = uploadOneGroupPickedUri(u, i == 0, i == 0 ? caption : "");
						if (ok) {
							anySent = true;
							okCount++;
						}
					} catch (InterruptedIOException e) {
						runOnUiThread(() -> Toast.makeText(GroupChatActivity.this, R.string.chat_upload_cancelled, Toast.LENGTH_SHORT).show());
						return;
					} catch (IllegalArgumentException e) {
						runOnUiThread(() -> {
							String msg = "file_too_large".equals(e.getMessage())
									? getString(R.string.chat_file_too_large_2gb)
									: e.getMessage();
							Toast.makeText(GroupChatActivity.this, msg, Toast.LENGTH_LONG).show();
						});
					} catch (Exception e) {
						LansarelErrorLog.e(GroupChatActivity.this, "group.media", "send failed uri=" + u, e);
						runOnUiThread(() -> Toast.makeText(GroupChatActivity.this,
								getString(R.string.chat_media_upload_failed_fmt, formatGroupApiError(e)),
								Toast.LENGTH_LONG).show());
					}
				}
			} finally {
				boolean anySentF = anySent;
				int okCountF = okCount;
				runOnUiThread(() -> {
					if (anySentF) {
						clearPendingReply();
					}
					if (okCountF > 0) {
						Toast.makeText(GroupChatActivity.this, R.string.chat_sent, Toast.LENGTH_SHORT).show();
						scrollEnd();
					}
					showUploadBanner(false);
				});
			}
		});
	}

	/**
	 * 2048 × 1024 × 1024 = 2,147,483,648 bytes. The limit applies to every picked file, not only
	 * videos.
	 */
	private static final long MAX_VIDEO_SEND_BYTES = 2048L * 1024L * 1024L;

	/**
	 * The name comes from the provider, or from a file URI's last segment, or is chosen by type.
	 * The MIME comes from the resolver, or is sniffed when unknown or generic. Videos get a video
	 * MIME and a matching extension, and content videos are copied to a stable file first. The
	 * message type is taken from the prepared MIME. Only images get an optimistic bubble, using
	 * the local preview URI, which the server reply replaces.
	 */
	private boolean uploadOneGroupPickedUri(Uri uri, boolean replyArmed, String caption) throws Exception {
		String tempLocalId = null;
		ChatMediaPrep.PrepResult prepRef = null;
		try {
			runOnUiThread(() -> {
				uploadProgress.setIndeterminate(true);
				if (uploadTopStrip != null) {
					uploadTopStrip.setVisibility(View.GONE);
				}
			});
			String dn = queryDisplayName(uri);
			// A file of the app's own, a stable copy among them, goes under its file's name.
			if (dn == null && "file".equalsIgnoreCase(uri.getScheme())) dn = uri.getLastPathSegment();
			String mime = ChatMediaPrep.chatMime(getContentResolver().getType(uri));
			if (mime == null || "application/octet-stream".equalsIgnoreCase(mime)) {
				String sniffed = ChatMediaPrep.sniffMime(getContentResolver(), uri);
				if (sniffed != null) {
					mime = sniffed;
				}
			}
			if (mime == null) {
				mime = "application/octet-stream";
			}
			if (dn == null) {
				if (mime.startsWith("video/")) {
					dn = "video.mp4";
				} else if (mime.startsWith("image/")) {
					dn = "photo.jpg";
				} else {
					dn = "file.bin";
				}
			}
			mime = normalizeVideoMimeIfNeeded(mime, dn);
			dn = ChatMediaPrep.ensureFileNameExtension(dn, mime);
			boolean isCameraVideo = looksLikeVideoMimeOrName(mime, dn) && cameraVideoUri != null && cameraVideoUri.equals(uri) && cameraVideoFile != null;
			Uri uriPrep = uri;
			if (shouldStableCopyRecordedVideoUri(uri, mime, dn, isCameraVideo)) {
				String stableHint = isCameraVideo && cameraVideoFile != null ? cameraVideoFile.getName() : (dn != null ? dn : "video.mp4");
				uriPrep = CameraVideoStableCopy.copyFullyToStableFile(getContentResolver(), uri, CameraOutDir.get(this), stableHint);
			}
			ChatMediaPrep.PrepResult prep = ChatMediaPrep.prepare(this, uriPrep, dn, mime);
			prepRef = prep;
			if (prep.sizeBytes > MAX_VIDEO_SEND_BYTES) {
				throw new IllegalArgumentException("file_too_large");
			}
			final String messageType =
					prep.mime.startsWith("image/") ? "image" :
							(prep.mime.startsWith("video/") ? "video" : "file");
			JSONObject meta = replyArmed ? makeReplyMetaIfAny() : null;
			final String captionFinal = caption != null ? caption : "";
			final ChatMessage[] optimistic = new ChatMessage[1];
			if ("image".equals(messageType) && prep.uri != null) {
				String localId = "local_img_" + SystemClock.elapsedRealtimeNanos();
				tempLocalId = localId;
				optimistic[0] = new ChatMessage(
						localId,
						myPhone != null ? myPhone : "",
						groupId,
						System.currentTimeMillis(),
						"image",
						captionFinal,
						prep.uri.toString(),
						prep.fileName,
						prep.sizeBytes > 0 ? prep.sizeBytes : 0L,
						false,
						false,
						meta);
				runOnUiThread(() -> {
					adapter.append(optimistic[0]);
					scrollEnd();
				});
			}
			final String localTmp = tempLocalId;
			String fileIdFinal = uploadGroupMediaWithRetry(prep, prep.sizeBytes);
			ChatMessage sent = sendGroupMediaMessageWithRetry(messageType, captionFinal, fileIdFinal, prep.fileName, meta);
			if (localTmp != null && sent != null) {
				runOnUiThread(() -> {
					if (!adapter.replaceById(localTmp, sent)) {
						adapter.mergeAppend(Collections.singletonList(sent));
					}
					scrollEnd();
				});
			}
			return true;
		} catch (Exception upErr) {
			// Убираем оптимистичный пузырь картинки, если отправка не удалась.
			final String localTmpErr = tempLocalId;
			if (localTmpErr != null) {
				runOnUiThread(() -> adapter.removeById(localTmpErr));
			}
			throw upErr;
		} finally {
			try {
				if (prepRef != null && prepRef.uri != null && "file".equalsIgnoreCase(prepRef.uri.getScheme())) {
					String p = prepRef.uri.getPath();
					if (p != null && p.contains("chat_video_stable_")) {
						File f = new File(p);
						//noinspection ResultOfMethodCallIgnored
						f.delete();
					}
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Up to three attempts. Only transient errors are retried, after 1.2 s and then 2.4 s;
	 * anything else fails at once.
	 */
	private ChatMessage sendGroupMediaMessageWithRetry(String messageType, String text, String fileIdFinal, String fileName, JSONObject meta) throws Exception {
		Exception last = null;
		final int maxAttempts = 3;
		for (int attempt = 1; attempt <= maxAttempts; attempt++) {
			try {
				return LansarelApi.sendGroupMessage(GroupChatActivity.this, token, groupId, messageType, text != null ? text : "", fileIdFinal, fileName, meta);
			} catch (Exception sendErr) {
				last = sendErr;
				if (attempt >= maxAttempts || !isTransientGroupSendError(sendErr)) {
					throw sendErr;
				}
				SystemClock.sleep(attempt * 1200L);
			}
		}
		throw last != null ? last : new IllegalStateException("send_failed");
	}

	/**
	 * Counts timeouts, connection, DNS, SSL and EOF failures, reset or broken-pipe messages, and
	 * server "http_5" codes as transient. Example: "http_503" is retried, but "http_400" is not.
	 */
	private static boolean isTransientGroupSendError(Exception sendErr) {
		if (sendErr == null) {
			return false;
		}
		String top = String.valueOf(sendErr.getMessage()).toLowerCase(Locale.US);
		Throwable cause = sendErr.getCause();
		String nested = cause != null && cause.getMessage() != null ? cause.getMessage().toLowerCase(Locale.US) : "";
		return sendErr instanceof SocketTimeoutException
				|| sendErr instanceof ConnectException
				|| sendErr instanceof UnknownHostException
				|| sendErr instanceof SSLException
				|| sendErr instanceof EOFException
				|| top.contains("timeout")
				|| top.contains("econnreset")
				|| top.contains("connection reset")
				|| top.contains("broken pipe")
				|| nested.contains("broken pipe")
				|| top.startsWith("http_5");
	}

	private void showUploadBanner(boolean show) {
		if (uploadBanner != null) {
			uploadBanner.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		if (sendSpin != null) {
			sendSpin.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onResume() {
		maybeConsumeMediaViewerReturn();
		if (pendingTouchSuppressAfterMediaViewer) {
			pendingTouchSuppressAfterMediaViewer = false;
			armMediaViewerInputGuard(450L);
		}
		super.onResume();
		registerGroupUnreadReceiver();
		mainHandler.postDelayed(this::maybeConsumeMediaViewerReturn, 80L);
		mainHandler.postDelayed(this::maybeConsumeMediaViewerReturn, 450L);
		if (!TextUtils.isEmpty(groupId)) {
			LansarelGroupChatPresence.setOpenGroupId(groupId);
			ChatInChatMute.setOpen(ChatInChatMute.groupKey(groupId));
			updateInChatMuteButton();
			LansarelGroupUnreadStore.clear(this, groupId);
			LansarelChatPushNotifs.cancelGroup(this, groupId);
			markGroupReadOnServerNow();
			refreshSubgroupsStrip();
			CuttingCalcFab.bind(this, groupId);
		}
		OzonMiniWindow.bind(this, groupDisplayName,
				findViewById(R.id.btn_chat_ozon_mini),
				findViewById(R.id.btn_chat_ozon_allpages));
		refreshDeferredBubbles();
		ChatRateReactionPopup.refreshAssetsCacheQuiet(this);
		mainHandler.removeCallbacks(deferTickRunnable);
		mainHandler.post(deferTickRunnable);
		mainHandler.removeCallbacks(batchClosedSyncTick);
		mainHandler.postDelayed(batchClosedSyncTick, 2500);
		if (TextUtils.isEmpty(token)) {
			return;
		}
		io.execute(() -> {
			boolean ok = hydrateLocalGroupOnWorker(false);
			runOnUiThread(() -> {
				if (destroyed || isFinishing()) {
					return;
				}
				refreshSubgroupsStrip();
			});
			if (!ok) {
				runOnUiThread(() -> {
					if (destroyed || isFinishing()) {
						return;
					}
					Toast.makeText(GroupChatActivity.this, R.string.group_chat_err_not_in_group, Toast.LENGTH_LONG).show();
					finish();
				});
				return;
			}
			mergeSyncGroupQuietOnWorker();
			final Map<String, String> phones = new HashMap<>();
			final Map<String, String> names = new HashMap<>();
			loadContactPeerMapsQuiet(phones, names);
			runOnUiThread(() -> {
				if (destroyed || isFinishing()) {
					return;
				}
				adapter.setGroupPeerAvatarByPhone(phones);
				adapter.setGroupPeerDisplayNameByPhone(names);
				applyToolbarTitleFromLocalGroup();
				reloadFull(false, false);
			});
		});
	}

	@Override
	protected void onPause() {
		// The ticks, the receiver and presence stop here. Polling keeps its own lifecycle and
		// stops in switchToGroupChat and onDestroy. Everything loaded is marked read on leave.
		mainHandler.removeCallbacks(deferTickRunnable);
		mainHandler.removeCallbacks(batchClosedSyncTick);
		unregisterGroupUnreadReceiver();
		LansarelGroupChatPresence.clearOpenGroupId();
		ChatInChatMute.clearOpen(ChatInChatMute.groupKey(groupId));
		flushMarkReadAllLoaded();
		OzonMiniWindow.hide(this);
		super.onPause();
	}

	private void registerGroupUnreadReceiver() {
		if (groupUnreadReceiverRegistered) {
			return;
		}
		IntentFilter filter = new IntentFilter("com.lansarel.app.ACTION_GROUP_UNREAD_CHANGED");
		try {
			// From API 33, a runtime receiver must say whether it is exported. This one is not, so
			// only this app's broadcasts reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(groupUnreadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(groupUnreadReceiver, filter);
			}
			groupUnreadReceiverRegistered = true;
		} catch (Exception ignored) {
		}
	}

	private void unregisterGroupUnreadReceiver() {
		if (!groupUnreadReceiverRegistered) {
			return;
		}
		try {
			unregisterReceiver(groupUnreadReceiver);
		} catch (IllegalArgumentException ignored) {
		}
		groupUnreadReceiverRegistered = false;
	}

	private void armMediaViewerInputGuard(long ms) {
		long until = SystemClock.uptimeMillis() + Math.max(0L, ms);
		suppressTouchUntilUptimeMs = until;
	}

	/**
	 * Only lengthens the guard. An earlier, longer deadline is kept.
	 */
	private void extendMediaViewerInputGuard(long ms) {
		long now = SystemClock.uptimeMillis();
		long until = now + Math.max(0L, ms);
		if (until > suppressTouchUntilUptimeMs) {
			suppressTouchUntilUptimeMs = until;
		}
	}

	private boolean isMediaViewerInputGuarded() {
		return suppressTouchUntilUptimeMs != 0L && SystemClock.uptimeMillis() < suppressTouchUntilUptimeMs;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key presses go to the audio HUD first, then volume keys go to chat audio while a bubble
		// or voice player is active. Back is swallowed while the viewer guard holds.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			if (incomingAudioHud.onKeyDown(keyCode)) {
				return true;
			}
			if (ChatAudioPrefs.handleHardwareVolumeKey(this, keyCode,
					ChatAdapter.isBubbleAudioActive() || ChatRationBubblePlayer.isActive())) {
				return true;
			}
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (isMediaViewerInputGuarded() || mediaViewerOpen || ChatMediaViewerActivity.shouldBlockHostChatBack()) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/** Блокируем тапы вне тулбара, пока действует защита после медиа-вьюера. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the guard holds, a touch inside the toolbar's band drops the guard and is
		// delivered; every other touch is consumed. The first touch after the guard expires resets
		// the deadline to 0.
		if (isMediaViewerInputGuarded()) {
			// Нажатия по toolbar пропускаем и снимаем защиту.
			View toolbar = findViewById(R.id.toolbar);
			if (toolbar != null && ev != null) {
				int[] loc = new int[2];
				toolbar.getLocationOnScreen(loc);
				float y = ev.getRawY();
				if (y >= loc[1] && y <= (loc[1] + toolbar.getHeight())) {
					suppressTouchUntilUptimeMs = 0L;
					return super.dispatchTouchEvent(ev);
				}
			}
			return true;
		}
		suppressTouchUntilUptimeMs = 0L;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		// destroyed is set first, so worker callbacks that run during teardown skip their UI work.
		// The read flush is queued before io.shutdown, which still runs tasks already queued.
		// sendIo and reactIo use shutdownNow, which interrupts their running work.
		destroyed = true;
		CuttingCalcFab.hide(this);
		OzonMiniWindow.hide(this);
		OzonMiniWindow.resetClosed(groupDisplayName);
		mainHandler.removeCallbacks(deferTickRunnable);
		ChatMediaViewerActivity.setHostClosedCallback(null);
		if (scrollEndSettleRunnable != null) {
			mainHandler.removeCallbacks(scrollEndSettleRunnable);
			scrollEndSettleRunnable = null;
		}
		if (markReadDebounced != null) mainHandler.removeCallbacks(markReadDebounced);
		attendanceHudHandler.removeCallbacks(attendanceHudTick);
		LansarelGroupChatPresence.clearOpenGroupId();
		flushMarkReadAllLoaded();
		stopPolling();
		if (chatTts != null) {
			chatTts.shutdown();
			chatTts = null;
		}
		incomingAudioHud.release();
		ChatRationBubblePlayer.setManualPlaybackHook(null);
		io.shutdown();
		sendIo.shutdownNow();
		reactIo.shutdownNow();
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Finishing is refused while the media viewer is alive, so the chat stays under it.
		// Otherwise the find bar and viewer flags are cleared before finishing.
		if (ChatMediaViewerActivity.isViewerAlive()) {
			Log.w("LansarelMediaReturn", "Blocked GroupChatActivity.finish() while media viewer alive");
			return;
		}
		if (chatFindBar != null) {
			chatFindBar.clear();
		}
		mediaViewerOpen = false;
		suppressTouchUntilUptimeMs = 0L;
		super.finish();
	}
}
