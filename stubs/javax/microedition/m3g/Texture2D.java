// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
// Nothing is drawn, so settings that nothing reads back are not kept.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_REPEAT = 241;

    public Texture2D(Image2D image) {
    }

    public void setBlending(int func) {
    }

    public void setWrapping(int wrapS, int wrapT) {
    }

    public void setFiltering(int levelFilter, int imageFilter) {
    }
}
