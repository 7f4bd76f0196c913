/*
 * Stand-in for the servers the app talks to (not the real ones, which can't be had here): the
 * exam server under every host name the code gives it (stubs/hosts maps them all to this
 * machine), HTTP on 127.0.0.1 ports 80, 8080 and 8085 and HTTPS on 443, routed by path; the
 * modules listed in MODULES add their calls and their own sockets (message and push servers).
 * State lives in memory, seeded from the data files in stubs/server/data.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServers {
    /** A call: returns a String, JSONObject/JSONArray, byte[] or a Reply. */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A reply with its own status, content type or cookies. */
    public static final class Reply {
        public int status = 200;
        public String type = "text/plain; charset=utf-8";
        public byte[] body = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** The modules that add calls and sockets; each has a static register(). */
    static final String[] MODULES = {
        "stubserver.LoginApi",
        "stubserver.FilesApi",
        "stubserver.PushServer",
        "stubserver.FriendsApi",
        "stubserver.MessageServer",
        "stubserver.KaowuApi",
        "stubserver.ShijuanApi",
        "stubserver.CalendarApi",
        "stubserver.GeoApi",
        "stubserver.NewsApi",
    };

    static final Map<String, Handler> ROUTES = new ConcurrentHashMap<>();

    private StubServers() {
    }

    /** Adds a call: a request whose path ends with this path (case ignored) goes to the handler; returns the one it replaces. */
    public static Handler route(String path, Handler h) {
        return ROUTES.put(path.toLowerCase(), h);
    }

    /** Starts every stand-in once per JVM. */
    public static synchronized void start() {
        if (System.getProperty("kwt.stubs.up") != null) {
            return;
        }
        try {
            for (String m : MODULES) {
                Class.forName(m).getMethod("register").invoke(null);
            }
            for (int port : new int[] {80, 8080, 8085}) {
                HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
                serve(s);
            }
            HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            SSLContext ssl = sslContext();
            ssl.createSSLEngine(); // sets up the JDK's TLS tables now, before Robolectric adds its own provider
            tls.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                @Override
                public void configure(com.sun.net.httpserver.HttpsParameters p) {
                    javax.net.ssl.SSLParameters sp = getSSLContext().getDefaultSSLParameters();
                    sp.setProtocols(new String[] {"TLSv1.2"});
                    p.setSSLParameters(sp);
                }
            });
            serve(tls);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers failed to start", e);
        }
        System.setProperty("kwt.stubs.up", "1");
    }

    private static void serve(HttpServer s) {
        s.createContext("/", StubServers::exchange);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        s.start();
    }

    private static SSLContext sslContext() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore", "target/stub-tls.p12");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static Handler find(String path) {
        String p = path.toLowerCase();
        Handler best = null;
        int len = -1;
        for (Map.Entry<String, Handler> e : ROUTES.entrySet()) {
            if (p.endsWith(e.getKey()) && e.getKey().length() > len) {
                best = e.getValue();
                len = e.getKey().length();
            }
        }
        return best;
    }

    private static void exchange(HttpExchange ex) {
        Reply reply;
        try {
            Req req = new Req(ex);
            Handler h = find(req.path);
            if (h == null) {
                reply = new Reply(404, "text/plain", ("no such call: " + req.path).getBytes(StandardCharsets.UTF_8));
            } else {
                reply = toReply(h.handle(req));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                ex.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    static Reply toReply(Object o) {
        if (o instanceof Reply) {
            return (Reply) o;
        }
        if (o instanceof byte[]) {
            return new Reply(200, "application/octet-stream", (byte[]) o);
        }
        String s = String.valueOf(o);
        String type = (o instanceof JSONObject || o instanceof org.json.JSONArray)
                ? "application/json; charset=utf-8" : "text/html; charset=utf-8";
        return new Reply(200, type, s.getBytes(StandardCharsets.UTF_8));
    }

    /** Page {@code page} (from 1; less counts as 1) of {@code size} rows. */
    public static <T> java.util.List<T> page(java.util.List<T> rows, int page, int size) {
        int from = Math.min(rows.size(), (Math.max(page, 1) - 1) * Math.max(size, 0));
        return rows.subList(from, Math.min(rows.size(), from + Math.max(size, 0)));
    }

    /** A data file of stubs/server/data, read fresh (each module keeps what it changes). */
    public static JSONObject data(String name) {
        try {
            File f = new File(System.getProperty("kwt.stubs.data", "stubs/server/data"), name + ".json");
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in data " + name, e);
        }
    }

    /** One request: its path, its query, form and multipart fields, and its cookies. */
    public static final class Req {
        public final String method;
        public final String host;
        public final String path;
        public final byte[] body;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();
        public final Map<String, String> cookies = new LinkedHashMap<>();
        final HttpExchange ex;

        Req(HttpExchange ex) throws Exception {
            this.ex = ex;
            method = ex.getRequestMethod();
            host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            path = ex.getRequestURI().getPath();
            parseForm(ex.getRequestURI().getRawQuery());
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                in.transferTo(bo);
            }
            body = bo.toByteArray();
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("multipart/form-data")) {
                parseMultipart(ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""));
            } else if (ct.startsWith("application/x-www-form-urlencoded") || (body.length > 0 && !ct.contains("json") && !ct.startsWith("application/octet"))) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String c : cookie.split(";")) {
                    int i = c.indexOf('=');
                    if (i > 0) {
                        cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
                    }
                }
            }
        }

        private void parseForm(String q) throws Exception {
            if (q == null || q.isEmpty()) {
                return;
            }
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
                String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
                params.put(k, v);
            }
        }

        private void parseMultipart(String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0) {
                    continue;
                }
                String headers = part.substring(0, head);
                String content = part.substring(head + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                java.util.regex.Matcher n = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!n.find()) {
                    continue;
                }
                java.util.regex.Matcher f = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (f.find()) {
                    files.put(n.group(1), bytes);
                    fileNames.put(n.group(1), new String(f.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                } else {
                    params.put(n.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String def) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? def : v;
        }

        public int intParam(String name, int def) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (Exception e) {
                return def;
            }
        }
    }
}
