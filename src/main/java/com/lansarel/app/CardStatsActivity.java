package com.lansarel.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Посещения своей визитки: всего, по ссылке и по QR-коду, и по дням. */
public final class CardStatsActivity extends AppCompatActivity {

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private volatile boolean destroyed;
    private TextView totalView;
    private TextView linkView;
    private TextView qrView;
    private LinearLayout daysHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.card_stats_title);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        int pad = dp(16);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad, pad, pad);
        totalView = text(col, 18);
        linkView = text(col, 15);
        qrView = text(col, 15);
        daysHost = new LinearLayout(this);
        daysHost.setOrientation(LinearLayout.VERTICAL);
        daysHost.setPadding(0, dp(12), 0, 0);
        col.addView(daysHost);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(col);
        setContentView(scroll);
        totalView.setText(getString(R.string.card_stats_total_fmt, 0));
        load();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        io.shutdownNow();
        super.onDestroy();
    }

    private void load() {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            totalView.setText(R.string.account_my_ecard_need_login);
            return;
        }
        io.execute(() -> {
            try {
                LansarelApi.CardVisitStats st = LansarelApi.fetchCardVisitStats(this, token);
                runOnUiThread(() -> {
                    if (destroyed) return;
                    totalView.setText(getString(R.string.card_stats_total_fmt, st.total));
                    linkView.setText(getString(R.string.card_stats_link_fmt, st.byLink));
                    qrView.setText(getString(R.string.card_stats_qr_fmt, st.byQr));
                    daysHost.removeAllViews();
                    if (st.days.isEmpty()) {
                        text(daysHost, 14).setText(R.string.card_stats_empty);
                    }
                    for (LansarelApi.VideoChannelStatsDay d : st.days) {
                        text(daysHost, 14).setText(d.day + " — " + d.count);
                    }
                });
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "";
                runOnUiThread(() -> {
                    if (destroyed) return;
                    totalView.setText(getString(R.string.account_network_error, msg));
                });
            }
        });
    }

    private TextView text(LinearLayout parent, int sp) {
        TextView tv = new TextView(this);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(0xFF263238);
        parent.addView(tv);
        return tv;
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
