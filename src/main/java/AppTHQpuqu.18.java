import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All drawing state lives in static fields, so these methods share positions, flags and clips
 * through them rather than through parameters.
 */
public class AppTHQpuqu extends MIDlet implements Runnable {
    private static GameView canvas;
    private static int counter2;
    private static AppTHQpuqu instance;
    private static Object lock = new Object();
    private static String statusText;
    private static Image logoImage;
    private static Image logoImage2;
    protected static Graphics screenGraphics;
    private static int screenWidth;
    protected static int screenHeight;
    private static int scrollOffset2;
    private static int displayTimer;
    private static int[] levelScores = new int[72];
    private static int cursorPos3;
    private static final int[] colorTable = new int[16];
    protected static final Object[] slots = new Object[15];
    private static SoundPlayer[] activeSlots = new SoundPlayer[1];
    private static boolean paused;
    private static boolean[] dirty = new boolean[3];
    private static int STATE_SETUP = 1;
    private static String[] strings = new String[614];
    private static int filterMask;
    private static boolean paused2;
    private static boolean soundOn;
    private static boolean dirty3;
    private static byte[][] boardRows;
    private static byte[][] cardLayouts;
    private static int activeCount;
    private static String gameUrlKey;
    private static int columnIndex;
    private static int selectedRow;
    private static int cursorColumn;
    static int animTick2;
    private static final Stopwatch clock;
    private static int currentScreen;
    private static int[] buttonStates;
    private static int cursorY2;
    private static int frameTime;
    private static boolean redrawPending;
    private static boolean pauseRequested;
    private static boolean busy2;
    private static TextPager menu;
    private static int healthTotal;
    private static boolean animProgress;
    private static StringBuffer textBuffer;
    private static StringBuffer log;
    private static boolean demoMode;
    private static boolean buyPromptVisible;
    private static Creature[] players;
    private static boolean altMessage;
    private static boolean leftSide;
    private static int dragStartX;
    private static int dragStartY;
    private static Creature player;
    private static Creature altPlayer;
    private static boolean cancelPending;
    public static byte[] audioData;
    private static byte[] cardOrder;
    private static int boardX;
    private static int boardY;
    private static int gainD;
    private static byte flagA;
    private static long globalTime;
    private static boolean highlight;
    private static long markedMask;
    private static int hintX;
    private static int hintY;
    private static int[] dealOffsets;
    public static boolean debugFlag;
    private static boolean drawing;
    private static TextPager gameView;
    private static int lastSoundTime;
    private static boolean cancelled;
    private static int savedX;
    private static int savedY;
    private static Image greyOverlay;
    private static boolean fullScreen;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textBlockHeight;
    private static int[] cachedValues;
    private static int nextTick;
    private static boolean disabled;
    private static boolean active2;
    private static int fontOverride;
    private static boolean detailsDrawn;
    private static int scrollIndex;
    private static boolean drawingMenu;
    private static boolean fastMode;

    private static void drawCreatureList(boolean opening, boolean leftPanel, boolean focused) {
        int baseX = 0;
        int baseY = 0;
        int slideRange = leftPanel ? -81 : 81;
        int marginX = 0;
        int marginY = 0;
        long panelRect = leftPanel ? 472452694203L : 40532869099028667L;
        int now;
        int sinceDrag = (now = clock.getElapsed()) - dragStartX;
        // Set once more than 400 ms have passed since dragStartY. It picks which end a closing
        // panel slides from.
        int settled = now - dragStartY > 400 ? 1 : 0;
        int sliding;
        // The offset grows linearly from 0 to 81 over the slide. For example, 200 ms into a 400 ms
        // slide it is 200 * 81 / 400 = 40.
        int slideOffset = (sliding = sinceDrag <= (opening ? slideDuration() : 400) ? 1 : 0) != 0 ? (now - dragStartX) * absValue(slideRange) / (opening ? slideDuration() : 400) : 0;
        // While isFrozen() holds, the slide stays at its starting offset. The first part of the
        // condition is true for every panel and message combination.
        if ((leftPanel && altMessage || !leftPanel || !altMessage) && isFrozen()) {
            slideOffset = 0;
        }
        // Measured from the later of the drag and the last sound. The help arrow below waits until
        // it exceeds 500 ms.
        int sinceEvent = minOf(sinceDrag, now - lastSoundTime);
        int offset;
        int fallback;
        if (opening) {
            if (sliding != 0) {
                if (focused) {
                    offset = leftPanel ? -slideOffset : slideOffset;
                } else {
                    fallback = slideRange;
                    offset = fallback;
                }
            } else {
                fallback = slideRange;
                offset = fallback;
            }
        } else if (sliding != 0) {
            if (leftPanel) {
                offset = settled != 0 ? leftSide ? -slideOffset : slideRange + slideOffset : leftSide ? slideRange : slideRange + slideOffset;
            } else {
                offset = settled != 0 ? leftSide ? slideRange - slideOffset : slideOffset : leftSide ? slideRange - slideOffset : slideRange;
            }
        } else {
            fallback = leftPanel && !leftSide || !leftPanel && leftSide ? 0 : slideRange;
            offset = fallback;
        }
        Creature player;
        Creature altPlayer;
        // There is one row per set bit of the member mask, and each row is 31 pixels tall.
        int count = leftPanel ? bitCount((player = AppTHQpuqu.player).memberMask) : bitCount((altPlayer = AppTHQpuqu.altPlayer).memberMask);
        int countCopy = count;
        int rows = count;
        if (count > 0) {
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
            drawHLine(lineStart, rectY(panelRect) + rows * 31 - 1, rectWidth(panelRect));
        }
        drawPackedAt(panelRect, offset, 0);
        for (int row = 0; row < rows; row++) {
            int settledCopy = settled;
            int slidingCopy = sliding;
            boolean focusedCopy = focused;
            boolean leftCopy = leftPanel;
            boolean openingCopy = opening;
            int rowIndex = row;
            int selected = row == selectedRow && focusedCopy ? 1 : 0;
            int item = -1;
            int owned = 0;
            if (isItemsShown()) {
                Creature owner;
                // Left rows list items of players[0] and right rows those of players[1]. item
                // stays -1 when items are hidden, which skips the details block.
                item = (owner = leftCopy ? players[0] : players[1]).itemAt(rowIndex);
                int itemIndex = item;
                owned = itemIndex >= 0 && hasBit(owner.ownedMask, itemIndex) ? 1 : 0;
            }
            int rowX = leftCopy ? 0 : 144;
            int rowY = rowIndex * 31;
            int rowPadding = 0;
            drawPackedAt(472452694047L, rowX, rowY);
            Graphics screenGraphics = AppTHQpuqu.screenGraphics;
            setItemHighlight(owned != 0 ? 1 : 0);
            int showDetails;
            if ((showDetails = settledCopy == 0 && focusedCopy || !openingCopy && slidingCopy == 0 && focusedCopy || openingCopy && slidingCopy != 0 && focusedCopy || !openingCopy && slidingCopy != 0 && settledCopy != 0
                    ? 1 : 0) != 0 && item >= 0) {
                long nameRect = 2252293740232714L;
                drawPackedAt(2252293740232714L, 0, 0);
                drawText(screenGraphics, 0, 0, screenWidth, screenHeight, item != -1 ? getString(item + 273) : "", 10, 10, 20);
                restoreClip();
                drawPackedAt(1407907465003018L, 1, 0);
                // loadItemStats leaves the item's four stat values in audioData. Only positive
                // ones are drawn, each in a 21-pixel slot.
                loadItemStats(item);
                for (int stat = 0; stat < 4; stat++) {
                    if (audioData[stat] > 0) {
                        drawPackedAt(1407907460874250L, stat * 21, 0);
                        formatTextBuffer(null);
                        textBuffer.append(audioData[stat]);
                        drawSpriteFrame(screenGraphics, 30, 0, screenHeight / 2 - 3, stat);
                        drawTextAt(10, textBuffer.toString(), 9, screenHeight / 2 - 3 - 2, 20);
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
            if ((isFrozen() && blinkClock() / 125 % 2 == 0 ? 1 : 0) == 0) {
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
            int arrowPadding = 0;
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
            gameView.draw(AppTHQpuqu.screenGraphics, 0, 0);
            restoreClip();
        }
    }

    private static void drawScrollFrame(boolean highlighted) {
        Graphics screenGraphics = AppTHQpuqu.screenGraphics;
        // The background fill happens only while drawing is set. The tiled middle is clipped 7
        // pixels in from each side, where the end caps go.
        if (drawing) {
            fillRectColor(screenGraphics, 0, 0, screenWidth, screenHeight, 1578791);
        }
        setClipRect(7, 0, screenWidth - 14, screenHeight);
        drawTiled(25, highlighted ? 1 : 0, 0);
        restoreClip();
        drawSpriteFrame(screenGraphics, 24, 0, 0, highlighted ? 2 : 0);
        drawSpriteFrame(screenGraphics, 24, screenWidth - 7, 0, highlighted ? 3 : 1);
    }

    private static void drawLevelSelect() {
        int cursorX = 0;
        int cursorY = 0;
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
                cursorX = tileX;
                cursorY = tileY;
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
            if (level != 0) {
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
        if (!cancelled) {
            // cursor slides in from the previous tile while the transition runs
            if (remaining > 0) {
                // Halfway through (remaining = 150) the cursor sits 150 * 56 / 300 = 28 pixels
                // back along scrollIndex's direction.
                cursorX -= remaining * 56 / 300 * directionX(scrollIndex);
                cursorY -= remaining * 63 / 300 * directionY(scrollIndex);
            }
            drawPackedAt(2533463772758082L, cursorX, cursorY + offsetY);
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
        TextPager gameView;
        long bounds;
        drawPackedAt(bounds = (gameView = AppTHQpuqu.gameView).bounds, 0, 0);
        gameView.draw(screenGraphics, 0, 0);
        restoreClip();
        drawFooter();
        // When cancelled, the panel covers the whole screen, footer included.
        if (cancelled) {
            drawPanel(0, 0, screenWidth, screenHeight, (byte) 3);
        }
        restoreClip();
    }

    private static void dismissMessage() {
        active2 = false;
        disabled = false;
        refreshScreen();
    }

    private static void drawScene(boolean flag) {
        int mapMode;
        // Bit 8 of filterMask shows the map. With neither bit 4 nor bit 8 set, only the sky
        // gradient is drawn.
        int mapShown = mapMode = (filterMask & 8) != 0 ? 1 : 0;
        if (((filterMask & 4) == 0 && (filterMask & 8) == 0 ? 1 : 0) != 0) {
            fillGradient(5360865, 10347502, 0, 320);
        } else {
            setClipRect(0, 0, 240, 320);
            // Without the map, the board returns to its layout start and gainD becomes half of
            // -startY.
            if (mapShown == 0) {
                AppTHQpuqu.boardX = SceneLayout.startX;
                AppTHQpuqu.gainD = -(AppTHQpuqu.boardY = SceneLayout.startY) / 2;
            }
            int boardX;
            // Board coordinates carry 12 fractional bits, so shifting right by 12 gives whole
            // pixels.
            int scrollX = -((boardX = AppTHQpuqu.boardX) >> 12);
            int boardY;
            int scrollY = -((boardY = AppTHQpuqu.boardY) >> 12);
            int gainD;
            int parallax = ((gainD = AppTHQpuqu.gainD) >> 12) * 3;
            Graphics screenGraphics = AppTHQpuqu.screenGraphics;
            fillGradient(5360865, 10347502, 0, screenHeight - 246);
            int cloudShift = parallax / 2;
            int cloudOffsetX = scrollX;
            int mapShownCopy = mapShown;
            Graphics cloudGraphics = AppTHQpuqu.screenGraphics;
            int cloudPadding = 0;
            int advance;
            // Clouds advance at most once every 50 ms, and only while the scene animates.
            if ((advance = clock.getElapsed() > nextTick && isSceneAnimating() ? 1 : 0) != 0) {
                nextTick = clock.getElapsed() + 50;
            }
            // each cloud packs its type in bits 0-3, frame in bits 4-7 and fixed-point x above
            for (int cloud = 0; cloud < 3; cloud++) {
                int type = cachedValues[cloud] & 0xf;
                int frame = (cachedValues[cloud] & 0xf0) >> 4;
                int position = cachedValues[cloud] >> 8;
                int height = SceneLayout.cloudHeights[type];
                int speedIndex = type / 3;
                if ((mapShownCopy != 0 || mapShownCopy == 0) && advance != 0) {
                    position += SceneLayout.cloudSpeeds[speedIndex];
                    // Only bits 8 and up are replaced, so the cloud's type and frame survive the
                    // move.
                    cachedValues[cloud] = position << 8 | 0xff & cachedValues[cloud];
                }
                int limit = 480;
                // A cloud more than 480 pixels right of its origin restarts left of the screen.
                if (position > 480 << 12) {
                    resetCloud(cloud, -randomBelow(120));
                } else {
                    int positionCopy = position;
                    drawSpriteFrame(cloudGraphics, 31, (position >> 12) + cloudOffsetX, screenHeight - height - cloudShift, frame);
                }
            }
            // dealOffsets holds (sprite, x, height above bottom) triples, drawn from the last
            // triple back to the first. It needs at least one triple, because the loop body runs
            // before the index is checked.
            int index = dealOffsets.length - 3;
            do {
                int sprite = dealOffsets[index];
                int propX = dealOffsets[index + 1] + scrollX;
                int propY = screenHeight - dealOffsets[index + 2] - scrollY;
                drawSpriteFrame(screenGraphics, SceneProps.spriteIds[sprite], propX, propY, sprite == 9 ? 1 : 0);
                index -= 3;
            } while (index >= 0);
            restoreClip();
        }
        Creature player;
        if (mapShown != 0 && !drawingMenu && !isOverlayShown() && (player = AppTHQpuqu.player) != null) {
            byte current = player.location;
            hintX = -1;
            markedMask = 0L;
            // There are 13 nodes with four links each. link / 4 is the source node and link % 4
            // the direction; cardOrder holds the target or -1.
            for (int link = 0; link < 52; link++) {
                int from = link / 4;
                byte to = cardOrder[link];
                if (player.isRevealed(from) && player.isRevealed(to)) {
                    long bit = 1L << link;
                    if ((markedMask & bit) == 0L && to != -1) {
                        int reverse = linkIndex(to, link % 4);
                        byte target = to;
                        int source = from;
                        int fromArea;
                        int fromWidth = (fromArea = areaOf(from)) < 0 ? 1 : areaWidth(fromArea);
                        int startX = nodeCoord(source, true) + fromWidth / 2;
                        int startY = nodeCoord(source, false);
                        int toArea;
                        int toWidth = (toArea = areaOf(target)) < 0 ? 1 : areaWidth(toArea);
                        int endX = nodeCoord(target, true) + toWidth / 2;
                        int endY = nodeCoord(target, false);
                        boolean open = isRouteOpen(source, target);
                        byte targetCopy = target;
                        // A link is active when it joins flagA and the player's location in either
                        // direction. Active links are drawn red and all others black.
                        int active = source == flagA && targetCopy == AppTHQpuqu.player.location || targetCopy == flagA && source == AppTHQpuqu.player.location ? 1 : 0;
                        Graphics screenGraphics;
                        (screenGraphics = AppTHQpuqu.screenGraphics).setColor(active != 0 ? 16711680 : 0);
                        int dx = endX - startX;
                        int dy = endY - startY;
                        int lengthSquared;
                        int lengthFixed;
                        // The squared length is shifted into 12-bit fixed point before the root,
                        // so dx*dx + dy*dy must stay below 524288 (about 724 pixels) or the shift
                        // overflows. The two node positions must also differ, because the steps
                        // below divide by the length.
                        int length = (lengthFixed = sqrtFixed((lengthSquared = dx * dx + dy * dy) << 12)) >> 12;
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
                            hintX = 0 + minOf(startX, endX) + absValue(startX - endX) / 2 - 2;
                            hintY = 0 + minOf(startY, endY) + absValue(startY - endY) / 2 - 2;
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
                if (player.isRevealed(node)) {
                    drawNode(node, current == node, animating);
                }
            }
            // The current node is drawn again last so it sits above its neighbours.
            if (player.isRevealed(current)) {
                drawNode(current, true, animating);
            }
            byte location = current;
            Creature creature = player;
            if (currentScreen != 33) {
                Graphics screenGraphics = AppTHQpuqu.screenGraphics;
                // The base frame is 0 or 4. While moving and animating, it steps through four
                // frames with animTick2.
                int frame = highlight ? 0 : 4;
                if (isMoving() && isSceneAnimating()) {
                    frame += animTick2 % 4;
                }
                long globalTime;
                int markerX;
                long globalTimeCopy;
                int markerY;
                // globalTime packs x in its upper 32 bits and y in its lower 32, both in the
                // board's 12-bit fixed point. The sprite is 54 + kind, plus 4 when facing left.
                drawSpriteFrame(screenGraphics, 54 + creature.kind + (creature.facingRight ? 0 : 4), (markerX = (int) ((globalTime = AppTHQpuqu.globalTime) >> 32) - AppTHQpuqu.boardX) >> 12,
                        (markerY = (int) (globalTimeCopy = AppTHQpuqu.globalTime) + AppTHQpuqu.boardY) >> 12, frame);
            }
            // The pointer marks the current node only when no open active route set a hint. Node
            // 12 adds no area half-width.
            if (isHintVisible() && hintX == -1) {
                int width = location == 12 ? 0 : areaWidth(areaOf(location));
                drawPointer(nodeCoord(location, true) + width / 2, nodeCoord(location, false));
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
        int[] cachedValues = AppTHQpuqu.cachedValues;
        int positionCopy = position;
        cachedValues[cloud] = position << 12 << 8;
    }

    private static void drawCardDetails(Creature creature) {
        Graphics screenGraphics = AppTHQpuqu.screenGraphics;
        drawPackedAt(8162843055947929L, 0, 0);
        drawFrame((byte) 1, true, -1);
        long portraitRect = 11259110740852794L;
        drawPackedAt(11259110740852794L, 0, 0);
        drawBackgroundPanel(creature.isYoung() || creature.isSpecialKind(), true);
        // Young creatures use portrait 62 + getPanelY() and special kinds use portrait 83. All
        // others use 70 plus their level index minus 4.
        if (creature.isYoung()) {
            drawSprite(screenGraphics, 62 + getPanelY(), 0, 0);
        } else if ((!creature.isYoung() && !creature.isSpecialKind() ? 1 : 0) != 0) {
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
        if (creature.isYoung()) {
            int kindLabel;
            formatTextBuffer(getString(kindLabel = 217 + creature.kind));
            textBuffer.append(' ');
        }
        textBuffer.append(getString(10)).append(' ').append(creature.growthRate);
        drawTextAt(10, textBuffer.toString(), 0, getFontWidth(8), 20);
        restoreClip();
        if (creature.isYoung()) {
            drawPackedAt(27303351920558100L, 0, 0);
            int i = 0;
            if (creature.growthRate < 20) {
                Creature creatureCopy = creature;
                int rateValue;
                if ((rateValue = tableLookup(14, creature.growthRate, 0)) != 0) {
                    formatIntBuffer(rateValue).toString();
                }
            }
            int energyLabel = 357;
            formatTextBuffer(getString(357)).append(": ").append(creature.energy).append('|').append(getString(340))
                    .append(": ").append(creature.health);
            drawText(screenGraphics, 0, 0, screenWidth, screenHeight, textBuffer.toString(), 10, 10, 20);
            restoreClip();
        }
        long statsRect = 14074131096469574L;
        drawPackedAt(14074131096469574L, 0, 0);
        // Seven stat rows sit 10 pixels apart, and only the first four get an icon.
        for (int i = 0; i < 7; i++) {
            drawPackedAt(14074131096469514L, 0, i * 10);
            if (0 <= i && i <= 3) {
                drawPackedAt(14074135383179273L, 0, 0);
                drawSpriteFrame(screenGraphics, 21, screenWidth / 2, 0, i);
                restoreClip();
            }
            long labelRect = 17733305791741962L;
            drawPackedAt(17733305791741962L, 0, 0);
            drawText(10, getString(i + 266), 20);
            restoreClip();
            long valueRect = 47569653317304330L;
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
        disabled = false;
        Graphics screenGraphics = AppTHQpuqu.screenGraphics;
        if (message == null) {
            // Without a message, the prompt shows on screen 50 unless blocked, or on screen 49
            // after a second. Otherwise the method returns before restoreClip, as no clip was
            // pushed.
            if ((currentScreen == 50 && !isMessageBlocked() || currentScreen == 49 && messageElapsed() > 1000 ? 1 : 0) == 0) {
                return;
            }
            drawPackedAt(15728727L, 0, 0);
            drawText(9, getString(0), 3);
        } else {
            long messageRect = 15728960L;
            drawPackedAt(15728960L, 0, 0);
            int lineOffset = 0;
            if (active2 && !isMessageBlocked()) {
                // A message lasts 1550 ms, or 2550 ms in fast mode, and is then dismissed.
                if (messageElapsed() <= (fastMode ? 2550 : 1550)) {
                    disabled = true;
                    // the message scrolls up during its first 1550 ms
                    int lineY = 106 + (1550 - messageElapsed()) * 29 / 1550;
                    // Y runs from 135 at 0 ms to 106 at 1550 ms. In fast mode it keeps rising,
                    // reaching 98 at 2000 ms.
                    drawText(screenGraphics, 0, lineY, screenWidth, screenHeight, message, 9, 9, 17);
                    if (fastMode) {
                        int nextY = lineY + getFontWidth(9);
                        int plural;
                        int textId;
                        // More than one remaining growth point picks string 48 with the count
                        // inserted. Otherwise string 47 is used as it is.
                        formatTextBuffer(getString(textId = (plural = player.growthRate - player.growthUsed > 1 ? 1 : 0) != 0 ? 48 : 47));
                        if (plural != 0) {
                            insertNumber(textBuffer, 0, player.growthRate - player.growthUsed);
                        }
                        drawText(screenGraphics, 0, nextY, screenWidth, screenHeight, textBuffer.toString(), 8, 8, 17);
                        int lastY = nextY + getFontWidth(8);
                        int totalId = 49;
                        formatTextBuffer(getString(49));
                        insertNumber(textBuffer, 0, player.growthRate);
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

    private static void drawCenteredMessage(String message, int style) {
        // Nothing is drawn while a menu is open, while messages are blocked, or when message is
        // null.
        if (!isMenuOpen() && !isMessageBlocked()) {
            if (message != null) {
                long messageRect = 15728727L;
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
        long rectCopy = rect;
        // The low 16 bits of the packed rectangle give the height.
        int height = (int) rect & 0xffff;
        textBlockHeight = layoutText(width, height, text, font, lineFont) + getFontWidth(lineFont);
        // The box is always at least two lines of font high.
        int neededHeight = maxOf(getFontWidth(font) << 1, textBlockHeight);
        int neededWidth = textWidthOf(font, text);
        textX = rectX(rect);
        textY = rectY(rect);
        textWidth = width;
        textHeight = height;
        // Set to true only when the box was shrunk in width or height.
        fullScreen = false;
        if (fitWidth && neededWidth < width) {
            textWidth = minOf(textWidth, neededWidth);
            // A shrunk box stays centred in the original rectangle.
            textX += width / 2 - textWidth / 2;
            if (width != textWidth) {
                fullScreen = true;
            }
        }
        if (fitHeight && neededHeight < height) {
            textHeight = minOf(textHeight, neededHeight);
            textY += height / 2 - textHeight / 2;
            if (height != textHeight) {
                fullScreen = true;
            }
        }
    }

    private static void drawLabel(String text, byte icon, boolean fit, int offsetY) {
        layoutTextBox(12103703181656234L, 8, 10, text, fit, fit);
        int offsetCopy = offsetY;
        byte iconCopy = icon;
        // The icon area reaches 14 pixels past the box on each side and 12 pixels above and below
        // offsetY.
        clipToTextBox(-14, offsetCopy - 12, 28, 24);
        drawFrame(iconCopy, true, -1);
        restoreClip();
        TextPager pager = currentPager();
        // The pager is used only when the box kept its full size. A shrunk box draws plain text
        // instead.
        if (!fullScreen && pager != null) {
            if (TextPager.hasMore()) {
                showStatus(1, 32651354996932612L, pager);
            }
            pager.draw(screenGraphics, 0, offsetY);
            if (TextPager.isActive()) {
                showStatus(4, 32652115206144004L, pager);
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
        setClipRect(textX + dx, textY + dy, textWidth + dw, textHeight + dh);
    }

    private static void drawSoftkeys() {
        // The separator lines are skipped while details are drawn.
        if (!detailsDrawn) {
            Graphics screenGraphics = AppTHQpuqu.screenGraphics;
            long barRect = 1331455590410L;
            drawPackedAt(1331455590410L, 0, 0);
            setColor(12524572);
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
            long keyBarRect = 1301390819345L;
            drawPackedAt(1301390819345L, 0, 0);
            long leftRect = 2534576172826638L;
            drawPackedAt(2534576172826638L, 0, 0);
            drawText(8, leftLabel, 6);
            restoreClip();
            long rightRect = 34059773564289038L;
            drawPackedAt(34059773564289038L, 0, 0);
            drawText(8, rightLabel, 10);
            restoreClip();
            restoreClip();
        }
    }
}
