/*
 * Starts a race and opens the pause menu with SOFT_LEFT several times, checking each action by the
 * canvas state it reaches: 2 while racing, and 4 while the pause menu shows on screen 20 on item
 * 64. waitForState polls canvas.state for up to five seconds, so a slow or missing transition
 * fails with the state it waited for.
 */
package app.menu;

import engine.GameCanvas;
import engine.GameHarness;

import org.junit.Test;

import static app.menu.MenuRun.assertScreen;
import static engine.GameHarness.DOWN;
import static engine.GameHarness.FIRE;
import static engine.GameHarness.SOFT_LEFT;
import static engine.GameHarness.SOFT_RIGHT;
import static engine.GameHarness.UP;
import static engine.GameHarness.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The pause menu in a race: resume, restart, options, back to the main menu. */
public class MenusPauseTest {
    @Test
    public void pauseMenuResumesRestartsOpensOptionsAndQuitsWithConfirmation() {
        GameCanvas canvas = GameHarness.startToMainMenu("racing3d.jad");
        GameHarness.startFirstRace();
        pause(canvas);
        // SOFT_RIGHT resumes, and DOWN then FIRE restarts; both must bring state 2 back.
        GameHarness.press(SOFT_RIGHT);
        waitForState(canvas, 2);
        pause(canvas);
        GameHarness.type(DOWN, FIRE);
        waitForState(canvas, 2);

        pause(canvas);
        GameHarness.type(DOWN, DOWN, FIRE);
        assertScreen(19, 62);
        // Options opened from a race is the same screen 19, but with reset item 61 inactive.
        assertFalse("no reset from a race", menu().isActive(menu().getItemData(61)));
        GameHarness.type(DOWN, DOWN, DOWN);
        assertEquals(60, MenuRun.cursorItem());
        // Going back from options returns to the pause menu with the cursor on item 65.
        GameHarness.press(SOFT_RIGHT);
        assertScreen(20, 65);
        // Quitting asks first: FIRE on item 4 of screen 5 cancels and returns to item 66, while
        // FIRE, UP, FIRE confirms and lands on screen 14 with the canvas in state 4.
        GameHarness.type(DOWN, FIRE);
        assertScreen(5, 4);
        GameHarness.press(FIRE);
        assertScreen(20, 66);
        GameHarness.type(FIRE, UP, FIRE);
        assertScreen(14, 29);
        assertEquals(4, canvas.state);
    }

    private static void pause(GameCanvas canvas) {
        GameHarness.press(SOFT_LEFT);
        waitForState(canvas, 4);
        assertScreen(20, 64);
    }

    private static void waitForState(GameCanvas canvas, int state) {
        GameHarness.waitUntil("state " + state, () -> canvas.state == state, 5000);
    }
}
