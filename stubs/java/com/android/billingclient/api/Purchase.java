// Stands in for the Play billing library (not served here): a purchase, as its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
    public final String a;
    public final JSONObject c;

    public Purchase(String json) throws JSONException {
        a = json;
        c = new JSONObject(json);
    }

    /** The purchased SKUs. */
    public ArrayList<String> a() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(c.optString("productId"));
        return skus;
    }
}
