// Stands in for the Play billing library (not served here): the buy-intent request. Billing is unavailable here, so it
// answers every SKU with BILLING_UNAVAILABLE (3) and a message naming the SKU.
package f1;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;

import java.util.concurrent.Callable;

public class p_2 implements Callable<Bundle> {
    public final SkuDetails a;
    public final String b;

    public p_2(b_2 client, SkuDetails skuDetails, String itemType) {
        a = skuDetails;
        b = itemType;
    }

    @Override
    public Bundle call() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 3);
        bundle.putString("DEBUG_MESSAGE", "billing unavailable for " + b + " " + a.a());
        return bundle;
    }
}
