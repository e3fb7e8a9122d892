/**
 * A score record as the options screens read it: the categories and ranks it offers as bit
 * masks, and the first and second bonus each of its entries adds to a score.
 */
final class ScoreTable {
    int firstIndex;
    int secondIndex;
    int categoryMask;
    int rankMask;
    private final int[] firstBonuses;
    private final int[] secondBonuses;

    ScoreTable(int[] firstBonuses, int[] secondBonuses) {
        this.firstBonuses = firstBonuses;
        this.secondBonuses = secondBonuses;
    }

    int firstBonus(int index) {
        return firstBonuses[index];
    }

    int secondBonus(int index) {
        return secondBonuses[index];
    }

    // Choice n of a mask is its n-th set bit, counted from bit 0: mask 0b1010 maps 0 to 1, 1 to 3.
    int categoryAt(int index) {
        return nthSetBit(categoryMask, index);
    }

    int rankAt(int index) {
        return nthSetBit(rankMask, index);
    }

    private static int nthSetBit(int mask, int index) {
        for (int bit = 0; bit < 32; bit++) {
            if ((mask >> bit & 1) != 0 && index-- == 0) {
                return bit;
            }
        }
        return -1;
    }
}
