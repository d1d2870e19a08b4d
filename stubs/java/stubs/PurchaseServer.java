// Stand-in for the purchase server that answers the payload of a donation purchase (see below).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the purchase server (purchases.example, port 3236). The app sends a purchase's JSON (without
 * its developer payload, with an optional "EXTRA" object) and reads until the server closes. For a completed
 * purchase with a token the answer is the payload "productId:hash", the hash being the SHA-256 (hex) of the
 * purchase token and the EXTRA text; a pending or token-less purchase gets no answer.
 */
public final class PurchaseServer {
    private static PurchaseServer instance;
    private final ServerSocket server = new ServerSocket();

    private PurchaseServer() throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 3236));
        Thread thread = new Thread(this::serve, "purchase-stub");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts the server once for this JVM. */
    public static synchronized PurchaseServer start() throws IOException {
        if (instance == null) instance = new PurchaseServer();
        return instance;
    }

    /** Answers one purchase at a time, as the app sends them. */
    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                client.setSoTimeout(10_000);
                JSONObject purchase = readJson(client.getInputStream());
                if (purchase != null && purchase.optInt("purchaseState") != 4 && !purchase.optString("purchaseToken").isEmpty()) {
                    String payload = purchase.optString("productId") + ":" + sha256(purchase.optString("purchaseToken") + purchase.optString("EXTRA"));
                    client.getOutputStream().write(payload.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException | NoSuchAlgorithmException e) {
                // this client went away; serve the next
            }
        }
    }

    /** The app does not close its side after the request, so read until the bytes form one JSON object. */
    private static JSONObject readJson(InputStream in) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int read;
        while ((read = in.read(chunk)) > 0) {
            request.write(chunk, 0, read);
            try {
                return new JSONObject(request.toString(StandardCharsets.UTF_8));
            } catch (JSONException incomplete) {
                // wait for more
            }
        }
        return null;
    }

    private static String sha256(String text) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
