/*
 * Handles taps on paid-option items: the tapped view is hidden first, then the donate.action key
 * shows MainActivity's purchase warning. Any other key starts the PurchaseManager billing flow for
 * that key.
 */
package app.action.ui;

import android.view.View;

import billing.PurchaseManager;
import org.brirarix.action.MainActivity;

/**
 * слушатель кнопок платных опций
 */

public final class PreferenceClickListener implements View.OnClickListener {


    public final MainActivity activity;
    public final String key;
    public final PurchaseManager preference;

    public PreferenceClickListener(MainActivity activity, String key, PurchaseManager preference) {
        this.activity = activity;
        this.key = key;
        this.preference = preference;
    }

    @Override
    public final void onClick(View view) {

        MainActivity activity = this.activity;
        String key = this.key;
        PurchaseManager preference = this.preference;

        // скрываем нажатый элемент
        view.setVisibility(View.GONE);

        // The item is hidden before either branch, and this listener does not restore it whatever
        // the outcome.
        if ("donate.action".equals(key)) {
            activity.showPurchaseWarning();
        } else {
            preference.launchBillingFlow(activity, key);
        }
    }
}
