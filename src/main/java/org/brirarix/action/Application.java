/*
 * Process-wide state and static helpers shared by the app's activities, receivers and background
 * tasks. onCreate sets the static instance first, routes System.err through a tagged LogStream,
 * creates the PurchaseManager, makes the notification channel, starts preference syncing over
 * broadcasts, caches camera JPEG sizes and loads watch-face favorites. The static helpers read and
 * write the "GLOBAL" preferences file for call state, last location, the overpricing flags and
 * versions, and the stored background-location choice. Permission requests go through
 * mainActivity, with a background-location dialog and Settings screens for the special
 * permissions. Messages go to MessageBus, and background work runs on a five-thread pool with
 * results sent back through the main-thread handler. Nearly every helper dereferences instance, so
 * onCreate must have run before they are called.
 */
package org.brirarix.action;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Size;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import app.action.ui.ActionItem;
import app.action.ui.BackgroundTask;
import app.action.ui.CameraInfo;
import app.action.ui.NetworkCallbackListener;
import app.action.ui.ResultDelivery;
import app.action.ui.SortComparator;
import app.firmware.FavoriteKey;
import app.weather.WeatherFetcher;
import billing.PayloadListener;
import billing.PurchaseManager;
import billing.PurchasesResponseAdapter;

import com.android.billingclient.api.Purchase;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import messages.LogStream;
import messages.Message;
import messages.MessageBus;
import messages.MessageObserver;

import org.json.JSONException;
import org.json.JSONObject;
import org.brirarix.action.receivers.PreferencesReceiver;

import androidx.core.content.PermissionChecker;
import com.google.android.material.snackbar.Snackbar;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NOTIFICATION_POLICY;
import static android.Manifest.permission.QUERY_ALL_PACKAGES;
import static android.Manifest.permission.SYSTEM_ALERT_WINDOW;
import static android.Manifest.permission.WRITE_SETTINGS;
import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.M;
import static android.os.Build.VERSION_CODES.O;

public class Application extends android.app.Application implements PayloadListener {
    /**
     * Parallel to previousVersions and to the overpricing key arrays: getVersionForLocale picks an
     * entry by the same index, the current one when the locale flag is true, so
     * getVersionForLocale(1, false) returns previousVersions[1].
     */
    public static final String[] currentVersions = { "1.1.7.02", "86", "9" };
    public static final String[] previousVersions = { "1.1.6.48", "85", "8" };
    /**
     * Passed to the PurchaseManager in onCreate; the list itself is mutable even though the field
     * is final.
     */
    public static final List<String> donateFiles = new ArrayList<>(Arrays.asList("donate.ota", "donate.zip", "donate.weather", "donate.action"));
    /**
     * Valid indices are 0 to 2, matching overpricingVersionKeys; any other index given to the
     * setters or getters throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] overpricingFlagKeys = {"OVERPRICING_FW", "OVERPRICING_RES", "OVERPRICING_FONT"};
    public static final String[] overpricingVersionKeys = {"OVERPRICING_VERSION_FW", "OVERPRICING_VERSION_RES", "OVERPRICING_VERSION_FONT"};
    /**
     * Used for the permission dialog, delayed callbacks and the queueAction polling, so all of
     * them run on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by weather fetches and executeCallable; once five tasks are running, further tasks
     * wait in the pool's queue.
     */
    public static final Executor executor = Executors.newFixedThreadPool(5);
    /**
     * Synced at startup by onCreate; the "list-ids" entry also makes syncPreferences recurse into
     * the preferences file of every item id it lists.
     */
    public static final String[] prefNames = {
            "ActionListActivity", "list-ids", "events", "DISPLAY_ITEMS", "COUNTER"
    };

    /**
     * Set by observeViewState: true after it is called with a null view.
     */
    public static boolean viewDetached;
    @SuppressLint("StaticFieldLeak")
    public static MainActivity mainActivity;
    /**
     * Static, but assigned in onCreate through this.androidId.
     */
    public static String androidId;
    public PurchaseManager billing;
    @SuppressLint("StaticFieldLeak")
    public static Application instance;

    public static class JsonHolder {
        public final JSONObject json;
        public JsonHolder(JSONObject json) {
            this.json = json;
        }
    }

    /**
     * Delivery interface for executeCallable, postDelayedCallback and queueAction.
     */
    public interface Callback<T> {
        void accept(T value);
    }

    @SuppressLint("ApplySharedPref")
    public static void saveOutgoingNumber(Context app, String number) {
        // A null number is ignored, so an earlier stored outgoing number is kept.
        if (number != null) {
            SharedPreferences prefs = app.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
            prefs.edit().putString("OUTGOING_NUMBER", number).apply();
        }
    }

    @SuppressLint("ApplySharedPref")
    public static void handlePhoneState(Context app, String state, String number) {
        SharedPreferences prefs = app.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        // phone state: 0 idle, 1 ringing, 2 off hook
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            e.putInt("PHONE_STATE", TelephonyManager.CALL_STATE_IDLE);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Reads the stored state before e.apply below writes the new one, so this compares
            // against the previous state.
            if (prefs.getInt("PHONE_STATE", TelephonyManager.CALL_STATE_IDLE) != TelephonyManager.CALL_STATE_RINGING) saveOutgoingNumber(app, number);
            e.putInt("PHONE_STATE", TelephonyManager.CALL_STATE_OFFHOOK);
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            e.putInt("PHONE_STATE", TelephonyManager.CALL_STATE_RINGING);
            e.putString("INCOMING_NUMBER", number);
        }
        e.apply();
    }

    /**
     * Prints the throwable's stack trace and posts the resource text as a short message.
     */
    public static void showErrorResource(int r, Throwable e) {
        postMessage(instance.getString(r), Snackbar.LENGTH_SHORT, e);
    }

    public static void postMessage(String text, int duration, Throwable e) {
        if (e != null) e.printStackTrace();
        // The text reaches the UI only through MessageBus, which observeViewState attaches to a
        // view.
        MessageBus.handler.post(new Message(text, duration, false));
    }

    /**
     * "list-ids" maps each item id to its enabled flag, and each id names a preferences file whose
     * keys are class names and whose values are JSON strings. One ActionItem is built per key.
     * Items whose JSON fails to parse, or whose "actionType" is not a Type constant, are dropped
     * after their stack trace is printed. The result order follows getAll's map iteration, which
     * is not defined.
     */
    public static ArrayList<ActionItem> loadActionItems(Context app) {
        ArrayList<ActionItem> result = new ArrayList<>();
        SharedPreferences list = app.getSharedPreferences("list-ids", Context.MODE_PRIVATE);
        for (String itemId : list.getAll().keySet()) {
            boolean enabled = list.getBoolean(itemId, false);
            SharedPreferences prefs = app.getSharedPreferences(itemId, Context.MODE_PRIVATE);
            for (String className : prefs.getAll().keySet()) {
                ActionItem item = new ActionItem(app, itemId);
                item.name = className;
                item.enabled = enabled;
                if (item.view != null) item.view.setEnabled(enabled);
                String data = prefs.getString(className, null);
                boolean ok;
                try {
                    item.jsonObject = new JSONObject(data);
                    // valueOf throws IllegalArgumentException for an unknown name; the catch above
                    // turns that into a skipped item.
                    item.type = Type.valueOf(item.jsonObject.getString("actionType"));
                    ok = true;
                } catch (JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                    ok = false;
                }
                if (ok) result.add(item);
            }
        }
        return result;
    }

    public static String getIncomingNumber(Context app) {
        return app.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getString("INCOMING_NUMBER", null);
    }

    /**
     * Stores the time of saving, not the fix time, which observeViewState uses to limit weather
     * fetches. Coordinates are narrowed to float, keeping about seven significant digits. A null
     * location writes nothing.
     */
    public static void saveLastLocation(Location location) {
        if (location != null) {
            System.out.println("Save last location " + location);
            SharedPreferences prefs = getGlobalPrefs(instance);
            prefs.edit()
                    .putLong("LOCATION_LAST_TIME", System.currentTimeMillis())
                    .putFloat("LOCATION_LAST_LATITUDE", (float) location.getLatitude())
                    .putFloat("LOCATION_LAST_LONGITUDE", (float) location.getLongitude())
                    .apply();
        }
    }

    public static void setOverpricingFlag(int index, boolean flag) {
        getGlobalPrefs(instance).edit().putBoolean(overpricingFlagKeys[index], flag).apply();
    }

    public static void setOverpricingVersion(int index, String version) {
        getGlobalPrefs(instance).edit().putString(overpricingVersionKeys[index], version).apply();
    }

    /**
     * Returns the stored version for the index or, if none is stored, the default from
     * getVersionForLocale with "LATIN" defaulting to true. Example: nothing stored and LATIN unset
     * returns currentVersions[index].
     */
    public static String getVersion(int index) {
        SharedPreferences prefs = getGlobalPrefs(instance);
        return prefs.getString(overpricingVersionKeys[index], getVersionForLocale(index, prefs.getBoolean("LATIN", true)));
    }

    @SuppressLint("ApplySharedPref")
    public static String getPriceForSku(String sku, JSONObject data) {
        PurchaseManager billing = instance.billing;
        billing.billingClient.a(billing.skuType, new PurchasesResponseAdapter(billing, 1));
        String payload = null;
        List<Purchase> purchases = billing.purchases;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.a().contains(sku)) {
                    payload = billing.sendPurchase(purchase, data);
                    if (payload != null) billing.updatePayload(sku, payload);
                    // Only the first matching purchase is used, even when sendPurchase returns
                    // null.
                    break;
                }
            }
        }
        if (payload == null) {
            int i = billing.skus.indexOf(sku);
            if (i >= 0) payload = billing.payloads[i];
        }
        return payload;
    }

    @Override
    public void onPayloadChanged(String sku, String payload) {

    }

    @Override
    public void onPayloadCleared(String sku) {

    }

    /**
     * A null array does nothing. If a location permission is listed, the stored "access background
     * location" choice decides the outcome. When unset, the dialog is shown and nothing else
     * happens now. "do not ask" re-requests without the location permissions. Any other stored
     * value lets every permission be requested. Below M with an activity, no runtime request is
     * made, but the Settings helpers still run; each of them does nothing below M.
     */
    public static void requestPermissions(String[] permissions) {
        if (permissions != null) {
            if (mainActivity != null) {
                if (SDK_INT >= M) {
                    for (String permission : permissions) {
                        if (ACCESS_COARSE_LOCATION.equals(permission) || ACCESS_FINE_LOCATION.equals(permission)) {
                            String backgroundLocationChoice = getGlobalPrefs(instance).getString("access background location", null);
                            if (backgroundLocationChoice == null) {
                                // The return also skips the Settings screens below; the dialog's
                                // neutral choice reaches them through
                                // requestNonLocationPermissions.
                                mainHandler.post(() -> showDialog(permissions));
                                return;
                            }
                            if (backgroundLocationChoice.equals("do not ask")) {
                                // The recursive call gets a list with no location permissions, so
                                // it cannot come back to this branch.
                                requestNonLocationPermissions(permissions);
                                return;
                            }
                        }
                    }
                    // Uses request code 0 for every request.
                    mainActivity.requestPermissions(permissions, 0);
                }
            } else {
                StringBuilder message = new StringBuilder(instance.getString(R.string.request_permissions));
                for (String permission : permissions) message.append('\n').append(permission);
                showMessage(message.toString());
            }
            // Runs after both branches; each helper opens its Settings screen only for the first
            // matching permission that is not yet granted.
            requestWriteSettings(permissions);
            requestNotificationPolicy(permissions);
            requestOverlayPermission(permissions);
        }
    }

    /**
     * The "PreferencesReceiver" file records names that already have local data. If the named file
     * is empty, a request broadcast carrying the name goes to the other package. A non-empty file
     * is marked, so later calls do nothing. An empty file stays unmarked, so each call broadcasts
     * again until data arrives.
     */
    public static void requestPreferences(String preferencesName) {
        Context context = instance;
        SharedPreferences notified = context.getApplicationContext().getSharedPreferences("PreferencesReceiver", MODE_PRIVATE);
        if (!notified.contains(preferencesName)) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(preferencesName, MODE_PRIVATE);
            if (prefs.getAll().isEmpty()) {
                context.sendBroadcast(new Intent("org.brirarix.PREFERENCES_REQUEST").putExtra("__PREF_NAME__", preferencesName)
                        .setPackage("org.brirarix.brirarix"), null);
            } else {
                notified.edit().putBoolean(preferencesName, true).apply();
            }
        }
    }

    /**
     * OK requests every permission, location included; No requests the rest; the third button only
     * dismisses. None of them stores the choice, so the dialog returns on the next request that
     * includes location.
     */
    private static void showDialog(String[] permissions) {
        new AlertDialog.Builder(mainActivity)
                .setMessage(R.string.background_location_access)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    mainActivity.requestPermissions(permissions, 0);
                    d.dismiss();
                })
                .setNeutralButton(android.R.string.no, (d, w) -> {
                    requestNonLocationPermissions(permissions);
                    d.dismiss();
                })
                .setNegativeButton(R.string.setup_later, (d, w) -> {
                    d.dismiss();
                }).create().show();
    }

    /**
     * A null view removes every MessageBus observer of the owner. A non-null view adds a new
     * observer, so each call adds one more. If location permissions are held and the last saved
     * location is older than 30 minutes (1_800_000 ms), a WeatherFetcher runs on the pool. With no
     * saved time the default 0 makes the gap huge, so it always fetches.
     */
    public static void observeViewState(LifecycleOwner owner, View view) {
        viewDetached = view == null;
        if (viewDetached) {
            MessageBus.liveData.removeObservers(owner);
        } else {
            MessageBus.liveData.observe(owner, new MessageObserver(view));
            if (hasPermissions(instance, WeatherFetcher.LOCATION_PERMISSIONS)) {
                SharedPreferences prefs = getGlobalPrefs(instance);
                long lastTime = prefs.getLong("LOCATION_LAST_TIME", 0);
                if (System.currentTimeMillis() - lastTime > 1_800_000) {
                    WeatherFetcher fetcher = new WeatherFetcher(instance, null);
                    executor.execute(fetcher);
                }
            }
        }
    }

    public static String getVersionForLocale(int index, boolean latin) {
        return latin ? currentVersions[index] : previousVersions[index];
    }

    /**
     * Same "GLOBAL" file that the call-state helpers open by name.
     */
    public static SharedPreferences getGlobalPrefs(Context context) {
        return context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
    }

    /**
     * True when some activity matches an intent that sets only this package.
     */
    public static boolean isPackageInstalled(String packageName) {
        Intent intent = new Intent().setPackage(packageName);
        return intent.resolveActivity(instance.getPackageManager()) != null;
    }

    /**
     * Unset flags count as enabled.
     */
    public static boolean isOverpricingEnabled(int index) {
        SharedPreferences prefs = getGlobalPrefs(instance);
        return prefs.getBoolean(overpricingFlagKeys[index], true);
    }

    /**
     * Enabled unless "report weather" was stored as false.
     */
    public static boolean isWeatherReportEnabled() {
        SharedPreferences prefs = getGlobalPrefs(instance);
        return prefs.getBoolean("report weather", true);
    }
    /**
     * For each name: broadcast a save, make a listener, register it, then request the data if the
     * local file is empty. For "list-ids" the listener also requests each changed item, and the
     * method recurses over the item ids so every item file is synced too. That recursion finishes
     * before the "list-ids" listener is registered. Each PrefsListener adds itself to a static
     * list, which keeps it reachable, since SharedPreferences holds registered listeners only
     * weakly.
     */
    public final void syncPreferences(String[] syncList) {
        for (String preferencesName : syncList) {
            PreferencesReceiver.sendBroadcast(instance, "org.brirarix.PREFERENCES_SAVE", "org.brirarix.brirarix", preferencesName, null);
            PrefsListener prefsListener = new PrefsListener(preferencesName);
            if ("list-ids".equals(preferencesName)) {
                prefsListener.syncEnabled = true;
                SharedPreferences prefs = getSharedPreferences(preferencesName, MODE_PRIVATE);
                Set<String> keys = prefs.getAll().keySet();
                syncPreferences(keys.toArray(new String[0]));
            }
            getSharedPreferences(preferencesName, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(prefsListener);
            requestPreferences(preferencesName);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: syncPreferences, requestPreferences and the other helpers below use
        // instance.
        instance = this;
        @SuppressLint("HardwareIds")
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        this.androidId = androidId;
        String tag = String.format("BriraRix+%s:%s ", "2.11.8", androidId);
        if (tag == null) {
            LogStream stream = LogStream.instance;
            if (stream != null) {
                stream.enabled = false;
            }
        } else {
            // On first start, System.err is wrapped so stderr output, including the
            // printStackTrace calls here, passes through a LogStream with this tag as prefix; an
            // existing stream just gets the new prefix and is enabled.
            LogStream stream = LogStream.instance;
            if (stream == null) {
                LogStream.instance = new LogStream(tag, System.err);
                System.setErr(new PrintStream(LogStream.instance));
            } else {
                stream.prefix = tag.getBytes();
                stream.enabled = true;
            }
        }
        billing = new PurchaseManager(this, "inapp", donateFiles);
        // Guards against adding this listener twice if the same list is reused.
        if (!billing.payloadListeners.contains(this)) billing.payloadListeners.add(this);
        // Notification channels exist only from O; the channel is made once, with low importance,
        // and kept if it already exists.
        if (SDK_INT >= O) {
            @SuppressLint("WrongConstant")
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel("brirarix.action") == null) {
                NotificationChannel channel = new NotificationChannel("brirarix.action", "BriraRix+", NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
            }
        }
        syncPreferences(prefNames);
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            try {
                cacheCameraSizes();
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }
        // Each entry is split at its first '%' into the two FavoriteKey arguments, so "a%b%c"
        // gives "a" and "b%c". Entries with no '%', or with '%' first, are skipped.
        SharedPreferences prefs = getSharedPreferences("WATCHFACES", MODE_PRIVATE);
        Set<String> items = prefs.getStringSet("set", null);
        if (items != null) {
            for (String item : items) {
                int pos = item.indexOf('%');
                if (pos > 0) {
                    FavoriteKey.favoriteKeys.add(item);
                    FavoriteKey.favorites.add(new FavoriteKey(item.substring(0, pos), item.substring(pos + 1)));
                }
            }
        }
    }

    /**
     * Returns true at the first permission that needs explaining: one whose rationale flag is set,
     * or a special permission not yet granted. That covers WRITE_SETTINGS, SYSTEM_ALERT_WINDOW and
     * notification policy. Other permissions without a rationale are skipped, and background
     * location is skipped below Q. Returns false without an activity or below M. A missing
     * NotificationManager counts as granted.
     */
    public static boolean shouldExplainPermissions(String[] permissions) {
        if (mainActivity != null && SDK_INT >= M) {
            for (String permission : permissions) {
                if (!ACCESS_BACKGROUND_LOCATION.equals(permission) || SDK_INT >= Build.VERSION_CODES.Q) {
                    if (!mainActivity.shouldShowRequestPermissionRationale(permission)) {
                        if (WRITE_SETTINGS.equals(permission)) {
                            if (Settings.System.canWrite(instance)) {
                                continue;
                            }
                        } else if (SYSTEM_ALERT_WINDOW.equals(permission)) {
                            if (Settings.canDrawOverlays(instance)) {
                                continue;
                            }
                        } else {
                            if (!ACCESS_NOTIFICATION_POLICY.equals(permission)) {
                                continue;
                            }
                            @SuppressLint("WrongConstant")
                            NotificationManager manager = (NotificationManager) instance.getSystemService(NOTIFICATION_SERVICE);
                            if (manager == null || manager.isNotificationPolicyAccessGranted()) {
                                continue;
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null context returns false; an empty array returns true. It stops at the first permission
     * not granted. Special permissions are checked through Settings against instance, not context,
     * and count as granted below M. QUERY_ALL_PACKAGES is checked only from R and background
     * location only from Q; below those levels they count as granted.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        boolean ok = context != null;
        if (ok) {
            for (String permission : permissions) {
                if (WRITE_SETTINGS.equals(permission)) {
                    ok = SDK_INT < M || Settings.System.canWrite(instance);
                } else if (SYSTEM_ALERT_WINDOW.equals(permission)) {
                    ok = SDK_INT < M || Settings.canDrawOverlays(instance);
                } else if (ACCESS_NOTIFICATION_POLICY.equals(permission)) {
                    if (SDK_INT >= M) {
                        @SuppressLint("WrongConstant")
                        NotificationManager manager = (NotificationManager) instance.getSystemService(NOTIFICATION_SERVICE);
                        ok = manager == null || manager.isNotificationPolicyAccessGranted();
                    }
                } else if (QUERY_ALL_PACKAGES.equals(permission)) {
                    ok = SDK_INT < Build.VERSION_CODES.R || PermissionChecker.checkSelfPermission(context, permission) != PermissionChecker.PERMISSION_DENIED;
                } else if (!ACCESS_BACKGROUND_LOCATION.equals(permission) || SDK_INT >= Build.VERSION_CODES.Q) {
                    ok = PermissionChecker.checkSelfPermission(context, permission) != PermissionChecker.PERMISSION_DENIED;
                }
                if (!ok) break;
            }
        }
        return ok;
    }

    /**
     * The task runs on the shared pool; BackgroundTask receives both the task and the callback.
     */
    public static <T> void executeCallable(Callable<T> task, Callback<T> callback) {
        executor.execute(new BackgroundTask(task, callback));
    }

    public static void showMessage(String text) {
        postMessage(text, Snackbar.LENGTH_SHORT, null);
    }

    public static void showMessageResource(int resId) {
        showMessage(instance.getString(resId));
    }

    /**
     * Runs the callback on the main thread with no delay and a null value.
     */
    public static void postCallback(Callback<Void> callback) {
        postDelayedCallback(callback, null, 0);
    }

    /**
     * A null callback is ignored; otherwise the value is delivered on the main thread after the
     * delay.
     */
    public static <T> void postDelayedCallback(Callback<T> callback, T value, long milliseconds) {
        if (callback != null) mainHandler.postDelayed(new ResultDelivery(callback, value, 1), milliseconds);
    }

    /**
     * Runs the callback on the main thread once an editor is up (EditorActivity.instance, set in
     * its onPostCreate), looking every 100 ms.
     */
    public static void queueAction(Callback<Void> callback) {
        // Each retry posts a new delayed runnable, so the check repeats with no limit.
        mainHandler.postDelayed(() -> {
            if (EditorActivity.instance != null) callback.accept(null);
            else queueAction(callback);
        }, 100);
    }

    public static String getFormattedString(int resId, Object... args) {
        return instance.getString(resId, args);
    }

    /**
     * Waits for a cellular or Wi-Fi network, since a request with two transport types matches
     * either. On the first onAvailable where the process binds to the network, the callback
     * unregisters itself and notifies the listener; below M no binding is needed. If binding
     * fails, it stays registered for the next network. Nothing happens without a
     * ConnectivityManager.
     */
    public static void registerNetworkAvailable(Context context, NetworkCallbackListener listener) {
        System.out.println("registerNetworkAvailable " + listener);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public synchronized void onAvailable(Network network) {
                    System.out.println("Network onAvailable " + listener);
                    if (SDK_INT < M || manager.bindProcessToNetwork(network)) {
                        manager.unregisterNetworkCallback(this);
                        listener.onNetworkAvailable();
                    }
                }
            };
            NetworkRequest.Builder b = new NetworkRequest.Builder();
            b.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            b.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            manager.registerNetworkCallback(b.build(), callback);
        }
    }

    /**
     * Strips background, coarse and fine location and requests the rest, so [FINE, CAMERA] becomes
     * [CAMERA]; an empty remainder requests nothing.
     */
    public static void requestNonLocationPermissions(String[] permissions) {
        List<String> list = new ArrayList<>();
        for (String s : permissions) {
            if (!ACCESS_BACKGROUND_LOCATION.equals(s) && !ACCESS_COARSE_LOCATION.equals(s) && !ACCESS_FINE_LOCATION.equals(s)) {
                list.add(s);
            }
        }
        if (list.size() > 0) requestPermissions(list.toArray(new String[0]));
    }

    /**
     * Only the first notification-policy entry counts. The access screen opens only when access is
     * not granted. FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
     * context.
     */
    public static void requestNotificationPolicy(String[] permissions) {
        if (SDK_INT >= M && permissions != null) {
            for (String permission : permissions) {
                if (ACCESS_NOTIFICATION_POLICY.equals(permission)) {
                    @SuppressLint("WrongConstant")
                    NotificationManager manager = (NotificationManager) instance.getSystemService(NOTIFICATION_SERVICE);
                    if (manager != null && !manager.isNotificationPolicyAccessGranted()) {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        instance.startActivity(intent);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Opens the overlay screen for a fixed package name, only when drawing over other apps is not
     * yet allowed.
     */
    public static void requestOverlayPermission(String[] permissions) {
        if (SDK_INT >= M && permissions != null) {
            for (String permission : permissions) {
                if (SYSTEM_ALERT_WINDOW.equals(permission)) {
                    if (!Settings.canDrawOverlays(instance)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:org.brirarix.action")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        instance.startActivity(intent);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Opens the write-settings screen for this app's own package name, only when writing is not
     * yet allowed.
     */
    public static void requestWriteSettings(String[] permissions) {
        if (SDK_INT >= M && permissions != null) {
            for (String permission : permissions) {
                if (WRITE_SETTINGS.equals(permission)) {
                    if (!Settings.System.canWrite(instance)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + instance.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        instance.startActivity(intent);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Sends a save broadcast for its preferences file after changes. In the "list-ids" listener,
     * syncEnabled also requests the file named by the changed key, which is an item id.
     */
    public static class PrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Every listener ever made is kept here.
         */
        public static final ArrayList<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new ArrayList<>();
        public final Handler handler = new Handler(Looper.getMainLooper());
        public final Runnable saveRunnable = new Runnable() {
            @Override
            public void run() {
                PreferencesReceiver.sendBroadcast(instance, "org.brirarix.PREFERENCES_SAVE", "org.brirarix.brirarix", prefName, null);
            }
        };
        public final String prefName;
        public boolean syncEnabled;

        public PrefsListener(String preferencesName) {
            prefName = preferencesName;
            listeners.add(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (syncEnabled) requestPreferences(key);
            // Removing the pending runnable before posting merges changes made before the main
            // loop runs again into one save broadcast.
            handler.removeCallbacks(saveRunnable);
            handler.post(saveRunnable);
        }
    }

    /**
     * Each cached entry is "id FACING width height", so "0 BACK 4032 3024" becomes CameraInfo("0",
     * "BACK", 4032, 3024). Results are sorted with CAMERA_ORDER; when nothing is cached, an empty
     * array is returned.
     */
    public static CameraInfo[] getCameraSizes() {
        SharedPreferences prefs = instance.getSharedPreferences("CAMERA", MODE_PRIVATE);
        Set<String> entries = prefs.getStringSet("SIZES", null);
        CameraInfo[] result = null;
        if (entries != null) {
            result = new CameraInfo[entries.size()];
            int pos = 0;
            for (String entry : entries) {
                String[] fields = entry.split(" ");
                result[pos++] = new CameraInfo(fields[0], fields[1], Integer.parseInt(fields[2]), Integer.parseInt(fields[3]));
            }
            Arrays.sort(result, SortComparator.CAMERA_ORDER);
        }
        return result == null ? new CameraInfo[0] : result;
    }

    /**
     * Builds one "id FACING width height" entry for each camera's JPEG output sizes and replaces
     * the whole SIZES set. The set drops duplicate entries. A camera with no stream map adds
     * nothing. A CameraAccessException stops the scan, and nothing is saved.
     */
    public final void cacheCameraSizes() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        if (manager != null) {
            try {
                Set<String> sizes = new HashSet<>();
                for (String id : manager.getCameraIdList()) {
                    CameraCharacteristics ch = manager.getCameraCharacteristics(id);
                    String name;
                    // A null or unrecognised facing value is recorded as UNKNOWN.
                    Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null) {
                        if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                            name = id + " FRONT";
                        } else if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                            name = id + " BACK";
                        } else if (facing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                            name = id + " EXTERNAL";
                        } else {
                            name = id + " UNKNOWN";
                        }
                    } else {
                        name = id + " UNKNOWN";
                    }
                    StreamConfigurationMap map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        Size[] output = map.getOutputSizes(ImageFormat.JPEG);
                        if (output != null) {
                            for (Size size : output) {
                                sizes.add(name + ' ' + size.getWidth() + ' ' + size.getHeight());
                            }
                        }
                    }
                }
                SharedPreferences prefs = getSharedPreferences("CAMERA", MODE_PRIVATE);
                SharedPreferences.Editor e = prefs.edit();
                e.putStringSet("SIZES", sizes);
                e.apply();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
