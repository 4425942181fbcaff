/*
 * Admin-only screen that estimates today's battery drain from stored samples. Both onCreate and
 * onResume close it for non-admins, and each resume calls render(). render() keeps the samples
 * since local midnight, integrates current over consecutive pairs into per-hour and per-package
 * totals, and feeds an hourly average graph, a stacked per-package graph and a list of packages
 * sorted by consumption.
 */
package com.lansarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Admin-only: battery / per-app power estimate. */
public final class AdminPowerActivity extends AppCompatActivity {

  /**
   * Largest number of packages given their own layer in the stacked graph; all remaining packages
   * share one extra layer.
   */
  private static final int TOP_STACK = 8;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (!SessionPrefs.isAdmin(this)) {
      Toast.makeText(this, R.string.media_gallery_admin_only, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    setContentView(R.layout.activity_admin_power);
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setNavigationOnClickListener(v -> finish());
    findViewById(R.id.btn_admin_power_usage).setOnClickListener(v -> {
      try {
        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
      } catch (Exception ignored) {
        Toast.makeText(this, R.string.admin_power_usage_open_fail, Toast.LENGTH_SHORT).show();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // On resume the admin check is repeated; a non-admin is finished without a toast and nothing
    // is rendered.
    if (!SessionPrefs.isAdmin(this)) {
      finish();
      return;
    }
    render();
  }

  private void render() {
    boolean hasUsage = AdminPowerMonitor.hasUsageAccess(this);
    findViewById(R.id.btn_admin_power_usage).setVisibility(hasUsage ? View.GONE : View.VISIBLE);
    findViewById(R.id.tv_admin_power_usage_hint).setVisibility(hasUsage ? View.GONE : View.VISIBLE);

    AdminPowerMonitor.Snapshot snap = AdminPowerMonitor.read(this);
    List<AdminPowerStore.Sample> history = AdminPowerStore.load(this);
    long dayStart = dayStartMs();

    List<AdminPowerStore.Sample> today = new ArrayList<>();
    for (int i = 0; i < history.size(); i++) {
      if (history.get(i).t >= dayStart) {
        today.add(history.get(i));
      }
    }

    final float[] hourMa = new float[24];
    final int[] hourCount = new int[24];
    Map<String, Double> totalByPkg = new HashMap<>();
    Map<String, double[]> hourByPkg = new HashMap<>();
    double totalWh = 0;

    // Each consecutive pair charges the interval ending at the current sample to that sample's
    // package and hour. Non-positive gaps and gaps over 10 minutes are skipped, so out-of-order
    // samples are ignored. Example: prev 10:00:00 and cur 10:05:00 with ma 300 give 300000 ms, so
    // 300 × 0.0833 = 25 is added to hour 10.
    for (int i = 1; i < today.size(); i++) {
      AdminPowerStore.Sample prev = today.get(i - 1);
      AdminPowerStore.Sample cur = today.get(i);
      long dtMs = cur.t - prev.t;
      if (dtMs <= 0 || dtMs > 10 * 60_000L) {
        continue;
      }
      // Charging counts as 0 and negative readings are clamped to 0. Such samples still count
      // toward the hourly average, but they stop before reaching the package totals.
      int ma = cur.charging ? 0 : Math.max(0, cur.ma);
      int h = hourOf(cur.t);
      hourMa[h] += ma;
      hourCount[h]++;
      double wh = (ma * (dtMs / 3_600_000.0));
      if (wh <= 0) {
        continue;
      }
      String pkg = cur.pkg != null ? cur.pkg : "";
      Double prevWh = totalByPkg.get(pkg);
      totalByPkg.put(pkg, (prevWh != null ? prevWh : 0) + wh);
      double[] hourArr = hourByPkg.get(pkg);
      if (hourArr == null) {
        hourArr = new double[24];
        hourByPkg.put(pkg, hourArr);
      }
      hourArr[h] += wh;
      totalWh += wh;
    }

    // Each hour's sum becomes its per-sample average; hours without samples stay 0.
    for (int h = 0; h < 24; h++) {
      if (hourCount[h] > 0) {
        hourMa[h] /= hourCount[h];
      }
    }

    TextView summary = findViewById(R.id.tv_admin_power_summary);
    // The first line shows charge or drain with the current when it is known, otherwise only the
    // percent. The ETA and today's total follow, plus a no-data line when fewer than three samples
    // exist today.
    String summaryText = snap.currentKnown
        ? (snap.charging
            ? getString(R.string.admin_power_now_charge, snap.milliamps, snap.percent)
            : getString(R.string.admin_power_now_drain, snap.milliamps, snap.percent))
        : getString(R.string.admin_power_now_pct, snap.percent);
    summaryText += "\n" + getString(R.string.admin_power_eta_line, snap.etaText);
    summaryText += "\n" + getString(R.string.admin_power_today_fmt, totalWh);
    if (today.size() < 3) {
      summaryText += "\n" + getString(R.string.admin_power_no_data);
    }
    summary.setText(summaryText);

    ((AdminPowerDayGraphView) findViewById(R.id.graph_admin_power_total)).setHourlyMa(hourMa);

    List<Map.Entry<String, Double>> sorted = new ArrayList<>(totalByPkg.entrySet());
    // Sorted by total, largest first; this order drives the stack layers and the list rows.
    Collections.sort(sorted, new Comparator<Map.Entry<String, Double>>() {
      @Override
      public int compare(Map.Entry<String, Double> a, Map.Entry<String, Double> b) {
        return Double.compare(b.getValue(), a.getValue());
      }
    });

    List<String> topPkgs = new ArrayList<>();
    for (int i = 0; i < sorted.size() && topPkgs.size() < TOP_STACK; i++) {
      topPkgs.add(sorted.get(i).getKey());
    }
    // Example: 11 packages give 8 own layers plus one shared layer, 9 columns in all, and the
    // shared layer sums packages 9–11 hour by hour. The arrays are at least one wide even when
    // there are no packages.
    boolean hasOther = sorted.size() > topPkgs.size();
    int stackCount = topPkgs.size() + (hasOther ? 1 : 0);
    float[][] stacks = new float[24][Math.max(1, stackCount)];
    int[] stackColors = new int[Math.max(1, stackCount)];

    for (int s = 0; s < topPkgs.size(); s++) {
      String pkg = topPkgs.get(s);
      stackColors[s] = AdminPowerMonitor.colorForPkg(pkg);
      double[] arr = hourByPkg.get(pkg);
      if (arr == null) {
        continue;
      }
      for (int h = 0; h < 24; h++) {
        stacks[h][s] = (float) arr[h];
      }
    }
    if (hasOther) {
      int otherIdx = topPkgs.size();
      stackColors[otherIdx] = 0xff90a4ae;
      for (int i = topPkgs.size(); i < sorted.size(); i++) {
        double[] arr = hourByPkg.get(sorted.get(i).getKey());
        if (arr == null) {
          continue;
        }
        for (int h = 0; h < 24; h++) {
          stacks[h][otherIdx] += (float) arr[h];
        }
      }
    }
    ((AdminPowerStackGraphView) findViewById(R.id.graph_admin_power_stack))
        .setStacks(stacks, stackColors);

    LinearLayout rows = findViewById(R.id.admin_power_app_rows);
    rows.removeAllViews();
    // With no package totals, a single placeholder line is shown and no rows are built.
    if (sorted.isEmpty()) {
      TextView empty = new TextView(this);
      empty.setText(R.string.admin_power_no_apps);
      empty.setTextColor(0xff90a4ae);
      empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      rows.addView(empty);
      return;
    }

    float density = getResources().getDisplayMetrics().density;
    for (int i = 0; i < sorted.size(); i++) {
      Map.Entry<String, Double> e = sorted.get(i);
      double wh = e.getValue();
      // Each package's share is a percent of the day total, or 0 when the total is 0.
      float share = totalWh > 0 ? (float) (100.0 * wh / totalWh) : 0f;
      rows.addView(makeAppRow(e.getKey(), wh, share, density));
    }
  }

  /**
   * Builds a column holding a line (color swatch, label stretched by weight 1, detail text) and
   * then a bar over a track. The track is 8dp high with a 6dp top margin, and the bar's −8dp top
   * margin pulls it up onto the track. Bar width is (screen width − 48dp) × share, capped at 100%
   * and at least 4dp. Example: density 2, width 1080, share 25% gives 984 × 0.25 = 246 px.
   */
  private View makeAppRow(String pkg, double wh, float pct, float density) {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    int pad = (int) (8 * density);
    col.setPadding(0, pad, 0, pad);

    LinearLayout line = new LinearLayout(this);
    line.setOrientation(LinearLayout.HORIZONTAL);
    line.setGravity(Gravity.CENTER_VERTICAL);

    View swatch = new View(this);
    int sw = (int) (12 * density);
    LinearLayout.LayoutParams swLp = new LinearLayout.LayoutParams(sw, sw);
    swLp.setMarginEnd(pad);
    swatch.setLayoutParams(swLp);
    swatch.setBackgroundColor(AdminPowerMonitor.colorForPkg(pkg));
    line.addView(swatch);

    TextView name = new TextView(this);
    name.setText(AdminPowerMonitor.appLabel(this, pkg));
    name.setTextColor(0xffe6edf3);
    name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    name.setLayoutParams(nameLp);
    line.addView(name);

    TextView detail = new TextView(this);
    // The value and the share are printed with no decimals in the default locale.
    detail.setText(String.format(Locale.getDefault(), "%.0f \u043c\u0410\u00b7\u0447 \u00b7 %.0f%%", wh, pct));
    detail.setTextColor(0xffb0bec5);
    detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    line.addView(detail);
    col.addView(line);

    View track = new View(this);
    LinearLayout.LayoutParams trackLp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad);
    trackLp.topMargin = (int) (6 * density);
    track.setLayoutParams(trackLp);
    track.setBackgroundColor(0xff37474f);
    col.addView(track);

    View bar = new View(this);
    int barW = Math.max(
        (int) (4 * density),
        Math.round((getResources().getDisplayMetrics().widthPixels - 48 * density)
            * Math.min(1f, pct / 100f)));
    LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(barW, pad);
    barLp.topMargin = (int) (-8 * density);
    bar.setLayoutParams(barLp);
    bar.setBackgroundColor(AdminPowerMonitor.colorForPkg(pkg));
    col.addView(bar);

    return col;
  }

  /**
   * Returns today's local midnight in milliseconds, using the default calendar.
   */
  private static long dayStartMs() {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();
  }

  /**
   * Returns the local hour of the day, kept within 0–23 so it can index the 24-slot arrays.
   */
  private static int hourOf(long t) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(t);
    int h = cal.get(Calendar.HOUR_OF_DAY);
    if (h < 0) {
      return 0;
    }
    if (h > 23) {
      return 23;
    }
    return h;
  }
}
