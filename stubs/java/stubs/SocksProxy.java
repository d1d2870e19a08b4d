package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the outside network: a SOCKS5 proxy on 127.0.0.1 (CONNECT, no authentication) that
 * hands every connection, whatever address it names, to 127.0.0.1 on the same port, where the other
 * stubs listen. The tests and the start command set -DsocksProxyHost=127.0.0.1 -DsocksProxyPort=1080.
 */
public final class SocksProxy {
    private static SocksProxy instance;
    private final ServerSocket server = new ServerSocket();

    private SocksProxy(int port) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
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

    /** Starts the proxy once for this JVM, on the port of -DsocksProxyPort. */
    public static synchronized SocksProxy start() throws IOException {
        if (instance == null) instance = new SocksProxy(Integer.getInteger("socksProxyPort", 1080));
        return instance;
    }

    private static void handle(Socket client) {
        try (client; Socket upstream = new Socket(Proxy.NO_PROXY)) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            in.readNBytes(in.readUnsignedByte());
            out.write(new byte[] {5, 0});
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            switch (in.readUnsignedByte()) {
                case 1: in.readNBytes(4); break;
                case 4: in.readNBytes(16); break;
                case 3: in.readNBytes(in.readUnsignedByte()); break;
                default: return;
            }
            int port = in.readUnsignedShort();
            if (command != 1) {
                out.write(reply(7, 0));
                return;
            }
            try {
                upstream.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5_000);
            } catch (IOException e) {
                out.write(reply(5, 0));
                return;
            }
            out.write(reply(0, port));
            Thread up = daemon(() -> pipe(client, upstream));
            pipe(upstream, client);
            up.join();
        } catch (IOException | InterruptedException e) {
            // one side went away
        }
    }

    private static byte[] reply(int code, int port) {
        return new byte[] {5, (byte) code, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port};
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // the other side closed
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "socks-stub");
        t.setDaemon(true);
        t.start();
        return t;
    }
}
