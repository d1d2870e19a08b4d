/*
 * Handles the result posted for an OTA download. A byte array is treated as the downloaded
 * package: the dialog and activity are closed, the bytes are written to a temp file in the cache
 * directory, and InstallActivity is started with a FileProvider content Uri for that file. Any
 * other value, null included, hides the progress bar, starts a new DownloadTask for url that
 * reports through button, and shows the firmware, resources and font buttons.
 */
package app.firmware;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.action.ui.UiUpdateCallback;
import androidx.core.content.FileProvider;
import com.google.android.material.snackbar.Snackbar;
import org.brirarix.action.Application;
import org.brirarix.action.install.InstallActivity;
import org.brirarix.action.install.OTAActivity;

public final class OtaInstallCallback implements Application.Callback {
    public final OTAActivity activity;
    public final AlertDialog dialog;
    public final String url;
    public final Button button;

    public OtaInstallCallback(OTAActivity activity, AlertDialog dialog, String url, Button button) {
        this.activity = activity;
        this.dialog = dialog;
        this.url = url;
        this.button = button;
    }

    @Override
    public final void accept(Object data) {
        if (data instanceof byte[] bytes) {
            dialog.dismiss();
            activity.finish();
            try {
                // A failure here or while writing ends in a long snackbar message instead of a
                // launch, with the dialog and activity already closed.
                File file = File.createTempFile("ota", "zip", activity.getCacheDir());
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    stream.write(bytes);
                }
                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(activity, "org.brirarix.action.cache_provider", file);
                activity.startActivity(new Intent(activity, InstallActivity.class).setData(uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (IOException exception) {
                Application.postMessage(exception.toString(), Snackbar.LENGTH_LONG, exception);
            }
        } else {
            activity.progressBar.setVisibility(View.GONE);
            UiUpdateCallback callback = new UiUpdateCallback(button);
            // The task is stored on the activity before it runs, so the activity holds the current
            // download.
            activity.downloadTask = new DownloadTask(url, true, callback, null);
            Application.executeCallable(activity.downloadTask, callback);
            activity.firmwareButton.setVisibility(View.VISIBLE);
            activity.resourcesButton.setVisibility(View.VISIBLE);
            activity.fontButton.setVisibility(View.VISIBLE);
        }
    }
}
