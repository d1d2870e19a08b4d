package app.bottombar;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomappbar.BottomAppBar;

public class BottomBarMenuRunnable implements Runnable {

    public final BottomAppBar bottomBar;
    public final ActionMenuView menuView;
    public final int index;
    public final boolean animate;

    public BottomBarMenuRunnable(BottomAppBar bar, ActionMenuView mv, int i, boolean a) {
        bottomBar = bar;
        menuView = mv;
        index = i;
        animate = a;
    }

    @Override
    public void run() {
        menuView.setTranslationX(bottomBar.A(menuView, index, animate));
    }

}
