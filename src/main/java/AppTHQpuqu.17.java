import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    private static GameView canvas;
    private static AppTHQpuqu instance;
    private static String statusText;
    protected static Graphics screenGraphics;
    private static int screenWidth;
    protected static int screenHeight;
    private static int scrollOffset2;
    private static int cursorIndex;
    private static int commandCount;
    protected static final Object[] slots = new Object[15];
    private static TrackDescriptor[] tracks = new TrackDescriptor[15];
    private static boolean paused;
    private static boolean[] flags = new boolean[3];
    private static int[] selectedSlots = new int[]{-1, -1, -1};
    private static final int[] stringLengths = new int[614];
    private static String currentText;
    private static int filterMask;
    private static boolean paused2;
    private static byte[][] frameTiles;
    private static int imageCount;
    private static String title;
    private static int focusIndex;
    private static int[][] grid;
    private static int[] columnHeights;
    private static int[] menuItems;
    private static int cursorY;
    private static int columnIndex;
    private static int bonusCount;
    private static int cursorColumn;
    private static int savedIndexA;
    private static int powerValue;
    private static int animCounter;
    private static volatile int busy3;
    private static byte[][] cacheData;
    private static int[] cacheIndexes;
    private static final Stopwatch clock;
    private static int currentScreen;
    private static int messageCode;
    private static int[] buttonStates;
    private static int[] optionValues;
    private static int activeIndex;
    private static int cursorX2;
    private static int cursorY2;
    private static int frameTime;
    private static boolean redrawPending;
    private static boolean pauseRequested;
    private static boolean animProgress;
    private static StringBuffer textBuffer;
    private static StringBuffer log;
    private static boolean demoMode;
    private static Image advertisementImage;
    private static Creature[] players;
    private static boolean attackFlag;
    private static boolean leftSide;
    private static int dragStartX;
    private static byte[] choiceTable;
    static byte[] stringTable;
    private static Creature player;
    public static byte[] audioData;
    private static int boardX;
    private static int boardY;
    public static boolean debugFlag;
    private static TextPager gameView;
    private static int menuState;
    private static int menuIndex2;
    private static int lastSoundTime;
    private static boolean wasHigher;
    private static int previousTime;
    private static int stateCode;
    private static int selectedRow;
    private static String gameLinkName;
    private static boolean flashing;
    private static boolean flashVisible;
    private static boolean flashPending;
    private static String[] labelTable;
    private static int[] itemIds;
    private static int visibleCount;
    private static int scrollOffset;
    private static int[] labelHeights;
    private static int flashStart;
    private static boolean updatePending;

    static final void drawGauge(EffectPool pool) {
        int size;
        EffectPool.setSeed(pool.startX);
        int scale = pool.getScale();
        int segments = pool.endX;
        // endX must be positive. Integer division can leave a gap: 7 segments get 51 degrees each,
        // covering 357.
        int step = 360 / segments;
        // 901120 >> 10 is 880, so radius is scale * 880. Scale 1024 gives 901120, which the >> 12
        // below turns into 220.
        int radius = scale * 901120 >> 10;
        for (int n = 0; n < segments; n++) {
            int angle = n * step;
            int dx = sinScaled(angle, radius);
            int dy = cosScaled(angle, radius);
            if (scale > 512) {
                // Above 512 the frame grows by one for every 128 of scale: scale 1024 adds 4,
                // giving frame 16. At or below 512, frame 12 is used.
                size = ((((scale - 512) << 1) * 4) >> 10);
            } else {
                size = 0;
            }
            drawSpriteFrame(screenGraphics, 49, pool.startX + (dx >> 12), pool.startY + (dy >> 12), size + 12);
        }
    }

    static final void drawScanner(EffectPool pool) {
        // Drawn only with bit 8 of filterMask set, no update pending and a play scene showing.
        if ((filterMask & 8) == 0 || updatePending || !isPlayScene()) {
            return;
        }
        Graphics g = screenGraphics;
        // Reseeding from startX makes EffectPool.nextRandom repeat its values every frame, so each
        // of the 10 particles below keeps its own speed and spread.
        EffectPool.setSeed(pool.startX);
        int elapsed = clock.getElapsed();
        // Shifted by the board scroll position
        int baseX = pool.startX + (-(boardX >> 12));
        int baseY = pool.startY - (-(boardY >> 12));
        for (int n = 0; n < 2; n++) {
            // randomBelow(17) / 8 is 0 to 2, so each copy jitters by -1 to +1 pixel; the frame is
            // 0 to 3.
            drawSpriteFrame(g, 87, ((baseX - 1) + (randomBelow(17) / 8)), ((baseY - 1) + (randomBelow(17) / 8)), randomBelow(4));
        }
        for (int n2 = 0; n2 < 10; n2++) {
            int segs = pool.endX;
            // Each particle advances (r + 20) / 150 steps per 50 ms, with r from
            // EffectPool.nextRandom(150). index wraps at endX, which must be positive.
            int time = ((elapsed * (EffectPool.nextRandom(150) + 20)) / 150) / 50;
            int index = time % segs;
            int frac = (index << 10) / segs;
            // Sideways spread grows with height: index 0 gives none, and frac near 1023 allows
            // roughly 14 pixels either side.
            int offsetX = ((-29) + EffectPool.nextRandom(58)) * frac / 2 >> 10;
            // frac * 10 >> 10 is capped at 4, so a particle shows the last frame from 40 percent
            // of its climb onward.
            int frame = (frac * 10) >> 10;
            if (frame > 4) {
                frame = 4;
            }
            drawSpriteFrame(g, 86, (baseX + offsetX), (baseY + 9) - index, frame);
        }
    }

    private static void drawRadar(int id, int frame, int y) {
        Graphics g = screenGraphics;
        int x = 0;
        int yPos = y;
        int dx = getFrameWidth(id);
        int dy = getFrameHeight(id);
        // Tiles the frame row by row from the left edge until a row starts at or below
        // screenHeight. At least one tile is always drawn. The frame's width and height must be
        // positive for the loop to end.
        while (true) {
            drawSpriteFrame(g, id, x, yPos, frame);
            x += dx;
            if (x >= screenWidth) {
                x = 0;
                yPos += dy;
                if (yPos >= screenHeight) {
                    return;
                }
            }
        }
    }

    private static void drawBarGraph(int color1, int color2, int xOrigin, int yOrigin) {
        Graphics g = screenGraphics;
        for (int i = 0; i <= yOrigin; i++) {
            int y = 0 + yOrigin * i / (yOrigin + 1);
            // (yOrigin - i) + i is yOrigin, so the blend runs from 0 to 256 in steps of 256 /
            // yOrigin, and yOrigin must be positive. With 64, band 32 is a half blend.
            fillRectColored(g, 0, y, screenWidth, 2, blendColor(color1, color2, ((i << 8) / ((yOrigin - i) + i))));
        }
        fillRectColored(g, 0, 0, screenWidth, 0, color1);
        // Everything below the gradient is plain color2.
        fillRectColored(g, 0, (yOrigin + 0), screenWidth, screenHeight - (yOrigin + 0), color2);
    }

    private static void showStatus(int type, long key, TextPager pager) {
        int i3;
        drawPackedAt(key, 0, 0);
        // Maps a single direction bit to a frame of sprite 27: 1 to 0, 8 to 1, 4 to 2, 2 to 3. Any
        // other value draws no arrow, but the area is still opened and restored.
        switch (type) {
            case 1:
                i3 = 0;
                break;
            case 2:
                i3 = 3;
                break;
            case 4:
                i3 = 2;
                break;
            case 8:
                i3 = 1;
                break;
            default:
                i3 = -1;
                break;
        }
        if (i3 >= 0) {
            drawSpriteFrame(screenGraphics, 27, 0, 0, i3);
        }
        restoreClip();
    }

    private static void drawPanel(int x0, int y0, int x1, int y1, byte style) {
        Graphics g = screenGraphics;
        int borderColor = 0;
        int fillColor = 0;
        // Styles 0 and 3 share colours; any other style draws in colour 0.
        switch (style) {
            case 0:
                fillColor = 11855620;
                borderColor = 4155904;
                break;
            case 1:
                fillColor = 16763904;
                borderColor = 15606272;
                break;
            case 2:
                fillColor = 10070698;
                borderColor = 4478293;
                break;
            case 3:
                fillColor = 11855620;
                borderColor = 4155904;
                break;
        }
        g.setColor(borderColor);
        drawHLine(g, 2, 0, (x1 + 0) - 3);
        drawHLine(g, 2, (0 + screenHeight) - 1, (x1 + 0) - 3);
        drawVLine(g, 0, 2, (y1 + 0) - 3);
        drawVLine(g, (0 + screenWidth) - 1, 2, (y1 + 0) - 3);
        drawRectColor(g, 1, 1, x1 - 3, y1 - 3, borderColor);
        drawBox(fillColor, 1, 1, x1 - 2, y1 - 2, (byte) 15, false);
        drawRectColor(g, 2, 2, x1 - 5, y1 - 5, fillColor);
        drawRectColor(g, 3, 3, x1 - 7, y1 - 7, borderColor);
    }

    private static void drawFrame(byte style, boolean filled, int fillColor) {
        int borderDark = 0;
        int borderLight = 0;
        int bgFill = 0;
        int shadow = 0;
        int highlight = 0;
        switch (style) {
            case 0:
                borderDark = 2037528;
                borderLight = 2234151;
                bgFill = 15416123;
                shadow = 11278617;
                highlight = 16740978;
                break;
            case 1:
                borderDark = 2037528;
                borderLight = 2234151;
                bgFill = 15585420;
                shadow = 9993028;
                highlight = 16640183;
                break;
            case 2:
                borderDark = 1578791;
                borderLight = 2234151;
                bgFill = 10137006;
                shadow = 4608080;
                highlight = 16777215;
                break;
            // Unknown styles draw nothing.
            default:
                return;
        }
        Graphics g = screenGraphics;
        drawBox(borderLight, 0, 2, screenWidth, screenHeight - 2, (byte) 12, false);
        drawHLine(g, 1, screenHeight - 2, screenWidth - 2);
        drawBox(bgFill, 1, 0, screenWidth - 2, screenHeight - 1, (byte) 15, false);
        drawRectColor(g, 2, 1, screenWidth - 5, screenHeight - 4, shadow);
        if (filled) {
            // fillColor -1 means use the style's dark border colour.
            fillRectColored(g, 3, 2, screenWidth - 6, screenHeight - 5, fillColor == -1 ? borderDark : fillColor);
        }
        fillRectColored(g, 1, 1, 1, 1, highlight);
        fillRectColored(g, 2, 0, 1, 1, highlight);
        fillRectColored(g, screenWidth - 3, 0, 1, 1, highlight);
        fillRectColored(g, screenWidth - 2, 1, 1, 1, highlight);
    }

    /**
     * Each bit of corners shortens one side line by a pixel to round a corner: 1 top of the left
     * side, 2 top of the right, 4 bottom of the left, 8 bottom of the right. 15 rounds all four,
     * 12 only the bottom pair.
     */
    private static void drawBox(int color, int x, int y, int width, int height, byte corners, boolean filled) {
        Graphics g = screenGraphics;
        g.setColor(color);
        if (filled) {
            // The fill leaves the outer columns to the vertical lines drawn below.
            fillRectangle(g, x + 1, y, width - 2, height);
        } else if (width > 2) {
            drawHLine(g, x + 1, y, (width + x) - 2);
            drawHLine(g, x + 1, (y + height) - 1, (width + x) - 2);
        }
        if (height > 2) {
            drawVLine(g, x, y + ((corners & 1) != 0 ? 1 : 0), (height + y) - ((corners & 4) != 0 ? 1 : 0) - 1);
            drawVLine(g, (width + x) - 1, y + ((corners & 2) != 0 ? 1 : 0), (height + y) - ((corners & 8) != 0 ? 1 : 0) - 1);
        }
    }

    private static void drawBorder(int fillColor, int edgeColor) {
        Graphics g = screenGraphics;
        fillRectColored(g, 1, 1, screenWidth - 2, screenHeight - 2, edgeColor);
        drawLine(g, 2, 0, screenWidth - 3, 0);
        drawLine(g, 0, 2, 0, screenHeight - 3);
        drawLine(g, screenWidth - 1, 2, screenWidth - 1, screenHeight - 3);
        drawLine(g, 2, screenHeight - 1, screenWidth - 3, screenHeight - 1);
        // This fill runs after the four outer lines, so those lines use edgeColor. The two inner
        // lines after it use fillColor, the last colour set.
        fillRectColored(g, 2, 1, screenWidth - 4, screenHeight - 2, fillColor);
        drawLine(g, 1, 2, 1, screenHeight - 3);
        drawLine(g, screenWidth - 2, 2, screenWidth - 2, screenHeight - 3);
    }

    private static void fillRectColor(Graphics g, int x, int y, int endX, int color) {
        g.setColor(color);
        drawHLine(g, 0, y, endX);
    }

    private static void drawRectColor(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.drawRect(x, y, width, height);
    }

    private static void fillRectColored(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        fillRectangle(g, x, y, width, height);
    }

    private static void fillCircle2(Graphics g, int x, int y, int diameter) {
        // Centres the circle on x, y. An odd diameter rounds the offset down, so a diameter of 5
        // starts 2 pixels left and up.
        g.fillArc(x - diameter / 2, y - diameter / 2, diameter, diameter, 0, 360);
    }

    private static void drawCheckbox(int x, int y, boolean checked) {
        drawRect(x, y, 10, 10);
        fillRectColored(screenGraphics, 0, 0, screenWidth, screenHeight,
                checked ? 1936827 : 0);
        drawRectColor(screenGraphics, 0, 0, screenWidth - 1, screenHeight - 1, 16777215);
        // Each drawRect or drawPackedAt in this class is matched by one restoreClip.
        restoreClip();
    }

    private static boolean isInputActive() {
        return needsRedraw() || isTransitionActive() || isTransitionIdle();
    }

    private static void resetTimer() {
        previousTime = 0;
        stateCode = TextPager.lineIndex;
    }

    private static boolean isSoundChanged(boolean newState, int newPos) {
        return wasHigher == newState
                && (clock.getElapsed() - previousTime) < 200;
    }

    private static String getCurrentText() {
        // Bits 16 to 23 of the table entry pick a string; 0 means the text is built instead.
        int i = (tableLookup(0, currentScreen, 2) >> 16) & 255;
        if (i == 0) {
            return instance.buildText();
        }
        return getString(i + 122);
    }

    private static int getTextOffset() {
        int i = 7;
        if (currentScreen == 92) {
            i = 4;
        }
        return i;
    }

    private static String getLabelText(int i) {
        // On screen 92, indexes above 0 skip three strings: 1 reads string 211, not 208.
        if (currentScreen == 92 && i > 0) {
            i += 3;
        }
        return getString(i + 207);
    }

    private static String getSeedText() {
        return getString(bonusCount + 123);
    }

    /**
     * Fills placeholders 0 to 3 of string 472 in log and then appends it, so whatever the caller
     * already put in textBuffer is kept.
     */
    private static void appendMessage(byte type) {
        formatTextBuffer(getString(472));
        replacePlaceholder(log, 0, getString(getTypeAt(type) + 420));
        replacePlaceholder(log, 1, getString(getValue(type) + 217));
        replacePlaceholder(log, 2, getStat(type, true));
        replacePlaceholder(log, 3, getStat(type, false));
        textBuffer.append(log.toString());
    }

    private static String buildMessage2() {
        formatTextBuffer((String) null);
        boolean first = true;
        for (int i = 0; i < 45; i++) {
            // stringTable holds 45 pairs: the even byte is a kind, the odd byte a level. A pair is
            // listed when its kind matches the player and its level lies above mood and at most
            // growthRate.
            byte type = stringTable[(i << 1) + 1];
            if (stringTable[i << 1] == player.kind && type > player.mood && type <= player.growthRate) {
                log.append("{h}");
                // Entries after the first are preceded by string 53 and a '|'. With no match,
                // placeholder 0 becomes empty.
                if (!first) {
                    log.append(getString(53)).append('|').append("{h}");
                }
                log.append(getString(i + 273));
                first = false;
            }
        }
        formatTextBufferNumeric(getString(154));
        replacePlaceholder(textBuffer, 0, log.toString());
        return textBuffer.toString();
    }

    private static long getMenuKey() {
        switch (menuState) {
            case 1:
            case 3:
            case 6:
            case 7:
                return 12667237250236486L;
            case 2:
            case 5:
                return 12667340329451570L;
            case 4:
                return 1407396365598772L;
            // Unknown states use the same key as state 1.
            default:
                return 12667237250236486L;
        }
    }

    private static void setMenuState(int newState, int menuType) {
        menuState = newState;
        gameView.setup(getMenuKey(), 10, 8, 11);
        String str = null;
        switch (menuState) {
            case 1:
                String labelA = getLabel(savedIndexA, false);
                formatTextBufferNumeric("{h}");
                textBuffer.append(labelA).append('|').append('|');
                if (isDead((byte) savedIndexA)) {
                    appendMessage((byte) savedIndexA);
                } else {
                    textBuffer.append(getString(453 + choiceTable[savedIndexA]));
                }
                str = textBuffer.toString();
                break;
            case 2:
                str = appendText(textBuffer, player.pickLearnedIndex(powerValue));
                break;
            case 3:
                str = getString(386 + player.computeSkillIndex(animCounter));
                break;
            case 4:
                str = appendText(textBuffer, players[leftSide ? 1 : 0].pickSkill(cursorColumn));
                break;
            case 5:
                str = getString(262 + (columnIndex % 4));
                break;
            case 6:
            case 7:
                str = getString(200 + cursorY);
                break;
        }
        // States without a case leave str null, so the pager keeps its previous text.
        if (str != null) {
            gameView.setText(str);
        }
        menuIndex2 = menuType;
    }

    private static boolean isMenuIndexChanged(int index) {
        return menuIndex2 != index;
    }

    private static boolean hasSound(boolean direction) {
        return direction ? TextPager.hasMore() : TextPager.isActive();
    }

    private static void updateSound() {
        int elapsed = clock.getElapsed() - lastSoundTime;
        // Pages at most once per 200 ms. Paging up wins over paging down, and the timer restarts
        // only when a page actually moves.
        if (elapsed > 200) {
            if (hasSound(true) && hasFirstUnlock(false)) {
                gameView.pageUp();
                lastSoundTime = clock.getElapsed();
            } else if (hasSound(false) && hasSecondUnlock(false)) {
                gameView.pageDown();
                lastSoundTime = clock.getElapsed();
            }
        }
    }

    private static boolean isMenuIdle() {
        TextPager pager = getPager();
        return pager == null || TextPager.isActive();
    }

    private static int getVisibleStart(int visibleCount) {
        // Keeps the selected value on the last visible row. Value 7 with 5 visible rows starts at
        // 3, showing 3 to 7; any value below 5 starts at 0.
        return getStateValue() < visibleCount ? 0 : (getStateValue() - visibleCount) + 1;
    }

    private static final void updateArrows(int yStart, long yEnd, long skipLines, int totalItems) {
        if (yStart > 0) {
            showStatus(1, yEnd, null);
        }
        // Arrow 1 shows when rows are hidden above the first one shown, arrow 4 while rows remain
        // past it. The long values are passed to drawPackedAt.
        if (yStart < getStateLimit() - totalItems) {
            showStatus(4, skipLines, null);
        }
    }

    private static void drawMenu(boolean animate, boolean skipLines) {
        boolean flag;
        // A flash lasts transitionLength(). If another is pending, the timer restarts. A pending
        // request older than 250 ms with no flash running is dropped.
        if (flashing && clock.getElapsed() - flashStart > transitionLength()) {
            flashing = false;
            flashVisible = false;
            if (flashPending) {
                flashStart = clock.getElapsed();
            }
        } else if (!flashing && flashPending
                && clock.getElapsed() - flashStart > 250) {
            flashPending = false;
        }
        boolean isTransition = isTransitionActive();
        boolean isTransitionIdle = isTransitionIdle();
        int slotCount = minOf(getMaxSlots(), getStateLimit());
        int baseOffset = getScrollOffset(animate, isTransition);
        int rowOffset = getRowOffset2(slotCount, isTransition);
        int rowCount = isTransition ? visibleCount : slotCount;
        int firstRow;
        selectedRow = firstRow = getVisibleStart(getMaxSlots());
        // The first pass draws only the row frames. The highlight, and then the labels, are drawn
        // over them afterwards.
        for (int i = 0; i < rowCount; i++) {
            int offset = baseOffset;
            // Rows slide in or out while a transition runs
            if (isTransitionIdle) {
                // After an idle transition the angle falls from 90 to 0 over 250 ms, so each row
                // eases back into place; animate picks the side.
                offset += sinScaled(
                        ((250 - minOf(clock.getElapsed() - flashStart, 250)) * 90) / 250,
                        125)
                        * (animate ? -1 : 1);
            } else if (isTransition && !isTransitionShort()) {
                // During a longer transition the angle rises from 0 to 90 over transitionLength(),
                // pushing rows out.
                offset += sinScaled(
                        (minOf(clock.getElapsed() - flashStart,
                                transitionLength()) * 90)
                                / transitionLength(),
                        125)
                        * (animate ? -1 : 1);
            }
            // The offset is saved so the second pass draws each label at the same height as its
            // frame; labelHeights needs at least rowCount entries.
            labelHeights[i] = offset;
            drawMenuItem(i + firstRow, i, offset, rowOffset,
                    skipLines, true, isTransition);
        }
        if ((isTransition && !isTransitionShort())
                || isTransitionIdle || rowCount <= 0) {
            flag = false;
        } else {
            flag = true;
        }
        if (flag) {
            drawRect(0, (getMaxSlots() - rowCount) * 22 + rowOffset, screenWidth, screenHeight);
            int y0 = getRowOffset(
                    minOf(getMaxSlots() - 1,
                            isTransitionShort() ? scrollOffset
                                    : getStateValue()),
                    isTransition);
            int highlightY = y0 + rowOffset;
            int delta;
            // The highlight slides by up to one 22-pixel row: delta 300 moves it 22, delta 150
            // moves it 11. At 100 or below it stays put. hasFlag(1) picks the direction.
            if ((delta = 300 - remainingTime()) > 100) {
                highlightY += ((hasFlag(1)) ? delta : -delta) * 22 / 300;
            }
            // The highlight is hidden only during the first 130 ms of a visible flash, which makes
            // it blink.
            boolean visible = flashVisible
                    && clock.getElapsed() - flashStart <= 130;
            if (!visible) {
                drawPackedAt(1127089620779033L, baseOffset, highlightY);
                drawPanel(0, 0, screenWidth, screenHeight, (byte) 3);
                // This closes the drawPackedAt above; the next restoreClip closes the earlier
                // drawRect.
                restoreClip();
            }
            restoreClip();
        }
        // The second pass draws the labels on top of the highlight, reusing the offsets saved in
        // the first pass.
        for (int i = 0; i < rowCount; i++) {
            drawMenuItem(i + firstRow, i, labelHeights[i],
                    rowOffset, skipLines, false, isTransition);
        }
        updateArrows(firstRow, 36592988218392580L,
                36593009693229060L, getMaxSlots());
    }

    private static final int getRowOffset(int i, boolean yOff) {
        int maxSlots = getMaxSlots();
        int limit = yOff ? visibleCount : getStateLimit();
        // Rows are anchored at the bottom: the last visible row sits at 0, and each earlier one 22
        // pixels higher. With 5 slots and a limit of 8, row 0 gets -88 and row 4 gets 0.
        return -((minOf(maxSlots, limit) - 1 - i) * 22);
    }

    private static final void drawMenuItem(int index, int row, int yBase, int yOff, boolean animate, boolean skipLabels, boolean isAnimating) {
        String str = isAnimating ? labelTable[row] : getOptionLabel(index);
        // A missing label is drawn as empty text.
        if (str == null) {
            str = "";
        }
        // Drawing these labels also sets imageCount, so its value follows the rows last drawn.
        if (str.equals("BUY GAME")) {
            imageCount = 4;
        } else if (str.equals("START TRIAL")) {
            imageCount = 5;
        }
        drawPackedAt(1408573187293206L, yBase, getRowOffset(row, isAnimating) + yOff);
        if (skipLabels) {
            drawFrame((byte) 2, true, animate ? 608122 : 12524572);
        } else {
            // The label stored as string 106 is shown as gameLinkName instead.
            if (str.equals(getString(106))) {
                str = gameLinkName;
            }
            int textX = (screenWidth / 2) - (textWidth(8, str) / 2);
            int itemFlags = isAnimating
                    ? ((index >= getMaxSlots()) ? 0
                            : itemIds[index])
                    : getOptionFlag(index);
            // Items flagged in the top nibble get a checkbox before the text
            if ((itemFlags & -268435456) == 268435456) {
                // Shifting left 7 for the 10-pixel box, then right 14 for the text, keeps box and
                // text together centred where the text alone would be.
                textX -= 7;
                drawCheckbox(textX, ((screenHeight - 10) / 2) + 1,
                        (itemFlags & 255) > 0);
                textX += 14;
                drawText(8, str, textX, (screenHeight / 2) - 1, 6);
            } else {
                drawText(8, str, textX, (screenHeight / 2) - 1, 6);
            }
        }
        restoreClip();
    }

    private static final void drawScrollArrows(int offset, boolean highlight) {
        // Only screens 103 and 41 show these arrows, each one only when canAfford or canUpgrade
        // allows it.
        if (currentScreen == 103 || currentScreen == 41) {
            Graphics g = screenGraphics;
            if (canAfford()) {
                // offset is capped at 6, so the arrows sit at most 66 pixels down.
                drawPackedAt(55450866766053390L, 0, minOf(offset, 6) * 11);
                if (highlight) {
                    drawSpriteFrame(g, 28, 0, 7, 1);
                }
                restoreClip();
            }
            if (canUpgrade()) {
                drawPackedAt(6192745841688590L, 0, minOf(offset, 6) * 11);
                if (highlight) {
                    drawSpriteFrame(g, 28, screenWidth - 20, 7, 0);
                }
                restoreClip();
            }
        }
    }

    private static final boolean isMenuScreen() {
        return currentScreen == 65 || currentScreen == 103;
    }

    private static void playSounds() {
        if (hasSound(true)) {
            showStatus(8, 10415583455936519L, gameView);
        }
        if (hasSound(false)) {
            showStatus(2, 55451579729641479L, gameView);
        }
    }

    private static int getElapsed() {
        return clock.getElapsed() - dragStartX;
    }

    private static boolean isTimerRunning() {
        // The attack window is 250 ms from dragStartX; getTimerLimit gives 550 while attacking,
        // 300 otherwise.
        return attackFlag && getElapsed() <= 250;
    }

    private static int getTimerLimit() {
        return attackFlag ? 550 : 300;
    }
}
