/*
 * Drives the chat toolbar's video-preview eye button. Its icon mirrors the flag stored by
 * ChatVideoPrefs. A click turns the flag on at once, or asks for confirmation before turning it
 * off. bindIfVisible shows the button and then calls bind, which draws the first icon and attaches
 * the click handler. Each change writes the flag first, then redraws the icon, then runs the
 * caller's callback.
 */
package com.lansarel.app;

import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/** 聊天工具栏视频预览小眼睛按钮逻辑（与 {@link ChatVideoPrefs#isVideoPreviewEyeEnabled} 联动）。 */
public final class ChatToolbarVideoEyeHelper {

    private ChatToolbarVideoEyeHelper() {}

    /**
     * 绑定眼睛按钮：点击关→开（直接开），点击开→关（二次确认）。
     *
     * @param onStateChanged 状态已写入并刷新图标后回调；可为 null
     */
    public static void bind(final AppCompatActivity activity, final Runnable onStateChanged) {
        final ImageButton eye = activity.findViewById(R.id.btn_chat_video_preview_eye);
        if (eye == null) return;
        // Syncs the icon with the stored flag so the button shows the saved state before the first
        // click.
        refreshVideoEyeIcon(activity, eye);
        eye.setOnClickListener(v -> {
            // The flag is read from preferences on every click, so the branch follows the stored
            // value, not the state at bind time.
            if (ChatVideoPrefs.isVideoPreviewEyeEnabled(activity)) {
                android.view.View body = activity.getLayoutInflater().inflate(R.layout.dialog_chat_video_eye_off, null);
                TextView msg = body.findViewById(R.id.tv_dialog_eye_msg);
                if (msg != null) msg.setText(R.string.chat_video_eye_dialog_msg);
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.chat_video_eye_dialog_title)
                        .setView(body)
                        .setPositiveButton(R.string.chat_video_eye_confirm_off, (dialog, which) -> {
                            // The flag must be written before the refresh, because the refresh
                            // reads it back. apply() updates the in-memory value at once, so the
                            // icon shows the new state.
                            ChatVideoPrefs.setVideoPreviewEyeEnabled(activity, false);
                            refreshVideoEyeIcon(activity, eye);
                            if (onStateChanged != null) onStateChanged.run();
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                ChatVideoPrefs.setVideoPreviewEyeEnabled(activity, true);
                refreshVideoEyeIcon(activity, eye);
                if (onStateChanged != null) onStateChanged.run();
                Toast.makeText(activity, R.string.chat_video_eye_on_toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void refreshVideoEyeIcon(AppCompatActivity activity, ImageButton eye) {
        if (eye == null) return;
        eye.setImageResource(ChatVideoPrefs.isVideoPreviewEyeEnabled(activity)
                ? R.drawable.ic_chat_video_eye_open
                : R.drawable.ic_chat_video_eye_closed);
    }

    /** 先将按钮设为可见，再绑定。 */
    public static void bindIfVisible(AppCompatActivity activity, Runnable onStateChanged) {
        ImageButton eye = activity.findViewById(R.id.btn_chat_video_preview_eye);
        // Returns without changes when the layout has no eye button. bind repeats this lookup
        // itself.
        if (eye == null) return;
        eye.setVisibility(android.view.View.VISIBLE);
        bind(activity, onStateChanged);
    }
}
