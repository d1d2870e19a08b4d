package firmware;

import java.util.ArrayList;

import app.firmware.FirmwareItem;
import org.brirarix.action.Application;
import org.brirarix.action.R;
import org.brirarix.action.install.InstallActivity;

/**
 * Results for InstallActivity: 0 the items of the zip in the order to install, 1 the apps left
 * out of the resources for want of room, 2 the time to install the next item.
 */
public final class ResultCallback implements Application.Callback<Object> {
    public final int kind;
    public final InstallActivity activity;

    public ResultCallback(InstallActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void accept(Object result) {
        switch (kind) {
            case 2:
                activity.installNext();
                break;
            case 1:
                Application.showMessage(activity.getString(R.string.zip_no_room, result));
                break;
            default:
                if (result == null) return;
                activity.items = activity.adapter.items;
                for (FirmwareItem item : (ArrayList<FirmwareItem>) result) {
                    activity.addItem(item);
                }
        }
    }
}
