import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQpuqu extends MIDlet implements Runnable {
    private static byte[] resourceData;
    private static AppTHQpuqu instance;
    private static Image cachedImage;
    protected static int appState;
    protected static final Object[] resources = new Object[15];
    private static TrackDescriptor[] entries = new TrackDescriptor[15];
    private static boolean paused;
    private static boolean started;
    private static int[] levelCounts = new int[]{1, 1, 1};
    private static boolean[] dirty = new boolean[3];
    private static int[] selectedSlots = new int[]{-1, -1, -1};
    private static int STATE_SETUP = 1;
    private static int STATE_ACTIVE = 2;
    private static int STATE_OVER = 3;
    /**
     * The size must match the 614 entries cleared in changeLanguage.
     */
    private static String[] strings = new String[614];
    private static byte[] recordBuffer;
    private static boolean loaded;
    private static int[][] grid;
    private static int[] columnHeights;
    private static int itemCount;
    private static String gameUrlKey;
    private static int languageIndex;
    private static String message;
    private static final TextPager[] layers;
    private static short[] shortBuffer;
    private static int currentScreen;
    private static TextPager menu;
    private static boolean infoVisible;
    private static boolean buyPromptVisible;
    private static byte counter;
    private static byte maxTimer;
    private static int pendingMask;
    private static boolean hintShown;
    private static byte[] board;
    private static int keyCheck;
    static byte flagTwo;
    private static byte mode;
    private static byte[] ammoCounts;
    private static int comboCount;
    private static int bestScore;
    private static long eventMask;
    private static byte[] commandBytes;
    private static byte historyCount;
    private static boolean active;
    private static byte mode2;
    private static int keyCode;
    private static byte dropCounter;
    private static byte health;
    private static byte energy;
    private static byte axisX;
    private static byte activeSlot;
    private static byte[] choiceTable;
    private static byte[] slotB;
    private static byte[] slotC;
    private static byte[] prevStateBytes;
    private static byte[] flagBytes;
    private static byte[][] slotFrames;
    private static byte[] slotMode;
    private static int[] slotX;
    private static int[][] slotPos;
    private static int finalValue;
    private static byte defaultCode;
    private static Creature player;
    private static Creature alternateState;
    private static Creature altPlayer;
    private static long bitmaskA;
    private static long bonusStamp;
    private static byte bonusLevel;
    private static byte[][] grid2;
    private static boolean blockedFlag;
    private static boolean locked;
    private static byte previousOwner;
    private static byte[] extraBuf;
    private static int elapsedTime2;
    public static byte[] audioData;
    private static int boardX;
    private static int boardY;
    private static int gainC;
    private static int gainD;
    private static byte flagA;
    private static byte flagB;
    private static long globalTime;
    private static long stampB;
    private static long moveCode;
    private static boolean highlight;
    private static byte[] sequence;
    private static byte checksum;
    public static boolean debugFlag;
    private static boolean cheatApplied;
    private static boolean exitPending;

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
                AppTHQpuqu.applyProperty(key);
                return;
            }
            // Only record 1 is used, and saveRecord keeps the state there. A record larger than
            // recordBuffer throws, and the catch then falls back to applyProperty.
            store.getRecord(1, recordBuffer, 0);
            int position = 0;
            byte[] data = recordBuffer;
            // Each key has its own byte layout. Every read here must match saveRecord field for
            // field and in the same order, with ints taking 4 bytes and longs 8.
            if (key.equals("puqula")) {
                languageIndex = data[position++];
            } else if (key.equals("puqugd")) {
                // One stored byte sets all three channels; saveRecord writes levelCounts[1] into
                // it.
                byte musicVolume = data[position++];
                byte effectVolume = musicVolume;
                byte speechVolume = musicVolume;
                AppTHQpuqu.setChannelVolume(musicVolume, 1);
                AppTHQpuqu.setChannelVolume(effectVolume, 2);
                AppTHQpuqu.setChannelVolume(speechVolume, 0);
                cheatApplied = data[position++] != 0;
                infoVisible = false;
            } else if (key.equals("puqugf")) {
                buyPromptVisible = data[position++] == 1;
                blockedFlag = !buyPromptVisible;
                if (buyPromptVisible) {
                    // deserialize returns the position after the bytes it consumed, like the read
                    // helpers below.
                    position = (player = new Creature()).deserialize(data, position);
                    position = (alternateState = new Creature()).deserialize(data, position);
                    // altPlayer refers to the same object as alternateState.
                    altPlayer = alternateState;
                    boardX = AppTHQpuqu.readInt(data, position);
                    position += 4;
                    boardY = AppTHQpuqu.readInt(data, position);
                    position += 4;
                    gainC = AppTHQpuqu.readInt(data, position);
                    position += 4;
                    gainD = AppTHQpuqu.readInt(data, position);
                    position += 4;
                    flagA = data[position++];
                    flagB = data[position++];
                    globalTime = AppTHQpuqu.readLong(data, position);
                    position += 8;
                    stampB = AppTHQpuqu.readLong(data, position);
                    position += 8;
                    moveCode = AppTHQpuqu.readLong(data, position);
                    position += 8;
                    highlight = data[position++] == 1;
                    // sequence, choiceTable, slotB, slotC, prevStateBytes, flagBytes, slotFrames,
                    // slotMode, slotX, slotPos, commandBytes, board and ammoCounts are not created
                    // here and must already be allocated and large enough. Otherwise the catch
                    // calls applyProperty after some fields have already been overwritten.
                    for (int i = 0; i < 8; ++i) {
                        sequence[i] = data[position++];
                    }
                    checksum = data[position++];
                    bitmaskA = AppTHQpuqu.readLong(data, position);
                    position += 8;
                    bonusStamp = AppTHQpuqu.readLong(data, position);
                    position += 8;
                    bonusLevel = data[position++];
                    if (grid2 == null) {
                        grid2 = new byte[4][3];
                    }
                    for (int i = 0; i < 4; ++i) {
                        for (int cols = 0; cols < 3; ++cols) {
                            grid2[i][cols] = data[position++];
                        }
                    }
                    locked = data[position++] == 1;
                    previousOwner = data[position++];
                    axisX = data[position++];
                    activeSlot = data[position++];
                    for (int i = 0; i < 3; ++i) {
                        choiceTable[i] = data[position++];
                        slotB[i] = data[position++];
                        slotC[i] = data[position++];
                        prevStateBytes[i] = data[position++];
                        flagBytes[i] = data[position++];
                        for (int col = 0; col < 4; ++col) {
                            slotFrames[i][col] = data[position++];
                        }
                        slotMode[i] = data[position++];
                        slotX[i] = AppTHQpuqu.readInt(data, position);
                        position += 4;
                        slotPos[i][0] = AppTHQpuqu.readInt(data, position);
                        position += 4;
                        slotPos[i][1] = AppTHQpuqu.readInt(data, position);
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
                    // writes 1 only when exitPending is set.
                    hintShown = data[position++] == 1;
                    if (hintShown) {
                        for (int i = 0; i < 64; ++i) {
                            board[i] = data[position++];
                        }
                        keyCheck = AppTHQpuqu.readInt(data, position);
                        position += 4;
                        flagTwo = data[position++];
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
                // Read after both branches, since saveRecord writes elapsedTime2 for this key
                // whether or not the game block was stored.
                elapsedTime2 = AppTHQpuqu.readInt(data, position);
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
            byte[] data = recordBuffer;
            if (key.equals("puqula")) {
                data[position++] = (byte)languageIndex;
            } else if (key.equals("puqugd")) {
                // This byte is read back as the volume of all three channels.
                data[position++] = (byte)levelCounts[1];
                data[position++] = (byte)(cheatApplied ? 1 : 0);
                infoVisible = false;
            } else if (key.equals("puqugf")) {
                data[position++] = (byte)(buyPromptVisible ? 1 : 0);
                if (buyPromptVisible) {
                    position = player.serialize(data, position);
                    // An empty Creature is written when none exists, so the record always holds
                    // both blocks that loadRecord expects.
                    position = (alternateState == null ? (alternateState = new Creature()) : alternateState).serialize(data, position);
                    altPlayer = alternateState;
                    position = AppTHQpuqu.writeInt(data, position, boardX);
                    position = AppTHQpuqu.writeInt(data, position, boardY);
                    position = AppTHQpuqu.writeInt(data, position, gainC);
                    position = AppTHQpuqu.writeInt(data, position, gainD);
                    data[position++] = flagA;
                    data[position++] = flagB;
                    position = AppTHQpuqu.writeLong(data, position, globalTime);
                    position = AppTHQpuqu.writeLong(data, position, stampB);
                    position = AppTHQpuqu.writeLong(data, position, moveCode);
                    data[position++] = (byte)(highlight ? 1 : 0);
                    for (int i = 0; i < 8; ++i) {
                        data[position++] = sequence[i];
                    }
                    data[position++] = checksum;
                    position = AppTHQpuqu.writeLong(data, position, bitmaskA);
                    position = AppTHQpuqu.writeLong(data, position, bonusStamp);
                    data[position++] = bonusLevel;
                    for (int i = 0; i < 4; ++i) {
                        for (int cols = 0; cols < 3; ++cols) {
                            data[position++] = grid2[i][cols];
                        }
                    }
                    data[position++] = (byte)(locked ? 1 : 0);
                    data[position++] = previousOwner;
                    data[position++] = axisX;
                    data[position++] = activeSlot;
                    for (int i = 0; i < 3; ++i) {
                        data[position++] = choiceTable[i];
                        data[position++] = slotB[i];
                        data[position++] = slotC[i];
                        data[position++] = prevStateBytes[i];
                        data[position++] = flagBytes[i];
                        for (int col = 0; col < 4; ++col) {
                            data[position++] = slotFrames[i][col];
                        }
                        data[position++] = slotMode[i];
                        position = AppTHQpuqu.writeInt(data, position, slotX[i]);
                        position = AppTHQpuqu.writeInt(data, position, slotPos[i][0]);
                        position = AppTHQpuqu.writeInt(data, position, slotPos[i][1]);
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
                    if (exitPending) {
                        data[position++] = 1;
                        for (int i = 0; i < 64; ++i) {
                            data[position++] = board[i];
                        }
                        position = AppTHQpuqu.writeInt(data, position, keyCheck);
                        data[position++] = flagTwo;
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
                position = AppTHQpuqu.writeInt(data, position, elapsedTime2);
            }
            RecordStore store = RecordStore.openRecordStore(key, true);
            // In a store that never held records, the added record gets ID 1, which loadRecord
            // reads. Later saves overwrite record 1. Only the bytes up to position are stored.
            if (store.getNumRecords() == 0) {
                store.addRecord(recordBuffer, 0, position);
            } else {
                store.setRecord(1, recordBuffer, 0, position);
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
     * Each grid[group] is a flat row-major table whose row width is columnHeights[group]. Example:
     * width 3, row 2, col 1 reads index 7.
     */
    final static int tableLookup(int group, int row, int col) {
        return grid[group][columnHeights[group] * row + col];
    }
    
    // Fixed-point helpers with 12 fractional bits.
    final static int fixedToInt(int fixed) {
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
        return (int)(((long)a << 12) / (long)b);
    }

    private static int fixedSqrt(int fixed) {
        // Bit-by-bit integer square root of fixed << 12, which leaves the root in the same fixed
        // format. Example: 16384 (4.0) gives 8192 (2.0). A negative input returns 0.
        long l = ((long)fixed) << 12;
        long p = 0;
        // This is the highest power of four needed, since fixed << 12 stays below 2^43.
        long q = 1L << 42;
        while (q != 0) {
            long pRoot = p + q;
            p >>= 1;
            if (pRoot <= l) {
                l -= pRoot;
                p += q;
            }
            q >>= 2;
        }
        return (int)p;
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
        boolean reload = gameUrlKey == null;
        AppTHQpuqu.setLanguageIndex(index);
        AppTHQpuqu.saveRecord("puqula");
        if (!reload) {
            AppTHQpuqu.loadFontData();
            AppTHQpuqu.loadStringOffsets();
            int i = 0;
            // Clears all 614 cached strings so none from the previous language remain; the bound
            // must match the size of strings.
            while (i < 614) {
                strings[i] = null;
                ++i;
            }
            System.gc();
        }
    }

    private static String languageNames(int language) {
        int i = AppTHQpuqu.findListIndex("en,de,es,fr,it", AppTHQpuqu.splitCsvField(message, language, ','));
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
        int i = 0;
        int l = -1;
        do {
            // A comma at index 0 is not counted; continue jumps to the loop test. Otherwise the
            // result is the number of commas plus one, so "en,de,es" gives 3 and an empty list
            // gives 1.
            if ((l = list.indexOf(",", l + 1)) == 0) continue;
            ++i;
        } while (l != -1);
        return i;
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
        gameUrlKey = AppTHQpuqu.splitCsvField(message, languageIndex, ',');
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

    // Blends two RGB colours; b is the weight of c2 out of 256.
    private static int blendColor(int c, int c2, int b) {
        // Red and blue are blended together under one mask and green separately, and the result
        // has no alpha. b ranges from 0 to 256, where 256 gives c2. Example: black and white at b
        // = 128 give 0x7F7F7F.
        return (c & 0xFF00FF) + (((c2 & 0xFF00FF) - (c & 0xFF00FF)) * b >> 8) & 0xFF00FF
                | (c & 65280) + (((c2 & 65280) - (c & 65280)) * b >> 8) & 65280;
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
        TextPager l;
        // getLayer must return a layer for the current screen, otherwise l is null.
        menu = l = AppTHQpuqu.getLayer();
        // Bits 16 to 23 select the text: 0 builds it with buildText, and any other value n uses
        // string n + 122.
        int textId = tableLookup(0, currentScreen, 2) >> 16 & 0xFF;
        l.setText(textId == 0 ? instance.buildText() : AppTHQpuqu.getString(textId + 122));
    }

    private static void registerLayer(TextPager l, int index, long alignment, int rgb, int width, int height) {
        l.setup(alignment, rgb, width, 11);
        layers[index] = l;
    }

    private static void drawText(Graphics screen, int x, int y, int width, int height, String str, int align, int anchor, int color) {
        boolean hasUnderscore = AppTHQpuqu.containsUnderscore(str);
        int textHeight = AppTHQpuqu.layoutText(width, height, str, align, anchor);
        int start = 0;
        int off = -1;
        short lineLength;
        int line = 0;
        // shortBuffer holds the line lengths just computed by layoutText; a negative entry ends
        // the list.
        while (line < 20 && (lineLength = shortBuffer[line]) >= 0) {
            // The value from getFontWidth serves as the line height.
            int lineHeight = AppTHQpuqu.getFontWidth(off = AppTHQpuqu.lineBreakAt(off, str, start, align, anchor));
            if (line == 0) {
                // Flag 2 centres the block vertically within height. Flag 0x20 aligns the block's
                // last line to height, measured from 0 rather than from y. Example: with height
                // 100, text height 40 and line height 10, the first line is drawn at y + 35 when
                // centred and at 70 when bottom-aligned.
                if ((color & 2) != 0) {
                    y = y + (height >> 1) - (textHeight >> 1) + (lineHeight >> 1);
                } else if ((color & 0x20) != 0) {
                    y = height - textHeight + lineHeight;
                }
            }
            AppTHQpuqu.drawWrappedText(screen, off, str, start, lineLength, -1, x, y, color, hasUnderscore, width);
            y += lineHeight;
            start += lineLength;
            ++line;
        }
    }

    // Splits the text into at most 20 lines, storing each line's length; returns the total height, or maxHeight + 1 when it does not fit.
    private static int layoutText(int maxWidth, int maxHeight, String str, int align, int anchor) {
        int usedHeight = 0;
        int start = 0;
        int line = 0;
        int off = -1;
        int length = str.length();
        // Stops after 20 lines, at the end of the text, or once the used height reaches maxHeight;
        // the last line may overrun maxHeight.
        while (line < 20 && start < length && usedHeight < maxHeight) {
            int lineHeight = AppTHQpuqu.getFontWidth(off = AppTHQpuqu.lineBreakAt(off, str, start, align, anchor));
            shortBuffer[line] = (short)AppTHQpuqu.measureLine(off, maxWidth, str, start);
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

    
}
