package app.firmware;

/**
 * What a list does when a row is dragged to another place or swiped away.
 */
public interface AdapterCallback {
    void onItemMove(int from, int to);

    void onItemDismiss(int position);
}
