package com.lansarel.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

/** Беседа по группе. */
public final class GroupChatActivity extends AppCompatActivity {

    private String groupId = "";
    private String token = "";
    private String myPhone = "";
    private AtomicBoolean uploadCancel = new AtomicBoolean(false);
    /**
     * One worker thread, so month closes and attendance uploads run one at a time in the order
     * they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private ActivityResultLauncher<Uri> takePicture;
    private Uri cameraPhotoUri;
    private File cameraPhotoFile;
    private ActivityResultLauncher<Intent> attendanceCameraLauncher;
    private String pendingAttendanceKind;
    private String pendingNewMonthEndDay;
    private final Map<String, String> attendanceAvatarCache = new HashMap<>();
    private final Map<String, ContactItem> contactByPhoneNorm = new HashMap<>();

    private void bindAttendanceHudContent(View hud, String memberNorm,
            AttendanceChatAggregator.MemberState st) {
        ImageView ivAvatar = hud.findViewById(R.id.att_hud_avatar);
        View dot = hud.findViewById(R.id.att_hud_status_dot);
        ImageView ivOpenChat = hud.findViewById(R.id.att_hud_open_chat);
        TextView tvName = hud.findViewById(R.id.att_hud_name);
        TextView tvHms = hud.findViewById(R.id.att_hud_hms);
        TextView tvNow = hud.findViewById(R.id.att_hud_now);
        TextView tvDay = hud.findViewById(R.id.att_hud_day);
        TextView tvTotal = hud.findViewById(R.id.att_hud_total);

        boolean running = st.isRunning();
        hud.setBackgroundResource(running
                ? R.drawable.bg_attendance_shift_hud_active
                : R.drawable.bg_attendance_shift_hud_inactive);
        if (dot != null) {
            dot.setBackgroundResource(running
                    ? R.drawable.bg_att_hud_status_green
                    : R.drawable.bg_att_hud_status_red);
        }
        if (ivOpenChat != null) {
            ivOpenChat.setOnClickListener(v -> hideAttendanceTimesPanel());
        }
        if (tvName != null) {
            tvName.setText(attendanceDisplayName(memberNorm));
        }
        if (ivAvatar != null) {
            // The own phone is normalized so it can be compared with memberNorm and the map keys.
            String mine = LansarelApi.normalizePhone(myPhone == null ? "" : myPhone);
            Object glideData = null;
            // For the current user, the server avatar URL is used first, then the locally stored
            // URI.
            if (memberNorm.equals(mine)) {
                String avUrl = AvatarPrefs.getServerAvatarUrl(this);
                if (!TextUtils.isEmpty(avUrl)) {
                    glideData = LansarelApi.avatarGlideUrl(this, avUrl);
                } else {
                    Uri u = AvatarPrefs.getUri(this);
                    if (u != null) {
                        glideData = u;
                    }
                }
            } else {
                // For other members, the attendance cache is checked first, then the contact list.
                String avUrl = attendanceAvatarCache.get(memberNorm);
                if (TextUtils.isEmpty(avUrl)) {
                    ContactItem c = contactByPhoneNorm.get(memberNorm);
                    if (c != null && !TextUtils.isEmpty(c.avatarUrl)) {
                        avUrl = c.avatarUrl;
                    }
                }
                if (!TextUtils.isEmpty(avUrl)) {
                    glideData = LansarelApi.avatarGlideUrl(this, avUrl);
                }
            }
            // The tag is cleared whenever a placeholder is shown, so a later real source never
            // matches a stale tag.
            if (UiSettingsPrefs.skipRemoteMedia(this)) {
                ivAvatar.setTag(null);
                ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
            } else if (glideData != null) {
                try {
                    // Skips reloading when the tag already holds the same source, so repeated HUD
                    // refreshes do not restart Glide. It still reloads if the view has no
                    // drawable.
                    boolean needLoad = !glideData.equals(ivAvatar.getTag())
                            || ivAvatar.getDrawable() == null;
                    if (needLoad) {
                        ivAvatar.setTag(glideData);
                        Glide.with(this)
                                .load(glideData)
                                .circleCrop()
                                .error(android.R.drawable.sym_def_app_icon)
                                .into(ivAvatar);
                    }
                } catch (Exception ignored) {
                    ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                }
            } else {
                ivAvatar.setTag(null);
                ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        }

        List<AttendanceSessionPrefs.SessionRow> sessions = st.sessionsWithLive();
        double totalH = AttendanceSessionPrefs.sumHours(sessions);
        long nowMs = System.currentTimeMillis();
        double liveH = 0;
        // Live hours are non-zero only while a shift is running.
        if (st.isRunning()) {
            liveH = AttendanceSessionPrefs.hoursBetween(st.pendingStartMs, nowMs);
        }
        // Hours from today's sessions, counted from midnight up to now.
        double dayH = AttendanceSessionPrefs.hoursOnCalendarDay(sessions,
                AttendanceSessionPrefs.startOfTodayMs(), nowMs);

        if (st.isRunning()) {
            // Clamped at zero in case the start time is later than the current clock.
            long dur = Math.max(0, nowMs - st.pendingStartMs);
            if (tvHms != null) {
                tvHms.setText(AttendanceSessionPrefs.formatHms(dur));
            }
        } else if (!sessions.isEmpty()) {
            // When nothing is running, the duration of the last row in the list is shown. An empty
            // list shows zero.
            AttendanceSessionPrefs.SessionRow last = sessions.get(sessions.size() - 1);
            long dur = Math.max(0, last.endMs - last.startMs);
            if (tvHms != null) {
                tvHms.setText(AttendanceSessionPrefs.formatHms(dur));
            }
        } else if (tvHms != null) {
            tvHms.setText(AttendanceSessionPrefs.formatHms(0));
        }

        if (tvNow != null) {
            tvNow.setText(getString(R.string.attendance_shift_now_fmt, AttendanceSessionPrefs.formatHours(liveH)));
        }
        if (tvDay != null) {
            tvDay.setText(getString(R.string.attendance_shift_day_fmt, AttendanceSessionPrefs.formatHours(dayH)));
        }
        if (tvTotal != null) {
            tvTotal.setText(getString(R.string.attendance_shift_total_fmt, AttendanceSessionPrefs.formatHours(totalH)));
        }
    }

    private void confirmAttendanceNewMonthStep1() {
        confirmAttendanceNewMonthPickDate();
    }

    private void confirmAttendanceNewMonthPickDate() {
        // Cleared first so that cancelling the picker leaves no day chosen. closeAttendanceMonth
        // then falls back to the day of the close.
        pendingNewMonthEndDay = null;
        Calendar cal = Calendar.getInstance();
        // If the default period end can't be resolved, the picker opens on the current date.
        try {
            cal.setTimeInMillis(AttendanceWorkPeriod.startOfDayMs(
                    AttendanceWorkPeriod.defaultPeriodEndDayKey()));
        } catch (Exception ignored) {
        }
        // DatePicker months are 0-based, the same as Calendar.MONTH, so they are copied without
        // adjustment.
        DatePickerDialog dlg = new DatePickerDialog(this, (view, year, month, day) -> {
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            pendingNewMonthEndDay = AttendanceWorkPeriod.dayKeyFromMs(cal.getTimeInMillis());
            confirmAttendanceNewMonthStep2();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dlg.setTitle(getString(R.string.attendance_nm_pick_date_title));
        try {
            dlg.setMessage(getString(R.string.attendance_nm_pick_date_msg));
        } catch (Exception ignored) {
        }
        dlg.show();
    }

    private String attendancePendingEndDayLabel() {
        String dk = AttendanceWorkPeriod.normalizeDayKey(pendingNewMonthEndDay);
        if (dk == null) {
            // The label shown when no valid day has been picked.
            return "—";
        }
        try {
            return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                    .format(new Date(AttendanceWorkPeriod.startOfDayMs(dk)));
        } catch (Exception e) {
            // If formatting fails, the raw day key is shown.
            return dk;
        }
    }

    private void confirmAttendanceNewMonthStep2() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.attendance_nm_c2_title)
                .setMessage(getString(R.string.attendance_nm_c2_msg, attendancePendingEndDayLabel()))
                .setNegativeButton(R.string.attendance_nm_c2_no, null)
                .setPositiveButton(R.string.attendance_nm_c2_yes, (d, w) -> confirmAttendanceNewMonthStep3())
                .show();
    }

    private void confirmAttendanceNewMonthStep3() {
        CheckBox cb = new CheckBox(this);
        cb.setText(R.string.attendance_nm_c3_check);
        // 16dp converted to pixels. At density 2.0 that is 32px horizontally and 16px vertically.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        cb.setPadding(pad, pad / 2, pad, pad / 2);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.attendance_nm_c3_title)
                .setMessage(getString(R.string.attendance_nm_c3_msg, attendancePendingEndDayLabel()))
                .setView(cb)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.attendance_nm_c3_ok, null)
                .create();
        // The positive button's listener is attached in the show listener because getButton
        // returns the button only after the dialog is shown. Replacing the listener this way also
        // keeps the dialog open when the box is unchecked. The builder's null listener alone would
        // dismiss on every click.
        dlg.setOnShowListener(d -> {
            Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(v -> {
                if (!cb.isChecked()) {
                    Toast.makeText(this, R.string.attendance_nm_c3_need_check, Toast.LENGTH_SHORT).show();
                    return;
                }
                dlg.dismiss();
                // Runs after dismissal, so the dialog is closed even if closing the month exits
                // early.
                closeAttendanceMonth();
            });
        });
        dlg.show();
    }

    private void closeAttendanceMonth() {
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(groupId)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        // Closing a month is limited to admins, checked after login and group.
        if (!SessionPrefs.isAdmin(this)) {
            Toast.makeText(this, R.string.attendance_new_month_admin_only, Toast.LENGTH_SHORT).show();
            return;
        }
        // Captured once on the UI thread. It is used both as the message time and as the fallback
        // period end day.
        long closeMs = System.currentTimeMillis();
        String normalizedEndDay = AttendanceWorkPeriod.normalizeDayKey(pendingNewMonthEndDay);
        String endDay = normalizedEndDay == null ? AttendanceWorkPeriod.dayKeyFromMs(closeMs) : normalizedEndDay;
        // Cleared before the async send so the next month-close flow starts without a stale day.
        pendingNewMonthEndDay = null;
        // Local prefs are changed before the server message is sent. If the send fails, the period
        // end day and month reset stay in place and are not restored.
        AttendanceSessionPrefs.setPeriodEndDay(this, groupId, endDay);
        double monthTotal = AttendanceSessionPrefs.resetMonthHoursForGroup(this, groupId);
        String endLabel;
        try {
            endLabel = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                    .format(new Date(AttendanceWorkPeriod.startOfDayMs(endDay)));
        } catch (Exception e) {
            endLabel = endDay;
        }
        String caption = getString(R.string.attendance_month_total_with_date_fmt,
                AttendanceSessionPrefs.formatHours(monthTotal), endLabel);
        // The banner is hidden on both the success and failure paths.
        showUploadBanner(true);
        io.execute(() -> {
            try {
                JSONObject att = new JSONObject();
                JSONObject innerReset = new JSONObject();
                innerReset.put("kind", "month_reset");
                innerReset.put("at", closeMs);
                innerReset.put("monthTotalHours", monthTotal);
                innerReset.put("periodEndDay", endDay);
                att.put("attendance", innerReset);
                LansarelApi.sendGroupMessage(this, token, groupId, "text", caption,
                        null, null, att);
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.attendance_new_month_ok, Toast.LENGTH_SHORT).show();
                    wireAttendanceButtons();
                    reloadFull(false, true);
                    showUploadBanner(false);
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    showUploadBanner(false);
                    String msg = getString(R.string.attendance_send_fail)
                            + (ex.getMessage() != null ? ": " + ex.getMessage() : "");
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void launchAttendanceCamera(String kind) {
        // Both a token and a group are required before the camera opens.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(groupId)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        // Start and finish must alternate: finish needs a pending start, and start is refused
        // while one is pending.
        if ("finish".equals(kind) && !AttendanceSessionPrefs.hasPendingStart(this, groupId, myPhone)) {
            Toast.makeText(this, R.string.attendance_need_start_first, Toast.LENGTH_SHORT).show();
            return;
        }
        if ("start".equals(kind) && AttendanceSessionPrefs.hasPendingStart(this, groupId, myPhone)) {
            Toast.makeText(this, R.string.attendance_need_finish_first, Toast.LENGTH_SHORT).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Remembered together with request code 701, which marks this camera permission
            // request.
            pendingAttendanceKind = kind;
            ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.CAMERA }, 701);
            Toast.makeText(this, R.string.attendance_need_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        // The attendance camera is used only from API 26 and only when its launcher exists.
        // Otherwise the attempt is reported as a send failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || attendanceCameraLauncher == null) {
            Toast.makeText(this, R.string.attendance_send_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        pendingAttendanceKind = kind;
        Intent intent = new Intent(this, ChatCameraVideoActivity.class);
        intent.putExtra("chat_cam_capture_mode", 1);
        intent.putExtra("chat_cam_initial_lens", 0);
        intent.putExtra("chat_cam_attendance_kind", kind);
        attendanceCameraLauncher.launch(intent);
    }

    private void sendAttendancePhoto(Uri uri, String kind) {
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(groupId)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked again here because the pending start may have changed while the camera was open.
        if ("finish".equals(kind) && !AttendanceSessionPrefs.hasPendingStart(this, groupId, myPhone)) {
            Toast.makeText(this, R.string.attendance_need_start_first, Toast.LENGTH_SHORT).show();
            return;
        }
        // The photo time is taken when the result arrives. It serves as the start time for start
        // and the end time for finish.
        long cameraCapturedAtMs = System.currentTimeMillis();
        String stampLine = AttendanceStampHelper.formatStampNow();
        // The sender name falls back to the phone number, then to a fixed label.
        String sender = ProfileDisplayNamePrefs.get(this).trim();
        if (sender.isEmpty()) {
            sender = (myPhone != null && !myPhone.isEmpty()) ? myPhone : "Контакт";
        }
        final long camPhotoMs = cameraCapturedAtMs;
        final String stampFinal = stampLine;
        final String senderFinal = sender;
        long startedAtMs = 0L;
        double sessionH = 0;
        if ("finish".equals(kind)) {
            // Session length runs from the stored pending start to the photo time, computed before
            // the upload begins.
            startedAtMs = AttendanceSessionPrefs.getPendingStartMs(this, groupId, myPhone);
            sessionH = AttendanceSessionPrefs.hoursBetween(startedAtMs, camPhotoMs);
        }
        final long startFinal = startedAtMs;
        final double sessionFinal = sessionH;
        showUploadBanner(true);
        // Reset before each upload so a cancel from an earlier upload does not affect this one.
        uploadCancel.set(false);
        io.execute(() -> {
            ChatMediaPrep.PrepResult r = null;
            try {
                String fn = queryDisplayName(uri);
                String rawType = getContentResolver().getType(uri);
                String mime = ChatMediaPrep.chatMime(rawType);
                if (mime == null) {
                    mime = "image/jpeg";
                }
                if (fn == null) {
                    fn = "attendance.jpg";
                }
                r = ChatMediaPrep.prepare(this, uri, fn, mime);
                // Files larger than 2 GiB (2^31 bytes) are rejected before upload.
                if (r.sizeBytes > 2147483648L) {
                    throw new IllegalArgumentException("file_too_large");
                }
                String url = uploadGroupMediaWithRetry(r, r.sizeBytes);
                double totalH = 0;
                double monthForPayload = 0;
                String sessFmt = null;
                String totFmt = null;
                if ("finish".equals(kind)) {
                    // Total is the stored month hours plus this session. For example, 30.5 + 8.25
                    // gives 38.75. The same value is sent as both dayTotalHours and
                    // monthTotalHours.
                    monthForPayload = AttendanceSessionPrefs.getMonthHours(this, groupId, myPhone);
                    totalH = monthForPayload + sessionFinal;
                    sessFmt = AttendanceSessionPrefs.formatHours(sessionFinal);
                    totFmt = AttendanceSessionPrefs.formatHours(totalH);
                }
                String caption = AttendanceStampHelper.caption(senderFinal, kind, stampFinal, sessFmt, totFmt);
                final double totalHCaptured = totalH;
                JSONObject lansarel = new JSONObject();
                JSONObject innerAtt = new JSONObject();
                innerAtt.put("kind", kind);
                innerAtt.put("at", camPhotoMs);
                if ("finish".equals(kind)) {
                    innerAtt.put("startedAt", startFinal);
                    innerAtt.put("sessionHours", sessionFinal);
                    innerAtt.put("dayTotalHours", totalHCaptured);
                    innerAtt.put("monthTotalHours", totalHCaptured);
                }
                lansarel.put("attendance", innerAtt);
                String storedName = r.fileName;
                sendGroupMediaMessageWithRetry("image", caption, url, storedName, lansarel);
                // Session prefs change only after the upload and the message both succeed. If
                // either throws, a pending start is kept, so the user can retry the same finish.
                if ("start".equals(kind)) {
                    AttendanceSessionPrefs.clearLastFinished(this, groupId, myPhone);
                    AttendanceSessionPrefs.setPendingStart(this, groupId, myPhone, camPhotoMs);
                } else if ("finish".equals(kind)) {
                    // addMonthHours returns the updated month total, which is stored with the last
                    // finished session.
                    double newMonth = AttendanceSessionPrefs.addMonthHours(this, groupId, myPhone, sessionFinal);
                    AttendanceSessionPrefs.setLastFinished(this, groupId, myPhone, startFinal, camPhotoMs,
                            sessionFinal, newMonth);
                    AttendanceSessionPrefs.addSessionHistory(this, groupId, myPhone, startFinal, camPhotoMs, sessionFinal);
                    // Cleared last, so the pending start exists until all finish records are
                    // written.
                    AttendanceSessionPrefs.clearPendingStart(this, groupId, myPhone);
                }
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.chat_sent, Toast.LENGTH_SHORT).show();
                    wireAttendanceButtons();
                    refreshAttendanceShiftHud(true);
                    reloadFull(false, true);
                    showUploadBanner(false);
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    showUploadBanner(false);
                    String msg = getString(R.string.attendance_send_fail)
                            + (ex.getMessage() != null ? ": " + ex.getMessage() : "");
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                });
            } finally {
                // Only file-scheme temp copies whose path contains chat_video_stable_ are deleted.
                // Content URIs and any other files are left untouched, on success and on failure
                // alike.
                if (r != null && r.uri != null
                        && "file".equalsIgnoreCase(r.uri.getScheme())) {
                    try {
                        String p = r.uri.getPath();
                        if (p != null && p.contains("chat_video_stable_")) {
                            new File(p).delete();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    private void launchCameraPhotoInner() {
        try {
            String fn = buildCameraMediaFileName(false, System.currentTimeMillis());
            File f = new File(CameraOutDir.get(this), fn);
            cameraPhotoFile = f;
            // The authority must match the FileProvider declared for this package.
            cameraPhotoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            takePicture.launch(cameraPhotoUri);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

}
