// Stands in for the Play billing library (not served here): the result of a billing call.
package f1;

public class e_2 {
    /** Response code (0 is OK) and debug message. */
    public int a;
    public String b;
}
