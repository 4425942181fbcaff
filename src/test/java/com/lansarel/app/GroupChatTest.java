package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The group chat screen, opened as the groups list opens it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupChatTest extends ChatTestBase {

    /** The menu's static debounce stamp outlives a test while the clock starts anew in the next. */
    @org.junit.Before
    public void resetMenuDebounce() throws Exception {
        java.lang.reflect.Field f = ChatMessageActionsMenu.class.getDeclaredField("lastShownAtMs");
        f.setAccessible(true);
        f.setLong(null, 0L);
    }

    /** A group Boris founded with both accounts in it. */
    private void borisGroup(String id, String name) throws Exception {
        LansarelApi.syncGroupOnServer(ctx, peer.token, id, name, Arrays.asList(peer.phone, me.phone), "", null, false, "");
    }

    private GroupChatActivity open(String groupId, String name) {
        Intent i = new Intent(ctx, GroupChatActivity.class)
                .putExtra(GroupChatActivity.EXTRA_GROUP_ID, groupId)
                .putExtra(GroupChatActivity.EXTRA_GROUP_NAME, name);
        return Robolectric.buildActivity(GroupChatActivity.class, i).setup().get();
    }

    private static List<ChatMessage> items(GroupChatActivity a) {
        return ((ChatAdapter) ((RecyclerView) a.findViewById(R.id.rv_messages)).getAdapter()).getItems();
    }

    private List<ChatMessage> thread(String groupId) throws Exception {
        return LansarelApi.fetchGroupMessages(ctx, peer.token, groupId, null, null, 100);
    }

    /** How many messages the group holds on the server; -1 while it can't be fetched. */
    private int sentCount(String groupId) {
        try {
            return thread(groupId).size();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The laid-out row at adapter position pos; null while the list has none there. */
    private static View row(GroupChatActivity a, int pos) {
        RecyclerView rv = a.findViewById(R.id.rv_messages);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1800);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(pos);
        return holder != null ? holder.itemView : null;
    }

    /** A tap on the text of row pos opens the message menu; then the tile labelled label. */
    private static void menuAction(GroupChatActivity a, int pos, int label) {
        openMenu(a, pos);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(label)).performClick();
    }

    private static void openMenu(GroupChatActivity a, int pos) {
        // The menu ignores a second opening within 350 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TextView body = row(a, pos).findViewById(R.id.tv_chat_body);
        float x = body.getTotalPaddingLeft() + (body.getLayout().getLineLeft(0) + body.getLayout().getLineRight(0)) / 2;
        float y = body.getTotalPaddingTop() + 1;
        long t = SystemClock.uptimeMillis();
        body.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        body.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View p = (View) v.getParent();
            return p.hasOnClickListeners() ? p : v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void openingLoadsHistoryMarksReadAndPolls() throws Exception {
        borisGroup("g_team", "Команда");
        LansarelApi.sendGroupMessage(ctx, peer.token, "g_team", "text", "Всем привет", null, null, null);
        GroupChatActivity a = open("g_team", "Команда");
        waitUntil(() -> items(a).size() == 1);
        assertEquals("Команда", LansarelGroupsPrefs.findById(ctx, "g_team").name);
        waitUntil(() -> {
            try {
                JSONArray r = new JSONArray();
                for (ChatMessage.ReadReceipt x : thread("g_team").get(0).receipts) {
                    if (x.read) r.put(x.phone);
                }
                return r.length() == 1 && me.phone.equals(r.getString(0));
            } catch (Exception e) {
                return false;
            }
        });
        LansarelApi.sendGroupMessage(ctx, peer.token, "g_team", "text", "Ещё", null, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        waitUntil(() -> items(a).size() == 2);
    }

    @Test
    public void sendReplyEditDelete() throws Exception {
        borisGroup("g_team", "Команда");
        ChatMessage q = LansarelApi.sendGroupMessage(ctx, peer.token, "g_team", "text", "Кто дежурит?", null, null, null);
        GroupChatActivity a = open("g_team", "Команда");
        waitUntil(() -> items(a).size() == 1);

        menuAction(a, 0, R.string.chat_msg_reply);
        ((EditText) a.findViewById(R.id.chat_input)).setText("Я");
        a.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> items(a).size() == 2 && !items(a).get(1).id.startsWith("local_"));
        ChatMessage mine = thread("g_team").get(1);
        assertEquals("Я", mine.text);
        assertEquals(q.id, mine.meta.getJSONObject("reply").getString("id"));

        menuAction(a, 1, R.string.chat_msg_edit);
        ((EditText) a.findViewById(R.id.chat_input)).setText("Я, до вечера");
        a.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> "Я, до вечера".equals(items(a).get(1).text));
        assertEquals("Я, до вечера", thread("g_team").get(1).text);

        menuAction(a, 1, R.string.chat_msg_delete);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> items(a).get(1).deleted);
        assertTrue(thread("g_team").get(1).deleted);
    }

    @Test
    public void hubListsGroupsWithUnreadAndSearchesNamesAndMessages() throws Exception {
        borisGroup("g_a", "Склад");
        borisGroup("g_b", "Офис");
        LansarelApi.sendGroupMessage(ctx, peer.token, "g_b", "text", "накладная 15", null, null, null);
        GroupsHubActivity h = Robolectric.buildActivity(GroupsHubActivity.class).setup().get();
        RecyclerView rv = h.findViewById(R.id.recycler);
        waitUntil(() -> rv.getAdapter().getItemCount() == 2);

        // The hub's pull takes the server's counts: the row, the expand button and the "Группы" tab show them.
        waitUntil(() -> {
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView badge = rv.getChildAt(i).findViewById(R.id.group_row_unread_badge);
                if (badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText())) return true;
            }
            return false;
        });
        assertEquals("1", ((TextView) h.findViewById(R.id.btn_groups_expand_level_badge)).getText().toString());
        assertEquals("1", ((TextView) h.findViewById(R.id.btn_main_groups_badge)).getText().toString());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_main_groups_badge).getVisibility());

        EditText search = h.findViewById(R.id.groups_search_input);
        search.setText("скл");
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        h.findViewById(R.id.groups_search_in_messages).performClick();
        search.setText("накладная");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitUntil(() -> rv.getAdapter().getItemCount() == 1
                && LansarelGroupsPrefs.findById(ctx, "g_b") != null);
    }

    /** The hub's badge on the row of the named group; "" while it is hidden. */
    private static String badgeOf(GroupsHubActivity h, String name) {
        RecyclerView rv = h.findViewById(R.id.recycler);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView badge = row.findViewById(R.id.group_row_unread_badge);
            if (name.contentEquals(((TextView) row.findViewById(R.id.group_row_name)).getText())) {
                return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
            }
        }
        return null;
    }

    /** Creates the group from the hub with Boris in it; returns the intent that opens its chat. */
    private Intent createFromHub(GroupsHubActivity h, String name) throws Exception {
        h.findViewById(R.id.btn_create_group).performClick();
        CreateGroupActivity c = Robolectric.buildActivity(CreateGroupActivity.class,
                shadowOf(h).getNextStartedActivity()).setup().get();
        ((EditText) c.findViewById(R.id.edit_group_name)).setText(name);
        c.findViewById(R.id.btn_pick_members).performClick();
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("lansarel_result_comma", peer.phone));
        c.findViewById(R.id.btn_save_group).performClick();
        Intent chat = shadowOf(c).getNextStartedActivity();
        String id = chat.getStringExtra("lansarel_gc_group_id");
        waitUntil(() -> {
            try {
                return LansarelApi.fetchMyGroups(ctx, peer.token).stream().anyMatch(g -> id.equals(g.id));
            } catch (Exception e) {
                return false;
            }
        });
        return chat;
    }

    @Test
    public void ownMessagesNeverCountAsUnreadAndOpeningTheGroupReadsOthers() throws Exception {
        LansarelApi.AuthResult dina = account("+79120005566", "Дина");
        LansarelApi.addContactByPhone(ctx, me.token, dina.phone);
        LansarelApi.addContactByPhone(ctx, peer.token, dina.phone);
        org.robolectric.android.controller.ActivityController<GroupsHubActivity> hub =
                Robolectric.buildActivity(GroupsHubActivity.class).setup();
        Intent committee = createFromHub(hub.get(), "Родительский комитет");
        Intent cleanup = createFromHub(hub.get(), "Субботник");
        String committeeId = committee.getStringExtra("lansarel_gc_group_id");

        hub.pause();
        org.robolectric.android.controller.ActivityController<GroupChatActivity> chat =
                Robolectric.buildActivity(GroupChatActivity.class, committee).setup();
        ((EditText) chat.get().findViewById(R.id.chat_input)).setText("Собрание в четверг в 19:00");
        chat.get().findViewById(R.id.btn_send).performClick();
        waitUntil(() -> sentCount(committeeId) == 1);
        chat.pause().stop().destroy();
        LansarelApi.sendGroupMessage(ctx, peer.token, committeeId, "text", "Буду", null, null, null);
        LansarelApi.sendGroupMessage(ctx, peer.token, cleanup.getStringExtra("lansarel_gc_group_id"), "text",
                "Грабли взять?", null, null, null);
        chat = Robolectric.buildActivity(GroupChatActivity.class, cleanup).setup();
        GroupChatActivity opened = chat.get();
        waitUntil(() -> items(opened).size() == 1);
        chat.pause().stop().destroy();
        hub.resume();
        waitUntil(() -> "1".equals(badgeOf(hub.get(), "Родительский комитет")) && "".equals(badgeOf(hub.get(), "Субботник")));

        hub.pause();
        chat = Robolectric.buildActivity(GroupChatActivity.class, committee).setup();
        GroupChatActivity reopened = chat.get();
        waitUntil(() -> items(reopened).size() == 2);
        chat.pause().stop().destroy();
        hub.resume();
        waitUntil(() -> "".equals(badgeOf(hub.get(), "Родительский комитет")));
    }

    @Test
    public void leavingTheChatAsSoonAsItLoadsDropsItsPendingReadMark() throws Exception {
        org.robolectric.android.controller.ActivityController<GroupsHubActivity> hub =
                Robolectric.buildActivity(GroupsHubActivity.class).setup();
        String id = createFromHub(hub.get(), "Клумба").getStringExtra("lansarel_gc_group_id");
        LansarelApi.sendGroupMessage(ctx, me.token, id, "text", "Полью в среду", null, null, null);
        hub.pause().resume();
        // A phone has been up longer than the 450 ms in which back is held after a media viewer closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitUntil(() -> clickText(hub.get().findViewById(R.id.recycler), "Клумба"));
        org.robolectric.android.controller.ActivityController<GroupChatActivity> chat =
                Robolectric.buildActivity(GroupChatActivity.class, shadowOf(hub.get()).getNextStartedActivity()).setup();
        GroupChatActivity a = chat.get();
        waitUntil(() -> items(a).size() == 1);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
        chat.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void createdSubgroupIsStoredAndSyncedUnderItsParent() throws Exception {
        borisGroup("g_team", "Команда");
        LansarelGroupsPrefs.mergeFromServer(ctx, LansarelApi.fetchMyGroups(ctx, me.token));
        // Any member may add below a group; here the user founds a group of their own first.
        CreateGroupActivity c = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
        ((EditText) c.findViewById(R.id.edit_group_name)).setText("Моя бригада");
        c.findViewById(R.id.btn_save_group).performClick();
        LansarelGroupsPrefs.LocalGroup top = null;
        for (LansarelGroupsPrefs.LocalGroup g : LansarelGroupsPrefs.loadAll(ctx)) {
            if ("Моя бригада".equals(g.name)) top = g;
        }
        String topId = top.id;
        waitUntil(() -> {
            try {
                return LansarelApi.fetchMyGroups(ctx, me.token).size() == 2;
            } catch (Exception e) {
                return false;
            }
        });

        Intent sub = new Intent(ctx, CreateGroupActivity.class)
                .putExtra("lansarel_parent_group_id", topId)
                .putExtra("lansarel_parent_group_name", "Моя бригада");
        CreateGroupActivity s = Robolectric.buildActivity(CreateGroupActivity.class, sub).setup().get();
        s.findViewById(R.id.btn_save_group).performClick();
        waitUntil(() -> {
            try {
                for (LansarelGroupsPrefs.LocalGroup g : LansarelApi.fetchMyGroups(ctx, me.token)) {
                    if (topId.equals(g.parentGroupId)) return LansarelGroupsPrefs.nestingDepth(ctx, g.id) == 1;
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void voiceHeldOnTheRationButtonIsSentAsAudio() throws Exception {
        borisGroup("g_team", "Команда");
        shadowOf((Application) ctx).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        GroupChatActivity a = open("g_team", "Команда");
        View mic = a.findViewById(R.id.btn_ration);
        long t = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The microphone is the device's: the take the recorder would write is planted.
        java.io.File take = new java.io.File(ctx.getCacheDir(), "ration").listFiles()[0];
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(take)) {
            o.write(new byte[4096]);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 1, 1, 0));
        waitUntil(() -> {
            try {
                List<ChatMessage> th = thread("g_team");
                return th.size() == 1 && "audio".equals(th.get(0).type) && th.get(0).meta.optBoolean("ration");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void ozonSwitchesSubgroupToolsAndAWalkieInviteShowTheirWordsOnTheScreen() throws Exception {
        borisGroup("g-w", "Смена");
        LansarelApi.sendGroupMessage(ctx, peer.token, "g-w", "text", "Рация", null, null,
                new JSONObject().put("walkieInvite", new JSONObject().put("roomId", "r1")));
        GroupChatActivity a = open("g-w", "Смена");
        waitUntil(() -> items(a).size() == 1);
        assertNull(a.getSupportActionBar());
        // An admin sees the Ozon switches.
        ScreenChecks.assertUsable(a.getWindow().getDecorView(), R.id.btn_chat_ozon_mini, R.id.btn_chat_ozon_allpages,
                R.id.chat_group_subgroups_sort_btn, R.id.chat_group_subgroups_cols_btn,
                R.id.chat_group_subgroups_av_minus_btn, R.id.chat_group_subgroups_av_plus_btn,
                R.id.chat_group_subgroups_create_btn);
        ScreenChecks.assertUsable(row(a, 0), R.id.btn_walkie_invite_go);
    }

    @Test
    public void albumFromTheToolbarShowsTheGroupsPhotos() throws Exception {
        borisGroup("g_team", "Команда");
        String url = LansarelApi.uploadMedia(ctx, peer.token, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1}, "a.jpg", "image/jpeg");
        LansarelApi.sendGroupMessage(ctx, peer.token, "g_team", "image", "", url, "a.jpg", null);
        LansarelApi.sendGroupMessage(ctx, peer.token, "g_team", "text", "без фото", null, null, null);
        GroupChatActivity a = open("g_team", "Команда");
        waitUntil(() -> items(a).size() == 2);
        a.findViewById(R.id.btn_chat_toolbar_media).performLongClick();
        Intent hub = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupChatMediaHubActivity.class.getName(), hub.getComponent().getClassName());
        GroupChatMediaHubActivity h = Robolectric.buildActivity(GroupChatMediaHubActivity.class, hub).setup().get();
        Intent gallery = shadowOf(h).getNextStartedActivity();
        MediaGalleryListActivity g = Robolectric.buildActivity(MediaGalleryListActivity.class, gallery).setup().get();
        RecyclerView grid = g.findViewById(R.id.media_gallery_grid);
        waitUntil(() -> grid.getAdapter().getItemCount() == 1);
    }

    @Test
    public void detailEditsNameAndCommentAndSyncsThem() throws Exception {
        CreateGroupActivity c = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
        ((EditText) c.findViewById(R.id.edit_group_name)).setText("Дача");
        c.findViewById(R.id.btn_save_group).performClick();
        String id = LansarelGroupsPrefs.loadAll(ctx).get(0).id;
        Intent i = new Intent(ctx, GroupDetailActivity.class).putExtra("lansarel_group_id", id)
                .putExtra("lansarel_group_edit_mode", true);
        GroupDetailActivity d = Robolectric.buildActivity(GroupDetailActivity.class, i).setup().get();
        ((EditText) d.findViewById(R.id.group_detail_name_edit)).setText("Дача у реки");
        ((EditText) d.findViewById(R.id.group_detail_comment_edit)).setText("по субботам");
        d.findViewById(R.id.group_detail_save).performClick();
        assertEquals("Дача у реки", LansarelGroupsPrefs.findById(ctx, id).name);
        waitUntil(() -> {
            try {
                List<LansarelGroupsPrefs.LocalGroup> s = LansarelApi.fetchMyGroups(ctx, me.token);
                return s.size() == 1 && "Дача у реки".equals(s.get(0).name) && "по субботам".equals(s.get(0).comment);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void forwardGoesToPickedContactAndGroup() throws Exception {
        borisGroup("g_team", "Команда");
        borisGroup("g_store", "Склад");
        LansarelApi.sendGroupMessage(ctx, peer.token, "g_team", "text", "Смена в 8", null, null, null);
        GroupChatActivity a = open("g_team", "Команда");
        waitUntil(() -> items(a).size() == 1);
        menuAction(a, 0, R.string.chat_msg_forward);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.rv_forward) != null);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView rv = d.findViewById(R.id.rv_forward);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1800);
        // The chat's own group is left out; Boris and the other group are picked.
        assertEquals(2, rv.getAdapter().getItemCount());
        rv.getChildAt(0).performClick();
        rv.getChildAt(1).performClick();
        d.findViewById(R.id.btn_forward_send).performClick();
        waitUntil(() -> {
            try {
                return LansarelApi.fetchMessages(ctx, peer.token, me.phone, null, null, 10).size() == 1
                        && "Смена в 8".equals(LansarelApi.fetchGroupMessages(ctx, peer.token, "g_store", null, null, 10).get(0).text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    private ChatMessage boris(String text) throws Exception {
        return LansarelApi.sendGroupMessage(ctx, peer.token, "g_team", "text", text, null, null, null);
    }

    private static boolean shows(GroupChatActivity a, String id) {
        return items(a).stream().anyMatch(m -> id.equals(m.id));
    }

    private static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The positive button of the latest dialog (platform or AppCompat). */
    private static void positive() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        // The platform dialog hands the click on through its handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText firstEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Picks uri in the system picker that btn_file opens. */
    private static void pick(GroupChatActivity a, android.net.Uri uri) {
        a.findViewById(R.id.btn_file).performClick();
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(req, android.app.Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void pickedFileGoesWithItsCaptionAndAnUploadCanBeCancelled() throws Exception {
        borisGroup("g_team", "Команда");
        GroupChatActivity a = open("g_team", "Команда");
        // A provider's document: its first read fails (the stable copy is skipped, the upload reads
        // the document itself), and the upload's read waits after the first bytes.
        android.net.Uri doc = android.net.Uri.parse("content://com.example.docs/doc/7");
        java.util.concurrent.atomic.AtomicInteger opens = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.CountDownLatch go = new java.util.concurrent.CountDownLatch(1);
        byte[] pdf = "%PDF-1.4 смета на март, много строк".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(doc, () -> opens.incrementAndGet() == 1
                ? new java.io.InputStream() {
                    @Override
                    public int read() throws java.io.IOException {
                        throw new java.io.IOException("revoked");
                    }
                }
                : new java.io.ByteArrayInputStream(pdf) {
                    @Override
                    public synchronized int read(byte[] b, int off, int len) {
                        if (pos >= 16) {
                            try {
                                go.await();
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                        return super.read(b, off, Math.min(len, pos < 16 ? 16 - pos : len));
                    }
                });
        try {
            pick(a, doc);
            positive();
            waitUntil(() -> opens.get() == 3);
            assertEquals(View.VISIBLE, a.findViewById(R.id.upload_banner).getVisibility());
            a.findViewById(R.id.btn_upload_cancel).performClick();
        } finally {
            go.countDown();
        }
        waitUntil(() -> a.getString(R.string.chat_upload_cancelled).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(thread("g_team").isEmpty());

        // Picked again as a file of the app's own: sent with the caption typed in the dialog.
        java.io.File f = new java.io.File(ctx.getCacheDir(), "smeta.pdf");
        java.nio.file.Files.write(f.toPath(), pdf);
        pick(a, android.net.Uri.fromFile(f));
        firstEdit(dialogView()).setText("Смета на март");
        positive();
        waitUntil(() -> sentCount("g_team") == 1);
        ChatMessage m = thread("g_team").get(0);
        assertEquals("file", m.type);
        assertEquals("Смета на март", m.text);
        assertEquals("smeta.pdf", m.fileName);
        // The last progress step was posted before the message was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, ((android.widget.ProgressBar) a.findViewById(R.id.upload_progress)).getProgress());
    }

    @Test
    public void aPickedDocumentIsCopiedAndSentUnderItsOwnName() throws Exception {
        borisGroup("g_team", "Команда");
        GroupChatActivity a = open("g_team", "Команда");
        android.net.Uri doc = android.net.Uri.parse("content://com.example.files/doc/1");
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("com.example.files", new android.content.ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] args, String o) {
                android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] {android.provider.OpenableColumns.DISPLAY_NAME});
                c.addRow(new Object[] {"Договор аренды.pdf"});
                return c;
            }

            @Override
            public String getType(android.net.Uri u) {
                return "application/pdf";
            }

            @Override
            public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) {
                return null;
            }

            @Override
            public int delete(android.net.Uri u, String s, String[] args) {
                return 0;
            }

            @Override
            public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] args) {
                return 0;
            }
        });
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(doc, () -> new java.io.ByteArrayInputStream(
                "%PDF-1.4 договор".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        pick(a, doc);
        positive();
        waitUntil(() -> sentCount("g_team") == 1);
        assertEquals("Договор аренды.pdf", thread("g_team").get(0).fileName);
    }

    @Test
    public void aMessageSentWhileTheHistoryLoadsStaysInTheList() throws Exception {
        borisGroup("g_team", "Команда");
        // The history the screen opens with is read before the message is sent, and arrives after it.
        java.util.Map<String, com.lansarel.stubs.LansarelStubServer.Handler> routes =
                org.robolectric.util.ReflectionHelpers.getField(server, "exact");
        com.lansarel.stubs.LansarelStubServer.Handler fetch = routes.get("GET /api/v1/groups/messages");
        java.util.concurrent.CountDownLatch sent = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.atomic.AtomicBoolean first = new java.util.concurrent.atomic.AtomicBoolean(true);
        routes.put("GET /api/v1/groups/messages", x -> {
            okhttp3.mockwebserver.MockResponse r = fetch.handle(x);
            // The stand-in's lock is let go while this answer waits, so the send gets through.
            for (int i = 0; i < 600 && first.get() && sent.getCount() > 0; i++) server.state().wait(50);
            first.set(false);
            return r;
        });
        GroupChatActivity a = open("g_team", "Команда");
        ((EditText) a.findViewById(R.id.chat_input)).setText("Я на месте");
        a.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> items(a).size() == 1 && !items(a).get(0).id.startsWith("local_"));
        // The list is never left without the sent row, not even until the next poll.
        RecyclerView.Adapter<?> list = ((RecyclerView) a.findViewById(R.id.rv_messages)).getAdapter();
        java.util.concurrent.atomic.AtomicBoolean emptied = new java.util.concurrent.atomic.AtomicBoolean();
        list.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (list.getItemCount() == 0) emptied.set(true);
            }
        });
        sent.countDown();
        handled(org.robolectric.util.ReflectionHelpers.getField(a, "io"));
        assertFalse(emptied.get());
        assertEquals(1, items(a).size());
    }

    @Test
    public void aMembersFetchShowsTheSendersSingleTick() throws Exception {
        borisGroup("g_team", "Команда");
        GroupChatActivity a = open("g_team", "Команда");
        ((EditText) a.findViewById(R.id.chat_input)).setText("Я на месте");
        a.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> items(a).size() == 1 && !items(a).get(0).id.startsWith("local_"));
        // Boris's phone fetches the thread: the message is delivered to him, not read.
        thread("g_team");
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View row = row(a, 0);
            if (row == null) return false;
            ViewGroup ticks = row.findViewById(R.id.chat_receipts_row);
            return ticks.getChildCount() == 1 && "✓".contentEquals(((TextView) ticks.getChildAt(0)).getText());
        });
    }

    @Test
    public void reactionsFromThePickerAndTheRateRowWithAnOwnSticker() throws Exception {
        borisGroup("g_team", "Команда");
        boris("Обед в час");
        ReactionCustomStickersPrefs.Item st = ReactionCustomStickersPrefs.add(ctx, "Отлично", "🎉",
                android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888), true);
        GroupChatActivity a = open("g_team", "Команда");
        waitUntil(() -> items(a).size() == 1);
        menuAction(a, 0, R.string.chat_msg_reaction);
        find(dialogView(), "Понял").performClick();
        waitUntil(() -> reacted("👍 Понял"));

        // The row's "rate" button offers my own stickers; the picked one is the reaction and is published.
        ((ViewGroup) row(a, 0).findViewById(R.id.chat_quick_react_row)).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitUntil(() -> reacted(st.reactionKey()));
        java.lang.reflect.Method data = Class.forName("com.lansarel.stubs.GroupRoutes")
                .getDeclaredMethod("data", com.lansarel.stubs.StubState.class);
        data.setAccessible(true);
        Object d = data.invoke(null, server.state());
        java.lang.reflect.Field f = d.getClass().getDeclaredField("stickers");
        f.setAccessible(true);
        waitUntil(() -> {
            java.util.Map<?, ?> mine = (java.util.Map<?, ?>) ((java.util.Map<?, ?>) getQuietly(f, d)).get(me.phone);
            return mine != null && mine.containsKey(st.id);
        });
    }

    private static Object getQuietly(java.lang.reflect.Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private boolean reacted(String key) {
        try {
            return thread("g_team").get(0).hasMyReaction(key, me.phone);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void searchAsksTheServerFirstAndBringsInOlderHitsAndTheFocusedMessage() throws Exception {
        borisGroup("g_team", "Команда");
        ChatMessage invoice = boris("накладная 15");
        ChatMessage first = boris("строка 0");
        for (int i = 1; i < 55; i++) boris("строка " + i);
        GroupChatActivity a = open("g_team", "Команда");
        waitUntil(() -> items(a).size() == 50);
        ((EditText) a.findViewById(R.id.chat_find_input)).setText("НАКЛАДНАЯ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitUntil(() -> shows(a, invoice.id));
        assertEquals(a.getString(R.string.chat_find_count_fmt, 1, 1),
                ((TextView) a.findViewById(R.id.chat_find_count)).getText().toString());

        // Opened from a notification or a search hit: the focused message is brought in too.
        Intent i = new Intent(ctx, GroupChatActivity.class)
                .putExtra(GroupChatActivity.EXTRA_GROUP_ID, "g_team")
                .putExtra(GroupChatActivity.EXTRA_GROUP_NAME, "Команда")
                .putExtra(GroupChatActivity.EXTRA_FOCUS_MESSAGE_ID, first.id);
        GroupChatActivity b = Robolectric.buildActivity(GroupChatActivity.class, i).setup().get();
        waitUntil(() -> shows(b, first.id));
    }

    @Test
    public void strikesTravelAsMetaBothWaysAndHideStruckHidesThem() throws Exception {
        borisGroup("g_team", "Команда");
        ChatMessage milk = boris("молоко");
        ChatMessage bread = boris("хлеб");
        ChatMessage cheese = boris("сыр");
        // Struck on another phone of mine: only the carrier reaches this one.
        LansarelApi.sendGroupMessage(ctx, me.token, "g_team", "text", "", null, null, new JSONObject()
                .put("strikeAction", new JSONObject().put("targetId", cheese.id).put("color", 0xFFEF5350).put("type", 1)));
        // Boris's marks are his own: they strike nothing here.
        LansarelApi.sendGroupMessage(ctx, peer.token, "g_team", "text", "", null, null, new JSONObject()
                .put("strikeAction", new JSONObject().put("targetId", bread.id).put("type", 0)));
        GroupChatActivity a = open("g_team", "Команда");
        waitUntil(() -> items(a).size() == 3);
        row(a, 0).findViewById(R.id.btn_chat_quick_strike).performClick();
        waitUntil(() -> {
            try {
                for (ChatMessage m : thread("g_team")) {
                    JSONObject sa = m.meta != null ? m.meta.optJSONObject("strikeAction") : null;
                    if (sa != null && milk.id.equals(sa.optString("targetId"))) return true;
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        });
        a.findViewById(R.id.chat_hide_struck_btn).performClick();
        waitUntil(() -> items(a).size() == 1 && "хлеб".equals(items(a).get(0).text));
    }

    @Test
    public void copySpeakAnalyzeLinkAndRemindFromTheMessageMenu() throws Exception {
        borisGroup("g_team", "Команда");
        // The linked page is another site's.
        okhttp3.mockwebserver.MockWebServer site = new okhttp3.mockwebserver.MockWebServer();
        site.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public okhttp3.mockwebserver.MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest r) {
                return new okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                        .setBody("<html><head><title>Прайс на март</title></head><body>цены</body></html>");
            }
        });
        site.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        try {
            String text = "Прайс тут\n" + site.url("/price");
            boris(text);
            GroupChatActivity a = open("g_team", "Команда");
            waitUntil(() -> items(a).size() == 1);

            menuAction(a, 0, R.string.chat_msg_copy);
            android.content.ClipboardManager cm = (android.content.ClipboardManager) ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            assertEquals(text, cm.getPrimaryClip().getItemAt(0).getText().toString());

            menuAction(a, 0, R.string.chat_msg_speak);
            android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
            assertEquals(text, shadowOf(tts).getLastSpokenText());

            // The link's own menu: the server reads the page.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            TextView body = row(a, 0).findViewById(R.id.tv_chat_body);
            ((android.text.Spanned) body.getText()).getSpans(0, body.length(), android.text.style.URLSpan.class)[0].onClick(body);
            find(dialogView(), a.getString(R.string.chat_link_analyze)).performClick();
            waitUntil(() -> {
                TextView msg = dialogView().findViewById(android.R.id.message);
                return msg != null && msg.getText().toString().contains("Прайс на март");
            });

            menuAction(a, 0, R.string.remind_title);
            dialogView().findViewById(R.id.remind_choice_remind).performClick();
            EditText remindBody = dialogView().findViewById(R.id.alarm_ed_body);
            assertTrue(remindBody.getText().toString().startsWith("Прайс тут"));
        } finally {
            site.shutdown();
        }
    }

    @Test
    public void aMediaLinkWithSpacesStaysALinkUnderItsFileName() throws Exception {
        borisGroup("g_team", "Команда");
        String url = LansarelApi.absoluteUrl(ctx, "/media/m1/смета март.pdf");
        boris("См. " + url);
        GroupChatActivity a = open("g_team", "Команда");
        waitUntil(() -> items(a).size() == 1);
        TextView body = row(a, 0).findViewById(R.id.tv_chat_body);
        android.text.Spanned sp = (android.text.Spanned) body.getText();
        android.text.style.URLSpan[] links = sp.getSpans(0, sp.length(), android.text.style.URLSpan.class);
        assertEquals(1, links.length);
        assertEquals(url.replace(" ", "%20"), links[0].getURL());
        assertEquals("смета март.pdf", sp.subSequence(sp.getSpanStart(links[0]), sp.getSpanEnd(links[0])).toString());
    }

    @Test
    public void emailReplyFromTheMenuAndMediaViewStatsFromMyPhoto() throws Exception {
        borisGroup("g_team", "Команда");
        boris("Пришлите счёт");
        String url = LansarelApi.uploadMedia(ctx, me.token, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1}, "a.jpg", "image/jpeg");
        ChatMessage photo = LansarelApi.sendGroupMessage(ctx, me.token, "g_team", "image", "", url, "a.jpg", null);
        LansarelApi.markGroupMessagesRead(ctx, peer.token, "g_team", photo.ts);
        // The e-mail tiles are an admin's.
        SessionPrefs.save(ctx, me.token, me.phone, "admin");
        GroupChatActivity a = open("g_team", "Команда");
        waitUntil(() -> items(a).size() == 2);
        openMenu(a, 0);
        find(dialogView(), "Ответить на письмо").performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals("reply", mail.getStringExtra("compose"));
        assertEquals("Пришлите счёт", mail.getStringExtra("text"));
        assertEquals("g_team", mail.getStringExtra("groupId"));

        row(a, 1).findViewById(R.id.chat_media_views_row).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && find(dialogView(), "Борис") != null);
    }

    @Test
    public void savedToDownloadsSharedAndBookOpenedInTheAddon() throws Exception {
        borisGroup("g_team", "Команда");
        byte[] pdf = "%PDF-1.4 смета".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        String url = LansarelApi.uploadMedia(ctx, peer.token, pdf, "smeta.pdf", "application/pdf");
        LansarelApi.sendGroupMessage(ctx, peer.token, "g_team", "file", "смета", url, "smeta.pdf", null);
        String book = LansarelApi.uploadMedia(ctx, peer.token, "<FictionBook/>".getBytes(java.nio.charset.StandardCharsets.UTF_8),
                "war.fb2", "application/octet-stream");
        LansarelApi.sendGroupMessage(ctx, peer.token, "g_team", "file", "книга", book, "war.fb2", null);
        GroupChatActivity a = open("g_team", "Команда");
        waitUntil(() -> items(a).size() == 2);

        // Downloads: the MediaStore entry after this probe is the one the attachment is written into.
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "probe.pdf");
        cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        android.net.Uri probe = a.getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(android.net.Uri.parse(
                probe.toString().replaceAll("\\d+$", "") + (android.content.ContentUris.parseId(probe) + 1)), saved);
        menuAction(a, 0, R.string.chat_msg_download);
        positive();
        find(dialogView(), a.getString(R.string.chat_save_folder_downloads)).performClick();
        waitUntil(() -> Arrays.equals(pdf, saved.toByteArray()));

        menuAction(a, 0, R.string.chat_msg_download);
        positive();
        find(dialogView(), a.getString(R.string.chat_save_via_app)).performClick();
        waitUntil(() -> {
            Intent c = shadowOf(a).getNextStartedActivity();
            return c != null && Intent.ACTION_CHOOSER.equals(c.getAction())
                    && Intent.ACTION_SEND.equals(((Intent) c.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        });

        android.content.pm.PackageInfo books = new android.content.pm.PackageInfo();
        books.packageName = "com.lansarel.books";
        books.setLongVersionCode(3);
        books.applicationInfo = new android.content.pm.ApplicationInfo();
        books.applicationInfo.packageName = books.packageName;
        shadowOf(ctx.getPackageManager()).installPackage(books);
        menuAction(a, 1, R.string.chat_book_show);
        waitUntil(() -> {
            Intent b = shadowOf(a).getNextStartedActivity();
            return b != null && b.getComponent() != null
                    && "com.lansarel.books.BooksActivity".equals(b.getComponent().getClassName())
                    && !b.getBooleanExtra("speak", true);
        });
    }

    @Test
    public void sendLaterShowsAPendingBubbleAndTheReminderAlarmSendsIt() throws Exception {
        borisGroup("g_team", "Команда");
        GroupChatActivity a = open("g_team", "Команда");
        ((EditText) a.findViewById(R.id.chat_input)).setText("Напомню про отчёт");
        a.findViewById(R.id.btn_defer_send).performClick();
        positive(); // the date
        positive(); // the time: an hour from now, as offered
        waitUntil(() -> items(a).size() == 1 && DeferredChatHelper.isDeferred(items(a).get(0)));
        assertTrue(thread("g_team").isEmpty());
        // The server knows nothing of it: the search falls back to the messages on the screen.
        ((EditText) a.findViewById(R.id.chat_find_input)).setText("про отчёт");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitUntil(() -> a.getString(R.string.chat_find_count_fmt, 1, 1)
                .contentEquals(((TextView) a.findViewById(R.id.chat_find_count)).getText()));

        android.app.AlarmManager am = (android.app.AlarmManager) ctx.getSystemService(android.content.Context.ALARM_SERVICE);
        Intent fired = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        new LansarelReminderReceiver().onReceive(ctx, fired);
        waitUntil(() -> {
            try {
                List<ChatMessage> th = thread("g_team");
                return th.size() == 1 && "Напомню про отчёт".equals(th.get(0).text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void sendLaterRefusesATimeThatHasPassed() throws Exception {
        borisGroup("g_team", "Команда");
        GroupChatActivity a = open("g_team", "Команда");
        ((EditText) a.findViewById(R.id.chat_input)).setText("Поздно");
        a.findViewById(R.id.btn_defer_send).performClick();
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2020, 0, 1);
        positive();
        positive();
        assertEquals(a.getString(R.string.chat_defer_need_future), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(LansarelReminderStore.loadAll(ctx).isEmpty());
        assertEquals("Поздно", ((EditText) a.findViewById(R.id.chat_input)).getText().toString());
    }

    @Test
    public void incomingVoiceAutoplaysInTheHudAtTheSavedVolume() throws Exception {
        borisGroup("g_team", "Команда");
        boris("Сейчас скажу");
        ChatAudioPrefs.setAutoplayInChat(ctx, true);
        ChatAudioPrefs.setVolumePercent(ctx, 40);
        // Playback is the device's: the player's stand-in plays any source for a second.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        List<android.media.MediaPlayer> players = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((p, sp) -> players.add(p));
        GroupChatActivity a = open("g_team", "Команда");
        waitUntil(() -> items(a).size() == 1);
        // With nothing playing the volume keys are the system's.
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(40, ChatAudioPrefs.getVolumePercent(ctx));
        String url = LansarelApi.uploadMedia(ctx, peer.token, new byte[2048], "voice.m4a", "audio/mp4");
        LansarelApi.sendGroupMessage(ctx, peer.token, "g_team", "audio", "", url, "voice.m4a", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        waitUntil(() -> !players.isEmpty() && shadowOf(players.get(0)).isReallyPlaying());
        assertEquals(0.40f, shadowOf(players.get(0)).getLeftVolume(), 1e-4);
        // While it plays, the phone's volume keys step the saved volume and the player with it.
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(45, ChatAudioPrefs.getVolumePercent(ctx));
        assertEquals(0.45f, shadowOf(players.get(0)).getLeftVolume(), 1e-4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }
}
