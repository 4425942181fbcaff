/*
 * Holds a process-wide set of normalized phone numbers taken from contacts flagged adminInvisible,
 * and also shows the matching hint dialog. remember() replaces the whole set from a contact list
 * and isBlocked() tests one number against it; every access to the set goes through lock.
 */
package com.lansarel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Caches normalized phone numbers of contacts flagged as admin-invisible. */
public final class AdminInvisibleContacts {
  private static final Set<String> blocked = new HashSet<>();
  private static final Object lock = new Object();

  private AdminInvisibleContacts() {}

  /**
   * The new set is built outside the lock and swapped in under it. A null list empties the set.
   * Items with no id, or whose number normalizes to null or empty, are skipped, and duplicates
   * collapse into one entry.
   */
  public static void remember(List<ContactItem> items) {
    Set<String> next = new HashSet<>();
    if (items != null) {
      for (ContactItem it : items) {
        if (it != null && it.adminInvisible && it.id != null) {
          String norm = LansarelApi.normalizePhone(it.id);
          if (norm != null && !norm.isEmpty()) {
            next.add(norm);
          }
        }
      }
    }
    synchronized (lock) {
      blocked.clear();
      blocked.addAll(next);
    }
  }

  public static boolean isBlocked(String phone) {
    // A number that normalizes to null or empty is never reported as blocked.
    String norm = LansarelApi.normalizePhone(phone);
    if (norm == null || norm.isEmpty()) {
      return false;
    }
    synchronized (lock) {
      return blocked.contains(norm);
    }
  }

  /** Shows the admin-invisible hint dialog. */
  public static void show(Activity activity) {
    show(activity, null);
  }

  /** @param onDismiss run after close / cancel */
  public static void show(Activity activity, Runnable onDismiss) {
    if (activity == null || activity.isFinishing()) {
      return;
    }
    View body =
        activity.getLayoutInflater().inflate(R.layout.dialog_admin_invisible, null);
    TextView msg = body.findViewById(R.id.admin_invisible_msg);
    msg.setText(R.string.admin_invisible_hint);

    AlertDialog d = new AlertDialog.Builder(activity).setView(body).create();
    body.findViewById(R.id.admin_invisible_close)
        .setOnClickListener(
            v -> {
              d.dismiss();
              if (onDismiss != null) {
                onDismiss.run();
              }
            });
    d.setOnCancelListener(
        dialog -> {
          if (onDismiss != null) {
            onDismiss.run();
          }
        });
    d.show();
  }
}
