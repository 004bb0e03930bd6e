package app.menu;

import static engine.GameHarness.menu;
import static engine.GameHarness.waitForScreen;
import static org.junit.Assert.assertEquals;

/** Test helper for the menu jobs: reads the cursor and the labels of GameCanvas's menu. */
final class MenuRun {
    private MenuRun() {}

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
}
