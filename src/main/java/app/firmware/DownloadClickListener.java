package app.firmware;

import android.view.View;
import android.widget.Button;

import org.brirarix.action.Application;
import app.action.ui.ResultCallback;

/**
 * A watchface's install button: downloads its binary, and ResultCallback kind 4 hands it to the companion.
 */
public final class DownloadClickListener implements View.OnClickListener {
    public final WatchfaceAdapter adapter;

    public DownloadClickListener(final WatchfaceAdapter adapter) {
        this.adapter = adapter;
    }

    @Override public void onClick(final View view) {
        final Object data = view.getTag();
        if (data instanceof WatchfaceItem) {
            final WatchfaceItem watchface = (WatchfaceItem) data;
            final Button button = (Button) view;

            // Show download state
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.stat_sys_download_done, 0);
            button.setEnabled(false);

            // Download watchface binary
            Application.executeCallable(new ImageDownloader(watchface, 1), new ResultCallback(this, button));
        }
    }
}
