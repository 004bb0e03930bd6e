package graphics;

import javax.microedition.m3g.Camera;

/**
 * The {@code Camera3D} class is a wrapper class around an M3G camera.
 */
public class Camera3D {

    /**
     * The projection mode value; 1 selects parallel projection.
     */
    private int projectionMode;

    /**
     * The center of the viewport on the x-axis.
     */
    private int centerX;

    /**
     * The center of the viewport on the y-axis.
     */
    private int centerY;

    /**
     * The aspect ratio used in the perspective projections for the scene in
     * this viewport.
     */
    private float aspect;

    /**
     * The lighting flag passed to the constructor.
     */
    private boolean lighting;

    /**
     * The viewing transformation for this camera.
     */
    private Matrix transform;

    /**
     * The wrapped object.
     */
    public Camera camera;


    /**
     * Constructor.
     *
     * @param width the width of the projection region
     * @param height the height of the projection region
     * @param projectionMode the projection mode value
     * @param lighting the lighting flag
     */
    public Camera3D(int width, int height, int projectionMode, boolean lighting) {
        this.projectionMode = projectionMode;
        this.camera = new Camera();
        this.lighting = lighting;

        setViewport(width, height);
    }

    /**
     * Sets the viewport of this camera.
     *
     * @param width the width in device dimensions
     * @param height the height in device dimensions
     */
    public final void setViewport(int width, int height) {
        setFrustum(0, 0, width, height);
    }

    /**
     * Sets the frustum of this camera.
     *
     * @param left the left edge of the viewport
     * @param top the top edge of the viewport
     * @param width the width in device dimensions
     * @param height the height in device dimensions
     */
    public final void setFrustum(int left, int top, int width, int height) {
        // The cast avoids integer division, and a zero height gives a non-finite aspect. This must
        // be set before setPerspective, which reads it.
        this.aspect = (float)width / (float)height;

        // Any projectionMode other than 1 gives a perspective projection.
        if (this.projectionMode == 1) {
            // The view volume is as tall as the given height, so one unit spans one vertical pixel
            // at that size.
            this.camera.setParallel(height, this.aspect, 0.1f, 32767.0f);
        } else {
            // Near 64 and far 32767 are fixed; 623 units is about 54.8 degrees. left and top
            // affect only the center.
            setPerspective(64, 32767, 623);
        }

        // Width 240 with left 0 gives 120; odd widths round down, so 175 gives 87.
        this.centerX = (width >> 1) + left;
        this.centerY = (height >> 1) + top;
    }

    /**
     * Sets the camera into perspective mode with the given frustum
     * parameters.
     *
     * @param near the near distance of the view frustum
     * @param far the far distance of the view frustum
     * @param fov the field of view angle, in units where 4096 = 360 degrees
     */
    public final void setPerspective(int near, int far, int fov) {
        this.camera.setPerspective(0.087890625f * fov, this.aspect, near, far);
    }

    /**
     * Sets the transform of this camera.
     *
     * @param transform the new camera transform
     */
    public final void setTransform(Matrix transform) {
        // The reference is kept, so later changes to that Matrix show through getTransform.
        this.transform = transform;
    }

    /**
     * Returns the transform of this camera.
     */
    public Matrix getTransform() {
        return transform;
    }

    /**
     * Returns the center of the viewport on the x-axis.
     *
     * @return the x-center of the viewport
     */
    public final int getCenterX() {
        return this.centerX;
    }

    /**
     * Returns the center of the viewport on the y-axis.
     *
     * @return the y-center of the viewport
     */
    public final int getCenterY() {
        return this.centerY;
    }
}
