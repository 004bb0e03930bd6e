/*
 * Provides static engine services for a MIDP game: fixed-point math where 4096 stands for 1.0 and
 * for a full turn, record-store persistence of an options byte array, localized strings with
 * placeholder filling and cached line wrapping, two multi-tap text entry fields, MIDI playback,
 * stack-style object pools, and screen, frame-timing and loading-bar drawing. All state is static
 * and shared by every caller. Call order matters: initialize sets the MIDlet the property readers
 * use, loadMathTables must precede trig and square roots, init must precede option access,
 * initPools must precede any borrow, and initTextFields must precede allocateTextField.
 */
package engine;

import app.TextRenderer;
import app.race.KeyInput;

import com.sellaza.Flatout3D.Flatout3D;

import graphics.Matrix;
import graphics.SceneRenderer;
import graphics.Vec3;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameEngine
{
    /**
     * Set once by initialize; used here to read application properties, to make platform requests
     * and to reach the Display for vibration.
     */
    public static MIDlet midlet;
    public static Canvas canvas;
    private static GameEngine instance = null;
    /**
     * Shared three-int work array; clearScratch fills all three entries with one value.
     */
    public static final int[] scratch = new int[3];
    private static long lastResetTime = -1L;
    private static int optionsLength = 0;
    private static byte[] optionsBuffer = null;
    private static byte[] optionsSource = null;
    /**
     * Fixed-point unit vectors on the 4096 = 1.0 scale used by the trig and rotation helpers;
     * unitYVec is the world up axis in crossNormal and reflectCross. These are shared public
     * instances, so writing to one changes it for every user.
     */
    public static final Vec3 zeroVec = new Vec3(0, 0, 0);
    public static final Vec3 unitXVec = new Vec3(4096, 0, 0);
    public static final Vec3 unitYVec = new Vec3(0, 4096, 0);
    public static final Vec3 unitZVec = new Vec3(0, 0, 4096);
    public static final Vec3 negUnitXVec = new Vec3(-4096, 0, 0);
    public static final Vec3 negUnitYVec = new Vec3(0, -4096, 0);
    public static final Vec3 negUnitZVec = new Vec3(0, 0, -4096);
    public static final Vec3 scratchVec3 = new Vec3(0, 0, 0);
    public static final Vec2 zeroVec2 = new Vec2(0, 0);
    public static final Vec2 unitXVec2 = new Vec2(4096, 0);
    public static final Vec2 unitYVec2 = new Vec2(0, 4096);
    public static final Vec2 negUnitXVec2 = new Vec2(-4096, 0);
    public static final Vec2 negUnitYVec2 = new Vec2(0, -4096);
    public static final Vec2 scratchVec2 = new Vec2(0, 0);
    private static final Random random = new Random();
    /**
     * All three tables stay null until loadMathTables fills them.
     */
    private static short[] acosTable;
    private static short[] sinTable;
    private static int[] sqrtTable;
    private static Graphics graphics = null;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    public static Canvas screen = null;
    public static Image backBuffer = null;
    private static Graphics backGraphics = null;
    private static boolean bufferedMode = false;
    public static int lastAction = 0;
    public static int bottomBarHeight = 0;
    public static int topBarHeight = 0;
    public static boolean hasTopBar = false;
    public static boolean hasBottomBar = false;
    public static int viewTop = 0;
    public static int viewBottom = 0;
    public static int viewHeight = 0;
    private static long lastFrameMillis = -1L;
    public static boolean showFps = false;
    private static long fpsWindowStart = -1L;
    private static int frameCounter = 0;
    private static int fpsValue = 0;
    /**
     * ARGB colour for drawText's foreground pass; the black shadow pass does not use it.
     */
    private static int textColor = 0xFFFF0000;
    /**
     * Graphics.setColor uses only the low 24 bits, so -1 clears to white.
     */
    private static int clearColor = -1;
    /**
     * Indexed by languageIndex; the order matches the EN, FR, IT, DE, ES checks in
     * isLanguageAvailable.
     */
    private static final String[] languageFiles = new String[] { "/english.raw", "/french.raw", "/italian.raw", "/german.raw", "/spanish.raw" };
    private static String[][] stringCache;
    public static String[] strings;
    /**
     * Holds, for string indexes 3 to 13, the String object last wrapped by getStrings, one slot
     * per index.
     */
    private static String[] cachedStringKeys;
    /**
     * Shared argument slots for the formatString methods; values persist between calls.
     */
    private static String[] stringArgs = new String[4];
    public static byte languageIndex = 0;
    private static String popupMessage = "";
    /**
     * Milliseconds left for the popup; drawPopup removes 75 per call.
     */
    private static int popupTimer = 0;
    private static String[] allocatedStrings = new String[8];
    /**
     * getFont(0, 0, 8) asks for the system face, plain style, small size.
     */
    private static Font defaultFont = Font.getFont(0, 0, 8);
    private static int tickCounter = 0;
    private static int loadingTimeout = 5000;
    private static int loadingProgress = 0;
    private static long initialFreeMemory = Runtime.getRuntime().freeMemory();
    /**
     * Two text fields of 13 int slots each; slot 0 nonzero marks a field as allocated.
     */
    private static final int[][] textFieldState = new int[2][13];
    private static final StringBuffer[] textFieldBuffers = new StringBuffer[2];
    /**
     * Indexed by the letterGroup argument of cycleKey, in key order 2 to 9; the last character of
     * each group is the key's own digit.
     */
    private static final String[] keypadLetters = new String[] { "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
    public static final String[] charSets = new String[] { "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_", "0123456789" };
    private static int loadingSteps = 0;
    private static int languageCount = 0;
    public static String catalogUrl = null;
    private static boolean hasCatalog = false;
    private static int pendingCount = 0;
    /**
     * Next free slot of each pool: 0 holds Vec3, 1 holds Vec2, 2 holds Matrix.
     */
    private static int[] poolIndex = new int[3];
    private static Object[][] objectPools = new Object[3][];
    /**
     * Players and music data are indexed by track number, matching Resources.soundPaths.
     */
    private static final Player[] players = new Player[Resources.soundPaths.length];
    private static final byte[][] musicData = new byte[Resources.soundPaths.length][];
    /**
     * -1 means no track; currentTrack is the one last started, lastTrack the one last prepared by
     * prepareMidi.
     */
    private static int currentTrack = -1;
    private static int lastTrack = -1;
    private static boolean musicPending = false;
    private static int[][] sprites = null;
    private static int spriteCount = 0;
    private static int aspectFactor = 4;
    /**
     * Eight ints, four coordinate pairs, one per corner of the quad drawn by drawRay.
     */
    private static int[] renderBuffer = new int[GameEngine.aspectFactor * 2];

    public static void clearScratch(int value)
    {
        for (int i = 0; i < 3; ++i)
        {
            scratch[i] = value;
        }
    }

    public static final void initialize(MIDlet midletArg, Canvas canvasArg)
    {
        // Only the first call takes effect. midlet is assigned before getCatalogUrl and
        // openPlatformLink because both read application properties through it.
        if (instance == null)
        {
            midlet = midletArg;
            catalogUrl = getCatalogUrl();
            openPlatformLink(1);
            canvas = canvasArg;
            instance = new GameEngine();
        }
    }

    // Big-endian; returns the offset after the written bytes.
    public static int writeInt(byte[] data, int offset, int value)
    {
        // Example: 0x12345678 writes 12, 34, 56, 78 and returns offset + 4. The shift of the
        // masked top byte sign-extends, but the byte cast keeps only the low 8 bits.
        data[offset++] = (byte)((value & -16777216) >> 24);
        data[offset++] = (byte)((value & 16711680) >> 16);
        data[offset++] = (byte)((value & 65280) >> 8);
        data[offset++] = (byte)(value & 255);
        return offset;
    }

    public static void resetLastResetTime()
    {
        // -1 is the marker for no recorded reset time.
        lastResetTime = -1L;
    }

    public static int readInt(byte[] data, int offset)
    {
        // Each byte is masked with 255 so a negative byte does not spread its sign; bytes FF FF FF
        // FE read back as -2.
        return (data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset] & 255;
    }

    public static final int writeShort(byte[] data, int offset, int value)
    {
        // Only the low 16 bits are written: 70000 (0x11170) becomes bytes 0x11 and 0x70.
        data[offset++] = (byte)((value & '\uff00') >> 8);
        data[offset++] = (byte)(value & 255);
        return offset;
    }

    public static final short readShort(byte[] data, int offset)
    {
        int value = (data[offset++] & 255) << 8 | data[offset] & 255;
        // The short cast sign-extends, so bytes FF FE give -2; a caller wanting 0 to 65535 must
        // mask with 0xFFFF.
        return (short)value;
    }

    public static final void clearArray(Object[] array)
    {
        // A null array is ignored rather than rejected.
        if (array != null)
        {
            for (int i = 0; i < array.length; ++i)
            {
                array[i] = null;
            }
        }
    }

    public static InputStream openResource(String path)
    {
        // Resolves the path against this class; getResourceAsStream returns null when the resource
        // is missing.
        return GameEngine.class.getResourceAsStream(path);
    }

    public static void putChar(StringBuffer buffer, int index, char ch)
    {
        // Overwrites when the index lies inside the text; any index at or past the end appends at
        // the end, so text fields overwrite rather than insert.
        if (index < buffer.length())
        {
            buffer.setCharAt(index, ch);
        }
        else
        {
            buffer.append(ch);
        }
    }

    public static void setCase(StringBuffer buffer, int index, boolean upper)
    {
        char ch = buffer.charAt(index);

        // Only ASCII letters change: 'q' (113) with upper set becomes 65 + 113 - 97 = 81, which is
        // 'Q'; digits and symbols pass through.
        if (ch >= 'a' && ch <= 'z' && upper)
        {
            ch = (char)(65 + ch - 97);
        }
        else if (ch >= 'A' && ch <= 'Z' && !upper)
        {
            ch = (char)(97 + ch - 65);
        }

        buffer.setCharAt(index, ch);
    }

    public static void sleep(long millis)
    {
        try
        {
            // Interruption is swallowed, so the call may return before the full delay.
            Thread.sleep(millis);
        }
        catch (Exception e)
        {
            ;
        }
    }

    public static void init(int length, byte[] defaults)
    {
        // The defaults array is kept by reference so setScratch can copy from it again later to
        // restore defaults.
        optionsSource = defaults;
        optionsLength = length;
        // one extra byte holds the language index
        optionsBuffer = new byte[length + 1];
        setScratch();
    }

    public static void setScratch()
    {
        // Copies only the first optionsLength bytes, leaving the trailing language byte untouched.
        System.arraycopy(optionsSource, 0, optionsBuffer, 0, optionsLength);
    }

    public static int saveOptions()
    {
        // The current language goes into the extra last byte so the saved record carries it.
        optionsBuffer[optionsLength] = languageIndex;
        return saveRecord(optionsBuffer, "options");
    }

    public static boolean loadOptions()
    {
        // The stored array replaces the buffer outright, so it must be at least optionsLength + 1
        // bytes long; with no record, false is returned and the current buffer stays.
        byte[] data = loadRecord("options");

        if (data != null)
        {
            optionsBuffer = data;

            // The language file is reread only when the stored language differs from the one in
            // use.
            if (languageIndex != optionsBuffer[optionsLength])
            {
                loadLanguage(optionsBuffer[optionsLength]);
                languageIndex = optionsBuffer[optionsLength];
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    public static final int getOption(int index)
    {
        // Masking gives 0 to 255: after setOption(i, 200), getOption(i) returns 200, not -56.
        return optionsBuffer[index] & 255;
    }

    public static final void setOption(int index, int value)
    {
        optionsBuffer[index] = (byte)value;
    }

    public static void toggleOption(int index)
    {
        // Any nonzero value toggles to 0; only 0 toggles to 1.
        if (optionsBuffer[index] == 0)
        {
            optionsBuffer[index] = 1;
        }
        else
        {
            optionsBuffer[index] = 0;
        }
    }

    public static void loadMathTables()
    {
        // File layout: three blocks, each a 16-bit count followed by that many entries; the first
        // two blocks hold 16-bit signed values, the third single unsigned bytes.
        InputStream stream = openResource("/math.raw");
        DataInputStream dataStream = new DataInputStream(stream);

        try
        {
            short count = dataStream.readShort();
            acosTable = new short[count];

            for (int i = 0; i < count; ++i)
            {
                acosTable[i] = dataStream.readShort();
            }

            count = dataStream.readShort();
            sinTable = new short[count];

            for (int i = 0; i < count; ++i)
            {
                sinTable[i] = dataStream.readShort();
            }

            count = dataStream.readShort();
            sqrtTable = new int[count];

            for (int i = 0; i < count; ++i)
            {
                // read() returns one unsigned byte as an int from 0 to 255.
                sqrtTable[i] = dataStream.read();
            }
        }
        catch (Exception e)
        {
            // A read failure is swallowed, leaving any table not yet reached null and the table
            // being read partly filled.
            ;
        }
        finally
        {
            try
            {
                dataStream.close();
                stream.close();
            }
            catch (Exception e)
            {
                ;
            }
        }
    }

    public static final int sign(int value)
    {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    public static final int randomBounded(Random source, int bound)
    {
        // wrapRange folds any int, negative ones included, into 0..bound-1: with bound 10, a raw
        // -23 becomes 7. bound must be at least 1.
        return wrapRange(source.nextInt(), 0, bound - 1);
    }

    public static final void seedRandom(long seed)
    {
        random.setSeed(seed);
    }

    public static final int nextRandomInt()
    {
        return random.nextInt();
    }

    public static final int randomBelow(int bound)
    {
        return randomBounded(random, bound);
    }

    public static final int randomRange(int min, int max)
    {
        // Both ends are inclusive: randomRange(3, 5) is 3 + randomBelow(3), giving 3, 4 or 5.
        return min + randomBelow(max - min + 1);
    }

    public static final int clamp(int value, int min, int max)
    {
        // When min exceeds max the result is max.
        return Math.min(Math.max(value, min), max);
    }

    public static final int wrapRange(int value, int min, int max)
    {
        // Inclusive range; whole spans are subtracted. With min 0, max 9 and value 23: span 10, 23
        // - 23 / 10 * 10 = 3.
        if (value > max)
        {
            int span = max - min + 1;
            return value - (value - min) / span * span;
        }
        else if (value < min)
        {
            // Whole spans are added: value -23 gives (9 + 23) / 10 = 3 spans, -23 + 30 = 7.
            int span = max - min + 1;
            return value + (max - value) / span * span;
        }
        else
        {
            return value;
        }
    }

    public static final int wrapPositive(int value, int min, int max)
    {
        // Here max is exclusive; an empty or inverted range returns min.
        int span = max - min;

        if (span <= 0)
        {
            return min;
        }
        else
        {
            // Java's % keeps the dividend's sign, so a negative offset is shifted up: value -3
            // with min 0 and max 10 gives -3, then 7.
            int offset = (value - min) % span;
            if (offset < 0)
            {
                offset += span;
            }

            return offset + min;
        }
    }

    public static final int wrapDelta(int value, int min, int max)
    {
        // Returns the amount wrapRange would add: value 23 in 0..9 gives -20, value -23 gives +30,
        // an in-range value gives 0.
        int span = max - min + 1;
        return value > max ? -((value - min) / span) * span : (value < min ? (max - value) / span * span : 0);
    }

    public static final int maxOf3(int a, int b, int c)
    {
        return Math.max(a, Math.max(b, c));
    }

    public static final int maxOf4(int a, int b, int c, int d)
    {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    public static final int minOf4(int a, int b, int c, int d)
    {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    // Cheap approximation of the Euclidean length.
    public static final int octaNorm2(int x, int y)
    {
        x = Math.abs(x);
        y = Math.abs(y);
        // Addition binds tighter than the shift, so the sum is halved: (3, 4) gives (3 + 4 + 4) >>
        // 1 = 5, exact; (1, 1) gives 1 against a true 1.414.
        return x + y + Math.max(x, y) >> 1;
    }

    public static final int octaNorm3(int x, int y, int z)
    {
        x = Math.abs(x);
        y = Math.abs(y);
        z = Math.abs(z);
        // Same formula in three axes: (1, 2, 2) gives (1 + 2 + 2 + 2) >> 1 = 3, which is exact.
        return x + y + z + maxOf3(x, y, z) >> 1;
    }

    public static final int octaDistance(Vec3 a, Vec3 b)
    {
        return octaNorm3(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static final int octaNorm(Vec3 v)
    {
        int absX = Math.abs(v.x);
        int absY = Math.abs(v.y);
        int absZ = Math.abs(v.z);
        return absX + absY + absZ + maxOf3(absX, absY, absZ) >> 1;
    }

    public static final int maxAbs3(int x, int y, int z)
    {
        // Largest absolute component, the Chebyshev length.
        return maxOf3(Math.abs(x), Math.abs(y), Math.abs(z));
    }

    public static final int maxAbs2(int x, int y)
    {
        return Math.max(Math.abs(x), Math.abs(y));
    }

    public static final int chebyshev2(int x1, int y1, int x2, int y2)
    {
        return maxAbs2(x1 - x2, y1 - y2);
    }

    public static final int manhattanLength2(int x, int y)
    {
        return Math.abs(x) + Math.abs(y);
    }

    public static final int wrapAngle(int angle, int min, int max)
    {
        // Steps one full turn at a time, so the cost grows with distance from the range: -100 in
        // 0..4095 becomes 3996.
        while (angle < min)
        {
            angle += 4096;
        }

        while (angle > max)
        {
            angle -= 4096;
        }

        return angle;
    }

    public static final int angleDelta(int x, int y)
    {
        // The component with the larger magnitude fixes the sign and the branch; acos is fed the
        // smaller one, and the second branch subtracts its result from a quarter turn (1024).
        return Math.abs(x) > Math.abs(y) ? (x > 0 ? acos(y) : -acos(y)) : 1024 - (y > 0 ? acos(x) : -acos(x));
    }

    public static final int acos(int value)
    {
        // Clamping to ±4096 keeps the input within ±1.0; shifting by 2 and adding 1024 maps it to
        // indexes 0..2048, so 0 reads index 1024, -4096 index 0 and 4096 index 2048.
        value = clamp(value, -4096, 4096);
        value >>= 2;
        value += 1024;
        value = clamp(value, 0, acosTable.length);
        return acosTable[value];
    }

    // Angles are 0..4095 for a full turn; the table covers a quarter turn.
    public static final int sin(int angle)
    {
        angle = wrapAngle(angle, 0, 4095);

        // angle >> 10 gives the quadrant, 0 to 3. Example: 1500 is quadrant 1 and reads
        // sinTable[548]; 3000 is quadrant 2 and returns -sinTable[952]. Indexes read run from 0 to
        // 1024.
        switch (angle >> 10)
        {
            case 0:
                return sinTable[angle];

            case 1:
                return sinTable[2048 - angle];

            case 2:
                return -sinTable[angle - 2048];

            case 3:
                return -sinTable[4096 - angle];

            default:
                // Not reachable once the angle is wrapped into 0..4095.
                return 0;
        }
    }

    public static final int cos(int angle)
    {
        // A quarter turn is 1024, so cos(a) equals sin(a + 1024).
        return sin(angle + 1024);
    }

    public static final void fillRotation(int[] matrix, int angle)
    {
        // Both are scaled so 4096 = 1.0.
        int cos = cos(angle);
        int sin = sin(angle);
        // Layout is cos, sin, -sin, cos; rotateVec2 reads entries 0 and 2 for x and entries 1 and
        // 3 for y.
        matrix[0] = cos;
        matrix[1] = sin;
        matrix[2] = -sin;
        matrix[3] = cos;
    }

    public static final void rotateVec2(int[] matrix, Vec2 v)
    {
        // Gives x' = cos·x - sin·y and y' = sin·x + cos·y, each shifted by 12 to drop the 4096
        // scale; both go into locals first because y needs the old x.
        int x = (matrix[0] * v.x + matrix[2] * v.y) >> 12;
        int y = (matrix[1] * v.x + matrix[3] * v.y) >> 12;
        v.x = x;
        v.y = y;
    }

    public static final void crossNormal(Vec3 forward, Vec3 up, Vec3 right)
    {
        // Builds a basis from forward and the world Y axis; forward is left unchanged, and right
        // is normalized before up is derived from forward and right.
        right.cross(unitYVec, forward);
        right.normalize();
        up.cross(forward, right);
    }

    public static final void reflectCross(Vec3 forward, Vec3 up, Vec3 right)
    {
        // Keeps up fixed: forward is rebuilt from right and up and normalized, then right is
        // rebuilt from up and the new forward.
        right.cross(unitYVec, forward);
        forward.cross(right, up);
        forward.normalize();
        right.cross(up, forward);
    }

    public static final int square(int value)
    {
        // Fixed-point square: 8192 (2.0) gives 16384 (4.0). The int product overflows once the
        // magnitude passes 46340.
        return value * value >> 12;
    }

    public static final int powSquare(int value, int count)
    {
        // Squares count - 1 times, raising value to the power 2^(count-1): 2048 (0.5) with count 3
        // goes 1024, then 256 (0.0625). A count of 1 or less returns value unchanged.
        for (int i = 1; i < count; ++i)
        {
            value = value * value >> 12;
        }

        return value;
    }

    // Table estimate refined with Newton steps.
    public static final int sqrtRefined(int value)
    {
        int estimate;

        // Each magnitude band picks a right shift that brings value into the table's index range
        // and a left shift half as large to scale the lookup back, as a square root halves
        // exponents: from 2^30 up it is >> 24 then << 8.
        if (value >= 65536)
        {
            if (value >= 16777216)
            {
                if (value >= 268435456)
                {
                    if (value >= 1073741824)
                    {
                        estimate = sqrtTable[value >> 24] << 8;
                    }
                    else
                    {
                        estimate = sqrtTable[value >> 22] << 7;
                    }
                }
                else if (value >= 67108864)
                {
                    estimate = sqrtTable[value >> 20] << 6;
                }
                else
                {
                    estimate = sqrtTable[value >> 18] << 5;
                }

                // Newton step (e + 1 + v / e) >> 1, done twice here because the lookup at these
                // sizes drops the most low bits.
                estimate = estimate + 1 + value / estimate >> 1;
                estimate = estimate + 1 + value / estimate >> 1;
            }
            else
            {
                if (value >= 1048576)
                {
                    if (value >= 4194304)
                    {
                        estimate = sqrtTable[value >> 16] << 4;
                    }
                    else
                    {
                        estimate = sqrtTable[value >> 14] << 3;
                    }
                }
                else if (value >= 262144)
                {
                    estimate = sqrtTable[value >> 12] << 2;
                }
                else
                {
                    estimate = sqrtTable[value >> 10] << 1;
                }

                // One Newton step suffices for values from 65536 up to 2^24.
                estimate = estimate + 1 + value / estimate >> 1;
            }

            // Lowers the estimate by one when its square overshoots, so the result does not exceed
            // the floor of the root.
            return estimate * estimate > value ? estimate - 1 : estimate;
        }
        else
        {
            if (value >= 256)
            {
                if (value >= 4096)
                {
                    if (value >= 16384)
                    {
                        // Below 65536 there is no Newton step: the scaled lookup plus one is
                        // corrected downward once.
                        estimate = sqrtTable[value >> 8] + 1;
                    }
                    else
                    {
                        estimate = (sqrtTable[value >> 6] >> 1) + 1;
                    }
                }
                else if (value >= 1024)
                {
                    estimate = (sqrtTable[value >> 4] >> 2) + 1;
                }
                else
                {
                    estimate = (sqrtTable[value >> 2] >> 3) + 1;
                }

                return estimate * estimate > value ? estimate - 1 : estimate;
            }
            else
            {
                // Under 256 the value indexes the table directly; negative input returns -1.
                return value < 0 ? -1 : sqrtTable[value] >> 4;
            }
        }
    }

    public static final int sqrtIntApprox(int value)
    {
        // Same band lookup as sqrtRefined but with no Newton step and no downward correction, so
        // it is cheaper and coarser.
        if (value >= 65536)
        {
            if (value >= 16777216)
            {
                if (value >= 268435456)
                {
                    return value >= 1073741824 ? sqrtTable[value >> 24] << 8 : sqrtTable[value >> 22] << 7;
                }
                else
                {
                    return value >= 67108864 ? sqrtTable[value >> 20] << 6 : sqrtTable[value >> 18] << 5;
                }
            }
            else if (value >= 1048576)
            {
                return value >= 4194304 ? sqrtTable[value >> 16] << 4 : sqrtTable[value >> 14] << 3;
            }
            else
            {
                return value >= 262144 ? sqrtTable[value >> 12] << 2 : sqrtTable[value >> 10] << 1;
            }
        }
        else if (value >= 256)
        {
            if (value >= 4096)
            {
                return value >= 16384 ? sqrtTable[value >> 8] : sqrtTable[value >> 6] >> 1;
            }
            else
            {
                return value >= 1024 ? sqrtTable[value >> 4] >> 2 : sqrtTable[value >> 2] >> 3;
            }
        }
        else
        {
            return value < 0 ? -1 : sqrtTable[value] >> 4;
        }
    }

    public static final int distanceChebyshev(Vec3 a, Vec3 b)
    {
        return maxAbs3(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static final int lengthVec2(Vec2 v)
    {
        // The squares are summed in int: 32767² × 2 = 2,147,352,578 still fits under
        // 2,147,483,647, which is why normalizeVec2 scales down only above 32767.
        return sqrtIntApprox(v.x * v.x + v.y * v.y);
    }

    public static final void normalizeVec2(Vec2 v)
    {
        int largest = maxAbs2(v.x, v.y);

        // scale down first so the squared length does not overflow
        if (largest > 32767)
        {
            // After this scaling the largest component is exactly 4096.
            v.x = (int)(((long)v.x << 12) / (long)largest);
            v.y = (int)(((long)v.y << 12) / (long)largest);
        }

        int length = lengthVec2(v);
        // Dividing the 12-bit-shifted components by the length leaves a vector of length about
        // 4096, that is 1.0.
        v.x = (v.x << 12) / length;
        v.y = (v.y << 12) / length;
    }

    public static final void setupScreen(int width, int height, Canvas screenCanvas)
    {
        // getScreenHeight reads screenHeight, so the sizes must be stored before the view bounds
        // below are computed.
        screenWidth = width;
        screenHeight = height;
        screen = screenCanvas;
        // Both values are fixed here, so both bar flags are always true. Example: a height of
        // 208 gives viewBottom 186 and viewHeight 186 - 75 + 1 = 112.
        bottomBarHeight = 22;
        topBarHeight = 75;
        hasTopBar = topBarHeight > 0;
        hasBottomBar = bottomBarHeight > 0;
        viewTop = topBarHeight;
        viewBottom = getScreenHeight() - bottomBarHeight - 0;
        viewHeight = viewBottom - viewTop + 1;
    }

    public static final void setGraphics(Graphics g)
    {
        graphics = g;
    }

    public static final Graphics getGraphics()
    {
        // isBuffered always returns false, so this returns the screen Graphics passed to
        // setGraphics.
        return isBuffered() ? backGraphics : graphics;
    }

    public static final boolean isBuffered()
    {
        // A constant false, which disables the swapped sizes and the rotated back-buffer copy in
        // flushBuffer.
        return false;
    }

    /**
     * True: the default key masks put select on the left soft key and back on the right.
     */
    public static final boolean isMirrored()
    {
        return true;
    }

    public static final boolean isLargeScreen()
    {
        return getScreenWidth() >= 240;
    }

    public static final boolean isCameraLowered()
    {
        return false;
    }

    public static final int getScreenHeight()
    {
        // In buffered mode width and height swap, matching a back buffer that flushBuffer draws
        // rotated.
        return isBuffered() ? screenWidth : screenHeight;
    }

    public static final int getScreenWidth()
    {
        return isBuffered() ? screenHeight : screenWidth;
    }

    public static final void flushBuffer()
    {
        if (isBuffered())
        {
            // Transform 6 is Sprite.TRANS_ROT270 and anchor 20 is TOP | LEFT.
            graphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 6, 0, 0, 20);
        }
    }

    // Sleeps for the rest of a 70 ms frame, at least 5 ms.
    public static final void limitFrame()
    {
        // With 30 ms spent since the last call the sleep is 40 ms; with 80 ms it is raised to 5
        // ms; the first call sleeps the full 70 ms.
        long delay = 70L;

        if (lastFrameMillis != -1L)
        {
            delay -= System.currentTimeMillis() - lastFrameMillis;

            if (delay < 5L)
            {
                delay = 5L;
            }
        }

        sleep(delay);
        // Taken after the sleep, so the next call measures only the work done between frames.
        lastFrameMillis = System.currentTimeMillis();
    }

    public static final void countFps()
    {
        ++frameCounter;
        long now = System.currentTimeMillis();

        // The first call only opens the window; after 1000 ms the count becomes fpsValue, so the
        // figure shown lags one window behind.
        if (fpsWindowStart < 0L)
        {
            fpsWindowStart = now;
        }
        else if (now - fpsWindowStart >= 1000L)
        {
            fpsValue = frameCounter;
            fpsWindowStart = now;
            frameCounter = 0;
        }

        if (showFps)
        {
            setTextColor(-65536);
            // Anchor 24 is TOP | RIGHT, placing the counter at the top-right corner; -65536 is
            // opaque red.
            drawText(screenWidth, -1, (new StringBuffer()).append("Fps ").append(fpsValue).toString(), 24);
        }
    }

    public static final void setTextColor(int color)
    {
        textColor = color;
    }

    public static final void drawShadowText(int x, int y, String text)
    {
        // Anchor 20 is TOP | LEFT.
        drawText(x, y, text, 20);
    }

    public static final void drawText(int x, int y, String text, int anchor)
    {
        // Draws on the screen Graphics rather than getGraphics, resetting the clip so an earlier
        // clip cannot cut the text.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // A black copy one pixel right and down is drawn first, then the text colour on top,
        // giving a drop shadow.
        graphics.setColor(-16777216);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    public static final void drawImageById(int id)
    {
        drawImageCentered(ResourceCache.getImage(id));
    }

    public static final void drawImageCentered(Image image)
    {
        // Clears the whole screen with clearColor before drawing.
        getGraphics().setColor(clearColor);
        getGraphics().fillRect(0, 0, getScreenWidth(), getScreenHeight());
        // Centred horizontally: a 128-wide image on a 176-wide screen starts at x 24. Vertically
        // it is centred only when the screen is taller, otherwise it is placed at the top.
        getGraphics().drawImage(image, getScreenWidth() - image.getWidth() >> 1, getScreenHeight() > image.getHeight() ? getScreenHeight() - image.getHeight() >> 1 : 0, 20);
        flushBuffer();
    }

    public static int saveRecord(byte[] data, String name)
    {
        try
        {
            // The store is created when missing and holds a single record. Results: 0 on success,
            // 1 when the store is full, 3 on any other record-store error.
            RecordStore store = RecordStore.openRecordStore(name, true);

            try
            {
                RecordEnumeration records = store.enumerateRecords(null, null, false);

                // The first save adds the record; later saves overwrite the first enumerated
                // record.
                if (records.numRecords() == 0)
                {
                    store.addRecord(data, 0, data.length);
                }
                else
                {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                }
            }
            finally
            {
                // Closes the store even when the write throws.
                store.closeRecordStore();
            }

            return 0;
        }
        catch (RecordStoreFullException e)
        {
            return 1;
        }
        catch (RecordStoreException e)
        {
            return 3;
        }
    }

    public static byte[] loadRecord(String name)
    {
        byte[] data = null;

        try
        {
            // false means a missing store throws RecordStoreNotFoundException, which returns null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);

            // Data is read only when exactly one record exists; zero or several records give null.
            if (records.numRecords() == 1)
            {
                data = store.getRecord(records.nextRecordId());
            }

            store.closeRecordStore();
            return data;
        }
        catch (RecordStoreNotFoundException e)
        {
            return null;
        }
        catch (RecordStoreException e)
        {
            return null;
        }
    }

    public static int readRecordInto(byte[] data, String name)
    {
        try
        {
            // The caller's buffer must hold the whole record, or getRecord throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            RecordStore store = RecordStore.openRecordStore(name, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);

            if (records.numRecords() == 1)
            {
                store.getRecord(records.nextRecordId(), data, 0);
            }

            store.closeRecordStore();
            // Returns 0 even when the record count is not one and the buffer was left untouched; 2
            // means no store, 3 another error.
            return 0;
        }
        catch (RecordStoreNotFoundException e)
        {
            return 2;
        }
        catch (RecordStoreException e)
        {
            return 3;
        }
    }

    public static final void reloadLanguage()
    {
        // Because the index passed is the current one, this loads only when no strings are loaded
        // yet.
        loadLanguage(languageIndex);
    }

    public static final void loadLanguage(int language)
    {
        if (strings == null || language != languageIndex)
        {
            // The index changes before the file is opened, so it holds the new value even if
            // reading fails.
            languageIndex = (byte)language;
            InputStream stream = openResource(languageFiles[language]);
            DataInputStream dataStream = new DataInputStream(stream);

            try
            {
                // Layout: one int count, then that many UTF strings.
                int count = dataStream.readInt();

                if (strings == null)
                {
                    // Allocated only on the first load and sized by that file, so later language
                    // files must not hold more entries.
                    strings = new String[count];
                }

                if (stringCache == null)
                {
                    stringCache = new String[count][];
                }
                else
                {
                    // Wrapped lines from the previous language are dropped so getStrings rewraps
                    // them.
                    clearStringCache();
                }

                if (cachedStringKeys == null)
                {
                    // Eleven slots cover string indexes 3 through 13.
                    cachedStringKeys = new String[11];
                }

                for (int i = 0; i < count; ++i)
                {
                    strings[i] = dataStream.readUTF();
                }

                // Joins strings 42, 43 and 44 with newlines into slot 42 so it wraps as one block;
                // 43 and 44 stay as they were.
                strings[42] = (new StringBuffer()).append(strings[42]).append("\n").append((new StringBuffer()).append(strings[43]).append("\n").toString()).append(strings[44]).toString();
            }
            catch (Exception e)
            {
                ;
            }
            finally
            {
                try
                {
                    // Closing the DataInputStream also closes the resource stream it wraps.
                    dataStream.close();
                }
                catch (Exception e)
                {
                    ;
                }
            }
        }
    }

    public static String[] getStrings(int index, int width)
    {
        // The cache is keyed by index only; width is used only when wrapping, so a later call with
        // another width gets lines wrapped for the first width.
        String[] lines = stringCache[index];

        // strings 3..13 may be replaced at run time, so re-wrap them when they change
        if (index >= 3 && index <= 13 && cachedStringKeys[index - 3] != strings[index])
        {
            // The check compares object references, so storing an equal but different String
            // object also forces a rewrap.
            cachedStringKeys[index - 3] = strings[index];
            lines = null;
        }

        if (lines == null)
        {
            lines = TextRenderer.wrapText(strings[index], width);
            stringCache[index] = lines;
        }

        return lines;
    }

    public static void clearStringCache()
    {
        for (int i = 0; i < stringCache.length; ++i)
        {
            stringCache[i] = null;
        }
    }

    // Replaces "%1".."%9" with the matching argument.
    private static final int replacePlaceholders(StringBuffer buffer, String[] args)
    {
        // Placeholders are one-based: "Lap %1 of %2" with args "2" and "3" becomes "Lap 2 of 3".
        // Scanning stops after args.length replacements.
        int replaced = 0;
        int argCount = args.length;

        for (int i = 0; i < buffer.length() - 1 && replaced < argCount; ++i)
        {
            if (buffer.charAt(i) == '%' && Character.isDigit(buffer.charAt(i + 1)))
            {
                int argIndex = buffer.charAt(i + 1) - 48 - 1;
                // Both deletes use the same index because the digit moves into the spot the '%'
                // left.
                buffer.deleteCharAt(i);
                buffer.deleteCharAt(i);

                // A null argument just removes the placeholder, yet it still counts as a
                // replacement.
                if (args[argIndex] != null)
                {
                    buffer.insert(i, args[argIndex]);
                }

                ++replaced;
            }
        }

        return replaced;
    }

    public static final String formatString4(int index, String arg1, String arg2, String arg3, String arg4)
    {
        // Uses the shared stringArgs, so the format methods overwrite each other's slots.
        StringBuffer buffer = new StringBuffer(strings[index]);
        stringArgs[0] = arg1;
        stringArgs[1] = arg2;
        stringArgs[2] = arg3;
        stringArgs[3] = arg4;
        replacePlaceholders(buffer, stringArgs);
        return buffer.toString();
    }

    public static final String formatString3(int index, String arg1, String arg2, String arg3)
    {
        StringBuffer buffer = new StringBuffer(strings[index]);
        stringArgs[0] = arg1;
        stringArgs[1] = arg2;
        stringArgs[2] = arg3;
        replacePlaceholders(buffer, stringArgs);
        return buffer.toString();
    }

    public static final String formatString1(int index, String arg1)
    {
        StringBuffer buffer = new StringBuffer(strings[index]);
        // Only slot 0 is set; slots 1 to 3 keep whatever an earlier call left.
        stringArgs[0] = arg1;
        replacePlaceholders(buffer, stringArgs);
        return buffer.toString();
    }

    public static final String formatTime(int millis)
    {
        // -1 marks an unknown time and fills all three fields of string 149 with "??".
        if (millis == -1)
        {
            return formatString3(149, "??", "??", "??");
        }
        else
        {
            if (millis < 0)
            {
                millis = 0;
            }

            // Example 83456 ms: seconds 83, hundredths 45, minutes 1, remaining seconds 23, giving
            // "01", "23", "45". Other negative times were already raised to 0.
            int seconds = millis / 1000;
            int hundredths = (millis - seconds * 1000) / 10;
            int minutes = seconds / 60;
            int restSeconds = seconds - minutes * 60;

            if (minutes > 99)
            {
                // Minutes are capped at 99 so the field stays two digits.
                minutes = 99;
            }

            return formatString3(149, (new StringBuffer()).append(minutes < 10 ? "0" : "").append(minutes).toString(), (new StringBuffer()).append(restSeconds < 10 ? "0" : "").append(restSeconds).toString(), (new StringBuffer()).append(hundredths < 10 ? "0" : "").append(hundredths).toString());
        }
    }

    public static void showPopup(String message)
    {
        // The popup lasts 1000 ms worth of drawPopup calls.
        popupTimer = 1000;
        popupMessage = message;
    }

    public static void drawPopup()
    {
        // Taking 75 per call from 1000 gives 14 draws (1000, 925, ... 25). The band is red and one
        // font line tall at mid-height, with yellow text anchored TOP | HCENTER (17).
        if (popupTimer > 0)
        {
            getGraphics().setColor(-65536);
            getGraphics().fillRect(0, getScreenHeight() >> 1, getScreenWidth(), getGraphics().getFont().getHeight());
            getGraphics().setColor(-256);
            getGraphics().drawString(popupMessage, getScreenWidth() >> 1, getScreenHeight() >> 1, 17);
            popupTimer = popupTimer - 75;
        }
    }

    public static void logDebug(String text) {}

    public static void logError(String text) {}

    public static void ignoreNothing() {}

    public static void logPosition(Vec3 position, int layer) {}

    public static void initTextFields()
    {
        // Must run before allocateTextField, which calls setLength on these buffers.
        for (int i = 0; i < 2; ++i)
        {
            textFieldBuffers[i] = new StringBuffer();
        }
    }

    /**
     * Slot meanings as used below: 0 in use, 1 cursor, 2 cursor shown, 3 blink timer, 4 last
     * multi-tap key, 5 letter within that key, 6 multi-tap commit timer, 7 upper case, 8 length
     * limit (none here), 9 digits only, 10 frame color, 11 cursor color, 12 first visible
     * character.
     */
    private static void resetTextField(int[] state)
    {
        state[0] = 1;
        // Integer.MAX_VALUE leaves the length unlimited; fields start in upper case. Slot 2, the
        // cursor-shown flag, is not reset and keeps its previous value.
        state[8] = Integer.MAX_VALUE;
        state[10] = -20705;
        state[11] = -1;
        state[1] = 0;
        state[3] = 0;
        state[9] = 0;
        state[7] = 1;
        state[6] = 0;
        state[4] = 0;
        state[5] = 0;
        state[12] = 0;
    }

    public static int allocateTextField()
    {
        // Takes the first free field and empties its text; returns -1 when both are in use.
        for (int i = 0; i < 2; ++i)
        {
            if (textFieldState[i][0] == 0)
            {
                resetTextField(textFieldState[i]);
                textFieldBuffers[i].setLength(0);
                return i;
            }
        }

        return -1;
    }

    public static int releaseTextField(int field)
    {
        // Returning -1 lets a caller clear its handle in one statement; the text stays until the
        // field is reallocated.
        textFieldState[field][0] = 0;
        return -1;
    }

    public static void setTextFieldColor(int field, int color)
    {
        textFieldState[field][10] = color;
    }

    public static int drawTextField(int field, int x, int width, int y, int height, int style)
    {
        int[] state = textFieldState[field];
        // The right-hand column, as wide as "ABC", holds the input-mode indicator; the rest is the
        // text area.
        int modeWidth = TextRenderer.stringWidth("ABC");
        graphics.setColor(state[10]);
        int textWidth = width - modeWidth;
        // The frame surrounds only the text area and sits 2 pixels up and left of the text origin.
        graphics.drawRect(x - 2, y - 2, width - modeWidth, Math.abs(height));

        // Shows "123" in digits-only mode, otherwise "ABC" or "abc" according to the case flag.
        if (state[9] == 1)
        {
            TextRenderer.drawString("123", graphics, x + 1 + (width - modeWidth), y, style);
        }
        else
        {
            TextRenderer.drawString(state[7] == 1 ? "ABC" : "abc", graphics, x + 1 + (width - modeWidth), y, style);
        }

        String text = textFieldBuffers[field].toString();
        int end;

        // scroll so the cursor stays visible
        if (state[1] >= state[12])
        {
            // Measures from the first visible character through the cursor and drops leading
            // characters until that span fits.
            end = TextRenderer.substringWidth(text, state[12], state[1] + 1);

            while (end > textWidth)
            {
                end -= TextRenderer.charWidth(text.charAt(state[12]));
                ++state[12];
            }
        }
        else
        {
            // A cursor left of the view makes the view start at the cursor.
            state[12] = state[1];
        }

        // Trailing characters are then dropped until the visible slice fits the text area.
        end = text.length();
        int visibleWidth = TextRenderer.substringWidth(text, state[12], end);

        while (visibleWidth > textWidth)
        {
            visibleWidth -= TextRenderer.charWidth(text.charAt(end - 1));
            --end;
        }

        // The cursor is drawn only during the visible phase of the blink.
        if (state[2] == 1)
        {
            graphics.setColor(state[11]);
            int cursorX = x;
            int cursor = state[1];
            int i;

            // The cursor's x is the sum of character widths from the first visible character to
            // the cursor.
            for (i = state[12]; i < cursor; ++i)
            {
                cursorX += TextRenderer.charWidth(textFieldBuffers[field].charAt(i));
            }

            // Over a character the cursor is a filled block of that character's width; at the end
            // of the text it is a vertical line.
            if (cursor < textFieldBuffers[field].length())
            {
                i = TextRenderer.charWidth(textFieldBuffers[field].charAt(cursor));
                graphics.fillRect(cursorX, y - 1, i, Math.abs(height));
            }
            else
            {
                graphics.drawLine(cursorX, y - 1, cursorX, y - height - 2);
            }
        }

        // Only the visible slice, from the first visible character to end, is drawn.
        TextRenderer.drawSubstring(text, graphics, x, y, style, 0, 0, state[12], end);
        // Returns the y where the next row can start.
        return y + height;
    }

    public static void setTextFieldFlag(int field, boolean enabled)
    {
        textFieldState[field][2] = enabled ? 1 : 0;
    }

    private static void resetFieldState(int field)
    {
        // Ends the current multi-tap sequence: commit timer, last key and letter index go back to
        // 0.
        int[] state = textFieldState[field];
        state[6] = 0;
        state[4] = 0;
        state[5] = 0;
    }

    private static void insertChar(int field, char ch)
    {
        int[] state = textFieldState[field];

        // A letter still waiting for its commit timer is committed first by moving the cursor past
        // it.
        if (state[6] > 0)
        {
            ++state[1];
            resetFieldState(field);
        }

        // At the length limit nothing is written; otherwise putChar overwrites or appends and the
        // cursor advances.
        if (state[1] < state[8])
        {
            putChar(textFieldBuffers[field], state[1], ch);
            ++state[1];
        }
    }

    // Multi-tap entry: repeated presses of the same key cycle through its letters.
    private static void cycleKey(int field, int key, int letterGroup)
    {
        int[] state = textFieldState[field];
        StringBuffer buffer = textFieldBuffers[field];

        // A different key starts at its first letter; if the previous letter is still pending, the
        // cursor first moves past it so the new letter goes to the next position.
        if (state[4] != key)
        {
            state[4] = key;
            state[5] = 0;

            if (state[6] > 0)
            {
                ++state[1];
            }
        }
        else
        {
            ++state[5];

            // Repeated presses wrap: group 0 gives a, b, c, 2, then a again.
            if (state[5] >= keypadLetters[letterGroup].length())
            {
                state[5] = 0;
            }
        }

        // At the limit the cursor is held there and nothing is written.
        if (state[1] >= state[8])
        {
            state[1] = state[8];
        }
        else
        {
            // The letter is written at the cursor without advancing, so another press of the same
            // key replaces it; 1000 ms without a press commits it.
            state[6] = 1000;
            putChar(buffer, state[1], keypadLetters[letterGroup].charAt(state[5]));
            setCase(buffer, state[1], state[7] != 0);
        }
    }

    public static void handleFieldKey(int field, KeyInput keys)
    {
        int[] state = textFieldState[field];
        StringBuffer buffer = textFieldBuffers[field];
        // Called once per frame; timers count down 75 ms per call.
        state[3] -= 75;

        // cursor blink
        if (state[3] < 0)
        {
            // The cursor visibility flips every 300 ms.
            state[3] = 300;
            state[2] = 1 - state[2];
        }

        int cursorMove = 0;

        // Key bit 16384 moves the cursor left and 32768 moves it right.
        if (keys.isHeld(16384))
        {
            cursorMove = -1;
        }
        else if (keys.isHeld(32768))
        {
            cursorMove = 1;
        }

        // When the commit timer runs out the pending letter is kept and the key is cleared, so the
        // next press of the same key starts a new letter.
        if (state[6] > 0)
        {
            state[6] -= 75;

            if (state[6] <= 0)
            {
                ++state[1];
                resetFieldState(field);
            }
        }

        // The cursor may equal the text length, which is the append position.
        state[1] = clamp(state[1] + cursorMove, 0, buffer.length());
        boolean numericOnly = state[9] == 1;

        // An else-if chain, so only one key is handled per call and earlier tests take priority.
        if (keys.isHeld(1))
        {
            insertChar(field, '0');
        }
        else if (keys.isHeld(2))
        {
            insertChar(field, '1');
        }
        else if (!numericOnly && keys.isHeld(1024))
        {
            // The underscore and the case toggle are available only outside digits-only mode.
            insertChar(field, '_');
        }
        else if (keys.isHeld(4))
        {
            // In digits-only mode each letter key inserts its digit directly instead of cycling
            // letters.
            if (numericOnly)
            {
                insertChar(field, '2');
            }
            else
            {
                cycleKey(field, 4, 0);
            }
        }
        else if (keys.isHeld(8))
        {
            if (numericOnly)
            {
                insertChar(field, '3');
            }
            else
            {
                cycleKey(field, 8, 1);
            }
        }
        else if (keys.isHeld(16))
        {
            if (numericOnly)
            {
                insertChar(field, '4');
            }
            else
            {
                cycleKey(field, 16, 2);
            }
        }
        else if (keys.isHeld(32))
        {
            if (numericOnly)
            {
                insertChar(field, '5');
            }
            else
            {
                cycleKey(field, 32, 3);
            }
        }
        else if (keys.isHeld(64))
        {
            if (numericOnly)
            {
                insertChar(field, '6');
            }
            else
            {
                cycleKey(field, 64, 4);
            }
        }
        else if (keys.isHeld(128))
        {
            if (numericOnly)
            {
                insertChar(field, '7');
            }
            else
            {
                cycleKey(field, 128, 5);
            }
        }
        else if (keys.isHeld(256))
        {
            if (numericOnly)
            {
                insertChar(field, '8');
            }
            else
            {
                cycleKey(field, 256, 6);
            }
        }
        else if (keys.isHeld(512))
        {
            if (numericOnly)
            {
                insertChar(field, '9');
            }
            else
            {
                cycleKey(field, 512, 7);
            }
        }
        else if (!numericOnly && keys.isHeld(2048))
        {
            // Toggles case; a still-pending letter is restyled at once so the change is visible.
            state[7] = 1 - state[7];

            if (state[6] > 0)
            {
                setCase(buffer, state[1], state[7] != 0);
            }
        }
        else if (keys.isHeld(8388608))
        {
            // Deletes the character under the cursor, or the one before it when the cursor is at
            // the end.
            if (state[1] < buffer.length())
            {
                buffer.deleteCharAt(state[1]);
            }
            else if (buffer.length() > 0)
            {
                --state[1];
                buffer.deleteCharAt(state[1]);
            }
        }
    }

    public static int nextTick()
    {
        ++loadingSteps;
        return loadingSteps;
    }

    public static void drawLoadingBar()
    {
        // The outer frame spans 80% of the width from x at 10%, at 90% of the height, 4% tall: on
        // 176 by 208 that is 140 by 8 at (17, 187).
        int barWidth = getScreenWidth() * 80 / 100;
        int barHeight = getScreenHeight() * 4 / 100;
        int barX = getScreenWidth() * 10 / 100;
        int barY = getScreenHeight() * 90 / 100;
        Graphics g = getGraphics();
        g.setColor(8339207);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        int fillHeight = getScreenHeight() * 2 / 100;
        int marginY = barHeight - fillHeight;

        // Margins are forced to at least 4 pixels and made even so the fill sits centred: on 176
        // by 208 the height margin is 4 (fillY 189) and the width margin of 3 becomes 4, giving
        // fill width 136 at x 19.
        if (marginY < 4)
        {
            fillHeight -= 4 - marginY;
            marginY = 4;
        }
        else if ((marginY & 1) != 0)
        {
            ++fillHeight;
            --marginY;
        }

        int fillY = barY + (marginY >> 1);
        int fillMaxWidth = getScreenWidth() * 78 / 100;
        int marginX = barWidth - fillMaxWidth;

        if (marginX < 4)
        {
            fillMaxWidth -= 4 - marginX;
            marginX = 4;
        }
        else if ((marginX & 1) != 0)
        {
            ++fillMaxWidth;
            --marginX;
        }

        int fillX = barX + (marginX >> 1);
        // Each nextTick step adds 10% of the fill width, so ten steps fill it; five steps on the
        // example above give 68 pixels.
        int fillWidth = loadingSteps * 10 * fillMaxWidth / 100;

        if (fillWidth > 0)
        {
            g.setColor(16756511);
            g.fillRect(fillX, fillY, fillWidth, fillHeight);
        }

        flushBuffer();
    }

    public static void drawStatusBar(String text, int color, int y)
    {
        getGraphics().setColor(color);
        // The band is one text line plus 4 pixels tall, with the text 2 pixels below its top.
        getGraphics().fillRect(0, y, getScreenWidth(), TextRenderer.getLineHeight() + 4);
        TextRenderer.drawStringAligned(text, getGraphics(), getScreenWidth() >> 1, y + 2, 9, 2);
        flushBuffer();
    }

    public static boolean isNotBuffered()
    {
        return !isBuffered();
    }

    public static int countLanguages()
    {
        // Counted once and cached; if none are available the count stays 0 and is recomputed on
        // every call.
        if (languageCount == 0)
        {
            for (int i = 0; i < 5; ++i)
            {
                if (isLanguageAvailable(i))
                {
                    ++languageCount;
                }
            }
        }

        return languageCount;
    }

    public static boolean isLanguageAvailable(int language)
    {
        // Without the language-list property every language counts as available.
        String languages = midlet.getAppProperty("UNITYLANGUAGE");

        if (languages == null)
        {
            return true;
        }
        else
        {
            // When this second property is present, only language 0 is offered.
            if (midlet.getAppProperty("OPERATORCOMMUNITY") != null)
            {
                return 0 == language;
            }
            else
            {
                // Each code may appear anywhere in the property string; cases follow the
                // languageFiles order.
                switch (language)
                {
                    case 0:
                        return languages.indexOf("EN") != -1;

                    case 1:
                        return languages.indexOf("FR") != -1;

                    case 2:
                        return languages.indexOf("IT") != -1;

                    case 3:
                        return languages.indexOf("DE") != -1;

                    case 4:
                        return languages.indexOf("ES") != -1;

                    default:
                        return false;
                }
            }
        }
    }

    public static String getCatalogUrl()
    {
        String url = midlet.getAppProperty("UNITYGAMECATALOGURL");

        if (url != null)
        {
            // Surrounding whitespace is trimmed from the property value.
            url = url.trim();
        }

        return url;
    }

    public static boolean hasCatalogUrl()
    {
        // Reflects the value cached by initialize, not a fresh property read.
        return catalogUrl != null;
    }

    public static void ignoreStub() {}

    public static void openPlatformLink(int link)
    {
        String url;

        if (link == 0)
        {
            // Music is stopped before the URL is handed to the platform.
            url = getCatalogUrl();

            if (url != null)
            {
                try
                {
                    stopAllMusic();
                    midlet.platformRequest(url);
                }
                catch (Exception e)
                {
                    ;
                }

                // Runs even when platformRequest throws, since the exception is swallowed above.
                Flatout3D.instance.startLoading();
            }
        }

        if (link == 1)
        {
            // The two application properties are concatenated into the exit URI given to the
            // carrier utility class.
            StringBuffer exitUri = new StringBuffer();
            exitUri.append(midlet.getAppProperty("PCS-Game-Lobby-URI"));
            exitUri.append(midlet.getAppProperty("PCS-Game-Main"));
            com.sprintpcs.util.System.setExitURI(exitUri.toString());
        }
    }

    public static int getPendingCount()
    {
        return pendingCount;
    }

    // Pools are used as stacks: objects must be released in reverse order.
    private static final Object borrowObject(int pool)
    {
        // Post-increment hands out the current slot; exceeding the pool size throws
        // ArrayIndexOutOfBoundsException. The object keeps whatever values it last held.
        return objectPools[pool][poolIndex[pool]++];
    }

    private static final void releaseObject(Object object, int pool)
    {
        // The object argument is ignored; only the index steps back, so releases must mirror
        // borrows.
        --poolIndex[pool];
    }

    public static final void initPools()
    {
        for (int i = 0; i < 3; ++i)
        {
            // Resetting the indices makes any objects still borrowed reusable; this must run
            // before the first borrow.
            poolIndex[i] = 0;
        }

        // Pool sizes are 15 Vec2, 15 Vec3 and 10 Matrix objects.
        objectPools[1] = new Vec2[15];

        for (int i = 0; i < 15; ++i)
        {
            objectPools[1][i] = new Vec2();
        }

        objectPools[0] = new Vec3[15];

        for (int i = 0; i < 15; ++i)
        {
            objectPools[0][i] = new Vec3();
        }

        objectPools[2] = new Matrix[10];

        for (int i = 0; i < 10; ++i)
        {
            objectPools[2][i] = new Matrix();
        }
    }

    public static final Vec2 borrowVec2At(int x, int y)
    {
        Vec2 v = (Vec2)borrowObject(1);
        v.set(x, y);
        return v;
    }

    public static final Vec2 copyVec2(Vec2 source)
    {
        Vec2 v = (Vec2)borrowObject(1);
        v.set(source.x, source.y);
        return v;
    }

    public static final Vec2 borrowVec2()
    {
        // Returned without setting, so it holds values from its previous use.
        return (Vec2)borrowObject(1);
    }

    public static final void releaseVec2(Vec2 v)
    {
        releaseObject(v, 1);
    }

    public static final Vec3 copyVec3(Vec3 source)
    {
        Vec3 v = (Vec3)borrowObject(0);
        v.set(source);
        return v;
    }

    public static final Vec3 borrowVec3At(int x, int y, int z)
    {
        Vec3 v = (Vec3)borrowObject(0);
        v.set(x, y, z);
        return v;
    }

    public static final Vec3 borrowVec3()
    {
        return (Vec3)borrowObject(0);
    }

    public static final void releaseVec3(Vec3 v)
    {
        releaseObject(v, 0);
    }

    public static final Matrix borrowMatrix()
    {
        return (Matrix)borrowObject(2);
    }

    public static final Matrix copyMatrix(Matrix source)
    {
        Matrix m = (Matrix)borrowObject(2);
        m.copyFrom(source);
        return m;
    }

    public static final void releaseMatrix(Matrix m)
    {
        releaseObject(m, 2);
    }

    private static void prepareMidi(int track)
    {
        // Preparing a track different from the last one prepared closes that player and clears its
        // slot first.
        String path = Resources.soundPaths[track];

        if (track != lastTrack && lastTrack != -1)
        {
            closeTrack(lastTrack);
            players[lastTrack] = null;
        }

        // A player is created only once per track; lastTrack is recorded before realize, so it is
        // set even when realize throws.
        if (players[track] == null)
        {
            try
            {
                players[track] = Manager.createPlayer(openResource(path), "audio/midi");
                lastTrack = track;
                players[track].realize();
            }
            catch (Exception e)
            {
                ;
            }
        }
    }

    public static void preloadTrack(int track) {}

    public static boolean isAnyPlaying()
    {
        // State 400 is Player.STARTED.
        Player[] list = players;

        for (int i = 0; i < Resources.soundPaths.length; ++i)
        {
            if (list[i] != null && list[i].getState() == 400)
            {
                return true;
            }
        }

        return false;
    }

    public static void playTrack(int track, boolean force)
    {
        // Plays only while option 2 is nonzero; force starts the track even when another is
        // playing.
        if (getOption(2) > 0 && (!isAnyPlaying() || force))
        {
            startTrack(track);
        }
    }

    private static void startTrack(int track)
    {
        // The flag is cleared before the recursive call, so the recursion goes only one level.
        if (musicPending)
        {
            musicPending = false;
            startTrack(7);
        }

        // The previous track is stopped before currentTrack changes, because stopTrackPlayer acts
        // only on the current track.
        if (track != currentTrack && currentTrack != -1)
        {
            stopTrack(currentTrack);
            deallocateTrack(currentTrack);
        }

        currentTrack = track;

        // The player is created on first use.
        if (players[track] == null)
        {
            prepareMidi(track);
        }

        if (players[track] != null)
        {
            try
            {
                VolumeControl volume = (VolumeControl)((Controllable)players[track]).getControl("VolumeControl");

                if (volume != null)
                {
                    // MMAPI volume runs 0 to 100.
                    volume.setLevel(20);
                }

                players[track].start();
            }
            catch (Exception e)
            {
                ;
            }
        }
    }

    public static void stopTrack(int track)
    {
        stopTrackPlayer(track);
    }

    public static void stopTrackPlayer(int track)
    {
        // Calls for any track other than the current one are ignored.
        if (currentTrack != track)
        {
            return;
        }

        if (players[track] != null)
        {
            try
            {
                // Only a STARTED player is stopped, closed and cleared, so the next start creates
                // a fresh one; a player in another state is left as it is.
                if (players[track].getState() == 400)
                {
                    players[track].stop();
                    players[track].close();
                    players[track] = null;
                }
            }
            catch (Exception e)
            {
                ;
            }
        }
    }

    private static void deallocateTrack(int track)
    {
        if (players[track] != null)
        {
            try
            {
                // 300 is Player.PREFETCHED; deallocate returns it to REALIZED. A player already
                // closed and cleared by stopTrack is skipped.
                if (players[track].getState() == 300)
                {
                    players[track].deallocate();
                }
            }
            catch (Exception e)
            {
                ;
            }
        }
    }

    private static void closeTrack(int track)
    {
        if (players[track] != null)
        {
            // Closes without clearing the slot; prepareMidi clears it afterwards.
            players[track].close();
        }
    }

    public static void ignoreInt2(int value) {}

    // Vibrates only while option 3 (vibration) is on.
    public static void vibrate(int millis)
    {
        if (getOption(3) == 1)
        {
            Display.getDisplay(midlet).vibrate(millis);
        }
    }

    public static void stopAllMusic()
    {
        // Every player is stopped, closed and cleared; if one throws, its slot keeps the player
        // and the loop moves on.
        for (int i = 0; i < players.length; ++i)
        {
            if (players[i] != null)
            {
                try
                {
                    players[i].stop();
                    players[i].close();
                    players[i] = null;
                }
                catch (Exception e)
                {
                    ;
                }
            }
        }
    }

    public static void drawImageRegion(Image image, int x, int y, int anchor, int frame, int frameCount)
    {
        // Frames are stacked vertically: a 64-pixel-tall image with 4 frames has 16-pixel frames,
        // and frame 2 starts at y 32. Transform 0 draws it unrotated.
        int frameHeight = image.getHeight() / frameCount;
        getGraphics().drawRegion(image, 0, frameHeight * frame, image.getWidth(), frameHeight, 0, x, y, anchor);
    }

    public static void drawImageAt(Image image, int x, int y, int anchor)
    {
        getGraphics().drawImage(image, x, y, anchor);
    }

    public static final void drawRayQuad(int x, int y, int z, int dirX, int dirY, int dirZ, int halfWidth)
    {
        // The ints are wrapped in pooled vectors, released in reverse order of borrowing.
        Vec3 start = borrowVec3At(x, y, z);
        Vec3 direction = borrowVec3At(dirX, dirY, dirZ);
        drawRay(start, direction, halfWidth);
        releaseVec3(direction);
        releaseVec3(start);
    }

    // Draws a camera-facing quad from start to start + direction.
    public static final void drawRay(Vec3 start, Vec3 direction, int halfWidth)
    {
        // Five Vec3 borrows follow; each must be released in reverse order to keep the pool's
        // stack order.
        Vec3 toStart = borrowVec3();
        Vec3 cameraPos = borrowVec3();
        SceneRenderer.getCamera().getTransform().getTranslation(cameraPos);
        toStart.set(start);
        toStart.subtract(cameraPos);
        // cameraPos is on top of the stack here, so releasing it early is allowed; its slot is
        // reused by the axis copy.
        releaseVec3(cameraPos);
        toStart.normalize();
        Vec3 axis = copyVec3(direction);
        axis.normalize();
        Vec3 side = borrowVec3();
        // side is perpendicular to both the ray and the line of sight, so the quad's face turns
        // toward the camera; it is scaled to halfWidth.
        side.cross(axis, toStart);
        side.scale(halfWidth);
        Vec3 end = copyVec3(start);
        end.add(direction);
        // Corners are start + side, end + side, end - side and start - side; a new array is built
        // on every call.
        int[] vertices = new int[] {start.x + side.x, start.y + side.y, start.z + side.z, end.x + side.x, end.y + side.y, end.z + side.z, end.x - side.x, end.y - side.y, end.z - side.z, start.x - side.x, start.y - side.y, start.z - side.z};
        // Four coordinate pairs, one per corner, built from values read from ResourceCache.
        renderBuffer[0] = ResourceCache.getValue(1, 17, 0) + ResourceCache.getValue(1, 17, 2) - 1;
        renderBuffer[1] = ResourceCache.getValue(1, 17, 1);
        renderBuffer[2] = ResourceCache.getValue(1, 17, 0);
        renderBuffer[3] = ResourceCache.getValue(1, 17, 1) + ResourceCache.getValue(1, 3, 3) - 1;
        renderBuffer[4] = ResourceCache.getValue(1, 17, 0) + ResourceCache.getValue(1, 17, 2) - 1;
        renderBuffer[5] = ResourceCache.getValue(1, 17, 1) + ResourceCache.getValue(1, 3, 3) - 1;
        renderBuffer[6] = ResourceCache.getValue(1, 17, 0);
        renderBuffer[7] = ResourceCache.getValue(1, 17, 1);
        // The renderer is enabled only for this one overlay update and disabled again right after.
        SceneRenderer.setEnabled(true);
        SceneRenderer.updateOverlay(1, vertices, null, renderBuffer, 0, 8, null, -1, true);
        SceneRenderer.setEnabled(false);
        // Released in reverse borrow order: end, side, axis, then toStart.
        releaseVec3(end);
        releaseVec3(side);
        releaseVec3(axis);
        releaseVec3(toStart);
    }
}
