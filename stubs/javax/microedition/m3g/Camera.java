// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
// Nothing is drawn, so settings that nothing reads back are not kept.
package javax.microedition.m3g;

public class Camera extends Node {
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }

    public void setParallel(float height, float aspectRatio, float near, float far) {
    }
}
