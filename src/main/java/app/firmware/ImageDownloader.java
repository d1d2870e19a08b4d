/*
 * Downloads watchface assets over HTTP, or runs a weather fetch, as one Callable task whose branch
 * is picked by mode. Mode 0 fetches a preview image into the item's data, mode 1 fetches the
 * binary into the item's binary field, and any other mode runs the WeatherFetcher and returns
 * null. Both download modes hand back the same WatchfaceItem they were given, so a callback can
 * compare it by reference with a view's tag. On an IOException the target field is left as it was
 * rather than cleared.
 */
package app.firmware;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import app.weather.WeatherFetcher;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class ImageDownloader implements Callable {
    // Picks the branch in call: 0 is preview, 1 is binary, anything else is weather.
    public final int mode;
    // A WatchfaceItem for modes 0 and 1, a WeatherFetcher otherwise; call casts it by mode alone,
    // so a mismatched pair throws ClassCastException.
    public final Object data;

    @Override public Object call() {
        switch (mode) {
            // Each fallback starts only when getInputStream throws FileNotFoundException, which
            // HttpURLConnection raises for a not-found response; the .png attempt has no catch, so
            // its failure reaches the outer IOException handler.
            case 0: { // Preview image: tries .gif, then .jpg, then .png
                final WatchfaceItem watchface = (WatchfaceItem) data;
                byte[] buffer = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL("http://files.example:5007/watchfaces/" + watchface.name  + "/" + watchface.folder + "/" + watchface.folder  + ".gif").openConnection();
                    connection.setRequestMethod("GET");
                    InputStream stream;
                    try {
                        stream = connection.getInputStream();
                    } catch (FileNotFoundException ignored1) {
                        // The old connection is closed before the variable is replaced, because
                        // finally only disconnects the last one assigned.
                        connection.disconnect();
                        connection = (HttpURLConnection) new URL("http://files.example:5007/watchfaces/" + watchface.name + "/" + watchface.folder + "/" + watchface.folder + ".jpg").openConnection();
                        connection.setRequestMethod("GET");
                        try {
                            stream = connection.getInputStream();
                        } catch (FileNotFoundException ignored2) {
                            connection.disconnect();
                            connection = (HttpURLConnection) new URL("http://files.example:5007/watchfaces/" + watchface.name + "/" + watchface.folder + "/" + watchface.folder + ".png").openConnection();
                            connection.setRequestMethod("GET");
                            stream = connection.getInputStream();
                        }
                    }
                    BufferedInputStream input = new BufferedInputStream(stream);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // Reads in 4096-byte chunks until read returns -1, holding the whole file in
                    // memory.
                    byte[] bytes = new byte[0x1000];
                    int length;
                    while ((length = input.read(bytes)) >= 0) output.write(bytes, 0, length);
                    // buffer stays null if any step above throws, which the check after finally
                    // relies on.
                    buffer = output.toByteArray();
                } catch (IOException exception) {
                    // Leave the image unset
                } finally {
                    if (connection != null) connection.disconnect();
                }
                // Assigning only on success keeps any earlier preview instead of nulling it.
                if (buffer != null) watchface.data = buffer;
                // Returned even on failure; the caller then sees data still null.
                return watchface;
            }
            case 1: { // Watchface binary
                final WatchfaceItem watchface = (WatchfaceItem) data;
                byte[] buffer = null;
                HttpURLConnection connection = null;
                try {
                    // No extension fallback here: a missing .bin goes straight to the catch.
                    connection = (HttpURLConnection) new URL("http://files.example:5007/watchfaces/" + watchface.name  + "/" + watchface.folder + "/" + watchface.folder  + ".bin").openConnection();
                    connection.setRequestMethod("GET");
                    InputStream stream = connection.getInputStream();
                    BufferedInputStream input = new BufferedInputStream(stream);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] bytes = new byte[0x1000];
                    int length;
                    while ((length = input.read(bytes)) >= 0) output.write(bytes, 0, length);
                    buffer = output.toByteArray();
                } catch (IOException exception) {
                    // Leave the binary unset
                } finally {
                    if (connection != null) connection.disconnect();
                }
                // Stored apart from the preview, so an item can hold both.
                if (buffer != null) watchface.binary = buffer;
                return watchface;
            }
            default: {
                ((WeatherFetcher) data).run();
                return null;
            }
        }
    }

    // Only modes 0 and 1 suit a WatchfaceItem; any other value would make call cast it to
    // WeatherFetcher.
    public ImageDownloader(final WatchfaceItem data, final int mode) {
        this.mode = mode;
        this.data = data;
    }


    public ImageDownloader(final WeatherFetcher data) {
        // Fixed at 2 so call always takes the weather branch.
        mode = 2;
        this.data = data;
    }
}
