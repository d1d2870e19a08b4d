// Stands in for the Play billing library (not served here): a listener interface PurchaseManager implements; none of
// its members are used here.
package f1;

public interface c_2 {
}
