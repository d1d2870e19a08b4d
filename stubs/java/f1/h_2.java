// Stands in for the Play billing library (not served here): the listener of a SKU details query.
package f1;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface h_2 {
    void b(e_2 result, List<SkuDetails> skuDetails);
}
