import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    private static int frameRate = 60;
    private static GameView canvas;
    private static byte[] rawData;
    private static AppTHQpuqu instance;
    private static String title;
    private static Image logoImage;
    private static Image logoImage2;
    protected static Graphics screenGraphics;
    private static int currentScreen;
    protected static int screenWidth;
    private static int stage;
    private static int commandCount;
    private static final int[] colorTable = new int[16];
    private static int focus;
    protected static final Object[] resources = new Object[15];
    private static TrackDescriptor[] descriptors = new TrackDescriptor[15];
    private static SoundPlayer[] players = new SoundPlayer[1];
    private static boolean[] channels = {true, true, true};
    private static boolean paused;
    private static int[] priorities = {-1, -1, -1};
    private static int[] loadProgress;
    private static byte[] dataBuffer;
    private static DataInputStream dataStream;
    private static int requestedMask;
    private static int loadIndex;
    private static int audioOffset;
    private static int[] requiredSprites;
    private static boolean miscLoaded;
    private static boolean imagesLoaded;
    private static boolean audioLoaded;
    private static boolean extrasLoaded;
    private static long loadStartTime;
    private static boolean loadStarted;
    private static boolean forceReload;
    private static byte[][] frames;
    private static byte[][] images2;
    private static byte[][] palettes;
    private static byte[][] colorMaps;
    private static Image[] cache;
    private static byte[] flags;
    private static int total;
    private static boolean loaded;
    private static byte[] sheetPixels;
    private static int sheetWidth;
    private static int sheetHeight;
    private static boolean sheetLoaded;
    private static int targetIndex;
    private static byte[][] glyphMaps;
    private static short[][] glyphRanges;
    private static byte[][] images;
    private static int[] rgbBuffer;
    private static int selection;
    private static boolean alternateMode;
    private static String[] labels;
    private static int loadedMask;
    private static int pendingMask;

    /**
     * dx is packed in the high 32 bits and dy in the low 32; zero gives 0. A negative dy mirrors
     * the result to 360 minus the upper-half angle.
     */
    static final int angleOf(long value) {
        if (value == 0) return 0;

        int dx = (int)(value >> 32);
        int dy = (int) value;
        int ay = dy < 0 ? -dy : dy;
        int fixed = dx >= 0
            ? 45 - fixedSin(fixedDiv(dx - ay, dx + ay))
            : 135 - fixedSin(fixedDiv(dx + ay, ay - dx));
        return dy < 0 ? 360 - fixed : fixed;
    }

    // Loads a slice of the resources for the given mask; returns true once
    // everything is loaded and at least a second has passed since loading began.
    private static boolean prepareResources(int requiredMask) {
        boolean playing = false;
        for (int i = 0; i < 1; i++) {
            if (players[i] != null && players[i].isPlaying()) {
                playing = true;
                break;
            }
        }

        // Nothing loads while any player is playing; progress stays at one pending item and none
        // done.
        if (playing) {
            loadProgress[0] = 1;
            loadProgress[1] = 0;
        } else {
            long now = SystemClock.currentTime();
            // The first call only records the start time and counts the extra bits; it loads
            // nothing and returns false.
            if (!loadStarted) {
                loadStartTime = now;
                int pending = 0;
                // Only the low 24 bits of pendingMask count here. Bit 24 or bit 25 is set below
                // when bit 0x40 of the request disagrees with hasAlternateAssets().
                int missing = pendingMask & 0xffffff;
                if (missing != 0) {
                    loadedMask |= missing;
                    pending += countBits(missing);
                }
                int modeBits;
                if ((requiredMask & 0x40) != 0) {
                    modeBits = !hasAlternateAssets() ? 16777216 : 0;
                } else {
                    modeBits = hasAlternateAssets() ? 33554432 : 0;
                }
                if (modeBits != 0) {
                    loadedMask |= modeBits;
                    pending += countBits(modeBits);
                }
                extrasLoaded = pending == 0;
                if (!extrasLoaded) {
                    loadProgress[0] = pending;
                    loadProgress[1] = 0;
                }
                loadStarted = true;
            } else {
                // A changed mask or a set forceReload falls through and rebuilds the plan from
                // scratch.
                if (!forceReload && requiredMask == requestedMask) {
                    if (requiredSprites == null) {
                        if (miscLoaded && imagesLoaded && audioLoaded && extrasLoaded) {
                            if (now - loadStartTime >= 1000L) {
                                loadStarted = false;
                                return true;
                            }
                            return false;
                        }
                        // The frame rate doubles as the time slice, measured on the same clock as
                        // the one-second minimum.
                        int budget = frameRate;
                        boolean progressed;
                        // Phases run strictly in order: images, then audio, then data, then
                        // extras. Each starts only after the one before reports done. One call
                        // keeps stepping until nothing progresses or the budget has elapsed since
                        // now, so it may finish several steps.
                        do {
                            if (!imagesLoaded) {
                                imagesLoaded = loadImagesStep();
                                progressed = true;
                            } else if (!audioLoaded) {
                                // loadImagesStep closes and nulls dataStream when it finishes, and
                                // both phases share this field, so this null check is what opens a
                                // fresh stream for audio.
                                if (dataStream == null) {
                                    dataStream = new DataInputStream(instance.getClass()
                                            .getResourceAsStream("/audio"));
                                    audioOffset = 0;
                                    loadIndex = 0;
                                }
                                audioLoaded = loadAudioStep();
                                progressed = true;
                            } else if (!miscLoaded) {
                                prepareDataStep();
                                miscLoaded = loadDataStep();
                                progressed = true;
                            } else if (!extrasLoaded) {
                                extrasLoaded = instance.loadExtras();
                                progressed = true;
                            } else {
                                progressed = false;
                            }
                        } while (progressed && SystemClock.currentTime() - now < budget);
                        return false;
                    }
                }
                forceReload = false;
                requestedMask = requiredMask;
                requiredSprites = null;
                if (extrasLoaded) {
                    loadProgress[0] = 0;
                    loadProgress[1] = 0;
                }
                int missingImages = 0;
                for (int i = 0; i < total; i++) {
                    flags[i] = 0;
                }
                // Every part of every frame whose table 6 entry intersects the mask is flagged 1.
                for (int i = 0; i < 88; i++) {
                    boolean used;
                    if (frames[i] != null) {
                        if ((tableLookup(6, i, 0) & requestedMask) == 0) {
                            used = false;
                            if (requiredSprites != null) {
                                for (int j = requiredSprites.length - 1; j >= 0; j--) {
                                    if (requiredSprites[j] == i) {
                                        used = true;
                                        break;
                                    }
                                }
                            }
                        } else {
                            used = true;
                        }
                    } else {
                        used = false;
                    }
                    if (used) {
                        int partCount = getPartCount(i);
                        for (int j = 0; j < partCount; j++) {
                            flags[getPartIndex(i, j)] = 1;
                        }
                    }
                }
                // Cached images that are no longer flagged are dropped. Flagged ones still missing
                // count toward progress.
                for (int i = 0; i < total; i++) {
                    if (flags[i] == 0) {
                        cache[i] = null;
                    } else if (cache[i] == null) {
                        missingImages++;
                    }
                }
                loadIndex = 0;
                // loaded starts true so that the first group change skips an unread sheet.
                loaded = true;
                imagesLoaded = missingImages == 0;
                int missingResources = 0;
                for (int i = 0; i < 15; i++) {
                    boolean pending = isResourcePending(i);
                    if (pending) {
                        missingResources++;
                    }
                    // Releasing a resource also closes any player whose track has that index.
                    if (!pending) {
                        resources[i] = null;
                        for (int j = 0; j < 1; j++) {
                            if (players[j] != null && players[j].getTrack() != null
                                    && players[j].getTrack().getIndex() == i) {
                                players[j].close();
                                players[j].player = null;
                            }
                        }
                    }
                }
                audioLoaded = missingResources == 0;
                int missingData = countPendingData();
                miscLoaded = missingData == 0;
                // loadProgress[0] is the total still to load; loadProgress[1] counts finished
                // items and rises once per created image.
                loadProgress[0] += missingImages + missingResources + missingData;
            }
        }
        return false;
    }

    private static int readResource(String filename) {
        int bytesRead = 0;
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(filename));
            // Returns the byte count from one read into dataBuffer, or 0 when the resource can't
            // be opened or read.
            bytesRead = stream.read(dataBuffer);
            stream.close();
        } catch (Exception ex) {
        }
        return bytesRead;
    }

    private static int readInto(DataInputStream stream, byte[] buffer, int offset, int length) throws IOException {
        // readFully either fills the whole range or throws, so the returned length always equals
        // the bytes read.
        stream.readFully(buffer, offset, length);
        return length;
    }

    private static void drawSprite(Graphics g, int frameIndex, int x, int y) {
        drawSpriteFrame(g, frameIndex, x, y, 0);
    }

    private static void drawSpriteFrame(Graphics g, int frameIndex, int x, int y, int partIndex) {
        byte[] frame = frames[frameIndex];
        int dx = x + frame[4];
        int dy = y + frame[5];
        int width = frame[6] & 255;
        int height = frame[7] & 255;
        byte anchor = frame[2];
        int stepCount = frame[8] & 255;
        // Bit 7 of byte 3 multiplies the duration by ten: 0x85 gives 50 ticks, while 0x05 gives 5.
        int durationTicks = (frame[3] & 128) != 0 ? (frame[3] & 127) * 10 : frame[3] & 127;
        int part = partIndex;
        byte transform = 0;

        if (stepCount > 0) {
            // With steps, partIndex acts as a tick count: step = partIndex / durationTicks %
            // stepCount, and each step is four bytes (part, transform, dx, dy). For 25 ticks, a
            // duration of 10 and three steps, step 2 starts at byte 17. The duration must be
            // nonzero whenever steps exist, or the division throws.
            int entry = 9 + (partIndex / durationTicks % stepCount << 2);
            transform = frame[entry + 1];
            dx += frame[entry + 2];
            dy += frame[entry + 3];
            part = frame[entry] & 255;
        }

        // A single image holding all parts is cut into width x height cells.
        boolean fromStrip = true;
        Image image = null;
        // The record ends with two bytes per part, so this holds only for frames with at most one
        // part.
        if (frame.length <= 9 + (stepCount << 2) + 2 + 3) {
            // A nonzero targetIndex swaps in a logo image; drawChars resets it to 0 after each
            // string.
            if (targetIndex != 0) {
                image = targetIndex == 4 ? logoImage : logoImage2;
            } else {
                image = getFrameImage(frameIndex, 0);
            }

            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            // No cutting when the cell size is unset, or when the image already fits inside one
            // cell in either orientation.
            if (width == 0 || height == 0
                || imageWidth <= width && imageHeight <= height
                || imageHeight <= width && imageWidth <= height) {
                fromStrip = false;
            }
        } else {
            fromStrip = false;
        }

        if (fromStrip) {
            // Anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER. They are
            // applied by hand because the cell is drawn with 20, TOP|LEFT.
            if ((anchor & 8) > 0) {
                dx -= width;
            } else if ((anchor & 1) > 0) {
                dx -= width >> 1;
            }

            if ((anchor & 32) > 0) {
                dy -= height;
            } else if ((anchor & 2) > 0) {
                dy -= height >> 1;
            }

            // Taking the larger width keeps columns at least 1. With 16-pixel cells in a
            // 64-pixel-wide image, part 5 sits at (16, 16). Rows wrap modulo the image height.
            int stripWidth = maxOf(width, image.getWidth());
            int imageHeight = image.getHeight();
            int columns = stripWidth / width;
            g.drawRegion(
                image,
                part % columns * width,
                part / columns * height % imageHeight,
                width,
                height,
                transform,
                dx,
                dy,
                20
            );
            return;
        }

        Image partImage = getFrameImage(frameIndex, part);
        if (transform == 0) {
            g.drawImage(partImage, dx, dy, anchor);
            return;
        }

        int sourceWidth = partImage.getWidth();
        int sourceHeight = partImage.getHeight();
        int drawX = dx;
        int drawY = dy;
        int drawMask = anchor;
        // Centering becomes LEFT or TOP plus half the drawn size. Transforms above 3 swap width
        // and height, so the other dimension is halved.
        if ((drawMask & 1) != 0) {
            drawMask &= -2;
            drawMask |= 4;
            drawX -= (transform > 3 ? sourceHeight : sourceWidth) >> 1;
        }
        if ((drawMask & 2) != 0) {
            drawMask &= -3;
            drawMask |= 16;
            drawY -= (transform > 3 ? sourceWidth : sourceHeight) >> 1;
        }

        g.drawRegion(partImage, 0, 0, sourceWidth, sourceHeight, transform, drawX, drawY, drawMask);
    }

    private static int getFrameWidth(int frameIndex) {
        return frames[frameIndex][6] & 255;
    }

    private static int getFrameHeight(int frameIndex) {
        return frames[frameIndex][7] & 255;
    }

    private static Image getFrameImage(int frameIndex, int partIndex) {
        return cache[getPartIndex(frameIndex, partIndex)];
    }

    private static void loadOutfits() {
        // Any read error ends loading silently, leaving whatever was read so far and null entries
        // after it.
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
            stream.skipBytes(3);
            total = stream.readUnsignedShort();
            images2 = new byte[total][];
            flags = new byte[total];
            cache = new Image[total];
            for (int i = 0; i < total; i++) {
                byte[] desc = new byte[5];
                // Bytes 2 to 4 come from the file: bits per pixel, then a big-endian group. Bytes
                // 0 and 1 are filled below from a frame head.
                readInto(stream, desc, 2, 3);
                images2[i] = desc;
            }
            int spriteCount = stream.readUnsignedShort();
            for (int i = 0; i < spriteCount; i++) {
                byte[] head = new byte[8];
                readInto(stream, head, 0, 8);
                int stepCount = stream.readByte() & 255;
                byte[] steps = new byte[stepCount << 2];
                readInto(stream, steps, 0, stepCount << 2);
                int partCount = stream.readUnsignedShort();
                byte[] parts = new byte[partCount << 1];
                readInto(stream, parts, 0, partCount << 1);
                // Frame record: 8 head bytes, the step count, 4 bytes per step, a big-endian part
                // count, then 2 bytes per part index.
                byte[] data = new byte[9 + (stepCount << 2) + 2 + (partCount << 1)];
                frames[i] = data;
                System.arraycopy(head, 0, data, 0, 8);
                data[8] = (byte) stepCount;
                System.arraycopy(steps, 0, data, 9, stepCount << 2);
                data[9 + (stepCount << 2)] = (byte) (partCount >> 8);
                data[9 + (stepCount << 2) + 1] = (byte) partCount;
                System.arraycopy(parts, 0, data, 9 + (stepCount << 2) + 2, partCount << 1);
                int framePartCount = getPartCount(i);
                // Each part takes its palette from its frame's first two head bytes. A part shared
                // by several frames keeps the last frame's value.
                for (int j = 0; j < framePartCount; j++) {
                    int partIndex = getPartIndex(i, j);
                    images2[partIndex][0] = head[0];
                    images2[partIndex][1] = head[1];
                }
            }
            int paletteCount = stream.readUnsignedShort();
            palettes = new byte[paletteCount][];
            colorMaps = new byte[paletteCount][];
            for (int i = 0; i < paletteCount; i++) {
                // Three bytes per palette entry.
                int colorBytes = stream.readUnsignedShort() * 3;
                byte[] colors = new byte[colorBytes];
                readInto(stream, colors, 0, colorBytes);
                palettes[i] = colors;
                int mapLength = stream.readUnsignedShort();
                // A zero-length map leaves colorMaps[i] null.
                if (mapLength > 0) {
                    byte[] map = new byte[mapLength];
                    readInto(stream, map, 0, mapLength);
                    colorMaps[i] = map;
                }
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static boolean loadImagesStep() {
        // Each call decodes at most one image. It moves past unflagged or already cached entries
        // until one image is created or the list ends.
        for (boolean stepDone = false; loadIndex < total && !stepDone; stepDone = loadImageStep()) {
        }

        if (loadIndex == total) {
            try {
                dataStream.close();
            } catch (Exception ex) {
            }
            dataStream = null;
            return true;
        }

        return false;
    }

    private static boolean loadImageStep() {
        boolean created = false;
        try {
            if (dataStream == null) {
                dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                dataStream.skipBytes(5);
            }

            int group = getFrameGroup(loadIndex);
            if (loadIndex != 0 && group != getFrameGroup(loadIndex - 1)) {
                sheetLoaded = false;
                // Skip the pixels of the previous sheet if they were never read.
                if (loaded) {
                    sheetWidth = dataStream.readUnsignedShort();
                    sheetHeight = dataStream.readUnsignedShort();
                    int size = sheetWidth * sheetHeight;
                    dataStream.skipBytes(size);
                }
                loaded = true;
            }

            // True when an earlier entry of the same group was decoded from the sheet still held
            // in sheetPixels, so its header and pixels are not read again.
            boolean shared = isFrameLoaded(group, loadIndex);
            if (flags[loadIndex] == 1 && cache[loadIndex] == null) {
                loaded = false;
                int index = loadIndex;
                byte[] info = images2[loadIndex];
                int palette = (info[0] & 255) << 8 | info[1] & 255;
                int bitsPerPixel = info[2] & 255;
                if (!shared) {
                    sheetWidth = dataStream.readUnsignedShort();
                    sheetHeight = dataStream.readUnsignedShort();
                    sheetLoaded = true;
                    // sheetPixels aliases dataBuffer. Anything else that writes dataBuffer, such
                    // as readResource, replaces the shared sheet.
                    sheetPixels = dataBuffer;
                    readInto(dataStream, sheetPixels, 0, sheetWidth * sheetHeight);
                }

                byte[] codeMap = palettes[palette];
                byte[] colorMap = colorMaps[palette];
                int width = sheetWidth;
                int height = sheetHeight;
                boolean rotated = decodeImagePixels(rgbBuffer, sheetPixels, width, height, codeMap, colorMap, bitsPerPixel);
                // When decodeImagePixels reports a rotated result, width and height swap.
                Image image = Image.createRGBImage(rgbBuffer, rotated ? height : width, rotated ? width : height, true);
                loadProgress[1]++;
                cache[index] = image;
                created = true;
            }
        } catch (Exception ex) {
        }

        // loadIndex advances even after an exception, so a failing entry is skipped rather than
        // retried.
        loadIndex++;
        return created;
    }

    private static boolean isFrameLoaded(int group, int index) {
        // Walks back through the same group until it finds a cached entry. Uncached entries are
        // crossed, but a group change ends the walk.
        if (sheetLoaded && index > 0 && group == getFrameGroup(index - 1)) {
            if (cache[index - 1] != null) {
                return true;
            }
            return isFrameLoaded(group, index - 1);
        }
        return false;
    }

    private static int getFrameGroup(int frameIndex) {
        byte[] info = images2[frameIndex];
        return (info[3] & 255) << 8 | info[4] & 255;
    }

    private static int getPartCount(int frameIndex) {
        byte[] frame = frames[frameIndex];
        int offset = 9 + ((frame[8] & 255) << 2);
        return (frame[offset] & 255) << 8 | frame[offset + 1] & 255;
    }

    private static int getPartIndex(int frameIndex, int partIndex) {
        byte[] frame = frames[frameIndex];
        int offset = 9 + ((frame[8] & 255) << 2);
        // Part numbers wrap modulo the part count: with three parts, part 4 reads entry 1. A frame
        // with zero parts throws here.
        int index = offset + 2 + (partIndex % ((frame[offset] & 255) << 8 | frame[offset + 1] & 255) << 1);
        return (frame[index] & 255) << 8 | frame[index + 1] & 255;
    }

    private static int drawText(int channel, String text, int x, int y, int mode) {
        return drawChars(channel, screenGraphics, text, 0, text.length(), x, y, mode);
    }

    private static int drawChars(
        int channel,
        Graphics g,
        Object text,
        int start,
        int end,
        int x,
        int y,
        int mode
    ) {
        // end is a character count, not an index: characters from start to start + end - 1 are
        // drawn. Returns the drawn width, or 0 for a font whose type byte isn't 1 or for empty
        // input.
        if (images[channel][0] != 1 || end == 0) {
            return 0;
        }

        byte[] desc = images[channel];
        boolean isString = text instanceof String;
        int baseY = y + desc[3];
        int frame = desc[7];
        int shadowFrame = desc[9];
        boolean hasShadow = desc[8] != 0;
        int lineHeight = lineHeight(channel);
        int symbolW = getFrameWidth(frame);
        int shadowOffsetY = desc[6];
        int pos = x;

        // Uses the same anchor bits as drawSpriteFrame, plus 64 for baseline, which raises the
        // text by lineHeight minus desc[4].
        if ((mode & 8) > 0) {
            pos -= measureText2(channel, text, start, end);
        } else if ((mode & 1) > 0) {
            pos -= measureText2(channel, text, start, end) >> 1;
        }

        if ((mode & 32) > 0) {
            baseY -= lineHeight;
        } else if ((mode & 2) > 0) {
            baseY -= lineHeight >> 1;
        } else if ((mode & 64) > 0) {
            baseY -= lineHeight - desc[4];
        }

        int startX = pos;
        int extraTrail = 0;
        for (int i = start; i < start + end; i++) {
            // A character's spacing is added before the next character, so the last one's spacing
            // is left out unless it has no glyph.
            pos += extraTrail;
            char ch = isString ? ((String) text).charAt(i) : ((char[]) text)[i];
            int symbolIndex = glyphAdvance(channel, ch);
            extraTrail = glyphSpacing(channel, ch);

            // -2 marks a character the font lacks and draws a filled 0xFF0000 box one cell wide.
            // -1 draws nothing but still advances.
            if (symbolIndex == -2) {
                g.setColor(16711680);
                fillRectangle(g, pos, baseY, symbolW, lineHeight);
            } else if (symbolIndex != -1) {
                drawSpriteFrame(g, frame, pos, baseY, symbolIndex);

                if (hasShadow) {
                    int cmIndex = images[channel][11];
                    short[] map = glyphRanges[cmIndex];
                    int range = findRangeIndex(map, ch);
                    // Ranges are triples: entry 0 is the first character and entry 2 is the offset
                    // into glyphMaps. With a start of 65 and an offset of 10, 'C' reads index 12.
                    // A negative range index means no shadow glyph.
                    int mapIndex = range >= 0 ? glyphMaps[cmIndex][map[range * 3 + 2] + ch - map[range * 3]] : (byte) -1;

                    if (mapIndex != -1) {
                        drawSpriteFrame(g, shadowFrame, pos, baseY + shadowOffsetY, mapIndex);
                    }
                }
            }

            pos += glyphExtent(channel, ch);
            if (symbolIndex == -1 && i == start + end - 1) {
                pos += extraTrail;
            }
        }

        targetIndex = 0;
        return end == 0 ? 0 : pos - startX;
    }

    private static int charAdvance(int channel, char ch) {
        if (images[channel][0] == 1) {
            return glyphExtent(channel, ch);
        }
        return 0;
    }

    private static int charSpacing(int channel, char ch) {
        if (images[channel][0] == 1) {
            return glyphSpacing(channel, ch);
        }
        return 0;
    }

    private static int textWidth(int channel, Object text) {
        if (text instanceof String) {
            return measureText(channel, text, 0, ((String) text).length());
        }
        return measureText(channel, text, 0, ((char[]) text).length);
    }

    private static int measureText(int channel, Object text, int start, int end) {
        if (images[channel][0] == 1) {
            return measureText2(channel, text, start, end);
        }
        return 0;
    }

    static final int getFontWidth(int channel) {
        if (images[channel][0] == 1) {
            return lineHeight(channel);
        }
        return 0;
    }

    private static boolean needsFallback(String text, int channel) {
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            // These four characters never force a fallback; any other character without a glyph
            // does.
            if (c != '{' && c != '}' && c != '|' && c != '_'
                && glyphAdvance(channel, c) == -2) {
                return true;
            }
        }
        return false;
    }
}
