package engine;

import com.sellaza.Flatout3D.Flatout3D;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/**
 * Exit asks for confirmation and quits; with a catalog URL in the JAD, quitting hands the
 * URL to the platform once (LauncherCanvas) and then ends, and "More games" does the same.
 * Each start runs in a child JVM, because quitting ends the MIDlet.
 */
public class QuitTest {
    private static final String CATALOG = "http://127.0.0.1:8080/catalog/";

    /** Child: args = JAD, Down presses on the main menu; the item chosen is then confirmed with Yes. */
    public static void main(String[] args) {
        try {
            GameHarness.start(args[0]);
            GameHarness.waitForScreen(13);
            GameHarness.type(GameHarness.FIRE, GameHarness.DOWN, GameHarness.FIRE);
            GameHarness.skipSplashes();
            GameHarness.waitForScreen(14);
            for (int i = Integer.parseInt(args[1]); i > 0; i--) {
                GameHarness.press(GameHarness.DOWN);
            }
            GameHarness.press(GameHarness.FIRE);
            System.out.println("RESULT screen " + GameHarness.menu().getSelected());
            GameHarness.press(GameHarness.UP);
            // The last key ends the game loop, so no frames are awaited after it.
            GameCanvas canvas = GameHarness.canvas();
            canvas.keyPressed(GameHarness.FIRE);
            Thread.sleep(200);
            canvas.keyReleased(GameHarness.FIRE);
            GameHarness.waitUntil("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != Flatout3D.instance, 10000);
            Thread.sleep(300);
            System.out.println("RESULT requests " + GameHarness.platformRequests);
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    @Test
    public void quitWithAndWithoutCatalogUrl() throws Exception {
        File home = Files.createTempDirectory("quit").toFile();
        assertEquals("[screen 4, requests [" + CATALOG + "]]",
                SavedChoicesTest.runChild(QuitTest.class, home, "racing3d.jad", "5").toString());
        assertEquals("[screen 7, requests [" + CATALOG + "]]",
                SavedChoicesTest.runChild(QuitTest.class, home, "racing3d.jad", "4").toString());
        // Without the URL, "More games" is hidden: the fifth item is Exit, and quitting opens nothing.
        File jad = new File(home, "nocatalog.jad");
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(new File("racing3d.jad").toPath())) {
            if (!line.startsWith("UNITYGAMECATALOGURL")) {
                text.append(line).append('\n');
            }
        }
        Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        assertEquals("[screen 4, requests []]",
                SavedChoicesTest.runChild(QuitTest.class, home, jad.getPath(), "4").toString());
    }
}
