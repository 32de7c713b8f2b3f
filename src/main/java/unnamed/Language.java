package unnamed;

public final class Language {
    // height of a line of Chinese text and the baseline below a line's middle
    public static final int CJK_HEIGHT = 16;
    public static final int CJK_BASELINE_OFFSET = 6;
}
