/*
 * Reaches the main menu once for the whole class and then types # codes as phone key presses. Each
 * test reads the result from Level's static state. Both tests run on the same game, so each one
 * first asserts the state it starts from.
 */
package engine;

import app.race.Level;

import org.junit.BeforeClass;
import org.junit.Test;

import static engine.GameHarness.POUND;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Cheat codes typed in the menu: KeyInput's sequences, acted on by GameCanvas.handleCheats. */
public class CheatsTest {
    @BeforeClass
    public static void reachMenu() {
        GameHarness.startToMainMenu("racing3d.jad");
    }

    /**
     * Returns true as soon as one of the 24 indices from 0 to 23 reports isReady, and false only
     * when none of them does.
     */
    private static boolean anyLevelLocked() {
        for (int i = 0; i < 24; i++) {
            if (Level.reloadLevel(i).isReady()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void allVehiclesCodeUnlocksEveryCar() {
        assertFalse(Level.isFlagSet(0));
        // The digits go in as chars, because their codes are the phone key codes. frames(2) then
        // gives the game loop time to act on the last key.
        GameHarness.type(POUND, '2', '0', '0', '2');
        GameHarness.frames(2);
        for (int car = 0; car < 5; car++) {
            assertTrue("car " + car, Level.isFlagSet(car));
        }
    }

    @Test
    public void wrongDigitRestartsTheSequence() {
        assertTrue(anyLevelLocked());
        // #20, a wrong 9, then 01: without the restart this would end as #2001.
        GameHarness.type(POUND, '2', '0', '9', '0', '1');
        GameHarness.frames(2);
        assertTrue(anyLevelLocked());
        GameHarness.type(POUND, '2', '0', '0', '1');
        GameHarness.frames(2);
        assertFalse(anyLevelLocked());
    }
}
