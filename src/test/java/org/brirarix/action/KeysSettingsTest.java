/*
 * Robolectric tests for the auth-key, install-settings and watch-settings screens, and for the
 * phone-state, version and permission logic on the app's Application class. Each test checks what
 * the app shows, what it stores in the global preferences and what it broadcasts to the companion
 * package. Robolectric delivers broadcasts and posted work only when the main looper is idled, so
 * every action goes through idle() before its result is checked. send() aims a broadcast at this
 * app's own receivers. broadcasts() picks out the recorded broadcasts that went to the companion.
 */
package org.brirarix.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import messages.MessageBus;
import org.json.JSONObject;
import org.brirarix.action.install.SettingsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class KeysSettingsTest {
    /**
     * The cast is to the app's own Application class in this package, not android.app.Application,
     * because the tests call its static helpers and version tables.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test method, so this reference is fetched again for
     * every test.
     */
    private final SharedPreferences global = Application.getGlobalPrefs(app);

    /**
     * Runs everything queued on the main looper, including broadcast delivery and posted
     * callbacks, so the assertions that follow see the results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) {
        // setPackage changes the intent and returns it, so only receivers in this app get the
        // broadcast.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        idle();
    }

    /**
     * Matching on both action and package counts only broadcasts addressed to the companion. A
     * broadcast with the same action sent anywhere else is ignored.
     */
    private List<Intent> broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction()) && "org.brirarix.brirarix".equals(i.getPackage())).collect(Collectors.toList());
    }

    /**
     * Fills in the credentials, presses the request button, then polls for up to 500 × 20 ms,
     * about 10 s, while the info view still shows the waiting text. Each pass sleeps and then
     * idles, so an answer posted from a background thread gets delivered. If the request is
     * refused before the waiting text appears, the loop ends at once and the earlier text is
     * returned.
     */
    private String request(AuthKeysActivity activity, String email, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.request_info).performClick();
        TextView info = activity.findViewById(R.id.info);
        String waiting = app.getString(R.string.waiting_info);
        for (int i = 0; i < 500 && waiting.contentEquals(info.getText()); i++) {
            Thread.sleep(20);
            idle();
        }
        return info.getText().toString();
    }

    @Test
    public void authKeysShowsTheAnswerAndSendsItToTheCompanion() throws Exception {
        stubs.SocksProxy.start();
        stubs.InfoServer.start();
        // The expected credentials and key come from the same stub data the info server serves, so
        // the test stays in step with that data.
        JSONObject account = new JSONObject(Files.readString(Path.of("stubs/data/info/account.json")));
        String email = account.getString("email"), password = account.getString("password");
        // additionalInfo holds a JSON string rather than an object, so it is parsed a second time
        // to reach auth_key.
        String key = new JSONObject(account.getJSONArray("items").getJSONObject(0).getString("additionalInfo")).getString("auth_key");
        AuthKeysActivity activity = Robolectric.buildActivity(AuthKeysActivity.class).setup().get();
        String shown = request(activity, email, password);
        assertTrue(shown, shown.contains("Auth key: " + key));
        // Exactly one DEVICE_INFO broadcast is expected, carrying the raw answer, which includes
        // its items array.
        List<Intent> sent = broadcasts("org.brirarix.brirarix.DEVICE_INFO");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).getStringExtra("info").contains("\"items\""));
        assertEquals(app.getString(R.string.device_info_sent_to_brirarix), MessageBus.liveData.getValue().text);
        // A short email or an empty password sends nothing: the answer stays shown.
        assertEquals(shown, request(activity, "ab", password));
        assertEquals(shown, request(activity, email, ""));
        // A wrong password does reach the server and yields the not-received text. The count check
        // after it shows that refused and failed requests broadcast nothing more.
        assertEquals(app.getString(R.string.info_not_received), request(activity, email, "wrong"));
        assertEquals(1, broadcasts("org.brirarix.brirarix.DEVICE_INFO").size());
    }

    @Test
    public void decliningThePrivacyPolicyClosesTheScreen() {
        AuthKeysActivity activity = Robolectric.buildActivity(AuthKeysActivity.class).setup().get();
        // The privacy-policy dialog appears during setup, so the newest dialog is the one to
        // decline.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installSettingsAreReadAndWrittenBack() {
        // LATIN and the font version are left unset here, so the font field shows the
        // currentVersions default.
        global.edit().putBoolean("VERSION_OVERPRICING", true).putBoolean("OVERPRICING_RES", false)
                .putString("OVERPRICING_VERSION_FW", "9.9").commit();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        EditText fw = activity.findViewById(R.id.overpricing_version_fw);
        EditText font = activity.findViewById(R.id.overpricing_version_font);
        assertEquals("9.9", fw.getText().toString());
        assertEquals(Application.currentVersions[2], font.getText().toString());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.overpricing_res)).isChecked());
        // fw_layout is visible because VERSION_OVERPRICING was seeded as true.
        assertTrue(activity.findViewById(R.id.fw_layout).isShown());

        // Turning the switch off hides both the firmware layout and the not-overpriced option.
        activity.overpricingSwitch.performClick();
        assertFalse(activity.findViewById(R.id.fw_layout).isShown());
        assertFalse(activity.findViewById(R.id.want_see_not_overpriced).isShown());
        // The latin click replaces both fields with previousVersions entries. This includes the
        // firmware field, which had shown the stored "9.9".
        activity.findViewById(R.id.latin).performClick();
        assertEquals(Application.previousVersions[0], fw.getText().toString());
        assertEquals(Application.previousVersions[2], font.getText().toString());
        ((SwitchCompat) activity.findViewById(R.id.overpricing_res)).setChecked(true);

        // The values are written back only during teardown, so the preference checks must come
        // after destroy.
        controller.pause().stop().destroy();
        assertFalse(global.getBoolean("VERSION_OVERPRICING", true));
        assertFalse(global.getBoolean("LATIN", true));
        // The res switch was checked just before teardown, and after the write-back
        // isOverpricingEnabled(1) reports true.
        assertTrue(Application.isOverpricingEnabled(1));
        assertEquals(Application.previousVersions[0], global.getString("OVERPRICING_VERSION_FW", null));
    }

    @Test
    public void watchSettingsButtonOpensTheCompanionSettings() {
        WatchSettingsActivity activity = Robolectric.buildActivity(WatchSettingsActivity.class).setup().get();
        activity.findViewById(R.id.watch_settings).performClick();
        assertEquals(1, broadcasts("org.brirarix.brirarix.OPEN_DEVICE_SETTINGS").size());
    }

    /**
     * When number is null the extra is left out entirely rather than stored as null.
     */
    private Intent phoneState(String action, String state, String number) {
        Intent intent = new Intent(action).putExtra(TelephonyManager.EXTRA_STATE, state);
        return number == null ? intent : intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    @Test
    public void phoneCallReceiverStoresNumbersAndPrefersTheSystemState() {
        // An outgoing-call broadcast stores its number under OUTGOING_NUMBER.
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+100"));
        assertEquals("+100", global.getString("OUTGOING_NUMBER", null));

        String companion = "org.brirarix.brirarix.PHONE_STATE";
        send(phoneState(companion, TelephonyManager.EXTRA_STATE_RINGING, "+200"));
        // While the system has not reported a number, the companion's RINGING number is taken.
        assertEquals("+200", Application.getIncomingNumber(app));
        // The system's state without a number is not counted as seen.
        send(phoneState(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_RINGING, null));
        send(phoneState(companion, TelephonyManager.EXTRA_STATE_RINGING, "+300"));
        assertEquals("+300", Application.getIncomingNumber(app));

        // Once a system broadcast has carried a number, later companion numbers are ignored:
        // "+500" does not replace "+400".
        send(phoneState(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_RINGING, "+400"));
        send(phoneState(companion, TelephonyManager.EXTRA_STATE_RINGING, "+500"));
        assertEquals("+400", Application.getIncomingNumber(app));
    }

    @Test
    public void versionReceiverReopensTheMainScreenOnlyWhenTheVersionChanged() {
        // The receiver stores the version in the VERSION preferences, keyed by the application
        // name.
        Intent version = new Intent("org.brirarix.action.SET_VERSION").putExtra("application", "BriraRix").putExtra("version", "1.0");
        send(version);
        assertEquals("1.0", app.getSharedPreferences("VERSION", Context.MODE_PRIVATE).getString("BriraRix", null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The same version a second time changes nothing, so no activity is started.
        send(version);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void offHookRecordsTheOutgoingNumberOnlyWhenItDidNotFollowRinging() {
        // RINGING followed by OFFHOOK is an answered incoming call, so no outgoing number is
        // stored. The stored PHONE_STATE becomes 2.
        Application.handlePhoneState(app, TelephonyManager.EXTRA_STATE_RINGING, "+1");
        Application.handlePhoneState(app, TelephonyManager.EXTRA_STATE_OFFHOOK, "+2");
        assertNull(global.getString("OUTGOING_NUMBER", null));
        assertEquals(2, global.getInt("PHONE_STATE", -1));
        // After IDLE, an OFFHOOK with a number counts as an outgoing call and "+3" is stored.
        Application.handlePhoneState(app, TelephonyManager.EXTRA_STATE_IDLE, null);
        Application.handlePhoneState(app, TelephonyManager.EXTRA_STATE_OFFHOOK, "+3");
        assertEquals("+3", global.getString("OUTGOING_NUMBER", null));
    }

    @Test
    public void versionDefaultsFollowTheLatinFlag() {
        // With LATIN unset, getVersion(1) gives the currentVersions entry. Setting LATIN to false
        // switches it to previousVersions, and an explicit setOverpricingVersion value overrides
        // both.
        assertEquals(Application.currentVersions[1], Application.getVersion(1));
        global.edit().putBoolean("LATIN", false).commit();
        assertEquals(Application.previousVersions[1], Application.getVersion(1));
        Application.setOverpricingVersion(1, "77");
        assertEquals("77", Application.getVersion(1));
    }

    @Test
    public void hasPermissionsHandlesTheSpecialPermissions() {
        // A null context gives false even for an empty permission array, while a real context with
        // nothing to check gives true.
        assertFalse(Application.hasPermissions(null, new String[0]));
        assertTrue(Application.hasPermissions(app, new String[0]));
        String[] overlay = {android.Manifest.permission.SYSTEM_ALERT_WINDOW};
        // SYSTEM_ALERT_WINDOW follows the overlay setting that ShadowSettings controls, not a
        // granted runtime permission.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(Application.hasPermissions(app, overlay));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(Application.hasPermissions(app, overlay));
        String[] policy = {android.Manifest.permission.ACCESS_NOTIFICATION_POLICY};
        // ACCESS_NOTIFICATION_POLICY follows the notification manager's policy-access flag.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(false);
        assertFalse(Application.hasPermissions(app, policy));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        assertTrue(Application.hasPermissions(app, policy));
        String[] location = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        // Only fine location is granted and background location is not, so the pair fails: every
        // listed permission must pass.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(Application.hasPermissions(app, location));
    }
}
