/*
 * Turns chat messages, menu entry points and user input into reminder items and scheduled "send
 * later" items, either handing them to LansarelAlarmEditor or saving and scheduling them directly.
 * A chat message leads to a choice dialog: one branch opens the alarm editor for a reminder, the
 * other starts the send-later chain. That chain runs promptSendLater, then the recipient picker,
 * then the compose dialog, then finishSendCompose, which uploads any attachment on a background
 * thread and opens the editor with a fresh item due in ten minutes. The private dialog chains for
 * the simple, preset, custom-minute and date-time reminders end in save, which fills the item,
 * upserts it in LansarelReminderStore and schedules it. Values that several lambdas must change
 * are held in one-element arrays, and network work runs on named threads that post results back
 * with runOnUiThread.
 */
package com.lansarel.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * UI точки входа напоминаний.
 */
public final class LansarelRemindUi {

    /**
     * Ten minutes in milliseconds (10 × 60 × 1000 = 600000). It is assigned as nagEveryMs on the
     * send items built in promptSendLater, finishSendCompose and promptSendTextMulti.
     */
    private static final long DEFAULT_SEND_REPEAT_MS = 10L * 60L * 1000L;

    /**
     * The class holds only static methods, so the private constructor keeps it from being
     * instantiated.
     */
    private LansarelRemindUi() {}

    /**
     * Convenience overload for callers without an avatar; it forwards a null avatarUrl.
     */
    public static void fromChat(AppCompatActivity activity, ChatMessage msg, String peer, String groupId) {
        fromChat(activity, msg, peer, groupId, null);
    }

    /**
     * Shows a two-way choice for one chat message: a reminder built from it, or a delayed send
     * back to the same peer or group. Both branches reuse the snippet computed here.
     */
    public static void fromChat(
        AppCompatActivity activity,
        ChatMessage msg,
        String peer,
        String groupId,
        @Nullable String avatarUrl
    ) {
        // Both values come from the store helpers. The snippet becomes the reminder body in one
        // branch and the prefilled send text in the other.
        final String snippet = LansarelReminderStore.snippetOf(msg);
        final String mediaKind = LansarelReminderStore.mediaKindOf(msg);
        // Photo, video and audio messages get their own default title. Any other kind falls back
        // to the generic chat title, and so does a null kind, because the string literal is the
        // receiver of equals.
        int fromRes = R.string.remind_from_chat;
        if ("photo".equals(mediaKind)) {
            fromRes = R.string.remind_from_photo;
        } else if ("video".equals(mediaKind)) {
            fromRes = R.string.remind_from_video;
        } else if ("audio".equals(mediaKind)) {
            fromRes = R.string.remind_from_audio;
        }
        final String titleDefault = activity.getString(fromRes);

        // The view is inflated with a null root because the AlertDialog supplies the parent once
        // setView attaches it.
        View choice = LayoutInflater.from(activity).inflate(R.layout.dialog_remind_choice, null, false);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.remind_chat_or_send)
            .setView(choice)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
        // Either button may be absent from the layout. The null checks then skip wiring it, and
        // the dialog still offers Cancel.
        View btnRemind = choice.findViewById(R.id.remind_choice_remind);
        View btnSend = choice.findViewById(R.id.remind_choice_send);
        if (btnRemind != null) {
            btnRemind.setOnClickListener(v -> {
                // The choice dialog is dismissed first so it does not stay behind the editor or
                // picker opened next.
                dialog.dismiss();
                // Opens the editor in "sound" kind with an empty send text. A null message gives
                // an empty message id, and the message and avatar are passed on as they are.
                LansarelAlarmEditor.openNew(
                    activity, "sound", titleDefault, snippet, peer, groupId, "", msg != null ? msg.id : "", msg, avatarUrl);
            });
        }
        if (btnSend != null) {
            btnSend.setOnClickListener(v -> {
                dialog.dismiss();
                // The send-later flow is prefilled with this chat's peer or group and with the
                // message snippet as the text.
                promptSendLater(activity, peer, groupId, snippet);
            });
        }
        dialog.show();
    }

    /**
     * One dialog with title and body fields, a relative-delay button and an absolute date-time
     * button. Whichever of the two was set last decides the time. The OK handler saves a one-shot
     * reminder (interval 0) that carries the given message id.
     */
    private static void openSimpleRemind(
        AppCompatActivity activity,
        String defaultKind,
        String presetTitle,
        String presetBody,
        String peer,
        String groupId,
        String sendText,
        String messageId
    ) {
        // Both values live in one-element arrays so that the refresh lambdas and the picker
        // helpers can change them. The delay defaults to one hour. An atMs of 0 means no absolute
        // time has been picked, and in that case the delay is used.
        final long[] delayMs = new long[] { 60L * 60L * 1000L };
        final long[] atMs = new long[] { 0L };
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_remind_simple, null, false);
        EditText title = v.findViewById(R.id.remind_simple_title);
        EditText body = v.findViewById(R.id.remind_simple_body);
        if (title != null) {
            title.setText(presetTitle != null ? presetTitle : "");
        }
        if (body != null) {
            body.setText(presetBody != null ? presetBody : "");
        }
        Button afterButton = v.findViewById(R.id.remind_simple_after);
        Button whenButton = v.findViewById(R.id.remind_simple_datetime);
        // dd.MM.yyyy HH:mm in the default locale; for example 05.03.2025 14:30.
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        Runnable refreshAfter = () -> {
            if (afterButton == null) {
                return;
            }
            // The label shows whole minutes with a floor of 1. A 90000 ms delay shows 1 and
            // 3600000 ms shows 60, and 30000 ms would still show 1.
            long min = Math.max(1L, delayMs[0] / 60_000L);
            afterButton.setText(activity.getString(R.string.remind_after_label) + ": " + min + " мин");
        };
        Runnable refreshWhen = () -> {
            if (whenButton == null) {
                return;
            }
            // Без выбранной даты показывается время по умолчанию для выбора: через час
            long ts = atMs[0] > 0L ? atMs[0] : (System.currentTimeMillis() + 60L * 60L * 1000L);
            whenButton.setText(activity.getString(R.string.remind_pick_when_btn) + "\n" + fmt.format(ts));
        };
        // Both refresh runs happen once up front so the buttons show the default one-hour values
        // before any click.
        refreshAfter.run();
        refreshWhen.run();
        if (afterButton != null) {
            afterButton.setOnClickListener(v2 -> pickSimpleDelay(activity, delayMs, atMs, refreshAfter, refreshWhen));
        }
        if (whenButton != null) {
            whenButton.setOnClickListener(v2 -> pickSimpleDateTime(activity, delayMs, atMs, refreshAfter, refreshWhen));
        }
        // A null message id is normalized to an empty string before save stores it.
        String mid = messageId != null ? messageId : "";
        new AlertDialog.Builder(activity)
            .setTitle(R.string.remind_from_chat_opt)
            .setView(v)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.remind_create_ok, (d, w) -> {
                // The moment is computed when OK is pressed, not when the dialog opened, so a
                // relative delay counts from the press. A 10-minute delay confirmed at 12:00:30
                // gives 12:10:30.
                long at = atMs[0] > 0L ? atMs[0] : System.currentTimeMillis() + delayMs[0];
                // An absolute pick can already be in the past by the time OK is pressed, and a
                // past moment is also possible if the date-time picker chose one. The toast is
                // shown and nothing is saved.
                if (at <= System.currentTimeMillis()) {
                    Toast.makeText(activity, R.string.remind_time_past, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A blank title is replaced by the default remind_title string in the save call.
                // The body may stay empty.
                String t = title != null && title.getText() != null ? title.getText().toString().trim() : "";
                String b = body != null && body.getText() != null ? body.getText().toString().trim() : "";
                save(
                    activity,
                    at,
                    0L,
                    defaultKind,
                    TextUtils.isEmpty(t) ? activity.getString(R.string.remind_title) : t,
                    b,
                    peer,
                    groupId,
                    sendText,
                    mid,
                    null);
            })
            .show();
    }

    /**
     * Offers six fixed delays plus a custom-minutes entry. The order of opts must match the
     * presets array below, index for index, with the custom entry last.
     */
    private static void pickSimpleDelay(
        AppCompatActivity activity,
        long[] delayMs,
        long[] atMs,
        Runnable refreshAfter,
        Runnable refreshWhen
    ) {
        CharSequence[] opts = new CharSequence[] {
            activity.getString(R.string.remind_preset_10m),
            activity.getString(R.string.remind_preset_30m),
            activity.getString(R.string.remind_preset_1h),
            activity.getString(R.string.remind_preset_2h),
            activity.getString(R.string.remind_preset_3h),
            activity.getString(R.string.remind_preset_24h),
            activity.getString(R.string.remind_pick_interval),
        };
        new AlertDialog.Builder(activity)
            .setTitle(R.string.remind_after_label)
            .setItems(opts, (dialog, which) -> {
                // Index 6 is the custom-interval entry. It returns before the presets lookup,
                // which has only indexes 0 to 5.
                if (which == 6) {
                    EditText input = new EditText(activity);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setHint(activity.getString(R.string.remind_minutes_hint));
                    // The input is prefilled with the current delay in minutes, using the same
                    // floor of 1 as the label.
                    input.setText(String.valueOf(Math.max(1L, delayMs[0] / 60_000L)));
                    // 16 dp converted to pixels with the display density; at density 2.0 this is
                    // 32 px.
                    int p = (int) (16 * activity.getResources().getDisplayMetrics().density);
                    input.setPadding(p, p, p, p);
                    new AlertDialog.Builder(activity)
                        .setTitle(R.string.remind_pick_interval)
                        .setView(input)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, (d, w) -> {
                            // Empty, non-numeric or out-of-int-range input makes parseInt throw.
                            // That leaves min at 0, which the check below rejects.
                            int min = 0;
                            try {
                                min = Integer.parseInt(input.getText().toString().trim());
                            } catch (Exception ignored) {
                            }
                            if (min < 1) {
                                Toast.makeText(activity, R.string.remind_bad_interval, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The long literal makes the multiplication long, so large minute
                            // counts do not overflow int. For example, 1500 minutes gives 90000000
                            // ms.
                            delayMs[0] = min * 60_000L;
                            // Clearing atMs makes the relative delay take effect again, both for
                            // the labels and for the OK handler.
                            atMs[0] = 0L;
                            refreshAfter.run();
                            refreshWhen.run();
                        })
                        .show();
                    return;
                }
                long[] presets = new long[] {
                    10L * 60L * 1000L,
                    30L * 60L * 1000L,
                    60L * 60L * 1000L,
                    120L * 60L * 1000L,
                    180L * 60L * 1000L,
                    24L * 60L * 60L * 1000L,
                };
                // Example: index 2 gives 3600000 ms (one hour), and any earlier absolute pick is
                // dropped.
                delayMs[0] = presets[which];
                atMs[0] = 0L;
                refreshAfter.run();
                refreshWhen.run();
            })
            .show();
    }

    /**
     * Chains a date picker into a time picker. The chosen moment becomes the absolute time, and
     * the delay is kept in sync for the label.
     */
    private static void pickSimpleDateTime(
        AppCompatActivity activity,
        long[] delayMs,
        long[] atMs,
        Runnable refreshAfter,
        Runnable refreshWhen
    ) {
        // When nothing has been picked yet, the start value is one hour from now with seconds
        // cleared, matching the time the "when" button shows.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, 1);
        cal.set(Calendar.SECOND, 0);
        if (atMs[0] > 0L) {
            // A previous absolute pick replaces that default, so reopening the picker starts from
            // the last choice.
            cal.setTimeInMillis(atMs[0]);
        }
        // The same Calendar is changed by the date callback and then by the time callback. The
        // time dialog opens only after a date is confirmed.
        new DatePickerDialog(activity, (view, y, m, day) -> {
            cal.set(Calendar.YEAR, y);
            cal.set(Calendar.MONTH, m);
            cal.set(Calendar.DAY_OF_MONTH, day);
            new TimePickerDialog(activity, (view2, h, min) -> {
                cal.set(Calendar.HOUR_OF_DAY, h);
                cal.set(Calendar.MINUTE, min);
                cal.set(Calendar.SECOND, 0);
                // Cancelling the time dialog leaves atMs unchanged, even though the Calendar
                // already holds the new date.
                atMs[0] = cal.getTimeInMillis();
                // The delay is at least one minute. Picking 14:30 at 14:00 gives 1800000 ms, so
                // the label shows 30 min. A past pick gives 60000 ms while atMs stays in the past,
                // and the OK check then rejects it.
                delayMs[0] = Math.max(60_000L, atMs[0] - System.currentTimeMillis());
                refreshAfter.run();
                refreshWhen.run();
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Отложенная отправка без предзаполненных получателей и текста. */
    public static void fromSendLater(AppCompatActivity activity) {
        promptSendLater(activity);
    }

    /** Из календаря открывается тот же сценарий отложенной отправки. */
    public static void fromCalendar(AppCompatActivity activity) {
        fromSendLater(activity);
    }

    /**
     * Requires a session token. It loads contacts on a background thread, merges them with groups
     * and shows a chat picker whose choice leads to a message picker.
     */
    @SuppressWarnings("unused")
    private static void promptRemindFromCalendar(AppCompatActivity activity) {
        // The SessionPrefs token is what the API calls below receive as the phone argument. An
        // empty token stops the flow with a login toast.
        String phone = SessionPrefs.getToken(activity);
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(activity, R.string.remind_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(activity, R.string.remind_loading_contacts, Toast.LENGTH_SHORT).show();
        // The network fetch must stay off the UI thread. Both the result and any error return
        // through runOnUiThread.
        new Thread(() -> {
            try {
                List<ContactItem> targets = LansarelForwardRecipients.mergeContactsAndGroups(
                    activity, LansarelApi.fetchContacts(activity, phone).contacts, null);
                activity.runOnUiThread(() -> showRemindPeerPicker(activity, targets));
            } catch (Exception e) {
                // Exceptions without a message still produce a toast, using a fixed fallback text.
                String msg = e.getMessage() != null ? e.getMessage() : "contacts";
                activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
            }
        }, "remind-pick-chat").start();
    }

    /**
     * Lists only targets with a non-empty id. The pick and labels lists are filled together, so a
     * dialog index w always refers to pick.get(w).
     */
    private static void showRemindPeerPicker(AppCompatActivity activity, List<ContactItem> targets) {
        if (targets == null || targets.isEmpty()) {
            Toast.makeText(activity, R.string.chat_no_contacts_to_send, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<ContactItem> pick = new ArrayList<>();
        ArrayList<CharSequence> labels = new ArrayList<>();
        for (ContactItem t : targets) {
            if (t == null || TextUtils.isEmpty(t.id)) {
                continue;
            }
            pick.add(t);
            String title = !TextUtils.isEmpty(t.title) ? t.title : t.id;
            // The target's own subtitle wins. Otherwise groups show no second line and contacts
            // show their id passed through PhonePrivacy.maskTailThree.
            String sub = !TextUtils.isEmpty(t.subtitleLine)
                ? t.subtitleLine
                : (t.isGroupTarget ? "" : PhonePrivacy.maskTailThree(t.id));
            // A label is either the title alone or the title and the subtitle on two lines.
            labels.add(TextUtils.isEmpty(sub) ? title : title + "\n" + sub);
        }
        if (pick.isEmpty()) {
            Toast.makeText(activity, R.string.chat_no_contacts_to_send, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(activity)
            .setTitle(R.string.remind_pick_chat)
            .setItems(labels.toArray(new CharSequence[0]), (d, w) -> {
                // Indexes outside the pick list are ignored.
                if (w >= 0 && w < pick.size()) {
                    loadMessagesForRemind(activity, pick.get(w));
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * Resolves the chosen target to either a group id or a normalized peer, then fetches its
     * messages on a background thread.
     */
    private static void loadMessagesForRemind(AppCompatActivity activity, ContactItem target) {
        String phone = SessionPrefs.getToken(activity);
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(activity, R.string.remind_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        // A group target uses its id as groupId and leaves peer empty. A contact target leaves
        // groupId empty.
        final String groupId = target.isGroupTarget ? target.id : "";
        String peer = "";
        if (!target.isGroupTarget) {
            peer = LansarelApi.normalizePhone(target.id);
            if (peer == null) {
                // When normalizePhone returns null, the trimmed raw id is used as the peer.
                peer = target.id.trim();
            }
        }
        // The value is copied into a final local because peer is reassigned above and lambdas can
        // only capture effectively final variables.
        final String peerKey = peer;
        Toast.makeText(activity, R.string.remind_loading_messages, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                List<ChatMessage> messages;
                // A non-empty groupId selects the group message fetch; otherwise the direct-chat
                // fetch runs for the peer. Both calls pass 50 with two nulls.
                if (!TextUtils.isEmpty(groupId)) {
                    messages = LansarelApi.fetchGroupMessages(activity, phone, groupId, null, null, 50);
                } else {
                    messages = LansarelApi.fetchMessages(activity, phone, peerKey, null, null, 50);
                }
                final String fPeer = peerKey;
                final String fGroup = groupId;
                activity.runOnUiThread(() ->
                    showRemindMessagePicker(activity, fPeer, fGroup, messages));
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "messages";
                activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
            }
        }, "remind-pick-msg").start();
    }

    /**
     * Lets the user pick one fetched message and opens the alarm editor prefilled from it.
     */
    private static void showRemindMessagePicker(
        AppCompatActivity activity,
        String peer,
        String groupId,
        List<ChatMessage> messages
    ) {
        if (messages == null || messages.isEmpty()) {
            Toast.makeText(activity, R.string.remind_no_messages, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<ChatMessage> pick = new ArrayList<>();
        ArrayList<CharSequence> labels = new ArrayList<>();
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());
        // The list is walked from the last element to the first, so the labels appear in the
        // reverse of the order the fetch returned.
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage m = messages.get(i);
            // Messages without an id are skipped. pick and labels grow together so that dialog
            // indexes line up.
            if (m == null || TextUtils.isEmpty(m.id)) {
                continue;
            }
            pick.add(m);
            String snippet = LansarelReminderStore.snippetOf(m);
            if (TextUtils.isEmpty(snippet)) {
                // This fallback applies only to the label. The chosen message's snippet is
                // recomputed raw from the message below.
                snippet = activity.getString(R.string.remind_from_chat);
            }
            // Snippets longer than 90 characters are cut to 87 plus an ellipsis. A 120-character
            // snippet becomes 88 characters.
            if (snippet.length() > 90) {
                snippet = snippet.substring(0, 87) + "…";
            }
            // A timestamp of 0 or less produces no date line, leaving the label as the snippet
            // alone.
            String when = m.ts > 0L ? fmt.format(new Date(m.ts)) : "";
            labels.add(TextUtils.isEmpty(when) ? snippet : when + "\n" + snippet);
        }
        if (pick.isEmpty()) {
            Toast.makeText(activity, R.string.remind_no_messages, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(activity)
            .setTitle(R.string.remind_pick_message)
            .setItems(labels.toArray(new CharSequence[0]), (d, w) -> {
                if (w < 0 || w >= pick.size()) {
                    return;
                }
                ChatMessage msg = pick.get(w);
                // The snippet is recomputed from the message, so the label's fallback text and
                // truncation do not carry over into the reminder body.
                String snippet = LansarelReminderStore.snippetOf(msg);
                String mk = LansarelReminderStore.mediaKindOf(msg);
                int fromRes = R.string.remind_from_chat;
                if ("photo".equals(mk)) {
                    fromRes = R.string.remind_from_photo;
                } else if ("video".equals(mk)) {
                    fromRes = R.string.remind_from_video;
                } else if ("audio".equals(mk)) {
                    fromRes = R.string.remind_from_audio;
                }
                // The same media-kind title choice as in fromChat. This call uses the
                // eight-argument openNew, with no message object or avatar.
                LansarelAlarmEditor.openNew(
                    activity,
                    "sound",
                    activity.getString(fromRes),
                    snippet,
                    peer,
                    groupId,
                    "",
                    msg.id);
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * Opens the editor for a new item in "alarm" kind, with the alarm-mode title and all other
     * text fields empty.
     */
    public static void fromAlarms(AppCompatActivity activity) {
        LansarelAlarmEditor.openNew(
            activity,
            "alarm",
            activity.getString(R.string.remind_alarm_mode),
            "",
            "",
            "",
            "");
    }

    /**
     * Clears the acknowledgement and nag state on the item first, so both branches below see it
     * cleared. A repeating item with a computable next time is re-enabled in place; any other item
     * goes to the editor.
     */
    static void promptReactivate(AppCompatActivity activity, LansarelReminderStore.Item item) {
        item.awaitingAck = false;
        item.nagLeft = 0;
        if (LansarelReminderStore.isRepeating(item)) {
            // The next occurrence is computed from the current time. A result of 0 or less means
            // there is none, and the user is sent to the editor instead.
            long next = LansarelReminderStore.computeNextAt(item, System.currentTimeMillis());
            if (next <= 0L) {
                LansarelAlarmEditor.open(activity, item, false);
                return;
            }
            item.nextAtMs = next;
            item.enabled = true;
            // The item is upserted in the store before it is scheduled. The list is reloaded only
            // when the caller is RemindersActivity.
            LansarelReminderStore.upsert(activity, item);
            LansarelReminderScheduler.schedule(activity, item);
            Toast.makeText(activity, R.string.remind_activated, Toast.LENGTH_SHORT).show();
            if (activity instanceof RemindersActivity) {
                ((RemindersActivity) activity).reload();
            }
            return;
        }
        LansarelAlarmEditor.open(activity, item, false);
    }

    /**
     * Отложенная отправка: выбор получателей (контакты + группы), затем текст и вложения; по умолчанию через 10 минут.
     */
    private static void promptSendLater(AppCompatActivity activity, @Nullable String prefillPeer, @Nullable String prefillGroupId, @Nullable String prefillText) {
        // This item only carries the prefilled recipients into the picker. finishSendCompose
        // builds a fresh item for the editor from its peer and group lists.
        LansarelReminderStore.Item item = new LansarelReminderStore.Item();
        item.kind = "send";
        item.nagEveryMs = DEFAULT_SEND_REPEAT_MS;
        ArrayList<String> peers = new ArrayList<>();
        ArrayList<String> groupIds = new ArrayList<>();
        if (!TextUtils.isEmpty(prefillPeer)) {
            // The prefilled peer is normalized like elsewhere in this class, falling back to the
            // trimmed raw value when normalizePhone returns null.
            String n = LansarelApi.normalizePhone(prefillPeer);
            peers.add(n != null ? n : prefillPeer.trim());
        }
        if (!TextUtils.isEmpty(prefillGroupId)) {
            groupIds.add(prefillGroupId.trim());
        }
        item.setRecipients(peers, groupIds);
        // The picker hands back a snapshot of the chosen contacts, which the compose dialog uses
        // only to draw the recipient avatars.
        LansarelAlarmEditor.pickRecipientsWithContacts(activity, item, snapshot ->
            showSendComposeDialog(activity, item, snapshot, prefillText));
    }

    /**
     * Shows the recipient avatars, a text field and four attachment buttons. OK requires some text
     * or an attachment, plus at least one recipient.
     */
    private static void showSendComposeDialog(
        AppCompatActivity activity,
        LansarelReminderStore.Item item,
        @Nullable List<ContactItem> recipientsSnapshot,
        @Nullable String prefillText
    ) {
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_remind_send_compose, null, false);
        LinearLayout lanes = v.findViewById(R.id.remind_compose_recipients);
        EditText text = v.findViewById(R.id.remind_compose_text);
        TextView attachLabel = v.findViewById(R.id.remind_compose_attach_label);
        if (text != null && !TextUtils.isEmpty(prefillText)) {
            text.setText(prefillText);
        }
        // Each snapshot entry becomes a column with a 40 dp circular avatar and a one-line name
        // capped at 72 dp. Null entries are skipped.
        if (lanes != null && recipientsSnapshot != null) {
            lanes.removeAllViews();
            float d = activity.getResources().getDisplayMetrics().density;
            int avSize = Math.round(40 * d);
            for (ContactItem c : recipientsSnapshot) {
                if (c == null) {
                    continue;
                }
                LinearLayout col = new LinearLayout(activity);
                col.setOrientation(LinearLayout.VERTICAL);
                col.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
                int pad = Math.round(6 * d);
                col.setPadding(pad, 0, pad, 0);
                ImageView iv = new ImageView(activity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(avSize, avSize);
                iv.setLayoutParams(lp);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String url = c.avatarUrl != null ? c.avatarUrl.trim() : "";
                // A blank avatar URL, or any Throwable from Glide setup, shows the placeholder
                // drawable instead.
                if (!TextUtils.isEmpty(url)) {
                    try {
                        Glide.with(activity)
                            .load(LansarelApi.absoluteUrl(activity, url))
                            .circleCrop()
                            .into(iv);
                    } catch (Throwable ignored) {
                        iv.setImageResource(R.drawable.ic_remind_hub_remind_photo);
                    }
                } else {
                    iv.setImageResource(R.drawable.ic_remind_hub_remind_photo);
                }
                TextView nm = new TextView(activity);
                // A contact with a null title shows its id.
                nm.setText(c.title != null ? c.title : c.id);
                nm.setTextSize(11f);
                nm.setMaxWidth(Math.round(72 * d));
                nm.setMaxLines(1);
                nm.setEllipsize(TextUtils.TruncateAt.END);
                nm.setGravity(android.view.Gravity.CENTER);
                col.addView(iv);
                col.addView(nm);
                lanes.addView(col);
            }
        }
        // attachUri is the confirmed attachment, or empty for none. attachKind is the kind for a
        // pick in progress or just finished. pickedKind is the kind of the attachment confirmed
        // before the current pick.
        final String[] attachUri = new String[] { "" };
        final String[] attachKind = new String[] { "" };
        final String[] pickedKind = new String[] { "" };
        final Runnable refreshAttach = () -> {
            if (attachLabel == null) {
                return;
            }
            if (TextUtils.isEmpty(attachUri[0])) {
                attachLabel.setVisibility(View.GONE);
                attachLabel.setText("");
            } else {
                attachLabel.setVisibility(View.VISIBLE);
                attachLabel.setText(
                    activity.getString(R.string.remind_compose_attach) + ": " + attachKind[0]);
            }
        };
        // The launcher is registered directly with the registry under a unique key, because the
        // activity is already running. This form is not tied to a lifecycle and must be
        // unregistered by hand, which the dismiss listener does. The array lets the click lambdas
        // reach it.
        final ActivityResultLauncher<String>[] pickHolder = new ActivityResultLauncher[1];
        pickHolder[0] = activity.getActivityResultRegistry().register(
            "remind_compose_" + System.nanoTime(),
            new ActivityResultContracts.GetContent(),
            uri -> {
                // Example: a photo is attached, so pickedKind is "photo". The user taps video,
                // which sets attachKind to "video", and then cancels. attachKind goes back to
                // "photo" while attachUri still points at the photo.
                if (uri == null) {
                    attachKind[0] = pickedKind[0];
                    return;
                }
                // On success the new kind becomes the confirmed one and the label is refreshed.
                pickedKind[0] = attachKind[0];
                attachUri[0] = uri.toString();
                refreshAttach.run();
            }
        );
        // All four buttons follow the same pattern, differing only in the kind they record and the
        // MIME filter passed to the content picker.
        View bPhoto = v.findViewById(R.id.remind_compose_photo);
        View bVideo = v.findViewById(R.id.remind_compose_video);
        View bFile = v.findViewById(R.id.remind_compose_file);
        View bVoice = v.findViewById(R.id.remind_compose_voice);
        if (bPhoto != null) {
            bPhoto.setOnClickListener(x -> {
                // The kind is set before launching because the result callback only gets a URI.
                // A cancelled pick restores the kind of the file that is already attached.
                attachKind[0] = "photo";
                if (pickHolder[0] != null) {
                    pickHolder[0].launch("image/*");
                }
            });
        }
        if (bVideo != null) {
            bVideo.setOnClickListener(x -> {
                attachKind[0] = "video";
                if (pickHolder[0] != null) {
                    pickHolder[0].launch("video/*");
                }
            });
        }
        if (bFile != null) {
            bFile.setOnClickListener(x -> {
                attachKind[0] = "file";
                if (pickHolder[0] != null) {
                    pickHolder[0].launch("*/*");
                }
            });
        }
        if (bVoice != null) {
            bVoice.setOnClickListener(x -> {
                attachKind[0] = "audio";
                if (pickHolder[0] != null) {
                    pickHolder[0].launch("audio/*");
                }
            });
        }
        // The dismiss listener unregisters the launcher whether the dialog closes by Cancel, by OK
        // or by tapping outside.
        new AlertDialog.Builder(activity)
            .setTitle(R.string.remind_send_at_scheduled)
            .setView(v)
            .setOnDismissListener(dd -> pickHolder[0].unregister())
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.remind_compose_next, (d, w) -> {
                // syncPrimaryRecipients runs before the peer and group lists are read for the
                // recipient check.
                String t = text != null && text.getText() != null ? text.getText().toString().trim() : "";
                item.syncPrimaryRecipients();
                if ((TextUtils.isEmpty(t) && TextUtils.isEmpty(attachUri[0]))
                    || (item.peers.isEmpty() && item.groupIds.isEmpty())) {
                    Toast.makeText(activity, R.string.remind_send_need_fields, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The text, the attachment URI and its kind move on to the background upload step.
                finishSendCompose(activity, item, t, attachUri[0], attachKind[0]);
            })
            .show();
    }

    /**
     * Uploads the attachment, if there is one, on a background thread. It then builds a new
     * once-only send item on the UI thread and opens it in the editor.
     */
    private static void finishSendCompose(
        AppCompatActivity activity,
        LansarelReminderStore.Item item,
        String sendText,
        @Nullable String attachUri,
        @Nullable String attachKindIn
    ) {
        Toast.makeText(activity, R.string.remind_loading_contacts, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String uploadedUrl = "";
            String mediaKind = attachKindIn != null ? attachKindIn : "";
            try {
                if (!TextUtils.isEmpty(attachUri)) {
                    String phone = SessionPrefs.getToken(activity);
                    Uri u = Uri.parse(attachUri);
                    // The file name and MIME type follow the recorded kind. Any other kind uploads
                    // as attach.bin with application/octet-stream.
                    String fn = "attach.bin";
                    String mime = "application/octet-stream";
                    if ("photo".equals(mediaKind)) {
                        fn = "photo.jpg";
                        mime = "image/jpeg";
                    } else if ("video".equals(mediaKind)) {
                        fn = "video.mp4";
                        mime = "video/mp4";
                    } else if ("audio".equals(mediaKind)) {
                        fn = "voice.m4a";
                        mime = "audio/mp4";
                    }
                    uploadedUrl = LansarelApi.uploadMediaFromUri(activity, phone, u, fn, mime);
                    // Every kind other than photo, video or audio is stored as "file", including
                    // an empty kind once an attachment exists.
                    if (!"photo".equals(mediaKind) && !"video".equals(mediaKind) && !"audio".equals(mediaKind)) {
                        mediaKind = "file";
                    }
                }
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "upload";
                activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
                return;
            }
            // A null upload result is stored as an empty media URL.
            String fUrl = uploadedUrl != null ? uploadedUrl : "";
            String fKind = mediaKind;
            activity.runOnUiThread(() -> {
                LansarelReminderStore.Item next = new LansarelReminderStore.Item();
                next.kind = "send";
                next.title = activity.getString(R.string.remind_send_later);
                next.body = sendText;
                next.sendText = sendText;
                next.chatMediaUrl = fUrl;
                next.chatMediaKind = fKind;
                next.nagEveryMs = DEFAULT_SEND_REPEAT_MS;
                // The lists are copied so the new item does not share list instances with the
                // picker's item.
                next.setRecipients(new ArrayList<>(item.peers), new ArrayList<>(item.groupIds));
                // The send is due ten minutes from now with seconds cleared; 14:03:45 becomes
                // 14:13.
                Calendar when = Calendar.getInstance();
                when.add(Calendar.MINUTE, 10);
                when.set(Calendar.SECOND, 0);
                next.nextAtMs = when.getTimeInMillis();
                next.repeatMode = "once";
                LansarelAlarmEditor.open(activity, next, true);
            });
        }, "remind-compose-up").start();
    }

    /**
     * Entry without prefill; all three prefill values are null.
     */
    private static void promptSendLater(AppCompatActivity activity) {
        promptSendLater(activity, null, null, null);
    }

    /**
     * Starts a send item with no recipients and, once pickRecipients completes, continues to the
     * text-only compose dialog.
     */
    @Deprecated
    private static void showLansarelPeerPicker(AppCompatActivity activity, List<ContactItem> contacts) {
        LansarelReminderStore.Item item = new LansarelReminderStore.Item();
        item.kind = "send";
        LansarelAlarmEditor.pickRecipients(activity, item, () -> promptSendTextMulti(activity, item));
    }

    /**
     * Text-only send compose. OK needs non-empty text and at least one peer or group, then opens
     * the editor with a new item due ten minutes from now.
     */
    private static void promptSendTextMulti(
        AppCompatActivity activity,
        LansarelReminderStore.Item item
    ) {
        EditText input = new EditText(activity);
        input.setHint(activity.getString(R.string.remind_send_text_hint));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        int p = (int) (16 * activity.getResources().getDisplayMetrics().density);
        input.setPadding(p, p, p, p);
        new AlertDialog.Builder(activity)
            .setTitle(R.string.remind_send_later)
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, (d, w) -> {
                String text = input.getText() != null ? input.getText().toString().trim() : "";
                item.syncPrimaryRecipients();
                if (TextUtils.isEmpty(text) || (item.peers.isEmpty() && item.groupIds.isEmpty())) {
                    Toast.makeText(activity, R.string.remind_send_need_fields, Toast.LENGTH_SHORT).show();
                    return;
                }
                LansarelReminderStore.Item next = new LansarelReminderStore.Item();
                next.kind = "send";
                next.title = activity.getString(R.string.remind_send_later);
                next.body = text;
                next.sendText = text;
                next.nagEveryMs = DEFAULT_SEND_REPEAT_MS;
                // The lists are copied for the same reason as in finishSendCompose. Unlike that
                // path, no repeat mode is set here.
                next.setRecipients(
                    new ArrayList<>(item.peers),
                    new ArrayList<>(item.groupIds));
                Calendar when = Calendar.getInstance();
                when.add(Calendar.MINUTE, 10);
                when.set(Calendar.SECOND, 0);
                next.nextAtMs = when.getTimeInMillis();
                LansarelAlarmEditor.open(activity, next, true);
            })
            .show();
    }

    /**
     * Seeds a send item with one target and goes straight to text entry. A group id is used as it
     * is, while a contact id is normalized or trimmed.
     */
    private static void promptSendText(AppCompatActivity activity, ContactItem target) {
        LansarelReminderStore.Item item = new LansarelReminderStore.Item();
        item.kind = "send";
        ArrayList<String> peers = new ArrayList<>();
        ArrayList<String> groups = new ArrayList<>();
        if (target.isGroupTarget) {
            groups.add(target.id);
        } else {
            String n = LansarelApi.normalizePhone(target.id);
            peers.add(n != null ? n : target.id.trim());
        }
        item.setRecipients(peers, groups);
        promptSendTextMulti(activity, item);
    }

    /**
     * Edits the title and body in a two-field dialog, then continues to pickPreset. A blank title
     * becomes the default remind_title string.
     */
    private static void promptTitleBody(
        AppCompatActivity activity,
        boolean periodic,
        String kind,
        String presetTitle,
        String presetBody,
        String peer,
        String groupId,
        String sendText
    ) {
        android.widget.LinearLayout box = new android.widget.LinearLayout(activity);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        int p = (int) (16 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(p, p / 2, p, 0);

        EditText et = new EditText(activity);
        et.setHint(activity.getString(R.string.remind_title_hint));
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        et.setText(presetTitle != null ? presetTitle : "");
        EditText body = new EditText(activity);
        body.setHint(activity.getString(R.string.remind_body_hint));
        body.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        body.setMinLines(2);
        body.setText(presetBody != null ? presetBody : "");
        box.addView(et);
        box.addView(body);
        new AlertDialog.Builder(activity)
            .setTitle(R.string.remind_edit_text)
            .setView(box)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, (d, w) -> {
                String t = et.getText() != null ? et.getText().toString().trim() : "";
                String b = body.getText() != null ? body.getText().toString().trim() : "";
                pickPreset(activity, periodic, kind,
                    TextUtils.isEmpty(t) ? activity.getString(R.string.remind_title) : t,
                    b, peer, groupId, sendText);
            })
            .show();
    }

    /**
     * The delays array runs parallel to opts. The two negative values mark the date-time and
     * custom-minute entries, which are routed away before delays is read.
     */
    private static void pickPreset(
        AppCompatActivity activity,
        boolean periodic,
        String kind,
        String title,
        String body,
        String peer,
        String groupId,
        String sendText
    ) {
        CharSequence[] opts = new CharSequence[] {
            activity.getString(R.string.remind_preset_10m),
            activity.getString(R.string.remind_preset_30m),
            activity.getString(R.string.remind_preset_1h),
            activity.getString(R.string.remind_preset_1d),
            activity.getString(R.string.remind_pick_datetime),
            activity.getString(R.string.remind_pick_interval),
        };
        long[] delays = new long[] {
            10L * 60L * 1000L,
            30L * 60L * 1000L,
            60L * 60L * 1000L,
            24L * 60L * 60L * 1000L,
            -1L,
            -2L,
        };
        new AlertDialog.Builder(activity)
            .setTitle(periodic ? R.string.remind_periodic : R.string.remind_once)
            .setItems(opts, (dialog, which) -> {
                if (which == 4) {
                    pickDateTime(activity, periodic, kind, title, body, peer, groupId, sendText, null);
                    return;
                }
                if (which == 5) {
                    pickCustomMinutes(activity, periodic, kind, title, body, peer, groupId, sendText);
                    return;
                }
                // For a periodic reminder the interval equals the first delay. Choosing 30 minutes
                // schedules the first run at now + 1800000 ms and repeats every 1800000 ms; a
                // one-shot reminder gets interval 0.
                long delay = delays[which];
                long at = System.currentTimeMillis() + delay;
                long interval = periodic ? delay : 0L;
                save(activity, at, interval, kind, title, body, peer, groupId, sendText, "", null);
            })
            .show();
    }

    /**
     * Reads a minute count and saves with that delay. The validation matches pickSimpleDelay, so
     * for example 45 minutes gives 2700000 ms.
     */
    private static void pickCustomMinutes(
        AppCompatActivity activity,
        boolean periodic,
        String kind,
        String title,
        String body,
        String peer,
        String groupId,
        String sendText
    ) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(activity.getString(R.string.remind_minutes_hint));
        int p = (int) (16 * activity.getResources().getDisplayMetrics().density);
        input.setPadding(p, p, p, p);
        new AlertDialog.Builder(activity)
            .setTitle(R.string.remind_pick_interval)
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, (d, w) -> {
                int min = 0;
                try {
                    min = Integer.parseInt(input.getText().toString().trim());
                } catch (Exception ignored) {
                }
                if (min < 1) {
                    Toast.makeText(activity, R.string.remind_bad_interval, Toast.LENGTH_SHORT).show();
                    return;
                }
                long delay = min * 60_000L;
                long at = System.currentTimeMillis() + delay;
                long interval = periodic ? delay : 0L;
                save(activity, at, interval, kind, title, body, peer, groupId, sendText, "", null);
            })
            .show();
    }

    /**
     * Date picker then time picker, both starting from the current time. editing is passed through
     * to save, so an existing item can be updated instead of a new one created.
     */
    private static void pickDateTime(
        AppCompatActivity activity,
        boolean periodic,
        String kind,
        String title,
        String body,
        String peer,
        String groupId,
        String sendText,
        LansarelReminderStore.Item editing
    ) {
        Calendar cal = Calendar.getInstance();
        new DatePickerDialog(activity, (view, y, m, day) -> {
            cal.set(Calendar.YEAR, y);
            cal.set(Calendar.MONTH, m);
            cal.set(Calendar.DAY_OF_MONTH, day);
            new TimePickerDialog(activity, (view2, h, min) -> {
                cal.set(Calendar.HOUR_OF_DAY, h);
                cal.set(Calendar.MINUTE, min);
                cal.set(Calendar.SECOND, 0);
                long at = cal.getTimeInMillis();
                // A past moment is rejected with a toast, and nothing is saved.
                if (at <= System.currentTimeMillis()) {
                    Toast.makeText(activity, R.string.remind_time_past, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A periodic interval is the span from now to the chosen moment, at least one
                // minute. Picking a moment two hours ahead gives 7200000 ms.
                long interval = periodic ? Math.max(60_000L, at - System.currentTimeMillis()) : 0L;
                save(activity, at, interval, kind, title, body, peer, groupId, sendText, "", editing);
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Creates a new item or updates editing in place, then persists, schedules and routes the user
     * onward.
     */
    private static void save(
        Context context,
        long nextAt,
        long interval,
        String kind,
        String title,
        String body,
        String peer,
        String groupId,
        String sendText,
        String messageId,
        LansarelReminderStore.Item editing
    ) {
        LansarelReminderStore.Item item = editing != null ? editing : new LansarelReminderStore.Item();
        if (editing == null) {
            // Only new items get a fresh id, so an edited item keeps its identity in the store.
            item.id = LansarelReminderStore.nextId(context);
        }
        item.title = title;
        item.body = body;
        item.nextAtMs = nextAt;
        item.intervalMs = interval;
        item.kind = kind;
        item.peer = peer != null ? peer : "";
        item.groupId = groupId != null ? groupId : "";
        // A new item always gets the message id, defaulting to empty. An edited item keeps its old
        // one unless a non-empty id is supplied.
        if (editing == null || !TextUtils.isEmpty(messageId)) {
            item.messageId = messageId != null ? messageId : "";
        }
        item.sendText = sendText != null ? sendText : "";
        // New items that are not sends and have no sound chosen get the beep3 sound from
        // LansarelReminderReceiver.
        if (editing == null && !"send".equals(kind) && TextUtils.isEmpty(item.soundKind)) {
            item.soundUri = LansarelReminderReceiver.beep3SoundUri(context).toString();
            item.soundKind = "beep3";
        }
        item.enabled = true;
        // The background helper needs an Activity, so other contexts skip it.
        if (context instanceof Activity) {
            AlarmBackgroundHelper.ensureOnCreate((Activity) context);
        }
        // The item is upserted in the store, the notification channel is ensured, and then the
        // item is scheduled.
        LansarelReminderStore.upsert(context, item);
        LansarelReminderReceiver.ensureChannel(context);
        LansarelReminderScheduler.schedule(context, item);
        Toast.makeText(context, editing != null ? R.string.remind_activated : R.string.remind_saved, Toast.LENGTH_SHORT).show();
        // An edit reloads the list only when the caller is RemindersActivity. A new item opens
        // RemindersActivity, and alarm-kind items add the "alarms" extra.
        if (editing != null && context instanceof RemindersActivity) {
            ((RemindersActivity) context).reload();
        } else if (editing == null) {
            Intent list = new Intent(context, RemindersActivity.class);
            if ("alarm".equals(kind)) {
                list.putExtra("alarms", true);
            }
            context.startActivity(list);
        }
    }
}
