/*
 * Robolectric tests for MainActivity. They cover the version line as the companion's install state
 * changes, which screen or broadcast each menu button leads to, and preference changes passed both
 * ways with the companion. installCompanion() makes the package manager resolve the companion
 * package. start() builds a fresh activity and idles the looper so that work posted during setup
 * has finished. click() presses a view, idles, and returns the next activity the screen started,
 * or null if it started none.
 */
package org.brirarix.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import org.brirarix.action.install.OTAActivity;
import org.brirarix.action.install.SettingsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    /**
     * Registers a resolve entry for an intent that carries only the companion package, so lookups
     * by that package find it.
     */
    private void installCompanion() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.brirarix.brirarix";
        info.activityInfo.name = "org.brirarix.brirarix.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent().setPackage("org.brirarix.brirarix"), info);
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String version(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.version)).getText().toString();
    }

    /**
     * Each start() builds a new activity, so every assertion sees the state current at that
     * moment.
     */
    @Test
    public void versionShowsTheCompanionState() {
        // The three states move from not installed, to installed but needing a reinstall, to a
        // version line once the COUNTER value is set.
        assertEquals(app.getString(R.string.warning_brirarix_not_installed), version(start()));
        installCompanion();
        assertEquals(app.getString(R.string.warning_brirarix_need_reinstall), version(start()));
        app.getSharedPreferences("COUNTER", Context.MODE_PRIVATE).edit().putInt("donate.weather", 3).commit();
        // The companion's version is not yet known, so the unknown placeholder fills the first
        // slot. The second slot is fixed at "2.11.8".
        assertEquals(app.getString(R.string.brirarix_version, app.getString(R.string.brirarix_version_unknown), "2.11.8"), version(start()));

        // A SET_VERSION broadcast stores "1.2.3" and reopens the main screen. The next start()
        // then shows that version.
        app.sendBroadcast(new Intent("org.brirarix.action.SET_VERSION").setPackage(app.getPackageName())
                .putExtra("application", "BriraRix").putExtra("version", "1.2.3"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(app.getString(R.string.brirarix_version, "1.2.3", "2.11.8"), version(start()));
    }

    private Intent click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Explicit intents are named by their component class. Implicit ones, such as the support
     * link's ACTION_VIEW, are named by their action.
     */
    private static String target(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void eachMenuButtonReachesItsScreenOrBroadcast() {
        // The app's own permissions and coarse location are granted before the clicks below are
        // expected to reach their targets.
        shadowOf(app).grantPermissions("org.brirarix.action.permission.ACTION", "org.brirarix.action.permission.WEATHER",
                "org.brirarix.action.permission.INSTALL", "android.permission.ACCESS_COARSE_LOCATION");
        app.getSharedPreferences("events", Context.MODE_PRIVATE).edit().putInt("id", 1).commit();
        MainActivity activity = start();
        assertEquals(WatchSettingsActivity.class.getName(), target(click(activity, R.id.watch_settings)));
        assertEquals(SettingsActivity.class.getName(), target(click(activity, R.id.activate_zip)));
        assertEquals(AuthKeysActivity.class.getName(), target(click(activity, R.id.get_keys)));
        assertEquals(OTAActivity.class.getName(), target(click(activity, R.id.ota)));
        assertEquals(ActionListActivity.class.getName(), target(click(activity, R.id.activate_action)));
        assertEquals(EventListActivity.class.getName(), target(click(activity, R.id.event_log)));
        assertEquals(Intent.ACTION_VIEW, target(click(activity, R.id.support)));

        // The watchface button opens an android.app.AlertDialog instead of starting an activity.
        click(activity, R.id.install_watchface);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        ShadowApplication shadowApp = shadowOf(app);
        // Clearing the list first makes index 0 the weather request.
        shadowApp.clearBroadcastIntents();
        click(activity, R.id.activate_weather);
        assertEquals("org.brirarix.brirarix.REQUEST_WEATHER", shadowApp.getBroadcastIntents().get(0).getAction());
        // lastWeatherRequest is zeroed before the A-GPS click. That click must then reset the
        // stored A-GPS hash from 7 to 0 and send a second broadcast.
        activity.lastWeatherRequest = 0;
        app.getSharedPreferences("AGPS", Context.MODE_PRIVATE).edit().putInt("A-GPS hash", 7).commit();
        click(activity, R.id.activate_weather_agps);
        assertEquals(0, app.getSharedPreferences("AGPS", Context.MODE_PRIVATE).getInt("A-GPS hash", -1));
        assertEquals(2, shadowApp.getBroadcastIntents().size());
    }

    @Test
    public void preferencesTravelBothWays() {
        // __PREF_NAME__ names the preferences file, and each other extra becomes an entry in it:
        // clock=true and count=4.
        app.sendBroadcast(new Intent("org.brirarix.PREFERENCES_SAVE").setPackage(app.getPackageName())
                .putExtra("__PREF_NAME__", "DISPLAY_ITEMS").putExtra("clock", true).putExtra("count", 4));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("DISPLAY_ITEMS", Context.MODE_PRIVATE).getBoolean("clock", false));
        Intent sent = null;
        // The loop keeps the last broadcast naming DISPLAY_ITEMS, which is the echo sent back
        // after the save.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("DISPLAY_ITEMS".equals(intent.getStringExtra("__PREF_NAME__"))) sent = intent;
        }
        assertNotNull("the change is sent back to the companion", sent);
        // The echo goes to the companion package and carries the same values, for example count 4.
        assertEquals("org.brirarix.brirarix", sent.getPackage());
        assertEquals(4, sent.getIntExtra("count", 0));
    }
}
