// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
// Only the colour is kept: Graphics3D.render clears the target with it.
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color;

    public void setColor(int argb) {
        color = argb;
    }

    int getColor() {
        return color;
    }

    public void setDepthClearEnable(boolean enable) {
    }
}
