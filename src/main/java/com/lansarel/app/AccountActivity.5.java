package com.lansarel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountActivity extends AppCompatActivity implements BaraholkaEditors.ProductMediaPicker{

    /**
     * A single thread runs the network calls one at a time, in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private ActivityResultLauncher<String[]> pickChannelCover;
    private ActivityResultLauncher<Intent> pickChannelVideo;
    private ActivityResultLauncher<Intent> posterPickerLauncher;

    private AlertDialog accountUploadDialog;
    private ImageView accountPosterPreview;
    private TextView accountFileNameView;
    private ProgressBar accountUploadProgress;
    private TextView accountUploadProgressText;
    private Button accountUploadBtn;
    private byte[] accountEditPosterJpeg;
    private Uri accountReplaceUri;
    private String accountReplaceName;
    private boolean accountPickingReplace;
    private int accountPosterPickMode;

    // ── Мои видеоканалы (до 5) ───────────────────────────────────────────
    private final ArrayList<LansarelApi.VideoChannelListItem> myVcChannels = new ArrayList<>();
    /**
     * Videos of the selected channel; only entries flagged as existing are added.
     */
    private final ArrayList<LansarelApi.VideoChannelVideo> selectedVcVideos = new ArrayList<>();
    private String selectedChannelId;
    private boolean creatingNewChannel;

    /**
     * Every view lookup is null-checked, so the screen still works in a layout that lacks any part
     * of this block.
     */
    private void bindAccountVideoChannelUi(@Nullable TextView accountHint) {
        ensureVcLinkInputs();
        View btnCreate = findViewById(R.id.btn_account_vc_create);
        View formBlock = findViewById(R.id.account_vc_form);
        View btnSave = findViewById(R.id.btn_account_vc_save);
        View btnEdit = findViewById(R.id.btn_account_vc_edit);
        View btnAddFab = findViewById(R.id.btn_account_vc_add_fab);
        if (btnCreate != null) {
            btnCreate.setOnClickListener(v -> startCreateNewChannel());
        }
        if (btnEdit != null) {
            btnEdit.setOnClickListener(v -> {
                View coverBlock = findViewById(R.id.account_vc_cover_block);
                if (formBlock != null) {
                    formBlock.setVisibility(View.VISIBLE);
                }
                if (coverBlock != null) {
                    coverBlock.setVisibility(View.VISIBLE);
                }
            });
        }
        if (btnSave != null) {
            btnSave.setOnClickListener(v -> saveAccountVideoChannel(accountHint));
        }
        if (btnAddFab != null) {
            btnAddFab.setOnClickListener(v -> showAccountAddVideoDialog(accountHint));
        }
        View btnCover = findViewById(R.id.btn_account_vc_pick_cover);
        if (btnCover != null) {
            btnCover.setOnClickListener(v -> {
                if (pickChannelCover != null) pickChannelCover.launch(new String[]{"image/*"});
            });
        }
        View btnDelCover = findViewById(R.id.btn_account_vc_delete_cover);
        if (btnDelCover != null) {
            btnDelCover.setOnClickListener(v -> confirmDeleteChannelCover());
        }
        // Loads the channel list right after binding, so the buttons reflect the current session.
        refreshAccountVideoChannelUi();
    }

    private void startCreateNewChannel() {
        // Limit of five channels per account; the same limit decides the create button's
        // visibility after a refresh.
        if (myVcChannels.size() >= 5) {
            Toast.makeText(this, R.string.account_vc_max_channels, Toast.LENGTH_SHORT).show();
            return;
        }
        creatingNewChannel = true;
        selectedChannelId = null;
        selectedVcVideos.clear();
        View formBlock = findViewById(R.id.account_vc_form);
        View coverBlock = findViewById(R.id.account_vc_cover_block);
        View btnEdit = findViewById(R.id.btn_account_vc_edit);
        View videoBlock = findViewById(R.id.account_vc_video_block);
        TextView current = findViewById(R.id.account_vc_current_name);
        EditText nameIn = findViewById(R.id.et_account_vc_name);
        EditText descIn = findViewById(R.id.et_account_vc_desc);
        if (nameIn != null) nameIn.setText("");
        if (descIn != null) descIn.setText("");
        fillVcLinks(null);
        bindAccountVcCover("");
        if (formBlock != null) formBlock.setVisibility(View.VISIBLE);
        // Cover, edit and video panels stay hidden while creating; selecting a channel shows them
        // again.
        if (coverBlock != null) coverBlock.setVisibility(View.GONE);
        if (btnEdit != null) btnEdit.setVisibility(View.GONE);
        if (videoBlock != null) videoBlock.setVisibility(View.GONE);
        if (current != null) {
            current.setVisibility(View.VISIBLE);
            current.setText(R.string.account_vc_create);
        }
        renderMyChannelsList();
    }

    private void ensureVcLinkInputs() {
        LinearLayout host = findViewById(R.id.account_vc_links_host);
        // The inputs are built once; a non-empty host means they already exist, so repeated calls
        // from bind and fill do not add another ten fields.
        if (host == null || host.getChildCount() > 0) return;
        for (int i = 0; i < 10; i++) {
            EditText et = new EditText(this);
            et.setHint(getString(R.string.account_vc_link_hint_fmt, i + 1));
            et.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
            et.setMaxLines(1);
            et.setTextColor(0xFF263238);
            et.setHintTextColor(0xFF78909C);
            host.addView(et, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private List<LansarelApi.VideoChannelLink> collectVcLinks() {
        ArrayList<LansarelApi.VideoChannelLink> out = new ArrayList<>();
        LinearLayout host = findViewById(R.id.account_vc_links_host);
        if (host == null) return out;
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            if (!(child instanceof EditText)) continue;
            String u = ((EditText) child).getText().toString().trim();
            // Empty fields are skipped, so the list is compacted: a single URL typed in the third
            // field becomes the first link.
            if (u.isEmpty()) continue;
            LansarelApi.VideoChannelLink link = new LansarelApi.VideoChannelLink();
            link.url = u;
            out.add(link);
        }
        return out;
    }

    private void fillVcLinks(@Nullable List<LansarelApi.VideoChannelLink> links) {
        ensureVcLinkInputs();
        LinearLayout host = findViewById(R.id.account_vc_links_host);
        if (host == null) return;
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            if (!(child instanceof EditText)) continue;
            String url = "";
            // Links map to fields by position. Links beyond the field count are dropped, and
            // fields with no matching link are cleared.
            if (links != null && i < links.size() && links.get(i) != null && links.get(i).url != null) {
                url = links.get(i).url;
            }
            ((EditText) child).setText(url);
        }
    }

    private void refreshAccountVideoChannelUi() {
        View block = findViewById(R.id.account_vc_block);
        View btnCreate = findViewById(R.id.btn_account_vc_create);
        View formBlock = findViewById(R.id.account_vc_form);
        View coverBlock = findViewById(R.id.account_vc_cover_block);
        View btnEdit = findViewById(R.id.btn_account_vc_edit);
        View videoBlock = findViewById(R.id.account_vc_video_block);
        TextView current = findViewById(R.id.account_vc_current_name);
        String token = SessionPrefs.getToken(this);
        // Without a session token no request is made; the block is hidden and all channel
        // selection state is reset.
        if (TextUtils.isEmpty(token)) {
            if (block != null) block.setVisibility(View.GONE);
            myVcChannels.clear();
            selectedChannelId = null;
            creatingNewChannel = false;
            return;
        }
        if (block != null) block.setVisibility(View.VISIBLE);
        io.execute(() -> {
            try {
                List<LansarelApi.VideoChannelListItem> list =
                        LansarelApi.fetchMyVideoChannelsList(this, token);
                runOnUiThread(() -> {
                    // The fetch can finish after the activity is gone, so the UI is touched only
                    // while the activity can still be used.
                    if (!LansarelUi.isActivitySafe(this)) return;
                    myVcChannels.clear();
                    if (list != null) myVcChannels.addAll(list);
                    if (btnCreate != null) {
                        // The create button hides once the account reaches five channels.
                        btnCreate.setVisibility(myVcChannels.size() < 5 ? View.VISIBLE : View.GONE);
                    }
                    renderMyChannelsList();
                    // While a new channel is being created, the refreshed list must not select a
                    // channel, or selectMyChannel would overwrite the blank form set up by
                    // startCreateNewChannel.
                    if (creatingNewChannel) return;
                    if (myVcChannels.isEmpty()) {
                        selectedChannelId = null;
                        if (btnEdit != null) btnEdit.setVisibility(View.GONE);
                        if (videoBlock != null) videoBlock.setVisibility(View.GONE);
                        if (current != null) current.setVisibility(View.GONE);
                        if (formBlock != null) formBlock.setVisibility(View.GONE);
                        if (coverBlock != null) coverBlock.setVisibility(View.GONE);
                        return;
                    }
                    // Keep the current selection if it is still in the fetched list (ids compared
                    // after normalizing); otherwise fall back to the first channel.
                    String target = !TextUtils.isEmpty(selectedChannelId)
                            && containsChannelId(selectedChannelId)
                            ? selectedChannelId : myVcChannels.get(0).channelId;
                    selectMyChannel(target);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!LansarelUi.isActivitySafe(this)) return;
                    if (btnCreate != null) btnCreate.setVisibility(View.VISIBLE);
                    renderMyChannelsList();
                });
            }
        });
    }

    private boolean containsChannelId(String channelId) {
        String id = LansarelApi.normalizeChannelId(channelId);
        for (LansarelApi.VideoChannelListItem it : myVcChannels) {
            if (id.equals(LansarelApi.normalizeChannelId(it.channelId))) return true;
        }
        return false;
    }

    private void renderMyChannelsList() {
        LinearLayout host = findViewById(R.id.account_vc_list_host);
        if (host == null) return;
        host.removeAllViews();
        float d = getResources().getDisplayMetrics().density;
        String selected = LansarelApi.normalizeChannelId(selectedChannelId);
        for (LansarelApi.VideoChannelListItem item : myVcChannels) {
            String id = LansarelApi.normalizeChannelId(item.channelId);
            Button row = new Button(this, null, android.R.attr.buttonBarButtonStyle);
            String nm = TextUtils.isEmpty(item.channelName)
                    ? getString(R.string.video_channels_title) : item.channelName;
            row.setText(getString(R.string.account_vc_channel_item_fmt, nm, item.videoCount));
            row.setAllCaps(false);
            // No row is highlighted while a new channel is being created.
            boolean active = !creatingNewChannel && id.equals(selected);
            row.setTextColor(active ? 0xFFFFFFFF : 0xFF37474F);
            row.setBackgroundColor(active ? 0xFF1565C0 : 0xFFECEFF1);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // 4 dp converted to pixels; at density 2.0 this is 8 px.
            lp.topMargin = Math.round(4 * d);
            row.setLayoutParams(lp);
            row.setOnClickListener(v -> selectMyChannel(id));
            host.addView(row);
        }
    }

    private void selectMyChannel(String channelId) {
        creatingNewChannel = false;
        // Leaving create mode here lets later list refreshes select channels again.
        selectedChannelId = LansarelApi.normalizeChannelId(channelId);
        // Re-rendering now moves the highlight at once, before the channel detail arrives.
        renderMyChannelsList();
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(selectedChannelId)) return;
        // Captured so the request stays tied to the channel clicked, even if the selection changes
        // before it completes.
        final String cid = selectedChannelId;
        io.execute(() -> {
            try {
                LansarelApi.VideoChannelDetail d =
                        LansarelApi.fetchMyVideoChannel(this, token, cid);
                runOnUiThread(() -> applySelectedChannelDetail(d));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(this,
                            e.getMessage() != null ? e.getMessage() : getString(R.string.video_channels_load_error),
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void applySelectedChannelDetail(@Nullable LansarelApi.VideoChannelDetail d) {
        View formBlock = findViewById(R.id.account_vc_form);
        View coverBlock = findViewById(R.id.account_vc_cover_block);
        View btnEdit = findViewById(R.id.btn_account_vc_edit);
        View videoBlock = findViewById(R.id.account_vc_video_block);
        TextView current = findViewById(R.id.account_vc_current_name);
        // A missing detail hides every panel that belongs to a selected channel.
        if (d == null) {
            if (btnEdit != null) btnEdit.setVisibility(View.GONE);
            if (videoBlock != null) videoBlock.setVisibility(View.GONE);
            if (current != null) current.setVisibility(View.GONE);
            if (formBlock != null) formBlock.setVisibility(View.GONE);
            if (coverBlock != null) coverBlock.setVisibility(View.GONE);
            return;
        }
        // The id returned by the server replaces the selection, in normalized form.
        selectedChannelId = LansarelApi.normalizeChannelId(d.channelId);
        if (btnEdit != null) btnEdit.setVisibility(View.VISIBLE);
        if (videoBlock != null) videoBlock.setVisibility(View.VISIBLE);
        if (current != null) {
            current.setVisibility(View.VISIBLE);
            current.setText(d.channelName);
        }
        EditText nameIn = findViewById(R.id.et_account_vc_name);
        EditText descIn = findViewById(R.id.et_account_vc_desc);
        if (nameIn != null) nameIn.setText(d.channelName);
        if (descIn != null) descIn.setText(d.description);
        fillVcLinks(d.links);
        if (coverBlock != null) coverBlock.setVisibility(View.VISIBLE);
        bindAccountVcCover(d.coverUrl);
        // After loading, the edit form stays collapsed until the edit button opens it.
        if (formBlock != null) formBlock.setVisibility(View.GONE);
        selectedVcVideos.clear();
        // Only videos flagged as existing are listed and editable.
        for (LansarelApi.VideoChannelVideo v : d.videos) {
            if (v != null && v.exists) selectedVcVideos.add(v);
        }
        renderSelectedVideosList();
        renderMyChannelsList();
    }

    private void renderSelectedVideosList() {
        LinearLayout host = findViewById(R.id.account_vc_videos_host);
        if (host == null) return;
        host.removeAllViews();
        float d = getResources().getDisplayMetrics().density;
        if (selectedVcVideos.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.account_vc_videos_empty);
            empty.setTextColor(0xFF78909C);
            empty.setTextSize(13);
            host.addView(empty);
            return;
        }
        for (LansarelApi.VideoChannelVideo video : selectedVcVideos) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Math.round(4 * d), 0, Math.round(4 * d));

            TextView title = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            title.setLayoutParams(lp);
            // The label falls back from the title to the file name, then to the id.
            title.setText(!TextUtils.isEmpty(video.title) ? video.title
                    : !TextUtils.isEmpty(video.file) ? video.file : video.id);
            title.setTextColor(0xFF263238);
            title.setTextSize(14);

            Button edit = new Button(this, null, android.R.attr.buttonBarButtonStyle);
            edit.setText(R.string.video_channel_edit);
            edit.setAllCaps(false);
            edit.setOnClickListener(v -> showAccountEditVideoDialog(video));

            Button del = new Button(this, null, android.R.attr.buttonBarButtonStyle);
            del.setText(R.string.video_channel_delete);
            del.setAllCaps(false);
            del.setTextColor(0xFFC62828);
            del.setOnClickListener(v -> confirmAccountDeleteVideo(video));

            row.addView(title);
            row.addView(edit);
            row.addView(del);
            host.addView(row);
        }
    }

    private void showAccountEditVideoDialog(LansarelApi.VideoChannelVideo video) {
        // Reset per-dialog state first so a poster or replacement file picked in an earlier dialog
        // is not sent with this edit.
        accountEditPosterJpeg = null;
        accountReplaceUri = null;
        accountReplaceName = null;
        accountPickingReplace = false;
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_video_channel_upload, null, false);
        EditText title = content.findViewById(R.id.dlg_vc_title);
        EditText desc = content.findViewById(R.id.dlg_vc_desc);
        Button pickFile = content.findViewById(R.id.dlg_vc_pick_file);
        TextView fileName = content.findViewById(R.id.dlg_vc_file_name);
        ImageView preview = content.findViewById(R.id.dlg_vc_poster_preview);
        Button pickPoster = content.findViewById(R.id.dlg_vc_pick_poster);
        ProgressBar progress = content.findViewById(R.id.dlg_vc_progress);
        TextView progressText = content.findViewById(R.id.dlg_vc_progress_text);
        Button cancel = content.findViewById(R.id.dlg_vc_cancel);
        Button upload = content.findViewById(R.id.dlg_vc_upload);

        pickFile.setVisibility(View.VISIBLE);
        pickFile.setText(R.string.vc_replace_video_file);
        upload.setText(android.R.string.ok);

        title.setText(video.title);
        desc.setText(video.description);

        // Kept in fields so code outside this method can update the open dialog's views; they are
        // cleared again on dismiss.
        accountPosterPreview = preview;
        accountFileNameView = fileName;
        accountUploadProgress = progress;
        accountUploadProgressText = progressText;
        accountUploadBtn = upload;

        if (!TextUtils.isEmpty(video.posterUrl)) {
            preview.setVisibility(View.VISIBLE);
            Glide.with(this).load(LansarelApi.absoluteUrl(this, video.posterUrl)).into(preview);
        }

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.video_channel_edit)
                .setView(content)
                .create();
        accountUploadDialog = dlg;

        pickFile.setOnClickListener(v -> {
            // Marks the next video pick as a replacement file for this dialog.
            accountPickingReplace = true;
            if (pickChannelVideo != null) {
                pickChannelVideo.launch(VideoFileChooser.create(this, getString(R.string.video_channel_pick_chooser)));
            }
        });
        pickPoster.setOnClickListener(v -> {
            // The poster is taken from the newly picked replacement file if there is one,
            // otherwise from the video's current URL made absolute. With neither, the picker is
            // not opened.
            Uri video0 = accountReplaceUri;
            if (video0 == null && !TextUtils.isEmpty(video.url)) {
                video0 = Uri.parse(LansarelApi.absoluteUrl(this, video.url));
            }
            if (video0 == null) {
                Toast.makeText(this, R.string.video_poster_picker_error, Toast.LENGTH_SHORT).show();
                return;
            }
            accountPosterPickMode = 2;
            Intent i = new Intent(this, VideoPosterPickerActivity.class);
            i.putExtra("extra_video_uri", video0.toString());
            posterPickerLauncher.launch(i);
        });
        cancel.setOnClickListener(v -> dlg.dismiss());
        upload.setOnClickListener(v -> {
            String token = SessionPrefs.getToken(this);
            // The channel is read at click time, so it is whichever channel is selected when
            // saving.
            String channelId = selectedChannelId;
            // Nothing is sent without a token, a video id and a selected channel; the click is
            // ignored.
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(video.id) || TextUtils.isEmpty(channelId)) return;
            String t = title.getText() != null ? title.getText().toString().trim() : "";
            String dd = desc.getText() != null ? desc.getText().toString().trim() : "";
            byte[] poster = accountEditPosterJpeg;
            Uri fileUri = accountReplaceUri;
            // Fallback file name when the picked replacement has no known name.
            String fn = accountReplaceName != null && !accountReplaceName.isEmpty()
                    ? accountReplaceName : "video.mp4";
            // Disabled to block a second submit; it is re-enabled only on failure, since success
            // dismisses the dialog.
            upload.setEnabled(false);
            // The progress bar appears only when a file is being replaced; a text-only edit shows
            // none.
            if (progress != null && fileUri != null) {
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(0);
            }
            io.execute(() -> {
                try {
                    LansarelApi.VideoChannelDetail updated = LansarelApi.editVideoChannelVideo(
                            this,
                            token,
                            channelId,
                            video.id,
                            fileUri != null ? this : null,
                            fileUri,
                            fn,
                            poster,
                            t,
                            dd,
                            (sent, total) -> runOnUiThread(() -> {
                                if (progress != null) {
                                    // Long math keeps large files from overflowing int. For
                                    // example, sent 30,000,000 of total 60,000,000 gives 100L*sent
                                    // = 3,000,000,000, which is past the int range, and the result
                                    // is 50. An unknown or zero total shows 0, and the result is
                                    // clamped to 0..100.
                                    int pct = total > 0 ? (int) ((100L * sent) / total) : 0;
                                    progress.setProgress(Math.max(0, Math.min(100, pct)));
                                }
                                if (progressText != null) {
                                    progressText.setText(LansarelApi.formatBytesProgress(sent, total));
                                }
                            }));
                    runOnUiThread(() -> {
                        dlg.dismiss();
                        // The server's returned detail refreshes the video list and the channel
                        // fields.
                        applySelectedChannelDetail(updated);
                        Toast.makeText(this, R.string.video_channel_edit_saved, Toast.LENGTH_SHORT).show();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        upload.setEnabled(true);
                        if (progress != null) progress.setVisibility(View.GONE);
                        Toast.makeText(this,
                                e.getMessage() != null ? e.getMessage() : getString(R.string.video_channel_edit_error),
                                Toast.LENGTH_SHORT).show();
                    });
                }
            });
        });
        // Dropping the view references on dismiss stops later progress or picker updates from
        // touching views of a closed dialog.
        dlg.setOnDismissListener(d -> {
            accountPosterPreview = null;
            accountFileNameView = null;
            accountUploadProgress = null;
            accountUploadProgressText = null;
            accountUploadBtn = null;
            accountEditPosterJpeg = null;
            accountReplaceUri = null;
            accountReplaceName = null;
            accountPickingReplace = false;
            // Clear the shared reference only if it still points at this dialog, so a dialog
            // opened later keeps its own reference.
            if (accountUploadDialog == d) accountUploadDialog = null;
        });
        dlg.show();
    }

}
