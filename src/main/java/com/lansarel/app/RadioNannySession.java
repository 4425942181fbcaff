/*
 * Keeps process-wide Radio Nanny state in static volatile fields. This covers whether this phone
 * is the beacon or an observer, the room, the beacon's phone, the session start time, and
 * normalized phone sets for the beacon's allowed and connected observers. activateBeacon and
 * activateObserver each switch the other role off and reset the alarm flag. Their Persist variants
 * also write to RadioNannyPrefs, so the restore methods can rebuild the state after the static
 * fields have been reset. An incoming voice call goes through prepareIncomingNannyVoice, which
 * restores duty first and then uses shouldAutoAcceptVoice to decide whether to pause the monitor
 * through RadioNannyMonitorBridge.
 */
package com.lansarel.app;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Stare runtime Radio Nanny (beacon / observator). */
public final class RadioNannySession {
    private RadioNannySession() {}

    public static volatile boolean beaconActive;
    public static volatile boolean observerActive;
    /** Microfonul de monitorizare e in pauza pe durata unui apel. */
    public static volatile boolean micPausedForCall;
    public static volatile boolean uiForeground;
    /** True cand exista o alarma neconfirmata. */
    public static volatile boolean alarmNeedsAck;
    public static volatile String roomId = "";
    public static volatile String beaconPhone = "";
    /** Ora pornirii sesiunii (ms). */
    public static volatile long sessionStartedAt;
    /**
     * Normalized phones allowed to reach the beacon. Only activateBeacon fills this set, and
     * shouldAutoAcceptVoice reads it.
     */
    private static final Set<String> observers = Collections.synchronizedSet(new HashSet<String>());

    public static boolean isLive() {
        return beaconActive || observerActive;
    }

    public static void setAlarmNeedsAck(boolean needsAck) {
        alarmNeedsAck = needsAck;
    }

    private static final Set<String> connectedObservers = Collections.synchronizedSet(new HashSet<String>());

    /** Seteaza observatorii considerati conectati (telefoane normalizate). */
    public static void setConnectedObservers(Iterable<String> phones) {
        // Replaces the set rather than merging into it. A null argument leaves the set empty, and
        // entries that normalize to null or empty are skipped.
        connectedObservers.clear();
        if (phones == null) return;
        for (String p : phones) {
            String n = LansarelApi.normalizePhone(p == null ? "" : p);
            if (n != null && !n.isEmpty()) connectedObservers.add(n);
        }
    }

    public static boolean isObserverConnected(String phone) {
        String n = LansarelApi.normalizePhone(phone == null ? "" : phone);
        return n != null && !n.isEmpty() && connectedObservers.contains(n);
    }

    /** Copie sincronizata a observatorilor conectati. */
    public static List<String> copyConnectedObservers() {
        // Iterating a synchronizedSet requires holding its lock, so the copy is made inside the
        // block.
        synchronized (connectedObservers) {
            return new ArrayList<String>(connectedObservers);
        }
    }

    public static void activateBeacon(
        String roomId, String beaconPhone, Iterable<String> observerPhones) {
        RadioNannySession.roomId = roomId == null ? "" : roomId;
        RadioNannySession.beaconPhone = beaconPhone == null ? "" : beaconPhone;
        beaconActive = true;
        observerActive = false;
        micPausedForCall = false;
        alarmNeedsAck = false;
        // An existing start time is kept, so reactivating or restoring within a session does not
        // restart its clock; only clear() zeroes it.
        if (sessionStartedAt <= 0L) sessionStartedAt = System.currentTimeMillis();
        observers.clear();
        connectedObservers.clear();
        if (observerPhones != null) {
            for (String p : observerPhones) {
                String n = LansarelApi.normalizePhone(p == null ? "" : p);
                if (n != null && !n.isEmpty()) observers.add(n);
            }
        }
    }

    /** Activeaza si salveaza duty beacon in SharedPreferences. */
    public static void activateBeaconPersist(
        Context ctx, String roomId, String beaconPhone, Iterable<String> observerPhones) {
        activateBeacon(roomId, beaconPhone, observerPhones);
        if (ctx == null) return;
        // Stores the raw non-empty phones rather than normalized ones; activateBeacon normalizes
        // them again when they are restored.
        List<String> obs = new ArrayList<String>();
        if (observerPhones != null) {
            for (String p : observerPhones) {
                if (!TextUtils.isEmpty(p)) obs.add(p);
            }
        }
        RadioNannyPrefs.saveBeaconLink(ctx, roomId, beaconPhone, obs);
        RadioNannyPrefs.saveSessionStartedAt(ctx, sessionStartedAt);
    }

    public static void activateObserver(String roomId, String beaconPhone) {
        RadioNannySession.roomId = roomId == null ? "" : roomId;
        RadioNannySession.beaconPhone = beaconPhone == null ? "" : beaconPhone;
        observerActive = true;
        beaconActive = false;
        observers.clear();
        connectedObservers.clear();
        alarmNeedsAck = false;
        // Unlike activateBeacon, this leaves micPausedForCall as it was.
        if (sessionStartedAt <= 0L) sessionStartedAt = System.currentTimeMillis();
    }

    public static void activateObserverPersist(Context ctx, String roomId, String beaconPhone) {
        activateObserver(roomId, beaconPhone);
        if (ctx == null) return;
        RadioNannyPrefs.saveObserverLink(ctx, roomId, beaconPhone);
        RadioNannyPrefs.saveSessionStartedAt(ctx, sessionStartedAt);
    }

    /** Seteaza ora pornirii sesiunii (persistă în prefs). */
    public static void setSessionStartedAt(long whenMs, Context ctx) {
        // A non-positive value keeps the current start time, and the time is persisted only once a
        // positive value is known.
        if (whenMs > 0) sessionStartedAt = whenMs;
        if (ctx != null && sessionStartedAt > 0) {
            RadioNannyPrefs.saveSessionStartedAt(ctx, sessionStartedAt);
        }
    }

    public static void clear() {
        beaconActive = false;
        observerActive = false;
        micPausedForCall = false;
        uiForeground = false;
        alarmNeedsAck = false;
        roomId = "";
        beaconPhone = "";
        sessionStartedAt = 0L;
        observers.clear();
        connectedObservers.clear();
    }

    public static void requestMicPauseForCall() {
        micPausedForCall = true;
    }

    public static void clearMicPauseForCall() {
        micPausedForCall = false;
    }

    /**
     * Restaureaza flag-urile runtime (duty beacon sau observator) din prefs
     * cand acestea s-au pierdut.
     */
    public static boolean restoreDutyFromPrefs(Context ctx) {
        // Beacon duty takes precedence over the observer link when both are saved. A saved
        // positive start time then replaces the one activate may have set to the current time.
        if (isLive()) return true;
        if (ctx == null) return false;
        long ts = RadioNannyPrefs.loadSessionStartedAt(ctx);
        if (restoreBeaconDutyFromPrefs(ctx)) {
            if (ts > 0) sessionStartedAt = ts;
            return true;
        }
        String room = RadioNannyPrefs.loadObserverRoom(ctx);
        String beacon = RadioNannyPrefs.loadObserverBeacon(ctx);
        if (TextUtils.isEmpty(room)) return false;
        activateObserver(room, beacon);
        if (ts > 0) sessionStartedAt = ts;
        return true;
    }

    public static boolean restoreBeaconDutyFromPrefs(Context ctx) {
        if (beaconActive) return true;
        if (ctx == null) return false;
        String room = RadioNannyPrefs.loadBeaconRoom(ctx);
        String self = RadioNannyPrefs.loadBeaconSelf(ctx);
        List<String> obs = RadioNannyPrefs.loadBeaconObservers(ctx);
        // Restores only when a room and at least one observer were saved and the saved beacon
        // phone, once normalized, equals the phone from SessionPrefs. This way a different account
        // on the device does not inherit the duty.
        if (TextUtils.isEmpty(room) || obs.isEmpty()) return false;
        String myPhone = LansarelApi.normalizePhone(SessionPrefs.getPhone(ctx));
        String selfNorm = LansarelApi.normalizePhone(self == null ? "" : self);
        if (myPhone == null || selfNorm == null || !myPhone.equals(selfNorm)) return false;
        activateBeacon(room, self, obs);
        return true;
    }

    /** Pregateste apelul vocal de intrare: restaureaza duty-ul si pune monitorul in pauza daca apelul e auto-acceptat. */
    public static void prepareIncomingNannyVoice(Context ctx, String fromPhone) {
        // The caller-specific restore runs first, and the general restore then covers a caller
        // outside the saved list. Both return immediately once the beacon is active.
        restoreBeaconIfNeeded(ctx, fromPhone);
        restoreBeaconDutyFromPrefs(ctx);
        // The monitor is paused only when the call will be auto-accepted; otherwise the flag and
        // the activity stay as they are.
        if (!shouldAutoAcceptVoice(fromPhone)) return;
        requestMicPauseForCall();
        RadioNannyMonitorBridge.pauseMonitorForCall();
    }

    public static boolean restoreBeaconIfNeeded(Context ctx, String fromPhone) {
        if (beaconActive) return true;
        if (ctx == null) return false;
        String room = RadioNannyPrefs.loadBeaconRoom(ctx);
        String self = RadioNannyPrefs.loadBeaconSelf(ctx);
        List<String> obs = RadioNannyPrefs.loadBeaconObservers(ctx);
        if (TextUtils.isEmpty(room) || obs.isEmpty()) return false;
        String myPhone = LansarelApi.normalizePhone(SessionPrefs.getPhone(ctx));
        String selfNorm = LansarelApi.normalizePhone(self == null ? "" : self);
        if (myPhone == null || selfNorm == null || !myPhone.equals(selfNorm)) return false;
        // Beyond the checks in restoreBeaconDutyFromPrefs, this also requires the caller to be one
        // of the saved observers, comparing the normalized forms of both numbers.
        String fromNorm = LansarelApi.normalizePhone(fromPhone == null ? "" : fromPhone);
        if (fromNorm == null || fromNorm.isEmpty()) return false;
        boolean fromObs = false;
        for (String o : obs) {
            if (fromNorm.equals(LansarelApi.normalizePhone(o))) {
                fromObs = true;
                break;
            }
        }
        if (!fromObs) return false;
        activateBeacon(room, self, obs);
        return true;
    }

    /**
     * Radio Nanny: beacon accepta de pe orice telefon observator din set;
     * observer accepta DOAR daca apeleaza beaconul.
     */
    public static boolean shouldAutoAcceptVoice(String fromPhone) {
        // Both numbers are compared in their normalized forms. When neither role is active, or the
        // caller normalizes to empty, nothing is auto-accepted.
        String n = LansarelApi.normalizePhone(fromPhone == null ? "" : fromPhone);
        if (n == null || n.isEmpty()) return false;
        if (beaconActive && observers.contains(n)) return true;
        if (observerActive) {
            String b = LansarelApi.normalizePhone(beaconPhone == null ? "" : beaconPhone);
            return b != null && b.equals(n);
        }
        return false;
    }
}
