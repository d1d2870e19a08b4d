/*
 * Runs one of four background jobs chosen by the constructor: sending a purchase and posting the
 * outcome back to the main thread, reporting a status, reporting a flash result, or running a
 * callable and delivering its result. The fields first and second hold the job's two inputs, and
 * their types depend on kind. run casts them back using the same code, so each constructor and its
 * kind must stay paired. The two reports are fire-and-forget HTTPS GET requests. Network failures
 * are swallowed, and a callable's failure is turned into a posted message rather than thrown.
 */
package app.action.ui;

import android.net.Uri;

import billing.PurchaseManager;

import com.android.billingclient.api.Purchase;
import com.google.android.material.snackbar.Snackbar;

import app.firmware.FirmwareItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.brirarix.action.Application;
import org.brirarix.action.install.ActionType;

public final class BackgroundTask implements Runnable {
    /**
     * Job selector fixed by the constructor: 0 runs a callable, 1 sends a flash report, 2 sends a
     * status report, 3 sends a purchase.
     */
    public final int kind;

    public final Object first;
    public final Object second;

    public BackgroundTask(PurchaseManager manager, Purchase purchase) {
        super();
        first = manager;
        second = purchase;
        kind = 3;
    }

    public BackgroundTask(String cloudToken, String status) {
        super();
        first = cloudToken;
        second = status;
        kind = 2;
    }

    public BackgroundTask(Callable task, Application.Callback resultCallback) {
        super();
        first = task;
        second = resultCallback;
        kind = 0;
    }

    public BackgroundTask(FirmwareItem item, String status) {
        super();
        first = item;
        second = status;
        kind = 1;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3:
                PurchaseManager manager = (PurchaseManager) first;
                Purchase purchase = (Purchase) second;
                // sendPurchase runs here, off the main thread; its returned payload and the
                // purchase are then handed to a runnable posted on the purchase manager's main
                // handler.
                String payload = manager.sendPurchase(purchase, null);
                PurchaseManager.mainHandler.post(new androidx.emoji2.text.e_2(manager, payload, purchase));
                break;
            case 2:
                String cloudToken = (String) first;
                String status = (String) second;
                // Token and status are URI-encoded so characters such as & or = inside them cannot
                // split the query into extra parameters.
                String url = "https://reports.example/constr/?&report" +
                        "&tokenConstr=" + Uri.encode(cloudToken) +
                        "&status=" + Uri.encode(status) +
                        "&app_version=org.brirarix.action_2.11.8";
                HttpsURLConnection connection = null;
                try {
                    connection = (HttpsURLConnection) new URL(url).openConnection();
                    // Reading one line of the response makes the request actually go out; the text
                    // read is discarded.
                    connection.setRequestMethod("GET");
                    (new BufferedReader(new InputStreamReader(connection.getInputStream()))).readLine();
                } catch (IOException ignored) {
                } finally {
                    // connection is still null if URL parsing or openConnection threw, so only a
                    // connection that was opened is disconnected.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                break;
            case 1:
                FirmwareItem item = (FirmwareItem) first;
                String message = (String) second;
                // The part parameter comes from the item's payload type: FONT and FONT_LATIN both
                // give font, RES gives res, GPS gives gps, FIRMWARE gives fw, and anything else
                // gives unknown; the item's version is sent as time.
                url = "https://reports.example/constr/?&flashed" +
                        "&part=" + (item.payload == ActionType.FONT_LATIN || item.payload == ActionType.FONT ? "font" : item.payload == ActionType.RES ? "res" : item.payload == ActionType.GPS ? "gps" : item.payload == ActionType.FIRMWARE ? "fw" : "unknown") +
                        "&tokenConstr=" + Uri.encode(item.token) +
                        "&status=" + Uri.encode(message) +
                        "&app_version=org.brirarix.action_2.11.8" +
                        "&time=" + item.version;
                connection = null;
                try {
                    connection = (HttpsURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    (new BufferedReader(new InputStreamReader(connection.getInputStream()))).readLine();
                } catch (IOException ignored) {
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                break;
            default:
                Callable task = (Callable) first;
                Application.Callback resultCallback = (Application.Callback) second;
                // result stays null when the callable throws, so after the error message is posted
                // the callback still runs and receives null.
                Object result = null;
                try {
                    result = task.call();
                } catch (Exception ex) {
                    Application.postMessage(ex.toString(), Snackbar.LENGTH_LONG, ex);
                }
                // The callback is optional; when present it is posted to the main handler wrapped
                // in ResultDelivery, so it runs on the main thread.
                if (resultCallback != null) {
                    Application.mainHandler.post(new ResultDelivery(resultCallback, result, 0));
                }
        }

    }
}
