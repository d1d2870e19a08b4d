// Stand-in for the HTTPS update server (updates.example, ota.example) and its report server (reports.example), port 443.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the update server. {@code /constr/?...&hardwareVersion=H&time=T&tokenConstr=K} checks the
 * time token (hex of the time plus the first 4 bytes of its MD5 in hex, XORed with the MD5 of K) and answers,
 * from stubs/data/ota/H/catalog.properties, the hardware version the parts are built for and, for each part
 * (firmware, resource, font, patch, gps), its URL, MD5, length, version, and Base64 name and description,
 * computed from the part's file (a catalogue may hold an MD5 of its own); otherwise {@code errortext}.
 * A part's URL {@code /download/?hw=H&part=P} redirects to {@code /files/H/NAME?part=P}, served with
 * a quoted Content-Disposition file name; asked for without {@code part}, a file comes without one.
 * Queries with {@code &report} or {@code &flashed} are recorded in {@link #reports}.
 */
public final class UpdateServer {
    private static final Path DATA = Path.of("stubs/data/ota");
    private static final String[] PARTS = {"firmware", "resource", "font", "patch", "gps"};
    private static UpdateServer instance;
    /** The query of every report received, oldest first. */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    private UpdateServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("test.tls.dir", "target/test-tls"), "updates-server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(FileServer::daemon));
        server.createContext("/", this::handle);
        FileServer.startDaemon(server::start);
    }

    /** Starts the server once for this JVM. */
    public static synchronized UpdateServer start() {
        try {
            if (instance == null) instance = new UpdateServer();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return instance;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = params(query);
            if (path.startsWith("/constr/") && (params.containsKey("report") || params.containsKey("flashed"))) {
                reports.add(query);
                FileServer.send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/constr/")) {
                FileServer.send(exchange, 200, catalogue(exchange, params).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/download/")) {
                String name = catalog(params.getOrDefault("hw", "")).getProperty(params.getOrDefault("part", ""));
                if (name == null) {
                    FileServer.send(exchange, 404, new byte[0]);
                } else {
                    exchange.getResponseHeaders().set("Location", "https://ota.example/files/" + params.get("hw") + "/" + name + "?part=" + params.get("part"));
                    FileServer.send(exchange, 302, new byte[0]);
                }
            } else if (path.startsWith("/files/") && !path.endsWith("/catalog.properties")
                    && FileServer.inside(DATA, DATA.resolve(path.substring(7)))) {
                Path file = DATA.resolve(path.substring(7));
                if (params.containsKey("part")) {
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
                }
                FileServer.send(exchange, 200, Files.readAllBytes(file));
            } else {
                FileServer.send(exchange, 404, new byte[0]);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject catalogue(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
        String hardware = params.getOrDefault("hardwareVersion", "");
        String time = decodeTime(params.getOrDefault("tokenConstr", ""), params.getOrDefault("time", ""));
        if (time == null) return new JSONObject().put("errortext", "the time token does not match the device token");
        Properties catalog = catalog(hardware);
        if (catalog.isEmpty()) return new JSONObject().put("errortext", "no update for hardware " + hardware);
        JSONObject answer = new JSONObject().put("hardwareVersion", catalog.getProperty("hardwareVersion", hardware));
        String host = exchange.getRequestHeaders().getFirst("Host");
        for (String part : PARTS) {
            String name = catalog.getProperty(part);
            if (name == null) continue;
            byte[] data = Files.readAllBytes(DATA.resolve(hardware).resolve(name));
            answer.put(part + "Url", "https://" + host + "/download/?hw=" + hardware + "&part=" + part)
                    .put(part + "Md5", catalog.getProperty(part + ".md5", hex(md5(data), 16)))
                    .put(part + "Length", Integer.toString(data.length))
                    .put(part + "Version", catalog.getProperty(part + ".version", ""))
                    .put(part + "Name", base64(catalog.getProperty(part + ".name", name)))
                    .put(part + "Desc", base64(catalog.getProperty(part + ".desc", "")));
        }
        return answer;
    }

    /** The time a time token carries, or null when its check digits do not match. */
    public static String decodeTime(String deviceToken, String hex) {
        byte[] key = md5(deviceToken.getBytes(StandardCharsets.UTF_8));
        StringBuilder plain = new StringBuilder();
        try {
            for (int i = 0; i + 1 < hex.length(); i += 2) {
                plain.append((char) (Integer.parseInt(hex.substring(i, i + 2), 16) ^ (key[i / 2 % key.length] & 0xFF)));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (plain.length() < 8) return null;
        String time = plain.substring(0, plain.length() - 8);
        return plain.substring(time.length()).equals(hex(md5(time.getBytes(StandardCharsets.UTF_8)), 4)) ? time : null;
    }

    /** The catalogue of a hardware version; empty when there is none. */
    static Properties catalog(String hardware) throws IOException {
        Properties catalog = new Properties();
        Path file = DATA.resolve(hardware).resolve("catalog.properties");
        if (!hardware.isEmpty() && FileServer.inside(DATA, file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                catalog.load(reader);
            }
        }
        return catalog;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) params.put(eq < 0 ? pair : pair.substring(0, eq),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes, int count) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < count; i++) hex.append(String.format("%02x", bytes[i] & 0xFF));
        return hex.toString();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
