/*
 * Runnable that shows an alert with a title resource and the error's localized message on the
 * current main activity; it does nothing when no main activity is set.
 */
package app.action.ui;

import android.app.AlertDialog;

import org.brirarix.action.Application;

public final class ErrorDialogTask implements Runnable {
    public final int titleRes;
    public final Throwable error;

    public ErrorDialogTask(int titleRes, Throwable error) {
        super();
        this.titleRes = titleRes;
        this.error = error;
    }

    @Override
    public void run() {
        if (Application.mainActivity != null) {
            new AlertDialog.Builder(Application.mainActivity).setTitle(titleRes).setMessage(error.getLocalizedMessage()).show();
        }
    }
}
