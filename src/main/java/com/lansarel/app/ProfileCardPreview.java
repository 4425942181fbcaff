package com.lansarel.app;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Публичная карточка профиля: строки полей (город, комментарий, сайт, телефоны, мессенджеры,
 * соцсети, почта), видеоканалы и витрины барахолки. Строки со ссылкой открываются через
 * {@link ProfileLinkHelper}.
 */
public final class ProfileCardPreview {

    private ProfileCardPreview() {
    }

    /** Поля своего профиля (из формы аккаунта). phoneRaw — основной телефон карточки. */
    public static void paintFields(Activity activity, @Nullable LinearLayout host,
            String city, String comment, String website,
            List<String> phones, List<String> whatsapp, List<String> telegram,
            List<String> instagram, List<String> youtube, List<String> emails,
            String phoneRaw) {
        if (host == null) return;
        host.removeAllViews();
        addRow(activity, host, R.string.profile_card_city, city, null);
        addRow(activity, host, R.string.profile_card_comment, comment, null);
        addRow(activity, host, R.string.profile_card_website, website, ProfileLinkHelper.Kind.WEBSITE);
        String mainDigits = phoneRaw != null ? phoneRaw.replaceAll("\\D", "") : "";
        for (String p : safe(phones)) {
            // The card's own phone is already shown in its head row.
            if (!mainDigits.isEmpty() && mainDigits.equals(p.replaceAll("\\D", ""))) continue;
            addRow(activity, host, R.string.profile_card_phone, p, ProfileLinkHelper.Kind.PHONE);
        }
        for (String v : safe(whatsapp)) {
            addRow(activity, host, R.string.profile_card_whatsapp, v, ProfileLinkHelper.Kind.WHATSAPP);
        }
        for (String v : safe(telegram)) {
            addRow(activity, host, R.string.profile_card_telegram, v, ProfileLinkHelper.Kind.TELEGRAM);
        }
        for (String v : safe(instagram)) {
            addRow(activity, host, R.string.profile_card_instagram, v, ProfileLinkHelper.Kind.INSTAGRAM);
        }
        for (String v : safe(youtube)) {
            addRow(activity, host, R.string.profile_card_youtube, v, ProfileLinkHelper.Kind.YOUTUBE);
        }
        for (String v : safe(emails)) {
            addRow(activity, host, R.string.profile_card_email, v, ProfileLinkHelper.Kind.EMAIL);
        }
        host.setVisibility(host.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /** Поля чужой (или своей) карточки по контакту; без контакта — только город, комментарий, сайт. */
    public static void paintFieldsFromContact(Activity activity, @Nullable LinearLayout host,
            String city, String comment, String website, @Nullable ContactItem full, String phoneDigits) {
        paintFields(activity, host, city, comment, website,
                full != null ? full.phones : null,
                full != null ? full.whatsapp : null,
                full != null ? full.telegram : null,
                full != null ? full.instagram : null,
                full != null ? full.youtube : null,
                full != null ? full.emails : null,
                phoneDigits);
    }

    /** Видеоканалы владельца карточки; нажатие открывает канал. Пустой список скрывает блок. */
    public static void paintVideoChannels(Activity activity, @Nullable TextView caption,
            @Nullable LinearLayout host, String phoneKey, List<LansarelApi.VideoChannelListItem> channels) {
        if (host == null) return;
        host.removeAllViews();
        for (LansarelApi.VideoChannelListItem ch : safe(channels)) {
            if (ch == null) continue;
            String name = !TextUtils.isEmpty(ch.channelName)
                    ? ch.channelName : activity.getString(R.string.video_channels_title);
            if (ch.videoCount > 0) name = name + " (" + ch.videoCount + ")";
            TextView row = row(activity, "▶ " + name);
            row.setOnClickListener(v -> {
                Intent w = new Intent(activity, VideoChannelActivity.class);
                w.putExtra("extra_phone_key", phoneKey);
                w.putExtra("extra_channel_id", LansarelApi.normalizeChannelId(ch.channelId));
                activity.startActivity(w);
            });
            host.addView(row);
        }
        showBlock(caption, host);
    }

    /** Витрины барахолки владельца карточки; нажатие открывает витрину. */
    public static void paintBaraholkaStores(Activity activity, @Nullable TextView caption,
            @Nullable LinearLayout host, String phoneKey, List<JSONObject> stores) {
        if (host == null) return;
        host.removeAllViews();
        for (JSONObject st : safe(stores)) {
            if (st == null) continue;
            String name = st.optString("storeName", "").trim();
            if (name.isEmpty()) name = activity.getString(R.string.contact_menu_stores);
            int q = st.optInt("productCount", -1);
            if (q < 0) q = st.optInt("itemCount", -1);
            if (q >= 0) name = name + " (" + q + ")";
            String sid = st.optString("storeId", "default");
            final String storeId = TextUtils.isEmpty(sid) ? "default" : sid;
            TextView row = row(activity, "🛒 " + name);
            row.setOnClickListener(v -> {
                Intent bi = new Intent(activity, BaraholkaStoreActivity.class);
                bi.putExtra("phoneKey", phoneKey);
                bi.putExtra("storeId", storeId);
                activity.startActivity(bi);
            });
            host.addView(row);
        }
        showBlock(caption, host);
    }

    private static void showBlock(@Nullable TextView caption, LinearLayout host) {
        int vis = host.getChildCount() > 0 ? View.VISIBLE : View.GONE;
        host.setVisibility(vis);
        if (caption != null) caption.setVisibility(vis);
    }

    private static void addRow(Activity activity, LinearLayout host, int labelRes, String value,
            @Nullable ProfileLinkHelper.Kind kind) {
        String v = value != null ? value.trim() : "";
        if (v.isEmpty()) return;
        TextView row = row(activity, activity.getString(labelRes) + ": " + v);
        if (kind != null && ProfileLinkHelper.hrefFor(kind, v) != null) {
            row.setTextColor(0xFF1565C0);
            row.setOnClickListener(x -> ProfileLinkHelper.open(activity, kind, v));
        }
        host.addView(row);
    }

    private static TextView row(Activity activity, String text) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        int pad = Math.round(4 * activity.getResources().getDisplayMetrics().density);
        tv.setPadding(0, pad, 0, pad);
        return tv;
    }

    private static <T> List<T> safe(@Nullable List<T> list) {
        return list != null ? list : Collections.<T>emptyList();
    }
}
