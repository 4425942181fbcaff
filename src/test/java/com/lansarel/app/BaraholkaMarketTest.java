package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.lansarel.stubs.LansarelStubServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The market's rules as LansarelApi meets them at the stand-in: stores, products, the grid, pulls, offers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaraholkaMarketTest {

    private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F'};

    private LansarelStubServer server;
    private Context ctx;
    private LansarelApi.AuthResult owner;
    private LansarelApi.AuthResult buyer;
    private LansarelApi.AuthResult stranger;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        owner = GamesRoomsTest.account(ctx, "+79120000001", "Анна");
        buyer = GamesRoomsTest.account(ctx, "+79120000002", "Борис");
        stranger = GamesRoomsTest.account(ctx, "+79120000003", "Вера");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private String createStore(String name) throws Exception {
        return LansarelApi.saveBaraholkaStore(ctx, owner.token,
                new JSONObject().put("createNew", true).put("name", name)).getString("storeId");
    }

    private String product(String storeId, String name) throws Exception {
        return LansarelApi.upsertBaraholkaProduct(ctx, owner.token, new JSONObject().put("storeId", storeId)
                .put("name", name).put("price", "100")).getJSONObject("product").getString("id");
    }

    private static String errorOf(Runnable0 r) {
        try {
            r.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    private interface Runnable0 {
        void run() throws Exception;
    }

    private static String digits(String phone) {
        return phone.replaceAll("\\D", "");
    }

    @Test
    public void searchLooksInTitleOrDescriptionAsChosen() throws Exception {
        JSONObject item = new JSONObject().put("name", "Красный стул").put("description", "дубовый, крепкий");
        assertTrue(BaraholkaSearch.matches(item, " СТУЛ ", true, false));
        assertFalse(BaraholkaSearch.matches(item, "дуб", true, false));
        assertTrue(BaraholkaSearch.matches(item, "дуб", false, true));
        assertFalse(BaraholkaSearch.matches(item, "дуб", false, false));
        assertTrue(BaraholkaSearch.matches(item, "  ", false, true));
    }

    @Test
    public void tenStoresAtMostAndVisibilityDecidesWhoSeesThem() throws Exception {
        String first = createStore("Лавка 1");
        for (int i = 2; i <= 10; i++) createStore("Лавка " + i);
        assertEquals("max_stores", errorOf(() -> createStore("Лавка 11")));
        assertEquals(10, LansarelApi.fetchMyBaraholkaStoresList(ctx, owner.token).size());

        LansarelApi.saveBaraholkaStore(ctx, owner.token, new JSONObject().put("storeId", first).put("name", "Лавка 1")
                .put("visibility", "contacts").put("contactPhones", new JSONArray().put(digits(buyer.phone))));
        assertEquals(10, LansarelApi.fetchBaraholkaStores(ctx, buyer.token).size());
        assertEquals(9, LansarelApi.fetchBaraholkaStores(ctx, stranger.token).size());
        assertEquals("store_hidden", errorOf(() -> LansarelApi.fetchBaraholkaStore(ctx, stranger.token,
                digits(owner.phone), first)));
        JSONObject cover = LansarelApi.uploadBaraholkaCoverBase64(ctx, owner.token, first, JPEG);
        assertEquals(cover.getString("coverUrl"),
                LansarelApi.fetchBaraholkaStore(ctx, buyer.token, digits(owner.phone), first).getString("coverUrl"));
        assertEquals("store_not_found", errorOf(() -> LansarelApi.uploadBaraholkaCoverBase64(ctx, buyer.token, first, JPEG)));
    }

    @Test
    public void aNamelessStoreIsRefusedAndNotKept() throws Exception {
        assertEquals("need_name", errorOf(() -> createStore("  ")));
        assertEquals(0, LansarelApi.fetchMyBaraholkaStoresList(ctx, owner.token).size());
    }

    @Test
    public void productsPhotosTheAllGridPagesAndUnreadNewProducts() throws Exception {
        String sid = createStore("Лавка");
        String p1 = product(sid, "Стул");
        String photo = LansarelApi.uploadBaraholkaProductPhotoBase64(ctx, owner.token, sid, p1, JPEG).getString("fileName");
        LansarelApi.upsertBaraholkaProduct(ctx, owner.token, new JSONObject().put("storeId", sid).put("id", p1)
                .put("name", "Стул").put("description", "дубовый").put("photos", new JSONArray().put(photo)));
        JSONArray many = new JSONArray();
        for (int i = 0; i < 26; i++) many.put(photo + i);
        assertEquals("too_many_photos", errorOf(() -> LansarelApi.upsertBaraholkaProduct(ctx, owner.token,
                new JSONObject().put("storeId", sid).put("id", p1).put("photos", many))));
        String p2 = product(sid, "Стол");
        LansarelApi.upsertBaraholkaProduct(ctx, owner.token, new JSONObject().put("storeId", sid).put("id", p2)
                .put("name", "Стол").put("active", false));

        JSONObject page = LansarelApi.fetchBaraholkaAllItems(ctx, buyer.token, 0, 1);
        assertEquals(1, page.getJSONArray("items").length());
        assertFalse(page.getBoolean("hasMore"));
        JSONObject row = page.getJSONArray("items").getJSONObject(0);
        assertEquals(p1, row.getString("productId"));
        assertEquals(photo, row.getString("photoUrl"));
        assertEquals(2, LansarelApi.fetchBaraholkaAllItems(ctx, owner.token, 0, 10).getJSONArray("items").length());

        assertEquals(1, LansarelApi.fetchBaraholkaUnreadTotal(ctx, buyer.token));
        assertEquals(0, LansarelApi.markBaraholkaAllSeen(ctx, buyer.token));
        Thread.sleep(2);
        product(sid, "Шкаф");
        assertEquals(1, LansarelApi.fetchBaraholkaUnreadTotal(ctx, buyer.token));
        LansarelApi.markBaraholkaStoreSeen(ctx, buyer.token, digits(owner.phone), sid);
        assertEquals(0, LansarelApi.fetchBaraholkaUnreadTotal(ctx, buyer.token));
        LansarelApi.deleteBaraholkaProduct(ctx, owner.token, sid, p1);
        assertEquals("product_not_found", errorOf(() -> LansarelApi.deleteBaraholkaProduct(ctx, owner.token, sid, p1)));
    }

    @Test
    public void pullByArticleReportsProgressAndSavesTheShopsProduct() throws Exception {
        String sid = createStore("Лавка");
        List<JSONObject> steps = new ArrayList<>();
        JSONObject done = LansarelApi.pullBaraholkaProduct(ctx, owner.token, sid, null, "https://shop.example/", "100200",
                steps::add);
        assertEquals(100, steps.get(steps.size() - 1).getInt("pct"));
        assertEquals("Дрель ударная 750 Вт", done.getString("title"));
        JSONObject saved = LansarelApi.fetchMyBaraholkaStore(ctx, owner.token, sid).getJSONArray("products").getJSONObject(0);
        assertEquals("100200", saved.getString("code"));
        assertEquals(1, saved.getJSONArray("photoUrls").length());
        assertEquals("code_not_found", errorOf(() -> LansarelApi.pullBaraholkaProduct(ctx, owner.token, sid, null,
                "shop.example", "999999", null)));
    }

    @Test
    public void offersReachTheOwnersChatAndViewsMakeTheStats() throws Exception {
        String sid = createStore("Лавка");
        String pid = product(sid, "Стул");
        String pk = digits(owner.phone);
        LansarelApi.recordBaraholkaProductView(ctx, buyer.token, pk, sid, pid);
        LansarelApi.recordBaraholkaProductView(ctx, owner.token, pk, sid, pid);
        assertEquals(1, LansarelApi.fetchBaraholkaStore(ctx, owner.token, pk, sid).getJSONArray("products")
                .getJSONObject(0).getInt("newViews"));
        LansarelApi.BaraholkaProductStats st = LansarelApi.fetchBaraholkaProductStats(ctx, owner.token, pk, sid, pid,
                "week", "", true);
        assertEquals(1, st.viewCount);
        assertEquals(7, st.days.size());
        assertEquals(0, LansarelApi.fetchBaraholkaStore(ctx, owner.token, pk, sid).getJSONArray("products")
                .getJSONObject(0).getInt("newViews"));
        assertEquals("not_owner", errorOf(() -> LansarelApi.fetchBaraholkaProductStats(ctx, buyer.token, pk, sid, pid,
                "month", "", false)));

        assertEquals("need_offer_items", errorOf(() -> LansarelApi.sendBaraholkaOffer(ctx, buyer.token, "trade", pk,
                sid, pid, "", new JSONArray(), "1")));
        LansarelApi.sendBaraholkaOffer(ctx, buyer.token, "buy", pk, sid, pid, "Беру два", null, "2");
        List<ChatMessage> chat = LansarelApi.fetchMessages(ctx, owner.token, buyer.phone, null, null, 50);
        JSONObject offer = chat.get(chat.size() - 1).meta.getJSONObject("baraholkaOffer");
        assertEquals("buy", offer.getString("kind"));
        assertEquals(pid, offer.getString("productId"));
        assertEquals("2", offer.getString("takeQty"));
    }
}
