final class LevelTable {
    public static final byte[] conditionBounds;
    public static final byte[] levelLimits;

    static {
        // Inclusive low/high condition pairs 0-9, 10-17 and 18-25. levelLimits holds each range's
        // top level.
        conditionBounds = new byte[]{0, 9, 10, 17, 18, 25};
        levelLimits = new byte[]{9, 16, 20};
    }
}
