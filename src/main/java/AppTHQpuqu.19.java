import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    private static GameView canvas;
    private static byte[] dataBuffer;
    private static int stateCode;
    private static AppTHQpuqu instance;
    private static Object lock = new Object();
    protected static Graphics screenGraphics;
    private static int screenWidth;
    protected static int screenHeight;
    private static int displayMode;
    private static int[] levelScores = new int[72];
    private static int cursorPos3;
    private static final int[] colorTable = new int[16];
    protected static final Object[] slots = new Object[15];
    private static TrackDescriptor[] entries = new TrackDescriptor[15];
    private static boolean[] enabledFlags = {true, true, true};
    private static boolean[] slotStates = new boolean[3];
    private static int[] selectedSlots = {-1, -1, -1};
    private static int STATE_SETUP = 1;
    private static String[] strings = new String[614];
    private static final int[] stringLengths = new int[614];
    private static String currentText;
    private static int[] counters;
    private static byte[] resourceBytes;
    private static long computedMoves;
    private static boolean dirtyFlag;
    private static byte[][] boardRows;
    private static int activeIndex;
    private static short[][] cellHeights;
    private static short[][] cellWidths;
    private static long startTime2;
    private static int selectedIndex;
    private int flag;
    private static int itemCount;
    private static String gameUrlKey;
    private static short[] shortBuffer;
    private static int cellCount;
    private static final Stopwatch clock;
    private static int currentScreen;
    private static int messageCode;
    private static boolean initialized;
    private static boolean started;
    private static int frameCounter;
    private static int[] links;
    private static long[] bufferPos;
    private static long[] bufferSize;
    private static StringBuffer textBuffer;
    private static StringBuffer log;
    private static boolean textDirty;
    private static Image frameImage;
    private static Font smallFont;
    private static Font largeFont;
    private static String[] infoLines;
    private static boolean infoVisible;
    private static boolean campaignActive;
    private static String[] labels;
    private static int[][] menuItems2;
    private static int menuDepth;
    private static byte[] costTable;
    private static int fromSquare;
    private static int selectedTo;
    static byte flagTwo;
    private static Creature[] players;
    private static int[] progressArray;
    private static long boardHash;
    private static byte defaultCode;
    static byte[] spellClassData;
    private static byte[] typeMap;
    private static Creature currentPlayer;
    private static Creature altPlayer;
    private static byte[] levelData;
    private static byte[] spellManaData;
    private static int boardX;
    private static long globalTime;
    private static int[] dealOffsets;
    public static boolean active;
    private static boolean questActive;
    private static Image[] bufferImages;
    private static Graphics[] bufferGraphics;
    private static boolean bufferDirty;
    private static int listOffset;
    private static boolean active2;
    private static boolean inputBlocked;
    private static boolean reverse;
    private static boolean mirror;
    private static String gameLinkName;
    private static boolean gameLinkActive;
    private static Image advertisementImage;
    private static boolean flashing;
    private static boolean flashVisible;
    private static boolean flashPending;
    private static String[] labelTable;
    private static int[] itemIds;
    private static int visibleCount;
    private static int savedRow;
    private static int panelOffsetA;
    private static int panelOffsetB;
    private static int startRow;
    private static int flashStart;
    private static boolean autoRefresh;
    private static int flagsSet;
    private static int activeFlags;
    private static boolean exitPending;
    private static byte loadedModules;
    private static byte requiredModules;
    private static boolean releasePending;
    private static boolean updatePending;

    private static void drawIntro(boolean z) {
        // Frame 1 shows for the first 300 ms of phase zero, then frame 0. Outside phase zero it is
        // frame 2.
        int frame = isPhaseZero() ? phaseElapsed() <= 300 ? 1 : 0 : 2;
        if (currentScreen == 65 || currentScreen == 103) {
            frame = 0;
        }
        drawRect(0, 0, 240, 327);
        fillPattern(29, frame, 0);
        restoreClip();
        drawPackedAt(1301390819335L, 0, 0);
        // The same pattern is drawn a second time, 15 px higher.
        fillPattern(29, frame, -15);
        restoreClip();
    }

    private static void readGameLinkProperties() {
        String enabled;
        // Only the exact value "TRUE" enables the link. When the name property is absent,
        // gameLinkName keeps its previous value.
        if ((enabled = instance.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(enabled)) {
            gameLinkActive = true;
            String key = gameUrlKey;
            instance.getAppProperty("GameUrl-" + key);
            String name;
            if ((name = instance.getAppProperty("GameLinkName-" + key)) != null) {
                gameLinkName = decodeUnicodeEscapes(name);
            }
            return;
        }
        gameLinkActive = false;
    }

    private static boolean hasAdvertisement() {
        return advertisementImage != null;
    }

    private static boolean isReadyToAdvance() {
        return !inputBlocked && !isTransitionActive();
    }

    private static void beginScreenTransition() {
        flashVisible = true;
        flashing = true;
        // At most 7 rows are captured, so labelTable and itemIds need 7 entries. The labels are
        // snapshotted so the transition keeps drawing the list as it was.
        visibleCount = minOf(getStateLimit(), 7);
        savedRow = getStateValue();
        for (int row = 0; row < visibleCount; row++) {
            labelTable[row] = getLabel(listOffset + row);
            itemIds[row] = getOptionFlag(listOffset + row);
        }
        startRow = listOffset;
        panelOffsetA = getScrollOffset(mirror, false);
        panelOffsetB = getRowOffset2(visibleCount, false);
        flashStart = clock.time();
    }

    private static void markTransitionDone() {
        flashPending = true;
        // A transition already running keeps its start time, so it is not cut short or restarted.
        if (!isTransitionActive()) {
            flashStart = clock.time();
        }
    }

    private static int elapsedSinceTransition() {
        return clock.time() - flashStart;
    }

    private static boolean isTransitionShort() {
        // True only during the first 300 ms of a visible flash.
        return flashVisible && elapsedSinceTransition() <= 300;
    }

    private static boolean isTransitionActive() {
        return flashing && elapsedSinceTransition() <= transitionLength();
    }

    private static boolean isTransitionIdle() {
        // This covers the 250 ms after markTransitionDone when no flash was running.
        return !flashing && flashPending && elapsedSinceTransition() <= 250;
    }

    private static int transitionLength() {
        // A visible flash lasts 550 ms and a silent one 250 ms.
        return flashVisible ? 550 : 250;
    }

    private static int getScrollOffset(boolean atStart, boolean useSaved) {
        int offset = atStart ? 0 : 110;
        if (useSaved) {
            // A saved offset replays the value captured when the transition began, so the panel
            // does not jump while it animates.
            offset = panelOffsetA;
        } else if (isMenuState()) {
            // The high 32 bits of globalTime minus boardX, shifted down 12, give a position that
            // is clamped to 0 to 115. For example, 100 gives 35.
            int position = (int) (globalTime >> 32) - boardX;
            offset = minOf(maxOf(0, (position >> 12) - 5 - 60), 115);
        }
        return offset;
    }

    private static int getRowOffset2(int rowCount, boolean useSaved) {
        int offset = 0;
        if (useSaved) {
            offset = panelOffsetB;
        } else if (isMenuState()) {
            // The cast binds before the shift, so this uses the low 32 bits of globalTime without
            // their 12 lowest bits.
            int scroll = ((int) globalTime >> 12) - 58;
            int rowsHeight = rowCount * 22;
            // For example, 3 rows (66 px) and a scroll of 100 give 66 - min(301, 267) + 22 = -179.
            offset = -minOf(301, 301 - scroll + rowsHeight) + rowsHeight;
            offset += 22;
        }
        return offset;
    }

    private static boolean updateTransition() {
        if (isTransitionActive()) {
            drawMenu(mirror, reverse);
            requestRedraw(true);
            // While animating, this returns false after drawing the menu. Once the time is up,
            // flashing is cleared and it returns true.
            return false;
        }
        flashing = false;
        return true;
    }

    private static void drawMenuItems() {
        if (hasPending()) {
            drawDialog(true, false, false, false);
            return;
        }
        showItemList(null, getString(15), false, true);
    }

    private static void showSmallHelp() {
        autoRefresh = true;
        if (!hasPending() || active2) {
            showItemList(getString(50), getString(16), false, true);
        }
        autoRefresh = false;
    }

    private static void showLargeHelp() {
        autoRefresh = true;
        if (!hasPending() || active2) {
            showItemList(getString(50), getString(16), true, false);
        }
        autoRefresh = false;
    }

    private static void drawScrollArrow(int direction, int x, int y, boolean highlighted, boolean enabled, int offset) {
        Graphics g = screenGraphics;
        int distance = offset + 6;
        // Frame base 8 is disabled, 0 is highlighted and 4 is normal. Each direction then adds 0
        // for up, 1 for left, 2 for down or 3 for right.
        int frame = !enabled ? 8 : highlighted ? 0 : 4;
        switch (direction) {
            case 1:
            case 4:
                {
                    boolean up = direction == 1;
                    // The arrow sits outside a 24 px cell, 6 + offset pixels beyond its edge.
                    drawRect(x + 7, y + (up ? -10 - distance : distance + 24), 10, 10);
                    drawSpriteFrame(g, 26, 0, 0, frame + (up ? 0 : 2));
                    restoreClip();
                    return;
                }
            case 2:
            case 8:
                {
                    boolean right = direction == 2;
                    drawRect(x + (right ? distance + 24 : -10 - distance), y + 7, 10, 10);
                    drawSpriteFrame(g, 26, 0, 0, frame + (right ? 3 : 1));
                    restoreClip();
                    break;
                }
            // Directions other than 1, 2, 4 and 8 draw nothing.
            default:
                break;
        }
    }

    private static void drawSpellGrid(boolean animate, boolean redraw) {
        // Screens 80 and 88 draw pieces 192 px lower.
        int yOffset = currentScreen != 80 && currentScreen != 88 ? 0 : 192;
        Graphics g = screenGraphics;
        drawRect(24, 109, 192, 192);
        int y = 0;
        int square = 0;
        boolean inGame = isInGameState();
        // The board is 8 by 8 cells of 24 px, indexed row by row from 0 to 63, so square >> 3 is
        // the row.
        for (int row = 0; row <= 7; row++) {
            int x = 0;
            for (int col = 0; col <= 7; col++) {
                int dx = 0;
                int dy = 0;
                boolean still = true;
                if (inGame && (square == fromSquare || square == selectedTo)) {
                    if (animate) {
                        // slide the two swapped pieces towards each other
                        int shift = clampValue((200 - getFrameProgress()) * 24 / 200, 0, 24);
                        // Squares in different rows slide vertically, and squares in the same row
                        // slide horizontally.
                        if (fromSquare >> 3 != selectedTo >> 3) {
                            dy = square == fromSquare ? shift : -shift;
                            if (fromSquare > selectedTo) {
                                dy = -dy;
                            }
                        } else {
                            dx = square == fromSquare ? shift : -shift;
                            if (fromSquare > selectedTo) {
                                dx = -dx;
                            }
                        }
                    }
                    still = false;
                } else if (isLocked(square)) {
                    if (animate) {
                        // progressArray uses 4096 for one full cell, so 2048 drops a locked piece
                        // 12 px.
                        dy = progressArray[square] * 24 >> 12;
                    }
                    still = false;
                }
                boolean draw = false;
                boolean highlight = false;
                if (!still && animate) {
                    draw = true;
                    highlight = true;
                } else if (still && redraw) {
                    boolean marked = isSquareMarked(boardHash, square);
                    draw = bufferDirty || marked;
                    highlight = marked;
                    // The mark is cleared once it has been used, so an unchanged square is redrawn
                    // only when the buffer is dirty.
                    boardHash = withSquareMark(boardHash, square, false);
                }
                if (highlight) {
                    // The 23 px fill leaves a 1 px gap between cells.
                    fillRectColored(g, x, y, 23, 23, 2037528);
                }
                if (draw) {
                    byte piece = getCellFlags(square);
                    int pieceY = y + dy + yOffset;
                    int pieceX = x + dx;
                    // Piece 0 is an empty square. Sprite frames start at piece 1.
                    if (piece != 0) {
                        drawSpriteFrame(screenGraphics, 15, pieceX, pieceY, piece - 1);
                        if (isKingPiece(piece)) {
                            // The number shown on a king is piece - 7.
                            drawTextAt(8, formatTextBufferNumeric(getString(55)).append(piece + 2 - 9).toString(),
                                    pieceX + 11 + 1, pieceY + 11, 3);
                        }
                    }
                }
                x += 24;
                square++;
            }
            y += 24;
        }
        restoreClip();
    }

    private static void drawBackgroundPanel(boolean first, boolean highlighted) {
        Graphics g = screenGraphics;
        int width = screenWidth;
        int height = screenHeight;
        int color;
        if (first) {
            color = highlighted ? 2241280 : 1118481;
        } else {
            color = highlighted ? 7803136 : 1118481;
        }
        fillRectColored(g, 0, 0, width, height, color);
    }

    private static void drawSpellDetail(int index, int x, int y, boolean selected) {
        Creature player = players[index];
        Graphics g = screenGraphics;
        boolean full;
        // The frame, name and portrait are redrawn only when the whole buffer is dirty. The bars
        // are redrawn every time.
        if (full = bufferDirty) {
            drawPanelFrame(x + 3, 100, 116);
        }
        drawRect(x + 3, 3, 116, 98);
        if (full) {
            if (!selected) {
                fillAt(flagTwo == 0 ? 3426582 : 6694144);
            }
            drawFrame((byte) 2, true, -1);
            if (selected) {
                drawPanel(0, 0, screenWidth, screenHeight, index == 0 ? (byte) 0 : (byte) 1);
            }
            drawPackedAt(3096246225141774L, x, 0);
            drawText(8, player.name, 20);
            restoreClip();
            drawPackedAt(2533425117528122L, x, 0);
            drawBackgroundPanel(index == 0, selected);
            if (index == 0) {
                drawSprite(g, 62 + getPanelY(), 0, 0);
            } else {
                drawSprite(g, 70 + (getLevelIndex(player.kind) - 4), 0, 0);
            }
            restoreClip();
        }
        Graphics barGraphics = screenGraphics;
        drawRect(9, 20, 98, 11);
        drawRect(3, 0, screenWidth - 6, screenHeight);
        fillPattern(17, 0, 0);
        restoreClip();
        drawSpriteFrame(barGraphics, 16, 0, 0, 0);
        drawSpriteFrame(barGraphics, 16, screenWidth - 3, 0, 1);
        restoreClip();
        Graphics progressGraphics = screenGraphics;
        int progress;
        if ((progress = maxOf(player.fatigue, 0)) > 0) {
            drawRect(9, 20, 98, 11);
            if (progress > 0) {
                drawSpriteFrame(progressGraphics, 16, 0, 0, 2);
            }
            // The width scales by maxSatiety, which must be non-zero whenever progress is
            // positive.
            drawRect(3, 0, progress * (screenWidth - 6) / player.maxSatiety, screenHeight);
            fillPattern(17, 1, 0);
            restoreClip();
            if (progress == player.maxSatiety) {
                drawSpriteFrame(progressGraphics, 16, screenWidth - 3, 0, 3);
            }
            restoreClip();
        }
        drawRect(31, 19, 58, 10);
        formatIntBuffer(progress).append(getString(54)).append(player.maxSatiety);
        drawText(10, textBuffer.toString(), 3);
        restoreClip();
        restoreClip();
        for (int stat = 0; stat < 4; stat++) {
            if (!isModeThree() || canReach(stat)) {
                int maxValue;
                if (isModeThree()) {
                    // Mode three uses a fixed maximum of 30 and shows only the stats that canReach
                    // allows.
                    maxValue = 30;
                } else {
                    maxValue = player.maxStats[stat];
                }
                // Mode two always shows full bars.
                int value = isModeTwo() ? maxValue : player.previousStats[stat];
                drawPackedAt(16888648930164794L, x, 0);
                drawPackedAt(16888648927412282L, stat * 14, 0);
                drawPackedAt(17170334357323786L, 0, 0);
                fillAt(1578791);
                drawText(10, formatTextBufferNumeric((String) null).append(value).toString(), 3);
                restoreClip();
                drawPackedAt(16888825021005833L, 0, 0);
                if (player.hasRank(stat)) {
                    drawSpriteFrame(g, 23, 0, 0, stat);
                    drawSpriteFrame(g, 23, screenWidth - 3, 0, stat + 4);
                }
                drawSpriteFrame(g, !isModeTwo() && value >= maxValue ? 22 : 21, screenWidth / 2, 0, stat);
                restoreClip();
                drawPackedAt(17451598880505896L, 0, 0);
                Graphics columnGraphics = screenGraphics;
                drawRect(0, 4, screenWidth, screenHeight - 8);
                fillPattern(20, stat, 0);
                restoreClip();
                drawSpriteFrame(columnGraphics, value == maxValue ? 19 : 18, 0, 0, stat << 1);
                int barHeight = screenHeight - 8;
                // For example, value 15 of 30 with a 40 px bar fills 20 px.
                int filled = value * barHeight / maxValue;
                drawRect(0, barHeight + 4 - filled, screenWidth, filled);
                fillPattern(20, stat + 4, 0);
                restoreClip();
                int capFrame = value > 0 ? 19 : 18;
                drawSpriteFrame(columnGraphics, capFrame, 0, screenHeight - getFrameHeight(capFrame), (stat << 1) + 1);
                restoreClip();
                restoreClip();
                restoreClip();
            }
        }
    }

    private static int getPanelY() {
        // Non-primary players use the second group of four panel sprites.
        return currentPlayer.kind + (currentPlayer.primary ? 0 : 4);
    }

    private static void drawPanelFrame(int x, int y, int width) {
        drawRect(x, y, width, 6);
        fillAt(flagTwo == 0 ? 2306319 : 3939604);
        restoreClip();
    }

    private static final boolean isFlagSet(int flags, int module) {
        return (flags & tableLookup(16, module, 0)) != 0;
    }

    private static final boolean isModuleLoaded(int module) {
        return isBitSet(loadedModules, module);
    }

    // Handles at most one pending action per call; returns true once none are left.
    private boolean processPendingActions() {
        int bit = 0;
        while (bit < 32) {
            int action = 1 << bit;
            boolean pending;
            if (pending = (flagsSet & action) != 0) {
                // The bit is cleared before the action runs, so an action that fails partway is
                // not retried by the next call.
                flagsSet &= ~action;
                counters[1]++;
            }
            if (!pending) {
                bit++;
                continue;
            }
            switch (action) {
                case 1:
                    saveRecord("puqugd");
                    break;
                case 2:
                    loadRecord("puqugd");
                    break;
                case 4:
                    saveRecord("puqugf");
                    break;
                case 8:
                    loadRecord("puqugf");
                    break;
                case 16:
                    questActive = false;
                    campaignActive = false;
                    currentPlayer = new Creature();
                    resetState();
                    saveRecord("puqugf");
                    break;
                case 32:
                    changeLanguage(cellCount);
                    break;
                case 16777216:
                    advertisementImage = loadImage("/advertisement.png");
                    break;
                case 33554432:
                    advertisementImage = null;
                    break;
                default:
                    if (64 <= action && action <= 4096) {
                        // bits 64..4096 request loading of data modules 0..6
                        int module = 0;
                        // The action bits 64, 128, ... 4096 map to modules 0 to 6. For example,
                        // action 512 is 64 << 3, so it selects module 3.
                        for (int mask = 64; module < 7 && mask != action; mask <<= 1) {
                            module++;
                        }
                        if (!isModuleLoaded(module)) {
                            System.gc();
                            boolean loaded = false;
                            switch (module) {
                                case 0:
                                    {
                                        int length;
                                        // resourceBytes is a single shared buffer, so each module
                                        // copies out the first length bytes it needs before any
                                        // later read.
                                        levelData = new byte[length = readResource("/spelleffects")];
                                        System.arraycopy(resourceBytes, 0, levelData, 0, length);
                                        loaded = true;
                                        break;
                                    }
                                case 1:
                                    {
                                        int length;
                                        spellManaData = new byte[length = readResource("/spellmanarequirements")];
                                        System.arraycopy(resourceBytes, 0, spellManaData, 0, length);
                                        loaded = true;
                                        break;
                                    }
                                case 2:
                                    {
                                        int length;
                                        spellClassData = new byte[length = readResource("/spellclassesandlevels")];
                                        System.arraycopy(resourceBytes, 0, spellClassData, 0, length);
                                        loaded = true;
                                        break;
                                    }
                                case 3:
                                    {
                                        int length;
                                        costTable = new byte[length = readResource("/attunementdifficulties")];
                                        System.arraycopy(resourceBytes, 0, costTable, 0, length);
                                        loaded = true;
                                        break;
                                    }
                                case 4:
                                    // Module 4 has no data, so it is only marked as loaded.
                                    loaded = true;
                                    break;
                                case 5:
                                    {
                                        int length;
                                        typeMap = new byte[length = readResource("/firstrunes")];
                                        System.arraycopy(resourceBytes, 0, typeMap, 0, length);
                                        loaded = true;
                                        break;
                                    }
                                case 6:
                                    {
                                        readResource("/minimizedworldmap");
                                        dealOffsets = new int[336];
                                        for (int entry = 0; entry < 336; entry++) {
                                            // The map holds 336 ints at 4-byte steps, so only the
                                            // first 1344 bytes of the resource are read. The
                                            // length that readResource returns is not used here.
                                            dealOffsets[entry] = readInt(resourceBytes, entry << 2);
                                        }
                                        loaded = true;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            if (loaded) {
                                // The loaded bit is set only when a case above filled its data.
                                // Modules 0 to 6 fit in the byte.
                                loadedModules = (byte) withBit(loadedModules, module, true);
                                System.gc();
                            }
                        }
                    }
                    break;
            }
            // Leaving after the first pending bit means each call handles at most one action,
            // always the lowest set bit.
            break;
        }
        // Callers keep calling until this returns true.
        return flagsSet == 0;
    }

    private static void repaintAll() {
        // Passing extra 0 leaves activeFlags as it is.
        applyFlags(6, 0, true);
    }

    private final void scheduleUpdate(int requested, boolean collect) {
        // Bit 2 is always added. The extra flags are 4, or 5 while the info panel is visible.
        int flags = requested | 2;
        int extra = 4;
        if (infoVisible) {
            extra = 5;
        }
        applyFlags(flags, extra, collect);
    }

    // Marks the modules the new flags need and releases loaded ones that are no longer needed.
    private static boolean applyFlags(int requested, int extra, boolean collect) {
        updatePending = true;
        queueReset();
        // Bit 1 is always requested.
        int flags = requested | 1;
        if (extra != 0) {
            activeFlags |= extra;
        }
        int active = activeFlags;
        // The required set is rebuilt from scratch on every call, so only the flags passed now
        // count as requiring a module.
        requiredModules = 0;
        for (int module = 0; module <= 6; module++) {
            if (isFlagSet(flags, module)) {
                // This uses the same 64 << module bit layout that processPendingActions decodes
                // for its load actions.
                active |= 64 << module;
                requiredModules = (byte) withBit(requiredModules, module, true);
            }
        }
        activeFlags = active;
        // Releasing runs only after a previous updateState succeeded. A module is dropped only if
        // it is loaded, not named in activeFlags and not required by this request.
        if (releasePending) {
            int current = activeFlags;
            for (int module = 0; module <= 6; module++) {
                if (!isFlagSet(current, module)) {
                    if (isModuleLoaded(module) && !isBitSet(requiredModules, module)) {
                        boolean released = false;
                        switch (module) {
                            case 0:
                                levelData = null;
                                released = true;
                                break;
                            case 1:
                                spellManaData = null;
                                released = true;
                                break;
                            case 2:
                                spellClassData = null;
                                released = true;
                                break;
                            case 3:
                                costTable = null;
                                released = true;
                                break;
                            case 5:
                                typeMap = null;
                                released = true;
                                break;
                            case 6:
                                dealOffsets = null;
                                released = true;
                                break;
                            // Module 4 holds no data, so it falls through here and its loaded bit
                            // stays set.
                            default:
                                break;
                        }
                        if (released) {
                            loadedModules = (byte) withBit(loadedModules, module, false);
                        }
                    }
                }
            }
        }
        // The off-screen buffers survive only when bit 0x10 is requested. Slots 4 to 0 are
        // cleared, so bufferImages needs at least 5 entries.
        if (releasePending && (flags & 0x10) == 0 && bufferImages != null) {
            int slot = 5;
            while (--slot >= 0) {
                bufferImages[slot] = null;
                bufferGraphics[slot] = null;
            }
            bufferImages = null;
            bufferGraphics = null;
            System.gc();
        }
        // Bit 8 adds one of three tier bits chosen by defaultCode: below 7, 7 to 12, or 13 and up.
        if ((flags & 8) != 0) {
            if (defaultCode < 7) {
                flags |= 0x8000000;
            } else if (defaultCode < 13) {
                flags |= 0x10000000;
            } else {
                flags |= 0x20000000;
            }
        }
        // On success the accumulated flags are cleared and releasing is allowed on the next call.
        // On failure updatePending stays true and is returned, so the caller can retry.
        if (updateState(flags)) {
            if (collect) {
                System.gc();
            }
            activeFlags = 0;
            exitPending = false;
            messageCode = 66;
            releasePending = true;
            updatePending = false;
        } else {
            releasePending = false;
        }
        return updatePending;
    }

    private static int computeFlagMask(int flags, boolean z) {
        return flags | getTierMask() | getLevelMask(altPlayer.kind);
    }

    private static int getTierMask() {
        if (currentPlayer != null) {
            // The tier bit starts at 128. With no current player there is no tier bit.
            return 128 << currentPlayer.kind;
        }
        return 0;
    }

    private static int getLevelMask(int kind) {
        // Shift binds looser than minus, so this is 2048 << (index - 4). For example, kind 6 gives
        // 2048 << 2 = 8192.
        return 2048 << getLevelIndex(kind) - 4;
    }

    private static int getLevelIndex(int kind) {
        // Kinds up to 17 are their own index. Only 18 to 21 are remapped, and any other kind gives
        // -1.
        if (kind <= 17) {
            return kind;
        }
        switch (kind) {
            case 18:
            case 21:
                return 4;
            case 19:
                return 12;
            case 20:
                return 6;
            default:
                return -1;
        }
    }
}
