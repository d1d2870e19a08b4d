package app.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.bottomappbar.BottomAppBar;

public class BottomAppBarExitListener extends AnimatorListenerAdapter {

    public final BottomAppBar bottomBar;

    public BottomAppBarExitListener(BottomAppBar bar) {
        bottomBar = bar;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        bottomBar.V++;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        BottomAppBar.x(bottomBar);
        bottomBar.Q = null;
    }

}
