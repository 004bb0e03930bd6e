/*
 * Shows the chosen car on a floor while the camera swings back and forth in front of it. The
 * camera position, held in orbitAngles, stays 8192 units from targetPoint. update moves its x
 * coordinate, updateCamera projects it back to that distance and rebuilds the view matrix, and
 * draw renders the background, two scene meshes and the car into a horizontal band of the screen.
 * setVehicles and selectVehicle must run before renderAt, update or draw, because those index
 * vehicles with selectedVehicle, which starts at -1.
 */
package app.menu;

import engine.Car;
import engine.GameCanvas;
import engine.GameEngine;
import engine.ParticleEffects;

import graphics.Camera3D;
import graphics.LightNode;
import graphics.Matrix;
import graphics.SceneRenderer;
import graphics.Vec3;

import javax.microedition.lcdui.Graphics;

public class VehicleSelectionMenu {
    private Camera3D lookAt;
    private Matrix figureLayout;
    private Matrix cameraTrans;
    private LightNode light;
    private Car[] vehicles;

    /**
     * Sweep direction: negative moves left, positive moves right.
     */
    private int spinState = -1;
    private static final Vec3 CAR_POSITION = new Vec3(550, 1000, 100);

    private Vec3 orbitAngles = new Vec3(500, 1700, 5500);

    private Vec3 viewDir = new Vec3(0, -1250, -4096);
    /**
     * Fixed look-at point, 8192 units along the starting view direction from the starting camera
     * position.
     */
    private Vec3 targetPoint = new Vec3();

    private Matrix rotation = new Matrix();

    private int selectedVehicle;

    /**
     * Position captured at the first left limit; all zeros means none has been captured yet.
     */
    private int savedX = 0;
    private int savedY = 0;
    private int savedZ = 0;

    public VehicleSelectionMenu() {
        GameEngine.logDebug("VehicleSelectionMenu c'tor start");
        targetPoint.set(viewDir);
        targetPoint.normalize();
        targetPoint.scale(8192);
        targetPoint.add(orbitAngles);
        cameraTrans = new Matrix();
        updateCamera();

        GameEngine.logDebug("Lookat matrix created");
        lookAt = new Camera3D(GameEngine.getScreenWidth(), GameEngine.getScreenHeight(), 0, false);
        GameEngine.logDebug("FigureLayout created");

        figureLayout = new Matrix();
        lookAt.setTransform(figureLayout);

        GameEngine.logDebug("CameraTrans created");
        light = new LightNode(new Vec3(0, 0, 4096), 4096, 700);

        GameEngine.logDebug("Light created");
        viewDir.normalize();
        selectedVehicle = -1;
    }

    // keeps the camera at a fixed distance from the target point and rebuilds the view matrix
    private void updateCamera() {
        viewDir.set(targetPoint);
        viewDir.subtract(orbitAngles);
        viewDir.normalize();
        orbitAngles.set(viewDir);
        orbitAngles.scale(-8192);
        orbitAngles.add(targetPoint);
        cameraTrans.lookAt(orbitAngles, viewDir, GameEngine.unitYVec);
    }

    // step size eases with the current swing position
    private int computeStep() {
        int sin = GameEngine.sin(orbitAngles.x * 5745 >> 12);
        sin += 4096;
        int scaled = (sin >> 1) * 3 / 4;
        scaled += 1024;
        // A sine result of 0 gives (2048*3/4+1024)*20>>12 = 12, and a result of 4096 gives 20.
        return scaled * 20 >> 12;
    }

    public boolean rotateRight() {
        // Steps right until x reaches 1460, so x can pass it by up to one step.
        if (orbitAngles.x < 1460) {
            orbitAngles.x += computeStep();
            return true;
        }
        return false;
    }

    public boolean rotateLeft() {
        if (orbitAngles.x > -1460) {
            orbitAngles.x -= computeStep();
            return true;
        } else if (savedX == 0 && savedY == 0 && savedZ == 0) {
            savedX = orbitAngles.x;
            savedY = orbitAngles.y;
            savedZ = orbitAngles.z;
            return false;
        } else {
            orbitAngles.x = savedX;
            orbitAngles.y = savedY;
            orbitAngles.z = savedZ;
            return false;
        }
    }

    public void setVehicles(Car[] vehicles) {
        this.vehicles = vehicles;
    }

    public void setViewport(int x, int y, int width, int height) {
        lookAt.setFrustum(x, y, width, height);
    }

    public void renderAt(int step, Graphics g, int y, int height) {
        update(step);
        draw(g, y, height);
    }

    public void update(int step) {
        // The && keeps rotateLeft from running during a right sweep; when a left sweep ends, the
        // right sweep starts in the same call.
        if (spinState < 0 && !rotateLeft()) {
            spinState = 1;
        }
        if (spinState > 0 && !rotateRight()) {
            // One step back to the left, so the next left sweep starts just inside the limit.
            rotateLeft();
            spinState = -1;
        }
        vehicles[selectedVehicle].stepOnFloor(step);
        updateCamera();
        figureLayout.copyFrom(cameraTrans);
    }

    public void draw(Graphics g, int y, int height) {
        g.setClip(0, y, GameEngine.getScreenWidth(), height);
        setViewport(0, y, GameEngine.getScreenWidth(), height);
        Vec3 copy = GameEngine.copyVec3(viewDir);
        // The background uses the view direction with its vertical part forced to 300 and
        // normalized; the pooled copy is handed back afterwards.
        copy.y = 300;
        copy.normalize();
        GameCanvas.clearBackground(g, copy, 0, true);
        GameEngine.releaseVec3(copy);
        light.setIntensity(4096);
        SceneRenderer.setRenderState(light);
        SceneRenderer.beginFrame(g);
        SceneRenderer.setCamera(lookAt);
        // Refreshes figureLayout, the matrix passed to lookAt's setTransform, with the latest
        // view.
        figureLayout.copyFrom(cameraTrans);
        SceneRenderer.setEnabled(true);
        SceneRenderer.showMesh(29, null, 0, 0);
        SceneRenderer.clearFrame();
        SceneRenderer.showMesh(30, null, 0, 0);
        SceneRenderer.clearFrame();
        vehicles[selectedVehicle].drawBody(true);
        SceneRenderer.clearFrame();
        SceneRenderer.renderFrame(g);
        // Restores the full-screen clip that was narrowed at the start.
        g.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
    }

    public void focusVehicle(Car car) {
        // Resets the camera to its starting position, so every selection begins the sweep from the
        // same view.
        orbitAngles.set(500, 1700, 5500);
        car.placeAt(CAR_POSITION, -1024);
        figureLayout.copyFrom(cameraTrans);
    }

    public void selectVehicle(int index) {
        this.selectedVehicle = index;
        Car car = vehicles[this.selectedVehicle];
        // Particles from the previous car are cleared before the new one is placed.
        ParticleEffects.clearSparks();
        ParticleEffects.killAll();
        focusVehicle(car);
    }

    public int getSelectedVehicle() {
        return selectedVehicle;
    }
}
