// Stand-in for the plain HTTP file server (port 5007) of update zips and watchfaces.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the file server on 127.0.0.1:5007: serves any file under its folder (stubs/data/files,
 * watchfaces under /watchfaces/MODEL/), and the update zips /1.zip (firmware), /2.zip (resources) and
 * /3.zip (fonts), built at start from those parts of every hardware folder of stubs/data/ota.
 */
public final class FileServer {
    private static final String[] ZIP_PARTS = {"firmware", "resource", "font"};
    private static FileServer instance;
    private final Path root = Path.of("stubs/data/files");
    private final Map<String, byte[]> zips = new HashMap<>();

    private FileServer() throws IOException {
        for (int n = 0; n < ZIP_PARTS.length; n++) zips.put("/" + (n + 1) + ".zip", zip(ZIP_PARTS[n]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5007), 0);
        server.setExecutor(Executors.newCachedThreadPool(FileServer::daemon));
        server.createContext("/", this::handle);
        startDaemon(server::start);
    }

    /** Starts the server once for this JVM. */
    public static synchronized FileServer start() {
        try {
            if (instance == null) instance = new FileServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return instance;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.substring(1));
            if (zips.containsKey(path)) {
                send(exchange, 200, zips.get(path));
            } else if (inside(root, file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
        }
    }

    /** One uncompressed entry for each hardware folder's file of that part. */
    private static byte[] zip(String part) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes);
             DirectoryStream<Path> folders = Files.newDirectoryStream(Path.of("stubs/data/ota"))) {
            for (Path folder : folders) {
                String name = UpdateServer.catalog(folder.getFileName().toString()).getProperty(part);
                if (name == null) continue;
                byte[] data = Files.readAllBytes(folder.resolve(name));
                ZipEntry entry = new ZipEntry(name);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** True for a regular file under root. */
    static boolean inside(Path root, Path file) {
        return file.normalize().startsWith(root.normalize()) && Files.isRegularFile(file);
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    static Thread daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    }

    /** Runs the server's start in a daemon thread, so the threads it makes are daemons too. */
    static void startDaemon(Runnable start) {
        Thread thread = daemon(start);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
