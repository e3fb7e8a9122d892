/*
 * Pages a text block inside a packed rectangle. setText stores the string and clears a cache of up
 * to 128 line lengths in characters, which layoutLines fills lazily with measureLine while fitting
 * lines under the box height. lineIndex is the first visible line; pageDown, pageUp and
 * handleInput move it and then lay the page out again, and draw passes the cached lengths to
 * drawLines. Text, cache and paging position are static, so all instances share one page state
 * while each keeps its own box, fonts and mode. active stays true while text remains past the
 * laid-out lines.
 */
import javax.microedition.lcdui.Graphics;

final class TextPager {
    /**
     * Mode 1 requires the running height to stay strictly below boxHeight and does not add the
     * line to visibleCount; other modes allow touching the bottom and count each line.
     */
    private int layoutMode;
    private int boxWidth;
    private int boxHeight;
    private int bodyFont;
    private int headerFont;
    private int pageCommand;
    /**
     * Box rectangle packed into a long; setup reads its width and height from it, and draw passes
     * it to drawPackedAt.
     */
    long packedBounds;
    private boolean pendingBreak = false;
    /**
     * When set, up and down scroll by a page, and layoutLines ends a page at a 'p' tag.
     */
    boolean fastScroll = false;
    private static String text;
    private static int textLength;
    static int lineIndex;
    private static int visibleCount;
    private static int topLineStart;
    /**
     * Characters per wrapped line, shared by all instances; -1 marks a line not yet measured.
     */
    private static short[] lineLengths;
    private static int lastTime;
    /**
     * setText sets this to -1, and layoutLines starts its height count at this value plus 1.
     */
    private static int lineStartIndex;
    private static int startPos;
    private static int endPos;
    private static int scratchPos;
    private static boolean active;
    private static boolean hasSoftHyphens;

    TextPager(int mode) {
        this.layoutMode = mode;
    }

    public final void draw(Graphics g, int x, int y) {
        AppTHQpuqu.drawPackedAt(this.packedBounds, x, y);
        AppTHQpuqu.drawLines(g, 0, lineStartIndex + 1, text, topLineStart, lineLengths, -1, lineIndex, visibleCount, this.headerFont, this.bodyFont, 20, hasSoftHyphens);
        AppTHQpuqu.restoreClip();
    }

    /**
     * Advances by the number of lines the last layout showed.
     */
    public final void pageDown() {
        lineIndex += visibleCount;
        this.layoutLines();
        lastTime = AppTHQpuqu.currentTime();
        AppTHQpuqu.requestRedraw(true);
    }

    public final void pageUp() {
        // unlayoutLine moves lineIndex back by about one box height of lines before the page is
        // laid out again.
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

    public final int getPageCommand() {
        // Returns -128 when no text remains beyond the current page.
        return active ? this.pageCommand : -128;
    }

    /**
     * Resets paging and clears the cached lengths, because a new width or new fonts change where
     * lines wrap.
     */
    final void setup(long bounds, int bodyFontId, int headerFontId, int command) {
        this.packedBounds = bounds;
        this.boxWidth = AppTHQpuqu.rectWidth(bounds);
        this.boxHeight = AppTHQpuqu.rectHeight(bounds);
        this.bodyFont = bodyFontId;
        this.headerFont = headerFontId;
        lineIndex = 0;
        topLineStart = 0;
        active = true;
        this.pageCommand = command;
        this.clearLineLengths();
    }

    final void setText(String text) {
        TextPager.text = text;
        textLength = text.length();
        hasSoftHyphens = AppTHQpuqu.containsUnderscore(text);
        this.clearLineLengths();
        lineIndex = 0;
        topLineStart = 0;
        active = true;
        lineStartIndex = -1;
        startPos = 0;
        endPos = 0;
        scratchPos = 0;
        lastTime = AppTHQpuqu.currentTime();
        // Clears the cache because old lengths belong to the previous text. Lines are then measured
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
        // Acts only when keyTimestamp returns a non-negative time, and that time becomes lastTime
        // after a move.
        if ((now = AppTHQpuqu.keyTimestamp(lastTime, 800)) >= 0) {
            int dir = AppTHQpuqu.heldDirection();
            int old = lineIndex;
            // Direction 1 moves back and direction 4 moves forward, by one line or, in fast
            // scroll, by a page.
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

            // A forward move is undone when the last layout already reached the end, so scrolling
            // stops at the last page.
            if (lineIndex < 0) {
                lineIndex = 0;
            } else if (lineIndex > old && !active) {
                lineIndex = old;
            }

            if (lineIndex != old) {
                this.layoutLines();
                AppTHQpuqu.requestRedraw(true);
                lastTime = now;
            }

        }
    }

    /**
     * topLineStart is the sum of cached lengths before the first visible line, so those entries
     * must already be measured. The loop stops at the end of the text, when rows reach boxHeight,
     * or at 128 cached lines.
     */
    private void layoutLines() {
        int usedHeight = lineStartIndex + 1;
        visibleCount = 0;
        topLineStart = 0;

        // With cached lengths 30 and 28 and lineIndex 2, topLineStart becomes 58.
        for (int i = 0; i < lineIndex; ++i) {
            topLineStart += lineLengths[i];
        }

        int pos = topLineStart;
        int font = -1;

        // The 128 limit keeps every index inside lineLengths.
        while (pos < textLength && usedHeight < this.boxHeight && lineIndex + visibleCount < 128) {
            font = AppTHQpuqu.chooseFont(font, text, pos, this.headerFont, this.bodyFont);
            // Each line is measured once and then reused by later layouts.
            if (lineLengths[lineIndex + visibleCount] < 0) {
                lineLengths[lineIndex + visibleCount] = (short)AppTHQpuqu.measureLine(font, this.boxWidth, text, pos);
            }

            // Each line takes the height of the font chosen for it.
            usedHeight += AppTHQpuqu.fontLineHeight(font);
            if (this.layoutMode == 1 ? usedHeight < this.boxHeight : usedHeight <= this.boxHeight) {
                pos += lineLengths[lineIndex + visibleCount];
                if (this.layoutMode != 1) {
                    ++visibleCount;
                }
            }

            // In fast-scroll mode a page stops at a 'p' tag inside the last laid-out line.
            int lineStart = pos - lineLengths[lineIndex + visibleCount - 1];
            int tagPos;
            if ((tagPos = AppTHQpuqu.findTag(text, 'p', lineStart, pos)) >= lineStart && tagPos < pos && this.fastScroll) {
                break;
            }
        }

        // active becomes false at the end of the text or when the cache is full, and that blocks
        // further forward scrolling.
        if (pos >= textLength || lineIndex + visibleCount >= 128) {
            setActive(false);
        } else {
            setActive(true);
        }

    }

    /**
     * Walks cached lengths backward, one line at a time, until the rows exceed boxHeight or the top
     * is reached.
     */
    private void unlayoutLine() {
        // The current top line's height is counted first; then the loop steps back through cached
        // lengths, adding each earlier line's height.
        boolean tagSeen = false;
        int pos = topLineStart;
        int usedHeight = 0;
        usedHeight += AppTHQpuqu.fontLineHeight(AppTHQpuqu.chooseFont(-1, text, pos, this.headerFont, this.bodyFont));

        while (usedHeight <= this.boxHeight && lineIndex > 0) {
            int lineStart = pos - lineLengths[lineIndex - 1];
            int tagPos;
            // Stops before crossing a second 'p' tag.
            if ((tagPos = AppTHQpuqu.findTag(text, 'p', lineStart, pos)) >= lineStart && tagPos < pos) {
                if (tagSeen) {
                    return;
                }

                tagSeen = true;
            }

            --lineIndex;
            pos = lineStart;
            usedHeight += AppTHQpuqu.fontLineHeight(AppTHQpuqu.chooseFont(-1, text, pos, this.headerFont, this.bodyFont));
        }

    }

    private static void setActive(boolean state) {
        // checkCollisions runs only when the flag actually changes.
        if (state != active) {
            active = state;
            AppTHQpuqu.checkCollisions();
        }

    }

    private static void clearLineLengths() {
        for (int i = 0; i < 128; ++i) {
            lineLengths[i] = -1;
        }

    }

    static {
        // Allocated once and shared by every instance.
        lineLengths = new short[128];
        lastTime = 0;
        lineStartIndex = 0;
        startPos = 0;
        endPos = 0;
        scratchPos = 0;
        active = false;
        hasSoftHyphens = false;
    }
}
