/*
 * Handles three install broadcasts by action string. A state update goes to the first busy
 * FirmwareItem in the attached InstallActivity's adapter, and state 6 schedules a ResultCallback.
 * Device info stores an MD5 uid of the serial number, then validates the extras and starts an
 * asynchronous firmware download that holds the broadcast open until it completes. Install status
 * is forwarded unchanged to NotificationService as a report command. An instance built with the
 * no-argument constructor has no activity and ignores state updates.
 */
package org.brirarix.action.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.brirarix.action.Application;
import org.brirarix.action.install.InstallActivity;
import org.brirarix.action.services.NotificationService;

import app.action.ui.UiUpdateCallback;
import app.action.ui.ResultCallback;

import app.firmware.FirmwareDownloadTask;
import app.firmware.FirmwareItem;

import ota.OtaDownloadCallback;

public class InstallReceiver extends BroadcastReceiver {
    public static final String[] PERMISSIONS = {
            "org.brirarix.action.permission.INSTALL"
    };
    /**
     * Null for the no-argument constructor; only the state-update branch reads it.
     */
    public final InstallActivity mInstallActivity;

    public InstallReceiver() {
        mInstallActivity = null;
    }

    public InstallReceiver(InstallActivity installActivity) {
        mInstallActivity = installActivity;
    }

   @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if ("org.brirarix.action.INSTALL_STATE_UPDATED".equals(action)) {
            if (mInstallActivity == null) return;

            String state = intent.getStringExtra("STATE");
            // Only the first busy item receives the state; the loop returns after it whether or
            // not a callback was scheduled.
            for (int i = 0; i < mInstallActivity.adapter.getItemCount(); i++) {
                FirmwareItem item = mInstallActivity.adapter.getItem(i);
                if ((item != null) && item.isBusy()) {
                    item.applyStatus(state);
                    // State 6 schedules a ResultCallback for the same item after 5000 ms.
                    boolean busy = item.state == 6;
                    if (busy) {
                        Application.postDelayedCallback(
                                new ResultCallback(mInstallActivity, item),
                                null,
                                5000L
                        );
                    }
                    return;
                }
            }
        } else if ("org.brirarix.action.INSTALL_DEVICE_INFO".equals(action)) {
            String token = intent.getStringExtra("TOKEN");
            String name = intent.getStringExtra("NAME");
            int type = intent.getIntExtra("TYPE", -1);
            String sn = intent.getStringExtra("SN");
            String hardware = intent.getStringExtra("VERSION_HW");

            // store the MD5 of the serial number as the device uid
            if ((sn != null) && !sn.isEmpty()) {
                try {
                    final char[] HEX = "0123456789ABCDEF".toCharArray();
                    // sn.getBytes() uses the platform default charset, so the digest depends on it
                    // for non-ASCII serials.
                    byte[] bytes = MessageDigest.getInstance("MD5").digest(sn.getBytes());
                    char[] data = new char[bytes.length * 2];
                    // Each byte becomes two hex digits, high nibble first: 0x3F gives '3' then
                    // 'F', so the 16-byte MD5 becomes 32 uppercase characters.
                    for (int i = 0; i < bytes.length; i++) {
                        int c = (bytes[i]) & 0xFF;
                        data[i * 2] = HEX[c >>> 4];
                        data[i * 2 + 1] = HEX[c & 0x0F];
                    }
                    String uid = new String(data);
                    context.getApplicationContext().getSharedPreferences(
                            "GPA", Context.MODE_PRIVATE)
                    .edit().putString("UID", uid).apply();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

            // The uid is already stored at this point, so a broadcast with a serial but missing
            // other extras still updates it.
            if ((token == null) || token.isEmpty()) return;
            if (name == null) return;
            if (sn == null) return;
            if (hardware == null) return;
            if (type < 0) return;

            // goAsync keeps the broadcast alive after onReceive returns; the PendingResult goes to
            // OtaDownloadCallback, and when setup fails it is finished here so it is not left
            // open.
            final PendingResult pendingResult = goAsync();
            try {
                // A new temp zip in the cache dir is the download target shared by the callback
                // and the task.
                File path = File.createTempFile("ota", ".zip", context.getCacheDir());
                OtaDownloadCallback downloadCallback = new OtaDownloadCallback(
                        context, path, token, sn, pendingResult
                );
                UiUpdateCallback uiCallback = new UiUpdateCallback(
                        context
                );
                // The same downloadCallback is given to the task and as the second argument of
                // executeCallable.
                Application.executeCallable(
                        new FirmwareDownloadTask(
                                path, token, sn, hardware, Integer.toString(type),
                                downloadCallback, uiCallback
                        ), downloadCallback
                );
            } catch (NoSuchAlgorithmException | IOException e) {
                Application.postMessage(e.getMessage(), Snackbar.LENGTH_LONG, e);
                pendingResult.finish();
            }
        } else if ("org.brirarix.action.INSTALL_STATUS".equals(action)) {
            // All extras of the incoming broadcast are copied onto the command.
            Intent command = new Intent(context, NotificationService.class)
                    .setAction("org.brirarix.action.COMMAND_SEND_REPORT_TO_SERVER")
                    .putExtras(intent);
            try {
                context.startService(command);
            } catch (IllegalStateException e) {
                System.err.println(e.getMessage() + ": InstallReceiver..startService()");
                try {
                    ContextCompat.startForegroundService(context, command);
                } catch (Exception f) {
                    System.err.println(f.getMessage() + ": InstallReceiver..ContextCompat.startForegroundService()");
                }
            }
        }
    }
}
