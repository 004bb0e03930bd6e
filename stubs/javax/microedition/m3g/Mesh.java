// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
package javax.microedition.m3g;

public class Mesh extends Node {
    private final VertexBuffer vertices;
    private final IndexBuffer submesh;
    private final Appearance appearance;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        this.submesh = submesh;
        this.appearance = appearance;
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return submesh;
    }

    public Appearance getAppearance(int index) {
        return appearance;
    }
}
