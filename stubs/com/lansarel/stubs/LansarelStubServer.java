// Stands in for the Lansarel backend as a whole: one HTTP server on loopback (port 8177 unless
// told otherwise) that answers the app's API, serves uploaded media and upgrades to websockets.
// Endpoints live in route tables; each area adds its own class with a register(server) method.
package com.lansarel.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/** The stand-in server: state in memory, answers built from it. */
public final class LansarelStubServer implements Closeable {

    public static final int DEFAULT_PORT = 8177;

    public interface Handler {
        MockResponse handle(Exchange x) throws Exception;
    }

    /** An error answer: the status and the code the client shows as its exception message. */
    public static final class ApiError extends Exception {
        final int status;

        public ApiError(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    /** One request as a handler sees it. */
    public static final class Exchange {
        public final RecordedRequest request;
        public final HttpUrl url;
        public final StubState state;
        private byte[] body;

        Exchange(RecordedRequest request, StubState state) {
            this.request = request;
            this.url = request.getRequestUrl();
            this.state = state;
        }

        /** A query parameter, "" when absent. */
        public String query(String name) {
            String v = url.queryParameter(name);
            return v != null ? v.trim() : "";
        }

        public byte[] bytes() {
            if (body == null) body = request.getBody().readByteArray();
            return body;
        }

        public JSONObject json() throws ApiError {
            String s = new String(bytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
            try {
                return s.isEmpty() ? new JSONObject() : new JSONObject(s);
            } catch (JSONException e) {
                throw new ApiError(400, "invalid_json");
            }
        }

        /** The account of ?token=; otherwise 401 invalid_token. */
        public StubState.Account account() throws ApiError {
            StubState.Account a = state.byToken(query("token"));
            if (a == null) throw new ApiError(401, "invalid_token");
            return a;
        }
    }

    private final StubState state = new StubState();
    private final Map<String, Handler> exact = new LinkedHashMap<>();
    private final Map<String, Handler> prefixes = new LinkedHashMap<>();
    private final MockWebServer server = new MockWebServer();

    public LansarelStubServer() {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        CoreRoutes.register(this);
        ChatRoutes.register(this);
        VideoChannelRoutes.register(this);
        WalkieRoutes.register(this);
        WebRtcRelay.register(this);
        RadioNannyRoutes.register(this);
        BaraholkaRoutes.register(this);
        WeatherRoutes.register(this);
        CuttingCalcRoutes.register(this);
        GamesRoutes.register(this);
        AccountRoutes.register(this);
        GroupRoutes.register(this);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // MockWebServer keeps every request for tests to take; nobody takes them here.
                while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
                }
                return LansarelStubServer.this.dispatch(request);
            }
        });
    }

    /** method and path exactly, e.g. route("GET", "/api/v1/health", ...). */
    public void route(String method, String path, Handler h) {
        exact.put(method + " " + path, h);
    }

    /** Every path that starts with prefix, e.g. "/media/". */
    public void routePrefix(String method, String prefix, Handler h) {
        prefixes.put(method + " " + prefix, h);
    }

    public StubState state() {
        return state;
    }

    /** Port 0 takes a free port; port() tells which. */
    public LansarelStubServer start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    public int port() {
        return server.getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private MockResponse dispatch(RecordedRequest request) {
        Exchange x = new Exchange(request, state);
        String key = request.getMethod() + " " + x.url.encodedPath();
        Handler h = exact.get(key);
        for (Map.Entry<String, Handler> e : prefixes.entrySet()) {
            if (h == null && key.startsWith(e.getKey())) h = e.getValue();
        }
        try {
            if (h == null) throw new ApiError(404, "not_found");
            synchronized (state) {
                return h.handle(x);
            }
        } catch (ApiError e) {
            return json(e.status, error(e.getMessage()));
        } catch (Exception e) {
            return json(500, error("server_error"));
        }
    }

    public static MockResponse json(int status, JSONObject body) {
        return new MockResponse()
                .setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    public static MockResponse ok(JSONObject body) throws JSONException {
        return json(200, body.put("ok", true));
    }

    public static JSONObject error(String code) {
        try {
            return new JSONObject().put("ok", false).put("error", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An HTML page: the title, then a table whose first row is its head; cells are escaped, times (Long) shown in UTC. */
    static MockResponse table(String title, List<Object[]> rows) {
        StringBuilder b = new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>").append(title)
                .append("</title></head><body><h1>").append(title).append("</h1><table border=\"1\">");
        for (Object[] row : rows) {
            b.append("<tr>");
            for (Object c : row) {
                String v = c instanceof Long ? ((Long) c > 0 ? Instant.ofEpochMilli((Long) c).toString() : "—") : String.valueOf(c);
                String tag = row == rows.get(0) ? "th>" : "td>";
                b.append('<').append(tag).append(v.replace("&", "&amp;").replace("<", "&lt;")).append("</").append(tag);
            }
            b.append("</tr>");
        }
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(b.append("</table></body></html>").toString());
    }

    /** Runs the stand-in until the process is stopped. Argument: the port (default 8177, 0 = any free). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        LansarelStubServer s = new LansarelStubServer().start(port);
        System.out.println("Lansarel stand-in listening on " + s.baseUrl() + " port " + s.port());
        new CountDownLatch(1).await();
    }
}
