// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
// Nothing is drawn, so settings that nothing reads back are not kept.
package javax.microedition.m3g;

public class Background extends Object3D {
    public void setColor(int argb) {
    }

    public void setDepthClearEnable(boolean enable) {
    }
}
