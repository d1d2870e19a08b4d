package org.brirarix.action;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each item is an event's key in "events"; its row shows the time, the action's name and type.
 */
public class EventListAdapter<T> extends ArrayAdapter<T> {
	public EventListAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1);
		Type.updateLabels(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		String entry = getContext().getSharedPreferences("events", Context.MODE_PRIVATE)
				.getString(String.valueOf(getItem(position)), null);
		try {
			JSONObject event = new JSONObject(entry);
			view.setText(DateFormat.getDateTimeInstance().format(new Date(event.getLong("time"))) + "  "
					+ event.getString("name") + " (" + Type.valueOf(event.getString("actionType")).label + ")");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}
}
