/*
 * Keeps a two-team score counter. Offline, the +A, +B and reset buttons change the local counters
 * directly. In a room they only send team_delta or team_reset to the server, and the counters
 * change when a team_state message arrives, so every player sees the server's totals.
 */
package com.lansarel.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;

public class GameTeamActivity extends AppCompatActivity implements GameNetworkHelper.MessageCallback {

    private TextView tvA;
    private TextView tvB;
    private TextView modeLine;
    private GameNetworkHelper net;
    /**
     * In a room these hold only a display copy; the totals come from team_state.
     */
    private int scoreA;
    private int scoreB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_team);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        tvA = findViewById(R.id.team_score_a);
        tvB = findViewById(R.id.team_score_b);
        modeLine = findViewById(R.id.team_mode);
        int pm = GamesExtras.getPlayerMode(getIntent());
        modeLine.setText(getString(R.string.game_team_mode_hint,
                GamesExtras.modeShortLabel(this, pm)));

        net = new GameNetworkHelper(this, "team", this);
        net.bind(R.id.game_net_btn, R.id.game_net_status, R.id.btn_game_invite, R.id.game_players_row);
        GamesExtras.handleJoinIntent(getIntent(), net);

        Button plusA = findViewById(R.id.team_btn_a);
        Button plusB = findViewById(R.id.team_btn_b);
        plusA.setOnClickListener(v -> addDelta("A"));
        plusB.setOnClickListener(v -> addDelta("B"));
        findViewById(R.id.team_btn_reset).setOnClickListener(v -> resetScores());

        bindScores();
    }

    /**
     * Any side other than "A" counts for team B. In a room the local score is left alone, and the
     * shown value waits for the server's team_state reply.
     */
    private void addDelta(String side) {
        if (net != null && net.isInRoom()) {
            JSONObject o = new JSONObject();
            try {
                o.put("type", "team_delta");
                o.put("side", side);
                o.put("delta", 1);
            } catch (Exception ignored) {
            }
            net.send(o);
            return;
        }
        if ("A".equals(side)) {
            scoreA++;
        } else {
            scoreB++;
        }
        bindScores();
    }

    /**
     * The confirmation toast only shows offline; in a room the reset appears through the next
     * team_state message.
     */
    private void resetScores() {
        if (net != null && net.isInRoom()) {
            JSONObject o = new JSONObject();
            try {
                o.put("type", "team_reset");
            } catch (Exception ignored) {
            }
            net.send(o);
            return;
        }
        scoreA = 0;
        scoreB = 0;
        bindScores();
        Toast.makeText(this, R.string.game_team_reset_done, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onGameServerMessage(JSONObject msg) {
        if (!"team_state".equals(msg.optString("type", ""))) {
            return;
        }
        // Each count falls back to its current value when missing, so a message that carries only
        // "A" leaves B unchanged; a message without a team object changes nothing.
        JSONObject t = msg.optJSONObject("team");
        if (t != null) {
            scoreA = t.optInt("A", scoreA);
            scoreB = t.optInt("B", scoreB);
            bindScores();
        }
    }

    private void bindScores() {
        tvA.setText(String.valueOf(scoreA));
        tvB.setText(String.valueOf(scoreB));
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
        if (net != null) {
            net.onDestroy();
        }
        super.onDestroy();
    }
}
