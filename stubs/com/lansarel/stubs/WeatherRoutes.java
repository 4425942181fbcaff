// Stands in for the backend's weather proxy (/api/v1/weather-proxy?url=...): the app asks it for
// the weather services it cannot reach itself, and the stand-in answers each of them in that
// service's own format — Open-Meteo geocoding, forecast and archive, wttr.in's j1 and met.no's
// locationforecast — from a small gazetteer of towns and a climate model computed from the place
// (latitude, longitude) and the dates and hours asked for. The same place and hour always get the
// same weather, whichever service is asked.
package com.lansarel.stubs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lansarel.stubs.LansarelStubServer.ApiError;
import com.lansarel.stubs.LansarelStubServer.Exchange;

final class WeatherRoutes {

    private static final long HOUR = 3600_000L;
    private static final long DAY = 24 * HOUR;

    /** name, region, latitude, longitude; names matched case-insensitively, Russian or Latin. */
    private static final Object[][] PLACES = {
            {"Москва", "Москва", 55.7558, 37.6173, "moscow"},
            {"Санкт-Петербург", "Санкт-Петербург", 59.9386, 30.3141, "saint petersburg"},
            {"Казань", "Татарстан", 55.7887, 49.1221, "kazan"},
            {"Новосибирск", "Новосибирская область", 55.0415, 82.9346, "novosibirsk"},
            {"Екатеринбург", "Свердловская область", 56.8519, 60.6122, "yekaterinburg"},
            {"Сочи", "Краснодарский край", 43.5855, 39.7231, "sochi"},
            {"Мурманск", "Мурманская область", 68.9585, 33.0827, "murmansk"},
            {"Якутск", "Якутия", 62.0339, 129.7331, "yakutsk"},
            {"Калининград", "Калининградская область", 54.7065, 20.511, "kaliningrad"},
            {"Владивосток", "Приморский край", 43.1056, 131.874, "vladivostok"},
            {"Диксон", "Красноярский край", 73.5069, 80.5464, "dikson"},
    };

    private WeatherRoutes() {}

    static void register(LansarelStubServer s) {
        s.route("GET", "/api/v1/weather-proxy", WeatherRoutes::proxy);
    }

    private static MockResponse proxy(Exchange x) throws Exception {
        HttpUrl target = HttpUrl.parse(x.query("url"));
        if (target == null) throw new ApiError(400, "bad_url");
        String host = target.host();
        String path = target.encodedPath();
        JSONObject body;
        if (host.equals("geocoding-api.open-meteo.com") && path.equals("/v1/search")) {
            body = geocode(target);
        } else if (host.equals("api.open-meteo.com") && path.equals("/v1/forecast")) {
            body = forecast(target);
        } else if (host.equals("archive-api.open-meteo.com") && path.equals("/v1/archive")) {
            body = archive(target);
        } else if (host.equals("wttr.in")) {
            body = wttr(target);
        } else if (host.equals("api.met.no") && path.equals("/weatherapi/locationforecast/2.0/compact")) {
            body = metNo(target);
        } else {
            throw new ApiError(403, "host_not_allowed");
        }
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    // ---- the model ----

    /** A stable number in [0, 1) for a place and a key. */
    private static double noise(double lat, double lon, long key) {
        long h = Double.doubleToLongBits(lat) * 31 + Double.doubleToLongBits(lon) * 17 + key * 0x9E3779B97F4A7C15L;
        h ^= (h >>> 33);
        h *= 0xff51afd7ed558ccdL;
        h ^= (h >>> 33);
        return (h >>> 11) / (double) (1L << 53);
    }

    /** Air temperature at a UTC instant: latitude and season, the local time of day, and a day-to-day wobble. */
    static double tempAt(double lat, double lon, long utcMs) {
        long local = utcMs + offsetSec(lon) * 1000L;
        double dayOfYear = (local % (365.25 * DAY)) / DAY;
        double yearMean = 30 - 0.62 * Math.abs(lat);
        double seasonAmp = 4 + 0.18 * Math.abs(lat);
        double season = -Math.cos(2 * Math.PI * (dayOfYear - 15) / 365.25) * (lat >= 0 ? 1 : -1);
        double hourOfDay = (local % DAY) / (double) HOUR;
        double daily = -Math.cos(2 * Math.PI * (hourOfDay - 3) / 24) * 4;
        long day = Math.floorDiv(local, DAY);
        // The wobble changes smoothly from one day to the next.
        double f = (local % DAY) / (double) DAY;
        double wobble = ((1 - f) * noise(lat, lon, day) + f * noise(lat, lon, day + 1) - 0.5) * 10;
        return Math.round((yearMean + seasonAmp * season + daily + wobble) * 10) / 10.0;
    }

    /** WMO weather code at a UTC instant; the sky changes in 6-hour blocks. */
    static int codeAt(double lat, double lon, long utcMs) {
        double n = noise(lat, lon, 1_000_000L + Math.floorDiv(utcMs, 6 * HOUR));
        boolean cold = tempAt(lat, lon, utcMs) < 0.5;
        if (n < 0.22) return 0;
        if (n < 0.35) return 1;
        if (n < 0.5) return 2;
        if (n < 0.68) return 3;
        if (n < 0.72) return 45;
        if (n < 0.86) return cold ? 71 : 61;
        if (n < 0.95) return cold ? 85 : 80;
        return cold ? 73 : 95;
    }

    /** timezone=auto: the place's offset from its longitude, whole hours. */
    static int offsetSec(double lon) {
        return (int) Math.round(lon / 15.0) * 3600;
    }

    private static double num(HttpUrl u, String name) throws ApiError {
        try {
            return Double.parseDouble(u.queryParameter(name));
        } catch (RuntimeException e) {
            throw new ApiError(400, "bad_" + name);
        }
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** Local wall-clock text of a UTC instant, as Open-Meteo writes it. */
    private static String local(long utcMs, int offset, String pattern) {
        return utcFormat(pattern).format(new Date(utcMs + offset * 1000L));
    }

    private static long localMidnightUtc(long utcMs, int offset) {
        long local = utcMs + offset * 1000L;
        return local - Math.floorMod(local, DAY) - offset * 1000L;
    }

    // ---- the services ----

    private static JSONObject geocode(HttpUrl u) throws Exception {
        String name = u.queryParameter("name") != null ? u.queryParameter("name").trim().toLowerCase(Locale.ROOT) : "";
        JSONArray results = new JSONArray();
        Object[] p = place(name);
        if (p != null) {
            results.put(new JSONObject().put("name", p[0]).put("admin1", p[1])
                    .put("latitude", p[2]).put("longitude", p[3]).put("country_code", "RU"));
        }
        return new JSONObject().put("results", results).put("generationtime_ms", 0.1);
    }

    private static Object[] place(String nameLower) {
        for (Object[] p : PLACES) {
            if (((String) p[0]).toLowerCase(Locale.ROOT).equals(nameLower) || p[4].equals(nameLower)) return p;
        }
        return null;
    }

    /** hourly and daily series from past_days before today to forecast_days from today, in local time. */
    private static JSONObject forecast(HttpUrl u) throws Exception {
        double lat = num(u, "latitude");
        double lon = num(u, "longitude");
        int past = u.queryParameter("past_days") != null ? Integer.parseInt(u.queryParameter("past_days")) : 0;
        int future = u.queryParameter("forecast_days") != null ? Integer.parseInt(u.queryParameter("forecast_days")) : 7;
        int offset = offsetSec(lon);
        long now = System.currentTimeMillis();
        long start = localMidnightUtc(now, offset) - past * DAY;
        long end = localMidnightUtc(now, offset) + future * DAY;
        long nowHour = now - Math.floorMod(now, 15 * 60_000L);
        JSONObject root = series(lat, lon, offset, start, end, Long.MAX_VALUE)
                .put("current", new JSONObject()
                        .put("time", local(nowHour, offset, "yyyy-MM-dd'T'HH:mm"))
                        .put("temperature_2m", tempAt(lat, lon, now))
                        .put("weather_code", codeAt(lat, lon, now)));
        return root;
    }

    /** Observed weather from start_date to end_date; hours still to come are null, as is a day not over yet. */
    private static JSONObject archive(HttpUrl u) throws Exception {
        double lat = num(u, "latitude");
        double lon = num(u, "longitude");
        int offset = offsetSec(lon);
        SimpleDateFormat day = utcFormat("yyyy-MM-dd");
        long start;
        long end;
        try {
            start = day.parse(u.queryParameter("start_date")).getTime() - offset * 1000L;
            end = day.parse(u.queryParameter("end_date")).getTime() - offset * 1000L + DAY;
        } catch (Exception e) {
            throw new ApiError(400, "bad_dates");
        }
        if (end <= start || end - start > 400 * DAY) throw new ApiError(400, "bad_dates");
        return series(lat, lon, offset, start, end, System.currentTimeMillis());
    }

    private static JSONObject series(double lat, double lon, int offset, long start, long end, long observedUntil)
            throws Exception {
        JSONArray ht = new JSONArray();
        JSONArray hv = new JSONArray();
        JSONArray hc = new JSONArray();
        JSONArray dt = new JSONArray();
        JSONArray dc = new JSONArray();
        JSONArray dmax = new JSONArray();
        JSONArray dmin = new JSONArray();
        for (long d = start; d < end; d += DAY) {
            double mx = -999;
            double mn = 999;
            for (long h = d; h < d + DAY; h += HOUR) {
                double t = tempAt(lat, lon, h);
                ht.put(local(h, offset, "yyyy-MM-dd'T'HH:mm"));
                if (h > observedUntil) {
                    hv.put(JSONObject.NULL);
                    hc.put(JSONObject.NULL);
                } else {
                    hv.put(t);
                    hc.put(codeAt(lat, lon, h));
                }
                mx = Math.max(mx, t);
                mn = Math.min(mn, t);
            }
            dt.put(local(d, offset, "yyyy-MM-dd"));
            boolean over = d + DAY <= observedUntil || observedUntil == Long.MAX_VALUE;
            dc.put(over ? codeAt(lat, lon, d + 12 * HOUR) : JSONObject.NULL);
            dmax.put(over ? mx : JSONObject.NULL);
            dmin.put(over ? mn : JSONObject.NULL);
        }
        return new JSONObject()
                .put("latitude", lat).put("longitude", lon)
                .put("utc_offset_seconds", offset)
                .put("timezone", "GMT" + (offset >= 0 ? "+" : "") + offset / 3600)
                .put("hourly", new JSONObject().put("time", ht).put("temperature_2m", hv).put("weather_code", hc))
                .put("daily", new JSONObject().put("time", dt).put("weather_code", dc)
                        .put("temperature_2m_max", dmax).put("temperature_2m_min", dmin));
    }

    /** wttr.in j1: now, the area found, and today plus two days in 3-hour steps, all numbers as text. */
    private static JSONObject wttr(HttpUrl u) throws Exception {
        if (!"j1".equals(u.queryParameter("format"))) throw new ApiError(400, "format_j1_only");
        String name = u.pathSegments().isEmpty() ? "" : u.pathSegments().get(0).trim().toLowerCase(Locale.ROOT);
        Object[] p = place(name);
        if (p == null) throw new ApiError(404, "unknown_location");
        double lat = (Double) p[2];
        double lon = (Double) p[3];
        int offset = offsetSec(lon);
        long now = System.currentTimeMillis();
        JSONArray days = new JSONArray();
        for (int i = 0; i < 3; i++) {
            long d = localMidnightUtc(now, offset) + i * DAY;
            JSONArray hourly = new JSONArray();
            double mx = -999;
            double mn = 999;
            for (int h = 0; h < 24; h += 3) {
                double t = tempAt(lat, lon, d + h * HOUR);
                mx = Math.max(mx, t);
                mn = Math.min(mn, t);
                hourly.put(new JSONObject().put("time", String.valueOf(h * 100))
                        .put("tempC", String.valueOf(Math.round(t)))
                        .put("weatherCode", String.valueOf(wttrCode(codeAt(lat, lon, d + h * HOUR)))));
            }
            days.put(new JSONObject().put("date", local(d, offset, "yyyy-MM-dd"))
                    .put("maxtempC", String.valueOf(Math.round(mx))).put("mintempC", String.valueOf(Math.round(mn)))
                    .put("hourly", hourly));
        }
        return new JSONObject()
                .put("current_condition", new JSONArray().put(new JSONObject()
                        .put("temp_C", String.valueOf(Math.round(tempAt(lat, lon, now))))
                        .put("weatherCode", String.valueOf(wttrCode(codeAt(lat, lon, now))))))
                .put("nearest_area", new JSONArray().put(new JSONObject()
                        .put("latitude", String.valueOf(lat)).put("longitude", String.valueOf(lon))
                        .put("areaName", new JSONArray().put(new JSONObject().put("value", p[0])))))
                .put("weather", days);
    }

    private static int wttrCode(int wmo) {
        switch (wmo) {
            case 0: return 113;
            case 1: case 2: return 116;
            case 3: return 119;
            case 45: return 248;
            case 61: return 296;
            case 71: case 73: return 338;
            case 80: return 353;
            case 85: return 371;
            case 95: return 389;
            default: return 119;
        }
    }

    /** met.no compact: hourly from the current UTC hour for 9 days, with the sky of the next hour. */
    private static JSONObject metNo(HttpUrl u) throws Exception {
        double lat = num(u, "lat");
        double lon = num(u, "lon");
        long now = System.currentTimeMillis();
        long first = now - Math.floorMod(now, HOUR);
        SimpleDateFormat iso = utcFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        JSONArray ts = new JSONArray();
        for (long h = first; h < first + 9 * DAY; h += HOUR) {
            ts.put(new JSONObject().put("time", iso.format(new Date(h))).put("data", new JSONObject()
                    .put("instant", new JSONObject().put("details", new JSONObject()
                            .put("air_temperature", tempAt(lat, lon, h))))
                    .put("next_1_hours", new JSONObject().put("summary", new JSONObject()
                            .put("symbol_code", metSymbol(codeAt(lat, lon, h)))))));
        }
        return new JSONObject().put("type", "Feature")
                .put("properties", new JSONObject().put("timeseries", ts));
    }

    private static String metSymbol(int wmo) {
        switch (wmo) {
            case 0: return "clearsky_day";
            case 1: return "fair_day";
            case 2: return "partlycloudy_day";
            case 45: return "fog";
            case 61: return "rain";
            case 71: case 73: return "snow";
            case 80: return "rainshowers_day";
            case 85: return "snowshowers_day";
            case 95: return "rainandthunder";
            default: return "cloudy";
        }
    }
}
