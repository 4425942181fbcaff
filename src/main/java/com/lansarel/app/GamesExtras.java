/*
 * Shared helpers for the game screens: they read the player mode and a room join code from the
 * launching Intent, turn a mode into a short label, and map a game id to the screen that runs it.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

/** Общие extras для игровых экранов. */
public final class GamesExtras {

    public static final String EXTRA_PLAYER_MODE = "lansarel_player_mode";
    public static final String EXTRA_JOIN_CODE = "lansarel_join_room_code";
    public static final String EXTRA_JOIN_GAME_ID = "lansarel_join_game_id_hint";
    public static final String EXTRA_INVITE_ROLE = "lansarel_invite_role";

    public static final int MODE_ONE = 0;
    public static final int MODE_TWO = 1;
    public static final int MODE_MANY = 2;

    private GamesExtras() {}

    /**
     * A missing Intent and a missing extra both mean single-player.
     */
    public static int getPlayerMode(Intent intent) {
        if (intent == null) {
            return MODE_ONE;
        }
        return intent.getIntExtra(EXTRA_PLAYER_MODE, MODE_ONE);
    }

    /**
     * Any value other than MODE_TWO or MODE_MANY, out-of-range ones included, gets the one-player
     * label.
     */
    public static String modeShortLabel(Context ctx, int mode) {
        if (mode == MODE_TWO) {
            return ctx.getString(R.string.games_player_two);
        }
        if (mode == MODE_MANY) {
            return ctx.getString(R.string.games_player_many);
        }
        return ctx.getString(R.string.games_player_one);
    }

    /** Авто-вход в комнату по коду из intent; после этого код удаляется из extras. */
    public static void handleJoinIntent(Intent intent, GameNetworkHelper net) {
        // A null or empty code does nothing. Removing the code afterwards keeps a second call with
        // the same Intent from joining again.
        if (intent == null || net == null) {
            return;
        }
        String code = intent.getStringExtra(EXTRA_JOIN_CODE);
        if (TextUtils.isEmpty(code)) {
            return;
        }
        net.connectAndJoinRoom(code);
        intent.removeExtra(EXTRA_JOIN_CODE);
    }

    /**
     * Matching is exact and case-sensitive; null or any unknown id opens the words game.
     */
    public static Class<? extends AppCompatActivity> activityClassForGameId(String gameId) {
        if ("guess".equals(gameId)) {
            return GameGuessActivity.class;
        }
        if ("puzzle".equals(gameId)) {
            return GamePuzzleActivity.class;
        }
        if ("stars".equals(gameId)) {
            return GameStarsActivity.class;
        }
        if ("team".equals(gameId)) {
            return GameTeamActivity.class;
        }
        if ("chess".equals(gameId)) {
            return GameChessActivity.class;
        }
        return GameWordsActivity.class;
    }
}
