package com.lansarel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class AccountActivity extends AppCompatActivity implements BaraholkaEditors.ProductMediaPicker {
    private final Handler profileCheckHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String lastAvatarPreviewBindKey = "";
    private EditText etPhone;
    private EditText etPin;
    private EditText etDisplayName;
    private EditText etCity;
    private EditText etActivity;
    private TextView tvStatus;
    private TextView tvLoginStatus;
    private EditText etLoginPhone;
    private EditText etLoginPin;

    private Drawable bgPhoneOrig;
    private Drawable bgPinOrig;
    private Drawable bgNameOrig;
    private Drawable bgCityOrig;
    private TextView tvPhoneTaken;
    private TextView tvNameTaken;
    private boolean phoneTakenNow;
    private boolean nameTakenNow;

    private boolean cardMediaBusy;
    private boolean cardMediaLoaded;

    private ProfileMultiFieldHost multiPhones;
    private ProfileMultiFieldHost multiWhatsapp;
    private ProfileMultiFieldHost multiTelegram;
    private ProfileMultiFieldHost multiInstagram;
    private ProfileMultiFieldHost multiYoutube;
    private ProfileMultiFieldHost multiEmails;

    /**
     * Everything is cleared only inside the unregister callback, so the session and token are
     * still stored while the unregister call runs. Clearing then runs on the UI thread.
     */
    private void performLogout(boolean finishAfter) {
        LansarelFcmHelper.unregisterFromServerThenDeleteToken(this, () -> runOnUiThread(() -> {
            LansarelForegroundService.stop(this);
            LansarelWork.cancel(this);
            LansarelAlarmScheduler.cancel(this);
            UnreadSnapshotStore.clear(this);
            AppBadge.clear(this);
            SessionPrefs.clear(this);
            AuthPrefs.clear(this);
            LastPhonePrefs.clear(this);
            ApiBaseStore.clear(this);
            AvatarPrefs.clearOnLogout(this);
            ProfileDisplayNamePrefs.clear(this);
            ProfileDetailsPrefs.clear(this);
            VideoChannelUnreadStore.setTotal(this, 0);
            if (finishAfter) {
                Toast.makeText(this, R.string.account_logged_out, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                EditText firstPhone = findViewById(R.id.et_phone);
                EditText firstPin = findViewById(R.id.et_pin);
                EditText second = findViewById(R.id.et_display_name);
                EditText third = findViewById(R.id.et_activity);
                EditText fourth = findViewById(R.id.et_city);
                EditText fifth = findViewById(R.id.et_comment);
                EditText sixth = findViewById(R.id.et_website);
                TextView status = findViewById(R.id.tv_status);
                if (firstPhone != null) {
                    firstPhone.setText("");
                    firstPhone.setEnabled(true);
                }
                if (firstPin != null) {
                    firstPin.setText("");
                    firstPin.setEnabled(true);
                }
                EditText loginPhone = findViewById(R.id.et_login_phone);
                EditText loginPin = findViewById(R.id.et_login_pin);
                if (loginPhone != null) {
                    loginPhone.setText("");
                    loginPhone.requestFocus();
                }
                if (loginPin != null) loginPin.setText("");
                TextView loginStatus = findViewById(R.id.tv_login_status);
                if (loginStatus != null) loginStatus.setText("");
                if (second != null) second.setText("");
                if (third != null) third.setText("");
                if (fourth != null) fourth.setText("");
                if (fifth != null) fifth.setText("");
                if (sixth != null) sixth.setText("");
                if (status != null) status.setText("");
                // Cleared before bindAvatarPreview runs, so it starts with no previous key.
                lastAvatarPreviewBindKey = "";
                bindAvatarPreview();
                refreshAccountVideoChannelUi();
                refreshLoggedInAccountControls();
                Toast.makeText(this, R.string.account_switch_account_ready, Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * The user counts as logged in exactly when the session token is non-empty. Call this after
     * any login, logout or token change so the controls match the session.
     */
    private void refreshLoggedInAccountControls() {
        boolean loggedIn = !TextUtils.isEmpty(SessionPrefs.getToken(this));
        View existingBlock = findViewById(R.id.account_existing_block);
        if (existingBlock != null) {
            existingBlock.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        }
        TextView title = findViewById(R.id.account_title);
        if (title != null) {
            title.setText(loggedIn ? R.string.account_title : R.string.account_create_new_title);
        }

        View switchBtn = findViewById(R.id.btn_switch_account);
        View logoutBtn = findViewById(R.id.btn_logout);
        View loginBtn = findViewById(R.id.btn_login);
        View contactsBtn = findViewById(R.id.btn_account_contacts);
        EditText etPhone = findViewById(R.id.et_phone);

        // The switch and logout buttons stay visible in both states.
        if (switchBtn != null) {
            switchBtn.setVisibility(View.VISIBLE);
        }
        if (logoutBtn != null) {
            logoutBtn.setVisibility(View.VISIBLE);
        }
        if (loginBtn != null) loginBtn.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        if (contactsBtn != null) {
            contactsBtn.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        }
        if (etPhone != null) etPhone.setEnabled(true);
        LinearLayout adminPrefs = findViewById(R.id.admin_extra_prefs);
        if (adminPrefs != null) {
            adminPrefs.setVisibility(SessionPrefs.isAdmin(this) ? View.VISIBLE : View.GONE);
        }
        relocateAccountActions(loggedIn);
        applyAccountRequiredHighlights(loggedIn);

        View cardMediaBlock = findViewById(R.id.account_card_media_block);
        if (cardMediaBlock != null) {
            cardMediaBlock.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        }
        if (loggedIn) {
            loadCardMedia();
        } else {
            cardMediaLoaded = false;
            cardMediaBusy = false;
            renderCardMedia(new JSONArray());
        }
        bindCardQr(loggedIn);
        View myEcardWrap = findViewById(R.id.wrap_account_my_ecard);
        if (myEcardWrap != null) {
            myEcardWrap.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        }
        View extVisits = findViewById(R.id.btn_account_ext_visits);
        if (extVisits != null) {
            extVisits.setVisibility(loggedIn && SessionPrefs.isAdmin(this) ? View.VISIBLE : View.GONE);
        }
        View clientStatuses = findViewById(R.id.btn_account_client_statuses);
        if (clientStatuses != null) {
            clientStatuses.setVisibility(loggedIn && SessionPrefs.isSuperAdmin(this) ? View.VISIBLE : View.GONE);
        }
        View clientErrors = findViewById(R.id.btn_account_client_errors);
        if (clientErrors != null) {
            clientErrors.setVisibility(loggedIn && SessionPrefs.isSuperAdmin(this) ? View.VISIBLE : View.GONE);
        }
        View calendarBtn = findViewById(R.id.btn_account_calendar);
        // The calendar button is always hidden here, whatever the session state.
        if (calendarBtn != null) calendarBtn.setVisibility(View.GONE);

        View myEcardBtn = findViewById(R.id.btn_account_my_ecard);
        if (myEcardBtn != null) myEcardBtn.setVisibility(View.VISIBLE);
        refreshEcardStatsBadge(loggedIn);
    }

    private void openMyElectronicCard() {
        openMyElectronicCard(false);
    }

    private void shareMyElectronicCard() {
        openMyElectronicCard(true);
    }

    private void playMyEcardScroll() {
        if (TextUtils.isEmpty(SessionPrefs.getToken(this))) {
            Toast.makeText(this, R.string.account_my_ecard_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        String me = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
        // Only digits go into the query. For example, "+7 (900) 123" becomes "7900123".
        String digits = me != null ? me.replaceAll("\\D", "") : "";
        if (TextUtils.isEmpty(digits)) {
            Toast.makeText(this, R.string.account_my_ecard_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        String base = LansarelApi.workingBase(this);
        if (TextUtils.isEmpty(base)) base = LansarelApi.publicBaseUrl(this);
        if (TextUtils.isEmpty(base)) {
            Toast.makeText(this, R.string.ecard_scroll_play_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // Trailing slashes are stripped so the path does not get "//". The "t" timestamp makes
        // each URL unique, so Glide's URL-keyed cache never serves an older video.
        String mp4Url = base.replaceAll("/+$", "") + "/api/v1/card/scroll-mp4?p=" + android.net.Uri.encode(digits)
                + "&t=" + System.currentTimeMillis();
        CardShareHelper.prefetchScrollMp4(this, mp4Url);
        ImageView preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The preview takes 78% of the screen width. For example, 1080 px gives 842 px.
        int w = Math.round(getResources().getDisplayMetrics().widthPixels * 0.78f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        preview.setLayoutParams(lp);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        // 12 dp in pixels. For example, density 2.75 gives 33 px.
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad, pad, pad);
        wrap.addView(preview);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.ecard_scroll_play_title)
                .setView(wrap)
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(d -> {
                    try {
                        Glide.with(this).clear(preview);
                    } catch (Exception ignored) {
                    }
                })
                .create();
        // The dialog is shown before the load starts, so the preview is already attached when
        // Glide binds to it.
        dialog.show();
        try {
            Glide.with(this)
                    .load(mp4Url)
                    .apply(new RequestOptions()
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .fitCenter())
                    .error(R.drawable.ic_player_play_photo)
                    .into(preview);
        } catch (Exception e) {
            // If starting the load throws, the empty dialog is dismissed instead of being left
            // open.
            Toast.makeText(this, R.string.ecard_scroll_play_fail, Toast.LENGTH_LONG).show();
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    private void openMyElectronicCard(boolean autoShare) {
        if (TextUtils.isEmpty(SessionPrefs.getToken(this))) {
            Toast.makeText(this, R.string.account_my_ecard_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        String url = LansarelApi.cardPageUrl(this, LansarelApi.normalizePhone(SessionPrefs.getPhone(this)));
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, R.string.account_my_ecard_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        // "mine=1" is added only when no "mine=" parameter is present, so it is never duplicated.
        if (!url.contains("mine=")) {
            url = url + "&mine=1";
        }
        if (autoShare) {
            Toast.makeText(this, R.string.ecard_share_preparing, Toast.LENGTH_SHORT).show();
        }
        Intent intent = new Intent(this, CardBrowseActivity.class);
        intent.putExtra("card_url", url);
        intent.putExtra("auto_share", autoShare);
        startActivity(intent);
    }

    private void refreshEcardStatsBadge(boolean loggedIn) {
        TextView btn = findViewById(R.id.btn_ecard_stats);
        if (btn == null) return;
        if (!loggedIn) {
            // When logged out, the badge shows 0 without a network call.
            btn.setText(getString(R.string.account_ecard_stats_btn, 0));
            return;
        }
        // The token is read on the UI thread. The network call runs on io.
        final String token = SessionPrefs.getToken(this);
        io.execute(() -> {
            int total = 0;
            // Any failure shows 0.
            try {
                total = LansarelApi.fetchCardVisitTotal(this, token);
            } catch (Exception ignored) {
            }
            int fTotal = total;
            // The result is posted through profileCheckHandler. Note that
            // scheduleAccountProfileCheck removes every pending post on that handler, including
            // this one.
            profileCheckHandler.post(() -> {
                if (isFinishing()) return;
                TextView b = findViewById(R.id.btn_ecard_stats);
                if (b != null) {
                    b.setText(getString(R.string.account_ecard_stats_btn, fTotal));
                }
            });
        });
    }

    /**
     * A single action bar is shared by both forms and moved between the two slots.
     */
    private void relocateAccountActions(boolean loggedIn) {
        View actions = findViewById(R.id.account_actions);
        ViewGroup slotCreate = findViewById(R.id.account_actions_slot_create);
        ViewGroup slotLogged = findViewById(R.id.account_actions_slot_logged);
        if (actions == null || slotCreate == null || slotLogged == null) return;
        ViewGroup target = loggedIn ? slotLogged : slotCreate;
        ViewGroup parent = (ViewGroup) actions.getParent();
        // Nothing to do if the bar is already in the right slot.
        if (parent == target) return;
        // A view can have only one parent, so it must be removed before addView. Otherwise addView
        // throws IllegalStateException.
        if (parent != null) parent.removeView(actions);
        target.addView(actions);
    }

    private void applyAccountRequiredHighlights(boolean loggedIn) {
        applyAccountFieldBg(etPhone, bgPhoneOrig, !loggedIn, phoneTakenNow);
        applyAccountFieldBg(etPin, bgPinOrig, !loggedIn, false);
        applyAccountFieldBg(etDisplayName, bgNameOrig, !loggedIn, nameTakenNow);
        applyAccountFieldBg(etCity, bgCityOrig, !loggedIn, false);
        if (tvPhoneTaken != null) {
            tvPhoneTaken.setVisibility(phoneTakenNow ? View.VISIBLE : View.GONE);
            tvPhoneTaken.setText(phoneTakenNow ? getString(R.string.account_phone_taken) : "");
        }
        if (tvNameTaken != null) {
            tvNameTaken.setVisibility(nameTakenNow ? View.VISIBLE : View.GONE);
            tvNameTaken.setText(nameTakenNow ? getString(R.string.account_name_taken_now) : "");
        }
    }

    /**
     * Priority order: "taken" wins over "required", and "required" wins over the original
     * background. If orig is null and neither flag is set, the current background is left as it
     * is.
     */
    private void applyAccountFieldBg(EditText edit, Drawable orig, boolean required, boolean taken) {
        if (edit == null) return;
        if (taken) {
            edit.setBackgroundResource(R.drawable.bg_account_field_taken);
        } else if (required) {
            edit.setBackgroundResource(R.drawable.bg_account_field_required);
        } else if (orig != null) {
            edit.setBackground(orig);
        }
    }

    private void bindAccountDupWatchers() {
        // One watcher is shared by the phone and name fields. Either edit restarts the same check.
        TextWatcher w = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                scheduleAccountProfileCheck();
            }
        };
        if (etPhone != null) etPhone.addTextChangedListener(w);
        if (etDisplayName != null) etDisplayName.addTextChangedListener(w);
        // The first check covers values already in the fields before any typing.
        scheduleAccountProfileCheck();
    }

    /**
     * Debounce: each call drops the pending check and waits 400 ms again. Only a pause in typing
     * sends a request.
     */
    private void scheduleAccountProfileCheck() {
        profileCheckHandler.removeCallbacksAndMessages(null);
        profileCheckHandler.postDelayed(this::runAccountProfileCheck, 400);
    }

    /**
     * Runs on the main looper, so reading the fields here is allowed. The session phone is passed
     * as the exclusion, so the user's own account is not reported as taken.
     */
    private void runAccountProfileCheck() {
        String phone = etPhone != null ? etPhone.getText().toString().trim() : "";
        String name = etDisplayName != null ? etDisplayName.getText().toString().trim() : "";
        String sessionPhone = SessionPrefs.getPhone(this);
        if (TextUtils.isEmpty(sessionPhone)) sessionPhone = "";
        String lookupPhone = phone;
        String lookupName = name;
        String excludePhone = sessionPhone;
        // io has one thread, so checks run in submit order and the last result applied is from the
        // latest input.
        io.execute(() -> {
            try {
                LansarelApi.ProfileCheckResult r = LansarelApi.checkProfile(this, lookupPhone, lookupName, excludePhone);
                runOnUiThread(() -> {
                    // A null result clears both flags. On an exception the previous flags are
                    // kept.
                    phoneTakenNow = r != null && r.phoneExists;
                    nameTakenNow = r != null && r.nameTaken;
                    applyAccountRequiredHighlights(!TextUtils.isEmpty(SessionPrefs.getToken(AccountActivity.this)));
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * The login button reads the login-tab fields, falling back to the create form if they are
     * missing. Any other button reads the create form.
     */
    private void startAccountLogin(View v) {
        final boolean loginTab = v.getId() == R.id.btn_login;
        final EditText phoneInput = loginTab && etLoginPhone != null ? etLoginPhone : etPhone;
        final EditText pinInput = loginTab && etLoginPin != null ? etLoginPin : etPin;
        final TextView status = loginTab && tvLoginStatus != null ? tvLoginStatus : tvStatus;
        if (status != null) status.setText("");
        String phone = phoneInput != null ? phoneInput.getText().toString().trim() : "";
        String pin = pinInput != null ? pinInput.getText().toString().trim() : "";
        // Phone and PIN are stored before the request, so they are kept even when auth fails.
        LastPhonePrefs.save(this, phone);
        AuthPrefs.save(this, phone, pin);
        // The button stays disabled until a result arrives. Every branch below re-enables it or
        // passes it on.
        v.setEnabled(false);
        final String authPhone = phone;
        final String authPin = pin;
        io.execute(() -> {
            try {
                LansarelApi.AuthResult res = LansarelApi.auth(this, authPhone, authPin);
                runOnUiThread(() -> {
                    if (!LansarelUi.isActivitySafe(this)) {
                        v.setEnabled(true);
                        return;
                    }
                    // Any of these three replies means no usable account exists yet.
                    if (res != null && (res.needCreate || "account_not_found".equals(res.error) || "need_name_and_city".equals(res.error))) {
                        if (loginTab) {
                            // From the login tab, the entered values are copied into the create
                            // form and the user is sent there instead of creating an account.
                            if (etPhone != null) etPhone.setText(authPhone);
                            if (etPin != null) etPin.setText(authPin);
                            v.setEnabled(true);
                            if (status != null) status.setText(R.string.account_not_found_use_create);
                            return;
                        }
                        String displayName = etDisplayName != null ? etDisplayName.getText().toString().trim() : "";
                        String cityVal = etCity != null ? etCity.getText().toString().trim() : "";
                        String actVal = etActivity != null ? etActivity.getText().toString().trim() : "";
                        // If name and city are already filled in, the account is created directly.
                        // Otherwise the user is prompted for them.
                        if (!TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(cityVal)) {
                            doAuthCreate(authPhone, authPin, displayName, cityVal, actVal, v);
                        } else {
                            promptCreateAccount(authPhone, authPin, v);
                        }
                        return;
                    }
                    applyAuthResult(res, authPin, v);
                });
            } catch (Exception e) {
                String errMsg = e.getMessage();
                runOnUiThread(() -> {
                    v.setEnabled(true);
                    if (status != null) {
                        status.setText(getString(R.string.account_network_error, errMsg));
                    }
                });
            }
        });
    }

    /**
     * Without a token, saving behaves as login or create.
     */
    private void saveAllAccountFields(View v) {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            startAccountLogin(v);
            return;
        }
        if (tvStatus != null) tvStatus.setText("");
        // All view values are read here on the UI thread. The background task only uses these
        // captured copies.
        String displayName = etDisplayName != null ? etDisplayName.getText().toString().trim() : "";
        EditText etComment = findViewById(R.id.et_comment);
        EditText etWebsite = findViewById(R.id.et_website);
        String city = etCity != null ? etCity.getText().toString().trim() : "";
        String activity = etActivity != null ? etActivity.getText().toString().trim() : "";
        String comment = etComment != null ? etComment.getText().toString().trim() : "";
        String website = etWebsite != null ? etWebsite.getText().toString().trim() : "";
        List<String> phones = multiPhones != null ? multiPhones.collect() : Collections.emptyList();
        List<String> whatsapp = multiWhatsapp != null ? multiWhatsapp.collect() : Collections.emptyList();
        List<String> telegram = multiTelegram != null ? multiTelegram.collect() : Collections.emptyList();
        List<String> instagram = multiInstagram != null ? multiInstagram.collect() : Collections.emptyList();
        List<String> youtube = multiYoutube != null ? multiYoutube.collect() : Collections.emptyList();
        List<String> emails = multiEmails != null ? multiEmails.collect() : Collections.emptyList();
        Uri avatarForUpload = AvatarPrefs.getUri(this);
        v.setEnabled(false);
        io.execute(() -> {
            try {
                // An empty list is sent as null, not as an empty list. A null return means
                // success. Any other value is the error text shown to the user.
                String err = LansarelApi.updateProfile(this, token, displayName, city, activity, comment, website,
                        phones.isEmpty() ? null : phones,
                        whatsapp.isEmpty() ? null : whatsapp,
                        telegram.isEmpty() ? null : telegram,
                        instagram.isEmpty() ? null : instagram,
                        youtube.isEmpty() ? null : youtube,
                        emails.isEmpty() ? null : emails);
                boolean profileOk = err == null;
                String avErr = null;
                // The avatar is uploaded only after the profile update succeeds and an avatar URI
                // is stored.
                if (profileOk && avatarForUpload != null) {
                    avErr = LansarelApi.uploadAvatar(this, token, this, avatarForUpload);
                }
                String avatarErr = avErr;
                runOnUiThread(() -> {
                    if (tvStatus == null) return;
                    if (profileOk) {
                        EditText etDn = etDisplayName;
                        if (etDn != null) {
                            String s = etDn.getText().toString().trim();
                            // The session phone is passed for both phone arguments.
                            ProfileDisplayNamePrefs.save(this,
                                    SessionPrefs.getPhone(this), SessionPrefs.getPhone(this), s);
                        }
                        ProfileDetailsPrefs.saveFromForm(this,
                                SessionPrefs.getPhone(this),
                                comment, website,
                                phones.isEmpty() ? null : phones,
                                whatsapp.isEmpty() ? null : whatsapp,
                                telegram.isEmpty() ? null : telegram,
                                instagram.isEmpty() ? null : instagram,
                                youtube.isEmpty() ? null : youtube,
                                emails.isEmpty() ? null : emails);
                        if (etComment != null) etComment.setText(comment);
                        if (etWebsite != null) etWebsite.setText(website);
                        // The photo counts as skipped when no URI was stored, when a data URI is
                        // stored, or when "no photo" is set. In that case the saved message
                        // ignores avatarErr.
                        boolean skipPhoto = avatarForUpload == null
                                || AvatarPrefs.getDataUri(this) != null
                                || AvatarPrefs.isNoPhoto(this);
                        if (skipPhoto) {
                            tvStatus.setText(R.string.account_profile_saved);
                            setResult(Activity.RESULT_OK);
                        } else if (avatarErr != null) {
                            tvStatus.setText(getString(R.string.account_saved_partial) + ": " + avatarErr);
                            setResult(Activity.RESULT_OK);
                        } else {
                            tvStatus.setText(R.string.account_saved_with_photo);
                        }
                        v.setEnabled(true);
                        return;
                    }
                    tvStatus.setText(err);
                    v.setEnabled(true);
                });
            } catch (Exception e) {
                String networkErr = e.getMessage();
                runOnUiThread(() -> {
                    v.setEnabled(true);
                    if (tvStatus != null) {
                        tvStatus.setText(getString(R.string.account_network_error, networkErr));
                    }
                });
            }
        });
    }
}
