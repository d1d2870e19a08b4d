/*
 * Shows ActionItem entries in a list: each item's row view is built once from its type's bound
 * views and kept on the item, so later calls hand back that same view.
 */
package app.action.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.brirarix.action.R;

public class ActionAdapter<T> extends ArrayAdapter<T> {
	public ActionAdapter(Context context) {
		super(context, R.layout.action);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ActionItem actionItem = (ActionItem) getItem(position);
		if (actionItem != null) {
			// Built only while no view is cached and a type is set; an item without a type keeps a
			// null view.
			if (actionItem.view == null && actionItem.type != null) {
				actionItem.view = new ActionItemView(actionItem.context, actionItem,
						actionItem.type.bindViews(actionItem.context, actionItem.jsonObject));
			}
			view = actionItem.view;
		}
		return view;
	}
}
