package app.bottombar;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class BottomBarFabShowListener extends FloatingActionButton.OnVisibilityChangedListener {

    public final BottomAppBar bottomBar;
    public final int offset;

    public BottomBarFabShowListener(BottomAppBar bar, int offset) {
        bottomBar = bar;
        this.offset = offset;
    }

    @Override
    public void a(FloatingActionButton fab) {
        fab.setTranslationX(bottomBar.B(offset));
        fab.m(new FloatingActionButton.OnVisibilityChangedListener(){
            @Override
            public void b(FloatingActionButton fab) {
                BottomAppBar.x(bottomBar);
            }
        }, true);
    }

}
