/*
 * Shows one video channel as a grid of clips and lets its owner add, edit, re-cover and delete
 * clips, while other viewers react and comment. Every network call and frame extraction runs on
 * the single-thread executor `io`, and results are applied back on the UI thread through
 * `runOnUiThread`. The upload and edit dialogs share the `active*` view fields, and the two result
 * launchers read the `pending*`, `pickingReplaceVideo`, `posterPickMode` and `posterTargetVideoId`
 * fields. Each launcher callback therefore depends on the dialog state that was set before it was
 * launched. The column count of 1 to 5 is stored in preferences, and any value above 1 switches
 * cards to a compact layout without reactions or comments.
 */
package com.lansarel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The activity needs `EXTRA_PHONE_KEY`, and it finishes at once when that extra is empty.
 * `EXTRA_CHANNEL_ID` and `EXTRA_FOCUS_VIDEO_ID` are optional.
 */
public final class VideoChannelActivity extends AppCompatActivity {

	/**
	 * Stored in the "lansarel_vc" private preferences. `onCreate` clamps the value to 1..5, and
	 * `resetColsToDefault` removes the key so the next read falls back to `DEFAULT_COLS`.
	 */
	private static final String PREF_COLS = "vc_channel_cols";
	private static final int DEFAULT_COLS = 3;

	/**
	 * Passed through `LansarelApi.normalizeChannelId`. When no extra is given, `channelId` keeps
	 * its field default of "default".
	 */
	public static final String EXTRA_CHANNEL_ID = "extra_channel_id";
	public static final String EXTRA_PHONE_KEY = "extra_phone_key";
	/**
	 * When set, the player opens on the matching clip after the first load whose list is
	 * non-empty.
	 */
	public static final String EXTRA_FOCUS_VIDEO_ID = "extra_focus_video_id";

	private TextView emptyView;
	private TextView titleView;
	private TextView descView;
	private LinearLayout linksHost;
	private ImageView avatarView;
	private LinearLayout colsBar;
	private RecyclerView recycler;
	private ImageButton addFab;

	/**
	 * Serves both as the grid span count and as the switch between compact cards (`cols` > 1) and
	 * full cards (`cols` == 1).
	 */
	private int cols = DEFAULT_COLS;
	private GridLayoutManager gridLm;
	/**
	 * A single worker thread, so loads, uploads, reactions and deletions run one after another in
	 * submission order.
	 */
	private ExecutorService io;
	/**
	 * Written on the UI thread in `onDestroy` and checked before `load` and inside its UI
	 * callbacks, so no views are touched after destruction.
	 */
	private volatile boolean destroyed;

	/**
	 * Starts as the intent extra and is replaced by the server's phone key after each successful
	 * load. All later API calls use the replaced value.
	 */
	private String channelPhoneKey;
	private String channelId = "default";
	/**
	 * Left empty when the session has no phone. It is used only to decide which reaction chips
	 * count as the user's own.
	 */
	private String myPhoneNorm;
	/**
	 * Set from each load. It controls the add button, the per-card owner menu, and whether the
	 * channel is marked as seen.
	 */
	private boolean isOwner;
	/**
	 * Prefers the server's phone key and falls back to its plain phone field. It stays null until
	 * the first successful load.
	 */
	private String ownerPhone;
	private String ownerName;
	private String ownerAvatarUrl;
	private String ownerCity;
	private String ownerComment;
	private String ownerWebsite;
	private ShotAdapter adapter;
	/**
	 * Cleared by `maybeOpenFocusedVideo` once a non-empty list has been searched. After a
	 * successful upload it is set again to the new clip's id.
	 */
	private String pendingFocusVideoId;
	/**
	 * Both fields are filled by `load`. They supply the title and cover for channel invites, and
	 * the cover falls back to the owner avatar.
	 */
	private String channelTitleCached;
	private String channelCoverUrl;

	// Выбранный файл + обложка для нового ролика (заполняется в диалоге загрузки).
	private Uri pendingUploadUri;
	/**
	 * Reset when the upload dialog opens and after a successful upload. `pendingUploadTitle` and
	 * `pendingUploadDesc` are re-read from the text fields on each pick and upload click.
	 */
	private String pendingUploadName;
	private byte[] pendingUploadPosterJpeg;
	private String pendingUploadTitle;
	private String pendingUploadDesc;

	// Активный диалог загрузки (для прогресса/кнопки/превью).
	private AlertDialog activeUploadDialog;
	/**
	 * These views belong to whichever dialog was opened last, upload or edit, and are nulled on
	 * dismiss. Every launcher callback null-checks them, because a result can arrive after the
	 * dialog has closed.
	 */
	private ImageView activePosterPreview;
	private ProgressBar activeUploadProgress;
	private TextView activeUploadProgressText;
	private Button activeUploadBtn;
	private TextView activeFileNameView;

	// Выбор файла ролика.
	private ActivityResultLauncher<Intent> pickVideoLauncher;
	// Внутренний пикер обложки (возвращает JPEG).
	private ActivityResultLauncher<Intent> posterPickerLauncher;
	// Выбор обложки для уже загруженного ролика.
	private String posterTargetVideoId;

	// Диалог редактирования ролика.
	private LansarelApi.VideoChannelVideo editTargetVideo;
	/**
	 * Null means the user picked no new cover. On save, the existing poster is then kept, unless a
	 * replacement file triggers an automatic frame-0 cover.
	 */
	private byte[] editPendingPosterJpeg;

	// Замена файла видео в режиме редактирования.
	private Uri pendingReplaceUri;
	/**
	 * Filled only by the video picker while `pickingReplaceVideo` is true. The edit save path
	 * uploads the file under the existing clip id.
	 */
	private String pendingReplaceName;
	/**
	 * Lets the shared `pickVideoLauncher` callback route a picked file to the replace fields
	 * instead of the new-upload fields. The callback resets it right away.
	 */
	private boolean pickingReplaceVideo;

	// Режим выбора обложки: 0=нет, 1=для диалога загрузки, 2=для диалога редактирования.
	private int posterPickMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		io = Executors.newSingleThreadExecutor();
		setContentView(R.layout.activity_video_channel);

		// Handles the file picked for either a new upload or an edit replacement. It keeps a read
		// grant on the URI, records its display name, and then extracts frame 0 on `io` as the
		// default cover.
		pickVideoLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				if (result.getResultCode() != RESULT_OK) return;
				Uri uri = VideoFileChooser.uriFromResult(result.getData());
				if (uri == null) return;
				// Read access is taken before any later background work reads the URI, meaning
				// frame extraction, upload and size query.
				VideoFileChooser.takeReadPermission(this, uri, result.getData());
				pendingUploadUri = uri;
				pendingUploadName = queryDisplayName(uri);
				// Copied into a local before the flag is reset, because the UI lambda below runs
				// later and must still know which dialog the file belongs to.
				boolean isEdit = pickingReplaceVideo;
				if (isEdit) {
					pickingReplaceVideo = false;
					pendingReplaceUri = uri;
					pendingReplaceName = pendingUploadName;
					// In edit mode the upload fields are cleared again, so a replacement pick
					// never leaves a URI behind for the add-video flow.
					pendingUploadUri = null;
					pendingUploadName = null;
				}
				io.execute(() -> {
					// Runs off the UI thread. A null or empty result just hides the preview in
					// `showPosterPreviewBytes`, and the upload path retries extraction before
					// sending.
					byte[] jpeg = VideoPosterPickerActivity.extractFrameJpeg(this, uri, 0);
					runOnUiThread(() -> {
						if (isEdit) {
							editPendingPosterJpeg = jpeg;
							if (activeFileNameView != null) {
								activeFileNameView.setVisibility(View.VISIBLE);
								// The literal name is shown when the content provider reports no
								// display name.
								activeFileNameView.setText(pendingReplaceName != null ? pendingReplaceName : "video.mp4");
							}
						} else {
							pendingUploadPosterJpeg = jpeg;
							if (activeFileNameView != null) {
								activeFileNameView.setVisibility(View.VISIBLE);
								activeFileNameView.setText(pendingUploadName != null ? pendingUploadName : "video.mp4");
							}
						}
						// Shows the bytes in whichever dialog is active. When no dialog is active,
						// the call does nothing.
						showPosterPreviewBytes(jpeg);
					});
				});
			}
		);

		// Receives the JPEG from the poster picker and routes it in a fixed order: first the
		// existing clip in `posterTargetVideoId`, then the edit dialog (mode 2), otherwise the
		// upload dialog.
		posterPickerLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				// On cancel or no data, both routing fields are cleared so a later pick does not
				// go to a stale target.
				if (result.getResultCode() != RESULT_OK || result.getData() == null) {
					posterTargetVideoId = null;
					posterPickMode = 0;
					return;
				}
				byte[] jpeg = VideoPosterPickerActivity.readPosterResult(result.getData());
				if (jpeg != null && jpeg.length > 0) {
					// Only `pickPosterForExisting` sets this field, and that path uploads
					// immediately instead of waiting for a dialog save.
					if (posterTargetVideoId != null) {
						// Выбор обложки для уже загруженного ролика.
						uploadPosterForExisting(posterTargetVideoId, jpeg);
						posterTargetVideoId = null;
						posterPickMode = 0;
					} else if (posterPickMode == 2) {
						editPendingPosterJpeg = jpeg;
						showPosterPreviewBytes(jpeg);
						posterPickMode = 0;
					} else {
						pendingUploadPosterJpeg = jpeg;
						showPosterPreviewBytes(jpeg);
						posterPickMode = 0;
					}
				} else {
					// A null or zero-length JPEG counts as a picker failure and resets both
					// routing fields.
					Toast.makeText(this, R.string.video_poster_picker_error, Toast.LENGTH_SHORT).show();
					posterTargetVideoId = null;
					posterPickMode = 0;
				}
			}
		);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.video_channels_title);
		}
		toolbar.setNavigationOnClickListener(v -> finish());

		emptyView = findViewById(R.id.channel_empty);
		titleView = findViewById(R.id.channel_title);
		descView = findViewById(R.id.channel_desc);
		linksHost = findViewById(R.id.channel_links_host);
		avatarView = findViewById(R.id.channel_avatar);
		colsBar = findViewById(R.id.channel_cols_bar);
		recycler = findViewById(R.id.channel_videos_recycler);
		addFab = findViewById(R.id.channel_add_fab);

		// Clamped and written back, so an out-of-range stored value is corrected for good. For
		// example, a stored 7 becomes 5 and 5 is saved.
		cols = getSharedPreferences("lansarel_vc", MODE_PRIVATE).getInt(PREF_COLS, DEFAULT_COLS);
		if (cols < 1) cols = 1;
		if (cols > 5) cols = 5;
		getSharedPreferences("lansarel_vc", MODE_PRIVATE).edit().putInt(PREF_COLS, cols).apply();

		// The span is set from the clamped `cols` before the adapter is attached, so the first
		// bind already uses the right width.
		gridLm = new GridLayoutManager(this, cols);
		recycler.setLayoutManager(gridLm);
		adapter = new ShotAdapter();
		recycler.setAdapter(adapter);
		rebuildColsBar();

		String phone = SessionPrefs.getPhone(this);
		// Normalized so it compares with reaction user lists in the same form used by
		// `hasMyReaction`.
		myPhoneNorm = phone != null ? LansarelApi.normalizePhone(phone) : "";

		avatarView.setOnClickListener(v -> openOwnerProfile());

		addFab.setOnClickListener(v -> showAddVideoDialog());

		TextView inviteBtn = findViewById(R.id.channel_invite_btn);
		if (inviteBtn != null) {
			inviteBtn.setOnClickListener(v -> inviteToChannel());
		}

		// The extras are read after the listeners are set. With no phone key the activity finishes
		// before any load or view binding from server data.
		channelPhoneKey = getIntent().getStringExtra(EXTRA_PHONE_KEY);
		channelId = LansarelApi.normalizeChannelId(getIntent().getStringExtra(EXTRA_CHANNEL_ID));
		pendingFocusVideoId = getIntent().getStringExtra(EXTRA_FOCUS_VIDEO_ID);
		if (TextUtils.isEmpty(channelPhoneKey)) {
			finish();
			return;
		}
		load(channelPhoneKey);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!TextUtils.isEmpty(channelPhoneKey) && !destroyed) {
			load(channelPhoneKey);
		}
	}

	@Override
	protected void onDestroy() {
		// Set before shutting down the executor, so UI callbacks already posted by finishing tasks
		// see it and return early.
		destroyed = true;
		// `shutdownNow` interrupts the running task and drops queued ones, so pending uploads or
		// reactions are abandoned.
		if (io != null) io.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Rebuilds the column selector: buttons 1 to 5 with the current count highlighted, then a
	 * reset icon, appended after the bar's first child.
	 */
	private void rebuildColsBar() {
		while (colsBar.getChildCount() > 1) colsBar.removeViewAt(1);
		float density = getResources().getDisplayMetrics().density;
		for (int n = 1; n <= 5; n++) {
			TextView btn = new TextView(this);
			btn.setText(String.valueOf(n));
			btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// Converts dp to pixels. At density 2.0 this gives 20 px horizontal and 12 px vertical
			// padding.
			int ph = Math.round(10 * density);
			int pv = Math.round(6 * density);
			btn.setPadding(ph, pv, ph, pv);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			);
			lp.setMarginEnd(Math.round(4 * density));
			btn.setLayoutParams(lp);
			styleColBtn(btn, n == cols);
			// A separate final copy per iteration, so each lambda captures its own count instead
			// of the loop variable.
			final int colCount = n;
			btn.setOnClickListener(v -> setCols(colCount));
			colsBar.addView(btn);
		}

		ImageButton resetBtn = new ImageButton(this);
		resetBtn.setImageResource(R.drawable.ic_reset_cols);
		resetBtn.setBackgroundColor(0x00000000);
		resetBtn.setContentDescription(getString(R.string.video_channel_cols_reset_cd));
		int ip = Math.round(4 * density);
		resetBtn.setPadding(ip, ip, ip, ip);
		LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
			Math.round(36 * density), Math.round(36 * density));
		rp.setMarginStart(Math.round(6 * density));
		resetBtn.setLayoutParams(rp);
		resetBtn.setOnClickListener(v -> resetColsToDefault());
		colsBar.addView(resetBtn);

		// Long-pressing the first child also resets the columns. That child is the one kept from
		// the layout, or button "1" if the bar started empty.
		if (colsBar.getChildCount() > 0) {
			colsBar.getChildAt(0).setOnLongClickListener(v -> {
				resetColsToDefault();
				return true;
			});
		}
	}

	/**
	 * Removes the stored key instead of writing 3. The next `onCreate` then reads `DEFAULT_COLS`
	 * through `getInt`'s fallback.
	 */
	private void resetColsToDefault() {
		cols = DEFAULT_COLS;
		getSharedPreferences("lansarel_vc", MODE_PRIVATE).edit().remove(PREF_COLS).apply();
		// The span changes before the rebind because card heights and compact mode are computed
		// from `cols` in `onBindViewHolder`.
		gridLm.setSpanCount(cols);
		rebuildColsBar();
		if (adapter != null) adapter.notifyDataSetChanged();
		Toast.makeText(this,
			getString(R.string.video_channel_cols_reset_done, DEFAULT_COLS),
			Toast.LENGTH_SHORT).show();
	}

	/**
	 * Highlights the button for the active column count and gives the rest the plain style.
	 */
	private void styleColBtn(TextView btn, boolean selected) {
		btn.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		btn.setTextColor(selected ? 0xFFFFFFFF : 0xFF37474F);
		btn.setBackgroundColor(selected ? 0xFF1565C0 : 0xFFECEFF1);
	}

	/**
	 * Ignores out-of-range values and the current value, so tapping the selected button does no
	 * rebind. Otherwise it persists the value, updates the span and refreshes all cards.
	 */
	private void setCols(int next) {
		if (next < 1 || next > 5 || next == cols) return;
		cols = next;
		getSharedPreferences("lansarel_vc", MODE_PRIVATE).edit().putInt(PREF_COLS, cols).apply();
		gridLm.setSpanCount(cols);
		rebuildColsBar();
		// A full rebind is needed because each card's poster height and its compact or full layout
		// depend on `cols`.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fetches the channel on `io` and applies it on the UI thread: owner fields, title,
	 * description, links, avatar and the filtered clip list. It then marks the channel seen and
	 * maybe opens a focused clip.
	 */
	private void load(String phoneKey) {
		if (destroyed) return;
		String token = SessionPrefs.getToken(this);
		// Without a token or phone key no request is made, and the empty view is shown with
		// whatever text it already has.
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(phoneKey)) {
			emptyView.setVisibility(View.VISIBLE);
			return;
		}
		io.execute(() -> {
			try {
				LansarelApi.VideoChannelDetail data =
					LansarelApi.fetchVideoChannel(this, token, phoneKey, channelId);
				runOnUiThread(() -> {
					if (destroyed) return;
					// A null response is shown as an empty channel, with the add button hidden
					// even for an owner.
					if (data == null) {
						emptyView.setVisibility(View.VISIBLE);
						emptyView.setText(R.string.video_channel_no_videos);
						addFab.setVisibility(View.GONE);
						return;
					}
					isOwner = data.isOwner;
					addFab.setVisibility(isOwner ? View.VISIBLE : View.GONE);
					ownerPhone = !TextUtils.isEmpty(data.phoneKey) ? data.phoneKey : data.phone;
					ownerName = data.ownerName;
					ownerAvatarUrl = data.ownerAvatarUrl;
					ownerCity = data.ownerCity;
					ownerComment = data.ownerComment;
					ownerWebsite = data.ownerWebsite;
					// Later requests, invites and the player use the server's canonical key and
					// channel id in place of the intent values.
					if (!TextUtils.isEmpty(data.phoneKey)) channelPhoneKey = data.phoneKey;
					if (!TextUtils.isEmpty(data.channelId)) channelId = LansarelApi.normalizeChannelId(data.channelId);
					String chName = TextUtils.isEmpty(data.channelName)
						? getString(R.string.video_channels_title)
						: data.channelName;
					channelTitleCached = chName;
					// The cover is trimmed. An empty cover falls back to the owner avatar, so
					// invites still carry an image when the owner has one.
					channelCoverUrl = data.coverUrl != null ? data.coverUrl.trim() : "";
					if (TextUtils.isEmpty(channelCoverUrl) && data.ownerAvatarUrl != null) {
						channelCoverUrl = data.ownerAvatarUrl;
					}
					if (getSupportActionBar() != null) getSupportActionBar().setTitle(chName);
					titleView.setText(chName);

					if (!TextUtils.isEmpty(data.description)) {
						descView.setVisibility(View.VISIBLE);
						descView.setText(data.description);
					} else {
						descView.setVisibility(View.GONE);
					}

					bindChannelLinks(data.links);
					bindAvatar(avatarView, data.ownerAvatarUrl);

					// Only entries that exist and have a non-empty URL reach the adapter. The
					// player snapshot and focus lookup use this filtered list.
					List<LansarelApi.VideoChannelVideo> videos = new ArrayList<>();
					for (LansarelApi.VideoChannelVideo v : data.videos) {
						if (v != null && v.exists && !TextUtils.isEmpty(v.url)) videos.add(v);
					}
					adapter.setItems(videos);
					emptyView.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
					// These run after `setItems`, so the focus lookup and later snapshots see the
					// new list.
					markChannelSeenAsync();
					maybeOpenFocusedVideo(videos);
				});
			} catch (Exception e) {
				runOnUiThread(() -> {
					if (destroyed) return;
					emptyView.setVisibility(View.VISIBLE);
					String msg = e.getMessage() != null ? e.getMessage() : getString(R.string.video_channels_load_error);
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				});
			}
		});
	}

	private void openOwnerProfile() {
		// Before the first successful load `ownerPhone` is null, and it is passed to the dialog as
		// is.
		EcardMiniDialog.show(this, ownerPhone);
	}

	/**
	 * Rebuilds the links block from scratch. Entries with no URL are skipped, a title is shown on
	 * a line above its URL, and the block is hidden when no row was added. For example, two links
	 * where one has an empty URL produce one row.
	 */
	private void bindChannelLinks(List<LansarelApi.VideoChannelLink> links) {
		if (linksHost == null) return;
		linksHost.removeAllViews();
		if (links == null || links.isEmpty()) {
			linksHost.setVisibility(View.GONE);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		boolean any = false;
		for (LansarelApi.VideoChannelLink ln : links) {
			if (ln == null || TextUtils.isEmpty(ln.url)) continue;
			TextView tv = new TextView(this);
			String label = !TextUtils.isEmpty(ln.title) ? (ln.title + "\n" + ln.url) : ln.url;
			tv.setText(label);
			tv.setTextColor(0xFF1565C0);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			int v = Math.round(2 * density);
			tv.setPadding(0, v, 0, v);
			final String url = ln.url;
			tv.setOnClickListener(v2 -> {
				try {
					// Opens the URL with `ACTION_VIEW`. Any exception, such as no app handling the
					// link, is swallowed so a tap never crashes the screen.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception ignored) {}
			});
			linksHost.addView(tv);
			any = true;
		}
		linksHost.setVisibility(any ? View.VISIBLE : View.GONE);
	}

	/**
	 * Tells the server that a non-owner has seen the channel and stores the returned unread total.
	 * The phone key is read on the UI thread before the task is queued.
	 */
	private void markChannelSeenAsync() {
		String token = SessionPrefs.getToken(this);
		String pk = channelPhoneKey;
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(pk)) return;
		if (isOwner) return;
		io.execute(() -> {
			try {
				VideoChannelUnreadStore.setTotal(this, LansarelApi.markVideoChannelSeen(this, token, pk, channelId));
			} catch (Exception ignored) {}
		});
	}

	/**
	 * Opens the new-clip dialog. It clears the previous pending upload, inflates the shared upload
	 * layout and points the `active*` fields at this dialog's views.
	 */
	private void showAddVideoDialog() {
		pendingUploadUri = null;
		pendingUploadName = null;
		pendingUploadPosterJpeg = null;
		pendingUploadTitle = "";
		pendingUploadDesc = "";
		View dv = LayoutInflater.from(this).inflate(R.layout.dialog_video_channel_upload, null, false);
		EditText edTitle = dv.findViewById(R.id.dlg_vc_title);
		EditText edDesc = dv.findViewById(R.id.dlg_vc_desc);
		Button btnPick = dv.findViewById(R.id.dlg_vc_pick_file);
		TextView fileName = dv.findViewById(R.id.dlg_vc_file_name);
		ImageView posterPreview = dv.findViewById(R.id.dlg_vc_poster_preview);
		Button btnPickPoster = dv.findViewById(R.id.dlg_vc_pick_poster);
		ProgressBar progress = dv.findViewById(R.id.dlg_vc_progress);
		TextView progressText = dv.findViewById(R.id.dlg_vc_progress_text);
		Button btnCancel = dv.findViewById(R.id.dlg_vc_cancel);
		Button btnUpload = dv.findViewById(R.id.dlg_vc_upload);
		btnPick.setVisibility(View.VISIBLE);

		activePosterPreview = posterPreview;
		activeUploadProgress = progress;
		activeUploadProgressText = progressText;
		activeUploadBtn = btnUpload;
		activeFileNameView = fileName;

		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.video_channel_add_video)
			.setView(dv)
			.setCancelable(true)
			.create();
		activeUploadDialog = dlg;

		btnPick.setOnClickListener(v -> {
			// The title and description are captured before the picker leaves the screen. The
			// upload click reads them again, so the latest text is what gets sent.
			pendingUploadTitle = edTitle.getText() != null ? edTitle.getText().toString().trim() : "";
			pendingUploadDesc = edDesc.getText() != null ? edDesc.getText().toString().trim() : "";
			pickVideoLauncher.launch(VideoFileChooser.create(this, getString(R.string.video_channel_pick_chooser)));
		});

		btnPickPoster.setOnClickListener(v -> {
			// A cover needs the chosen file, because the poster picker takes its frames from that
			// video.
			if (pendingUploadUri == null) {
				Toast.makeText(this, R.string.account_vc_need_file, Toast.LENGTH_SHORT).show();
				return;
			}
			posterPickMode = 1; // обложка для активного диалога загрузки
			launchPosterPicker(pendingUploadUri);
		});

		btnCancel.setOnClickListener(v -> dlg.dismiss());

		btnUpload.setOnClickListener(v -> {
			pendingUploadTitle = edTitle.getText() != null ? edTitle.getText().toString().trim() : "";
			pendingUploadDesc = edDesc.getText() != null ? edDesc.getText().toString().trim() : "";
			doUploadPendingVideo();
		});

		// Clears the `active*` fields only if they still belong to this dialog. An edit dialog
		// opened later would have replaced them.
		dlg.setOnDismissListener(d -> {
			if (activeUploadDialog == d) {
				activeUploadDialog = null;
				activePosterPreview = null;
				activeUploadProgress = null;
				activeUploadProgressText = null;
				activeUploadBtn = null;
				activeFileNameView = null;
			}
		});
		dlg.show();
	}

	/**
	 * Shows the cover bytes through Glide, or hides the preview for null or empty bytes. It does
	 * nothing when no dialog is active.
	 */
	private void showPosterPreviewBytes(byte[] jpeg) {
		if (activePosterPreview == null) return;
		if (jpeg != null && jpeg.length > 0) {
			activePosterPreview.setVisibility(View.VISIBLE);
			Glide.with(this).load(jpeg).into(activePosterPreview);
		} else {
			activePosterPreview.setVisibility(View.GONE);
		}
	}

	private void launchPosterPicker(Uri videoUri) {
		// The poster picker receives the video URI as a string extra and returns JPEG bytes read
		// by `readPosterResult`.
		Intent intent = new Intent(this, VideoPosterPickerActivity.class);
		intent.putExtra("extra_video_uri", videoUri.toString());
		posterPickerLauncher.launch(intent);
	}

	/**
	 * Загружает pendingUploadUri + pendingUploadPosterJpeg в канал.
	 * Если обложка не выбрана вручную — генерирует кадр 0s автоматически.
	 * По завершении: диалог закрывается, салют, список перечитывается, ролик открывается.
	 */
	private void doUploadPendingVideo() {
		// Requires a token and a picked file. Both failures show the same "need file" toast.
		String token = SessionPrefs.getToken(this);
		if (TextUtils.isEmpty(token) || pendingUploadUri == null) {
			Toast.makeText(this, R.string.account_vc_need_file, Toast.LENGTH_SHORT).show();
			return;
		}
		// Если обложка не выбрана — генерируем автоматически.
		if (pendingUploadPosterJpeg == null || pendingUploadPosterJpeg.length == 0) {
			pendingUploadPosterJpeg = VideoPosterPickerActivity.extractFrameJpeg(this, pendingUploadUri, 0);
		}
		// An upload is refused when no cover could be produced, so the server never receives a
		// clip without a poster.
		if (pendingUploadPosterJpeg == null || pendingUploadPosterJpeg.length == 0) {
			Toast.makeText(this, R.string.video_poster_picker_required, Toast.LENGTH_SHORT).show();
			return;
		}

		// The pending fields are copied into finals, so clearing or reusing them while the upload
		// runs does not affect it.
		final Uri fileUri = pendingUploadUri;
		final String fname = (pendingUploadName != null && !pendingUploadName.isEmpty()) ? pendingUploadName : "video.mp4";
		final String title = pendingUploadTitle != null ? pendingUploadTitle : "";
		final String desc  = pendingUploadDesc  != null ? pendingUploadDesc  : "";
		final byte[] poster = pendingUploadPosterJpeg;
		// Zero when the provider reports no size. The progress text then shows no real megabyte
		// total.
		final long totalBytes = queryUriSize(fileUri);

		if (activeUploadBtn != null) activeUploadBtn.setEnabled(false);
		if (activeUploadProgress != null) { activeUploadProgress.setVisibility(View.VISIBLE); activeUploadProgress.setProgress(0); }
		if (activeUploadProgressText != null) { activeUploadProgressText.setVisibility(View.VISIBLE); activeUploadProgressText.setText(R.string.add_vc_from_chat_uploading); }

		io.execute(() -> {
			try {
				String videoId = LansarelApi.uploadChannelVideoFromUri(
					this, token, fileUri, fname, title, desc, channelId,
					pct -> runOnUiThread(() -> {
						if (activeUploadProgress != null) activeUploadProgress.setProgress(pct);
						if (activeUploadProgressText != null) {
							// For a 52428800-byte file at 40 percent, `totalMb` is 50.0 and
							// `uploadedMb` is 20.0, and the text shows 40, 20.0 and 50.0. With an
							// unknown size both values are 0.
							double totalMb = totalBytes > 0 ? totalBytes / (1024.0 * 1024.0) : 0;
							double uploadedMb = totalMb * pct / 100.0;
							activeUploadProgressText.setText(getString(
								R.string.add_vc_from_chat_progress_fmt, pct, uploadedMb, totalMb > 0 ? totalMb : uploadedMb));
						}
					})
				);
				// An empty id is turned into an exception so the catch block re-enables the button
				// and reports the failure.
				if (TextUtils.isEmpty(videoId)) throw new IllegalStateException("no_video_id");
				// Загружаем обложку.
				LansarelApi.uploadChannelPosterFromBytes(this, token, videoId, poster, channelId);
				runOnUiThread(() -> {
					// Сбрасываем временные данные.
					pendingUploadUri = null;
					pendingUploadName = null;
					pendingUploadTitle = null;
					pendingUploadDesc = null;
					pendingUploadPosterJpeg = null;
					// Закрываем диалог загрузки.
					if (activeUploadDialog != null) activeUploadDialog.dismiss();
					// After the celebration, the new id becomes the focus target and the list
					// reloads. `maybeOpenFocusedVideo` then opens the player on the fresh clip.
					VcUploadCelebration.show(this, () -> {
						// После перечитывания списка откроется только что загруженный ролик.
						pendingFocusVideoId = videoId;
						// Обновляем список, чтобы новый ролик появился.
						String pk = channelPhoneKey;
						if (pk != null) load(pk);
					});
				});
			} catch (Exception e) {
				String msg = e.getMessage() != null ? e.getMessage() : "";
				runOnUiThread(() -> {
					if (activeUploadBtn != null) activeUploadBtn.setEnabled(true);
					Toast.makeText(this, getString(R.string.account_network_error, msg), Toast.LENGTH_LONG).show();
				});
			}
		});
	}

	/** Возвращает размер файла по URI через ContentResolver (не открывая поток). */
	private long queryUriSize(Uri uri) {
		try {
			Cursor c = getContentResolver().query(uri, new String[]{ OpenableColumns.SIZE }, null, null, null);
			try {
				if (c != null && c.moveToFirst()) {
					int idx = c.getColumnIndex(OpenableColumns.SIZE);
					if (idx >= 0) return c.getLong(idx);
				}
			} finally {
				if (c != null) c.close();
			}
		} catch (Exception ignored) {}
		return 0L;
	}

	/**
	 * Uploads a new cover for an already published clip, then reloads so the card shows it.
	 * Without a token it silently does nothing.
	 */
	private void uploadPosterForExisting(String videoId, byte[] jpeg) {
		String token = SessionPrefs.getToken(this);
		if (TextUtils.isEmpty(token)) return;
		io.execute(() -> {
			try {
				LansarelApi.uploadChannelPosterFromBytes(this, token, videoId, jpeg, channelId);
				runOnUiThread(() -> {
					Toast.makeText(this, R.string.video_channel_poster_updated, Toast.LENGTH_SHORT).show();
					String pk = channelPhoneKey;
					if (pk != null) load(pk);
				});
			} catch (Exception e) {
				String msg = e.getMessage() != null ? e.getMessage() : "";
				runOnUiThread(() -> Toast.makeText(this, getString(R.string.account_network_error, msg), Toast.LENGTH_LONG).show());
			}
		});
	}

	/**
	 * Menu positions map to actions in array order: 0 edits, 1 sets a cover, 2 starts the two-step
	 * delete.
	 */
	private void showOwnerMenu(LansarelApi.VideoChannelVideo v) {
		CharSequence[] items = new CharSequence[] {
			getString(R.string.video_channel_edit),
			getString(R.string.video_channel_set_poster),
			getString(R.string.video_channel_delete),
		};
		new AlertDialog.Builder(this)
			.setItems(items, (d, which) -> {
				if (which == 0) showEditVideoDialog(v);
				else if (which == 1) pickPosterForExisting(v);
				else if (which == 2) confirmDeleteVideo(v);
			})
			.show();
	}

	/**
	 * Reuses the upload layout for editing. It resets all edit and replace state, prefills the
	 * title and description, shows the current remote poster, and rebinds the `active*` fields to
	 * this dialog.
	 */
	private void showEditVideoDialog(LansarelApi.VideoChannelVideo v) {
		editTargetVideo = v;
		editPendingPosterJpeg = null;
		pendingReplaceUri = null;
		pendingReplaceName = null;
		pickingReplaceVideo = false;
		View dv = LayoutInflater.from(this).inflate(R.layout.dialog_video_channel_upload, null, false);
		EditText edTitle = dv.findViewById(R.id.dlg_vc_title);
		EditText edDesc = dv.findViewById(R.id.dlg_vc_desc);
		Button btnPickReplace = dv.findViewById(R.id.dlg_vc_pick_file);
		TextView fileNameView = dv.findViewById(R.id.dlg_vc_file_name);
		ImageView posterPreview = dv.findViewById(R.id.dlg_vc_poster_preview);
		Button btnPickPoster = dv.findViewById(R.id.dlg_vc_pick_poster);
		ProgressBar progress = dv.findViewById(R.id.dlg_vc_progress);
		TextView progressText = dv.findViewById(R.id.dlg_vc_progress_text);
		Button btnCancel = dv.findViewById(R.id.dlg_vc_cancel);
		Button btnSave = dv.findViewById(R.id.dlg_vc_upload);

		btnPickReplace.setVisibility(View.VISIBLE);
		btnPickReplace.setText(R.string.vc_replace_video_file);
		btnSave.setText(android.R.string.ok);

		edTitle.setText(v.title);
		edDesc.setText(v.description);
		activePosterPreview = posterPreview;
		activeFileNameView = fileNameView;
		activeUploadProgress = progress;
		activeUploadProgressText = progressText;
		activeUploadBtn = btnSave;
		if (!TextUtils.isEmpty(v.posterUrl)) {
			posterPreview.setVisibility(View.VISIBLE);
			String url = LansarelApi.absoluteUrl(this, v.posterUrl);
			Glide.with(this).load(url).into(posterPreview);
		}
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.video_channel_edit)
			.setView(dv)
			.create();
		activeUploadDialog = dlg;

		// Sets the flag first, so the shared picker callback stores the file as a replacement and
		// extracts its frame 0 as the default cover.
		btnPickReplace.setOnClickListener(pv -> {
			pickingReplaceVideo = true;
			pickVideoLauncher.launch(VideoFileChooser.create(this, getString(R.string.video_channel_pick_chooser)));
		});
		btnPickPoster.setOnClickListener(pv -> {
			// Frames come from the replacement file when one was picked. Otherwise they come from
			// the clip's absolute remote URL, and without any URL the picker is not opened.
			Uri posterSrc = pendingReplaceUri != null ? pendingReplaceUri
				: (!TextUtils.isEmpty(v.url) ? Uri.parse(LansarelApi.absoluteUrl(this, v.url)) : null);
			if (posterSrc == null) {
				Toast.makeText(this, R.string.video_poster_picker_error, Toast.LENGTH_SHORT).show();
				return;
			}
			posterPickMode = 2;
			launchPosterPicker(posterSrc);
		});
		btnCancel.setOnClickListener(pv -> dlg.dismiss());
		// Saves in one of two ways. With a replacement file, the file is uploaded under the
		// existing id and a cover is always attempted. Without one, only the metadata is updated
		// and a cover is sent only when the user picked it.
		btnSave.setOnClickListener(pv -> {
			String token = SessionPrefs.getToken(this);
			if (TextUtils.isEmpty(token) || TextUtils.isEmpty(v.id)) return;
			final String title = edTitle.getText() != null ? edTitle.getText().toString().trim() : "";
			final String desc = edDesc.getText() != null ? edDesc.getText().toString().trim() : "";
			// The edit state is captured on the UI thread, so the background task sees the values
			// from the moment Save was pressed.
			final byte[] posterBytes = editPendingPosterJpeg;
			final Uri replaceUri = pendingReplaceUri;
			final String replaceName = (pendingReplaceName != null && !pendingReplaceName.isEmpty())
				? pendingReplaceName : "video.mp4";
			btnSave.setEnabled(false);
			// The progress UI appears only when a file is sent. A metadata-only save shows nothing
			// but the disabled button.
			if (progress != null && replaceUri != null) {
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(0);
			}
			if (progressText != null && replaceUri != null) {
				progressText.setVisibility(View.VISIBLE);
				progressText.setText(R.string.add_vc_from_chat_uploading);
			}
			io.execute(() -> {
				try {
					byte[] effectivePoster = posterBytes;
					if (replaceUri != null) {
						String videoId = LansarelApi.uploadChannelVideoFromUri(
							this, token, replaceUri, replaceName, title, desc, channelId, v.id,
							pct -> runOnUiThread(() -> {
								if (progress != null) progress.setProgress(pct);
								if (progressText != null) {
									progressText.setText(getString(R.string.account_vc_upload_video) + " " + pct + "%");
								}
							}));
						if (TextUtils.isEmpty(videoId)) throw new IllegalStateException("no_video_id");
						if (effectivePoster == null || effectivePoster.length == 0) {
							// Without a picked cover, frame 0 of the replacement file is used, so
							// the clip never keeps a poster from the old file.
							effectivePoster = VideoPosterPickerActivity.extractFrameJpeg(this, replaceUri, 0);
						}
						if (effectivePoster != null && effectivePoster.length > 0) {
							LansarelApi.uploadChannelPosterFromBytes(this, token, v.id, effectivePoster, channelId);
						}
					} else {
						LansarelApi.updateChannelVideo(this, token, v.id, title, desc, channelId);
						if (effectivePoster != null && effectivePoster.length > 0) {
							LansarelApi.uploadChannelPosterFromBytes(this, token, v.id, effectivePoster, channelId);
						}
					}
					runOnUiThread(() -> {
						// Dismissing fires the listener below, which clears the edit state, and
						// the reload then shows the saved clip.
						dlg.dismiss();
						String pk = channelPhoneKey;
						if (pk != null) load(pk);
					});
				} catch (Exception e) {
					String msg = e.getMessage() != null ? e.getMessage() : "";
					runOnUiThread(() -> {
						btnSave.setEnabled(true);
						Toast.makeText(this, getString(R.string.account_network_error, msg), Toast.LENGTH_LONG).show();
					});
				}
			});
		});
		// Clears the `active*` and edit fields unconditionally. `activeUploadDialog` is released
		// only if it still points at this dialog.
		dlg.setOnDismissListener(d -> {
			activePosterPreview = null;
			activeFileNameView = null;
			activeUploadProgress = null;
			activeUploadProgressText = null;
			activeUploadBtn = null;
			editPendingPosterJpeg = null;
			editTargetVideo = null;
			pendingReplaceUri = null;
			pendingReplaceName = null;
			pickingReplaceVideo = false;
			if (activeUploadDialog == d) activeUploadDialog = null;
		});
		dlg.show();
	}

	/**
	 * Requires a remote URL to frame from. Only `posterTargetVideoId` is set, so the poster result
	 * handler uploads straight away.
	 */
	private void pickPosterForExisting(LansarelApi.VideoChannelVideo v) {
		if (TextUtils.isEmpty(v.url)) return;
		posterTargetVideoId = v.id;
		launchPosterPicker(Uri.parse(LansarelApi.absoluteUrl(this, v.url)));
	}

	/**
	 * Deletion asks twice. The second dialog runs the actual request.
	 */
	private void confirmDeleteVideo(LansarelApi.VideoChannelVideo v) {
		new AlertDialog.Builder(this)
			.setMessage(R.string.video_channel_delete_confirm)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, (d, w) -> confirmDeleteVideoAgain(v))
			.show();
	}

	private void confirmDeleteVideoAgain(LansarelApi.VideoChannelVideo v) {
		new AlertDialog.Builder(this)
			.setMessage(R.string.video_channel_delete_confirm_again)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, (d, w) -> {
				String token = SessionPrefs.getToken(this);
				if (TextUtils.isEmpty(token) || TextUtils.isEmpty(v.id)) return;
				io.execute(() -> {
					try {
						// After a successful delete the list is reloaded from the server, not
						// edited locally.
						LansarelApi.deleteChannelVideo(this, token, v.id, channelId);
						runOnUiThread(() -> {
							String pk = channelPhoneKey;
							if (pk != null) load(pk);
						});
					} catch (Exception e) {
						String msg = e.getMessage() != null ? e.getMessage() : "";
						runOnUiThread(() -> Toast.makeText(this, getString(R.string.account_network_error, msg), Toast.LENGTH_LONG).show());
					}
				});
			})
			.show();
	}

	/**
	 * Sends the emoji to the server, which returns the full reaction map. The map replaces the
	 * clip's reactions in place, then one card is refreshed, or every card when the clip is no
	 * longer found.
	 */
	private void reactVideo(LansarelApi.VideoChannelVideo v, String emo) {
		String token = SessionPrefs.getToken(this);
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(v.id) || TextUtils.isEmpty(channelPhoneKey)) return;
		io.execute(() -> {
			try {
				LinkedHashMap<String, List<String>> reactions =
					LansarelApi.reactChannelVideo(this, token, channelPhoneKey, v.id, emo, channelId);
				runOnUiThread(() -> {
					v.reactions.clear();
					v.reactions.putAll(reactions);
					int idx = adapter.indexOf(v);
					if (idx >= 0) adapter.notifyItemChanged(idx);
					else adapter.notifyDataSetChanged();
				});
			} catch (Exception e) {
				String msg = e.getMessage() != null ? e.getMessage() : "";
				runOnUiThread(() -> Toast.makeText(this, getString(R.string.account_network_error, msg), Toast.LENGTH_SHORT).show());
			}
		});
	}

	/**
	 * Posts a comment or reply, where a null `parentId` means top level. The server's full comment
	 * list replaces the clip's comments, and the input is cleared only on success.
	 */
	private void sendComment(LansarelApi.VideoChannelVideo v, String text, String parentId, EditText input) {
		String token = SessionPrefs.getToken(this);
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(v.id) || TextUtils.isEmpty(channelPhoneKey)) return;
		io.execute(() -> {
			try {
				ArrayList<LansarelApi.VideoChannelComment> cmts =
					LansarelApi.commentChannelVideo(this, token, channelPhoneKey, v.id, text, parentId, channelId);
				runOnUiThread(() -> {
					v.comments.clear();
					v.comments.addAll(cmts);
					input.setText("");
					adapter.notifyDataSetChanged();
				});
			} catch (Exception e) {
				String msg = e.getMessage() != null ? e.getMessage() : "";
				runOnUiThread(() -> Toast.makeText(this, getString(R.string.account_network_error, msg), Toast.LENGTH_SHORT).show());
			}
		});
	}

	/**
	 * Builds an invite for the whole channel. An empty `videoId` separates it from a clip invite,
	 * and the cached title or a generic channel string serves as both title and channel name.
	 */
	private void inviteToChannel() {
		if (TextUtils.isEmpty(channelPhoneKey)) {
			Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
			return;
		}
		VideoChannelInviteSender.Payload p = new VideoChannelInviteSender.Payload();
		p.phoneKey = channelPhoneKey;
		p.channelId = LansarelApi.normalizeChannelId(channelId);
		p.videoId = "";
		p.title = !TextUtils.isEmpty(channelTitleCached) ? channelTitleCached : getString(R.string.video_channels_title);
		p.posterUrl = channelCoverUrl != null ? channelCoverUrl : "";
		p.channelName = p.title;
		VideoChannelInviteSender.pickAndSend(this, io, p, null);
	}

	/**
	 * Builds an invite for one clip. The id falls back to the file name, the title falls back to
	 * the file name and then to a literal, and the channel name falls back to the owner name.
	 */
	private void inviteToVideo(LansarelApi.VideoChannelVideo v) {
		if (TextUtils.isEmpty(channelPhoneKey) || v == null) return;
		VideoChannelInviteSender.Payload p = new VideoChannelInviteSender.Payload();
		p.phoneKey = channelPhoneKey;
		p.channelId = LansarelApi.normalizeChannelId(channelId);
		p.videoId = !TextUtils.isEmpty(v.id) ? v.id : (v.file != null ? v.file : "");
		p.title = !TextUtils.isEmpty(v.title) ? v.title : (!TextUtils.isEmpty(v.file) ? v.file : "Видео");
		p.posterUrl = v.posterUrl != null ? v.posterUrl.trim() : "";
		p.channelName = !TextUtils.isEmpty(channelTitleCached) ? channelTitleCached
			: (ownerName != null ? ownerName : "");
		VideoChannelInviteSender.pickAndSend(this, io, p, null);
	}

	/** Открывает плеер на ролике из pendingFocusVideoId, если он есть в списке. */
	private void maybeOpenFocusedVideo(List<LansarelApi.VideoChannelVideo> videos) {
		// The focus target is consumed only when the list is non-empty. A load that returns no
		// clips keeps it for the next load.
		String wanted = pendingFocusVideoId;
		if (TextUtils.isEmpty(wanted) || videos.isEmpty()) return;
		pendingFocusVideoId = null;
		LansarelApi.VideoChannelVideo target = null;
		for (LansarelApi.VideoChannelVideo v : videos) {
			if (v == null) continue;
			// Matches on the id, or on the file name when the id is empty, and also on either
			// field directly. A target given as a file name therefore still finds clips that have
			// ids.
			if (wanted.equals(!TextUtils.isEmpty(v.id) ? v.id : v.file)
				|| wanted.equals(v.file)
				|| wanted.equals(v.id)) {
				target = v;
				break;
			}
		}
		if (target != null) openVideo(target);
	}

	private void openVideo(LansarelApi.VideoChannelVideo v) {
		String pk = channelPhoneKey;
		if (pk == null) return;
		// The player receives a copy of the current adapter list plus the owner details from the
		// last load.
		VideoChannelPlayerActivity.start(this, pk, channelId, v, adapter.getPlayableSnapshot(),
			ownerPhone, ownerName, ownerAvatarUrl, ownerCity, ownerComment, ownerWebsite, isOwner);
	}

	/**
	 * Loads an avatar as a 192x192 circle, requested from the server at a preview size of 512. An
	 * empty URL cancels any pending Glide load on the view and shows the default app icon, so
	 * recycled views do not keep an old image.
	 */
	private void bindAvatar(ImageView view, String url) {
		String path = url != null ? url.trim() : "";
		if (path.isEmpty()) {
			Glide.with(view.getContext()).clear(view);
			view.setImageResource(android.R.drawable.sym_def_app_icon);
			return;
		}
		String loadUrl = LansarelApi.mediaUrlWithServerPreviewMax(
			LansarelApi.absoluteUrl(view.getContext(), path), 512);
		try {
			RequestOptions opts = new RequestOptions()
				.format(DecodeFormat.PREFER_RGB_565)
				.override(192, 192)
				.dontAnimate()
				.circleCrop()
				.error(android.R.drawable.sym_def_app_icon);
			Glide.with(view.getContext())
				.load(loadUrl)
				.apply(opts)
				.fallback(android.R.drawable.sym_def_app_icon)
				.into(view);
		} catch (Throwable ignored) {
			view.setImageResource(android.R.drawable.sym_def_app_icon);
		}
	}

	/**
	 * Returns the provider's display name, or null when the column is missing or the query fails.
	 * Callers then substitute "video.mp4".
	 */
	private String queryDisplayName(Uri uri) {
		try (Cursor c = getContentResolver().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			if (c != null && c.moveToFirst()) {
				int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (idx >= 0) return c.getString(idx);
			}
		} catch (Exception ignored) {}
		return null;
	}

	/** Дата ролика: метка времени → дд.ММ.гггг, иначе первые 10 символов строки. */
	private static String formatUploadedAt(String uploadedAt) {
		// A 10-digit value is read as seconds and multiplied by 1000, while 11 to 13 digits are
		// read as milliseconds. Any other string of 10 or more characters keeps its first 10, and
		// a shorter one is returned as is.
		if (uploadedAt == null) return "";
		String raw = uploadedAt.trim();
		if (raw.isEmpty()) return "";
		try {
			if (raw.matches("^\\d{10,13}$")) {
				long ms = Long.parseLong(raw);
				if (raw.length() <= 10) ms *= 1000L;
				SimpleDateFormat out = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
				return out.format(new Date(ms));
			}
			if (raw.length() >= 10) return raw.substring(0, 10);
			return raw;
		} catch (Exception ignored) {
			return raw.length() >= 10 ? raw.substring(0, 10) : raw;
		}
	}

	/**
	 * Rounds dp to pixels. At density 2.625, `dp(6)` gives `round(15.75)`, which is 16.
	 */
	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Renders one chip per emoji with at least one user, labelled with the emoji and the user
	 * count. The user's own reactions get the highlighted background, and a tap sends the same
	 * emoji through `reactVideo`. A trailing "+" opens the picker, and the row stays visible even
	 * when empty, so "+" is always reachable.
	 */
	private void bindReactions(LinearLayout layout, LansarelApi.VideoChannelVideo v, Runnable openPicker) {
		layout.removeAllViews();
		float d = getResources().getDisplayMetrics().density;
		int ph = Math.round(6 * d);
		int pv = Math.round(2 * d);
		boolean any = false;
		for (Map.Entry<String, List<String>> en : v.reactions.entrySet()) {
			String emo = en.getKey();
			List<String> users = en.getValue();
			if (emo == null || emo.isEmpty() || users == null || users.isEmpty()) continue;
			any = true;
			boolean mine = v.hasMyReaction(emo, myPhoneNorm);
			TextView chip = new TextView(this);
			chip.setText(emo + " " + users.size());
			chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			chip.setTextColor(Color.parseColor("#FFE6EDF3"));
			chip.setPadding(ph, pv, ph, pv);
			if (mine) {
				chip.setBackgroundResource(R.drawable.bg_chat_react_chip_mine);
			} else {
				chip.setBackgroundResource(R.drawable.bg_chat_react_chip);
			}
			chip.setOnClickListener(x -> reactVideo(v, emo));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			);
			lp.setMarginEnd(Math.round(4 * d));
			layout.addView(chip, lp);
		}
		TextView plus = new TextView(this);
		plus.setText("+");
		plus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		plus.setTextColor(Color.parseColor("#FF90CAF9"));
		plus.setPadding(ph, pv, ph, pv);
		plus.setOnClickListener(x -> openPicker.run());
		layout.addView(plus);
		layout.setVisibility(View.VISIBLE);
		if (!any && v.reactions.isEmpty()) layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Renders the comments flat in server order. Replies with a `parentId` are indented 12dp, the
	 * author name falls back to the phone, and each "reply" link passes its comment id to
	 * `onReply`.
	 */
	private void bindComments(LinearLayout layout, LansarelApi.VideoChannelVideo v, Consumer<String> onReply) {
		layout.removeAllViews();
		if (v.comments.isEmpty()) {
			layout.setVisibility(View.GONE);
			return;
		}
		float d = getResources().getDisplayMetrics().density;
		int indentPx = Math.round(12 * d);
		for (LansarelApi.VideoChannelComment c : v.comments) {
			if (c == null || TextUtils.isEmpty(c.text)) continue;

			final boolean isReply = !TextUtils.isEmpty(c.parentId);

			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setPadding(isReply ? indentPx : 0, Math.round(2 * d), 0, 0);

			ImageView av = new ImageView(this);
			int size = Math.round(20 * d);
			LinearLayout.LayoutParams avLp = new LinearLayout.LayoutParams(size, size);
			row.addView(av, avLp);
			bindAvatar(av, c.authorAvatarUrl);
			av.setOnClickListener(x -> EcardMiniDialog.show(this, c.phone));

			LinearLayout body = new LinearLayout(this);
			body.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			bodyLp.setMarginStart(Math.round(4 * d));

			TextView name = new TextView(this);
			name.setText(!TextUtils.isEmpty(c.authorName) ? c.authorName : c.phone);
			name.setTextColor(Color.parseColor("#FF90CAF9"));
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			body.addView(name);

			TextView txt = new TextView(this);
			txt.setText(c.text);
			txt.setTextColor(Color.parseColor("#FFECEFF1"));
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			body.addView(txt);

			TextView reply = new TextView(this);
			reply.setText(R.string.video_channel_reply);
			reply.setTextColor(Color.parseColor("#FF78909C"));
			reply.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			final String commentId = c.id;
			reply.setOnClickListener(x -> onReply.accept(commentId));
			body.addView(reply);

			row.addView(body, bodyLp);
			layout.addView(row);
		}
		layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Holds the filtered clips. `replyParentByVideoId` keeps, per clip id, the comment being
	 * answered, so the reply target survives rebinds until the next send.
	 */
	private final class ShotAdapter extends RecyclerView.Adapter<ShotAdapter.VH> {
		private final List<LansarelApi.VideoChannelVideo> items = new ArrayList<>();
		private final HashMap<String, String> replyParentByVideoId = new HashMap<>();

		void setItems(List<LansarelApi.VideoChannelVideo> list) {
			items.clear();
			if (list != null) items.addAll(list);
			notifyDataSetChanged();
		}

		/**
		 * A copy, so the player's list does not change when `setItems` later refills this one.
		 */
		List<LansarelApi.VideoChannelVideo> getPlayableSnapshot() {
			return new ArrayList<>(items);
		}

		/**
		 * Finds a clip by identity first, then by non-empty id, then by non-empty file name. This
		 * lets a reaction result find its card after a reload has replaced the objects.
		 */
		int indexOf(LansarelApi.VideoChannelVideo v) {
			for (int i = 0; i < items.size(); i++) {
				LansarelApi.VideoChannelVideo cur = items.get(i);
				if (cur == v) return i;
				if (!TextUtils.isEmpty(v.id) && v.id.equals(cur.id)) return i;
				if (!TextUtils.isEmpty(v.file) && v.file.equals(cur.file)) return i;
			}
			return -1;
		}

		@NonNull
		@Override
		public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_channel_shot, parent, false);
			return new VH(v);
		}

		@Override
		public void onBindViewHolder(@NonNull VH h, int pos) {
			LansarelApi.VideoChannelVideo v = items.get(pos);
			// Compact mode applies whenever more than one column is shown. It hides the
			// description, meta row, reactions and comments.
			final boolean compact = VideoChannelActivity.this.cols > 1;
			h.title.setText(TextUtils.isEmpty(v.title) ? v.file : v.title);
			h.title.setMaxLines(compact ? 1 : 2);

			ViewGroup.LayoutParams pLp = h.poster.getLayoutParams();
			// Uses the recycler width, or the screen width before the first layout. For example,
			// at 1080 px, 3 columns and density 3, `itemW` is 360 - 18 = 342, and the compact
			// height is `max(288, 608)`, which is 608.
			int recW = VideoChannelActivity.this.recycler.getWidth() > 0 ? VideoChannelActivity.this.recycler.getWidth() : getResources().getDisplayMetrics().widthPixels;
			int itemW = Math.max(dp(80), (recW / Math.max(1, VideoChannelActivity.this.cols)) - dp(6));
			if (compact) {
				pLp.height = Math.max(dp(96), Math.round(itemW * 16f / 9f));
				h.poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				// With one column, 1080 px and density 3, `itemW` is 1062 and 1062 x 9/16 rounds
				// to 597. The `dp(300)` floor of 900 px wins.
				pLp.height = Math.max(dp(300), Math.round(itemW * 9f / 16f));
				h.poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			h.poster.setLayoutParams(pLp);

			if (compact) {
				h.desc.setVisibility(View.GONE);
				h.reactions.setVisibility(View.GONE);
				h.comments.setVisibility(View.GONE);
				h.commentInputRow.setVisibility(View.GONE);
				h.metaRow.setVisibility(View.GONE);
			} else {
				h.metaRow.setVisibility(View.VISIBLE);
				h.commentInputRow.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(v.description)) {
					h.desc.setVisibility(View.VISIBLE);
					h.desc.setText(v.description);
				} else {
					h.desc.setVisibility(View.GONE);
				}
			}
			String dateStr = formatUploadedAt(v.uploadedAt);
			// With no parsable date, the owner name is shown in its place.
			h.date.setText(TextUtils.isEmpty(dateStr) ? (ownerName != null ? ownerName : "") : dateStr);
			bindAvatar(h.avatar, ownerAvatarUrl);
			h.avatar.setOnClickListener(x -> openOwnerProfile());
			if (isOwner) {
				h.ownerMenu.setVisibility(View.VISIBLE);
				h.ownerMenu.setOnClickListener(x -> showOwnerMenu(v));
			} else {
				h.ownerMenu.setVisibility(View.GONE);
			}

			String poster = v.posterUrl != null ? v.posterUrl.trim() : "";
			if (poster.isEmpty()) {
				// The Glide request is cleared, so a recycled card cannot later receive the
				// previous clip's poster.
				Glide.with(h.poster.getContext()).clear(h.poster);
				h.poster.setImageDrawable(null);
				h.poster.setBackgroundColor(0xFF37474F);
			} else {
				// Compact cards request a smaller server preview than the single-column layout.
				int previewMax = compact ? 480 : 960;
				String src = LansarelApi.mediaUrlWithServerPreviewMax(LansarelApi.absoluteUrl(h.poster.getContext(), poster), previewMax);
				try {
					RequestOptions opts = new RequestOptions()
						.format(DecodeFormat.PREFER_RGB_565)
						.fitCenter()
						.dontAnimate()
						.placeholder(R.drawable.ic_chat_video_placeholder)
						.error(R.drawable.ic_chat_video_placeholder);
					Glide.with(h.poster.getContext()).load(src).apply(opts).into(h.poster);
				} catch (Throwable ignored) {
					h.poster.setImageResource(R.drawable.ic_chat_video_placeholder);
				}
			}

			View.OnClickListener open = x -> openVideo(v);
			h.play.setOnClickListener(open);
			h.poster.setOnClickListener(open);
			if (h.inviteBtn != null) {
				h.inviteBtn.setVisibility(View.VISIBLE);
				h.inviteBtn.setOnClickListener(x -> inviteToVideo(v));
			}

			// Compact cards clear the reused reaction and comment views and the send listener, so
			// a recycled holder keeps nothing from a full-layout bind.
			if (compact) {
				h.reactions.removeAllViews();
				h.comments.removeAllViews();
				h.commentSend.setOnClickListener(null);
				return;
			}

			Runnable openPicker = () -> ChatReactionPicker.show(VideoChannelActivity.this, emo -> reactVideo(v, emo));
			bindReactions(h.reactions, v, openPicker);

			// The hint shows whether the next send will be a reply, based on the stored target for
			// this clip.
			String replyParent = replyParentByVideoId.get(v.id);
			if (replyParent != null) {
				h.commentInput.setHint(getString(R.string.video_channel_reply_hint));
			} else {
				h.commentInput.setHint(getString(R.string.video_channel_comment_hint));
			}
			// Choosing "reply" records the comment id for this clip and focuses the input. The
			// stored target is used by the next send.
			bindComments(h.comments, v, parentId -> {
				replyParentByVideoId.put(v.id, parentId);
				h.commentInput.setHint(getString(R.string.video_channel_reply_hint));
				h.commentInput.requestFocus();
			});
			h.commentSend.setOnClickListener(x -> {
				String text = h.commentInput.getText() != null ? h.commentInput.getText().toString().trim() : "";
				if (text.isEmpty()) return;
				// The reply target is removed only when there is text to send. An empty send
				// leaves it in place.
				String parent = replyParentByVideoId.remove(v.id);
				sendComment(v, text, parent, h.commentInput);
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Looks up each card view once. `inviteBtn` is null-checked at bind time.
		 */
		final class VH extends RecyclerView.ViewHolder {
			final ImageView poster;
			final ImageView play;
			final ImageView avatar;
			final TextView title;
			final TextView desc;
			final TextView date;
			final TextView ownerMenu;
			final TextView inviteBtn;
			final LinearLayout reactions;
			final LinearLayout comments;
			final View commentInputRow;
			final View metaRow;
			final EditText commentInput;
			final Button commentSend;

			VH(@NonNull View v) {
				super(v);
				poster = v.findViewById(R.id.vc_shot_poster);
				play = v.findViewById(R.id.vc_shot_play);
				avatar = v.findViewById(R.id.vc_shot_avatar);
				title = v.findViewById(R.id.vc_shot_title);
				desc = v.findViewById(R.id.vc_shot_desc);
				date = v.findViewById(R.id.vc_shot_date);
				ownerMenu = v.findViewById(R.id.vc_shot_owner_menu);
				inviteBtn = v.findViewById(R.id.vc_shot_invite);
				reactions = v.findViewById(R.id.vc_shot_reactions);
				comments = v.findViewById(R.id.vc_shot_comments);
				commentInputRow = v.findViewById(R.id.vc_shot_comment_input_row);
				metaRow = v.findViewById(R.id.vc_shot_meta_row);
				commentInput = v.findViewById(R.id.vc_shot_comment_input);
				commentSend = v.findViewById(R.id.vc_shot_comment_send);
			}
		}
	}
}
