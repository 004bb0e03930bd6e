package graphics;

import engine.GameEngine;

import javax.microedition.m3g.Light;

/**
 * The {@code LightNode} class wraps a directional light together with the
 * transform that orients it.
 */
public class LightNode {

    /**
     * The wrapped object.
     */
    public Light light;

    public Matrix transform;

    public LightNode(Vec3 direction, int intensity, int tilt) {
        this.light = new Light();

        // Intensity is fixed point with 4096 = 1.0, so 2048 gives 0.5.
        this.light.setIntensity(0.000244140625f * intensity);
        this.light.setColor(0xffffffff);
        this.light.setMode(Light.DIRECTIONAL);

        this.transform = new Matrix();

        setDirection(direction);
    }

    public final void setFlag(int flag) {
        // Has no effect on the light.
    }

    public final void setDirection(Vec3 v) {
        // The light sits at zeroVec aimed along v; v needs a nonzero x or z.
        this.transform.lookAt(GameEngine.zeroVec, v, GameEngine.unitYVec);
    }

    public final void setIntensity(int intensity) {
        this.light.setIntensity(0.000244140625f * intensity);
    }
}
