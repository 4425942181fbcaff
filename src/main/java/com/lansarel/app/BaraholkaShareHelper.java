/*
 * Shares a marketplace product or store into the app's own chats, or passes it on to
 * LansarelExternalShare. shareProduct and shareStore build a landing link, a caption and share
 * metadata, then hand a send callback to openPicker. openPicker checks the session token, loads
 * recipients on a new single-thread executor and opens the recipient dialog on the UI thread. The
 * dialog's send button runs the callback for each selected recipient on that same executor, and
 * closing the dialog shuts the executor down. Product shares also post a second image with a QR
 * code fetched from the server and uploaded as media.
 */
package com.lansarel.app;

import android.app.AlertDialog;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class BaraholkaShareHelper {

    /**
     * Sends one share to one recipient: group is true when peer is a group id, and otherwise peer
     * is a phone or contact id. It runs on the picker's background executor, and any exception it
     * throws marks that recipient as failed in the send loop.
     */
    private interface SendOne {
        void send(String token, String peer, boolean group) throws Exception;
    }

    private BaraholkaShareHelper() {}

    static void shareProduct(AppCompatActivity activity, JSONObject store, JSONObject product) {
        // Store fields win when a store is given; otherwise the product itself supplies phoneKey
        // or phone and storeId. A missing storeId becomes "default".
        String phoneKey = store != null ? store.optString("phoneKey", store.optString("phone", "")) : product.optString("phoneKey", product.optString("phone", ""));
        String storeId = store != null ? store.optString("storeId", "default") : product.optString("storeId", "default");
        String productId = product.optString("id", product.optString("productId", ""));
        String name = product.optString("name", product.optString("productName", "Товар"));
        String photo = product.optString("photoUrl", "");
        // Without photoUrl, the first entry of photoUrls is used as the poster. An empty poster
        // turns the messages into plain text instead of images.
        if (TextUtils.isEmpty(photo) && product.optJSONArray("photoUrls") != null) {
            photo = product.optJSONArray("photoUrls").optString(0, "");
        }
        String poster = photo != null ? photo.trim() : "";
        String storeName = store != null ? store.optString("storeName", "Кладовка") : "Кладовка";
        String landing = LansarelExternalShare.shareLandingUrl(activity, "product",
                "pk=" + Uri.encode(phoneKey)
                + "&sid=" + Uri.encode(storeId)
                + "&pid=" + Uri.encode(productId));
        // The caption has three lines: the product name, the store name, then the view-button
        // label followed by the landing URL.
        String caption = name + "\n" + storeName + "\n" + activity.getString(R.string.share_view_btn)
                + ": " + landing;
        String pickTitle = activity.getString(R.string.bh_share_pick_title);
        // The callback runs once per selected recipient, so each recipient gets its own message
        // and triggers its own QR download and upload.
        openPicker(activity, pickTitle, caption, poster, landing, (token, peer, isGroup) -> {
            // The bhShare object in meta carries the ids and URLs alongside the text. A JSON
            // failure leaves meta empty, and the message is still sent.
            JSONObject meta = new JSONObject();
            try {
                JSONObject share = new JSONObject();
                share.put("kind", "product");
                share.put("phoneKey", phoneKey);
                share.put("storeId", storeId);
                share.put("productId", productId);
                share.put("title", name);
                share.put("posterUrl", poster);
                share.put("landingUrl", landing);
                meta.put("bhShare", share);
            } catch (Exception ignored) {}
            if (isGroup) {
                LansarelApi.sendGroupMessage(activity, token, peer,
                        TextUtils.isEmpty(poster) ? "text" : "image",
                        caption,
                        TextUtils.isEmpty(poster) ? null : poster,
                        TextUtils.isEmpty(poster) ? null : "photo.jpg",
                        meta);
            } else {
                LansarelApi.sendMessage(activity, token, peer,
                        TextUtils.isEmpty(poster) ? "text" : "image",
                        caption,
                        TextUtils.isEmpty(poster) ? null : poster,
                        TextUtils.isEmpty(poster) ? null : "photo.jpg",
                        meta);
            }
            // The QR image goes out as a second, separate message. If the download or upload
            // yields nothing, only the first message is sent.
            String qrMedia = uploadProductQr(activity, token, phoneKey, storeId, productId, landing);
            if (!TextUtils.isEmpty(qrMedia)) {
                String qrCaption = activity.getString(R.string.bh_share_product_qr);
                if (isGroup) {
                    LansarelApi.sendGroupMessage(activity, token, peer, "image",
                            qrCaption, qrMedia, "product_qr.png", null);
                } else {
                    LansarelApi.sendMessage(activity, token, peer, "image",
                            qrCaption, qrMedia, "product_qr.png", null);
                }
            }
        });
    }

    /**
     * Requests a PNG QR code for the landing link from the API base, uploads it as chat media and
     * returns the upload result. It returns null on any failure or on a reply under 64 bytes. The
     * t parameter, set to the current time, makes each request URL differ.
     */
    private static String uploadProductQr(AppCompatActivity activity, String token, String phoneKey,
            String storeId, String productId, String landing) {
        try {
            String qrUrl = LansarelApi.workingBase(activity) + "/api/v1/share/qr?k=product"
                    + "&pk=" + Uri.encode(phoneKey)
                    + "&sid=" + Uri.encode(storeId)
                    + "&pid=" + Uri.encode(productId)
                    + "&u=" + Uri.encode(landing)
                    + "&t=" + System.currentTimeMillis();
            byte[] png = downloadBytes(qrUrl);
            if (png == null || png.length < 64) {
                return null;
            }
            return LansarelApi.uploadMedia(activity, token, png, "product_qr.png", "image/png");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads the response body of a GET into memory. A non-2xx status, any exception, or a body
     * above 2,000,000 bytes gives null. The body is read in 8 KB chunks and the running total is
     * checked after each one, so at most one extra chunk is buffered before the cut. The
     * connection is disconnected in finally whenever it was opened.
     */
    private static byte[] downloadBytes(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(20000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "LansarelAndroid");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            try (InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int n;
                int total = 0;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                    total += n;
                    if (total > 2_000_000) {
                        return null;
                    }
                }
                return bos.toByteArray();
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Follows the same flow as shareProduct for a whole store, without the QR step. The cover
     * image falls back to photoUrl, and if there is no image the message is text only.
     */
    static void shareStore(AppCompatActivity activity, JSONObject store) {
        String phoneKey = store.optString("phoneKey", store.optString("phone", ""));
        String storeId = store.optString("storeId", "default");
        String name = store.optString("storeName", "Кладовка");
        String photo = store.optString("coverUrl", store.optString("photoUrl", ""));
        String landing = LansarelExternalShare.shareLandingUrl(activity, "store",
                "pk=" + Uri.encode(phoneKey) + "&sid=" + Uri.encode(storeId));
        String caption = name + "\n" + activity.getString(R.string.share_view_btn) + ": " + landing;
        openPicker(activity, activity.getString(R.string.bh_share_pick_title), caption, photo, landing,
                (token, peer, isGroup) -> {
                    JSONObject meta = new JSONObject();
                    try {
                        JSONObject share = new JSONObject();
                        share.put("kind", "store");
                        share.put("phoneKey", phoneKey);
                        share.put("storeId", storeId);
                        share.put("title", name);
                        share.put("posterUrl", photo);
                        share.put("landingUrl", landing);
                        meta.put("bhShare", share);
                    } catch (Exception ignored) {}
                    if (isGroup) {
                        LansarelApi.sendGroupMessage(activity, token, peer,
                                TextUtils.isEmpty(photo) ? "text" : "image",
                                caption,
                        TextUtils.isEmpty(photo) ? null : photo,
                        TextUtils.isEmpty(photo) ? null : "photo.jpg",
                                meta);
                    } else {
                        LansarelApi.sendMessage(activity, token, peer,
                                TextUtils.isEmpty(photo) ? "text" : "image",
                                caption,
                        TextUtils.isEmpty(photo) ? null : photo,
                        TextUtils.isEmpty(photo) ? null : "photo.jpg",
                                meta);
                    }
                });
    }

    /**
     * Needs a saved session token; without one it only shows a login toast. Recipients are fetched
     * off the UI thread, and the dialog is shown only if the activity is still usable; otherwise
     * the executor is shut down. On a fetch error the executor is shut down and the exception
     * message, or a generic network error, is shown as a toast.
     */
    private static void openPicker(AppCompatActivity activity, String title, String caption,
            String photo, String landing, SendOne sender) {
        String token = SessionPrefs.getToken(activity);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(activity, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(() -> {
            try {
                LansarelApi.ContactsFetchResult contactsRes = LansarelApi.fetchContacts(activity, token);
                List<ContactItem> targets = LansarelForwardRecipients.mergeContactsAndGroups(activity,
                        contactsRes != null ? contactsRes.contacts : null, null);
                activity.runOnUiThread(() -> {
                    if (!LansarelUi.isActivitySafe(activity)) {
                        exec.shutdown();
                        return;
                    }
                    showDialog(activity, exec, token, targets, title, caption, photo, landing, sender);
                });
            } catch (Exception e) {
                exec.shutdown();
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        e.getMessage() != null ? e.getMessage() : activity.getString(R.string.account_network_error, ""),
                        Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Takes over the executor: it shuts it down directly when there are no targets, and otherwise
     * when the dialog is dismissed.
     */
    private static void showDialog(AppCompatActivity activity, ExecutorService exec, String token,
            List<ContactItem> targets, String title, String caption, String photo, String landing,
            SendOne sender) {
        if (targets.isEmpty()) {
            Toast.makeText(activity, R.string.chat_no_contacts_to_send, Toast.LENGTH_SHORT).show();
            exec.shutdown();
            return;
        }
        View dlg = activity.getLayoutInflater().inflate(R.layout.dialog_forward_recipients, null, false);
        View shareBtn = dlg.findViewById(R.id.btn_forward_to_others);
        if (shareBtn != null) {
            shareBtn.setVisibility(View.VISIBLE);
            // The outside-share button passes the caption and photo to LansarelExternalShare. It
            // appends the landing URL only when the caption does not already contain it.
            shareBtn.setOnClickListener(v -> LansarelExternalShare
                    .shareLandingWithPreviewAsync(activity,
                            activity.getString(R.string.bh_ctx_share),
                            caption + (caption.contains(landing) ? "" : "\n" + landing),
                            photo));
        }
        RecyclerView rv = dlg.findViewById(R.id.rv_forward);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        ForwardPickAdapter adapter = new ForwardPickAdapter(targets);
        rv.setAdapter(adapter);
        LansarelForwardDialogSearch.bind(dlg, adapter);
        Button sendBtn = dlg.findViewById(R.id.btn_forward_send);
        AlertDialog dlgRef = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(dlg)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Shutting down on dismiss still lets an already queued send task finish, because
        // ExecutorService.shutdown only refuses new submissions.
        dlgRef.setOnDismissListener(d -> exec.shutdown());
        sendBtn.setOnClickListener(b -> {
            List<ContactItem> selected = adapter.getSelectedContacts();
            if (selected.isEmpty()) {
                Toast.makeText(activity, R.string.forward_select_at_least_one, Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog closes as sending starts. Recipients are sent to one after another on
            // the same executor.
            exec.execute(() -> {
                int sent = 0;
                String err = "";
                for (ContactItem it : selected) {
                    try {
                        // Group ids are sent as they are. Contact ids are normalized as phone
                        // numbers, falling back to the trimmed id when normalization returns null.
                        if (it.isGroupTarget) {
                            sender.send(token, it.id, true);
                        } else {
                            String p = LansarelApi.normalizePhone(it.id);
                            sender.send(token, p != null ? p : it.id.trim(), false);
                        }
                        sent++;
                    } catch (Exception e) {
                        // Only the last error message is kept, and it is shown only when nothing
                        // was sent.
                        err = e.getMessage() != null ? e.getMessage() : "error";
                    }
                }
                final int sentFinal = sent;
                final String errFinal = err;
                activity.runOnUiThread(() -> {
                    if (!LansarelUi.isActivitySafe(activity)) {
                        return;
                    }
                    // One success toast is shown if at least one send worked; for example, three
                    // recipients with one failure still report success. Zero successes show the
                    // network error with the last message.
                    Toast.makeText(activity, sentFinal > 0
                            ? activity.getString(R.string.bh_share_sent)
                            : activity.getString(R.string.account_network_error, errFinal),
                            Toast.LENGTH_SHORT).show();
                });
            });
            dlgRef.dismiss();
        });
        dlgRef.show();
    }
}
