/*
 * A ConstraintHelper that reads onShow and onHide flags from its XML attributes and keeps a
 * progress value. setProgress stores the value and, when the helper references ids, resolves them
 * into views; with no references it walks the parent's children instead. The MotionLayout
 * transition callbacks have empty bodies.
 */
package motion;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.R;

public class MotionHelper extends ConstraintHelper implements MotionLayout.TransitionListener {
    /**
     * Set from the onShow attribute in init and false when that attribute is absent.
     */
    public boolean useOnShow;
    public boolean useOnHide;
    /**
     * Only stored by setProgress and returned by getProgress.
     */
    public float progress;
    /**
     * Null until setProgress runs with at least one referenced id, then refilled on each such
     * call.
     */
    public View[] childViews;


    public void setProgress(float progress) {
        this.progress = progress;

        // mCount is the number of ids the helper references, inherited from ConstraintHelper.
        if (this.mCount > 0) {
            // The cast requires the parent to be a ConstraintLayout; any other parent throws
            // ClassCastException.
            final ConstraintLayout layout = (ConstraintLayout) this.getParent();
            // Resolve the referenced ids to views
            this.childViews = this.getViews(layout);

            for (int j = 0; j < this.mCount; ++j) {
                View child = this.childViews[j];
            }
        } else {
            // Only the ViewGroup cast is needed here, so any container parent is accepted.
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

    @Override
    public void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
    }

    @Override
    public void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {
    }

    public float getProgress() {
        return this.progress;
    }



    @Override
    public void init(AttributeSet attrs) {
        // super.init runs first so ConstraintHelper parses its own attributes, such as the
        // referenced ids.
        super.init(attrs);
        if (attrs != null) {
            TypedArray array = this.getContext().obtainStyledAttributes(attrs, R.styleable.MotionHelper);
            // getIndexCount covers only attributes actually set in XML, so unset flags keep their
            // defaults.
            int count = array.getIndexCount();

            for (int i = 0; i < count; ++i) {
                int attr = array.getIndex(i);
                if (attr == R.styleable.MotionHelper_onShow) {
                    // The current field value is the fallback if the attribute cannot be read as a
                    // boolean.
                    this.useOnShow = array.getBoolean(attr, this.useOnShow);
                } else if (attr == R.styleable.MotionHelper_onHide) {
                    this.useOnHide = array.getBoolean(attr, this.useOnHide);
                }
            }

            // recycle returns the TypedArray to the framework's pool; it must not be read
            // afterwards.
            array.recycle();
        }

    }

    /**
     * Used for XML inflation; attributes reach this class through init.
     */
    public MotionHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
