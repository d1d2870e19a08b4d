package app.bottombar;

import shape.ShapeTreatment;

public class AnimationValues extends ShapeTreatment implements Cloneable {
    public float baseline;
    public float rangeStart;
    public float rangeEnd;
    public float offset;
    public float scale;
}
