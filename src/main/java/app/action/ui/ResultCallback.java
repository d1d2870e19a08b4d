/*
 * Callback that delivers an asynchronous result to one of seven destinations chosen by the
 * constructor. The destinations are installing a downloaded watchface through a share intent,
 * filling in and submitting an OTA token, advancing a firmware install, launching an activity for
 * a result, rendering device information from a JSON reply, and forwarding a location. A seventh,
 * reached through onNetworkAvailable, lets the notification service handle an intent. first and
 * second carry the destination's inputs and are cast back according to kind. accept only reads its
 * argument for the watchface and device-info kinds; the others act on the values stored at
 * construction.
 */
package app.action.ui;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.firmware.DownloadClickListener;
import app.firmware.FirmwareItem;
import app.firmware.WatchfaceItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brirarix.action.Application;
import org.brirarix.action.AuthKeysActivity;
import org.brirarix.action.EditorActivity;
import org.brirarix.action.R;
import org.brirarix.action.install.InstallActivity;
import org.brirarix.action.install.OTAActivity;
import org.brirarix.action.install.WatchfaceActivity;
import org.brirarix.action.services.NotificationService;

import app.action.actions.LocationSmsAction;

public final class ResultCallback implements Application.Callback, NetworkCallbackListener {
    /**
     * 0 device info, 1 activity launch, 2 install step, 3 OTA token, 4 watchface download, 5
     * network-available handling, 6 location forward.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public ResultCallback(AuthKeysActivity activity, TextView info) {
        super();
        first = activity;
        second = info;
        kind = 0;
    }

    public ResultCallback(DownloadClickListener clickListener, Button button) {
        super();
        first = clickListener;
        second = button;
        kind = 4;
    }

    public ResultCallback(Intent intent, ActionHost host) {
        super();
        first = intent;
        second = host;
        kind = 1;
    }

    public ResultCallback(InstallActivity activity, FirmwareItem firmwareItem) {
        super();
        first = activity;
        second = firmwareItem;
        kind = 2;
    }

    public ResultCallback(OTAActivity.JavascriptBridge bridge, String text) {
        super();
        first = bridge;
        second = text;
        kind = 3;
    }

    public ResultCallback(NotificationService notificationService, Intent intent) {
        super();
        first = notificationService;
        second = intent;
        kind = 5;
    }

    public ResultCallback(LocationSmsAction.LocationSender sender, Location location) {
        super();
        first = sender;
        second = location;
        kind = 6;
    }

    @Override
    public void accept(Object result) {
        switch (kind) {
            case 4:
                DownloadClickListener clickListener = (DownloadClickListener) this.first;
                Button button = (Button) this.second;
                WatchfaceItem watchface = (WatchfaceItem) result;
                // A null binary means there is nothing to install, and only the button is
                // restored.
                if (watchface.binary != null) {
                    // The adapter's callbacks object is cast to WatchfaceActivity, so this kind
                    // needs an adapter owned by that activity.
                    WatchfaceActivity activity = (WatchfaceActivity) clickListener.adapter.callbacks;
                    button.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.stat_sys_upload_done, 0);
                    File file = new File(activity.getCacheDir(), "install.tmp");
                    // Any earlier install.tmp in the cache directory is removed before the new
                    // binary is written.
                    file.delete();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(watchface.binary);
                        // The file is shared as a FileProvider content URI instead of a file path,
                        // so the receiving package can read a file in this app's cache directory.
                        Uri uri = FileProvider.getUriForFile(activity, "org.brirarix.action.cache_provider", file);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setPackage("org.brirarix.brirarix");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.putExtra("IMMEDIATELY", true);
                        intent.setType("*/*");
                        // The chooser has no title, and setPackage limits the share to that one
                        // receiving package.
                        activity.startActivity(Intent.createChooser(intent, null));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // On this branch the icon is cleared and the button re-enabled both after the
                    // chooser starts and after a write failure.
                    button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    button.setEnabled(true);
                } else {
                    button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    button.setEnabled(true);
                }
                break;
            case 3:
                OTAActivity.JavascriptBridge bridge = (OTAActivity.JavascriptBridge) this.first;
                String code = (String) this.second;
                ((android.widget.TextView) bridge.outer.findViewById(R.id.ota_token)).setText(code);
                // performClick fires the start button as if tapped, so the token is submitted
                // right after it is filled in.
                bridge.outer.findViewById(R.id.ota_start).performClick();
                break;
            case 2:
                InstallActivity installActivity = (InstallActivity) this.first;
                FirmwareItem firmwareItem = (FirmwareItem) this.second;
                // The item is put into state 1 first; a non-negative installIndex queues it
                // through scheduleNext with 6, and otherwise installItem starts it directly.
                firmwareItem.setState(1);
                if (installActivity.installIndex >= 0) {
                    installActivity.scheduleNext(firmwareItem, 6);
                } else {
                    installActivity.installItem(firmwareItem);
                }
                break;
            case 1:
                Intent activityIntent = (Intent) this.first;
                ActionHost host = (ActionHost) this.second;
                EditorActivity.startForResultWithCallback(activityIntent, host);
                break;
            case 0:
                AuthKeysActivity authActivity = (AuthKeysActivity) this.first;
                TextView info = (TextView) this.second;
                String reply = (String) result;
                // A null or empty reply shows the info_not_received text, and nothing is
                // broadcast.
                if (reply != null && !reply.isEmpty()) {
                    StringBuilder text = new StringBuilder();
                    try {
                        // Expected shape: an object with an items array. Each item may carry
                        // deviceId, macAddress and an additionalInfo string that holds more JSON
                        // with sn, hardwareVersion and auth_key. Any missing key prints <ABSENT>.
                        JSONArray devices = new JSONObject(reply).getJSONArray("items");
                        for (int index = 0; index < devices.length(); index++) {
                            JSONObject device = devices.getJSONObject(index);
                            text.append("Device ID: ");
                            text.append(device.has("deviceId") ? device.getString("deviceId") : "<ABSENT>");
                            text.append('\n');
                            text.append("MAC address: ");
                            text.append(device.has("macAddress") ? device.getString("macAddress") : "<ABSENT>");
                            if (device.has("additionalInfo")) {
                                text.append('\n');
                                // additionalInfo holds a nested JSON document as a string
                                JSONObject details = new JSONObject(device.getString("additionalInfo"));
                                text.append("SN: ");
                                text.append(details.has("sn") ? details.getString("sn") : "<ABSENT>");
                                text.append('\n');
                                text.append("Hardware version: ");
                                text.append(details.has("hardwareVersion") ? details.getString("hardwareVersion") : "<ABSENT>");
                                text.append('\n');
                                text.append("Auth key: ");
                                text.append(details.has("auth_key") ? details.getString("auth_key") : "<ABSENT>");
                            }
                            // A blank line separates devices, and none follows the last, e.g. two
                            // devices give exactly one "\n\n" between them.
                            if (index < devices.length() - 1) {
                                text.append("\n\n");
                            }
                        }
                    } catch (JSONException ex) {
                        // On malformed JSON the text gathered so far is still shown and the raw
                        // reply is still broadcast.
                        ex.printStackTrace();
                    }
                    info.setText(text.toString());
                    // The raw reply, not the formatted text, is sent to the other package in the
                    // info extra.
                    authActivity.sendBroadcast(new Intent("org.brirarix.brirarix.DEVICE_INFO").setPackage("org.brirarix.brirarix")
                            .putExtra("info", reply));
                    Application.showMessageResource(R.string.device_info_sent_to_brirarix);
                } else {
                    info.setText(R.string.info_not_received);
                }
                break;
            default:
                LocationSmsAction.LocationSender sender = (LocationSmsAction.LocationSender) this.first;
                Location location = (Location) this.second;
                // Passes the stored location to the sender as if it were a fresh location update.
                sender.onLocationChanged(location);
        }
    }

    @Override
    public void onNetworkAvailable() {
        NotificationService service = (NotificationService) this.first;
        Intent intent = (Intent) this.second;
        // Called when the network becomes available, so the stored intent is handled only then;
        // this path relies on the kind 5 constructor having set first and second.
        service.handleIntent(intent);
    }
}
