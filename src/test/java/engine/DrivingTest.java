/*
 * Drives the player's car in the first race through the canvas's key events, as a phone user
 * would. It checks the start boost, steering, nitro, reverse, star respawn and the soft-key exit.
 * The speed needle is read from the emulator's rendered screen image, and the other results come
 * from the car and its driver.
 */
package engine;

import app.race.Level;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Drives the player's car in the first race with the keys the game maps, and reads what the
 * HUD shows on the emulator's screen.
 */
public class DrivingTest {
    /** Sum of the vertical offsets of the red needle pixels from the gauge centre. */
    private static int needleY() {
        Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int w = screen.getWidth();
        int[] pixels = new int[w * screen.getHeight()];
        screen.getRGB(pixels, 0, w, 0, 0, w, screen.getHeight());
        int sum = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Counts only pure red pixels, ignoring alpha. The row of pixel i is i / w, and
            // viewBottom - 39 is taken as the gauge centre row. A positive sum therefore means the
            // needle is mostly below the centre, and a negative sum means it is mostly above.
            if ((pixels[i] & 0xffffff) == 0xff0000) {
                sum += i / w - (GameEngine.viewBottom - 39);
            }
        }
        return sum;
    }

    @Test
    public void playerDrivesWithTheMappedKeys() {
        GameCanvas canvas = GameHarness.startToMainMenu("racing3d.jad");
        GameHarness.startFirstRace();
        GameHarness.frames(2);
        Car player = (Car) GameHarness.field("playerVehicle");
        // Standing on the grid the needle rests low; UP held through the lights gives the strong start.
        assertTrue(needleY() > 0);
        // UP is held before the lights go out, so the race starts at a speed of at least 400.
        canvas.keyPressed(GameHarness.UP);
        GameHarness.waitUntil("the lights", () -> Level.gameMode.isRacing(), 10000);
        assertTrue("start " + player.getDriver().getSpeed(), player.getDriver().getSpeed() >= 400);
        canvas.keyReleased(GameHarness.UP);
        GameHarness.frames(15);
        assertTrue(needleY() < 0);

        canvas.keyPressed(GameHarness.LEFT);
        GameHarness.frames(6);
        // Six frames of LEFT reach the steering limit of -400. Going from there to +400 takes
        // eleven frames of RIGHT.
        assertEquals(-400, player.getDriver().getSteerAngle());
        canvas.keyReleased(GameHarness.LEFT);
        canvas.keyPressed(GameHarness.RIGHT);
        GameHarness.frames(11);
        assertEquals(400, player.getDriver().getSteerAngle());
        canvas.keyReleased(GameHarness.RIGHT);

        synchronized (canvas) {
            // The life is added under the canvas lock, so the game loop does not tick in the
            // middle of the change.
            player.getDriver().getTracker().addLife(0);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue(player.getDriver().getTracker().isBoosting());
        // A boost pushes the speed past the car's normal top speed.
        assertTrue(player.getDriver().getSpeed() > player.getTopSpeed());

        canvas.keyPressed(GameHarness.DOWN);
        // DOWN is held until braking turns into reverse, which shows as a negative speed.
        GameHarness.waitUntil("reverse", () -> player.getDriver().getSpeed() < 0, 10000);
        canvas.keyReleased(GameHarness.DOWN);

        app.race.Car previous = Level.gameMode.findPreviousCheckpoint(player);
        GameHarness.press(GameHarness.STAR);
        assertTrue(player.isResetPending());
        graphics.Vec3 at = player.getCarBody().getAnchor();
        assertTrue(GameEngine.octaNorm2(at.x - previous.getPosition().x, at.z - previous.getPosition().y) < 6000);

        GameHarness.press(GameHarness.SOFT_LEFT);
        // SOFT_LEFT leaves the race for state 4, the state that skipSplashes treats as the menu.
        assertEquals(4, canvas.state);
    }
}
