/*
 * Looks up a city's coordinates and display label, then builds a WeatherInfo snapshot (current
 * conditions, hourly points, past and future days) from up to three public sources: the Open-Meteo
 * forecast API, wttr.in, and the Open-Meteo archive combined with the met.no forecast.
 * fetchForCity resolves the place and walks the sources in the user's preferred order. It merges
 * partial results with mergePreferRicher and stops early once one source gives at least five past
 * and five future days. Every network read goes through httpGetWeather, which tries a direct
 * request first and then the configured proxy backends; the static weatherProxySkipped flag shares
 * the all-proxies-failed state between calls during one fetch. The synoptic averages and
 * maybeNotifyHeating work on the resulting snapshot, and the notification is posted at most once
 * per todayIso.
 */
package com.lansarel.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Погода по городу.
 * Порядок источников по умолчанию: Open-Meteo, wttr.in, archive + met.no.
 */
public final class LansarelWeatherHelper {

    /** Синоптические сроки (часы суток) для среднесуточной температуры. */
    private static final int[] SYNOPTIC_HOURS = {0, 3, 6, 9, 12, 15, 18, 21};

    /**
     * Heating checks compare with strict less-than, so an average of exactly 8.0 does not count as
     * below the threshold.
     */
    public static final double HEATING_THRESHOLD_C = 8.0;

    /**
     * SharedPreferences file whose "last" key stores the todayIso of the most recent heating
     * notification, so only one is posted per day.
     */
    private static final String PREF_HEAT = "lansarel_heating_alert_v1";
    /**
     * Notification channel id passed to the builder in maybeNotifyHeating;
     * ensureNotificationChannels is called before posting.
     */
    private static final String CHAN_HEAT = "lansarel_alert_sdk31";
    /**
     * Used both as the notification id and as the PendingIntent request code, so a new heating
     * alert replaces the earlier one.
     */
    private static final int HEAT_NOTIF_ID = 7188;

    /**
     * Connect and read timeout for direct requests; proxy attempts use the much shorter pair
     * below, so several backends can be tried within one failed direct call.
     */
    private static final int TIMEOUT_MS = 18000;
    private static final int PROXY_CONNECT_MS = 2000;
    private static final int PROXY_READ_MS = 2500;
    /**
     * Static and volatile, so it is shared by every thread that fetches; it is cleared at the
     * start of fetchForCity and set by httpGetWeather.
     */
    private static volatile boolean weatherProxySkipped;

    private LansarelWeatherHelper() {}

    /**
     * Result of resolvePlace: the coordinates given to the forecast and archive sources, and the
     * label shown as the city name.
     */
    private static final class GeoPlace {
        final double lat;
        final double lon;
        final String label;

        GeoPlace(double lat, double lon, String label) {
            this.lat = lat;
            this.lon = lon;
            this.label = label;
        }
    }

    /**
     * One calendar day with a WMO-style code, a display emoji and summary taken from mapWmo, and
     * rounded and unrounded temperature extremes.
     */
    public static final class DayForecast {
        public final String dateIso;
        public final int code;
        public final String emoji;
        public final String summaryRu;
        public final int tempMaxC;
        public final int tempMinC;
        /** Неокруглённые °C. */
        public final double tempMaxRaw;
        public final double tempMinRaw;

        public DayForecast(String dateIso, int code, String emoji, String summaryRu,
                           int tempMaxC, int tempMinC) {
            // The short form has no unrounded values, so the rounded integers also serve as the
            // raw ones, and dailyMeanC then works on rounded figures.
            this(dateIso, code, emoji, summaryRu, tempMaxC, tempMinC, tempMaxC, tempMinC);
        }

        public DayForecast(String dateIso, int code, String emoji, String summaryRu,
                           int tempMaxC, int tempMinC, double tempMaxRaw, double tempMinRaw) {
            // Null text fields become fallbacks, so callers can concatenate them without null
            // checks.
            this.dateIso = dateIso != null ? dateIso : "";
            this.code = code;
            this.emoji = emoji != null ? emoji : "🌡";
            this.summaryRu = summaryRu != null ? summaryRu : "";
            this.tempMaxC = tempMaxC;
            this.tempMinC = tempMinC;
            this.tempMaxRaw = tempMaxRaw;
            this.tempMinRaw = tempMinRaw;
        }

        /** Средняя за сутки: {@code (max + min) / 2}. */
        public double dailyMeanC() {
            // Example: max 10.4 and min 3.2 give (10.4 + 3.2) / 2 = 6.8.
            return (tempMaxRaw + tempMinRaw) / 2.0;
        }
    }

    /**
     * One hourly sample; timeIso is expected as "yyyy-MM-ddTHH:mm", which hourOfIso and the string
     * comparisons in this class rely on.
     */
    public static final class HourPoint {
        public final String timeIso;
        public final float tempC;
        public final int code;

        public HourPoint(String timeIso, float tempC, int code) {
            this.timeIso = timeIso != null ? timeIso : "";
            this.tempC = tempC;
            this.code = code;
        }
    }

    /**
     * Snapshot built by one of the three parsers or by mergePreferRicher; each list is copied into
     * a new ArrayList when constructed, and null lists become empty ones.
     */
    public static final class WeatherInfo {
        public final String cityLabel;
        public final int tempC;
        public final String emoji;
        public final String summaryRu;
        public final int weatherCode;
        public final String todayIso;
        public final String currentTimeIso;
        public final List<HourPoint> hoursToday;
        public final List<HourPoint> hoursPastWeek;
        public final List<DayForecast> pastDays;
        public final List<DayForecast> futureDays;
        public final List<DayForecast> allDays;

        /**
         * currentTimeIso serves as the cutoff in hoursLast24; an empty value turns that cutoff
         * off.
         */
        public WeatherInfo(String cityLabel, int tempC, String emoji, String summaryRu,
                           int weatherCode, String todayIso, String currentTimeIso,
                           List<HourPoint> hoursToday, List<HourPoint> hoursPastWeek,
                           List<DayForecast> pastDays, List<DayForecast> futureDays,
                           List<DayForecast> allDays) {
            this.cityLabel = cityLabel != null ? cityLabel : "";
            this.tempC = tempC;
            this.emoji = emoji != null ? emoji : "🌡";
            this.summaryRu = summaryRu != null ? summaryRu : "";
            this.weatherCode = weatherCode;
            this.todayIso = todayIso != null ? todayIso : "";
            this.currentTimeIso = currentTimeIso != null ? currentTimeIso : "";
            this.hoursToday = hoursToday != null ? new ArrayList<>(hoursToday) : new ArrayList<>();
            this.hoursPastWeek = hoursPastWeek != null ? new ArrayList<>(hoursPastWeek) : new ArrayList<>();
            this.pastDays = pastDays != null ? new ArrayList<>(pastDays) : new ArrayList<>();
            this.futureDays = futureDays != null ? new ArrayList<>(futureDays) : new ArrayList<>();
            this.allDays = allDays != null ? new ArrayList<>(allDays) : new ArrayList<>();
        }

        /**
         * Past-week points come first and today's after them, so the result keeps chronological
         * order as long as each list is sorted.
         */
        public List<HourPoint> hoursLast24() {
            List<HourPoint> merged = new ArrayList<>();
            merged.addAll(hoursPastWeek);
            merged.addAll(hoursToday);
            final String cutoff = currentTimeIso;
            List<HourPoint> filtered = new ArrayList<>();
            for (HourPoint h : merged) {
                // ISO strings of one fixed format sort the same way as times, so a plain compareTo
                // drops hours later than now; for wttr data "now" is always noon of today.
                if (!cutoff.isEmpty() && h.timeIso.compareTo(cutoff) > 0) continue;
                filtered.add(h);
            }
            // Keeps the newest 24 points: with 30 points remaining, subList(6, 30) is returned.
            if (filtered.size() <= 24) return filtered;
            return new ArrayList<>(filtered.subList(filtered.size() - 24, filtered.size()));
        }

        /**
         * Keeps the eight most recent past days; a copy is returned in both branches.
         */
        public List<DayForecast> pastDays8() {
            if (pastDays.size() <= 8) return new ArrayList<>(pastDays);
            return new ArrayList<>(pastDays.subList(pastDays.size() - 8, pastDays.size()));
        }

        /** Все известные почасовые точки (прошлые и сегодняшние). */
        public List<HourPoint> allHoursKnown() {
            List<HourPoint> all = new ArrayList<>();
            all.addAll(hoursPastWeek);
            all.addAll(hoursToday);
            return all;
        }

        /**
         * Looks only at hourly points already in this snapshot; returns null when no point falls
         * on that date.
         */
        public Double synopticMeanForDate(String dateIso) {
            return synopticDailyMean(allHoursKnown(), dateIso);
        }

        /** Среднее по сводам за последние (до 8) прошедших суток. */
        public Double averageSynoptic8() {
            // Dates without any hourly points are skipped rather than counted as zero, so the
            // average may rest on fewer than eight days.
            List<DayForecast> past8 = pastDays8();
            List<Double> means = new ArrayList<>();
            for (DayForecast d : past8) {
                Double m = synopticMeanForDate(d.dateIso);
                if (m != null) means.add(m);
            }
            // Example: daily means 6.0, 7.0 and 8.0 with five dates missing give 21 / 3 = 7.0.
            return meanDivideByCount(means, 8);
        }

        /** Даты последних (до 5) прошедших суток. */
        public List<String> dates5InclToday() {
            // Takes the last up to five entries of pastDays8, oldest first; with three past days
            // all three are returned.
            List<DayForecast> past8 = pastDays8();
            List<String> dates = new ArrayList<>();
            // n is never more than the list size, so the start index is never negative.
            int n = Math.min(5, past8.size());
            for (int i = past8.size() - n; i < past8.size(); i++) {
                dates.add(past8.get(i).dateIso);
            }
            return dates;
        }

        /** Среднее по сводам за даты из {@link #dates5InclToday()}. */
        public Double averageSynoptic5InclToday() {
            // Same rules as averageSynoptic8, with five as the expected count.
            List<String> dates5 = dates5InclToday();
            List<Double> means = new ArrayList<>();
            for (String date : dates5) {
                Double m = synopticMeanForDate(date);
                if (m != null) means.add(m);
            }
            return meanDivideByCount(means, 5);
        }

        /** Среднее за 5 суток ниже порога отопления. */
        public boolean heating5DayBelowThreshold() {
            // A null average (no hourly data for any of the dates) counts as not below the
            // threshold.
            Double avg5 = averageSynoptic5InclToday();
            return avg5 != null && avg5 < HEATING_THRESHOLD_C;
        }

        /**
         * True when either the five-day or the eight-day synoptic average is below
         * HEATING_THRESHOLD_C; maybeNotifyHeating only checks the five-day one.
         */
        public boolean heatingBelowThreshold() {
            Double avg8 = averageSynoptic8();
            return heating5DayBelowThreshold()
                    || (avg8 != null && avg8 < HEATING_THRESHOLD_C);
        }

        /** Строка вида «☁️ 6°C · Пасмурно · Город». */
        public String formatLine() {
            // Uses the rounded current temperature and the label of the current weather code.
            return emoji + " " + tempC + "°C · " + summaryRu + " · " + cityLabel;
        }

        /** Короткий прогноз на {@code days} дней. */
        public String formatShortForecast(int days) {
            // Shows at most days entries, starting with the first future day (today when the
            // source includes it); days of zero or less gives an empty string.
            if (futureDays.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            int n = Math.min(days, futureDays.size());
            for (int i = 0; i < n; i++) {
                DayForecast d = futureDays.get(i);
                // Entries are separated by three spaces and each shows only the rounded maximum.
                if (i > 0) sb.append("   ");
                sb.append(d.emoji).append(' ')
                        .append(shortWeekdayRu(d.dateIso))
                        .append(' ')
                        .append(d.tempMaxC)
                        .append('°');
            }
            return sb.toString();
        }

        /** Текстовый прогноз до 7 дней, по строке на день. */
        public String formatForecastNarrative() {
            // Each line reads emoji, day.month, short weekday, summary, then the rounded min…max
            // range.
            if (futureDays.isEmpty()) return "Нет данных прогноза.";
            StringBuilder sb = new StringBuilder();
            int n = Math.min(7, futureDays.size());
            for (int i = 0; i < n; i++) {
                DayForecast d = futureDays.get(i);
                if (i > 0) sb.append('\n');
                sb.append(d.emoji).append(' ')
                        .append(formatDateRu(d.dateIso))
                        .append(" (").append(shortWeekdayRu(d.dateIso)).append("): ")
                        .append(d.summaryRu).append(", ")
                        .append(d.tempMinC).append("…").append(d.tempMaxC).append('°');
            }
            return sb.toString();
        }
    }

    /**
     * Pair returned by mapWmo: a display emoji and a Russian summary for one weather code.
     */
    private static final class WmoLabel {
        final String emoji;
        final String summaryRu;

        WmoLabel(String emoji, String summaryRu) {
            this.emoji = emoji;
            this.summaryRu = summaryRu;
        }
    }

    /**
     * Throws IllegalArgumentException for a null or blank city before any request is made; a
     * failure in resolvePlace is not caught and ends the call.
     */
    public static WeatherInfo fetchForCity(Context ctx, String cityRaw) throws Exception {
        Context app = ctx.getApplicationContext();
        String[] bases = weatherProxyBases(app);
        // Clears the shared flag so that a proxy failure during a previous fetch does not disable
        // proxies for this one.
        weatherProxySkipped = false;
        String city = cityRaw != null ? cityRaw.trim() : "";
        if (city.isEmpty()) throw new IllegalArgumentException("empty city");

        GeoPlace place = resolvePlace(app, bases, city);
        double lat = place.lat;
        double lon = place.lon;
        String cityLabel = place.label;

        WeatherInfo merged = null;
        Exception lastErr = null;
        String lastOkSource = null;

        // Any unknown or missing preference uses the default order: Open-Meteo, wttr, archive plus
        // met.no.
        String pref = WeatherPrefs.getPreferred(app);
        final String[] chain;
        if ("open_meteo".equals(pref)) {
            chain = new String[] { "open_meteo", "wttr", "archive_metno" };
        } else if ("wttr".equals(pref)) {
            chain = new String[] { "wttr", "open_meteo", "archive_metno" };
        } else if ("archive_metno".equals(pref)) {
            chain = new String[] { "archive_metno", "wttr", "open_meteo" };
        } else {
            chain = new String[] { "open_meteo", "wttr", "archive_metno" };
        }

        // A failing source only records its exception, and the loop moves on to the next one.
        for (String source : chain) {
            try {
                WeatherInfo info = null;
                if ("open_meteo".equals(source)) {
                    String json = httpGetWeather(bases, openMeteoForecastUrl(lat, lon));
                    info = parseOpenMeteoForecast(json, cityLabel);
                } else if ("wttr".equals(source)) {
                    // wttr is queried by the raw city text, while the two other sources use the
                    // resolved coordinates.
                    info = fetchWttr(bases, city, cityLabel);
                } else {
                    info = fetchArchiveAndMetNo(bases, lat, lon, cityLabel);
                }
                // The first source that succeeds becomes the base, so its current temperature,
                // code, label and times are kept; later sources can only supply longer lists.
                if (merged == null) {
                    merged = info;
                    lastOkSource = source;
                } else {
                    merged = mergePreferRicher(merged, info);
                }
                // Five or more past and future days from a single source counts as complete: it is
                // stored as the last good source and the rest of the chain is skipped.
                if (info.pastDays.size() >= 5 && info.futureDays.size() >= 5) {
                    WeatherPrefs.setLastOk(app, source);
                    return mergePreferRicher(merged, info);
                }
                // The last good source moves to this one only when its own richness is higher than
                // that of the merged result.
                if (weatherRichness(info) > weatherRichness(merged)) {
                    lastOkSource = source;
                }
            } catch (Exception e) {
                lastErr = e;
            }
        }
        if (merged == null) {
            // Reached only when every source threw; the error of the last failing source is
            // rethrown.
            throw lastErr != null ? lastErr : new Exception("no weather data");
        }
        if (lastOkSource != null) {
            WeatherPrefs.setLastOk(app, lastOkSource);
        }
        return merged;
    }

    /**
     * Weights day counts above hourly points. Example: 8 past days, 7 future days, 192 past hours
     * and 24 hours today give 80 + 56 + 192 + 24 = 352.
     */
    private static int weatherRichness(WeatherInfo w) {
        return w.pastDays.size() * 10 + w.futureDays.size() * 8 + w.hoursPastWeek.size()
                + w.hoursToday.size();
    }

    /**
     * Each list is taken from whichever side has more entries, and ties keep base; the current
     * values always come from base.
     */
    private static WeatherInfo mergePreferRicher(WeatherInfo base, WeatherInfo src) {
        if (src == null) return base;
        List<DayForecast> past = src.pastDays.size() > base.pastDays.size() ? src.pastDays : base.pastDays;
        List<DayForecast> fut = src.futureDays.size() > base.futureDays.size() ? src.futureDays : base.futureDays;
        // Future days keep the first seven and past days keep the last eight, so the dates around
        // today are kept.
        if (fut.size() > 7) fut = new ArrayList<>(fut.subList(0, 7));
        if (past.size() > 8) past = new ArrayList<>(past.subList(past.size() - 8, past.size()));
        List<HourPoint> hh = src.hoursPastWeek.size() > base.hoursPastWeek.size() ? src.hoursPastWeek : base.hoursPastWeek;
        List<HourPoint> ht = src.hoursToday.size() > base.hoursToday.size() ? src.hoursToday : base.hoursToday;
        // allDays is rebuilt from the chosen past and future lists rather than taken from either
        // side.
        List<DayForecast> all = new ArrayList<>(past);
        all.addAll(fut);
        return new WeatherInfo(
                base.cityLabel, base.tempC, base.emoji, base.summaryRu, base.weatherCode,
                base.todayIso, base.currentTimeIso, ht, hh, past, fut, all);
    }

    /**
     * Candidates are tried in order: weather proxy, backup API, current working base, primary API
     * base. One trailing slash is removed, empty entries are dropped, and duplicates are removed
     * case-insensitively with the first spelling kept.
     */
    private static String[] weatherProxyBases(Context ctx) {
        ArrayList<String> out = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        String[] candidates = new String[] {
                ctx.getString(R.string.lansarel_weather_proxy_base),
                ctx.getString(R.string.lansarel_api_base_backup),
                LansarelApi.workingBase(ctx),
                LansarelApi.primaryApiBase(ctx)
        };
        for (String raw : candidates) {
            String b = raw != null ? raw.trim().replaceAll("/$", "") : "";
            if (b.isEmpty()) continue;
            if (b.contains("203.0.113.10:6375")) continue; // этот адрес пропускается
            String key = b.toLowerCase(Locale.ROOT);
            if (seen.add(key)) out.add(b);
        }
        return out.toArray(new String[0]);
    }

    /**
     * Open-Meteo geocoding comes first; any exception or an empty result falls through to
     * wttr.in's nearest_area lookup.
     */
    private static GeoPlace resolvePlace(Context ctx, String[] bases, String city) throws Exception {
        String enc = URLEncoder.encode(city, StandardCharsets.UTF_8.name());
        try {
            String geo = "https://geocoding-api.open-meteo.com/v1/search?name=" + enc + "&count=1&language=ru";
            JSONObject g = new JSONObject(httpGetWeather(bases, geo));
            JSONArray results = g.optJSONArray("results");
            if (results != null && results.length() > 0) {
                JSONObject r0 = results.getJSONObject(0);
                String name = r0.optString("name", city);
                String admin = r0.optString("admin1", "");
                // Example: name "X" with admin1 "Y" gives "X, Y"; if admin1 is empty or equals the
                // name, only the name is used.
                String label = admin.isEmpty() || admin.equalsIgnoreCase(name)
                        ? name
                        : name + ", " + admin;
                return new GeoPlace(r0.getDouble("latitude"), r0.getDouble("longitude"), label);
            }
        } catch (Exception ignored) {
            // fallback wttr
        }
        String wNear = "https://wttr.in/" + enc + "?format=j1&lang=ru";
        JSONObject w = new JSONObject(httpGetWeather(bases, wNear));
        JSONArray nearest = w.optJSONArray("nearest_area");
        if (nearest == null || nearest.length() == 0) {
            throw new Exception("Город не найден: " + city);
        }
        JSONObject n0 = nearest.getJSONObject(0);
        // Coordinates arrive as strings; a missing value becomes 0, and a non-numeric one makes
        // parseDouble throw out of this method.
        double lat = Double.parseDouble(n0.optString("latitude", "0"));
        double lon = Double.parseDouble(n0.optString("longitude", "0"));
        JSONArray areaName = n0.optJSONArray("areaName");
        // The typed city text stays the label unless wttr gives a non-empty area name.
        String label = city;
        if (areaName != null && areaName.length() > 0) {
            String av = areaName.getJSONObject(0).optString("value", "");
            if (!av.isEmpty()) label = av;
        }
        return new GeoPlace(lat, lon, label);
    }

    /**
     * Builds a snapshot from wttr.in's j1 JSON; the time of day is not known here, so
     * currentTimeIso is fixed at noon of the device date.
     */
    private static WeatherInfo fetchWttr(String[] bases, String city, String cityLabelHint) throws Exception {
        String url = "https://wttr.in/" + URLEncoder.encode(city, StandardCharsets.UTF_8.name())
                + "?format=j1&lang=ru";
        JSONObject root = new JSONObject(httpGetWeather(bases, url));
        JSONArray cc = root.optJSONArray("current_condition");
        if (cc == null || cc.length() == 0) throw new Exception("wttr empty");
        JSONObject cur = cc.getJSONObject(0);
        // A missing temp_C becomes 0 and is also the fallback for every daily and hourly
        // temperature below.
        int tempC = (int) Math.round(cur.optDouble("temp_C", 0));
        int code = wttrCodeToWmo(cur.optString("weatherCode", "0"));
        WmoLabel wmo = mapWmo(code);

        String cityLabel = cityLabelHint;
        String todayIso = todayDateIso();
        String nowIso = todayIso + "T12:00";

        List<HourPoint> hoursToday = new ArrayList<>();
        List<HourPoint> hoursPastWeek = new ArrayList<>();
        List<DayForecast> pastDays = new ArrayList<>();
        List<DayForecast> futureDays = new ArrayList<>();
        List<DayForecast> allDays = new ArrayList<>();

        JSONArray weather = root.optJSONArray("weather");
        if (weather != null) {
            for (int i = 0; i < weather.length(); i++) {
                JSONObject day = weather.optJSONObject(i);
                if (day == null) continue;
                String dateIso = day.optString("date", "");
                if (dateIso.isEmpty()) continue;
                double maxT = day.optDouble("maxtempC", tempC);
                double minT = day.optDouble("mintempC", tempC);
                JSONArray hourly = day.optJSONArray("hourly");
                int fc;
                if (hourly != null && hourly.length() > 0) {
                    // The day's code comes from the fifth hourly entry (index 4), or from the last
                    // one when there are fewer than five.
                    JSONObject noonLike = hourly.optJSONObject(Math.min(4, hourly.length() - 1));
                    fc = noonLike != null
                            ? wttrCodeToWmo(noonLike.optString("weatherCode", String.valueOf(code)))
                            : code;
                    for (int h = 0; h < hourly.length(); h++) {
                        JSONObject hp = hourly.optJSONObject(h);
                        if (hp == null) continue;
                        int hr = hp.optInt("time", 0);
                        // wttr gives times such as "0", "300" or "1500"; values of 100 and above
                        // are divided by 100, so "1500" becomes 15 and then "T15:00".
                        if (hr >= 100) hr = hr / 100;
                        String timeIso = dateIso + "T" + String.format(Locale.US, "%02d", Math.min(23, hr)) + ":00";
                        float t = (float) hp.optDouble("tempC", tempC);
                        int c = wttrCodeToWmo(hp.optString("weatherCode", String.valueOf(code)));
                        HourPoint pt = new HourPoint(timeIso, t, c);
                        // Hourly points for future dates are dropped; only today's and earlier
                        // ones are kept.
                        if (dateIso.equals(todayIso)) hoursToday.add(pt);
                        else if (dateIso.compareTo(todayIso) < 0) hoursPastWeek.add(pt);
                    }
                } else {
                    fc = code;
                }
                DayForecast df = dayOf(dateIso, fc, maxT, minT);
                allDays.add(df);
                // Today and later dates go to futureDays, earlier dates to pastDays.
                if (dateIso.compareTo(todayIso) < 0) pastDays.add(df);
                else futureDays.add(df);
            }
        }
        // Guarantees at least one future day by synthesising today from the current temperature
        // and code.
        if (futureDays.isEmpty()) {
            futureDays.add(dayOf(todayIso, code, tempC, tempC));
            allDays.addAll(futureDays);
        }
        return new WeatherInfo(cityLabel, tempC, wmo.emoji, wmo.summaryRu, code, todayIso, nowIso,
                hoursToday, hoursPastWeek, pastDays, futureDays, allDays);
    }

    /**
     * Unparsable input maps to 0 (clear); any other unlisted code maps to 80 if it is 350 or more,
     * otherwise to 3.
     */
    private static int wttrCodeToWmo(String wttrRaw) {
        int c;
        try {
            c = Integer.parseInt(String.valueOf(wttrRaw).trim());
        } catch (Exception e) {
            return 0;
        }
        if (c == 113) return 0;
        if (c == 116) return 2;
        if (c == 119 || c == 122) return 3;
        if (c == 143 || c == 248 || c == 260) return 45;
        if (c == 176 || c == 263 || c == 266 || c == 293 || c == 296) return 61;
        if (c == 200 || c == 386 || c == 389) return 95;
        if (c == 179 || c == 227 || c == 230 || c == 323 || c == 326 || c == 329 || c == 332
                || c == 335 || c == 338 || c == 368 || c == 371) {
            return 71;
        }
        // This list is checked before the c >= 350 branch, so 350 maps to 66, while an unlisted
        // code such as 353 reaches the range branch and maps to 80.
        if (c == 182 || c == 185 || c == 281 || c == 284 || c == 311 || c == 314 || c == 317
                || c == 320 || c == 350 || c == 362 || c == 365 || c == 374 || c == 377) {
            return 66;
        }
        if (c >= 350) return 80;
        return 3;
    }

    /**
     * Asks for eight past and seven forecast days; timezone=auto makes the returned times local to
     * the coordinates, which parseOpenMeteoForecast relies on to find today.
     */
    private static String openMeteoForecastUrl(double lat, double lon) {
        return "https://api.open-meteo.com/v1/forecast?latitude=" + lat + "&longitude=" + lon
                + "&current=temperature_2m,weather_code"
                + "&hourly=temperature_2m,weather_code"
                + "&daily=weather_code,temperature_2m_max,temperature_2m_min"
                + "&past_days=8&forecast_days=7"
                + "&timezone=auto";
    }

    private static WeatherInfo parseOpenMeteoForecast(String json, String cityLabel) throws Exception {
        JSONObject root = new JSONObject(json);
        JSONObject current = root.getJSONObject("current");
        int tempC = (int) Math.round(current.optDouble("temperature_2m", 0));
        int code = current.optInt("weather_code", 0);
        WmoLabel wmo = mapWmo(code);

        String currentTimeIso = current.optString("time", "");
        // Today is taken from the API's local current time, so it follows the city's date rather
        // than the device's; without that time the device date is used.
        String todayIso = currentTimeIso.length() >= 10
                ? currentTimeIso.substring(0, 10)
                : todayDateIso();

        List<HourPoint> hoursToday = new ArrayList<>();
        List<HourPoint> hoursPastWeek = new ArrayList<>();
        JSONObject hourly = root.optJSONObject("hourly");
        if (hourly != null) {
            JSONArray times = hourly.optJSONArray("time");
            JSONArray temps = hourly.optJSONArray("temperature_2m");
            JSONArray codes = hourly.optJSONArray("weather_code");
            if (times != null && temps != null) {
                for (int i = 0; i < times.length(); i++) {
                    String tIso = times.optString(i, "");
                    float tv = (float) temps.optDouble(i, 0);
                    int hc = codes != null ? codes.optInt(i, 0) : 0;
                    HourPoint pt = new HourPoint(tIso, tv, hc);
                    // Hours of future dates are dropped; entries shorter than ten characters that
                    // do not match today are also skipped.
                    if (tIso.startsWith(todayIso)) {
                        hoursToday.add(pt);
                    } else if (tIso.length() >= 10 && tIso.substring(0, 10).compareTo(todayIso) < 0) {
                        hoursPastWeek.add(pt);
                    }
                }
            }
        }

        JSONObject daily = root.optJSONObject("daily");
        List<DayForecast> allDays = new ArrayList<>();
        List<DayForecast> pastDays = new ArrayList<>();
        List<DayForecast> futureDays = new ArrayList<>();
        if (daily != null) {
            JSONArray times = daily.optJSONArray("time");
            JSONArray codes = daily.optJSONArray("weather_code");
            JSONArray maxs = daily.optJSONArray("temperature_2m_max");
            JSONArray mins = daily.optJSONArray("temperature_2m_min");
            if (times != null) {
                for (int i = 0; i < times.length(); i++) {
                    String dateIso = times.optString(i, "");
                    int dc = codes != null ? codes.optInt(i, 0) : 0;
                    WmoLabel w = mapWmo(dc);
                    double maxRaw = maxs != null ? maxs.optDouble(i, 0) : 0;
                    double minRaw = mins != null ? mins.optDouble(i, 0) : 0;
                    int maxC = (int) Math.round(maxRaw);
                    int minC = (int) Math.round(minRaw);
                    DayForecast df = new DayForecast(dateIso, dc, w.emoji, w.summaryRu,
                            maxC, minC, maxRaw, minRaw);
                    allDays.add(df);
                    // An empty date string sorts before any real date and so lands among the past
                    // days.
                    if (dateIso.compareTo(todayIso) < 0) pastDays.add(df);
                    else futureDays.add(df);
                }
            }
        }
        // Only the past list is trimmed to eight; allDays keeps every day returned.
        List<DayForecast> past8 = pastDays.size() > 8
                ? new ArrayList<>(pastDays.subList(pastDays.size() - 8, pastDays.size()))
                : pastDays;

        return new WeatherInfo(cityLabel, tempC, wmo.emoji, wmo.summaryRu, code,
                todayIso, currentTimeIso, hoursToday, hoursPastWeek, past8, futureDays, allDays);
    }

    /**
     * Gets history from the Open-Meteo archive and the present and coming days from met.no; each
     * part may fail alone, and the method throws only when neither returned any hourly point.
     */
    private static WeatherInfo fetchArchiveAndMetNo(String[] bases, double lat, double lon, String cityLabel)
            throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();
        String endDate = day.format(cal.getTime());
        // The archive window runs from nine days before the device date to the device date, using
        // the device calendar.
        cal.add(Calendar.DAY_OF_MONTH, -9);
        String startDate = day.format(cal.getTime());
        // The device offset is only a starting value; a successful archive reply replaces it with
        // the city's offset so that both sources share one local clock.
        int utcOffsetSec = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;

        List<HourPoint> hoursPastWeek = new ArrayList<>();
        List<DayForecast> allDays = new ArrayList<>();
        Exception archErr = null;

        try {
            String archUrl = "https://archive-api.open-meteo.com/v1/archive?latitude=" + lat + "&longitude=" + lon
                    + "&start_date=" + startDate + "&end_date=" + endDate
                    + "&hourly=temperature_2m,weather_code"
                    + "&daily=weather_code,temperature_2m_max,temperature_2m_min"
                    + "&timezone=auto";
            JSONObject ajson = new JSONObject(httpGetWeather(bases, archUrl));
            utcOffsetSec = ajson.optInt("utc_offset_seconds", utcOffsetSec);
            JSONObject hourly = ajson.optJSONObject("hourly");
            if (hourly != null) {
                JSONArray times = hourly.optJSONArray("time");
                JSONArray temps = hourly.optJSONArray("temperature_2m");
                JSONArray codes = hourly.optJSONArray("weather_code");
                if (times != null && temps != null) {
                    for (int i = 0; i < times.length(); i++) {
                        // Null temperatures, which the archive may return for hours not yet
                        // available, are skipped rather than stored as zero.
                        if (temps.isNull(i)) continue;
                        int hc = codes != null && !codes.isNull(i) ? codes.optInt(i, 0) : 0;
                        hoursPastWeek.add(new HourPoint(
                                times.optString(i, ""),
                                (float) temps.optDouble(i, 0),
                                hc));
                    }
                }
            }
            JSONObject daily = ajson.optJSONObject("daily");
            if (daily != null) {
                JSONArray times = daily.optJSONArray("time");
                JSONArray codes = daily.optJSONArray("weather_code");
                JSONArray maxs = daily.optJSONArray("temperature_2m_max");
                JSONArray mins = daily.optJSONArray("temperature_2m_min");
                if (times != null && maxs != null && mins != null) {
                    for (int i = 0; i < times.length(); i++) {
                        // Days missing either extreme are skipped, so the daily list may have
                        // gaps.
                        if (maxs.isNull(i) || mins.isNull(i)) continue;
                        int dc = codes != null && !codes.isNull(i) ? codes.optInt(i, 0) : 0;
                        allDays.add(dayOf(times.optString(i, ""), dc,
                                maxs.optDouble(i, 0), mins.optDouble(i, 0)));
                    }
                }
            }
        } catch (Exception e) {
            archErr = e;
        }

        long nowMs = System.currentTimeMillis();
        // Example: an offset of 10800 s and a UTC time of 09:30 give 12:30, which is cut into the
        // date part and the hour prefix below.
        String currentTimeIso = utcMillisToLocalIso(nowMs, utcOffsetSec);
        String todayIso = currentTimeIso.substring(0, 10);
        String currentHourIso = currentTimeIso.substring(0, 13);

        List<HourPoint> metTimeline = new ArrayList<>();
        Exception metErr = null;
        try {
            String metUrl = "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=" + lat + "&lon=" + lon;
            JSONObject metRoot = new JSONObject(httpGetWeather(bases, metUrl));
            JSONObject props = metRoot.optJSONObject("properties");
            JSONArray timeseries = props != null ? props.optJSONArray("timeseries") : null;
            // met.no times are parsed as UTC and then moved to the city's local time with the same
            // offset as the archive.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (timeseries != null) {
                for (int i = 0; i < timeseries.length(); i++) {
                    JSONObject item = timeseries.optJSONObject(i);
                    if (item == null) continue;
                    Date dt;
                    try {
                        dt = iso.parse(item.optString("time", ""));
                    } catch (Exception e) {
                        continue;
                    }
                    if (dt == null) continue;
                    JSONObject data = item.optJSONObject("data");
                    JSONObject instant = data != null ? data.optJSONObject("instant") : null;
                    JSONObject inst = instant != null ? instant.optJSONObject("details") : null;
                    // Entries without an instant air temperature are skipped.
                    if (inst == null || !inst.has("air_temperature")) continue;
                    metTimeline.add(new HourPoint(
                            utcMillisToLocalIso(dt.getTime(), utcOffsetSec),
                            (float) inst.optDouble("air_temperature", 0),
                            metNoSymbolToWmo(metNoSymbol(data))));
                }
            }
        } catch (Exception e) {
            metErr = e;
        }

        if (hoursPastWeek.isEmpty() && metTimeline.isEmpty()) {
            // When both parts failed, the archive error is thrown in preference to the met.no
            // error.
            if (archErr != null) throw archErr;
            throw metErr != null ? metErr : new Exception("no weather data");
        }

        List<HourPoint> hoursPastOut = new ArrayList<>();
        List<HourPoint> hoursTodayOut = new ArrayList<>();
        Set<String> seenToday = new HashSet<>();
        // Archive points dated today are kept as today's hours, and their times are remembered so
        // that met.no points for the same minute are not added twice.
        for (HourPoint h : hoursPastWeek) {
            String dk = h.timeIso.length() >= 10 ? h.timeIso.substring(0, 10) : "";
            if (dk.isEmpty()) continue;
            if (dk.compareTo(todayIso) < 0) hoursPastOut.add(h);
            else if (dk.equals(todayIso)) {
                hoursTodayOut.add(h);
                seenToday.add(h.timeIso);
            }
        }
        for (HourPoint h : metTimeline) {
            if (!h.timeIso.startsWith(todayIso) || seenToday.contains(h.timeIso)) continue;
            hoursTodayOut.add(h);
        }
        // Archive and met.no points are interleaved, so today's list is sorted by its time string.
        Collections.sort(hoursTodayOut, (a, b) -> a.timeIso.compareTo(b.timeIso));

        // The first met.no point is taken as the current hour; without met.no data, the last of
        // today's hours at or before now is used, or one whose hour matches now.
        HourPoint currentHour = metTimeline.isEmpty() ? null : metTimeline.get(0);
        if (currentHour == null) {
            for (HourPoint h : hoursTodayOut) {
                if (h.timeIso.compareTo(currentTimeIso) <= 0) currentHour = h;
                if (h.timeIso.startsWith(currentHourIso)) {
                    currentHour = h;
                    break;
                }
            }
        }
        // With no hour up to now, the earliest hour of today is used; with no hours at all, the
        // current temperature and code become 0.
        if (currentHour == null && !hoursTodayOut.isEmpty()) {
            currentHour = hoursTodayOut.get(0);
        }

        int tempC = currentHour != null ? Math.round(currentHour.tempC) : 0;
        int wmoCode = currentHour != null ? currentHour.code : 0;
        WmoLabel wmo = mapWmo(wmoCode);

        List<DayForecast> pastCandidates = new ArrayList<>();
        DayForecast todayDf = null;
        // Past days come only from the archive; the archive's row for today, when present, becomes
        // the first future day.
        for (DayForecast d : allDays) {
            if (d.dateIso.compareTo(todayIso) < 0) pastCandidates.add(d);
            else if (d.dateIso.equals(todayIso)) todayDf = d;
        }
        List<DayForecast> pastDays = pastCandidates.size() > 8
                ? new ArrayList<>(pastCandidates.subList(pastCandidates.size() - 8, pastCandidates.size()))
                : pastCandidates;

        Map<String, double[]> minMaxByDay = new LinkedHashMap<>();
        Map<String, Integer> dayCode = new HashMap<>();
        List<HourPoint> todayHours = new ArrayList<>(hoursTodayOut);
        // Groups met.no points after today by local date; the LinkedHashMap keeps the dates in the
        // order met.no lists them.
        for (HourPoint p : metTimeline) {
            if (p.timeIso.length() < 13) continue;
            String dk = p.timeIso.substring(0, 10);
            if (dk.compareTo(todayIso) <= 0) continue;
            double[] mm = minMaxByDay.get(dk);
            if (mm == null) {
                minMaxByDay.put(dk, new double[] { p.tempC, p.tempC });
                // A day's code starts from its first point and is replaced by the point at local
                // hour 12 when one exists.
                dayCode.put(dk, p.code);
            } else {
                mm[0] = Math.min(mm[0], p.tempC);
                mm[1] = Math.max(mm[1], p.tempC);
            }
            if (hourOfIso(p.timeIso) == 12) dayCode.put(dk, p.code);
        }
        // Without an archive row for today, today's range is built from its hourly points, with
        // the current code.
        if (todayDf == null && !todayHours.isEmpty()) {
            double mx = todayHours.get(0).tempC;
            double mn = mx;
            for (HourPoint h : todayHours) {
                mn = Math.min(mn, h.tempC);
                mx = Math.max(mx, h.tempC);
            }
            todayDf = dayOf(todayIso, wmoCode, mx, mn);
        }
        List<DayForecast> futureDays = new ArrayList<>();
        if (todayDf != null) futureDays.add(todayDf);
        for (Map.Entry<String, double[]> en : minMaxByDay.entrySet()) {
            // Today plus the met.no days are capped at seven future days.
            if (futureDays.size() >= 7) break;
            Integer dc = dayCode.get(en.getKey());
            futureDays.add(dayOf(en.getKey(), dc != null ? dc : wmoCode,
                    en.getValue()[1], en.getValue()[0]));
        }
        List<DayForecast> allDaysOut = new ArrayList<>(pastDays);
        allDaysOut.addAll(futureDays);

        return new WeatherInfo(cityLabel, tempC, wmo.emoji, wmo.summaryRu, wmoCode,
                todayIso, currentTimeIso, todayHours, hoursPastOut, pastDays, futureDays, allDaysOut);
    }

    /**
     * Keeps both the unrounded extremes and their rounded values; label and emoji come from
     * mapWmo.
     */
    private static DayForecast dayOf(String dateIso, int code, double tMax, double tMin) {
        WmoLabel w = mapWmo(code);
        return new DayForecast(dateIso, code, w.emoji, w.summaryRu,
                (int) Math.round(tMax), (int) Math.round(tMin), tMax, tMin);
    }

    /**
     * Shifts the instant by the offset and formats it in UTC, which yields the wall-clock time of
     * that offset without needing a zone id.
     */
    private static String utcMillisToLocalIso(long utcMs, int offsetSec) {
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        out.setTimeZone(TimeZone.getTimeZone("UTC"));
        long localMs = utcMs + offsetSec * 1000L;
        return out.format(new Date(localMs));
    }

    /**
     * Uses the summary symbol from the shortest forecast window that has one: next hour, then six
     * hours, then twelve hours.
     */
    private static String metNoSymbol(JSONObject data) {
        if (data == null) return "";
        for (String win : new String[] { "next_1_hours", "next_6_hours", "next_12_hours" }) {
            JSONObject w = data.optJSONObject(win);
            JSONObject s = w != null ? w.optJSONObject("summary") : null;
            if (s != null) return s.optString("symbol_code", "");
        }
        return "";
    }

    private static int metNoSymbolToWmo(String symbol) {
        String s = symbol != null ? symbol.toLowerCase(Locale.US) : "";
        // Day, night and polar-twilight variants are folded into one base symbol before matching.
        s = s.replace("_day", "").replace("_night", "").replace("_polartwilight", "");
        // Order matters: a symbol containing both rain and thunder maps to 95, and
        // "heavysnowshowers" hits the snow check before the shower check and maps to 71; unknown
        // symbols map to 2.
        if (s.contains("thunder")) return 95;
        if (s.contains("snow") || s.contains("sleet")) return 71;
        if (s.contains("rain") || s.contains("shower")) return 61;
        if (s.contains("fog")) return 45;
        if (s.equals("clearsky")) return 0;
        if (s.equals("fair")) return 1;
        if (s.equals("partlycloudy")) return 2;
        if (s.equals("cloudy")) return 3;
        return 2;
    }

    public static String shortWeekdayRu(String dateIso) {
        if (dateIso == null || dateIso.length() < 10) return "—";
        try {
            // The date is parsed in the device time zone and read with the device calendar; when
            // parsing fails, the "MM-dd" part of the input is returned.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar cal = Calendar.getInstance();
            cal.setTime(fmt.parse(dateIso.substring(0, 10)));
            switch (cal.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY: return "Пн";
                case Calendar.TUESDAY: return "Вт";
                case Calendar.WEDNESDAY: return "Ср";
                case Calendar.THURSDAY: return "Чт";
                case Calendar.FRIDAY: return "Пт";
                case Calendar.SATURDAY: return "Сб";
                case Calendar.SUNDAY: return "Вс";
                default: return "—";
            }
        } catch (Exception e) {
            return dateIso.length() >= 10 ? dateIso.substring(5, 10) : "—";
        }
    }

    public static String formatDateRu(String dateIso) {
        if (dateIso == null || dateIso.length() < 10) return "—";
        try {
            // Reorders the "yyyy-MM-dd" input as "dd.MM" by position, without checking that the
            // parts are digits.
            return dateIso.substring(8, 10) + "." + dateIso.substring(5, 7);
        } catch (Exception e) {
            return dateIso;
        }
    }

    public static String formatTemp1(double t) {
        // Any positive value gets an explicit plus sign: 5.0 becomes "+5.0°", -2.34 becomes
        // "-2.3°" and 0.0 stays "0.0°".
        String s = String.format(Locale.US, "%.1f", t);
        if (t > 0 && !s.startsWith("+") && !s.startsWith("-")) s = "+" + s;
        return s + "°";
    }

    /**
     * Средняя за сутки по синоптическим срокам; недостающий срок берётся из ближайшего известного часа.
     * Без точек за дату — {@code null}.
     */
    public static Double synopticDailyMean(List<HourPoint> hours, String dateIso) {
        // Points of other dates, or with times too short to hold an hour, are ignored; if several
        // points share an hour, the later one in the list wins.
        if (hours == null || dateIso == null || dateIso.length() < 10) return null;
        final String datePrefix = dateIso.substring(0, 10);
        Map<Integer, Double> byHour = new HashMap<>();
        for (HourPoint h : hours) {
            if (h == null || h.timeIso.length() < 13 || !h.timeIso.startsWith(datePrefix)) continue;
            int hod = hourOfIso(h.timeIso);
            if (hod >= 0) byHour.put(hod, (double) h.tempC);
        }
        if (byHour.isEmpty()) return null;
        double sum = 0;
        for (int synH : SYNOPTIC_HOURS) {
            Double v = byHour.get(synH);
            if (v == null) {
                int best = -1;
                // The first hour found at the smallest distance is used; 99 is larger than any
                // possible hour gap, so any known hour beats it.
                int bestD = 99;
                for (Integer hod : byHour.keySet()) {
                    int d = Math.abs(hod - synH);
                    if (d < bestD) {
                        bestD = d;
                        best = hod;
                    }
                }
                if (best >= 0) v = byHour.get(best);
            }
            // Every slot is filled once byHour has an entry, so this return only guards the loop.
            if (v == null) return null;
            sum += v;
        }
        // Example: if only 12:00 is known, at 5.0 °C, all eight slots take 5.0 and the mean is
        // 5.0.
        return sum / SYNOPTIC_HOURS.length;
    }

    /**
     * Returns null for a null or empty list, a non-positive expected count, or any null element.
     */
    static Double meanDivideByCount(List<Double> means, int expectedCount) {
        if (means == null || means.isEmpty() || expectedCount <= 0) return null;
        double s = 0;
        for (Double m : means) {
            if (m == null) return null;
            s += m;
        }
        // In both branches the result equals the sum divided by the number of values actually
        // present.
        if (means.size() != expectedCount) {
            return s / means.size();
        }
        return s / expectedCount;
    }

    private static int hourOfIso(String t) {
        // Reads the two digits after the 'T' in "yyyy-MM-ddTHH:mm"; non-digits give -1.
        if (t == null || t.length() < 13) return -1;
        try {
            return Integer.parseInt(t.substring(11, 13));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Posts only when the setting is on and the five-day synoptic average is below the threshold.
     */
    public static void maybeNotifyHeating(Context ctx, WeatherInfo info) {
        if (info == null || !UiSettingsPrefs.heating5DayNotify(ctx)) return;
        if (!info.heating5DayBelowThreshold()) return;
        SharedPreferences p = ctx.getSharedPreferences(PREF_HEAT, Context.MODE_PRIVATE);
        String last = p.getString("last", "");
        // todayIso is saved before the notification is built, so a failure while posting is not
        // retried on the same day.
        if (info.todayIso.equals(last)) return;
        p.edit().putString("last", info.todayIso).apply();
        try {
            LansarelForegroundService.ensureNotificationChannels(ctx);
            Intent intent = new Intent(ctx, WeatherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE is combined with FLAG_UPDATE_CURRENT, so the intent stays fixed while
            // a later alert refreshes the existing PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(ctx, HEAT_NOTIF_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The city shown comes from the profile, then from the weather label, then from the
            // weather title string.
            String city = ProfileDetailsPrefs.getCity(ctx).trim();
            if (city.isEmpty() && info.cityLabel != null) city = info.cityLabel;
            if (city.isEmpty()) city = ctx.getString(R.string.weather_title);
            String title = ctx.getString(R.string.weather_heating_notif_title);
            String body = ctx.getString(R.string.weather_heating_notif_body, city);
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHAN_HEAT)
                    .setSmallIcon(R.drawable.ic_stat_lansarel)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            NotificationManagerCompat.from(ctx).notify(HEAT_NOTIF_ID, b.build());
        } catch (Exception ignored) {}
    }

    /**
     * Thin public wrapper that lets callers get the emoji for a code without the package-private
     * label type.
     */
    public static String mapWmoEmoji(int code) {
        return mapWmo(code).emoji;
    }

    /** Календарная дата YYYY-MM-DD на устройстве. */
    private static String todayDateIso() {
        // Uses the device time zone, so around midnight it can differ from the date of the city.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Codes that are not listed fall back to a thermometer and a generic label; a new label object
     * is built on each call.
     */
    private static WmoLabel mapWmo(int code) {
        switch (code) {
            case 0: return new WmoLabel("\u2600\ufe0f", "Ясно");
            case 1: return new WmoLabel("🌤", "Преимущественно ясно");
            case 2: return new WmoLabel("⛅", "Переменная облачность");
            case 3: return new WmoLabel("\u2601\ufe0f", "Пасмурно");
            case 45: case 48: return new WmoLabel("🌫", "Туман");
            case 51: case 53: case 55: return new WmoLabel("🌦", "Морось");
            case 56: case 57: return new WmoLabel("🌧", "Ледяная морось");
            case 61: case 63: case 65: return new WmoLabel("🌧", "Дождь");
            case 66: case 67: return new WmoLabel("🌧", "Ледяной дождь");
            case 71: case 73: case 75: return new WmoLabel("\u2744\ufe0f", "Снег");
            case 77: return new WmoLabel("\u2744\ufe0f", "Снежная крупа");
            case 80: case 81: case 82: return new WmoLabel("🌦", "Ливень");
            case 85: case 86: return new WmoLabel("🌨", "Снегопад");
            case 95: return new WmoLabel("⛈", "Гроза");
            case 96: case 99: return new WmoLabel("⛈", "Гроза с градом");
            default: return new WmoLabel("🌡", "Погода");
        }
    }

    private static String httpGetWeather(String[] bases, String targetUrl) throws Exception {
        try {
            // The direct request uses the long timeout for connect and read, so a slow but
            // reachable service gets its answer before any proxy is tried.
            return httpGet(targetUrl, TIMEOUT_MS, TIMEOUT_MS);
        } catch (Exception directErr) {
            if (weatherProxySkipped || bases.length == 0) throw directErr;
            // The target URL is URL-encoded into the url query parameter of each backend's
            // weather-proxy endpoint; the first backend that answers wins.
            for (String raw : bases) {
                if (raw == null || raw.trim().isEmpty()) continue;
                String base = raw.trim();
                if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
                try {
                    String prox = base + "/api/v1/weather-proxy?url="
                            + URLEncoder.encode(targetUrl, StandardCharsets.UTF_8.name());
                    return httpGet(prox, PROXY_CONNECT_MS, PROXY_READ_MS);
                } catch (Exception ignored) {
                    // пробуем следующий backend
                }
            }
            // Once all proxies have failed, later calls in the same fetch go direct only;
            // fetchForCity sets the flag back to false at its start. It is not set when bases is empty.
            weatherProxySkipped = true;
            // The caller always sees the direct request's error, never a proxy error.
            throw directErr;
        }
    }

    private static String httpGet(String urlStr) throws Exception {
        return httpGet(urlStr, TIMEOUT_MS, TIMEOUT_MS);
    }

    private static String httpGet(String urlStr, int connectTimeoutMs) throws Exception {
        return httpGet(urlStr, connectTimeoutMs, TIMEOUT_MS);
    }

    /**
     * Timeouts below one second are raised to 1000 ms.
     */
    private static String httpGet(String urlStr, int connectTimeoutMs, int readTimeoutMs) throws Exception {
        HttpURLConnection c = null;
        try {
            URL url = new URL(urlStr);
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(Math.max(1000, connectTimeoutMs));
            c.setReadTimeout(Math.max(1000, readTimeoutMs));
            c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "LansarelAndroid/1.0 (weather; contact lansarel)");
            int code = c.getResponseCode();
            // For a non-2xx reply the error stream is read, so its body can go into the exception
            // message; a missing stream gives only the status code.
            InputStream is = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
            if (is == null) {
                throw new Exception("HTTP " + code);
            }
            String body = readUtf8(is);
            if (code < 200 || code >= 300) {
                throw new Exception("HTTP " + code + (body.isEmpty() ? "" : ": " + body));
            }
            return body;
        } finally {
            // The connection is released whether the body was read or an exception was thrown.
            if (c != null) c.disconnect();
        }
    }

    private static String readUtf8(InputStream is) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Reads the whole stream as UTF-8 in 4096-character chunks; try-with-resources closes the
        // reader and the stream under it.
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.UTF_8))) {
            char[] buf = new char[4096];
            int n;
            while ((n = br.read(buf)) >= 0) {
                sb.append(buf, 0, n);
            }
        }
        return sb.toString();
    }
}
