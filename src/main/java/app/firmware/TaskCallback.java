package app.firmware;

/**
 * A row told that its drag or swipe has ended.
 */
public interface TaskCallback {
    void onCleared();
}
