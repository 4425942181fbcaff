package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lansarel.stubs.LansarelStubServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The market's screens and the Ozon mini window against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaraholkaScreensTest {

    private LansarelStubServer server;
    private Context ctx;
    private LansarelApi.AuthResult owner;
    private LansarelApi.AuthResult buyer;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        owner = GamesRoomsTest.account(ctx, "+79120000001", "Анна");
        buyer = GamesRoomsTest.account(ctx, "+79120000002", "Борис");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private static void waitUntil(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void browseTheAllGridThenAStoreAndItsProduct() throws Exception {
        String sid = LansarelApi.saveBaraholkaStore(ctx, owner.token,
                new JSONObject().put("createNew", true).put("name", "Лавка Анны")).getString("storeId");
        String pid = LansarelApi.upsertBaraholkaProduct(ctx, owner.token, new JSONObject().put("storeId", sid)
                .put("name", "Стул").put("price", "500")).getJSONObject("product").getString("id");
        String pk = owner.phone.replaceAll("\\D", "");
        SessionPrefs.save(ctx, buyer.token, buyer.phone, "user");

        BaraholkaActivity grid = Robolectric.buildActivity(BaraholkaActivity.class).setup().get();
        RecyclerView list = grid.findViewById(R.id.bh_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        BaraholkaStoreActivity store = Robolectric.buildActivity(BaraholkaStoreActivity.class,
                new Intent(ctx, BaraholkaStoreActivity.class).putExtra("phoneKey", pk).putExtra("storeId", sid))
                .setup().get();
        TextView title = store.findViewById(R.id.bh_store_detail_title);
        waitUntil(() -> "Лавка Анны".equals(title.getText().toString()));

        BaraholkaProductActivity.open(store, pk, sid, pid, false);
        Intent open = shadowOf(store).getNextStartedActivity();
        BaraholkaProductActivity product = Robolectric.buildActivity(BaraholkaProductActivity.class, open).setup().get();
        TextView name = product.findViewById(R.id.bh_prod_detail_name);
        waitUntil(() -> "Стул".equals(name.getText().toString()));
    }

    @Test
    public void ozonMiniWindowSearchesOrdersAndOpensTheOrdersPage() throws Exception {
        SessionPrefs.save(ctx, owner.token, owner.phone, "admin");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OzonAccessHelper.refreshAsync(host);
        waitUntil(() -> OzonMiniWindow.isAllPages(ctx));
        ViewGroup root = host.findViewById(android.R.id.content);
        waitUntil(() -> root.findViewWithTag("OzonMiniWindow") != null);
        WebView web = findWeb(root.findViewWithTag("OzonMiniWindow"));
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "/ozon.html?client=android&mini=1&token=" + owner.token));
        assertTrue(url, url.endsWith("&sf=ordered%2Cassembling"));
        OzonMiniWindow.hide(host);
        assertEquals(null, root.findViewWithTag("OzonMiniWindow"));

        OzonOrdersActivity orders = Robolectric.buildActivity(OzonOrdersActivity.class).setup().get();
        WebView page = orders.findViewById(R.id.card_browse_web);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.baseUrl() + "/ozon.html?client=android&token="));
    }

    private static WebView findWeb(android.view.View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWeb(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
