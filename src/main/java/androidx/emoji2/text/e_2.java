/*
 * Carries one of two deferred jobs, chosen by the constructor used, and runs it later on whichever
 * thread executes it. Kind 0 rebuilds MainActivity's donate_buttons group from a list of SKU
 * details, adding a button only for SKUs the app's PurchaseManager holds no payload for. Kind 1
 * stores a payload on a PurchaseManager for each string that purchase.a() yields. All three fields
 * are kept as Object and cast back inside run().
 */
package androidx.emoji2.text;

import android.view.ViewGroup;
import android.widget.Button;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.action.ui.PreferenceClickListener;
import billing.PurchaseManager;

import java.util.List;

import org.brirarix.action.Application;
import org.brirarix.action.MainActivity;
import org.brirarix.action.R;

public final class e_2 implements Runnable {
    public final int kind;

    public final Object first;
    public final Object second;
    public final Object third;

    public e_2(MainActivity activity, f1.e_2 billingResult, List<SkuDetails> skuDetailsList) {
        super();
        first = activity;
        second = billingResult;
        third = skuDetailsList;
        kind = 0;
    }

    public e_2(PurchaseManager manager, String payload, Purchase purchase) {
        super();
        first = manager;
        second = payload;
        third = purchase;
        kind = 1;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                PurchaseManager manager = (PurchaseManager) first;
                String payload = (String) second;
                Purchase purchase = (Purchase) third;
                // No answer from the server leaves the stored payloads as they are.
                if (payload != null) {
                    for (String sku : purchase.a()) {
                        manager.updatePayload(sku, payload);
                    }
                }
                break;
            default:
                MainActivity activity = (MainActivity) first;
                List<SkuDetails> skuDetailsList = (List<SkuDetails>) third;
                PurchaseManager billing = Application.instance.billing;
                ViewGroup buttons = activity.findViewById(R.id.donate_buttons);
                // Clearing first means a repeated run replaces the buttons instead of appending
                // duplicates.
                buttons.removeAllViews();
                for (SkuDetails skuDetails : skuDetailsList) {
                    String sku = skuDetails.a();
                    // SKUs that already have a payload get no button, so a list in which every SKU
                    // has one leaves the group empty.
                    if (!billing.hasPayload(sku)) {
                        Button button = new Button(activity);
                        button.setText(activity.getString(R.string.donate_sku, sku));
                        button.setOnClickListener(new PreferenceClickListener(activity, sku, billing));
                        buttons.addView(button);
                    }
                }
        }
    }
}
