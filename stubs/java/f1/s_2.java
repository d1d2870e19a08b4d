// Stands in for the Play billing library (not served here): the buy-intent request with extra parameters; answered as
// p_2 answers it.
package f1;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;

public final class s_2 extends p_2 {
    public s_2(b_2 client, int mode, SkuDetails skuDetails, String itemType, d_2 flowParams, Bundle params) {
        super(client, skuDetails, itemType);
    }
}
