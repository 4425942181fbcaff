package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.lansarel.stubs.LansarelStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * LansarelApi against the stand-in from stubs/, started on a free port. A plain Application, so
 * the app's own start-up probe of the servers does not move the active base under the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LansarelApiTest {

    private LansarelStubServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private LansarelApi.AuthResult account(String phone, String name) throws Exception {
        LansarelApi.AuthResult r = LansarelApi.auth(ctx, phone, "2468");
        if (r.needCreate) r = LansarelApi.authCreate(ctx, phone, "2468", name, "Казань", "");
        assertTrue(r.error, r.ok);
        return r;
    }

    private static String errorOf(ThrowingRunnable r) {
        try {
            r.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void newPhoneCreatesAccountAndWrongPinIsRefused() throws Exception {
        LansarelApi.AuthResult first = LansarelApi.auth(ctx, "8 (912) 000-11-22", "1234");
        assertFalse(first.ok);
        assertTrue(first.needCreate);

        LansarelApi.AuthResult created = LansarelApi.authCreate(ctx, "89120001122", "1234", "Анна", "Казань", "учитель");
        assertTrue(created.ok);
        assertEquals("+79120001122", created.phone);
        assertTrue(created.hasMyCityField);
        assertEquals("Анна", created.myDisplayName);

        LansarelApi.AuthResult wrong = LansarelApi.auth(ctx, "+79120001122", "9999");
        assertFalse(wrong.ok);
        assertEquals("wrong_pin", wrong.error);
        assertEquals(4, wrong.attemptsLeft);
        assertTrue(LansarelApi.auth(ctx, "+79120001122", "1234").ok);
    }

    @Test
    public void contactsAndMessages() throws Exception {
        LansarelApi.AuthResult anna = account("+79120001122", "Анна");
        LansarelApi.AuthResult boris = account("+79120003344", "Борис");
        LansarelApi.addContactByPhone(ctx, anna.token, boris.phone);

        List<ContactItem> contacts = LansarelApi.fetchContacts(ctx, anna.token).contacts;
        assertEquals(1, contacts.size());
        assertEquals(boris.phone, contacts.get(0).id);
        assertEquals("Борис", contacts.get(0).title);
        assertEquals("Анна", LansarelApi.peekContactsCache(anna.token).myDisplayName);

        ChatMessage sent = LansarelApi.sendMessage(ctx, anna.token, "8 912 000-33-44", "text", "Привет", null, null);
        assertEquals(anna.phone, sent.from);
        assertTrue(sent.ts > 0);
        assertEquals(1, LansarelApi.fetchContacts(ctx, boris.token).contacts.get(0).unreadCount);
        List<ChatMessage> got = LansarelApi.fetchMessages(ctx, boris.token, anna.phone, null, null, 50);
        assertEquals(sent.id, got.get(0).id);
        assertEquals("Привет", got.get(0).text);

        ChatMessage g = LansarelApi.sendGroupMessage(ctx, anna.token, "g1", "text", "Всем", null, null, null);
        ChatMessage g2 = LansarelApi.sendGroupMessage(ctx, anna.token, "g1", "text", "Ещё", null, null, null);
        List<ChatMessage> page = LansarelApi.fetchGroupMessages(ctx, anna.token, "g1", null, g2.id, 50);
        assertEquals(1, page.size());
        assertEquals(g.id, page.get(0).id);
        assertEquals(2, LansarelApi.fetchGroupMessages(ctx, anna.token, "g1", null, null, 50, g.id).size());
        assertEquals("not_in_group", errorOf(() -> LansarelApi.fetchGroupMessages(ctx, boris.token, "g1", null, null, 50)));
        assertEquals("bad_group_id", errorOf(() -> LansarelApi.sendGroupMessage(ctx, anna.token, "g 1", "text", "x", null, null, null)));
    }

    @Test
    public void uploadedFileIsServedBack() throws Exception {
        LansarelApi.AuthResult anna = account("+79120001122", "Анна");
        byte[] content = "Список покупок".getBytes(StandardCharsets.UTF_8);
        File f = new File(ctx.getCacheDir(), "список.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        int[] lastPct = {-1};
        String path = LansarelApi.uploadMediaFromUri(ctx, anna.token, Uri.fromFile(f), f.getName(), "text/plain",
                null, pct -> lastPct[0] = pct, f.length(), f.lastModified());
        assertTrue(path, path.startsWith("/media/"));
        assertEquals(100, lastPct[0]);
        assertEquals("data:text/plain;base64," + Base64.encodeToString(content, Base64.NO_WRAP),
                LansarelApi.fetchMediaDataUri(ctx, anna.token, path, 0));

        ChatMessage m = LansarelApi.sendMessage(ctx, anna.token, anna.phone, "file", "", path, f.getName());
        assertEquals(content.length, m.fileSize);
        assertEquals("список.txt", ChatMessage.displayAttachmentFileName(m));
    }

    /** A socket of the app's signalling client for the account; every frame it gets lands in the queue. */
    private WebRtcSignalingClient signalling(LansarelApi.AuthResult who, BlockingQueue<JSONObject> frames) throws Exception {
        SessionPrefs.save(ctx, who.token, who.phone, who.role);
        WebRtcSignalingClient c = new WebRtcSignalingClient();
        c.setListener(new WebRtcSignalingClient.Listener() {
            @Override public void onOpen() {}
            @Override public void onJsonMessage(JSONObject msg) { frames.add(msg); }
            @Override public void onClosing() {}
            @Override public void onFailure(Throwable t) {}
        });
        c.connect(LansarelWebRtcNet.signalingWebSocketUrl(ctx));
        assertEquals("webrtc_welcome", frames.poll(5, TimeUnit.SECONDS).optString("type"));
        return c;
    }

    @Test
    public void callSignallingIsRelayed() throws Exception {
        LansarelApi.AuthResult anna = account("+79120001122", "Анна");
        LansarelApi.AuthResult boris = account("+79120003344", "Борис");
        BlockingQueue<JSONObject> toAnna = new LinkedBlockingQueue<>();
        BlockingQueue<JSONObject> toBoris = new LinkedBlockingQueue<>();
        WebRtcSignalingClient a = signalling(anna, toAnna);
        WebRtcSignalingClient b = signalling(boris, toBoris);
        a.send(new JSONObject().put("type", "webrtc").put("to", boris.phone).put("callId", "c1")
                .put("body", new JSONObject().put("k", "invite").put("media", "video")));
        JSONObject invite = toBoris.poll(5, TimeUnit.SECONDS);
        assertEquals(anna.phone, invite.getString("from"));
        assertEquals("video", invite.getJSONObject("body").getString("media"));
        b.send(new JSONObject().put("type", "webrtc").put("to", anna.phone).put("callId", "c1")
                .put("body", new JSONObject().put("k", "accept")));
        assertEquals("accept", toAnna.poll(5, TimeUnit.SECONDS).getJSONObject("body").getString("k"));
        a.closeQuietly();
        b.closeQuietly();
    }

    @Test
    public void clientRules() throws Exception {
        assertEquals("+79123456789", LansarelApi.normalizePhone("8 (912) 345-67-89"));
        assertEquals("+79123456789", LansarelApi.normalizePhone("9123456789"));
        assertEquals("+79123456789", LansarelApi.normalizePhone(LansarelApi.normalizePhone("79123456789")));
        assertEquals("+380441234567", LansarelApi.normalizePhone("+380 44 123 45 67"));
        assertNull(LansarelApi.normalizePhone("380441234567"));
        assertNull(LansarelApi.normalizePhone("Анна"));
        assertNull(LansarelApi.normalizePhone(""));

        assertEquals("invalid_token", errorOf(() -> LansarelApi.fetchContacts(ctx, "no-such-token")));
        assertEquals("http://h/media/a.jpg?x=1&max=512",
                LansarelApi.mediaUrlWithServerPreviewMax("http://h/media/a.jpg?max=90&x=1", 512));
        assertEquals("/media/a/b.jpg", LansarelApi.normalizeMediaPathForApi("http://h:1/media/a/b.jpg?max=512"));
    }

    @Test
    public void whatsNewPicksTheExactVersionNotALongerOne() {
        String catalog = "1.2.30 (46): new\n1.2.3 (45): old";
        assertEquals("old", LansarelApi.pickUpdateInfoLineForVersion(catalog, "1.2.3", 45));
        assertEquals("new", LansarelApi.pickUpdateInfoLineForVersion(catalog, "1.2.30", 46));
    }

    @Test
    public void baseSelectionAndFallback() throws Exception {
        assertEquals(server.baseUrl(), LansarelApi.workingBase(ctx));
        assertTrue(LansarelApi.pingHealth(ctx).jsonOk);
        LansarelApi.setManualServerSelection(ctx, true);
        LansarelApi.setManualSelectedBase(ctx, "http://127.0.0.1:9/");
        assertEquals("http://127.0.0.1:9", LansarelApi.workingBase(ctx));
        LansarelApi.setManualServerSelection(ctx, false);

        // A dead active base: the client falls back to the configured primary and keeps it.
        String dead;
        try (ServerSocket s = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + s.getLocalPort();
        }
        // The configured primary is read through the context: here it names a stand-in on a free
        // port, so that no other test JVM's client can reach this one.
        LansarelStubServer primary = new LansarelStubServer().start(0);
        android.content.res.Resources res = ctx.getResources();
        Context ctx = new android.content.ContextWrapper(this.ctx) {
            @Override
            public android.content.res.Resources getResources() {
                return new android.content.res.Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.lansarel_api_base ? primary.baseUrl() : res.getString(id);
                    }
                };
            }
        };
        try {
            ApiBaseStore.setActiveBase(ctx, dead);
            assertFalse(LansarelApi.pingHealth(ctx).completed);
            assertTrue(LansarelApi.auth(ctx, "+79120005566", "1357").needCreate);
            assertEquals(LansarelApi.primaryApiBase(ctx), ApiBaseStore.getActiveBase(ctx));

            ApiBaseStore.setActiveBase(ctx, dead);
            String picked = LansarelApi.pickFastestReachableBase(ctx);
            assertTrue(picked, picked.equals(LansarelApi.primaryApiBase(ctx)) || picked.equals(LansarelApi.backupApiBase(ctx)));
        } finally {
            primary.close();
        }
    }
}
