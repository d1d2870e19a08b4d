// Stands in for the Play billing library (not served here): the fixed results of billing calls.
package f1;

public final class m_2 {
    public static final e_2 i = of(0, "");
    public static final e_2 l = of(-1, "Service connection is disconnected.");
    public static final e_2 m = of(-3, "Timeout communicating with service.");
    public static final e_2 n = of(-2, "Client does not support subscriptions.");
    public static final e_2 o = of(-2, "Client does not support multi-item purchases.");
    public static final e_2 g = of(-2, "Client does not support extra params.");
    public static final e_2 h = of(-2, "Client does not support offer id tokens.");
    public static final e_2 f = of(5, "Invalid SKU type.");

    private static e_2 of(int code, String message) {
        e_2 result = new e_2();
        result.a = code;
        result.b = message;
        return result;
    }
}
