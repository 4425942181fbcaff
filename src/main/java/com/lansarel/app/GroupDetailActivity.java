/*
 * Shows one locally stored group and lets members with edit rights change its name, comment,
 * avatar, member list and attendance trackers. Group data is read from LansarelGroupsPrefs into
 * activity fields, bound to views, and written back on save or at once after member and tracker
 * changes. Network work runs on one single-thread executor and returns results through
 * runOnUiThread, guarded by the destroyed flag. The member list is first filled with placeholders
 * from the phone list, then enriched with contacts fetched from the server. Attendance groups also
 * get a period summary, computed first from local session history and then from server chat
 * messages.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives the row callbacks of LansarelGroupMemberRowAdapter: profile opening, attendance tracker
 * toggles and member removal.
 */
public final class GroupDetailActivity extends AppCompatActivity implements LansarelGroupMemberRowAdapter.Listener {

    public static final String EXTRA_GROUP_ID = "lansarel_group_id";
    public static final String EXTRA_EDIT_MODE = "lansarel_group_edit_mode";
    public static final String EXTRA_FOCUS_MEMBERS = "lansarel_group_focus_members";

    /**
     * Set first in onDestroy and read by callbacks posted from the io thread, so results that
     * arrive late never touch views. It is volatile because it is written and read on different
     * threads.
     */
    private volatile boolean destroyed;

    /**
     * Request code that lets onActivityResult tell the contact multi-pick result apart from
     * others.
     */
    private static final int REQ_MEMBERS = 7341;

    /**
     * Bundle key for the camera output Uri, so the TakePicture result can still find the file
     * after the activity is recreated.
     */
    private static final String STATE_AVATAR_CAMERA_URI = "lansarel_group_avatar_camera_uri";

    /**
     * Never null after onCreate, because a missing extra is turned into an empty string.
     */
    private String groupId = "";

    /**
     * True while the edit form is shown. applyEditingVisibility resets it to false when the user
     * lacks edit rights, so the intent extra cannot force the form open.
     */
    private boolean editingUi;

    /**
     * Single-thread executor, so contact fetches, uploads and server syncs run one at a time in
     * the order they were submitted.
     */
    private ExecutorService io;

    private ImageView avatarView;

    private TextView subtitleView;

    private TextView founderView;

    private TextView commentRead;

    private EditText nameEdit;

    private EditText commentEdit;

    private CheckBox showAllNestedCb;

    private Button pickAvatarBtn;

    private Button addMembersBtn;

    private Button saveBtn;

    private Button enterEditBtn;

    private Button deleteGroupBtn;

    private LansarelGroupMemberRowAdapter memberAdapter;

    /**
     * Normalized member phones in working order. They are always re-completed with the current
     * user's own phone, and they are sorted only in copies made for display.
     */
    private final ArrayList<String> membersMutable = new ArrayList<>();
    /**
     * Normalized phones whose attendance is tracked. Each toggle, save or member change writes
     * this list to prefs, and it is sent to the server only for attendance groups.
     */
    private final ArrayList<String> attendanceTrackersMutable = new ArrayList<>();

    /**
     * Avatar URL shown now. It is volatile because sync tasks read it on the io thread, and it
     * reaches prefs only through a save or a member change.
     */
    private volatile String avatarUrlCurrent = "";

    /**
     * Content Uri the camera writes into. It is kept in a field, and in saved state, because
     * TakePicture reports only success and not the Uri.
     */
    private Uri avatarCameraUri;
    private ActivityResultLauncher<String> pickAvatarLauncher;
    private ActivityResultLauncher<Uri> takeAvatarPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both launchers are registered before super.onCreate on every creation, so a result that
        // comes back after recreation still reaches a registered callback.
        pickAvatarLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                this::onAvatarUriPicked);
        takeAvatarPicture = registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                success -> {
                    // Only a successful capture with a known target file is treated like a picked
                    // image. A cancelled capture leaves the avatar unchanged.
                    if (Boolean.TRUE.equals(success) && avatarCameraUri != null) {
                        onAvatarUriPicked(avatarCameraUri);
                    }
                });
        super.onCreate(savedInstanceState);
        // Restoring the camera Uri here lets a photo taken while the activity was recreated still
        // be uploaded.
        if (savedInstanceState != null) {
            avatarCameraUri = savedInstanceState.getParcelable(STATE_AVATAR_CAMERA_URI);
        }
        // The executor is created before any bind call below, because several of them submit work
        // to it at once.
        io = Executors.newSingleThreadExecutor();

        setContentView(R.layout.activity_group_detail);

        // A missing intent or extra leaves groupId as an empty string rather than null, so later
        // equals and isEmpty checks need no null guard.
        groupId = getIntent() != null ? getIntent().getStringExtra(EXTRA_GROUP_ID) : "";
        if (groupId == null) {
            groupId = "";
        }
        editingUi = getIntent() != null && getIntent().getBooleanExtra(EXTRA_EDIT_MODE, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        avatarView = findViewById(R.id.group_detail_avatar);
        subtitleView = findViewById(R.id.group_detail_subtitle);
        founderView = findViewById(R.id.group_detail_founder);
        commentRead = findViewById(R.id.group_detail_comment_read);
        nameEdit = findViewById(R.id.group_detail_name_edit);
        commentEdit = findViewById(R.id.group_detail_comment_edit);
        showAllNestedCb = findViewById(R.id.group_detail_show_all_nested);
        pickAvatarBtn = findViewById(R.id.group_detail_pick_avatar);
        addMembersBtn = findViewById(R.id.group_detail_add_members);
        saveBtn = findViewById(R.id.group_detail_save);
        enterEditBtn = findViewById(R.id.group_detail_btn_enter_edit);
        deleteGroupBtn = findViewById(R.id.btn_delete_group);

        RecyclerView rv = findViewById(R.id.recycler_members);
        rv.setLayoutManager(new LinearLayoutManager(this));
        memberAdapter = new LansarelGroupMemberRowAdapter(this);
        rv.setAdapter(memberAdapter);

        // If the id is unknown the activity closes at once. The listeners below are then never
        // attached, and onResume finds no group and returns early.
        LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(this, groupId);
        if (g == null) {
            Toast.makeText(this, R.string.group_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The stored member list is copied and the current user is appended if missing, so the
        // member count in the subtitle includes the user.
        membersMutable.clear();
        membersMutable.addAll(g.memberPhonesNormalized);
        ensureSelfInMembers();
        attendanceTrackersMutable.clear();
        // On first creation the trackers come from AttendanceStampHelper.resolveTrackers. onResume
        // reads the list stored in prefs instead.
        attendanceTrackersMutable.addAll(AttendanceStampHelper.resolveTrackers(
                this, groupId, g.name, membersMutable, g.founderPhoneNormalized));
        avatarUrlCurrent = g.avatarUrl != null ? g.avatarUrl.trim() : "";

        toolbar.setTitle(g.name);
        nameEdit.setText(g.name);
        commentEdit.setText(g.comment != null ? g.comment : "");
        // The nested-subgroups checkbox may be absent from the layout, so every use of it is
        // null-checked. Save treats a missing box as true.
        if (showAllNestedCb != null) {
            showAllNestedCb.setChecked(g.showAllNestedSubgroups);
        }

        // The order matters: the bind calls read membersMutable, attendanceTrackersMutable and
        // avatarUrlCurrent, which were filled just above.
        subtitleView.setText(getString(R.string.group_members_meta_fmt, membersMutable.size()));
        bindCommentRead(g.comment);
        bindFounderLabel(g);
        applyMemberRemoveButtons(g);
        applyAttendanceTrackUi(g);
        bindAttendancePeriodBlock(g);

        View btnOpenChat = findViewById(R.id.btn_open_group_chat);
        // The chat title prefers the current text of the name field over the stored name, so an
        // unsaved rename is already used.
        btnOpenChat.setOnClickListener(v -> {
            Intent ci = new Intent(this, GroupChatActivity.class);
            ci.putExtra("lansarel_gc_group_id", groupId);
            String chatTitle = TextUtils.isEmpty(nameEdit.getText())
                    ? g.name
                    : nameEdit.getText().toString().trim();
            ci.putExtra("lansarel_gc_group_name", chatTitle);
            startActivity(ci);
        });

        // The delete button is visible only when canDeleteGroup allows it. confirmDelete checks
        // the right again on click.
        applyFounderDeleteVisibility(g);

        deleteGroupBtn.setOnClickListener(v -> confirmDelete());

        // With the focus extra, focus is requested in a post so that it runs after the first
        // layout pass, when the heading can take focus.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_FOCUS_MEMBERS, false)) {
            View heading = findViewById(R.id.group_members_heading);
            if (heading != null) {
                heading.post(() -> heading.requestFocus());
            }
        }

        // The avatar tap depends on the mode: in edit mode it opens the image source chooser, in
        // view mode it opens the group chat under the stored name.
        avatarView.setOnClickListener(v -> {
            if (editingUi) {
                showAvatarSourceChooser();
            } else {
                Intent chatCard = new Intent(this, GroupChatActivity.class);
                chatCard.putExtra("lansarel_gc_group_id", groupId);
                chatCard.putExtra("lansarel_gc_group_name", g.name);
                startActivity(chatCard);
            }
        });

        pickAvatarBtn.setOnClickListener(v -> showAvatarSourceChooser());
        addMembersBtn.setOnClickListener(v -> openPickMembers());
        saveBtn.setOnClickListener(v -> savePropertiesThenSync());
        // Entering edit mode only sets the flag. applyEditingVisibility then checks the rights and
        // may turn the flag off again.
        enterEditBtn.setOnClickListener(v -> {
            editingUi = true;
            applyEditingVisibility();
        });

        // The subgroup control may be a container. Its first TextView child gets a sub-subgroup
        // label when the group is already nested at least one level, and the ordinary subgroup
        // label otherwise.
        View btnCreateSubgroupRoot = findViewById(R.id.btn_group_detail_create_subgroup);
        if (btnCreateSubgroupRoot != null) {
            if (btnCreateSubgroupRoot instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) btnCreateSubgroupRoot;
                for (int ci = 0; ci < vg.getChildCount(); ci++) {
                    View child = vg.getChildAt(ci);
                    if (child instanceof TextView) {
                        int depth = LansarelGroupsPrefs.nestingDepth(this, groupId);
                        ((TextView) child).setText(depth >= 1
                                ? R.string.group_menu_create_subsubgroup
                                : R.string.group_menu_create_subgroup);
                        break;
                    }
                }
            }
            btnCreateSubgroupRoot.setOnClickListener(v -> {
                // canCreateChild is checked again on click, so a tap on a group that is already
                // too deep only shows a toast.
                if (!LansarelGroupsPrefs.canCreateChild(this, groupId)) {
                    Toast.makeText(this, R.string.group_subgroup_too_deep, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent ci = new Intent(this, CreateGroupActivity.class);
                ci.putExtra("lansarel_parent_group_id", groupId);
                // The parent name passed on prefers the edited text, then the stored name, then an
                // empty string.
                ci.putExtra("lansarel_parent_group_name",
                        !TextUtils.isEmpty(nameEdit.getText())
                                ? nameEdit.getText().toString().trim()
                                : (g.name != null ? g.name : ""));
                startActivity(ci);
            });
        }

        // applyEditingVisibility runs after all views are bound, because it sets their visibility
        // and re-applies the adapter's button state.
        loadGroupAvatarThumb();
        applyEditingVisibility();

        // Starts the contact lookup that replaces the placeholder member rows. When it finishes it
        // also re-binds the attendance views.
        bindMembersResolved();
    }

    @Override
    protected void onResume() {
        // This runs after onCreate too, so on first start everything is bound a second time unless
        // the edit form is open.
        super.onResume();
        /** Не подтираем ввод, пока открыта форма редактирования. */
        if (editingUi) {
            return;
        }
        // A group deleted elsewhere meanwhile leaves the screen as it was.
        LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(this, groupId);
        if (g == null) {
            return;
        }
        if (getSupportActionBar() == null) {
            return;
        }
        // Reloads members, trackers and avatar from prefs, because other screens may have changed
        // them while this one was paused.
        membersMutable.clear();
        membersMutable.addAll(g.memberPhonesNormalized);
        ensureSelfInMembers();
        attendanceTrackersMutable.clear();
        // Here the stored tracker list is used. If it is empty, bindAttendancePeriodBlock resolves
        // the trackers again and caches them.
        attendanceTrackersMutable.addAll(LansarelGroupsPrefs.getAttendanceTrackers(this, groupId));
        avatarUrlCurrent = g.avatarUrl != null ? g.avatarUrl.trim() : "";
        getSupportActionBar().setTitle(g.name);
        nameEdit.setText(g.name);
        commentEdit.setText(g.comment != null ? g.comment : "");
        subtitleView.setText(getString(R.string.group_members_meta_fmt, membersMutable.size()));
        bindCommentRead(g.comment);
        bindFounderLabel(g);
        applyMemberRemoveButtons(g);
        applyAttendanceTrackUi(g);
        bindAttendancePeriodBlock(g);
        loadGroupAvatarThumb();
        bindMembersResolved();
        applyFounderDeleteVisibility(g);
    }

    /**
     * Sets the founder line in two steps: a phone label at once, then, for founders other than the
     * user, a contact name from a background fetch.
     */
    private void bindFounderLabel(LansarelGroupsPrefs.LocalGroup g) {
        if (founderView == null) {
            return;
        }
        // A group without a recorded founder shows a fixed "unknown" text and starts no fetch.
        if (g == null || TextUtils.isEmpty(g.founderPhoneNormalized)) {
            founderView.setText(R.string.group_founder_unknown);
            return;
        }
        String fp = g.founderPhoneNormalized;
        // The full phone is shown only when the user is an admin and the display setting allows
        // it. Otherwise the masked form from PhonePrivacy.maskTailThree is used.
        boolean full = SessionPrefs.isAdmin(this) && DisplayPrefs.showFullPhonesInContactList(this);
        String fullLabel = full ? fp : PhonePrivacy.maskTailThree(fp);
        String self = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
        // When the founder is the current user, a fixed suffix is appended and no network lookup
        // is made.
        if (fp.equals(self)) {
            founderView.setText(getString(R.string.group_founder_label_fmt, fullLabel + " (\u0432\u044b)"));
            return;
        }
        // The phone-only label is shown before the lookup, so it stays in place when there is no
        // token or the fetch fails.
        founderView.setText(getString(R.string.group_founder_label_fmt, fullLabel));
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        final String fpn = fp;
        final String showFull = fullLabel;
        // The fetch runs on the io thread, and the result is applied on the UI thread only while
        // the activity is still alive.
        io.execute(() -> {
            try {
                LansarelApi.ContactsFetchResult cr = LansarelApi.fetchContacts(this, token);
                List<ContactItem> list = cr.contacts != null ? cr.contacts : Collections.emptyList();
                String display = null;
                for (ContactItem ci : list) {
                    if (ci == null || TextUtils.isEmpty(ci.id)) {
                        continue;
                    }
                    // Contacts are matched by normalized phone, so different formats of the same
                    // number still match. The loop stops at the first match.
                    if (fpn.equals(LansarelApi.normalizePhone(ci.id))) {
                        // A contact title equal to the raw id adds no information and is ignored,
                        // so the label stays phone-only.
                        if (!TextUtils.isEmpty(ci.title) && !ci.title.trim().equals(ci.id)) {
                            display = ci.title.trim();
                        }
                        break;
                    }
                }
                // For a matched title "Anna", the line becomes "Anna", a separator, then the phone
                // label. Without a usable title only the phone label is shown.
                final String line = display != null ? (display + " \u00b7 " + showFull) : showFull;
                runOnUiThread(() -> {
                    if (destroyed || !LansarelUi.isActivitySafe(this)) {
                        return;
                    }
                    founderView.setText(getString(R.string.group_founder_label_fmt, line));
                });
            } catch (Exception ignored) {
            }
        });
    }

    private void applyMemberRemoveButtons(LansarelGroupsPrefs.LocalGroup g) {
        // The rights check is passed on to the adapter, and the add-members button is disabled and
        // dimmed to 45% opacity when the user lacks the rights.
        boolean canEdit = LansarelGroupsPrefs.canEditProperties(this, g);
        String founder = g != null ? g.founderPhoneNormalized : "";
        String selfPhone = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
        // The adapter gets both phones, so it can treat the founder's row and the user's own row
        // apart from the others.
        memberAdapter.setFounderAndSelf(founder, selfPhone);
        memberAdapter.setRemoveButtons(true, canEdit);
        if (addMembersBtn != null) {
            addMembersBtn.setEnabled(canEdit);
            addMembersBtn.setAlpha(canEdit ? 1f : 0.45f);
        }
    }

    private void applyAttendanceTrackUi(LansarelGroupsPrefs.LocalGroup g) {
        // Whether a group counts as an attendance group is decided from its title alone, through
        // AttendanceStampHelper.isAttendanceGroupName.
        boolean attendance = AttendanceStampHelper.isAttendanceGroupName(attendanceGroupTitle(g));
        boolean canEdit = LansarelGroupsPrefs.canEditProperties(this, g);
        memberAdapter.setAttendanceTrackUi(attendance, canEdit, attendanceTrackersMutable);
    }

    /**
     * Picks the title in this order: stored group name, then non-blank name field text, then
     * toolbar title, then an empty string. This works even when g is null.
     */
    private String attendanceGroupTitle(LansarelGroupsPrefs.LocalGroup g) {
        if (g != null && !TextUtils.isEmpty(g.name)) {
            return g.name.trim();
        }
        if (nameEdit != null && nameEdit.getText() != null) {
            String t = nameEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(t)) {
                return t;
            }
        }
        if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
            return getSupportActionBar().getTitle().toString().trim();
        }
        return "";
    }

    private void bindAttendancePeriodBlock(LansarelGroupsPrefs.LocalGroup g) {
        // The period view is optional in the layout. Without it the method does nothing.
        TextView periodView = findViewById(R.id.group_detail_attendance_period);
        if (periodView == null) {
            return;
        }
        String title = attendanceGroupTitle(g);
        // Non-attendance groups, and screens without a group id, hide the period block entirely.
        if (!AttendanceStampHelper.isAttendanceGroupName(title) || TextUtils.isEmpty(groupId)) {
            periodView.setVisibility(View.GONE);
            return;
        }
        periodView.setVisibility(View.VISIBLE);
        // Phase one computes work days and hours for the current period from sessions stored on
        // the device, so the block shows figures at once.
        AttendanceWorkPeriod period = AttendanceWorkPeriod.forNow();
        List<String> trackers = new ArrayList<>(attendanceTrackersMutable);
        // An empty tracker list is resolved from the group data and cached back into the field, so
        // later toggles and saves start from it.
        if (trackers.isEmpty() && g != null) {
            trackers.addAll(AttendanceStampHelper.resolveTrackers(
                    this, groupId, title, g.memberPhonesNormalized, g.founderPhoneNormalized));
            attendanceTrackersMutable.clear();
            attendanceTrackersMutable.addAll(trackers);
        }
        // Sessions of all trackers are pooled into one list before counting, so the figures are
        // totals for the group and not per person.
        ArrayList<AttendanceSessionPrefs.SessionRow> localSessions = new ArrayList<>();
        for (String tracker : trackers) {
            localSessions.addAll(AttendanceSessionPrefs.loadSessionHistory(this, groupId, tracker));
        }
        // The two figures are the actual values. The planned values come from the period itself in
        // setAttendancePeriodText.
        int workDays = period.actualWorkDaysInPeriod(localSessions);
        double hours = period.actualHoursInPeriod(localSessions);
        setAttendancePeriodText(periodView, period, workDays, hours);

        // The group id and the tracker list are copied before the background task, so later edits
        // of the fields do not change what it counts.
        String gid = groupId;
        ArrayList<String> trackersCopy = new ArrayList<>(trackers);
        String token = SessionPrefs.getToken(this);
        // Phase two needs a token and a live executor. Without them the local figures stay.
        if (!TextUtils.isEmpty(token) && io != null) {
            io.execute(() -> {
                try {
                    // Up to 500 group messages are fetched, and AttendanceChatAggregator turns
                    // them into sessions for each tracker.
                    List<ChatMessage> rows = LansarelApi.fetchGroupMessages(this, token, gid, null, null, 500);
                    ArrayList<AttendanceSessionPrefs.SessionRow> merged = new ArrayList<>();
                    for (String tr : trackersCopy) {
                        AttendanceChatAggregator.MemberState st = AttendanceChatAggregator.buildMemberState(rows, tr);
                        if (st != null && st.sessions != null) {
                            merged.addAll(st.sessions);
                        }
                    }
                    // The period is computed again when the fetch ends. The server figures replace
                    // the local ones and are not added to them.
                    AttendanceWorkPeriod p = AttendanceWorkPeriod.forNow();
                    int wd = p.actualWorkDaysInPeriod(merged);
                    double h = p.actualHoursInPeriod(merged);
                    this.runOnUiThread(() -> {
                        if (destroyed || !LansarelUi.isActivitySafe(this)) {
                            return;
                        }
                        TextView pv = findViewById(R.id.group_detail_attendance_period);
                        // The text is replaced only if the block is still visible, so a group that
                        // stopped being an attendance group keeps its block hidden.
                        if (pv != null && pv.getVisibility() == View.VISIBLE) {
                            setAttendancePeriodText(pv, p, wd, h);
                        }
                    });
                } catch (Exception ignored) {
                }
            });
        }
    }

    private void setAttendancePeriodText(TextView periodView, AttendanceWorkPeriod period, int workDays, double hours) {
        // The format takes six arguments in this order: period start, period end, planned days,
        // planned hours, actual days, actual hours. Hours are formatted by
        // AttendanceSessionPrefs.formatHours.
        periodView.setText(getString(R.string.attendance_period_props_fmt,
                period.formatStartDateTime(),
                period.formatEndDateTime(),
                period.plannedWorkDays,
                AttendanceSessionPrefs.formatHours(period.plannedHours),
                workDays,
                AttendanceSessionPrefs.formatHours(hours)));
    }

    /**
     * Called on create, on resume and after a refused delete, so the button follows the current
     * rights.
     */
    private void applyFounderDeleteVisibility(LansarelGroupsPrefs.LocalGroup g) {
        if (deleteGroupBtn == null) {
            return;
        }
        boolean canDelete = LansarelGroupsPrefs.canDeleteGroup(this, g);
        deleteGroupBtn.setVisibility(canDelete ? View.VISIBLE : View.GONE);
    }

    private void bindCommentRead(String comment) {
        if (commentRead == null) {
            return;
        }
        // A comment made only of whitespace shows the placeholder, just like a null or empty one.
        if (TextUtils.isEmpty(comment) || comment.trim().isEmpty()) {
            commentRead.setText(R.string.group_comment_empty_placeholder);
        } else {
            commentRead.setText(comment.trim());
        }
    }

    /**
     * Switches between view mode and edit mode, and first makes sure the user may edit.
     */
    private void applyEditingVisibility() {
        boolean ui = editingUi;
        // The group is read again from prefs so the rights check uses current data. A null group
        // is passed on to canEditProperties unchanged.
        LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(this, groupId);
        boolean canProps = LansarelGroupsPrefs.canEditProperties(this, g);
        // Edit mode without edit rights is turned off here, for a flag set by the intent extra and
        // for one set by the enter-edit button alike.
        if (ui && !canProps) {
            editingUi = false;
            ui = false;
        }

        commentRead.setVisibility(ui ? View.GONE : View.VISIBLE);
        nameEdit.setVisibility(ui ? View.VISIBLE : View.GONE);
        commentEdit.setVisibility(ui ? View.VISIBLE : View.GONE);
        if (showAllNestedCb != null) {
            showAllNestedCb.setVisibility(ui ? View.VISIBLE : View.GONE);
        }
        pickAvatarBtn.setVisibility(ui ? View.VISIBLE : View.GONE);
        addMembersBtn.setVisibility(ui ? View.VISIBLE : View.GONE);
        saveBtn.setVisibility(ui ? View.VISIBLE : View.GONE);
        // The enter-edit button appears only in view mode and only for users who could actually
        // edit.
        enterEditBtn.setVisibility(!ui && canProps ? View.VISIBLE : View.GONE);
        View subgroupBtn = findViewById(R.id.btn_group_detail_create_subgroup);
        if (subgroupBtn != null) {
            // Creating a subgroup is offered only in view mode and only while canCreateChild
            // allows another nesting level.
            subgroupBtn.setVisibility(!ui && LansarelGroupsPrefs.canCreateChild(this, groupId)
                    ? View.VISIBLE : View.GONE);
        }
        // The adapter's remove and tracking controls are re-applied, so they match the rights just
        // checked.
        applyMemberRemoveButtons(g);
        applyAttendanceTrackUi(g);

        /** Заголовок тулбара — актуальное имя в режиме просмотра. */
        if (!ui && g != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(g.name);
        }
    }

    /**
     * Appends the current user's normalized phone when it is missing. With no stored phone nothing
     * happens. The phone goes at the end, and existing order is kept.
     */
    private void ensureSelfInMembers() {
        String me = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
        if (TextUtils.isEmpty(me)) {
            return;
        }
        // The contains check keeps the user from being added twice on repeated calls.
        if (!membersMutable.contains(me)) {
            membersMutable.add(me);
        }
    }

    /**
     * Saves the edit form: local prefs first, then the UI switches back to view mode, then a
     * background server sync if there is a token.
     */
    private void savePropertiesThenSync() {
        String newName = nameEdit.getText() != null ? nameEdit.getText().toString().trim() : "";
        // A blank name, or one of only spaces, cancels the whole save with a toast. Nothing is
        // written.
        if (newName.isEmpty()) {
            Toast.makeText(this, R.string.group_need_name, Toast.LENGTH_SHORT).show();
            return;
        }
        ensureSelfInMembers();
        // Duplicates are removed while order is kept, so the count in the subtitle matches the
        // saved list.
        List<String> members = LansarelGroupsPrefs.dedupePreserveOrder(membersMutable);
        String comment = commentEdit.getText() != null ? commentEdit.getText().toString() : "";
        // A missing checkbox counts as checked, so groups whose layout has none save true.
        boolean showAllNested = showAllNestedCb == null || showAllNestedCb.isChecked();

        // Prefs are written first, so the local state is already saved even if the server sync
        // fails later.
        LansarelGroupsPrefs.updateGroup(this, groupId, newName, comment, avatarUrlCurrent, members, showAllNested);
        List<String> trackersForServer = null;
        // Trackers are stored and sent only when the new name marks an attendance group. Otherwise
        // null is passed, and the sync call gets no tracker list.
        if (AttendanceStampHelper.isAttendanceGroupName(newName)) {
            trackersForServer = new ArrayList<>(attendanceTrackersMutable);
            LansarelGroupsPrefs.setAttendanceTrackers(this, groupId, trackersForServer);
        }

        final List<String> syncTrackers = trackersForServer;

        // editingUi is cleared before applyEditingVisibility, so that call switches the views back
        // to view mode.
        Toast.makeText(this, R.string.group_saved_toast, Toast.LENGTH_SHORT).show();
        editingUi = false;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(newName);
        }
        subtitleView.setText(getString(R.string.group_members_meta_fmt, members.size()));
        bindCommentRead(comment);
        loadGroupAvatarThumb();
        applyEditingVisibility();

        // Without a session token the change stays local only, and no warning is shown.
        String token = SessionPrefs.getToken(this);
        if (!TextUtils.isEmpty(token)) {
            final String nameSnap = newName;
            final String commentSnap = comment;
            final boolean showAllNestedSnap = showAllNested;
            io.execute(() -> {
                try {
                    // The avatar is read when the task runs, not when it is queued. An empty URL
                    // is sent as null.
                    String avatarSend = avatarUrlCurrent != null && !avatarUrlCurrent.trim().isEmpty()
                            ? avatarUrlCurrent.trim() : null;
                    // The parent id is read from prefs on the io thread, because the edit form
                    // does not change it.
                    LansarelGroupsPrefs.LocalGroup lg = LansarelGroupsPrefs.findById(this, groupId);
                    LansarelApi.syncGroupOnServer(this, token, groupId, nameSnap, members, commentSnap, avatarSend, false,
                            lg != null ? lg.parentGroupId : null, showAllNestedSnap, syncTrackers);
                } catch (Exception e) {
                    // A failed sync does not undo the local save. It only shows a long toast with
                    // the exception message.
                    runOnUiThread(() -> Toast
                            .makeText(this,
                                    getString(R.string.group_sync_warning,
                                            e.getMessage() != null ? e.getMessage() : ""),
                                    Toast.LENGTH_LONG)
                            .show());
                }
            });
        }
    }

    /**
     * Opens the contact multi-picker with the current members preselected. The result comes back
     * in onActivityResult under REQ_MEMBERS.
     */
    private void openPickMembers() {
        LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(this, groupId);
        // Rights are checked again, because this method also runs from the button, which only
        // disables itself for users without rights.
        if (!LansarelGroupsPrefs.canEditProperties(this, g)) {
            Toast.makeText(this, R.string.group_cannot_edit_members_not_founder, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent it = new Intent(this, ContactsMultiPickActivity.class);
        // Members are joined with commas, for example ["a", "b"] gives "a,b". The picker reads the
        // string from the lansarel_precomma extra.
        StringBuilder pre = new StringBuilder();
        for (String p : membersMutable) {
            if (pre.toString().isEmpty()) {
                pre.append(p);
            } else {
                pre.append(',').append(p);
            }
        }
        it.putExtra("lansarel_precomma", pre.toString());
        it.putExtra("lansarel_pick_title", getString(R.string.group_add_members_btn));
        startActivityForResult(it, REQ_MEMBERS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, a different request or a missing intent leaves the members
        // unchanged.
        if (requestCode == REQ_MEMBERS && resultCode == Activity.RESULT_OK && data != null) {
            Set<String> picked = LansarelFavoritesPrefs.parseCommaPhones(
                    data.getStringExtra("lansarel_result_comma"));
            // The picked set replaces the list completely, so members unticked in the picker are
            // removed. Entries that normalize to empty are dropped.
            membersMutable.clear();
            for (String p : picked) {
                String n = LansarelApi.normalizePhone(p);
                if (!TextUtils.isEmpty(n)) {
                    membersMutable.add(n);
                }
            }
            // The user is added again even if unticked in the picker, so the user can never drop
            // out of their own group this way.
            ensureSelfInMembers();
            subtitleView.setText(getString(R.string.group_members_meta_fmt, membersMutable.size()));
            bindMembersResolved();
            // The new members are saved and synced at once, without waiting for the save button.
            persistMembersNowAndSync();
        }
    }

    /**
     * Returns a sorted copy, so rows show in natural string order while membersMutable keeps its
     * order.
     */
    private List<String> sortedMembersCopy() {
        ArrayList<String> copy = new ArrayList<>(membersMutable);
        Collections.sort(copy);
        return copy;
    }

    /**
     * Fills the member rows. Without a token only placeholders are shown; otherwise contacts are
     * fetched on the io thread and merged in.
     */
    private void bindMembersResolved() {
        String token = SessionPrefs.getToken(this);
        List<String> sorted = sortedMembersCopy();

        // Without a token the rows are bound synchronously and the attendance views are not
        // re-bound.
        if (TextUtils.isEmpty(token)) {
            memberAdapter.replace(contactPlaceholders(sorted, Collections.emptyList()));
            return;
        }

        // The outer catch handles an executor that refuses the task, for example after shutdown,
        // by binding placeholders synchronously.
        try {
            io.execute(() -> {
                try {
                    LansarelApi.ContactsFetchResult cr = LansarelApi.fetchContacts(this, token);
                    List<ContactItem> rows = cr.contacts != null ? cr.contacts : Collections.emptyList();
                    // The overlay is built on the io thread, and only the adapter update is posted
                    // to the UI thread.
                    List<ContactItem> overlay = contactPlaceholders(sorted, rows);
                    runOnUiThread(() -> {
                        // After the rows change, the tracker UI and the period block are re-bound.
                        // The period block starts another message fetch when there is a token.
                        if (destroyed || !LansarelUi.isActivitySafe(GroupDetailActivity.this)) {
                            return;
                        }
                        memberAdapter.replace(overlay);
                        LansarelGroupsPrefs.LocalGroup lg = LansarelGroupsPrefs.findById(this, groupId);
                        applyAttendanceTrackUi(lg);
                        bindAttendancePeriodBlock(lg);
                    });
                } catch (Exception e) {
                    // A failed fetch still shows one row per member, without contact names.
                    runOnUiThread(() -> {
                        if (!LansarelUi.isActivitySafe(GroupDetailActivity.this)) {
                            return;
                        }
                        memberAdapter.replace(contactPlaceholders(sorted, Collections.emptyList()));
                        LansarelGroupsPrefs.LocalGroup lg = LansarelGroupsPrefs.findById(this, groupId);
                        applyAttendanceTrackUi(lg);
                        bindAttendancePeriodBlock(lg);
                    });
                }
            });
        } catch (Throwable t) {
            // Runs on the calling thread, so this path gives the same result as the error path of
            // the background task.
            memberAdapter.replace(contactPlaceholders(sorted, Collections.emptyList()));
            LansarelGroupsPrefs.LocalGroup lg = LansarelGroupsPrefs.findById(this, groupId);
            applyAttendanceTrackUi(lg);
            bindAttendancePeriodBlock(lg);
        }
    }

    /**
     * Returns exactly one row per phone, in the order given. Contacts are looked up by normalized
     * id; if two contacts normalize to the same phone, the later one wins.
     */
    private List<ContactItem> contactPlaceholders(List<String> phonesSorted,
            List<ContactItem> contacts) {
        Map<String, ContactItem> lookup = new HashMap<>();
        for (ContactItem ci : contacts) {
            lookup.put(LansarelApi.normalizePhone(ci.id), ci);
        }
        // The user's own phone is normalized once, to pick out the user's row in the loop.
        String self = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
        List<ContactItem> out = new ArrayList<>();
        for (String phone : phonesSorted) {
            String norm = LansarelApi.normalizePhone(phone);
            ContactItem c = lookup.get(norm);
            // A server contact is used, and for the user's own row its weak parts are filled from
            // the local profile.
            if (c != null) {
                out.add(enrichSelfMember(c, self));
                continue;
            }
            // The user is not always in the contact list, so the user's row is built from the
            // profile instead.
            if (!TextUtils.isEmpty(self) && self.equals(norm)) {
                out.add(buildSelfMemberItem(norm));
                continue;
            }
            // Unknown phones get a masked title, fixed initials, a colour derived from the phone,
            // no unread count, no avatar and an offline state.
            String masked = PhonePrivacy.maskTailThree(norm);
            out.add(new ContactItem(norm, masked, "\u2026",
                    LansarelApi.colorForPhone(norm != null ? norm : ""), 0, "", false));
        }
        return out;
    }

    /** Строка для своего номера из ника и аватарки профиля. */
    private ContactItem buildSelfMemberItem(String selfPhone) {
        // Title falls back to the masked phone when there is no profile nickname.
        String nick = ProfileDisplayNamePrefs.get(this);
        String title = !TextUtils.isEmpty(nick) ? nick.trim()
                : PhonePrivacy.maskTailThree(selfPhone);
        // A server avatar URL is preferred. Otherwise the local avatar Uri string is used, and
        // with neither the avatar stays empty.
        String avatar = AvatarPrefs.getServerAvatarUrl(this);
        if (TextUtils.isEmpty(avatar)) {
            Uri u = AvatarPrefs.getUri(this);
            if (u != null) {
                avatar = u.toString();
            }
        }
        String initials;
        // Initials are the first two characters of the nickname in upper case: "anna" gives "AN"
        // and "a" gives "A". Without a nickname a fixed one-character string is used.
        if (!TextUtils.isEmpty(nick)) {
            String tn = nick.trim();
            initials = tn.length() >= 2 ? tn.substring(0, 2).toUpperCase() : tn.toUpperCase();
        } else {
            initials = "\u042f";
        }
        return new ContactItem(selfPhone, title, initials,
                LansarelApi.colorForPhone(selfPhone), 0, avatar, true);
    }

    /** Своя строка без нормального имени или аватарки дополняется данными профиля. */
    private ContactItem enrichSelfMember(ContactItem c, String selfPhone) {
        // Rows of other people, or any row when the user's phone is unknown, pass through
        // unchanged.
        if (c == null || TextUtils.isEmpty(selfPhone)) {
            return c;
        }
        if (!selfPhone.equals(LansarelApi.normalizePhone(c.id))) {
            return c;
        }
        String trApi = c.title != null ? c.title.trim() : "";
        String avaSrv = c.avatarUrl != null ? c.avatarUrl.trim() : "";
        // A title is weak when it is empty, equals the placeholder initials text, or equals the
        // raw or masked phone. In those cases it carries no real name.
        boolean weakTitle = TextUtils.isEmpty(trApi) || "\u2026".equals(trApi)
                || trApi.equals(c.id)
                || trApi.equals(PhonePrivacy.maskTailThree(c.id));
        boolean weakAvatar = TextUtils.isEmpty(avaSrv);
        // When the server row already has a real title and an avatar, it is returned as it is.
        if (!weakTitle && !weakAvatar) {
            return c;
        }
        // Only the weak parts are taken from the profile. For example, a row with a real title and
        // no avatar keeps its title and gets the profile avatar.
        ContactItem self = buildSelfMemberItem(selfPhone);
        String outTitle = weakTitle ? self.title : trApi;
        String outAva = weakAvatar ? self.avatarUrl : avaSrv;
        // Initials always come from the profile. The server colour is kept unless it is 0, and the
        // row is online if either source says so.
        return new ContactItem(c.id, outTitle, self.initials,
                c.colorArgb != 0 ? c.colorArgb : self.colorArgb,
                c.unreadCount, outAva, c.online || self.online);
    }

    /**
     * The item index picks the source: 0 is the camera, 1 the gallery limited to image types, 2
     * the clipboard. All three feed onAvatarUriPicked.
     */
    private void showAvatarSourceChooser() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.group_avatar_source_title)
                .setItems(new CharSequence[] {
                                getString(R.string.group_avatar_from_camera),
                                getString(R.string.group_avatar_from_gallery),
                                getString(R.string.group_avatar_from_clipboard)
                        },
                        (dialog, which) -> {
                            // A clipboard without an image shows a toast and uploads nothing.
                            if (which == 0) {
                                startAvatarCamera();
                            } else if (which == 1) {
                                if (pickAvatarLauncher != null) {
                                    pickAvatarLauncher.launch("image/*");
                                }
                            } else if (which == 2) {
                                Uri clip = GroupAvatarPickHelper.uriFromClipboardImage(this);
                                if (clip == null) {
                                    Toast.makeText(this,
                                            R.string.group_avatar_clipboard_empty,
                                            Toast.LENGTH_SHORT).show();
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
            // Each capture gets a new, time-stamped file in the cache directory, so a photo never
            // overwrites an earlier one.
            File dir = new File(getCacheDir(), "group_avatar_cam_" + System.currentTimeMillis() + ".jpg");
            // The authority is the package name plus ".fileprovider". It has to match a provider
            // declared in the app manifest that covers the cache directory, or getUriForFile
            // throws.
            avatarCameraUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", dir);
            // The Uri is stored before launch, so the result callback and onSaveInstanceState can
            // both see it.
            takeAvatarPicture.launch(avatarCameraUri);
        } catch (Exception e) {
            // Any failure while preparing the capture shows the exception message, or a fixed
            // fallback word when there is none.
            Toast.makeText(this,
                    e.getMessage() != null ? e.getMessage() : "camera",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uploads the chosen image and makes its URL the current avatar. Prefs and the server get it
     * only on the next save or member change.
     */
    private void onAvatarUriPicked(@Nullable Uri pick) {
        if (pick == null) {
            return;
        }
        // The upload needs a session token. Without one the user is asked to log in and nothing is
        // uploaded.
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, R.string.group_avatar_upload_working, Toast.LENGTH_SHORT).show();
        io.execute(() -> {
            try {
                // The MIME type comes from the content resolver and defaults to JPEG. The upload
                // always uses a fixed file name.
                String mime = getContentResolver().getType(pick);
                String url = LansarelApi.uploadMediaFromUri(this, token, pick, "group_avatar.jpg",
                        mime != null ? mime : "image/jpeg");
                // The URL is set on the UI thread, so the thumbnail and later syncs see it
                // together. A null URL clears the avatar.
                runOnUiThread(() -> {
                    avatarUrlCurrent = url != null ? url.trim() : "";
                    loadGroupAvatarThumb();
                    Toast.makeText(this, R.string.group_avatar_upload_done, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Does nothing after destruction or without an avatar view, so late callbacks cannot start
     * image loads on a dead activity.
     */
    private void loadGroupAvatarThumb() {
        if (destroyed || !LansarelUi.isActivitySafe(GroupDetailActivity.this)
                || avatarView == null) {
            return;
        }
        // With no URL, any running Glide request on the view is cleared first, so a late load
        // cannot overwrite the default icon.
        String u = avatarUrlCurrent != null ? avatarUrlCurrent.trim() : "";
        if (u.isEmpty()) {
            Glide.with((Context) GroupDetailActivity.this).clear(avatarView);
            avatarView.setImageResource(android.R.drawable.sym_def_app_icon);
            return;
        }
        // A relative server path is made absolute, then a preview size of at most 512 is asked
        // for, which keeps the download small.
        String abs = LansarelApi.absoluteUrl(this, u);
        String loadSpec = LansarelApi.mediaUrlWithServerPreviewMax(abs, 512);
        try {
            // RGB_565 uses two bytes per pixel instead of four. With the 512 by 512 limit and a
            // circular crop, this keeps thumbnail memory low, and errors or null sources show the
            // default icon.
            Glide.with((Context) GroupDetailActivity.this)
                    .load(loadSpec)
                    .apply(new RequestOptions()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .override(512, 512)
                            .dontAnimate()
                            .circleCrop()
                            .error(android.R.drawable.sym_def_app_icon))
                    .fallback(android.R.drawable.sym_def_app_icon)
                    .into(avatarView);
        } catch (Throwable ignored) {
            // Any throw while starting the load leaves the default icon in place.
            avatarView.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }

    /**
     * Rights are checked again on click. When deletion is refused, the button is hidden so it
     * matches the current rights.
     */
    private void confirmDelete() {
        LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(this, groupId);
        if (!LansarelGroupsPrefs.canDeleteGroup(this, g)) {
            Toast.makeText(this, R.string.group_delete_founders_only, Toast.LENGTH_LONG).show();
            applyFounderDeleteVisibility(g);
            return;
        }
        // The confirmation flow gets finish as its callback, so the screen closes only after a
        // confirmed delete.
        LansarelGroupActionsMenu.confirmDeleteTriple(this, g, this::finish);
    }

    /**
     * A tap on a member row opens that contact's profile dialog. Null rows are ignored.
     */
    @Override
    public void onMemberClick(ContactItem item) {
        if (item == null) {
            return;
        }
        ContactProfileDialog.show(this, item);
    }

    /**
     * Adds or removes the normalized phone, stores the list at once and, for attendance groups
     * with a token, pushes the new list to the server.
     */
    @Override
    public void onAttendanceTrackToggle(ContactItem item, boolean checked) {
        // A row without a usable phone is ignored, so no empty entry is ever stored.
        String phone = LansarelApi.normalizePhone(item != null ? item.id : null);
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        // Adding checks for an existing entry, so toggling twice never stores a phone twice.
        if (checked) {
            if (!attendanceTrackersMutable.contains(phone)) {
                attendanceTrackersMutable.add(phone);
            }
        } else {
            attendanceTrackersMutable.remove(phone);
        }
        // Stored in prefs before the sync, so the change stays on the device even if the server
        // rejects it.
        LansarelGroupsPrefs.setAttendanceTrackers(this, groupId, attendanceTrackersMutable);
        LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(this, groupId);
        // The check uses the stored name, not the edited text, so an unsaved rename does not
        // decide whether trackers are synced.
        if (g != null && AttendanceStampHelper.isAttendanceGroupName(g.name)) {
            String token = SessionPrefs.getToken(this);
            if (!TextUtils.isEmpty(token) && io != null) {
                List<String> trackers = new ArrayList<>(attendanceTrackersMutable);
                final String nameSnap = g.name;
                // Name, members and the other fields come from the stored group, not from the edit
                // form, so unsaved edits are not sent.
                final List<String> members = new ArrayList<>(g.memberPhonesNormalized);
                io.execute(() -> {
                    try {
                        // An empty stored avatar is sent as null, just like in the other sync
                        // calls.
                        String avatarSend = TextUtils.isEmpty(g.avatarUrl) ? null : g.avatarUrl;
                        LansarelApi.syncGroupOnServer(this, token, groupId, nameSnap, members, g.comment,
                                avatarSend, false, g.parentGroupId, g.showAllNestedSubgroups, trackers);
                    } catch (Exception e) {
                        runOnUiThread(() -> Toast.makeText(this,
                                getString(R.string.group_sync_warning,
                                        e.getMessage() != null ? e.getMessage() : ""),
                                Toast.LENGTH_LONG).show());
                    }
                });
            }
        }
        // The period block is re-counted, because the set of tracked people determines its totals.
        bindAttendancePeriodBlock(g);
    }

    /**
     * Removes a member and saves the change at once. Users without edit rights, and attempts to
     * remove oneself, are refused with a toast.
     */
    @Override
    public void onMemberRemoveClick(ContactItem item) {
        LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(this, groupId);
        if (!LansarelGroupsPrefs.canEditProperties(this, g)) {
            Toast.makeText(this, R.string.group_cannot_remove_not_founder, Toast.LENGTH_SHORT).show();
            return;
        }
        // The user's own row cannot be removed, matching ensureSelfInMembers, which always adds it
        // back.
        String self = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
        String cand = LansarelApi.normalizePhone(item != null ? item.id : null);
        if (!TextUtils.isEmpty(self) && self.equals(cand)) {
            Toast.makeText(this, R.string.group_cannot_remove_self, Toast.LENGTH_SHORT).show();
            return;
        }
        // Empty phones and phones that are not members end the method without saving.
        if (TextUtils.isEmpty(cand)) {
            return;
        }
        if (!membersMutable.remove(cand)) {
            return;
        }
        // A removed member stops being tracked too, so the tracker list holds no phone from
        // outside the group.
        attendanceTrackersMutable.remove(cand);
        subtitleView.setText(getString(R.string.group_members_meta_fmt, membersMutable.size()));
        bindMembersResolved();
        applyAttendanceTrackUi(LansarelGroupsPrefs.findById(this, groupId));
        // The change is saved and synced at once, like a picker result.
        persistMembersNowAndSync();
    }

    /** Сразу в prefs + meta на сервере (без нажатия «Сохранить»). */
    private void persistMembersNowAndSync() {
        // A group deleted meanwhile makes this a no-op.
        LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(this, groupId);
        if (g == null) {
            return;
        }
        // The name and comment come from the edit fields only while the form is open; otherwise
        // the stored values are used. A blank edited name falls back to the stored one.
        String nm = editingUi && nameEdit.getText() != null
                ? nameEdit.getText().toString().trim()
                : g.name;
        if (TextUtils.isEmpty(nm)) {
            nm = g.name;
        }
        String cmt = editingUi && commentEdit.getText() != null
                ? commentEdit.getText().toString()
                : (g.comment != null ? g.comment : "");
        List<String> members = LansarelGroupsPrefs.dedupePreserveOrder(membersMutable);
        // This updateGroup call takes no nested-subgroups flag, unlike the save path.
        LansarelGroupsPrefs.updateGroup(this, groupId, nm, cmt, avatarUrlCurrent, members);
        List<String> trackersForServer = null;
        // Like save, trackers are stored and sent only when the chosen name marks an attendance
        // group.
        if (AttendanceStampHelper.isAttendanceGroupName(nm)) {
            trackersForServer = new ArrayList<>(attendanceTrackersMutable);
            LansarelGroupsPrefs.setAttendanceTrackers(this, groupId, trackersForServer);
        }
        final List<String> syncTrackers = trackersForServer;
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        // The member list is copied for the background task, so later edits of membersMutable do
        // not change what is sent.
        final List<String> memSnap = new ArrayList<>(members);
        final String nameSnap = nm;
        final String commentSnap = cmt;
        io.execute(() -> {
            try {
                String avatarSend = avatarUrlCurrent != null && !avatarUrlCurrent.trim().isEmpty()
                        ? avatarUrlCurrent.trim() : null;
                LansarelGroupsPrefs.LocalGroup lg = LansarelGroupsPrefs.findById(this, groupId);
                // Parent id and nested flag are read from prefs when the task runs. If the group
                // has disappeared by then, both are sent as null.
                LansarelApi.syncGroupOnServer(this, token, groupId, nameSnap, memSnap, commentSnap,
                        avatarSend, false,
                        lg != null ? lg.parentGroupId : null,
                        lg != null ? lg.showAllNestedSubgroups : null,
                        syncTrackers);
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.group_sync_warning,
                                e.getMessage() != null ? e.getMessage() : ""),
                        Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Only a pending camera Uri needs saving. Everything else is reloaded from prefs on
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no camera launch, no key is written, and onCreate then leaves avatarCameraUri null.
        if (avatarCameraUri != null) {
            outState.putParcelable(STATE_AVATAR_CAMERA_URI, avatarCameraUri);
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set before shutdown, so every UI callback posted by still-running tasks sees
        // it and returns.
        destroyed = true;
        if (io != null) {
            // shutdown lets queued tasks finish but accepts no new ones, so pending syncs still
            // reach the server.
            io.shutdown();
        }
        super.onDestroy();
    }
}
