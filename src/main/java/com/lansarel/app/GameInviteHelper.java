/*
 * Builds game invites and sends them to contacts as chat messages that carry the room details.
 * onInviteClick first checks for a session token and a socket URL. If the network helper already
 * holds a room code, it opens the recipient picker at once; otherwise it registers the picker as a
 * pending action and asks the helper to connect and create a room. openRecipientDialog loads
 * contacts on a background executor and hands them to the UI thread, where showPickDialog, or the
 * chess picker that gives each recipient a player or observer role, collects the selection.
 * Sending runs on another one-off executor: each recipient gets the chat line plus a gameInvite
 * JSON object, is recorded in GameRoomParticipantsStore, and the participants strip is then
 * refreshed.
 */
package com.lansarel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Share a game invite (same room code) via contacts picker. */
public final class GameInviteHelper {

    /**
     * The private constructor keeps the class static-only.
     */
    private GameInviteHelper() {
    }

    /** Localized informative title, or null if {@code game} is unknown / empty. */
    @Nullable
    public static String getGameTitle(@Nullable Context context, @Nullable String game) {
        // A null context, null game or empty game gives null, and formatInviteChatLine then falls
        // back to a generic title.
        if (context == null || game == null || game.isEmpty()) {
            return null;
        }
        // The key is trimmed before matching, so " chess " maps like "chess". Matching is
        // case-sensitive, so "Chess" falls to default and returns null.
        switch (game.trim()) {
            case "team":
                return context.getString(R.string.game_name_team);
            case "guess":
                return context.getString(R.string.game_name_guess);
            case "words":
                return context.getString(R.string.game_name_words);
            case "stars":
                return context.getString(R.string.game_name_stars);
            case "chess":
                return context.getString(R.string.game_name_chess);
            case "puzzle":
                return context.getString(R.string.game_name_puzzle);
            default:
                return null;
        }
    }

    /**
     * @param game registered {@code gameKey} (e.g. {@code guess}, {@code words}, …)
     */
    public static String formatInviteChatLine(@Nullable Context ctx, String game) {
        // Without a context no string resources can be read, so the message body is empty.
        if (ctx == null) {
            return "";
        }
        String title = getGameTitle(ctx, game);
        // For an unknown game key, getGameTitle returns null and the generic games-pick title is
        // used instead, so the invite text is still a full sentence.
        if (title == null || title.isEmpty()) {
            title = ctx.getString(R.string.games_pick_title);
        }
        // The title fills the format resource's argument; for example, game "chess" puts the chess
        // game name into the invite sentence.
        return ctx.getString(R.string.game_invite_chat_text_fmt, title);
    }

    /**
     * Called from the invite button on the UI thread, because it shows toasts and may open a
     * dialog directly. A missing token and a missing socket URL both stop here with the same
     * login-needed toast.
     */
    static void onInviteClick(AppCompatActivity activity, String game, GameNetworkHelper net) {
        String token = SessionPrefs.getToken(activity);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(activity, R.string.game_net_need_login, Toast.LENGTH_LONG).show();
            return;
        }
        String ws = LansarelGameNet.webSocketUrl(activity);
        if (ws == null) {
            Toast.makeText(activity, R.string.game_net_need_login, Toast.LENGTH_LONG).show();
            return;
        }
        // The room is reused only when the helper is in a room and also has a non-empty code;
        // otherwise a new room is created first.
        if (net.isInRoom() && !TextUtils.isEmpty(net.getRoomCode())) {
            openRecipientDialog(activity, game, net.getRoomCode(), net.getRoomId(), token, net);
        } else {
            // The lambda reads the room code and id from net when it runs, not now, so it gets the
            // values of the room that connectAndCreateRoom produces. It is registered before the
            // connect call so it is in place when the room becomes ready.
            net.setPendingAfterRoomReady(() ->
                    openRecipientDialog(activity, game, net.getRoomCode(), net.getRoomId(), token, net));
            net.connectAndCreateRoom();
        }
    }

    private static void openRecipientDialog(
            AppCompatActivity activity,
            String game,
            String roomCode,
            @Nullable String roomId,
            String token,
            @Nullable GameNetworkHelper net) {
        // This guards the case where the pending callback fires without a room code, so no invite
        // goes out without a code to join.
        if (TextUtils.isEmpty(roomCode)) {
            Toast.makeText(activity, R.string.game_invite_no_room_code, Toast.LENGTH_SHORT).show();
            return;
        }
        // Each call creates its own single-thread executor for one task, and the finally block
        // shuts it down so the thread ends afterwards.
        ExecutorService io = Executors.newSingleThreadExecutor();
        io.execute(() -> {
            try {
                LansarelApi.ContactsFetchResult res = LansarelApi.fetchContacts(activity, token);
                // A null contacts list becomes an empty list, so showPickDialog shows its
                // no-contacts toast instead of failing.
                List<ContactItem> contacts = res.contacts != null ? res.contacts : new ArrayList<>();
                activity.runOnUiThread(() -> {
                    // The fetch can finish after the activity has begun finishing; the dialog is
                    // then skipped.
                    if (activity.isFinishing()) {
                        return;
                    }
                    showPickDialog(activity, game, roomCode, roomId, token, contacts, net);
                });
            } catch (Exception e) {
                // A failed fetch is shown as a long toast, with a fixed fallback text when the
                // exception has no message.
                activity.runOnUiThread(() ->
                        Toast.makeText(
                                activity,
                                e.getMessage() != null ? e.getMessage() : "error",
                                Toast.LENGTH_LONG).show());
            } finally {
                io.shutdown();
            }
        });
    }

    private static void showPickDialog(
            AppCompatActivity activity,
            String game,
            String roomCode,
            @Nullable String roomId,
            String token,
            List<ContactItem> contacts,
            @Nullable GameNetworkHelper net) {
        // With no contacts, only a toast is shown and no dialog opens.
        if (contacts.isEmpty()) {
            Toast.makeText(activity, R.string.chat_no_contacts_to_send, Toast.LENGTH_SHORT).show();
            return;
        }
        // Chess uses a separate picker that assigns a role to each recipient; this method stops
        // here for chess.
        if ("chess".equals(game)) {
            showPickChessDialog(activity, game, roomCode, roomId, token, contacts, net);
            return;
        }
        LayoutInflater inflater = activity.getLayoutInflater();
        View dv = inflater.inflate(R.layout.dialog_forward_recipients, null);
        RecyclerView rv = dv.findViewById(R.id.rv_forward);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        ForwardPickAdapter adapter = new ForwardPickAdapter(contacts);
        rv.setAdapter(adapter);
        // Search filtering is bound to the same adapter, so getSelectedContacts reads the
        // selection the user made through the filtered list.
        LansarelForwardDialogSearch.bind(dv, adapter);

        Button send = dv.findViewById(R.id.btn_forward_send);
        // The dialog is created, not shown, at this point so that the send button's listener,
        // which lives in the custom view, can refer to dlg and dismiss it.
        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(R.string.game_invite_pick_title)
                .setView(dv)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        send.setOnClickListener(v2 -> {
            List<ContactItem> sel = adapter.getSelectedContacts();
            // With no recipients selected, the dialog stays open and only a toast is shown.
            if (sel.isEmpty()) {
                Toast.makeText(activity, R.string.forward_select_at_least_one, Toast.LENGTH_SHORT).show();
                return;
            }
            dlg.dismiss();
            ExecutorService io2 = Executors.newSingleThreadExecutor();
            io2.execute(() -> {
                try {
                    // The metadata does not depend on the recipient, so it is built once and
                    // reused. A null roomId is stored as an empty string, so the key is always
                    // present.
                    JSONObject meta = new JSONObject();
                    JSONObject inv = new JSONObject();
                    inv.put("game", game);
                    inv.put("code", roomCode);
                    inv.put("roomId", roomId != null ? roomId : "");
                    meta.put("gameInvite", inv);
                    String body = formatInviteChatLine(activity, game);
                    for (ContactItem rc : sel) {
                        // The contact id is normalized as a phone number; when normalization
                        // returns null, the trimmed raw id is used as the address.
                        String toPhone = LansarelApi.normalizePhone(rc.id);
                        if (toPhone == null) {
                            toPhone = rc.id.trim();
                        }
                        LansarelApi.sendMessage(
                                activity,
                                token,
                                toPhone,
                                "text",
                                body,
                                null,
                                null,
                                meta);
                        // A recipient is recorded only after sendMessage returns without throwing.
                        // An exception stops the loop, so earlier recipients stay sent and
                        // recorded and later ones are not sent.
                        GameRoomParticipantsStore.recordInvited(activity, game, roomCode, toPhone);
                    }
                    // The success toast and participant refresh run on the UI thread only after
                    // every recipient is done. net may be null, in which case only the toast
                    // appears.
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity, R.string.game_invite_sent, Toast.LENGTH_SHORT).show();
                        if (net != null) {
                            net.refreshParticipantsUi();
                        }
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show());
                } finally {
                    io2.shutdown();
                }
            });
        });
        dlg.show();
    }

    /**
     * This follows the same flow as showPickDialog, with a chess title and a role-aware adapter.
     * Each selection says whether the contact is invited as a player or an observer.
     */
    private static void showPickChessDialog(
            AppCompatActivity activity,
            String game,
            String roomCode,
            @Nullable String roomId,
            String token,
            List<ContactItem> contacts,
            @Nullable GameNetworkHelper net) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dv = inflater.inflate(R.layout.dialog_forward_recipients, null);
        RecyclerView rv = dv.findViewById(R.id.rv_forward);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        ForwardPickChessAdapter adapter = new ForwardPickChessAdapter(contacts);
        rv.setAdapter(adapter);
        LansarelForwardDialogSearch.bind(dv, adapter);

        Button send = dv.findViewById(R.id.btn_forward_send);
        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(R.string.game_invite_pick_title_chess)
                .setView(dv)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        send.setOnClickListener(v2 -> {
            // Selections are read through the RecyclerView as well as the adapter. An empty result
            // means no contact was given a role, which shows a chess-specific message.
            List<ForwardPickChessAdapter.Selection> sel = adapter.collectSelections(rv);
            if (sel.isEmpty()) {
                Toast.makeText(activity, R.string.game_chess_invite_pick_role, Toast.LENGTH_SHORT).show();
                return;
            }
            dlg.dismiss();
            ExecutorService io2 = Executors.newSingleThreadExecutor();
            io2.execute(() -> {
                try {
                    String body = formatInviteChatLine(activity, game);
                    for (ForwardPickChessAdapter.Selection sb : sel) {
                        ContactItem rc = sb.contact;
                        String toPhone = LansarelApi.normalizePhone(rc.id);
                        if (toPhone == null) {
                            toPhone = rc.id.trim();
                        }
                        // The metadata is rebuilt for each recipient because inviteRole differs:
                        // asPlayer true gives "player", and false gives "observer".
                        JSONObject meta = new JSONObject();
                        JSONObject inv = new JSONObject();
                        inv.put("game", game);
                        inv.put("code", roomCode);
                        inv.put("roomId", roomId != null ? roomId : "");
                        inv.put("inviteRole", sb.asPlayer ? "player" : "observer");
                        meta.put("gameInvite", inv);
                        LansarelApi.sendMessage(
                                activity,
                                token,
                                toPhone,
                                "text",
                                body,
                                null,
                                null,
                                meta);
                        // The role-specific store methods also add the phone to the room's
                        // combined list, so getInvitedPhones includes chess invitees.
                        if (sb.asPlayer) {
                            GameRoomParticipantsStore.recordInvitedPlayer(
                                    activity, game, roomCode, toPhone);
                        } else {
                            GameRoomParticipantsStore.recordInvitedObserver(
                                    activity, game, roomCode, toPhone);
                        }
                    }
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity, R.string.game_invite_sent, Toast.LENGTH_SHORT).show();
                        if (net != null) {
                            net.refreshParticipantsUi();
                        }
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show());
                } finally {
                    io2.shutdown();
                }
            });
        });
        dlg.show();
    }
}
