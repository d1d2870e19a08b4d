package app.firmware;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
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
    public final String version;
    public final Button button;

    public OtaInstallCallback(OTAActivity activity, AlertDialog dialog, String version, Button button) {
        this.activity = activity;
        this.dialog = dialog;
        this.version = version;
        this.button = button;
    }

    @Override
    public final void accept(Object data) {
        final var activity = this.activity;
        final var dialog = this.dialog;
        final var version = this.version;
        final var button = this.button;

        if (data instanceof byte[] bytes) {
            dialog.dismiss();
            activity.finish();
            try {
                File file = File.createTempFile("ota", "zip", activity.getCacheDir());
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    stream.write(bytes);
                }
                Uri uri = FileProvider.getUriForFile(activity, "org.brirarix.action.cache_provider", file);
                activity.startActivity(new Intent(activity, InstallActivity.class).setData(uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (IOException exception) {
                Application.postMessage(exception.toString(), Snackbar.LENGTH_LONG, exception);
            }
        } else {
            activity.progressBar.setVisibility(8);
            UiUpdateCallback callback = new UiUpdateCallback(button);
            activity.downloadTask = new DownloadTask(version, true, callback, null);
            Application.executeCallable(activity.downloadTask, callback);
            activity.firmwareButton.setVisibility(0);
            activity.resourcesButton.setVisibility(0);
            activity.fontButton.setVisibility(0);
        }
    }
}
