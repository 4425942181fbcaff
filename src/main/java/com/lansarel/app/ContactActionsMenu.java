/*
 * Builds and shows a contact's action menu and carries out whichever action is tapped. show()
 * assembles photo rows: five fixed ones, plus call, Instagram, YouTube and website rows only when
 * the contact has that data. It hands them to LansarelPhotoRowMenu after
 * CtxMenuUsagePrefs.sortRows has ordered them for the contact's scope. Each row first records its
 * key through CtxMenuUsagePrefs.note, then delegates to a private helper: chat, channel and store
 * screens open through explicit intents, while links and numbers open through ACTION_VIEW and
 * ACTION_DIAL intents. The video channel and store rows fetch lists from the server on a one-off
 * background thread, keep the entries whose digits match the contact, and return to the UI thread
 * to open one directly or offer a picker.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Контекстное меню контакта. */
public final class ContactActionsMenu {

    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private ContactActionsMenu() {}

    /** Меню контакта: о контакте, написать, избранное, видеоканалы, витрины, звонок и ссылки. */
    public static void show(@NonNull Activity parent, @NonNull ContactItem item, @Nullable Runnable afterFavoritesChanged) {
        // The menu and the AlertDialog pickers need an AppCompatActivity, so a non-AppCompat or
        // finishing activity gets no menu and no feedback.
        if (!(parent instanceof androidx.appcompat.app.AppCompatActivity) || parent.isFinishing()) {
            return;
        }
        // If LansarelApi.normalizePhone cannot turn the contact id into a phone value, it yields
        // null and the menu is not shown at all.
        String peer = LansarelApi.normalizePhone(item.id);
        if (peer == null) {
            return;
        }
        androidx.appcompat.app.AppCompatActivity act = (androidx.appcompat.app.AppCompatActivity) parent;
        // Favorite state is read once here only to pick the row label; the row's action reads it
        // again at tap time.
        boolean fav = LansarelFavoritesPrefs.isFavorite(act, item.id);
        // Shows the trimmed title unless it is empty or just repeats the id; in that case the id
        // is masked by PhonePrivacy, so a title equal to the id never appears in clear.
        String title =
                !TextUtils.isEmpty(item.title) && !item.title.trim().equals(item.id)
                        ? item.title.trim()
                        : PhonePrivacy.maskTailThree(item.id);
        ArrayList<LansarelPhotoRowMenu.Row> rows = new ArrayList<>();
        // One scope string per contact id is shared by every note() call below and by sortRows at
        // the end, so recorded taps and the row ordering refer to the same contact.
        final String usageScope = CtxMenuUsagePrefs.contactScope(item.id);
        // Each Row takes an icon, a label, the action, a stable key and a slot; the fixed rows use
        // slots 0 to 4 and the optional ones continue from 5.
        rows.add(
                new LansarelPhotoRowMenu.Row(
                        R.drawable.ic_menu_about_photo,
                        act.getString(R.string.contact_menu_about),
                        () -> {
                            CtxMenuUsagePrefs.note(act, usageScope, "about");
                            ContactProfileDialog.show(act, item);
                        },
                        "about",
                        0));
        rows.add(
                new LansarelPhotoRowMenu.Row(
                        R.drawable.ic_menu_write_photo,
                        act.getString(R.string.contact_menu_write),
                        () -> {
                            CtxMenuUsagePrefs.note(act, usageScope, "write");
                            openChat(act, item);
                        },
                        "write",
                        1));
        rows.add(
                new LansarelPhotoRowMenu.Row(
                        R.drawable.ic_menu_favorite_photo,
                        act.getString(fav ? R.string.contact_menu_remove_favorite : R.string.contact_menu_add_favorite),
                        () -> {
                            CtxMenuUsagePrefs.note(act, usageScope, "favorite");
                            // Read before toggling so the toast reflects the change just made: if
                            // the contact was a favorite, the toggle removed it and the removed
                            // text is shown.
                            boolean wasFav = LansarelFavoritesPrefs.isFavorite(act, item.id);
                            LansarelFavoritesSync.toggleAndPush(act, item.id);
                            Toast.makeText(
                                            act,
                                            wasFav ? R.string.favorite_removed_toast : R.string.favorite_added_toast,
                                            Toast.LENGTH_SHORT)
                                    .show();
                            // Lets the caller refresh anything that shows favorites; a null
                            // callback means nothing to refresh.
                            if (afterFavoritesChanged != null) {
                                afterFavoritesChanged.run();
                            }
                        },
                        "favorite",
                        2));
        rows.add(
                new LansarelPhotoRowMenu.Row(
                        R.drawable.ic_menu_video_channels_photo,
                        act.getString(R.string.contact_menu_video_channels),
                        () -> {
                            CtxMenuUsagePrefs.note(act, usageScope, "video_channels");
                            pickAndOpenVideoChannels(act, item);
                        },
                        "video_channels",
                        3));
        rows.add(
                new LansarelPhotoRowMenu.Row(
                        R.drawable.ic_menu_stores_photo,
                        act.getString(R.string.contact_menu_stores),
                        () -> {
                            CtxMenuUsagePrefs.note(act, usageScope, "stores");
                            pickAndOpenStores(act, item);
                        },
                        "stores",
                        4));
        // Only the first non-blank phone is offered for calling, and the row is omitted when the
        // list holds no usable entry.
        String phone = firstNonEmpty(item.phones);
        // Optional rows take consecutive slots from 5 in the order call, Instagram, YouTube,
        // website, skipping absent ones; for example, no phone but Instagram and a website gives
        // slots 5 and 6.
        int slot = 5;
        if (!TextUtils.isEmpty(phone)) {
            rows.add(
                    new LansarelPhotoRowMenu.Row(
                            R.drawable.ic_menu_call_photo,
                            act.getString(R.string.contact_menu_call),
                            () -> {
                                CtxMenuUsagePrefs.note(act, usageScope, "call");
                                dialNumber(act, phone);
                            },
                            "call",
                            slot++));
        }
        String insta = firstNonEmpty(item.instagram);
        if (!TextUtils.isEmpty(insta)) {
            rows.add(
                    new LansarelPhotoRowMenu.Row(
                            R.drawable.ic_menu_instagram_photo,
                            act.getString(R.string.contact_menu_instagram),
                            () -> {
                                CtxMenuUsagePrefs.note(act, usageScope, "instagram");
                                openHttpOrScheme(act, insta, "https://instagram.com/");
                            },
                            "instagram",
                            slot++));
        }
        String yt = firstNonEmpty(item.youtube);
        if (!TextUtils.isEmpty(yt)) {
            rows.add(
                    new LansarelPhotoRowMenu.Row(
                            R.drawable.ic_menu_youtube_photo,
                            act.getString(R.string.contact_menu_youtube),
                            () -> {
                                CtxMenuUsagePrefs.note(act, usageScope, "youtube");
                                openHttpOrScheme(act, yt, "https://youtube.com/");
                            },
                            "youtube",
                            slot++));
        }
        // The website is the last optional row, so it takes the current slot without advancing the
        // counter.
        if (!TextUtils.isEmpty(item.website)) {
            String site = item.website.trim();
            rows.add(
                    new LansarelPhotoRowMenu.Row(
                            R.drawable.ic_menu_website_photo,
                            act.getString(R.string.contact_menu_website),
                            () -> {
                                CtxMenuUsagePrefs.note(act, usageScope, "website");
                                openHttpOrScheme(act, site, "https://");
                            },
                            "website",
                            slot));
        }
        // sortRows receives the rows in slot order, and the menu shows whatever order it returns
        // under the chosen title.
        LansarelPhotoRowMenu.show(act, title, CtxMenuUsagePrefs.sortRows(act, usageScope, rows));
    }

    /**
     * Returns the first entry that is neither null nor blank, trimmed; a null list, or one with no
     * such entry, gives null. For example, [null, "  ", " a "] gives "a".
     */
    private static String firstNonEmpty(@Nullable java.util.List<String> list) {
        if (list == null) {
            return null;
        }
        for (String s : list) {
            if (s != null && !s.trim().isEmpty()) {
                return s.trim();
            }
        }
        return null;
    }

    /**
     * Opens a link through an ACTION_VIEW intent, first expanding short forms with httpPrefix; a
     * blank link does nothing.
     */
    private static void openHttpOrScheme(
            @NonNull Activity act, @NonNull String rawLink, @NonNull String httpPrefix) {
        String s = rawLink.trim();
        if (s.isEmpty()) {
            return;
        }
        // Strings containing a scheme separator or starting with mailto: are treated as complete
        // URIs and left untouched.
        if (!s.contains("://") && !s.startsWith("mailto:")) {
            // Короткие формы: @nick или nick → URL с префиксом httpPrefix
            if (s.startsWith("@")) {
                s = s.substring(1);
            }
            s = httpPrefix + s.replaceFirst("^/+", "");
        }
        // startActivity throws when no app can handle the URI; the exception is caught and
        // reported with a toast instead of crashing.
        try {
            act.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(s)));
        } catch (Exception e) {
            Toast.makeText(act, R.string.chat_call_dialer_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens ChatActivity for the contact, passing title, unread count, id and avatar as extras,
     * with null strings replaced by empty ones.
     */
    private static void openChat(Activity act, ContactItem item) {
        // Hidden contacts never reach the chat screen; AdminInvisibleContacts is shown instead.
        if (item.adminInvisible) {
            AdminInvisibleContacts.show(act);
            return;
        }
        android.content.Intent in = new android.content.Intent(act, ChatActivity.class);
        in.putExtra("extra_title", item.title != null ? item.title : "");
        in.putExtra("extra_unread", item.unreadCount);
        in.putExtra("extra_phone", item.id);
        in.putExtra("extra_peer_avatar", item.avatarUrl != null ? item.avatarUrl : "");
        act.startActivity(in);
    }

    /** Список видеоканалов контакта с сервера; при нескольких — диалог выбора. */
    private static void pickAndOpenVideoChannels(Activity act, ContactItem item) {
        // Only digits are compared with the server data, and an id with fewer than 10 digits is
        // treated as having no channels. For example, "+7 900 000-00-00" gives 79000000000, which
        // has 11 digits and passes.
        String peer = item.id != null ? item.id.replaceAll("\\D", "") : "";
        if (peer.length() < 10) {
            Toast.makeText(act, R.string.contact_menu_no_channels, Toast.LENGTH_SHORT).show();
            return;
        }
        // The fetch needs a session token; without one the user is asked to log in and no request
        // is made.
        String token = SessionPrefs.getToken(act);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(act, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        // A single-thread executor created per call runs the network request off the UI thread;
        // calling shutdown() after execute() lets that task finish and then ends the thread.
        java.util.concurrent.ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(
                () -> {
                    try {
                        java.util.List<LansarelApi.VideoChannelListItem> all =
                                LansarelApi.fetchVideoChannels(act, token);
                        java.util.List<LansarelApi.VideoChannelListItem> mine = new java.util.ArrayList<>();
                        // The returned list is filtered locally, skipping null entries: a channel
                        // belongs to the contact when its phoneKey or phone, reduced to digits,
                        // equals peer exactly.
                        for (LansarelApi.VideoChannelListItem ch : all) {
                            if (ch == null) {
                                continue;
                            }
                            String key =
                                    ch.phoneKey != null ? ch.phoneKey.replaceAll("\\D", "") : "";
                            String phoneDigits =
                                    ch.phone != null ? ch.phone.replaceAll("\\D", "") : "";
                            if (peer.equals(key) || peer.equals(phoneDigits)) {
                                mine.add(ch);
                            }
                        }
                        // The activity may finish while the request runs, so it is checked before
                        // posting and again inside the posted block, which runs later on the UI
                        // thread.
                        if (act.isFinishing()) {
                            return;
                        }
                        act.runOnUiThread(
                                () -> {
                                    if (act.isFinishing()) {
                                        return;
                                    }
                                    if (mine.isEmpty()) {
                                        Toast.makeText(
                                                        act,
                                                        R.string.contact_menu_no_channels_found,
                                                        Toast.LENGTH_SHORT)
                                                .show();
                                        return;
                                    }
                                    // A single match opens directly without a picker.
                                    if (mine.size() == 1) {
                                        openChannel(act, peer, mine.get(0));
                                        return;
                                    }
                                    // Labels line up index for index with mine, so the picker's
                                    // which selects the same channel. A missing name falls back to
                                    // the generic title, and a count is appended only when
                                    // positive, e.g. "News (4)".
                                    String[] labels = new String[mine.size()];
                                    for (int i = 0; i < mine.size(); i++) {
                                        LansarelApi.VideoChannelListItem ch = mine.get(i);
                                        String name =
                                                !TextUtils.isEmpty(ch.channelName)
                                                        ? ch.channelName
                                                        : act.getString(R.string.video_channels_title);
                                        if (ch.videoCount > 0) {
                                            name =
                                                    name
                                                            + " ("
                                                            + ch.videoCount
                                                            + ")";
                                        }
                                        labels[i] = name;
                                    }
                                    new AlertDialog.Builder(act)
                                            .setTitle(R.string.contact_menu_pick_channel)
                                            .setItems(
                                                    labels,
                                                    (dialog, which) -> {
                                                        // which is bounds-checked against mine before use.
                                                        if (which >= 0 && which < mine.size()) {
                                                            openChannel(act, peer, mine.get(which));
                                                        }
                                                    })
                                            .setNegativeButton(android.R.string.cancel, null)
                                            .show();
                                });
                    } catch (Exception e) {
                        // Any failure while fetching or filtering lands here; the error toast is
                        // posted to the UI thread only while the activity is still alive.
                        if (!act.isFinishing()) {
                            act.runOnUiThread(
                                    () ->
                                            Toast.makeText(
                                                            act,
                                                            R.string.video_channels_load_error,
                                                            Toast.LENGTH_SHORT)
                                                    .show());
                        }
                    }
                });
        exec.shutdown();
    }

    /**
     * Opens VideoChannelActivity with the contact's digit string as the phone key and the channel
     * id normalized by LansarelApi.normalizeChannelId.
     */
    private static void openChannel(
            Activity act, String phoneKey, LansarelApi.VideoChannelListItem ch) {
        android.content.Intent w = new android.content.Intent(act, VideoChannelActivity.class);
        w.putExtra("extra_phone_key", phoneKey);
        w.putExtra(
                "extra_channel_id", LansarelApi.normalizeChannelId(ch.channelId));
        act.startActivity(w);
    }

    /**
     * Витрины; пикер при нескольких ({@code storeName} + число товаров в скобках). При единственной сразу открывает {@link BaraholkaStoreActivity}.
     */
    private static void pickAndOpenStores(Activity act, ContactItem item) {
        // Same guards as the video channel path: at least 10 digits in the id and a non-empty
        // token before any request.
        String peer = item.id != null ? item.id.replaceAll("\\D", "") : "";
        if (peer.length() < 10) {
            Toast.makeText(act, R.string.contact_menu_no_channels, Toast.LENGTH_SHORT).show();
            return;
        }
        String token = SessionPrefs.getToken(act);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(act, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        java.util.concurrent.ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(
                () -> {
                    try {
                        java.util.List<JSONObject> all =
                                LansarelApi.fetchBaraholkaStores(act, token);
                        java.util.List<JSONObject> mine = new java.util.ArrayList<>();
                        // optString with an empty default makes a missing phoneKey or phone
                        // compare as empty, so such a store never matches peer, which has at least
                        // 10 digits.
                        for (JSONObject st : all) {
                            if (st == null) {
                                continue;
                            }
                            String key =
                                    st.optString("phoneKey", "").replaceAll("\\D", "");
                            String phoneDigits =
                                    st.optString("phone", "").replaceAll("\\D", "");
                            if (peer.equals(key) || peer.equals(phoneDigits)) {
                                mine.add(st);
                            }
                        }
                        if (act.isFinishing()) {
                            return;
                        }
                        act.runOnUiThread(
                                () -> {
                                    if (act.isFinishing()) {
                                        return;
                                    }
                                    if (mine.isEmpty()) {
                                        Toast.makeText(
                                                        act,
                                                        R.string.contact_menu_no_stores_found,
                                                        Toast.LENGTH_SHORT)
                                                .show();
                                        return;
                                    }
                                    // A single matching store opens straight away.
                                    if (mine.size() == 1) {
                                        openStore(act, peer, mine.get(0));
                                        return;
                                    }
                                    String[] labels = new String[mine.size()];
                                    for (int i = 0; i < mine.size(); i++) {
                                        JSONObject st = mine.get(i);
                                        String sn =
                                                st.optString("storeName", "").trim();
                                        if (TextUtils.isEmpty(sn)) {
                                            sn =
                                                    act.getString(
                                                            R.string.contact_menu_stores);
                                        }
                                        // productCount is preferred and itemCount is the fallback,
                                        // with -1 marking both absent so no count is shown. For
                                        // example, itemCount 3 alone gives "Name (3)", while an
                                        // explicit 0 still shows "(0)".
                                        int q = st.optInt("productCount", -1);
                                        if (q < 0) {
                                            q = st.optInt("itemCount", -1);
                                        }
                                        if (q >= 0) {
                                            sn = sn + " (" + q + ")";
                                        }
                                        labels[i] = sn;
                                    }
                                    new AlertDialog.Builder(act)
                                            .setTitle(R.string.contact_menu_pick_store)
                                            .setItems(
                                                    labels,
                                                    (dialog, which) -> {
                                                        if (which >= 0 && which < mine.size()) {
                                                            openStore(
                                                                    act,
                                                                    peer,
                                                                    mine.get(which));
                                                        }
                                                    })
                                            .setNegativeButton(android.R.string.cancel, null)
                                            .show();
                                });
                    } catch (Exception e) {
                        // Errors end with a toast posted to the UI thread if the activity is still
                        // running.
                        if (!act.isFinishing()) {
                            act.runOnUiThread(
                                    () ->
                                            Toast.makeText(
                                                            act,
                                                            R.string.share_into_fail,
                                                            Toast.LENGTH_SHORT)
                                                    .show());
                        }
                    }
                });
        exec.shutdown();
    }

    private static void openStore(
            @NonNull Activity act, @NonNull String phoneDigits, @NonNull JSONObject st) {
        android.content.Intent bi = new android.content.Intent(act, BaraholkaStoreActivity.class);
        // The extra carries the contact's digit string, not the store object's own phoneKey value.
        bi.putExtra("phoneKey", phoneDigits);
        // storeId falls back to "default" both when the key is missing and when it is present but
        // empty, so the store screen always receives a non-empty id.
        String sid = st.optString("storeId", "default");
        if (TextUtils.isEmpty(sid)) {
            sid = "default";
        }
        bi.putExtra("storeId", sid);
        act.startActivity(bi);
    }

    /**
     * Dials the first usable phone from the contact's list, falling back to the raw id when there
     * is none.
     */
    private static void dialContact(Activity act, ContactItem item) {
        String phone = firstNonEmpty(item.phones);
        if (TextUtils.isEmpty(phone)) {
            phone = item.id;
        }
        dialNumber(act, phone);
    }

    /** Открывает набор номера; номер вида 8XXXXXXXXXX приводится к 7XXXXXXXXXX. */
    private static void dialNumber(Activity act, String rawPhone) {
        // All non-digits are removed, so spaces, brackets and a leading + do not matter; if
        // nothing is left, there is no number to dial.
        String digits = rawPhone != null ? rawPhone.replaceAll("\\D", "") : "";
        if (digits.isEmpty()) {
            Toast.makeText(act, R.string.chat_call_no_peer_number, Toast.LENGTH_SHORT).show();
            return;
        }
        // For example, "8 900 000 00 00" becomes 79000000000 and the dialer gets tel:+79000000000;
        // numbers of other lengths or prefixes only gain the +.
        if (digits.length() == 11 && digits.startsWith("8")) {
            digits = "7" + digits.substring(1);
        }
        try {
            // ACTION_DIAL only opens the dialer with the number filled in; if no dialer app is
            // available, the failure is caught and reported with a toast.
            Intent dial = new Intent(Intent.ACTION_DIAL);
            dial.setData(Uri.parse("tel:+" + digits));
            act.startActivity(dial);
        } catch (Exception e) {
            Toast.makeText(act, R.string.chat_call_dialer_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
