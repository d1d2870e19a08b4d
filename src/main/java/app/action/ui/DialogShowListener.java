/*
 * Wires up a dialog's controls from its show callback, after its content views can be found. For
 * the OTA kind it hands the activity its three install buttons and progress bar and starts three
 * downloads. For the MainActivity kind it attaches one shared DialogButtonListener to six
 * watch-model buttons and shows the favorites switch only when favorites exist.
 */
package app.action.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import app.firmware.FavoriteKey;
import org.brirarix.action.MainActivity;
import org.brirarix.action.R;
import org.brirarix.action.install.OTAActivity;

/**
 * слушатель диалога показа
 */

public final class DialogShowListener implements DialogInterface.OnShowListener {


    public final Object owner;
    public final AlertDialog dialog;
    public final int kind;

    public DialogShowListener(MainActivity activity, AlertDialog dialog) {
        this.kind = 0;
        this.owner = activity;
        this.dialog = dialog;
    }

    public DialogShowListener(OTAActivity activity, AlertDialog dialog) {
        this.kind = 1;
        this.owner = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {

        switch (kind) {
            case 1:
            OTAActivity otaActivity = (OTAActivity) owner;

            // The ask-later button gets a kind 1 DialogButtonListener, which cancels the running
            // download and dismisses the dialog.
            dialog.findViewById(R.id.ask_later).setOnClickListener(new DialogButtonListener(otaActivity, dialog));
            // These fields must be assigned before the startDownload calls below, which read them
            // as arguments.
            otaActivity.firmwareButton = dialog.findViewById(R.id.install_firmware_1);
            otaActivity.resourcesButton = dialog.findViewById(R.id.install_firmware_2);
            otaActivity.fontButton = dialog.findViewById(R.id.install_firmware_3);
            otaActivity.progressBar = dialog.findViewById(R.id.progress);
            // Three downloads are started in a row, one per package, each tied to the button it
            // belongs to.
            otaActivity.startDownload(dialog, "http://updates.example:5007/1.zip", otaActivity.firmwareButton);
            otaActivity.startDownload(dialog, "http://updates.example:5007/2.zip", otaActivity.resourcesButton);
            otaActivity.startDownload(dialog, "http://updates.example:5007/3.zip", otaActivity.fontButton);
            return;

            default:
            MainActivity activity = (MainActivity) owner;

            // One listener serves all six buttons and tells them apart by the clicked button's
            // text and tag.
            DialogButtonListener listener = new DialogButtonListener(activity, dialog);
            dialog.findViewById(R.id.amazfit_bip).setOnClickListener(listener);
            dialog.findViewById(R.id.amazfit_cor).setOnClickListener(listener);
            dialog.findViewById(R.id.amazfit_gts).setOnClickListener(listener);
            dialog.findViewById(R.id.amazfit_stratos_pace).setOnClickListener(listener);
            dialog.findViewById(R.id.amazfit_verge).setOnClickListener(listener);
            dialog.findViewById(R.id.xiaomi_mi_band_4).setOnClickListener(listener);

            // The switch is hidden when FavoriteKey.favorites is empty, so a size of 0 gives GONE.
            dialog.findViewById(R.id.favorites).setVisibility(FavoriteKey.favorites.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
