// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
// Nothing is drawn and nothing reads the transform back, so it is not kept.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    public void setTransform(Transform t) {
    }
}
