/*
 * Holds the actors of one race level and drives their per-frame visibility work. A level comes
 * either from a binary resource through load, or from init, which scatters ten seeded pillars. The
 * resource is read as blocks: a type byte, a short count and that many 9-byte records, which fill
 * the pillar, fence and vehicle arrays. Every actor also goes into the shared objects array, which
 * checkVisible, processObjects, moveAll and resetAll walk. Each frame checkVisible must run before
 * processObjects: it renders far visible actors at once and flags near ones active, and
 * processObjects draws those and clears the flags.
 */
package actor;

import engine.CarController;
import engine.GameEngine;
import app.terrain.TerrainRenderer;
import graphics.Vec3;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class Level  {
  
  /**
   * Record types listed here are skipped by load. It is static and so shared by all levels;
   * initTypes fills it with 3, 4 and 2 and sets the other seven slots to -1, so a type byte read
   * as -1 is skipped too.
   */
  static public int[] typeMap= new int[10];
  private Obstacle[] pillars;
  private int pillarCount;
  private SpriteActor[] fences;
  private int fenceCount;
  private Vehicle[] vehicles;
  private int vehicleCount;
  private Actor[] objects;
  private int objectCount;
  /**
   * Set only by init. When true, updateObjects wraps each actor's x and z around the camera; load
   * clears it, so file-loaded positions are used as stored.
   */
  private boolean loaded;
  private TerrainRenderer terrain;
  /**
   * Number of filled slots in nearest and nearestDist. It is reset to 0 at the start of each
   * updateObjects pass and never grows past 16.
   */
  private int tracked;
  Actor[] nearest;
  long[] nearestDist;
  /**
   * Static scratch holding the current block's type in slot 0 and its record count in slot 1; the
   * loaders receive it as bt.
   */
  private static int[] readBuffer = new int[2];
  private static int loadCount=0;
  /**
   * Half of the terrain's scaled size, written by each updateObjects pass and read by isInRange,
   * which therefore wraps with the value from the latest pass.
   */
  public static  int halfRange;


  /**
   * Clears the four object arrays through GameEngine.clearArray, then requests a garbage
   * collection.
   */
  public void dispose() {  // frees the object arrays
    GameEngine.clearArray(this.pillars);
    GameEngine.clearArray(this.fences);
    GameEngine.clearArray(this.objects);
    GameEngine.clearArray(this.vehicles);
    System.gc();
  }
  
  /**
   * Maps a record type to an array capacity: pillars 300, fences 200, vehicles 80, or 20 for type
   * 8. Any other type gives -1.
   */
  private static int capacityFor(int recordType) {
    int capacity=-1;
    switch (recordType) {
      case 0:{capacity=300; break;}
      case 1:
      case 9:{capacity=200; break;}
      case 6:
      case 7:{capacity=80; break;}
      case 8:{capacity=20; break;}
      
    }
    return capacity;
  }

  /**
   * Reads the block's record count as a signed short. A read failure is logged and yields -1, so
   * no record loop runs for that block.
   */
  private int readCount(DataInputStream dIn, int recordType) {
    capacityFor(recordType);

    short x=-1;
    try {x=dIn.readShort();} catch (Exception e) {GameEngine.logError("E>verifyType()" + e.getMessage());}
    return x;
  }
  
  /**
   * Resets the object, tracked and vehicle counts but not pillarCount or fenceCount, which the
   * pillar and fence loaders set from their own block counts.
   */
  public void load(String path,TerrainRenderer view) {
    initTypes();
    this.terrain = view;
    this.objectCount    = 0;
    this.tracked     = 0;
    this.vehicleCount   = 0;
    this.loaded     = false;
    DataInputStream dIn = null;
    try {
     dIn=new DataInputStream(this.getClass().getResourceAsStream(path));
      // A block whose type is in typeMap has all its records consumed unread, so that the next
      // read lands on the following type byte.
      while (dIn.available() > 0) {
        readBuffer[0]=dIn.readByte();
        readBuffer[1] = readCount(dIn,readBuffer[0]);
        if (isType(readBuffer[0])){
        skipRecords(dIn,readBuffer[1]);
        continue;}
        // Type 0 goes to pillars, types 1 and 9 to fences, and types 6 to 8 to vehicles. The
        // vehicle loader appends, while the pillar and fence loaders store from index 0.
        switch (readBuffer[0]) {
          case 0:{loadPillars(dIn,view,readBuffer);break;}
          case 1:
          case 9: {loadFences(dIn,view,readBuffer); break;}
          case 6:
          case 7:
          case 8:{ loadVehicles(dIn,view,readBuffer); break;}
        }
      }
    } catch (Exception e) {e.printStackTrace();}
    finally { try { dIn.close(); } catch (Exception e) {} }
    System.gc();
  }
  
  /**
   * Appends to the 400-slot objects array. A 401st actor throws ArrayIndexOutOfBoundsException;
   * the calling loader's catch prints it and ends that block early.
   */
  private void addObject(Actor o) {
    if (objectCount==79) {
      int i = 1;
      i++;
    }

    objects[objectCount++]=o;

  }
  /**
   * Consumes one 9-byte record (a byte and two ints); read errors are swallowed.
   */
  private void skipRecord(DataInputStream dataInputStream) {
    try {
      dataInputStream.read();
      dataInputStream.readInt();
      dataInputStream.readInt();
    }
    catch (IOException iOException) {}
  }
  /**
   * Keeps at most 15 pillars, thinning the records evenly with a 12-bit fixed-point accumulator.
   */
  public void loadPillars(DataInputStream dIn, TerrainRenderer view, int[] bt) {
    try {
      int maxCount=15,c=0;
      pillarCount = bt[1];
      int step=0;
      if (pillarCount>maxCount){//lighten pillars
        // step is the share to drop, in 1/4096 units. For 30 records it is (15<<12)/30 = 2048, so
        // the records at indices 0, 1, 3, 5 and so on up to 27 are kept. Once 15 are kept, the
        // rest are skipped.
        step = ((pillarCount-maxCount) << 12) / pillarCount;
        pillarCount =maxCount;
      }
      int mask  = view.getSize() - 1;
      // The fixed seed makes pillar shapes and modes repeat on every load of the same file.
      Random rnd = new Random(109L);
      int acc=0;
      for (int i = 0 ; i < bt[1]; ++i) {
        if (acc>=(1<<12)|| c>=pillarCount ) {
          acc-=(1<<12);
          skipRecord(dIn);
        }else{
        // Kept pillars are stored at the record index i, not at c, so pillars holds null gaps
        // where records were skipped.
        this.pillars[i] = Level.randomPillar(rnd);
        int mode=GameEngine.randomBounded(rnd, 2);
        this.pillars[i].setMode(mode);
        this.addObject(this.pillars[i]);
        dIn.read();
        int dx  = dIn.readInt();
        int dz  = dIn.readInt();
        // Grid coordinates are masked with size - 1. The world position below instead shifts the
        // unmasked values left by 11, one grid cell being 2048 units.
        this.pillars[i].setPosition(dx & mask, dz & mask);
        dx <<= 11;
        dz <<= 11;
        int h = view.sampleHeight(dx, dz);
        this.pillars[i].setPositionXYZ(dx, h, dz);
        c++;}
        acc += step;
      }
    } catch (Exception e) { e.printStackTrace(); }
  }
  /**
   * Appends after the vehicles already loaded, so the three vehicle types share one array. Types
   * 6, 7 and 8 become model codes 0, 1 and 2; each vehicle gets yaw randomRange(0,4096) and is
   * aligned to the terrain.
   */
  public void loadVehicles(DataInputStream dIn, TerrainRenderer view, int[] bt) {
    int modelCode = 6;
    try {
      int recordType=bt[0];
      int recordCount=bt[1];
      int end=vehicleCount+recordCount;
      for (int i=vehicleCount; i<end;i++) {
       
        dIn.read();
        int dx = dIn.readInt() << 11;
        int dz = dIn.readInt() << 11;
        switch (recordType){
          case 6:{modelCode=0;break;}
          case 7:{modelCode=1;break;} 
          case 8:{modelCode=2;break;}
                default:{GameEngine.logError("E>Unknown dynamic type");}
          }
        this.vehicles[i]=new Vehicle(dx, dz,modelCode,GameEngine.randomRange(0,4096),true,view);
        addObject(this.vehicles[i]);
      }
      vehicleCount=end;
    } catch (Exception e) { e.printStackTrace();}
  }

  private void initTypes() {

    for (int i=0;i<typeMap.length;i++){ typeMap[i]=-1;}
    typeMap[0]=3;
    typeMap[1]=4;
    typeMap[2]=2;

  }
  public boolean isType(int type) {
    for (int i=0;i<typeMap.length;i++){
     if (typeMap[i]==type){ return true;}
    }
    return false;
  }

  public void skipRecords(DataInputStream dIn, int numRecords){
    for (int i = 0 ; i < numRecords; ++i) {
      skipRecord(dIn);
    }
  }
  /**
   * Fills fences from index 0 for each fence block, so a later type 1 or 9 block overwrites
   * earlier entries in fences while all entries stay in objects. fenceCount ends as the last
   * block's count.
   */
  public void loadFences(DataInputStream dIn, TerrainRenderer view, int[] bt) {
    int replIdx=0;
    try {
      int recordType = bt[0];
      this.fenceCount = bt[1];
      int z0, x0;
       for (int i = 0 ; i < this.fenceCount; ++i) {
         replIdx=i;
         byte val=(byte)dIn.read();
         // The record's first byte and whether the block type is 9 go to the SpriteActor
         // constructor.
         this.fences[i] = new SpriteActor(val,recordType==9);
         this.addObject(this.fences[i]);
         x0 = dIn.readInt();
         z0 = dIn.readInt();
         x0 <<= 11;
         z0 <<= 11;
         int y0 = view.sampleHeight(x0, z0);
         SpriteActor.terrain = view;
         this.fences[i].setPosition(x0, y0, z0);
         this.fences[i].applyOrientation();

       
      }
    }
    catch (Exception e) {
    	// replIdx is the record being read when the failure happened.
    	System.out.println("ERROR loading fences: "+replIdx+"/"+fenceCount);
      e.printStackTrace();
    }
  }
  private static Obstacle randomPillar(Random rnd) {
    // n3 is the yaw. For example, n1=1024 and n2=0 give width and height 5120, a collision
    // height of 5120*2800>>12 = 3500 and a collision radius of 640.
    int n1 = GameEngine.randomBounded(rnd, 0x800);
    int n2 = GameEngine.randomBounded(rnd, 4096) - 2048;
    int n3 = GameEngine.randomBounded(rnd, 3072);
    Obstacle p = new Obstacle();
    p.setYaw((short)n3);
    p.setWidth((short)(4096 + n1));
    p.setHeight((short)(4096 + n1 + n2));
    p.setLevel(2800 * p.getHeight() >> 12);
    p.setScale(512 * p.getWidth() >> 12);
    return p;
  }

  /**
   * These sizes fix the limits: 300 pillars, 200 fences, 400 objects of all kinds, 80 vehicles and
   * 16 nearest slots.
   */
  public Level() {
    this.pillars  = new Obstacle[300];
    this.fences = new SpriteActor[200];
    this.objects  = new Actor[400];
    this.vehicles = new Vehicle[80];
    this.nearest    = new Actor[16];
    this.nearestDist= new long [16];
  }

  /**
   * Places ten pillars from a Random seeded with i, so the same seed gives the same layout.
   */
  private void generate(int i) {
    this.pillarCount = 10;
    Random rnd = new Random(i);
    int span = this.terrain.getSize();
    for (int i0=0;i0 < this.pillarCount; ++i0) {
      pillars[i0] = Level.randomPillar(rnd);
      int dx,dz;
      // Rerolls the cell while any object's position, shifted right by 11, matches it. The new
      // pillar is added only after its cell is chosen, so it is never tested against itself.
      do{
        dx = GameEngine.randomBounded(rnd, span);
        dz = GameEngine.randomBounded(rnd, span);
      } while (this.hasObjectAt(dx, dz));
      this.addObject(this.pillars[i0]);
      int mode=GameEngine.randomBounded(rnd, 2);
      pillars[i0].setMode(mode);
      this.pillars[i0].setPosition(dx, dz);
      dx <<= 11;
      dz <<= 11;
      int h = this.terrain.sampleHeight(dx, dz);
      this.pillars[i0].setPositionXYZ(dx, h, dz);
    }
  }

  /**
   * Sets loaded, which turns on wrapping in updateObjects. terrain is assigned before generate
   * because generate reads its size and heights.
   */
  public void init(TerrainRenderer view, int i) {
    this.terrain = view;
    this.objectCount    = 0;
    this.pillarCount    = 0;
    this.vehicleCount   = 0;
    this.fenceCount = 0;
    this.tracked    = 0;
    this.loaded     = true;
    this.generate(i);
  }

  /**
   * Fills 16 slots, then overwrites the slot with the largest stored distance (the first one on
   * ties) when the new distance is smaller.
   */
  private void keepNearest(Actor o, long dist) {
    if (this.tracked < 16) {
      this.nearest[this.tracked] = o;
      this.nearestDist[this.tracked] = dist;
      ++this.tracked;
    } else {
      long maxDist = 0L;
      int maxIdx = 0;
      for (int i = 0;i < 16; ++i) {
        if (this.nearestDist[i] <= maxDist) continue;
        maxDist = this.nearestDist[i];
        maxIdx = i;
      }
      if (dist < maxDist) {
        this.nearestDist[maxIdx] = dist;
        this.nearest[maxIdx] = o;
      }
    }
  }

  final public void updateVehicles(int dt) {
    // Walks every slot of vehicles rather than vehicleCount, skipping null ones.
    for (int i=0; i<vehicles.length; ++i) {
      if (this.vehicles[i] == null) continue;
      this.vehicles[i].update(dt, this.terrain);
    }
  }

  final public void checkVisible(CarController cam, int dx, int dz, long threshold) {
    this.updateObjects(cam, dx, dz, threshold, objects, objectCount);
  }
  public void updateObjects(CarController cam, int dx, int dz, long threshold, Actor[] oArr, int nObjects) {
    this.tracked = 0;
    int half = this.terrain.getScaledSize() >> 1;
    // Publishes the half width for later isInRange calls.
    halfRange = half;
    for (int i = 0 ; i < nObjects; ++i) {
      Actor o = oArr[i];
      Vec3 pos = o.getBodyPos();
      Vec3 center = cam.getPosition();
      Vec3 focus = cam.getViewDirection();
      if (this.loaded) {
        // The wrapped values are written back into the actor's own position, within center - half
        // to center + half - 1 on each axis.
        pos.x=GameEngine.wrapRange(pos.x, center.x - half, center.x + half - 1);
        pos.z=GameEngine.wrapRange(pos.z, center.z - half, center.z + half - 1);
      }
      int isForward = 0;
      int offX= pos.x - dx;
      int offZ= pos.z - dz;
      // The squared distance is computed in long so that large offsets cannot overflow. The
      // cut-off 708837376 is 26624 squared.
      long distSq = (long)offX * (long)offX + (long)offZ * (long)offZ;
      if (distSq < 708837376L) {
        Vec3 toObject = GameEngine.copyVec3(pos);
        toObject.subtract(center);
        // A cheap sign test comes first. Then the normalized direction must have a dot product
        // with the view direction above CarController.scale, which keeps only directions close to
        // where the camera looks.
        isForward = toObject.dot(focus) > 0 ? 1 : 0;
        if (isForward != 0) {
          toObject.normalize();
          isForward = toObject.dot(focus) > CarController.scale ? 1 : 0;
        }
        GameEngine.releaseVec3(toObject);
      }
      if (isForward != 0) {
        // Obstacle.isDead always returns true and Vehicle.isDead false, so among these two types
        // only obstacles enter the nearest list.
        if (o.isDead()) {
          this.keepNearest(o, distSq);
        }
        // 268435456 is 16384 squared. Example: with threshold 0, an actor 20000 units away
        // (squared 400000000) exceeds it by 131564544 and renders now. Closer actors are flagged
        // for processObjects instead.
        if (distSq - 268435456L > threshold) {
          o.render(this.terrain);
        } else {
          o.setActive(true);
        }
      }
      // The flag is cleared after any immediate render in this pass, so drawDeferred later sees it
      // false.
      o.setFlipped(false);
    }
  }

  /**
   * Applies the same distance and view test to a single point. With append set, it wraps v in
   * place using halfRange, so an updateObjects pass must already have run.
   */
  final public static boolean isInRange(CarController cam, int dx, int dz, long threshold, Vec3 v, boolean append) {
    if (append) {
      Vec3 center = cam.getPosition();
      v.x=GameEngine.wrapRange(v.x, center.x - halfRange, center.x + halfRange - 1);
      v.z=GameEngine.wrapRange(v.z, center.z - halfRange, center.z + halfRange - 1);
    }
    int offX=v.x-dx;
    int offZ =v.z-dz;
    boolean retVal = (long)offX*offX + (long)offZ*offZ < 708837376L;
    if (retVal) {
      Vec3 toPoint = GameEngine.copyVec3(v);
      toPoint.subtract(cam.getPosition());
      retVal = toPoint.dot(cam.getViewDirection()) > 0;
      if (retVal) {
        toPoint.normalize();
        retVal = toPoint.dot(cam.getViewDirection()) > CarController.scale;
      }
      GameEngine.releaseVec3(toPoint);
    }
    return retVal;
  }
  final public void processObjects() { drawDeferred(objects, this.objectCount); }

  /**
   * Draws the actors that updateObjects flagged and then clears every flag, so each flag lasts one
   * frame.
   */
  final private void drawDeferred(Actor[] oArr, int n) {
    for (int i = 0; i < n; ++i) {
      Actor o = oArr[i];
      if (o.isActive()) {
        o.render(this.terrain);
      }
      o.setActive(false);
    }
  }

  final public int getObjectCount() { return (this.objectCount); }
  final public Actor getObject(int i) { return (this.objects[i]); }

  /**
   * Compares grid cells by shifting x and z right by 11; null entries are skipped.
   */
  final private boolean hasObjectAt(int gx, int gz) {
    for (int i = 0 ; i < this.objectCount; ++i) {
      if (this.objects[i]==null||this.objects[i].getBodyPos().x >> 11 != gx || this.objects[i].getBodyPos().z >> 11 != gz) continue;
      return true;
    }
    return false;
  }

  /**
   * Shifts every object's position by (cx, z) through its translate.
   */
  final public void moveAll(int cx, int z) {
    int i = 0;
    int n=this.objectCount;
    for (i=0;i < n; ++i) {
      objects[i].translate(cx, z);
    }
  }
  /**
   * Returns every object to its start state through resetTo.
   */
  final public void resetAll() {
    for (int i=0;i < this.objectCount; ++i) {objects[i].resetTo(this.terrain);}
  }
  final public Vehicle[] getVehicles() { return (this.vehicles); }
}
