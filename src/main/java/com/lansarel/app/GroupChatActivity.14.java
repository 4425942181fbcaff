package com.lansarel.app;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import java.io.EOFException;
import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;
import org.json.JSONObject;

public final class GroupChatActivity extends AppCompatActivity {
	private static final long MAX_VIDEO_SEND_BYTES = 2048L * 1024L * 1024L;

	private String groupId = "";
	private String groupDisplayName = "";
	private static final class HistoryFillBundle {
		final ArrayList<ChatMessage> messages = new ArrayList<>();
		boolean hasMoreOlder = true;
		String olderBeforeId;
	}

	private String token = "";
	private String myPhone = "";
	private ChatAdapter adapter;
	private volatile boolean destroyed;
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private final ExecutorService reactIo = Executors.newSingleThreadExecutor();
	private final Handler attendanceHudHandler = new Handler(Looper.getMainLooper());
	private final Runnable attendanceHudTick = new Runnable() {
		@Override
		public void run() {
			refreshAttendanceShiftHud(false);
			attendanceHudHandler.postDelayed(this, 1000L);
		}
	};
	private final ChatIncomingAudioHud incomingAudioHud = new ChatIncomingAudioHud();

	private boolean uploadOneGroupPickedUri(Uri uri, boolean replyArmed, String caption) throws Exception {
		String tempLocalId = null;
		ChatMediaPrep.PrepResult prepRef = null;
		try {
			runOnUiThread(() -> {
				uploadProgress.setIndeterminate(true);
				if (uploadTopStrip != null) {
					uploadTopStrip.setVisibility(View.GONE);
				}
			});
			String dn = queryDisplayName(uri);
			String mime = ChatMediaPrep.chatMime(getContentResolver().getType(uri));
			if (mime == null || "application/octet-stream".equalsIgnoreCase(mime)) {
				String sniffed = ChatMediaPrep.sniffMime(getContentResolver(), uri);
				if (sniffed != null) {
					mime = sniffed;
				}
			}
			if (mime == null) {
				mime = "application/octet-stream";
			}
			if (dn == null) {
				if (mime.startsWith("video/")) {
					dn = "video.mp4";
				} else if (mime.startsWith("image/")) {
					dn = "photo.jpg";
				} else {
					dn = "file.bin";
				}
			}
			mime = normalizeVideoMimeIfNeeded(mime, dn);
			dn = ChatMediaPrep.ensureFileNameExtension(dn, mime);
			boolean isCameraVideo = looksLikeVideoMimeOrName(mime, dn) && cameraVideoUri != null && cameraVideoUri.equals(uri) && cameraVideoFile != null;
			Uri uriPrep = uri;
			if (shouldStableCopyRecordedVideoUri(uri, mime, dn, isCameraVideo)) {
				String stableHint = isCameraVideo && cameraVideoFile != null ? cameraVideoFile.getName() : (dn != null ? dn : "video.mp4");
				uriPrep = CameraVideoStableCopy.copyFullyToStableFile(getContentResolver(), uri, CameraOutDir.get(this), stableHint);
			}
			ChatMediaPrep.PrepResult prep = ChatMediaPrep.prepare(this, uriPrep, dn, mime);
			prepRef = prep;
			if (prep.sizeBytes > MAX_VIDEO_SEND_BYTES) {
				throw new IllegalArgumentException("file_too_large");
			}
			final String messageType =
					prep.mime.startsWith("image/") ? "image" :
							(prep.mime.startsWith("video/") ? "video" : "file");
			JSONObject meta = replyArmed ? makeReplyMetaIfAny() : null;
			final String captionFinal = caption != null ? caption : "";
			final ChatMessage[] optimistic = new ChatMessage[1];
			if ("image".equals(messageType) && prep.uri != null) {
				String localId = "local_img_" + SystemClock.elapsedRealtimeNanos();
				tempLocalId = localId;
				optimistic[0] = new ChatMessage(
						localId,
						myPhone != null ? myPhone : "",
						groupId,
						System.currentTimeMillis(),
						"image",
						captionFinal,
						prep.uri.toString(),
						prep.fileName,
						prep.sizeBytes > 0 ? prep.sizeBytes : 0L,
						false,
						false,
						meta);
				runOnUiThread(() -> {
					adapter.append(optimistic[0]);
					scrollEnd();
				});
			}
			final String localTmp = tempLocalId;
			String fileIdFinal = uploadGroupMediaWithRetry(prep, prep.sizeBytes);
			ChatMessage sent = sendGroupMediaMessageWithRetry(messageType, captionFinal, fileIdFinal, prep.fileName, meta);
			if (localTmp != null && sent != null) {
				runOnUiThread(() -> {
					if (!adapter.replaceById(localTmp, sent)) {
						adapter.mergeAppend(Collections.singletonList(sent));
					}
					scrollEnd();
				});
			}
			return true;
		} catch (Exception upErr) {
			// Убираем оптимистичный пузырь картинки, если отправка не удалась.
			final String localTmpErr = tempLocalId;
			if (localTmpErr != null) {
				runOnUiThread(() -> adapter.removeById(localTmpErr));
			}
			throw upErr;
		} finally {
			try {
				if (prepRef != null && prepRef.uri != null && "file".equalsIgnoreCase(prepRef.uri.getScheme())) {
					String p = prepRef.uri.getPath();
					if (p != null && p.contains("chat_video_stable_")) {
						File f = new File(p);
						//noinspection ResultOfMethodCallIgnored
						f.delete();
					}
				}
			} catch (Exception ignore) {
			}
		}
	}

	private ChatMessage sendGroupMediaMessageWithRetry(String messageType, String text, String fileIdFinal, String fileName, JSONObject meta) throws Exception {
		Exception last = null;
		final int maxAttempts = 3;
		for (int attempt = 1; attempt <= maxAttempts; attempt++) {
			try {
				return LansarelApi.sendGroupMessage(GroupChatActivity.this, token, groupId, messageType, text != null ? text : "", fileIdFinal, fileName, meta);
			} catch (Exception sendErr) {
				last = sendErr;
				if (attempt >= maxAttempts || !isTransientGroupSendError(sendErr)) {
					throw sendErr;
				}
				SystemClock.sleep(attempt * 1200L);
			}
		}
		throw last != null ? last : new IllegalStateException("send_failed");
	}

	private static boolean isTransientGroupSendError(Exception sendErr) {
		if (sendErr == null) {
			return false;
		}
		String top = String.valueOf(sendErr.getMessage()).toLowerCase(Locale.US);
		Throwable cause = sendErr.getCause();
		String nested = cause != null && cause.getMessage() != null ? cause.getMessage().toLowerCase(Locale.US) : "";
		return sendErr instanceof SocketTimeoutException
				|| sendErr instanceof ConnectException
				|| sendErr instanceof UnknownHostException
				|| sendErr instanceof SSLException
				|| sendErr instanceof EOFException
				|| top.contains("timeout")
				|| top.contains("econnreset")
				|| top.contains("connection reset")
				|| top.contains("broken pipe")
				|| nested.contains("broken pipe")
				|| top.startsWith("http_5");
	}

	private void showUploadBanner(boolean show) {
		if (uploadBanner != null) {
			uploadBanner.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		if (sendSpin != null) {
			sendSpin.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private final BroadcastReceiver groupUnreadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (destroyed || isFinishing()) {
				return;
			}
			refreshSubgroupsStrip();
		}
	};
	private boolean groupUnreadReceiverRegistered;

	private final ExecutorService sendIo = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ChatFindBarController chatFindBar;
	private boolean pendingTouchSuppressAfterMediaViewer;
	private boolean mediaViewerOpen;
	private Runnable scrollEndSettleRunnable;
	private View uploadBanner;
	private ProgressBar uploadProgress;
	private ProgressBar uploadTopStrip;
	private ProgressBar sendSpin;
	private Uri cameraVideoUri;
	private File cameraVideoFile;
	private long suppressTouchUntilUptimeMs;

	@Override
	protected void onResume() {
		maybeConsumeMediaViewerReturn();
		if (pendingTouchSuppressAfterMediaViewer) {
			pendingTouchSuppressAfterMediaViewer = false;
			armMediaViewerInputGuard(450L);
		}
		super.onResume();
		registerGroupUnreadReceiver();
		mainHandler.postDelayed(this::maybeConsumeMediaViewerReturn, 80L);
		mainHandler.postDelayed(this::maybeConsumeMediaViewerReturn, 450L);
		if (!TextUtils.isEmpty(groupId)) {
			LansarelGroupChatPresence.setOpenGroupId(groupId);
			ChatInChatMute.setOpen(ChatInChatMute.groupKey(groupId));
			updateInChatMuteButton();
			LansarelGroupUnreadStore.clear(this, groupId);
			LansarelChatPushNotifs.cancelGroup(this, groupId);
			markGroupReadOnServerNow();
			refreshSubgroupsStrip();
			CuttingCalcFab.bind(this, groupId);
		}
		OzonMiniWindow.bind(this, groupDisplayName,
				findViewById(R.id.btn_chat_ozon_mini),
				findViewById(R.id.btn_chat_ozon_allpages));
		refreshDeferredBubbles();
		ChatRateReactionPopup.refreshAssetsCacheQuiet(this);
		mainHandler.removeCallbacks(deferTickRunnable);
		mainHandler.post(deferTickRunnable);
		mainHandler.removeCallbacks(batchClosedSyncTick);
		mainHandler.postDelayed(batchClosedSyncTick, 2500);
		if (TextUtils.isEmpty(token)) {
			return;
		}
		io.execute(() -> {
			boolean ok = hydrateLocalGroupOnWorker(false);
			runOnUiThread(() -> {
				if (destroyed || isFinishing()) {
					return;
				}
				refreshSubgroupsStrip();
			});
			if (!ok) {
				runOnUiThread(() -> {
					if (destroyed || isFinishing()) {
						return;
					}
					Toast.makeText(GroupChatActivity.this, R.string.group_chat_err_not_in_group, Toast.LENGTH_LONG).show();
					finish();
				});
				return;
			}
			mergeSyncGroupQuietOnWorker();
			final Map<String, String> phones = new HashMap<>();
			final Map<String, String> names = new HashMap<>();
			loadContactPeerMapsQuiet(phones, names);
			runOnUiThread(() -> {
				if (destroyed || isFinishing()) {
					return;
				}
				adapter.setGroupPeerAvatarByPhone(phones);
				adapter.setGroupPeerDisplayNameByPhone(names);
				applyToolbarTitleFromLocalGroup();
				reloadFull(false, false);
			});
		});
	}

	@Override
	protected void onPause() {
		mainHandler.removeCallbacks(deferTickRunnable);
		mainHandler.removeCallbacks(batchClosedSyncTick);
		unregisterGroupUnreadReceiver();
		LansarelGroupChatPresence.clearOpenGroupId();
		ChatInChatMute.clearOpen(ChatInChatMute.groupKey(groupId));
		flushMarkReadAllLoaded();
		OzonMiniWindow.hide(this);
		super.onPause();
	}

	private void registerGroupUnreadReceiver() {
		if (groupUnreadReceiverRegistered) {
			return;
		}
		IntentFilter filter = new IntentFilter("com.lansarel.app.ACTION_GROUP_UNREAD_CHANGED");
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(groupUnreadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(groupUnreadReceiver, filter);
			}
			groupUnreadReceiverRegistered = true;
		} catch (Exception ignored) {
		}
	}

	private void unregisterGroupUnreadReceiver() {
		if (!groupUnreadReceiverRegistered) {
			return;
		}
		try {
			unregisterReceiver(groupUnreadReceiver);
		} catch (IllegalArgumentException ignored) {
		}
		groupUnreadReceiverRegistered = false;
	}

	private void armMediaViewerInputGuard(long ms) {
		long until = SystemClock.uptimeMillis() + Math.max(0L, ms);
		suppressTouchUntilUptimeMs = until;
	}

	private void extendMediaViewerInputGuard(long ms) {
		long now = SystemClock.uptimeMillis();
		long until = now + Math.max(0L, ms);
		if (until > suppressTouchUntilUptimeMs) {
			suppressTouchUntilUptimeMs = until;
		}
	}

	private boolean isMediaViewerInputGuarded() {
		return suppressTouchUntilUptimeMs != 0L && SystemClock.uptimeMillis() < suppressTouchUntilUptimeMs;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			if (incomingAudioHud.onKeyDown(keyCode)) {
				return true;
			}
			if (ChatAudioPrefs.handleHardwareVolumeKey(this, keyCode,
					ChatAdapter.isBubbleAudioActive() || ChatRationBubblePlayer.isActive())) {
				return true;
			}
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (isMediaViewerInputGuarded() || mediaViewerOpen || ChatMediaViewerActivity.shouldBlockHostChatBack()) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/** Блокируем тапы вне тулбара, пока действует защита после медиа-вьюера. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (isMediaViewerInputGuarded()) {
			// Нажатия по toolbar пропускаем и снимаем защиту.
			View toolbar = findViewById(R.id.toolbar);
			if (toolbar != null && ev != null) {
				int[] loc = new int[2];
				toolbar.getLocationOnScreen(loc);
				float y = ev.getRawY();
				if (y >= loc[1] && y <= (loc[1] + toolbar.getHeight())) {
					suppressTouchUntilUptimeMs = 0L;
					return super.dispatchTouchEvent(ev);
				}
			}
			return true;
		}
		suppressTouchUntilUptimeMs = 0L;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		CuttingCalcFab.hide(this);
		OzonMiniWindow.hide(this);
		OzonMiniWindow.resetClosed(groupDisplayName);
		mainHandler.removeCallbacks(deferTickRunnable);
		ChatMediaViewerActivity.setHostClosedCallback(null);
		if (scrollEndSettleRunnable != null) {
			mainHandler.removeCallbacks(scrollEndSettleRunnable);
			scrollEndSettleRunnable = null;
		}
		attendanceHudHandler.removeCallbacks(attendanceHudTick);
		LansarelGroupChatPresence.clearOpenGroupId();
		flushMarkReadAllLoaded();
		stopPolling();
		incomingAudioHud.release();
		ChatRationBubblePlayer.setManualPlaybackHook(null);
		io.shutdown();
		sendIo.shutdownNow();
		reactIo.shutdownNow();
		super.onDestroy();
	}

	@Override
	public void finish() {
		if (ChatMediaViewerActivity.isViewerAlive()) {
			Log.w("LansarelMediaReturn", "Blocked GroupChatActivity.finish() while media viewer alive");
			return;
		}
		if (chatFindBar != null) {
			chatFindBar.clear();
		}
		mediaViewerOpen = false;
		suppressTouchUntilUptimeMs = 0L;
		super.finish();
	}
}
