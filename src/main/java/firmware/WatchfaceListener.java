package firmware;

/**
 * The screen that a watchface list belongs to (WatchfaceActivity); WatchfaceAdapter keeps it.
 */
public interface WatchfaceListener {
}
