package com.lansarel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

/** Обрабатывает deep link `lansarel://baraholka` и `lansarel://video` / `lansarel://channel`. */
public class ShareDeepLinkActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handled and closed at once, so this activity never stays on the back stack.
        handle(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in line with the link that was just handled.
        setIntent(intent);
        handle(intent);
        finish();
    }

    private void handle(Intent intent) {
        if (intent == null) return;
        Uri uri = intent.getData();
        // Only the lansarel scheme is handled, case-insensitively. Any other link finishes with no
        // action.
        if (uri == null || !"lansarel".equalsIgnoreCase(uri.getScheme())) return;
        String host = uri.getHost();
        if ("baraholka".equalsIgnoreCase(host)) {
            String phoneKey = first(uri, "pk", "phone", "phoneKey");
            String storeId = first(uri, "sid", "storeId");
            String productId = first(uri, "pid", "productId");
            if (TextUtils.isEmpty(phoneKey)) return;
            if (TextUtils.isEmpty(storeId)) storeId = "default";
            if (TextUtils.isEmpty(SessionPrefs.getToken(this))) {
                startActivity(new Intent(this, AccountActivity.class));
                return;
            }
            String myKey = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
            // Ownership means the link's phone key equals the normalized phone of the signed-in
            // user.
            boolean isOwner = phoneKey.equals(myKey);
            if (!TextUtils.isEmpty(productId)) {
                BaraholkaProductActivity.open(this, phoneKey, storeId, productId, isOwner, null);
            } else {
                Intent open = new Intent(this, BaraholkaStoreActivity.class);
                open.putExtra("phoneKey", phoneKey);
                open.putExtra("storeId", storeId);
                startActivity(open);
            }
            return;
        }
        if ("video".equalsIgnoreCase(host) || "channel".equalsIgnoreCase(host)) {
            String phoneKey = first(uri, "pk", "phone", "phoneKey");
            String channelId = first(uri, "cid", "channelId");
            String videoId = first(uri, "vid", "videoId");
            if (TextUtils.isEmpty(phoneKey)) return;
            if (TextUtils.isEmpty(channelId)) channelId = "default";
            if (TextUtils.isEmpty(SessionPrefs.getToken(this))) {
                startActivity(new Intent(this, AccountActivity.class));
                return;
            }
            Intent i = new Intent(this, VideoChannelActivity.class);
            i.putExtra("extra_phone_key", phoneKey);
            i.putExtra("extra_channel_id", channelId);
            if (!TextUtils.isEmpty(videoId)) i.putExtra("extra_focus_video_id", videoId);
            startActivity(i);
        }
    }

    /**
     * Returns the trimmed value of the first listed parameter that is not empty, checked in order.
     * A pk of spaces yields "", which callers then reject even if phone is set.
     */
    private static String first(Uri uri, String... names) {
        for (String n : names) {
            String v = uri.getQueryParameter(n);
            if (!TextUtils.isEmpty(v)) return v.trim();
        }
        return null;
    }
}
