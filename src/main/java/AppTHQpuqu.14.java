import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    private static ScreenController controller;
    private static byte[] dataBuffer;
    private static int dataOffset;
    private static AppTHQpuqu instance;
    private static Object lock = new Object();
    private static Image splashImage;
    private static int tickCount;
    protected static int screenState;
    private static int loadProgress;
    private static final int[] keyStates = new int[16];
    private static int keyCode;
    protected static final Object[] resourceObjects = new Object[15];
    private static TrackDescriptorO[] tracks = new TrackDescriptorO[15];
    private static String[] stringTable = new String[614];
    private static boolean paused;
    private static boolean soundEnabled;
    private static byte[][] imageData;
    private static int viewX;
    private static int viewY;
    private static int viewHeight;
    private static byte[][] mapLayers;
    private static byte[][] tileData;
    private static short[][] animationFrames;
    private static Font[] fonts;
    private static String statusText;
    private static int statusTimer;
    private static long startTime;
    private static long lastFrameTime;
    private static long pauseTime;
    private static long idleTime;
    private static long keyTime;
    private static long messageTime;
    private static int scrollX;
    private static int scrollY;
    private static int scrollLimit;
    private static int[][] layoutRects;
    private static int[] menuOffsets;
    private static int[] menuWidths;
    private int startAttempts;
    private static int messageLength;
    private static String messageText;
    private static int messageIndex;
    private static String headerText;
    private static final ResourceEntry[] entries;
    private static short[] textOffsets;
    private static char lastChar;
    private static int cursorX;
    private static int rowIndex;
    private static int cursorY;
    private static int columnIndex;
    private static int pageIndex;
    private static int selectedIndex;
    private static byte[][] levelData;
    private static int currentScreen;
    private static int messageCode;
    private static int menuTop;
    private static int menuCount;
    private static StringBuffer textBuffer;
    private static boolean demoMode;
    private static Font smallFont;
    private static boolean buyPromptVisible;
    private static boolean hintShown;
    private static int keyCheck;
    private static int timeOffset;
    static byte flagTwo;
    private static Creature[] creatures;
    private static int captureCount;
    private static byte candidateCount;
    private static Stopwatch stopwatch;
    private static int choice;
    private static long eventMask;
    private static byte[] commandBytes;
    private static byte historyCount;
    private static boolean active;
    private static byte mode2;
    private static byte dropCounter;
    private static byte health;
    private static byte energy;
    private static byte axisX;
    private static byte activeSlot;
    private static byte[] slotCodes;
    private static byte[] slotB;
    private static byte[] slotC;
    private static byte[] slotD;
    private static byte[] slotState;
    private static byte[][] slotSteps;
    private static byte[] slotMode;
    private static int[] slotY;
    private static int[][] slotStats;
    private static int finalValue;
    private static byte defaultCode;
    private static boolean randomSlotAdded;
    private static int lastPrimaryStat;
    private static int lastSecondaryStat;
    private static Creature player;
    private static Creature infoCreature;
    private static long rotateAngle;
    private static long bonusMask;
    private static byte upgradeMask;
    private static byte[][] upgradeGrid;
    private static boolean animationForward;
    private static boolean buffMask;
    private static byte[] upgradeSlots;
    private static int elapsedTime;
    private static boolean levelUpFlag;
    public static byte[] sharedData;
    private static byte[] sequence;
    public static boolean initialized;
    private static boolean disabled;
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
            return isPhaseZero() ? 0 : choice;
        }
    }

    private static int getElapsedTime() {
        return stopwatch.getElapsed() - timeOffset;
    }

    private static void handleStateUpdate() {
        if (mode2 == 0) {
            stopwatch.updateElapsed();
            EffectPool.updateAll(stopwatch.getElapsed());
            if (isSelectHeld()) {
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
                if (isSelectHeld()) {
                    fastMode = true;
                    message = getString(50);
                    fastMode = false;
                }

                showMessage(message, true);
            }
        } else if (mode2 == 2) {
            showMessage(null, false);
        }

        if (!disabled) {
            drawDialog(getFrameProgress() < 100, false, false, mode2 != 1);
        }

        drawFooter();
    }

    private static String buildMessage() {
        // The message string is 155 plus the first queued code. Code 44 adds an extra segment.
        formatTextBufferNumeric(getString(155 + commandBytes[0]));
        if (commandBytes[0] == 44) {
            appendSegment(textBuffer, 0, 10);
        }

        return textBuffer.toString();
    }

    private static boolean isActiveTurn() {
        return active && isNotModeOne() && health <= 2;
    }

    public static final boolean isWon() {
        return health == 2;
    }

    private static void triggerEvent(byte event, int param2, int param3) {
        if (active) {
            // Events 1..7 get through only when not in mode one and health is 3 or less. Event 0
            // and events 8 and above pass whenever active is set.
            if (event >= 8 || event <= 0 || !isModeOne() && health <= 3) {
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
                        } else if (isModeTwo()) {
                            pushEvent((byte) 36);
                        } else if (isModeThree()) {
                            pushEvent((byte) 41);
                        } else {
                            Creature creature = creatures[1];

                            boolean hasAnyRank = false;

                            for (int rank = 0; rank < 4; ++rank) {
                                if (creature.hasRank(rank)) {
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
                        if (health == 2 && keyCheck > 2 && flagTwo == 0) {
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
                        if (isPhaseZero() && health == 2) {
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
                        if (isActiveTurn() && countBits(player.flags) > 1) {
                            pushEvent((byte) 25);
                        }
                        break;
                    case 9:
                        pushEvent((byte) 28);
                        specialHintQueued = true;
                        break;
                    case 10:
                        if (countBits(player.flags) >= 4) {
                            pushEvent((byte) 32);
                        }
                        break;
                    case 11:
                        if (hasEnough(3)) {
                            pushEvent((byte) 35);
                        }
                        break;
                    case 12:
                        if (getFontWidth(player.conditionsMet) > 0) {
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
                        if (queueCode(infoCreature.kind)) {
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
            byte total = 0;

            for (int i = 0; i < historyCount; ++i) {
                if (commandBytes[i] == code) {
                    total = 1;
                    break;
                }
            }

            if (total == 0) {
                commandBytes[historyCount++] = code;
                resetTimer();
            }

            return total == 0;
        } else {
            return false;
        }
    }

    private static boolean setWaitingStatus() {
        if (hasPending()) {
            messageCode = 67;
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
        return activeSlot < 0 ? -1 : slotY[activeSlot];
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
            if (totalTime == 125 && getFlagCount(17L) == 1) {
                health = 1;
            }

            return totalTime;
        }
    }

    private static final void incrementCursor() {
        ++slotY[activeSlot];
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
                    showCreatureInfo(getCurrentSlot(activeSlot), player.growthRate, false);
                }
            } else {
                ++slotState[activeSlot];
                byte newScene = getCurrentSlot(activeSlot);
                if (newScene != -1) {
                    showCreatureInfo(newScene, player.growthRate, false);
                }
            }

            if (oldState != slotState[activeSlot] && !isDead(activeSlot)) {
                slotY[activeSlot] = computeTime(activeSlot);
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
        byte slot;
        // Mode 9 applies only when the active slot holds a code of 18 or more and has reached
        // state 2.
        return (slot = activeSlot) >= 0 && slotCodes[slot] >= 18 && slotState[slot] >= 2 ? 9 : 8;
    }

    private static String buildLabel() {
        int cursor = getCursorValue();
        int mode = getMode();
        // Mode 9 labels start at string 599, which is 473 + 126. Its 10 rows end at 608, inside
        // the 614-entry table.
        formatTextBufferNumeric(getString(cursor + 473 + (mode == 9 ? 126 : 0)));
        if (tableLookup(mode, cursor, 4) != 0) {
            appendSegment(textBuffer, 0, player.name);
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
        if (axisX >= 3) {
            removeAt(axisX - 1);
        }

        // A code of zero or more reads the unit from table 11. A negative code builds a random
        // unit, and isDead later treats that negative code as dead.
        boolean fromPacked = code >= 0;
        activeSlot = axisX;
        slotCodes[axisX] = code;
        slotB[axisX] = player.stage;
        slotState[axisX] = 0;
        if (!fromPacked) {
            // A draw from 0..12 is accepted only if it is in the player's range, not already on
            // the board, not the default code's target, and not one of the first active unit's
            // three target columns. Otherwise it is redrawn.
            while (true) {
                byte candidate = (byte) randomBelow(13);
                if (player.isInRange(candidate) && !contains(candidate) && !isMatch(candidate)) {
                    byte first;
                    boolean taken = (first = firstActive()) >= 0 && (tableLookup(11, first, 0) == candidate || tableLookup(11, first, 2) == candidate || tableLookup(11, first, 8) == candidate);
                    if (!taken) {
                        slotC[axisX] = candidate;
                        slotD[axisX] = slotC[axisX];
                        randomSlotAdded = true;
                        break;
                    }
                }
            }
        } else {
            slotC[axisX] = (byte) tableLookup(11, code, 2);
            slotD[axisX] = (byte) tableLookup(11, code, 8);
            byte target = slotC[axisX];
            byte stage = player.stage;
            pathLength(stage, target);

            // walk the stored sequence from the player's stage, marking each stage reached
            for (byte step = 0; step < 8 && sequence[step] != -1; step++) {
                stage = advanceStage(stage, sequence[step]);
                player.flags = (int) withBit((long) player.flags, (long) stage, true);
            }

            clearPath();
            triggerEvent((byte) 10, -1, -1);
        }

        // A packed unit takes its four steps from columns 4..7. A random unit gets one learnable
        // move between 4 and 15, and the rest are set to -1, so isEligible stops after its first
        // step.
        for (int step = 0; step < 4; ++step) {
            if (fromPacked) {
                slotSteps[axisX][step] = (byte) tableLookup(11, code, 4 + step);
            } else if (step == 0) {
                int move;
                do {
                    move = 4 + randomBelow(12);
                } while (!player.canLearn(move));
                slotSteps[axisX][step] = (byte) move;
            } else {
                slotSteps[axisX][step] = -1;
            }
        }

        slotMode[axisX] = 0;
        slotY[axisX] = computeTime(axisX);
        int primaryStat;
        int secondaryStat;
        if (fromPacked) {
            primaryStat = tableLookup(11, slotCodes[activeSlot], 10);
            secondaryStat = tableLookup(11, slotCodes[activeSlot], 11);
        } else {
            // For a random unit, the stats scale with growthRate. With a growthRate of 3, the
            // bounds passed are 30 and 45, added on top of 20.
            primaryStat = 20 + randomBelow(10 * player.growthRate);
            secondaryStat = 20 + randomBelow(15 * player.growthRate);
        }

        slotStats[axisX][0] = primaryStat;
        slotStats[axisX][1] = secondaryStat;
        // Both indexes are looked up before axisX is incremented, so the search cannot match the
        // unit just written.
        byte axisA = findIndex(slotC[axisX]);
        byte axisB = findIndex(slotD[axisX]);
        ++axisX;
        // removeAt fills the gap with the last row, which is the new unit. activeSlot is moved to
        // axisA so that it keeps pointing at the new unit.
        if (fromPacked && axisX > 1) {
            if (axisA >= 0) {
                removeAt(axisA);
                activeSlot = axisA;
            }

            if (axisB >= 0 && axisB != axisA) {
                removeAt(axisB);
                if (axisB < activeSlot) {
                    activeSlot = axisB;
                }
            }
        }

        triggerEvent((byte) 13, -1, -1);
    }

    private static byte findIndex(byte axis) {
        for (byte row = 0; row < axisX; ++row) {
            if (getTypeAt(row) == axis) {
                return row;
            }
        }

        return -1;
    }

    private static boolean hasTarget() {
        return firstActive() != -1;
    }

    private static boolean contains(byte flag) {
        return findIndex(flag) != -1;
    }

    private static boolean isAvailable(boolean dead, byte slot) {
        byte idx;
        if ((idx = findIndex(slot)) >= 0) {
            if (dead) {
                return !isDead(idx);
            } else {
                return isDead(idx);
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
        if (boardRow > axisX - 1) {
            return;
        }
        if (axisX > 1) {
            int lastRow = axisX - 1;
            if (activeSlot == boardRow) {
                activeSlot = -1;
            }

            if (lastRow != boardRow) {
                slotCodes[boardRow] = slotCodes[lastRow];
                slotB[boardRow] = slotB[lastRow];
                slotC[boardRow] = slotC[lastRow];
                slotD[boardRow] = slotD[lastRow];
                slotState[boardRow] = slotState[lastRow];

                for (int step = 0; step < 4; step++) {
                    slotSteps[boardRow][step] = slotSteps[lastRow][step];
                }

                slotStats[boardRow][0] = slotStats[lastRow][0];
                slotStats[boardRow][1] = slotStats[lastRow][1];
                slotMode[boardRow] = slotMode[lastRow];
                slotY[boardRow] = slotY[lastRow];
            }

        }

        --axisX;
    }

    private static boolean canAdvance() {
        return defaultCode < 0 || player.growthRate > tableLookup(11, defaultCode, 12);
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
        // A dead slot always reports slotC, whatever its state.
        if (isDead((byte) slot)) {
            state = 1;
        }

        switch (state) {
            case 0:
                return slotB[slot];
            case 1:
                return slotC[slot];
            case 2:
                return slotD[slot];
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
        byte flag = -1;

        for (byte slot = 0; slot < axisX; ++slot) {
            if (!isDead(slot)) {
                flag = slotCodes[slot];
                break;
            }
        }

        return flag;
    }

    private static void finishUnit(byte slot) {
        if (!isDead(slot)) {
            // Each finished code sets its bit in finalValue, which hasEnough reads. The next
            // default is code + 1, or -1 once the default has reached 18.
            finalValue = (int) withBit((long) finalValue, (long) slotCodes[slot], true);
            defaultCode = (byte) (defaultCode >= 18 ? -1 : slotCodes[slot] + 1);
            // Finishing code 0 sets health to 2, which is what isWon reports.
            if (slotCodes[slot] == 0) {
                health = 2;
            }
        }

        // When activeSlot is -1, getStat falls back to the last recorded stats.
        lastPrimaryStat = getStat(activeSlot, true);
        lastSecondaryStat = getStat(activeSlot, false);
        player.heal(lastPrimaryStat, false);
        player.spendEnergy(lastSecondaryStat, false);
        triggerEvent((byte) 14, -1, -1);
        EffectPool.resetPool();
        finishPendingAction();
        if (canLevelUp()) {
            advanceLevel();
        }
    }

    private static boolean hasEnough(int bit) {
        return isBitSet((long) finalValue, (long) bit);
    }

    private static String getLabel(int panel, boolean truncate) {
        if (isDead((byte) panel)) {
            formatTextBufferNumeric(getString(452));
            replacePlaceholder(textBuffer, 0, getString(217 + getValue((byte) panel)));
        } else {
            formatTextBufferNumeric(getString(433 + slotCodes[panel]));
        }

        // Text longer than 30 characters is cut to 27 and "..." is added, giving exactly 30.
        if (truncate && textBuffer.length() > 30) {
            textBuffer.setLength(27);
            textBuffer.append("...");
        }

        return textBuffer.toString();
    }

    public static final void addTime(int amount) {
        elapsedTime += amount;
    }

    private static void resetState() {
        // The arrays are created once and then reused on later resets.
        if (upgradeGrid == null) {
            upgradeGrid = new byte[4][3];
        }

        if (upgradeSlots == null) {
            upgradeSlots = new byte[7];
        }

        bonusMask = 0L;
        upgradeMask = 0;
        buffMask = false;
        rotateAngle = 0L;
        animationForward = true;
        buyPromptVisible = false;
        hintShown = false;
        levelUpFlag = false;
        axisX = 0;
        activeSlot = -1;
        finalValue = 0;
        // Resetting the default code to 0 makes code 0 the first expected match for isMatch and
        // canAdvance.
        defaultCode = 0;
        EffectPool.resetPool();
    }

    private static final void updateTimer() {
        setTimerSlot(5, columnIndex % 4);
    }

    private static void showCreatureInfo(byte kind, byte level, boolean unused) {
        if (infoCreature == null) {
            infoCreature = new Creature();
        }

        String message = getString(kind + 217);
        if (kind == 17 && isWon()) {
            message = getString(241);
        }

        infoCreature.initialize(message, kind, true, level);
    }

    private static boolean canSelect() {
        if (infoCreature.kind > 15 || isActiveTurn()) {
            return false;
        } else {
            if (!player.knowsMove(tableLookup(13, infoCreature.kind, 29)) && queueCode(infoCreature.kind)) {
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
        int endPages;
        player.mood = player.growthRate;

        // This counts every table 14 threshold already met by health. If growthRate is 5 and rows
        // 5 and 6 are met but row 7 is not, the rate becomes 7 and status gains 8. The cap of 20
        // is applied afterwards.
        for (endPages = 0; player.growthRate + endPages <= 20 && tableLookup(14, player.growthRate + endPages, 0) <= player.health; ++endPages) {
        }

        player.growthRate = (byte) minOf(player.growthRate + endPages, 20);
        // mood holds the rate from before the level-up, so the gain is 4 per level, with a minimum
        // of 4.
        player.status += maxOf(4, 4 * (player.growthRate - player.mood));
        levelUpFlag = true;
    }

    private static void markLevelStart() {
        player.mood = player.growthRate;
        levelUpFlag = false;
    }

    private static boolean canLevelUp() {
        // No level-ups happen in demo mode.
        if (demoMode) {
            return false;
        } else {
            return player.growthRate < 20 && player.health >= tableLookup(14, player.growthRate, 0);
        }
    }

    private static boolean canAfford() {
        return isReadyToAdvance() && player.status >= getStatCost(cursorY);
    }

}
