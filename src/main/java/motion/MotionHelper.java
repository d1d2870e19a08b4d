package motion;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;

public class MotionHelper extends ConstraintHelper implements MotionLayout.TransitionListener {
    public boolean firstFlag;
    public boolean secondFlag;
    public float progress;
    public View[] childViews;


    public void setProgress(float progress) {
        this.progress = progress;

        if (this.c > 0) {
            final ConstraintLayout layout = (ConstraintLayout) this.getParent();
            if (this.h == null || this.h.length != this.c) {
                this.h = new View[this.c];
            }

            // Resolve the referenced ids to views
            for (int i = 0; i < this.c; ++i) {
                int id = this.b[i];
                this.h[i] = layout.getViewById(id);
            }
            this.childViews = this.h;

            for (int j = 0; j < this.c; ++j) {
                View child = this.childViews[j];
            }
        } else {
            ViewGroup group = (ViewGroup)this.getParent();
            int count = group.getChildCount();

            for (int k = 0; k < count; ++k) {
                View child = group.getChildAt(k);
                if (child instanceof MotionHelper) {
                }
            }
        }

    }

    @Override
    public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
    }

    @Override
    public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {
    }

    public float getProgress() {
        return this.progress;
    }



    @Override
    public void init(AttributeSet attrs) {
        super.init(attrs);
        if (attrs != null) {
            TypedArray array = this.getContext().obtainStyledAttributes(attrs, y.e_2.h);
            int count = array.getIndexCount();

            for (int i = 0; i < count; ++i) {
                int attr = array.getIndex(i);
                if (attr == 1) {
                    this.firstFlag = array.getBoolean(attr, this.firstFlag);
                } else if (attr == 0) {
                    this.secondFlag = array.getBoolean(attr, this.secondFlag);
                }
            }

            array.recycle();
        }

    }

    protected MotionHelper() {
        super(null);
    }
}
