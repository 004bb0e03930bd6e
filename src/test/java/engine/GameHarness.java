package engine;

import app.menu.GameMenu;
import com.sellaza.Flatout3D.Flatout3D;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, with the JAD's properties, as
 * the README's start command does, and plays phone keys into the game's canvas; it also walks the
 * first run to the main menu and into the first race, and reads the canvas's private fields (its
 * menu among them). The MIDlet starts once per JVM (surefire forks one JVM per test class).
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;
    private static final String REQUEST = "MIDlet requests that the device handle the following URL:";
    /** URLs the MIDlet handed to platformRequest, in order. */
    public static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());

    private GameHarness() {}

    public static GameCanvas start(String jad) {
        Message.addListener((level, title, text, error) -> {
            if (text != null && text.startsWith(REQUEST)) {
                platformRequests.add(text.substring(REQUEST.length()).trim());
            }
        });
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, Flatout3D.class.getName()});
        waitUntil("the game canvas is shown", () -> Flatout3D.instance != null
                && Display.getDisplay(Flatout3D.instance).getCurrent() instanceof GameCanvas, 10000);
        return canvas();
    }

    public static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(Flatout3D.instance).getCurrent();
    }

    /** A private field of the current canvas. */
    public static Object field(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static GameMenu menu() {
        return (GameMenu) field("menu");
    }

    public static void waitForScreen(int screen) {
        waitUntil("menu screen " + screen, () -> menu() != null && menu().getSelected() == screen, 10000);
    }

    /** Skips the timed splashes with a key that the main menu ignores. */
    public static void skipSplashes() {
        GameCanvas c = canvas();
        while (c.state != 4) {
            waitUntil("a splash or the menu", () -> c.state == 3 || c.state == 4, 10000);
            c.keyPressed(RIGHT);
            c.keyReleased(RIGHT);
            sleep(200);
        }
    }

    /** First run: English, sound on, splashes skipped; returns on the main menu. */
    public static GameCanvas startToMainMenu(String jad) {
        GameCanvas canvas = start(jad);
        waitForScreen(13);
        press(FIRE);
        waitForScreen(23);
        type(UP, FIRE);
        skipSplashes();
        waitForScreen(14);
        return canvas;
    }

    /** Main menu → Play → tier 1 → first level → first car listed: the race starts. */
    public static void startFirstRace() {
        type(FIRE, FIRE, FIRE, FIRE);
        waitUntil("the race", () -> canvas().state == 2, 30000);
    }

    /** Presses and releases a key, letting the game loop see each edge. */
    public static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        frames(2);
        canvas().keyReleased(keyCode);
        frames(2);
    }

    public static void type(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** Waits until the game loop has refreshed the screen n more times. */
    public static void frames(int n) {
        final int target = GameEngine.lastAction + n;
        waitUntil(n + " frames", () -> GameEngine.lastAction >= target, 10000);
    }

    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            sleep(10);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
