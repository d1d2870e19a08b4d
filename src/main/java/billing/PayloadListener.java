/*
 * Callbacks through which PurchaseManager reports a SKU's stored payload changing.
 */
package billing;

public interface PayloadListener {
    void onPayloadChanged(String sku, String payload);
    void onPayloadCleared(String sku);
}
