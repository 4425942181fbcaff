package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The games played alone on one phone, through their screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GamesLocalTest {

    @Test
    public void guessFindsTheSecretByHintsAndRejectsOutOfRange() {
        GameGuessActivity act = Robolectric.buildActivity(GameGuessActivity.class).setup().get();
        EditText input = act.findViewById(R.id.guess_input);
        TextView status = act.findViewById(R.id.guess_status);
        input.setText("101");
        act.findViewById(R.id.guess_btn_try).performClick();
        assertEquals(act.getString(R.string.game_guess_range), ShadowToast.getTextOfLatestToast());
        int lo = 1, hi = 100, tries = 0;
        while (true) {
            int mid = (lo + hi) / 2;
            input.setText(String.valueOf(mid));
            act.findViewById(R.id.guess_btn_try).performClick();
            tries++;
            String s = status.getText().toString();
            if (s.equals(act.getString(R.string.game_guess_more))) {
                lo = mid + 1;
            } else if (s.equals(act.getString(R.string.game_guess_less))) {
                hi = mid - 1;
            } else {
                assertEquals(act.getString(R.string.game_guess_win, tries), s);
                break;
            }
            assertTrue(tries < 8);
        }
    }

    @Test
    public void teamScoresCountAndReset() {
        GameTeamActivity act = Robolectric.buildActivity(GameTeamActivity.class).setup().get();
        act.findViewById(R.id.team_btn_a).performClick();
        act.findViewById(R.id.team_btn_a).performClick();
        act.findViewById(R.id.team_btn_b).performClick();
        assertEquals("2", ((TextView) act.findViewById(R.id.team_score_a)).getText().toString());
        assertEquals("1", ((TextView) act.findViewById(R.id.team_score_b)).getText().toString());
        act.findViewById(R.id.team_btn_reset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", ((TextView) act.findViewById(R.id.team_score_a)).getText().toString());
    }

    private static void pick(LinearLayout pool, String word) {
        for (char c : word.toCharArray()) {
            for (int i = 0; i < pool.getChildCount(); i++) {
                if (((Button) pool.getChildAt(i)).getText().toString().equals(String.valueOf(c))) {
                    pool.getChildAt(i).performClick();
                    break;
                }
            }
        }
    }

    @Test
    public void wordsTakesTheRightWordAndReturnsTheLettersOfAWrongOne() {
        GameWordsActivity act = Robolectric.buildActivity(GameWordsActivity.class).setup().get();
        LinearLayout pool = act.findViewById(R.id.words_pool_row);
        LinearLayout answer = act.findViewById(R.id.words_answer_row);
        char[] letters = new char[pool.getChildCount()];
        for (int i = 0; i < letters.length; i++) letters[i] = ((Button) pool.getChildAt(i)).getText().charAt(0);
        Arrays.sort(letters);
        String first = new String(letters);
        pick(pool, first.substring(0, 2));
        act.findViewById(R.id.words_btn_undo).performClick();
        assertEquals(1, answer.getChildCount());
        answer.getChildAt(0).performClick();
        String[] words = {"КОТ", "ДОМ", "ЛУК", "СОК", "НОС", "РОТ", "СОН", "МИР",
                "ЛУНА", "РОЗА", "СНЕГ", "МОРЕ", "ОГОНЬ", "ВОДА", "КЛУБ", "ПУТЬ"};
        String word = null;
        for (String w : words) {
            char[] l = w.toCharArray();
            Arrays.sort(l);
            if (Arrays.equals(l, letters)) word = w;
        }
        pick(pool, word.substring(1) + word.charAt(0));
        assertEquals(act.getString(R.string.game_words_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(0, answer.getChildCount());
        for (String w : words) {
            char[] l = w.toCharArray();
            Arrays.sort(l);
            if (Arrays.equals(l, letters) && !act.getString(R.string.game_words_ok).equals(ShadowToast.getTextOfLatestToast())) {
                pick(pool, w);
            }
        }
        assertEquals(act.getString(R.string.game_words_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(act.getString(R.string.game_words_score, 1), ((TextView) act.findViewById(R.id.words_score)).getText().toString());
    }

    @Test
    public void puzzleIsWonWhenAllPairsAreOpenAndRestartsAfresh() {
        GamePuzzleActivity act = Robolectric.buildActivity(GamePuzzleActivity.class).setup().get();
        GridLayout grid = act.findViewById(R.id.puzzle_grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.getChildAt(3).getWidth() > 0);
        String[] seen = new String[8];
        for (int i = 0; i < 8; i += 2) {
            grid.getChildAt(i).performClick();
            grid.getChildAt(i + 1).performClick();
            seen[i] = ((Button) grid.getChildAt(i)).getText().toString();
            seen[i + 1] = ((Button) grid.getChildAt(i + 1)).getText().toString();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        }
        int moves = 4;
        for (int i = 0; i < 8; i++) {
            for (int j = i + 1; j < 8; j++) {
                if (seen[i].equals(seen[j]) && "?".contentEquals(((Button) grid.getChildAt(i)).getText())) {
                    grid.getChildAt(i).performClick();
                    grid.getChildAt(j).performClick();
                    moves++;
                }
            }
        }
        assertEquals(act.getString(R.string.game_puzzle_win), ShadowToast.getTextOfLatestToast());
        TextView movesView = act.findViewById(R.id.puzzle_moves);
        assertEquals(act.getString(R.string.game_puzzle_moves, moves), movesView.getText().toString());
        act.findViewById(R.id.puzzle_btn_restart).performClick();
        assertEquals(act.getString(R.string.game_puzzle_moves, 0), movesView.getText().toString());
        assertEquals("?", ((Button) grid.getChildAt(0)).getText().toString());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void starsScoreTwoAHitUntilTheTimeRunsOut() {
        GameStarsActivity act = Robolectric.buildActivity(GameStarsActivity.class).setup().get();
        act.findViewById(R.id.stars_btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout field = act.findViewById(R.id.stars_field);
        field.getChildAt(0).performClick();
        assertEquals(act.getString(R.string.game_stars_score_val, 2),
                ((TextView) act.findViewById(R.id.stars_score)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(act.getString(R.string.game_stars_over, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(0, field.getChildCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void chessPanelToggleAndChatBarShowTheirWordsAndLeaveRoomToType() {
        GameChessActivity act = Robolectric.buildActivity(GameChessActivity.class).setup().get();
        ScreenChecks.assertUsable(act.getWindow().getDecorView(), R.id.btn_chess_toggle_bottom,
                R.id.btn_chess_speak_chat, R.id.btn_chess_voice_autoplay, R.id.chess_chat_mic, R.id.chess_chat_send);
        EditText input = act.findViewById(R.id.chess_chat_input);
        assertTrue(input.getWidth() + " px", input.getWidth() >= 48 * act.getResources().getDisplayMetrics().density);
    }
}
