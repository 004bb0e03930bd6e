/*
 * Static pillar actor built on Body2. Level sets its size, yaw, mode and positions. render draws a
 * mesh from ResourceCache table 5, chosen by mode and terrain level and scaled by width and
 * height, and checkCollision reports hits as flag 4. Its active and visible flags are bytes that
 * Level sets and clears each frame.
 */
package actor;

import engine.Body;
import engine.Body2;
import engine.ResourceCache;
import app.terrain.TerrainRenderer;
import graphics.Matrix;
import graphics.SceneRenderer;
import graphics.Vec3;

public class Obstacle extends Body2 implements Actor {
  private byte active;
  private byte visible;
  
  /**
   * Looks up the mesh in ResourceCache table 5, with mode as the first index and terrain level as
   * the second.
   */
  public static int meshIndex(int i, int j){ return ResourceCache.getShort(5, i,j);  }
  
  public static void preloadTable(){
    short[] keys = ResourceCache.getShortArray(5);
    for (int k=0;k<keys.length; ++k) {ResourceCache.getModel(keys[k]);}
  }

  private short yaw, width, height;


  private byte mode = 0;
  public byte gridX, gridZ;

  
  /**
   * Only 0 and 1 are accepted; any other value leaves the mode unchanged.
   */
  public final void setMode(int mode) {
    if (mode < 0 || mode >= 2) {
      return;
    }
    this.mode = (byte) mode;
  }

  /**
   * Stores the body 256 units below the given height.
   */
  public void setPositionXYZ(int i, int j, int k) {
    super.setPositionXYZ(i,j-256,k);
  }

  /**
   * Grid coordinates are cast to byte, so values above 127 read back negative.
   */
  public final void setPosition(int gx, int gz) { this.gridX=(byte)gx; this.gridZ=(byte)gz; }

  public final void setWidth(short w) { this.width= w; }

  public final int getWidth() { return this.width; }

  public final void setHeight(short h) { this.height= h; }

  public final int getHeight() { return this.height; }

  public final void setYaw(short d) { this.yaw= d; }

  public final int getYaw() { return this.yaw; }

  public final void setActive(boolean a) { this.active = (byte) (a?1:0); }
  
  public final boolean isActive() { return (this.active==1); }

  public final void setFlipped(boolean fl) { this.visible =(byte)(fl?1:0); }

  public final boolean isVisible() { return (this.visible==1); }
  
  private static final Matrix tempMatrix = new Matrix();

  public final void render(TerrainRenderer mat) {
    Vec3 v = this.position;
    tempMatrix.reset();
    tempMatrix.translate(v.x, v.y, v.z);
    tempMatrix.rotate(0, this.getYaw(), 0);
    // Width scales both x and z, and height scales y.
    tempMatrix.scale(this.getWidth(), this.getHeight(), this.getWidth());  
    // The visible flag enables SceneRenderer for this draw only; it is switched off right after.
    SceneRenderer.setEnabled(this.isVisible());
    SceneRenderer.showMesh(meshIndex(this.mode, mat.getLevel()), tempMatrix, 0, 1);
    SceneRenderer.setEnabled(false);
  }


  public final int checkCollision(Body other) {
    boolean hit =other.collideShape(this);
    // A hit returns flag 4 and calls scaleHitImpact(204). A miss returns 0 without touching it.
    int result = hit ? 4 : 0;
    if (result == 0) {return (0);}
    Body.scaleHitImpact(204);
    return (result);
  }

  public final boolean isDead() { return (true); }

  public final void resetTo(TerrainRenderer v) { this.resetPosition();  }
}
