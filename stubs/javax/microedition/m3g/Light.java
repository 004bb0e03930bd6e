// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
// Nothing is drawn, so settings that nothing reads back are not kept.
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;
    public static final int DIRECTIONAL = 129;

    public void setMode(int mode) {
    }

    public void setColor(int rgb) {
    }

    public void setIntensity(float intensity) {
    }
}
