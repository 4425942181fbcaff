package com.lansarel.app;

import static com.lansarel.app.HomeStartTest.account;
import static com.lansarel.app.HomeStartTest.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Context;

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

/** Favourites kept in step with the server; what is no phone never gets into the list. */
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
