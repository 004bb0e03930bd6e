package graphics;

import java.io.IOException;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.VertexBuffer;

/**
 * A MeshAsset is a collection of vertex information, triangle indices, 
 * appearance information, and whether that appearance has been set up.
 */
public class MeshAsset {

	public VertexBuffer vertices;

	public IndexBuffer indices;
	
	public Appearance  appearance;

	public boolean  	appearanceReady;

    /**
     * The loaded appearance is dropped; a fresh default Appearance is used instead.
     */
    public MeshAsset(String meshResourceName) throws IOException {
        // ".m3g" is appended here, and Loader's IOException reaches the caller.
        Object3D[] obj3ds = Loader.load(meshResourceName + ".m3g");

        // Look for the mesh we expect to find at the start of the file.
        Mesh mesh = (Mesh)obj3ds[0];
        // The first loaded object must be a Mesh or the cast throws. Only submesh 0's indices are
        // kept.
        this.vertices = mesh.getVertexBuffer();
        this.indices = mesh.getIndexBuffer(0);
        // finally create the runtime appearance.
        this.appearance = new Appearance();
    }

    /**
     * Every Mesh made here shares these buffers and the one appearance, so changing appearance
     * affects them all.
     */
    public final Mesh createMesh() {
        return new Mesh(vertices, indices, appearance);
    }
}
