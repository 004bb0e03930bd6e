// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
// Nothing is drawn and nothing reads the strips back, so they are not kept.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    public TriangleStripArray(int[] indices, int[] stripLengths) {
    }
}
