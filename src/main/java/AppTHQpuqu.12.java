import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    private static GameCanvas canvas;
    private static byte[] resourceData;
    private static AppTHQpuqu instance;
    private static Object lock = new Object();
    private static String pendingMessage;
    private static Image backgroundImage;
    private static Image overlayImage;
    protected static Graphics graphics;
    private static int screenWidth;
    protected static int screenHeight;
    private static int offsetX;
    private static int offsetY;
    protected static final Object[] loadedObjects = new Object[15];
    private static DataBlock[] dataBlocks = new DataBlock[15];
    private static boolean[] settings = {true, true, true};
    private static String[] texts = new String[614];
    private static int[] layoutValues;
    private static boolean loaded;
    private static boolean initialized;
    private static long startTime;
    private static boolean paused;
    private static boolean exiting;
    private static byte[][] spriteFrames;
    private static byte[][] spriteModules;
    private static byte[][] spriteAnims;
    private static byte[][] spriteInfo;
    private static Image[] spriteImages;
    private static byte[] packedData;
    private static int packedLength;
    private static boolean repaintNeeded;
    private static byte[] saveData;
    private static int saveVersion;
    private static int menuIndex;
    private static boolean menuVisible;
    private static int menuSize;
    private static byte[][] frameData;
    private static short[][] frameOffsets;
    private static byte[][] moduleData;
    private static short[][] moduleOffsets;
    private static byte[][] animFrames;
    private static byte[][] animDurations;
    private static int keyStates;
    private static long lastMoveTime;
    private static long frameStartTime;
    private static int keysPressed;
    private static int keysReleased;
    private static int frameCounter;
    private static String statusText;
    private static int currentLevel;
    private static final GameClock clock;
    private static int currentScreen;
    private static int nextState;
    private static boolean quickPlay;
    private static StringBuffer textBuffer;
    private static boolean resultShown;
    private static int bonusFlags;
    /**
     * Four entries per level, one per player class.
     */
    private static byte[] targetTable;
    /**
     * A byte, so progress past 127 wraps around.
     */
    private static byte progressCount;
    private static boolean pendingTurnEnd;
    // 8x8 board, the cell type is kept in the low 5 bits
    private static byte[] board;
    static byte currentPlayer;
    private static Player[] players;
    private static byte playerCount;
    private static byte matchType;
    private static int matchesLeft;
    private static int matchCount;
    private static boolean extraTurn;
    private static byte[] playerCounters;
    private static boolean altBonusText;
    private static int effectTotal;
    private static int lastBonus;
    private static boolean gemsRemoved;
    private static boolean gemsConverted;
    private static byte moveCount;
    private static byte[] lineCells;
    /**
     * Per cell: below zero while falling, zero once settled.
     */
    private static int[] fallOffsets;
    private static int[] fallStartTimes;
    private static int fallingCount;
    /**
     * One flag per board column; a set flag marks the column for refill.
     */
    private static boolean[] columnDirty;
    private static byte[] specialCells;
    private static byte specialCount;
    private static GameClock gameClock;
    private static boolean exitRequested;
    private static boolean hintVisible;
    private static boolean hintPending;
    private static int hintStartTime;
    private static int chosenMove;
    /**
     * One bit per board cell, 64 in all.
     */
    private static long settledMask;
    private static int menuState;
    private static byte tutorialStep;
    private static Player profile;
    // effect entries are triples: effect id, amount, parameter
    private static byte[] effectTable;
    public static byte[] sharedData;

    /**
     * Maps a cell type to its flag bit. Types 0 and 2, 3 and 12, and 9 and 10 share bits, and
     * unlisted types leave the flags unchanged.
     */
    private static int addTypeFlags(int flags, int type) {
        switch (type) {
            case 0:
            case 2:
                flags |= 0x1000000;
                break;
            case 1:
                flags |= bonusFlagBits();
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
        if (isFlagSet(17) && !isFlagSet(18)) {
            Effects.trigger();
        }
    }

    public static final byte packAttributes(byte id) {
        int low = lookup(13, id, 21);
        int mid = lookup(13, id, 22);
        int high = lookup(13, id, 24);
        // Packs three attribute lookups into one byte: high in bits 6-7, mid in both bits 4-5 and
        // 2-3, low in bits 0-1. Each value is expected to fit in two bits, since a larger one
        // spills into the next field. Example: low 1, mid 2, high 3 gives 0xC0 | 0x20 | 0x08 |
        // 0x01 = 0xE9.
        return (byte) (high << 6 | mid << 4 | mid << 2 | low);
    }

    private static boolean isMenuState() {
        if (menuState != 65 && menuState != 40) {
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

    private static void drawIndicator(int x, int y) {
        if (isBattleScreen()) {
            Graphics g = AppTHQpuqu.graphics;
            boolean animated = currentScreen == 20;
            int angle;
            if (animated) {
                // On screen 20 the angle rises with ticks from 500 and stops at 1100; on screen 22
                // it is fixed at 1100.
                angle = limit(500 + ticks() / 4, 1100);
            } else {
                angle = 1100;
            }
            int phase;
            // Only angles whose remainder lies in 90..180 move the indicator; any other remainder
            // rests it at offset 0. Example: 1100 % 360 = 20, so the fixed indicator rests.
            if ((phase = angle % 360) < 90 || phase > 180) {
                phase = 0;
            }
            int offset = wave(phase, 9);
            drawFrame(g, 36, x - 19 - offset, y + 19 + offset, 0);
            // The second copy, shifted 1000 degrees in phase, is drawn only while the first is at
            // rest.
            if (phase == 0) {
                angle += 1000;
                int secondPhase;
                if ((secondPhase = angle % 360) < 90 || secondPhase > 180) {
                    secondPhase = 0;
                }
                int secondOffset = wave(secondPhase, 9);
                drawFrame(g, 36, x - 19 + secondOffset, y + 19 + secondOffset, 1);
            }
            drawImage(g, 37, x - 14, y + 8);
        }
    }

    private static void drawCharacter(byte id, boolean showLabel, boolean showMarker) {
        int x = characterPos(id, true);
        int y = characterPos(id, false);
        int image;
        int width;
        int height;
        // A negative image means no portrait, and the 88x90 default size is used for layout.
        if ((image = portraitImage(id)) >= 0) {
            width = imageWidth(image);
            height = imageHeight(image);
        } else {
            width = 88;
            height = 90;
        }
        // Skips characters lying wholly left of the screen or starting past its right edge.
        if (x + width >= 0 && x <= screenWidth) {
            Graphics g = AppTHQpuqu.graphics;
            if (image >= 0) {
                drawImage(g, image, x, y);
            }
            if (!isBusy() && showMarker) {
                boolean selected = hasSelection();
                boolean taskDone = hasTask(true, id);
                boolean offer = !selected && canOffer(id);
                boolean taskOpen = !taskDone && hasTask(false, id);
                boolean hint = isAvailable(id) && !offer && !taskOpen && !isLocked() && levelFor(profile.experience) >= 4 && tutorialStep < 3;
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
                        if ((bounce = magnitude(wave(clock.now() / 4, 5))) < 3) {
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
                    drawFrame(g, markerImage, markerX, alignTop(imageHeight(markerImage), markerY), frame);
                }
            }
            if (showLabel && !isInputLocked() && !isBusy()) {
                String label = text(id + 420);
                // Labels stay at least two text lines above the bottom. A character lower than
                // that lifts its label a further 58 pixels plus one line.
                int maxY = screenHeight - (fontHeight(8) << 1);
                if (y > maxY) {
                    maxY -= 58 + fontHeight(8);
                }
                // Labels in the bottom three text lines get a box three quarters of the screen
                // wide instead of half.
                int boxWidth = y < screenHeight - fontHeight(8) * 3 ? screenWidth / 2 : screenWidth * 3 / 4;
                int halfWidth = textWidth(8, label) / 2;
                int labelX = clamp(x, halfWidth, screenWidth - (halfWidth << 1));
                int labelY = limit(y, maxY);
                if (id == 12) {
                    labelX += screenWidth / 4;
                } else if (id == 4) {
                    labelX -= screenWidth / 16;
                } else if (id == 3) {
                    boxWidth = screenWidth * 3 / 4;
                }
                // The box is drawn a quarter screen left of the clamped label position.
                drawTextBox(g, labelX - screenWidth / 4, labelY, boxWidth, screenHeight / 4, label, 8, 8, 17);
            }
        }
    }

    private static int portraitImage(int id) {
        // GameData keeps four values per id, and the third selects the portrait.
        switch (GameData.values[(id << 2) + 2]) {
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

    private static void setNextStateFor(byte result) {
        // Results other than 0, 1 or 2 leave nextState unchanged.
        if (result == 0) {
            nextState = 76;
            return;
        }
        if (result == 1) {
            nextState = 75;
            return;
        }
        if (result == 2) {
            nextState = 74;
        }
    }

    private static boolean isTutorialReady() {
        if (profile != null && levelFor(profile.experience) == 1 && isFlagSet(0)) {
            return true;
        }
        return false;
    }

    private static int layoutSize() {
        // Screens 4 and 22 use 6, every other screen 7.
        if (currentScreen != 4 && currentScreen != 22) {
            return 7;
        }
        return 6;
    }

    private static boolean isCountGoal() {
        if (matchType == 2) {
            return true;
        }
        return false;
    }

    public static final boolean isManaGoal() {
        if (matchType == 3) {
            return true;
        }
        return false;
    }

    private static boolean hasGoal() {
        if (!isCountGoal() && !isManaGoal()) {
            return false;
        }
        return true;
    }

    private static int goalTarget() {
        // Example: level 2 and class 1 read entry 2 * 4 + 1 = 9.
        return targetTable[(currentLevel << 2) + players[0].classId];
    }

    private static void addProgress(int amount) {
        progressCount += amount;
        refreshPlayer(1);
    }

    private static boolean goalReached() {
        if (progressCount >= goalTarget()) {
            return true;
        }
        return false;
    }

    private static void collectCell(int cell) {
        // Type 8 cells advance the goal count when collected.
        if (cellType(cell) == 8) {
            progressCount++;
            refreshPlayer(1);
        }
        setCell(cell, clearCell(cell, true, true));
        columnDirty[cell & 7] = true;
    }

    private static boolean isLevelDone() {
        return profile.isCompleted(profile.questFor(currentLevel));
    }

    private static void drainRandomMana(int amount, Player target, int playerIndex) {
        // Starts at a random colour and tries each of the four once, wrapping round. Nothing is
        // drained if no active colour holds mana.
        int color = -1;
        int candidate = random(4);
        int tries = 0;
        while (tries < 4) {
            if (isColorActive(candidate) && target.mana[candidate] > 0) {
                color = candidate;
                break;
            }
            tries++;
            candidate = (candidate + 1) % 4;
        }
        if (target != null && color >= 0) {
            target.addMana(color, -amount);
            refreshPlayer(playerIndex);
        }
    }

    private static final boolean checkExit() {
        // An exit request is ignored once the game is finished.
        if (exitRequested && !isGameFinished()) {
            nextState = 73;
            return true;
        }
        return false;
    }

    private static void updateBoard() {
        gameClock.update();
        boolean animating;
        if ((animating = isAnimating()) || fallingCount > 0) {
            markDirty((byte) 2);
        }
        for (int i = 0; i < playerCount; i++) {
            if (players[i].hasChanged()) {
                refreshPlayer(i);
            }
        }
        players[0].update();
        if (hasOpponent()) {
            players[1].update();
        }
        Effects.update(gameClock.now());
        // The hint is withdrawn after hintDelay has passed since it was started.
        if (hintPending && clock.now() - hintStartTime > hintDelay()) {
            hintPending = false;
            hintVisible = false;
        }
        if (fallingCount > 0) {
            int now = gameClock.now();
            for (int cell = 0; cell < 64; cell++) {
                if (isFalling(cell)) {
                    int fallStart = fallStartTimes[cell];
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
                            settledMask = setBit(settledMask, cell, true);
                        }
                        // When the last falling cell lands, the board moves to state 69 and the
                        // scan stops early.
                        if (fallingCount <= 0) {
                            markDirty((byte) 2);
                            nextState = 69;
                            break;
                        }
                    }
                }
            }
        } else if (pendingTurnEnd && !isPracticeMatch()) {
            nextState = 69;
            pendingTurnEnd = false;
            markDirty((byte) 2);
        }
        if (animating) {
            // Animation is given at most 200 ticks before moving to state 66; screen 82 waits 100
            // ticks.
            if (ticks() >= 200) {
                nextState = 66;
                return;
            }
        } else if (currentScreen == 82 && ticks() >= 100) {
            nextState = 66;
        }
    }

    private static final void resolveMatches(boolean horizontal) {
        if (matchesLeft <= 0) {
            return;
        }
        for (int cell = 0; cell < 64; cell++) {
            if (isMatched(cell, horizontal)) {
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
                            if ((color == -1 || sameColor(type, color)) && type != 0) {
                                boolean wildcard;
                                if (wildcard = isWildcard(type)) {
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
                                    specialCells[specialCount] = (byte) pos;
                                    specialCount++;
                                }
                                // The extra-turn ability can fire only once per turn, because it
                                // is skipped once extraTurn is set.
                                if (wildcard && !extraTurn && checkAbility((byte) 7, 0, 0, players[currentPlayer]) == 1) {
                                    extraTurn = true;
                                    queueEvent((byte) 19, 0);
                                }
                                // a cell that is also matched the other way is kept for that match
                                if (!isMatched(pos, !horizontal)) {
                                    setCell(pos, clearCell(pos, true, true));
                                } else {
                                    markCell(pos, horizontal, false);
                                }
                                pos += horizontal ? 1 : 8;
                                length++;
                                steps++;
                                continue;
                            }
                        }
                    }
                    postEvent((byte) 1, color, hasWildcard ? 1 : 0);
                    matchCount++;
                    scoreMatch(color, start, horizontal, length, multiplier, specials, true);
                    matchesLeft--;
                    if (horizontal) {
                        // A horizontal run touches one column per cell; a vertical run stays in
                        // the column of its start.
                        for (int i = 0; i < length; i++) {
                            AppTHQpuqu.columnDirty[(cell + i) & 7] = true;
                        }
                    } else {
                        AppTHQpuqu.columnDirty[cell & 7] = true;
                    }
                    // Each scored run uses up one of matchesLeft. While some remain, scanning
                    // resumes at the next cell; when none remain, the method returns.
                    if (matchesLeft > 0) {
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

    private static final boolean isNormalMatch() {
        if (matchType == 0) {
            return true;
        }
        return false;
    }

    private static boolean isPracticeMatch() {
        if (matchType == 1) {
            return true;
        }
        return false;
    }

    private static boolean isNotPracticeMatch() {
        if (!isPracticeMatch()) {
            return true;
        }
        return false;
    }

    private static boolean isNormalOrManaMatch() {
        if (matchType != 0 && matchType != 3) {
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

    private static void scanMoves() {
        moveCount = 0;
        scanLines(true);
        scanLines(false);
        if (moveCount > 0) {
            sortMoves(0, moveCount - 1);
        }
        if (currentPlayer == 1) {
            // With more than one move available, the opponent takes a random move 10% of the time
            // and the first sorted move otherwise.
            if (moveCount > 1 && random(100) < 10) {
                chosenMove = random((int) moveCount);
                return;
            }
            chosenMove = 0;
        }
    }

    private static void endTurn() {
        if (!isGameFinished()) {
            // The hint timer restarts only while the game is still running.
            hintStartTime = clock.now();
        }
        postEvent((byte) 6, -1, -1);
        lastMoveTime = 0L;
        resetSelection();
    }

    private static boolean shouldShowResult() {
        if (isBattleOver() && !resultShown) {
            return true;
        }
        return false;
    }

    /**
     * Reads one effect triple at offset, offset + 1 and offset + 2. Effects 6-11, 13 and 17 divide
     * by the amount, so those entries need a non-zero amount.
     */
    private static final void applyEffect(int offset, boolean animate) {
        byte effect = effectTable[offset];
        int amount = effectTable[offset + 1];
        byte param = effectTable[offset + 2];
        Player self = players[currentPlayer];
        Player target = opponent();
        switch (effect) {
            case 0:
                return;
            case 1:
            case 25:
                {
                    int healed = self.heal(amount);
                    refreshPlayer(currentPlayer);
                    effectTotal += healed;
                    if (healed > 0) {
                        Effects.flash(10);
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
                    refreshPlayer(opponentIndex());
                    Effects.show(3, offset);
                    showDamageMessage(amount);
                }
                effectTotal += amount;
                return;
            case 4:
            case 24:
                {
                    // Mana effects store colours 1-based in param; 0..3 is the index into mana.
                    int color = param - 1;
                    int gained = self.addMana(color, amount);
                    refreshPlayer(currentPlayer);
                    Effects.gainMana(color);
                    showGainMessage(gained);
                    effectTotal += gained;
                    return;
                }
            case 5:
                extraTurn = true;
                return;
            case 6:
                showPoints(true, self.addPoints(countCells(param) / amount, false));
                return;
            case 7:
                effectTotal += countCells(param) / amount;
                // Damage from the cell count is added to what earlier effects accumulated.
                // effectTotal then becomes the damage actually dealt, which may be smaller.
                effectTotal = target.takeDamage(effectTotal, self);
                refreshPlayer(opponentIndex());
                if (effectTotal > 0) {
                    Effects.show(3, offset);
                }
                showDamageMessage(effectTotal);
                return;
            case 8:
                {
                    int healed = self.heal(countCells(param) / amount);
                    showHealMessage(effectTotal += healed);
                    if (healed > 0) {
                        Effects.flash(10);
                        return;
                    }
                    break;
                }
            case 9:
                showPoints(true, self.addPoints(self.mana[param - 1] / amount, false));
                return;
            case 10:
                effectTotal += self.mana[param - 1] / amount;
                effectTotal = target.takeDamage(effectTotal, self);
                refreshPlayer(opponentIndex());
                showDamageMessage(effectTotal);
                return;
            case 11:
                {
                    int healed = self.heal(self.mana[param - 1] / amount);
                    showHealMessage(effectTotal += healed);
                    if (healed > 0) {
                        Effects.flash(10);
                        return;
                    }
                    break;
                }
            case 12:
            case 23:
                // Adds amount + 1 to the opponent's counter. Effect 23 also records the amount in
                // lastBonus for a following effect 13.
                playerCounters[opponentIndex()] += amount + 1;
                if (amount > 0) {
                    Effects.showBonus();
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
                    playerCounters[opponentIndex()] += bonus;
                    if (bonus > 0) {
                        Effects.showBonus();
                    }
                    showBonusMessage(lastBonus + base);
                    return;
                }
            case 14:
                for (int color = 0; color < 4; color++) {
                    if (target.mana[color] > 0) {
                        Effects.loseMana(color);
                    }
                    target.addMana(color, -amount);
                    refreshPlayer(opponentIndex());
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
                            clearCell(cell, animate, animate);
                            setCell(cell, param);
                            if (clearing) {
                                columnDirty[cell & 7] = true;
                            }
                            changed++;
                        }
                    }
                    if (changed > 0) {
                        if (param == 0) {
                            gemsRemoved = true;
                            return;
                        }
                        gemsConverted = true;
                        return;
                    }
                    break;
                }
            case 17:
                // Effect 17 derives the cell count from mana and then continues into effect 16.
                amount = self.mana[param - 1] / amount;
            case 16:
                for (int i = 0; i < amount; i++) {
                    int cell;
                    // Picks random cells, which may repeat, so at most amount cells change. Type
                    // 16 cells and cells already of type param are left alone.
                    if (cellType(cell = random(64)) != 16 && cellType(cell) != param) {
                        clearCell(cell, false, false);
                        setCell(cell, param);
                        markDirty((byte) 2);
                    }
                }
                if (param == 0) {
                    gemsRemoved = true;
                    return;
                }
                gemsConverted = true;
                return;
            case 18:
                {
                    // Here amount holds the 1-based colour, and the mana lost equals the count of
                    // param cells.
                    int color = amount - 1;
                    if (target.mana[color] > 0) {
                        Effects.loseMana(color);
                    }
                    target.addMana(color, -countCells(param));
                    refreshPlayer(opponentIndex());
                    return;
                }
            case 19:
                {
                    int color = param - 1;
                    if (target.mana[color] > 0) {
                        Effects.loseMana(color);
                    }
                    target.addMana(color, -amount);
                    refreshPlayer(opponentIndex());
                    return;
                }
            case 20:
                return;
            case 21:
                {
                    int count = countCells(param);
                    // amount holds the 1-based colour. The message adds the accumulated
                    // effectTotal to the cells gained.
                    self.addMana(amount - 1, count);
                    refreshPlayer(currentPlayer);
                    Effects.gainMana(amount - 1);
                    showGainMessage(count + effectTotal);
                    return;
                }
            case 22:
                {
                    // Deals amount damage per matching cell. The cells are counted again for the
                    // flash, so the board must not change in between.
                    target.takeDamage(amount * countCells(param), self);
                    refreshPlayer(opponentIndex());
                    if (countCells(param) > 0) {
                        Effects.show(3, offset);
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static final void showGainMessage(int value) {
        prepareText(text(320));
        replaceParam(textBuffer, 0, value);
        replaceTextParam(textBuffer, 1, "");
        showMessage(textBuffer.toString(), 2000, 8, 96, 96, false);
    }

    private static final void showHealMessage(int value) {
        prepareText(text(319));
        replaceParam(textBuffer, 0, value);
        showMessage(textBuffer.toString(), 2000, 8, 96, 96, false);
    }

    private static final void showDamageMessage(int value) {
        prepareText(text(318));
        replaceParam(textBuffer, 0, value);
        showMessage(textBuffer.toString(), 2000, 8, 96, 96, false);
    }

    private static final void showBonusMessage(int value) {
        prepareText(text(altBonusText ? 40 : 39));
        replaceParam(textBuffer, 0, value);
        showMessage(textBuffer.toString(), 3000, 8, 96, 96, false);
    }

    private static final boolean isManaFull(int playerIndex, boolean flag) {
        Player player = players[playerIndex];
        for (int color = 0; color < 4; color++) {
            // Every active colour must reach 30. With no active colour the result is true.
            if (isColorActive(color) && player.mana[color] < 30) {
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

    private static final boolean isValidCell(int cell) {
        if (cell >= 0 && cell < 64) {
            return true;
        }
        return false;
    }

    public static final boolean isPlayerTurn() {
        if (currentPlayer == 0) {
            return true;
        }
        return false;
    }

    private static final void scanLines(boolean horizontal) {
        for (int line = 0; line <= 7; line++) {
            for (int i = 0; i <= 7; i++) {
                // Fills the eight cell indices of one row or column. Row 2 gives 16..23, column 2
                // gives 2, 10, ... 58.
                lineCells[i] = (byte) (horizontal ? (line << 3) + i : (i << 3) + line);
            }
            // Runs of 5 are searched first, then 4, then 3.
            findRuns(horizontal, (byte) 5);
            findRuns(horizontal, (byte) 4);
            findRuns(horizontal, (byte) 3);
        }
    }
}
