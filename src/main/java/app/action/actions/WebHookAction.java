/*
 * Configures and fires an HTTP request from two saved strings. saveViews stores the URL and the
 * extras text Base64-encoded. perform() decodes the extras back to bytes and runs the request
 * through Application.executeCallable. The request sends a body only when those bytes are
 * non-empty.
 */
package app.action.actions;

import android.content.Context;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;

import app.action.ui.ActionFieldBinder;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.brirarix.action.Application;
import org.brirarix.action.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP request to the saved URL: a POST of the extras when there are any, else a GET.
 */
public class WebHookAction extends ActionFieldBinder {
	public WebHookAction() {
		super("WEB_HOOK", new String[]{"url", "extras"});
	}

	@Override
	public String[] getPermissions() {
		// No permission is needed, and canRun accordingly always returns true.
		return null;
	}

	@Override
	public void createViews(Context context, JSONObject jsonObject) {
		EditText url = new EditText(context);
		url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		url.setHint(R.string.hint_url);
		views[0] = url;
		EditText extras = new EditText(context);
		extras.setHint(R.string.hint_extras);
		views[1] = extras;
	}

	@Override
	public void perform(Context context, JSONObject jsonObject) throws JSONException {
		final String url = jsonObject.getString("url");
		// An empty extras field was saved as an empty Base64 string, which decodes to zero bytes
		// and so selects the request without a body.
		final byte[] extras = Base64.decode(jsonObject.getString("extras"), Base64.DEFAULT);
		// The network is used off the main thread; the answer's code is shown.
		Application.executeCallable(() -> {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (extras.length > 0) {
					// Enabling output with a body makes HttpURLConnection send a POST instead of
					// its default GET.
					connection.setDoOutput(true);
					try (OutputStream out = connection.getOutputStream()) {
						out.write(extras);
					}
				}
				Application.showMessage(url + ": " + connection.getResponseCode());
			} finally {
				// Runs even when the request or reading the response code throws.
				connection.disconnect();
			}
			return null;
		}, null);
	}

	@Override
	public boolean canRun(Context context) {
		return true;
	}

	@Override
	public boolean saveViews(Context context, CharSequence id, CharSequence name) {
		// getBytes uses the platform charset, which is UTF-8 on Android.
		byte[] extras = ((EditText) views[1]).getText().toString().getBytes();
		return saveValue(context, id, name, ((EditText) views[0]).getText(), Base64.encodeToString(extras, Base64.NO_WRAP));
	}

	@Override
	public void reset(Context context) {
	}
}
