/*
 * Builds and shows a contact card dialog for one phone: header name, masked or full number, QR and
 * card-page button, avatar, activity line, detail fields, and a button that opens ChatActivity.
 * showFull binds everything from the caller's data first, then sizes and shows the dialog. It then
 * starts at most three background threads: one for video channels, one for Baraholka stores and
 * one for the full contact list. Each thread posts back with runOnUiThread and drops its result if
 * the activity is finishing or the dialog has closed. The contact fetch replaces the shared
 * ContactsNavOrder snapshot, which findContactByPhone and showForPhone read to fill gaps in the
 * caller's data.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Карточка контакта. */
public final class ContactProfileDialog {

    /**
     * Only static methods are used; the private constructor prevents instances.
     */
    private ContactProfileDialog() {
    }

    /**
     * Entry point without a ContactItem. Because full is null, the chat button never takes the
     * admin-invisible branch, and the activity line starts hidden until the contact fetch fills
     * it.
     */
    public static void show(
            Activity activity,
            String phoneId,
            String title,
            String avatarUrl,
            String city,
            String comment,
            String website) {
        showFull(activity, phoneId, title, avatarUrl, city, comment, website, null);
    }

    /**
     * The other overloads route here. Phone, title and avatar may be null and are defaulted here
     * or in the binders; city, comment and website go unchanged to ProfileCardPreview.
     */
    public static void showFull(
            Activity activity,
            String phoneId,
            String title,
            String avatarUrl,
            String city,
            String comment,
            String website,
            @Nullable ContactItem full) {
        // Returns before anything is inflated or fetched, so no dialog or thread is created for a
        // closing activity.
        if (activity.isFinishing()) return;

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_contact_profile, null, false);
        ImageView avatar = view.findViewById(R.id.contact_profile_avatar);
        TextView nameView = view.findViewById(R.id.contact_profile_name);
        TextView phoneView = view.findViewById(R.id.contact_profile_phone);
        final TextView channelLabel = view.findViewById(R.id.contact_profile_channel_label);
        final LinearLayout channelsHost = view.findViewById(R.id.contact_profile_channels_host);
        final TextView baraholkaStoresLabel = view.findViewById(R.id.contact_profile_stores_label);
        final LinearLayout baraholkaStoresHost = view.findViewById(R.id.contact_profile_stores_host);
        Button writeBtn = view.findViewById(R.id.contact_profile_write_btn);
        LinearLayout fieldsHost = view.findViewById(R.id.contact_profile_fields);
        // A null phone becomes "", which hides the chat button and skips all three background
        // fetches.
        String phone = phoneId == null ? "" : phoneId.trim();
        String safeTitle = title == null ? "" : title.trim();
        // With no title, the header falls back to the masked phone, and that same string is sent
        // to ChatActivity as extra_title.
        String displayTitle = TextUtils.isEmpty(safeTitle)
                ? PhonePrivacy.maskTailThree(phone)
                : safeTitle;
        nameView.setText(displayTitle);
        bindMainPhoneRow(activity, view, phoneView, phone);
        bindCardQr(activity, view, phone);
        bindAvatar(activity, avatar, avatarUrl);
        bindActivityLine(
                view,
                full != null && full.activity != null ? full.activity : "");
        // These fields come from caller data only; applyFetchedProfile may redraw them after the
        // contact list arrives.
        paintFields(activity, fieldsHost, city, comment, website, full, phone);
        // Defaults to "" so ChatActivity always receives a non-null extra_peer_avatar.
        String peerAvatar = avatarUrl == null ? "" : avatarUrl;
        if (writeBtn != null) {
            // The button shows only for a known phone that phonesMatch does not equate with the
            // signed-in user's own number.
            writeBtn.setVisibility(
                    !TextUtils.isEmpty(phone) && !phonesMatch(SessionPrefs.getPhone(activity), phone)
                            ? View.VISIBLE
                            : View.GONE);
            writeBtn.setOnClickListener(v -> {
                if (TextUtils.isEmpty(phone)) return;
                // A contact flagged adminInvisible opens AdminInvisibleContacts instead of a chat;
                // otherwise ChatActivity starts with unread set to 0.
                if (full != null && full.adminInvisible) {
                    AdminInvisibleContacts.show(activity);
                    return;
                }
                Intent w = new Intent(activity, ChatActivity.class);
                w.putExtra("extra_phone", phone);
                w.putExtra("extra_title", displayTitle);
                w.putExtra("extra_unread", 0);
                w.putExtra("extra_peer_avatar", peerAvatar);
                activity.startActivity(w);
            });
        }

        /* Видео и магазины скрыты, пока не загружены данные с сервера. */
        if (channelLabel != null) channelLabel.setVisibility(View.GONE);
        if (channelsHost != null) {
            channelsHost.setVisibility(View.GONE);
            channelsHost.removeAllViews();
        }
        if (baraholkaStoresLabel != null) baraholkaStoresLabel.setVisibility(View.GONE);
        if (baraholkaStoresHost != null) {
            baraholkaStoresHost.setVisibility(View.GONE);
            baraholkaStoresHost.removeAllViews();
        }

        // OK has no listener, so it only dismisses the dialog; the background callbacks detect
        // that through isShowing.
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(
                activity, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert))
                .setTitle(R.string.contact_profile_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
        // Styling and sizing run after show(), and any failure is swallowed, which leaves the
        // default window.
        try {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFF5F7FA")));
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                int margin = Math.round(metrics.density * 20);
                int maxWidth = Math.min(metrics.widthPixels - margin, Math.round(metrics.density * 420));
                // Worked example: at density 3 with a 1080x2400 screen, margin is 60, so width is
                // min(1020, 1260) = 1020 and height is round(2400 × 0.84) = 2016.
                window.setLayout(maxWidth, Math.round(metrics.heightPixels * 0.84f));
            }
        } catch (Throwable ignored) {}

        final String token = SessionPrefs.getToken(activity);
        // keyPhone keeps digits only. For "+7 900 123-45-67" it is "79001234567", which has 11
        // digits and passes the 10-digit gate below. A shorter number fails, and the channel and
        // store sections stay hidden.
        final String keyPhone = phone.replaceAll("\\D", "");
        if (!TextUtils.isEmpty(token)
                && keyPhone.length() >= 10
                && channelsHost != null) {
            new Thread(() -> {
                try {
                    List<LansarelApi.VideoChannelListItem> found = LansarelApi.fetchVideoChannels(activity, token);
                    List<LansarelApi.VideoChannelListItem> mine = new ArrayList<>();
                    for (LansarelApi.VideoChannelListItem item : found) {
                        if (item == null) continue;
                        // A channel belongs to this contact when its phoneKey or phone, reduced to
                        // digits, equals keyPhone exactly; null fields become "" and never match.
                        String keyA = item.phoneKey != null ? item.phoneKey.replaceAll("\\D", "") : "";
                        String keyB = item.phone != null ? item.phone.replaceAll("\\D", "") : "";
                        if (keyPhone.equals(keyA) || keyPhone.equals(keyB)) mine.add(item);
                    }
                    // Posts only when something matched; with no matches the section stays hidden.
                    if (!mine.isEmpty() && !activity.isFinishing()) {
                        activity.runOnUiThread(() -> {
                            // The user may close the dialog during the network call, so this
                            // re-check runs before painting into its views.
                            if (activity.isFinishing() || !dialog.isShowing()) return;
                            ProfileCardPreview.paintVideoChannels(activity, channelLabel, channelsHost, keyPhone, mine);
                        });
                    }
                } catch (Exception ignored) {
                    /* Нет каналов или API — блок остаётся скрытым */
                }
            }).start();
        }
        if (!TextUtils.isEmpty(token)
                && keyPhone.length() >= 10
                && baraholkaStoresHost != null) {
            new Thread(() -> {
                try {
                    List<JSONObject> found = LansarelApi.fetchBaraholkaStores(activity, token);
                    List<JSONObject> mine = new ArrayList<>();
                    for (JSONObject item : found) {
                        if (item == null) continue;
                        // Uses the same digit match as the channel lookup. optString with a ""
                        // default means a missing key never matches.
                        String keyA = item.optString("phoneKey", "").replaceAll("\\D", "");
                        String keyB = item.optString("phone", "").replaceAll("\\D", "");
                        if (keyPhone.equals(keyA) || keyPhone.equals(keyB)) mine.add(item);
                    }
                    if (!mine.isEmpty() && !activity.isFinishing()) {
                        activity.runOnUiThread(() -> {
                            if (activity.isFinishing() || !dialog.isShowing()) return;
                            ProfileCardPreview.paintBaraholkaStores(
                                    activity,
                                    baraholkaStoresLabel,
                                    baraholkaStoresHost,
                                    keyPhone,
                                    mine);
                        });
                    }
                } catch (Exception ignored) {
                    /* Нет магазина или API — блок остаётся скрытым */
                }
            }).start();
        }
        // Unlike the two lookups above, this fetch needs only a non-empty phone, not 10 digits.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(phone)) {
            new Thread(() -> {
                try {
                    LansarelApi.ContactsFetchResult result =
                            LansarelApi.fetchContacts(activity, token);
                    if (result != null && result.contacts != null) {
                        // Replaces the shared snapshot, so the lookup on the next lines searches
                        // the fresh list. If the result or its list is null, the previous snapshot
                        // stays and is searched instead.
                        ContactsNavOrder.setSnapshot(result.contacts);
                    }
                    if (activity.isFinishing()) return;
                    // The search runs on this background thread; only the binding moves to the UI
                    // thread.
                    ContactItem fetchedFull = findContactByPhone(phone);
                    activity.runOnUiThread(() -> {
                        if (activity.isFinishing() || !dialog.isShowing()) return;
                        applyFetchedProfile(activity, view, avatar, nameView, phoneView, fieldsHost, phone, fetchedFull, result);
                    });
                } catch (Exception ignored) {
                    /* Локальный контакт уже показан */
                }
            }).start();
        }
    }

    private static void bindMainPhoneRow(
            Activity activity,
            View root,
            TextView phoneView,
            String phone) {
        // Both branches turn off auto-linking, clicks and long clicks, so the number shows as
        // plain text that cannot be tapped.
        if (phoneView == null) return;
        String p = phone == null ? "" : phone.trim();
        if (TextUtils.isEmpty(p)) {
            phoneView.setText(R.string.contact_profile_phone_unknown);
            phoneView.setOnClickListener(null);
            phoneView.setAutoLinkMask(0);
            phoneView.setLinksClickable(false);
            phoneView.setClickable(false);
            phoneView.setLongClickable(false);
            phoneView.setTextColor(0xFF455A64);
            return;
        }
        // The full number appears only for an admin who enabled full phones in DisplayPrefs;
        // everyone else sees PhonePrivacy.maskTailThree of it.
        boolean showFull = SessionPrefs.isAdmin(activity) && DisplayPrefs.showFullPhonesInContactList(activity);
        phoneView.setText(showFull ? p : PhonePrivacy.maskTailThree(p));
        phoneView.setTextColor(0xFF455A64);
        phoneView.setAutoLinkMask(0);
        phoneView.setLinksClickable(false);
        phoneView.setClickable(false);
        phoneView.setLongClickable(false);
        phoneView.setOnClickListener(null);
        phoneView.setMovementMethod(null);
    }

    /**
     * The QR and the card button show only when LansarelApi.cardPageUrl returns a non-empty URL.
     * Otherwise any pending Glide load is cleared and both are hidden. If either view is absent
     * from the layout, nothing happens.
     */
    private static void bindCardQr(Activity activity, View root, String phone) {
        ImageView qr = root.findViewById(R.id.contact_profile_card_qr);
        Button viewBtn = root.findViewById(R.id.contact_profile_card_view_btn);
        final String cardUrl = LansarelApi.cardPageUrl(activity, phone);
        if (qr == null || viewBtn == null) return;
        if (TextUtils.isEmpty(cardUrl)) {
            try {
                Glide.with(activity).clear(qr);
            } catch (Throwable ignored) {
                /* ignore */
            }
            qr.setVisibility(View.GONE);
            viewBtn.setVisibility(View.GONE);
            viewBtn.setOnClickListener(null);
            return;
        }
        /* QR грузится с рабочего сервера Lansarel. */
        String np = LansarelApi.normalizePhone(phone);
        // Tries normalizePhone on the raw phone, then on its digits, then on "+" plus digits. A
        // leading "+" is then stripped, and if nothing normalizes, the bare digits are used. For
        // example, "+79001234567" becomes p=79001234567.
        if (np == null && phone != null) {
            String digits = phone.replaceAll("\\D", "");
            np = LansarelApi.normalizePhone(digits);
            if (np == null && !digits.isEmpty()) {
                np = LansarelApi.normalizePhone("+" + digits);
            }
        }
        String qrParam;
        if (np != null && np.startsWith("+")) {
            qrParam = np.substring(1);
        } else if (np != null) {
            qrParam = np;
        } else {
            qrParam = "";
        }
        if (qrParam.isEmpty() && phone != null) {
            qrParam = phone.replaceAll("\\D", "");
        }
        // The t timestamp makes each URL unique, and the Glide signature is that URL, so every
        // bind downloads a fresh QR instead of reusing a cached one.
        String qrUrl = LansarelApi.workingBase(activity) + "/api/v1/card/qr?p=" + Uri.encode(qrParam) + "&t=" + System.currentTimeMillis();
        qr.setVisibility(View.VISIBLE);
        viewBtn.setVisibility(View.VISIBLE);
        try {
            Glide.with(activity)
                    .load(qrUrl)
                    .apply(new RequestOptions()
                            .dontAnimate()
                            .fitCenter()
                            .signature(new ObjectKey(qrUrl)))
                    .into(qr);
        } catch (Throwable ignored) {
            qr.setVisibility(View.GONE);
        }
        // Opens cardUrl with whatever handles ACTION_VIEW; if no app can, the exception is
        // swallowed.
        viewBtn.setOnClickListener(v -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cardUrl)));
            } catch (Exception ignored) {
                /* нет браузера */
            }
        });
    }

    /**
     * The String parameter is the contact's activity text; null or blank hides the line.
     */
    private static void bindActivityLine(View root, String activity) {
        TextView v = root.findViewById(R.id.contact_profile_activity);
        if (v == null) return;
        String a = activity == null ? "" : activity.trim();
        if (a.isEmpty()) {
            v.setText("");
            v.setVisibility(View.GONE);
        } else {
            v.setText(a);
            v.setVisibility(View.VISIBLE);
        }
    }

    private static void paintFields(
            Activity activity,
            LinearLayout host,
            String city,
            String comment,
            String website,
            @Nullable ContactItem full,
            String phoneDigits) {
        // showFull and applyFetchedProfile both draw fields through this one call into
        // ProfileCardPreview.
        ProfileCardPreview.paintFieldsFromContact(
                activity, host, city, comment, website, full, phoneDigits);
    }

    /**
     * item must be non-null. Its id serves as the phone, and the item itself is passed as full.
     */
    public static void show(Activity activity, ContactItem item) {
        showFull(activity, item.id, item.title, item.avatarUrl, item.city, item.comment, item.website, item);
    }

    private static void applyFetchedProfile(
            Activity activity,
            View root,
            ImageView avatar,
            TextView nameView,
            TextView phoneView,
            LinearLayout fieldsHost,
            String phone,
            @Nullable ContactItem fresh,
            @Nullable LansarelApi.ContactsFetchResult result) {
        // Runs on the UI thread after the contact fetch. A snapshot match wins: its non-empty
        // title and avatar replace the current ones, and the phone row, QR, activity line and
        // fields are rebound using fresh.id as the phone.
        if (fresh != null) {
            if (!TextUtils.isEmpty(fresh.title)) {
                nameView.setText(fresh.title);
            }
            if (!TextUtils.isEmpty(fresh.avatarUrl)) {
                bindAvatar(activity, avatar, fresh.avatarUrl);
            }
            bindMainPhoneRow(activity, root, phoneView, fresh.id);
            bindCardQr(activity, root, fresh.id);
            bindActivityLine(root, fresh.activity);
            paintFields(activity, fieldsHost, fresh.city, fresh.comment, fresh.website, fresh, fresh.id);
            return;
        }
        // With no match, only the user's own number is refreshed, from server profile fields
        // merged into ProfileDetailsPrefs. Any other unmatched phone keeps its initial binding.
        String mePhone = SessionPrefs.getPhone(activity);
        if (!phonesMatch(mePhone, phone)) {
            return;
        }
        if (result != null) {
            ProfileDetailsPrefs.mergeFromServerIfPresent(
                    activity,
                    result.hasMyCityField,
                    result.myCity,
                    result.hasMyCommentField,
                    result.myComment,
                    result.hasMyWebsiteField,
                    result.myWebsite,
                    result.hasMyPhonesField,
                    result.myPhones,
                    result.hasMyWhatsappField,
                    result.myWhatsapp,
                    result.hasMyTelegramField,
                    result.myTelegram,
                    result.hasMyInstagramField,
                    result.myInstagram,
                    result.hasMyYoutubeField,
                    result.myYoutube,
                    result.hasMyEmailsField,
                    result.myEmails);
            // Activity is stored only when the response carried that field, so a missing field
            // leaves the saved value unchanged.
            if (result.hasMyActivityField) {
                ProfileDetailsPrefs.setActivity(activity, result.myActivity);
            }
        }
        // mini takes the current header text as title and copies the lists from prefs, so
        // paintFields draws the own profile the same way as a fetched contact.
        ContactItem mini = new ContactItem(
                phone,
                nameView.getText() != null ? nameView.getText().toString() : "",
                "",
                0,
                0,
                null,
                false);
        mini.phones.addAll(ProfileDetailsPrefs.getPhones(activity));
        mini.whatsapp.addAll(ProfileDetailsPrefs.getWhatsapp(activity));
        mini.telegram.addAll(ProfileDetailsPrefs.getTelegram(activity));
        mini.instagram.addAll(ProfileDetailsPrefs.getInstagram(activity));
        mini.youtube.addAll(ProfileDetailsPrefs.getYoutube(activity));
        mini.emails.addAll(ProfileDetailsPrefs.getEmails(activity));
        mini.activity = ProfileDetailsPrefs.getActivity(activity);
        bindActivityLine(root, mini.activity);
        paintFields(
                activity,
                fieldsHost,
                ProfileDetailsPrefs.getCity(activity),
                ProfileDetailsPrefs.getComment(activity),
                ProfileDetailsPrefs.getWebsite(activity),
                mini,
                phone);
    }

    /**
     * Phones match when normalizePhone gives equal non-null results, or else when their digit-only
     * forms are equal and non-empty. For example, "+7 (900) 123-45-67" and "79001234567" both
     * reduce to "79001234567". Null or empty on either side never matches.
     */
    private static boolean phonesMatch(String mePhone, String otherPhone) {
        if (TextUtils.isEmpty(mePhone) || TextUtils.isEmpty(otherPhone)) return false;
        String a = LansarelApi.normalizePhone(mePhone.trim());
        String b = LansarelApi.normalizePhone(otherPhone.trim());
        if (a != null && a.equals(b)) return true;
        String da = mePhone.replaceAll("\\D", "");
        String db = otherPhone.replaceAll("\\D", "");
        return !da.isEmpty() && da.equals(db);
    }

    @Nullable
    public static ContactItem findContactByPhone(String phone) {
        if (TextUtils.isEmpty(phone)) return null;
        String normalizedSearch = LansarelApi.normalizePhone(phone.trim());
        for (ContactItem c : ContactsNavOrder.copySnapshot()) {
            if (c == null || TextUtils.isEmpty(c.id)) continue;
            String normalizedContact = LansarelApi.normalizePhone(c.id.trim());
            if (normalizedSearch != null && normalizedSearch.equals(normalizedContact)) {
                return c;
            }
            if (phone.trim().equals(c.id.trim())) return c;
            String digits = phone.replaceAll("\\D", "");
            String contactDigits = c.id.replaceAll("\\D", "");
            if (!digits.isEmpty() && digits.equals(contactDigits)) {
                return c;
            }
        }
        return null;
    }

    public static void showForPhone(Activity activity, String phone) {
        // Shows the card from the phone alone; all other fields come from the snapshot contact, if
        // one exists.
        showForPhone(activity, phone, null, null, null, null, null);
    }

    public static void showForPhone(Activity activity, String phone, String title, String avatar) {
        // Passes title and avatar through; city, comment and website fall back to the snapshot
        // contact.
        showForPhone(activity, phone, title, avatar, null, null, null);
    }

    public static void showForPhone(
            Activity activity,
            String phone,
            String title,
            String avatar,
            String city,
            String comment,
            String website) {
        // Each non-null argument wins; a null one takes the same field from the snapshot contact
        // for this phone, which is also passed as full. An empty string counts as given and blocks
        // the fallback.
        ContactItem fresh = findContactByPhone(phone);
        String displayTitle = title != null ? title : (fresh != null ? fresh.title : null);
        String displayAvatar = avatar != null ? avatar : (fresh != null ? fresh.avatarUrl : null);
        String displayCity = city != null ? city : (fresh != null ? fresh.city : null);
        String displayComment = comment != null ? comment : (fresh != null ? fresh.comment : null);
        String displayWebsite = website != null ? website : (fresh != null ? fresh.website : null);
        showFull(activity, phone, displayTitle, displayAvatar, displayCity, displayComment, displayWebsite, fresh);
    }

    /**
     * An empty URL clears any pending Glide request, so an earlier slower load cannot overwrite
     * the avatar, and then shows the default app icon. Otherwise the path is made absolute and
     * passed through mediaUrlWithServerPreviewMax with 512. Glide decodes it at 256x256 in RGB_565
     * with a circle crop, falling back to the same icon on error or a null model.
     */
    private static void bindAvatar(Activity activity, ImageView avatar, String url) {
        String val = url == null ? "" : url.trim();
        if (val.isEmpty()) {
            try {
                Glide.with(activity).clear(avatar);
            } catch (Throwable ignored) {
                /* ignore */
            }
            avatar.setImageResource(android.R.drawable.sym_def_app_icon);
            return;
        }
        String fullUrl = LansarelApi.absoluteUrl(activity, val);
        String loadUrl = LansarelApi.mediaUrlWithServerPreviewMax(fullUrl, 512);
        try {
            Glide.with(activity)
                    .load(loadUrl)
                    .apply(new RequestOptions()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .override(256, 256)
                            .dontAnimate()
                            .circleCrop()
                            .signature(new ObjectKey(loadUrl))
                            .error(android.R.drawable.sym_def_app_icon)
                            .fallback(android.R.drawable.sym_def_app_icon))
                    .into(avatar);
        } catch (Throwable ignored) {
            // An exception while starting the load also leaves the default icon.
            avatar.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }
}
