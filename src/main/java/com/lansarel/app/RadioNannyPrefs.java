/*
 * Persists Radio Nanny setup and links in one private SharedPreferences file, under separate key
 * groups. One group holds the setup form (observers, beacon phone, threshold), one the observer
 * link (room and beacon), one the beacon duty link (room, own phone, observer list), and one key
 * the session start time. Phone lists are stored as JSON array strings with empty entries dropped.
 * Loaders fall back to an empty string, an empty list, zero or the default threshold when a key is
 * missing. Writes use apply(), so the disk write is asynchronous, but later reads in the same
 * process already see the new values.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Radio Nanny setup (lista telefoane + beacon + threshold) salvat local
 * intre sesiuni.
 */
public final class RadioNannyPrefs {
  private static final String SP = "lansarel_radio_nanny_setup";

  private RadioNannyPrefs() {
  }

  /**
   * Result of load(). The threshold starts at 35 and the observers list is never null.
   */
  public static final class Saved {
    public final List<String> observers = new ArrayList<>();
    public String beaconPhone;
    public int threshold = 35;
  }

  /**
   * Overwrites the three setup keys together. Here observers must be non-null, unlike in
   * saveBeaconLink, while a null beacon phone is stored as an empty string.
   */
  public static void save(Context ctx, List<String> observers, String beaconPhone, int threshold) {
    SharedPreferences sp = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    JSONArray arr = new JSONArray();
    for (String s : observers) {
      if (!TextUtils.isEmpty(s)) arr.put(s);
    }
    sp.edit()
        .putString("observers", arr.toString())
        .putString("beacon", beaconPhone == null ? "" : beaconPhone)
        .putInt("threshold", threshold)
        .apply();
  }

  /** Ultima camera observator + telefon beacon. */
  public static void saveObserverLink(Context ctx, String roomId, String beaconPhone) {
    // A null room or beacon is stored as an empty string. loadObserverRoom then returns it, and
    // RadioNannySession treats an empty room as no observer link.
    ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
        .putString("obs_room", roomId == null ? "" : roomId)
        .putString("obs_beacon", beaconPhone == null ? "" : beaconPhone)
        .apply();
  }

  /** Duty beacon salvat local — permite restaurarea duty-ului beacon. */
  public static void saveBeaconLink(
      Context ctx,
      String roomId,
      String beaconPhone,
      List<String> observers) {
    // A null observer list is accepted and saved as an empty JSON array. RadioNannySession will
    // then refuse to restore beacon duty.
    JSONArray arr = new JSONArray();
    if (observers != null) {
      for (String s : observers) {
        if (!TextUtils.isEmpty(s)) arr.put(s);
      }
    }
    ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
        .putString("beacon_duty_room", roomId == null ? "" : roomId)
        .putString("beacon_duty_self", beaconPhone == null ? "" : beaconPhone)
        .putString("beacon_duty_obs", arr.toString())
        .apply();
  }

  /**
   * Removes only the three duty keys. The setup form, the observer link and the session start time
   * stay in place.
   */
  public static void clearBeaconLink(Context ctx) {
    ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
        .remove("beacon_duty_room")
        .remove("beacon_duty_self")
        .remove("beacon_duty_obs")
        .apply();
  }

  public static void clearObserverLink(Context ctx) {
    ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
        .remove("obs_room")
        .remove("obs_beacon")
        .apply();
  }

  /** Ora pornirii sesiunii (ms). */
  public static void saveSessionStartedAt(Context ctx, long startedAtMs) {
    ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
        .putLong("session_started_at", startedAtMs)
        .apply();
  }

  /**
   * Returns 0 when no start time was saved; RadioNannySession only applies a positive value.
   */
  public static long loadSessionStartedAt(Context ctx) {
    return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
        .getLong("session_started_at", 0L);
  }

  public static void clearSessionStartedAt(Context ctx) {
    ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
        .remove("session_started_at")
        .apply();
  }

  public static String loadBeaconRoom(Context ctx) {
    return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("beacon_duty_room", "");
  }

  public static String loadBeaconSelf(Context ctx) {
    return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("beacon_duty_self", "");
  }

  /**
   * If the stored string is not valid JSON, the exception is swallowed and an empty list is
   * returned instead of throwing.
   */
  public static List<String> loadBeaconObservers(Context ctx) {
    List<String> list = new ArrayList<>();
    try {
      JSONArray arr = new JSONArray(
          ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("beacon_duty_obs", "[]"));
      for (int i = 0; i < arr.length(); i++) {
        String s = arr.optString(i, "");
        if (!TextUtils.isEmpty(s)) list.add(s);
      }
    } catch (Exception ignored) {
    }
    return list;
  }

  public static String loadObserverBeacon(Context ctx) {
    return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("obs_beacon", "");
  }

  public static String loadObserverRoom(Context ctx) {
    return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("obs_room", "");
  }

  public static Saved load(Context ctx) {
    Saved out = new Saved();
    SharedPreferences sp = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    // Clamps the stored threshold into 5..90; for example, a saved 120 loads as 90 and a saved 0
    // loads as 5. This is the same range the chart view enforces.
    out.threshold = Math.max(5, Math.min(90, sp.getInt("threshold", 35)));
    out.beaconPhone = sp.getString("beacon", "");
    try {
      // A missing key parses as an empty array, so observers stays empty.
      JSONArray arr = new JSONArray(sp.getString("observers", "[]"));
      for (int i = 0; i < arr.length(); i++) {
        String s = arr.optString(i, "");
        if (!TextUtils.isEmpty(s)) out.observers.add(s);
      }
    } catch (Exception ignored) {
    }
    return out;
  }
}
