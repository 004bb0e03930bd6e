/*
 * Drives the main menu from where startToMainMenu leaves it, pressing keys through GameHarness and
 * checking the screen id and cursor item with MenuRun after each step. Both tests share one
 * started game, so the NAME_ASCENDING order matters: b_ starts on screen 14 with the cursor where
 * a_ left it, on item 25.
 */
package app.menu;

import engine.GameEngine;
import engine.GameHarness;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static app.menu.MenuRun.assertScreen;
import static app.menu.MenuRun.label;
import static engine.GameHarness.DOWN;
import static engine.GameHarness.FIRE;
import static engine.GameHarness.SOFT_RIGHT;
import static engine.GameHarness.UP;
import static engine.GameHarness.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The main menu, help, about, more games, exit, and the options, driven with keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusMainOptionsTest {
    @BeforeClass
    public static void start() {
        GameHarness.startToMainMenu("racing3d.jad");
    }

    @Test
    public void a_mainMenuScreensAndBackFromEach() {
        // Screen 14 on item 29 is where startToMainMenu lands. Each sub-screen opened below is
        // left with SOFT_RIGHT, which must bring back screen 14, with an expected cursor item that
        // differs per sub-screen.
        assertScreen(14, 29);
        assertTrue("more games is offered with a catalog URL", menu().isActive(menu().getItemData(27)));
        GameHarness.type(DOWN, DOWN, FIRE);
        assertScreen(9, 13);
        assertEquals(GameEngine.strings[42], label(13));
        GameHarness.press(SOFT_RIGHT);
        assertScreen(14, 30);
        GameHarness.type(DOWN, FIRE);
        assertAbout();
        GameHarness.press(SOFT_RIGHT);
        assertScreen(14, 26);
        // About is opened a second time, from item 26, and must show the same JAD values again.
        GameHarness.press(FIRE);
        assertAbout();
        GameHarness.press(SOFT_RIGHT);
        assertScreen(14, 26);
        GameHarness.type(DOWN, FIRE);
        // Screen 7, opened from item 27, has nothing to check beyond appearing, so it is only
        // waited for and left.
        waitAndBack(7, 27);
        GameHarness.type(DOWN, FIRE);
        assertScreen(4, 6);
        // FIRE on item 6 and SOFT_RIGHT on screen 4 both return to screen 14 on item 25, and
        // SOFT_RIGHT there opens screen 4 again; the test ends on screen 14, item 25, which b_
        // depends on.
        GameHarness.press(FIRE);
        assertScreen(14, 25);
        GameHarness.press(SOFT_RIGHT);
        assertScreen(4, 6);
        GameHarness.press(SOFT_RIGHT);
        assertScreen(14, 25);
    }

    @Test
    public void b_soundLanguageAndResetConfirmation() {
        // From item 25 these keys reach options, screen 19, on item 62, whose label is string 135
        // formatted with the on string 21.
        GameHarness.type(UP, UP, UP, UP, UP, UP, DOWN, FIRE);
        assertScreen(19, 62);
        String on = GameEngine.formatString1(135, GameEngine.strings[21]);
        assertEquals(on, label(62));
        assertTrue(GameEngine.isAnyPlaying());
        // Each FIRE on item 62 flips the label, writes slot 2 of the options record (0 when off, 2
        // when on) and stops or restarts the music, so the record and the player must both follow
        // the label.
        GameHarness.press(FIRE);
        assertEquals(GameEngine.formatString1(135, GameEngine.strings[22]), label(62));
        assertEquals(0, GameEngine.loadRecord("options")[2]);
        assertFalse("music stops", GameEngine.isAnyPlaying());
        GameHarness.press(FIRE);
        assertEquals(on, label(62));
        assertEquals(2, GameEngine.loadRecord("options")[2]);
        assertTrue("music starts again", GameEngine.isAnyPlaying());

        // Label 18 is kept in the first language, so the test can show that the strings reload on
        // a switch and come back on switching back.
        String englishBack = label(18);
        GameHarness.type(DOWN, FIRE);
        assertScreen(13, 20);
        // The current language's item is inactive, so after switching to index 1 it is item 20
        // that turns inactive.
        assertFalse("the current language is inactive", menu().isActive(menu().getItemData(19)));
        GameHarness.press(FIRE);
        assertEquals(1, GameEngine.languageIndex);
        assertNotEquals("strings change", englishBack, label(18));
        assertFalse(menu().isActive(menu().getItemData(20)));
        GameHarness.press(SOFT_RIGHT);
        assertScreen(19, 60);
        // FIRE reopens the language list, UP moves to the first language and FIRE picks it.
        GameHarness.type(FIRE, UP, FIRE);
        assertEquals(0, GameEngine.languageIndex);
        assertEquals(englishBack, label(18));
        GameHarness.press(SOFT_RIGHT);

        // Reset asks first: screen 6 opens on item 8, and SOFT_RIGHT cancels it and returns to
        // options on item 61.
        GameHarness.type(DOWN, FIRE);
        assertScreen(6, 8);
        GameHarness.press(SOFT_RIGHT);
        assertScreen(19, 61);
    }

    /** MIDlet-Name and MIDlet-Version from the JAD, on every visit. */
    private static void assertAbout() {
        assertScreen(0, 0);
        // Label 0 must hold the MIDlet name, a newline, then text that contains the version.
        assertTrue(label(0), label(0).startsWith("Racing3D\n") && label(0).contains("1.0.0"));
    }

    /**
     * For a sub-screen with nothing to assert: waits for it, goes back, and checks the main menu's
     * cursor.
     */
    private static void waitAndBack(int screen, int parentCursor) {
        GameHarness.waitForScreen(screen);
        GameHarness.press(SOFT_RIGHT);
        assertScreen(14, parentCursor);
    }
}
