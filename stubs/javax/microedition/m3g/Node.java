// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
// Nothing is drawn, so the flag is not kept.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    public void setRenderingEnable(boolean enable) {
    }
}
