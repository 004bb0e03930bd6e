// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    private final int[] indices;
    private final int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        int count = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            if (stripLengths[i] < 3) {
                throw new IllegalArgumentException();
            }
            count += stripLengths[i];
        }
        if (indices.length < count) {
            throw new IllegalArgumentException();
        }
        this.indices = indices;
        this.stripLengths = stripLengths;
    }
}
