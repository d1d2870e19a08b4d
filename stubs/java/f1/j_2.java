// Stands in for the Play billing library (not served here): what a SKU details query reports when it times out.
package f1;

public final class j_2 implements Runnable {
    public final h_2 a;

    public j_2(h_2 listener) {
        a = listener;
    }

    @Override
    public void run() {
        a.b(m_2.m, null);
    }
}
