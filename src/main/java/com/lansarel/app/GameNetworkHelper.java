/*
 * Connects a game screen to a WebSocket game server, lets the player stay offline, create a room
 * or join one by code, and mirrors the room's members, scores and wins in a participants strip.
 * Every socket callback is posted to the main-thread Handler, where route parses the JSON message,
 * updates the connection and room fields, redraws the strip, runs a one-shot action once a room is
 * created or joined, and passes most messages on to the screen's MessageCallback. Views are looked
 * up in bind and null-checked wherever they are used, so a layout without one of them simply loses
 * that part of the UI. Chess rooms swap the reaction, score and wins columns for player and
 * observer tick columns.
 */
package com.lansarel.app;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebSocket-каркас для игровых комнат; свои сообщения отправляются через {@link #send}.
 */
public final class GameNetworkHelper {

    /**
     * Receives parsed server messages on the main thread, after route has applied its own state
     * changes, and only while the activity is neither finishing nor destroyed; ping, pong and
     * welcome are never delivered.
     */
    public interface MessageCallback {
        void onGameServerMessage(JSONObject msg);
    }

    private final AppCompatActivity activity;
    private final String gameId;
    private final MessageCallback callback;
    /**
     * A single client is reused for every connection; each connect call passes it a new listener,
     * and closeQuietly is the only way this class shuts it down.
     */
    private final LansarelGameWsClient ws = new LansarelGameWsClient();
    /**
     * Socket callbacks are posted here so that the fields below are read and written only on the
     * UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * View references are filled in by bind and stay null if bind was never called or the layout
     * lacks the id.
     */
    private Button netBtn;
    private TextView statusView;
    private LinearLayout playersRow;
    private ImageView myAvatarView;
    private TextView myPhoneCaption;
    private TextView hdrReaction;
    private TextView hdrScore;
    private TextView hdrWins;
    private TextView hdrChessPlayer;
    private TextView hdrChessObserverCol;
    /** Роли за шахматным столом. */
    private String chessWhitePhone;
    /**
     * Set only from non-blank values in setChessTableRoles, so a null or blank argument there
     * keeps the earlier role; leaveRoom and goOffline do not reset these.
     */
    private String chessBlackPhone;
    /**
     * Replaced wholesale whenever setChessTableRoles gets a non-null array; compared with
     * phonesMatch, so differently formatted numbers still match.
     */
    private final Set<String> chessSpectatorPhones = new HashSet<>();

    /**
     * connected turns true when the socket opens; inRoom turns true only on a created or joined
     * reply, and isInRoom needs both.
     */
    private boolean connected;
    private boolean inRoom;
    /** Код комнаты для приглашений и строки статуса. */
    private String currentRoomCode = "";
    /**
     * Empty string means no room; getRoomId still guards against null.
     */
    private String currentRoomId = "";

    /**
     * Trimmed numbers from the last members array; a member_left message removes one matching
     * entry, and a later members array replaces the whole list.
     */
    private final List<String> memberPhones = new ArrayList<>();
    /**
     * Keys are kept exactly as the server sent them, and merges overwrite per key without removing
     * others; scoreForPhone falls back to normalized and fuzzy matching when reading.
     */
    private final Map<String, Integer> scoreByPhone = new HashMap<>();
    /** Победы по номерам (words_result, guess_won, puzzle_won, state.wins). */
    private final Map<String, Integer> winsByPhone = new HashMap<>();

    /**
     * One-shot action for the next created or joined reply; it is dropped when the connection
     * fails, closes from a create, or goes offline.
     */
    private Runnable pendingAfterRoomReady;

    /**
     * No views are touched here; bind must be called before the menu button or status line does
     * anything.
     */
    public GameNetworkHelper(AppCompatActivity activity, String gameId, MessageCallback callback) {
        this.activity = activity;
        this.gameId = gameId;
        this.callback = callback;
    }

    /**
     * Binds without an invite button and without a participants strip.
     */
    public void bind(int netBtnId, int statusId) {
        bind(netBtnId, statusId, 0, 0);
    }

    /**
     * @param inviteProfileBtnId 0 — без кнопки приглашения.
     * @param playersRowId       LinearLayout для плашки игроков; 0 — не показывать.
     */
    public void bind(int netBtnId, int statusId, int inviteProfileBtnId, int playersRowId) {
        // findViewById returns null if the id is not in the current layout, so bind should run
        // after the content view is set.
        netBtn = activity.findViewById(netBtnId);
        statusView = activity.findViewById(statusId);
        if (playersRowId != 0) {
            playersRow = activity.findViewById(playersRowId);
        }
        if (netBtn != null) {
            // The network button is the only entry point to the offline, create and join menu.
            netBtn.setOnClickListener(v -> showMenu());
        }
        if (inviteProfileBtnId != 0) {
            Button btnFriend = activity.findViewById(inviteProfileBtnId);
            if (btnFriend != null) {
                // The helper itself is handed to the invite flow so it can read the current room
                // code and id.
                btnFriend.setOnClickListener(v ->
                        GameInviteHelper.onInviteClick(activity, gameId, GameNetworkHelper.this));
            }
        }
        // These ids are fixed and looked up whatever layout is used; screens without them get null
        // views that later calls skip.
        myAvatarView = activity.findViewById(R.id.iv_game_my_avatar);
        myPhoneCaption = activity.findViewById(R.id.tv_game_me_phone);
        hdrReaction = activity.findViewById(R.id.game_hdr_reaction);
        hdrScore = activity.findViewById(R.id.game_hdr_score);
        hdrWins = activity.findViewById(R.id.game_hdr_wins);
        hdrChessPlayer = activity.findViewById(R.id.game_hdr_chess_player);
        hdrChessObserverCol = activity.findViewById(R.id.game_hdr_chess_observer_col);
        // Column headers are chosen once per bind from gameId, matching the columns that
        // rebuildParticipantsPanel adds per row.
        applyChessColumnHeaders();
        // Starts in the offline state until a socket opens.
        setStatusText(activity.getString(R.string.game_net_offline));
        refreshMyAvatarUi();
    }

    /**
     * For chess, shows the player and observer headers and hides reaction, score and wins; for any
     * other game it is the reverse.
     */
    private void applyChessColumnHeaders() {
        boolean chess = "chess".equals(gameId);
        int f = chess ? View.VISIBLE : View.GONE;
        int inv = chess ? View.GONE : View.VISIBLE;
        if (hdrReaction != null) {
            hdrReaction.setVisibility(inv);
        }
        if (hdrScore != null) {
            hdrScore.setVisibility(inv);
        }
        if (hdrWins != null) {
            hdrWins.setVisibility(inv);
        }
        if (hdrChessPlayer != null) {
            hdrChessPlayer.setVisibility(f);
        }
        if (hdrChessObserverCol != null) {
            hdrChessObserverCol.setVisibility(f);
        }
    }

    /** Роли белых/чёрных и список наблюдателей (номера). */
    public void setChessTableRoles(@Nullable String whitePhone, @Nullable String blackPhone,
            @Nullable JSONArray spectatorPhones) {
        // Blank or null arguments leave the previous white and black numbers in place; only
        // non-blank values overwrite them.
        if (whitePhone != null && !whitePhone.trim().isEmpty()) {
            chessWhitePhone = whitePhone.trim();
        }
        if (blackPhone != null && !blackPhone.trim().isEmpty()) {
            chessBlackPhone = blackPhone.trim();
        }
        // A null array keeps the current spectators, while an empty array clears them all.
        if (spectatorPhones != null) {
            chessSpectatorPhones.clear();
            for (int i = 0; i < spectatorPhones.length(); i++) {
                String p = spectatorPhones.optString(i, "").trim();
                if (!p.isEmpty()) {
                    chessSpectatorPhones.add(p);
                }
            }
        }
        // Posted so this can be called from any thread; the redraw then reads the roles on the
        // main thread.
        main.post(this::rebuildParticipantsPanel);
    }

    /**
     * Linear scan over the spectator set using phonesMatch, because the set holds numbers exactly
     * as received and a row may use another format.
     */
    private boolean chessSpectatorMatches(String rowPhone) {
        if (rowPhone == null || rowPhone.isEmpty()) {
            return false;
        }
        for (String s : chessSpectatorPhones) {
            if (phonesMatch(s, rowPhone)) {
                return true;
            }
        }
        return false;
    }

    /** Перерисовать плашку участников. */
    public void refreshParticipantsUi() {
        // Posting defers the redraw to the main thread, so repeated calls each queue their own
        // rebuild.
        main.post(this::rebuildParticipantsPanel);
    }

    /** Выполнится один раз после created / joined. */
    public void setPendingAfterRoomReady(@Nullable Runnable r) {
        // Replaces any action already waiting; passing null clears it.
        pendingAfterRoomReady = r;
    }

    private void firePendingRoomReady() {
        // The field is cleared before running, so an action that registers a new one queues it for
        // the next room, and an action that throws never runs a second time.
        Runnable p = pendingAfterRoomReady;
        pendingAfterRoomReady = null;
        if (p != null) {
            p.run();
        }
    }

    /**
     * Called from the failure, create-close and offline paths so an action meant for one room
     * cannot fire on a later one.
     */
    public void clearPendingAfterRoom() {
        pendingAfterRoomReady = null;
    }

    @NonNull
    public String getRoomCode() {
        return currentRoomCode != null ? currentRoomCode : "";
    }

    @NonNull
    public String getRoomId() {
        return currentRoomId != null ? currentRoomId : "";
    }

    /** Создание комнаты по WS. */
    public void connectAndCreateRoom() {
        connectAndCreate();
    }

    /** Вход по коду комнаты. */
    public void connectAndJoinRoom(@Nullable String code) {
        // Blank codes are ignored without a toast or status change; unlike promptJoinCode there is
        // no minimum length check here.
        if (code == null || code.trim().isEmpty()) {
            return;
        }
        // Upper-casing matches the join dialog, so codes typed in either place reach the server in
        // the same form.
        connectAndJoin(code.trim().toUpperCase());
    }

    private void setStatusText(@NonNull String line) {
        if (statusView != null) {
            statusView.setText(line);
        }
    }

    private void showMenu() {
        // A null socket URL shows the game_net_need_login toast and opens no menu.
        String wsUrl = LansarelGameNet.webSocketUrl(activity);
        if (wsUrl == null) {
            Toast.makeText(activity, R.string.game_net_need_login, Toast.LENGTH_LONG).show();
            return;
        }
        // Item order fixes the which index in the click handler: 0 offline, 1 create, 2 join.
        String[] items = {
                activity.getString(R.string.game_net_menu_offline),
                activity.getString(R.string.game_net_menu_create),
                activity.getString(R.string.game_net_menu_join),
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.game_net_menu_title)
                .setItems(items, (d, which) -> {
                    if (which == 0) {
                        goOffline();
                    } else if (which == 1) {
                        connectAndCreate();
                    } else {
                        promptJoinCode();
                    }
                })
                .show();
    }

    /**
     * Closes the socket and resets every piece of room state except the chess roles, then redraws
     * and shows the offline status.
     */
    private void goOffline() {
        ws.closeQuietly();
        connected = false;
        inRoom = false;
        currentRoomCode = "";
        currentRoomId = "";
        memberPhones.clear();
        scoreByPhone.clear();
        winsByPhone.clear();
        clearPendingAfterRoom();
        main.post(this::rebuildParticipantsPanel);
        setStatusText(activity.getString(R.string.game_net_offline));
    }

    /**
     * Opens a fresh socket and asks the server for a new room once it is open; the room code
     * arrives later in a created message handled by route.
     */
    private void connectAndCreate() {
        String wsUrl = LansarelGameNet.webSocketUrl(activity);
        if (wsUrl == null) {
            Toast.makeText(activity, R.string.game_net_need_login, Toast.LENGTH_LONG).show();
            // Without a socket URL no room can be made, so the waiting action is dropped instead
            // of firing on some later room.
            clearPendingAfterRoom();
            return;
        }
        setStatusText(activity.getString(R.string.game_net_connecting));
        ws.connect(wsUrl, new LansarelGameWsClient.Listener() {
            @Override
            public void onOpen() {
                main.post(() -> {
                    // Marked connected before the create request goes out, so send works
                    // immediately after the socket opens.
                    connected = true;
                    JSONObject o = new JSONObject();
                    try {
                        o.put("type", "create");
                        o.put("game", gameId);
                        // Chess rooms request 32 slots, every other game 8.
                        o.put("maxPlayers", "chess".equals(gameId) ? 32 : 8);
                    } catch (Exception ignored) {
                    }
                    ws.sendJson(o);
                    // Says connected right after sending create; the room code replaces this text
                    // once the created reply arrives.
                    setStatusText(activity.getString(R.string.game_net_connected));
                });
            }

            @Override
            public void onMessage(String text) {
                // Messages are routed on the main thread in the order the socket delivered them.
                main.post(() -> route(text));
            }

            @Override
            public void onClosing(int code, String reason) {
                // A closing socket drops room membership and the waiting action, but the room
                // code, members and scores remain until goOffline or leaveRoom.
                main.post(() -> {
                    connected = false;
                    inRoom = false;
                    clearPendingAfterRoom();
                    setStatusText(activity.getString(R.string.game_net_offline));
                });
            }

            @Override
            public void onFailure(Throwable t, @Nullable Response response) {
                // Failures from both create and join go through onSocketFailure.
                main.post(() -> onSocketFailure(t));
            }
        });
    }

    /** A failed socket, created or joined, leaves the room and says why. */
    private void onSocketFailure(@Nullable Throwable t) {
        // Resets connection flags, drops the waiting action, shows the error status and toasts the
        // throwable's message, or "?" when there is none.
        connected = false;
        inRoom = false;
        clearPendingAfterRoom();
        setStatusText(activity.getString(R.string.game_net_err));
        Toast.makeText(activity,
                activity.getString(R.string.game_net_ws_fail,
                        t != null && t.getMessage() != null ? t.getMessage() : "?"),
                Toast.LENGTH_LONG).show();
    }

    private void promptJoinCode() {
        EditText input = new EditText(activity);
        // The caps flag only affects the soft keyboard, so the typed text is upper-cased again
        // when read.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setHint(R.string.game_net_code_hint);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.game_net_join_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    CharSequence t = input.getText();
                    String code = t != null ? t.toString().trim().toUpperCase() : "";
                    // Codes shorter than four characters are rejected; for example "ab1" becomes
                    // "AB1", length 3, so a toast is shown and no connection is made, and the
                    // dialog has already closed, so the user must reopen the menu.
                    if (code.length() < 4) {
                        Toast.makeText(activity, R.string.game_net_code_bad, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    connectAndJoin(code);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Same flow as connectAndCreate but sends a join with the code; a null URL returns silently
     * without a toast or clearing the waiting action.
     */
    private void connectAndJoin(@NonNull String code) {
        String wsUrl = LansarelGameNet.webSocketUrl(activity);
        if (wsUrl == null) {
            return;
        }
        setStatusText(activity.getString(R.string.game_net_connecting));
        ws.connect(wsUrl, new LansarelGameWsClient.Listener() {
            @Override
            public void onOpen() {
                main.post(() -> {
                    // The status stays on connecting until the joined reply sets the in-room text.
                    connected = true;
                    JSONObject o = new JSONObject();
                    try {
                        o.put("type", "join");
                        o.put("code", code);
                    } catch (Exception ignored) {
                    }
                    ws.sendJson(o);
                });
            }

            @Override
            public void onMessage(String text) {
                main.post(() -> route(text));
            }

            @Override
            public void onClosing(int code, String reason) {
                // Unlike the create listener, this close handler leaves pendingAfterRoomReady
                // untouched.
                main.post(() -> {
                    connected = false;
                    inRoom = false;
                    setStatusText(activity.getString(R.string.game_net_offline));
                });
            }

            @Override
            public void onFailure(Throwable t, @Nullable Response response) {
                main.post(() -> onSocketFailure(t));
            }
        });
    }

    /**
     * Clears first, so a missing members array empties the list; entries are trimmed and blanks
     * dropped, e.g. ["a ", "", "b"] gives [a, b].
     */
    private void syncMembersFromJsonArray(@Nullable JSONArray arr) {
        memberPhones.clear();
        if (arr == null) {
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            String p = arr.optString(i, "").trim();
            if (!p.isEmpty()) {
                memberPhones.add(p);
            }
        }
    }

    /**
     * Each key overwrites its entry and other keys are kept; optInt turns numeric strings into
     * ints and anything else into 0.
     */
    private void mergeScoresFromJsonObject(@Nullable JSONObject mapObj) {
        if (mapObj == null) {
            return;
        }
        Iterator<String> it = mapObj.keys();
        while (it.hasNext()) {
            String k = it.next();
            scoreByPhone.put(k, mapObj.optInt(k, 0));
        }
    }

    private void mergeWinsFromJsonObject(@Nullable JSONObject mapObj) {
        if (mapObj == null) {
            return;
        }
        Iterator<String> it = mapObj.keys();
        while (it.hasNext()) {
            String k = it.next();
            winsByPhone.put(k, mapObj.optInt(k, 0));
        }
    }

    /**
     * scores and starsScores both feed scoreByPhone, so when they share a key the starsScores
     * value, merged second, is kept.
     */
    private void mergeScoresFromState(@Nullable JSONObject state) {
        if (state == null) {
            return;
        }
        mergeScoresFromJsonObject(state.optJSONObject("scores"));
        mergeScoresFromJsonObject(state.optJSONObject("starsScores"));
        mergeWinsFromJsonObject(state.optJSONObject("wins"));
    }

    /**
     * Redraws the caller's own masked number and avatar; it runs at bind and at the start of every
     * panel rebuild.
     */
    private void refreshMyAvatarUi() {
        if (myAvatarView == null && myPhoneCaption == null) {
            return;
        }
        if (myAvatarView != null) {
            // A fully transparent background, so only the circle-cropped image shows.
            myAvatarView.setBackgroundColor(0x00000000);
        }
        String phone = SessionPrefs.getPhone(activity);
        if (myPhoneCaption != null) {
            if (phone != null && !phone.isEmpty()) {
                // The caption shows the number masked by PhonePrivacy and is hidden when no
                // session number is stored.
                myPhoneCaption.setText(PhonePrivacy.maskTailThree(phone));
                myPhoneCaption.setVisibility(View.VISIBLE);
            } else {
                myPhoneCaption.setText("");
                myPhoneCaption.setVisibility(View.GONE);
            }
        }
        if (myAvatarView != null) {
            loadAvatarIntoView(myAvatarView, phone);
        }
    }

    private void loadAvatarIntoView(@NonNull ImageView iv, @Nullable String phone) {
        bindGameAvatar(activity, iv, phone);
    }

    /** Аватар игрока: серверный путь из кэша контактов, для своего номера — из AvatarPrefs. */
    public static void bindGameAvatar(@NonNull AppCompatActivity act, @NonNull ImageView iv, @Nullable String phone) {
        try {
            // Cancels any earlier Glide load on this view so a slow older request cannot overwrite
            // the new image; Glide.with throws for a destroyed activity, which is why this is
            // caught.
            Glide.with(act).clear(iv);
        } catch (Exception ignored) {
        }
        String serverPath = ContactsAvatarCache.avatarServerPathForPhone(phone);
        if (serverPath != null && !serverPath.isEmpty()) {
            // The URL asks the server for a preview of at most 512 pixels, and Glide then decodes
            // at up to 640 by 640 before the circle crop.
            String url = LansarelApi.mediaUrlWithServerPreviewMax(
                    LansarelApi.absoluteUrl(act, serverPath), 512);
            try {
                Glide.with(act)
                        .load(url)
                        .apply(new RequestOptions()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .override(640, 640)
                                .circleCrop())
                        .dontAnimate()
                        .placeholder(android.R.drawable.sym_def_app_icon)
                        .error(android.R.drawable.sym_def_app_icon)
                        .fallback(android.R.drawable.sym_def_app_icon)
                        .into(iv);
            } catch (Throwable ignored) {
                // If Glide throws while the load is being set up, the view falls back to the
                // default icon straight away.
                iv.setImageResource(android.R.drawable.sym_def_app_icon);
            }
            return;
        }
        // Only the caller's own number may use the locally saved avatar settings; other numbers
        // without a cache entry get the default icon.
        if (phonesMatchStatic(phone, SessionPrefs.getPhone(act))) {
            String urlMap = AvatarPrefs.getServerAvatarUrl(act);
            if (urlMap != null && !urlMap.isEmpty()) {
                String url = LansarelApi.mediaUrlWithServerPreviewMax(
                        LansarelApi.absoluteUrl(act, urlMap), 512);
                try {
                    Glide.with(act)
                            .load(url)
                            .apply(new RequestOptions()
                                    .format(DecodeFormat.PREFER_RGB_565)
                                    .override(640, 640)
                                    .circleCrop())
                            .dontAnimate()
                            .placeholder(android.R.drawable.sym_def_app_icon)
                            .error(android.R.drawable.sym_def_app_icon)
                            .fallback(android.R.drawable.sym_def_app_icon)
                            .into(iv);
                } catch (Throwable ignored) {
                    iv.setImageResource(android.R.drawable.sym_def_app_icon);
                }
                return;
            }
            // The local URI is loaded without a size override or RGB_565 format, unlike the server
            // URLs.
            Uri loc = AvatarPrefs.getUri(act);
            if (loc != null) {
                try {
                    Glide.with(act)
                            .load(loc)
                            .apply(new RequestOptions().circleCrop())
                            .dontAnimate()
                            .placeholder(android.R.drawable.sym_def_app_icon)
                            .error(android.R.drawable.sym_def_app_icon)
                            .into(iv);
                } catch (Throwable ignored) {
                    iv.setImageResource(android.R.drawable.sym_def_app_icon);
                }
                return;
            }
        }
        // Reached when no source applies.
        iv.setImageResource(android.R.drawable.sym_def_app_icon);
    }

    /**
     * Exact equality first, then equality after normalizePhone; null input, or a null normalized
     * form, never matches.
     */
    private static boolean phonesMatchStatic(@Nullable String a, @Nullable String b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        String na = LansarelApi.normalizePhone(a);
        String nb = LansarelApi.normalizePhone(b);
        return na != null && na.equals(nb);
    }

    /**
     * Rebuilds every row from scratch, merging the caller, the socket members and the numbers
     * invited to this room into one list sorted with the caller first.
     */
    private void rebuildParticipantsPanel() {
        refreshMyAvatarUi();
        if (playersRow == null) {
            return;
        }
        playersRow.removeAllViews();
        // Pixel sizes come from density; for example at density 2.0 the 36 dp avatar is 72 px and
        // the 5 dp padding is 10 px.
        float dp = activity.getResources().getDisplayMetrics().density;
        int pad = Math.round(5 * dp);
        int size = Math.round(36 * dp);
        int reactPx = Math.round(52 * dp);
        int onlinePx = Math.round(72 * dp);
        String myPhone = SessionPrefs.getPhone(activity);
        // Invited numbers are stored per game and room code, so changing rooms shows a different
        // invite list.
        Set<String> invited = new HashSet<>(
                GameRoomParticipantsStore.getInvitedPhones(activity, gameId, currentRoomCode));
        // LinkedHashSet only removes exact string duplicates after trimming; two formats of the
        // same number stay as separate entries.
        LinkedHashSet<String> roster = new LinkedHashSet<>();
        if (myPhone != null && !myPhone.trim().isEmpty()) {
            roster.add(myPhone.trim());
        }
        for (String p : memberPhones) {
            if (p != null && !p.trim().isEmpty()) {
                roster.add(p.trim());
            }
        }
        for (String p : invited) {
            if (p != null && !p.isEmpty()) {
                roster.add(p);
            }
        }
        List<String> sorted = new ArrayList<>(roster);
        // Свой номер первым, остальные — по маскированному номеру
        Collections.sort(sorted, (a, b) -> {
            boolean am = myPhone != null && phonesMatch(a, myPhone);
            boolean bm = myPhone != null && phonesMatch(b, myPhone);
            if (am != bm) {
                return am ? -1 : 1;
            }
            return PhonePrivacy.maskTailThree(a).compareTo(PhonePrivacy.maskTailThree(b));
        });
        // The highest win count decides which rows are highlighted; all tied leaders are
        // highlighted, and nobody is when every count is 0.
        int maxWins = 0;
        for (String p : sorted) {
            int w = winsForPhone(p);
            if (w > maxWins) {
                maxWins = w;
            }
        }
        boolean chessLayout = "chess".equals(gameId);
        for (String p : sorted) {
            if (p == null || p.isEmpty()) {
                continue;
            }
            // A row counts as in the room and online only if some member number matches it through
            // phonesMatch.
            boolean inWs = false;
            for (String m : memberPhones) {
                if (phonesMatch(m, p)) {
                    inWs = true;
                    break;
                }
            }
            // The invite check uses the normalized number, or the trimmed raw number when
            // normalization returns null.
            String np = LansarelApi.normalizePhone(p);
            if (np == null) {
                np = p.trim();
            }
            boolean isInv = invited.contains(np);
            String reaction;
            // In-room status takes priority over invited; rows that are neither show an em dash.
            if (inWs) {
                reaction = activity.getString(R.string.game_participant_reaction_in_room);
            } else if (isInv) {
                reaction = activity.getString(R.string.game_participant_reaction_invited);
            } else {
                reaction = "\u2014";
            }
            String online = inWs
                    ? activity.getString(R.string.game_online_yes)
                    : activity.getString(R.string.game_online_no);
            String scoreStr = String.valueOf(scoreForPhone(p));
            int myWins = winsForPhone(p);
            String winsStr = String.valueOf(myWins);
            // The caller's row shows the you label rather than a masked number.
            String name = (myPhone != null && phonesMatch(p, myPhone))
                    ? activity.getString(R.string.game_participant_you)
                    : PhonePrivacy.maskTailThree(p);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            // Leader highlighting applies only outside chess.
            if (!chessLayout && maxWins > 0 && myWins == maxWins) {
                row.setBackgroundColor(0xffc8e6c9);
            }
            ImageView iv = new ImageView(activity);
            LinearLayout.LayoutParams lpAv = new LinearLayout.LayoutParams(size, size);
            iv.setLayoutParams(lpAv);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            loadAvatarIntoView(iv, p);
            TextView tvName = new TextView(activity);
            tvName.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            tvName.setText(name);
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            tvName.setTextColor(0xff263238);
            tvName.setMaxLines(2);
            tvName.setEllipsize(TextUtils.TruncateAt.END);
            // All four cells are built for every row, but chess rows add only the online cell plus
            // the two role cells.
            TextView tvReact = mkCell(activity, reaction, reactPx, pad);
            TextView tvOnline = mkCell(activity, online, onlinePx, pad);
            TextView tvScore = mkCell(activity, scoreStr, reactPx, pad);
            TextView tvWins = mkCell(activity, winsStr, reactPx, pad);
            row.addView(iv);
            row.addView(tvName);
            if (!chessLayout) {
                row.addView(tvReact);
            }
            row.addView(tvOnline);
            if (!chessLayout) {
                row.addView(tvScore);
                row.addView(tvWins);
            } else {
                // In chess the player column ticks whoever matches the white or black number, and
                // the observer column ticks spectators; a number can appear in both.
                int chessColPx = Math.round(48 * dp);
                int roleW = Math.round(56 * dp);
                boolean isW = chessWhitePhone != null && phonesMatch(p, chessWhitePhone);
                boolean isB = chessBlackPhone != null && phonesMatch(p, chessBlackPhone);
                boolean playerRole = isW || isB;
                boolean obsRole = chessSpectatorMatches(p);
                row.addView(mkCell(activity, playerRole ? "\u2713" : "", chessColPx, pad));
                row.addView(mkCell(activity, obsRole ? "\u2713" : "", roleW, pad));
            }
            playersRow.addView(row);
        }
    }

    @NonNull
    private static TextView mkCell(@NonNull AppCompatActivity act, @NonNull String text, int minW, int pad) {
        TextView tv = new TextView(act);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);
        tv.setMinWidth(minW);
        tv.setPadding(pad, 0, pad, 0);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        tv.setTextColor(0xff37474f);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        return tv;
    }

    /**
     * Same rule as phonesMatchStatic: exact equality, then equality of the normalized forms, with
     * null never matching.
     */
    private static boolean phonesMatch(@Nullable String a, @Nullable String b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        String na = LansarelApi.normalizePhone(a);
        String nb = LansarelApi.normalizePhone(b);
        return na != null && na.equals(nb);
    }

    /**
     * Looks up a score by exact key, then by normalized key, then by scanning every key with
     * phonesMatch; returns 0 when nothing matches.
     */
    private int scoreForPhone(@Nullable String phone) {
        if (phone == null) {
            return 0;
        }
        Integer v = scoreByPhone.get(phone);
        if (v != null) {
            return v;
        }
        String np = LansarelApi.normalizePhone(phone);
        if (np != null) {
            v = scoreByPhone.get(np);
            if (v != null) {
                return v;
            }
        }
        for (Map.Entry<String, Integer> e : scoreByPhone.entrySet()) {
            if (phonesMatch(e.getKey(), phone)) {
                return e.getValue();
            }
        }
        return 0;
    }

    /**
     * Same three-step lookup as scoreForPhone, against winsByPhone.
     */
    private int winsForPhone(@Nullable String phone) {
        if (phone == null) {
            return 0;
        }
        Integer v = winsByPhone.get(phone);
        if (v != null) {
            return v;
        }
        String np = LansarelApi.normalizePhone(phone);
        if (np != null) {
            v = winsByPhone.get(np);
            if (v != null) {
                return v;
            }
        }
        for (Map.Entry<String, Integer> e : winsByPhone.entrySet()) {
            if (phonesMatch(e.getKey(), phone)) {
                return e.getValue();
            }
        }
        return 0;
    }

    /** Перерисовать плашку участников вместе с аватарками. */
    public void refreshPlayerStripAvatars() {
        main.post(this::rebuildParticipantsPanel);
    }

    /**
     * Already on the main thread, since listeners post here; the UI updates it posts again run
     * before the callback post queued at the end.
     */
    private void route(String text) {
        final JSONObject msg;
        try {
            // Text that is not a JSON object is dropped and never reaches the callback.
            msg = new JSONObject(text);
        } catch (Exception e) {
            return;
        }
        String type = msg.optString("type", "");
        // A created reply sets room code, id and members but merges no state; its pending action
        // runs after the redraw.
        if ("created".equals(type)) {
            inRoom = true;
            currentRoomCode = msg.optString("code", "");
            currentRoomId = msg.optString("roomId", "");
            JSONArray mem = msg.optJSONArray("members");
            syncMembersFromJsonArray(mem);
            main.post(() -> {
                setStatusText(activity.getString(R.string.game_net_room_code, currentRoomCode));
                rebuildParticipantsPanel();
                firePendingRoomReady();
            });
        } else if ("joined".equals(type)) {
            inRoom = true;
            currentRoomCode = msg.optString("code", "");
            currentRoomId = msg.optString("roomId", "");
            JSONArray mem = msg.optJSONArray("members");
            syncMembersFromJsonArray(mem);
            mergeScoresFromState(msg.optJSONObject("state"));
            main.post(() -> {
                setStatusText(activity.getString(R.string.game_net_in_room, currentRoomCode));
                rebuildParticipantsPanel();
                firePendingRoomReady();
            });
        } else if ("room_sync".equals(type)) {
            JSONArray mem = msg.optJSONArray("members");
            syncMembersFromJsonArray(mem);
            main.post(this::rebuildParticipantsPanel);
        } else if ("member_left".equals(type)) {
            // Removes only the first matching member; an empty phone field changes nothing except
            // a redraw.
            String left = msg.optString("phone", "").trim();
            if (!left.isEmpty()) {
                for (Iterator<String> it = memberPhones.iterator(); it.hasNext(); ) {
                    if (phonesMatch(it.next(), left)) {
                        it.remove();
                        break;
                    }
                }
            }
            main.post(this::rebuildParticipantsPanel);
        } else if ("words_result".equals(type)) {
            // words_result can update both scores and wins; guess_won and puzzle_won below update
            // wins only.
            mergeScoresFromJsonObject(msg.optJSONObject("scores"));
            mergeWinsFromJsonObject(msg.optJSONObject("wins"));
            main.post(this::rebuildParticipantsPanel);
        } else if ("guess_won".equals(type)) {
            mergeWinsFromJsonObject(msg.optJSONObject("wins"));
            main.post(this::rebuildParticipantsPanel);
        } else if ("puzzle_won".equals(type)) {
            mergeWinsFromJsonObject(msg.optJSONObject("wins"));
            main.post(this::rebuildParticipantsPanel);
        } else if ("stars_update".equals(type)) {
            // stars_update merges allScores into the same score map used by the score column.
            mergeScoresFromJsonObject(msg.optJSONObject("allScores"));
            main.post(this::rebuildParticipantsPanel);
        } else if ("error".equals(type)) {
            main.post(() -> {
                String err = msg.optString("error", "?");
                // The bad_game error code gets its own message; any other code is shown inside the
                // generic server error text.
                String toast = "bad_game".equals(err)
                        ? activity.getString(R.string.game_net_server_bad_game)
                        : activity.getString(R.string.game_net_server_err, err);
                Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();
            });
        }
        // Only keep-alive and welcome messages stop here; every other type, handled above or
        // unknown, is passed to the callback.
        if ("ping".equals(type) || "pong".equals(type) || "welcome".equals(type)) {
            return;
        }
        main.post(() -> {
            // Skipped once the activity is finishing or destroyed, so screen code is not driven
            // after it has gone away.
            if (activity.isFinishing()) {
                return;
            }
            if (activity.isDestroyed()) {
                return;
            }
            if (callback != null) {
                // A throwing callback is logged rather than allowed to crash the main thread.
                try {
                    callback.onGameServerMessage(msg);
                } catch (Throwable t) {
                    Log.e("LansarelGame", "onGameServerMessage", t);
                }
            }
        });
    }

    /**
     * Returns whatever sendJson reports for the message.
     */
    public boolean send(@Nullable JSONObject msg) {
        return ws.sendJson(msg);
    }

    /** Комната подтверждена и сокет открыт. */
    public boolean isInRoom() {
        // Both flags are needed, since closing or failing clears connected but a stale room
        // confirmation must not count.
        return inRoom && connected;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Does nothing unless a socket is open; otherwise sends leave before closing and resets room
     * state, but the waiting action and chess roles are kept.
     */
    public void leaveRoom() {
        if (!connected) {
            return;
        }
        JSONObject o = new JSONObject();
        try {
            o.put("type", "leave");
        } catch (Exception ignored) {
        }
        ws.sendJson(o);
        ws.closeQuietly();
        connected = false;
        inRoom = false;
        currentRoomCode = "";
        currentRoomId = "";
        memberPhones.clear();
        scoreByPhone.clear();
        winsByPhone.clear();
        main.post(this::rebuildParticipantsPanel);
        setStatusText(activity.getString(R.string.game_net_offline));
    }

    /**
     * Closes the socket and drops state without sending leave or touching any views, since the
     * activity is going away.
     */
    public void onDestroy() {
        ws.closeQuietly();
        connected = false;
        inRoom = false;
        clearPendingAfterRoom();
    }
}
