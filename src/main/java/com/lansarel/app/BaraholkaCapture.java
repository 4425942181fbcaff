/*
 * Starts a photo or video capture for the Baraholka editors and hands the resulting URI to
 * BaraholkaEditors. capturePhoto and captureVideo record the mode in instance fields, then
 * ensurePermThen checks CAMERA (plus RECORD_AUDIO for video) and either launches at once or asks
 * through perm, whose callback onPerm launches on success. launch picks the in-app
 * ChatCameraVideoActivity on API 26+, or else the system TakePicture/CaptureVideo contracts
 * writing into a cache file exposed by FileProvider. Every successful result ends in deliver. All
 * four launchers are registered in the constructor, so the object must be created before the
 * activity reaches STARTED, as the Activity Result API requires.
 */
package com.lansarel.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/** Пока фото и видео доставляются сразу в [BaraholkaEditors#onPhotosPicked]/[BaraholkaEditors#onVideosPicked]
 *   о «временном» файле не заботимся. */
final class BaraholkaCapture {

    private final AppCompatActivity activity;
    /**
     * Used only on API 26+; the captured media URI comes back as the result intent's data.
     */
    private final ActivityResultLauncher<Intent> inAppCam;
    private final ActivityResultLauncher<Uri> takePic;
    private final ActivityResultLauncher<Uri> takeVid;
    private final ActivityResultLauncher<String[]> perm;

    /**
     * Target URI for the system camera, set only on the pre-API-26 path and read by the
     * takePic/takeVid callbacks, since those contracts return just a success flag.
     */
    @Nullable private Uri pendingUri;
    /** true — снимаем видео, false — фото */
    private boolean pendingVideo;
    /**
     * Forwarded to onPhotosPicked; captureVideo always resets it to false.
     */
    private boolean pendingMain;

    BaraholkaCapture(@NonNull AppCompatActivity activity) {
        this.activity = activity;
        this.inAppCam = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                res -> {
                    // A cancelled capture or a result without an intent delivers nothing and shows
                    // no message.
                    if (res.getResultCode() != Activity.RESULT_OK || res.getData() == null) {
                        return;
                    }
                    Uri u = res.getData().getData();
                    if (u == null) {
                        return;
                    }
                    deliver(u);
                }
        );
        // The photo is written to pendingUri, so a true flag means that file is ready to deliver.
        this.takePic = activity.registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> {
            if (!Boolean.TRUE.equals(ok)) {
                return;
            }
            if (pendingUri != null) {
                deliver(pendingUri);
            }
        });
        this.takeVid = activity.registerForActivityResult(new ActivityResultContracts.CaptureVideo(), ok -> {
            if (!Boolean.TRUE.equals(ok)) {
                return;
            }
            if (pendingUri != null) {
                deliver(pendingUri);
            }
        });
        this.perm = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                BaraholkaCapture.this::onPerm
        );
    }

    void capturePhoto(boolean main) {
        pendingVideo = false;
        pendingMain = main;
        // The static editor flag is set before the permission flow, so it is already in place
        // whichever launch path runs.
        BaraholkaEditors.pendingMainPhotoPick = main;
        ensurePermThen(false);
    }

    void captureVideo() {
        pendingVideo = true;
        pendingMain = false;
        ensurePermThen(true);
    }

    private void ensurePermThen(boolean video) {
        boolean camOk = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        // For photos micOk is forced true, so only the camera grant decides.
        boolean micOk = !video
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        // With everything already granted the permission dialog is skipped entirely.
        if (camOk && micOk) {
            launch();
            return;
        }
        if (video) {
            perm.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        } else {
            perm.launch(new String[]{Manifest.permission.CAMERA});
        }
    }

    private void onPerm(Map<String, Boolean> r) {
        if (!Boolean.TRUE.equals(r.get(Manifest.permission.CAMERA))) {
            Toast.makeText(activity, R.string.chat_permission_denied, Toast.LENGTH_SHORT).show();
            return;
        }
        // Audio counts as granted if the result map says so or if a fresh check shows it is
        // granted now.
        if (pendingVideo
                && !Boolean.TRUE.equals(r.get(Manifest.permission.RECORD_AUDIO))
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, R.string.chat_permission_denied, Toast.LENGTH_SHORT).show();
            return;
        }
        launch();
    }

    private void launch() {
        // On API 26+ the in-app camera is used; its mode extra is 1 for photo and 0 for video.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent(activity, ChatCameraVideoActivity.class);
            // 1 — фото, 0 — видео
            i.putExtra("chat_cam_capture_mode", pendingVideo ? 0 : 1);
            inAppCam.launch(i);
            return;
        }
        try {
            // The millisecond timestamp gives each capture its own name, e.g. bh_vid_<millis>.mp4
            // for video and bh_pic_<millis>.jpg for a photo.
            String name = pendingVideo
                    ? "bh_vid_" + System.currentTimeMillis() + ".mp4"
                    : "bh_pic_" + System.currentTimeMillis() + ".jpg";
            File f = new File(activity.getCacheDir(), name);
            // The authority is the package name plus ".fileprovider"; if the provider is missing
            // or the cache dir is not among its paths, the exception is caught below and shown as
            // a toast.
            Uri u = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    f
            );
            pendingUri = u;
            if (pendingVideo) {
                takeVid.launch(u);
            } else {
                takePic.launch(u);
            }
        } catch (Exception ex) {
            Toast.makeText(activity, ex.getMessage() != null ? ex.getMessage() : "error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Routing follows pendingVideo and pendingMain as they stand when the result arrives; each URI
     * is wrapped in a one-element list.
     */
    private void deliver(@NonNull Uri u) {
        if (pendingVideo) {
            BaraholkaEditors.onVideosPicked(activity, Collections.singletonList(u));
        } else {
            BaraholkaEditors.onPhotosPicked(activity, Collections.singletonList(u), pendingMain);
        }
    }
}
