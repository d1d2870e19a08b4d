// Stands in for the Play billing library (not served here): the parameters of a billing flow.
package f1;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

public class d_2 {
    /** a: the SKU is another package's; b: account id; c: old SKU purchase token; d: profile id;
     *  e: proration mode; f: the SKUs to buy; g: VR purchase. */
    public boolean a;
    public String b;
    public String c;
    public String d;
    public int e;
    public ArrayList<SkuDetails> f;
    public boolean g;
}
