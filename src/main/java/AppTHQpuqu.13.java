import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Board logic of AppTHQpuqu: capture-candidate scoring and sorting, line scanning,
// per-square piece and cell rendering, and the computer player's move selection.
public class AppTHQpuqu extends MIDlet implements Runnable
{
    private static GameView canvas;
    private static int counter2;
    private static String statusText;
    private static Image logoImage;
    private static Image logoImage2;
    protected static int screenHeight;
    private static int scrollOffset2;
    private static int[] levelScores = new int[72];
    private static int cursorPos3;
    private static final int[] colorTable = new int[16];
    protected static final Object[] slots = new Object[15];
    private static boolean[] enabledFlags = {true, true, true};
    private static DataInputStream dataStream;
    private static boolean dirty2;
    private static byte[][] boardRows;
    private static byte[][] boardCopy;
    private static int cursorPos;
    private static int imageHeight;
    private static boolean dirty3;
    private static int counter6;
    private static byte[][] cellTiles;
    private static short[][] tileValues;
    private static byte[][] backupRows;
    private static short[][] backupValues;
    private static byte[][] effectFrames;
    private static byte[][] cardLayouts;
    private static short[][] rangeTableC;
    private static Font[] fonts;
    private static String title;
    private static int fontIndex;
    private static int displayIndex;
    private static long startTime;
    private static long elapsedTime;
    private static int menuIndex;
    private static int cursorColumn;
    private static int messageCode;
    private static StringBuffer textBuffer;
    private static int pendingMask;
    private static byte[] board;
    private static int fromSquare;
    private static int selectedTo;
    private static int cheatCode;
    private static long cameraPos;
    private static int prevTile;
    private static int lastMoveTick;
    private static int pendingDirection;
    private static int cursorPos2;
    private static boolean waitingDrag;
    private static int idleStart;
    private static int idleDirection;
    static byte flagTwo;
    private static Creature[] players;
    private static byte[] moveHistory;
    private static int captureCount;
    private static int actionCount;
    private static boolean bonusFlag;
    private static int lastCheckTick;
    private static byte aiPhase;
    private static byte candidateCount;
    private static int[][] candidates;
    private static byte[] lineSquares;
    private static byte[] lineValues;
    private static int[] progressArray;
    private static int[] squareTicks;
    private static int dirtyCount;
    private static Stopwatch clock2;
    private static int comboCount;
    private static int bestScore;
    private static long boardHash;
    public static byte[] audioData;
    public static boolean debugFlag;

    // Scores every swap that would complete a run of the given length along lineSquares.
    private static final void generateCaptures(boolean vertical, byte length)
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
            // moveHistory[flagTwo] is already set.
            score += ((isModeThree() ? !canReach(index) : (moveHistory[flagTwo] & (1 << index)) != 0) ? 1 : 0) != 0 ? 0 : 3;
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
     * Marks every run of 3 or more matching squares in all eight lines. With vertical set each
     * line is a row walked by column (line × 8 + pos); otherwise it is a column walked by row.
     */
    private static void scanLines(boolean vertical)
    {
        int total = 0;
        int square = -1;
        for (int line = 0; line <= 7; line++)
        {
            byte lead = -1;
            int spare1 = 0;
            int spare2 = 0;
            byte runLength = 0;
            int runStart = 0;
            // piece and lead start at −1 on each line, and −1 matches nothing. So a run never
            // continues from the previous line, and the first square always opens a new run.
            byte piece = -1;
            for (int pos = 0; pos <= 7; pos++)
            {
                int prevSquare = square;
                if (vertical)
                    square = (line << 3) + pos;
                else
                    square = (pos << 3) + line;
                byte prevPiece = piece;
                boolean isMan = isManPiece(piece = getCellFlags(square));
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
                        markRun(runStart, runLength, vertical);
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
                    markRun(runStart, runLength, vertical);
            }
        }
    }

    private static final void markRun(int start, int count, boolean vertical)
    {
        for (int i = 0; i < count; i++)
            setFlag(start + (vertical ? 1 : 8) * i, vertical, true);
        captureCount++;
    }

    private static byte drawPiece(int square, boolean highlight, boolean showBurst)
    {
        byte piece;

        int color = 13421772;

        switch (piece = getCellFlags(square))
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

        int fill = color;
        int x = columnX(square) + 24;
        int y = rowY(square) + 109;
        EffectPool.queueDelay(x, y, 5, fill);

        if (piece > 0 && piece < 5)
        {
            if (highlight)
            {
                // The highlight offset is 46 to 87, shifted by 118 when flagTwo is 1 on a human
                // turn.
                int off = 60 + randomBelow(42) - 14;

                if ((isHumanTurn() && flagTwo == 1))
                {
                    off += 118;
                }

                EffectPool.queueEffect(x, y, off, 71, 8, piece);
            }
        }


        if (piece == 7 && isHumanTurn() && showBurst)
        {
            // The burst offset is 34, or 152 for flagTwo 0, and its position jitters by 0 to 21 on
            // each axis.
            int off = 34;

            if (flagTwo == 0)
            {
                off += 118;
            }

            EffectPool.queueBurst(x + randomBelow(22), y + randomBelow(22), off, 64, flagTwo);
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


    private static void showMove(int square)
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

            renderCell(piece, square, false, 1, factor, ((piece == 16) ? 1 : 0), false);
            String text = formatTextBufferNumeric("+").append(factor).toString();

            int rank = pieceRank(piece);

            addPopup(text, 1300, rank, columnX(square) + 12, rowY(square), true);
        }
    }

    private static void renderCell(int piece, int square, boolean vertical, int count, int weight,
                                   int kind, boolean showDetail)
    {
        int amount = count;
        Creature mine = players[flagTwo];
        Creature other = opponentPlayer();

        if (isManPiece(piece))
        {
            int product = count * weight;

            int unusedSq = piece;
            amount = mine.addStat(piece - 1, product);
            selectScene(flagTwo);
        }
        else if (isKingOrSpecial(piece) && isHumanTurn())
        {
            // Each step of kind adds 4 to the bonus count.
            amount = mine.applyStat4Bonus(count + (kind << 2));

            if (isModeThree())
            {
                takeFromSlot(amount, other, opponentIndex());
            }
            else if (other != null)
            {
                amount = other.eatFrom(amount, mine);

                selectScene(opponentIndex());
            }

            mine.eatFrom(pickTarget((byte) 4, 0, 3, other), other);
            selectScene(flagTwo);
        }
        else if (piece == 6)
        {
            amount = mine.spendEnergy(amount, true);
            addTicks(false, amount);

            if (other != null)
            {
                other.eatFrom(pickTarget((byte) 4, 0, 4, mine), mine);

                selectScene(opponentIndex());
            }
        }
        else if (piece == 5)
        {
            mine.heal(amount, false);
            addTicks(true, amount);

            if (other != null)
            {
                other.eatFrom(pickTarget((byte) 4, 0, 5, mine), mine);

                selectScene(opponentIndex());
            }
        }
        else if (piece == 8)
        {
            advanceCounter(count);
        }

        if (showDetail)
        {
            int none = 0;
            int target;

            if (count == 5)
            {
                // A five-run puts the new piece 0 to 4 steps along the run at random. Shorter runs
                // use the middle square; for example, count 3 from square 10 with vertical false
                // gives 10 + 8 = 18.
                target = moveTarget(square, vertical ? 2 : 4, randomBelow(5));
            }
            else
            {
                target = square + (count / 2) * (vertical ? 1 : 8);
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
                    int len = count;

                    int baseSq = square;

                    boolean vert = vertical;

                    if (isModeTwo())
                    {
                        long mask = pendingMask;

                        long bit;

                        if (vert)
                        {
                            // pendingMask uses bits 0–7 for the rows of vertical runs and bits
                            // 8–15 for the columns of the others.
                            bit = baseSq >> 3;
                        }
                        else
                        {
                            bit = 8 + (baseSq & 7);
                        }

                        pendingMask = (int) withBit(mask, bit, true);

                        if (len == 5)
                        {
                            int candidate, differs;

                            // pick a random square outside the matched row or column
                            do
                            {
                                candidate = randomBelow(64);

                                differs = (vert ? (candidate >> 3 != baseSq >> 3)
                                : ((candidate & 7) != (baseSq & 7))) ? 1 : 0;
                            }
                            while (differs == 0);

                            setSquare(candidate, (byte) 8);

                            addPopup(getString(44), 1000, 8, 96, 144, false);
                        }
                    }

                    String text = formatIntBuffer(len).toString();
                    int spare5 = 24;


                    replacePlaceholder(formatTextBufferNumeric(getString(24)), 0, text);

                    addPopup(textBuffer.toString(), 2000, 9, 96, popupY, false);

                    popupY += getFontWidth(9);

                    if (!isModeTwo())
                    {
                        addPopup(getString(25), 2000, 8, 96, popupY, false);

                        popupY += getFontWidth(8);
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
                else if (!isModeTwo())
                {
                    addPopup(getString(33), 2000, 8, 96, popupY, false);

                    popupY += getFontWidth(8);

                    addPopup(getString(34), 2000, 8, 96, popupY, false);

                    popupY += getFontWidth(8);
                }
            }

            if (bonus)
            {
                setSquare(target, randomKing());

                addPopup(getString(26), 2000, 8, 96, popupY, false);

                popupY += getFontWidth(8);
            }

            if (actionCount == 5)
            {
                addTicks(true, 20);
                mine.heal(20, false);

                if (flagTwo == 0)
                {
                    addPopup(getString(27), 2000, 9, 96, popupY, false);

                    popupY += getFontWidth(9);

                    String text = formatIntBuffer(20).toString();
                    int spare6 = 28;

                    formatTextBufferNumeric(getString(28));

                    replacePlaceholder(textBuffer, 0, text);

                    addPopup(textBuffer.toString(), 1300, 8, 96, popupY, false);
                }
            }
        }
    }

    private static void addTicks(boolean player, int ticks)
    {
        // Only player 0's ticks are counted: true adds to comboCount and false to bestScore.
        if (flagTwo != 0)
            return;
        if (player)
            comboCount += ticks;
        else
            bestScore += ticks;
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
        progressArray[square] = -value << 12;
        squareTicks[square] = clock2.getElapsed() + delay;
        dirtyCount++;
    }

    private static boolean isLocked(int square)
    {
        if (progressArray[square] < 0)
        {
            return true;
        }

        return false;
    }

    private static Creature opponentPlayer()
    {
        if (isHumanTurn())
        {
            return players[opponentIndex()];
        }

        return null;
    }

    private static int opponentIndex()
    {
        if (isHumanTurn())
        {
            // Swaps 0 and 1. The result is −1 when isHumanTurn is false, and opponentPlayer is
            // then null.
            return (flagTwo + 1) % 2;
        }

        return -1;
    }

    private static boolean hasFlag(int square, boolean second)
    {
        if ((board[square] & (second ? 128 : 64)) != 0)
        {
            return true;
        }

        return false;
    }

    private static void setFlag(int square, boolean bit, boolean on)
    {
        // bit selects 128 (true) or 64 (false); clearing leaves every other bit as it was.
        if (on)
        {
            // set flag bit 128 or 64
            board[square] = (byte) (board[square] | (bit ? 128 : 64));
            return;
        }

        // clear flag bit 128 or 64
        board[square] &= bit ? 127 : 191;

    }


    private static void updateAi(boolean ai)
    {
        if (setWaitingStatus())
        {
            return;
        }

        if (isPhaseZero())
        {
            int moveResult = getMoveDirections(false, true, true, true, true);

            if (hasPurchasedBundle())
            {
                setSelectionActive(hasSelection());

                messageCode = 71;
                startTime = 0L;
                clearKeyState();
                return;
            }

            if (moveResult != 0)
            {
                int row = cheatCode >> 3;
                int col = cheatCode & 7;
                int dirMask;

                if ((dirMask = getMoveDirections(false, row > 0, row < 7, col > 0,
                col < 7)) != 0)
                {

                    byte target = moveTarget(cheatCode, dirMask, 1);

                    if (ai)
                    {
                        // The AI moves only once cursorPos2 ticks have passed since the last move,
                        // or at once while waitingDrag is set.
                        if (clock2.getElapsed() - lastMoveTick > cursorPos2 || waitingDrag)
                        {
                            moveCursorTo(target);
                            pendingDirection = dirMask;
                            startTime = 0L;
                            clearKeyState();
                        }
                    }
                    else
                    {
                        selectedTo = target;

                        messageCode = 70;
                    }
                }
                else
                {
                    idleStart = clock2.getElapsed();
                    idleDirection = moveResult;
                }

                waitingDrag = false;
            }
            else
            {
                // Resets the cursor delay to 400. Each moveCursorTo then cuts it to 5/8, never
                // below 70: 400, 250, 156, 97, 70.
                cursorPos2 = 400;
                waitingDrag = true;
            }
        }
        else
        {
            int now;
            if ((now = clock2.getElapsed()) - lastCheckTick > 500)
            {
                lastCheckTick = now;

                int[] entry = candidates[getSelectedSlot()];
                if (ai)
                {
                    // Phases run 0 to decide, then either 1→4→5→6 for a skill or 2→3 to move the
                    // cursor and commit. From 6 it returns to 0. Each step waits over 500 clock2
                    // ticks.
                    if (aiPhase == 0)
                    {
                        int[] entry1 = candidates[getSelectedSlot()];
                        // The skill path is taken with a chance of 20 + 2 × growthRate percent. It
                        // applies only outside modes two and three, for a length-3 candidate whose
                        // piece is not 7 or 16, when players[1].isMaskSet() holds.
                        if (!isModeTwoOrThree() && entry1[4] == 3 && !isKingOrSpecial(entry1[3]) && players[1].isMaskSet() && randomBelow(100) < 20 + (players[1].growthRate << 1))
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
                        messageCode = 72;
                        aiPhase = 4;
                        return;
                    }

                    if (aiPhase == 4)
                    {
                        Creature computer = players[1];

                        // pick is a random index among the set bits of cachedMask. The skill whose
                        // pickSkill equals the found slot gives cursorColumn.
                        int pick = randomBelow(countSetBits(players[1].cachedMask));

                        int slot = findSlotIndex(computer.cachedMask, pick, 45, 45, true);
                        for (int i = countSetBits(players[1].skills); --i >= 0;)
                        {

                            if (slot == players[1].pickSkill(i))
                            {
                                cursorColumn = i;
                            }
                        }

                        aiPhase = 5;
                        return;
                    }
                    else if (aiPhase == 5)
                    {
                        aiPhase = 6;
                        messageCode = 72;
                        return;
                    }

                    if (aiPhase == 3)
                    {
                        setSelectionActive(hasSelection());
                        messageCode = 71;
                    }
                    else
                    {
                        aiPhase = 0;
                    }

                }
                else
                {
                    selectedTo = moveTarget(cheatCode, entry[2], 1);
                    messageCode = 70;
                }
            }
        }
    }


    private static void moveCursorTo(int square)
    {
        boolean flag = cheatCode != prevTile;

        if (!flag)
        {
            prevTile = cheatCode;
        }

        lastMoveTick = clock2.getElapsed();

        cheatCode = square;

        cursorPos2 = maxOf(70, cursorPos2 * 5 / 8);
    }

    private static byte moveTarget(int square, int dir, int steps)
    {
        int dirX = dpadX(dir);

        // Each step moves dpadX columns and dpadY rows (× 8); the sum is cast to byte.
        return (byte) (square + dirX * steps + (dpadY(dir) << 3) * steps);
    }


    private static boolean isHumanTurn()
    {
        if (!isModeTwo())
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

    private static final void saveTouchState()
    {
        prevTile = cheatCode;

        int square = cheatCode;

        int col = square & 7;

        int row = square >> 3;

        // Square 10 (column 2, row 1) gives (51, 26).
        cameraPos = packLongs(col * 24 + 3, row * 24 + 2);
    }


    private static final byte computeBlockMask(int index)
    {
        int mask = 0;
        Creature player = players[index];
        for (int i = 0, count = countSetBits(player.skills); i < count; i++)
        {
            finishUnit(player.pickSkill(i));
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

    private static void initBoard()
    {
        progressArray = new int[64];
        squareTicks = new int[64];
        dirtyCount = 0;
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
                        piece = randomPiece(getCellFlags(square - 8),
                        getCellFlags(square - 16));
                    }
                    while (col > 1 && compatible3(piece, prevA, prevB));
                else
                    piece = randomPiece(prevA, prevB);
                setSquare((int) square, piece);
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
        if (isModeTwo() && r < 5)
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
        int squareCopy = square;
        // Squares are 24 pixels on a side, so column 7 starts at x = 168.
        return (square & 7) * 24;
    }

    public static final int rowY(int square)
    {
        int squareCopy = square;
        return (square >> 3) * 24;
    }

    private static void setSelectionActive(boolean on)
    {

        // true clears the selection and false selects the cursor square, so
        // setSelectionActive(hasSelection()) toggles it.
        fromSquare = on ? -1 : cheatCode;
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
}
