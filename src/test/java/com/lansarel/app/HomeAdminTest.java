package com.lansarel.app;

import static com.lansarel.app.HomeStartTest.account;
import static com.lansarel.app.HomeStartTest.launch;
import static com.lansarel.app.HomeStartTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lansarel.stubs.LansarelStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The admin entries of the hub: connection test with the manual server choice, server storage statistics. */
@RunWith(RobolectricTestRunner.class)
public class HomeAdminTest {

    private LansarelStubServer server;
    private Context ctx;
    private LansarelApi.AuthResult admin;
    private LansarelApi.AuthResult peer;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        admin = account(ctx, "+79120000001", "Админ");
        peer = account(ctx, "+79120003344", "Борис");
        LansarelApi.uploadMedia(ctx, peer.token, new byte[5000], "smeta.pdf", "application/pdf");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** The hub as the home screen opens it, then the screen the given hub button starts. */
    private Activity fromHub(int button) throws Exception {
        Activity main = launch(ctx);
        main.findViewById(R.id.btn_play_games).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        Activity hub = Robolectric.buildActivity(GamesHubActivity.class, i).setup().get();
        hub.findViewById(button).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
    }

    @Test
    public void connectionTestPingsAndSwitchesServerByHand() throws Exception {
        SessionPrefs.save(ctx, admin.token, admin.phone, admin.role);
        Activity ct = fromHub(R.id.btn_games_connection_test);
        TextView active = ct.findViewById(R.id.tv_current_active_base);
        String auto = LansarelApi.workingBase(ctx);
        assertTrue(active.getText().toString().contains(auto));
        ct.findViewById(R.id.cb_manual_select).performClick();
        ct.findViewById(R.id.rb_external).performClick();
        assertEquals(LansarelApi.backupApiBase(ctx), LansarelApi.workingBase(ctx));
        assertTrue(active.getText().toString().contains(LansarelApi.backupApiBase(ctx)));
        ct.findViewById(R.id.cb_auto_select).performClick();
        assertEquals(auto, LansarelApi.workingBase(ctx));

        ct.findViewById(R.id.btn_toggle_primary).performClick();
        TextView log = ct.findViewById(R.id.tv_log_primary);
        // The start line, then one line per ping of the primary base (answered or not).
        waitUntil(() -> log.getText().toString().split("\n").length >= 2);
        assertTrue(log.getText().toString().contains(LansarelApi.primaryApiBase(ctx)) || log.getText().toString().contains("Exception"));
    }

    @Test
    public void storageStatsListBiggestFirstAndOpenDetail() throws Exception {
        SessionPrefs.save(ctx, admin.token, admin.phone, admin.role);
        Activity sp = fromHub(R.id.btn_games_server_params);
        RecyclerView rv = sp.findViewById(R.id.rv_server_params);
        waitUntil(() -> rv.getAdapter().getItemCount() == 3 && rv.getChildCount() > 0
                && ((TextView) rv.getChildAt(0).findViewById(R.id.tv_server_summary)).getText().toString().startsWith("CPU:"));
        rv.scrollToPosition(1);
        waitUntil(() -> rv.findViewHolderForAdapterPosition(1) != null);
        View row = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Борис", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        row.performClick();
        Intent next = shadowOf(sp).getNextStartedActivity();
        assertEquals(peer.phone, next.getStringExtra(ServerParamsActivity.EXTRA_PHONE));
        Activity detail = Robolectric.buildActivity(ServerParamsDetailActivity.class, next).setup().get();
        TextView body = detail.findViewById(R.id.tv_detail_body);
        waitUntil(() -> body.getText().toString().contains("smeta.pdf"));
        assertTrue(body.getText().toString().contains("Другие файлы: "));
        ScreenChecks.assertOwnToolbarOnly((AppCompatActivity) sp);
        ScreenChecks.assertOwnToolbarOnly((AppCompatActivity) detail);
    }

    @Test
    public void leavingTheStorageDetailWhileItLoadsClosesQuietly() throws Exception {
        SessionPrefs.save(ctx, admin.token, admin.phone, admin.role);
        java.util.concurrent.CountDownLatch reply = ScreenChecks.holdReplies(server, "GET /api/v1/admin/storage/contact");
        Activity detail = Robolectric.buildActivity(ServerParamsDetailActivity.class,
                new Intent(ctx, ServerParamsDetailActivity.class).putExtra(ServerParamsActivity.EXTRA_PHONE, peer.phone)).setup().get();
        ScreenChecks.leaveAsTheReplyArrives(detail, "executor", reply);
    }

    @Test
    public void nonAdminGetsNeitherScreen() throws Exception {
        SessionPrefs.save(ctx, peer.token, peer.phone, peer.role);
        Activity hub = Robolectric.buildActivity(GamesHubActivity.class).setup().get();
        assertEquals(View.GONE, hub.findViewById(R.id.games_admin_section).getVisibility());
        assertTrue(Robolectric.buildActivity(ConnectionTestActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ServerParamsActivity.class).setup().get().isFinishing());
    }
}
