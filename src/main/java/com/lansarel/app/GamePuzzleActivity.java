/*
 * Runs a memory-pairs game on a 4×2 grid. The deck holds eight values, each of four symbol indexes
 * twice, shown as buttons marked "?". Two taps reveal two cards, which stay up if they match and
 * flip back after a delay otherwise. Offline, restart reshuffles locally. In a room, restart sends
 * "puzzle_new", and the board changes only when a "puzzle_round" message delivers an order, so
 * every player gets the same layout. Clearing all pairs in a room sends "puzzle_done" with the
 * move count, and "puzzle_won" shows the winner. Each board reset and onDestroy cancel the
 * handler's pending flip-backs.
 */
package com.lansarel.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/** Memory pairs — classic 4×2 grid (tiles stay readable). */
public class GamePuzzleActivity extends AppCompatActivity implements GameNetworkHelper.MessageCallback {

    /**
     * Deck values index this array. Its length of 4 sets the number of pairs, the valid range for
     * network orders and the match count that wins.
     */
    private static final String[] PAIRS = {"★", "●", "◆", "■"};

    private GridLayout grid;
    private TextView movesView;
    private TextView modeLine;
    private int moves;
    private int matched;
    /**
     * Index of the first card revealed in the current turn, or -1 when no card is waiting for its
     * partner.
     */
    private int firstIndex = -1;
    /**
     * Set during the flip-back delay so that taps cannot reveal more cards meanwhile.
     */
    private boolean lockInput;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random rng = new Random();
    /**
     * deck.get(i) is the symbol index of the grid child at position i; buildGrid adds buttons in
     * deck order.
     */
    private final List<Integer> deck = new ArrayList<>();
    private GameNetworkHelper net;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_puzzle);
        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        tb.setNavigationOnClickListener(v -> finish());

        grid = findViewById(R.id.puzzle_grid);
        movesView = findViewById(R.id.puzzle_moves);
        modeLine = findViewById(R.id.puzzle_mode);
        int pm = GamesExtras.getPlayerMode(getIntent());
        modeLine.setText(getString(R.string.game_mode_line, GamesExtras.modeShortLabel(this, pm)));

        // The helper is created and bound before handleJoinIntent so that a join intent can act on
        // it.
        net = new GameNetworkHelper(this, "puzzle", this);
        net.bind(R.id.game_net_btn, R.id.game_net_status, R.id.btn_game_invite, R.id.game_players_row);
        GamesExtras.handleJoinIntent(getIntent(), net);

        View restart = findViewById(R.id.puzzle_btn_restart);
        // In a room, restart asks the server for a new round instead of shuffling locally; the
        // board is rebuilt when onGameServerMessage gets "puzzle_round".
        restart.setOnClickListener(v -> {
            if (net != null && net.isInRoom()) {
                JSONObject msg = new JSONObject();
                try {
                    msg.put("type", "puzzle_new");
                } catch (Exception ignored) {
                }
                net.send(msg);
            } else {
                setupBoard();
            }
        });

        // The initial local shuffle makes the board playable before any network round arrives.
        setupBoard();
    }

    @Override
    public void onGameServerMessage(@NonNull JSONObject msg) {
        String type = msg.optString("type", "");
        if ("puzzle_round".equals(type)) {
            JSONArray o = msg.optJSONArray("order");
            // The order is used only if it has exactly 8 entries and each is within 0..3;
            // otherwise the current board stays. The check does not confirm that each value
            // appears twice.
            if (o != null && o.length() == 8 && isOrderInRange(o)) {
                setupBoardFromNetwork(o);
            }
        } else if ("puzzle_won".equals(type)) {
            // Missing fields show as an empty phone and 0 moves.
            Toast.makeText(
                            this,
                            getString(
                                    R.string.game_puzzle_net_win,
                                    msg.optString("winnerPhone", ""),
                                    msg.optInt("moves", 0)),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setupBoard() {
        // Pending flip-backs from the old board are cancelled, so a delayed task cannot clear
        // lockInput or rewrite old buttons after the reset.
        main.removeCallbacksAndMessages(null);
        grid.removeAllViews();
        deck.clear();
        // Each symbol index is added twice, giving [0,0,1,1,2,2,3,3] before the shuffle.
        for (int i = 0; i < PAIRS.length; i++) {
            deck.add(i);
            deck.add(i);
        }
        Collections.shuffle(deck, rng);
        buildGrid();
        firstIndex = -1;
        moves = 0;
        matched = 0;
        lockInput = false;
        movesView.setText(getString(R.string.game_puzzle_moves, moves));
    }

    /**
     * optInt returns the default 0 for an entry that is not a number, so such entries count as in
     * range.
     */
    private static boolean isOrderInRange(JSONArray order) {
        for (int i = 0; i < order.length(); i++) {
            int v = order.optInt(i, 0);
            if (v < 0 || v >= PAIRS.length) {
                return false;
            }
        }
        return true;
    }

    /**
     * The server's order is used as given, with no local shuffle, so guests match the host's
     * layout.
     */
    private void setupBoardFromNetwork(JSONArray order) {
        main.removeCallbacksAndMessages(null);
        grid.removeAllViews();
        deck.clear();
        for (int i = 0; i < order.length(); i++) {
            deck.add(order.optInt(i, 0));
        }
        buildGrid();
        firstIndex = -1;
        moves = 0;
        matched = 0;
        lockInput = false;
        movesView.setText(getString(R.string.game_puzzle_moves, moves));
    }

    /** Host: build grid from {@link #deck}; guests: same order from network shuffle. */
    private void buildGrid() {
        // Button i goes to column i % 4 and row i / 4; for example, i = 5 lands at column 1, row
        // 1. Zero width with column weight 1 makes the four columns share the row evenly.
        grid.setColumnCount(4);
        grid.setRowCount(2);
        for (int i = 0; i < deck.size(); i++) {
            Button b = new Button(this);
            b.setText("?");
            b.setTextSize(22f);
            b.setMinHeight(dp(72));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 0;
            lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
            lp.columnSpec = GridLayout.spec(i % 4, 1f);
            lp.rowSpec = GridLayout.spec(i / 4);
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            b.setLayoutParams(lp);
            final int idx = i;
            b.setOnClickListener(v -> onCardClick(idx, b));
            grid.addView(b);
        }
    }

    private int dp(int d) {
        // Converts dp to pixels using screen density; the fraction is truncated.
        return (int) (d * getResources().getDisplayMetrics().density);
    }

    private void onCardClick(int idx, Button b) {
        if (lockInput) return;
        // Only face-down cards, whose text is exactly "?", can be revealed, so tapping a shown or
        // matched card does nothing.
        if (b.getText().length() != 1 || !"?".contentEquals(b.getText())) return;

        int val = deck.get(idx);
        b.setText(PAIRS[val]);
        // The first card of a turn stays face up and is only remembered; the move count changes
        // only when the second card is revealed.
        if (firstIndex < 0) {
            firstIndex = idx;
            return;
        }
        if (firstIndex == idx) return;

        moves++;
        movesView.setText(getString(R.string.game_puzzle_moves, moves));
        // The previous button is looked up by child index, which matches its deck index because
        // children were added in deck order.
        Button prev = (Button) grid.getChildAt(firstIndex);
        int prevVal = deck.get(firstIndex);
        if (prevVal == val) {
            matched++;
            firstIndex = -1;
            // Four matches means every pair is found. In a room, the move count goes to the server
            // before the local win toast.
            if (matched == PAIRS.length) {
                if (net != null && net.isInRoom()) {
                    JSONObject msg = new JSONObject();
                    try {
                        msg.put("type", "puzzle_done");
                        msg.put("moves", moves);
                    } catch (Exception ignored) {
                    }
                    net.send(msg);
                }
                Toast.makeText(this, R.string.game_puzzle_win, Toast.LENGTH_LONG).show();
            }
        } else {
            // Input locks and firstIndex resets at once. After 650 ms both cards turn back to "?"
            // and taps are accepted again.
            lockInput = true;
            firstIndex = -1;
            main.postDelayed(() -> {
                b.setText("?");
                prev.setText("?");
                lockInput = false;
            }, 650);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When contacts' avatars finish refreshing, the player strip reloads its pictures.
        ContactsAvatarLoader.refreshAsync(this, () -> {
            if (net != null) net.refreshPlayerStripAvatars();
        });
    }

    @Override
    protected void onDestroy() {
        // Flip-back callbacks are cancelled before the network helper is torn down, so none run on
        // a destroyed activity.
        main.removeCallbacksAndMessages(null);
        if (net != null) net.onDestroy();
        super.onDestroy();
    }
}
