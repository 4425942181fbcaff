package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansarel.stubs.LansarelStubServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.recyclerview.widget.RecyclerView;

/** Network games over the stand-in's game socket: rooms by code, each game's rules, chess from the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GamesRoomsTest {

    private LansarelStubServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    static LansarelApi.AuthResult account(Context ctx, String phone, String name) throws Exception {
        LansarelApi.AuthResult r = LansarelApi.auth(ctx, phone, "2468");
        if (r.needCreate) r = LansarelApi.authCreate(ctx, phone, "2468", name, "Казань", "");
        assertTrue(r.error, r.ok);
        return r;
    }

    /** A second player on its own socket. */
    private static final class Peer {
        final LansarelGameWsClient ws = new LansarelGameWsClient();
        final LinkedBlockingQueue<JSONObject> in = new LinkedBlockingQueue<>();

        Peer(String url) throws Exception {
            ws.connect(url, new LansarelGameWsClient.Listener() {
                @Override
                public void onOpen() {}

                @Override
                public void onMessage(String text) {
                    try {
                        in.add(new JSONObject(text));
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onClosing(int code, String reason) {}

                @Override
                public void onFailure(Throwable error, okhttp3.Response response) {}
            });
            assertEquals("welcome", next("welcome").optString("type"));
        }

        void send(String... kv) throws Exception {
            JSONObject o = new JSONObject();
            for (int i = 0; i + 1 < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
            ws.sendJson(o);
        }

        /** The next message of that type (others are skipped). */
        JSONObject next(String type) throws Exception {
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                JSONObject o = in.poll(20, TimeUnit.MILLISECONDS);
                if (o != null && type.equals(o.optString("type"))) return o;
            }
            throw new AssertionError("no " + type);
        }
    }

    private String wsUrl(String token) {
        return server.baseUrl().replace("http://", "ws://") + "/api/v1/games/ws?token=" + token;
    }

    private static void waitUntil(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (hasText(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void tap(ChessBoardView board, String square, boolean whiteBottom) {
        int file = square.charAt(0) - 'a', row = '8' - square.charAt(1);
        float cell = board.getWidth() / 8f;
        float x = ((whiteBottom ? file : 7 - file) + 0.5f) * cell, y = ((whiteBottom ? row : 7 - row) + 0.5f) * cell;
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void chessRoomJoinedByCodeChecksMovesAndEndsInMate() throws Exception {
        account(ctx, "+79120000001", "Анна");
        LansarelApi.AuthResult white = account(ctx, "+79120000002", "Борис");
        LansarelApi.AuthResult black = account(ctx, "+79120000003", "Вера");
        Peer w = new Peer(wsUrl(white.token));
        w.send("type", "create", "game", "chess");
        String code = w.next("created").getString("code");
        w.send("type", "chess_role", "role", "player");
        assertEquals(white.phone, w.next("chess_roles").getString("white"));

        SessionPrefs.save(ctx, black.token, black.phone, "user");
        assertTrue(LansarelGameNet.webSocketUrl(ctx).endsWith("/api/v1/games/ws?token=" + black.token));
        GameChessActivity act = Robolectric.buildActivity(GameChessActivity.class,
                new Intent(ctx, GameChessActivity.class).putExtra(GamesExtras.EXTRA_JOIN_CODE, code)).setup().get();
        JSONObject roles = w.next("chess_roles");
        while (!black.phone.equals(roles.optString("black"))) roles = w.next("chess_roles");
        ChessBoardView board = act.findViewById(R.id.chess_board);
        board.layout(0, 0, 800, 800);
        TextView turn = act.findViewById(R.id.chess_turn_label);

        w.send("type", "chess_move", "from", "e2", "to", "e5");
        assertEquals("chess_illegal", w.next("error").getString("error"));
        w.send("type", "chess_move", "from", "f2", "to", "f3");
        assertEquals("b", w.next("chess_state").getString("turn"));
        waitUntil(() -> act.getString(R.string.game_chess_turn_black).equals(turn.getText().toString()));
        w.send("type", "chess_move", "from", "g2", "to", "g4");
        assertEquals("chess_not_your_turn", w.next("error").getString("error"));

        tap(board, "e7", false);
        tap(board, "e5", false);
        assertEquals("w", w.next("chess_state").getString("turn"));
        w.send("type", "chess_move", "from", "g2", "to", "g4");
        w.next("chess_state");
        waitUntil(() -> act.getString(R.string.game_chess_turn_black).equals(turn.getText().toString()));
        tap(board, "d8", false);
        tap(board, "h4", false);
        JSONObject end = w.next("chess_state");
        assertTrue(end.getBoolean("checkmate"));
        assertEquals(black.phone, end.getString("winnerPhone"));
        TextView status = act.findViewById(R.id.chess_status_extra);
        waitUntil(() -> status.getText().toString().startsWith(act.getString(R.string.game_chess_checkmate)));
        w.send("type", "chess_move", "from", "a2", "to", "a3");
        assertEquals("chess_game_over", w.next("error").getString("error"));
        w.ws.closeQuietly();
    }

    @Test
    public void roomsByCodeAndTheRulesOfGuessAndTeam() throws Exception {
        account(ctx, "+79120000001", "Анна");
        LansarelApi.AuthResult a = account(ctx, "+79120000002", "Борис");
        LansarelApi.AuthResult b = account(ctx, "+79120000003", "Вера");
        Peer pa = new Peer(wsUrl(a.token));
        Peer pb = new Peer(wsUrl(b.token));
        pa.send("type", "create", "game", "nope");
        assertEquals("bad_game", pa.next("error").getString("error"));
        pb.send("type", "join", "code", "000000");
        assertEquals("room_not_found", pb.next("error").getString("error"));

        pa.send("type", "create", "game", "guess");
        String code = pa.next("created").getString("code");
        pb.send("type", "join", "code", code);
        assertEquals(2, pb.next("joined").getJSONArray("members").length());
        assertEquals(b.phone, pa.next("room_sync").getJSONArray("members").getString(1));
        pa.send("type", "words_start");
        assertEquals("bad_type", pa.next("error").getString("error"));
        pa.send("type", "guess_begin");
        pb.next("guess_begin");
        int lo = 1, hi = 100;
        JSONObject won = null;
        for (int i = 0; i < 8 && won == null; i++) {
            int mid = (lo + hi) / 2;
            pb.ws.sendJson(new JSONObject().put("type", "guess_try").put("value", mid));
            JSONObject m = pb.in.poll(5, TimeUnit.SECONDS);
            while (!m.optString("type").startsWith("guess_")) m = pb.in.poll(5, TimeUnit.SECONDS);
            if ("guess_won".equals(m.getString("type"))) {
                won = m;
            } else if ("more".equals(m.getString("hint"))) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        assertNotNull(won);
        assertEquals(b.phone, won.getString("winnerPhone"));
        assertEquals(1, pa.next("guess_won").getJSONObject("wins").getInt(b.phone));

        pa.send("type", "leave");
        assertEquals(a.phone, pb.next("member_left").getString("phone"));
        pa.send("type", "create", "game", "team");
        String team = pa.next("created").getString("code");
        pa.ws.sendJson(new JSONObject().put("type", "team_delta").put("side", "B").put("delta", 1));
        assertEquals(1, pa.next("team_state").getJSONObject("team").getInt("B"));
        pa.ws.sendJson(new JSONObject().put("type", "team_delta").put("side", "B").put("delta", 5));
        assertEquals("bad_delta", pa.next("error").getString("error"));
        pb.send("type", "join", "code", team);
        assertEquals(1, pb.next("joined").getJSONObject("state").getJSONObject("team").getInt("B"));
        pa.ws.closeQuietly();
        pb.ws.closeQuietly();
    }
    @Test
    public void inviteGoesToChatAndOpensTheRoomForTheInvitee() throws Exception {
        account(ctx, "+79120000001", "Анна");
        LansarelApi.AuthResult host = account(ctx, "+79120000002", "Борис");
        LansarelApi.AuthResult guest = account(ctx, "+79120000003", "Вера");
        LansarelApi.addContactByPhone(ctx, host.token, guest.phone);
        SessionPrefs.save(ctx, host.token, host.phone, "user");
        GameGuessActivity act = Robolectric.buildActivity(GameGuessActivity.class).setup().get();
        act.findViewById(R.id.btn_game_invite).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog dlg = ShadowDialog.getLatestDialog();
        RecyclerView rv = dlg.findViewById(R.id.rv_forward);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (hasText(rv.getChildAt(i), "Вера")) rv.getChildAt(i).performClick();
        }
        dlg.findViewById(R.id.btn_forward_send).performClick();
        waitUntil(() -> act.getString(R.string.game_invite_sent).equals(ShadowToast.getTextOfLatestToast()));
        List<ChatMessage> chat = LansarelApi.fetchMessages(ctx, guest.token, host.phone, null, null, 10);
        JSONObject invite = chat.get(0).meta.getJSONObject("gameInvite");
        assertEquals("guess", invite.getString("game"));

        SessionPrefs.save(ctx, guest.token, guest.phone, "user");
        GameGuessActivity joined = Robolectric.buildActivity(GameGuessActivity.class, new Intent(ctx,
                GameGuessActivity.class).putExtra(GamesExtras.EXTRA_JOIN_CODE, invite.getString("code"))).setup().get();
        TextView status = joined.findViewById(R.id.game_net_status);
        String code = invite.getString("code");
        waitUntil(() -> joined.getString(R.string.game_net_in_room, code)
                .equals(status.getText().toString()));
    }
    @Test
    public void slovaMiniOverlayShowsTheGameOpensItsPageClosesAndLeavesOnPause() throws Exception {
        account(ctx, "+79120000001", "Анна");
        LansarelApi.AuthResult b = account(ctx, "+79120000002", "Борис");
        LansarelApi.AuthResult c = account(ctx, "+79120000003", "Вера");
        okhttp3.MediaType json = okhttp3.MediaType.get("application/json");
        okhttp3.OkHttpClient http = LansarelApi.httpClient();
        String gameId;
        try (okhttp3.Response r = http.newCall(new okhttp3.Request.Builder().url(server.baseUrl()
                + "/api/v1/slova/games?token=" + b.token).post(okhttp3.RequestBody.create(
                new JSONObject().put("with", new org.json.JSONArray().put(c.phone)).toString(), json)).build()).execute()) {
            gameId = new JSONObject(r.body().string()).getString("gameId");
        }
        http.newCall(new okhttp3.Request.Builder().url(server.baseUrl() + "/api/v1/slova/word?token=" + b.token)
                .post(okhttp3.RequestBody.create(new JSONObject().put("gameId", gameId).put("word", "кот").toString(),
                        json)).build()).execute().close();
        android.content.pm.PackageInfo words = new android.content.pm.PackageInfo();
        words.packageName = "com.lansarel.words";
        words.applicationInfo = new android.content.pm.ApplicationInfo();
        words.applicationInfo.packageName = words.packageName;
        shadowOf(ctx.getPackageManager()).installPackage(words);
        SessionPrefs.save(ctx, c.token, c.phone, "user");

        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        SlovaMiniLifecycle life = new SlovaMiniLifecycle();
        life.onActivityResumed(host);
        android.view.ViewGroup root = host.findViewById(android.R.id.content);
        waitUntil(() -> root.findViewWithTag("SlovaMiniOverlay") != null
                && hasText(root.findViewWithTag("SlovaMiniOverlay"), "КОТ")
                && hasText(root.findViewWithTag("SlovaMiniOverlay"), "Ваш ход · с «Т»"));
        // A tap opens the game's page of the backend; the close icon asks the server to drop the mini game.
        android.view.ViewGroup ov = root.findViewWithTag("SlovaMiniOverlay");
        long t = SystemClock.uptimeMillis();
        ov.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ov.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        android.app.Dialog page = ShadowDialog.getLatestDialog();
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) page
                .findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "/slova.html?embed=1&token="
                + c.token + "&gameId=" + gameId));
        page.dismiss();
        ov.getChildAt(ov.getChildCount() - 1).performClick();
        assertEquals(View.GONE, ov.getVisibility());
        waitUntil(() -> {
            try (okhttp3.Response r = http.newCall(new okhttp3.Request.Builder()
                    .url(server.baseUrl() + "/api/v1/slova/my-games?token=" + c.token).build()).execute()) {
                return new JSONObject(r.body().string()).getString("miniGameId").isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        life.onActivityPaused(host);
        assertEquals(null, root.findViewWithTag("SlovaMiniOverlay"));
    }
    @Test
    public void gamesHubOpensAGameAndCountsTheClickPerService() throws Exception {
        LansarelApi.AuthResult a = account(ctx, "+79120000001", "Анна");
        SessionPrefs.save(ctx, a.token, a.phone, a.role);
        org.robolectric.android.controller.ActivityController<GamesHubActivity> c =
                Robolectric.buildActivity(GamesHubActivity.class).setup();
        GamesHubActivity hub = c.get();
        hub.findViewById(R.id.game_slot_2).performClick();
        assertEquals(GameGuessActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        // The click goes out on the hub's one worker before the totals are asked for again.
        c.pause().resume();
        TextView chip = (TextView) ((android.view.ViewGroup) hub.findViewById(R.id.game_slot_2)).getChildAt(1);
        waitUntil(() -> hub.getString(R.string.svc_stats_btn_fmt, 1).equals(chip.getText().toString()));
        chip.performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && hasText(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView(), hub.getString(R.string.svc_stats_total_fmt, 1)));
    }

    private Peer host;
    private LansarelApi.AuthResult guest;

    /** Борис creates a room of the game on his socket; Вера's screen is started with its code and joins. */
    private <T extends Activity> T joinRoom(Class<T> screen, String game) throws Exception {
        account(ctx, "+79120000001", "Анна");
        LansarelApi.AuthResult a = account(ctx, "+79120000002", "Борис");
        guest = account(ctx, "+79120000003", "Вера");
        host = new Peer(wsUrl(a.token));
        host.send("type", "create", "game", game);
        String code = host.next("created").getString("code");
        SessionPrefs.save(ctx, guest.token, guest.phone, "user");
        T act = Robolectric.buildActivity(screen).setup().get();
        joinByMenu(act, code);
        host.next("room_sync");
        TextView status = act.findViewById(R.id.game_net_status);
        waitUntil(() -> act.getString(R.string.game_net_in_room, code).equals(status.getText().toString()));
        return act;
    }

    /** The screen's room menu: "join" and the code typed into its prompt. */
    private static void joinByMenu(Activity act, String code) {
        act.findViewById(R.id.game_net_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(prompt).getView()).setText(code);
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
    public void wordsRoomDealsTheLettersAndScoresTheFirstRightWord() throws Exception {
        GameWordsActivity act = joinRoom(GameWordsActivity.class, "words");
        LinearLayout pool = act.findViewById(R.id.words_pool_row);
        LinearLayout answer = act.findViewById(R.id.words_answer_row);
        pool.getChildAt(0).performClick();
        host.send("type", "words_submit", "word", "КОТ");
        assertEquals("no_round", host.next("error").getString("error"));
        host.send("type", "words_start");
        JSONArray dealt = host.next("words_round").getJSONArray("letters");
        char[] letters = new char[dealt.length()];
        for (int i = 0; i < letters.length; i++) letters[i] = dealt.getString(i).charAt(0);
        Arrays.sort(letters);
        waitUntil(() -> answer.getChildCount() == 0 && pool.getChildCount() == letters.length);
        String word = null;
        for (String w : new String[] {"КОТ", "ДОМ", "ЛЕС", "МОРЕ", "СЛОН", "КНИГА", "ЗИМА", "ЛУНА"}) {
            char[] l = w.toCharArray();
            Arrays.sort(l);
            if (Arrays.equals(l, letters)) word = w;
        }
        pick(pool, word.substring(1) + word.charAt(0));
        waitUntil(() -> act.getString(R.string.game_words_wrong).equals(ShadowToast.getTextOfLatestToast())
                && answer.getChildCount() == 0);
        pick(pool, word);
        assertEquals(guest.phone, host.next("words_result").getString("winnerPhone"));
        TextView score = act.findViewById(R.id.words_score);
        waitUntil(() -> act.getString(R.string.game_words_score, 1).equals(score.getText().toString()));

        // Leaving through the menu drops the socket, and the room tells the others.
        act.findViewById(R.id.game_net_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(guest.phone, host.next("member_left").getString("phone"));
        assertEquals(act.getString(R.string.game_net_offline),
                ((TextView) act.findViewById(R.id.game_net_status)).getText().toString());
        joinByMenu(act, "12");
        assertEquals(act.getString(R.string.game_net_code_bad), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void puzzleRoomDealsOneDeckAndTheFirstToClearItWins() throws Exception {
        GamePuzzleActivity act = joinRoom(GamePuzzleActivity.class, "puzzle");
        GridLayout grid = act.findViewById(R.id.puzzle_grid);
        host.ws.sendJson(new JSONObject().put("type", "puzzle_done").put("moves", 2));
        assertEquals("puzzle_bad_moves", host.next("error").getString("error"));
        grid.getChildAt(0).performClick();
        host.send("type", "puzzle_new");
        JSONArray order = host.next("puzzle_round").getJSONArray("order");
        waitUntil(() -> "?".contentEquals(((Button) grid.getChildAt(0)).getText()));
        int other = 1;
        while (order.getInt(other) == order.getInt(0)) other++;
        grid.getChildAt(0).performClick();
        grid.getChildAt(other).performClick();
        grid.getChildAt(other == 1 ? 2 : 1).performClick();
        assertEquals("?", ((Button) grid.getChildAt(other == 1 ? 2 : 1)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        assertEquals("?", ((Button) grid.getChildAt(other)).getText().toString());
        for (int v = 0; v < 4; v++) {
            for (int i = 0; i < 8; i++) if (order.getInt(i) == v) grid.getChildAt(i).performClick();
        }
        assertEquals(act.getString(R.string.game_puzzle_moves, 5),
                ((TextView) act.findViewById(R.id.puzzle_moves)).getText().toString());
        JSONObject won = host.next("puzzle_won");
        assertEquals(guest.phone, won.getString("winnerPhone"));
        assertEquals(5, won.getInt("moves"));
        waitUntil(() -> act.getString(R.string.game_puzzle_net_win, guest.phone, 5)
                .equals(ShadowToast.getTextOfLatestToast()));
        host.ws.sendJson(new JSONObject().put("type", "puzzle_done").put("moves", 4));
        assertEquals("no_round", host.next("error").getString("error"));
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void starsRoomStartsForAllAndReportsTheScoreAtTheEnd() throws Exception {
        GameStarsActivity act = joinRoom(GameStarsActivity.class, "stars");
        act.findViewById(R.id.stars_btn_start).performClick();
        assertEquals(act.getString(R.string.game_stars_net_wait), ShadowToast.getTextOfLatestToast());
        host.next("stars_go");
        FrameLayout field = act.findViewById(R.id.stars_field);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return field.getChildCount() > 0;
        });
        field.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(act.getString(R.string.game_stars_over, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(2, host.next("stars_update").getJSONObject("allScores").getInt(guest.phone));
        host.ws.sendJson(new JSONObject().put("type", "stars_report").put("score", -1));
        assertEquals("bad_score", host.next("error").getString("error"));
    }

    @Test
    public void chessChatCarriesTextAndHeldVoiceBothWays() throws Exception {
        GameChessActivity act = joinRoom(GameChessActivity.class, "chess");
        LinearLayout lines = act.findViewById(R.id.chess_chat_container);
        ((TextView) act.findViewById(R.id.chess_chat_input)).setText("Привет");
        act.findViewById(R.id.chess_chat_send).performClick();
        JSONObject text = host.next("chess_chat");
        assertEquals(guest.phone + " Привет", text.getString("from") + " " + text.getString("text"));

        // The host has no microphone: the clip is planted where the recorder writes while the button is held.
        shadowOf((Application) ctx).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        View mic = act.findViewById(R.id.chess_chat_mic);
        long t = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        java.nio.file.Files.write(new java.io.File(act.getCacheDir(), "chess_voice_hold.m4a").toPath(), new byte[2048]);
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        String url = host.next("chess_chat").getString("audioUrl");
        try (okhttp3.Response r = LansarelApi.httpClient().newCall(new okhttp3.Request.Builder()
                .url(LansarelApi.absoluteUrl(ctx, url)).build()).execute()) {
            assertEquals(2048, r.body().bytes().length);
        }

        host.send("type", "chess_chat", "text", " ");
        assertEquals("empty_message", host.next("error").getString("error"));
        host.send("type", "chess_chat", "audioUrl", url, "transcript", "ход конём");
        waitUntil(() -> lines.getChildCount() == 3 && hasText(lines.getChildAt(0), "ход конём"));
        assertEquals(View.VISIBLE, lines.getChildAt(0).findViewById(R.id.chess_chat_play).getVisibility());
    }

    @Test
    public void chessVoiceTranscriptIsOfTheWordsSaidWhileTheButtonIsHeld() throws Exception {
        GameChessActivity act = joinRoom(GameChessActivity.class, "chess");
        android.content.ComponentName stt = new android.content.ComponentName(ctx, "stt.Recognizer");
        shadowOf(ctx.getPackageManager()).addServiceIfNotPresent(stt);
        shadowOf(ctx.getPackageManager()).addIntentFilterForService(stt,
                new android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE));
        shadowOf((Application) ctx).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        View mic = act.findViewById(R.id.chess_chat_mic);
        long t = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        android.speech.SpeechRecognizer listening = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(listening);
        java.nio.file.Files.write(new java.io.File(act.getCacheDir(), "chess_voice_hold.m4a").toPath(), new byte[2048]);
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        android.os.Bundle heard = new android.os.Bundle();
        heard.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION,
                new java.util.ArrayList<>(Arrays.asList("ход конём")));
        shadowOf(listening).triggerOnResults(heard);
        assertEquals("ход конём", host.next("chess_chat").getString("transcript"));
    }
}
