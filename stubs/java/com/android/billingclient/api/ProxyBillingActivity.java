// Stands in for the Play billing library (not served here): the activity a successful buy intent is shown in.
// The stand-in never answers a buy attempt with success, so it is never started.
package com.android.billingclient.api;

import android.app.Activity;

public class ProxyBillingActivity extends Activity {
}
