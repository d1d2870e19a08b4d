/*
 * Toggles a watchface's favorite state when its star ImageView is clicked. It keeps the shared
 * FavoriteKey.favorites list and the string set FavoriteKey.favoriteKeys in step, and saves the
 * set to the WATCHFACES preferences under "set" whenever the set changes.
 */
package app.firmware;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Set;

import org.brirarix.action.Application;

public final class FavoriteClickListener implements View.OnClickListener {
    public static final FavoriteClickListener INSTANCE = new FavoriteClickListener();

    @Override
    public final void onClick(View view) {
        // Only views tagged with a WatchfaceItem react, and the view itself must be an ImageView.
        Object tag = view.getTag();
        if (tag instanceof WatchfaceItem) {
            WatchfaceItem item = (WatchfaceItem) tag;
            CharSequence name = item.name;
            CharSequence folder = item.folder;
            Set<String> favoriteKeys = FavoriteKey.favoriteKeys;
            // Keys join name and folder with %, so name Sky and folder Blue_Night give
            // Sky%Blue_Night. The key is dropped first and added back below only when the item
            // becomes a favorite.
            String key = name.toString() + "%" + folder;
            if (favoriteKeys.remove(key)) {
                Application.instance.getSharedPreferences("WATCHFACES", Context.MODE_PRIVATE).edit().putStringSet("set", favoriteKeys).apply();
            }
            ArrayList<FavoriteKey> favorites = FavoriteKey.favorites;
            if (favorites.remove(new FavoriteKey(name, folder))) {
                item.favorite = false;
                ((ImageView) view).setImageResource(android.R.drawable.star_big_off);
            } else {
                favorites.add(new FavoriteKey(name, folder));
                if (favoriteKeys.add(name.toString() + "%" + folder)) {
                    Application.instance.getSharedPreferences("WATCHFACES", Context.MODE_PRIVATE).edit().putStringSet("set", favoriteKeys).apply();
                }
                ((ImageView) view).setImageResource(android.R.drawable.star_big_on);
                item.favorite = true;
            }
        }
    }
}
