/**
 * Table of eleven sprite ids, in which id 48 appears twice.
 */
final class SceneryTable {
    public static final byte[] spriteIds = new byte[]{40, 41, 42, 43, 44, 45, 46, 47, 48, 48, 32};
}
