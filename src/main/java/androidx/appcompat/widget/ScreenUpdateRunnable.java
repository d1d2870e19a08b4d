/*
 * Holds a screen activity as a plain Object and, on run(), casts it back according to kind, which
 * each constructor fixes. Kind 1 calls RecordMicAction.showRecordingTime, which posts a fresh
 * instance a second later, so each run is one tick of the timer.
 */
package androidx.appcompat.widget;

import app.action.actions.RecordMicAction;

import org.brirarix.action.MainActivity;
import org.brirarix.action.PictureShowActivity;

/**
 * The app's own Runnable: kind 0 is PictureShowActivity's first hide, kind 1 the main screen's
 * recording time update.
 */
public final class ScreenUpdateRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ScreenUpdateRunnable(PictureShowActivity activity) {
        super();
        target = activity;
        kind = 0;
    }

    public ScreenUpdateRunnable(MainActivity activity) {
        super();
        target = activity;
        kind = 1;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                RecordMicAction.showRecordingTime((MainActivity) target);
                break;
            // Every kind other than 1 casts target to PictureShowActivity, so kind and target must
            // always come from the same constructor.
            default:
                ((PictureShowActivity) target).hideSystemUi();
        }
    }
}
