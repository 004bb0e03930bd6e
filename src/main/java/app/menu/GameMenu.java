/*
 * Runs the game's main menu on top of Menu's byte-array screen entries, where each screen's item
 * slots begin at index 12 of its entry. When the screen changes, refreshActions re-lays out the
 * list and fills screen-specific items: level tabs 16 to 18, the vehicle list on screen 26, and
 * the language marks on screen 13. paint draws the header, title and soft keys, then the previous
 * screen's rows sliding out and the current rows sliding in. handleKey turns commands into level
 * or vehicle choices, option toggles and bits in the inherited pending field. The static slide
 * fields are shared by refreshState, advanceSlide, drawItems and drawAnimatedItems, and each frame
 * must run advanceSlide before both item passes.
 */
package app.menu;

import app.race.KeyInput;
import app.race.Level;
import engine.Car;
import engine.GameCanvas;
import engine.GameEngine;
import engine.ResourceCache;
import app.TextRenderer;

import com.sellaza.Flatout3D.Flatout3D;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game main menu and navigation

public class GameMenu extends Menu {
    /**
     * Indexed by entry[6] and entry[7] to pick the string ids of the two soft-key labels, so those
     * bytes must be -1 or 0..2.
     */
    private static final int[] softKeyIds = new int[] {20, 144, 145};
    private static Random random = new Random(100);
    /**
     * Pairs of {tab screen, level row item}, in three groups of eight that match
     * rangeStarts/rangeEnds. computeFocus reads the pair after the saved row, so finishing row 39
     * looks at {17, 41}, the first row of the next tab.
     */
    private static final int[][] rowTable = new int[][] {
            {16, 32}, {16, 33}, {16, 34}, {16, 35}, {16, 36}, {16, 37}, {16, 38}, {16, 39},
            {17, 41}, {17, 42}, {17, 43}, {17, 44}, {17, 45}, {17, 46}, {17, 47}, {17, 48},
            {18, 50}, {18, 51}, {18, 52}, {18, 53}, {18, 54}, {18, 55}, {18, 56}, {18, 57}
    };
    /**
     * Inclusive item ranges of level rows. Group n belongs to tab screen 16 + n, so items 40 and
     * 49 are not level rows.
     */
    private static final int[] rangeStarts = new int[] {32, 41, 50};
    private static final int[] rangeEnds = new int[] {39, 48, 57};
    /**
     * Last level tab screen refreshed (16..18). onVisibilityChanged returns to it when the menu is
     * hidden.
     */
    private int selectedTab;
    private int selectedItem;
    private int selectedMinRank;
    private int focusRow;
    private int focusId;
    /**
     * Item index of the level row last picked by key. It is used by onVisibilityChanged and
     * computeFocus.
     */
    private int savedSelection;
    /**
     * Vehicle index 0..4 chosen from the vehicle list, or -1 when none is chosen. buildList puts
     * the cursor back on it.
     */
    private int pendingSelection;
    private VehicleSelectionMenu spinner;
    private int spinnerIndex;
    /**
     * Offset added to image 2 by drawIcon; -1 hides the icon. releaseAction sets it to a level's
     * minimum rank.
     */
    private int hoverIndex;
    private boolean keepActions;
    private boolean inputLocked;
    /**
     * Vehicle index shown by the spinner on screen 1 after a result; -1 shows none.
     */
    private int lockedHighlight;
    /**
     * True while the screen from showMenu is up. refreshLabel then plays the one-shot track 3
     * instead of the menu loop.
     */
    private boolean promptActive;
    private boolean music;
    private boolean firstShow;
    private FireEffect fireEffect = null;
    public boolean exiting = false;
    private int contentWidth;
    private int listHeight;
    private int visibleRows;
    private int scrollRow;
    private int subIndex;
    private int wrapDir;
    private int maxScroll;
    private int listTop;
    private boolean modal;
    private int scrollOffset = 0;
    /**
     * -1 means nothing has been seen yet, so the first frame on a screen produces no scroll
     * offset.
     */
    private int savedRow = -1;
    private int savedScreen = -1;
    /**
     * Frame count of the current slide, or -1 when parked. slideTarget is 1000 while the outgoing
     * pass is unfinished; after that it holds the frame at which every outgoing row had started
     * moving. The incoming offset is -40 * (8 - (slideCounter - slideTarget)): -320 px on that
     * frame, and 0 eight frames later.
     */
    private static int slideCounter = 0;
    private static int slideTarget = 0;
    private static boolean fullyVisible = true;
    private static boolean outgoingDone = true;
    private static boolean justEntered = false;
    private static boolean wasEntered = false;
    /**
     * Pixel buffer for one text row (screen width times line height). It is cleared and reused for
     * each highlighted or dimmed row before being wrapped in an RGB image.
     */
    int[] rowBuffer = new int[GameEngine.getScreenWidth() * TextRenderer.getLineHeight()];
    /**
     * Bits tested by drawItem; computeFlags builds the mask.
     */
    private static int FLAG_CHECKED = 0x1;
    private static int FLAG_UNCHECKED = 0x2;
    private static int FLAG_DIM = 0x4;
    private static int FLAG_SHAKE = 0x8;
    private static int FLAG_BAR = 0x10;
    private static int FLAG_HIGHLIGHT = 0x20;
    int contentHeight;
    public static int pressCount = 0;
    public static int frameCount = 0;
    /**
     * Bumped once per handled action by refreshState. It is multiplied by the row index to seed
     * the outgoing delays, so delays stay the same on every frame of one transition but change
     * between transitions.
     */
    private static int tick = 1000;
    /**
     * Last GameEngine.lastAction value handled, so refreshState runs once per action unless
     * forced.
     */
    private static int lastTick = 0;
    private static String appVersionText = new String();
    /**
     * When true, buildList lists unlocked vehicles first and fills the remaining slots with hidden
     * placeholders. When false, each locked vehicle keeps its place in class order.
     */
    private static boolean showLocked = true;
    private boolean helpShown = false;

    public GameMenu() {
        GameEngine.logDebug("BuggyMenu c'tor start");
        spinner = new VehicleSelectionMenu();
        hoverIndex = -1;
        GameEngine.logDebug("BuggyMenu c'tor end");
        keepActions = false;
        inputLocked = false;
        lockedHighlight = -1;
        pendingSelection = -1;
        promptActive = false;
        contentHeight = 0;
        music = false;
        firstShow = true;
        fireEffect = new FireEffect(0, 0, GameEngine.getScreenWidth(), TextRenderer.getLineHeight());
        // Track 4 is the menu loop that startMenuMusic plays and setModal stops.
        GameEngine.preloadTrack(4);
    }

    /**
     * Screen 26 puts the list at 5/7 of the screen height to leave room for the vehicle spinner.
     * Other screens start half a line height below the header bar, or three half lines when a
     * title is shown; with a 16 px line and a 30 px bar that gives 54.
     */
    public int getListAreaTop() {
        if (getSelected() == 26) {
            return 5 * GameEngine.getScreenHeight() / 7;
        }
        return (TextRenderer.getLineHeight() >> 1) * (isTitleVisible(getSelectedEntry()) ? 3 : 1) + getHeaderBarHeight();
    }

    /**
     * Used only by layoutList; layoutAll measures from getListAreaTop instead.
     */
    public int getHeaderHeight() { return 2 * GameEngine.getScreenHeight() / 7; }

    /**
     * One seventh of the height is kept free for soft keys. With a 320 px screen, 320 / 7 = 45, so
     * the bottom is 275.
     */
    public int getListBottom() {
        int bottomGap = GameEngine.getScreenHeight() / 7;
        return GameEngine.getScreenHeight() - bottomGap;
    }

    public void setItems(Car[] items) { spinner.setVehicles(items); }

    /**
     * Opens screen 20 in silence with the cursor on item 64, whose key calls onCommandFour.
     */
    public void showMenu() {
        promptActive = true;
        setSelected(20);
        GameEngine.stopAllMusic();
        seekCursor(64);
    }

    /**
     * Starts the menu music (track 4) unless this menu started it before and it still plays. It
     * returns whether this call started it.
     */
    private boolean startMenuMusic() {
        if (!music || !GameEngine.isAnyPlaying()) {
            GameEngine.playTrack(4, true);
            music = true;
            return true;
        }
        return false;
    }

    /**
     * On show, menu music starts only if option 2 is on and this is not the first show after an
     * interrupted load; that case only clears the flag. On hide, the last level tab and row come
     * back and releaseAction recomputes the header icon.
     */
    public void onVisibilityChanged(boolean visible) {
        promptActive = false;
        if (visible) {
            if ((GameEngine.getOption(2) != 0) && firstShow) {
                if (GameCanvas.interruptedDuringLoad) {
                    GameCanvas.interruptedDuringLoad = false;
                } else {
                    startMenuMusic();
                }
            }
            setSelected(14);
            seekCursor(29);
        } else {
            setSelected(selectedTab);
            seekCursor(savedSelection);
            releaseAction(0, savedSelection);
        }
        firstShow = true;
    }

    /**
     * Id 2 hides item 18 (see isVisibleItem), and a zero entry[8] removes the right corner icon.
     */
    public void resetPromptState() {
        setSelected(13);
        setItemId(18, 2);
        getSelectedEntry()[8] = 0;
    }

    /**
     * Puts the cursor on 81 when music is on and on 80 otherwise. handleKey handles both.
     */
    public void onBack() {
        setSelected(23);
        if (GameEngine.getOption(2) != 0) {
            seekCursor(81);
        } else {
            seekCursor(80);
        }
    }

    /**
     * Whole seconds are rounded up and capped at 10: 2500 ms gives 3, 12000 ms gives 10. The text
     * goes into strings[3], which becomes screen 23's title. When no time is left, bit 0x200 is
     * set, the same bit that keys 80 and 81 set.
     */
    public void startCountdown(long remainingMs) {
        if (remainingMs > 0L) {
            int seconds = (int) Math.min(10L, (remainingMs / 1000L) + 1L);
            GameEngine.strings[3] = GameEngine.formatString1(138, new StringBuffer().append("").append(seconds).toString());
            setValue(getEntry(23), 3);
            return;
        }
        pending |= 0x200;
    }

    public void selectInfo() {
        setItemId(18, 20);
        getEntry(13)[8] = 3;
    }

    /**
     * The screen change runs refreshActions, which sets hoverIndex to -1, so the earlier value is
     * put back afterwards.
     */
    public void restoreState() {
        int savedHover = hoverIndex;
        setSelected(22);
        seekCursor(73);
        hoverIndex = savedHover;
    }

    /**
     * saveCursor runs before the switch to screen 24, so the cursor there is kept; 79 is then
     * chosen.
     */
    private void showExitPrompt() {
        saveCursor(24);
        setSelected(24);
        seekCursor(79);
    }

    /**
     * Fits as many whole lines as possible between the header (2/7) and the bottom (6/7); the gap
     * is added because the last line needs no space below its ascent. With a 16 px line, ascent 12
     * and a 320 px screen: (275 - 91 + 4) / 16 = 11 rows, height 172, top 91 + (184 - 172) / 2 =
     * 97.
     */
    public void layoutList() {
        int gap = TextRenderer.getLineHeight() - TextRenderer.getAscent();
        contentWidth = GameEngine.getScreenWidth() - 14;
        visibleRows = (getListBottom() - getHeaderHeight() + gap) / TextRenderer.getLineHeight();
        listHeight = visibleRows * TextRenderer.getLineHeight() - gap;
        listTop = getHeaderHeight() + ((getListBottom() - getHeaderHeight() - listHeight) >> 1);
    }

    /**
     * Draws a mode 2 screen's wrapped text from scrollRow and subIndex, clipped to the list with 7
     * px side margins. maxScroll goes negative when the text is shorter than the list, and the
     * block is then centred vertically.
     */
    private final void drawTextList(String[] text, Graphics graphics) {
        int y = listTop;
        maxScroll = text.length - visibleRows;
        if (maxScroll < 0) y += (listHeight - ((text.length * TextRenderer.getLineHeight()) - (TextRenderer.getLineHeight() - TextRenderer.getAscent()))) >> 1;
        graphics.setClip(7, listTop, contentWidth, listHeight);
        TextRenderer.drawLines(text, scrollRow, subIndex, graphics, 7, y, contentWidth, getListBottom() - getListAreaTop(), 9, true);
        graphics.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
        if (scrollRow > 0) drawScrollArrow(graphics, 0);
        if (scrollRow < maxScroll) drawScrollArrow(graphics, 1);
    }

    /**
     * Image 0 is drawn just above the list area top and image 1 just below the list bottom, both
     * centred horizontally; anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private final void drawScrollArrow(Graphics graphics, int dir) {
        Image arrowImg = ResourceCache.getImage(dir);
        graphics.drawImage(arrowImg, (GameEngine.getScreenWidth() - arrowImg.getWidth()) >> 1,
                dir == 0 ? getListAreaTop() - arrowImg.getHeight() - 1 : getListBottom() + 1, 20);
    }

    /**
     * Text scrolls in half-line steps over two frames. Key 4 sets subIndex to lineH / 2, and the
     * next frame adds another half, reaching lineH, so scrollRow goes up by one. With an odd line
     * of 15 it takes three steps (7, 14, 21). Key 3 moves the row back at once and then eases
     * subIndex down to 0. A new press is taken only when subIndex is 0.
     */
    private final void handleScrollKeys(KeyInput key) {
        int lineH = TextRenderer.getLineHeight();
        if (subIndex != 0) {
            if (wrapDir > 0) {
                subIndex += lineH >> 1;
                if (subIndex >= lineH) { subIndex = 0; scrollRow++; }
            } else {
                subIndex -= lineH >> 1;
                if (subIndex <= 0) subIndex = 0;
            }
        }
        if (KeyInput.isDown(3) && subIndex == 0 && scrollRow > 0) {
            scrollRow--; wrapDir = -1; subIndex = lineH - (lineH >> 1);
        }
        if (KeyInput.isDown(4) && subIndex == 0 && scrollRow < maxScroll) { wrapDir = 1; subIndex = lineH >> 1; }
    }

    /**
     * The base class handles the key first, then text scrolling uses the resulting state.
     */
    public void handleInput(KeyInput input) { super.handleInput(input); handleScrollKeys(input); }

    protected void onSelect() {
    }

    protected void onCancel() {
    }

    /**
     * entry[3] is the item slot drawn at the bottom of the list. If the cursor is below it, the
     * bottom moves down to the cursor. Otherwise, on list screens, slots above the bottom are
     * walked until the list height is used up; if that top slot is still below the cursor, the
     * bottom moves up by the difference so the cursor row fits.
     */
    private void clampScrollIndex() {
        byte[] entry = getSelectedEntry();
        int lineH = TextRenderer.getLineHeight();
        int listEnd = getListEndY();
        int listY = getListY();
        if (getCursor() > entry[3]) {
            entry[3] = (byte) getCursor();
        } else if (entry[4] != 2) {
            int lastVisible = 0;
            for (int index = entry[3]; index >= 12 && listEnd >= listY; index--) {
                byte[] item = getItemData(entry[index]);
                lastVisible = index;
                if (isVisibleItem(item)) {
                    listEnd -= lineH;
                }
            }
            if (lastVisible > getCursor()) {
                entry[3] -= lastVisible - getCursor();
            }
        }
    }

    /**
     * Id 2 and id 152 (locked vehicle slots from buildList) are hidden, and so is any item with a
     * nonzero byte 7. Hidden items take no row.
     */
    private boolean isVisibleItem(byte[] item) {
        return (getId(item) != 2) && (getId(item) != 152) && (item[7] == 0);
    }

    /**
     * Stops the menu loop when music is on and sets bit 0x2 in pending whether or not the flag
     * changes.
     */
    private void setModal(boolean enabled) {
        if (GameEngine.getOption(2) > 0) GameEngine.stopTrack(4);
        pending |= 0x2;
        modal = enabled;
    }

    /**
     * Drawn at the top-right corner with a 7 px margin.
     */
    private void drawIcon(Graphics graphics) {
        if (hoverIndex >= 0) {
            Image image = ResourceCache.getImage(2 + hoverIndex);
            graphics.drawImage(image, GameEngine.getScreenWidth() - image.getWidth() - 7, 0, 20);
        }
    }

    private void drawSoftKeys(Graphics graphics) {
        String left = null;
        String right = null;
        byte[] entry = getSelectedEntry();
        // The labels are swapped unless the screen is mirrored, so the same entry bytes put each
        // action on the other side.
        if (entry[6] != -1) left = GameEngine.strings[softKeyIds[entry[6]]];
        if (entry[7] != -1) right = GameEngine.strings[softKeyIds[entry[7]]];
        if (!GameEngine.isMirrored()) {
            String str = right;
            right = left;
            left = str;
        }
        int textY = (GameEngine.getScreenHeight() - 7) - TextRenderer.getAscent();
        if (left != null) TextRenderer.drawString(left, graphics, 7, textY, 9);
        if (right != null) {
            int rightWidth = TextRenderer.stringWidth(right);
            TextRenderer.drawString(right, graphics, (GameEngine.getScreenWidth() - 7) - rightWidth, textY, 9);
        }
    }

    /**
     * Used when the entry has no soft keys. Image 5 goes on one side except on screens 0, 9, 10,
     * 11, 12 and 24. entry[8] picks the other image: 0 none, 1 image 6, anything else image 7. As
     * with the labels, the sides are swapped unless the screen is mirrored.
     */
    private void drawCornerIcons(Graphics graphics) {
        byte[] entry = getSelectedEntry();
        int sel = getSelected();
        if (entry[6] == -1 && entry[7] == -1) {
            int leftIcon = -1;
            int rightIcon = -1;
            if (!(sel == 0 || sel == 10 || sel == 12 || sel == 11 || sel == 9 || sel == 24)) leftIcon = 5;
            switch (entry[8]) {
                case 0:
                    break;
                case 1:
                    rightIcon = 6;
                    break;
                default:
                    rightIcon = 7;
                    break;
            }
            int l = GameEngine.isMirrored() ? leftIcon : rightIcon;
            int r = GameEngine.isMirrored() ? rightIcon : leftIcon;
            if (l >= 0) {
                Image li = ResourceCache.getImage(l);
                int ih = li.getHeight();
                graphics.drawImage(li, 7, (GameEngine.getScreenHeight() - ih) - 7, 20);
            }
            if (r >= 0) {
                Image ri = ResourceCache.getImage(r);
                int iw = ri.getWidth();
                int ih = ri.getHeight();
                graphics.drawImage(ri, (GameEngine.getScreenWidth() - iw) - 7, (GameEngine.getScreenHeight() - ih) - 7, 20);
            }
            return;
        }
        drawSoftKeys(graphics);
    }

    /**
     * After the bottom slot changes by n rows, the list is offset by n line heights and eased back
     * toward 0. Each frame removes half the remaining offset, never less than 3 px, toward 0. When
     * the sign of the remainder changes, the offset has overshot and is zeroed.
     */
    private void updateScroll() {
        int lineH = TextRenderer.getLineHeight();
        byte[] entry = getSelectedEntry();
        if (entry[3] != savedRow) {
            if (savedRow != -1) scrollOffset = (entry[3] - savedRow) * lineH;
            savedRow = entry[3];
        }
        // This runs after the row check, so a screen change drops any offset that the row change
        // just set, and a new screen appears without sliding.
        if (getSelected() != savedScreen) {
            scrollOffset = 0;
            savedScreen = getSelected();
        }
        // With a 16 px line and a move of one row: 16 becomes 8, then 4, then 1 (the 3 px floor),
        // then -2; the sign changes, so the offset goes to 0 after four frames.
        if (scrollOffset != 0) {
            int step = GameEngine.sign(scrollOffset);
            scrollOffset -= step * Math.max(Math.abs(scrollOffset >> 1), 3);
            if (GameEngine.sign(scrollOffset) != step) scrollOffset = 0;
        }
    }

    private boolean isScrolling() {
        return scrollOffset != 0;
    }

    /**
     * Marquee for the selected item when its name is more than 4 px wider than the list. Byte 0
     * holds the current pixel offset (read unsigned) and byte 1 the direction, which flips at 0
     * and at the overflow. A 200 px name in a 146 px list bounces between 0 and 54. Unselected
     * items go back to offset 0.
     */
    private int scrollItemText(byte[] item) {
        int result = 0;
        if (!sameTarget(item)) {
            item[0] = 0;
        } else {
            int width = TextRenderer.stringWidth(getIdName(item));
            if (width - contentWidth > 4) {
                result = (item[0] & 0xff) + GameEngine.sign(item[1]);
                if (result > (width - contentWidth)) {
                    result = width - contentWidth;
                    item[1] = (byte) (item[1] * -1);
                } else if (result < 0) {
                    result = 0;
                    item[1] = (byte) (item[1] * -1);
                }
                item[0] = (byte) result;
            }
        }
        return result;
    }

    private int getListY() {
        return listTop;
    }

    /**
     * Start of the bottom row: the list bottom minus the ascent. drawItems works upward from here.
     */
    private int getListEndY() {
        return listTop + listHeight - TextRenderer.getAscent();
    }

    /**
     * Draws the current screen from the bottom slot upward, each row a line height higher. While
     * scrolling, one extra row above the top is allowed so that the row sliding in gets drawn, and
     * the clip hides the rest. Returns whether the first selectable slot was reached;
     * drawNavArrows uses this to decide on the up arrow.
     */
    private boolean drawItems(Graphics graphics) {
        clampScrollIndex();
        updateScroll();
        byte[] entry = getSelectedEntry();
        byte mode = entry[4];
        int rowHeight = -TextRenderer.getLineHeight();
        int y = getListEndY() + scrollOffset;
        int firstSel = findFirstSelectable(entry);
        boolean topReached = false;
        int minY = getListY() + (isScrolling() ? rowHeight : 0);
        fullyVisible = true;
        for (int index = entry[3]; (index >= firstSel) && (y >= minY); index--) {
            if (index == firstSel) topReached = true;
            byte[] item = getItemData(entry[index]);
            if (isVisibleItem(item)) {
                if (mode == 2) {
                    drawTextList(GameEngine.getStrings(getId(item), contentWidth), graphics);
                } else {
                    // While animating, the offset is negative until the incoming count finishes;
                    // until then fullyVisible stays false and the slide is not done. When parked,
                    // animDelta is 0 and rows sit still.
                    int offset = -animDelta() * 40 * (8 - (slideCounter - slideTarget));
                    if (offset < 0) {
                        fullyVisible = false;
                    } else {
                        offset = 0;
                    }
                    // Level tabs 16 to 18 pass false for regularScreen, so their active rows can
                    // be dimmed; a row with id 20 is never dimmed.
                    y = drawItem(graphics, item, y, rowHeight, offset, (getSelected() != 16) && (getSelected() != 17) && (getSelected() != 18), getId(item) == 20);
                }
            }
        }
        return topReached;
    }

    public void resetAnim() {
        wasEntered = false;
        justEntered = false;
        slideTarget = 0;
    }

    private static int animDelta() {
        return isAnimating() ? 1 : 0;
    }

    private static boolean isAnimating() {
        return slideCounter != -1;
    }

    private void restartSlide() {
        if (!isAnimating()) {
            slideCounter = 0;
            outgoingDone = false;
        }
    }

    /**
     * The 1000 sentinel keeps the next slide's incoming rows far off screen until
     * drawAnimatedItems records when the outgoing rows have all started moving.
     */
    private void parkSlide() {
        slideCounter = -1;
        slideTarget = 1000;
    }

    /**
     * Called once per frame. The count stops only when the incoming rows are in place and the
     * outgoing rows have left.
     */
    private void advanceSlide() {
        if (isAnimating()) {
            if (isSlideDone()) {
                parkSlide();
            } else {
                slideCounter++;
            }
        }
    }

    private boolean isSlideDone() {
        return (fullyVisible && outgoingDone);
    }

    /**
     * This is the outgoing pass. Each row is pushed right by 40 px per frame after its own random
     * delay of 0..9 frames. outgoingDone stays true only once every row has been pushed at least
     * screen width - 7 px.
     */
    private void drawAnimatedItems(Graphics graphics) {
        // Runs only mid-slide when both the previous and current screens are lists (see
        // refreshState) and the previous entry exists.
        if (!isAnimating() || !wasEntered || !justEntered) return;
        if (getPreviousEntry() == null) return;
        byte[] group = getPreviousEntry();
        byte mode = group[4];
        int rowHeight = -TextRenderer.getLineHeight();
        int y = getListEndY();
        int firstSel = findFirstSelectable(group);
        outgoingDone = true;
        boolean allDone = true;
        for (int i = group[3]; (i >= firstSel) && (y >= listTop); i--) {
            byte[] item = getItemData(group[i]);
            if (getId(item) != 2 && item[7] == 0 && getId(item) != 152) {
                if (mode == 2) {
                    drawTextList(GameEngine.getStrings(getId(item), contentWidth), graphics);
                } else {
                    int delay = 0;
                    // The row whose item matches lastKey leaves with no delay. Other rows get 0..9
                    // frames from a seed of row index times tick.
                    if (group[i] != lastKey) {
                        GameEngine.seedRandom(i * tick);
                        delay = GameEngine.randomBelow(10);
                    }
                    int spacing = 40 * (slideCounter - delay);
                    if (spacing < 0) {
                        spacing = 0;
                        allDone = false;
                    }
                    if (spacing < GameEngine.getScreenWidth() - 7) outgoingDone = false;
                    y = drawItem(graphics, item, y, rowHeight, spacing, (getSelected() != 26) && (getSelected() != 16) && (getSelected() != 17) && (getSelected() != 18), getId(item) == 20);
                }
            }
        }
        // Happens only on the first frame on which every row has started moving, because
        // slideTarget is still the 1000 sentinel then. From that frame the incoming rows count
        // their eight frames.
        if (allDone && slideTarget == 1000) slideTarget = slideCounter;
    }

    /**
     * Two bands: a darker one over the full row and a lighter one inset by an eighth of the height
     * at top and bottom. Only for the selected row while not animating, and not for ids 1 and 2 or
     * an empty name.
     */
    private void drawItemBackground(Graphics graphics, byte[] item, int y, int height) {
        if (sameTarget(item) && !isAnimating() && getId(item) != 2 && getId(item) != 1 && getIdName(item).length() != 0) {
            int band = height >> 3;
            graphics.setColor(0xFF301E0C);
            graphics.fillRect(0, y + 0, GameEngine.getScreenWidth(), height);
            graphics.setColor(0xFF37230F);
            graphics.fillRect(0, y + 0 + band, GameEngine.getScreenWidth(), height - (band << 1));
        }
    }

    /**
     * height is negative, so returning y + height moves up one row. Highlighted rows are drawn
     * into rowBuffer with the fire effect's pixels, dimmed rows with a solid colour, and others
     * straight to the screen, all shifted by the marquee and slide offset. Inactive text fields
     * draw nothing and leave y as it was, so the next row takes their place.
     */
    private int drawItem(Graphics graphics, byte[] item, int y, int height, int xOffset, boolean regularScreen, boolean skipDim) {
        int x = 7;
        int align = 0;
        int shakeX = 0;
        int shakeY = 0;
        int flags = computeFlags(regularScreen, sameTarget(item), isAnimating(), isActive(item), isLocked(item), skipDim);
        if ((flags & FLAG_SHAKE) != 0) {
            shakeX = GameEngine.randomRange(-1, 1);
            shakeY = GameEngine.randomRange(-1, 1);
        }
        if ((flags & FLAG_BAR) != 0) drawItemBackground(graphics, item, y, -height);
        if ((flags & FLAG_CHECKED) != 0) align = 9;
        if ((flags & FLAG_UNCHECKED) != 0) align = 10;
        if (isTextField(item)) {
            if (isActive(item)) {
                byte spriteId = item[8];
                // Byte 8 picks the text field sprite; the selected field is drawn orange and
                // others white.
                GameEngine.setTextFieldColor(spriteId, sameTarget(item) ? 0xFFFFAF1F : 0xFFFFFFFF);
                y = GameEngine.drawTextField(spriteId, x, contentWidth, y, height, align);
            }
        } else {
            int marquee = scrollItemText(item);
            if ((flags & FLAG_HIGHLIGHT) != 0) {
                clearArray(rowBuffer);
                TextRenderer.drawTextToBuffer(getIdName(item), rowBuffer, GameEngine.getScreenWidth(), ((x - marquee) + shakeX) + xOffset, shakeY, align, fireEffect.getPixels());
                graphics.drawImage(Image.createRGBImage(rowBuffer, GameEngine.getScreenWidth(), -height, true), 0, y, 20);
            } else if ((flags & FLAG_DIM) != 0) {
                clearArray(rowBuffer);
                TextRenderer.drawTextToBuffer(getIdName(item), rowBuffer, GameEngine.getScreenWidth(), ((x - marquee) + shakeX) + xOffset, shakeY, align, 0xFFDDBB00);
                graphics.drawImage(Image.createRGBImage(rowBuffer, GameEngine.getScreenWidth(), -height, true), 0, y, 20);
            } else {
                TextRenderer.drawString(getIdName(item), graphics, ((x - marquee) + shakeX) + xOffset, y + shakeY, align);
            }
            y += height;
        }
        return y;
    }

    private static void clearArray(int[] values) {
        int length = values.length;
        for (int i = 0; i < length; i++) values[i] = 0;
    }

    /**
     * Active and inactive bits exclude each other. Because drawItem checks the highlight bit
     * first, a selected row that is also dimmable shows the fire effect.
     */
    private int computeFlags(boolean regularScreen, boolean selected, boolean animating, boolean isActive, boolean locked, boolean skipDim) {
        int result = 0;
        if (isActive) result |= FLAG_CHECKED;
        else result |= FLAG_UNCHECKED;
        if (selected && !animating) result |= FLAG_HIGHLIGHT;
        if (!regularScreen && !animating && !locked && (isActive && !skipDim)) result |= FLAG_DIM;
        return result;
    }

    /**
     * The image is a vertical strip of `rows` equal frames. Frame `row` is tiled over the
     * rectangle in steps of one frame height and one image width.
     */
    private void tileImage(Image image, int row, int rows, int startX, int startY, int endX, int endY) {
        int bh = image.getHeight() / rows;
        for (int ty = startY; ty < endY; ty += bh) {
            for (int tx = startX; tx < endX; tx += image.getWidth()) {
                GameEngine.drawImageRegion(image, tx, ty, 0, row, rows);
            }
        }
    }

    private void drawTiledTop(Graphics graphics, Image barImg, int startY, int endY) {
        tileImage(barImg, 0, 5, 0, startY, GameEngine.getScreenWidth(), endY);
    }

    /**
     * startY is the header height and endY one frame height. Frame 0 fills the top band. When the
     * header is taller than one frame, frames 1 and 2 fill the next two bands and image 22 is
     * centred in the second. With a 100 px image: bands 0..20, 20..40 and 40..60, and the arrow
     * centred on y = 30.
     */
    private void drawTiledBody(Graphics graphics, Image barImg, int startY, int endY) {
        int zero = 0;
        drawTiledTop(graphics, barImg, zero, endY);
        zero += endY;
        if (startY > endY) {
            tileImage(barImg, 1, 5, 0, zero, GameEngine.getScreenWidth(), zero + endY);
            zero += endY;
            tileImage(barImg, 2, 5, 0, zero, GameEngine.getScreenWidth(), zero + endY);
            Image arrowImg = ResourceCache.getImage(22);
            GameEngine.drawImageAt(arrowImg, (GameEngine.getScreenWidth() / 2) - (arrowImg.getWidth() / 2), endY + (endY / 2) - (arrowImg.getHeight() / 2), 0);
        }
    }

    /**
     * One fifth of image 21, tripled because isExpandable returns true, so the header is three
     * frames tall.
     */
    private int getHeaderBarHeight() {
        int h = ResourceCache.getImage(21).getHeight() / 5;
        return h + (isExpandable(getSelectedEntry()) ? h * 2 : 0);
    }

    private boolean isExpandable(byte[] entry) {
        return true;
    }

    /**
     * Frame 3 fills the body and frame 4 the bottom strip, except on screen 26. The spinner is
     * drawn before the header bands, so the header covers it.
     */
    private void drawBackground(Graphics graphics) {
        Image barImg = ResourceCache.getImage(21);
        int bh = barImg.getHeight() / 5;
        int top = getHeaderBarHeight();
        if (getSelected() != 26) {
            tileImage(barImg, 3, 5, 0, top, GameEngine.getScreenWidth(), (GameEngine.getScreenHeight() - bh));
        }
        drawSelectedIcon(graphics);
        drawTiledBody(graphics, barImg, top, bh);
        if (getSelected() != 26) {
            int bottom = GameEngine.getScreenHeight();
            tileImage(barImg, 4, 5, 0, bottom - bh, GameEngine.getScreenWidth(), bottom);
        }
    }

    /**
     * Wraps when the text is too wide, has a newline character, or has a literal backslash
     * followed by n.
     */
    private boolean needsWrap(int maxWidth, String title, int width) {
        return (width > maxWidth) || (title.indexOf(10) != -1) || (title.indexOf("\\n") != -1);
    }

    private int wrapWidth(int width, int fallback) {
        int result = contentWidth;
        if (width < contentWidth) result = fallback;
        return result;
    }

    /**
     * The header, title and soft keys are drawn without a clip. advanceSlide runs before both item
     * passes so they share one frame count. Rows are then clipped between the title and the list
     * bottom, with outgoing rows drawn first and current rows over them.
     */
    public void paint(Graphics graphics) {
        drawBackground(graphics);
        drawIcon(graphics);
        drawTitle(graphics);
        drawCornerIcons(graphics);
        advanceSlide();
        fireEffect.update();
        graphics.setClip(0, getClipTop(), GameEngine.getScreenWidth(), getClipBottom() - getClipTop());
        drawAnimatedItems(graphics);
        drawNavArrows(graphics, drawItems(graphics));
    }

    /**
     * Looks only at the selected entry: a value of 2 means no title.
     */
    private boolean isTitleVisible(byte[] entry) {
        return getValue(getSelectedEntry()) != 2;
    }

    /**
     * Stores contentHeight for getClipTop, so rows never draw over a title of up to five wrapped
     * lines.
     */
    private void drawTitle(Graphics graphics) {
        byte[] entry = getSelectedEntry();
        if (isTitleVisible(getSelectedEntry())) {
            int lineH = TextRenderer.getLineHeight();
            int y = getHeaderBarHeight();
            int width = TextRenderer.stringWidth(getValueName(entry));
            if (needsWrap(contentWidth, getValueName(entry), width)) {
                String[] lines = GameEngine.getStrings(getValue(entry), wrapWidth(width, contentWidth));
                contentHeight = lines.length * lineH;
                TextRenderer.drawLines(lines, 0, 0, graphics, 7, y, contentWidth, lineH * 5, 9, true);
            } else {
                contentHeight = lineH;
                TextRenderer.drawString(getValueName(entry), graphics, 7, y, 9);
            }
        } else {
            contentHeight = 0;
        }
    }

    /**
     * The clip is reset first, because the arrows sit outside the list clip set by paint. The down
     * arrow shows while the bottom slot is not the entry's last index.
     */
    private void drawNavArrows(Graphics graphics, boolean topReached) {
        byte[] entry = getSelectedEntry();
        graphics.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
        if (entry[3] < entry.length - 1) drawScrollArrow(graphics, 1);
        if (!topReached) drawScrollArrow(graphics, 0);
    }

    /**
     * On screen 26 the spinner follows the vehicle under the cursor; an item that is not a vehicle
     * keeps the last spinnerIndex. On screen 1 it shows lockedHighlight.
     */
    private void drawSelectedIcon(Graphics graphics) {
        int step = 75;
        if (getSelected() == 26) {
            int vehicleIndex = indexOfId(getId(getCurrentItem()));
            if (vehicleIndex != -1 && vehicleIndex != spinner.getSelectedVehicle()) {
                spinnerIndex = vehicleIndex;
                spinner.selectVehicle(vehicleIndex);
            }
            if (spinnerIndex != spinner.getSelectedVehicle()) {
                spinner.selectVehicle(spinnerIndex);
            }
            spinner.renderAt(step, graphics, getHeaderBarHeight(), GameEngine.getScreenHeight() - getHeaderBarHeight());
        }
        if (getSelected() == 1 && lockedHighlight != -1) {
            if (lockedHighlight != spinner.getSelectedVehicle()) {
                spinner.selectVehicle(lockedHighlight);
            }
            spinner.renderAt(step, graphics, getHeaderBarHeight(), GameEngine.getScreenHeight() - getHeaderBarHeight());
        }
    }

    /**
     * Bit 0x100 in pending reports the language change, and the options are saved so it persists.
     */
    private void closeWith(int value) {
        GameEngine.loadLanguage(value);
        pending |= 0x100;
        GameEngine.saveOptions();
    }

    private boolean isInTabRange(int index, int value) {
        return (value >= rangeStarts[index]) && (value <= rangeEnds[index]);
    }

    /**
     * Moving onto a level row sets the header icon from that level's minimum rank; any other item
     * clears it.
     */
    protected void releaseAction(int from, int to) {
        super.releaseAction(from, to);
        hoverIndex = -1;
        for (int index = 0; index < 3; index++) {
            if (isInTabRange(index, to)) hoverIndex = Level.reloadLevel(getItemData(to)[8]).getMinRank();
        }
    }

    /**
     * A key in a level range remembers that row and loads its level data.
     */
    private boolean selectIfInRange(int value) {
        for (int index = 0; index < 3; index++) {
            if (isInTabRange(index, value)) {
                savedSelection = value;
                selectItem(value);
                return true;
            }
        }
        return false;
    }

    /**
     * Keys 100..104 are the vehicle slots filled by buildList. The slot's class id becomes a
     * vehicle index, which is then taken out of modal mode.
     */
    private boolean handleCommandRange(int command) {
        if (command >= 100 && command <= 104) {
            selectById(getItemId(command));
            setModal(false);
            return true;
        }
        return false;
    }

    private void resetAllRows() {
        for (int group = 0; group < 3; group++) {
            int count = (rangeEnds[group] - rangeStarts[group]) + 1;
            for (int offset = 0; offset < count; offset++) {
                clearLocked(getItemData(rangeStarts[group] + offset));
            }
        }
    }

    /**
     * Bit 0x20 in pending is also set by refreshActions for a back command from screen 20.
     */
    protected void onCommandFour() {
        promptActive = false;
        pending |= 0x20;
    }

    /**
     * Level rows and vehicle slots are tried first and end handling. Key 7 resets all level
     * progress, stops music when it is off, saves, unlocks every row and clears the chosen vehicle
     * and icons.
     */
    protected void handleKey(int key) {
        super.handleKey(key);
        if (selectIfInRange(key) || handleCommandRange(key)) return;
        switch (key) {
            case 3:
                pending |= 0x80;
                break;
            case 5:
                Flatout3D.instance.startLoading();
                break;
            case 7:
                Level.resetAll();
                GameEngine.setScratch();
                if (GameEngine.getOption(2) == 0) GameEngine.stopAllMusic();
                GameEngine.saveOptions();
                resetAllRows();
                refreshMenu();
                pendingSelection = -1;
                hoverIndex = -1;
                lockedHighlight = -1;
                break;
            case 9:
                // Passes the current flag, so modal stays as it is, but the music stops and bit
                // 0x2 is still set.
                setModal(this.modal);
                break;
            case 11:
                if (GameEngine.hasCatalogUrl()) pending |= 0x4;
                break;
            case 19:
                closeWith(0);
                markChosenLanguage(19);
                break;
            // The keys 19..23 map to values 0, 1, 3, 2, 4. This must stay in step with the
            // languageIndex table in refreshActions, where index n marks the key whose value
            // is n.
            case 20:
                closeWith(1);
                markChosenLanguage(20);
                break;
            case 21:
                closeWith(3);
                markChosenLanguage(21);
                break;
            case 22:
                closeWith(2);
                markChosenLanguage(22);
                break;
            case 23:
                closeWith(4);
                markChosenLanguage(23);
                break;
            case 62:
                refreshLabel(1);
                GameEngine.saveOptions();
                refreshMenu();
                break;
            case 63:
                GameEngine.toggleOption(3);
                GameEngine.saveOptions();
                // Vibrates for 100 ms only when option 3 has just been turned on.
                if (GameEngine.getOption(3) == 1) GameEngine.vibrate(100);
                refreshMenu();
                break;
            case 64:
                onCommandFour();
                break;
            case 80:
                pending |= 0x200;
                GameEngine.setOption(2, 0);
                break;
            case 81:
                pending |= 0x200;
                // Turns music on only when it was off. Track 3 plays once unless screen 23 is
                // showing.
                if (GameEngine.getOption(2) == 0) {
                    GameEngine.setOption(2, 2);
                    if (getSelected() != 23) {
                        GameEngine.stopAllMusic();
                        GameEngine.playTrack(3, false);
                    }
                    GameEngine.saveOptions();
                }
                break;
        }
    }

    /**
     * A nonzero toggle flips option 2 between 0 and 2, starts or stops sound to match, and saves.
     * strings[3] is rewritten with the on/off label in both cases; startCountdown and showOptions
     * write into the same slot.
     */
    private void refreshLabel(int toggle) {
        if (toggle != 0) {
            if (GameEngine.getOption(2) == 0) {
                GameEngine.setOption(2, 2);
                if (promptActive) GameEngine.playTrack(3, false);
                else startMenuMusic();
            } else {
                GameEngine.setOption(2, 0);
                GameEngine.stopAllMusic();
            }
        }
        GameEngine.strings[3] = GameEngine.formatString1(136, (GameEngine.getOption(2) == 0) ? GameEngine.strings[22] : GameEngine.strings[21]);
        if (toggle != 0) GameEngine.saveOptions();
    }

    public final int getPendingId() {
        return this.pendingSelection;
    }

    public final int getSelectedIndex() { return selectedItem; }

    /**
     * Searches the five vehicle classes; -1 if the id is none of them.
     */
    private int indexOfId(int id) {
        for (int i = 0; i < 5; i++) {
            if (id == Car.lookupClassId(i)) return i;
        }
        return -1;
    }

    private void selectById(int id) {
        int index = indexOfId(id);
        if (index != -1) {
            pendingSelection = index;
        }
    }

    /**
     * Mode 2 marks a text screen; the others are item lists that take part in the slide animation.
     */
    private boolean isEnabled(byte[] entry) {
        return entry[4] != 2;
    }

    /**
     * justEntered becomes true only when the screen being left was a list and was reached by a
     * list transition too. When the new screen is a list but the slide has nothing to push out,
     * the counter and target go to 0 and outgoingDone is set, so the incoming rows start at -320
     * px at once.
     */
    public void refreshState(boolean force) {
        if (lastTick == GameEngine.lastAction && !force) return;
        lastTick = GameEngine.lastAction;
        tick = tick + 1;
        if (force) {
            justEntered = false;
            wasEntered = isEnabled(getSelectedEntry());
        } else {
            if (wasEntered && isEnabled(getPreviousEntry())) justEntered = true;
            else justEntered = false;
            wasEntered = isEnabled(getSelectedEntry());
        }
        if (wasEntered && !justEntered) {
            slideCounter = 0;
            slideTarget = 0;
            outgoingDone = true;
        }
        // restartSlide re-arms an idle slide back to frame 0 with outgoingDone off.
        restartSlide();
    }

    protected void refreshActions(int previous, int action) {
        byte[] entry;
        // -1 is a back command on a screen with no back link, which has no entry to lay out.
        if (action == -1) {
            if (previous == 20) {
                pending |= 0x20;
            }
            return;
        }
        // The slide state is updated before actions and layout, using the previous entry.
        refreshState(false);
        if (!keepActions) {
            clearActions(previous);
            assignActions(action);
        }
        hoverIndex = -1;
        maxScroll = 0;
        scrollRow = 0;
        // Geometry is recomputed because the list top depends on the new screen's title and on
        // screen 26.
        layoutAll();
        switch (action) {
            case 0:
                setVersionText();
                return;
            case 3:
                seekCursor(2);
                return;
            case 4:
                seekCursor(6);
                return;
            case 5:
                seekCursor(4);
                return;
            case 6:
                seekCursor(8);
                return;
            case 13:
                // The inverse of the key-to-language mapping in handleKey: language 2 marks item
                // 22 and language 3 marks item 21.
                int itemId = 19;
                switch (GameEngine.languageIndex) {
                    case 0:
                        itemId = 19;
                        break;
                    case 1:
                        itemId = 20;
                        break;
                    case 2:
                        itemId = 22;
                        break;
                    case 3:
                        itemId = 21;
                        break;
                    case 4:
                        itemId = 23;
                        break;
                }
                markChosenLanguage(itemId);
                return;
            case 14:
                ensureSavePrompt();
                return;
            case 16:
            case 17:
            case 18:
                // After the rows are refreshed, a row chosen by computeFocus gets the cursor once
                // and is then cleared, so later visits keep the user's cursor.
                refreshGroup(action - 16);
                this.selectedTab = action;
                if (focusId != 0) {
                    seekCursor(focusId);
                    releaseAction(0, focusId);
                    focusId = 0;
                    focusRow = 0;
                    return;
                }
                return;
            case 19:
                refreshMenu();
                return;
            case 20:
                GameEngine.stopAllMusic();
                setItemLink(20, -1, -1);
                return;
            case 21:
                // Each group's item 70..72 is made active only when hasUsableItem is true for that
                // group's tab screen.
                for (int group = 0; group < 3; group++) {
                    refreshGroup(group);
                    entry = getItemData(70 + group);
                    if (hasUsableItem(16 + group)) {
                        setActive(entry);
                    } else {
                        clearActive(entry);
                    }
                }
                return;
            case 26:
                buildList();
                return;
            default:
                return;
        }
    }

    /**
     * The result is the MIDlet name, a newline, the text before %1 of strings[56], the version, a
     * newline, then string 155 and the text after %1. The result is stored back into strings[56],
     * so a later visit finds no %1 and keeps it until the language is loaded again.
     */
    private void setVersionText() {
        appVersionText = GameEngine.strings[155];
        String text = GameEngine.strings[56];
        StringBuffer buffer = new StringBuffer();
        buffer.append(Flatout3D.instance.getAppProperty("MIDlet-Name"));
        buffer.append("\n");
        int indexOf = text.indexOf("%1");
        // A %1 replaced on an earlier visit is not found, so the text is left unchanged.
        if (indexOf == -1) return;
        buffer.append(text.substring(0, indexOf));
        buffer.append(Flatout3D.instance.getAppProperty("MIDlet-Version"));
        buffer.append("\n");
        buffer.append(appVersionText);
        buffer.append(text.substring(indexOf + 2, text.length()));
        GameEngine.strings[56] = buffer.toString();
    }

    /**
     * A stored -1 means no level. Other values are read unsigned, so 255 cannot be used as a level.
     */
    private int getItemLevel(int index) {
        byte[] item = getItemData(index);
        if (item[8] == -1) {
            return -1;
        }
        return item[8] & 0xFF;
    }

    /**
     * If no level loads, selectedMinRank keeps its earlier value.
     */
    private void selectItem(int index) {
        selectedItem = getItemLevel(index);
        Level level = Level.reloadLevel(selectedItem);
        if (level != null) selectedMinRank = level.getMinRank();
    }

    /**
     * Each row gets its level's name. Ready levels have their active mark cleared, others get it
     * set, and completed levels are locked. The tab is then linked to screen 21 and item 70 +
     * group.
     */
    private void refreshGroup(int group) {
        int count = (rangeEnds[group] - rangeStarts[group]) + 1;
        for (int j = 0; j < count; j++) {
            byte[] entry = getItemData(rangeStarts[group] + j);
            Level level = Level.reloadLevel(entry[8]);
            setId(entry, level.nameId);
            if (level.isReady()) {
                clearActive(entry);
            } else {
                setActive(entry);
            }
            if (level.isCompleted()) setLocked(entry);
        }
        setItemLink(16 + group, 21, 70 + group);
    }

    /**
     * Without a catalog URL, item 27 is made inactive and hidden with id 2.
     */
    public void ensureSavePrompt() {
        if (GameEngine.getCatalogUrl() == null) {
            clearActive(getItemData(27));
            setItemId(27, 2);
        }
    }

    /**
     * Fills vehicle slots 100..104. With showLocked and only classes 0 and 3 unlocked, slots 100
     * and 101 hold classes 0 and 3, and 102..104 get hidden placeholders. The spinner then shows
     * pendingSelection, with the cursor on its slot, or else the first unlocked class.
     */
    private void buildList() {
        int firstIdx = -1;
        int count = 0;
        for (int index = 0; index < 5; index++) {
            if (Level.isFlagSet(index)) {
                if (firstIdx == -1) {
                    firstIdx = count;
                }
                setItemId(100 + count, Car.lookupClassId(index));
                setActive(getItemData(100 + count));
                count++;
            } else if (!showLocked) {
                setItemId(100 + count, 152);
                clearActive(getItemData(100 + count));
                count++;
            }
        }
        if (showLocked) {
            for (int index = count; index < 5; index++) {
                setItemId(100 + index, 152);
                clearActive(getItemData(100 + index));
            }
        }
        if (pendingSelection != -1) {
            for (int index = 0; index < count; index++) {
                if (indexOfId(getId(getItemData(100 + index))) == pendingSelection) {
                    seekCursor(100 + index);
                    break;
                }
            }
            spinnerIndex = pendingSelection;
            spinner.selectVehicle(pendingSelection);
            return;
        }
        int firstVehicle = indexOfId(getId(getItemData(100 + firstIdx)));
        spinnerIndex = firstVehicle;
        spinner.selectVehicle(firstVehicle);
    }

    /**
     * Focus defaults to the saved row. When that row has a successor in rowTable whose level is
     * not ready, focus moves there, possibly to the next tab; row 57 has no successor.
     */
    private void computeFocus() {
        focusRow = selectedTab;
        focusId = savedSelection;
        for (int i = 0; i < rowTable.length - 1; i++) {
            if (rowTable[i][1] == savedSelection) {
                if (!Level.reloadLevel(getItemLevel(rowTable[i + 1][1])).isReady()) {
                    focusRow = rowTable[i + 1][0];
                    focusId = rowTable[i + 1][1];
                }
            }
        }
    }

    private String appendHelp(String text) {
        if (isModal()) return text;
        String extra = null;

        if (extra == null) return text;
        if (text != null) {
            return new StringBuffer().append(text).append("\n\n").append(extra).toString();
        }
        return extra;
    }

    /**
     * Writes up to four result rows into strings[3..6] for items 75..78 and hides the unused ones
     * with id 2. Item 73 returns to screen 14 in modal mode and to focusRow otherwise.
     */
    public void showOptions(int[] ids, long[] values, int hoverIdx, int selIdx, boolean countOn, String text, int activeId) {
        boolean allDone = Level.allCompleted();
        if (!isModal()) computeFocus();
        String[] labels = new String[values.length];
        int maxWidth = 0;
        // Formatted times are measured by the width of formatted zero, so every time label counts
        // as the same width and the column does not jump.
        String zeroLabel = GameEngine.formatTime(0);
        for (int index = 0; index < values.length; index++) {
            int width;
            if (countOn) {
                labels[index] = GameEngine.formatTime((int) values[index]);
                width = TextRenderer.stringWidth(zeroLabel);
            } else {
                labels[index] = new StringBuffer().append("").append(values[index]).toString();
                width = TextRenderer.stringWidth(labels[index]);
            }
            if (width > maxWidth) maxWidth = width;
        }
        int colWidth = contentWidth - maxWidth;
        // The free column width as a count of space characters, passed to format 131 along with
        // the rank, name and value.
        int spaces = colWidth / TextRenderer.charWidth(' ');
        for (int row = 0; row < ids.length; row++) {
            int itemIndex = 75 + row;
            setItemId(itemIndex, 3 + row);
            if (ids.length > 1) {
                String name = TextRenderer.truncateText(GameEngine.strings[ids[row]], colWidth - TextRenderer.stringWidth("0. "), "...");
                GameEngine.strings[3 + row] = GameEngine.formatString4(131, new StringBuffer().append("").append(row + 1).toString(), name, new StringBuffer().append("").append(spaces).toString(), new StringBuffer().append("").append(labels[row]).toString());
            } else {
                String name = TextRenderer.truncateText(GameEngine.strings[ids[row]], colWidth - TextRenderer.charWidth(' '), "...");
                // A single row builds its line directly, with a literal backslash-t sequence
                // between name and value, instead of using format 131.
                String line = new StringBuffer().append(name).append("\\t").append(spaces).append(" ").append(countOn ? GameEngine.formatTime((int) values[row]) : new StringBuffer().append("").append(values[row]).toString()).toString();
                GameEngine.strings[3 + row] = line;
            }
            if (row == selIdx) {
                setActive(getItemData(itemIndex));
            } else {
                setActive(getItemData(itemIndex));
            }
        }
        for (int length = ids.length; length < 4; length++) {
            setItemId(75 + length, 2);
        }
        byte[] btn = getItemData(73);
        if (isModal()) setActionParams(btn, 1, 14);
        else setActionParams(btn, 1, focusRow);
        setItemId(74, 2);
        if (hoverIdx < 0) {
            GameEngine.strings[41] = GameEngine.strings[40];
        } else {
            // With every level completed and no minimum rank selected, string 143 goes above any
            // other text.
            if (allDone && this.selectedMinRank == -1) {
                if (text == null) {
                    text = GameEngine.strings[143];
                } else {
                    text = new StringBuffer().append(GameEngine.strings[143]).append("\n\n").append(text).toString();
                }
            }
            String helpText = appendHelp(text);
            hoverIndex = hoverIdx;
            if (hoverIdx == 0) GameEngine.strings[41] = GameEngine.strings[39];
            else GameEngine.strings[41] = GameEngine.strings[1];
            // Outside modal mode, help text replaces item 1's label. lockedHighlight and
            // pendingSelection then point the spinner at activeId, and item 73 links to focusRow.
            if (!isModal()) {
                if (Level.computePenalty() > 0) inputLocked = false;
                if (helpText != null) {
                    byte[] resultEntry = getItemData(1);
                    setNamedId(resultEntry, 10, helpText);
                    lockedHighlight = activeId;
                    if (lockedHighlight != -1) {
                        spinner.selectVehicle(lockedHighlight);
                        pendingSelection = lockedHighlight;
                    }
                    setActionParams(resultEntry, 1, focusRow);
                }
                if (helpText != null) setItemAction(73, 1, 1);
            }
        }
    }

    /**
     * Item 61 is inactive when screen 19 links to 20. Items 59 and 63 are hidden, and item 62's
     * label shows the music state. refreshLabel(0) only reformats strings[3].
     */
    private void refreshMenu() {
        if (getEntry(19)[1] == 20) clearActive(getItemData(61));
        else setActive(getItemData(61));
        setItemId(59, 2);
        setItemNamedId(62, 8, GameEngine.formatString1(135, (GameEngine.getOption(2) != 0) ? GameEngine.strings[21] : GameEngine.strings[22]));
        clearActive(getItemData(63));
        setItemId(63, 2);
        refreshLabel(0);
    }

    /**
     * Does nothing once exiting is set. All five language items are made active and the chosen one
     * cleared, then the cursor moves to a fixed other item of the set for each key.
     */
    private void markChosenLanguage(int itemId) {
        if (exiting) return;
        setActive(getItemData(19));
        setActive(getItemData(20));
        setActive(getItemData(22));
        setActive(getItemData(21));
        setActive(getItemData(23));
        clearActive(getItemData(itemId));
        switch (itemId) {
            case 19:
                seekCursor(20);
                return;
            case 20:
                seekCursor(22);
                return;
            case 21:
                seekCursor(23);
                return;
            case 22:
                seekCursor(21);
                return;
            case 23:
                seekCursor(19);
                return;
            default:
                return;
        }
    }

    /**
     * Shows the prompt at most once per instance.
     */
    public void showIntroOnce() {
        if (!helpShown) {
            showExitPrompt();
            helpShown = true;
        }
    }

    public boolean isModal() {
        return modal;
    }

    /**
     * The lower of the title bottom plus 14 px and the list area top.
     */
    private int getClipTop() {
        return Math.max(contentHeight + 14, getListAreaTop());
    }

    private int getClipBottom() {
        return getListBottom() - 1;
    }

    /**
     * This uses the same row fit as layoutList, but measured from getListAreaTop instead of the
     * header. It runs on every screen change.
     */
    public void layoutAll() {
        int gap = TextRenderer.getLineHeight() - TextRenderer.getAscent();
        contentWidth = GameEngine.getScreenWidth() - 14;
        visibleRows = (getListBottom() - getListAreaTop() + gap) / TextRenderer.getLineHeight();
        listHeight = visibleRows * TextRenderer.getLineHeight() - gap;
        listTop = getListAreaTop() + ((getListBottom() - getListAreaTop() - listHeight) >> 1);
        spinner.setViewport(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
        // Item ids 13 and 30 are also reset to 42 and 59 on every screen change.
        setItemId(13, 42);
        setItemId(30, 59);
    }
}
