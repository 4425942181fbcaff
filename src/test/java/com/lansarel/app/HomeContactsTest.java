package com.lansarel.app;

import static com.lansarel.app.HomeStartTest.account;
import static com.lansarel.app.HomeStartTest.firstLabel;
import static com.lansarel.app.HomeStartTest.launch;
import static com.lansarel.app.HomeStartTest.launchController;
import static com.lansarel.app.HomeStartTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lansarel.stubs.LansarelStubServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The contacts home list: unread counts, tap into the chat, search by name and by message text. */
@RunWith(RobolectricTestRunner.class)
public class HomeContactsTest {

    private LansarelStubServer server;
    private Context ctx;
    private LansarelApi.AuthResult peer;
    private LansarelApi.AuthResult me;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        peer = account(ctx, "+79120003344", "Борис");
        account(ctx, "+79120005566", "Вера");
        me = account(ctx, "+79120001122", "Анна");
        LansarelApi.addContactByPhone(ctx, me.token, "+79120005566");
        LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Привет, где пила?", null, null);
        LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Жду", null, null);
        SessionPrefs.save(ctx, me.token, me.phone, me.role);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void tapOpensChatWithPhoneTitleAndUnread() throws Exception {
        Activity main = launch(ctx);
        RecyclerView rv = main.findViewById(R.id.recycler_circles);
        waitUntil(() -> rv.getAdapter().getItemCount() == 3 && rv.getChildCount() == 3
                && firstLabel(main).startsWith("Я (себе)"));
        // Unread first (UiSettingsPrefs default): Борис right after the own entry.
        rv.getChildAt(1).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        while (chat.getComponent() == null) chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("+79120003344", chat.getStringExtra("extra_phone"));
        assertEquals("Борис", chat.getStringExtra("extra_title"));
        assertEquals(2, chat.getIntExtra("extra_unread", -1));
    }

    @Test
    public void contactAddedByPhoneAppearsAndAStrangerDoesNot() throws Exception {
        account(ctx, "+79120007788", "Глеб");
        ActivityController<? extends Activity> mc = launchController(ctx);
        RecyclerView rv = mc.get().findViewById(R.id.recycler_circles);
        // Борис shares a thread, Вера was added; Глеб is neither.
        waitUntil(() -> rv.getAdapter().getItemCount() == 3 && rv.getChildCount() == 3);
        mc.get().findViewById(R.id.btn_main_settings).performClick();
        Intent next = shadowOf(mc.get()).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        settings.findViewById(R.id.btn_settings_add_contact).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.add_contact_phone)).setText("+79120007788");
        dlg.findViewById(R.id.add_contact_ok).performClick();
        TextView msg = dlg.findViewById(R.id.add_contact_msg);
        waitUntil(() -> msg.getText().toString().equals(settings.getString(R.string.settings_add_contact_added, "Глеб")));
        mc.pause().resume();
        waitUntil(() -> rv.getAdapter().getItemCount() == 4);
    }

    @Test
    public void searchFiltersByNameThenByMessageText() throws Exception {
        Activity main = launch(ctx);
        RecyclerView rv = main.findViewById(R.id.recycler_circles);
        waitUntil(() -> rv.getAdapter().getItemCount() == 3);
        EditText input = main.findViewById(R.id.main_search_input);
        input.setText("вер");
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        ((RadioButton) main.findViewById(R.id.main_search_in_messages)).setChecked(true);
        input.setText("пила");
        waitUntil(() -> rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1
                && firstLabel(main).startsWith("Борис"));
        input.setText("");
        waitUntil(() -> rv.getAdapter().getItemCount() == 3);
    }

    @Test
    public void offlineHudOffersRetryAndPollingBringsNewUnread() throws Exception {
        // A server chosen by hand that refuses connections: no other base is tried.
        LansarelApi.setManualServerSelection(ctx, true);
        LansarelApi.setManualSelectedBase(ctx, "http://127.0.0.1:1");
        Activity main = launch(ctx);
        View hud = main.findViewById(R.id.main_connection_hud);
        View retry = main.findViewById(R.id.main_connection_retry);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return retry.getVisibility() == View.VISIBLE;
        });
        assertEquals(main.getString(R.string.main_offline_title),
                ((TextView) main.findViewById(R.id.main_connection_title)).getText().toString());
        LansarelApi.setManualSelectedBase(ctx, server.baseUrl());
        retry.performClick();
        RecyclerView rv = main.findViewById(R.id.recycler_circles);
        waitUntil(() -> hud.getVisibility() == View.GONE && rv.getChildCount() == 3);
        TextView badge = rv.getChildAt(1).findViewById(R.id.badge);
        assertEquals("2", badge.getText().toString());
        LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Ты где?", null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitUntil(() -> "3".equals(((TextView) rv.getChildAt(1).findViewById(R.id.badge)).getText().toString()));
    }
}
