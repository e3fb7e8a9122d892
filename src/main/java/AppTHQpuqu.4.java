import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    static boolean cheatsEnabled;
    private static GameView canvas;
    private static byte[] dataBuffer;
    private static int counter2;
    private static AppTHQpuqu instance;
    private static Object lock = new Object();
    private static String statusText;
    private static Image logoImage;
    private static Image logoImage2;
    protected static int screenHeight;
    private static int scrollOffset2;
    private static int cursorIndex;
    private static int cursorPos3;
    private static int commandCount;
    protected static final Object[] slots = new Object[10 + 5];
    private static TrackDescriptor[] entries = new TrackDescriptor[10 + 5];
    private static SoundPlayer[] activeSlots = new SoundPlayer[1];
    private static boolean[] enabledFlags = new boolean[] { true, true, true };
    private static boolean paused;
    private static boolean busy;
    private static int[] levelCounts = new int[] { 1, 1, 1 };
    private static int[] columnSizes = new int[] { 1, 1, 1 };
    private static int STATE_SETUP = 1;
    private static String currentText;
    private static byte[] fontBytes;
    private static DataInputStream dataStream;
    private static int cursor;
    private static int count;
    private static byte[][] boardRows;
    private static byte[][] boardCopy;
    private static byte[][] backgroundFrames;
    private static byte[][] cellTiles;
    private static short[][] cellHeights;
    private static byte[][] backupRows;
    private static short[][] backupValues;
    private static byte[][] effectFrames;
    private static byte[][] cardLayouts;
    private static short[][] rangeTableC;
    private static Font[] fonts;
    private static String title;
    private static int fontIndex;
    private static int hintSquare;
    private static long startTime;
    private static long elapsedTime;
    private static long deadline;
    private static long keysPressedNeg;
    private static long frameStart;
    private static long frameEnd;
    private static int menuIndex;
    private static int activeCount;
    private static int focusIndex;
    private static int itemCount;
    private static String gameUrlKey;
    private static int languageIndex;
    private static int columnIndex;
    static int animTick2;
    private static final Stopwatch clock;
    private static int currentScreen;
    private static byte counter;
    private static int cheatCode;
    private static int cursorPos2;
    private static Creature[] players;
    private static int comboCount;
    private static int bestScore;
    private static Creature player;
    private static Creature altPlayer;
    public static byte[] audioData;
    public static boolean debugFlag;
    private static boolean cheatApplied;

    /**
     * Reads one glyph block from fontBytes at pos into data[index] and ranges[index], and returns
     * the position just after it.
     */
    private static final int loadGlyphTable (int index, byte[][] data, short[][] ranges, int pos) {
        // Block format: a short total byte count, a byte range count, then for each range a start
        // short, an end short and end - start + 1 data bytes. A total of zero or less consumes
        // only two bytes and leaves both slots at index null.
        short rangeCount = AppTHQpuqu.readShort2(fontBytes, pos);
        pos += 2;
        if (rangeCount > 0) {
            // Layout: up to eight (start, end, offset) triples in 0..23, then the range count at
            // 24, the first range start at 25 and the last range end at 26. A block with more than
            // eight ranges does not fit.
            short[] table = new short[27];
            ranges[index] = table;
            data[index] = new byte[rangeCount];
            int offset = 0;
            byte count = fontBytes[pos++];
            // Ranges 32..126 and 160..255 copy 95 bytes at offset 0 and 96 bytes at offset 95.
            // This gives {32,126,0,160,255,95,...}, count 2 and span 32..255.
            for (int r = 0; r < count; r++){
                short start = readShort2(fontBytes, pos);
                pos += 2;
                short end = readShort2(fontBytes, pos);
                pos += 2;
                int len = end - start + 1;
                System.arraycopy(fontBytes, pos, data[index], offset, len);
                pos += len;
                table[r * 3] = (short)start;
                table[r * 3 + 1] = (short)end;
                table[r * 3 + 2] = (short)offset;
                offset += len;
            }
            table[24] = (short)count;
            table[25] = table[0];
            table[26] = table[3 * (count - 1) + 1];
        }
        return pos;
    }

    private static void loadFontData() {
        readResource("/fnt");
		// Byte 3 holds the number of glyph sets, and reading continues from byte 4.
		int pos = 3;
        byte glyphSets;
        byte[] bytes = fontBytes;
		pos++;
        cellHeights = new short[glyphSets = bytes[3]][];
        cellTiles = new byte[glyphSets][];
        backupValues = new short[glyphSets][];
        backupRows = new byte[glyphSets][];
        Object placeholder = null;
        for (int i2 = 0; i2 < glyphSets; i2++){
            // Each set begins with two skipped bytes, followed by two blocks in the loadGlyphTable
            // format.
            pos += 2;
            int a1 = loadGlyphTable(i2, cellTiles, cellHeights, pos);
            pos = loadGlyphTable(i2, backupRows, backupValues, a1);
            int aP = AppTHQpuqu.itemCount;
            // For each language there is a count byte, followed by entries of a char and two
            // bytes. Only entries for languageIndex are applied, and they overwrite values in both
            // tables. Each such char must lie inside a range of both tables, because a -1 range
            // index is not checked.
            for (int i3 = 0; i3 < aP; i3++){
                byte[] bs1;
                int i4 = pos;
                byte[] bs2 = bs1 = fontBytes;
                byte b2 = bs1[i4];
                pos++;
                for (int i5 = 0; i5 < b2; i5++){
                    if (i3 == languageIndex) {
                        byte[] bs3 = fontBytes;
                        int i6 = pos;
                        char c1 = (char)((bs3[i6] << 8) | (bs3[i6+1] & 0xFF));
                        pos += 2;
                        byte[] bs4 = fontBytes;
                        int i7 = pos;
                        byte[] bs5 = bs4;
                        byte b3 = bs4[i7];
                        pos++;
                        byte[] bs6 = fontBytes;
                        int i8 = pos;
                        byte[] bs7 = bs6;
                        byte b4 = bs6[i8];
                        pos++;
                        int a2 = findRangeIndex(cellHeights[i2], c1);
                        cellTiles[i2][cellHeights[i2][a2 * 3 + 2] + c1 - cellHeights[i2][a2 * 3]] = b3;
                        int a3 = findRangeIndex(backupValues[i2], c1);
                        backupRows[i2][backupValues[i2][a3 * 3 + 2] + c1 - backupValues[i2][a3 * 3]] = b4;
                        continue;
                    }
                    pos += (b2<<2);
                }
            }
        }
        byte b2;
        // Next comes a count of font records. Each record is a skipped short, a length short and
        // that many record bytes. Byte 0 is the font type, and a type 1 record with byte 10 set
        // has its own glyph block.
        rangeTableC = new short[b2 = fontBytes[pos++]][];
        cardLayouts = new byte[b2][];
        for (int i2 = 0; i2 < b2; i2++){
            pos += 2;
            short c1 = AppTHQpuqu.readShort2(fontBytes, pos);
            pos += 2;
            effectFrames[i2] = new byte[c1];
            System.arraycopy(fontBytes, pos, effectFrames[i2], 0, c1);
            pos += c1;
            if (effectFrames[i2][0] == 1 && effectFrames[i2][10] == 1) {
                pos = loadGlyphTable(i2, cardLayouts, rangeTableC, pos);
                continue;
            }
        }
        // Exactly 11 records are read here. For type 0, byte 1 packs the MIDP face (0x60), style
        // (7) and size (0x18) bits that Font.getFont takes.
        for (int i2 = 0; i2 < 11; i2++){
            if (effectFrames[i2][0] == 0){
                byte b3 = effectFrames[i2][1];
                fonts[i2] = Font.getFont(b3 & 0x60, b3 & 7, b3 & 0x18);
            }
        }
    }

    /**
     * Linear search over the triples. Returns -1 when no range holds c1.
     */
    private static int findRangeIndex (short[] ranges, char c1) {
        for (int i1 = 0; i1 < ranges[24]; i1++){
            if (c1 < ranges[i1 * 3]) continue;
            int i2 = i1 * 3;
            if (c1 > ranges[i2 + 1]) continue;
            return i1;
        }
        return -1;
    }

    /**
     * Returns the per-character byte from the font's glyph set, or -1 when the character is in no
     * range.
     */
    private static final int glyphAdvance (int i1, char c1) {
        byte b1 = effectFrames[i1][11];
        short[] ss;
        int a1;
        if ((a1 = findRangeIndex(ss = cellHeights[b1], c1)) >= 0){
            return cellTiles[b1][ss[a1 * 3 + 2] + c1 - ss[a1 * 3]];
        }
        return -1;
    }

    /**
     * Characters outside the span from the first range start to the last range end have zero
     * width. Inside the span, a gap between ranges still gets the frame width of image bs[7].
     */
    private static final int glyphExtent (int i1, char c1) {
        byte[] bs = effectFrames[i1];
        short[] ss = cellHeights[bs[11]];
        short[] ss1 = rangeTableC[i1];
        if (c1 >= ss[25] && c1 <= ss[26]){
            int a1;
            if (bs[10] != 0 && (a1 = findRangeIndex(ss1, c1)) >= 0){
                return cardLayouts[i1][ss1[a1 * 3 + 2] + c1 - ss1[a1 * 3]] - bs[1] + getFrameWidth(bs[7]);
            }
            return getFrameWidth(bs[7]);
        }
        return 0;
    }

    /**
     * Inside the span this returns bs[1] minus the frame width, so extent plus spacing equals the
     * per-character value from cardLayouts when one exists. Outside the span, bs[2] is used unless
     * it is negative, in which case the frame width is used.
     */
    private static final int glyphSpacing (int i1, char c1) {
        byte[] bs = effectFrames[i1];
        short[] ss = cellHeights[bs[11]];
        if (c1 >= ss[25] && c1 <= ss[26]){
            return bs[1] - getFrameWidth(bs[7]);
        }
        byte b1;
        if ((b1 = bs[2]) < 0){
            return getFrameWidth(bs[7]);
        }
        return bs[2];
    }

    private static final int measureText2 (int i1, Object text, int offset, int length) {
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
            char c1;
            if ((c1 = str != null ? str.charAt(offset + idx) : chars[offset + idx]) == 124) {
                continue;
            }
            if (c1 == 125) {
                idx -= 2;
                continue;
            }
            width += glyphExtent(i1, c1);
            if (idx < length - 1) {
                width += glyphSpacing(i1, c1);
                continue;
            }
        }
        return width;
    }

    /**
     * Frame height of image bs[7] plus bytes 3 and 4 of the record.
     */
    private static final int lineHeight (int i1) {
        byte[] bs;
        return getFrameHeight((bs = effectFrames[i1])[7]) + bs[3] + bs[4];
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
        byte b1;
        if ((b1 = effectFrames[fontIndex][0]) == 1 && getFrameImage(effectFrames[fontIndex][7], 0) != null && getFrameImage(effectFrames[fontIndex][9], 0) != null) {
            short[] ss = cellHeights[effectFrames[fontIndex][11]];
            StringBuffer buffer = new StringBuffer();
            for (int i1 = 0; i1 < ss[24]; i1++){
                for (int i2 = ss[i1 * 3]; i2 <= ss[i1 * 3 + 1]; i2++){
                    int c1;
                    // Both -1 (no range) and a stored value of -2 exclude the character.
                    if ((c1 = glyphAdvance(fontIndex, (char)i2)) == -1 || c1 == -2) continue;
                    buffer.append((char)i2);
                }
            }
            title = buffer.toString();
        } else {
            AppTHQpuqu.buildCharset();
        }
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

    private static boolean isKeyPressed(int i1) {
        if (i1 >= 0) {
            if ((AppTHQpuqu.deadline & 1L << i1) > 0L) {
                return true;
            }
            return false;
        }
        if ((AppTHQpuqu.keysPressedNeg & 1L << -i1) > 0L) {
            return true;
        }
        return false;
    }

    private static boolean isKeyHeld(int i1) {
        // startTime holds held game-action bits, set on press and cleared on release.
        if ((AppTHQpuqu.startTime & 1L << i1) > 0L) {
            return true;
        }
        return false;
    }

    private static void clearKeyState() {
        // Clears only the raw pressed bits; held action bits stay set.
        AppTHQpuqu.deadline = 0L;
        AppTHQpuqu.keysPressedNeg = 0L;
    }

    static final int keyTimestamp(int i1, int i2) {
        // The incoming i2 is replaced by the current clock value. Returns the press time negated
        // when i1 equals that press time and either a release came later or fewer than 800 clock
        // units have passed.
        i2 = clock.getElapsed();
        int n = menuIndex, n2 = AppTHQpuqu.activeCount;
        if (i1 == n && (n < n2 || i2 - n < 800)) {
            return -n;
        }
        return n;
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
            if (((Canvas) AppTHQpuqu.canvas).getGameAction(key) == 8 && AppTHQpuqu.columnIndex != 0) {
                return;
            }
            if (key == -6 && AppTHQpuqu.columnIndex != 0) {
                return;
            }
        } else if (AppTHQpuqu.currentScreen == 79 && (key == -6 || ((Canvas)AppTHQpuqu.canvas).getGameAction(key) == 8)) {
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
            // animTick2.
            AppTHQpuqu.focusIndex = AppTHQpuqu.animTick2;
            if (key == 0) {
                return;
            }
            AppTHQpuqu.menuIndex = clock.getElapsed();
            // Keys 0..63 map to bits of deadline, and keys -1..-63 to bit -key of keysPressedNeg.
            // Codes outside these ranges set no bit. Pressing clears any pending release for the
            // same key.
            if (key >= 0 && key <= 63) {
                AppTHQpuqu.deadline |= 1L << key;
                AppTHQpuqu.frameStart &= ~(1L << key);
            } else if (key < 0 && key >= -63) {
                AppTHQpuqu.keysPressedNeg |= 1L << -key;
                AppTHQpuqu.frameEnd &= ~(1L << -key);
            }
            boolean consumed;
            int pressed = key;
            // While paused every key is consumed, and only -6 resumes.
            if (AppTHQpuqu.isPaused()) {
                if (pressed == -6) {
                    AppTHQpuqu.resume(false);
                }
                consumed = true;
            } else if (pressed == -6) {
                // Each soft key tries a primary action and falls back to a second one when the
                // first is not taken.
                consumed = applyKeyAction(0) ? true : applyKeyAction(5);
            } else if (pressed == -7) {
                consumed = applyKeyAction(1) ? true : applyKeyAction(3);
            } else if (pressed == 0) {
                consumed = applyKeyAction(3);
            } else {
                consumed = false;
            }
            if (consumed) {
                return;
            }
            int action;
            if ((action = keyToAction(key)) != 0) {
                AppTHQpuqu.startTime |= 1L << action;
                AppTHQpuqu.elapsedTime &= ~(1L << action);
            }
            int n = key;
            // Digit keys build up a code, '*' clears it and '#' submits it
            if (key == 42) {
                AppTHQpuqu.hintSquare = 0;
            } else if (n == 35) {
                AppTHQpuqu app = instance;
                int n2 = AppTHQpuqu.hintSquare;
                AppTHQpuqu appRef = app;
                // Codes act only when cheatsEnabled, but the checks for 2168, 1927 and 872 below
                // run either way.
                if (cheatsEnabled) {
                    boolean bl = true;
                    switch (n2) {
                        case 26214: 
                        case 26215: {
                            for (int i6 = 0; i6 < 26; ++i6) {
                                AppTHQpuqu.player.setCondition(i6);
                                if (n2 == 26214) {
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
                                AppTHQpuqu.player.addExperience(i8);
                            }
                            break;
                        }
                        case 34953: {
                            AppTHQpuqu.setSquare(AppTHQpuqu.cheatCode, (byte)16);
                            AppTHQpuqu.setState((byte)31);
                            AppTHQpuqu.computeCombo();
                            break;
                        }
                        case 30340: {
                            AppTHQpuqu.advanceCounter(1);
                            break;
                        }
                        case 4113: {
                            players[1].eatFrom(players[1].satiety / 2, null);
                            AppTHQpuqu.selectScene(1);
                            break;
                        }
                        case 4112: {
                            players[0].eatFrom(players[0].satiety / 2, null);
                            AppTHQpuqu.selectScene(0);
                            break;
                        }
                        case 4114: {
                            players[0].satiety = players[0].maxSatiety;
                            break;
                        }
                        case 8738: {
                            if (AppTHQpuqu.isModeThree()) {
                                for (int i9 = 0; i9 < 4; ++i9) {
                                    players[1].currentStats[i9] = 30;
                                }
                            } else {
                                AppTHQpuqu.isModeTwo();
                                players[0].satiety = 0;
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
                            int i10 = n2 & 0xF;
                            players[0].stats[i10]++;
                            players[0].updateMoves();
                            AppTHQpuqu.addPopup("" + '=' + players[0].stats[i10], 2000, 10, 96, 50 + i10 * 10, false);
                            break;
                        }
                        case 14707: {
                            AppTHQpuqu.comboCount += 200;
                            AppTHQpuqu.player.heal(200, false);
                            AppTHQpuqu.addPopup("XP Now: " + AppTHQpuqu.player.health, 2000, 8, 96, 96, false);
                            break;
                        }
                        case 18067: {
                            AppTHQpuqu.bestScore += 500;
                            AppTHQpuqu.player.spendEnergy(500, false);
                            break;
                        }
                        case 30788: {
                            AppTHQpuqu.computeCombo();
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
                            if (AppTHQpuqu.isHumanTurn()) {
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
                            if (AppTHQpuqu.isHumanTurn()) {
                                if (AppTHQpuqu.isModeThree()) {
                                    for (int i14 = 0; i14 < 4; ++i14) {
                                        players[0].currentStats[i14] = 30;
                                    }
                                } else {
                                    players[1].satiety = 0;
                                }
                            } else if (AppTHQpuqu.isModeTwo()) {
                                AppTHQpuqu.counter = (byte) AppTHQpuqu.getItemSlotSize();
                            }
                            AppTHQpuqu.addPopup("Will win after next move", 2000, 8, 96, 96, false);
                            break;
                        }
                        default: {
                            // The first range edits altPlayer and the second edits player. The two
                            // hex digits of the offset are read as decimal, so offset 0x25 selects
                            // move 25.
                            int i10 = 12544 <= n2 && n2 <= 12612 ? 1 : 0;
                            int n4 = 12800 <= n2 && n2 <= 12868 || i10 != 0 ? 1 : 0;
                            Creature creature = player;
                            if (i10 != 0) {
                                creature = altPlayer;
                            }
                            if (n4 != 0) {
                                int n5 = n2 - (i10 != 0 ? 12544 : 12800);
                                int n6 = (n5 >> 4) * 10 + (n5 & 0xF);
                                Creature selected = creature;
                                int n7 = AppTHQpuqu.getFontWidth(creature.skills);
                                if (n7 >= 6) {
                                    creature.setSkill(creature.pickSkill(0), !creature.hasSkill(creature.pickSkill(0)));
                                }
                                creature.learnMove(n6, !creature.knowsMove(n6));
                                creature.setSkill(n6, !creature.hasSkill(n6));
                                break;
                            }
                            bl = false;
                            break;
                        }
                    }
                    // cheatApplied stays true once any code has matched. Only an unmatched default
                    // leaves bl false.
                    AppTHQpuqu.cheatApplied = AppTHQpuqu.cheatApplied || bl;
                }
                if (AppTHQpuqu.hintSquare == 2168) {
                    if (AppTHQpuqu.dataBuffer == null) {
                        // Toggles a 2048-byte buffer on and off and stamps the time of the toggle.
                        AppTHQpuqu.dataBuffer = new byte[2048];
                    } else {
                        AppTHQpuqu.dataBuffer = null;
                    }
                    AppTHQpuqu.counter2 = clock.getElapsed();
                }
                if (AppTHQpuqu.hintSquare == 1927 && AppTHQpuqu.gameUrlKey != null) {
                    AppTHQpuqu.buildStatusText();
                }
                if (AppTHQpuqu.hintSquare == 872) {
                    AppTHQpuqu.buildCharset();
                }
                AppTHQpuqu.hintSquare = -1;
            } else if (n >= 48 && n <= 57) {
                // Each digit fills four bits, so typing 1, 2, 3 after '*' gives 0x123 = 291, and
                // only the last eight digits are kept. After '#' the code is -1, and shifting
                // keeps its top bits set, so no code matches again until '*' resets it to 0.
                AppTHQpuqu.hintSquare = (AppTHQpuqu.hintSquare <<= 4) | n - 48;
            }
            // A pending handler that takes the key stops the rest of dispatch.
            if (AppTHQpuqu.handlePending()) {
                return;
            }
            if (action != 0) {
                int code = action;
                if (action == 8 && AppTHQpuqu.releaseSlot(5) ? true : code == -8 && AppTHQpuqu.releaseSlot(4) ? true : AppTHQpuqu.dispatchEvent(-code)) {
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
            AppTHQpuqu.activeCount = clock.getElapsed();
            // A release that arrives before animTick2 has moved past the tick stored at press time
            // does not clear the pressed bit. It is only recorded in the release masks, so a tap
            // shorter than one tick is still seen as pressed.
            if (AppTHQpuqu.animTick2 > AppTHQpuqu.focusIndex) {
                if (key >= 0 && key <= 63) {
                    AppTHQpuqu.deadline &= ~(1L << key);
                } else if (key < 0 && key >= -63) {
                    AppTHQpuqu.keysPressedNeg &= ~(1L << -key);
                }
            } else if (key >= 0 && key <= 63) {
                AppTHQpuqu.frameStart |= 1L << key;
            } else if (key < 0 && key >= -63) {
                AppTHQpuqu.frameEnd |= 1L << -key;
            }
            int action;
            // Held action bits follow the same deferral as the raw key bits.
            if ((action = keyToAction(key)) != 0) {
                if (AppTHQpuqu.animTick2 > AppTHQpuqu.focusIndex) {
                    AppTHQpuqu.startTime &= ~(1L << action);
                } else {
                    AppTHQpuqu.elapsedTime |= 1L << action;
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
            AppTHQpuqu.startTime = 0L;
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
        return ((Canvas)AppTHQpuqu.canvas).getGameAction(key);
    }
}
