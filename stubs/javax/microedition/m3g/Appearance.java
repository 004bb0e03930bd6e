// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Texture2D texture;

    public void setCompositingMode(CompositingMode mode) {
        this.compositingMode = mode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode mode) {
        this.polygonMode = mode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setTexture(int index, Texture2D texture) {
        this.texture = texture;
    }

    public Texture2D getTexture(int index) {
        return texture;
    }

    // Drawing order only matters to drawing, so it is not kept.
    public void setLayer(int layer) {
    }
}
