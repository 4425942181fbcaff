/*
 * Runs a timed tap-the-star round: stars appear at random spots in a frame, each tap adds points,
 * and a one-second countdown ends the round. All timers run on one main-thread Handler, so
 * stopLoops can cancel spawning, ticking, star expiry and a pending networked start in a single
 * call. Offline, the Start button begins a round at once. In a room it only asks the server, and
 * the round begins when a stars_go message arrives, at the time that message names. The playing
 * flag and the roundId counter make late callbacks from a stopped or replaced round do nothing.
 */
package com.lansarel.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Random;

import org.json.JSONObject;

public class GameStarsActivity extends AppCompatActivity implements GameNetworkHelper.MessageCallback {

    /**
     * A spawn every 750 ms over a 30 s round gives about 40 stars. Each lives 1300 ms unless
     * tapped, which is less than two spawn intervals, so at most two are on screen at once.
     */
    private static final long SPAWN_MS = 750;
    private static final long STAR_LIFE_MS = 1300;
    private static final int ROUND_SECONDS = 30;

    /**
     * Every loop, star expiry and delayed start is posted here, so
     * removeCallbacksAndMessages(null) clears all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    private FrameLayout field;
    private TextView scoreView;
    private TextView timeView;
    private TextView modeLine;
    private GameNetworkHelper net;

    private int score;
    private int timeLeft;
    private boolean playing;
    /**
     * Bumped on each round start; the deferred start compares its captured value with this one to
     * detect that a newer round has begun.
     */
    private int roundId;

    private Runnable spawnLoop;
    private Runnable tickLoop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_stars);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        field = findViewById(R.id.stars_field);
        scoreView = findViewById(R.id.stars_score);
        timeView = findViewById(R.id.stars_time);
        modeLine = findViewById(R.id.stars_mode);
        int pm = GamesExtras.getPlayerMode(getIntent());
        modeLine.setText(getString(R.string.game_mode_line,
                GamesExtras.modeShortLabel(this, pm)));

        net = new GameNetworkHelper(this, "stars", this);
        net.bind(R.id.game_net_btn, R.id.game_net_status, R.id.btn_game_invite, R.id.game_players_row);
        GamesExtras.handleJoinIntent(getIntent(), net);

        Button start = findViewById(R.id.stars_btn_start);
        start.setOnClickListener(v -> onStartClicked());

        updateHud();
    }

    /**
     * In a room no local round starts: the request, with a 3000 ms delay, goes to the server and
     * play waits for the stars_go reply. The empty catch only absorbs the JSONException that put
     * can throw.
     */
    private void onStartClicked() {
        if (net != null && net.isInRoom()) {
            JSONObject o = new JSONObject();
            try {
                o.put("type", "stars_start");
                o.put("delayMs", 3000);
            } catch (Exception ignored) {
            }
            net.send(o);
            Toast.makeText(this, R.string.game_stars_net_wait, Toast.LENGTH_SHORT).show();
            return;
        }
        startRoundDuration(ROUND_SECONDS);
    }

    @Override
    public void onGameServerMessage(JSONObject msg) {
        if (!"stars_go".equals(msg.optString("type", ""))) {
            return;
        }
        // A missing startAt means start now, and a missing durationSec falls back to 30. If
        // startAt is 2500 ms ahead, the start is posted with a 2500 ms delay; a time already past
        // clamps to 0.
        long startAt = msg.optLong("startAt", System.currentTimeMillis());
        int dur = msg.optInt("durationSec", ROUND_SECONDS);
        long wait = Math.max(0, startAt - System.currentTimeMillis());
        // Posted on the shared handler, so stopLoops or onDestroy cancels a start that is still
        // waiting.
        handler.postDelayed(() -> startRoundDuration(dur), wait);
    }

    private void updateHud() {
        scoreView.setText(getString(R.string.game_stars_score_val, score));
        timeView.setText(getString(R.string.game_stars_time_val, timeLeft));
    }

    /**
     * Clears every pending callback on the handler, not just the two loops, including star expiry
     * timers and a waiting networked start.
     */
    private void stopLoops() {
        playing = false;
        handler.removeCallbacksAndMessages(null);
        spawnLoop = null;
        tickLoop = null;
    }

    private void startRoundDuration(int durationSec) {
        // Cancels the previous round's timers first so two spawn or tick loops never run together.
        stopLoops();
        field.removeAllViews();
        score = 0;
        timeLeft = durationSec;
        playing = true;
        final int thisRound = ++roundId;
        updateHud();

        // Deferred so the field has been laid out and getWidth and getHeight are non-zero.
        // field.post does not go through this handler, so stopLoops cannot cancel it; the playing
        // and round checks drop the start if the round was stopped or restarted meanwhile.
        field.post(() -> {
            if (!playing || thisRound != roundId) {
                return;
            }
            // The first star appears at once, then one every 750 ms. The loop stops itself once
            // time is up or play has stopped.
            spawnLoop = new Runnable() {
                @Override
                public void run() {
                    if (!playing || timeLeft <= 0) {
                        return;
                    }
                    spawnStar();
                    handler.postDelayed(this, SPAWN_MS);
                }
            };
            // The first tick comes 1000 ms after the start; with 30 seconds, the 30th tick reaches
            // 0 and calls endRound instead of rescheduling.
            tickLoop = new Runnable() {
                @Override
                public void run() {
                    if (!playing) {
                        return;
                    }
                    timeLeft--;
                    updateHud();
                    if (timeLeft <= 0) {
                        endRound();
                        return;
                    }
                    handler.postDelayed(this, 1000);
                }
            };
            handler.post(spawnLoop);
            handler.postDelayed(tickLoop, 1000);
        });
    }

    /**
     * Converts dp to pixels, truncating the fraction; at density 2.0, dp(44) is 88 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private void spawnStar() {
        int w = field.getWidth();
        int h = field.getHeight();
        // Skips the spawn until the field is at least 60 dp in both directions, which also keeps
        // the margin bounds below positive for a 44 dp star.
        if (w < dp(60) || h < dp(60)) {
            return;
        }
        int starSize = dp(44);
        Button star = new Button(this);
        star.setText("★");
        star.setTextSize(26);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(starSize, starSize);
        // Margins fall in [0, w - starSize), so the star fits inside the field; with w 720 and
        // starSize 88 the left margin is 0 to 631. Math.max(1, …) keeps nextInt's bound positive.
        lp.leftMargin = random.nextInt(Math.max(1, w - starSize));
        lp.topMargin = random.nextInt(Math.max(1, h - starSize));
        lp.gravity = Gravity.TOP | Gravity.START;
        star.setLayoutParams(lp);
        star.setPadding(0, 0, 0, 0);
        // Each tap scores 2 and removes the star; taps after the round has ended are ignored.
        star.setOnClickListener(v -> {
            if (!playing) {
                return;
            }
            score += 2;
            updateHud();
            field.removeView(star);
        });
        field.addView(star);
        // Checks the parent so a star that was already tapped or cleared is skipped.
        handler.postDelayed(() -> {
            if (star.getParent() == field) {
                field.removeView(star);
            }
        }, STAR_LIFE_MS);
    }

    /**
     * score is not reset here, so the HUD keeps the final value until the next round starts. In a
     * room the result is also sent as stars_report.
     */
    private void endRound() {
        playing = false;
        stopLoops();
        field.removeAllViews();
        if (net != null && net.isInRoom()) {
            JSONObject o = new JSONObject();
            try {
                o.put("type", "stars_report");
                o.put("score", score);
            } catch (Exception ignored) {
            }
            net.send(o);
        }
        Toast.makeText(this, getString(R.string.game_stars_over, score), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the contacts avatar refresh calls back, the player strip avatars are redrawn.
        ContactsAvatarLoader.refreshAsync(this, () -> {
            if (net != null) {
                net.refreshPlayerStripAvatars();
            }
        });
    }

    @Override
    protected void onDestroy() {
        stopLoops();
        handler.removeCallbacksAndMessages(null);
        if (net != null) {
            net.onDestroy();
        }
        super.onDestroy();
    }
}
