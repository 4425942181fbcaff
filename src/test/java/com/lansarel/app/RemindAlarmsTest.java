package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lansarel.stubs.LansarelStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Reminders, alarms, the alarm editor and the season calendar, against the stand-in on a free
 * port with one signed-in account and one peer.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindAlarmsTest {

    private LansarelStubServer server;
    private Application app;
    private LansarelApi.AuthResult me;
    private LansarelApi.AuthResult peer;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        app = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(app, server.baseUrl());
        me = account("+79120001122", "Анна");
        peer = account("+79120003344", "Борис");
        SessionPrefs.save(app, me.token, me.phone, me.role);
        // The bundled beep and planted voice files are known to the media shadow as short clips.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(800, 0));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private LansarelApi.AuthResult account(String phone, String name) throws Exception {
        LansarelApi.AuthResult r = LansarelApi.auth(app, phone, "2468");
        if (r.needCreate) r = LansarelApi.authCreate(app, phone, "2468", name, "Казань", "");
        assertTrue(r.error, r.ok);
        return r;
    }

    private static AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pickItem(int position) {
        ListView list = latest().getListView();
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(AlertDialog editor) {
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The next started activity of that class (settings screens the app opens on the way are skipped). */
    private Intent started(Class<?> cls) {
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private boolean armedAt(long ms) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (a.triggerAtTime == ms) return true;
        }
        return false;
    }

    private LansarelReminderStore.Item storedAlarm(long inMs, String title) {
        LansarelReminderStore.Item it = new LansarelReminderStore.Item();
        it.id = LansarelReminderStore.nextId(app);
        it.kind = "alarm";
        it.title = title;
        it.nextAtMs = System.currentTimeMillis() + inMs;
        it.soundKind = "beep3";
        it.nagTimes = 2;
        it.nagEveryMs = 60_000L;
        LansarelReminderStore.upsert(app, it);
        return it;
    }

    /** Delivers the reminder broadcast and lets the receiver's worker finish. */
    private void fire(int id, boolean nag) throws Exception {
        Intent i = new Intent(app, LansarelReminderReceiver.class).putExtra(LansarelReminderScheduler.EXTRA_ID, id);
        if (nag) i.setAction(LansarelReminderReceiver.ACTION_NAG);
        new LansarelReminderReceiver().onReceive(app, i);
        // The receiver's worker holds its wake lock until the whole fire is done.
        android.os.PowerManager.WakeLock worker = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
        ChatTestBase.waitUntil(() -> worker == null || !worker.isHeld());
    }

    // ---- jobs ----

    @Test
    public void createAlarmFromListIsSavedAndScheduled() {
        RemindersActivity act = Robolectric.buildActivity(RemindersActivity.class,
                new Intent(app, RemindersActivity.class).putExtra(RemindersActivity.EXTRA_ALARMS, true)).setup().get();
        act.findViewById(R.id.sub_alarm_add).performClick();
        AlertDialog editor = latest();
        ((EditText) editor.findViewById(R.id.alarm_ed_title)).setText("Подъём");
        editor.findViewById(R.id.alarm_ed_repeat).performClick();
        pickItem(1); // каждый день
        editor.findViewById(R.id.alarm_ed_more).performClick();
        editor.findViewById(R.id.alarm_ed_nag).performClick();
        pickItem(3); // 3 повтора
        pickItem(2); // каждые 10 минут
        save(editor);

        List<LansarelReminderStore.Item> all = LansarelReminderStore.loadActiveAlarms(app);
        assertEquals(1, all.size());
        LansarelReminderStore.Item it = all.get(0);
        assertEquals("Подъём", it.title);
        assertEquals("daily", it.repeatMode);
        assertEquals(3, it.nagTimes);
        assertEquals(600_000L, it.nagEveryMs);
        assertEquals("beep3", it.soundKind);
        assertTrue(it.id > 0 && it.createdAtMs > 0 && it.nextAtMs > System.currentTimeMillis());
        assertTrue(armedAt(it.nextAtMs));
        // The list shows the new alarm once the editor is gone.
        assertFalse(editor.isShowing());
    }

    @Test
    public void firedAlarmRingsNotifiesOpensScreenAndNagsUntilConfirmed() throws Exception {
        LansarelReminderStore.Item it = storedAlarm(-1000L, "Таблетки");
        fire(it.id, false);

        LansarelReminderStore.Item after = LansarelReminderStore.get(app, it.id);
        assertTrue(after.awaitingAck);
        assertEquals(1, after.fireCount);
        assertEquals(1, after.nagLeft); // one of two nags is already scheduled
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertTrue(LansarelReminderReceiver.isSoundPlaying());
        Intent screen = started(RemindFiredActivity.class);
        assertNotNull(screen);

        fire(it.id, true);
        assertEquals(0, LansarelReminderStore.get(app, it.id).nagLeft);

        RemindFiredActivity fired = Robolectric.buildActivity(RemindFiredActivity.class, screen).setup().get();
        assertEquals("Таблетки", ((TextView) fired.findViewById(R.id.remind_fired_title)).getText().toString());
        fired.findViewById(R.id.remind_fired_confirm).performClick();
        LansarelReminderStore.Item acked = LansarelReminderStore.get(app, it.id);
        assertFalse(acked.awaitingAck);
        assertFalse(acked.enabled);
        assertFalse(LansarelReminderReceiver.isSoundPlaying());
        assertTrue(fired.isFinishing());
        assertEquals(1, LansarelReminderStore.loadHistory(app).size());
    }

    @Test
    public void firedScreenEditReopensTheSameAlarmInTheEditor() throws Exception {
        LansarelReminderStore.Item it = storedAlarm(-1000L, "Старое");
        fire(it.id, false);
        RemindFiredActivity fired = Robolectric.buildActivity(RemindFiredActivity.class,
                RemindFiredActivity.intent(app, it.id)).setup().get();
        fired.findViewById(R.id.remind_fired_edit).performClick();
        AlertDialog editor = latest();
        ((EditText) editor.findViewById(R.id.alarm_ed_title)).setText("Новое");
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 2);
        // The date/time pickers are the platform's: the editor's calendar is set as they would.
        editor.findViewById(R.id.alarm_ed_when).performClick();
        android.app.DatePickerDialog dp = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        dp.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.TimePickerDialog tp = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
        tp.getButton(Dialog.BUTTON_POSITIVE).performClick();
        save(editor);

        List<LansarelReminderStore.Item> all = LansarelReminderStore.loadAll(app);
        assertEquals(1, all.size());
        LansarelReminderStore.Item edited = all.get(0);
        assertEquals(it.id, edited.id);
        assertEquals("Новое", edited.title);
        assertTrue(edited.enabled);
        assertFalse(edited.awaitingAck);
        assertEquals(later.get(Calendar.MINUTE), minuteOf(edited.nextAtMs));
    }

    private static int minuteOf(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c.get(Calendar.MINUTE);
    }

    @Test
    public void shortCustomIntervalGoesToTheTickService() throws Exception {
        LansarelReminderStore.Item it = storedAlarm(-500L, "Вдох");
        it.repeatMode = "custom";
        it.intervalMs = 30_000L;
        LansarelReminderStore.upsert(app, it);
        new LansarelReminderReceiver().onReceive(app,
                new Intent(app, LansarelReminderReceiver.class).putExtra(LansarelReminderScheduler.EXTRA_ID, it.id));
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(IntervalTickService.class.getName(), svc.getComponent().getClassName());
        assertEquals(it.id, svc.getIntExtra("interval_tick_id", 0));
        IntervalTickService.stop(app, it.id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reminderOnChatMessageShowsItsBellInThatChatOnly() throws Exception {
        ChatMessage msg = LansarelApi.sendMessage(app, peer.token, me.phone, "text", "Купить хлеб", null, null, null);
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LansarelRemindUi.fromChat(act, msg, peer.phone, "");
        latest().findViewById(R.id.remind_choice_remind).performClick();
        AlertDialog editor = latest();
        assertEquals("Купить хлеб", ((EditText) editor.findViewById(R.id.alarm_ed_body)).getText().toString());
        save(editor);

        LansarelReminderStore.Item bell = LansarelReminderStore.findActiveForChatMessage(app, peer.phone, "", msg.id);
        assertNotNull(bell);
        assertEquals("sound", bell.kind);
        assertNull(LansarelReminderStore.findActiveForChatMessage(app, "+79990000000", "", msg.id));
        // A new reminder opens the reminders list.
        assertNotNull(started(RemindersActivity.class));

        // The chat shows the bell on that message; it opens the list focused on the reminder.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("extra_title", "Борис").putExtra("extra_phone", peer.phone)).setup().get();
        androidx.recyclerview.widget.RecyclerView rv = chat.findViewById(R.id.rv_messages);
        ChatTestBase.waitUntil(() -> rv.getAdapter().getItemCount() > 0);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1800);
        View bellBtn = rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1).itemView
                .findViewById(R.id.btn_chat_quick_remind);
        assertEquals(View.VISIBLE, bellBtn.getVisibility());
        bellBtn.performClick();
        assertEquals(bell.id, started(RemindersActivity.class).getIntExtra(RemindersActivity.EXTRA_FOCUS_REMIND_ID, 0));
    }

    @Test
    public void sendLaterPostsTheTextAtTheTimeAndGoesToSendHistory() throws Exception {
        LansarelReminderStore.Item it = new LansarelReminderStore.Item();
        it.id = LansarelReminderStore.nextId(app);
        it.kind = "send";
        it.sendText = "Я буду в 7";
        it.nextAtMs = System.currentTimeMillis() - 1000L;
        it.setRecipients(java.util.Collections.singletonList(peer.phone), null);
        LansarelReminderStore.upsert(app, it);
        fire(it.id, false);

        List<ChatMessage> got = LansarelApi.fetchMessages(app, peer.token, me.phone, null, null, 50);
        assertEquals("Я буду в 7", got.get(got.size() - 1).text);
        LansarelReminderStore.Item after = LansarelReminderStore.get(app, it.id);
        assertFalse(after.enabled);
        assertEquals("send", LansarelReminderStore.loadHistory(app).get(0).kind);
    }

    @Test
    public void sendEditorRefusesToSaveWithoutRecipients() {
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LansarelAlarmEditor.openNew(act, "send", "Отправка", "", "", "", "Привет");
        AlertDialog editor = latest();
        save(editor);
        assertTrue(editor.isShowing());
        assertTrue(LansarelReminderStore.loadAll(app).isEmpty());
    }

    @Test
    public void quickVoiceAlarmFromHeldMicCountsDownAndCancels() throws Exception {
        QuickAlarmActivity act = Robolectric.buildActivity(QuickAlarmActivity.class).setup().get();
        View mic = act.findViewById(R.id.quick_mic);
        long t0 = System.currentTimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        long t1 = System.currentTimeMillis();
        // The microphone writes nothing here: the take is planted where the recorder writes (its
        // name carries the start millisecond).
        for (long t = t0; t <= t1; t++) {
            try (FileOutputStream out = new FileOutputStream(
                    new File(new File(act.getCacheDir(), "alarm_voice_tmp"), "quick_" + t + ".m4a"))) {
                out.write(new byte[4000]);
            }
        }
        ShadowSystemClock.advanceBy(2, TimeUnit.SECONDS);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();

        LansarelReminderStore.Item quick = LansarelReminderStore.loadActiveAlarms(app).get(0);
        assertTrue(QuickAlarm.isQuick(quick));
        assertEquals("voice", quick.soundKind);
        assertTrue(new File(android.net.Uri.parse(quick.soundUri).getPath()).length() == 4000);
        assertEquals(View.VISIBLE, act.findViewById(R.id.quick_result_block).getVisibility());
        assertTrue(((TextView) act.findViewById(R.id.quick_remain)).getText().toString().contains("мин"));

        act.findViewById(R.id.quick_cancel_btn).performClick();
        assertFalse(LansarelReminderStore.get(app, quick.id).enabled);
        assertTrue(act.isFinishing());
    }

    @Test
    public void quickAlarmScreenChangesTheTimeAndPinsItsShortcut() throws Exception {
        File take = new File(app.getCacheDir(), "held.m4a");
        try (FileOutputStream out = new FileOutputStream(take)) {
            out.write(new byte[4000]);
        }
        // As the main screen does once the held button's recording ends.
        AppCompatActivity main = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LansarelReminderStore.Item item = QuickAlarm.create(main, take);
        QuickAlarmActivity act = Robolectric.buildActivity(QuickAlarmActivity.class,
                new Intent(app, QuickAlarmActivity.class).putExtra("quickAlarmId", item.id)).setup().get();

        act.findViewById(R.id.quick_time_btn).performClick();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 3);
        later.set(Calendar.SECOND, 0);
        later.set(Calendar.MILLISECOND, 0);
        android.app.DatePickerDialog dp = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        dp.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.TimePickerDialog tp = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
        tp.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(later.getTimeInMillis(), LansarelReminderStore.get(app, item.id).nextAtMs);
        assertTrue(armedAt(later.getTimeInMillis()));
        assertEquals(act.getString(R.string.quick_alarm_at, QuickAlarm.formatAt(later.getTimeInMillis())),
                ((TextView) act.findViewById(R.id.quick_at)).getText().toString());

        android.widget.CheckBox shortcut = act.findViewById(R.id.quick_shortcut_chk);
        shortcut.performClick();
        assertFalse(QuickAlarm.shortcutOn(app));
        shortcut.performClick();
        assertTrue(QuickAlarm.shortcutOn(app));
        List<android.content.pm.ShortcutInfo> pinned =
                app.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts();
        assertEquals("quick_alarm", pinned.get(0).getId());
    }

    @Test
    public void bootAndAppStartReArmRemindersAndKeepAliveTicksChain() {
        LansarelReminderStore.Item it = storedAlarm(3_600_000L, "Утро");
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(armedAt(it.nextAtMs));

        LansarelAlarmScheduler.schedule(app);
        int before = alarms().getScheduledAlarms().size();
        Intent fast = new Intent(app, LansarelAlarmReceiver.class).putExtra(LansarelAlarmScheduler.EXTRA_OP, LansarelAlarmScheduler.OP_FAST);
        new LansarelAlarmReceiver().onReceive(app, fast);
        assertEquals(before, alarms().getScheduledAlarms().size()); // the fast window is replaced, not added
        LansarelAlarmScheduler.cancel(app);
    }

    @Test
    public void toolsHubAndSeasonCalendarDrillDownAndLinks() {
        RemindToolsHubActivity hub = Robolectric.buildActivity(RemindToolsHubActivity.class).setup().get();
        hub.findViewById(R.id.row_remind_hub_calendar).performClick();
        Intent cal = started(CalendarSeasonActivity.class);
        assertNotNull(cal);

        CalendarSeasonActivity act = Robolectric.buildActivity(CalendarSeasonActivity.class, cal).setup().get();
        TextView title = act.findViewById(R.id.cal_month_label);
        android.widget.GridLayout grid = act.findViewById(R.id.cal_grid);
        act.findViewById(R.id.cal_zoom_out).performClick(); // год
        assertEquals(12, grid.getChildCount());
        grid.getChildAt(0).performClick(); // январь
        assertTrue(title.getText().toString().startsWith("Январь"));
        act.findViewById(R.id.cal_next).performClick();
        assertTrue(title.getText().toString().startsWith("Февраль"));
        act.findViewById(R.id.row_cal_alarms).performClick();
        assertTrue(started(RemindersActivity.class).getBooleanExtra(RemindersActivity.EXTRA_ALARMS, false));
    }

    @Test
    public void alarmRowsPreviewTheMelodyAtTheirVolumeCompleteIntoHistoryAndReactivate() throws Exception {
        LansarelReminderStore.Item it = storedAlarm(3_600_000L, "Зарядка");
        it.volumePercent = 40;
        LansarelReminderStore.upsert(app, it);
        RemindersActivity act = Robolectric.buildActivity(RemindersActivity.class,
                new Intent(app, RemindersActivity.class).putExtra(RemindersActivity.EXTRA_ALARMS, true)).setup().get();
        View row = row(act);
        View play = row.findViewById(R.id.remind_row_melody_play);
        play.performClick();
        MediaPlayer mp = preview(act);
        assertTrue(mp.isPlaying());
        assertEquals(0.4f, shadowOf(mp).getLeftVolume(), 0.001f);
        play.performClick(); // the same row's button stops it
        assertNull(preview(act));

        SeekBar vol = row.findViewById(R.id.remind_row_volume);
        shadowOf(vol).getOnSeekBarChangeListener().onProgressChanged(vol, 75, true);
        assertEquals(75, LansarelReminderStore.get(app, it.id).volumePercent);
        assertEquals("75%", ((TextView) row.findViewById(R.id.remind_row_volume_pct)).getText().toString());

        row.performClick();
        latest().findViewById(R.id.remind_alarm_menu_confirm).performClick();
        assertFalse(LansarelReminderStore.get(app, it.id).enabled);
        assertFalse(armedAt(it.nextAtMs));

        act.findViewById(R.id.sub_alarm_done).performClick();
        RemindersActivity hist = Robolectric.buildActivity(RemindersActivity.class, started(RemindersActivity.class)).setup().get();
        row(hist).performClick();
        assertEquals("Зарядка", ((TextView) latest().findViewById(R.id.remind_hist_title)).getText().toString());
        ScreenChecks.assertUsable(latest().getWindow().getDecorView(), R.id.remind_hist_reactivate,
                R.id.remind_hist_edit, R.id.remind_hist_cancel);
        latest().findViewById(R.id.remind_hist_reactivate).performClick();
        save(latest());
        LansarelReminderStore.Item again = LansarelReminderStore.get(app, it.id);
        assertTrue(again.enabled);
        assertTrue(armedAt(again.nextAtMs));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void listTabsRowsAndMenusShowWhatTheyDo() {
        storedAlarm(3_600_000L, "Зарядка");
        RemindersActivity act = Robolectric.buildActivity(RemindersActivity.class,
                new Intent(app, RemindersActivity.class).putExtra(RemindersActivity.EXTRA_ALARMS, true)).setup().get();
        ScreenChecks.assertUsable(act.getWindow().getDecorView(), R.id.btn_remind_alarms, R.id.btn_remind_history,
                R.id.btn_remind_add);
        android.widget.GridView grid = act.findViewById(R.id.remind_list);
        ScreenChecks.assertUsable(grid.getChildAt(0), R.id.remind_row_melody_play);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ScreenChecks.assertUsable(latest().getWindow().getDecorView(), R.id.remind_alarm_menu_confirm,
                R.id.remind_alarm_menu_edit, R.id.remind_alarm_menu_delete, R.id.remind_alarm_menu_cancel);

        LansarelReminderStore.Item later = storedAlarm(7_200_000L, "Поздравить");
        later.kind = "send";
        LansarelReminderStore.upsert(app, later);
        RemindersActivity list = Robolectric.buildActivity(RemindersActivity.class,
                new Intent(app, RemindersActivity.class).putExtra(RemindersActivity.EXTRA_SEND, true)).setup().get();
        ScreenChecks.assertUsable(list.getWindow().getDecorView(), R.id.btn_remind_create_send);
        grid = list.findViewById(R.id.remind_list);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ScreenChecks.assertUsable(latest().getWindow().getDecorView(), R.id.remind_menu_edit, R.id.remind_menu_remain,
                R.id.remind_menu_stats, R.id.remind_menu_avatar, R.id.remind_menu_delete);
    }

    private static View row(RemindersActivity act) {
        android.widget.GridView grid = act.findViewById(R.id.remind_list);
        return grid.getAdapter().getView(0, null, grid);
    }

    private static MediaPlayer preview(RemindersActivity act) throws Exception {
        java.lang.reflect.Field f = RemindersActivity.class.getDeclaredField("rowPreviewMp");
        f.setAccessible(true);
        return (MediaPlayer) f.get(act);
    }

    // ---- rules and edges ----

    @Test
    public void monthPickedFromTheThirtyFirstKeepsTheMonthInTheTitle() {
        CalendarSeasonActivity act = Robolectric.buildActivity(CalendarSeasonActivity.class).setup().get();
        android.widget.GridLayout grid = act.findViewById(R.id.cal_grid);
        TextView title = act.findViewById(R.id.cal_month_label);
        act.findViewById(R.id.cal_zoom_out).performClick();
        grid.getChildAt(0).performClick(); // январь
        grid.getChildAt(grid.getChildCount() - 1).performClick(); // 31 января
        act.findViewById(R.id.cal_zoom_out).performClick();
        grid.getChildAt(1).performClick(); // февраль
        assertTrue(title.getText().toString(), title.getText().toString().startsWith("Февраль"));
    }

    @Test
    public void chatBellOpensTheListFocusedOnItsReminder() {
        LansarelReminderStore.Item it = storedAlarm(3_600_000L, "Позвонить маме");
        it.kind = "sound";
        LansarelReminderStore.upsert(app, it);
        Robolectric.buildActivity(RemindersActivity.class, new Intent(app, RemindersActivity.class)
                .putExtra(RemindersActivity.EXTRA_FOCUS_REMIND_ID, it.id)).setup();
        Dialog menu = latest();
        assertNotNull(menu);
        assertEquals("Позвонить маме", ((TextView) menu.findViewById(R.id.remind_menu_title)).getText().toString());
    }

    @Test
    public void editorRejectsPastOneShotAndWeeklyWithoutDays() {
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LansarelReminderStore.Item it = new LansarelReminderStore.Item();
        it.kind = "alarm";
        it.nextAtMs = System.currentTimeMillis() - 60_000L;
        LansarelAlarmEditor.open(act, it, true);
        AlertDialog editor = latest();
        save(editor);
        assertTrue(editor.isShowing());
        assertTrue(LansarelReminderStore.loadAll(app).isEmpty());
        ShadowDialog.getLatestDialog().dismiss(); // the date picker it reopened

        editor.findViewById(R.id.alarm_ed_repeat).performClick();
        pickItem(2); // каждую неделю: the day of the chosen date is marked
        android.view.ViewGroup days = editor.findViewById(R.id.alarm_ed_days);
        for (int i = 0; i < days.getChildCount(); i++) {
            if (((android.widget.ToggleButton) days.getChildAt(i)).isChecked()) days.getChildAt(i).performClick();
        }
        save(editor);
        assertTrue(editor.isShowing());
    }

    @Test
    public void customSeriesWithoutStartFiresOneIntervalFromNow() {
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LansarelAlarmEditor.openNew(act, "alarm", "Вода", "", "", "", "");
        AlertDialog editor = latest();
        editor.findViewById(R.id.alarm_ed_repeat).performClick();
        pickItem(5); // свой интервал
        editor.findViewById(R.id.alarm_ed_custom).performClick();
        pickItem(3); // 10 мин
        pickItem(0); // начать через интервал
        ((EditText) editor.findViewById(R.id.alarm_ed_custom_times)).setText("4");
        long before = System.currentTimeMillis();
        save(editor);
        LansarelReminderStore.Item it = LansarelReminderStore.loadAll(app).get(0);
        assertEquals("custom", it.repeatMode);
        assertEquals(600_000L, it.intervalMs);
        assertEquals(4, it.customRepeatTimes);
        assertFalse(it.customHasStartAt);
        assertTrue(it.nextAtMs >= before + 600_000L && it.nextAtMs <= System.currentTimeMillis() + 600_000L);
        assertEquals(it.nextAtMs, it.seriesAtMs);
    }
}
