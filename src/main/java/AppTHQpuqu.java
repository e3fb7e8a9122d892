import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static and shared by every caller; initDisplay stores the running MIDlet in
 * instance and builds the display and canvas.
 */
public class AppTHQpuqu extends MIDlet implements Runnable {

    static boolean cheatsEnabled;
    private static int frameRate = 60;
    private static GameView canvas;
    private static Display display;
    private static byte[] dataBuffer;
    private static int bufferLength;
    private static AppTHQpuqu instance;
    private static Object lock = new Object();
    private static String link;
    private static Image logoImage;
    private static Image logoImage2;
    protected static Graphics screenGraphics;
    private static int sx;
    protected static int sy;
    private static int scrollOffset2;
    private static int cursorIndex;
    /**
     * Despite its name, this is the stack used by pushClipTranslate and restoreClip, six ints per
     * frame, so 72 entries allow twelve nested frames. A thirteenth push overruns the array.
     */
    private static int[] levelScores = new int[72];
    private static int cursorPos3;
    /**
     * Despite its name, this is the 16-entry command queue filled by addCommand and cleared by
     * removeCommands.
     */
    private static final int[] colorTable = new int[16];
    private static int commandCount;
    protected static final Object[] slots = new Object[15];
    private static TrackDescriptor[] entries = new TrackDescriptor[15];
    private static SoundPlayer[] activeSlots = new SoundPlayer[1];
    private static boolean[] enabledFlags = new boolean[]{true, true, true};
    private static boolean paused;
    private static boolean busy;
    private static int[] levelCounts = new int[]{1, 1, 1};
    private static int[] columnSizes = new int[]{1, 1, 1};
    private static boolean[] dirty = new boolean[3];
    private static int[] selectedSlots = new int[]{-1, -1, -1};
    private static int STATE_SETUP = 1;
    private static int STATE_ACTIVE = 2;
    private static int STATE_OVER = 3;
    private static String[] strings = new String[614];
    private static final int[] stringLengths = new int[614];
    private static String currentText;
    /**
     * Entry d holds the sine of d degrees in 16.16 for d from 0 to 90. Entry 0 keeps its default
     * of 0.
     */
    private static int[] offsets = new int[91];
    private static int[] counters;
    private static byte[] rawData;
    private static DataInputStream in;
    private static int readPosition;
    private static int readLength;
    private static int resourceIndex;
    private static int[] resourceOffsets;
    private static boolean loadingDone;
    private static boolean loadFailed;
    private static boolean resourcesReady;
    private static boolean loadRequested;
    private static long loadStartTime;
    private static boolean soundOn;
    private static boolean soundPaused;
    private static byte[][] frameTiles;
    private static byte[][] tileMasks;
    private static byte[][] tilePalettes;
    private static byte[][] tileFlags;
    private static Image[] frameImages;
    private static byte[] imageData;
    private static int imageDataLength;
    private static boolean imagesLoaded;
    private static byte[] paletteData;
    private static int paletteCount;
    private static int paletteIndex;
    private static boolean paletteChanged;
    private static int imageCount;
    private static byte[][] animFrames;
    private static short[][] animOffsets;
    private static byte[][] animModules;
    private static short[][] moduleOffsets;
    private static byte[][] effectFrames;
    private static byte[][] fontWidths;
    private static short[][] fontGlyphOffsets;
    private static Font[] fonts;
    private static String fontText;
    private static int fontIndex;
    private static int hintSquare;
    private static long frameStartTime;
    private static long lastFrameTime;
    private static long frameDelta;
    private static long pauseTime;
    private static long resumeTime;
    private static long totalPlayTime;
    private static int frameCount;
    private static int fps;
    private static int fpsCounter;
    private static int[][] keyMap;
    private static int[] keyStates;
    private static int[] menuItems;
    private int appState;
    private static int languageCount;
    private static String languageCode;
    private static int languageIndex;
    private static String localeName;
    private static final TextPager[] layers;
    private static short[] shortBuffer;
    private static char lastKeyChar;
    private static int keyCode;
    private static int keyRepeat;
    private static int keyHoldTime;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int heldKeys;
    private static int lastKeys;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int menuSelection;
    private static int menuScroll;
    private static int menuItemCount;
    private static int menuTop;
    private static Thread[] threads;
    private static Image[] cachedImages;
    private static int cachedImageCount;
    private static int cacheSize;
    private static long lastTick;
    static int tickCount;
    private static volatile int threadState;
    private static byte[][] objectData;
    private static int[] objectValues;
    private static final Stopwatch clock;
    private static int objectCount;
    private static int selectedObject;
    private static int[] viewport;
    private static int[] tempValues;
    private static int viewX;
    private static int viewY;
    private static int minDistance;
    private static int nearestObject;
    private static boolean redrawAll;
    private static boolean redrawBoard;
    private static boolean redrawHud;
    private static TextPager textPager;
    private static int textScroll;
    private static int textLines;
    private static boolean textVisible;
    private static boolean textFinished;
    private static boolean textWaiting;
    private static boolean textSkipped;
    private static int lastSoundId;
    private static int[] objectStates;
    private static long[] layoutOrigins;
    private static long[] layoutSizes;
    private static StringBuffer textBuffer;
    private static StringBuffer lineBuffer;
    private static boolean demoMode;
    private static Image buyImage;
    private static Font mediumFont;
    private static Font smallFont;
    private static String[] buyPromptLines;
    private static boolean buyPromptShown;
    private static boolean buyPromptVisible;
    private static String[] recordNames;
    private static int[][] recordValues;
    private static int recordCount;
    private static int recordIndex;
    private static int recordScroll;
    private static int recordPage;
    private static byte[] saveData;
    private static byte saveVersion;
    private static byte saveSlot;
    private static int saveSize;
    private static boolean saveDirty;
    private static boolean saveLoaded;
    private static byte[] board;
    private static int cursorX;
    private static int cursorY;
    private static int cursorCell;
    private static long cursorBlinkTime;
    private static int selectedCell;
    private static int targetCell;
    private static int moveFrom;
    private static int moveTo;
    private static int moveCount;
    private static boolean moveInProgress;
    private static int animFromX;
    private static int animFromY;
    private static int animToX;
    private static int animToY;
    static byte currentPlayer;
    private static Creature[] creatures;
    private static byte creatureCount;
    private static byte[] creatureTypes;
    private static byte activeCreature;
    private static boolean turnOver;
    private static boolean moveMade;
    private static int turnCount;
    private static int turnTimer;
    private static boolean turnStarted;
    private static byte[] playerTypes;
    private static int roundNumber;
    private static byte winner;
    private static boolean gameStarted;
    private static boolean gameEnded;
    private static int playerScore;
    private static int opponentScore;
    private static boolean showHints;
    private static boolean showMoves;
    private static byte difficulty;
    private static int[][] cellInfo;
    private static byte[] rowCounts;
    private static byte[] pieceCounts;
    private static int validMoveCount;
    private static int[] validMoves;
    private static int[] moveScores;
    private static int bestMove;
    private static boolean[] markedCells;
    private static byte[] cellFlags;
    private static byte lastMove;
    private static Stopwatch clock2;
    private static boolean aiThinking;
    private static boolean aiDone;
    private static boolean aiCancelled;
    private static boolean aiStarted;
    private static int aiDepth;
    private static int aiMove;
    private static int aiScore;
    private static int aiNodes;
    private static boolean aiPruned;
    private static int aiTimeLimit;
    private static boolean aiTimedOut;
    private static int aiLevel;
    private static long aiStartTime;
    private static long aiEndTime;
    private static byte[] moveHistory;
    private static byte historyCount;
    private static boolean historyFull;
    private static byte undoCount;
    private static int undoIndex;
    private static byte lastFrom;
    private static byte lastTo;
    private static byte lastPiece;
    private static byte capturedPiece;
    private static byte lastPlayer;
    private static byte[] choiceTable;
    private static byte[] choiceCounts;
    private static byte[] choiceTypes;
    private static byte[] choiceIcons;
    private static byte[] choiceStates;
    private static byte[][] choiceValues;
    private static byte[] choiceOrder;
    private static int[] choiceTimers;
    private static int[][] choicePositions;
    private static int choiceIndex;
    private static byte choiceCount;
    private static boolean choiceMade;
    private static int choiceX;
    private static int choiceY;
    static byte[] settings;
    private static byte[] savedBoard;
    private static Creature player;
    private static Creature opponent;
    private static Creature altPlayer;
    private static long gameStartTime;
    private static long gameTime;
    private static byte gameMode;
    private static byte[][] levelData;
    private static boolean levelLoaded;
    private static boolean levelComplete;
    private static byte levelNumber;
    private static byte[] levelFlags;
    private static boolean bonusActive;
    private static int bonusCount;
    private static boolean bonusShown;
    private static boolean bonusCollected;
    private static long bonusTime;
    private static boolean bonusExpired;
    private static byte[] unlockData;
    private static byte[] trophyData;
    public static byte[] audioData;
    private static StringBuffer numberBuffer;
    private static boolean numberDirty;
    private static byte[] pieceLookup;
    private static int[] patternTable;
    private static int patternIndex;
    private static int patternRow;
    private static int patternCol;
    private static int patternCount;
    private static byte patternType;
    private static byte patternOwner;
    private static long timerStart;
    private static long timerPause;
    private static long timerEnd;
    private static boolean timerRunning;
    private static byte[] inputKeys;
    private static byte inputCount;
    private static boolean inputLocked;
    private static long inputTime;
    private static boolean menuOpen;
    private static boolean menuChanged;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int[] menuHeights;
    public static boolean running;
    private static boolean cheatApplied;
    private static Image[] layerImages;
    private static Graphics[] layerGraphics;
    private static Graphics offscreenGraphics;
    private static byte layerCount;
    private static boolean layersValid;
    private static boolean layersDirty;
    private static int scaledCellSize;
    private static TextPager messagePager;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static boolean messageVisible;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static boolean popupVisible;
    private static int popupTimer;
    private static int popupType;
    private static Image backgroundImage;
    private static boolean backgroundLoaded;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int scrollTarget;
    private static int scrollLimit;
    private static int[] scrollStops;
    private static int scrollIndex;
    private static boolean touchEnabled;
    private static boolean touchActive;
    private static int touchedItem;
    private static boolean touchMoved;
    private static int touchX;
    private static int touchY;
    private static int touchTime;
    private static boolean vibrationOn;
    private static boolean vibrating;
    private static boolean lightsOn;
    private static boolean lightsChanged;
    private static String statusText;
    private static boolean statusVisible;
    private static Image statusImage;
    private static boolean introShown;
    private static boolean introSkipped;
    private static boolean introDone;
    private static String[] helpLines;
    private static int[] helpOffsets;
    private static int helpPage;
    private static int helpPageCount;
    private static int[] helpPages;
    private static int helpScroll;
    private static int helpLineHeight;
    private static int helpTop;
    private static int helpBottom;
    private static boolean helpOpen;
    private static int helpX;
    private static int helpY;
    private static boolean helpDirty;
    private static byte helpSection;
    private static byte helpTopic;
    private static boolean soundsEnabled;
    private static boolean firstRun;

    static {
        // Sine of each whole degree from 0 to 90, 16.16 fixed point, built by stepwise rotation
        long x2 = 0L;
        // 1.0 in 8.24 fixed point; x1 and x2 act as the cosine and sine of the running angle.
        long x1 = (long) (1L << 24);
        // 2555 / 2^24 is about 0.000152, which is 1 - cos 1°, so x1 - x1*decay is x1*cos 1°.
        long decay = 2555L;
        // 292802 / 2^24 is about 0.017452, the sine of 1°, so each pass rotates the pair by one
        // degree.
        long step = 292802L;
        for (int i = 0; i < 90; ++i) {
            // The x2 update must use x1 from before this pass, or the rotation would skew.
            long oldX = x1;
            x1 = x1 - ((x1 * decay) >> 24) - ((x2 * step) >> 24);
            x2 = x2 + ((oldX * step) >> 24) - ((x2 * decay) >> 24);
            // Shifting right by 8 turns 8.24 into 16.16 and truncates, so entry 90 ends close to
            // 65536 (1.0).
            offsets[i + 1] = (int) (x2 >> 8);
        }

        counters = new int[2];

        rawData = new byte[26180];
        soundOn = false;

        frameTiles = new byte[88][];
        imageCount = 0;
        effectFrames = new byte[11][];
        fonts = new Font[11];
        fontIndex = -1;

        hintSquare = -1;
        char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '@'};
        int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        menuItems = new int[26180];
        layers = new TextPager[4];
        shortBuffer = new short[20];
        threads = new Thread[4];
        threadState = 0;
        objectData = new byte[141][8];
        objectValues = new int[141];
        clock = new Stopwatch(null);
        objectCount = 0;
        selectedObject = -1;
        viewport = new int[6];
        tempValues = new int[16];
        // Starts at the largest int so any first distance compared against it is smaller.
        minDistance = Integer.MAX_VALUE;
        textSkipped = false;
        lastSoundId = -128;
        objectStates = new int[141];
        layoutOrigins = new long[]{packPair(0, 0), packPair(0, 0), packPair(21, 107), packPair(3, 3), packPair(121, 3)};
        layoutSizes = new long[]{packPair(96, 31), packPair(96, 31), packPair(198, 197), packPair(116, 104), packPair(116, 104)};
        textBuffer = new StringBuffer(1000);
        lineBuffer = new StringBuffer(100);
        new StringBuffer(6);
        mediumFont = Font.getFont(0, 0, 0);
        smallFont = Font.getFont(0, 0, 8);
        buyPromptLines = new String[]{"PRESS \"BUY NOW\" TO", "PURCHASE THE FULL", "VERSION. ACCESS", "REQUIRES WIRELESS",
                "WEB SERVICE."};
        recordNames = new String[50];
        recordValues = new int[50][6];
        board = new byte[64];
        playerTypes = new byte[2];
        cellInfo = new int[64][5];
        rowCounts = new byte[8];
        pieceCounts = new byte[5];
        validMoves = new int[64];
        moveScores = new int[64];
        markedCells = new boolean[8];
        cellFlags = new byte[64];
        clock2 = new Stopwatch(clock);
        moveHistory = new byte[10];
        historyCount = 0;
        choiceTable = new byte[3];
        choiceCounts = new byte[3];
        choiceTypes = new byte[3];
        choiceIcons = new byte[3];
        choiceStates = new byte[3];
        choiceValues = new byte[3][4];
        choiceOrder = new byte[3];
        choiceTimers = new int[3];
        choicePositions = new int[3][2];
        bonusCount = 0;
        audioData = new byte[4];
        numberBuffer = new StringBuffer(50);
        pieceLookup = new byte[]{-1, 12, 7, 1, 10, 2, 0, -1, 1, -1, 12, 5, 8, -1, -1, -1, -1, 10, -1, -1, -1, -1, 2, 11, -1, 11,
                -1, -1, -1, -1, 8, 0, -1, 3, -1, 7, -1, -1, -1, 10, 4, 1, 9, -1, 6, -1, 5, -1, 0, -1, -1, 2};
        patternTable = new int[]{packQuads(0, 1, 1, 3, 1, 1, 1, 3, 3, 1, 1, 1, 0, 0, 0, 0),
                packQuads(3, 0, 0, 3, 2, 0, 0, 3, 3, 2, 2, 0, 0, 0, 0, 0), packQuads(2, 2, 0, 2, 2, 1, 1, 2, 2, 2, 2, 1, 3, 0, 0, 0),
                -1431655766, 0, packQuads(3, 3, 3, 3, 3, 0, 1, 3, 3, 3, 3, 1, 3, 0, 0, 0), 0,
                packQuads(1, 1, 1, 3, 1, 1, 1, 1, 3, 1, 1, 1, 1, 0, 0, 0), packQuads(1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 0, 0),
                1431655765, packQuads(0, 0, 0, 0, 2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0),
                packQuads(3, 3, 3, 3, 3, 3, 2, 3, 3, 3, 3, 3, 3, 0, 0, 0), packQuads(2, 1, 1, 2, 1, 1, 1, 2, 2, 1, 1, 1, 0, 0, 0, 0)};
        inputKeys = new byte[8];
        layerImages = null;
        layerGraphics = null;
        offscreenGraphics = null;
        int cellWidth = 22;
        int cellHeight = 22;
        scaledCellSize = fixedMul(22 << 12, 22 << 12);
        touchedItem = -1;
        soundsEnabled = true;
    }

    private static void applyProperty(String key) {
        // Keys must match exactly, and key must be non-null. Any other key changes nothing.
        if (key.equals("puqula")) {
            languageIndex = -1;
        } else if (key.equals("puqugd")) {
            cheatApplied = false;
        } else if (key.equals("puqugf")) {
            buyPromptVisible = false;
        }
    }

    private void resetScreen() {
        // Queues nothing unless track 1 has an entry whose codec is 1. Slot 100 and param 1000 are
        // not passed on by scheduleAction.
        scheduleAction(1, 100, 1000);
    }

    private static void initDisplay(AppTHQpuqu midlet) {
        instance = midlet;
        display = Display.getDisplay(midlet);
        canvas = new GameView();
        // A missing image leaves logoImage or logoImage2 null, and startup carries on.
        try {
            logoImage = Image.createImage("/menu_bitmap_font_blue.png");
            logoImage2 = Image.createImage("/menu_bitmap_font_green.png");
        } catch (Exception e) {
        }
        try {
            // getAppProperty returns null when the descriptor has no Link attribute, so link may
            // be null.
            link = ((MIDlet) instance).getAppProperty("Link");
        } catch (Exception e) {
        }
    }

    static final void drawPacked(long pos) {
        drawPackedAt(pos, 0, 0);
    }

    /**
     * The packed value holds x in bits 48-63, y in 32-47, width in 16-31 and height in 0-15. x and
     * y are absolute, not relative to the current frame.
     */
    static final void drawPackedAt(long pos, int deltaX, int deltaY) {
        int y = ((int) pos) & 0xFFFF;
        int x = ((int) (pos >> 16)) & 0xFFFF;
        int prevY = ((int) (pos >> 32)) & 0xFFFF;
        int prevX = ((int) (pos >> 48)) & 0xFFFF;

        // The translation is the distance from the current accumulated origin to x, so afterwards
        // scrollOffset2 equals x plus deltaX. For example, with the outer frame at 10 and a packed
        // x of 30, the graphics move by 20 and the origin becomes 30.
        pushClipTranslate(deltaX + prevX - scrollOffset2, deltaY + prevY - cursorIndex, x, y, prevX - scrollOffset2, prevY - cursorIndex);
    }

    /**
     * Unlike drawPackedAt, prevX and prevY here are relative to the current frame, and the
     * accumulated origin moves by them.
     */
    private static void drawRect(int prevX, int prevY, int x, int y) {
        pushClipTranslate(prevX, prevY, x, y, prevX, prevY);
    }

    // Pops the frame pushed by pushClipTranslate and restores the previous frame's size and clip
    static final void restoreClip() {
        // Skips the popped frame's own width and height, which are not needed to undo it.
        cursorPos3 -= 2;
        int oldScrollY = levelScores[--cursorPos3];
        int oldScrollX = levelScores[--cursorPos3];
        int transY = levelScores[--cursorPos3];
        int transX = levelScores[--cursorPos3];
        // These two reads peek at the enclosing frame without popping it, so a frame must already
        // sit below the one being removed. Restoring the outermost frame would index below 0.
        int oldHeight = levelScores[cursorPos3 - 1];
        int oldWidth = levelScores[cursorPos3 - 2];
        sy = oldHeight;
        sx = oldWidth;
        // The translate and the origin are undone before the clip is reset, so the clip lands in
        // the enclosing frame's coordinates.
        screenGraphics.translate(-transX, -transY);
        // The clip becomes the enclosing frame's full size, not whatever narrower clip it had
        // before the push.
        setClipRect(screenGraphics, 0, 0, oldWidth, oldHeight);
        scrollOffset2 -= oldScrollX;
        cursorIndex -= oldScrollY;
    }

    private static void fillAt(int color) {
        screenGraphics.setColor(color);
        fillRectangle(screenGraphics, 0, 0, sx, sy);
    }

    /**
     * align uses the MIDP Graphics anchor bits: 8 right, 1 horizontal centre, 32 bottom, 2
     * vertical centre, 64 baseline. Otherwise the text is placed at the frame's left or top. Null
     * text draws nothing and returns 0.
     */
    private static int drawText(int fontId, String text, int align) {
        if (text == null) return 0;
        int x = 0;
        int y = 0;
        if ((align & 8) != 0) {
            x += sx;
        } else if ((align & 1) != 0) {
            x += sx >> 1;
        }
        if ((align & 32) != 0) {
            y += sy;
        } else if ((align & 2) != 0) {
            y += sy >> 1;
        } else if ((align & 64) != 0) {
            byte[] data;
            // A baseline offset applies only to fonts whose effectFrames entry starts with 1. For
            // other fonts the baseline is the top.
            y += effectFrames[fontId][0] == 1 ? getFrameHeight((data = effectFrames[fontId])[7]) + data[3] + data[5] : 0;
        }
        return drawTextAt(fontId, text, x, y, align);
    }

    private static long packCoords(int left, int top, int right, int bottom) {
        // Each field is read back as an unsigned 16-bit value. right and bottom are ints that are
        // sign-extended before the OR, so right must stay under 32768 and bottom within 0..65535,
        // or they overwrite the fields above them.
        return ((long) left << 48) | ((long) top << 32) | (right << 16) | bottom;
    }

    private static int unpackWidth(long packed) {
        // Returns bits 48-63, the field packCoords takes as left. unpackHeight likewise returns
        // top, unpackTop returns right and unpackLeft returns bottom.
        return ((int) (packed >> 48)) & 0xFFFF;
    }

    private static int unpackHeight(long packed) {
        return ((int) (packed >> 32)) & 0xFFFF;
    }

    static final int unpackTop(long packed) {
        return ((int) (packed >> 16)) & 0xFFFF;
    }

    static final int unpackLeft(long packed) {
        return ((int) packed) & 0xFFFF;
    }

    // Pushes a frame (translation, scroll delta, size) and narrows the clip to it
    private static final void pushClipTranslate(int x, int y, int width, int height, int deltaX, int deltaY) {
        // Order is x, y, deltaX, deltaY, width, height. restoreClip pops in exactly the reverse
        // order, and the width and height are also read by the next inner pop.
        levelScores[cursorPos3++] = x;
        levelScores[cursorPos3++] = y;
        levelScores[cursorPos3++] = deltaX;
        levelScores[cursorPos3++] = deltaY;
        levelScores[cursorPos3++] = width;
        sx = width;
        levelScores[cursorPos3++] = height;
        sy = height;
        screenGraphics.translate(x, y);
        Graphics g = screenGraphics;
        int endX = width;
        int x2 = 0;
        int y2 = 0;
        int endY = height;
        int wid = x2;
        int hei = y2;
        Graphics g2 = g;
        // MIDP reports the clip relative to the current translation, so after the translate above
        // it is compared with the new frame's 0,0 corner.
        int g2x = g2.getClipX();
        int g2y = g2.getClipY();
        int clipW = g2.getClipWidth();
        int clipH = g2.getClipHeight();
        // Intersects the frame rectangle at 0,0 with the existing clip so a child can never draw
        // outside its parent.
        if (wid < g2x) {
            if (wid + endX > g2x + clipW) {
                endX = clipW;
                wid = g2x;
            } else {
                endX += wid - g2x;
                wid = g2x;
            }
        } else {
            if (wid + endX > g2x + clipW) {
                endX = g2x + clipW;
            }
        }
        if (hei < g2y) {
            if (hei + endY > g2y + clipH) {
                endY = clipH;
                hei = g2y;
            } else {
                endY += hei - g2y;
                hei = g2y;
            }
        } else {
            if (hei + endY > g2y + clipH) {
                endY = g2y + clipH;
            }
        }
        // endX and endY are passed as width and height.
        setClipRect(g2, wid, hei, endX, endY);
        scrollOffset2 += deltaX;
        cursorIndex += deltaY;
    }

    /**
     * Only track selects anything. slot and param are ignored, and a command is queued only for an
     * existing entry with codec 1.
     */
    private static void scheduleAction(int track, int slot, int param) {
        int index = track;
        if (entries[index] != null) {

            if (entries[index].getCodec() == 1) {
                addCommand(2, track, 100, 1000);
            }
        }
    }

    static final boolean isFlagOne() {
        return enabledFlags[1];
    }

    static final boolean isFlagZero() {
        return enabledFlags[0];
    }

    static final boolean isFlagTwo() {
        return enabledFlags[2];
    }

    private static void queueReset() {
        addCommand(7, 63, 0, 0);
    }

    private static void queueCode(int code) {
        addCommand(5, 63, 0, code);
    }

    private static void setSoundFlags(boolean value) {
        setChannelEnabled(value, 1);
        setChannelEnabled(value, 2);
        setChannelEnabled(value, 0);
    }

    private static final void addCommand(int cmd, int target, int slot, int param) {
        int packed = packCommand(cmd, target, slot, param);
        // Once 16 commands are queued, further ones are dropped silently. removeCommands zeroes
        // entries but never lowers commandCount.
        if (commandCount < 16) {
            colorTable[commandCount++] = packed;
        }
    }

    // Layout: command in bits 28-31, target in bits 22-27, slot from bit 15, param in the low bits
    private static final int packCommand(int cmd, int target, int slot, int param) {
        // Fields are ORed without masking, so target must be 0..63, slot 0..127 and param
        // 0..32767, or they bleed into the neighbouring field. For example, packCommand(2, 1, 100,
        // 1000) is 0x207203E8.
        return (cmd << 28) | (target << 22) | (slot << 15) | param;
    }

    // Clears queued commands matching cmd and target; -1 matches any
    private static final void removeCommands(int limit, int cmd, int target) {
        for (int i = 0; i < limit; ++i) {
            // The shift is signed, so a command of 8 or more reads back negative and never matches
            // cmd. A cleared entry reads as command 0, target 0.
            if (cmd != -1 && ((colorTable[i] & 0xF0000000) >> 28) != cmd
                    || target != -1 && ((colorTable[i] & 0xFC00000) >> 22) != target) continue;
            // Entries are zeroed in place rather than removed, so the queue keeps its length and
            // order.
            colorTable[i] = 0;
        }
    }
}
