package com.lansarel.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lansarel.stubs.LansarelStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The stand-in on a free port, a store owner and a buyer, and finders for the market's dialogs. */
public abstract class BaraholkaTestBase {

    protected LansarelStubServer server;
    protected Context ctx;
    protected LansarelApi.AuthResult owner;
    protected LansarelApi.AuthResult buyer;
    protected String pk;

    @Before
    public void startServer() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        owner = GamesRoomsTest.account(ctx, "+79120000001", "Анна");
        buyer = GamesRoomsTest.account(ctx, "+79120000002", "Борис");
        LansarelApi.addContactByPhone(ctx, owner.token, buyer.phone);
        LansarelApi.addContactByPhone(ctx, buyer.token, owner.phone);
        pk = owner.phone.replaceAll("\\D", "");
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    protected interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds (the screens' workers are real threads). */
    protected static void waitFor(Check c) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.holds()) return;
            if (System.currentTimeMillis() > end) fail("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            Thread.sleep(20);
        }
    }

    protected void signIn(LansarelApi.AuthResult a) {
        SessionPrefs.save(ctx, a.token, a.phone, "user");
    }

    protected String store(LansarelApi.AuthResult who, String name) throws Exception {
        return LansarelApi.saveBaraholkaStore(ctx, who.token,
                new JSONObject().put("createNew", true).put("name", name)).getString("storeId");
    }

    protected String product(LansarelApi.AuthResult who, String sid, String name) throws Exception {
        return LansarelApi.upsertBaraholkaProduct(ctx, who.token, new JSONObject().put("storeId", sid)
                .put("name", name).put("price", "100")).getJSONObject("product").getString("id");
    }

    protected JSONObject ownProduct(String sid, int i) throws Exception {
        return LansarelApi.fetchMyBaraholkaStore(ctx, owner.token, sid).getJSONArray("products").getJSONObject(i);
    }

    protected BaraholkaStoreActivity openStore(String sid) {
        return Robolectric.buildActivity(BaraholkaStoreActivity.class, new Intent(ctx, BaraholkaStoreActivity.class)
                .putExtra("phoneKey", pk).putExtra("storeId", sid)).setup().get();
    }

    protected BaraholkaProductActivity openProduct(String sid, String pid) {
        return Robolectric.buildActivity(BaraholkaProductActivity.class, new Intent(ctx, BaraholkaProductActivity.class)
                .putExtra("phoneKey", pk).putExtra("storeId", sid).putExtra("productId", pid)).setup().get();
    }

    protected static View dialogRoot() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow().getDecorView();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View v, Class<T> type, Predicate<T> p) {
        if (type.isInstance(v) && p.test((T) v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, p);
                if (t != null) return t;
            }
        }
        return null;
    }

    protected static TextView text(View root, String s) {
        return find(root, TextView.class, t -> s.contentEquals(t.getText()));
    }

    protected static EditText hint(View root, String s) {
        return find(root, EditText.class, e -> e.getHint() != null && s.contentEquals(e.getHint()));
    }

    /** A real JPEG (graphics mode NATIVE) planted as a picked file. */
    protected Uri jpeg(String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(ctx.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(f);
    }

    protected static void pick(Activity a, Uri... uris) {
        Intent data = new Intent().setData(uris[0]);
        if (uris.length > 1) {
            android.content.ClipData clip = android.content.ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new android.content.ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    protected static final int WHITE = Color.WHITE;
}
