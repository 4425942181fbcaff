package com.lansarel.app;

import static com.lansarel.app.HomeStartTest.account;
import static com.lansarel.app.HomeStartTest.firstLabel;
import static com.lansarel.app.HomeStartTest.launchController;
import static com.lansarel.app.HomeStartTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.lansarel.stubs.LansarelStubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** Log in or create an account from the home screen, edit the profile, log out. */
@RunWith(RobolectricTestRunner.class)
public class HomeAccountTest {

    private LansarelStubServer server;
    private Context ctx;
    private ActivityController<? extends Activity> mainController;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Opens AccountActivity the way the home screen does and returns both. */
    private Activity[] openAccount() throws Exception {
        mainController = launchController(ctx);
        Activity main = mainController.get();
        main.findViewById(R.id.btn_account_area).performClick();
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AccountActivity.class.getName(), next.intent.getComponent().getClassName());
        Activity acc = Robolectric.buildActivity(AccountActivity.class, next.intent).setup().get();
        return new Activity[]{main, acc, null};
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void editTexts(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) editTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void unknownPhoneCreatesAccountAndHomeReloads() throws Exception {
        account(ctx, "+79120003344", "Борис");
        Activity[] s = openAccount();
        Activity main = s[0], acc = s[1];
        type(acc, R.id.et_login_phone, "8 912 000-11-22");
        type(acc, R.id.et_login_pin, "2468");
        acc.findViewById(R.id.btn_login).performClick();
        TextView loginStatus = acc.findViewById(R.id.tv_login_status);
        waitUntil(() -> loginStatus.getText().toString().equals(acc.getString(R.string.account_not_found_use_create)));
        acc.findViewById(R.id.btn_save_profile_details).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        editTexts(dlg.getWindow().getDecorView(), fields);
        fields.get(0).setText("Анна");
        fields.get(1).setText("Казань");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(acc::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(acc).getResultCode());
        assertEquals("+79120001122", SessionPrefs.getPhone(ctx));
        assertEquals("Анна", ProfileDisplayNamePrefs.get(ctx));
        LansarelApi.addContactByPhone(ctx, SessionPrefs.getToken(ctx), "+79120003344");
        shadowOf(main).receiveResult(new Intent(main, AccountActivity.class), Activity.RESULT_OK, null);
        mainController.pause().resume();
        RecyclerView rv = main.findViewById(R.id.recycler_circles);
        waitUntil(() -> rv.getAdapter().getItemCount() == 2 && firstLabel(main).startsWith("Я (себе) — Анна"));
    }

    @Test
    public void guestSeesLoginFirstAndEditorsAndAdminSwitchStayWithTheirOwners() throws Exception {
        int[] signedIn = {R.id.btn_account_vc_save, R.id.et_account_vc_name, R.id.btn_account_bh_cancel, R.id.btn_ecard_forward};
        Activity guest = Robolectric.buildActivity(AccountActivity.class).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        View login = guest.findViewById(R.id.et_login_phone);
        int[] at = new int[2];
        login.getLocationInWindow(at);
        assertTrue(login.isShown() && at[1] + login.getHeight() <= guest.getWindow().getDecorView().getHeight());
        assertFalse(guest.findViewById(R.id.switch_full_phones_list).isShown());
        for (int id : signedIn) assertFalse(guest.findViewById(id).isShown());
        LansarelApi.AuthResult me = account(ctx, "+79120001122", "Анна");
        SessionPrefs.save(ctx, me.token, me.phone, "user");
        Activity user = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertFalse(user.findViewById(R.id.et_login_phone).isShown());
        assertFalse(user.findViewById(R.id.switch_full_phones_list).isShown());
        assertTrue(user.findViewById(R.id.btn_ecard_forward).isShown());
        SessionPrefs.save(ctx, me.token, me.phone, "admin");
        Activity admin = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertTrue(admin.findViewById(R.id.switch_full_phones_list).isShown());
    }

    @Test
    public void wrongPinShowsAttemptsLeft() throws Exception {
        account(ctx, "+79120001122", "Анна");
        Activity acc = openAccount()[1];
        type(acc, R.id.et_login_phone, "+79120001122");
        type(acc, R.id.et_login_pin, "1111");
        acc.findViewById(R.id.btn_login).performClick();
        TextView status = acc.findViewById(R.id.tv_status);
        String expected = acc.getString(R.string.err_wrong_pin_attempts, com.lansarel.stubs.StubState.PIN_ATTEMPTS - 1);
        waitUntil(() -> status.getText().toString().equals(expected));
        assertTrue(SessionPrefs.getToken(ctx) == null || SessionPrefs.getToken(ctx).isEmpty());
        assertFalse(acc.isFinishing());
    }

    @Test
    public void takenPhoneAndNameAreMarkedWhileTyping() throws Exception {
        account(ctx, "+79120003344", "Борис");
        Activity acc = openAccount()[1];
        type(acc, R.id.et_phone, "+79120003344");
        type(acc, R.id.et_display_name, "борис");
        TextView phoneTaken = acc.findViewById(R.id.tv_phone_taken);
        TextView nameTaken = acc.findViewById(R.id.tv_name_taken);
        waitUntil(() -> phoneTaken.getText().length() > 0 && nameTaken.getText().length() > 0);
        type(acc, R.id.et_display_name, "Вера");
        waitUntil(() -> nameTaken.getText().length() == 0);
    }

    @Test
    public void profileSavedOnServerAndLocally() throws Exception {
        LansarelApi.AuthResult me = account(ctx, "+79120001122", "Анна");
        SessionPrefs.save(ctx, me.token, me.phone, me.role);
        Activity acc = openAccount()[1];
        type(acc, R.id.et_city, "Самара");
        type(acc, R.id.et_comment, "Столяр");
        type(acc, R.id.et_website, "example.org");
        acc.findViewById(R.id.btn_save_profile_details).performClick();
        TextView status = acc.findViewById(R.id.tv_status);
        waitUntil(() -> status.getText().toString().equals(acc.getString(R.string.account_profile_saved)));
        assertEquals(Activity.RESULT_OK, shadowOf(acc).getResultCode());
        assertEquals("Самара", server.state().accounts.get("+79120001122").profile.optString("city"));
        assertEquals("Столяр", ProfileDetailsPrefs.getComment(ctx));
        LansarelApi.ContactsFetchResult cf = LansarelApi.fetchContacts(ctx, me.token);
        assertEquals("example.org", cf.myWebsite);
    }

    @Test
    public void nameAnotherHoldsIsRefusedOnSaveAndTheFormKeepsTheSavedOne() throws Exception {
        account(ctx, "+79120003344", "Полина");
        LansarelApi.AuthResult me = account(ctx, "+79120001122", "Анна");
        SessionPrefs.save(ctx, me.token, me.phone, me.role);
        Activity acc = openAccount()[1];
        waitUntil(() -> "Анна".equals(ProfileDisplayNamePrefs.get(ctx)));
        type(acc, R.id.et_display_name, "Полина");
        acc.findViewById(R.id.btn_save_profile_details).performClick();
        TextView status = acc.findViewById(R.id.tv_status);
        waitUntil(() -> status.getText().toString().equals(acc.getString(R.string.account_display_name_taken)));
        assertEquals("Анна", ((EditText) acc.findViewById(R.id.et_display_name)).getText().toString());
        assertEquals("Анна", ProfileDisplayNamePrefs.get(ctx));
        assertEquals("Анна", server.state().accounts.get(me.phone).name());
    }

    @Test
    public void logoutClearsSessionAndUnregistersPush() throws Exception {
        LansarelApi.AuthResult me = account(ctx, "+79120001122", "Анна");
        SessionPrefs.save(ctx, me.token, me.phone, me.role);
        AuthPrefs.save(ctx, me.phone, "2468");
        ProfileDetailsPrefs.setActivity(ctx, "Столяр");
        LansarelApi.registerFcmToken(ctx, me.token, "fcm-token-1");
        FcmTokenPrefs.set(ctx, "fcm-token-1");
        LansarelAlarmScheduler.schedule(ctx);
        assertTrue(keepAliveAlarmArmed());
        Activity acc = openAccount()[1];
        acc.findViewById(R.id.btn_logout).performClick();
        waitUntil(acc::isFinishing);
        assertTrue(SessionPrefs.getToken(ctx) == null || SessionPrefs.getToken(ctx).isEmpty());
        assertTrue(AuthPrefs.getPin(ctx) == null || AuthPrefs.getPin(ctx).isEmpty());
        assertEquals("", ProfileDetailsPrefs.getActivity(ctx));
        assertFalse(keepAliveAlarmArmed());
        synchronized (server.state()) {
            assertFalse(server.state().pushTokens.containsKey("fcm-token-1"));
        }
    }

    private boolean keepAliveAlarmArmed() {
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a
                : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (LansarelAlarmReceiver.class.getName().equals(i.getComponent().getClassName())) return true;
        }
        return false;
    }
}
