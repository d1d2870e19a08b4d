/*
 * Applies a finished preview download to a list row, enabling its install button only if the row
 * still shows the item that was downloaded.
 */
package app.firmware;

import org.brirarix.action.Application;
import org.brirarix.action.install.AnimatedImage;

public final class ImageLoadCallback implements Application.Callback {
    public final WatchfaceAdapter adapter;
    public final AnimatedImage image;
    public final WatchfaceAdapter.WatchfaceViewHolder holder;

    @Override public void accept(final Object value) {
        final WatchfaceItem info = (WatchfaceItem) value;
        // Ignore results for views that were rebound to another item
        if (info.data != null && info == image.getTag()) {
            holder.imageView.setData(info.data);
            holder.installButton.setEnabled(true);
        }
    }

    public ImageLoadCallback(final WatchfaceAdapter adapter, final AnimatedImage image, final WatchfaceAdapter.WatchfaceViewHolder holder) {
        this.adapter = adapter;
        this.image = image;
        this.holder = holder;
    }
}
