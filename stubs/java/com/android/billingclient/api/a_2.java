// Stands in for the Play billing library (not served here): the billing client as PurchaseManager holds it.
package com.android.billingclient.api;

import f1.f_2;

public abstract class a_2 {
    /** Queries the owned purchases of a SKU type. */
    public abstract void a(String skuType, f_2 listener);
}
