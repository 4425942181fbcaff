/*
 * Builds and shows a one-off dialog of action tiles for a chat message. It first decides which
 * actions apply, from the message's own fields and the permission checks on `Host`. Each action is
 * wrapped so that a tap records usage through `CtxMenuUsagePrefs.note` before calling back into
 * the host. The rows are ordered by the stored usage counts for the message's scope, and a
 * deferred message's change-time row is pinned to the top. Then the tiles are inflated into the
 * dialog, and the window is capped in width and, after layout, in scroll height. A static
 * timestamp shared by every call keeps the menu from opening again within 350 ms.
 */
package com.lansarel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Контекстное меню действий над сообщением чата (диалог с плитками, отсортированными по частоте использования). */
public final class ChatMessageActionsMenu {

    /**
     * Uptime of the last call that got past the null/deleted check. It is static, so the debounce
     * spans every message and activity in the process.
     */
    private static long lastShownAtMs = 0L;

    private ChatMessageActionsMenu() {}

    /**
     * Callbacks the menu needs from its caller. The boolean queries decide which rows exist, and
     * the `on*` methods run when a tile is tapped. Default methods let a host leave out email,
     * admin delete, deferred-time and link-view support.
     */
    public interface Host {
        boolean isMine(ChatMessage message);
        boolean canEditOwn(ChatMessage message);
        boolean canDeleteOwn(ChatMessage message);
        /**
         * With the default false, only the owner path (`isMine` plus `canDeleteOwn`) can add the
         * delete row.
         */
        default boolean canAdminDelete(ChatMessage message) {
            return false;
        }
        boolean canForward(ChatMessage message);
        boolean hasStrike(ChatMessage message);

        void onReply(ChatMessage message);
        /**
         * The three email rows appear only when this returns true and the message has an id and is
         * not deferred.
         */
        default boolean canComposeEmail() {
            return false;
        }

        default void onEmailReply(ChatMessage message) {}

        default void onEmailWrite(ChatMessage message) {}

        default void onOpenEmailAddon() {}

        default void onChangeDeferredTime(ChatMessage message) {}

        void onEdit(ChatMessage message);
        void onDelete(ChatMessage message);
        void onCopy(String text);
        void onForward(ChatMessage message);
        void onShareExternal(ChatMessage message, String itemLinkOrNull);
        void onRemind(ChatMessage message);
        void onSpeak(String text);
        void onSaveMedia(ChatMessage message);
        void onOpenMedia(ChatMessage message);
        void onReaction(ChatMessage message);
        void onStrike(ChatMessage message);
        void onClearStrike(ChatMessage message);
        void onProperties(ChatMessage message);
        void onAnalyzeUrl(ChatMessage message, String url);
        void onOpenUrl(String url);
        void onForwardUrl(String url);

        /**
         * Hosts without a dedicated link viewer get the "view link" tile acting as a copy of the
         * URL.
         */
        default void onViewUrl(String url) {
            onCopy(url);
        }
    }

    /**
     * Same menu with no item link, so no link rows are added and the external share gets null.
     */
    public static void show(AppCompatActivity activity, ChatMessage message, Host host) {
        show(activity, message, host, null);
    }

    /**
     * Collects the applicable rows in a fixed base order, sorts them by usage, inflates one tile
     * per row, then shows and sizes the dialog. Row order in this method is the tie-break order
     * after sorting.
     */
    public static void show(AppCompatActivity activity, ChatMessage message, Host host, String itemLinkOrNull) {
        // A null or deleted message returns before the debounce timestamp is touched, so it never
        // blocks a following valid call.
        if (message == null || message.deleted) return;
        long now = SystemClock.uptimeMillis();
        // For example, if the menu opened at uptime 1000 ms, a call at 1200 ms (difference 200) is
        // ignored and a call at 1400 ms (difference 400) opens it. The timestamp is updated before
        // any rows are built.
        if (now - lastShownAtMs < 350L) return;
        lastShownAtMs = now;

        // Null id and text become empty strings, so the checks below can use `isEmpty()` without
        // null tests. An empty id hides reply, email and reaction.
        final String id = message.id != null ? message.id : "";
        final String text = message.text != null ? message.text : "";
        final boolean hasText = !text.trim().isEmpty();
        final boolean hasMedia = message.mediaUrl != null && !message.mediaUrl.trim().isEmpty();
        final boolean mine = host.isMine(message);
        // A blank or whitespace-only link counts as no link. Otherwise the trimmed value is what
        // every link action and the share call receive.
        final String link = itemLinkOrNull != null && !itemLinkOrNull.trim().isEmpty() ? itemLinkOrNull.trim() : "";
        final boolean hasLink = !link.isEmpty();
        // Usage counts are read and written per scope derived from the message, so different kinds
        // of message can rank their actions differently.
        final String usageScope = CtxMenuUsagePrefs.messageScope(message);
        // Application context used for the usage preferences, both in sorting and in the click
        // wrappers.
        final Context ctx = activity.getApplicationContext();

        final ArrayList<Row> items = new ArrayList<>();
        // A deferred message gets the change-time row and loses reply, email and remind. The
        // change-time row is later moved to the front whatever its usage count.
        boolean deferredMsg = DeferredChatHelper.isDeferred(message);
        if (deferredMsg) {
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_defer_send_clock_photo,
                    activity.getString(com.lansarel.app.R.string.chat_defer_change_time),
                    "defer_change_time",
                    () -> host.onChangeDeferredTime(message));
        }
        if (!id.isEmpty() && !deferredMsg) {
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_reply_photo,
                    activity.getString(com.lansarel.app.R.string.chat_msg_reply),
                    "reply",
                    () -> host.onReply(message));
        }
        // All three email rows are added together under one condition and share the same scope for
        // usage ranking.
        if (!id.isEmpty() && !deferredMsg && host.canComposeEmail()) {
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_email_notify_photo,
                    "Ответить на письмо",
                    "email_reply",
                    () -> host.onEmailReply(message));
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_email_photo,
                    "Новое письмо",
                    "email_write",
                    () -> host.onEmailWrite(message));
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_email_mailbox_photo,
                    "Email аддон",
                    "email_addon",
                    host::onOpenEmailAddon);
        }
        if (!deferredMsg) {
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_remind_photo,
                    activity.getString(com.lansarel.app.R.string.remind_title),
                    "remind",
                    () -> host.onRemind(message));
        }

        // Four link rows are added here. Analyze is added further down, so it gets a later base
        // position than copy, forward and the media rows.
        if (hasLink) {
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_properties_photo,
                    activity.getString(com.lansarel.app.R.string.chat_link_view),
                    "link_view",
                    () -> host.onViewUrl(link));
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_copy_photo,
                    activity.getString(com.lansarel.app.R.string.chat_link_copy),
                    "link_copy",
                    () -> host.onCopy(link));
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_open_photo,
                    activity.getString(com.lansarel.app.R.string.chat_link_open),
                    "link_open",
                    () -> host.onOpenUrl(link));
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_forward_photo,
                    activity.getString(com.lansarel.app.R.string.chat_link_forward),
                    "link_forward",
                    () -> host.onForwardUrl(link));
        }
        if (hasText) {
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_copy_photo,
                    activity.getString(com.lansarel.app.R.string.chat_msg_copy),
                    "copy",
                    () -> host.onCopy(text));
        }
        if (host.canForward(message)) {
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_forward_chat_photo,
                    activity.getString(com.lansarel.app.R.string.chat_msg_forward),
                    "forward",
                    () -> host.onForward(message));
        }
        // External share is offered whenever there is anything to pass on (forwardable message,
        // link, text or media). The link is passed only when one was given.
        if (host.canForward(message) || hasLink || hasText || hasMedia) {
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_share_to_others_photo,
                    activity.getString(com.lansarel.app.R.string.chat_msg_share_messenger),
                    "share_messenger",
                    () -> host.onShareExternal(message, hasLink ? link : null));
        }
        // An FB2 book gets two rows that call `ChatBookHelper.open` directly instead of the host.
        // The boolean picks reading (false) or reading aloud (true).
        if (ChatBookHelper.isFb2(message)) {
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_book_photo,
                    activity.getString(com.lansarel.app.R.string.chat_book_show),
                    "book_show",
                    () -> ChatBookHelper.open(activity, message, false));
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_speak_photo,
                    activity.getString(com.lansarel.app.R.string.chat_book_speak),
                    "book_speak",
                    () -> ChatBookHelper.open(activity, message, true));
        }
        if (hasMedia) {
            // Gallery media has no "open" row, because such items get the image preview at the top
            // of the dialog instead. Download is offered for every media type.
            if (!ChatAdapter.isVisualMediaGalleryItem(message)) {
                addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_open_photo,
                        activity.getString(com.lansarel.app.R.string.chat_file_action_open),
                        "open",
                        () -> host.onOpenMedia(message));
            }
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_download_photo,
                    activity.getString(com.lansarel.app.R.string.chat_msg_download),
                    "download",
                    () -> host.onSaveMedia(message));
        }
        if (hasLink) {
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_analyze_photo,
                    activity.getString(com.lansarel.app.R.string.chat_link_analyze),
                    "link_analyze",
                    () -> host.onAnalyzeUrl(message, link));
        }
        if (hasText) {
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_speak_photo,
                    activity.getString(com.lansarel.app.R.string.chat_msg_speak),
                    "speak",
                    () -> host.onSpeak(text));
        }
        if (!id.isEmpty()) {
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_reaction_photo,
                    activity.getString(com.lansarel.app.R.string.chat_msg_reaction),
                    "reaction",
                    () -> host.onReaction(message));
        }
        // Strike is added for every message that reaches this point. Unstrike is added only when
        // the host reports an existing strike.
        addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_strike_photo,
                activity.getString(com.lansarel.app.R.string.chat_msg_strike),
                "strike",
                () -> host.onStrike(message));
        if (host.hasStrike(message)) {
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_unstrike_photo,
                    activity.getString(com.lansarel.app.R.string.chat_msg_clear_strike),
                    "unstrike",
                    () -> host.onClearStrike(message));
        }
        if (hasMedia) {
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_properties_photo,
                    activity.getString(com.lansarel.app.R.string.chat_msg_properties),
                    "properties",
                    () -> host.onProperties(message));
        }
        if (mine && host.canEditOwn(message)) {
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_edit_photo,
                    activity.getString(com.lansarel.app.R.string.chat_msg_edit),
                    "edit",
                    () -> host.onEdit(message));
        }
        // Delete appears for the owner with own-delete permission, or for anyone the host allows
        // to delete as admin.
        if ((mine && host.canDeleteOwn(message)) || host.canAdminDelete(message)) {
            addRow(items, ctx, usageScope, com.lansarel.app.R.drawable.ic_chat_act_delete_photo,
                    activity.getString(com.lansarel.app.R.string.chat_msg_delete),
                    "delete",
                    () -> host.onDelete(message));
        }

        if (items.isEmpty()) return;

        // After sorting, rows with higher recorded counts come first, and equal counts keep the
        // base order above.
        sortByUsage(ctx, usageScope, items);

        // Splits the sorted list and puts the change-time row back in front. The other rows keep
        // their usage-sorted order, because the loop preserves it.
        if (deferredMsg) {
            ArrayList<Row> pinnedDefer = new ArrayList<>();
            ArrayList<Row> rest = new ArrayList<>();
            for (Row row : items) {
                if ("defer_change_time".equals(row.actionId)) {
                    pinnedDefer.add(row);
                } else {
                    rest.add(row);
                }
            }
            items.clear();
            items.addAll(pinnedDefer);
            items.addAll(rest);
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent because the dialog's window hosts it through `setView`.
        final View root = inflater.inflate(com.lansarel.app.R.layout.dialog_chat_msg_actions, null, false);
        View previewWrap = root.findViewById(com.lansarel.app.R.id.chat_act_preview_wrap);
        ImageView previewImage = root.findViewById(com.lansarel.app.R.id.iv_chat_act_preview);
        LinearLayout list = root.findViewById(com.lansarel.app.R.id.list_chat_act);
        // Shows or hides the top image preview before the dialog is created.
        bindPreview(activity, message, hasMedia, previewWrap, previewImage);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(root)
                .create();

        // Sizes in dp are converted once for all tiles: 6 dp spacing between tiles and a 10 dp
        // icon corner radius.
        final int vGap = dp(activity, 6);
        final int iconCorner = dp(activity, 10);
        for (int i = 0; i < items.size(); i++) {
            final Row r = items.get(i);
            View tile = inflater.inflate(com.lansarel.app.R.layout.item_chat_msg_action_tile, list, false);
            ImageView icon = tile.findViewById(com.lansarel.app.R.id.iv_chat_msg_action_icon);
            TextView label = tile.findViewById(com.lansarel.app.R.id.tv_chat_msg_action_label);
            ThemeIcons.setImage(icon, r.iconRes);
            icon.setClipToOutline(true);
            // The outline reads the view's size when the outline is computed, so the rounded clip
            // follows the icon's laid-out size.
            icon.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), iconCorner);
                }
            });
            label.setText(r.label);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only tiles after the first get a top margin, so the list has no leading gap.
            if (i > 0) {
                lp.topMargin = vGap;
            }
            tile.setLayoutParams(lp);
            // The dialog closes first, then the wrapped action runs. That action records usage,
            // then calls the host or the book helper.
            tile.setOnClickListener(v -> {
                dialog.dismiss();
                r.action.run();
            });
            list.addView(tile);
        }

        // The window background and size are set after `show()`, once the dialog's window is in
        // use.
        dialog.show();
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is 92% of the screen and the height cap is 78%. For example, on a 1080×2400 px
            // display that gives 993 px wide and at most 1872 px tall.
            int maxW = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f);
            int maxH = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.78f);
            w.setLayout(maxW, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Looks only at direct children of the inflated root and takes the first `ScrollView`
            // it finds. Deeper scroll views are not found.
            ScrollView sv = null;
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    View child = ((ViewGroup) root).getChildAt(i);
                    if (child instanceof ScrollView) {
                        sv = (ScrollView) child;
                        break;
                    }
                }
            }
            if (sv != null) {
                ViewGroup.LayoutParams svLp = sv.getLayoutParams();
                svLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                sv.setLayoutParams(svLp);
                final ScrollView scrollFinal = sv;
                // Runs after layout, so the measured height is real. A list taller than the cap is
                // fixed at `maxH` and scrolls; a shorter one stays at its wrapped height.
                sv.post(() -> {
                    if (scrollFinal.getHeight() <= maxH) return;
                    ViewGroup.LayoutParams lp = scrollFinal.getLayoutParams();
                    lp.height = maxH;
                    scrollFinal.setLayoutParams(lp);
                });
            }
        }
    }

    /**
     * The row's `stableOrder` is the list size before insertion, so it equals its position in the
     * base order. The stored action first notes the use of `actionId` in `scope`, then runs the
     * given action.
     */
    private static void addRow(List<Row> items, Context ctx, String scope, int iconRes, String label,
                               String actionId, Runnable action) {
        int base = items.size();
        items.add(new Row(iconRes, label, () -> {
            CtxMenuUsagePrefs.note(ctx, scope, actionId);
            action.run();
        }, actionId, base));
    }

    /**
     * Descending by `CtxMenuUsagePrefs.count`, with ties broken by base position. For example,
     * counts copy=5, reply=5, speak=9 give speak, then whichever of reply and copy was added
     * first. Counts are looked up again on every comparison.
     */
    private static void sortByUsage(Context ctx, String scope, List<Row> items) {
        Collections.sort(items, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                int na = CtxMenuUsagePrefs.count(ctx, scope, a.actionId);
                int nb = CtxMenuUsagePrefs.count(ctx, scope, b.actionId);
                if (na != nb) {
                    return Integer.compare(nb, na);
                }
                return Integer.compare(a.stableOrder, b.stableOrder);
            }
        });
    }

    /**
     * Shows the preview only for visual gallery media. It prefers the thumbnail URL and otherwise
     * loads the absolute form of the media URL with its query removed. An exception while starting
     * the Glide load hides the preview.
     */
    private static void bindPreview(AppCompatActivity activity, ChatMessage message,
                                     boolean hasMedia, View previewWrap, ImageView image) {
        if (previewWrap == null || image == null) return;
        if (!hasMedia || !ChatAdapter.isVisualMediaGalleryItem(message)) {
            previewWrap.setVisibility(View.GONE);
            return;
        }
        previewWrap.setVisibility(View.VISIBLE);
        String thumb = ChatFileActionsHelper.thumbDownloadUrl(activity, message, null);
        String loadUrl = thumb != null && !thumb.isEmpty()
                ? thumb
                : LansarelApi.absoluteUrl(activity, ChatFileActionsHelper.stripMediaQuery(message.mediaUrl));
        try {
            int radiusPx = dp(activity, 14);
            Glide.with(activity)
                    .load(loadUrl)
                    .centerCrop()
                    .transform(new RoundedCorners(radiusPx))
                    .into(image);
        } catch (Exception ignored) {
            previewWrap.setVisibility(View.GONE);
        }
    }

    /**
     * Rounds dp to pixels. For example, 6 dp at density 2.75 is 16.5, which rounds to 17 px.
     */
    private static int dp(Context ctx, int d) {
        float den = ctx.getResources().getDisplayMetrics().density;
        return Math.round(d * den);
    }

    /**
     * One tile: icon resource, label, usage-recording action, the id used as the usage key, and
     * the base position used as the sort tie-break.
     */
    private static final class Row {
        final int iconRes;
        final String label;
        final Runnable action;
        final String actionId;
        final int stableOrder;

        Row(int iconRes, String label, Runnable action, String actionId, int stableOrder) {
            this.iconRes = iconRes;
            this.label = label;
            this.action = action;
            this.actionId = actionId;
            this.stableOrder = stableOrder;
        }
    }
}
