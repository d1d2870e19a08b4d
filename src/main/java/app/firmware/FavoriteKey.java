/*
 * Identifies a favorite watchface by name and folder, and holds the process-wide favorites list
 * plus the string keys that FavoriteClickListener persists.
 */
package app.firmware;

import java.util.ArrayList;
import java.util.Set;

import androidx.collection.ArraySet;

public class FavoriteKey {
    public static final ArrayList<FavoriteKey> favorites = new ArrayList<>();
    public static final Set<String> favoriteKeys = new ArraySet<>(0);
    public final CharSequence dir;
    public final CharSequence name;
    public FavoriteKey(CharSequence name, CharSequence dir) {
        this.name = name;
        this.dir = dir;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares name and dir by value, so a freshly built key finds a stored one
        // through favorites.contains and remove; hashCode mixes the same two fields.
        return super.equals(obj) || obj instanceof FavoriteKey && name.equals(((FavoriteKey) obj).name) && dir.equals(((FavoriteKey) obj).dir);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + dir.hashCode();
    }
}
