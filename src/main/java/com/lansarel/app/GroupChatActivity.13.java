package com.lansarel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;

public final class GroupChatActivity extends AppCompatActivity {

	private static final String SP_HIDE_STRUCK = "lansarel_hide_struck_v1";
	private static final String SP_HIDE_STRUCK_ON = "on";

	private String groupId = "";
	private String token = "";
	private RecyclerView rv;
	private ChatAdapter adapter;
	private EditText input;
	private ProgressBar uploadProgress;

	private File cameraPhotoFile;
	private Uri cameraPhotoUri;
	private File cameraVideoFile;
	private Uri cameraVideoUri;
	private ActivityResultLauncher<Intent> recordInlineVideo;

	private AtomicBoolean uploadCancel = new AtomicBoolean(false);

	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<String, ChatAdapter.StrikeStyle> localStrikeStyles = new HashMap<>();

	private String pendingUploadCaption;
	private boolean hideStruckMessages;
	private boolean fillingVisibleForHideStruck;

	private volatile boolean suppressOlderLoadUntilSettled;

	private volatile boolean loadingOlder;
	private volatile boolean hasMoreOlder = true;

	private volatile String olderFetchBeforeId;

	private List<ChatMessage> filterUiMessages(List<ChatMessage> raw, String keepId) {
		// An empty list is returned as it is, not copied. Null becomes a new empty list.
		if (raw == null || raw.isEmpty()) return raw == null ? new ArrayList<>() : raw;
		List<ChatMessage> out = new ArrayList<>(raw.size());
		for (ChatMessage m : raw) {
			// Call entries are never shown.
			if ("call_audio".equals(m.type)) continue;
			if ("call_video".equals(m.type)) continue;
			if (m != null && m.meta != null) {
				JSONObject sa = m.meta.optJSONObject("strikeAction");
				/* 空吹き出しは出さない。ただし本文・メディアがある場合は通常バブルも出す */
				if (sa != null
						&& (m.text == null || m.text.trim().isEmpty())
						&& (m.mediaUrl == null || m.mediaUrl.trim().isEmpty())) continue;
			}
			// The message whose id equals keepId stays visible even when it is struck and hiding
			// is on.
			if (hideStruckMessages && isMessageVisuallyStruck(m) && (keepId == null || m.id == null || !keepId.equals(m.id))) {
				continue;
			}
			out.add(m);
		}
		return out;
	}

	private boolean isMessageVisuallyStruck(ChatMessage m) {
		// Struck state comes only from localStrikeStyles. An id without an entry counts as not
		// struck.
		if (m == null || m.id == null || m.id.isEmpty()) return false;
		return localStrikeStyles.containsKey(m.id);
	}

	private void loadHideStruckPref() {
		// Hiding is off by default.
		hideStruckMessages = getSharedPreferences(SP_HIDE_STRUCK, MODE_PRIVATE).getBoolean(SP_HIDE_STRUCK_ON, false);
	}

	private void saveHideStruckPref() {
		getSharedPreferences(SP_HIDE_STRUCK, MODE_PRIVATE)
				.edit()
				.putBoolean(SP_HIDE_STRUCK_ON, hideStruckMessages)
				.apply();
	}

	private void wireHideStruckButton() {
		Button b = findViewById(R.id.chat_hide_struck_btn);
		if (b == null) return;
		updateHideStruckButton(b);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling resets paging state before the reload, because the cursor and
				// hasMoreOlder describe the previous filtered view. The reload has to come last.
				hideStruckMessages = !hideStruckMessages;
				saveHideStruckPref();
				updateHideStruckButton(b);
				olderFetchBeforeId = null;
				hasMoreOlder = true;
				fillingVisibleForHideStruck = false;
				clearLoadedRawMessages();
				adapter.clearMessagesForNewPeer();
				loadInitialMessages();
			}
		});
	}

	private void updateHideStruckButton(Button b) {
		int resId = hideStruckMessages ? R.string.chat_show_struck : R.string.chat_hide_struck;
		b.setText(resId);
		b.setContentDescription(getString(resId));
	}

	private void wireInChatMuteButton() {
		ImageButton b = findViewById(R.id.chat_in_chat_mute_btn);
		if (b == null) return;
		updateInChatMuteButton();
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mute state is stored per group key.
				boolean nowMuted = ChatInChatMute.toggle(GroupChatActivity.this, ChatInChatMute.groupKey(groupId));
				updateInChatMuteButton();
				Toast.makeText(
						GroupChatActivity.this,
						nowMuted ? R.string.chat_in_chat_sound_off : R.string.chat_in_chat_sound_on,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void updateInChatMuteButton() {
		ImageButton b = findViewById(R.id.chat_in_chat_mute_btn);
		if (b == null) return;
		boolean muted = ChatInChatMute.isMuted(this, ChatInChatMute.groupKey(groupId));
		b.setImageResource(muted ? R.drawable.ic_chat_sound_off_photo : R.drawable.ic_chat_sound_on_photo);
		b.setContentDescription(getString(muted ? R.string.chat_in_chat_sound_off : R.string.chat_in_chat_sound_on));
	}

	private void tryLoadOlderMessages() {
		// This does nothing while a hide-struck fill or a settle period is running, so two paths
		// never advance the same cursor at once.
		if (fillingVisibleForHideStruck) return;
		if (suppressOlderLoadUntilSettled) return;
		if (!hasMoreOlder || loadingOlder || TextUtils.isEmpty(token)) return;
		// An empty list with no cursor has nothing to page back from.
		if (adapter.getItemCount() == 0 && TextUtils.isEmpty(olderFetchBeforeId)) return;
		RecyclerView.LayoutManager lm = rv.getLayoutManager();
		if (!(lm instanceof LinearLayoutManager)) return;
		LinearLayoutManager llm = (LinearLayoutManager) lm;
		boolean olderAtTop = UiSettingsPrefs.messagesNewestAtTop(this);
		if (olderAtTop) {
			// With newest at top, older messages sit at the bottom. Loading starts once the last
			// visible row is within 7 of the end. With 100 rows, that is position 93 or later.
			int lastVisible = llm.findLastVisibleItemPosition();
			int itemCount = adapter.getItemCount();
			if (itemCount > 0) {
				if (lastVisible == RecyclerView.NO_POSITION) return;
				if (lastVisible < itemCount - 7) return;
			}
		} else {
			// Older messages are at the top here, so loading starts only once the first visible
			// row is position 6 or less.
			int first = llm.findFirstVisibleItemPosition();
			if (adapter.getItemCount() > 0 && (first == RecyclerView.NO_POSITION || first > 6)) return;
			/* まだ（ほぼ）最下端＝新しい行が付いた直後は「0行目付近」判定だけに依存しない */
			if (adapter.getItemCount() > 0 && isNearNewestEdge()) return;
		}
		loadOlderPage();
	}

	private void loadOlderPage() {
		if (!hasMoreOlder || loadingOlder || TextUtils.isEmpty(token)) return;
		if (adapter.getItemCount() == 0 && TextUtils.isEmpty(olderFetchBeforeId)) return;
		String cursor = olderFetchBeforeId;
		// With no stored cursor, the id of the adapter's first item is used.
		if (TextUtils.isEmpty(cursor) && !adapter.getItems().isEmpty()) {
			cursor = adapter.getItems().get(0).id;
		}
		if (TextUtils.isEmpty(cursor)) return;
		loadingOlder = true;
		final int pageLimit = 50;

		// The first visible row and its pixel offset are captured before the fetch, so the view
		// can stay steady after older rows are inserted.
		LinearLayoutManager llm = (LinearLayoutManager) rv.getLayoutManager();
		int visPos = llm != null ? llm.findFirstVisibleItemPosition() : RecyclerView.NO_POSITION;
		View vis = (llm != null && visPos != RecyclerView.NO_POSITION) ? llm.findViewByPosition(visPos) : null;
		int visTop = (vis != null) ? vis.getTop() : 0;

		final String requestCursor = cursor;
		final int anchorPosition = visPos;
		final int anchorOffset = visTop;
		io.execute(() -> {
			try {
				List<ChatMessage> list = LansarelApi.fetchGroupMessages(GroupChatActivity.this, token, groupId, null, requestCursor, pageLimit);
				runOnUiThread(() -> {
					loadingOlder = false;
					String oldestFromServer = null;
					int listSize = list != null ? list.size() : 0;
					// The first element is taken as the oldest and becomes the next cursor. A null
					// or empty id leaves the previous cursor in place.
					if (listSize > 0 && list.get(0) != null && !TextUtils.isEmpty(list.get(0).id)) {
						oldestFromServer = list.get(0).id;
						olderFetchBeforeId = oldestFromServer;
					}
					// A full page means more may exist: 50 items keeps paging, 49 stops it.
					hasMoreOlder = listSize >= pageLimit;
					/* 最古 ID が要求カーソルと同じなら同一ページの繰り返しになるので打ち切る */
					if (oldestFromServer != null && oldestFromServer.equals(requestCursor)) {
						hasMoreOlder = false;
					}
					applyStrikeActionsFromMessages(list);
					prependLoadedRawMessages(list);
					List<ChatMessage> sorted = prepareGroupMessagesForAdapter(list);
					// When nothing from this page is left for the adapter, the next page is
					// requested right away. Otherwise paging would stall with no new rows to
					// scroll to.
					if (sorted == null || sorted.isEmpty()) {
						if (hasMoreOlder) {
							mainHandler.post(this::loadOlderPage);
						}
						return;
					}
					int inserted = adapter.prependOlder(sorted);
					scheduleLinkPreviewBackfill(sorted);
					if (inserted > 0 && anchorPosition != RecyclerView.NO_POSITION) {
						LinearLayoutManager llm2 = (LinearLayoutManager) rv.getLayoutManager();
						if (llm2 != null) {
							// The anchor shifts by the inserted count. For example, position 3
							// with 50 rows inserted becomes position 53 at the same offset.
							int newPos = anchorPosition + inserted;
							llm2.scrollToPositionWithOffset(newPos, anchorOffset);
						}
					}
				});
			} catch (Exception e) {
				runOnUiThread(() -> {
					loadingOlder = false;
					if (!LansarelApi.isTimeoutError(e)) Toast.makeText(GroupChatActivity.this, formatGroupApiError(e), Toast.LENGTH_SHORT).show();
				});
			}
		});
	}

	private void startFillVisibleForHideStruck(boolean scrollToEndWhenDone) {
		if (fillingVisibleForHideStruck) return;
		// Filling stops once 40 rows are shown, when nothing older remains, or when there is no
		// cursor or token. The requested scroll still happens on this early return.
		if (adapter.getItemCount() >= 40 || !hasMoreOlder || TextUtils.isEmpty(olderFetchBeforeId) || TextUtils.isEmpty(token)) {
			if (scrollToEndWhenDone) scrollEnd();
			return;
		}
		fillingVisibleForHideStruck = true;
		final String cursor = olderFetchBeforeId;
		final int visibleCount = adapter.getItemCount();
		io.execute(() -> {
			try {
				HistoryFillBundle b = fetchGroupHistoryUntilVisibleEnough(cursor, visibleCount);
				runOnUiThread(() -> {
					// When the activity is finishing, the flag stays set and no state is touched.
					if (isFinishing()) return;
					fillingVisibleForHideStruck = false;
					if (!b.messages.isEmpty()) {
						applyStrikeActionsFromMessages(b.messages);
						prependLoadedRawMessages(b.messages);
						applyVisibleFromLoadedRaw(null);
					}
					// An empty cursor from the fill keeps the previous one.
					if (!TextUtils.isEmpty(b.olderBeforeId)) {
						olderFetchBeforeId = b.olderBeforeId;
					}
					hasMoreOlder = b.hasMoreOlder;
					if (scrollToEndWhenDone) scrollEnd();
				});
			} catch (Exception e) {
				runOnUiThread(() -> {
					fillingVisibleForHideStruck = false;
					if (!LansarelApi.isTimeoutError(e)) {
						Toast.makeText(GroupChatActivity.this, formatGroupApiError(e), Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	@Nullable
	private String queryDisplayName(@Nullable Uri uri) {
		// Returns null for a null URI, no row, a missing column, an empty name, or any query
		// failure.
		if (uri == null) return null;
		try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
			if (c != null && c.moveToFirst()) {
				int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (i >= 0) {
					String s = c.getString(i);
					if (s != null && !s.isEmpty()) return s;
				}
			}
		} catch (Exception ignored) {}
		return null;
	}

	private static final class HistoryFillBundle {
		final ArrayList<ChatMessage> messages = new ArrayList<>();
		String olderBeforeId;
		/**
		 * hasMoreOlder starts true, so a fill that returns nothing does not stop paging by itself.
		 */
		boolean hasMoreOlder = true;
	}

	private void onPicked(Uri uri) {
		if (uri == null) return;
		// A single pick from here goes straight to upload and skips the editor.
		ArrayList<Uri> one = new ArrayList<>(1);
		one.add(uri);
		uploadPickedMany(one);
	}

	private void onPickedMany(@Nullable List<Uri> uris) {
		if (uris == null || uris.isEmpty()) return;
		if (TextUtils.isEmpty(token)) {
			Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<Uri> valid = new ArrayList<>();
		for (Uri u : uris) {
			if (u != null) valid.add(u);
		}
		if (valid.isEmpty()) return;
		// The editor is offered only for a single item. If it cannot be launched, the item is
		// uploaded directly.
		if (valid.size() == 1 && tryLaunchGalleryEdit(valid.get(0))) {
			return;
		}
		uploadPickedMany(valid);
	}

	/** 写真/動画なら編集画面を開く。起動できたら true。 */
	private boolean tryLaunchGalleryEdit(Uri u) {
		String name = queryDisplayName(u);
		String mimeT = ChatMediaPrep.chatMime(getContentResolver().getType(u));
		if (mimeT == null) mimeT = "";
		boolean isPhoto = mimeT.toLowerCase(Locale.US).startsWith("image/") || looksLikeImageMimeOrName(mimeT, name);
		boolean isVideo = looksLikeVideoMimeOrName(mimeT, name);
		// When both the image and video checks match, the MIME prefix decides. With neither
		// prefix, photo wins.
		if (isPhoto && isVideo) {
			if (mimeT.toLowerCase(Locale.US).startsWith("video/")) {
				isPhoto = false;
			} else if (mimeT.toLowerCase(Locale.US).startsWith("image/")) {
				isVideo = false;
			} else {
				isVideo = false;
			}
		}
		if (!isPhoto && !isVideo) {
			return false;
		}
		Intent i = new Intent(this, ChatCameraVideoActivity.class);
		// 1 selects photo mode and 0 selects video mode.
		i.putExtra("chat_cam_capture_mode", isPhoto ? 1 : 0);
		i.putExtra("chat_cam_edit_uri", u);
		i.setData(u);
		// The editor gets the URI both as data and as an extra, with a read grant, so it can open
		// content it does not own.
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			recordInlineVideo.launch(i);
			return true;
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			return false;
		}
	}

	private static boolean looksLikeImageMimeOrName(@Nullable String mime, @Nullable String displayName) {
		if (mime != null && mime.toLowerCase(Locale.US).startsWith("image/")) return true;
		if (displayName == null) return false;
		String l = displayName.toLowerCase(Locale.US);
		// Anything after '?' is dropped before the extension check, so "a.jpg?x=1" counts as an
		// image.
		int q = l.indexOf('?');
		if (q >= 0) l = l.substring(0, q);
		return l.endsWith(".jpg")
				|| l.endsWith(".jpeg")
				|| l.endsWith(".png")
				|| l.endsWith(".webp")
				|| l.endsWith(".heic")
				|| l.endsWith(".heif")
				|| l.endsWith(".gif")
				|| l.endsWith(".bmp");
	}

	private void uploadPickedMany(List<Uri> picked) {
		if (picked.isEmpty()) return;
		if (TextUtils.isEmpty(token)) {
			Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<Uri> pickedCopy = new ArrayList<>(picked);
		AtomicReference<ArrayList<Uri>> stabilizedRef = new AtomicReference<>();
		CountDownLatch copyDone = new CountDownLatch(1);
		// The copy runs on the single-thread executor while the caption dialog is open, so content
		// URIs are turned into stable files during typing. Any io task queued after it waits
		// behind it.
		io.execute(() -> {
			ArrayList<Uri> out = new ArrayList<>(pickedCopy.size());
			for (Uri u : pickedCopy) {
				if (u == null) continue;
				try {
					out.add(stabilizeGroupPickedMediaUri(u));
				} catch (Exception e) {
					// A failed copy keeps the original URI, so one unreadable item does not drop
					// the rest of the batch.
					LansarelErrorLog.e(this, "group.media", "stabilize failed uri=" + u, e);
					out.add(u);
				}
			}
			stabilizedRef.set(out);
			copyDone.countDown();
		});
		showGroupCaptionDialogThenUpload(pickedCopy, copyDone, stabilizedRef);
	}

	@NonNull
	private Uri stabilizeGroupPickedMediaUri(@NonNull Uri u) throws Exception {
		// A file URI pointing to a non-empty file is already stable and is used as it is.
		if ("file".equalsIgnoreCase(u.getScheme())) {
			String path = u.getPath();
			if (path != null) {
				File f = new File(path);
				if (f.isFile() && f.length() > 0L) {
					return u;
				}
			}
		}
		// Camera capture URIs map back to their own file when that file exists and is non-empty.
		if (cameraPhotoUri != null && cameraPhotoUri.equals(u) && cameraPhotoFile != null
				&& cameraPhotoFile.isFile() && cameraPhotoFile.length() > 0L) {
			return Uri.fromFile(cameraPhotoFile);
		}
		if (cameraVideoUri != null && cameraVideoUri.equals(u) && cameraVideoFile != null
				&& cameraVideoFile.isFile() && cameraVideoFile.length() > 0L) {
			return Uri.fromFile(cameraVideoFile);
		}
		String name = queryDisplayName(u);
		String mime = ChatMediaPrep.chatMime(getContentResolver().getType(u));
		// Anything else is copied fully into the cache directory. "photo.jpg" is used as the name
		// when the provider gives none.
		return ChatMediaStableCopy.copyFullyToStableFile(
				getContentResolver(),
				u,
				getCacheDir(),
				name != null ? name : "photo.jpg",
				mime);
	}

	private void showGroupCaptionDialogThenUpload(ArrayList<Uri> picked) {
		showGroupCaptionDialogThenUpload(picked, null, null);
	}

	private void showGroupCaptionDialogThenUpload(
			ArrayList<Uri> picked,
			@Nullable CountDownLatch copyDone,
			@Nullable AtomicReference<ArrayList<Uri>> stabilizedOut) {
		EditText cap = new EditText(this);
		cap.setHint(R.string.chat_media_caption_hint);
		cap.setMinLines(2);
		cap.setMaxLines(4);
		cap.setInputType(android.text.InputType.TYPE_CLASS_TEXT
				| android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// At density 2.0 this gives 32 px on the sides and 16 px on top and bottom.
		int dp16 = Math.round(16 * getResources().getDisplayMetrics().density);
		cap.setPadding(dp16, dp16 / 2, dp16, dp16 / 2);
		// Typed draft text pre-fills the caption and is cleared from the input once sent.
		if (input != null && input.getText() != null) {
			String pre = input.getText().toString().trim();
			if (!pre.isEmpty()) {
				cap.setText(pre);
				cap.setSelection(pre.length());
			}
		}
		Runnable send = () -> {
			Editable e = cap.getText();
			pendingUploadCaption = e != null ? e.toString().trim() : "";
			if (input != null) input.setText("");
			if (copyDone != null && stabilizedOut != null) {
				showUploadBanner(true);
				if (uploadProgress != null) uploadProgress.setIndeterminate(true);
				// This task is queued on the same single-thread executor after the copy task, so
				// it normally starts only after the copy has finished. The await caps the wait at
				// 180 seconds.
				io.execute(() -> {
					ArrayList<Uri> r;
					try {
						copyDone.await(180, TimeUnit.SECONDS);
						r = stabilizedOut.get();
					} catch (InterruptedException ignored) {
						Thread.currentThread().interrupt();
						r = null;
					}
					// After a timeout or interrupt the reference is still null, so the original
					// picked URIs are uploaded instead.
					if (r == null || r.isEmpty()) r = picked;
					ArrayList<Uri> toUpload = r;
					runOnUiThread(() -> {
						showUploadBanner(false);
						if (toUpload.isEmpty()) {
							Toast.makeText(GroupChatActivity.this,
									getString(R.string.chat_media_upload_failed_fmt, "empty"),
									Toast.LENGTH_LONG).show();
							return;
						}
						startUploadPickedMany(toUpload);
					});
				});
			} else {
				startUploadPickedMany(picked);
			}
		};
		// If the dialog cannot be shown, the upload proceeds with an empty caption instead of
		// being dropped.
		try {
			new AlertDialog.Builder(GroupChatActivity.this)
					.setTitle(R.string.chat_media_caption_title)
					.setView(cap)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(R.string.chat_media_send, (d, w) -> send.run())
					.show();
		} catch (Exception e) {
			LansarelErrorLog.e(GroupChatActivity.this, "group.media", "caption dialog failed, sending without caption", e);
			pendingUploadCaption = "";
			send.run();
		}
	}

	private void startUploadPickedMany(List<Uri> picked) {
		if (picked.isEmpty()) return;
		if (TextUtils.isEmpty(token)) {
			Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
			return;
		}
		uploadCancel.set(false);
		showUploadBanner(true);
		// The caption is used once and then cleared, so it never attaches to a later upload.
		final String caption = pendingUploadCaption != null ? pendingUploadCaption : "";
		pendingUploadCaption = null;
		io.execute(() -> {
			boolean anySent = false;
			int okCount = 0;
			try {
				for (int i = 0; i < picked.size(); i++) {
					// Cancellation is checked only between items, not during an upload.
					if (uploadCancel.get()) {
						runOnUiThread(() -> Toast.makeText(GroupChatActivity.this, R.string.chat_upload_cancelled, Toast.LENGTH_SHORT).show());
						return;
					}
					Uri u = picked.get(i);
					try {
						// Only the first item carries the caption and the first flag.
						boolean ok = uploadOneGroupPickedUri(u, i == 0, i == 0 ? caption : "");
						if (ok) {
							anySent = true;
							okCount++;
						}
					} catch (InterruptedIOException e) {
						runOnUiThread(() -> Toast.makeText(GroupChatActivity.this, R.string.chat_upload_cancelled, Toast.LENGTH_SHORT).show());
						return;
					} catch (IllegalArgumentException e) {
						runOnUiThread(() -> {
							String msg = "file_too_large".equals(e.getMessage())
									? getString(R.string.chat_file_too_large_2gb)
									: e.getMessage();
							Toast.makeText(GroupChatActivity.this, msg, Toast.LENGTH_LONG).show();
						});
					} catch (Exception e) {
						// Other failures are logged and the loop moves on to the next item.
						LansarelErrorLog.e(GroupChatActivity.this, "group.media", "send failed uri=" + u, e);
						runOnUiThread(() -> Toast.makeText(GroupChatActivity.this,
								getString(R.string.chat_media_upload_failed_fmt, formatGroupApiError(e)),
								Toast.LENGTH_LONG).show());
					}
				}
			} finally {
				// This also runs after a cancel return, so the banner is always hidden. The
				// pending reply is cleared only if at least one item was sent.
				boolean anySentF = anySent;
				int okCountF = okCount;
				runOnUiThread(() -> {
					if (anySentF) {
						clearPendingReply();
					}
					if (okCountF > 0) {
						Toast.makeText(GroupChatActivity.this, R.string.chat_sent, Toast.LENGTH_SHORT).show();
						scrollEnd();
					}
					showUploadBanner(false);
				});
			}
		});
	}

}
