package com.lansarel.app;

import static com.lansarel.app.HomeStartTest.account;
import static com.lansarel.app.HomeStartTest.firstLabel;
import static com.lansarel.app.HomeStartTest.launch;
import static com.lansarel.app.HomeStartTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lansarel.stubs.LansarelStubServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Long press on a home contact: the actions menu and the contact's profile card. */
@RunWith(RobolectricTestRunner.class)
public class HomeContactMenuTest {

    private LansarelStubServer server;
    private Context ctx;
    private LansarelApi.AuthResult me;
    private LansarelApi.AuthResult peer;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        peer = account(ctx, "+79120003344", "Борис");
        List<String> none = Collections.emptyList();
        assertEquals(null, LansarelApi.updateProfile(ctx, peer.token, "Борис", "Казань", "Столяр", "", "",
                Arrays.asList("8 912 555-66-77"), none, none, Arrays.asList("@boris"), none, none));
        me = account(ctx, "+79120001122", "Анна");
        LansarelApi.addContactByPhone(ctx, me.token, peer.phone);
        SessionPrefs.save(ctx, me.token, me.phone, me.role);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** The tile with that label in the open actions menu. */
    private static View tile(Activity a, int label) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            ViewGroup list = shown.get(i).isShowing() ? shown.get(i).findViewById(R.id.list_chat_act) : null;
            for (int j = 0; list != null && j < list.getChildCount(); j++) {
                TextView tv = list.getChildAt(j).findViewById(R.id.tv_chat_msg_action_label);
                if (tv != null && tv.getText().toString().equals(a.getString(label))) return list.getChildAt(j);
            }
        }
        throw new AssertionError("no tile " + a.getString(label));
    }

    private static Intent started(Activity a, String actionOrClass) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (actionOrClass.equals(i.getAction())
                    || (i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName()))) return i;
        }
        throw new AssertionError("not started: " + actionOrClass);
    }

    @Test
    public void longPressMenuTogglesFavouriteDialsAndShowsProfile() throws Exception {
        Activity main = launch(ctx);
        RecyclerView rv = main.findViewById(R.id.recycler_circles);
        waitUntil(() -> rv.getChildCount() == 2 && firstLabel(main).startsWith("Я (себе)"));

        assertTrue(rv.getChildAt(1).performLongClick());
        tile(main, R.string.contact_menu_add_favorite).performClick();
        assertTrue(LansarelFavoritesPrefs.isFavorite(ctx, peer.phone));
        waitUntil(() -> {
            try {
                return LansarelApi.fetchFavorites(ctx, me.token).equals(Collections.singletonList(peer.phone));
            } catch (Exception e) {
                return false;
            }
        });

        rv.getChildAt(1).performLongClick();
        tile(main, R.string.contact_menu_call).performClick();
        assertEquals("tel:+79125556677", started(main, Intent.ACTION_DIAL).getDataString());

        rv.getChildAt(1).performLongClick();
        tile(main, R.string.contact_menu_video_channels).performClick();
        waitUntil(() -> main.getString(R.string.contact_menu_no_channels_found).equals(ShadowToast.getTextOfLatestToast()));

        rv.getChildAt(1).performLongClick();
        tile(main, R.string.contact_menu_instagram).performClick();
        assertEquals("https://instagram.com/boris", started(main, Intent.ACTION_VIEW).getDataString());

        rv.getChildAt(1).performLongClick();
        tile(main, R.string.contact_menu_remove_favorite);
        tile(main, R.string.contact_menu_about).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("Борис", ((TextView) card.findViewById(R.id.contact_profile_name)).getText().toString());
        assertEquals("Столяр", ((TextView) card.findViewById(R.id.contact_profile_activity)).getText().toString());
        card.findViewById(R.id.contact_profile_write_btn).performClick();
        Intent chat = started(main, ChatActivity.class.getName());
        assertEquals(peer.phone, chat.getStringExtra("extra_phone"));
        assertEquals("Борис", chat.getStringExtra("extra_title"));
    }
}
