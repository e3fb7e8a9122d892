import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
    private static Image blueFontImage;
    private static Image greenFontImage;
    protected static Graphics screenGraphics;
    private static int frameOriginX;
    private static int frameOriginY;
    /**
     * Used by pushClipTranslate and restoreClip, six ints per frame, so 72 entries allow twelve
     * nested frames. A thirteenth push overruns the array.
     */
    private static int[] clipStack = new int[72];
    private static int clipStackTop;
    /**
     * Filled by addCommand and cleared by removeCommands.
     */
    private static final int[] commandQueue = new int[16];
    private static int commandCount;
    protected static final Object[] slots = new Object[15];
    private static TrackDescriptor[] entries = new TrackDescriptor[15];
    private static SoundPlayer[] activeSlots = new SoundPlayer[1];
    private static boolean[] enabledFlags = new boolean[]{true, true, true};
    private static boolean audioTableRead;
    private static boolean appPaused;
    private static int[] channelVolumes = new int[]{1, 1, 1};
    private static int[] savedVolumes = new int[]{1, 1, 1};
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
    private static int[] sineTable = new int[91];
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
    private static int cheatEntry;
    private static long frameStartTime;
    private static long lastFrameTime;
    private static long frameDelta;
    private static long pauseTime;
    private static long resumeTime;
    private static long totalPlayTime;
    private static int fps;
    private static int fpsCounter;
    private static int[][] keyMap;
    private static final int[] keyStates = new int[16];
    protected int appState;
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
    private static final Stopwatch clock;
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
	static byte lastSoundId;
    private static StringBuffer textBuffer;
    private static boolean demoMode;
    private static Image buyImage;
    private static Font mediumFont;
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
    private static byte creatureCount;
    private static byte[] creatureTypes;
    private static byte activeCreature;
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
    private static int difficulty;
    private static int validMoveCount;
    private static byte lastMove;
    private static Stopwatch battleClock;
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
   private static byte[] levelData;
    private static boolean levelLoaded;
    private static boolean levelComplete;
    private static byte levelNumber;
    private static byte[] levelFlags;
    private static boolean bonusActive;
    private static boolean bonusShown;
    private static boolean bonusCollected;
    private static long bonusTime;
    private static boolean bonusExpired;
    private static byte[] unlockData;
    private static byte[] trophyData;
    public static byte[] audioData;
    private static boolean numberDirty;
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
        long x1 = 1L << 24;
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
            sineTable[i + 1] = (int) (x2 >> 8);
        }

        loadProgress = new int[2];

        data = new byte[26180];
        soundOn = false;

        frames = new byte[88][];
        imageCount = 0;
        effectFrames = new byte[11][];
        fonts = new Font[11];
        fontIndex = -1;

        cheatEntry = -1;
        char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '@'};
        int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        rgbBuffer = new int[26180];
        layers = new TextPager[4];
        shortBuffer = new short[20];
        threads = new Thread[4];
        runState = 0;
        cacheData = new byte[141][8];
        screenValues = new int[141];
        clock = new Stopwatch(null);
        currentScreen = 0;
        pendingEvent = -1;
        buttonStates = new int[6];
        optionValues = new int[16];
        // Starts at the largest int so any first distance compared against it is smaller.
        minDistance = Integer.MAX_VALUE;
        textSkipped = false;
        queuedMenuOffset = -128;
        links = new int[141];
        bufferPos = new long[]{packLongs(0, 0), packLongs(0, 0), packLongs(21, 107), packLongs(3, 3), packLongs(121, 3)};
        bufferSize = new long[]{packLongs(96, 31), packLongs(96, 31), packLongs(198, 197), packLongs(116, 104), packLongs(116, 104)};
        textBuffer = new StringBuffer(1000);
        fragmentBuffer = new StringBuffer(100);
        new StringBuffer(6);
        mediumFont = Font.getFont(0, 0, 0);
        largeFont = Font.getFont(0, 0, 8);
        infoLines = new String[]{"PRESS \"BUY NOW\" TO", "PURCHASE THE FULL", "VERSION. ACCESS", "REQUIRES WIRELESS",
                "WEB SERVICE."};
        recordNames = new String[50];
        recordValues = new int[50][6];
        board = new byte[64];
        extraTurns = ammoCounts = new byte[2];
        candidates = new int[64][5];
        lineSquares = new byte[8];
        lineValues = new byte[5];
        fallOffsets = new int[64];
        fallStartTicks = new int[64];
        dirtyColumns = new boolean[8];
        matchedCells = new byte[64];
        battleClock = new Stopwatch(clock);
        commandBytes = new byte[10];
        historyCount = 0;
        slotCodes = new byte[3];
        slotStartStage = new byte[3];
        slotTargetStage = new byte[3];
        slotEndStage = new byte[3];
        slotState = new byte[3];
        slotSteps = new byte[3][4];
        slotMode = new byte[3];
        slotCursor = new int[3];
        slotStats = new int[3][2];
        modeChoice = 0;
        audioData = new byte[4];
        // The code reads these arrays under more than one name; each line is one array.
        labels = recordNames;
        popupEntries = recordValues;
        labelBuffer = new StringBuffer(50);
        cardOrder = new byte[]{-1, 12, 7, 1, 10, 2, 0, -1, 1, -1, 12, 5, 8, -1, -1, -1, -1, 10, -1, -1, -1, -1, 2, 11, -1, 11,
                -1, -1, -1, -1, 8, 0, -1, 3, -1, 7, -1, -1, -1, 10, 4, 1, 9, -1, 6, -1, 5, -1, 0, -1, -1, 2};
        routeExits = new int[]{packQuads(0, 1, 1, 3, 1, 1, 1, 3, 3, 1, 1, 1, 0, 0, 0, 0),
                packQuads(3, 0, 0, 3, 2, 0, 0, 3, 3, 2, 2, 0, 0, 0, 0, 0), packQuads(2, 2, 0, 2, 2, 1, 1, 2, 2, 2, 2, 1, 3, 0, 0, 0),
                -1431655766, 0, packQuads(3, 3, 3, 3, 3, 0, 1, 3, 3, 3, 3, 1, 3, 0, 0, 0), 0,
                packQuads(1, 1, 1, 3, 1, 1, 1, 1, 3, 1, 1, 1, 1, 0, 0, 0), packQuads(1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 0, 0),
                1431655765, packQuads(0, 0, 0, 0, 2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0),
                packQuads(3, 3, 3, 3, 3, 3, 2, 3, 3, 3, 3, 3, 3, 0, 0, 0), packQuads(2, 1, 1, 2, 1, 1, 1, 2, 2, 1, 1, 1, 0, 0, 0, 0)};
        sequence = new byte[8];
        layerImages = null;
        layerGraphics = null;
        offscreenGraphics = null;
        int cellWidth = 22;
        int cellHeight = 22;
        // The effect painters' scale: a 22-pixel cell over the 22 pixels they were drawn for, 1.0.
        effectScale = fixedDiv(22 << 12, 22 << 12);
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
        // Queues nothing unless track 1 has an entry whose channel is 1. Slot 100 and param 1000
        // are not passed on by scheduleAction.
        scheduleAction(1, 100, 1000);
    }

    private static void initDisplay(AppTHQpuqu midlet) {
        instance = midlet;
        display = Display.getDisplay(midlet);
        canvas = new GameView();
        // A missing image leaves blueFontImage or greenFontImage null, and startup carries on.
        try {
            blueFontImage = Image.createImage("/menu_bitmap_font_blue.png");
            greenFontImage = Image.createImage("/menu_bitmap_font_green.png");
        } catch (Exception e) {
        }
        try {
            // getAppProperty returns null when the descriptor has no Link attribute, so link may
            // be null.
            link = ((MIDlet) instance).getAppProperty("Link");
            statusText = link;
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
        int height = ((int) pos) & 0xFFFF;
        int width = ((int) (pos >> 16)) & 0xFFFF;
        int y = ((int) (pos >> 32)) & 0xFFFF;
        int x = ((int) (pos >> 48)) & 0xFFFF;

        // The translation is the distance from the current accumulated origin to x, so afterwards
        // frameOriginX equals x plus deltaX. For example, with the outer frame at 10 and a packed
        // x of 30, the graphics move by 20 and the origin becomes 30.
        pushClipTranslate(deltaX + x - frameOriginX, deltaY + y - frameOriginY, width, height, x - frameOriginX, y - frameOriginY);
    }

    /**
     * Unlike drawPackedAt, x and y here are relative to the current frame, and the
     * accumulated origin moves by them.
     */
    private static void pushFrame(int x, int y, int width, int height) {
        pushClipTranslate(x, y, width, height, x, y);
    }

    // Pops the frame pushed by pushClipTranslate and restores the previous frame's size and clip
    static final void restoreClip() {
        // Skips the popped frame's own width and height, which are not needed to undo it.
        clipStackTop -= 2;
        int deltaY = clipStack[--clipStackTop];
        int deltaX = clipStack[--clipStackTop];
        int transY = clipStack[--clipStackTop];
        int transX = clipStack[--clipStackTop];
        // These two reads peek at the enclosing frame without popping it, so a frame must already
        // sit below the one being removed. Restoring the outermost frame would index below 0.
        int oldHeight = clipStack[clipStackTop - 1];
        int oldWidth = clipStack[clipStackTop - 2];
        screenHeight = oldHeight;
        screenWidth = oldWidth;
        // The translate and the origin are undone before the clip is reset, so the clip lands in
        // the enclosing frame's coordinates.
        screenGraphics.translate(-transX, -transY);
        // The clip becomes the enclosing frame's full size, not whatever narrower clip it had
        // before the push.
        setClipRect(screenGraphics, 0, 0, oldWidth, oldHeight);
        frameOriginX -= deltaX;
        frameOriginY -= deltaY;
    }

    private static void fillAt(int color) {
        screenGraphics.setColor(color);
        fillRectangle(screenGraphics, 0, 0, screenWidth, screenHeight);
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
            x += screenWidth;
        } else if ((align & 1) != 0) {
            x += screenWidth >> 1;
        }
        if ((align & 32) != 0) {
            y += screenHeight;
        } else if ((align & 2) != 0) {
            y += screenHeight >> 1;
        } else if ((align & 64) != 0) {
            byte[] data;
            // A baseline offset applies only to fonts whose effectFrames entry starts with 1. For
            // other fonts the baseline is the top.
            y += effectFrames[fontId][0] == 1 ? getFrameHeight((data = effectFrames[fontId])[7]) + data[3] + data[5] : 0;
        }
        return drawText(fontId, text, x, y, align);
    }

    private static long packCoords(int left, int top, int width, int height) {
        // Each field is read back as an unsigned 16-bit value. width and height are ints that are
        // sign-extended before the OR, so width must stay under 32768 and height within 0..65535,
        // or they overwrite the fields above them.
        return ((long) left << 48) | ((long) top << 32) | (width << 16) | height;
    }

    private static int rectX(long packed) {
        // Returns bits 48-63, the field packCoords takes as left. rectY likewise returns
        // top, rectWidth returns width and rectHeight returns height.
        return ((int) (packed >> 48)) & 0xFFFF;
    }

    private static int rectY(long packed) {
        return ((int) (packed >> 32)) & 0xFFFF;
    }

    static final int rectWidth(long packed) {
        return ((int) (packed >> 16)) & 0xFFFF;
    }

    static final int rectHeight(long packed) {
        return ((int) packed) & 0xFFFF;
    }

    // Pushes a frame (translation, scroll delta, size) and narrows the clip to it
    private static final void pushClipTranslate(int x, int y, int width, int height, int deltaX, int deltaY) {
        // Order is x, y, deltaX, deltaY, width, height. restoreClip pops in exactly the reverse
        // order, and the width and height are also read by the next inner pop.
        clipStack[clipStackTop++] = x;
        clipStack[clipStackTop++] = y;
        clipStack[clipStackTop++] = deltaX;
        clipStack[clipStackTop++] = deltaY;
        clipStack[clipStackTop++] = width;
        screenWidth = width;
        clipStack[clipStackTop++] = height;
        screenHeight = height;
        screenGraphics.translate(x, y);
        Graphics g = screenGraphics;
        int newWidth = width;
        int newHeight = height;
        int newX = 0;
        int newY = 0;
        // MIDP reports the clip relative to the current translation, so after the translate above
        // it is compared with the new frame's 0,0 corner.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Intersects the frame rectangle at 0,0 with the existing clip so a child can never draw
        // outside its parent.
        if (newX < clipX) {
            if (newX + newWidth > clipX + clipW) {
                newWidth = clipW;
                newX = clipX;
            } else {
                newWidth += newX - clipX;
                newX = clipX;
            }
        } else {
            if (newX + newWidth > clipX + clipW) {
                newWidth = clipX + clipW;
            }
        }
        if (newY < clipY) {
            if (newY + newHeight > clipY + clipH) {
                newHeight = clipH;
                newY = clipY;
            } else {
                newHeight += newY - clipY;
                newY = clipY;
            }
        } else {
            if (newY + newHeight > clipY + clipH) {
                newHeight = clipY + clipH;
            }
        }
        // newWidth and newHeight are passed as width and height.
        setClipRect(g, newX, newY, newWidth, newHeight);
        frameOriginX += deltaX;
        frameOriginY += deltaY;
    }

    /**
     * Only track selects anything. slot and param are ignored, and a command is queued only for an
     * existing entry on channel 1.
     */
    private static void scheduleAction(int track, int slot, int param) {
        if (entries[track] != null) {

            if (entries[track].getChannel() == 1) {
                addCommand(2, track, 100, 1000);
            }
        }
    }

    static final boolean isChannelOneEnabled() {
        return enabledFlags[1];
    }

    static final boolean isChannelZeroEnabled() {
        return enabledFlags[0];
    }

    static final boolean isChannelTwoEnabled() {
        return enabledFlags[2];
    }

    private static void queueReset() {
        addCommand(7, 63, 0, 0);
    }

    private static void queueCode(int code) {
        addCommand(5, 63, 0, code);
    }

    private static void setSoundEnabled(boolean value) {
        setChannelEnabled(value, 1);
        setChannelEnabled(value, 2);
        setChannelEnabled(value, 0);
    }

    private static final void addCommand(int cmd, int target, int slot, int param) {
        int packed = packCommand(cmd, target, slot, param);
        // Once 16 commands are queued, further ones are dropped silently. removeCommands zeroes
        // entries but never lowers commandCount.
        if (commandCount < 16) {
            commandQueue[commandCount++] = packed;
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
            if (cmd != -1 && ((commandQueue[i] & 0xF0000000) >> 28) != cmd
                    || target != -1 && ((commandQueue[i] & 0xFC00000) >> 22) != target) continue;
            // Entries are zeroed in place rather than removed, so the queue keeps its length and
            // order.
            commandQueue[i] = 0;
        }
    }

	protected static int screenWidth;

	protected static int screenHeight;

	private static int scrollOffset;

	private static int levelScore;

	private static DataInputStream dataStream;

	private static int filterMask;

	private static int loadCursor;

	private static int streamPosition;

	private static String gameUrlKey;

	private static int currentScreen;

	public static boolean debugFlag;

	// Packed command: bits 28-31 kind, 22-27 unit, 15-21 level, 0-14 parameter.
	private static final boolean tryAssignUnit(int packed) {
		int unitId = (packed & 0xfc00000) >> 22;
		int level = (packed & 0x3f8000) >> 15;
		int param = packed & 0x7fff;
		int kind;
		// Arithmetic >> keeps the sign, so kind decodes as written only for 0-7. slot indexes the
		// three per-channel arrays, so kind must be 1-3 here.
		int slot = (kind = (packed & 0xf0000000) >> 28) - 1;
		if (entries[unitId] == null) {
			return true;
		}
		if (kind == 1) {
			if (appPaused) {
				return true;
			}
		} else {
			// Channels 1 and 2 hold one selected unit each. A repeat request for that unit only
			// changes its volume, and is refused while appPaused is set.
			if (unitId == selectedSlots[1] || unitId == selectedSlots[2]) {
				if (appPaused) {
					return false;
				}
				SoundPlayer channel;
				if ((channel = findActiveSlot(unitId)) != null) {
					channel.setVolume(level);
					return true;
				}
				return false;
			}
			for (int j = 0; j < 1; j++) {
				if (activeSlots[0] != null && activeSlots[0].isPlaying() && activeSlots[0].getTrack().getIndex() == unitId) {
					findActiveSlot(unitId).setVolume(level);
					selectedSlots[slot] = unitId;
					return true;
				}
			}
		}
		if (!appPaused) {
			if ((enabledFlags[slot] && channelVolumes[slot] != 0 ? 1 : 0) != 0) {
				// The request is ignored while the selected track's current priority is above the
				// new track's priority.
				if (slot != 0 && selectedSlots[slot] != -1 && findActiveSlot(selectedSlots[slot]) != null && findActiveSlot(selectedSlots[slot]).getCurrentPriority() > entries[unitId].getPlayPriority()) {
					return true;
				}
				SoundPlayer channel = null;
				for (int k = 0; k < 1; k++) {
					SoundPlayer candidate;
					if ((candidate = activeSlots[0]) != null && !candidate.isPlaying()) {
						if (candidate.getTrack() == entries[unitId]) {
							if (candidate.start(param, level)) {
								// Channel 0 never records a selected unit, so selectedSlots[0]
								// stays -1.
								if (slot != 0) {
									selectedSlots[slot] = unitId;
								}
								return true;
							}
							return false;
						}
						channel = candidate;
					}
				}
				if (channel == null) {
					TrackDescriptor desc;
					int priority = (desc = entries[unitId]).getPlayPriority();
					int trackChannel = desc.getChannel();
					int best = -1;
					int bestPriority = Integer.MAX_VALUE;
					for (int k = 0; k < 1; k++) {
						if (activeSlots[0] != null && activeSlots[0].isPlaying()) {
							int playingPriority = activeSlots[0].getCurrentPriority();
							int otherChannel;
							// A playing track is pre-empted only if its priority does not exceed
							// the new track's priority. A track on a nonzero channel yields to a
							// channel-0 track only when its priority is strictly lower.
							if ((otherChannel = activeSlots[0].getTrack().getChannel()) == 0 && playingPriority <= priority && playingPriority <= bestPriority || otherChannel != 0 && trackChannel == 0 && playingPriority < priority && playingPriority < bestPriority || otherChannel != 0 && trackChannel != 0 && playingPriority <= priority && playingPriority < bestPriority) {
								best = k;
							}
						}
					}
					if (best != -1) {
						boolean looped = activeSlots[0].getTrack().isLooped();
						int index = activeSlots[0].getTrack().getIndex();
						int otherChannel = activeSlots[0].getTrack().getChannel();
						int volume = activeSlots[0].getVolume();
						// releaseUnit subtracts 4 from the kind, so kind otherChannel + 4 stops
						// this unit on its channel.
						releaseUnit(packCommand(otherChannel + 4, index, 0, 0));
						if (looped && otherChannel != trackChannel) {
							// Re-queue the interrupted looping track unless a pending command already covers it.
							int free = 1;
							for (int j = 0; j < commandCount; j++) {
								int cmdKind = (commandQueue[j] & 0xf0000000) >> 28;
								int cmdUnit = (commandQueue[j] & 0xfc00000) >> 22;
								// A kind-7 command anywhere in the queue blocks the re-queue. So
								// does a pending stop or play for the same unit on that channel.
								if (cmdKind == 7 || cmdKind == otherChannel + 4 && (cmdUnit == 63 || cmdUnit == index) || cmdKind == otherChannel + 1 && cmdUnit == index) {
									free = 0;
									break;
								}
							}
							if (free != 0) {
								addCommand(otherChannel + 1, index, volume, 0);
							}
						}
						channel = activeSlots[0];
					} else {
						channel = null;
					}
				}
				if (channel != null) {
					channel.setTrack(entries[unitId]);
					if (channel.start(param, level)) {
						if (slot != 0) {
							selectedSlots[slot] = unitId;
						}
						return true;
					}
					return false;
				}
				return false;
			}
		}
		// Reached only while appPaused is set, or with the channel disabled or at level 0. Nothing
		// starts, and the result depends only on whether the track loops.
		if (!entries[unitId].isLooped()) {
			return true;
		}
		return false;
	}

	private static final void releaseUnit(int packed) {
		int unitId = (packed & 0xfc00000) >> 22;
		int slot = ((packed & 0xf0000000) >> 28) - 4;
		for (int j = 0; j < 1; j++) {
			// Unit 63 stands for every unit on the channel.
			if (activeSlots[0] != null && activeSlots[0].isPlaying() && activeSlots[0].getTrack().getChannel() == slot && (unitId == 63 || activeSlots[0].getTrack().getIndex() == unitId)) {
				activeSlots[0].stop();
			}
		}
		if (slot != 0) {
			selectedSlots[slot] = -1;
		}
	}

	private static final void setChannelVolume(int level, int channelId) {
		if (channelVolumes[channelId] == level) {
			return;
		}
		int previous = channelVolumes[channelId];
		if (level == 0 && previous != 0) {
			setChannelEnabled(false, channelId);
		} else if (level != 0 && previous == 0) {
			setChannelEnabled(true, channelId);
		} else {
			dirty[channelId] = true;
		}
		// This overwrites the level that setChannelEnabled(true) restores, so the passed level
		// wins.
		channelVolumes[channelId] = level;
	}

	private static void loadAudioTable() {
		if (!audioTableRead) {
			Object holder = null;
			try {
				InputStream resourceAsStream = instance.getClass().getResourceAsStream("/audio");
				DataInputStream stream;
				(stream = new DataInputStream(resourceAsStream)).skipBytes(3);
				int trackCount = stream.readUnsignedByte();
				int offset = 4;
				for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
					offset++;
					if (stream.readBoolean()) {
						boolean looped = stream.readBoolean();
						int channel = stream.readUnsignedByte();
						int format = stream.readUnsignedByte();
						int priority = stream.readUnsignedByte();
						boolean flag = stream.readBoolean();
						byte parentByte = stream.readByte();
						offset += 6;
						int parent = parentByte;
						if (parentByte == -1) {
							parent = trackIndex;
						}
						// Tracks sharing another track's data point at that track's data offset.
						int start = offset;
						if (parent != trackIndex) {
							start = entries[parent].getDataOffset();
						}
						entries[trackIndex] = new TrackDescriptor(trackIndex, channel, format, priority, looped, flag, parent, start);
						if (parentByte == -1) {
							int size = stream.readInt();
							stream.skipBytes(size);
							offset += size + 4;
						}
					}
				}
				stream.close();
				// One player serves every channel, so each loop over activeSlots runs once.
				for (int j = 0; j < 1; j++) {
					activeSlots[j] = new SoundPlayer2();
				}
			} catch (Exception e1) {
			}
			// Set even when reading fails, so the table is read at most once and a failed read is
			// not retried.
			audioTableRead = true;
		}
	}

	private static final byte[] readRecordData(TrackDescriptor desc) {
		try {
			// The stream only moves forward. streamPosition is the current position, so records
			// must be requested in ascending position order. Afterwards streamPosition points just
			// past the data.
			dataStream.skipBytes(desc.getDataOffset() - streamPosition);
			int size;
			byte[] bytes = new byte[size = dataStream.readInt()];
			readInto(dataStream, bytes, 0, size);
			streamPosition = desc.getDataOffset() + 4 + size;
			return bytes;
		} catch (Exception e1) {
			return null;
		}
	}

	private static final boolean isUnitReady(int parent, int unitId) {
		if (slots[unitId] == null && entries[unitId] != null && entries[unitId].getDataIndex() == parent) {
			return true;
		}
		return false;
	}

	/**
	 * Loads at most one unit per call. loadCursor, streamPosition and dataStream are shared with
	 * the string loader, so the two loaders must not run at the same time.
	 */
	private static boolean loadAudioStep() {
		if (loadCursor < 15) {
			boolean active = isChannelActive(loadCursor);
			int needsLoad = slots[loadCursor] == null && active ? 1 : 0;
			int probe = loadCursor + 1;
			int shareFlag;
			while (true) {
				if (probe >= 15) {
					shareFlag = 0;
					break;
				}
				if (isUnitReady(loadCursor, probe)) {
					shareFlag = 1;
					break;
				}
				probe++;
			}
			if (needsLoad != 0 || shareFlag != 0) {
				Object loaded;
				// Data is read even for an inactive unit when a later unit shares it (its
				// getDataIndex() equals this index), so the sharing units still receive it.
				if (needsLoad == 0 && (shareFlag == 0 || slots[loadCursor] != null)) {
					loaded = slots[loadCursor];
				} else {
					loaded = readRecordData(entries[loadCursor]);
				}
				if (needsLoad != 0) {
					slots[loadCursor] = loaded;
				}
				if (shareFlag != 0) {
					for (int idx = loadCursor + 1; idx < 15; idx++) {
						if (isUnitReady(loadCursor, idx)) {
							slots[idx] = loaded;
						}
					}
				}
			}
			if (active) {
				loadProgress[1]++;
			}
			loadCursor++;
		}
		// Also returns true on later calls once all 15 units are done.
		if (loadCursor == 15) {
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (Exception e1) {
				}
				dataStream = null;
			}
			return true;
		}
		return false;
	}

	static final void refreshChannel(int channelId) {
		if (channelId != 1 && channelId != 2) {
			return;
		}
		int unitId;
		if ((unitId = selectedSlots[channelId]) == -1) {
			return;
		}
		TrackDescriptor desc;
		if ((desc = entries[unitId]) == null) {
			return;
		}
		SoundPlayer channel;
		if ((channel = findActiveSlot(unitId)) == null) {
			return;
		}
		int volume = channel.getVolume();
		// Stops everything on the channel, then re-queues a looping track at its current volume.
		addCommand(channelId + 4, 63, 0, 0);
		if (desc.isLooped()) {
			addCommand(channelId + 1, unitId, volume, 0);
		}
	}

	private static boolean isChannelActive(int unitId) {
		if (entries[unitId] != null && (tableLookup(7, unitId, 0) & filterMask) != 0) {
			return true;
		}
		return false;
	}

	private static final SoundPlayer findActiveSlot(int unitId) {
		for (int j = 0; j < 1; j++) {
			SoundPlayer channel;
			if ((channel = activeSlots[0]) != null && channel.getTrack() != null && channel.getTrack().getIndex() == unitId && channel.isPlaying()) {
				return channel;
			}
		}
		return null;
	}

	private static final void setChannelEnabled(boolean enabled, int channelId) {
		if (enabled != enabledFlags[channelId]) {
			enabledFlags[channelId] = enabled;
			if (enabled) {
				if (savedVolumes[channelId] != 0) {
					channelVolumes[channelId] = savedVolumes[channelId];
				} else {
					channelVolumes[channelId] = 1;
				}
				if (channelId != 0) {
					for (int j = 0; j < 1; j++) {
						// Resuming marks the channel dirty; pausing on disable clears the mark.
						if (activeSlots[0] != null && activeSlots[0].getTrack() != null && activeSlots[0].getTrack().getChannel() == channelId) {
							activeSlots[0].tryResume();
							dirty[channelId] = true;
						}
					}
					return;
				}
			} else {
				// The level is saved so a later enable restores it; a saved 0 restores as 1.
				savedVolumes[channelId] = channelVolumes[channelId];
				channelVolumes[channelId] = 0;
				if (channelId == 0) {
					// Disabling channel 0 queues a stop of every unit (kind 4, unit 63) instead of
					// pausing the player.
					addCommand(4, 63, 0, 0);
					return;
				}
				for (int j = 0; j < 1; j++) {
					if (activeSlots[0] != null && activeSlots[0].getTrack() != null && activeSlots[0].getTrack().getChannel() == channelId) {
						activeSlots[0].updateState(false);
						dirty[channelId] = false;
					}
				}
			}
		}
	}

	static final String getString(int index) {
		if (index < 0) {
			return null;
		}
		return strings[index];
	}

	private static String softkeyLabel(int index) {
		return strings[index + 74];
	}

	private static void loadStringOffsets() {
		try {
			DataInputStream stream;
			(stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append('/').append(gameUrlKey).toString()))).readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			int entryCount = stream.readUnsignedShort();
			int offset = 5;
			for (int k = 0; k < entryCount; k++) {
				int id = stream.readUnsignedShort();
				offset += 2;
				// Stores the position of the entry's size field. This is never below 7 (5 header
				// bytes plus the 2-byte id), so 0 can mean the string is absent. Each id must be
				// below 614.
				stringLengths[id] = offset;
				int size = stream.readUnsignedShort();
				stream.skipBytes(size);
				offset += size + 2;
			}
			stream.close();
			return;
		} catch (Exception e1) {
			return;
		}
	}

	private static int countLoadedStrings() {
		int pending = 0;
		for (int i = 0; i < 614; i++) {
			// Strings outside the current filter are dropped. The count covers wanted strings that
			// exist in the file but are not yet loaded.
			if ((tableLookup(5, i, 0) & filterMask) != 0) {
				if (strings[i] == null && stringLengths[i] != 0) {
					pending++;
				}
			} else {
				strings[i] = null;
			}
		}
		return pending;
	}

	private static void openStringStream() {
		if (dataStream == null) {
			dataStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append('/').append(gameUrlKey).toString()));
			streamPosition = 0;
			// Starts at -1 so advanceStringCursor lands on the first wanted string that exists.
			loadCursor = -1;
			advanceStringCursor();
		}
	}

	/**
	 * One string per call. The block after each size field is itself in readUTF form, with its own
	 * length prefix. count is set from the outer size either way, so the read position stays right
	 * whether the string was read or skipped.
	 */
	private static boolean loadNextString() {
		int loaded = 0;
		while (loadCursor < 614 && loaded == 0) {
			try {
				dataStream.skipBytes(stringLengths[loadCursor] - streamPosition);
				int textLength = dataStream.readUnsignedShort();
				if (strings[loadCursor] == null) {
					strings[loadCursor] = dataStream.readUTF();
					loadProgress[1]++;
					loaded = 1;
				} else {
					dataStream.skipBytes(textLength);
				}
				streamPosition = stringLengths[loadCursor] + 2 + textLength;
				advanceStringCursor();
			} catch (Exception e1) {
				advanceStringCursor();
			}
		}
		// Set after every call, so these two entries stay fixed whatever the file holds.
		strings[100] = "BUY GAME";
		strings[102] = "START TRIAL";
		if (loadCursor == 614) {
			try {
				dataStream.close();
			} catch (Exception e1) {
			}
			dataStream = null;
			return true;
		}
		return false;
	}

	// Loads every string, checks each one listed in /$check against its layout limits
	// and collects "id:state" for those that do not fit.
	private static void buildStatusText() {
		// Acts as a toggle: a second call clears the report and requests a redraw.
		if (currentText != null) {
			currentText = null;
			requestRedraw(true);
			return;
		}
		int savedFilter = filterMask;
		// -1 matches every filter bit, so every string loads for checking. Afterwards the original
		// filter is restored and strings outside it are dropped again.
		filterMask = -1;
		countLoadedStrings();
		openStringStream();
		while (!loadNextString());
		StringBuffer buffer = new StringBuffer();
		try {
			DataInputStream stream;
			for (short id = (stream = new DataInputStream(instance.getClass().getResourceAsStream("/$check"))).readShort(); id != -1; id = stream.readShort()) {
				int limitOne = stream.readUnsignedShort();
				int limitTwo = stream.readUnsignedShort();
				int frameOne = stream.readUnsignedByte();
				int frameTwo = stream.readUnsignedByte();
				byte kindByte;
				int isKindOne = (kindByte = stream.readByte()) == 1 ? 1 : 0;
				int isKindTwo = kindByte == 2 ? 1 : 0;
				String text;
				if ((text = getString(id)) != null) {
					int state;
					// STATE_OVER marks text whose line breaks do not all fall after ' ', '-', '_'
					// or '|'. STATE_SETUP marks text past a limit; in the plain case a limit of 0
					// or below is not checked.
					if (effectFrames[frameOne][0] == 1 && needsFallback(text, frameOne)) {
						state = STATE_ACTIVE;
					} else if (effectFrames[frameTwo][0] == 1 && needsFallback(text, frameTwo)) {
						state = STATE_ACTIVE;
					} else {
						int fontWidth = fontLineHeight(frameOne);
						if (isKindOne != 0) {
							state = checkWordsFit(text, limitOne, frameTwo, frameOne) ? (layoutText(limitOne, limitTwo, text, frameTwo, frameOne) > limitTwo ? STATE_SETUP : 0) : STATE_OVER;
						} else if (isKindTwo != 0) {
							state = checkWordsFit(text, limitOne, frameTwo, frameOne) ? (fontWidth > limitTwo ? STATE_SETUP : 0) : STATE_OVER;
						} else {
							byte[] frame;
							int frameHeightLimit = effectFrames[frameOne][0] == 1 ? getFrameHeight((frame = effectFrames[frameOne])[7]) - frame[6] : fontWidth;
							state = (textWidth(frameOne, text) > limitOne && limitOne > 0 || frameHeightLimit > limitTwo && limitTwo > 0) ? STATE_SETUP : 0;
						}
					}
					if (state != 0) {
						if (buffer.length() != 0) {
							buffer.append(", ");
						}
						// Entries read like "12:1, 40:3", with the state constant as the number.
						buffer.append(id);
						buffer.append(':');
						buffer.append(state);
					}
				}
			}
			stream.close();
			System.gc();
			try {
				Thread.sleep(50L);
			} catch (Exception ex) {
			}
		} catch (Exception ex) {
		}
		filterMask = savedFilter;
		countLoadedStrings();
		openStringStream();
		while (!loadNextString());
		currentText = buffer.toString();
	}

	private static void drawStatusText(Graphics graphics, int width, int height) {
		if (currentText != null) {
			if (currentText.length() > 0) {
				graphics.setColor(16711680);
				fillRectangle(graphics, 0, 0, width, height);
				graphics.setColor(16777215);
				int length = currentText.length();
				Font font = graphics.getFont();
				int pos = 0;
				int lineNo = 0;
				int lineHeight = font.getHeight();
				while (pos < length) {
					int length1;
					int lineEnd = (length1 = currentText.length()) - pos;
					int lineLen;
					wrap: {
						int space;
						// A line ends after the last space that still fits. If even the first word
						// is too wide, the rest of the text goes on one line, so each pass always
						// advances.
						if ((space = currentText.indexOf(32, pos)) >= 0) {
							while (font.substringWidth(currentText, pos, space - pos) < width && space < length1) {
								lineEnd = space - pos + 1;
								if ((space = currentText.indexOf(32, space + 1)) < 0) {
									space = length1;
									if (font.substringWidth(currentText, pos, space - pos) < width) {
										lineLen = length1 - pos;
										break wrap;
									}
								}
							}
						}
						lineLen = lineEnd;
					}
					graphics.drawSubstring(currentText, pos, lineLen, 0, lineNo * lineHeight, 0);
					pos += lineLen;
					lineNo++;
				}
				return;
			}
			// An empty report, meaning every string passed, shows as a green top half instead.
			graphics.setColor(65280);
			fillRectangle(graphics, 0, 0, width, height >> 1);
		}
	}

	private static void advanceStringCursor() {
		loadCursor++;
		while (loadCursor < 614 && ((tableLookup(5, loadCursor, 0) & filterMask) == 0 || stringLengths[loadCursor] == 0)) {
			loadCursor++;
		}
	}

	private static final boolean checkWordsFit(String text, int limit, int first, int second) {
		int length = text.length();
		int pos = 0;
		int lastSpace = -1;
		int advance;
		while (pos < length && (advance = measureLine(lastSpace = chooseFont(lastSpace, text, pos, first, second), limit, text, pos)) != 0 && (pos += advance) < length) {
			char ch;
			if ((ch = text.charAt(pos - 1)) != ' ' && ch != '-' && ch != '_' && ch != '|') {
				return false;
			}
		}
		return true;
	}

	private static String decodeUnicodeEscapes(String s) {
		StringBuffer buffer = new StringBuffer();
		if (s != null) {
			int escape = s.indexOf("\\u");
			int lastEnd = -2;
			int length = s.length();
			for (; escape < length && escape >= 0; escape = s.indexOf("\\u", escape + 1)) {
				if (escape > 0) {
					buffer.append(s.substring(lastEnd >= 0 ? lastEnd + 6 : 0, escape));
				}
				buffer.append((char) Integer.parseInt(s.substring(escape + 2, escape + 6).trim(), 16));
				lastEnd = escape;
			}
			if (lastEnd >= 0) {
				buffer.append(s.substring(lastEnd + 6));
			} else if (lastEnd == -2) {
				buffer.append(s);
			}
		}
		return buffer.toString();
	}

	private static int abs(int value) {
		if (value < 0) {
			return -value;
		}
		return value;
	}

	static final int maxOf(int a, int b) {
		if (a > b) {
			return a;
		}
		return b;
	}

	static final int minOf(int a, int b) {
		if (a < b) {
			return a;
		}
		return b;
	}

	static final int clampValue(int value, int low, int high) {
		if (value < low) {
			return low;
		}
		if (value > high) {
			return high;
		}
		return value;
	}

	static final int cosScaled(int angle, int scale) {
		return sinScaled(angle + 90, scale);
	}

	// Sine in 16.16 fixed point from a quarter-wave table, multiplied by scale.
	static final int sinScaled(int angle, int scale) {
		int deg = angle % 360;
		long result = 0L;
		// Example: -30 becomes 330, quadrant 3, giving -sineTable[30]; 200 gives -sineTable[20].
		// sineTable must hold 91 entries, for 0 to 90 degrees.
		if (deg < 0) {
			deg += 360;
		}
		switch (deg / 90) {
			case 0:
				result = sineTable[deg];
				break;
			case 1:
				result = sineTable[180 - deg];
				break;
			case 2:
				result = -sineTable[deg - 180];
				break;
			case 3:
				result = -sineTable[360 - deg];
				break;
		}
		// >> 16 rounds toward negative infinity, so negative results round down.
		return (int) (result * scale >> 16);
	}

	/**
	 * bound must be positive.
	 */
	static final int randomBelow(int bound) {
		return abs(Stopwatch.nextRandom()) % bound;
	}

	// Replaces a "{n}"-style placeholder whose number equals index with value.
	private static void replacePlaceholder(StringBuffer buffer, int index, String value) {
		for (int pos = 0; pos < buffer.length(); pos++) {
			if (buffer.charAt(pos) == '{') {
				int number = 0;
				int k = pos + 1;
				while (k < pos + 4 && k < buffer.length()) {
					int digit;
					if ((digit = buffer.charAt(k) - 48) >= 0 && digit < 10) {
						number = number * 10 + digit;
						k++;
						continue;
					}
					// 77 is '}' minus '0'. Up to three digits are read, so "{5}" matches index 5
					// and "{}" matches index 0. pos moves past the inserted value so it is not
					// rescanned.
					if (digit == 77 && number == index) {
						k++;
						buffer.delete(pos, k);
						buffer.insert(pos, value);
						pos += value.length() - 1;
					}
					break;
				}
			}
		}
	}

	private static String splitCsvField(String text, int field, char separator) {
		int length = text.length();
		int end;
		// Fields are zero-based and split on commas: "a,b,c" with field 1 gives "b". Past the last
		// field the result is null.
		for (int start = 0; start < length; start = end + 1) {
			if ((end = text.indexOf(44, start)) == -1) {
				end = length;
			}
			if (field == 0) {
				return text.substring(start, end);
			}
			field--;
		}
		return null;
	}

	static final int countBits(int value) {
		int bits = 0;
		// Runs 32 times until the bit shifts out to 0, so a negative value counts its sign bit.
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((value & bit) != 0) {
				bits++;
			}
		}
		return bits;
	}

	private static int dpadX(int dir) {
		// Bit 2 gives +1 and bit 8 gives -1; with both set they cancel, e.g. dir 10 gives 0.
		return ((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1);
	}

	private static int dpadY(int dir) {
		// Bit 4 gives +1 and bit 1 gives -1.
		return ((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1);
	}

	// Two ints packed into one long: high word and low word.
	static long packLongs(int high, int low) {
		// low is masked so its sign extension does not clear high: packLongs(1, -1) is
		// 0x1FFFFFFFF.
		return (long) high << 32 | low & 0xffffffffL;
	}

	private static long addPacked(long a, long b) {
		// The halves wrap independently; a carry out of the low word never reaches the high word.
		return (long) ((int) (a >> 32) + (int) (b >> 32)) << 32 | ((int) a + (int) b) & 0xffffffffL;
	}

	private static long subtractPacked(long a, long b) {
		return (long) ((int) (a >> 32) - (int) (b >> 32)) << 32 | ((int) a - (int) b) & 0xffffffffL;
	}
    private static String title;
    private static int stage;
    private static int focus;
    private static TrackDescriptor[] descriptors = new TrackDescriptor[15];
    private static boolean[] channels = {true, true, true};
    private static int[] priorities = {-1, -1, -1};
    private static int[] loadProgress;
    private static int[] requiredSprites;
    private static boolean miscLoaded;
    private static boolean audioLoaded;
    private static boolean extrasLoaded;
    private static boolean loadStarted;
    private static boolean forceReload;
    private static byte[][] frames;
    private static byte[][] partDescriptors;
    private static byte[][] palettes;
    private static byte[][] colorMaps;
    private static Image[] cache;
    private static byte[] flags;
    private static int total;
    private static boolean sheetUnread;
    private static byte[] sheetPixels;
    private static int sheetWidth;
    private static int sheetHeight;
    private static boolean sheetLoaded;
    private static int targetIndex;
    private static int[] rgbBuffer;
    private static int selection;
    private static boolean alternateMode;
    private static String[] labels;
    private static int pendingMask;
    private static int activeFlags;

    /**
     * dx is packed in the high 32 bits and dy in the low 32; zero gives 0. A negative dy mirrors
     * the result to 360 minus the upper-half angle.
     */
    static final int angleOf(long value) {
        if (value == 0) return 0;

        int dx = (int)(value >> 32);
        int dy = (int) value;
        int ay = dy < 0 ? -dy : dy;
        int fixed = dx >= 0
            ? 45 - fixedSin(fixedDiv(dx - ay, dx + ay))
            : 135 - fixedSin(fixedDiv(dx + ay, ay - dx));
        return dy < 0 ? 360 - fixed : fixed;
    }

    // Loads a slice of the slots for the given mask; returns true once
    // everything is loaded and at least a second has passed since loading began.
    private static boolean requestFlags(int requiredMask) {
        boolean playing = false;
        for (int i = 0; i < 1; i++) {
            if (activeSlots[i] != null && activeSlots[i].isPlaying()) {
                playing = true;
                break;
            }
        }

        // Nothing loads while any player is playing; progress stays at one pending item and none
        // done.
        if (playing) {
            loadProgress[0] = 1;
            loadProgress[1] = 0;
        } else {
            long now = Stopwatch.currentTime();
            // The first call only records the start time and counts the extra bits; it loads
            // nothing and returns false.
            if (!loadStarted) {
                loadStartTime = now;
                int pending = 0;
                // Only the low 24 bits of activeFlags count here. Bit 24 or bit 25 is set below
                // when bit 0x40 of the request disagrees with (advertisementImage != null).
                int missing = activeFlags & 0xffffff;
                if (missing != 0) {
                    pendingActions |= missing;
                    pending += countBits(missing);
                }
                int modeBits;
                if ((requiredMask & 0x40) != 0) {
                    modeBits = !(advertisementImage != null) ? 16777216 : 0;
                } else {
                    modeBits = (advertisementImage != null) ? 33554432 : 0;
                }
                if (modeBits != 0) {
                    pendingActions |= modeBits;
                    pending += countBits(modeBits);
                }
                extrasLoaded = pending == 0;
                if (!extrasLoaded) {
                    loadProgress[0] = pending;
                    loadProgress[1] = 0;
                }
                loadStarted = true;
            } else {
                // A changed mask or a set forceReload falls through and rebuilds the plan from
                // scratch.
                if (!forceReload && requiredMask == filterMask) {
                    if (requiredSprites == null) {
                        if (miscLoaded && imagesLoaded && audioLoaded && extrasLoaded) {
                            if (now - loadStartTime >= 1000L) {
                                loadStarted = false;
                                return true;
                            }
                            return false;
                        }
                        // The frame rate doubles as the time slice, measured on the same clock as
                        // the one-second minimum.
                        int budget = frameRate;
                        boolean progressed;
                        // Phases run strictly in order: images, then audio, then data, then
                        // extras. Each starts only after the one before reports done. One call
                        // keeps stepping until nothing progresses or the budget has elapsed since
                        // now, so it may finish several steps.
                        do {
                            if (!imagesLoaded) {
                                imagesLoaded = loadImagesStep();
                                progressed = true;
                            } else if (!audioLoaded) {
                                // loadImagesStep closes and nulls dataStream when it finishes, and
                                // both phases share this field, so this null check is what opens a
                                // fresh stream for audio.
                                if (dataStream == null) {
                                    dataStream = new DataInputStream(instance.getClass()
                                            .getResourceAsStream("/audio"));
                                    streamPosition = 0;
                                    loadCursor = 0;
                                }
                                audioLoaded = loadAudioStep();
                                progressed = true;
                            } else if (!miscLoaded) {
                                openStringStream();
                                miscLoaded = loadNextString();
                                progressed = true;
                            } else if (!extrasLoaded) {
                                extrasLoaded = instance.processPendingActions();
                                progressed = true;
                            } else {
                                progressed = false;
                            }
                        } while (progressed && Stopwatch.currentTime() - now < budget);
                        return false;
                    }
                }
                forceReload = false;
                filterMask = requiredMask;
                requiredSprites = null;
                if (extrasLoaded) {
                    loadProgress[0] = 0;
                    loadProgress[1] = 0;
                }
                int missingImages = 0;
                for (int i = 0; i < total; i++) {
                    flags[i] = 0;
                }
                // Every part of every frame whose table 6 entry intersects the mask is flagged 1.
                for (int i = 0; i < 88; i++) {
                    boolean used;
                    if (frames[i] != null) {
                        if ((tableLookup(6, i, 0) & filterMask) == 0) {
                            used = false;
                            if (requiredSprites != null) {
                                for (int j = requiredSprites.length - 1; j >= 0; j--) {
                                    if (requiredSprites[j] == i) {
                                        used = true;
                                        break;
                                    }
                                }
                            }
                        } else {
                            used = true;
                        }
                    } else {
                        used = false;
                    }
                    if (used) {
                        int partCount = getPartCount(i);
                        for (int j = 0; j < partCount; j++) {
                            flags[getPartIndex(i, j)] = 1;
                        }
                    }
                }
                // Cached images that are no longer flagged are dropped. Flagged ones still missing
                // count toward progress.
                for (int i = 0; i < total; i++) {
                    if (flags[i] == 0) {
                        cache[i] = null;
                    } else if (cache[i] == null) {
                        missingImages++;
                    }
                }
                loadCursor = 0;
                // sheetUnread starts true so that the first group change skips an unread sheet.
                sheetUnread = true;
                imagesLoaded = missingImages == 0;
                int missingResources = 0;
                for (int i = 0; i < 15; i++) {
                    boolean pending = isChannelActive(i);
                    if (pending) {
                        missingResources++;
                    }
                    // Releasing a resource also closes any player whose track has that index.
                    if (!pending) {
                        slots[i] = null;
                        for (int j = 0; j < 1; j++) {
                            if (activeSlots[j] != null && activeSlots[j].getTrack() != null
                                    && activeSlots[j].getTrack().getIndex() == i) {
                                activeSlots[j].release();
                            }
                        }
                    }
                }
                audioLoaded = missingResources == 0;
                int missingData = countLoadedStrings();
                miscLoaded = missingData == 0;
                // loadProgress[0] is the total still to load; loadProgress[1] counts finished
                // items and rises once per created image.
                loadProgress[0] += missingImages + missingResources + missingData;
            }
        }
        return false;
    }

    private static int readResource(String filename) {
        int bytesRead = 0;
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(filename));
            // Returns the byte count from one read into data, or 0 when the resource can't
            // be opened or read.
            bytesRead = stream.read(data);
            stream.close();
        } catch (Exception ex) {
        }
        return bytesRead;
    }

    private static int readInto(DataInputStream stream, byte[] buffer, int offset, int length) throws IOException {
        // readFully either fills the whole range or throws, so the returned length always equals
        // the bytes read.
        stream.readFully(buffer, offset, length);
        return length;
    }

    private static void drawSprite(Graphics g, int frameIndex, int x, int y) {
        drawSpriteFrame(g, frameIndex, x, y, 0);
    }

    private static void drawSpriteFrame(Graphics g, int frameIndex, int x, int y, int partIndex) {
        byte[] frame = frames[frameIndex];
        int dx = x + frame[4];
        int dy = y + frame[5];
        int width = frame[6] & 255;
        int height = frame[7] & 255;
        byte anchor = frame[2];
        int stepCount = frame[8] & 255;
        // Bit 7 of byte 3 multiplies the duration by ten: 0x85 gives 50 ticks, while 0x05 gives 5.
        int durationTicks = (frame[3] & 128) != 0 ? (frame[3] & 127) * 10 : frame[3] & 127;
        int part = partIndex;
        byte transform = 0;

        if (stepCount > 0) {
            // With steps, partIndex acts as a tick count: step = partIndex / durationTicks %
            // stepCount, and each step is four bytes (part, transform, dx, dy). For 25 ticks, a
            // duration of 10 and three steps, step 2 starts at byte 17. The duration must be
            // nonzero whenever steps exist, or the division throws.
            int entry = 9 + (partIndex / durationTicks % stepCount << 2);
            transform = frame[entry + 1];
            dx += frame[entry + 2];
            dy += frame[entry + 3];
            part = frame[entry] & 255;
        }

        // A single image holding all parts is cut into width x height cells.
        boolean fromStrip = true;
        Image image = null;
        // The record ends with two bytes per part, so this holds only for frames with at most one
        // part.
        if (frame.length <= 9 + (stepCount << 2) + 2 + 3) {
            // A nonzero targetIndex swaps in a logo image; drawChars resets it to 0 after each
            // string.
            if (targetIndex != 0) {
                image = targetIndex == 4 ? blueFontImage : greenFontImage;
            } else {
                image = getFrameImage(frameIndex, 0);
            }

            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            // No cutting when the cell size is unset, or when the image already fits inside one
            // cell in either orientation.
            if (width == 0 || height == 0
                || imageWidth <= width && imageHeight <= height
                || imageHeight <= width && imageWidth <= height) {
                fromStrip = false;
            }
        } else {
            fromStrip = false;
        }

        if (fromStrip) {
            // Anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER. They are
            // applied by hand because the cell is drawn with 20, TOP|LEFT.
            if ((anchor & 8) > 0) {
                dx -= width;
            } else if ((anchor & 1) > 0) {
                dx -= width >> 1;
            }

            if ((anchor & 32) > 0) {
                dy -= height;
            } else if ((anchor & 2) > 0) {
                dy -= height >> 1;
            }

            // Taking the larger width keeps columns at least 1. With 16-pixel cells in a
            // 64-pixel-wide image, part 5 sits at (16, 16). Rows wrap modulo the image height.
            int stripWidth = maxOf(width, image.getWidth());
            int imageHeight = image.getHeight();
            int columns = stripWidth / width;
            g.drawRegion(
                image,
                part % columns * width,
                part / columns * height % imageHeight,
                width,
                height,
                transform,
                dx,
                dy,
                20
            );
            return;
        }

        Image partImage = getFrameImage(frameIndex, part);
        if (transform == 0) {
            g.drawImage(partImage, dx, dy, anchor);
            return;
        }

        int sourceWidth = partImage.getWidth();
        int sourceHeight = partImage.getHeight();
        int drawX = dx;
        int drawY = dy;
        int drawMask = anchor;
        // Centering becomes LEFT or TOP plus half the drawn size. Transforms above 3 swap width
        // and height, so the other dimension is halved.
        if ((drawMask & 1) != 0) {
            drawMask &= -2;
            drawMask |= 4;
            drawX -= (transform > 3 ? sourceHeight : sourceWidth) >> 1;
        }
        if ((drawMask & 2) != 0) {
            drawMask &= -3;
            drawMask |= 16;
            drawY -= (transform > 3 ? sourceWidth : sourceHeight) >> 1;
        }

        g.drawRegion(partImage, 0, 0, sourceWidth, sourceHeight, transform, drawX, drawY, drawMask);
    }

    private static int getFrameWidth(int frameIndex) {
        return frames[frameIndex][6] & 255;
    }

    private static int getFrameHeight(int frameIndex) {
        return frames[frameIndex][7] & 255;
    }

    private static Image getFrameImage(int frameIndex, int partIndex) {
        return cache[getPartIndex(frameIndex, partIndex)];
    }

    private static void loadOutfits() {
        // Any read error ends loading silently, leaving whatever was read so far and null entries
        // after it.
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
            stream.skipBytes(3);
            total = stream.readUnsignedShort();
            partDescriptors = new byte[total][];
            flags = new byte[total];
            cache = new Image[total];
            for (int i = 0; i < total; i++) {
                byte[] desc = new byte[5];
                // Bytes 2 to 4 come from the file: bits per pixel, then a big-endian group. Bytes
                // 0 and 1 are filled below from a frame head.
                readInto(stream, desc, 2, 3);
                partDescriptors[i] = desc;
            }
            int spriteCount = stream.readUnsignedShort();
            for (int i = 0; i < spriteCount; i++) {
                byte[] head = new byte[8];
                readInto(stream, head, 0, 8);
                int stepCount = stream.readByte() & 255;
                byte[] steps = new byte[stepCount << 2];
                readInto(stream, steps, 0, stepCount << 2);
                int partCount = stream.readUnsignedShort();
                byte[] parts = new byte[partCount << 1];
                readInto(stream, parts, 0, partCount << 1);
                // Frame record: 8 head bytes, the step count, 4 bytes per step, a big-endian part
                // count, then 2 bytes per part index.
                byte[] frameBytes = new byte[9 + (stepCount << 2) + 2 + (partCount << 1)];
                frames[i] = frameBytes;
                System.arraycopy(head, 0, frameBytes, 0, 8);
                frameBytes[8] = (byte) stepCount;
                System.arraycopy(steps, 0, frameBytes, 9, stepCount << 2);
                frameBytes[9 + (stepCount << 2)] = (byte) (partCount >> 8);
                frameBytes[9 + (stepCount << 2) + 1] = (byte) partCount;
                System.arraycopy(parts, 0, frameBytes, 9 + (stepCount << 2) + 2, partCount << 1);
                int framePartCount = getPartCount(i);
                // Each part takes its palette from its frame's first two head bytes. A part shared
                // by several frames keeps the last frame's value.
                for (int j = 0; j < framePartCount; j++) {
                    int partIndex = getPartIndex(i, j);
                    partDescriptors[partIndex][0] = head[0];
                    partDescriptors[partIndex][1] = head[1];
                }
            }
            int paletteCount = stream.readUnsignedShort();
            palettes = new byte[paletteCount][];
            colorMaps = new byte[paletteCount][];
            for (int i = 0; i < paletteCount; i++) {
                // Three bytes per palette entry.
                int colorBytes = stream.readUnsignedShort() * 3;
                byte[] colors = new byte[colorBytes];
                readInto(stream, colors, 0, colorBytes);
                palettes[i] = colors;
                int mapLength = stream.readUnsignedShort();
                // A zero-length map leaves colorMaps[i] null.
                if (mapLength > 0) {
                    byte[] map = new byte[mapLength];
                    readInto(stream, map, 0, mapLength);
                    colorMaps[i] = map;
                }
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static boolean loadImagesStep() {
        // Each call decodes at most one image. It moves past unflagged or already cached entries
        // until one image is created or the list ends.
        for (boolean stepDone = false; loadCursor < total && !stepDone; stepDone = loadImageStep()) {
        }

        if (loadCursor == total) {
            try {
                dataStream.close();
            } catch (Exception ex) {
            }
            dataStream = null;
            return true;
        }

        return false;
    }

    private static boolean loadImageStep() {
        boolean created = false;
        try {
            if (dataStream == null) {
                dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                dataStream.skipBytes(5);
            }

            int group = getFrameGroup(loadCursor);
            if (loadCursor != 0 && group != getFrameGroup(loadCursor - 1)) {
                sheetLoaded = false;
                // Skip the pixels of the previous sheet if they were never read.
                if (sheetUnread) {
                    sheetWidth = dataStream.readUnsignedShort();
                    sheetHeight = dataStream.readUnsignedShort();
                    int size = sheetWidth * sheetHeight;
                    dataStream.skipBytes(size);
                }
                sheetUnread = true;
            }

            // True when an earlier entry of the same group was decoded from the sheet still held
            // in sheetPixels, so its header and pixels are not read again.
            boolean shared = isFrameLoaded(group, loadCursor);
            if (flags[loadCursor] == 1 && cache[loadCursor] == null) {
                sheetUnread = false;
                byte[] info = partDescriptors[loadCursor];
                int palette = (info[0] & 255) << 8 | info[1] & 255;
                int bitsPerPixel = info[2] & 255;
                if (!shared) {
                    sheetWidth = dataStream.readUnsignedShort();
                    sheetHeight = dataStream.readUnsignedShort();
                    sheetLoaded = true;
                    // sheetPixels aliases data. Anything else that writes data, such
                    // as readResource, replaces the shared sheet.
                    sheetPixels = data;
                    readInto(dataStream, sheetPixels, 0, sheetWidth * sheetHeight);
                }

                byte[] codeMap = palettes[palette];
                byte[] colorMap = colorMaps[palette];
                int width = sheetWidth;
                int height = sheetHeight;
                boolean rotated = decodeImagePixels(rgbBuffer, sheetPixels, width, height, codeMap, colorMap, bitsPerPixel);
                // When decodeImagePixels reports a rotated result, width and height swap.
                Image image = Image.createRGBImage(rgbBuffer, rotated ? height : width, rotated ? width : height, true);
                loadProgress[1]++;
                cache[loadCursor] = image;
                created = true;
            }
        } catch (Exception ex) {
        }

        // loadCursor advances even after an exception, so a failing entry is skipped rather than
        // retried.
        loadCursor++;
        return created;
    }

    private static boolean isFrameLoaded(int group, int index) {
        // Walks back through the same group until it finds a cached entry. Uncached entries are
        // crossed, but a group change ends the walk.
        if (sheetLoaded && index > 0 && group == getFrameGroup(index - 1)) {
            if (cache[index - 1] != null) {
                return true;
            }
            return isFrameLoaded(group, index - 1);
        }
        return false;
    }

    private static int getFrameGroup(int frameIndex) {
        byte[] info = partDescriptors[frameIndex];
        return (info[3] & 255) << 8 | info[4] & 255;
    }

    private static int getPartCount(int frameIndex) {
        byte[] frame = frames[frameIndex];
        int offset = 9 + ((frame[8] & 255) << 2);
        return (frame[offset] & 255) << 8 | frame[offset + 1] & 255;
    }

    private static int getPartIndex(int frameIndex, int partIndex) {
        byte[] frame = frames[frameIndex];
        int offset = 9 + ((frame[8] & 255) << 2);
        // Part numbers wrap modulo the part count: with three parts, part 4 reads entry 1. A frame
        // with zero parts throws here.
        int index = offset + 2 + (partIndex % ((frame[offset] & 255) << 8 | frame[offset + 1] & 255) << 1);
        return (frame[index] & 255) << 8 | frame[index + 1] & 255;
    }

    private static int drawText(int fontId, String text, int x, int y, int mode) {
        return drawChars(fontId, screenGraphics, text, 0, text.length(), x, y, mode);
    }

    private static int drawChars(
        int fontId,
        Graphics g,
        Object text,
        int start,
        int end,
        int x,
        int y,
        int mode
    ) {
        // end is a character count, not an index: characters from start to start + end - 1 are
        // drawn. Returns the drawn width, or 0 for a font whose type byte isn't 1 or for empty
        // input.
        if (effectFrames[fontId][0] != 1 || end == 0) {
            return 0;
        }

        byte[] desc = effectFrames[fontId];
        boolean isString = text instanceof String;
        int baseY = y + desc[3];
        int frame = desc[7];
        int shadowFrame = desc[9];
        boolean hasShadow = desc[8] != 0;
        int lineHeight = lineHeight(fontId);
        int symbolW = getFrameWidth(frame);
        int shadowOffsetY = desc[6];
        int pos = x;

        // Uses the same anchor bits as drawSpriteFrame, plus 64 for baseline, which raises the
        // text by lineHeight minus desc[4].
        if ((mode & 8) > 0) {
            pos -= measureText2(fontId, text, start, end);
        } else if ((mode & 1) > 0) {
            pos -= measureText2(fontId, text, start, end) >> 1;
        }

        if ((mode & 32) > 0) {
            baseY -= lineHeight;
        } else if ((mode & 2) > 0) {
            baseY -= lineHeight >> 1;
        } else if ((mode & 64) > 0) {
            baseY -= lineHeight - desc[4];
        }

        int startX = pos;
        int extraTrail = 0;
        for (int i = start; i < start + end; i++) {
            // A character's spacing is added before the next character, so the last one's spacing
            // is left out unless it has no glyph.
            pos += extraTrail;
            char ch = isString ? ((String) text).charAt(i) : ((char[]) text)[i];
            int symbolIndex = glyphAdvance(fontId, ch);
            extraTrail = glyphSpacing(fontId, ch);

            // -2 marks a character the font lacks and draws a filled 0xFF0000 box one cell wide.
            // -1 draws nothing but still advances.
            if (symbolIndex == -2) {
                g.setColor(16711680);
                fillRectangle(g, pos, baseY, symbolW, lineHeight);
            } else if (symbolIndex != -1) {
                drawSpriteFrame(g, frame, pos, baseY, symbolIndex);

                if (hasShadow) {
                    int cmIndex = effectFrames[fontId][11];
                    short[] map = shadowRanges[cmIndex];
                    int range = findRangeIndex(map, ch);
                    // Ranges are triples: entry 0 is the first character and entry 2 is the offset
                    // into glyphMaps. With a start of 65 and an offset of 10, 'C' reads index 12.
                    // A negative range index means no shadow glyph.
                    int mapIndex = range >= 0 ? shadowParts[cmIndex][map[range * 3 + 2] + ch - map[range * 3]] : (byte) -1;

                    if (mapIndex != -1) {
                        drawSpriteFrame(g, shadowFrame, pos, baseY + shadowOffsetY, mapIndex);
                    }
                }
            }

            pos += glyphExtent(fontId, ch);
            if (symbolIndex == -1 && i == start + end - 1) {
                pos += extraTrail;
            }
        }

        targetIndex = 0;
        return end == 0 ? 0 : pos - startX;
    }

    private static int charWidth(int fontId, char ch) {
        if (effectFrames[fontId][0] == 1) {
            return glyphExtent(fontId, ch);
        }
        return 0;
    }

    private static int charSpacing(int fontId, char ch) {
        if (effectFrames[fontId][0] == 1) {
            return glyphSpacing(fontId, ch);
        }
        return 0;
    }

    private static int textWidth(int fontId, Object text) {
        if (text instanceof String) {
            return measureText(fontId, text, 0, ((String) text).length());
        }
        return measureText(fontId, text, 0, ((char[]) text).length);
    }

    private static int measureText(int fontId, Object text, int start, int end) {
        if (effectFrames[fontId][0] == 1) {
            return measureText2(fontId, text, start, end);
        }
        return 0;
    }

    static final int fontLineHeight(int fontId) {
        if (effectFrames[fontId][0] == 1) {
            return lineHeight(fontId);
        }
        return 0;
    }

    private static boolean needsFallback(String text, int fontId) {
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            // These four characters never force a fallback; any other character without a glyph
            // does.
            if (c != '{' && c != '}' && c != '|' && c != '_'
                && glyphAdvance(fontId, c) == -2) {
                return true;
            }
        }
        return false;
    }
    private static int testPageStart;
    private static byte[][] boardRows;
    private static byte[][] boardCopy;
    private static byte[][] backgroundFrames;
    private static byte[][] glyphParts;
    private static short[][] glyphRanges;
    private static byte[][] shadowParts;
    private static short[][] shadowRanges;
    private static byte[][] glyphWidths;
    private static short[][] widthRanges;
    private static long heldActionBits;
    private static long releasedActionBits;
    private static long pressedKeyBits;
    private static long keysPressedNeg;
    private static long releasedKeyBits;
    private static long releasedNegKeyBits;
    private static int keyPressTime;
    private static int keyReleaseTime;
    private static int pressTick;
    private static int itemCount;
    private static int columnIndex;
    static int gameTickCount;
    private static byte counter;
    private static int cursorSquare;
    private static int cursorMoveDelay;
    private static Creature[] players;
    private static int comboCount;
    private static int bestScore;

    /**
     * Reads one glyph block from fontBytes at pos into data[index] and ranges[index], and returns
     * the position just after it.
     */
    private static final int loadGlyphTable (int index, byte[][] data, short[][] ranges, int pos) {
        // Block format: a short total byte count, a byte range count, then for each range a start
        // short, an end short and end - start + 1 data bytes. A total of zero or less consumes
        // only two bytes and leaves both slots at index null.
        short byteCount = AppTHQpuqu.readShort(AppTHQpuqu.data, pos);
        pos += 2;
        if (byteCount > 0) {
            // Layout: up to eight (start, end, offset) triples in 0..23, then the range count at
            // 24, the first range start at 25 and the last range end at 26. A block with more than
            // eight ranges does not fit.
            short[] table = new short[27];
            ranges[index] = table;
            data[index] = new byte[byteCount];
            int offset = 0;
            byte rangeCount = AppTHQpuqu.data[pos++];
            // Ranges 32..126 and 160..255 copy 95 bytes at offset 0 and 96 bytes at offset 95.
            // This gives {32,126,0,160,255,95,...}, count 2 and span 32..255.
            for (int r = 0; r < rangeCount; r++){
                short start = readShort(AppTHQpuqu.data, pos);
                pos += 2;
                short end = readShort(AppTHQpuqu.data, pos);
                pos += 2;
                int len = end - start + 1;
                System.arraycopy(AppTHQpuqu.data, pos, data[index], offset, len);
                pos += len;
                table[r * 3] = start;
                table[r * 3 + 1] = end;
                table[r * 3 + 2] = (short)offset;
                offset += len;
            }
            table[24] = rangeCount;
            table[25] = table[0];
            table[26] = table[3 * (rangeCount - 1) + 1];
        }
        return pos;
    }

    private static void loadFontData() {
        readResource("/fnt");
		// Byte 3 holds the number of glyph sets, and reading continues from byte 4.
		int pos = 3;
        byte glyphSets;
		pos++;
        glyphRanges = new short[glyphSets = data[3]][];
        glyphParts = new byte[glyphSets][];
        shadowRanges = new short[glyphSets][];
        shadowParts = new byte[glyphSets][];
        Object placeholder = null;
        for (int set = 0; set < glyphSets; set++){
            // Each set begins with two skipped bytes, followed by two blocks in the loadGlyphTable
            // format.
            pos += 2;
            int nextPos = loadGlyphTable(set, glyphParts, glyphRanges, pos);
            pos = loadGlyphTable(set, shadowParts, shadowRanges, nextPos);
            int languages = AppTHQpuqu.itemCount;
            // For each language there is a count byte, followed by entries of a char and two
            // bytes. Only entries for languageIndex are applied, and they overwrite values in both
            // tables. Each such char must lie inside a range of both tables, because a -1 range
            // index is not checked.
            for (int language = 0; language < languages; language++){
                byte entryCount = data[pos];
                pos++;
                for (int entry = 0; entry < entryCount; entry++){
                    if (language == languageIndex) {
                        char ch = (char)((data[pos] << 8) | (data[pos+1] & 0xFF));
                        pos += 2;
                        byte glyph = data[pos];
                        pos++;
                        byte shadowGlyph = data[pos];
                        pos++;
                        int glyphRange = findRangeIndex(glyphRanges[set], ch);
                        glyphParts[set][glyphRanges[set][glyphRange * 3 + 2] + ch - glyphRanges[set][glyphRange * 3]] = glyph;
                        int shadowRange = findRangeIndex(shadowRanges[set], ch);
                        shadowParts[set][shadowRanges[set][shadowRange * 3 + 2] + ch - shadowRanges[set][shadowRange * 3]] = shadowGlyph;
                        continue;
                    }
                    pos += 4;
                }
            }
        }
        byte fontCount;
        // Next comes a count of font records. Each record is a skipped short, a length short and
        // that many record bytes. Byte 0 is the font type, and a type 1 record with byte 10 set
        // has its own glyph block.
        widthRanges = new short[fontCount = data[pos++]][];
        glyphWidths = new byte[fontCount][];
        for (int font = 0; font < fontCount; font++){
            pos += 2;
            short recordLength = AppTHQpuqu.readShort(data, pos);
            pos += 2;
            effectFrames[font] = new byte[recordLength];
            System.arraycopy(data, pos, effectFrames[font], 0, recordLength);
            pos += recordLength;
            if (effectFrames[font][0] == 1 && effectFrames[font][10] == 1) {
                pos = loadGlyphTable(font, glyphWidths, widthRanges, pos);
                continue;
            }
        }
        // Exactly 11 records are read here. For type 0, byte 1 packs the MIDP face (0x60), style
        // (7) and size (0x18) bits that Font.getFont takes.
        for (int font = 0; font < 11; font++){
            if (effectFrames[font][0] == 0){
                byte spec = effectFrames[font][1];
                fonts[font] = Font.getFont(spec & 0x60, spec & 7, spec & 0x18);
            }
        }
    }

    /**
     * Linear search over the triples. Returns -1 when no range holds ch.
     */
    private static int findRangeIndex (short[] ranges, char ch) {
        for (int range = 0; range < ranges[24]; range++){
            if (ch < ranges[range * 3]) continue;
            int base = range * 3;
            if (ch > ranges[base + 1]) continue;
            return range;
        }
        return -1;
    }

    /**
     * Returns the per-character byte from the font's glyph set, or -1 when the character is in no
     * range.
     */
    private static final int glyphAdvance (int fontId, char ch) {
        byte glyphSet = effectFrames[fontId][11];
        short[] ranges;
        int range;
        if ((range = findRangeIndex(ranges = glyphRanges[glyphSet], ch)) >= 0){
            return glyphParts[glyphSet][ranges[range * 3 + 2] + ch - ranges[range * 3]];
        }
        return -1;
    }

    /**
     * Characters outside the span from the first range start to the last range end have zero
     * width. Inside the span, a gap between ranges still gets the frame width of image desc[7].
     */
    private static final int glyphExtent (int fontId, char ch) {
        byte[] desc = effectFrames[fontId];
        short[] ranges = glyphRanges[desc[11]];
        short[] ownRanges = widthRanges[fontId];
        if (ch >= ranges[25] && ch <= ranges[26]){
            int range;
            if (desc[10] != 0 && (range = findRangeIndex(ownRanges, ch)) >= 0){
                return glyphWidths[fontId][ownRanges[range * 3 + 2] + ch - ownRanges[range * 3]] - desc[1] + getFrameWidth(desc[7]);
            }
            return getFrameWidth(desc[7]);
        }
        return 0;
    }

    /**
     * Inside the span this returns desc[1] minus the frame width, so extent plus spacing equals the
     * per-character value from glyphWidths when one exists. Outside the span, desc[2] is used
     * unless it is negative, in which case the frame width is used.
     */
    private static final int glyphSpacing (int fontId, char ch) {
        byte[] desc = effectFrames[fontId];
        short[] ranges = glyphRanges[desc[11]];
        if (ch >= ranges[25] && ch <= ranges[26]){
            return desc[1] - getFrameWidth(desc[7]);
        }
        if (desc[2] < 0){
            return getFrameWidth(desc[7]);
        }
        return desc[2];
    }

    private static final int measureText2 (int fontId, Object text, int offset, int length) {
        if (length == 0) {
            return 0;
        }
        int width = 0;
        String str = null;
        char[] chars = null;
        if (text instanceof String) {
            str = (String)text;
        } else {
            chars = (char[])text;
        }
        // Walks backwards. '|' is not measured, and '}' is skipped together with the two
        // characters before it. Spacing is added at every position except the final one. text must
        // be a String or a char[].
        for (int idx = length - 1; idx >= 0; idx--){
            char ch;
            if ((ch = str != null ? str.charAt(offset + idx) : chars[offset + idx]) == 124) {
                continue;
            }
            if (ch == 125) {
                idx -= 2;
                continue;
            }
            width += glyphExtent(fontId, ch);
            if (idx < length - 1) {
                width += glyphSpacing(fontId, ch);
                continue;
            }
        }
        return width;
    }

    /**
     * Frame height of image desc[7] plus bytes 3 and 4 of the record.
     */
    private static final int lineHeight (int fontId) {
        byte[] desc;
        return getFrameHeight((desc = effectFrames[fontId])[7]) + desc[3] + desc[4];
    }

    private static void buildCharset() {
        // Steps fontIndex through 0..10, recursing past fonts that are not type 1 or lack either
        // image, so the recursion depth stays at most 11. Past 10 it resets fontIndex to -1,
        // clears title and redraws.
        if (++fontIndex >= 11){
            fontIndex = -1;
            title = null;
            requestRedraw(true);
            return;
        }
        if (effectFrames[fontIndex][0] == 1 && getFrameImage(effectFrames[fontIndex][7], 0) != null && getFrameImage(effectFrames[fontIndex][9], 0) != null) {
            short[] ranges = glyphRanges[effectFrames[fontIndex][11]];
            StringBuffer buffer = new StringBuffer();
            for (int range = 0; range < ranges[24]; range++){
                for (int code = ranges[range * 3]; code <= ranges[range * 3 + 1]; code++){
                    int advance;
                    // Both -1 (no range) and a stored value of -2 exclude the character.
                    if ((advance = glyphAdvance(fontIndex, (char)code)) == -1 || advance == -2) continue;
                    buffer.append((char)code);
                }
            }
            title = buffer.toString();
        } else {
            AppTHQpuqu.buildCharset();
        }
    }

    /**
     * The direction of a key pressed since the key state was last cleared: the arrows or 2, 8, 4
     * and 6, in the bits dpadX and dpadY read (1 up, 4 down, 8 left, 2 right). Clearing the key
     * state after a step makes one press one step.
     */
    private static int pressedDirection() {
        if (isKeyPressed(-1) || isKeyPressed(50)) {
            return 1;
        }
        if (isKeyPressed(-2) || isKeyPressed(56)) {
            return 4;
        }
        if (isKeyPressed(-3) || isKeyPressed(52)) {
            return 8;
        }
        if (isKeyPressed(-4) || isKeyPressed(54)) {
            return 2;
        }
        return 0;
    }

    /**
     * Checks the Canvas game actions UP, DOWN, LEFT and RIGHT in that priority. Only one direction
     * is reported, and 0 when none is held.
     */
    static final int heldDirection() {
        if (AppTHQpuqu.isKeyHeld(1)) {
            return 1;
        }
        if (AppTHQpuqu.isKeyHeld(6)) {
            return 4;
        }
        if (AppTHQpuqu.isKeyHeld(2)) {
            return 8;
        }
        if (AppTHQpuqu.isKeyHeld(5)) {
            return 2;
        }
        return 0;
    }

    private static boolean isKeyPressed(int key) {
        if (key >= 0) {
            if ((AppTHQpuqu.pressedKeyBits & 1L << key) > 0L) {
                return true;
            }
            return false;
        }
        if ((AppTHQpuqu.keysPressedNeg & 1L << -key) > 0L) {
            return true;
        }
        return false;
    }

    private static boolean isKeyHeld(int action) {
        // heldActionBits holds held game-action bits, set on press and cleared on release.
        if ((AppTHQpuqu.heldActionBits & 1L << action) > 0L) {
            return true;
        }
        return false;
    }

    private static void clearKeyState() {
        // Clears only the raw pressed bits; held action bits stay set.
        AppTHQpuqu.pressedKeyBits = 0L;
        AppTHQpuqu.keysPressedNeg = 0L;
    }

    static final int keyTimestamp(int stamp, int now) {
        // The incoming now is replaced by the current clock value. Returns the press time negated
        // when stamp equals that press time and either a release came later or fewer than 800 clock
        // units have passed.
        now = clock.getElapsed();
        int pressTime = keyPressTime, releaseTime = AppTHQpuqu.keyReleaseTime;
        if (stamp == pressTime && (pressTime < releaseTime || now - pressTime < 800)) {
            return -pressTime;
        }
        return pressTime;
    }

    /**
     * Processes key press.
     * 
     * @param key key code
     */
    static final void onKeyPressed(int key) {
        // While columnIndex is not 0, this screen ignores key 53, FIRE and -6 entirely, before any
        // key state is recorded.
        if (AppTHQpuqu.currentScreen == 67) {
            if (key == 53 && AppTHQpuqu.columnIndex != 0) {
                return;
            }
            if (AppTHQpuqu.canvas.getGameAction(key) == 8 && AppTHQpuqu.columnIndex != 0) {
                return;
            }
            if (key == -6 && AppTHQpuqu.columnIndex != 0) {
                return;
            }
        } else if (AppTHQpuqu.currentScreen == 79 && (key == -6 || AppTHQpuqu.canvas.getGameAction(key) == 8)) {
            // If platformRequest throws, the app is not destroyed and the exception is dropped.
            try {
                AppTHQpuqu.instance.platformRequest(AppTHQpuqu.statusText);
                AppTHQpuqu.instance.destroyApp(true);
                AppTHQpuqu.instance.notifyDestroyed();
            } catch (Exception ex) {}
            return;
        }
        synchronized (lock) {
            // Stores the tick of this press for onKeyReleased, which compares it against
            // gameTickCount.
            AppTHQpuqu.pressTick = AppTHQpuqu.gameTickCount;
            if (key == 0) {
                return;
            }
            AppTHQpuqu.keyPressTime = clock.getElapsed();
            // Keys 0..63 map to bits of pressedKeyBits, and keys -1..-63 to bit -key of
            // keysPressedNeg. Codes outside these ranges set no bit. Pressing clears any pending
            // release for the same key.
            if (key >= 0 && key <= 63) {
                AppTHQpuqu.pressedKeyBits |= 1L << key;
                AppTHQpuqu.releasedKeyBits &= ~(1L << key);
            } else if (key < 0 && key >= -63) {
                AppTHQpuqu.keysPressedNeg |= 1L << -key;
                AppTHQpuqu.releasedNegKeyBits &= ~(1L << -key);
            }
            boolean consumed;
            // While paused every key is consumed, and only -6 resumes.
            if (AppTHQpuqu.isPaused()) {
                if (key == -6) {
                    AppTHQpuqu.resume(false);
                }
                consumed = true;
            } else if (key == -6) {
                // Each soft key tries a primary action and falls back to a second one when the
                // first is not taken.
                consumed = triggerEvent(0) ? true : triggerEvent(5);
            } else if (key == -7) {
                consumed = triggerEvent(1) ? true : triggerEvent(3);
            } else if (key == 0) {
                consumed = triggerEvent(3);
            } else {
                consumed = false;
            }
            if (consumed) {
                return;
            }
            int action;
            if ((action = keyToAction(key)) != 0) {
                AppTHQpuqu.heldActionBits |= 1L << action;
                AppTHQpuqu.releasedActionBits &= ~(1L << action);
            }
            // Digit keys build up a code, '*' clears it and '#' submits it
            if (key == 42) {
                AppTHQpuqu.cheatEntry = 0;
            } else if (key == 35) {
                int enteredCode = AppTHQpuqu.cheatEntry;
                // Codes act only when cheatsEnabled, but the checks for 2168, 1927 and 872 below
                // run either way.
                if (cheatsEnabled) {
                    boolean matched = true;
                    switch (enteredCode) {
                        case 26214: 
                        case 26215: {
                            for (int i6 = 0; i6 < 26; ++i6) {
                                AppTHQpuqu.player.setCondition(i6);
                                if (enteredCode == 26214) {
                                    AppTHQpuqu.player.setConditionMet(i6);
                                }
                            }
                            break;
                        }
                        case 17476: {
                            for (int i7 = 0; i7 < 45; ++i7) {
                                AppTHQpuqu.player.learnMove(i7, true);
                            }
                            break;
                        }
                        case 276: {
                            for (int i8 = 0; i8 < 18; ++i8) {
                                AppTHQpuqu.player.addMetKind(i8);
                            }
                            break;
                        }
                        case 34953: {
                            AppTHQpuqu.setSquare(AppTHQpuqu.cursorSquare, (byte)16);
                            AppTHQpuqu.setState((byte)31);
                            AppTHQpuqu.findMoves();
                            break;
                        }
                        case 30340: {
                            AppTHQpuqu.advanceCounter(1);
                            break;
                        }
                        case 4113: {
                            players[1].takeDamage(players[1].hitPoints / 2, null);
                            AppTHQpuqu.selectScene(1);
                            break;
                        }
                        case 4112: {
                            players[0].takeDamage(players[0].hitPoints / 2, null);
                            AppTHQpuqu.selectScene(0);
                            break;
                        }
                        case 4114: {
                            players[0].hitPoints = players[0].maxHitPoints;
                            break;
                        }
                        case 8738: {
                            if (AppTHQpuqu.isManaGoal()) {
                                for (int i9 = 0; i9 < 4; ++i9) {
                                    players[1].currentStats[i9] = 30;
                                }
                            } else {
                                AppTHQpuqu.isCountGoal();
                                players[0].hitPoints = 0;
                            }
                            AppTHQpuqu.addPopup("Will lose after next move", 2000, 8, 96, 96, false);
                            break;
                        }
                        case 39312: 
                        case 39313: 
                        case 39314: 
                        case 39315: 
                        case 39316: 
                        case 39318: 
                        case 39319: {
                            // The low four bits of the code select the stats entry that is raised
                            // by one.
                            int statIndex = enteredCode & 0xF;
                            players[0].stats[statIndex]++;
                            players[0].updateMoves();
                            AppTHQpuqu.addPopup("" + '=' + players[0].stats[statIndex], 2000, 10, 96, 50 + statIndex * 10, false);
                            break;
                        }
                        case 14707: {
                            AppTHQpuqu.comboCount += 200;
                            AppTHQpuqu.player.addXp(200, false);
                            AppTHQpuqu.addPopup("XP Now: " + AppTHQpuqu.player.xp, 2000, 8, 96, 96, false);
                            break;
                        }
                        case 18067: {
                            AppTHQpuqu.bestScore += 500;
                            AppTHQpuqu.player.addGold(500, false);
                            break;
                        }
                        case 30788: {
                            AppTHQpuqu.findMoves();
                            break;
                        }
                        case 25186: {
                            for (int i11 = 0; i11 < 4; ++i11) {
                                players[0].currentStats[i11] = players[0].maxStats[i11];
                            }
                            players[0].recalcMask(true);
                            break;
                        }
                        case 25187: {
                            if (AppTHQpuqu.hasOpponent()) {
                                for (int i12 = 0; i12 < 4; ++i12) {
                                    players[1].currentStats[i12] = players[1].maxStats[i12];
                                }
                            }
                            players[1].recalcMask(true);
                            break;
                        }
                        case 25208: {
                            AppTHQpuqu.debugFlag = !AppTHQpuqu.debugFlag;
                            break;
                        }
                        case 25185: {
                            for (int i13 = 0; i13 < 4; ++i13) {
                                players[0].currentStats[i13] += 5;
                            }
                            players[0].recalcMask(true);
                            break;
                        }
                        case 4369: {
                            if (AppTHQpuqu.hasOpponent()) {
                                if (AppTHQpuqu.isManaGoal()) {
                                    for (int i14 = 0; i14 < 4; ++i14) {
                                        players[0].currentStats[i14] = 30;
                                    }
                                } else {
                                    players[1].hitPoints = 0;
                                }
                            } else if (AppTHQpuqu.isCountGoal()) {
                                AppTHQpuqu.counter = (byte) AppTHQpuqu.goalTarget();
                            }
                            AppTHQpuqu.addPopup("Will win after next move", 2000, 8, 96, 96, false);
                            break;
                        }
                        default: {
                            // The first range edits altPlayer and the second edits player. The two
                            // hex digits of the offset are read as decimal, so offset 0x25 selects
                            // move 25.
                            int forAltPlayer = 12544 <= enteredCode && enteredCode <= 12612 ? 1 : 0;
                            int isMoveCode = 12800 <= enteredCode && enteredCode <= 12868 || forAltPlayer != 0 ? 1 : 0;
                            Creature creature = player;
                            if (forAltPlayer != 0) {
                                creature = altPlayer;
                            }
                            if (isMoveCode != 0) {
                                int codeOffset = enteredCode - (forAltPlayer != 0 ? 12544 : 12800);
                                int moveId = (codeOffset >> 4) * 10 + (codeOffset & 0xF);
                                int skillCount = AppTHQpuqu.countSetBits(creature.skills);
                                if (skillCount >= 6) {
                                    creature.setSkill(creature.pickSkill(0), !creature.hasSkill(creature.pickSkill(0)));
                                }
                                creature.learnMove(moveId, !creature.knowsMove(moveId));
                                creature.setSkill(moveId, !creature.hasSkill(moveId));
                                break;
                            }
                            matched = false;
                            break;
                        }
                    }
                    // cheatApplied stays true once any code has matched. Only an unmatched default
                    // leaves matched false.
                    AppTHQpuqu.cheatApplied = AppTHQpuqu.cheatApplied || matched;
                }
                if (AppTHQpuqu.cheatEntry == 2168) {
                    if (AppTHQpuqu.dataBuffer == null) {
                        // Toggles a 2048-byte buffer on and off and stamps the time of the toggle.
                        AppTHQpuqu.dataBuffer = new byte[2048];
                    } else {
                        AppTHQpuqu.dataBuffer = null;
                    }
                    AppTHQpuqu.testPageStart = clock.getElapsed();
                }
                if (AppTHQpuqu.cheatEntry == 1927 && AppTHQpuqu.gameUrlKey != null) {
                    AppTHQpuqu.buildStatusText();
                }
                if (AppTHQpuqu.cheatEntry == 872) {
                    AppTHQpuqu.buildCharset();
                }
                AppTHQpuqu.cheatEntry = -1;
            } else if (key >= 48 && key <= 57) {
                // Each digit fills four bits, so typing 1, 2, 3 after '*' gives 0x123 = 291, and
                // only the last eight digits are kept. After '#' the code is -1, and shifting
                // keeps its top bits set, so no code matches again until '*' resets it to 0.
                AppTHQpuqu.cheatEntry = (AppTHQpuqu.cheatEntry <<= 4) | key - 48;
            }
            // A pending handler that takes the key stops the rest of dispatch.
            if (AppTHQpuqu.handlePending()) {
                return;
            }
            if (action != 0) {
                if (action == 8 && AppTHQpuqu.releaseSlot(5) ? true : action == -8 && AppTHQpuqu.releaseSlot(4) ? true : AppTHQpuqu.dispatchEvent(-action)) {
                    return;
                }
            }
            // Sent only when nothing else consumed the key.
            AppTHQpuqu.dispatchEvent(62);
        }
    }

    static final void onKeyReleased(int key) {
        synchronized (lock) {
            if (key == 0) {
                return;
            }
            AppTHQpuqu.keyReleaseTime = clock.getElapsed();
            // A release that arrives before gameTickCount has moved past the tick stored at press
            // time does not clear the pressed bit. It is only recorded in the release masks, so a
            // tap shorter than one tick is still seen as pressed.
            if (AppTHQpuqu.gameTickCount > AppTHQpuqu.pressTick) {
                if (key >= 0 && key <= 63) {
                    AppTHQpuqu.pressedKeyBits &= ~(1L << key);
                } else if (key < 0 && key >= -63) {
                    AppTHQpuqu.keysPressedNeg &= ~(1L << -key);
                }
            } else if (key >= 0 && key <= 63) {
                AppTHQpuqu.releasedKeyBits |= 1L << key;
            } else if (key < 0 && key >= -63) {
                AppTHQpuqu.releasedNegKeyBits |= 1L << -key;
            }
            int action;
            // Held action bits follow the same deferral as the raw key bits.
            if ((action = keyToAction(key)) != 0) {
                if (AppTHQpuqu.gameTickCount > AppTHQpuqu.pressTick) {
                    AppTHQpuqu.heldActionBits &= ~(1L << action);
                } else {
                    AppTHQpuqu.releasedActionBits |= 1L << action;
                }
            }
        }
    }

    /**
     * Moves a cursor within a list.
     * 
     * @param position position
     * @param size number of items
     * @param wrap wrap mode
     * @param delta movement delta
     * @return new position
     */
    private static int moveCursor(int position, int size, boolean wrap, int delta) {
        // With delta 0 nothing changes and key state is kept. Otherwise the cursor wraps or clamps
        // within 0..size-1. For example, size 5, position 4 and delta 1 give 0 with wrap and 4
        // without. size must be at least 1. Key masks are cleared so that one press moves one
        // step.
        if (delta != 0) {
            position += delta;
            size--;
            if (position < 0) {
                position = wrap ? size : 0;
            }
            if (position > size) {
                position = wrap ? 0 : size;
            }
            AppTHQpuqu.heldActionBits = 0L;
            AppTHQpuqu.clearKeyState();
        }
        return position;
    }

    /**
     * Translates key code into action.
     * 
     * @param key key code
     * @return action code
     */
    private static int keyToAction(int key) {
        // Key 0 counts as FIRE. -6 and -7 are kept out of game actions, so those keys act only
        // through applyKeyAction.
        if (key == 0) {
            return 8;
        }
        if (key == -6) {
            return 0;
        }
        if (key == -7) {
            return 0;
        }
        return AppTHQpuqu.canvas.getGameAction(key);
    }

    private static byte[] resourceData;
    private static Image cachedImage;
    private static boolean started;
    private static int[][] dataTables;
    private static int[] tableColumns;
    private static String languageCodes;
    private static TextPager menu;
    private static boolean infoVisible;
    private static byte maxTimer;
    private static boolean hintShown;
    private static int keyCheck;
    private static byte mode;
    private static byte[] ammoCounts;
    private static long eventMask;
    private static byte[] commandBytes;
    public static boolean active;
    private static byte mode2;
    private static byte dropCounter;
    private static byte health;
    private static byte energy;
    private static byte unitCount;
    private static byte activeSlot;
    private static byte[] slotStartStage;
    private static byte[] slotTargetStage;
    private static byte[] slotMode;
    private static int finalValue;
    private static byte defaultCode;
    private static long bonusStamp;
    private static byte bonusLevel;
    private static byte[][] cardLinks;
    private static boolean blockedFlag;
    private static boolean locked;
    private static byte previousOwner;
    private static byte[] extraBuf;
    private static int earnedXp;
    private static int boardX;
    private static int boardY;
    private static int parallaxX;
    private static int parallaxY;
    private static byte destinationStage;
    private static byte flagB;
    private static long markerPos;
    private static long markerTarget;
    private static long markerStep;
    private static boolean facingLeft;
    private static byte[] sequence;
    private static byte pathStep;

    // Reads the record store with the given name into the game state; falls back to defaults when it is missing or unreadable.
    private static void loadRecord(String key) {
        try {
            RecordStore store = null;
            // A missing store makes openRecordStore throw, so the catch below handles that case
            // with the same fallback.
            if ((store = RecordStore.openRecordStore(key, false)) == null) {
                AppTHQpuqu.applyProperty(key);
                return;
            }
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                AppTHQpuqu.applyProperty(key);
                return;
            }
            // Only record 1 is used, and saveRecord keeps the state there. A record larger than
            // recordBuffer throws, and the catch then falls back to applyProperty.
            store.getRecord(1, AppTHQpuqu.data, 0);
            int position = 0;
            byte[] data = AppTHQpuqu.data;
            // Each key has its own byte layout. Every read here must match saveRecord field for
            // field and in the same order, with ints taking 4 bytes and longs 8.
            if (key.equals("puqula")) {
                languageIndex = data[position++];
            } else if (key.equals("puqugd")) {
                // One stored byte sets all three channels; saveRecord writes channelVolumes[1] into
                // it.
                byte volume = data[position++];
                AppTHQpuqu.setChannelVolume(volume, 1);
                AppTHQpuqu.setChannelVolume(volume, 2);
                AppTHQpuqu.setChannelVolume(volume, 0);
                cheatApplied = data[position++] != 0;
                infoVisible = false;
            } else if (key.equals("puqugf")) {
                buyPromptVisible = data[position++] == 1;
                forceFlag = !buyPromptVisible;
                if (buyPromptVisible) {
                    // deserialize returns the position after the bytes it consumed, like the read
                    // helpers below.
                    position = (player = new Creature()).deserialize(data, position);
                    position = (altPlayer = new Creature()).deserialize(data, position);
                    boardX = AppTHQpuqu.readInt(data, position);
                    position += 4;
                    boardY = AppTHQpuqu.readInt(data, position);
                    position += 4;
                    parallaxX = AppTHQpuqu.readInt(data, position);
                    position += 4;
                    parallaxY = AppTHQpuqu.readInt(data, position);
                    position += 4;
                    destinationStage = data[position++];
                    flagB = data[position++];
                    markerPos = AppTHQpuqu.readLong(data, position);
                    position += 8;
                    markerTarget = AppTHQpuqu.readLong(data, position);
                    position += 8;
                    markerStep = AppTHQpuqu.readLong(data, position);
                    position += 8;
                    facingLeft = data[position++] == 1;
                    // sequence, choiceTable, slotStartStage, slotTargetStage, prevStateBytes,
                    // flagBytes, slotFrames, slotMode, slotX, slotPos, commandBytes, board and
                    // ammoCounts are not created here and must already be allocated and large
                    // enough. Otherwise the catch calls applyProperty after some fields have
                    // already been overwritten.
                    for (int i = 0; i < 8; ++i) {
                        sequence[i] = data[position++];
                    }
                    pathStep = data[position++];
                    defeatCounts = AppTHQpuqu.readLong(data, position);
                    position += 8;
                    bonusStamp = AppTHQpuqu.readLong(data, position);
                    position += 8;
                    bonusLevel = data[position++];
                    if (cardLinks == null) {
                        cardLinks = new byte[4][3];
                    }
                    for (int i = 0; i < 4; ++i) {
                        for (int cols = 0; cols < 3; ++cols) {
                            cardLinks[i][cols] = data[position++];
                        }
                    }
                    locked = data[position++] == 1;
                    previousOwner = data[position++];
                    unitCount = data[position++];
                    activeSlot = data[position++];
                    for (int i = 0; i < 3; ++i) {
                        slotCodes[i] = data[position++];
                        slotStartStage[i] = data[position++];
                        slotTargetStage[i] = data[position++];
                        slotEndStage[i] = data[position++];
                        slotState[i] = data[position++];
                        for (int col = 0; col < 4; ++col) {
                            slotSteps[i][col] = data[position++];
                        }
                        slotMode[i] = data[position++];
                        slotCursor[i] = AppTHQpuqu.readInt(data, position);
                        position += 4;
                        slotStats[i][0] = AppTHQpuqu.readInt(data, position);
                        position += 4;
                        slotStats[i][1] = AppTHQpuqu.readInt(data, position);
                        position += 4;
                    }
                    finalValue = AppTHQpuqu.readInt(data, position);
                    position += 4;
                    defaultCode = data[position++];
                    eventMask = AppTHQpuqu.readLong(data, position);
                    position += 8;
                    for (int i = 0; i < 10; ++i) {
                        commandBytes[i] = data[position++];
                    }
                    historyCount = data[position++];
                    active = data[position++] == 1;
                    mode2 = data[position++];
                    keyCode = AppTHQpuqu.readInt(data, position);
                    position += 4;
                    dropCounter = data[position++];
                    health = data[position++];
                    energy = data[position++];
                    if (extraBuf == null) {
                        extraBuf = new byte[7];
                    }
                    // This byte tells whether the optional 64-byte board block follows; saveRecord
                    // writes 1 only when exitRequested is set.
                    hintShown = data[position++] == 1;
                    if (hintShown) {
                        for (int i = 0; i < 64; ++i) {
                            board[i] = data[position++];
                        }
                        keyCheck = AppTHQpuqu.readInt(data, position);
                        position += 4;
                        currentPlayer = data[position++];
                        mode = data[position++];
                        for (int i = 0; i < 2; ++i) {
                            ammoCounts[i] = data[position++];
                        }
                        comboCount = AppTHQpuqu.readInt(data, position);
                        position += 4;
                        bestScore = AppTHQpuqu.readInt(data, position);
                        position += 4;
                        counter = data[position++];
                        maxTimer = data[position++];
                        pendingMask = AppTHQpuqu.readInt(data, position);
                        position += 4;
                    }
                    // Runs only when a saved game was restored.
                    AppTHQpuqu.finishPendingAction();
                } else {
                    buyPromptVisible = false;
                }
                // Read after both branches, since saveRecord writes earnedXp for this key
                // whether or not the game block was stored.
                earnedXp = AppTHQpuqu.readInt(data, position);
                position += 4;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            AppTHQpuqu.applyProperty(key);
        }
    }

    // Writes the game state into the record store with the given name, in the same layout loadRecord reads.
    private static void saveRecord(String key) {
        try {
            int position = 0;
            byte[] data = AppTHQpuqu.data;
            if (key.equals("puqula")) {
                data[position++] = (byte)languageIndex;
            } else if (key.equals("puqugd")) {
                // This byte is read back as the volume of all three channels.
                data[position++] = (byte)channelVolumes[1];
                data[position++] = (byte)(cheatApplied ? 1 : 0);
                infoVisible = false;
            } else if (key.equals("puqugf")) {
                data[position++] = (byte)(buyPromptVisible ? 1 : 0);
                if (buyPromptVisible) {
                    position = player.serialize(data, position);
                    // An empty Creature is written when none exists, so the record always holds
                    // both blocks that loadRecord expects.
                    position = (altPlayer == null ? (altPlayer = new Creature()) : altPlayer).serialize(data, position);
                    position = AppTHQpuqu.writeInt(data, position, boardX);
                    position = AppTHQpuqu.writeInt(data, position, boardY);
                    position = AppTHQpuqu.writeInt(data, position, parallaxX);
                    position = AppTHQpuqu.writeInt(data, position, parallaxY);
                    data[position++] = destinationStage;
                    data[position++] = flagB;
                    position = AppTHQpuqu.writeLong(data, position, markerPos);
                    position = AppTHQpuqu.writeLong(data, position, markerTarget);
                    position = AppTHQpuqu.writeLong(data, position, markerStep);
                    data[position++] = (byte)(facingLeft ? 1 : 0);
                    for (int i = 0; i < 8; ++i) {
                        data[position++] = sequence[i];
                    }
                    data[position++] = pathStep;
                    position = AppTHQpuqu.writeLong(data, position, defeatCounts);
                    position = AppTHQpuqu.writeLong(data, position, bonusStamp);
                    data[position++] = bonusLevel;
                    for (int i = 0; i < 4; ++i) {
                        for (int cols = 0; cols < 3; ++cols) {
                            data[position++] = cardLinks[i][cols];
                        }
                    }
                    data[position++] = (byte)(locked ? 1 : 0);
                    data[position++] = previousOwner;
                    data[position++] = unitCount;
                    data[position++] = activeSlot;
                    for (int i = 0; i < 3; ++i) {
                        data[position++] = slotCodes[i];
                        data[position++] = slotStartStage[i];
                        data[position++] = slotTargetStage[i];
                        data[position++] = slotEndStage[i];
                        data[position++] = slotState[i];
                        for (int col = 0; col < 4; ++col) {
                            data[position++] = slotSteps[i][col];
                        }
                        data[position++] = slotMode[i];
                        position = AppTHQpuqu.writeInt(data, position, slotCursor[i]);
                        position = AppTHQpuqu.writeInt(data, position, slotStats[i][0]);
                        position = AppTHQpuqu.writeInt(data, position, slotStats[i][1]);
                    }
                    position = AppTHQpuqu.writeInt(data, position, finalValue);
                    data[position++] = defaultCode;
                    position = AppTHQpuqu.writeLong(data, position, eventMask);
                    for (int i = 0; i < 10; ++i) {
                        data[position++] = commandBytes[i];
                    }
                    data[position++] = historyCount;
                    data[position++] = (byte)(active ? 1 : 0);
                    data[position++] = mode2;
                    position = AppTHQpuqu.writeInt(data, position, keyCode);
                    data[position++] = dropCounter;
                    data[position++] = health;
                    data[position++] = energy;
                    // hintShown is set to match the flag byte written here, as loadRecord would
                    // set it on reading.
                    if (exitRequested) {
                        data[position++] = 1;
                        for (int i = 0; i < 64; ++i) {
                            data[position++] = board[i];
                        }
                        position = AppTHQpuqu.writeInt(data, position, keyCheck);
                        data[position++] = currentPlayer;
                        data[position++] = mode;
                        for (int i = 0; i < 2; ++i) {
                            data[position++] = ammoCounts[i];
                        }
                        position = AppTHQpuqu.writeInt(data, position, comboCount);
                        position = AppTHQpuqu.writeInt(data, position, bestScore);
                        data[position++] = counter;
                        data[position++] = maxTimer;
                        position = AppTHQpuqu.writeInt(data, position, pendingMask);
                        hintShown = true;
                    } else {
                        data[position++] = 0;
                        hintShown = false;
                    }
                }
                position = AppTHQpuqu.writeInt(data, position, earnedXp);
            }
            RecordStore store = RecordStore.openRecordStore(key, true);
            // In a store that never held records, the added record gets ID 1, which loadRecord
            // reads. Later saves overwrite record 1. Only the bytes up to position are stored.
            if (store.getNumRecords() == 0) {
                store.addRecord(AppTHQpuqu.data, 0, position);
            } else {
                store.setRecord(1, AppTHQpuqu.data, 0, position);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // saving is best effort; failures are ignored
        }
    }

    /**
     * Big-endian. The top byte needs no mask because its sign bits are shifted out. Example: bytes
     * 00 00 01 02 give 258.
     */
    final static int readInt(byte[] b, int pos) {
        return (b[pos] << 24) | ((b[pos+1] & 0xff) << 16) | ((b[pos+2] & 0xff) << 8) | (b[pos+3] & 0xff);
    }

    /**
     * The first byte's sign extension is shifted out by the 56-bit shift; the other bytes are
     * masked to 0..255.
     */
    final static long readLong(byte[] b, int pos) {
        return (((long)b[pos] << 56) | ((long)(b[pos+1] & 255) << 48) | ((long)(b[pos+2] & 255) << 40) | ((long)(b[pos+3] & 255) << 32) |
                ((long)(b[pos+4] & 255) << 24) | ((long)(b[pos+5] & 255) << 16) | ((long)(b[pos+6] & 255) << 8) | (b[pos+7] & 255));
    }

    /**
     * Keeps the sign of the high byte: FF FE gives -2.
     */
    private static short readShort(byte[] b, int pos) {
        return (short)((b[pos] << 8) | (b[pos+1] & 0xff));
    }

    /**
     * Big-endian counterpart of readInt; returns pos + 4. Example: 258 is written as 00 00 01 02.
     */
    final static int writeInt(byte[] b, int pos, int value) {
        b[pos++] = (byte)(value >> 24);
        b[pos++] = (byte)(value >> 16);
        b[pos++] = (byte)(value >> 8);
        b[pos++] = (byte)value;
        return pos;
    }

    /**
     * Big-endian counterpart of readLong; returns pos + 8.
     */
    final static int writeLong(byte[] b, int pos, long value) {
        b[pos++] = (byte)(value >> 56);
        b[pos++] = (byte)(value >> 48);
        b[pos++] = (byte)(value >> 40);
        b[pos++] = (byte)(value >> 32);
        b[pos++] = (byte)(value >> 24);
        b[pos++] = (byte)(value >> 16);
        b[pos++] = (byte)(value >> 8);
        b[pos++] = (byte)value;
        return pos;
    }
    
    /**
     * Each dataTables[group] is a flat row-major table whose row width is tableColumns[group].
     * Example: width 3, row 2, col 1 reads index 7.
     */
    final static int tableLookup(int group, int row, int col) {
        return dataTables[group][tableColumns[group] * row + col];
    }
    
    // Fixed-point helpers with 12 fractional bits.
    final static int fromFixed(int fixed) {
        // The arithmetic shift rounds toward negative infinity: -1 (just below zero) gives -1, and
        // 6144 (1.5) gives 1.
        return fixed >> 12;
    }

    /**
     * Overflows for values outside about plus or minus 524287.
     */
    final static int intToFixed(int i) {
        return i << 12;
    }

    final static int fixedMul(int a, int b) {
        // The long product avoids overflow. Example: 6144 (1.5) times 8192 (2.0) gives 12288
        // (3.0).
        return (int)(((long)a * b) >> 12);
    }

    private static int fixedDiv(int a, int b) {
        // Throws ArithmeticException when b is 0. Example: 4096 (1.0) divided by 8192 (2.0) gives
        // 2048 (0.5).
        return (int)(((long)a << 12) / b);
    }

    private static int fixedSqrt(int fixed) {
        // Bit-by-bit integer square root of fixed << 12, which leaves the root in the same fixed
        // format. Example: 16384 (4.0) gives 8192 (2.0). A negative input returns 0.
        long remainder = ((long)fixed) << 12;
        long root = 0;
        // This is the highest power of four needed, since fixed << 12 stays below 2^43.
        long bit = 1L << 42;
        while (bit != 0) {
            long trial = root + bit;
            root >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                root += bit;
            }
            bit >>= 2;
        }
        return (int)root;
    }

    // Cubic polynomial approximation.
    private static int fixedSin(int angle) {
        // angle * 230389 overflows int once the magnitude of angle exceeds 9321, so inputs must
        // stay within that range. Example: 4096 gives 45.
        int cube = angle * (angle * angle >> 12) >> 12;
        return -((46068 * cube >> 12) - (angle * 230389 >> 12)) >> 12;
    }

    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    // Converts palette indices to ARGB; returns whether the image is rotated so that width and height swap.
    private static final boolean decodeImagePixels(int[] rgb, byte[] px, int width, int height, byte[] palette, byte[] trans, int flags) {
        int transCount = 0;
        if (trans != null) {
            // The first four bytes of trans hold, big-endian, how many palette entries have their
            // own alpha; those alpha bytes start at offset 8.
            transCount = (trans[0] & 0xFF) << 24 | (trans[1] & 0xFF) << 16 | (trans[2] & 0xFF) << 8 | trans[3] & 0xFF;
        }
        // Orientations 1 and 3 swap width and height. Pixels are copied in the same linear order
        // either way and only the loop bounds change, so rgb and px need width * height entries.
        boolean rotated = (flags & 3) == 1 || (flags & 3) == 3;
        int rowLength = rotated ? height : width;
        int rows = rotated ? width : height;
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < rowLength) {
                int index = px[row * rowLength + col] & 0xFF;
                // Entries without their own alpha are opaque, except index 0, which is fully
                // transparent.
                int alpha = index < transCount ? (trans[8 + index] & 0xFF) << 24 : (index == 0 ? 0 : -16777216);
                // The palette holds 3 bytes, red, green and blue, per index.
                rgb[row * rowLength + col] = alpha | (palette[index * 3] & 0xFF) << 16 | (palette[index * 3 + 1] & 0xFF) << 8 | palette[index * 3 + 2] & 0xFF;
                ++col;
            }
            ++row;
        }
        return rotated;
    }

    private static void changeLanguage(int index) {
        // With no language chosen yet, only the index is stored and saved; fonts and strings are
        // not reloaded.
        boolean noLanguageChosen = gameUrlKey == null;
        AppTHQpuqu.setLanguageIndex(index);
        AppTHQpuqu.saveRecord("puqula");
        if (!noLanguageChosen) {
            AppTHQpuqu.loadFontData();
            AppTHQpuqu.loadStringOffsets();
            int i = 0;
            // Clears all 614 cached strings so none from the previous language remain; the bound
            // must match the size of strings.
            while (i < 614) {
                strings[i] = null;
                ++i;
            }
            // The next load rebuilds its plan, so the texts come back in the new language.
            forceReload = true;
            System.gc();
        }
    }

    private static String languageNames(int language) {
        int i = AppTHQpuqu.findListIndex("en,de,es,fr,it", AppTHQpuqu.splitCsvField(languageCodes, language, ','));
        return AppTHQpuqu.splitCsvField("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", i, ',');
    }

    private static int findListIndex(String list, String value) {
        int length = AppTHQpuqu.countItems(list);
        int i = 0;
        while (i < length) {
            if (AppTHQpuqu.splitCsvField(list, i, ',').equals(value)) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    private static int countItems(String list) {
        int items = 0;
        int comma = -1;
        do {
            // A comma at index 0 is not counted; continue jumps to the loop test. Otherwise the
            // result is the number of commas plus one, so "en,de,es" gives 3 and an empty list
            // gives 1.
            if ((comma = list.indexOf(",", comma + 1)) == 0) continue;
            ++items;
        } while (comma != -1);
        return items;
    }

    private static void setLanguageIndex(int index) {
        // Wraps around so stepping past either end cycles: any negative index selects the last
        // language, and itemCount or more selects the first.
        if (index < 0) {
            index = itemCount - 1;
        }
        if (index >= itemCount) {
            index = 0;
        }
        languageIndex = index;
        gameUrlKey = AppTHQpuqu.splitCsvField(languageCodes, languageIndex, ',');
        readGameLinkProperties();
    }

    private static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    private static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    private static void fillRectangle(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    private static void drawHLine(Graphics g, int x1, int y, int x2) {
        g.drawLine(x1, y, x2, y);
    }

    private static void drawVLine(Graphics g, int x, int y1, int y2) {
        g.drawLine(x, y1, x, y2);
    }

    // Blends two RGB colours; weight is the share of c2 out of 256.
    private static int blendColor(int c, int c2, int weight) {
        // Red and blue are blended together under one mask and green separately, and the result
        // has no alpha. weight ranges from 0 to 256, where 256 gives c2. Example: black and white
        // at weight 128 give 0x7F7F7F.
        return (c & 0xFF00FF) + (((c2 & 0xFF00FF) - (c & 0xFF00FF)) * weight >> 8) & 0xFF00FF
                | (c & 65280) + (((c2 & 65280) - (c & 65280)) * weight >> 8) & 65280;
    }

    private static TextPager getLayer() {
        int entry = tableLookup(0, currentScreen, 2);
        // In table 0, column 2, a low byte of 1 marks a screen with a layer; bits 8 to 15 select
        // the layer.
        if ((entry & 0xFF) != 1) {
            return null;
        }
        return layers[entry >> 8 & 0xFF];
    }

    private static void initLayer() {
        TextPager layer;
        // getLayer must return a layer for the current screen, otherwise layer is null.
        menu = layer = AppTHQpuqu.getLayer();
        // Bits 16 to 23 select the text: 0 builds it with buildText, and any other value n uses
        // string n + 122.
        int textId = tableLookup(0, currentScreen, 2) >> 16 & 0xFF;
        layer.setText(textId == 0 ? instance.buildText() : AppTHQpuqu.getString(textId + 122));
    }

    private static void registerLayer(TextPager layer, int index, long bounds, int wrapWidth, int wrapHeight, int height) {
        layer.setup(bounds, wrapWidth, wrapHeight, 11);
        layers[index] = layer;
    }

    private static void drawText(Graphics screen, int x, int y, int width, int height, String str, int headerFont, int bodyFont, int anchor) {
        boolean hasUnderscore = AppTHQpuqu.containsUnderscore(str);
        int textHeight = AppTHQpuqu.layoutText(width, height, str, headerFont, bodyFont);
        int start = 0;
        int font = -1;
        short lineLength;
        int line = 0;
        // shortBuffer holds the line lengths just computed by layoutText; a negative entry ends
        // the list.
        while (line < 20 && (lineLength = shortBuffer[line]) >= 0) {
            // The value from fontLineHeight serves as the line height.
            int lineHeight = AppTHQpuqu.fontLineHeight(font = AppTHQpuqu.chooseFont(font, str, start, headerFont, bodyFont));
            if (line == 0) {
                // Flag 2 centres the block vertically within height. Flag 0x20 aligns the block's
                // last line to height, measured from 0 rather than from y. Example: with height
                // 100, text height 40 and line height 10, the first line is drawn at y + 35 when
                // centred and at 70 when bottom-aligned.
                if ((anchor & 2) != 0) {
                    y = y + (height >> 1) - (textHeight >> 1) + (lineHeight >> 1);
                } else if ((anchor & 0x20) != 0) {
                    y = height - textHeight + lineHeight;
                }
            }
            AppTHQpuqu.drawLine(screen, font, str, start, lineLength, -1, x, y, anchor, hasUnderscore, width);
            y += lineHeight;
            start += lineLength;
            ++line;
        }
    }

    // Splits the text into at most 20 lines, storing each line's length; returns the total height,
    // or maxHeight + 1 when it does not fit.
    private static int layoutText(int maxWidth, int maxHeight, String str, int headerFont, int bodyFont) {
        int usedHeight = 0;
        int start = 0;
        int line = 0;
        int font = -1;
        int length = str.length();
        // Stops after 20 lines, at the end of the text, or once the used height reaches maxHeight;
        // the last line may overrun maxHeight.
        while (line < 20 && start < length && usedHeight < maxHeight) {
            int lineHeight = AppTHQpuqu.fontLineHeight(font = AppTHQpuqu.chooseFont(font, str, start, headerFont, bodyFont));
            shortBuffer[line] = (short)AppTHQpuqu.measureLine(font, maxWidth, str, start);
            usedHeight += lineHeight;
            start += shortBuffer[line];
            ++line;
        }
        // Filling all 20 lines is reported as not fitting, even when the text ended exactly there.
        if (line >= 20) {
            return maxHeight + 1;
        }
        // Unused slots get -1 so drawText stops there; an empty string leaves all 20 slots at -1
        // and returns 0.
        while (line < 20) {
            shortBuffer[line] = -1;
            ++line;
        }
        return usedHeight;
    }

    private static byte[] data;
    private static int dataOffset;
    private static Image image;
    private static int offsetX;
    private static int offsetY;
    // clip rectangles, pushed in groups of six values
    private static int[] altColors = {1, 1, 1};
    private static boolean[] colorFlags = new boolean[3];
    private static int[] colorSlots = {-1, -1, -1};
    private static int defaultFont = 2;
    private static final int[] stringOffsets = new int[614];
    private static int loadedCount;
    private static int loadState;
    private static byte[][] chunks;
    private static int chunkCount;
    private static int resourceCount;
    private static long lastTime;
    private static int frameTime;
    private static int slotCount;
    // alignment tag in effect for the current line: 'l', 'c', 'i' or '\0'
    private static char alignMode;
    private static int maxLineWidth;
    private static int modeChoice;
    private static int toggleChoice;
    private static int slotChoice;
    private static int speedChoice;
    private static int[] optionValues;
    private static int optionCursor;
    private static byte maxCount;
    private static byte selectedItem;
    private static ScoreTable record;
    private static ScoreTable bonus;
    public static boolean ready;

    // Returns how many characters from start fit into maxWidth, preferring to break at
    // spaces and hyphens; a '|' forces a break.
    static final int measureLine(int font, int maxWidth, String s, int start) {
        int length;
        if ((length = s.length()) >= 1 && start < length) {
            int breakPos = -1;
            int forced = 0;
            int pos = start;
            int spacing = 0;
            // Alignment is looked up from two characters before start, so a tag ending exactly at
            // start still counts for this line.
            updateAlign(s, start - 2);
            // Lines under an {i} tag are indented 24 pixels, which leaves less room for text.
            int width = 'i' == alignMode ? 24 : 0;
            while (forced == 0 && width < maxWidth && pos < length) {
                width += spacing;
                char ch = s.charAt(pos);
                spacing = charSpacing(font, ch);
                if (ch == '{') {
                    pos++;
                    for (; ch != '}' && pos < length; pos++) {
                        if ((ch = s.charAt(pos)) == 't') {
                            // A {t} tag moves width to the next 24-pixel tab stop, even when
                            // already on one: 30 becomes 48, and 48 becomes 72.
                            width = (width / 24 + 1) * 24;
                        }
                    }
                    if (pos < length) {
                        width += spacing;
                        ch = s.charAt(pos);
                        spacing = charSpacing(font, ch);
                        width += charWidth(font, ch);
                    }
                } else {
                    width += charWidth(font, ch);
                }
                if (ch != ' ' && ch != '\t') {
                    // A hyphen is a break point only when it follows a visible character, not a
                    // space or a closing tag.
                    if (pos > 0 && ch == '-' && width < maxWidth) {
                        char prev;
                        if ((prev = s.charAt(pos - 1)) != ' ' && prev != '}') {
                            breakPos = pos;
                            if (width > maxLineWidth) {
                                maxLineWidth = width;
                            }
                        }
                        pos++;
                        continue;
                    }
                    if (ch == '_' && width < maxWidth) {
                        breakPos = pos;
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                        pos++;
                        // A soft hyphen takes no room unless the line breaks there, so its width
                        // and spacing are removed again. It stays a break point.
                        width -= charWidth(font, ch) + spacing;
                        continue;
                    }
                    if (ch == '|') {
                        forced = 1;
                        pos++;
                        continue;
                    }
                    // A character is taken only while the width stays under maxWidth. Otherwise
                    // pos stays on it and the loop ends, so the character starts the next line.
                    if (0 < width && width < maxWidth) {
                        pos++;
                    }
                    continue;
                }
                if (pos < length - 1) {
                    char next;
                    // A space before a digit is a break point only if the character before the
                    // space is not a digit. This keeps digit groups like "1 000" on one line.
                    if ((next = s.charAt(pos + 1)) >= '0' && next <= '9') {
                        char prev;
                        if (pos > 0 && ((prev = s.charAt(pos - 1)) < '0' || prev > '9')) {
                            breakPos = pos;
                            if (width > maxLineWidth) {
                                maxLineWidth = width;
                            }
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        breakPos = pos;
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                    }
                } else {
                    breakPos = pos;
                    if (width > maxLineWidth) {
                        maxLineWidth = width;
                    }
                }
                pos++;
            }
            // When the line stops on whitespace, the whitespace run is consumed into this line.
            // Otherwise the line backs up to just after the last break point.
            skip: {
                if (forced == 0 && pos < length) {
                    char ch;
                    if ((ch = s.charAt(pos)) == ' ' || ch == '\t') {
                        while (true) {
                            if (ch != ' ' && ch != '\t' || pos >= length) {
                                break skip;
                            }
                            pos++;
                            ch = pos < length ? s.charAt(pos) : ch;
                        }
                    }
                    if (breakPos > -1) {
                        pos = breakPos + 1;
                    }
                }
            }
            // maxLineWidth is never reset here. It is a running maximum across calls, and only
            // widths below maxWidth count.
            if (width < maxWidth && width > maxLineWidth) {
                maxLineWidth = width;
            }
            return pos - start;
        }
        return 0;
    }

    static final void drawLines(Graphics graphics, int x, int y, String s, int start, short[] lineLengths, int lineIndex,
            int offset, int count, int headerFont, int bodyFont, int anchor, boolean hyphenate) {
        int pos = start;
        // font is carried from line to line, so chooseFont can keep one font through a paragraph.
        int font = -1;
        for (int line = 0; line < count; line++) {
            short lineLength = lineLengths[offset + line];
            // Alignment is taken from the end of each line, so a tag anywhere up to there counts.
            updateAlign(s, pos + lineLength - 2);
            font = chooseFont(font, s, pos, headerFont, bodyFont);
            // With no clip group pushed, the width comes from the full 240x320 screen. Otherwise
            // it comes from the top six-value group.
            drawLine(graphics, font, s, pos, lineLength, -1, x, y, anchor, hyphenate,
                    rectWidth(clipStackTop < 6 ? packCoords(0, 0, 240, 320)
                            : packCoords(clipStack[clipStackTop - 6], clipStack[clipStackTop - 5], clipStack[clipStackTop - 2], clipStack[clipStackTop - 1])));
            y += lineHeight(font);
            pos += lineLength;
        }
    }

    // Picks the header font for paragraphs starting with {h}, the body font otherwise.
    static final int chooseFont(int font, String s, int pos, int headerFont, int bodyFont) {
        int length = s.length();
        // On the first line the paragraph start is unknown, so the scan goes back to the previous
        // '|' to check whether the paragraph opens with {h}.
        if (font < 0) {
            if (length - pos > 2) {
                char next = s.charAt(pos + 1);
                char afterNext = s.charAt(pos + 2);
                for (int i = pos; i >= 0; i--) {
                    char c;
                    if ((c = s.charAt(i)) == '{' && next == 'h' && afterNext == '}'
                            && (i == 0 || s.charAt(i - 1) == '|')) {
                        return headerFont;
                    }
                    if (c == '|') {
                        return bodyFont;
                    }
                    // next and afterNext slide back one character per step, so at each i they hold
                    // the two characters after it.
                    afterNext = next;
                    next = c;
                }
            }
            return bodyFont;
        }
        // Only a line starting a paragraph, at 0 or just after '|', can switch font.
        if (pos > 0 && s.charAt(pos - 1) != '|') {
            return font;
        }
        if (length - pos > 2 && s.charAt(pos) == '{' && s.charAt(pos + 1) == 'h' && s.charAt(pos + 2) == '}') {
            return headerFont;
        }
        return bodyFont;
    }

    // Finds the position of the tag {tag} between from and to, or -1.
    static final int findTag(String s, char tag, int from, int to) {
        // The whole three-character tag must end before to. After a miss, the search resumes three
        // characters later.
        for (int open = s.indexOf(123, from); open >= from && open < to - 2; open = s.indexOf(123, open + 3)) {
            if (s.charAt(open + 1) == tag && s.charAt(open + 2) == '}') {
                return open;
            }
        }
        return -1;
    }

    static final boolean containsUnderscore(String s) {
        if (s.indexOf(95) >= 0) {
            return true;
        }
        return false;
    }

    private static final void drawLine(Graphics graphics, int font, String s, int start, int length, int maxLength, int x, int y, int anchor,
            boolean hyphenate, int width) {
        int fullLength = length;
        if (maxLength >= 0) {
            length = maxLength;
        }
        char c;
        // Trailing spaces, tabs and '|' paragraph marks are never drawn.
        for (; length > 0 && ((c = s.charAt(start + length - 1)) == ' ' || c == '\t' || c == '|'); length--) {}
        if (hyphenate) {
            // soft hyphens vanish, except at the end of the line where they become '-'
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < length; i++) {
                char c1;
                if ((c1 = s.charAt(start + i)) == '_') {
                    // Soft hyphens are dropped, except as the last character, where one becomes
                    // '-'.
                    if (i == length - 1) {
                        buffer.append('-');
                    }
                } else {
                    buffer.append(c1);
                }
            }
            s = buffer.toString();
            start = 0;
            fullLength = length = s.length();
        }
        int end = start + length;
        int tag;
        if ((tag = findTag(s, 'r', start, end)) >= start) {
            // Drawing here stops just after the {r} tag. The remainder is handled at the end of
            // this method.
            end = tag + 3;
        }
        if (alignMode != '\0') {
            if (alignMode == 'c') {
                // Centered lines set HCENTER and clear LEFT and RIGHT.
                anchor = (anchor | 1) & ~0xc;
            } else {
                // The 'l' and 'i' modes force LEFT and clear HCENTER and RIGHT.
                anchor = (anchor | 4) & ~9;
                if (alignMode == 'i') {
                    int indentTag = s.indexOf("{i}", start);
                    // An indented line gets 24 pixels. The exception is a line with a new {i} tag
                    // after its start that is not directly preceded by another tag.
                    if (!(start < indentTag && indentTag < start + length && s.charAt(indentTag - 1) != '}')) {
                        x += 24;
                    }
                }
            }
        }
        if ((anchor & 1) != 0) {
            // Centering becomes a LEFT anchor shifted by half the spare width. The subtraction
            // binds before the shift, so width 240 with text 100 adds 70. fullLength is used, so a
            // maxLength cut does not move the centre.
            x += width - measureText(font, s, start, fullLength) >> 1;
            anchor = (anchor & ~1) | 4;
        } else if ((anchor & 8) != 0) {
            x += width;
        }
        int pos = start;
        // Tags are never drawn. Only the text between them is drawn, and x advances by each
        // segment's width.
        for (int open = s.indexOf(123, pos); open >= 0 && open < end; open = s.indexOf(123, pos)) {
            x += drawChars(font, graphics, s, pos, open - pos, x, y, anchor);
            // A '{' with no closing '}' before end ends the line at that point.
            if ((pos = s.indexOf(125, pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            // A {t} tag jumps x to the next multiple of 24.
            if (s.charAt(pos - 1) == 't') {
                x = (x / 24 + 1) * 24;
            }
            pos++;
        }
        drawChars(font, graphics, s, pos, end - pos, x, y, anchor);
        if (end < start + length) {
            // Text after an {r} tag is drawn by a recursive call with anchor RIGHT|TOP (24).
            // Because of that anchor, x is moved by the full width, so the rest of the line is
            // right-aligned.
            drawLine(graphics, font, s, end, length + start - end, maxLength, 0, y, 24, hyphenate, width);
        }
    }

    // Scans back to the paragraph start for an alignment tag.
    private static final void updateAlign(String s, int pos) {
        // A '|' marks the paragraph start. Reaching it, or the start of the string, means no
        // alignment. A negative pos gives no alignment too.
        for (int i = pos; i >= 0; i--) {
            char c;
            if ((c = s.charAt(i)) == '|') {
                alignMode = '\0';
                return;
            }
            char tag;
            if (c == '}' && i > 1 && s.charAt(i - 2) == '{'
                    && ((tag = s.charAt(i - 1)) == 'l' || tag == 'c' || tag == 'i')) {
                alignMode = tag;
                return;
            }
        }
        alignMode = '\0';
    }

    private static TextPager createMenuList() {
        TextPager entry;
        (entry = new TextPager(0)).fastScroll = true;
        return entry;
    }

    private String buildText() {
        switch (currentScreen) {
            case 9:
                return describeProgress();
            case 14:
                return buildMessage();
            case 15:
                return buildMessage();
            case 16:
                return buildMessage();
            case 19:
                return buildLabel();
            case 28:
                return getString(140);
            case 32:
                return buildLabel();
            case 33:
                {
                    formatTextBufferNumeric(null);
                    if (isDead(activeSlot)) {
                        formatTextBufferNumeric(null);
                        appendMessage(activeSlot);
                    } else {
                        formatTextBufferNumeric(getString(453 + slotCodes[activeSlot]));
                    }
                    return textBuffer.toString();
                }
            case 37:
                return buildLabel();
            case 38:
                {
                    formatTextBufferNumeric(getString(141));
                    replacePlaceholder(textBuffer, 0, Integer.toString(getStat(activeSlot, true)));
                    replacePlaceholder(textBuffer, 1, Integer.toString(getStat(activeSlot, false)));
                    return textBuffer.toString();
                }
            case 39:
                return getString(130);
            case 43:
                return describeProgress();
            case 75:
                return describeNewSpells();
            case 76:
                return buildLinkUrl();
            case 77:
                return buildLinkUrl();
            case 78:
                {
                    formatTextBufferNumeric(getString(611));
                    textBuffer.append("||");
                    textBuffer.append(getString(612));
                    return textBuffer.toString();
                }
            case 79:
                return buildLinkUrl();
            case 94:
                // Mode 0 uses string 123. Mode n > 0 uses 126 + n, so mode 1 uses 127.
                return getString(123 + (modeChoice > 0 ? modeChoice + 3 : modeChoice));
            case 100:
                {
                    int first = comboCount;
                    int second = bestScore;
                    // The bonus is added only when it is both available and applicable.
                    if (bonusAvailable() && bonusApplies()) {
                        first += record.firstBonus(bonus.firstIndex);
                        second += record.secondBonus(bonus.secondIndex);
                    }
                    String firstText = formatIntBuffer(first).toString();
                    String secondText = formatIntBuffer(second).toString();
                    formatTextBufferNumeric(getString(148));
                    replacePlaceholder(textBuffer, 0, firstText);
                    replacePlaceholder(textBuffer, 1, secondText);
                    if (learnedSkill >= 0) {
                        // The two '|' marks leave an empty paragraph before the rank line.
                        textBuffer.append('|').append('|');
                        formatTextBuffer(getString(150));
                        replacePlaceholder(fragmentBuffer, 0, getString(360 + learnedSkill));
                        textBuffer.append(fragmentBuffer.toString());
                    }
                    return textBuffer.toString();
                }
            case 102:
                if (hasRank()) {
                    formatTextBufferNumeric(getString(151));
                    replacePlaceholder(textBuffer, 0, getString(360 + record.rankAt(conditionIndex)));
                } else {
                    formatTextBufferNumeric(getString(149));
                    replacePlaceholder(textBuffer, 0, getString(273 + currentCategory()));
                }
                return textBuffer.toString();
            case 108:
                {
                    String version;
                    // MIDlet-Version is the standard descriptor attribute. When it is missing,
                    // fixed text is shown.
                    if ((version = instance.getAppProperty("MIDlet-Version")) == null) {
                        version = "Not available";
                    }
                    formatTextBufferNumeric(getString(147));
                    replacePlaceholder(textBuffer, 0, version);
                    replacePlaceholder(textBuffer, 1, getString(1));
                    return textBuffer.toString();
                }
            case 111:
                return buildLabel();
            case 119:
                return describeNewSpells();
            case 131:
                return getString(152);
            case 136:
                return getString(153);
            default:
                return null;
        }
    }

    private static int getOptionValue() {
        switch (currentScreen) {
            case 22:
                return difficulty;
            case 40:
                return AppTHQpuqu.cursorY;
            case 41:
                return AppTHQpuqu.cursorY;
            case 44:
                return AppTHQpuqu.cursorY;
            case 59:
                return modeChoice;
            case 60:
                return toggleChoice;
            case 61:
                return speedChoice;
            case 62:
                return slotIndex;
            case 63:
                return skillIndex;
            case 64:
                return conditionIndex;
            case 65:
                return AppTHQpuqu.cursorY;
            case 73:
                return modeChoice;
            case 92:
                return modeChoice;
            case 103:
                return cursorY;
            case 122:
                return slotChoice;
            case 125:
                return opponentIndex;
            default:
                return screenValues[currentScreen];
        }
    }

    private static void setListIndex(int value) {
        // The old value is read before the write, so optionsChanged runs only on a real change.
        int previous = getOptionValue();
        switch (currentScreen) {
            case 22:
                difficulty = value;
                break;
            case 40:
                cursorY = value;
                break;
            case 41:
                cursorY = value;
                break;
            case 44:
                cursorY = value;
                break;
            // Ids 59, 73 and 92 share modeChoice. Ids 40, 41, 44, 65 and 103 share cursorY.
            // Setting one of them changes them all.
            case 59:
                modeChoice = value;
                break;
            case 60:
                toggleChoice = value;
                break;
            case 61:
                speedChoice = value;
                break;
            case 62:
                slotIndex = value;
                break;
            case 63:
                skillIndex = value;
                break;
            case 64:
                conditionIndex = value;
                break;
            case 65:
                cursorY = value;
                break;
            case 73:
                modeChoice = value;
                break;
            case 92:
                modeChoice = value;
                break;
            case 103:
                cursorY = value;
                break;
            case 122:
                slotChoice = value;
                break;
            case 125:
                opponentIndex = value;
                break;
            default:
                storeOptionValue(value);
                break;
        }
        if (value != previous) {
            checkCollisions();
        }
    }

    private static int getStateLimit() {
        switch (currentScreen) {
            case 22:
                {
                    if (hasExtraDifficulty()) {
                        return 3;
                    }
                    return 2;
                }
            case 40:
                return 7;
            case 41:
                return 7;
            case 44:
                return 7;
            case 59:
                return modeCount();
            case 60:
                return 2;
            case 61:
                return 3;
            case 62:
                return maxCount;
            case 63:
                // The choice count is the number of set bits in the mask, and labels are mapped
                // through categoryAt.
                return countBits(record.categoryMask);
            case 64:
                return countBits(record.rankMask);
            case 65:
                return 7;
            case 73:
                return modeCount();
            case 92:
                return modeCount();
            case 103:
                return 7;
            case 122:
                return slotCount;
            case 125:
                return 13;
            default:
                return queuedOptionCount;
        }
    }

    private static int getOptionFlag(int index) {
        switch (currentScreen) {
            case 40:
                return levelCount();
            case 41:
                return levelCount();
            case 44:
                return levelCount();
            case 62:
                return 1;
            case 63:
                return 2;
            case 64:
                return 3;
            case 65:
                return levelCount();
            case 103:
                return levelCount();
            default:
                {
                    // An index past optionCount reads as -128, which never matches, so it gets
                    // style 0.
                    if ((queuedOptionCount <= index ? -128 : optionValues[index]) == 39) {
                        return 0x10000000 | channelVolumes[1];
                    }
                    return 0;
                }
        }
    }

    private static String getOptionLabel(int index) {
        switch (currentScreen) {
            case 22:
                {
                    int choice = index;
                    // Without the extra difficulty only two labels show, and index 1 maps to
                    // string 60, not 59. This skips the middle label.
                    if (!hasExtraDifficulty() && choice == 1) {
                        choice++;
                    }
                    return getString(choice + 58);
                }
            case 40:
                return levelLabel(index);
            case 41:
                return levelLabel(index);
            case 44:
                return levelLabel(index);
            case 59:
                return modeLabel(index);
            case 60:
                return getString(index == 0 ? 61 : 62);
            case 61:
                return getString(index + 71);
            case 62:
                return getLabel(index, true);
            case 63:
                return getString(273 + record.categoryAt(index));
            case 64:
                return getString(360 + record.rankAt(index));
            case 65:
                return levelLabel(index);
            case 73:
                return modeLabel(index);
            case 92:
                return modeLabel(index);
            case 103:
                return levelLabel(index);
            case 122:
                {
                    // All slot labels are rebuilt on every call, and only the requested one is
                    // returned.
                    String[] labels = new String[slotCount];
                    for (int i = 0; i < slotCount; i++) {
                        labels[i] = slotLabel(i);
                    }
                    return labels[index];
                }
            case 125:
                // Thirteen choices use strings 221 to 233.
                return getString(index + 221);
            default:
                return softkeyLabel(optionValues[index]);
        }
    }


        // slot 1: watchdog that fires when the loop stalls for more than 3 seconds
        private static final int THREAD_WATCHDOG = 1;
        // slot 2: loading
        private static final int THREAD_LOADER = 2;
        // slot 3: game loop
        private static final int THREAD_GAME = 3;
        protected static int barY;
        private static int progressY;
        protected static final Object[] resourceCache = new Object[15];
        private static int[] slotModes = {1, 1, 1};
        // per-frame flags, cleared at the end of every tick
        private static boolean[] clickFlags = new boolean[3];
        // requested track index per slot (-1 = none)
        private static int[] requestedTrack = {-1, -1, -1};
        private static int selectedOption = 2;
        private static int maxTracks = 3;
        private static String[] texts = new String[614];
        private static int[] values = new int[91];
        private static int dataPos;

        /**
         * Tick count for the serviceRepaints cadence. Even after it overflows, % 10 still hits 0
         * every 10 ticks.
         */
        private int loopTicks;

        // maximum number of worker threads
        private static final int MAX_THREADS = 4;
        private static Image[] splashImages;
        // time of the last watchdog check
        private static long lastWatchdogTime;
        private static byte[][] cacheData;

        public final void run() {
                int slot;
                // Each thread finds its role by the slot that holds it, and a thread absent from
                // the table returns at once. threads must have at least MAX_THREADS entries.
                synchronized (threads) {
                        Thread cur = Thread.currentThread();
                        slot = -1;
                        for (int i = 0; i < MAX_THREADS; i++) {
                                if (threads[i] == cur) {
                                        slot = i;
                                        break;
                                }
                        }
                        if (slot == -1) {
                                return;
                        }
                }
                try {
                        switch (slot) {
                        case THREAD_WATCHDOG: {
                                while (!isStopped (THREAD_WATCHDOG)) {
                                        long curTime = System.currentTimeMillis ();
                                        // lastWatchdogTime starts at 0, so the first pass never
                                        // fires. Checks run about every 200 ms, so a gap over
                                        // 3000 ms means this thread itself was not scheduled for
                                        // that long, and the game is paused.
                                        if (lastWatchdogTime != 0 && curTime - lastWatchdogTime > 3000) {
                                                pauseSafely ();
                                                lastWatchdogTime = 0;
                                        }
                                        lastWatchdogTime = curTime;
                                        try {
                                                Thread.sleep (200);
                                        } catch (Exception e) {}
                                }
                                break;
                        }
                        case THREAD_LOADER: {
                                try {
                                        Thread.sleep (500);
                                } catch (Exception e) {
                                }
                                startThread (THREAD_WATCHDOG);
                                loadFontData ();
                                loadOutfits ();

                                TextPager layer = createMenuList ();
                                registerLayer (layer, 0, 12103703181656234L, 10, 8, 11);

                                layer = createMenuList ();
                                registerLayer (layer, 1, 12103703181656234L, 10, 8, 11);

                                layer = createMenuList ();
                                registerLayer (layer, 2, 12666481335992404L, 0, 0, 11);

                                layer = createMenuList ();
                                registerLayer (layer, 3, 12103703181656234L, 0, 0, 11);

                                loadAudioTable ();
                                loadStringOffsets ();
                                // The remaining amount, 12000 minus the progress, is used directly
                                // as the sleep time in ms. For example, progress 9000 sleeps 3000
                                // ms and then rechecks. The loop ends once fewer than 100 remain.
                                int sleepMs = 12000 - getFrameProgress ();
                                while (sleepMs >= 100) {
                                        try {
                                                Thread.sleep (sleepMs);
                                        } catch (Exception e) {
                                        }
                                        sleepMs = 12000 - getFrameProgress ();
                                }
                                // The event is dispatched under lock so it cannot interleave with
                                // a game tick.
                                synchronized (lock) {
                                        dispatchEvent (0x53);
                                }
                                break;
                        }
                        case THREAD_GAME: {
                                // one tick every 50 ms: handle queued commands, then draw
                                while (!isStopped (THREAD_GAME)) {
                                        int tickStart = (int)Stopwatch.currentTime();
                                        synchronized (lock) {
                                                gameTickCount++;
                                                Stopwatch.updateClock();
                                                if (commandCount != 0) {
                                                        int i;
                                                        // ---- pass 1: drop commands superseded by later ones ----
                                                        for (i = commandCount - 1; i >= 0; i--) {
                                                                int target = (commandQueue [i] & 0xFC00000) >> 22;
                                                                // A field of 63 becomes -1, the same value kinds 5,
                                                                // 6 and 7 pass explicitly below.
                                                                if (target == 0x3F) {
                                                                        target = -1;
                                                                }
                                                                // The signed shift keeps bit 31, so kinds 8-15 come
                                                                // out negative and fall to default, the same as kind
                                                                // 0.
                                                                switch ((commandQueue [i] & 0xF0000000) >> 28) {
                                                                case 1:
                                                                        removeCommands (i, 1, target);
                                                                        break;
                                                                case 2:
                                                                        removeCommands (i, 2, target);
                                                                        break;
                                                                case 3:
                                                                        removeCommands (i, 3, target);
                                                                        break;
                                                                case 4:
                                                                        removeCommands (i, 1, target);
                                                                        removeCommands (i, 4, target);
                                                                        break;
                                                                case 5:
                                                                        removeCommands (i, 2, -1);
                                                                        removeCommands (i, 5, target);
                                                                        break;
                                                                case 6:
                                                                        removeCommands (i, 3, -1);
                                                                        removeCommands (i, 6, target);
                                                                        break;
                                                                case 7:
                                                                        removeCommands (i, -1, -1);
                                                                        break;
                                                                case 0:
                                                                default:
                                                                        break;
                                                                }
                                                        }
                                                        // ---- pass 2: process queued commands in order ----
                                                        i = commandCount;
                                                        for (int k = 0; k < i; k++) {
                                                                switch ((commandQueue [k] & 0xF0000000) >> 28) {
                                                                case 1:
                                                                        tryAssignUnit (commandQueue [k]);
                                                                        commandQueue [k] = 0;
                                                                        break;
                                                                // Kinds 2 and 3 stay queued while tryAssignUnit
                                                                // returns false and are retried on the next tick.
                                                                // Kind 1 is dropped after a single attempt, and
                                                                // kinds 4-6 after one release.
                                                                case 2:
                                                                        if (tryAssignUnit (commandQueue [k])) {
                                                                                commandQueue [k] = 0;
                                                                        }
                                                                        break;
                                                                case 3:
                                                                        if (tryAssignUnit (commandQueue [k])) {
                                                                                commandQueue [k] = 0;
                                                                        }
                                                                        break;
                                                                case 4:
                                                                        releaseUnit (commandQueue [k]);
                                                                        commandQueue [k] = 0;
                                                                        break;
                                                                case 5:
                                                                        releaseUnit (commandQueue [k]);
                                                                        commandQueue [k] = 0;
                                                                        break;
                                                                case 6:
                                                                        releaseUnit (commandQueue [k]);
                                                                        commandQueue [k] = 0;
                                                                        break;
                                                                case 7: // stop playback and clear the track requests
                                                                        int z1 = 0;
                                                                        while (z1 < 1) {
                                                                                if (activeSlots[0] != null && activeSlots[0].isPlaying ()) {
                                                                                        activeSlots[0].stop ();
                                                                                }
                                                                                z1++;
                                                                        }
                                                                        // Only slots 1 and 2 are cleared; requestedTrack[0]
                                                                        // keeps its value.
                                                                        requestedTrack [1] = -1;
                                                                        requestedTrack [2] = -1;
                                                                        commandQueue [k] = 0;
                                                                        break;
                                                                case 0:
                                                                default:
                                                                        break;
                                                                }
                                                        }
                                                        // ---- pass 3: compact the queue, removing zeroed entries ----
                                                        int oldCount = commandCount;
                                                        commandCount = 0;
                                                        int pos = 0;
                                                        while (pos < oldCount) {
                                                                if (commandQueue [pos] == 0) {
                                                                        // shift entries down to fill the gap
                                                                        int from = pos + 1;
                                                                        while (from < oldCount) {
                                                                                commandQueue [from - 1] = commandQueue [from];
                                                                                from++;
                                                                        }
                                                                        commandQueue [oldCount - 1] = 0;
                                                                        oldCount--;
                                                                        // Stepping back re-checks the index that just
                                                                        // received the shifted entry, so runs of zeros are
                                                                        // all removed.
                                                                        pos--;
                                                                } else {
                                                                        commandCount++;
                                                                }
                                                                pos++;
                                                        }
                                                }
                                                // poll the sound player once per tick
                                                for (int i = 0; i < 1; i++) {
                                                        SoundPlayer soundPlayer = activeSlots [0];
                                                        if (soundPlayer != null) {
                                                                soundPlayer.isPlaying ();
                                                        }
                                                }
                                                // clear the per-frame flags for the next tick
                                                for (int i = 0; i < 3; i++) {
                                                        clickFlags [i] = false;
                                                }
                                        }
                                        canvas.render ();
                                        // Starting with the first tick, every 10th tick flushes
                                        // pending repaints through serviceRepaints().
                                        if (loopTicks++ % 10 == 0) {
                                                canvas.serviceRepaints();
                                        }
                                        // cap at 20 ticks per second (50 ms per tick)
                                        do {
                                                Thread.yield();
                                        } while ((int)Stopwatch.currentTime() - tickStart < 50);
                                }
                                break;
                        }
                        default:
                                break;
                        }
                } catch (Exception e) {
                }
                // The slot is cleared only if it still holds this thread, so a replacement started
                // into the same slot is kept. Any exception above ends the thread silently and
                // reaches this point.
                synchronized (threads) {
                        if (!isStopped (slot)) {
                                clearThread (slot);
                        }
                }
        }

        /**
         * True once the slot has been cleared or handed to another thread; this is how the loops
         * in run() are told to stop.
         */
        private static boolean isStopped(int slot) {
                synchronized (threads) {
                        return threads [slot] != Thread.currentThread ();
                }
        }

        private static void clearThread(int slot) {
                synchronized (threads) {
                        threads [slot] = null;
                }
        }

        /**
         * New workers run at minimum priority. If the slot already held a thread, that thread
         * leaves its loop at its next isStopped check.
         */
        private static void startThread(int slot) {
                Thread thread = new Thread (instance);
                thread.setPriority (Thread.MIN_PRIORITY);
                synchronized (threads) {
                        // The slot is filled before start() so that run() in the new thread finds
                        // itself. Starting first could let it return as unknown.
                        threads [slot] = thread;
                }
                thread.start ();
        }

        protected void destroyApp(boolean unconditional) {
                synchronized(lock) {
                        clock.reset();
                        // Clearing the slot makes the game loop leave at its next isStopped check.
                        // Holding lock means this cannot happen mid-tick.
                        clearThread(THREAD_GAME);
                        if (currentScreen == 139) {
                                return;
                        }
                        queueReset();
                        return;
                }
        }

        protected void startApp() {
                synchronized(lock){
                        // runState becomes 2 on the first call, so the later startApp calls that
                        // MIDP makes when resuming from pause skip all setup.
                        if(runState != 0){
                                return;
                        }
                        runState = 2;
                        runState = 2;
                        initDisplay(this);
                        readResource("/db");
                        int pos = 3;
                        // The first 3 bytes of /db are skipped. Byte 3 is the table count, read as
                        // a signed byte, so a value above 127 gives a negative array size.
                        int tableCount = data[pos++];
                        dataTables = new int[tableCount][];
                        tableColumns = new int[tableCount];
                        for (int table = 0; table < tableCount; table++) {
                                // Each table starts with its column count, then one width byte per
                                // column, then the row count, then the packed values.
                                int columns = data[pos++];
                                // byte width of each column
                                byte[] widths = new byte[columns];
                                for (int column = 0; column < columns; column++) {
                                        widths [column] = data[pos++];
                                }

                                // Java evaluates operands left to right, so the first byte read is
                                // the high byte of this unsigned 16-bit row count; bytes 0x01 0x2C
                                // give 300 rows.
                                int rows = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                                // Values are stored row-major: row r, column c of table t sits at
                                // dataTables[t][r * columns + c].
                                int tableValues[] = new int[rows * columns];
                                int next = 0;
                                for (int row = 0; row < rows; row++) {
                                        for (int col = 0; col < columns; col++) {
                                                int value = 0;
                                                // big-endian value, first byte signed
                                                for (int byteIndex = 0; byteIndex < widths [col]; byteIndex++) {
                                                        // Only the first byte is sign-extended, so a 2-byte
                                                        // field FF 38 reads as -200 and a 1-byte field 80 as
                                                        // -128. A width of 0 yields 0, and for widths over 4
                                                        // only the last 4 bytes read survive.
                                                        value = value << 8 | (byteIndex <= 0 ? data[pos++] : data[pos++] & 0xff);
                                                }

                                                tableValues [next++] = value;
                                        }

                                }

                                dataTables[table] = tableValues;
                                tableColumns[table] = columns;
                        }

                        resume (true);
                        display.setCurrent (canvas);
                        // Images /splash1.png to /splash4.png go into splashImages[0] to splashImages[3].
                        splashImages = new Image[4];
                        for (int i = 0; i < 4; i++) {
                                splashImages [i] = loadImage ((new StringBuffer ()).append ("/splash").append (i + 1).append (".png").toString ());
                        }

                        // After this call, cacheData must hold at least 138 rows for the presets
                        // below. The highest row written is 137, and row 13 needs at least 8
                        // entries.
                        initResources();

                        // preset fields of the cache records
                        cacheData[1][0] = -128;
                        cacheData[1][1] = 1;
                        cacheData[1][4] = -128;
                        cacheData[1][5] = 16;
                        cacheData[2][0] = -128;
                        cacheData[2][2] = 1;
                        cacheData[2][3] = 40;
                        cacheData[2][4] = -128;
                        cacheData[2][5] = 32;
                        cacheData[3][0] = -128;
                        cacheData[3][2] = 1;
                        cacheData[3][3] = 40;
                        cacheData[3][4] = -128;
                        cacheData[3][5] = 32;
                        cacheData[4][0] = -128;
                        cacheData[4][1] = 1;
                        cacheData[4][4] = 112;
                        cacheData[5][0] = 40;
                        cacheData[8][0] = 1;
                        cacheData[9][0] = 1;
                        cacheData[13][7] = 24;
                        cacheData[14][0] = 1;
                        cacheData[14][1] = 4;
                        cacheData[15][0] = 1;
                        cacheData[15][1] = 4;
                        cacheData[16][0] = 1;
                        cacheData[16][1] = 4;
                        cacheData[17][0] = 1;
                        cacheData[19][0] = 1;
                        cacheData[19][1] = 4;
                        cacheData[22][0] = -124;
                        cacheData[24][0] = -124;
                        cacheData[24][5] = -128;
                        cacheData[24][6] = 1;
                        cacheData[26][1] = 1;
                        cacheData[28][0] = 1;
                        cacheData[30][0] = 1;
                        cacheData[32][0] = 1;
                        cacheData[32][1] = 4;
                        cacheData[33][0] = 1;
                        cacheData[37][0] = 1;
                        cacheData[37][1] = 4;
                        cacheData[38][0] = 1;
                        cacheData[39][0] = 1;
                        cacheData[40][0] = -128;
                        cacheData[40][2] = -128;
                        cacheData[41][2] = -96;
                        cacheData[42][0] = 40;
                        cacheData[43][0] = 1;
                        cacheData[44][2] = -64;
                        cacheData[50][0] = -128;
                        cacheData[50][1] = 2;
                        cacheData[50][3] = -12;
                        cacheData[50][4] = 1;
                        cacheData[50][5] = 64;
                        cacheData[51][0] = 40;
                        cacheData[54][0] = 40;
                        cacheData[57][1] = 1;
                        cacheData[59][0] = -128;
                        cacheData[59][1] = 1;
                        cacheData[60][0] = -128;
                        cacheData[60][1] = 1;
                        cacheData[61][0] = -128;
                        cacheData[61][1] = 1;
                        cacheData[62][1] = 1;
                        cacheData[62][2] = 8;
                        cacheData[63][0] = -128;
                        cacheData[63][1] = 1;
                        cacheData[63][2] = 32;
                        cacheData[64][0] = -128;
                        cacheData[64][1] = 1;
                        cacheData[64][2] = 48;
                        cacheData[65][0] = -128;
                        cacheData[65][2] = -128;
                        cacheData[66][0] = 40;
                        cacheData[67][0] = -128;
                        cacheData[67][1] = 1;
                        cacheData[70][0] = 40;
                        cacheData[73][0] = -128;
                        cacheData[73][1] = 1;
                        cacheData[75][1] = 1;
                        cacheData[76][1] = 1;
                        cacheData[77][1] = 2;
                        cacheData[78][0] = 1;
                        cacheData[78][1] = 1;
                        cacheData[79][1] = 32;
                        cacheData[80][1] = 64;
                        cacheData[80][2] = 2;
                        cacheData[81][0] = 1;
                        cacheData[81][1] = 64;
                        cacheData[81][2] = 2;
                        cacheData[82][1] = 64;
                        cacheData[82][2] = 2;
                        cacheData[83][0] = 1;
                        cacheData[83][1] = 64;
                        cacheData[83][2] = 2;
                        cacheData[84][1] = 64;
                        cacheData[84][2] = 2;
                        cacheData[85][1] = 64;
                        cacheData[85][2] = 2;
                        cacheData[86][1] = 64;
                        cacheData[86][2] = 2;
                        cacheData[87][1] = 64;
                        cacheData[87][2] = 2;
                        cacheData[88][1] = 64;
                        cacheData[89][1] = 64;
                        cacheData[89][2] = 2;
                        cacheData[90][1] = 64;
                        cacheData[91][0] = 1;
                        cacheData[91][1] = 1;
                        cacheData[91][3] = 1;
                        cacheData[92][0] = -128;
                        cacheData[92][1] = 1;
                        cacheData[94][1] = 1;
                        cacheData[95][0] = 40;
                        cacheData[96][0] = 40;
                        cacheData[100][0] = 1;
                        cacheData[102][0] = 1;
                        cacheData[103][2] = -96;
                        cacheData[104][0] = 40;
                        cacheData[108][1] = 1;
                        cacheData[111][0] = 1;
                        cacheData[111][1] = 4;
                        cacheData[112][0] = -128;
                        cacheData[112][1] = 64;
                        cacheData[113][1] = 64;
                        cacheData[114][1] = 64;
                        cacheData[115][0] = 1;
                        cacheData[116][1] = 64;
                        cacheData[117][1] = 64;
                        cacheData[119][1] = 1;
                        cacheData[120][0] = 40;
                        cacheData[122][0] = -128;
                        cacheData[122][1] = 1;
                        cacheData[125][0] = -128;
                        cacheData[125][1] = 1;
                        cacheData[131][1] = 1;
                        cacheData[132][0] = 1;
                        cacheData[133][0] = 40;
                        cacheData[135][0] = 40;
                        cacheData[136][1] = 1;
                        cacheData[137][0] = 40;
                        // The starting scene is entered only after the database, images and
                        // presets are in place.
                        switchScene(126, false);
                }
        }

        protected void pauseApp() {
                synchronized(lock) {
                        // Holding lock keeps a pause from splitting a game tick.
                        pause ();
                }
        }

        final static void sync() {
                synchronized(lock) {
                        // only waits until the current holder releases the lock
                }
        }

        /**
         * Same as pauseApp, but callable statically.
         */
        final static void suspend() {
                synchronized(lock) {
                        pause();
                }
        }

    protected static final Object[] objectSlots = new Object[15];


    private static boolean[] channelFlags = {true, true, true};

    private static int[] slotIds = {-1, -1, -1};

    private static String currentName;

    private static int[] stateValues = new int[91];

    private static int[] valueTable;

    private static int[] indexBuffer;

    private static int[] extraValues;


    private static int frameIndex;

    private static int frameShownAt;

    // 1 while running, 2 while paused.
    private static volatile int runState;

    private static int[] screenValues;


    private static int screenEnteredAt;

    private static int screenDeadline;

    private static boolean redrawPending;

    private static boolean redrawForced;

    private static boolean forcedRedraw;

    private static int itemIndex;

    private static boolean oneTimeCommandRun;

    private static boolean musicStarted;

    private static boolean screenDrawn;

    private static StringBuffer fragmentBuffer;

    private static Font largeFont;

    private static String[] infoLines;

    public static byte[] sharedData;

    private static boolean messageShowing;

    private static boolean detailsDrawn;


    /**
     * Draws one frame while holding lock, so a pause through pauseSafely never lands mid-frame.
     * Game logic advances only when not paused. The current screen is drawn only when a redraw was
     * requested, when the screen's table entry asks for every frame, or while paused. The pause
     * band, title box and status text are drawn on every call.
     */
    static final void render(Graphics g, int width, int height) {
        synchronized (lock) {
            if (!isPaused()) {
                clock.updateElapsed();
                // frameTime still holds the previous call's clock reading here; it is refreshed
                // below, after the clip is set. Event 61 is dispatched on every frame for which
                // screenDeadline <= frameTime.
                if ((screenDeadline <= frameTime)) {
                    dispatchEvent(61);
                }
                int screenCommands;
                // The low byte of the screen's first table word is dispatched on every unpaused
                // frame. The top byte is kept for the one-time dispatch below.
                dispatchCommand((screenCommands = tableLookup(0, currentScreen, 0))
                        & 255);
                // screenDrawn only becomes true at the end of the first full redraw. These
                // one-time steps therefore run on a later frame, never before anything has been
                // drawn.
                if (screenDrawn) {
                    if (!oneTimeCommandRun) {
                        oneTimeCommandRun = true;
                        dispatchCommand(screenCommands >>> 24);
                    }
                    if (!musicStarted) {
                        musicStarted = true;
                        int channel;
                        // Bits 8 to 15 of the second word pick a channel, and 255 means the channel
                        // is left as it is. For example, a word of 0x0305 selects channel 3.
                        if ((channel = tableLookup(0, currentScreen, 1) >> 8 & 255) != 255) {
                            setChannel(channel);
                        }
                    }
                }
                if (menu != null) {
                    menu.handleInput();
                    updateSelection();
                }
                // For each of these three pairs, bits set in the second field are removed from the
                // first, and the second is then zeroed. This runs only on unpaused frames, so
                // while paused these bits stay set.
                heldActionBits &= ~releasedActionBits;
                releasedActionBits = 0L;
                pressedKeyBits &= ~releasedKeyBits;
                releasedKeyBits = 0L;
                keysPressedNeg &= ~releasedNegKeyBits;
                releasedNegKeyBits = 0L;
            }
            setClipRect(g, 0, 0, width, height);
            frameTime = clock.getElapsed();
            // A nonzero low byte in the screen's second table word makes this screen redraw on
            // every frame.
            int everyFrame = (tableLookup(0, currentScreen, 1) & 255) != 0 ? 1 : 0;
            if ((redrawPending || everyFrame != 0 || isPaused())) {
                redrawPending = false;
                // A forced request moves into forcedRedraw for this frame only. needsRedraw reads
                // it during the switch, and it is cleared again after the switch.
                forcedRedraw = redrawForced;
                redrawForced = false;
                screenGraphics = g;
                // The size stack restarts on every redraw and first holds the full 240 by 320
                // screen. All drawing below uses this fixed size, not the width and height passed
                // in.
                clipStackTop = 0;
                frameOriginX = 0;
                frameOriginY = 0;
                clipStack[clipStackTop++] = 240;
                screenWidth = 240;
                clipStack[clipStackTop++] = 320;
                screenHeight = 320;
                if (isPaused()) {
                    screenGraphics.setColor(0);
                    fillRectangle(screenGraphics, 0, 0, 240, 320);
                }
                switch (currentScreen) {
                case 1:
                    openScreen(null, false, false, true, false);
                    drawStatus(getString(7), -1);
                    break;
                case 2:
                    openScreen(null, false, false, false, true);
                    break;
                case 3:
                    openScreen(null, true, false, false, false);
                    break;
                case 4:
                    openScreen(null, false, false, true, false);
                    if ((buyPromptVisible
                            && !isTransitionActive() && !messageShowing)) {
                        drawCardDetails(player);
                    }
                    break;
                case 5:
                    showDialog(null,
                            getString(isCountGoal() ? 69 : 68),
                            true, true, (byte) 1, false);
                    break;
                case 6:
                    drawProgress(getString(5), true, false, false);
                    break;
                case 7:
                    drawProgress(getString(4), true, false, false);
                    break;
                case 8:
                    showPopup(null, false, (byte) 0, true, 0, false);
                    break;
                case 9:
                    showDialog(null, null, true, true, (byte) 1, false);
                    break;
                case 10:
                    drawProgress(getString(5), false, true, false);
                    break;
                case 11:
                    drawProgress(getString(4), false, true, false);
                    break;
                case 12:
                    drawProgress(getString(4), false, false, false);
                    break;
                case 13: {
                    Graphics gr = screenGraphics;
                    setClipRect(gr, 0, 0, 240, 320);
                    gr.setColor(0x00FFFFFF);
                    fillRectangle(gr, 0, 0, 240, 320);
                    Font font;
                    // Line height is the default font's height plus 2. It shrinks if needed so
                    // that all items fit above the bottom line kept for soft-key labels, and
                    // itemCount 0 divides by 1 instead. For example, height 14 gives 16, and with
                    // 304 px and 5 items it stays min(16, 60) = 16.
                    int lineHeight = (font = Font.getFont(0, 0, 0))
                            .getHeight() + 2;
                    int listHeight = 320 - lineHeight;
                    lineHeight = minOf(lineHeight,
                            listHeight / (itemCount == 0 ? 1 : itemCount));
                    gr.setFont(font);
                    // Centres the list in the area above the labels. With the numbers above, rowY
                    // = 152 - 40 = 112.
                    int rowY = (listHeight >> 1) - (itemCount * lineHeight >> 1);
                    for (int j = 0; j < itemCount; j++) {
                        String langName = languageNames(j);
                        // The row at languageIndex is drawn inverted, as a dark bar with white
                        // text.
                        if (languageIndex == j) {
                            gr.setColor(0x00444444);
                            fillRectangle(gr, 0, rowY, 240, lineHeight);
                            gr.setColor(0x00FFFFFF);
                        } else {
                            gr.setColor(0x00444444);
                        }
                        gr.drawString(langName, 120, rowY + 1,
                                Graphics.HCENTER | Graphics.TOP);
                        rowY += lineHeight;
                    }
                    // Soft-key labels are left out while paused, because the pause band drawn
                    // later covers this area and shows its own label.
                    if (!isPaused()) {
                        gr.setColor(0x00444444);
                        // The label lists share one order with the code list "en,de,es,fr,it". An
                        // entry added to one must go in at the same position in all the others.
                        String selectLabel = splitCsvField(
                                "Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.",
                                findListIndex("en,de,es,fr,it", gameUrlKey), ',');
                        String exitLabel = splitCsvField(
                                "Exit,Been.,Salir,Quit.,Esci",
                                findListIndex("en,de,es,fr,it", gameUrlKey), ',');
                        gr.drawString(selectLabel, 2, 318,
                                Graphics.LEFT | Graphics.BOTTOM);
                        gr.drawString(exitLabel, 238, 318,
                                Graphics.RIGHT | Graphics.BOTTOM);
                    }
                }
                    break;
                case 14:
                    handleStateUpdate();
                    break;
                case 15:
                    handleStateUpdate();
                    break;
                case 16:
                    handleStateUpdate();
                    break;
                case 17:
                    showDialog(null, null, false, true, (byte) 0, true);
                    break;
                case 18:
                    drawMenu2(true, true);
                    break;
                case 19:
                    drawMenu2(false, true);
                    break;
                case 20:
                    showMessage(null, true);
                    canInteract();
                    break;
                case 21:
                    drawProgress(getString(4), true, false, true);
                    break;
                case 22:
                    openScreen(null, false, false, true, true);
                    if (!isTransitionActive() && !hasPending()) {
                        drawCardDetails(altPlayer);
                    }
                    break;
                case 23:
                    drawProgress(getString(4), false, false, false);
                    break;
                case 24:
                    openScreen(null, false, !isTransitionActive(), true, true);
                    break;
                case 25:
                    showTitle(null, false, true);
                    break;
                case 26:
                    showDialog(null, null, false, true, (byte) 0, true);
                    break;
                case 27:
                    showTitle(null, false, true);
                    break;
                case 28:
                    showDialog(null, null, false, true, (byte) 0, true);
                    break;
                case 29:
                    showTitle(null, false, true);
                    break;
                case 30:
                    showDialog(null, null, false, true, (byte) 0, true);
                    break;
                case 31:
                    drawMenu2(true, true);
                    break;
                case 32:
                    drawMenu2(false, true);
                    break;
                case 33:
                    // The popup offset is -80 when nodeCoord gives less than 160, and +80
                    // otherwise.
                    showPopup(null, false, (byte) 1, true,
                            80 * (nodeCoord(player.stage, false) < 160 ? -1 : 1),
                            true);
                    break;
                case 34:
                    drawProgress(getString(5), true, false, true);
                    break;
                case 35:
                    drawProgress(getString(5), true, false, true);
                    break;
                case 36:
                    drawMenu2(true, true);
                    break;
                case 37:
                    drawMenu2(false, true);
                    break;
                case 38:
                    showPopup(null, false, (byte) 1, true, 0, true);
                    break;
                case 39:
                    showPopup(null, false, (byte) 1, true, 0, true);
                    break;
                case 40:
                    showSmallHelp();
                    break;
                case 41:
                    instance.showSmallHelp();
                    break;
                case 42:
                    showDialog(null, null, false, true, (byte) 0, true);
                    break;
                case 43:
                    showDialog(null, null, false, true, (byte) 1, true);
                    break;
                case 44:
                    showItemList(null, getString(16), false, true);
                    break;
                case 45:
                    drawProgress(getString(5), true, false, true);
                    break;
                case 46:
                    drawProgress(getString(4), false, false, false);
                    break;
                case 47:
                    fillAt(0);
                    break;
                case 48:
                    drawProgress(getString(4), false, false, false);
                    break;
                case 49:
                    showMessage(null, false);
                    break;
                case 50:
                    openScreen(null, false, false, true, false);
                    break;
                case 51:
                    showDialog(null, getString(63), false, true, (byte) 0, false);
                    break;
                case 52:
                    drawProgress(null, false, false, false);
                    break;
                case 53:
                    drawProgress(getString(5), true, false, false);
                    break;
                case 54:
                    showDialog(null, getString(65), false, true, (byte) 0, false);
                    break;
                case 55:
                    drawProgress(getString(6), true, false, false);
                    break;
                case 56:
                    drawProgress(getString(4), false, false, false);
                    break;
                case 57:
                    drawPackedAt(15728960L, 0, 0);
                    fillAt(0);
                    screenGraphics.drawImage(advertisementImage, screenWidth / 2,
                            screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    restoreClip();
                    // detailsDrawn is true only while the second packed area and its fill are
                    // drawn. It is reset after the footer.
                    detailsDrawn = true;
                    drawPackedAt(1331455590410L, 0, 0);
                    fillAt(0);
                    restoreClip();
                    drawFooter();
                    detailsDrawn = false;
                    break;
                case 58:
                    drawProgress(getString(4), false, false, false);
                    break;
                case 59:
                    openScreen(null, false, false, false, true);
                    break;
                case 60:
                    openScreen(null, false, false, true, true);
                    break;
                case 61:
                    openScreen(null, false, false, true, true);
                    drawCardDetails(player);
                    break;
                case 62:
                    showItemList(null, getString(13), false, true);
                    break;
                case 63:
                    showItemList(null, getString(14), false, true);
                    break;
                case 64:
                    drawMenuItems();
                    break;
                case 65:
                    drawSplash();
                    break;
                case 66:
                    if (hasCurrentText()) {
                        drawScene(false);
                        drawFooter();
                        drawLabel(getCurrentText(), (byte) 1, true, 0);
                    }
                    break;
                case 67:
                    updateItems();
                    showMessage(getString(12), false);
                    if (canInteract()) {
                        drawItemGrid();
                    }
                    break;
                case 68:
                    drawProgress(getString(4), true, false, false);
                    break;
                case 69:
                    drawProgress(getString(4), true, false, false);
                    break;
                case 70:
                    showDialog(null, getString(67), false, true, (byte) 0, false);
                    break;
                case 71:
                    drawProgress(getString(5), true, false, false);
                    break;
                case 72:
                    drawProgress(getString(4), false, false, false);
                    break;
                case 73:
                    openScreen(null, false, false, true, false);
                    drawStatus(getString(8), -1);
                    break;
                case 74:
                    showTitle(null, false, false);
                    break;
                case 75:
                    showPopup(null, false, (byte) 1, false, 0, false);
                    break;
                case 76:
                    instance.drawSplash();
                    break;
                case 77:
                    drawSplash();
                    break;
                case 78:
                    instance.drawSplash();
                    break;
                case 79:
                    instance.drawSplash();
                    break;
                case 80:
                    drawScene(true);
                    drawBattle();
                    break;
                case 81:
                    drawScene(true);
                    drawBattle();
                    break;
                case 82:
                    drawScene(true);
                    drawBattle();
                    break;
                case 83:
                    drawScene(true);
                    drawBattle();
                    break;
                case 84:
                    drawScene(true);
                    drawBattle();
                    break;
                case 85:
                    drawScene(true);
                    drawBattle();
                    break;
                case 86:
                    drawScene(true);
                    drawBattle();
                    break;
                case 87:
                    drawScene(true);
                    drawBattle();
                    break;
                case 88:
                    drawScene(true);
                    drawBattle();
                    break;
                case 89:
                    drawScene(true);
                    drawBattle();
                    break;
                case 90:
                    drawScene(true);
                    drawBattle();
                    break;
                case 91:
                    drawScene(false);
                    break;
                case 92:
                    openScreen(null, true, false, false, false);
                    break;
                case 93:
                    openScreen(null, true, false, false, false);
                    break;
                case 94:
                    showPopup(null, true, (byte) 1, false, 0, false);
                    break;
                case 95:
                    showDialog(null, getString(64), true, true, (byte) 0, false);
                    break;
                case 96:
                    showDialog(null, getString(66), true, true, (byte) 0, false);
                    break;
                case 97:
                    drawProgress(getString(5), false, true, false);
                    break;
                case 98:
                    drawScene(true);
                    break;
                case 99:
                    drawProgress(getString(5), true, true, false);
                    break;
                case 100:
                    showDialog(null, null, true, true, (byte) 1, false);
                    break;
                case 101:
                    showTitle(null, true, false);
                    break;
                case 102:
                    showDialog(null, null, true, true, (byte) 1, false);
                    break;
                case 103:
                    instance.drawSplash();
                    break;
                case 104:
                    showDialog(null, null, true, true, (byte) 0, false);
                    break;
                case 105:
                    drawProgress(getString(5), true, true, false);
                    break;
                case 106:
                    drawProgress(getString(4), false, true, false);
                    break;
                case 107:
                    openScreen(getString(105), false, false, true, false);
                    break;
                case 108:
                    if (needsRedraw()) {
                        showPopup(null, false, (byte) 1, false, 0, false);
                    }
                    break;
                case 109:
                    drawProgress(getString(4), true, false, false);
                    break;
                case 110:
                    drawMenu2(true, true);
                    break;
                case 111:
                    drawMenu2(false, true);
                    break;
                case 112:
                    drawScene(true);
                    updateTransition();
                    drawFooter();
                    if (hasPending()) {
                        drawDialog(true, false, false, false);
                    }
                    break;
                case 113:
                    showMessage(null, true);
                    break;
                case 114:
                    showMessage(null, true);
                    break;
                case 115:
                    showDialog(null, null, false, true, (byte) 1, true);
                    break;
                case 116:
                    showMessage(null, true);
                    break;
                case 117:
                    showMessage(null, true);
                    break;
                case 118:
                    showTitle(null, false, true);
                    break;
                case 119:
                    showPopup(null, false, (byte) 1, false, 0, true);
                    break;
                case 120:
                    showDialog(null, getString(64), false, true, (byte) 0, true);
                    break;
                case 121:
                    drawProgress(getString(5), true, false, false);
                    break;
                case 122:
                    openScreen(getString(116), false, false, true, false);
                    break;
                case 123:
                    drawProgress(getString(4), false, false, false);
                    break;
                case 124:
                    drawProgress(getString(4), false, false, false);
                    break;
                case 125:
                    showMessage(null, false);
                    if (canInteract()) {
                        // Horizontal offset of the first slot, slid while the transition runs.
                        int slotOffset = -opponentIndex * 88;
                        // During the last 300 ms the row slides by up to one full 88 px slot, and
                        // isArrowDirection(8) picks the direction. For example, 150 ms left gives
                        // 88 - 150 * 88 / 300 = 44 px.
                        if (remainingTime() <= 300) {
                            slotOffset += (isArrowDirection(8) ? -1 : 1)
                                    * (88 - remainingTime() * 88 / 300);
                        }
                        // Slots run from index 4 to 4 + getStateLimit() - 1. When
                        // player.hasMet(i) holds, k is the slot's position from 0 and the slot
                        // gets sprite 70 + k with its option label. Otherwise k is -1, and the
                        // slot gets sprite 85 with string 56.
                        for (int i = 4; i < 4 + getStateLimit(); i++) {
                            int k = player.hasMet(i) ? i - 4 : -1;
                            // Every drawPackedAt in this loop is closed by one restoreClip before
                            // the next slot starts. Keep them paired when adding drawing steps
                            // here or in screen 57.
                            drawPackedAt(21674011299020888L, slotOffset, 0);
                            drawFrame((byte) 2, true, -1);
                            drawPackedAt(26740595237191738L, 0, 0);
                            int spriteId = 85;
                            if (k != -1) {
                                spriteId = k + 70;
                                // Only a slot whose offset is exactly 0 is highlighted.
                                setHighlight(false, slotOffset == 0);
                            }
                            drawSprite(screenGraphics, spriteId, 0, 0);
                            restoreClip();
                            drawPackedAt(23644623897886734L, 0, 0);
                            drawText(8, k == -1 ? getString(56)
                                    : getOptionLabel(k), 3);
                            restoreClip();
                            restoreClip();
                            // The extra text box is drawn only for a slot where hasMet is false,
                            // and only when that slot sits at offset 0.
                            if (k == -1 && slotOffset == 0) {
                                drawPackedAt(16889340424093752L, 0, 0);
                                drawText(screenGraphics, 0, 0, screenWidth,
                                        screenHeight, getString(57), 8, 8, 17);
                                restoreClip();
                            }
                            slotOffset += 88;
                        }
                        drawPackedAt(21674007004053593L, 0, 0);
                        drawPanel(0, 0, screenWidth, screenHeight, (byte) 3);
                        restoreClip();
                        drawStatus(getString(46), -1);
                    }
                    break;
                case 127:
                    drawProgress(getString(4), false, false, false);
                    break;
                case 131:
                    showDialog(null, null, false, true, (byte) 0, true);
                    break;
                case 132:
                    showDialog(null, null, false, true, (byte) 0, true);
                    break;
                case 133:
                    showDialog(null, getString(70), false, true, (byte) 1, true);
                    break;
                case 134:
                    drawProgress(getString(5), true, false, true);
                    break;
                case 135:
                    showDialog(null, null, false, true, (byte) 0, true);
                    break;
                case 136:
                    showDialog(null, null, false, true, (byte) 0, true);
                    break;
                case 137:
                    showDialog(null, null, false, true, (byte) 0, true);
                    break;
                case 138:
                    drawProgress(getString(4), false, false, false);
                    break;
                case 139: {
                    // Steps through up to four full-screen images, one every 3 seconds.
                    int now = getFrameProgress();
                    // idx is the image to show. Once more than 3000 ms have passed since
                    // frameShownAt, it moves on by at most one step per frame, and it stops at
                    // index 3.
                    int idx = frameIndex;
                    if (((now - frameShownAt) > 3000) && (idx < 3)) {
                        idx++;
                    }
                    // Nothing is drawn when the image is unchanged and the frame is neither forced
                    // nor paused. The break leaves only the switch, so the test-page check and the
                    // pause band below still run.
                    if ((!needsRedraw()) && (idx == frameIndex)) {
                        break;
                    }
                    int color = 0x00FFFFFF;
                    setClipRect(screenGraphics, 0, 0, 240, 320);
                    screenGraphics.setColor(color);
                    fillRectangle(screenGraphics, 0, 0, 240, 320);
                    screenGraphics.drawImage(splashImages[idx], 120, 160,
                            Graphics.HCENTER | Graphics.VCENTER);
                    if (frameIndex != idx) {
                        frameIndex = idx;
                        frameShownAt = now;
                        // Once the next image is shown, the reference to the previous one is
                        // dropped. frameIndex must therefore never move back, or drawImage would
                        // be given null.
                        if (frameIndex > 0)
                            splashImages[frameIndex - 1] = null;
                    }
                }
                    break;
                case 140:
                    drawProgress(getString(4), false, false, false);
                    break;
                default:
                    break;
                }
                // Effects and popups go over whatever screen is showing: the map smoke checks for
                // the map itself, and the battle clears its effects and waits out its popups.
                EffectPool.flushGroup(0);
                drawPopups();
                // The whole screen is overwritten by a white test page while the clock is no more
                // than 2500 ms past testPageStart. The page shows whether dataBuffer is set, and a
                // forced redraw keeps it refreshed; after that, testPageStart drops to 0. For
                // example, testPageStart 4000 keeps the page up until the clock passes 6500.
                if (testPageStart > 0) {
                    if (testPageStart >= clock.getElapsed() - 2500) {
                        screenGraphics.setColor(0x00FFFFFF);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        screenGraphics.setColor(0);
                        screenGraphics.drawString("TST " + (dataBuffer != null),
                                120, 160, Graphics.HCENTER | Graphics.TOP);
                        requestRedraw(true);
                    } else {
                        testPageStart = 0;
                    }
                }
                // screenGraphics is set only inside this block. Drawing after it must use g.
                screenGraphics = null;
                forcedRedraw = false;
                // From here on, the one-time dispatch and channel steps at the top of the method
                // may run.
                screenDrawn = true;
            }
            handlePending();
            if (isPaused()) {
                // bandHeight is always 106, so the band covers y 214 to 320, including both
                // soft-key corners.
                int bandHeight = maxOf(44, 106);
                g.setColor(0);
                fillRectangle(g, 0, 320 - bandHeight, 240, bandHeight);
                g.setColor(0x00CCCCCC);
                drawLine(g, 1, 320 - bandHeight + 2, 238, 320 - bandHeight + 2);
                g.setFont(Font.getFont(0, 0, 0));
                g.drawString(
                        splitCsvField(
                                "Paused,Pausiert,En pausa,Pause,In pausa",
                                findListIndex("en,de,es,fr,it", gameUrlKey),
                                ','), 120, 320 - bandHeight + 6,
                        Graphics.HCENTER | Graphics.TOP);
                g.drawString(
                        splitCsvField(
                                "Resume,Weiter,Seguir,Retour,Riprendi",
                                findListIndex("en,de,es,fr,it", gameUrlKey),
                                ','), 2, 318,
                        Graphics.LEFT | Graphics.BOTTOM);
            }
            // A non-null title covers the whole area with a grey box and hides everything drawn
            // before it. Only drawStatusText is drawn over it.
            if (title != null) {
                g.setColor(0x666666);
                fillRectangle(g, 0, 0, width, height);
                drawText(g, 0, 0, width, height, title, fontIndex, fontIndex,
                        Graphics.LEFT | Graphics.VCENTER);
            }
            drawStatusText(g, width, height);
        }
    }

    private static boolean isPaused() {
        if (runState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Acts only when runState is 2, but the heldActionBits reset and the key-state clear happen on
     * every call. The forced redraw removes the pause band, and canvas.render() shows the change at
     * once.
     */
    private static void resume(boolean z) {
        heldActionBits = 0L;
        clearKeyState();
        if (runState == 2) {
            runState = 1;
            clock.start();
            setChannel(3);
            appPaused = false;
            // activeSlots has one entry, so the loop body runs once, for index 0.
            for (int i = 0; i < 1; i++) {
                if (activeSlots[0] != null) {
                    activeSlots[0].tryResume();
                }
            }
            requestRedraw(true);
            canvas.render();
        }
    }

    /**
     * Acts only when runState is 1. runState is set to 2 first; the forced redraw and
     * canvas.render() then bring up the pause band at once, even though game updates stop.
     */
    private static void pause() {
        if (runState == 1) {
            runState = 2;
            heldActionBits = 0L;
            clearKeyState();
            appPaused = true;
            for (int i = 0; i < 1; i++) {
                if (activeSlots[0] != null) {
                    activeSlots[0].updateState(true);
                }
            }
            requestRedraw(true);
            clock.pause();
            stopChannel(3);
            canvas.render();
        }
    }

    /**
     * Holding the render lock keeps pause from interleaving with a frame being drawn.
     */
    private static void pauseSafely() {
        synchronized (lock) {
            pause();
        }
    }

    static final int currentTime() {
        return clock.getElapsed();
    }

    /**
     * This is the time since screenEnteredAt, capped at screenDeadline - screenEnteredAt. For
     * example, with screenEnteredAt 1000 and screenDeadline 4000, a clock of 2500 gives 1500 and a
     * clock of 9000 gives 3000.
     */
    private static int getFrameProgress() {
        return minOf(clock.getElapsed() - screenEnteredAt, screenDeadline - screenEnteredAt);
    }

    /**
     * A value of -128 in buttonStates means no event. index must lie within buttonStates, and the
     * return value tells whether an event was dispatched.
     */
    private static boolean triggerEvent(int index) {
        int event;
        if ((event = buttonStates[index]) == -128) {
            return false;
        }
        dispatchEvent(event);
        return true;
    }

    /**
     * The value is stored per screen number, so screenValues needs an entry for every screen in
     * use. Storing it requests a non-forced redraw.
     */
    private static void storeOptionValue(int value) {
        screenValues[currentScreen] = value;
        requestRedraw(false);
    }

    /**
     * A forced request stays set until the next redraw takes it. A later non-forced call never
     * clears it.
     */
    static final void requestRedraw(boolean force) {
        redrawPending = true;
        redrawForced = redrawForced || force;
    }

    /**
     * This is true on a forced redraw frame or while paused. Screens use it to skip drawing
     * content that has not changed.
     */
    private static boolean needsRedraw() {
        if (!forcedRedraw && !isPaused()) {
            return false;
        }
        return true;
    }
    private static int[] indexContent;
    private static boolean isPaused;
    private static boolean isRunning;
    private static boolean dirty2;
    private static int[] buttonStates;
    private static int listSize;
    private static boolean switchingScene;
    private static int[] links;
    public static byte[] sharedBytes;

    private static final void switchScene(int screen, boolean viaBackLink) {
        // Screen 76 opens the stored request target and exits the application
        if (screen == 76) {
            try {
                instance.platformRequest(statusText);
                instance.destroyApp(true);
                instance.notifyDestroyed();
            } catch (Exception ignored) {
            }
            return;
        }
        if (screen == 77) {
            switchScene(52, false);
            return;
        }

        int prevScreen = currentScreen;
        if (!viaBackLink) {
            // Going back to a linked screen clears the chain of links on the way
            if (links[screen] != 0) {
                int runner = prevScreen;
                // Walks the back-link chain from the current screen, zeroing each link, until it
                // reaches the target or an unlinked screen. This drops the screens being skipped
                // over.
                while (runner != screen && runner != 0) {
                    int next = links[runner];
                    links[runner] = 0;
                    runner = next;
                }
            } else {
                // The first visit records where it came from, so a later return can unwind the
                // chain.
                links[screen] = prevScreen;
            }
        } else {
            links[prevScreen] = 0;
        }

        // Set for the whole transition and cleared only after the new screen is set up.
        switchingScene = true;
        int exitPack = tableLookup(0, currentScreen, 0);
        // The top byte of the table's first column runs only once per visit, guarded by
        // oneTimeCommandRun; bits 8–15 run on every exit.
        if (!oneTimeCommandRun) {
            AppTHQpuqu.dispatchCommand(exitPack >>> 24);
            AppTHQpuqu.oneTimeCommandRun = true;
        }

        AppTHQpuqu.dispatchCommand(exitPack >> 8 & 0xFF);

        // Common cleanup
        if (menu != null) {
            TextPager.clearText();
        }
        menu = null;
        listSize = 0;
        itemIndex = 0;
        AppTHQpuqu.clearQueue();
        keyPressTime = 0;
        keyReleaseTime = 0;
        currentScreen = screen;
        oneTimeCommandRun = false;
        screenDrawn = false;
        musicStarted = false;

        int entry = tableLookup(0, currentScreen, 0);
        AppTHQpuqu.dispatchCommand((entry >> 16) & 0xFF);

        entry = tableLookup(0, currentScreen, 2);
        int contentKind = entry & 0xFF;
        if (contentKind == 1) {
            AppTHQpuqu.initLayer();
        } else if (contentKind == 2) {
            listSize = AppTHQpuqu.getStateLimit();
            // If the stored value is at or past the limit, it is clamped to limit − 1. For
            // example, limit 5 and value 7 store 4.
            if ((itemIndex = AppTHQpuqu.getOptionValue()) >= listSize) {
                AppTHQpuqu.setListIndex(itemIndex = listSize - 1);
            }
        }

        AppTHQpuqu.applySlotFlags();
        clock.updateElapsed();
        screenEnteredAt = clock.getElapsed();
        // The upper 16 bits of column 1 set a deadline. For example, elapsed 1000 with interval
        // 250 gives 1250; zero means no deadline.
        if (AppTHQpuqu.checkCondition(findSlotState(61) & 0xFF)) {
            int timerVal = tableLookup(0, currentScreen, 1);
            int timerInterval = timerVal >>> 16;
            if (timerInterval > 0) {
                screenDeadline = screenEnteredAt + timerInterval;
            } else {
                screenDeadline = Integer.MAX_VALUE;
            }
        }

        switchingScene = false;
        AppTHQpuqu.requestRedraw(prevScreen != screen);
    }

    private static final boolean releaseSlot(int index) {
        // -128 marks a slot with no state; returns whether anything was released.
        if (buttonStates[index] != -128) {
            AppTHQpuqu.triggerEvent(index);
            AppTHQpuqu.clearKeyState();
            return true;
        }
        return false;
    }

    private static boolean handlePending() {
        if (pendingEvent != -1) {
            return dispatchEvent(pendingEvent);
        }
        return false;
    }

    private static boolean dispatchEvent(int msgCode) {
        int slotData;
        int screenBefore;
        // The pending code is consumed before checking, so an unhandled event is still dropped.
        pendingEvent = -1;

        if (menu != null && menu.getPageCommand() == msgCode) {
            menu.pageDown();
            AppTHQpuqu.updateSelection();
            return true;
        }

        screenBefore = currentScreen;
        if (!AppTHQpuqu.checkCondition((slotData = AppTHQpuqu.findSlotState(msgCode)) & 0xFF)) {
            return false;
        }

        AppTHQpuqu.dispatchCommand(slotData >> 8 & 0xFF);
        if (currentScreen == 78 && msgCode == 8) {
            AppTHQpuqu.runCommand(-4);
        }

        // Bits 16 and up run only if the bits 8–15 command left the screen unchanged.
        if (screenBefore == currentScreen) {
            return AppTHQpuqu.runCommand(slotData >> 16);
        }
        return false;
    }
	private static int resourceOffset;
	private static String appTitle;
	private static Image splashImage;
	private static int[] keyTable = new int[72];
	private static int keyValue;
	private static final int[] palette = new int[16];
	private static TrackDescriptor[] soundSlots = new TrackDescriptor[15];
	private static boolean soundReady;
	private static boolean soundBusy;
	private static int[] channelVolume = {1, 1, 1};
	private static boolean[] channelPlaying = new boolean[3];
	private static int[] channelTrack = {-1, -1, -1};
	private static int volumeLevel = 1;
	private static int maxVolume = 3;
	private static int dataLength;
	private static int[] intBuffer;
	private static boolean layoutPending;
	private static boolean layoutDone;
	private static boolean confirmed;
	private static byte[][] tileData;
	private static byte[][] spriteData;
	private static byte[][] frameData;
	private static byte[][] animData;
	private static int animIndex;
	private static boolean animLoaded;
	private static byte[] fileBuffer;
	private static long[] bufferPos;
	private static short[][] frameOffsets;
	private static byte[][] layerTiles;
	private static short[][] layerOffsets;
	private static byte[][] moduleData;
	private static byte[][] moduleFlags;
    private static long messageTime;
	private static long lastKeyTime;
	private static int canvasWidth;
	private static int canvasHeight;
	private static int lineHeight;
	private static int[][] rects;
	private static short[] charWidths;
	private static char lineBreak;
	private static int skillCursor;
	private static int optionIndex;
	private static int skillIndex;
	private static int conditionIndex;
	private static int opponentIndex;
	private static int animFrame;
	private static int pendingEvent;
	private static int[] stateStack;
	private static int[] valueStack;
	private static int listMode;
	private static int[] keyCodes;
	private static long[] keyTimes;
	private static int[][] scoreTable;
	private static int hintTimer;
	private static byte comboLevel;
	private static byte lastComboLevel;
	private static int clearedLines;
	private static boolean keepTurn;
	/**
	 * The board is 8x8 with cell = row * 8 + column, and the fall pass treats a cell reading 0 as
	 * empty.
	 */
	private static int fromSquare;
	private static int toSquare;
	private static int savedCursorSquare;
	private static int idleDelay;
	private static int moveTimer;
	private static int turnStartTime;
	private static byte playerCount;
	private static boolean chainActive;
	private static boolean boardReady;
	private static int matchCount;
	private static byte[] extraTurns;
	private static boolean skillUsed;
	private static int skillTimer;
	private static int skillFrame;
	private static boolean effectShown;
	private static boolean effectDone;
	private static byte dropPhase;
	private static int swapStartTime;
	/**
	 * One flag per board column. The block clear sets them, and they are reset after the fall
	 * pass.
	 */
	private static boolean[] dirtyColumns;
	private static byte[] matchedCells;
	private static byte matchedCount;
	private static boolean gamePaused;
	private static boolean viewingOpponent;
	private static boolean skillMenuOpen;
	private static boolean noMovesShown;
	private static int learnedSkill;
	private static boolean skipIntro;
	private static long boardHash;
	private static byte returnMode;
	private static int returnScreen;
	private static byte visitCount;
	private static byte restCount;
	private static byte lastEvent;
	private static boolean newUnitFlag;
	private static byte[] typeMap;
	// three bits per opponent kind
	private static long defeatCounts;
	private static byte previousOpponentKind;
	private static boolean battleStarted;
	private static boolean menuRequested;
	private static boolean keepConditions;
	private static boolean arrived;
	private static int lastMoveInputTime;
	private static int lastScrollTime;
	private static boolean backFocused;
	private static boolean menuShown;
	private static boolean quitRequested;
	private static int lastSelectTime;
	private static boolean fadeActive;
	private static boolean overlayVisible;
	private static int[] itemIds;
	private static int loadStage;
	private static boolean fromGame;

	/**
	 * Runs one numbered command. Numbers without a case, and cases 18, 27, 30, 75, 108-110, 144
	 * and 164, do nothing. Case 165 only clears encounterPending.
	 */
	private static final void dispatchCommand(int command)
	{
		switch (command)
		{
			case 1:
				// sound is switched on when no channel is enabled
				setSoundEnabled(!enabledFlags[1] && !enabledFlags[2] && !enabledFlags[0]);
				infoVisible = true;
				requestRedraw(false);
				return;

			case 2:
				if (findIndex(player.stage) >= 0)
				{
					activeSlot = findIndex(player.stage);
					advanceSlot(true);
				}
				return;

			case 3:
				instance.showScreen(screenMask(8), true);
				return;

			case 4:
				resetSelection();
				instance.resetScreen();
				return;

			case 5:
				adjustOption(true, false, 1);
				return;

			case 6:
				returnMode = 1;
				returnScreen = currentScreen;
				return;

			case 7:
				applyFlags(screenMask(10), 0, true);
				return;

			case 8:
				instance.showScreen(screenMask(10), true);
				return;

			case 9:
				keepConditions = true;
				return;

			case 10:
				for (int stat = 0; stat < 7; stat++)
				{
					extraBuf[stat] = player.stats[stat];
				}
				return;

			case 11:
				applyFlags(6, 4, false);
				return;

			case 12:
				changeLanguage(languageIndex);
				return;

			case 13:
			{
				int delta;
				if ((delta = dpadY(pressedDirection())) != 0)
				{
					setLanguageIndex(languageIndex + delta);
					clearKeyState();
					lastKeyTime = 0L;
					requestRedraw(true);
				}
				return;
			}

			case 14:
				if (hasPending())
				{
					// Only the head of the queue fires per command.
					addFlag(commandBytes[0]);
					lastEvent = commandBytes[0];
					if (countSetBits(eventMask) == 45)
					{
						active = false;
					}
					// Head events whose number is in this bit set stay queued as the next number
					// instead of being removed.
					if (isBitSet(6812730474497L, commandBytes[0]))
					{
						commandBytes[0]++;
					}
					else if (historyCount > 0)
					{
						// historyCount is lowered first, so the loop shifts the remaining entries
						// one place toward the front; the last old slot keeps its value.
						historyCount--;
						for (int index = 0; index < historyCount; index++)
						{
							commandBytes[index] = commandBytes[index + 1];
						}
					}
					if (hasPending())
					{
						resetTimer();
					}
					lastKeyTime = 0L;
					clearKeyState();
				}
				return;

			case 15:
				// Unlike command 14, every queued event fires in order and the queue is emptied in
				// one step.
				for (int index = 0; index < historyCount; index++)
				{
					addFlag(commandBytes[index]);
				}
				historyCount = 0;
				lastKeyTime = 0L;
				clearKeyState();
				return;

			case 16:
				switch (loadStage)
				{
					case 0:
						pendingEvent = 63;
						return;
					case 1:
						if (hasSavedGame())
						{
							pendingEvent = 64;
							return;
						}
						pendingEvent = 65;
						return;
					case 2:
						pendingEvent = 65;
						return;
					default:
						return;
				}

			case 17:
				mode = 3;
				return;

			case 18:
				return;

			case 19:
				if (getFrameProgress() >= 1100)
				{
					pendingEvent = 66;
				}
				return;

			case 20:
				applyFlags(screenMask(computeFlagMask(10, false)), 0, false);
				return;

			case 21:
				battleStarted = true;
				if (!locked && slotState[activeSlot] > 0
						&& getTypeAt(activeSlot) == getValueAt(activeSlot, slotState[activeSlot] - 1))
				{
					slotState[activeSlot]--;
				}
				lastKeyTime = 0L;
				clearKeyState();
				return;

			case 22:
				addUnit((byte) -1);
				return;

			case 23:
				addUnit(defaultCode);
				return;

			case 24:
				if (newUnitFlag)
				{
					advanceSlot(false);
					if (player.stage != getTypeAt(activeSlot))
					{
						activeSlot = -1;
					}
				}
				newUnitFlag = false;
				// Both positions snap to the stage, so no travel is in progress afterwards.
				AppTHQpuqu.markerTarget = markerPos = stagePosition(player.stage);
				layoutBoard();
				finishTravel(false);
				return;

			case 25:
				if ((destinationStage = getValueAt(activeSlot, 1)) != player.stage)
				{
					startTravelTo(destinationStage);
					arrived = false;
					return;
				}
				arrived = true;
				return;

			case 26:
				if (!arrived)
				{
					arrived = reachedTarget();
					requestRedraw(true);
				}
				return;

			case 27:
				return;

			case 28:
				triggerEvent((byte) 11, -1, -1);
				resetScroll();
				return;

			case 29:
				instance.showScreen(screenMask(filterMask), false);
				return;

			case 30:
				return;

			case 31:
				triggerEvent((byte) 15, -1, -1);
				showOverlay();
				return;

			case 32:
				setWaitingStatus();
				return;

			case 33:
				resetTimer();
				return;

			case 34:
				runSteps();
				resetTimer();
				return;

			case 35:
				resetTimer();
				return;

			case 36:
				runSteps();
				if (slotCodes[activeSlot] != 18)
				{
					advanceSlot(true);
				}
				resetTimer();
				return;

			case 37:
				resetTimer();
				EffectPool.resetPool();
				return;

			case 38:
			{
				// This is read before finishUnit and removeAt run, so it reflects the slot as
				// it stood. An activeSlot below 0 counts as not special.
				boolean wasSpecial = activeSlot >= 0 && slotCodes[activeSlot] == 17;
				runSteps();
				finishUnit(activeSlot);
				removeAt(activeSlot);
				if (wasSpecial)
				{
					EffectPool.trigger();
				}
				return;
			}

			case 39:
			{
				String cheats;
				// Cheats are on only when the property is present and equals "TRUE" after
				// trimming, matched case-sensitively.
				cheatsEnabled = (cheats = instance.getAppProperty("Enable-Cheats")) != null
						&& "TRUE".equals(cheats.trim());
				instance.getAppProperty("Demo-Mode");
				demoMode = true;
				demoMode = true;
				initMenus();
				String text = null;
				// Text from an existing menu list is taken before the list is recreated and is
				// then set on the new one.
				if (infoPager != null)
				{
					text = TextPager.getText();
				}
				registerLayer(infoPager = createMenuList(), 1, menuWidth(), 10, 8, 11);
				if (text != null)
				{
					infoPager.setText(text);
				}
				if (pendingRecord() != null)
				{
					applyPendingRecord();
				}
				labelTable = new String[7];
				itemIds = new int[7];
				rowSlideOffsets = new int[7];
				record = new ScoreTable(new int[32], new int[32]);
				EffectPool.reset();
				cloudStates = new int[3];
				for (int cloud = 0; cloud < 3; cloud++)
				{
					// The three clouds start at 0, 160 and 320, each plus random(30).
					resetCloud(cloud, (cloud * 240 << 1) / 3 + randomBelow(30));
				}
				resetSelection();
				historyCount = 0;
				initGame();
				return;
			}

			case 40:
				if (channelTrack[1] != 0)
				{
					scheduleAction(0, 100, 1000);
				}
				return;

			case 41:
				startTransition(1000);
				return;

			case 42:
				startTransition(0);
				return;

			case 43:
				resetList();
				return;

			case 44:
				resetList();
				return;

			case 45:
				if (getFrameProgress() > 3000)
				{
					pendingEvent = 66;
				}
				return;

			case 46:
				hideOverlay();
				return;

			case 47:
				hideOverlay();
				overlayVisible = false;
				return;

			case 48:
				showOverlay();
				return;

			case 49:
				hideOverlay();
				showOverlay();
				return;

			case 50:
				hideOverlay();
				showOverlay();
				overlayVisible = false;
				return;

			case 51:
				applyFlags(32, 0, true);
				return;

			case 52:
				quitRequested = true;
				return;

			case 53:
			{
				locked = false;
				byte kind;
				if ((kind = (byte) getValue(activeSlot)) != -1 && opponent.kind != kind)
				{
					previousOpponentKind = opponent.kind;
					showCreatureInfo(kind, player.experienceLevel, false);
				}
				return;
			}

			case 54:
				if (!hintShown)
				{
					mode = 0;
				}
				return;

			case 55:
				if (!setWaitingStatus())
				{
					if (isMenuIndexChanged(cursorY))
					{
						setMenuState(getOptionFlag(0), cursorY);
					}
					refreshMenu();
				}
				return;

			case 56:
			{
				int dx;
				if ((dx = dpadX(readInput(false, false, false, canUpgrade(), canAfford()))) != 0)
				{
					adjustOption(dx > 0, true, 1);
					animateArrow(0, false);
					lastKeyTime = 0L;
					clearKeyState();
				}
				return;
			}

			case 57:
				player.updateMoves();
				return;

			case 58:
				selectedItem = -2;
				return;

			case 59:
				lastKeyTime = 0L;
				clearKeyState();
				return;

			case 60:
				returnMode = 0;
				returnScreen = currentScreen;
				return;

			case 61:
				applyFlags(filterMask, 16, false);
				return;

			case 62:
				applyFlags(filterMask, 1, false);
				return;

			case 63:
				if (requestFlags(0x42 | filterMask))
				{
					loadStage = 0;
					pendingEvent = 66;
				}
				return;

			case 64:
				resetList();
				return;

			case 65:
				resetAll();
				return;

			case 66:
				applyFlags(1926, 8, false);
				return;

			case 67:
				applyFlags(1926, 0, false);
				return;

			case 68:
				instance.showScreen(1926, true);
				return;

			case 69:
				instance.showScreen(filterMask, false);
				return;

			case 70:
				backFocused = false;
				updateSelection();
				updateTimer();
				return;

			case 71:
			{
				int keys;
				int dx = dpadX(keys = readInput(false, true, true, true, true));
				int dy = dpadY(keys);
				boolean confirm = canPage(true) || canPage(false);
				// Down from the back button lands on the top row and up lands on the bottom row,
				// keeping the column. A sideways press with confirm calls refreshMenu instead.
				if (backFocused)
				{
					if (dy != 0)
					{
						backFocused = false;
						animateArrow(0, false);
						lastKeyTime = 0L;
						clearKeyState();
						if (dy > 0 && columnIndex >= 4)
						{
							columnIndex -= 4;
							return;
						}
						if (dy < 0 && columnIndex < 4)
						{
							columnIndex += 4;
							return;
						}
					}
					else if (dx != 0 && confirm)
					{
						refreshMenu();
						return;
					}
				}
				else if (clock.getElapsed() - lastSelectTime > 200)
				{
					int previous = columnIndex;
					// characters sit in two rows of four
					if ((columnIndex += dy * 4) < 0)
					{
						columnIndex += 4;
						if (confirm)
						{
							backFocused = true;
						}
					}
					else if (columnIndex >= 8)
					{
						columnIndex -= 4;
						if (confirm)
						{
							backFocused = true;
						}
					}
					// Horizontal moves stay inside the current row, 0 to 3 or 4 to 7.
					if (columnIndex < 4)
					{
						columnIndex = clampValue(columnIndex + dx, 0, 3);
					}
					else
					{
						columnIndex = clampValue(columnIndex + dx, 4, 7);
					}
					lastKeyTime = 0L;
					clearKeyState();
					if (columnIndex != previous)
					{
						animateArrow(keys, false);
						updateSelection();
						requestRedraw(true);
					}
				}
				return;
			}

			case 72:
				resetState();
				return;

			case 73:
			{
				player = new Creature();
				// Columns 0-3 and 4-7 share the same four looks; the row sets firstRow, and
				// strings 254 to 261 hold the eight names.
				byte look = (byte) (columnIndex % 4);
				String name = getString(254 + columnIndex);
				boolean firstRow = columnIndex < 4;
				player.initialize(name, look, firstRow, (byte) 1);
				player.updateMoves();
				resetState();
				eventMask = 0L;
				historyCount = 0;
				active = true;
				returnMode = -1;
				returnScreen = -1;
				visitCount = 0;
				restCount = 0;
				lastEvent = -1;
				buyPromptVisible = true;
				if (demoMode)
				{
					player.addMetKind(0);
				}
				return;
			}

			case 74:
				opponent = altPlayer;
				return;

			case 75:
				return;

			case 76:
				battleStarted = false;
				battleClock.start();
				gamePaused = false;
				exitRequested = false;
				noMovesShown = false;
				learnedSkill = -1;
				// Both arrays hold one entry without an opponent and two with one, and playerCount
				// follows.
				players = new Creature[hasOpponent() ? 2 : 1];
				playerTypes = new byte[hasOpponent() ? 2 : 1];
				players[0] = player;
				playerTypes[0] = playerType(0);
				playerCount = 1;
				// addCandidate reads these per-side colour masks as moveHistory.
				moveHistory = playerTypes;
				if (hasOpponent())
				{
					players[1] = opponent;
					playerTypes[1] = playerType(1);
					playerCount = 2;
				}
				// A resumed battle outside arena mode keeps its board and counters and only holds
				// the turn once through keepTurn.
				if (hintShown && !isPracticeMatch())
				{
					keepTurn = true;
				}
				else
				{
					board = new byte[64];
					turnCount = -1;
					turnStartTime = 0;
					currentPlayer = 0;
					fromSquare = -1;
					toSquare = -1;
					fillBoard();
					players[0].prepare();
					if (hasOpponent())
					{
						players[1].prepare();
					}
					if (opponent != null && opponent.isBoss())
					{
						// Boss battles allow at most one rest.
						restCount = (byte) minOf(restCount, 1);
					}
					if (!skipIntro && introEnabled())
					{
						triggerEvent((byte) 0, -1, -1);
					}
					skipIntro = false;
					if (isFirstBattle())
					{
						for (int stat = 0; stat < 4; stat++)
						{
							players[0].addStat(stat, 10);
						}
					}
					extraTurns[0] = 0;
					extraTurns[1] = 0;
					comboCount = 0;
					bestScore = 0;
					matchCount = 0;
					comboLevel = 0;
					lastComboLevel = 0;
					clearedLines = 0;
					keepTurn = false;
				}
				bonusFlag = false;
				boardReady = false;
				// Square 28 is row 3, column 4 of the 8x8 board.
				cursorSquare = 28;
				refreshTurn();
				setSelectionActive(true);
				hintTimer = 0;
				EffectPool.reset();
				moveTimer = 0;
				skillUsed = false;
				updatePanels(true);
				setState((byte) 31);
				return;

			case 77:
			{
				// Both stay 0 unless the speed comparison ran, so the second popup below appears
				// only after a comparison that was not a tie.
				byte firstAgility = 0;
				byte secondAgility = 0;
				if (!hintShown)
				{
					if (hasOpponent())
					{
						if (!isPracticeMatch() && !demoMode)
						{
							firstAgility = players[0].stats[5];
							secondAgility = players[1].stats[5];
							// the faster side starts, ties are random
							currentPlayer = (byte) (firstAgility > secondAgility ? 0 : firstAgility < secondAgility ? 1 : randomBelow(2));
						}
						else
						{
							currentPlayer = 0;
						}
					}
					else
					{
						currentPlayer = 0;
					}
				}
				if (isCountGoal())
				{
					formatTextBufferNumeric(getString(22));
					appendNumber(textBuffer, 0, goalTarget());
					addPopup(textBuffer.toString(), 2000, 9, 96, 96, false);
				}
				else
				{
					addPopup(getString(currentPlayer == 0 ? 20 : 21), 2000, 9, 96, 96, false);
				}
				if (!hintShown)
				{
					// The second popup sits one line of font 9 below the first one at y 96.
					int popupY = 96 + fontLineHeight(9);
					if (firstAgility != secondAgility)
					{
						addPopup(getString(23), 2000, 8, 96, popupY, false);
					}
				}
				return;
			}

			case 78:
				findMoves();
				return;

			case 79:
				swapStartTime = battleClock.getElapsed();
				setState((byte) 2);
				return;

			case 80:
			{
				int cell = 0;
				// Every cell starts its drop again, so cells still falling are not counted twice.
				fallingCount = 0;
				for (int row = 0; row <= 7; row++)
				{
					for (int col = 0; col <= 7; col++)
					{
						// Row 7 starts at 200 ms and each row above waits 50 ms more, up to 550
						// for row 0. The column term uses angles col * 180 / 8, from 0 to 157, and
						// random(100) staggers single pieces.
						initSquare(cell, 8, (7 - row) * 50 + 200 - sinScaled(col * 180 / 8, 200) + randomBelow(100));
						cell++;
					}
				}
				dropPhase = 0;
				int popupY = 96;
				// Screen 80 zeroes the first four current stats of both sides outside training and
				// marks the board ready. Other screens show strings 42 and 43 instead.
				if (currentScreen == 80)
				{
					if (!isManaGoal())
					{
						boolean twoPlayers = hasOpponent();
						for (int stat = 0; stat < 4; stat++)
						{
							players[0].currentStats[stat] = 0;
							if (twoPlayers)
							{
								players[1].currentStats[stat] = 0;
							}
						}
						updatePanels(true);
					}
					boardReady = true;
					if (!isModeTwoOrThree())
					{
						addPopup(getString(30), 2000, 9, 96, 96, false);
						popupY = 96 + fontLineHeight(9);
					}
					addPopup(getString(31), 2000, 8, 96, popupY, false);
					return;
				}
				addPopup(getString(42), 2000, 9, 96, 96, false);
				int secondY = 96 + fontLineHeight(9);
				addPopup(getString(43), 2000, 8, 96, secondY, false);
				return;
			}

			case 81:
			{
				boardReady = false;
				bonusFlag = false;
				matchCount = 0;
				aiPhase = 0;
				int side;
				if ((side = opponentIndex()) >= 0 && extraTurns[side] > 0)
				{
					formatTextBufferNumeric(getString(38));
					appendNumber(textBuffer, 0, extraTurns[side]);
					addPopup(textBuffer.toString(), 2000, 8, 96, 96, false);
				}
				updatePanels(false);
				return;
			}

			case 82:
				fillBoard();
				return;

			case 83:
				updateTurn();
				return;

			case 84:
				if (!isInGameState())
				{
					aiStep(true);
					updateTurn();
				}
				return;

			case 85:
				if (!isInGameState())
				{
					aiStep(false);
					updateTurn();
				}
				return;

			case 86:
				if (fromSquare != -1 && toSquare != -1)
				{
					byte piece = cellType(fromSquare);
					setSquare(fromSquare, cellType(toSquare));
					setSquare(toSquare, piece);
					setState((byte) 2);
					if (currentScreen == 89)
					{
						triggerEvent((byte) 17, -1, -1);
					}
				}
				return;

			case 87:
				// Each scan counts only the runs it marks.
				captureCount = 0;
				scanLines(true);
				scanLines(false);
				return;

			case 88:
				battleClock.updateElapsed();
				EffectPool.updateAll(battleClock.getElapsed());
				if (getFrameProgress() > 100)
				{
					pendingEvent = 66;
				}
				return;

			case 89:
				setSelectionActive(true);
				toSquare = -1;
				return;

			case 90:
				chainActive = true;
				setState((byte) 2);
				return;

			case 91:
			{
				if (chainActive)
				{
					triggerEvent((byte) 3, -1, -1);
				}
				matchedCount = 0;
				// resolveMatches scores as many runs as the last scan marked.
				resolveMatches(true);
				resolveMatches(false);
				// clear the 3x3 block around every match, cut at the board edges
				for (int index = 0; index < matchedCount; index++)
				{
					// Worked case: a match at cell 27 (row 3, column 3) gives width 3 and count 9,
					// starting at cell 18 and covering 18-20, 26-28 and 34-36. At cell 24 (row 3,
					// column 0) the width is 2 and the count 6, starting at 16: cells 16, 17, 24,
					// 25, 32, 33.
					byte center = matchedCells[index];
					int cell = center;
					int col = center & 7;
					int row = cell >> 3;
					int width = col > 0 && col < 7 ? 3 : 2;
					int count = width * (row > 0 && row < 7 ? 3 : 2);
					if (col > 0)
					{
						cell--;
					}
					if (row > 0)
					{
						cell -= 8;
					}
					for (int step = 0; step < count; step++)
					{
						explodeCell(cell);
						setSquare(cell, playClearEffect(cell, true, true));
						// After the last cell of a row the walk jumps to the first cell of the
						// next row, 8 minus (width - 1) ahead, so with width 3 it goes from 20 to
						// 26.
						if (step % width == width - 1)
						{
							cell += 8 - (width - 1);
						}
						else
						{
							cell++;
						}
					}
					// The match column and its two neighbours are marked so the fall pass below
					// compacts them. The min and max keep the marks inside columns 0 to 7.
					dirtyColumns[col] = true;
					dirtyColumns[maxOf(col - 1, 0)] = true;
					dirtyColumns[minOf(col + 1, 7)] = true;
				}
				if (isCountGoal() && clearedLines != 0)
				{
					// bits 0-7 are rows, bits 8-15 are columns
					int line = 16;
					while (--line >= 0)
					{
						if (isBitSet(clearedLines, line))
						{
							// Bit 3 clears row 3, cells 24 to 31. Bit 10 clears column 2, cells 2,
							// 10, ..., 58.
							if (line < 8)
							{
								for (int step = 0; step < 8; step++)
								{
									collectCell((line << 3) + step);
								}
								continue;
							}
							for (int step = 0; step < 8; step++)
							{
								collectCell(line - 8 + (step << 3));
							}
						}
					}
					clearedLines = 0;
				}
				// let the pieces fall and refill the gaps from the top
				for (int col = 0; col <= 7; col++)
				{
					if (dirtyColumns[col])
					{
						// Drops start after 300 ms when more than one match was counted, otherwise
						// after 400 ms. Each later piece in the column waits 50 ms more, so three
						// moving pieces start at 400, 450 and 500.
						int delay = matchCount > 1 ? 300 : 400;
						int cell = col + 56;
						byte gap = 0;
						for (int row = 7; row >= 0; row--)
						{
							// The scan runs bottom-up from cell col + 56, which is row 7. gap
							// counts the cells reading 0 seen so far, and each piece above them
							// moves down by gap rows, gap << 3 cells.
							if (cellType(cell) == 0)
							{
								gap++;
							}
							else if (gap > 0)
							{
								int target;
								// The source cell is not cleared here. The 8 - gap pieces end up
								// filling rows gap to 7, and rows 0 to gap - 1 are all refilled
								// below, so every cell of the column is rewritten.
								setSquare(target = cell + (gap << 3), cellType(cell));
								initSquare(target, gap, delay);
								delay += 50;
							}
							cell -= 8;
						}
						int row = gap;
						// Refill runs from row gap - 1 up to row 0, so the lowest new piece gets
						// the earliest delay. Each new piece falls gap rows.
						while (--row >= 0)
						{
							int target;
							setSquare(target = col + (row << 3), pickPiece());
							initSquare(target, gap, delay);
							delay += 50;
						}
					}
				}
				int col = 8;
				// The marks are cleared so the next pass starts with no columns pending.
				while (--col >= 0)
				{
					dirtyColumns[col] = false;
				}
				return;
			}

			case 92:
				chainActive = false;
				captureCount = 0;
				return;

			case 93:
			{
				// The two swapped squares are marked in boardHash, one bit per square.
				boardHash = withBit(boardHash = withBit(boardHash, fromSquare, true), toSquare, true);
				setSelectionActive(true);
				if (isManaGoal())
				{
					takeFromSlot(5, players[currentPlayer], 0);
				}
				else
				{
					players[currentPlayer].takeDamage(5, null);
					selectScene(currentPlayer);
				}
				String text = getString(32);
				// The popup sits at the cursor square in 24-pixel cells; square 28 gives x 96 and
				// y 72.
				addPopup(text, 2000, 8, (cursorSquare & 7) * 24, (cursorSquare >> 3) * 24, true);
				return;
			}

			case 94:
				updateTurn();
				if (bonusFlag || !hasPopups())
				{
					pendingEvent = 66;
				}
				return;

			case 95:
				idleDelay = 400;
				matchCount = 0;
				fromSquare = -1;
				toSquare = -1;
				bonusFlag = false;
				// turnCount starts at -1 in the battle setup, so the first pass only lifts it to 0
				// and the side picked by speed keeps the move. A skill use does not advance the
				// count, except that on turn 0 it still moves it to 1 so hand-overs can begin.
				if (!skillUsed)
				{
					turnCount++;
					triggerEvent((byte) 4, -1, -1);
				}
				else
				{
					skillUsed = false;
					effectDone = false;
					effectShown = false;
					if (turnCount == 0)
					{
						turnCount++;
					}
				}
				if (!isPracticeMatch())
				{
					// keepTurn, set when a resumed battle is restored, skips one hand-over and is
					// then cleared.
					if (turnCount > 0 && !keepTurn)
					{
						int other = (currentPlayer + 1) % 2;
						// While the other side's extraTurns count is above zero, the move stays
						// with the current side. That count drops by one and the remaining number
						// is shown.
						if (extraTurns[other] == 0)
						{
							// Side 0's cursor is saved when it hands over and put back when side 1
							// hands back, so it survives the other side's turn.
							if (currentPlayer == 0)
							{
								savedCursorSquare = cursorSquare;
							}
							else
							{
								cursorSquare = savedCursorSquare;
							}
							// With playerCount 1 the modulo keeps side 0 on the move.
							currentPlayer = (byte) (++currentPlayer % playerCount);
						}
						else
						{
							extraTurns[other]--;
							formatTextBufferNumeric(getString(38));
							appendNumber(textBuffer, 0, extraTurns[other]);
							addPopup(textBuffer.toString(), 2000, 8, 96, 96, false);
						}
					}
					else
					{
						keepTurn = false;
					}
					refreshTurn();
				}
				setState((byte) 31);
				turnStartTime = battleClock.getElapsed();
				lastCheckTick = battleClock.getElapsed() - 500;
				aiPhase = 0;
				updatePanels(false);
				return;

			case 96:
			{
				int defeats;
				// Counts rise only on story wins and stop at 3; a kind already at 3 is left as it
				// is.
				if (isModeZero() && isWon() && (defeats = fieldAt(opponent.kind)) < 3)
				{
					long kind = opponent.kind;
					long count = defeats + 1;
					// The three bits of this kind are cleared before the new count is ORed in. For
					// kind 5 these are bits 15 to 17, and a second defeat stores 2 << 15. Kinds
					// above 20 would need bits past 63.
					for (int bit = 0; bit < 3L; bit++)
					{
						defeatCounts = withBit(defeatCounts, kind * 3L + bit, false);
					}
					defeatCounts |= count << (int) (kind * 3L);
				}
				if (canLevelUp())
				{
					advanceLevel();
				}
				return;
			}

			case 97:
				lastComboLevel = comboLevel;
				return;

			case 98:
				fromGame = true;
				instance.showScreen(4, true);
				return;

			case 99:
				battleClock.updateElapsed();
				EffectPool.updateAll(battleClock.getElapsed());
				if (!setWaitingStatus() && hasOpponent())
				{
					if (!isHeroTurn())
					{
						aiStep(true);
						return;
					}
					if (clock.getElapsed() - lastScrollTime > 200)
					{
						int keys;
						int dy;
						if ((dy = dpadY(keys = readInput(false, true, true, true, true))) != 0)
						{
							int previous = skillCursor;
							int next = skillCursor + dy;
							Creature shown = viewingOpponent ? opponent : player;
							skillCursor = clampValue(next, 0, countSetBits(shown.skills) - 1);
							if (previous != skillCursor)
							{
								lastScrollTime = clock.getElapsed();
								setMenuState(4, 0);
								refreshInfo();
								lastKeyTime = 0L;
								clearKeyState();
							}
							return;
						}
						int dx = dpadX(keys);
						// Right switches to the opponent's list and left switches back to the
						// player's, but only when the list being switched to has skills.
						if ((!viewingOpponent && dx > 0 || viewingOpponent && dx < 0)
								&& (viewingOpponent && countSetBits(players[0].skills) > 0 || !viewingOpponent && countSetBits(players[1].skills) > 0))
						{
							viewingOpponent = !viewingOpponent;
							slideStartTime = clock.getElapsed();
							// The cursor is pulled back so it fits inside the newly shown list.
							skillCursor = minOf(skillCursor, countSetBits(players[viewingOpponent ? 1 : 0].skills) - 1);
							setMenuState(4, 0);
							refreshInfo();
						}
					}
				}
				return;

			case 100:
				if (!hasPending())
				{
					skillCursor = 0;
					skillMenuOpen = true;
					// The opponent's list opens when it is side 1's turn or side 0 has no skills.
					if (viewingOpponent = currentPlayer == 1 || countSetBits(players[0].skills) == 0)
					{
						skillCursor = 0;
					}
					if (lastEvent != 20)
					{
						menuToggleTime = slideStartTime = clock.getElapsed();
					}
				}
				setMenuState(4, 0);
				triggerEvent((byte) 5, -1, -1);
				return;

			case 101:
				closeSkillMenu();
				return;

			case 102:
			{
				int skill;
				if ((skill = players[currentPlayer].pickSkill(skillCursor)) >= 0)
				{
					bonusFlag = false;
					effectDone = false;
					effectShown = false;
					Creature target = opponentPlayer();
					boolean resisted = false;
					if (skill >= 0)
					{
						loadStatRow(skill);
						for (int stat = 0; stat < 4; stat++)
						{
							// Each of the four stats with a positive cost in which the target has
							// a resistance gives a 10% chance to resist. The first success ends the
							// roll.
							if (audioData[stat] > 0 && target.hasResistance(stat) && randomBelow(100) < 10)
							{
								resisted = true;
								break;
							}
						}
					}
					if (!resisted)
					{
						skillUsed = true;
						altMessage = currentPlayer == 0;
						skillTimer = 0;
						skillFrame = 0;
						// Skill names start at string 273.
						addPopup(getString(skill + 273), 3000, 9, 96, 96, false);
						int offset;
						// levelData holds six bytes per skill, and two effects start at bytes 0
						// and 3 of its row, so skill 2 uses offsets 12 and 15.
						playEffect(offset = skill * 6, levelData[offset + 3] == 20);
						playEffect(offset + 3, false);
						setState((byte) 0);
						EffectPool.start(skill);
					}
					else
					{
						addPopup(getString(29), 3000, 8, 96, 96, false);
					}
					loadStatRow(skill);
					// the skill is paid for even when it was resisted
					Creature user = players[currentPlayer];
					for (int stat = 0; stat < 4; stat++)
					{
						user.addStat(stat, -audioData[stat]);
					}
					selectScene(currentPlayer);
				}
				closeSkillMenu();
				return;
			}

			case 103:
				if (!hasPending())
				{
					exitRequested = true;
				}
				return;

			case 104:
				battleClock.pause();
				gamePaused = true;
				exitRequested = false;
				showOverlay();
				return;

			case 105:
				battleClock.start();
				gamePaused = false;
				exitRequested = false;
				hideOverlay();
				overlayVisible = false;
				lastKeyTime = 0L;
				clearKeyState();
				return;

			case 106:
			{
				// decide whether the side to move is out of moves
				boolean stuck = true;
				if (!isCountGoal())
				{
					boolean decided = false;
					if (isManaGoal())
					{
						// The training check starts result true for side 0 and false for side 1.
						// For side 0, any usable stat whose previous value is under 30 clears it;
						// for side 1, any usable stat at 30 or more sets it.
						int side = isWon() ? 0 : 1;
						Creature creature = players[side];
						boolean result = side == 0;
						for (int stat = 0; stat < 4; stat++)
						{
							if (!canReach(stat))
							{
								continue;
							}
							if (side == 0 && creature.shownStats[stat] < 30)
							{
								result = false;
								break;
							}
							if (side == 1 && creature.shownStats[stat] >= 30)
							{
								result = true;
								break;
							}
						}
						decided = result;
					}
					// Unless the training check decided, the side stays stuck only while the
					// checked player has shownHitPoints 0. That player is index 1 after a win and
					// index 0 otherwise.
					if (!decided && players[isWon() ? 1 : 0].shownHitPoints != 0)
					{
						stuck = false;
					}
				}
				// The message is shown once. The screen moves on only after it and every other
				// popup have gone, handing the move to the winner's index.
				boolean announce = stuck && !noMovesShown;
				if (announce)
				{
					noMovesShown = true;
					hintTimer = 0;
					int textId;
					if (isModeTwoOrThree())
					{
						textId = isWon() ? 37 : 41;
					}
					else
					{
						textId = isWon() ? 35 : 36;
					}
					addPopup(getString(textId), 4000, 9, 96, 144, false);
				}
				else if (noMovesShown && !hasPopups())
				{
					if (hasOpponent())
					{
						currentPlayer = (byte) (isWon() ? 0 : 1);
					}
					pendingEvent = 66;
				}
				updateTurn();
				return;
			}

			case 107:
				if (currentScreen != 95)
				{
					triggerEvent((byte) 7, -1, -1);
					fromSquare = -1;
					if (isWon())
					{
						if (isManaGoal())
						{
							int skill = selectedSkill();
							player.learnMove(skill, true);
							// The new move is also set as active only while fewer than six skill
							// bits are set.
							if (countSetBits(player.skills) < 6)
							{
								player.setSkill(skill, true);
							}
						}
						else if (isCountGoal())
						{
							player.setConditionMet(conditionIndex);
						}
						else if (isModeZero())
						{
							boolean questDone = false;
							for (int slot = 0; slot < unitCount; slot++)
							{
								if (slotCodes[slot] == 3 && slotState[slot] == 1)
								{
									questDone = true;
									break;
								}
							}
							int learned;
							if (questDone)
							{
								if (opponent.kind == 18)
								{
									byte kind = player.kind;
									byte condition = typeMap[kind];
									player.setCondition(condition);
									learned = condition;
								}
								else
								{
									learned = -1;
								}
							}
							else if (hasEnough(2))
							{
								learned = player.pickRandomCondition(players[1].experienceLevel);
							}
							else
							{
								learned = -1;
							}
							learnedSkill = learned;
							player.addMetKind(players[1].kind - 4);
							player.addXp(opponent.xp, true);
							player.addGold(opponent.gold, true);
						}
						else if (isPracticeMatch())
						{
							player.addXp(opponent.xp, true);
							player.addGold(opponent.gold, true);
						}
					}
				}
				else if (hasRests() && restCount > 0)
				{
					// On screen 95 a stored rest is used up instead.
					restCount--;
				}
				toSquare = -1;
				battleClock.reset();
				gamePaused = false;
				EffectPool.resetPool();
				finishPendingAction();
				updatePanels(true);
				return;

			case 108:
				return;

			case 109:
				return;

			case 110:
				return;

			case 111:
				skipIntro = true;
				startTransition(1000);
				return;

			case 112:
				if (hasRests())
				{
					restCount--;
				}
				return;

			case 113:
				resetScroll();
				return;

			case 114:
				setWaitingStatus();
				return;

			case 115:
				if (restCount == 1)
				{
					restCount++;
				}
				return;

			case 116:
				if (getFrameProgress() >= 1550)
				{
					pendingEvent = 66;
				}
				return;

			case 117:
				instance.resetScreen();
				return;

			case 118:
				restCount = 0;
				addUnit((byte) 0);
				resetTimer();
				return;

			case 119:
				resetSelection();
				return;

			case 120:
				incrementCursor();
				return;

			case 121:
				runSteps();
				forceFlag = false;
				return;

			case 122:
				pendingEvent = toggleChoice == 0 ? 75 : 77;
				return;

			case 123:
				if (markerPos == 0L)
				{
					resetSelection();
				}
				if (!setWaitingStatus())
				{
					Creature traveller = player;
					if (isMoving())
					{
						if (reachedTarget())
						{
							finishTravel(true);
							pendingEvent = 66;
							return;
						}
					}
					else
					{
						if (!pathEnded())
						{
							pathStep++;
							destinationStage = neighbourStage(player.stage, sequence[pathStep]);
							postTravelEvent((byte) 0);
							return;
						}
						if (isFirePressed() && clock.getElapsed() - lastMoveInputTime > 200)
						{
							// A select press within the first 200 ms of the state is swallowed.
							if (getFrameProgress() > 200)
							{
								lastMoveInputTime = clock.getElapsed();
								postTravelEvent((byte) 1);
								return;
							}
							lastKeyTime = 0L;
							clearKeyState();
							return;
						}
						if (menuRequested)
						{
							pendingEvent = 73;
							return;
						}
						if (restRequested())
						{
							postTravelEvent((byte) 2);
							return;
						}
						if (fieldAt(16L) > 0)
						{
							postTravelEvent((byte) 1);
							return;
						}
						int direction;
						// Direction input is ignored for 200 ms after the last accepted move
						// input.
						if (clock.getElapsed() - lastMoveInputTime <= 200)
						{
							direction = 0;
						}
						else
						{
							int keys;
							if ((keys = readInput(false, true, true, true, true)) != 0)
							{
								lastMoveInputTime = clock.getElapsed();
							}
							direction = keys;
						}
						if (direction != 0)
						{
							destinationStage = neighbourStage(traveller.stage, direction);
							faceToward(traveller.stage, destinationStage);
							// An unreachable or missing neighbour leaves destinationStage at -1 and
							// the traveller in place.
							if (destinationStage != -1 && traveller.isStageRevealed(destinationStage))
							{
								locked = false;
								postTravelEvent((byte) 0);
								return;
							}
							destinationStage = -1;
							return;
						}
						triggerEvent((byte) 8, -1, -1);
					}
				}
				return;

			case 124:
			{
				// Positions hold two signed 32-bit halves in one long. Each half of delta is
				// halved with truncation toward zero, and the low half is masked to 32 bits so a
				// negative value cannot set the upper bits. A delta of (10, -6) gives a step of
				// (5, -3).
				long delta = subtractPacked(stagePosition(destinationStage), markerPos);
				// half of the distance in both packed halves
				markerTarget = addPacked(markerPos, (long) ((int) (delta >> 32) / 2) << 32 | (int) delta / 2 & 0xffffffffL);
				computeMove();
				return;
			}

			case 125:
			{
				byte slot;
				if ((slot = findIndex(player.stage)) != -1)
				{
					activeSlot = slot;
				}
				return;
			}

			case 126:
				startTravelTo(destinationStage);
				return;

			case 127:
				markerTarget = stagePosition(destinationStage = player.stage);
				computeMove();
				return;

			case 128:
				placeCard(cursorCoord(false), false);
				layoutBoard();
				return;

			case 129:
			{
				locked = true;
				byte cell = findBonusEntry(cursorCoord(false), cursorCoord(true));
				byte kind;
				if ((kind = cardLinks[cell][2]) == -1)
				{
					// pick a met opponent kind between 4 and 15, starting at a random one
					byte found = -1;
					byte candidate = (byte) (4 + randomBelow(12));
					// There are thirteen tries over the twelve kinds 4 to 15, wrapping from 15
					// back to 4, so the starting kind is checked twice. If no kind has been met,
					// no battle starts and the cell keeps -1.
					for (int tries = 0; tries <= 12; tries++)
					{
						if (player.hasMet(candidate))
						{
							found = candidate;
							break;
						}
						if (++candidate > 15)
						{
							candidate = 4;
						}
					}
					if (found != -1)
					{
						previousOpponentKind = opponent.kind;
						// Storing the pick makes later visits to this cell face the same kind.
						cardLinks[cell][2] = found;
						showCreatureInfo(found, player.experienceLevel, false);
					}
				}
				else if (opponent.kind != kind)
				{
					// A battle starts only when the stored kind differs from the current opponent.
					previousOpponentKind = opponent.kind;
					showCreatureInfo(kind, player.experienceLevel, false);
				}
				menuRequested = false;
				return;
			}

			case 130:
				layoutBoard();
				return;

			case 131:
				instance.showScreen(4, true);
				return;

			case 132:
				fadeActive = false;
				return;

			case 133:
				menuRequested = true;
				return;

			case 134:
				menuRequested = false;
				showOverlay();
				return;

			case 135:
				hideOverlay();
				overlayVisible = false;
				instance.resetScreen();
				return;

			case 136:
				applyFlags(filterMask, 32, false);
				return;

			case 137:
				if (applyFlags(filterMask, 0, false))
				{
					initMenus();
				}
				return;

			case 138:
				confirmed = true;
				return;

			case 139:
				setListIndex(languageIndex);
				return;

			case 140:
			{
				boolean horizontal = currentScreen == 125;
				int size = getStateLimit();
				int current = getOptionValue();
				int next;
				if (horizontal)
				{
					next = moveCursor(current, size, false, dpadX(pressedDirection()));
				}
				else
				{
					next = moveCursor(current, size, false, dpadY(pressedDirection()));
				}
				if (current != next)
				{
					boolean backward;
					// With two entries every move is a wrap, so the direction goes by the new
					// index alone. Otherwise a step is backward when it lowers the index, and
					// wraps count by their visual direction: in a list of 5, 4 to 0 is forward and
					// 0 to 4 is backward.
					if (size == 2)
					{
						backward = next == 0;
					}
					else
					{
						backward = !(current <= next && (current != 0 || next != size - 1) || next == 0 && current == size - 1);
					}
					// Reaching either end of the list forces a redraw.
					if (next == 0 || next == size - 1)
					{
						requestRedraw(true);
					}
					boolean atDefault = !horizontal && getOptionValue() == defaultIndex();
					if (horizontal)
					{
						animateArrow(backward ? 8 : 2, atDefault);
					}
					else
					{
						animateArrow(backward ? 1 : 4, atDefault);
					}
					if (listMode == 0)
					{
						setListIndex(next);
						return;
					}
					storeOptionValue(next);
				}
				return;
			}

			case 141:
				loadStage = 2;
				applyFlags(1, 0, false);
				return;

			case 142:
				setSoundEnabled(true);
				return;

			case 143:
				setSoundEnabled(false);
				return;

			case 144:
				return;

			case 145:
				switch (speedChoice)
				{
					case 0:
						pendingEvent = 80;
						return;
					case 1:
						pendingEvent = 81;
						return;
					case 2:
						pendingEvent = 82;
						return;
					default:
						return;
				}

			case 146:
				setMenuState(1, slotIndex);
				return;

			case 147:
				setMenuState(2, skillIndex);
				return;

			case 148:
				setMenuState(3, conditionIndex);
				if (!keepConditions)
				{
					equippedConditionsMask = player.equippedConditions;
				}
				keepConditions = false;
				triggerEvent((byte) 12, -1, -1);
				return;

			case 149:
				if (isMenuIndexChanged(slotIndex))
				{
					setMenuState(1, slotIndex);
				}
				refreshMenu();
				return;

			case 150:
				if (isMenuIndexChanged(skillIndex))
				{
					setMenuState(2, skillIndex);
				}
				refreshMenu();
				return;

			case 151:
				if (!setWaitingStatus())
				{
					if (isMenuIndexChanged(conditionIndex))
					{
						setMenuState(3, conditionIndex);
					}
					refreshMenu();
				}
				return;

			case 152:
				removeAt(slotIndex);
				return;

			case 153:
				mode = 2;
				return;

			case 154:
			{
				int bit = player.pickCondition(conditionIndex);
				// toggle the selected condition
				player.equippedConditions = withBit(player.equippedConditions, bit, !isBitSet(player.equippedConditions, bit));
				refreshInfo();
				requestRedraw(true);
				return;
			}

			case 155:
				player.setSkill(player.pickLearnedIndex(skillIndex), !isCurrentCharacterReady());
				refreshInfo();
				requestRedraw(true);
				return;

			case 156:
			{
				for (int stat = 0; stat < 7; stat++)
				{
					player.stats[stat] = (byte) applyModifier((byte) 1, player.stats[stat], stat, player);
				}
				long ranks = 0L;
				for (int bit = 0; bit < 4; bit++)
				{
					// Rank bits 0 to 3 are rebuilt from applyModifier in mode 0; a result above 0
					// sets the bit.
					ranks = withBit(ranks, bit, applyModifier((byte) 0, Creature.bitOf(player.resistances, bit), bit, player) > 0);
				}
				player.resistances = (byte) ranks;
				return;
			}

			case 157:
				cachedImages = null;
				return;

			case 158:
			{
				int mask = filterMask;
				// Every met kind from 4 to 16 adds its mask to the filter.
				for (int kind = 4; kind <= 16; kind++)
				{
					if (player.hasMet(kind))
					{
						mask |= getLevelMask(kind);
					}
				}
				applyFlags(mask | 0x4000000, 0, false);
				return;
			}

			case 159:
				setWaitingStatus();
				return;

			case 160:
				mode = 1;
				menuShown = false;
				return;

			case 161:
				// Opponent kinds start at 4, and the level is held within the bounds for
				// this opponent.
				showCreatureInfo((byte) (4 + opponentIndex),
						(byte) clampValue(player.experienceLevel, lookupFlagged(opponentIndex, false), lookupFlagged(opponentIndex, true)),
						false);
				return;

			case 162:
				applyFlags(computeFlagMask(18, true), 0, true);
				return;

			case 163:
				applyFlags(computeFlagMask(18, true), 8, false);
				return;

			case 164:
				return;

			case 165:
				locked = false;
				break;

			default:
				break;
		}
	}
   private static int loadStep;
   private static int cursorOffset;
   private static int retryLimit = 3;
   private static int[] counterLimits;
   private static boolean dirty1;
   private static long startTime2;
   private static boolean dirty3;
   private static byte[][] byteTables;
   private static byte[][] levelTables;
   private static byte[][] mapTables;
   private static byte[] imagePixels;
   private static byte[] paletteBytes;
   private static int imageHeight;
   private static boolean gameOver;
   private static byte[][] spriteTables;
   private static int levelA;
   private static int slotIndex;
   private static int bufferIndex;
   private static int queuedOptionCount;
   private static int queuedMenuOffset;
   private static Image advertisementImage;
   private static int[][] popupEntries;
   private static int popupCount;
   private static int lastY;
   private static int rowLimit;
   private static int captureCount;
   private static boolean bonusFlag;
   private static byte candidateCount;
   private static boolean forceFlag;
   private static boolean levelUpFlag;
   private static boolean gameLinkActive;

   // Negative codes are built-in actions; codes from 141 up pick the first command of a chain whose condition holds.
   private static final boolean runCommand(int code) {
      if (code == 0) {
         return false;
      } else if (code == -3) {
         return true;
      } else if (code == -2) {
         dispatchEvent(optionValues[screenValues[currentScreen]]);
         return true;
      } else if (code == -1) {
         // Screen and queue are reset before the MIDlet is destroyed and reports it.
         currentScreen = 0;
         clearQueue();
         instance.destroyApp(true);
         instance.notifyDestroyed();
         return true;
      } else if (code == -4) {
         switchScene(links[currentScreen], true);
         return true;
      } else if (code >= 141) {
         int entry = tableLookup(2, code - 141, 0);

         int packed;
         // Each table-3 entry packs a condition in bits 0-7, a command in bits 8-15 and a
         // follow-on code from bit 16 up; the scan stops at the first entry whose condition holds,
         // so a chain needs such an entry or the scan runs past it. Example: 0x020537 tests
         // condition 55, runs command 5, then handles code 2.
         while (!checkCondition((packed = tableLookup(3, entry, 0)) & 255)) {
            ++entry;
         }

         dispatchCommand(packed >> 8 & 255);
         // The unsigned shift keeps the follow-on code non-negative; a follow-on of 0 makes the
         // recursive call return false and end the chain.
         runCommand(packed >>> 16);
         return true;
      } else {
         switchScene(code, false);
         return true;
      }
   }

   // Codes above 127 test the negated condition.
   private static final boolean checkCondition(int code) {
      boolean result = true;
      switch (code & 127) {
         case 1: {
            // Case 1 treats a missing player as zero; the other player cases read player directly.
            int value = player == null ? 0 : countBits(player.metKinds);
            result = value <= 0;
            break;
         }
         case 2:
            result = !locked && hasMovesLeft() && (isModeZero() || isManaGoal());
            break;
         case 3:
            result = isModeZeroOrThree();
            break;
         case 4:
            result = isCountGoal();
            break;
         case 5:
            result = costFor(cursorY, player.stats[cursorY]) <= player.gold;
            break;
         case 6: {
            boolean found = false;

            // learnRules holds 45 pairs of kind and level; a match needs the same kind and a level
            // above previousLevel but no higher than experienceLevel.
            for(int idx = 0; idx < 45; ++idx) {
               byte minLevel = learnRules[(idx << 1) + 1];
               if (learnRules[idx << 1] == player.kind && minLevel > player.previousLevel && minLevel <= player.experienceLevel) {
                  found = true;
                  break;
               }
            }

            result = found;
            break;
         }
         case 7: {
            String langOptions;
            if ((langOptions = instance.getAppProperty("Multi-Language-Options")) == null) {
               languageCodes = "en,de,es,fr,it";
            } else {
               langOptions = langOptions.trim();
               int langCount = countItems(langOptions);
               StringBuffer buffer = new StringBuffer();

               // Only languages in the built-in list are kept, in the property's order and
               // comma-joined; with no property the whole built-in list is used.
               for(int li = 0; li < langCount; ++li) {
                  String lang = splitCsvField(langOptions, li, ',');
                  if (findListIndex("en,de,es,fr,it", lang) != -1) {
                     if (buffer.length() != 0) {
                        buffer.append(",");
                     }

                     buffer.append(lang);
                  }
               }

               languageCodes = buffer.toString();
            }

            // This case always returns false; its work is the side effect of rebuilding the
            // language list and resetting the selection to entry 0.
            itemCount = countItems(languageCodes);
            // Cleared to -1 first so setLanguageIndex(0) does not see index 0 as already current.
            languageIndex = -1;
            setLanguageIndex(0);
            // The language saved at an earlier start is taken again; none saved leaves entry 0.
            loadRecord("puqula");
            setLanguageIndex(languageIndex < 0 ? 0 : languageIndex);
            result = false;
            break;
         }
         case 8:
            result = isReady(player.stage);
            break;
         case 9:
            result = !contains(player.stage);
            break;
         case 10:
            result = isAvailable(true, player.stage);
            break;
         case 11:
            result = activeSlot >= 0 && slotState[activeSlot] == 1 && isDead(activeSlot);
            break;
         case 12:
            result = canSelect();
            break;
         case 13:
            result = !player.isStageRevealed(12) || !hasEnough(5);
            break;
         case 14:
            result = unitCount >= 3;
            break;
         case 15:
            result = !hasTarget() && isMatch(player.stage);
            break;
         case 16:
            result = activeSlot == -1 || slotState[activeSlot] == 1 && tableLookup(11, slotCodes[activeSlot], 13) != slotMode[activeSlot];
            break;
         case 17:
            result = canAdvance() || countBits(player.revealedStages) < 4;
            break;
         case 18:
            result = hasEnough(18);
            break;
         case 19:
            result = !isSpecialKind(activeSlot) && player.stage == getTypeAt(activeSlot);
            break;
         case 20: {
            boolean ready;
            if (hasEnough(3)) {
               ready = hasPending() && commandBytes[0] == 35;
            } else {
               ready = false;
            }

            result = ready;
            break;
         }
         case 21:
            result = isReadyToAdvance();
            break;
         case 22:
            result = hasPending();
            break;
         case 23:
            result = isReadyToAdvance() && (historyCount > 1 || isMenuIdle());
            break;
         case 24:
            if (levelUpFlag) {
               // Testing this condition also fires event 9 whenever levelUpFlag is set.
               triggerEvent((byte)9, -1, -1);
            }

            result = levelUpFlag;
            break;
         case 25:
            result = player.trainingPoints > 0;
            break;
         case 26:
            result = infoVisible;
            break;
         case 27:
            result = gameLinkActive;
            break;
         case 28:
            result = hintShown;
            break;
         case 29:
            result = buyPromptVisible && !hasEnough(18);
            break;
         case 30:
            result = demoMode;
            break;
         case 31:
            result = candidateCount == 0;
            break;
         case 32:
            result = boardReady || bonusFlag;
            break;
         case 33:
            result = hasSelection();
            break;
         case 34:
            result = captureCount > 0;
            break;
         case 35:
            result = chainActive;
            break;
         case 36:
            result = isCountGoal() ? goalReached() || !players[0].isAlive() : (isManaGoal() ? isManaFull(0, true) || isManaFull(1, true) : !players[0].isAlive() || !players[1].isAlive());
            break;
         case 37:
            result = isCountGoal() && counter > maxTimer;
            break;
         case 38:
            result = isModeTwoOrThree();
            break;
         case 39:
            result = hasMovesLeft();
            break;
         case 40:
            result = isNotModeOne();
            break;
         case 41: {
            Creature mover;
            // Only player 0 can satisfy this, since currentPlayer must be 0.
            result = currentPlayer == 0 && canAfford(mover = players[currentPlayer], mover.pickSkill(skillCursor)) && !blockedFlag && !hasPending();
            break;
         }
         case 42:
            result = effectShown;
            break;
         case 43:
            result = effectDone;
            break;
         case 44:
            result = !isModeTwoOrThree() && isHeroTurn() && (!isActiveTurn() || isWon()) && !hasPending();
            break;
         case 45:
            result = isHeroTurn();
            break;
         case 46:
            result = forceFlag || fieldAt(17L) == 0;
            break;
         case 47:
            result = canStep();
            break;
         case 48:
            result = activeSlot >= 0 && slotCodes[activeSlot] == 0;
            break;
         case 49:
            result = fieldAt(17L) < 2 || fieldAt(16L) > 0;
            break;
         case 50:
            result = isRouteOpen(player.stage, destinationStage);
            break;
         case 51:
            result = locked;
            break;
         case 52:
            result = battleStarted;
            break;
         case 53:
            result = isDead(activeSlot);
            break;
         case 54:
            result = activeSlot >= 0 && player.stage == slotEndStage[activeSlot];
            break;
         case 55:
            result = true;
            break;
         case 56:
            result = canStep() || isMenuIdle();
            break;
         case 57:
            result = itemCount > 1;
            break;
         case 58:
            result = true;
            break;
         case 59:
            result = true;
            break;
         case 60:
            result = false;
            break;
         case 61:
            result = slotCodes[slotIndex] >= 0;
            break;
         case 62: {
            int skill = player.pickCondition(conditionIndex);
            result = player.hasCondition(skill) && !isBitSet(player.conditionsMet, skill);
            break;
         }
         case 63:
            result = canPlaceSelected();
            break;
         case 64:
            result = !canPlaceSelected() && countSetBits(player.equippedConditions) < 3;
            break;
         case 65:
            result = !player.isFullyTrained() && !isCurrentCharacterReady();
            break;
         case 66:
            result = countSetBits(player.conditions) > 0 && isCurrentCharacterReady();
            break;
         case 67:
            result = !player.isFullyTrained();
            break;
         case 68:
            result = true;
            break;
         case 69:
            result = countSetBits(player.equippedConditions) < minOf(countSetBits(player.conditionsMet), 3);
            break;
         case 70:
            result = true;
            break;
         case 71:
            result = isMaskSetCheck();
            break;
         case 72:
            result = unitCount <= 0;
            break;
         case 73:
            result = countSetBits(player.skills) <= 0;
            break;
         case 74:
            result = player.hasMet(4 + opponentIndex);
            break;
         default:
            break;
      }

      // Bit 7 only negates the test, so 130 is condition 2 inverted; unknown conditions, including
      // 0, leave result true.
      if (code > 127) {
         return !result;
      } else {
         return result;
      }
   }

   private static void updateSelection() {
      if (menu != null) {
         int offset = menu.getPageCommand();
         if (queuedMenuOffset != offset) {
            // The entries in button slots 0 and 5 are removed before the new offset is queued.
            removeFromQueue(buttonStates[0]);
            removeFromQueue(buttonStates[5]);
            // -128 means the menu has no offset; checkCollisions may rebuild the queue, and the
            // rebuild's own updateSelection call stops here because queuedMenuOffset already
            // matches.
            if (offset != -128) {
               queuedMenuOffset = offset;
               addToQueue(offset);
            } else {
               queuedMenuOffset = -128;
               checkCollisions();
            }

            requestRedraw(true);
         }
      }
   }

   static final void checkCollisions() {
      if (!switchingScene) {
         boolean needsUpdate = false;
         // Each screen has an 8-byte mask, one bit per cell of 64, with cell = row * 8 + bit.
         byte[] cellBits = cacheData[currentScreen];

         search:
         for(int row = 0; row < 8; ++row) {
            byte bits = cellBits[row];
            int cell = row << 3;

            for(int bit = 0; bit < 8; ++bit) {
               if ((bits & 1 << bit) != 0) {
                  // The first cell whose condition no longer agrees with its queued state forces a
                  // full rebuild; the rest are not checked.
                  boolean matched = checkCondition(findSlotState(cell) & 255);
                  if (matched) {
                     if (!isQueued(cell)) {
                        needsUpdate = true;
                        break search;
                     }
                  } else if (isQueued(cell)) {
                     needsUpdate = true;
                     break search;
                  }
               }

               ++cell;
            }
         }

         if (needsUpdate) {
            clearQueue();
            applySlotFlags();
            requestRedraw(true);
         }
      }
   }

   private static final int findSlotState(int cell) {
      // Entries are keyed by screen in the low 16 bits and cell above them, so cell 3 on screen 5
      // looks for 0x30005.
      int key = currentScreen | cell << 16;
      int width = tableColumns[4];
      int rowCount = dataTables[4].length / width;

      int row;
      for(row = 0; row < rowCount && tableLookup(4, row, 0) != key; ++row) {
      }

      // A cell with no entry gets state 0, which checkCondition treats as always true.
      return row == rowCount ? 0 : tableLookup(4, row, 1);
   }

   private static final void applySlotFlags() {
      byte[] cellBits = cacheData[currentScreen];

      for(int row = 0; row < 8; ++row) {
         byte bits = cellBits[row];
         int cell = row << 3;

         for(int bit = 0; bit < 8; ++bit) {
            if ((bits & 1 << bit) != 0 && checkCondition(findSlotState(cell) & 255)) {
               addToQueue(cell);
            }

            ++cell;
         }
      }

      int selected;
      // Pulls a positive selection back to the last queued option; with no options queued it
      // becomes -1.
      if ((selected = screenValues[currentScreen]) > 0 && selected > queuedOptionCount - 1) {
         screenValues[currentScreen] = queuedOptionCount - 1;
      }

      // Resetting queuedMenuOffset makes updateSelection re-apply any menu offset other than -128.
      queuedMenuOffset = -128;
      updateSelection();
   }

   private static void addToQueue(int value) {
      int slot;
      // Column 0 of table 1 gives the slot; slot 2 values join the option list, any other slot
      // holds a single value that is overwritten.
      if ((slot = tableLookup(1, value, 0)) == 2) {
         optionValues[queuedOptionCount++] = value;
      } else {
         buttonStates[slot] = value;
      }
   }

   private static void removeFromQueue(int value) {
      // -128 is the empty marker and is never looked up.
      if (value != -128) {
         int slot;
         if ((slot = tableLookup(1, value, 0)) == 2) {
            for(int i = 0; i < queuedOptionCount; ++i) {
               if (optionValues[i] == value) {
                  // Later options shift down one place to keep the list contiguous.
                  System.arraycopy(optionValues, i + 1, optionValues, i, optionValues.length - (i + 1));
                  --queuedOptionCount;
                  break;
               }
            }
         } else {
            buttonStates[slot] = -128;
         }
      }
   }

   private static final boolean isQueued(int value) {
      int slot;
      if ((slot = tableLookup(1, value, 0)) == 2) {
         boolean queued = false;

         for(int i = 0; i < queuedOptionCount; ++i) {
            if (optionValues[i] == value) {
               queued = true;
               break;
            }
         }

         return queued;
      } else {
         return buttonStates[slot] == value;
      }
   }

   private static final void clearQueue() {
      // Only the count is reset; old entries in optionValues stay until overwritten.
      queuedOptionCount = 0;

      for(int i = 0; i < buttonStates.length; ++i) {
         buttonStates[i] = -128;
      }
   }

   private static StringBuffer formatIntBuffer(int value) {
      // textBuffer and fragmentBuffer are shared scratch buffers, so a returned buffer is
      // overwritten by the next call that uses the same one.
      textBuffer.setLength(0);
      textBuffer.append(value);
      return textBuffer;
   }

   private static StringBuffer formatTextBuffer(String text) {
      fragmentBuffer.setLength(0);
      if (text != null) {
         fragmentBuffer.append(text);
      }

      return fragmentBuffer;
   }

   private static StringBuffer formatTextBufferNumeric(String text) {
      textBuffer.setLength(0);
      if (text != null) {
         textBuffer.append(text);
      }

      return textBuffer;
   }

   private static void appendText(StringBuffer buffer, int index) {
      buffer.append(getString(index));
   }

   private static void appendNumber(StringBuffer buffer, int index, int value) {
      replacePlaceholder(buffer, index, Integer.toString(value));
   }

   private static int readInput(boolean ignored, boolean up, boolean down, boolean left, boolean right) {
      // Checks run in a fixed order, so up wins over down, down over left and left over right; 50,
      // 56, 52 and 54 are the MIDP key codes for number keys 2, 8, 4 and 6.
      if (up && (isKeyHeld(1) || isKeyPressed(50))) {
         return 1;
      } else if (down && (isKeyHeld(6) || isKeyPressed(56))) {
         return 4;
      } else if (left && isLeftPressed(false)) {
         return 8;
      } else {
         return right && isRightPressed(false) ? 2 : 0;
      }
   }

   private static boolean isLeftPressed(boolean check) {
      // The check argument does not change the result.
      return isKeyHeld(2) || isKeyPressed(52);
   }

   private static boolean isRightPressed(boolean check) {
      return isKeyHeld(5) || isKeyPressed(54);
   }

   private static boolean isFirePressed() {
      // 53 is the MIDP key code for number key 5.
      return isKeyHeld(8) || isKeyPressed(53);
   }

   private static void drawSplash() {
      // Layout assumes a 240 x 320 screen; anchor 17 is HCENTER | TOP, 36 is LEFT | BOTTOM and 40
      // is RIGHT | BOTTOM.
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(0, 0, 240, 320);
      if (buyImage == null) {
         try {
            buyImage = Image.createImage("/splash2.png");
         } catch (Exception e) {
         }
      }

      screenGraphics.drawImage(buyImage, 120, 10, 17);
      screenGraphics.setColor(0);
      screenGraphics.setFont(mediumFont);
      int y;
      if (currentScreen == 78) {
         y = 160 - mediumFont.getHeight() - 5;
         screenGraphics.drawString("PLAY ONE ENEMY", 120, y, 17);
         screenGraphics.drawString("FOR FREE", 120, 160, 17);
         screenGraphics.setFont(largeFont);
         screenGraphics.drawString("START TRIAL", 1, 319, 36);
         screenGraphics.drawString("MAIN MENU", 239, 319, 40);
      } else if (currentScreen == 79) {
         // Centres the lines around y = 160; 4 lines with a 14-pixel font start at 160 - 2 * 16 =
         // 128, and an odd count rounds the half down.
         y = 160 - infoLines.length / 2 * (mediumFont.getHeight() + 2);

         for(int i = 0; i < infoLines.length; ++i) {
            screenGraphics.drawString(infoLines[i], 120, y, 17);
            y += mediumFont.getHeight() + 2;
         }

         screenGraphics.setFont(largeFont);
         screenGraphics.drawString("BUY NOW", 1, 319, 36);
         screenGraphics.drawString("MAIN MENU", 239, 319, 40);
      } else {
         showDialog(null, null, false, true, (byte)1, false);
      }

   }

   private String buildLinkUrl() {
      // textBuffer is filled first and fragmentBuffer second; since each helper clears only its
      // own buffer, the two parts survive until the join.
      formatTextBufferNumeric(getString(613));
      formatTextBuffer(getString(609));
      replacePlaceholder(fragmentBuffer, 0, this.getAppProperty("Link"));
      textBuffer.append("||");
      textBuffer.append(fragmentBuffer.toString());
      return textBuffer.toString();
   }

   private static int packQuads(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k, int l, int m, int n, int o, int p) {
      int result = 0;
      // Each argument fills a 2-bit field, a in bits 0-1 up to m in bits 24-25; n, o and p are not
      // used, and a value wider than 2 bits spills into the next field. Example: a = 1, b = 2
      // gives 9.
      result |= m << 24;
      result |= l << 22;
      result |= k << 20;
      result |= j << 18;
      result |= i << 16;
      result |= h << 14;
      result |= g << 12;
      result |= f << 10;
      result |= e << 8;
      result |= d << 6;
      result |= c << 4;
      result |= b << 2;
      result |= a;
      return result;
   }

   public static final int countSetBits(long bits) {
      int count = 0;

      // Ends after 64 passes, once the shifted bit leaves the long and becomes 0.
      for(long bit = 1L; bit != 0L; bit <<= 1) {
         if ((bits & bit) != 0L) {
            ++count;
         }
      }

      return count;
   }

   public static final boolean isBitSet(long bits, long bit) {
      // A long shift uses only the low 6 bits of the distance, so bit 64 tests the same bit as bit
      // 0.
      return (bits & 1L << (int)bit) != 0L;
   }

   public static final long withBit(long bits, long bit, boolean val) {
      return val ? bits | 1L << (int)bit : bits & ~(1L << (int)bit);
   }

   /**
    * Returns the index of the (n+1)th set bit among the lowest width bits, or -1; ascending is not
    * read. Example: bits 0b10110 with n = 1 gives 2.
    */
   public static final int packedFieldAt(long bits, int n, int limit, int width, boolean ascending) {
      if (n >= limit) {
         return -1;
      } else {
         int seen = 0;

         for(int i = 0; i < width; ++i) {
            if (isBitSet(bits, i)) {
               ++seen;
               if (seen == n + 1) {
                  return i;
               }
            }
         }

         return -1;
      }
   }

   private static boolean hasPopups() {
      return popupCount > 0;
   }

   private static void addPopup(String text, int lifetime, int font, int centerX, int top, boolean relative) {
      labels[popupCount] = text;
      popupEntries[popupCount][0] = battleClock.getElapsed();
      popupEntries[popupCount][1] = lifetime * 16 >> 4;
      popupEntries[popupCount][2] = font;
      int half = textWidth(font, text) / 2;
      int fontWidth = fontLineHeight(font);
      if (centerX + half >= 190) {
         fontWidth <<= 1;
      }

      // Keeps the text centre at least half its width from either edge of a 192-pixel span.
      popupEntries[popupCount][3] = clampValue(centerX, half, 192 - half);
      // A popup that would start above the last one is pushed down to lastY, and lastY moves down
      // by one text height.
      if (top < lastY) {
         top = lastY;
         lastY += fontWidth;
      }

      // Rows are stored shifted left by 12 and never start above row 12; a row of 20 is stored as
      // 81920.
      int start = maxOf(top, 12) << 12;
      if (!relative) {
         // Popups that are not relative stack below one another, each taking fontWidth + 2 rows.
         if (start < rowLimit) {
            start = rowLimit;
            rowLimit += fontWidth + 2 << 12;
         } else {
            rowLimit = start + (fontWidth + 2 << 12);
         }
      }

      popupEntries[popupCount][4] = start;
      popupEntries[popupCount][5] = relative ? 1 : 0;
      ++popupCount;
   }

   private static final int lookupFlagged(int index, boolean useSecond) {
      // Row numbers in table 13 are offset by 4; useSecond picks column 2 instead of column 1.
      return tableLookup(13, index + 4, 1 + (useSecond ? 1 : 0));
   }

   private static boolean isMenuScene() {
      int screen;
      return (screen = AppTHQpuqu.currentScreen) == 110 || screen == 111 || screen == 31 || screen == 32 || screen == 18 || screen == 19 || screen == 36 || screen == 37;
   }

   private static boolean isPlayScene() {
      int screen;
      return (screen = AppTHQpuqu.currentScreen) != 2 && screen != 59 && screen != 119 && screen != 118 && screen != 129 && screen != 120;
   }

   private static boolean isCurrentCharacterReady() {
      return player.hasSkill(player.pickLearnedIndex(skillIndex));
   }

   private static int screenMask(int mask) {
      int value = mask | getTierMask();
      byte first;
      // A negative firstActive() falls back to defaultCode.
      if ((first = firstActive()) >= 0) {
         return mixBits(value, first);
      } else {
         return mixBits(value, defaultCode);
      }
   }

   private static int mixBits(int value, int code) {
      // Row code of table 11 supplies start rows in columns 1, 3 and 9 for three successive folds.
      int f1 = foldBits(value, tableLookup(11, code, 1), 8);
      int f2 = foldBits(f1, tableLookup(11, code, 3), 8);
      int f3 = foldBits(f2, tableLookup(11, code, 9), -1);
      return f3;
   }

   private static int foldBits(int value, int index, int table) {
      // A negative index leaves the value unchanged.
      if (index >= 0) {
         int group;
         // Table -1 means the table number comes from getMode(); table 8 may run to row 126, any
         // other table to row 10.
         int limit = (group = table == -1 ? getMode() : table) == 8 ? 126 : 10;

         do {
            value = applyModifierFlags(value, tableLookup(group, index, 1));
            value = applyModifierFlags(value, tableLookup(group, index, 3));
            ++index;
         } while(index < limit && tableLookup(group, index, 0) == 0);
      }

      return value;
   }
    private static String pendingMessage;
    private static Image overlayImage;
    protected static final Object[] loadedObjects = new Object[15];
    private static TrackDescriptor[] dataBlocks = new TrackDescriptor[15];
    private static int[] layoutValues;
    public static boolean initialized;
    private static boolean exiting;
    private static byte[][] spriteFrames;
    private static byte[][] spriteModules;
    private static byte[][] spriteAnims;
    private static byte[][] spriteInfo;
    private static Image[] spriteImages;
    private static byte[] packedData;
    private static int packedLength;
    private static boolean repaintNeeded;
    private static boolean menuVisible;
    private static int menuSize;
    private static byte[][] animDurations;
    private static int keysPressed;
    private static int keysReleased;
    private static int currentLevel;
    private static boolean quickPlay;
    private static boolean resultShown;
    private static int bonusFlags;
    private static boolean pendingTurnEnd;
    private static boolean extraTurn;
    private static int effectTotal;
    private static int lastBonus;
    private static int fallingCount;
    private static boolean exitRequested;
    private static boolean hintVisible;
    private static boolean hintPending;
    private static int hintStartTime;
    /**
     * One bit per board cell, 64 in all.
     */
    private static long settledMask;
    private static int menuState;
    // effect entries are triples: effect id, amount, parameter

    /**
     * Maps a cell type to its flag bit. Types 0 and 2, 3 and 12, and 9 and 10 share bits, and
     * unlisted types leave the flags unchanged.
     */
    private static int applyModifierFlags(int flags, int type) {
        switch (type) {
            case 0:
            case 2:
                flags |= 0x1000000;
                break;
            case 1:
                flags |= getTierMask();
                break;
            case 3:
            case 12:
                flags |= 0x800;
                break;
            case 4:
                flags |= 0x2000000;
                break;
            case 5:
                flags |= 0x80000;
                break;
            case 6:
                flags |= 0x4000;
                break;
            case 7:
                flags |= 0x400000;
                break;
            case 8:
                flags |= 0x2000;
                break;
            case 9:
            case 10:
                flags |= 0x800000;
                break;
            case 11:
                flags |= 0x200000;
                break;
            case 13:
                flags |= 0x10000;
                break;
            default:
                break;
        }
        return flags;
    }

    private static void triggerIfFlagged() {
        // Fires only while flag 17 is set and flag 18 is not.
        if (hasEnough(17) && !hasEnough(18)) {
            EffectPool.trigger();
        }
    }

    public static final byte packCellState(byte id) {
        int low = tableLookup(13, id, 21);
        int mid = tableLookup(13, id, 22);
        int high = tableLookup(13, id, 24);
        // Packs three attribute lookups into one byte: high in bits 6-7, mid in both bits 4-5 and
        // 2-3, low in bits 0-1. Each value is expected to fit in two bits, since a larger one
        // spills into the next field. Example: low 1, mid 2, high 3 gives 0xC0 | 0x20 | 0x08 |
        // 0x01 = 0xE9.
        return (byte) (high << 6 | mid << 4 | mid << 2 | low);
    }

    private static boolean isMenuState() {
        if (returnScreen != 65 && returnScreen != 40) {
            return false;
        }
        return true;
    }

    private static boolean isSummaryScreen() {
        if (currentScreen == 24) {
            return true;
        }
        return false;
    }

    private static boolean isBattleScreen() {
        if (currentScreen != 20 && currentScreen != 22) {
            return false;
        }
        return true;
    }

    private static void drawPointer(int x, int y) {
        if (isBattleScreen()) {
            Graphics g = AppTHQpuqu.screenGraphics;
            boolean animated = currentScreen == 20;
            int angle;
            if (animated) {
                // On screen 20 the angle rises with ticks from 500 and stops at 1100; on screen 22
                // it is fixed at 1100.
                angle = minOf(500 + getFrameProgress() / 4, 1100);
            } else {
                angle = 1100;
            }
            int phase;
            // Only angles whose remainder lies in 90..180 move the indicator; any other remainder
            // rests it at offset 0. Example: 1100 % 360 = 20, so the fixed indicator rests.
            if ((phase = angle % 360) < 90 || phase > 180) {
                phase = 0;
            }
            int offset = sinScaled(phase, 9);
            drawSpriteFrame(g, 36, x - 19 - offset, y + 19 + offset, 0);
            // The second copy, shifted 1000 degrees in phase, is drawn only while the first is at
            // rest.
            if (phase == 0) {
                angle += 1000;
                int secondPhase;
                if ((secondPhase = angle % 360) < 90 || secondPhase > 180) {
                    secondPhase = 0;
                }
                int secondOffset = sinScaled(secondPhase, 9);
                drawSpriteFrame(g, 36, x - 19 + secondOffset, y + 19 + secondOffset, 1);
            }
            drawSprite(g, 37, x - 14, y + 8);
        }
    }

    private static void drawNode(byte id, boolean showLabel, boolean showMarker) {
        int x = nodeCoord(id, true);
        int y = nodeCoord(id, false);
        int image;
        int width;
        int height;
        // A negative image means no portrait, and the 88x90 default size is used for layout.
        if ((image = portraitImage(id)) >= 0) {
            width = getFrameWidth(image);
            height = getFrameHeight(image);
        } else {
            width = 88;
            height = 90;
        }
        // Skips characters lying wholly left of the screen or starting past its right edge.
        if (x + width >= 0 && x <= screenWidth) {
            Graphics g = AppTHQpuqu.screenGraphics;
            if (image >= 0) {
                drawSprite(g, image, x, y);
            }
            if (!setWaitingStatus() && showMarker) {
                boolean selected = hasSelection();
                boolean taskDone = isAvailable(true, id);
                boolean offer = !selected && isMatch(id);
                boolean taskOpen = !taskDone && isAvailable(false, id);
                boolean hint = isReady(id) && !offer && !taskOpen && !locked && countBits(player.metKinds) >= 4 && unitCount < 3;
                if (taskOpen || taskDone || offer || hint) {
                    boolean highlighted = taskDone || offer;
                    int markerImage = highlighted ? 38 : 39;
                    int markerY = y - height;
                    int frame;
                    if (highlighted) {
                        frame = taskDone ? 0 : 2;
                    } else {
                        frame = taskOpen ? 0 : 1;
                    }
                    if (highlighted) {
                        int bounce;
                        // The highlighted marker bobs by up to the wave height and switches to the
                        // next frame while low.
                        if ((bounce = abs(sinScaled(clock.getElapsed() / 4, 5))) < 3) {
                            frame++;
                        }
                        markerY -= bounce;
                    }
                    int markerX = x;
                    // Character 12's marker is lowered by half its height instead of centred
                    // across its width.
                    if (id != 12) {
                        markerX += width / 2;
                    } else {
                        markerY += height / 2;
                    }
                    drawSpriteFrame(g, markerImage, markerX, alignTop(getFrameHeight(markerImage), markerY), frame);
                }
            }
            if (showLabel && !isInputLocked() && !setWaitingStatus()) {
                String label = getString(id + 420);
                // Labels stay at least two text lines above the bottom. A character lower than
                // that lifts its label a further 58 pixels plus one line.
                int maxY = screenHeight - (fontLineHeight(8) << 1);
                if (y > maxY) {
                    maxY -= 58 + fontLineHeight(8);
                }
                // Labels in the bottom three text lines get a box three quarters of the screen
                // wide instead of half.
                int boxWidth = y < screenHeight - fontLineHeight(8) * 3 ? screenWidth / 2 : screenWidth * 3 / 4;
                int halfWidth = textWidth(8, label) / 2;
                int labelX = clampValue(x, halfWidth, screenWidth - (halfWidth << 1));
                int labelY = minOf(y, maxY);
                if (id == 12) {
                    labelX += screenWidth / 4;
                } else if (id == 4) {
                    labelX -= screenWidth / 16;
                } else if (id == 3) {
                    boxWidth = screenWidth * 3 / 4;
                }
                // The box is drawn a quarter screen left of the clamped label position.
                drawText(g, labelX - screenWidth / 4, labelY, boxWidth, screenHeight / 4, label, 8, 8, 17);
            }
        }
    }

    private static int portraitImage(int id) {
        // SpawnTable keeps four values per id, and the third selects the portrait.
        switch (SpawnTable.SPAWN_DATA[(id << 2) + 2]) {
            case 0:
                return 34;
            case 1:
                return 33;
            case 2:
                return 35;
            default:
                return -1;
        }
    }

    private static void postTravelEvent(byte result) {
        // Results other than 0, 1 or 2 leave pendingEvent unchanged.
        if (result == 0) {
            pendingEvent = 76;
            return;
        }
        if (result == 1) {
            pendingEvent = 75;
            return;
        }
        if (result == 2) {
            pendingEvent = 74;
        }
    }

    private static boolean isTutorialReady() {
        if (player != null && countBits(player.metKinds) == 1 && hasEnough(0)) {
            return true;
        }
        return false;
    }

    private static int getMaxSlots() {
        // Screens 4 and 22 use 6, every other screen 7.
        if (currentScreen != 4 && currentScreen != 22) {
            return 7;
        }
        return 6;
    }

    private static boolean isCountGoal() {
        if (mode == 2) {
            return true;
        }
        return false;
    }

    public static final boolean isManaGoal() {
        if (mode == 3) {
            return true;
        }
        return false;
    }

    private static boolean isModeTwoOrThree() {
        if (!isCountGoal() && !isManaGoal()) {
            return false;
        }
        return true;
    }

    private static int goalTarget() {
        // Example: level 2 and class 1 read entry 2 * 4 + 1 = 9.
        return difficultyTable[(currentLevel << 2) + players[0].kind];
    }

    private static void advanceCounter(int amount) {
        counter += amount;
        selectScene(1);
    }

    private static boolean goalReached() {
        if (counter >= goalTarget()) {
            return true;
        }
        return false;
    }

    private static void collectCell(int cell) {
        // Type 8 cells advance the goal count when collected.
        if (cellType(cell) == 8) {
            counter++;
            selectScene(1);
        }
        setSquare(cell, playClearEffect(cell, true, true));
        dirtyColumns[cell & 7] = true;
    }

    private static boolean isLevelDone() {
        return isBitSet(player.conditionsMet, player.pickCondition(currentLevel));
    }

    private static void takeFromSlot(int amount, Creature target, int playerIndex) {
        // Starts at a random colour and tries each of the four once, wrapping round. Nothing is
        // drained if no active colour holds mana.
        int color = -1;
        int candidate = randomBelow(4);
        int tries = 0;
        while (tries < 4) {
            if (canReach(candidate) && target.currentStats[candidate] > 0) {
                color = candidate;
                break;
            }
            tries++;
            candidate = (candidate + 1) % 4;
        }
        if (target != null && color >= 0) {
            target.addStat(color, -amount);
            selectScene(playerIndex);
        }
    }

    private static final boolean checkExit() {
        // An exit request is ignored once the game is finished.
        if (exitRequested && !isBattleOver()) {
            pendingEvent = 73;
            return true;
        }
        return false;
    }

    private static void updateTurn() {
        battleClock.updateElapsed();
        boolean animating;
        if ((animating = isInGameState()) || fallingCount > 0) {
            setState((byte) 2);
        }
        for (int i = 0; i < playerCount; i++) {
            if (players[i].hasChanged()) {
                selectScene(i);
            }
        }
        players[0].stepTowardTargets();
        if (hasOpponent()) {
            players[1].stepTowardTargets();
        }
        EffectPool.updateAll(battleClock.getElapsed());
        // The hint is withdrawn after hintDelay has passed since it was started.
        if (hintPending && clock.getElapsed() - hintStartTime > hintDelay()) {
            hintPending = false;
            hintVisible = false;
        }
        if (fallingCount > 0) {
            int now = battleClock.getElapsed();
            for (int cell = 0; cell < 64; cell++) {
                if (isLocked(cell)) {
                    int fallStart = fallStartTicks[cell];
                    if (now >= fallStart) {
                        int elapsed = now - fallStart;
                        // The step is computed from time since this cell's fall began, not since
                        // the last frame, so each step grows with elapsed time and the cell
                        // accelerates: elapsed 4 adds 4*2*4/16 = 2, elapsed 8 adds 8.
                        fallOffsets[cell] += elapsed * 2 * elapsed / 16;
                        // Falling offsets start below zero and count up; reaching zero means the
                        // cell has landed, so it is clamped, counted out of fallingCount and
                        // marked in settledMask.
                        if (fallOffsets[cell] >= 0) {
                            fallOffsets[cell] = 0;
                            fallingCount--;
                            settledMask = withBit(settledMask, cell, true);
                        }
                        // When the last falling cell lands, the board moves to state 69 and the
                        // scan stops early.
                        if (fallingCount <= 0) {
                            setState((byte) 2);
                            pendingEvent = 69;
                            break;
                        }
                    }
                }
            }
        } else if (pendingTurnEnd && !isPracticeMatch()) {
            pendingEvent = 69;
            pendingTurnEnd = false;
            setState((byte) 2);
        }
        if (animating) {
            // Animation is given at most 200 ticks before moving to state 66; screen 82 waits 100
            // ticks.
            if (getFrameProgress() >= 200) {
                pendingEvent = 66;
                return;
            }
        } else if (currentScreen == 82 && getFrameProgress() >= 100) {
            pendingEvent = 66;
        }
    }

    private static final void resolveMatches(boolean horizontal) {
        if (captureCount <= 0) {
            return;
        }
        for (int cell = 0; cell < 64; cell++) {
            if (hasFlag(cell, horizontal)) {
                int pos = cell;
                int length = 0;
                byte color = -1;
                int multiplier = 1;
                int specials = 0;
                int row = pos >> 3;
                int start = pos;
                boolean hasWildcard = false;
                int steps = 0;
                while (true) {
                    scan: {
                        // A run is at most 5 cells. A horizontal run stops at the row end, a
                        // vertical one at the bottom edge, and an empty cell (type 0) or a colour
                        // change also ends it.
                        if (steps < 5 && pos < 64) {
                            if (horizontal) {
                                if (row != pos >> 3) {
                                    break scan;
                                }
                            }
                            byte type = cellType(pos);
                            if ((color == -1 || sameSide(type, color)) && type != 0) {
                                boolean wildcard;
                                if (wildcard = isKingPiece(type)) {
                                    hasWildcard = true;
                                }
                                // The run colour comes from the first non-wildcard cell, so a run
                                // that starts with a wildcard still gets a real colour.
                                if (color == -1 && !wildcard) {
                                    color = type;
                                }
                                if (wildcard) {
                                    // Wildcard types start at 9 and multiply the score by the
                                    // current player's multiplier for index type - 7.
                                    multiplier *= players[currentPlayer].multiplier(type + 2 - 9);
                                } else if (type == 16) {
                                    specials++;
                                    matchedCells[matchedCount] = (byte) pos;
                                    matchedCount++;
                                }
                                // The extra-turn ability can fire only once per turn, because it
                                // is skipped once extraTurn is set.
                                if (wildcard && !extraTurn && applyModifier((byte) 7, 0, 0, players[currentPlayer]) == 1) {
                                    extraTurn = true;
                                    showEffectMessage((byte) 19, 0);
                                }
                                // a cell that is also matched the other way is kept for that match
                                if (!hasFlag(pos, !horizontal)) {
                                    setSquare(pos, playClearEffect(pos, true, true));
                                } else {
                                    setFlag(pos, horizontal, false);
                                }
                                pos += horizontal ? 1 : 8;
                                length++;
                                steps++;
                                continue;
                            }
                        }
                    }
                    triggerEvent((byte) 1, color, hasWildcard ? 1 : 0);
                    matchCount++;
                    scoreRun(color, start, horizontal, length, multiplier, specials, true);
                    captureCount--;
                    if (horizontal) {
                        // A horizontal run touches one column per cell; a vertical run stays in
                        // the column of its start.
                        for (int i = 0; i < length; i++) {
                            AppTHQpuqu.dirtyColumns[(cell + i) & 7] = true;
                        }
                    } else {
                        AppTHQpuqu.dirtyColumns[cell & 7] = true;
                    }
                    // Each scored run takes one from captureCount. While some remain, scanning
                    // resumes at the next cell; when none remain, the method returns.
                    if (captureCount > 0) {
                        break;
                    }
                    return;
                }
            }
        }
    }

    private static void setPlayersActive(boolean active) {
        players[0].setActive(active);
        if (hasOpponent()) {
            players[1].setActive(active);
        }
    }

    private static final boolean isModeZero() {
        if (mode == 0) {
            return true;
        }
        return false;
    }

    private static boolean isPracticeMatch() {
        if (mode == 1) {
            return true;
        }
        return false;
    }

    private static boolean isNotModeOne() {
        if (!isPracticeMatch()) {
            return true;
        }
        return false;
    }

    private static boolean isModeZeroOrThree() {
        if (mode != 0 && mode != 3) {
            return false;
        }
        return true;
    }

    private static boolean isWon() {
        // Goal matches are judged by their goal alone. Other matches are won when the opponent is
        // down.
        if (isManaGoal()) {
            return isManaFull(0, true);
        }
        if (isCountGoal()) {
            return goalReached();
        }
        if (!players[1].isAlive()) {
            return true;
        }
        return false;
    }

    private static void findMoves() {
        moveCount = 0;
        candidateCount = 0;
        scanMoveLines(true);
        scanMoveLines(false);
        // addCandidate counts the moves in candidateCount.
        moveCount = candidateCount;
        if (moveCount > 0) {
            sortCandidates(0, moveCount - 1);
        }
        if (currentPlayer == 1) {
            // With more than one move available, the opponent takes a random move 10% of the time
            // and the first sorted move otherwise.
            if (moveCount > 1 && randomBelow(100) < 10) {
                choice = randomBelow(moveCount);
                return;
            }
            choice = 0;
        }
    }

    private static void endTurn() {
        if (!isBattleOver()) {
            // The hint timer restarts only while the game is still running.
            hintStartTime = clock.getElapsed();
        }
        triggerEvent((byte) 6, -1, -1);
        heldActionBits = 0L;
        resetSelection();
    }

    private static boolean shouldShowResult() {
        if (isBattleOver() && !resultShown) {
            return true;
        }
        return false;
    }

    /**
     * Reads one effect triple at offset, offset + 1 and offset + 2. EffectPool 6-11, 13 and 17 divide
     * by the amount, so those entries need a non-zero amount.
     */
    private static final void playEffect(int offset, boolean animate) {
        byte effect = levelData[offset];
        int amount = levelData[offset + 1];
        byte param = levelData[offset + 2];
        Creature self = players[currentPlayer];
        Creature target = opponentPlayer();
        switch (effect) {
            case 0:
                return;
            case 1:
            case 25:
                {
                    int healed = self.restoreHitPoints(amount);
                    selectScene(currentPlayer);
                    effectTotal += healed;
                    if (healed > 0) {
                        EffectPool.flash(10);
                    }
                    // Effect 25 heals like 1 but shows no message.
                    if (effect == 1) {
                        showHealMessage(healed);
                        return;
                    }
                    break;
                }
            case 2:
            case 3:
                // Effect 3 only adds its amount to effectTotal, so a later effect in the same
                // chain can use it as a base.
                if (effect == 2) {
                    amount = target.takeDamage(amount, self);
                    selectScene(opponentIndex());
                    EffectPool.show(3, offset);
                    showDamageMessage(amount);
                }
                effectTotal += amount;
                return;
            case 4:
            case 24:
                {
                    // Mana effects store colours 1-based in param; 0..3 is the index into mana.
                    int color = param - 1;
                    int gained = self.addStat(color, amount);
                    selectScene(currentPlayer);
                    EffectPool.gainMana(color);
                    showGainMessage(gained);
                    effectTotal += gained;
                    return;
                }
            case 5:
                extraTurn = true;
                return;
            case 6:
                recordGain(true, self.addXp(countCells(param) / amount, false));
                return;
            case 7:
                effectTotal += countCells(param) / amount;
                // Damage from the cell count is added to what earlier effects accumulated.
                // effectTotal then becomes the damage actually dealt, which may be smaller.
                effectTotal = target.takeDamage(effectTotal, self);
                selectScene(opponentIndex());
                if (effectTotal > 0) {
                    EffectPool.show(3, offset);
                }
                showDamageMessage(effectTotal);
                return;
            case 8:
                {
                    int healed = self.restoreHitPoints(countCells(param) / amount);
                    showHealMessage(effectTotal += healed);
                    if (healed > 0) {
                        EffectPool.flash(10);
                        return;
                    }
                    break;
                }
            case 9:
                recordGain(true, self.addXp(self.currentStats[param - 1] / amount, false));
                return;
            case 10:
                effectTotal += self.currentStats[param - 1] / amount;
                effectTotal = target.takeDamage(effectTotal, self);
                selectScene(opponentIndex());
                showDamageMessage(effectTotal);
                return;
            case 11:
                {
                    int healed = self.restoreHitPoints(self.currentStats[param - 1] / amount);
                    showHealMessage(effectTotal += healed);
                    if (healed > 0) {
                        EffectPool.flash(10);
                        return;
                    }
                    break;
                }
            case 12:
            case 23:
                // Adds amount + 1 to the opponent's counter. Effect 23 also records the amount in
                // lastBonus for a following effect 13.
                extraTurns[opponentIndex()] += amount + 1;
                if (amount > 0) {
                    EffectPool.showBonus();
                }
                if (effect == 12) {
                    showBonusMessage(amount);
                    return;
                }
                lastBonus = amount;
                return;
            case 13:
                {
                    int bonus;
                    int base = bonus = countCells(param) / amount;
                    // Gives one extra point only when no earlier effect set lastBonus. The message
                    // shows lastBonus plus the uncorrected count.
                    if (bonus > 0 && lastBonus == 0) {
                        bonus++;
                    }
                    extraTurns[opponentIndex()] += bonus;
                    if (bonus > 0) {
                        EffectPool.showBonus();
                    }
                    showBonusMessage(lastBonus + base);
                    return;
                }
            case 14:
                for (int color = 0; color < 4; color++) {
                    if (target.currentStats[color] > 0) {
                        EffectPool.loseMana(color);
                    }
                    target.addStat(color, -amount);
                    selectScene(opponentIndex());
                }
                return;
            case 15:
                {
                    // Turns every cell of type amount into param. With param 0 the cells are
                    // emptied, and their columns are marked so they refill.
                    boolean clearing = param == 0;
                    int changed = 0;
                    int cell = 64;
                    while (--cell >= 0) {
                        if (cellType(cell) == amount) {
                            if (animate) {
                                explodeCell(cell);
                            }
                            playClearEffect(cell, animate, animate);
                            setSquare(cell, param);
                            if (clearing) {
                                dirtyColumns[cell & 7] = true;
                            }
                            changed++;
                        }
                    }
                    if (changed > 0) {
                        if (param == 0) {
                            effectShown = true;
                            return;
                        }
                        effectDone = true;
                        return;
                    }
                    break;
                }
            case 17:
                // Effect 17 derives the cell count from mana and then continues into effect 16.
                amount = self.currentStats[param - 1] / amount;
            case 16:
                for (int i = 0; i < amount; i++) {
                    int cell;
                    // Picks random cells, which may repeat, so at most amount cells change. Type
                    // 16 cells and cells already of type param are left alone.
                    if (cellType(cell = randomBelow(64)) != 16 && cellType(cell) != param) {
                        playClearEffect(cell, false, false);
                        setSquare(cell, param);
                        setState((byte) 2);
                    }
                }
                if (param == 0) {
                    effectShown = true;
                    return;
                }
                effectDone = true;
                return;
            case 18:
                {
                    // Here amount holds the 1-based colour, and the mana lost equals the count of
                    // param cells.
                    int color = amount - 1;
                    if (target.currentStats[color] > 0) {
                        EffectPool.loseMana(color);
                    }
                    target.addStat(color, -countCells(param));
                    selectScene(opponentIndex());
                    return;
                }
            case 19:
                {
                    int color = param - 1;
                    if (target.currentStats[color] > 0) {
                        EffectPool.loseMana(color);
                    }
                    target.addStat(color, -amount);
                    selectScene(opponentIndex());
                    return;
                }
            case 20:
                return;
            case 21:
                {
                    int count = countCells(param);
                    // amount holds the 1-based colour. The message adds the accumulated
                    // effectTotal to the cells gained.
                    self.addStat(amount - 1, count);
                    selectScene(currentPlayer);
                    EffectPool.gainMana(amount - 1);
                    showGainMessage(count + effectTotal);
                    return;
                }
            case 22:
                {
                    // Deals amount damage per matching cell. The cells are counted again for the
                    // flash, so the board must not change in between.
                    target.takeDamage(amount * countCells(param), self);
                    selectScene(opponentIndex());
                    if (countCells(param) > 0) {
                        EffectPool.show(3, offset);
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static final void showGainMessage(int value) {
        formatTextBufferNumeric(getString(320));
        appendNumber(textBuffer, 0, value);
        replacePlaceholder(textBuffer, 1, "");
        addPopup(textBuffer.toString(), 2000, 8, 96, 96, false);
    }

    private static final void showHealMessage(int value) {
        formatTextBufferNumeric(getString(319));
        appendNumber(textBuffer, 0, value);
        addPopup(textBuffer.toString(), 2000, 8, 96, 96, false);
    }

    private static final void showDamageMessage(int value) {
        formatTextBufferNumeric(getString(318));
        appendNumber(textBuffer, 0, value);
        addPopup(textBuffer.toString(), 2000, 8, 96, 96, false);
    }

    private static final void showBonusMessage(int value) {
        formatTextBufferNumeric(getString(altMessage ? 40 : 39));
        appendNumber(textBuffer, 0, value);
        addPopup(textBuffer.toString(), 3000, 8, 96, 96, false);
    }

    private static final boolean isManaFull(int playerIndex, boolean flag) {
        Creature player = players[playerIndex];
        for (int color = 0; color < 4; color++) {
            // Every active colour must reach 30. With no active colour the result is true.
            if (canReach(color) && player.currentStats[color] < 30) {
                return false;
            }
        }
        return true;
    }

    // type 16 cells also count as type 7
    private static final int countCells(int type) {
        int count = 0;
        int cell = 64;
        while (--cell >= 0) {
            byte cellType;
            if ((cellType = cellType(cell)) != type && (type != 7 || cellType != 16)) {
                continue;
            }
            count++;
        }
        return count;
    }

    public static final byte cellType(int cell) {
        return (byte) (board[cell] & 0x1f);
    }

    private static final boolean isValidIndex(int cell) {
        if (cell >= 0 && cell < 64) {
            return true;
        }
        return false;
    }

    public static final boolean isHeroTurn() {
        if (currentPlayer == 0) {
            return true;
        }
        return false;
    }

    private static final void scanMoveLines(boolean horizontal) {
        for (int line = 0; line <= 7; line++) {
            for (int i = 0; i <= 7; i++) {
                // Fills the eight cell indices of one row or column. Row 2 gives 16..23, column 2
                // gives 2, 10, ... 58.
                lineSquares[i] = (byte) (horizontal ? (line << 3) + i : (i << 3) + line);
            }
            // Runs of 5 are searched first, then 4, then 3.
            findRuns(horizontal, (byte) 5);
            findRuns(horizontal, (byte) 4);
            findRuns(horizontal, (byte) 3);
        }
    }
    private static int cursorPos;
    private static int counter6;
    private static short[][] tileValues;
    private static int displayIndex;
    private static long cursorPixelPos;
    private static int prevTile;
    private static int lastMoveTick;
    private static int pendingDirection;
    private static boolean awaitingPress;
    private static int idleStart;
    private static int idleDirection;
    private static int lastCheckTick;
    private static byte aiPhase;
    private static int[][] candidates;
    private static byte[] lineSquares;
    private static byte[] lineValues;
    private static int[] fallOffsets;
    private static int[] fallStartTicks;

    // Scores every swap that would complete a run of the given length along lineSquares.
    private static final void findRuns(boolean vertical, byte length)
    {
        // Only inner gaps of the window are tried. For lengths 3, 4 and 5, first is 0, 1, 2 and
        // span is 3, 2, 1. So length 4 tries window positions 1 and 2, and length 5 tries only
        // position 2.
        int first = length - 3;
        int span = 6 - length;

        // Windows start from 0 to 8 − length, so a window never runs past the eighth entry of
        // lineSquares.
        for (int start = 0; start <= 8 - length; ++start)
        {
            for (int k = 0; k < length; ++k)
            {
                lineValues[k] = board[lineSquares[start + k]];
            }

            for (int k = 0; k < span; ++k)
            {
                int pos = first + k;
                int idx = start + pos;
                byte square = lineSquares[idx];
                int row = square >> 3;
                int col = square & 7;
                int before = -1;
                int after = -1;

                // With vertical set, the gap's neighbours are one row down (+8, needs row < 7) and
                // one row up (−8, needs row > 0). Otherwise they are one column left (−1) and
                // right (+1). A neighbour off the board stays −1, which addCandidate ignores.
                if ((vertical && row < 7) || (!vertical && col > 0))
                {
                    before = square + (vertical ? 8 : -1);
                }

                if ((vertical && row > 0) || (!vertical && col < 7))
                {
                    after = square + (vertical ? -8 : 1);
                }

                byte beforePiece = isValidIndex(before) ? board[before] : (byte) 0;
                byte afterPiece = isValidIndex(after) ? board[after] : (byte) 0;
                byte target = 0;
                // The colour to match is the first non-king in the window outside the gap. If all
                // of those are kings, it falls back to the before neighbour, then the after
                // neighbour.
                for (int m = 0; m < length; m++)
                    if (m != first + k)
                    {
                        if (!isKingPiece(target = lineValues[m]))
                            break;
                        target = 0;
                    }
                if (target == 0)
                    target = !isKingPiece(beforePiece) ? beforePiece : afterPiece;
                int ok = 1;
                int weight = 1;
                for (int n = 0; n < length; n++)
                {
                    if (n != first + k)
                    {
                        byte other = lineValues[n];
                        if (!sameSide(target, other))
                        {
                            ok = 0;
                            break;
                        }
                        if (isKingPiece(other))
                            weight *= other + 2 - 9;
                        else if (other == 16)
                            weight *= 5;
                    }
                }
                if (ok != 0)
                {
                    if (sameSide(target, beforePiece))
                    {
                        if (isKingPiece(beforePiece))
                        {
                            weight *= beforePiece + 2 - 9;
                            beforePiece = target;
                        }
                        // A king neighbour moving into the gap is recorded with the window's
                        // colour rather than its own code.
                        addCandidate(beforePiece, before, vertical ? 1 : 2, length, weight);
                    }
                    if (sameSide(target, afterPiece))
                    {
                        if (isKingPiece(afterPiece))
                        {
                            weight *= afterPiece + 2 - 9;
                            afterPiece = target;
                        }
                        addCandidate(afterPiece, after, vertical ? 4 : 8, length, weight);
                    }
                    // In longer windows a piece already in the line can slide into the gap, scored
                    // as a run of 3 in the in-line direction. Length 5 adds both candidates, since
                    // position 2 equals both 5 / 2 and 5 − 3.
                    if (length > 3)
                    {
                        if (pos == length / 2)
                        {
                            addCandidate(target, lineSquares[idx + 1], vertical ? 8 : 1, (byte) 3,
                            weight);
                        }
                        if (pos == length - 3)
                        {
                            addCandidate(target, lineSquares[idx - 1], vertical ? 2 : 4, (byte) 3,
                            weight);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scores moving piece onto square from direction dir; square −1 marks a neighbour that is off
     * the board.
     */
    private static final void addCandidate(byte piece, int square, int dir, byte length, int weight)
    {
        if (square == -1)
        {
            return;
        }

        // Highest score already stored for this square. A new entry is appended only when it beats
        // that, so one square may hold several entries, the newest being its best.
        int best = -1;
        for (int j = 0; j < candidateCount; ++j)
        {
            int[] entry;
            if ((entry = candidates[j])[0] == square && entry[1] > best)
            {
                best = entry[1];
            }
        }

        // The product is cast to byte, so values above 127 wrap; for example, 3 × 50 = 150 becomes
        // −106. Longer runs are multiplied after the cast: length 4 with weight 1 gives 4 × 40 =
        // 160, and length 5 gives 5 × 50 = 250.
        int score = (byte) (length * weight);
        if (length > 3)
        {
            score *= length * 10;
        }

        if (isKingOrSpecial(piece))
        {
            score += 4;
        }
        else if (isManPiece(piece))
        {
            int index = piece - 1;
            // A man earns +3 unless the check below holds, in which case it earns 0. In mode three
            // the check is that canReach fails for its index; otherwise it is that its bit in
            // moveHistory[currentPlayer] is already set.
            score += ((isManaGoal() ? !canReach(index) : (moveHistory[currentPlayer] & (1 << index)) != 0) ? 1 : 0) != 0 ? 0 : 3;
        }
        else if (piece == 5)
        {
            score += 2;
        }
        else if (piece == 6)
        {
            ++score;
        }

        if (score > best)
        {
            // Entry layout: [0] square, [1] score, [2] direction bit, [3] piece, [4] length.
            candidates[candidateCount][0] = square;
            candidates[candidateCount][1] = score;
            candidates[candidateCount][2] = dir;
            candidates[candidateCount][3] = piece;
            candidates[candidateCount][4] = length;
            ++candidateCount;
        }
    }

    // Quicksort of the candidates by descending score.
    private static final void sortCandidates(int lo, int hi)
    {
        // Hoare-style partition, descending by entry[1]. It needs lo <= hi as valid indices;
        // entries equal to the pivot may land on either side.
        int left = lo;
        int right = hi;
        int pivot = candidates[(lo + hi) / 2][1];
        do
        {
            while (candidates[left][1] > pivot)
            {
                ++left;
            }

            while (candidates[right][1] < pivot)
            {
                --right;
            }

            if (left <= right)
            {
                int[] tmp = candidates[left];
                candidates[left] = candidates[right];
                candidates[right] = tmp;
                ++left;
                --right;
            }
        }
        while (left <= right);

        if (lo < right)
        {
            sortCandidates(lo, right);
        }

        if (left < hi)
        {
            sortCandidates(left, hi);
        }
    }

    /**
     * Marks every run of 3 or more matching squares in all eight lines. With horizontal set each
     * line is a row walked by column (line × 8 + pos); otherwise it is a column walked by row.
     */
    private static void scanLines(boolean horizontal)
    {
        int square = -1;
        for (int line = 0; line <= 7; line++)
        {
            byte lead = -1;
            byte runLength = 0;
            int runStart = 0;
            // piece and lead start at −1 on each line, and −1 matches nothing. So a run never
            // continues from the previous line, and the first square always opens a new run.
            byte piece = -1;
            for (int pos = 0; pos <= 7; pos++)
            {
                int prevSquare = square;
                if (horizontal)
                    square = (line << 3) + pos;
                else
                    square = (pos << 3) + line;
                byte prevPiece = piece;
                boolean isMan = isManPiece(piece = cellType(square));
                if (sameSide(piece, lead))
                {
                    runLength++;
                    // Once a run led by a king meets a man, the man becomes the lead, so later
                    // squares must match that colour.
                    if (isKingPiece(lead) && isMan)
                        lead = piece;
                }
                else
                {
                    if (runLength >= 3)
                        markRun(runStart, runLength, horizontal);
                    // A king just before a man also joins the man's new run, which then starts at
                    // the king's square with length 2. For example, 1, 9, 2 yields the runs 1–9
                    // and 9–2.
                    if (isMan && isKingPiece(prevPiece))
                    {
                        runLength = 2;
                        lead = piece;
                        runStart = prevSquare;
                    }
                    else
                    {
                        runStart = square;
                        runLength = 1;
                        lead = piece;
                    }
                }
                // A run still open at the last square is closed here, since no mismatch follows
                // it.
                if (pos == 7 && runLength >= 3)
                    markRun(runStart, runLength, horizontal);
            }
        }
    }

    private static final void markRun(int start, int count, boolean horizontal)
    {
        for (int i = 0; i < count; i++)
            setFlag(start + (horizontal ? 1 : 8) * i, horizontal, true);
        captureCount++;
    }

    private static byte playClearEffect(int square, boolean highlight, boolean showBurst)
    {
        byte piece;

        int color = 13421772;

        switch (piece = cellType(square))
        {
            case 6:
                color = 16754495;
                break;

            case 5:
                color = 15663354;
                break;

            case 7:
                color = 16777215;
                break;

            case 1:
                color = 2288671;
                break;

            case 2:

                color = 15204352;
                break;

            case 3:

                color = 16181760;
                break;

            case 4:

                color = 40928;
                break;
        }

        int x = columnX(square) + 24;
        int y = rowY(square) + 109;
        EffectPool.queueStars(x, y, 5, color);

        if (piece > 0 && piece < 5)
        {
            if (highlight)
            {
                // The highlight offset is 46 to 87, shifted by 118 when currentPlayer is 1 on a
                // human turn.
                int off = 60 + randomBelow(42) - 14;

                if ((hasOpponent() && currentPlayer == 1))
                {
                    off += 118;
                }

                EffectPool.queueEffect(x, y, off, 71, 8, piece);
            }
        }


        if (piece == 7 && hasOpponent() && showBurst)
        {
            // The burst offset is 34, or 152 for currentPlayer 0, and its position jitters by 0 to
            // 21 on each axis.
            int off = 34;

            if (currentPlayer == 0)
            {
                off += 118;
            }

            EffectPool.queueBurst(x + randomBelow(22), y + randomBelow(22), off, 64, currentPlayer);
        }

        // Always returns 0.
        return 0;
    }

    private static void setSquare(int square, byte piece)
    {
        // Writing the whole byte also drops both flag bits of the square.
        board[square] = piece;
        setState((byte) 2);
        // boardHash has one bit per square, and squares 0 to 63 fit a long.
        boardHash = withBit(boardHash, square, true);
    }


    private static void explodeCell(int square)
    {
        byte piece;

        if ((piece = board[square]) != 0)
        {
            int factor = 1;

            if (isKingPiece(piece))
            {
                factor = piece + 2 - 9;

                // A king is shown as a random man from 2 to 4, and its code − 7 is shown as
                // "+factor".
                piece = (byte) (1 + randomBelow(3) + 1);
            }

            scoreRun(piece, square, false, 1, factor, ((piece == 16) ? 1 : 0), false);
            String text = formatTextBufferNumeric("+").append(factor).toString();

            int rank = pieceRank(piece);

            addPopup(text, 1300, rank, columnX(square) + 12, rowY(square), true);
        }
    }

    private static void scoreRun(int piece, int square, boolean horizontal, int count, int weight,
                                   int specials, boolean showDetail)
    {
        int amount = count;
        Creature mine = players[currentPlayer];
        Creature other = opponentPlayer();

        if (isManPiece(piece))
        {
            int product = count * weight;

            amount = mine.addStat(piece - 1, product);
            selectScene(currentPlayer);
        }
        else if (isKingOrSpecial(piece) && hasOpponent())
        {
            // Each special adds 4 to the bonus count.
            amount = mine.applyStat4Bonus(count + (specials << 2));

            if (isManaGoal())
            {
                takeFromSlot(amount, other, opponentIndex());
            }
            else if (other != null)
            {
                amount = other.takeDamage(amount, mine);

                selectScene(opponentIndex());
            }

            mine.takeDamage(applyModifier((byte) 4, 0, 3, other), other);
            selectScene(currentPlayer);
        }
        else if (piece == 6)
        {
            amount = mine.addGold(amount, true);
            recordGain(false, amount);

            if (other != null)
            {
                other.takeDamage(applyModifier((byte) 4, 0, 4, mine), mine);

                selectScene(opponentIndex());
            }
        }
        else if (piece == 5)
        {
            mine.addXp(amount, false);
            recordGain(true, amount);

            if (other != null)
            {
                other.takeDamage(applyModifier((byte) 4, 0, 5, mine), mine);

                selectScene(opponentIndex());
            }
        }
        else if (piece == 8)
        {
            advanceCounter(count);
        }

        if (showDetail)
        {
            int target;

            if (count == 5)
            {
                // A five-run puts the new piece 0 to 4 steps along the run at random. Shorter runs
                // use the middle square; for example, count 3 from square 10 with horizontal false
                // gives 10 + 8 = 18.
                target = moveTarget(square, horizontal ? 2 : 4, randomBelow(5));
            }
            else
            {
                target = square + (count / 2) * (horizontal ? 1 : 8);
            }

            int textX = 0;
            int textY = 0;

            if (target >= 0)
            {
                textX = columnX(target) + 12;
                textY = rowY(target);
            }

            boolean bonus = mine.rollBonusSuccess(piece);

            if (count >= 3)
            {
                addPopup(formatTextBufferNumeric("+").append(amount).toString(), 1300,
                pieceRank(piece), textX, textY, true);
            }

            int popupY = 96;

            if (count > 3 || mine.rollSuccess(piece))
            {

                bonusFlag = true;

                if (count > 3)
                {
                    if (isCountGoal())
                    {
                        long bit;

                        if (horizontal)
                        {
                            // pendingMask uses bits 0–7 for the rows of horizontal runs and bits
                            // 8–15 for the columns of the others.
                            bit = square >> 3;
                        }
                        else
                        {
                            bit = 8 + (square & 7);
                        }

                        pendingMask = (int) withBit(pendingMask, bit, true);

                        if (count == 5)
                        {
                            int candidate, differs;

                            // pick a random square outside the matched row or column
                            do
                            {
                                candidate = randomBelow(64);

                                differs = (horizontal ? (candidate >> 3 != square >> 3)
                                : ((candidate & 7) != (square & 7))) ? 1 : 0;
                            }
                            while (differs == 0);

                            setSquare(candidate, (byte) 8);

                            addPopup(getString(44), 1000, 8, 96, 144, false);
                        }
                    }

                    String text = formatIntBuffer(count).toString();

                    replacePlaceholder(formatTextBufferNumeric(getString(24)), 0, text);

                    addPopup(textBuffer.toString(), 2000, 9, 96, popupY, false);

                    popupY += fontLineHeight(9);

                    if (!isCountGoal())
                    {
                        addPopup(getString(25), 2000, 8, 96, popupY, false);

                        popupY += fontLineHeight(8);
                    }

                    if (count == 5)
                    {
                        bonus = true;
                    }
                    else
                    {
                        tryAssignUnit((byte) 1);
                    }

                    triggerEvent((byte) 2, count, 0);
                }
                else if (!isCountGoal())
                {
                    addPopup(getString(33), 2000, 8, 96, popupY, false);

                    popupY += fontLineHeight(8);

                    addPopup(getString(34), 2000, 8, 96, popupY, false);

                    popupY += fontLineHeight(8);
                }
            }

            if (bonus)
            {
                setSquare(target, randomKing());

                addPopup(getString(26), 2000, 8, 96, popupY, false);

                popupY += fontLineHeight(8);
            }

            if (matchCount == 5)
            {
                recordGain(true, 20);
                mine.addXp(20, false);

                if (currentPlayer == 0)
                {
                    addPopup(getString(27), 2000, 9, 96, popupY, false);

                    popupY += fontLineHeight(9);

                    String text = formatIntBuffer(20).toString();

                    formatTextBufferNumeric(getString(28));

                    replacePlaceholder(textBuffer, 0, text);

                    addPopup(textBuffer.toString(), 1300, 8, 96, popupY, false);
                }
            }
        }
    }

    private static void recordGain(boolean healing, int amount)
    {
        // Only player 0's amounts are counted: healing adds to comboCount, otherwise to bestScore.
        if (currentPlayer != 0)
            return;
        if (healing)
            comboCount += amount;
        else
            bestScore += amount;
    }

    private static int pieceRank(int piece)
    {
        switch (piece)
        {
            case 1:
                return 4;

            case 2:
                return 5;

            case 3:
                return 7;

            case 4:
                return 1;

            case 5:
                return 3;

            case 6:
                return 2;

            case 7:
                return 6;
        }

        // Codes without a case, kings included, rank 6 like a 7.
        return 6;
    }

    private static void initSquare(int square, int value, int delay)
    {
        // −value << 12 equals −value × 4096, so 8 gives −32768. isLocked holds while the entry
        // stays negative.
        fallOffsets[square] = -value << 12;
        fallStartTicks[square] = battleClock.getElapsed() + delay;
        fallingCount++;
    }

    private static boolean isLocked(int square)
    {
        if (fallOffsets[square] < 0)
        {
            return true;
        }

        return false;
    }

    private static Creature opponentPlayer()
    {
        if (hasOpponent())
        {
            return players[opponentIndex()];
        }

        return null;
    }

    private static int opponentIndex()
    {
        if (hasOpponent())
        {
            // Swaps 0 and 1. The result is −1 when hasOpponent is false, and opponentPlayer is
            // then null.
            return (currentPlayer + 1) % 2;
        }

        return -1;
    }

    private static boolean hasFlag(int square, boolean horizontal)
    {
        if ((board[square] & (horizontal ? 128 : 64)) != 0)
        {
            return true;
        }

        return false;
    }

    private static void setFlag(int square, boolean horizontal, boolean on)
    {
        // horizontal selects 128 (true) or 64 (false); clearing leaves every other bit as it was.
        if (on)
        {
            // set flag bit 128 or 64
            board[square] = (byte) (board[square] | (horizontal ? 128 : 64));
            return;
        }

        // clear flag bit 128 or 64
        board[square] &= horizontal ? 127 : 191;

    }


    private static void aiStep(boolean ai)
    {
        if (setWaitingStatus())
        {
            return;
        }

        if (isHeroTurn())
        {
            int moveResult = readInput(false, true, true, true, true);

            if (isFirePressed())
            {
                setSelectionActive(hasSelection());

                pendingEvent = 71;
                heldActionBits = 0L;
                clearKeyState();
                return;
            }

            if (moveResult != 0)
            {
                int row = cursorSquare >> 3;
                int col = cursorSquare & 7;
                int dirMask;

                if ((dirMask = readInput(false, row > 0, row < 7, col > 0,
                col < 7)) != 0)
                {

                    byte target = moveTarget(cursorSquare, dirMask, 1);

                    if (ai)
                    {
                        // The AI moves only once cursorMoveDelay ticks have passed since the last
                        // move, or at once while awaitingPress is set.
                        if (battleClock.getElapsed() - lastMoveTick > cursorMoveDelay || awaitingPress)
                        {
                            moveCursorTo(target);
                            pendingDirection = dirMask;
                            heldActionBits = 0L;
                            clearKeyState();
                        }
                    }
                    else
                    {
                        toSquare = target;

                        pendingEvent = 70;
                    }
                }
                else
                {
                    idleStart = battleClock.getElapsed();
                    idleDirection = moveResult;
                }

                awaitingPress = false;
            }
            else
            {
                // Resets the cursor delay to 400. Each moveCursorTo then cuts it to 5/8, never
                // below 70: 400, 250, 156, 97, 70.
                cursorMoveDelay = 400;
                awaitingPress = true;
            }
        }
        else
        {
            int now;
            if ((now = battleClock.getElapsed()) - lastCheckTick > 500)
            {
                lastCheckTick = now;

                int[] entry = candidates[getSelectedSlot()];
                if (ai)
                {
                    // Phases run 0 to decide, then either 1→4→5→6 for a skill or 2→3 to move the
                    // cursor and commit. From 6 it returns to 0. Each step waits over 500
                    // battleClock ticks.
                    if (aiPhase == 0)
                    {
                        // The skill path is taken with a chance of 20 + 2 × experienceLevel
                        // percent. It applies only outside modes two and three, for a length-3
                        // candidate whose piece is not 7 or 16, when players[1].isMaskSet() holds.
                        if (!isModeTwoOrThree() && entry[4] == 3 && !isKingOrSpecial(entry[3]) && players[1].isMaskSet() && randomBelow(100) < 20 + (players[1].experienceLevel << 1))
                        {
                            aiPhase = 1;
                        }
                        else
                        {
                            aiPhase = 2;
                        }
                    }


                    if (aiPhase == 2)
                    {
                        moveCursorTo(entry[0]);

                        aiPhase = 3;
                        return;
                    }
                    else if (aiPhase == 1)
                    {
                        pendingEvent = 72;
                        aiPhase = 4;
                        return;
                    }

                    if (aiPhase == 4)
                    {
                        // pick is a random index among the set bits of cachedMask. The skill whose
                        // pickSkill equals the found slot gives skillCursor.
                        int pick = randomBelow(countSetBits(players[1].cachedMask));

                        int slot = packedFieldAt(players[1].cachedMask, pick, 45, 45, true);
                        for (int i = countSetBits(players[1].skills); --i >= 0;)
                        {

                            if (slot == players[1].pickSkill(i))
                            {
                                skillCursor = i;
                            }
                        }

                        aiPhase = 5;
                        return;
                    }
                    else if (aiPhase == 5)
                    {
                        aiPhase = 6;
                        pendingEvent = 72;
                        return;
                    }

                    if (aiPhase == 3)
                    {
                        setSelectionActive(hasSelection());
                        pendingEvent = 71;
                    }
                    else
                    {
                        aiPhase = 0;
                    }

                }
                else
                {
                    toSquare = moveTarget(cursorSquare, entry[2], 1);
                    pendingEvent = 70;
                }
            }
        }
    }


    private static void moveCursorTo(int square)
    {
        boolean tileChanged = cursorSquare != prevTile;

        if (!tileChanged)
        {
            prevTile = cursorSquare;
        }

        lastMoveTick = battleClock.getElapsed();

        cursorSquare = square;

        cursorMoveDelay = maxOf(70, cursorMoveDelay * 5 / 8);
    }

    private static byte moveTarget(int square, int dir, int steps)
    {
        int dirX = dpadX(dir);

        // Each step moves dpadX columns and dpadY rows (× 8); the sum is cast to byte.
        return (byte) (square + dirX * steps + (dpadY(dir) << 3) * steps);
    }


    private static boolean hasOpponent()
    {
        if (!isCountGoal())
        {
            return true;
        }

        return false;
    }


    private static boolean canReach(int target)
    {
        if (weightOf(tableLookup(13, players[1].kind, 29), target) > 0)
        {
            return true;
        }

        return false;
    }

    private static final void refreshTurn()
    {
        prevTile = cursorSquare;

        int col = cursorSquare & 7;

        int row = cursorSquare >> 3;

        // Square 10 (column 2, row 1) gives (51, 26).
        cursorPixelPos = packLongs(col * 24 + 3, row * 24 + 2);
    }


    private static final byte playerType(int index)
    {
        int mask = 0;
        Creature player = players[index];
        for (int i = 0, count = countSetBits(player.skills); i < count; i++)
        {
            loadStatRow(player.pickSkill(i));
            for (int k = 0; k < 4; k++)
            {
                if (audioData[k] > 0)
                {
                    mask |= 1 << k;
                }
            }
        }

        // A low bit stays set only for a k where no skill left audioData[k] above 0. audioData is
        // read after each finishUnit call.
        return (byte) (0xf & ~mask);
    }

    private static void fillBoard()
    {
        fallOffsets = new int[64];
        fallStartTicks = new int[64];
        // updateTurn moves the falling pieces through the fall arrays and fallingCount.
        fallingCount = 0;
        byte prevA = 0;
        byte prevB = 0;
        byte square = 0;
        for (int row = 0; row <= 7; row++)
        {
            for (int col = 0; col <= 7; col++)
            {
                byte piece;
                // From row 2 on, a piece may not form three with the two squares above it. Only
                // from column 2 on is it also checked against the two to its left. In rows 0–1,
                // prevA and prevB carry over from the end of the previous row, so columns 0 and 1
                // are checked against those.
                if (row > 1)
                    do
                    {
                        piece = randomPiece(cellType(square - 8),
                        cellType(square - 16));
                    }
                    while (col > 1 && compatible3(piece, prevA, prevB));
                else
                    piece = randomPiece(prevA, prevB);
                setSquare(square, piece);
                prevB = prevA;
                prevA = piece;
                // Each lower row starts 50 earlier, on top of a base of 200, a column-based sine
                // term and 0 to 99 at random.
                initSquare(square, 8, (7 - row) * 50 + 200 - sinScaled(col * 180 / 8, 200)
                + randomBelow(100));
                square++;
            }
        }
    }


    private static boolean compatible3(byte piece1, byte piece2, byte piece3)
    {
        // All three pairs are tested because two men of different colours can each match the same
        // king. For example, 1, 9, 2 passes on both king pairs but fails on the 1–2 pair.
        if (sameSide(piece1, piece2) && sameSide(piece2, piece3) && sameSide(piece1, piece3))
            return true;
        return false;
    }

    private static byte randomPiece(byte first, byte second)
    {
        byte piece;
        while (compatible3(piece = pickPiece(), first, second))
            ;
        return piece;
    }

    private static byte pickPiece()
    {
        // In mode two, r < 5 gives 8 (5 %). Otherwise r < 2 gives a random king (2 %). Any other
        // roll picks 1 to 7 uniformly, and a 7 becomes 16 when r is 2 to 9.
        int r = randomBelow(100);

        byte type;
        if (isCountGoal() && r < 5)
        {
            type = 8;
        }
        else if (r < 2)
        {
            type = randomKing();
        }
        else
        {
            type = (byte) (1 + randomBelow(7));

            if (type == 7 && r < 10)
            {
                type = 16;
            }
        }

        return type;
    }

    private static byte randomKing()
    {
        // Kings here are 9 to 12, inside the 9–15 range isKingPiece accepts.
        return (byte) (9 + randomBelow(4));
    }

    private static boolean hasSelection()
    {
        if (fromSquare != -1)
        {
            return true;
        }

        return false;
    }

    public static final int columnX(int square)
    {
        // Squares are 24 pixels on a side, so column 7 starts at x = 168.
        return (square & 7) * 24;
    }

    public static final int rowY(int square)
    {
        return (square >> 3) * 24;
    }

    private static void setSelectionActive(boolean clear)
    {

        // true clears the selection and false selects the cursor square, so
        // setSelectionActive(hasSelection()) toggles it.
        fromSquare = clear ? -1 : cursorSquare;
    }


    private static boolean isKingPiece(int piece)
    {
        if (9 <= piece && piece <= 15)
        {
            return true;
        }

        return false;

    }

    private static boolean isManPiece(int piece)
    {
        if (1 <= piece && piece <= 4)
        {
            return true;
        }

        return false;
    }


    private static boolean isKingOrSpecial(int piece)
    {
        if (piece == 7 || piece == 16)
        {
            return true;
        }

        return false;
    }


    /**
     * Match rule for lines. Equal codes always match. Men 1–4 match any king 9–15. Codes 5, 6 and
     * 8 match only themselves, and 7 and 16 match each other. Any other code, kings included,
     * matches every man and king. The relation is not transitive, so callers must compare every
     * pair.
     */
    private static boolean sameSide(int pieceA, int pieceB)
    {

        if (pieceA == pieceB)
            return true;
        switch (pieceA)
        {
            case 1:
            case 2:
            case 3:
            case 4:

                return isKingPiece(pieceB);

            case 5:
            case 6:
            case 8:
                return false;

            case 7:
                if (pieceB == 16)
                    return true;
                return false;

            case 16:
                if (pieceB == 7)
                    return true;
                return false;

            default:
                return isManPiece(pieceB) || isKingPiece(pieceB);
        }
    }
    protected static int screenState;
    protected static final Object[] resourceObjects = new Object[15];
    private static boolean soundEnabled;
    private static int viewHeight;
    private static byte[][] mapLayers;
    private static short[][] animationFrames;
    private static int statusTimer;
    private static long idleTime;
    private static long keyTime;
    private static int[][] layoutRects;
    private static int[] menuOffsets;
    private static int[] menuWidths;
    private int startAttempts;
    private static int messageLength;
    private static String messageText;
    private static int messageIndex;
    private static String headerText;
    private static short[] textOffsets;
    private static char lastChar;
    private static int pageIndex;
    private static int selectedIndex;
    private static int menuCount;
    private static int choice;
    private static byte[] slotCodes;
    private static byte[] slotEndStage;
    private static byte[] slotState;
    private static byte[][] slotSteps;
    private static int[] slotCursor;
    private static int[][] slotStats;
    private static boolean randomSlotAdded;
    private static int lastPrimaryStat;
    private static int lastSecondaryStat;
    private static long rotateAngle;
    private static long bonusMask;
    private static byte upgradeMask;
    private static boolean specialHintQueued;
    private static boolean fastMode;

    // adds delta to value and wraps the result around a fixed range; low and high are not read
    private static final int wrapPosition(int low, int high, int value, int delta) {
        int result;
        // The kept range is -24..192, which is 217 values, so wrapping adds or subtracts 217. For
        // example, 190 + 5 = 195 becomes -22. Only one wrap is applied, so a delta of more than
        // 217 can still leave the result outside the range.
        if ((result = value + delta) > 192) {
            result -= 217;
        } else if (result < -24) {
            result += 217;
        }

        return result;
    }

    private static boolean isInGameState() {
        // && binds tighter than ||, so screen 85 counts only when captureCount is 0.
        return currentScreen == 84 || currentScreen == 89 || currentScreen == 85 && captureCount == 0;
    }

    private static int getSelectedSlot() {
        if (candidateCount <= 0) {
            return -1;
        } else {
            // This returns -1 when there are no candidates. In phase zero it always picks slot 0.
            return isHeroTurn() ? 0 : choice;
        }
    }

    private static int phaseElapsed() {
        return battleClock.getElapsed() - turnStartTime;
    }

    private static void handleStateUpdate() {
        if (mode2 == 0) {
            battleClock.updateElapsed();
            EffectPool.updateAll(battleClock.getElapsed());
            if (levelUpFlag) {
                drawIntro(true);
                // fastMode is set only around the getString(50) lookup and then cleared.
                fastMode = true;
                drawMessage(getString(50));
                fastMode = false;
            } else {
                drawScene(commandBytes[0] != 19 && commandBytes[0] != 20);
            }
        } else if (mode2 == 1) {
            if (currentScreen == 64) {
                drawMenuItems();
            } else {
                String message = null;
                if (levelUpFlag) {
                    fastMode = true;
                    message = getString(50);
                    fastMode = false;
                }

                showMessage(message, true);
            }
        } else if (mode2 == 2) {
            showMessage(null, false);
        }

        if (!messageShowing) {
            drawDialog(getFrameProgress() < 100, false, false, mode2 != 1);
        }

        drawFooter();
    }

    private static String buildMessage() {
        // The message string is 155 plus the first queued code. Code 44 adds an extra segment.
        formatTextBufferNumeric(getString(155 + commandBytes[0]));
        if (commandBytes[0] == 44) {
            appendNumber(textBuffer, 0, 10);
        }

        return textBuffer.toString();
    }

    private static boolean isActiveTurn() {
        return active && isNotModeOne() && health <= 2;
    }

    public static final boolean isTutorialWon() {
        return health == 2;
    }

    private static void triggerEvent(byte event, int param2, int param3) {
        if (active) {
            // Events 1..7 get through only when not in mode one and health is 3 or less. Event 0
            // and events 8 and above pass whenever active is set.
            if (event >= 8 || event <= 0 || !isPracticeMatch() && health <= 3) {
                switch (event) {
                    case 0:
                        // health is pre-incremented, so the first three event-0 calls push 0, 14
                        // and 24 in turn. Later calls choose by mode.
                        if (++health <= 3) {
                            switch (health) {
                                case 1:
                                    pushEvent((byte) 0);
                                    break;
                                case 2:
                                    slotMode[0] = 1;
                                    pushEvent((byte) 14);
                                    break;
                                default:
                                    pushEvent((byte) 24);
                            }
                        } else if (isCountGoal()) {
                            pushEvent((byte) 36);
                        } else if (isManaGoal()) {
                            pushEvent((byte) 41);
                        } else {
                            Creature creature = players[1];

                            boolean hasAnyRank = false;

                            for (int rank = 0; rank < 4; ++rank) {
                                if (creature.hasResistance(rank)) {
                                    hasAnyRank = true;
                                    break;
                                }
                            }

                            if (hasAnyRank) {
                                pushEvent((byte) 44);
                            }
                        }

                        return;
                    case 1:
                        boolean pushed = false;
                        if (keyCheck >= 1) {
                            if (isManPiece(param2)) {
                                pushed = pushEvent((byte) 4);
                                if (param3 == 1) {
                                    pushed = pushEvent((byte) 8);
                                }
                            } else if (isKingOrSpecial(param2)) {
                                pushed = pushEvent((byte) 5);
                            } else if (param2 == 6) {
                                pushed = pushEvent((byte) 6);
                            } else if (param2 == 5) {
                                pushed = pushEvent((byte) 7);
                            }
                        }

                        if (!pushed && hasFlag((byte) 5)) {
                            pushEvent((byte) 9);
                        }

                        if (health == 2) {
                            pushEvent((byte) 18);
                        }
                        break;
                    case 2:
                        if (param2 == 4) {
                            pushEvent((byte) 10);
                        } else if (param2 == 5) {
                            pushEvent((byte) 11);
                        }
                        break;
                    case 3:
                        if (health == 2 && keyCheck > 2 && currentPlayer == 0) {
                            pushEvent((byte) 16);
                        }

                        // Only the first two drops while health is 1 push an event. Further drops
                        // only count.
                        if (health == 1) {
                            ++dropCounter;
                            if (dropCounter == 1) {
                                pushEvent((byte) 2);
                            } else if (dropCounter == 2) {
                                pushEvent((byte) 3);
                            }
                        }
                        break;
                    case 4:
                        if (hasFlag((byte) 20)) {
                            pushEvent((byte) 21);
                        }
                        break;
                    case 5:
                        if (isHeroTurn() && health == 2) {
                            pushEvent((byte) 19);
                            if (player.isMaskSet()) {
                                pushEvent((byte) 20);
                            }
                        }
                        break;
                    case 6:
                        // Event 6 sets energy to -1 without queueing anything.
                        energy = -1;
                        break;
                    case 7:
                        if (health <= 1) {
                            // The queue is emptied before the fixed set is pushed, so these codes
                            // are queued in this order unless already flagged.
                            historyCount = 0;
                            if (hasMovesLeft()) {
                                pushEvent((byte) 13);
                            }

                            pushEvent((byte) 4);
                            pushEvent((byte) 5);
                            pushEvent((byte) 6);
                            pushEvent((byte) 7);
                            pushEvent((byte) 8);
                            pushEvent((byte) 10);
                            pushEvent((byte) 11);
                            pushEvent((byte) 12);
                            addFlag((byte) 9);
                        }
                        break;
                    case 8:
                        if (isActiveTurn() && countBits(player.revealedStages) > 1) {
                            pushEvent((byte) 25);
                        }
                        break;
                    case 9:
                        pushEvent((byte) 28);
                        specialHintQueued = true;
                        break;
                    case 10:
                        if (countBits(player.revealedStages) >= 4) {
                            pushEvent((byte) 32);
                        }
                        break;
                    case 11:
                        if (hasEnough(3)) {
                            pushEvent((byte) 35);
                        }
                        break;
                    case 12:
                        if (countSetBits(player.conditionsMet) > 0) {
                            pushEvent((byte) 39);
                        }
                        break;
                    case 13:
                        if (hasEnough(2)) {
                            pushEvent((byte) 33);
                        }
                        break;
                    case 14:
                        if (hasEnough(5)) {
                            pushEvent((byte) 31);
                        }
                        break;
                    case 15:
                        if (hasMaxRank(altPlayer.kind)) {
                            pushEvent((byte) 40);
                        }
                        break;
                    case 17:
                        pushEvent((byte) 12);
                }

            }
        }
    }

    /**
     * This appends a code to the history only if it is not already set in eventMask, not already
     * queued, and the history holds fewer than 10 entries. It returns true only when the code was
     * appended, and each append restarts the timer.
     */
    private static boolean pushEvent(byte code) {
        if (active && !hasFlag(code) && historyCount < 10) {
            byte alreadyQueued = 0;

            for (int i = 0; i < historyCount; ++i) {
                if (commandBytes[i] == code) {
                    alreadyQueued = 1;
                    break;
                }
            }

            if (alreadyQueued == 0) {
                commandBytes[historyCount++] = code;
                resetTimer();
            }

            return alreadyQueued == 0;
        } else {
            return false;
        }
    }

    private static boolean setWaitingStatus() {
        if (hasPending()) {
            pendingEvent = 67;
            return true;
        } else {
            return false;
        }
    }

    private static boolean hasPending() {
        return historyCount > 0;
    }

    private static final void addFlag(byte bit) {
        eventMask = withBit(eventMask, bit, true);
    }

    private static boolean hasFlag(byte bit) {
        return isBitSet(eventMask, bit);
    }

    private static void runSteps() {
        while (canStep()) {
            incrementCursor();
        }

    }

    private static final boolean canStep() {
        // The table holds 126 rows in mode 8 and 10 otherwise. Stepping continues while a next row
        // exists and its column 0 is zero. So runSteps stops either on the row before the first
        // nonzero one or on the last row.
        return getCursorValue() < (getMode() == 8 ? 126 : 10) - 1 && tableLookup(getMode(), getCursorValue() + 1, 0) == 0;
    }

    private static int getCursorValue() {
        return activeSlot < 0 ? -1 : slotCursor[activeSlot];
    }

    private static int computeTime(byte index) {
        if (isDead(index)) {
            return -1;
        } else {
            int offset;
            // State 0 reads column 1 and state 1 reads column 3. Later states read column 9. Dead
            // slots have no time and return -1.
            switch (slotState[index]) {
                case 0:
                    offset = 1;
                    break;
                case 1:
                    offset = 3;
                    break;
                default:
                    offset = 9;
            }

            int totalTime = tableLookup(11, slotCodes[index], offset);
            // Besides returning the time, this lookup can set health to 1 when the time is 125 and
            // getFlagCount(17L) returns 1.
            if (totalTime == 125 && fieldAt(17L) == 1) {
                health = 1;
            }

            return totalTime;
        }
    }

    private static final void incrementCursor() {
        ++slotCursor[activeSlot];
        resetTimer();
    }

    private static final void advanceSlot(boolean justArrived) {
        // Slots move through states 0, 1 and 2. In state 1, the step index advances only on
        // arrival, and the slot leaves state 1 once no eligible step remains. The time is
        // recomputed only when the state actually changed.
        if (slotState[activeSlot] < 2) {
            byte oldState = slotState[activeSlot];
            if (slotState[activeSlot] == 1) {
                if (oldState == 1 && justArrived) {
                    ++slotMode[activeSlot];
                }

                if (!isEligible(activeSlot)) {
                    ++slotState[activeSlot];
                } else {
                    showCreatureInfo(getCurrentSlot(activeSlot), player.experienceLevel, false);
                }
            } else {
                ++slotState[activeSlot];
                byte newScene = getCurrentSlot(activeSlot);
                if (newScene != -1) {
                    showCreatureInfo(newScene, player.experienceLevel, false);
                }
            }

            if (oldState != slotState[activeSlot] && !isDead(activeSlot)) {
                slotCursor[activeSlot] = computeTime(activeSlot);
            }
        } else {
            // finishUnit runs before removeAt because it reads stats through activeSlot, and
            // removeAt clears activeSlot and overwrites the row.
            if (isDead(activeSlot)) {
                finishUnit(activeSlot);
                removeAt(activeSlot);
            }

        }
    }

    private static boolean isDead(byte slot) {
        return slot >= 0 && slotCodes[slot] < 0;
    }

    private static int getValue(byte slot) {
        if (slot == -1) {
            return -1;
        } else if (isDead(slot)) {
            return getCurrentSlot(slot);
        } else {
            return !isEligible(slot) ? -1 : tableLookup(11, slotCodes[slot], 4 + getCurrentSlot(slot));
        }
    }

    private static int getMode() {
        // Mode 9 applies only when the active slot holds a code of 18 or more and has reached
        // state 2.
        return activeSlot >= 0 && slotCodes[activeSlot] >= 18 && slotState[activeSlot] >= 2 ? 9 : 8;
    }

    private static String buildLabel() {
        int cursor = getCursorValue();
        int mode = getMode();
        // Mode 9 labels start at string 599, which is 473 + 126. Its 10 rows end at 608, inside
        // the 614-entry table.
        formatTextBufferNumeric(getString(cursor + 473 + (mode == 9 ? 126 : 0)));
        if (tableLookup(mode, cursor, 4) != 0) {
            replacePlaceholder(textBuffer, 0, player.name);
        }

        return textBuffer.toString();
    }

    private static int getCount(boolean asHost) {
        return tableLookup(getMode(), getCursorValue(), asHost ? 1 : 3);
    }

    private static boolean hasNext() {
        return getCount(false) >= 0;
    }

    private static int getTotal(boolean asHost) {
        return tableLookup(12, getCount(asHost), 0);
    }

    private static void addUnit(byte code) {
        // At most three slots are kept. When the board is full, the last slot is dropped before
        // the new one is written.
        if (unitCount >= 3) {
            removeAt(unitCount - 1);
        }

        // A code of zero or more reads the unit from table 11. A negative code builds a random
        // unit, and isDead later treats that negative code as dead.
        boolean fromPacked = code >= 0;
        activeSlot = unitCount;
        slotCodes[unitCount] = code;
        slotStartStage[unitCount] = player.stage;
        slotState[unitCount] = 0;
        if (!fromPacked) {
            // A draw from 0..12 is accepted only if it is in the player's range, not already on
            // the board, not the default code's target, and not one of the first active unit's
            // three target columns. Otherwise it is redrawn.
            while (true) {
                byte candidate = (byte) randomBelow(13);
                if (player.isStageRevealed(candidate) && !contains(candidate) && !isMatch(candidate)) {
                    byte first;
                    boolean taken = (first = firstActive()) >= 0 && (tableLookup(11, first, 0) == candidate || tableLookup(11, first, 2) == candidate || tableLookup(11, first, 8) == candidate);
                    if (!taken) {
                        slotTargetStage[unitCount] = candidate;
                        slotEndStage[unitCount] = slotTargetStage[unitCount];
                        randomSlotAdded = true;
                        break;
                    }
                }
            }
        } else {
            slotTargetStage[unitCount] = (byte) tableLookup(11, code, 2);
            slotEndStage[unitCount] = (byte) tableLookup(11, code, 8);
            byte target = slotTargetStage[unitCount];
            byte stage = player.stage;
            pathLength(stage, target);

            // walk the stored sequence from the player's stage, marking each stage reached
            for (byte step = 0; step < 8 && sequence[step] != -1; step++) {
                stage = neighbourStage(stage, sequence[step]);
                player.revealedStages = (int) withBit(player.revealedStages, stage, true);
            }

            clearPath();
            triggerEvent((byte) 10, -1, -1);
        }

        // A packed unit takes its four steps from columns 4..7. A random unit gets one learnable
        // move between 4 and 15, and the rest are set to -1, so isEligible stops after its first
        // step.
        for (int step = 0; step < 4; ++step) {
            if (fromPacked) {
                slotSteps[unitCount][step] = (byte) tableLookup(11, code, 4 + step);
            } else if (step == 0) {
                int move;
                do {
                    move = 4 + randomBelow(12);
                } while (!player.hasMet(move));
                slotSteps[unitCount][step] = (byte) move;
            } else {
                slotSteps[unitCount][step] = -1;
            }
        }

        slotMode[unitCount] = 0;
        slotCursor[unitCount] = computeTime(unitCount);
        int primaryStat;
        int secondaryStat;
        if (fromPacked) {
            primaryStat = tableLookup(11, slotCodes[activeSlot], 10);
            secondaryStat = tableLookup(11, slotCodes[activeSlot], 11);
        } else {
            // For a random unit, the stats scale with experienceLevel. With an experienceLevel of 3,
            // the bounds passed are 30 and 45, added on top of 20.
            primaryStat = 20 + randomBelow(10 * player.experienceLevel);
            secondaryStat = 20 + randomBelow(15 * player.experienceLevel);
        }

        slotStats[unitCount][0] = primaryStat;
        slotStats[unitCount][1] = secondaryStat;
        // Both indexes are looked up before unitCount is incremented, so the search cannot match
        // the unit just written.
        byte rowAtTarget = findIndex(slotTargetStage[unitCount]);
        byte rowAtEnd = findIndex(slotEndStage[unitCount]);
        ++unitCount;
        // removeAt fills the gap with the last row, which is the new unit. activeSlot is moved to
        // rowAtTarget so that it keeps pointing at the new unit.
        if (fromPacked && unitCount > 1) {
            if (rowAtTarget >= 0) {
                removeAt(rowAtTarget);
                activeSlot = rowAtTarget;
            }

            if (rowAtEnd >= 0 && rowAtEnd != rowAtTarget) {
                removeAt(rowAtEnd);
                if (rowAtEnd < activeSlot) {
                    activeSlot = rowAtEnd;
                }
            }
        }

        triggerEvent((byte) 13, -1, -1);
    }

    private static byte findIndex(byte stageId) {
        for (byte row = 0; row < unitCount; ++row) {
            if (getTypeAt(row) == stageId) {
                return row;
            }
        }

        return -1;
    }

    private static boolean hasTarget() {
        return firstActive() != -1;
    }

    private static boolean contains(byte stageId) {
        return findIndex(stageId) != -1;
    }

    private static boolean isAvailable(boolean alive, byte stageId) {
        byte row;
        if ((row = findIndex(stageId)) >= 0) {
            if (alive) {
                return !isDead(row);
            } else {
                return isDead(row);
            }
        } else {
            return false;
        }
    }

    /**
     * This is a swap-remove. The last row is copied into the freed row and the count drops, so
     * slot order is not kept. Any index held for the last row now refers to boardRow. A row at or
     * past the count is ignored.
     */
    private static void removeAt(int boardRow) {
        if (boardRow > unitCount - 1) {
            return;
        }
        if (activeSlot == boardRow) {
            activeSlot = -1;
        }
        if (unitCount > 1) {
            int lastRow = unitCount - 1;

            if (lastRow != boardRow) {
                slotCodes[boardRow] = slotCodes[lastRow];
                slotStartStage[boardRow] = slotStartStage[lastRow];
                slotTargetStage[boardRow] = slotTargetStage[lastRow];
                slotEndStage[boardRow] = slotEndStage[lastRow];
                slotState[boardRow] = slotState[lastRow];

                for (int step = 0; step < 4; step++) {
                    slotSteps[boardRow][step] = slotSteps[lastRow][step];
                }

                slotStats[boardRow][0] = slotStats[lastRow][0];
                slotStats[boardRow][1] = slotStats[lastRow][1];
                slotMode[boardRow] = slotMode[lastRow];
                slotCursor[boardRow] = slotCursor[lastRow];
            }

        }

        --unitCount;
    }

    private static boolean canAdvance() {
        return defaultCode < 0 || player.experienceLevel > tableLookup(11, defaultCode, 12);
    }

    private static boolean isEligible(byte slot) {
        // The slotMode < 4 test comes before getCurrentSlot, which indexes slotSteps without its
        // own bound check.
        return slot >= 0 && slotState[slot] == 1 && slotMode[slot] < 4 && getCurrentSlot(slot) != -1;
    }

    private static byte getCurrentSlot(int slot) {
        // Callers must keep slotMode[slot] within 0..3, because slotSteps rows hold four entries.
        return slot < 0 ? -1 : slotSteps[slot][slotMode[slot]];
    }

    private static byte getTypeAt(int slot) {
        return slot < 0 ? -1 : getValueAt(slot, slotState[slot]);
    }

    private static byte getValueAt(int slot, int state) {
        // A dead slot always reports slotTargetStage, whatever its state.
        if (isDead((byte) slot)) {
            state = 1;
        }

        switch (state) {
            case 0:
                return slotStartStage[slot];
            case 1:
                return slotTargetStage[slot];
            case 2:
                return slotEndStage[slot];
            default:
                return -1;
        }
    }

    private static int getStat(int slot, boolean primary) {
        return slot < 0 ? (primary ? lastPrimaryStat : lastSecondaryStat) : slotStats[slot][primary ? 0 : 1];
    }

    private static boolean isMatch(byte code) {
        return defaultCode >= 0 && tableLookup(11, defaultCode, 0) == code && firstActive() != defaultCode;
    }

    private static byte firstActive() {
        byte code = -1;

        for (byte slot = 0; slot < unitCount; ++slot) {
            if (!isDead(slot)) {
                code = slotCodes[slot];
                break;
            }
        }

        return code;
    }

    private static void finishUnit(byte slot) {
        if (!isDead(slot)) {
            // Each finished code sets its bit in finalValue, which hasEnough reads. The next
            // default is code + 1, or -1 once the default has reached 18.
            finalValue = (int) withBit(finalValue, slotCodes[slot], true);
            defaultCode = (byte) (defaultCode >= 18 ? -1 : slotCodes[slot] + 1);
            // Finishing code 0 sets health to 2, which is what isWon reports.
            if (slotCodes[slot] == 0) {
                health = 2;
            }
        }

        // When activeSlot is -1, getStat falls back to the last recorded stats.
        lastPrimaryStat = getStat(activeSlot, true);
        lastSecondaryStat = getStat(activeSlot, false);
        player.addXp(lastPrimaryStat, false);
        player.addGold(lastSecondaryStat, false);
        triggerEvent((byte) 14, -1, -1);
        EffectPool.resetPool();
        finishPendingAction();
        if (canLevelUp()) {
            advanceLevel();
        }
    }

    private static boolean hasEnough(int bit) {
        return isBitSet(finalValue, bit);
    }

    private static String getLabel(int slot, boolean truncate) {
        if (isDead((byte) slot)) {
            formatTextBufferNumeric(getString(452));
            replacePlaceholder(textBuffer, 0, getString(217 + getValue((byte) slot)));
        } else {
            formatTextBufferNumeric(getString(433 + slotCodes[slot]));
        }

        // Text longer than 30 characters is cut to 27 and "..." is added, giving exactly 30.
        if (truncate && textBuffer.length() > 30) {
            textBuffer.setLength(27);
            textBuffer.append("...");
        }

        return textBuffer.toString();
    }

    public static final void addEarnedXp(int amount) {
        earnedXp += amount;
    }

    private static void resetState() {
        // The arrays are created once and then reused on later resets.
        if (cardLinks == null) {
            cardLinks = new byte[4][3];
        }

        if (extraBuf == null) {
            extraBuf = new byte[7];
        }

        bonusMask = 0L;
        upgradeMask = 0;
        locked = false;
        rotateAngle = 0L;
        forceFlag = true;
        buyPromptVisible = false;
        hintShown = false;
        levelUpFlag = false;
        unitCount = 0;
        activeSlot = -1;
        finalValue = 0;
        // Resetting the default code to 0 makes code 0 the first expected match for isMatch and
        // canAdvance.
        defaultCode = 0;
        EffectPool.resetPool();
    }

    private static final void updateTimer() {
        setMenuState(5, columnIndex % 4);
    }

    private static void showCreatureInfo(byte kind, byte level, boolean unused) {
        if (altPlayer == null) {
            altPlayer = new Creature();
        }

        String message = getString(kind + 217);
        if (kind == 17 && isTutorialWon()) {
            message = getString(241);
        }

        altPlayer.initialize(message, kind, true, level);
    }

    private static boolean canSelect() {
        if (altPlayer.kind > 15 || isActiveTurn()) {
            return false;
        } else {
            if (!player.knowsMove(tableLookup(13, altPlayer.kind, 29)) && hasMaxRank(altPlayer.kind)) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static boolean isReady(byte code) {
        return hasLink(code, (byte) 0) || hasLink(code, (byte) 3);
    }

    private static void advanceLevel() {
        int levelsGained;
        player.previousLevel = player.experienceLevel;

        // This counts every table 14 threshold already met by xp. If experienceLevel is 5 and rows
        // 5 and 6 are met but row 7 is not, the level becomes 7 and trainingPoints gains 8. The cap
        // of 20 is applied afterwards.
        for (levelsGained = 0; player.experienceLevel + levelsGained <= 20 && tableLookup(14, player.experienceLevel + levelsGained, 0) <= player.xp; ++levelsGained) {
        }

        player.experienceLevel = (byte) minOf(player.experienceLevel + levelsGained, 20);
        // previousLevel holds the level from before the level-up, so the gain is 4 per level, with
        // a minimum of 4.
        player.trainingPoints += maxOf(4, 4 * (player.experienceLevel - player.previousLevel));
        levelUpFlag = true;
    }

    private static void finishPendingAction() {
        player.previousLevel = player.experienceLevel;
        levelUpFlag = false;
    }

    private static boolean canLevelUp() {
        // No level-ups happen in demo mode.
        if (demoMode) {
            return false;
        } else {
            return player.experienceLevel < 20 && player.xp >= tableLookup(14, player.experienceLevel, 0);
        }
    }

    private static boolean canAfford() {
        return isReadyToAdvance() && player.trainingPoints >= statValue(cursorY);
    }

   private static int mainMode;
   private static short[][] shortTable;
   private static byte[][] primaryBytes;
   private static byte[][] secondaryBytes;
   private static int auxIndex;
   private static int auxLimit;
   private static long equippedConditionsMask;
   private static byte[] statTable;
   private static StringBuffer labelBuffer;
   private static boolean extraFlag;
   private static byte[] cardOrder;
   private static boolean highWordLess;
   private static boolean lowWordLess;

   private static void adjustOption(boolean bAdd, boolean ap, int amount) {
      if (ap) {
         // Status moves opposite to the stat: adding a point lowers it by statValue, and removing
         // raises it.
         player.trainingPoints += statValue(cursorY) * (bAdd ? -1 : 1);
      } else {
         // Adding prices the current level, and removing prices the level below, which is the one
         // being undone.
         player.addGold(costFor(cursorY, player.stats[cursorY] + (bAdd ? 0 : -1)) * (bAdd ? -1 : 1), false);
      }
      // The stat stays within 0..99. Removing at 0 or adding at 99 leaves it unchanged, while the
      // cost or trainingPoints change above still applies.
      player.stats[cursorY] = (byte) clampValue(player.stats[cursorY] + (bAdd ? 1 : -1), 0, 99);
      requestRedraw(true);
      checkCollisions();
   }

   private static boolean canUpgrade() {
      // True while the player's stat at the cursor is above the value held in extraBuf.
      return extraBuf[cursorY] < player.stats[cursorY];
   }

   private static String levelLabel(int idx) {
      return getString(idx + 266);
   }

   private static int bonusCount() {
      return currentScreen == 44 ? 6 : 7;
   }

   private static final void refreshPlayer() {
      AppTHQpuqu.showCreatureInfo(previousOwner, player.experienceLevel, false);
   }

   private static final int cursorCoord(boolean wantPartner) {
      int base = player.stage << 2;
      int i = 0;
      for (; i < 4; i++) {
         // With no match, i ends at 4 and base stays at the group start.
         if (cardOrder[base + i] == destinationStage) {
            base += i;
            break;
         }
      }
      // wantPartner returns the opposite slot of position i in destinationStage's group;
      // slotIndexFor maps the no-match value 4 to 2.
      if (wantPartner) {
         return slotIndexFor(destinationStage, i);
      }
      return base;
   }

   private static boolean isRouteOpen(int stage, int card) {
      boolean found = false;
      for (int i = 0; i < 4; i++) {
         // Only a slot that holds the card and has its bonusStamp bit set counts.
         if (cardOrder[(stage << 2) + i] == card && isBitSet(bonusStamp, (stage << 2) + i)) {
            found = true;
            break;
         }
      }
      return found;
   }

   // Links (or unlinks) a card with its opposite slot and records the pair in cardLinks
   private static void placeCard(int cardIndex, boolean link) {
      int stage = cardIndex / 4;
      byte card = cardOrder[cardIndex];
      int partner = -1;
      for (int i = 0; i < 4; i++) {
         // cardIndex is reused here: the loop stops at the first slot of the group holding the
         // same card, which may come before the one passed in. The passed slot itself matches, so
         // the loop always breaks.
         cardIndex = (stage << 2) + i;
         if (cardOrder[cardIndex] == card) {
            partner = slotIndexFor(card, cardIndex % 4);
            // The card's bit and its partner's bit in bonusStamp are set or cleared together.
            bonusStamp = withBit(withBit(bonusStamp, cardIndex, link), partner, link);
            break;
         }
      }
      if (link) {
         // Linking appends a row at bonusLevel with -1 in the third column. Nothing checks for an
         // existing row for the same pair.
         cardLinks[bonusLevel][0] = (byte) cardIndex;
         cardLinks[bonusLevel][1] = (byte) partner;
         cardLinks[bonusLevel][2] = -1;
         bonusLevel++;
         return;
      }
      byte entry = findBonusEntry(cardIndex, partner);
      // Removal moves the last row into the freed one, so row order is not kept. With a single
      // row, only the count drops.
      if (bonusLevel > 1) {
         // the last entry takes the place of the removed one
         for (int i = 0; i < 3; i++) {
            cardLinks[entry][i] = cardLinks[bonusLevel - 1][i];
         }
      }
      bonusLevel--;
   }

   private static final byte findBonusEntry(int a, int b) {
      for (byte i = 0; i < bonusLevel; i++) {
         byte first = cardLinks[i][0];
         byte second = cardLinks[i][1];
         // Pairs match in either order.
         if ((first == a && second == b) || (second == a && first == b)) {
            return i;
         }
      }
      return -1;
   }

   private static int costFor(int st, int val) {
      int evolutionBonus = 0;
      if (st == 6) {
         if (player.isConditionActive(5)) {
            evolutionBonus += 3;
         }
         if (player.isConditionActive(21)) {
            evolutionBonus += 10;
         }
      } else if (st == 4) {
         if (player.isConditionActive(7)) {
            evolutionBonus += 3;
         }
         if (player.isConditionActive(22)) {
            evolutionBonus += 10;
         }
      } else if (st == 5) {
         if (player.isConditionActive(8)) {
            evolutionBonus += 3;
         }
         if (player.isConditionActive(18)) {
            evolutionBonus += 10;
         }
      } else if (isSimpleKind(st)) {
         if (player.isConditionActive(9)) {
            evolutionBonus += 1;
         }
         if (player.isConditionActive(13)) {
            evolutionBonus += 3;
         }
      }
      // The cost is 450 plus 50 for each level of val above the evolution bonus. With st 6, both
      // evolutions (13) and val 20, the cost is 450 + 7 * 50 = 800. These evolution numbers mirror
      // case 1 of applyModifier and must change with it.
      int extraCost = maxOf(val - evolutionBonus, 0) * 50;
      return 450 + extraCost;
   }

   private static int statValue(int stat) {
      return tableLookup(13, player.kind, 4 + stat * 2);
   }

   private static boolean hasMaxRank(byte mode) {
      if (mode == 17) {
         return false;
      }
      // Since fieldAt tops out at 3, this holds only for a field equal to 3.
      return fieldAt(mode) >= 3;
   }

   // Reads the two-bit value stored in slot idx; slots are three bits apart
   private static int fieldAt(long idx) {
      // Only the low two bits of each three-bit slot are read, giving 0..3. For example, slot 2
      // reads bits 6 and 7.
      return (int) ((defeatCounts >> (int) (idx * 3)) & 3);
   }

   private static void applyAllSides(byte mode) {
      Creature target = players[currentPlayer];
      Creature other = opponentPlayer();
      // Both boosts are computed once before the loop, so their popups show once. In mode 0 the
      // opponent's boost is recomputed for each stat.
      int assistBoost = applyModifier((byte) 5, 0, mode, target);
      int emergencyBoost = applyModifier((byte) 6, 0, mode, target);
      for (int i = 0; i < 4; i++) {
         if (mode == 0) {
            if (other != null) {
               other.addStat(i, applyModifier((byte) 5, 0, mode, other));
               selectScene(opponentIndex());
            }
         } else if (mode == 1) {
            target.addStat(i, assistBoost);
            selectScene(currentPlayer);
            if (other != null) {
               other.addStat(i, emergencyBoost);
               selectScene(opponentIndex());
            }
         } else {
            target.addStat(i, assistBoost);
            selectScene(currentPlayer);
         }
      }
   }

   public static final byte transferAmount(int mode, Creature player0, Creature player1) {
      int value;
      if (currentPlayer == 0) {
         value = applyModifier((byte) 3, mode, 0, player0);
         int extra;
         // The value after the type 3 boost is fed to type 5 in context 6, which keeps it only
         // with evolution 25. A positive result is added to all four of player0's stats. The
         // returned byte keeps only the low eight bits.
         if ((extra = applyModifier((byte) 5, value, 6, player0)) > 0) {
            for (int i = 0; i < 4; i++) {
               player0.addStat(i, extra);
            }
         }
      } else {
         value = applyModifier((byte) 2, mode, 0, player1);
      }
      return (byte) value;
   }

   private static final boolean hasEffectFlag(byte flag) {
      return isBitSet(equippedConditionsMask, flag);
   }

   public static final int applyModifier(byte type, int original, int ctx, Creature pl) {
      // A null creature returns original unchanged, even for an unknown type.
      if (pl == null) {
         return original;
      }
      int modified = original;
      switch (type) {
         case 0:
            if (hasEffectFlag((byte) 15)) {
               modified = 0;
            } else if (ctx == 0 && hasEffectFlag((byte) 0)) {
               modified = 0;
            } else if (ctx == 2 && hasEffectFlag((byte) 1)) {
               modified = 0;
            } else if (ctx == 3 && hasEffectFlag((byte) 3)) {
               modified = 0;
            } else if (ctx == 1 && hasEffectFlag((byte) 4)) {
               modified = 0;
            }
            // Evolutions are checked after the effect flags, so a matching evolution sets the
            // result to 1 even when a flag zeroed it.
            if (pl.isConditionActive(0) && ctx == 0 || pl.isConditionActive(1) && ctx == 2 || pl.isConditionActive(3) && ctx == 3
                  || pl.isConditionActive(4) && ctx == 1 || pl.isConditionActive(15)) {
               modified = 1;
            }
         break;
         case 1:
            // Each effect flag subtracts what the matching evolution adds, so with both present
            // the value is unchanged.
            if (ctx == 6) {
               if (hasEffectFlag((byte) 5)) {
                  modified = modified - 3;
               }
               if (pl.isConditionActive(5)) {
                  modified = modified + 3;
               }
               if (hasEffectFlag((byte) 21)) {
                  modified = modified - 10;
               }
               if (pl.isConditionActive(21)) {
                  modified = modified + 10;
               }
            } else if (ctx == 4) {
               if (hasEffectFlag((byte) 7)) {
                  modified = modified - 3;
               }
               if (pl.isConditionActive(7)) {
                  modified = modified + 3;
               }
               if (hasEffectFlag((byte) 22)) {
                  modified = modified - 10;
               }
               if (pl.isConditionActive(22)) {
                  modified = modified + 10;
               }
            } else if (ctx == 5) {
               if (hasEffectFlag((byte) 8)) {
                  modified = modified - 3;
               }
               if (pl.isConditionActive(8)) {
                  modified = modified + 3;
               }
               if (hasEffectFlag((byte) 18)) {
                  modified = modified - 10;
               }
               if (pl.isConditionActive(18)) {
                  modified = modified + 10;
               }
            } else if (isSimpleKind(ctx)) {
               if (hasEffectFlag((byte) 9)) {
                  modified = modified - 1;
               }
               if (pl.isConditionActive(9)) {
                  modified = modified + 1;
               }
               if (hasEffectFlag((byte) 13)) {
                  modified = modified - 3;
               }
               if (pl.isConditionActive(13)) {
                  modified = modified + 3;
               }
            }
         break;
         case 2:
            // Both tests use the unmodified original, so the reductions stack: 8 with evolutions 2
            // and 14 becomes 4.
            if (pl.isConditionActive(2) && original > 3) {
               modified = modified - 1;
               showEffectMessage((byte) 2, 0);
            }
            if (pl.isConditionActive(14) && original > 7) {
               modified = modified - 3;
            }
         break;
         case 3:
            // The +2 comes before the doubling: 3 with evolutions 6 and 20 gives (3 + 2) * 2 = 10.
            if (pl.isConditionActive(6) && modified >= 3) {
               modified = modified + 2;
               showEffectMessage((byte) 6, 0);
            }
            if (pl.isConditionActive(20)) {
               modified <<= 1;
            }
         break;
         case 4:
            // Only the first matching branch applies, so at most one +2 is added.
            if (pl.isConditionActive(11) && ctx == 3 && !isManaGoal()) {
               modified = modified + 2;
            } else if (pl.isConditionActive(23) && ctx == 4) {
               modified = modified + 2;
               showEffectMessage((byte) 23, 0);
            } else if (pl.isConditionActive(24) && ctx == 5) {
               modified = modified + 2;
               showEffectMessage((byte) 24, 0);
            }
         break;
         case 5:
            if (pl.isConditionActive(10) && ctx == 0) {
               modified = modified + 5;
            } else if (pl.isConditionActive(17) && ctx == 1) {
               modified = modified + 5;
               showEffectMessage((byte) 17, 0);
            } else if (pl.isConditionActive(16) && ctx == 2) {
               modified = modified + 5;
            } else if (ctx == 6) {
               if (pl.isConditionActive(25)) {
                  showEffectMessage((byte) 25, original);
               } else {
                  modified = 0;
               }
            }
         break;
         case 6:
            if (pl.isConditionActive(12) && ctx == 1) {
               modified = modified - 3;
               showEffectMessage((byte) 12, 0);
            }
         break;
         case 7:
            if (pl.isConditionActive(19)) {
               modified = 1;
            }
         break;
         // Unknown types give -1.
         default:
            return -1;
      }
      return modified;
   }

   private static void showEffectMessage(byte index, int current) {
      String key = "";
      int idx = -1;
      switch (index) {
         case 2:
            idx = 412;
         break;
         case 6:
            idx = 413;
         break;
         case 12:
            idx = 414;
         break;
         case 17:
            idx = 416;
         break;
         case 19:
            idx = 415;
         break;
         case 23:
            idx = 417;
         break;
         case 24:
            idx = 418;
         break;
         case 25:
            idx = 419;
         break;
      }
      // Only the listed indexes have a message; any other index shows nothing. Placeholder 0 is
      // filled from string index + 360, and only index 25 fills a number.
      if (idx != -1) {
         key = getString(idx);
         formatTextBufferNumeric(key);
         replacePlaceholder(textBuffer, 0, getString(index + 360));
         if (index == 25) {
            appendNumber(textBuffer, 1, current);
         }
         addPopup(textBuffer.toString(), 1500, 8, 96, 96, false);
      }
   }

   private static final boolean isSimpleKind(int kind) {
      return kind >= 0 && kind <= 3;
   }

   public static final boolean canAfford(Creature pl, int mode) {
      if (mode < 0) {
         return false;
      }
      // A negative mode returns false before audioData is touched. Otherwise loadStatRow
      // overwrites audioData[0..3] as a side effect.
      loadStatRow(mode);
      for (int i = 0; i < 4; i++) {
         if (audioData[i] > pl.currentStats[i]) {
            return false;
         }
      }
      return true;
   }

   private static int selectedSkill() {
      return tableLookup(13, altPlayer.kind, 29);
   }

   // Joins the two labels of entry n with '|', skipping empty ones
   private static String buildPair(StringBuffer s, int n) {
      // Each entry takes six bytes of levelData: two triples of op, primary and extra. A negative
      // n gives an empty string.
      int x = n * 6;
      if (x < 0) {
         return "";
      }
      // extraFlag is cleared before the first label, so an op 13 in the second label sees whether
      // the first was op 12 or 23.
      extraFlag = false;
      String s0 = buildLabel(s, levelData[x], levelData[(x + 1)], levelData[(x + 2)]);
      String s1 = buildLabel(s, levelData[(x + 3)], levelData[(x + 4)], levelData[(x + 5)]);
      // Both labels are already Strings, so the shared buffer can be cleared for the join.
      s.setLength(0);
      if (s0 == null || s0.length() == 0) {
         if (s1 == null || s1.length() == 0) {
            return "";
         }
         return s1;
      }
      if (s1 == null || s1.length() == 0) {
         return s0;
      }
      return s.append(s0).append('|').append(s1).toString();
   }

   private static final String buildLabel(StringBuffer s, byte op, int primary, int extra) {
      s.setLength(0);
      String base = null;
      switch (op) {
         case 1:
         case 25:
            appendText(s, 319);
            appendNumber(s, 0, primary);
         break;
         case 2:
         case 3:
            appendText(s, 318);
            appendNumber(s, 0, primary);
         break;
         case 4:
         case 24:
            appendText(s, 320);
            appendNumber(s, 0, primary);
            replacePlaceholder(s, 1, getString(345 + (extra - 1)));
         break;
         case 5:
            appendText(s, 333);
         break;
         case 7:
         // Ops 7 and 10, 8 and 11, and 6 and 9 fall through to a shared body. Each base test keeps
         // the string picked by an earlier case.
         case 10:
            base = getString(338);
         case 8:
         case 11:
            if (base == null) {
               base = getString(339);
            }
         case 6:
         case 9:
            if (base == null) {
               base = getString(340);
            }
            if (primary == 1) {
               appendText(s, 335);
            } else {
               appendText(s, 336);
               appendNumber(s, 2, primary);
            }
            replacePlaceholder(s, 0, base);
            String target = "";
            if (extra == 0) {
               target = getString(349);
            } else if (isManPiece(extra)) {
               // Ops 9, 10 and 11 use the short piece label for a man piece; the others use the
               // side description.
               boolean shortLabel = op == 10 || op == 11 || op == 9;
               if (shortLabel) {
                  target = pieceLabelShort(extra);
               } else {
                  target = describeSide(extra, false);
               }
            } else if (isKingOrSpecial(extra)) {
               target = getString(350);
            }
            replacePlaceholder(s, 1, target);
         break;
         case 12:
         case 23:
            if (primary == 1) {
               appendText(s, 322);
            } else {
               appendText(s, 323);
               appendNumber(s, 0, primary);
            }
            extraFlag = true;
         break;
         case 13:
            appendText(s, extraFlag ? 325 : 324);
            appendNumber(s, 0, primary);
            replacePlaceholder(s, 1, describeSide(extra, true));
         break;
         case 14:
            appendText(s, 327);
            appendNumber(s, 0, primary);
         break;
         case 15:
            if (extra == 0) {
               appendText(s, 321);
               replacePlaceholder(s, 0, describeSide(primary, true));
            } else {
               appendText(s, 330);
               replacePlaceholder(s, 0, describeSide(primary, true));
               replacePlaceholder(s, 1, describeSide(extra, true));
            }
         break;
         case 16:
            appendText(s, 331);
            appendNumber(s, 0, primary);
            replacePlaceholder(s, 1, describeSide(extra, true));
         break;
         case 17:
            appendText(s, 332);
            appendNumber(s, 0, primary);
            replacePlaceholder(s, 1, pieceLabelShort(extra));
            replacePlaceholder(s, 2, describeSide(extra, true));
         break;
         case 18:
            appendText(s, 328);
            replacePlaceholder(s, 0, pieceLabel(primary));
            replacePlaceholder(s, 1, describeSide(extra, false));
         break;
         case 19:
            appendText(s, 326);
            appendNumber(s, 0, primary);
            replacePlaceholder(s, 1, pieceLabel(extra));
         break;
         case 20:
            appendText(s, 334);
         break;
         case 21:
            appendText(s, 329);
            replacePlaceholder(s, 0, pieceLabel(primary));
            replacePlaceholder(s, 1, describeSide(extra, false));
         break;
         case 22:
            appendText(s, 337);
            appendNumber(s, 0, primary);
            replacePlaceholder(s, 1, extra == 0 ? getString(349) : describeSide(extra, false));
      }
      // An op with no case leaves the buffer empty and returns an empty string.
      return s.toString();
   }

   private static final String pieceLabel(int gem) {
      // Gems count from 1, so gem 1 reads string 345.
      return getString(345 + (gem - 1));
   }

   private static final String pieceLabelShort(int gem) {
      // Gem 1 reads string 341.
      return getString(341 + (gem - 1));
   }

   private static final String describeSide(int gem, boolean prefix) {
      if (isManPiece(gem)) {
         labelBuffer.setLength(0);
         // prefix picks the second string of each pair.
         labelBuffer.append(getString(prefix ? 353 : 352));
         replacePlaceholder(labelBuffer, 0, pieceLabel(gem));
         return labelBuffer.toString();
      }
      if (isKingOrSpecial(gem)) {
         return getString(prefix ? 351 : 350);
      }
      if (gem == 5) {
         return getString(prefix ? 355 : 354);
      }
      if (gem == 6) {
         return getString(prefix ? 357 : 356);
      }
      if (isKingPiece(gem)) {
         return getString(prefix ? 359 : 358);
      }
      // A gem that matches none of the kinds yields an empty string.
      return "";
   }

   public static final void loadStatRow(int mode) {
      for (int i = 0; i < 4; i++) {
         if (mode < 0) {
            audioData[i] = 0;
         } else {
            // statTable holds four bytes per mode. A negative mode fills zeros.
            audioData[i] = statTable[(mode << 2) + i];
         }
      }
   }

   private static int weightOf(int mode, int row) {
      return statTable[(mode << 2) + row];
   }

   private static int nodeCoord(int stageId, boolean xAxis) {
      int position;
      if (xAxis) {
         position = stageX(stageId) - boardX;
      } else {
         position = stageY(stageId) + boardY;
      }
      // X is taken relative to boardX, while Y is offset by adding boardY. The shift drops twelve
      // fraction bits and rounds toward negative infinity: 0x3000 gives 3, and -1 gives -1.
      return position >> 12;
   }

   // Maps a side to its opposite side within the same group of four
   private static int slotIndexFor(int stage, int candidate) {
      // Swaps 0 with 1 and 2 with 3, and sends any other candidate, including 4, to 2. For
      // example, stage 2 with candidate 1 gives 8 + 0 = 8.
      if (candidate == 0) {
         candidate = 1;
      } else if (candidate == 1) {
         candidate = 0;
      } else if (candidate == 2) {
         candidate = 3;
      } else {
         candidate = 2;
      }
      return (stage << 2) + candidate;
   }

   // Reports whether adding markerStep flips the order of either 32-bit half against markerTarget
   private static boolean reachedTarget() {
      // The signed order of each half must be captured before addPacked moves markerPos. The
      // result is true when either half's relation to markerTarget flips, and layoutBoard runs in
      // between either way.
      highWordLess = (int) (markerPos >> 32) < (int) (markerTarget >> 32);
      lowWordLess = (int) markerPos < (int) markerTarget;
      markerPos = addPacked(markerPos, markerStep);
      layoutBoard();
      return !(highWordLess == (int) (markerPos >> 32) < (int) (markerTarget >> 32) && lowWordLess == (int) markerPos < (int) markerTarget);
   }

   private static byte neighbourStage(int fromStage, int direction) {
      int start = fromStage << 2;
      int dx = dpadX(direction);
      int dy = dpadY(direction);
      int off = -1;
      // Vertical input wins over horizontal: up gives 1, down 0, left 2 and right 3.
      if (dy < 0) {
         off = 1;
      } else if (dy > 0) {
         off = 0;
      } else if (dx < 0) {
         off = 2;
      } else if (dx > 0) {
         off = 3;
      }
      return cardOrder[start + off];
   }

   private static void resetSelection() {
      // Does nothing without a player.
      if (player == null) {
         return;
      }
      markerPos = stagePosition(player.stage);
      layoutBoard();
      clearPath();
      destinationStage = -1;
      // A markerTarget of -1 has every bit set, so both its halves read as -1 in reachedTarget.
      markerTarget = -1L;
   }
	private static byte[] dataBytes;
	private static Image mainImage;
	private static Image altImage;
	private static int stateValue;
	private static int subStateValue;
	private static final int[] intSlots = new int[16];
	private static boolean[] optionFlags = {true, true, true};
	private static boolean[] toggleFlags = new boolean[3];
	private static byte[][] tableData;
	private static byte[][] mapData;
	private static int keyState;
	private static int keyPressed;
	private static int loadTotal;
	private static long[] bufferSize;
	private static int[] routeExits;
	private static Image[] bufferImages;
	private static Graphics[] bufferGraphics;
	private static Graphics savedGraphics;
	private static byte dirtyBuffers;
	private static boolean bufferDirty;
	private static boolean drawing;
	private static int effectScale;

	private static void finishTravel(boolean mayDropCard) {
		// The pending target becomes the new position before the check below, so a move that
		// reaches its piece's key counts as arrived. computeLayout runs on every call, even when
		// the check fails.
		markerPos = markerTarget;
		markerTarget = -1L;

		if (destinationStage == -1 || markerPos == stagePosition(destinationStage)) {
			markerStep = 0L;
			heldActionBits = 0L;
			clearKeyState();

			player.stage = destinationStage;
			destinationStage = -1;

			if (mayDropCard && bonusLevel < 4) {
				boolean anyWithin = false;

				// Checks whether the player is within any of the states 4 to 15
				for (int i = 4; i <= 15; i++) {
					if (player.hasMet(i)) {
						anyWithin = true;
						break;
					}
				}

				if (anyWithin && randomBelow(100) < 8) {
					// The card search starts at a random index and wraps with `% 52`, so all 52
					// entries are tried once. Entries equal to -1 are skipped.
					int cardIndex = randomBelow(52);
					boolean validDrop = false;

					for (int i = 0; i < 52; i++) {
						int val = cardOrder[cardIndex]; // the card's value

						if (val != -1 && player.isStageRevealed(cardIndex / 4) && player.isStageRevealed(val)) {
							validDrop = true;
							break; // found one, so the search stops
						}

						// step on, wrapping around
						cardIndex = (cardIndex + 1) % 52;
					}

					if (validDrop) {
						placeCard(cardIndex, true);
					}
				}
			}
		}
		computeLayout();
	}

	private static boolean isMoving() {
		// -1L is the sentinel for no pending target; finishTravel and startTravelTo set and clear
		// it.
		return markerTarget != -1L;
	}

	private static void layoutBoard() {
		// 491520 is 120 << 12. For example, x = 200 << 12 gives boardX = 80 << 12, and the result
		// is clamped to 0..(240 << 12).
		int targetBoardX = (int) (markerPos >> 32) - 491520;
		boardX = clampValue(targetBoardX, 0, 240 << 12);

		// 983040 is 240 << 12; the y offset is quartered and floored at 0.
		int targetBoardY = (983040 - (int) markerPos) / 4;
		boardY = maxOf(0, targetBoardY);

		computeLayout();
	}

	private static final void computeLayout() {
		parallaxX = (int) (markerPos >> 32) - (91 << 12);
		parallaxY = ((int) markerPos - (200 << 12)) / 8;
	}

	private static void startTravelTo(byte type) {
		if (type == -1)
			return;

		markerTarget = stagePosition(type);
		computeMove();
	}

	private static long stagePosition(byte piece) {
		return packLongs(stageX(piece), stageY(piece));
	}

	private static final void computeMove() {
		long target = subtractPacked(markerTarget, markerPos);
		int dx = (int) (target >> 32);
		int dy = (int) target;
		// The vector is scaled to length 10 << 12 in 20.12 fixed point.
		int distance = fixedSqrt(fixedMul(dx, dx) + fixedMul(dy, dy));
		int stp = 10 << 12;
		long moveSpeed = packLongs(fixedDiv(fixedMul(stp, dx), distance), fixedDiv(fixedMul(stp, dy), distance));
		markerStep = moveSpeed;
		int x = (int) (moveSpeed >> 32);
		int y = (int) moveSpeed;

		// Direction bits: 8 is negative x, 2 is positive x, 1 is negative y and 4 is positive y.
		// The mask keeps the x bits (0xa) or the y bits (5), whichever axis has the larger
		// component.
		int direction = 0;

		if (x < 0) {
			direction = 8;
		} else if (x > 0) {
			direction = 2;
		}

		if (y < 0) {
			direction |= 1;
		} else if (y > 0) {
			direction |= 4;
		}

		int absX = abs(x);
		int absY = abs(y);

		int mask = (absX >= absY) ? 0xa : 5;

		// True only when the horizontal part dominates and points left
		facingLeft = ((direction & mask) & 8) != 0;
	}

	private final static int stageX(int index) {
		// Each SPAWN_DATA record is 4 bytes: x at offset 0, y at offset 1, and a link at offset 2
		// (read by hasLink).
		return SpawnTable.SPAWN_DATA[index << 2] << 12;
	}

	private final static int stageY(int index) {
		// The stored y is flipped as 330 - y. For example, a stored 100 gives 230 << 12.
		return (320 - SpawnTable.SPAWN_DATA[(index << 2) + 1] + 10) << 12;
	}

	private static boolean hasLink(byte start, byte end) {
		return SpawnTable.SPAWN_DATA[(start << 2) + 2] == end;
	}

	private static int pathLength(byte from, byte to) {
		// A path is a chain of cells; `from` is advanced by nextCell until it equals `to`, so `to`
		// must be reachable from `from` or the loop does not end. The steps fill `sequence`, which
		// is terminated with -1, and the step count is returned.
		if (from == to || from == -1 || to == -1) {
			clearPath();
			return 0;
		}
		pathStep = 0;
		byte i = 0;
		do {
			// Each stage stores a 2-bit exit direction per target
			byte exitFlag = (byte) (routeExits[from] >> (to << 1));
			exitFlag &= 0x3;
			sequence[i] = (byte) (1 << exitFlag);
			from = neighbourStage(from, sequence[i]);
			i++;
		} while (from != to);

		sequence[i] = -1;
		return i;
	}

	private static void clearPath() {
		// With `pathStep` at -1, pathEnded reads `sequence[0]`, so a cleared path reports as ended
		// straight away.
		sequence[0] = -1;
		pathStep = -1;
	}

	private static final boolean pathEnded() {
		// `pathStep` is the index of the current step; the path has ended when the following entry
		// is the -1 terminator.
		return sequence[1 + pathStep] == -1;
	}

	private static void loadImages() {
		if (bufferImages == null) {
			bufferImages = new Image[5];
			bufferGraphics = new Graphics[5];
			int loadIdx = 5;

			while (--loadIdx >= 0) {
				// 31 has bits 0 to 4 set, so all five buffers are created here, each sized from
				// the packed width (high half) and height (low half). setState(31) then marks
				// every buffer for repaint.
				if (isBitSet(31L, loadIdx)) {
					bufferImages[loadIdx] = Image.createImage((int) (bufferSize[loadIdx] >> 32), (int) bufferSize[loadIdx]);
					bufferGraphics[loadIdx] = bufferImages[loadIdx].getGraphics();
				}
			}
			setState((byte) 31);
		}
	}

	private static void selectScene(int which) {
		if (which == 0) {
			setState((byte) 3);
		} else {
			setState((byte) 4);
		}
	}

	private static void setState(byte state) {
		// 31 means every buffer and also sets bufferDirty, so the static backgrounds are redrawn.
		// Any other state sets only its own bit, and only when it is in 0..4.
		if (state == 31) {
			dirtyBuffers = 31;
			bufferDirty = true;
			return;
		}
		if (isBitSet(31L, state)) {
			dirtyBuffers = (byte) withBit(dirtyBuffers, state, true);
		}
	}

	private static void drawBuffer(int index) {
		if (bufferImages == null) {
			loadImages();
		}
		drawing = true;

		if (isBitSet(31L, index)) {
			int posX = (int) (bufferPos[index] >> 32);
			int posY = (int) bufferPos[index];

			if (isBitSet(dirtyBuffers, index)) {
				// Drawing is redirected into the off-screen buffer. Translating by -pos lets
				// screen-coordinate drawing code land at the buffer origin. The translation and
				// Graphics are restored in reverse order before the blit.
				savedGraphics = screenGraphics;
				screenGraphics = bufferGraphics[index];
				screenGraphics.translate(-posX, -posY);

				switch (index) {
					case 0 :
						drawHeader(false);
						break;
					case 1 :
						drawHeader(true);
						break;
					case 2 :
						if (bufferDirty) {
							Graphics g = screenGraphics;
							drawPanelFrame(21, 303, 198);
							drawPackedAt(5911434085400773L, 0, 0);
							g.setColor(0);

							// The border decorations
							fillRectangle(g, 0, 0, 6, 6);
							fillRectangle(g, 0, screenHeight - 2, 6, 6);
							fillRectangle(g, screenWidth - 6, 0, 6, 6);
							fillRectangle(g, screenWidth - 3, screenHeight - 2, 6, 6);

							drawFrame((byte) 1, true, -1);
							restoreClip();
							drawPackedAt(6755867605074112L, 0, 0);
							fillAt(0);
							g.setColor(4666935);
							int z = 8;

							// The background grid
							while (--z >= 0) {
								drawHLine(g, 0, z * 24 - 1, 192);
								drawVLine(g, z * 24 - 1, 0, 192);
							}

							restoreClip();
						}
						drawBoardPieces(false, true);
						break;

					case 3 :
						if (bufferDirty) {
							fillRectColored(screenGraphics, -1, -1, (int) (bufferSize[index] >> 32) + 25, (int) bufferSize[index] + 5, 1578791);
						}
						drawSpellDetail(0, 0, 0, lastSoundId == 0);
						break;
					case 4 :
						if (bufferDirty) {
							fillRectColored(screenGraphics, 118, -1, (int) (bufferSize[index] >> 32) + 25, (int) bufferSize[index] + 5, 1578791);
						}
						if (hasOpponent()) {
							drawSpellDetail(1, 118, 0, lastSoundId == 1);
						} else {
							drawPanelFrame(121, 100, 116);
							pushFrame(121, 3, 116, 98);
							int slotCount = goalTarget();
							byte filled = counter;
							fillAt(3426582);
							drawFrame((byte) 2, true, -1);
							drawPackedAt(3096246225141774L, 118, 0);
							drawText(8, getString(45), 20);
							restoreClip();
							// Slots are laid out five per row, 14 pixels apart, because 70 is 5 *
							// 14. The block is centred on y = 21. For example, 7 slots make 2
							// rows, so y = 21 - 14 = 7.
							drawPackedAt(40813991886716970L, 0, 21 - (slotCount / 5 + (slotCount % 5 == 0 ? 0 : 1)) * 14 / 2);
							{
								Graphics g = screenGraphics;
								for (int s = 0; s < slotCount; s++) {
									int px = s * 14;
									// Slots below `counter` use frame 0 and the rest use frame 1.
									drawSpriteFrame(g, 50, px % 70, px / 70 * 14, s < filled ? 0 : 1);
								}
							}
							restoreClip();
							restoreClip();
						}
						break;
					default :
						break;
				}

				screenGraphics.translate(posX, posY);
				screenGraphics = savedGraphics;
				dirtyBuffers = (byte) withBit(dirtyBuffers, index, false);
			}

			if (index == 2) {
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				screenGraphics.drawImage(bufferImages[index], posX, posY, 20);
			} else {
				screenGraphics.drawImage(bufferImages[index], posX, posY, 20);
			}
		}
		drawing = false;
	}

	static final void drawCounter(EffectPool p) {
		drawPackedAt(6755867605074112L, 0, 0);

		int frame = 4 * (p.endX - 1) + 3 - abs(sinScaled(
				p.getProgress() * 180 / p.getLifetime(), 3));

		drawSpriteFrame(screenGraphics, 49, p.startX, p.startY, frame);
		restoreClip();
	}

	private static void fillCircle(Graphics g, int cx, int cy, int radius) {
		// The argument is a diameter and is halved to get the radius. 180/256 is about 0.70, close
		// to cos 45°, so three rectangles form a rough disc. For example, 20 gives r = 10 and
		// displacement = 7. A radius of 1 or less draws a plain square.
		int displacement = (radius >>= 1) * 180 >> 8;

		if (radius > 1) {
			fillRectangle(g, cx - displacement, cy - radius, displacement << 1, radius << 1);
			fillRectangle(g, cx - radius, cy - displacement, radius
					- displacement, displacement << 1);
			fillRectangle(g, cx + displacement, cy - displacement, radius
					- displacement, displacement << 1);
		} else {
			// A radius too small for the circle fills a square instead
			fillRectangle(g, cx - radius, cy - radius, radius << 1, radius << 1);
		}
	}

	static final void drawSmoke(EffectPool p) {
		int scale = p.getScale();
		int targetX = p.endX;
		int targetY = p.endY;
		int particleCount = p.speed;
		int variant = p.delay;

		// The seed is fixed per effect, so every frame regenerates the same particles and only the
		// progress moves them.
		EffectPool.setSeed(p.startX + (variant << 1));
		for (int i = 0; i < particleCount; i++) {

			// Each particle's progress is stretched by a factor of 1 + rand * 81/4096, up to about
			// 1.98. Particles whose scaled progress passes 1024 are finished and are not drawn.
			int particleProgress = fixedMul(4096 + EffectPool.nextRandom(50) * 81, scale);

			int ix = -((p.startX - targetX) * particleProgress) >> 10;
			int iy = -((p.startY - targetY) * particleProgress) >> 10;

			if (particleProgress <= 1024) {

				int ptX, ptY, ptT;
				ptX = ix + sinScaled((particleProgress >> 1) % 360, 20480);
				ptY = iy + cosScaled((particleProgress >> 1) % 360, 20480);

				ptX += p.startX;
				ptY += p.startY;

				int r1 = EffectPool.nextRandom(48);
				int r2 = EffectPool.nextRandom(48);

				ptT = (12 * (1024 - particleProgress) >> 10) % 4;

				// The frame is the row `(delay - 1) * 4` plus one of four columns taken from the
				// remaining progress.
				drawSpriteFrame(screenGraphics, 49, (ptX >> 12) + r1, (ptY >> 12) + r2, (variant - 1 << 2) + ptT);
			}
		}
	}

	static final void drawStars(EffectPool p) {
		int count = p.endX;
		EffectPool.setSeed(p.speed);
		int scale = p.getScale();
		// The dots shrink as the effect progresses
		int dotSize = 1 + (11 * (1024 - scale) >> 10);

		screenGraphics.setColor(blendColor(p.endY, 16777215, scale >> 2));

		int sx1, sy1, ringSize;

		for (int i = 0; i < count; i++) {
			int angle = -90 - EffectPool.nextRandom(180);

			// The ray's horizontal and vertical parts
			sx1 = fixedMul(sinScaled(angle, 360448), EffectPool.nextRandom(4096));
			sy1 = fixedMul(cosScaled(angle, 720896), EffectPool.nextRandom(4096));

			sy1 += scale * 180224 >> 10;

			sx1 = sx1 * scale >> 10;
			sy1 = sy1 * scale >> 10;

			fillCircle(screenGraphics, p.startX + (sx1 >> 12) + EffectPool.nextRandom(24), p.startY + (sy1 >> 12) + EffectPool.nextRandom(24), dotSize);
		}

		// The ring diameter grows to 38 at half progress, then shrinks back towards 0.
		ringSize = scale * 77 >> 10;
		if (ringSize > 38) {
			ringSize = 77 - ringSize; // past the half it shrinks back
		}

		int px = p.startX - ringSize / 2 + 12;
		int py = p.startY - ringSize / 2 + 12;
		screenGraphics.drawArc(px, py, ringSize, ringSize, 0, 360);
	}

	/**
	 * Draws a line w pixels thick, spread across its shorter extent.
	 */
	private static void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int w) {
		int stepX;
		int stepY;

		if (abs(x2 - x1) > abs(y1 - y2)) {
			stepX = 0;
			stepY = 1;
			// A mostly horizontal line is widened along y
			y1 -= w / 2;
			y2 -= w / 2;
		} else {
			// Otherwise it is widened along x
			x1 -= w / 2;
			x2 -= w / 2;
			stepX = 1;
			stepY = 0;
		}

		// Draws `w` parallel one-pixel lines, offset across the thinner axis. A width of 0 draws
		// nothing.
		for (int i = 1; i < w + 1; i++) {
			drawLine(g, x1 + stepX * i, y1 + stepY * i, x2 + stepX * i, y2 + stepY * i);
		}
	}

	/**
	 * Draws a random lightning bolt.
	 */
	static final void drawLightning(EffectPool p) {
		Graphics g = screenGraphics;
		// The clock seeds the random numbers, so the bolt's shape changes over time
		EffectPool.setSeed(battleClock.getElapsed());

		int sx = p.startX;
		int sy = p.startY;
		int ex = p.endX;
		int ey = p.endY;

		int dx = sx - ex;
		int dy = sy - ey;

		int nextX = 0, nextY = 0;
		int maxBend = fixedMul(100000, effectScale);
		int segments = 5;
		int segDx = -dx / segments;
		int segDy = -dy / segments;

		int px = sx, py = sy;

		for (int i = 0; i < segments; i++) {
			// The colour shifts with each segment
			g.setColor(blendColor(16777215, 7829503, i * 51));

			int oldPX = px, oldPY = py;

			// A random sideways bend
			int bend = -maxBend + EffectPool.nextRandom(maxBend << 1);
			// The offset is taken along the perpendicular (-segDy, segDx), so the bolt bends
			// sideways rather than along its length.
			int bendX = -fixedMul(segDy >> 6, bend);
			int bendY = fixedMul(segDx >> 6, bend);

			sx += segDx;
			sy += segDy;

			px = sx + bendX;
			py = sy + bendY;

			// The last segment is snapped to the end point, so the jitter never moves the bolt's
			// target.
			if (i == segments - 1) {
				px = ex;
				py = ey;
			}

			// The line thickens with each segment, up to 4
			int lineWidth = i + 2;
			if (lineWidth > 4)
				lineWidth = 4;
			lineWidth = fixedMul(lineWidth << 12, effectScale); // scaled

			drawThickLine(g, oldPX >> 12, oldPY >> 12, px >> 12, py >> 12, lineWidth >> 12);
		}
		// drawFlash reads this handle to pick the panel it flashes.
		EffectPool.flashPanel = p.delay;
	}

	static final void drawFlash() {
		// The flash shows on even frames only. Handle 0 moves it to the panel at x = 127.
		if (gameTickCount % 2 == 0) {
			screenGraphics.setColor(16777215);
			int x = 9;
			if (EffectPool.flashPanel == 0) {
				x += 118;
			}
			fillRectangle(screenGraphics, x, 35, 50, 58);
		}
	}

	static final void drawSparks(EffectPool p) {
		Graphics g = screenGraphics;
		int count = p.endX;
		int angle = p.delay;
		EffectPool.setSeed(p.endY);

		int scale = p.getScale();
		int sx = p.startX, sy = p.startY;

		// The base direction
		int dirX = sinScaled(angle, 1500);
		int dirY = cosScaled(angle, 1500);

		for (int i = 0; i < count; i++) {
			int length = fixedMul((15000 + EffectPool.nextRandom(45000)) * 5, effectScale);
			int lifespan = 512 + EffectPool.nextRandom(512);

			int disX = (length * dirX >> 10) * scale >> 10;
			int disY = (length * dirY >> 10) * scale >> 10;

			// A random flicker
			int shake = -400 + EffectPool.nextRandom(800);
			int ox1 = -disY / 1024 * shake;
			int ox2 = disX / 1024 * shake;

			int px = sx + disX + ox1;
			int cpy = sy + disY + ox2;

			// The distance fallen so far
			int drop = ((scale * -15000 >> 10) * scale >> 10) * 15;
			int py = cpy - drop;

			g.setColor(16777215);

			int life;
			if (scale < lifespan && (life = (scale << 10) / lifespan) < 1024) {
				int ptx = px + ((disX + ox1) / 5 * (1024 - life) >> 10 << 1);
				int pty = py + ((disY + ox2 - drop) / 5 * (1024 - life) >> 10 << 1);

				drawLine(g, px >> 12, py >> 12, ptx >> 12, pty >> 12);
			}
		}
		for (int i = 0; i < count << 1; i++) {
			int length = fixedMul(EffectPool.nextRandom(35000) << 3, effectScale);
			int lifespan = 512 + EffectPool.nextRandom(512);

			int disX = (length * dirX >> 10) * scale >> 10;
			int disY = (length * dirY >> 10) * scale >> 10;

			// A random flicker
			int shake = -256 + EffectPool.nextRandom(512);
			int ox1 = -disY / 1024 * shake;
			int ox2 = disX / 1024 * shake;

			int px = sx + disX + ox1;
			int py = sy + disY + ox2;

			g.setColor(16777215);

			int life;
			if (scale < lifespan && (life = (scale << 10) / lifespan) < 1024) {
				// The spark grows and then shrinks
				int size = life * 22 >> 10;
				// The size rises to 10 and then mirrors back down: 21 - size.
				if (size > 10) {
					size = 21 - size;
				}
				g.setColor(tableLookup(15, life * 6 >> 10, 0));
				fillCircle(g, px >> 12, py >> 12, size);
			}
		}
	}

	static final void drawRing(EffectPool p) {
		EffectPool.setSeed(p.startX);
		int t = p.getScale();

		int count = p.endX;
		int px, py;
		int angle;

		int frameGroup = p.endY;

		angle = (t << 1) % 360;

		int radiusStep = 2000 / count;
		for (int i = 0; i < count; i++) {
			// After 768/1024 of the progress, the angle freezes at 96. The jitter then grows with
			// (t - 768) * 4, reaching 1024 at the end.
			if (t > 768) {
				angle = 96;
			}
			int offset = i * (720 / count);
			int radius = fixedMul(fixedMul(t << 8, radiusStep * (i + 1 << 1)), effectScale);

			px = p.startX + sinScaled(angle + offset, radius);
			py = p.startY + cosScaled(angle + offset, radius);

			// A random jitter late in the effect
			if (t > 768) {
				int shake = t - 768 << 2;
				int jitterX = (-150000 + EffectPool.nextRandom(300000)) * shake >> 10;
				int jitterY = (-150000 + EffectPool.nextRandom(300000)) * shake >> 10;
				px += fixedMul(jitterX, effectScale);
				py += fixedMul(jitterY, effectScale);
			}

			int phase = t * 8 >> 10;
			// The 0..7 phase is folded to 0..3..0, and the frame is counted down from 3.
			if (phase > 3) {
				phase = 7 - phase;
			}
			int sideFrame = 3 - phase;

			drawSpriteFrame(screenGraphics, 49, px >> 12, py >> 12, (frameGroup << 2) + sideFrame);
		}
	}

	static final void drawTrail(EffectPool p) {
		EffectPool.setSeed(8999);
		int scale = p.getScale();
		int count = p.endX;

		int originX = 9 << 12;
		int originY = 35 << 12;

		// Uses the same 50 × 58 panel at (9, 35) or (127, 35) as drawFlash.
		if (!isHeroTurn()) {
			originX += 118 << 12;
			originY += 0 << 12;
		}

		for (int i = 0; i < count; i++) {
			int rate = 4096 + EffectPool.nextRandom(50) * 81;
			int progress = fixedMul(rate, scale);

			int ptX = originX + EffectPool.nextRandom(50 << 12);
			int ptY = originY + (((EffectPool.nextRandom(58) + 7) << 12) * progress >> 10);

			if (progress < 1024) {
				int phase = progress * 8 >> 10;
				if (phase > 3) {
					phase = 7 - phase;
				}
				int frame = 3 - phase;
				drawSpriteFrame(screenGraphics, 49, ptX >> 12, ptY >> 12, frame);
			}
		}
	}

	static final void drawGlow(EffectPool p) {
		EffectPool.setSeed(p.startX);

		final int scale = p.getScale();

		int rate = 4096 + EffectPool.nextRandom(50) * 81;

		int progress = fixedMul(rate, scale);

		screenGraphics.setColor(blendColor(267386880, 16777215, progress >> 2));

		int thickness = 1 + (11 * (1024 - progress) >> 10);

		int disX = p.endX - p.speed;
		int disY = p.endY - p.delay;

		int px = p.endX - (disX * progress >> 10);
		int py = p.endY - (disY * progress >> 10);

		if (progress < 1024) {
			drawThickLine(screenGraphics, p.startX, p.startY, px, py, thickness);
		}
	}

	static final void drawFireball(EffectPool p) {
		int t = p.getScale();
		int dx = -(p.startX - p.endX);
		int dy = -(p.startY - p.endY);

		// Motion starts only after 34/1024 of the progress. At full progress the point is 990/1024
		// of the way to the end.
		t = t - 34;
		if (t < 0)
			t = 0;

		int px = p.startX + (dx * t >> 10);
		int py = p.startY + (dy * t >> 10);

		screenGraphics.setColor(255, 100, 32);
		fillCircle2(screenGraphics, px, py, 17);

		screenGraphics.setColor(255, 220, 32);
		fillCircle2(screenGraphics, px, py, 12);
	}
    private static int slideStartTime;
    static byte[] learnRules;
    private static TextPager infoPager;
    private static int describedIndex;
    private static int lastPageTime;
    private static int previousTime;
    private static int stateCode;
    private static int selectedRow;
    private static String gameLinkName;
    private static boolean flashing;
    private static boolean flashVisible;
    private static boolean flashPending;
    private static String[] labelTable;
    private static int visibleCount;
    private static int[] rowSlideOffsets;
    private static int flashStart;
    private static boolean updatePending;

    static final void drawGauge(EffectPool pool) {
        int frameOffset;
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
                frameOffset = ((((scale - 512) << 1) * 4) >> 10);
            } else {
                frameOffset = 0;
            }
            drawSpriteFrame(screenGraphics, 49, pool.startX + (dx >> 12), pool.startY + (dy >> 12), frameOffset + 12);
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

    private static void fillPattern(int id, int frame, int y) {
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

    private static void fillGradient(int color1, int color2, int xOrigin, int height) {
        Graphics g = screenGraphics;
        for (int i = 0; i <= height; i++) {
            int y = 0 + height * i / (height + 1);
            // (height - i) + i is height, so the blend runs from 0 to 256 in steps of 256 /
            // height, and height must be positive. With 64, band 32 is a half blend.
            fillRectColored(g, 0, y, screenWidth, 2, blendColor(color1, color2, ((i << 8) / ((height - i) + i))));
        }
        fillRectColored(g, 0, 0, screenWidth, 0, color1);
        // Everything below the gradient is plain color2.
        fillRectColored(g, 0, (height + 0), screenWidth, screenHeight - (height + 0), color2);
    }

    private static void drawArrow(int directionBit, long rect, TextPager pager) {
        int arrowFrame;
        drawPackedAt(rect, 0, 0);
        // Maps a single direction bit to a frame of sprite 27: 1 to 0, 8 to 1, 4 to 2, 2 to 3. Any
        // other value draws no arrow, but the area is still opened and restored.
        switch (directionBit) {
            case 1:
                arrowFrame = 0;
                break;
            case 2:
                arrowFrame = 3;
                break;
            case 4:
                arrowFrame = 2;
                break;
            case 8:
                arrowFrame = 1;
                break;
            default:
                arrowFrame = -1;
                break;
        }
        if (arrowFrame >= 0) {
            drawSpriteFrame(screenGraphics, 27, 0, 0, arrowFrame);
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

    private static void drawColorLine(Graphics g, int x, int y, int endX, int color) {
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
        pushFrame(x, y, 10, 10);
        fillRectColored(screenGraphics, 0, 0, screenWidth, screenHeight,
                checked ? 1936827 : 0);
        drawRectColor(screenGraphics, 0, 0, screenWidth - 1, screenHeight - 1, 16777215);
        // Each pushFrame or drawPackedAt in this class is matched by one restoreClip.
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
        return backFocused == newState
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

    private static int modeCount() {
        int count = 7;
        if (currentScreen == 92) {
            count = 4;
        }
        return count;
    }

    private static String modeLabel(int i) {
        // On screen 92, indexes above 0 skip three strings: 1 reads string 211, not 208.
        if (currentScreen == 92 && i > 0) {
            i += 3;
        }
        return getString(i + 207);
    }

    private static String describeProgress() {
        return getString(modeChoice + 123);
    }

    /**
     * Fills placeholders 0 to 3 of string 472 in fragmentBuffer and then appends it, so whatever
     * the caller already put in textBuffer is kept.
     */
    private static void appendMessage(byte type) {
        formatTextBuffer(getString(472));
        replacePlaceholder(fragmentBuffer, 0, getString(getTypeAt(type) + 420));
        replacePlaceholder(fragmentBuffer, 1, getString(getValue(type) + 217));
        appendNumber(fragmentBuffer, 2, getStat(type, true));
        appendNumber(fragmentBuffer, 3, getStat(type, false));
        textBuffer.append(fragmentBuffer.toString());
    }

    private static String describeNewSpells() {
        formatTextBuffer(null);
        boolean first = true;
        for (int i = 0; i < 45; i++) {
            // learnRules holds 45 pairs: the even byte is a kind, the odd byte a level. A pair is
            // listed when its kind matches the player and its level lies above previousLevel and at
            // most experienceLevel.
            byte learnLevel = learnRules[(i << 1) + 1];
            if (learnRules[i << 1] == player.kind && learnLevel > player.previousLevel && learnLevel <= player.experienceLevel) {
                fragmentBuffer.append("{h}");
                // Entries after the first are preceded by string 53 and a '|'. With no match,
                // placeholder 0 becomes empty.
                if (!first) {
                    fragmentBuffer.append(getString(53)).append('|').append("{h}");
                }
                fragmentBuffer.append(getString(i + 273));
                first = false;
            }
        }
        formatTextBufferNumeric(getString(154));
        replacePlaceholder(textBuffer, 0, fragmentBuffer.toString());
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

    private static void setMenuState(int newState, int shownIndex) {
        menuState = newState;
        infoPager.setup(getMenuKey(), 10, 8, 11);
        String str = null;
        switch (menuState) {
            case 1:
                String labelA = getLabel(slotIndex, false);
                formatTextBufferNumeric("{h}");
                textBuffer.append(labelA).append('|').append('|');
                if (isDead((byte) slotIndex)) {
                    appendMessage((byte) slotIndex);
                } else {
                    textBuffer.append(getString(453 + slotCodes[slotIndex]));
                }
                str = textBuffer.toString();
                break;
            case 2:
                str = buildPair(textBuffer, player.pickLearnedIndex(skillIndex));
                break;
            case 3:
                str = getString(386 + player.pickCondition(conditionIndex));
                break;
            case 4:
                str = buildPair(textBuffer, players[viewingOpponent ? 1 : 0].pickSkill(skillCursor));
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
            infoPager.setText(str);
        }
        describedIndex = shownIndex;
    }

    private static boolean isMenuIndexChanged(int index) {
        return describedIndex != index;
    }

    private static boolean canPage(boolean up) {
        return up ? TextPager.hasMore() : TextPager.isActive();
    }

    private static void refreshMenu() {
        int elapsed = clock.getElapsed() - lastPageTime;
        // Pages at most once per 200 ms. Paging up wins over paging down, and the timer restarts
        // only when a page actually moves.
        if (elapsed > 200) {
            if (canPage(true) && isLeftPressed(false)) {
                infoPager.pageUp();
                lastPageTime = clock.getElapsed();
            } else if (canPage(false) && isRightPressed(false)) {
                infoPager.pageDown();
                lastPageTime = clock.getElapsed();
            }
        }
    }

    private static boolean isMenuIdle() {
        TextPager pager = getLayer();
        return pager == null || TextPager.isActive();
    }

    private static int getVisibleStart(int rowCount) {
        // Keeps the selected value on the last visible row. Value 7 with 5 visible rows starts at
        // 3, showing 3 to 7; any value below 5 starts at 0.
        return getOptionValue() < rowCount ? 0 : (getOptionValue() - rowCount) + 1;
    }

    private static final void updateArrows(int firstRow, long upArrowRect, long downArrowRect, int visibleRows) {
        if (firstRow > 0) {
            drawArrow(1, upArrowRect, null);
        }
        // Arrow 1 shows when rows are hidden above the first one shown, arrow 4 while rows remain
        // past it. The long values are passed to drawPackedAt.
        if (firstRow < getStateLimit() - visibleRows) {
            drawArrow(4, downArrowRect, null);
        }
    }

    private static void drawMenu(boolean leftSide, boolean blueFill) {
        boolean showHighlight;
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
        int baseOffset = getScrollOffset(leftSide, isTransition);
        int rowOffset = getRowOffset2(slotCount, isTransition);
        int rowCount = isTransition ? visibleCount : slotCount;
        int firstRow;
        listOffset = firstRow = getVisibleStart(getMaxSlots());
        // The first pass draws only the row frames. The highlight, and then the labels, are drawn
        // over them afterwards.
        for (int i = 0; i < rowCount; i++) {
            int offset = baseOffset;
            // Rows slide in or out while a transition runs
            if (isTransitionIdle) {
                // After an idle transition the angle falls from 90 to 0 over 250 ms, so each row
                // eases back into place; leftSide picks the side.
                offset += sinScaled(
                        ((250 - minOf(clock.getElapsed() - flashStart, 250)) * 90) / 250,
                        125)
                        * (leftSide ? -1 : 1);
            } else if (isTransition && !isTransitionShort()) {
                // During a longer transition the angle rises from 0 to 90 over transitionLength(),
                // pushing rows out.
                offset += sinScaled(
                        (minOf(clock.getElapsed() - flashStart,
                                transitionLength()) * 90)
                                / transitionLength(),
                        125)
                        * (leftSide ? -1 : 1);
            }
            // The offset is saved so the second pass draws each label at the same x offset as its
            // frame; rowSlideOffsets needs at least rowCount entries.
            rowSlideOffsets[i] = offset;
            drawMenuItem(i + firstRow, i, offset, rowOffset,
                    blueFill, true, isTransition);
        }
        if ((isTransition && !isTransitionShort())
                || isTransitionIdle || rowCount <= 0) {
            showHighlight = false;
        } else {
            showHighlight = true;
        }
        if (showHighlight) {
            pushFrame(0, (getMaxSlots() - rowCount) * 22 + rowOffset, screenWidth, screenHeight);
            int y0 = getRowOffset(
                    minOf(getMaxSlots() - 1,
                            isTransitionShort() ? scrollOffset
                                    : getOptionValue()),
                    isTransition);
            int highlightY = y0 + rowOffset;
            int delta;
            // The highlight slides by up to one 22-pixel row: delta 300 moves it 22, delta 150
            // moves it 11. At 100 or below it stays put. isArrowDirection(1) picks the direction.
            if ((delta = 300 - remainingTime()) > 100) {
                highlightY += ((isArrowDirection(1)) ? delta : -delta) * 22 / 300;
            }
            // The highlight is hidden only during the first 130 ms of a visible flash, which makes
            // it blink.
            boolean visible = flashVisible
                    && clock.getElapsed() - flashStart <= 130;
            if (!visible) {
                drawPackedAt(1127089620779033L, baseOffset, highlightY);
                drawPanel(0, 0, screenWidth, screenHeight, (byte) 3);
                // This closes the drawPackedAt above; the next restoreClip closes the earlier
                // pushFrame.
                restoreClip();
            }
            restoreClip();
        }
        // The second pass draws the labels on top of the highlight, reusing the offsets saved in
        // the first pass.
        for (int i = 0; i < rowCount; i++) {
            drawMenuItem(i + firstRow, i, rowSlideOffsets[i],
                    rowOffset, blueFill, false, isTransition);
        }
        updateArrows(firstRow, 36592988218392580L,
                36593009693229060L, getMaxSlots());
    }

    private static final int getRowOffset(int i, boolean inTransition) {
        int maxSlots = getMaxSlots();
        int limit = inTransition ? visibleCount : getStateLimit();
        // Rows are anchored at the bottom: the last visible row sits at 0, and each earlier one 22
        // pixels higher. With 5 slots and a limit of 8, row 0 gets -88 and row 4 gets 0.
        return -((minOf(maxSlots, limit) - 1 - i) * 22);
    }

    private static final void drawMenuItem(int index, int row, int xOffset, int yOffset, boolean blueFill, boolean skipLabels, boolean inTransition) {
        String str = inTransition ? labelTable[row] : getOptionLabel(index);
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
        drawPackedAt(1408573187293206L, xOffset, getRowOffset(row, inTransition) + yOffset);
        if (skipLabels) {
            drawFrame((byte) 2, true, blueFill ? 608122 : 12524572);
        } else {
            // The label stored as string 106 is shown as gameLinkName instead.
            if (str.equals(getString(106))) {
                str = gameLinkName;
            }
            int labelX = (screenWidth / 2) - (textWidth(8, str) / 2);
            int itemFlags = inTransition
                    ? ((index >= getMaxSlots()) ? 0
                            : itemIds[index])
                    : getOptionFlag(index);
            // Items flagged in the top nibble get a checkbox before the text
            if ((itemFlags & -268435456) == 268435456) {
                // Shifting left 7 for the 10-pixel box, then right 14 for the text, keeps box and
                // text together centred where the text alone would be.
                labelX -= 7;
                drawCheckbox(labelX, ((screenHeight - 10) / 2) + 1,
                        (itemFlags & 255) > 0);
                labelX += 14;
                drawText(8, str, labelX, (screenHeight / 2) - 1, 6);
            } else {
                drawText(8, str, labelX, (screenHeight / 2) - 1, 6);
            }
        }
        restoreClip();
    }

    private static final void drawScrollArrows(int offset, boolean withArrows) {
        // Only screens 103 and 41 show these arrows, each one only when canAfford or canUpgrade
        // allows it.
        if (currentScreen == 103 || currentScreen == 41) {
            Graphics g = screenGraphics;
            if (canAfford()) {
                // offset is capped at 6, so the arrows sit at most 66 pixels down.
                drawPackedAt(55450866766053390L, 0, minOf(offset, 6) * 11);
                if (withArrows) {
                    drawSpriteFrame(g, 28, 0, 7, 1);
                }
                restoreClip();
            }
            if (canUpgrade()) {
                drawPackedAt(6192745841688590L, 0, minOf(offset, 6) * 11);
                if (withArrows) {
                    drawSpriteFrame(g, 28, screenWidth - 20, 7, 0);
                }
                restoreClip();
            }
        }
    }

    private static final boolean isMenuOpen() {
        return currentScreen == 65 || currentScreen == 103;
    }

    private static void drawPageArrows() {
        if (canPage(true)) {
            drawArrow(8, 10415583455936519L, infoPager);
        }
        if (canPage(false)) {
            drawArrow(2, 55451579729641479L, infoPager);
        }
    }

    private static int getElapsed() {
        return clock.getElapsed() - slideStartTime;
    }

    private static boolean isFrozen() {
        // The attack window is 250 ms from slideStartTime; getTimerLimit gives 550 while attacking,
        // 300 otherwise.
        return skillUsed && getElapsed() <= 250;
    }

    private static int getTimerLimit() {
        return skillUsed ? 550 : 300;
    }
    private static int displayTimer;
    private static boolean altMessage;
    private static int menuToggleTime;
    private static boolean cancelPending;
    private static long markedMask;
    private static int hintX;
    private static int hintY;
    private static int[] mapProps;
    private static int savedX;
    private static int savedY;
    private static Image greyOverlay;
    private static boolean boxShrunk;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textBlockHeight;
    private static int[] cloudStates;
    private static int nextTick;
    private static boolean messageActive;
    private static int fontOverride;
    private static boolean drawingMenu;

    private static void drawCreatureList(boolean opening, boolean leftPanel, boolean focused) {
        int slideRange = leftPanel ? -81 : 81;
        long panelRect = leftPanel ? 472452694203L : 40532869099028667L;
        int now;
        int sinceDrag = (now = clock.getElapsed()) - slideStartTime;
        // Set once more than 400 ms have passed since menuToggleTime. It picks which end a closing
        // panel slides from.
        int settled = now - menuToggleTime > 400 ? 1 : 0;
        int sliding;
        // The offset grows linearly from 0 to 81 over the slide. For example, 200 ms into a 400 ms
        // slide it is 200 * 81 / 400 = 40.
        int slideOffset = (sliding = sinceDrag <= (opening ? getTimerLimit() : 400) ? 1 : 0) != 0 ? (now - slideStartTime) * abs(slideRange) / (opening ? getTimerLimit() : 400) : 0;
        // While isFrozen() holds, the slide stays at its starting offset. The first part of the
        // condition is true for every panel and message combination.
        if ((leftPanel && altMessage || !leftPanel || !altMessage) && isFrozen()) {
            slideOffset = 0;
        }
        // Measured from the later of the drag and the last sound. The help arrow below waits until
        // it exceeds 500 ms.
        int sinceEvent = minOf(sinceDrag, now - lastPageTime);
        int offset;
        if (opening) {
            if (sliding != 0) {
                if (focused) {
                    offset = leftPanel ? -slideOffset : slideOffset;
                } else {
                    offset = slideRange;
                }
            } else {
                offset = slideRange;
            }
        } else if (sliding != 0) {
            if (leftPanel) {
                offset = settled != 0 ? viewingOpponent ? -slideOffset : slideRange + slideOffset : viewingOpponent ? slideRange : slideRange + slideOffset;
            } else {
                offset = settled != 0 ? viewingOpponent ? slideRange - slideOffset : slideOffset : viewingOpponent ? slideRange - slideOffset : slideRange;
            }
        } else {
            offset = leftPanel && !viewingOpponent || !leftPanel && viewingOpponent ? 0 : slideRange;
        }
        // There is one row per set bit of the member mask, and each row is 31 pixels tall.
        int rows = leftPanel ? countSetBits(player.skills) : countSetBits(altPlayer.skills);
        if (rows > 0) {
            int lineX = rectX(panelRect) + offset;
            int lineStart;
            if (leftPanel) {
                // The left panel's line starts at or left of 21 minus the panel width. The right
                // panel's line starts at or right of x 219.
                lineStart = minOf(lineX, 15 - rectWidth(panelRect) + 21 - 15);
            } else {
                lineStart = maxOf(lineX, 219);
            }
            // The line sits on the last pixel of the final row. With three rows it is 92 pixels
            // below the panel top.
            drawHLine(screenGraphics, lineStart, rectY(panelRect) + rows * 31 - 1, rectWidth(panelRect));
        }
        drawPackedAt(panelRect, offset, 0);
        for (int row = 0; row < rows; row++) {
            int selected = row == selectedRow && focused ? 1 : 0;
            int item = -1;
            int owned = 0;
            if (isItemsShown()) {
                Creature owner;
                // Left rows list items of players[0] and right rows those of players[1]. item
                // stays -1 when items are hidden, which skips the details block.
                item = (owner = leftPanel ? players[0] : players[1]).pickSkill(row);
                owned = item >= 0 && isBitSet(owner.cachedMask, item) ? 1 : 0;
            }
            int rowX = leftPanel ? 0 : 144;
            int rowY = row * 31;
            drawPackedAt(472452694047L, rowX, rowY);
            setItemHighlight(owned != 0 ? 1 : 0);
            int showDetails;
            if ((showDetails = settled == 0 && focused || !opening && sliding == 0 && focused || opening && sliding != 0 && focused || !opening && sliding != 0 && settled != 0
                    ? 1 : 0) != 0 && item >= 0) {
                drawPackedAt(2252293740232714L, 0, 0);
                drawText(screenGraphics, 0, 0, screenWidth, screenHeight, item != -1 ? getString(item + 273) : "", 10, 10, 20);
                restoreClip();
                drawPackedAt(1407907465003018L, 1, 0);
                // loadItemStats leaves the item's four stat values in audioData. Only positive
                // ones are drawn, each in a 21-pixel slot.
                loadStatRow(item);
                for (int stat = 0; stat < 4; stat++) {
                    if (audioData[stat] > 0) {
                        drawPackedAt(1407907460874250L, stat * 21, 0);
                        formatTextBuffer(null);
                        textBuffer.append(audioData[stat]);
                        drawSpriteFrame(screenGraphics, 30, 0, screenHeight / 2 - 3, stat);
                        drawText(10, textBuffer.toString(), 9, screenHeight / 2 - 3 - 2, 20);
                        restoreClip();
                    }
                }
                restoreClip();
            }
            restoreClip();
            // The selected row's position is kept for the cursor drawn after the loop. If no row
            // is selected, the previous position is reused.
            if (selected != 0) {
                savedX = rowX;
                savedY = rowY;
            }
        }
        if (!opening && focused) {
            drawPackedAt(468157726753L, savedX, savedY);
            // While frozen, the cursor panel blinks, hidden for 125 ms out of every 250. Otherwise
            // it is always drawn.
            if ((isFrozen() && currentTime() / 125 % 2 == 0 ? 1 : 0) == 0) {
                drawPanel(0, 0, screenWidth, screenHeight, (byte) 3);
            }
            restoreClip();
        }
        restoreClip();
        if (!isHelpHidden() && !opening && sliding == 0 && focused && sinceEvent > 500) {
            int arrowX = rectX(panelRect) + offset + rectWidth(panelRect) / 2;
            // For the right panel the arrow ends up half a panel width left of rectX plus offset.
            if (!leftPanel) {
                arrowX -= rectWidth(panelRect);
            }
            int arrowY;
            // Past the third row the arrow goes two rows (62 pixels) up; otherwise it goes 24
            // pixels down. Row 3 puts it at the rect top + 37, and row 1 at the rect top + 55.
            if (selectedRow > 2) {
                arrowY = rectY(panelRect) + selectedRow * 31 + 6 - 62;
            } else {
                arrowY = rectY(panelRect) + selectedRow * 31 + 24;
            }
            drawPackedAt(7864382L, arrowX, arrowY);
            drawFrame((byte) 1, true, -1);
            infoPager.draw(screenGraphics, 0, 0);
            restoreClip();
        }
    }

    private static void drawHeader(boolean highlighted) {
        // The background fill happens only while drawing is set. The tiled middle is clipped 7
        // pixels in from each side, where the end caps go.
        if (drawing) {
            fillRectColored(screenGraphics, 0, 0, screenWidth, screenHeight, 1578791);
        }
        pushFrame(7, 0, screenWidth - 14, screenHeight);
        fillPattern(25, highlighted ? 1 : 0, 0);
        restoreClip();
        drawSpriteFrame(screenGraphics, 24, 0, 0, highlighted ? 2 : 0);
        drawSpriteFrame(screenGraphics, 24, screenWidth - 7, 0, highlighted ? 3 : 1);
    }

    private static void drawItemGrid() {
        int selectedX = 0;
        int selectedY = 0;
        int remaining = 300 - transitionElapsed();
        int offsetY = 0 - maxOf(0, -19);
        // The overlay is loaded on first use. If loading fails it stays null, and loading is tried
        // again on the next call.
        if (greyOverlay == null) {
            try {
                greyOverlay = Image.createImage("/grey_overlay.png");
            } catch (Exception ignored) {}
        }
        drawPackedAt(2814947350085758L, 0, offsetY);
        int tileX = 0;
        int tileY = 0;
        // Tiles step 55 across and 63 down, wrapping once x passes screenWidth - 2. On a 240-pixel
        // screen that gives five tiles per row (x = 0 to 220) and a second row of three.
        for (byte level = 0; level < 8; level++) {
            if (level == columnIndex) {
                selectedX = tileX;
                selectedY = tileY;
            }
            drawPackedAt(2814947339272255L, tileX, tileY);
            // The selected tile gets its highlighted background only after the 300 ms transition
            // ends.
            if (level == columnIndex && remaining <= 0) {
                drawBackgroundPanel(true, true);
            } else {
                drawBackgroundPanel(true, false);
            }
            drawFrame((byte) 2, false, -1);
            drawSprite(screenGraphics, level + 62, 3, 2);
            // Every level except level 0 is drawn under the grey overlay.
            if (level != 0 && greyOverlay != null) {
                screenGraphics.drawImage(greyOverlay, 2, 1, 20);
            }
            restoreClip();
            tileX += 55;
            if (tileX > screenWidth - 2) {
                tileX = 0;
                tileY += 63;
            }
        }
        restoreClip();
        if (!backFocused) {
            // cursor slides in from the previous tile while the transition runs
            if (remaining > 0) {
                // Halfway through (remaining = 150) the cursor sits 150 * 56 / 300 = 28 pixels
                // back along scrollIndex's direction.
                selectedX -= remaining * 56 / 300 * dpadX(scrollIndex);
                selectedY -= remaining * 63 / 300 * dpadY(scrollIndex);
            }
            drawPackedAt(2533463772758082L, selectedX, selectedY + offsetY);
            drawPanel(0, 0, screenWidth, screenHeight, (byte) 3);
            restoreClip();
        }
        drawPackedAt(8163603265159261L, 0, 0);
        drawFrame((byte) 1, true, -1);
        drawPackedAt(12667220070301724L, 0, 0);
        drawText(8, getString(columnIndex + 254), 17);
        // This line cycles through four strings starting at 217, picked by the column index modulo
        // 4.
        drawText(8, getString(217 + columnIndex % 4), 33);
        restoreClip();
        drawPackedAt(infoPager.packedBounds, 0, 0);
        infoPager.draw(screenGraphics, 0, 0);
        restoreClip();
        drawFooter();
        // When cancelled, the panel covers the whole screen, footer included.
        if (backFocused) {
            drawPanel(0, 0, screenWidth, screenHeight, (byte) 3);
        }
        restoreClip();
    }

    private static void dismissMessage() {
        messageActive = false;
        messageShowing = false;
        requestRedraw(true);
    }

    private static void drawScene(boolean flag) {
        // Bit 8 of filterMask shows the map. With neither bit 4 nor bit 8 set, only the sky
        // gradient is drawn.
        int mapShown = (filterMask & 8) != 0 ? 1 : 0;
        if (((filterMask & 4) == 0 && (filterMask & 8) == 0 ? 1 : 0) != 0) {
            fillGradient(5360865, 10347502, 0, 320);
        } else {
            pushFrame(0, 0, 240, 320);
            // Without the map, the board returns to its layout start and parallaxY becomes half of
            // -startY.
            if (mapShown == 0) {
                boardX = GameConfig.startX;
                parallaxY = -(boardY = GameConfig.startY) / 2;
            }
            // Board coordinates carry 12 fractional bits, so shifting right by 12 gives whole
            // pixels.
            int scrollX = -(boardX >> 12);
            int scrollY = -(boardY >> 12);
            int parallax = (parallaxY >> 12) * 3;
            fillGradient(5360865, 10347502, 0, screenHeight - 246);
            int cloudShift = parallax / 2;
            int advance;
            // Clouds advance at most once every 50 ms, and only while the scene animates.
            if ((advance = clock.getElapsed() > nextTick && isSceneAnimating() ? 1 : 0) != 0) {
                nextTick = clock.getElapsed() + 50;
            }
            // each cloud packs its type in bits 0-3, frame in bits 4-7 and fixed-point x above
            for (int cloud = 0; cloud < 3; cloud++) {
                int type = cloudStates[cloud] & 0xf;
                int frame = (cloudStates[cloud] & 0xf0) >> 4;
                int position = cloudStates[cloud] >> 8;
                int height = GameConfig.cloudHeights[type];
                int speedIndex = type / 3;
                if ((mapShown != 0 || mapShown == 0) && advance != 0) {
                    position += GameConfig.cloudSpeeds[speedIndex];
                    // Only bits 8 and up are replaced, so the cloud's type and frame survive the
                    // move.
                    cloudStates[cloud] = position << 8 | 0xff & cloudStates[cloud];
                }
                // A cloud more than 480 pixels right of its origin restarts left of the screen.
                if (position > 480 << 12) {
                    resetCloud(cloud, -randomBelow(120));
                } else {
                    drawSpriteFrame(screenGraphics, 31, (position >> 12) + scrollX, screenHeight - height - cloudShift, frame);
                }
            }
            // mapProps holds (sprite, x, height above bottom) triples, drawn from the last
            // triple back to the first. It needs at least one triple, because the loop body runs
            // before the index is checked.
            int index = mapProps.length - 3;
            do {
                int sprite = mapProps[index];
                int propX = mapProps[index + 1] + scrollX;
                int propY = screenHeight - mapProps[index + 2] - scrollY;
                drawSpriteFrame(screenGraphics, SceneryTable.spriteIds[sprite], propX, propY, sprite == 9 ? 1 : 0);
                index -= 3;
            } while (index >= 0);
            restoreClip();
        }
        Creature player;
        if (mapShown != 0 && !drawingMenu && !isOverlayShown() && (player = AppTHQpuqu.player) != null) {
            byte current = player.stage;
            hintX = -1;
            markedMask = 0L;
            // There are 13 nodes with four links each. link / 4 is the source node and link % 4
            // the direction; cardOrder holds the target or -1.
            for (int link = 0; link < 52; link++) {
                int from = link / 4;
                byte to = cardOrder[link];
                if (player.isStageRevealed(from) && player.isStageRevealed(to)) {
                    long bit = 1L << link;
                    if ((markedMask & bit) == 0L && to != -1) {
                        int reverse = slotIndexFor(to, link % 4);
                        int fromArea;
                        int fromWidth = (fromArea = portraitImage(from)) < 0 ? 1 : getFrameWidth(fromArea);
                        int startX = nodeCoord(from, true) + fromWidth / 2;
                        int startY = nodeCoord(from, false);
                        int toArea;
                        int toWidth = (toArea = portraitImage(to)) < 0 ? 1 : getFrameWidth(toArea);
                        int endX = nodeCoord(to, true) + toWidth / 2;
                        int endY = nodeCoord(to, false);
                        boolean open = isRouteOpen(from, to);
                        // A link is active when it joins destinationStage and the player's location
                        // in either direction. Active links are drawn red and all others black.
                        int active = from == destinationStage && to == AppTHQpuqu.player.stage || to == destinationStage && from == AppTHQpuqu.player.stage ? 1 : 0;
                        screenGraphics.setColor(active != 0 ? 16711680 : 0);
                        int dx = endX - startX;
                        int dy = endY - startY;
                        // The squared length is shifted into 12-bit fixed point before the root,
                        // so dx*dx + dy*dy must stay below 524288 (about 724 pixels) or the shift
                        // overflows. The two node positions must also differ, because the steps
                        // below divide by the length.
                        int length = fixedSqrt((dx * dx + dy * dy) << 12) >> 12;
                        int spacing = 15;
                        // Dots sit 15 pixels apart. A 60-pixel link gives steps of a quarter of dx
                        // and dy and four dots, the first one step away from the start node.
                        int stepX = dx * 15 / length;
                        int stepY = dy * 15 / length;
                        // Links of 15 pixels or less use 7-pixel spacing and a horizontal step of
                        // half the length.
                        if (length <= 15) {
                            stepX = length / 2;
                            spacing = 7;
                        }
                        int dotX = startX + stepX;
                        int dotY = startY + stepY;
                        int dots = maxOf(1, length / spacing);
                        while (--dots >= 0) {
                            drawSpriteFrame(screenGraphics, 51, dotX, dotY, open ? 1 : 0);
                            dotX += stepX;
                            dotY += stepY;
                        }
                        if (open && active != 0) {
                            // The hint point is the link midpoint, moved 2 pixels up and left.
                            hintX = 0 + minOf(startX, endX) + abs(startX - endX) / 2 - 2;
                            hintY = 0 + minOf(startY, endY) + abs(startY - endY) / 2 - 2;
                        }
                        markedMask |= bit;
                        // the way back is the same route, so it is not drawn twice
                        if (cardOrder[reverse] == from) {
                            markedMask |= 1L << reverse;
                        }
                    }
                }
            }
            boolean animating = isSceneAnimating();
            for (byte node = 0; node < 13; node++) {
                if (player.isStageRevealed(node)) {
                    drawNode(node, current == node, animating);
                }
            }
            // The current node is drawn again last so it sits above its neighbours.
            if (player.isStageRevealed(current)) {
                drawNode(current, true, animating);
            }
            if (currentScreen != 33) {
                // The base frame is 0 or 4. While moving and animating, it steps through four
                // frames with gameTickCount.
                int frame = facingLeft ? 0 : 4;
                if (isMoving() && isSceneAnimating()) {
                    frame += gameTickCount % 4;
                }
                // markerPos packs x in its upper 32 bits and y in its lower 32, both in the
                // board's 12-bit fixed point. The sprite is 54 + kind, plus 4 when facing left.
                drawSpriteFrame(screenGraphics, 54 + player.kind + (player.isMale ? 0 : 4), ((int) (markerPos >> 32) - boardX) >> 12,
                        ((int) markerPos + boardY) >> 12, frame);
            }
            // The pointer marks the current node only when no open active route set a hint. Node
            // 12 adds no area half-width.
            if (isHintVisible() && hintX == -1) {
                int width = current == 12 ? 0 : getFrameWidth(portraitImage(current));
                drawPointer(nodeCoord(current, true) + width / 2, nodeCoord(current, false));
            }
            if (hintX != -1) {
                drawPointer(hintX, hintY);
            }
            if (cancelPending) {
                drawText(8, getString(2), 3);
            }
        }
    }

    /**
     * Moves the pixel position 114 further left and stores it in 12-bit fixed point above the low
     * byte, which clears type and frame. For example, -50 becomes -164 << 20. Only positions
     * within ±2047 pixels fit.
     */
    private static void resetCloud(int cloud, int position) {
        position -= 114;
        cloudStates[cloud] = position << 12 << 8;
    }

    private static void drawCardDetails(Creature creature) {
        drawPackedAt(8162843055947929L, 0, 0);
        drawFrame((byte) 1, true, -1);
        drawPackedAt(11259110740852794L, 0, 0);
        drawBackgroundPanel(creature.isHero() || creature.isSpecialKind(), true);
        // Young creatures use portrait 62 + getPanelY() and special kinds use portrait 83. All
        // others use 70 plus their level index minus 4.
        if (creature.isHero()) {
            drawSprite(screenGraphics, 62 + getPanelY(), 0, 0);
        } else if ((!creature.isHero() && !creature.isSpecialKind() ? 1 : 0) != 0) {
            drawSprite(screenGraphics, 70 + (getLevelIndex(creature.kind) - 4), 0, 0);
        } else {
            drawSprite(screenGraphics, 83, 0, 0);
        }
        restoreClip();
        drawPackedAt(27021692260319266L, 0, 0);
        String title = creature.name;
        // Kinds 18 and 19 show fixed titles instead of the creature's name.
        if (creature.kind == 18) {
            title = getString(235);
        } else if (creature.kind == 19) {
            title = getString(244);
        }
        drawText(8, title, 20);
        formatTextBuffer(null);
        if (creature.isHero()) {
            formatTextBuffer(getString(217 + creature.kind));
            textBuffer.append(' ');
        }
        textBuffer.append(getString(10)).append(' ').append(creature.experienceLevel);
        drawText(10, textBuffer.toString(), 0, fontLineHeight(8), 20);
        restoreClip();
        if (creature.isHero()) {
            drawPackedAt(27303351920558100L, 0, 0);
            if (creature.experienceLevel < 20) {
                int rateValue;
                if ((rateValue = tableLookup(14, creature.experienceLevel, 0)) != 0) {
                    formatIntBuffer(rateValue).toString();
                }
            }
            formatTextBuffer(getString(357)).append(": ").append(creature.gold).append('|').append(getString(340))
                    .append(": ").append(creature.xp);
            drawText(screenGraphics, 0, 0, screenWidth, screenHeight, textBuffer.toString(), 10, 10, 20);
            restoreClip();
        }
        drawPackedAt(14074131096469574L, 0, 0);
        // Seven stat rows sit 10 pixels apart, and only the first four get an icon.
        for (int i = 0; i < 7; i++) {
            drawPackedAt(14074131096469514L, 0, i * 10);
            if (0 <= i && i <= 3) {
                drawPackedAt(14074135383179273L, 0, 0);
                drawSpriteFrame(screenGraphics, 21, screenWidth / 2, 0, i);
                restoreClip();
            }
            drawPackedAt(17733305791741962L, 0, 0);
            drawText(10, getString(i + 266), 20);
            restoreClip();
            drawPackedAt(47569653317304330L, 0, 0);
            formatTextBuffer(null).append(creature.stats[i]);
            drawText(10, textBuffer.toString(), 20);
            restoreClip();
            // Every drawPackedAt here is matched by a restoreClip; this one closes the row opened
            // at the loop's top.
            restoreClip();
        }
        restoreClip();
        restoreClip();
    }

    private static void drawMessage(String message) {
        // Cleared on every call and set again only while a scrolling message is shown.
        messageShowing = false;
        if (message == null) {
            // Without a message, the prompt shows on screen 50 unless blocked, or on screen 49
            // after a second. Otherwise the method returns before restoreClip, as no clip was
            // pushed.
            if ((currentScreen == 50 && !isMessageBlocked() || currentScreen == 49 && getFrameProgress() > 1000 ? 1 : 0) == 0) {
                return;
            }
            drawPackedAt(15728727L, 0, 0);
            drawText(9, getString(0), 3);
        } else {
            drawPackedAt(15728960L, 0, 0);
            if (messageActive && !isMessageBlocked()) {
                // A message lasts 1550 ms, or 2550 ms in fast mode, and is then dismissed.
                if (getFrameProgress() <= (fastMode ? 2550 : 1550)) {
                    messageShowing = true;
                    // the message scrolls up during its first 1550 ms
                    int lineY = 106 + (1550 - getFrameProgress()) * 29 / 1550;
                    // Y runs from 135 at 0 ms to 106 at 1550 ms. In fast mode it keeps rising,
                    // reaching 98 at 2000 ms.
                    drawText(screenGraphics, 0, lineY, screenWidth, screenHeight, message, 9, 9, 17);
                    if (fastMode) {
                        int nextY = lineY + fontLineHeight(9);
                        int plural;
                        // More than one remaining growth point picks string 48 with the count
                        // inserted. Otherwise string 47 is used as it is.
                        formatTextBuffer(getString((plural = player.experienceLevel - player.previousLevel > 1 ? 1 : 0) != 0 ? 48 : 47));
                        if (plural != 0) {
                            appendNumber(textBuffer, 0, player.experienceLevel - player.previousLevel);
                        }
                        drawText(screenGraphics, 0, nextY, screenWidth, screenHeight, textBuffer.toString(), 8, 8, 17);
                        int lastY = nextY + fontLineHeight(8);
                        formatTextBuffer(getString(49));
                        appendNumber(textBuffer, 0, player.experienceLevel);
                        drawText(screenGraphics, 0, lastY, screenWidth, screenHeight, textBuffer.toString(), 8, 8, 17);
                    }
                } else {
                    dismissMessage();
                }
            } else {
                dismissMessage();
            }
        }
        restoreClip();
    }

    private static void drawStatus(String message, int style) {
        // Nothing is drawn while a menu is open, while messages are blocked, or when message is
        // null.
        if (!isMenuOpen() && !isMessageBlocked()) {
            if (message != null) {
                drawPackedAt(15728727L, 0, 0);
                drawText(screenGraphics, 0, 0, screenWidth, screenHeight, message, 9, 9, 3);
                restoreClip();
            }
            return;
        }
    }

    // fits the text box into the packed rectangle, shrinking it around the text where asked
    private static void layoutTextBox(long rect, int font, int lineFont, String text, boolean fitHeight, boolean fitWidth) {
        int width = rectWidth(rect);
        // The low 16 bits of the packed rectangle give the height.
        int height = (int) rect & 0xffff;
        textBlockHeight = layoutText(width, height, text, font, lineFont) + fontLineHeight(lineFont);
        // The box is always at least two lines of font high.
        int neededHeight = maxOf(fontLineHeight(font) << 1, textBlockHeight);
        int neededWidth = textWidth(font, text);
        textX = rectX(rect);
        textY = rectY(rect);
        textWidth = width;
        textHeight = height;
        // Set to true only when the box was shrunk in width or height.
        boxShrunk = false;
        if (fitWidth && neededWidth < width) {
            textWidth = minOf(textWidth, neededWidth);
            // A shrunk box stays centred in the original rectangle.
            textX += width / 2 - textWidth / 2;
            if (width != textWidth) {
                boxShrunk = true;
            }
        }
        if (fitHeight && neededHeight < height) {
            textHeight = minOf(textHeight, neededHeight);
            textY += height / 2 - textHeight / 2;
            if (height != textHeight) {
                boxShrunk = true;
            }
        }
    }

    private static void drawLabel(String text, byte style, boolean fit, int offsetY) {
        layoutTextBox(12103703181656234L, 8, 10, text, fit, fit);
        // The framed area reaches 14 pixels past the box on each side and 12 pixels above and below
        // offsetY.
        clipToTextBox(-14, offsetY - 12, 28, 24);
        drawFrame(style, true, -1);
        restoreClip();
        TextPager pager = getLayer();
        // The pager is used only when the box kept its full size. A shrunk box draws plain text
        // instead.
        if (!boxShrunk && pager != null) {
            if (TextPager.hasMore()) {
                drawArrow(1, 32651354996932612L, pager);
            }
            pager.draw(screenGraphics, 0, offsetY);
            if (TextPager.isActive()) {
                drawArrow(4, 32652115206144004L, pager);
            }
            return;
        }
        clipToTextBox(0, offsetY, 0, 0);
        drawText(screenGraphics, 0, 0, screenWidth, screenHeight, text, 8, 10, fontOverride != -1 ? fontOverride : 3);
        // An override applies to one draw only.
        fontOverride = -1;
        restoreClip();
    }

    private static void clipToTextBox(int dx, int dy, int dw, int dh) {
        pushFrame(textX + dx, textY + dy, textWidth + dw, textHeight + dh);
    }

    private static void drawFooter() {
        // The separator lines are skipped while details are drawn.
        if (!detailsDrawn) {
            drawPackedAt(1331455590410L, 0, 0);
            fillAt(12524572);
            drawColorLine(screenGraphics, 0, 0, screenWidth, 9875634);
            drawColorLine(screenGraphics, 0, 1, screenWidth, 4608080);
            restoreClip();
        }
        if (!isSoftkeysHidden()) {
            int leftKey;
            // -128 marks an empty key. The left key falls back to buttonStates[5] and the right to
            // buttonStates[3]; a label is null when both are empty.
            if ((leftKey = buttonStates[0]) == -128) {
                leftKey = buttonStates[5];
            }
            String leftLabel = leftKey == -128 ? null : softkeyLabel(leftKey);
            int rightKey;
            if ((rightKey = buttonStates[1]) == -128) {
                rightKey = buttonStates[3];
            }
            String rightLabel = rightKey == -128 ? null : softkeyLabel(rightKey);
            drawPackedAt(1301390819345L, 0, 0);
            drawPackedAt(2534576172826638L, 0, 0);
            drawText(8, leftLabel, 6);
            restoreClip();
            drawPackedAt(34059773564289038L, 0, 0);
            drawText(8, rightLabel, 10);
            restoreClip();
            restoreClip();
        }
    }
    private static int displayMode;
    private static boolean[] slotStates = new boolean[3];
    private static long computedMoves;
    private static boolean dirtyFlag;
    private static short[][] cellWidths;
    private static boolean textDirty;
    private static Image frameImage;
    private static boolean campaignActive;
    private static byte[] difficultyTable;
    private static boolean questActive;
    private static int listOffset;
    private static boolean inputBlocked;
    private static boolean reverse;
    private static boolean mirror;
    private static int savedScrollOffset;
    private static int savedRowOffset;
    private static int startRow;
    private static boolean autoRefresh;
    private static int pendingActions;
    private static byte loadedModules;
    private static byte requiredModules;
    private static boolean releasePending;

    private static void drawIntro(boolean z) {
        // Frame 1 shows for the first 300 ms of phase zero, then frame 0. Outside phase zero it is
        // frame 2.
        int frame = isHeroTurn() ? phaseElapsed() <= 300 ? 1 : 0 : 2;
        if (currentScreen == 65 || currentScreen == 103) {
            frame = 0;
        }
        pushFrame(0, 0, 240, 327);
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
            instance.getAppProperty("GameUrl-" + gameUrlKey);
            String name;
            if ((name = instance.getAppProperty("GameLinkName-" + gameUrlKey)) != null) {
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
        scrollOffset = getOptionValue();
        for (int row = 0; row < visibleCount; row++) {
            labelTable[row] = getOptionLabel(listOffset + row);
            itemIds[row] = getOptionFlag(listOffset + row);
        }
        startRow = listOffset;
        savedScrollOffset = getScrollOffset(mirror, false);
        savedRowOffset = getRowOffset2(visibleCount, false);
        flashStart = clock.getElapsed();
    }

    private static void markTransitionDone() {
        flashPending = true;
        // A transition already running keeps its start time, so it is not cut short or restarted.
        if (!isTransitionActive()) {
            flashStart = clock.getElapsed();
        }
    }

    private static int elapsedSinceTransition() {
        return clock.getElapsed() - flashStart;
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

    private static int getScrollOffset(boolean leftSide, boolean useSaved) {
        int offset = leftSide ? 0 : 110;
        if (useSaved) {
            // A saved offset replays the value captured when the transition began, so the panel
            // does not jump while it animates.
            offset = savedScrollOffset;
        } else if (isMenuState()) {
            // The high 32 bits of markerPos minus boardX, shifted down 12, give a position that
            // is clamped to 0 to 115. For example, 100 gives 35.
            int position = (int) (markerPos >> 32) - boardX;
            offset = minOf(maxOf(0, (position >> 12) - 5 - 60), 115);
        }
        return offset;
    }

    private static int getRowOffset2(int rowCount, boolean useSaved) {
        int offset = 0;
        if (useSaved) {
            offset = savedRowOffset;
        } else if (isMenuState()) {
            // The cast binds before the shift, so this uses the low 32 bits of markerPos without
            // their 12 lowest bits.
            int scroll = ((int) markerPos >> 12) - 58;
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
        if (!hasPending() || messageActive) {
            showItemList(getString(50), getString(16), false, true);
        }
        autoRefresh = false;
    }

    private static void showLargeHelp() {
        autoRefresh = true;
        if (!hasPending() || messageActive) {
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
                    pushFrame(x + 7, y + (up ? -10 - distance : distance + 24), 10, 10);
                    drawSpriteFrame(g, 26, 0, 0, frame + (up ? 0 : 2));
                    restoreClip();
                    return;
                }
            case 2:
            case 8:
                {
                    boolean right = direction == 2;
                    pushFrame(x + (right ? distance + 24 : -10 - distance), y + 7, 10, 10);
                    drawSpriteFrame(g, 26, 0, 0, frame + (right ? 3 : 1));
                    restoreClip();
                    break;
                }
            // Directions other than 1, 2, 4 and 8 draw nothing.
            default:
                break;
        }
    }

    private static void drawBoardPieces(boolean animate, boolean redraw) {
        // Screens 80 and 88 draw pieces 192 px lower.
        int yOffset = currentScreen != 80 && currentScreen != 88 ? 0 : 192;
        Graphics g = screenGraphics;
        pushFrame(24, 109, 192, 192);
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
                if (inGame && (square == fromSquare || square == toSquare)) {
                    if (animate) {
                        // slide the two swapped pieces towards each other
                        int shift = clampValue((200 - getFrameProgress()) * 24 / 200, 0, 24);
                        // Squares in different rows slide vertically, and squares in the same row
                        // slide horizontally.
                        if (fromSquare >> 3 != toSquare >> 3) {
                            dy = square == fromSquare ? shift : -shift;
                            if (fromSquare > toSquare) {
                                dy = -dy;
                            }
                        } else {
                            dx = square == fromSquare ? shift : -shift;
                            if (fromSquare > toSquare) {
                                dx = -dx;
                            }
                        }
                    }
                    still = false;
                } else if (isLocked(square)) {
                    if (animate) {
                        // fallOffsets uses 4096 for one full cell, so 2048 drops a locked piece
                        // 12 px.
                        dy = fallOffsets[square] * 24 >> 12;
                    }
                    still = false;
                }
                boolean draw = false;
                boolean highlight = false;
                if (!still && animate) {
                    draw = true;
                    highlight = true;
                } else if (still && redraw) {
                    boolean marked = isBitSet(boardHash, square);
                    draw = bufferDirty || marked;
                    highlight = marked;
                    // The mark is cleared once it has been used, so an unchanged square is redrawn
                    // only when the buffer is dirty.
                    boardHash = withBit(boardHash, square, false);
                }
                if (highlight) {
                    // The 23 px fill leaves a 1 px gap between cells.
                    fillRectColored(g, x, y, 23, 23, 2037528);
                }
                if (draw) {
                    byte piece = cellType(square);
                    int pieceY = y + dy + yOffset;
                    int pieceX = x + dx;
                    // Piece 0 is an empty square. Sprite frames start at piece 1.
                    if (piece != 0) {
                        drawSpriteFrame(screenGraphics, 15, pieceX, pieceY, piece - 1);
                        if (isKingPiece(piece)) {
                            // The number shown on a king is piece - 7.
                            drawText(8, formatTextBufferNumeric(getString(55)).append(piece + 2 - 9).toString(),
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
        int color;
        if (first) {
            color = highlighted ? 2241280 : 1118481;
        } else {
            color = highlighted ? 7803136 : 1118481;
        }
        fillRectColored(g, 0, 0, screenWidth, screenHeight, color);
    }

    private static void drawSpellDetail(int index, int x, int y, boolean selected) {
        Creature creature = players[index];
        Graphics g = screenGraphics;
        boolean full;
        // The frame, name and portrait are redrawn only when the whole buffer is dirty. The bars
        // are redrawn every time.
        if (full = bufferDirty) {
            drawPanelFrame(x + 3, 100, 116);
        }
        pushFrame(x + 3, 3, 116, 98);
        if (full) {
            if (!selected) {
                fillAt(currentPlayer == 0 ? 3426582 : 6694144);
            }
            drawFrame((byte) 2, true, -1);
            if (selected) {
                drawPanel(0, 0, screenWidth, screenHeight, index == 0 ? (byte) 0 : (byte) 1);
            }
            drawPackedAt(3096246225141774L, x, 0);
            drawText(8, creature.name, 20);
            restoreClip();
            drawPackedAt(2533425117528122L, x, 0);
            drawBackgroundPanel(index == 0, selected);
            if (index == 0) {
                drawSprite(g, 62 + getPanelY(), 0, 0);
            } else {
                drawSprite(g, 70 + (getLevelIndex(creature.kind) - 4), 0, 0);
            }
            restoreClip();
        }
        pushFrame(9, 20, 98, 11);
        pushFrame(3, 0, screenWidth - 6, screenHeight);
        fillPattern(17, 0, 0);
        restoreClip();
        drawSpriteFrame(g, 16, 0, 0, 0);
        drawSpriteFrame(g, 16, screenWidth - 3, 0, 1);
        restoreClip();
        int progress;
        if ((progress = maxOf(creature.shownHitPoints, 0)) > 0) {
            pushFrame(9, 20, 98, 11);
            if (progress > 0) {
                drawSpriteFrame(g, 16, 0, 0, 2);
            }
            // The width scales by maxHitPoints, which must be non-zero whenever progress is
            // positive.
            pushFrame(3, 0, progress * (screenWidth - 6) / creature.maxHitPoints, screenHeight);
            fillPattern(17, 1, 0);
            restoreClip();
            if (progress == creature.maxHitPoints) {
                drawSpriteFrame(g, 16, screenWidth - 3, 0, 3);
            }
            restoreClip();
        }
        pushFrame(31, 19, 58, 10);
        formatIntBuffer(progress).append(getString(54)).append(creature.maxHitPoints);
        drawText(10, textBuffer.toString(), 3);
        restoreClip();
        restoreClip();
        for (int stat = 0; stat < 4; stat++) {
            if (!isManaGoal() || canReach(stat)) {
                int maxValue;
                if (isManaGoal()) {
                    // Mode three uses a fixed maximum of 30 and shows only the stats that canReach
                    // allows.
                    maxValue = 30;
                } else {
                    maxValue = creature.maxStats[stat];
                }
                // Mode two always shows full bars.
                int value = isCountGoal() ? maxValue : creature.shownStats[stat];
                drawPackedAt(16888648930164794L, x, 0);
                drawPackedAt(16888648927412282L, stat * 14, 0);
                drawPackedAt(17170334357323786L, 0, 0);
                fillAt(1578791);
                drawText(10, formatTextBufferNumeric(null).append(value).toString(), 3);
                restoreClip();
                drawPackedAt(16888825021005833L, 0, 0);
                if (creature.hasResistance(stat)) {
                    drawSpriteFrame(g, 23, 0, 0, stat);
                    drawSpriteFrame(g, 23, screenWidth - 3, 0, stat + 4);
                }
                drawSpriteFrame(g, !isCountGoal() && value >= maxValue ? 22 : 21, screenWidth / 2, 0, stat);
                restoreClip();
                drawPackedAt(17451598880505896L, 0, 0);
                pushFrame(0, 4, screenWidth, screenHeight - 8);
                fillPattern(20, stat, 0);
                restoreClip();
                drawSpriteFrame(g, value == maxValue ? 19 : 18, 0, 0, stat << 1);
                int barHeight = screenHeight - 8;
                // For example, value 15 of 30 with a 40 px bar fills 20 px.
                int filled = value * barHeight / maxValue;
                pushFrame(0, barHeight + 4 - filled, screenWidth, filled);
                fillPattern(20, stat + 4, 0);
                restoreClip();
                int capFrame = value > 0 ? 19 : 18;
                drawSpriteFrame(g, capFrame, 0, screenHeight - getFrameHeight(capFrame), (stat << 1) + 1);
                restoreClip();
                restoreClip();
                restoreClip();
            }
        }
    }

    private static int getPanelY() {
        // Non-primary players use the second group of four panel sprites.
        return player.kind + (player.isMale ? 0 : 4);
    }

    private static void drawPanelFrame(int x, int y, int width) {
        pushFrame(x, y, width, 6);
        fillAt(currentPlayer == 0 ? 2306319 : 3939604);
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
            if (pending = (pendingActions & action) != 0) {
                // The bit is cleared before the action runs, so an action that fails partway is
                // not retried by the next call.
                pendingActions &= ~action;
                loadProgress[1]++;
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
                    player = new Creature();
                    resetState();
                    saveRecord("puqugf");
                    break;
                case 32:
                    changeLanguage(languageIndex);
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
                                        System.arraycopy(AppTHQpuqu.data, 0, levelData, 0, length);
                                        loaded = true;
                                        break;
                                    }
                                case 1:
                                    {
                                        int length;
                                        statTable = new byte[length = readResource("/spellmanarequirements")];
                                        System.arraycopy(AppTHQpuqu.data, 0, statTable, 0, length);
                                        loaded = true;
                                        break;
                                    }
                                case 2:
                                    {
                                        int length;
                                        learnRules = new byte[length = readResource("/spellclassesandlevels")];
                                        System.arraycopy(AppTHQpuqu.data, 0, learnRules, 0, length);
                                        loaded = true;
                                        break;
                                    }
                                case 3:
                                    {
                                        int length;
                                        difficultyTable = new byte[length = readResource("/attunementdifficulties")];
                                        System.arraycopy(AppTHQpuqu.data, 0, difficultyTable, 0, length);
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
                                        System.arraycopy(AppTHQpuqu.data, 0, typeMap, 0, length);
                                        loaded = true;
                                        break;
                                    }
                                case 6:
                                    {
                                        readResource("/minimizedworldmap");
                                        mapProps = new int[336];
                                        for (int entry = 0; entry < 336; entry++) {
                                            // The map holds 336 ints at 4-byte steps, so only the
                                            // first 1344 bytes of the resource are read. The
                                            // length that readResource returns is not used here.
                                            mapProps[entry] = readInt(AppTHQpuqu.data, entry << 2);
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
        return pendingActions == 0;
    }

    private static void repaintAll() {
        // Passing extra 0 leaves activeFlags as it is.
        applyFlags(6, 0, true);
    }

    private final void showScreen(int requested, boolean collect) {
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
            for (int module = 0; module <= 6; module++) {
                if (!isFlagSet(activeFlags, module)) {
                    if (isModuleLoaded(module) && !isBitSet(requiredModules, module)) {
                        boolean released = false;
                        switch (module) {
                            case 0:
                                levelData = null;
                                released = true;
                                break;
                            case 1:
                                statTable = null;
                                released = true;
                                break;
                            case 2:
                                learnRules = null;
                                released = true;
                                break;
                            case 3:
                                difficultyTable = null;
                                released = true;
                                break;
                            case 5:
                                typeMap = null;
                                released = true;
                                break;
                            case 6:
                                mapProps = null;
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
        if (requestFlags(flags)) {
            if (collect) {
                System.gc();
            }
            activeFlags = 0;
            exitRequested = false;
            pendingEvent = 66;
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
        if (player != null) {
            // The tier bit starts at 128. With no current player there is no tier bit.
            return 128 << player.kind;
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


    // Both give the ms since the last cursor move: animateArrow stamps lastSelectTime and keeps
    // the moved direction bits in scrollIndex. The slides run while this is 300 or less.
    private static int remainingTime() {
        return clock.getElapsed() - lastSelectTime;
    }

    private static int transitionElapsed() {
        return remainingTime();
    }

    // Direction bits as in dpadX/dpadY: 1 up, 4 down, 8 left, 2 right.
    private static boolean isArrowDirection(int direction) {
        return (scrollIndex & direction) != 0;
    }

    private static boolean isItemsShown() {
        return true;
    }

    // Frames one creature-list row; style 1 marks an owned item and style 0 the others.
    private static void setItemHighlight(int style) {
        drawFrame((byte) style, true, -1);
    }

    private static boolean isHelpHidden() {
        return false;
    }

    private static boolean isSceneAnimating() {
        return true;
    }

    private static boolean isOverlayShown() {
        return overlayVisible;
    }

    private static boolean isHintVisible() {
        return true;
    }

    private static boolean isMessageBlocked() {
        return false;
    }

    private static boolean isSoftkeysHidden() {
        return false;
    }

    private static boolean hasRests() {
        return restCount > 0;
    }

    private static boolean restRequested() {
        return false;
    }

    // Turns the map figure the way computeMove would for this step: left only when the step is
    // mostly horizontal and points left.
    private static void faceToward(byte from, byte to) {
        if (to == -1) {
            return;
        }
        int dx = stageX(to) - stageX(from);
        int dy = stageY(to) - stageY(from);
        facingLeft = dx < 0 && abs(dx) >= abs(dy);
    }

    // Quest code 17 is the special quest.
    private static boolean isSpecialKind(byte slot) {
        return slot >= 0 && slotCodes[slot] == 17;
    }


    /**
     * The two worker threads start here: the loader sleeps 500 ms first, and the game loop's first
     * tick waits for lock, so neither runs before startApp has finished.
     */
    private static void initResources() {
        startThread(THREAD_LOADER);
        startThread(THREAD_GAME);
    }

    /**
     * Plays the given track as music; a track that does not exist or is not music queues nothing.
     * startApp's resume passes 3.
     */
    private static void setChannel(int track) {
        scheduleAction(track, 100, 1000);
    }

    // Stops the given music track (kind 5 is the stop command for channel 1).
    private static void stopChannel(int track) {
        addCommand(5, track, 0, 0);
    }

    /**
     * Menu screen: the scene, the option list (sliding while a transition runs), the title, or
     * the start prompt when there is none, and the soft keys.
     */
    private static void openScreen(String title, boolean a, boolean b, boolean c, boolean d) {
        drawScene(true);
        if (updateTransition()) {
            drawMenu(mirror, reverse);
        }
        if (title == null) {
            drawMessage(null);
        } else {
            drawStatus(title, -1);
        }
        drawFooter();
    }

    /**
     * Dialog screen: the scene, a text box and the soft keys. Without text the box shows the
     * screen's own text, and with neither nothing is boxed.
     */
    private static void showDialog(String title, String text, boolean a, boolean fit, byte style,
            boolean c) {
        drawScene(true);
        if (text == null) {
            text = getCurrentText();
        }
        if (text != null) {
            drawLabel(text, style, fit, 0);
        }
        drawFooter();
    }

    // The first queued tutorial hint, boxed over whatever the screen has drawn.
    private static void drawDialog(boolean a, boolean b, boolean c, boolean d) {
        drawLabel(buildMessage(), (byte) 1, true, 0);
    }

    /**
     * Loading screen: black, with the label in the middle and a bar showing the items finished
     * out of those still to load.
     */
    private static void drawProgress(String label, boolean a, boolean b, boolean c) {
        drawPackedAt(15728960L, 0, 0);
        fillAt(0);
        drawText(8, label, 3);
        int total = loadProgress[0];
        if (total > 0) {
            fillRectColored(screenGraphics, 40, 180, loadProgress[1] * 160 / total, 8, 1936827);
            drawRectColor(screenGraphics, 40, 180, 160, 8, 16777215);
        }
        restoreClip();
    }

    /**
     * Two-panel screen: the player's panel on the left and altPlayer's on the right, the
     * screen's text when it has one, and the soft keys.
     */
    private static void drawMenu2(boolean opening, boolean focused) {
        drawScene(true);
        drawCreatureList(opening, true, focused);
        drawCreatureList(opening, false, focused);
        if (hasCurrentText()) {
            drawLabel(getCurrentText(), (byte) 1, true, 0);
        }
        drawFooter();
    }

    // Title card: the screen's text centred over the scene; these screens have no soft keys.
    private static void showTitle(String title, boolean a, boolean b) {
        drawScene(true);
        if (hasCurrentText()) {
            drawText(screenGraphics, 0, 0, screenWidth, screenHeight, getCurrentText(), 9, 9, 3);
        }
    }

    /**
     * List screen: the scene, the list, the stat arrows (screens 41 and 103 only), the heading
     * text, the title as a scrolling message, and the soft keys.
     */
    private static void showItemList(String title, String text, boolean a, boolean b) {
        drawScene(true);
        if (updateTransition()) {
            drawMenu(mirror, reverse);
        }
        drawScrollArrows(getOptionValue(), true);
        drawStatus(text, -1);
        drawMessage(title);
        drawFooter();
    }

    // Popup screen: the screen's text in a box moved down by offset, over the scene.
    private static void showPopup(String title, boolean a, byte style, boolean fit, int offset,
            boolean c) {
        drawScene(true);
        if (hasCurrentText()) {
            drawLabel(getCurrentText(), style, fit, offset);
        }
        drawFooter();
    }

    /**
     * Message screen: the scene, the message (the start prompt on screen 49 when there is none)
     * and the soft keys. The screen's own content, if any, is drawn by the caller afterwards.
     */
    private static void showMessage(String message, boolean b) {
        drawScene(true);
        drawMessage(message);
        drawFooter();
    }

    /**
     * The next string drawn in a bitmap font uses the highlight font image (4 picks the blue one,
     * any other nonzero value the green one); drawChars clears it after that string.
     */
    private static void setHighlight(boolean blue, boolean on) {
        targetIndex = on ? (blue ? 4 : 5) : 0;
    }

    // messageShowing is set while drawMessage shows a message, which hides the rest of the screen.
    private static boolean canInteract() {
        return !messageShowing;
    }

    private static boolean hasCurrentText() {
        return getCurrentText() != null;
    }

    // Screen 67: the description box follows the highlighted hero.
    private static void updateItems() {
        if (isMenuIndexChanged(columnIndex)) {
            setMenuState(5, columnIndex);
        }
    }

    // when the transition started by startTransition ends
    private static int fadeEnd;

    // Layer 1 is rebuilt by command 39 itself, so only layers 0, 2 and 3 are registered again,
    // with the bounds and fonts the loader gives them.
    private static void initMenus() {
        registerLayer(createMenuList(), 0, 12103703181656234L, 10, 8, 11);
        registerLayer(createMenuList(), 2, 12666481335992404L, 0, 0, 11);
        registerLayer(createMenuList(), 3, 12103703181656234L, 0, 0, 11);
    }

    // the bounds the loader registers layer 1 with
    private static long menuWidth() {
        return 12103703181656234L;
    }

    // Gives a continued game the same -1 defaults command 73 gives a new hero.
    private static void initGame() {
        returnMode = -1;
        returnScreen = -1;
        lastEvent = -1;
    }

    // The record stores saved at an earlier start; null when the game has saved nothing yet.
    private static Object pendingRecord() {
        return RecordStore.listRecordStores();
    }

    // The saved settings (sound) come back; without a settings store loadRecord keeps the
    // defaults.
    private static void applyPendingRecord() {
        loadRecord("puqugd");
    }

    private static void startTransition(int duration) {
        fadeActive = true;
        fadeEnd = clock.getElapsed() + duration;
    }

    private static void resetList() {
        setListIndex(0);
    }

    private static void resetAll() {
        for (int screen = 0; screen < screenValues.length; screen++) {
            screenValues[screen] = 0;
        }
        requestRedraw(false);
    }

    private static void resetScroll() {
        lastScrollTime = 0;
    }

    private static void showOverlay() {
        overlayVisible = true;
        requestRedraw(true);
    }

    private static void hideOverlay() {
        overlayVisible = false;
        requestRedraw(true);
    }

    // The direction bits and the time of the move drive the slide of the highlight or cursor.
    private static void animateArrow(int direction, boolean atDefault) {
        scrollIndex = direction;
        lastSelectTime = clock.getElapsed();
    }

    private static int defaultIndex() {
        return 0;
    }

    // The game record's first byte, read by loadRecord, tells whether a game is stored.
    private static boolean hasSavedGame() {
        return buyPromptVisible;
    }

    private static boolean hasExtraDifficulty() {
        return false;
    }

    // The stat lists' rows stand for setMenuState's stat text, as 62 to 64 stand for states 1 to
    // 3; states 6 and 7 show the same text.
    private static int levelCount() {
        return 6;
    }

    private static String slotLabel(int index) {
        return Integer.toString(index + 1);
    }

    private static boolean bonusAvailable() {
        return bonus != null;
    }

    // categoryAt and rankAt give -1 for no entry, and -1 is no index into the bonus lists.
    private static boolean bonusApplies() {
        return bonus.firstIndex >= 0 && bonus.secondIndex >= 0;
    }

    private static boolean hasRank() {
        return record.rankAt(conditionIndex) >= 0;
    }

    private static int currentCategory() {
        return record.categoryAt(skillIndex);
    }


    /**
     * Paints the battle over the scene: the five off-screen buffers (the two headers, the board
     * and the two side panels), then the pieces that are sliding or falling, and on a turn the
     * cursor of the side to move and, once it has picked a square, that square and its arrows.
     */
    private static void drawBattle() {
        for (int index = 0; index < 5; index++) {
            drawBuffer(index);
        }
        // Every buffer has now redrawn its static background.
        bufferDirty = false;
        drawBoardPieces(true, false);
        if (currentScreen == 83 || currentScreen == 86) {
            // The board's origin is (24, 109); the cursor is a black and a white outline.
            int cursorX = 24 + columnX(cursorSquare);
            int cursorY = 109 + rowY(cursorSquare);
            drawRectColor(screenGraphics, cursorX, cursorY, 22, 22, 0);
            drawRectColor(screenGraphics, cursorX + 1, cursorY + 1, 20, 20, 0xffffff);
            if (currentScreen == 86 && hasSelection()) {
                int x = 24 + columnX(fromSquare);
                int y = 109 + rowY(fromSquare);
                drawRectColor(screenGraphics, x + 4, y + 4, 14, 14, 0);
                // A direction that leaves the board is disabled, as aiStep reads the keys.
                int row = fromSquare >> 3;
                int col = fromSquare & 7;
                drawScrollArrow(1, x, y, false, row > 0, 0);
                drawScrollArrow(2, x, y, false, col < 7, 0);
                drawScrollArrow(4, x, y, false, row < 7, 0);
                drawScrollArrow(8, x, y, false, col > 0, 0);
            }
        }
    }

    /**
     * Draws the popups queued by addPopup and drops those whose time is up. Each entry holds the
     * start time on battleClock, the lifetime, the font, the centre x and the top y << 12, both
     * measured from the board origin at (24, 109).
     */
    private static void drawPopups() {
        int now = battleClock.getElapsed();
        int live = 0;
        for (int i = 0; i < popupCount; i++) {
            int[] popup = popupEntries[i];
            if (now - popup[0] > popup[1]) {
                continue;
            }
            drawText(popup[2], labels[i], 24 + popup[3], 109 + (popup[4] >> 12), 1);
            // Live entries move down over expired ones, keeping their order.
            popupEntries[i] = popupEntries[live];
            popupEntries[live] = popup;
            labels[live] = labels[i];
            live++;
        }
        for (int i = live; i < popupCount; i++) {
            labels[i] = null;
        }
        popupCount = live;
        // Stacked popups start again from the top once none is left.
        if (live == 0) {
            rowLimit = 0;
        }
    }

    private static void updatePanels(boolean all) {
        // The highlighted side panel follows the side to move.
        lastSoundId = currentPlayer;
        if (all) {
            setState((byte) 31);
        } else {
            selectScene(0);
            selectScene(1);
        }
    }

    private static void closeSkillMenu() {
        skillMenuOpen = false;
        // The closing slide is timed from here, as command 100 times the opening one.
        menuToggleTime = clock.getElapsed();
    }

    private static void refreshInfo() {
        requestRedraw(false);
    }

    private static boolean isInputLocked() {
        return inputBlocked;
    }

    // How long a move hint stays up, in ms.
    private static int hintDelay() {
        return 2000;
    }

    /**
     * True when the condition under the cursor is one of the equipped ones in equippedConditions.
     */
    private static boolean canPlaceSelected() {
        return isBitSet(player.equippedConditions, player.pickCondition(conditionIndex));
    }

    private static boolean isMaskSetCheck() {
        // cachedMask is rebuilt only on request, so it is brought up to date first.
        player.recalcMask(false);
        return player.isMaskSet();
    }

    private static boolean hasMovesLeft() {
        return candidateCount > 0;
    }

    /**
     * Same end test as condition 36: the goal or a knockout in mode two, either side's mana full
     * in mode three, otherwise either side down.
     */
    private static boolean isBattleOver() {
        if (isCountGoal()) {
            return goalReached() || !players[0].isAlive();
        }
        if (isManaGoal()) {
            return isManaFull(0, true) || isManaFull(1, true);
        }
        return !players[0].isAlive() || !players[1].isAlive();
    }

    // No creature kind has been met yet, as in condition 1.
    private static boolean isFirstBattle() {
        return player.metKinds == 0;
    }

    private static boolean introEnabled() {
        return active;
    }

    // Top y for an image of the given height whose bottom edge sits at y.
    private static int alignTop(int height, int y) {
        return y - height;
    }
}
