package app.action.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.action.actions.WebHookAction;

import org.json.JSONException;
import org.json.JSONObject;
import org.brirarix.action.Application;

/**
 * Binds one action type's fields to views and to JSON in SharedPreferences; keys and views share
 * indices.
 */
abstract public class ActionFieldBinder {
	public static final Object[] EMPTY_ARGS = new Object[0];

	public final StringBuilder builder = new StringBuilder();
	public final String actionType;
	public final String[] keys;
	public final View[] views;

	/**
	 * The runtime permissions the action needs, or null for none.
	 */
	abstract public String[] getPermissions();

	/**
	 * Makes new views, one per key (Type.bindViews fills them from the JSON).
	 */
	abstract public void createViews(Context context, JSONObject jsonObject) throws JSONException;

	/**
	 * Runs the action with its saved values; what the run made is added to the JSON, which is
	 * logged as the event.
	 */
	abstract public void perform(Context context, JSONObject jsonObject) throws JSONException;

	public String describe(JSONObject json) throws JSONException {
		return null;
	}

	public ActionFieldBinder(String actionType, String[] keys) {
		this.actionType = actionType;
		this.keys = keys;
		views = new View[keys.length];
	}

	/**
	 * Synchronized because every call reuses the shared builder. Args match keys by position, and
	 * a null arg throws.
	 */
	public final synchronized String buildJson(Object... args) {
		builder.setLength(0);
		builder.append("{\n\t");
		int i = 0;
		for (Object o : args) {
			builder.append("\t\"").append(keys[i++]);
			if (o instanceof Number) {
				builder.append("\": ").append(o);
			} else {
				String text = o.toString();
				boolean isNumber = false;
				// Numeric strings that read back the same are written unquoted, so "42" becomes 42
				// and "1.5" becomes 1.5; "007", "1f", "NaN" and a leading '+' keep the value a string.
				if (!text.isEmpty() && text.charAt(0) != '+') {
					try {
						final long value = Long.parseLong(text);
						isNumber = String.valueOf(value).equals(text);
						if (isNumber) builder.append("\": ").append(value);
					} catch (NumberFormatException ignored) {
						try {
							final double value = Double.parseDouble(text);
							isNumber = Double.isFinite(value) && String.valueOf(value).equals(text);
							if (isNumber) builder.append("\": ").append(value);
						} catch (NumberFormatException ignored1) {
						}
					}
				}
				// Strings are escaped so quotes or backslashes in a value keep the JSON valid
				if (! isNumber) builder.append("\": ").append(JSONObject.quote(text));
			}
			builder.append(",\n");
		}
		// actionType is always the last field and has no comma, so each field line above may end
		// with one.
		builder.append("\t\"").append("actionType").append("\": \"").append(actionType).append("\"\n}\n");
		return builder.toString();
	}

	public void bindViewValue(View view, String key, JSONObject jsonObject) throws JSONException {
		if (view instanceof EditText) {
			if (this instanceof WebHookAction && "extras".equals(key)) {
				// The extras are stored Base64-encoded
				final String encoded = jsonObject.getString(key);
				((EditText) view).setText(new String(encoded == null ? null : Base64.decode(encoded, Base64.DEFAULT)));
			} else {
				((EditText) view).setText(jsonObject.getString(key));
			}
		} else if (view instanceof TextView) {
			((TextView) view).setText(jsonObject.getString(key));
		}
	}

	/**
	 * True when the action can run: its permissions are held.
	 */
	abstract public boolean canRun(Context context);

	/**
	 * Saves the values of the views under file id, entry name (saveValue); the editor's save.
	 */
	abstract public boolean saveViews(Context context, CharSequence id, CharSequence name);

	public boolean saveValue(Context context, CharSequence id, CharSequence name, Object... args) {
		// The id names the preferences file and the name names the entry inside it.
		SharedPreferences.Editor editor =
				context.getSharedPreferences(id.toString(), Context.MODE_PRIVATE).edit();
		//noinspection OverlyBroadCatchBlock
		try {
			editor.putString(name.toString(), buildJson(args));
			editor.apply();
			// Each file name is recorded once in "list-ids".
			final SharedPreferences prefs = context.getSharedPreferences("list-ids", Context.MODE_PRIVATE);
			if (! prefs.contains(id.toString())) {
				final SharedPreferences.Editor listIdsEditor = prefs.edit();
				listIdsEditor.putBoolean(id.toString(), true);
				listIdsEditor.apply();
			}
			Application.requestPermissions(getPermissions());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Stops what an earlier run left going, before the next run.
	 */
	abstract public void reset(Context context);

	/**
	 * Only the entry is removed; its file name stays in "list-ids".
	 */
	public static void removeValue(Context context, CharSequence id, CharSequence name) {
		SharedPreferences.Editor editor = context.getSharedPreferences(id.toString(), Context.MODE_PRIVATE).edit();
		editor.remove(name.toString());
		editor.apply();
	}
}
