package app.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomappbar.BottomAppBar;

public class BottomBarMenuAnimListener extends AnimatorListenerAdapter {

    public final BottomAppBar bottomBar;
    public final ActionMenuView menuView;
    public final int index;
    public final boolean animate;
    public boolean cancelled;

    public BottomBarMenuAnimListener(BottomAppBar bar, ActionMenuView mv, int i, boolean a) {
        bottomBar = bar;
        menuView = mv;
        index = i;
        animate = a;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!cancelled) {
            int menuResId = bottomBar.W;
            boolean replacedMenu = menuResId != 0;
            if (menuResId != 0) {
                bottomBar.W = 0;
                bottomBar.getMenu().clear();
                bottomBar.n(menuResId);
            }

            // После замены меню сдвиг выполняется на следующем проходе разметки
            BottomBarMenuRunnable runnable = new BottomBarMenuRunnable(bottomBar, menuView, index, animate);
            if (replacedMenu) {
                menuView.post(runnable);
            } else {
                runnable.run();
            }
        }
    }

}
