package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lansarel.stubs.LansarelStubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** "My channels" in the account screen, against the stand-in (port 0). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoChannelsAccountTest {

    private static final String OWNER = "+79000000021";

    private LansarelStubServer server;
    private Context ctx;
    private String token;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        token = LansarelApi.authCreate(ctx, OWNER, "2468", "Олег", "Казань", "").token;
        SessionPrefs.save(ctx, token, OWNER, "user");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private List<LansarelApi.VideoChannelListItem> mine() {
        try {
            return LansarelApi.fetchMyVideoChannelsList(ctx, token);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    @Test
    public void createSaveSelectAndDeleteCover() throws Exception {
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_account_vc_create).performClick();
        ((EditText) a.findViewById(R.id.et_account_vc_name)).setText("Кухня");
        ((EditText) a.findViewById(R.id.et_account_vc_desc)).setText("Рецепты");
        a.findViewById(R.id.btn_account_vc_save).performClick();
        TextView current = a.findViewById(R.id.account_vc_current_name);
        waitUntil(() -> "Кухня".equals(current.getText().toString()));
        assertEquals(1, mine().size());
        assertEquals("Рецепты", LansarelApi.fetchMyVideoChannel(ctx, token, "default").description);

        String cover = LansarelApi.uploadChannelCoverBase64(ctx, token, new byte[]{1, 2, 3}, "default");
        assertTrue(cover.startsWith("/media/"));
        a.findViewById(R.id.btn_account_vc_delete_cover).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> mine().size() == 1 && mine().get(0).coverUrl.isEmpty());
    }
}
