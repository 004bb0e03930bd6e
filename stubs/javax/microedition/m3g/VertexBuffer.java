// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private VertexArray texCoords;

    // Scale and bias only matter to drawing, so they are not kept.
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
    }

    public VertexArray getPositions(float[] scaleBias) {
        return positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords = texCoords;
    }

    public VertexArray getTexCoords(int index, float[] scaleBias) {
        return texCoords;
    }
}
