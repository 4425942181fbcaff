package com.lansarel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity implements BaraholkaEditors.ProductMediaPicker {

    public static final String EXTRA_REFRESH_MAIN = "extra_refresh";

    private static final int REQ_POST_NOTIFICATIONS = 503;

    private EditText etPhone;
    private EditText etPin;
    private EditText etDisplayName;
    private EditText etLoginPhone;
    private EditText etLoginPin;
    private EditText etActivity;
    private EditText etCity;
    private ImageView ivAvatar;
    private ImageView ivAccountVcCover;
    private ImageView ivCardHeadAvatar;
    private TextView tvCardHeadName;
    private ImageView ivCardQr;
    private ImageView ivAppQr;
    private TextView tvCardQrUrl;
    private TextView tvAppQrHint;
    private TextView tvDownloadLansarelTitle;
    /** Блок «Моя визитка»: где QR, где живая веб-версия. */
    private View accountCardQrBlock;
    private View accountCardLiveBlock;
    private WebView accountCardLiveWeb;
    private boolean cardLiveWebOk;
    private int lastCardLiveHeightPx;
    private Uri avatarCameraUri;

    private ProfileMultiFieldHost multiPhones;
    private ProfileMultiFieldHost multiWhatsapp;
    private ProfileMultiFieldHost multiTelegram;
    private ProfileMultiFieldHost multiInstagram;
    private ProfileMultiFieldHost multiYoutube;
    private ProfileMultiFieldHost multiEmails;

    private TextView tvStatus;
    private TextView tvLoginStatus;
    private TextView tvPhoneTaken;
    private TextView tvNameTaken;
    private boolean phoneTakenNow;
    private boolean nameTakenNow;
    private Drawable bgPhoneOrig;
    private Drawable bgPinOrig;
    private Drawable bgNameOrig;
    private Drawable bgCityOrig;
    private final Handler profileCheckHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so frame extraction tasks run one at a time in submission order and never
     * on the UI thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String lastAvatarPreviewBindKey = "";
    private ActivityResultLauncher<String[]> pickAvatar;
    private ActivityResultLauncher<Uri> takeAvatarPicture;
    private ActivityResultLauncher<String[]> pickChannelCover;
    private ActivityResultLauncher<Intent> pickChannelVideo;
    private ActivityResultLauncher<String> pickBhPhotos;
    private ActivityResultLauncher<String> pickBhVideos;
    /** Галерея «Моя визитка»: фото / видео. */
    private ActivityResultLauncher<String> pickCardPhotos;
    private ActivityResultLauncher<String> pickCardVideos;
    private boolean cardMediaBusy;
    private boolean cardMediaLoaded;
    private int cardMediaReq;
    private boolean cardApkBusy;
    private Button btnAvatar;
    private Button accountUploadBtn;
    private ProgressBar accountUploadProgress;
    private TextView accountUploadProgressText;
    private AlertDialog accountUploadDialog;
    private ActivityResultLauncher<Intent> posterPickerLauncher;
    private BaraholkaCapture bhCapture;

    private String selectedChannelId;
    private byte[] pendingChannelPosterJpeg;
    private Uri pendingChannelVideoUri;
    private String pendingChannelVideoName;
    private String pendingChannelVideoTitle;
    private String pendingChannelVideoDesc;
    private TextView accountFileNameView;
    private ImageView accountPosterPreview;
    /** 0=idle, 2=poster for a replaced video, otherwise poster for a new video upload */
    private int accountPosterPickMode;
    /** Video picked to replace an existing one */
    private Uri accountReplaceUri;
    private String accountReplaceName;
    private boolean accountPickingReplace;
    private byte[] accountEditPosterJpeg;

    private String selectedStoreId;
    private final ArrayList<LansarelApi.VideoChannelListItem> myVcChannels = new ArrayList<>();
    private final ArrayList<LansarelApi.VideoChannelVideo> selectedVcVideos = new ArrayList<>();
    private final ArrayList<JSONObject> myBhStores = new ArrayList<>();
    private final ArrayList<JSONObject> selectedBhProducts = new ArrayList<>();
    private boolean creatingNewStore;
    private boolean creatingNewChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        ivAvatar = findViewById(R.id.iv_avatar);
        ivAccountVcCover = findViewById(R.id.iv_account_vc_cover);
        ivCardHeadAvatar = findViewById(R.id.account_card_head_avatar);
        ivCardQr = findViewById(R.id.account_card_qr);
        ivAppQr = findViewById(R.id.account_app_qr);
        tvCardHeadName = findViewById(R.id.account_card_head_name);
        tvCardQrUrl = findViewById(R.id.account_card_qr_url);
        tvAppQrHint = findViewById(R.id.account_app_qr_hint);
        tvDownloadLansarelTitle = findViewById(R.id.account_download_lansarel_title);
        accountCardQrBlock = findViewById(R.id.account_card_qr_block);
        accountCardLiveBlock = findViewById(R.id.account_card_live_block);
        accountCardLiveWeb = findViewById(R.id.account_card_live_web);
        setupCardLiveWeb();
        View btnMyCard = findViewById(R.id.btn_account_my_ecard);
        if (btnMyCard != null) {
            btnMyCard.setOnClickListener(v -> openMyElectronicCard());
        }
        View btnCardStats = findViewById(R.id.btn_ecard_stats);
        if (btnCardStats != null) {
            btnCardStats.setOnClickListener(v -> startActivity(new Intent(AccountActivity.this, CardStatsActivity.class)));
        }
        View btnCardForward = findViewById(R.id.btn_ecard_forward);
        if (btnCardForward != null) {
            btnCardForward.setOnClickListener(v -> shareMyElectronicCard());
        }
        View btnScrollPlay = findViewById(R.id.btn_ecard_scroll_play);
        if (btnScrollPlay != null) {
            btnScrollPlay.setOnClickListener(v -> playMyEcardScroll());
        }
        View btnVisits = findViewById(R.id.btn_account_ext_visits);
        if (btnVisits != null) {
            btnVisits.setOnClickListener(v -> startActivity(new Intent(AccountActivity.this, ExtVisitsActivity.class)));
        }
        View btnClientStatuses = findViewById(R.id.btn_account_client_statuses);
        if (btnClientStatuses != null) {
            // The same ExtVisitsActivity serves several pages, chosen by the "page" extra;
            // "title_res" supplies the title string resource.
            btnClientStatuses.setOnClickListener(v -> startActivity(new Intent(AccountActivity.this, ExtVisitsActivity.class)
                    .putExtra("page", "client-statuses.html")
                    .putExtra("title_res", R.string.account_client_statuses)));
        }
        View btnClientErrors = findViewById(R.id.btn_account_client_errors);
        if (btnClientErrors != null) {
            btnClientErrors.setOnClickListener(v -> startActivity(new Intent(AccountActivity.this, ExtVisitsActivity.class)
                    .putExtra("page", "client-errors.html")
                    .putExtra("title_res", R.string.account_client_errors)));
        }
        View btnCal = findViewById(R.id.btn_account_calendar);
        if (btnCal != null) {
            // Календарь в приложении не показывается.
            btnCal.setVisibility(View.GONE);
        }
        btnAvatar = findViewById(R.id.btn_avatar);
        // Every launcher is registered here in onCreate, as AndroidX requires, before the activity
        // is started. Moving these into a click handler would throw at runtime.
        pickAvatar = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                this::onAvatarPicked
        );
        takeAvatarPicture = registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                ok -> {
                    // TakePicture reports a Boolean that may be null, hence Boolean.TRUE.equals.
                    // avatarCameraUri must be set to the output target before the launcher runs.
                    if (Boolean.TRUE.equals(ok) && avatarCameraUri != null) {
                        onAvatarPicked(avatarCameraUri);
                    }
                }
        );
        pickBhPhotos = registerForActivityResult(
                new ActivityResultContracts.GetMultipleContents(),
                uris -> BaraholkaEditors.onPhotosPicked(AccountActivity.this, uris, BaraholkaEditors.pendingMainPhotoPick)
        );
        pickBhVideos = registerForActivityResult(
                new ActivityResultContracts.GetMultipleContents(),
                uris -> BaraholkaEditors.onVideosPicked(AccountActivity.this, uris)
        );
        // Photo and video card pickers share one upload handler; only the MIME filter passed to
        // launch differs.
        pickCardPhotos = registerForActivityResult(
                new ActivityResultContracts.GetMultipleContents(),
                AccountActivity.this::uploadCardMediaUris
        );
        pickCardVideos = registerForActivityResult(
                new ActivityResultContracts.GetMultipleContents(),
                AccountActivity.this::uploadCardMediaUris
        );
        View btnCardAddPhoto = findViewById(R.id.account_card_media_add_photo);
        if (btnCardAddPhoto != null) {
            btnCardAddPhoto.setOnClickListener(v -> {
                // Without a session token the picker is never opened; a toast is shown instead.
                if (TextUtils.isEmpty(SessionPrefs.getToken(AccountActivity.this))) {
                    Toast.makeText(AccountActivity.this, R.string.account_card_media_need_login, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (pickCardPhotos != null) pickCardPhotos.launch("image/*");
            });
        }
        View btnCardAddVideo = findViewById(R.id.account_card_media_add_video);
        if (btnCardAddVideo != null) {
            btnCardAddVideo.setOnClickListener(v -> {
                if (TextUtils.isEmpty(SessionPrefs.getToken(AccountActivity.this))) {
                    Toast.makeText(AccountActivity.this, R.string.account_card_media_need_login, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (pickCardVideos != null) pickCardVideos.launch("video/*");
            });
        }
        bhCapture = new BaraholkaCapture(this);
        pickChannelCover = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> {
                    if (uri == null) return;
                    try {
                        // A persistable grant keeps read access past this result. If it is
                        // refused, the upload still goes ahead with the temporary grant.
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception ignored) {
                    }
                    uploadChannelCover(uri);
                }
        );
        pickChannelVideo = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick leaves all pending video state as it was.
                    if (result.getResultCode() != RESULT_OK) return;
                    Uri u = VideoFileChooser.uriFromResult(result.getData());
                    if (u != null) VideoFileChooser.takeReadPermission(this, u, result.getData());
                    // Any successful result replaces the pending video, and the poster is cleared
                    // even when no URI comes back, so an empty pick drops the earlier pending
                    // upload.
                    pendingChannelVideoUri = u;
                    pendingChannelVideoName = u != null ? queryDisplayName(u) : null;
                    pendingChannelPosterJpeg = null;
                    /* Picked to replace an existing video: keep the file apart
                     * from a new upload and preview its first frame. */
                    if (u != null && accountPickingReplace) {
                        accountPickingReplace = false;
                        accountReplaceUri = u;
                        accountReplaceName = pendingChannelVideoName;
                        pendingChannelVideoUri = null;
                        pendingChannelVideoName = null;
                        // Frame extraction runs on the single-thread executor, and the views are
                        // touched again only inside runOnUiThread. A null frame still overwrites
                        // accountEditPosterJpeg but leaves the preview unchanged.
                        io.execute(() -> {
                            byte[] poster = VideoPosterPickerActivity.extractFrameJpeg(this, u, 0);
                            runOnUiThread(() -> {
                                accountEditPosterJpeg = poster;
                                if (accountFileNameView != null) {
                                    accountFileNameView.setVisibility(View.VISIBLE);
                                    // Falls back to "video.mp4" when queryDisplayName returns
                                    // null.
                                    accountFileNameView.setText(accountReplaceName != null ? accountReplaceName : "video.mp4");
                                }
                                if (accountPosterPreview != null && poster != null) {
                                    accountPosterPreview.setVisibility(View.VISIBLE);
                                    Glide.with(this).load(poster).into(accountPosterPreview);
                                }
                            });
                        });
                        return;
                    }
                    if (u != null) {
                        // Кадр извлекается не в UI-потоке.
                        io.execute(() -> {
                            byte[] poster = VideoPosterPickerActivity.extractFrameJpeg(this, u, 0);
                            runOnUiThread(() -> {
                                pendingChannelPosterJpeg = poster;
                                if (accountFileNameView != null) {
                                    accountFileNameView.setVisibility(View.VISIBLE);
                                    accountFileNameView.setText(pendingChannelVideoName != null ? pendingChannelVideoName : "video.mp4");
                                }
                                if (accountPosterPreview != null && poster != null) {
                                    accountPosterPreview.setVisibility(View.VISIBLE);
                                    Glide.with(this).load(poster).into(accountPosterPreview);
                                }
                            });
                        });
                    }
                }
        );
        /* Poster frame picked in VideoPosterPickerActivity. Result JPEG bytes
         * go either to the replaced video or to the new-video flow,
         * depending on accountPosterPickMode. */
        posterPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled or empty result resets the mode, so a later poster result can't
                    // be sent to the wrong flow.
                    if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                        accountPosterPickMode = 0;
                        return;
                    }
                    byte[] poster = VideoPosterPickerActivity.readPosterResult(result.getData());
                    if (poster == null || poster.length == 0) {
                        Toast.makeText(this, R.string.video_poster_picker_error, Toast.LENGTH_SHORT).show();
                        accountPosterPickMode = 0;
                        return;
                    }
                    // Only mode 2 routes to the replaced video; 0 and any other value go to the
                    // new-video poster.
                    if (accountPosterPickMode == 2) {
                        accountEditPosterJpeg = poster;
                    } else {
                        pendingChannelPosterJpeg = poster;
                    }
                    if (accountPosterPreview != null) {
                        accountPosterPreview.setVisibility(View.VISIBLE);
                        Glide.with(this).load(poster).into(accountPosterPreview);
                    }
                    // The mode lasts for one result only.
                    accountPosterPickMode = 0;
                }
        );
        bindAvatarPreview();
        etPhone = findViewById(R.id.et_phone);
        etPin = findViewById(R.id.et_pin);
        etLoginPhone = findViewById(R.id.et_login_phone);
        etLoginPin = findViewById(R.id.et_login_pin);
        etDisplayName = findViewById(R.id.et_display_name);
        etActivity = findViewById(R.id.et_activity);
        etCity = findViewById(R.id.et_city);
        EditText etComment = findViewById(R.id.et_comment);
        EditText etWebsite = findViewById(R.id.et_website);
        tvStatus = findViewById(R.id.tv_status);
        tvLoginStatus = findViewById(R.id.tv_login_status);
        tvPhoneTaken = findViewById(R.id.tv_phone_taken);
        tvNameTaken = findViewById(R.id.tv_name_taken);
        // Backgrounds are captured before bindAccountDupWatchers runs, so they hold the layout's
        // own drawables.
        if (etPhone != null) bgPhoneOrig = etPhone.getBackground();
        if (etPin != null) bgPinOrig = etPin.getBackground();
        if (etDisplayName != null) bgNameOrig = etDisplayName.getBackground();
        if (etCity != null) bgCityOrig = etCity.getBackground();
        bindAccountDupWatchers();

        String phone = SessionPrefs.getPhone(this);
        // A blank session phone falls back to the last phone entered. Both phone fields get the
        // same value.
        if (phone == null || phone.trim().isEmpty()) {
            phone = LastPhonePrefs.get(this);
        }
        if (phone != null) {
            // etPhone and etPin are dereferenced without null checks, so the layout must contain
            // them.
            etPhone.setText(phone);
            if (etLoginPhone != null) etLoginPhone.setText(phone);
        }
        String pin = AuthPrefs.getPin(this);
        if (pin != null) etPin.setText(pin);
        if (etDisplayName != null) etDisplayName.setText(ProfileDisplayNamePrefs.get(this));
        if (etActivity != null) etActivity.setText(ProfileDetailsPrefs.getActivity(this));
        if (etCity != null) etCity.setText(ProfileDetailsPrefs.getCity(this));
        if (etComment != null) etComment.setText(ProfileDetailsPrefs.getComment(this));
        if (etWebsite != null) {
            etWebsite.setText(ProfileDetailsPrefs.getWebsite(this));
            View btnWebLink = findViewById(R.id.btn_open_website);
            // The URL is read from the field at click time, so edits made after binding are used.
            // A null text becomes "".
            Runnable openWeb = () -> ProfileLinkHelper.open(
                    AccountActivity.this,
                    ProfileLinkHelper.Kind.WEBSITE,
                    etWebsite.getText() != null ? etWebsite.getText().toString() : ""
            );
            if (btnWebLink != null) btnWebLink.setOnClickListener(v -> openWeb.run());
            // Returning true consumes the long press, so the text field's own long-press action
            // does not run.
            etWebsite.setOnLongClickListener(v -> {
                openWeb.run();
                return true;
            });
        }

        LinearLayout multiHost = findViewById(R.id.account_multi_fields_host);
        if (multiHost != null) {
            multiPhones = new ProfileMultiFieldHost(this, multiHost,
                    getString(R.string.account_extra_phones_label), getString(R.string.account_extra_phones_label),
                    ProfileMultiFieldHost.phoneInput(), ProfileLinkHelper.Kind.PHONE);
            multiWhatsapp = new ProfileMultiFieldHost(this, multiHost,
                    getString(R.string.account_whatsapp_label), getString(R.string.account_whatsapp_label),
                    ProfileMultiFieldHost.phoneInput(), ProfileLinkHelper.Kind.WHATSAPP);
            multiTelegram = new ProfileMultiFieldHost(this, multiHost,
                    getString(R.string.account_telegram_label), getString(R.string.account_telegram_hint),
                    ProfileMultiFieldHost.textInput(), ProfileLinkHelper.Kind.TELEGRAM);
            multiInstagram = new ProfileMultiFieldHost(this, multiHost,
                    getString(R.string.account_instagram_label), getString(R.string.account_instagram_label),
                    ProfileMultiFieldHost.textInput(), ProfileLinkHelper.Kind.INSTAGRAM);
            multiYoutube = new ProfileMultiFieldHost(this, multiHost,
                    getString(R.string.account_youtube_label), getString(R.string.account_youtube_label),
                    ProfileMultiFieldHost.uriInput(), ProfileLinkHelper.Kind.YOUTUBE);
            multiEmails = new ProfileMultiFieldHost(this, multiHost,
                    getString(R.string.account_emails_label), getString(R.string.account_emails_label),
                    ProfileMultiFieldHost.emailInput(), ProfileLinkHelper.Kind.EMAIL);
            applyMultiFieldsFromPrefs();
        }

        // btn_login, btn_logout and btn_avatar are used without null checks and must exist in the
        // layout.
        findViewById(R.id.btn_login).setOnClickListener(this::startAccountLogin);
        final View btnSaveProfile = findViewById(R.id.btn_save_profile_details);
        if (btnSaveProfile != null) {
            btnSaveProfile.setOnClickListener(this::saveAllAccountFields);
        }
        final View btnContacts = findViewById(R.id.btn_account_contacts);
        if (btnContacts != null) {
            btnContacts.setOnClickListener(v -> finish());
        }
        bindAccountVideoChannelUi(tvStatus);
        bindAccountBaraholkaUi(tvStatus);
        findViewById(R.id.btn_logout).setOnClickListener(v -> performLogout(true));
        final View btnSwitchAccount = findViewById(R.id.btn_switch_account);
        if (btnSwitchAccount != null) {
            btnSwitchAccount.setOnClickListener(v -> performLogout(false));
        }
        // This is the same view as btnAvatar; its click opens the source chooser rather than a
        // picker directly.
        findViewById(R.id.btn_avatar).setOnClickListener(v -> showAvatarSourceChooser());

        // Настройки отображения — только для админа.
        final LinearLayout adminPrefs = findViewById(R.id.admin_extra_prefs);
        final SwitchCompat switchFullPhones = findViewById(R.id.switch_full_phones_list);
        // adminPrefs and switchFullPhones are touched only for admins, so a layout without them
        // works for other users. For non-admins, visibility stays as the layout sets it.
        if (SessionPrefs.isAdmin(this)) {
            adminPrefs.setVisibility(View.VISIBLE);
            switchFullPhones.setChecked(DisplayPrefs.showFullPhonesInContactList(this));
            switchFullPhones.setOnCheckedChangeListener((buttonView, isChecked) ->
                    DisplayPrefs.setShowFullPhonesInContactList(this, isChecked));
        }

        // Runs last, after every view and launcher has been bound.
        refreshLoggedInAccountControls();
    }

    /**
     * Each host may be null when the layout has no multi-field container; missing hosts are
     * skipped.
     */
    private void applyMultiFieldsFromPrefs() {
        if (multiPhones != null) multiPhones.setValues(ProfileDetailsPrefs.getPhones(this));
        if (multiWhatsapp != null) multiWhatsapp.setValues(ProfileDetailsPrefs.getWhatsapp(this));
        if (multiTelegram != null) multiTelegram.setValues(ProfileDetailsPrefs.getTelegram(this));
        if (multiInstagram != null) multiInstagram.setValues(ProfileDetailsPrefs.getInstagram(this));
        if (multiYoutube != null) multiYoutube.setValues(ProfileDetailsPrefs.getYoutube(this));
        if (multiEmails != null) multiEmails.setValues(ProfileDetailsPrefs.getEmails(this));
    }

}
