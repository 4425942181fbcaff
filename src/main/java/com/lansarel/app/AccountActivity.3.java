package com.lansarel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity implements BaraholkaEditors.ProductMediaPicker {

    private EditText etDisplayName;
    private EditText etCity;
    /** Сфера деятельности профиля */
    private EditText etActivity;
    private ProfileMultiFieldHost multiPhones;
    private ProfileMultiFieldHost multiWhatsapp;
    private ProfileMultiFieldHost multiTelegram;
    private ProfileMultiFieldHost multiYoutube;
    private ProfileMultiFieldHost multiInstagram;
    private ProfileMultiFieldHost multiEmails;
    private TextView tvStatus;
    private ImageView ivAvatar;
    private ImageView ivCardHeadAvatar;
    private TextView tvCardHeadName;
    private TextView tvCardQrUrl;
    private ImageView ivCardQr;
    /** QR установки Lansarel, под визиткой клиента */
    private ImageView ivAppQr;
    private TextView tvDownloadLansarelTitle;
    private TextView tvAppQrHint;
    private View accountCardQrBlock;
    private View accountCardLiveBlock;
    private ActivityResultLauncher<String[]> pickAvatar;
    private ActivityResultLauncher<Uri> takeAvatarPicture;
    private Uri avatarCameraUri;
    /** Ключ последней привязки аватара — не перегружать decode при каждом onResume. */
    private String lastAvatarPreviewBindKey = "";

    /**
     * A single worker runs all background calls from this screen in order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ArrayList<JSONObject> myBhStores = new ArrayList<>();
    private boolean nameTakenNow;

    /** Сохраняет имя, детали профиля и аватар на сервере; вызывается в фоновом потоке. */
    private void saveAccountFieldsInBackground(
            String phone,
            String nameFinal,
            String city,
            String comment,
            String website,
            String userActivity,
            List<String> phonesJson,
            List<String> waJson,
            List<String> tgJson,
            List<String> igJson,
            List<String> ytJson,
            List<String> emJson,
            Uri pendingAvatarUri,
            View btnSave,
            EditText etCommentField,
            EditText etWebsiteField) {
        try {
            LansarelApi.DisplayNameSaveResult nameRes =
                    LansarelApi.setProfileDisplayName(AccountActivity.this, phone, nameFinal);
            // A null result stores and shows an empty name, and it does not count as adjusted.
            String nameApplied = nameRes != null ? nameRes.name : "";
            ProfileDisplayNamePrefs.save(AccountActivity.this, nameApplied);
            boolean nameWasAdjusted = nameRes != null && nameRes.adjusted;

            LansarelApi.ProfileDetailsResult pr =
                    LansarelApi.setProfileDetails(
                            AccountActivity.this,
                            phone,
                            city,
                            comment,
                            website,
                            userActivity,
                            phonesJson,
                            waJson,
                            tgJson,
                            igJson,
                            ytJson,
                            emJson);
            // The prefs and the fields below are filled from the values the server returned, not
            // from the typed input. The screen then shows what was actually stored.
            ProfileDetailsPrefs.save(
                    AccountActivity.this,
                    pr.myCity,
                    pr.myComment,
                    pr.myWebsite,
                    pr.myPhones,
                    pr.myWhatsapp,
                    pr.myTelegram,
                    pr.myInstagram,
                    pr.myYoutube,
                    pr.myEmails);
            ProfileDetailsPrefs.setActivity(AccountActivity.this, pr.myActivity);

            // The avatar is uploaded only after the name and details calls return. If either of
            // them throws, the picked avatar is not uploaded.
            if (pendingAvatarUri != null) {
                LansarelApi.uploadLocalAvatarAndRegister(AccountActivity.this, phone, pendingAvatarUri);
            }

            // The views are touched only on the UI thread, because this method runs on the
            // background executor.
            runOnUiThread(
                    () -> {
                        btnSave.setEnabled(true);
                        if (etDisplayName != null) {
                            etDisplayName.setText(nameApplied);
                        }
                        if (etCity != null) {
                            etCity.setText(pr.myCity);
                        }
                        if (etActivity != null) {
                            etActivity.setText(pr.myActivity);
                        }
                        if (etCommentField != null) {
                            etCommentField.setText(pr.myComment);
                        }
                        if (etWebsiteField != null) {
                            etWebsiteField.setText(pr.myWebsite);
                        }
                        // The multi-value fields are reloaded from the prefs that were just saved
                        // from the server response.
                        applyMultiFieldsFromPrefs();
                        bindAvatarPreview();
                        refreshPublicPreview();
                        if (nameWasAdjusted) {
                            Toast
                                    .makeText(
                                            AccountActivity.this,
                                            getString(R.string.account_display_name_adjusted, nameApplied),
                                            Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Toast
                                    .makeText(
                                            AccountActivity.this,
                                            R.string.account_profile_details_saved,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            // The server reports a taken name through the exception message, as
            // "display_name_taken|suggestion". For example, "display_name_taken|Anna2" suggests
            // "Anna2".
            String raw = e.getMessage() != null ? e.getMessage() : "";
            runOnUiThread(
                    () -> {
                        // The save button is re-enabled on both the success path and the failure
                        // path.
                        btnSave.setEnabled(true);
                        if (raw.startsWith("display_name_taken")) {
                            String sugg = "";
                            int sepIdx = raw.indexOf('|');
                            // A suggestion is read only when the separator exists and is not the
                            // last character. "display_name_taken|" gives no suggestion and shows
                            // the plain message.
                            if (sepIdx >= 0 && sepIdx < raw.length() - 1) {
                                sugg = raw.substring(sepIdx + 1).trim();
                            }
                            nameTakenNow = true;
                            applyAccountRequiredHighlights(true);
                            if (tvStatus != null) {
                                tvStatus.setText(
                                        android.text.TextUtils.isEmpty(sugg)
                                                ? getString(R.string.account_display_name_taken)
                                                : getString(
                                                        R.string.account_display_name_taken_suggest, sugg));
                            }
                        } else {
                            if (tvStatus != null) {
                                tvStatus.setText(
                                        getString(R.string.account_network_error, raw));
                            }
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindAvatarPreview();
        refreshLoggedInAccountControls();
        refreshPublicPreview();
    }

    /** Публичное превью профиля: имя, телефон, поля, видеоканалы и магазины барахолки. */
    private void refreshPublicPreview() {
        View wrap = findViewById(R.id.account_public_preview_block);
        if (wrap == null) {
            return;
        }
        // Without a session token, the whole preview and the live card block are hidden.
        if (android.text.TextUtils.isEmpty(SessionPrefs.getToken(this))) {
            wrap.setVisibility(View.GONE);
            if (accountCardLiveBlock != null) {
                accountCardLiveBlock.setVisibility(View.GONE);
            }
            return;
        }
        wrap.setVisibility(View.VISIBLE);
        ImageView iv = findViewById(R.id.account_preview_avatar);
        TextView tvName = findViewById(R.id.account_preview_name);
        TextView tvPhone = findViewById(R.id.account_preview_phone);
        LinearLayout rowsHost = findViewById(R.id.account_preview_fields);
        TextView channelsCap = findViewById(R.id.account_preview_channels_label);
        LinearLayout channelsHost = findViewById(R.id.account_preview_channels_host);
        TextView storesCap = findViewById(R.id.account_preview_stores_label);
        LinearLayout storesHost = findViewById(R.id.account_preview_stores_host);
        String phRaw = SessionPrefs.getPhone(this);
        // When the session has no phone, the preview uses the text in the phone entry field.
        if (android.text.TextUtils.isEmpty(phRaw)) {
            EditText etPhoneField = findViewById(R.id.et_phone);
            if (etPhoneField != null) {
                phRaw = etPhoneField.getText().toString().trim();
            }
        }
        // Text typed in the name field wins over the saved name. If both are empty, the masked
        // phone is shown instead.
        String disp = ProfileDisplayNamePrefs.get(this);
        EditText etNameField = findViewById(R.id.et_display_name);
        if (etNameField != null) {
            String ednm = etNameField.getText() != null ? etNameField.getText().toString().trim() : "";
            if (!ednm.isEmpty()) {
                disp = ednm;
            }
        }
        if (android.text.TextUtils.isEmpty(disp)) {
            disp = PhonePrivacy.maskTailThree(phRaw != null ? phRaw : "");
        }
        if (tvName != null) {
            tvName.setText(disp);
        }
        if (tvPhone != null) {
            tvPhone.setText(
                    android.text.TextUtils.isEmpty(phRaw)
                            ? getString(R.string.contact_profile_phone_unknown)
                            : PhonePrivacy.maskTailThree(phRaw));
        }
        TextView tvActVis = findViewById(R.id.account_preview_activity);
        if (tvActVis != null) {
            // The activity field, when present, wins over prefs, so the preview shows unsaved
            // edits.
            String actShow =
                    etActivity != null
                            ? etActivity.getText().toString().trim()
                            : ProfileDetailsPrefs.getActivity(this);
            if (!actShow.isEmpty()) {
                tvActVis.setText(actShow);
                tvActVis.setVisibility(View.VISIBLE);
            } else {
                tvActVis.setText("");
                tvActVis.setVisibility(View.GONE);
            }
        }
        bindPublicPreviewAvatar(iv);

        EditText etc = findViewById(R.id.et_city);
        EditText etcom = findViewById(R.id.et_comment);
        EditText etw = findViewById(R.id.et_website);

        // Each value comes from the on-screen field when it exists and from the saved prefs
        // otherwise. This lets the preview reflect edits that have not been saved yet.
        String mc = etc != null ? etc.getText().toString().trim() : ProfileDetailsPrefs.getCity(this);
        String mcm = etcom != null ? etcom.getText().toString().trim() : ProfileDetailsPrefs.getComment(this);
        String mwb = etw != null ? etw.getText().toString().trim() : ProfileDetailsPrefs.getWebsite(this);
        List<String> phonesL =
                multiPhones != null ? multiPhones.collect() : ProfileDetailsPrefs.getPhones(this);
        List<String> wa = multiWhatsapp != null ? multiWhatsapp.collect() : ProfileDetailsPrefs.getWhatsapp(this);
        List<String> tg = multiTelegram != null ? multiTelegram.collect() : ProfileDetailsPrefs.getTelegram(this);
        List<String> ig = multiInstagram != null ? multiInstagram.collect() : ProfileDetailsPrefs.getInstagram(this);
        List<String> yt = multiYoutube != null ? multiYoutube.collect() : ProfileDetailsPrefs.getYoutube(this);
        List<String> em = multiEmails != null ? multiEmails.collect() : ProfileDetailsPrefs.getEmails(this);

        ProfileCardPreview.paintFields(
                this, rowsHost, mc, mcm, mwb, phonesL, wa, tg, ig, yt, em, phRaw);
        // This keeps only the digits of the phone. For example, "+7 (912) 345-67-89" becomes
        // "79123456789", which is 11 digits. Store and channel data are used only when at least 10
        // digits remain.
        String metaucook =
                phRaw != null ? phRaw.replaceAll("\\D", "") : "";

        // Channels stay hidden until the background fetch returns a list. If the fetch fails, they
        // stay hidden.
        if (channelsHost != null) {
            channelsHost.removeAllViews();
            channelsHost.setVisibility(View.GONE);
        }
        if (channelsCap != null) {
            channelsCap.setVisibility(View.GONE);
        }

        // The cached store list is painted at once. The network result below may repaint the same
        // host later.
        if (storesHost != null && !myBhStores.isEmpty() && metaucook.length() >= 10) {
            ProfileCardPreview.paintBaraholkaStores(this, storesCap, storesHost, metaucook, myBhStores);
        } else if (storesHost != null) {
            storesHost.removeAllViews();
            storesHost.setVisibility(View.GONE);
            if (storesCap != null) {
                storesCap.setVisibility(View.GONE);
            }
        }

        String tok = SessionPrefs.getToken(this);
        if (!android.text.TextUtils.isEmpty(tok) && metaucook.length() >= 10) {
            // Final copies are taken so the lambdas can capture them.
            final String normCk = metaucook;
            final LinearLayout bhSecondRef = storesHost;
            final TextView bhSCapRef = storesCap;
            // The single-thread executor runs these fetches one after another. Each fetch fails on
            // its own, and a null list leaves its section as it was already painted.
            io.execute(
                    () -> {
                        List<LansarelApi.VideoChannelListItem> chLiveNet = null;
                        List<JSONObject> bhNet = null;
                        try {
                            chLiveNet = LansarelApi.fetchMyVideoChannelsList(AccountActivity.this, tok);
                        } catch (Exception ignored) {
                        }
                        try {
                            bhNet = LansarelApi.fetchMyBaraholkaStoresList(AccountActivity.this, tok);
                        } catch (Exception ignored) {
                        }
                        final List<LansarelApi.VideoChannelListItem> chFinalNet = chLiveNet;
                        final List<JSONObject> bhFinalNet = bhNet;
                        // This stops posting work once the activity is finishing. The check is
                        // repeated on the UI thread because finishing can begin in between.
                        if (isFinishing()) {
                            return;
                        }
                        runOnUiThread(
                                () -> {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    if (channelsHost != null && chFinalNet != null) {
                                        ProfileCardPreview.paintVideoChannels(
                                                this,
                                                channelsCap,
                                                channelsHost,
                                                normCk,
                                                chFinalNet);
                                    }
                                    if (bhSecondRef != null && bhFinalNet != null) {
                                        ProfileCardPreview.paintBaraholkaStores(this, bhSCapRef, bhSecondRef, normCk, bhFinalNet);
                                    }
                                });
                    });
        }
    }

    private void bindPublicPreviewAvatar(ImageView iv) {
        if (iv == null) {
            return;
        }
        Uri local = AvatarPrefs.getUri(this);
        String srv = AvatarPrefs.getServerAvatarUrl(this);
        long stamp = AvatarPrefs.getAvatarStamp(this);
        // The preview uses a 256 px circle in RGB_565 to keep memory use low. The error icon
        // covers a failed load, and the fallback icon covers a null model.
        RequestOptions prevOpts =
                (RequestOptions)
                        ((RequestOptions)
                                        new RequestOptions()
                                                .format(DecodeFormat.PREFER_RGB_565)
                                                .dontAnimate()
                                                .override(256, 256)
                                                .circleCrop()
                                                .error(android.R.drawable.sym_def_app_icon))
                                .fallback(android.R.drawable.sym_def_app_icon);
        try {
            if (local != null) {
                Glide.with(this).load(local).apply(prevOpts).into(iv);
            } else if (!android.text.TextUtils.isEmpty(srv)) {
                String abs = LansarelApi.absoluteUrl(this, srv);
                // The server is asked for a copy no larger than 512 px, and Glide then scales it
                // down to 256 locally.
                String u =
                        LansarelApi.mediaUrlWithServerPreviewMax(abs, 512);
                RequestBuilder<Drawable> prev =
                        Glide.with(this)
                                .load(u)
                                .apply(prevOpts)
                                .signature(new ObjectKey("prev_" + stamp + "_" + srv));
                prev.into(iv);
            } else {
                Glide.with(this).clear(iv);
                iv.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        } catch (Throwable none) {
            iv.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }

    private void showAvatarSourceChooser() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.account_add_avatar)
            .setItems(
                new CharSequence[] {
                    getString(R.string.account_avatar_from_camera),
                    getString(R.string.account_avatar_from_file)
                },
                (d, which) -> {
                    // Index 0 matches the camera entry, the first item of the array above.
                    if (which == 0) {
                        startAvatarCamera();
                    } else if (pickAvatar != null) {
                        pickAvatar.launch(new String[] {"image/*"});
                    }
                })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    private void startAvatarCamera() {
        try {
            File dir = getCacheDir();
            // A timestamped name gives each capture its own file in the cache dir.
            File tmp = new File(dir, "avatar_cam_" + System.currentTimeMillis() + ".jpg");
            // This authority must match the FileProvider declared for the app, or getUriForFile
            // throws and the toast is shown.
            String auth = getPackageName() + ".fileprovider";
            // The URI is kept in a field so the capture result can refer to it after the camera
            // returns.
            avatarCameraUri = FileProvider.getUriForFile(this, auth, tmp);
            takeAvatarPicture.launch(avatarCameraUri);
        } catch (Exception ex) {
            Toast.makeText(
                this,
                ex.getMessage() != null ? ex.getMessage() : "camera",
                Toast.LENGTH_LONG
            )
                .show();
        }
    }

    private void onAvatarPicked(Uri uri) {
        if (uri == null) {
            return;
        }
        try {
            // This keeps read access to the picked document across restarts. URIs that cannot be
            // persisted throw, and that is ignored, so the URI is still saved and shown for now.
            getContentResolver()
                .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
        }
        AvatarPrefs.saveUri(this, uri);
        bindAvatarPreview();
        refreshPublicPreview();
    }

    /** Пока на телефоне нет URI — показываем аватар с сервера. */
    private void bindAvatarPreview() {
        Uri uri = AvatarPrefs.getUri(this);
        String srv = AvatarPrefs.getServerAvatarUrl(this);
        long stamp = AvatarPrefs.getAvatarStamp(this);
        // The NUL separators keep the three parts from running into each other. The key always
        // holds two NUL characters, so it never equals the initial empty string and the first call
        // always binds.
        String key =
                (uri != null ? uri.toString() : "") + "\0" + srv + "\0" + stamp;
        // Nothing has changed since the last bind, so this returns early and skips a fresh decode.
        // This keeps calls from onResume cheap.
        if (key.equals(lastAvatarPreviewBindKey)) {
            return;
        }
        lastAvatarPreviewBindKey = key;
        RequestOptions prevOpts =
                (RequestOptions)
                        ((RequestOptions)
                                        new RequestOptions()
                                                .format(DecodeFormat.PREFER_RGB_565)
                                                .dontAnimate()
                                                .override(640, 640)
                                                .circleCrop()
                                                .error(android.R.drawable.sym_def_app_icon))
                                .fallback(android.R.drawable.sym_def_app_icon);
        // A local URI takes priority over the server avatar.
        if (uri != null) {
            loadAvatarInto(ivAvatar, uri, null, null, prevOpts, android.R.drawable.sym_def_app_icon);
            loadAvatarInto(ivCardHeadAvatar, uri, null, null, prevOpts, android.R.drawable.sym_def_app_icon);
            return;
        }
        if (!android.text.TextUtils.isEmpty(srv)) {
            String abs = LansarelApi.absoluteUrl(this, srv);
            String u =
                    LansarelApi.mediaUrlWithServerPreviewMax(abs, 512);
            ObjectKey sig =
                    new ObjectKey("avatar_" + stamp + "_" + srv + "|srv512");
            loadAvatarInto(
                    ivAvatar,
                    null,
                    u,
                    sig,
                    prevOpts,
                    android.R.drawable.sym_def_app_icon);
            loadAvatarInto(
                    ivCardHeadAvatar,
                    null,
                    u,
                    sig,
                    prevOpts,
                    android.R.drawable.sym_def_app_icon);
            return;
        }
        clearAvatarInto(ivAvatar, android.R.drawable.sym_def_app_icon);
        clearAvatarInto(ivCardHeadAvatar, android.R.drawable.sym_def_app_icon);
    }

    private void loadAvatarInto(
            ImageView iv,
            Uri localUri,
            String remoteUrl,
            ObjectKey signature,
            RequestOptions opts,
            int errorRes) {
        // This tolerates views that are absent from the layout. If both the URI and the URL are
        // empty, the view keeps whatever image it had.
        if (iv == null) {
            return;
        }
        try {
            if (localUri != null) {
                Glide.with(this).load(localUri).apply(opts).into(iv);
            } else if (!android.text.TextUtils.isEmpty(remoteUrl)) {
                if (signature != null) {
                    RequestBuilder<Drawable> rb =
                            Glide.with(this).load(remoteUrl).apply(opts).signature(signature);
                    rb.into(iv);
                } else {
                    Glide.with(this).load(remoteUrl).apply(opts).into(iv);
                }
            }
        } catch (Throwable ignored) {
            iv.setImageResource(errorRes);
        }
    }

    private void clearAvatarInto(ImageView iv, int placeholderRes) {
        if (iv == null) {
            return;
        }
        try {
            // Clearing first cancels any pending load, so it cannot overwrite the placeholder set
            // below.
            Glide.with(this).clear(iv);
        } catch (Throwable ignored) {
        }
        iv.setImageResource(placeholderRes);
    }

    private void bindCardQr(boolean loggedIn) {
        if (accountCardQrBlock == null) {
            return;
        }
        // When logged out, both the QR block and the live block are hidden.
        if (!loggedIn) {
            accountCardQrBlock.setVisibility(View.GONE);
            if (accountCardLiveBlock != null) {
                accountCardLiveBlock.setVisibility(View.GONE);
            }
            return;
        }
        accountCardQrBlock.setVisibility(View.VISIBLE);
        String nm = "";
        if (etDisplayName != null) {
            nm = etDisplayName.getText().toString().trim();
        }
        // The card name falls back from the typed name to the saved name and then to the session
        // phone.
        if (TextUtils.isEmpty(nm)) {
            nm = ProfileDisplayNamePrefs.get(this);
        }
        if (TextUtils.isEmpty(nm)) {
            nm = SessionPrefs.getPhone(this);
        }
        if (tvCardHeadName != null) tvCardHeadName.setText(nm != null ? nm : "");

        String normalized = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
        String cardUrl = LansarelApi.cardPageUrl(this, normalized);
        // Without a card URL there is nothing to encode, so the QR and the live block are hidden.
        if (TextUtils.isEmpty(cardUrl)) {
            if (ivCardQr != null) ivCardQr.setVisibility(View.GONE);
            if (accountCardLiveBlock != null) accountCardLiveBlock.setVisibility(View.GONE);
            return;
        }
        if (tvCardQrUrl != null) tvCardQrUrl.setText(cardUrl);

        if (ivCardQr != null) {
            // A leading "+" is dropped before encoding. For example, "+79123456789" is sent as
            // p=79123456789.
            String phoneNoPlus = normalized.startsWith("+") ? normalized.substring(1) : normalized;
            String qrUrl =
                    LansarelApi.workingBase(this)
                            + "/api/v1/card/qr?p="
                            + Uri.encode(phoneNoPlus)
                            + "&t="
                            + System.currentTimeMillis();
            ivCardQr.setVisibility(View.VISIBLE);
            try {
                Glide.with(this).load(qrUrl).into(ivCardQr);
            } catch (Exception e) {
                ivCardQr.setVisibility(View.GONE);
            }
        }

        if (ivAppQr != null) {
            // The app QR gets the same per-bind timestamp, so it is refetched each time too.
            String appQrUrl = LansarelApi.workingBase(this) + "/api/v1/app-update/qr?t=" + System.currentTimeMillis();
            ivAppQr.setVisibility(View.VISIBLE);
            if (tvDownloadLansarelTitle != null) {
                tvDownloadLansarelTitle.setVisibility(View.VISIBLE);
            }
            if (tvAppQrHint != null) {
                tvAppQrHint.setVisibility(View.VISIBLE);
            }
            try {
                Glide.with(this).load(appQrUrl).into(ivAppQr);
            } catch (Exception e) {
                ivAppQr.setVisibility(View.GONE);
                if (tvDownloadLansarelTitle != null) tvDownloadLansarelTitle.setVisibility(View.GONE);
                if (tvAppQrHint != null) tvAppQrHint.setVisibility(View.GONE);
            }
        }

        bindCardLivePage(cardUrl);
    }

}
