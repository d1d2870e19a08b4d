/*
 * Dispatches main-screen button clicks by an action code fixed at construction. Each code opens a
 * screen, shows a dialog, sends a broadcast or requests permissions. Screens that need permissions
 * open only once those are granted; otherwise the request is made and the user must tap again.
 * Code 10 and the default share a ten-second throttle through MainActivity.lastWeatherRequest, and
 * the default also resets a stored A-GPS hash before requesting weather.
 */
package app.action.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.action.actions.RecordMicAction;
import org.brirarix.action.ActionListActivity;
import org.brirarix.action.Application;
import org.brirarix.action.AuthKeysActivity;
import org.brirarix.action.EventListActivity;
import org.brirarix.action.MainActivity;
import org.brirarix.action.R;
import org.brirarix.action.WatchSettingsActivity;
import org.brirarix.action.install.OTAActivity;
import org.brirarix.action.install.SettingsActivity;
import org.brirarix.action.receivers.ActionReceiver;
import org.brirarix.action.receivers.InstallReceiver;
import org.brirarix.action.receivers.WeatherReceiver;

/**
 * слушатель кнопок в главном экране
 */

public final class MainMenuListener implements View.OnClickListener {


    public final MainActivity activity;
    /**
     * Index of the button: 0 to 10 have their own cases, and any other value runs the A-GPS
     * branch.
     */
    public final int action;

    public MainMenuListener(MainActivity activity, int action) {
        this.action = action;
        // The switch has only a default case, so the activity is stored for every action value.
        switch (action) {
            default:
            this.activity = activity;
        }
    }

    @Override
    public final void onClick(View view) {

        int message;
        switch (action) {
            case 0:
            // настройки часов: через BriraRix, если его версия это поддерживает, иначе собственный экран
            String version = Application.instance.getSharedPreferences("VERSION", Context.MODE_PRIVATE).getString("BriraRix", null);
            // Opens the built-in settings screen when no companion version is stored or it matches
            // none of the listed prefixes. These are plain prefix tests: "0.5" matches any value
            // beginning with it, while a value beginning "0.4" other than "0.49." does not match.
            if (version == null || !(version.startsWith("0.49.") || version.startsWith("0.5") || version.startsWith("0.6") || version.startsWith("0.7") || version.startsWith("0.8") || version.startsWith("0.9") || version.startsWith("1") || version.startsWith("2"))) {
                activity.startActivity(new Intent(activity, WatchSettingsActivity.class));
            } else {
                // Otherwise the request goes as a broadcast restricted to the companion package.
                activity.sendBroadcast(new Intent("org.brirarix.brirarix.OPEN_DEVICE_SETTINGS").setPackage("org.brirarix.brirarix"));
            }
            break;


            case 1:
            // Without the install permissions, the request is made and the screen is not opened;
            // the user taps again after granting.
            if (Application.hasPermissions(activity, InstallReceiver.PERMISSIONS)) {
                activity.startActivity(new Intent(activity, SettingsActivity.class));
            } else {
                Application.requestPermissions(InstallReceiver.PERMISSIONS);
            }
            break;


            case 2:
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setView(R.layout.dialog_select_watchface)
                    .create();
            // The show listener is set before show so that the watch buttons are wired when the
            // dialog appears.
            dialog.setOnShowListener(new DialogShowListener(activity, dialog));
            dialog.show();
            break;


            case 3:
            activity.startActivity(new Intent(activity, AuthKeysActivity.class));
            break;


            case 4:
            try {
                // The new-task flag lets the link open in an external app; if no app handles it,
                // the thrown ActivityNotFoundException becomes a message.
                Intent telegram = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://t.me/example_support_bot"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(telegram);
            } catch (ActivityNotFoundException ignored) {
                Application.showMessageResource(R.string.telegram_not_found);
            }
            break;



            case 5:
            activity.startActivity(new Intent(activity, OTAActivity.class));
            break;


            case 6:
            RecordMicAction.stopRecording(this.activity);
            return;


            case 7:
            if (Application.hasPermissions(activity, ActionReceiver.PERMISSIONS)) {
                activity.startActivity(new Intent(activity, ActionListActivity.class));
            } else {
                Application.requestPermissions(ActionReceiver.PERMISSIONS);
            }
            break;


            case 8:
            this.activity.showPurchaseWarning();
            return;


            case 9:
            activity.startActivity(new Intent(activity, EventListActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            break;


            case 10:

            // A weather request is allowed only if more than 10000 ms have passed since the last
            // one, so a tap 4 s after the previous one shows weather_wait. The timestamp is
            // updated before the permission check, so a tap that only asks for permissions still
            // starts a new wait.
            if (System.currentTimeMillis() - activity.lastWeatherRequest > 10000L) {
                activity.lastWeatherRequest = System.currentTimeMillis();
                // проверяем разрешения для запроса погоды
                if (Application.hasPermissions(activity, WeatherReceiver.PERMISSIONS)) {
                    // The broadcast reaches only the companion package, and only receivers holding
                    // the weather permission passed here.
                    activity.sendBroadcast(new Intent("org.brirarix.brirarix.REQUEST_WEATHER").setPackage("org.brirarix.brirarix"), "org.brirarix.action.permission.WEATHER");
                    message = R.string.weather_updating;
                } else {
                    Application.requestPermissions(WeatherReceiver.PERMISSIONS);
                    // Returns without a message, so the permission prompt appears alone.
                    return;
                }
            } else {
                message = R.string.weather_wait;
            }

            Application.showMessageResource(message);
            return;


            default:
            // Same throttle as case 10, sharing the same timestamp, so a tap on either button
            // delays the other.
            if (System.currentTimeMillis() - activity.lastWeatherRequest > 10000L) {
                activity.lastWeatherRequest = System.currentTimeMillis();
                // проверяем разрешения для запроса погоды
                if (Application.hasPermissions(activity, WeatherReceiver.PERMISSIONS)) {
                    // Stores 0 as the A-GPS hash before the same weather request; otherwise this
                    // matches case 10 but reports weather_agps_updating.
                    activity.getSharedPreferences("AGPS", Context.MODE_PRIVATE).edit().putInt("A-GPS hash", 0).apply();
                    activity.sendBroadcast(new Intent("org.brirarix.brirarix.REQUEST_WEATHER").setPackage("org.brirarix.brirarix"), "org.brirarix.action.permission.WEATHER");
                    message = R.string.weather_agps_updating;
                } else {
                    Application.requestPermissions(WeatherReceiver.PERMISSIONS);
                    return;
                }
            } else {
                message = R.string.weather_wait;
            }

            Application.showMessageResource(message);
        }
    }
}
