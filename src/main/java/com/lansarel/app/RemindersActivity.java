/*
 * Shows one screen that lists reminders, alarms, send-later items or their fired history. The list
 * mode is picked once in onCreate from boolean intent extras and kept in the mode flags that every
 * later method checks. reload rebuilds the items or history list from LansarelReminderStore for
 * the current mode, then refreshes RowAdapter, scrolls and starts the per-second countdown;
 * onResume calls it, and so do most actions after they change a stored item. Row taps go through
 * onRowClick and onRowLongClick to dialogs that edit, delete, reactivate, postpone or open the
 * source chat. Avatar picking spans two steps that share pendingAvatarId and pendingAvatarLens,
 * and melody preview keeps one player in fields so only one row plays at a time.
 */
package com.lansarel.app;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lansarel.app.LansarelReminderStore.Item;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RemindersActivity extends AppCompatActivity {

    /**
     * Boolean extras that choose the list mode; onCreate reads each with a false default, so an
     * intent carrying none of them opens the default active reminder list.
     */
    static final String EXTRA_INACTIVE = "inactive";
    static final String EXTRA_HISTORY = "history";
    static final String EXTRA_ALARMS = "alarms";
    static final String EXTRA_ALARM_HISTORY = "alarm_history";
    static final String EXTRA_CHAT_HISTORY = "chat_history";
    static final String EXTRA_SEND = "send_later";
    static final String EXTRA_SEND_HISTORY = "send_history";
    /**
     * Int extras holding a reminder id; onCreate reads them with default 0, and only values above
     * 0 take effect.
     */
    static final String EXTRA_FIRED_ID = "fired_id";
    static final String EXTRA_FOCUS_REMIND_ID = "focus_remind_id";

    /**
     * Rows for every non-history mode, rebuilt from the store on each reload; the adapter indexes
     * it by grid position, so it must not change between notifyDataSetChanged and the next
     * getView.
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * Rows for the history modes; only one of items and history is shown at a time, chosen by
     * historyMode.
     */
    private final List<com.lansarel.app.LansarelReminderStore.Hist> history = new ArrayList<>();
    private RowAdapter adapter;
    private boolean inactiveMode;
    private boolean historyMode;
    private boolean alarmMode;
    private boolean alarmHistoryMode;
    private boolean chatHistoryMode;
    /**
     * True when the current list has no real rows and the grid shows a single message row; both
     * reload and RowAdapter.getCount set it, and the click handlers return early while it is set
     * so position 0 is never read from an empty list.
     */
    private boolean emptyPlaceholder;
    private boolean sendMode;
    private boolean sendHistoryMode;
    /**
     * Gallery picker for a reminder avatar; its result is applied to the item whose id sits in
     * pendingAvatarId.
     */
    private ActivityResultLauncher<String> pickAvatar;
    /**
     * Camera-permission request; on grant it opens the camera with the lens stored in
     * pendingAvatarLens.
     */
    private ActivityResultLauncher<String> pickAvatarCamPerm;
    private ActivityResultLauncher<Intent> pickAvatarCamera;
    /**
     * Id of the reminder whose avatar is being chosen, set in showItemMenu before a picker
     * launches and reset to -1 after a successful pick; the result callbacks ignore results while
     * it is 0 or below.
     */
    private int pendingAvatarId = -1;
    /**
     * Lens value passed to the camera screen, kept in a field so the permission callback can reuse
     * the choice made before the prompt appeared.
     */
    private int pendingAvatarLens = 0;
    /**
     * Main-looper handler that runs remainTick; its callbacks are removed in onPause and before
     * every reschedule.
     */
    private final Handler remainTickHandler = new Handler(Looper.getMainLooper());
    /**
     * At most one of rowPreviewMp and rowPreviewRt is live at a time; rowPreviewId names the row
     * that owns the preview, -1 when nothing plays.
     */
    private MediaPlayer rowPreviewMp;
    private Ringtone rowPreviewRt;
    private int rowPreviewId = -1;

    /** Ежесекундное обновление списка, пока до срабатывания меньше 10 минут. */
    private final Runnable remainTick = new Runnable() {
        @Override
        public void run() {
            // Stops the loop once the screen is finishing or showing a list that has no countdown.
            if (isFinishing() || historyMode || inactiveMode) return;
            // Re-posts itself only while some row is within ten minutes of firing, so the loop
            // ends by itself once no row is in that range.
            if (adapter != null && needsSecondCountdown()) {
                adapter.notifyDataSetChanged();
                remainTickHandler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Checks whether any enabled, not-yet-fired item fires within the next ten minutes; that is
     * the range where formatDuration shows seconds, so rows need a redraw every second. An item
     * due in 9 minutes returns true; one due in 11 minutes, or already past, returns false.
     */
    private boolean needsSecondCountdown() {
        long now = System.currentTimeMillis();
        for (Item it : items) {
            if (it == null || !it.enabled || it.awaitingAck) continue;
            long delta = it.nextAtMs - now;
            if (delta > 0L && delta < 10 * 60_000L) return true;
        }
        return false;
    }

    private void scheduleRemainTick() {
        // Clearing first keeps repeated calls, such as reload followed by onResume, from stacking
        // several one-second loops.
        remainTickHandler.removeCallbacks(remainTick);
        if (historyMode || inactiveMode) return;
        if (needsSecondCountdown()) {
            remainTickHandler.postDelayed(remainTick, 1000L);
        }
    }

    /**
     * Static wrapper so callers can build the fired-screen intent through this class.
     */
    static Intent intentFired(Context ctx, int reminderId) {
        return RemindFiredActivity.intent(ctx, reminderId);
    }

    /** Переход к чату (групповому или личному), из которого создано напоминание. */
    static Intent chatIntent(Context ctx, Item item) {
        // A group id wins over a peer, so an item with both opens the group chat. The
        // focus-message extra is added only when a message id is known, and the new-task flag lets
        // the intent be started from a non-activity context. Returns null when neither chat is
        // known, which callers use to hide or refuse the open-chat action.
        if (item == null) return null;
        if (!TextUtils.isEmpty(item.groupId)) {
            Intent i = new Intent(ctx, GroupChatActivity.class);
            i.putExtra("lansarel_gc_group_id", item.groupId);
            if (!TextUtils.isEmpty(item.messageId)) {
                i.putExtra("lansarel_gc_focus_message_id", item.messageId);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return i;
        }
        if (!TextUtils.isEmpty(item.peer)) {
            Intent i = new Intent(ctx, ChatActivity.class);
            i.putExtra("extra_phone", item.peer);
            i.putExtra("extra_title", item.title);
            i.putExtra("extra_unread", 0);
            if (!TextUtils.isEmpty(item.messageId)) {
                i.putExtra("extra_focus_message_id", item.messageId);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return i;
        }
        return null;
    }

    /**
     * Moves an alarm to a new trigger time and re-arms it: silences any sound still playing,
     * clears the fired state and nag counter, sets enabled, then hands the item to upsert and
     * schedule. The series anchor is kept apart from nextAtMs so repeat settings survive the
     * postponed ring.
     */
    static void postponeReminder(Context ctx, Item alarm, long newTriggerMs) {
        LansarelReminderReceiver.silenceFired(ctx, alarm.id);
        // When no anchor exists yet, the current trigger becomes the anchor before nextAtMs is
        // overwritten; otherwise the original time would be lost.
        if (alarm.seriesAtMs <= 0 && alarm.nextAtMs > 0) {
            alarm.seriesAtMs = alarm.nextAtMs;
        }
        long series = alarm.seriesAtMs;
        // A null repeat mode is treated as "once".
        String mode = alarm.repeatMode != null ? alarm.repeatMode : "once";
        int mask = alarm.daysMask;
        alarm.awaitingAck = false;
        alarm.nagLeft = 0;
        alarm.nextAtMs = newTriggerMs;
        // A custom series moves its anchor to the new trigger. Any other repeating mode gets its
        // saved anchor, mode and day mask written back; a one-time alarm keeps only the new
        // trigger.
        if ("custom".equals(mode)) {
            alarm.seriesAtMs = newTriggerMs;
        } else if (LansarelReminderStore.isRepeating(alarm)
                || (!"once".equals(mode) && !TextUtils.isEmpty(mode))) {
            alarm.seriesAtMs = series > 0 ? series : alarm.seriesAtMs;
            alarm.repeatMode = mode;
            alarm.daysMask = mask;
        }
        alarm.enabled = true;
        LansarelReminderStore.upsert(ctx, alarm);
        LansarelReminderScheduler.schedule(ctx, alarm);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three launchers are registered before setContentView, which meets the AndroidX rule
        // that registerForActivityResult must run before the activity reaches STARTED.
        pickAvatar =
                registerForActivityResult(
                        new ActivityResultContracts.GetContent(),
                        uri -> {
                            // Ignores a cancelled pick and a pick that arrives with no pending
                            // reminder id.
                            if (uri == null || pendingAvatarId <= 0) {
                                return;
                            }
                            // The item is reloaded from the store by id rather than taken from the
                            // visible list, so the avatar lands on its current stored state; if
                            // the item was deleted meanwhile the result is dropped.
                            Item item = com.lansarel.app.LansarelReminderStore.get(this, pendingAvatarId);
                            if (item == null) {
                                return;
                            }
                            // persistAvatarUri receives the picked URI, and its return value is
                            // what the item keeps.
                            item.avatarUri =
                                    com.lansarel.app.LansarelReminderStore.persistAvatarUri(this, uri);
                            com.lansarel.app.LansarelReminderStore.upsert(this, item);
                            // Clearing the id stops a late or repeated result from landing on the
                            // same reminder.
                            pendingAvatarId = -1;
                            reload();
                        });
        pickAvatarCamera =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            // The camera screen returns the captured media URI as the result
                            // intent's data; non-OK results, missing data and a missing pending id
                            // are all ignored.
                            if (result.getResultCode() != Activity.RESULT_OK
                                    || result.getData() == null
                                    || pendingAvatarId <= 0) {
                                return;
                            }
                            Uri uri = result.getData().getData();
                            if (uri == null) {
                                return;
                            }
                            Item item = com.lansarel.app.LansarelReminderStore.get(this, pendingAvatarId);
                            if (item == null) {
                                return;
                            }
                            item.avatarUri =
                                    com.lansarel.app.LansarelReminderStore.persistAvatarUri(this, uri);
                            com.lansarel.app.LansarelReminderStore.upsert(this, item);
                            pendingAvatarId = -1;
                            reload();
                        });
        pickAvatarCamPerm =
                registerForActivityResult(
                        new ActivityResultContracts.RequestPermission(),
                        granted -> {
                            // A denied permission only shows a toast; the stored lens is left
                            // unused.
                            if (!Boolean.TRUE.equals(granted)) {
                                Toast.makeText(
                                                this,
                                                R.string.remind_avatar_cam_need_perm,
                                                Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                            launchReminderAvatarCamera(pendingAvatarLens);
                        });
        setContentView(R.layout.activity_reminders);
        ClockStrip.bind(this);
        // Each mode comes from its own boolean extra with a false default; a missing intent leaves
        // every flag false.
        inactiveMode = getIntent() != null && getIntent().getBooleanExtra(EXTRA_INACTIVE, false);
        historyMode = getIntent() != null && getIntent().getBooleanExtra(EXTRA_HISTORY, false);
        alarmMode = getIntent() != null && getIntent().getBooleanExtra(EXTRA_ALARMS, false);
        alarmHistoryMode = getIntent() != null && getIntent().getBooleanExtra(EXTRA_ALARM_HISTORY, false);
        chatHistoryMode = getIntent() != null && getIntent().getBooleanExtra(EXTRA_CHAT_HISTORY, false);
        sendMode = getIntent() != null && getIntent().getBooleanExtra(EXTRA_SEND, false);
        sendHistoryMode = getIntent() != null && getIntent().getBooleanExtra(EXTRA_SEND_HISTORY, false);
        // History variants switch on the broader flags too, so code that checks only historyMode,
        // alarmMode or sendMode treats them right: alarm history sets historyMode and alarmMode,
        // chat history sets historyMode, send history sets historyMode and sendMode.
        if (alarmHistoryMode) {
            historyMode = true;
            alarmMode = true;
        }
        if (chatHistoryMode) {
            historyMode = true;
        }
        if (sendHistoryMode) {
            historyMode = true;
            sendMode = true;
        }
        // A fired id above 0 makes the window show over the lock screen and, further down, opens
        // the fired screen for that reminder.
        highlightId = getIntent() != null ? getIntent().getIntExtra(EXTRA_FIRED_ID, 0) : 0;
        // focusRemindId is consumed by splitFiredFirst, which opens that reminder's menu after the
        // next list build.
        focusRemindId = getIntent() != null ? getIntent().getIntExtra(EXTRA_FOCUS_REMIND_ID, 0) : 0;
        if (highlightId > 0) applyFiredScreenFlags();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView hint = findViewById(R.id.remind_hint);
        // Title checks run from most specific to least, since the history variants also set
        // historyMode, alarmMode or sendMode; alarm history must match before the plain history or
        // alarm branches.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> finish());
            if (alarmHistoryMode) {
                toolbar.setTitle(getString(R.string.remind_alarm_history));
            } else if (chatHistoryMode) {
                toolbar.setTitle(getString(R.string.remind_chat_history));
            } else if (sendHistoryMode) {
                toolbar.setTitle(getString(R.string.remind_send_history));
            } else if (sendMode) {
                toolbar.setTitle(getString(R.string.remind_send_list_title));
            } else if (historyMode) {
                toolbar.setTitle(getString(R.string.remind_history));
            } else if (inactiveMode) {
                toolbar.setTitle(getString(R.string.remind_inactive_title));
            } else if (alarmMode) {
                toolbar.setTitle(getString(R.string.remind_alarms_title));
            } else {
                toolbar.setTitle(getString(R.string.remind_calendar_title));
            }
        }
        // The hint order differs from the title order: alarmMode is tested before historyMode, so
        // an intent carrying both the alarms and history extras shows the alarms hint under the
        // history title.
        if (hint != null) {
            if (alarmHistoryMode) {
                hint.setText(R.string.remind_alarm_history);
            } else if (chatHistoryMode) {
                hint.setText(R.string.remind_chat_history);
            } else if (sendHistoryMode) {
                hint.setText(R.string.remind_send_history);
            } else if (sendMode) {
                hint.setText(R.string.remind_send_list_hint);
            } else if (alarmMode) {
                hint.setText(R.string.remind_alarms_hint);
            } else if (historyMode) {
                hint.setText(R.string.remind_history);
            } else if (inactiveMode) {
                hint.setText(R.string.remind_inactive_title);
            } else {
                hint.setText(R.string.remind_calendar_hint);
            }
        }
        View createSend = findViewById(R.id.btn_remind_create_send);
        if (createSend != null) {
            // The create-send button appears only in the active send list, not in send history.
            boolean showCreate = sendMode && !sendHistoryMode;
            createSend.setVisibility(showCreate ? View.VISIBLE : View.GONE);
            if (showCreate) {
                createSend.setOnClickListener(v -> LansarelRemindUi.fromSendLater(this));
            }
        }

        // The grid gets a single column through applyRemindCols; row clicks and long clicks map a
        // grid position to items or history.
        GridView gridReminders = findViewById(R.id.remind_list);
        adapter = new RowAdapter();
        gridReminders.setAdapter(adapter);
        applyRemindCols(gridReminders);
        gridReminders.setOnItemClickListener((parent, view, position, id) -> onRowClick(position));
        gridReminders.setOnItemLongClickListener(
                (parent, view, position, id) -> {
                    onRowLongClick(position);
                    return true;
                });
        // The column switcher bar is hidden in every mode.
        View colsBar = findViewById(R.id.remind_cols_bar);
        if (colsBar != null) colsBar.setVisibility(View.GONE);
        View addBtn = findViewById(R.id.btn_remind_add);
        View inactiveBtn = findViewById(R.id.btn_remind_inactive);
        View historyBtn = findViewById(R.id.btn_remind_history);
        View alarmsBtn = findViewById(R.id.btn_remind_alarms);
        View buttons = findViewById(R.id.remind_buttons);
        View alarmAddBar = findViewById(R.id.remind_alarm_add_bar);
        View subPanel = findViewById(R.id.remind_sub_panel);
        findViewById(R.id.remind_sub_alarms);
        findViewById(R.id.remind_sub_chat);
        findViewById(R.id.remind_sub_send);
        // Clips every image inside the button bar and sub-panel to its outline, at any nesting
        // depth.
        roundChildImages(buttons);
        roundChildImages(subPanel);
        // The inactive-list button and the alarm add bar are hidden in every mode.
        if (inactiveBtn != null) {
            inactiveBtn.setVisibility(View.GONE);
        }
        if (alarmAddBar != null) {
            alarmAddBar.setVisibility(View.GONE);
        }
        // Each sub-panel row gets its icon, title and action; tapping a row first hides the panel,
        // then runs the action. Mode rows start this activity again with a mode extra and the
        // clear-top flag.
        bindQuickAlarmRow();
        bindSubRow(R.id.sub_alarm_add, R.drawable.ic_remind_alarm_add, R.string.remind_sub_alarm_add,
                () -> LansarelRemindUi.fromAlarms(this));
        bindSubRow(R.id.sub_alarm_active, R.drawable.ic_remind_hub_alarm_photo, R.string.remind_sub_alarm_active,
                () -> startActivity(new Intent(this, RemindersActivity.class)
                        .putExtra(EXTRA_ALARMS, true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        bindSubRow(R.id.sub_alarm_done, R.drawable.ic_remind_alarm_history, R.string.remind_sub_alarm_done,
                () -> startActivity(new Intent(this, RemindersActivity.class)
                        .putExtra(EXTRA_ALARM_HISTORY, true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        // The active-reminder row sends no extra, which opens the default reminder list.
        bindSubRow(R.id.sub_chat_active, R.drawable.ic_remind_hub_remind_photo, R.string.remind_sub_chat_active,
                () -> startActivity(new Intent(this, RemindersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        bindSubRow(R.id.sub_chat_done, R.drawable.ic_remind_alarm_history, R.string.remind_sub_chat_done,
                () -> startActivity(new Intent(this, RemindersActivity.class)
                        .putExtra(EXTRA_CHAT_HISTORY, true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        bindSubRow(R.id.sub_send_add, R.drawable.ic_remind_alarm_add, R.string.remind_sub_send_add,
                () -> LansarelRemindUi.fromSendLater(this));
        bindSubRow(R.id.sub_send_active, R.drawable.ic_remind_choice_send, R.string.remind_sub_send_active,
                () -> startActivity(new Intent(this, RemindersActivity.class)
                        .putExtra(EXTRA_SEND, true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        bindSubRow(R.id.sub_send_done, R.drawable.ic_remind_alarm_history, R.string.remind_sub_send_done,
                () -> startActivity(new Intent(this, RemindersActivity.class)
                        .putExtra(EXTRA_SEND_HISTORY, true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        // True in every mode except plain history and the inactive list. Trace: chat history sets
        // chatHistoryMode, so the inner conjunction is false and the nav shows; plain history
        // leaves every specific flag false with historyMode true, so it is hidden.
        boolean showMainNav = !(!alarmHistoryMode && !chatHistoryMode && !sendHistoryMode
                && !sendMode && !alarmMode
                && (historyMode || inactiveMode));
        // The bottom buttons and sub-panel are removed for the inactive list and plain history;
        // every other mode wires the three buttons to onBottomNavTap with section numbers 1
        // alarms, 2 chat reminders and 3 send later, and starts with the panel closed.
        if (inactiveMode || (historyMode && !showMainNav)) {
            if (buttons != null) buttons.setVisibility(View.GONE);
            if (subPanel != null) subPanel.setVisibility(View.GONE);
        } else {
            if (buttons != null) buttons.setVisibility(View.VISIBLE);
            if (alarmsBtn != null) {
                alarmsBtn.setOnClickListener(v -> onBottomNavTap(1));
            }
            if (historyBtn != null) {
                historyBtn.setOnClickListener(v -> onBottomNavTap(2));
            }
            if (addBtn != null) {
                addBtn.setOnClickListener(v -> onBottomNavTap(3));
            }
            showSubMenu(0);
        }

        // ensureChannel runs in every mode; scheduling of all reminders runs only in the live
        // lists, not in history or inactive views.
        LansarelReminderReceiver.ensureChannel(this);
        if (!inactiveMode && !historyMode) {
            LansarelReminderScheduler.scheduleAll(this);
        }
        // The fired screen opens through a post on the grid, after the current layout pass, and
        // only when the id resolves to a stored item.
        if (highlightId > 0) {
            Item fired = com.lansarel.app.LansarelReminderStore.get(this, highlightId);
            if (fired != null) {
                gridReminders.post(() -> showFiredDialog(fired));
            }
        }
    }

    /**
     * Handles a bottom-nav tap by section number. If the tap names the list already shown, it
     * toggles that section's sub-panel; otherwise it closes the panel and starts this activity in
     * the target mode. In the alarm list, tapping 1 opens the alarm sub-panel, tapping 1 again
     * closes it, and tapping 3 starts the send list.
     */
    private void onBottomNavTap(int nav) {
        // Section 2 counts as the current list only in the default mode, when every mode flag is
        // false.
        boolean sameMode =
                (nav == 1 && alarmMode && !alarmHistoryMode)
                        || (nav == 2
                        && !alarmMode
                        && !alarmHistoryMode
                        && !sendMode
                        && !sendHistoryMode
                        && !chatHistoryMode
                        && !historyMode
                        && !inactiveMode)
                        || (nav == 3 && sendMode && !sendHistoryMode);
        if (sameMode) {
            if (shownSubSection == nav) showSubMenu(0);
            else showSubMenu(nav);
            return;
        }
        showSubMenu(0);
        // Section 2 adds no extra, so it lands in the default reminder list.
        Intent go = new Intent(this, RemindersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (nav == 1) {
            go.putExtra(EXTRA_ALARMS, true);
        } else if (nav == 3) {
            go.putExtra(EXTRA_SEND, true);
        }
        startActivity(go);
    }

    /**
     * Number of the open sub-panel section, 0 when closed; onBottomNavTap compares it with the
     * tapped section to choose between opening and closing.
     */
    private int shownSubSection;

    /**
     * Shows the sub-panel with only the section for nav visible, or hides everything for nav 0 or
     * below; the open section is recorded only when the panel view exists.
     */
    private void showSubMenu(int nav) {
        View panel = findViewById(R.id.remind_sub_panel);
        View subAlarms = findViewById(R.id.remind_sub_alarms);
        View subChat = findViewById(R.id.remind_sub_chat);
        View subSend = findViewById(R.id.remind_sub_send);
        if (panel == null) return;
        shownSubSection = nav <= 0 ? 0 : nav;
        if (nav <= 0) {
            panel.setVisibility(View.GONE);
            if (subAlarms != null) subAlarms.setVisibility(View.GONE);
            if (subChat != null) subChat.setVisibility(View.GONE);
            if (subSend != null) subSend.setVisibility(View.GONE);
            return;
        }
        panel.setVisibility(View.VISIBLE);
        if (subAlarms != null) subAlarms.setVisibility(nav == 1 ? View.VISIBLE : View.GONE);
        if (subChat != null) subChat.setVisibility(nav == 2 ? View.VISIBLE : View.GONE);
        if (subSend != null) subSend.setVisibility(nav == 3 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets up the quick-alarm row: the title switches to a recording label while a hold records,
     * and a finished recording becomes a new quick alarm.
     */
    private void bindQuickAlarmRow() {
        View row = findViewById(R.id.sub_alarm_quick);
        if (row == null) {
            return;
        }
        ImageView icon = row.findViewById(R.id.remind_hub_row_icon);
        TextView title = row.findViewById(R.id.remind_hub_row_title);
        if (icon != null) {
            icon.setImageResource(R.drawable.ic_quick_alarm_photo);
            icon.setClipToOutline(true);
        }
        if (title != null) {
            title.setText(R.string.quick_alarm_sub_row);
        }
        // QuickVoiceHold drives the row through onStart, onStop and onRecorded; the normal title
        // comes back in onStop.
        QuickVoiceHold.attach(
                this,
                row,
                new QuickVoiceHold.Listener() {
                    @Override
                    public void onStart() {
                        if (title != null) {
                            title.setText(R.string.quick_alarm_mic_recording);
                        }
                    }

                    @Override
                    public void onStop() {
                        if (title != null) {
                            title.setText(R.string.quick_alarm_sub_row);
                        }
                    }

                    @Override
                    public void onRecorded(@NonNull File audioFile) {
                        // Creates the item from the audio file, refreshes the list so it appears,
                        // then opens the quick-alarm screen with the new id and a flag to play it.
                        Item item = QuickAlarm.create(RemindersActivity.this, audioFile);
                        reload();
                        startActivity(new Intent(RemindersActivity.this, QuickAlarmActivity.class)
                                .putExtra("quickAlarmId", item.id)
                                .putExtra("quickAlarmPlay", true));
                    }
                });
    }

    /**
     * Binds one sub-panel row by view id; rows missing from the layout are skipped.
     */
    private void bindSubRow(int rowId, int iconRes, int titleRes, Runnable action) {
        View row = findViewById(rowId);
        if (row == null) {
            return;
        }
        ImageView icon = row.findViewById(R.id.remind_hub_row_icon);
        TextView title = row.findViewById(R.id.remind_hub_row_title);
        if (icon != null) {
            icon.setImageResource(iconRes);
            icon.setClipToOutline(true);
        }
        if (title != null) {
            title.setText(titleRes);
        }
        row.setOnClickListener(
                v -> {
                    showSubMenu(0);
                    action.run();
                });
    }

    /**
     * Each return to the screen rebuilds the list from the store, picking up changes made on other
     * screens, and restarts the countdown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reload();
        scheduleRemainTick();
    }

    @Override
    protected void onPause() {
        // The tick loop and any melody preview stop while the screen is not in the foreground.
        remainTickHandler.removeCallbacks(remainTick);
        stopRowMelodyPreview();
        super.onPause();
    }

    /**
     * Lets the screen show over the lock screen and turn the display on when opened for a fired
     * reminder. API 27 and later use the activity methods, older versions use window flags, and
     * keep-screen-on is added on every version. Failures are ignored so the list still opens.
     */
    private void applyFiredScreenFlags() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                getWindow().addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        } catch (Exception ignored) {
            /* не критично */
        }
    }

    /**
     * Sets a single column; a null grid is looked up by id, and a missing grid is ignored.
     */
    private void applyRemindCols(@Nullable GridView grid) {
        if (grid == null) {
            grid = findViewById(R.id.remind_list);
        }
        if (grid == null) return;
        grid.setNumColumns(1);
    }

    /**
     * Writes the stored column count onto the column button, whether it is found as a TextView or
     * a Button.
     */
    private void refreshColsButton() {
        View colsBtn = findViewById(R.id.btn_remind_cols);
        if (colsBtn instanceof TextView) {
            ((TextView) colsBtn).setText(String.valueOf(SessionPrefs.getRemindListCols(this)));
        } else if (colsBtn instanceof android.widget.Button) {
            ((android.widget.Button) colsBtn).setText(String.valueOf(SessionPrefs.getRemindListCols(this)));
        }
    }

    /**
     * Cycles the stored column count through 1 to 5, wrapping from 5 back to 1, then refreshes the
     * grid, the button text and the rows.
     */
    private void cycleRemindCols() {
        int c = SessionPrefs.getRemindListCols(this);
        c = c < 5 ? c + 1 : 1;
        SessionPrefs.setRemindListCols(this, c);
        applyRemindCols(null);
        refreshColsButton();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** Переносит content:// аватары во внутренний файл; недоступные и пропавшие ссылки очищает. */
    private void repairPersistedAvatars() {
        // Runs at the start of each reload over every stored item, so rows do not try to show an
        // avatar reference that no longer resolves.
        for (Item it : com.lansarel.app.LansarelReminderStore.loadAll(this)) {
            if (it == null || TextUtils.isEmpty(it.avatarUri)) continue;
            String uri = it.avatarUri;
            // A content URI is first passed through persistAvatarUri, and a file URI result
            // replaces it. If that does not yield a file URI, the content URI is kept only when it
            // can still be opened; a null stream or any exception clears it.
            if (uri.startsWith("content:")) {
                String fixed = com.lansarel.app.LansarelReminderStore.persistAvatarUri(this, Uri.parse(uri));
                if (!TextUtils.isEmpty(fixed) && fixed.startsWith("file:")) {
                    it.avatarUri = fixed;
                    com.lansarel.app.LansarelReminderStore.upsert(this, it);
                    continue;
                }
                try (InputStream in = getContentResolver().openInputStream(Uri.parse(uri))) {
                    if (in == null) {
                        it.avatarUri = "";
                        com.lansarel.app.LansarelReminderStore.upsert(this, it);
                    }
                } catch (Exception ignored) {
                    it.avatarUri = "";
                    com.lansarel.app.LansarelReminderStore.upsert(this, it);
                }
            } else if ((uri.startsWith("file:") || uri.startsWith("/"))
                    && !com.lansarel.app.LansarelReminderStore.avatarFileExists(uri)) {
                it.avatarUri = "";
                com.lansarel.app.LansarelReminderStore.upsert(this, it);
            }
        }
    }

    /**
     * Rebuilds the visible list for the current mode, then notifies the adapter, scrolls to the
     * last row and reschedules the tick. Branch order matters: the specific history modes are
     * tested before plain historyMode, which they also set.
     */
    void reload() {
        // Avatar repair runs first so the items loaded below already carry the repaired values.
        repairPersistedAvatars();
        items.clear();
        history.clear();
        // Reset here; each branch sets it again when its list comes out empty.
        emptyPlaceholder = false;
        if (alarmHistoryMode) {
            loadKindHistory("alarm");
        } else if (chatHistoryMode) {
            loadKindHistory("sound");
        } else if (sendHistoryMode) {
            loadKindHistory("send");
        } else if (historyMode) {
            // Plain history takes every kind, in the order the store returns them.
            history.addAll(com.lansarel.app.LansarelReminderStore.loadHistory(this));
            if (history.isEmpty()) {
                emptyPlaceholder = true;
            }
        } else if (inactiveMode) {
            items.addAll(com.lansarel.app.LansarelReminderStore.loadInactive(this));
            if (items.isEmpty()) {
                emptyPlaceholder = true;
            }
        } else if (alarmMode) {
            // Alarm list: fired alarms first, then by time, latest first. Fired rows compare their
            // last fire time and the rest their next trigger, so two fired alarms that rang at
            // 10:00 and 10:05 list the 10:05 one first.
            ArrayList<Item> alarms = new ArrayList<>();
            for (Item it : com.lansarel.app.LansarelReminderStore.loadActiveAlarms(this)) {
                if (it != null) alarms.add(it);
            }
            java.util.Collections.sort(
                    alarms,
                    (a, b) -> {
                        int aFired = a.awaitingAck ? 0 : 1;
                        int bFired = b.awaitingAck ? 0 : 1;
                        if (aFired != bFired) return aFired - bFired;
                        long ta = a.awaitingAck ? a.lastFiredAtMs : a.nextAtMs;
                        long tb = b.awaitingAck ? b.lastFiredAtMs : b.nextAtMs;
                        return Long.compare(tb, ta);
                    });
            items.addAll(alarms);
            if (items.isEmpty()) {
                emptyPlaceholder = true;
            }
        } else if (sendMode) {
            // Send list: only enabled send items that have not fired and are still in the future,
            // soonest first; a send item whose time has passed drops out of this list.
            long now = System.currentTimeMillis();
            ArrayList<Item> pending = new ArrayList<>();
            for (Item it : com.lansarel.app.LansarelReminderStore.loadAll(this)) {
                if (it == null) continue;
                if (!"send".equals(it.kind)) continue;
                if (!it.enabled || it.awaitingAck || it.nextAtMs <= now) continue;
                pending.add(it);
            }
            java.util.Collections.sort(pending, (a, b) -> Long.compare(a.nextAtMs, b.nextAtMs));
            items.addAll(pending);
            if (items.isEmpty()) {
                emptyPlaceholder = true;
            }
        } else {
            // Default list: this sort is followed by splitFiredFirst, which sets the final order
            // of items.
            ArrayList<Item> active = new ArrayList<>();
            for (Item it : com.lansarel.app.LansarelReminderStore.loadActiveReminders(this)) {
                if (it != null) active.add(it);
            }
            java.util.Collections.sort(
                    active,
                    (a, b) -> {
                        int aFired = a.awaitingAck ? 0 : 1;
                        int bFired = b.awaitingAck ? 0 : 1;
                        if (aFired != bFired) return aFired - bFired;
                        long ta = a.awaitingAck ? a.lastFiredAtMs : a.nextAtMs;
                        long tb = b.awaitingAck ? b.lastFiredAtMs : b.nextAtMs;
                        return Long.compare(tb, ta);
                    });
            // Fills items from the sorted list; nothing else adds to items in this branch.
            splitFiredFirst(active);
            if (items.isEmpty()) {
                emptyPlaceholder = true;
            }
        }
        // The adapter is notified before scrolling so the selection index refers to the new rows.
        adapter.notifyDataSetChanged();
        scrollToSoonest();
        scheduleRemainTick();
    }

    /**
     * Keeps history entries whose kind equals the given one, oldest first, so the newest entry is
     * the last row and scrollToSoonest lands on it. Null entries are skipped.
     */
    private void loadKindHistory(String kind) {
        ArrayList<com.lansarel.app.LansarelReminderStore.Hist> list = new ArrayList<>();
        for (com.lansarel.app.LansarelReminderStore.Hist h : com.lansarel.app.LansarelReminderStore.loadHistory(this)) {
            if (h == null || !kind.equals(h.kind)) continue;
            list.add(h);
        }
        java.util.Collections.sort(
                list,
                (a, b) -> Long.compare(a.firedAtMs, b.firedAtMs));
        history.addAll(list);
        if (history.isEmpty()) {
            emptyPlaceholder = true;
        }
    }

    /** Прокрутка к последнему пункту списка. */
    private void scrollToSoonest() {
        // The last index comes from whichever list the adapter shows; an empty list gives -1 and
        // skips the scroll. The selection is posted so it applies after the grid has taken the new
        // data.
        GridView list = findViewById(R.id.remind_list);
        if (list == null) return;
        int last = (historyMode ? history.size() : items.size()) - 1;
        if (last < 0) return;
        list.post(() -> list.setSelection(last));
    }

    /**
     * Reminder id from EXTRA_FIRED_ID; above 0 the window gets lock-screen flags and the fired
     * screen opens once.
     */
    private int highlightId;
    /**
     * Reminder id whose menu opens after the first list build; reset to 0 once used.
     */
    private int focusRemindId;

    /**
     * Appends the default list to items in three groups: fired rows, then enabled ones, then
     * disabled ones, each ordered by next trigger time, latest first. An enabled item due tomorrow
     * appears before an enabled item due today, and both come after any fired row.
     */
    private void splitFiredFirst(List<Item> active) {
        ArrayList<Item> fired = new ArrayList<>();
        ArrayList<Item> onList = new ArrayList<>();
        ArrayList<Item> offList = new ArrayList<>();
        for (Item it : active) {
            if (it.awaitingAck) fired.add(it);
            else if (it.enabled) onList.add(it);
            else offList.add(it);
        }
        java.util.Comparator<Item> byTime =
                (a, b) -> Long.compare(b.nextAtMs, a.nextAtMs);
        Collections.sort(fired, byTime);
        Collections.sort(onList, byTime);
        Collections.sort(offList, byTime);
        items.addAll(fired);
        items.addAll(onList);
        items.addAll(offList);
        // The focus id is cleared before the post so a later reload does not open the menu again.
        // The post waits until the grid has the new rows, then opens the item menu and selects its
        // position; an id not in the list does nothing.
        if (focusRemindId > 0) {
            final int rid = focusRemindId;
            focusRemindId = 0;
            GridView list = findViewById(R.id.remind_list);
            if (list != null) {
                list.post(
                        () -> {
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).id == rid) {
                                    showItemMenu(items.get(i));
                                    list.setSelection(i);
                                    break;
                                }
                            }
                        });
            }
        }
    }

    /**
     * Picks the label by precedence: send kind, then the named repeat modes, then a one-time
     * alarm, then any positive interval as periodic, else one-time. A null item also gets the
     * one-time label.
     */
    private String kindLabel(Item it) {
        if (it == null) return getString(R.string.remind_once);
        if ("send".equals(it.kind)) {
            return getString(R.string.remind_send_later);
        }
        if ("custom".equals(it.repeatMode)) {
            return getString(R.string.remind_repeat_custom);
        }
        if ("daily".equals(it.repeatMode)) {
            return getString(R.string.remind_repeat_daily);
        }
        if ("weekly".equals(it.repeatMode)) {
            return getString(R.string.remind_repeat_weekly);
        }
        if ("weekdays".equals(it.repeatMode)) {
            return getString(R.string.remind_repeat_weekdays);
        }
        if ("monthly".equals(it.repeatMode)) {
            return getString(R.string.remind_repeat_monthly);
        }
        // The short one-time label applies only to alarm kind with repeat mode exactly "once"; a
        // null mode is compared as an empty string and falls through.
        if ("alarm".equals(it.kind) && "once".equals(it.repeatMode != null ? it.repeatMode : "")) {
            return getString(R.string.remind_once_short);
        }
        if (it.intervalMs > 0L) {
            return getString(R.string.remind_periodic);
        }
        return getString(R.string.remind_once);
    }

    /**
     * Row period text, taken from kindLabel.
     */
    private String compactPeriodLabel(Item it) {
        return kindLabel(it);
    }

    /**
     * Builds the multi-line settings text: mode, then custom interval and repeat count or the nag
     * count and spacing, then the melody with or without duration, then the trimmed description.
     */
    private String settingsSummary(Item it) {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.remind_settings_mode, kindLabel(it)));
        if ("custom".equals(it.repeatMode) && it.intervalMs > 0) {
            sb.append('\n')
                    .append(
                            getString(
                                    R.string.remind_settings_interval,
                                    formatInterval(it.intervalMs)));
            // A custom repeat count of 0 or less is shown with the infinite label.
            String times =
                    it.customRepeatTimes <= 0
                            ? getString(R.string.remind_settings_times_inf)
                            : String.valueOf(it.customRepeatTimes);
            sb.append('\n').append(getString(R.string.remind_settings_times, times));
        } else if (it.nagTimes > 0) {
            // Nag spacing is shown in whole minutes, at least 1: three nags with nagEveryMs 300000
            // give "3 × 5 мин.", while 30000 rounds down to 0 and is raised to 1.
            sb.append('\n')
                    .append(
                            getString(
                                    R.string.remind_settings_times,
                                    it.nagTimes
                                            + " × "
                                            + Math.max(1L, it.nagEveryMs / 60_000L)
                                            + " мин."));
        }
        String melody = melodyLabel(it);
        String dur = melodyDurationLabel(it);
        if (!TextUtils.isEmpty(dur)) {
            sb.append('\n').append(getString(R.string.remind_settings_melody_dur, melody, dur));
        } else {
            sb.append('\n').append(getString(R.string.remind_settings_melody, melody));
        }
        if (!TextUtils.isEmpty(it.body)) {
            sb.append('\n').append(getString(R.string.remind_settings_desc, it.body.trim()));
        }
        return sb.toString();
    }

    /**
     * Formats a span as days, hours, minutes and seconds, omitting leading zero units but keeping
     * inner zeros once a larger unit is shown. 90061000 ms is 90061 s and gives "1д 1ч 1м 1с",
     * 3605000 ms gives "1ч 0м 5с", and 5000 ms gives "5с". Negative input counts as 0.
     */
    private static String formatInterval(long ms) {
        long sec = Math.max(0L, ms / 1000L);
        long d = sec / (24L * 3600L);
        sec %= 24L * 3600L;
        long h = sec / 3600L;
        sec %= 3600L;
        long m = sec / 60L;
        long s = sec % 60L;
        StringBuilder sb = new StringBuilder();
        if (d > 0) sb.append(d).append("д ");
        if (h > 0 || d > 0) sb.append(h).append("ч ");
        if (m > 0 || h > 0 || d > 0) sb.append(m).append("м ");
        sb.append(s).append("с");
        return sb.toString().trim();
    }

    /**
     * Resolves the melody name: fixed labels for beep3, voice and video; for audio or any other
     * sound URI, the title the system Ringtone reports. With no title or on an exception, the
     * audio kind falls back to a generic file label and the rest to the default melody label.
     */
    private String melodyLabel(Item it) {
        if ("beep3".equals(it.soundKind)) {
            return getString(R.string.remind_melody_beep3);
        }
        if ("voice".equals(it.soundKind)) {
            return getString(R.string.remind_melody_voice_label);
        }
        if ("video".equals(it.soundKind)) {
            return getString(R.string.remind_melody_video_label);
        }
        if ("audio".equals(it.soundKind) && !TextUtils.isEmpty(it.soundUri)) {
            try {
                Ringtone rt = RingtoneManager.getRingtone(this, Uri.parse(it.soundUri));
                String title = rt != null ? rt.getTitle(this) : null;
                if (!TextUtils.isEmpty(title)) return title;
            } catch (Exception ignored) {
            }
            return getString(R.string.remind_melody_file);
        }
        if (!TextUtils.isEmpty(it.soundUri)) {
            try {
                Ringtone rt = RingtoneManager.getRingtone(this, Uri.parse(it.soundUri));
                String title = rt != null ? rt.getTitle(this) : null;
                if (!TextUtils.isEmpty(title)) return title;
            } catch (Exception ignored) {
            }
        }
        return getString(R.string.remind_melody_default);
    }

    /** Длительность мелодии для строки напоминания (анализ файла). */
    private String melodyDurationLabel(Item it) {
        // beep3 has a fixed duration label; with no sound URI there is no duration and null is
        // returned, which settingsSummary treats as absent.
        if ("beep3".equals(it.soundKind)) {
            return getString(R.string.remind_melody_dur_beep3);
        }
        if (TextUtils.isEmpty(it.soundUri)) {
            return null;
        }
        try {
            // Reads the duration from the media metadata; an empty, non-positive or unreadable
            // value gives the unknown label.
            MediaMetadataRetriever mr = new MediaMetadataRetriever();
            mr.setDataSource(this, Uri.parse(it.soundUri));
            String dur = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mr.release();
            if (TextUtils.isEmpty(dur)) {
                return getString(R.string.remind_melody_dur_unknown);
            }
            long ms = Long.parseLong(dur);
            if (ms <= 0L) {
                return getString(R.string.remind_melody_dur_unknown);
            }
            // Rounds to the nearest second before splitting: 125400 ms becomes 125 s and "2 мин. 5
            // с", and 59600 ms rounds up to 60 s, so it prints "1 мин. 0 с" rather than "60 с".
            long sec = (ms + 500L) / 1000L;
            if (sec < 60L) {
                return sec + " с";
            }
            return (sec / 60L) + " мин. " + (sec % 60L) + " с";
        } catch (Exception ignored) {
            return getString(R.string.remind_melody_dur_unknown);
        }
    }

    /**
     * A long press opens the history dialog in history modes and the full item menu otherwise,
     * whatever state the item is in. Positions outside the list are ignored.
     */
    private void onRowLongClick(int position) {
        if (emptyPlaceholder) return;
        if (historyMode) {
            if (position >= 0 && position < history.size()) {
                showHistoryItem(history.get(position));
            }
            return;
        }
        if (position < 0 || position >= items.size()) return;
        showItemMenu(items.get(position));
    }

    /**
     * Routes a tap by item state: fired items open the fired screen, rows in the inactive list
     * open the done-actions dialog, enabled alarms and sound reminders (or any enabled row in
     * alarm mode) open the short alarm actions, and everything else opens the item menu.
     */
    private void onRowClick(int position) {
        if (emptyPlaceholder) {
            return;
        }
        if (historyMode) {
            if (position >= 0 && position < history.size()) {
                showHistoryItem(history.get(position));
            }
            return;
        }
        if (items.isEmpty() || position < 0 || position >= items.size()) {
            return;
        }
        Item it = items.get(position);
        if (it.awaitingAck && !inactiveMode) {
            showFiredDialog(it);
        } else if (inactiveMode) {
            showDoneAlarmActions(it);
        } else if (it.enabled && (alarmMode || "alarm".equals(it.kind)
                || "sound".equals(it.kind))) {
            showActiveAlarmActions(it);
        } else {
            showItemMenu(it);
        }
    }

    /**
     * Short action dialog for an active alarm: open chat, complete early, edit, delete or cancel.
     * Each action dismisses the dialog before doing its work.
     */
    private void showActiveAlarmActions(Item it) {
        View dlg = getLayoutInflater().inflate(R.layout.dialog_remind_alarm_actions, null, false);
        TextView title = dlg.findViewById(R.id.remind_alarm_menu_title);
        if (title != null) {
            title.setText(TextUtils.isEmpty(it.title) ? kindLabel(it) : it.title);
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dlg).create();
        View complete = dlg.findViewById(R.id.remind_alarm_menu_confirm);
        View edit = dlg.findViewById(R.id.remind_alarm_menu_edit);
        View delete = dlg.findViewById(R.id.remind_alarm_menu_delete);
        View cancel = dlg.findViewById(R.id.remind_alarm_menu_cancel);
        bindOpenChatRow(dlg.findViewById(R.id.remind_alarm_menu_open_chat), it, dialog);
        if (complete != null) {
            complete.setOnClickListener(
                    v -> {
                        dialog.dismiss();
                        // completeEarly receives the item, and the list reloads so the row
                        // reflects the change.
                        LansarelReminderStore.completeEarly(this, it);
                        Toast.makeText(this, R.string.remind_completed_early, Toast.LENGTH_SHORT).show();
                        reload();
                    });
        }
        if (edit != null) {
            edit.setOnClickListener(
                    v -> {
                        dialog.dismiss();
                        // Editing hands off to the editor; onResume reloads the list when the
                        // screen comes back.
                        LansarelAlarmEditor.open(this, it, false);
                    });
        }
        if (delete != null) {
            delete.setOnClickListener(
                    v -> {
                        dialog.dismiss();
                        confirmDelete(it);
                    });
        }
        if (cancel != null) {
            cancel.setOnClickListener(v -> dialog.dismiss());
        }
        // The window background and width are set after show; the transparent background lets the
        // inflated layout's own background show, and the layout spans the full width.
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Показывает кнопку перехода в чат, если для напоминания известен чат. */
    private void bindOpenChatRow(View row, Item item, AlertDialog dialog) {
        // Missing row views are ignored; the row is hidden whenever chatIntent finds no chat. The
        // intent is built once here and reused on tap.
        if (row == null) return;
        Intent launch = chatIntent(this, item);
        if (launch == null) {
            row.setVisibility(View.GONE);
            return;
        }
        row.setVisibility(View.VISIBLE);
        row.setOnClickListener(
                v -> {
                    dialog.dismiss();
                    startActivity(launch);
                });
    }

    /**
     * Dialog for a row in the inactive list, using the history layout: title, date, avatar image,
     * and reactivate, edit, open-chat and cancel actions.
     */
    private void showDoneAlarmActions(Item it) {
        View dlg = getLayoutInflater().inflate(R.layout.dialog_remind_hist_actions, null, false);
        TextView title = dlg.findViewById(R.id.remind_hist_title);
        TextView body = dlg.findViewById(R.id.remind_hist_body);
        ImageView hero = dlg.findViewById(R.id.remind_hist_hero);
        if (title != null) {
            title.setText(TextUtils.isEmpty(it.title) ? kindLabel(it) : it.title);
        }
        if (body != null) {
            SimpleDateFormat fmt =
                    new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            // Shows the next trigger time, or the last fire time when no next time is set.
            long at = it.nextAtMs > 0 ? it.nextAtMs : it.lastFiredAtMs;
            body.setText(fmt.format(new Date(at)));
        }
        // Avatar load errors are swallowed so the dialog still opens.
        if (hero != null && !TextUtils.isEmpty(it.avatarUri)) {
            try {
                Glide.with(this).load(Uri.parse(it.avatarUri)).centerCrop().into(hero);
            } catch (Throwable ignored) {
            }
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dlg).create();
        View reactivate = dlg.findViewById(R.id.remind_hist_reactivate);
        View edit = dlg.findViewById(R.id.remind_hist_edit);
        View cancel = dlg.findViewById(R.id.remind_hist_cancel);
        bindOpenChatRow(dlg.findViewById(R.id.remind_hist_open_chat), it, dialog);
        if (reactivate != null) {
            reactivate.setOnClickListener(
                    v -> {
                        dialog.dismiss();
                        // promptReactivate receives the item; the list reloads right after the
                        // call returns.
                        LansarelRemindUi.promptReactivate(this, it);
                        reload();
                    });
        }
        if (edit != null) {
            edit.setOnClickListener(
                    v -> {
                        dialog.dismiss();
                        LansarelAlarmEditor.open(this, it, false);
                    });
        }
        if (cancel != null) {
            cancel.setOnClickListener(v -> dialog.dismiss());
        }
        dialog.show();
    }

    /**
     * Saves the lens before any permission prompt, because the permission callback reads it from
     * the field. With permission already granted, the camera opens at once.
     */
    private void requestOrLaunchReminderAvatarCamera(int facing) {
        pendingAvatarLens = facing;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (pickAvatarCamPerm != null) {
                pickAvatarCamPerm.launch(Manifest.permission.CAMERA);
            } else {
                Toast.makeText(this, R.string.remind_avatar_cam_need_perm, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        launchReminderAvatarCamera(facing);
    }

    /**
     * Opens the in-app camera screen in capture mode 1 with the chosen initial lens; its result
     * comes back to pickAvatarCamera.
     */
    private void launchReminderAvatarCamera(int facing) {
        if (pickAvatarCamera == null) return;
        Intent i = new Intent(this, ChatCameraVideoActivity.class);
        i.putExtra("chat_cam_capture_mode", 1);
        i.putExtra("chat_cam_initial_lens", facing);
        pickAvatarCamera.launch(i);
    }

    /**
     * Full menu for a reminder row: edit, time remaining, stats, avatar, open chat, reactivate and
     * delete, each closing the menu first. Reactivate is shown only when the item is disabled or
     * waiting for acknowledgement.
     */
    private void showItemMenu(Item item) {
        View dlg =
                getLayoutInflater().inflate(R.layout.dialog_remind_row_menu, null, false);
        TextView title = dlg.findViewById(R.id.remind_menu_title);
        title.setText(TextUtils.isEmpty(item.title) ? kindLabel(item) : item.title);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dlg).create();
        View edit = dlg.findViewById(R.id.remind_menu_edit);
        View remain = dlg.findViewById(R.id.remind_menu_remain);
        View stats = dlg.findViewById(R.id.remind_menu_stats);
        View activate = dlg.findViewById(R.id.remind_menu_activate);
        View delete = dlg.findViewById(R.id.remind_menu_delete);
        View pickAva = dlg.findViewById(R.id.remind_menu_avatar);
        boolean activeNow = item.enabled && !item.awaitingAck;
        if (activate != null) activate.setVisibility(activeNow ? View.GONE : View.VISIBLE);
        // The avatar action records the target id before the source picker appears, since the
        // gallery and camera results arrive later through launchers that read pendingAvatarId. The
        // two camera choices pass lens 0 and lens 1.
        if (pickAva != null) {
            pickAva.setVisibility(View.VISIBLE);
            pickAva.setOnClickListener(
                    v -> {
                        dialog.dismiss();
                        pendingAvatarId = item.id;
                        LansarelAlarmEditor.showAvatarSourcePicker(
                                this,
                                () -> {
                                    // The gallery picker asks for any image type.
                                    if (pickAvatar != null) {
                                        pickAvatar.launch("image/*");
                                    }
                                },
                                () -> requestOrLaunchReminderAvatarCamera(0),
                                () -> requestOrLaunchReminderAvatarCamera(1));
                    });
        }
        if (edit != null) {
            edit.setOnClickListener(
                    v -> {
                        dialog.dismiss();
                        LansarelAlarmEditor.open(this, item, false);
                    });
        }
        View openDialog = dlg.findViewById(R.id.remind_menu_open_chat);
        if (openDialog != null) {
            // Open-chat here also requires a known message id, unlike bindOpenChatRow, which needs
            // only a chat; if chatIntent still returns null on tap, a toast is shown instead.
            boolean canOpen =
                    !TextUtils.isEmpty(item.messageId)
                            && (!TextUtils.isEmpty(item.peer) || !TextUtils.isEmpty(item.groupId));
            openDialog.setVisibility(canOpen ? View.VISIBLE : View.GONE);
            openDialog.setOnClickListener(
                    v -> {
                        dialog.dismiss();
                        Intent launch = chatIntent(this, item);
                        if (launch != null) {
                            startActivity(launch);
                        } else {
                            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
        // Remain and stats open plain message dialogs built from the item as it was when the menu
        // opened.
        if (remain != null) {
            remain.setOnClickListener(
                    v -> {
                        dialog.dismiss();
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.remind_menu_remain)
                                .setMessage(remainText(item))
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    });
        }
        if (stats != null) {
            stats.setOnClickListener(
                    v -> {
                        dialog.dismiss();
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.remind_stats_title)
                                .setMessage(statsText(item))
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    });
        }
        // Reactivation goes to promptReactivate; no reload happens in this handler.
        if (activate != null) {
            activate.setOnClickListener(
                    v -> {
                        dialog.dismiss();
                        LansarelRemindUi.promptReactivate(this, item);
                    });
        }
        if (delete != null) {
            delete.setOnClickListener(
                    v -> {
                        dialog.dismiss();
                        confirmDelete(item);
                    });
        }
        dialog.show();
    }

    /**
     * Builds the time-left text: the fired label for awaiting items or a due time already passed,
     * the done label for disabled ones, otherwise formatDuration of the gap, with the nag count or
     * a positive custom repeat count when present. An item due in 2 min 5 s with 3 nags uses the
     * nag format with "2 мин. 5 сек." and 3.
     */
    private String remainText(Item item) {
        if (item.awaitingAck) {
            return getString(R.string.remind_remain_fired);
        }
        if (!item.enabled) {
            return getString(R.string.remind_remain_done);
        }
        long delta = item.nextAtMs - System.currentTimeMillis();
        if (delta <= 0L) {
            return getString(R.string.remind_remain_fired);
        }
        String dur = formatDuration(delta);
        if (item.nagTimes > 0) {
            return getString(R.string.remind_remain_nag_fmt, dur, item.nagTimes);
        }
        if ("custom".equals(item.repeatMode) && item.customRepeatTimes > 0) {
            return getString(R.string.remind_remain_nag_fmt, dur, item.customRepeatTimes);
        }
        return getString(R.string.remind_remain_fmt, dur);
    }

    /**
     * Stops and releases whichever preview is live and clears the owner id. Each call has its own
     * try so a failing stop still reaches release, and the fields are cleared in every case.
     */
    private void stopRowMelodyPreview() {
        if (rowPreviewRt != null) {
            try {
                rowPreviewRt.stop();
            } catch (Exception ignored) {
            }
            rowPreviewRt = null;
        }
        if (rowPreviewMp != null) {
            try {
                rowPreviewMp.stop();
            } catch (Exception ignored) {
            }
            try {
                rowPreviewMp.release();
            } catch (Exception ignored) {
            }
            rowPreviewMp = null;
        }
        rowPreviewId = -1;
    }

    /**
     * A second tap on the row that is playing stops it; any other tap stops the current preview
     * and starts this row's. Volume is the row percentage clamped to 0..1, so 150 gives 1.0 and -5
     * gives 0.
     */
    private void toggleRowMelodyPreview(Item one) {
        if (rowPreviewId == one.id && (rowPreviewRt != null || rowPreviewMp != null)) {
            stopRowMelodyPreview();
            return;
        }
        stopRowMelodyPreview();
        float vol = Math.max(0f, Math.min(1f, one.volumePercent / 100f));
        try {
            if ("beep3".equals(one.soundKind)) {
                // beep3 uses the item's own URI when set, else the URI from
                // LansarelReminderReceiver.beep3SoundUri.
                Uri u = !TextUtils.isEmpty(one.soundUri) ? Uri.parse(one.soundUri) : LansarelReminderReceiver.beep3SoundUri(this);
                MediaPlayer mp = new MediaPlayer();
                // The player is stored before prepare, so if prepare or start throws, the catch
                // block's stop call still releases it.
                rowPreviewMp = mp;
                mp.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
                mp.setDataSource(this, u);
                mp.setLooping(false);
                mp.setVolume(vol, vol);
                // Completion clears the preview so the next tap on this row starts playback again
                // instead of stopping.
                mp.setOnCompletionListener(m -> stopRowMelodyPreview());
                mp.prepare();
                rowPreviewMp = mp;
                rowPreviewId = one.id;
                mp.start();
                return;
            }
            // An empty sound URI falls back to the system default alarm URI.
            Uri uri =
                    TextUtils.isEmpty(one.soundUri)
                            ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                            : Uri.parse(one.soundUri);
            // File-like sources (audio, voice or video kinds, or any content or file URI) play
            // through MediaPlayer with alarm usage; other URIs go through Ringtone.
            if (uri != null
                    && ("audio".equals(one.soundKind)
                    || "voice".equals(one.soundKind)
                    || "video".equals(one.soundKind)
                    || uri.toString().startsWith("content:")
                    || uri.toString().startsWith("file:"))) {
                MediaPlayer mp = new MediaPlayer();
                rowPreviewMp = mp;
                mp.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build());
                mp.setDataSource(this, uri);
                mp.setLooping(false);
                mp.setVolume(vol, vol);
                mp.setOnCompletionListener(m -> stopRowMelodyPreview());
                mp.prepare();
                rowPreviewMp = mp;
                rowPreviewId = one.id;
                mp.start();
                return;
            }
            Ringtone rt = RingtoneManager.getRingtone(this, uri);
            if (rt == null) {
                return;
            }
            // Ringtone audio attributes and volume are set only on API 28 and later, where
            // Ringtone.setVolume exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                rt.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
                rt.setVolume(vol);
            }
            rowPreviewRt = rt;
            rowPreviewId = one.id;
            rt.play();
            // A Ringtone preview stops after 4 seconds, but only if the same row still owns the
            // preview; a newer preview on another row is left alone.
            new Handler(Looper.getMainLooper())
                    .postDelayed(
                            () -> {
                                if (rowPreviewId == one.id) {
                                    stopRowMelodyPreview();
                                }
                            },
                            4000L);
        } catch (Exception e) {
            // Any failure during setup tears down whatever was built so no half-prepared player
            // stays in the fields.
            stopRowMelodyPreview();
        }
    }

    /** Сколько времени до срабатывания как % от 24 ч (100% при ≥ 24 ч). */
    private int remainPctOfDay(Item it) {
        // An item due in 6 hours gives 21600000 × 100 / 86400000 = 25; one due in 10 seconds
        // computes 0 and is raised to 1, so a pending item never shows an empty bar. Fired,
        // disabled and past items give 0.
        if (it == null || it.awaitingAck || !it.enabled) {
            return 0;
        }
        long delta = it.nextAtMs - System.currentTimeMillis();
        if (delta <= 0L) {
            return 0;
        }
        long day = 24L * 60L * 60L * 1000L;
        if (delta >= day) {
            return 100;
        }
        return (int) Math.max(1L, Math.min(100L, delta * 100L / day));
    }

    /** Аватар в строке: локальный файл/URI или загрузка по URL, иначе значок по умолчанию. */
    private void bindRowAvatar(ImageView iv, String url, int fallbackRes) {
        // A local path or file URI pointing to a missing file shows the fallback without going to
        // Glide.
        if (TextUtils.isEmpty(url)) {
            iv.setImageResource(fallbackRes);
            return;
        }
        if ((url.startsWith("file://") || url.startsWith("/"))
                && !LansarelReminderStore.avatarFileExists(url)) {
            iv.setImageResource(fallbackRes);
            return;
        }
        try {
            RequestBuilder<android.graphics.drawable.Drawable> req;
            // Local sources load directly: a single leading slash is treated as a file path, while
            // content, file and "//" values go through Uri.parse. Other strings are remote: http
            // values load as they are and anything else is made absolute with
            // LansarelApi.absoluteUrl. Glide shows the fallback image on error or a null model.
            if (url.startsWith("content:") || url.startsWith("file:") || url.startsWith("/")) {
                Object src = url.startsWith("/") && !url.startsWith("//")
                        ? new java.io.File(url)
                        : Uri.parse(url);
                req = Glide.with(this).load(src);
            } else {
                String abs =
                        url.startsWith("http") ? url : LansarelApi.absoluteUrl(this, url);
                req = Glide.with(this).load(abs);
            }
            req.circleCrop().error(fallbackRes).fallback(fallbackRes).into(iv);
        } catch (Throwable ignored) {
            iv.setImageResource(fallbackRes);
        }
    }

    /** Аватар чата и превью фото/видео из сообщения. */
    private void bindChatRowVisuals(
            @NonNull ImageView avatar,
            @Nullable ImageView media,
            @NonNull Item it) {
        // The default icon comes from kindIcon and serves as the fallback for every avatar load
        // below.
        int defIcon = kindIcon(it.title, it.body, it.kind);
        // The row icon is tagged with the item so the background lookup can tell whether the view
        // still shows that item when its result arrives.
        avatar.setTag(R.id.remind_row_icon, it);
        // Only sound reminders tied to a chat get the chat avatar and media preview; all other
        // rows show their own avatarUri and hide the media view, leaving it for
        // bindAlarmExtraMedia.
        if ("sound".equals(it.kind)
                && (!TextUtils.isEmpty(it.peer) || !TextUtils.isEmpty(it.groupId))) {
            // Avatar source order: stored chat avatar, then the local group's avatar, then the
            // reminder's own avatar.
            String url = it.chatAvatarUrl;
            if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(it.groupId)) {
                LansarelGroupsPrefs.LocalGroup g =
                        LansarelGroupsPrefs.findById(this, it.groupId);
                if (g != null) {
                    url = g.avatarUrl;
                }
            }
            if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(it.avatarUri)) {
                url = it.avatarUri;
            }
            bindRowAvatar(avatar, url, defIcon);
            // A resolved URL is cached on the item and passed to upsert once, so later binds skip
            // the group lookup; a failing write is ignored.
            if (TextUtils.isEmpty(it.chatAvatarUrl) && !TextUtils.isEmpty(url)) {
                it.chatAvatarUrl = url;
                try {
                    LansarelReminderStore.upsert(this, it);
                } catch (Exception ignored) {
                }
            }
            // With no avatar for a one-to-one chat and a session token present, a background
            // thread fetches contacts and matches the peer by normalized phone, skipping group
            // targets. Only a non-empty match is sent back; network or parse errors are swallowed.
            if (TextUtils.isEmpty(url)
                    && !TextUtils.isEmpty(it.peer)
                    && TextUtils.isEmpty(it.groupId)) {
                final String peer = it.peer;
                String token = SessionPrefs.getToken(this);
                if (!TextUtils.isEmpty(token)) {
                    new Thread(() -> {
                        try {
                            LansarelApi.ContactsFetchResult res = LansarelApi.fetchContacts(this, token);
                            String norm = LansarelApi.normalizePhone(peer);
                            String av = "";
                            if (res != null && res.contacts != null) {
                                for (ContactItem c : res.contacts) {
                                    if (c == null || c.isGroupTarget) continue;
                                    if (norm != null && norm.equals(LansarelApi.normalizePhone(c.id))) {
                                        av = c.avatarUrl != null ? c.avatarUrl.trim() : "";
                                        break;
                                    }
                                }
                            }
                            if (!TextUtils.isEmpty(av)) {
                                final String fAv = av;
                                // Views may be touched only on the main thread, so the result is
                                // posted back; the in-memory item keeps the URL, and the view is
                                // updated only if its tag still holds this item.
                                runOnUiThread(() -> {
                                    it.chatAvatarUrl = fAv;
                                    if (avatar.getTag(R.id.remind_row_icon) == it) {
                                        bindRowAvatar(avatar, fAv, defIcon);
                                    }
                                });
                            }
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            }
        } else {
            bindRowAvatar(avatar, it.avatarUri, defIcon);
            if (media != null) {
                media.setVisibility(View.GONE);
            }
            return;
        }
        if (media == null) {
            return;
        }
        // The preview shows only for photo or video chat media with a URL, loaded after making the
        // URL absolute; a failed load hides it.
        if (("photo".equals(it.chatMediaKind) || "video".equals(it.chatMediaKind))
                && !TextUtils.isEmpty(it.chatMediaUrl)) {
            media.setVisibility(View.VISIBLE);
            try {
                String abs = LansarelApi.absoluteUrl(this, it.chatMediaUrl);
                Glide.with(this).load(abs).centerCrop().into(media);
            } catch (Throwable ignored) {
                media.setVisibility(View.GONE);
            }
        } else {
            media.setVisibility(View.GONE);
        }
    }

    /** Доп. вложение будильника/звука, если превью ещё не занято медиа из чата. */
    private void bindAlarmExtraMedia(@Nullable ImageView media, @NonNull Item it) {
        // Runs after bindChatRowVisuals, so a preview already made visible by chat media is kept.
        // Only alarm and sound rows use it, showing the first photo or, for a video sound, the
        // sound URI itself.
        if (media == null || media.getVisibility() == View.VISIBLE) {
            return;
        }
        if (!"alarm".equals(it.kind)
                && !"sound".equals(it.kind)) {
            return;
        }
        String uri = null;
        if (it.photoUris != null && !it.photoUris.isEmpty()) {
            uri = it.photoUris.get(0);
        } else if ("video".equals(it.soundKind)
                && !TextUtils.isEmpty(it.soundUri)) {
            uri = it.soundUri;
        }
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        media.setVisibility(View.VISIBLE);
        try {
            // A single leading slash means a file path; other values go through Uri.parse.
            Object src =
                    uri.startsWith("/") && !uri.startsWith("//")
                            ? new java.io.File(uri)
                            : Uri.parse(uri);
            Glide.with(this).load(src).centerCrop().into(media);
        } catch (Throwable ignored) {
            media.setVisibility(View.GONE);
        }
    }

    /**
     * Multi-line stats text: kind, creation time, fire count, last and next fire time, time left
     * and nag settings. Creation, last-fire and next times appear only when set, and next only for
     * enabled items.
     */
    private String statsText(Item it) {
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        StringBuilder sb = new StringBuilder();
        sb.append(kindLabel(it)).append('\n');
        if (it.createdAtMs > 0) {
            sb.append("Создано: ").append(fmt.format(new Date(it.createdAtMs))).append('\n');
        }
        sb.append("Срабатываний: ").append(it.fireCount).append('\n');
        if (it.lastFiredAtMs > 0) {
            sb.append("Последнее: ").append(fmt.format(new Date(it.lastFiredAtMs))).append('\n');
        }
        if (it.enabled && it.nextAtMs > 0) {
            sb.append("Следующее: ").append(fmt.format(new Date(it.nextAtMs))).append('\n');
        }
        sb.append(remainText(it));
        if (it.nagTimes > 0) {
            sb.append("\nПовторы: ")
                    .append(it.nagTimes)
                    .append(" × ")
                    .append(Math.max(1L, it.nagEveryMs / 60_000L))
                    .append(" мин.");
        }
        return sb.toString();
    }

    /**
     * Formats a time left. Under ten minutes it shows minutes and seconds: 125000 ms gives "2 мин.
     * 5 сек." and 45000 ms gives "45 сек.". From ten minutes on it drops seconds: 3723000 ms gives
     * "1 ч. 2 мин." and 90060000 ms gives "1 д. 1 ч. 1 мин.". The ten-minute cut matches the range
     * in which remainTick redraws every second.
     */
    static String formatDuration(long ms) {
        long sec = Math.max(0L, ms / 1000L);
        long d = sec / (24L * 3600L);
        sec %= 24L * 3600L;
        long h = sec / 3600L;
        sec %= 3600L;
        long m = sec / 60L;
        sec %= 60L;
        if (ms < 10L * 60_000L) {
            if (m > 0L) {
                return m + " мин. " + sec + " сек.";
            }
            return sec + " сек.";
        }
        if (d > 0L) {
            return d + " д. " + h + " ч. " + m + " мин.";
        }
        if (h > 0L) {
            return h + " ч. " + m + " мин.";
        }
        return m + " мин.";
    }

    /**
     * Hands the item to RemindFiredActivity by id; a null item is ignored.
     */
    private void showFiredDialog(Item alarm) {
        if (alarm == null) return;
        startActivity(RemindFiredActivity.intent(this, alarm.id));
    }

    /**
     * Offers postpone presets (10 minutes, 30 minutes, 1 hour, 1 day) and a custom date and time;
     * every accepted choice ends in postponeReminder, a toast and a reload.
     */
    private void promptPostpone(Item alarm) {
        CharSequence[] opts =
                new CharSequence[] {
                    getString(R.string.remind_preset_10m),
                    getString(R.string.remind_preset_30m),
                    getString(R.string.remind_preset_1h),
                    getString(R.string.remind_preset_1d),
                    getString(R.string.remind_pick_datetime)
                };
        AlertDialog.Builder b =
                new AlertDialog.Builder(this)
                        .setTitle(R.string.remind_snooze_pick)
                        .setItems(opts, (d, which) -> {
                            // Index 4 is the custom choice: the pickers open prefilled with now
                            // plus one hour, seconds cleared, and a chosen time at or before now
                            // is rejected with a toast.
                            if (which == 4) {
                                Calendar c = Calendar.getInstance();
                                c.add(Calendar.HOUR_OF_DAY, 1);
                                c.set(Calendar.SECOND, 0);
                                new DatePickerDialog(
                                                this,
                                                (dp, y, mo, day) -> {
                                                    // The date callback writes into the same Calendar,
                                                    // so the time picker's result combines the chosen
                                                    // date with the chosen hour and minute.
                                                    c.set(Calendar.YEAR, y);
                                                    c.set(Calendar.MONTH, mo);
                                                    c.set(Calendar.DAY_OF_MONTH, day);
                                                    new TimePickerDialog(
                                                                    this,
                                                                    (tp, hh, mm) -> {
                                                                        c.set(Calendar.HOUR_OF_DAY, hh);
                                                                        c.set(Calendar.MINUTE, mm);
                                                                        c.set(Calendar.SECOND, 0);
                                                                        long at = c.getTimeInMillis();
                                                                        if (at <= System.currentTimeMillis()) {
                                                                            Toast.makeText(
                                                                                            this,
                                                                                            R.string.remind_time_past,
                                                                                            Toast.LENGTH_SHORT)
                                                                                    .show();
                                                                            return;
                                                                        }
                                                                        postponeReminder(this, alarm, at);
                                                                        Toast.makeText(
                                                                                        this,
                                                                                        R.string.remind_snoozed,
                                                                                        Toast.LENGTH_SHORT)
                                                                                .show();
                                                                        reload();
                                                                    },
                                                                    c.get(Calendar.HOUR_OF_DAY),
                                                                    c.get(Calendar.MINUTE),
                                                                    true)
                                                            .show();
                                                },
                                                c.get(Calendar.YEAR),
                                                c.get(Calendar.MONTH),
                                                c.get(Calendar.DAY_OF_MONTH))
                                        .show();
                                return;
                            }
                            long delayMs;
                            // Indices 0 to 2 map to their presets and index 3 takes the default
                            // branch, one day. The delay is added to the current time, not to the
                            // old trigger.
                            switch (which) {
                                case 0:
                                    delayMs = 10L * 60_000L;
                                    break;
                                case 1:
                                    delayMs = 30L * 60_000L;
                                    break;
                                case 2:
                                    delayMs = 60L * 60_000L;
                                    break;
                                default:
                                    delayMs = 24L * 3600_000L;
                                    break;
                            }
                            postponeReminder(
                                    this, alarm, System.currentTimeMillis() + delayMs);
                            Toast.makeText(this, R.string.remind_snoozed, Toast.LENGTH_SHORT)
                                    .show();
                            reload();
                        })
                        .setNegativeButton(android.R.string.cancel, null);
        b.show();
    }

    /**
     * Dialog for a history entry: fire time with seconds, the entry's note or the resolved item's
     * body, an image, and reactivate, edit and open-chat actions built from the resolved item.
     */
    private void showHistoryItem(com.lansarel.app.LansarelReminderStore.Hist hist) {
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        String time = fmt.format(new Date(hist.firedAtMs));
        Item template = LansarelReminderStore.resolveFromHist(this, hist);
        // Whether the original reminder still exists decides, in openFromHistory, between editing
        // it and creating a copy.
        boolean liveExists =
                hist.reminderId > 0
                        && com.lansarel.app.LansarelReminderStore.get(this, hist.reminderId) != null;
        View dlg = getLayoutInflater().inflate(R.layout.dialog_remind_hist_actions, null, false);
        TextView title = dlg.findViewById(R.id.remind_hist_title);
        TextView body = dlg.findViewById(R.id.remind_hist_body);
        ImageView hero = dlg.findViewById(R.id.remind_hist_hero);
        if (title != null) {
            title.setText(
                    TextUtils.isEmpty(hist.title)
                            ? getString(R.string.remind_history)
                            : hist.title);
        }
        if (body != null) {
            StringBuilder sb = new StringBuilder(time);
            String note = !TextUtils.isEmpty(hist.body) ? hist.body : template.body;
            if (!TextUtils.isEmpty(note)) {
                sb.append('\n').append(note.trim());
            }
            body.setText(sb.toString());
        }
        if (hero != null) {
            // Image order: chat avatar, then own avatar, then the first attached photo. Relative
            // URLs are made absolute, a single leading slash means a file path, and load errors
            // are ignored.
            String url = !TextUtils.isEmpty(template.chatAvatarUrl)
                    ? template.chatAvatarUrl
                    : template.avatarUri;
            if (!TextUtils.isEmpty(url)) {
                try {
                    if (!url.startsWith("http") && !url.startsWith("content:")
                            && !url.startsWith("file:") && !url.startsWith("/")) {
                        url = LansarelApi.absoluteUrl(this, url);
                    }
                    Object src =
                            url.startsWith("/") && !url.startsWith("//")
                                    ? new java.io.File(url)
                                    : Uri.parse(url);
                    Glide.with(this).load(src).centerCrop().into(hero);
                } catch (Throwable ignored) {
                }
            } else if (template.photoUris != null && !template.photoUris.isEmpty()) {
                try {
                    Glide.with(this).load(Uri.parse(template.photoUris.get(0))).centerCrop().into(hero);
                } catch (Throwable ignored) {
                }
            }
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dlg).create();
        View reactivate = dlg.findViewById(R.id.remind_hist_reactivate);
        View edit = dlg.findViewById(R.id.remind_hist_edit);
        View cancel = dlg.findViewById(R.id.remind_hist_cancel);
        bindOpenChatRow(dlg.findViewById(R.id.remind_hist_open_chat), template, dialog);
        // Reactivate and edit both open the editor through openFromHistory; reactivate also
        // enables the item and moves its time forward.
        if (reactivate != null) {
            reactivate.setOnClickListener(
                    v -> {
                        dialog.dismiss();
                        openFromHistory(hist, template, liveExists, true);
                    });
        }
        if (edit != null) {
            edit.setOnClickListener(
                    v -> {
                        dialog.dismiss();
                        openFromHistory(hist, template, liveExists, false);
                    });
        }
        if (cancel != null) {
            cancel.setOnClickListener(v -> dialog.dismiss());
        }
        dialog.show();
    }

    /**
     * Opens the editor from a history entry. If the original still exists it is edited in place;
     * otherwise the item resolved from live data or history becomes a new one with id 0 and
     * cleared fire count, fired state and nags, and the editor opens in create mode.
     */
    private void openFromHistory(
            @NonNull com.lansarel.app.LansarelReminderStore.Hist hist,
            @NonNull Item template,
            boolean liveExists,
            boolean reactivate) {
        Item it = template;
        boolean create = true;
        if (liveExists) {
            Item live = com.lansarel.app.LansarelReminderStore.get(this, hist.reminderId);
            if (live != null) {
                it = live;
                create = false;
            }
        } else {
            Item resolved = com.lansarel.app.LansarelReminderStore.resolveLiveOrHist(this, hist);
            if (resolved != null) {
                it = resolved;
            }
            it.id = 0;
            it.fireCount = 0;
            it.awaitingAck = false;
            it.nagLeft = 0;
        }
        // Reactivation enables the item and moves a past trigger into the future. A custom series
        // restarts its count; without a start time it fires one interval from now (60 s when no
        // interval is set), with a past start time at now plus the interval, at least 1 s. Other
        // modes get now plus ten minutes with seconds cleared: at 14:03:27 that is 14:13:00.
        if (reactivate) {
            it.enabled = true;
            it.awaitingAck = false;
            it.nagLeft = 0;
            if ("custom".equals(it.repeatMode)) {
                it.fireCount = 0;
                if (!it.customHasStartAt) {
                    long delay = it.intervalMs > 0L ? it.intervalMs : 60_000L;
                    it.nextAtMs = System.currentTimeMillis() + delay;
                } else if (it.nextAtMs <= System.currentTimeMillis()) {
                    it.nextAtMs = System.currentTimeMillis() + Math.max(1000L, it.intervalMs);
                }
            } else if (it.nextAtMs <= System.currentTimeMillis()) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.MINUTE, 10);
                c.set(Calendar.SECOND, 0);
                it.nextAtMs = c.getTimeInMillis();
            }
        }
        // Nothing is stored here; the editor receives the prepared item and the create flag.
        LansarelAlarmEditor.open(this, it, create);
    }

    /**
     * Dialog for an inactive item showing kind, next trigger and body (or the title when the body
     * is empty), with delete and reactivate buttons.
     */
    private void showInactiveActions(Item it) {
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        String when = fmt.format(new Date(it.nextAtMs));
        String msg =
                kindLabel(it)
                        + "\n"
                        + when
                        + "\n"
                        + (TextUtils.isEmpty(it.body) ? it.title : it.body);
        new AlertDialog.Builder(this)
                .setTitle(TextUtils.isEmpty(it.title) ? getString(R.string.remind_view) : it.title)
                .setMessage(msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(
                        R.string.remind_delete_title,
                        (d, w) -> {
                            // The schedule is cancelled before the stored item is deleted, so no
                            // alarm stays set for an id that no longer exists.
                            LansarelReminderScheduler.cancel(this, it.id);
                            com.lansarel.app.LansarelReminderStore.delete(this, it.id);
                            Toast.makeText(this, R.string.remind_deleted, Toast.LENGTH_SHORT).show();
                            reload();
                        })
                .setPositiveButton(
                        R.string.remind_activate,
                        (d, w) -> {
                            LansarelRemindUi.promptReactivate(this, it);
                            reload();
                        })
                .show();
    }

    /**
     * Asks before deleting; on OK it cancels the schedule, deletes the stored item, shows a toast
     * and reloads. The message is the body, or the title when the body is empty.
     */
    private void confirmDelete(Item item) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.remind_delete_title)
                .setMessage(TextUtils.isEmpty(item.body) ? item.title : item.body)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(
                        android.R.string.ok,
                        (d, w) -> {
                            LansarelReminderScheduler.cancel(this, item.id);
                            com.lansarel.app.LansarelReminderStore.delete(this, item.id);
                            Toast.makeText(this, R.string.remind_deleted, Toast.LENGTH_SHORT).show();
                            reload();
                        })
                .show();
    }

    /**
     * Walks the view tree depth first and clips every ImageView to its outline; other leaf views
     * are left alone.
     */
    private static void roundChildImages(View parent) {
        if (parent instanceof ImageView) {
            parent.setClipToOutline(true);
            return;
        }
        if (parent instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) parent;
            for (int i = 0; i < g.getChildCount(); i++) {
                roundChildImages(g.getChildAt(i));
            }
        }
    }

    /**
     * Chooses the default row icon: alarm and send kinds have fixed icons; otherwise keywords in
     * the lowercased title and body decide, checked in the order video, photo, audio, else text. A
     * body mentioning both "video" and "photo" gets the video icon.
     */
    private int kindIcon(String title, String body, String kind) {
        if ("alarm".equals(kind)) {
            return R.drawable.ic_remind_hub_alarm_photo;
        }
        if ("send".equals(kind)) {
            return R.drawable.ic_remind_choice_send;
        }
        String t = (title == null ? "" : title) + "\n" + (body == null ? "" : body);
        t = t.toLowerCase(Locale.US);
        if (t.contains("видео") || t.contains("video")) {
            return R.drawable.ic_remind_kind_video;
        }
        if (t.contains("фото") || t.contains("photo") || t.contains("image")) {
            return R.drawable.ic_remind_kind_photo;
        }
        if (t.contains("аудио")
                || t.contains("audio")
                || t.contains("голос")) {
            return R.drawable.ic_remind_kind_audio;
        }
        return R.drawable.ic_remind_kind_text;
    }

    /**
     * Adapter over items or history, picked by historyMode. An empty list is presented as one
     * message row, and getCount keeps emptyPlaceholder in step with that.
     */
    private final class RowAdapter extends BaseAdapter {
        private final android.view.LayoutInflater inf;
        /**
         * Date format for the when-line of every row, in the device locale.
         */
        private final SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

        RowAdapter() {
            inf = android.view.LayoutInflater.from(RemindersActivity.this);
        }

        @Override
        public int getCount() {
            // An empty list reports one row so the grid shows the empty-state message; the flag
            // set here is what getItem, getView and the click handlers check.
            int n = historyMode ? history.size() : items.size();
            if (n == 0) {
                emptyPlaceholder = true;
                return 1;
            }
            emptyPlaceholder = false;
            return n;
        }

        @Override
        public Object getItem(int position) {
            // The placeholder row has no backing object, so an empty string is returned instead of
            // indexing an empty list.
            if (emptyPlaceholder) return "";
            return historyMode ? history.get(position) : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows carry no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // The message row is a fresh TextView each time, with 16 dp padding; its text depends
            // on the mode, with the history variants checked before plain history.
            if (emptyPlaceholder) {
                TextView tv = new TextView(RemindersActivity.this);
                int pad = (int) (16 * getResources().getDisplayMetrics().density);
                tv.setPadding(pad, pad, pad, pad);
                tv.setTextColor(
                        getResources().getColor(R.color.lansarel_list_text_muted, getTheme()));
                tv.setText(
                        alarmHistoryMode
                                ? R.string.remind_alarm_history_empty
                                : chatHistoryMode
                                ? R.string.remind_chat_history_empty
                                : sendHistoryMode
                                ? R.string.remind_send_history_empty
                                : historyMode
                                ? R.string.remind_history_empty
                                : inactiveMode
                                ? R.string.remind_inactive_empty
                                : alarmMode
                                ? R.string.remind_alarms_empty
                                : sendMode
                                ? R.string.remind_send_list_empty
                                : R.string.remind_empty);
                return tv;
            }
            // A recycled view is reused only if it is a real row; the placeholder TextView has no
            // card and is replaced by a fresh inflate.
            if (v == null || v.findViewById(R.id.remind_row_card) == null) {
                v = inf.inflate(R.layout.item_reminder_row, parent, false);
            }
            ImageView icon = v.findViewById(R.id.remind_row_icon);
            ImageView preview = v.findViewById(R.id.remind_row_media);
            TextView status = v.findViewById(R.id.remind_row_status);
            TextView titleTv = v.findViewById(R.id.remind_row_title);
            TextView whenTv = v.findViewById(R.id.remind_row_when);
            TextView periodTv = v.findViewById(R.id.remind_row_period);
            TextView melodyTv = v.findViewById(R.id.remind_row_melody);
            ImageView playTivo = v.findViewById(R.id.remind_row_melody_play);
            TextView remainTv = v.findViewById(R.id.remind_row_remain);
            ProgressBar bar = v.findViewById(R.id.remind_row_bar);
            TextView sub = v.findViewById(R.id.remind_row_sub);
            View stripe = v.findViewById(R.id.remind_row_stripe);
            View card = v.findViewById(R.id.remind_row_card);
            View volWrap = v.findViewById(R.id.remind_row_volume_wrap);
            SeekBar volBar = v.findViewById(R.id.remind_row_volume);
            TextView volPct = v.findViewById(R.id.remind_row_volume_pct);
            icon.setClipToOutline(true);

            // History rows show the fire time, the kind and melody of the resolved item, a done
            // status, and the entry's note or the item's body; the play button, progress bar and
            // volume control are hidden.
            if (historyMode) {
                com.lansarel.app.LansarelReminderStore.Hist hist = history.get(position);
                Item h = com.lansarel.app.LansarelReminderStore.resolveFromHist(RemindersActivity.this, hist);
                // A missing fire time is formatted as epoch 0 rather than skipped.
                long when = hist.firedAtMs > 0 ? hist.firedAtMs : 0L;
                String whenStr = fmt.format(new Date(when));
                titleTv.setText(
                        TextUtils.isEmpty(hist.title)
                                ? getString(R.string.remind_title)
                                : hist.title);
                if (whenTv != null) {
                    whenTv.setText(getString(R.string.remind_row_when_fmt, whenStr));
                }
                if (periodTv != null) {
                    periodTv.setText(compactPeriodLabel(h));
                }
                if (melodyTv != null) {
                    melodyTv.setText(melodyLabel(h));
                }
                if (playTivo != null) {
                    playTivo.setVisibility(View.GONE);
                }
                if (remainTv != null) {
                    remainTv.setText(R.string.remind_status_done);
                }
                if (bar != null) {
                    bar.setProgress(0);
                    bar.setVisibility(View.GONE);
                }
                String body = "";
                if (!TextUtils.isEmpty(hist.body)) {
                    body = hist.body.trim();
                } else if (!TextUtils.isEmpty(h.body)) {
                    body = h.body.trim();
                }
                if (sub != null) {
                    if (!TextUtils.isEmpty(body)) {
                        sub.setVisibility(View.VISIBLE);
                        sub.setText(body);
                        sub.setMaxLines(3);
                        sub.setEllipsize(TextUtils.TruncateAt.END);
                    } else {
                        sub.setVisibility(View.GONE);
                    }
                }
                if (volWrap != null) {
                    volWrap.setVisibility(View.GONE);
                }
                status.setText(R.string.remind_status_done);
                status.setTextColor(0xFF757575);
                card.setBackgroundResource(R.drawable.bg_remind_row_done);
                stripe.setBackgroundColor(0xFF9E9E9E);
                // Visuals take the resolved item, so history rows get the same avatar and media
                // logic as live rows.
                bindChatRowVisuals(icon, preview, h);
                bindAlarmExtraMedia(preview, h);
                v.setClickable(true);
                v.setFocusable(true);
                // Row-level click listeners route to the same handlers as the grid listeners.
                v.setOnClickListener(view -> onRowClick(position));
                v.setOnLongClickListener(view -> {
                    onRowLongClick(position);
                    return true;
                });
                return v;
            }

            Item it = items.get(position);
            // A fired row shows when it last fired; other rows show the next trigger time.
            long when = it.awaitingAck && it.lastFiredAtMs > 0 ? it.lastFiredAtMs : it.nextAtMs;
            String whenStr = fmt.format(new Date(when));
            titleTv.setText(
                    TextUtils.isEmpty(it.title) ? kindLabel(it) : it.title);
            if (whenTv != null) {
                whenTv.setText(getString(R.string.remind_row_when_fmt, whenStr));
            }
            if (periodTv != null) {
                periodTv.setText(compactPeriodLabel(it));
            }
            // Send items have no sound, so their melody text, play button and volume control are
            // hidden.
            boolean showAudio = !"send".equals(it.kind);
            if (melodyTv != null) {
                melodyTv.setText(melodyLabel(it));
                melodyTv.setVisibility(showAudio ? View.VISIBLE : View.GONE);
            }
            if (playTivo != null) {
                if (showAudio) {
                    playTivo.setVisibility(View.VISIBLE);
                    // The click listener is replaced on every bind, so a recycled button always
                    // plays the item now shown.
                    playTivo.setOnClickListener(
                            v2 -> {
                                v2.setTag(it.id);
                                toggleRowMelodyPreview(it);
                            });
                } else {
                    playTivo.setVisibility(View.GONE);
                    playTivo.setOnClickListener(null);
                }
            }
            if (remainTv != null) {
                remainTv.setText(remainText(it));
            }
            if (bar != null) {
                // The bar shows the share of a day left before firing, from remainPctOfDay.
                int pct = remainPctOfDay(it);
                bar.setVisibility(View.VISIBLE);
                bar.setProgress(pct);
            }
            // The note line appears only for chat-linked sound rows and alarm rows, only when the
            // body is not empty, and is capped at three lines.
            boolean chatNoteRow =
                    "sound".equals(it.kind)
                            && (!TextUtils.isEmpty(it.peer)
                            || !TextUtils.isEmpty(it.groupId));
            boolean alarmNoteRow = "alarm".equals(it.kind);
            if (sub != null) {
                String note = !TextUtils.isEmpty(it.body) ? it.body.trim() : "";
                if (chatNoteRow || alarmNoteRow) {
                    if (TextUtils.isEmpty(note)) {
                        sub.setVisibility(View.GONE);
                    } else {
                        sub.setVisibility(View.VISIBLE);
                        sub.setText(note);
                        sub.setMaxLines(3);
                        sub.setEllipsize(TextUtils.TruncateAt.END);
                    }
                } else {
                    sub.setVisibility(View.GONE);
                }
            }
            if (volWrap != null && volBar != null) {
                if (showAudio) {
                    volWrap.setVisibility(View.VISIBLE);
                    fitVolumeBarToRowHeight(v, volBar);
                    // The old listener is removed before setProgress, so setting this row's value
                    // does not run a listener that still points at the item shown earlier in the
                    // recycled view. Progress is clamped to 0..100.
                    volBar.setOnSeekBarChangeListener(null);
                    volBar.setProgress(Math.max(0, Math.min(100, it.volumePercent)));
                    if (volPct != null) {
                        volPct.setText(
                                getString(R.string.remind_volume_pct_fmt, it.volumePercent));
                    }
                    final int rid = it.id;
                    volBar.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(
                                        SeekBar seekBar, int progress, boolean fromUser) {
                                    if (volPct != null) {
                                        volPct.setText(
                                                getString(
                                                        R.string.remind_volume_pct_fmt,
                                                        progress));
                                    }
                                    if (!fromUser) return;
                                    // The shown item is updated in memory, and the stored copy is
                                    // fetched fresh by id so only its volume changes and its other
                                    // fields are not overwritten with the row's values. A deleted
                                    // item is skipped.
                                    it.volumePercent = progress;
                                    Item one =
                                            com.lansarel.app.LansarelReminderStore.get(
                                                    RemindersActivity.this, rid);
                                    if (one == null) return;
                                    one.volumePercent = progress;
                                    com.lansarel.app.LansarelReminderStore.upsert(
                                            RemindersActivity.this, one);
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {}

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {}
                            });
                } else {
                    volWrap.setVisibility(View.GONE);
                    volBar.setOnSeekBarChangeListener(null);
                }
            }

            bindChatRowVisuals(icon, preview, it);
            bindAlarmExtraMedia(preview, it);

            // Status and colours: fired rows outside the inactive list get the fired look, enabled
            // rows the active look (alarms with their own background), and everything else the
            // done look.
            if (it.awaitingAck && !inactiveMode) {
                status.setText(R.string.remind_status_fired);
                status.setTextColor(0xFFC62828);
                card.setBackgroundResource(R.drawable.bg_remind_row_fired);
                stripe.setBackgroundColor(0xFFC62828);
            } else if (!inactiveMode && it.enabled) {
                if ("alarm".equals(it.kind)) {
                    status.setText(R.string.remind_status_active);
                    status.setTextColor(0xFF2E7D32);
                    card.setBackgroundResource(R.drawable.bg_remind_row_alarm);
                    stripe.setBackgroundColor(0xFF388E3C);
                } else {
                    status.setText(R.string.remind_status_active);
                    status.setTextColor(0xFF2E7D32);
                    card.setBackgroundResource(R.drawable.bg_remind_row_active);
                    stripe.setBackgroundColor(0xFF2E7D32);
                }
            } else {
                status.setText(R.string.remind_status_done);
                status.setTextColor(0xFF757575);
                card.setBackgroundResource(R.drawable.bg_remind_row_done);
                stripe.setBackgroundColor(0xFF9E9E9E);
            }

            v.setClickable(true);
            v.setFocusable(true);
            v.setOnClickListener(view -> onRowClick(position));
            v.setOnLongClickListener(
                    view -> {
                        onRowLongClick(position);
                        return true;
                    });
            if (playTivo != null) {
                playTivo.setClickable(true);
                playTivo.setFocusable(true);
            }
            if (volBar != null) {
                volBar.setClickable(true);
                volBar.setFocusable(true);
            }
            return v;
        }

        /** Ширина ползунка громкости подгоняется под высоту рамки за вычетом 4 dp. */
        private void fitVolumeBarToRowHeight(View row, SeekBar bar) {
            View frame = row.findViewById(R.id.remind_row_volume_frame);
            if (frame == null) return;
            // The frame is tagged after the first call, so a recycled row never gets a second
            // layout listener.
            if (frame.getTag(R.id.remind_row_volume_frame) != null) return;
            frame.setTag(R.id.remind_row_volume_frame, Boolean.TRUE);
            frame.addOnLayoutChangeListener(
                    (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        // A frame laid out 120 px tall at density 2.0 gives 120 − 8 = 112, so the
                        // bar width becomes 112 px. The update is skipped when the value is not
                        // positive or already set, and the new params are applied in a post so
                        // they are not changed during the layout pass.
                        int h =
                                bottom
                                        - top
                                        - Math.round(
                                        view.getResources()
                                                .getDisplayMetrics()
                                                .density
                                                * 4.0f);
                        ViewGroup.LayoutParams lp = bar.getLayoutParams();
                        if (h > 0 && lp != null && lp.width != h) {
                            lp.width = h;
                            view.post(() -> bar.setLayoutParams(lp));
                        }
                    });
        }
    }

}
