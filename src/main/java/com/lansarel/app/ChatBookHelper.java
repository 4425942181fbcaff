/*
 * Detects .fb2 chat attachments and hands them to the separate books add-on. open() first checks
 * that the add-on package is installed; if it is not, it shows a toast and opens GamesHubActivity.
 * When the add-on is installed, open() fetches the attachment into a cache file via the IO
 * executor, wraps it in a FileProvider URI and starts the add-on's BooksActivity with read access.
 */
package com.lansarel.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Открытие .fb2 чата в установленном аддоне «Книги». */
final class ChatBookHelper {

    /**
     * One worker thread, shared by every open call and passed to the attachment fetch.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private ChatBookHelper() {}

    static boolean isFb2(@Nullable ChatMessage m) {
        if (m == null || m.mediaUrl == null || m.mediaUrl.trim().isEmpty()) {
            return false;
        }
        // The check uses the display file name, not the URL, lowercased so that .FB2 also matches.
        String name = ChatMessage.displayAttachmentFileName(m).toLowerCase(Locale.ROOT);
        return name.endsWith(".fb2");
    }

    static void open(@NonNull AppCompatActivity activity, @NonNull ChatMessage m, boolean speak) {
        if (!LansarelAddon.isInstalled(activity, "com.lansarel.books")) {
            Toast.makeText(activity, R.string.books_need_install, Toast.LENGTH_LONG).show();
            activity.startActivity(new Intent(activity, GamesHubActivity.class));
            return;
        }
        ChatFileActionsHelper.fetchAttachmentToCache(activity, IO, m, file -> {
            // The authority is the package name plus .fileprovider, and getUriForFile needs it to
            // match the provider registered for this app.
            String auth = activity.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(activity, auth, file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.lansarel.books", "com.lansarel.books.BooksActivity");
            intent.setData(uri);
            // The media URL goes along as bookKey, the display name as bookTitle, and the caller's
            // speak flag as is.
            intent.putExtra("bookKey", m.mediaUrl);
            intent.putExtra("bookTitle", ChatMessage.displayAttachmentFileName(m));
            intent.putExtra("speak", speak);
            // Grants the add-on read access to this one URI through this intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                Toast.makeText(activity, R.string.books_open_failed, Toast.LENGTH_LONG).show();
            }
        });
    }
}
