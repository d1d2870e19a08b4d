package app.appbar;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

import androidx.core.math.MathUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Lays the scrolling view out under its header and sizes it to fill the parent once the header has
 * scrolled away.
 */
public abstract class HeaderScrollingViewBehavior extends ViewOffsetBehavior<View> {

	public final Rect tempRect = new Rect();
	public final Rect outRect = new Rect();

	public int overlayTop;

	/**
	 * The offset of this view from the bottom of its header sibling.
	 */
	public int childOffset = 0;

	public HeaderScrollingViewBehavior() {
	}

	public HeaderScrollingViewBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onMeasureChild(
			CoordinatorLayout parent,
			View child,
			int parentWidthMeasureSpec,
			int widthUsed,
			int parentHeightMeasureSpec,
			int heightUsed) {

		final int childLpHeight = child.getLayoutParams().height;
		// Fixed heights return false and are left to the parent's default measuring.
		if (childLpHeight == ViewGroup.LayoutParams.MATCH_PARENT
				|| childLpHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
			final List<View> dependencies = parent.getDependencies(child);
			final AppBarLayout header = findFirstDependency(dependencies);
			if (header != null) {
				int availableHeight = View.MeasureSpec.getSize(parentHeightMeasureSpec);
				// A zero size, as with UNSPECIFIED, falls back to the parent's current height.
				if (availableHeight > 0) {
					if (ViewCompat.getFitsSystemWindows(header)) {
						WindowInsetsCompat parentInsets = parent.getLastWindowInsets();
						if (parentInsets != null) {
							availableHeight += parentInsets.getSystemWindowInsetTop() + parentInsets.getSystemWindowInsetBottom();
						}
					}
				} else {
					availableHeight = parent.getHeight();
				}

				// Example: 1000 available with a 200 tall header, 150 of it scrollable, gives 950,
				// which fills the space under the collapsed header.
				final int height = availableHeight
						+ header.getTotalScrollRange()
						- header.getMeasuredHeight();
				// MATCH_PARENT gets exactly this height; WRAP_CONTENT may take up to it.
				final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height,
						childLpHeight == ViewGroup.LayoutParams.MATCH_PARENT
								? View.MeasureSpec.EXACTLY
								: View.MeasureSpec.AT_MOST);

				// Now measure the scrolling view with the correct height
				parent.onMeasureChild(
						child, parentWidthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed);

				// True means this behavior has measured the child itself.
				return true;
			}
		}
		return false;
	}

	@Override
	public void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {

		final List<View> dependencies = parent.getDependencies(child);
		final View header = findFirstDependency(dependencies);
		if (header != null) {
			final CoordinatorLayout.LayoutParams lp =
					(CoordinatorLayout.LayoutParams) child.getLayoutParams();
			final Rect available = tempRect;
			// The top starts at the header's bottom and the bottom moves down by the same amount,
			// so the area stays as tall as the parent.
			available.set(
					parent.getPaddingLeft() + lp.leftMargin,
					header.getBottom() + lp.topMargin,
					parent.getWidth() - parent.getPaddingRight() - lp.rightMargin,
					parent.getHeight() + header.getBottom() - parent.getPaddingBottom() - lp.bottomMargin);

			final WindowInsetsCompat parentInsets = parent.getLastWindowInsets();
			if (parentInsets != null
					&& ViewCompat.getFitsSystemWindows(parent)
					&& !ViewCompat.getFitsSystemWindows(child)) {
				// If we're set to handle insets but this child isn't, then it has been measured as
				// if there are no insets. We need to lay it out to match horizontally.
				// Top and bottom are already handled in the logic above
				available.left += parentInsets.getSystemWindowInsetLeft();
				available.right -= parentInsets.getSystemWindowInsetRight();
			}

			final Rect out = outRect;
			int gravity = lp.gravity;
			// Without a gravity, the child goes to the top start corner of the area.
			if (gravity == Gravity.NO_GRAVITY) {
				gravity = Gravity.TOP | Gravity.START;
			}
			Gravity.apply(gravity, child.getMeasuredWidth(), child.getMeasuredHeight(),
					available, out, layoutDirection);

			// Shifting up by the overlap puts the child's top under the header's bottom edge.
			final int overlap = getOverlapPixels(header);

			child.layout(
					out.left, out.top - overlap, out.right, out.bottom - overlap);
			// This holds the top margin and any gravity shift; it is 0 when the child sits right
			// on the header.
			childOffset = out.top - header.getBottom();
		} else {
			// If we don't have a dependency, let the parent lay it out
			parent.onLayoutChild(child, layoutDirection);
			// With no header, the offset is reset so that no old value stays.
			childOffset = 0;
		}
	}

	/**
	 * The first dependency: the header this view is laid out under, or null.
	 */
	public abstract AppBarLayout findFirstDependency(List<View> views);

	/**
	 * Returns the number of pixels that the header overlaps the scrolling sibling.
	 */
	public final int getOverlapPixels(View siblingView) {

		int overlapPixels = 0;
		// An overlayTop of 0 means no overlap at all.
		if (overlayTop != 0) {
			float siblingScrollFraction = getOverlapRatioForOffset(siblingView);

			// A fraction of 0.75 with overlayTop 40 gives 30, passed along with 0 and overlayTop.
			overlapPixels = MathUtils.clamp((int) (siblingScrollFraction * overlayTop), 0, overlayTop);
		}
		return overlapPixels;
	}

	/**
	 * The offset ratio: how far the header has scrolled away, from 0 (no overlap) to 1. A subclass
	 * that can read the header's offset and scroll ranges works it out; here there is no overlap.
	 */
	public float getOverlapRatioForOffset(View header) {

		return 0f;
	}
}
