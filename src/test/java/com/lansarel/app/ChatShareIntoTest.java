package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Sharing into the app from another app, and the lansarel:// links. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatShareIntoTest extends ChatTestBase {

    /** The share screen up to the picked recipients; returns the service start it asks for. */
    private Intent shareAndPickFirst(Intent send, ShareIntoActivity[] out) throws Exception {
        ShareIntoActivity a = Robolectric.buildActivity(ShareIntoActivity.class, send).setup().get();
        out[0] = a;
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView rv = d.findViewById(R.id.rv_forward);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        EditText cap = d.findViewById(R.id.et_share_comment);
        if (d.findViewById(R.id.share_comment_wrap).getVisibility() == View.VISIBLE) cap.setText(" Список на завтра ");
        d.findViewById(R.id.btn_forward_send).performClick();
        Intent svc = shadowOf((Application) ctx).getNextStartedService();
        assertEquals(ShareSendService.class.getName(), svc.getComponent().getClassName());
        return svc;
    }

    @Test
    public void sharedFileIsUploadedAndSentWithItsCaptionToThePickedContact() throws Exception {
        File f = new File(ctx.getCacheDir(), "заметка.txt");
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write("Купить хлеб".getBytes(StandardCharsets.UTF_8));
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        ShareIntoActivity[] a = new ShareIntoActivity[1];
        Intent svc = shareAndPickFirst(send, a);
        Robolectric.buildService(ShareSendService.class, svc).create().startCommand(0, 1);
        TextView title = a[0].findViewById(R.id.share_send_title);
        waitUntil(() -> a[0].getString(R.string.share_into_ok).contentEquals(title.getText()));
        List<ChatMessage> got = LansarelApi.fetchMessages(ctx, peer.token, me.phone, null, null, 10);
        assertEquals(1, got.size());
        assertEquals("file", got.get(0).type);
        assertEquals("заметка.txt", got.get(0).fileName);
        assertEquals("Список на завтра", got.get(0).text);
        ScreenChecks.assertOwnToolbarOnly(a[0]);
    }

    @Test
    public void leavingWhileTheContactsLoadShowsNoPicker() throws Exception {
        java.util.concurrent.CountDownLatch reply = ScreenChecks.holdReplies(server, "GET /api/v1/contacts");
        ShareIntoActivity a = Robolectric.buildActivity(ShareIntoActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Ссылка")).setup().get();
        ScreenChecks.leaveAsTheReplyArrives(a, "io", reply);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelStopsTheSendingBeforeAnythingGoesOut() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Ссылка");
        ShareIntoActivity[] a = new ShareIntoActivity[1];
        Intent svc = shareAndPickFirst(send, a);
        ScreenChecks.assertUsable(a[0].getWindow().getDecorView(), R.id.btn_share_cancel, R.id.btn_share_close);
        a[0].findViewById(R.id.btn_share_cancel).performClick();
        Robolectric.buildService(ShareSendService.class, svc).create().startCommand(0, 1);
        TextView title = a[0].findViewById(R.id.share_send_title);
        waitUntil(() -> a[0].getString(R.string.share_into_cancelled).contentEquals(title.getText()));
        assertTrue(LansarelApi.fetchMessages(ctx, peer.token, me.phone, null, null, 10).isEmpty());
    }

    @Test
    public void deepLinksOpenTheirScreens() {
        ShareDeepLinkActivity a = Robolectric.buildActivity(ShareDeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("lansarel://baraholka?pk=79120003344&sid=s1&pid=p7"))).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BaraholkaProductActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p7", next.getStringExtra(BaraholkaProductActivity.EXTRA_PRODUCT_ID));
        assertTrue(a.isFinishing());

        a = Robolectric.buildActivity(ShareDeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("lansarel://video?pk=79120003344&vid=v9"))).setup().get();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoChannelActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("default", next.getStringExtra("extra_channel_id"));
        assertEquals("v9", next.getStringExtra("extra_focus_video_id"));
    }

    @Test
    public void deepLinkWithoutSessionGoesToLogin() {
        SessionPrefs.clear(ctx);
        ShareDeepLinkActivity a = Robolectric.buildActivity(ShareDeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("lansarel://channel?pk=79120003344"))).setup().get();
        assertEquals(AccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
