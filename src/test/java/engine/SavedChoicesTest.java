package engine;

import com.sellaza.Flatout3D.Flatout3D;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The first-run choices are kept in RMS "options", and a second start begins with them.
 * Each start runs in a child JVM of its own; both share the emulator's file RMS under one user.home.
 */
public class SavedChoicesTest {

    /** Runs main of the given class in a child JVM and returns its RESULT lines. */
    static List<String> runChild(Class<?> main, File home, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Duser.home=" + home.getAbsolutePath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(main.getName());
        for (String arg : args) {
            command.add(arg);
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> results = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.startsWith("RESULT ")) {
                results.add(line.substring(7));
            }
        }
        assertEquals("child exit code", 0, process.waitFor());
        return results;
    }

    /** Child: one start with a file RMS; "first" picks French and sound on, "second" only confirms the prompt. */
    public static void main(String[] args) {
        try {
            child(args[0]);
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    private static void child(String phase) {
        Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "--propertiesjad", "racing3d.jad",
                Flatout3D.class.getName()});
        GameHarness.waitUntil("the game canvas", () -> Flatout3D.instance != null
                && Display.getDisplay(Flatout3D.instance).getCurrent() instanceof GameCanvas, 10000);
        GameHarness.waitUntil("a first screen", () -> GameHarness.menu() != null
                && (GameHarness.menu().getSelected() == 13 || GameHarness.menu().getSelected() == 23), 10000);
        System.out.println("RESULT first screen " + GameHarness.menu().getSelected());
        if (phase.equals("first")) {
            GameHarness.type(GameHarness.DOWN, GameHarness.FIRE);
            GameHarness.waitForScreen(23);
            GameHarness.type(GameHarness.UP, GameHarness.FIRE);
        } else {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.skipSplashes();
        GameHarness.waitForScreen(14);
        System.out.println("RESULT language " + GameEngine.languageIndex + " sound " + GameEngine.getOption(2));
    }

    @Test
    public void aSecondStartBeginsWithTheSavedLanguageAndSound() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        List<String> first = runChild(SavedChoicesTest.class, home, "first");
        assertEquals("[first screen 13, language 1 sound 2]", first.toString());
        assertTrue(new File(home, ".microemulator").isDirectory());
        List<String> second = runChild(SavedChoicesTest.class, home, "second");
        // No language list; the sound prompt comes with the saved choice (Yes) under the cursor.
        assertEquals("[first screen 23, language 1 sound 2]", second.toString());
    }
}
