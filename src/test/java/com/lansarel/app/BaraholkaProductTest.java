package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The product screen: media, paging, favourite, the seller's chat, stats, offers with their chat cards, sharing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaraholkaProductTest extends BaraholkaTestBase {

    private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F'};

    private String sid;
    private String chair;
    private String table;

    /** The owner's store: a chair with two photos and a video, then a table. */
    @Before
    public void stock() throws Exception {
        sid = store(owner, "Лавка Анны");
        chair = product(owner, sid, "Стул");
        JSONArray photos = new JSONArray();
        for (int i = 0; i < 2; i++) {
            photos.put(LansarelApi.uploadBaraholkaProductPhotoBase64(ctx, owner.token, sid, chair, JPEG).getString("fileName"));
        }
        File f = new File(ctx.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[4096]);
        }
        String video = LansarelApi.uploadBaraholkaProductVideoFromUri(ctx, owner.token, sid, chair, Uri.fromFile(f),
                "clip.mp4").getString("fileName");
        LansarelApi.upsertBaraholkaProduct(ctx, owner.token, new JSONObject().put("storeId", sid).put("id", chair)
                .put("name", "Стул").put("photos", photos).put("videos", new JSONArray().put(video)));
        table = product(owner, sid, "Стол");
    }

    private BaraholkaProductActivity openChair() throws Exception {
        BaraholkaProductActivity a = openProduct(sid, chair);
        TextView name = a.findViewById(R.id.bh_prod_detail_name);
        waitFor(() -> "Стул".contentEquals(name.getText()));
        return a;
    }

    private List<ChatMessage> ownersThread() throws Exception {
        return LansarelApi.fetchMessages(ctx, owner.token, buyer.phone, null, null, 50);
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 700, 3000);
    }

    @Test
    public void detailShowsPhotosFullScreenVideosPagingStarAndTheSellersChat() throws Exception {
        signIn(buyer);
        BaraholkaProductActivity a = openChair();
        LinearLayout thumbs = a.findViewById(R.id.bh_prod_detail_thumbs);
        assertEquals(2, thumbs.getChildCount());
        thumbs.getChildAt(1).performClick();
        assertEquals(1f, thumbs.getChildAt(1).getAlpha(), 0f);
        View photo = a.findViewById(R.id.bh_prod_detail_photo);
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatMediaViewerActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(1, full.getIntExtra(ChatMediaViewerActivity.EXTRA_INDEX, -1));
        assertEquals(3, full.getStringArrayListExtra(ChatMediaViewerActivity.EXTRA_URLS).size());

        ((ViewGroup) a.findViewById(R.id.bh_prod_detail_videos)).getChildAt(0).performClick();
        assertEquals(VideoChannelPlayerActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.bh_prod_detail_write).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(owner.phone, chat.getStringExtra("extra_phone"));

        // Paging follows the store's products; the star keeps the shown one locally.
        View next = a.findViewById(R.id.bh_prod_nav_next);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        TextView name = a.findViewById(R.id.bh_prod_detail_name);
        waitFor(() -> "Стол".contentEquals(name.getText()));
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bh_prod_nav_prev).getVisibility());
        a.findViewById(R.id.bh_prod_detail_star).performClick();
        assertTrue(BaraholkaProductFavPrefs.isFavorite(ctx, pk, sid, table));
        waitFor(() -> LansarelApi.fetchBaraholkaProductStats(ctx, owner.token, pk, sid, chair, "month", "", false)
                .viewCount == 1);
    }

    @Test
    public void ownersStatsOverlayCountsViewsAndStepsThroughYears() throws Exception {
        LansarelApi.recordBaraholkaProductView(ctx, buyer.token, pk, sid, chair);
        signIn(owner);
        BaraholkaProductActivity a = openChair();
        TextView badge = a.findViewById(R.id.bh_prod_detail_stats_badge);
        assertEquals("1", badge.getText().toString());
        a.findViewById(R.id.bh_prod_detail_stats).performClick();
        ViewGroup content = a.findViewById(android.R.id.content);
        int before = 1;
        waitFor(() -> content.getChildCount() == before + 1);
        View overlay = content.getChildAt(before);
        assertTrue(text(overlay, ctx.getString(R.string.bh_product_stats_total, 1)) != null);
        assertEquals(View.GONE, badge.getVisibility());
        int year = LocalDate.now(ZoneOffset.UTC).getYear();
        text(overlay, ctx.getString(R.string.bh_product_stats_year)).performClick();
        waitFor(() -> text(content.getChildAt(before), "Год " + year) != null);
        text(content.getChildAt(before), "‹").performClick();
        waitFor(() -> text(content.getChildAt(before), "Год " + (year - 1)) != null);
        text(content.getChildAt(before), ctx.getString(R.string.bh_product_stats_close)).performClick();
        assertEquals(before, content.getChildCount());
        assertEquals(0, LansarelApi.fetchBaraholkaStore(ctx, owner.token, pk, sid).getJSONArray("products")
                .getJSONObject(0).getInt("newViews"));
    }

    @Test
    public void buyAndTradeOffersArriveAsCardsWithQuickReplies() throws Exception {
        product(buyer, store(buyer, "Гараж Бориса"), "Дрель");
        signIn(buyer);
        BaraholkaProductActivity a = openChair();
        a.findViewById(R.id.bh_prod_detail_buy).performClick();
        find(dialogRoot(), EditText.class, e -> "1".contentEquals(e.getText())).setText("3");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ownersThread().size() == 1);
        ChatMessage buy = ownersThread().get(0);
        assertEquals("3", buy.meta.getJSONObject("baraholkaOffer").getString("takeQty"));
        assertEquals(ctx.getString(R.string.bh_buy_qty_text, "3"), buy.text);

        a.findViewById(R.id.bh_prod_detail_trade).performClick();
        waitFor(() -> text(dialogRoot(), "Дрель") != null);
        ((View) text(dialogRoot(), "Дрель").getParent().getParent()).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ownersThread().size() == 2);
        JSONObject trade = ownersThread().get(1).meta.getJSONObject("baraholkaOffer");
        assertEquals("trade", trade.getString("kind"));
        assertEquals("Дрель", trade.getJSONArray("offerItems").getJSONObject(0).getString("productName"));

        // The owner's chat shows both as cards; a quick reply answers the offer.
        signIn(owner);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(ctx, ChatActivity.class)
                .putExtra("extra_phone", buyer.phone).putExtra("extra_title", "Борис")).setup().get();
        RecyclerView rv = chat.findViewById(R.id.rv_messages);
        waitFor(() -> {
            layout(rv);
            return text(rv, ctx.getString(R.string.bh_offer_kind_trade)) != null;
        });
        assertTrue(text(rv, ctx.getString(R.string.bh_offer_kind_buy)) != null);
        assertTrue(text(rv, "×3") != null);
        assertTrue(text(rv, "Дрель") != null);
        text(rv, "Ещё актуально?").performClick();
        waitFor(() -> ownersThread().size() == 3);
        assertEquals("Ещё актуально?", ownersThread().get(2).text);
        String offerId = ownersThread().get(2).meta.getJSONObject("reply").getString("id");
        assertTrue(offerId.equals(buy.id) || offerId.equals(ownersThread().get(1).id));

        // The compose preset opens the reply dialog with the offer's photos; its text answers the offer.
        waitFor(() -> {
            layout(rv);
            return text(rv, ctx.getString(R.string.bh_quick_reply)) != null;
        });
        text(rv, ctx.getString(R.string.bh_quick_reply)).performClick();
        find(dialogRoot(), EditText.class, e -> true).setText("Завтра заберу");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ownersThread().size() == 4);
        assertEquals("Завтра заберу", ownersThread().get(3).text);
        assertTrue(ownersThread().get(3).meta.getJSONObject("reply").getString("id").length() > 0);
    }

    @Test
    public void shareSendsTheProductCardAndItsQrImageToAChat() throws Exception {
        signIn(buyer);
        BaraholkaProductActivity a = openChair();
        a.findViewById(R.id.bh_prod_detail_share).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogRoot().findViewById(R.id.rv_forward) != null);
        RecyclerView rv = dialogRoot().findViewById(R.id.rv_forward);
        layout(rv);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        dialogRoot().findViewById(R.id.btn_forward_send).performClick();
        waitFor(() -> ownersThread().size() == 2);
        JSONObject share = ownersThread().get(0).meta.getJSONObject("bhShare");
        assertEquals("product", share.getString("kind"));
        assertEquals(chair, share.getString("productId"));
        assertEquals(ownProduct(sid, 0).getJSONArray("photoUrls").getString(0), ownersThread().get(0).mediaUrl);
        ChatMessage qr = ownersThread().get(1);
        assertEquals(ctx.getString(R.string.bh_share_product_qr), qr.text);
        try (Response r = LansarelApi.httpClient().newCall(new Request.Builder()
                .url(LansarelApi.absoluteUrl(ctx, qr.mediaUrl)).build()).execute()) {
            byte[] png = r.body().bytes();
            assertEquals('P', png[1]);
            assertEquals('N', png[2]);
        }
        assertNull(ownersThread().get(1).meta == null ? null : ownersThread().get(1).meta.optJSONObject("bhShare"));
    }

    @Test
    public void aStoreIsSharedFromItsCoverMenu() throws Exception {
        signIn(buyer);
        BaraholkaStoreActivity screen = openStore(sid);
        TextView title = screen.findViewById(R.id.bh_store_detail_title);
        waitFor(() -> "Лавка Анны".contentEquals(title.getText()));
        screen.findViewById(R.id.bh_store_detail_cover).performLongClick();
        android.widget.ListView menu = find(dialogRoot(), android.widget.ListView.class, l -> true);
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        waitFor(() -> dialogRoot().findViewById(R.id.rv_forward) != null);
        RecyclerView rv = dialogRoot().findViewById(R.id.rv_forward);
        layout(rv);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        dialogRoot().findViewById(R.id.btn_forward_send).performClick();
        waitFor(() -> ownersThread().size() == 1);
        JSONObject share = ownersThread().get(0).meta.getJSONObject("bhShare");
        assertEquals("store", share.getString("kind"));
        assertEquals(sid, share.getString("storeId"));
    }

    @Test
    public void leavingTheStoreOrTheProductWhileItLoadsClosesQuietly() throws Exception {
        LansarelApi.uploadBaraholkaCoverBase64(ctx, owner.token, sid, JPEG);
        signIn(buyer);
        java.util.concurrent.CountDownLatch reply = ScreenChecks.holdReplies(server, "GET /api/v1/baraholka/store");
        ScreenChecks.leaveAsTheReplyArrives(openStore(sid), "io", reply);
        reply = ScreenChecks.holdReplies(server, "GET /api/v1/baraholka/store");
        ScreenChecks.leaveAsTheReplyArrives(openProduct(sid, chair), "io", reply);
    }
}
