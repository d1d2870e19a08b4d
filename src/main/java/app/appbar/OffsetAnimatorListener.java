package app.appbar;

import android.animation.ValueAnimator;

import com.google.android.material.appbar.AppBarLayout;

import p2.f_2;

/**
 * Forwards each animation frame to the target; the app bar argument is not kept.
 */
public class OffsetAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

	public final f_2 target;

	public OffsetAnimatorListener(AppBarLayout appBar, f_2 target) {

		this.target = target;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {

		// The animator must produce Float values, or this cast throws.
		target.o((Float) animation.getAnimatedValue());
	}
}
