/*
 * Runs a networked chess table: it joins a room through GameNetworkHelper, draws server-sent FEN
 * positions and seat roles on the board, and sends moves, text chat and voice clips as JSON
 * messages. A move is checked locally before it is sent: the player must be in a room, hold a
 * seat, have the turn by the FEN side-to-move field and own the piece. The server decides legality
 * and replies with chess_state or error. A main-thread handler ticks a per-move clock and a total
 * game timer once a second while a position is known and the game is not over. Voice chat records
 * while the mic is held, runs speech recognition alongside, uploads the clip on a single-thread
 * executor, and sends one chat message once both the upload and the transcript are done. Chat rows
 * are inserted at the top of a capped list, announced for accessibility, and may be autoplayed or
 * read by text-to-speech.
 */
package com.lansarel.app;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the network callback so GameNetworkHelper can deliver room messages to
 * onGameServerMessage.
 */
public class GameChessActivity extends AppCompatActivity implements GameNetworkHelper.MessageCallback {

    /** 5 мин на ход. */
    private static final int CHESS_MOVE_BUDGET_SEC = 300;

    /**
     * Preferences file for the three chat settings below; they are read once in onCreate and
     * written by their listeners.
     */
    private static final String PREF_CHESS = "lansarel_game_chess";
    private static final String KEY_SPEAK_CHAT = "speak_chat_messages";
    private static final String KEY_CHAT_HEIGHT_DP = "chess_chat_scroll_height_dp";
    /** Не проигрывать входящие голосовые автоматически. */
    private static final String KEY_VOICE_INCOMING_MUTED = "chess_voice_incoming_muted";
    /**
     * Lower clamp for the chat height. The seek bar progress is offset by this value, so progress
     * 0..240 maps to 80..320 dp.
     */
    private static final int CHAT_MIN_DP = 80;
    private static final int CHAT_MAX_DP = 320;
    /**
     * New rows go in at index 0, so rows beyond this count are the oldest and are removed from the
     * end.
     */
    private static final int MAX_CHESS_CHAT_ROWS = 100;

    /**
     * Matched in onRequestPermissionsResult.
     */
    private static final int REQ_RECORD_AUDIO = 4401;

    private ChessBoardView boardView;
    private ImageView chessTurnAvatar;
    private TextView chessTurnLabel;
    private TextView chessStatusExtra;
    private TextView chessClockWhite;
    private TextView chessClockBlack;
    private TextView chessTotalGameTime;
    private LinearLayout chessChatContainer;
    private EditText chatInput;
    private View chatBar;
    private View chessChatScrollInner;
    private ScrollView chatScroll;
    private View chatHeightRow;
    private SeekBar chatHeightSeek;
    private TextView chatHeightValue;
    private ToggleButton btnSpeakChat;
    private ToggleButton btnVoiceIncomingMuted;
    private Button chessChatMic;
    private View networkPanel;
    private TextToSpeech tts;
    /**
     * Set only by the TTS init callback on success; until then, and after onDestroy, nothing is
     * spoken.
     */
    private boolean ttsReady;
    private boolean speakChatMessagesEnabled;
    /** Не вызывать {@code playIncomingVoiceUrl} автоматически при {@link #KEY_VOICE_INCOMING_MUTED}. */
    private boolean voiceIncomingMuted;
    private MediaPlayer voicePlayer;
    private MediaRecorder voiceRecorder;
    private SpeechRecognizer speechRecognizer;
    /**
     * One thread, so uploads run one at a time off the main thread; it is shut down in onDestroy.
     */
    private final ExecutorService voiceUploadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set once per clip, either by the compareAndSet in tryFlushVoiceSend or by
     * markVoicePipelineFailed, so a clip is sent at most once; it is cleared by
     * resetVoicePipeline.
     */
    private final AtomicBoolean voiceSendCommitted = new AtomicBoolean(false);
    /** Перестраховка: если STT не отдал результат. */
    private Runnable voiceSttForceRunnable;
    /**
     * The two halves of a voice send. tryFlushVoiceSend proceeds only when this flag and
     * voiceSttPartDone are both true.
     */
    private boolean voiceUploadPartDone;
    private boolean voiceSttPartDone;
    /**
     * URL returned by the upload; null until the upload finishes, and after a failure.
     */
    private String pendingVoiceUrl;
    private String pendingTranscript;
    /** Incremented for each new clip; results for an older clip are ignored. */
    private int voicePipelineGen;
    /**
     * Posts the speech-recognition fallback runnable; the clock uses its own handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private GameNetworkHelper net;
    /**
     * Becomes the empty string when the session has no phone, so comparisons never receive null
     * from this side.
     */
    private String myPhone;
    /**
     * Seat phones, null until a server message fills them; an empty string means the seat is empty
     * after a chess_roles message.
     */
    private String whitePhone;
    private String blackPhone;
    /** Игрок (W/B) — доска; иначе наблюдатель. */
    private boolean iAmPlayer = true;
    /**
     * Makes sure the role is sent only after the first created or joined message.
     */
    private boolean chessRoleSent = false;
    private boolean bottomVisible = true;

    /**
     * Latest FEN from the server; an empty value keeps the clocks stopped and blocks moves.
     * canMoveNow reads the second whitespace-separated field as the side to move.
     */
    private String lastFen = "";
    private final Handler chessClockHandler = new Handler(Looper.getMainLooper());
    /**
     * Built in the instance initializer because it reads and writes instance fields.
     */
    private final Runnable chessClockRunnable;
    /**
     * Seconds left in the current move for each side. They are not carried between moves: a side's
     * budget is reset when its turn begins.
     */
    private int whiteMoveSecLeft = CHESS_MOVE_BUDGET_SEC;
    private int blackMoveSecLeft = CHESS_MOVE_BUDGET_SEC;
    /** Счётчик секунд с начала партии (локально). */
    private int totalGameSec;
    /**
     * Turn letter for which the budget was last reset, so repeated chess_state messages for the
     * same turn keep counting down instead of resetting.
     */
    private String lastClockTurn = "";
    /**
     * Side to move as sent by the server, "w" or "b"; any other value ticks only the total timer.
     */
    private String currentTurnLetter = "";
    private boolean chessClockGameOver;

    {
        // Each tick adds one second to the total and removes one from the side to move, stopping
        // at 0 rather than going negative. It re-posts itself every 1000 ms. For example, with
        // turn "w" and 1 second left, the tick shows 0:00, and later ticks leave white at 0 while
        // the total keeps counting.
        chessClockRunnable = new Runnable() {
            @Override
            public void run() {
                // No tick is counted once the game has ended or before any position is known.
                if (chessClockGameOver || TextUtils.isEmpty(lastFen)) {
                    return;
                }
                totalGameSec += 1;
                updateTotalGameTimeView();
                final String t = currentTurnLetter;
                if ("w".equals(t) && whiteMoveSecLeft > 0) {
                    whiteMoveSecLeft -= 1;
                } else if ("b".equals(t) && blackMoveSecLeft > 0) {
                    blackMoveSecLeft -= 1;
                }
                updateChessClockViews();
                // Checked again after the views update, so an end state applied in between stops
                // the chain.
                if (!chessClockGameOver && !TextUtils.isEmpty(lastFen)) {
                    chessClockHandler.postDelayed(this, 1000L);
                }
            }
        };
    }

    /**
     * Binds the views, restores the chat settings, starts TTS, connects the network helper and
     * installs the move, send and mic listeners. The clocks show the full budget before any state
     * arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_chess);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        boardView = findViewById(R.id.chess_board);
        chessTurnAvatar = findViewById(R.id.chess_turn_avatar);
        chessTurnLabel = findViewById(R.id.chess_turn_label);
        chessStatusExtra = findViewById(R.id.chess_status_extra);
        chessClockWhite = findViewById(R.id.chess_clock_white);
        chessClockBlack = findViewById(R.id.chess_clock_black);
        chessTotalGameTime = findViewById(R.id.chess_total_game_time);
        btnSpeakChat = findViewById(R.id.btn_chess_speak_chat);
        btnVoiceIncomingMuted = findViewById(R.id.btn_chess_voice_autoplay);
        chessChatMic = findViewById(R.id.chess_chat_mic);
        chessChatContainer = findViewById(R.id.chess_chat_container);
        chatInput = findViewById(R.id.chess_chat_input);
        chatBar = findViewById(R.id.chess_chat_bar);
        chatScroll = findViewById(R.id.chess_chat_scroll);
        chessChatScrollInner = findViewById(R.id.chess_chat_scroll_inner);
        chatHeightRow = findViewById(R.id.chess_chat_height_row);
        chatHeightSeek = findViewById(R.id.chess_chat_height_seek);
        chatHeightValue = findViewById(R.id.chess_chat_height_value);
        networkPanel = findViewById(R.id.chess_network_panel);

        myPhone = SessionPrefs.getPhone(this);
        // Avatars and seat comparisons therefore receive "" instead of null.
        if (myPhone == null) myPhone = "";
        whiteMoveSecLeft = CHESS_MOVE_BUDGET_SEC;
        blackMoveSecLeft = CHESS_MOVE_BUDGET_SEC;
        totalGameSec = 0;
        updateChessClockViews();
        updateTotalGameTimeView();

        SharedPreferences prefs = getSharedPreferences(PREF_CHESS, MODE_PRIVATE);
        // Reading messages aloud defaults to off; the toggle writes its new state straight back.
        speakChatMessagesEnabled = prefs.getBoolean(KEY_SPEAK_CHAT, false);
        if (btnSpeakChat != null) {
            btnSpeakChat.setChecked(speakChatMessagesEnabled);
            btnSpeakChat.setOnClickListener(v -> {
                speakChatMessagesEnabled = ((ToggleButton) v).isChecked();
                prefs.edit().putBoolean(KEY_SPEAK_CHAT, speakChatMessagesEnabled).apply();
            });
        }
        voiceIncomingMuted = prefs.getBoolean(KEY_VOICE_INCOMING_MUTED, false);
        if (btnVoiceIncomingMuted != null) {
            btnVoiceIncomingMuted.setChecked(voiceIncomingMuted);
            btnVoiceIncomingMuted.setOnClickListener(v -> {
                voiceIncomingMuted = ((ToggleButton) v).isChecked();
                prefs.edit().putBoolean(KEY_VOICE_INCOMING_MUTED, voiceIncomingMuted).apply();
            });
        }

        // Defaults to 120 dp and is clamped to the allowed range, so a stored value such as 400
        // becomes 320.
        int chatDp = prefs.getInt(KEY_CHAT_HEIGHT_DP, 120);
        if (chatDp < CHAT_MIN_DP) {
            chatDp = CHAT_MIN_DP;
        }
        if (chatDp > CHAT_MAX_DP) {
            chatDp = CHAT_MAX_DP;
        }
        applyChatScrollHeightDp(chatDp);
        updateChatHeightValueLabel(chatDp);
        // Posted because the scroll view has no height until layout, and
        // syncChessChatInnerMinHeight skips a zero height.
        chatScroll.post(this::syncChessChatInnerMinHeight);

        if (chatHeightSeek != null) {
            // Max is 240, the width of the dp range.
            chatHeightSeek.setMax(CHAT_MAX_DP - CHAT_MIN_DP);
            chatHeightSeek.setProgress(chatDp - CHAT_MIN_DP);
            chatHeightSeek.setContentDescription(getString(R.string.game_chess_chat_height_label));
            chatHeightSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // For example, progress 40 gives 120 dp. The height is applied live while
                    // dragging but saved only when the drag stops.
                    int dp = CHAT_MIN_DP + progress;
                    applyChatScrollHeightDp(dp);
                    updateChatHeightValueLabel(dp);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int dp = CHAT_MIN_DP + seekBar.getProgress();
                    prefs.edit().putInt(KEY_CHAT_HEIGHT_DP, dp).apply();
                    scrollChessChatToTop();
                }
            });
        }

        // Tries Russian first and falls back to the default locale if its data is missing or
        // unsupported. Any other init status leaves ttsReady false.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                int r = tts.setLanguage(new Locale("ru", "RU"));
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(Locale.getDefault());
                }
                ttsReady = true;
            }
        });

        Button btnToggle = findViewById(R.id.btn_chess_toggle_bottom);
        // One toggle hides or shows the chat input, chat list, height row, both chat toggles and
        // the network panel together, and flips the button label.
        btnToggle.setOnClickListener(v -> {
            bottomVisible = !bottomVisible;
            int vis = bottomVisible ? View.VISIBLE : View.GONE;
            chatBar.setVisibility(vis);
            chatScroll.setVisibility(vis);
            if (chatHeightRow != null) {
                chatHeightRow.setVisibility(vis);
            }
            if (btnSpeakChat != null) {
                btnSpeakChat.setVisibility(vis);
            }
            if (btnVoiceIncomingMuted != null) {
                btnVoiceIncomingMuted.setVisibility(vis);
            }
            networkPanel.setVisibility(vis);
            ((Button) v).setText(bottomVisible ? getString(R.string.game_chess_hide_panel) : getString(R.string.game_chess_show_panel));
        });

        // Binds the shared room UI controls, then lets a join intent carried by the activity enter
        // a room.
        net = new GameNetworkHelper(this, "chess", this);
        net.bind(R.id.game_net_btn, R.id.game_net_status, R.id.btn_game_invite, R.id.game_players_row);
        GamesExtras.handleJoinIntent(getIntent(), net);

        // Checks run in order: outside a room the move is silently dropped, and the later checks
        // each show a toast. Sending does not move any piece; the board changes only when the
        // server answers with chess_state.
        boardView.setOnMoveListener((from, to) -> {
            if (!net.isInRoom()) {
                return;
            }
            if (!iAmPlayer) {
                Toast.makeText(this, R.string.game_chess_observer_no_move, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!canMoveNow()) {
                Toast.makeText(this, R.string.game_chess_not_your_turn, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!isMyPieceAt(from)) {
                Toast.makeText(this, R.string.game_chess_not_your_piece, Toast.LENGTH_SHORT).show();
                return;
            }
            // A pawn reaching the last rank always promotes to a queen; no other piece can be
            // chosen.
            String promotion = "";
            if (needsPromotionPawn(from, to)) {
                promotion = "q";
            }
            JSONObject o = new JSONObject();
            try {
                o.put("type", "chess_move");
                o.put("from", from);
                o.put("to", to);
                if (!promotion.isEmpty()) {
                    o.put("promotion", promotion);
                }
            } catch (Exception ignored) {
            }
            // The result of send is ignored here; a rejected move comes back as an error message,
            // which handleGameServerMessage handles.
            net.send(o);
        });

        // Incoming copies of your own chat are dropped in handleGameServerMessage, so your row is
        // added here instead, and only when send reports success; the input is cleared only then
        // too.
        findViewById(R.id.chess_chat_send).setOnClickListener(v -> {
            String text = chatInput.getText() != null ? chatInput.getText().toString().trim() : "";
            if (text.isEmpty() || !net.isInRoom()) {
                return;
            }
            JSONObject o = new JSONObject();
            try {
                o.put("type", "chess_chat");
                o.put("text", text);
            } catch (Exception ignored) {
            }
            if (net.send(o)) {
                chatInput.setText("");
                appendChessChatEntry(myPhone, text, "", "", false);
            }
        });
        if (chessChatMic != null) {
            // Hold-to-talk: the touch handler starts recording on press and submits on release.
            chessChatMic.setOnTouchListener(this::onChessMicTouch);
        }
    }

    /**
     * Returns false outside a room so the touch is not consumed. Without the mic permission, a
     * press asks for it and records nothing, and the user has to press again after granting.
     */
    private boolean onChessMicTouch(View v, MotionEvent e) {
        if (!net.isInRoom()) {
            return false;
        }
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQ_RECORD_AUDIO);
                Toast.makeText(this, R.string.game_chess_voice_no_mic_perm, Toast.LENGTH_SHORT).show();
                return true;
            }
            startChessVoiceHold();
            v.setPressed(true);
            return true;
        }
        if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
            v.setPressed(false);
            finishChessVoiceHold();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because a single permission is requested.
        if (requestCode == REQ_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.game_chess_mic_a11y, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops any recorder still running, deletes the old clip at the fixed cache path, and records
     * AAC in MPEG-4. The pipeline is reset only after the recorder has started; if prepare or
     * start throws, the recorder is released and the failure toast is shown instead.
     */
    private void startChessVoiceHold() {
        stopVoiceRecordingOnly();
        try {
            voiceRecorder = new MediaRecorder();
            voiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            voiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            voiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            File out = new File(getCacheDir(), "chess_voice_hold.m4a");
            if (out.exists()) {
                //noinspection ResultOfMethodCallIgnored
                out.delete();
            }
            String s = out.getAbsolutePath();
            voiceRecorder.setOutputFile(s);
            voiceRecorder.prepare();
            voiceRecorder.start();
            // Clears the previous clip's state, including the commit flag. Without this,
            // tryFlushVoiceSend would refuse every clip after the first. Recognition listens
            // while the button is held, so the transcript is of the words in the clip.
            resetVoicePipeline();
            startSpeechTranscriptPass();
        } catch (Exception e) {
            stopVoiceRecordingOnly();
            Toast.makeText(this, R.string.game_chess_voice_upload_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the UI thread. It marks both halves done and sets the commit flag, so a late
     * transcript or the fallback timer cannot send anything for this clip.
     */
    private void markVoicePipelineFailed() {
        runOnUiThread(() -> {
            cancelVoiceSttForce();
            voiceUploadPartDone = true;
            voiceSttPartDone = true;
            pendingVoiceUrl = null;
            destroySpeechRecognizer();
            voiceSendCommitted.set(true);
            Toast.makeText(this, R.string.game_chess_voice_upload_fail, Toast.LENGTH_SHORT).show();
        });
    }

    private void cancelVoiceSttForce() {
        if (voiceSttForceRunnable != null) {
            mainHandler.removeCallbacks(voiceSttForceRunnable);
            voiceSttForceRunnable = null;
        }
    }

    /**
     * stop can throw, for example when nothing was recorded; the exception is ignored so reset and
     * release still run and the field is cleared.
     */
    private void stopVoiceRecordingOnly() {
        if (voiceRecorder != null) {
            try {
                voiceRecorder.stop();
            } catch (Exception ignored) {
            }
            try {
                voiceRecorder.reset();
                voiceRecorder.release();
            } catch (Exception ignored) {
            }
            voiceRecorder = null;
        }
    }

    /**
     * Stops the recorder, discards clips under 512 bytes such as a brief tap, and requires a login
     * token. It then tells the recognizer to finish and copies the clip to a uniquely named file
     * so the next hold can reuse the fixed path. Finally it uploads the copy on the executor.
     */
    private void finishChessVoiceHold() {
        File tmp = new File(getCacheDir(), "chess_voice_hold.m4a");
        stopVoiceRecordingOnly();
        if (!tmp.isFile() || tmp.length() < 512L) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return;
        }
        final String token = SessionPrefs.getToken(this);
        if (token == null || token.isEmpty()) {
            Toast.makeText(this, R.string.game_chess_voice_need_login, Toast.LENGTH_SHORT).show();
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return;
        }
        // Captured so that upload results for this clip are dropped if a newer hold has started,
        // since resetVoicePipeline increments the counter.
        final int gen = voicePipelineGen;
        Toast.makeText(this, R.string.game_chess_voice_toast_stt, Toast.LENGTH_SHORT).show();
        // Speech heard so far is recognized as if the speaker had stopped here.
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
        }
        // The timestamp in the name keeps an upload still in progress from sharing its file with
        // the next clip.
        final File toUpload = new File(getCacheDir(), "chess_voice_upload_" + System.currentTimeMillis() + ".m4a");
        try (FileInputStream fis = new FileInputStream(tmp);
                FileOutputStream fos = new FileOutputStream(toUpload)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = fis.read(buf)) != -1) {
                fos.write(buf, 0, n);
            }
            fos.flush();
        } catch (Exception err) {
            //noinspection ResultOfMethodCallIgnored
            toUpload.delete();
            markVoicePipelineFailed();
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return;
        }
        //noinspection ResultOfMethodCallIgnored
        tmp.delete();
        voiceUploadExecutor.execute(() -> {
            try {
                final String uploadedUrl = LansarelApi.uploadMediaFromUri(this, token, Uri.fromFile(toUpload),
                        toUpload.getName(), "audio/mp4");
                // Back on the UI thread; results from an older clip are ignored.
                runOnUiThread(() -> {
                    if (gen != voicePipelineGen) {
                        return;
                    }
                    pendingVoiceUrl = uploadedUrl;
                    voiceUploadPartDone = true;
                    cancelVoiceSttForce();
                    // Fallback: if no recognition result arrives within 12 s after the upload
                    // finishes, the clip is sent with an empty transcript.
                    voiceSttForceRunnable = () -> {
                        if (voiceSendCommitted.get()) {
                            return;
                        }
                        if (!voiceSttPartDone) {
                            pendingTranscript = "";
                            voiceSttPartDone = true;
                            tryFlushVoiceSend();
                        }
                    };
                    mainHandler.postDelayed(voiceSttForceRunnable, 12_000L);
                    // If the transcript is already in, this call sends immediately. Otherwise it
                    // returns, and onResults, onError or the fallback triggers the send later.
                    tryFlushVoiceSend();
                });
            } catch (Exception uploadErr) {
                // A failure is reported only for the current clip.
                runOnUiThread(() -> {
                    if (gen == voicePipelineGen) {
                        markVoicePipelineFailed();
                    }
                });
            } finally {
                //noinspection ResultOfMethodCallIgnored
                try {
                    // The upload copy is deleted whether the upload succeeded or failed.
                    toUpload.delete();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Starts a new clip: the generation is bumped, both halves are cleared and any pending
     * fallback is cancelled.
     */
    private void resetVoicePipeline() {
        cancelVoiceSttForce();
        voicePipelineGen++;
        voiceSendCommitted.set(false);
        voiceUploadPartDone = false;
        voiceSttPartDone = false;
        pendingVoiceUrl = null;
        pendingTranscript = "";
    }

    /**
     * If recognition is unavailable, the transcript half is marked done with an empty transcript;
     * the flush then waits for the upload. Otherwise a fresh recognizer is created for each clip,
     * listening for Russian free-form speech.
     */
    private void startSpeechTranscriptPass() {
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            cancelVoiceSttForce();
            voiceSttPartDone = true;
            pendingTranscript = "";
            tryFlushVoiceSend();
            return;
        }
        destroySpeechRecognizer();
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        Intent si = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        si.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        si.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}
            @Override
            public void onError(int error) {
                // A recognition error does not block the clip: it is still sent with its URL and
                // an empty transcript.
                cancelVoiceSttForce();
                pendingTranscript = "";
                voiceSttPartDone = true;
                tryFlushVoiceSend();
            }
            @Override
            public void onResults(Bundle results) {
                cancelVoiceSttForce();
                ArrayList<String> m = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Only the top hypothesis is kept, trimmed.
                pendingTranscript = m != null && !m.isEmpty() ? m.get(0).trim() : "";
                voiceSttPartDone = true;
                tryFlushVoiceSend();
            }
            @Override
            public void onPartialResults(Bundle partialResults) {}
            @Override
            public void onEvent(int eventType, Bundle params) {}
        });
        speechRecognizer.startListening(si);
    }

    /**
     * Sends one voice chat message when both halves are done. Trace: the upload finishes first,
     * sets its flag, posts the fallback and returns here; onResults then cancels the fallback,
     * stores the transcript and calls this again, which sends. With a null URL after a failure,
     * nothing is sent.
     */
    private void tryFlushVoiceSend() {
        if (!voiceUploadPartDone || !voiceSttPartDone) {
            return;
        }
        // The atomic swap lets only the first caller that finds both halves done go on to send.
        if (!voiceSendCommitted.compareAndSet(false, true)) {
            return;
        }
        String url = pendingVoiceUrl;
        if (url == null || url.isEmpty()) {
            destroySpeechRecognizer();
            return;
        }
        String tr = pendingTranscript != null ? pendingTranscript : "";
        JSONObject o = new JSONObject();
        try {
            o.put("type", "chess_chat");
            o.put("text", "");
            o.put("audioUrl", url);
            o.put("transcript", tr);
        } catch (Exception ignored) {
        }
        destroySpeechRecognizer();
        // The local row is added only if the send succeeded, mirroring the text send.
        if (net.send(o)) {
            cancelVoiceSttForce();
            appendChessChatEntry(myPhone, "", url, tr, false);
        }
    }

    /**
     * Stops and destroys the current recognizer, ignoring errors from either call, and clears the
     * field so a new one can be created.
     */
    private void destroySpeechRecognizer() {
        if (speechRecognizer != null) {
            try {
                speechRecognizer.stopListening();
            } catch (Exception ignored) {
            }
            try {
                speechRecognizer.destroy();
            } catch (Exception ignored) {
            }
            speechRecognizer = null;
        }
    }

    private void releaseVoicePlayer() {
        if (voicePlayer != null) {
            try {
                voicePlayer.stop();
            } catch (Exception ignored) {
            }
            try {
                voicePlayer.release();
            } catch (Exception ignored) {
            }
            voicePlayer = null;
        }
    }

    /**
     * Resolves a relative URL and replaces any clip already playing. Playback starts when the
     * async prepare completes, and the player is released on completion or error. Returning true
     * from the error listener marks the error handled, so the completion listener is not called as
     * well.
     */
    private void playIncomingVoiceUrl(String relOrAbsUrl) {
        if (relOrAbsUrl == null || relOrAbsUrl.isEmpty() || isFinishing()) {
            return;
        }
        String u = LansarelApi.absoluteUrl(this, relOrAbsUrl.trim());
        if (u.isEmpty()) {
            return;
        }
        try {
            releaseVoicePlayer();
            voicePlayer = new MediaPlayer();
            voicePlayer.setDataSource(u);
            voicePlayer.setOnPreparedListener(android.media.MediaPlayer::start);
            voicePlayer.setOnCompletionListener(mp -> releaseVoicePlayer());
            voicePlayer.setOnErrorListener((mp, what, extra) -> {
                releaseVoicePlayer();
                return true;
            });
            voicePlayer.prepareAsync();
        } catch (Exception e) {
            releaseVoicePlayer();
        }
    }

    /**
     * Builds one chat row: the text, or the voice label when only audio is present; a play button
     * only when there is audio; and a transcript line only when it is non-empty. Autoplay happens
     * only for incoming, unmuted voice. TTS speaks own and incoming rows alike, prefers the
     * transcript over the text, and QUEUE_FLUSH cuts off the previous utterance.
     */
    private void appendChessChatEntry(String fromPhone, String text, String audioUrl, String transcript, boolean incoming) {
        LayoutInflater inf = LayoutInflater.from(this);
        View v = inf.inflate(R.layout.item_chess_chat_line, chessChatContainer, false);
        ImageView ava = v.findViewById(R.id.chess_chat_avatar);
        TextView tv = v.findViewById(R.id.chess_chat_text);
        TextView tvTr = v.findViewById(R.id.chess_chat_transcript);
        Button btnPlay = v.findViewById(R.id.chess_chat_play);
        GameNetworkHelper.bindGameAvatar(this, ava, fromPhone);
        String t = text != null ? text : "";
        String tr = transcript != null ? transcript : "";
        final boolean hasVoice = audioUrl != null && !audioUrl.trim().isEmpty();
        if (!t.isEmpty()) {
            tv.setText(t);
        } else if (hasVoice) {
            tv.setText(getString(R.string.game_chess_voice_label));
        } else {
            tv.setText("");
        }
        if (hasVoice) {
            btnPlay.setVisibility(View.VISIBLE);
            final String pu = audioUrl.trim();
            btnPlay.setOnClickListener(vv -> playIncomingVoiceUrl(LansarelApi.absoluteUrl(this, pu)));
        } else {
            btnPlay.setVisibility(View.GONE);
        }
        if (!tr.isEmpty()) {
            tvTr.setVisibility(View.VISIBLE);
            tvTr.setText(tr);
        } else {
            tvTr.setVisibility(View.GONE);
        }
        // The newest row goes at the top, which is why the list is scrolled to the top rather than
        // the bottom.
        chessChatContainer.addView(v, 0);
        trimChessChatIfNeeded();
        scrollChessChatToTop();
        // The accessibility text joins the text or voice label with the transcript, for example
        // "<voice label>. hello".
        StringBuilder alon = new StringBuilder();
        if (!t.isEmpty()) {
            alon.append(t);
        } else if (hasVoice) {
            alon.append(getString(R.string.game_chess_voice_label));
        }
        if (!tr.isEmpty()) {
            if (alon.length() > 0) {
                alon.append(". ");
            }
            alon.append(tr);
        }
        String alText = alon.toString();
        if (chatScroll != null && !alText.isEmpty()) {
            chatScroll.announceForAccessibility(alText);
        }
        if (hasVoice && incoming && !voiceIncomingMuted) {
            playIncomingVoiceUrl(audioUrl.trim());
        }
        String speakSrc = !tr.isEmpty() ? tr : t;
        if (speakChatMessagesEnabled && ttsReady && tts != null && !speakSrc.isEmpty()) {
            tts.speak(speakSrc, TextToSpeech.QUEUE_FLUSH, null, "lansarel_chess_chat_msg");
        }
    }

    /**
     * Removes rows from the end, the oldest, until the cap holds; 101 rows lose one. Glide is
     * cleared on each removed avatar before its view is dropped.
     */
    private void trimChessChatIfNeeded() {
        if (chessChatContainer == null) {
            return;
        }
        while (chessChatContainer.getChildCount() > MAX_CHESS_CHAT_ROWS) {
            int last = chessChatContainer.getChildCount() - 1;
            View v = chessChatContainer.getChildAt(last);
            ImageView ava = v.findViewById(R.id.chess_chat_avatar);
            if (ava != null) {
                try {
                    Glide.with(this).clear(ava);
                } catch (Exception ignored) {
                }
            }
            chessChatContainer.removeViewAt(last);
        }
    }

    /**
     * Clears the Glide request on every row avatar and then removes all rows; used in onDestroy.
     */
    private void clearChessChatContainer() {
        if (chessChatContainer == null) {
            return;
        }
        int n = chessChatContainer.getChildCount();
        for (int i = 0; i < n; i++) {
            View v = chessChatContainer.getChildAt(i);
            ImageView ava = v.findViewById(R.id.chess_chat_avatar);
            if (ava != null) {
                try {
                    Glide.with(this).clear(ava);
                } catch (Exception ignored) {
                }
            }
        }
        chessChatContainer.removeAllViews();
    }

    /**
     * The role comes from the invite intent extra: "observer" in any case after trimming gives
     * observer, and anything else, including a missing extra, gives player.
     */
    private void sendChessRole() {
        String intentRole = getIntent().getStringExtra("lansarel_invite_role");
        String role = "player";
        if (intentRole != null) {
            String ir = intentRole.trim();
            if ("observer".equalsIgnoreCase(ir)) {
                role = "observer";
            }
        }
        JSONObject o = new JSONObject();
        try {
            o.put("type", "chess_role");
            o.put("role", role);
        } catch (Exception ignored) {
        }
        net.send(o);
    }

    /**
     * Applies the snapshot from created and joined messages. Empty fields leave earlier values in
     * place. The board shows white at the bottom only when this phone holds the white seat.
     * Spectator phones arrive as the keys of an object and are collected into an array for the
     * helper.
     */
    private void applyServerChessState(JSONObject srv) {
        if (srv == null) return;
        String placement = srv.optString("chessFen", "");
        if (!placement.isEmpty()) {
            lastFen = placement;
            boardView.setPiecePlacementFromFen(placement);
        }
        String w = srv.optString("chessWhite", "");
        String b = srv.optString("chessBlack", "");
        if (!w.isEmpty()) {
            whitePhone = w;
        }
        if (!b.isEmpty()) {
            blackPhone = b;
        }
        boolean isW = phonesEq(myPhone, whitePhone);
        boolean isB = phonesEq(myPhone, blackPhone);
        iAmPlayer = isW || isB;
        boardView.setWhiteAtBottom(isW);
        JSONObject sp = srv.optJSONObject("chessSpectators");
        JSONArray spec = null;
        if (sp != null) {
            spec = new JSONArray();
            Iterator<String> it = sp.keys();
            while (it.hasNext()) {
                spec.put(it.next());
            }
        }
        net.setChessTableRoles(w.isEmpty() ? null : w, b.isEmpty() ? null : b, spec);
    }

    /**
     * True only when this phone holds the seat whose letter is in the FEN's second field; a FEN
     * with no such field, or a phone holding neither seat, gives false. If the same phone holds
     * both seats, the white check decides.
     */
    private boolean canMoveNow() {
        if (lastFen.isEmpty()) {
            return false;
        }
        String[] p = lastFen.split("\\s+");
        if (p.length < 2) {
            return false;
        }
        boolean whiteTurn = "w".equals(p[1]);
        boolean amWhite = phonesEq(myPhone, whitePhone);
        boolean amBlack = phonesEq(myPhone, blackPhone);
        if (amWhite) {
            return whiteTurn;
        }
        if (amBlack) {
            return !whiteTurn;
        }
        return false;
    }

    /**
     * Maps a square such as "e2" to col 4 and row 6, with rank 8 at row 0. It expands the FEN
     * placement field, where a digit skips that many empty squares, and treats uppercase as a
     * white piece. An empty square gives false.
     */
    private boolean isMyPieceAt(String coord) {
        if (lastFen.isEmpty() || coord.length() < 2) {
            return false;
        }
        char file = coord.charAt(0);
        int r = coord.charAt(1) - '0';
        int col = file - 'a';
        int row = 8 - r;
        if (col < 0 || col > 7 || row < 0 || row > 7) {
            return false;
        }
        String[] p = lastFen.trim().split("\\s+");
        char[][] g = new char[8][8];
        String[] rows = p[0].split("/");
        for (int i = 0; i < 8; i++) {
            String line = rows[i];
            int f = 0;
            for (int k = 0; k < line.length(); k++) {
                char c = line.charAt(k);
                if (Character.isDigit(c)) {
                    f += c - '0';
                } else {
                    g[i][f] = c;
                    f++;
                }
            }
        }
        char piece = g[row][col];
        if (piece == 0) {
            return false;
        }
        boolean white = Character.isUpperCase(piece);
        boolean amWhite = phonesEq(myPhone, whitePhone);
        return (white && amWhite) || (!white && phonesEq(myPhone, blackPhone));
    }

    /**
     * Rebuilds the same grid as isMyPieceAt and returns true when the moving piece is a pawn of
     * either colour and the target rank is 8 or 1, for example 'P' moving from e7 to e8. The move
     * listener bounds-checks the from square via isMyPieceAt before calling this.
     */
    private boolean needsPromotionPawn(String from, String to) {
        if (from.length() < 2 || to.length() < 2 || lastFen.isEmpty()) {
            return false;
        }
        char file = from.charAt(0);
        int r = from.charAt(1) - '0';
        int col = file - 'a';
        int row = 8 - r;
        String[] p = lastFen.trim().split("\\s+");
        char[][] g = new char[8][8];
        String[] rows = p[0].split("/");
        for (int i = 0; i < 8; i++) {
            String line = rows[i];
            int f = 0;
            for (int k = 0; k < line.length(); k++) {
                char c = line.charAt(k);
                if (Character.isDigit(c)) {
                    f += c - '0';
                } else {
                    g[i][f] = c;
                    f++;
                }
            }
        }
        char pc = g[row][col];
        if (pc != 'p' && pc != 'P') {
            return false;
        }
        char toRank = to.charAt(1);
        return toRank == '8' || toRank == '1';
    }

    /**
     * An exact match is tried first, then a match after LansarelApi.normalizePhone. A null on
     * either side, or a null normalized phone, never matches.
     */
    private static boolean phonesEq(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        String na = LansarelApi.normalizePhone(a);
        String nb = LansarelApi.normalizePhone(b);
        return na != null && na.equals(nb);
    }

    /**
     * The game counts as ended if any of the four flags is set, which stops the clocks. The status
     * line shows checkmate with the masked winner, or game over for draw or gameOver; a stalemate
     * flag alone stops the clocks but adds no status text.
     */
    private void applyChessStateUi(JSONObject s) {
        currentTurnLetter = s.optString("turn", "");
        boolean ended = s.optBoolean("gameOver", false)
                || s.optBoolean("checkmate", false)
                || s.optBoolean("stalemate", false)
                || s.optBoolean("draw", false);
        chessClockGameOver = ended;
        // When the turn passes, for example from "w" to "b", black is reset to 5:00 while white
        // keeps its remaining seconds until its next turn begins.
        if (!ended && !currentTurnLetter.equals(lastClockTurn)) {
            if ("w".equals(currentTurnLetter)) {
                whiteMoveSecLeft = CHESS_MOVE_BUDGET_SEC;
            }
            if ("b".equals(currentTurnLetter)) {
                blackMoveSecLeft = CHESS_MOVE_BUDGET_SEC;
            }
            lastClockTurn = currentTurnLetter;
        }
        boolean checkmate = s.optBoolean("checkmate", false);
        boolean draw = s.optBoolean("draw", false);
        boolean go = s.optBoolean("gameOver", false);
        String winner = s.optString("winnerPhone", "");
        if ("w".equals(currentTurnLetter)) {
            chessTurnLabel.setText(R.string.game_chess_turn_white);
            GameNetworkHelper.bindGameAvatar(this, chessTurnAvatar, whitePhone);
        } else if ("b".equals(currentTurnLetter)) {
            chessTurnLabel.setText(R.string.game_chess_turn_black);
            GameNetworkHelper.bindGameAvatar(this, chessTurnAvatar, blackPhone);
        } else {
            chessTurnLabel.setText("");
            chessTurnAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
        }
        StringBuilder b = new StringBuilder();
        if (checkmate) {
            b.append(getString(R.string.game_chess_checkmate));
            if (!winner.isEmpty()) {
                b.append(" ").append(PhonePrivacy.maskTailThree(winner));
            }
        } else if (draw || go) {
            b.append(getString(R.string.game_chess_game_over));
        }
        if (b.length() > 0) {
            chessStatusExtra.setVisibility(View.VISIBLE);
            chessStatusExtra.setText(b.toString());
        } else {
            chessStatusExtra.setVisibility(View.GONE);
            chessStatusExtra.setText("");
        }
        updateChessClockViews();
        if (chessClockGameOver) {
            stopChessClock();
        } else {
            scheduleChessClock();
        }
    }

    /**
     * Minutes and two-digit seconds: 300 gives "5:00" and 65 gives "1:05"; negative values show
     * 0:00.
     */
    private static String formatChessClock(int sec) {
        if (sec < 0) {
            sec = 0;
        }
        int m = sec / 60;
        int s = sec % 60;
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * Hours are added only when non-zero: 3725 gives "1:02:05" and 125 gives "2:05".
     */
    private static String formatTotalGame(int sec) {
        if (sec < 0) {
            sec = 0;
        }
        int h = sec / 3600;
        int m = (sec % 3600) / 60;
        int s = sec % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    private void updateTotalGameTimeView() {
        if (chessTotalGameTime != null) {
            chessTotalGameTime.setText(formatTotalGame(totalGameSec));
        }
    }

    private void updateChessClockViews() {
        if (chessClockWhite != null) {
            chessClockWhite.setText(formatChessClock(whiteMoveSecLeft));
        }
        if (chessClockBlack != null) {
            chessClockBlack.setText(formatChessClock(blackMoveSecLeft));
        }
    }

    /**
     * Converts dp to pixels with the display density, so 120 dp at density 2.0 gives 240 px.
     * Nothing changes if the scroll view has no layout params yet.
     */
    private void applyChatScrollHeightDp(int dp) {
        if (chatScroll == null) {
            return;
        }
        float d = getResources().getDisplayMetrics().density;
        int px = Math.round(dp * d);
        ViewGroup.LayoutParams lp = chatScroll.getLayoutParams();
        if (lp == null) {
            return;
        }
        lp.height = px;
        chatScroll.setLayoutParams(lp);
        syncChessChatInnerMinHeight();
        scrollChessChatToTop();
    }

    /**
     * Makes the inner content at least as tall as the visible chat area. A zero height before
     * layout is skipped.
     */
    private void syncChessChatInnerMinHeight() {
        if (chatScroll == null || chessChatScrollInner == null) {
            return;
        }
        int h = chatScroll.getHeight();
        if (h > 0) {
            chessChatScrollInner.setMinimumHeight(h);
        }
    }

    private void updateChatHeightValueLabel(int dp) {
        if (chatHeightValue != null) {
            chatHeightValue.setText(getString(R.string.game_chess_chat_height_fmt, dp));
        }
    }

    /**
     * Runs the scroll twice, immediately and again after 80 ms, so it also takes effect after a
     * layout pass that finishes after the first post.
     */
    private void scrollChessChatToTop() {
        if (chatScroll == null) {
            return;
        }
        final Runnable r = () -> {
            syncChessChatInnerMinHeight();
            chatScroll.scrollTo(0, 0);
        };
        chatScroll.post(r);
        chatScroll.postDelayed(r, 80);
    }

    /**
     * Removes pending ticks first so only one tick chain ever runs, however often chess_state
     * arrives. The first tick runs as soon as it is posted, not one second later.
     */
    private void scheduleChessClock() {
        chessClockHandler.removeCallbacks(chessClockRunnable);
        if (chessClockGameOver || TextUtils.isEmpty(lastFen)) {
            return;
        }
        chessClockHandler.post(chessClockRunnable);
    }

    private void stopChessClock() {
        chessClockHandler.removeCallbacks(chessClockRunnable);
    }

    /**
     * The clock stops while the activity is paused, so time away is not counted; onResume restarts
     * it.
     */
    @Override
    protected void onPause() {
        stopChessClock();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (chatScroll != null) {
            chatScroll.post(() -> {
                syncChessChatInnerMinHeight();
                scrollChessChatToTop();
            });
        }
        if (!chessClockGameOver && !TextUtils.isEmpty(lastFen)) {
            scheduleChessClock();
        }
    }

    /**
     * Messages that arrive while finishing are dropped, and any throwable from handling is logged
     * instead of being passed back to the helper.
     */
    @Override
    public void onGameServerMessage(JSONObject msg) {
        if (msg == null || isFinishing()) {
            return;
        }
        try {
            handleGameServerMessage(msg);
        } catch (Throwable t) {
            Log.e("GameChess", "handle msg", t);
        }
    }

    /**
     * Dispatches on the message type: room entry, position update, seat change, chat and errors.
     * Other types are ignored.
     */
    private void handleGameServerMessage(JSONObject msg) {
        String type = msg.optString("type", "");
        // Entering a room resets the total timer and applies the snapshot. The role is sent only
        // once, even if joined arrives again.
        if ("created".equals(type) || "joined".equals(type)) {
            totalGameSec = 0;
            updateTotalGameTimeView();
            applyServerChessState(msg.optJSONObject("state"));
            if (!chessRoleSent) {
                chessRoleSent = true;
                sendChessRole();
            }
            return;
        }
        if ("chess_state".equals(type)) {
            boardView.clearSelection();
            String f = msg.optString("fen", "");
            // The FEN is replaced even when empty, and an empty FEN stops the clock through
            // scheduleChessClock.
            lastFen = f;
            boardView.setPiecePlacementFromFen(f);
            // The orientation rule here differs from the roles handlers: white is also at the
            // bottom while the black seat is empty.
            boolean whiteBottom = phonesEq(myPhone, whitePhone) || TextUtils.isEmpty(blackPhone);
            boardView.setWhiteAtBottom(whiteBottom);
            applyChessStateUi(msg);
            return;
        }
        if ("chess_roles".equals(type)) {
            // Missing fields become empty strings, so a vacated seat clears instead of keeping its
            // old phone.
            whitePhone = msg.optString("white", "");
            blackPhone = msg.optString("black", "");
            boolean isW = phonesEq(myPhone, whitePhone);
            boolean isB = phonesEq(myPhone, blackPhone);
            iAmPlayer = isW || isB;
            boardView.setWhiteAtBottom(isW);
            net.setChessTableRoles(whitePhone.isEmpty() ? null : whitePhone,
                    blackPhone.isEmpty() ? null : blackPhone,
                    msg.optJSONArray("spectators"));
            return;
        }
        if ("chess_chat".equals(type)) {
            String from = msg.optString("from", "");
            String t = msg.optString("text", "");
            // Accepts the audio URL under either key spelling.
            String au = msg.optString("audioUrl", "");
            if (au.isEmpty()) {
                au = msg.optString("audioURL", "");
            }
            String tr = msg.optString("transcript", "");
            // Your own messages were already added when sent, so their echoes are skipped.
            if (phonesEq(from, myPhone)) {
                return;
            }
            appendChessChatEntry(from, t, au, tr, true);
            return;
        }
        // Only the illegal-move and not-your-turn codes get a toast and clear the board selection;
        // other errors are ignored.
        if ("error".equals(type)) {
            String err = msg.optString("error", "");
            if ("chess_illegal".equals(err)) {
                boardView.clearSelection();
                Toast.makeText(this, R.string.game_chess_illegal, Toast.LENGTH_SHORT).show();
            } else if ("chess_not_your_turn".equals(err)) {
                boardView.clearSelection();
                Toast.makeText(this, R.string.game_chess_not_your_turn, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Releases everything the activity owns: the clock, the fallback timer, the recognizer, the
     * player, the recorder, the upload executor, the chat rows, TTS and the network helper.
     */
    @Override
    protected void onDestroy() {
        stopChessClock();
        cancelVoiceSttForce();
        destroySpeechRecognizer();
        releaseVoicePlayer();
        stopVoiceRecordingOnly();
        voiceUploadExecutor.shutdown();
        clearChessChatContainer();
        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception ignored) {
            }
            tts = null;
            ttsReady = false;
        }
        if (net != null) {
            net.onDestroy();
        }
        super.onDestroy();
    }
}
