/*
 * Receives content shared from other apps, lets the user pick recipients, and hands the actual
 * send to ShareSendService while a panel on this screen shows its progress. onCreate either
 * reattaches to a send that is already running, or parses the intent, checks for a session token,
 * loads recipients on a background thread and opens a picker dialog. The dialog's send button
 * starts the service with a copy of the pending streams and text. The service then reports back
 * through onProgress and onDone, which redraw the panel. The listener is set in onCreate and
 * cleared in onDestroy.
 */
package com.lansarel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Target of the system "Share" UI (ACTION_SEND / ACTION_SEND_MULTIPLE). The session token
 * comes from [SessionPrefs]; [Intent] only provides streams and text. Select recipients, send;
 * network runs in [ShareSendService] (with "cancel transfer" and a completion panel).
 */
public class ShareIntoActivity extends AppCompatActivity implements ShareSendService.Listener {

    /**
     * Runs only the recipient fetch in onCreate; it is shut down in onDestroy so it takes no new
     * work once the screen is gone.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Filled by ingestShareIntent and read by the send button; pendingText is only set for
     * ACTION_SEND.
     */
    private final ArrayList<Uri> pendingUris = new ArrayList<>();
    private String pendingText;

    private View sendPanel;
    private TextView sendTitle;
    private TextView sendFile;
    private TextView sendPct;
    private ProgressBar sendBar;
    private ImageView sendStatusIcon;
    private View btnCancel;
    /**
     * Set only in onDone; after that both the close and cancel buttons simply finish the screen.
     */
    private boolean sendFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_into);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.share_into_title);
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        sendPanel = findViewById(R.id.share_send_panel);
        sendTitle = findViewById(R.id.share_send_title);
        sendFile = findViewById(R.id.share_send_file);
        sendPct = findViewById(R.id.share_send_pct);
        sendBar = findViewById(R.id.share_send_bar);
        sendStatusIcon = findViewById(R.id.share_send_status_icon);
        View btnClose = findViewById(R.id.btn_share_close);
        btnCancel = findViewById(R.id.btn_share_cancel);
        if (btnClose != null) {
            // Close finishes in both cases; while the send is unfinished it also shows a toast,
            // because the service keeps running.
            btnClose.setOnClickListener(v -> {
                if (sendFinished) {
                    finish();
                } else {
                    // Sending continues in the background; the panel can be closed.
                    Toast.makeText(this, R.string.share_into_bg_toast, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> {
                if (sendFinished) {
                    finish();
                    return;
                }
                // The screen stays open after a cancel request, so the panel can still show the
                // outcome when onDone arrives.
                ShareSendService.requestCancel();
                Toast.makeText(this, R.string.share_into_cancelled, Toast.LENGTH_SHORT).show();
            });
        }

        // Registering before the isRunning check lets a send that was started earlier report into
        // this new instance.
        ShareSendService.setListener(this);

        // With a send already running, the intent is not parsed again and no picker is shown; the
        // panel starts indeterminate with no file hint until the next onProgress.
        if (ShareSendService.isRunning()) {
            showSendingUi(getString(R.string.share_into_sending), "", 0, false);
            return;
        }

        if (!ingestShareIntent(getIntent())) {
            Toast.makeText(this, R.string.share_into_empty, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The token is checked only after the intent, so an empty share shows the empty message
        // even when the user is logged out.
        final String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.account_my_ecard_need_login, Toast.LENGTH_LONG).show();
            Intent login = new Intent(this, AccountActivity.class);
            startActivity(login);
            finish();
            return;
        }

        findViewById(R.id.share_into_progress).setVisibility(View.VISIBLE);
        io.execute(() -> {
            try {
                // Contacts come from the network and are merged with groups into one pickable
                // list; a network or parse failure lands in the catch below.
                List<ContactItem> list = LansarelForwardRecipients.mergeContactsAndGroups(this,
                        LansarelApi.fetchContacts(this, token).contacts, null);
                runOnUiThread(() -> {
                    // A list that arrives after this screen closed or was recreated shows nothing.
                    if (!LansarelUi.isActivitySafe(this)) {
                        return;
                    }
                    findViewById(R.id.share_into_progress).setVisibility(View.GONE);
                    showRecipients(token, list);
                });
            } catch (final Exception e) {
                // Shows the exception's own message, or a generic failure text when it has none,
                // then closes the screen.
                runOnUiThread(() -> {
                    Toast.makeText(this,
                            e.getMessage() != null ? e.getMessage() : getString(R.string.share_into_fail),
                            Toast.LENGTH_LONG).show();
                    finish();
                });
            }
        });
    }

    /** Collects shared streams and text from the intent; returns false when there is nothing to send. */
    private boolean ingestShareIntent(Intent intent) {
        // State is reset first, so ingesting a second intent never mixes in streams or text from
        // an earlier one.
        pendingUris.clear();
        pendingText = null;
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) {
                pendingUris.add(u);
            }
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            // Whitespace-only text is ignored, so a share containing only spaces and no stream
            // counts as empty.
            if (text != null && text.toString().trim().length() > 0) {
                pendingText = text.toString().trim();
            }
            return !pendingUris.isEmpty() || pendingText != null;
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // For multiple items only the streams count; EXTRA_TEXT is not read, and null entries
            // are skipped. For example, a list of one valid Uri and one null yields one pending
            // Uri and returns true.
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                for (Uri u : list) {
                    if (u != null) {
                        pendingUris.add(u);
                    }
                }
            }
            return !pendingUris.isEmpty();
        }
        return false;
    }

    /**
     * Builds the recipient picker; an empty or null list ends the screen instead of showing an
     * empty dialog.
     */
    private void showRecipients(final String token, List<ContactItem> uiItems) {
        if (uiItems == null || uiItems.isEmpty()) {
            Toast.makeText(this, R.string.chat_no_contacts_to_send, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        View dv = getLayoutInflater().inflate(R.layout.dialog_forward_recipients, null);
        RecyclerView rv = dv.findViewById(R.id.rv_forward);
        rv.setLayoutManager(new LinearLayoutManager(this));
        ForwardPickAdapter adapter = new ForwardPickAdapter(uiItems);
        rv.setAdapter(adapter);
        LansarelForwardDialogSearch.bind(dv, adapter);
        Button btnSend = dv.findViewById(R.id.btn_forward_send);
        View shareCommentWrap = dv.findViewById(R.id.share_comment_wrap);
        final EditText etShareComment = dv.findViewById(R.id.et_share_comment);
        if (shareCommentWrap != null) {
            // The comment field is shown only when files are being shared; text-only shares hide
            // it.
            shareCommentWrap.setVisibility(pendingUris.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // Both the cancel button and a back press or outside tap close the whole screen, not just
        // the dialog.
        final AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle(R.string.share_into_pick)
                .setView(dv)
                .setNegativeButton(android.R.string.cancel, (d, w) -> finish())
                .setOnCancelListener(dialog -> finish())
                .create();
        btnSend.setOnClickListener(v -> {
            List<ContactItem> picked = adapter.getSelectedContacts();
            // With nothing selected the dialog stays open, so the user can pick again.
            if (picked.isEmpty()) {
                Toast.makeText(this, R.string.forward_select_at_least_one, Toast.LENGTH_SHORT).show();
                return;
            }
            String picComment = "";
            // The comment is read only when streams are pending, which matches when its field is
            // visible; otherwise an empty string is sent.
            if (etShareComment != null && !pendingUris.isEmpty()) {
                picComment = etShareComment.getText() != null
                        ? etShareComment.getText().toString().trim() : "";
            }
            ad.dismiss();
            ArrayList<String> ids = new ArrayList<>();
            // isG is parallel to ids by index: isG[i] tells whether ids.get(i) is a group target.
            boolean[] isG = new boolean[picked.size()];
            for (int i = 0; i < picked.size(); i++) {
                ContactItem r = picked.get(i);
                ids.add(r.id);
                isG[i] = r.isGroupTarget;
            }
            String title = pendingUris.isEmpty()
                    ? getString(R.string.share_into_sending_text)
                    : getString(R.string.share_into_sending);
            // For a text-only share the hint is the text itself; otherwise it is the name of the
            // first stream only, even when several are pending.
            String fn = pendingUris.isEmpty()
                    ? (pendingText != null ? pendingText : "")
                    : guessName(pendingUris.get(0));
            showSendingUi(title, fn, 0, false);
            // The application context and a copy of pendingUris are passed, so the service does
            // not depend on this activity or on later changes to its list.
            ShareSendService.start(
                    getApplicationContext(),
                    token,
                    new ArrayList<>(pendingUris),
                    pendingText,
                    ids,
                    isG,
                    picComment
            );
        });
        ad.show();
    }

    /**
     * Uses the last path segment, for example "photo.jpg" from a Uri ending in "/photo.jpg", and
     * falls back to the whole Uri string when there is none.
     */
    private String guessName(Uri u) {
        if (u == null) {
            return "";
        }
        String s = u.getLastPathSegment();
        return s != null ? s : u.toString();
    }

    /**
     * Redraws the send panel; every view is null-checked because the layout may lack any of them.
     */
    private void showSendingUi(String title, String fileHint, int pct, boolean finished) {
        if (sendPanel != null) {
            sendPanel.setVisibility(View.VISIBLE);
        }
        if (sendTitle != null) {
            sendTitle.setText(title != null ? title : getString(R.string.share_into_sending));
        }
        if (sendFile != null) {
            if (!TextUtils.isEmpty(fileHint)) {
                sendFile.setText(getString(R.string.share_into_file_fmt, fileHint));
                sendFile.setVisibility(View.VISIBLE);
            } else {
                sendFile.setVisibility(View.GONE);
            }
        }
        if (sendBar != null) {
            sendBar.setVisibility(finished ? View.GONE : View.VISIBLE);
            // A pct of 0 or less on an unfinished send gives an indeterminate bar. A positive pct,
            // say 45, switches the bar to determinate and sets it to 45.
            sendBar.setIndeterminate(pct <= 0 && !finished);
            if (pct > 0) {
                sendBar.setIndeterminate(false);
                sendBar.setProgress(pct);
            }
        }
        if (sendPct != null) {
            if (finished) {
                sendPct.setVisibility(View.GONE);
            } else {
                sendPct.setVisibility(View.VISIBLE);
                // Negative values are shown as 0, so a pct of -1 reads as 0 percent.
                sendPct.setText(getString(R.string.share_into_pct_fmt, Math.max(0, pct)));
            }
        }
        if (btnCancel != null) {
            btnCancel.setVisibility(finished ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onProgress(String title, String fileName, int pct) {
        // Reports that arrive while the screen is closing are dropped.
        if (isFinishing()) {
            return;
        }
        showSendingUi(title, fileName, pct, false);
    }

    @Override
    public void onDone(int ok, int bad, boolean cancelled, String message, String lastName) {
        if (isFinishing()) {
            return;
        }
        // Set before redrawing, so the buttons switch to closing the screen as soon as the result
        // is shown.
        sendFinished = true;
        String msg = message != null ? message : getString(R.string.share_into_ok);
        // pct is 100 with finished true, so the bar, percentage and cancel button are hidden and
        // the title becomes the result message.
        showSendingUi(msg, lastName, 100, true);
        // Success or failure icon in the panel.
        if (sendStatusIcon != null) {
            sendStatusIcon.setVisibility(View.VISIBLE);
            // Failure means a cancelled send or one where nothing succeeded; ok=2, bad=1 shows the
            // success icon, while ok=0, bad=3 shows the failure icon.
            boolean fail = cancelled || (bad > 0 && ok <= 0);
            ThemeIcons.setImage(sendStatusIcon, fail
                    ? R.drawable.ic_btn_fail_photo
                    : R.drawable.ic_btn_success_photo);
        }
        if (sendBar != null) {
            sendBar.setVisibility(View.GONE);
        }
        if (btnCancel != null) {
            btnCancel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the listener stops the service from calling back into a destroyed activity,
        // even if its send continues.
        ShareSendService.setListener(null);
        io.shutdown();
        super.onDestroy();
    }
}
