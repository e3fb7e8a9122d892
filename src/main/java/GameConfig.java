/**
 * Startup constants: a start position converted with intToFixed, nine cloud heights and three
 * cloud speeds.
 */
final class GameConfig {
    static final int startX;
    static final int startY;
    static final int[] cloudHeights;
    static final short[] cloudSpeeds;

    static {
        startX = AppTHQpuqu.intToFixed(105);
        startY = AppTHQpuqu.intToFixed(80);
        cloudHeights = new int[]{210, 220, 230, 205, 220, 245, 215, 225, 240};
        cloudSpeeds = new short[]{2000, 1096, 3000};
    }
}
