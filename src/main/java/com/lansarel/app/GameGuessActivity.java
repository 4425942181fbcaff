/*
 * Runs a guess-a-number game from 1 to 100, either on the device or through a game server room.
 * Each input path — a button tap, the keyboard action, or the restart button — goes through
 * tryGuess or requestNewGame. Each of these sends a JSON message when the helper reports a room,
 * and otherwise updates the local secret and attempt count. In room mode the screen changes only
 * in onGameServerMessage, which renders the begin, hint and win messages. onResume refreshes the
 * player strip avatars, and onDestroy releases the network helper.
 */
package com.lansarel.app;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Random;

import org.json.JSONObject;

/**
 * Number guessing game: played through the game server when in a room, locally otherwise.
 */
public class GameGuessActivity extends AppCompatActivity
        implements GameNetworkHelper.MessageCallback {

    private final Random random = new Random();
    private GameNetworkHelper net;
    private TextView logView;
    private TextView statusView;
    private TextView modeLine;
    private EditText input;
    /**
     * Used only in local play; in a room the hints come from the server.
     */
    private int secret;
    /**
     * Local count of valid guesses; in a room it is replaced by the server's count.
     */
    private int attempts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_guess);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        modeLine = findViewById(R.id.guess_mode);
        logView = findViewById(R.id.guess_log);
        statusView = findViewById(R.id.guess_status);
        input = findViewById(R.id.guess_input);

        int mode = GamesExtras.getPlayerMode(getIntent());
        modeLine.setText(getString(R.string.game_mode_line, GamesExtras.modeShortLabel(this, mode)));

        // Passing this as the callback routes incoming server messages to onGameServerMessage.
        net = new GameNetworkHelper(this, "guess", this);
        net.bind(R.id.game_net_btn, R.id.game_net_status, R.id.btn_game_invite, R.id.game_players_row);
        GamesExtras.handleJoinIntent(getIntent(), net);

        // The number keypad limits typing, but tryGuess still validates the text.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setOnEditorActionListener((tv, actionId, event) -> {
            // Returning true consumes the Go action so the keyboard does not handle it further.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                tryGuess();
                return true;
            }
            return false;
        });

        Button tryBtn = findViewById(R.id.guess_btn_try);
        tryBtn.setOnClickListener(v -> tryGuess());

        View restart = findViewById(R.id.guess_btn_restart);
        restart.setOnClickListener(v -> requestNewGame());

        // A local secret is drawn at startup even if the player then plays in a room.
        newGame();
    }

    /**
     * In a room only a guess_begin request is sent; local fields reset when a guess_begin message
     * reaches onGameServerMessage.
     */
    private void requestNewGame() {
        if (net != null && net.isInRoom()) {
            JSONObject m = new JSONObject();
            // JSONObject.put declares a checked JSONException, hence the empty catch.
            try {
                m.put("type", "guess_begin");
            } catch (Exception ignored) {
            }
            net.send(m);
            return;
        }
        newGame();
    }

    @Override
    public void onGameServerMessage(JSONObject msg) {
        String type = msg.optString("type", "");
        if ("guess_begin".equals(type)) {
            attempts = 0;
            logView.setText(R.string.game_guess_intro);
            statusView.setText(R.string.game_guess_net_started);
            input.setText("");
        } else if ("guess_hint".equals(type)) {
            String hint = msg.optString("hint", "");
            // Falls back to the current count when the message has no attempts field.
            attempts = msg.optInt("attempts", attempts);
            // Any hint other than "more" is shown as "less".
            int rid = "more".equals(hint) ? R.string.game_guess_more : R.string.game_guess_less;
            String hintText = getString(rid);
            statusView.setText(hintText);
            String prev = logView.getText().toString();
            logView.setText(prev + "\n" + getString(R.string.game_guess_net_hint_line, attempts, hintText));
        } else if ("guess_won".equals(type)) {
            // A missing secret shows as 0 and a missing winner as an empty string.
            int sec = msg.optInt("secret", 0);
            String winner = msg.optString("winnerPhone", "");
            statusView.setText(getString(R.string.game_guess_net_win, winner, sec));
            Toast.makeText(this, getString(R.string.game_guess_net_win, winner, sec), Toast.LENGTH_LONG).show();
        }
    }

    private void newGame() {
        // nextInt(100) gives 0 to 99, so the secret is 1 to 100.
        secret = 1 + random.nextInt(100);
        attempts = 0;
        logView.setText(R.string.game_guess_intro);
        statusView.setText("");
        input.setText("");
        Toast.makeText(this, R.string.game_guess_new_round, Toast.LENGTH_SHORT).show();
    }

    private void tryGuess() {
        String raw = input.getText() != null ? input.getText().toString().trim() : "";
        if (raw.isEmpty()) {
            Toast.makeText(this, R.string.game_guess_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        int guess;
        try {
            // Text too long for an int, such as "99999999999", throws here and gets the bad-number
            // toast.
            guess = Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.game_guess_bad_number, Toast.LENGTH_SHORT).show();
            return;
        }
        // The range is checked before sending, so the server only receives values from 1 to 100.
        if (guess < 1 || guess > 100) {
            Toast.makeText(this, R.string.game_guess_range, Toast.LENGTH_SHORT).show();
            return;
        }
        // In a room the guess is only sent; the count and log update from the server's guess_hint.
        if (net != null && net.isInRoom()) {
            JSONObject m = new JSONObject();
            try {
                m.put("type", "guess_try");
                m.put("value", guess);
            } catch (Exception ignored) {
            }
            net.send(m);
            input.setText("");
            return;
        }
        // Only parsed, in-range guesses count as attempts.
        attempts++;
        String log = logView.getText().toString();
        if (guess == secret) {
            statusView.setText(getString(R.string.game_guess_win, attempts));
            log = log + "\n" + getString(R.string.game_guess_line_try, attempts, guess) + " — " + getString(R.string.game_guess_hit);
            logView.setText(log);
            input.setText("");
            return;
        }
        // For example secret 40 and guess 25 gives the "more" hint.
        int hint = guess < secret ? R.string.game_guess_more : R.string.game_guess_less;
        String h = getString(hint);
        statusView.setText(h);
        log = log + "\n" + getString(R.string.game_guess_line_try, attempts, guess) + " — " + h;
        logView.setText(log);
        input.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After contact avatars reload, the player strip is redrawn with them.
        ContactsAvatarLoader.refreshAsync(this, () -> {
            if (net != null) net.refreshPlayerStripAvatars();
        });
    }

    @Override
    protected void onDestroy() {
        // The helper is released before the activity itself is torn down.
        if (net != null) net.onDestroy();
        super.onDestroy();
    }
}
