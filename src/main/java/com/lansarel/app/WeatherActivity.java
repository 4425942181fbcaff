/*
 * Shows weather for the city saved in the profile, in a detail panel with a past chart, a future
 * chart and average-temperature cells. onCreate wires the views and tab buttons, then loadWeather
 * fetches on a background thread and posts the result back to the UI thread, where a generation
 * counter drops stale results. The result is cached in lastInfo, which bindDetail and the three
 * past-tab painters all read; each of those painters redraws the same pastChart. The week view
 * also builds per-day and summary cells, whose below-threshold warnings pulse through endless
 * alpha animators. These must be cancelled before the cells are rebuilt and when the screen is
 * destroyed.
 */
package com.lansarel.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Погода: мини + детали во весь экран */
public class WeatherActivity extends AppCompatActivity {

    private View miniPanel;
    private View detailPanel;
    private TextView miniEmoji;
    private TextView miniTemp;
    private TextView miniText;
    private WeatherTempChartView miniChart;
    private TextView detailCity;
    private TextView detailNow;
    private TextView pastTitle;
    private TextView pastDates;
    private TextView futureDates;
    private TextView futureText;
    private WeatherTempChartView pastChart;
    private WeatherTempChartView futureChart;
    private Button pastTabWeek;
    private Button pastTabDay;
    private Button pastTab24h;
    private LinearLayout pastDayMeans;
    private View pastCellsScroll;
    private View pastAvgCell;
    private LinearLayout pastSummaryRow;
    private TextView heatingMsg;
    private ObjectAnimator heatFlash;
    /**
     * Every running pulse animator, so that stopHeatFlash can cancel them all in one pass.
     */
    private final List<ObjectAnimator> heatFlashers = new ArrayList<>();

    /**
     * A single worker thread, so queued fetches run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bumped once per started fetch; each callback compares the value it captured so that only the
     * newest fetch may touch the views.
     */
    private volatile int fetchGen;
    /**
     * The last successful result, or null after an error; the tab handlers do nothing while it is
     * null.
     */
    private LansarelWeatherHelper.WeatherInfo lastInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        miniPanel = findViewById(R.id.weather_mini_panel);
        detailPanel = findViewById(R.id.weather_detail_panel);
        miniEmoji = findViewById(R.id.weather_mini_emoji);
        miniTemp = findViewById(R.id.weather_mini_temp);
        miniText = findViewById(R.id.weather_mini_text);
        miniChart = findViewById(R.id.weather_mini_chart);
        detailCity = findViewById(R.id.weather_detail_city);
        detailNow = findViewById(R.id.weather_detail_now);
        pastTitle = findViewById(R.id.weather_past_title);
        pastDates = findViewById(R.id.weather_past_dates);
        futureDates = findViewById(R.id.weather_future_dates);
        futureText = findViewById(R.id.weather_future_text);
        pastChart = findViewById(R.id.weather_past_chart);
        futureChart = findViewById(R.id.weather_future_chart);
        pastTabWeek = findViewById(R.id.weather_past_tab_week);
        pastTabDay = findViewById(R.id.weather_past_tab_day);
        pastTab24h = findViewById(R.id.weather_past_tab_24h);
        pastDayMeans = findViewById(R.id.weather_past_day_means);
        pastCellsScroll = findViewById(R.id.weather_past_cells_scroll);
        pastAvgCell = findViewById(R.id.weather_past_avg_cell);
        pastSummaryRow = findViewById(R.id.weather_past_summary_row);
        heatingMsg = findViewById(R.id.weather_heating_msg);

        // Tapping the mini card opens the detail view and rebinds it from the cached result if one
        // exists.
        findViewById(R.id.weather_mini_card).setOnClickListener(v -> showDetail());
        View backMini = findViewById(R.id.weather_btn_back_mini);
        if (backMini != null) backMini.setVisibility(View.GONE);

        pastTabWeek.setOnClickListener(v -> paintPastWeek());
        pastTabDay.setOnClickListener(v -> paintPastDay());
        pastTab24h.setOnClickListener(v -> paintPast24h());

        // Starts the fetch; until it finishes, the detail header shows a loading or need-city
        // message.
        loadWeather();
        showDetail();
    }

    @Override
    protected void onDestroy() {
        // The pulse animators repeat forever, so they are cancelled before the activity goes away.
        stopHeatFlash();
        // Interrupts a fetch still in progress; a result that arrives late is also dropped by the
        // isFinishing check.
        io.shutdownNow();
        super.onDestroy();
    }

    private void showMini() {
        miniPanel.setVisibility(View.GONE);
        detailPanel.setVisibility(View.VISIBLE);
    }

    private void showDetail() {
        miniPanel.setVisibility(View.GONE);
        detailPanel.setVisibility(View.VISIBLE);
        if (lastInfo != null) bindDetail(lastInfo);
    }

    private void loadWeather() {
        // Сразу показываем детали
        showDetail();
        // A blank or whitespace-only city shows the need-city message and starts no fetch.
        String city = ProfileDetailsPrefs.getCity(this).trim();
        if (TextUtils.isEmpty(city)) {
            if (detailCity != null) detailCity.setText(R.string.games_weather_need_city);
            if (detailNow != null) detailNow.setText("");
            return;
        }
        if (detailCity != null) detailCity.setText(R.string.games_weather_loading);
        if (detailNow != null) detailNow.setText("");
        // The captured number lets a callback tell whether it is still current. For example, if
        // two loads get 1 and 2, the result of load 1 arrives while fetchGen is 2 and is
        // discarded.
        final int gen = ++fetchGen;
        io.execute(() -> {
            try {
                // The network work runs on the io thread; only the posted lambdas touch views.
                LansarelWeatherHelper.WeatherInfo info = LansarelWeatherHelper.fetchForCity(this, city);
                runOnUiThread(() -> {
                    if (gen != fetchGen || isFinishing()) return;
                    lastInfo = info;
                    // On success, the heating notice may be triggered here and again from
                    // fillPastAvgCells when the week tab is painted.
                    LansarelWeatherHelper.maybeNotifyHeating(this, info);
                    bindDetail(info);
                    bindMini(info);
                    showDetail();
                });
            } catch (Exception e) {
                // Any failure clears the cache, so the tab buttons stop repainting stale data, and
                // shows the error text.
                runOnUiThread(() -> {
                    if (gen != fetchGen || isFinishing()) return;
                    lastInfo = null;
                    if (detailCity != null) detailCity.setText(R.string.games_weather_error);
                    if (detailNow != null) detailNow.setText("");
                });
            }
        });
    }

    private void bindMini(LansarelWeatherHelper.WeatherInfo info) {
        miniEmoji.setText(info.emoji);
        miniTemp.setText(getString(R.string.weather_temp_now, info.tempC));
        miniText.setText(info.summaryRu + " · " + info.cityLabel);

        List<Float> v = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        // Мини-график: только будущие до 5 дней вкл. «сегодня»
        List<LansarelWeatherHelper.DayForecast> futureDays = info.futureDays;
        int todayIdx = -1;
        // Uses at most the first five future days; each bar is the midpoint of the daily max and
        // min. For example, a max of 12 and a min of 4 give 8.
        int max = Math.min(5, futureDays.size());
        for (int i = 0; i < max; i++) {
            LansarelWeatherHelper.DayForecast d = futureDays.get(i);
            v.add((d.tempMaxC + d.tempMinC) / 2f);
            labels.add(LansarelWeatherHelper.formatDateRu(d.dateIso));
            codes.add(d.code);
            if (d.dateIso.equals(info.todayIso)) todayIdx = i;
        }
        // If today's date is not among the bars, the marker falls back to the first one; with no
        // bars it stays at -1.
        if (todayIdx < 0 && !v.isEmpty()) todayIdx = 0;
        WeatherTempChartView.Options o = new WeatherTempChartView.Options();
        o.compact = true;
        o.showClouds = true;
        o.showTempAtPeaks = true;
        o.showYScale = false;
        o.hourGrid24 = false;
        o.labelEvery = 1;
        o.markerIndex = todayIdx;
        miniChart.setSeries(v, labels, codes, o);
    }

    private void bindDetail(LansarelWeatherHelper.WeatherInfo info) {
        detailCity.setText(info.cityLabel);
        detailNow.setText(info.emoji + " " + info.tempC + "°C · " + info.summaryRu);

        // The header range comes from pastDays, but paintPastWeek below overwrites pastDates with
        // the range of pastDays8.
        String pr = dateRange(info.pastDays);
        pastTitle.setText(R.string.weather_past_week_title);
        pastDates.setText(getString(R.string.weather_dates_range, pr.isEmpty() ? "—" : pr));
        String fr = dateRange(info.futureDays);
        futureDates.setText(getString(R.string.weather_dates_range, fr.isEmpty() ? "—" : fr));
        futureText.setText(info.formatForecastNarrative());

        // Opens on the week tab when past days exist, otherwise on the 24-hour tab. A painting
        // exception is swallowed so the header texts stay, but it also skips paintFuture.
        try {
            if (info.pastDays != null && !info.pastDays.isEmpty()) {
                paintPastWeek();
            } else {
                paintPast24h();
            }
            paintFuture(info);
        } catch (Exception ignored) {
        }
    }

    /**
     * Compares by reference: the active tab is fully opaque and the other two are dimmed to 0.55.
     */
    private void setPastTabAlpha(Button active) {
        pastTabWeek.setAlpha(active == pastTabWeek ? 1f : 0.55f);
        pastTabDay.setAlpha(active == pastTabDay ? 1f : 0.55f);
        pastTab24h.setAlpha(active == pastTab24h ? 1f : 0.55f);
    }

    private void paintPastWeek() {
        LansarelWeatherHelper.WeatherInfo info = lastInfo;
        if (info == null) return;
        setPastTabAlpha(pastTabWeek);
        List<LansarelWeatherHelper.DayForecast> week = info.pastDays8();
        String rng = dateRange(week);
        pastDates.setText(getString(R.string.weather_dates_range, rng.isEmpty() ? "—" : rng));

        List<Float> v = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        for (LansarelWeatherHelper.DayForecast d : week) {
            // Prefers the synoptic mean for the date and falls back to the day's own mean when
            // there is none.
            Double sm = info.synopticMeanForDate(d.dateIso);
            float t = sm != null ? sm.floatValue() : (float) d.dailyMeanC();
            v.add(t);
            labels.add(LansarelWeatherHelper.formatDateRu(d.dateIso));
            codes.add(d.code);
        }

        // Daily chart: no hour grid, a label on every bar, no marker.
        WeatherTempChartView.Options o = detailOpts(false, false, 1, -1);
        pastChart.setSeries(v, labels, codes, o);

        fillPastAvgCells(info, week);
    }

    private void fillPastAvgCells(LansarelWeatherHelper.WeatherInfo info,
                                  List<LansarelWeatherHelper.DayForecast> week) {
        // Cancels the old pulses before the old cells are removed, so no animator keeps running on
        // a detached view.
        stopHeatFlash();
        if (pastCellsScroll != null) pastCellsScroll.setVisibility(View.VISIBLE);
        if (pastAvgCell != null) pastAvgCell.setVisibility(View.VISIBLE);

        if (pastDayMeans != null) {
            pastDayMeans.removeAllViews();
            float density = getResources().getDisplayMetrics().density;
            int pad = Math.round(4 * density);
            int smallW = Math.round(32 * density);
            int gap = Math.round(3 * density);
            // slots is at least 1 so the division below never divides by zero on an empty week.
            int slots = Math.max(1, week.size());
            int availW = getResources().getDisplayMetrics().widthPixels - smallW;
            // Splits the screen width, minus a 32dp margin, across the days, with a floor of 32dp
            // per column. For example, at density 2 on a 1080px screen with 8 days: availW = 1016
            // and gap = 6, so (1016 - 42) / 8 = 121 px.
            int colW = Math.max(Math.round(32 * density), (availW - gap * (slots - 1)) / slots);
            for (int i = 0; i < week.size(); i++) {
                LansarelWeatherHelper.DayForecast d = week.get(i);
                Double sm = info.synopticMeanForDate(d.dateIso);
                pastDayMeans.addView(makeMeanCell(
                        LansarelWeatherHelper.formatDateRu(d.dateIso),
                        sm != null ? LansarelWeatherHelper.formatTemp1(sm) : "—",
                        0xFFF5FAFF, 0xFF1565C0, colW, pad, i > 0 ? gap : 0, false));
            }
        }

        Double a8 = info.averageSynoptic8();
        Double a5 = info.averageSynoptic5InclToday();
        // The warning needs an average strictly below 8.0; a missing average never warns.
        boolean warn8 = a8 != null && a8 < 8.0;
        boolean warn5 = a5 != null && a5 < 8.0;

        if (pastSummaryRow != null) {
            pastSummaryRow.removeAllViews();
            float d = getResources().getDisplayMetrics().density;
            int pad = Math.round(8 * d);
            int gap = Math.round(6 * d);
            // Weight 1 with zero width gives the three summary cells equal shares of the row.
            LinearLayout.LayoutParams wLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            LinearLayout cell8 = makeMeanCell(getString(R.string.weather_avg_8d_label),
                    a8 != null ? LansarelWeatherHelper.formatTemp1(a8) : "—",
                    warn8 ? 0xFFFFCDD2 : 0xFFE3F2FD,
                    warn8 ? 0xFFB71C1C : 0xFF0D47A1,
                    0, pad, 0, true);
            LinearLayout cell5 = makeMeanCell(getString(R.string.weather_avg_5d_label),
                    a5 != null ? LansarelWeatherHelper.formatTemp1(a5) : "—",
                    warn5 ? 0xFFFFCDD2 : 0xFFE3F2FD,
                    warn5 ? 0xFFB71C1C : 0xFF0D47A1,
                    0, pad, gap, true);
            LinearLayout cellLimit = makeMeanCell(getString(R.string.weather_avg_threshold_label),
                    "+8.0°",
                    0xFFFFF8E1, 0xFFF57F17, 0, pad, gap, true);
            cell8.setLayoutParams(wLp);
            // Each cell gets its own copy of the params, so the start margin set on cells two and
            // three does not leak into cell8. These params replace the ones makeMeanCell set.
            LinearLayout.LayoutParams wLp2 = new LinearLayout.LayoutParams(wLp);
            wLp2.setMarginStart(gap);
            cell5.setLayoutParams(wLp2);
            LinearLayout.LayoutParams wLp3 = new LinearLayout.LayoutParams(wLp);
            wLp3.setMarginStart(gap);
            cellLimit.setLayoutParams(wLp3);
            pastSummaryRow.addView(cell8);
            pastSummaryRow.addView(cell5);
            pastSummaryRow.addView(cellLimit);
            // Both warnings pulse cell8 and cell5. Only warn8 pulses cell8, and only warn5 pulses
            // cell5, because the first argument becomes cell5 and the second is null.
            if (warn8 || warn5) startHeatFlash(warn8 ? cell8 : cell5, warn8 && warn5 ? cell5 : null);
        }

        if (heatingMsg != null) {
            // The heating message is decided by heatingBelowThreshold, separately from the two
            // warn flags above.
            if (info.heatingBelowThreshold()) {
                String city = ProfileDetailsPrefs.getCity(this).trim();
                // Falls back to the fetched city label when the saved city is blank.
                if (city.isEmpty()) city = info.cityLabel;
                heatingMsg.setText(getString(R.string.weather_heating_msg, city));
                heatingMsg.setVisibility(View.VISIBLE);
                // Adds a pulse alongside any summary-cell pulses; all of them are cancelled
                // together later.
                startHeatFlash(heatingMsg, null);
            } else {
                heatingMsg.setVisibility(View.GONE);
            }
        }

        // Runs on every week-tab paint, including taps on the week button, not only after a fetch.
        LansarelWeatherHelper.maybeNotifyHeating(this, info);
    }

    /**
     * Builds a two-line cell, with a small grey title over a bold value, and gives it layout
     * params for a LinearLayout parent.
     */
    private LinearLayout makeMeanCell(String title, String value, int bgColor, int textColor,
                                      int widthPx, int padPx, int marginStartPx, boolean weight) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setBackgroundColor(bgColor);
        cell.setPadding(padPx, padPx, padPx, padPx);
        // Weighted cells get zero width and weight 1. Fixed cells get widthPx, clamped to at least
        // 1px so a zero width never collapses them.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                weight ? 0 : Math.max(widthPx, 1),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (weight) lp.weight = 1f;
        if (marginStartPx > 0) lp.setMarginStart(marginStartPx);
        cell.setLayoutParams(lp);
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextColor(0xFF607D8B);
        tv.setTextSize(10);
        tv.setGravity(Gravity.CENTER);
        tv.setMaxLines(1);
        TextView val = new TextView(this);
        val.setText(value);
        val.setTextColor(textColor);
        // Summary cells show their value at 16sp, while per-day cells use 12sp to fit their
        // narrower columns.
        val.setTextSize(weight ? 16 : 12);
        val.setTypeface(val.getTypeface(), Typeface.BOLD);
        val.setGravity(Gravity.CENTER);
        cell.addView(tv);
        cell.addView(val);
        return cell;
    }

    private void startHeatFlash(View specificTarget, View specificTarget2) {
        startOneFlash(specificTarget);
        startOneFlash(specificTarget2);
    }

    private void startOneFlash(View v) {
        if (v == null) return;
        // Fades between full and 0.35 alpha every 700 ms and back again, repeating until
        // cancelled.
        ObjectAnimator a = ObjectAnimator.ofFloat(v, View.ALPHA, 1f, 0.35f);
        a.setDuration(700L);
        a.setRepeatMode(ValueAnimator.REVERSE);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.start();
        // Registered so stopHeatFlash can find and cancel it.
        heatFlashers.add(a);
        heatFlash = a;
    }

    private void stopHeatFlash() {
        // Cancelling can leave a view partly faded, which is why the loops below reset alpha to 1.
        for (ObjectAnimator a : heatFlashers) {
            try { a.cancel(); } catch (Exception ignored) {}
        }
        heatFlashers.clear();
        heatFlash = null;
        if (pastSummaryRow != null) {
            // Resets every summary cell, not only the ones that were pulsing, because the warning
            // state may have changed.
            for (int i = 0; i < pastSummaryRow.getChildCount(); i++) {
                pastSummaryRow.getChildAt(i).setAlpha(1f);
            }
        }
        if (heatingMsg != null) heatingMsg.setAlpha(1f);
    }

    /**
     * Used by the day and 24-hour tabs, which show only the chart without the average cells.
     */
    private void hidePastAvgCells() {
        stopHeatFlash();
        if (pastCellsScroll != null) pastCellsScroll.setVisibility(View.GONE);
        if (pastAvgCell != null) pastAvgCell.setVisibility(View.GONE);
    }

    private void paintPastDay() {
        LansarelWeatherHelper.WeatherInfo info = lastInfo;
        if (info == null) return;
        setPastTabAlpha(pastTabDay);
        hidePastAvgCells();
        List<LansarelWeatherHelper.DayForecast> past = info.pastDays8();
        // Charts the last day in pastDays8, or yesterday by the device clock when that list is
        // empty.
        String dayIso = !past.isEmpty() ? past.get(past.size() - 1).dateIso : yesterdayIso();
        pastDates.setText(getString(R.string.weather_dates_range, LansarelWeatherHelper.formatDateRu(dayIso)));

        List<Float> v = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        for (LansarelWeatherHelper.HourPoint p : info.allHoursKnown()) {
            // Keeps only the hours whose timestamp begins with the chosen date string; points with
            // no time are skipped.
            if (p.timeIso == null || !p.timeIso.startsWith(dayIso)) continue;
            v.add(p.tempC);
            // Characters 11 to 15 of a full ISO timestamp are HH:mm. A timestamp cut off after the
            // hour gets ":00" appended, and anything shorter gets an empty label.
            String hh = p.timeIso.length() >= 16 ? p.timeIso.substring(11, 16) : (p.timeIso.length() >= 13 ? p.timeIso.substring(11, 13) + ":00" : "");
            labels.add(hh);
            codes.add(p.code);
        }
        // Hourly layout: a 24-hour grid, clouds stacked above the line, a label on every second
        // bar, no marker.
        WeatherTempChartView.Options o = detailOpts(true, true, 2, -1);
        o.hourGrid24 = true;
        o.stackCloudAboveTemp = true;
        pastChart.setSeries(v, labels, codes, o);
    }

    private void paintPast24h() {
        LansarelWeatherHelper.WeatherInfo info = lastInfo;
        if (info == null) return;
        setPastTabAlpha(pastTab24h);
        hidePastAvgCells();
        List<LansarelWeatherHelper.HourPoint> hours = info.hoursLast24();
        List<Float> v = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        for (LansarelWeatherHelper.HourPoint p : hours) {
            v.add(p.tempC);
            String hh = p.timeIso.length() >= 16 ? p.timeIso.substring(11, 16) : (p.timeIso.length() >= 13 ? p.timeIso.substring(11, 13) + ":00" : "—");
            labels.add(hh);
            codes.add(p.code);
        }
        // Дополняем до 24 столбцов повтором первой точки, лишние отбрасываем
        while (v.size() < 24 && !v.isEmpty()) {
            v.add(0, v.get(0));
            labels.add(0, "");
            codes.add(0, codes.get(0));
        }
        // Longer series keep only the newest 24 points. For example, 26 points drop the first 2.
        if (v.size() > 24) {
            int cut = v.size() - 24;
            v = new ArrayList<>(v.subList(cut, v.size()));
            labels = new ArrayList<>(labels.subList(cut, labels.size()));
            codes = new ArrayList<>(codes.subList(cut, codes.size()));
        }
        // Диапазон дат для последних 24ч
        String range;
        // The date range is read from the unpadded hours, so padding never changes the endpoints
        // shown.
        if (!hours.isEmpty()) {
            String a = formatHm(hours.get(0).timeIso);
            String b = formatHm(hours.get(hours.size() - 1).timeIso);
            range = a + " – " + b;
        } else {
            range = "—";
        }
        pastDates.setText(getString(R.string.weather_dates_range, range));

        // Marks the last bar, the most recent hour, or sets no marker when there is no data.
        WeatherTempChartView.Options o = detailOpts(true, true, 2, v.isEmpty() ? -1 : v.size() - 1);
        pastChart.setSeries(v, labels, codes, o);
    }

    /**
     * Gives the formatted date plus HH:mm, or plus HH:00 for hour-only timestamps; shorter strings
     * are returned unchanged.
     */
    private static String formatHm(String timeIso) {
        if (timeIso == null) return "—";
        if (timeIso.length() >= 16) return LansarelWeatherHelper.formatDateRu(timeIso) + " " + timeIso.substring(11, 16);
        if (timeIso.length() >= 13) return LansarelWeatherHelper.formatDateRu(timeIso) + " " + timeIso.substring(11, 13) + ":00";
        return timeIso;
    }

    private WeatherTempChartView.Options detailOpts(boolean hourGrid24, boolean stackCloudAboveTemp,
                                                   int labelEvery, int markerIndex) {
        WeatherTempChartView.Options o = new WeatherTempChartView.Options();
        o.compact = false;
        o.showClouds = true;
        o.showTempAtPeaks = true;
        o.showYScale = true;
        o.hourGrid24 = hourGrid24;
        o.stackCloudAboveTemp = stackCloudAboveTemp;
        // labelEvery is clamped to at least 1, so every n-th label still works when 0 or a
        // negative number is passed.
        o.labelEvery = Math.max(1, labelEvery);
        o.markerIndex = markerIndex;
        return o;
    }

    private void paintFuture(LansarelWeatherHelper.WeatherInfo info) {
        List<Float> v = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        int todayIdx = -1;
        // Shows up to seven future days as max/min midpoints. Unlike the mini chart, the marker
        // stays at -1 when today is not listed.
        int max = Math.min(7, info.futureDays.size());
        for (int i = 0; i < max; i++) {
            LansarelWeatherHelper.DayForecast d = info.futureDays.get(i);
            v.add((d.tempMaxC + d.tempMinC) / 2f);
            labels.add(LansarelWeatherHelper.formatDateRu(d.dateIso));
            codes.add(d.code);
            if (d.dateIso.equals(info.todayIso)) todayIdx = i;
        }
        WeatherTempChartView.Options o = detailOpts(false, false, 1, todayIdx);
        futureChart.setSeries(v, labels, codes, o);
    }

    private static String yesterdayIso() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        // Locale.US keeps the digits ASCII so the result can prefix-match ISO timestamps; the date
        // follows the device time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    private static String dateRange(List<LansarelWeatherHelper.DayForecast> days) {
        if (days == null || days.isEmpty()) return "";
        String first = LansarelWeatherHelper.formatDateRu(days.get(0).dateIso);
        String last = LansarelWeatherHelper.formatDateRu(days.get(days.size() - 1).dateIso);
        // A list whose first and last days format the same, such as a single day, gives one label
        // instead of a range.
        if (first.equals(last)) return first;
        return first + " – " + last;
    }
}
