/*
 * Runs a MIDP game's main loop and holds the shared static state used by the canvas, the input
 * handlers and the drawing helpers. A thread running run calls tick over and over. Each tick takes
 * one input snapshot, calls GameEngine.update, forces a repaint whose render path calls
 * GameEngine.paint and then draws soft-key labels, an optional frame-rate readout and a timed
 * message, and finally sleeps to pace frames near 42 ms. Key events become bit masks in keyState,
 * which each update copies to prevKeyState for the query and consume methods. Other helpers cover
 * resource and sprite drawing through an 8-deep clip stack, 10-bit fixed-point math and small
 * integer utilities.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMain implements Runnable {
    public static final int MBOOSTER_MAX_INSTANCES = 0;
    /**
     * Cleared from outside to end the while loop in run; volatile so the loop thread sees the
     * change.
     */
    public static volatile boolean running;
    private static int frameCount;
    /**
     * Starts at the wall-clock time when run begins, then grows only by the frame gaps that
     * updateTimer accepts.
     */
    private static long elapsedTime;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Once set by forceSize, it blocks any later setScreenSize call from changing the screen
     * dimensions.
     */
    private static boolean forcedSize;
    /**
     * Bits gathered by pressKey; the next updateKeyState removes them from keyState after the
     * snapshot has seen them.
     */
    private static int pressedKeys;
    /**
     * Live key bits, set by onKeyEvent and cleared by the consume methods or by updateKeyState.
     */
    private static int keyState;
    /**
     * Snapshot of keyState taken once per update; every is*Pressed query reads this value, not the
     * live one.
     */
    private static int prevKeyState;
    private static Canvas canvas;
    private static Graphics graphics;
    /**
     * Font.getFont(64, 1, 0) asks for a proportional, bold, medium font; smallFont below is
     * proportional, plain and small.
     */
    public static final Font boldFont = Font.getFont(64, 1, 0);
    public static final Font boldFontAlt = Font.getFont(64, 1, 0);
    public static final Font smallFont = Font.getFont(64, 0, 8);
    /**
     * Holds 0x20000 and 0x40000 bits raised by onKeyEvent until takePendingFlags reads and clears
     * them.
     */
    private static int pendingFlags;
    public static int lastTriggerFrame = 0;
    /**
     * Each row is one item: bytes 0-1 hold a big-endian text id, and byte 2 is negative for a text
     * label or otherwise holds an image resource id.
     */
    public static byte[][] menuItems;
    /**
     * Index into menuItems, or -1 for no label on that side; set through setSoftKeys.
     */
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    private static Font currentFont;
    public static boolean softKeysHidden;
    /**
     * When true, the two key codes -6 and -7 swap roles, and the soft-key indices are swapped as
     * well.
     */
    public static boolean mirrored;
    /**
     * Each entry stores x1, y1, x2, y2 (exclusive ends); clipDepth indexes the top entry and is -1
     * when the stack is empty.
     */
    private static final int[][] clipStack;
    private static int clipDepth;
    public static long frameTime;
    private static long lastFpsTime;
    private static long lastTickTime;
    private static int fpsCounter;
    private static String fpsText;
    private static StringBuffer fpsBuffer;
    private static String message;
    private static int messageTimer;
    /**
     * Bit i is set while cheat i (a row of table 40) is on; isCheatActive tests it.
     */
    private static int cheatMask;
    private static final int[] cheatCodes;
    private static int cheatIndex;
    private static long curTime;
    private static long lastFrameStart;
    private static long sleepMillis;
    /**
     * Set after initOnce runs an update and cleared by renderFrame, so exactly one update runs
     * between paints.
     */
    private static boolean initialized;
    /**
     * volatile because requestFrame and finishFrame may run on different threads.
     */
    public static volatile boolean eventPending;
    private static Random random;
    public static final int[] scratchA;
    public static final int[] scratchB;
    
    /**
     * If the size already matches, nothing changes and forcedSize stays false. Otherwise
     * setScreenSize must run before the flag is set, or the write would be skipped.
     */
    public static final void forceSize(final int forceWidth, final int forceHeight) {
        Log.debug("forced Width:" + forceWidth + " forced Height:" + forceHeight);
        if (forceWidth != GameMain.screenWidth || forceHeight != GameMain.screenHeight) {
            setScreenSize(forceWidth, forceHeight);
            GameMain.forcedSize = true;
        }
    }
    
    /**
     * Writes the size only while no size has been forced. For example, after forceSize(240, 320),
     * a later setScreenSize(176, 208) leaves 240x320 in place.
     */
    public static final void setScreenSize(final int forceWidth, final int forceHeight) {
        Log.debug("forcedSize:" + GameMain.forcedSize);
        Log.debug("Landscape:false");
        Log.debug("Layout Dynamic:false");
        if (!GameMain.forcedSize) {
            GameMain.screenWidth = forceWidth;
            GameMain.screenHeight = forceHeight;
        }
        Log.debug("ScreenWidth: " + GameMain.screenWidth);
        Log.debug("ScreenHeighth: " + GameMain.screenHeight);
    }
    
    public static final void start(final MIDlet midlet) {
        GameMain.canvas = new GameCanvas();
        Display.getDisplay(midlet).setCurrent(GameMain.canvas);
    }
    
    public static final void init() {
        initSpriteSizes();
    }
    
    /**
     * The snapshot comes first, so a key pressed and then marked in pressedKeys within one frame
     * is still seen by exactly one update before its bit is dropped.
     */
    private static final void updateKeyState() {
        prevKeyState = GameMain.keyState;
        GameMain.keyState &= ~GameMain.pressedKeys;
        GameMain.pressedKeys = 0;
    }
    
    public static final void resetInput() {
        GameMain.pendingFlags = 0;
        GameMain.pressedKeys = 0;
        GameMain.keyState = 0;
        prevKeyState = 0;
    }
    
    public static final int takePendingFlags() {
        final int flags = GameMain.pendingFlags;
        GameMain.pendingFlags = 0;
        return flags;
    }
    
    /**
     * Leaves room for one line of the current font plus 2 pixels. For example, a 320-pixel screen
     * with a 16-pixel font gives 302.
     */
    public static final int getContentHeight() {
        return GameMain.screenHeight - (2 + getFontHeight(GameMain.currentFont));
    }
    
    /**
     * Stores g so the static drawing helpers can reach it. The lock on g keeps a paint from
     * overlapping other code that also synchronizes on it.
     */
    public static final void render(final Graphics g) {
        GameMain.graphics = g;
        synchronized (g) {
            renderFrame();
        }
    }
    
    private static void renderFrame() {
        // The clip stack is reset every frame, so any saveClip left unbalanced by the previous
        // frame does not carry over.
        GameMain.clipDepth = -1;
        GameMain.graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // Undoes any translation left on the Graphics, so that drawing starts at the screen
        // origin.
        GameMain.graphics.translate(-GameMain.graphics.getTranslateX(), -GameMain.graphics.getTranslateY());
        try {
            GameEngine.paint(GameMain.graphics);
        }
        catch (Throwable e) {
            printError(e);
        }
        if (!GameMain.softKeysHidden) {
            drawSoftKeys();
        }
        final long now = System.currentTimeMillis();
        // The frame-rate readout appears only while cheat bit 5 is on. It is measured over 16
        // frames, and dt >> 4 gives the average milliseconds per frame.
        if (isCheatActive(5)) {
            if (--GameMain.fpsCounter == 0) {
                GameMain.fpsCounter = 16;
                final int dt = (int)(now - GameMain.lastFpsTime);
                GameMain.lastFpsTime = now;
                final int frameMs = dt >> 4;
                if (frameMs > 0) {
                    // frames per second with 10 fractional bits, rounded to tenths
                    final int fpsFixed = 1024000 / frameMs + 51;
                    final int fpsInt = fpsFixed >> 10;
                    if (GameMain.fpsBuffer == null) {
                        GameMain.fpsBuffer = new StringBuffer();
                    }
                    GameMain.fpsBuffer.setLength(0);
                    GameMain.fpsBuffer.append(fpsInt);
                    GameMain.fpsBuffer.append('.');
                    GameMain.fpsBuffer.append(10 * (fpsFixed - (fpsInt << 10)) >> 10);
                    GameMain.fpsText = GameMain.fpsBuffer.toString();
                }
            }
            if (GameMain.fpsText != null) {
                GameMain.graphics.setColor(0);
                GameMain.graphics.fillRect(0, 38, getStringWidth(GameMain.fpsText, GameMain.smallFont) + 4, getFontHeight(GameMain.smallFont) + 6);
                GameMain.graphics.setColor(16777215);
                GameMain.graphics.setFont(GameMain.smallFont);
                GameMain.graphics.drawString(GameMain.fpsText, 2 + 0, 40 + 0, 4 | 16);
            }
        }
        // Runs after paint so that the time spent painting counts toward the gap measured in
        // updateTimer.
        updateTimer(now);
        // A message stays on screen for 30 painted frames, centred across a black band at
        // mid-height.
        if (GameMain.messageTimer > 0) {
            GameMain.graphics.setColor(0);
            GameMain.graphics.fillRect(0, (GameMain.screenHeight >> 1) - 2, GameMain.screenWidth, GameMain.smallFont.getHeight() + 4);
            GameMain.graphics.setColor(16777215);
            GameMain.graphics.setFont(GameMain.smallFont);
            GameMain.graphics.drawString(GameMain.message, GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 1 | 16);
            --GameMain.messageTimer;
        }
        ++GameMain.frameCount;
        // Lets the next tick run GameEngine.update again, now that this frame has been painted.
        GameMain.initialized = false;
    }
    
    /**
     * Gaps of 672 ms or more, such as time spent paused, are dropped from elapsedTime, while
     * lastTickTime is still moved to now. Nothing is counted while the canvas is hidden.
     */
    private static final void updateTimer(final long now) {
        if (GameMain.canvas.isShown()) {
            final long dt;
            if ((dt = Math.abs(now - GameMain.lastTickTime)) < 672L) {
                GameMain.elapsedTime += dt;
            }
            GameMain.lastTickTime = now;
        }
    }
    
    /**
     * Labels are anchored at their bottom, one pixel above the screen's bottom edge: the left
     * label is left-aligned at x 3, the right one right-aligned 3 pixels from the right edge.
     */
    private static void drawSoftKeys() {
        if (GameMain.leftSoftKey != -1) {
            final byte kind = GameMain.menuItems[GameMain.leftSoftKey][2];
            final int n = 0;
            final int n2 = 0 + GameMain.screenHeight - 1 + n;
            if (kind < 0) {
                // Negative kind: the label is the text whose id is read as a big-endian short from
                // bytes 0-1 of the menu item.
                drawString(GameMain.graphics, GameMain.currentFont, 16777215, ResourceManager.getText(ResourceManager.readBigEndianShort(GameMain.menuItems[GameMain.leftSoftKey], 0)), 3 + 0, n2, 32 | 4);
            }
            else {
                drawItem(kind, 3, n2, true, 32 | 4);
            }
        }
        if (GameMain.rightSoftKey != -1) {
            final byte kind2 = GameMain.menuItems[GameMain.rightSoftKey][2];
            final int n3 = GameMain.screenWidth - 3;
            final int n4 = 0;
            final int n5 = n3;
            final int n6 = 0 + GameMain.screenHeight - 1 + n4;
            if (kind2 < 0) {
                drawString(GameMain.graphics, GameMain.currentFont, 16777215, ResourceManager.getText(ResourceManager.readBigEndianShort(GameMain.menuItems[GameMain.rightSoftKey], 0)), n5 + 0, n6, 32 | 8);
            }
            else {
                drawItem(kind2, n5, n6, true, 32 | 8);
            }
        }
    }
    
    public static final boolean isCheatActive(final int bit) {
        return (GameMain.cheatMask & 1 << bit) != 0x0;
    }
    
    public static final void log(final String text) {
        Log.debug(text);
    }
    
    public static final void printError(final Throwable e) {
        e.printStackTrace();
    }
    
    /**
     * A new message is ignored while one is still showing. flushDisplay paints it at once rather
     * than waiting for the next tick.
     */
    private static void showMessage(String text) {
        if (text == null) {
            text = "NULL message!";
        }
        if (GameMain.messageTimer <= 0) {
            GameMain.message = text;
            GameMain.messageTimer = 30;
            flushDisplay();
            Thread.yield();
        }
    }
    
    public static final long getElapsedTime() {
        return GameMain.elapsedTime;
    }
    
    /**
     * initOnce runs the update and sets initialized, so flushDisplay then paints that frame.
     * serviceRepaints blocks until renderFrame has cleared the flag.
     */
    private static void tick() {
        initOnce();
        if (GameMain.initialized) {
            flushDisplay();
        }
        final long n;
        GameMain.frameTime = Math.abs((n = System.currentTimeMillis()) - GameMain.lastFrameStart);
        GameMain.curTime = n;
        if (GameEngine.getState() == 2) {
        }
        // frameTime covers only the work since the previous sleep ended. For example, 30 ms of
        // work sleeps 12 ms to reach 42, and 50 ms of work still sleeps the 2 ms minimum.
        GameMain.sleepMillis = Math.max(2L, 42L - GameMain.frameTime);
        sleep(GameMain.sleepMillis);
        GameMain.lastFrameStart = System.currentTimeMillis();
    }
    
    private static void initOnce() {
        if (GameMain.initialized) {
            return;
        }
        try {
            // The key snapshot is taken right before the update, so the update sees every key
            // event that arrived since the last frame.
            updateKeyState();
            GameEngine.update();
        }
        catch (Throwable e) {
            printError(e);
        }
        GameMain.initialized = true;
    }
    
    /**
     * serviceRepaints blocks the caller until the pending paint has finished.
     */
    public static final void flushDisplay() {
        GameMain.canvas.repaint();
        GameMain.canvas.serviceRepaints();
    }
    
    public static final void resetTimer() {
        updateTimer(System.currentTimeMillis());
    }
    
    private static void sleep(final long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) {}
    }
    
    public static final void onKeyEvent(final int keyCode) {
        int mask = 0;
        // For key codes -6 and -7 the mask stays 0, so they never enter keyState and are handled
        // by the branches further down.
        if (keyCode != -6 && keyCode != 0 && keyCode != -7 && keyCode != 0) {
            mask = getKeyMask(keyCode);
        }
        if (GameEngine.getState() != 0) {
            // after the full key sequence, the next key selects the cheat to toggle
            if (GameMain.cheatIndex == GameMain.cheatCodes.length) {
                for (int i = 0; i < 25; ++i) {
                    if (mask == (ResourceManager.getValue2D(40, i, 0) & 0xFFFF)) {
                        toggleCheat(i);
                        break;
                    }
                }
                GameMain.cheatIndex = 0;
            }
            // Any mismatch, including a key that maps to mask 0, restarts the sequence from its
            // first step.
            if (GameMain.cheatCodes[GameMain.cheatIndex] == mask) {
                ++GameMain.cheatIndex;
            }
            else {
                GameMain.cheatIndex = 0;
            }
        }
        if (mask != 0) {
            GameMain.keyState |= mask;
        }
        else if ((keyCode == -6 && !GameMain.mirrored) || (keyCode == -7 && GameMain.mirrored)) {
            // The 0x20000 flag is raised at most once per rendered frame, whereas 0x40000 below is
            // raised on every press.
            if (GameMain.frameCount - GameMain.lastTriggerFrame > 0) {
                GameMain.pendingFlags |= 0x20000;
                GameMain.lastTriggerFrame = GameMain.frameCount;
            }
        }
        else if ((keyCode == -6 && GameMain.mirrored) || (keyCode == -7 && !GameMain.mirrored)) {
            GameMain.pendingFlags |= 0x40000;
        }
    }
    
    /**
     * An active cheat is switched off with text 56 or 57 chosen accordingly. If column 2 of row id
     * is non-zero, that value goes to applyCheat and the bit stays clear. Otherwise the optional
     * column 3 value is applied and the bit is set. id must be 0-31 for the shift to select a
     * distinct bit.
     */
    public static final void toggleCheat(final int id) {
        Log.debug("Enable Cheat:" + id);
        int cheatMsgId = -1;
        final int mask;
        if ((GameMain.cheatMask & (mask = 1 << id)) != 0x0) {
            GameMain.cheatMask &= ~mask;
            cheatMsgId = 57;
        }
        else {
            int endId;
            if ((endId = ResourceManager.getValue2D(40, id, 2)) != 0) {
                GameEngine.applyCheat(endId, id);
            }
            else {
                if ((endId = ResourceManager.getValue2D(40, id, 3)) != 0) {
                    GameEngine.applyCheat(endId, id);
                }
                GameMain.cheatMask |= mask;
                cheatMsgId = 56;
            }
        }
        int msgId;
        // The message and onCheatToggled happen only when column 1 holds a text id (not -1) and a
        // bit actually changed. The column-2 path sets neither.
        if ((msgId = ResourceManager.getValue2D(40, id, 1)) != -1 && cheatMsgId != -1) {
            showMessage(new StringBuffer().append(ResourceManager.getText(msgId)).append(" ").append(ResourceManager.getText(cheatMsgId)).toString());
            GameEngine.onCheatToggled();
        }
    }
    
    /**
     * These bits do not clear keyState immediately; updateKeyState removes them after its next
     * snapshot.
     */
    public static final void pressKey(final int keyCode) {
        GameMain.pressedKeys |= getKeyMask(keyCode);
    }
    
    private static boolean isKeyState(final int keyCodes) {
        return (GameMain.prevKeyState & keyCodes) != 0x0;
    }
    
    /**
     * The mask 0x81 matches the bit of digit key '2' (128) or the bit that mapGameAction gives
     * Canvas.UP (1).
     */
    public static final boolean isFirePressed() {
        return (0x81 & GameMain.prevKeyState) != 0x0;
    }
    
    /**
     * The mask 0x802 matches digit key '6' (2048) or the bit that mapGameAction gives Canvas.RIGHT
     * (2).
     */
    public static final boolean isUpPressed() {
        return (0x802 & GameMain.prevKeyState) != 0x0;
    }
    
    /**
     * The mask 0x2004 matches digit key '8' (8192) or the bit that mapGameAction gives Canvas.DOWN
     * (4).
     */
    public static final boolean isDownPressed() {
        return (0x2004 & GameMain.prevKeyState) != 0x0;
    }
    
    /**
     * The mask 0x208 matches digit key '4' (512) or the bit that mapGameAction gives Canvas.LEFT
     * (8).
     */
    public static final boolean isLeftPressed() {
        return (0x208 & GameMain.prevKeyState) != 0x0;
    }
    
    /**
     * The mask 0x410 matches digit key '5' (1024) or the bit that mapGameAction gives Canvas.FIRE
     * (16).
     */
    private static boolean isRightPressed() {
        return (0x410 & GameMain.prevKeyState) != 0x0;
    }
    
    /**
     * The test reads the snapshot but the clear hits the live state, so the key still reads as
     * pressed until the next update, and after that it is gone unless pressed again.
     */
    public static final boolean consumeKey(final int keyCode) {
        if (isKeyState(keyCode)) {
            GameMain.keyState &= ~keyCode;
            return true;
        }
        return false;
    }
    
    public static final boolean consumeFire() {
        if (isFirePressed()) {
            // 0xFFFFFF7E is the complement of 0x81, the mask isFirePressed tests; each consume
            // method below clears the complement of its query's mask in the same way.
            GameMain.keyState &= 0xFFFFFF7E;
            return true;
        }
        return false;
    }
    
    public static final boolean consumeDown() {
        if (isDownPressed()) {
            GameMain.keyState &= 0xFFFFDFFB;
            return true;
        }
        return false;
    }
    
    public static final boolean consumeLeft() {
        if (isLeftPressed()) {
            GameMain.keyState &= 0xFFFFFDF7;
            return true;
        }
        return false;
    }
    
    public static final boolean consumeUp() {
        if (isUpPressed()) {
            GameMain.keyState &= 0xFFFFF7FD;
            return true;
        }
        return false;
    }
    
    public static final boolean consumeRight() {
        if (isRightPressed()) {
            GameMain.keyState &= 0xFFFFFBEF;
            return true;
        }
        return false;
    }
    
    /**
     * Key codes 48-57 are the digits '0'-'9', 35 is '#' and 42 is '*'. Each maps to its own bit
     * from 0x20 up, so digit bits never collide with the game-action bits 1-16.
     */
    private static final int mapKeyCode(final int keyCode) {
        switch (keyCode) {
            case 48: {
                return 32;
            }
            case 49: {
                return 64;
            }
            case 50: {
                return 128;
            }
            case 51: {
                return 256;
            }
            case 52: {
                return 512;
            }
            case 53: {
                return 1024;
            }
            case 54: {
                return 2048;
            }
            case 55: {
                return 4096;
            }
            case 56: {
                return 8192;
            }
            case 57: {
                return 16384;
            }
            case 35: {
                return 65536;
            }
            case 42: {
                return 32768;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * If getGameAction throws, the action stays 0 and the key maps to no bit.
     */
    private static final int mapGameAction(final int keyCode) {
        int action = 0;
        try {
            action = GameMain.canvas.getGameAction(keyCode);
        }
        catch (Exception ex) {}
        switch (action) {
            case 2: {
                return 8;
            }
            case 1: {
                return 1;
            }
            case 5: {
                return 2;
            }
            case 6: {
                return 4;
            }
            case 8: {
                return 16;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Digit and symbol keys take priority over game actions. Codes -6 and -7 always give 0.
     */
    private static final int getKeyMask(final int keyCode) {
        int mask;
        if ((mask = mapKeyCode(keyCode)) != 0) {
            return mask;
        }
        if (keyCode != -6 && keyCode != -7) {
            return mapGameAction(keyCode);
        }
        return 0;
    }
    
    /**
     * Uses the catch so a failing GameEngine.handleEvent still clears eventPending.
     */
    public static final void finishFrame() {
        try {
            GameEngine.handleEvent();
        }
        catch (Exception e) {
            printError(e);
        }
        GameMain.eventPending = false;
    }
    
    public static final void requestFrame() {
        if (!GameMain.eventPending) {
            GameMain.eventPending = true;
        }
    }
    
    @Override
    public final void run() {
        GameMain.running = true;
        final long now = System.currentTimeMillis();
        // All three time bases start from the same instant, so the first frameTime and the first
        // timer gap are near zero.
        GameMain.lastFrameStart = (GameMain.lastTickTime = (GameMain.elapsedTime = now));
        while (GameMain.running) {
            tick();
        }
        if (!GameMain.running) {
            ((MIDlet)AppHolder.midlet).notifyDestroyed();
        }
    }
    
    public static final int getFontHeight(final Font fnt) {
        return fnt.getHeight();
    }
    
    public static final int getSubstringWidth(final String str, final int offset, final int len, final Font font) {
        return font.substringWidth(str, offset, len);
    }
    
    public static final int getCharWidth(final char ch, final Font font) {
        return font.charWidth(ch);
    }
    
    public static final int getStringWidth(final String str, final Font font) {
        return font.stringWidth(str);
    }
    
    public static final int getTextWidth(final int id, final Font font) {
        return getStringWidth(ResourceManager.getText(id), font);
    }
    
    /**
     * Each channel is multiplied by fraction/256 and clamped, and alpha is forced opaque. For
     * example, 0x804020 with 128 gives 0xFF402010, and 0x80 with 512 clamps to 255.
     */
    public static final int scaleColor(final int color, final int fraction) {
        return 0xFF000000 | clamp(((color & 0xFF0000) >> 16) * fraction >> 8, 0, 255) << 16
                | clamp(((color & 0xFF00) >> 8) * fraction >> 8, 0, 255) << 8 | clamp((color & 0xFF) * fraction >> 8, 0, 255);
    }
    
    /**
     * The indices are swapped when mirrored, so each label is drawn on the side whose key code
     * triggers its action.
     */
    public static final void setSoftKeys(final int leftSKey, final int rightSKey) {
        GameMain.leftSoftKey = (GameMain.mirrored ? rightSKey : leftSKey);
        GameMain.rightSoftKey = (GameMain.mirrored ? leftSKey : rightSKey);
    }
    
    public static final void drawImage(final int imgId, final int x, final int y) {
        drawImageAnchored(imgId, x, y, 16 | 4);
    }
    
    public static final void drawImageAnchored(final int imgId, final int x, final int y, final int anchor) {
        drawItemTo(GameMain.graphics, imgId, x, y, true, anchor);
    }
    
    private static void drawItem(final int resId, final int x, final int y, final boolean trans, final int anchor) {
        drawItemTo(GameMain.graphics, resId, x, y, trans, anchor);
    }
    
    /**
     * Type 1 is drawn as an Image. Type 4 is an int pixel array drawn with its width as the scan
     * length. Type 5 draws nothing, and any other type throws IllegalArgumentException.
     */
    private static void drawItemTo(final Graphics g, final int resId, final int x, final int y, final boolean trans, final int anchor) {
        int resType;
        if ((resType = ResourceManager.getResourceType(resId)) == 1) {
            g.drawImage(ResourceManager.getImage(resId), x, y, anchor);
            return;
        }
        if (resType == 4) {
            final int width;
            ImageDrawer.drawRgb(g, ResourceManager.getIntArray(resId), x, y, width = ResourceManager.getResourceWidth(resId), ResourceManager.getResourceHeight(resId), width, trans, anchor);
            return;
        }
        if (resType != 5) {
            throw new IllegalArgumentException("Build not configured for native image drawing or wrong resource type used!");
        }
    }
    
    public static final void drawText(final String text, final int x, final int y, final int anchor) {
        drawString(GameMain.graphics, GameMain.smallFont, 16777215, text, x, y, anchor);
    }
    
    public static final void drawString(final Graphics g, final Font fnt, final int color, final String str, final int x, final int y, final int anchor) {
        g.setFont(fnt);
        g.setColor(color);
        g.drawString(str, 0 + x, 0 + y, anchor);
    }
    
    public static final void drawScanline(final int[] dst, final int dstOff, final int[] src, final int srcOff, final int length, final int mode) {
        ScanlineDrawer.drawScanline(GameMain.graphics, dst, dstOff, src, srcOff, length, mode);
    }
    
    public static final void drawMaskedScanline(final int[] dst, final int dstOff, final int[] src, final int srcOff, final int length, final int mode) {
        ScanlineDrawer.drawMaskedScanline(GameMain.graphics, dst, dstOff, src, srcOff, length, mode);
    }
    
    public static final void drawSpriteAt(final int index, final int x, final int y, final int frame) {
        drawSprite(GameMain.graphics, index, x, y, frame);
    }
    
    // sprite table 139 holds six shorts per entry:
    // resource id, frame count, x offset, y offset, frame height, flag
    private static void initSpriteSizes() {
        // Only the first 32 entries are processed, and only those with a non-negative resource id
        // and a zero last column.
        final short[] rawSprites = ResourceManager.getShortArray(139);
        for (int i = 0; i < 32; ++i) {
            final int i2 = i * 6;
            final short flag = rawSprites[i2 + 5];
            final short resId;
            if ((resId = rawSprites[i2 + 0]) >= 0 && flag == 0) {
                computeSpriteSize(rawSprites, i2, resId);
            }
        }
    }
    
    /**
     * Derives the frame height as image height divided by the frame count (a count of 0 throws
     * ArithmeticException). It writes that value and the resolved offsets back into dataRef.
     * Example: a 32x64 image with 4 frames and offsets -2, -2 gives frame height 16, x offset 16
     * and y offset 8. An image with no positive size leaves the entry unchanged.
     */
    public static final void computeSpriteSize(final short[] dataRef, final int dataPos, final int resId) {
        short dstW = dataRef[dataPos + 2];
        short dstH = dataRef[dataPos + 3];
        final short div = dataRef[dataPos + 1];
        final int w = ResourceManager.getResourceWidth(resId);
        final int h = ResourceManager.getResourceHeight(resId);
        if (w > 0 && h > 0) {
            final int frameHeight = h / div;
            if (dstW == -2) {
                dstW = (short)(w >> 1);
            }
            else if (dstW == -3) {
                dstW = (short)w;
            }
            if (dstH == -2) {
                dstH = (short)(frameHeight >> 1);
            }
            else if (dstH == -5) {
                dstH = (short)frameHeight;
            }
            dataRef[dataPos + 4] = (short)frameHeight;
            dataRef[dataPos + 2] = dstW;
            dataRef[dataPos + 3] = dstH;
        }
    }
    
    /**
     * Clips to a window spriteWidth wide and fh tall at (x - xOffset, y - yOffset), and draws the
     * whole strip shifted up by frame * fh so only that frame shows. Example: y 100, y offset 8,
     * fh 16, frame 2 gives a clip from 92 to 108 with the image top at 60.
     */
    public static final void drawSprite(final Graphics g, final int index, final int x, final int y, final int frame) {
        final short[] base = ResourceManager.getShortArray(139);
        final int pos = index * 6;
        final short resId = base[pos + 0];
        final short dstX = base[pos + 2];
        final short dstY = base[pos + 3];
        final short fh = base[pos + 4];
        final int spriteWidth = ResourceManager.getResourceWidth(resId);
        final int dx = x - dstX;
        final int dy = y - dstY;
        // Another Graphics, such as an off-screen image, goes through the explicit-g helpers but
        // still shares the one clip stack.
        if (g != GameMain.graphics) {
            saveClip(g);
            if (intersectClip(g, dx, dy, spriteWidth, fh)) {
                drawItemTo(g, resId, dx, dy - frame * fh, true, 16 | 4);
            }
            restoreClip(g);
            return;
        }
        saveCurrentClip();
        if (clipRect(dx, dy, spriteWidth, fh)) {
            drawImageAnchored(resId, dx, dy - frame * fh, 16 | 4);
        }
        restoreCurrentClip();
    }
    
    public static final int getSpriteWidth(final int index) {
        return ResourceManager.getResourceWidth(ResourceManager.getValue2D(139, index, 0));
    }
    
    /**
     * Returns column 4, the slot where computeSpriteSize stores the frame height.
     */
    public static final int getSpriteAnchor(final int index) {
        return ResourceManager.getValue2D(139, index, 4);
    }
    
    public static final int getSpriteFrames(final int index) {
        return ResourceManager.getValue2D(139, index, 1);
    }
    
    /**
     * Sets every bit below the highest set bit, so the count minus one is that bit's index.
     * Example: 20 (10100) becomes 11111, which gives 4. Input 0 gives -1.
     */
    public static final int nextPowerOfTwoMask(int n) {
        n |= n >> 1;
        n |= n >> 2;
        n |= n >> 4;
        n |= n >> 8;
        n |= n >> 16;
        return bitCount(n) - 1;
    }
    
    /**
     * Result has 10 fractional bits; for example, divFixed(3, 2) is 1536, meaning 1.5. b of 0
     * throws ArithmeticException.
     */
    public static final int divFixed(final int a, final int b) {
        return (int)(((long)a << 10) / b);
    }
    
    /**
     * The product is shifted back to 10 fractional bits. For example, 1536 (1.5) gives 2304
     * (2.25).
     */
    public static final int squareFixed(final int v) {
        final long lv = v;
        return (int)(lv * lv >> 10);
    }
    
    // bitwise integer square root, result scaled by 32
    private static final int integerSqrt(final int i) {
        int k = 0;
        int i2 = i;
        int j = 1073741824;
        do {
            final int l = j + k;
            k >>= 1;
            if (l <= i2) {
                i2 -= l;
                k += j;
            }
        } while ((j >>= 2) != 0);
        if (k < i2) {
            ++k;
        }
        return k << 5;
    }
    
    public static final int sqrtFixed(final int i) {
        return integerSqrt(i);
    }
    
    /**
     * Returns a value in [min, max) for max > min. For example, min 5 and max 8 take the absolute
     * value modulo 3, giving 5, 6 or 7. The Random is created on first use.
     */
    public static final int randomRange(final int min, final int max) {
        if (GameMain.random == null) {
            GameMain.random = new Random();
        }
        if (max == min) {
            return min;
        }
        final int rnd;
        return min + (((rnd = GameMain.random.nextInt()) < 0) ? (-rnd) : rnd) % (max - min);
    }
    
    /**
     * Both inputs are in 10-bit fixed point. Example: 3072 and 4096 (3.0 and 4.0) give 25600
     * before the root and 5120 (5.0) after. (x*x + y*y) >> 10 must fit in an int.
     */
    public static final int distance(final int x, final int y) {
        final long lx = x;
        final long ly = y;
        return sqrtFixed((int)(lx * lx + ly * ly >> 10));
    }
    
    // approximates sqrt(a^2 + b^2) with shifts and adds
    public static final int approxHypot(int a, int b) {
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        int n;
        int n2;
        if (a < b) {
            n = a;
            n2 = b;
        }
        else {
            n = b;
            n2 = a;
        }
        // Computes (246 * larger + 102 * smaller) >> 8, roughly 0.96 * max + 0.40 * min. For
        // example, 3 and 4 give (984 + 306) >> 8 = 5.
        return (n2 << 8) + (n2 << 3) - (n2 << 4) - (n2 << 1) + ((n << 7) - (n << 5) + (n << 3) - (n << 1)) >> 8;
    }
    
    /**
     * Sums bits in pairs, then nibbles, bytes and halves; for example, 0xFF gives 8 and -1 gives
     * 32.
     */
    public static final int bitCount(final int cnt) {
        final int n = cnt - (cnt >>> 1 & 0x55555555);
        final int a = (n & 0x33333333) + (n >>> 2 & 0x33333333);
        final int b = a + (a >>> 4) & 0xF0F0F0F;
        final int c = b + (b >>> 8);
        return (c + (c >>> 16)) & 0x3F;
    }
    
    public static final int clamp(final int value, final int min, final int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
    
    /**
     * For 125430 ms, this gives 2 minutes; getSeconds gives 5 and getHundredths gives 43.
     */
    public static final int getMinutes(final int millis) {
        return millis / 60000;
    }
    
    public static final int getSeconds(final int millis) {
        return millis % 60000 / 1000;
    }
    
    public static final int getHundredths(final int millis) {
        return millis % 1000 / 10;
    }
    
    public static final Canvas getCanvas() {
        return GameMain.canvas;
    }
    
    public static final Graphics getGraphics() {
        return GameMain.graphics;
    }
    
    public static final int getFrameCount() {
        return GameMain.frameCount;
    }
    
    public static final int getScreenWidth() {
        return GameMain.screenWidth;
    }
    
    public static final int getScreenHeight() {
        return GameMain.screenHeight;
    }
    
    public static final boolean isMirrored() {
        return GameMain.mirrored;
    }
    
    private static void saveCurrentClip() {
        saveClip(GameMain.graphics);
    }
    
    /**
     * Pushes the current clip as corner coordinates. More than 8 unpopped saves within a frame run
     * past the array and throw.
     */
    public static final void saveClip(final Graphics g) {
        final int[] dst = GameMain.clipStack[++GameMain.clipDepth];
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        dst[0] = clipX;
        dst[2] = clipX + g.getClipWidth();
        dst[1] = clipY;
        dst[3] = clipY + g.getClipHeight();
    }
    
    public static final boolean clipRect(final int x, final int y, final int width, final int height) {
        return intersectClip(GameMain.graphics, x, y, width, height);
    }
    
    /**
     * Intersects the rectangle with the top saved clip, not with the Graphics' current clip, so
     * nested calls do not shrink each other. Example: top (0,0)-(240,320) and rect (-10,20,50,30)
     * set clip (0,20,40,30). An empty result returns false and leaves the clip unchanged. Callers
     * must saveClip first.
     */
    public static final boolean intersectClip(final Graphics g, final int x, final int y, final int width, final int height) {
        if (GameMain.clipDepth < 0) {
            log("clipRect with no stored clip!");
        }
        final int[] currentClip = GameMain.clipStack[GameMain.clipDepth];
        int cx1 = currentClip[0];
        int cy1 = currentClip[1];
        int cx2 = currentClip[2];
        int cy2 = currentClip[3];
        final int x2 = x + width;
        final int y2 = y + height;
        if (cx1 < x) {
            cx1 = x;
        }
        if (cy1 < y) {
            cy1 = y;
        }
        if (cx2 > x2) {
            cx2 = x2;
        }
        if (cy2 > y2) {
            cy2 = y2;
        }
        if (cx2 > cx1 && cy2 > cy1) {
            g.setClip(cx1, cy1, cx2 - cx1, cy2 - cy1);
            return true;
        }
        return false;
    }
    
    /**
     * bounds uses the same x1, y1, x2, y2 layout as the clip stack.
     */
    public static final boolean intersectClipWith(final Graphics g, final int[] bounds) {
        final int bx1;
        final int by1;
        return intersectClip(g, bx1 = bounds[0], by1 = bounds[1], bounds[2] - bx1, bounds[3] - by1);
    }
    
    private static void restoreCurrentClip() {
        restoreClip(GameMain.graphics);
    }
    
    /**
     * Each restoreClip must pair with one saveClip; it restores that saved rectangle and pops it.
     */
    public static final void restoreClip(final Graphics g) {
        if (GameMain.clipDepth < 0) {
            log("popClip with no stored clip!");
        }
        applyClip(g, GameMain.clipStack[GameMain.clipDepth--]);
    }
    
    private static void applyClip(final Graphics g, final int[] rect) {
        g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
    }
    
    /**
     * Selection sort into ascending keys, making the same swaps in values; values must be at least
     * as long as keys. Equal keys may change order, and arrays of length 0 or 1 are left
     * untouched.
     */
    public static final void sortByKey(final int[] keys, final int[] values) {
        final int len = keys.length;
        final int n = len - 1;
        for (int i = 0; i < n; ++i) {
            int min = i;
            for (int j = i + 1; j < len; ++j) {
                if (keys[j] < keys[min]) {
                    min = j;
                }
            }
            final int tmpA = keys[min];
            keys[min] = keys[i];
            keys[i] = tmpA;
            final int tmpB = values[min];
            values[min] = values[i];
            values[i] = tmpB;
        }
    }
    
    static {
        GameMain.currentFont = GameMain.smallFont;
        clipStack = new int[8][4];
        GameMain.clipDepth = -1;
        // The first frame-rate measurement happens after 16 frames.
        GameMain.fpsCounter = 16;
        cheatCodes = new int[] { 65536, 128, 32, 32 };
        new StringBuffer().append(" ").append(String.valueOf('(')).append(String.valueOf(' ')).append(String.valueOf(')')).toString();
        new StringBuffer().append(" ").append(String.valueOf('(')).append(String.valueOf(' ')).append(String.valueOf(')')).toString();
        scratchA = new int[16];
        scratchB = new int[16];
    }
}
