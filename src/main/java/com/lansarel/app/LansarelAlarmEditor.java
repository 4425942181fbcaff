package com.lansarel.app;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Редактор будильника / напоминания / отложенной отправки: один модальный диалог поверх
 * вызывающей активности, правит один {@link LansarelReminderStore.Item} на месте.
 */
public final class LansarelAlarmEditor {

    /** Получает файл мелодии, выбранный из недавних записей (для прослушивания). */
    public interface MelodyFileConsumer {
        void onMelodyFile(File file);
    }

    /** Kinds in the order of the kind chooser. */
    private static final String[] KINDS = {
            LansarelReminderStore.KIND_SOUND, LansarelReminderStore.KIND_ALARM, LansarelReminderStore.KIND_SEND
    };

    /** Repeat modes in the order of the repeat chooser. */
    private static final String[] MODES = {
            LansarelReminderStore.REPEAT_ONCE, LansarelReminderStore.REPEAT_DAILY, LansarelReminderStore.REPEAT_WEEKLY,
            LansarelReminderStore.REPEAT_WEEKDAYS, LansarelReminderStore.REPEAT_MONTHLY, LansarelReminderStore.REPEAT_CUSTOM
    };

    /** Custom interval presets, parallel to their labels in the custom chooser. */
    private static final long[] CUSTOM_STEPS = {30_000L, 60_000L, 5 * 60_000L, 10 * 60_000L, 15 * 60_000L, 30 * 60_000L, 3_600_000L};
    private static final String[] CUSTOM_LABELS = {"30 с", "1 мин", "5 мин", "10 мин", "15 мин", "30 мин", "1 ч"};

    private static final int[] NAG_TIMES = {0, 1, 2, 3, 5, 10};
    private static final int[] NAG_EVERY_MIN = {1, 5, 10, 15, 30};

    /** A voice take stops by itself after one minute. */
    private static final long MAX_VOICE_MS = 60_000L;

    private LansarelAlarmEditor() {}

    // ---- entry points ----

    public static void openNew(AppCompatActivity activity, String kind, String title, String body,
                               String peer, String groupId, String sendText) {
        openNew(activity, kind, title, body, peer, groupId, sendText, "", null, null);
    }

    public static void openNew(AppCompatActivity activity, String kind, String title, String body,
                               String peer, String groupId, String sendText, String messageId) {
        openNew(activity, kind, title, body, peer, groupId, sendText, messageId, null, null);
    }

    /** Новый элемент; из сообщения чата берутся его вложение и аватар. */
    public static void openNew(AppCompatActivity activity, String kind, String title, String body,
                               String peer, String groupId, String sendText, String messageId,
                               ChatMessage msg, String avatarUrl) {
        LansarelReminderStore.Item item = new LansarelReminderStore.Item();
        item.kind = TextUtils.isEmpty(kind) ? LansarelReminderStore.KIND_SOUND : kind;
        item.title = title != null ? title : "";
        item.body = body != null ? body : "";
        item.sendText = sendText != null ? sendText : "";
        item.messageId = messageId != null ? messageId : "";
        ArrayList<String> peers = new ArrayList<>();
        ArrayList<String> groups = new ArrayList<>();
        if (!TextUtils.isEmpty(peer)) peers.add(peer);
        if (!TextUtils.isEmpty(groupId)) groups.add(groupId);
        item.setRecipients(peers, groups);
        if (msg != null) {
            item.chatMediaUrl = msg.mediaUrl != null ? msg.mediaUrl : "";
            item.chatMediaKind = LansarelReminderStore.mediaKindOf(msg);
            // A photo message shows its picture as the reminder's avatar.
            if ("photo".equals(item.chatMediaKind) && !TextUtils.isEmpty(msg.mediaUrl)) {
                item.avatarUri = LansarelApi.absoluteUrl(activity, msg.mediaUrl);
            }
        }
        item.chatAvatarUrl = avatarUrl != null ? avatarUrl : "";
        // New items start one hour ahead on a whole minute.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.HOUR_OF_DAY, 1);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        item.nextAtMs = when.getTimeInMillis();
        open(activity, item, true);
    }

    public static void open(AppCompatActivity activity, LansarelReminderStore.Item item, boolean create) {
        open(activity, item, create, false);
    }

    /**
     * @param quick the editor of a quick alarm (QuickAlarmActivity): the kind stays alarm and the
     *              title keeps the quick-alarm prefix.
     */
    public static void open(AppCompatActivity activity, LansarelReminderStore.Item item, boolean create, boolean quick) {
        final AppCompatActivity act = activity;
        final boolean quickItem = quick || QuickAlarm.isQuick(item);
        if (create && !LansarelReminderStore.KIND_SEND.equals(item.kind)) {
            LansarelReminderStore.applyLastMelody(act, item);
            if (TextUtils.isEmpty(item.soundKind)) {
                item.soundUri = LansarelReminderReceiver.beep3SoundUri(act).toString();
                item.soundKind = "beep3";
            }
        }
        final View root = LayoutInflater.from(act).inflate(R.layout.dialog_alarm_editor, null, false);
        final EditText etTitle = root.findViewById(R.id.alarm_ed_title);
        final EditText etBody = root.findViewById(R.id.alarm_ed_body);
        final EditText etSend = root.findViewById(R.id.alarm_ed_send_text);
        final EditText etTimes = root.findViewById(R.id.alarm_ed_custom_times);
        final Button bKind = root.findViewById(R.id.alarm_ed_kind);
        final Button bRecipients = root.findViewById(R.id.alarm_ed_recipients);
        final Button bWhen = root.findViewById(R.id.alarm_ed_when);
        final TextView tvRemain = root.findViewById(R.id.alarm_ed_remain);
        final Button bRepeat = root.findViewById(R.id.alarm_ed_repeat);
        final LinearLayout daysRow = root.findViewById(R.id.alarm_ed_days);
        final View customBox = root.findViewById(R.id.alarm_ed_custom_box);
        final Button bCustom = root.findViewById(R.id.alarm_ed_custom);
        final View sendBox = root.findViewById(R.id.alarm_ed_send_box);
        final Button bMelody = root.findViewById(R.id.alarm_ed_melody);
        final TextView tvMelody = root.findViewById(R.id.alarm_ed_melody_label);
        final Button bVolume = root.findViewById(R.id.alarm_ed_volume);
        final Button bNag = root.findViewById(R.id.alarm_ed_nag);
        final ImageView ivAvatar = root.findViewById(R.id.alarm_ed_avatar);
        final ImageView ivPhoto = root.findViewById(R.id.alarm_ed_photo);

        etTitle.setText(item.title);
        etBody.setText(item.body);
        etSend.setText(item.sendText);
        etTimes.setText(item.customRepeatTimes > 0 ? String.valueOf(item.customRepeatTimes) : "");
        // The quick-alarm prefix is what marks a quick alarm, so its title is not edited here.
        etTitle.setEnabled(!quickItem);
        if (quickItem) bKind.setVisibility(View.GONE);

        // Editor state kept apart from the item until save.
        final Calendar cal = Calendar.getInstance();
        long startAt = LansarelReminderStore.REPEAT_CUSTOM.equals(item.repeatMode) && item.seriesAtMs > 0L
                ? item.seriesAtMs : item.nextAtMs;
        if (startAt > 0L) cal.setTimeInMillis(startAt);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        final int[] kindIdx = {Math.max(0, Arrays.asList(KINDS).indexOf(item.kind))};
        final int[] nag = {item.nagTimes, (int) Math.max(1L, item.nagEveryMs / 60_000L)};
        final boolean[] customStart = {item.customHasStartAt};
        final long[] custom = {item.intervalMs};
        final int[] pick = {0, 0};
        final Uri[] ringUri = {TextUtils.isEmpty(item.soundUri) || !TextUtils.isEmpty(item.soundKind)
                ? null : Uri.parse(item.soundUri)};
        final MediaPlayer[] preview = {null};
        final Ringtone[] previewRt = {null};
        final Runnable stopPreview = () -> stopPreview(preview, previewRt);

        // Voice recorder state, shared by the start/stop actions and the dismiss listener.
        final Handler handler = new Handler(Looper.getMainLooper());
        final MediaRecorder[] recorder = {null};
        final File[] recTmp = {null};
        final File[] recKept = {null};
        final boolean[] recording = {false};
        final long[] recStartedAt = {0L};
        final Runnable[] recStart = {null};
        final Runnable[] recStop = {null};
        final Runnable[] showVoice = {null};
        final TextView tvVoiceStatus = root.findViewById(R.id.alarm_ed_voice_status);
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (!recording[0]) return;
                long s = (SystemClock.elapsedRealtime() - recStartedAt[0]) / 1000L;
                tvVoiceStatus.setText(act.getString(R.string.alarm_ed_voice_rec_fmt, (int) s));
                handler.postDelayed(this, 500L);
            }
        };

        final SimpleDateFormat fmt = new SimpleDateFormat("EE, dd.MM.yyyy HH:mm", Locale.getDefault());
        final Runnable refreshWhen = new AlarmEditorWhenRefresh(bWhen, fmt, cal, tvRemain, act);
        final ToggleButton[] days = new ToggleButton[7];
        final Runnable refreshLabels = () -> {
            bKind.setText(act.getString(R.string.alarm_ed_kind_fmt, kindLabel(act, item.kind)));
            boolean send = LansarelReminderStore.KIND_SEND.equals(item.kind);
            sendBox.setVisibility(send ? View.VISIBLE : View.GONE);
            item.syncPrimaryRecipients();
            bRecipients.setText(act.getString(R.string.alarm_ed_recipients_fmt, item.peers.size() + item.groupIds.size()));
            bRepeat.setText(act.getString(R.string.alarm_ed_repeat_fmt, repeatLabel(act, item.repeatMode)));
            boolean weekly = LansarelReminderStore.REPEAT_WEEKLY.equals(item.repeatMode);
            daysRow.setVisibility(weekly ? View.VISIBLE : View.GONE);
            for (int i = 0; i < 7; i++) days[i].setChecked((item.daysMask & (1 << i)) != 0);
            boolean isCustom = LansarelReminderStore.REPEAT_CUSTOM.equals(item.repeatMode);
            customBox.setVisibility(isCustom ? View.VISIBLE : View.GONE);
            String step = custom[0] > 0L ? intervalLabel(custom[0]) : "—";
            bCustom.setText(act.getString(R.string.alarm_ed_custom_fmt, step) + " · " + act.getString(
                    customStart[0] ? R.string.alarm_ed_custom_start_at : R.string.alarm_ed_custom_start_now));
            bVolume.setText(act.getString(R.string.alarm_ed_volume_fmt, item.volumePercent));
            bNag.setText(act.getString(R.string.alarm_ed_nag_fmt, nag[0] <= 0
                    ? act.getString(R.string.alarm_ed_nag_off) : nag[0] + " × " + nag[1] + " мин"));
        };
        final Runnable refreshMedia = new AlarmEditorMediaRefresh(tvMelody, item, ivAvatar, act, ivPhoto, refreshLabels);
        final Runnable refresh = () -> {
            refreshWhen.run();
            refreshMedia.run();
        };

        String[] dow = {
                act.getString(R.string.remind_dow_mon), act.getString(R.string.remind_dow_tue), act.getString(R.string.remind_dow_wed),
                act.getString(R.string.remind_dow_thu), act.getString(R.string.remind_dow_fri), act.getString(R.string.remind_dow_sat),
                act.getString(R.string.remind_dow_sun)
        };
        for (int i = 0; i < 7; i++) {
            ToggleButton tb = new ToggleButton(act);
            tb.setTextOn(dow[i]);
            tb.setTextOff(dow[i]);
            tb.setChecked((item.daysMask & (1 << i)) != 0);
            final int bit = 1 << i;
            tb.setOnCheckedChangeListener((b, on) -> item.daysMask = on ? (item.daysMask | bit) : (item.daysMask & ~bit));
            daysRow.addView(tb, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            days[i] = tb;
        }

        // Launchers: the activity is already started, so they go through its registry and are
        // unregistered when the dialog goes away.
        final String key = "alarm_ed_" + System.nanoTime();
        final ActivityResultLauncher<String>[] lImage = new ActivityResultLauncher[1];
        final ActivityResultLauncher<String>[] lCamPerm = new ActivityResultLauncher[1];
        final ActivityResultLauncher<Intent>[] lCamera = new ActivityResultLauncher[1];
        final ActivityResultLauncher<Intent>[] lRingtone = new ActivityResultLauncher[1];
        final ActivityResultLauncher<String>[] lMedia = new ActivityResultLauncher[1];
        final ActivityResultLauncher<String>[] lMicPerm = new ActivityResultLauncher[1];
        final Consumer<Uri> onPicture = uri -> {
            if (uri == null) return;
            String kept = LansarelReminderStore.persistAvatarUri(act, uri);
            // pick[0]: 0 the avatar, 1 one more photo.
            if (pick[0] == 1) {
                if (!item.photoUris.contains(kept)) item.photoUris.add(kept);
            } else {
                item.avatarUri = kept;
            }
            refresh.run();
        };
        final Consumer<Uri> onMelody = uri -> {
            if (uri == null) return;
            item.soundUri = uri.toString();
            item.soundKind = isVideo(act, uri) ? "video" : "audio";
            refresh.run();
        };
        lImage[0] = act.getActivityResultRegistry().register(key + "_img",
                new ActivityResultContracts.GetContent(), onPicture::accept);
        // The camera shoots a picture for the avatar/photos or a video for the melody.
        lCamera[0] = act.getActivityResultRegistry().register(key + "_cam",
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                    Uri uri = result.getData().getData();
                    if (uri != null && isVideo(act, uri)) onMelody.accept(uri);
                    else onPicture.accept(uri);
                });
        lCamPerm[0] = act.getActivityResultRegistry().register(key + "_camperm",
                new ActivityResultContracts.RequestPermission(), granted -> {
                    if (!Boolean.TRUE.equals(granted)) {
                        Toast.makeText(act, R.string.alarm_ed_cam_need_perm, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    launchCamera(act, lCamera, 1, pick[1]);
                });
        lRingtone[0] = act.getActivityResultRegistry().register(key + "_ring",
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                    ringUri[0] = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    item.soundUri = ringUri[0] != null ? ringUri[0].toString() : "";
                    item.soundKind = "";
                    refresh.run();
                });
        lMedia[0] = act.getActivityResultRegistry().register(key + "_media",
                new ActivityResultContracts.GetContent(), onMelody::accept);
        lMicPerm[0] = act.getActivityResultRegistry().register(key + "_micperm",
                new ActivityResultContracts.RequestPermission(), granted -> {
                    if (!Boolean.TRUE.equals(granted)) {
                        Toast.makeText(act, R.string.alarm_ed_mic_need_perm, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (showVoice[0] != null) showVoice[0].run();
                });

        final View voiceBox = root.findViewById(R.id.alarm_ed_voice_box);
        final View voiceIdle = root.findViewById(R.id.alarm_ed_voice_idle);
        final View voiceRec = root.findViewById(R.id.alarm_ed_voice_rec);
        final Runnable onVoiceKept = () -> {
            if (recKept[0] == null) return;
            item.soundUri = Uri.fromFile(recKept[0]).toString();
            item.soundKind = "voice";
            refresh.run();
        };
        showVoice[0] = () -> showVoiceMelodyRecorder(act, voiceBox, tvVoiceStatus, voiceIdle, voiceRec, handler,
                recorder, recTmp, recKept, recording, recStartedAt, stopPreview, onVoiceKept, recStart, recStop, tick);

        // Buttons.
        bKind.setOnClickListener(new AlarmEditorKindClick(
                act, root, etTitle, etBody, etSend, etTimes, item, kindIdx, refreshLabels, refresh, refreshLabels));
        bRecipients.setOnClickListener(v -> {
            dropFocus(act, root, etTitle, etBody, etSend, etTimes);
            pickRecipients(act, item, refreshLabels);
        });
        bWhen.setOnClickListener(v -> {
            dropFocus(act, root, etTitle, etBody, etSend, etTimes);
            new DatePickerDialog(act, (dp, y, mo, d) -> {
                cal.set(Calendar.YEAR, y);
                cal.set(Calendar.MONTH, mo);
                cal.set(Calendar.DAY_OF_MONTH, d);
                new TimePickerDialog(act, (tp, h, mi) -> {
                    cal.set(Calendar.HOUR_OF_DAY, h);
                    cal.set(Calendar.MINUTE, mi);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    refreshWhen.run();
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
        });
        bRepeat.setOnClickListener(new AlarmEditorRepeatClick(
                act, root, etTitle, etBody, etSend, etTimes, item, cal, days, refresh));
        bCustom.setOnClickListener(new AlarmEditorCustomIntervalClick(
                customStart, act, root, etTitle, etBody, etSend, etTimes, custom, refreshLabels));
        root.findViewById(R.id.alarm_ed_more).setOnClickListener(new AlarmEditorMoreClick(
                act, root, etTitle, etBody, etSend, etTimes, root.findViewById(R.id.alarm_ed_more_box)));
        bMelody.setOnClickListener(new AlarmEditorMelodyClick(
                act, root, etTitle, etBody, etSend, etTimes, item, refresh, lRingtone, lMedia, lCamera, ringUri, lMicPerm, showVoice));
        root.findViewById(R.id.alarm_ed_listen).setOnClickListener(v -> {
            if (preview[0] != null || previewRt[0] != null) {
                stopPreview.run();
                return;
            }
            startPreview(act, item, preview, previewRt);
        });
        root.findViewById(R.id.alarm_ed_voice_mic).setOnTouchListener(new AlarmEditorVoiceMicTouch(
                act, root, etTitle, etBody, etSend, etTimes, stopPreview, lMicPerm, recStart, recStop));
        bVolume.setOnClickListener(new AlarmEditorVolumeClick(
                act, root, etTitle, etBody, etSend, etTimes, item, refreshLabels));
        bNag.setOnClickListener(new AlarmEditorNagClick(
                act, root, etTitle, etBody, etSend, etTimes, nag, refreshLabels));
        View.OnClickListener pictures = new AlarmEditorPictureClick(act, lImage, lCamPerm, lCamera, pick);
        ivAvatar.setOnClickListener(pictures);
        root.findViewById(R.id.alarm_ed_photo_add).setOnClickListener(pictures);

        String defaultTitle = kindLabel(act, item.kind);
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle(create ? R.string.alarm_ed_title_new : R.string.alarm_ed_title_edit)
                .setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.alarm_ed_save, null)
                .create();
        Runnable hostRefresh = () -> {
            if (act instanceof RemindersActivity) ((RemindersActivity) act).reload();
        };
        dialog.setOnDismissListener(new AlarmEditorDismiss(
                stopPreview, handler, tick, recorder, hostRefresh, recTmp,
                lImage, lCamPerm, lCamera, lRingtone, lMedia, lMicPerm, act));
        refresh.run();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new AlarmEditorSaveClick(
                act, root, etTitle, etBody, etSend, etTimes, defaultTitle, item, cal, nag,
                bWhen, bRepeat, bCustom, bRecipients, bMelody, stopPreview, customStart, custom, create, dialog));
    }

    // ---- listener targets ----

    /** Аватар или ещё одно фото: камера (основная / фронтальная) или галерея. */
    static void onPictureClick(AppCompatActivity act, ActivityResultLauncher[] lImage, ActivityResultLauncher[] lCamPerm,
                                ActivityResultLauncher[] lCamera, int[] pick, View v) {
        pick[0] = v.getId() == R.id.alarm_ed_photo_add ? 1 : 0;
        showAvatarSourcePicker(act,
                () -> {
                    if (lImage[0] != null) lImage[0].launch("image/*");
                },
                () -> requestOrLaunchCamera(act, lCamPerm, lCamera, pick, 0),
                () -> requestOrLaunchCamera(act, lCamPerm, lCamera, pick, 1));
    }

    /** Повторы до подтверждения: сколько раз, затем как часто. */
    static void onNagClick(AppCompatActivity act, View root, EditText a, EditText b, EditText c, EditText d,
                                int[] nag, Runnable refresh, View v) {
        dropFocus(act, root, a, b, c, d);
        String[] times = new String[NAG_TIMES.length];
        for (int i = 0; i < NAG_TIMES.length; i++) {
            times[i] = NAG_TIMES[i] == 0 ? act.getString(R.string.alarm_ed_nag_off) : String.valueOf(NAG_TIMES[i]);
        }
        new AlertDialog.Builder(act)
                .setItems(times, (dlg, which) -> {
                    nag[0] = NAG_TIMES[which];
                    if (nag[0] <= 0) {
                        refresh.run();
                        return;
                    }
                    String[] every = new String[NAG_EVERY_MIN.length];
                    for (int i = 0; i < every.length; i++) every[i] = NAG_EVERY_MIN[i] + " мин";
                    new AlertDialog.Builder(act)
                            .setTitle(R.string.alarm_ed_nag_every)
                            .setItems(every, (dlg2, w2) -> {
                                nag[1] = NAG_EVERY_MIN[w2];
                                refresh.run();
                            })
                            .show();
                    refresh.run();
                })
                .show();
    }

    /** Свой интервал: шаг, затем начало (через шаг или в выбранное время). */
    static void onCustomIntervalClick(boolean[] customStart, AppCompatActivity act, View root, EditText a, EditText b,
                                EditText c, EditText d, long[] custom, Runnable refresh, View v) {
        dropFocus(act, root, a, b, c, d);
        String[] labels = Arrays.copyOf(CUSTOM_LABELS, CUSTOM_LABELS.length + 1);
        labels[CUSTOM_LABELS.length] = act.getString(R.string.alarm_ed_custom_minutes);
        Runnable askStart = () -> new AlertDialog.Builder(act)
                .setItems(new String[] {
                        act.getString(R.string.alarm_ed_custom_start_now),
                        act.getString(R.string.alarm_ed_custom_start_at)
                }, (dlg, w) -> {
                    customStart[0] = w == 1;
                    refresh.run();
                })
                .show();
        new AlertDialog.Builder(act)
                .setItems(labels, (dlg, which) -> {
                    if (which < CUSTOM_STEPS.length) {
                        custom[0] = CUSTOM_STEPS[which];
                        refresh.run();
                        askStart.run();
                        return;
                    }
                    EditText input = new EditText(act);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    if (custom[0] > 0L) input.setText(String.valueOf(Math.max(1L, custom[0] / 60_000L)));
                    new AlertDialog.Builder(act)
                            .setView(input)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, (d2, w2) -> {
                                long min = 0L;
                                try {
                                    min = Long.parseLong(input.getText().toString().trim());
                                } catch (Exception ignored) {
                                }
                                if (min < 1L) {
                                    Toast.makeText(act, R.string.alarm_ed_custom_need, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                custom[0] = min * 60_000L;
                                refresh.run();
                                askStart.run();
                            })
                            .show();
                })
                .show();
    }

    /** Подпись даты и остатка до неё. */
    static void refreshWhenText(TextView when, SimpleDateFormat fmt, Calendar cal, TextView remain, AppCompatActivity act) {
        when.setText(act.getString(R.string.alarm_ed_when_fmt, fmt.format(cal.getTime())));
        long left = cal.getTimeInMillis() - System.currentTimeMillis();
        remain.setText(left <= 0L
                ? act.getString(R.string.remind_time_past)
                : act.getString(R.string.alarm_ed_remain_fmt, intervalLabel(left)));
    }

    /** Подпись мелодии, аватар и первое фото; затем остальные подписи. */
    static void refreshMediaViews(TextView melody, LansarelReminderStore.Item item, ImageView avatar, AppCompatActivity act,
                                ImageView photo, Runnable refreshLabels) {
        melody.setText(soundLabelForItem(act, item));
        try {
            if (!TextUtils.isEmpty(item.avatarUri)) {
                Glide.with(act).load(Uri.parse(item.avatarUri)).circleCrop().into(avatar);
            } else {
                avatar.setImageResource(R.drawable.ic_remind_change_avatar_photo);
            }
            if (!item.photoUris.isEmpty()) {
                Glide.with(act).load(Uri.parse(item.photoUris.get(0))).centerCrop().into(photo);
            } else {
                photo.setImageResource(R.drawable.ic_remind_kind_photo);
            }
        } catch (Throwable ignored) {
        }
        refreshLabels.run();
    }

    /** Показывает или прячет дополнительные настройки. */
    static void onMoreClick(AppCompatActivity act, View root, EditText a, EditText b, EditText c, EditText d,
                                View section, View v) {
        dropFocus(act, root, a, b, c, d);
        section.setVisibility(section.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** Громкость 0–100. */
    static void onVolumeClick(AppCompatActivity act, View root, EditText a, EditText b, EditText c, EditText d,
                                LansarelReminderStore.Item item, Runnable refresh, View v) {
        dropFocus(act, root, a, b, c, d);
        SeekBar bar = new SeekBar(act);
        bar.setMax(100);
        bar.setProgress(Math.max(0, Math.min(100, item.volumePercent)));
        int p = (int) (16 * act.getResources().getDisplayMetrics().density);
        bar.setPadding(p, p, p, p);
        new AlertDialog.Builder(act)
                .setTitle(act.getString(R.string.alarm_ed_volume_fmt, item.volumePercent))
                .setView(bar)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dlg, w) -> {
                    item.volumePercent = bar.getProgress();
                    refresh.run();
                })
                .show();
    }

    /** Режим повтора; для еженедельного без дней отмечается день выбранной даты. */
    static void onRepeatClick(AppCompatActivity act, View root, EditText a, EditText b, EditText c, EditText d,
                                LansarelReminderStore.Item item, Calendar cal, ToggleButton[] days, Runnable refresh, View v) {
        dropFocus(act, root, a, b, c, d);
        String[] labels = new String[MODES.length];
        for (int i = 0; i < MODES.length; i++) labels[i] = repeatLabel(act, MODES[i]);
        int cur = Math.max(0, Arrays.asList(MODES).indexOf(item.repeatMode));
        new AlertDialog.Builder(act)
                .setSingleChoiceItems(labels, cur, (dlg, which) -> {
                    String mode = MODES[which];
                    // Only the custom mode repeats by its interval; elsewhere an interval would
                    // turn a one-shot into a periodic item.
                    if (!LansarelReminderStore.REPEAT_CUSTOM.equals(mode)) item.intervalMs = 0L;
                    item.repeatMode = mode;
                    if (LansarelReminderStore.REPEAT_WEEKLY.equals(mode) && item.daysMask == 0) {
                        days[LansarelReminderStore.bitForDow(cal.get(Calendar.DAY_OF_WEEK))].setChecked(true);
                    }
                    dlg.dismiss();
                    refresh.run();
                })
                .show();
    }

    /** Тип: напоминание, будильник или отправка; у отправки сразу выбираются получатели. */
    static void onKindClick(AppCompatActivity act, View root, EditText a, EditText b, EditText c, EditText d,
                                LansarelReminderStore.Item item, int[] kindIdx, Runnable applyKind, Runnable refresh,
                                Runnable afterRecipients, View v) {
        dropFocus(act, root, a, b, c, d);
        String[] labels = new String[KINDS.length];
        for (int i = 0; i < KINDS.length; i++) labels[i] = kindLabel(act, KINDS[i]);
        new AlertDialog.Builder(act)
                .setSingleChoiceItems(labels, kindIdx[0], (dlg, which) -> {
                    kindIdx[0] = which;
                    item.kind = KINDS[which];
                    dlg.dismiss();
                    applyKind.run();
                    item.syncPrimaryRecipients();
                    if (LansarelReminderStore.KIND_SEND.equals(item.kind) && item.peers.isEmpty() && item.groupIds.isEmpty()) {
                        pickRecipients(act, item, afterRecipients);
                    }
                    refresh.run();
                })
                .show();
    }

    /** Выбор мелодии: три сигнала, мелодия телефона, файл, видео, съёмка видео, голос, недавние записи. */
    static void onMelodyClick(AppCompatActivity act, View root, EditText a, EditText b, EditText c, EditText d,
                                LansarelReminderStore.Item item, Runnable refresh, ActivityResultLauncher[] lRingtone,
                                ActivityResultLauncher[] lMedia, ActivityResultLauncher[] lCamera, Uri[] ringUri,
                                ActivityResultLauncher[] lMicPerm, Runnable[] showVoice, View v) {
        dropFocus(act, root, a, b, c, d);
        String[] labels = {
                act.getString(R.string.alarm_ed_melody_beep3),
                act.getString(R.string.alarm_ed_melody_phone),
                act.getString(R.string.alarm_ed_melody_audio),
                act.getString(R.string.alarm_ed_melody_video),
                act.getString(R.string.alarm_ed_melody_shoot),
                act.getString(R.string.alarm_ed_melody_voice),
                act.getString(R.string.alarm_ed_melody_history),
        };
        new AlertDialog.Builder(act)
                .setItems(labels, (dlg, which) -> {
                    switch (which) {
                        case 0:
                            item.soundUri = LansarelReminderReceiver.beep3SoundUri(act).toString();
                            item.soundKind = "beep3";
                            refresh.run();
                            break;
                        case 1:
                            if (lRingtone[0] == null) break;
                            Intent pickRing = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                                    .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringUri[0]);
                            lRingtone[0].launch(pickRing);
                            break;
                        case 2:
                            if (lMedia[0] != null) lMedia[0].launch("audio/*");
                            break;
                        case 3:
                            if (lMedia[0] != null) lMedia[0].launch("video/*");
                            break;
                        case 4:
                            launchCamera(act, lCamera, 0, 0);
                            break;
                        case 5:
                            if (ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO)
                                    != PackageManager.PERMISSION_GRANTED) {
                                if (lMicPerm[0] != null) lMicPerm[0].launch(Manifest.permission.RECORD_AUDIO);
                            } else if (showVoice[0] != null) {
                                showVoice[0].run();
                            }
                            break;
                        default:
                            LinearLayout list = new LinearLayout(act);
                            list.setOrientation(LinearLayout.VERTICAL);
                            AlertDialog hist = new AlertDialog.Builder(act)
                                    .setTitle(R.string.alarm_ed_melody_history)
                                    .setView(list)
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .create();
                            MediaPlayer[] mp = {null};
                            // The take stops with the editor.
                            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                                @Override
                                public void onViewAttachedToWindow(View view) {
                                }

                                @Override
                                public void onViewDetachedFromWindow(View view) {
                                    root.removeOnAttachStateChangeListener(this);
                                    stopPreview(mp, new Ringtone[] {null});
                                }
                            });
                            bindMelodyHistory(act, list, item, refresh, file -> {
                                // Plays the picked take once, so the user hears what was chosen.
                                stopPreview(mp, new Ringtone[] {null});
                                try {
                                    mp[0] = MediaPlayer.create(act, Uri.fromFile(file));
                                    if (mp[0] != null) {
                                        mp[0].setOnCompletionListener(x -> stopPreview(mp, new Ringtone[] {null}));
                                        mp[0].start();
                                    }
                                } catch (Exception ignored) {
                                }
                            }, hist::dismiss);
                            hist.show();
                            break;
                    }
                })
                .show();
    }

    /** Удержание микрофона: нажали — запись, отпустили — стоп. */
    static boolean onVoiceMicTouch(AppCompatActivity act, View root, EditText a, EditText b, EditText c, EditText d,
                                   Runnable stopPreview, ActivityResultLauncher[] lMicPerm, Runnable[] recStart,
                                   Runnable[] recStop, View v, MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dropFocus(act, root, a, b, c, d);
            if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
            if (ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                if (lMicPerm[0] != null) lMicPerm[0].launch(Manifest.permission.RECORD_AUDIO);
                return true;
            }
            stopPreview.run();
            if (recStart[0] != null) recStart[0].run();
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (recStop[0] != null) recStop[0].run();
        }
        return true;
    }

    /** Закрытие диалога: стоп прослушивания и записи, снятие регистраций, обновление экрана. */
    static void onDialogDismiss(Runnable stopPreview, Handler handler, Runnable tick, MediaRecorder[] recorder,
                                Runnable hostRefresh, File[] recTmp, ActivityResultLauncher[] l1, ActivityResultLauncher[] l2,
                                ActivityResultLauncher[] l3, ActivityResultLauncher[] l4, ActivityResultLauncher[] l5,
                                ActivityResultLauncher[] l6, AppCompatActivity act, DialogInterface dialog) {
        stopPreview.run();
        // The handler belongs to this dialog: the tick and the one-minute auto stop both go.
        handler.removeCallbacks(tick);
        handler.removeCallbacksAndMessages(null);
        MediaRecorder r = recorder[0];
        recorder[0] = null;
        if (r != null) {
            try { r.stop(); } catch (Exception ignored) {}
            try { r.release(); } catch (Exception ignored) {}
        }
        File t = recTmp[0];
        recTmp[0] = null;
        if (t != null) t.delete();
        for (ActivityResultLauncher[] l : new ActivityResultLauncher[][] {l1, l2, l3, l4, l5, l6}) {
            if (l[0] != null) {
                l[0].unregister();
                l[0] = null;
            }
        }
        if (!act.isFinishing()) hostRefresh.run();
    }

    /** Сохранение: проверка, поля, запись, расписание. */
    static void onSaveClick(AppCompatActivity act, View root, EditText etTitle, EditText etBody, EditText etSend,
                                EditText etTimes, String defaultTitle, LansarelReminderStore.Item item, Calendar cal,
                                int[] nag, Button bWhen, Button bRepeat, Button bCustom, Button bRecipients, Button bMelody,
                                Runnable stopPreview, boolean[] customStart, long[] custom, boolean create,
                                AlertDialog dialog, View v) {
        dropFocus(act, root, etTitle, etBody, etSend, etTimes);
        long now = System.currentTimeMillis();
        String mode = TextUtils.isEmpty(item.repeatMode) ? LansarelReminderStore.REPEAT_ONCE : item.repeatMode;
        boolean send = LansarelReminderStore.KIND_SEND.equals(item.kind);
        boolean isCustom = LansarelReminderStore.REPEAT_CUSTOM.equals(mode);
        long at = cal.getTimeInMillis();
        String sendText = etSend.getText() != null ? etSend.getText().toString().trim() : "";
        item.syncPrimaryRecipients();
        if (send && item.peers.isEmpty() && item.groupIds.isEmpty()) {
            Toast.makeText(act, R.string.alarm_ed_recipients_need, Toast.LENGTH_SHORT).show();
            bRecipients.performClick();
            return;
        }
        if (send && TextUtils.isEmpty(sendText) && TextUtils.isEmpty(item.chatMediaUrl)) {
            Toast.makeText(act, R.string.alarm_ed_send_need, Toast.LENGTH_SHORT).show();
            return;
        }
        if (isCustom && custom[0] <= 0L) {
            Toast.makeText(act, R.string.alarm_ed_custom_need, Toast.LENGTH_SHORT).show();
            bCustom.performClick();
            return;
        }
        if (LansarelReminderStore.REPEAT_WEEKLY.equals(mode) && (item.daysMask & 0x7F) == 0) {
            Toast.makeText(act, R.string.alarm_ed_days_need, Toast.LENGTH_SHORT).show();
            bRepeat.performClick();
            return;
        }
        // One-shot items and custom series with a start time need that moment ahead.
        boolean needsFuture = (LansarelReminderStore.REPEAT_ONCE.equals(mode) && item.intervalMs <= 0L)
                || (isCustom && customStart[0]);
        if (needsFuture && at <= now) {
            Toast.makeText(act, R.string.remind_time_past, Toast.LENGTH_SHORT).show();
            bWhen.performClick();
            return;
        }
        // A voice/audio/video take kept as a local file must still be there.
        if (!send && item.soundUri != null && item.soundUri.startsWith("file:")
                && !new File(Uri.parse(item.soundUri).getPath()).isFile()) {
            Toast.makeText(act, R.string.remind_melody_voice_fail, Toast.LENGTH_SHORT).show();
            bMelody.performClick();
            return;
        }

        String title = etTitle.getText() != null ? etTitle.getText().toString().trim() : "";
        item.title = TextUtils.isEmpty(title) ? defaultTitle : title;
        item.body = etBody.getText() != null ? etBody.getText().toString().trim() : "";
        if (send) {
            item.sendText = sendText;
            if (TextUtils.isEmpty(item.body)) item.body = sendText;
        }
        item.repeatMode = mode;
        item.nagTimes = Math.max(0, nag[0]);
        item.nagEveryMs = Math.max(1, nag[1]) * 60_000L;
        item.nagLeft = 0;
        item.awaitingAck = false;
        item.enabled = true;
        if (isCustom) {
            item.intervalMs = custom[0];
            int times = 0;
            try {
                times = Integer.parseInt(etTimes.getText().toString().trim());
            } catch (Exception ignored) {
            }
            item.customRepeatTimes = Math.max(0, times);
            item.customHasStartAt = customStart[0];
            item.fireCount = 0;
            item.nextAtMs = customStart[0] ? at : now + custom[0];
            LansarelReminderStore.syncSeriesAnchor(item);
        } else {
            item.nextAtMs = at;
            LansarelReminderStore.syncSeriesAnchor(item);
            if (LansarelReminderStore.isRepeating(item)) {
                long next = LansarelReminderStore.computeNextAt(item, now);
                if (next > 0L) item.nextAtMs = next;
            }
        }
        if (create && item.id <= 0) {
            item.id = LansarelReminderStore.nextId(act);
            item.createdAtMs = now;
            item.fireCount = 0;
        }
        if (!send) LansarelReminderStore.saveLastMelody(act, item.soundUri, item.soundKind);

        stopPreview.run();
        AlarmBackgroundHelper.ensureOnCreate(act);
        LansarelReminderStore.upsert(act, item);
        LansarelReminderReceiver.ensureChannel(act);
        LansarelReminderScheduler.cancelNag(act, item.id);
        LansarelReminderScheduler.schedule(act, item);
        Toast.makeText(act, R.string.alarm_ed_saved, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
        // A new item from outside the lists opens its list, as the chat and calendar entries expect.
        if (create && !(act instanceof RemindersActivity) && !(act instanceof QuickAlarmActivity)) {
            Intent list = new Intent(act, RemindersActivity.class);
            if (LansarelReminderStore.KIND_ALARM.equals(item.kind)) list.putExtra(RemindersActivity.EXTRA_ALARMS, true);
            if (send) list.putExtra(RemindersActivity.EXTRA_SEND, true);
            act.startActivity(list);
        }
    }

    /** Строка недавней записи: она становится мелодией и проигрывается. */
    static void onMelodyHistoryRowClick(AppCompatActivity act, File file, boolean voice,
                                              LansarelReminderStore.Item item, Runnable refresh,
                                              MelodyFileConsumer consumer, Runnable close, View v) {
        if (!file.isFile()) {
            Toast.makeText(act, R.string.remind_melody_voice_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        item.soundUri = Uri.fromFile(file).toString();
        item.soundKind = voice ? "voice" : "audio";
        close.run();
        refresh.run();
        consumer.onMelodyFile(file);
    }

    /** Стоп записи: файл переносится в папку мелодий. */
    static void stopVoiceRecording(Runnable stopTick, boolean[] recording, MediaRecorder[] recorder,
                                                    TextView status, File[] recTmp, File[] recKept, View idle, View rec,
                                                    AppCompatActivity act, Runnable onKept) {
        if (!recording[0]) return;
        recording[0] = false;
        stopTick.run();
        MediaRecorder r = recorder[0];
        recorder[0] = null;
        if (r != null) {
            try { r.stop(); } catch (Exception ignored) {}
            try { r.release(); } catch (Exception ignored) {}
        }
        idle.setVisibility(View.VISIBLE);
        rec.setVisibility(View.GONE);
        File t = recTmp[0];
        recTmp[0] = null;
        // Takes under 800 bytes hold no speech (the same bound as the quick alarm).
        if (t == null || !t.isFile() || t.length() < 800) {
            if (t != null) t.delete();
            status.setText(R.string.remind_melody_voice_short);
            return;
        }
        File dst = new File(melodyDir(act), "voice_" + System.currentTimeMillis() + ".m4a");
        boolean ok = copyFile(t, dst);
        t.delete();
        if (!ok) {
            status.setText(R.string.remind_melody_voice_fail);
            return;
        }
        recKept[0] = dst;
        status.setText(R.string.alarm_ed_voice_kept);
        onKept.run();
    }

    /** Старт записи во временный файл; через минуту запись останавливается сама. */
    static void startVoiceRecording(Runnable stopPreview, Runnable stopTick, File[] recTmp, View idle,
                                                    View rec, AppCompatActivity act, MediaRecorder[] recorder,
                                                    File[] recKept, boolean[] recording, long[] startedAt,
                                                    TextView status, Runnable tick, Runnable[] recStop, Handler handler) {
        if (recording[0]) return;
        stopPreview.run();
        File dir = new File(act.getCacheDir(), "alarm_voice_tmp");
        dir.mkdirs();
        File t = new File(dir, "melody_" + System.currentTimeMillis() + ".m4a");
        MediaRecorder r = createVoiceMelodyRecorder(t);
        if (r == null) {
            Toast.makeText(act, R.string.remind_melody_voice_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            r.start();
        } catch (Exception e) {
            try { r.release(); } catch (Exception ignored) {}
            t.delete();
            Toast.makeText(act, R.string.remind_melody_voice_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        recTmp[0] = t;
        recorder[0] = r;
        recKept[0] = null;
        recording[0] = true;
        startedAt[0] = SystemClock.elapsedRealtime();
        idle.setVisibility(View.GONE);
        rec.setVisibility(View.VISIBLE);
        status.setText(R.string.quick_alarm_mic_recording);
        stopTick.run();
        handler.post(tick);
        if (recStop[0] != null) handler.postDelayed(recStop[0], MAX_VOICE_MS);
    }

    // ---- helpers called from other screens ----

    /** Получатели (контакты и группы), затем снимок выбранных. */
    public static void pickRecipientsWithContacts(AppCompatActivity activity, LansarelReminderStore.Item item,
                                                  Consumer<List<ContactItem>> callback) {
        String token = SessionPrefs.getToken(activity);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(activity, R.string.alarm_ed_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            List<ContactItem> targets;
            try {
                targets = LansarelForwardRecipients.mergeContactsAndGroups(
                        activity, LansarelApi.fetchContacts(activity, token).contacts, null);
            } catch (Exception e) {
                // Offline: the last contacts answer and the stored groups.
                targets = LansarelForwardRecipients.loadQuick(activity, token, null);
            }
            final List<ContactItem> all = targets;
            activity.runOnUiThread(() -> showRecipientPicker(activity, item, all, callback));
        }, "alarm-ed-recipients").start();
    }

    public static void pickRecipients(AppCompatActivity activity, LansarelReminderStore.Item item, Runnable onDone) {
        pickRecipientsWithContacts(activity, item, snapshot -> onDone.run());
    }

    /** Источник картинки: основная камера (lens 0), фронтальная (lens 1) или галерея. */
    public static void showAvatarSourcePicker(AppCompatActivity activity, Runnable gallery, Runnable lens0, Runnable lens1) {
        String[] labels = {
                activity.getString(R.string.alarm_ed_cam_rear),
                activity.getString(R.string.alarm_ed_cam_front),
                activity.getString(R.string.alarm_ed_gallery),
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.alarm_ed_avatar)
                .setItems(labels, (d, w) -> {
                    if (w == 0) lens0.run();
                    else if (w == 1) lens1.run();
                    else gallery.run();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Название сигнала напоминания. */
    public static String soundLabelForItem(Context context, LansarelReminderStore.Item item) {
        if (item == null) return context.getString(R.string.remind_melody_default);
        if ("beep3".equals(item.soundKind)) return context.getString(R.string.remind_melody_beep3);
        if ("voice".equals(item.soundKind)) return context.getString(R.string.remind_melody_voice_label);
        if ("video".equals(item.soundKind)) return context.getString(R.string.remind_melody_video_label);
        if ("audio".equals(item.soundKind)) {
            String name = !TextUtils.isEmpty(item.soundUri) ? Uri.parse(item.soundUri).getLastPathSegment() : null;
            return !TextUtils.isEmpty(name) ? name : context.getString(R.string.remind_melody_file);
        }
        if (!TextUtils.isEmpty(item.soundUri)) {
            try {
                Ringtone rt = RingtoneManager.getRingtone(context, Uri.parse(item.soundUri));
                String title = rt != null ? rt.getTitle(context) : null;
                if (!TextUtils.isEmpty(title)) return title;
            } catch (Exception ignored) {
            }
        }
        return context.getString(R.string.remind_melody_default);
    }

    /** Папка записанных и сохранённых мелодий. */
    public static File melodyDir(Context context) {
        File dir = new File(context.getFilesDir(), "remind_melodies");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    public static boolean copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            //noinspection ResultOfMethodCallIgnored
            dst.delete();
            return false;
        }
    }

    /** Подготовленный рекордер голоса в AAC/MP4, или null. */
    public static MediaRecorder createVoiceMelodyRecorder(File out) {
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setAudioEncodingBitRate(64_000);
            r.setAudioSamplingRate(44_100);
            r.setOutputFile(out.getAbsolutePath());
            r.prepare();
            return r;
        } catch (Exception e) {
            try { r.release(); } catch (Exception ignored) {}
            return null;
        }
    }

    // ---- private ----

    private static void showVoiceMelodyRecorder(AppCompatActivity act, View box, TextView status, View idle, View rec,
                                                Handler handler, MediaRecorder[] recorder, File[] recTmp, File[] recKept,
                                                boolean[] recording, long[] startedAt, Runnable stopPreview,
                                                Runnable onKept, Runnable[] recStart, Runnable[] recStop, Runnable tick) {
        box.setVisibility(View.VISIBLE);
        if (recStart[0] != null) return;
        Runnable stopTick = () -> {
            handler.removeCallbacks(tick);
            if (recStop[0] != null) handler.removeCallbacks(recStop[0]);
        };
        recStop[0] = new AlarmEditorVoiceRecordStop(
                stopTick, recording, recorder, status, recTmp, recKept, idle, rec, act, onKept);
        recStart[0] = new AlarmEditorVoiceRecordStart(
                stopPreview, stopTick, recTmp, idle, rec, act, recorder, recKept, recording, startedAt, status, tick,
                recStop, handler);
    }

    /** Недавние записи из папки мелодий, новые сверху. */
    private static void bindMelodyHistory(AppCompatActivity act, LinearLayout list, LansarelReminderStore.Item item,
                                          Runnable refresh, MelodyFileConsumer consumer, Runnable close) {
        list.removeAllViews();
        File[] files = melodyDir(act).listFiles();
        if (files == null || files.length == 0) {
            TextView empty = new TextView(act);
            empty.setText(R.string.alarm_ed_melody_history_empty);
            list.addView(empty);
            return;
        }
        Arrays.sort(files, (x, y) -> Long.compare(y.lastModified(), x.lastModified()));
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        int pad = (int) (12 * act.getResources().getDisplayMetrics().density);
        for (File f : files) {
            boolean voice = f.getName().startsWith("voice_");
            TextView row = new TextView(act);
            row.setPadding(pad, pad, pad, pad);
            row.setText((voice ? act.getString(R.string.remind_melody_voice_label) : f.getName())
                    + " · " + df.format(f.lastModified()));
            row.setOnClickListener(new AlarmEditorMelodyHistoryRowClick(act, f, voice, item, refresh, consumer, close));
            list.addView(row);
        }
    }

    private static void showRecipientPicker(AppCompatActivity activity, LansarelReminderStore.Item item,
                                            List<ContactItem> all, Consumer<List<ContactItem>> callback) {
        ArrayList<ContactItem> pick = new ArrayList<>();
        for (ContactItem c : all) {
            if (c != null && !TextUtils.isEmpty(c.id)) pick.add(c);
        }
        item.syncPrimaryRecipients();
        String[] labels = new String[pick.size()];
        boolean[] checked = new boolean[pick.size()];
        for (int i = 0; i < pick.size(); i++) {
            ContactItem c = pick.get(i);
            labels[i] = !TextUtils.isEmpty(c.title) ? c.title : c.id;
            checked[i] = c.isGroupTarget ? item.groupIds.contains(c.id) : item.peers.contains(normalized(c.id));
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.alarm_ed_recipients_need)
                .setMultiChoiceItems(labels, checked, (d, w, on) -> checked[w] = on)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    ArrayList<String> peers = new ArrayList<>();
                    ArrayList<String> groups = new ArrayList<>();
                    ArrayList<ContactItem> chosen = new ArrayList<>();
                    for (int i = 0; i < pick.size(); i++) {
                        if (!checked[i]) continue;
                        ContactItem c = pick.get(i);
                        chosen.add(c);
                        if (c.isGroupTarget) groups.add(c.id);
                        else peers.add(normalized(c.id));
                    }
                    item.setRecipients(peers, groups);
                    callback.accept(chosen);
                })
                .show();
    }

    private static String normalized(String phone) {
        String n = LansarelApi.normalizePhone(phone);
        return n != null ? n : phone.trim();
    }

    private static void requestOrLaunchCamera(AppCompatActivity act, ActivityResultLauncher[] lCamPerm,
                                              ActivityResultLauncher[] lCamera, int[] pick, int lens) {
        pick[1] = lens;
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (lCamPerm[0] != null) lCamPerm[0].launch(Manifest.permission.CAMERA);
            return;
        }
        launchCamera(act, lCamera, 1, lens);
    }

    @SuppressWarnings("unchecked")
    private static void launchCamera(AppCompatActivity act, ActivityResultLauncher[] lCamera, int mode, int lens) {
        if (lCamera[0] == null) return;
        Intent i = new Intent(act, ChatCameraVideoActivity.class);
        // Capture mode 0 shoots a video, 1 a photo.
        i.putExtra("chat_cam_capture_mode", mode);
        i.putExtra("chat_cam_initial_lens", lens);
        lCamera[0].launch(i);
    }

    private static void startPreview(AppCompatActivity act, LansarelReminderStore.Item item, MediaPlayer[] mp, Ringtone[] rt) {
        try {
            Uri uri = LansarelReminderReceiver.alarmSoundUri(act, item);
            boolean file = "beep3".equals(item.soundKind) || (uri != null
                    && (uri.toString().startsWith("file:") || uri.toString().startsWith("content:")
                    || uri.toString().startsWith("android.resource:")));
            if (file) {
                MediaPlayer p = new MediaPlayer();
                p.setDataSource(act, uri);
                p.setOnCompletionListener(x -> stopPreview(mp, rt));
                p.prepare();
                float vol = Math.max(0, Math.min(100, item.volumePercent)) / 100f;
                p.setVolume(vol, vol);
                mp[0] = p;
                p.start();
            } else {
                Ringtone r = RingtoneManager.getRingtone(act, uri);
                if (r == null) throw new IllegalStateException("no ringtone");
                rt[0] = r;
                r.play();
            }
        } catch (Exception e) {
            stopPreview(mp, rt);
            Toast.makeText(act, R.string.remind_melody_voice_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private static void stopPreview(MediaPlayer[] mp, Ringtone[] rt) {
        MediaPlayer p = mp[0];
        mp[0] = null;
        if (p != null) {
            try { p.stop(); } catch (Exception ignored) {}
            try { p.release(); } catch (Exception ignored) {}
        }
        Ringtone r = rt[0];
        rt[0] = null;
        if (r != null) {
            try { r.stop(); } catch (Exception ignored) {}
        }
    }

    private static boolean isVideo(Context ctx, Uri uri) {
        String mime = ctx.getContentResolver().getType(uri);
        if (mime == null) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mime = ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US)) : null;
        }
        return mime != null && mime.startsWith("video");
    }

    /** Hides the keyboard and takes the focus off the text fields before a picker opens. */
    private static void dropFocus(AppCompatActivity act, View root, EditText... fields) {
        for (EditText f : fields) {
            if (f != null) f.clearFocus();
        }
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
    }

    private static String kindLabel(Context ctx, String kind) {
        if (LansarelReminderStore.KIND_ALARM.equals(kind)) return ctx.getString(R.string.alarm_ed_kind_alarm);
        if (LansarelReminderStore.KIND_SEND.equals(kind)) return ctx.getString(R.string.alarm_ed_kind_send);
        return ctx.getString(R.string.alarm_ed_kind_sound);
    }

    private static String repeatLabel(Context ctx, String mode) {
        if (LansarelReminderStore.REPEAT_DAILY.equals(mode)) return ctx.getString(R.string.remind_repeat_daily);
        if (LansarelReminderStore.REPEAT_WEEKLY.equals(mode)) return ctx.getString(R.string.remind_repeat_weekly);
        if (LansarelReminderStore.REPEAT_WEEKDAYS.equals(mode)) return ctx.getString(R.string.remind_repeat_weekdays);
        if (LansarelReminderStore.REPEAT_MONTHLY.equals(mode)) return ctx.getString(R.string.remind_repeat_monthly);
        if (LansarelReminderStore.REPEAT_CUSTOM.equals(mode)) return ctx.getString(R.string.alarm_ed_repeat_custom);
        return ctx.getString(R.string.alarm_ed_repeat_once);
    }

    /** 90 000 ms gives "1 мин 30 с"; days and hours show their two largest units. */
    private static String intervalLabel(long ms) {
        long s = Math.max(0L, (ms + 999L) / 1000L);
        long d = s / 86400L, h = (s % 86400L) / 3600L, m = (s % 3600L) / 60L;
        s %= 60L;
        if (d > 0) return d + " д " + h + " ч";
        if (h > 0) return h + " ч " + m + " мин";
        if (m > 0) return s > 0 ? m + " мин " + s + " с" : m + " мин";
        return s + " с";
    }
}
