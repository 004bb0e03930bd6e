/*
 * Walks the play chain from the main menu, checking at each step which items are active and where
 * the cursor stops, then starts a race with a car that only becomes selectable after a typed key
 * sequence. On screen 16, level list row r shows level r - 32, and items 100 to 104 on screen 26
 * are the car slots.
 */
package app.menu;

import app.race.Level;
import engine.Car;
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

/**
 * Play → tier chooser → level list → car choice → race, with the lock rules: locked rows and
 * cars are skipped, and the cursor stops at the last unlocked one.
 */
public class MenusPlayTest {
    @Test
    public void playChainStartsTheChosenLevelWithTheChosenCar() {
        GameCanvas canvas = GameHarness.startToMainMenu("racing3d.jad");
        GameHarness.press(FIRE);
        assertScreen(21, 70);
        // All three tier items, 70 to 72, must be active.
        for (int tier = 70; tier <= 72; tier++) {
            assertEquals("tier " + tier + " has an unlocked level", true, menu().isActive(menu().getItemData(tier)));
        }
        GameHarness.press(FIRE);
        assertScreen(16, 32);
        // Row r shows the name of level r - 32, so row 34 shows level 2; only rows 32 and 33 are
        // active at the start.
        for (int row = 32; row <= 39; row++) {
            assertEquals(GameEngine.strings[Level.reloadLevel(row - 32).nameId], label(row));
            assertEquals("row " + row + " active only when unlocked", row <= 33, menu().isActive(menu().getItemData(row)));
        }
        // Three DOWN presses from row 32 stop on 33, because the rows past it are locked.
        GameHarness.type(DOWN, DOWN, DOWN);
        assertEquals("the cursor stops at the last unlocked level", 33, MenuRun.cursorItem());
        GameHarness.press(SOFT_RIGHT);
        assertScreen(21, 70);
        // Tier 71 opens a different list, screen 17 on item 41; going back puts the cursor on 71.
        GameHarness.type(DOWN, FIRE);
        assertScreen(17, 41);
        GameHarness.press(SOFT_RIGHT);
        assertScreen(21, 71);
        // UP, FIRE, FIRE returns to tier 70 and picks its first level, which opens the car choice.
        GameHarness.type(UP, FIRE, FIRE);

        assertScreen(26, 100);
        assertEquals("only the unlocked car is listed", GameEngine.strings[Car.lookupClassId(3)], label(100));
        // The other four slots hold id 152 in place of a car name, and DOWN cannot move the cursor
        // off slot 100.
        for (int slot = 101; slot <= 104; slot++) {
            assertEquals(152, Menu.getId(menu().getItemData(slot)));
        }
        GameHarness.type(DOWN, DOWN);
        assertEquals(100, MenuRun.cursorItem());
        GameHarness.press(SOFT_RIGHT);
        assertScreen(16, 32);

        // The pound-2002 sequence, typed on the level list, makes every slot selectable on the
        // next visit, so six DOWN presses stop on 104.
        GameHarness.type(POUND, '2', '0', '0', '2');
        GameHarness.press(FIRE);
        assertScreen(26, 100);
        GameHarness.type(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals("the cursor stops at the last car", 104, MenuRun.cursorItem());
        assertEquals(GameEngine.strings[Car.lookupClassId(4)], label(104));
        GameHarness.press(FIRE);
        // Up to ten seconds for race state 2; the race runs level index 0 with pending id 4, the
        // value whose class name labels slot 104.
        GameHarness.waitUntil("the race", () -> canvas.state == 2, 10000);
        assertEquals(0, menu().getSelectedIndex());
        assertEquals(4, menu().getPendingId());
    }
}
