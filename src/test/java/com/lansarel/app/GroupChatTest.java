package com.lansarel.app;

import static org.junit.Assert.assertEquals;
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

    /** A tap on the text of row pos opens the message menu; then the tile labelled label. */
    private static void menuAction(GroupChatActivity a, int pos, int label) {
        // The menu ignores a second opening within 350 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecyclerView rv = a.findViewById(R.id.rv_messages);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1800);
        TextView body = rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.tv_chat_body);
        float x = body.getTotalPaddingLeft() + (body.getLayout().getLineLeft(0) + body.getLayout().getLineRight(0)) / 2;
        float y = body.getTotalPaddingTop() + 1;
        long t = SystemClock.uptimeMillis();
        body.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        body.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        View tile = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(label));
        tile.performClick();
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

        // Counts taken from the server (as a chat's sync takes them) reach the row's badge.
        LansarelGroupUnreadStore.applyServerMessageCounts(ctx, LansarelApi.fetchMyGroups(ctx, me.token));
        waitUntil(() -> {
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView badge = rv.getChildAt(i).findViewById(R.id.group_row_unread_badge);
                if (badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText())) return true;
            }
            return false;
        });

        EditText search = h.findViewById(R.id.groups_search_input);
        search.setText("скл");
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        h.findViewById(R.id.groups_search_in_messages).performClick();
        search.setText("накладная");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitUntil(() -> rv.getAdapter().getItemCount() == 1
                && LansarelGroupsPrefs.findById(ctx, "g_b") != null);
    }

    @Test
    public void createdSubgroupIsStoredAndSyncedUnderItsParent() throws Exception {
        borisGroup("g_team", "Команда");
        LansarelGroupsPrefs.mergeFromServer(ctx, LansarelApi.fetchMyGroups(ctx, me.token));
        // Only the founder may add below; so the user founds a group of their own first.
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
}
