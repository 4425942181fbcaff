package com.lansarel.app;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * Приглашение в видеоканал или к ролику через чат: выбор получателей (контакты и группы) и
 * отправка сообщения с {@code meta.vcInvite}; с постером сообщение идёт картинкой.
 */
final class VideoChannelInviteSender {

    private VideoChannelInviteSender() {}

    /** videoId пуст — приглашение в канал. */
    static final class Payload {
        String phoneKey = "";
        String channelId = "default";
        String videoId = "";
        String title = "";
        String posterUrl = "";
        String channelName = "";

        JSONObject toJson() throws org.json.JSONException {
            return new JSONObject()
                    .put("phoneKey", phoneKey != null ? phoneKey : "")
                    .put("channelId", LansarelApi.normalizeChannelId(channelId))
                    .put("videoId", videoId != null ? videoId : "")
                    .put("title", title != null ? title : "")
                    .put("posterUrl", posterUrl != null ? posterUrl : "")
                    .put("channelName", channelName != null ? channelName : "");
        }
    }

    /** onSent (может быть null) выполняется на главном потоке, когда ушло хотя бы одно приглашение. */
    static void pickAndSend(AppCompatActivity activity, ExecutorService executor, Payload payload, Runnable onSent) {
        String token = SessionPrefs.getToken(activity);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(activity, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            executor.execute(() -> {
                try {
                    LansarelApi.ContactsFetchResult cr = LansarelApi.fetchContacts(activity, token);
                    List<ContactItem> merged = LansarelForwardRecipients.mergeContactsAndGroups(
                            activity, cr != null ? cr.contacts : null, null);
                    activity.runOnUiThread(() -> {
                        if (!LansarelUi.isActivitySafe(activity)) return;
                        showRecipients(activity, executor, token, merged, payload, onSent);
                    });
                } catch (Exception e) {
                    String msg = e.getMessage() != null ? e.getMessage() : "";
                    activity.runOnUiThread(() -> Toast.makeText(activity,
                            activity.getString(R.string.account_network_error, msg), Toast.LENGTH_SHORT).show());
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    private static void showRecipients(AppCompatActivity activity, ExecutorService executor, String token,
            List<ContactItem> merged, Payload payload, Runnable onSent) {
        View fv = LayoutInflater.from(activity).inflate(R.layout.dialog_forward_recipients, null, false);
        RecyclerView rv = fv.findViewById(R.id.rv_forward);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        ForwardPickAdapter adapter = new ForwardPickAdapter(merged);
        rv.setAdapter(adapter);
        LansarelForwardDialogSearch.bind(fv, adapter);
        Button btnSend = fv.findViewById(R.id.btn_forward_send);
        android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(activity)
                .setTitle(TextUtils.isEmpty(payload.videoId)
                        ? R.string.vc_invite_watch_channel : R.string.vc_invite_watch_video)
                .setView(fv)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        btnSend.setOnClickListener(v -> {
            if (!v.isEnabled()) return;
            List<ContactItem> targets = adapter.getSelectedContacts();
            if (targets.isEmpty()) {
                Toast.makeText(activity, R.string.forward_select_at_least_one, Toast.LENGTH_SHORT).show();
                return;
            }
            v.setEnabled(false);
            dlg.dismiss();
            List<ContactItem> copy = new ArrayList<>(targets);
            try {
                executor.execute(() -> send(activity, token, copy, payload, onSent));
            } catch (RejectedExecutionException ignored) {
            }
        });
        dlg.show();
    }

    private static void send(AppCompatActivity activity, String token, List<ContactItem> targets, Payload payload,
            Runnable onSent) {
        int ok = 0;
        String poster = payload.posterUrl != null ? payload.posterUrl.trim() : "";
        String type = poster.isEmpty() ? "text" : "image";
        String media = poster.isEmpty() ? null : poster;
        String fileName = poster.isEmpty() ? null : "poster.jpg";
        for (ContactItem c : targets) {
            if (c == null) continue;
            try {
                JSONObject meta = new JSONObject().put("vcInvite", payload.toJson());
                if (c.isGroupTarget) {
                    LansarelApi.sendGroupMessage(activity, token, c.id, type, payload.title, media, fileName, meta);
                } else {
                    String phone = LansarelApi.normalizePhone(c.id);
                    if (phone == null) phone = c.id != null ? c.id.trim() : "";
                    if (TextUtils.isEmpty(phone)) continue;
                    LansarelApi.sendMessage(activity, token, phone, type, payload.title, media, fileName, meta);
                }
                ok++;
            } catch (Exception ignored) {
            }
        }
        final int sent = ok;
        activity.runOnUiThread(() -> {
            if (!LansarelUi.isActivitySafe(activity)) return;
            Toast.makeText(activity, sent > 0
                    ? activity.getString(R.string.vc_iframe_sent_ok, sent)
                    : activity.getString(R.string.vc_iframe_sent_fail), Toast.LENGTH_SHORT).show();
            if (sent > 0 && onSent != null) onSent.run();
        });
    }
}
