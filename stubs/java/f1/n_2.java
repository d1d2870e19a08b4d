// Stands in for the Play billing library (not served here): one SKU of a SKU details query.
package f1;

public final class n_2 {
    public final String a;

    public n_2(String sku) {
        a = sku;
    }
}
