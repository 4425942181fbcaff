/*
 * Lets a user who may edit a local group's properties choose a new group avatar from the rear or
 * front camera, the gallery or the clipboard, then uploads it and stores the returned URL.
 * pickAndUpload checks the group, permission and login token, registers gallery, camera and
 * permission launchers under unique keys, and opens the picker dialog built by showSourcePicker
 * and addOption. Gallery results, camera results after requestOrLaunchCamera, and clipboard images
 * from uriFromClipboardImage all end in uploadAndSave. A shared release runnable unregisters the
 * launchers and removes the destroy observer when a result arrives, when permission is denied,
 * when the clipboard is chosen, or when the activity is destroyed. uploadAndSave uploads, updates
 * local prefs and syncs the server on a worker thread, then reports on the UI thread.
 */
package com.lansarel.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 上传群头像：仅可编辑群属性者可改 {@link LansarelGroupsPrefs#canEditProperties}。
 * 选取入口：后置拍照、前置拍照、相册、剪贴板图片。
 */
final class GroupAvatarPickHelper {

    private GroupAvatarPickHelper() {}

    /**
     * Null slots are skipped so release works no matter which launchers have been assigned when it
     * runs.
     */
    private static void unregisterAll(ActivityResultLauncher<?>... launchers) {
        for (ActivityResultLauncher<?> l : launchers) {
            if (l != null) {
                l.unregister();
            }
        }
    }

    /**
     * Quietly returns for a finishing activity or empty id, shows a toast and returns when the
     * user may not edit the group or has no session token, and otherwise shows the source picker;
     * afterSave runs on the UI thread only after an upload that returned a non-empty URL.
     */
    static void pickAndUpload(
            @NonNull AppCompatActivity activity,
            @NonNull String localGroupId,
            @Nullable Runnable afterSave) {
        if (activity.isFinishing() || TextUtils.isEmpty(localGroupId)) {
            return;
        }
        final LansarelGroupsPrefs.LocalGroup g =
                LansarelGroupsPrefs.findById(activity, localGroupId);
        if (!LansarelGroupsPrefs.canEditProperties(activity, g)) {
            Toast.makeText(
                            activity,
                            R.string.group_cannot_edit_members_not_founder,
                            Toast.LENGTH_LONG)
                    .show();
            return;
        }
        final String token = SessionPrefs.getToken(activity);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(activity, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }

        // Registry keys must be unique while registered, so the group id plus System.nanoTime()
        // makes each call distinct, e.g. group "g1" gives keys like "grp_av_g1_<nanos>_gal",
        // "_cam" and "_perm", and a second call before the first is released does not clash.
        final String keyPrefix = "grp_av_" + localGroupId + "_" + System.nanoTime();
        // One-element arrays let the lambdas below capture launchers and the observer that are
        // assigned after those lambdas are written, which a plain local variable could not do.
        final ActivityResultLauncher<String>[] galleryRef = new ActivityResultLauncher[1];
        // 0 = 后置，1 = 前置（ChatCameraVideoActivity 的初始镜头参数）
        final int[] cameraLensPending = {0};
        final ActivityResultLauncher<Intent>[] cameraRef = new ActivityResultLauncher[1];
        final ActivityResultLauncher<String>[] permRef = new ActivityResultLauncher[1];
        final LifecycleEventObserver[] destroyObs = new LifecycleEventObserver[1];
        // Launchers registered straight on the registry without a LifecycleOwner are not cleaned
        // up automatically, so every finished path calls this to drop them along with the
        // observer.
        final Runnable release =
                () -> {
                    unregisterAll(galleryRef[0], cameraRef[0], permRef[0]);
                    if (destroyObs[0] != null) {
                        activity.getLifecycle().removeObserver(destroyObs[0]);
                    }
                };
        // Runs release if the activity is destroyed mid-flow, so registrations never outlive the
        // activity that owns the registry.
        destroyObs[0] =
                (source, event) -> {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        release.run();
                    }
                };
        // Added before the launchers are registered, so a destroy at any later point still reaches
        // release.
        activity.getLifecycle().addObserver(destroyObs[0]);

        galleryRef[0] =
                activity.getActivityResultRegistry()
                        .register(
                                keyPrefix + "_gal",
                                new ActivityResultContracts.GetContent(),
                                uri -> {
                                    // Released before the null check because a null URI, meaning
                                    // the user left the picker without choosing, also ends the
                                    // flow.
                                    release.run();
                                    if (uri != null) {
                                        uploadAndSave(
                                                activity,
                                                localGroupId,
                                                token,
                                                uri,
                                                afterSave);
                                    }
                                });

        cameraRef[0] =
                activity.getActivityResultRegistry()
                        .register(
                                keyPrefix + "_cam",
                                new ActivityResultContracts.StartActivityForResult(),
                                result -> {
                                    release.run();
                                    // A cancelled camera or one that returned no intent ends the
                                    // flow silently; the photo URI is expected as the data of the
                                    // returned intent.
                                    if (result.getResultCode() != AppCompatActivity.RESULT_OK
                                            || result.getData() == null) {
                                        return;
                                    }
                                    final Uri photoUri = result.getData().getData();
                                    if (photoUri == null) {
                                        return;
                                    }
                                    uploadAndSave(
                                            activity,
                                            localGroupId,
                                            token,
                                            photoUri,
                                            afterSave);
                                });

        permRef[0] =
                activity.getActivityResultRegistry()
                        .register(
                                keyPrefix + "_perm",
                                new ActivityResultContracts.RequestPermission(),
                                granted -> {
                                    // Boolean.TRUE.equals also treats a null result as denied; on
                                    // denial the whole flow is released and a toast explains why.
                                    if (!Boolean.TRUE.equals(granted)) {
                                        release.run();
                                        Toast.makeText(
                                                        activity,
                                                        R.string.remind_avatar_cam_need_perm,
                                                        Toast.LENGTH_SHORT)
                                                .show();
                                        return;
                                    }
                                    // The permission callback carries no lens, so the lens stored
                                    // in cameraLensPending by requestOrLaunchCamera is used, e.g.
                                    // 1 after the front-camera option was tapped.
                                    launchCameraActivity(
                                            activity, cameraRef[0], cameraLensPending[0]);
                                });

        // The four runnables follow showSourcePicker's parameter order: gallery, rear camera (lens
        // 0), front camera (lens 1), clipboard.
        showSourcePicker(
                activity,
                () -> {
                    if (galleryRef[0] != null) {
                        galleryRef[0].launch("image/*");
                    }
                },
                () ->
                        requestOrLaunchCamera(
                                activity,
                                permRef[0],
                                cameraRef[0],
                                cameraLensPending,
                                0),
                () ->
                        requestOrLaunchCamera(
                                activity,
                                permRef[0],
                                cameraRef[0],
                                cameraLensPending,
                                1),
                () -> {
                    // The clipboard path needs no launcher, so everything is released at once
                    // before reading the clipboard.
                    release.run();
                    final Uri clipUri = uriFromClipboardImage(activity);
                    if (clipUri == null) {
                        Toast.makeText(
                                        activity,
                                        R.string.group_avatar_clipboard_empty,
                                        Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    uploadAndSave(
                            activity,
                            localGroupId,
                            token,
                            clipUri,
                            afterSave);
                });
    }

    /**
     * Builds a vertical dialog listing rear camera, front camera, gallery, clipboard and cancel;
     * each source option dismisses the dialog before running its action, while cancel only
     * dismisses.
     */
    private static void showSourcePicker(
            @NonNull AppCompatActivity activity,
            @NonNull Runnable onGallery,
            @NonNull Runnable onCameraRear,
            @NonNull Runnable onCameraFront,
            @NonNull Runnable onClipboard) {
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 12dp to pixels, e.g. a density of 2.75 gives round(33.0) = 33 px of padding on
        // every side.
        final int pad = Math.round(12f * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        final AlertDialog dlg =
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.group_menu_add_avatar)
                        .setView(root)
                        .create();
        addOption(
                activity,
                root,
                R.drawable.ic_remind_avatar_cam_rear_photo,
                R.string.remind_avatar_cam_rear,
                () -> {
                    dlg.dismiss();
                    onCameraRear.run();
                });
        addOption(
                activity,
                root,
                R.drawable.ic_remind_avatar_cam_front_photo,
                R.string.remind_avatar_cam_front,
                () -> {
                    dlg.dismiss();
                    onCameraFront.run();
                });
        addOption(
                activity,
                root,
                R.drawable.ic_remind_avatar_gallery_photo,
                R.string.group_avatar_from_memory,
                () -> {
                    dlg.dismiss();
                    onGallery.run();
                });
        addOption(
                activity,
                root,
                R.drawable.ic_group_avatar_clipboard_photo,
                R.string.group_avatar_from_clipboard,
                () -> {
                    dlg.dismiss();
                    onClipboard.run();
                });
        addOption(
                activity,
                root,
                R.drawable.ic_btn_cancel_photo,
                R.string.lansarel_cancel,
                dlg::dismiss);
        dlg.show();
    }

    /**
     * Inflates one option row with an icon and a label, wires its click to onClick and appends it
     * to parent, so rows appear in call order.
     */
    private static void addOption(
            @NonNull AppCompatActivity activity,
            @NonNull LinearLayout parent,
            int iconRes,
            int textRes,
            @NonNull Runnable onClick) {
        final LayoutInflater inf = LayoutInflater.from(activity);
        // Inflating with attachToRoot false takes layout params from parent without attaching, and
        // addView below attaches the row exactly once.
        final View row = inf.inflate(R.layout.item_alarm_melody_option, parent, false);
        final ImageView icon = row.findViewById(R.id.alarm_melody_opt_icon);
        final TextView label = row.findViewById(R.id.alarm_melody_opt_label);
        // Icon and label are set only when those ids are found in the inflated row, so a row
        // without them still gets a click handler.
        if (icon != null) {
            icon.setImageResource(iconRes);
        }
        if (label != null) {
            label.setText(textRes);
        }
        row.setOnClickListener(v -> onClick.run());
        parent.addView(row);
    }

    private static void requestOrLaunchCamera(
            @NonNull AppCompatActivity activity,
            @Nullable ActivityResultLauncher<String> permLauncher,
            @Nullable ActivityResultLauncher<Intent> cameraLauncher,
            @NonNull int[] lensHolder,
            int lensFacing) {
        // The lens is stored before the permission check so that the permission result callback,
        // which may run later, launches the camera the user picked.
        lensHolder[0] = lensFacing;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Without a permission launcher there is no way to ask, so only the toast is shown and
            // the camera stays closed.
            if (permLauncher != null) {
                permLauncher.launch(Manifest.permission.CAMERA);
            } else {
                Toast.makeText(activity, R.string.remind_avatar_cam_need_perm, Toast.LENGTH_SHORT)
                        .show();
            }
            return;
        }
        launchCameraActivity(activity, cameraLauncher, lensFacing);
    }

    private static void launchCameraActivity(
            @NonNull AppCompatActivity activity,
            @Nullable ActivityResultLauncher<Intent> cameraLauncher,
            int lensFacing) {
        // Does nothing when the launcher is missing or the activity is finishing, because
        // launching then would have no result handler to return to.
        if (cameraLauncher == null || activity.isFinishing()) {
            return;
        }
        final Intent i = new Intent(activity, ChatCameraVideoActivity.class);
        // Capture mode 1 and the lens value, 0 rear or 1 front, are passed as extras for
        // ChatCameraVideoActivity to read.
        i.putExtra("chat_cam_capture_mode", 1);
        i.putExtra("chat_cam_initial_lens", lensFacing);
        cameraLauncher.launch(i);
    }

    /**
     * Shows a working toast, then runs upload, local update and server sync on a fresh
     * single-thread executor, so the main thread never blocks on network or prefs I/O.
     */
    private static void uploadAndSave(
            @NonNull AppCompatActivity activity,
            @NonNull String localGroupId,
            @NonNull String token,
            @NonNull Uri avatarUri,
            @Nullable Runnable afterSave) {
        Toast.makeText(activity, R.string.group_avatar_upload_working, Toast.LENGTH_SHORT).show();
        final ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(
                () -> {
                    String urlOut = null;
                    Exception err = null;
                    try {
                        final String mime = activity.getContentResolver().getType(avatarUri);
                        // When the resolver reports no type the upload is sent as image/jpeg; the
                        // file name is always group_avatar.jpg whatever the content.
                        final String uploadMime =
                                mime != null ? mime : "image/jpeg";
                        urlOut =
                                LansarelApi.uploadMediaFromUri(
                                        activity,
                                        token,
                                        avatarUri,
                                        "group_avatar.jpg",
                                        uploadMime);
                        // An empty URL skips saving and, with no exception, the UI step below
                        // shows nothing beyond the first toast.
                        if (!TextUtils.isEmpty(urlOut)) {
                            final LansarelGroupsPrefs.LocalGroup g =
                                    LansarelGroupsPrefs.findById(activity, localGroupId);
                            // The group is read again at save time; if it is gone, name and
                            // comment become "", members an empty list, treeShow true and the
                            // parent id "".
                            final String nm =
                                    g != null ? g.name : "";
                            final String cm =
                                    g != null ? g.comment : "";
                            final java.util.ArrayList<String> members =
                                    g != null
                                            ? new java.util.ArrayList<>(g.memberPhonesNormalized)
                                            : new java.util.ArrayList<>();
                            final boolean treeShow =
                                    g == null || g.showAllNestedSubgroups;
                            LansarelGroupsPrefs.updateGroup(
                                    activity,
                                    localGroupId,
                                    nm,
                                    cm,
                                    urlOut,
                                    members,
                                    treeShow);
                            // Sync runs after the local update, so an exception here leaves the
                            // new avatar URL saved locally while the user sees the error toast.
                            LansarelApi.syncGroupOnServer(
                                    activity,
                                    token,
                                    localGroupId,
                                    nm,
                                    members,
                                    cm,
                                    urlOut,
                                    false,
                                    g != null
                                            ? g.parentGroupId
                                            : "",
                                    treeShow);
                        }
                    } catch (Exception e) {
                        err = e;
                    }
                    final Exception finalErr = err;
                    final String finalUrl = urlOut;
                    // Results go back to the UI thread for toasts and afterSave, and are dropped
                    // if the activity is already finishing.
                    activity.runOnUiThread(
                            () -> {
                                if (activity.isFinishing()) {
                                    return;
                                }
                                if (finalErr != null) {
                                    // Shows the exception message, falling back to the working
                                    // string when the message is null.
                                    Toast.makeText(
                                                    activity,
                                                    finalErr.getMessage() != null
                                                            ? finalErr.getMessage()
                                                            : activity.getString(
                                                                    R.string.group_avatar_upload_working),
                                                    Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                if (!TextUtils.isEmpty(finalUrl)) {
                                    Toast.makeText(
                                                    activity,
                                                    R.string.group_avatar_saved_toast,
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                    if (afterSave != null) {
                                        afterSave.run();
                                    }
                                }
                            });
                });
        // shutdown lets the submitted task finish and then lets the executor's thread end, so each
        // call leaves no idle thread behind.
        ex.shutdown();
    }

    /** 从剪贴板取首张可解码的图片：缓存为 JPEG 后返回其 URI，缓存失败则返回原 URI */
    static @Nullable Uri uriFromClipboardImage(@NonNull Context ctx) {
        try {
            final ClipboardManager cm =
                    (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            // Any missing clipboard service, empty clip or thrown exception leads to the null
            // return at the end.
            if (cm == null || !cm.hasPrimaryClip()) {
                return null;
            }
            final ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() <= 0) {
                return null;
            }
            // Items are scanned in order and the first one whose URI decodes to a bitmap wins;
            // text-only items have no URI and are skipped.
            for (int i = 0; i < clip.getItemCount(); i++) {
                final ClipData.Item item = clip.getItemAt(i);
                if (item == null) {
                    continue;
                }
                final Uri uri = item.getUri();
                if (uri != null) {
                    String mime;
                    try {
                        mime = ctx.getContentResolver().getType(uri);
                    } catch (Exception e) {
                        mime = null;
                    }
                    // An unknown type is still tried, because decoding below is the real test of
                    // whether the URI is an image.
                    if (mime == null || mime.startsWith("image/")) {
                        final Bitmap peek = decodeUri(ctx, uri);
                        if (peek != null) {
                            final Uri cached = saveBitmapToCacheUri(ctx, peek);
                            // The decoded bitmap is cached as a JPEG under this app's
                            // FileProvider; if caching fails the clipboard's own URI is returned
                            // instead.
                            return cached != null ? cached : uri;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Decodes the whole image just to prove it is readable; a null stream, undecodable data or any
     * exception gives null, and the stream is closed by try-with-resources.
     */
    private static @Nullable Bitmap decodeUri(@NonNull Context ctx, @NonNull Uri uri) {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            return BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 92 to a cache file named with the current time, then
     * returns a content URI whose authority is the package name plus ".fileprovider", so a
     * matching FileProvider must be declared; failure at any step gives null.
     */
    private static @Nullable Uri saveBitmapToCacheUri(@NonNull Context ctx, @NonNull Bitmap bmp) {
        try {
            final File out =
                    new File(ctx.getCacheDir(), "group_avatar_clip_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos)) {
                    return null;
                }
            }
            return FileProvider.getUriForFile(
                    ctx, ctx.getPackageName() + ".fileprovider", out);
        } catch (Exception ignored) {
            return null;
        }
    }
}
