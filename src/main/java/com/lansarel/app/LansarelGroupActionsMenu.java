/*
 * Builds and shows the action menu for a local group, then carries out the chosen action. show
 * collects Row entries based on edit and delete rights, nesting depth, the stored avatar and the
 * quiet and batch-closed flags. CtxMenuUsagePrefs reorders the rows by usage recorded for this
 * group's scope, and LansarelPhotoRowMenu shows them. Each action records its usage key, then
 * opens an activity or changes local prefs. Some changes are also sent to the server on a one-off
 * background thread, and afterChange runs again on the UI thread when that finishes.
 */
package com.lansarel.app;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Меню действий группы.
 */
public final class LansarelGroupActionsMenu {

    /**
     * Holds only static helpers and cannot be instantiated.
     */
    private LansarelGroupActionsMenu() {}

    public static void show(
            @NonNull AppCompatActivity act,
            @Nullable LansarelGroupsPrefs.LocalGroup g,
            @Nullable Runnable afterChange) {
        // A missing group, an empty id or a finishing activity shows no menu.
        if (g == null || TextUtils.isEmpty(g.id) || act.isFinishing()) {
            return;
        }
        String gid = g.id;
        // The title falls back to the generic groups title when the name is null or blank. For
        // example, "  " gives that string, and " Team " gives "Team".
        String gname =
                g.name != null && !g.name.trim().isEmpty() ? g.name.trim() : act.getString(R.string.groups_title);
        // Usage is counted per group, so each group can sort its rows differently.
        String scope = CtxMenuUsagePrefs.groupScope(gid);
        // rawName keeps the untrimmed name, or empty for null, and is passed unchanged to the
        // screens opened below.
        String rawName = g.name != null ? g.name : "";
        ArrayList<LansarelPhotoRowMenu.Row> rows = new ArrayList<>();
        // A depth of 1 or more switches the labels to subgroup wording and enables the
        // avatar-from-parent and batch-closed rows.
        int depth = LansarelGroupsPrefs.nestingDepth(act, gid);
        boolean canEditGroup = LansarelGroupsPrefs.canEditProperties(act, g);

        // The view-avatar row is added only when a non-blank avatar URL is stored. The URL is made
        // absolute once, while the menu is being built.
        String avatarNorm = g.avatarUrl != null ? g.avatarUrl.trim() : "";
        if (!avatarNorm.isEmpty()) {
            String abs = LansarelApi.absoluteUrl(act, avatarNorm);
            String returnTitle = rawName;
            rows.add(new LansarelPhotoRowMenu.Row(
                    R.drawable.ic_group_view_avatar_photo,
                    act.getString(R.string.group_menu_view_avatar),
                    () -> {
                        CtxMenuUsagePrefs.note(act, scope, "view_avatar");
                        // The viewer gets the absolute avatar URL, a fixed file name, a non-video
                        // flag and the raw group name as its return title.
                        Intent iv = new Intent(act, ChatMediaViewerActivity.class);
                        iv.putExtra("extra_media_path", abs);
                        iv.putExtra("extra_file_name", "group_avatar.jpg");
                        iv.putExtra("extra_is_video", false);
                        iv.putExtra("extra_return_title", returnTitle);
                        act.startActivity(iv);
                    },
                    "view_avatar",
                    -2,
                    false,
                    null,
                    false,
                    true));
        }

        // Rows that change the avatar appear only for users who may edit the group's properties.
        if (canEditGroup) {
            rows.add(new LansarelPhotoRowMenu.Row(
                    R.drawable.ic_remind_change_avatar_photo,
                    act.getString(R.string.group_menu_add_avatar),
                    () -> {
                        CtxMenuUsagePrefs.note(act, scope, "add_avatar");
                        // The picker is given the group id and afterChange, and the upload is left
                        // to it.
                        GroupAvatarPickHelper.pickAndUpload(act, gid, afterChange);
                    },
                    "add_avatar",
                    -1,
                    false,
                    null,
                    false,
                    true));
            /** Подгруппы любого уровня: аватар с родителя. */
            if (depth >= 1 && !TextUtils.isEmpty(g.parentGroupId)) {
                // A parent id is also required, because this action copies from that parent.
                // applyAvatarFromParentGroup checks it again when run.
                rows.add(new LansarelPhotoRowMenu.Row(
                        R.drawable.ic_group_avatar_from_parent_photo,
                        act.getString(R.string.group_menu_avatar_from_parent),
                        () -> {
                            CtxMenuUsagePrefs.note(act, scope, "avatar_from_parent");
                            applyAvatarFromParentGroup(act, g, afterChange);
                        },
                        "avatar_from_parent",
                        -1,
                        false,
                        null,
                        false,
                        true));
            }
        }

        // The edit row is added for every user, and canEditGroup decides the edit-mode extra sent
        // to GroupDetailActivity.
        rows.add(new LansarelPhotoRowMenu.Row(
                R.drawable.ic_menu_group_edit_photo,
                act.getString(R.string.group_menu_edit),
                () -> {
                    CtxMenuUsagePrefs.note(act, scope, "edit");
                    Intent intent = new Intent(act, GroupDetailActivity.class);
                    intent.putExtra("lansarel_group_id", gid);
                    intent.putExtra("lansarel_group_edit_mode", canEditGroup);
                    act.startActivity(intent);
                },
                "edit", 0));
        // The chat row is always present, and its label depends only on depth.
        rows.add(new LansarelPhotoRowMenu.Row(
                R.drawable.ic_menu_group_chat_photo,
                act.getString(depth >= 1 ? R.string.group_menu_chat_subgroup : R.string.group_menu_chat),
                () -> {
                    CtxMenuUsagePrefs.note(act, scope, "chat");
                    Intent gc = new Intent(act, GroupChatActivity.class);
                    gc.putExtra("lansarel_gc_group_id", gid);
                    gc.putExtra("lansarel_gc_group_name", rawName);
                    act.startActivity(gc);
                },
                "chat", 1));
        // The child-creation check takes only the id, unlike the permission checks above that take
        // the whole group.
        boolean canCreateChild = LansarelGroupsPrefs.canCreateChild(act, g.id);
        if (canCreateChild) {
            rows.add(new LansarelPhotoRowMenu.Row(
                    R.drawable.ic_group_subgroup_photo,
                    act.getString(depth >= 1 ? R.string.group_menu_create_subsubgroup : R.string.group_menu_create_subgroup),
                    () -> {
                        CtxMenuUsagePrefs.note(act, scope, "subgroup");
                        Intent it = new Intent(act, CreateGroupActivity.class);
                        it.putExtra("lansarel_parent_group_id", gid);
                        it.putExtra("lansarel_parent_group_name", rawName);
                        act.startActivity(it);
                    },
                    "subgroup", 2));
        }
        // The quiet flag read here sets only the first icon and label. The Refresher below reads
        // the flag again on each call, so both follow later toggles.
        boolean quiet = LansarelGroupQuietPrefs.isQuiet(act, gid);
        // Slots 0 and 1 are taken by edit and chat, and 2 by the optional subgroup row. So quiet
        // gets 3 when canCreateChild is true, otherwise 2, and each later row takes the next
        // number through navSlot++.
        int navSlot = canCreateChild ? 3 : 2;
        rows.add(new LansarelPhotoRowMenu.Row(
                quiet ? R.drawable.ic_chat_sound_off_photo : R.drawable.ic_chat_sound_on_photo,
                act.getString(quiet ? R.string.group_menu_quiet_on : R.string.group_menu_quiet_off),
                () -> {
                    CtxMenuUsagePrefs.note(act, scope, "quiet");
                    // toggle returns the new state, which chooses the toast text.
                    boolean newQuiet = LansarelGroupQuietPrefs.toggle(act, gid);
                    try {
                        // The broadcast is limited to this app's package. Any failure is ignored
                        // so the toggle still completes.
                        act.getApplicationContext().sendBroadcast(
                                new Intent("com.lansarel.app.ACTION_GROUP_UNREAD_CHANGED").setPackage(act.getPackageName()));
                    } catch (Exception ignored) {
                    }
                    Toast.makeText(
                                    act,
                                    newQuiet ? R.string.group_quiet_enabled_toast : R.string.group_quiet_disabled_toast,
                                    Toast.LENGTH_SHORT)
                            .show();
                    if (afterChange != null) {
                        afterChange.run();
                    }
                },
                "quiet",
                navSlot++,
                true,
                new LansarelPhotoRowMenu.Refresher() {
                    @Override
                    public int iconRes() {
                        return LansarelGroupQuietPrefs.isQuiet(act, gid)
                                ? R.drawable.ic_chat_sound_off_photo
                                : R.drawable.ic_chat_sound_on_photo;
                    }

                    @Override
                    public String label() {
                        boolean qn = LansarelGroupQuietPrefs.isQuiet(act, gid);
                        return act.getString(qn ? R.string.group_menu_quiet_on : R.string.group_menu_quiet_off);
                    }
                },
                false));

        // The batch-closed row exists only for nested groups.
        if (depth >= 1) {
            boolean batchClosed = LansarelGroupBatchClosedPrefs.isClosed(act, gid);
            rows.add(new LansarelPhotoRowMenu.Row(
                    R.drawable.ic_menu_batch_closed_photo,
                    act.getString(batchClosed ? R.string.group_menu_batch_closed_on : R.string.group_menu_batch_closed_off),
                    () -> {
                        CtxMenuUsagePrefs.note(act, scope, "batch_closed");
                        // The local flag flips first, so the toast and afterChange show the new
                        // state at once, before the server answers.
                        boolean nowClosed = LansarelGroupBatchClosedPrefs.toggle(act, gid);
                        Toast.makeText(
                                        act,
                                        nowClosed ? R.string.group_batch_closed_enabled_toast : R.string.group_batch_closed_disabled_toast,
                                        Toast.LENGTH_SHORT)
                                .show();
                        if (afterChange != null) {
                            afterChange.run();
                        }
                        // Without a session token, only the local flag changes.
                        String token = SessionPrefs.getToken(act);
                        if (!TextUtils.isEmpty(token)) {
                            // Each tap creates its own executor, and its task shuts that executor
                            // down after posting the UI callback.
                            ExecutorService ex = Executors.newSingleThreadExecutor();
                            ex.execute(() -> {
                                try {
                                    // The server's result overwrites the local flag. If the call
                                    // throws, the locally toggled value stays.
                                    boolean accepted = LansarelApi.setGroupBatchClosed(act, token, gid, nowClosed);
                                    LansarelGroupBatchClosedPrefs.setClosed(act, gid, accepted);
                                } catch (Exception ignored) {
                                }
                                // afterChange runs a second time whether or not the server call
                                // succeeded, unless the activity is finishing.
                                act.runOnUiThread(() -> {
                                    if (act.isFinishing()) {
                                        return;
                                    }
                                    if (afterChange != null) {
                                        afterChange.run();
                                    }
                                });
                                ex.shutdown();
                            });
                        }
                    },
                    "batch_closed",
                    navSlot++,
                    true,
                    new LansarelPhotoRowMenu.Refresher() {
                        @Override
                        public int iconRes() {
                            // The icon stays fixed, and only the label follows the stored flag.
                            return R.drawable.ic_menu_batch_closed_photo;
                        }

                        @Override
                        public String label() {
                            boolean c = LansarelGroupBatchClosedPrefs.isClosed(act, gid);
                            return act.getString(
                                    c ? R.string.group_menu_batch_closed_on : R.string.group_menu_batch_closed_off);
                        }
                    },
                    false));
        }

        // Participants always opens the detail screen with edit mode off and the member list
        // focused, whatever the user's edit rights.
        rows.add(new LansarelPhotoRowMenu.Row(
                R.drawable.ic_menu_participants_photo,
                act.getString(R.string.group_menu_participants),
                () -> {
                    CtxMenuUsagePrefs.note(act, scope, "participants");
                    Intent dp = new Intent(act, GroupDetailActivity.class);
                    dp.putExtra("lansarel_group_id", gid);
                    dp.putExtra("lansarel_group_edit_mode", false);
                    dp.putExtra("lansarel_group_focus_members", true);
                    act.startActivity(dp);
                },
                "participants", navSlot++));
        // The delete row appears only when deletion is allowed, and confirmDeleteTriple checks the
        // same rule again.
        if (LansarelGroupsPrefs.canDeleteGroup(act, g)) {
            rows.add(new LansarelPhotoRowMenu.Row(
                    R.drawable.ic_chat_act_delete_photo,
                    act.getString(R.string.group_menu_delete),
                    () -> {
                        CtxMenuUsagePrefs.note(act, scope, "delete");
                        confirmDeleteTriple(act, g, afterChange);
                    },
                    "delete", navSlot++));
        }
        // The back row has an empty action and a fixed slot of 9999.
        rows.add(new LansarelPhotoRowMenu.Row(
                R.drawable.ic_cam_back_photo,
                act.getString(R.string.btn_nav_back),
                () -> { },
                "back",
                9999,
                false,
                null,
                true));
        // Rows are reordered by this group's recorded usage before they are shown.
        LansarelPhotoRowMenu.show(act, gname, CtxMenuUsagePrefs.sortRows(act, scope, rows));
    }

    /**
     * Requires a positive answer in three nested dialogs before performDelete runs. Cancel at any
     * step ends the flow with nothing changed.
     */
    public static void confirmDeleteTriple(@NonNull AppCompatActivity act,
                                           @Nullable LansarelGroupsPrefs.LocalGroup g,
                                           @Nullable Runnable afterDone) {
        // A null group or empty id returns without any message.
        if (g == null || TextUtils.isEmpty(g.id)) {
            return;
        }
        /** Только основатель (creator) может удалить группу. */
        if (!LansarelGroupsPrefs.canDeleteGroup(act, g)) {
            Toast.makeText(act, R.string.group_delete_founders_only, Toast.LENGTH_LONG).show();
            return;
        }
        // The id is captured before the dialogs so every later callback uses the same value.
        final String groupId = g.id;
        new android.app.AlertDialog.Builder(act)
                .setMessage(R.string.group_delete_confirm)
                .setNegativeButton(R.string.lansarel_cancel, null)
                .setPositiveButton(R.string.group_delete, (d1, w1) ->
                        new android.app.AlertDialog.Builder(act)
                                .setMessage(R.string.group_delete_confirm_2)
                                .setNegativeButton(R.string.lansarel_cancel, null)
                                .setPositiveButton(R.string.group_delete, (d2, w2) ->
                                        new android.app.AlertDialog.Builder(act)
                                                .setMessage(R.string.group_delete_confirm_3)
                                                .setNegativeButton(R.string.lansarel_cancel, null)
                                                .setPositiveButton(R.string.group_delete, (d3, w3) -> performDelete(act, groupId, afterDone))
                                                .show())
                                .show())
                .show();
    }

    /** Копирует avatarUrl с родительской группы и сохраняет участников. */
    private static void applyAvatarFromParentGroup(
            @NonNull AppCompatActivity act,
            @NonNull LansarelGroupsPrefs.LocalGroup g,
            @Nullable Runnable afterChange) {
        // The check is repeated here because this method works on the group object captured when
        // the menu was built.
        if (TextUtils.isEmpty(g.parentGroupId)) {
            Toast.makeText(act, R.string.group_avatar_from_parent_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The parent is looked up in local prefs. A missing parent and a blank parent avatar give
        // the same toast.
        LansarelGroupsPrefs.LocalGroup p = LansarelGroupsPrefs.findById(act, g.parentGroupId);
        String pAv = p != null && p.avatarUrl != null ? p.avatarUrl.trim() : "";
        if (pAv.isEmpty()) {
            Toast.makeText(act, R.string.group_avatar_from_parent_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Nulls become empty strings and the member list is copied, so updateGroup gets every
        // current field and only the avatar changes.
        String name = g.name != null ? g.name : "";
        String comment = g.comment != null ? g.comment : "";
        ArrayList<String> phones = g.memberPhonesNormalized != null
                ? new ArrayList<>(g.memberPhonesNormalized)
                : new ArrayList<>();
        // The local save and afterChange happen first. The server sync follows in the background.
        LansarelGroupsPrefs.updateGroup(act, g.id, name, comment, pAv, phones, g.showAllNestedSubgroups);
        Toast.makeText(act, R.string.group_avatar_from_parent_ok, Toast.LENGTH_SHORT).show();
        if (afterChange != null) {
            afterChange.run();
        }
        String token = SessionPrefs.getToken(act);
        if (!TextUtils.isEmpty(token)) {
            String gid = g.id;
            // Copies are taken so the background thread does not touch the group object or the
            // list passed to updateGroup.
            ArrayList<String> phonesCopy = new ArrayList<>(phones);
            String pid = g.parentGroupId;
            boolean showAll = g.showAllNestedSubgroups;
            ExecutorService ex = Executors.newSingleThreadExecutor();
            ex.execute(() -> {
                try {
                    // Errors are ignored, so the local avatar change remains even if the server
                    // rejects it or the call fails.
                    LansarelApi.syncGroupOnServer(
                            act, token, gid, name, phonesCopy, comment, pAv, false, pid, showAll, null, null);
                } catch (Exception ignored) {
                }
                // afterChange runs again after the sync attempt, whether it succeeded or not,
                // unless the activity is finishing.
                act.runOnUiThread(() -> {
                    if (!act.isFinishing() && afterChange != null) {
                        afterChange.run();
                    }
                });
            });
            // shutdown right after execute still lets the queued task run, and the thread ends
            // once it finishes.
            ex.shutdown();
        }
    }

    private static void performDelete(@NonNull AppCompatActivity act,
                                      @NonNull String groupId,
                                      @Nullable Runnable afterDone) {
        // The token is read on the calling thread. If it is empty, the server is skipped but the
        // local delete still happens.
        String token = SessionPrefs.getToken(act);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            Exception err = null;
            if (!TextUtils.isEmpty(token)) {
                try {
                    LansarelApi.deleteGroupOnServer(act, token, groupId);
                } catch (Exception e) {
                    // The first server error is kept and only used to choose the toast.
                    err = e;
                }
            }
            /** Локальная очистка независимо от ошибки сервера. */
            LansarelGroupsPrefs.deleteById(act, groupId);
            // The group's unread counters are cleared together with the group record.
            LansarelGroupUnreadStore.clear(act, groupId);
            // Copied into a final variable so the UI lambda can capture it.
            Exception finalErr = err;
            act.runOnUiThread(() -> {
                if (act.isFinishing()) {
                    return;
                }
                // Only an exception whose message is exactly "not_group_admin" shows the
                // founders-only toast. A null message counts as "", and any other error or none
                // shows the deleted toast, since the group is already gone locally.
                if (finalErr != null && "not_group_admin".equals(finalErr.getMessage() != null ? finalErr.getMessage() : "")) {
                    Toast.makeText(act, R.string.group_delete_founders_only, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(act, R.string.group_deleted_toast, Toast.LENGTH_SHORT).show();
                }
                // afterDone runs after the toast, on the UI thread, and only if the activity is
                // not finishing.
                if (afterDone != null) {
                    afterDone.run();
                }
            });
        });
        ex.shutdown();
    }
}
