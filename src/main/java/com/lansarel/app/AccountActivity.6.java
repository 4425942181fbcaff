package com.lansarel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountActivity extends AppCompatActivity implements BaraholkaEditors.ProductMediaPicker {

    /**
     * A single thread runs every network call from this screen one at a time, in submission order.
     * A delete queued during an upload starts only after the upload finishes.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private final ArrayList<LansarelApi.VideoChannelListItem> myVcChannels = new ArrayList<>();
    private String selectedChannelId;
    private boolean creatingNewChannel;
    private ImageView ivAccountVcCover;

    /** Мастер «добавить видео» в канал: URI выбранного файла. */
    private Uri pendingChannelVideoUri;
    /** JPEG постера, извлечённый локально или выбранный вручную. */
    private byte[] pendingChannelPosterJpeg;
    private String pendingChannelVideoName;
    private String pendingChannelVideoTitle;
    private String pendingChannelVideoDesc;
    private ActivityResultLauncher<Intent> pickChannelVideo;
    private ActivityResultLauncher<Intent> posterPickerLauncher;

    // ── Диалог загрузки видео (как Add VC from chat) ──
    private AlertDialog accountUploadDialog;
    private android.widget.ImageView accountPosterPreview;
    private android.widget.ProgressBar accountUploadProgress;
    private android.widget.TextView accountUploadProgressText;
    private Button accountUploadBtn;
    private android.widget.TextView accountFileNameView;
    private int accountPosterPickMode; // 1=poster

    /**
     * Фоновая часть сохранения отредактированного видео канала: при новом файле — загрузка
     * файла и постера (кадр из видео, если постер не выбран), иначе — обновление полей и постера.
     */
    private void _lambda$showAccountEditVideoDialog$78(byte[] posterJpeg, Uri videoUri, String token,
            String fileName, String title, String desc, String channelId, LansarelApi.VideoChannelVideo video,
            ProgressBar progress, TextView progressText, AlertDialog dlg, Button btnSave) {
        byte[] poster = posterJpeg;
        try {
            if (videoUri != null) {
                LansarelApi.uploadChannelVideoFromUri(this, token, videoUri, fileName, title, desc, channelId,
                        video.id, percent -> runOnUiThread(() -> {
                            if (progress != null) progress.setProgress(percent);
                            if (progressText != null) {
                                progressText.setVisibility(View.VISIBLE);
                                progressText.setText(getString(R.string.account_vc_upload_video)
                                        + " " + percent + "%");
                            }
                        }));
                // A frame from the new file is used only when no poster was supplied. Without a
                // new file there is no extraction, and the poster is sent only if one was given.
                if (posterJpeg == null || posterJpeg.length == 0) {
                    poster = VideoPosterPickerActivity.extractFrameJpeg(this, videoUri, 0);
                }
                // If extraction failed, the video is still saved without a new poster.
                if (poster != null && poster.length > 0) {
                    LansarelApi.uploadChannelPosterFromBytes(this, token, video.id, poster, channelId);
                }
            } else {
                LansarelApi.updateChannelVideo(this, token, video.id, title, desc, channelId);
                if (posterJpeg != null && posterJpeg.length > 0) {
                    LansarelApi.uploadChannelPosterFromBytes(this, token, video.id, posterJpeg, channelId);
                }
            }
            runOnUiThread(() -> {
                dlg.dismiss();
                selectMyChannel(channelId);
            });
        } catch (Exception e) {
            // An absent exception message becomes "", so the formatted text never shows "null".
            String msg = e.getMessage() != null ? e.getMessage() : "";
            runOnUiThread(() -> {
                // On failure the dialog stays open and Save is re-enabled for another try.
                btnSave.setEnabled(true);
                Toast.makeText(this, getString(R.string.account_network_error, msg),
                        Toast.LENGTH_LONG).show();
            });
        }
    }

    /** Удаление видео канала: первое из двух подтверждений. */
    private void confirmAccountDeleteVideo(LansarelApi.VideoChannelVideo video) {
        // First of two confirmations. OK here only opens the second dialog, and nothing is deleted
        // until that one is confirmed.
        new AlertDialog.Builder(this)
                .setMessage(R.string.video_channel_delete_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> confirmAccountDeleteVideoAgain(video))
                .show();
    }

    private void confirmAccountDeleteVideoAgain(LansarelApi.VideoChannelVideo video) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.video_channel_delete_confirm_again)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String token = SessionPrefs.getToken(this);
                    String chId = selectedChannelId;
                    // A missing token, video id or channel id silently cancels the delete. chId is
                    // captured here, so switching channels afterwards does not change the target.
                    if (TextUtils.isEmpty(token) || TextUtils.isEmpty(video.id) || TextUtils.isEmpty(chId)) {
                        return;
                    }
                    io.execute(() -> {
                        try {
                            LansarelApi.deleteChannelVideo(this, token, video.id, chId);
                            runOnUiThread(() -> selectMyChannel(chId));
                        } catch (Exception e) {
                            String msg = e.getMessage() != null ? e.getMessage() : "";
                            runOnUiThread(() -> Toast.makeText(this,
                                    getString(R.string.account_network_error, msg),
                                    Toast.LENGTH_LONG).show());
                        }
                    });
                })
                .show();
    }

    // ── Мои видео: диалог загрузки ──

    private void showAccountAddVideoDialog(TextView vcStatus) {
        // Upload requires an existing channel. While a new channel is being created,
        // selectedChannelId may still hold the previous channel, so the dialog is refused.
        if (TextUtils.isEmpty(selectedChannelId) || creatingNewChannel) {
            Toast.makeText(this, R.string.account_vc_need_channel_first, Toast.LENGTH_SHORT).show();
            return;
        }
        // Reset so a file, poster or text from an earlier dialog cannot carry over.
        pendingChannelVideoUri = null;
        pendingChannelVideoName = null;
        pendingChannelPosterJpeg = null;
        pendingChannelVideoTitle = "";
        pendingChannelVideoDesc = "";

        View dv = LayoutInflater.from(this).inflate(R.layout.dialog_video_channel_upload, null, false);
        EditText etTitle = dv.findViewById(R.id.dlg_vc_title);
        EditText etDesc = dv.findViewById(R.id.dlg_vc_desc);
        Button btnPickFile = dv.findViewById(R.id.dlg_vc_pick_file);
        android.widget.TextView tvFileName = dv.findViewById(R.id.dlg_vc_file_name);
        android.widget.ImageView posterPreview = dv.findViewById(R.id.dlg_vc_poster_preview);
        Button btnPickPoster = dv.findViewById(R.id.dlg_vc_pick_poster);
        android.widget.ProgressBar progress = dv.findViewById(R.id.dlg_vc_progress);
        android.widget.TextView progressText = dv.findViewById(R.id.dlg_vc_progress_text);
        Button btnCancel = dv.findViewById(R.id.dlg_vc_cancel);
        Button btnUpload = dv.findViewById(R.id.dlg_vc_upload);

        btnPickFile.setVisibility(View.VISIBLE);

        // Stored in fields so code outside this method can reach the open dialog's views. They are
        // cleared on dismiss.
        this.accountPosterPreview = posterPreview;
        this.accountUploadProgress = progress;
        this.accountUploadProgressText = progressText;
        this.accountUploadBtn = btnUpload;
        this.accountFileNameView = tvFileName;

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.video_channel_add_video)
                .setView(dv)
                .create();
        this.accountUploadDialog = dlg;

        btnPickFile.setOnClickListener(v -> {
            // Texts are saved before the picker launches, so they are kept in the pending fields
            // while the chooser is shown.
            pendingChannelVideoTitle = etTitle.getText() != null
                    ? etTitle.getText().toString().trim() : "";
            pendingChannelVideoDesc = etDesc.getText() != null
                    ? etDesc.getText().toString().trim() : "";
            if (pickChannelVideo != null) {
                pickChannelVideo.launch(
                        VideoFileChooser.create(this, getString(R.string.video_channel_pick_chooser)));
            }
        });
        btnPickPoster.setOnClickListener(v -> {
            // Poster frames come from the chosen video, so a file must be picked first.
            if (pendingChannelVideoUri == null) {
                Toast.makeText(this, R.string.account_vc_need_file, Toast.LENGTH_SHORT).show();
                return;
            }
            accountPosterPickMode = 1;
            launchChannelPosterPicker(pendingChannelVideoUri);
        });
        btnCancel.setOnClickListener(v -> dlg.dismiss());
        btnUpload.setOnClickListener(v -> {
            pendingChannelVideoTitle = etTitle.getText() != null
                    ? etTitle.getText().toString().trim()
                    : "";
            pendingChannelVideoDesc = etDesc.getText() != null
                    ? etDesc.getText().toString().trim()
                    : "";
            uploadAccountChannelVideo(vcStatus);
        });

        dlg.setOnDismissListener(d -> {
            this.accountPosterPreview = null;
            this.accountUploadProgress = null;
            this.accountUploadProgressText = null;
            this.accountUploadBtn = null;
            this.accountFileNameView = null;
            // Cleared only if it still refers to this dialog, so dismissing an older one does not
            // drop a newer reference.
            if (accountUploadDialog == d) accountUploadDialog = null;
        });
        dlg.show();
    }

    // ── Мои видео: сохранение канала ──

    private void saveAccountVideoChannel(TextView vcStatus) {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            vcStatus.setText(R.string.account_profile_details_need_login);
            return;
        }
        EditText etName = findViewById(R.id.et_account_vc_name);
        EditText etDesc = findViewById(R.id.et_account_vc_desc);
        String name = etName != null ? etName.getText().toString().trim() : "";
        String desc = etDesc != null ? etDesc.getText().toString().trim() : "";
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.account_vc_need_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // Captured before the background call. A null channel id goes with createNew = true.
        boolean createNew = creatingNewChannel;
        // When creating a new channel, no channel id is sent.
        String channelIdTarget = createNew ? null : selectedChannelId;
        vcStatus.setText("");
        final String fName = name;
        final String fDesc = desc;
        final String fChannelId = channelIdTarget;
        io.execute(() -> {
            try {
                LansarelApi.VideoChannelDetail saved = LansarelApi.saveMyVideoChannel(
                        this, token, fName, fDesc, collectVcLinks(),
                        fChannelId, createNew);
                runOnUiThread(() -> {
                    // Creation mode always ends on success. The selection switches to the saved
                    // channel only when the server returns a non-empty id.
                    creatingNewChannel = false;
                    if (saved != null && !TextUtils.isEmpty(saved.channelId)) {
                        selectedChannelId = LansarelApi.normalizeChannelId(saved.channelId);
                    }
                    Toast.makeText(this, R.string.account_vc_saved, Toast.LENGTH_SHORT).show();
                    refreshAccountVideoChannelUi();
                });
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "";
                // The "max_channels" error code is shown as localized text. Other messages are
                // shown as they are.
                if ("max_channels".equals(msg)) {
                    msg = getString(R.string.account_vc_max_channels);
                }
                final String display = msg;
                runOnUiThread(() -> vcStatus.setText(
                        getString(R.string.account_network_error, display)));
            }
        });
    }

    // ── Мои видео: загрузка видео в канал ──

    private void uploadAccountChannelVideo(TextView vcStatus) {
        String token = SessionPrefs.getToken(this);
        String channelId = selectedChannelId;
        if (TextUtils.isEmpty(token)) {
            vcStatus.setText(R.string.account_profile_details_need_login);
            return;
        }
        if (TextUtils.isEmpty(channelId) || creatingNewChannel) {
            Toast.makeText(this, R.string.account_vc_need_channel_first, Toast.LENGTH_SHORT).show();
            return;
        }
        Uri videoUri = pendingChannelVideoUri;
        if (videoUri == null) {
            Toast.makeText(this, R.string.account_vc_need_file, Toast.LENGTH_SHORT).show();
            return;
        }
        // A new video always needs a poster. If none was picked, frame 0 is extracted and kept in
        // the pending field, so a retry after a failure reuses it instead of extracting again.
        byte[] posterBytes = pendingChannelPosterJpeg;
        if (posterBytes == null || posterBytes.length == 0) {
            pendingChannelPosterJpeg = VideoPosterPickerActivity.extractFrameJpeg(this, videoUri, 0);
            posterBytes = pendingChannelPosterJpeg;
        }
        // Extraction can yield null or empty bytes. In that case the upload is refused before any
        // network work starts.
        if (posterBytes == null || posterBytes.length == 0) {
            Toast.makeText(this, R.string.video_poster_picker_required, Toast.LENGTH_SHORT).show();
            return;
        }

        // With no upload dialog open, the activity's own progress bar is used, if present.
        android.widget.ProgressBar progressBar = accountUploadProgress;
        if (progressBar == null) {
            progressBar = findViewById(R.id.account_vc_upload_progress);
        }
        final android.widget.ProgressBar pb = progressBar;
        final String fTitle = pendingChannelVideoTitle != null ? pendingChannelVideoTitle : "";
        final String fDesc = pendingChannelVideoDesc != null ? pendingChannelVideoDesc : "";
        final Uri fVideoUri = videoUri;
        final byte[] fPoster = posterBytes;
        // "video.mp4" is used when no file name is known.
        final String fFileName = pendingChannelVideoName != null && !pendingChannelVideoName.isEmpty()
                ? pendingChannelVideoName : "video.mp4";
        // The size only feeds the progress text. Any query failure or missing column leaves it at
        // 0 and the upload proceeds anyway.
        long fileSizeTmp = 0;
        try {
            android.database.Cursor c = getContentResolver().query(fVideoUri, new String[]{
                    android.provider.OpenableColumns.SIZE}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int idx = c.getColumnIndex(android.provider.OpenableColumns.SIZE);
                        if (idx >= 0) fileSizeTmp = c.getLong(idx);
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception ignored) {}
        final long fileSize = fileSizeTmp;

        vcStatus.setText(R.string.account_vc_upload_video);
        // Disabled to block a second submission while uploading. The catch re-enables it.
        if (accountUploadBtn != null) accountUploadBtn.setEnabled(false);
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
            pb.setProgress(0);
        }
        if (accountUploadProgressText != null) {
            accountUploadProgressText.setVisibility(View.VISIBLE);
            accountUploadProgressText.setText(R.string.add_vc_from_chat_uploading);
        }

        io.execute(() -> {
            try {
                String videoId = LansarelApi.uploadChannelVideoFromUri(this, token, fVideoUri,
                        fFileName, fTitle, fDesc, channelId, percent -> runOnUiThread(() -> {
                            if (pb != null) pb.setProgress(percent);
                            // Worked example: a 52,428,800-byte file gives totalMb = 50.0, and at
                            // 40% uploadedMb = 20.0. When the size is unknown (0), both are 0.0
                            // and the total slot repeats uploadedMb, so the text still renders.
                            double totalMb = fileSize > 0 ? fileSize / (1024.0 * 1024.0) : 0.0;
                            double uploadedMb = totalMb * percent / 100.0;
                            String msg = getString(R.string.add_vc_from_chat_progress_fmt,
                                    percent, uploadedMb, totalMb > 0 ? totalMb : uploadedMb);
                            vcStatus.setText(msg);
                            if (accountUploadProgressText != null) {
                                accountUploadProgressText.setText(msg);
                            }
                        }));
                // The poster upload below needs the new video's id. Throwing sends control to the
                // catch, which re-enables the button.
                if (videoId == null || videoId.isEmpty()) {
                    throw new IllegalStateException("no_video_id");
                }
                LansarelApi.uploadChannelPosterFromBytes(this, token, videoId, fPoster, channelId);
                // Pending file, poster and texts are cleared only on success. After a failure they
                // stay set, so tapping upload again resends the same file.
                runOnUiThread(() -> {
                    pendingChannelVideoUri = null;
                    pendingChannelVideoName = null;
                    pendingChannelPosterJpeg = null;
                    pendingChannelVideoTitle = null;
                    pendingChannelVideoDesc = null;
                    if (pb != null) {
                        pb.setProgress(100);
                        pb.setVisibility(View.GONE);
                    }
                    vcStatus.setText("");
                    if (accountUploadDialog != null) accountUploadDialog.dismiss();

                    // Ищем phoneKey этого канала в моём списке каналов — нужен для
                    // перехода в VideoChannelActivity; иначе берём цифры моего телефона.
                    String phoneKey = "";
                    // Both ids pass through normalizeChannelId, so two forms of the same id still
                    // match.
                    for (LansarelApi.VideoChannelListItem it : myVcChannels) {
                        if (LansarelApi.normalizeChannelId(it.channelId)
                                .equals(LansarelApi.normalizeChannelId(channelId))) {
                            phoneKey = it.phoneKey;
                            break;
                        }
                    }
                    // Fallback phone key is the digits of the stored phone, for example "+7 900
                    // 123-45-67" becomes "79009001234567"-style digits only. An empty result
                    // routes the celebration callback to the list refresh instead.
                    if (TextUtils.isEmpty(phoneKey)) {
                        String myPhone = com.lansarel.app.SessionPrefs.getPhone(this);
                        phoneKey = myPhone != null ? myPhone.replaceAll("\\D", "") : "";
                    }
                    final String finalPhoneKey = phoneKey;
                    final String finalChannelId = channelId;
                    final String finalVideoId = videoId;

                    VcUploadCelebration.show(this, () -> {
                        if (!TextUtils.isEmpty(finalPhoneKey)) {
                            Intent i = new Intent(this, VideoChannelActivity.class);
                            i.putExtra("extra_phone_key", finalPhoneKey);
                            i.putExtra("extra_channel_id", finalChannelId);
                            i.putExtra("extra_focus_video_id", finalVideoId);
                            startActivity(i);
                        } else {
                            // Запасной путь — обновим «Мои видео каналы», чтобы
                            // новое видео появилось в списке хотя бы там.
                            selectMyChannel(finalChannelId);
                        }
                    });
                });
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "";
                runOnUiThread(() -> {
                    if (accountUploadBtn != null) accountUploadBtn.setEnabled(true);
                    if (pb != null) pb.setVisibility(View.GONE);
                    vcStatus.setText(getString(R.string.account_network_error, msg));
                });
            }
        });
    }

    private void launchChannelPosterPicker(Uri videoUri) {
        Intent i = new Intent(this, VideoPosterPickerActivity.class);
        // The URI is passed as a string extra.
        i.putExtra("extra_video_uri", videoUri.toString());
        posterPickerLauncher.launch(i);
    }

    // ── Обложка канала ──

    /**
     * Привязывает URL обложки канала к ImageView и кнопке удаления.
     * Если URL пустой — кнопка скрыта, обложка очищается и заливается фоном.
     */
    private void bindAccountVcCover(String coverUrl) {
        // No-op until the cover view is bound.
        if (ivAccountVcCover == null) return;
        String raw = coverUrl == null ? "" : coverUrl.trim();
        android.view.View btn = findViewById(R.id.btn_account_vc_delete_cover);
        if (raw.isEmpty()) {
            try {
                // Clearing first stops an in-flight load from later overwriting the emptied view.
                // Glide failures are ignored.
                com.bumptech.glide.Glide.with(this).clear(ivAccountVcCover);
            } catch (Throwable ignored) {
            }
            ivAccountVcCover.setImageDrawable(null);
            ivAccountVcCover.setBackgroundColor(0xFFECEFF1);
            if (btn != null) btn.setVisibility(android.view.View.GONE);
            return;
        }
        if (btn != null) btn.setVisibility(android.view.View.VISIBLE);
        String resolved = LansarelApi.absoluteUrl(this, raw);
        String capped = LansarelApi.mediaUrlWithServerPreviewMax(resolved, 960);
        try {
            com.bumptech.glide.Glide.with(this)
                    .load(capped)
                    .apply(new com.bumptech.glide.request.RequestOptions()
                            .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                            .centerCrop()
                            .dontAnimate()
                            .signature(new com.bumptech.glide.signature.ObjectKey(raw))
                            .error(android.R.drawable.sym_def_app_icon))
                    .into(ivAccountVcCover);
        } catch (Throwable ignored) {
            // If Glide throws, the default icon is shown instead of a blank view.
            ivAccountVcCover.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }

    private void confirmDeleteChannelCover() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.account_vc_delete_cover)
                .setPositiveButton(android.R.string.ok, (d, w) -> deleteChannelCover())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void deleteChannelCover() {
        String token = SessionPrefs.getToken(this);
        String chId = selectedChannelId;
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.account_profile_details_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        // Same precondition as upload: there must be an existing channel and no creation in
        // progress.
        if (TextUtils.isEmpty(chId) || creatingNewChannel) {
            Toast.makeText(this, R.string.account_vc_need_channel_first, Toast.LENGTH_SHORT).show();
            return;
        }
        io.execute(() -> {
            try {
                LansarelApi.deleteChannelCover(this, token, chId);
                runOnUiThread(() -> {
                    // Binding an empty URL hides the delete button and blanks the cover.
                    bindAccountVcCover("");
                    Toast.makeText(this, R.string.account_vc_cover_deleted, Toast.LENGTH_SHORT)
                            .show();
                });
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "";
                // The "no_channel" error code becomes the "select a channel first" text.
                if ("no_channel".equals(msg)) {
                    msg = getString(R.string.account_vc_need_channel_first);
                }
                final String out = msg;
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.account_network_error, out), Toast.LENGTH_LONG).show());
            }
        });
    }

    /** Сжимает обрезанное изображение в JPEG, отправляет на сервер, обновляет UI. */
    private void uploadChannelCover(Uri croppedUri) {
        String token = SessionPrefs.getToken(this);
        String chId = selectedChannelId;
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.account_profile_details_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(chId) || creatingNewChannel) {
            Toast.makeText(this, R.string.account_vc_need_channel_first, Toast.LENGTH_SHORT).show();
            return;
        }
        io.execute(() -> {
            try {
                // Compression runs on the background thread together with the upload.
                byte[] raw = compressChannelCover(croppedUri);
                String coverUrl = LansarelApi.uploadChannelCoverBase64(this, token, raw, chId);
                runOnUiThread(() -> {
                    bindAccountVcCover(coverUrl);
                    Toast.makeText(this, R.string.account_vc_cover_uploaded, Toast.LENGTH_SHORT)
                            .show();
                });
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "";
                if ("no_channel".equals(msg)) {
                    msg = getString(R.string.account_vc_need_channel_first);
                }
                final String out = msg;
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.account_network_error, out), Toast.LENGTH_LONG).show());
            }
        });
    }
}
