/*
 * Carries five public float fields on top of EdgeTreatment and adds no methods of its own.
 */
package app.bottombar;

import com.google.android.material.shape.EdgeTreatment;

public class AnimationValues extends EdgeTreatment implements Cloneable {
    public float baseline;
    public float rangeStart;
    public float rangeEnd;
    public float offset;
    public float scale;
}
