/*
 * Fetches the plain-text listing for one watchface name with an HTTP GET and posts a
 * WatchfaceAddCallback for each entry, so rows are added one at a time as lines are read. Each
 * row's folder is the line itself, and its name is watchfaceName.
 */
package app.firmware;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import com.google.android.material.snackbar.Snackbar;

import org.brirarix.action.Application;
import org.brirarix.action.install.WatchfaceActivity;

public final class WatchfaceListLoader implements Callable<Object> {
    public final WatchfaceActivity activity;
    public final String watchfaceName;
    public final boolean favoritesOnly;
    public final WatchfaceAdapter adapter;
    public final String title;

    public WatchfaceListLoader(WatchfaceActivity activity, String watchfaceName, boolean favoritesOnly, WatchfaceAdapter adapter, String title) {
        this.activity = activity;
        this.watchfaceName = watchfaceName;
        this.favoritesOnly = favoritesOnly;
        this.adapter = adapter;
        this.title = title;
    }

    @Override
    public final Object call() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://watchface-server.example:5007/watchfaces/" + watchfaceName + "/.list").openConnection();
            connection.setRequestMethod("GET");
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and the listing's own .list entry are skipped.
                if (!line.isEmpty() && !line.equals(".list")) {
                    Application.postCallback(new WatchfaceAddCallback(activity, favoritesOnly, watchfaceName, line, adapter, title));
                }
            }
        } catch (IOException e) {
            // A failed connection or read is shown as a long snackbar; entries posted before the
            // failure remain.
            Application.postMessage(e.toString(), Snackbar.LENGTH_LONG, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Always returns null; results reach the UI only through the posted callbacks.
        return null;
    }
}
