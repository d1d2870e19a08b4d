/*
 * Builds the list row for an action: a vertical layout whose header strip shows the item's name
 * and its type's label, followed by the action's field views, which forward long clicks to the
 * item.
 */
package app.action.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionItemView extends LinearLayout {

	private static final int ITEM_BACKGROUND_COLOR = 0xFFE0E0E0;
	private static final int HEADER_BACKGROUND_COLOR = 0xFFD0D0D0;
	private static final int TYPE_TEXT_COLOR = 0xFF8C52B9;

	public ActionItemView(Context context, ActionItem actionItem, View[] views) {
		super(context);
		setOnLongClickListener(actionItem);
		setOrientation(VERTICAL);
		setPadding(1, 5, 1, 5);
		setBackgroundColor(ITEM_BACKGROUND_COLOR);
		// 48 dp becomes pixels through the display density: at density 2.0 the row is at least 96
		// px tall.
		final float scale = getResources().getDisplayMetrics().density;
		setMinimumHeight((int) (48 * scale));//dp to pix
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		setLayoutParams(layoutParams);
		// The header strip gets its own params object, spanning the row's width and wrapping its
		// content height.
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		final LinearLayout container = new LinearLayout(context);
		container.setLayoutParams(layoutParams);
		container.setOrientation(HORIZONTAL);
		container.setBackgroundColor(HEADER_BACKGROUND_COLOR);
		addView(container, layoutParams);
		final LinearLayout.LayoutParams itemLayoutParams =
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
		itemLayoutParams.setMargins(10, 10, 20, 10);
		TextView textView = new TextView(context);
		textView.setTextColor(Color.BLUE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		textView.setText(actionItem.name);
		container.addView(textView, itemLayoutParams);
		textView = new TextView(context);
		textView.setTextColor(TYPE_TEXT_COLOR);
		// type must be non-null here; ActionAdapter only builds this view when the item has one.
		textView.setText(actionItem.type.label);
		container.addView(textView, itemLayoutParams);
		if (views != null) {
			final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			for (View view : views) {
				// Tints each field's background with the row colour, takes focus away from the
				// field in the list, and makes its long click open the editor just like the row's.
				if (view.getBackground() != null) {
					view.getBackground().setColorFilter(ITEM_BACKGROUND_COLOR, PorterDuff.Mode.SRC_ATOP);
				}
				view.setFocusable(false);
				view.setOnLongClickListener(actionItem);
				addView(view, params);
			}
		}
	}
}
