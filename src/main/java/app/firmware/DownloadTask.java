/*
 * Fetches one URL with a single GET and returns true or the full body, or null when nothing usable
 * arrives. Only an HTTP 200 reply whose declared length is over 1000 bytes counts, and with
 * booleanOnly the body is never read. While the body is read, progress fractions go to
 * progressCallback and another thread may set cancelled to stop the loop. disconnect closes the
 * connection, and call runs it on exit as well.
 */
package app.firmware;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.concurrent.Callable;

import org.brirarix.action.Application;

public class DownloadTask implements Callable<Object> {

    public final String url;
    public HttpURLConnection connection;
    /**
     * Checked before each read, so setting it stops the loop after the current chunk; the short
     * byte count then leaves the result null.
     */
    public boolean cancelled;
    public final boolean booleanOnly;
    public final Application.Callback<Object> callback;
    public final Application.Callback<Double> progressCallback;

    public DownloadTask(String link, boolean bo, Application.Callback<Object> cb, Application.Callback<Double> pcb) {
        url = link;
        booleanOnly = bo;
        callback = cb;
        progressCallback = pcb;
    }

    @Override
    public Object call() {
        Object result = null;

        try {
            URL urlObject = new URL(url);
            connection = (HttpURLConnection) urlObject.openConnection();
            connection.setReadTimeout(10000);
            connection.setRequestMethod("GET");

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int size = connection.getContentLength();

                // getContentLength gives -1 when the header is absent, so such replies, and any of
                // 1000 bytes or less, return null.
                if (size > 1000) {
                    if(booleanOnly) {
                        result = true;

                    } else {
                        byte[] data = new byte[size];

                        try (InputStream input = connection.getInputStream()) {
                            byte[] buffer = new byte[4096];
                            int offset = 0;
                            while (!cancelled) {
                                // The read is capped at the bytes still missing, so data never
                                // overflows. With size 5000, the second read asks for 904, and
                                // once offset reaches size it asks for 0, which ends the loop.
                                int count = input.read(buffer, 0, Math.min(buffer.length, size - offset));
                                if (count <= 0) break;
                                System.arraycopy(buffer, 0, data, offset, count);
                                offset += count;
                                // Posts the fraction done; for example 4096 of 5000 bytes gives
                                // 0.8192.
                                Application.postDelayedCallback(progressCallback, (double) offset / size, 0);
                            }
                            // a cancelled or cut download gives nothing
                            if (offset == size) result = data;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A SocketException, such as one raised when disconnect cuts a running read, is
            // dropped without a trace.
            if (!(e instanceof SocketException)) e.printStackTrace();
        } finally {
            disconnect();
        }

        return result;
    }

    public void disconnect() {
        if (connection != null) connection.disconnect();
    }

}
