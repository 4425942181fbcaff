package com.lansarel.app;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.function.Consumer;

/** Выбор одного из недавних ответов для поля ввода. */
public final class ChatReplyHistoryUi {

    private ChatReplyHistoryUi() {}

    public static void show(Context ctx, Consumer<String> onPicked) {
        List<String> texts = ChatReplyHistoryPrefs.list(ctx);
        if (texts.isEmpty()) {
            Toast.makeText(ctx, R.string.chat_reply_history_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.chat_reply_history_title)
                .setItems(texts.toArray(new CharSequence[0]), (d, which) -> onPicked.accept(texts.get(which)))
                .setNegativeButton(R.string.lansarel_cancel, null)
                .show();
    }
}
