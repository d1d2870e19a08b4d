/*
 * Holds one saved action: its preferences id, name, type, stored JSON and the row view built for
 * it, and a long click on that view opens the editor with the id, name and JSON text.
 */
package app.action.ui;

import android.content.Context;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;
import org.brirarix.action.Type;
import org.brirarix.action.receivers.ActionReceiver;

public class ActionItem implements View.OnLongClickListener {

	public final String id;
	public final Context context;

	public boolean enabled;
	public String name;
	public View view;
	public Type type;
	public JSONObject jsonObject;

	public ActionItem(Context context, String id) {

		this.context = context;
		this.id = id;
	}

	/**
	 * Gives -1 when there is no JSON or its ACTION_INDEX is missing or not an int;
	 * SortComparator.ACTION_INDEX turns that -1 into the largest value so such items sort last.
	 */
	public int getActionIndex() {

		if (jsonObject != null) {
			try {
				return jsonObject.getInt("ACTION_INDEX");
			} catch (JSONException ignored) {
			}
		}
		return -1;
	}

	@Override
	public String toString() {
		return "Action{" +
				", id='" + id + '\'' +
				", enabled=" + enabled +
				", name='" + name + '\'' +
				", type=" + type +
				", jsonObject=" + jsonObject +
				'}';
	}

	@Override
	public boolean onLongClick(View v) {

		ActionReceiver.startEditorActivity(context, id, name, jsonObject.toString());
		return true;
	}
}
