/*
 * Single click listener shared by five screens: the constructor used picks kind and the target
 * object, and onClick casts the target back and runs that screen's action. The actions are picking
 * an image for a picture action, submitting an OTA token, saving watch settings and asking another
 * package to open device settings, toggling fullscreen in the picture viewer, and starting a
 * device-info lookup from the auth keys screen. Every broadcast is restricted to one receiving
 * package with setPackage.
 */
package app.action.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.brirarix.action.Application;
import org.brirarix.action.AuthKeysActivity;
import org.brirarix.action.EditorActivity;
import org.brirarix.action.PictureShowActivity;
import org.brirarix.action.R;
import org.brirarix.action.WatchSettingsActivity;
import org.brirarix.action.install.OTAActivity;

import app.action.actions.PictureShowAction;

public final class ClickHandler implements View.OnClickListener {
    /**
     * Selects the action: 0 auth keys lookup, 1 picture viewer fullscreen toggle, 2 watch
     * settings, 3 OTA token, 4 picture action image pick.
     */
    public final int kind;

    public final Object target;

    public ClickHandler(WatchSettingsActivity activity) {
        super();
        target = activity;
        kind = 2;
    }

    public ClickHandler(OTAActivity activity) {
        super();
        target = activity;
        kind = 3;
    }

    public ClickHandler(PictureShowAction pictureShowAction) {
        super();
        target = pictureShowAction;
        kind = 4;
    }

    public ClickHandler(AuthKeysActivity activity) {
        super();
        target = activity;
        kind = 0;
    }

    public ClickHandler(PictureShowActivity activity) {
        super();
        target = activity;
        kind = 1;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 4:
                PictureShowAction action = (PictureShowAction) target;
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                // The picked image comes back to the picture action through the editor activity's
                // result-callback mechanism, not through this listener.
                EditorActivity.startForResultWithCallback(intent, action);
                break;
            case 3:
                OTAActivity activity = (OTAActivity) target;
                // The token is upper-cased before the check, so lowercase input is accepted, e.g.
                // "ab12" is sent as "AB12"; only an empty field is rejected.
                String token = activity.tokenInput.getText().toString().toUpperCase();
                if (!token.isEmpty()) {
                    intent = new Intent("org.brirarix.brirarix.GET_SELECTED_DEVICE");
                    intent.setPackage("org.brirarix.brirarix");
                    intent.putExtra("TOKEN", token);
                    activity.sendBroadcast(intent);
                    // Counts OTA submissions in the COUNTER preferences under donate.ota; the
                    // count starts from 0 when the key is absent, so the first submission stores
                    // 1.
                    SharedPreferences counters = activity.getSharedPreferences("COUNTER", 0);
                    int otaCount = counters.getInt("donate.ota", 0) + 1;
                    counters.edit().putInt("donate.ota", otaCount).apply();
                    Application.showMessageResource(R.string.token_validation);
                    // The activity closes only after a non-empty token has been broadcast; on
                    // empty input it stays open with an error message.
                    activity.finish();
                } else {
                    Application.showMessageResource(R.string.enter_correct_token);
                }
                break;
            case 2:
                WatchSettingsActivity watchSettings = (WatchSettingsActivity) target;
                // Settings are stored first, and only then is the other package asked to open the
                // device settings.
                watchSettings.saveSettings();
                watchSettings.sendBroadcast(
                        new Intent("org.brirarix.brirarix.OPEN_DEVICE_SETTINGS")
                                .setPackage("org.brirarix.brirarix"));
                break;
            case 1:
                PictureShowActivity pictureActivity = (PictureShowActivity) target;
                // Toggle: when fullscreen is already active, hideSystemUi is called; otherwise the
                // layout flags are set, the flag is marked active and the pending hide runnable is
                // removed.
                if (pictureActivity.fullscreenActive) {
                    pictureActivity.hideSystemUi();
                } else {
                    pictureActivity.fullscreenImage.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    pictureActivity.fullscreenActive = true;
                    // Removing the pending hide runnable keeps a delayed hide from firing right
                    // after this click.
                    pictureActivity.uiHandler.removeCallbacks(pictureActivity.hideSystemUiRunnable);
                }
                break;
            default:
                AuthKeysActivity authActivity = (AuthKeysActivity) target;
                String email = ((EditText) authActivity.findViewById(R.id.email)).getText().toString();
                // Does nothing, with no message, when the email has fewer than 3 characters or the
                // password is empty.
                if (!(email.length() < 3)) {
                    String password = ((EditText) authActivity.findViewById(R.id.password)).getText().toString();
                    if (!password.isEmpty()) {
                        TextView info = authActivity.findViewById(R.id.info);
                        info.setText(R.string.waiting_info);
                        // The lookup is handed to executeCallable, and its reply string is
                        // rendered into the info view by ResultCallback kind 0.
                        Application.executeCallable(new DeviceInfoCallable(authActivity, email, password),
                                new ResultCallback(authActivity, info));
                    }
                }
        }
    }
}
