// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
package javax.microedition.m3g;

// Rendering draws no meshes: it only clears a bound lcdui Graphics with the world's background
// colour, as a real render(World) clears the colour buffer first.
public class Graphics3D {
    private static Graphics3D instance;

    private Object target;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
    }

    public void render(World world) {
        Background background = world.getBackground();
        if (target instanceof javax.microedition.lcdui.Graphics && background != null) {
            javax.microedition.lcdui.Graphics g = (javax.microedition.lcdui.Graphics) target;
            g.setColor(background.getColor());
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
    }

    public void releaseTarget() {
        target = null;
    }
}
