/*
 * Lists every Type value in a spinner, one inflated type_row_view row per value showing its label,
 * with each position indexing the static TYPES array.
 */
package app.action.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.brirarix.action.R;
import org.brirarix.action.Type;

public class TypeSpinnerAdapter implements SpinnerAdapter {

	public final Context context;
	public static final Type[] TYPES = Type.values();

	public TypeSpinnerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused; each call inflates a new row.
		View view = null;
		final LayoutInflater inflater = LayoutInflater.from(context);
		if (inflater != null) {
			view = inflater.inflate(R.layout.type_row_view, parent, false);
			((TextView)view.findViewById(R.id.text)).setText(TYPES[position].label);
		}
		return view;
	}

	/**
	 * Observers are ignored: TYPES is filled once from Type.values() and never changes, so there
	 * is nothing to notify.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public int getCount() {

		return TYPES.length;
	}

	@Override
	public Object getItem(int position) {

		return TYPES[position];
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public boolean isEmpty() {

		return TYPES.length == 0;
	}

	/**
	 * The drop-down list shows the same rows as the closed spinner.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		return getView(position, convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {

		return 0;
	}

	@Override
	public int getViewTypeCount() {

		return 1;
	}
}
