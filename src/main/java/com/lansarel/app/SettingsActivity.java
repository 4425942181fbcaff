/*
 * Shows the settings screen: each checkbox is loaded from UiSettingsPrefs in onCreate and writes
 * every later change back through the matching setter, while the buttons open other screens and
 * two dialogs. onResume drives three pieces of short-lived UI state kept in fields: an
 * update-button blink chosen by a server version check, an admin power text refreshed by a
 * self-reposting tick, and a timed highlight of the attendance checkbox requested through an
 * intent extra. onPause tears all three down, so none of them keeps running while the screen is in
 * the background. Network work runs on plain threads and returns to the UI thread through
 * runOnUiThread.
 */
package com.lansarel.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import org.json.JSONObject;

/** Экран настроек. */
public final class SettingsActivity extends AppCompatActivity {
    /** Флаг intent: подсветить чекбокс «посещаемость везде» и промотать к нему. */
    public static final String EXTRA_HIGHLIGHT_ATT_EVERYWHERE = "highlight_att_everywhere";

    /**
     * Delay between admin power text refreshes, so a resumed admin screen repaints about 30 times
     * per minute.
     */
    private static final long ADMIN_POWER_TICK_MS = 2000L;

    /**
     * Kept as a field because onResume, onPause and the version-check callback all reach it after
     * onCreate has returned.
     */
    private View btnAppUpdate;
    private TextView tvAdminPowerLive;
    private View btnAdminPower;
    private CheckBox attEverywhereCb;

    /**
     * The running blink animator, or null when none is running; stopVersionBlink cancels it and
     * clears it.
     */
    private ObjectAnimator appUpdateBlink;

    /**
     * The one pending tick. The same instance reposts itself, so removeCallbacks with this
     * reference stops the whole chain.
     */
    private Runnable adminPowerTick;

    /**
     * Pending reset of the attendance highlight. It is non-null only while the highlight is
     * showing, and it sets itself back to null when it runs.
     */
    private Runnable clearAttHighlight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.settings_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The attendance, skip-media, image-test, update and admin views are null-checked before
        // use, so a layout without them still works; the other checkboxes and buttons are used
        // directly.
        CheckBox showFav = findViewById(R.id.settings_show_favorites);
        CheckBox openFav = findViewById(R.id.settings_open_favorites_on_start);
        CheckBox unreadContactsTop = findViewById(R.id.settings_unread_contacts_top);
        CheckBox frequentContactsTop = findViewById(R.id.settings_frequent_contacts_top);
        CheckBox unreadGroupsTop = findViewById(R.id.settings_unread_groups_top);
        CheckBox frequentGroupsTop = findViewById(R.id.settings_frequent_groups_top);
        CheckBox contactsTable = findViewById(R.id.settings_contacts_table);
        CheckBox heatingNotify = findViewById(R.id.settings_heating_5d_notify);
        attEverywhereCb = findViewById(R.id.settings_attendance_show_everywhere);
        CheckBox attMine = findViewById(R.id.settings_attendance_show_only_mine);
        CheckBox attInactive = findViewById(R.id.settings_attendance_show_when_inactive);
        showFav.setChecked(UiSettingsPrefs.showFavorites(this));
        openFav.setChecked(UiSettingsPrefs.openFavoritesOnStart(this));
        unreadContactsTop.setChecked(UiSettingsPrefs.unreadContactsAtTop(this));
        frequentContactsTop.setChecked(UiSettingsPrefs.frequentContactsAtTop(this));
        unreadGroupsTop.setChecked(UiSettingsPrefs.unreadGroupsAtTop(this));
        frequentGroupsTop.setChecked(UiSettingsPrefs.frequentGroupsAtTop(this));
        contactsTable.setChecked(UiSettingsPrefs.contactsAsTable(this));
        heatingNotify.setChecked(UiSettingsPrefs.heating5DayNotify(this));
        if (attEverywhereCb != null) {
            attEverywhereCb.setChecked(UiSettingsPrefs.attendanceShowEverywhere(this));
        }
        if (attMine != null) {
            attMine.setChecked(UiSettingsPrefs.attendanceShowOnlyMine(this));
        }
        if (attInactive != null) {
            attInactive.setChecked(UiSettingsPrefs.attendanceShowWhenInactive(this));
        }
        showFav.setOnCheckedChangeListener((button, isChecked) ->
                UiSettingsPrefs.setShowFavorites(this, isChecked));
        openFav.setOnCheckedChangeListener((button, isChecked) ->
                UiSettingsPrefs.setOpenFavoritesOnStart(this, isChecked));
        unreadContactsTop.setOnCheckedChangeListener((button, isChecked) ->
                UiSettingsPrefs.setUnreadContactsAtTop(this, isChecked));
        frequentContactsTop.setOnCheckedChangeListener((button, isChecked) ->
                UiSettingsPrefs.setFrequentContactsAtTop(this, isChecked));
        unreadGroupsTop.setOnCheckedChangeListener((button, isChecked) ->
                UiSettingsPrefs.setUnreadGroupsAtTop(this, isChecked));
        frequentGroupsTop.setOnCheckedChangeListener((button, isChecked) ->
                UiSettingsPrefs.setFrequentGroupsAtTop(this, isChecked));
        contactsTable.setOnCheckedChangeListener((button, isChecked) ->
                UiSettingsPrefs.setContactsAsTable(this, isChecked));
        heatingNotify.setOnCheckedChangeListener((button, isChecked) ->
                UiSettingsPrefs.setHeating5DayNotify(this, isChecked));
        if (attEverywhereCb != null) {
            attEverywhereCb.setOnCheckedChangeListener((button, isChecked) ->
                    UiSettingsPrefs.setAttendanceShowEverywhere(this, isChecked));
        }
        if (attMine != null) {
            attMine.setOnCheckedChangeListener((button, isChecked) ->
                    UiSettingsPrefs.setAttendanceShowOnlyMine(this, isChecked));
        }
        if (attInactive != null) {
            attInactive.setOnCheckedChangeListener((button, isChecked) ->
                    UiSettingsPrefs.setAttendanceShowWhenInactive(this, isChecked));
        }
        CheckBox skipRemoteMedia = findViewById(R.id.settings_skip_remote_media);
        if (skipRemoteMedia != null) {
            skipRemoteMedia.setChecked(UiSettingsPrefs.skipRemoteMedia(this));
            skipRemoteMedia.setOnCheckedChangeListener((button, isChecked) ->
                    UiSettingsPrefs.setSkipRemoteMedia(this, isChecked));
        }

        // Runs once the checkbox exists. It removes the extra, so the onResume call that follows
        // does not start a second highlight.
        maybeHighlightAttendanceEverywhere();

        Button btnBack = findViewById(R.id.settings_btn_back);
        btnBack.setOnClickListener(v -> finish());

        findViewById(R.id.btn_settings_add_contact).setOnClickListener(v -> showAddContactDialog());
        findViewById(R.id.btn_settings_cache).setOnClickListener(v ->
                startActivity(new Intent(this, CacheSettingsActivity.class)));
        findViewById(R.id.btn_settings_weather).setOnClickListener(v ->
                startActivity(new Intent(this, WeatherSettingsActivity.class)));
        findViewById(R.id.btn_settings_theme).setOnClickListener(v ->
                startActivity(new Intent(this, ThemeDesignActivity.class)));
        View btnImageTest = findViewById(R.id.btn_settings_image_test);
        if (btnImageTest != null) {
            btnImageTest.setOnClickListener(v -> showImageTestDialog());
        }
        btnAppUpdate = findViewById(R.id.btn_settings_app_update);
        if (btnAppUpdate != null) {
            btnAppUpdate.setOnClickListener(v ->
                    startActivity(new Intent(this, AppUpdateActivity.class)));
        }
        btnAdminPower = findViewById(R.id.btn_settings_admin_power);
        tvAdminPowerLive = findViewById(R.id.tv_settings_admin_power_live);
        if (btnAdminPower != null) {
            btnAdminPower.setOnClickListener(v ->
                    startActivity(new Intent(this, AdminPowerActivity.class)));
        }
    }

    /** Диалог теста загрузки изображений. */
    private void showImageTestDialog() {
        // Inflated with no parent because the AlertDialog provides the container when setView is
        // called.
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_image_test, null, false);
        ImageView preview = content.findViewById(R.id.image_test_preview);
        TextView status = content.findViewById(R.id.image_test_status);
        View startBtn = content.findViewById(R.id.btn_image_test_start);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(content)
                .setNegativeButton(R.string.settings_back, null)
                .create();
        // Each press runs one diagnostic. The token is read at press time, so a login made while
        // the dialog is open is picked up.
        startBtn.setOnClickListener(v -> {
            final String token = SessionPrefs.getToken(this);
            if (TextUtils.isEmpty(token)) {
                status.setText("Нет сессии (token)");
                return;
            }
            final String serverPath = AvatarPrefs.getServerAvatarUrl(this);
            status.setText(R.string.settings_image_test_loading);
            preview.setImageDrawable(null);
            // Disabled until the worker reports back, so presses cannot start overlapping
            // diagnostic threads.
            startBtn.setEnabled(false);
            new Thread(() -> {
                LansarelApi.ImageNetDiag result;
                try {
                    // Progress lines arrive on the worker thread, and each one is moved to the UI
                    // thread before it is written into the status view.
                    result = LansarelApi.runImageNetDiag(this, token, serverPath, line ->
                            runOnUiThread(() -> {
                                if (!isFinishing() && !isDestroyed()) {
                                    status.setText(line);
                                }
                            }));
                } catch (Exception e) {
                    // Some exceptions carry no message; the class name is used so the status view
                    // never shows an empty reason.
                    final String err = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            startBtn.setEnabled(true);
                            // No timing exists when the call throws, so 0 ms goes into the failure
                            // format.
                            status.setText(getString(R.string.settings_image_test_fail, 0, err));
                        }
                    });
                    return;
                }
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    startBtn.setEnabled(true);
                    // The preview loads only when the diagnostic reports success and supplies a
                    // data URI; otherwise the report is shown as a failure.
                    if (result.avatarOk && result.dataUri != null) {
                        try {
                            Glide.with(this)
                                    .load(result.dataUri)
                                    .fitCenter()
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirst) {
                                            status.setText(getString(R.string.settings_image_test_fail,
                                                    (int) result.avatarMs,
                                                    result.report + "\nGlide: " + (e != null ? e.getMessage() : "?")));
                                            // Returning false lets Glide carry on with its normal
                                            // handling of the target, so the listener only adds
                                            // the status text.
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                DataSource dataSource, boolean isFirst) {
                                            status.setText(getString(R.string.settings_image_test_ok,
                                                    (int) result.avatarMs,
                                                    result.report + "\nПоказано: макс. качество"));
                                            return false;
                                        }
                                    })
                                    .into(preview);
                        } catch (Exception e) {
                            status.setText(getString(R.string.settings_image_test_fail,
                                    (int) result.avatarMs, result.report + "\n" + e.getMessage()));
                        }
                    } else {
                        status.setText(getString(R.string.settings_image_test_fail,
                                (int) result.avatarMs, result.report));
                    }
                });
            }, "lansarel-image-test").start();
        });
        // Shown at once. Nothing loads until the start button is pressed.
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All three are re-run on every resume, so returning from the update screen or an admin
        // change refreshes the button state.
        refreshVersionHighlight();
        refreshAdminPowerCard();
        maybeHighlightAttendanceEverywhere();
    }

    @Override
    protected void onPause() {
        // These undo what onResume started: the blink animator, the repeating tick and the pending
        // highlight reset.
        stopVersionBlink();
        stopAdminPowerTick();
        clearAttendanceEverywhereHighlight();
        super.onPause();
    }

    /**
     * Подсветить и промотать к чекбоксу «посещаемость везде» при {@link #EXTRA_HIGHLIGHT_ATT_EVERYWHERE}.
     * Вызывается в {@link #onCreate} и {@link #onResume}; флаг снимается после первого срабатывания.
     */
    private void maybeHighlightAttendanceEverywhere() {
        if (attEverywhereCb == null) {
            return;
        }
        // The extra is read from the activity's current intent, so only launches that set it to
        // true get the highlight.
        if (getIntent() == null || !getIntent().getBooleanExtra(EXTRA_HIGHLIGHT_ATT_EVERYWHERE, false)) {
            return;
        }
        // Removing the extra makes the highlight one-shot; later resumes of the same intent find
        // it gone.
        getIntent().removeExtra(EXTRA_HIGHLIGHT_ATT_EVERYWHERE);
        CheckBox cb = attEverywhereCb;
        // Cancels an earlier pending reset so it cannot clear the new highlight early.
        if (cb != null && clearAttHighlight != null) {
            cb.removeCallbacks(clearAttHighlight);
        }
        cb.setBackgroundColor(0xFFFFF59D);
        // Scrolling is deferred with post so it runs in a later message-loop pass, after the views
        // have had a chance to be laid out. Errors are swallowed because the highlight is only
        // cosmetic.
        cb.post(() -> {
            try {
                cb.requestFocus();
                View p = (View) cb.getParent();
                if (p != null) {
                    // The rectangle is the checkbox's own bounds in its parent's coordinates. true
                    // asks for an immediate jump rather than an animated scroll.
                    p.requestRectangleOnScreen(
                            new Rect(0, cb.getTop(), cb.getWidth(), cb.getBottom()), true);
                }
            } catch (Exception ignored) { }
        });
        // Restores a transparent background and marks that no highlight is pending.
        clearAttHighlight = () -> {
            if (attEverywhereCb != null) {
                attEverywhereCb.setBackgroundColor(0x00000000);
            }
            clearAttHighlight = null;
        };
        // The highlight stays for 3.5 seconds unless onPause clears it first.
        cb.postDelayed(clearAttHighlight, 3500L);
    }

    private void clearAttendanceEverywhereHighlight() {
        // Does nothing when no highlight is pending. Otherwise it cancels the timer and resets the
        // background right away rather than waiting for it.
        if (attEverywhereCb != null && clearAttHighlight != null) {
            attEverywhereCb.removeCallbacks(clearAttHighlight);
            if (attEverywhereCb != null) {
                attEverywhereCb.setBackgroundColor(0x00000000);
            }
            clearAttHighlight = null;
        }
    }

    private void refreshAdminPowerCard() {
        if (btnAdminPower == null) {
            return;
        }
        // For non-admins the card is hidden and any running tick is stopped, so no admin data is
        // repainted.
        if (!SessionPrefs.isAdmin(this)) {
            btnAdminPower.setVisibility(View.GONE);
            stopAdminPowerTick();
            return;
        }
        btnAdminPower.setVisibility(View.VISIBLE);
        // Paints once before the tick starts, so the text is filled without waiting for the first
        // post.
        paintAdminPowerLive();
        AdminPowerMonitor.capture(this);
        // Stops any earlier chain before creating a new one, so repeated resumes keep only one
        // tick running.
        stopAdminPowerTick();
        adminPowerTick = new Runnable() {
            @Override
            public void run() {
                // The chain ends on its own once the activity is finishing or the card is hidden,
                // because it skips the repost.
                if (isFinishing() || btnAdminPower == null || btnAdminPower.getVisibility() != View.VISIBLE) {
                    return;
                }
                paintAdminPowerLive();
                btnAdminPower.postDelayed(this, ADMIN_POWER_TICK_MS);
            }
        };
        // Posted right away; each run then reschedules itself ADMIN_POWER_TICK_MS later.
        btnAdminPower.post(adminPowerTick);
    }

    private void paintAdminPowerLive() {
        if (tvAdminPowerLive == null) {
            return;
        }
        AdminPowerMonitor.Snapshot snap = AdminPowerMonitor.read(this);
        // An empty string is shown when there is no snapshot or no text in it.
        tvAdminPowerLive.setText(snap != null && snap.hudText != null ? snap.hudText : "");
    }

    private void stopAdminPowerTick() {
        if (btnAdminPower != null && adminPowerTick != null) {
            btnAdminPower.removeCallbacks(adminPowerTick);
        }
        // Cleared even when the button is null, so a later refresh always builds a fresh runnable.
        adminPowerTick = null;
    }

    /** Подсветка и мигание кнопки обновления, если на сервере есть версия новее установленной. */
    private void refreshVersionHighlight() {
        if (btnAppUpdate == null) {
            return;
        }
        // The version check calls the server, so it runs off the UI thread. Only the view change
        // is moved back.
        new Thread(() -> {
            boolean newer = false;
            try {
                LansarelApi.AppUpdateLatestInfo info = LansarelApi.fetchAppUpdateLatest(this);
                // A highlight needs ok, a non-empty download URL and a versionCode above the installed one.
                if (info != null && info.ok && info.downloadUrl != null && !info.downloadUrl.isEmpty()
                        && info.versionCode > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
                    newer = true;
                }
            } catch (Exception ignored) {
                // при ошибке просто не подсвечиваем
            }
            // Copied into a final local because the lambda below cannot capture the reassigned
            // newer.
            final boolean highlight = newer;
            runOnUiThread(() -> {
                // Skips the UI update when the result arrives after the screen has been closed.
                if (isFinishing() || btnAppUpdate == null) {
                    return;
                }
                // Cancels any earlier animator first, so two resumes in a row do not stack blinks.
                stopVersionBlink();
                if (highlight) {
                    btnAppUpdate.setBackgroundResource(R.drawable.bg_addon_btn_update);
                    // Alpha goes 1 → 0.5 → 1 over 900 ms, and REVERSE with infinite repeat keeps
                    // it pulsing until stopVersionBlink is called.
                    appUpdateBlink = ObjectAnimator.ofFloat(btnAppUpdate, View.ALPHA, 1f, 0.5f, 1f);
                    appUpdateBlink.setDuration(900);
                    appUpdateBlink.setRepeatCount(ValueAnimator.INFINITE);
                    appUpdateBlink.setRepeatMode(ValueAnimator.REVERSE);
                    appUpdateBlink.start();
                } else {
                    // With no newer version, the normal card background and full opacity are
                    // restored in case a blink was showing before.
                    btnAppUpdate.setBackgroundResource(R.drawable.bg_main_connection_card);
                    btnAppUpdate.setAlpha(1f);
                }
            });
        }).start();
    }

    private void stopVersionBlink() {
        if (appUpdateBlink != null) {
            // Cancel can leave alpha at an in-between value such as 0.7, so full opacity is set
            // again just below.
            appUpdateBlink.cancel();
            appUpdateBlink = null;
        }
        if (btnAppUpdate != null) {
            btnAppUpdate.setAlpha(1f);
        }
    }

    private void showAddContactDialog() {
        View panel = getLayoutInflater().inflate(R.layout.dialog_add_contact_phone, null);
        EditText edit = panel.findViewById(R.id.add_contact_phone);
        TextView msg = panel.findViewById(R.id.add_contact_msg);
        AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this)
                .setView(panel)
                .create();
        panel.findViewById(R.id.add_contact_cancel).setOnClickListener(v -> dialog.dismiss());
        // The dialog stays open after submitting; the result or error is written into the msg view
        // inside it.
        panel.findViewById(R.id.add_contact_ok).setOnClickListener(v -> submitAddContact(edit, msg));
        dialog.show();
    }

    private void submitAddContact(EditText edit, TextView msg) {
        // Leading and trailing spaces are trimmed, so input made only of spaces counts as empty
        // and gets the bad-number message.
        String phone = edit.getText() != null ? edit.getText().toString().trim() : "";
        if (phone.isEmpty()) {
            msg.setText(R.string.settings_add_contact_bad);
            return;
        }
        String token = SessionPrefs.getToken(this);
        // Without a session token the request is never sent, and the user is asked to log in.
        if (android.text.TextUtils.isEmpty(token)) {
            msg.setText(R.string.settings_add_contact_need_login);
            return;
        }
        msg.setText("Проверяю номер…");
        new Thread(() -> {
            try {
                JSONObject r = LansarelApi.addContactByPhone(this, token, phone);
                // Missing fields fall back: the shown name is displayName, then the server's
                // phone, then the typed text.
                String err = r.optString("error", "");
                String display = r.optString("displayName", r.optString("phone", phone));
                runOnUiThread(() -> {
                    // Without ok=true the error code picks the message. not_found, self, bad_phone
                    // and invalid_token each get their own text, and any other code gets the
                    // generic failure.
                    if (!r.optBoolean("ok", false)) {
                        if ("not_found".equals(err)) {
                            msg.setText(R.string.settings_add_contact_missing);
                        } else if ("self".equals(err)) {
                            msg.setText(R.string.settings_add_contact_self);
                        } else if ("bad_phone".equals(err)) {
                            msg.setText(R.string.settings_add_contact_bad);
                        } else if ("invalid_token".equals(err)) {
                            msg.setText(R.string.settings_add_contact_need_login);
                        } else {
                            msg.setText(R.string.settings_add_contact_fail);
                        }
                        return;
                    }
                    // already=true means the number was already a contact; both outcomes fill the
                    // contact's name into the message.
                    boolean already = r.optBoolean("already", false);
                    int res = already ? R.string.settings_add_contact_already : R.string.settings_add_contact_added;
                    msg.setText(getString(res, display));
                });
            } catch (Exception e) {
                // A network or parse error shows the same generic failure as an unknown error
                // code.
                runOnUiThread(() -> msg.setText(R.string.settings_add_contact_fail));
            }
        }).start();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
