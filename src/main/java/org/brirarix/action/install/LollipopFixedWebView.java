/*
 * Web view whose constructor, below API 23, gets a context built from an empty Configuration
 * instead of the given one.
 */
package org.brirarix.action.install;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixedWebView extends WebView {
	public LollipopFixedWebView(Context context, AttributeSet attrs) {
		super(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context : context.createConfigurationContext(new Configuration()), attrs);
	}
}
