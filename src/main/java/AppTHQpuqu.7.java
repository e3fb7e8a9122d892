import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet whose single run() serves several worker threads, each taking its role from the slot
 * that holds it in threads. Game ticks, lifecycle callbacks and the last step of loading all hold
 * lock, so they never overlap.
 */
public class AppTHQpuqu extends MIDlet implements Runnable {

        // slot 1: watchdog that fires when the loop stalls for more than 3 seconds
        private static final int THREAD_WATCHDOG = 1;
        // slot 2: loading
        private static final int THREAD_LOADER = 2;
        // slot 3: game loop
        private static final int THREAD_GAME = 3;

        private static GameCanvas canvas;
        private static Display display;
        private static AppTHQpuqu instance;
        private static Object lock = new Object();
        private static String statusText;
        private static Image logoImage;
        protected static int barY;
        private static int progressY;
        // queued commands: kind in the top 4 bits, argument in bits 22-27 (63 = none)
        private static final int[] colorTable = new int[16];
        /**
         * Number of live entries at the front of colorTable. After each tick every entry past it
         * is 0.
         */
        private static int commandCount;
        protected static final Object[] resourceCache = new Object[15];
        private static ResourceManager[] resources = new ResourceManager[15];
        private static SoundPlayer[] players = new SoundPlayer[1];
        private static int[] slotModes = {1, 1, 1};
        // per-frame flags, cleared at the end of every tick
        private static boolean[] clickFlags = new boolean[3];
        // requested track index per slot (-1 = none)
        private static int[] requestedTrack = {-1, -1, -1};
        private static int selectedOption = 2;
        private static int maxTracks = 3;
        private static String[] texts = new String[614];
        private static int[] values = new int[91];
        private static int[] offsets;
        private static byte[] data;
        private static int dataPos;
        // tables parsed from "/db"
        private static int[][] grid;
        // number of columns of each table in grid
        private static int[] columnHeights;

        /**
         * Tick count for the serviceRepaints cadence. Even after it overflows, % 10 still hits 0
         * every 10 ticks.
         */
        private int flag;

        // maximum number of worker threads
        private static final int MAX_THREADS = 4;
        private static Thread[] threads;
        private static Image[] frames;
        // time of the last watchdog check
        private static long bufferTick;
        // game tick counter
        static int animTick2;
        private static volatile int initReason;
        private static byte[][] cacheData;
        private static final Stopwatch clock;
        private static int currentScreen;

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
                                        // bufferTick starts at 0, so the first pass never fires.
                                        // Checks run about every 200 ms, so a gap over 3000 ms
                                        // means this thread itself was not scheduled for that
                                        // long, and the game is paused.
                                        if (bufferTick != 0 && curTime - bufferTick > 3000) {
                                                pauseSynchronized ();
                                                bufferTick = 0;
                                        }
                                        bufferTick = curTime;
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

                                TextPager txtRes = createFlaggedTextFlags ();
                                registerLayer (txtRes, 0, 12103703181656234L, 10, 8, 11);

                                txtRes = createFlaggedTextFlags ();
                                registerLayer (txtRes, 1, 12103703181656234L, 10, 8, 11);

                                txtRes = createFlaggedTextFlags ();
                                registerLayer (txtRes, 2, 12666481335992404L, 0, 0, 11);

                                txtRes = createFlaggedTextFlags ();
                                registerLayer (txtRes, 3, 12103703181656234L, 0, 0, 11);

                                loadAudioTable ();
                                loadStringOffsets ();
                                // The remaining amount, 12000 minus the progress, is used directly
                                // as the sleep time in ms. For example, progress 9000 sleeps 3000
                                // ms and then rechecks. The loop ends once fewer than 100 remain.
                                int i = 12000 - getFrameProgress ();
                                while (i >= 100) {
                                        try {
                                                Thread.sleep (i);
                                        } catch (Exception e) {
                                        }
                                        i = 12000 - getFrameProgress ();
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
                                        int frameStart = (int)Stopwatch.currentTime();
                                        synchronized (lock) {
                                                animTick2++;
                                                Stopwatch.markTick();
                                                if (commandCount != 0) {
                                                        int i;
                                                        // ---- pass 1: drop commands superseded by later ones ----
                                                        for (i = commandCount - 1; i >= 0; i--) {
                                                                int v = colorTable [i];
                                                                int j = (v & 0xFC00000) >> 22;
                                                                // A field of 63 becomes -1, the same value kinds 5,
                                                                // 6 and 7 pass explicitly below.
                                                                if (j == 0x3F) {
                                                                        j = -1;
                                                                }
                                                                // The signed shift keeps bit 31, so kinds 8-15 come
                                                                // out negative and fall to default, the same as kind
                                                                // 0.
                                                                switch ((colorTable [i] & 0xF0000000) >> 28) {
                                                                case 1:
                                                                        removeCommands (i, 1, j);
                                                                        break;
                                                                case 2:
                                                                        removeCommands (i, 2, j);
                                                                        break;
                                                                case 3:
                                                                        removeCommands (i, 3, j);
                                                                        break;
                                                                case 4:
                                                                        removeCommands (i, 1, j);
                                                                        removeCommands (i, 4, j);
                                                                        break;
                                                                case 5:
                                                                        removeCommands (i, 2, -1);
                                                                        removeCommands (i, 5, j);
                                                                        break;
                                                                case 6:
                                                                        removeCommands (i, 3, -1);
                                                                        removeCommands (i, 6, j);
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
                                                                switch ((colorTable [k] & 0xF0000000) >> 28) {
                                                                case 1:
                                                                {
                                                                        int v = colorTable [k];
                                                                        tryAssignUnit (v);
                                                                        colorTable [k] = 0;
                                                                        break;
                                                                }
                                                                // Kinds 2 and 3 stay queued while tryAssignUnit
                                                                // returns false and are retried on the next tick.
                                                                // Kind 1 is dropped after a single attempt, and
                                                                // kinds 4-6 after one release.
                                                                case 2:
                                                                        if (tryAssignUnit (colorTable [k])) {
                                                                                colorTable [k] = 0;
                                                                        }
                                                                        break;
                                                                case 3:
                                                                        if (tryAssignUnit (colorTable [k])) {
                                                                                colorTable [k] = 0;
                                                                        }
                                                                        break;
                                                                case 4:
                                                                        releaseUnit (colorTable [k]);
                                                                        colorTable [k] = 0;
                                                                        break;
                                                                case 5:
                                                                        releaseUnit (colorTable [k]);
                                                                        colorTable [k] = 0;
                                                                        break;
                                                                case 6:
                                                                        releaseUnit (colorTable [k]);
                                                                        colorTable [k] = 0;
                                                                        break;
                                                                case 7: // stop playback and clear the track requests
                                                                        int z1 = 0;
                                                                        while (z1 < 1) {
                                                                                if (players[0] != null && players[0].isPlaying ()) {
                                                                                        players[0].stop ();
                                                                                }
                                                                                z1++;
                                                                        }
                                                                        // Only slots 1 and 2 are cleared; requestedTrack[0]
                                                                        // keeps its value.
                                                                        requestedTrack [1] = -1;
                                                                        requestedTrack [2] = -1;
                                                                        colorTable [k] = 0;
                                                                        break;
                                                                case 0:
                                                                default:
                                                                        break;
                                                                }
                                                        }
                                                        // ---- pass 3: compact the queue, removing zeroed entries ----
                                                        int oldCount = commandCount;
                                                        commandCount = 0;
                                                        int z1 = 0;
                                                        while (z1 < oldCount) {
                                                                if (colorTable [z1] == 0) {
                                                                        // shift entries down to fill the gap
                                                                        int z2 = z1 + 1;
                                                                        while (z2 < oldCount) {
                                                                                colorTable [z2 - 1] = colorTable [z2];
                                                                                z2++;
                                                                        }
                                                                        colorTable [oldCount - 1] = 0;
                                                                        oldCount--;
                                                                        // Stepping back re-checks the index that just
                                                                        // received the shifted entry, so runs of zeros are
                                                                        // all removed.
                                                                        z1--;
                                                                } else {
                                                                        commandCount++;
                                                                }
                                                                z1++;
                                                        }
                                                }
                                                // poll the sound player once per tick
                                                for (int i = 0; i < 1; i++) {
                                                        SoundPlayer lc = players [0];
                                                        if (lc != null) {
                                                                lc.isPlaying ();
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
                                        if (flag++ % 10 == 0) {
                                                ((Canvas)canvas).serviceRepaints();
                                        }
                                        // cap at 20 ticks per second (50 ms per tick)
                                        do {
                                                Thread.yield();
                                        } while ((int)Stopwatch.currentTime() - frameStart < 50);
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
        private static boolean isStopped(int i1) {
                synchronized (threads) {
                        return threads [i1] != Thread.currentThread ();
                }
        }

        private static void clearThread(int i1) {
                synchronized (threads) {
                        threads [i1] = null;
                }
        }

        /**
         * New workers run at minimum priority. If the slot already held a thread, that thread
         * leaves its loop at its next isStopped check.
         */
        private static void startThread(int i1) {
                Thread thr = new Thread (instance);
                thr.setPriority (Thread.MIN_PRIORITY);
                synchronized (threads) {
                        // The slot is filled before start() so that run() in the new thread finds
                        // itself. Starting first could let it return as unknown.
                        threads [i1] = thr;
                }
                thr.start ();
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
                        // initReason becomes 2 on the first call, so the later startApp calls that
                        // MIDP makes when resuming from pause skip all setup.
                        if(initReason != 0){
                                return;
                        }
                        initReason = 2;
                        initDisplay(this);
                        readResource("/db");
                        byte[] f = data;
                        int i2 = 3;
                        // The first 3 bytes of /db are skipped. Byte 3 is the table count, read as
                        // a signed byte, so a value above 127 gives a negative array size.
                        int i1 = f[i2++];
                        grid = new int[i1][];
                        columnHeights = new int[i1];
                        for (int j1 = 0; j1 < i1; j1++) {
                                // Each table starts with its column count, then one width byte per
                                // column, then the row count, then the packed values.
                                int k2 = data[i2++];
                                // byte width of each column
                                byte[] k1 = new byte[k2];
                                for (int l1 = 0; l1 < k2; l1++) {
                                        k1 [l1] = data[i2++];
                                }

                                // Java evaluates operands left to right, so the first byte read is
                                // the high byte of this unsigned 16-bit row count; bytes 0x01 0x2C
                                // give 300 rows.
                                int j2 = (data[i2++] & 0xff) << 8 | data[i2++] & 0xff;
                                // Values are stored row-major: row r, column c of table t sits at
                                // grid[t][r * columns + c].
                                int arr1[] = new int[j2 * k2];
                                int k3 = 0;
                                for (int l3 = 0; l3 < j2; l3++) {
                                        for (int i3 = 0; i3 < k2; i3++) {
                                                int k = 0;
                                                // big-endian value, first byte signed
                                                for (int l2 = 0; l2 < k1 [i3]; l2++) {
                                                        // Only the first byte is sign-extended, so a 2-byte
                                                        // field FF 38 reads as -200 and a 1-byte field 80 as
                                                        // -128. A width of 0 yields 0, and for widths over 4
                                                        // only the last 4 bytes read survive.
                                                        k = k << 8 | (l2 <= 0 ? data[i2++] : data[i2++] & 0xff);
                                                }

                                                arr1 [k3++] = k;
                                        }

                                }

                                grid[j1] = arr1;
                                columnHeights[j1] = k2;
                        }

                        resume (true);
                        display.setCurrent (canvas);
                        // Images /splash1.png to /splash4.png go into frames[0] to frames[3].
                        frames = new Image[4];
                        for (int i = 0; i < 4; i++) {
                                frames [i] = loadImage ((new StringBuffer ()).append ("/splash").append (i + 1).append (".png").toString ());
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
}
