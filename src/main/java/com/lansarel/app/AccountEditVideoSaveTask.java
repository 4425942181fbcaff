package com.lansarel.app;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Runnable holding thirteen captured values: the activity, a byte array, a Uri, five strings, a
 * video, and the progress bar, text view, dialog and button. run() passes them on unchanged.
 */
public final class AccountEditVideoSaveTask implements Runnable {
    public final AccountActivity activity;
    public final byte[] posterJpeg;
    public final Uri videoUri;
    public final String token;
    public final String fileName;
    public final String title;
    public final String desc;
    public final String channelId;
    public final LansarelApi.VideoChannelVideo video;
    public final ProgressBar progress;
    public final TextView progressText;
    public final AlertDialog dlg;
    public final Button btnSave;

    /**
     * Each argument goes into the field with the same position. The order must match the parameter
     * order of the target method.
     */
    public AccountEditVideoSaveTask(AccountActivity activity, byte[] posterJpeg, Uri videoUri, String token, String fileName, String title, String desc, String channelId, LansarelApi.VideoChannelVideo video, ProgressBar progress, TextView progressText, AlertDialog dlg, Button btnSave) {
        this.activity = activity;
        this.posterJpeg = posterJpeg;
        this.videoUri = videoUri;
        this.token = token;
        this.fileName = fileName;
        this.title = title;
        this.desc = desc;
        this.channelId = channelId;
        this.video = video;
        this.progress = progress;
        this.progressText = progressText;
        this.dlg = dlg;
        this.btnSave = btnSave;
    }

    @Override
    public final void run() {
        // Passes all fields in field order. Reordering fields or arguments would silently swap
        // same-typed strings.
        AccountActivity.saveEditedChannelVideo(this.activity, this.posterJpeg, this.videoUri, this.token, this.fileName, this.title, this.desc, this.channelId, this.video, this.progress, this.progressText, this.dlg, this.btnSave);
    }
}
