package app.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;

import androidx.core.view.ViewCompat;

/**
 * Touch dragging and flinging for an app bar header; subclasses supply
 * getTopBottomOffsetForScrollingSibling() and setHeaderTopBottomOffset(), which take all offset changes.
 */
public abstract class AbstractHeaderBehavior<V extends View> extends ViewOffsetBehavior<V> {

	public class FlingRunnable implements Runnable {

		public final V layout;
		public final CoordinatorLayout parent;

		public FlingRunnable(CoordinatorLayout parent, V layout) {

			this.parent = parent;
			this.layout = layout;
		}

		@Override
		public void run() {

			// If either is null the fling stops here, because no further frame is posted.
			if (layout != null && scroller != null) {
				// This returns false once the fling has ended, which ends the repost loop.
				if (scroller.computeScrollOffset()) {
					scrollUnbounded(parent, layout, scroller.getCurrY());
					// Post ourselves so that we run on the next animation
					ViewCompat.postOnAnimation(layout, this);
				} else {
					onFlingFinished(parent, layout);
				}
			}
		}
	}

	/**
	 * -1 is INVALID_POINTER_ID and means no pointer is being tracked.
	 */
	public int activePointerId = MotionEvent.INVALID_POINTER_ID;
	public Runnable flingRunnable;
	public boolean isBeingDragged;
	public int lastTouchY;
	public OverScroller scroller;
	/**
	 * -1 means the slop has not been read yet; it is looked up on the first intercept.
	 */
	public int touchSlop = -1;
	public VelocityTracker velocityTracker;

	public AbstractHeaderBehavior() {
	}

	public AbstractHeaderBehavior(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public abstract int getTopBottomOffsetForScrollingSibling();

	public final int scrollByTarget(
			CoordinatorLayout parent, V layout, int dy, int minOffset, int maxOffset) {

		final int curOffset = getTopBottomOffsetForScrollingSibling();
		// The delta becomes an absolute target: offset -40 with dy 10 asks setHeaderTopBottomOffset()
		// for -50 within the bounds.
		return setHeaderTopBottomOffset(parent, layout, curOffset - dy, minOffset, maxOffset);
	}

	@Override
	public boolean onInterceptTouchEvent(CoordinatorLayout parent, V header, MotionEvent ev) {

		if (touchSlop < 0) {
			touchSlop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
		}

		// Shortcut since we're being dragged
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isBeingDragged) {
			// A move is intercepted only once it exceeds the slop; lastTouchY changes only then.
			if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
				return false;
			}

			final int pointerIndex = ev.findPointerIndex(activePointerId);
			if (pointerIndex == -1) {
				return false;
			}

			final int y = (int)ev.getY(pointerIndex);
			final int yDiff = Math.abs(y - lastTouchY);
			if (yDiff > touchSlop) {
				lastTouchY = y;
				return true;
			}
		}

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				// Reset before deciding on a new drag, so no pointer id carries over from an
				// earlier gesture.
				activePointerId = MotionEvent.INVALID_POINTER_ID;

				final int x = (int)ev.getX();
				final int y = (int)ev.getY();

				// Dragging is only allowed while the last nested scrolling child is at its top
				final WeakReference<View> scrollingChildRef = getLastNestedScrollingChildRef();
				boolean canDrag = true;
				// With no reference, dragging is allowed; a cleared, hidden or still scrollable
				// child blocks it.
				if (scrollingChildRef != null) {
					final View scrollingChild = scrollingChildRef.get();
					canDrag = scrollingChild != null
							&& scrollingChild.isShown()
							&& !scrollingChild.canScrollVertically(-1);
				}
				isBeingDragged = canDrag && parent.isPointInChildBounds(header, x, y);

				if (isBeingDragged) {
					lastTouchY = y;
					activePointerId = ev.getPointerId(0);
					if (velocityTracker == null) {
						velocityTracker = VelocityTracker.obtain();
					}
					// A touch during a running fling stops the fling and takes the gesture at
					// once.
					if (scroller != null && !scroller.isFinished()) {
						scroller.abortAnimation();
						return true;
					}
				}
				break;
			}
		}

		// The down goes to the tracker too, so the release velocity covers the whole gesture.
		if (velocityTracker != null) {
			velocityTracker.addMovement(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(CoordinatorLayout parent, V header, MotionEvent ev) {

		boolean handled = false;

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_UP:
				if (velocityTracker != null) {
					velocityTracker.addMovement(ev);
					// The units are pixels per second.
					velocityTracker.computeCurrentVelocity(1000);
					final float yvel = velocityTracker.getYVelocity(activePointerId);
					// The fling may run down to minus the total scroll range and no higher than 0.
					int minY = -((AppBarLayout) header).getTotalScrollRange();
					// Cancel any earlier fling so that two runnables never drive the same
					// scroller.
					if (flingRunnable != null) {
						header.removeCallbacks(flingRunnable);
						flingRunnable = null;
					}

					if (scroller == null) {
						scroller = new OverScroller(header.getContext());
					}

					scroller.fling(
							0,				// startX
							getTopAndBottomOffset(),	// startY
							0,				// velX
							Math.round(yvel),// velY
							0,				// minX
							0,				// maxX
							minY,			// minY
							0);				// maxY
					// If there is nothing to animate, finish at once instead of posting a frame.
					if (scroller.computeScrollOffset()) {
						flingRunnable = new FlingRunnable(parent, header);
						ViewCompat.postOnAnimation(header, flingRunnable);
					} else {
						onFlingFinished(parent, header);
					}
					handled = true;
				}
				// fall through
			case MotionEvent.ACTION_CANCEL: {
				// Up falls through to here; the tracker is recycled below, so ACTION_UP must stay
				// directly above.
				isBeingDragged = false;
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				// An unknown pointer ends this move without scrolling.
				final int activePointerIndex = ev.findPointerIndex(activePointerId);
				if (activePointerIndex == -1) {
					return false;
				}

				final int y = (int)ev.getY(activePointerIndex);
				// Moving the finger down gives a negative dy; bounds run from minus the down
				// nested scroll range to 0.
				int dy = lastTouchY - y;

				lastTouchY = y;

				scrollByTarget(
						parent, header, dy, getMaxDragOffset(header), 0);

				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				// Tracking moves to index 1 if pointer 0 lifted, else to index 0; adding 0.5f
				// rounds a non-negative y.
				int newIndex = ev.getActionIndex() == 0 ? 1 : 0;
				activePointerId = ev.getPointerId(newIndex);
				lastTouchY = (int)(ev.getY(newIndex) + 0.5f);
				break;
			}

			default:
				break;
		}

		if (velocityTracker != null) {
			velocityTracker.addMovement(ev);
		}

		// The event is consumed while dragging or when an up started a fling.
		return isBeingDragged || handled;
	}

	public abstract int setHeaderTopBottomOffset(CoordinatorLayout parent, V header, int newOffset, int minOffset, int maxOffset);

	public int scrollUnbounded(CoordinatorLayout parent, V layout, int newOffset) {
		// There are no bounds here; the fling's own minY and maxY limit the travel.
		return setHeaderTopBottomOffset(parent, layout, newOffset, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * The drag check's scrolling child: a subclass that tracks its last nested scrolling child
	 * returns it here; null lets every drag through.
	 */
	public WeakReference<View> getLastNestedScrollingChildRef() {
		return null;
	}

	/**
	 * The drag's lower bound, minus the header's down nested scroll range; a subclass that can read
	 * that range returns it here, this base takes minus the total scroll range.
	 */
	public int getMaxDragOffset(V header) {

		return -((AppBarLayout) header).getTotalScrollRange();
	}

	/**
	 * Runs when a fling ends, or at once when it has nothing to animate; a subclass snaps or lifts
	 * its header here.
	 */
	void onFlingFinished(CoordinatorLayout parent, V layout) {
	}
}
