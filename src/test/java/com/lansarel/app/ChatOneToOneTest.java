package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The 1:1 chat, opened as the contacts list opens it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatOneToOneTest extends ChatTestBase {

    private ChatActivity open(String phone, String focusId) {
        Intent i = new Intent(ctx, ChatActivity.class)
                .putExtra("extra_title", "Борис")
                .putExtra("extra_unread", 1)
                .putExtra("extra_phone", phone)
                .putExtra("extra_peer_avatar", "");
        if (focusId != null) i.putExtra("extra_focus_message_id", focusId);
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, i).setup();
        return c.get();
    }

    private static List<ChatMessage> items(ChatActivity a) {
        return ((ChatAdapter) ((RecyclerView) a.findViewById(R.id.rv_messages)).getAdapter()).getItems();
    }

    private static ChatMessage shown(ChatActivity a, String id) {
        for (ChatMessage m : items(a)) {
            if (id.equals(m.id)) return m;
        }
        return null;
    }

    private int unread() {
        try {
            return LansarelApi.fetchContacts(ctx, me.token).contacts.get(0).unreadCount;
        } catch (Exception e) {
            return -1;
        }
    }

    private List<ChatMessage> thread() throws Exception {
        return LansarelApi.fetchMessages(ctx, peer.token, me.phone, null, null, 100);
    }

    @Test
    public void openingLoadsHistoryMarksReadAndPolls() throws Exception {
        LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Привет", null, null);
        assertEquals(1, LansarelApi.fetchContacts(ctx, me.token).contacts.get(0).unreadCount);
        // A raw phone key, as the marketplace passes it, is normalized.
        ChatActivity a = open("79120003344", null);
        waitUntil(() -> items(a).size() == 1);
        assertEquals("Привет", items(a).get(0).text);
        waitUntil(() -> unread() == 0);

        LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Ещё", null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        waitUntil(() -> items(a).size() == 2);
        waitUntil(() -> {
            try {
                return thread().get(1).read;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void theOpenChatShowsThePeersEditReactionAndReadMark() throws Exception {
        ChatMessage his = LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Буду в 5", null, null);
        ChatMessage mine = LansarelApi.sendMessage(ctx, me.token, peer.phone, "text", "Жду", null, null);
        ChatActivity a = open(peer.phone, null);
        waitUntil(() -> items(a).size() == 2);
        LansarelApi.editMessage(ctx, peer.token, me.phone, his.id, "Буду в 6");
        LansarelApi.reactMessage(ctx, peer.token, me.phone, mine.id, "👍");
        LansarelApi.markMessagesRead(ctx, peer.token, me.phone, mine.ts);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        waitUntil(() -> "Буду в 6".equals(shown(a, his.id).text) && shown(a, mine.id).read
                && shown(a, mine.id).reactions.containsKey("👍"));
    }

    @Test
    public void menuSpeaksStrikesAndSavesThePhoto() throws Exception {
        byte[] jpg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 5, 6, 7, 8};
        String url = LansarelApi.uploadMedia(ctx, peer.token, jpg, "dacha.jpg", "image/jpeg");
        LansarelApi.sendMessage(ctx, peer.token, me.phone, "image", "Наша дача", url, "dacha.jpg");
        ChatActivity a = open(peer.phone, null);
        waitUntil(() -> items(a).size() == 1);
        ChatMessage m = items(a).get(0);

        a.menuHost.onSpeak(m.text);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Наша дача", shadowOf(tts).getLastSpokenText());

        a.menuHost.onStrike(m);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.menuHost.hasStrike(m));
        // Kept for this chat: the screen opened again shows it too.
        assertTrue(open(peer.phone, null).menuHost.hasStrike(m));
        a.menuHost.onClearStrike(m);
        assertFalse(a.menuHost.hasStrike(m));

        // Downloads: the MediaStore entry after this probe is the one the photo is written into.
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "probe.jpg");
        Uri probe = a.getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse(
                probe.toString().replaceAll("\\d+$", "") + (android.content.ContentUris.parseId(probe) + 1)), saved);
        a.menuHost.onSaveMedia(m);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                a.getString(R.string.chat_save_folder_downloads)));
        waitUntil(() -> Arrays.equals(jpg, saved.toByteArray()));
    }

    @Test
    public void walkieInviteOpensItsRoom() throws Exception {
        LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Заходи в рацию", null, null,
                new JSONObject().put("walkieInvite", new JSONObject().put("roomId", "r7")));
        android.content.pm.PackageInfo walkie = new android.content.pm.PackageInfo();
        walkie.packageName = "com.lansarel.walkie";
        walkie.versionCode = 3;
        walkie.applicationInfo = new android.content.pm.ApplicationInfo();
        walkie.applicationInfo.packageName = walkie.packageName;
        shadowOf(ctx.getPackageManager()).installPackage(walkie);
        ChatActivity a = open(peer.phone, null);
        waitUntil(() -> items(a).size() == 1);
        RecyclerView rv = a.findViewById(R.id.rv_messages);
        rv.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1800, android.view.View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1800);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_walkie_invite_go).performClick();
        Intent w = shadowOf(a).getNextStartedActivity();
        assertEquals(WalkieTalkieActivity.class.getName(), w.getComponent().getClassName());
        assertEquals("r7", w.getStringExtra("walkie_room_id"));
    }

    @Test
    public void sendReplyEditReactDelete() throws Exception {
        ChatMessage hello = LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Как дела?", null, null);
        ChatActivity a = open(peer.phone, null);
        waitUntil(() -> items(a).size() == 1);

        a.menuHost.onReply(items(a).get(0));
        ((EditText) a.findViewById(R.id.chat_input)).setText("Хорошо");
        a.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> items(a).size() == 2);
        ChatMessage mine = thread().get(1);
        assertEquals("Хорошо", mine.text);
        assertEquals(hello.id, mine.meta.getJSONObject("reply").getString("id"));

        a.menuHost.onEdit(items(a).get(1));
        ((EditText) a.findViewById(R.id.chat_input)).setText("Отлично");
        a.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> "Отлично".equals(items(a).get(1).text));
        assertEquals("Отлично", thread().get(1).text);

        a.react(items(a).get(0), "👍");
        waitUntil(() -> items(a).get(0).reactions.containsKey("👍"));

        a.menuHost.onDelete(items(a).get(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> items(a).get(1).deleted);
        assertTrue(thread().get(1).deleted);
    }

    @Test
    public void forwardSendsTheMessageToThePickedContact() throws Exception {
        LansarelApi.AuthResult vera = account("+79120005566", "Вера");
        LansarelApi.addContactByPhone(ctx, me.token, vera.phone);
        LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Передай Вере", null, null);
        ChatActivity a = open(peer.phone, null);
        waitUntil(() -> items(a).size() == 1);
        a.menuHost.onForward(items(a).get(0));
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, 1, 1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> {
            try {
                return !LansarelApi.fetchMessages(ctx, vera.token, me.phone, null, null, 10).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("Передай Вере", LansarelApi.fetchMessages(ctx, vera.token, me.phone, null, null, 10).get(0).text);
    }

    @Test
    public void photoFromTheCameraIsUploadedAndSent() throws Exception {
        ChatActivity a = open(peer.phone, null);
        a.findViewById(R.id.btn_camera_photo).performClick();
        Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ChatCameraVideoActivity.class.getName(), cam.getComponent().getClassName());
        assertEquals(1, cam.getIntExtra("chat_cam_capture_mode", -1));
        File jpg = new File(ctx.getCacheDir(), "shot.jpg");
        try (FileOutputStream o = new FileOutputStream(jpg)) {
            o.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4});
        }
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        waitUntil(() -> items(a).size() == 1);
        ChatMessage m = thread().get(0);
        assertEquals("image", m.type);
        assertTrue(m.mediaUrl, m.mediaUrl.startsWith("/media/"));
    }

    @Test
    public void photoPickedFromTheChatCameraIsSentUneditedAsAnImageUnderItsName() throws Exception {
        ChatActivity chat = open(peer.phone, null);
        chat.findViewById(R.id.btn_camera_photo).performClick();
        Intent camIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        ChatCameraVideoActivity cam = Robolectric.buildActivity(ChatCameraVideoActivity.class, camIntent).setup().get();
        assertTrue(clickText(cam.getWindow().getDecorView(), cam.getString(R.string.chat_cam_pick)));
        File jpg = new File(ctx.getCacheDir(), "dacha.jpg");
        try (FileOutputStream o = new FileOutputStream(jpg)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(cam).receiveResult(shadowOf(cam).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpg)));
        assertTrue(clickText(cam.getWindow().getDecorView(), cam.getString(R.string.chat_cam_send)));
        shadowOf(chat).receiveResult(camIntent, Activity.RESULT_OK, shadowOf(cam).getResultIntent());
        waitUntil(() -> items(chat).size() == 1);
        ChatMessage m = thread().get(0);
        assertEquals("image", m.type);
        assertTrue(m.fileName, m.fileName.endsWith("_dacha.jpg"));
    }

    @Test
    public void focusedMessageIsFetchedFromOlderPages() throws Exception {
        ChatMessage first = LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Напомни", null, null);
        for (int i = 0; i < 60; i++) LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "м" + i, null, null);
        ChatActivity a = open(peer.phone, first.id);
        waitUntil(() -> !items(a).isEmpty() && first.id.equals(items(a).get(0).id));
        assertEquals(61, items(a).size());
    }

    @Test
    public void searchFindsAMessageOnAnOlderPageAndBringsItIn() throws Exception {
        ChatMessage old = LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Купи огурцы", null, null);
        for (int i = 0; i < 55; i++) LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "м" + i, null, null);
        ChatActivity a = open(peer.phone, null);
        waitUntil(() -> items(a).size() == 50);
        ((EditText) a.findViewById(R.id.chat_find_input)).setText("огурцы");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitUntil(() -> !items(a).isEmpty() && old.id.equals(items(a).get(0).id));
    }

    @Test
    public void favouriteAndVideoCallFromTheToolbar() throws Exception {
        ChatActivity a = open(peer.phone, null);
        a.findViewById(R.id.btn_chat_favorite).performClick();
        assertTrue(LansarelFavoritesPrefs.isFavorite(ctx, peer.phone));
        a.findViewById(R.id.btn_video).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(peer.phone, call.getStringExtra(VideoCallActivity.EXTRA_PEER));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void backArrowCallButtonsAndAGameInviteShowWhatTheyDo() throws Exception {
        LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Сыграем?", null, null,
                new JSONObject().put("gameInvite", new JSONObject().put("game", "chess").put("code", "123")));
        ChatActivity a = open(peer.phone, null);
        RecyclerView rv = a.findViewById(R.id.rv_messages);
        waitUntil(() -> rv.findViewHolderForAdapterPosition(0) != null);
        ScreenChecks.assertUsable(a.getWindow().getDecorView(), R.id.btn_call, R.id.btn_video);
        ScreenChecks.assertUsable(rv.findViewHolderForAdapterPosition(0).itemView,
                R.id.btn_game_invite_accept, R.id.btn_game_invite_decline);
        // Hiding struck messages is the group chat's.
        assertEquals(View.GONE, a.findViewById(R.id.chat_hide_struck_btn).getVisibility());
        // The chat's own toolbar, with no window bar above it, leads back.
        assertNull(a.getSupportActionBar());
        Toolbar bar = a.findViewById(R.id.toolbar);
        for (int k = 0; k < bar.getChildCount(); k++) {
            View c = bar.getChildAt(k);
            if (c instanceof ImageButton && ((ImageButton) c).getDrawable() == bar.getNavigationIcon()) c.performClick();
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoLeftInTheQueueIsSentWhenTheChatOpens() throws Exception {
        File v = new File(ctx.getCacheDir(), "clip.mp4");
        try (FileOutputStream o = new FileOutputStream(v)) {
            o.write(new byte[2048]);
        }
        PendingMediaQueue.enqueueVideo(ctx, peer.phone, v.getPath(), "clip.mp4", "video/mp4", v.length(), v.lastModified());
        open(peer.phone, null);
        waitUntil(() -> PendingMediaQueue.listForPeer(ctx, peer.phone).isEmpty());
        ChatMessage m = thread().get(0);
        assertEquals("video", m.type);
        assertEquals("clip.mp4", m.fileName);
    }

    @Test
    public void otherPeersMessagesCannotBeEditedOrDeleted() throws Exception {
        ChatMessage his = LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Его", null, null);
        assertEquals("not_your_message", errorOf(() -> LansarelApi.editMessage(ctx, me.token, peer.phone, his.id, "x")));
        assertEquals("not_your_message", errorOf(() -> LansarelApi.deleteMessage(ctx, me.token, peer.phone, his.id)));
        LansarelApi.deleteMessage(ctx, peer.token, me.phone, his.id);
        assertEquals("message_deleted", errorOf(() -> LansarelApi.reactMessage(ctx, me.token, peer.phone, his.id, "👍")));
    }

    @Test
    public void markReadStopsAtTheGivenTime() throws Exception {
        ChatMessage a1 = LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "1", null, null);
        Thread.sleep(5);
        LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "2", null, null);
        LansarelApi.markMessagesRead(ctx, me.token, peer.phone, a1.ts);
        assertEquals(1, LansarelApi.fetchContacts(ctx, me.token).contacts.get(0).unreadCount);
    }

    @Test
    public void reactingTwiceTakesTheReactionBack() throws Exception {
        ChatMessage m = LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "x", null, null);
        assertEquals(1, LansarelApi.reactMessage(ctx, me.token, peer.phone, m.id, "👍").reactions.get("👍").size());
        assertTrue(LansarelApi.reactMessage(ctx, me.token, peer.phone, m.id, "👍").reactions.isEmpty());
    }

    private static String errorOf(ThrowingRunnable r) {
        try {
            r.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        return null;
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }
}
