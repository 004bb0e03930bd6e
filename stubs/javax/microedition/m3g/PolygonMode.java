// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
// Nothing is drawn, so settings that nothing reads back are not kept.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;

    public void setCulling(int mode) {
    }

    public void setShading(int mode) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
