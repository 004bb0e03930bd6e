package engine;

import com.sellaza.Flatout3D.Flatout3D;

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
 * the README's start command does, and plays phone keys into the game's canvas. The MIDlet starts
 * once per JVM (surefire forks one JVM per test class).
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
                platformRequests.add(text.substring(REQUEST.length()));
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
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
