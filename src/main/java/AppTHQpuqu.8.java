// Main MIDlet class: per-frame painting with the screen switch, and pause and resume
// handling. Many of the members used here are declared elsewhere in this class.
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {

    private static GameView canvas;

    private static byte[] dataBuffer;

    private static int counter2;

    private static AppTHQpuqu instance;

    private static Object lock = new Object();

    private static Image logoImage2;

    protected static Graphics screenGraphics;

    private static int screenWidth;

    protected static int screenHeight;

    private static int scrollOffset2;

    private static int cursorIndex;

    // Stack of viewport sizes; the frame pushes the full screen first.
    private static int[] levelScores = new int[72];

    private static int cursorPos3;

    protected static final Object[] objectSlots = new Object[15];

    private static SoundPlayer[] soundPlayers = new SoundPlayer[1];

    private static boolean[] channelFlags = {true, true, true};

    /**
     * pause and resume keep this in step with busy3, but isPaused reads busy3, not this field.
     */
    private static boolean paused;

    private static int[] slotIds = {-1, -1, -1};

    private static int STATE_SETUP = 1;

    private static int STATE_ACTIVE = 2;

    private static int STATE_OVER = 3;

    private static String[] strings = new String[614];

    private static final int[] offsets = new int[614];

    private static String currentName;

    private static int[] stateValues = new int[91];

    private static int[] valueTable;

    private static byte[] resourceData;

    private static DataInputStream dataStream;

    private static int filterMask;

    private static int count;

    private static int[] indexBuffer;

    private static byte[][] boardRows;

    private static String title;

    private static int fontIndex;

    private static long startTime;

    private static long elapsedTime;

    private static long deadline;

    private static long keysPressedNeg;

    private static long frameStart;

    private static long frameEnd;

    private static int activeCount;

    private static int[] extraValues;

    private static int itemCount;

    private static String gameUrlKey;

    private static int languageIndex;

    private static int animStep;

    private static Image[] frames;

    private static int frameIndex;

    private static int frameShownAt;

    // 1 while running, 2 while paused.
    private static volatile int busy3;

    private static int[] screenValues;

    private static final Stopwatch clock;

    private static int currentScreen;

    private static int[] eventTable;

    private static int cursorX2;

    private static int cursorY2;

    private static int frameTime;

    private static boolean redrawPending;

    private static boolean pauseRequested;

    private static boolean busy2;

    private static MenuList menu;

    private static int itemIndex;

    private static int animProgress;

    private static boolean hasLogged;

    private static boolean musicStarted;

    private static boolean gameLinkEnabled;

    private static StringBuffer log;

    private static Font smallFont;

    private static Font largeFont;

    private static String[] infoLines;

    private static boolean infoVisible;

    private static boolean buyPromptVisible;

    private static Creature player;

    private static Creature altPlayer;

    public static byte[] sharedData;

    private static boolean disabled;

    private static boolean detailsDrawn;

    private static Image adImage;

    /**
     * Draws one frame while holding lock, so a pause through pauseSafely never lands mid-frame.
     * Game logic advances only when not paused. The current screen is drawn only when a redraw was
     * requested, when the screen's table entry asks for every frame, or while paused. The pause
     * band, title box and status text are drawn on every call.
     */
    static final void render(Graphics graphics, int width, int height) {
        synchronized (lock) {
            Graphics g = graphics;
            if (!isPaused()) {
                clock.updateElapsed();
                // frameTime still holds the previous call's clock reading here; it is refreshed
                // below, after the clip is set. Event 61 is dispatched on every frame for which
                // cursorY2 <= frameTime.
                if ((cursorY2 <= frameTime)) {
                    dispatchEvent(61);
                }
                int commandIndex;
                // The low byte of the screen's first table word is dispatched on every unpaused
                // frame. The top byte is kept for the one-time dispatch below.
                dispatchCommand((commandIndex = tableLookup(0, currentScreen, 0))
                        & 255);
                // gameLinkEnabled only becomes true at the end of the first full redraw. These
                // one-time steps therefore run on a later frame, never before anything has been
                // drawn.
                if (gameLinkEnabled) {
                    if (!hasLogged) {
                        hasLogged = true;
                        dispatchCommand(commandIndex >>> 24);
                    }
                    if (!musicStarted) {
                        musicStarted = true;
                        int s;
                        // Bits 8 to 15 of the same word pick a channel, and 255 means the channel
                        // is left as it is. For example, a word of 0x0305 selects channel 3.
                        if ((s = tableLookup(0, currentScreen, 1) >> 8 & 255) != 255) {
                            setChannel(s);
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
                startTime &= ~elapsedTime;
                elapsedTime = 0L;
                deadline &= ~frameStart;
                frameStart = 0L;
                keysPressedNeg &= ~frameEnd;
                frameEnd = 0L;
            }
            setClipRect(g, 0, 0, width, height);
            frameTime = clock.getElapsed();
            // A nonzero low byte in the screen's second table word makes this screen redraw on
            // every frame.
            int _flg = (tableLookup(0, currentScreen, 1) & 255) != 0 ? 1 : 0;
            if ((redrawPending || _flg != 0 || isPaused())) {
                redrawPending = false;
                // A forced request moves into busy2 for this frame only. needsRedraw reads it
                // during the switch, and it is cleared again after the switch.
                busy2 = pauseRequested;
                pauseRequested = false;
                screenGraphics = g;
                // The size stack restarts on every redraw and first holds the full 240 by 320
                // screen. All drawing below uses this fixed size, not the width and height passed
                // in.
                cursorPos3 = 0;
                scrollOffset2 = 0;
                cursorIndex = 0;
                levelScores[cursorPos3++] = 240;
                screenWidth = 240;
                levelScores[cursorPos3++] = 320;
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
                            && !isTransitionActive() && !disabled)) {
                        drawCardDetails(player);
                    }
                    break;
                case 5:
                    showDialog(null,
                            getString(isModeTwo() ? 69 : 68),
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
                    int rowHeight = 320 - lineHeight;
                    lineHeight = minOf(lineHeight,
                            rowHeight / (itemCount == 0 ? 1 : itemCount));
                    gr.setFont(font);
                    // Centres the list in the area above the labels. With the numbers above, rowY
                    // = 152 - 40 = 112.
                    int rowY = (rowHeight >> 1) - (itemCount * lineHeight >> 1);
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
                        String _sel = splitCsvField(
                                "Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.",
                                findListIndex("en,de,es,fr,it", gameUrlKey), ',');
                        String _back = splitCsvField(
                                "Exit,Been.,Salir,Quit.,Esci",
                                findListIndex("en,de,es,fr,it", gameUrlKey), ',');
                        gr.drawString(_sel, 2, 318,
                                Graphics.LEFT | Graphics.BOTTOM);
                        gr.drawString(_back, 238, 318,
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
                    // The popup offset is -80 when computeThreshold gives less than 160, and +80
                    // otherwise.
                    showPopup(null, false, (byte) 1, true,
                            80 * (computeThreshold(player.stage, false) < 160 ? -1 : 1),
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
                    screenGraphics.drawImage(adImage, screenWidth / 2,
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
                    drawMenuScreen();
                    break;
                case 65:
                    drawSplash();
                    break;
                case 66:
                    if (hasCurrentText()) {
                        drawMainScreen(false);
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
                    instance.drawListScreen();
                    break;
                case 77:
                    drawListScreen();
                    break;
                case 78:
                    instance.drawListScreen();
                    break;
                case 79:
                    instance.drawListScreen();
                    break;
                case 80:
                    drawScene(true);
                    break;
                case 81:
                    drawScene(true);
                    break;
                case 82:
                    drawScene(true);
                    break;
                case 83:
                    drawScene(true);
                    break;
                case 84:
                    drawScene(true);
                    break;
                case 85:
                    drawScene(true);
                    break;
                case 86:
                    drawScene(true);
                    break;
                case 87:
                    drawScene(true);
                    break;
                case 88:
                    drawScene(true);
                    break;
                case 89:
                    drawScene(true);
                    break;
                case 90:
                    drawScene(true);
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
                    drawMainScreen(true);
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
                        int _gsy = -animStep * 88;
                        // During the last 300 ms the row slides by up to one full 88 px slot, and
                        // hasFlag(8) picks the direction. For example, 150 ms left gives 88 - 150
                        // * 88 / 300 = 44 px.
                        if (remainingTime() <= 300) {
                            _gsy += (hasFlag(8) ? -1 : 1)
                                    * (88 - remainingTime() * 88 / 300);
                        }
                        // Slots run from index 4 to 4 + getStateLimit() - 1. When
                        // player.isWithin(i) holds, k is the slot's position from 0 and the slot
                        // gets sprite 70 + k with its option label. Otherwise k is -1, and the
                        // slot gets sprite 85 with string 56.
                        for (int i = 4; i < 4 + getStateLimit(); i++) {
                            int k = player.isWithin(i) ? i - 4 : -1;
                            // Every drawPackedAt in this loop is closed by one restoreClip before
                            // the next slot starts. Keep them paired when adding drawing steps
                            // here or in screen 57.
                            drawPackedAt(21674011299020888L, _gsy, 0);
                            drawFrame((byte) 2, true, -1);
                            drawPackedAt(26740595237191738L, 0, 0);
                            int spriteId = 85;
                            if (k != -1) {
                                spriteId = k + 70;
                                // Only a slot whose offset is exactly 0 is highlighted.
                                setHighlight(false, _gsy == 0);
                            }
                            drawSprite(screenGraphics, spriteId, 0, 0);
                            restoreClip();
                            drawPackedAt(23644623897886734L, 0, 0);
                            drawTextLine(8, k == -1 ? getString(56)
                                    : getOptionLabel(k), 3);
                            restoreClip();
                            restoreClip();
                            // The extra text box is drawn only for a slot where isWithin is false,
                            // and only when that slot sits at offset 0.
                            if (k == -1 && _gsy == 0) {
                                drawPackedAt(16889340424093752L, 0, 0);
                                drawTextBox(screenGraphics, 0, 0, screenWidth,
                                        screenHeight, getString(57), 8, 8, 17);
                                restoreClip();
                            }
                            _gsy += 88;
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
                    screenGraphics.drawImage(frames[idx], 120, 160,
                            Graphics.HCENTER | Graphics.VCENTER);
                    if (frameIndex != idx) {
                        frameIndex = idx;
                        frameShownAt = now;
                        // Once the next image is shown, the reference to the previous one is
                        // dropped. frameIndex must therefore never move back, or drawImage would
                        // be given null.
                        if (frameIndex > 0)
                            frames[frameIndex - 1] = null;
                    }
                }
                    break;
                case 140:
                    drawProgress(getString(4), false, false, false);
                    break;
                default:
                    break;
                }
                // The whole screen is overwritten by a white test page while the clock is no more
                // than 2500 ms past counter2. The page shows whether dataBuffer is set, and a
                // forced redraw keeps it refreshed; after that, counter2 drops to 0. For example,
                // counter2 4000 keeps the page up until the clock passes 6500.
                if (counter2 > 0) {
                    if (counter2 >= clock.getElapsed() - 2500) {
                        screenGraphics.setColor(0x00FFFFFF);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        screenGraphics.setColor(0);
                        screenGraphics.drawString("TST " + (dataBuffer != null),
                                120, 160, Graphics.HCENTER | Graphics.TOP);
                        requestRedraw(true);
                    } else {
                        counter2 = 0;
                    }
                }
                // screenGraphics is set only inside this block. Drawing after it must use g.
                screenGraphics = null;
                busy2 = false;
                // From here on, the one-time dispatch and channel steps at the top of the method
                // may run.
                gameLinkEnabled = true;
            }
            handlePending();
            if (isPaused()) {
                // d is always 106, so the band covers y 214 to 320, including both soft-key
                // corners.
                int d = maxOf(44, 106);
                g.setColor(0);
                fillRectangle(g, 0, 320 - d, 240, d);
                g.setColor(0x00CCCCCC);
                drawLine(g, 1, 320 - d + 2, 238, 320 - d + 2);
                g.setFont(Font.getFont(0, 0, 0));
                g.drawString(
                        splitCsvField(
                                "Paused,Pausiert,En pausa,Pause,In pausa",
                                findListIndex("en,de,es,fr,it", gameUrlKey),
                                ','), 120, 320 - d + 6,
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
                drawTextBox(g, 0, 0, width, height, title, fontIndex, fontIndex,
                        Graphics.LEFT | Graphics.VCENTER);
            }
            drawStatusText(graphics, width, height);
        }
    }

    private static boolean isPaused() {
        if (busy3 == 2) {
            return true;
        }
        return false;
    }

    /**
     * Acts only when busy3 is 2, but the startTime reset and the key-state clear happen on every
     * call. The forced redraw removes the pause band, and repaintNow shows the change at once.
     */
    private static void resume(boolean z) {
        startTime = 0L;
        clearKeyState();
        if (busy3 == 2) {
            busy3 = 1;
            clock.resume();
            setChannel(3);
            paused = false;
            // soundPlayers has one entry, so the loop body runs once, for index 0.
            for (int i = 0; i < 1; i++) {
                if (soundPlayers[0] != null) {
                    soundPlayers[0].resume();
                }
            }
            requestRedraw(true);
            canvas.repaintNow();
        }
    }

    /**
     * Acts only when busy3 is 1. busy3 is set to 2 first; the forced redraw and repaintNow then
     * bring up the pause band at once, even though game updates stop.
     */
    private static void pause() {
        if (busy3 == 1) {
            busy3 = 2;
            startTime = 0L;
            clearKeyState();
            paused = true;
            for (int i = 0; i < 1; i++) {
                if (soundPlayers[0] != null) {
                    soundPlayers[0].pause(true);
                }
            }
            requestRedraw(true);
            clock.pause();
            stopChannel(3);
            canvas.repaintNow();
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
     * This is the time since cursorX2, capped at cursorY2 - cursorX2. For example, with cursorX2
     * 1000 and cursorY2 4000, a clock of 2500 gives 1500 and a clock of 9000 gives 3000.
     */
    private static int getFrameProgress() {
        return minOf(clock.getElapsed() - cursorX2, cursorY2 - cursorX2);
    }

    /**
     * A value of -128 in eventTable means no event. index must lie within eventTable, and the
     * return value tells whether an event was dispatched.
     */
    private static boolean triggerEvent(int index) {
        int event;
        if ((event = eventTable[index]) == -128) {
            return false;
        }
        dispatchEvent(event);
        return true;
    }

    /**
     * The value is stored per screen number, so screenValues needs an entry for every screen in
     * use. Storing it requests a non-forced redraw.
     */
    private static void storeScreenValue(int value) {
        screenValues[currentScreen] = value;
        requestRedraw(false);
    }

    /**
     * A forced request stays set until the next redraw takes it. A later non-forced call never
     * clears it.
     */
    static final void requestRedraw(boolean force) {
        redrawPending = true;
        pauseRequested = pauseRequested || force;
    }

    /**
     * This is true on a forced redraw frame or while paused. Screens use it to skip drawing
     * content that has not changed.
     */
    private static boolean needsRedraw() {
        if (!busy2 && !isPaused()) {
            return false;
        }
        return true;
    }
}
