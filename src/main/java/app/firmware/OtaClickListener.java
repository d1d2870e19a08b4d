/*
 * Starts a firmware zip download from the OTA dialog. onClick hides the activity's three choice
 * buttons, disables this button, and resets and shows the progress bar. It then stores a new
 * DownloadTask in activity.downloadTask and runs it through Application.executeCallable.
 * UiUpdateCallback is built with the activity, and OtaInstallCallback receives the result.
 */
package app.firmware;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import app.action.ui.UiUpdateCallback;
import org.brirarix.action.Application;
import org.brirarix.action.install.OTAActivity;

/**
 * A firmware button of the OTA dialog: downloads its zip with progress on the dialog's progress bar,
 * and OtaInstallCallback opens it in InstallActivity.
 */
public final class OtaClickListener implements View.OnClickListener {
    public final OTAActivity activity;
    public final Button button;
    public final String url;
    public final AlertDialog dialog;

    public OtaClickListener(OTAActivity activity, Button button, String url, AlertDialog dialog) {
        this.activity = activity;
        this.button = button;
        this.url = url;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        activity.firmwareButton.setVisibility(View.GONE);
        activity.resourcesButton.setVisibility(View.GONE);
        activity.fontButton.setVisibility(View.GONE);
        button.setEnabled(false);
        // Reset to 0 so that an earlier download's progress does not show.
        activity.progressBar.setProgress(0);
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.downloadTask = new DownloadTask(url, false, null, new UiUpdateCallback(activity));
        Application.executeCallable(activity.downloadTask, new OtaInstallCallback(activity, dialog, url, button));
    }
}
