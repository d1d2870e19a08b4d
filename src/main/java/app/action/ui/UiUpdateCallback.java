/*
 * Callback that applies a background result to the UI in one of four ways chosen by the
 * constructor: finishing an app-list load, enabling a button, updating OTA progress, or showing a
 * download message for a firmware item. The target is stored as Object and cast back in accept
 * according to kind, and the expected type of the result also depends on kind: a Double for
 * progress, a Boolean for the button, a FirmwareItem for the message.
 */
package app.action.ui;

import android.content.Context;
import android.os.Build;
import android.widget.Button;

import app.firmware.FirmwareItem;

import java.util.Comparator;

import org.brirarix.action.AppListAdapter;
import org.brirarix.action.Application;
import org.brirarix.action.R;
import org.brirarix.action.AppListAdapter.LoadTask;
import org.brirarix.action.install.OTAActivity;

public final class UiUpdateCallback implements Application.Callback {
    public final int kind;

    public final Object target;

    public UiUpdateCallback(LoadTask task) {
        super();
        target = task;
        kind = 0;
    }

    public UiUpdateCallback(Button button) {
        super();
        target = button;
        kind = 1;
    }

    public UiUpdateCallback(OTAActivity activity) {
        super();
        target = activity;
        kind = 2;
    }

    public UiUpdateCallback(Context context) {
        super();
        target = context;
        kind = 3;
    }

    @Override
    public void accept(Object result) {
        switch (kind) {
            case 2:
                OTAActivity activity = (OTAActivity) target;
                double value = (Double) result;
                // The fractional result is scaled by 1000 and truncated, e.g. 0.4257 becomes 425.
                activity.progressBar.setProgress((int) (value * 1000.0));
                break;
            case 1:
                Button button = (Button) target;
                // This is a reference comparison: an autoboxed true is the Boolean.TRUE instance
                // and enables the button, while false or null leave it unchanged.
                if (result == Boolean.TRUE) {
                    button.setEnabled(true);
                }
                break;
            case 0:
                @SuppressWarnings("unchecked")
                LoadTask task = (LoadTask) target;
                task.dialog.dismiss();
                // List.sort exists only from API 24 (N); on older devices the list stays in load
                // order, and the adapter is refreshed either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    AppListAdapter.installedApps.sort(Comparator.comparing(new AppLabelFunction(task)));
                }
                task.appList.notifyDataSetChanged();
                break;
            default:
                Context context = (Context) target;
                FirmwareItem item = (FirmwareItem) result;
                // Uses the description when set, otherwise the file name, with the length of the
                // data array as the second format argument.
                String message = item.description != null ? context.getString(R.string.ota_download, item.description, item.data.length) : context.getString(R.string.ota_download, item.fileName, item.data.length);
                Application.showMessage(message);
        }
    }
}
