/*
 * Dialog button listener whose constructor selects one of three actions: closing the auth keys
 * screen, starting the billing flow for the donation product from the main activity, or
 * overwriting a counter in the given preferences. The target is stored as Object and cast back in
 * onClick according to kind, and the index of the clicked button is ignored.
 */
package app.action.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.brirarix.action.Application;
import org.brirarix.action.AuthKeysActivity;
import org.brirarix.action.MainActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final Object target;

    public DialogActionListener(AuthKeysActivity activity) {
        super();
        target = activity;
        kind = 0;
    }

    public DialogActionListener(MainActivity activity) {
        super();
        target = activity;
        kind = 1;
    }

    public DialogActionListener(SharedPreferences preferences) {
        super();
        target = preferences;
        kind = 2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 2:
                SharedPreferences preferences = (SharedPreferences) target;
                // Sets zip.install.counter to 1000 whatever its current value; apply writes
                // asynchronously.
                preferences.edit().putInt("zip.install.counter", 1000).apply();
                break;
            case 1:
                MainActivity activity = (MainActivity) target;
                // The product id passed to billing is "donate.action".
                Application.instance.billing.launchBillingFlow(activity, "donate." + "action");
                break;
            default:
                AuthKeysActivity authActivity = (AuthKeysActivity) target;
                // The dialog is dismissed before the activity finishes.
                dialog.dismiss();
                authActivity.finish();
        }
    }
}
