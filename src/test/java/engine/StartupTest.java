/*
 * Drives the game through its MIDlet from a first start. One test walks the start-up prompts to
 * the main menu and checks the saved options, loading steps, menu music and recorded exit URI. The
 * other starts a race, hides and reshows the MIDlet, and checks the pause menu, key release and
 * stopped music. Both share one canvas started once, and NAME_ASCENDING ordering makes the a_ test
 * run before b_.
 */
package engine;

import app.race.KeyInput;
import com.sellaza.Flatout3D.Flatout3D;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Start-up through the MIDlet to the main menu, then pause and resume in a race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() {
        canvas = GameHarness.start("racing3d.jad");
    }

    @Test
    public void a_firstStartAsksLanguageThenSoundAndReachesTheMainMenuWithMusic() throws Exception {
        GameHarness.waitForScreen(13);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(23);
        assertEquals("sound is off until the prompt turns it on", 0, GameEngine.getOption(2));
        GameHarness.type(GameHarness.UP, GameHarness.FIRE);
        GameHarness.skipSplashes();
        GameHarness.waitForScreen(14);
        // loadingSteps is private, so it is read by reflection, with a null instance, which only
        // works for a static field.
        Field depth = GameEngine.class.getDeclaredField("loadingSteps");
        depth.setAccessible(true);
        assertEquals("ten loading steps fill the bar", 10, depth.getInt(null));
        assertEquals(2, GameEngine.getOption(2));
        assertTrue("menu music plays", GameEngine.isAnyPlaying());
        assertNotNull("the choices are saved", GameEngine.loadRecord("options"));
        // The System class offers only a setter, so the recorded URI is read from its private
        // static field.
        Field exitUri = com.sprintpcs.util.System.class.getDeclaredField("exitURI");
        exitUri.setAccessible(true);
        assertEquals("the carrier exit URI comes from the settings", "http://127.0.0.1:8080/lobby/racing3d", exitUri.get(null));
    }

    @Test
    public void b_hidingTheMidletInARaceOpensThePauseMenuReleasesKeysAndStopsMusic() {
        GameHarness.startFirstRace();
        canvas.keyPressed(GameHarness.UP);
        GameHarness.frames(2);
        assertTrue(KeyInput.isDown(3));
        // Called directly, as the platform would when the MIDlet is hidden.
        Flatout3D.instance.pauseApp();
        assertEquals(4, canvas.state);
        assertEquals("pause menu", 20, GameHarness.menu().getSelected());
        assertFalse("keys released", KeyInput.isDown(3));
        assertFalse("music stopped", GameEngine.isAnyPlaying());
        Flatout3D.instance.startApp();
        // FIRE is pressed on the pause menu, then the test waits up to 5000 ms for state 2.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("the race goes on", () -> canvas.state == 2, 5000);
    }
}
