package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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
        assertEquals(0, LansarelApi.fetchContacts(ctx, me.token).contacts.get(0).unreadCount);

        LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Ещё", null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        waitUntil(() -> items(a).size() == 2);
        assertTrue(thread().get(1).read);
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
