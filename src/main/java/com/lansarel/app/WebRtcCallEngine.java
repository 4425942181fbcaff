/*
 * Runs one WebRTC peer connection for an audio call or an audio-and-video call. It builds local
 * media from a process-wide factory and passes SDP, ICE candidates, remote video tracks and errors
 * to a Delegate. A caller first calls createPeerConnection, then drives negotiation with
 * createOffer, setRemoteOfferThenAnswer or setRemoteAnswer, and passes in remote candidates
 * through addIceCandidate. The static factory and EGL context are created once under a lock and
 * nothing here disposes them, while each engine owns its peer connection, audio pipeline and
 * camera pipeline and tears them down on dispose or before building a new connection. The camera
 * facing can change mid-call: the capture pipeline is rebuilt and swapped into the existing video
 * sender, and the old track and source are disposed later on the main looper.
 */
package com.lansarel.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * WebRTC media and SDP helpers (Google org.webrtc SDK).
 */
public final class WebRtcCallEngine {

    /**
     * Callbacks are forwarded directly from the PeerConnection and SdpObserver callbacks without
     * any thread switch, so implementations run on whatever thread WebRTC uses for those
     * observers.
     */
    public interface Delegate {
        void onLocalDescription(SessionDescription sdp);
        void onIceCandidate(IceCandidate candidate);
        void onRemoteVideoTrack(VideoTrack track);
        void onIceConnectionChange(PeerConnection.IceConnectionState state);
        void onError(String message);
        /** Local capture track created or replaced (camera flip). */
        void onLocalVideoTrack(@Nullable VideoTrack track);
    }

    /**
     * Application context taken in the constructor and reused for ICE configuration, camera
     * enumeration, capturer initialisation and factory creation.
     */
    private final Context appContext;
    private final Delegate delegate;

    /**
     * Null before createPeerConnection, after dispose, or when factory creation of the connection
     * failed; every negotiation method returns early or drops its input while it is null.
     */
    @Nullable
    private PeerConnection peerConnection;
    @Nullable
    private SurfaceTextureHelper surfaceTextureHelper;
    @Nullable
    private CameraVideoCapturer videoCapturer;
    @Nullable
    private VideoSource videoSource;
    @Nullable
    private VideoTrack localVideoTrack;
    @Nullable
    private AudioTrack localAudioTrack;
    @Nullable
    private AudioSource audioSource;

    /**
     * Set from the addLocalVideo argument of createPeerConnection; recreateLocalVideoSender checks
     * it, so on an audio-only call a camera flip only changes preferredFrontCamera.
     */
    private boolean videoEnabled;
    /** Chat camera: front vs back (switchable during a video call). */
    private boolean preferredFrontCamera = true;

    /**
     * Created lazily by ensureFactory, shared by every engine instance and never reset, so all
     * engines use one audio device module and one set of codec factories.
     */
    private static PeerConnectionFactory sharedFactory;
    /** Shared EGL context used by the codec factories and camera capture. */
    private static EglBase sharedEgl;
    private static final Object FACTORY_LOCK = new Object();

    public WebRtcCallEngine(Context context, Delegate delegate) {
        this.appContext = context.getApplicationContext();
        this.delegate = delegate;
    }

    /**
     * Returns the existing factory when there is one; otherwise builds it under FACTORY_LOCK so
     * concurrent first callers cannot create two. PeerConnectionFactory.initialize must run before
     * the builder, and sharedEgl must exist before the codec factories because both take its
     * context. sharedEgl is assigned in the same locked block, so once this returns it is
     * non-null. The two true arguments switch on optional features of DefaultVideoEncoderFactory;
     * the Options object is left at defaults.
     */
    private static PeerConnectionFactory ensureFactory(Context app) {
        synchronized (FACTORY_LOCK) {
            if (sharedFactory != null) {
                return sharedFactory;
            }
            PeerConnectionFactory.InitializationOptions init = PeerConnectionFactory.InitializationOptions
                    .builder(app.getApplicationContext())
                    .createInitializationOptions();
            PeerConnectionFactory.initialize(init);
            sharedEgl = EglBase.create();
            JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(app.getApplicationContext())
                    .createAudioDeviceModule();
            DefaultVideoEncoderFactory enc = new DefaultVideoEncoderFactory(
                    sharedEgl.getEglBaseContext(),
                    true,
                    true);
            DefaultVideoDecoderFactory dec = new DefaultVideoDecoderFactory(sharedEgl.getEglBaseContext());
            PeerConnectionFactory.Options opts = new PeerConnectionFactory.Options();
            sharedFactory = PeerConnectionFactory.builder()
                    .setOptions(opts)
                    .setAudioDeviceModule(adm)
                    .setVideoEncoderFactory(enc)
                    .setVideoDecoderFactory(dec)
                    .createPeerConnectionFactory();
            return sharedFactory;
        }
    }

    /** Root EGL context for video requires the factory to exist (same instance used for tracks). */
    public static EglBase requireSharedRootEglForVideo(Context app) {
        // Calling ensureFactory first is what guarantees sharedEgl is non-null, since it is only
        // assigned while the factory is built. Renderers set up with this context share it with
        // the decoder factory and the capture helper.
        ensureFactory(app.getApplicationContext());
        return sharedEgl;
    }

    /**
     * Audio-only variant: no camera is opened and toggling the camera later does nothing.
     */
    public void createPeerConnection() {
        createPeerConnection(false);
    }

    /**
     * Disposes any previous connection and its media first, so calling this again replaces the
     * call state rather than adding to it. If the factory returns no connection, the delegate gets
     * "no_pc" and no tracks are made. The audio track is always added; video is added only when
     * requested and the camera starts, and a camera failure leaves a working audio-only connection
     * plus an error callback.
     */
    public void createPeerConnection(boolean addLocalVideo) {
        disposePeer();
        this.videoEnabled = addLocalVideo;
        PeerConnectionFactory factory = ensureFactory(appContext);

        List<PeerConnection.IceServer> servers = WebRtcIceConfig.iceServersSnapshot(appContext);
        PeerConnection.RTCConfiguration rtc = new PeerConnection.RTCConfiguration(servers);
        // With unified plan, local media is attached through addTrack and remote media normally
        // arrives through onTrack.
        rtc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // If any assignment throws, the fields after it keep their defaults and creation still
        // goes ahead. The receiving timeout is in milliseconds: 600_000 ms is ten minutes.
        try {
            rtc.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            rtc.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
            rtc.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            rtc.iceConnectionReceivingTimeout = 600_000;
        } catch (Exception ignored) {
            // keep defaults on failure
        }

        // Only ICE connection state, gathered candidates and remote video tracks reach the
        // delegate; every other observer event is ignored.
        peerConnection = factory.createPeerConnection(rtc, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) { }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                if (delegate != null) {
                    delegate.onIceConnectionChange(iceConnectionState);
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) { }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) { }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                // Null candidates are filtered out, so the delegate never has to check for null
                // here.
                if (delegate != null && iceCandidate != null) {
                    delegate.onIceCandidate(iceCandidate);
                }
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) { }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                // Only the first video track of the stream is reported. Remote video can be
                // reported from onAddStream, onAddTrack and onTrack, so the delegate may see the
                // same track more than once and should tolerate repeats.
                if (delegate != null && mediaStream != null && mediaStream.videoTracks != null && !mediaStream.videoTracks.isEmpty()) {
                    delegate.onRemoteVideoTrack(mediaStream.videoTracks.get(0));
                }
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) { }

            @Override
            public void onDataChannel(DataChannel dataChannel) { }

            @Override
            public void onRenegotiationNeeded() { }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                if (delegate != null && rtpReceiver != null) {
                    MediaStreamTrack t = rtpReceiver.track();
                    // Audio receivers are skipped; remote audio plays through the audio device
                    // module without delegate involvement.
                    if (t instanceof VideoTrack) {
                        delegate.onRemoteVideoTrack((VideoTrack) t);
                    }
                }
            }

            @Override
            public void onTrack(RtpTransceiver transceiver) {
                if (delegate != null && transceiver != null && transceiver.getReceiver() != null) {
                    MediaStreamTrack t = transceiver.getReceiver().track();
                    if (t instanceof VideoTrack) {
                        delegate.onRemoteVideoTrack((VideoTrack) t);
                    }
                }
            }
        });
        if (peerConnection == null) {
            if (delegate != null) {
                delegate.onError("no_pc");
            }
            return;
        }

        // Both local tracks use the stream id "lansarel_stream", so the remote side sees audio and
        // video as one stream.
        audioSource = factory.createAudioSource(new MediaConstraints());
        localAudioTrack = factory.createAudioTrack("lansarel_audio", audioSource);
        localAudioTrack.setEnabled(true);
        peerConnection.addTrack(localAudioTrack, Collections.singletonList("lansarel_stream"));

        if (videoEnabled) {
            setupLocalVideo(factory);
        }
    }

    /**
     * Uses empty constraints; on success the offer is first applied as the local description and
     * only then handed to the delegate. Does nothing before createPeerConnection.
     */
    public void createOffer() {
        if (peerConnection == null) {
            return;
        }
        final MediaConstraints mc = new MediaConstraints();
        peerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                applyLocalSdpThenNotify(sessionDescription);
            }

            @Override
            public void onSetSuccess() { }

            @Override
            public void onCreateFailure(String s) {
                if (delegate != null) {
                    delegate.onError(s != null ? s : "offer_fail");
                }
            }

            @Override
            public void onSetFailure(String s) {
                if (delegate != null) {
                    delegate.onError(s != null ? s : "set_fail");
                }
            }
        }, mc);
    }

    /**
     * The connection is captured in pc so the async callback works on the one it started with.
     * After the remote offer is applied, the identity check skips answering if the connection was
     * replaced or disposed meanwhile; otherwise the answer goes through applyLocalSdpThenNotify
     * like an offer.
     */
    public void setRemoteOfferThenAnswer(SessionDescription offer) {
        final PeerConnection pc = peerConnection;
        if (pc == null) {
            return;
        }
        pc.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) { }

            @Override
            public void onSetSuccess() {
                if (pc != peerConnection) {
                    return;
                }
                MediaConstraints mc = new MediaConstraints();
                pc.createAnswer(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription answer) {
                        applyLocalSdpThenNotify(answer);
                    }

                    @Override
                    public void onSetSuccess() { }

                    @Override
                    public void onCreateFailure(String s) {
                        if (delegate != null) {
                            delegate.onError(s != null ? s : "answer_fail");
                        }
                    }

                    @Override
                    public void onSetFailure(String s) {
                        if (delegate != null) {
                            delegate.onError(s != null ? s : "set_fail");
                        }
                    }
                }, mc);
            }

            // A set-description observer never produces a description, so only onSetFailure
            // matters at this level.
            @Override
            public void onCreateFailure(String s) { }

            @Override
            public void onSetFailure(String s) {
                if (delegate != null) {
                    delegate.onError(s != null ? s : "remote_offer");
                }
            }
        }, offer);
    }

    /**
     * Applies the peer's answer to our earlier offer. Success is silent; only a failure reaches
     * the delegate, as the library message or "remote_answer".
     */
    public void setRemoteAnswer(SessionDescription answer) {
        final PeerConnection pc = peerConnection;
        if (pc == null) {
            return;
        }
        pc.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) { }

            @Override
            public void onSetSuccess() { }

            @Override
            public void onCreateFailure(String s) { }

            @Override
            public void onSetFailure(String s) {
                if (delegate != null) {
                    delegate.onError(s != null ? s : "remote_answer");
                }
            }
        }, answer);
    }

    /**
     * When the delegate is null nothing is applied, so a description is set locally only when
     * someone can receive it. The delegate gets sd after setLocalDescription succeeds, which means
     * the SDP it sends is the one already in effect locally.
     */
    private void applyLocalSdpThenNotify(final SessionDescription sd) {
        final PeerConnection pc = peerConnection;
        if (pc != null && delegate != null) {
            pc.setLocalDescription(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) { }
                @Override
                public void onSetSuccess() {
                    delegate.onLocalDescription(sd);
                }
                @Override
                public void onCreateFailure(String s) {
                    delegate.onError(s != null ? s : "local_sdp");
                }
                @Override
                public void onSetFailure(String s) {
                    delegate.onError(s != null ? s : "local_set");
                }
            }, sd);
        }
    }

    /**
     * Call only after createPeerConnection: before it, after dispose, or with a null candidate,
     * the call does nothing and the candidate is dropped.
     */
    public void addIceCandidate(IceCandidate candidate) {
        if (peerConnection != null && candidate != null) {
            peerConnection.addIceCandidate(candidate);
        }
    }

    /** True when the chat video camera should open the front-facing sensor. */
    public boolean isPreferringFrontCamera() {
        return preferredFrontCamera;
    }

    /** Flips the preferred camera; the capture is only rebuilt for peers with video. */
    public void toggleCameraFacing() {
        // The preference always flips, even with no call or video, so the next camera start uses
        // the new facing.
        preferredFrontCamera = !preferredFrontCamera;
        recreateLocalVideoSender();
    }

    /** Ensure front camera is active (no-op if already front). */
    public void switchToFrontCamera() {
        // Returning early avoids tearing down and reopening a camera that already faces the
        // requested way.
        if (preferredFrontCamera) {
            return;
        }
        preferredFrontCamera = true;
        recreateLocalVideoSender();
    }

    /** Ensure back camera is active (no-op if already back). */
    public void switchToBackCamera() {
        if (!preferredFrontCamera) {
            return;
        }
        preferredFrontCamera = false;
        recreateLocalVideoSender();
    }

    /** Mute / unmute microphone audio (WebRTC local audio track). */
    public void setMicrophoneEnabled(boolean enabled) {
        // Disabling the track keeps the sender in place and sends no microphone audio; before
        // createPeerConnection or after dispose there is no track and the call is ignored.
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(enabled);
        }
    }

    /**
     * Replaces local video capture and swaps the existing outgoing {@link RtpSender} track in place
     * so remote peers receive a fresh frame stream (new {@link VideoTrack} instance).
     */
    private void recreateLocalVideoSender() {
        // Picks the first sender currently carrying a video track. If none matches, for example
        // because an earlier camera start failed, the new track is attached with addTrack instead.
        final PeerConnection pc = peerConnection;
        if (pc == null || !videoEnabled) {
            return;
        }
        RtpSender videoSender = null;
        for (RtpSender s : pc.getSenders()) {
            MediaStreamTrack tr = s.track();
            if (tr instanceof VideoTrack) {
                videoSender = s;
                break;
            }
        }

        // Old references are kept before the fields are nulled so startLocalCameraCapture can fill
        // them fresh. The capturer and its texture helper are released now, so the camera is free
        // before the other one opens.
        final VideoTrack oldTrack = localVideoTrack;
        final VideoSource oldSource = videoSource;
        final CameraVideoCapturer oldCapturer = videoCapturer;
        final SurfaceTextureHelper oldStH = surfaceTextureHelper;

        localVideoTrack = null;
        videoSource = null;
        videoCapturer = null;
        surfaceTextureHelper = null;

        if (oldCapturer != null) {
            try {
                oldCapturer.stopCapture();
            } catch (Exception ignored) {
            }
            try {
                oldCapturer.dispose();
            } catch (Exception ignored) {
            }
        }
        if (oldStH != null) {
            try {
                oldStH.dispose();
            } catch (Exception ignored) {
            }
        }

        PeerConnectionFactory f = ensureFactory(appContext);
        // On failure the sender is cleared instead of keeping a track whose capture has stopped,
        // and the delegate gets null so it can drop its local preview.
        if (!startLocalCameraCapture(f)) {
            if (videoSender != null) {
                videoSender.setTrack(null, false);
            }
            if (delegate != null) {
                delegate.onLocalVideoTrack(null);
            }
            disposeReplacedVideoOnMainSoon(oldTrack, oldSource);
            return;
        }

        // setTrack is called with takeOwnership false, so the sender never disposes the track and
        // the engine keeps ownership for disposeLocalVideoPipeline.
        PeerConnection pcNow = peerConnection;
        if (pcNow != null) {
            if (videoSender != null) {
                videoSender.setTrack(localVideoTrack, false);
            } else {
                pcNow.addTrack(localVideoTrack, Collections.singletonList("lansarel_stream"));
            }
        }

        if (delegate != null) {
            delegate.onLocalVideoTrack(localVideoTrack);
        }

        // Disposal waits until the sender points at the new track; the old track and source are
        // then released on the main looper.
        disposeReplacedVideoOnMainSoon(oldTrack, oldSource);
    }

    /**
     * Defers disposal of the replaced track and source to the main looper and ignores failures.
     */
    private static void disposeReplacedVideoOnMainSoon(@Nullable VideoTrack oldTrack, @Nullable VideoSource oldSource) {
        // Both disposals are wrapped separately so a failure on the track still lets the source be
        // disposed. When both are null no message is posted.
        if (oldTrack == null && oldSource == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (oldTrack != null) {
                try {
                    oldTrack.dispose();
                } catch (Exception ignored) {
                }
            }
            if (oldSource != null) {
                try {
                    oldSource.dispose();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Used only on first setup inside createPeerConnection, so it always adds a new sender rather
     * than replacing one.
     */
    private void setupLocalVideo(PeerConnectionFactory factory) {
        if (!startLocalCameraCapture(factory)) {
            return;
        }
        if (peerConnection != null) {
            peerConnection.addTrack(localVideoTrack, Collections.singletonList("lansarel_stream"));
        }
        if (delegate != null) {
            delegate.onLocalVideoTrack(localVideoTrack);
        }
    }

    /**
     * Returns true only when a capturer started and localVideoTrack is set; on false every field
     * it touched is null again and the delegate has been told why. It relies on sharedEgl, which
     * exists because every caller obtained the factory through ensureFactory first. The nanoTime
     * suffix gives each capture helper thread a distinct name across rebuilds.
     */
    private boolean startLocalCameraCapture(PeerConnectionFactory factory) {
        boolean frontRequested = preferredFrontCamera;
        CameraVideoCapturer capturer = createCapturerPreferFacing(appContext, frontRequested);
        if (capturer == null) {
            if (delegate != null) {
                delegate.onError("camera_unavailable");
            }
            return false;
        }
        videoCapturer = capturer;
        surfaceTextureHelper = SurfaceTextureHelper.create(
                "lansarel_video_capture_" + System.nanoTime(),
                sharedEgl.getEglBaseContext());
        videoSource = factory.createVideoSource(false);
        CapturerObserver obs = videoSource.getCapturerObserver();
        capturer.initialize(surfaceTextureHelper, appContext, obs);
        try {
            // If 640x480 at 24 fps throws, it retries at 320x240 at 15 fps before giving up.
            capturer.startCapture(640, 480, 24);
        } catch (Exception e1) {
            try {
                capturer.startCapture(320, 240, 15);
            } catch (Exception e2) {
                // Second failure: everything made above is unwound in reverse so a later attempt
                // starts clean.
                try {
                    capturer.stopCapture();
                } catch (Exception ignored) { }
                try {
                    capturer.dispose();
                } catch (Exception ignored) { }
                videoCapturer = null;
                if (surfaceTextureHelper != null) {
                    try {
                        surfaceTextureHelper.dispose();
                    } catch (Exception ignored) { }
                    surfaceTextureHelper = null;
                }
                if (videoSource != null) {
                    try {
                        videoSource.dispose();
                    } catch (Exception ignored) { }
                    videoSource = null;
                }
                if (delegate != null) {
                    delegate.onError("camera_start_failed");
                }
                return false;
            }
        }

        // The track wraps the source, which the capturer already feeds through its
        // CapturerObserver.
        localVideoTrack = factory.createVideoTrack("lansarel_video", videoSource);
        localVideoTrack.setEnabled(true);
        return true;
    }

    /**
     * @param preferFront {@code true} = front camera, {@code false} = next available rear-facing device;
     *                    falls back to any device that yields a capturer.
     */
    private static @Nullable CameraVideoCapturer createCapturerPreferFacing(Context ctx, boolean preferFront) {
        // Camera2 is used where the device supports it, otherwise Camera1. Returns null only when
        // no device name yields a capturer.
        CameraEnumerator enumerator = Camera2Enumerator.isSupported(ctx)
                ? new Camera2Enumerator(ctx)
                : new Camera1Enumerator(false);
        String[] names = enumerator.getDeviceNames();
        if (preferFront) {
            for (String n : names) {
                if (enumerator.isFrontFacing(n)) {
                    CameraVideoCapturer cap = enumerator.createCapturer(n, null);
                    if (cap != null) {
                        return cap;
                    }
                }
            }
        } else {
            // Any device not reported as front-facing counts as rear here, including external
            // cameras.
            for (String n : names) {
                if (!enumerator.isFrontFacing(n)) {
                    CameraVideoCapturer cap = enumerator.createCapturer(n, null);
                    if (cap != null) {
                        return cap;
                    }
                }
            }
        }
        // Last resort: any device at all, so a phone with only one facing still gets video, just
        // not the requested side.
        for (String n : names) {
            CameraVideoCapturer cap = enumerator.createCapturer(n, null);
            if (cap != null) {
                return cap;
            }
        }
        return null;
    }

    /**
     * The capturer is stopped before its texture helper is disposed, and the track before the
     * source it wraps. Each step ignores its own failure and nulls its field, so calling this
     * again does nothing.
     */
    private void disposeLocalVideoPipeline() {
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (Exception ignored) { }
            try {
                videoCapturer.dispose();
            } catch (Exception ignored) { }
            videoCapturer = null;
        }
        if (surfaceTextureHelper != null) {
            try {
                surfaceTextureHelper.dispose();
            } catch (Exception ignored) { }
            surfaceTextureHelper = null;
        }
        if (localVideoTrack != null) {
            try {
                localVideoTrack.dispose();
            } catch (Exception ignored) { }
            localVideoTrack = null;
        }
        if (videoSource != null) {
            try {
                videoSource.dispose();
            } catch (Exception ignored) { }
            videoSource = null;
        }
    }

    /**
     * Ends the call but keeps the shared factory and EGL context; the engine can build a new
     * connection afterwards with createPeerConnection. Repeated calls find null fields and do
     * nothing.
     */
    public void dispose() {
        disposePeer();
    }

    /**
     * Media is torn down first, then the peer connection; after this every nullable field is null.
     */
    private void disposePeer() {
        disposeLocalVideoPipeline();
        if (localAudioTrack != null) {
            try {
                localAudioTrack.dispose();
            } catch (Exception ignored) { }
            localAudioTrack = null;
        }
        if (audioSource != null) {
            try {
                audioSource.dispose();
            } catch (Exception ignored) { }
            audioSource = null;
        }
        if (peerConnection != null) {
            try {
                peerConnection.dispose();
            } catch (Exception ignored) { }
            peerConnection = null;
        }
    }
}
