/*
 * Feeds each frame of an animation into a shape drawable's elevation; the animator must produce
 * Float values, as the cast demands, or the update throws.
 */
package app.appbar;

import android.animation.ValueAnimator;

import com.google.android.material.appbar.AppBarLayout;

import com.google.android.material.shape.MaterialShapeDrawable;

public class OffsetAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

	public final MaterialShapeDrawable target;

	public OffsetAnimatorListener(AppBarLayout appBar, MaterialShapeDrawable target) {

		this.target = target;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {

		target.setElevation((Float) animation.getAnimatedValue());
	}
}
