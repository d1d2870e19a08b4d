/*
 * Adds one watchface entry to the adapter when posted, and refreshes the activity title with the
 * adapter's summary. In favorites-only mode the entry is skipped unless name and fileName form a
 * stored favorite.
 */
package app.firmware;

import org.brirarix.action.Application;
import org.brirarix.action.install.WatchfaceActivity;

public final class WatchfaceAddCallback implements Application.Callback {
    public final WatchfaceActivity activity;
    public final boolean favoritesOnly;
    public final String name;
    public final String fileName;
    public final WatchfaceAdapter adapter;
    public final String title;

    public WatchfaceAddCallback(WatchfaceActivity activity, boolean favoritesOnly, String name, String fileName, WatchfaceAdapter adapter, String title) {
        this.activity = activity;
        this.favoritesOnly = favoritesOnly;
        this.name = name;
        this.fileName = fileName;
        this.adapter = adapter;
        this.title = title;
    }

    @Override
    public final void accept(Object data) {
        if (!favoritesOnly || FavoriteKey.favorites.contains(new FavoriteKey(name, fileName))) {
            WatchfaceItem watchface = new WatchfaceItem(name, fileName);
            adapter.watchfaces.add(watchface);
            // The new item is always last, so with three items already shown it is inserted at
            // position 3.
            int position = adapter.watchfaces.size() - 1;
            adapter.notifier.notifyItemRangeInserted(position, 1);
            activity.setTitle(title + "  " + adapter.getSummary());
        }
    }
}
