package com.lansarel.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

/** One-shot JPEG capture from the front or back camera via Camera2. */
final class SoftDualSnapshotCapture {
    /**
     * At most one of these fires per capture() call. Early failures arrive on the calling thread.
     * All others arrive on the capture's own handler thread, after the camera and reader are
     * closed.
     */
    interface Callback {
        void onCaptured(File jpeg);

        void onFailed(String reason);
    }

    private SoftDualSnapshotCapture() {
    }

    /**
     * Returns immediately and delivers the result through callback. outFile is overwritten.
     * botCamera true selects the front lens.
     */
    static void capture(
            Context context,
            boolean botCamera,
            File outFile,
            Callback callback) {
        Context app = context.getApplicationContext();
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            callback.onFailed("no_permission");
            return;
        }
        CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        if (cm == null) {
            callback.onFailed("no_manager");
            return;
        }
        final String camId;
        try {
            camId = pickCameraId(cm, botCamera);
        } catch (Exception e) {
            callback.onFailed(e.getMessage());
            return;
        }
        if (camId == null) {
            callback.onFailed("no_camera");
            return;
        }
        final HandlerThread thread = new HandlerThread("lansarel-dual-snap");
        thread.start();
        final Handler handler = new Handler(thread.getLooper());
        // A single-element array lets the lambdas and inner classes share a mutable flag. It is
        // read and written only on the handler thread.
        final boolean[] done = new boolean[] {false};
        // Ends the capture thread, with the join bounded to 400 ms.
        final Runnable finishThread = () -> {
            thread.quitSafely();
            try {
                thread.join(400L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        try {
            Size jpegSize = chooseJpegSize(cm, camId);
            // Capacity 2, though only the first image is ever saved.
            final ImageReader reader = ImageReader.newInstance(
                    jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
            cm.openCamera(camId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    try {
                        // Registered before the session exists so the image from the capture
                        // request cannot arrive unobserved.
                        reader.setOnImageAvailableListener(imgReader -> {
                            // Any image after success, failure or timeout is ignored.
                            if (done[0]) {
                                return;
                            }
                            Image image = null;
                            try {
                                image = imgReader.acquireNextImage();
                                if (image == null) {
                                    fail(callback, done, finishThread, camera, reader, "no_image");
                                    return;
                                }
                                // A JPEG image holds the whole compressed file in its single
                                // plane, so remaining() is its byte length.
                                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                                byte[] bytes = new byte[buffer.remaining()];
                                buffer.get(bytes);
                                try (FileOutputStream out = new FileOutputStream(outFile)) {
                                    out.write(bytes);
                                }
                                // Marked done only after the write succeeds. A write error goes to
                                // fail() below instead.
                                done[0] = true;
                                try {
                                    camera.close();
                                } catch (Exception ignored) {
                                }
                                try {
                                    reader.close();
                                } catch (Exception ignored) {
                                }
                                // Resources are released before the callback so the caller can
                                // reopen the camera right away.
                                finishThread.run();
                                callback.onCaptured(outFile);
                            } catch (Exception e) {
                                fail(callback, done, finishThread, camera, reader, e.getMessage());
                            } finally {
                                if (image != null) {
                                    image.close();
                                }
                            }
                        }, handler);

                        camera.createCaptureSession(
                                Collections.singletonList(reader.getSurface()),
                                new CameraCaptureSession.StateCallback() {
                                    @Override
                                    public void onConfigured(@NonNull CameraCaptureSession session) {
                                        try {
                                            CaptureRequest.Builder req =
                                                    camera.createCaptureRequest(
                                                            CameraDevice.TEMPLATE_STILL_CAPTURE);
                                            req.addTarget(reader.getSurface());
                                            req.set(
                                                    CaptureRequest.CONTROL_AF_MODE,
                                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                            req.set(
                                                    CaptureRequest.CONTROL_AE_MODE,
                                                    CaptureRequest.CONTROL_AE_MODE_ON);
                                            // One capture, with no wait for focus or exposure to
                                            // settle. The result callback is null because only the
                                            // image is used.
                                            session.capture(req.build(), null, handler);
                                            // The timeout starts once the request is submitted.
                                            // Failures before this point are reported directly.
                                            handler.postDelayed(() -> {
                                                if (!done[0]) {
                                                    fail(callback, done, finishThread, camera, reader, "timeout");
                                                }
                                            }, 4000L);
                                        } catch (Exception e) {
                                            fail(callback, done, finishThread, camera, reader, e.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                                        fail(callback, done, finishThread, camera, reader, "configure_failed");
                                    }
                                },
                                handler);
                    } catch (Exception e) {
                        fail(callback, done, finishThread, camera, reader, e.getMessage());
                    }
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    fail(callback, done, finishThread, camera, reader, "disconnected");
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int err) {
                    fail(callback, done, finishThread, camera, reader, "cam_error_" + err);
                }
            }, handler);
        } catch (SecurityException e) {
            // openCamera threw synchronously, so no camera callback will ever run to stop the
            // thread.
            finishThread.run();
            callback.onFailed("security");
        } catch (Exception e) {
            finishThread.run();
            callback.onFailed(e.getMessage());
        }
    }

    /**
     * Runs at most once per capture, guarded by done. It closes whatever exists, stops the thread,
     * then reports.
     */
    private static void fail(
            Callback callback,
            boolean[] done,
            Runnable finishThread,
            CameraDevice camera,
            ImageReader reader,
            String reason) {
        if (done[0]) {
            return;
        }
        done[0] = true;
        if (camera != null) {
            try {
                camera.close();
            } catch (Exception ignored) {
            }
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
        }
        finishThread.run();
        callback.onFailed(reason);
    }

    /**
     * Example: if the front-facing ids are "abc" and "1", "1" is returned. With only "abc", "abc"
     * is returned. With none, the result is null.
     */
    private static String pickCameraId(CameraManager cm, boolean preferFront) throws CameraAccessException {
        Integer want = preferFront
                ? CameraCharacteristics.LENS_FACING_FRONT
                : CameraCharacteristics.LENS_FACING_BACK;
        String fallback = null;
        for (String id : cm.getCameraIdList()) {
            CameraCharacteristics ch = cm.getCameraCharacteristics(id);
            Integer lf = ch.get(CameraCharacteristics.LENS_FACING);
            if (!want.equals(lf)) {
                continue;
            }
            // Short ids are preferred; a longer one is used only if no short one matches.
            if (id.length() <= 2) {
                return id;
            }
            if (fallback == null) {
                fallback = id;
            }
        }
        return fallback;
    }

    /**
     * Picks the JPEG size whose long side is nearest 960 without exceeding 1600. 1280x960 is used
     * when there is no map, no sizes, or no size qualifies.
     */
    private static Size chooseJpegSize(CameraManager cm, String camId) throws CameraAccessException {
        CameraCharacteristics ch = cm.getCameraCharacteristics(camId);
        StreamConfigurationMap map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            return new Size(1280, 960);
        }
        Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
        if (sizes == null || sizes.length == 0) {
            return new Size(1280, 960);
        }
        Size best = new Size(1280, 960);
        int bestScore = Integer.MAX_VALUE;
        for (Size s : sizes) {
            int long_ = Math.max(s.getWidth(), s.getHeight());
            // Example: 4000x3000 and 1920x1080 are skipped, 1280x960 is off by 320 and 1024x768 is
            // off by 64, so 1024x768 is chosen. Ties keep the earlier size.
            if (long_ > 1600) {
                continue;
            }
            int score = Math.abs(long_ - 960);
            if (score < bestScore) {
                bestScore = score;
                best = s;
            }
        }
        return best;
    }
}
