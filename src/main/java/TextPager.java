import javax.microedition.lcdui.Graphics;

/**
 * Most layout state is static, so every instance shares one text and one scroll position. Only the
 * box geometry belongs to each instance.
 */
final class TextPager {
    private int layoutMode;
    private int columnStart;
    private int columnEnd;
    private int wrapWidth;
    private int wrapHeight;
    private int alignment;
    long textHandle;
    private boolean pendingBreak = false;
    boolean fastScroll = false;
    private static String text;
    private static int textLength;
    static int lineIndex;
    private static int visibleCount;
    private static int totalWidth;
    /**
     * Caches up to 128 line lengths in characters, where -1 means not yet measured.
     */
    private static short[] lineWidths;
    private static int lastTime;
    private static int lineStartIndex;
    private static int startPos;
    private static int endPos;
    private static int scratchPos;
    private static boolean active;
    private static boolean isWide;

    TextPager(int mode) {
        this.layoutMode = mode;
    }

    public final void draw(Graphics g, int x, int y) {
        AppTHQpuqu.drawPackedAt(this.textHandle, x, y);
        AppTHQpuqu.drawLines(g, 0, lineStartIndex + 1, text, totalWidth, lineWidths, -1, lineIndex, visibleCount, this.wrapHeight, this.wrapWidth, 20, isWide);
        AppTHQpuqu.restoreClip();
    }

    public final void pageDown() {
        lineIndex += visibleCount;
        this.layoutLines();
        lastTime = AppTHQpuqu.currentTime();
        AppTHQpuqu.requestRedraw(true);
    }

    public final void pageUp() {
        this.unlayoutLine();
        this.layoutLines();
        lastTime = AppTHQpuqu.currentTime();
        AppTHQpuqu.requestRedraw(true);
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean hasMore() {
        return lineIndex > 0 || lineStartIndex < -1;
    }

    public final int getOffset() {
        // -128 marks an inactive pager.
        return active ? this.alignment : -128;
    }

    final void setup(long bounds, int width, int height, int offset) {
        this.textHandle = bounds;
        this.columnStart = AppTHQpuqu.unpackTop(bounds);
        this.columnEnd = AppTHQpuqu.unpackLeft(bounds);
        this.wrapWidth = width;
        this.wrapHeight = height;
        lineIndex = 0;
        totalWidth = 0;
        active = true;
        this.alignment = offset;
        this.clearLineWidths();
    }

    final void setText(String text) {
        TextPager.text = text;
        textLength = text.length();
        isWide = AppTHQpuqu.containsUnderscore(text);
        this.clearLineWidths();
        lineIndex = 0;
        totalWidth = 0;
        active = true;
        lineStartIndex = -1;
        startPos = 0;
        endPos = 0;
        scratchPos = 0;
        lastTime = AppTHQpuqu.currentTime();
        // Clears the cache because old widths belong to the previous text. Lines are then measured
        // lazily.
        this.layoutLines();
    }

    static String getText() {
        return text;
    }

    static void clearText() {
        text = null;
    }

    final void handleInput() {
        int now;
        if ((now = AppTHQpuqu.keyTimestamp(lastTime, 800)) >= 0) {
            int dir = AppTHQpuqu.heldDirection();
            int old = lineIndex;
            if (dir == 1) {
                if (this.fastScroll) {
                    this.unlayoutLine();
                } else {
                    --lineIndex;
                }
            } else if (dir == 4) {
                if (this.fastScroll) {
                    lineIndex += visibleCount;
                } else {
                    ++lineIndex;
                }
            }

            // Clamps at the top, and once the whole text is laid out it refuses to scroll further
            // down.
            if (lineIndex < 0) {
                lineIndex = 0;
            } else if (lineIndex > old && !active) {
                lineIndex = old;
            }

            if (lineIndex != old) {
                this.layoutLines();
                AppTHQpuqu.requestRedraw(true);
                // lastTime advances only when the position actually moved.
                lastTime = now;
            }

        }
    }

    /**
     * totalWidth is the sum of cached widths before the first visible line, so those entries must
     * already be measured. The loop stops at the end of the text, when rows reach columnEnd, or at
     * 128 cached lines.
     */
    private void layoutLines() {
        int lines = lineStartIndex + 1;
        visibleCount = 0;
        totalWidth = 0;

        for (int i = 0; i < lineIndex; ++i) {
            totalWidth += lineWidths[i];
        }

        int usedWidth = totalWidth;
        int breakState = -1;

        while (usedWidth < textLength && lines < this.columnEnd && lineIndex + visibleCount < 128) {
            breakState = AppTHQpuqu.chooseFont(breakState, text, usedWidth, this.wrapHeight, this.wrapWidth);
            if (lineWidths[lineIndex + visibleCount] < 0) {
                lineWidths[lineIndex + visibleCount] = (short)AppTHQpuqu.measureLine(breakState, this.columnStart, text, usedWidth);
            }

            // Each line takes the height of the font chosen for it (breakState).
            lines += AppTHQpuqu.getFontWidth(breakState);
            // In mode 0 a line that exactly fills the last row still counts as visible.
            if (this.layoutMode == 1 ? lines < this.columnEnd : lines <= this.columnEnd) {
                usedWidth += lineWidths[lineIndex + visibleCount];
                if (this.layoutMode != 1) {
                    ++visibleCount;
                }
            }

            // In fast-scroll mode a page stops at a 'p' tag inside the last laid-out line.
            int lineStart = usedWidth - lineWidths[lineIndex + visibleCount - 1];
            int pidx;
            if ((pidx = AppTHQpuqu.findTag(text, 'p', lineStart, usedWidth)) >= lineStart && pidx < usedWidth && this.fastScroll) {
                break;
            }
        }

        // The pager stays active only while more text remains and the cache has room.
        if (usedWidth >= textLength || lineIndex + visibleCount >= 128) {
            setActive(false);
        } else {
            setActive(true);
        }

    }

    /**
     * Walks cached widths backward, one line at a time, until the rows exceed columnEnd or the top
     * is reached.
     */
    private void unlayoutLine() {
        boolean tagSeen = false;
        int usedWidth = totalWidth;
        int lines = 0;
        lines += AppTHQpuqu.getFontWidth(AppTHQpuqu.chooseFont(-1, text, usedWidth, this.wrapHeight, this.wrapWidth));

        while (lines <= this.columnEnd && lineIndex > 0) {
            int lineStart = usedWidth - lineWidths[lineIndex - 1];
            int pidx;
            // Stops before crossing a second 'p' tag.
            if ((pidx = AppTHQpuqu.findTag(text, 'p', lineStart, usedWidth)) >= lineStart && pidx < usedWidth) {
                if (tagSeen) {
                    return;
                }

                tagSeen = true;
            }

            --lineIndex;
            usedWidth = lineStart;
            lines += AppTHQpuqu.getFontWidth(AppTHQpuqu.chooseFont(-1, text, usedWidth, this.wrapHeight, this.wrapWidth));
        }

    }

    /**
     * Runs the collision check only when the state actually flips.
     */
    private static void setActive(boolean state) {
        if (state != active) {
            active = state;
            AppTHQpuqu.checkCollisions();
        }

    }

    private static void clearLineWidths() {
        for (int i = 0; i < 128; ++i) {
            lineWidths[i] = -1;
        }

    }

    static {
        lineWidths = new short[128];
        lastTime = 0;
        lineStartIndex = 0;
        startPos = 0;
        endPos = 0;
        scratchPos = 0;
        active = false;
        isWide = false;
    }
}
