package engine;

import app.race.KeyInput;
import app.race.Minimap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the game HUD: gauges, lap counters, position, timer and icons.
 */
public class HudRenderer {

    /** First-created instance. */
    public static HudRenderer instance;

    private int fuel;
    public Minimap minimap;
    private int offsetX = 0;

    private boolean dirty;

    private int leftIconId;
    private int rightIconId;
    private Graphics graphics;
    private int fillPercent;
    private int needlePosition = 0;

    /**
     * Creates a new HUD renderer.
     * Sets the static {@link #instance} if not already assigned.
     */
    public HudRenderer() {
        if (instance == null) instance = this;
        this.minimap = new Minimap();
        this.fuel = 0;
        // The fuel field is 0 here, so the fill bar starts empty.
        this.fillPercent = computeTarget();
        this.dirty = false;
    }

    /** Sets the dirty flag. */
    public void markDirty() { dirty = true; }

    /** Sets the value the fill bar animates towards. */
    public void setFuel(int f) { fuel = f; }

    /** Does nothing. */
    public void update(int frameTime, KeyInput keys) {}

    /**
     * Renders the full HUD for the current frame.
     */
    public void render(Graphics g, boolean drawIcons, int speed, int needleValue, int needleMax, long timeMs, boolean isAutoThrottle, int currentLap, int totalLaps, int position, int racerCount, boolean wasHit, boolean isStopped, boolean isBoosting) {
        // Re-read every frame; drawBackground, drawFillBar and drawNeedle draw through this field.
        this.graphics = GameEngine.getGraphics();
        // The fill bar and arc go first so the gauge image drawn next lies on top of them.
        drawBackground(false);
        drawGauge(speed, needleValue, needleMax, wasHit, isStopped, isBoosting);
        drawLaps(currentLap, totalLaps);
        drawTime((int) timeMs);
        if (drawIcons) drawIcons();
        drawPosition(position, racerCount);
    }

    /** Resets the fill percent to zero. */
    public void resetFill() { fillPercent = 0; }

    /**
     * Draws the gauge image with needle and digital readout.
     */
    private void drawGauge(int speed, int needleValue, int needleMax, boolean wasHit, boolean isStopped, boolean isBoosting) {
        int base = GameEngine.viewBottom - 66 + 22;
        GameEngine.drawImageAt(ResourceCache.getImage(8), GameEngine.getScreenWidth() - 47, base, 3);
        drawNeedle(needleValue, needleMax, wasHit, isStopped, isBoosting);
        drawDigits(speed);
    }

    /**
     * Draws the gauge background: fill bar and covering arc.
     *
     * @param clip whether to apply a clipping rectangle based on fill level
     */
    private void drawBackground(boolean clip) {
        drawFillBar(clip);
        if (!clip) {
            graphics.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
            GameEngine.getGraphics().setColor(-10263709);
            int base = GameEngine.viewBottom - 104 + 22;
            // The arc covers the unfilled share of 233 degrees. At fillPercent 50 it is 233 - 116
            // = 117; at 100 it is 0 and nothing is drawn.
            int maxArc = 233 - fillPercent * 233 / 100;
            if (maxArc > 0) {
                GameEngine.getGraphics().fillArc(GameEngine.getScreenWidth() - 89, base, 82, 82, -3, maxArc);
            }
        }
    }

    /**
     * Draws a three-digit readout.
     */
    private void drawDigits(int speed) {
        int width = ResourceCache.getImage(27).getWidth() + 1;
        int base = GameEngine.viewBottom - 49 + 22;
        int left = GameEngine.getScreenWidth() - offsetX - 48;
        // Splits speed into hundreds, tens and units, each a frame of the 10-frame strip in image
        // 27. For example, 347 draws 3, 4, 7.
        int digits = speed / 100;
        GameEngine.drawImageRegion(ResourceCache.getImage(27), left, base, 0, digits, 10);
        int rest = speed - digits * 100;
        GameEngine.drawImageRegion(ResourceCache.getImage(27), left + width, base, 0, rest / 10, 10);
        rest = rest - rest / 10 * 10;
        GameEngine.drawImageRegion(ResourceCache.getImage(27), left + (width << 1), base, 0, rest, 10);
    }

    /**
     * Computes the target needle position, with random jitter near the maximum.
     */
    private int computeNeedleTarget(int needleValue, int needleMax, boolean wasHit, boolean isStopped, boolean isBoosting) {
        int f = needleValue < 0 ? -needleValue : needleValue;
        f = Math.min(f, needleMax);
        // The wrap length is needleMax/3 + 1. With needleMax 300, f = 50 gives 50 * 3 * 3276 >> 12 =
        // 119, about 2.4 times f.
        int t = f % (needleMax / 3 + 1);
        t *= 3;
        t *= 3276;
        t >>= 12;
        // The target is never below 1 before the overrides below.
        if (t == 0) {
            t = 1;
        }
        if (f > needleMax / 3) {
            // Above a third, the wrapped part is halved and added to needleMax/3. With needleMax 300
            // and f = 150: 49 -> 117, so t = 100 + 58 = 158.
            t = needleMax / 3 + t / 2;
        }
        t = wasHit || isBoosting ? needleMax : t;
        // Checked after the first flag, so this flag wins and pins the target at 25.
        t = isStopped ? 25 : t;
        // Within 50 of needleMax the target jitters by up to 30 either way.
        if (f >= needleMax - 50) {
            t = GameEngine.randomRange(t - 30, t + 30);
        } else {
            t = GameEngine.randomRange(t - 0, t + 0);
        }
        return t;
    }

    /**
     * Animates and draws the gauge needle.
     */
    private void drawNeedle(int needleValue, int needleMax, boolean wasHit, boolean isStopped, boolean isBoosting) {
        int target = computeNeedleTarget(needleValue, needleMax, wasHit, isStopped, isBoosting);
        // The needle moves at most 50 units per frame towards its target, so jitter shows as
        // shaking rather than jumps.
        if (needlePosition > target) {
            needlePosition = Math.max(needlePosition - 50, target);
        } else if (needlePosition < target) {
            needlePosition = Math.min(needlePosition + 50, target);
        }
        // The angle runs from 1592 at needlePosition 0 to 1592 + 2504 = 4096 at needlePosition ==
        // needleMax. needleMax must be nonzero.
        int t = 1592 + needlePosition * 2504 / needleMax;
        int x0 = GameEngine.cos(t);
        int y0 = GameEngine.sin(t);
        int x = GameEngine.getScreenWidth() - 48 + 1;
        int y = GameEngine.viewBottom - 49 - 12 + 22;
        graphics.setColor(-65536);
        graphics.drawLine(x, y, x + (x0 >> 8), y + (y0 >> 8));
    }

    /** Computes the target fill percent from the current fuel value. */
    private int computeTarget() {
        // 10 fuel units make 100 percent; fuel 5 gives 50.
        return fuel * 100 / 10;
    }

    /**
     * Draws the animated fill bar.
     *
     * @param clip whether to apply a clipping rectangle based on fill level
     */
    private void drawFillBar(boolean clip) {
        int target = computeTarget();
        // Eases 3 percent per frame towards the target, then clamps to 0..100.
        if (fillPercent > target) {
            fillPercent = Math.max(fillPercent - 3, target);
        } else if (fillPercent < target) {
            fillPercent = Math.min(fillPercent + 3, target);
        }
        fillPercent = fillPercent > 100 ? 100 : (fillPercent < 0 ? 0 : fillPercent);
        // An empty bar draws nothing and sets no clip.
        if (fillPercent == 0) return;
        int t = 0;
        // Cycles the three frames of image 26 by lastAction.
        t = GameEngine.lastAction % 3 / 1;
        if (clip) {
            int w = ResourceCache.getImage(26).getWidth();
            // The clip starts at the bar's left edge and is fillPercent of its width. For example,
            // 50 percent of a 60-pixel bar leaves 30 pixels visible.
            graphics.setClip(GameEngine.getScreenWidth() - offsetX - 47 - (w >> 1), 0, fillPercent * w / 100, GameEngine.getScreenHeight());
        }
        GameEngine.drawImageRegion(ResourceCache.getImage(26), GameEngine.getScreenWidth() - offsetX - 47, GameEngine.viewBottom - 68 + 22, 3, t, 3);
        // Restores the full-screen clip so later HUD elements are not cut.
        graphics.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
    }

    /**
     * Draws the player's current race position and the racer count.
     */
    private void drawPosition(int position, int racerCount) {
        int w = ResourceCache.getImage(27).getWidth();
        int x = GameEngine.getScreenWidth() >> 1;
        GameEngine.drawImageAt(ResourceCache.getImage(31), x - (ResourceCache.getImage(31).getWidth() >> 1) + 91, 32, 0);
        int y = 37;
        GameEngine.drawImageRegion(ResourceCache.getImage(27), x + 93 - w, y, 0, position, 10);
        GameEngine.drawImageRegion(ResourceCache.getImage(27), x + 93 + (w >> 1), y, 0, racerCount, 10);
    }

    /**
     * Draws the race timer as minutes, seconds and hundredths.
     *
     * @param ms elapsed time in milliseconds
     */
    private void drawTime(int ms) {
        // Negative times show as zero. 125340 ms gives minutes 2, seconds 5 and hundredths 34. ms
        // is reused for the minutes value.
        ms = ms < 0 ? 0 : ms;
        long seconds = ms / 1000;
        int hundredths = (int) (ms - seconds * 1000) / 10;
        ms = (int) seconds / 60;
        int secs = (int) seconds - ms * 60;
        // Minutes are capped at 99 to fit two digits.
        ms = ms > 99 ? 99 : ms;
        int w = ResourceCache.getImage(27).getWidth();
        int x = GameEngine.getScreenWidth() >> 1;
        int y = 3;
        GameEngine.drawImageAt(ResourceCache.getImage(30), x - (ResourceCache.getImage(30).getWidth() >> 1), 0, 0);
        GameEngine.drawImageRegion(ResourceCache.getImage(27), x - 40 - (w >> 1), y, 0, ms / 10, 10);
        GameEngine.drawImageRegion(ResourceCache.getImage(27), x - 40 + (w >> 1), y, 0, ms - ms / 10 * 10, 10);
        GameEngine.drawImageRegion(ResourceCache.getImage(27), x - 7 - (w >> 1), y, 0, secs / 10, 10);
        GameEngine.drawImageRegion(ResourceCache.getImage(27), x - 7 + (w >> 1), y, 0, secs - secs / 10 * 10, 10);
        GameEngine.drawImageRegion(ResourceCache.getImage(27), x + 26 - (w >> 1), y, 0, hundredths / 10, 10);
        GameEngine.drawImageRegion(ResourceCache.getImage(27), x + 26 + (w >> 1), y, 0, hundredths - hundredths / 10 * 10, 10);
    }

    /**
     * Draws the current lap and total laps.
     */
    private void drawLaps(int currentLap, int totalLaps) {
        // No laps means the lap counter is hidden.
        if (totalLaps == 0) {
            return;
        }
        // Each count is a single frame of the 10-frame digit strip.
        if (totalLaps > 9) {
            throw new IllegalArgumentException("More than 9 laps not supported.");
        }
        if (currentLap == 0) {
            // Lap 0 is shown as lap 1.
            currentLap = 1;
        }
        Image img = ResourceCache.getImage(27);
        int w = img.getWidth();
        int x = GameEngine.getScreenWidth() >> 1;
        GameEngine.drawImageAt(ResourceCache.getImage(29), x - (ResourceCache.getImage(29).getWidth() >> 1) - 91, 32, 0);
        int y = 37;
        GameEngine.drawImageRegion(img, x - 89 - w, y, 0, currentLap, 10);
        GameEngine.drawImageRegion(img, x - 89 + (w >> 1), y, 0, totalLaps, 10);
    }

    /**
     * Sets the default icons (icon 23 and no second icon).
     */
    public void showDefaultIcons() {
        setIcons(23, -1);
    }

    /**
     * Sets which icons are displayed on the HUD.
     *
     * @param left icon resource ID, or a value of 0 or less for none
     * @param right icon resource ID, or a value of 0 or less for none
     */
    public void setIcons(int left, int right) {
        leftIconId = left;
        rightIconId = right;
    }

    /** Draws the two bottom-corner icons on the HUD. */
    private void drawIcons() {
        // Ids of 0 or less hide the icon; showDefaultIcons passes -1 for the right one.
        if (leftIconId > 0) {
            Image img = ResourceCache.getImage(leftIconId);
            // A mirrored layout swaps the two corners.
            GameEngine.drawImageAt(img, GameEngine.isMirrored() ? 1 : GameEngine.getScreenWidth() - img.getWidth() - 1, GameEngine.getScreenHeight() - img.getHeight() - 1, 20);
        }
        if (rightIconId > 0) {
            Image img = ResourceCache.getImage(rightIconId);
            GameEngine.drawImageAt(img, GameEngine.isMirrored() ? GameEngine.getScreenWidth() - img.getWidth() - 1 : 1, GameEngine.getScreenHeight() - img.getHeight() - 1, 20);
        }
    }
}
