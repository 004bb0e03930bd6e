/*
 * Contract shared by the game's scene objects, covering drawing against the terrain, active and
 * flipped flags, collision scoring, repositioning and death status.
 */
package actor;

import app.terrain.TerrainRenderer;
import engine.Body;
import graphics.Vec3;

public interface Actor {
    void       render(TerrainRenderer renderer);
    boolean    isActive();
    void       setActive(boolean active);
    Vec3       getBodyPos();
    void       setFlipped(boolean flipped);
    int        checkCollision(Body body);
    void       resetTo(TerrainRenderer renderer);
    void       translate(int dx, int dz);
    boolean    isDead();
}
