package com.lansarel.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Рация в фоне: опрашивает комнату, по очереди проигрывает новые клипы других участников и
 * звонит (WalkieBoostHelper.setRing), пока кто-то из них вызывает. Комната и флаги "звук везде"
 * и "усиление" хранятся в настройках рации, так что после перезапуска приложения или устройства
 * прослушивание возобновляется (resumeIfNeeded).
 */
public final class WalkieListenService extends Service {

    private static final String PREFS = "lansarel_walkie";
    private static final String K_EVERYWHERE = "sound_everywhere";
    private static final String K_BOOST = "boost_forced";
    private static final String K_LISTEN_ROOM = "listen_room";
    private static final String EXTRA_TOKEN = "token";
    private static final String EXTRA_ROOM = "room";
    private static final int NOTIF_ID = 8832;
    private static final long POLL_MS = 1400L;
    private static final long POLL_MS_CELLULAR = 7000L;

    /** Экран рации на виду (его выставляет WalkieTalkieActivity). */
    public static volatile boolean activityVisible;

    private static volatile WalkieListenService instance;
    /** Клипы, уже известные (проигранные или бывшие до входа), по id. */
    private static final Set<String> SEEN = new HashSet<>();
    /** Полные адреса клипов в очереди на проигрывание. */
    private static final LinkedList<String> QUEUE = new LinkedList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String token = "";
    private String room = "";
    private String me = "";
    private boolean firstPoll = true;
    private boolean ringing;
    private boolean playing;
    private MediaPlayer player;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (instance != WalkieListenService.this || TextUtils.isEmpty(room)) return;
            final String r = room;
            try {
                io.execute(() -> pollOnce(r));
            } catch (RejectedExecutionException ignored) {
                return;
            }
            main.postDelayed(this, LansarelApi.shouldPreferPublicApiBase(WalkieListenService.this)
                    ? POLL_MS_CELLULAR : POLL_MS);
        }
    };

    public static void setSoundEverywhere(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(K_EVERYWHERE, on).apply();
    }

    public static boolean isSoundEverywhere(Context ctx) {
        return prefs(ctx).getBoolean(K_EVERYWHERE, false);
    }

    public static void setBoostForced(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(K_BOOST, on).apply();
    }

    public static boolean isBoostForced(Context ctx) {
        return prefs(ctx).getBoolean(K_BOOST, false);
    }

    /** Начинает (или переводит на room) прослушивание. Без комнаты ничего не делает. */
    public static void start(Context ctx, String token, String room) {
        if (ctx == null || TextUtils.isEmpty(room)) return;
        Context app = ctx.getApplicationContext();
        prefs(app).edit().putString(K_LISTEN_ROOM, room.trim()).apply();
        Intent i = new Intent(app, WalkieListenService.class)
                .putExtra(EXTRA_TOKEN, token != null ? token : "")
                .putExtra(EXTRA_ROOM, room.trim());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(i);
            } else {
                app.startService(i);
            }
        } catch (Exception ignored) {
        }
    }

    /** Останавливает прослушивание; после перезапуска оно не возобновится. */
    public static void stop(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        prefs(app).edit().remove(K_LISTEN_ROOM).apply();
        synchronized (QUEUE) {
            QUEUE.clear();
        }
        app.stopService(new Intent(app, WalkieListenService.class));
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /** Клипы, бывшие в комнате до входа: их не проигрывать. */
    public static void noteExisting(JSONArray clips) {
        if (clips == null) return;
        synchronized (SEEN) {
            for (int i = 0; i < clips.length(); i++) {
                JSONObject c = clips.optJSONObject(i);
                String id = c != null ? c.optString("id", "") : "";
                if (!id.isEmpty()) SEEN.add(id);
            }
        }
    }

    /** Ставит клип (путь сервера или адрес) в очередь проигрывания. */
    public static void enqueueClip(Context ctx, String url) {
        if (ctx == null || TextUtils.isEmpty(url)) return;
        synchronized (QUEUE) {
            QUEUE.add(LansarelApi.absoluteUrl(ctx, url));
        }
        WalkieListenService s = instance;
        if (s != null) s.main.post(s::playNext);
    }

    /** После запуска приложения или устройства: продолжает прослушивание, если оно было включено. */
    public static void resumeIfNeeded(Context ctx) {
        if (ctx == null || isRunning()) return;
        String room = prefs(ctx).getString(K_LISTEN_ROOM, "");
        String token = SessionPrefs.getToken(ctx);
        if (TextUtils.isEmpty(room) || TextUtils.isEmpty(token)) return;
        if (!isSoundEverywhere(ctx) && !isBoostForced(ctx)) return;
        start(ctx, token, room);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        me = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
        if (me == null) me = "";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String t = intent != null ? intent.getStringExtra(EXTRA_TOKEN) : null;
        String r = intent != null ? intent.getStringExtra(EXTRA_ROOM) : null;
        if (TextUtils.isEmpty(t)) t = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(r)) r = prefs(this).getString(K_LISTEN_ROOM, "");
        startForeground(NOTIF_ID, buildNotification(r));
        if (TextUtils.isEmpty(r) || TextUtils.isEmpty(t)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        token = t;
        if (!r.equals(room)) {
            room = r;
            firstPoll = true;
        }
        main.removeCallbacks(poll);
        main.post(poll);
        playNext();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        main.removeCallbacks(poll);
        io.shutdownNow();
        if (ringing) WalkieBoostHelper.setRing(this, false);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void pollOnce(String r) {
        JSONObject state;
        try {
            state = LansarelApi.fetchWalkieRoom(this, token, r);
        } catch (Exception e) {
            String msg = e.getMessage();
            if ("kicked".equals(msg) || "not_member".equals(msg)) {
                main.post(() -> {
                    setBoostForced(this, false);
                    stop(this);
                });
            }
            return;
        }
        main.post(() -> {
            if (instance != this || !r.equals(room)) return;
            applyRoom(state);
        });
    }

    private void applyRoom(JSONObject state) {
        JSONArray clips = state.optJSONArray("clips");
        if (firstPoll) {
            noteExisting(clips);
        } else if (clips != null) {
            boolean audible = activityVisible || isSoundEverywhere(this) || isBoostForced(this);
            for (int i = 0; i < clips.length(); i++) {
                JSONObject c = clips.optJSONObject(i);
                String id = c != null ? c.optString("id", "") : "";
                boolean fresh;
                synchronized (SEEN) {
                    fresh = !id.isEmpty() && SEEN.add(id);
                }
                if (!fresh || !audible) continue;
                String from = LansarelApi.normalizePhone(c.optString("from", ""));
                if (!me.isEmpty() && me.equals(from)) continue;
                String url = c.optString("mediaUrl", "");
                if (!url.isEmpty()) {
                    synchronized (QUEUE) {
                        QUEUE.add(LansarelApi.absoluteUrl(this, url));
                    }
                }
            }
        }
        firstPoll = false;
        boolean peerCalling = false;
        JSONArray members = state.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m == null || !m.optBoolean("calling", false)) continue;
            String ph = LansarelApi.normalizePhone(m.optString("phone", ""));
            if (m.optBoolean("self", false) || (!me.isEmpty() && me.equals(ph))) continue;
            peerCalling = true;
        }
        if (peerCalling != ringing) {
            ringing = peerCalling;
            WalkieBoostHelper.setRing(this, peerCalling);
        }
        playNext();
    }

    private void playNext() {
        if (playing) return;
        String url;
        synchronized (QUEUE) {
            url = QUEUE.poll();
        }
        if (url == null) return;
        playing = true;
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setMode(AudioManager.MODE_NORMAL);
                am.setSpeakerphoneOn(true);
            }
            releasePlayer();
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(url);
            player.setOnCompletionListener(mp -> {
                playing = false;
                playNext();
            });
            player.setOnErrorListener((mp, what, extra) -> {
                playing = false;
                playNext();
                return true;
            });
            player.prepareAsync();
            player.setOnPreparedListener(MediaPlayer::start);
        } catch (Exception e) {
            playing = false;
            playNext();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
    }

    private Notification buildNotification(String r) {
        LansarelForegroundService.ensureNotificationChannels(this);
        Intent ui = new Intent(this, WalkieTalkieActivity.class)
                .putExtra(WalkieTalkieActivity.EXTRA_ROOM_ID, r)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, NOTIF_ID, ui,
                LansarelUi.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        return new NotificationCompat.Builder(this, LansarelForegroundService.CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_lansarel_launcher)
                .setContentTitle(getString(R.string.walkie_listen_notif))
                .setContentText(getString(R.string.walkie_listen_notif_body))
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
