// Stands in for the Play billing library (not served here): the listener of a purchases query.
package f1;

import java.util.List;

public interface f_2 {
    void a(e_2 result, List purchases);
}
