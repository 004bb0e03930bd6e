/*
 * Base for scene types, kept in a static registry of ten slots indexed by id. register stores a
 * scene, and select returns it after recording the id as its mode, which getMode and isRaceMode
 * report. Subclasses supply loading, input, per-car updates, painting and checkpoint queries; the
 * base gives defaults, a spawnRacers that places one player car at the terrain centre, and two
 * methods that throw unless overridden.
 */
package app.race;

import engine.Car;
import engine.CarController;
import engine.SpeedController;
import app.terrain.TerrainRenderer;
import graphics.Vec3;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {
   /**
    * select on an unregistered id throws NullPointerException when setting mode; ids must be 0 to
    * 9.
    */
   private static final Scene[] registry = new Scene[10];
   /**
    * Pairs of (side, forward) offsets; RaceCourse.respawn applies offsets[0] relative to the track
    * direction.
    */
   public static final int[][] offsets = new int[][]{
      {-1 * 1000, -6 * 1000},
      {3 * 1000, -4 * 1000},
      {-3 * 1000, -2 * 1000},
      {3 * 1000 - 2 * 1000, 0}
   };
   protected int mode;

   public static Scene select(int id) {
      registry[id].mode = id;
      return registry[id];
   }

   public Driver buildResult(Car car) {
      throw new IllegalArgumentException("E>This must not be called");
   }

   public static void register(int id, Scene scene) {
      registry[id] = scene;
   }

   public abstract void loadResource(String name, Level level);

   public abstract int processInput(int code, KeyInput input);

   public abstract void updateCar(CarController controller, Car car, int viewX, int viewZ, long distanceSq);

   public abstract void prepareCar(CarController controller, Car car);

   public void drawArrow(int heading, CarController controller, int index, boolean followImmediately, boolean resetFollowing) {
   }

   public abstract void paintScene(int x, int y, Graphics graphics, int flags);

   public abstract void update();

   public abstract boolean isRacing();

   public abstract boolean isRoundOver();

   public abstract boolean isLoaded();

   public abstract app.race.Car getCheckpoint(Car car);

   public abstract app.race.Car findPreviousCheckpoint(Car car);

   public abstract Car nextRacer(Car car);

   public void spawnRacers(int index, Car[] cars, Car[] cars_spawn, TerrainRenderer level, CarController controller) {
      for (int i = 0; i < cars.length; i++) {
         cars[i] = null;
      }

      // Only slot 0 is filled, with the spawn car at index; the rest stay null.
      cars[0] = cars_spawn[index];
      cars[0].setPlayerControlled(true);
      SpeedController speedController = new SpeedController(cars[0], this, controller);
      speedController.setTrack(cars[0].getCarBody());
      cars[0].setDriver(speedController);
      // The car starts at the terrain centre, 100 above the sampled height; a scaled size of 8192
      // puts it at (4096, 4096).
      int centerX = level.getScaledSize() >> 1;
      int centerZ = level.getScaledSize() >> 1;
      int height = level.sampleHeight(centerX, centerZ) + 100;
      cars[0].reset(centerX, height, centerZ, 0);
      System.gc();
   }

   public int getId() {
      return 0;
   }

   public boolean isRaceMode() {
      // Mode 5, as select(5) sets it, counts as race mode.
      return this.mode == 5;
   }

   public boolean isAllowed(int value) {
      return false;
   }

   public void collide(Car car, Car other) {
   }

   public int getPriority() {
      return 2;
   }

   public int getMode() {
      return this.mode;
   }

   public abstract void reset();

   public int trackPosition(Car car, Vec3 position) {
      throw new IllegalArgumentException("E>This must not be called");
   }

   public abstract void shiftBy(int dx, int dz);
}
