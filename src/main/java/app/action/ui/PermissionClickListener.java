/*
 * Dialog listener that records the answer to the background location question in global
 * preferences and then requests permissions. Kind 0 stores "agree" and requests all given
 * permissions. Kind 1 stores "do not ask" and requests only the non-location ones. Any other kind
 * requests the non-location ones without storing anything.
 */
package app.action.ui;

import android.content.DialogInterface;

import org.brirarix.action.Application;

public final class PermissionClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final String[] args;

    public PermissionClickListener(String[] args, int kind) {
        this.kind = kind;
        this.args = args;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 1:
                Application.getGlobalPrefs(Application.instance).edit().putString("access background location", "do not ask").apply();
                Application.requestNonLocationPermissions(args);
                break;
            case 0:
                Application.getGlobalPrefs(Application.instance).edit().putString("access background location", "agree").apply();
                Application.requestPermissions(args);
                break;
            default:
                Application.requestNonLocationPermissions(args);
        }
    }
}
