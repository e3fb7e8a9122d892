final class LevelTable {
    public static final byte[] rangeBounds;
    public static final byte[] rangeLimits;

    static {
        // Inclusive low/high condition pairs 0-9, 10-17 and 18-25. rangeLimits holds each range's
        // top level.
        rangeBounds = new byte[]{0, 9, 10, 17, 18, 25};
        rangeLimits = new byte[]{9, 16, 20};
    }
}
