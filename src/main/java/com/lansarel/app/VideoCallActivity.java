/*
 * Runs one video call screen for either the caller or the callee, swapping JSON signaling messages
 * with the peer through a shared coordinator and handing media to a WebRTC engine. onCreate checks
 * the intent, acquires the coordinator, sets up both renderers on one shared EGL context and picks
 * the outgoing or incoming path. Camera and microphone permission gate both paths before any
 * engine is created. route filters incoming envelopes by type and call id and forwards SDP and ICE
 * to the engine on the UI thread, while engine callbacks send local descriptions and candidates
 * back. Every end path goes through finish, and onDestroy undoes audio, volume, sink, renderer,
 * engine and coordinator state.
 */
package com.lansarel.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Full-screen video call UI.
 *
 * MODE_OUT : send invite → ringing → peer accepts → WebRTC offer/answer.
 * MODE_IN  : show Accept / Reject → on Accept send {@code accept} → remote offer arrives.
 */
public class VideoCallActivity extends AppCompatActivity
        implements WebRtcSignalingCoordinator.EnvelopeRouter, WebRtcCallEngine.Delegate {

    /**
     * Intent extra keys read in onCreate; EXTRA_MODE holds MODE_OUT or MODE_IN, and any other
     * value, including none, is treated as incoming.
     */
    public static final String EXTRA_PEER = "video_call_peer";
    public static final String EXTRA_CALL_ID = "video_call_id";
    public static final String EXTRA_MODE = "video_call_mode";
    public static final String MODE_OUT = "out";
    public static final String MODE_IN = "in";

    /**
     * Request code shared by the outgoing and the accept permission requests;
     * onRequestPermissionsResult ignores results with any other code.
     */
    private static final int REQ_MEDIA = 6712;

    /**
     * Launches the caller side; a null or empty peer or call id makes onCreate show the offline
     * toast and finish at once.
     */
    public static void startOutgoing(Activity from, String peerPhone, String callId) {
        Intent i = new Intent(from, VideoCallActivity.class);
        i.putExtra(EXTRA_MODE, MODE_OUT);
        i.putExtra(EXTRA_PEER, peerPhone);
        i.putExtra(EXTRA_CALL_ID, callId);
        from.startActivity(i);
    }

    /**
     * Never null after onCreate: a missing extra becomes the text "null" through String.valueOf
     * and is then reset to empty.
     */
    private String peerPhone = "";
    private String callId = "";
    private boolean outgoing;
    private boolean speakerOn;
    /**
     * Set when the user taps Accept, so a permission grant arriving later knows to continue the
     * incoming path.
     */
    private boolean acceptedIncoming;
    /**
     * True once camera and microphone are both granted; a peer accept that arrives while this is
     * false does not start caller media.
     */
    private boolean mediaGranted;
    private boolean micOn = true;
    /**
     * Whether the voice call stream was zeroed by the sound button; savedVoiceCallStreamVolume
     * holds the level to restore, or -1 when nothing is saved.
     */
    private boolean remoteSpeakerVolumeMuted;
    private int savedVoiceCallStreamVolume = -1;
    /**
     * Set on the first accept only, so a repeated accept envelope does not recreate the caller
     * engine.
     */
    private boolean peerAcceptedOutgoing;

    private View incomingArea;
    private View activeArea;
    private TextView peerIncoming;
    private TextView peerLine;
    private TextView statusTv;
    private SurfaceViewRenderer remoteView;
    private SurfaceViewRenderer localView;
    /**
     * Tracks currently attached to the renderers, kept so sinks can be removed before a new track
     * is bound, re-added on resume or by the keep-alive, and detached in onDestroy.
     */
    private VideoTrack remoteTrackBound;
    private VideoTrack localTrackBound;

    private ImageButton acceptBtn;
    private ImageButton micBtn;
    private Button muteSoundBtn;
    private Button hangupBtn;
    private Button rejectBtn;
    private ImageButton speakerBtn;
    private Button cameraToggleBtn;
    private Button resetWindowsBtn;

    private WebRtcSignalingCoordinator coord;
    private WebRtcCallEngine engine;
    /**
     * Ring stream level from before startIncomingAlerts raised it to maximum, or -1 once restored
     * or never saved.
     */
    private int savedRingVolume = -1;
    private MediaPlayer ringPlayer;
    /**
     * Main-looper handler that drives the sink keep-alive, so each tick touches the renderers on
     * the UI thread.
     */
    private final Handler sinkHandler = new Handler(Looper.getMainLooper());

    /** Interval for periodically re-attaching the remote and local video sinks. */
    private static final long REMOTE_VIDEO_SINK_REFRESH_MS = 6000L;

    /**
     * Self-rescheduling tick: each run re-attaches both sinks and posts itself again, so with 6000
     * ms it fires at 6 s, 12 s, 18 s after arming until removeCallbacks stops it.
     */
    private final Runnable remoteSinkKeepAliveTick = new Runnable() {
        @Override
        public void run() {
            reconnectRemoteVideoSink();
            reconnectLocalVideoSink();
            sinkHandler.postDelayed(this, REMOTE_VIDEO_SINK_REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display from timing out while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_call);

        outgoing = MODE_OUT.equals(getIntent().getStringExtra(EXTRA_MODE));
        // getStringExtra returns null for a missing extra, and String.valueOf turns that into the
        // text "null", which the next two checks map back to empty.
        peerPhone = String.valueOf(getIntent().getStringExtra(EXTRA_PEER));
        callId = String.valueOf(getIntent().getStringExtra(EXTRA_CALL_ID));
        if ("null".equals(peerPhone)) peerPhone = "";
        if ("null".equals(callId)) callId = "";

        // Both ids are needed to address signaling messages, so without either the screen closes
        // before touching the coordinator.
        if (TextUtils.isEmpty(peerPhone) || TextUtils.isEmpty(callId)) {
            Toast.makeText(this, R.string.voice_call_peer_offline, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // An incoming screen for a call id that IncomingCallDedup suppresses closes silently, with
        // no toast and no alerts.
        if (!outgoing && IncomingCallDedup.shouldSuppressIncomingUi(callId)) {
            finish();
            return;
        }

        // Dismiss the incoming call notification.
        NotificationManager nmi = getSystemService(NotificationManager.class);
        // getSystemService may return null here, so the cancel is skipped rather than failing
        // startup.
        if (nmi != null) {
            nmi.cancel(7406);
        }

        incomingArea = findViewById(R.id.video_call_incoming_area);
        activeArea = findViewById(R.id.video_call_active_area);
        peerIncoming = findViewById(R.id.video_call_peer_incoming);
        peerLine = findViewById(R.id.video_call_peer_line);
        statusTv = findViewById(R.id.video_call_status);
        remoteView = findViewById(R.id.video_call_remote_view);
        localView = findViewById(R.id.video_call_local_view);
        hangupBtn = findViewById(R.id.video_call_hangup);
        acceptBtn = findViewById(R.id.video_call_accept);
        rejectBtn = findViewById(R.id.video_call_reject);
        speakerBtn = findViewById(R.id.video_call_speaker);
        cameraToggleBtn = findViewById(R.id.video_call_camera_toggle);
        micBtn = findViewById(R.id.video_call_mic);
        muteSoundBtn = findViewById(R.id.video_call_mute_sound);
        resetWindowsBtn = findViewById(R.id.video_call_reset_windows);

        // acquire is balanced by release in onDestroy, which also runs when a later check in
        // onCreate finishes early; the coord null check there covers the exits before this point.
        coord = WebRtcSignalingCoordinator.get(this);
        coord.acquire();
        coord.setVoiceRouter(this);

        // Shared root EGL context used by both renderers.
        EglBase fullscreenRootEgl = WebRtcCallEngine.requireSharedRootEglForVideo(this);
        // Without a shared EGL context neither renderer can be initialised, so the call ends with
        // the media toast; the coordinator acquired above is released in onDestroy.
        if (fullscreenRootEgl == null) {
            Toast.makeText(this, R.string.video_call_need_media, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The remote view is drawn unmirrored beneath the local preview, which sits above it
        // through setZOrderMediaOverlay(true); syncCameraFacingUi then sets the preview's mirror
        // from the preferred camera.
        remoteView.init(fullscreenRootEgl.getEglBaseContext(), null);
        remoteView.setMirror(false);
        remoteView.setEnableHardwareScaler(true);
        remoteView.setZOrderMediaOverlay(false);
        remoteView.setVisibility(View.VISIBLE);
        localView.init(fullscreenRootEgl.getEglBaseContext(), null);
        localView.setMirror(true);
        localView.setEnableHardwareScaler(true);
        localView.setZOrderMediaOverlay(true);
        localView.setVisibility(View.VISIBLE);

        remoteView.setOnTouchListener(CallWindowTransformTouchHelper.listener());
        localView.setOnTouchListener(CallWindowTransformTouchHelper.listener());
        // No engine exists yet, so the camera label and mirror start from the front-camera
        // default.
        syncCameraFacingUi(null);

        // Only the masked number is displayed; peerPhone itself stays unmasked because every send
        // addresses it.
        String maskedPeer = PhonePrivacy.maskTailThree(peerPhone);
        peerIncoming.setText(maskedPeer);
        peerLine.setText(maskedPeer);

        hangupBtn.setOnClickListener(v -> hangup());
        acceptBtn.setOnClickListener(v -> onIncomingAccept());
        // Reject reuses hangup, so declining sends a hangup message rather than a reject message.
        rejectBtn.setOnClickListener(v -> hangup());
        if (cameraToggleBtn != null) {
            // Reads engine into a local, so a tap before media starts or after disposal does
            // nothing; after a switch the label and mirror are resynced from the engine's new
            // preference.
            cameraToggleBtn.setOnClickListener(v -> {
                WebRtcCallEngine e = engine;
                if (e != null) {
                    e.toggleCameraFacing();
                    syncCameraFacingUi(e);
                }
            });
        }
        if (speakerBtn != null) {
            speakerBtn.setOnClickListener(v -> applySpeakerOutput(!speakerOn));
        }
        if (micBtn != null) {
            micBtn.setOnClickListener(v -> applyMicState(!micOn));
        }
        if (muteSoundBtn != null) {
            muteSoundBtn.setOnClickListener(v -> applyRemoteSpeakerVolumeMute(!remoteSpeakerVolumeMuted));
        }
        if (resetWindowsBtn != null) {
            resetWindowsBtn.setOnClickListener(v -> resetVideoWindowsTransform());
        }

        // The caller goes straight to the active panel and sets communication mode with earpiece
        // output before asking for permissions; the callee sees the accept panel and hears the
        // ringtone until it answers.
        if (outgoing) {
            incomingArea.setVisibility(View.GONE);
            activeArea.setVisibility(View.VISIBLE);
            statusTv.setText(R.string.video_call_status_connecting);
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            applySpeakerOutput(false);
            ensurePermissionsThenStartOutgoing();
        } else {
            incomingArea.setVisibility(View.VISIBLE);
            activeArea.setVisibility(View.GONE);
            startIncomingAlerts();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-adds both sinks on every resume; before any track is bound this does nothing.
        rebindVideoSinksIfNeeded();
    }

    /** Re-attaches the bound video tracks to their renderers. */
    private void rebindVideoSinksIfNeeded() {
        // Each sink is removed before being added back, so re-attaching does not depend on whether
        // it was still attached; any throwable from the tracks is swallowed so resume cannot crash
        // here.
        if (remoteView == null || localView == null) return;
        try {
            if (remoteTrackBound != null) {
                remoteTrackBound.removeSink(remoteView);
                remoteTrackBound.addSink(remoteView);
            }
            if (localTrackBound != null) {
                localTrackBound.removeSink(localView);
                localTrackBound.addSink(localView);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resets scale, rotation and translation of both video views. Does not affect WebRTC sinks.
     */
    private void resetVideoWindowsTransform() {
        resetSingleVideoWindowTransform(remoteView);
        resetSingleVideoWindowTransform(localView);
    }

    /**
     * Null views are skipped; the values written are the identity transform, so repeating the
     * reset gives the same result.
     */
    private static void resetSingleVideoWindowTransform(@Nullable View v) {
        if (v == null) return;
        v.setScaleX(1f);
        v.setScaleY(1f);
        v.setRotation(0f);
        v.setTranslationX(0f);
        v.setTranslationY(0f);
    }

    /**
     * With permissions already held the invite goes out at once; otherwise
     * onRequestPermissionsResult resumes the flow through REQ_MEDIA.
     */
    private void ensurePermissionsThenStartOutgoing() {
        if (hasMediaPermissions()) {
            mediaGranted = true;
            beginOutgoingSignaling();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    REQ_MEDIA);
        }
    }

    /**
     * The flag is set before the permission check so the result callback can continue the accept
     * once access is granted.
     */
    private void onIncomingAccept() {
        acceptedIncoming = true;
        if (hasMediaPermissions()) {
            mediaGranted = true;
            proceedIncomingAcceptAfterPerms();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    REQ_MEDIA);
        }
    }

    /**
     * Both camera and microphone must be granted; holding only one counts as not granted and leads
     * to a new request.
     */
    private boolean hasMediaPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant state is read again from the system instead of from grantResults; a denial of
        // either permission hangs up, sending a hangup message and closing the screen.
        if (requestCode != REQ_MEDIA) return;
        if (!hasMediaPermissions()) {
            Toast.makeText(this, R.string.video_call_need_media, Toast.LENGTH_LONG).show();
            hangup();
            return;
        }
        mediaGranted = true;
        // An incoming screen without an accept tap takes no action here.
        if (outgoing) {
            beginOutgoingSignaling();
        } else if (acceptedIncoming) {
            proceedIncomingAcceptAfterPerms();
        }
    }

    /**
     * The invite is sent once the coordinator is ready; a false send result shows the offline
     * toast and closes the screen. Status moves to ringing only after a successful send, and the
     * engine is created later, when the peer's accept arrives in route.
     */
    private void beginOutgoingSignaling() {
        statusTv.setText(R.string.video_call_status_connecting);
        coord.runWhenReady(() -> {
            try {
                JSONObject invite = new JSONObject();
                invite.put("k", "invite");
                invite.put("media", "video");
                boolean sent = coord.send(peerPhone, callId, invite);
                if (!sent) {
                    runOnUiThread(() -> {
                        Toast.makeText(this, R.string.voice_call_peer_offline, Toast.LENGTH_LONG).show();
                        finish();
                    });
                    return;
                }
                runOnUiThread(() -> statusTv.setText(R.string.video_call_status_ringing));
            } catch (Exception e) {
                runOnUiThread(this::finish);
            }
        });
    }

    /**
     * Stops ringtone and vibration and restores the ring volume before switching to the active
     * panel and communication audio mode, matching the caller's setup.
     */
    private void proceedIncomingAcceptAfterPerms() {
        stopIncomingAlerts();
        incomingArea.setVisibility(View.GONE);
        activeArea.setVisibility(View.VISIBLE);
        statusTv.setText(R.string.video_call_status_connecting);
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        applySpeakerOutput(false);
        // Unlike the invite, the accept send result is not checked; the engine is built on the UI
        // thread right after, ready for the caller's offer to arrive through route.
        coord.runWhenReady(() -> {
            try {
                JSONObject accept = new JSONObject();
                accept.put("k", "accept");
                accept.put("media", "video");
                coord.send(peerPhone, callId, accept);
                runOnUiThread(VideoCallActivity.this::createEngineAndWaitOffer);
            } catch (Exception e) {
                runOnUiThread(VideoCallActivity.this::finish);
            }
        });
    }

    /**
     * Any earlier engine is disposed first so only one peer connection exists; micOn is reapplied
     * so a mic toggle made before the engine existed takes effect on it.
     */
    private void createEngineAndWaitOffer() {
        disposeEngine();
        engine = new WebRtcCallEngine(this, this);
        engine.createPeerConnection(true);
        applyMicState(micOn);
        syncCameraFacingUi(engine);
    }

    /**
     * Same setup as the callee's engine, then createOffer; the resulting description comes back
     * through onLocalDescription, which sends it as an sdp message.
     */
    private void startCallerMediaAfterAccept() {
        disposeEngine();
        engine = new WebRtcCallEngine(this, this);
        engine.createPeerConnection(true);
        applyMicState(micOn);
        syncCameraFacingUi(engine);
        engine.createOffer();
    }

    private void disposeEngine() {
        if (engine != null) {
            engine.dispose();
            engine = null;
        }
    }

    /**
     * A null engine counts as preferring the front camera, so the label reads front and the
     * preview is mirrored; the rear camera is shown unmirrored.
     */
    private void syncCameraFacingUi(@Nullable WebRtcCallEngine eng) {
        boolean prefFront = eng == null || eng.isPreferringFrontCamera();
        if (cameraToggleBtn != null) {
            cameraToggleBtn.setText(
                    prefFront ? R.string.video_call_camera_front_label : R.string.video_call_camera_rear_label);
        }
        localView.setMirror(prefFront);
    }

    /** Arm periodic sink re-attach (see {@link #remoteSinkKeepAliveTick}). */
    private void startRemoteVideoSinkKeepAlive() {
        // Removing first means arming twice never leaves two ticks queued; the first tick runs one
        // interval later, not immediately.
        stopRemoteVideoSinkKeepAlive();
        sinkHandler.postDelayed(remoteSinkKeepAliveTick, REMOTE_VIDEO_SINK_REFRESH_MS);
    }

    private void stopRemoteVideoSinkKeepAlive() {
        sinkHandler.removeCallbacks(remoteSinkKeepAliveTick);
    }

    /**
     * Does nothing until a remote track is bound; errors from the track are swallowed so the tick
     * still reschedules.
     */
    private void reconnectRemoteVideoSink() {
        if (remoteTrackBound == null || remoteView == null) return;
        try {
            remoteTrackBound.removeSink(remoteView);
            remoteTrackBound.addSink(remoteView);
        } catch (Exception ignored) {
        }
    }

    private void reconnectLocalVideoSink() {
        if (localTrackBound == null || localView == null) return;
        try {
            localTrackBound.removeSink(localView);
            localTrackBound.addSink(localView);
        } catch (Exception ignored) {
        }
    }

    /**
     * Records the state even without an engine, so a later engine picks it up; the icon, alpha and
     * content description follow the new state.
     */
    private void applyMicState(boolean micEnabled) {
        micOn = micEnabled;
        if (engine != null) {
            engine.setMicrophoneEnabled(micEnabled);
        }
        if (micBtn != null) {
            micBtn.setImageResource(micEnabled ? R.drawable.ic_video_call_mic_on : R.drawable.ic_video_call_mic_off);
            micBtn.setAlpha(micEnabled ? 1f : 0.92f);
            micBtn.setContentDescription(getString(
                    micEnabled ? R.string.video_call_mic_on_cd : R.string.video_call_mic_off_cd));
        }
    }

    /**
     * Mutes remote audio by setting the {@link AudioManager#STREAM_VOICE_CALL} volume to zero;
     * unmuting restores the saved volume.
     */
    private void applyRemoteSpeakerVolumeMute(boolean mute) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        // Only the first mute saves the current level, so muting twice cannot overwrite the saved
        // value with zero.
        if (mute && !remoteSpeakerVolumeMuted) {
            savedVoiceCallStreamVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
            remoteSpeakerVolumeMuted = true;
        } else if (!mute && remoteSpeakerVolumeMuted) {
            int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            // The saved level is clamped to the stream maximum, or half the maximum with a floor
            // of one when none was saved: with maximum 7, saved 5 restores 5, saved 9 restores 7,
            // and no saved value restores 3.
            int v = savedVoiceCallStreamVolume >= 0 ? Math.min(savedVoiceCallStreamVolume, max) : Math.max(max / 2, 1);
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, v, 0);
            savedVoiceCallStreamVolume = -1;
            remoteSpeakerVolumeMuted = false;
        }
        syncMuteSoundButtonUi();
    }

    /**
     * Runs after every mute or unmute request, even one that changed nothing, so the button always
     * reflects remoteSpeakerVolumeMuted.
     */
    private void syncMuteSoundButtonUi() {
        if (muteSoundBtn == null) return;
        if (remoteSpeakerVolumeMuted) {
            muteSoundBtn.setText(R.string.video_call_mute_sound);
            muteSoundBtn.setContentDescription(getString(R.string.video_call_mute_sound_cd));
        } else {
            muteSoundBtn.setText(R.string.video_call_unmute_sound);
            muteSoundBtn.setContentDescription(getString(R.string.video_call_unmute_sound_cd));
        }
    }

    /**
     * The AudioManager is passed on without a null check; speakerOn and the icon follow the
     * request regardless.
     */
    private void applySpeakerOutput(boolean wantSpeaker) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        speakerOn = wantSpeaker;
        CallAudioRoute.setSpeakerOn(am, speakerOn);
        if (speakerBtn != null) {
            speakerBtn.setImageResource(
                    speakerOn ? R.drawable.ic_voice_speaker_on : R.drawable.ic_voice_speaker_off);
            speakerBtn.setContentDescription(getString(
                    speakerOn ? R.string.voice_call_speaker_on_cd : R.string.voice_call_speaker_off_cd));
        }
    }

    private void startIncomingAlerts() {
        // Any ringtone or vibration already running is stopped first so repeated calls never stack
        // players.
        stopIncomingAlertsOnlyMedia();
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // The current ring level is saved before the stream is forced to its maximum;
            // stopIncomingAlerts restores it once.
            savedRingVolume = am.getStreamVolume(AudioManager.STREAM_RING);
            am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        }
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (uri == null) {
            // Falls back to the settings default ringtone URI when RingtoneManager resolves none.
            uri = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
        }
        if (uri != null) {
            // Synchronous prepare, then looping playback until stopped; any setup failure releases
            // the partial player and only vibration remains.
            try {
                ringPlayer = new MediaPlayer();
                ringPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                ringPlayer.setDataSource(this, uri);
                ringPlayer.setLooping(true);
                ringPlayer.prepare();
                ringPlayer.start();
            } catch (Exception e) {
                releaseRingPlayer();
            }
        }
        Vibrator vibrator = ContextCompat.getSystemService(this, Vibrator.class);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Values alternate off and on in milliseconds, starting with off: no delay, buzz 450,
            // pause 180, buzz 450, pause 180, buzz 900, a 2160 ms cycle; repeat index 0 loops it
            // from the start until cancel.
            long[] pattern = {0, 450, 180, 450, 180, 900};
            // VibrationEffect needs API 26; older devices use the array form with the same pattern
            // and repeat index.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        }
    }

    /**
     * Stops sound and vibration but leaves the ring volume raised; startIncomingAlerts uses this
     * so it does not restore a volume it is about to save again.
     */
    private void stopIncomingAlertsOnlyMedia() {
        releaseRingPlayer();
        Vibrator vibrator = ContextCompat.getSystemService(this, Vibrator.class);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private void stopIncomingAlerts() {
        stopIncomingAlertsOnlyMedia();
        // Restores only when a level was saved, then clears it to -1, so calls from hangup and
        // onDestroy restore it just once.
        if (savedRingVolume >= 0) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
            }
            savedRingVolume = -1;
        }
    }

    /**
     * stop and release are tried separately so a failing stop still releases the player; the field
     * is cleared either way.
     */
    private void releaseRingPlayer() {
        if (ringPlayer != null) {
            try {
                ringPlayer.stop();
            } catch (Exception ignored) {
            }
            try {
                ringPlayer.release();
            } catch (Exception ignored) {
            }
            ringPlayer = null;
        }
    }

    @Override
    public boolean route(JSONObject envelope) {
        // Returns false for anything not of type webrtc or for another call id; once matched it
        // returns true even when the body is missing or the kind is unknown.
        if (envelope == null) return false;
        if (!"webrtc".equals(envelope.optString("type", ""))) return false;
        if (!callId.equals(envelope.optString("callId", ""))) return false;
        JSONObject body = envelope.optJSONObject("body");
        if (body == null) return true;
        String k = body.optString("k", "");
        // A peer hangup or reject closes this screen; onDestroy then cleans up without sending
        // anything back.
        if ("hangup".equals(k) || "reject".equals(k)) {
            runOnUiThread(this::finish);
            return true;
        }
        // Only the caller reacts to accept, and only the first time; if media permission is still
        // missing the flag is set but no engine starts.
        if ("accept".equals(k) && outgoing && !peerAcceptedOutgoing) {
            peerAcceptedOutgoing = true;
            runOnUiThread(() -> {
                if (mediaGranted) startCallerMediaAfterAccept();
            });
            return true;
        }
        if ("sdp".equals(k)) {
            String sdpType = body.optString("sdpType", "");
            String sdp = body.optString("sdp", "");
            // Empty SDP is dropped; any sdpType other than offer, matched case-insensitively,
            // including a missing one, is treated as an answer.
            if (sdp.isEmpty()) return true;
            SessionDescription.Type type;
            if ("offer".equalsIgnoreCase(sdpType)) {
                type = SessionDescription.Type.OFFER;
            } else {
                type = SessionDescription.Type.ANSWER;
            }
            SessionDescription desc = new SessionDescription(type, sdp);
            runOnUiThread(() -> {
                // The caller applies only answers and the callee only offers; mismatches, and
                // anything arriving before the engine exists, are dropped silently.
                if (engine == null) return;
                if (outgoing && type == SessionDescription.Type.ANSWER) {
                    engine.setRemoteAnswer(desc);
                    statusTv.setText(R.string.video_call_status_active);
                } else if (!outgoing && type == SessionDescription.Type.OFFER) {
                    engine.setRemoteOfferThenAnswer(desc);
                    statusTv.setText(R.string.video_call_status_active);
                }
            });
            return true;
        }
        if ("ice".equals(k)) {
            String candidate = body.optString("candidate", "");
            String sdpMid = body.optString("sdpMid", "");
            // A missing sdpMLineIndex defaults to 0 and a missing sdpMid to empty text; empty
            // candidates are dropped, and so are those arriving before the engine exists.
            int sdpMLineIndex = body.optInt("sdpMLineIndex", 0);
            if (candidate.isEmpty()) return true;
            IceCandidate ice = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
            runOnUiThread(() -> {
                if (engine != null) engine.addIceCandidate(ice);
            });
            return true;
        }
        return true;
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Writes the same fields route reads for ice, with a null sdpMid sent as empty text; send
        // failures are ignored so one lost candidate does not end the call.
        if (candidate == null) return;
        try {
            JSONObject ice = new JSONObject();
            ice.put("k", "ice");
            ice.put("candidate", candidate.sdp);
            ice.put("sdpMid", candidate.sdpMid != null ? candidate.sdpMid : "");
            ice.put("sdpMLineIndex", candidate.sdpMLineIndex);
            coord.send(peerPhone, callId, ice);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        runOnUiThread(() -> {
            // Connected or completed marks the call active, re-binds sinks and arms the
            // keep-alive; disconnected, failed and closed all end the call without a hangup
            // message, and other states change nothing.
            if (state == PeerConnection.IceConnectionState.CONNECTED
                    || state == PeerConnection.IceConnectionState.COMPLETED) {
                statusTv.setText(R.string.video_call_status_active);
                rebindVideoSinksIfNeeded();
                startRemoteVideoSinkKeepAlive();
            } else if (state == PeerConnection.IceConnectionState.DISCONNECTED
                    || state == PeerConnection.IceConnectionState.FAILED
                    || state == PeerConnection.IceConnectionState.CLOSED) {
                statusTv.setText(R.string.voice_call_status_ended);
                finish();
            }
        });
    }

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        // Any type other than OFFER is labelled answer, matching how route reads sdpType back.
        try {
            JSONObject o = new JSONObject();
            o.put("k", "sdp");
            o.put("sdpType", sdp.type == SessionDescription.Type.OFFER ? "offer" : "answer");
            o.put("sdp", sdp.description);
            coord.send(peerPhone, callId, o);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onError(String message) {
        // Any engine error ends the call, with a short toast only when the message is non-empty.
        runOnUiThread(() -> {
            if (message != null && !message.isEmpty()) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            finish();
        });
    }

    @Override
    public void onRemoteVideoTrack(VideoTrack track) {
        runOnUiThread(() -> {
            // The old track's sink is removed before the new track is bound so the renderer is fed
            // by one track; a null track hides the view and stops the keep-alive.
            if (remoteTrackBound != null) {
                try {
                    remoteTrackBound.removeSink(remoteView);
                } catch (Exception ignored) {
                }
            }
            remoteTrackBound = track;
            if (track != null) {
                remoteView.setVisibility(View.VISIBLE);
                remoteTrackBound.setEnabled(true);
                remoteTrackBound.addSink(remoteView);
                startRemoteVideoSinkKeepAlive();
            } else {
                remoteView.setVisibility(View.INVISIBLE);
                stopRemoteVideoSinkKeepAlive();
            }
        });
    }

    @Override
    public void onLocalVideoTrack(VideoTrack track) {
        runOnUiThread(() -> {
            // The mirror is resynced first because a new local track may follow a camera switch;
            // binding then works like onRemoteVideoTrack but leaves the keep-alive alone.
            syncCameraFacingUi(engine);
            if (localTrackBound != null) {
                try {
                    localTrackBound.removeSink(localView);
                } catch (Exception ignored) {
                }
            }
            localTrackBound = track;
            if (track != null) {
                localView.setVisibility(View.VISIBLE);
                localTrackBound.setEnabled(true);
                localTrackBound.addSink(localView);
            } else {
                localView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void hangup() {
        // The keep-alive and alerts stop first, the hangup send is best effort, and finish runs
        // even when building or sending the message throws.
        stopRemoteVideoSinkKeepAlive();
        stopIncomingAlerts();
        try {
            JSONObject hangup = new JSONObject();
            hangup.put("k", "hangup");
            coord.send(peerPhone, callId, hangup);
        } catch (Exception ignored) {
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        stopRemoteVideoSinkKeepAlive();
        stopIncomingAlerts();
        // Restores the voice call volume saved by the sound button before the audio mode is reset.
        if (remoteSpeakerVolumeMuted) {
            applyRemoteSpeakerVolumeMute(false);
        }
        applySpeakerOutput(false);
        // Sinks are removed before the renderers are released; the try blocks also absorb views
        // that are still null when onCreate finished early.
        if (remoteTrackBound != null) {
            try {
                remoteTrackBound.removeSink(remoteView);
            } catch (Exception ignored) {
            }
            remoteTrackBound = null;
        }
        if (localTrackBound != null) {
            try {
                localTrackBound.removeSink(localView);
            } catch (Exception ignored) {
            }
            localTrackBound = null;
        }
        try {
            localView.release();
        } catch (Exception ignored) {
        }
        try {
            remoteView.release();
        } catch (Exception ignored) {
        }
        // The engine is disposed before the coordinator; clearing the router and releasing balance
        // the setVoiceRouter and acquire calls from onCreate.
        disposeEngine();
        if (coord != null) {
            coord.setVoiceRouter(null);
            coord.release();
        }
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // Returns audio to normal mode, undoing the communication mode set for either side; it
            // also runs for an incoming call that was never answered.
            am.setMode(AudioManager.MODE_NORMAL);
        }
        super.onDestroy();
    }
}
