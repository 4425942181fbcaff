/*
 * Creates a new chat group, or a subgroup under an existing group or under a single contact, then
 * opens its chat. onCreate reads the parent extras and seeds the member list, the default name and
 * the inherited avatar from them. The member picker and the avatar sources (camera, gallery,
 * clipboard) change two pieces of state: selectedMembersNorm and pendingAvatarUrl. Avatar images
 * are uploaded on the single-thread io executor, and the resulting URL is applied on the UI
 * thread. Save stores the group locally, adds the avatar and attendance trackers, syncs to the
 * server on a separate thread, and finishes.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CreateGroupActivity extends AppCompatActivity {

    /**
     * Request code for the member picker; onActivityResult ignores any result that does not carry
     * it.
     */
    private static final int REQ_MEMBERS = 7312;

    /**
     * Bundle key that keeps the camera output URI across activity recreation, so the TakePicture
     * result can still find its file.
     */
    private static final String STATE_AVATAR_CAMERA_URI = "lansarel_avatar_camera_uri";

    public static final String EXTRA_PARENT_PEER_PHONE = "lansarel_parent_peer_phone";

    public static final String EXTRA_PARENT_GROUP_ID = "lansarel_parent_group_id";

    public static final String EXTRA_PARENT_GROUP_NAME = "lansarel_parent_group_name";

    /**
     * Normalized phones of the chosen members. The current user may or may not be in the list; the
     * save handler and bindMembersCount both add the user when absent.
     */
    private final ArrayList<String> selectedMembersNorm = new ArrayList<>();
    private TextView membersCountTv;

    private ImageView avatarView;
    private Button pickAvatarBtn;
    /**
     * Server URL of the avatar, taken from an upload or inherited from the parent group; empty
     * means no avatar.
     */
    private String pendingAvatarUrl = "";

    private ActivityResultLauncher<String> pickAvatarLauncher;
    private ActivityResultLauncher<Uri> takeAvatarPicture;
    private Uri avatarCameraUri;

    /**
     * One worker thread, so avatar uploads run one at a time in the order they were picked; it is
     * shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the upload task reads it from the worker thread to decide whether to touch
     * the UI.
     */
    private volatile boolean destroyed;

    private String parentGroupId = "";
    private String parentPeerPhone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both launchers are registered before super.onCreate, because registration has to happen
        // before the activity reaches STARTED.
        pickAvatarLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onAvatarUriPicked);
        takeAvatarPicture =
                registerForActivityResult(
                        new ActivityResultContracts.TakePicture(),
                        ok -> {
                            // A null or false result means the user cancelled or the camera
                            // failed, so the file at avatarCameraUri is not uploaded.
                            if (!Boolean.TRUE.equals(ok)) {
                                return;
                            }
                            // The URI is set by startAvatarCamera and restored from the saved
                            // state when the activity is recreated.
                            if (avatarCameraUri != null) {
                                onAvatarUriPicked(avatarCameraUri);
                            }
                        });
        // Restored here, before any result delivery, so the TakePicture callback sees the URI even
        // after process or configuration recreation.
        if (savedInstanceState != null) {
            avatarCameraUri = savedInstanceState.getParcelable(STATE_AVATAR_CAMERA_URI);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        parentGroupId = getIntent() != null ? getIntent().getStringExtra(EXTRA_PARENT_GROUP_ID) : null;
        parentGroupId = parentGroupId != null ? parentGroupId.trim() : "";
        parentPeerPhone = getIntent() != null ? getIntent().getStringExtra(EXTRA_PARENT_PEER_PHONE) : null;
        // Trimming happens before normalization; a null from normalizePhone is turned into an
        // empty string so later isEmpty checks stay uniform.
        parentPeerPhone = LansarelApi.normalizePhone(parentPeerPhone != null ? parentPeerPhone.trim() : "");
        if (parentPeerPhone == null) {
            parentPeerPhone = "";
        }

        // A parent group that cannot take another level closes the screen at once, before any UI
        // is set up.
        if (!TextUtils.isEmpty(parentGroupId) && !LansarelGroupsPrefs.canCreateChild(this, parentGroupId)) {
            Toast.makeText(this, R.string.group_subgroup_too_deep, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Depth is -1 for a plain top-level group, 0 for a subgroup under a contact, and otherwise
        // the parent group's nesting depth. For example, a parent at depth 1 gives the
        // sub-subgroup title and button text.
        int depth =
                !TextUtils.isEmpty(parentGroupId)
                        ? LansarelGroupsPrefs.nestingDepth(this, parentGroupId)
                        : (!TextUtils.isEmpty(parentPeerPhone) ? 0 : -1);
        if ((!TextUtils.isEmpty(parentGroupId) || !TextUtils.isEmpty(parentPeerPhone))
                && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(depth >= 1
                    ? R.string.group_create_subsubgroup_title
                    : R.string.group_create_subgroup_title);
        }

        // When there is a parent group, its members are copied. Under a contact, the members are
        // the current user plus that contact. Otherwise the selection starts empty.
        LansarelGroupsPrefs.LocalGroup parentCopy =
                !TextUtils.isEmpty(parentGroupId)
                        ? LansarelGroupsPrefs.findById(this, parentGroupId)
                        : null;
        if (parentCopy != null && parentCopy.memberPhonesNormalized != null) {
            selectedMembersNorm.clear();
            selectedMembersNorm.addAll(parentCopy.memberPhonesNormalized);
        } else if (!TextUtils.isEmpty(parentPeerPhone)) {
            selectedMembersNorm.clear();
            String selfNorm = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
            if (!TextUtils.isEmpty(selfNorm)) {
                selectedMembersNorm.add(selfNorm);
            }
            // Guards against adding the peer twice when the peer's phone equals the user's own
            // normalized phone.
            if (!selectedMembersNorm.contains(parentPeerPhone)) {
                selectedMembersNorm.add(parentPeerPhone);
            }
        }
        if (!TextUtils.isEmpty(parentGroupId)
                && parentCopy != null) {
            // A subgroup inherits the parent group's avatar URL unless that URL is blank.
            String parentAv = parentCopy.avatarUrl != null ? parentCopy.avatarUrl.trim() : "";
            if (!parentAv.isEmpty()) {
                pendingAvatarUrl = parentAv;
            }
        }

        EditText nameEt = findViewById(R.id.edit_group_name);
        if (nameEt != null
                && (!TextUtils.isEmpty(parentGroupId) || !TextUtils.isEmpty(parentPeerPhone))) {
            // Subgroups get a default name made of the year, the month and the day, separated by
            // spaces and zero-padded. Calendar.MONTH is zero-based, hence the +1; Locale.US keeps
            // the digits ASCII.
            Calendar cal = Calendar.getInstance();
            nameEt.setText(
                    String.format(
                            Locale.US,
                            "%d %02d %02d",
                            cal.get(Calendar.YEAR),
                            cal.get(Calendar.MONTH) + 1,
                            cal.get(Calendar.DAY_OF_MONTH)));
            // Puts the cursor after the prefilled name so the user can append to it.
            nameEt.setSelection(nameEt.getText() != null ? nameEt.getText().length() : 0);
        }

        CheckBox cbShowAllNested = findViewById(R.id.check_show_all_nested);
        if (cbShowAllNested != null) {
            // The nesting option starts checked; the save handler also treats a missing checkbox
            // as checked.
            cbShowAllNested.setChecked(true);
        }

        membersCountTv = findViewById(R.id.text_members_count);
        avatarView = findViewById(R.id.create_group_avatar);
        pickAvatarBtn = findViewById(R.id.btn_create_group_avatar);
        if (pickAvatarBtn != null) {
            if (depth >= 1) {
                pickAvatarBtn.setText(R.string.group_create_pick_avatar_subsubgroup);
            } else if (depth == 0) {
                pickAvatarBtn.setText(R.string.group_create_pick_avatar_subgroup);
            } else {
                pickAvatarBtn.setText(R.string.group_create_pick_avatar);
            }
        }
        if (avatarView != null) {
            avatarView.setOnClickListener(v -> showAvatarSourceChooser());
        }
        if (pickAvatarBtn != null) {
            pickAvatarBtn.setOnClickListener(v -> showAvatarSourceChooser());
        }
        // Shows the inherited avatar right away, or the default icon when pendingAvatarUrl is
        // empty.
        loadAvatarThumb();

        findViewById(R.id.btn_pick_members)
                .setOnClickListener(
                        v -> {
                            // Joins the current selection into a comma list so the picker opens
                            // with those contacts already marked.
                            StringBuilder csv = new StringBuilder();
                            for (String p : selectedMembersNorm) {
                                if (csv.length() > 0) csv.append(',');
                                csv.append(p);
                            }
                            Intent it = new Intent(this, ContactsMultiPickActivity.class);
                            it.putExtra("lansarel_precomma", csv.toString());
                            it.putExtra("lansarel_pick_title", getString(R.string.group_pick_members));
                            startActivityForResult(it, REQ_MEMBERS);
                        });

        findViewById(R.id.btn_save_group)
                .setOnClickListener(
                        v -> {
                            // An empty or blank name is rejected with a dialog, and focus returns
                            // to the name field.
                            String name = nameEt.getText() != null ? nameEt.getText().toString().trim() : "";
                            if (name.isEmpty()) {
                                showProblem(R.string.group_need_name);
                                nameEt.requestFocus();
                                return;
                            }
                            // Works on a copy and inserts the user at index 0 when absent, so
                            // selectedMembersNorm itself is not changed by saving.
                            ArrayList<String> members = new ArrayList<>(selectedMembersNorm);
                            String selfNorm = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
                            if (!TextUtils.isEmpty(selfNorm) && !members.contains(selfNorm)) {
                                members.add(0, selfNorm);
                            }
                            // The list can only be empty here when no members were chosen and no
                            // own phone is stored in the session.
                            if (members.isEmpty()) {
                                showProblem(R.string.group_need_self);
                                return;
                            }
                            boolean canNestChild =
                                    (cbShowAllNested == null) || cbShowAllNested.isChecked();
                            // The peer-based add is used only for a subgroup under a contact with
                            // no parent group; every other case, top-level included, goes through
                            // addGroup with the possibly empty parentGroupId.
                            String createdId =
                                    !TextUtils.isEmpty(parentPeerPhone) && TextUtils.isEmpty(parentGroupId)
                                            ? LansarelGroupsPrefs.addGroupForPeer(
                                                    this, name, members, parentPeerPhone, canNestChild)
                                            : LansarelGroupsPrefs.addGroup(
                                                    this,
                                                    name,
                                                    members,
                                                    parentGroupId,
                                                    canNestChild);
                            // An empty id from either add call is reported as the nesting-too-deep
                            // problem, and the screen stays open.
                            if (TextUtils.isEmpty(createdId)) {
                                showProblem(R.string.group_subgroup_too_deep);
                                return;
                            }
                            // Neither add call takes an avatar, so a non-empty avatar is written
                            // with a follow-up updateGroup on the new id.
                            String avatarNorm = pendingAvatarUrl != null ? pendingAvatarUrl.trim() : "";
                            if (!avatarNorm.isEmpty()) {
                                LansarelGroupsPrefs.updateGroup(
                                        this,
                                        createdId,
                                        name,
                                        "",
                                        avatarNorm,
                                        members,
                                        canNestChild);
                            }
                            ArrayList<String> attendanceTrackers = null;
                            // Groups whose name marks them as attendance groups get default
                            // trackers. These are derived from the chosen members and the user's
                            // phone, and they are stored locally and also sent in the sync.
                            if (AttendanceStampHelper.isAttendanceGroupName(name)) {
                                attendanceTrackers =
                                        AttendanceStampHelper.defaultTrackersOnCreate(
                                                selectedMembersNorm, selfNorm);
                                LansarelGroupsPrefs.setAttendanceTrackers(this, createdId, attendanceTrackers);
                            }

                            Toast.makeText(this, R.string.group_saved_toast, Toast.LENGTH_SHORT).show();

                            // Copies are taken so the sync thread works on fixed values, even if
                            // the fields change after the activity finishes.
                            ArrayList<String> snapMembers = new ArrayList<>(members);
                            String snapParent = parentGroupId;
                            String snapParentPeer = parentPeerPhone;
                            ArrayList<String> snapTrackers =
                                    attendanceTrackers == null ? null : new ArrayList<>(attendanceTrackers);
                            final String finalGroupId = createdId;
                            final String finalGroupName = name;
                            final boolean finalCanNestChild = canNestChild;
                            // A plain thread is used rather than io, because finish() leads to
                            // onDestroy and io.shutdownNow(), which could cancel or interrupt a
                            // queued sync.
                            new Thread(
                                            () -> {
                                                try {
                                                    String tok = SessionPrefs.getToken(this);
                                                    // Without a session token the server sync is skipped
                                                    // silently; the local group created above stays as
                                                    // it is.
                                                    if (!TextUtils.isEmpty(tok)) {
                                                        LansarelApi.syncGroupOnServer(
                                                                this,
                                                                tok,
                                                                finalGroupId,
                                                                finalGroupName,
                                                                snapMembers,
                                                                "",
                                                                TextUtils.isEmpty(avatarNorm) ? null : avatarNorm,
                                                                false,
                                                                snapParent,
                                                                finalCanNestChild,
                                                                snapTrackers,
                                                                snapParentPeer);
                                                    }
                                                } catch (Exception ex) {
                                                    // The application context is used because the
                                                    // activity has usually finished by the time this
                                                    // runs.
                                                    Context appCtx = getApplicationContext();
                                                    String msg =
                                                            ex.getMessage() != null
                                                                    ? ex.getMessage()
                                                                    : "network";
                                                    // Toasts must be shown from the main thread, so the
                                                    // failure message is posted to the main looper.
                                                    new Handler(Looper.getMainLooper())
                                                            .post(
                                                                    () ->
                                                                            Toast.makeText(
                                                                                            appCtx,
                                                                                            appCtx.getString(
                                                                                                    R.string
                                                                                                            .group_create_sync_failed,
                                                                                                    msg),
                                                                                            Toast.LENGTH_LONG)
                                                                                    .show());
                                                }
                                            },
                                            "create-subgroup-sync")
                                    .start();

                            // Opens the new group's chat and finishes, so pressing back does not
                            // return to this form.
                            Intent openGc = new Intent(this, GroupChatActivity.class);
                            openGc.putExtra("lansarel_gc_group_id", createdId);
                            openGc.putExtra("lansarel_gc_group_name", name);
                            startActivity(openGc);
                            finish();
                        });

        bindMembersCount();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending camera URI, which onCreate reads back.
        outState.putParcelable(STATE_AVATAR_CAMERA_URI, avatarCameraUri);
    }

    @Override
    protected void onDestroy() {
        // Set before the executor is shut down, so any upload callback already posted to the UI
        // thread returns without touching views.
        destroyed = true;
        io.shutdownNow();
        super.onDestroy();
    }

    private void showProblem(int messageRes) {
        // A dialog is not shown on a finishing or destroyed activity, since its window is going
        // away.
        if (destroyed || isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_btn_fail_photo)
                .setTitle(R.string.group_create_problem_title)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void showAvatarSourceChooser() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.group_avatar_source_title)
                .setItems(
                        new CharSequence[] {
                            getString(R.string.group_avatar_from_camera),
                            getString(R.string.group_avatar_from_gallery),
                            getString(R.string.group_avatar_from_clipboard)
                        },
                        (dialog, which) -> {
                            // The item index follows the array order: 0 is the camera, 1 is the
                            // gallery, 2 is the clipboard.
                            if (which == 0) {
                                startAvatarCamera();
                            } else if (which == 1) {
                                if (pickAvatarLauncher != null) {
                                    pickAvatarLauncher.launch("image/*");
                                }
                            } else if (which == 2) {
                                // Takes an image URI from the clipboard; null means there is none,
                                // and the user is told so by a toast.
                                Uri clip = GroupAvatarPickHelper.uriFromClipboardImage(this);
                                if (clip == null) {
                                    Toast.makeText(
                                                    this,
                                                    R.string.group_avatar_clipboard_empty,
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                    return;
                                }
                                onAvatarUriPicked(clip);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void startAvatarCamera() {
        try {
            // A timestamped file name in the cache directory gives each shot its own file. The
            // FileProvider authority, package name plus ".fileprovider", has to match the provider
            // declared for this app.
            File f = new File(getCacheDir(), "group_avatar_cam_" + System.currentTimeMillis() + ".jpg");
            avatarCameraUri =
                    FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            takeAvatarPicture.launch(avatarCameraUri);
        } catch (Exception e) {
            Toast.makeText(
                            this,
                            e.getMessage() != null ? e.getMessage() : "camera",
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void onAvatarUriPicked(Uri uri) {
        // Uploading needs a session token; without one, the user is asked to log in and nothing is
        // queued.
        if (uri == null || destroyed) {
            return;
        }
        String tok = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(tok)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, R.string.group_avatar_upload_working, Toast.LENGTH_SHORT).show();
        io.execute(
                () -> {
                    try {
                        // The resolver's MIME type is used when known; otherwise the upload is
                        // labelled image/jpeg.
                        String mime = getContentResolver().getType(uri);
                        String url =
                                LansarelApi.uploadMediaFromUri(
                                        this,
                                        tok,
                                        uri,
                                        "group_avatar.jpg",
                                        mime != null ? mime : "image/jpeg");
                        runOnUiThread(
                                () -> {
                                    // The activity may have closed during the upload, so the
                                    // result is dropped in that case.
                                    if (destroyed || isFinishing()) {
                                        return;
                                    }
                                    // A null URL becomes empty, which loadAvatarThumb renders as
                                    // the default icon.
                                    pendingAvatarUrl = url != null ? url.trim() : "";
                                    loadAvatarThumb();
                                    Toast.makeText(
                                                    this,
                                                    R.string.group_create_avatar_ready,
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                });
                    } catch (Exception e) {
                        runOnUiThread(
                                () -> {
                                    if (destroyed || isFinishing()) {
                                        return;
                                    }
                                    // With no exception message, the "upload working" string is
                                    // reused as the error text.
                                    String msg =
                                            e.getMessage() != null
                                                    ? e.getMessage()
                                                    : getString(R.string.group_avatar_upload_working);
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                });
                    }
                });
    }

    private void loadAvatarThumb() {
        if (destroyed || avatarView == null) {
            return;
        }
        String raw = pendingAvatarUrl != null ? pendingAvatarUrl.trim() : "";
        if (raw.isEmpty()) {
            try {
                // Clears any pending Glide load so a late result cannot replace the default icon
                // set next.
                Glide.with(this).clear(avatarView);
            } catch (Throwable ignored) {
            }
            avatarView.setImageResource(android.R.drawable.sym_def_app_icon);
            return;
        }
        // A relative URL is resolved against the server first, then asked for a server-side
        // preview of at most 512 px.
        String absUrl = LansarelApi.absoluteUrl(this, raw);
        final int avatarPx = 512;
        String previewUrl = LansarelApi.mediaUrlWithServerPreviewMax(absUrl, avatarPx);
        try {
            // The image is decoded to 512×512 in RGB_565, which takes 2 bytes per pixel: 512×512×2
            // = 524288 bytes, half of what ARGB_8888 would need. The image is then circle-cropped,
            // with the default icon shown on error or for a null model.
            Glide.with(this)
                    .load(previewUrl)
                    .apply(
                            new RequestOptions()
                                    .format(DecodeFormat.PREFER_RGB_565)
                                    .override(avatarPx, avatarPx)
                                    .dontAnimate()
                                    .circleCrop()
                                    .error(android.R.drawable.sym_def_app_icon)
                                    .fallback(android.R.drawable.sym_def_app_icon))
                    .into(avatarView);
        } catch (Throwable ignored) {
            avatarView.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing result keeps the current selection.
        if (requestCode != REQ_MEMBERS || resultCode != RESULT_OK || data == null) {
            return;
        }
        String csv = data.getStringExtra("lansarel_result_comma");
        // The picker returns the full selection, so the list is replaced rather than merged.
        selectedMembersNorm.clear();
        selectedMembersNorm.addAll(LansarelFavoritesPrefs.parseCommaPhones(csv));
        bindMembersCount();
    }

    private void bindMembersCount() {
        // An empty selection means the group would contain only the current user.
        if (selectedMembersNorm.isEmpty()) {
            membersCountTv.setText(R.string.group_members_only_you);
        } else {
            String selfNorm = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
            int total = selectedMembersNorm.size();
            // The user is counted even when not chosen. For example, two picked contacts without
            // the user's own phone show a total of 3.
            if (!TextUtils.isEmpty(selfNorm) && !selectedMembersNorm.contains(selfNorm)) {
                total++;
            }
            membersCountTv.setText(getString(R.string.group_members_count_fmt, total));
        }
    }
}
