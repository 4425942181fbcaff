/*
 * Gives admins a way to share a video. It builds a public embed-page URL and a share link from the
 * server base, plus an iframe snippet whose height follows the video's aspect ratio. A dialog lets
 * the admin copy the snippet, or send the snippet or the link to in-app contacts and groups.
 * Sending fetches contacts on a single-thread executor, shows a recipient picker on the UI thread,
 * runs the sends on the same executor, and reports the number of successful recipients in a toast.
 * The executor is shut down when the picker is dismissed, when the activity is gone, or when the
 * fetch fails.
 */
package com.lansarel.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Админ: iframe-код витрины + ссылка на /share.html?k=video. */
final class VideoIframeShareHelper {

    /**
     * Fixed iframe width in CSS pixels; only the height is derived from the video.
     */
    static final int EMBED_WIDTH = 450;
    static final int EMBED_HEIGHT_DEFAULT = 796;

    private VideoIframeShareHelper() {}

    /**
     * Uses the public base URL when it is set and otherwise the working base. Every trailing slash
     * is stripped, so paths can be appended with a single slash.
     */
    static String publicOrigin(Context ctx) {
        String base = LansarelApi.publicBaseUrl(ctx);
        if (TextUtils.isEmpty(base)) base = LansarelApi.workingBase(ctx);
        return base.replaceAll("/+$", "");
    }

    /**
     * The channel id is normalized first, and each query value is URI-encoded.
     */
    static String embedPageUrl(Context ctx, String pk, String channelId, String videoId) {
        String ch = LansarelApi.normalizeChannelId(channelId);
        return publicOrigin(ctx)
                + "/embed-video.html?pk=" + Uri.encode(pk)
                + "&cid=" + Uri.encode(ch)
                + "&vid=" + Uri.encode(videoId);
    }

    /**
     * Carries the same three parameters as the embed page, plus k=video to select the video share
     * view.
     */
    static String publicVideoLink(Context ctx, String pk, String channelId, String videoId) {
        String ch = LansarelApi.normalizeChannelId(channelId);
        return publicOrigin(ctx)
                + "/share.html?k=video"
                + "&pk=" + Uri.encode(pk)
                + "&cid=" + Uri.encode(ch)
                + "&vid=" + Uri.encode(videoId);
    }

    /**
     * Height is width 450 scaled by the aspect ratio and clamped to 180..1400. For example,
     * 1080x1920 gives 800 and 1920x1080 gives 253. A 100x1000 video gives 4500, clamped to 1400,
     * and 1000x100 gives 45, raised to 180.
     */
    static int embedHeightForVideo(int width, int height) {
        if (width <= 0 || height <= 0) return EMBED_HEIGHT_DEFAULT;
        int h = Math.round(EMBED_WIDTH * (height / (float) width));
        if (h < 180) h = 180;
        if (h > 1400) h = 1400;
        return h;
    }

    /**
     * Falls back to the default height for a null player, a zero size or any exception while
     * reading the size.
     */
    static int embedHeightFromPlayer(ExoPlayer player) {
        if (player == null) return EMBED_HEIGHT_DEFAULT;
        try {
            VideoSize vs = player.getVideoSize();
            if (vs != null && vs.width > 0 && vs.height > 0) {
                return embedHeightForVideo(vs.width, vs.height);
            }
        } catch (Exception ignored) {
        }
        return EMBED_HEIGHT_DEFAULT;
    }

    /**
     * Title is trimmed, and blank or null becomes "Lansarel video". Double quotes become &quot; so
     * the title stays inside its attribute. Height ≤ 0 falls back to the default.
     */
    static String iframeHtml(Context ctx, String pk, String channelId, String videoId,
            String title, int height) {
        String src = embedPageUrl(ctx, pk, channelId, videoId);
        String safeTitle = title != null && !title.trim().isEmpty()
                ? title.trim() : "Lansarel video";
        safeTitle = safeTitle.replace("\"", "&quot;");
        int h = height > 0 ? height : EMBED_HEIGHT_DEFAULT;
        return "<iframe"
                + " src=\"" + src + "\""
                + " title=\"" + safeTitle + "\""
                + " width=\"" + EMBED_WIDTH + "\""
                + " height=\"" + h + "\""
                + " style=\"border:0;width:" + EMBED_WIDTH + "px;max-width:100%;height:" + h + "px;\""
                + " allow=\"autoplay; encrypted-media; picture-in-picture; fullscreen; clipboard-write\""
                + " allowfullscreen"
                + " referrerpolicy=\"no-referrer-when-downgrade\""
                + " loading=\"eager\""
                + " scrolling=\"no\""
                + " frameborder=\"0\""
                + "></iframe>";
    }

    static void showAdminDialog(AppCompatActivity activity, String pk, String channelId,
            String videoId, String videoTitle) {
        showAdminDialog(activity, pk, channelId, videoId, videoTitle, EMBED_HEIGHT_DEFAULT, null);
    }

    static void showAdminDialog(AppCompatActivity activity, String pk, String channelId,
            String videoId, String videoTitle, int embedHeight) {
        showAdminDialog(activity, pk, channelId, videoId, videoTitle, embedHeight, null);
    }

    /**
     * Checks run in order: admin rights first, then a non-empty pk and video id. The channel id
     * may be empty.
     */
    static void showAdminDialog(AppCompatActivity activity, String pk, String channelId,
            String videoId, String videoTitle, int embedHeight, String watchUrl) {
        if (!SessionPrefs.isAdmin(activity)) {
            Toast.makeText(activity, R.string.vc_iframe_admin_only, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(pk) || TextUtils.isEmpty(videoId)) {
            Toast.makeText(activity, R.string.ecard_share_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        int h = embedHeight > 0 ? embedHeight : EMBED_HEIGHT_DEFAULT;
        String code = iframeHtml(activity, pk, channelId, videoId, videoTitle, h);
        String link = publicVideoLink(activity, pk, channelId, videoId);
        // watchUrl reaches pickAndSend as previewImage, so it becomes the poster URL only for link
        // sends; the iframe button passes null.
        String postUrl = watchUrl != null ? watchUrl.trim() : "";

        View content = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_vc_iframe_share, null, false);
        EditText field = content.findViewById(R.id.vc_iframe_text);
        if (field != null) {
            field.setText(code);
            // Selects the whole snippet. The end is capped to the field's real length, so a field
            // holding less text than the snippet does not throw.
            field.setSelection(0, Math.min(code.length(), field.length()));
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.vc_iframe_share_title)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        View btnCopy = content.findViewById(R.id.vc_iframe_btn_copy);
        View btnSend = content.findViewById(R.id.vc_iframe_btn_send);
        View btnSendLink = content.findViewById(R.id.vc_iframe_btn_send_link);
        // Each button is optional in the layout, and a missing one simply gets no handler.
        if (btnCopy != null) {
            btnCopy.setOnClickListener(v -> {
                ClipboardManager cm =
                        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("Lansarel iframe", code));
                }
                Toast.makeText(activity, R.string.vc_iframe_copied, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            });
        }
        if (btnSend != null) {
            btnSend.setOnClickListener(v -> {
                dialog.dismiss();
                pickAndSend(activity, code, videoTitle, null, R.string.vc_iframe_send_pick_title);
            });
        }
        if (btnSendLink != null) {
            btnSendLink.setOnClickListener(v -> {
                dialog.dismiss();
                pickAndSend(activity, link, videoTitle, postUrl,
                        R.string.vc_iframe_send_link_pick_title);
            });
        }
        dialog.show();
    }

    private static void pickAndSend(AppCompatActivity activity, String payload,
            String videoTitle, String previewImage, int dialogTitleRes) {
        // A stored session token is required before anything else happens, because both the
        // contact fetch and the sends use it.
        String token = SessionPrefs.getToken(activity);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(activity, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        String shareTitle = activity.getString(R.string.vc_iframe_share_title);
        boolean isLink = payload.startsWith("http://") || payload.startsWith("https://");
        String displayTitle = TextUtils.isEmpty(videoTitle) ? "Видео" : videoTitle.trim();
        String message = isLink
                ? displayTitle + "\n" + activity.getString(R.string.share_view_video_btn) + ": " + payload
                : displayTitle + "\n\n" + payload;
        String posterUrl = previewImage != null ? previewImage.trim() : "";
        // A new single-thread executor is created per share, so the contact fetch and the later
        // sends run one after another off the UI thread.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(() -> {
            try {
                // A null fetch result is treated as having no contacts before merging with groups.
                LansarelApi.ContactsFetchResult cr = LansarelApi.fetchContacts(activity, token);
                List<ContactItem> merged = LansarelForwardRecipients.mergeContactsAndGroups(
                        activity, cr != null ? cr.contacts : null, null);
                activity.runOnUiThread(() -> {
                    // The activity may have closed during the network call, and then the executor
                    // is released without showing a dialog.
                    if (!LansarelUi.isActivitySafe(activity)) {
                        pool.shutdown();
                        return;
                    }
                    showRecipientDialog(activity, pool, token, merged, shareTitle, message,
                            posterUrl, isLink, dialogTitleRes);
                });
            } catch (Exception e) {
                // Shows the exception message, or the generic network error text when there is
                // none.
                pool.shutdown();
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        e.getMessage() != null ? e.getMessage() : activity.getString(R.string.account_network_error, ""),
                        Toast.LENGTH_SHORT).show());
            }
        });
    }

    private static void showRecipientDialog(AppCompatActivity activity, ExecutorService pool,
            String token, List<ContactItem> merged, String shareTitle, String message,
            String posterUrl, boolean isLink, int dialogTitleRes) {
        LayoutInflater inf = activity.getLayoutInflater();
        View fv = inf.inflate(R.layout.dialog_forward_recipients, null, false);
        // The external share path uses a preview landing page only for link sends that have a
        // poster; everything else is shared as plain text.
        View btnOthers = fv.findViewById(R.id.btn_forward_to_others);
        if (btnOthers != null) {
            btnOthers.setVisibility(View.VISIBLE);
            btnOthers.setOnClickListener(v -> {
                if (isLink && !TextUtils.isEmpty(posterUrl)) {
                    LansarelExternalShare.shareLandingWithPreviewAsync(
                            activity, shareTitle, message, posterUrl);
                } else {
                    LansarelExternalShare.pickAndShareText(activity, shareTitle, message);
                }
            });
        }
        RecyclerView rv = fv.findViewById(R.id.rv_forward);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        ForwardPickAdapter adapter = new ForwardPickAdapter(merged);
        rv.setAdapter(adapter);
        LansarelForwardDialogSearch.bind(fv, adapter);
        Button btnSend = fv.findViewById(R.id.btn_forward_send);
        android.app.AlertDialog recipientDialog =
                new android.app.AlertDialog.Builder(activity)
                        .setTitle(dialogTitleRes)
                        .setView(fv)
                        .setOnDismissListener(d -> pool.shutdown())
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
        btnSend.setOnClickListener(v -> {
            // Together with disabling the button below, a double tap results in a single send.
            if (!v.isEnabled()) return;
            List<ContactItem> targets = adapter.getSelectedContacts();
            if (targets.isEmpty()) {
                Toast.makeText(activity, R.string.forward_select_at_least_one, Toast.LENGTH_SHORT).show();
                return;
            }
            v.setEnabled(false);
            recipientDialog.dismiss();
            // The selection is copied so the background send works on a fixed list.
            List<ContactItem> copy = new ArrayList<>(targets);
            pool.execute(() -> sendToLansarel(activity, token, copy, message, posterUrl, isLink));
        });
        recipientDialog.show();
    }

    /**
     * Sends to each target in turn on the executor thread. Groups are addressed by id, and people
     * by their normalized phone, falling back to the trimmed id; targets with no usable address
     * are skipped.
     */
    private static void sendToLansarel(AppCompatActivity activity, String token,
            List<ContactItem> targets, String message, String posterUrl, boolean isLink) {
        int ok = 0;
        String caption = message;
        // The caption is the first line, which is the title: "Clip\nlink" gives "Clip". If the
        // message starts with a newline, the whole message is used.
        int nl = message.indexOf('\n');
        if (nl > 0) {
            caption = message.substring(0, nl).trim();
        }
        for (ContactItem c : targets) {
            if (c == null) continue;
            try {
                if (c.isGroupTarget) {
                    if (isLink && !TextUtils.isEmpty(posterUrl)) {
                        // For link sends with a poster, an image message with the caption is sent
                        // before the text message.
                        LansarelApi.sendGroupMessage(activity, token, c.id, "image", caption,
                                posterUrl, "poster.jpg", new JSONObject());
                    }
                    LansarelApi.sendGroupMessage(activity, token, c.id, "text", message,
                            null, null, new JSONObject());
                } else {
                    String phone = LansarelApi.normalizePhone(c.id);
                    if (phone == null) phone = c.id != null ? c.id.trim() : "";
                    if (TextUtils.isEmpty(phone)) continue;
                    if (isLink && !TextUtils.isEmpty(posterUrl)) {
                        LansarelApi.sendMessage(activity, token, phone, "image", caption,
                                posterUrl, "poster.jpg", new JSONObject());
                    }
                    LansarelApi.sendMessage(activity, token, phone, "text", message,
                            null, null, new JSONObject());
                }
                // A target counts only if none of its sends threw; failures are skipped without a
                // message.
                ok++;
            } catch (Exception ignored) {
            }
        }
        final int sent = ok;
        activity.runOnUiThread(() -> {
            // The toast shows the count of reached targets, or a failure text when none succeeded.
            if (!LansarelUi.isActivitySafe(activity)) return;
            Toast.makeText(activity,
                    sent > 0
                            ? activity.getString(R.string.vc_iframe_sent_ok, sent)
                            : activity.getString(R.string.vc_iframe_sent_fail),
                    Toast.LENGTH_SHORT).show();
        });
    }
}
