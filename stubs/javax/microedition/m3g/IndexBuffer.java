// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
