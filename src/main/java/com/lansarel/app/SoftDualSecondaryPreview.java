package com.lansarel.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Secondary Camera2 preview of the front or back camera into a TextureView. */
final class SoftDualSecondaryPreview {
    /**
     * Per start() call, each method fires at most once, and onFailed is never delivered after
     * onOpened or after stop(). Calls arrive on the UI thread or on the camera handler thread.
     */
    interface Callback {
        void onOpened();

        void onFailed(String reason);
    }

    private final Context appCtx;
    /**
     * Volatile because stop() writes it on the caller's thread while onClosed reads it on the
     * camera thread.
     */
    private volatile CountDownLatch deviceClosedLatch;
    private HandlerThread camThread;
    private Handler camHandler;
    private CameraCaptureSession session;
    private CameraDevice device;
    private boolean closed;
    private boolean openedNotified;
    private boolean failedNotified;
    private int openAttempts;
    private int startGeneration;
    private boolean openRequested;

    SoftDualSecondaryPreview(Context context) {
        appCtx = context.getApplicationContext();
    }

    /**
     * Tears down any earlier preview first and resets the one-shot notification flags, so one
     * instance can be restarted. botCamera true selects the front-facing lens.
     */
    void start(TextureView textureView, boolean botCamera, Callback callback) {
        stop();
        closed = false;
        openedNotified = false;
        failedNotified = false;
        openAttempts = 0;
        openRequested = false;
        final int generation = ++startGeneration;
        if (ContextCompat.checkSelfPermission(appCtx, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            notifyFailed(callback, "no_permission");
            return;
        }
        camThread = new HandlerThread("lansarel-soft-dual");
        camThread.start();
        camHandler = new Handler(camThread.getLooper());

        final CameraManager camera = (CameraManager) appCtx.getSystemService(Context.CAMERA_SERVICE);
        if (camera == null) {
            notifyFailed(callback, "no_manager");
            return;
        }
        final String camId;
        try {
            camId = pickCameraId(camera, botCamera);
        } catch (Exception e) {
            notifyFailed(callback, e.getMessage());
            return;
        }
        if (camId == null) {
            notifyFailed(callback, "no_camera");
            return;
        }
        // The view must be visible and laid out before it gets a SurfaceTexture and a nonzero
        // size.
        textureView.setVisibility(android.view.View.VISIBLE);
        textureView.setAlpha(1f);
        textureView.requestLayout();
        // Retry every 50 ms (up to 40 times) until the texture surface is ready and laid out.
        textureView.post(new Runnable() {
            @Override
            public void run() {
                // A stop() or a later start() between posting and running cancels the open attempt.
                if (closed || generation != startGeneration || openRequested) {
                    return;
                }
                openAttempts++;
                if (!textureView.isAvailable()) {
                    // Opens as soon as the texture appears instead of waiting for the next poll.
                    // Each attempt replaces the listener set by the previous one.
                    textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture st, int w, int h) {
                            if (!closed && generation == startGeneration) {
                                // Clamped to at least 1 so the size chooser never sees zero.
                                openCamera(camera, camId, textureView, st, Math.max(1, w), Math.max(1, h), callback);
                            }
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture st, int w, int h) {
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture st) {
                            // Returning true lets the TextureView release the SurfaceTexture
                            // itself.
                            return true;
                        }

                        @Override
                        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture st) {
                        }
                    });
                    if (openAttempts < 40) {
                        textureView.postDelayed(this, 50L);
                    } else {
                        notifyFailed(callback, "no_surface");
                    }
                    return;
                }
                SurfaceTexture st = textureView.getSurfaceTexture();
                if (st == null) {
                    if (openAttempts < 40) {
                        textureView.postDelayed(this, 50L);
                    } else {
                        notifyFailed(callback, "no_surface");
                    }
                    return;
                }
                int w = Math.max(1, textureView.getWidth());
                int h = Math.max(1, textureView.getHeight());
                // Width and height were clamped to 1, so a value of 1 means the view has no
                // measured size yet.
                if (w <= 1 || h <= 1) {
                    if (openAttempts < 40) {
                        textureView.postDelayed(this, 50L);
                    } else {
                        notifyFailed(callback, "zero_size");
                    }
                    return;
                }
                openCamera(camera, camId, textureView, st, w, h, callback);
            }
        });
    }

    /**
     * CAMERA permission is checked in start() before this is reached. A revocation in between
     * surfaces as the SecurityException caught below.
     */
    @SuppressLint("MissingPermission")
    private void openCamera(
            CameraManager camera,
            String camId,
            TextureView textureView,
            SurfaceTexture st,
            int viewW,
            int viewH,
            Callback callback) {
        if (closed || openRequested) {
            return;
        }
        openRequested = true;
        try {
            Size prevSize = choosePreviewSize(camera, camId, viewW, viewH);
            // Set before the Surface is created so camera frames arrive at the chosen size.
            st.setDefaultBufferSize(prevSize.getWidth(), prevSize.getHeight());
            try {
                // Identity transform: no aspect correction is applied, so a preview whose aspect
                // differs from the view's is stretched to fill it.
                textureView.setTransform(new Matrix());
            } catch (Exception ignored) {
            }
            final Surface surface = new Surface(st);
            camera.openCamera(camId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice cam) {
                    // The device can finish opening after stop(). Closing it here keeps it from
                    // being held with nothing left to release it.
                    synchronized (SoftDualSecondaryPreview.this) {
                        if (closed) {
                            cam.close();
                            return;
                        }
                        // Kept so stop() can close it.
                        device = cam;
                    }
                    try {
                        cam.createCaptureSession(
                                Collections.singletonList(surface),
                                new CameraCaptureSession.StateCallback() {
                                    @Override
                                    public void onConfigured(@NonNull CameraCaptureSession ses) {
                                        // Same late-arrival case for the session.
                                        if (closed) {
                                            try {
                                                ses.close();
                                            } catch (Exception ignored) {
                                            }
                                            return;
                                        }
                                        session = ses;
                                        try {
                                            CaptureRequest.Builder req =
                                                    cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                            req.addTarget(surface);
                                            req.set(
                                                    CaptureRequest.CONTROL_AF_MODE,
                                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                            req.set(
                                                    CaptureRequest.CONTROL_AE_MODE,
                                                    CaptureRequest.CONTROL_AE_MODE_ON);
                                            req.set(
                                                    CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                                                    0);
                                            ses.setRepeatingRequest(req.build(), null, camHandler);
                                            // Opened is reported only once frames are requested,
                                            // not when the device opens.
                                            notifyOpened(callback);
                                        } catch (Exception e) {
                                            notifyFailed(callback, e.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onConfigureFailed(@NonNull CameraCaptureSession ses) {
                                        notifyFailed(callback, "configure_failed");
                                    }
                                },
                                camHandler);
                    } catch (Exception e) {
                        notifyFailed(callback, e.getMessage());
                    }
                }

                // A disconnect closes the device without invoking the callback.
                @Override
                public void onDisconnected(@NonNull CameraDevice cam) {
                    cam.close();
                    if (device == cam) {
                        device = null;
                    }
                }

                @Override
                public void onError(@NonNull CameraDevice cam, int err) {
                    cam.close();
                    if (device == cam) {
                        device = null;
                    }
                    notifyFailed(callback, "cam_error_" + err);
                }

                @Override
                public void onClosed(@NonNull CameraDevice cam) {
                    // Releases stop(), which waits on this latch for the device to finish closing.
                    CountDownLatch latch = deviceClosedLatch;
                    if (latch != null) {
                        latch.countDown();
                    }
                }
            }, camHandler);
        } catch (SecurityException e) {
            notifyFailed(callback, "security");
        } catch (Exception e) {
            notifyFailed(callback, e.getMessage());
        }
    }

    private void notifyOpened(Callback callback) {
        if (closed || openedNotified) {
            return;
        }
        openedNotified = true;
        callback.onOpened();
    }

    /**
     * Once opened has been reported, later errors such as onError are dropped.
     */
    private void notifyFailed(Callback callback, String reason) {
        if (closed || failedNotified || openedNotified) {
            return;
        }
        failedNotified = true;
        callback.onFailed(reason);
    }

    /**
     * Returns the first id whose lens faces the requested way, or null. Cameras with no
     * LENS_FACING value never match.
     */
    private static String pickCameraId(CameraManager cm, boolean preferFront) throws CameraAccessException {
        Integer want = preferFront
                ? CameraCharacteristics.LENS_FACING_FRONT
                : CameraCharacteristics.LENS_FACING_BACK;
        for (String id : cm.getCameraIdList()) {
            CameraCharacteristics ch = cm.getCameraCharacteristics(id);
            Integer lf = ch.get(CameraCharacteristics.LENS_FACING);
            if (want.equals(lf)) {
                return id;
            }
        }
        return null;
    }

    private static Size choosePreviewSize(
            CameraManager cm, String camId, int viewW, int viewH) throws CameraAccessException {
        CameraCharacteristics ch = cm.getCameraCharacteristics(camId);
        StreamConfigurationMap map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            return new Size(640, 480);
        }
        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        if (sizes == null || sizes.length == 0) {
            return new Size(640, 480);
        }
        // The target long side is the view's long side clamped to 320..960. Example: a 1080x2340
        // view gives 960. Among 1920x1080 (skipped, over 1280), 1280x720 (off by 320) and 960x720
        // (off by 0), 960x720 wins. Ties keep the earlier size.
        int targetLong = Math.max(320, Math.min(960, Math.max(viewW, viewH)));
        // Returned unchanged if every size has a long side over 1280.
        Size best = sizes[0];
        int bestScore = Integer.MAX_VALUE;
        for (Size s : sizes) {
            int long_ = Math.max(s.getWidth(), s.getHeight());
            if (long_ > 1280) {
                continue;
            }
            int score = Math.abs(long_ - targetLong);
            if (score < bestScore) {
                bestScore = score;
                best = s;
            }
        }
        return best;
    }

    /**
     * Repeat calls find nothing left to close. This blocks the caller for up to 800 ms for the
     * device and up to 800 ms for the thread.
     */
    void stop() {
        // Set first so callbacks still queued on the camera thread see it and back out.
        synchronized (this) {
            closed = true;
        }
        try {
            if (session != null) {
                session.close();
            }
        } catch (Exception ignored) {
        }
        session = null;
        CameraDevice dev;
        synchronized (this) {
            dev = device;
            device = null;
        }
        if (dev != null) {
            // Created before close() so an onClosed that fires quickly still finds it.
            deviceClosedLatch = new CountDownLatch(1);
            try {
                dev.close();
            } catch (Exception ignored) {
                // If close() throws, onClosed may never come, so the wait is skipped.
                if (deviceClosedLatch != null) {
                    deviceClosedLatch.countDown();
                }
            }
            CountDownLatch waitLatch = deviceClosedLatch;
            if (waitLatch != null) {
                try {
                    // Waits for onClosed so an immediate restart does not open a device that is
                    // still being released. When called on the camera thread itself, onClosed
                    // cannot run until this returns, so the full 800 ms elapses.
                    waitLatch.await(800, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            deviceClosedLatch = null;
        }
        if (camThread != null) {
            // quitSafely runs messages already due, then stops the looper.
            camThread.quitSafely();
            try {
                camThread.join(800L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        camThread = null;
        camHandler = null;
    }
}
