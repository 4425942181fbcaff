/*
 * Draws draggable floating attendance cards over the content view of the current activity, one per
 * tracked group member, and refreshes them on a main-thread timer. bind checks excluded screens,
 * the show-everywhere setting and login, starts a throttled background sync, then reconciles the
 * card views in one tagged host FrameLayout against the stored HUD entries by a "groupId|phone"
 * key. After that it reschedules itself, every second while any session runs and otherwise every
 * five seconds. hide and unbind cancel the tick for that activity, and hide also empties the host.
 * Dragging a card saves its position, and a short tap opens the times overlay.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansarel.app.AttendanceSessionPrefs.HudEntry;
import com.lansarel.app.AttendanceSessionPrefs.SessionRow;
import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Плавающие мини-табели учёта времени (любой экран приложения). */
public final class AttendanceGlobalHud {

    /**
     * The tag lets repeated binds find and reuse the same host container inside the content view.
     */
    private static final String HOST_TAG = "AttendanceGlobalHudHost";
    /**
     * Ticks are posted to the main looper, so the view work in bind runs on the UI thread.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Holds the pending tick for each activity under weak keys, so a destroyed activity is not
     * kept reachable through this map.
     */
    private static final WeakHashMap<Activity, Runnable> TICKS = new WeakHashMap<>();
    /**
     * Shared by all activities: background syncs start at most once every four seconds, whichever
     * screen calls bind.
     */
    private static long lastBgSyncAtMs;

    private AttendanceGlobalHud() {
    }

    /** Обновить все табели у текущей Activity. */
    public static void bind(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        // Cancelling first means a rebind, including one started by the tick itself, never leaves
        // two timers for one activity.
        stopTick(activity);

        if (shouldSkip(activity)) {
            hide(activity);
            return;
        }
        if (!UiSettingsPrefs.attendanceShowEverywhere(activity)) {
            hide(activity);
            return;
        }

        final String myPhone = LansarelApi.normalizePhone(SessionPrefs.getPhone(activity));
        if (TextUtils.isEmpty(myPhone) || TextUtils.isEmpty(SessionPrefs.getToken(activity))) {
            hide(activity);
            return;
        }

        maybeBackgroundSync(activity);

        List<HudEntry> entries = AttendanceSessionPrefs.listHudEntriesForGlobal(activity);
        if (entries.isEmpty()) {
            hide(activity);
            return;
        }

        // Without a content view the method returns before scheduling a tick, so refreshing stops
        // until bind is called again.
        ViewGroup decor = activity.findViewById(android.R.id.content);
        if (decor == null) return;

        FrameLayout host = decor.findViewWithTag(HOST_TAG);
        // The host fills the content area but is neither clickable nor focusable, so touches
        // outside the cards go on to the views underneath.
        if (host == null) {
            host = new FrameLayout(activity);
            host.setTag(HOST_TAG);
            host.setClickable(false);
            host.setFocusable(false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            decor.addView(host, lp);
        }
        host.setVisibility(View.VISIBLE);

        // Cards already on screen are indexed by their string tag so they can be reused instead of
        // inflated again; children with other tags are ignored.
        Map<String, View> existing = new HashMap<>();
        for (int i = 0; i < host.getChildCount(); i++) {
            View c = host.getChildAt(i);
            Object tag = c.getTag();
            if (tag instanceof String) {
                existing.put((String) tag, c);
            }
        }

        Set<String> active = new HashSet<>();
        float density = activity.getResources().getDisplayMetrics().density;
        int slot = 0;
        boolean anyRunning = false;
        boolean anyShown = false;

        for (HudEntry entry : entries) {
            LansarelGroupsPrefs.LocalGroup group = LansarelGroupsPrefs.findById(activity, entry.groupId);
            // An entry whose group is not found locally or is not an attendance group is skipped;
            // since it is not marked active, any card it had is removed below.
            if (group == null || !AttendanceStampHelper.isAttendanceGroupName(group.name)) continue;

            anyShown = true;
            if (entry.isRunning()) anyRunning = true;

            // The key ties a card to one member in one group, and it also serves as the view tag
            // used for reuse and removal.
            String key = entry.groupId + "|" + entry.phoneNorm;
            active.add(key);

            View hud = existing.get(key);
            if (hud == null) {
                hud = LayoutInflater.from(activity).inflate(R.layout.item_attendance_member_hud, host, false);
                hud.setTag(key);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // A new card goes to its saved position, or else it is stacked 10dp from the left
                // at 88dp plus 78dp per slot; the third shown card (slot 2) starts at 244dp.
                if (AttendanceSessionPrefs.hasHudPosition(activity, entry.groupId, entry.phoneNorm)) {
                    hud.setX(AttendanceSessionPrefs.getHudX(activity, entry.groupId, entry.phoneNorm));
                    hud.setY(AttendanceSessionPrefs.getHudY(activity, entry.groupId, entry.phoneNorm));
                } else {
                    hud.setX(10 * density);
                    hud.setY((88 + slot * 78) * density);
                }
                host.addView(hud, lp);
                // The drag listener is attached only when the card is created, and reused cards
                // keep it.
                bindDrag(activity, hud, entry.groupId, entry.phoneNorm, group.name);
            }
            // Painting runs on every bind, so the timers and totals advance with each tick.
            paintHud(activity, hud, entry, group.name, myPhone);
            slot++;
        }

        // Cards whose key did not appear in this pass are removed.
        for (Map.Entry<String, View> e : existing.entrySet()) {
            if (!active.contains(e.getKey())) {
                host.removeView(e.getValue());
            }
        }

        // anyShown stays false when every entry was filtered out, and then the host is cleared
        // rather than left with stale cards.
        if (anyShown) {
            final WeakReference<Activity> ref = new WeakReference<>(activity);
            // The callback holds only a weak reference and checks isFinishing again, so a pending
            // tick neither keeps the activity alive nor redraws a closing screen.
            Runnable tick = new Runnable() {
                @Override
                public void run() {
                    Activity a = ref.get();
                    if (a != null && !a.isFinishing()) {
                        bind(a);
                    }
                }
            };
            TICKS.put(activity, tick);
            // A running session shows seconds, so it refreshes every second; otherwise every five
            // seconds is enough.
            long delay = anyRunning ? 1000L : 5000L;
            HANDLER.postDelayed(tick, delay);
        } else {
            hide(activity);
        }
    }

    /** Остановить таймер. Не скрывает уже нарисованные табели. */
    private static void stopTick(Activity activity) {
        if (activity == null) return;
        Runnable tick = TICKS.remove(activity);
        if (tick != null) {
            HANDLER.removeCallbacks(tick);
        }
    }

    public static void unbind(Activity activity) {
        stopTick(activity);
    }

    public static void hide(Activity activity) {
        if (activity == null) return;
        stopTick(activity);
        ViewGroup decor = activity.findViewById(android.R.id.content);
        if (decor == null) return;
        FrameLayout host = decor.findViewWithTag(HOST_TAG);
        if (host != null) {
            host.removeAllViews();
            host.setVisibility(View.GONE);
        }
    }

    private static boolean shouldSkip(Activity activity) {
        return activity instanceof VoiceCallActivity
                || activity instanceof VideoCallActivity
                || activity instanceof ChatMediaViewerActivity
                || activity instanceof ChatCameraVideoActivity
                || activity instanceof VideoChannelPlayerActivity
                || activity instanceof VideoPosterPickerActivity
                || activity instanceof MirrorActivity;
    }

    /**
     * The timestamp is written before the token check, so a call without a token still starts the
     * four-second wait.
     */
    private static void maybeBackgroundSync(Activity activity) {
        long now = System.currentTimeMillis();
        if (now - lastBgSyncAtMs < 4000L) return;
        lastBgSyncAtMs = now;
        final String token = SessionPrefs.getToken(activity);
        if (TextUtils.isEmpty(token)) return;
        final Context appCtx = activity.getApplicationContext();
        // The worker thread uses only the application context. It syncs only groups where the user
        // is founder or member and that have trackers. Any exception ends the whole pass silently,
        // so the remaining groups wait for the next sync.
        new Thread(() -> {
            try {
                String myPhone = LansarelApi.normalizePhone(SessionPrefs.getPhone(appCtx));
                for (LansarelGroupsPrefs.LocalGroup g : LansarelGroupsPrefs.loadAll(appCtx)) {
                    if (g == null || !AttendanceStampHelper.isAttendanceGroupName(g.name)) continue;
                    boolean canSync = myPhone.equals(LansarelApi.normalizePhone(g.founderPhoneNormalized));
                    if (!canSync && g.memberPhonesNormalized != null) {
                        for (String p : g.memberPhonesNormalized) {
                            if (myPhone.equals(LansarelApi.normalizePhone(p))) {
                                canSync = true;
                                break;
                            }
                        }
                    }
                    if (!canSync) continue;
                    List<String> trackers = AttendanceStampHelper.resolveTrackers(appCtx, g.id, g.name,
                            g.memberPhonesNormalized, g.founderPhoneNormalized);
                    if (trackers.isEmpty()) continue;
                    List<ChatMessage> msgs = LansarelApi.fetchGroupMessages(appCtx, token, g.id, null, null, 80);
                    AttendanceSessionPrefs.syncPendingFromMessages(appCtx, g.id, msgs, trackers);
                }
            } catch (Exception ignored) {
            }
        }, "att-global-sync").start();
    }

    /**
     * The user's own card shows the saved profile name, or "Я" when none is saved. Other members
     * show the contact title, or else the phone masked by PhonePrivacy.
     */
    private static String memberDisplayName(Activity activity, String phoneNorm, String myPhone) {
        if (phoneNorm.equals(myPhone)) {
            String saved = ProfileDisplayNamePrefs.get(activity);
            if (!TextUtils.isEmpty(saved)) return saved.trim();
            return "Я";
        }
        ContactItem contact = ContactProfileDialog.findContactByPhone(phoneNorm);
        if (contact != null && !TextUtils.isEmpty(contact.title)) {
            return contact.title.trim();
        }
        return PhonePrivacy.maskTailThree(phoneNorm);
    }

    /**
     * Fills one card from its entry: colours for running or stopped, live elapsed time, hours
     * today, the month total and the avatar. The chat icon opens the group chat.
     */
    private static void paintHud(Activity activity, View hud, HudEntry entry, String groupName, String myPhone) {
        ImageView avatar = hud.findViewById(R.id.att_hud_avatar);
        View statusDot = hud.findViewById(R.id.att_hud_status_dot);
        ImageView openChat = hud.findViewById(R.id.att_hud_open_chat);
        TextView tvName = hud.findViewById(R.id.att_hud_name);
        TextView tvHms = hud.findViewById(R.id.att_hud_hms);
        TextView tvNow = hud.findViewById(R.id.att_hud_now);
        TextView tvDay = hud.findViewById(R.id.att_hud_day);
        TextView tvTotal = hud.findViewById(R.id.att_hud_total);

        boolean running = entry.isRunning();
        hud.setBackgroundResource(running
                ? R.drawable.bg_attendance_shift_hud_active
                : R.drawable.bg_attendance_shift_hud_inactive);
        if (statusDot != null) {
            statusDot.setBackgroundResource(running
                    ? R.drawable.bg_att_hud_status_green
                    : R.drawable.bg_att_hud_status_red);
        }
        if (openChat != null) {
            // The listener is replaced on every paint, so it always opens the group given in the
            // latest entry.
            openChat.setOnClickListener(v -> {
                Intent i = new Intent(activity, GroupChatActivity.class);
                i.putExtra("lansarel_gc_group_id", entry.groupId);
                i.putExtra("lansarel_gc_group_name", groupName != null ? groupName : "");
                activity.startActivity(i);
            });
        }

        long now = System.currentTimeMillis();
        // The "now" figure covers only the open session, and it is 0 when nothing runs.
        double nowHours = running ? AttendanceSessionPrefs.hoursBetween(entry.startMs, now) : 0d;
        List<SessionRow> rows = AttendanceSessionPrefs.sessionsWithLivePending(
                activity, entry.groupId, entry.phoneNorm);
        // «Сегодня» = часы на текущем календарном дне.
        double dayHours = AttendanceSessionPrefs.hoursOnCalendarDay(
                rows,
                AttendanceSessionPrefs.startOfTodayMs(),
                now + 1L);
        double monthStored = AttendanceSessionPrefs.getMonthHours(activity, entry.groupId, entry.phoneNorm);
        // The month total takes the larger of the summed rows, which include the live pending row,
        // and the stored month hours plus the live hours. With rows summing to 10.5 h and stored 8
        // h plus 2 h live, it shows 10.5 h.
        double monthHours = Math.max(AttendanceSessionPrefs.sumHours(rows), monthStored + nowHours);
        String display = memberDisplayName(activity, entry.phoneNorm, myPhone);

        if (tvName != null) tvName.setText(display);
        if (tvHms != null) {
            // Elapsed time is clamped at zero in case the start lies ahead of the device clock.
            long elapsed = running ? Math.max(0L, now - entry.startMs) : 0L;
            tvHms.setText(AttendanceSessionPrefs.formatHms(elapsed));
        }
        if (tvNow != null) {
            tvNow.setText(activity.getString(R.string.attendance_shift_now_fmt,
                    AttendanceSessionPrefs.formatHours(nowHours)));
        }
        if (tvDay != null) {
            tvDay.setText(activity.getString(R.string.attendance_shift_day_fmt,
                    AttendanceSessionPrefs.formatHours(dayHours)));
        }
        if (tvTotal != null) {
            tvTotal.setText(activity.getString(R.string.attendance_shift_total_fmt,
                    AttendanceSessionPrefs.formatHours(monthHours)));
        }

        if (avatar != null) {
            Object src = null;
            if (entry.phoneNorm.equals(myPhone)) {
                String av = AvatarPrefs.getServerAvatarUrl(activity);
                if (!TextUtils.isEmpty(av)) {
                    src = LansarelApi.avatarGlideUrl(activity, av);
                } else if (AvatarPrefs.getUri(activity) != null) {
                    src = AvatarPrefs.getUri(activity);
                }
            } else {
                ContactItem c = ContactProfileDialog.findContactByPhone(entry.phoneNorm);
                if (c != null && !TextUtils.isEmpty(c.avatarUrl)) {
                    src = LansarelApi.avatarGlideUrl(activity, c.avatarUrl);
                }
            }
            try {
                if (UiSettingsPrefs.skipRemoteMedia(activity)) {
                    // Clearing the tag means a later paint with remote media allowed will not
                    // mistake the placeholder for a loaded image.
                    avatar.setTag(null);
                    avatar.setImageResource(android.R.drawable.sym_def_app_icon);
                } else if (src != null) {
                    // When the same source is already shown, the load is skipped so the one-second
                    // repaints do not reload the image; this return is the last step of the
                    // method.
                    if (src.equals(avatar.getTag()) && avatar.getDrawable() != null) {
                        return;
                    }
                    avatar.setTag(src);
                    Glide.with(activity).load(src).circleCrop()
                            .error(android.R.drawable.sym_def_app_icon)
                            .into(avatar);
                } else {
                    avatar.setTag(null);
                    avatar.setImageResource(android.R.drawable.sym_def_app_icon);
                }
            } catch (Exception ignored) {
                avatar.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        }
    }

    /**
     * Compares the event's raw screen coordinates with the child's on-screen rectangle, with the
     * right and bottom edges excluded; a null or hidden child never matches.
     */
    private static boolean isTouchInsideChild(View child, MotionEvent e) {
        if (child == null || child.getVisibility() != View.VISIBLE) return false;
        int[] loc = new int[2];
        child.getLocationOnScreen(loc);
        float x = e.getRawX();
        float y = e.getRawY();
        return x >= loc[0] && y >= loc[1]
                && x < loc[0] + child.getWidth()
                && y < loc[1] + child.getHeight();
    }

    /**
     * The one-element arrays let the touch lambda keep state between events. The slop is 12dp,
     * which is 24px at density 2.
     */
    private static void bindDrag(Activity activity, View hud, String groupId, String phone, String groupName) {
        final float[] dx = new float[1];
        final float[] dy = new float[1];
        final float[] tapStartX = new float[1];
        final float[] tapStartY = new float[1];
        final float[] accDrag = new float[1];
        float slop = 12f * activity.getResources().getDisplayMetrics().density;
        final View openChat = hud.findViewById(R.id.att_hud_open_chat);
        hud.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A press on the chat icon is not claimed, so it starts neither a drag nor a
                    // tap on the card.
                    if (isTouchInsideChild(openChat, e)) return false;
                    dx[0] = e.getRawX();
                    dy[0] = e.getRawY();
                    tapStartX[0] = e.getRawX();
                    tapStartY[0] = e.getRawY();
                    accDrag[0] = 0f;
                    // The pressed card is raised above the other cards in the host.
                    v.bringToFront();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The offset is measured from the previous event, and accDrag adds up the
                    // whole path, so wandering away and back still counts as a drag.
                    float ndx = e.getRawX() - dx[0];
                    float ndy = e.getRawY() - dy[0];
                    accDrag[0] += Math.abs(ndx) + Math.abs(ndy);
                    v.setX(v.getX() + ndx);
                    v.setY(v.getY() + ndy);
                    dx[0] = e.getRawX();
                    dy[0] = e.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    try {
                        // The position is saved on every release, taps included; a failed save is
                        // ignored.
                        AttendanceSessionPrefs.saveHudPosition(activity, groupId, phone,
                                v.getX(), v.getY());
                    } catch (Exception ignored) {
                    }
                    float moved = Math.abs(e.getRawX() - tapStartX[0])
                            + Math.abs(e.getRawY() - tapStartY[0]);
                    // A release counts as a tap only when both the whole path and the net movement
                    // stay under slop; only then does the times overlay open.
                    if (accDrag[0] < slop && moved < slop) {
                        AttendanceTimesOverlay.show(activity, groupId, phone, groupName);
                    }
                    return true;
                default:
                    // Other actions, including cancel, are not claimed, and a cancelled drag does
                    // not save its position.
                    return false;
            }
        });
    }
}
