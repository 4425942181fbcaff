/*
 * Runs the account screen: phone-and-PIN sign-in or account creation, profile editing synced with
 * the server, the avatar, the electronic card (QR images, a live WebView copy and a photo/video
 * gallery), up to five video channels with their videos, and up to ten baraholka stores with their
 * products. Whether the user is signed in is decided everywhere by a non-empty SessionPrefs token,
 * and refreshLoggedInAccountControls re-applies that state on create and on every resume. Network
 * and decode work is queued on the single-thread executor io, so jobs run one after another in
 * submission order, and results come back through runOnUiThread or the main-looper
 * profileCheckHandler. All activity-result launchers are registered in onCreate. Dialog views and
 * pending picks live in shared fields: a picker callback and the open video dialog work through
 * them, and dismissing the dialog clears them.
 */
package com.lansarel.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login and account management: phone + PIN, profile sync with the server.
 */
public class AccountActivity extends AppCompatActivity implements BaraholkaEditors.ProductMediaPicker {

    public static final String EXTRA_REFRESH_MAIN = "extra_refresh";

    /**
     * Permission request code for POST_NOTIFICATIONS; tryStartNotifierAfterLogin and
     * onRequestPermissionsResult use the literal 503, which equals this value, so the request and
     * the check must change together.
     */
    private static final int REQ_POST_NOTIFICATIONS = 503;

    /**
     * There are two phone/PIN pairs: etPhone and etPin belong to the create-account form, and
     * etLoginPhone and etLoginPin belong to the existing-account block. startAccountLogin picks a
     * pair by the id of the clicked button and falls back to the create form when a login field is
     * missing.
     */
    private EditText etPhone;
    private EditText etPin;
    private EditText etDisplayName;
    private EditText etLoginPhone;
    private EditText etLoginPin;
    /** Сфера деятельности профиля */
    private EditText etActivity;
    private EditText etCity;
    /**
     * ivAvatar and ivCardHeadAvatar always get the same picture, because bindAvatarPreview loads
     * both from one source with one set of options.
     */
    private ImageView ivAvatar;
    private ImageView ivAccountVcCover;
    private ImageView ivCardHeadAvatar;
    private TextView tvCardHeadName;
    private ImageView ivCardQr;
    /** QR установки Lansarel, под визиткой клиента */
    private ImageView ivAppQr;
    private TextView tvCardQrUrl;
    private TextView tvAppQrHint;
    private TextView tvDownloadLansarelTitle;
    /** Блок «Моя визитка»: где QR, где живая веб-версия. */
    private View accountCardQrBlock;
    /**
     * These fields hold the live WebView copy of the card. cardLiveWebOk becomes true only after
     * setupCardLiveWeb finishes without throwing, and disableCardLiveWeb sets it back to false.
     * Every WebView call checks it, because disableCardLiveWeb also sets accountCardLiveWeb to
     * null.
     */
    private View accountCardLiveBlock;
    private WebView accountCardLiveWeb;
    private boolean cardLiveWebOk;
    /**
     * Last height in physical pixels applied to the card WebView. A new report that differs from
     * it by less than 12px is ignored. bindCardLivePage resets it to 0 before loading a different
     * URL, so the first height of a new page is always applied.
     */
    private int lastCardLiveHeightPx;
    /**
     * The camera output URI is written to the saved instance state, and onCreate reads it back
     * before the launchers are registered. If the activity is recreated while the camera is open,
     * the TakePicture result can still find the file.
     */
    private static final String STATE_AVATAR_CAMERA_URI = "lansarel_avatar_camera_uri";
    private Uri avatarCameraUri;

    /**
     * Built only when the layout has account_multi_fields_host. Otherwise these stay null, so
     * every reader null-checks them and either skips the field or falls back to
     * ProfileDetailsPrefs.
     */
    private ProfileMultiFieldHost multiPhones;
    private ProfileMultiFieldHost multiWhatsapp;
    private ProfileMultiFieldHost multiTelegram;
    private ProfileMultiFieldHost multiInstagram;
    private ProfileMultiFieldHost multiYoutube;
    private ProfileMultiFieldHost multiEmails;

    private TextView tvStatus;
    private TextView tvLoginStatus;
    /**
     * The two taken flags are set only by runAccountProfileCheck from the server reply, and set to
     * true by a display_name_taken save error. applyAccountRequiredHighlights turns them into the
     * red field backgrounds and the visible warning texts.
     */
    private TextView tvPhoneTaken;
    private TextView tvNameTaken;
    private boolean phoneTakenNow;
    private boolean nameTakenNow;
    /**
     * The original field backgrounds, captured in onCreate before any highlight is applied.
     * applyAccountFieldBg puts them back once a field is neither required nor taken.
     */
    private Drawable bgPhoneOrig;
    private Drawable bgPinOrig;
    private Drawable bgNameOrig;
    private Drawable bgCityOrig;
    /**
     * A main-thread handler with several uses: the debounced profile check, the stats badge
     * result, the APK download results, the JavaScript height bridge and the delayed WebView
     * measurements. onDestroy removes everything it still has pending.
     */
    private final Handler profileCheckHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks in scheduleAccountProfileCheck can cancel the check
     * that is already waiting; this is what makes the debounce work.
     */
    private final Runnable accountProfileCheckRunnable = this::runAccountProfileCheck;

    /**
     * One background thread for every network call, frame extraction and image compression on this
     * screen. A long video upload therefore delays later fetches, such as the stats count or the
     * channel list, until it finishes.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /** Ключ последней привязки аватара — не перегружать decode при каждом onResume. */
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
    /**
     * True while uploadCardMediaUris is running. loadCardMedia is skipped while it is set, and a
     * load result that arrives during an upload is dropped, so a fetched list cannot overwrite the
     * list returned by the upload.
     */
    private boolean cardMediaBusy = false;
    
    /**
     * Set to true whenever a card media list has been rendered, and set back to false when the
     * user is signed out.
     */
    private boolean cardMediaLoaded = false;

    
    /**
     * Card media request counter. Each load or upload takes the next number, and its result is
     * applied only if that number is still current. Example: load #3 is in flight, the user
     * uploads (#4), then load #3 returns; because 3 != 4, it is discarded.
     */
    private int cardMediaReq = 0;
    /**
     * Allows only one APK download at a time. It is set before the download starts and cleared on
     * the main thread when the download either succeeds or fails.
     */
    private boolean cardApkBusy;
    /**
     * accountUploadBtn and the two progress views point to the views of whichever video dialog is
     * open. Both dialogs set them when shown and set them to null when dismissed, so code that
     * runs later must null-check them.
     */
    private Button btnAvatar;
    private Button accountUploadBtn;
    private ProgressBar accountUploadProgress;
    private TextView accountUploadProgressText;

    // ── Диалог загрузки видео (как Add VC from chat) ──
    private AlertDialog accountUploadDialog;
    /**
     * Gets the frame chosen in VideoPosterPickerActivity. accountPosterPickMode, set just before
     * launch, decides which flow receives the bytes.
     */
    private ActivityResultLauncher<Intent> posterPickerLauncher;
    private BaraholkaCapture bhCapture;

    /**
     * Always stored in the form LansarelApi.normalizeChannelId returns, so comparisons with list
     * items work. It is null while no channel is selected or while a new channel is being created.
     */
    private String selectedChannelId;
    /** JPEG постера, извлечённый локально или выбранный вручную. */
    private byte[] pendingChannelPosterJpeg;

    /** Мастер «добавить видео» в канал: URI выбранного файла. */
    private Uri pendingChannelVideoUri;
    private String pendingChannelVideoName;
    private String pendingChannelVideoTitle;
    private String pendingChannelVideoDesc;
    /**
     * Dialog views shared with the pickChannelVideo and posterPickerLauncher callbacks. They are
     * null when no dialog is open, and the callbacks then only update the pending fields.
     */
    private TextView accountFileNameView;
    private ImageView accountPosterPreview;
    /** 0=idle, 2=poster for a replaced video, otherwise poster for a new video upload */
    private int accountPosterPickMode;
    /** Video picked to replace an existing one */
    private Uri accountReplaceUri;
    private String accountReplaceName;
    private boolean accountPickingReplace;
    private byte[] accountEditPosterJpeg;

    /**
     * The baraholka store currently selected. When a store has no id of its own, the literal
     * "default" stands in for it, both here and in every JSON lookup.
     */
    private String selectedStoreId;

    // ── Мои видеоканалы (до 5) ───────────────────────────────────────────
    private final ArrayList<LansarelApi.VideoChannelListItem> myVcChannels = new ArrayList<>();
    /**
     * Caches of server lists. myVcChannels drives the five-channel limit, the channel rows and the
     * phoneKey lookup after an upload. myBhStores drives the ten-store limit, the store rows and
     * the public preview. The selected* lists hold the contents of the channel or store currently
     * open.
     */
    private final ArrayList<LansarelApi.VideoChannelVideo> selectedVcVideos = new ArrayList<>();
    private final ArrayList<JSONObject> myBhStores = new ArrayList<>();
    private final ArrayList<JSONObject> selectedBhProducts = new ArrayList<>();
    /**
     * Creation modes. While one is true, list refreshes leave the blank form in place and no list
     * row is drawn as selected. Selecting an item or saving successfully clears it.
     */
    private boolean creatingNewStore;
    private boolean creatingNewChannel;

    /**
     * Builds the screen. It restores the camera URI, finds the views, registers every result
     * launcher, fills the forms from local prefs, wires the buttons, and finally applies the
     * signed-in or signed-out layout. Launchers have to be registered here, during creation, for
     * the Activity Result API to accept them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            avatarCameraUri = savedInstanceState.getParcelable(STATE_AVATAR_CAMERA_URI);
        }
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
        // The WebView is configured once, before anything can load a page into it. If setup fails,
        // the live card block simply stays hidden.
        setupCardLiveWeb();
        // Each optional button is wired only if the layout contains it, so the screen still builds
        // when one of them is absent.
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
            // The same WebView activity serves three admin pages. The "page" extra chooses the
            // HTML file and "title_res" chooses the title, and with no extra it opens its default
            // page.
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
        pickAvatar = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                this::onAvatarPicked
        );
        // TakePicture returns a Boolean. The picture becomes the avatar only when the result is
        // true and a target URI was remembered. A cancelled capture leaves the existing avatar
        // alone.
        takeAvatarPicture = registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                ok -> {
                    if (Boolean.TRUE.equals(ok) && avatarCameraUri != null) {
                        onAvatarPicked(avatarCameraUri);
                    }
                }
        );
        // BaraholkaEditors.pendingMainPhotoPick is read when the result arrives.
        // pickBhProductPhotos sets it just before launching, which is how the result knows whether
        // it is the main photo.
        pickBhPhotos = registerForActivityResult(
                new ActivityResultContracts.GetMultipleContents(),
                uris -> BaraholkaEditors.onPhotosPicked(AccountActivity.this, uris, BaraholkaEditors.pendingMainPhotoPick)
        );
        pickBhVideos = registerForActivityResult(
                new ActivityResultContracts.GetMultipleContents(),
                uris -> BaraholkaEditors.onVideosPicked(AccountActivity.this, uris)
        );
        // Both gallery pickers send their results to the same upload routine. Photos and videos
        // differ only in the MIME filter given at launch; the server works out the kind of each
        // file.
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
                // Signed-out users get a toast and no picker at all. Otherwise they could pick
                // files that then fail to upload with no session token.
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
                    // The cover picker asks for a persistable read grant, but the upload runs
                    // right away, so if the grant is refused the temporary grant is enough and the
                    // exception is ignored.
                    try {
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception ignored) {
                    }
                    uploadChannelCover(uri);
                }
        );
        pickChannelVideo = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled chooser changes nothing. A successful one resets the pending
                    // name and poster, so a poster from an earlier file is never sent with a newly
                    // picked video.
                    if (result.getResultCode() != RESULT_OK) return;
                    Uri u = VideoFileChooser.uriFromResult(result.getData());
                    if (u != null) VideoFileChooser.takeReadPermission(this, u, result.getData());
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
                        // Frame extraction runs on io. The returned frame becomes the default
                        // poster for the replacement, and the dialog views are updated only if
                        // they still exist.
                        io.execute(() -> {
                            byte[] poster = VideoPosterPickerActivity.extractFrameJpeg(this, u, 0);
                            runOnUiThread(() -> {
                                accountEditPosterJpeg = poster;
                                if (accountFileNameView != null) {
                                    accountFileNameView.setVisibility(View.VISIBLE);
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
                    // For a new video, the first frame becomes pendingChannelPosterJpeg. The
                    // preview appears only when a frame was actually extracted.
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
                    // A cancelled or empty result resets the mode to idle, so the next pick starts
                    // clean.
                    if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                        accountPosterPickMode = 0;
                        return;
                    }
                    byte[] poster = VideoPosterPickerActivity.readPosterResult(result.getData());
                    // An empty byte array counts as a failure as well, so neither flow is ever
                    // handed a zero-length poster.
                    if (poster == null || poster.length == 0) {
                        Toast.makeText(this, R.string.video_poster_picker_error, Toast.LENGTH_SHORT).show();
                        accountPosterPickMode = 0;
                        return;
                    }
                    // Mode 2 belongs to the edit dialog. Every other mode, including the 1 set by
                    // the add-video dialog, sends the frame to the new-upload flow.
                    if (accountPosterPickMode == 2) {
                        accountEditPosterJpeg = poster;
                    } else {
                        pendingChannelPosterJpeg = poster;
                    }
                    if (accountPosterPreview != null) {
                        accountPosterPreview.setVisibility(View.VISIBLE);
                        Glide.with(this).load(poster).into(accountPosterPreview);
                    }
                    // The mode is reset only after the bytes have been stored and previewed, so
                    // the routing decision above always sees the mode that was set at launch.
                    accountPosterPickMode = 0;
                }
        );
        // Called before the text fields are looked up; it only needs the two avatar ImageViews
        // found earlier.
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
        // The backgrounds must be saved before bindAccountDupWatchers, because it schedules the
        // first check, and that check can replace them with highlight drawables.
        if (etPhone != null) bgPhoneOrig = etPhone.getBackground();
        if (etPin != null) bgPinOrig = etPin.getBackground();
        if (etDisplayName != null) bgNameOrig = etDisplayName.getBackground();
        if (etCity != null) bgCityOrig = etCity.getBackground();
        bindAccountDupWatchers();

        // The phone comes first from the session and then from the last phone typed in, and it
        // fills both the create and the login field. Example: a signed-out user who typed a number
        // before sees it again in both forms.
        String phone = SessionPrefs.getPhone(this);
        if (phone == null || phone.trim().isEmpty()) {
            phone = LastPhonePrefs.get(this);
        }
        if (phone != null) {
            etPhone.setText(phone);
            if (etLoginPhone != null) etLoginPhone.setText(phone);
        }
        // The stored PIN goes into the create form only; the login PIN field stays empty.
        String pin = AuthPrefs.getPin(this);
        if (pin != null) etPin.setText(pin);
        if (etDisplayName != null) etDisplayName.setText(ProfileDisplayNamePrefs.get(this));
        if (etActivity != null) etActivity.setText(ProfileDetailsPrefs.getActivity(this));
        if (etCity != null) etCity.setText(ProfileDetailsPrefs.getCity(this));
        if (etComment != null) etComment.setText(ProfileDetailsPrefs.getComment(this));
        if (etWebsite != null) {
            etWebsite.setText(ProfileDetailsPrefs.getWebsite(this));
            View btnWebLink = findViewById(R.id.btn_open_website);
            // The website text is read when the link is opened, not when the listener is set, so
            // edits that are not yet saved are opened. A long press on the field does the same as
            // the button.
            Runnable openWeb = () -> ProfileLinkHelper.open(
                    AccountActivity.this,
                    ProfileLinkHelper.Kind.WEBSITE,
                    etWebsite.getText() != null ? etWebsite.getText().toString() : ""
            );
            if (btnWebLink != null) btnWebLink.setOnClickListener(v -> openWeb.run());
            etWebsite.setOnLongClickListener(v -> {
                openWeb.run();
                return true;
            });
        }

        LinearLayout multiHost = findViewById(R.id.account_multi_fields_host);
        if (multiHost != null) {
            // The six multi-value editors share one host, each with a label, a hint, an input type
            // and the link kind used to open its values.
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
            // Runs only when all six editors have been built, so they are filled from the same
            // snapshot of prefs.
            applyMultiFieldsFromPrefs();
        }

        // The login button passes itself as the view. startAccountLogin checks that id to choose
        // the login-tab fields and status text.
        findViewById(R.id.btn_login).setOnClickListener(this::startAccountLogin);
        final View btnSaveProfile = findViewById(R.id.btn_save_profile_details);
        if (btnSaveProfile != null) {
            // Without a session token, saving turns into a login or create attempt; see
            // saveAllAccountFields.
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
        findViewById(R.id.btn_avatar).setOnClickListener(v -> showAvatarSourceChooser());

        // Настройки отображения — только для админа.
        final LinearLayout adminPrefs = findViewById(R.id.admin_extra_prefs);
        final SwitchCompat switchFullPhones = findViewById(R.id.switch_full_phones_list);
        // The switch is wired only for admins. refreshLoggedInAccountControls later sets the
        // block's visibility again on every call, including every resume.
        if (SessionPrefs.isAdmin(this)) {
            adminPrefs.setVisibility(View.VISIBLE);
            switchFullPhones.setChecked(DisplayPrefs.showFullPhonesInContactList(this));
            switchFullPhones.setOnCheckedChangeListener((buttonView, isChecked) ->
                    DisplayPrefs.setShowFullPhonesInContactList(this, isChecked));
        }

        refreshLoggedInAccountControls();
    }

    /**
     * Copies each saved list into its editor, replacing whatever the editor held; editors that
     * were not built are skipped.
     */
    private void applyMultiFieldsFromPrefs() {
        if (multiPhones != null) multiPhones.setValues(ProfileDetailsPrefs.getPhones(this));
        if (multiWhatsapp != null) multiWhatsapp.setValues(ProfileDetailsPrefs.getWhatsapp(this));
        if (multiTelegram != null) multiTelegram.setValues(ProfileDetailsPrefs.getTelegram(this));
        if (multiInstagram != null) multiInstagram.setValues(ProfileDetailsPrefs.getInstagram(this));
        if (multiYoutube != null) multiYoutube.setValues(ProfileDetailsPrefs.getYoutube(this));
        if (multiEmails != null) multiEmails.setValues(ProfileDetailsPrefs.getEmails(this));
    }

    /**
     * Signs the user out. The push token is unregistered first, and only when that finishes is
     * local state cleared on the UI thread. With finishAfter true the screen closes with
     * RESULT_OK; with false it stays open as a blank form ready for a different account.
     */
    private void performLogout(boolean finishAfter) {
        // The completion callback is wrapped in runOnUiThread because it may arrive on another
        // thread, and the code after it touches views.
        LansarelFcmHelper.unregisterFromServerThenDeleteToken(this, () -> runOnUiThread(() -> {
            // Background delivery is stopped and caches are cleared before the session prefs are
            // cleared, so nothing keeps working with the old account's token.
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
                // In switch mode every form field is emptied and re-enabled, focus moves to the
                // login phone, and the visibility logic runs again for the signed-out state.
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
                // Clearing the bind key makes the next bindAvatarPreview reload from the now-empty
                // avatar prefs instead of returning early.
                lastAvatarPreviewBindKey = "";
                bindAvatarPreview();
                refreshAccountVideoChannelUi();
                refreshLoggedInAccountControls();
                Toast.makeText(this, R.string.account_switch_account_ready, Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Applies the signed-in or signed-out layout, with loggedIn taken from a non-empty token. It
     * swaps the login and create blocks, moves the shared action buttons, sets the field
     * highlights, loads or clears card media, binds the QR and live card, and shows admin-only
     * buttons according to role.
     */
    private void refreshLoggedInAccountControls() {
        boolean loggedIn = !TextUtils.isEmpty(SessionPrefs.getToken(this));
        View existingBlock = findViewById(R.id.account_existing_block);
        if (existingBlock != null) {
            // The existing-account login block is shown only to signed-out users; once signed in,
            // the form edits the profile.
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

        // Switch and logout stay visible in both states, unlike login, which disappears once a
        // token exists.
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
        // The same action bar moves between the create-form slot and the signed-in slot, so it
        // always sits next to the form in use.
        relocateAccountActions(loggedIn);
        applyAccountRequiredHighlights(loggedIn);

        View cardMediaBlock = findViewById(R.id.account_card_media_block);
        if (cardMediaBlock != null) {
            cardMediaBlock.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        }
        // Signed in, the gallery is fetched again. Signed out, the flags are reset and an empty
        // array is rendered, which shows the empty-state text in place of the previous user's
        // files.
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
            // Visits need an admin role, while client statuses and client errors need the
            // super-admin role; all three require a session.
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

    /**
     * Shows an animated scroll of the card in a dialog. The URL is built from the digits of the
     * normalized session phone. Example: "+1 555 0100" gives p=15550100, added to the base with
     * its trailing slashes removed, plus a t timestamp so every play has a new URL.
     */
    private void playMyEcardScroll() {
        if (TextUtils.isEmpty(SessionPrefs.getToken(this))) {
            Toast.makeText(this, R.string.account_my_ecard_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        String me = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
        String digits = me != null ? me.replaceAll("\\D", "") : "";
        if (TextUtils.isEmpty(digits)) {
            Toast.makeText(this, R.string.account_my_ecard_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        // The working API base comes first and the public base is the fallback. Without either, no
        // URL can be built, so the user gets the failure toast.
        String base = LansarelApi.workingBase(this);
        if (TextUtils.isEmpty(base)) base = LansarelApi.publicBaseUrl(this);
        if (TextUtils.isEmpty(base)) {
            Toast.makeText(this, R.string.ecard_scroll_play_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        String mp4Url = base.replaceAll("/+$", "") + "/api/v1/card/scroll-mp4?p=" + android.net.Uri.encode(digits)
                + "&t=" + System.currentTimeMillis();
        // Prefetch is started before the dialog opens, so the share helper can fetch the same
        // file.
        CardShareHelper.prefetchScrollMp4(this, mp4Url);
        ImageView preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The preview is 78% of the screen width. Example: 1080px wide gives Math.round(842.4) =
        // 842px, and the height follows the content.
        int w = Math.round(getResources().getDisplayMetrics().widthPixels * 0.78f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        preview.setLayoutParams(lp);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        // 12dp of padding turned into pixels; at density 2.75 that is Math.round(33.0) = 33px.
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
        dialog.show();
        // If starting the load throws, the user gets a toast and the dialog closes at once instead
        // of staying empty.
        try {
            Glide.with(this)
                    .load(mp4Url)
                    .apply(new RequestOptions()
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .fitCenter())
                    .error(R.drawable.ic_player_play_photo)
                    .into(preview);
        } catch (Exception e) {
            Toast.makeText(this, R.string.ecard_scroll_play_fail, Toast.LENGTH_LONG).show();
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens the user's own card page in CardBrowseActivity. " &mine=1" is appended only when the
     * URL has no mine= parameter yet, and the & assumes cardPageUrl already returned a query
     * string. Example: a URL ending in ?p=15550100 becomes ?p=15550100&mine=1. autoShare is passed
     * through so that screen can start sharing by itself.
     */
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

    /**
     * Writes the visit count into the stats button label. Signed out, it shows 0 right away.
     * Signed in, the total is fetched on io, and a failed fetch also shows 0 instead of leaving an
     * old number.
     */
    private void refreshEcardStatsBadge(boolean loggedIn) {
        TextView btn = findViewById(R.id.btn_ecard_stats);
        if (btn == null) return;
        if (!loggedIn) {
            btn.setText(getString(R.string.account_ecard_stats_btn, 0));
            return;
        }
        final String token = SessionPrefs.getToken(this);
        io.execute(() -> {
            int total = 0;
            try {
                total = LansarelApi.fetchCardVisitTotal(this, token);
            } catch (Exception ignored) {
            }
            int fTotal = total;
            // The result is posted through profileCheckHandler. scheduleAccountProfileCheck
            // removes only its own pending check, not this post.
            profileCheckHandler.post(() -> {
                // The label is not touched once the activity is finishing, because the fetch can
                // finish after the user leaves.
                if (isFinishing()) return;
                TextView b = findViewById(R.id.btn_ecard_stats);
                if (b != null) {
                    b.setText(getString(R.string.account_ecard_stats_btn, fTotal));
                }
            });
        });
    }

    /**
     * Moves the single account_actions view into the slot that matches the state. It does nothing
     * when any of the three views is missing or the view is already in the target slot. The view
     * is removed from its old parent first, because a view can have only one parent and addView
     * throws otherwise.
     */
    private void relocateAccountActions(boolean loggedIn) {
        View actions = findViewById(R.id.account_actions);
        ViewGroup slotCreate = findViewById(R.id.account_actions_slot_create);
        ViewGroup slotLogged = findViewById(R.id.account_actions_slot_logged);
        if (actions == null || slotCreate == null || slotLogged == null) return;
        ViewGroup target = loggedIn ? slotLogged : slotCreate;
        ViewGroup parent = (ViewGroup) actions.getParent();
        if (parent == target) return;
        if (parent != null) parent.removeView(actions);
        target.addView(actions);
    }

    /**
     * Highlights the phone, PIN, display name and city in the required style only for signed-out
     * users. Only the phone and display name can be marked as taken, and the warning texts follow
     * the two flags whatever the state.
     */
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
     * Chooses the background by priority: taken beats required, and required beats the original.
     * Example: a signed-out user with a taken phone gets the taken drawable, not the required one.
     * When neither applies and no original was saved, the current background stays.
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

    /**
     * One watcher is shared by the phone and display-name fields. Any finished edit schedules a
     * server check, and one check is scheduled right away so prefilled values are checked too.
     */
    private void bindAccountDupWatchers() {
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
        scheduleAccountProfileCheck();
    }

    /**
     * Debounce: the pending check is removed before a new one is posted. Example: typing three
     * letters 100ms apart produces one check, 400ms after the last letter.
     */
    private void scheduleAccountProfileCheck() {
        profileCheckHandler.removeCallbacks(accountProfileCheckRunnable);
        profileCheckHandler.postDelayed(accountProfileCheckRunnable, 400);
    }

    /**
     * The field values are read on the UI thread and the server call runs on io. The session phone
     * goes in as excludePhone. Because io is single-threaded, checks finish in submission order,
     * so the last one applied matches the latest input. Any failure is ignored, and the flags keep
     * their previous values.
     */
    private void runAccountProfileCheck() {
        String phone = etPhone != null ? etPhone.getText().toString().trim() : "";
        String name = etDisplayName != null ? etDisplayName.getText().toString().trim() : "";
        String sessionPhone = SessionPrefs.getPhone(this);
        if (TextUtils.isEmpty(sessionPhone)) sessionPhone = "";
        String lookupPhone = phone;
        String lookupName = name;
        String excludePhone = sessionPhone;
        io.execute(() -> {
            try {
                LansarelApi.ProfileCheckResult r = LansarelApi.checkProfile(this, lookupPhone, lookupName, excludePhone);
                runOnUiThread(() -> {
                    // A null result clears both flags, so an empty reply never leaves a stale
                    // warning on screen.
                    phoneTakenNow = r != null && r.phoneExists;
                    nameTakenNow = r != null && r.nameTaken;
                    applyAccountRequiredHighlights(!TextUtils.isEmpty(SessionPrefs.getToken(AccountActivity.this)));
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Sends phone and PIN to the auth endpoint and then branches on the reply. A missing account
     * either moves the data to the create form (from the login block) or goes on to creation;
     * every other reply goes to applyAuthResult.
     */
    private void startAccountLogin(View v) {
        final boolean loginTab = v.getId() == R.id.btn_login;
        final EditText phoneInput = loginTab && etLoginPhone != null ? etLoginPhone : etPhone;
        final EditText pinInput = loginTab && etLoginPin != null ? etLoginPin : etPin;
        final TextView status = loginTab && tvLoginStatus != null ? tvLoginStatus : tvStatus;
        if (status != null) status.setText("");
        String phone = phoneInput != null ? phoneInput.getText().toString().trim() : "";
        String pin = pinInput != null ? pinInput.getText().toString().trim() : "";
        // Phone and PIN are saved before the request, so they are kept even if the network call
        // fails.
        LastPhonePrefs.save(this, phone);
        AuthPrefs.save(this, phone, pin);
        // The clicked button stays disabled until a reply or error arrives, so a double tap cannot
        // start a second auth request.
        v.setEnabled(false);
        final String authPhone = phone;
        final String authPin = pin;
        io.execute(() -> {
            try {
                LansarelApi.AuthResult res = LansarelApi.auth(this, authPhone, authPin);
                runOnUiThread(() -> {
                    // If the activity is no longer usable, the button is re-enabled and nothing
                    // else is touched.
                    if (!LansarelUi.isActivitySafe(this)) {
                        v.setEnabled(true);
                        return;
                    }
                    // Any of three signals means no account exists: the needCreate flag,
                    // account_not_found or need_name_and_city.
                    if (res != null && (res.needCreate || "account_not_found".equals(res.error) || "need_name_and_city".equals(res.error))) {
                        // From the login block, the entered phone and PIN are copied into the
                        // create form and the user is told to create the account there; nothing is
                        // created automatically.
                        if (loginTab) {
                            if (etPhone != null) etPhone.setText(authPhone);
                            if (etPin != null) etPin.setText(authPin);
                            v.setEnabled(true);
                            if (status != null) status.setText(R.string.account_not_found_use_create);
                            return;
                        }
                        String displayName = etDisplayName != null ? etDisplayName.getText().toString().trim() : "";
                        String cityVal = etCity != null ? etCity.getText().toString().trim() : "";
                        String actVal = etActivity != null ? etActivity.getText().toString().trim() : "";
                        // If the create form already has a name and a city, the account is created
                        // directly. Otherwise a dialog asks for them; the activity field is
                        // optional in both paths.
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
                // The exception message is captured here, on the background thread, so the posted
                // lambda does not depend on the exception object.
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
     * Saves the whole profile form. Without a token, it falls back to startAccountLogin with the
     * same button, which then acts as a create or login attempt. All values are read on the UI
     * thread before the background call. Each empty list is sent as null, and the avatar is
     * uploaded only after the profile was accepted and a local avatar URI exists.
     */
    private void saveAllAccountFields(View v) {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            startAccountLogin(v);
            return;
        }
        if (tvStatus != null) tvStatus.setText("");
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
                // updateProfile returns null on success and an error code otherwise;
                // translateError shows the code to the user.
                String err = LansarelApi.updateProfile(this, token, displayName, city, activity, comment, website,
                        phones.isEmpty() ? null : phones,
                        whatsapp.isEmpty() ? null : whatsapp,
                        telegram.isEmpty() ? null : telegram,
                        instagram.isEmpty() ? null : instagram,
                        youtube.isEmpty() ? null : youtube,
                        emails.isEmpty() ? null : emails);
                boolean profileOk = err == null;
                String avErr = null;
                if (profileOk && avatarForUpload != null) {
                    avErr = LansarelApi.uploadAvatar(this, token, this, avatarForUpload);
                }
                String avatarErr = avErr;
                // All success handling, including writing the saved values to prefs, runs only
                // when tvStatus exists.
                runOnUiThread(() -> {
                    if (tvStatus == null) return;
                    if (profileOk) {
                        EditText etDn = etDisplayName;
                        if (etDn != null) {
                            String s = etDn.getText().toString().trim();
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
                        // The plain "saved" message is used when there was no local avatar, when a
                        // data URI is already stored, or when the no-photo flag is set. An avatar
                        // upload error is shown only when none of these holds.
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
                            setResult(Activity.RESULT_OK);
                        }
                        v.setEnabled(true);
                        return;
                    }
                    // Refused: the server keeps the name it had, and so does the form.
                    tvStatus.setText(translateError(err));
                    // After a refused save the name field is reset from prefs, so the form again
                    // shows the name the server has.
                    if (etDisplayName != null) etDisplayName.setText(ProfileDisplayNamePrefs.get(this));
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

    /** Entry point of {@link AccountSaveFieldsTask}. */
    static void saveAccountFields(AccountActivity a, String phone, String nameFinal,
            String city, String comment, String website, String userActivity, List phonesJson, List waJson,
            List tgJson, List igJson, List ytJson, List emJson, Uri pendingAvatarUri, View btnSave,
            EditText etCommentField, EditText etWebsiteField) {
        // Forwards every argument unchanged to the instance method. The list parameters are raw,
        // so the compiler does not check that they hold strings; callers must pass List<String>.
        a.saveAccountFieldsInBackground(phone, nameFinal, city, comment, website, userActivity, phonesJson,
                waJson, tgJson, igJson, ytJson, emJson, pendingAvatarUri, btnSave, etCommentField, etWebsiteField);
    }

    /** Entry point of {@link AccountEditVideoSaveTask}. */
    static void saveEditedChannelVideo(AccountActivity a, byte[] posterJpeg, Uri videoUri,
            String token, String fileName, String title, String desc, String channelId,
            LansarelApi.VideoChannelVideo video, ProgressBar progress, TextView progressText, AlertDialog dlg,
            Button btnSave) {
        // Forwards every argument unchanged to saveEditedChannelVideoInBackground, on whatever
        // thread the caller uses.
        a.saveEditedChannelVideoInBackground(posterJpeg, videoUri, token, fileName, title, desc, channelId,
                video, progress, progressText, dlg, btnSave);
    }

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
        // Saves the name first and then the details, keeping what the server actually applied in
        // prefs, and then uploads a pending avatar. Back on the UI thread, the form is refilled
        // from those server values. Any exception is reported instead: a message starting with
        // display_name_taken marks the name as taken, and anything else is shown as a network
        // error.
        try {
            LansarelApi.DisplayNameSaveResult nameRes =
                    LansarelApi.setProfileDisplayName(AccountActivity.this, phone, nameFinal);
            // With a null result the stored name becomes empty, and the form later shows that
            // empty name.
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
            // Prefs get the values returned in pr, not the values typed, so whatever the server
            // normalized or dropped is also what the form shows after the save.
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

            // The avatar upload runs after both profile calls, so a failed avatar upload also
            // lands in the catch branch even though the name and details were already saved.
            if (pendingAvatarUri != null) {
                LansarelApi.uploadLocalAvatarAndRegister(AccountActivity.this, phone, pendingAvatarUri);
            }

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
                        applyMultiFieldsFromPrefs();
                        bindAvatarPreview();
                        // The public preview is repainted after the multi-value editors were
                        // refilled, so it shows the saved values.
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
            String raw = e.getMessage() != null ? e.getMessage() : "";
            runOnUiThread(
                    () -> {
                        btnSave.setEnabled(true);
                        if (raw.startsWith("display_name_taken")) {
                            String sugg = "";
                            // The part after the first "|" is a suggested free name. Example:
                            // "display_name_taken|Shop 2" gives "Shop 2". A trailing "|" or no
                            // separator gives an empty suggestion, and the plain taken message is
                            // shown.
                            int sepIdx = raw.indexOf('|');
                            if (sepIdx >= 0 && sepIdx < raw.length() - 1) {
                                sugg = raw.substring(sepIdx + 1).trim();
                            }
                            nameTakenNow = true;
                            // Called with loggedIn true, so only the taken styling changes and the
                            // required styling stays off.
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
        // Every resume rebinds the avatar, the signed-in controls and the preview. The avatar key
        // check stops an unchanged avatar from being decoded again.
        super.onResume();
        bindAvatarPreview();
        refreshLoggedInAccountControls();
        refreshPublicPreview();
    }

    /** Публичное превью профиля: имя, телефон, поля, видеоканалы и магазины барахолки. */
    private void refreshPublicPreview() {
        // Builds the public preview from the form where possible and from prefs otherwise, so
        // edits that are not yet saved appear at once. Store rows are first painted from the
        // cached store list, and then channels and stores are fetched again on io and repainted.
        // Signed out, the preview and the live card are hidden.
        View wrap = findViewById(R.id.account_public_preview_block);
        if (wrap == null) {
            return;
        }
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
        // The phone comes from the session, or from the phone field while no session phone is
        // stored.
        String phRaw = SessionPrefs.getPhone(this);
        if (android.text.TextUtils.isEmpty(phRaw)) {
            EditText etPhoneField = findViewById(R.id.et_phone);
            if (etPhoneField != null) {
                phRaw = etPhoneField.getText().toString().trim();
            }
        }
        // A display name typed in the form beats the saved one. With neither, the phone masked by
        // PhonePrivacy.maskTailThree is shown as the name.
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
            // When etActivity exists its current text is shown even if empty, and an empty value
            // hides the row.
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

        // Each preview field prefers the form's current text and falls back to prefs only when the
        // view is missing.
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
        // Only the digits of the phone are kept. Example: "+1 (555) 010-0999" gives "15550100999",
        // 11 digits, which passes the 10-digit minimum that both the store section and the network
        // refresh require.
        String metaucook =
                phRaw != null ? phRaw.replaceAll("\\D", "") : "";

        // The channel section is always cleared and hidden here; it reappears only once the
        // network fetch returns a list.
        if (channelsHost != null) {
            channelsHost.removeAllViews();
            channelsHost.setVisibility(View.GONE);
        }
        if (channelsCap != null) {
            channelsCap.setVisibility(View.GONE);
        }

        // The cached stores are painted right away. With no cached stores or too short a phone,
        // the store section is emptied and hidden.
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
            final String normCk = metaucook;
            final LinearLayout bhSecondRef = storesHost;
            final TextView bhSCapRef = storesCap;
            io.execute(
                    () -> {
                        List<LansarelApi.VideoChannelListItem> chLiveNet = null;
                        List<JSONObject> bhNet = null;
                        // The two fetches fail independently; a failed one leaves its list null,
                        // and that section is not repainted.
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
                        // Finishing is checked both before and after the hop to the UI thread,
                        // because the activity can finish in between.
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

    /**
     * Loads a 256x256 circular preview avatar from the local URI first, then from the server URL
     * capped at 512px, and otherwise shows the default app icon. Any throw also leaves the default
     * icon.
     */
    private void bindPublicPreviewAvatar(ImageView iv) {
        if (iv == null) {
            return;
        }
        Uri local = AvatarPrefs.getUri(this);
        String srv = AvatarPrefs.getServerAvatarUrl(this);
        long stamp = AvatarPrefs.getAvatarStamp(this);
        // The casts are needed because the RequestOptions builder methods are declared with a
        // generic return type.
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

    /**
     * Two choices in a fixed order: index 0 opens the camera and any other index opens the
     * document picker for images.
     */
    private void showAvatarSourceChooser() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.account_add_avatar)
            .setItems(
                new CharSequence[] {
                    getString(R.string.account_avatar_from_camera),
                    getString(R.string.account_avatar_from_file)
                },
                (d, which) -> {
                    if (which == 0) {
                        startAvatarCamera();
                    } else if (pickAvatar != null) {
                        pickAvatar.launch(new String[] {"image/*"});
                    }
                })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * Creates a unique JPEG file in the cache directory and passes its FileProvider URI to the
     * camera. The authority must match a provider the app declares, otherwise getUriForFile throws
     * and the message is shown. The URI is stored before launch, so the result callback and saved
     * state can find it.
     */
    private void startAvatarCamera() {
        try {
            File dir = getCacheDir();
            File tmp = new File(dir, "avatar_cam_" + System.currentTimeMillis() + ".jpg");
            String auth = getPackageName() + ".fileprovider";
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

    /**
     * Keeps the chosen image as the local avatar and refreshes both avatar views and the preview.
     * The persistable grant matters for picked documents; for URIs that carry no persistable grant
     * the call may throw, which is ignored, and the URI is saved anyway.
     */
    private void onAvatarPicked(Uri uri) {
        if (uri == null) {
            return;
        }
        try {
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
        // The key joins local URI, server path and stamp with NUL separators, so different parts
        // cannot run together into the same key. If nothing changed since the last call, it
        // returns without reloading either image.
        Uri uri = AvatarPrefs.getUri(this);
        String srv = AvatarPrefs.getServerAvatarUrl(this);
        long stamp = AvatarPrefs.getAvatarStamp(this);
        String key =
                (uri != null ? uri.toString() : "") + "\0" + srv + "\0" + stamp;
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
        // A local URI wins over the server avatar, and both avatar views get the same source, so
        // they never show different images.
        if (uri != null) {
            loadAvatarInto(ivAvatar, uri, null, null, prevOpts, android.R.drawable.sym_def_app_icon);
            loadAvatarInto(ivCardHeadAvatar, uri, null, null, prevOpts, android.R.drawable.sym_def_app_icon);
            return;
        }
        if (!android.text.TextUtils.isEmpty(srv)) {
            String abs = LansarelApi.absoluteUrl(this, srv);
            String u =
                    LansarelApi.mediaUrlWithServerPreviewMax(abs, 512);
            // The "|srv512" suffix keeps this cache entry apart from requests for the same server
            // path at another size.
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
        // With neither source, both views are cleared to the default icon, so a signed-out screen
        // shows no old avatar.
        clearAvatarInto(ivAvatar, android.R.drawable.sym_def_app_icon);
        clearAvatarInto(ivCardHeadAvatar, android.R.drawable.sym_def_app_icon);
    }

    /**
     * Loads from the local URI, or else from the remote URL with an optional cache signature. With
     * neither source it leaves the view untouched. If Glide throws while the request is set up,
     * the error resource is shown.
     */
    private void loadAvatarInto(
            ImageView iv,
            Uri localUri,
            String remoteUrl,
            ObjectKey signature,
            RequestOptions opts,
            int errorRes) {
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

    /**
     * Cancels any pending Glide load before setting the placeholder, so a late result cannot
     * replace the placeholder.
     */
    private void clearAvatarInto(ImageView iv, int placeholderRes) {
        if (iv == null) {
            return;
        }
        try {
            Glide.with(this).clear(iv);
        } catch (Throwable ignored) {
        }
        iv.setImageResource(placeholderRes);
    }

    /**
     * Fills the "my card" block: the header name, the card URL, the card QR, the app QR and the
     * live page. The name comes from the form, then prefs, then the phone. Signed out, or without
     * a card URL, the QR image and the live page are hidden.
     */
    private void bindCardQr(boolean loggedIn) {
        if (accountCardQrBlock == null) {
            return;
        }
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
        if (TextUtils.isEmpty(nm)) {
            nm = ProfileDisplayNamePrefs.get(this);
        }
        if (TextUtils.isEmpty(nm)) {
            nm = SessionPrefs.getPhone(this);
        }
        if (tvCardHeadName != null) tvCardHeadName.setText(nm != null ? nm : "");

        String normalized = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
        String cardUrl = LansarelApi.cardPageUrl(this, normalized);
        if (TextUtils.isEmpty(cardUrl)) {
            if (ivCardQr != null) ivCardQr.setVisibility(View.GONE);
            if (accountCardLiveBlock != null) accountCardLiveBlock.setVisibility(View.GONE);
            return;
        }
        if (tvCardQrUrl != null) tvCardQrUrl.setText(cardUrl);

        if (ivCardQr != null) {
            // The leading "+" is stripped for the QR query. Example: "+15550100" becomes
            // p=15550100. The t timestamp gives every bind a new URL, so an old QR image is not
            // reused.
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

        // The app QR does not depend on the card URL. If the load cannot be started, the title and
        // hint are hidden together with the image.
        if (ivAppQr != null) {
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

    private final class CardHeightBridge {
        /**
         * Called by page scripts through the object named LansarelCardHost. JavaScript interface
         * methods run on a WebView thread, not the main thread, so the height is posted to the
         * main handler before the layout changes.
         */
        @JavascriptInterface
        public void onHeight(final int heightPx) {
            profileCheckHandler.post(() -> applyCardLiveHeightCss(heightPx));
        }
    }

    /**
     * Enables JavaScript and DOM storage, hides scrollbars and turns off nested scrolling, so the
     * page is sized by its height and not scrolled inside. It adds the height bridge and sends
     * both link clicks and download requests to handleCardPreviewNav. Any throw, for example when
     * no WebView can be created, disables the live card for this activity.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    private void setupCardLiveWeb() {
        cardLiveWebOk = false;
        if (accountCardLiveWeb == null) return;
        try {
            accountCardLiveWeb.getSettings().setJavaScriptEnabled(true);
            accountCardLiveWeb.getSettings().setDomStorageEnabled(true);
            accountCardLiveWeb.setVerticalScrollBarEnabled(false);
            accountCardLiveWeb.setHorizontalScrollBarEnabled(false);
            accountCardLiveWeb.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
            accountCardLiveWeb.setNestedScrollingEnabled(false);
            accountCardLiveWeb.addJavascriptInterface(new CardHeightBridge(), "LansarelCardHost");
            accountCardLiveWeb.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
                if (TextUtils.isEmpty(url)) return;
                handleCardPreviewNav(Uri.parse(url));
            });
            accountCardLiveWeb.setWebViewClient(new WebViewClient() {
                // Height is measured when the page finishes and again at 200, 700 and 1600ms, so
                // heights that change after the first layout are still applied.
                @Override
                public void onPageFinished(WebView view, String url) {
                    measureCardLiveHeight(view);
                    profileCheckHandler.postDelayed(() -> measureCardLiveHeight(view), 200L);
                    profileCheckHandler.postDelayed(() -> measureCardLiveHeight(view), 700L);
                    profileCheckHandler.postDelayed(() -> measureCardLiveHeight(view), 1600L);
                }

                // Both variants exist because newer platform versions pass a request object and
                // older ones pass a URL string. Returning true keeps the URL out of the WebView.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (request == null || request.getUrl() == null) return false;
                    return handleCardPreviewNav(request.getUrl());
                }

                @Override
                @SuppressWarnings("deprecation")
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (TextUtils.isEmpty(url)) return false;
                    return handleCardPreviewNav(Uri.parse(url));
                }
            });
            cardLiveWebOk = true;
        } catch (Throwable ignored) {
            disableCardLiveWeb();
        }
    }

    /**
     * Takes the WebView out of use permanently. The field is set to null first, so later callers
     * see no WebView. Loading is stopped and the page blanked, then the view is removed from its
     * parent before destroy, which must only run on a detached WebView. Each step swallows its own
     * error so the remaining steps still run.
     */
    private void disableCardLiveWeb() {
        cardLiveWebOk = false;
        try {
            if (accountCardLiveBlock != null) accountCardLiveBlock.setVisibility(View.GONE);
            WebView dead = accountCardLiveWeb;
            accountCardLiveWeb = null;
            if (dead != null) {
                try { dead.stopLoading(); } catch (Throwable ignored) { }
                try { dead.loadUrl("about:blank"); } catch (Throwable ignored) { }
                try {
                    ViewParent p = dead.getParent();
                    if (p instanceof ViewGroup) ((ViewGroup) p).removeView(dead);
                } catch (Throwable ignored) { }
                dead.destroy();
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Asks the page for the height of its .wrap element plus 12, or else the document's scroll
     * height, both rounded up. evaluateJavascript returns the value as a JSON string. Example:
     * "812.3" parses to 813, and the literal "null" is ignored.
     */
    @SuppressWarnings("deprecation")
    private void measureCardLiveHeight(WebView view) {
        if (!cardLiveWebOk || view == null) return;
        try {
            view.evaluateJavascript(
                    "(function(){var w=document.querySelector('.wrap');return w?Math.ceil(w.getBoundingClientRect().height+12):Math.ceil(Math.max(document.body.scrollHeight,document.documentElement.scrollHeight));})()",
                    result -> {
                        if (result == null || "null".equals(result)) return;
                        try {
                            int h = (int) Math.ceil(Double.parseDouble(result));
                            applyCardLiveHeightCss(h);
                        } catch (Exception ignored) {
                        }
                    });
        } catch (Throwable ignored) {
            disableCardLiveWeb();
        }
    }

    /**
     * Treats the reported height as dp and converts it to pixels, clamped between 200dp and
     * 12000dp. Reports under 80 are ignored, as are changes under 12px, so small relayouts do not
     * trigger new resizes. Example at density 2.0: 812 gives 1624px; a later 815 gives 1630px,
     * only 6px away, so it is skipped.
     */
    private void applyCardLiveHeightCss(int heightPx) {
        if (!cardLiveWebOk || accountCardLiveWeb == null || heightPx < 80) return;
        try {
            float d = getResources().getDisplayMetrics().density;
            int px = Math.round(heightPx * d);
            int min = Math.round(200f * d);
            int max = Math.round(12000f * d);
            px = Math.max(min, Math.min(max, px));
            if (Math.abs(px - lastCardLiveHeightPx) < 12) return;
            lastCardLiveHeightPx = px;
            ViewGroup.LayoutParams lp = accountCardLiveWeb.getLayoutParams();
            if (lp == null) return;
            lp.height = px;
            accountCardLiveWeb.setLayoutParams(lp);
        } catch (Throwable ignored) {
            disableCardLiveWeb();
        }
    }

    private boolean handleCardPreviewNav(Uri u) {
        String scheme = u.getScheme() != null ? u.getScheme().toLowerCase() : "";
        String path = u.getPath() != null ? u.getPath() : "";
        String last = u.getLastPathSegment() != null ? u.getLastPathSegment() : "";
        if ((path.startsWith("/app-update/") || last.toLowerCase().endsWith(".apk"))
                && ("http".equals(scheme) || "https".equals(scheme))) {
            startCardApkDownloadAndInstall(u);
            return true;
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            if (path.startsWith("/card") || path.startsWith("/api/")) return false;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, u));
            } catch (Exception ignored) {
            }
            return true;
        }
        if ("tel".equals(scheme) || "mailto".equals(scheme)) {
            try {
                Intent in = "tel".equals(scheme) ? new Intent(Intent.ACTION_DIAL, u) : new Intent(Intent.ACTION_VIEW, u);
                startActivity(in);
            } catch (Exception ignored) {
            }
            return true;
        }
        if ("lansarel".equals(scheme)) {
            CardInvite.ingest(this, new Intent(Intent.ACTION_VIEW, u));
            return true;
        }
        if ("intent".equals(scheme)) {
            // An intent: URL that does not wrap a card link, or that fails to parse, leads to the
            // latest APK from the working base. The return is true either way, so the WebView
            // never tries to load it.
            try {
                Intent parsed = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                Uri pu = parsed.getData();
                if (pu != null && "lansarel".equalsIgnoreCase(pu.getScheme()) && "card".equalsIgnoreCase(pu.getHost())) {
                    CardInvite.ingest(this, parsed);
                    return true;
                }
            } catch (Exception ignored) {
            }
            startCardApkDownloadAndInstall(Uri.parse(LansarelApi.workingBase(this) + "/app-update/latest.apk"));
            return true;
        }
        return false;
    }

    /**
     * Downloads an APK into the cache and starts installing it. Only the path of the URI is passed
     * to downloadAppUpdateApk, and an empty or relative path is replaced by
     * /app-update/latest.apk. When install permission is missing, the user is sent to settings and
     * nothing is downloaded. A second call while one download runs is ignored.
     */
    private void startCardApkDownloadAndInstall(Uri uri) {
        if (cardApkBusy) return;
        String path = uri.getPath();
        if (TextUtils.isEmpty(path) || !path.startsWith("/")) path = "/app-update/latest.apk";
        final String apkPath = path;
        if (LansarelAddon.needsInstallPermission(this)) {
            Toast.makeText(this, R.string.road_signs_addon_need_perm, Toast.LENGTH_LONG).show();
            LansarelAddon.openInstallPermissionSettings(this);
            return;
        }
        cardApkBusy = true;
        Toast.makeText(this, R.string.account_card_apk_downloading, Toast.LENGTH_SHORT).show();
        io.execute(() -> {
            try {
                LansarelAddon.clearAppCachesForInstall(this);
                // The timestamp in the file name gives each download its own file, so a new
                // download never writes into a file an earlier install is still reading.
                File out = new File(getCacheDir(), "card_lansarel_" + System.currentTimeMillis() + ".apk");
                LansarelApi.downloadAppUpdateApk(this, apkPath, out);
                // The busy flag is cleared on the main thread in both outcomes, before the install
                // starts or the error toast is shown, so the next tap can retry.
                profileCheckHandler.post(() -> {
                    cardApkBusy = false;
                    try {
                        LansarelAddon.installApk(this, out);
                    } catch (Exception ex) {
                        Toast.makeText(this, getString(R.string.account_card_apk_fail,
                                ex.getMessage() != null ? ex.getMessage() : "install"), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ex) {
                profileCheckHandler.post(() -> {
                    cardApkBusy = false;
                    Toast.makeText(this, getString(R.string.account_card_apk_fail,
                            ex.getMessage() != null ? ex.getMessage() : "error"), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Loads the card into the WebView with embed=1, joined with "?" or "&" depending on whether
     * the URL already has a query. Example: a URL ending in ?p=1 becomes ?p=1&embed=1. If the
     * WebView already shows that URL, it reloads; otherwise the height memory is reset and the new
     * URL loaded.
     */
    private void bindCardLivePage(String cardUrl) {
        if (accountCardLiveBlock == null || !cardLiveWebOk || accountCardLiveWeb == null) {
            if (accountCardLiveBlock != null) accountCardLiveBlock.setVisibility(View.GONE);
            return;
        }
        try {
            accountCardLiveBlock.setVisibility(View.VISIBLE);
            String u = cardUrl + (cardUrl.contains("?") ? "&" : "?") + "embed=1";
            String last = accountCardLiveWeb.getUrl();
            if (last != null && last.startsWith(u)) {
                accountCardLiveWeb.reload();
            } else {
                lastCardLiveHeightPx = 0;
                accountCardLiveWeb.loadUrl(u);
            }
        } catch (Throwable ignored) {
            disableCardLiveWeb();
        }
    }

    /**
     * From API 33 on, notifications need the runtime permission. When it is missing, the
     * permission is requested and starting waits for onRequestPermissionsResult. On older
     * versions, or when already granted, the service starts and push registration runs at once.
     */
    private void tryStartNotifierAfterLogin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 503);
            return;
        }
        LansarelForegroundService.start(this);
        LansarelFcmHelper.registerWithServerIfPossible(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant starts anything; a denial or an empty result array leaves notifications off
        // without a message.
        if (requestCode == 503 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LansarelForegroundService.start(this);
            LansarelFcmHelper.registerWithServerIfPossible(this);
        }
    }

    /**
     * Starts from translateError and then refines the text. A display_name_taken with a suggestion
     * shows the suggestion, a wrong_pin with a non-negative count shows the attempts left, and
     * pin_locked shows the wait. Any response preview is added on a new line.
     */
    private String formatAuthError(LansarelApi.AuthResult result) {
        String text = translateError(result != null ? result.error : null);
        if (result != null && "display_name_taken".equals(result.error)
                && !android.text.TextUtils.isEmpty(result.suggestedName)) {
            text = getString(R.string.account_display_name_taken_suggest, result.suggestedName);
        }
        if (result != null && "wrong_pin".equals(result.error) && result.attemptsLeft >= 0) {
            text = getString(R.string.err_wrong_pin_attempts, result.attemptsLeft);
        }
        if (result != null && "pin_locked".equals(result.error)) {
            // The wait in seconds is rounded up to whole minutes, with at least 1, and that count
            // is passed split into quotient and remainder by 60. Example: 3700s gives (3700+59)/60
            // = 62, so 1 and 2; 0s gives 1, so 0 and 1.
            long sec = Math.max(1L, (result.retryAfterSec + 59L) / 60L);
            text = getString(R.string.err_pin_locked, sec / 60L, sec % 60L);
        }
        if (result != null && result.responsePreview != null && !result.responsePreview.isEmpty()) {
            text += "\n" + getString(R.string.account_error_response_fragment, result.responsePreview);
        }
        return text;
    }

    /**
     * Maps known server codes to strings. Any other code, or null, goes into the generic message,
     * with "?" standing in for null.
     */
    private String translateError(String code) {
        if ("wrong_pin".equals(code)) return getString(R.string.err_wrong_pin);
        if ("account_not_found".equals(code)) return getString(R.string.err_account_not_found);
        if ("need_name_and_city".equals(code)) return getString(R.string.account_need_name_city);
        if ("display_name_taken".equals(code)) return getString(R.string.account_display_name_taken);
        if ("bad_phone_or_pin".equals(code)) return getString(R.string.err_bad_phone_pin);
        if ("invalid_json".equals(code)) return getString(R.string.err_invalid_json);
        if ("empty_response".equals(code)) return getString(R.string.err_empty_response);
        if ("html_response".equals(code)) return getString(R.string.err_html_response);
        if ("bad_response".equals(code)) return getString(R.string.err_bad_response);
        return getString(R.string.err_generic, code != null ? code : "?");
    }

    /**
     * Asks for the name and city needed to create the account, prefilled from the main form. The
     * OK listener is set in the show listener, because the dialog's own button handler would close
     * the dialog even on invalid input. With a field empty, the dialog stays open. The activity
     * value comes from the main form, since the dialog has no field for it.
     */
    private void promptCreateAccount(String phone, String pin, View loginBtn) {
        loginBtn.setEnabled(true);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        float d = getResources().getDisplayMetrics().density;
        int pad = Math.round(20 * d);
        box.setPadding(pad, Math.round(8 * d), pad, 0);

        EditText etNameDlg = new EditText(this);
        etNameDlg.setHint(R.string.account_display_name_hint);
        etNameDlg.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        etNameDlg.setMaxLines(1);
        if (etDisplayName != null && etDisplayName.getText() != null) {
            etNameDlg.setText(etDisplayName.getText().toString());
        }
        EditText etCityDlg = new EditText(this);
        etCityDlg.setHint(R.string.account_city_hint);
        etCityDlg.setInputType(InputType.TYPE_CLASS_TEXT);
        etCityDlg.setMaxLines(1);
        if (etCity != null && etCity.getText() != null) {
            etCityDlg.setText(etCity.getText().toString());
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(8 * d);
        box.addView(etNameDlg, lp);
        box.addView(etCityDlg, lp);

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.account_create_title)
                .setMessage(R.string.account_create_hint)
                .setView(box)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.account_create_ok, null)
                .create();
        dlg.setOnShowListener(di -> {
            Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            if (ok == null) return;
            ok.setOnClickListener(v -> {
                String name = etNameDlg.getText() != null ? etNameDlg.getText().toString().trim() : "";
                String city = etCityDlg.getText() != null ? etCityDlg.getText().toString().trim() : "";
                String act = etActivity != null ? etActivity.getText().toString().trim() : "";
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(city)) {
                    Toast.makeText(this, R.string.account_need_name_city, Toast.LENGTH_SHORT).show();
                    return;
                }
                dlg.dismiss();
                // The values entered are copied back into the main form before creation, so the
                // form matches what is sent.
                if (etDisplayName != null) etDisplayName.setText(name);
                if (etCity != null) etCity.setText(city);
                doAuthCreate(phone, pin, name, city, act, loginBtn);
            });
        });
        dlg.show();
    }

    /**
     * Calls authCreate on io with the button disabled, and then runs the same applyAuthResult as a
     * normal login, so success and error handling match. A network error re-enables the button and
     * shows the message.
     */
    private void doAuthCreate(String phone, String pin, String name, String city, String act, View loginBtn) {
        loginBtn.setEnabled(false);
        if (tvStatus != null) tvStatus.setText("");
        io.execute(() -> {
            try {
                LansarelApi.AuthResult res = LansarelApi.authCreate(this, phone, pin, name, city, act);
                runOnUiThread(() -> applyAuthResult(res, pin, loginBtn));
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    loginBtn.setEnabled(true);
                    if (tvStatus != null) {
                        tvStatus.setText(getString(R.string.account_network_error, ex.getMessage()));
                    }
                });
            }
        });
    }

    /**
     * On success, it saves the session, phone and PIN, and merges into prefs only the profile
     * fields the reply contains, as the has*Field flags tell. It refreshes the form, starts an
     * avatar upload that nobody waits for, and goes back to the main screen. The try covers any
     * Throwable, so returning to main always happens. On failure, it shows formatAuthError; a null
     * reply is replaced by an empty AuthResult first.
     */
    private void applyAuthResult(LansarelApi.AuthResult result, String pin, View loginBtn) {
        loginBtn.setEnabled(true);
        if (result != null && result.ok) {
            try {
                SessionPrefs.save(this, result.token, result.phone, result.role);
                LastPhonePrefs.save(this, result.phone);
                AuthPrefs.save(this, result.phone, pin);
                // A field present as null is stored as an empty string, which clears the old
                // value; a field that is absent leaves the stored value as it is.
                if (result.hasMyAvatarUrlField) {
                    AvatarPrefs.saveServerAvatarUrl(this, result.myAvatarUrl != null ? result.myAvatarUrl : "");
                }
                if (result.hasMyDisplayNameField) {
                    ProfileDisplayNamePrefs.save(this, result.myDisplayName != null ? result.myDisplayName : "");
                    if (etDisplayName != null) etDisplayName.setText(ProfileDisplayNamePrefs.get(this));
                }
                ProfileDetailsPrefs.mergeFromServerIfPresent(this,
                        result.hasMyCityField, result.myCity,
                        result.hasMyCommentField, result.myComment,
                        result.hasMyWebsiteField, result.myWebsite,
                        result.hasMyPhonesField, result.myPhones,
                        result.hasMyWhatsappField, result.myWhatsapp,
                        result.hasMyTelegramField, result.myTelegram,
                        result.hasMyInstagramField, result.myInstagram,
                        result.hasMyYoutubeField, result.myYoutube,
                        result.hasMyEmailsField, result.myEmails);
                if (result.hasMyActivityField) {
                    ProfileDetailsPrefs.setActivity(this, result.myActivity);
                }
                if (etCity != null) etCity.setText(ProfileDetailsPrefs.getCity(this));
                if (etActivity != null) etActivity.setText(ProfileDetailsPrefs.getActivity(this));
                EditText etComment = findViewById(R.id.et_comment);
                EditText etWebsite = findViewById(R.id.et_website);
                if (etComment != null) etComment.setText(ProfileDetailsPrefs.getComment(this));
                if (etWebsite != null) etWebsite.setText(ProfileDetailsPrefs.getWebsite(this));
                Uri local = AvatarPrefs.getUri(this);
                if (local != null) {
                    // The upload runs on io, and any failure is ignored, because the activity is
                    // about to finish.
                    io.execute(() -> {
                        try {
                            LansarelApi.uploadLocalAvatarAndRegister(this, result.token, local);
                        } catch (Exception ignored) { }
                    });
                }
                if (result.nameAdjusted && !android.text.TextUtils.isEmpty(result.myDisplayName)) {
                    Toast.makeText(this,
                            getString(R.string.account_display_name_adjusted, result.myDisplayName),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.account_ok, Toast.LENGTH_SHORT).show();
                }
            } catch (Throwable ignored) { }
            returnToMainAfterLogin();
            return;
        }
        if (tvStatus != null) {
            tvStatus.setText(formatAuthError(result != null ? result : new LansarelApi.AuthResult()));
        }
    }

    /**
     * Sets RESULT_OK and brings the existing MainActivity to the front. CLEAR_TOP with SINGLE_TOP
     * removes the activities above it and reuses that instance instead of creating a new one.
     */
    private void returnToMainAfterLogin() {
        setResult(RESULT_OK);
        try {
            Intent main = new Intent(this, MainActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(main);
        } catch (Throwable ignored) { }
        finish();
    }

    /**
     * Wires the video-channel section. The ten link fields are created first, because the fill and
     * collect routines read them. The edit button only reveals the form and cover block, which
     * were filled when the channel was selected.
     */
    private void bindAccountVideoChannelUi(@Nullable TextView accountHint) {
        ensureVcLinkInputs();
        View btnCreate = findViewById(R.id.btn_account_vc_create);
        View formBlock = findViewById(R.id.account_vc_form);
        View btnSave = findViewById(R.id.btn_account_vc_save);
        View btnEdit = findViewById(R.id.btn_account_vc_edit);
        View btnAddFab = findViewById(R.id.btn_account_vc_add_fab);
        if (btnCreate != null) {
            btnCreate.setOnClickListener(v -> startCreateNewChannel());
        }
        if (btnEdit != null) {
            btnEdit.setOnClickListener(v -> {
                View coverBlock = findViewById(R.id.account_vc_cover_block);
                if (formBlock != null) {
                    formBlock.setVisibility(View.VISIBLE);
                }
                if (coverBlock != null) {
                    coverBlock.setVisibility(View.VISIBLE);
                }
            });
        }
        if (btnSave != null) {
            btnSave.setOnClickListener(v -> saveAccountVideoChannel(accountHint));
        }
        if (btnAddFab != null) {
            btnAddFab.setOnClickListener(v -> showAccountAddVideoDialog(accountHint));
        }
        View btnCover = findViewById(R.id.btn_account_vc_pick_cover);
        if (btnCover != null) {
            btnCover.setOnClickListener(v -> {
                if (pickChannelCover != null) pickChannelCover.launch(new String[]{"image/*"});
            });
        }
        View btnDelCover = findViewById(R.id.btn_account_vc_delete_cover);
        if (btnDelCover != null) {
            btnDelCover.setOnClickListener(v -> confirmDeleteChannelCover());
        }
        refreshAccountVideoChannelUi();
    }

    /**
     * Enters channel creation mode, unless five channels already exist. The selection and the
     * video list are cleared, the form is blanked, and the cover and video blocks are hidden,
     * because both need a saved channel id. The list is redrawn so no row looks selected.
     */
    private void startCreateNewChannel() {
        if (myVcChannels.size() >= 5) {
            Toast.makeText(this, R.string.account_vc_max_channels, Toast.LENGTH_SHORT).show();
            return;
        }
        creatingNewChannel = true;
        selectedChannelId = null;
        selectedVcVideos.clear();
        View formBlock = findViewById(R.id.account_vc_form);
        View coverBlock = findViewById(R.id.account_vc_cover_block);
        View btnEdit = findViewById(R.id.btn_account_vc_edit);
        View videoBlock = findViewById(R.id.account_vc_video_block);
        TextView current = findViewById(R.id.account_vc_current_name);
        EditText nameIn = findViewById(R.id.et_account_vc_name);
        EditText descIn = findViewById(R.id.et_account_vc_desc);
        if (nameIn != null) nameIn.setText("");
        if (descIn != null) descIn.setText("");
        fillVcLinks(null);
        bindAccountVcCover("");
        if (formBlock != null) formBlock.setVisibility(View.VISIBLE);
        if (coverBlock != null) coverBlock.setVisibility(View.GONE);
        if (btnEdit != null) btnEdit.setVisibility(View.GONE);
        if (videoBlock != null) videoBlock.setVisibility(View.GONE);
        if (current != null) {
            current.setVisibility(View.VISIBLE);
            current.setText(R.string.account_vc_create);
        }
        renderMyChannelsList();
    }

    /**
     * Creates the ten URL fields only once; a host that already has children is left alone, so
     * repeated calls do not add duplicates.
     */
    private void ensureVcLinkInputs() {
        LinearLayout host = findViewById(R.id.account_vc_links_host);
        if (host == null || host.getChildCount() > 0) return;
        for (int i = 0; i < 10; i++) {
            EditText et = new EditText(this);
            et.setHint(getString(R.string.account_vc_link_hint_fmt, i + 1));
            et.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
            et.setMaxLines(1);
            et.setTextColor(0xFF263238);
            et.setHintTextColor(0xFF78909C);
            host.addView(et, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Collects only non-blank URLs in field order, so gaps close up. Example: fields 1 and 3
     * filled give a list of two links, and after a reload they fill fields 1 and 2.
     */
    private List<LansarelApi.VideoChannelLink> collectVcLinks() {
        ArrayList<LansarelApi.VideoChannelLink> out = new ArrayList<>();
        LinearLayout host = findViewById(R.id.account_vc_links_host);
        if (host == null) return out;
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            if (!(child instanceof EditText)) continue;
            String u = ((EditText) child).getText().toString().trim();
            if (u.isEmpty()) continue;
            LansarelApi.VideoChannelLink link = new LansarelApi.VideoChannelLink();
            link.url = u;
            out.add(link);
        }
        return out;
    }

    /**
     * Fills the fields by position from the list and clears every field past its end. A null list
     * clears them all.
     */
    private void fillVcLinks(@Nullable List<LansarelApi.VideoChannelLink> links) {
        ensureVcLinkInputs();
        LinearLayout host = findViewById(R.id.account_vc_links_host);
        if (host == null) return;
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            if (!(child instanceof EditText)) continue;
            String url = "";
            if (links != null && i < links.size() && links.get(i) != null && links.get(i).url != null) {
                url = links.get(i).url;
            }
            ((EditText) child).setText(url);
        }
    }

    /**
     * Signed out, it hides the section and resets the channel state. Signed in, it fetches the
     * channel list on io, shows the create button only below five channels, and draws the rows.
     * Unless creation mode is on, it then selects the previous channel if it is still there,
     * otherwise the first one. A failed fetch still shows the create button and redraws the cached
     * rows.
     */
    private void refreshAccountVideoChannelUi() {
        View block = findViewById(R.id.account_vc_block);
        View btnCreate = findViewById(R.id.btn_account_vc_create);
        View formBlock = findViewById(R.id.account_vc_form);
        View coverBlock = findViewById(R.id.account_vc_cover_block);
        View btnEdit = findViewById(R.id.btn_account_vc_edit);
        View videoBlock = findViewById(R.id.account_vc_video_block);
        TextView current = findViewById(R.id.account_vc_current_name);
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            if (block != null) block.setVisibility(View.GONE);
            myVcChannels.clear();
            selectedChannelId = null;
            creatingNewChannel = false;
            return;
        }
        if (block != null) block.setVisibility(View.VISIBLE);
        io.execute(() -> {
            try {
                List<LansarelApi.VideoChannelListItem> list =
                        LansarelApi.fetchMyVideoChannelsList(this, token);
                runOnUiThread(() -> {
                    if (!LansarelUi.isActivitySafe(this)) return;
                    myVcChannels.clear();
                    if (list != null) myVcChannels.addAll(list);
                    if (btnCreate != null) {
                        btnCreate.setVisibility(myVcChannels.size() < 5 ? View.VISIBLE : View.GONE);
                    }
                    renderMyChannelsList();
                    // In creation mode the blank form stays on screen; the refreshed list only
                    // changes the rows.
                    if (creatingNewChannel) return;
                    if (myVcChannels.isEmpty()) {
                        selectedChannelId = null;
                        if (btnEdit != null) btnEdit.setVisibility(View.GONE);
                        if (videoBlock != null) videoBlock.setVisibility(View.GONE);
                        if (current != null) current.setVisibility(View.GONE);
                        if (formBlock != null) formBlock.setVisibility(View.GONE);
                        if (coverBlock != null) coverBlock.setVisibility(View.GONE);
                        return;
                    }
                    String target = !TextUtils.isEmpty(selectedChannelId)
                            && containsChannelId(selectedChannelId)
                            ? selectedChannelId : myVcChannels.get(0).channelId;
                    selectMyChannel(target);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!LansarelUi.isActivitySafe(this)) return;
                    if (btnCreate != null) btnCreate.setVisibility(View.VISIBLE);
                    renderMyChannelsList();
                });
            }
        });
    }

    /**
     * Both ids are normalized first, so ids written slightly differently still match.
     */
    private boolean containsChannelId(String channelId) {
        String id = LansarelApi.normalizeChannelId(channelId);
        for (LansarelApi.VideoChannelListItem it : myVcChannels) {
            if (id.equals(LansarelApi.normalizeChannelId(it.channelId))) return true;
        }
        return false;
    }

    /**
     * Rebuilds every channel row from myVcChannels, each showing its name or the default title,
     * plus its video count. The selected row is colored only outside creation mode.
     */
    private void renderMyChannelsList() {
        LinearLayout host = findViewById(R.id.account_vc_list_host);
        if (host == null) return;
        host.removeAllViews();
        float d = getResources().getDisplayMetrics().density;
        String selected = LansarelApi.normalizeChannelId(selectedChannelId);
        for (LansarelApi.VideoChannelListItem item : myVcChannels) {
            String id = LansarelApi.normalizeChannelId(item.channelId);
            Button row = new Button(this, null, android.R.attr.buttonBarButtonStyle);
            String nm = TextUtils.isEmpty(item.channelName)
                    ? getString(R.string.video_channels_title) : item.channelName;
            row.setText(getString(R.string.account_vc_channel_item_fmt, nm, item.videoCount));
            row.setAllCaps(false);
            boolean active = !creatingNewChannel && id.equals(selected);
            row.setTextColor(active ? 0xFFFFFFFF : 0xFF37474F);
            row.setBackgroundColor(active ? 0xFF1565C0 : 0xFFECEFF1);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Math.round(4 * d);
            row.setLayoutParams(lp);
            row.setOnClickListener(v -> selectMyChannel(id));
            host.addView(row);
        }
    }

    /**
     * The selection and row highlight change at once, before the detail fetch. A failed fetch
     * shows a toast but keeps the selection.
     */
    private void selectMyChannel(String channelId) {
        creatingNewChannel = false;
        selectedChannelId = LansarelApi.normalizeChannelId(channelId);
        renderMyChannelsList();
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(selectedChannelId)) return;
        final String cid = selectedChannelId;
        io.execute(() -> {
            try {
                LansarelApi.VideoChannelDetail d =
                        LansarelApi.fetchMyVideoChannel(this, token, cid);
                runOnUiThread(() -> applySelectedChannelDetail(d));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(this,
                            e.getMessage() != null ? e.getMessage() : getString(R.string.video_channels_load_error),
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * A null detail hides the edit button, the video, current-name, form and cover blocks.
     * Otherwise it fills the name, description, links and cover, keeps the form collapsed until
     * Edit is tapped, and lists only the videos whose exists flag is set.
     */
    private void applySelectedChannelDetail(@Nullable LansarelApi.VideoChannelDetail d) {
        View formBlock = findViewById(R.id.account_vc_form);
        View coverBlock = findViewById(R.id.account_vc_cover_block);
        View btnEdit = findViewById(R.id.btn_account_vc_edit);
        View videoBlock = findViewById(R.id.account_vc_video_block);
        TextView current = findViewById(R.id.account_vc_current_name);
        if (d == null) {
            if (btnEdit != null) btnEdit.setVisibility(View.GONE);
            if (videoBlock != null) videoBlock.setVisibility(View.GONE);
            if (current != null) current.setVisibility(View.GONE);
            if (formBlock != null) formBlock.setVisibility(View.GONE);
            if (coverBlock != null) coverBlock.setVisibility(View.GONE);
            return;
        }
        selectedChannelId = LansarelApi.normalizeChannelId(d.channelId);
        if (btnEdit != null) btnEdit.setVisibility(View.VISIBLE);
        if (videoBlock != null) videoBlock.setVisibility(View.VISIBLE);
        if (current != null) {
            current.setVisibility(View.VISIBLE);
            current.setText(d.channelName);
        }
        EditText nameIn = findViewById(R.id.et_account_vc_name);
        EditText descIn = findViewById(R.id.et_account_vc_desc);
        if (nameIn != null) nameIn.setText(d.channelName);
        if (descIn != null) descIn.setText(d.description);
        fillVcLinks(d.links);
        if (coverBlock != null) coverBlock.setVisibility(View.VISIBLE);
        bindAccountVcCover(d.coverUrl);
        if (formBlock != null) formBlock.setVisibility(View.GONE);
        selectedVcVideos.clear();
        for (LansarelApi.VideoChannelVideo v : d.videos) {
            if (v != null && v.exists) selectedVcVideos.add(v);
        }
        renderSelectedVideosList();
        renderMyChannelsList();
    }

    /**
     * Draws a row per video with Edit and Delete buttons. The title falls back from title to file
     * name to id, and an empty list shows a single hint line.
     */
    private void renderSelectedVideosList() {
        LinearLayout host = findViewById(R.id.account_vc_videos_host);
        if (host == null) return;
        host.removeAllViews();
        float d = getResources().getDisplayMetrics().density;
        if (selectedVcVideos.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.account_vc_videos_empty);
            empty.setTextColor(0xFF78909C);
            empty.setTextSize(13);
            host.addView(empty);
            return;
        }
        for (LansarelApi.VideoChannelVideo video : selectedVcVideos) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Math.round(4 * d), 0, Math.round(4 * d));

            TextView title = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            title.setLayoutParams(lp);
            title.setText(!TextUtils.isEmpty(video.title) ? video.title
                    : !TextUtils.isEmpty(video.file) ? video.file : video.id);
            title.setTextColor(0xFF263238);
            title.setTextSize(14);

            Button edit = new Button(this, null, android.R.attr.buttonBarButtonStyle);
            edit.setText(R.string.video_channel_edit);
            edit.setAllCaps(false);
            edit.setOnClickListener(v -> showAccountEditVideoDialog(video));

            Button del = new Button(this, null, android.R.attr.buttonBarButtonStyle);
            del.setText(R.string.video_channel_delete);
            del.setAllCaps(false);
            del.setTextColor(0xFFC62828);
            del.setOnClickListener(v -> confirmAccountDeleteVideo(video));

            row.addView(title);
            row.addView(edit);
            row.addView(del);
            host.addView(row);
        }
    }

    /**
     * Opens the shared upload layout in edit mode for one video. The replace state is reset first,
     * and the dialog's views go into the shared fields so the file and poster pickers update this
     * dialog.
     */
    private void showAccountEditVideoDialog(LansarelApi.VideoChannelVideo video) {
        accountEditPosterJpeg = null;
        accountReplaceUri = null;
        accountReplaceName = null;
        accountPickingReplace = false;
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_video_channel_upload, null, false);
        EditText title = content.findViewById(R.id.dlg_vc_title);
        EditText desc = content.findViewById(R.id.dlg_vc_desc);
        Button pickFile = content.findViewById(R.id.dlg_vc_pick_file);
        TextView fileName = content.findViewById(R.id.dlg_vc_file_name);
        ImageView preview = content.findViewById(R.id.dlg_vc_poster_preview);
        Button pickPoster = content.findViewById(R.id.dlg_vc_pick_poster);
        ProgressBar progress = content.findViewById(R.id.dlg_vc_progress);
        TextView progressText = content.findViewById(R.id.dlg_vc_progress_text);
        Button cancel = content.findViewById(R.id.dlg_vc_cancel);
        Button upload = content.findViewById(R.id.dlg_vc_upload);

        pickFile.setVisibility(View.VISIBLE);
        pickFile.setText(R.string.vc_replace_video_file);
        upload.setText(android.R.string.ok);

        title.setText(video.title);
        desc.setText(video.description);

        accountPosterPreview = preview;
        accountFileNameView = fileName;
        accountUploadProgress = progress;
        accountUploadProgressText = progressText;
        accountUploadBtn = upload;

        if (!TextUtils.isEmpty(video.posterUrl)) {
            preview.setVisibility(View.VISIBLE);
            Glide.with(this).load(LansarelApi.absoluteUrl(this, video.posterUrl)).into(preview);
        }

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.video_channel_edit)
                .setView(content)
                .create();
        accountUploadDialog = dlg;

        pickFile.setOnClickListener(v -> {
            // Replace mode is set before the chooser opens; the pickChannelVideo callback reads it
            // to keep the file apart from an add-video upload.
            accountPickingReplace = true;
            if (pickChannelVideo != null) {
                pickChannelVideo.launch(VideoFileChooser.create(this, getString(R.string.video_channel_pick_chooser)));
            }
        });
        pickPoster.setOnClickListener(v -> {
            // The poster is picked from the replacement file if one was chosen, otherwise from the
            // current video's server URL. With neither, the user gets an error toast.
            Uri video0 = accountReplaceUri;
            if (video0 == null && !TextUtils.isEmpty(video.url)) {
                video0 = Uri.parse(LansarelApi.absoluteUrl(this, video.url));
            }
            if (video0 == null) {
                Toast.makeText(this, R.string.video_poster_picker_error, Toast.LENGTH_SHORT).show();
                return;
            }
            accountPosterPickMode = 2;
            Intent i = new Intent(this, VideoPosterPickerActivity.class);
            i.putExtra("extra_video_uri", video0.toString());
            posterPickerLauncher.launch(i);
        });
        cancel.setOnClickListener(v -> dlg.dismiss());
        // Saving needs a token, the video id and a selected channel, and does nothing without
        // them. A file and a context are passed only when the video is being replaced, so a plain
        // edit sends just the title, description and optional poster.
        upload.setOnClickListener(v -> {
            String token = SessionPrefs.getToken(this);
            String channelId = selectedChannelId;
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(video.id) || TextUtils.isEmpty(channelId)) return;
            String t = title.getText() != null ? title.getText().toString().trim() : "";
            String dd = desc.getText() != null ? desc.getText().toString().trim() : "";
            byte[] poster = accountEditPosterJpeg;
            Uri fileUri = accountReplaceUri;
            String fn = accountReplaceName != null && !accountReplaceName.isEmpty()
                    ? accountReplaceName : "video.mp4";
            upload.setEnabled(false);
            if (progress != null && fileUri != null) {
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(0);
            }
            io.execute(() -> {
                try {
                    LansarelApi.VideoChannelDetail updated = LansarelApi.editVideoChannelVideo(
                            this,
                            token,
                            channelId,
                            video.id,
                            fileUri != null ? this : null,
                            fileUri,
                            fn,
                            poster,
                            t,
                            dd,
                            (sent, total) -> runOnUiThread(() -> {
                                if (progress != null) {
                                    // The percentage is computed in long arithmetic, so large
                                    // files do not overflow. Example: 5,242,880 of 20,971,520
                                    // bytes gives 25; an unknown total of 0 gives 0, and the
                                    // result is clamped to 0..100.
                                    int pct = total > 0 ? (int) ((100L * sent) / total) : 0;
                                    progress.setProgress(Math.max(0, Math.min(100, pct)));
                                }
                                if (progressText != null) {
                                    progressText.setText(LansarelApi.formatBytesProgress(sent, total));
                                }
                            }));
                    runOnUiThread(() -> {
                        dlg.dismiss();
                        // The detail returned by the edit call repaints the channel at once,
                        // without another fetch.
                        applySelectedChannelDetail(updated);
                        Toast.makeText(this, R.string.video_channel_edit_saved, Toast.LENGTH_SHORT).show();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        upload.setEnabled(true);
                        if (progress != null) progress.setVisibility(View.GONE);
                        Toast.makeText(this,
                                e.getMessage() != null ? e.getMessage() : getString(R.string.video_channel_edit_error),
                                Toast.LENGTH_SHORT).show();
                    });
                }
            });
        });
        // On dismiss every shared dialog field and the replace state are cleared. The dialog field
        // is cleared only when it still points to this dialog, so a newer dialog keeps its
        // reference.
        dlg.setOnDismissListener(d -> {
            accountPosterPreview = null;
            accountFileNameView = null;
            accountUploadProgress = null;
            accountUploadProgressText = null;
            accountUploadBtn = null;
            accountEditPosterJpeg = null;
            accountReplaceUri = null;
            accountReplaceName = null;
            accountPickingReplace = false;
            if (accountUploadDialog == d) accountUploadDialog = null;
        });
        dlg.show();
    }

    /**
     * Фоновая часть сохранения отредактированного видео канала: при новом файле — загрузка
     * файла и постера (кадр из видео, если постер не выбран), иначе — обновление полей и постера.
     */
    private void saveEditedChannelVideoInBackground(byte[] posterJpeg, Uri videoUri, String token,
            String fileName, String title, String desc, String channelId, LansarelApi.VideoChannelVideo video,
            ProgressBar progress, TextView progressText, AlertDialog dlg, Button btnSave) {
        // With a new file, the video is uploaded under the existing id with percent progress. The
        // poster falls back to the file's first frame when none was chosen, and is uploaded only
        // if non-empty. Without a file, only the text fields change, plus a chosen poster. Success
        // closes the dialog and fetches the channel again; failure re-enables the save button.
        byte[] poster = posterJpeg;
        try {
            if (videoUri != null) {
                LansarelApi.uploadChannelVideoFromUri(this, token, videoUri, fileName, title, desc, channelId,
                        video.id, percent -> runOnUiThread(() -> {
                            if (progress != null) progress.setProgress(percent);
                            if (progressText != null) {
                                progressText.setVisibility(View.VISIBLE);
                                progressText.setText(getString(R.string.account_vc_upload_video)
                                        + " " + percent + "%");
                            }
                        }));
                if (posterJpeg == null || posterJpeg.length == 0) {
                    poster = VideoPosterPickerActivity.extractFrameJpeg(this, videoUri, 0);
                }
                if (poster != null && poster.length > 0) {
                    LansarelApi.uploadChannelPosterFromBytes(this, token, video.id, poster, channelId);
                }
            } else {
                LansarelApi.updateChannelVideo(this, token, video.id, title, desc, channelId);
                if (posterJpeg != null && posterJpeg.length > 0) {
                    LansarelApi.uploadChannelPosterFromBytes(this, token, video.id, posterJpeg, channelId);
                }
            }
            runOnUiThread(() -> {
                dlg.dismiss();
                selectMyChannel(channelId);
            });
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : "";
            runOnUiThread(() -> {
                btnSave.setEnabled(true);
                Toast.makeText(this, getString(R.string.account_network_error, msg),
                        Toast.LENGTH_LONG).show();
            });
        }
    }

    /** Удаление видео канала: первое из двух подтверждений. */
    private void confirmAccountDeleteVideo(LansarelApi.VideoChannelVideo video) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.video_channel_delete_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> confirmAccountDeleteVideoAgain(video))
                .show();
    }

    /**
     * Second confirmation. The token and channel are read when OK is tapped, so the current
     * selection is used. After the delete, the channel is fetched again to refresh the list.
     */
    private void confirmAccountDeleteVideoAgain(LansarelApi.VideoChannelVideo video) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.video_channel_delete_confirm_again)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String token = SessionPrefs.getToken(this);
                    String chId = selectedChannelId;
                    if (TextUtils.isEmpty(token) || TextUtils.isEmpty(video.id) || TextUtils.isEmpty(chId)) {
                        return;
                    }
                    io.execute(() -> {
                        try {
                            LansarelApi.deleteChannelVideo(this, token, video.id, chId);
                            runOnUiThread(() -> selectMyChannel(chId));
                        } catch (Exception e) {
                            String msg = e.getMessage() != null ? e.getMessage() : "";
                            runOnUiThread(() -> Toast.makeText(this,
                                    getString(R.string.account_network_error, msg),
                                    Toast.LENGTH_LONG).show());
                        }
                    });
                })
                .show();
    }

    // ── Мои видео: диалог загрузки ──

    private void showAccountAddVideoDialog(TextView vcStatus) {
        // Needs a saved, selected channel. Every pending add-video field is reset, so nothing from
        // an earlier dialog is sent. The new dialog's views go into the shared fields for the
        // picker callbacks.
        if (TextUtils.isEmpty(selectedChannelId) || creatingNewChannel) {
            Toast.makeText(this, R.string.account_vc_need_channel_first, Toast.LENGTH_SHORT).show();
            return;
        }
        pendingChannelVideoUri = null;
        pendingChannelVideoName = null;
        pendingChannelPosterJpeg = null;
        pendingChannelVideoTitle = "";
        pendingChannelVideoDesc = "";

        View dv = LayoutInflater.from(this).inflate(R.layout.dialog_video_channel_upload, null, false);
        EditText etTitle = dv.findViewById(R.id.dlg_vc_title);
        EditText etDesc = dv.findViewById(R.id.dlg_vc_desc);
        Button btnPickFile = dv.findViewById(R.id.dlg_vc_pick_file);
        android.widget.TextView tvFileName = dv.findViewById(R.id.dlg_vc_file_name);
        android.widget.ImageView posterPreview = dv.findViewById(R.id.dlg_vc_poster_preview);
        Button btnPickPoster = dv.findViewById(R.id.dlg_vc_pick_poster);
        android.widget.ProgressBar progress = dv.findViewById(R.id.dlg_vc_progress);
        android.widget.TextView progressText = dv.findViewById(R.id.dlg_vc_progress_text);
        Button btnCancel = dv.findViewById(R.id.dlg_vc_cancel);
        Button btnUpload = dv.findViewById(R.id.dlg_vc_upload);

        btnPickFile.setVisibility(View.VISIBLE);

        this.accountPosterPreview = posterPreview;
        this.accountUploadProgress = progress;
        this.accountUploadProgressText = progressText;
        this.accountUploadBtn = btnUpload;
        this.accountFileNameView = tvFileName;

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.video_channel_add_video)
                .setView(dv)
                .create();
        this.accountUploadDialog = dlg;

        btnPickFile.setOnClickListener(v -> {
            // Title and description are stored before the chooser opens and stored again when
            // Upload is tapped, so the upload always uses the latest text.
            pendingChannelVideoTitle = etTitle.getText() != null
                    ? etTitle.getText().toString().trim() : "";
            pendingChannelVideoDesc = etDesc.getText() != null
                    ? etDesc.getText().toString().trim() : "";
            if (pickChannelVideo != null) {
                pickChannelVideo.launch(
                        VideoFileChooser.create(this, getString(R.string.video_channel_pick_chooser)));
            }
        });
        btnPickPoster.setOnClickListener(v -> {
            // The poster picker needs a video to take frames from; mode 1 makes its result the new
            // upload's poster.
            if (pendingChannelVideoUri == null) {
                Toast.makeText(this, R.string.account_vc_need_file, Toast.LENGTH_SHORT).show();
                return;
            }
            accountPosterPickMode = 1;
            launchChannelPosterPicker(pendingChannelVideoUri);
        });
        btnCancel.setOnClickListener(v -> dlg.dismiss());
        btnUpload.setOnClickListener(v -> {
            pendingChannelVideoTitle = etTitle.getText() != null
                    ? etTitle.getText().toString().trim()
                    : "";
            pendingChannelVideoDesc = etDesc.getText() != null
                    ? etDesc.getText().toString().trim()
                    : "";
            uploadAccountChannelVideo(vcStatus);
        });

        dlg.setOnDismissListener(d -> {
            this.accountPosterPreview = null;
            this.accountUploadProgress = null;
            this.accountUploadProgressText = null;
            this.accountUploadBtn = null;
            this.accountFileNameView = null;
            if (accountUploadDialog == d) accountUploadDialog = null;
        });
        dlg.show();
    }

    // ── Мои видео: сохранение канала ──

    private void saveAccountVideoChannel(TextView vcStatus) {
        // Creates or updates a channel from the form. The creation flag and target id are read
        // before the background call, so changing the selection in the meantime does not change
        // which channel is saved. A max_channels error is shown as the limit message.
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            vcStatus.setText(R.string.account_profile_details_need_login);
            return;
        }
        EditText etName = findViewById(R.id.et_account_vc_name);
        EditText etDesc = findViewById(R.id.et_account_vc_desc);
        String name = etName != null ? etName.getText().toString().trim() : "";
        String desc = etDesc != null ? etDesc.getText().toString().trim() : "";
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.account_vc_need_name, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean createNew = creatingNewChannel;
        String channelIdTarget = createNew ? null : selectedChannelId;
        vcStatus.setText("");
        final String fName = name;
        final String fDesc = desc;
        final String fChannelId = channelIdTarget;
        io.execute(() -> {
            try {
                LansarelApi.VideoChannelDetail saved = LansarelApi.saveMyVideoChannel(
                        this, token, fName, fDesc, collectVcLinks(),
                        fChannelId, createNew);
                runOnUiThread(() -> {
                    // After saving, creation mode ends and the returned id becomes the selection.
                    // The refresh then keeps that channel selected because it is in the new list.
                    creatingNewChannel = false;
                    if (saved != null && !TextUtils.isEmpty(saved.channelId)) {
                        selectedChannelId = LansarelApi.normalizeChannelId(saved.channelId);
                    }
                    Toast.makeText(this, R.string.account_vc_saved, Toast.LENGTH_SHORT).show();
                    refreshAccountVideoChannelUi();
                });
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "";
                if ("max_channels".equals(msg)) {
                    msg = getString(R.string.account_vc_max_channels);
                }
                final String display = msg;
                runOnUiThread(() -> vcStatus.setText(
                        getString(R.string.account_network_error, display)));
            }
        });
    }

    // ── Мои видео: загрузка видео в канал ──

    private void uploadAccountChannelVideo(TextView vcStatus) {
        // Checks the session, the selected channel and a picked file. If no poster exists yet, the
        // first frame is extracted now, before the upload starts; with still no poster the upload
        // is refused. The video goes up first, and its returned id is then used to upload the
        // poster.
        String token = SessionPrefs.getToken(this);
        String channelId = selectedChannelId;
        if (TextUtils.isEmpty(token)) {
            vcStatus.setText(R.string.account_profile_details_need_login);
            return;
        }
        if (TextUtils.isEmpty(channelId) || creatingNewChannel) {
            Toast.makeText(this, R.string.account_vc_need_channel_first, Toast.LENGTH_SHORT).show();
            return;
        }
        Uri videoUri = pendingChannelVideoUri;
        if (videoUri == null) {
            Toast.makeText(this, R.string.account_vc_need_file, Toast.LENGTH_SHORT).show();
            return;
        }
        byte[] posterBytes = pendingChannelPosterJpeg;
        if (posterBytes == null || posterBytes.length == 0) {
            pendingChannelPosterJpeg = VideoPosterPickerActivity.extractFrameJpeg(this, videoUri, 0);
            posterBytes = pendingChannelPosterJpeg;
        }
        if (posterBytes == null || posterBytes.length == 0) {
            Toast.makeText(this, R.string.video_poster_picker_required, Toast.LENGTH_SHORT).show();
            return;
        }

        // Progress goes to the dialog's bar when a dialog is open, and to the activity's own bar
        // otherwise.
        android.widget.ProgressBar progressBar = accountUploadProgress;
        if (progressBar == null) {
            progressBar = findViewById(R.id.account_vc_upload_progress);
        }
        final android.widget.ProgressBar pb = progressBar;
        final String fTitle = pendingChannelVideoTitle != null ? pendingChannelVideoTitle : "";
        final String fDesc = pendingChannelVideoDesc != null ? pendingChannelVideoDesc : "";
        final Uri fVideoUri = videoUri;
        final byte[] fPoster = posterBytes;
        final String fFileName = pendingChannelVideoName != null && !pendingChannelVideoName.isEmpty()
                ? pendingChannelVideoName : "video.mp4";
        // The file size comes from OpenableColumns.SIZE and stays 0 when the provider does not
        // report it.
        long fileSizeTmp = 0;
        try {
            android.database.Cursor c = getContentResolver().query(fVideoUri, new String[]{
                    android.provider.OpenableColumns.SIZE}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int idx = c.getColumnIndex(android.provider.OpenableColumns.SIZE);
                        if (idx >= 0) fileSizeTmp = c.getLong(idx);
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception ignored) {}
        final long fileSize = fileSizeTmp;

        vcStatus.setText(R.string.account_vc_upload_video);
        if (accountUploadBtn != null) accountUploadBtn.setEnabled(false);
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
            pb.setProgress(0);
        }
        if (accountUploadProgressText != null) {
            accountUploadProgressText.setVisibility(View.VISIBLE);
            accountUploadProgressText.setText(R.string.add_vc_from_chat_uploading);
        }

        io.execute(() -> {
            try {
                String videoId = LansarelApi.uploadChannelVideoFromUri(this, token, fVideoUri,
                        fFileName, fTitle, fDesc, channelId, percent -> runOnUiThread(() -> {
                            if (pb != null) pb.setProgress(percent);
                            // Sizes in MB for the progress line. Example: 52,428,800 bytes is 50.0
                            // MB, so at 40% it shows 20.0 of 50.0. With an unknown size both
                            // values are 0.
                            double totalMb = fileSize > 0 ? fileSize / (1024.0 * 1024.0) : 0.0;
                            double uploadedMb = totalMb * percent / 100.0;
                            String msg = getString(R.string.add_vc_from_chat_progress_fmt,
                                    percent, uploadedMb, totalMb > 0 ? totalMb : uploadedMb);
                            vcStatus.setText(msg);
                            if (accountUploadProgressText != null) {
                                accountUploadProgressText.setText(msg);
                            }
                        }));
                // An empty id counts as a failure, because the poster upload needs the new video
                // id.
                if (videoId == null || videoId.isEmpty()) {
                    throw new IllegalStateException("no_video_id");
                }
                LansarelApi.uploadChannelPosterFromBytes(this, token, videoId, fPoster, channelId);
                runOnUiThread(() -> {
                    pendingChannelVideoUri = null;
                    pendingChannelVideoName = null;
                    pendingChannelPosterJpeg = null;
                    pendingChannelVideoTitle = null;
                    pendingChannelVideoDesc = null;
                    if (pb != null) {
                        pb.setProgress(100);
                        pb.setVisibility(View.GONE);
                    }
                    vcStatus.setText("");
                    if (accountUploadDialog != null) accountUploadDialog.dismiss();

                    // Ищем phoneKey этого канала в моём списке каналов — нужен для
                    // перехода в VideoChannelActivity; иначе берём цифры моего телефона.
                    String phoneKey = "";
                    for (LansarelApi.VideoChannelListItem it : myVcChannels) {
                        if (LansarelApi.normalizeChannelId(it.channelId)
                                .equals(LansarelApi.normalizeChannelId(channelId))) {
                            phoneKey = it.phoneKey;
                            break;
                        }
                    }
                    if (TextUtils.isEmpty(phoneKey)) {
                        String myPhone = com.lansarel.app.SessionPrefs.getPhone(this);
                        phoneKey = myPhone != null ? myPhone.replaceAll("\\D", "") : "";
                    }
                    final String finalPhoneKey = phoneKey;
                    final String finalChannelId = channelId;
                    final String finalVideoId = videoId;

                    // After the celebration, the channel screen opens focused on the new video.
                    // Without any phoneKey, the channel is fetched again here instead.
                    VcUploadCelebration.show(this, () -> {
                        if (!TextUtils.isEmpty(finalPhoneKey)) {
                            Intent i = new Intent(this, VideoChannelActivity.class);
                            i.putExtra("extra_phone_key", finalPhoneKey);
                            i.putExtra("extra_channel_id", finalChannelId);
                            i.putExtra("extra_focus_video_id", finalVideoId);
                            startActivity(i);
                        } else {
                            // Запасной путь — обновим «Мои видео каналы», чтобы
                            // новое видео появилось в списке хотя бы там.
                            selectMyChannel(finalChannelId);
                        }
                    });
                });
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "";
                runOnUiThread(() -> {
                    if (accountUploadBtn != null) accountUploadBtn.setEnabled(true);
                    if (pb != null) pb.setVisibility(View.GONE);
                    vcStatus.setText(getString(R.string.account_network_error, msg));
                });
            }
        });
    }

    /**
     * Sends the video URI as a string extra; the caller must set accountPosterPickMode first,
     * because the result handler routes by it.
     */
    private void launchChannelPosterPicker(Uri videoUri) {
        Intent i = new Intent(this, VideoPosterPickerActivity.class);
        i.putExtra("extra_video_uri", videoUri.toString());
        posterPickerLauncher.launch(i);
    }

    // ── Обложка канала ──

    /**
     * Привязывает URL обложки канала к ImageView и кнопке удаления.
     * Если URL пустой — кнопка скрыта, обложка очищается и заливается фоном.
     */
    private void bindAccountVcCover(String coverUrl) {
        // The cover is loaded through the 960px server preview. The untrimmed... the trimmed raw
        // URL is the cache signature, so a different cover URL always reloads. An empty URL clears
        // the image, sets the background color and hides the delete button.
        if (ivAccountVcCover == null) return;
        String raw = coverUrl == null ? "" : coverUrl.trim();
        android.view.View btn = findViewById(R.id.btn_account_vc_delete_cover);
        if (raw.isEmpty()) {
            try {
                com.bumptech.glide.Glide.with(this).clear(ivAccountVcCover);
            } catch (Throwable ignored) {
            }
            ivAccountVcCover.setImageDrawable(null);
            ivAccountVcCover.setBackgroundColor(0xFFECEFF1);
            if (btn != null) btn.setVisibility(android.view.View.GONE);
            return;
        }
        if (btn != null) btn.setVisibility(android.view.View.VISIBLE);
        String resolved = LansarelApi.absoluteUrl(this, raw);
        String capped = LansarelApi.mediaUrlWithServerPreviewMax(resolved, 960);
        try {
            com.bumptech.glide.Glide.with(this)
                    .load(capped)
                    .apply(new com.bumptech.glide.request.RequestOptions()
                            .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                            .centerCrop()
                            .dontAnimate()
                            .signature(new com.bumptech.glide.signature.ObjectKey(raw))
                            .error(android.R.drawable.sym_def_app_icon))
                    .into(ivAccountVcCover);
        } catch (Throwable ignored) {
            ivAccountVcCover.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }

    private void confirmDeleteChannelCover() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.account_vc_delete_cover)
                .setPositiveButton(android.R.string.ok, (d, w) -> deleteChannelCover())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Needs a session and a saved channel. After the server deletes the cover it is cleared
     * locally, and a no_channel error is shown as the select-a-channel hint.
     */
    private void deleteChannelCover() {
        String token = SessionPrefs.getToken(this);
        String chId = selectedChannelId;
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.account_profile_details_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(chId) || creatingNewChannel) {
            Toast.makeText(this, R.string.account_vc_need_channel_first, Toast.LENGTH_SHORT).show();
            return;
        }
        io.execute(() -> {
            try {
                LansarelApi.deleteChannelCover(this, token, chId);
                runOnUiThread(() -> {
                    bindAccountVcCover("");
                    Toast.makeText(this, R.string.account_vc_cover_deleted, Toast.LENGTH_SHORT)
                            .show();
                });
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "";
                if ("no_channel".equals(msg)) {
                    msg = getString(R.string.account_vc_need_channel_first);
                }
                final String out = msg;
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.account_network_error, out), Toast.LENGTH_LONG).show());
            }
        });
    }

    /** Сжимает обрезанное изображение в JPEG, отправляет на сервер, обновляет UI. */
    private void uploadChannelCover(Uri croppedUri) {
        // Checks the session and channel before doing any work. Compression and the base64 upload
        // run on io, and the returned cover URL is shown. A no_channel error gets the same mapping
        // as for delete.
        String token = SessionPrefs.getToken(this);
        String chId = selectedChannelId;
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.account_profile_details_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(chId) || creatingNewChannel) {
            Toast.makeText(this, R.string.account_vc_need_channel_first, Toast.LENGTH_SHORT).show();
            return;
        }
        io.execute(() -> {
            try {
                byte[] raw = compressChannelCover(croppedUri);
                String coverUrl = LansarelApi.uploadChannelCoverBase64(this, token, raw, chId);
                runOnUiThread(() -> {
                    bindAccountVcCover(coverUrl);
                    Toast.makeText(this, R.string.account_vc_cover_uploaded, Toast.LENGTH_SHORT)
                            .show();
                });
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "";
                if ("no_channel".equals(msg)) {
                    msg = getString(R.string.account_vc_need_channel_first);
                }
                final String out = msg;
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.account_network_error, out), Toast.LENGTH_LONG).show());
            }
        });
    }

    // Decodes the image downsampled so that neither side exceeds 1280px, then re-encodes it as JPEG.
    private byte[] compressChannelCover(Uri uri) throws Exception {
        // Two passes: the first reads only the bounds, and the second decodes with a power-of-two
        // sample. Example: 4000x3000 goes to sample 4, about 1000x750. If the decoder returns more
        // than 1280px on a side anyway, it is scaled down; for example 1500x1000 becomes 1280x853.
        // The result is JPEG at quality 85.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IllegalStateException("stream");
            }
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sampleSize = 1;
        while (bounds.outWidth / sampleSize > 1280 || bounds.outHeight / sampleSize > 1280) {
            sampleSize *= 2;
        }
        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IllegalStateException("stream");
            }
            bitmap = BitmapFactory.decodeStream(in, null, decodeOpts);
        }
        if (bitmap == null) {
            throw new IllegalStateException("decode");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (Math.max(width, height) > 1280) {
            float scale = 1280f / Math.max(width, height);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
            // createScaledBitmap can return the same bitmap, so the source is recycled only when a
            // new one was made.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * Asks the provider for the _display_name column, the value behind
     * OpenableColumns.DISPLAY_NAME. Returns null when there is no row, no column, or any error.
     */
    private String queryDisplayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_display_name");
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Wires the baraholka section. Creating a store is limited to ten and uses the editor, whose
     * callback refreshes the list. Save, Cancel and Add product work on the current selection, and
     * add product uses "default" when no store is selected.
     */
    private void bindAccountBaraholkaUi(TextView statusView) {
        View btnCreate = findViewById(R.id.btn_account_bh_create);
        View btnSave = findViewById(R.id.btn_account_bh_save);
        View btnCancel = findViewById(R.id.btn_account_bh_cancel);
        View btnEdit = findViewById(R.id.btn_account_bh_edit);
        View btnAdd = findViewById(R.id.btn_account_bh_add_product);
        if (btnCreate != null) {
            btnCreate.setOnClickListener(v -> {
                if (myBhStores.size() >= 10) {
                    Toast.makeText(this, R.string.bh_max_stores, Toast.LENGTH_SHORT).show();
                    return;
                }
                BaraholkaEditors.showCreateStoreEditor(this, this::refreshAccountBaraholkaUi);
            });
        }
        if (btnEdit != null) {
            btnEdit.setOnClickListener(v -> {
                // With no store and no products, Edit shows the inline form. Otherwise the store
                // detail is fetched for the full editor, and a failed fetch falls back to the
                // inline form.
                if (selectedBhProducts.isEmpty() && TextUtils.isEmpty(selectedStoreId)) {
                    View form = findViewById(R.id.account_bh_form);
                    if (form != null) form.setVisibility(View.VISIBLE);
                    return;
                }
                String token = SessionPrefs.getToken(this);
                if (TextUtils.isEmpty(token) || TextUtils.isEmpty(selectedStoreId)) {
                    View form = findViewById(R.id.account_bh_form);
                    if (form != null) form.setVisibility(View.VISIBLE);
                    return;
                }
                io.execute(() -> {
                    try {
                        JSONObject detail = LansarelApi.fetchMyBaraholkaStore(this, token, selectedStoreId);
                        runOnUiThread(() -> BaraholkaEditors.showStoreEditor(this, detail, null, () -> selectMyStore(selectedStoreId)));
                    } catch (Exception ignored) {
                        runOnUiThread(() -> {
                            View form = findViewById(R.id.account_bh_form);
                            if (form != null) form.setVisibility(View.VISIBLE);
                        });
                    }
                });
            });
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> {
                creatingNewStore = false;
                View block = findViewById(R.id.account_bh_form);
                if (block != null) block.setVisibility(View.GONE);
                refreshAccountBaraholkaUi();
            });
        }
        if (btnSave != null) {
            btnSave.setOnClickListener(v -> saveAccountBaraholkaStore(statusView));
        }
        if (btnAdd != null) {
            btnAdd.setOnClickListener(v -> BaraholkaEditors.showProductEditor(this,
                    selectedStoreId != null ? selectedStoreId : "default", null,
                    () -> selectMyStore(selectedStoreId)));
        }
        refreshAccountBaraholkaUi();
    }

    /**
     * Prepares the inline form for a new store, with empty text, active checked and visibility set
     * to everyone. It hides the products block, the edit button and the current name, which belong
     * to an existing store. At ten stores it shows a toast instead.
     */
    private void startCreateNewStore() {
        if (myBhStores.size() >= 10) {
            Toast.makeText(this, R.string.account_bh_section, Toast.LENGTH_SHORT).show();
            return;
        }
        creatingNewStore = true;
        selectedStoreId = null;
        EditText name = findViewById(R.id.et_account_bh_name);
        EditText desc = findViewById(R.id.et_account_bh_desc);
        CheckBox active = findViewById(R.id.cb_account_bh_active);
        RadioButton visAll = findViewById(R.id.rb_account_bh_vis_all);
        if (name != null) {
            name.setText("");
        }
        if (desc != null) {
            desc.setText("");
        }
        if (active != null) {
            active.setChecked(true);
        }
        if (visAll != null) {
            visAll.setChecked(true);
        }
        View form = findViewById(R.id.account_bh_form);
        View productsBlock = findViewById(R.id.account_bh_products_block);
        View btnEdit = findViewById(R.id.btn_account_bh_edit);
        TextView current = findViewById(R.id.account_bh_current_name);
        if (form != null) form.setVisibility(View.VISIBLE);
        if (productsBlock != null) productsBlock.setVisibility(View.GONE);
        if (btnEdit != null) btnEdit.setVisibility(View.GONE);
        if (current != null) current.setVisibility(View.GONE);
        if (name != null) name.requestFocus();
    }

    /**
     * Works like the channel refresh: signed out, it hides the section and resets the state;
     * signed in, it fetches the stores, limits the create button to ten, redraws the rows and
     * repaints the preview. Unless creation mode is on, it selects the previous store if still
     * listed, otherwise the first one.
     */
    private void refreshAccountBaraholkaUi() {
        View block = findViewById(R.id.account_bh_block);
        View btnCreate = findViewById(R.id.btn_account_bh_create);
        View form = findViewById(R.id.account_bh_form);
        View btnEdit = findViewById(R.id.btn_account_bh_edit);
        View productsBlock = findViewById(R.id.account_bh_products_block);
        TextView current = findViewById(R.id.account_bh_current_name);
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            if (block != null) block.setVisibility(View.GONE);
            myBhStores.clear();
            selectedStoreId = null;
            creatingNewStore = false;
            return;
        }
        if (block != null) block.setVisibility(View.VISIBLE);
        io.execute(() -> {
            try {
                List<JSONObject> stores = LansarelApi.fetchMyBaraholkaStoresList(this, token);
                runOnUiThread(() -> {
                    if (!LansarelUi.isActivitySafe(this)) return;
                    myBhStores.clear();
                    if (stores != null) myBhStores.addAll(stores);
                    if (btnCreate != null) {
                        btnCreate.setVisibility(myBhStores.size() < 10
                                ? View.VISIBLE : View.GONE);
                    }
                    renderMyStoresList();
                    refreshPublicPreview();
                    if (creatingNewStore) return;
                    if (myBhStores.isEmpty()) {
                        selectedStoreId = null;
                        if (btnEdit != null) btnEdit.setVisibility(View.GONE);
                        if (productsBlock != null) productsBlock.setVisibility(View.GONE);
                        if (current != null) current.setVisibility(View.GONE);
                        if (form != null) form.setVisibility(View.GONE);
                        return;
                    }
                    String target = selectedStoreId;
                    if (TextUtils.isEmpty(target) || !containsStoreId(target)) {
                        target = myBhStores.get(0).optString("storeId", "default");
                    }
                    selectMyStore(target);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!LansarelUi.isActivitySafe(this)) return;
                    if (btnCreate != null) btnCreate.setVisibility(View.VISIBLE);
                    renderMyStoresList();
                });
            }
        });
    }

    /**
     * A null id and a store JSON without storeId both count as "default", so they match each
     * other.
     */
    private boolean containsStoreId(String storeId) {
        String target = storeId != null ? storeId : "default";
        for (JSONObject store : myBhStores) {
            if (target.equals(store.optString("storeId", "default"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws one block per store: a cover, the title with an inactive mark and product count, an
     * edit button, and up to 8 product thumbnails. Products without a first photo are skipped and
     * not counted. Example: with ten products of which three have no photo, the first eight with
     * photos are shown.
     */
    private void renderMyStoresList() {
        LinearLayout host = findViewById(R.id.account_bh_list_host);
        if (host == null) return;
        host.removeAllViews();
        String active = selectedStoreId != null ? selectedStoreId : "";
        float density = getResources().getDisplayMetrics().density;
        for (JSONObject store : myBhStores) {
            String storeId = store.optString("storeId", "default");
            boolean isActive = !creatingNewStore && storeId.equals(active);
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(0, (int) (4 * density), 0, (int) (8 * density));

            LinearLayout headerRow = new LinearLayout(this);
            headerRow.setOrientation(LinearLayout.HORIZONTAL);
            headerRow.setGravity(Gravity.CENTER_VERTICAL);

            ImageView cover = new ImageView(this);
            int coverSize = (int) (48 * density);
            LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(coverSize, coverSize);
            coverLp.setMarginEnd((int) (8 * density));
            cover.setLayoutParams(coverLp);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setBackgroundColor(0xFFECEFF1);
            String coverUrl = store.optString("coverUrl", "");
            if (!TextUtils.isEmpty(coverUrl)) {
                try {
                    Glide.with(this).load(LansarelApi.absoluteUrl(this, coverUrl)).centerCrop().into(cover);
                } catch (Throwable ignored) {
                }
            } else {
                cover.setImageResource(android.R.drawable.ic_menu_gallery);
            }
            headerRow.addView(cover);

            Button selectBtn = new Button(this, null, android.R.attr.buttonBarButtonStyle);
            String title = store.optString("storeName", getString(R.string.bh_store_fallback))
                    + (store.optBoolean("active", true) ? "" : getString(R.string.account_bh_inactive_mark))
                    + "\n" + getString(R.string.contact_profile_store_products, store.optInt("productCount", 0));
            selectBtn.setText(title);
            selectBtn.setAllCaps(false);
            if (isActive) {
                selectBtn.setTypeface(selectBtn.getTypeface(), android.graphics.Typeface.BOLD);
            }
            selectBtn.setOnClickListener(v -> {
                creatingNewStore = false;
                selectMyStore(storeId);
            });
            LinearLayout.LayoutParams selectLp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            headerRow.addView(selectBtn, selectLp);

            Button editBtn = new Button(this, null, android.R.attr.buttonBarButtonStyle);
            editBtn.setText(R.string.bh_edit);
            editBtn.setAllCaps(false);
            editBtn.setMinWidth((int) (72 * density));
            // Edit selects the store before the fetch, so the editor's callback refreshes that
            // store. Without a token it does nothing.
            editBtn.setOnClickListener(v -> {
                creatingNewStore = false;
                selectedStoreId = storeId;
                String token = SessionPrefs.getToken(this);
                if (TextUtils.isEmpty(token)) return;
                io.execute(() -> {
                    try {
                        JSONObject detail = LansarelApi.fetchMyBaraholkaStore(this, token, storeId);
                        runOnUiThread(() -> BaraholkaEditors.showStoreEditor(this, detail, null, () -> selectMyStore(storeId)));
                    } catch (Exception e) {
                        runOnUiThread(() -> Toast.makeText(this,
                                e.getMessage() != null ? e.getMessage() : "error", Toast.LENGTH_LONG).show());
                    }
                });
            });
            headerRow.addView(editBtn);
            item.addView(headerRow);

            JSONArray products = store.optJSONArray("products");
            if (products != null && products.length() > 0) {
                HorizontalScrollView scroll = new HorizontalScrollView(this);
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, (int) (6 * density), 0, 0);
                int shown = 0;
                for (int j = 0; j < products.length() && shown < 8; j++) {
                    JSONObject p = products.optJSONObject(j);
                    if (p == null) continue;
                    String url = "";
                    JSONArray photos = p.optJSONArray("photoUrls");
                    if (photos != null && photos.length() > 0) {
                        url = photos.optString(0, "");
                    }
                    if (TextUtils.isEmpty(url)) continue;
                    ImageView thumb = new ImageView(this);
                    int size = (int) (52 * density);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                    lp.setMarginEnd((int) (6 * density));
                    thumb.setLayoutParams(lp);
                    thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thumb.setBackgroundColor(0xFFECEFF1);
                    try {
                        Glide.with(this).load(LansarelApi.absoluteUrl(this, url)).centerCrop().into(thumb);
                    } catch (Throwable ignored) {
                    }
                    row.addView(thumb);
                    shown++;
                }
                if (shown > 0) {
                    scroll.addView(row);
                    item.addView(scroll);
                }
            }
            host.addView(item);
        }
    }

    /**
     * A null id becomes "default". The inline form closes and the products block shows at once;
     * the fetched detail then fills the name, form and product list. A failed fetch shows the
     * error and keeps the old product rows.
     */
    private void selectMyStore(String storeId) {
        selectedStoreId = storeId != null ? storeId : "default";
        creatingNewStore = false;
        renderMyStoresList();
        View formBlock = findViewById(R.id.account_bh_form);
        View btnEdit = findViewById(R.id.btn_account_bh_edit);
        View productsBlock = findViewById(R.id.account_bh_products_block);
        TextView current = findViewById(R.id.account_bh_current_name);
        if (formBlock != null) formBlock.setVisibility(View.GONE);
        if (btnEdit != null) btnEdit.setVisibility(View.VISIBLE);
        if (productsBlock != null) productsBlock.setVisibility(View.VISIBLE);
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        io.execute(() -> {
            try {
                JSONObject detail = LansarelApi.fetchMyBaraholkaStore(this, token, selectedStoreId);
                runOnUiThread(() -> {
                    if (current != null) {
                        current.setVisibility(View.VISIBLE);
                        String name = detail.optString("storeName", "");
                        boolean active = detail.optBoolean("active", true);
                        current.setText(name + (active ? "" : getString(R.string.account_bh_inactive_mark)));
                    }
                    fillBhFormFromDetail(detail);
                    selectedBhProducts.clear();
                    JSONArray products = detail.optJSONArray("products");
                    if (products != null) {
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject p = products.optJSONObject(i);
                            if (p != null) selectedBhProducts.add(p);
                        }
                    }
                    renderBhProductsList();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        e.getMessage() != null ? e.getMessage() : "error", Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Any visibility value other than "nobody" or "contacts", including a missing one, selects the
     * "all" button.
     */
    private void fillBhFormFromDetail(JSONObject detail) {
        if (detail == null) return;
        EditText name = findViewById(R.id.et_account_bh_name);
        EditText desc = findViewById(R.id.et_account_bh_desc);
        CheckBox active = findViewById(R.id.cb_account_bh_active);
        if (name != null) name.setText(detail.optString("storeName", ""));
        if (desc != null) desc.setText(detail.optString("description", ""));
        if (active != null) active.setChecked(detail.optBoolean("active", true));
        String vis = detail.optString("visibility", "all");
        RadioButton rbAll = findViewById(R.id.rb_account_bh_vis_all);
        RadioButton rbNobody = findViewById(R.id.rb_account_bh_vis_nobody);
        RadioButton rbContacts = findViewById(R.id.rb_account_bh_vis_contacts);
        if ("nobody".equals(vis) && rbNobody != null) {
            rbNobody.setChecked(true);
        } else if ("contacts".equals(vis) && rbContacts != null) {
            rbContacts.setChecked(true);
        } else if (rbAll != null) {
            rbAll.setChecked(true);
        }
    }

    /**
     * The reverse of the form fill: "nobody" is checked first, then "contacts", and anything else
     * returns "all".
     */
    private String accountBhVisibilityValue() {
        RadioButton nobody = findViewById(R.id.rb_account_bh_vis_nobody);
        RadioButton contacts = findViewById(R.id.rb_account_bh_vis_contacts);
        if (nobody != null && nobody.isChecked()) return "nobody";
        if (contacts != null && contacts.isChecked()) return "contacts";
        return "all";
    }

    /**
     * Builds the store JSON on io from the form and sends it. productsPerRow is always 2, and
     * createNew or storeId is added depending on the mode. The id in the reply becomes the
     * selection, falling back to the previous target when the reply has none.
     */
    private void saveAccountBaraholkaStore(TextView statusView) {
        String token = SessionPrefs.getToken(this);
        EditText name = findViewById(R.id.et_account_bh_name);
        EditText desc = findViewById(R.id.et_account_bh_desc);
        CheckBox active = findViewById(R.id.cb_account_bh_active);
        String storeName = name != null && name.getText() != null ? name.getText().toString().trim() : "";
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(storeName)) {
            Toast.makeText(this, R.string.account_bh_name, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean createNew = creatingNewStore;
        String targetStoreId = selectedStoreId;
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("name", storeName);
                body.put("description", desc != null && desc.getText() != null ? desc.getText().toString().trim() : "");
                body.put("active", active == null || active.isChecked());
                body.put("visibility", accountBhVisibilityValue());
                body.put("productsPerRow", 2);
                if (createNew) {
                    body.put("createNew", true);
                } else if (!TextUtils.isEmpty(targetStoreId)) {
                    body.put("storeId", targetStoreId);
                }
                JSONObject out = LansarelApi.saveBaraholkaStore(this, token, body);
                String newId = out.optString("storeId", targetStoreId);
                runOnUiThread(() -> {
                    creatingNewStore = false;
                    selectedStoreId = newId;
                    Toast.makeText(this, R.string.account_bh_saved, Toast.LENGTH_SHORT).show();
                    View block = findViewById(R.id.account_bh_form);
                    if (block != null) block.setVisibility(View.GONE);
                    refreshAccountBaraholkaUi();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        e.getMessage() != null ? e.getMessage() : "error", Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * One row per product: a thumbnail from the first photo, the name with code and inactive mark,
     * and an edit button. The editor gets the selected store, with "default" when none.
     */
    private void renderBhProductsList() {
        LinearLayout host = findViewById(R.id.account_bh_products_host);
        if (host == null) return;
        host.removeAllViews();
        for (JSONObject p : selectedBhProducts) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            float d = getResources().getDisplayMetrics().density;
            ImageView thumb = new ImageView(this);
            LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(
                    (int) (48f * d),
                    (int) (48f * d)
            );
            sl.setMarginEnd((int) (8f * d));
            thumb.setLayoutParams(sl);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackgroundColor(0xFFECEFF1);
            JSONArray ph = p.optJSONArray("photoUrls");
            String ph0 = "";
            if (ph != null && ph.length() > 0) ph0 = ph.optString(0, "");
            if (!"".equals(ph0)) {
                try {
                    Glide.with(this)
                            .load(LansarelApi.absoluteUrl(this, ph0))
                            .centerCrop()
                            .into(thumb);
                } catch (Throwable ignored) {
                }
            } else {
                thumb.setImageResource(android.R.drawable.ic_menu_gallery);
            }
            row.addView(thumb);
            TextView tv = new TextView(this);
            String name = p.optString("name", "—");
            String code = p.optString("code", "");
            if (!TextUtils.isEmpty(code)) {
                name += "\n" + getString(R.string.bh_product_code, code);
            }
            if (!p.optBoolean("active", true)) {
                name += getString(R.string.account_bh_inactive_mark);
            }
            tv.setText(name);
            LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, -2, 1);
            tv.setLayoutParams(tl);
            Button btn = new Button(this, null, android.R.attr.buttonBarButtonStyle);
            btn.setText(R.string.bh_edit_product);
            btn.setAllCaps(false);
            btn.setOnClickListener(v -> BaraholkaEditors.showProductEditor(
                    this, selectedStoreId != null ? selectedStoreId : "default", p,
                    () -> selectMyStore(selectedStoreId)));
            row.addView(tv);
            row.addView(btn);
            host.addView(row);
        }
    }

    /**
     * An empty text hides the message line instead of showing a blank row.
     */
    private void cardMediaMsg(String text) {
        TextView v = findViewById(R.id.account_card_media_msg);
        if (v == null) return;
        if (TextUtils.isEmpty(text)) {
            v.setVisibility(View.GONE);
            v.setText("");
        } else {
            v.setVisibility(View.VISIBLE);
            v.setText(text);
        }
    }

    /**
     * Maps known upload and list error codes to messages. not_found and server become
     * network-error messages, empty is treated like a bad type, and any other code is shown as it
     * came.
     */
    private String cardMediaErrorText(String err) {
        if ("invalid_token".equals(err)) {
            return getString(R.string.account_card_media_need_login);
        }
        if ("too_many".equals(err)) {
            return getString(R.string.account_card_media_too_many);
        }
        if ("too_large".equals(err)) {
            return getString(R.string.account_card_media_too_large);
        }
        if ("bad_type".equals(err)) {
            return getString(R.string.account_card_media_bad_type);
        }
        if ("not_found".equals(err)) {
            return getString(R.string.account_network_error, err);
        }
        if ("server".equals(err)) {
            return getString(R.string.account_network_error, err);
        }
        if ("empty".equals(err)) {
            return getString(R.string.account_card_media_bad_type);
        }
        return err == null ? "" : err;
    }

    /**
     * Fetches the gallery unless an upload is running. Its request number must still be current
     * when the result arrives, and a newer upload or load discards it. Errors are shown only under
     * the same conditions.
     */
    private void loadCardMedia() {
        if (cardMediaBusy) return;
        final String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        final int req = ++cardMediaReq;
        io.execute(() -> {
            try {
                final JSONArray media = LansarelApi.fetchCardMedia(this, token);
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    if (req != cardMediaReq) return;
                    if (cardMediaBusy) return;
                    cardMediaLoaded = true;
                    renderCardMedia(media);
                });
            } catch (Exception ex) {
                final String msg = ex.getMessage() != null ? ex.getMessage() : "";
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    if (req != cardMediaReq) return;
                    if (cardMediaBusy) return;
                    cardMediaMsg(cardMediaErrorText(msg));
                });
            }
        });
    }

    /**
     * Uploads the picked files one by one. Each reply is the full list, so the last one is
     * rendered. The first failure stops the loop, and files uploaded before it stay on the server.
     * Example: three URIs with one null show steps 1/3 and 2/3.
     */
    private void uploadCardMediaUris(final List<Uri> uris) {
        if (uris == null || uris.isEmpty()) return;
        final String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.account_card_media_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        cardMediaBusy = true;
        final int req = ++cardMediaReq;
        cardMediaMsg(getString(R.string.account_card_media_uploading));
        io.execute(() -> {
            String err = null;
            JSONArray last = null;
            try {
                int n = 0;
                for (final Uri uri : uris) {
                    if (uri == null) continue;
                    n++;
                    final int step = n;
                    final int total = uris.size();
                    runOnUiThread(() -> cardMediaMsg(getString(R.string.account_card_media_uploading) + " " + step + "/" + total));
                    last = LansarelApi.uploadCardMedia(
                            this,
                            token,
                            uri,
                            cardMediaFileName(uri),
                            getContentResolver().getType(uri)
                    );
                }
            } catch (Exception e) {
                err = e.getMessage() != null ? e.getMessage() : "error";
            }
            final String fin = err;
            final JSONArray fl = last;
            runOnUiThread(() -> {
                // The busy flag is cleared even when the result is stale or the activity is
                // finishing, so later loads are never blocked.
                cardMediaBusy = false;
                if (isFinishing()) return;
                if (req != cardMediaReq) return;
                if (fin != null) {
                    cardMediaMsg(cardMediaErrorText(fin));
                } else {
                    cardMediaLoaded = true;
                    renderCardMedia(fl != null ? fl : new JSONArray());
                    cardMediaMsg(getString(R.string.account_card_media_saved));
                }
            });
        });
    }

    /** Отображаемое имя файла с расширением для сервера. */
    private String cardMediaFileName(Uri uri) {
        // Keeps a name that already ends in a known image or video extension; otherwise an
        // extension is picked from the MIME type. Example: "IMG_1" as image/png becomes
        // "IMG_1.png". An unrecognised video type gets .mp4, and a missing or unknown type gets
        // .jpg.
        String name = queryDisplayName(uri);
        if (name == null || name.trim().isEmpty()) name = "file";
        String lower = name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".webp") || lower.endsWith(".gif")
                || lower.endsWith(".mp4") || lower.endsWith(".webm") || lower.endsWith(".mov")) {
            return name;
        }
        String mime = getContentResolver().getType(uri);
        if (mime == null) mime = "";
        if (mime.contains("png")) return name + ".png";
        if (mime.contains("webp")) return name + ".webp";
        if (mime.contains("gif")) return name + ".gif";
        if (mime.contains("webm")) return name + ".webm";
        if (mime.contains("quicktime")) return name + ".mov";
        if (mime.startsWith("video")) return name + ".mp4";
        return name + ".jpg";
    }

    /**
     * Used for delete and reorder replies. Unlike load and upload, it does not check the request
     * counter.
     */
    private void applyCardMedia(final JSONArray media, final String msg) {
        cardMediaLoaded = true;
        renderCardMedia(media != null ? media : new JSONArray());
        cardMediaMsg(msg);
    }

    /**
     * Reads the current ids from the array stored as the list's tag. del deletes by id. up and
     * down swap neighbours, for example [a,b,c] with up at index 2 gives [a,c,b], and the whole
     * order is sent. A move past either end, or an unknown op, does nothing.
     */
    private void moveCardMedia(String op, final String id, int index, int total) {
        final String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(id)) return;
        LinearLayout list = findViewById(R.id.account_card_media_list);
        if (list == null) return;
        Object tag = list.getTag();
        if (!(tag instanceof JSONArray)) return;
        final JSONArray items = (JSONArray) tag;
        JSONArray order = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            order.put(items.optJSONObject(i) != null ? items.optJSONObject(i).optString("id") : "");
        }
        if ("del".equals(op)) {
            cardMediaMsg(getString(R.string.account_card_media_uploading));
            io.execute(() -> {
                try {
                    final JSONArray media = LansarelApi.deleteCardMedia(this, token, id);
                    runOnUiThread(() -> {
                        if (isFinishing()) return;
                        applyCardMedia(media, getString(R.string.account_card_media_removed));
                    });
                } catch (Exception ex) {
                    final String err = ex.getMessage() != null ? ex.getMessage() : "";
                    runOnUiThread(() -> cardMediaMsg(cardMediaErrorText(err)));
                }
            });
            return;
        }
        if ("up".equals(op) && index > 0) {
            String t = order.optString(index - 1);
            try {
                order.put(index - 1, order.optString(index));
                order.put(index, t);
            } catch (Exception ignored) {
            }
        } else if ("down".equals(op) && index < order.length() - 1) {
            String t = order.optString(index + 1);
            try {
                order.put(index + 1, order.optString(index));
                order.put(index, t);
            } catch (Exception ignored) {
            }
        } else {
            return;
        }
        io.execute(() -> {
            try {
                final JSONArray media = LansarelApi.orderCardMedia(this, token, order);
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    applyCardMedia(media, getString(R.string.account_card_media_order_saved));
                });
            } catch (Exception ex) {
                final String err = ex.getMessage() != null ? ex.getMessage() : "";
                runOnUiThread(() -> cardMediaMsg(cardMediaErrorText(err)));
            }
        });
    }

    /**
     * Rebuilds the gallery and stores the array as the list's tag, which moveCardMedia reads. A
     * video without a poster uses its URL with the extension replaced, so ".../v1.mp4" becomes
     * ".../v1_poster.jpg". Each item gets up, down and remove tools, and an empty array shows the
     * empty text.
     */
    @SuppressWarnings("ConstantConditions")
    private void renderCardMedia(JSONArray media) {
        LinearLayout list = findViewById(R.id.account_card_media_list);
        if (list == null) return;
        list.removeAllViews();
        if (media == null) media = new JSONArray();
        list.setTag(media);
        if (media.length() == 0) {
            TextView empty = new TextView(this);
            empty.setText(R.string.account_card_media_empty);
            empty.setTextColor(0xFF546E7A);
            empty.setTextSize(13f);
            list.addView(empty);
            return;
        }
        float d = getResources().getDisplayMetrics().density;
        for (int i = 0; i < media.length(); i++) {
            JSONObject item = media.optJSONObject(i);
            if (item == null) continue;
            final String itemId = item.optString("id", "");
            final String kind = item.optString("kind", "image");
            String url = item.optString("url", "");
            String name = item.optString("name", "");

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = Math.round(8f * d);
            row.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) rowLp.topMargin = Math.round(8f * d);
            row.setLayoutParams(rowLp);
            row.setBackgroundColor(0xFFFAFAFA);

            ImageView preview = new ImageView(this);
            LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    Math.round(160f * d));
            preview.setLayoutParams(pl);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setBackgroundColor(0xFF111111);
            String poster = item.optString("poster", "");
            if (TextUtils.isEmpty(poster) && "video".equals(kind) && url.lastIndexOf('.') > 0) {
                poster = url.substring(0, url.lastIndexOf('.')) + "_poster.jpg";
            }
            if ("video".equals(kind)) {
                preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                try {
                    Glide.with(this)
                            .load(LansarelApi.absoluteUrl(this, poster))
                            .fitCenter()
                            .error(R.drawable.ic_remind_melody_pick_video_photo)
                            .into(preview);
                } catch (Throwable ignored) {
                    preview.setImageResource(R.drawable.ic_remind_melody_pick_video_photo);
                    preview.setScaleType(ImageView.ScaleType.CENTER);
                }
            } else if (!TextUtils.isEmpty(url)) {
                try {
                    Glide.with(this)
                            .load(LansarelApi.absoluteUrl(this, url))
                            .fitCenter()
                            .into(preview);
                } catch (Throwable ignored) {
                }
            }
            row.addView(preview);

            if (!TextUtils.isEmpty(name)) {
                TextView tn = new TextView(this);
                tn.setText(name);
                tn.setTextColor(0xFF455A64);
                tn.setTextSize(12f);
                tn.setPadding(0, Math.round(4f * d), 0, 0);
                row.addView(tn);
            }

            // Up is disabled on the first item and down on the last, so moves past the ends are
            // never offered.
            final int idx = i;
            final int n = media.length();
            row.addView(cardMediaTool(
                    R.drawable.ic_crop_arrow_up,
                    R.string.account_card_media_up,
                    idx > 0,
                    () -> moveCardMedia("up", itemId, idx, n)));
            row.addView(cardMediaTool(
                    R.drawable.ic_crop_arrow_down,
                    R.string.account_card_media_down,
                    idx < n - 1,
                    () -> moveCardMedia("down", itemId, idx, n)));
            row.addView(cardMediaTool(
                    R.drawable.ic_remind_media_delete,
                    R.string.account_card_media_remove,
                    true,
                    () -> moveCardMedia("del", itemId, idx, n)));
            list.addView(row);
        }
    }

    /**
     * Builds one icon-and-label row. A disabled tool is dimmed to 40% alpha and has no click
     * listener at all.
     */
    private View cardMediaTool(int iconRes, int labelRes, boolean enabled, Runnable onClick) {
        float d = getResources().getDisplayMetrics().density;
        LinearLayout tool = new LinearLayout(this);
        tool.setOrientation(LinearLayout.HORIZONTAL);
        tool.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tl.topMargin = Math.round(4f * d);
        tool.setLayoutParams(tl);
        tool.setPadding(Math.round(6f * d), Math.round(4f * d), Math.round(6f * d), Math.round(4f * d));
        tool.setBackgroundColor(0xFFFFFFFF);
        tool.setEnabled(enabled);
        tool.setAlpha(enabled ? 1f : 0.4f);
        ImageView icon = new ImageView(this);
        int icPx = Math.round(40f * d);
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(icPx, icPx);
        icon.setLayoutParams(il);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setImageResource(iconRes);
        TextView label = new TextView(this);
        label.setText(labelRes);
        label.setTextColor(0xFF263238);
        label.setTextSize(15f);
        label.setTypeface(label.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setMarginStart(Math.round(10f * d));
        label.setLayoutParams(ll);
        tool.addView(icon);
        tool.addView(label);
        if (enabled) tool.setOnClickListener(v -> onClick.run());
        return tool;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the camera URI for the restore logic at the top of onCreate.
        outState.putParcelable(STATE_AVATAR_CAMERA_URI, avatarCameraUri);
    }

    @Override
    protected void onDestroy() {
        // Pending handler work is removed first, so no delayed measurement or posted result runs
        // after destroy. shutdownNow then interrupts the running job and drops the queued ones.
        profileCheckHandler.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void pickBhProductPhotos(boolean mainPhoto) {
        // The flag must be set before launch, because the pickBhPhotos callback reads it to tell
        // main-photo picks from extra photos.
        BaraholkaEditors.pendingMainPhotoPick = mainPhoto;
        if (pickBhPhotos != null) {
            pickBhPhotos.launch("image/*");
        }
    }

    @Override
    public void pickBhProductVideos() {
        if (pickBhVideos != null) {
            pickBhVideos.launch("video/*");
        }
    }

    @Override
    public void captureBhProductPhoto(boolean mainPhoto) {
        if (bhCapture != null) {
            bhCapture.capturePhoto(mainPhoto);
        }
    }

    @Override
    public void captureBhProductVideo() {
        if (bhCapture != null) {
            bhCapture.captureVideo();
        }
    }
}
