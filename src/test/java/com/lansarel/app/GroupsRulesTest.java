package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The group tree, rights and unread rules, and the groups API against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupsRulesTest extends ChatTestBase {

    private List<String> both() {
        return Arrays.asList(me.phone, peer.phone);
    }

    @Test
    public void nestingStopsAtSubSubgroupAndDeleteTakesTheSubtree() {
        String top = LansarelGroupsPrefs.addGroup(ctx, "Склад", both(), "", true);
        String sub = LansarelGroupsPrefs.addGroup(ctx, "Смена", both(), top, true);
        String subSub = LansarelGroupsPrefs.addGroup(ctx, "2026 12 16", both(), sub, false);
        assertEquals(2, LansarelGroupsPrefs.nestingDepth(ctx, subSub));
        assertFalse(LansarelGroupsPrefs.canCreateChild(ctx, subSub));
        assertEquals("", LansarelGroupsPrefs.addGroup(ctx, "Глубже", both(), subSub, true));
        String peerChat = LansarelGroupsPrefs.addGroupForPeer(ctx, "С Борисом", both(), peer.phone, true);
        assertEquals(1, LansarelGroupsPrefs.nestingDepth(ctx, peerChat));
        assertTrue(LansarelGroupsPrefs.isPeerSubchatForMe(ctx, LansarelGroupsPrefs.findById(ctx, peerChat)));

        // Tree order: each group right after its parent, whatever order the list came in.
        List<LansarelGroupsPrefs.LocalGroup> all = LansarelGroupsPrefs.loadAll(ctx);
        Collections.reverse(all);
        List<LansarelGroupsPrefs.LocalGroup> ordered = LansarelGroupsPrefs.orderForDisplay(ctx, all, false);
        assertEquals(Arrays.asList(peerChat, top, sub, subSub), ids(ordered));
        assertEquals(Arrays.asList(peerChat, top), ids(LansarelGroupsPrefs.orderForDisplay(ctx, all, true)));

        LansarelGroupsPrefs.deleteById(ctx, top);
        assertEquals(Collections.singletonList(peerChat), ids(LansarelGroupsPrefs.loadAll(ctx)));
    }

    @Test
    public void onlyTheFounderEditsAndDeletes() throws Exception {
        LansarelApi.syncGroupOnServer(ctx, peer.token, "g_boris", "Бориса", both(), "", null, false, "");
        LansarelGroupsPrefs.mergeFromServer(ctx, LansarelApi.fetchMyGroups(ctx, me.token));
        LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(ctx, "g_boris");
        assertEquals(peer.phone, g.founderPhoneNormalized);
        assertFalse(LansarelGroupsPrefs.canEditProperties(ctx, g));
        assertFalse(LansarelGroupsPrefs.canDeleteGroup(ctx, g));
        expectError("not_group_admin", () -> LansarelApi.syncGroupOnServer(ctx, me.token, "g_boris", "Моя",
                both(), null, null, false, null));
        expectError("not_group_admin", () -> LansarelApi.deleteGroupOnServer(ctx, me.token, "g_boris"));

        // A null argument leaves the property as the server has it.
        LansarelApi.syncGroupOnServer(ctx, peer.token, "g_boris", "Бориса 2", null, "комментарий", null, false, null);
        g = LansarelApi.fetchMyGroups(ctx, me.token).get(0);
        assertEquals("Бориса 2", g.name);
        assertEquals("комментарий", g.comment);
        assertEquals(2, g.memberPhonesNormalized.size());
    }

    @Test
    public void unreadCountsNewMessagesWithSubgroupsButNotQuietOnes() throws Exception {
        LansarelApi.syncGroupOnServer(ctx, peer.token, "g_top", "Верх", both(), "", null, false, "");
        LansarelApi.syncGroupOnServer(ctx, peer.token, "g_sub", "Низ", both(), "", null, false, "g_top");
        ChatMessage old = LansarelApi.sendGroupMessage(ctx, peer.token, "g_top", "text", "старое", null, null, null);
        List<LansarelGroupsPrefs.LocalGroup> groups = LansarelApi.fetchMyGroups(ctx, me.token);
        LansarelGroupsPrefs.mergeFromServer(ctx, groups);
        LansarelGroupUnreadStore.applyServerMessageCounts(ctx, groups);
        assertEquals(1, LansarelGroupUnreadStore.total(ctx));
        // Opening the group clears it here and moves the read mark on the server.
        LansarelGroupUnreadStore.clear(ctx, "g_top");
        LansarelApi.markGroupMessagesRead(ctx, me.token, "g_top", old.ts);

        LansarelApi.sendGroupMessage(ctx, peer.token, "g_top", "text", "1", null, null, null);
        LansarelApi.sendGroupMessage(ctx, peer.token, "g_sub", "text", "2", null, null, null);
        LansarelApi.sendGroupMessage(ctx, peer.token, "g_sub", "text", "3", null, null, null);
        groups = LansarelApi.fetchMyGroups(ctx, me.token);
        LansarelGroupsPrefs.mergeFromServer(ctx, groups);
        LansarelGroupUnreadStore.applyServerMessageCounts(ctx, groups);
        assertEquals(3, LansarelGroupsPrefs.nestedUnreadTotal(ctx, "g_top"));
        assertEquals(3, shadowOf((Application) ctx).getBroadcastIntents().stream()
                .filter(i -> LansarelGroupUnreadStore.ACTION_GROUP_UNREAD_CHANGED.equals(i.getAction())).count());

        LansarelGroupQuietPrefs.toggle(ctx, "g_sub");
        assertEquals(1, LansarelGroupUnreadStore.total(ctx));
        LansarelGroupUnreadStore.clear(ctx, "g_top");
        assertEquals(2, LansarelGroupsPrefs.nestedUnreadTotal(ctx, "g_top"));
    }

    @Test
    public void groupMessagesAreEditedAndDeletedOnlyByTheirAuthor() throws Exception {
        LansarelApi.syncGroupOnServer(ctx, peer.token, "g_chat", "Чат", both(), "", null, false, "");
        ChatMessage his = LansarelApi.sendGroupMessage(ctx, peer.token, "g_chat", "text", "его", null, null, null);
        expectError("not_own_message", () -> LansarelApi.editGroupMessage(ctx, me.token, "g_chat", his.id, "моё"));
        expectError("not_own_message", () -> LansarelApi.deleteGroupMessage(ctx, me.token, "g_chat", his.id));
        ChatMessage gone = LansarelApi.deleteGroupMessage(ctx, peer.token, "g_chat", his.id);
        assertTrue(gone.deleted);
        assertTrue(LansarelApi.searchThread(ctx, me.token, null, "g_chat", "его").isEmpty());
        expectError("not_in_group", () -> LansarelApi.fetchGroupMessages(ctx, me.token, "g_other", null, null, 10));
    }

    @Test
    public void aRenamedSaveKeepsTheOriginalExtensionAndStaysOneName() {
        assertEquals("trip.jpg", ChatSaveNames.applyKeepExtension("photo.jpg", "trip"));
        assertEquals("trip.jpg", ChatSaveNames.applyKeepExtension("photo.jpg", "trip.png"));
        assertEquals("photo.jpg", ChatSaveNames.applyKeepExtension("photo.jpg", "  "));
        assertEquals("a_b.jpg", ChatSaveNames.applyKeepExtension("photo.jpg", "a/b"));
        assertEquals(".gz", ChatSaveNames.extensionOf("x.tar.gz?dl=1"));
    }

    private static List<String> ids(List<LansarelGroupsPrefs.LocalGroup> list) {
        return list.stream().map(g -> g.id).collect(java.util.stream.Collectors.toList());
    }

    private interface Call {
        void run() throws Exception;
    }

    private static void expectError(String code, Call c) {
        try {
            c.run();
            fail("expected " + code);
        } catch (Exception e) {
            assertEquals(code, e.getMessage());
        }
    }
}
