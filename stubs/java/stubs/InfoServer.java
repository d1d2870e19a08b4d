// Stand-in for the info server on port 3234 (weather-server.example, device-info.example and 203.0.113.10): weather with A-GPS, and device info.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the info server on 127.0.0.1:3234, with its data in stubs/data/info.
 * <p>Weather request (WeatherFetcher): a 32-byte uid, latitude and longitude as doubles, the
 * language (2 letters) and the city, then, when A-GPS is asked for, a zero byte and the int hash of
 * the A-GPS data the phone holds. The answer is the weather of the place of weather.json nearest to
 * the coordinates, as {"timezone", "currently", "daily": {"data"}}, followed, when A-GPS is asked
 * for and agps.bin differs from the phone's (same hash as WeatherFetcher keeps), by a zero byte,
 * '*' and agps.bin.
 * <p>Device-info request (auth keys): a zero byte, then "cmd arg" with every byte inverted, whose
 * last two words are the login (email and password). The answer is {"items"} of account.json when
 * the login is that account's, otherwise nothing.
 */
public final class InfoServer {
    private static InfoServer instance;
    private final Path data = Path.of("stubs/data/info");
    private final ServerSocket server = new ServerSocket();

    private InfoServer() throws IOException {
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 3234));
        daemon(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    daemon(() -> handle(client));
                }
            } catch (IOException closed) {
                // the server socket was closed
            }
        });
    }

    /** Starts the server once for this JVM. */
    public static synchronized InfoServer start() {
        try {
            if (instance == null) instance = new InfoServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return instance;
    }

    private void handle(Socket client) {
        try (client) {
            client.setSoTimeout(5_000);
            byte[] request = read(client);
            OutputStream out = client.getOutputStream();
            if (request.length > 0 && request[0] == 0) {
                out.write(deviceInfo(request).getBytes(StandardCharsets.UTF_8));
            } else if (request.length >= 48) {
                out.write(weather(request));
            }
        } catch (IOException | JSONException e) {
            // the request was cut short or the data is broken: the answer stays empty
        }
    }

    /**
     * The device-info client half-closes after its request; the weather client does not, so its
     * request ends when nothing more comes for a moment.
     */
    private static byte[] read(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            for (int n; (n = in.read(buffer)) >= 0; ) {
                request.write(buffer, 0, n);
                if (request.size() == n && buffer[0] != 0) client.setSoTimeout(300);
            }
        } catch (SocketTimeoutException end) {
            if (request.size() == 0) throw end;
        }
        return request.toByteArray();
    }

    private String deviceInfo(byte[] request) throws IOException, JSONException {
        byte[] text = Arrays.copyOfRange(request, 1, request.length);
        for (int i = 0; i < text.length; i++) text[i] ^= (byte) 0xFF;
        String[] words = new String(text, StandardCharsets.UTF_8).trim().split(" ");
        JSONObject account = new JSONObject(Files.readString(data.resolve("account.json")));
        boolean known = words.length >= 2
                && account.getString("email").equalsIgnoreCase(words[words.length - 2])
                && account.getString("password").equals(words[words.length - 1]);
        return known ? new JSONObject().put("items", account.getJSONArray("items")).toString() : "";
    }

    private byte[] weather(byte[] request) throws IOException, JSONException {
        ByteBuffer buffer = ByteBuffer.wrap(request);
        double latitude = buffer.getDouble(32);
        double longitude = buffer.getDouble(40);
        int end = 48;
        while (end < request.length && request[end] != 0) end++;
        boolean agpsAsked = end + 5 <= request.length;
        JSONObject place = nearest(new JSONObject(Files.readString(data.resolve("weather.json"))).getJSONArray("places"), latitude, longitude);
        JSONObject answer = new JSONObject()
                .put("latitude", place.getDouble("latitude"))
                .put("longitude", place.getDouble("longitude"))
                .put("timezone", place.getString("timezone"))
                .put("currently", place.getJSONObject("currently"))
                .put("daily", new JSONObject().put("data", place.getJSONArray("daily")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(answer.toString().getBytes(StandardCharsets.UTF_8));
        if (agpsAsked) {
            byte[] agps = Files.readAllBytes(data.resolve("agps.bin"));
            byte[] payload = new byte[agps.length + 1];
            payload[0] = '*';
            System.arraycopy(agps, 0, payload, 1, agps.length);
            if (Arrays.hashCode(payload) != buffer.getInt(end + 1)) {
                out.write(0);
                out.write(payload);
            }
        }
        return out.toByteArray();
    }

    /** The place at the shortest great-circle distance. */
    private static JSONObject nearest(JSONArray places, double latitude, double longitude) throws JSONException {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(place.getDouble("latitude"));
            double dLon = Math.toRadians(place.getDouble("longitude") - longitude);
            double distance = Math.acos(Math.max(-1, Math.min(1,
                    Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon))));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "info-stub");
        t.setDaemon(true);
        t.start();
    }
}
