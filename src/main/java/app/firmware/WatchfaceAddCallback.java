package app.firmware;

import org.brirarix.action.Application;
import org.brirarix.action.install.WatchfaceActivity;

public final class WatchfaceAddCallback implements Application.Callback {
    public final WatchfaceActivity activity;
    public final boolean favoritesOnly;
    public final String name;
    public final String fileName;
    public final WatchfaceAdapter state;
    public final String title;

    public WatchfaceAddCallback(WatchfaceActivity activity, boolean favoritesOnly, String name, String fileName, WatchfaceAdapter state, String title) {
        this.activity = activity;
        this.favoritesOnly = favoritesOnly;
        this.name = name;
        this.fileName = fileName;
        this.state = state;
        this.title = title;
    }

    @Override
    public final void accept(Object data) {
        final var activity = this.activity;
        final var favoritesOnly = this.favoritesOnly;
        final var name = this.name;
        final var fileName = this.fileName;
        final var state = this.state;
        final var title = this.title;

        if (!favoritesOnly || FavoriteKey.favorites.contains(new FavoriteKey(name, fileName))) {
            WatchfaceItem watchface = new WatchfaceItem(name, fileName);
            state.watchfaces.add(watchface);
            int position = state.watchfaces.size() - 1;
            state.notifier.notifyItemRangeInserted(position, 1);
            activity.setTitle(title + "  " + state.getSummary());
        }
    }
}
