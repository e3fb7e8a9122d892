final class GameConfig {
    static final int displayWidth;
    static final int displayHeight;
    static final int[] colorTable;
    static final short[] delays;

    static {
        // Stored through intToFixed rather than as plain integers.
        displayWidth = AppTHQpuqu.intToFixed(105);
        displayHeight = AppTHQpuqu.intToFixed(80);
        colorTable = new int[]{210, 220, 230, 205, 220, 245, 215, 225, 240};
        delays = new short[]{2000, 1096, 3000};
    }
}
