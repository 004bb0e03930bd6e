package app.menu;

import engine.GameCanvas;
import engine.GameHarness;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/** Test helper for the menu jobs: starts the MIDlet to the main menu and reads GameCanvas's menu. */
final class MenuRun {
    private MenuRun() {}

    static GameMenu menu() {
        try {
            Field field = GameCanvas.class.getDeclaredField("menu");
            field.setAccessible(true);
            return (GameMenu) field.get(GameHarness.canvas());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitForScreen(int screen) {
        GameHarness.waitUntil("menu screen " + screen, () -> menu() != null && menu().getSelected() == screen, 10000);
    }

    /** First run: English, sound on, splashes skipped with a key the main menu ignores. */
    static GameCanvas startToMainMenu() {
        GameCanvas canvas = GameHarness.start("racing3d.jad");
        waitForScreen(13);
        GameHarness.press(GameHarness.FIRE);
        waitForScreen(23);
        GameHarness.type(GameHarness.UP, GameHarness.FIRE);
        while (canvas.state != 4) {
            GameHarness.waitUntil("a splash or the menu", () -> canvas.state == 3 || canvas.state == 4, 10000);
            canvas.keyPressed(GameHarness.RIGHT);
            canvas.keyReleased(GameHarness.RIGHT);
            sleep(200);
        }
        waitForScreen(14);
        return canvas;
    }

    /** Main menu → Play → tier 1 → first level → first car listed: the race starts. */
    static void startFirstRace(GameCanvas canvas) {
        GameHarness.type(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE);
        GameHarness.waitUntil("the race", () -> canvas.state == 2, 10000);
    }

    /** The item under the cursor. */
    static int cursorItem() {
        return menu().getCurrentItem()[2] & 0xff;
    }

    static String label(int item) {
        return Menu.getIdName(menu().getItemData(item));
    }

    static void assertScreen(int screen, int cursorItem) {
        waitForScreen(screen);
        assertEquals("cursor on screen " + screen, cursorItem, cursorItem());
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
