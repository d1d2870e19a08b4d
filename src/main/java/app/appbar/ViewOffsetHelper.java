/*
 * Keeps a view displaced by a wanted offset from the position recorded at layout.
 */
package app.appbar;

import android.view.View;

import androidx.core.view.ViewCompat;

public class ViewOffsetHelper {
	public final View view;

	public int layoutTop;
	public int layoutLeft;
	public int offsetTop;
	public int offsetLeft;

	public ViewOffsetHelper(View view) {
		this.view = view;
	}

	public void applyOffsets() {
		// Moves by the gap between wanted and current offset: layoutTop 100, top 90, offsetTop -20
		// moves by -10, to 80.
		ViewCompat.offsetTopAndBottom(view, offsetTop - (view.getTop() - layoutTop));
		ViewCompat.offsetLeftAndRight(view, offsetLeft - (view.getLeft() - layoutLeft));
	}
}
