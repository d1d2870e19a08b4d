// Stands in for the Play billing library (not served here): the listener of the billing connection.
package f1;

public interface b_2 {
    /** The billing setup finished with this result. */
    void e(e_2 result);
}
