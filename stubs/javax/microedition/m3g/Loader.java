// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

// The file is not parsed: any resource that exists loads as one Mesh holding a single
// (degenerate) triangle and a default Appearance; a missing one throws IOException.
public class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        in.close();
        VertexArray positions = new VertexArray(3, 3, 2);
        positions.set(0, 3, new short[9]);
        VertexBuffer vertices = new VertexBuffer();
        vertices.setPositions(positions, 1.0f, null);
        IndexBuffer triangles = new TriangleStripArray(new int[] {0, 1, 2}, new int[] {3});
        return new Object3D[] {new Mesh(vertices, triangles, new Appearance())};
    }
}
