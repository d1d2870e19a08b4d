// Stands in for the Play billing library (not served here): the listener of purchase updates and buy-flow results.
package f1;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface g_2 {
    void f(e_2 result, List<Purchase> purchases);
}
