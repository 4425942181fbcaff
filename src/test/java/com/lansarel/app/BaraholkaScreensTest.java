package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansarel.stubs.LansarelStubServer;

import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
    public void ownersControlsStayHiddenUntilTheServerNamesTheOwner() throws Exception {
        // A store and a product that fail to load never say who owns them.
        SessionPrefs.save(ctx, owner.token, owner.phone, "user");
        String pk = owner.phone.replaceAll("\\D", "");
        BaraholkaStoreActivity store = Robolectric.buildActivity(BaraholkaStoreActivity.class,
                new Intent(ctx, BaraholkaStoreActivity.class).putExtra("phoneKey", pk).putExtra("storeId", "gone"))
                .setup().get();
        BaraholkaProductActivity.open(store, pk, "gone", "p1", true);
        BaraholkaProductActivity product = Robolectric.buildActivity(BaraholkaProductActivity.class,
                shadowOf(store).getNextStartedActivity()).setup().get();
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        for (int id : new int[] {R.id.bh_store_edit_btn, R.id.bh_import_from_site, R.id.bh_add_product_fab}) {
            assertEquals(View.GONE, store.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, product.findViewById(R.id.bh_prod_detail_edit).getVisibility());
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
        // "↗" leads from the mini window to the full orders page.
        find(root.findViewWithTag("OzonMiniWindow"), "↗").performClick();
        assertEquals(OzonOrdersActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        OzonMiniWindow.hide(host);
        assertEquals(null, root.findViewWithTag("OzonMiniWindow"));

        OzonOrdersActivity orders = Robolectric.buildActivity(OzonOrdersActivity.class).setup().get();
        assertEquals(null, orders.getSupportActionBar());
        WebView page = orders.findViewById(R.id.card_browse_web);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.baseUrl() + "/ozon.html?client=android&token="));
    }

    @Test
    public void hubOpensTheGridWithSearchColumnsAndTheStoresList() throws Exception {
        String sid = LansarelApi.saveBaraholkaStore(ctx, owner.token,
                new JSONObject().put("createNew", true).put("name", "Лавка Анны")).getString("storeId");
        for (String[] p : new String[][] {{"Стул", "дубовый"}, {"Стол", "сосна"}}) {
            LansarelApi.upsertBaraholkaProduct(ctx, owner.token, new JSONObject().put("storeId", sid)
                    .put("name", p[0]).put("description", p[1]));
        }
        SessionPrefs.save(ctx, buyer.token, buyer.phone, "user");
        BaraholkaHubActivity hub = Robolectric.buildActivity(BaraholkaHubActivity.class).setup().get();
        hub.findViewById(R.id.btn_bh_hub_baraholka).performClick();
        BaraholkaActivity grid = Robolectric.buildActivity(BaraholkaActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        RecyclerView list = grid.findViewById(R.id.bh_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        // Search looks in titles, and in descriptions once that box is ticked.
        ((EditText) grid.findViewById(R.id.bh_search_q)).setText("стул");
        assertEquals(1, list.getAdapter().getItemCount());
        ((EditText) grid.findViewById(R.id.bh_search_q)).setText("дуб");
        assertEquals(0, list.getAdapter().getItemCount());
        grid.findViewById(R.id.bh_search_desc).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        ((EditText) grid.findViewById(R.id.bh_search_q)).setText("");

        grid.findViewById(R.id.bh_btn_cols).performClick();
        ListView cols = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        cols.performItemClick(cols.getAdapter().getView(2, null, cols), 2, 2);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(3, SessionPrefs.getBhAllCols(ctx));

        grid.findViewById(R.id.bh_btn_stores).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 700, 1200);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent store = shadowOf(grid).getNextStartedActivity();
        assertEquals(BaraholkaStoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(owner.phone.replaceAll("\\D", ""), store.getStringExtra("phoneKey"));
        assertEquals(sid, store.getStringExtra("storeId"));
    }

    @Test
    public void ozonAsksToInstallOnceADayThenOffersAPublishedUpdate() throws Exception {
        SessionPrefs.save(ctx, owner.token, owner.phone, "admin");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OzonAccessHelper.refreshAsync(host);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.ozon_install_prompt_msg), shadowOf(install).getMessage().toString());
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GamesHubActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        OzonAccessHelper.maybePromptInstall(host);
        assertEquals(install, ShadowAlertDialog.getLatestAlertDialog());

        PackageInfo addon = new PackageInfo();
        addon.packageName = "com.lansarel.ozon";
        addon.versionCode = 3;
        addon.versionName = "1.0.3";
        addon.applicationInfo = new ApplicationInfo();
        addon.applicationInfo.packageName = addon.packageName;
        shadowOf(ctx.getPackageManager()).installPackage(addon);
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url(server.baseUrl() + "/api/v1/app/update/publish?token=" + owner.token
                        + "&addon=ozon&versionCode=5&versionName=1.0.5&notes=Фильтр по складу")
                .post(RequestBody.create(new byte[2000], MediaType.get("application/octet-stream"))).build()).execute()) {
            assertEquals(200, r.code());
        }
        OzonAccessHelper.maybePromptUpdate(host);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != install);
        android.app.AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(update).getMessage().toString().contains("Фильтр по складу"));
        OzonAccessHelper.maybePromptUpdate(host);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(update, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void theGridFetchesTheNextPageWhenScrolledToItsEnd() throws Exception {
        String sid = LansarelApi.saveBaraholkaStore(ctx, owner.token,
                new JSONObject().put("createNew", true).put("name", "Склад")).getString("storeId");
        for (int i = 0; i < 101; i++) {
            LansarelApi.upsertBaraholkaProduct(ctx, owner.token, new JSONObject().put("storeId", sid).put("name", "Лот " + i));
        }
        SessionPrefs.save(ctx, buyer.token, buyer.phone, "user");
        SessionPrefs.setBhAllCols(ctx, 1);
        BaraholkaActivity grid = Robolectric.buildActivity(BaraholkaActivity.class).setup().get();
        RecyclerView list = grid.findViewById(R.id.bh_list);
        waitUntil(() -> list.getAdapter().getItemCount() == 100);
        list.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 700, 1200);
        list.scrollToPosition(99);
        list.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 700, 1200);
        waitUntil(() -> list.getAdapter().getItemCount() == 101);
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
