/*
 * Immutable camera description whose display text, such as "Camera 0: back, 1920 × 1080", is built
 * once in the constructor from the name, facing string and size, and returned by toString.
 */
package app.action.ui;

public class CameraInfo {
    public final String name;
    public final int width;
    public final int height;

    public CameraInfo(String name, String facingString, int width, int height) {
        super();
        this.name = name;
        this.width = width;
        this.height = height;
        description = "Camera " + name + ": " +
                facingString + ", " +
                width + " \u00D7 " + height;
    }

    @Override
    public String toString() {
        return description;
    }

    public final String description;
}
