package app.firmware;

import android.view.View;

import org.brirarix.action.install.InstallActivity;

/**
 * The buttons under the list of InstallActivity: 0 "next", 1 "install all".
 */
public final class InstallClickListener implements View.OnClickListener {
    public final int kind;
    public final InstallActivity activity;

    public InstallClickListener(InstallActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 1:
                // from the top of the list; each success goes on with the next item
                activity.installAllEnabled = true;
                activity.installIndex = -1;
                activity.installNext();
                break;
            default:
                // the item after the last one sent
                activity.hasBeenNext = true;
                activity.installNext();
        }
    }
}
