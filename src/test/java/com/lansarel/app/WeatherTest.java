package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Weather against the stand-in's weather proxy. The services the helper names are sent to a closed
 * loopback port as their https proxy, so each direct try fails at once and never leaves the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeatherTest extends ChatTestBase {

    @Before
    public void noOutsideHosts() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        // The helper stops asking the backend for the rest of the process once every proxy failed
        // (an unknown place does that); each test is a fresh start of the app.
        java.lang.reflect.Field f = LansarelWeatherHelper.class.getDeclaredField("weatherProxySkipped");
        f.setAccessible(true);
        f.setBoolean(null, false);
    }

    @After
    public void restore() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private void city(String city) {
        ProfileDetailsPrefs.save(ctx, city, "", "", Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    private WeatherActivity open(String city) {
        city(city);
        return Robolectric.buildActivity(WeatherActivity.class).setup().get();
    }

    /** The next started activity of that class (others started on the way are skipped). */
    private Intent started(Activity from, Class<?> cls) {
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
            if (cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private static String text(WeatherActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void forecastPastWeekAndHeatingNotificationOncePerDay() throws Exception {
        UiSettingsPrefs.setHeating5DayNotify(ctx, true);
        WeatherActivity a = open("Диксон");
        waitUntil(() -> text(a, R.id.weather_detail_city).equals("Диксон, Красноярский край"));
        assertTrue(text(a, R.id.weather_detail_now).contains("°C · "));
        assertEquals(7, text(a, R.id.weather_future_text).split("\n").length);
        assertEquals(8, ((LinearLayout) a.findViewById(R.id.weather_past_day_means)).getChildCount());
        assertEquals(3, ((LinearLayout) a.findViewById(R.id.weather_past_summary_row)).getChildCount());
        assertEquals("open_meteo", WeatherPrefs.getLastOk(ctx));
        // The polar station stays below +8° in every season of the stand-in's model.
        assertEquals(View.VISIBLE, a.findViewById(R.id.weather_heating_msg).getVisibility());
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("lansarel_alert_sdk31", n.getChannelId());

        a.findViewById(R.id.weather_past_tab_24h).performClick();
        assertEquals(1f, a.findViewById(R.id.weather_past_tab_24h).getAlpha(), 0f);
        assertEquals(View.GONE, a.findViewById(R.id.weather_past_cells_scroll).getVisibility());

        WeatherActivity again = open("Диксон");
        waitUntil(() -> text(again, R.id.weather_detail_city).equals("Диксон, Красноярский край"));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void mainScreenBadgeShowsTheTemperatureAndOpensTheWeather() throws Exception {
        city("Казань");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView temp = m.findViewById(R.id.btn_main_weather_temp);
        waitUntil(() -> temp.getVisibility() == View.VISIBLE);
        String t = temp.getText().toString();
        assertTrue(t, t.matches("-?\\d+°"));
        m.findViewById(R.id.btn_main_weather).performClick();
        WeatherActivity w = Robolectric.buildActivity(WeatherActivity.class, started(m, WeatherActivity.class)).setup().get();
        waitUntil(() -> text(w, R.id.weather_detail_city).equals("Казань, Татарстан"));
        String icon = ((TextView) m.findViewById(R.id.btn_main_weather_icon)).getText().toString();
        assertTrue(text(w, R.id.weather_detail_now).startsWith(icon + " " + t + "C · "));
    }

    @Test
    public void chosenSourceArchiveAndMetNoIsUsedAndShown() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_settings_weather).performClick();
        WeatherSettingsActivity s = Robolectric.buildActivity(WeatherSettingsActivity.class,
                started(settings, WeatherSettingsActivity.class)).setup().get();
        ((RadioButton) s.findViewById(R.id.weather_provider_archive_metno)).setChecked(true);
        assertEquals(WeatherPrefs.PROVIDER_ARCHIVE_METNO, WeatherPrefs.getPreferred(ctx));

        WeatherActivity a = open("Казань");
        waitUntil(() -> text(a, R.id.weather_detail_city).equals("Казань, Татарстан"));
        assertEquals("archive_metno", WeatherPrefs.getLastOk(ctx));
        assertTrue(text(a, R.id.weather_future_text).split("\n").length >= 5);
        assertEquals(8, ((LinearLayout) a.findViewById(R.id.weather_past_day_means)).getChildCount());

        s = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        assertEquals(s.getString(R.string.weather_settings_active_fmt,
                s.getString(R.string.weather_provider_archive_metno), s.getString(R.string.weather_provider_archive_metno)),
                ((TextView) s.findViewById(R.id.weather_settings_active)).getText().toString());
    }

    @Test
    public void unknownPlaceShowsTheErrorAndNoCityAsksForOne() throws Exception {
        WeatherActivity a = open("Нигдеград");
        waitUntil(() -> text(a, R.id.weather_detail_city).equals(a.getString(R.string.games_weather_error)));
        WeatherActivity b = open(" ");
        assertEquals(b.getString(R.string.games_weather_need_city), text(b, R.id.weather_detail_city));
    }
}
