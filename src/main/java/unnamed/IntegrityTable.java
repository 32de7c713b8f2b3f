package unnamed;

/**
 * Entries 0 to 7 are zero; only 8 to 13 hold checked values.
 */
public final class IntegrityTable {
    // [8..13] are the values that Player2's guard0..guard5 are checked against
    public static final int[] values = {
        0, 0, 0, 0, 0, 0, 0, 0,
        15698, 21527, 39456, 58907, 37549, 52923
    };
}
