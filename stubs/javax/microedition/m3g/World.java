// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
package javax.microedition.m3g;

public class World extends Group {
    private Background background;

    public void setBackground(Background background) {
        this.background = background;
    }

    Background getBackground() {
        return background;
    }

    public void setActiveCamera(Camera camera) {
    }
}
