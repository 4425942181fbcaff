package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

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
}
