/*
 * Handles clicks for three screens, choosing the behaviour from the kind code that each
 * constructor sets: 0 for the MainActivity watchface picker dialog, 1 for the OTAActivity download
 * dialog, 2 for a switch in SettingsActivity. The target and dialog fields are stored as Object
 * and cast back in onClick according to kind. A listener must therefore be built with the
 * constructor that matches its use, or the casts fail.
 */
package app.action.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import app.firmware.DownloadTask;
import org.brirarix.action.Application;
import org.brirarix.action.MainActivity;
import org.brirarix.action.R;
import org.brirarix.action.install.OTAActivity;
import org.brirarix.action.install.SettingsActivity;
import org.brirarix.action.install.WatchfaceActivity;

/**
 * слушатель кнопок в экране диалогов
 * установки прошивки
 * и установки часовых лиц
 */

public final class DialogButtonListener implements View.OnClickListener {


    public final Object target;
    public final Object dialog;
    /**
     * Chooses the branch in onClick: 1 and 2 have their own cases, and any other value runs the
     * watchface branch.
     */
    public final int kind;

    // окно выбора циферблата
    public DialogButtonListener(MainActivity target, AlertDialog dialog) {
        this.kind = 0;
        this.target = target;
        this.dialog = dialog;
    }

    // окно установки с сервера
    public DialogButtonListener(OTAActivity target, AlertDialog dialog) {
        this.kind = 1;
        this.target = target;
        this.dialog = dialog;
    }

    // переключатель подмены версий
    public DialogButtonListener(SettingsActivity target, SwitchCompat dialog) {
        this.kind = 2;
        this.target = target;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {

        Activity activity;
        switch (kind) {
            case 1:
            OTAActivity otaActivity = (OTAActivity) target;
            AlertDialog otaDialog = (AlertDialog) this.dialog;
            // отмена загрузки по нажатии отказа
            DownloadTask downloadTask = otaActivity.downloadTask;
            // The task is cancelled only when one exists; the dialog is dismissed either way.
            if (downloadTask != null) {
                downloadTask.cancelled = true;
                downloadTask.disconnect();
            }
            otaDialog.dismiss();
            return;

            case 2:
            SettingsActivity settingsActivity = (SettingsActivity) target;
            CompoundButton latinSwitch = (SwitchCompat) this.dialog;

            // Rewrites the three version fields, indexes 0, 1 and 2, with the values for the
            // switch's new state, so toggling overwrites any text typed there.
            boolean latin = latinSwitch.isChecked();
            ((EditText) settingsActivity.findViewById(R.id.overpricing_version_fw)).setText(Application.getVersionForLocale(0, latin));
            ((EditText) settingsActivity.findViewById(R.id.overpricing_version_res)).setText(Application.getVersionForLocale(1, latin));
            ((EditText) settingsActivity.findViewById(R.id.overpricing_version_font)).setText(Application.getVersionForLocale(2, latin));
            return;

            default:
            // The clicked view must be a Button with a tag, because its text and its tag's
            // toString become the extras; a view without a tag would throw a NullPointerException
            // here.
            activity = (MainActivity) target;
            AlertDialog dialog = (AlertDialog) this.dialog;

            // закрываем диалоговое окно
            dialog.dismiss();

            // The favorites flag is read from the switch in the same dialog that was just
            // dismissed, and the target screen gets it together with the watch name and folder.
            Intent install = new Intent(activity, WatchfaceActivity.class)
                    .putExtra("favorites", ((SwitchCompat) dialog.findViewById(R.id.favorites)).isChecked())
                    .putExtra("watch", ((Button) view).getText())
                    .putExtra("watch_dir", view.getTag().toString());
            activity.startActivity(install);
        }
    }


}
