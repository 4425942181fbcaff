package com.lansarel.app;

import static com.lansarel.app.HomeStartTest.account;
import static com.lansarel.app.HomeStartTest.launch;
import static com.lansarel.app.HomeStartTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lansarel.stubs.LansarelStubServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Favourites: the screen opened at start, edited through the picker and by removal, kept in step with the server. */
@RunWith(RobolectricTestRunner.class)
public class HomeFavoritesTest {

    private LansarelStubServer server;
    private Context ctx;
    private LansarelApi.AuthResult me;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        account(ctx, "+79120003344", "Борис");
        account(ctx, "+79120005566", "Вера");
        me = account(ctx, "+79120001122", "Анна");
        LansarelApi.addContactByPhone(ctx, me.token, "+79120003344");
        LansarelApi.addContactByPhone(ctx, me.token, "+79120005566");
        SessionPrefs.save(ctx, me.token, me.phone, me.role);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void localListIsPushedThenServerListWins() throws Exception {
        LansarelFavoritesPrefs.replaceAllNormalizedLocalOnly(ctx, Arrays.asList("8 912 000-33-44", "не телефон", ""));
        LansarelFavoritesSync.pullThenMaybePush(ctx);
        waitUntil(() -> LansarelApiFavorites.get(ctx, me.token).equals(Collections.singletonList("+79120003344")));
        LansarelApi.putFavorites(ctx, me.token, Arrays.asList("+79120005566"));
        boolean[] done = {false};
        LansarelFavoritesSync.pullThenMaybePush(ctx, () -> done[0] = true);
        waitUntil(() -> done[0]);
        assertEquals(Collections.singleton("+79120005566"), LansarelFavoritesPrefs.getNormalizedSet(ctx));
    }

    private static int rowWith(RecyclerView rv, int titleId, String title) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(titleId);
            if (t != null && title.equals(t.getText().toString())) return i;
        }
        return -1;
    }

    @Test
    public void openedAtStartEditedInPickerAndRemoved() throws Exception {
        LansarelApi.putFavorites(ctx, me.token, Arrays.asList("+79120003344"));
        UiSettingsPrefs.setOpenFavoritesOnStart(ctx, true);
        Activity main = launch(ctx);
        Intent fi = shadowOf(main).getNextStartedActivity();
        while (!FavoritesActivity.class.getName().equals(fi.getComponent().getClassName())) fi = shadowOf(main).getNextStartedActivity();
        Activity fav = Robolectric.buildActivity(FavoritesActivity.class, fi).setup().get();
        RecyclerView list = fav.findViewById(R.id.recycler);
        waitUntil(() -> list.getChildCount() == 1 && rowWith(list, R.id.fav_title, "Борис") == 0);

        fav.findViewById(R.id.btn_edit_favorites).performClick();
        Intent pi = shadowOf(fav).getNextStartedActivity();
        Activity pick = Robolectric.buildActivity(ContactsMultiPickActivity.class, pi).setup().get();
        RecyclerView pl = pick.findViewById(R.id.recycler);
        waitUntil(() -> rowWith(pl, R.id.pick_title, "Вера") >= 0);
        pl.getChildAt(rowWith(pl, R.id.pick_title, "Вера")).performClick();
        pick.findViewById(R.id.btn_done).performClick();
        shadowOf(fav).receiveResult(pi, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        waitUntil(() -> list.getChildCount() == 2 && new HashSet<>(LansarelApiFavorites.get(ctx, me.token))
                .equals(new HashSet<>(Arrays.asList("+79120003344", "+79120005566"))));

        list.getChildAt(rowWith(list, R.id.fav_title, "Борис")).findViewById(R.id.fav_remove).performClick();
        waitUntil(() -> list.getChildCount() == 1
                && LansarelApiFavorites.get(ctx, me.token).equals(Collections.singletonList("+79120005566")));
    }

    /** fetchFavorites that turns a failure into "not yet". */
    private static final class LansarelApiFavorites {
        static List<String> get(Context ctx, String token) {
            try {
                return LansarelApi.fetchFavorites(ctx, token);
            } catch (Exception e) {
                return Collections.emptyList();
            }
        }
    }
}
