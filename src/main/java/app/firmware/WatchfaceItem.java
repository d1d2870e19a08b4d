/*
 * Holds one watchface row: its label is folder with underscores turned into spaces, and favorite
 * is read from FavoriteKey.favorites once, at construction.
 */
package app.firmware;

public class WatchfaceItem {
    public final CharSequence name;
    public final CharSequence folder;
    public final CharSequence label;
    public boolean favorite;
    public byte[] binary;
    public byte[] data;
    public WatchfaceItem(CharSequence name, String folder) {
        this.name = name;
        this.folder = folder;
        this.label = folder.replace('_', ' ');
        favorite = FavoriteKey.favorites.contains(new FavoriteKey(name, folder));
    }
}
