package ota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;

import org.brirarix.action.Application;
import org.brirarix.action.install.InstallActivity;

/**
 * The end of FirmwareDownloadTask started by the companion's device info: without an error the zip of the
 * downloaded parts opens in InstallActivity, otherwise the error is shown. Either way the broadcast ends.
 */
public final class OtaDownloadCallback implements Application.Callback<String> {
    public final Context context;
    public final File file;
    public final String token;
    public final String serial;
    public final BroadcastReceiver.PendingResult pendingResult;

    public OtaDownloadCallback(Context context, File file, String token, String serial, BroadcastReceiver.PendingResult pendingResult) {
        this.context = context;
        this.file = file;
        this.token = token;
        this.serial = serial;
        this.pendingResult = pendingResult;
    }

    @Override
    public void accept(String error) {
        try {
            if (error == null) {
                Intent intent = new Intent(context, InstallActivity.class)
                        .setData(FileProvider.getUriForFile(context, "org.brirarix.action.cache_provider", file))
                        .putExtra("TOKEN", token)
                        .putExtra("&time=", serial)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } else {
                Application.showMessage(error);
            }
        } finally {
            pendingResult.finish();
        }
    }
}
