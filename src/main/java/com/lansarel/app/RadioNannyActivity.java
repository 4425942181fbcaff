/*
 * Drives the baby-monitor screen for both roles. In setup it collects up to MAX_NANNIES contacts,
 * a beacon phone and a loudness threshold, then creates a room or reopens one on the server.
 * enterLive compares the normalized own phone with the room's beacon phone to decide whether this
 * device is the beacon or an observer. The beacon side runs RadioNannyBeaconEngine, polls room
 * state through pollBeacon, answers snapshot requests and sends held-mic clips to one nanny; the
 * observer side polls through pollObserver, rings and shows the overlay for alerts, and can
 * request snapshots, call, listen or talk back. Network work runs on the io and alertIo executors,
 * and results go back through the ui handler before they change views or room; RadioNannySession
 * and RadioNannyPrefs hold the state shared with the service, and stopSession or
 * applyDutyEndedOnBeacon clear them together.
 */
package com.lansarel.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance serves both roles: iAmBeacon, set in enterLive, decides which branches of the
 * polling, alarm, recording and button code take effect, and the layout is switched between the
 * setup block and the live block instead of using separate screens.
 */
public final class RadioNannyActivity extends AppCompatActivity {

    /**
     * The room start asks for the microphone with REQ_MIC; push-to-talk asks with REQ_MIC_PTT,
     * whose answer starts nothing.
     */
    private static final int REQ_MIC = 7711;
    private static final int REQ_MIC_PTT = 7712;
    /**
     * Caps the picker selection, the observer list sent when a room is created and the nanny rows
     * on the beacon. startRoom adds the owner first and then stops adding at five, so the owner
     * counts toward this cap.
     */
    private static final int MAX_NANNIES = 5;

    /**
     * Once a recording segment has run this long, its preview is sent.
     * finishSegmentAndMaybeContinue treats shorter segments as preview-only and posts the preview
     * file as the full clip too.
     */
    private static final long PREVIEW_MS = 15_000L;
    /**
     * Long crying is cut into segments of at most three minutes: at this length the segment is
     * closed and uploaded, and a new clip is opened straight away.
     */
    private static final long MAX_RECORD_MS = 180_000L;
    /**
     * The level has to stay under the threshold this long, counted from the first quiet buffer,
     * before an open segment is closed; one loud buffer in between resets the count.
     */
    private static final long QUIET_STOP_MS = 3000L;
    /**
     * The level has to stay at or over the threshold this long before a clip opens, so a single
     * loud buffer does not start a recording.
     */
    private static final long LOUD_START_MS = 500L;

    private View setupBlock;
    private View liveBlock;
    private TextView statusTv;
    private TextView pickedSummary;
    private LinearLayout pickedList;
    private TextView roleBadge;
    private TextView levelText;
    private TextView thresholdLabel;
    private SeekBar thresholdBar;
    private RadioNannyLevelView levelView;
    private Spinner beaconSpinner;
    private Button listenBtn;
    private Button endDutyBtn;
    private View observerActions;
    private View alarmOverlay;
    private SeekBar liveThresholdBar;
    private TextView liveThresholdLabel;
    private TextView scheduleTable;
    private RadioNannySchedule24View scheduleBars;
    private RadioNannySchedule24View schedule10mBars;
    private TextView alertsTable;
    private View chartsBlock;
    private ImageButton toggleChartsBtn;
    /**
     * Starts false, so the charts block stays hidden until the toggle button is pressed;
     * applyChartsVisibility in onCreate applies this start state.
     */
    private boolean chartsVisible = false;
    /**
     * Raised while code moves the live seek bar itself, so syncThresholdFromServer does not react
     * to its own move and onStopTrackingTouch does not post it back to the server.
     */
    private boolean thresholdPosting;
    /**
     * Time of the newest alert the observer has already reacted to. An alert counts as new only
     * when a poll reports a larger lastAlertAt, and opening a room seeds this value with the
     * room's current one.
     */
    private long lastSeenAlertAt;
    /**
     * These two fields remember which preview and full clip URLs were already played, so a poll
     * that repeats them does not start the alarm sequence again.
     */
    private String lastSeenPreviewUrl;
    private String lastSeenFullAlertUrl;
    /**
     * Single MediaPlayer for alert and voice playback. Each play method releases the previous
     * player before creating a new one, and the completion listeners clear this field only when it
     * still points at the player that finished.
     */
    private MediaPlayer alertPlayer;
    private View inviteActions;
    private View beaconNanniesBlock;
    private LinearLayout nanniesList;

    /**
     * Intent extras read in onCreate and onNewIntent: a room to open, a flag that stops the
     * observer from starting a listen call automatically, and a pending snapshot request (id,
     * requester phone, length in ms) that consumePendingAudioRequestExtra handles once and then
     * removes.
     */
    public static final String EXTRA_ROOM_ID = "radio_nanny_room_id";
    public static final String EXTRA_SKIP_AUTO_LISTEN = "radio_nanny_skip_auto_listen";
    public static final String EXTRA_AUDIO_REQUEST_ID = "radio_nanny_audio_req_id";
    public static final String EXTRA_AUDIO_REQUEST_FROM = "radio_nanny_audio_req_from";
    public static final String EXTRA_AUDIO_REQUEST_MS = "radio_nanny_audio_req_ms";

    private Button requestBtn;
    private ImageView babyHero;
    /**
     * Set only when crying is shown for a live beacon; setBabyHeroMood recomputes it on each call
     * that reaches it.
     */
    private boolean beaconBabyCrying;
    private android.animation.ObjectAnimator babyTwitchAnim;
    /**
     * Countdown state for the request button: while the countdown is active the button shows the
     * seconds left and sendAudioRequestToBeacon ignores presses.
     */
    private boolean requestCountdownActive;
    private int requestCountdownLeft;
    private Runnable requestCountdownTick;
    private ImageButton pttBtn;

    /**
     * ui is the main-thread handler that all pollers, tickers and result callbacks post to. io
     * runs contact fetches, room calls and the snapshot and push-to-talk recordings one task at a
     * time, so a recording of up to 60 s holds back later io tasks; alertIo keeps the alert start,
     * preview and full uploads in their own queue, in the order they were submitted.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final java.util.concurrent.ExecutorService io = java.util.concurrent.Executors.newSingleThreadExecutor();
    private final java.util.concurrent.ExecutorService alertIo = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * True while the beacon treats level monitoring as on. startMonitoring sets it after starting
     * the engine; pauses, end of duty and stopSession clear it, and pollBeacon restarts monitoring
     * when it reads false while duty is active.
     */
    private final AtomicBoolean monitoring = new AtomicBoolean(false);
    private volatile Thread monitorThread;

    /**
     * Latest room snapshot. Each poll result and each server reply replaces it on the UI thread;
     * it is null before a room opens and after stopSession.
     */
    @Nullable private LansarelApi.RadioNannyRoom room;
    /**
     * Contacts chosen in the picker. Group entries can be present and are skipped wherever phones
     * are taken from this list.
     */
    private final List<ContactItem> picked = new ArrayList<>();
    /**
     * Spinner labels, rebuilt by refreshBeaconSpinner: an optional own-phone entry first, then one
     * entry per non-group pick in list order. resolveBeaconPhone depends on that order to map a
     * position back to a phone.
     */
    private final List<String> beaconChoices = new ArrayList<>();

    /**
     * Clip recording state shared by monitorLoop and the segment methods: the open WAV stream, the
     * count of PCM bytes written after the header, and the file being written.
     */
    private AudioRecord audioRecord;
    private FileOutputStream wavOut;
    private int wavDataBytes;
    private File recordFile;
    /**
     * True between startRecordingClip and the close of a segment; the recording, pause and
     * teardown paths all test it before closing wavOut.
     */
    private boolean recording;
    /**
     * Wall-clock start of the current segment; the preview and segment-length checks measure from
     * here.
     */
    private long recordStartedAt;
    /**
     * Start of the current quiet run while recording, 0 when loud or idle. For example, quiet from
     * 10 000 ms reaches QUIET_STOP_MS at 13 000 ms and closes the segment.
     */
    private long quietSince;
    /**
     * Start of the current loud run, 0 after any quiet buffer; a clip opens once now minus this
     * reaches LOUD_START_MS.
     */
    private long loudSince;
    /**
     * Starts at the threshold when a clip opens and rises to the loudest level seen, so the
     * reported peak is never below the threshold in force at the start.
     */
    private int peakWhileRecording;
    /**
     * Marks that this segment's preview was sent, so the preview goes out at most once per
     * segment.
     */
    private boolean previewSent;
    /**
     * Server id of the alert for the current clip. startRecordingClip clears it, the alertIo task
     * fills it when the start post returns, and a preview reply that carries an id replaces it.
     */
    private String currentAlertId;
    /**
     * Formats alert start times as hours and minutes for the alerts table.
     */
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private boolean iAmBeacon;
    /**
     * Id of the last snapshot request taken here. A poll that keeps reporting the same id is
     * ignored, so each request is recorded once.
     */
    private String lastHandledAudioRequestId;
    /** Контакты нянь по нормализованному телефону. */
    private Map<String, ContactItem> nannyContactCache;
    /**
     * Whether the cached nanny rows have their call and mic buttons enabled; applyBeaconPollState
     * rebinds the rows with this value on each poll.
     */
    private boolean nannyCallsEnabled = true;
    /**
     * Lets only one snapshot record at a time. handleAudioRequest claims it with compareAndSet,
     * and the finally block of its io task releases it on every outcome.
     */
    private final AtomicBoolean snapshotRecording = new AtomicBoolean(false);
    /**
     * True while the push-to-talk button, or the beacon's mic button on a nanny row, is held;
     * pttRecordLoop runs only while it is set.
     */
    private boolean pttActive;
    /** Дежурство на маячке завершено. */
    private boolean dutyEndedOnBeacon;
    /** Пока идёт входящий/исходящий звонок — пауза снятия громкости. */
    private boolean monitoringPausedForCall;

    /**
     * True while the beacon holds the mic button of a nanny row. pollBeacon does not restart
     * monitoring during that time, and maybeHandleAudioRequest does not start a snapshot.
     */
    private boolean beaconMicActive;
    @Nullable
    private String beaconMicTargetPhone;
    private AudioRecord pttAudioRecord;
    private FileOutputStream pttWavOut;
    private File pttRecordFile;
    private int pttWavDataBytes;
    private long pttRecordStartedAt;
    /**
     * Push-to-talk recording state is kept apart from the clip fields. pttRecording is atomic
     * because pttRecordLoop reads it on the io thread while the UI thread clears it on release.
     */
    private final AtomicBoolean pttRecording = new AtomicBoolean(false);
    /**
     * Set once ensureBabyListen starts the automatic listen call; pauseVolumeTransmission and
     * stopSession clear it so a later entry can start one again.
     */
    private boolean autoListenStarted;
    /**
     * Times of the last nanny and beacon voice clips already played; only a poll reporting a newer
     * time starts playback.
     */
    private long lastSeenNannyVoiceAt;
    private long lastSeenBeaconVoiceAt;
    /**
     * Set when the user ends duty or leaves the room; onDestroy then runs stopSession instead of
     * leaving the session running in the background service.
     */
    private boolean explicitUserDisconnect;
    /**
     * When true, the observer does not start a listen call on its own. It comes from the intent,
     * and pauseVolumeTransmission also sets it.
     */
    private boolean skipAutoListen;
    /**
     * Whether the repeating alarm ring should keep going; alarmRingLoop checks it before each
     * replay.
     */
    private boolean alarmRingActive;
    @Nullable private Ringtone alarmRingtone;
    /**
     * Replays the alarm every ALARM_RING_INTERVAL_MS while alarmRingActive stays true. It stops
     * re-posting itself on the beacon or while the activity is finishing, and stopAlarmRingLoop
     * removes any run still pending.
     */
    private final Runnable alarmRingLoop = new Runnable() {
        @Override
        public void run() {
            if (!alarmRingActive || iAmBeacon || isFinishing()) return;
            playAlarmRingOnce();
            ui.postDelayed(this, ALARM_RING_INTERVAL_MS);
        }
    };

    /**
     * Throttle state for level posts in monitorLoop. The starting values 0 and -1 make the first
     * reading pass the 900 ms gap test, so it is always posted.
     */
    private long lastLevelPostAt;
    private int lastPostedLevel = -1;

    /**
     * Gap between alarm sound repeats while an alert waits for acknowledgement.
     */
    private static final long ALARM_RING_INTERVAL_MS = 10_000L;

    /**
     * Builds the screen, wires the controls, then opens a room in priority order: the room id from
     * the intent, a live session, the saved beacon room, then the saved observer room. Each of
     * these goes through openExistingRoom, which fetches on io and calls enterLive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowWhenLocked and setTurnScreenOn exist from API 27; the window flags below also
        // cover older versions and keep the screen on while the monitor is open.
        if (android.os.Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_radio_nanny);
        // Registers this activity with RadioNannyMonitorBridge; onDestroy unbinds it.
        RadioNannyMonitorBridge.bind(this);
        // Restores duty state from preferences before any room is opened, so the
        // RadioNannySession.isLive check further down can see it.
        RadioNannySession.restoreDutyFromPrefs(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar arrow goes through leaveRadioNannyPage, which keeps a live room running
        // instead of just finishing.
        toolbar.setNavigationOnClickListener(v -> leaveRadioNannyPage());

        setupBlock = findViewById(R.id.rn_setup_block);
        liveBlock = findViewById(R.id.rn_live_block);
        observerActions = findViewById(R.id.rn_observer_actions);
        inviteActions = findViewById(R.id.rn_invite_actions);
        beaconNanniesBlock = findViewById(R.id.rn_beacon_nannies_block);
        nanniesList = findViewById(R.id.rn_nannies_list);
        alarmOverlay = findViewById(R.id.rn_alarm_overlay);
        statusTv = findViewById(R.id.rn_status);
        pickedSummary = findViewById(R.id.rn_picked_summary);
        pickedList = findViewById(R.id.rn_picked_list);
        roleBadge = findViewById(R.id.rn_role_badge);
        levelText = findViewById(R.id.rn_level_text);
        thresholdLabel = findViewById(R.id.rn_threshold_label);
        thresholdBar = findViewById(R.id.rn_threshold);
        liveThresholdBar = findViewById(R.id.rn_live_threshold);
        liveThresholdLabel = findViewById(R.id.rn_live_threshold_label);
        toggleChartsBtn = findViewById(R.id.rn_btn_toggle_charts);
        chartsBlock = findViewById(R.id.rn_charts_block);
        scheduleTable = findViewById(R.id.rn_schedule_table);
        scheduleBars = findViewById(R.id.rn_schedule_bars);
        schedule10mBars = findViewById(R.id.rn_schedule_10m);
        alertsTable = findViewById(R.id.rn_alerts_table);
        listenBtn = findViewById(R.id.rn_btn_listen);
        endDutyBtn = findViewById(R.id.rn_btn_end_duty);
        requestBtn = findViewById(R.id.rn_btn_request);
        pttBtn = findViewById(R.id.rn_btn_ptt);
        beaconSpinner = findViewById(R.id.rn_beacon_spinner);
        levelView = findViewById(R.id.rn_level_view);
        babyHero = findViewById(R.id.rn_baby_hero);
        uptimeBtn = findViewById(R.id.rn_btn_uptime);

        setupAlertsTableScroll();

        thresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar starts at 0 while the threshold starts at 5%, so the shown percent
                // is progress + 5; progress 30 gives 35%, and the outer max keeps any lower value
                // at 5.
                int pct = Math.max(5, progress + 5);
                thresholdLabel.setText(getString(R.string.radio_nanny_threshold_fmt, pct));
                levelView.setThresholdPercent(pct);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The default is 35% (progress 30). loadSavedSetup, called just below, overwrites it with
        // the saved value.
        thresholdBar.setProgress(30);
        thresholdLabel.setText(getString(R.string.radio_nanny_threshold_fmt, 35));
        levelView.setThresholdPercent(35);
        bindLiveThresholdSeekBar(liveThresholdBar, 35);

        // Runs before the click handlers and the spinner refresh, so restored picks and the saved
        // beacon selection are in place before the user can start a room.
        loadSavedSetup();

        findViewById(R.id.rn_btn_pick).setOnClickListener(v -> openPickDialog());
        findViewById(R.id.rn_btn_start).setOnClickListener(v -> tryStartRoom());
        findViewById(R.id.rn_btn_stop).setOnClickListener(v -> disconnectObserverExplicit());
        endDutyBtn.setOnClickListener(v -> confirmEndDuty());
        // The same call path serves listen and talk; only the mode posted to the server and the
        // hint toast differ.
        findViewById(R.id.rn_btn_listen).setOnClickListener(v -> startLiveCall(false));
        findViewById(R.id.rn_btn_talk).setOnClickListener(v -> startLiveCall(true));
        setupPttButton();
        if (requestBtn != null) {
            requestBtn.setOnClickListener(v -> sendAudioRequestToBeacon());
        }
        if (toggleChartsBtn != null) {
            toggleChartsBtn.setOnClickListener(v -> setChartsVisible(!chartsVisible));
        }
        applyChartsVisibility();
        findViewById(R.id.rn_btn_play_alert).setOnClickListener(v -> playLastAlert());
        findViewById(R.id.rn_btn_ack_alert).setOnClickListener(v -> ackActiveAlert());

        // loadSavedSetup rebuilds the spinner only when it restores picks; this call makes sure
        // the own-phone entry exists in any case.
        refreshBeaconSpinner();

        if (uptimeBtn != null) {
            uptimeBtn.setOnClickListener(v -> {
                // The start time falls back from the session to the room and finally to now; in
                // that last case the dialog shows zero uptime.
                long start = RadioNannySession.sessionStartedAt;
                if (start <= 0 && room != null && room.sessionStartedAt > 0) {
                    start = room.sessionStartedAt;
                }
                if (start <= 0) {
                    start = System.currentTimeMillis();
                }
                String uptime = RadioNannyBeaconService.formatUptime(System.currentTimeMillis() - start);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.radio_nanny_uptime_title)
                        .setMessage(getString(R.string.radio_nanny_uptime_fmt, uptime))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            });
        }

        // Read before any room opens, because enterLive checks it to decide on the automatic
        // listen call.
        skipAutoListen = getIntent().getBooleanExtra(EXTRA_SKIP_AUTO_LISTEN, false);

        // A room id from the intent wins over the session and saved rooms; it is trimmed before
        // the fetch.
        String intentRoomId = getIntent().getStringExtra(EXTRA_ROOM_ID);
        if (!TextUtils.isEmpty(intentRoomId)) {
            openExistingRoom(intentRoomId.trim());
        } else if (RadioNannySession.isLive()) {
            openExistingRoom(RadioNannySession.roomId);
        } else {
            String savedBeacon = RadioNannyPrefs.loadBeaconRoom(this);
            String savedObs = RadioNannyPrefs.loadObserverRoom(this);
            if (!TextUtils.isEmpty(savedBeacon)) {
                openExistingRoom(savedBeacon);
            } else if (!TextUtils.isEmpty(savedObs)) {
                openExistingRoom(savedObs);
            }
        }
    }

    private void setChartsVisible(boolean visible) {
        chartsVisible = visible;
        applyChartsVisibility();
    }

    private void applyChartsVisibility() {
        if (chartsBlock != null) {
            chartsBlock.setVisibility(chartsVisible ? View.VISIBLE : View.GONE);
        }
        if (toggleChartsBtn != null) {
            toggleChartsBtn.setBackgroundResource(chartsVisible
                    ? R.drawable.bg_rn_charts_btn_on
                    : R.drawable.bg_rn_charts_btn);
            // White tint on the filled background when the charts are shown, indigo on the plain
            // background when hidden.
            toggleChartsBtn.setColorFilter(
                    chartsVisible ? 0xFFFFFFFF : 0xFF5C6BC0,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Needs a login token. Contacts are fetched on io and merged without groups, then the picker
     * opens on the UI thread; a fetch error becomes a toast and no dialog opens.
     */
    private void openPickDialog() {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.radio_nanny_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        io.execute(() -> {
            try {
                LansarelApi.ContactsFetchResult r = LansarelApi.fetchContacts(this, token);
                List<ContactItem> items = LansarelForwardRecipients.mergeContactsAndGroups(
                        this,
                        r != null ? r.contacts : null,
                        null);
                ui.post(() -> showPickUi(items));
            } catch (Exception e) {
                ui.post(() -> Toast.makeText(this,
                        e.getMessage() != null ? e.getMessage() : "error",
                        Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Preselects the ids of the current non-group picks. Done replaces picked with the new
     * selection, then refreshes the summary and spinner, saves the setup locally and fetches full
     * contact data for the picks.
     */
    private void showPickUi(List<ContactItem> items) {
        View pickView = getLayoutInflater().inflate(R.layout.dialog_forward_recipients, null, false);
        RecyclerView rv = pickView.findViewById(R.id.rv_forward);
        rv.setLayoutManager(new LinearLayoutManager(this));
        ForwardPickAdapter pickAdapter = new ForwardPickAdapter(items);
        java.util.List<String> preselected = new java.util.ArrayList<>();
        for (ContactItem c : picked) {
            if (c != null && !c.isGroupTarget && !TextUtils.isEmpty(c.id)) {
                preselected.add(c.id);
            }
        }
        pickAdapter.preselectPhones(preselected);
        rv.setAdapter(pickAdapter);
        LansarelForwardDialogSearch.bind(pickView, pickAdapter);

        Button doneBtn = pickView.findViewById(R.id.btn_forward_send);
        doneBtn.setText(R.string.radio_nanny_pick_done);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.radio_nanny_pick_people)
                .setView(pickView)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        doneBtn.setOnClickListener(v -> {
            List<ContactItem> sel = pickAdapter.getSelectedContacts();
            // A selection larger than MAX_NANNIES is refused with a toast and the dialog stays
            // open, so the previous picks are kept.
            if (sel.size() > MAX_NANNIES) {
                Toast.makeText(this, R.string.radio_nanny_max_nannies, Toast.LENGTH_SHORT).show();
                return;
            }
            picked.clear();
            picked.addAll(sel);
            dialog.dismiss();
            updatePickedSummary();
            refreshBeaconSpinner();
            saveSetupLocally();
            enrichPickedFromContacts();
        });
        dialog.show();
    }

    /**
     * Rebuilds the rows from scratch on each call. With no non-group picks it shows the "nobody"
     * text and hides the list; a pick without a title is labelled by its position, and phones are
     * masked.
     */
    private void updatePickedSummary() {
        if (pickedList == null || pickedSummary == null) return;
        pickedList.removeAllViews();
        List<ContactItem> nannies = new ArrayList<>();
        for (ContactItem c : picked) {
            if (c != null && !c.isGroupTarget) nannies.add(c);
        }
        if (nannies.isEmpty()) {
            pickedSummary.setVisibility(View.VISIBLE);
            pickedSummary.setText(R.string.radio_nanny_nobody);
            pickedList.setVisibility(View.GONE);
            return;
        }
        pickedSummary.setVisibility(View.GONE);
        pickedList.setVisibility(View.VISIBLE);
        for (int i = 0; i < nannies.size(); i++) {
            ContactItem c = nannies.get(i);
            View row = getLayoutInflater().inflate(R.layout.item_rn_picked_row, pickedList, false);
            ImageView avatar = row.findViewById(R.id.rn_picked_avatar);
            TextView name = row.findViewById(R.id.rn_picked_name);
            TextView phone = row.findViewById(R.id.rn_picked_phone);
            String title = c.title != null ? c.title.trim() : "";
            name.setText(!title.isEmpty() ? title : getString(R.string.radio_nanny_nanny_label, i + 1));
            phone.setText(RadioNannyAlertHelper.maskPhone(c.id));
            String url = c.avatarUrl != null ? c.avatarUrl.trim() : "";
            if (!TextUtils.isEmpty(url)) {
                // A failing avatar load is ignored, so the loop still adds the remaining rows.
                try {
                    Glide.with(this)
                            .load(LansarelApi.absoluteUrl(this, url))
                            .circleCrop()
                            .into(avatar);
                } catch (Exception ignored) {
                }
            } else {
                avatar.setImageResource(R.drawable.ic_lansarel_launcher);
            }
            pickedList.addView(row);
        }
    }

    /**
     * Replaces picks that carry only a phone, like the ones loadSavedSetup builds, with the full
     * contact from a fresh fetch. A failed fetch leaves the map empty and changes nothing; the
     * views are rebuilt only when at least one pick was replaced.
     */
    private void enrichPickedFromContacts() {
        if (picked.isEmpty()) return;
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        io.execute(() -> {
            // Keyed by both the normalized phone and the trimmed raw id, so a pick matches
            // whichever form its id is stored in.
            java.util.Map<String, ContactItem> byPhone = new java.util.HashMap<>();
            try {
                LansarelApi.ContactsFetchResult r = LansarelApi.fetchContacts(this, token);
                if (r != null && r.contacts != null) {
                    for (ContactItem c : r.contacts) {
                        if (c == null || c.isGroupTarget) continue;
                        String key = LansarelApi.normalizePhone(c.id);
                        if (key != null) byPhone.put(key, c);
                        if (!TextUtils.isEmpty(c.id)) byPhone.put(c.id.trim(), c);
                    }
                }
            } catch (Exception ignored) {
            }
            ui.post(() -> {
                boolean changed = false;
                for (int i = 0; i < picked.size(); i++) {
                    ContactItem c = picked.get(i);
                    if (c == null || c.isGroupTarget) continue;
                    String key = LansarelApi.normalizePhone(c.id);
                    ContactItem full = key != null ? byPhone.get(key) : null;
                    if (full == null) {
                        full = byPhone.get(c.id != null ? c.id.trim() : "");
                    }
                    if (full != null) {
                        // Replaced in place, so the order of picks, and with it the spinner order,
                        // stays the same.
                        picked.set(i, full);
                        changed = true;
                    }
                }
                if (changed) {
                    updatePickedSummary();
                    refreshBeaconSpinner();
                }
            });
        });
    }

    /**
     * Clears and rebuilds the labels and sets a new adapter; each label reads "title (phone)", and
     * the raw id stands in for the title when the title is empty.
     */
    private void refreshBeaconSpinner() {
        beaconChoices.clear();
        String myPhone = SessionPrefs.getPhone(this);
        if (!TextUtils.isEmpty(myPhone)) {
            beaconChoices.add(getString(R.string.radio_nanny_beacon_me) + " (" + myPhone + ")");
        }
        for (ContactItem c : picked) {
            if (c.isGroupTarget) continue;
            String label = (c.title != null && !c.title.isEmpty() ? c.title : c.id);
            beaconChoices.add(label + " (" + c.id + ")");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, beaconChoices);
        beaconSpinner.setAdapter(adapter);
    }

    /**
     * Position 0, or -1 with no selection, means this phone. Position k is the k-th non-group
     * pick, returned normalized when possible and as its raw id otherwise. Without an own phone
     * the spinner has no "me" entry, so position 0 is the first pick. A position past the list
     * falls back to this phone.
     */
    @Nullable
    private String resolveBeaconPhone() {
        int pos = beaconSpinner.getSelectedItemPosition();
        String myPhone = SessionPrefs.getPhone(this);
        if (TextUtils.isEmpty(myPhone) && pos >= 0) pos++;
        if (pos <= 0) {
            return myPhone;
        }
        int index = 0;
        for (ContactItem c : picked) {
            if (c.isGroupTarget) continue;
            index++;
            if (index == pos) {
                String p = LansarelApi.normalizePhone(c.id);
                return p != null ? p : c.id;
            }
        }
        return myPhone;
    }

    /**
     * Asks for RECORD_AUDIO with REQ_MIC when it is missing; the room is then started from
     * onRequestPermissionsResult after a grant.
     */
    private void tryStartRoom() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        startRoom();
    }

    /**
     * A grant for REQ_MIC starts the room. A denial, or an empty result such as an interrupted
     * request, shows the need-mic toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_MIC && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRoom();
        } else if (requestCode == REQ_MIC) {
            Toast.makeText(this, R.string.radio_nanny_need_mic, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs a login token. Builds the observer list: the owner first unless the owner is the
     * beacon, then each non-group pick normalized, skipping empties, the beacon and duplicates.
     * Example: owner A, beacon B and picks B, C, C give observers A, C.
     */
    private void startRoom() {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.radio_nanny_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        String beaconPhone = resolveBeaconPhone();
        List<String> observers = new ArrayList<>();
        String owner = SessionPrefs.getPhone(this);
        if (!TextUtils.isEmpty(owner) && !owner.equals(beaconPhone)) {
            observers.add(owner);
        }
        for (ContactItem c : picked) {
            if (c.isGroupTarget) continue;
            String p = LansarelApi.normalizePhone(c.id);
            if (p == null) p = c.id;
            if (TextUtils.isEmpty(p) || p.equals(beaconPhone) || observers.contains(p)) continue;
            // Stops once five observers are listed, the owner included.
            if (observers.size() >= MAX_NANNIES) break;
            observers.add(p);
        }
        // Same progress + 5 rule as the setup seek bar label.
        int threshold = Math.max(5, thresholdBar.getProgress() + 5);
        statusTv.setText(R.string.radio_nanny_starting);
        // The room is created on io. Local and remote prefs are saved only after creation
        // succeeds, a failed remote save is ignored, and a failed creation restores the setup hint
        // and shows the error.
        io.execute(() -> {
            try {
                LansarelApi.RadioNannyRoom created = LansarelApi.createRadioNannyRoom(
                        this, token, "Радионяня", beaconPhone, observers, threshold);
                saveSetupLocally();
                try {
                    LansarelApi.saveRadioNannyPrefsRemote(this, token, observers, beaconPhone, threshold);
                } catch (Exception ignored) {
                }
                ui.post(() -> enterLive(created));
            } catch (Exception e) {
                ui.post(() -> {
                    statusTv.setText(R.string.radio_nanny_setup_hint);
                    Toast.makeText(this, e.getMessage() != null ? e.getMessage() : "error",
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Switches to the live layout for a fetched or newly created room and sets up every
     * role-specific part of the screen from it.
     */
    private void enterLive(LansarelApi.RadioNannyRoom r) {
        room = r;
        // Takes the signaling hold before any call can be started from the live screen.
        ensureWebRtcHold();
        String me = LansarelApi.normalizePhone(
                SessionPrefs.getPhone(this) != null ? SessionPrefs.getPhone(this) : "");
        String beaconP = LansarelApi.normalizePhone(r.beaconPhone);
        LansarelApi.normalizePhone(r.ownerPhone);
        // The device is the beacon only when its normalized phone equals the room's normalized
        // beacon phone; a null own phone never matches.
        iAmBeacon = me != null && me.equals(beaconP);

        setupBlock.setVisibility(View.GONE);
        liveBlock.setVisibility(View.VISIBLE);
        levelView.setThresholdPercent(r.threshold);
        inviteActions.setVisibility(View.GONE);
        beaconNanniesBlock.setVisibility(iAmBeacon ? View.VISIBLE : View.GONE);
        // Rebinding resets the live bar to 35% with the guard raised; the sync call then moves it
        // to the room's threshold if that differs.
        bindLiveThresholdSeekBar(liveThresholdBar, 35);
        syncThresholdFromServer(r.threshold);
        renderHistoryTables(r);
        endDutyBtn.setVisibility(iAmBeacon ? View.VISIBLE : View.GONE);
        findViewById(R.id.rn_btn_stop).setVisibility(iAmBeacon ? View.GONE : View.VISIBLE);
        if (listenBtn != null) {
            listenBtn.setVisibility(iAmBeacon ? View.GONE : View.VISIBLE);
        }
        if (requestBtn != null) {
            requestBtn.setVisibility(iAmBeacon ? View.GONE : View.VISIBLE);
        }
        if (pttBtn != null) {
            pttBtn.setVisibility(iAmBeacon ? View.GONE : View.VISIBLE);
        }

        if (iAmBeacon) {
            roleBadge.setText(R.string.radio_nanny_role_beacon);
            observerActions.setVisibility(View.GONE);
            alarmOverlay.setVisibility(View.GONE);
            stopAlarmRingLoop();
            // A room that has ended, or is no longer on duty, shows the ended state at once,
            // without starting the service, the engine or polling.
            dutyEndedOnBeacon = "ended".equals(r.status) || !r.dutyActive;
            if (dutyEndedOnBeacon) {
                applyDutyEndedOnBeacon(false);
            } else {
                statusTv.setText(R.string.radio_nanny_baby_calm);
                setBabyHeroMood(false, true);
                // Persists the beacon link, starts the foreground service, may prompt about
                // battery optimization, holds a partial wake lock, starts the engine and begins
                // polling. removeCallbacks first keeps a reopened room from running two poll
                // loops.
                RadioNannySession.activateBeaconPersist(this, r.id, r.beaconPhone, r.observers);
                renderBeaconNannies(true);
                RadioNannyBeaconService.start(this);
                BatteryOptimizationHelper.maybePrompt(this);
                acquireWakeLock();
                startMonitoring();
                ui.removeCallbacks(pollBeacon);
                ui.post(pollBeacon);
            }
        } else {
            roleBadge.setText(R.string.radio_nanny_role_observer);
            observerActions.setVisibility(View.VISIBLE);
            statusTv.setText(R.string.radio_nanny_observer_waiting);
            setBabyHeroMood(false, true);
            // Alerts already present when the room opens are taken as seen, so only later ones
            // count as new in applyObserverState.
            lastSeenAlertAt = r.lastAlertAt;
            ui.removeCallbacks(pollObserver);
            ui.post(pollObserver);
            updateAlarmUi(r);
            RadioNannySession.activateObserverPersist(this, r.id, r.beaconPhone);
            RadioNannyBeaconService.start(this);
            BatteryOptimizationHelper.maybePrompt(this);
            // Starts one listen call automatically unless the intent asked to skip it.
            if (!skipAutoListen) {
                ensureBabyListen();
            }
        }

        // Runs after the role is known, because handleAudioRequest returns early unless this
        // device is the beacon.
        consumePendingAudioRequestExtra();

        // A server start time replaces the session's value, so the uptime shown matches the room
        // rather than this screen.
        if (r.sessionStartedAt > 0) {
            RadioNannySession.setSessionStartedAt(r.sessionStartedAt, this);
        }
        showUptimeButton(true);
        startUptimeTicker();

        String token = SessionPrefs.getToken(this);
        // Only observers post a join; for the beacon the io task does nothing.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(r.id)) {
            io.execute(() -> {
                try {
                    if (!iAmBeacon) {
                        LansarelApi.postRadioNannyJoin(this, token, r.id);
                    }
                } catch (Exception ignored) {
                }
            });
        }
    }

    /**
     * Handles a snapshot request passed in the intent. Both id and requester phone must be
     * present, and the length defaults to 10 s. The extras are removed before handling, so a later
     * onNewIntent or room entry does not run the same request again.
     */
    private void consumePendingAudioRequestExtra() {
        Intent in = getIntent();
        if (in == null) return;
        String reqId = in.getStringExtra(EXTRA_AUDIO_REQUEST_ID);
        String from = in.getStringExtra(EXTRA_AUDIO_REQUEST_FROM);
        if (TextUtils.isEmpty(reqId) || TextUtils.isEmpty(from)) return;
        long ms = in.getLongExtra(EXTRA_AUDIO_REQUEST_MS, 10000L);
        in.removeExtra(EXTRA_AUDIO_REQUEST_ID);
        in.removeExtra(EXTRA_AUDIO_REQUEST_FROM);
        in.removeExtra(EXTRA_AUDIO_REQUEST_MS);
        ui.post(() -> handleAudioRequest(reqId, from, ms));
    }

    /**
     * Three looks. Not live: the calm image, greyed. Live and crying: the crying image at 106%
     * with a red tint and a shake. Live and calm: the calm image with a green tint. Any shake is
     * stopped before the new look is applied, so repeated calls never stack two animators.
     */
    private void setBabyHeroMood(boolean crying, boolean beaconLive) {
        if (babyHero == null) return;
        beaconBabyCrying = crying && beaconLive;
        stopBabyTwitch();
        if (!beaconLive) {
            babyHero.setImageResource(R.drawable.radio_nanny_baby_calm);
            babyHero.setScaleX(1f);
            babyHero.setScaleY(1f);
            babyHero.setColorFilter(0xAA9E9E9E, android.graphics.PorterDuff.Mode.MULTIPLY);
            return;
        }
        if (crying) {
            babyHero.setImageResource(R.drawable.radio_nanny_baby);
            babyHero.setScaleX(1.06f);
            babyHero.setScaleY(1.06f);
            babyHero.setColorFilter(0x55FF5252, android.graphics.PorterDuff.Mode.SRC_ATOP);
            startBabyTwitch();
        } else {
            babyHero.setImageResource(R.drawable.radio_nanny_baby_calm);
            babyHero.setScaleX(1f);
            babyHero.setScaleY(1f);
            babyHero.setColorFilter(0x4400C853, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void startBabyTwitch() {
        if (babyHero == null) return;
        // The shake amplitude is 5 mm converted to pixels for this screen. The image swings from
        // −5 mm to +5 mm over 160 ms and reverses forever, until stopBabyTwitch cancels it and
        // resets the offset to 0.
        float px = android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_MM,
                5f,
                getResources().getDisplayMetrics());
        babyTwitchAnim = android.animation.ObjectAnimator.ofFloat(babyHero, View.TRANSLATION_X, -px, px);
        babyTwitchAnim.setDuration(160);
        babyTwitchAnim.setRepeatMode(android.animation.ValueAnimator.REVERSE);
        babyTwitchAnim.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        babyTwitchAnim.start();
    }

    private void stopBabyTwitch() {
        if (babyTwitchAnim != null) {
            babyTwitchAnim.cancel();
            babyTwitchAnim = null;
        }
        if (babyHero != null) {
            babyHero.setTranslationX(0f);
        }
    }

    /**
     * Tears down the beacon side: engine, polling, open clip, mic, service, saved links, session
     * and wake lock. Unlike stopSession it keeps room and iAmBeacon, leaves both the setup and
     * live blocks visible, and shows the nanny rows with calls disabled. userInitiated only
     * decides whether the toast appears.
     */
    private void applyDutyEndedOnBeacon(boolean userInitiated) {
        dutyEndedOnBeacon = true;
        monitoring.set(false);
        RadioNannyBeaconEngine.get().stop();
        ui.removeCallbacks(pollBeacon);
        // Closing here only ends the file stream; no upload is made for this clip.
        if (recording) {
            recording = false;
            closeWavOut();
        }
        releaseAudioRecord();
        RadioNannyBeaconService.stop(this);
        RadioNannyPrefs.clearBeaconLink(this);
        RadioNannyPrefs.clearObserverLink(this);
        RadioNannyPrefs.clearSessionStartedAt(this);
        RadioNannySession.clear();
        releaseWakeLock();
        stopBabyTwitch();
        if (endDutyBtn != null) {
            endDutyBtn.setVisibility(View.GONE);
        }
        setBabyHeroMood(false, false);
        if (statusTv != null) {
            statusTv.setText(R.string.radio_nanny_duty_off);
        }
        if (roleBadge != null) {
            roleBadge.setText(R.string.radio_nanny_duty_completed_badge);
        }
        renderBeaconNannies(false);
        if (setupBlock != null) {
            setupBlock.setVisibility(View.VISIBLE);
        }
        if (liveBlock != null) {
            liveBlock.setVisibility(View.VISIBLE);
        }
        updatePickedSummary();
        if (userInitiated) {
            Toast.makeText(this, R.string.radio_nanny_duty_ended, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Beacon poll loop on the UI handler, re-posted every 1200 ms while a room is open, this
     * device is the beacon and duty has not ended. Each tick fetches state on io and applies it
     * back on the UI thread; a failed fetch is dropped and the next tick tries again.
     */
    private final Runnable pollBeacon = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || room == null || !iAmBeacon || dutyEndedOnBeacon) {
                return;
            }
            // Follows the session's call flag on every tick. Monitoring is paused while a call
            // holds the mic and restarted once the flag clears, no snapshot or beacon mic holds
            // the mic, and the room reports duty active.
            if (RadioNannySession.micPausedForCall) {
                if (monitoring.get()) {
                    pauseMonitoringForCall();
                }
            } else if ((monitoringPausedForCall || !monitoring.get())
                    && !snapshotRecording.get() && !beaconMicActive) {
                maybeResumeMonitoringAfterCall();
                if (!monitoring.get() && room.dutyActive) {
                    startMonitoring();
                }
            }
            String token = SessionPrefs.getToken(RadioNannyActivity.this);
            String roomId = room.id;
            io.execute(() -> {
                try {
                    LansarelApi.RadioNannyRoom r = LansarelApi.fetchRadioNannyState(
                            RadioNannyActivity.this, token, roomId);
                    ui.post(() -> applyBeaconPollState(r));
                } catch (Exception ignored) {
                }
            });
            ui.postDelayed(this, 1200);
        }
    };

    /**
     * An ended duty stops the beacon side and skips the rest. Otherwise the room is replaced, the
     * connected observers feed the online badges, the threshold and tables are refreshed, new
     * nanny voice is played, and a new snapshot request is started.
     */
    private void applyBeaconPollState(LansarelApi.RadioNannyRoom r) {
        boolean ended = !r.dutyActive || "ended".equals(r.status);
        if (ended) {
            applyDutyEndedOnBeacon(false);
            return;
        }
        room = r;
        RadioNannySession.setConnectedObservers(r.connectedObservers);
        syncThresholdFromServer(r.threshold);
        renderHistoryTables(r);
        // Nanny rows are rebound from the cached contacts, with no new fetch, once
        // renderBeaconNannies has filled the cache; the online badges therefore refresh on each
        // poll, for at most MAX_NANNIES phones.
        if (iAmBeacon && nannyContactCache != null && !nannyContactCache.isEmpty()) {
            List<String> nannies = new ArrayList<>();
            if (r.observers != null) {
                for (String p : r.observers) {
                    if (nannies.size() >= MAX_NANNIES) break;
                    if (!TextUtils.isEmpty(p)) nannies.add(p);
                }
            }
            if (!nannies.isEmpty()) {
                bindNannyRows(nannies, nannyContactCache, nannyCallsEnabled);
            }
        }
        // While the screen is in the background the seen time is not advanced, so the latest clip
        // plays once the screen is back in front.
        if (RadioNannySession.uiForeground && r.lastNannyVoiceAt > lastSeenNannyVoiceAt
                && !TextUtils.isEmpty(r.lastNannyVoiceMediaUrl)) {
            lastSeenNannyVoiceAt = r.lastNannyVoiceAt;
            playMediaUrlOnSpeaker(r.lastNannyVoiceMediaUrl);
        }
        maybeHandleAudioRequest(r);
    }

    /**
     * Observer poll loop at the same 1200 ms rate. It stops re-posting once room is cleared, the
     * device turns out to be the beacon, or the activity is finishing.
     */
    private final Runnable pollObserver = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || room == null || iAmBeacon) return;
            String token = SessionPrefs.getToken(RadioNannyActivity.this);
            String roomId = room.id;
            io.execute(() -> {
                try {
                    LansarelApi.RadioNannyRoom r = LansarelApi.fetchRadioNannyState(
                            RadioNannyActivity.this, token, roomId);
                    ui.post(() -> applyObserverState(r));
                } catch (Exception ignored) {
                }
            });
            ui.postDelayed(this, 1200);
        }
    };

    /**
     * Filters poll results: only the beacon on duty, only a request id not yet handled, and only
     * when no snapshot or beacon mic is using the mic. A missing length becomes 10 s.
     */
    private void maybeHandleAudioRequest(LansarelApi.RadioNannyRoom r) {
        if (!iAmBeacon || dutyEndedOnBeacon) return;
        if (TextUtils.isEmpty(r.audioRequestId)) return;
        if (r.audioRequestId.equals(lastHandledAudioRequestId)) return;
        // A request skipped while the mic is busy is not marked as handled, so a later poll still
        // reporting it starts it then.
        if (snapshotRecording.get() || beaconMicActive) return;
        String from = r.audioRequestFrom != null ? r.audioRequestFrom : "";
        long durationMs = r.audioRequestDurationMs > 0 ? r.audioRequestDurationMs : 10000L;
        handleAudioRequest(r.audioRequestId, from, durationMs);
    }

    /**
     * Records a snapshot of fixed length and sends it as beacon voice to the requesting observer,
     * then acknowledges the request. Monitoring pauses during the recording and resumes from the
     * finally block on the UI thread, whether the upload worked or not.
     */
    void handleAudioRequest(String requestId, String fromObserverPhoneRaw, long durationMs) {
        if (!iAmBeacon || dutyEndedOnBeacon || room == null) return;
        if (requestId.equals(lastHandledAudioRequestId)) return;
        // Only one snapshot records at a time; a request arriving during a recording returns here
        // without marking its id.
        if (!snapshotRecording.compareAndSet(false, true)) return;
        // Marked before the requester check, so a request without a usable phone is dropped for
        // good.
        lastHandledAudioRequestId = requestId;

        final String fromNorm = LansarelApi.normalizePhone(fromObserverPhoneRaw);
        if (TextUtils.isEmpty(fromNorm)) {
            snapshotRecording.set(false);
            return;
        }

        // The length is clamped to 3–30 s: 2000 gives 3000, 45000 gives 30000, and 0 or a negative
        // value gives 10000.
        final long recordMs = Math.max(3000L, Math.min(30000L, durationMs > 0 ? durationMs : 10000L));

        silenceBeaconPlayback();

        pauseMonitoringForCall();
        if (statusTv != null) {
            statusTv.setText(R.string.radio_nanny_snapshot_recording);
        }
        String roomId = room.id;
        io.execute(() -> {
            try {
                File wav = recordWavFixedMs(recordMs);
                // A result under 500 bytes (the 44-byte header plus about 14 ms of 16 kHz audio)
                // is dropped without an ack; the finally block still frees the flag.
                if (wav == null || !wav.exists() || wav.length() < 500) {
                    return;
                }
                String token = SessionPrefs.getToken(this);
                if (TextUtils.isEmpty(token)) return;

                Uri wavUri = Uri.fromFile(wav);
                String wavUrl = LansarelApi.uploadMediaFromUri(this, token, wavUri, wav.getName(), "audio/wav");
                LansarelApi.postRadioNannyBeaconVoice(this, token, roomId, fromNorm, wavUrl, recordMs, true);
                // The ack is posted only after the voice clip was uploaded and posted; an earlier
                // failure skips it.
                LansarelApi.postRadioNannyAudioRequestAck(this, token, roomId, requestId);
            } catch (Exception ignored) {
            } finally {
                snapshotRecording.set(false);
                ui.post(() -> {
                    maybeResumeMonitoringAfterCall();
                    if (statusTv != null && !dutyEndedOnBeacon) {
                        statusTv.setText(R.string.radio_nanny_baby_calm);
                    }
                });
            }
        });
    }

    /** Глушим воспроизведение и громкую связь на маячке перед записью. */
    private void silenceBeaconPlayback() {
        try {
            if (alertPlayer != null) {
                alertPlayer.release();
                alertPlayer = null;
            }
        } catch (Exception ignored) {
        }
        try {
            android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                am.setSpeakerphoneOn(false);
                // The audio mode is reset only from call or communication mode; other modes are
                // left as they are.
                if (am.getMode() == android.media.AudioManager.MODE_IN_COMMUNICATION
                        || am.getMode() == android.media.AudioManager.MODE_IN_CALL) {
                    am.setMode(android.media.AudioManager.MODE_NORMAL);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Records 16 kHz mono 16-bit PCM until the deadline. It writes a header with zero sizes first
     * and patches the sizes at the end. It returns null without the mic permission or on any
     * error, deleting the partial file on error; the finally block closes the stream and stops the
     * recorder on each path.
     */
    private File recordWavFixedMs(long durationMs) {
        int sampleRate = 16000;
        int minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code on failure; the fallback is 16000 bytes.
        if (minBuf <= 0) minBuf = sampleRate;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        AudioRecord rec = null;
        FileOutputStream out = null;
        File file = null;
        try {
            File dir = new File(getCacheDir(), "radio_nanny");
            if (!dir.exists()) dir.mkdirs();
            file = new File(dir, "snap_" + System.currentTimeMillis() + ".wav");
            out = new FileOutputStream(file);
            writeWavHeader(out, sampleRate, 1, 16, 0);
            // The recorder buffer is at least 16000 bytes, which is half a second at 32000 bytes
            // per second.
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuf, sampleRate));
            rec.startRecording();
            // The read chunk is minBuf / 2 shorts, the same number of bytes as minBuf, but never
            // fewer than 512 samples (32 ms).
            short[] buf = new short[Math.max(512, minBuf / 2)];
            long deadline = System.currentTimeMillis() + durationMs;
            int dataBytes = 0;
            // The length is measured by wall clock, and each read waits for a full chunk, so the
            // file can run up to one chunk past the deadline.
            while (System.currentTimeMillis() < deadline) {
                int n = rec.read(buf, 0, buf.length);
                if (n <= 0) continue;
                byte[] bytes = new byte[n * 2];
                for (int i = 0; i < n; i++) {
                    // Each sample is written low byte first, the little-endian order WAV PCM data
                    // uses.
                    bytes[i * 2] = (byte) (buf[i] & 0xff);
                    bytes[i * 2 + 1] = (byte) ((buf[i] >> 8) & 0xff);
                }
                out.write(bytes);
                dataBytes += bytes.length;
            }
            out.flush();
            out.close();
            out = null;
            // Example: 10 s gives about 320 000 data bytes, so the data size field becomes 320000
            // and the RIFF size 320036.
            patchWavHeader(file, sampleRate, 1, 16, dataBytes);
            return file;
        } catch (Exception e) {
            try {
                if (file != null && file.exists()) file.delete();
            } catch (Exception ignored) {
            }
            return null;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
            try {
                if (rec != null) {
                    rec.stop();
                    rec.release();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Observer only, while the room is on duty, and ignored while the countdown runs. The
     * countdown starts before the post; a failed post cancels it, so the button can be used again
     * at once.
     */
    private void sendAudioRequestToBeacon() {
        if (iAmBeacon || room == null || !room.dutyActive || "ended".equals(room.status)) {
            return;
        }
        if (requestCountdownActive) {
            return;
        }
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.radio_nanny_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        String roomId = room.id;
        startRequestCountdown();
        io.execute(() -> {
            try {
                LansarelApi.postRadioNannyAudioRequest(this, token, roomId);
                ui.post(() -> Toast.makeText(this, R.string.radio_nanny_request_sent,
                        Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                ui.post(() -> {
                    stopRequestCountdown();
                    Toast.makeText(this,
                            e.getMessage() != null ? e.getMessage() : "error",
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Disables the button and shows 10, then ticks once a second through 9 … 1. The tick that
     * would show 0 restores the label and re-enables the button, so the lock lasts about 10 s.
     */
    private void startRequestCountdown() {
        stopRequestCountdown();
        requestCountdownActive = true;
        requestCountdownLeft = 10;
        if (requestBtn != null) {
            requestBtn.setEnabled(false);
            requestBtn.setText(String.valueOf(requestCountdownLeft));
        }
        requestCountdownTick = new Runnable() {
            @Override
            public void run() {
                // A tick still pending after stopRequestCountdown sees the flag cleared and ends
                // without re-posting.
                if (!requestCountdownActive || requestBtn == null) {
                    return;
                }
                requestCountdownLeft--;
                if (requestCountdownLeft <= 0) {
                    stopRequestCountdown();
                    return;
                }
                requestBtn.setText(String.valueOf(requestCountdownLeft));
                ui.postDelayed(this, 1000);
            }
        };
        ui.postDelayed(requestCountdownTick, 1000);
    }

    private void stopRequestCountdown() {
        requestCountdownActive = false;
        if (requestCountdownTick != null) {
            ui.removeCallbacks(requestCountdownTick);
            requestCountdownTick = null;
        }
        if (requestBtn != null) {
            requestBtn.setText(R.string.radio_nanny_request);
            requestBtn.setEnabled(true);
        }
    }

    /**
     * Plays a beacon voice clip when it is addressed to this phone or to nobody, and only when its
     * time is newer than the last one played.
     */
    private void applyObserverBeaconVoice(LansarelApi.RadioNannyRoom r) {
        if (iAmBeacon) return;
        String me = LansarelApi.normalizePhone(
                SessionPrefs.getPhone(this) != null ? SessionPrefs.getPhone(this) : "");
        String to = LansarelApi.normalizePhone(r.lastBeaconVoiceTo != null ? r.lastBeaconVoiceTo : "");
        // A clip addressed to another phone leaves the seen time unchanged, so it is never played
        // here.
        if (TextUtils.isEmpty(to) || (me != null && me.equals(to))) {
            if (r.lastBeaconVoiceAt > lastSeenBeaconVoiceAt
                    && !TextUtils.isEmpty(r.lastBeaconVoiceMediaUrl)) {
                lastSeenBeaconVoiceAt = r.lastBeaconVoiceAt;
                RadioNannyAlertAudioPlayer.play(this, r.lastBeaconVoiceMediaUrl, true);
            }
        }
    }

    /**
     * Plays a URL or server path made absolute, replacing any earlier playback; errors during
     * setup are swallowed.
     */
    private void playMediaUrlOnSpeaker(String mediaUrlOrPath) {
        try {
            if (alertPlayer != null) {
                alertPlayer.release();
                alertPlayer = null;
            }
            String url = LansarelApi.absoluteUrl(this, mediaUrlOrPath);
            alertPlayer = new MediaPlayer();
            // Music stream at full player volume, so the nanny's voice comes out of the speaker at
            // the media volume.
            alertPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
            alertPlayer.setDataSource(url);
            alertPlayer.setOnPreparedListener(mp -> {
                mp.setVolume(1f, 1f);
                mp.start();
            });
            alertPlayer.setOnCompletionListener(mp -> {
                mp.release();
                if (alertPlayer == mp) alertPlayer = null;
            });
            alertPlayer.prepareAsync();
        } catch (Exception ignored) {
        }
    }

    /**
     * Restores the saved threshold. When nothing is picked yet, it turns the saved observer phones
     * into placeholder contacts built from the phone alone, then reselects the saved beacon in the
     * spinner; enrichPickedFromContacts later swaps in full contacts.
     */
    private void loadSavedSetup() {
        RadioNannyPrefs.Saved saved = RadioNannyPrefs.load(this);
        // A saved threshold of 35 maps back to progress 30; values under 5 clamp to progress 0.
        thresholdBar.setProgress(Math.max(0, saved.threshold - 5));
        thresholdLabel.setText(getString(R.string.radio_nanny_threshold_fmt, saved.threshold));
        levelView.setThresholdPercent(saved.threshold);

        if (picked.isEmpty() && !saved.observers.isEmpty()) {
            for (String phone : saved.observers) {
                picked.add(new ContactItem(phone, phone,
                        phone.length() >= 2 ? phone.substring(phone.length() - 2) : phone,
                        0xFF78909C, 0, null, false));
            }
            updatePickedSummary();
            refreshBeaconSpinner();
            enrichPickedFromContacts();
            String want = saved.beaconPhone;
            if (!TextUtils.isEmpty(want)) {
                // Selects the first spinner label containing the saved beacon phone, since each
                // label carries its phone in parentheses.
                for (int i = 0; i < beaconSpinner.getCount(); i++) {
                    Object item = beaconSpinner.getItemAtPosition(i);
                    if (item != null && item.toString().contains(want)) {
                        beaconSpinner.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies the same observer rule as startRoom, except that the owner is not added and there is
     * no MAX_NANNIES cap.
     */
    private void saveSetupLocally() {
        List<String> observers = new ArrayList<>();
        String beaconPhone = resolveBeaconPhone();
        for (ContactItem c : picked) {
            if (c.isGroupTarget) continue;
            String p = LansarelApi.normalizePhone(c.id);
            if (p == null) p = c.id;
            if (!TextUtils.isEmpty(p) && !p.equals(beaconPhone) && !observers.contains(p)) {
                observers.add(p);
            }
        }
        int threshold = Math.max(5, thresholdBar.getProgress() + 5);
        RadioNannyPrefs.save(this, observers, beaconPhone, threshold);
    }

    /**
     * Sets the start position with the guard raised, then installs a listener that moves the label
     * and meter on each change but posts to the server only when a drag ends. room.threshold
     * changes only when the server reply comes back.
     */
    private void bindLiveThresholdSeekBar(SeekBar bar, int pct) {
        thresholdPosting = true;
        bar.setProgress(Math.max(0, pct - 5));
        if (liveThresholdLabel != null) {
            liveThresholdLabel.setText(getString(R.string.radio_nanny_threshold_sync, pct));
        }
        levelView.setThresholdPercent(pct);
        thresholdPosting = false;
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                int p = Math.max(5, progress + 5);
                if (liveThresholdLabel != null) {
                    liveThresholdLabel.setText(getString(R.string.radio_nanny_threshold_sync, p));
                }
                levelView.setThresholdPercent(p);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                // Nothing is posted without a room or while code is moving the bar.
                if (thresholdPosting || room == null) return;
                int pct2 = Math.max(5, sb.getProgress() + 5);
                postThresholdToServer(pct2);
            }
        });
    }

    /**
     * Moves the live bar to a value from the server unless the bar already shows it.
     */
    private void syncThresholdFromServer(int threshold) {
        if (liveThresholdBar == null || thresholdPosting) return;
        // Example: progress 30 reads as 35, so a server value of 35 returns here without touching
        // the views.
        int current = liveThresholdBar.getProgress() + 5;
        if (current == threshold) return;
        thresholdPosting = true;
        liveThresholdBar.setProgress(Math.max(0, threshold - 5));
        if (liveThresholdLabel != null) {
            liveThresholdLabel.setText(getString(R.string.radio_nanny_threshold_sync, threshold));
        }
        levelView.setThresholdPercent(threshold);
        thresholdPosting = false;
        // On the beacon the value is also copied into room.threshold, which startMonitoring,
        // startRecordingClip and monitorLoop read as the detection threshold.
        if (iAmBeacon && room != null) {
            room.threshold = threshold;
        }
    }

    /**
     * Posts on io and, on success, replaces room with the reply and syncs the bar to its
     * threshold; failures are ignored.
     */
    private void postThresholdToServer(int percent) {
        if (room == null) return;
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        String roomId = room.id;
        io.execute(() -> {
            try {
                LansarelApi.RadioNannyRoom updated = LansarelApi.postRadioNannyThreshold(
                        this, token, roomId, percent);
                ui.post(() -> {
                    room = updated;
                    syncThresholdFromServer(updated.threshold);
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Both bar views get detection-only mode, the room threshold and their schedule (10-minute and
     * 24-hour). The plain schedule table is hidden, and the alerts text becomes a fixed-width
     * table.
     */
    private void renderHistoryTables(LansarelApi.RadioNannyRoom r) {
        if (schedule10mBars != null) {
            schedule10mBars.setDetectionOnly(true);
            schedule10mBars.setThreshold(r.threshold);
            schedule10mBars.setFromSchedule(r.schedule10m);
        }
        if (scheduleBars != null) {
            scheduleBars.setDetectionOnly(true);
            scheduleBars.setThreshold(r.threshold);
            scheduleBars.setFromSchedule(r.schedule24h);
        }
        if (scheduleTable != null) {
            scheduleTable.setVisibility(View.GONE);
        }
        if (alertsTable != null) {
            // An empty history shows the no-alerts text instead of the header row.
            if (r.alertHistory.isEmpty()) {
                alertsTable.setText(R.string.radio_nanny_no_alerts_yet);
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("#   время   длит   пик\n");
                for (LansarelApi.RadioNannyAlertEntry a : r.alertHistory) {
                    // An ongoing alert with no duration yet shows a running marker instead of a
                    // time.
                    String dur = a.ongoing && a.durationMs <= 0
                            ? "идёт…"
                            : formatDurationMs(a.durationMs);
                    // Example row: number 3, start 14:05, 75000 ms, peak 62 gives " 3  14:05
                    // 1м15с   62%"; an alert without a start time shows a dash.
                    sb.append(String.format(Locale.getDefault(), "%2d  %s  %s  %3d%%\n",
                            a.num,
                            a.at > 0 ? timeFmt.format(new Date(a.at)) : "—",
                            dur,
                            a.peakLevel));
                }
                alertsTable.setText(sb.toString());
            }
        }
    }

    /**
     * While a finger is down or moving on either scroller, this asks the parent and grandparent
     * not to intercept, so the table scrolls inside the outer page. On up or cancel only the
     * direct parent is released. Returning false leaves the scroll handling itself to the scroll
     * views.
     */
    private void setupAlertsTableScroll() {
        View vscroll = findViewById(R.id.rn_alerts_vscroll);
        View hscroll = findViewById(R.id.rn_alerts_hscroll);
        View.OnTouchListener lockGesture = (v, ev) -> {
            if (ev.getActionMasked() == android.view.MotionEvent.ACTION_DOWN
                    || ev.getActionMasked() == android.view.MotionEvent.ACTION_MOVE) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (v.getParent() != null && v.getParent().getParent() != null) {
                    v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                }
            } else if (ev.getActionMasked() == android.view.MotionEvent.ACTION_UP
                    || ev.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            return false;
        };
        if (vscroll != null) {
            vscroll.setOnTouchListener(lockGesture);
        }
        if (hscroll != null) {
            hscroll.setOnTouchListener(lockGesture);
        }
    }

    /**
     * Whole seconds, with minutes only when there is at least one: 75000 gives 1м15с, 9000 gives
     * 9с, and a negative value gives 0с.
     */
    private static String formatDurationMs(long ms) {
        long sec = Math.max(0, ms / 1000);
        long m = sec / 60;
        long s = sec % 60;
        return (m > 0 ? m + "м" : "") + s + "с";
    }

    /**
     * Starts the automatic listen call at most once until autoListenStarted is cleared; it does
     * nothing on the beacon or without a room.
     */
    private void ensureBabyListen() {
        if (autoListenStarted || iAmBeacon || room == null) return;
        autoListenStarted = true;
        startLiveCall(false);
    }

    /**
     * Hold to record, release to send as nanny voice.
     */
    private void setupPttButton() {
        if (pttBtn == null) return;
        pttBtn.setOnTouchListener(new RadioNannyHoldMicTouch(new RadioNannyHoldMicTouch.Callbacks() {
            @Override
            public void onHoldStart() {
                // Without the mic permission the hold only asks for it. The release then sees
                // pttActive false and does nothing; the user has to hold again after granting.
                if (iAmBeacon || dutyEndedOnBeacon) return;
                if (ContextCompat.checkSelfPermission(RadioNannyActivity.this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(RadioNannyActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC_PTT);
                    return;
                }
                pttActive = true;
                pttBtn.setBackgroundResource(R.drawable.bg_rn_mic_circle_active);
                startPttRecording();
            }

            @Override
            public void onHoldEnd() {
                // Guards against a release without a started hold.
                if (!pttActive) return;
                pttActive = false;
                pttBtn.setBackgroundResource(R.drawable.bg_rn_mic_circle);
                stopPttRecordingAndSend();
            }
        }));
    }

    /**
     * After confirmation it stops local capture and then asks the server to end duty. The ended
     * state is applied only when that call succeeds; a failure shows the error.
     */
    private void confirmEndDuty() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.radio_nanny_end_duty)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    if (room == null) return;
                    // Set before the server call, so onDestroy runs the full stopSession even if
                    // the activity closes during the request.
                    explicitUserDisconnect = true;
                    String token = SessionPrefs.getToken(this);
                    if (TextUtils.isEmpty(token)) return;
                    String roomId = room.id;
                    monitoring.set(false);
                    if (recording) {
                        recording = false;
                        closeWavOut();
                    }
                    releaseAudioRecord();
                    io.execute(() -> {
                        try {
                            LansarelApi.postRadioNannyEndDuty(this, token, roomId);
                            ui.post(() -> applyDutyEndedOnBeacon(true));
                        } catch (Exception e) {
                            ui.post(() -> Toast.makeText(this,
                                    e.getMessage() != null ? e.getMessage() : "error",
                                    Toast.LENGTH_SHORT).show());
                        }
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Observer reaction to a duty that ended on the server: a toast, then a full stopSession back
     * to setup.
     */
    private void handleDutyEnded() {
        Toast.makeText(this, R.string.radio_nanny_duty_ended, Toast.LENGTH_LONG).show();
        explicitUserDisconnect = true;
        stopSession();
    }

    /** Нянька: выйти из комнаты, остановить микрофон и громкость. */
    private void disconnectObserverExplicit() {
        // The beacon, or a screen without a room, stops locally without telling the server.
        if (room == null || iAmBeacon) {
            explicitUserDisconnect = true;
            stopSession();
            return;
        }
        explicitUserDisconnect = true;
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            stopSession();
            return;
        }
        String roomId = room.id;
        // Audio and the call hold stop before the leave request; stopSession runs whether the
        // request succeeds or fails.
        pauseVolumeTransmission();
        io.execute(() -> {
            try {
                LansarelApi.RadioNannyLeaveResult result = LansarelApi.postRadioNannyLeave(this, token, roomId);
                ui.post(() -> {
                    Toast.makeText(this, R.string.radio_nanny_observer_left, Toast.LENGTH_SHORT).show();
                    if (result.dutyEnded) {
                        Toast.makeText(this, R.string.radio_nanny_duty_ended, Toast.LENGTH_LONG).show();
                    }
                    stopSession();
                });
            } catch (Exception e) {
                ui.post(() -> {
                    Toast.makeText(this,
                            e.getMessage() != null ? e.getMessage() : "error",
                            Toast.LENGTH_SHORT).show();
                    stopSession();
                });
            }
        });
    }

    /** Кнопка «назад» на панели: открыть чат с собеседником по радионяне или свернуть экран (связь в фоне). */
    private void leaveRadioNannyPage() {
        // Outside a live room, back just finishes the activity.
        if (room == null || liveBlock == null || liveBlock.getVisibility() != View.VISIBLE) {
            finish();
            return;
        }
        // In a live room, playback and push-to-talk stop, the session is marked as background and
        // the service is started, so the link outlives this screen.
        pauseVolumeTransmission();
        RadioNannySession.uiForeground = false;
        RadioNannyBeaconService.start(this);

        String peer = resolveChatPeerAfterLeave();
        // With a peer, the chat opens and this screen finishes. Without one, the task moves to the
        // back and this activity stays alive.
        if (!TextUtils.isEmpty(peer)) {
            ContactItem c = ContactProfileDialog.findContactByPhone(peer);
            String title = (c != null && !TextUtils.isEmpty(c.title))
                    ? c.title
                    : PhonePrivacy.maskTailThree(peer);
            Intent i = new Intent(this, ChatActivity.class);
            i.putExtra("extra_phone", peer);
            i.putExtra("extra_title", title);
            if (c != null && !TextUtils.isEmpty(c.avatarUrl)) {
                i.putExtra("extra_peer_avatar", c.avatarUrl);
            }
            startActivity(i);
            finish();
            return;
        }
        Toast.makeText(this, R.string.radio_nanny_leave_bg, Toast.LENGTH_SHORT).show();
        moveTaskToBack(true);
    }

    /**
     * Beacon: the first observer of the room, else the first saved observer. Observer: the room's
     * beacon phone, else the session's. Null means there is no chat to open.
     */
    @Nullable
    private String resolveChatPeerAfterLeave() {
        if (iAmBeacon) {
            if (room != null && room.observers != null && !room.observers.isEmpty()) {
                return room.observers.get(0);
            }
            List<String> saved = RadioNannyPrefs.loadBeaconObservers(this);
            if (!saved.isEmpty()) {
                return saved.get(0);
            }
        } else {
            if (room != null && !TextUtils.isEmpty(room.beaconPhone)) {
                return room.beaconPhone;
            }
            if (!TextUtils.isEmpty(RadioNannySession.beaconPhone)) {
                return RadioNannySession.beaconPhone;
            }
        }
        return null;
    }

    /**
     * Stops whatever this screen plays or transmits without leaving the room: drops the call hold,
     * silences the alarm ring and playback, and sends a held push-to-talk clip as if the button
     * were released.
     */
    private void pauseVolumeTransmission() {
        // Once set here, the automatic listen call does not start again until an intent clears the
        // flag.
        skipAutoListen = true;
        autoListenStarted = false;
        releaseWebRtcHold();
        stopAlarmRingLoop();
        if (alertPlayer != null) {
            try {
                alertPlayer.stop();
                alertPlayer.release();
            } catch (Exception ignored) {
            }
            alertPlayer = null;
        }
        // A held push-to-talk clip is finished and sent rather than dropped.
        if (pttActive && pttBtn != null) {
            pttActive = false;
            pttBtn.setBackgroundResource(R.drawable.bg_rn_mic_circle);
            stopPttRecordingAndSend();
        }
    }

    /**
     * Both fields are assigned elsewhere: the button in onCreate and the runnable in
     * startUptimeTicker.
     */
    private android.widget.Button uptimeBtn;
    private Runnable uptimeTick;

    private void showUptimeButton(boolean show) {
        if (uptimeBtn != null) {
            uptimeBtn.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Refreshes the button label once a second while the button is visible; the first tick that
     * finds it hidden ends the loop. Stopping the old ticker first keeps onResume and enterLive
     * from stacking loops.
     */
    private void startUptimeTicker() {
        stopUptimeTicker();
        uptimeTick = new Runnable() {
            @Override
            public void run() {
                if (uptimeBtn == null || uptimeBtn.getVisibility() != View.VISIBLE) {
                    return;
                }
                long start = RadioNannySession.sessionStartedAt;
                if (start <= 0 && room != null && room.sessionStartedAt > 0) {
                    start = room.sessionStartedAt;
                }
                if (start <= 0) {
                    start = System.currentTimeMillis();
                }
                String uptime = RadioNannyBeaconService.formatUptime(System.currentTimeMillis() - start);
                uptimeBtn.setText(getString(R.string.radio_nanny_uptime_btn) + " "
                        + getString(R.string.radio_nanny_uptime_fmt, uptime));
                ui.postDelayed(this, 1000);
            }
        };
        ui.post(uptimeTick);
    }

    private void stopUptimeTicker() {
        if (uptimeTick != null) {
            ui.removeCallbacks(uptimeTick);
        }
        uptimeTick = null;
    }

    /**
     * Needs a login token. Fetches the room on io and enters live mode with it; a failure restores
     * the setup hint and shows the error.
     */
    private void openExistingRoom(String roomId) {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.radio_nanny_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        statusTv.setText(R.string.radio_nanny_opening);
        io.execute(() -> {
            try {
                LansarelApi.RadioNannyRoom r = LansarelApi.fetchRadioNannyState(this, token, roomId);
                ui.post(() -> enterLive(r));
            } catch (Exception e) {
                ui.post(() -> {
                    statusTv.setText(R.string.radio_nanny_setup_hint);
                    Toast.makeText(this, e.getMessage() != null ? e.getMessage() : "error",
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Beacon only. Clears the rows, takes up to MAX_NANNIES non-empty observer phones and fetches
     * contacts on io. On the UI thread it stores the contact map and the enabled flag for later
     * polls, then builds the rows.
     */
    private void renderBeaconNannies(boolean enabled) {
        if (!iAmBeacon || room == null || nanniesList == null) return;
        beaconNanniesBlock.setVisibility(View.VISIBLE);
        nanniesList.removeAllViews();
        List<String> nannies = new ArrayList<>();
        for (String p : room.observers) {
            if (nannies.size() >= MAX_NANNIES) break;
            if (!TextUtils.isEmpty(p)) nannies.add(p);
        }
        // No observers leaves the block visible but empty.
        if (nannies.isEmpty()) return;
        String token = SessionPrefs.getToken(this);
        io.execute(() -> {
            Map<String, ContactItem> byPhone = new HashMap<>();
            try {
                LansarelApi.ContactsFetchResult r = LansarelApi.fetchContacts(this, token);
                if (r != null && r.contacts != null) {
                    for (ContactItem c : r.contacts) {
                        String key = LansarelApi.normalizePhone(c.id);
                        if (key != null) byPhone.put(key, c);
                    }
                }
            } catch (Exception ignored) {
            }
            List<String> nannyList = new ArrayList<>(nannies);
            ui.post(() -> {
                nannyContactCache = byPhone;
                nannyCallsEnabled = enabled;
                bindNannyRows(nannyList, byPhone, enabled);
            });
        });
    }

    /**
     * Each row shows the name (or the phone when no contact matches), the masked phone, a position
     * label and an online or offline badge from RadioNannySession. An enabled row calls the nanny
     * on tap and records a clip for that nanny while its mic is held; a disabled row dims both
     * buttons to 35% and answers taps with a toast.
     */
    private void bindNannyRows(List<String> nannyList, Map<String, ContactItem> byPhone, boolean enabled) {
        if (nanniesList == null) return;
        nanniesList.removeAllViews();
        for (int i = 0; i < nannyList.size(); i++) {
            String phone = nannyList.get(i);
            String key = LansarelApi.normalizePhone(phone);
            ContactItem c = key != null ? byPhone.get(key) : null;
            View row = getLayoutInflater().inflate(R.layout.item_rn_nanny_row, nanniesList, false);
            TextView label = row.findViewById(R.id.rn_nanny_label);
            TextView name = row.findViewById(R.id.rn_nanny_name);
            TextView phoneView = row.findViewById(R.id.rn_nanny_phone);
            TextView linkStatus = row.findViewById(R.id.rn_nanny_link_status);
            ImageView avatar = row.findViewById(R.id.rn_nanny_avatar);
            ImageButton callBtn = row.findViewById(R.id.rn_nanny_call_btn);
            ImageButton micBtn = row.findViewById(R.id.rn_nanny_mic_btn);
            String title = c != null && !TextUtils.isEmpty(c.title) ? c.title.trim() : phone;
            name.setText(title);
            phoneView.setText(RadioNannyAlertHelper.maskPhone(phone));
            label.setText(getString(R.string.radio_nanny_nanny_label, i + 1));

            if (linkStatus != null) {
                // Online state comes from the connected observers that the latest poll stored in
                // the session.
                if (RadioNannySession.isObserverConnected(phone)) {
                    linkStatus.setVisibility(View.VISIBLE);
                    linkStatus.setText(R.string.radio_nanny_link_online);
                    linkStatus.setTextColor(0xFF2E7D32);
                } else {
                    linkStatus.setVisibility(View.VISIBLE);
                    linkStatus.setText(R.string.radio_nanny_link_offline);
                    linkStatus.setTextColor(0xFF90A4AE);
                }
            }

            if (avatar != null) {
                avatar.setOnClickListener(v -> com.lansarel.app.EcardMiniDialog.show(this, phone));
            }

            if (callBtn != null) {
                callBtn.setEnabled(enabled);
                callBtn.setAlpha(enabled ? 1f : 0.35f);
                callBtn.setBackgroundResource(R.drawable.bg_rn_call_nanny_btn);
                callBtn.setImageResource(R.drawable.ic_rn_call_keypad);
                if (enabled) {
                    final int idx = i + 1;
                    callBtn.setOnClickListener(v -> callNanny(phone, idx));
                } else {
                    callBtn.setOnClickListener(v -> Toast.makeText(this,
                            R.string.radio_nanny_call_disabled, Toast.LENGTH_SHORT).show());
                }
            }
            if (micBtn != null) {
                micBtn.setEnabled(enabled);
                micBtn.setAlpha(enabled ? 1f : 0.35f);
                micBtn.setBackgroundResource(R.drawable.bg_rn_mic_circle);
                micBtn.setImageResource(R.drawable.ic_rn_mic_white);
                if (enabled) {
                    micBtn.setOnTouchListener(new RadioNannyHoldMicTouch(new RadioNannyHoldMicTouch.Callbacks() {
                        @Override
                        public void onHoldStart() {
                            micBtn.setBackgroundResource(R.drawable.bg_rn_mic_circle_active);
                            startBeaconMicToNanny(phone);
                        }

                        @Override
                        public void onHoldEnd() {
                            micBtn.setBackgroundResource(R.drawable.bg_rn_mic_circle);
                            stopBeaconMicToNannyAndSend();
                        }
                    }));
                } else {
                    // Removes the hold listener, so a disabled mic cannot start a recording.
                    micBtn.setOnTouchListener(null);
                    micBtn.setOnClickListener(v -> Toast.makeText(this,
                            R.string.radio_nanny_call_disabled, Toast.LENGTH_SHORT).show());
                }
            }

            // Without an avatar URL the row keeps the layout's default image.
            String url = c != null ? c.avatarUrl : null;
            if (!TextUtils.isEmpty(url)) {
                try {
                    Glide.with(this).load(LansarelApi.absoluteUrl(this, url)).circleCrop().into(avatar);
                } catch (Exception ignored) {
                }
            }
            nanniesList.addView(row);
        }
    }

    /** Маячок звонит выбранной няне. */
    private void callNanny(String phone, int nannyIndex) {
        if (dutyEndedOnBeacon) {
            Toast.makeText(this, R.string.radio_nanny_call_disabled, Toast.LENGTH_SHORT).show();
            return;
        }
        // Falls back to the raw phone when normalization gives nothing.
        String norm = LansarelApi.normalizePhone(phone);
        if (TextUtils.isEmpty(norm)) norm = phone;
        ensureWebRtcHold();
        // Pauses monitoring here and raises the session flag, so pollBeacon keeps monitoring
        // paused until the flag clears.
        pauseMonitoringForCall();
        RadioNannySession.requestMicPauseForCall();
        String target = norm;
        // The ICE refresh runs on io while the call screen starts straight away; the call does not
        // wait for it.
        io.execute(() -> WebRtcIceConfig.refreshFromServerBackground(this));
        VoiceCallActivity.startOutgoing(this, target, java.util.UUID.randomUUID().toString());
        Toast.makeText(this,
                getString(R.string.radio_nanny_call_nanny, nannyIndex),
                Toast.LENGTH_SHORT).show();
    }

    /** Пауза прослушивания при входящем звонке. */
    void pauseMonitorForIncomingCall() {
        pauseMonitoringForCall();
    }

    /**
     * Beacon only, and not after duty ended. Stops level monitoring and records the pause so
     * maybeResumeMonitoringAfterCall restarts it; an open clip is closed without being sent.
     */
    private void pauseMonitoringForCall() {
        if (!iAmBeacon || dutyEndedOnBeacon) return;
        monitoringPausedForCall = true;
        monitoring.set(false);
        RadioNannyBeaconEngine.get().stop();
        if (recording) {
            recording = false;
            closeWavOut();
        }
        releaseAudioRecord();
    }

    /**
     * Restarts monitoring unless a call still holds the mic, or monitoring is already running with
     * no recorded pause.
     */
    private void maybeResumeMonitoringAfterCall() {
        if (RadioNannySession.micPausedForCall) return;
        // Example: after a snapshot the pause flag is true, so the check passes even though
        // monitoring is off.
        if (!monitoringPausedForCall && monitoring.get()) return;
        // The pause is forgotten before the role and duty checks, so an observer or an ended duty
        // just drops it.
        monitoringPausedForCall = false;
        if (!iAmBeacon || dutyEndedOnBeacon || room == null || !room.dutyActive) return;
        startMonitoring();
    }

    /** Маяк → один родитель (кнопка микрофона у аватара нянь). */
    private void startBeaconMicToNanny(String nannyPhone) {
        if (dutyEndedOnBeacon || room == null) return;
        // A second hold while one is active is ignored.
        if (beaconMicActive) return;
        beaconMicActive = true;
        beaconMicTargetPhone = nannyPhone;
        Toast.makeText(this, R.string.radio_nanny_mic_hold, Toast.LENGTH_SHORT).show();
        // Reuses the push-to-talk recorder; the row's release calls stopBeaconMicToNannyAndSend,
        // which sends the clip to the stored phone.
        pauseMonitoringForCall();
        pttActive = true;
        startPttRecording();
    }

    /**
     * Ends the beacon's held-mic clip and sends it to one nanny as beacon voice. Monitoring
     * resumes before the checks, so it restarts even when nothing is sent.
     */
    private void stopBeaconMicToNannyAndSend() {
        if (!beaconMicActive) return;
        beaconMicActive = false;
        String target = beaconMicTargetPhone;
        beaconMicTargetPhone = null;
        pttRecording.set(false);
        pttActive = false;
        // Duration is wall-clock time since the recording loop started; the header is patched with
        // the bytes counted up to this point.
        long durationMs = System.currentTimeMillis() - pttRecordStartedAt;
        File wav = pttRecordFile;
        pttRecordFile = null;
        int dataBytes = pttWavDataBytes;
        closePttWavOut();
        releasePttAudioRecord();
        maybeResumeMonitoringAfterCall();
        // A missing target or file, a clip under 500 bytes, or no room sends nothing.
        if (TextUtils.isEmpty(target) || wav == null || !wav.exists() || wav.length() < 500 || room == null) {
            return;
        }
        try {
            patchWavHeader(wav, 16000, 1, 16, dataBytes);
        } catch (Exception ignored) {
        }
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        String roomId = room.id;
        String to = LansarelApi.normalizePhone(target);
        if (TextUtils.isEmpty(to)) to = target;
        final String toFinal = to;
        io.execute(() -> {
            try {
                Uri uri = Uri.fromFile(wav);
                String url = LansarelApi.uploadMediaFromUri(this, token, uri, wav.getName(), "audio/wav");
                LansarelApi.postRadioNannyBeaconVoice(this, token, roomId, toFinal, url, durationMs);
                ui.post(() -> Toast.makeText(this, R.string.radio_nanny_mic_sent, Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                ui.post(() -> Toast.makeText(this,
                        e.getMessage() != null ? e.getMessage() : "upload",
                        Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Posts a text invite for the room on io; errors are ignored.
     */
    private void sendTextInvitesToNannies() {
        if (room == null) return;
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        String roomId = room.id;
        io.execute(() -> {
            try {
                LansarelApi.postRadioNannyInvite(this, token, roomId, false);
                ui.post(() -> Toast.makeText(this, R.string.radio_nanny_invite_sent,
                        Toast.LENGTH_SHORT).show());
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Posts an image invite for the room on io; an error is shown as a toast.
     */
    private void sendImageInvitesToNannies() {
        if (room == null) return;
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        String roomId = room.id;
        io.execute(() -> {
            try {
                LansarelApi.postRadioNannyInvite(this, token, roomId, true);
                ui.post(() -> Toast.makeText(this, R.string.radio_nanny_invite_image_sent,
                        Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                ui.post(() -> Toast.makeText(this,
                        e.getMessage() != null ? e.getMessage() : "error",
                        Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Applies one observer poll. An ended duty returns to setup; otherwise room, badges,
     * threshold, tables, the level meter and text, the baby image, status and alarm state are
     * refreshed. Alert sound follows in three cases, and finally an automatic listen call starts
     * once while the screen is in front and not skipped.
     */
    private void applyObserverState(LansarelApi.RadioNannyRoom r) {
        boolean ended = !r.dutyActive || "ended".equals(r.status);
        if (ended) {
            handleDutyEnded();
            return;
        }
        room = r;
        RadioNannySession.setConnectedObservers(r.connectedObservers);
        syncThresholdFromServer(r.threshold);
        renderHistoryTables(r);
        levelView.pushLevel(r.level);
        applyObserverBeaconVoice(r);
        levelText.setText(getString(R.string.radio_nanny_level_fmt, r.level, r.threshold)
                + (r.alarming ? "  · ТРЕВОГА" : ""));
        // The baby shows crying while the beacon is alarming or while this nanny still owes an
        // acknowledgement.
        boolean crying = r.alarming || r.needsMyAck;
        setBabyHeroMood(crying, true);
        statusTv.setText(crying ? R.string.radio_nanny_alarm : R.string.radio_nanny_observer_waiting);
        updateAlarmUi(r);

        String previewUrl = r.lastAlertPreviewMediaUrl;
        String fullUrl = r.lastAlertMediaUrl;
        // Case 1, a newer alert time: ring, overlay and toast only if the alert brings a URL not
        // yet played or needs this nanny's ack. A newer alert with neither leaves lastSeenAlertAt
        // unchanged, so a later poll that adds a URL still counts as new.
        boolean isNewAlert = r.lastAlertAt > lastSeenAlertAt;
        boolean hasNewPreview = !TextUtils.isEmpty(previewUrl) && !previewUrl.equals(lastSeenPreviewUrl);
        boolean hasNewFull = !TextUtils.isEmpty(fullUrl) && !fullUrl.equals(lastSeenFullAlertUrl);

        if (isNewAlert) {
            boolean hasAudio = hasNewPreview || hasNewFull;
            if (hasAudio || r.needsMyAck) {
                lastSeenAlertAt = Math.max(lastSeenAlertAt, r.lastAlertAt);
                startAlarmRingLoop();
                if (alarmOverlay != null) alarmOverlay.setVisibility(View.VISIBLE);
                Toast.makeText(this, R.string.radio_nanny_new_alert, Toast.LENGTH_LONG).show();
                if (hasNewPreview) lastSeenPreviewUrl = previewUrl;
                if (hasNewFull) lastSeenFullAlertUrl = fullUrl;
                if (hasAudio) {
                    RadioNannyAlertAudioPlayer.playAlertSequence(this, previewUrl, fullUrl);
                }
            }
        } else if (hasNewPreview || hasNewFull) {
            // Case 2, the same alert time but a URL not yet played, as when the full clip arrives
            // after the preview: ring and play again, without the toast.
            if (hasNewPreview) lastSeenPreviewUrl = previewUrl;
            if (hasNewFull) lastSeenFullAlertUrl = fullUrl;
            startAlarmRingLoop();
            if (alarmOverlay != null) alarmOverlay.setVisibility(View.VISIBLE);
            RadioNannyAlertAudioPlayer.playAlertSequence(this, previewUrl, fullUrl);
        } else if (r.needsMyAck) {
            // Case 3, nothing new but still unacknowledged: keep the overlay; startAlarmRingLoop
            // returns early when the loop is already running.
            startAlarmRingLoop();
            if (alarmOverlay != null) alarmOverlay.setVisibility(View.VISIBLE);
        }

        // Runs on each poll but starts a call only while the screen is in front, the listen is not
        // skipped and none was started yet.
        if (!skipAutoListen && !autoListenStarted && RadioNannySession.uiForeground) {
            ensureBabyListen();
        }
    }

    /**
     * The beacon never rings and always clears the session ack flag. An observer with an ack due
     * raises the flag, shows the alarm status and crying image, and starts the ring; otherwise
     * ring and overlay stop and the image follows the beacon's alarming flag.
     */
    private void updateAlarmUi(LansarelApi.RadioNannyRoom r) {
        if (iAmBeacon) {
            alarmOverlay.setVisibility(View.GONE);
            stopAlarmRingLoop();
            RadioNannySession.setAlarmNeedsAck(false);
            return;
        }
        if (r.needsMyAck) {
            RadioNannySession.setAlarmNeedsAck(true);
            statusTv.setText(R.string.radio_nanny_alarm);
            setBabyHeroMood(true, true);
            if (alarmOverlay != null) alarmOverlay.setVisibility(View.VISIBLE);
            startAlarmRingLoop();
        } else {
            RadioNannySession.setAlarmNeedsAck(false);
            if (alarmOverlay != null) alarmOverlay.setVisibility(View.GONE);
            stopAlarmRingLoop();
            setBabyHeroMood(r.alarming, true);
            if (statusTv != null && !r.alarming) {
                statusTv.setText(R.string.radio_nanny_observer_waiting);
            }
        }
    }

    /**
     * Acknowledges only room.activeAlertId, without a toast on either outcome; failures are
     * ignored.
     */
    private void ackActiveAlertQuiet() {
        if (room == null) return;
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        String roomId = room.id;
        String alertId = room.activeAlertId;
        io.execute(() -> {
            try {
                LansarelApi.RadioNannyRoom updated = LansarelApi.postRadioNannyAckAlert(
                        this, token, roomId, alertId);
                ui.post(() -> {
                    room = updated;
                    RadioNannySession.setAlarmNeedsAck(false);
                    stopAlarmRingLoop();
                    if (alarmOverlay != null) alarmOverlay.setVisibility(View.GONE);
                    updateAlarmUi(updated);
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Plays at once and schedules the loop. A second call while active does nothing, so repeated
     * polls never add loops.
     */
    private void startAlarmRingLoop() {
        if (alarmRingActive) return;
        alarmRingActive = true;
        playAlarmRingOnce();
        ui.postDelayed(alarmRingLoop, ALARM_RING_INTERVAL_MS);
    }

    /**
     * Clears the flag, drops a pending replay and stops the sound that is playing.
     */
    private void stopAlarmRingLoop() {
        alarmRingActive = false;
        ui.removeCallbacks(alarmRingLoop);
        if (alarmRingtone != null) {
            try {
                alarmRingtone.stop();
            } catch (Exception ignored) {
            }
            alarmRingtone = null;
        }
    }

    /**
     * Stops the previous ringtone before each play, so rings never overlap.
     */
    private void playAlarmRingOnce() {
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // Falls back to the notification sound when no default alarm sound is set.
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (alarmRingtone != null) {
                try {
                    alarmRingtone.stop();
                } catch (Exception ignored) {
                }
                alarmRingtone = null;
            }
            alarmRingtone = RingtoneManager.getRingtone(this, uri);
            if (alarmRingtone == null) return;
            // Alarm usage plays the ring on the alarm volume instead of the ringer or media
            // volume.
            alarmRingtone.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            alarmRingtone.play();
        } catch (Exception ignored) {
        }
    }

    /**
     * Acknowledges every alert waiting for this nanny (an empty id). Ring, playback and overlay are
     * cleared only on success.
     */
    private void ackActiveAlert() {
        if (room == null) return;
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        String roomId = room.id;
        io.execute(() -> {
            try {
                LansarelApi.RadioNannyRoom updated = LansarelApi.postRadioNannyAckAlert(
                        this, token, roomId, "");
                ui.post(() -> {
                    room = updated;
                    RadioNannySession.setAlarmNeedsAck(false);
                    stopAlarmRingLoop();
                    if (alertPlayer != null) {
                        try {
                            alertPlayer.stop();
                            alertPlayer.release();
                        } catch (Exception ignored) {
                        }
                        alertPlayer = null;
                    }
                    if (alarmOverlay != null) alarmOverlay.setVisibility(View.GONE);
                    updateAlarmUi(updated);
                    Toast.makeText(this, R.string.radio_nanny_running, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                ui.post(() -> Toast.makeText(this,
                        e.getMessage() != null ? e.getMessage() : "error",
                        Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Beacon only, not after duty ended. Ensures the service runs, gives the engine the room
     * threshold (35 without a room), and routes its level callbacks to the UI thread, where they
     * update meter, text and baby image unless duty has ended.
     */
    private void startMonitoring() {
        if (!iAmBeacon || dutyEndedOnBeacon) return;
        RadioNannyBeaconService.start(this);
        int thr = room != null ? room.threshold : 35;
        RadioNannyBeaconEngine engine = RadioNannyBeaconEngine.get();
        // The threshold and listener are refreshed on every call, so a running engine picks up the
        // current threshold even though start is skipped.
        engine.refreshThreshold(thr);
        engine.setLevelListener((level, threshold, recording) -> ui.post(() -> {
            if (dutyEndedOnBeacon) return;
            levelView.pushLevel(level);
            levelText.setText(getString(R.string.radio_nanny_level_fmt, level, threshold)
                    + (recording ? "  · запись…" : ""));
            setBabyHeroMood(recording, true);
            statusTv.setText(recording ? R.string.radio_nanny_baby_crying : R.string.radio_nanny_baby_calm);
        }));
        // The engine is started only when it is not running, so repeated calls do not start a
        // second capture.
        if (!engine.isRunning()) {
            engine.start(this);
        }
        monitoring.set(true);
    }

    /**
     * Blocking capture loop. It reads 16 kHz mono PCM while monitoring is on and no call holds the
     * mic, appends samples to the open clip, computes a 0–100 level, and drives clip start,
     * preview, segment split and stop from the timing constants. The finally block releases the
     * recorder and clears monitoring on every exit.
     */
    private void monitorLoop() {
        int sampleRate = 16000;
        int minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBuf <= 0) minBuf = sampleRate;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            monitoring.set(false);
            return;
        }
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, sampleRate));
            audioRecord.startRecording();
            short[] buf = new short[Math.max(512, minBuf / 2)];
            // Also ends when a call raises the session flag, with no separate stop call.
            while (monitoring.get() && audioRecord != null && !RadioNannySession.micPausedForCall) {
                int n = audioRecord.read(buf, 0, buf.length);
                if (n <= 0) continue;

                // Samples reach the clip before the level check, so the buffer that crosses a
                // limit is still in the file.
                if (recording && wavOut != null) {
                    byte[] bytes = new byte[n * 2];
                    for (int i = 0; i < n; i++) {
                        bytes[i * 2] = (byte) (buf[i] & 0xff);
                        bytes[i * 2 + 1] = (byte) ((buf[i] >> 8) & 0xff);
                    }
                    try {
                        wavOut.write(bytes);
                        wavDataBytes += bytes.length;
                    } catch (Exception ignored) {
                    }
                }

                // The level is the RMS of the buffer scaled so an RMS of 4000 reads 100, clamped
                // to 0–100. Example: an RMS of 1400 gives 35, the default threshold.
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    double v = buf[i];
                    sum += v * v;
                }
                int level = (int) Math.min(100, Math.max(0,
                        Math.sqrt(sum / n) / 4000.0 * 100.0));

                int threshold = room != null ? room.threshold : 35;
                long now = System.currentTimeMillis();
                boolean isLoud = level >= threshold;

                // Loud buffer: remember when loudness began and reset the quiet timer. A clip
                // opens once loud buffers have lasted LOUD_START_MS, for example loud from 0 ms
                // opens at the first buffer at or past 500 ms.
                if (isLoud) {
                    if (loudSince == 0) loudSince = now;
                    quietSince = 0;
                    if (!recording && now - loudSince >= LOUD_START_MS) {
                        startRecordingClip();
                    }
                    if (recording) {
                        peakWhileRecording = Math.max(peakWhileRecording, level);
                        long segMs = now - recordStartedAt;
                        // The preview goes out once per segment, on the first loud buffer at or
                        // past 15 s.
                        if (!previewSent && segMs >= PREVIEW_MS) {
                            previewSent = true;
                            sendAlertPreviewAsync();
                        }
                        // At 180 s the segment is closed and uploaded, and with continueRecording
                        // true a new clip opens straight away.
                        if (segMs >= MAX_RECORD_MS) {
                            finishSegmentAndMaybeContinue(true);
                        }
                    }
                } else {
                    // Quiet buffer: any quiet buffer resets the loud timer, so a clip needs 500 ms
                    // with no dip.
                    loudSince = 0;
                    if (recording) {
                        if (quietSince == 0) quietSince = now;
                        // A recording ends after 3000 ms of uninterrupted quiet; a loud buffer in
                        // between resets the quiet timer.
                        if (now - quietSince >= QUIET_STOP_MS) {
                            finishSegmentAndMaybeContinue(false);
                        }
                    }
                }

                boolean recLabel = recording || (isLoud && now - loudSince >= LOUD_START_MS);
                int finalLevel = level;
                boolean finalRec = recLabel;
                int finalThreshold = threshold;
                ui.post(() -> {
                    if (dutyEndedOnBeacon) return;
                    levelView.pushLevel(finalLevel);
                    levelText.setText(getString(R.string.radio_nanny_level_fmt, finalLevel, finalThreshold)
                            + (finalRec ? "  · запись…" : ""));
                    setBabyHeroMood(finalRec, true);
                    statusTv.setText(finalRec ? R.string.radio_nanny_baby_crying
                            : R.string.radio_nanny_baby_calm);
                });

                // Level posts are throttled: a new post once more than 900 ms have passed or the
                // level moved by 4 or more. Example: 40 then 43 within 300 ms posts nothing; 40
                // then 44 posts.
                boolean shouldPublishLevel = (now - lastLevelPostAt > 900)
                        || Math.abs(level - lastPostedLevel) >= 4;
                if (shouldPublishLevel) {
                    lastLevelPostAt = now;
                    lastPostedLevel = level;
                    postLevelAsync(level, finalRec);
                }
            }
        } catch (Exception e) {
            ui.post(() -> Toast.makeText(this, e.getMessage() != null ? e.getMessage() : "mic",
                    Toast.LENGTH_SHORT).show());
        } finally {
            releaseAudioRecord();
            monitoring.set(false);
        }
    }

    /**
     * Posts on io; the threshold in the reply is synced back, so a change made by an observer
     * reaches the beacon here as well as through polling.
     */
    private void postLevelAsync(int level, boolean crying) {
        if (room == null) return;
        String token = SessionPrefs.getToken(this);
        String roomId = room.id;
        io.execute(() -> {
            try {
                LansarelApi.RadioNannyRoom updated = LansarelApi.postRadioNannyLevel(
                        this, token, roomId, level, crying);
                ui.post(() -> syncThresholdFromServer(updated.threshold));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Opens a new cry WAV with a header holding zero sizes, resets the per-segment state and
     * reports the alert start. A failure leaves recording off and the stream closed.
     */
    private void startRecordingClip() {
        if (recording) return;
        try {
            File dir = new File(getCacheDir(), "radio_nanny");
            if (!dir.exists()) dir.mkdirs();
            recordFile = new File(dir, "cry_" + System.currentTimeMillis() + ".wav");
            wavOut = new FileOutputStream(recordFile);
            writeWavHeader(wavOut, 16000, 1, 16, 0);
            wavDataBytes = 0;
            recording = true;
            previewSent = false;
            currentAlertId = null;
            recordStartedAt = System.currentTimeMillis();
            int thr = room != null ? room.threshold : 35;
            // Seeds the peak with the threshold in force at the start.
            peakWhileRecording = thr;
            postAlertStartAsync(recordStartedAt, thr);
        } catch (Exception e) {
            recording = false;
            closeWavOut();
        }
    }

    /**
     * Two steps on alertIo: a "start" post that returns the alert id and an updated room, then a
     * generated image uploaded and attached as "preview". A failed start shows an error and skips
     * the image; a failed image is ignored.
     */
    private void postAlertStartAsync(long startedAt, int threshold) {
        if (room == null) return;
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        String roomId = room.id;
        alertIo.execute(() -> {
            try {
                LansarelApi.RadioNannyAlertPostResult result = LansarelApi.postRadioNannyAlert(
                        this, token, roomId, "start", null,
                        null, null, null,
                        startedAt, 0L, threshold);
                currentAlertId = result.alertId;
                if (result.room != null) {
                    LansarelApi.RadioNannyRoom updated = result.room;
                    ui.post(() -> {
                        room = updated;
                        renderHistoryTables(updated);
                        Toast.makeText(this, R.string.radio_nanny_alert_started, Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (Exception e) {
                ui.post(() -> Toast.makeText(this,
                        e.getMessage() != null ? e.getMessage() : "alert",
                        Toast.LENGTH_LONG).show());
                return;
            }
            // The image step runs after the id was stored, so it is attached to the alert the
            // start post created.
            try {
                File png = RadioNannyAlertHelper.createAlertImageFile(this, startedAt);
                Uri imgUri = Uri.fromFile(png);
                String imgUrl = LansarelApi.uploadMediaFromUri(this, token, imgUri, png.getName(), "image/png");
                LansarelApi.postRadioNannyAlert(this, token, roomId, "preview", currentAlertId,
                        null, null, imgUrl, startedAt, 0L, threshold);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Captures the file, byte count, alert id and peak now, then on alertIo asks
     * RadioNannyAlertHelper for a 15-second preview from the partial file, uploads it and posts it
     * as "preview". The file keeps growing meanwhile; only the captured length is used.
     */
    private void sendAlertPreviewAsync() {
        if (room == null || recordFile == null) return;
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        File wav = recordFile;
        int dataBytes = wavDataBytes;
        String roomId = room.id;
        String alertId = currentAlertId;
        int peak = peakWhileRecording;
        try {
            // Flushing first puts the bytes counted in dataBytes on disk before the helper reads
            // the file.
            wavOut.flush();
        } catch (Exception ignored) {
        }
        alertIo.execute(() -> {
            try {
                File preview = RadioNannyAlertHelper.trimWavPreviewFromPartial(
                        wav, dataBytes, (int) (PREVIEW_MS / 1000));
                Uri previewUri = Uri.fromFile(preview);
                String audioUrl = LansarelApi.uploadMediaFromUri(this, token, previewUri,
                        preview.getName(), "audio/wav");
                LansarelApi.RadioNannyAlertPostResult result = LansarelApi.postRadioNannyAlert(
                        this, token, roomId, "preview", alertId,
                        null, audioUrl, null,
                        System.currentTimeMillis(), 0L, peak);
                if (!TextUtils.isEmpty(result.alertId)) {
                    currentAlertId = result.alertId;
                }
                if (result.room != null) {
                    LansarelApi.RadioNannyRoom updated = result.room;
                    ui.post(() -> {
                        room = updated;
                        renderHistoryTables(updated);
                    });
                }
            } catch (Exception e) {
                ui.post(() -> Toast.makeText(this,
                        e.getMessage() != null ? e.getMessage() : "preview",
                        Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Closes the current clip and patches its header with the final length, then posts it on
     * alertIo. With continueRecording a new clip opens right after, also when the old file was too
     * small or could not be sent.
     */
    private void finishSegmentAndMaybeContinue(boolean continueRecording) {
        if (!recording) return;
        recording = false;
        long durationMs = System.currentTimeMillis() - recordStartedAt;
        File file = recordFile;
        int peak = peakWhileRecording;
        int dataBytes = wavDataBytes;
        // A preview is still owed when none went out during the segment; previewSent is then set
        // so the closed segment cannot send another one.
        boolean needPreview = !previewSent;
        previewSent = true;
        String alertId = currentAlertId;
        closeWavOut();
        if (file != null && file.exists()) {
            try {
                patchWavHeader(file, 16000, 1, 16, dataBytes);
            } catch (Exception ignored) {
            }
        }
        // Under 500 bytes is little more than the 44-byte header, so nothing is sent.
        if (file == null || !file.exists() || file.length() < 500) {
            if (continueRecording && monitoring.get() && !dutyEndedOnBeacon) startRecordingClip();
            return;
        }
        String token = SessionPrefs.getToken(this);
        if (room == null || TextUtils.isEmpty(token)) {
            if (continueRecording && monitoring.get() && !dutyEndedOnBeacon) startRecordingClip();
            return;
        }
        String roomId = room.id;
        alertIo.execute(() -> {
            try {
                String previewUrl = null;
                String resolvedAlertId = alertId;
                // Example: a 9 s segment uploads one trimmed file and posts it as "preview" and
                // again as "full"; a 180 s segment already sent its preview at 15 s and goes
                // straight to the full upload.
                if (needPreview || durationMs < PREVIEW_MS) {
                    File preview = RadioNannyAlertHelper.trimWavPreviewFromPartial(
                            file, dataBytes, (int) (PREVIEW_MS / 1000));
                    previewUrl = LansarelApi.uploadMediaFromUri(this, token, Uri.fromFile(preview),
                            preview.getName(), "audio/wav");
                    LansarelApi.RadioNannyAlertPostResult pr = LansarelApi.postRadioNannyAlert(
                            this, token, roomId, "preview", alertId, null, previewUrl, null,
                            System.currentTimeMillis(), 0L, peak);
                    if (!TextUtils.isEmpty(pr.alertId)) resolvedAlertId = pr.alertId;
                }
                // Short segments reuse the preview URL as the full clip, so nothing larger is
                // uploaded for them.
                if (durationMs < PREVIEW_MS) {
                    LansarelApi.RadioNannyAlertPostResult result = LansarelApi.postRadioNannyAlert(
                            this, token, roomId, "full", resolvedAlertId, previewUrl != null ? previewUrl : "",
                            previewUrl, null, System.currentTimeMillis(), durationMs, peak);
                    if (result.room != null) {
                        LansarelApi.RadioNannyRoom updated = result.room;
                        ui.post(() -> {
                            room = updated;
                            renderHistoryTables(updated);
                            Toast.makeText(this, R.string.radio_nanny_alert_sent, Toast.LENGTH_SHORT).show();
                        });
                    }
                    return;
                }
                uploadAndPostFull(token, roomId, resolvedAlertId, file, dataBytes, durationMs, peak);
            } catch (Exception e) {
                ui.post(() -> Toast.makeText(this,
                        e.getMessage() != null ? e.getMessage() : "upload",
                        Toast.LENGTH_LONG).show());
            }
        });
        // The new clip opens on the calling thread before the upload finishes, so capture goes on
        // while the old segment uploads.
        if (continueRecording && monitoring.get() && !dutyEndedOnBeacon) {
            startRecordingClip();
        }
    }

    /**
     * Copies the clip, with the given data length, into a separate WAV, uploads it and posts it as
     * "full" with duration and peak. Exceptions go back to the caller's catch, which shows them.
     */
    private void uploadAndPostFull(String token, String roomId, String alertId, File wav,
                                   int dataBytes, long durationMs, int peak) throws Exception {
        File fullWav = RadioNannyAlertHelper.copyWavWithLength(wav, dataBytes);
        Uri uri = Uri.fromFile(fullWav);
        String audioUrl = LansarelApi.uploadMediaFromUri(this, token, uri, fullWav.getName(), "audio/wav");
        LansarelApi.RadioNannyAlertPostResult result = LansarelApi.postRadioNannyAlert(
                this, token, roomId, "full", alertId, audioUrl, null, null,
                System.currentTimeMillis(), durationMs, peak);
        if (result.room != null) {
            LansarelApi.RadioNannyRoom updated = result.room;
            ui.post(() -> {
                room = updated;
                renderHistoryTables(updated);
                Toast.makeText(this, R.string.radio_nanny_alert_sent, Toast.LENGTH_SHORT).show();
            });
        }
    }

    private void stopRecordingAndSend() {
        finishSegmentAndMaybeContinue(false);
    }

    /**
     * getAndSet keeps a second start from queueing another loop while one is pending or running.
     */
    private void startPttRecording() {
        if (pttRecording.getAndSet(true)) return;
        io.execute(this::pttRecordLoop);
    }

    /**
     * Runs on io. Creates a ptt WAV and records until the button is released or 60 s pass. Because
     * io runs one task at a time, the loop can start late, and it returns at once if the button
     * was released meanwhile.
     */
    private void pttRecordLoop() {
        int sampleRate = 16000;
        int minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBuf <= 0) minBuf = sampleRate;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            pttRecording.set(false);
            return;
        }
        // Checked after the permission test, in case the release came before the task ran.
        if (!pttRecording.get() || !pttActive) {
            return;
        }
        try {
            File dir = new File(getCacheDir(), "radio_nanny");
            if (!dir.exists()) dir.mkdirs();
            pttRecordFile = new File(dir, "ptt_" + System.currentTimeMillis() + ".wav");
            pttWavOut = new FileOutputStream(pttRecordFile);
            writeWavHeader(pttWavOut, sampleRate, 1, 16, 0);
            pttWavDataBytes = 0;
            pttRecordStartedAt = System.currentTimeMillis();
            pttAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuf, sampleRate));
            pttAudioRecord.startRecording();
            short[] buf = new short[Math.max(512, minBuf / 2)];
            // Caps a held push-to-talk clip at one minute.
            long maxMs = 60_000L;
            while (pttRecording.get() && pttActive) {
                AudioRecord rec = pttAudioRecord;
                if (rec == null) break;
                int n = rec.read(buf, 0, buf.length);
                if (n <= 0) continue;
                if (pttWavOut != null) {
                    byte[] bytes = new byte[n * 2];
                    for (int i = 0; i < n; i++) {
                        bytes[i * 2] = (byte) (buf[i] & 0xff);
                        bytes[i * 2 + 1] = (byte) ((buf[i] >> 8) & 0xff);
                    }
                    pttWavOut.write(bytes);
                    pttWavDataBytes += bytes.length;
                }
                // After 60 s the loop ends while the button may still be held; the stream is then
                // left open for stopPttRecordingAndSend to close.
                if (System.currentTimeMillis() - pttRecordStartedAt >= maxMs) {
                    break;
                }
            }
        } catch (Exception ignored) {
        } finally {
            releasePttAudioRecord();
            if (!pttActive) closePttWavOut();
            pttRecording.set(false);
        }
    }

    /**
     * Called on release. Stops the loop, takes the file and byte count, closes the stream and
     * recorder, patches the header and uploads the clip on io as nanny voice.
     */
    private void stopPttRecordingAndSend() {
        pttRecording.set(false);
        pttActive = false;
        long durationMs = System.currentTimeMillis() - pttRecordStartedAt;
        File wav = pttRecordFile;
        pttRecordFile = null;
        int dataBytes = pttWavDataBytes;
        closePttWavOut();
        releasePttAudioRecord();
        // A missing file, a clip under 500 bytes, or no room sends nothing.
        if (wav == null || !wav.exists() || wav.length() < 500 || room == null) {
            return;
        }
        try {
            patchWavHeader(wav, 16000, 1, 16, dataBytes);
        } catch (Exception ignored) {
        }
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        String roomId = room.id;
        io.execute(() -> {
            try {
                Uri uri = Uri.fromFile(wav);
                String url = LansarelApi.uploadMediaFromUri(this, token, uri, wav.getName(), "audio/wav");
                LansarelApi.postRadioNannyNannyVoice(this, token, roomId, url, durationMs);
                ui.post(() -> Toast.makeText(this, R.string.radio_nanny_ptt_sent, Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                ui.post(() -> Toast.makeText(this,
                        e.getMessage() != null ? e.getMessage() : "upload",
                        Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void closePttWavOut() {
        try {
            if (pttWavOut != null) pttWavOut.close();
        } catch (Exception ignored) {
        }
        pttWavOut = null;
    }

    private void releasePttAudioRecord() {
        try {
            if (pttAudioRecord != null) {
                pttAudioRecord.stop();
                pttAudioRecord.release();
            }
        } catch (Exception ignored) {
        }
        pttAudioRecord = null;
    }

    /**
     * Writes the standard 44-byte little-endian PCM WAV header: RIFF size 36 + data length, a
     * 16-byte fmt chunk with format 1, channels, rate, byte rate and block align, then the data
     * size.
     */
    private static void writeWavHeader(FileOutputStream out, int sampleRate, int channels,
                                       int bitsPerSample, int dataLen) throws Exception {
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes());
        // 36 covers the header bytes after this field up to the data; callers pass 0 and patch it
        // later.
        h.putInt(36 + dataLen);
        h.put("WAVE".getBytes());
        h.put("fmt ".getBytes());
        h.putInt(16);
        h.putShort((short) 1);
        h.putShort((short) channels);
        h.putInt(sampleRate);
        h.putInt(byteRate);
        // Block align: for mono 16-bit it is 2, and byte rate is 16000 × 2 = 32000.
        h.putShort((short) (channels * bitsPerSample / 8));
        h.putShort((short) bitsPerSample);
        h.put("data".getBytes());
        h.putInt(dataLen);
        out.write(h.array());
    }

    /**
     * Rewrites only the two size fields, at offsets 4 and 40.
     */
    private static void patchWavHeader(File wav, int sampleRate, int channels, int bitsPerSample, int dataLen)
            throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(wav, "rw")) {
            raf.seek(4);
            // RandomAccessFile writes big-endian, so reverseBytes stores the sizes little-endian.
            // Example: 320000 data bytes put 320036 at offset 4.
            raf.writeInt(Integer.reverseBytes(36 + dataLen));
            raf.seek(40);
            raf.writeInt(Integer.reverseBytes(dataLen));
        }
    }

    /**
     * Package-private wrappers over the private header helpers, for other classes in this package.
     */
    static void writeWavHeaderStatic(FileOutputStream out, int sampleRate, int channels,
                                     int bitsPerSample, int dataLen) throws Exception {
        writeWavHeader(out, sampleRate, channels, bitsPerSample, dataLen);
    }

    static void patchWavHeaderStatic(File wav, int sampleRate, int channels, int bitsPerSample, int dataLen)
            throws Exception {
        patchWavHeader(wav, sampleRate, channels, bitsPerSample, dataLen);
    }

    private void closeWavOut() {
        try {
            if (wavOut != null) wavOut.close();
        } catch (Exception ignored) {
        }
        wavOut = null;
    }

    /**
     * Starts an outgoing call to the beacon's phone and, on io, refreshes ICE settings and tells
     * the server whether this is a listen or a talk session. The call starts at once and does not
     * wait for that request.
     */
    private void startLiveCall(boolean talkBack) {
        if (room == null || TextUtils.isEmpty(room.beaconPhone)) return;
        String token = SessionPrefs.getToken(this);
        String uiMode = talkBack ? "talk" : "listen";
        ensureWebRtcHold();
        if (iAmBeacon) {
            // When the beacon itself starts the call, monitoring pauses so the call can use the
            // mic.
            pauseMonitoringForCall();
        }
        String beacon = LansarelApi.normalizePhone(room.beaconPhone);
        if (TextUtils.isEmpty(beacon)) beacon = room.beaconPhone;
        final String target = beacon;
        io.execute(() -> {
            WebRtcIceConfig.refreshFromServerBackground(this);
            try {
                LansarelApi.postRadioNannyListenRequest(this, token, room.id, uiMode);
            } catch (Exception ignored) {
            }
        });
        VoiceCallActivity.startOutgoing(this, target, UUID.randomUUID().toString());
        Toast.makeText(this,
                talkBack ? R.string.radio_nanny_talk_hint : R.string.radio_nanny_listen_hint,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Needs a full clip URL. When a preview exists it plays first and the full clip follows when
     * it completes.
     */
    private void playLastAlert() {
        if (room == null || TextUtils.isEmpty(room.lastAlertMediaUrl)) {
            Toast.makeText(this, R.string.radio_nanny_no_alert, Toast.LENGTH_SHORT).show();
            return;
        }
        // The chained playback reads room when the preview completes, so it plays the full URL
        // current at that time.
        if (!TextUtils.isEmpty(room.lastAlertPreviewMediaUrl)) {
            playMediaUrlThen(room.lastAlertPreviewMediaUrl, () -> playMediaUrl(room.lastAlertMediaUrl));
        } else {
            playMediaUrl(room.lastAlertMediaUrl);
        }
    }

    private void playMediaUrl(String mediaUrlOrPath) {
        playMediaUrlThen(mediaUrlOrPath, null);
    }

    /**
     * Replaces any clip that is playing and runs afterPlay on completion.
     */
    private void playMediaUrlThen(String mediaUrlOrPath, @Nullable Runnable afterPlay) {
        try {
            if (alertPlayer != null) {
                alertPlayer.release();
                alertPlayer = null;
            }
            String url = LansarelApi.absoluteUrl(this, mediaUrlOrPath);
            alertPlayer = new MediaPlayer();
            alertPlayer.setDataSource(url);
            alertPlayer.setOnPreparedListener(MediaPlayer::start);
            alertPlayer.setOnCompletionListener(mp -> {
                mp.release();
                if (alertPlayer == mp) {
                    alertPlayer = null;
                }
                if (afterPlay != null) {
                    afterPlay.run();
                }
            });
            alertPlayer.prepareAsync();
        } catch (Exception e) {
            // If setup fails, afterPlay still runs, so a bad preview URL falls through to the full
            // clip before the error toast.
            if (afterPlay != null) {
                afterPlay.run();
            }
            Toast.makeText(this, e.getMessage() != null ? e.getMessage() : "play",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hold taken from WebRtcSignalingCoordinator; non-null means acquire was called and release is
     * still owed.
     */
    @Nullable
    private WebRtcSignalingCoordinator webrtcHold;

    /**
     * One acquire per hold, and none without a login token.
     */
    private void ensureWebRtcHold() {
        if (webrtcHold != null) return;
        if (TextUtils.isEmpty(SessionPrefs.getToken(this))) return;
        webrtcHold = WebRtcSignalingCoordinator.get(this);
        webrtcHold.acquire();
    }

    private void releaseWebRtcHold() {
        if (webrtcHold != null) {
            webrtcHold.release();
            webrtcHold = null;
        }
    }

    /**
     * Full teardown back to setup: stops the engine, tickers, polls, recorders, alarm, service and
     * wake lock, clears saved links and the session, and resets room, role and flags.
     */
    private void stopSession() {
        monitoring.set(false);
        stopUptimeTicker();
        showUptimeButton(false);
        // The level listener is detached before the engine stops, so no late callback updates the
        // screen after teardown.
        RadioNannyBeaconEngine.get().setLevelListener(null);
        RadioNannyBeaconEngine.get().stop();
        stopRequestCountdown();
        releaseWebRtcHold();
        ui.removeCallbacks(pollObserver);
        ui.removeCallbacks(pollBeacon);
        pttRecording.set(false);
        releasePttAudioRecord();
        closePttWavOut();
        stopAlarmRingLoop();
        stopBabyTwitch();
        if (recording) {
            recording = false;
            closeWavOut();
        }
        releaseAudioRecord();
        RadioNannyBeaconService.stop(this);
        RadioNannyPrefs.clearBeaconLink(this);
        RadioNannyPrefs.clearObserverLink(this);
        RadioNannyPrefs.clearSessionStartedAt(this);
        RadioNannySession.clear();
        releaseWakeLock();
        if (alertPlayer != null) {
            alertPlayer.release();
            alertPlayer = null;
        }
        autoListenStarted = false;
        pttActive = false;
        // Clearing room makes the pollers, button handlers and posts that check for a room do
        // nothing from here on.
        room = null;
        iAmBeacon = false;
        dutyEndedOnBeacon = false;
        explicitUserDisconnect = false;
        if (alarmOverlay != null) alarmOverlay.setVisibility(View.GONE);
        if (inviteActions != null) inviteActions.setVisibility(View.GONE);
        if (beaconNanniesBlock != null) beaconNanniesBlock.setVisibility(View.GONE);
        liveBlock.setVisibility(View.GONE);
        setupBlock.setVisibility(View.VISIBLE);
        setBabyHeroMood(false, false);
        statusTv.setText(R.string.radio_nanny_setup_hint);
    }

    /**
     * Partial wake lock held by the beacon while on duty.
     */
    private android.os.PowerManager.WakeLock wakeLock;

    private void acquireWakeLock() {
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "lansarel:radio_nanny");
            // The six-hour timeout (6 × 60 × 60 × 1000 = 21 600 000 ms) lets the lock lapse on its
            // own if it is never released.
            wakeLock.acquire(6 * 60 * 60 * 1000L);
        } catch (Exception ignored) {
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {
        }
        wakeLock = null;
    }

    /**
     * Stops and releases the monitoring recorder and clears the field, even when stop throws.
     */
    private void releaseAudioRecord() {
        try {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
        } catch (Exception ignored) {
        }
        audioRecord = null;
    }

    /**
     * Keeps the new intent as the current one, so consumePendingAudioRequestExtra reads its
     * extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The skip flag keeps its old value when the new intent lacks the extra.
        setIntent(intent);
        if (intent != null) {
            skipAutoListen = intent.getBooleanExtra(EXTRA_SKIP_AUTO_LISTEN, skipAutoListen);
            String roomId = intent.getStringExtra(EXTRA_ROOM_ID);
            // A room id opens that room only when none is open; otherwise a pending snapshot
            // request in the intent is handled in the current room.
            if (!TextUtils.isEmpty(roomId) && room == null) {
                openExistingRoom(roomId.trim());
            } else {
                consumePendingAudioRequestExtra();
            }
        }
    }

    /**
     * Marks the screen as in front, lines monitoring up with the call flag, restarts the engine if
     * it stopped while duty is on, renews the call hold and ICE settings, and restarts the uptime
     * ticker for a live room.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RadioNannySession.uiForeground = true;
        // A call still holding the mic keeps monitoring paused; otherwise a recorded pause is
        // lifted.
        if (RadioNannySession.micPausedForCall) {
            pauseMonitoringForCall();
        } else {
            maybeResumeMonitoringAfterCall();
        }
        // Covers an engine that stopped while the screen was away without a recorded pause.
        if (iAmBeacon && !dutyEndedOnBeacon && !RadioNannySession.micPausedForCall
                && room != null && room.dutyActive && !RadioNannyBeaconEngine.get().isRunning()) {
            startMonitoring();
        }
        if (room != null && !TextUtils.isEmpty(SessionPrefs.getToken(this))) {
            ensureWebRtcHold();
            io.execute(() -> WebRtcIceConfig.refreshFromServerBackground(this));
        }
        if (room != null && liveBlock != null && liveBlock.getVisibility() == View.VISIBLE) {
            startUptimeTicker();
        }
    }

    /**
     * Stops audio from this screen; for a live room it starts the background service so the
     * session keeps running without the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        RadioNannySession.uiForeground = false;
        pauseVolumeTransmission();
        // The live block being visible is the test for an open live room.
        if (room != null && liveBlock != null && liveBlock.getVisibility() == View.VISIBLE) {
            RadioNannyBeaconService.start(this);
        }
    }

    /**
     * Three outcomes. A live room the user did not leave keeps running through the service, with
     * the screen's level listener detached. An explicit leave, or a room not shown live, gets the
     * full stopSession. With no room, only the listener is detached.
     */
    @Override
    protected void onDestroy() {
        RadioNannyMonitorBridge.unbind(this);
        stopUptimeTicker();
        if (!explicitUserDisconnect && room != null) {
            if (liveBlock != null && liveBlock.getVisibility() == View.VISIBLE) {
                pauseVolumeTransmission();
                RadioNannyBeaconService.start(this);
                RadioNannyBeaconEngine.get().setLevelListener(null);
            } else {
                stopSession();
            }
        } else if (explicitUserDisconnect) {
            stopSession();
        } else {
            RadioNannyBeaconEngine.get().setLevelListener(null);
        }
        ui.removeCallbacks(pollBeacon);
        ui.removeCallbacks(pollObserver);
        // Executors are shut down last; shutdownNow drops queued tasks and interrupts running
        // ones, so pending io results never reach this destroyed screen.
        io.shutdownNow();
        alertIo.shutdownNow();
        super.onDestroy();
    }
}
