/*
 * Serves every exchange through dispatch, over HTTP on port 80 and also over HTTPS on 443 when a
 * keystore path is given. dispatch wraps the exchange in a Request and tries, in registration
 * order, the handlers that register put into SITES for the Host header. It answers 404 when none
 * claims the request, and 500 with the exception text when a handler throws. Request reads the
 * whole body once and merges query fields and then urlencoded or multipart fields into params, so
 * a body field overwrites a query field of the same name. Data caches each JSON file after its
 * first read. register must fill SITES before the servers start.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stub server: a small replacement, on this machine, of every outside web site the app calls.
 * It listens on ports 80 and 443 of one loopback address (args: address, stubs folder, keystore)
 * and picks the site by the Host header. Every answer is rendered from stubs/data.
 */
public class StubServer {

    /** One part of a web site: answers the requests it knows and returns true, else false. */
    public interface Handler {
        boolean handle(Request request) throws IOException;
    }

    /** Host name → the handlers of that site, tried in turn. */
    static final Map<String, List<Handler>> SITES = new HashMap<>();

    public static void route(Handler handler, String... hosts) {
        for (String host : hosts) SITES.computeIfAbsent(host, h -> new ArrayList<>()).add(handler);
    }

    static String dataDir = "stubs/data";

    static void register() {
        FilmixCatalogue.register();
        FilmixAccount.register();
        FilmixProfile.register();
        PlaySources.register();
        SourceScreens.register();
        TorrentSites.register();
        DrawerScreens.register();
        MoonwalkSites.register();
    }

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        if (args.length > 1) dataDir = args[1] + "/data";
        register();
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        http.createContext("/", StubServer::dispatch);
        http.start();
        if (args.length > 2) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(args[2])) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", StubServer::dispatch);
            https.start();
        }
        System.out.println("stub server ready on " + address);
    }

    static void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        try {
            boolean handled = false;
            for (Handler handler : SITES.getOrDefault(request.host, new ArrayList<>())) {
                if (handled = handler.handle(request)) break;
            }
            if (!handled) request.notFound();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                request.send(500, "text/plain", String.valueOf(e));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /** One request, with its query and form parameters parsed, and the ways to answer it. */
    public static class Request {
        public final HttpExchange exchange;
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> cookies = new HashMap<>();
        public final String body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String h = exchange.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
            path = exchange.getRequestURI().getRawPath();
            parse(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(out);
            body = out.toString(StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(type.substring(type.indexOf("boundary=") + 9));
            } else if (!body.isEmpty() && (type == null || type.contains("urlencoded"))) {
                parse(body);
            }
            List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
            if (cookieHeaders != null) {
                for (String header : cookieHeaders) {
                    for (String pair : header.split(";")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) return;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(decode(key), decode(value));
            }
        }

        private void parseMultipart(String boundary) {
            for (String part : body.split("--" + boundary)) {
                int name = part.indexOf("name=\"");
                int start = part.indexOf("\r\n\r\n");
                if (name < 0 || start < 0) continue;
                String key = part.substring(name + 6, part.indexOf('"', name + 6));
                String value = part.substring(start + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                params.put(key, value);
            }
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        public String param(String name, String otherwise) {
            String value = params.get(name);
            return value == null ? otherwise : value;
        }

        public void header(String name, String value) {
            exchange.getResponseHeaders().add(name, value);
        }

        public void send(int code, String contentType, String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }

        public void html(String text) throws IOException {
            send(200, "text/html", text);
        }

        public void json(Object value) throws IOException {
            send(200, "application/json", value instanceof String ? (String) value : new Gson().toJson(value));
        }

        public void notFound() throws IOException {
            send(404, "text/html", "<html><body>404</body></html>");
        }
    }

    /** The stub data set, read from stubs/data. */
    public static class Data {
        private static final Map<String, JsonObject> FILES = new HashMap<>();

        public static synchronized JsonObject file(String name) {
            return FILES.computeIfAbsent(name, n -> {
                try (InputStreamReader in = new InputStreamReader(new FileInputStream(dataDir + "/" + n), StandardCharsets.UTF_8)) {
                    return new Gson().fromJson(in, JsonObject.class);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }

        public static List<JsonObject> films() {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : file("films.json").getAsJsonArray("films")) list.add(e.getAsJsonObject());
            return list;
        }

        public static JsonObject film(long id) {
            for (JsonObject f : films()) if (f.get("id").getAsLong() == id) return f;
            return null;
        }

        /** Films whose Russian or original title contains the query, ignoring case. */
        public static List<JsonObject> search(String query) {
            List<JsonObject> list = new ArrayList<>();
            if (query == null || query.trim().isEmpty()) return list;
            String q = query.trim().toLowerCase();
            for (JsonObject f : films()) {
                if (f.get("title").getAsString().toLowerCase().contains(q)
                        || f.get("original").getAsString().toLowerCase().contains(q)) list.add(f);
            }
            return list;
        }

        public static JsonArray users() {
            return file("films.json").getAsJsonArray("users");
        }
    }
}
