package app.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Lays its view out through layoutChild, then moves it by the offsets its ViewOffsetHelper holds.
 */
public class ViewOffsetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

	public ViewOffsetHelper viewOffsetHelper;

	public ViewOffsetBehavior() {
	}

	public ViewOffsetBehavior(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	@Override
	public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {

		layoutChild(parent, child, layoutDirection);
		if (viewOffsetHelper == null) {
			viewOffsetHelper = new ViewOffsetHelper(child);
		}
		// The offsets count from where this layout put the view.
		viewOffsetHelper.layoutTop = child.getTop();
		viewOffsetHelper.layoutLeft = child.getLeft();
		viewOffsetHelper.applyOffsets();
		return true;
	}

	public void layoutChild(CoordinatorLayout parent, V child, int layoutDirection) {

		parent.onLayoutChild(child, layoutDirection);
	}

	/**
	 * The top and bottom offset; 0 before the first layout.
	 */
	public int getTopAndBottomOffset() {

		return viewOffsetHelper != null ? viewOffsetHelper.offsetTop : 0;
	}
}
