// Stands in for the backend's games and admin parts: the game socket /api/v1/games/ws?token=
// (rooms created and joined by code; the rules of words, guess, puzzle, stars, team and chess are
// run here, chess legality and its end states by ChessRules), the Slova word-chain games with the
// mini overlay's endpoints and page, the media hub's visibility and page, per-service click
// stats, the admin's preview-file counts, and the admin and CameraKrep pages.
package com.lansarel.stubs;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lansarel.stubs.LansarelStubServer.ApiError;
import com.lansarel.stubs.LansarelStubServer.Exchange;
import com.lansarel.stubs.StubState.Account;
import com.lansarel.stubs.StubState.Media;

final class GamesRoutes {

    static final List<String> GAMES = Arrays.asList("words", "guess", "puzzle", "stars", "team", "chess");
    private static final String[] WORDS = {"КОТ", "ДОМ", "ЛЕС", "МОРЕ", "СЛОН", "КНИГА", "ЗИМА", "ЛУНА"};
    static final int STARS_SECONDS = 30;

    static final class Room {
        final String id;
        final String code;
        final String game;
        final int maxPlayers;
        final Map<String, WebSocket> members = new LinkedHashMap<>();
        final JSONObject scores = new JSONObject();
        final JSONObject starsScores = new JSONObject();
        final JSONObject wins = new JSONObject();
        final int[] team = new int[2];
        String word;
        int secret;
        final Map<String, Integer> attempts = new HashMap<>();
        boolean puzzleOpen;
        long starsEnd;
        ChessRules chess = ChessRules.fromFen(ChessRules.START);
        String white = "";
        String black = "";
        final List<String> spectators = new ArrayList<>();
        boolean chessOver;

        Room(String id, String code, String game, int maxPlayers) {
            this.id = id;
            this.code = code;
            this.game = game;
            this.maxPlayers = maxPlayers;
        }
    }

    static final class SlovaGame {
        final String id;
        final List<String> players;
        final List<String> words = new ArrayList<>();
        int turn;

        SlovaGame(String id, List<String> players) {
            this.id = id;
            this.players = players;
        }
    }

    private final StubState state;
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<WebSocket, Room> roomOf = new HashMap<>();
    private final Random random = new Random();
    private long nextId = 1;
    /** service -> clicks as {time, phone}. */
    private final Map<String, List<Object[]>> clicks = new LinkedHashMap<>();
    private final Map<String, SlovaGame> slova = new LinkedHashMap<>();
    /** phone -> the Slova game shown in its mini overlay. */
    private final Map<String, String> slovaMini = new HashMap<>();

    private GamesRoutes(StubState state) {
        this.state = state;
    }

    static void register(LansarelStubServer s) {
        GamesRoutes g = new GamesRoutes(s.state());
        s.route("GET", "/api/v1/games/ws", x -> new MockResponse().withWebSocketUpgrade(g.listener(x.account().phone)));
        s.route("POST", "/api/v1/service-stats/click", g::click);
        s.route("GET", "/api/v1/service-stats/totals", g::totals);
        s.route("GET", "/api/v1/service-stats", g::serviceStats);
        s.route("GET", "/api/v1/admin/preview-derivatives", g::previewDerivatives);
        s.route("GET", "/api/v1/mediagarross/visible", x -> LansarelStubServer.ok(
                new JSONObject().put("visible", "admin".equals(x.account().role))));
        s.route("GET", "/mediagarross.html", x -> page(x.account(), "MediaGarross", true));
        s.route("GET", "/admin.html", x -> page(x.account(), "Lansarel admin", true));
        s.route("GET", "/camerakrep.html", x -> page(x.account(), "CameraKrep", false));
        s.route("POST", "/api/v1/slova/games", g::slovaCreate);
        s.route("POST", "/api/v1/slova/word", g::slovaWord);
        s.route("GET", "/api/v1/slova/my-games", g::slovaMyGames);
        s.route("GET", "/api/v1/slova/state", g::slovaState);
        s.route("POST", "/api/v1/slova/mini-close", g::slovaMiniClose);
        s.route("GET", "/slova.html", x -> page(x.account(), "Слова", false));
        s.route("GET", "/words.html", x -> page(x.account(), "Слова", false));
    }

    private static MockResponse page(Account a, String title, boolean adminOnly) throws ApiError {
        if (adminOnly && !"admin".equals(a.role)) throw new ApiError(403, "admin_only");
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                        + title + "</h1></body></html>");
    }

    // ---- game socket ----

    private WebSocketListener listener(String phone) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                ws.send(frame("welcome", "phone", phone));
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                JSONObject in;
                try {
                    in = new JSONObject(text);
                } catch (JSONException e) {
                    return;
                }
                synchronized (GamesRoutes.this) {
                    try {
                        handle(phone, ws, in);
                    } catch (ApiError e) {
                        ws.send(frame("error", "error", e.getMessage()));
                    } catch (JSONException e) {
                        ws.send(frame("error", "error", "server_error"));
                    }
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                synchronized (GamesRoutes.this) {
                    leave(phone, ws);
                }
                ws.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                synchronized (GamesRoutes.this) {
                    leave(phone, ws);
                }
            }
        };
    }

    private void handle(String me, WebSocket ws, JSONObject in) throws ApiError, JSONException {
        String type = in.optString("type", "");
        if ("ping".equals(type)) {
            ws.send(frame("pong"));
            return;
        }
        if ("create".equals(type)) {
            String game = in.optString("game", "");
            if (!GAMES.contains(game)) throw new ApiError(400, "bad_game");
            leave(me, ws);
            String code;
            do {
                code = String.valueOf(100000 + random.nextInt(900000));
            } while (rooms.containsKey(code));
            Room r = new Room("room" + (nextId++), code, game, Math.max(2, Math.min(32, in.optInt("maxPlayers", 8))));
            rooms.put(code, r);
            r.members.put(me, ws);
            roomOf.put(ws, r);
            ws.send(roomFrame("created", r).toString());
            return;
        }
        if ("join".equals(type)) {
            Room r = rooms.get(in.optString("code", "").trim());
            if (r == null) throw new ApiError(404, "room_not_found");
            if (!r.members.containsKey(me) && r.members.size() >= r.maxPlayers) throw new ApiError(409, "room_full");
            leave(me, ws);
            r.members.put(me, ws);
            roomOf.put(ws, r);
            ws.send(roomFrame("joined", r).toString());
            broadcast(r, new JSONObject().put("type", "room_sync").put("members", new JSONArray(r.members.keySet())), ws);
            return;
        }
        Room r = roomOf.get(ws);
        if (r == null) throw new ApiError(400, "not_in_room");
        if ("leave".equals(type)) {
            leave(me, ws);
            return;
        }
        if (type.startsWith(r.game + "_")) {
            switch (r.game) {
                case "words": words(r, me, ws, type, in); return;
                case "guess": guess(r, me, ws, type, in); return;
                case "puzzle": puzzle(r, me, type, in); return;
                case "stars": stars(r, me, type, in); return;
                case "team": team(r, type, in); return;
                default: chess(r, me, type, in); return;
            }
        }
        throw new ApiError(400, "bad_type");
    }

    private JSONObject roomFrame(String type, Room r) throws JSONException {
        JSONObject st = new JSONObject().put("scores", r.scores).put("starsScores", r.starsScores).put("wins", r.wins)
                .put("team", new JSONObject().put("A", r.team[0]).put("B", r.team[1]));
        if ("chess".equals(r.game)) st.put("chessFen", r.chess.fen()).put("chessWhite", r.white).put("chessBlack", r.black);
        return new JSONObject().put("type", type).put("code", r.code).put("roomId", r.id).put("game", r.game)
                .put("members", new JSONArray(r.members.keySet())).put("state", st);
    }

    private void leave(String me, WebSocket ws) {
        Room r = roomOf.remove(ws);
        if (r == null || r.members.get(me) != ws) return;
        r.members.remove(me);
        if (r.members.isEmpty()) {
            rooms.remove(r.code);
            return;
        }
        try {
            broadcast(r, new JSONObject().put("type", "member_left").put("phone", me), null);
            if ("chess".equals(r.game)) {
                boolean seat = me.equals(r.white) || me.equals(r.black);
                if (me.equals(r.white)) r.white = "";
                if (me.equals(r.black)) r.black = "";
                r.spectators.remove(me);
                if (seat) broadcast(r, roles(r), null);
            }
        } catch (JSONException ignored) {
        }
    }

    private static void broadcast(Room r, JSONObject o, WebSocket except) {
        String s = o.toString();
        for (WebSocket w : r.members.values()) {
            if (w != except) w.send(s);
        }
    }

    private static void inc(JSONObject map, String key) throws JSONException {
        map.put(key, map.optInt(key, 0) + 1);
    }

    /** A word is picked and its letters dealt shuffled; the first right answer scores and wins. */
    private void words(Room r, String me, WebSocket ws, String type, JSONObject in) throws ApiError, JSONException {
        if ("words_start".equals(type)) {
            r.word = WORDS[random.nextInt(WORDS.length)];
            List<String> letters = new ArrayList<>();
            for (char c : r.word.toCharArray()) letters.add(String.valueOf(c));
            Collections.shuffle(letters, random);
            broadcast(r, new JSONObject().put("type", "words_round").put("letters", new JSONArray(letters))
                    .put("length", r.word.length()).put("scores", r.scores), null);
        } else if ("words_submit".equals(type)) {
            if (r.word == null) throw new ApiError(400, "no_round");
            if (!r.word.equalsIgnoreCase(in.optString("word", "").trim())) {
                ws.send(frame("words_wrong"));
                return;
            }
            inc(r.scores, me);
            inc(r.wins, me);
            broadcast(r, new JSONObject().put("type", "words_result").put("winnerPhone", me).put("word", r.word)
                    .put("scores", r.scores).put("wins", r.wins), null);
            r.word = null;
        } else {
            throw new ApiError(400, "bad_type");
        }
    }

    /** A secret in 1..100; each player's tries are counted; the first hit wins the round. */
    private void guess(Room r, String me, WebSocket ws, String type, JSONObject in) throws ApiError, JSONException {
        if ("guess_begin".equals(type)) {
            r.secret = 1 + random.nextInt(100);
            r.attempts.clear();
            broadcast(r, new JSONObject().put("type", "guess_begin"), null);
        } else if ("guess_try".equals(type)) {
            if (r.secret == 0) throw new ApiError(400, "no_round");
            int v = in.optInt("value", 0);
            if (v < 1 || v > 100) throw new ApiError(400, "guess_range");
            int n = r.attempts.merge(me, 1, Integer::sum);
            if (v == r.secret) {
                inc(r.wins, me);
                broadcast(r, new JSONObject().put("type", "guess_won").put("winnerPhone", me).put("secret", r.secret)
                        .put("attempts", n).put("wins", r.wins), null);
                r.secret = 0;
            } else {
                ws.send(new JSONObject().put("type", "guess_hint").put("hint", v < r.secret ? "more" : "less")
                        .put("attempts", n).toString());
            }
        } else {
            throw new ApiError(400, "bad_type");
        }
    }

    /** The same shuffled deck of four pairs for all; the first to clear it (in at least 4 moves) wins. */
    private void puzzle(Room r, String me, String type, JSONObject in) throws ApiError, JSONException {
        if ("puzzle_new".equals(type)) {
            List<Integer> order = new ArrayList<>(Arrays.asList(0, 0, 1, 1, 2, 2, 3, 3));
            Collections.shuffle(order, random);
            r.puzzleOpen = true;
            broadcast(r, new JSONObject().put("type", "puzzle_round").put("order", new JSONArray(order)), null);
        } else if ("puzzle_done".equals(type)) {
            int moves = in.optInt("moves", 0);
            if (moves < 4) throw new ApiError(400, "puzzle_bad_moves");
            if (!r.puzzleOpen) throw new ApiError(400, "no_round");
            r.puzzleOpen = false;
            inc(r.wins, me);
            broadcast(r, new JSONObject().put("type", "puzzle_won").put("winnerPhone", me).put("moves", moves)
                    .put("wins", r.wins), null);
        } else {
            throw new ApiError(400, "bad_type");
        }
    }

    /** A round starts for all at once after the delay; scores count only until it ends. */
    private void stars(Room r, String me, String type, JSONObject in) throws ApiError, JSONException {
        long now = System.currentTimeMillis();
        if ("stars_start".equals(type)) {
            long startAt = now + Math.max(0, Math.min(10_000, in.optLong("delayMs", 3000)));
            r.starsEnd = startAt + STARS_SECONDS * 1000L;
            for (String k : new ArrayList<>(r.members.keySet())) r.starsScores.put(k, 0);
            broadcast(r, new JSONObject().put("type", "stars_go").put("startAt", startAt)
                    .put("durationSec", STARS_SECONDS), null);
        } else if ("stars_report".equals(type)) {
            if (now > r.starsEnd + 2000) throw new ApiError(400, "round_over");
            int score = in.optInt("score", 0);
            if (score < 0 || score < r.starsScores.optInt(me, 0)) throw new ApiError(400, "bad_score");
            r.starsScores.put(me, score);
            broadcast(r, new JSONObject().put("type", "stars_update").put("allScores", r.starsScores), null);
        } else {
            throw new ApiError(400, "bad_type");
        }
    }

    private void team(Room r, String type, JSONObject in) throws ApiError, JSONException {
        if ("team_delta".equals(type)) {
            int d = in.optInt("delta", 0);
            if (d != 1 && d != -1) throw new ApiError(400, "bad_delta");
            int i = "A".equals(in.optString("side")) ? 0 : "B".equals(in.optString("side")) ? 1 : -1;
            if (i < 0) throw new ApiError(400, "bad_side");
            r.team[i] = Math.max(0, r.team[i] + d);
        } else if ("team_reset".equals(type)) {
            r.team[0] = 0;
            r.team[1] = 0;
        } else {
            throw new ApiError(400, "bad_type");
        }
        broadcast(r, new JSONObject().put("type", "team_state")
                .put("team", new JSONObject().put("A", r.team[0]).put("B", r.team[1])), null);
    }

    private static JSONObject roles(Room r) throws JSONException {
        return new JSONObject().put("type", "chess_roles").put("white", r.white).put("black", r.black)
                .put("spectators", new JSONArray(r.spectators));
    }

    /** Seats (white first, then black, then spectators), moves checked by ChessRules, and chat. */
    private void chess(Room r, String me, String type, JSONObject in) throws ApiError, JSONException {
        if ("chess_role".equals(type)) {
            boolean seated = me.equals(r.white) || me.equals(r.black);
            if ("observer".equals(in.optString("role"))) {
                if (me.equals(r.white)) r.white = "";
                if (me.equals(r.black)) r.black = "";
                if (!r.spectators.contains(me)) r.spectators.add(me);
            } else if (!seated) {
                r.spectators.remove(me);
                if (r.white.isEmpty()) {
                    r.white = me;
                } else if (r.black.isEmpty()) {
                    r.black = me;
                } else if (!r.spectators.contains(me)) {
                    r.spectators.add(me);
                }
            }
            broadcast(r, roles(r), null);
            broadcast(r, chessState(r, null), null);
        } else if ("chess_move".equals(type)) {
            boolean w = r.chess.whiteToMove;
            if (!me.equals(r.white) && !me.equals(r.black)) throw new ApiError(403, "chess_not_player");
            if (r.chessOver) throw new ApiError(400, "chess_game_over");
            if (!me.equals(w ? r.white : r.black)) throw new ApiError(400, "chess_not_your_turn");
            String from = in.optString("from", ""), to = in.optString("to", "");
            if (!r.chess.move(from, to, in.optString("promotion", ""))) throw new ApiError(400, "chess_illegal");
            broadcast(r, chessState(r, from + to), null);
        } else if ("chess_chat".equals(type)) {
            String text = in.optString("text", "").trim();
            String audio = in.optString("audioUrl", "").trim();
            if (text.isEmpty() && audio.isEmpty()) throw new ApiError(400, "empty_message");
            broadcast(r, new JSONObject().put("type", "chess_chat").put("from", me).put("text", text)
                    .put("audioUrl", audio).put("transcript", in.optString("transcript", "")), null);
        } else {
            throw new ApiError(400, "bad_type");
        }
    }

    private JSONObject chessState(Room r, String lastMove) throws JSONException {
        ChessRules c = r.chess;
        boolean noMoves = c.legal().isEmpty();
        boolean check = c.inCheck(c.whiteToMove);
        boolean mate = noMoves && check;
        boolean stalemate = noMoves && !check;
        boolean draw = stalemate || c.insufficientMaterial() || c.halfmove >= 100;
        r.chessOver = mate || draw;
        JSONObject o = new JSONObject().put("type", "chess_state").put("fen", c.fen())
                .put("turn", c.whiteToMove ? "w" : "b").put("check", check).put("checkmate", mate)
                .put("stalemate", stalemate).put("draw", draw).put("gameOver", r.chessOver)
                .put("white", r.white).put("black", r.black);
        if (mate) o.put("winnerPhone", c.whiteToMove ? r.black : r.white);
        if (lastMove != null) o.put("lastMove", lastMove);
        return o;
    }

    private static String frame(String type, String... pairs) {
        try {
            JSONObject o = new JSONObject().put("type", type);
            for (int i = 0; i + 1 < pairs.length; i += 2) o.put(pairs[i], pairs[i + 1]);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- per-service stats ----

    private MockResponse click(Exchange x) throws Exception {
        Account me = x.account();
        String key = x.json().optString("service", "").trim();
        if (!key.matches("[a-z0-9_]{1,40}")) throw new ApiError(400, "bad_service");
        clicks.computeIfAbsent(key, k -> new ArrayList<>()).add(new Object[] {System.currentTimeMillis(), me.phone});
        return LansarelStubServer.ok(new JSONObject());
    }

    private MockResponse totals(Exchange x) throws Exception {
        x.account();
        JSONObject t = new JSONObject();
        for (Map.Entry<String, List<Object[]>> e : clicks.entrySet()) t.put(e.getKey(), e.getValue().size());
        return LansarelStubServer.ok(new JSONObject().put("totals", t));
    }

    /** Clicks on one service by day (UTC), with who clicked. */
    private MockResponse serviceStats(Exchange x) throws Exception {
        x.account();
        List<Object[]> list = clicks.getOrDefault(x.query("service"), Collections.emptyList());
        Map<String, JSONObject> days = new LinkedHashMap<>();
        for (Object[] c : list) {
            String day = Instant.ofEpochMilli((Long) c[0]).atZone(ZoneOffset.UTC).toLocalDate().toString();
            JSONObject d = days.computeIfAbsent(day, k -> {
                try {
                    return new JSONObject().put("day", k).put("count", 0).put("people", new JSONArray());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            });
            d.put("count", d.optInt("count") + 1);
            Account who = state.accounts.get((String) c[1]);
            d.getJSONArray("people").put(new JSONObject().put("phone", c[1])
                    .put("authorAvatarUrl", who != null ? who.profile.optString("avatarUrl", "") : ""));
        }
        return LansarelStubServer.ok(new JSONObject().put("total", list.size()).put("days", new JSONArray(days.values())));
    }

    /** Admin: per owner, the uploaded videos, posters and preview clips held. */
    private MockResponse previewDerivatives(Exchange x) throws Exception {
        if (!"admin".equals(x.account().role)) throw new ApiError(403, "admin_only");
        JSONObject by = new JSONObject();
        for (Media m : state.media.values()) {
            String kind = m.name.toLowerCase().contains("poster") ? "posters"
                    : m.name.toLowerCase().contains("preview") ? "previews"
                    : m.mime.startsWith("video/") ? "videoSources" : null;
            if (kind == null) continue;
            JSONObject o = by.optJSONObject(m.owner);
            if (o == null) {
                o = new JSONObject().put("videoSources", 0).put("posters", 0).put("previews", 0);
                by.put(m.owner, o);
            }
            inc(o, kind);
        }
        return LansarelStubServer.ok(new JSONObject().put("byPhone", by));
    }

    // ---- Slova (word chain) ----

    /** A new word-chain game of the caller and the phones in "with"; it becomes everyone's mini game. */
    private MockResponse slovaCreate(Exchange x) throws Exception {
        Account me = x.account();
        JSONArray with = x.json().optJSONArray("with");
        List<String> players = new ArrayList<>();
        players.add(me.phone);
        for (int i = 0; with != null && i < with.length(); i++) {
            String p = with.optString(i, "").trim();
            if (!state.accounts.containsKey(p)) throw new ApiError(404, "peer_not_found");
            if (!players.contains(p)) players.add(p);
        }
        if (players.size() < 2) throw new ApiError(400, "need_players");
        SlovaGame g = new SlovaGame("s" + (nextId++), players);
        slova.put(g.id, g);
        for (String p : players) slovaMini.put(p, g.id);
        return LansarelStubServer.ok(new JSONObject().put("gameId", g.id));
    }

    /** A word on one's turn: new, of letters, starting with the last letter of the previous word. */
    private MockResponse slovaWord(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        SlovaGame g = slovaGame(me, in.optString("gameId", ""));
        if (!g.players.get(g.turn).equals(me.phone)) throw new ApiError(400, "not_your_turn");
        String w = in.optString("word", "").trim().toUpperCase();
        if (!w.matches("[А-ЯЁ]{2,30}")) throw new ApiError(400, "bad_word");
        String need = needLetter(g);
        if (!need.isEmpty() && !w.startsWith(need)) throw new ApiError(400, "wrong_letter");
        if (g.words.contains(w)) throw new ApiError(400, "word_used");
        g.words.add(w);
        g.turn = (g.turn + 1) % g.players.size();
        return LansarelStubServer.ok(new JSONObject().put("needLetter", needLetter(g)));
    }

    private SlovaGame slovaGame(Account me, String id) throws ApiError {
        SlovaGame g = slova.get(id);
        if (g == null) throw new ApiError(404, "game_not_found");
        if (!g.players.contains(me.phone)) throw new ApiError(403, "not_in_game");
        return g;
    }

    /** The last letter of the last word, skipping Ь, Ъ and Ы. */
    private static String needLetter(SlovaGame g) {
        if (g.words.isEmpty()) return "";
        String w = g.words.get(g.words.size() - 1);
        for (int i = w.length() - 1; i >= 0; i--) {
            char c = w.charAt(i);
            if (c != 'Ь' && c != 'Ъ' && c != 'Ы') return String.valueOf(c);
        }
        return "";
    }

    private MockResponse slovaMyGames(Exchange x) throws Exception {
        Account me = x.account();
        JSONArray games = new JSONArray();
        for (SlovaGame g : slova.values()) if (g.players.contains(me.phone)) games.put(g.id);
        return LansarelStubServer.ok(new JSONObject().put("games", games)
                .put("miniGameId", slovaMini.getOrDefault(me.phone, "")));
    }

    private MockResponse slovaState(Exchange x) throws Exception {
        Account me = x.account();
        SlovaGame g = slovaGame(me, x.query("gameId"));
        Account turn = state.accounts.get(g.players.get(g.turn));
        JSONObject o = new JSONObject().put("needLetter", needLetter(g)).put("total", g.words.size())
                .put("turnIsMine", g.players.get(g.turn).equals(me.phone))
                .put("turnName", turn != null ? turn.name() : "")
                .put("turnAvatarUrl", turn != null ? turn.profile.optString("avatarUrl", "") : "")
                .put("meAvatarUrl", me.profile.optString("avatarUrl", ""))
                .put("lastWord", g.words.isEmpty() ? "—" : g.words.get(g.words.size() - 1)).put("lastImageUrl", "");
        return LansarelStubServer.ok(new JSONObject().put("game", o));
    }

    /** The token comes in the body; the caller's mini overlay stops showing its game. */
    private MockResponse slovaMiniClose(Exchange x) throws Exception {
        Account a = state.byToken(x.json().optString("token", x.query("token")));
        if (a == null) throw new ApiError(401, "invalid_token");
        slovaMini.remove(a.phone);
        return LansarelStubServer.ok(new JSONObject());
    }
}
