package org.brirarix.action.services;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import app.action.ui.BackgroundTask;
import app.action.ui.ResultCallback;

import org.brirarix.action.Application;

/**
 * Runs the app's commands in the background. COMMAND_SEND_REPORT_TO_SERVER carries the companion's
 * INSTALL_STATUS extras (TOKEN, STATUS) and sends them as a report, once a network is available.
 * COMMAND_REQUEST_AD has nothing to do here.
 */
public class NotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) handleIntent(intent);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        if ("org.brirarix.action.COMMAND_SEND_REPORT_TO_SERVER".equals(intent.getAction())) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                // ResultCallback kind 5 calls handleIntent again once a network is there.
                Application.registerNetworkAvailable(this, new ResultCallback(this, intent));
                return;
            }
            Application.executor.execute(new BackgroundTask(intent.getStringExtra("TOKEN"), intent.getStringExtra("STATUS")));
        }
        stopSelf();
    }
}
