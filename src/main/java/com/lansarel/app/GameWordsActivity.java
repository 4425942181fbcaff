/*
 * Runs an anagram game. The letters of a word sit shuffled in a pool row, and taps move them
 * between the pool and an answer row until the answer is as long as the word, which triggers a
 * check. The pool and answer lists together hold the round's letters, and rebuildRows redraws both
 * rows after every move. Offline, each round picks a random word from a built-in list and is
 * scored locally. In a room, new rounds, submissions and scores go through the server, which
 * answers with words_round, words_result or words_wrong.
 */
package com.lansarel.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameWordsActivity extends AppCompatActivity implements GameNetworkHelper.MessageCallback {

    /**
     * Offline word list; entries are uppercase, so the letters shown are exactly the letters
     * compared in checkWord.
     */
    private static final String[] WORDS = {
            "КОТ", "ДОМ", "ЛУК", "СОК", "НОС", "РОТ", "СОН", "МИР",
            "ЛУНА", "РОЗА", "СНЕГ", "МОРЕ", "ОГОНЬ", "ВОДА", "КЛУБ", "ПУТЬ"
    };

    private final Random random = new Random();
    /**
     * Letters not yet placed, in display order; a button's position in poolRow equals its index
     * here.
     */
    private final List<Character> pool = new ArrayList<>();
    private final List<Character> answer = new ArrayList<>();

    private LinearLayout poolRow;
    private LinearLayout answerRow;
    private TextView scoreView;
    private TextView hintMode;
    /**
     * Set only for offline rounds and null during a server round, where only the server holds the
     * answer.
     */
    private String targetWord;
    /**
     * Answer length that triggers checkWord; for a server round it is the number of non-empty
     * letters received.
     */
    private int wordLen;
    private int score;
    private GameNetworkHelper net;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_words);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        poolRow = findViewById(R.id.words_pool_row);
        answerRow = findViewById(R.id.words_answer_row);
        scoreView = findViewById(R.id.words_score);
        hintMode = findViewById(R.id.words_mode_hint);
        int pm = GamesExtras.getPlayerMode(getIntent());
        hintMode.setText(getString(R.string.game_mode_line,
                GamesExtras.modeShortLabel(this, pm)));

        net = new GameNetworkHelper(this, "words", this);
        net.bind(R.id.game_net_btn, R.id.game_net_status, R.id.btn_game_invite, R.id.game_players_row);
        GamesExtras.handleJoinIntent(getIntent(), net);

        findViewById(R.id.words_btn_undo).setOnClickListener(v -> undoLast());
        findViewById(R.id.words_btn_new).setOnClickListener(v -> requestNewRound());

        newRound();
    }

    private void requestNewRound() {
        if (net != null && net.isInRoom()) {
            JSONObject o = new JSONObject();
            try {
                o.put("type", "words_start");
            } catch (Exception ignored) {
            }
            net.send(o);
            return;
        }
        newRound();
    }

    @Override
    public void onGameServerMessage(JSONObject msg) {
        String type = msg.optString("type", "");
        if ("words_round".equals(type)) {
            applyNetworkRound(msg);
        } else if ("words_result".equals(type)) {
            JSONObject sc = msg.optJSONObject("scores");
            String me = SessionPrefs.getPhone(this);
            if (sc != null && me != null) {
                score = sc.optInt(me, score);
            }
            scoreView.setText(getString(R.string.game_words_score, score));
            Toast.makeText(this, getString(R.string.game_words_net_win,
                    msg.optString("winnerPhone", "?")), Toast.LENGTH_SHORT).show();
        } else if ("words_wrong".equals(type)) {
            // On a server rejection every letter goes back to the pool and the pool is reshuffled,
            // the same as the offline wrong-answer path.
            Toast.makeText(this, R.string.game_words_wrong, Toast.LENGTH_SHORT).show();
            while (!answer.isEmpty()) {
                pool.add(answer.remove(answer.size() - 1));
            }
            Collections.shuffle(pool, random);
            rebuildRows();
        }
    }

    /**
     * A message without a letters array is ignored. Only the first character of each entry is used
     * and empty entries are skipped, so ["A","","B"] gives a two-letter round. Letters keep the
     * server's order and are not shuffled here. A missing own score entry resets the score to 0.
     */
    private void applyNetworkRound(JSONObject msg) {
        JSONArray arr = msg.optJSONArray("letters");
        if (arr == null) {
            return;
        }
        targetWord = null;
        pool.clear();
        answer.clear();
        for (int i = 0; i < arr.length(); i++) {
            String s = arr.optString(i, "");
            if (!s.isEmpty()) {
                pool.add(s.charAt(0));
            }
        }
        wordLen = pool.size();
        JSONObject sc = msg.optJSONObject("scores");
        String me = SessionPrefs.getPhone(this);
        if (sc != null && me != null) {
            score = sc.optInt(me, 0);
        }
        scoreView.setText(getString(R.string.game_words_score, score));
        rebuildRows();
    }

    /**
     * Score carries over between rounds. For "КОТ" the pool gets its three letters in shuffled
     * order and wordLen is 3.
     */
    private void newRound() {
        targetWord = WORDS[random.nextInt(WORDS.length)];
        pool.clear();
        answer.clear();
        for (char c : targetWord.toCharArray()) {
            pool.add(c);
        }
        wordLen = targetWord.length();
        Collections.shuffle(pool, random);
        scoreView.setText(getString(R.string.game_words_score, score));
        rebuildRows();
    }

    /**
     * Buttons are rebuilt from scratch each time, so each click listener's captured index matches
     * the list position at the moment the row was drawn.
     */
    private void rebuildRows() {
        poolRow.removeAllViews();
        answerRow.removeAllViews();
        for (int i = 0; i < pool.size(); i++) {
            Button b = letterButton(pool.get(i));
            final int idx = i;
            b.setOnClickListener(v -> pickFromPool(idx));
            poolRow.addView(b);
        }
        for (int i = 0; i < answer.size(); i++) {
            Button b = letterButton(answer.get(i));
            final int idx = i;
            b.setOnClickListener(v -> returnToPool(idx));
            answerRow.addView(b);
        }
    }

    private Button letterButton(char c) {
        Button b = new Button(this);
        b.setText(String.valueOf(c));
        b.setTextSize(18);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels, not dp, while the minimum width is set in dp.
        lp.setMargins(6, 4, 6, 4);
        b.setLayoutParams(lp);
        b.setMinWidth(dp(44));
        return b;
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /**
     * The bounds check drops a tap whose index no longer fits the list. Filling the last slot
     * checks the word right away.
     */
    private void pickFromPool(int poolIndex) {
        if (poolIndex < 0 || poolIndex >= pool.size()) {
            return;
        }
        char c = pool.remove(poolIndex);
        answer.add(c);
        rebuildRows();
        if (answer.size() == wordLen) {
            checkWord();
        }
    }

    private void returnToPool(int answerIndex) {
        if (answerIndex < 0 || answerIndex >= answer.size()) {
            return;
        }
        char c = answer.remove(answerIndex);
        pool.add(c);
        rebuildRows();
    }

    /**
     * Moves the most recently placed letter back to the end of the pool.
     */
    private void undoLast() {
        if (answer.isEmpty()) {
            return;
        }
        char c = answer.remove(answer.size() - 1);
        pool.add(c);
        rebuildRows();
    }

    /**
     * In a room the answer is submitted and left in place until the server replies. Offline, a
     * right answer scores 1 and starts a new word, and a wrong one returns every letter to the
     * pool and reshuffles. With no targetWord, as after a server round, the check counts as wrong.
     */
    private void checkWord() {
        StringBuilder sb = new StringBuilder();
        for (Character ch : answer) {
            sb.append(ch);
        }
        if (net != null && net.isInRoom()) {
            JSONObject o = new JSONObject();
            try {
                o.put("type", "words_submit");
                o.put("word", sb.toString());
            } catch (Exception ignored) {
            }
            net.send(o);
            return;
        }
        if (targetWord != null && targetWord.contentEquals(sb)) {
            score++;
            scoreView.setText(getString(R.string.game_words_score, score));
            Toast.makeText(this, R.string.game_words_ok, Toast.LENGTH_SHORT).show();
            newRound();
        } else {
            Toast.makeText(this, R.string.game_words_wrong, Toast.LENGTH_SHORT).show();
            while (!answer.isEmpty()) {
                pool.add(answer.remove(answer.size() - 1));
            }
            Collections.shuffle(pool, random);
            rebuildRows();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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
