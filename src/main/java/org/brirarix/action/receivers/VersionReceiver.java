/*
 * Records the version reported for an application under its name in the "VERSION" preferences, and
 * restarts MainActivity in a fresh task when it differs from the stored one.
 */
package org.brirarix.action.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.brirarix.action.Application;
import org.brirarix.action.MainActivity;

public class VersionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"org.brirarix.action.SET_VERSION".equals(action)) return;

        if (!intent.hasExtra("application")) return;
        if (!intent.hasExtra("version")) return;
        String application = intent.getStringExtra("application");
        String version = intent.getStringExtra("version");
        SharedPreferences prefs = Application.instance.getSharedPreferences(
                "VERSION", Context.MODE_PRIVATE
        );
        // The "" default makes the first non-empty report a change; stored "1.2" with incoming
        // "1.3" restarts, a repeat of "1.3" does nothing.
        String current = prefs.getString(application, "");
        // The old value is read before the write, so the comparison uses what was stored before
        // this broadcast.
        prefs.edit().putString(application, version).apply();
        boolean update = !current.equals(version);
        if (update) {
            // CLEAR_TASK with NEW_TASK removes the app's existing task before MainActivity starts.
            Application.instance.startActivity(
                    new Intent(Application.instance, MainActivity.class)
                    .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
            );
        }
    }
}
