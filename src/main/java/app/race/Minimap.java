/*
 * Minimap draws a map that turns with the player's heading, showing the route around the player in
 * a 57 by 58 box near the bottom-left of the view. beginFrame must run first each frame: it stores
 * the Graphics, the player's anchor as centre and a rotation for the heading, draws the backdrop,
 * saves the clip and clips to the box. The other drawing methods map world points by subtracting
 * the centre, rotating and dividing by scale, and restoreClip puts the saved clip back. drawRoad
 * draws nearby node links and a blue player arrow, while drawTrail and drawMarker add lines and a
 * green cross.
 */
package app.race;

import engine.GameEngine;
import engine.ResourceCache;
import engine.Vec2;
import graphics.Vec3;

import javax.microedition.lcdui.Graphics;

public class Minimap {
    /**
     * Set by beginFrame and used by every drawing method except drawMap, which draws with its own
     * argument.
     */
    private Graphics graphics;
    private Vec2 center;
    /**
     * Rotation filled by fillRotation for the current heading and applied by rotateVec2 to every
     * projected point.
     */
    private int[] mapScratch;
    /**
     * 57 * 58 = 3306 pixels, all holding one ARGB value, drawn with alpha processing as the
     * backdrop.
     */
    private int[] mapPixels;
    private int centerX;
    private int centerY;
    /**
     * Clip saved before the minimap narrows it, which restoreClip puts back.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipW;
    private int savedClipH;
    /**
     * World units per pixel; beginFrame resets it to 1500.
     */
    private int scale = 0;
    private int topY = 0;

    public Minimap() {
        this.center = new Vec2();
        this.mapScratch = new int[4];
        // Sits 68 pixels above viewBottom.
        this.topY = (GameEngine.viewBottom - 90) + 22;
        this.mapPixels = new int[3306];
        for (int i = 0; i < this.mapPixels.length; i++) {
            this.mapPixels[i] = 1342177279;
        }
        this.scale = 1500;
    }

    /**
     * Draws the backdrop and the player arrow at (x, y) with the Graphics passed in. Only centerY
     * is recomputed, so centerX still comes from the last beginFrame. The arrow is five rows, a
     * single pixel on top widening to three and then five pixels.
     */
    public void drawMap(Graphics g, int x, int y) {
        this.centerY = (y + y + 58) >> 1;
        this.savedClipX = g.getClipX();
        this.savedClipY = g.getClipY();
        this.savedClipW = g.getClipWidth();
        this.savedClipH = g.getClipHeight();
        // A scan length of 57 equals the width, so the 3306-int array is read row by row.
        g.drawRGB(this.mapPixels, 0, 57, x, y, 57, 58, true);
        g.setColor(0, 0, 255);
        g.drawLine(this.centerX, this.centerY - 1, this.centerX, this.centerY - 1);
        g.drawLine(this.centerX - 1, this.centerY, this.centerX + 1, this.centerY);
        g.drawLine(this.centerX - 1, this.centerY + 1, this.centerX + 1, this.centerY + 1);
        g.drawLine(this.centerX - 2, this.centerY + 2, this.centerX + 2, this.centerY + 2);
        g.drawLine(this.centerX - 2, this.centerY + 3, this.centerX + 2, this.centerY + 3);
    }

    public void beginFrame(Graphics graphics, engine.Car player) {
        this.graphics = graphics;
        int x = 6 - 1;
        int y = this.topY;
        // The rotation uses heading + 1024, so world points turn with the car.
        int heading = player.getCarBody().getHeading() + 1024;
        GameEngine.fillRotation(this.mapScratch, heading);
        this.center.set(player.getCarBody().getAnchor().x, player.getCarBody().getAnchor().z);
        // Box centre: (x + x + 57) >> 1 = x + 28, so x = 5 gives 33; centerY likewise is y + 29.
        this.centerX = (x + x + 57) >> 1;
        this.centerY = (y + y + 58) >> 1;
        GameEngine.drawImageAt(ResourceCache.getImage(28), this.centerX, this.centerY, 3);
        this.savedClipX = graphics.getClipX();
        this.savedClipY = graphics.getClipY();
        this.savedClipW = graphics.getClipWidth();
        this.savedClipH = graphics.getClipHeight();
        graphics.drawRGB(this.mapPixels, 0, 57, x, y, 57, 58, true);
        // 71 - 14 = 57 and 68 - 10 = 58, so later lines are clipped to the backdrop box.
        graphics.setClip(x, y, 71 - 14, 68 - 10);
        this.graphics.setColor(225 + 30, 217 + 38, 179 + 76);
        this.scale = 1500;
    }

    public void restoreClip() {
        // Restores whichever clip was saved last, by beginFrame or by drawMap.
        this.graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipW, this.savedClipH);
    }

    private void drawSegment(Car source, Car target, int color, boolean followTarget, boolean hideLinks, boolean linkVisible) {
        // Both nodes are made relative to the player and rotated before projection; the pooled
        // vectors go back in reverse order of borrowing.
        Vec2 from = GameEngine.borrowVec2();
        Vec2 to = GameEngine.borrowVec2();
        from.set(source.getPosition());
        from.subtract(this.center);
        GameEngine.rotateVec2(this.mapScratch, from);
        to.set(target.getPosition());
        to.subtract(this.center);
        GameEngine.rotateVec2(this.mapScratch, to);
        // A connecting line is drawn only when hideLinks is false and linkVisible is true. At scale
        // 1500, one pixel covers 1500 world units.
        if (!hideLinks && linkVisible) {
            this.graphics.setColor(220 + 35, 210 + 45, 240 + 15);
            drawLineClipped((from.x / this.scale) + this.centerX, (from.y / this.scale) + this.centerY, (to.x / this.scale) + this.centerX, (to.y / this.scale) + this.centerY);
        }
        if (target.isPlayer()) {
            // Cross bar through the target point, perpendicular to the segment, in 20.12 fixed point.
            this.graphics.setColor(140 + 115, 162 + 93, 197 + 58);
            Vec2 perp = GameEngine.copyVec2(to);
            perp.subtract(from);
            perp.normalize();
            perp.perpendicular();
            drawLineClipped((((to.x << 12) / this.scale) + (this.centerX << 12) - ((perp.x << 12) / (this.scale / 2))) >> 12, (((to.y << 12) / this.scale) + (this.centerY << 12) - ((perp.y << 12) / (this.scale / 2))) >> 12, (((to.x << 12) / this.scale) + (this.centerX << 12) + ((perp.x << 12) / (this.scale / 2))) >> 12, (((to.y << 12) / this.scale) + (this.centerY << 12) + ((perp.y << 12) / (this.scale / 2))) >> 12);
            GameEngine.releaseVec2(perp);
        }
        GameEngine.releaseVec2(to);
        GameEngine.releaseVec2(from);
    }

    public void drawTrail(Vec2 from, Vec2 to) {
        // Projects as drawSegment does, but moves both rotated points down by topY before dividing
        // by scale, so on screen the shift is topY/scale pixels.
        Vec2 a = GameEngine.borrowVec2();
        Vec2 b = GameEngine.borrowVec2();
        a.set(from);
        a.subtract(this.center);
        GameEngine.rotateVec2(this.mapScratch, a);
        b.set(to);
        b.subtract(this.center);
        GameEngine.rotateVec2(this.mapScratch, b);
        a.translate(0, this.topY);
        b.translate(0, this.topY);
        this.graphics.setColor(255, 220 + 35, 210 + 45);
        drawLineClipped((a.x / this.scale) + this.centerX, (a.y / this.scale) + this.centerY, (b.x / this.scale) + this.centerX, (b.y / this.scale) + this.centerY);
        GameEngine.releaseVec2(b);
        GameEngine.releaseVec2(a);
    }

    private void drawLineClipped(int x1, int y1, int x2, int y2) {
        // Rejects the whole line when any coordinate is at or beyond -200 or 500 instead of
        // clipping it, so a segment with one far endpoint vanishes; lines inside those bounds are
        // still cut by the Graphics clip.
        if (x1 <= -200 || x1 >= 500 || x2 <= -200 || x2 >= 500 || y1 <= -200 || y1 >= 500 || y2 <= -200 || y2 >= 500) {
            return;
        }
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawMarker(Vec3 worldPos) {
        Vec2 pos = GameEngine.borrowVec2();
        pos.set(worldPos.x, worldPos.z);
        pos.subtract(this.center);
        GameEngine.rotateVec2(this.mapScratch, pos);
        // The topY shift is applied in world units, before scaling, as in drawTrail.
        pos.translate(0, this.topY);
        this.graphics.setColor(0, 177 + 78, 0);
        int sx = (pos.x / this.scale) + this.centerX;
        int sy = (pos.y / this.scale) + this.centerY;
        // The cross is a 2 by 2 block covering sx-1..sx and sy-1..sy, plus the pixel at sy+1 under
        // sx and a bar from sx-1 to sx+1 on row sy.
        this.graphics.fillRect(sx - (2 - 1), sy - (40 - 39), 2, 1 + (2 - 1));
        this.graphics.drawLine(sx, sy - (9 - 8), sx, sy - (9 - 8));
        this.graphics.drawLine(sx, (9 - 8) + sy, sx, sy + (9 - 8));
        this.graphics.drawLine(sx - (2 - 1), sy, sx + (10 - 9), sy);
        GameEngine.releaseVec2(pos);
    }

    public void drawRoad(RaceCourse route, Car current, boolean hideLinks) {
        // Draws up to 20 links starting at indices currentIndex-10 through currentIndex+9. A
        // looped route (lap limit above 0) wraps indices, so currentIndex 3 starts at -7;
        // otherwise the start is clamped to 0 and drawing stops at the first missing node.
        int looped = route.getLapLimit() > 0 ? 1 : 0;
        int currentIndex = route.indexOf(current);
        int first = looped != 0 ? currentIndex - 10 : Math.max(0, currentIndex - 10);
        int last = currentIndex + 10;
        for (int index = first; index < last; index++) {
            Car from = looped != 0 ? route.nodeWrapped(index) : route.getNodeOrNull(index);
            Car to = looped != 0 ? route.nodeWrapped(index + 1) : route.getNodeOrNull(index + 1);
            if (from == null || to == null) {
                break;
            }
            boolean linkVisible = true;
            // On an unlooped route the first link of the window is not drawn.
            if (index == first && route.getLapLimit() == 0) {
                linkVisible = false;
            }
            // Colour code: 0 behind the current node, 1 for the current link, 2 ahead.
            int color = 0;
            if (index == currentIndex) {
                color = 1;
            } else if (index > currentIndex) {
                color = 2;
            }
            // followTarget is true only on an unlooped route, for the window's last link or when
            // the link after this one has no end node.
            drawSegment(from, to, color, looped != 0 ? false : index == last - 1 || route.getNodeOrNull(index + 2) == null, hideLinks, linkVisible);
        }
        // The player arrow is drawn last, so it sits above the route lines.
        this.graphics.setColor(0, 0, 255);
        this.graphics.fillRect(this.centerX - 1, this.centerY - 1, 2, 2);
        this.graphics.drawLine(this.centerX, this.centerY - 1, this.centerX, this.centerY - 1);
        this.graphics.drawLine(this.centerX - 1, this.centerY, this.centerX + 1, this.centerY);
        this.graphics.drawLine(this.centerX - 1, this.centerY + 1, this.centerX + 1, this.centerY + 1);
        this.graphics.drawLine(this.centerX - 2, this.centerY + 2, this.centerX + 2, this.centerY + 2);
        this.graphics.drawLine(this.centerX - 2, this.centerY + 3, this.centerX + 2, this.centerY + 3);
    }
}
