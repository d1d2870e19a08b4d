/*
 * Receives the result of a purchase query for a PurchaseManager and, when result.a is 0, stores
 * the returned list as the owner's purchases. The mode set at construction decides what else
 * happens, and PurchaseManager creates it with mode 0.
 */
package billing;

import com.android.billingclient.api.Purchase;

import f1.e_2;
import f1.f_2;

import java.util.List;

public final class PurchasesResponseAdapter implements f_2 {

    public final int mode;
    public final PurchaseManager owner;

    public PurchasesResponseAdapter(PurchaseManager purchaseManager, int mode) {
        this.mode = mode;
        this.owner = purchaseManager;
    }

    @Override
    public final void a(e_2 result, List purchases) {
        // Mode 0 also handles every returned purchase; other modes only store the list.
        switch (mode) {
            case 0: {
                PurchaseManager manager = this.owner;
                // A non-zero result.a leaves owner.purchases at its previous value and handles no
                // purchase.
                if (result.a == 0) {
                    manager.purchases = purchases;
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        manager.handlePurchase(purchase);
                    }
                }
                break;
            }
            default:
                PurchaseManager manager2 = this.owner;
                if (result.a == 0) {
                    manager2.purchases = purchases;
                }
                break;
        }
    }
}
