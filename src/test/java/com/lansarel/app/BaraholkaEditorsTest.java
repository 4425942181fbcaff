package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The store and product editors, capture, pulls and imports, as the market's screens open them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaraholkaEditorsTest extends BaraholkaTestBase {

    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** The photo (0) or video (1) grid of the open product editor. */
    private static LinearLayout grid(int n) {
        View root = dialogRoot();
        HorizontalScrollView first = find(root, HorizontalScrollView.class, h -> true);
        LinearLayout col = (LinearLayout) first.getParent();
        int at = col.indexOfChild(first);
        return (LinearLayout) ((HorizontalScrollView) col.getChildAt(at + 2 * n)).getChildAt(0);
    }

    private static DragEvent drop(String from) throws Exception {
        for (Method m : DragEvent.class.getMethods()) {
            if (m.getName().equals("obtain") && m.getParameterCount() == 12) {
                return (DragEvent) m.invoke(null, DragEvent.ACTION_DROP, 0f, 0f, 0f, 0f, 0, from,
                        (ClipDescription) null, null, null, null, false);
            }
        }
        throw new AssertionError("no DragEvent.obtain");
    }

    @Test
    public void createAStoreWithContactsVisibilityAndCoverThenEditIt() throws Exception {
        signIn(owner);
        BaraholkaActivity market = Robolectric.buildActivity(BaraholkaActivity.class).setup().get();
        market.findViewById(R.id.bh_btn_stores).performClick();
        View fab = market.findViewById(R.id.bh_add_store_fab);
        waitFor(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        View root = dialogRoot();
        hint(root, ctx.getString(R.string.account_bh_name)).setText("Лавка Анны");
        text(root, ctx.getString(R.string.bh_vis_contacts_radio)).performClick();
        waitFor(() -> text(root, "Борис") != null);
        ((View) text(root, "Борис").getParent()).performClick();
        find(root, android.widget.Button.class, b -> ctx.getString(R.string.bh_create_avatar).contentEquals(b.getText()))
                .performClick();
        pick(market, jpeg("cover.jpg", WHITE));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> LansarelApi.fetchMyBaraholkaStoresList(ctx, owner.token).size() == 1
                && !LansarelApi.fetchMyBaraholkaStoresList(ctx, owner.token).get(0).optString("coverUrl").isEmpty());
        JSONObject st = LansarelApi.fetchMyBaraholkaStoresList(ctx, owner.token).get(0);
        assertEquals("Лавка Анны", st.getString("storeName"));
        assertEquals("contacts", st.getString("visibility"));
        assertEquals(buyer.phone.replaceAll("\\D", ""), st.getJSONArray("contactPhones").getString(0));
        RecyclerView list = market.findViewById(R.id.bh_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        // The owner edits it from its screen: the new cover goes up at once, the fields on save.
        String sid = st.getString("storeId");
        BaraholkaStoreActivity screen = openStore(sid);
        View edit = screen.findViewById(R.id.bh_store_edit_btn);
        waitFor(() -> edit.getVisibility() == View.VISIBLE);
        edit.performClick();
        View form = dialogRoot();
        assertEquals("Лавка Анны", hint(form, ctx.getString(R.string.account_bh_name)).getText().toString());
        hint(form, ctx.getString(R.string.account_bh_desc)).setText("Дубовая мебель");
        hint(form, "Телефоны").setText("111\n222, ;333");
        find(form, android.widget.Button.class, b -> ctx.getString(R.string.bh_replace_avatar).contentEquals(b.getText()))
                .performClick();
        pick(screen, jpeg("cover2.jpg", WHITE));
        String oldCover = st.getString("coverUrl");
        waitFor(() -> !oldCover.equals(LansarelApi.fetchMyBaraholkaStore(ctx, owner.token, sid).optString("coverUrl")));
        press(DialogInterface.BUTTON_POSITIVE);
        TextView desc = screen.findViewById(R.id.bh_store_detail_desc);
        waitFor(() -> "Дубовая мебель".contentEquals(desc.getText()));
        assertEquals("[\"111\",\"222\",\"333\"]",
                LansarelApi.fetchMyBaraholkaStore(ctx, owner.token, sid).getJSONArray("phones").toString());
    }

    @Test
    public void addAProductWithPhotosAndAVideoThenReorderAndDeleteIt() throws Exception {
        signIn(owner);
        String sid = store(owner, "Лавка");
        BaraholkaStoreActivity screen = openStore(sid);
        View fab = screen.findViewById(R.id.bh_add_product_fab);
        waitFor(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        View root = dialogRoot();
        hint(root, ctx.getString(R.string.account_bh_product_name)).setText("Стул");
        hint(root, "Цена").setText("500");
        // The first pick into an empty editor sets the main photo only; later picks append.
        text(root, "🖼").performClick();
        pick(screen, jpeg("a.jpg", WHITE), jpeg("x.jpg", WHITE));
        assertEquals(2, grid(0).getChildCount());
        text(root, "🖼").performClick();
        pick(screen, jpeg("b.jpg", 0xFF3366CC));
        File video = new File(ctx.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[4096]);
        }
        text(root, "📁").performClick();
        pick(screen, android.net.Uri.fromFile(video));
        assertEquals(3, grid(0).getChildCount());
        assertEquals(2, grid(1).getChildCount());
        // The preview card shows what others will see.
        assertEquals("Стул", ((TextView) root.findViewById(R.id.bh_prod_name)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> LansarelApi.fetchMyBaraholkaStore(ctx, owner.token, sid).getJSONArray("products").length() == 1
                && ownProduct(sid, 0).getJSONArray("videos").length() == 1);
        JSONArray photos = ownProduct(sid, 0).getJSONArray("photos");
        assertEquals(2, photos.length());
        String pid = ownProduct(sid, 0).getString("id");

        // From the product's screen: the second photo is dragged onto the first, then saved.
        BaraholkaProductActivity page = openProduct(sid, pid);
        View edit = page.findViewById(R.id.bh_prod_detail_edit);
        waitFor(() -> edit.getVisibility() == View.VISIBLE);
        edit.performClick();
        View first = grid(0).getChildAt(0);
        Object listeners = ReflectionHelpers.getField(first, "mListenerInfo");
        ((View.OnDragListener) ReflectionHelpers.getField(listeners, "mOnDragListener")).onDrag(first, drop("p:1"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> photos.getString(1).equals(ownProduct(sid, 0).getJSONArray("photos").getString(0)));
        assertEquals(photos.getString(0), ownProduct(sid, 0).getJSONArray("photos").getString(1));

        edit.performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> LansarelApi.fetchMyBaraholkaStore(ctx, owner.token, sid).getJSONArray("products").length() == 0);
    }

    @Test
    public void captureGoesToTheCameraScreenAndItsShotJoinsTheEditor() throws Exception {
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        signIn(owner);
        BaraholkaStoreActivity screen = openStore(store(owner, "Лавка"));
        View fab = screen.findViewById(R.id.bh_add_product_fab);
        waitFor(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        text(dialogRoot(), "📷").performClick();
        Intent cam = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ChatCameraVideoActivity.class.getName(), cam.getComponent().getClassName());
        assertEquals(1, cam.getIntExtra("chat_cam_capture_mode", -1));
        shadowOf(screen).receiveResult(cam, Activity.RESULT_OK, new Intent().setData(jpeg("shot.jpg", WHITE)));
        assertEquals(2, grid(0).getChildCount());
        text(dialogRoot(), "🎥").performClick();
        cam = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(0, cam.getIntExtra("chat_cam_capture_mode", -1));
    }

    @Test
    public void pullByArticleFillsTheEditorAndImportFromSiteAddsTheFoundCodes() throws Exception {
        signIn(owner);
        String sid = store(owner, "Лавка");
        BaraholkaStoreActivity screen = openStore(sid);
        View fab = screen.findViewById(R.id.bh_add_product_fab);
        waitFor(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = dialogRoot();
        hint(root, ctx.getString(R.string.bh_prod_sku)).setText("100200");
        text(root, ctx.getString(R.string.bh_prod_pull)).performClick();
        View progress = dialogRoot();
        EditText name = hint(root, ctx.getString(R.string.account_bh_product_name));
        waitFor(() -> "Дрель ударная 750 Вт".contentEquals(name.getText()));
        assertTrue(text(progress, ctx.getString(R.string.bh_prod_pull_eta, 100, "почти готово")) != null);
        assertTrue(text(progress, "Открываем shop.example\nСтраница товара 100200\nФото загружено") != null);
        assertEquals("3490", hint(root, "Цена").getText().toString());
        assertEquals(ctx.getString(R.string.bh_prod_pull_ok), ShadowToast.getTextOfLatestToast());
        // Saving takes over the pulled product instead of making a second one.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ctx.getString(R.string.account_bh_product_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, LansarelApi.fetchMyBaraholkaStore(ctx, owner.token, sid).getJSONArray("products").length());

        View importBtn = screen.findViewById(R.id.bh_import_from_site);
        waitFor(() -> importBtn.getVisibility() == View.VISIBLE);
        importBtn.performClick();
        hint(dialogRoot(), ctx.getString(R.string.bh_import_codes_label)).setText("100300, 555111; 12 999999");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ctx.getString(R.string.bh_import_done, 2).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, LansarelApi.fetchMyBaraholkaStore(ctx, owner.token, sid).getJSONArray("products").length());
    }

    @Test
    public void editingAFavouriteFromTheGridKeepsTheSameProduct() throws Exception {
        signIn(owner);
        String sid = store(owner, "Лавка");
        String pid = product(owner, sid, "Стул");
        BaraholkaProductActivity page = openProduct(sid, pid);
        TextView title = page.findViewById(R.id.bh_prod_detail_name);
        waitFor(() -> "Стул".contentEquals(title.getText()));
        page.findViewById(R.id.bh_prod_detail_star).performClick();

        BaraholkaActivity market = Robolectric.buildActivity(BaraholkaActivity.class).setup().get();
        android.view.Menu bar = ((androidx.appcompat.widget.Toolbar) market.findViewById(R.id.toolbar)).getMenu();
        bar.performIdentifierAction(R.id.bh_menu_favorites, 0);
        RecyclerView list = market.findViewById(R.id.bh_list);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bh_all_photo).performLongClick();
        ListView menu = find(dialogRoot(), ListView.class, l -> true);
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        hint(dialogRoot(), ctx.getString(R.string.account_bh_product_name)).setText("Стул дубовый");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Стул дубовый".equals(ownProduct(sid, 0).optString("name")));
        assertEquals(1, LansarelApi.fetchMyBaraholkaStore(ctx, owner.token, sid).getJSONArray("products").length());
        assertTrue(BaraholkaProductFavPrefs.isFavorite(ctx, pk, sid, pid));
    }

    @Test
    public void theAccountScreensStoreSectionCreatesAStoreAndAddsToIt() throws Exception {
        signIn(owner);
        AccountActivity acc = Robolectric.buildActivity(AccountActivity.class).setup().get();
        View create = acc.findViewById(R.id.btn_account_bh_create);
        waitFor(() -> create.getVisibility() == View.VISIBLE);
        create.performClick();
        hint(dialogRoot(), ctx.getString(R.string.account_bh_name)).setText("Кладовка Анны");
        press(DialogInterface.BUTTON_POSITIVE);
        TextView current = acc.findViewById(R.id.account_bh_current_name);
        waitFor(() -> "Кладовка Анны".contentEquals(current.getText()));
        acc.findViewById(R.id.btn_account_bh_add_product).performClick();
        hint(dialogRoot(), ctx.getString(R.string.account_bh_product_name)).setText("Табурет");
        press(DialogInterface.BUTTON_POSITIVE);
        String sid = LansarelApi.fetchMyBaraholkaStoresList(ctx, owner.token).get(0).getString("storeId");
        waitFor(() -> "Табурет".equals(ownProduct(sid, 0).optString("name")));
    }
}
