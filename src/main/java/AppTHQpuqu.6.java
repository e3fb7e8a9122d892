import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable
{
    private static byte[] data;
    private static int dataOffset;
    private static AppTHQpuqu instance;
    private static Object lock = new Object();
    private static Image image;
    private static int offsetX;
    private static int offsetY;
    // clip rectangles, pushed in groups of six values
    private static int[] clipStack = new int[72];
    private static int clipDepth;
    private static int[] colors = {1, 1, 1};
    private static int[] altColors = {1, 1, 1};
    private static boolean[] colorFlags = new boolean[3];
    private static int[] colorSlots = {-1, -1, -1};
    private static int defaultFont = 2;
    private static String[] strings = new String[614];
    private static final int[] stringOffsets = new int[614];
    private static String language;
    private static int loadedCount;
    private static int loadState;
    private static boolean loaded;
    private static byte[][] chunks;
    private static int chunkCount;
    private static byte[][] resources;
    private static int resourceCount;
    private static long lastTime;
    private static int frameTime;
    private static int slotCount;
    // alignment tag in effect for the current line: 'l', 'c', 'i' or '\0'
    private static char alignMode;
    private static int maxLineWidth;
    private static int difficulty;
    private static int levelChoice;
    private static int modeChoice;
    private static int toggleChoice;
    private static int slotChoice;
    private static int speedChoice;
    private static int countChoice;
    private static int categoryChoice;
    private static int rankChoice;
    private static int periodChoice;
    private static int[] optionValues;
    private static final Handler handler;
    private static int currentOption;
    private static int optionCursor;
    private static int[] optionIds;
    private static int optionCount;
    private static StringBuffer textBuffer;
    private static StringBuffer auxBuffer;
    private static int firstScore;
    private static int secondScore;
    private static int bestRank;
    private static byte maxCount;
    private static byte selectedItem;
    private static byte[] itemTextIds;
    private static ScoreTable record;
    private static ScoreTable bonus;
    public static boolean ready;

    // Returns how many characters from start fit into maxWidth, preferring to break at
    // spaces and hyphens; a '|' forces a break.
    static final int fitLine(int font, int maxWidth, String s, int start) {
        int length;
        if ((length = s.length()) >= 1 && start < length) {
            int breakPos = -1;
            int forced = 0;
            int pos = start;
            int spacing = 0;
            // Alignment is looked up from two characters before start, so a tag ending exactly at
            // start still counts for this line.
            updateAlign(s, start - 2);
            // Lines under an {i} tag are indented 24 pixels, which leaves less room for text.
            int width = 'i' == alignMode ? 24 : 0;
            while (forced == 0 && width < maxWidth && pos < length) {
                width += spacing;
                char ch = s.charAt(pos);
                spacing = charSpacing(font, ch);
                if (ch == '{') {
                    pos++;
                    for (; ch != '}' && pos < length; pos++) {
                        if ((ch = s.charAt(pos)) == 't') {
                            // A {t} tag moves width to the next 24-pixel tab stop, even when
                            // already on one: 30 becomes 48, and 48 becomes 72.
                            width = (width / 24 + 1) * 24;
                        }
                    }
                    if (pos < length) {
                        width += spacing;
                        ch = s.charAt(pos);
                        spacing = charSpacing(font, ch);
                        width += charWidth(font, ch);
                    }
                } else {
                    width += charWidth(font, ch);
                }
                if (ch != ' ' && ch != '\t') {
                    // A hyphen is a break point only when it follows a visible character, not a
                    // space or a closing tag.
                    if (pos > 0 && ch == '-' && width < maxWidth) {
                        char prev;
                        if ((prev = s.charAt(pos - 1)) != ' ' && prev != '}') {
                            breakPos = pos;
                            if (width > maxLineWidth) {
                                maxLineWidth = width;
                            }
                        }
                        pos++;
                        continue;
                    }
                    if (ch == '_' && width < maxWidth) {
                        breakPos = pos;
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                        pos++;
                        // A soft hyphen takes no room unless the line breaks there, so its width
                        // and spacing are removed again. It stays a break point.
                        width -= charWidth(font, ch) + spacing;
                        continue;
                    }
                    if (ch == '|') {
                        forced = 1;
                        pos++;
                        continue;
                    }
                    // A character is taken only while the width stays under maxWidth. Otherwise
                    // pos stays on it and the loop ends, so the character starts the next line.
                    if (0 < width && width < maxWidth) {
                        pos++;
                    }
                    continue;
                }
                if (pos < length - 1) {
                    char next;
                    // A space before a digit is a break point only if the character before the
                    // space is not a digit. This keeps digit groups like "1 000" on one line.
                    if ((next = s.charAt(pos + 1)) >= '0' && next <= '9') {
                        char prev;
                        if (pos > 0 && ((prev = s.charAt(pos - 1)) < '0' || prev > '9')) {
                            breakPos = pos;
                            if (width > maxLineWidth) {
                                maxLineWidth = width;
                            }
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        breakPos = pos;
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                    }
                } else {
                    breakPos = pos;
                    if (width > maxLineWidth) {
                        maxLineWidth = width;
                    }
                }
                pos++;
            }
            // When the line stops on whitespace, the whitespace run is consumed into this line.
            // Otherwise the line backs up to just after the last break point.
            skip: {
                if (forced == 0 && pos < length) {
                    char ch;
                    if ((ch = s.charAt(pos)) == ' ' || ch == '\t') {
                        while (true) {
                            if (ch != ' ' && ch != '\t' || pos >= length) {
                                break skip;
                            }
                            ch = s.charAt(pos);
                            pos++;
                        }
                    }
                    if (breakPos > -1) {
                        pos = breakPos + 1;
                    }
                }
            }
            // maxLineWidth is never reset here. It is a running maximum across calls, and only
            // widths below maxWidth count.
            if (width < maxWidth && width > maxLineWidth) {
                maxLineWidth = width;
            }
            return pos - start;
        }
        return 0;
    }

    static final void drawLines(Graphics graphics, int x, int y, String s, int start, short[] lineLengths, int lineIndex,
            int offset, int count, int headerFont, int bodyFont, int anchor, boolean hyphenate) {
        int pos = start;
        // font is carried from line to line, so chooseFont can keep one font through a paragraph.
        int font = -1;
        for (int line = 0; line < count; line++) {
            short lineLength = lineLengths[offset + line];
            // Alignment is taken from the end of each line, so a tag anywhere up to there counts.
            updateAlign(s, pos + lineLength - 2);
            font = chooseFont(font, s, pos, headerFont, bodyFont);
            // With no clip group pushed, the width comes from the full 240x320 screen. Otherwise
            // it comes from the top six-value group.
            drawLine(graphics, font, s, pos, lineLength, -1, 0, y, anchor, hyphenate,
                    rectWidth(clipDepth < 6 ? packRect(0, 0, 240, 320)
                            : packRect(clipStack[clipDepth - 6], clipStack[clipDepth - 5], clipStack[clipDepth - 2], clipStack[clipDepth - 1])));
            y += lineHeight(font);
            pos += lineLength;
        }
    }

    // Picks the header font for paragraphs starting with {h}, the body font otherwise.
    static final int chooseFont(int font, String s, int pos, int headerFont, int bodyFont) {
        int length = s.length();
        // On the first line the paragraph start is unknown, so the scan goes back to the previous
        // '|' to check whether the paragraph opens with {h}.
        if (font < 0) {
            if (length - pos > 2) {
                char next = s.charAt(pos + 1);
                char afterNext = s.charAt(pos + 2);
                for (int i = pos; i >= 0; i--) {
                    char c;
                    if ((c = s.charAt(i)) == '{' && next == 'h' && afterNext == '}'
                            && (i == 0 || s.charAt(i - 1) == '|')) {
                        return headerFont;
                    }
                    if (c == '|') {
                        return bodyFont;
                    }
                    // next and afterNext slide back one character per step, so at each i they hold
                    // the two characters after it.
                    afterNext = next;
                    next = c;
                }
            }
            return bodyFont;
        }
        // Only a line starting a paragraph, at 0 or just after '|', can switch font.
        if (pos > 0 && s.charAt(pos - 1) != '|') {
            return font;
        }
        if (length - pos > 2 && s.charAt(pos) == '{' && s.charAt(pos + 1) == 'h' && s.charAt(pos + 2) == '}') {
            return headerFont;
        }
        return bodyFont;
    }

    // Finds the position of the tag {tag} between from and to, or -1.
    static final int findTag(String s, char tag, int from, int to) {
        // The whole three-character tag must end before to. After a miss, the search resumes three
        // characters later.
        for (int indexOf = s.indexOf(123, from); indexOf >= from && indexOf < to - 2; indexOf = s.indexOf(123, indexOf + 3)) {
            if (s.charAt(indexOf + 1) == tag && s.charAt(indexOf + 2) == '}') {
                return indexOf;
            }
        }
        return -1;
    }

    static final boolean hasSoftHyphen(String s) {
        if (s.indexOf(95) >= 0) {
            return true;
        }
        return false;
    }

    private static final void drawLine(Graphics graphics, int font, String s, int start, int length, int maxLength, int x, int y, int anchor,
            boolean hyphenate, int width) {
        int fullLength = length;
        if (maxLength >= 0) {
            length = maxLength;
        }
        char c;
        // Trailing spaces, tabs and '|' paragraph marks are never drawn.
        for (; length > 0 && ((c = s.charAt(start + length - 1)) == ' ' || c == '\t' || c == '|'); length--) {}
        if (hyphenate) {
            // soft hyphens vanish, except at the end of the line where they become '-'
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < length; i++) {
                char c1;
                if ((c1 = s.charAt(start + i)) == '_') {
                    // Soft hyphens are dropped, except as the last character, where one becomes
                    // '-'.
                    if (i == length - 1) {
                        buffer.append('-');
                    }
                } else {
                    buffer.append(c1);
                }
            }
            s = buffer.toString();
            start = 0;
            fullLength = length = s.length();
        }
        int end = start + length;
        int tag;
        if ((tag = findTag(s, 'r', start, end)) >= start) {
            // Drawing here stops just after the {r} tag. The remainder is handled at the end of
            // this method.
            end = tag + 3;
        }
        if (alignMode != '\0') {
            if (alignMode == 'c') {
                // Centered lines set HCENTER and clear LEFT and RIGHT.
                anchor = (anchor | 1) & ~0xc;
            } else {
                // The 'l' and 'i' modes force LEFT and clear HCENTER and RIGHT.
                anchor = (anchor | 4) & ~9;
                if (alignMode == 'i') {
                    int indexOf = s.indexOf("{i}", start);
                    // An indented line gets 24 pixels. The exception is a line with a new {i} tag
                    // after its start that is not directly preceded by another tag.
                    if (!(start < indexOf && indexOf < start + length && s.charAt(indexOf - 1) != '}')) {
                        x += 24;
                    }
                }
            }
        }
        if ((anchor & 1) != 0) {
            // Centering becomes a LEFT anchor shifted by half the spare width. The subtraction
            // binds before the shift, so width 240 with text 100 adds 70. fullLength is used, so a
            // maxLength cut does not move the centre.
            x += width - textWidth(font, s, start, fullLength) >> 1;
            anchor = (anchor & ~1) | 4;
        } else if ((anchor & 8) != 0) {
            x += width;
        }
        int pos = start;
        // Tags are never drawn. Only the text between them is drawn, and x advances by each
        // segment's width.
        for (int open = s.indexOf(123, pos); open >= 0 && open < end; open = s.indexOf(123, pos)) {
            x += drawSegment(font, graphics, s, pos, open - pos, x, y, anchor);
            // A '{' with no closing '}' before end ends the line at that point.
            if ((pos = s.indexOf(125, pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            // A {t} tag jumps x to the next multiple of 24.
            if (s.charAt(pos - 1) == 't') {
                x = (x / 24 + 1) * 24;
            }
            pos++;
        }
        drawSegment(font, graphics, s, pos, end - pos, x, y, anchor);
        if (end < start + length) {
            // Text after an {r} tag is drawn by a recursive call with anchor RIGHT|TOP (24).
            // Because of that anchor, x is moved by the full width, so the rest of the line is
            // right-aligned.
            drawLine(graphics, font, s, end, length + start - end, maxLength, 0, y, 24, hyphenate, width);
        }
    }

    // Scans back to the paragraph start for an alignment tag.
    private static final void updateAlign(String s, int pos) {
        // A '|' marks the paragraph start. Reaching it, or the start of the string, means no
        // alignment. A negative pos gives no alignment too.
        for (int i = pos; i >= 0; i--) {
            char c;
            if ((c = s.charAt(i)) == '|') {
                alignMode = '\0';
                return;
            }
            char tag;
            if (c == '}' && i > 1 && s.charAt(i - 2) == '{'
                    && ((tag = s.charAt(i - 1)) == 'l' || tag == 'c' || tag == 'i')) {
                alignMode = tag;
                return;
            }
        }
        alignMode = '\0';
    }

    private static MenuEntry createEntry() {
        MenuEntry entry;
        (entry = new MenuEntry(0)).visible = true;
        return entry;
    }

    private String getOptionText() {
        switch (currentOption) {
            case 9:
                return describeProgress();
            case 14:
                return describeMode();
            case 15:
                return describeMode();
            case 16:
                return describeMode();
            case 19:
                return describeGoal();
            case 28:
                return getString(140);
            case 32:
                return describeGoal();
            case 33:
                {
                    setText(null);
                    if (hasCustomText(selectedItem)) {
                        setText(null);
                        appendItemText(selectedItem);
                    } else {
                        setText(getString(453 + itemTextIds[selectedItem]));
                    }
                    return textBuffer.toString();
                }
            case 37:
                return describeGoal();
            case 38:
                {
                    setText(getString(141));
                    fillParam(textBuffer, 0, itemValueText(selectedItem, true));
                    fillParam(textBuffer, 1, itemValueText(selectedItem, false));
                    return textBuffer.toString();
                }
            case 39:
                return getString(130);
            case 43:
                return describeProgress();
            case 75:
                return describeLevel();
            case 76:
                return describeRecord();
            case 77:
                return describeRecord();
            case 78:
                {
                    setText(getString(611));
                    textBuffer.append("||");
                    textBuffer.append(getString(612));
                    return textBuffer.toString();
                }
            case 79:
                return describeRecord();
            case 94:
                // Mode 0 uses string 123. Mode n > 0 uses 126 + n, so mode 1 uses 127.
                return getString(123 + (modeChoice > 0 ? modeChoice + 3 : modeChoice));
            case 100:
                {
                    int first = firstScore;
                    int second = secondScore;
                    // The bonus is added only when it is both available and applicable.
                    if (bonusAvailable() && bonusApplies()) {
                        first += record.firstBonus(bonus.firstIndex);
                        second += record.secondBonus(bonus.secondIndex);
                    }
                    String s = formatNumber(first).toString();
                    String s1 = formatNumber(second).toString();
                    setText(getString(148));
                    fillParam(textBuffer, 0, s);
                    fillParam(textBuffer, 1, s1);
                    if (bestRank >= 0) {
                        // The two '|' marks leave an empty paragraph before the rank line.
                        textBuffer.append('|').append('|');
                        setAuxText(getString(150));
                        fillParam(auxBuffer, 0, getString(360 + bestRank));
                        textBuffer.append(auxBuffer.toString());
                    }
                    return textBuffer.toString();
                }
            case 102:
                if (hasRank()) {
                    setText(getString(151));
                    fillParam(textBuffer, 0, getString(360 + record.rankAt(rankChoice)));
                } else {
                    setText(getString(149));
                    fillParam(textBuffer, 0, getString(273 + currentCategory()));
                }
                return textBuffer.toString();
            case 108:
                {
                    String appProperty;
                    // MIDlet-Version is the standard descriptor attribute. When it is missing,
                    // fixed text is shown.
                    if ((appProperty = instance.getAppProperty("MIDlet-Version")) == null) {
                        appProperty = "Not available";
                    }
                    setText(getString(147));
                    fillParam(textBuffer, 0, appProperty);
                    fillParam(textBuffer, 1, getString(1));
                    return textBuffer.toString();
                }
            case 111:
                return describeGoal();
            case 119:
                return describeLevel();
            case 131:
                return getString(152);
            case 136:
                return getString(153);
            default:
                return null;
        }
    }

    private static int getOptionValue() {
        switch (currentOption) {
            case 22:
                return difficulty;
            case 40:
                return levelChoice;
            case 41:
                return levelChoice;
            case 44:
                return levelChoice;
            case 59:
                return modeChoice;
            case 60:
                return toggleChoice;
            case 61:
                return speedChoice;
            case 62:
                return countChoice;
            case 63:
                return categoryChoice;
            case 64:
                return rankChoice;
            case 65:
                return levelChoice;
            case 73:
                return modeChoice;
            case 92:
                return modeChoice;
            case 103:
                return levelChoice;
            case 122:
                return slotChoice;
            case 125:
                return periodChoice;
            default:
                return optionValues[currentOption];
        }
    }

    private static void setOptionValue(int value) {
        // The old value is read before the write, so optionsChanged runs only on a real change.
        int previous = getOptionValue();
        switch (currentOption) {
            case 22:
                difficulty = value;
                break;
            case 40:
                levelChoice = value;
                break;
            case 41:
                levelChoice = value;
                break;
            case 44:
                levelChoice = value;
                break;
            // Ids 59, 73 and 92 share modeChoice. Ids 40, 41, 44, 65 and 103 share levelChoice.
            // Setting one of them changes them all.
            case 59:
                modeChoice = value;
                break;
            case 60:
                toggleChoice = value;
                break;
            case 61:
                speedChoice = value;
                break;
            case 62:
                countChoice = value;
                break;
            case 63:
                categoryChoice = value;
                break;
            case 64:
                rankChoice = value;
                break;
            case 65:
                levelChoice = value;
                break;
            case 73:
                modeChoice = value;
                break;
            case 92:
                modeChoice = value;
                break;
            case 103:
                levelChoice = value;
                break;
            case 122:
                slotChoice = value;
                break;
            case 125:
                periodChoice = value;
                break;
            default:
                storeOptionValue(value);
                break;
        }
        if (value != previous) {
            optionsChanged();
        }
    }

    private static int getOptionCount() {
        switch (currentOption) {
            case 22:
                {
                    if (hasExtraDifficulty()) {
                        return 3;
                    }
                    return 2;
                }
            case 40:
                return 7;
            case 41:
                return 7;
            case 44:
                return 7;
            case 59:
                return modeCount();
            case 60:
                return 2;
            case 61:
                return 3;
            case 62:
                return maxCount;
            case 63:
                // The choice count is the number of set bits in the mask, and labels are mapped
                // through categoryAt.
                return countBits(record.categoryMask);
            case 64:
                return countBits(record.rankMask);
            case 65:
                return 7;
            case 73:
                return modeCount();
            case 92:
                return modeCount();
            case 103:
                return 7;
            case 122:
                return slotCount;
            case 125:
                return 13;
            default:
                return optionCount;
        }
    }

    private static int getOptionStyle(int index) {
        switch (currentOption) {
            case 40:
                return levelCount();
            case 41:
                return levelCount();
            case 44:
                return levelCount();
            case 62:
                return 1;
            case 63:
                return 2;
            case 64:
                return 3;
            case 65:
                return levelCount();
            case 103:
                return levelCount();
            default:
                {
                    // An index past optionCount reads as -128, which never matches, so it gets
                    // style 0.
                    if ((optionCount <= index ? -128 : optionIds[index]) == 39) {
                        return 0x10000000 | colors[1];
                    }
                    return 0;
                }
        }
    }

    private static String getOptionLabel(int index) {
        switch (currentOption) {
            case 22:
                {
                    int choice = index;
                    // Without the extra difficulty only two labels show, and index 1 maps to
                    // string 60, not 59. This skips the middle label.
                    if (!hasExtraDifficulty() && choice == 1) {
                        choice++;
                    }
                    return getString(choice + 58);
                }
            case 40:
                return levelLabel(index);
            case 41:
                return levelLabel(index);
            case 44:
                return levelLabel(index);
            case 59:
                return modeLabel(index);
            case 60:
                return getString(index == 0 ? 61 : 62);
            case 61:
                return getString(index + 71);
            case 62:
                return countLabel(index, true);
            case 63:
                return getString(273 + record.categoryAt(index));
            case 64:
                return getString(360 + record.rankAt(index));
            case 65:
                return levelLabel(index);
            case 73:
                return modeLabel(index);
            case 92:
                return modeLabel(index);
            case 103:
                return levelLabel(index);
            case 122:
                {
                    // All slot labels are rebuilt on every call, and only the requested one is
                    // returned.
                    String[] labels = new String[slotCount];
                    for (int i = 0; i < slotCount; i++) {
                        labels[i] = slotLabel(i);
                    }
                    return labels[index];
                }
            case 125:
                // Thirteen choices use strings 221 to 233.
                return getString(index + 221);
            default:
                return optionName(optionIds[index]);
        }
    }
}
