package app.appbar;

import android.view.View;

import m0.w_2;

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
		// Each argument is the wanted offset minus the shift so far: offset 30, view already 10
		// lower, gives 20.
		w_2.o(view, offsetTop - (view.getTop() - layoutTop));
		w_2.n(view, offsetLeft - (view.getLeft() - layoutLeft));
	}
}
