package status;

import org.brirarix.action.R;

/**
 * The states of an item being installed, in the order of their numbers (READY is 1). The name is
 * what the companion reports and what a saved state holds; the ordinal is the state's category.
 */
public enum ActionStatus {
    READY(R.string.zip_state_ready, R.color.zip_state_ready),
    INSTALLING(R.string.zip_state_installing, R.color.zip_state_installing),
    SUCCESS(R.string.zip_state_success, R.color.zip_state_success),
    FAIL(R.string.zip_state_fail, R.color.zip_state_fail),
    SKIP(R.string.zip_state_skip, R.color.zip_state_skip),
    BUSY(R.string.zip_state_busy, R.color.zip_state_busy);

    public final int text;
    public final int color;

    ActionStatus(int text, int color) {
        this.text = text;
        this.color = color;
    }

    public static ActionStatus of(int state) {
        return values()[state - 1];
    }

    public static String toName(int state) {
        return of(state).name();
    }

    public static int textRes(int state) {
        return of(state).text;
    }

    public static int colorRes(int state) {
        return of(state).color;
    }

    public static int category(int state) {
        return of(state).ordinal();
    }
}
