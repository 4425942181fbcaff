package com.lansarel.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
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
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * Голосовой звонок через тот же сигнальный сокет, что и видеозвонок, с аудио-соединением
 * WebRtcCallEngine (без камеры).
 *
 * MODE_OUT: invite → звонок → accept собеседника → offer/answer.
 * MODE_IN: "Принять" / "Отклонить"; звонок наблюдателя или маяка Радионяни принимается сам.
 */
public class VoiceCallActivity extends AppCompatActivity
        implements WebRtcSignalingCoordinator.EnvelopeRouter, WebRtcCallEngine.Delegate {

    public static final String EXTRA_PEER = "voice_call_peer";
    public static final String EXTRA_CALL_ID = "voice_call_id";
    public static final String EXTRA_MODE = "voice_call_mode";
    public static final String MODE_OUT = "out";
    public static final String MODE_IN = "in";

    private static final int REQ_MIC = 6713;

    public static void startOutgoing(Activity from, String peerPhone, String callId) {
        Intent i = new Intent(from, VoiceCallActivity.class);
        i.putExtra(EXTRA_MODE, MODE_OUT);
        i.putExtra(EXTRA_PEER, peerPhone);
        i.putExtra(EXTRA_CALL_ID, callId);
        from.startActivity(i);
    }

    private String peerPhone = "";
    private String callId = "";
    private boolean outgoing;
    private boolean acceptedIncoming;
    private boolean micGranted;
    private boolean peerAcceptedOutgoing;
    private boolean speakerOn;
    private boolean micOn = true;

    private View incomingArea;
    private View activeArea;
    private TextView statusTv;
    private ImageButton speakerBtn;
    private ImageButton micBtn;

    private WebRtcSignalingCoordinator coord;
    private WebRtcCallEngine engine;
    private MediaPlayer ringPlayer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_voice_call);

        outgoing = MODE_OUT.equals(getIntent().getStringExtra(EXTRA_MODE));
        String p = getIntent().getStringExtra(EXTRA_PEER);
        String c = getIntent().getStringExtra(EXTRA_CALL_ID);
        peerPhone = p != null ? p : "";
        callId = c != null ? c : "";
        if (TextUtils.isEmpty(peerPhone) || TextUtils.isEmpty(callId)) {
            Toast.makeText(this, R.string.voice_call_peer_offline, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (!outgoing && IncomingCallDedup.shouldSuppressIncomingUi(callId)) {
            finish();
            return;
        }

        incomingArea = findViewById(R.id.voice_call_incoming_area);
        activeArea = findViewById(R.id.voice_call_active_area);
        statusTv = findViewById(R.id.voice_call_status);
        speakerBtn = findViewById(R.id.voice_call_speaker);
        micBtn = findViewById(R.id.voice_call_mic);
        String masked = PhonePrivacy.maskTailThree(peerPhone);
        ((TextView) findViewById(R.id.voice_call_peer_incoming)).setText(masked);
        ((TextView) findViewById(R.id.voice_call_peer_line)).setText(masked);
        ((Button) findViewById(R.id.voice_call_hangup)).setOnClickListener(v -> hangup());
        ((Button) findViewById(R.id.voice_call_reject)).setOnClickListener(v -> hangup());
        ((ImageButton) findViewById(R.id.voice_call_accept)).setOnClickListener(v -> onIncomingAccept());
        speakerBtn.setOnClickListener(v -> applySpeakerOutput(!speakerOn));
        micBtn.setOnClickListener(v -> applyMicState(!micOn));

        coord = WebRtcSignalingCoordinator.get(this);
        coord.acquire();
        coord.setVoiceRouter(this);

        if (outgoing) {
            incomingArea.setVisibility(View.GONE);
            activeArea.setVisibility(View.VISIBLE);
            enterCallAudio();
            if (hasMic()) {
                micGranted = true;
                beginOutgoingSignaling();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            }
        } else {
            incomingArea.setVisibility(View.VISIBLE);
            activeArea.setVisibility(View.GONE);
            // A beacon called by its observer (or the other way round) answers at once.
            RadioNannySession.prepareIncomingNannyVoice(this, peerPhone);
            if (RadioNannySession.shouldAutoAcceptVoice(peerPhone)) {
                onIncomingAccept();
            } else {
                startRinging();
            }
        }
    }

    private boolean hasMic() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void enterCallAudio() {
        statusTv.setText(R.string.voice_call_status_connecting);
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        applySpeakerOutput(false);
    }

    private void onIncomingAccept() {
        acceptedIncoming = true;
        if (hasMic()) {
            micGranted = true;
            proceedIncomingAccept();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_MIC) return;
        if (!hasMic()) {
            Toast.makeText(this, R.string.voice_call_need_mic, Toast.LENGTH_LONG).show();
            hangup();
            return;
        }
        micGranted = true;
        if (outgoing) {
            beginOutgoingSignaling();
        } else if (acceptedIncoming) {
            proceedIncomingAccept();
        }
    }

    private void beginOutgoingSignaling() {
        coord.runWhenReady(() -> {
            try {
                JSONObject invite = new JSONObject().put("k", "invite").put("media", "audio");
                if (!coord.send(peerPhone, callId, invite)) {
                    runOnUiThread(() -> {
                        Toast.makeText(this, R.string.voice_call_peer_offline, Toast.LENGTH_LONG).show();
                        finish();
                    });
                    return;
                }
                runOnUiThread(() -> statusTv.setText(R.string.voice_call_status_ringing));
            } catch (Exception e) {
                runOnUiThread(this::finish);
            }
        });
    }

    private void proceedIncomingAccept() {
        stopRinging();
        incomingArea.setVisibility(View.GONE);
        activeArea.setVisibility(View.VISIBLE);
        enterCallAudio();
        coord.runWhenReady(() -> {
            try {
                coord.send(peerPhone, callId, new JSONObject().put("k", "accept").put("media", "audio"));
                runOnUiThread(() -> startEngine(false));
            } catch (Exception e) {
                runOnUiThread(this::finish);
            }
        });
    }

    /** The caller makes the offer; the callee waits for it in route(). */
    private void startEngine(boolean makeOffer) {
        disposeEngine();
        engine = new WebRtcCallEngine(this, this);
        engine.createPeerConnection(false);
        applyMicState(micOn);
        if (makeOffer) engine.createOffer();
    }

    private void disposeEngine() {
        if (engine != null) {
            engine.dispose();
            engine = null;
        }
    }

    private void applyMicState(boolean on) {
        micOn = on;
        if (engine != null) engine.setMicrophoneEnabled(on);
        micBtn.setImageResource(on ? R.drawable.ic_video_call_mic_on : R.drawable.ic_video_call_mic_off);
        micBtn.setContentDescription(getString(on ? R.string.video_call_mic_on_cd : R.string.video_call_mic_off_cd));
    }

    private void applySpeakerOutput(boolean wantSpeaker) {
        speakerOn = wantSpeaker;
        CallAudioRoute.setSpeakerOn((AudioManager) getSystemService(Context.AUDIO_SERVICE), speakerOn);
        speakerBtn.setImageResource(speakerOn ? R.drawable.ic_voice_speaker_on : R.drawable.ic_voice_speaker_off);
        speakerBtn.setContentDescription(getString(
                speakerOn ? R.string.voice_call_speaker_on_cd : R.string.voice_call_speaker_off_cd));
    }

    private void startRinging() {
        stopRinging();
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (uri == null) return;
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
            stopRinging();
        }
    }

    private void stopRinging() {
        if (ringPlayer == null) return;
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

    @Override
    public boolean route(JSONObject envelope) {
        if (envelope == null) return false;
        if ("webrtc_error".equals(envelope.optString("type", ""))) {
            if (!callId.equals(envelope.optString("callId", ""))) return false;
            runOnUiThread(() -> {
                Toast.makeText(this, R.string.voice_call_peer_offline, Toast.LENGTH_LONG).show();
                finish();
            });
            return true;
        }
        if (!"webrtc".equals(envelope.optString("type", ""))) return false;
        if (!callId.equals(envelope.optString("callId", ""))) return false;
        JSONObject body = envelope.optJSONObject("body");
        if (body == null) return true;
        String k = body.optString("k", "");
        if ("hangup".equals(k) || "reject".equals(k)) {
            runOnUiThread(this::finish);
            return true;
        }
        if ("accept".equals(k) && outgoing && !peerAcceptedOutgoing) {
            peerAcceptedOutgoing = true;
            runOnUiThread(() -> {
                if (micGranted) startEngine(true);
            });
            return true;
        }
        if ("sdp".equals(k)) {
            String sdp = body.optString("sdp", "");
            if (sdp.isEmpty()) return true;
            SessionDescription.Type type = "offer".equalsIgnoreCase(body.optString("sdpType", ""))
                    ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER;
            SessionDescription desc = new SessionDescription(type, sdp);
            runOnUiThread(() -> {
                if (engine == null) return;
                if (outgoing && type == SessionDescription.Type.ANSWER) {
                    engine.setRemoteAnswer(desc);
                    statusTv.setText(R.string.voice_call_status_active);
                } else if (!outgoing && type == SessionDescription.Type.OFFER) {
                    engine.setRemoteOfferThenAnswer(desc);
                    statusTv.setText(R.string.voice_call_status_active);
                }
            });
            return true;
        }
        if ("ice".equals(k)) {
            String candidate = body.optString("candidate", "");
            if (candidate.isEmpty()) return true;
            IceCandidate ice = new IceCandidate(body.optString("sdpMid", ""), body.optInt("sdpMLineIndex", 0), candidate);
            runOnUiThread(() -> {
                if (engine != null) engine.addIceCandidate(ice);
            });
        }
        return true;
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        if (candidate == null) return;
        try {
            coord.send(peerPhone, callId, new JSONObject().put("k", "ice").put("candidate", candidate.sdp)
                    .put("sdpMid", candidate.sdpMid != null ? candidate.sdpMid : "")
                    .put("sdpMLineIndex", candidate.sdpMLineIndex));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        try {
            coord.send(peerPhone, callId, new JSONObject().put("k", "sdp")
                    .put("sdpType", sdp.type == SessionDescription.Type.OFFER ? "offer" : "answer")
                    .put("sdp", sdp.description));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        runOnUiThread(() -> {
            if (state == PeerConnection.IceConnectionState.CONNECTED
                    || state == PeerConnection.IceConnectionState.COMPLETED) {
                statusTv.setText(R.string.voice_call_status_active);
            } else if (state == PeerConnection.IceConnectionState.DISCONNECTED
                    || state == PeerConnection.IceConnectionState.FAILED
                    || state == PeerConnection.IceConnectionState.CLOSED) {
                statusTv.setText(R.string.voice_call_status_ended);
                finish();
            }
        });
    }

    @Override
    public void onError(String message) {
        runOnUiThread(() -> {
            if (message != null && !message.isEmpty()) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            finish();
        });
    }

    @Override
    public void onRemoteVideoTrack(VideoTrack track) {
    }

    @Override
    public void onLocalVideoTrack(@Nullable VideoTrack track) {
    }

    private void hangup() {
        stopRinging();
        try {
            coord.send(peerPhone, callId, new JSONObject().put("k", "hangup"));
        } catch (Exception ignored) {
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        stopRinging();
        disposeEngine();
        if (coord != null) {
            coord.setVoiceRouter(null);
            coord.release();
            applySpeakerOutput(false);
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.setMode(AudioManager.MODE_NORMAL);
        }
        // The Radio Nanny beacon paused its microphone for this call; nothing else resumes it.
        RadioNannySession.clearMicPauseForCall();
        super.onDestroy();
    }
}
