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

import m0.d0_2;
import m0.w_2;

/**
 * Lays the scrolling view out under its header and sizes it to fill the parent once the header has
 * scrolled away.
 */
public abstract class HeaderScrollingViewBehavior extends d_2<View> {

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
	public boolean i(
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
			final List<View> dependencies = parent.d(child);
			final AppBarLayout header = ((AppBarLayout.ScrollingViewBehavior) this).w(dependencies);
			if (header != null) {
				int availableHeight = View.MeasureSpec.getSize(parentHeightMeasureSpec);
				// A zero size, as with UNSPECIFIED, falls back to the parent's current height.
				if (availableHeight > 0) {
					if (w_2.d_2.b(header)) {
						d0_2 parentInsets = parent.getLastWindowInsets();
						if (parentInsets != null) {
							availableHeight += parentInsets.d() + parentInsets.a();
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
				parent.s(
						child, parentWidthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed);

				// True means this behavior has measured the child itself.
				return true;
			}
		}
		return false;
	}

	@Override
	public void t(CoordinatorLayout parent, View child, int layoutDirection) {

		final List<View> dependencies = parent.d(child);
		final View header = ((AppBarLayout.ScrollingViewBehavior) this).w(dependencies);
		if (header != null) {
			final CoordinatorLayout.f_2 lp =
					(CoordinatorLayout.f_2) child.getLayoutParams();
			final Rect available = tempRect;
			// The top starts at the header's bottom and the bottom moves down by the same amount,
			// so the area stays as tall as the parent.
			available.set(
					parent.getPaddingLeft() + lp.leftMargin,
					header.getBottom() + lp.topMargin,
					parent.getWidth() - parent.getPaddingRight() - lp.rightMargin,
					parent.getHeight() + header.getBottom() - parent.getPaddingBottom() - lp.bottomMargin);

			final d0_2 parentInsets = parent.getLastWindowInsets();
			if (parentInsets != null
					&& w_2.d_2.b(parent)
					&& !w_2.d_2.b(child)) {
				// If we're set to handle insets but this child isn't, then it has been measured as
				// if there are no insets. We need to lay it out to match horizontally.
				// Top and bottom are already handled in the logic above
				available.left += parentInsets.b();
				available.right -= parentInsets.c();
			}

			final Rect out = outRect;
			int gravity = lp.c;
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
			parent.r(child, layoutDirection);
			// With no header, the offset is reset so that no old value stays.
			childOffset = 0;
		}
	}

	/**
	 * Returns the number of pixels that the header overlaps the scrolling sibling.
	 */
	public final int getOverlapPixels(View siblingView) {

		int overlapPixels = 0;
		// An overlayTop of 0 means no overlap at all.
		if (overlayTop != 0) {
			float siblingScrollFraction = 0.0f;

			if (siblingView instanceof AppBarLayout) {
				AppBarLayout appBar = (AppBarLayout) siblingView;
				int totalScroll = appBar.getTotalScrollRange();
				int preScroll = appBar.getDownNestedPreScrollRange();
				int offset = 0;
				CoordinatorLayout.c_2 behavior =
						((CoordinatorLayout.f_2) appBar.getLayoutParams())
								.a;
				if (behavior instanceof AppBarLayout.BaseBehavior) {
					offset = ((AppBarLayout.BaseBehavior) behavior).v();
				}
				// While the offset is still inside the pre-scroll range, there is no overlap yet.
				if (preScroll != 0 && (totalScroll + offset) <= preScroll) {
					// If we're in a pre-scroll then the sibling's scroll range is the pre-scroll
					// value, but it is not actually scrolling in until we're scrolling up so do
					// not include the range in the sibling's scroll range
					siblingScrollFraction = 0F;
				} else {
					int scrollRange = totalScroll - preScroll;
					if (scrollRange != 0) {
						// Example: a range of 100 and an offset of -25 give a fraction of 0.75.
						siblingScrollFraction = offset / (float) scrollRange + 1.f;
					}
				}
			}

			// A fraction of 0.75 with overlayTop 40 gives 30, passed along with 0 and overlayTop.
			overlapPixels = d.b_2.d((int) (siblingScrollFraction * overlayTop), 0, overlayTop);
		}
		return overlapPixels;
	}
}
