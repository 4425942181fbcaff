/*
 * Derives file names for saving. extensionOf pulls a short final extension, sanitizeFileName
 * replaces reserved characters and limits length, and applyKeepExtension joins a typed name with
 * the original's extension. mimeOfFileName maps that extension through the platform MimeTypeMap.
 * prompt shows a rename field prefilled with the stem, and Save passes applyKeepExtension of the
 * suggested and typed names to the callback.
 */
package com.lansarel.app;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Имена файлов для «Сохранить как…»: предлагаем «как есть» и просим переименовать
 * с сохранением расширения.
 */
public final class ChatSaveNames {

    public interface OnNameChosen {
        void onNameChosen(@NonNull String finalFileName);
    }

    private ChatSaveNames() {
    }

    /**
     * Расширение с точкой, например ".jpg"; берётся только часть после последней точки
     * (для ".tar.gz" — ".gz"). Расширение длиннее 8 символов не считается расширением.
     */
    @NonNull
    public static String extensionOf(@Nullable String fileName) {
        if (fileName == null) {
            return "";
        }
        String s = fileName.trim();
        // A query part is cut only when '?' is not the first character, e.g. "a.jpg?x=1" gives
        // "a.jpg".
        int q = s.indexOf('?');
        if (q > 0) {
            s = s.substring(0, q);
        }
        // Keeps only the last path segment. A trailing slash leaves the string whole, which then
        // usually yields no extension.
        int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        if (slash >= 0 && slash < s.length() - 1) {
            s = s.substring(slash + 1);
        }
        int dot = s.lastIndexOf('.');
        // dot <= 0 rejects names like ".hidden", and a trailing dot such as "name." also gives "".
        if (dot <= 0 || dot >= s.length() - 1) {
            return "";
        }
        String ext = s.substring(dot);
        // The length counts the dot, so ".torrent" (8) is kept but ".abcdefgh" (9) gives "".
        if (ext.length() > 8) {
            return "";
        }
        return ext;
    }

    /**
     * Если пользователь ввёл имя без расширения — сохраняем расширение исходного файла.
     * Если ввёл с другим расширением — заменяем на исходное.
     */
    @NonNull
    public static String applyKeepExtension(@Nullable String originalFileName, @Nullable String userBase) {
        String original = originalFileName != null ? originalFileName.trim() : "";
        if (original.isEmpty()) {
            // A blank original becomes "file.bin", so its extension is ".bin".
            original = "file.bin";
        }
        String ext = extensionOf(original);
        String trimmed = userBase != null ? userBase.trim() : "";
        if (trimmed.isEmpty()) {
            return sanitizeFileName(original);
        }
        // Separators become '_' so the result is a single name part.
        trimmed = trimmed.replace('\\', '_').replace('/', '_');
        if (ext.isEmpty()) {
            return sanitizeFileName(trimmed);
        }
        String tLower = trimmed.toLowerCase(Locale.US);
        String extLower = ext.toLowerCase(Locale.US);
        // Trace with original "a.JPG": "trip.jpg" is kept as typed, "trip.png" gives "trip.JPG",
        // "trip" gives "trip.JPG", and ".png" has dot 0, so it gives ".png.JPG".
        if (tLower.endsWith(extLower)) {
            return sanitizeFileName(trimmed);
        }
        int dot = trimmed.lastIndexOf('.');
        String base = dot > 0 ? trimmed.substring(0, dot) : trimmed;
        return sanitizeFileName(base + ext);
    }

    @NonNull
    public static String sanitizeFileName(@NonNull String name) {
        // Control characters and <>:"|?* become '_', and a result that is empty, "." or ".."
        // becomes "file.bin".
        String n = name.replaceAll("[\\x00-\\x1f<>:\"|?*]", "_").trim();
        if (n.isEmpty() || n.equals(".") || n.equals("..")) {
            return "file.bin";
        }
        // Names over 180 characters keep the extension and cut the base to 170, so the result is
        // at most 178 characters.
        if (n.length() > 180) {
            String ext = extensionOf(n);
            String base = n.substring(0, n.length() - ext.length());
            if (base.length() > 170) {
                base = base.substring(0, 170);
            }
            n = base + ext;
        }
        return n;
    }

    @NonNull
    public static String mimeOfFileName(@Nullable String fileName) {
        String ext = extensionOf(fileName);
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        if (ext.isEmpty()) {
            return "*/*";
        }
        String m =
                android.webkit.MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        return m != null ? m : "application/octet-stream";
    }

    /**
     * Диалог переименования: предзаполнение имени, кнопка сохранить с учётом расширения.
     */
    public static void prompt(
            @NonNull AppCompatActivity activity,
            @Nullable String suggestedFileName,
            @NonNull OnNameChosen callback
    ) {
        String suggested = suggestedFileName != null && !suggestedFileName.trim().isEmpty()
                ? suggestedFileName.trim()
                : "file.bin";
        String ext = extensionOf(suggested);
        // The field shows the name without its extension, e.g. "report.pdf" shows "report" while
        // the hint names ".pdf".
        String stem = ext.isEmpty() || !suggested.toLowerCase(Locale.US).endsWith(ext.toLowerCase(Locale.US))
                ? suggested
                : suggested.substring(0, suggested.length() - ext.length());

        EditText edit = new EditText(activity);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edit.setText(stem);
        edit.setSelection(edit.getText().length());

        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setPadding(pad, pad / 2, pad, 0);
        wrap.addView(edit, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        new AlertDialog.Builder(activity)
                .setTitle(R.string.chat_save_rename_title)
                .setMessage(ext.isEmpty()
                        ? activity.getString(R.string.chat_save_rename_hint_no_ext)
                        : activity.getString(R.string.chat_save_rename_hint, ext))
                .setView(wrap)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.chat_file_action_save, (d, w) -> {
                    // Passes the full suggested name, so its extension is reattached; a blank
                    // entry returns the suggested name sanitized.
                    String finalName = applyKeepExtension(suggested, edit.getText().toString());
                    callback.onNameChosen(finalName);
                })
                .show();
    }
}
