/*
 * Runs a push-to-talk voice room screen. It joins or creates a room on the server, then polls the
 * room state through the main-thread handler and shows each other member as a row with a status
 * light. Holding the talk button records an AAC clip to the cache, which is uploaded and posted to
 * the room on the single network thread. Holding the call button only sets a calling flag on the
 * server. New clips from others are queued and played in order, but only while the background
 * listening service is not running. Network results are posted back to `main`, where the
 * `destroyed` and `leaving` flags stop late results from touching a finished screen.
 */
package com.lansarel.app;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkieTalkieActivity extends AppCompatActivity {

    /**
     * Intent extra naming the room to join. onCreate and onNewIntent trim it and also store it as
     * the last room.
     */
    public static final String EXTRA_ROOM_ID = "walkie_room_id";
    /**
     * Shared preferences file whose "room" key holds the last room id. saveLastRoom writes it and
     * clearLastRoom removes it, so a later launch without the extra rejoins that room.
     */
    private static final String PREFS = "lansarel_walkie";
    /** Intervalo entre sondagens do estado da sala: 1,4 s; 7 s quando se prefere a base pública da API. */
    private static final long POLL_MS = 1400L;
    private static final long POLL_MS_CELLULAR = 7000L;
    /**
     * Request code for the microphone permission. The press that triggers the request does not
     * start recording, so the user has to press again once the permission is granted.
     */
    private static final int REQ_MIC = 71;

    /**
     * All network calls run one at a time on this single thread, in the order they were submitted.
     * So a talking or calling flag set to true always reaches the server before the matching
     * false. After onDestroy calls shutdown, queued tasks still run but every later execute throws
     * RejectedExecutionException, which is why each submission catches it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Runs the poll loop and the delayed hints, and receives every UI update posted back from the
     * io thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private LinearLayout peersHost;
    private TextView status;
    private TextView ptt;
    private ImageButton callBtn;
    private TextView callWaves;
    private View ledTx;

    /**
     * Session token read in onCreate. The activity finishes at once when it is empty.
     */
    private String token = "";
    /**
     * Own phone, normalized so that it compares equal to the normalized phones of members and clip
     * senders.
     */
    private String me = "";
    private String roomId = "";
    /**
     * Recomputed on every applyRoom from the room's "host" field. It decides whether the peer
     * actions dialog offers kicking.
     */
    private boolean iAmHost;

    /**
     * Non-null only between a successful setup in startTalk and releaseRecorder.
     */
    private MediaRecorder recorder;
    private File recordFile;
    /**
     * True only after recorder.start() succeeded, until stopTalk. A failed start leaves it false,
     * so the matching release does nothing.
     */
    private boolean recording;
    private boolean calling;
    private TextView everywhereBtn;
    private MediaPlayer player;
    /**
     * elapsedRealtime at recording start, used by stopTalk to measure how long the button was
     * held.
     */
    private long recordStarted;

    /**
     * Clip ids already handled, so each clip is considered for playback at most once across polls.
     * Cleared when onNewIntent switches to another room.
     */
    private final Set<String> seenClipIds = new HashSet<>();
    /**
     * Phones seen as joined on an earlier pass. Used to toast only the change from not joined to
     * joined.
     */
    private final Set<String> knownJoined = new HashSet<>();
    /**
     * Absolute media URLs waiting for playback, consumed first in first out by playNext on the
     * main thread.
     */
    private final java.util.LinkedList<String> playQueue = new java.util.LinkedList<>();
    private boolean playing;
    /**
     * True until the first applyRoom finishes. While true, existing clips are marked seen without
     * being queued and joins are not toasted, so opening a room does not replay its history.
     * onNewIntent resets it when the room changes.
     */
    private boolean firstPoll = true;

    /**
     * Set once, by leaveAndClose or onForcedOut. It stops the poll loop, startListen, kicking and
     * boosting.
     */
    private boolean leaving;
    /**
     * Set first in onDestroy. Every callback posted from the io thread checks it before touching
     * views.
     */
    private boolean destroyed;

    /**
     * Synchronized because sendInvites reads and adds on the io thread while kickMember removes on
     * the main thread. It holds phones already sent a chat invite during this screen's life, and
     * sendInvites skips them.
     */
    private final Set<String> invitedPhones = Collections.synchronizedSet(new HashSet<>());

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. The picker returns comma-separated phones under
     * "lansarel_result_comma". A cancelled pick or a result without data does nothing.
     */
    private final ActivityResultLauncher<Intent> pickPeople =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                if (r.getResultCode() != RESULT_OK || r.getData() == null) {
                    return;
                }
                String csv = r.getData().getStringExtra("lansarel_result_comma");
                invitePhones(LansarelFavoritesPrefs.parseCommaPhones(csv));
            });

    /**
     * Each run queues one room fetch and reschedules itself. It stops rescheduling once the screen
     * is destroyed or leaving, or when there is no room. Callers remove it before posting, so only
     * one chain runs. The fetch is only queued on io, so on a slow server fetches wait behind one
     * another instead of overlapping.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (destroyed || leaving || TextUtils.isEmpty(roomId)) {
                return;
            }
            // Not quiet, so clips new since the last pass get queued and played.
            refreshRoom(false);
            main.postDelayed(this, pollDelayMs());
        }
    };

    /** Sondagem mais lenta quando se deve preferir a base pública da API. */
    private long pollDelayMs() {
        // Any error from the check, caught as Throwable, falls back to the faster 1400 ms
        // interval.
        try {
            if (LansarelApi.shouldPreferPublicApiBase(this)) {
                return POLL_MS_CELLULAR;
            }
        } catch (Throwable ignored) {
        }
        return POLL_MS;
    }

    /**
     * Posted 550 ms after the talk button goes down and removed on release. A press held at least
     * 550 ms therefore shows this toast.
     */
    private final Runnable pttHint = () -> {
        if (destroyed) {
            return;
        }
        Toast.makeText(this, R.string.walkie_hint_ptt, Toast.LENGTH_LONG).show();
    };

    /**
     * Same timing as pttHint, for the call button.
     */
    private final Runnable callHint = () -> {
        if (destroyed) {
            return;
        }
        Toast.makeText(this, R.string.walkie_hint_call, Toast.LENGTH_LONG).show();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These calls exist only from API 27. The window flags added below cover older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        Window w = getWindow();
        // Keeps the screen on and lets the activity appear over the lock screen, which matters
        // when it is opened from an incoming invite.
        w.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        token = SessionPrefs.getToken(this);
        me = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
        // Finishing before setContentView leaves every view field null. Nothing below runs, and
        // onDestroy's view helpers return early on null.
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_walkie_talkie);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Toolbar navigation and system back both go through onLeavePage, which may keep the
        // background listener instead of leaving the room.
        toolbar.setNavigationOnClickListener(v -> onLeavePage());
        TextView hudVer = findViewById(R.id.walkie_hud_version);
        if (hudVer != null) {
            // The label is hidden when the version name is empty.
            String v = LansarelAddon.installedVersionName(this, "com.lansarel.walkie");
            hudVer.setText(v);
            hudVer.setVisibility(TextUtils.isEmpty(v) ? View.GONE : View.VISIBLE);
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onLeavePage();
            }
        });

        TextView leaveBtn = findViewById(R.id.walkie_btn_leave);
        if (leaveBtn != null) {
            // Unlike back, this button always leaves the room on the server.
            leaveBtn.setOnClickListener(v -> leaveAndClose());
            leaveBtn.setOnLongClickListener(v -> {
                showWalkieHint(R.string.walkie_hint_leave);
                return true;
            });
        }
        peersHost = findViewById(R.id.walkie_peers);
        status = findViewById(R.id.walkie_status);
        ptt = findViewById(R.id.walkie_ptt);
        ledTx = findViewById(R.id.walkie_led_tx);

        findViewById(R.id.walkie_btn_add).setOnClickListener(v -> openPicker());
        findViewById(R.id.walkie_btn_add).setOnLongClickListener(v -> {
            showWalkieHint(R.string.walkie_hint_add);
            return true;
        });
        View walkieSide = findViewById(R.id.walkie_radios_image);
        if (walkieSide != null) {
            walkieSide.setOnLongClickListener(v -> {
                showWalkieHint(R.string.walkie_hint_radio);
                return true;
            });
        }

        everywhereBtn = findViewById(R.id.walkie_btn_everywhere);
        // Opening the screen always turns sound everywhere on, so the button starts selected even
        // if the user turned it off last time.
        WalkieListenService.setSoundEverywhere(this, true);
        paintEverywhere(true);
        if (everywhereBtn != null) {
            // Turning it off also clears a forced boost. Turning it on starts the listen service
            // and may ask to lift battery restrictions.
            everywhereBtn.setOnClickListener(v -> {
                boolean on = !WalkieListenService.isSoundEverywhere(this);
                WalkieListenService.setSoundEverywhere(this, on);
                if (!on) {
                    WalkieListenService.setBoostForced(this, false);
                } else {
                    startListen();
                    BatteryOptimizationHelper.promptIfRestricted(this);
                }
                paintEverywhere(on);
            });
            everywhereBtn.setOnLongClickListener(v -> {
                showWalkieHint(R.string.walkie_hint_everywhere);
                return true;
            });
        }

        callBtn = findViewById(R.id.walkie_btn_call);
        callWaves = findViewById(R.id.walkie_call_waves);
        if (callBtn != null) {
            // Hold to call: down starts calling, up or cancel stops. The handler returns true for
            // every action, so it keeps receiving the gesture's later events and no click fires.
            callBtn.setOnTouchListener((v, event) -> {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                    main.removeCallbacks(callHint);
                    // The handler removes the hint before posting it again, so repeated presses
                    // never stack two hints.
                    main.postDelayed(callHint, 550L);
                    startCall();
                    return true;
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                    main.removeCallbacks(callHint);
                    stopCall();
                    return true;
                }
                return true;
            });
        }

        // Same hold pattern as the call button, but it records a voice clip.
        ptt.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
                main.removeCallbacks(pttHint);
                main.postDelayed(pttHint, 550L);
                startTalk();
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
                main.removeCallbacks(pttHint);
                stopTalk();
                return true;
            }
            return true;
        });

        // The room is chosen in this order: the intent extra, then the stored last room, otherwise
        // a new room with nobody invited.
        String fromIntent = getIntent() != null ? getIntent().getStringExtra(EXTRA_ROOM_ID) : "";
        if (!TextUtils.isEmpty(fromIntent)) {
            roomId = fromIntent.trim();
            saveLastRoom(roomId);
            joinThenStart();
            return;
        }
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        String lastRoom = sp.getString("room", "");
        if (!TextUtils.isEmpty(lastRoom)) {
            roomId = lastRoom;
            joinThenStart();
        } else {
            createRoom(new ArrayList<>());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets joinThenStart's getIntent see this extra, so a kick reached
        // from it closes the screen.
        setIntent(intent);
        if (leaving || destroyed || intent == null) {
            return;
        }
        String extra = intent.getStringExtra(EXTRA_ROOM_ID);
        if (TextUtils.isEmpty(extra)) {
            return;
        }
        String nextRoom = extra.trim();
        saveLastRoom(nextRoom);
        // A different room resets firstPoll and seenClipIds, so that room's existing clips count
        // as history. The same room only restarts the listener.
        if (!nextRoom.equals(roomId)) {
            roomId = nextRoom;
            firstPoll = true;
            seenClipIds.clear();
            joinThenStart();
        } else {
            startListen();
        }
        paintEverywhere(WalkieListenService.isSoundEverywhere(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Poll chain restarts here. Removing first guarantees that a resume after room setup does
        // not run two chains.
        WalkieListenService.activityVisible = true;
        paintEverywhere(WalkieListenService.isSoundEverywhere(this));
        main.removeCallbacks(poll);
        if (!leaving && !TextUtils.isEmpty(roomId)) {
            main.post(poll);
        }
    }

    /**
     * Ends any held call or talk before leaving the foreground. This queues the false flags, and
     * any clip upload, on io.
     */
    @Override
    protected void onPause() {
        WalkieListenService.activityVisible = false;
        main.removeCallbacks(poll);
        if (calling) {
            stopCall();
        }
        if (recording) {
            stopTalk();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set before anything else, so results posted afterwards bail out. io.shutdown still lets
        // already queued tasks run, such as a final talking=false or an upload, but rejects new
        // ones.
        destroyed = true;
        WalkieListenService.activityVisible = false;
        main.removeCallbacks(poll);
        showCallWaves(false);
        releaseRecorder();
        releasePlayer();
        io.shutdown();
        super.onDestroy();
    }

    private void openPicker() {
        Intent i = new Intent(this, ContactsMultiPickActivity.class);
        i.putExtra("lansarel_pick_title", getString(R.string.walkie_add_people));
        pickPeople.launch(i);
    }

    /**
     * On success it stores the id, applies the room quietly so existing clips count as seen,
     * starts listening and restarts polling. The invitees go to the server with the room and are
     * also sent chat invites. An empty id shows the failure status, and an exception shows its
     * message.
     */
    private void createRoom(final List<String> invitePhones) {
        status.setText(R.string.walkie_status_connecting);
        try {
            io.execute(() -> {
                try {
                    JSONObject room = LansarelApi.createWalkieRoom(this, token, invitePhones);
                    final String id = room != null ? room.optString("id", "") : "";
                    main.post(() -> {
                        if (destroyed) {
                            return;
                        }
                        if (TextUtils.isEmpty(id)) {
                            status.setText(R.string.walkie_status_fail);
                            return;
                        }
                        roomId = id;
                        saveLastRoom(roomId);
                        applyRoom(room, true);
                        startListen();
                        BatteryOptimizationHelper.promptIfRestricted(this);
                        sendInvites(invitePhones);
                        main.removeCallbacks(poll);
                        main.post(poll);
                    });
                } catch (Exception e) {
                    main.post(() -> {
                        if (!destroyed) {
                            status.setText(getString(R.string.walkie_status_err, e.getMessage() != null ? e.getMessage() : ""));
                        }
                    });
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Tries to join first, and on any error except "kicked" only reads the room state. After a
     * kick it clears the stored room and toasts, then closes if the room came from the intent or
     * otherwise creates a fresh room. Any other failure, or a reply without "ok" true, also
     * creates a fresh room.
     */
    private void joinThenStart() {
        status.setText(R.string.walkie_status_connecting);
        // Read on the main thread before the task is queued, from whichever intent is current at
        // that moment.
        final boolean fromIntent = getIntent() != null
                && !TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_ROOM_ID));
        try {
            io.execute(() -> {
                JSONObject fetched;
                try {
                    try {
                        // roomId is read when the task runs, not when it was queued.
                        fetched = LansarelApi.joinWalkieRoom(this, token, roomId);
                    } catch (Exception joinError) {
                        // Se a entrada falhar sem expulsão, tenta apenas ler o estado da sala.
                        if ("kicked".equals(joinError.getMessage())) {
                            throw joinError;
                        }
                        fetched = LansarelApi.fetchWalkieRoom(this, token, roomId);
                    }
                } catch (Exception e) {
                    main.post(() -> {
                        if (destroyed) {
                            return;
                        }
                        if ("kicked".equals(e.getMessage())) {
                            clearLastRoom();
                            Toast.makeText(this, R.string.walkie_kicked, Toast.LENGTH_LONG).show();
                            if (fromIntent) {
                                finish();
                                return;
                            }
                        }
                        createRoom(new ArrayList<>());
                    });
                    return;
                }
                final JSONObject room = fetched;
                main.post(() -> {
                    if (destroyed) {
                        return;
                    }
                    // A reply counts only with "ok" true. Anything else, including null, falls
                    // through to creating a new room.
                    if (room != null && room.optBoolean("ok", false)) {
                        applyRoom(room, true);
                        startListen();
                        BatteryOptimizationHelper.promptIfRestricted(this);
                        main.removeCallbacks(poll);
                        main.post(poll);
                    } else {
                        createRoom(new ArrayList<>());
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Only "kicked" and "not_member" end the screen, and only "kicked" clears the stored room.
     * Other errors are dropped, and the next poll tries again.
     */
    private void refreshRoom(boolean quiet) {
        try {
            io.execute(() -> {
                try {
                    JSONObject room = LansarelApi.fetchWalkieRoom(this, token, roomId);
                    main.post(() -> {
                        // A null reply is skipped, and the current peer rows stay as they are.
                        if (destroyed || leaving || room == null) {
                            return;
                        }
                        applyRoom(room, quiet);
                    });
                } catch (Exception e) {
                    String msg = e.getMessage();
                    if ("kicked".equals(msg) || "not_member".equals(msg)) {
                        final boolean wasKicked = "kicked".equals(msg);
                        main.post(() -> onForcedOut(wasKicked));
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Order matters: rebuildPeers and the clip loop both read firstPoll before it is cleared at
     * the end, so the first pass neither toasts joins nor queues clips.
     */
    private void applyRoom(JSONObject room, boolean quiet) {
        iAmHost = me.equals(LansarelApi.normalizePhone(room.optString("host", "")));
        JSONArray members = room.optJSONArray("members");
        applySelfBoost(members);
        JSONArray clips = room.optJSONArray("clips");
        rebuildPeers(members);
        if (firstPoll || quiet) {
            WalkieListenService.noteExisting(clips);
        }
        if (clips != null) {
            for (int i = 0; i < clips.length(); i++) {
                JSONObject c = clips.optJSONObject(i);
                if (c == null) {
                    continue;
                }
                String cid = c.optString("id", "");
                // Ids are marked seen even on first and quiet passes, so those clips can never be
                // queued later.
                if (cid.isEmpty() || seenClipIds.contains(cid)) {
                    continue;
                }
                seenClipIds.add(cid);
                // For example, a first poll with clips a and b marks both seen and queues nothing.
                // A later poll returning a, b and c from another member queues only c. Own clips
                // and clips arriving while the listen service runs are never queued.
                if (!quiet && !firstPoll && !WalkieListenService.isRunning()) {
                    String from = LansarelApi.normalizePhone(c.optString("from", ""));
                    if (!TextUtils.isEmpty(me) && me.equals(from)) {
                        continue;
                    }
                    String mediaUrl = c.optString("mediaUrl", "");
                    if (!mediaUrl.isEmpty()) {
                        // The server may give a relative mediaUrl, and absoluteUrl resolves it
                        // before it is queued.
                        playQueue.add(LansarelApi.absoluteUrl(this, mediaUrl));
                    }
                }
            }
        }
        firstPoll = false;
        // Quiet passes never add to the queue, so skipping playNext here leaves nothing waiting.
        if (!quiet) {
            playNext();
        }
        // The count includes this user. A missing member list is shown as 1.
        int n = members != null ? members.length() : 1;
        status.setText(getString(R.string.walkie_status_ok, n));
    }

    /** Se o servidor marcar este utilizador como reforçado, força o som em todo o lado e o serviço de escuta. */
    private void applySelfBoost(JSONArray members) {
        if (members == null) {
            return;
        }
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m == null) {
                continue;
            }
            String ph = LansarelApi.normalizePhone(m.optString("phone", ""));
            // Self is recognized by the server's "self" flag or by a matching normalized phone.
            boolean isSelf = m.optBoolean("self", false) || (!TextUtils.isEmpty(me) && me.equals(ph));
            if (isSelf && m.optBoolean("boosted", false)) {
                // The boost flags and button paint change only the first time. The listen service
                // is restarted on every pass where it is not running. Only a boosted self entry
                // stops the loop.
                if (!WalkieListenService.isBoostForced(this)) {
                    WalkieListenService.setBoostForced(this, true);
                    WalkieListenService.setSoundEverywhere(this, true);
                    paintEverywhere(true);
                }
                if (!WalkieListenService.isRunning()) {
                    startListen();
                }
                break;
            }
        }
    }

    /**
     * Rows are rebuilt from scratch on every pass, and this user is left out. The light shows
     * transmitting when talking or calling, then joined, then off. Members who have not joined are
     * dimmed to 45% opacity.
     */
    private void rebuildPeers(JSONArray members) {
        if (peersHost == null) {
            return;
        }
        peersHost.removeAllViews();
        if (members == null) {
            return;
        }
        Set<String> joinedNow = new HashSet<>();
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m == null) {
                continue;
            }
            String ph = LansarelApi.normalizePhone(m.optString("phone", ""));
            if (m.optBoolean("self", false) || (!TextUtils.isEmpty(me) && me.equals(ph))) {
                continue;
            }
            // Every listed peer is collected, joined or not. Trimming knownJoined to this set at
            // the end forgets peers that left the list, so they are toasted again when they
            // return.
            joinedNow.add(ph);
            boolean joined = m.optBoolean("joined", false);
            boolean talking = m.optBoolean("talking", false);
            // This local shadows the calling field and holds only this peer's flag.
            boolean calling = m.optBoolean("calling", false);
            // The name falls back to the phone when absent.
            String name = m.optString("name", ph);
            String avatarUrl = m.optString("avatarUrl", "");

            // Example: a peer listed with joined false on one poll and joined true on the next is
            // added and toasted once. A later false removes the peer, so the next join toasts
            // again.
            if (!joined) {
                knownJoined.remove(ph);
            } else if (!knownJoined.contains(ph)) {
                knownJoined.add(ph);
                if (!firstPoll) {
                    String msg = getString(R.string.walkie_peer_joined, name);
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }

            View row = getLayoutInflater().inflate(R.layout.item_walkie_peer, peersHost, false);
            TextView peerName = row.findViewById(R.id.walkie_peer_name);
            ImageView av = row.findViewById(R.id.walkie_peer_avatar);
            View led = row.findViewById(R.id.walkie_peer_led);
            peerName.setText(name);
            row.setAlpha(joined ? 1f : 0.45f);
            if (talking || calling) {
                led.setBackgroundResource(R.drawable.bg_walkie_led_tx);
            } else if (joined) {
                led.setBackgroundResource(R.drawable.bg_walkie_led_on);
            } else {
                led.setBackgroundResource(R.drawable.bg_walkie_led_off);
            }
            loadAvatar(av, avatarUrl);
            // Tapping the avatar opens the mini card and tapping the row opens the profile. A long
            // press on either opens the peer actions.
            av.setOnClickListener(v -> EcardMiniDialog.show(this, ph));
            row.setOnClickListener(v -> ContactProfileDialog.showForPhone(this, ph, name, avatarUrl));

            View.OnLongClickListener peerActions = v -> {
                showPeerActions(ph, name);
                return true;
            };
            row.setOnLongClickListener(peerActions);
            av.setOnLongClickListener(peerActions);

            peersHost.addView(row);
        }
        knownJoined.retainAll(joinedNow);
    }

    /**
     * The view's tag holds the last requested URL, so the same view already showing that URL is
     * not reloaded. With remote media skipped the tag is cleared, so a later load starts over. An
     * empty URL, or any error building the URL, shows the default icon.
     */
    private void loadAvatar(ImageView av, String avatarUrl) {
        if (av == null) {
            return;
        }
        if (UiSettingsPrefs.skipRemoteMedia(this)) {
            av.setTag(null);
            av.setImageResource(android.R.drawable.sym_def_app_icon);
            return;
        }
        if (avatarUrl == null || avatarUrl.trim().isEmpty()) {
            av.setImageResource(android.R.drawable.sym_def_app_icon);
            return;
        }
        try {
            String url = LansarelApi.avatarGlideUrl(this, avatarUrl.trim());
            if (url.equals(av.getTag()) && av.getDrawable() != null) {
                return;
            }
            av.setTag(url);
            Glide.with(this)
                    .load(url)
                    .circleCrop()
                    .placeholder(new ColorDrawable(0xFF90A4AE))
                    .into(av);
        } catch (Exception ignored) {
            av.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }

    /**
     * Phones are normalized, and empty entries and this user's phone are dropped. Without a room,
     * it creates one with these invitees. Otherwise it registers them with the server and then
     * sends chat invites. A server error shows its message and sends no chat invites.
     */
    private void invitePhones(Set<String> chosen) {
        if (chosen == null || chosen.isEmpty()) {
            return;
        }
        List<String> phones = new ArrayList<>();
        for (String p : chosen) {
            String n = LansarelApi.normalizePhone(p);
            if (!TextUtils.isEmpty(n) && !n.equals(me)) {
                phones.add(n);
            }
        }
        if (phones.isEmpty()) {
            return;
        }
        if (TextUtils.isEmpty(roomId)) {
            createRoom(phones);
            return;
        }
        try {
            io.execute(() -> {
                try {
                    LansarelApi.inviteWalkie(this, token, roomId, phones);
                    main.post(() -> sendInvites(phones));
                } catch (Exception e) {
                    main.post(() -> Toast.makeText(this, e.getMessage() != null ? e.getMessage() : "invite", Toast.LENGTH_LONG).show());
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Sends each phone not already invited a chat message carrying a walkieInvite object with the
     * room id, read when the task runs. An error toast appears only when nothing was sent and a
     * send failed. For example, one failure and one success gives the success toast, and so does a
     * list where every phone was already invited.
     */
    private void sendInvites(List<String> phones) {
        if (phones == null || TextUtils.isEmpty(roomId)) {
            return;
        }
        try {
            io.execute(() -> {
                String failMsg = null;
                boolean anySent = false;
                for (String ph : phones) {
                    if (invitedPhones.contains(ph)) {
                        continue;
                    }
                    try {
                        JSONObject extra = new JSONObject();
                        JSONObject inv = new JSONObject();
                        inv.put("roomId", roomId);
                        extra.put("walkieInvite", inv);
                        LansarelApi.sendMessage(this, token, ph, "text",
                                getString(R.string.walkie_chat_invite_body), null, null, extra);
                        invitedPhones.add(ph);
                        anySent = true;
                    } catch (Exception e) {
                        failMsg = e.getMessage() != null ? e.getMessage() : "invite";
                    }
                }
                final String err = anySent ? null : failMsg;
                if (err != null) {
                    main.post(() -> Toast.makeText(this, err, Toast.LENGTH_LONG).show());
                    return;
                }
                main.post(() -> Toast.makeText(this, R.string.walkie_invites_sent, Toast.LENGTH_SHORT).show());
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Any running call stops first, so the two never overlap. Without permission it only asks.
     * Every press reuses one cache file, deleted first. It records AAC in an MPEG-4 container at
     * 128 kbps and 44.1 kHz. On any setup failure the recorder is released and a toast is shown.
     */
    private void startTalk() {
        if (recording || TextUtils.isEmpty(roomId)) {
            return;
        }
        if (calling) {
            stopCall();
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        try {
            recordFile = new File(getCacheDir(), "walkie_ptt.m4a");
            if (recordFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                recordFile.delete();
            }
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(128000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(recordFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recording = true;
            recordStarted = SystemClock.elapsedRealtime();
            ledTx.setBackgroundResource(R.drawable.bg_walkie_led_tx);
            ptt.setText(R.string.walkie_ptt_hold);
            // The talking=true flag is queued on io, so it always reaches the server before the
            // false sent by stopTalk.
            setTalking(true);
        } catch (Exception e) {
            releaseRecorder();
            Toast.makeText(this, R.string.walkie_rec_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void stopTalk() {
        if (!recording) {
            return;
        }
        recording = false;
        // UI and talking=false are updated before the recorder stops, so the server flag clears
        // even when stop throws.
        ledTx.setBackgroundResource(R.drawable.bg_walkie_led_off);
        ptt.setText(R.string.walkie_ptt);
        setTalking(false);
        final long talkMs = Math.max(0L, SystemClock.elapsedRealtime() - recordStarted);
        try {
            if (recorder != null) {
                // stop() throws when nothing usable was recorded, for example after a very short
                // press. That case is then rejected by the size check below.
                recorder.stop();
            }
        } catch (Exception ignored) {
        }
        releaseRecorder();
        File toSend = recordFile;
        // A clip needs at least 160 bytes and 250 ms of holding. For example, a 200 ms press is
        // rejected with a hint. The rejected file is deleted by the next startTalk.
        if (toSend == null || !toSend.exists() || toSend.length() < 160L || talkMs < 250L) {
            Toast.makeText(this, R.string.walkie_hold_longer, Toast.LENGTH_SHORT).show();
            return;
        }
        // The clip moves to its own file, so a new press that rewrites the recording file cannot
        // change a clip still waiting for upload.
        File own = new File(getCacheDir(), "walkie_clip_" + SystemClock.elapsedRealtimeNanos() + ".m4a");
        // If the rename fails, the shared recording file itself is uploaded.
        if (toSend.renameTo(own)) {
            toSend = own;
        }
        // The upload task waits 600 ms before it reads the clip.
        uploadClip(toSend, talkMs);
    }

    /**
     * Refused while recording. A call sends no audio. It only lights the UI and sets the server's
     * calling flag.
     */
    private void startCall() {
        if (calling || recording || TextUtils.isEmpty(roomId)) {
            return;
        }
        calling = true;
        if (callBtn != null) {
            callBtn.setBackgroundResource(R.drawable.bg_walkie_everywhere_on);
        }
        if (ledTx != null) {
            ledTx.setBackgroundResource(R.drawable.bg_walkie_led_tx);
        }
        showCallWaves(true);
        setCalling(true);
    }

    private void stopCall() {
        if (!calling) {
            return;
        }
        calling = false;
        if (callBtn != null) {
            callBtn.setBackgroundResource(R.drawable.bg_walkie_everywhere);
        }
        // The transmit light stays on while a recording still holds it.
        if (ledTx != null && !recording) {
            ledTx.setBackgroundResource(R.drawable.bg_walkie_led_off);
        }
        showCallWaves(false);
        setCalling(false);
    }

    /**
     * Current pulsing animator. It is cancelled before every change, so at most one runs.
     */
    private ObjectAnimator waveAnim;

    private void showCallWaves(boolean on) {
        if (callWaves == null) {
            return;
        }
        if (waveAnim != null) {
            waveAnim.cancel();
            waveAnim = null;
        }
        if (on) {
            callWaves.setVisibility(View.VISIBLE);
            // Alpha pulses between 0.35 and 1 every 420 ms, reversing without end, while a
            // one-shot scale grows the waves to 1.12. Turning off hides them and restores scale
            // and alpha.
            waveAnim = ObjectAnimator.ofFloat(callWaves, View.ALPHA, 0.35f, 1f);
            waveAnim.setDuration(420L);
            waveAnim.setRepeatCount(ValueAnimator.INFINITE);
            waveAnim.setRepeatMode(ValueAnimator.REVERSE);
            waveAnim.start();
            callWaves.animate().scaleX(1.12f).scaleY(1.12f).setDuration(420L).start();
        } else {
            callWaves.setVisibility(View.GONE);
            callWaves.setScaleX(1f);
            callWaves.setScaleY(1f);
            callWaves.setAlpha(1f);
        }
    }

    /**
     * A failed request is dropped silently. Because io is single-threaded, a false is always sent
     * after the matching true.
     */
    private void setCalling(boolean on) {
        try {
            io.execute(() -> {
                try {
                    LansarelApi.setWalkieCalling(this, token, roomId, on);
                } catch (Exception ignored) {
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Sleeps 600 ms on the io thread, which also delays every network task queued behind it. Then
     * it uploads the file and posts it with the held duration to the room, read at run time. The
     * file is deleted afterwards whether or not the upload succeeded.
     */
    private void uploadClip(File file, long durationMs) {
        try {
            io.execute(() -> {
                SystemClock.sleep(600L);
                try {
                    Uri uri = Uri.fromFile(file);
                    String mediaId = LansarelApi.uploadMediaFromUriWithRetry(
                            this, token, uri, "walkie.m4a", "audio/mp4", null, null,
                            file.length(), file.lastModified());
                    LansarelApi.postWalkieClip(this, token, roomId, mediaId, durationMs);
                } catch (Exception e) {
                    main.post(() -> Toast.makeText(this, e.getMessage() != null ? e.getMessage() : "clip", Toast.LENGTH_SHORT).show());
                } finally {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void setTalking(boolean on) {
        try {
            io.execute(() -> {
                try {
                    LansarelApi.setWalkieTalking(this, token, roomId, on);
                } catch (Exception ignored) {
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Plays one URL at a time through the speaker. Completion, a player error, or an exception
     * during setup each clear playing and move to the next URL, so one bad clip does not stall the
     * queue. Playback starts when asynchronous preparation finishes.
     */
    private void playNext() {
        // The destroyed check ends the chain when the screen closes, even with URLs still queued.
        if (playing || playQueue.isEmpty() || destroyed) {
            return;
        }
        String url = playQueue.removeFirst();
        playing = true;
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setMode(AudioManager.MODE_NORMAL);
                am.setSpeakerphoneOn(true);
            }
            releasePlayer();
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setVolume(1f, 1f);
            player.setDataSource(url);
            player.setOnCompletionListener(mp -> {
                playing = false;
                playNext();
            });
            player.setOnErrorListener((mp, what, extra) -> {
                playing = false;
                playNext();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and advance the queue twice.
                return true;
            });
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (Exception e) {
            playing = false;
            playNext();
        }
    }

    /**
     * Nulls the field after release, so repeated calls, as from startTalk's failure path and
     * onDestroy, are harmless.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception ignored) {
            }
            recorder = null;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
    }

    /**
     * onCreate turns sound everywhere on, so back keeps the connection unless the user turned it
     * off and no boost is forced.
     */
    private void onLeavePage() {
        if (WalkieListenService.isSoundEverywhere(this) || WalkieListenService.isBoostForced(this)) {
            keepConnectedAndClose();
        } else {
            leaveAndClose();
        }
    }

    /** Fecha o ecrã mas mantém o serviço de escuta em fundo. */
    private void keepConnectedAndClose() {
        if (destroyed) {
            return;
        }
        WalkieListenService.activityVisible = false;
        main.removeCallbacks(poll);
        if (calling) {
            stopCall();
        }
        if (recording) {
            stopTalk();
        }
        // Does not set leaving and sends no leave request. The room stays joined, and the listen
        // service keeps receiving.
        releasePlayer();
        startListen();
        finish();
    }

    /**
     * leaving is set first, which blocks repeat calls and stops polling and startListen. Any clip
     * produced by stopTalk is queued on io before the leave request, so it is posted first. Leave
     * errors are ignored and the screen still closes. The stored room is kept, so a plain relaunch
     * rejoins it. If io is already shut down, the screen just finishes.
     */
    private void leaveAndClose() {
        if (leaving || destroyed) {
            return;
        }
        leaving = true;
        WalkieListenService.activityVisible = false;
        WalkieBoostHelper.setRing(this, false);
        WalkieListenService.setBoostForced(this, false);
        WalkieListenService.stop(this);
        main.removeCallbacks(poll);
        if (calling) {
            stopCall();
        }
        if (recording) {
            stopTalk();
        }
        releasePlayer();
        // Captured before finishing, so the leave request names the room that was open.
        final String id = roomId;
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(token)) {
            finish();
            return;
        }
        try {
            io.execute(() -> {
                try {
                    LansarelApi.leaveWalkieRoom(this, token, id);
                } catch (Exception ignored) {
                }
                main.post(this::finish);
            });
        } catch (RejectedExecutionException e) {
            finish();
        }
    }

    /** Encerra o ecrã após kick ou saída forçada sem enviar leave. */
    private void onForcedOut(boolean kicked) {
        // Same teardown as leaveAndClose, minus the server request. Only a kick clears the stored
        // room, so after "not_member" a later launch tries that room again.
        if (leaving || destroyed) {
            return;
        }
        leaving = true;
        WalkieListenService.activityVisible = false;
        WalkieBoostHelper.setRing(this, false);
        WalkieListenService.setBoostForced(this, false);
        WalkieListenService.stop(this);
        main.removeCallbacks(poll);
        if (calling) {
            stopCall();
        }
        if (recording) {
            stopTalk();
        }
        if (kicked) {
            clearLastRoom();
            Toast.makeText(this, R.string.walkie_kicked, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * On success the phone leaves invitedPhones, so a later invite sends a new chat message, and
     * it also leaves knownJoined, so a rejoin is toasted. The returned room is applied quietly.
     */
    private void kickMember(final String phone, final String name) {
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(phone) || leaving) {
            return;
        }
        try {
            io.execute(() -> {
                try {
                    JSONObject res = LansarelApi.kickWalkieMember(this, token, roomId, phone);
                    main.post(() -> {
                        if (destroyed || leaving) {
                            return;
                        }
                        invitedPhones.remove(phone);
                        knownJoined.remove(phone);
                        if (res != null) {
                            applyRoom(res, true);
                        }
                        Toast.makeText(this, getString(R.string.walkie_kick_ok, name), Toast.LENGTH_SHORT).show();
                    });
                } catch (Exception e) {
                    main.post(() -> Toast.makeText(this,
                            e.getMessage() != null ? e.getMessage() : "kick", Toast.LENGTH_LONG).show());
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Kicking is shown only to the host, while boosting is offered to everyone. The dialog is 70%
     * of the screen width and starts 110 dp from the left edge. For example, 1080 px wide at
     * density 3 gives 756 px wide at x = 330 px.
     */
    private void showPeerActions(final String phone, final String name) {
        View custom = getLayoutInflater().inflate(R.layout.dialog_walkie_peer_actions, null);
        View kick = custom.findViewById(R.id.walkie_peer_action_kick);
        View boost = custom.findViewById(R.id.walkie_peer_action_boost);
        AlertDialog dlg = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(custom)
                .create();
        if (kick != null) {
            if (iAmHost) {
                kick.setVisibility(View.VISIBLE);
                kick.setOnClickListener(v -> {
                    dlg.dismiss();
                    kickMember(phone, name);
                });
                kick.setOnLongClickListener(v -> {
                    showWalkieHint(R.string.walkie_hint_kick);
                    return true;
                });
            } else {
                kick.setVisibility(View.GONE);
            }
        }
        if (boost != null) {
            boost.setOnClickListener(v -> {
                dlg.dismiss();
                askBoostPin(phone);
            });
            boost.setOnLongClickListener(v -> {
                showWalkieHint(R.string.walkie_hint_boost);
                return true;
            });
        }
        dlg.show();
        Window dw = dlg.getWindow();
        if (dw != null) {
            dw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            dw.setLayout((int) (dm.widthPixels * 0.7f), ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams lp = dw.getAttributes();
            lp.gravity = android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL;
            int left = (int) (110 * dm.density);
            lp.x = left;
            dw.setAttributes(lp);
        }
    }

    /**
     * Limits the PIN to 4 characters. The box pads 20 dp at the sides and 10 dp on top. An empty
     * PIN is still sent.
     */
    private void askBoostPin(final String phone) {
        final EditText inp = new EditText(this);
        inp.setInputType(0x12);
        inp.setFilters(new android.text.InputFilter[]{ new android.text.InputFilter.LengthFilter(4) });
        inp.setHint(R.string.walkie_boost_pin_hint);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        android.widget.FrameLayout box = new android.widget.FrameLayout(this);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(inp);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.walkie_boost_pin_title)
                .setView(box)
                .setPositiveButton(android.R.string.ok, (dialog, w) -> {
                    String pin = inp.getText() != null ? inp.getText().toString().trim() : "";
                    // The server checks the PIN and answers "bad_pin" for a wrong one.
                    sendBoost(phone, pin);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A "bad_pin" error is shown as a localized message and a null message as "boost". Any other
     * error code is shown as it is.
     */
    private void sendBoost(final String phone, final String pin) {
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(phone) || leaving) {
            return;
        }
        try {
            io.execute(() -> {
                try {
                    LansarelApi.boostWalkieMember(this, token, roomId, phone, pin);
                    main.post(() -> {
                        if (destroyed) {
                            return;
                        }
                        Toast.makeText(this, R.string.walkie_boost_ok, Toast.LENGTH_SHORT).show();
                    });
                } catch (Exception e) {
                    final String code = e.getMessage();
                    main.post(() -> {
                        if (destroyed) {
                            return;
                        }
                        String msg = code;
                        if ("bad_pin".equals(msg)) {
                            msg = getString(R.string.walkie_boost_pin_bad);
                        } else if (msg == null) {
                            msg = "boost";
                        }
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    });
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Backs the long-press help on each button with a simple dialog.
     */
    private void showWalkieHint(int resId) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(resId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Starting the service always turns sound everywhere on as well, so the toggle shows on after
     * any join.
     */
    private void startListen() {
        if (leaving || TextUtils.isEmpty(roomId) || TextUtils.isEmpty(token)) {
            return;
        }
        WalkieListenService.setSoundEverywhere(this, true);
        paintEverywhere(true);
        WalkieListenService.start(this, token, roomId);
    }

    private void paintEverywhere(boolean on) {
        if (everywhereBtn == null) {
            return;
        }
        everywhereBtn.setSelected(on);
        everywhereBtn.setBackgroundResource(on ? R.drawable.bg_walkie_everywhere_on : R.drawable.bg_walkie_everywhere);
        everywhereBtn.setTextColor(on ? 0xFFC6FF00 : 0xFFE8F5E9);
    }

    /**
     * apply() writes asynchronously, so the value is in memory at once and reaches disk later.
     */
    private void saveLastRoom(String id) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("room", id).apply();
    }

    private void clearLastRoom() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("room").apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a toast. The user has to press talk again to record.
        if (requestCode == REQ_MIC && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.walkie_mic_ok, Toast.LENGTH_SHORT).show();
        }
    }
}
