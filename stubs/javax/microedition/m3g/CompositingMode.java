// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
// Nothing is drawn, so settings that nothing reads back are not kept.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;

    public void setBlending(int mode) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }
}
