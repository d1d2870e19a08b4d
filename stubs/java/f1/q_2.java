// Stands in for the Play billing library (not served here): the SKU details request. It answers details for each
// requested SKU (its id and type) and reports them on the client's main-thread handler.
package f1;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class q_2 implements Callable<Void> {
    public final b_2 a;
    public final String b;
    public final List<n_2> c;
    public final h_2 d;

    public q_2(b_2 client, String skuType, List<n_2> skus, h_2 listener) {
        a = client;
        b = skuType;
        c = skus;
        d = listener;
    }

    @Override
    public Void call() throws JSONException {
        ArrayList<SkuDetails> details = new ArrayList<>();
        for (n_2 sku : c) {
            details.add(new SkuDetails(new JSONObject().put("productId", sku.a).put("type", b).toString()));
        }
        a.c.post(() -> d.b(m_2.i, details));
        return null;
    }
}
