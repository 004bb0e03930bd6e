/*
 * Wins the first race with the POUND, 2, 0, 0, 4 sequence and follows the screens that come after
 * it to the level list. The intro notice is raised directly with showIntroOnce, and progress is
 * then reset through options, after which the finished level's mark must be gone.
 */
package app.menu;

import app.race.Level;
import engine.GameCanvas;
import engine.GameEngine;
import engine.GameHarness;

import org.junit.Test;

import static app.menu.MenuRun.assertScreen;
import static app.menu.MenuRun.label;
import static engine.GameHarness.DOWN;
import static engine.GameHarness.FIRE;
import static engine.GameHarness.POUND;
import static engine.GameHarness.SOFT_RIGHT;
import static engine.GameHarness.UP;
import static engine.GameHarness.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Results after a won race, the unlock page, the next level focused and the finished
 * one marked, the one-time save notice, and reset of all progress from the main menu.
 */
public class MenusResultsTest {
    @Test
    public void resultsUnlockPageNextLevelSaveNoticeAndReset() {
        GameCanvas canvas = GameHarness.startToMainMenu("racing3d.jad");
        GameHarness.startFirstRace();
        GameHarness.type(POUND, '2', '0', '0', '4');
        // Allows up to 20 seconds for results state 4; string 41 then equals win title 39, and
        // label 75 opens the ranking with "1. ".
        GameHarness.waitUntil("the results", () -> canvas.state == 4, 20000);
        assertScreen(22, 73);
        assertEquals("won", GameEngine.strings[39], GameEngine.strings[41]);
        assertTrue(label(75).startsWith("1. "));
        // SOFT_RIGHT does not leave the results. FIRE goes to screen 1, and FIRE again to the
        // level list with the next level, row 33, under the cursor.
        GameHarness.press(SOFT_RIGHT);
        assertScreen(22, 73);
        GameHarness.press(FIRE);
        assertScreen(1, 1);
        GameHarness.press(FIRE);
        assertScreen(16, 33);
        byte[] finished = menu().getItemData(32);
        assertTrue("the finished level stays playable", menu().isActive(finished));
        assertTrue("and is marked", menu().isLocked(finished));

        // Called under the canvas lock, as the race tests do for their calls into the game. The
        // first call shows screen 24 on item 79; the second leaves screen 16 selected.
        synchronized (canvas) {
            menu().showIntroOnce();
        }
        assertScreen(24, 79);
        GameHarness.press(SOFT_RIGHT);
        assertScreen(16, 33);
        synchronized (canvas) {
            menu().showIntroOnce();
        }
        assertEquals("the notice shows once", 16, menu().getSelected());

        // Backs out to the main menu and walks through options to reset; the final FIRE, UP, FIRE
        // answers the confirmation and returns to item 61, after which level 0 reads as not
        // completed.
        GameHarness.type(SOFT_RIGHT, SOFT_RIGHT, DOWN, FIRE, DOWN, DOWN, FIRE, UP, FIRE);
        assertScreen(19, 61);
        assertFalse(Level.reloadLevel(0).isCompleted());
        // Back, then UP to play, and through the tier chooser to the level list: row 32 is under
        // the cursor and no longer marked.
        GameHarness.type(SOFT_RIGHT, UP, FIRE, FIRE);
        assertScreen(16, 32);
        assertFalse(menu().isLocked(menu().getItemData(32)));
    }
}
