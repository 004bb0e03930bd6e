/*
 * Movable scenery actor that sits on the terrain until struck, then flies, bounces and may burst
 * into particles. ResourceCache table 0 maps a model type and column level*2+variant to a model
 * index. Table 3 rows, indexed by model index, hold the radius, bounce count, particle type and
 * count, drag factors, spin axis and a render offset flag. checkCollision launches the vehicle,
 * update moves it each frame while launched, render draws it until it is finished, and resetTo
 * restores its start pose. app.race.Level.scene must be set before construction, because
 * getModelIndex reads it.
 */
package actor;

import engine.Body;
import engine.GameEngine;
import engine.ParticleEffects;
import engine.Placement;
import engine.ResourceCache;
import app.terrain.TerrainRenderer;
import graphics.Matrix;
import graphics.SceneRenderer;
import graphics.Vec3;

public class Vehicle implements Actor{
  private Matrix matrix;
  private int modelType;
  private byte variant;
  
  /**
   * When the chosen variant has no model (-1), it falls back to variant 0 and keeps that variant.
   * It throws IllegalArgumentException when variant 0 is missing too.
   */
  public final int getModelIndex(){
    int i = app.race.Level.scene.getLevel();
    int mdlIdx = ResourceCache.getValue(0,modelType, i*2 +  variant);
    if (mdlIdx == -1) {
      variant = 0;
      mdlIdx = ResourceCache.getValue(0,modelType, i*2 +  variant);
     if (mdlIdx == -1) {throw new IllegalArgumentException("ERROR> illegal model for model type");}
    }
    return mdlIdx;
  }
  private static int lookup(int i, int j) { return ResourceCache.getValue(0, i,j);  }
  /**
   * Loads every model named in table 0, skipping -1 entries; any exception ends the preload
   * silently.
   */
  public static void preloadTable(){
    int j = ResourceCache.getRank(0);
    int k = ResourceCache.getWidth(0);
    try {
      for (int i = 0;i < j; ++i) {
        for (int l = 0;l < k; ++l) {
          int i1 = lookup(i, l);
          if (i1 == -1) {continue;}
          ResourceCache.getModel(i1);
        }
      }
    }
    catch (Exception exception) { }
  }

  
  private Placement body = new Placement();
  private Vec3 initialPose;
  /**
   * Ground bounces left before the effect fires, taken from table 3 column 1; 0 means the first
   * hit fires it.
   */
  private int phase;
  /**
   * Either 0 or minus the radius, added to y when rendering.
   */
  private int yOffset;
  /**
   * launched means update moves the body. finished means the effect has spawned, so render and
   * checkCollision do nothing until resetTo.
   */
  private boolean launched;
  private boolean finished;

  private byte flippedFlag;

  private byte running;

  private Vec3 velocity;
  private Vec3 spin;

  private short yaw;
  private boolean alignToTerrain;
  /**
   * The delegated constructor zeroes alignToTerrain and yaw, so both must be set after it and before
   * buildMatrix.
   */
  public Vehicle(int dx, int dz, int modelType, int yaw, boolean alignToTerrain,TerrainRenderer view) {
    this(dx, 0, dz, modelType, true);
    this.alignToTerrain = alignToTerrain;
    this.yaw = (short)yaw;
    buildMatrix(alignToTerrain, view);
  }

  /**
   * Rebuilds the orientation against the global scene terrain, which discards any spin that update
   * has applied.
   */
  public final void setYaw(int yaw){
    this.yaw = (short)yaw;
    buildMatrix(alignToTerrain,app.race.Level.scene);
  }
  /**
   * Rebuilds the orientation from yaw. When aligned, it pre-multiplies a basis whose
   * columns are side, terrain normal and forward (0,0,4096). Scratch vectors are released in
   * reverse order.
   */
  private void buildMatrix(boolean i, TerrainRenderer mat) {
    this.matrix.reset();
    this.matrix.rotate(0, this.yaw, 0);
    Vec3 pos = this.body.getPosition();
    if (i) {
      Vec3 normal = GameEngine.borrowVec3();
      mat.sampleNormal(pos.x, pos.z, normal);
      Vec3 forward = GameEngine.borrowVec3At(0, 0, 4096);
      Vec3 side = GameEngine.borrowVec3();
      GameEngine.reflectCross(forward, normal, side);
      Matrix m = GameEngine.borrowMatrix();
      int[][] rows = m.getMatrix();
      rows[0][0] = side.x;
      rows[0][1] = normal.x;
      rows[0][2] = forward.x;
      rows[1][0] = side.y;
      rows[1][1] = normal.y;
      rows[1][2] = forward.y;
      rows[2][0] = side.z;
      rows[2][1] = normal.z;
      rows[2][2] = forward.z;
      m.setMatrix(rows);
      m.multiply(this.matrix);
      this.matrix.copyFrom(m);
      GameEngine.releaseMatrix(m);
      GameEngine.releaseVec3(side);
      GameEngine.releaseVec3(forward);
      GameEngine.releaseVec3(normal);
    }
  }
  
  public Vehicle(int dx, int dy, int dz, int modelType, boolean onTerrain) {
    this.modelType = modelType;
    this.matrix = new Matrix();
    this.matrix.reset();

    this.velocity = new Vec3();
    this.spin = new Vec3();
    this.initialPose = new Vec3();
    // variant selects one of the two table 0 columns per level.
    this.variant=(byte)GameEngine.randomRange(0, 2-1);
    int offsetY=0;
    int modelIndex = this.getModelIndex();
    // The radius from column 0 raises the body. With ground height 1000 and radius 300, types 0, 1
    // and 2 all start at y 1300, but initialPose keeps 1300 for type 0 and 1000 for types 1 and 2.
    if (onTerrain) {
      TerrainRenderer mat = app.race.Level.scene;
      offsetY = ResourceCache.getValue(3,modelIndex,0);
      dy = mat.sampleHeight(dx, dz);
      if (modelType != 1 && modelType != 2) {
        dy += offsetY;
        offsetY = 0;
      }
    }
    this.body.getPosition().set(dx, dy + offsetY, dz);
    this.body.setRadius(ResourceCache.getValue(3,modelIndex,0));
    this.initialPose.set(dx, dy, dz);
    this.launched = false;
    this.finished = false;
    this.phase = ResourceCache.getValue(3,modelIndex,1);
    this.alignToTerrain = false;
    this.yaw = 0;
    // A nonzero column 10 makes render draw the mesh one radius below the body.
    this.yOffset = ResourceCache.getValue(3,modelIndex, 10) != 0 ? -this.body.getRadius() : 0;
  }

  
  /**
   * Moves only the body; initialPose is untouched, so resetTo returns the vehicle to its original
   * spot.
   */
  public final void translate(int cx, int cz) {
    Vec3 pos = this.body.getPosition();
    pos.x += cx;
    pos.z += cz;
  }

  public final boolean isDead() { return false; }
 

  public int checkCollision(Body other) {
    if (finished) { return 0; }
    int collisionFlags = 0;
    boolean onHit = other.collideWith(this.body,false);
    if (onHit){
      Body.scaleHitImpact(204);
      // velocity is handed to other.saveState, and its length then sets the launch speed.
      other.saveState(this.velocity);
      // Speed is the length times 4500/4096: a length of 4096 gives 4500.
      int speed = this.velocity.length() * 4500 >> 12;
      Vec3 dir = GameEngine.copyVec3(this.body.getPosition());
      dir.subtract(other.getPosition());
      dir.normalize();
      dir.scale(speed);
      // dir points from the other body to this vehicle at that speed. vf is its reverse scaled by
      // 2000, reshaped by applyDrag and then passed to other.writeParts.
      Vec3 vf = GameEngine.copyVec3(dir);
      vf.negate();
      vf.scale(2000);
      this.applyDrag(vf, other);
      other.writeParts(vf);
      GameEngine.releaseVec3(vf);
      collisionFlags = 8;
      // With no bounces left, the effect fires at once. Otherwise the vehicle is launched along
      // dir with a random spin.
      if (this.phase == 0) {
        this.spawnEffect();
      } else {
        this.velocity.set(dir);
        this.spin.set(GameEngine.randomRange(0,50), GameEngine.randomRange(0,50), GameEngine.randomRange(0,50));
        this.launched = true;
      }
      ParticleEffects.spawnBurst(this.body.getPosition(), 1);
      GameEngine.releaseVec3(dir);
    }
    return collisionFlags;
  }

  /**
   * Splits vf along axes built from the other body's saved state: back is its reversed direction,
   * side is the horizontal perpendicular (back.z, 0, -back.x), and up is back × side. Each
   * projection is weighted by table 3 columns 6, 7 and 8 in 1/4096 units, so a factor of 2048
   * halves it, and vf becomes the sum of the three parts.
   */
  private void applyDrag(Vec3 vf, Body other) {
    int idx = getModelIndex();
    Vec3 back = GameEngine.borrowVec3();
    other.saveState(back);
    back.normalize();
    back.negate();
    Vec3 side = GameEngine.borrowVec3At(back.z, 0, -back.x);
    side.normalize();
    Vec3 up = GameEngine.copyVec3(back);
    up.cross(back, side);
    int sideFactor = ResourceCache.getValue(3,idx, 6);
    side.scale(vf.dot(side) * sideFactor >> 12);
    int upFactor = ResourceCache.getValue(3,idx, 7);
    up.scale(vf.dot(up) * upFactor >> 12);
    int backFactor = ResourceCache.getValue(3,idx, 8);
    back.scale(vf.dot(back) * backFactor >> 12);
    vf.set(side);
    vf.add(up);
    vf.add(back);
    GameEngine.releaseVec3(up);
    GameEngine.releaseVec3(side);
    GameEngine.releaseVec3(back);
  }

  public final Vec3 getBodyPos() { return this.body.getPosition(); }


  public final boolean isActive() { return (this.running!=0); }

  public void update(int dt, TerrainRenderer mat) {
    if (!this.launched) {return;}
    // Gravity takes 40 from y on each call; velocity is then scaled by 4000 before it moves the
    // body.
    this.velocity.y -= 40;
    Vec3 pos = this.body.getPosition();
    this.velocity.scale(4000);
    pos.add(this.velocity);
    Matrix.SCRATCH.reset();
    // Column 9 picks the spin axis: 0 is x, 1 is y, 2 is z and 3 is all three. Other values leave
    // the scratch matrix reset, so no spin is added.
    switch (ResourceCache.getValue(3,getModelIndex(), 9)) {
      case 0: {Matrix.SCRATCH.rotate(this.spin.x, 0, 0); break;}
      case 1: {Matrix.SCRATCH.rotate(0, this.spin.y, 0); break;}
      case 2: {Matrix.SCRATCH.rotate(0, 0, this.spin.z); break;}
      case 3: {Matrix.SCRATCH.rotate(this.spin.x, this.spin.y, this.spin.z); break;}
      }
    this.matrix.multiply(Matrix.SCRATCH);
    // Ground contact is when the body's lowest point, y minus radius, falls below the terrain.
    if (pos.y - this.body.getRadius() < mat.sampleHeight(pos.x, pos.z)) {
      int[][] rows = this.matrix.getMatrix();
      Vec3 axis = GameEngine.borrowVec3At(rows[0][0], rows[0][1], rows[0][2]);
      Vec3 normal = GameEngine.borrowVec3();
      mat.sampleNormal(pos.x, pos.z, normal);
      // flat holds when the orientation's first row is nearly perpendicular to the ground normal,
      // with |dot| under 300.
      int flat = Math.abs(normal.dot(axis)) < 300 ? 1 : 0;
      GameEngine.releaseVec3(normal);
      GameEngine.releaseVec3(axis);
      // Slow (squared speed under 800) and flat: the vehicle stops without counting down phase.
      if (this.velocity.lengthSquared() < 800 && flat != 0) {
        this.velocity.set(0, 0, 0);
        this.spin.set(0, 0, 0);
        this.launched = false;
      } else {
        pos.y = mat.sampleHeight(pos.x, pos.z) + this.body.getRadius();
        Vec3 surfaceNormal = GameEngine.borrowVec3();
        mat.sampleNormal(pos.x, pos.z, surfaceNormal);
        // Reflects velocity about the surface by subtracting twice its normal component, then
        // damps it with scale(3000). Each bounce counts phase down.
        surfaceNormal.scale(this.velocity.dot(surfaceNormal) << 1);
        this.velocity.subtract(surfaceNormal);
        this.velocity.scale(3000);
        this.spin.set(GameEngine.randomRange(0, 50), GameEngine.randomRange(0, 50), GameEngine.randomRange(0, 50));
        GameEngine.releaseVec3(surfaceNormal);
        this.countdown();
      }
    }
  }

  /**
   * Only a phase above 0 counts down; a starting phase of 0 is handled in checkCollision instead.
   */
  private final void countdown() {
    if (this.phase > 0) {
      --this.phase;
      if (this.phase == 0) {
        spawnEffect();
      }
    }
  }

  private void spawnEffect() {
    // Reads the model index directly, without getModelIndex's fallback, using the variant kept
    // from construction.
    int modelIdx = ResourceCache.getValue(0, modelType, app.race.Level.scene.getLevel() * 2 + variant);
    int particleType = ResourceCache.getValue(3,modelIdx, 2);
    int count = ResourceCache.getValue(3,modelIdx, 3);
    // Particles spawn only when the particle type is not -1 and the count is positive; the vehicle
    // is marked finished either way.
    if (particleType != -1 && count > 0) {ParticleEffects.explode(this.body.getPosition(), this.body.getRadius(), count, particleType);}
    this.launched = false;
    this.finished = true;
  }

  public final void render(TerrainRenderer mat) {
    if (this.finished) {return;}
    int mdlIdx=lookup(this.modelType,(mat.getLevel()*2 + this.variant));
    GameEngine.logPosition(this.body.getPosition(), this.body.getRadius());
    Vec3 v=this.body.getPosition();
    Matrix.SCRATCH.reset();
    // The mesh sits at the body position shifted by yOffset, with the orientation applied after
    // the translation.
    Matrix.SCRATCH.translate(v.x, v.y + this.yOffset, v.z);
    Matrix.SCRATCH.multiply(this.matrix);
    // The flipped flag enables SceneRenderer for this draw only.
    SceneRenderer.setEnabled(this.isFlipped());
    SceneRenderer.showMesh(mdlIdx, Matrix.SCRATCH, 0, 0);
    SceneRenderer.setEnabled(false);
  }

  public final void resetTo(TerrainRenderer view) {
    this.body.setPosition(this.initialPose);
    this.velocity.set(0, 0, 0);
    this.spin.set(0, 0, 0);
    // Rebuilding from yaw drops the tumbling applied in update; phase is then reloaded from table
    // 3.
    buildMatrix(alignToTerrain,view);
    this.launched = false;
    this.finished = false;
    this.phase = ResourceCache.getValue(3,getModelIndex(),1);
  }

  public final void setFlipped(boolean fl) { this.flippedFlag = (byte) (fl?1:0); }
  public final boolean isFlipped() { return (this.flippedFlag == 1); }
  
  public final  void setActive(boolean a) { this.running = (byte) (a?1:0); }
  
}
