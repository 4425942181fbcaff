package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * «Оценка»: реакция своим стикером. Список стикеров с пунктом «Создать…», редактор стикера
 * (эмодзи и подпись; картинка стикера рисуется из них) и удаление.
 */
public final class ChatRateReactionPopup {

    private ChatRateReactionPopup() {}

    /** Offers the custom stickers; the picked one comes back as its reaction key. */
    public static void show(Context ctx, View anchor, ChatReactionPicker.OnEmojiPicked onPick) {
        List<ReactionCustomStickersPrefs.Item> items = ReactionCustomStickersPrefs.listVisibleInPicker(ctx);
        ArrayList<CharSequence> labels = new ArrayList<>();
        for (ReactionCustomStickersPrefs.Item it : items) labels.add(it.reactionKey());
        labels.add(ctx.getString(R.string.chat_rate_create));
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.chat_msg_rate)
                .setItems(labels.toArray(new CharSequence[0]), (d, which) -> {
                    if (which < items.size()) {
                        onPick.onEmojiPicked(items.get(which).reactionKey());
                    } else {
                        editor(ctx, null, created -> onPick.onEmojiPicked(created.reactionKey()));
                    }
                })
                .setNegativeButton(R.string.lansarel_cancel, null)
                .show();
    }

    /** Edits the sticker in place; onDone runs after a save. */
    public static void openEditor(Activity act, ReactionCustomStickersPrefs.Item item, Runnable onDone) {
        editor(act, item, saved -> {
            if (onDone != null) onDone.run();
        });
    }

    public static void removeSticker(Activity act, ReactionCustomStickersPrefs.Item item, Runnable onDone) {
        if (item == null) return;
        ReactionCustomStickersPrefs.deleteEverywhere(act, item.id);
        if (onDone != null) onDone.run();
    }

    /** Warms the merged sticker index and its thumbnails off the UI thread. */
    public static void refreshAssetsCacheQuiet(Context ctx) {
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                for (ReactionCustomStickersPrefs.Item it : ReactionCustomStickersPrefs.listMerged(app)) {
                    if (it.imageJpegBase64 != null && !it.imageJpegBase64.isEmpty()) {
                        ReactionCustomStickersPrefs.decodeThumb(it.imageJpegBase64, 96);
                    }
                }
            } catch (Exception ignored) {
            }
        }, "rate-assets").start();
    }

    private interface OnSaved {
        void onSaved(ReactionCustomStickersPrefs.Item item);
    }

    private static void editor(Context ctx, ReactionCustomStickersPrefs.Item item, OnSaved onSaved) {
        float d = ctx.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * d);
        box.setPadding(pad, pad / 2, pad, 0);
        EditText emoji = new EditText(ctx);
        emoji.setHint(R.string.chat_rate_emoji_hint);
        emoji.setSingleLine(true);
        EditText text = new EditText(ctx);
        text.setHint(R.string.chat_rate_text_hint);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        CheckBox shared = new CheckBox(ctx);
        shared.setText(R.string.chat_rate_shared);
        if (item != null) {
            emoji.setText(item.emoji);
            text.setText(item.text);
            shared.setChecked(item.shared);
        }
        box.addView(emoji);
        box.addView(text);
        box.addView(shared);
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.chat_msg_rate)
                .setView(box)
                .setNegativeButton(R.string.lansarel_cancel, null)
                .setPositiveButton(android.R.string.ok, (dlg, w) -> {
                    String em = emoji.getText() != null ? emoji.getText().toString().trim() : "";
                    String tx = text.getText() != null ? text.getText().toString().trim() : "";
                    Bitmap img = item != null ? ReactionCustomStickersPrefs.decodeImage(item.imageJpegBase64) : null;
                    if (img == null || (item != null && !(em + tx).equals(item.emoji.trim() + item.text.trim()))) {
                        img = renderCard(em, tx);
                    }
                    ReactionCustomStickersPrefs.Item saved = item == null
                            ? ReactionCustomStickersPrefs.add(ctx, tx, em, img, shared.isChecked())
                            : ReactionCustomStickersPrefs.update(ctx, item.id, tx, em, img, shared.isChecked(),
                                    item.authorPhone);
                    if (saved == null) {
                        Toast.makeText(ctx, R.string.chat_rate_need_text, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    onSaved.onSaved(saved);
                })
                .show();
    }

    /** The sticker's picture: the emoji large over the caption. */
    private static Bitmap renderCard(String emoji, String text) {
        Bitmap bm = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(0xFF1F2933);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextAlign(Paint.Align.CENTER);
        p.setColor(0xFFFFFFFF);
        p.setTextSize(110f);
        c.drawText(emoji, 128f, 140f, p);
        p.setTextSize(30f);
        String t = text.length() > 16 ? text.substring(0, 15) + "…" : text;
        c.drawText(t, 128f, 220f, p);
        return bm;
    }
}
