import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {

	private static AppTHQpuqu instance;

	private static Object lock = new Object();

	private static String statusText;

	private static Image logoImage;

	private static Image logoImage2;

	private static int screenWidth;

	protected static int screenHeight;

	private static int scrollOffset;

	private static int scrollOffset2;

	private static int[] levelScores = new int[72];

	private static int levelScore;

	private static final int[] colorTable = new int[16];

	private static int commandCount;

	protected static final Object[] slots = new Object[15];

	private static TrackDescriptor[] entries = new TrackDescriptor[15];

	private static SoundPlayer[] activeSlots = new SoundPlayer[1];

	private static boolean[] enabledFlags = { true, true, true };

	private static boolean paused;

	private static boolean busy;

	private static int[] levelCounts = { 1, 1, 1 };

	private static int[] columnSizes = { 1, 1, 1 };

	private static boolean[] dirty = new boolean[3];

	private static int[] selectedSlots = { -1, -1, -1 };

	private static int STATE_SETUP = 1;

	private static int STATE_ACTIVE = 2;

	private static int STATE_OVER = 3;

	private static String[] strings = new String[614];

	private static final int[] stringLengths = new int[614];

	private static String currentText;

	private static int[] offsets = new int[91];

	private static int[] counters;

	private static DataInputStream dataStream;

	private static int filterMask;

	private static int cursor;

	private static int count;

	private static byte[][] effectFrames;

	private static String gameUrlKey;

	private static int currentScreen;

	public static byte[] audioData;

	public static boolean debugFlag;

	// Packed command: bits 28-31 kind, 22-27 unit, 15-21 level, 0-14 parameter.
	private static final boolean tryAssignUnit(int packed) {
		int unitId = (packed & 0xfc00000) >> 22;
		int level = (packed & 0x3f8000) >> 15;
		int param = packed & 0x7fff;
		int kind;
		// Arithmetic >> keeps the sign, so kind decodes as written only for 0-7. slot indexes the
		// three per-channel arrays, so kind must be 1-3 here.
		int slot = (kind = (packed & 0xf0000000) >> 28) - 1;
		if (entries[unitId] == null) {
			return true;
		}
		if (kind == 1) {
			if (busy) {
				return true;
			}
		} else {
			// Channels 1 and 2 hold one selected unit each. A repeat request for that unit only
			// changes its volume, and is refused while busy.
			if (unitId == selectedSlots[1] || unitId == selectedSlots[2]) {
				if (busy) {
					return false;
				}
				SoundPlayer channel;
				if ((channel = findActiveSlot(unitId)) != null) {
					channel.setVolume(level);
					return true;
				}
				return false;
			}
			for (int j = 0; j < 1; j++) {
				if (activeSlots[0] != null && activeSlots[0].isPlaying() && activeSlots[0].getTrack().getIndex() == unitId) {
					findActiveSlot(unitId).setVolume(level);
					selectedSlots[slot] = unitId;
					return true;
				}
			}
		}
		if (!busy) {
			int side = slot;
			if ((enabledFlags[side] && levelCounts[side] != 0 ? 1 : 0) != 0) {
				// The request is ignored while the selected track's position is past the new
				// track's length.
				if (slot != 0 && selectedSlots[slot] != -1 && findActiveSlot(selectedSlots[slot]).getPosition() > entries[unitId].getLength()) {
					return true;
				}
				SoundPlayer channel = null;
				for (int k = 0; k < 1; k++) {
					SoundPlayer candidate;
					if ((candidate = activeSlots[0]) != null && !candidate.isPlaying()) {
						if (candidate.getTrack() == entries[unitId]) {
							if (candidate.start(param, level)) {
								// Channel 0 never records a selected unit, so selectedSlots[0]
								// stays -1.
								if (slot != 0) {
									selectedSlots[slot] = unitId;
								}
								return true;
							}
							return false;
						}
						channel = candidate;
					}
				}
				if (channel == null) {
					TrackDescriptor desc;
					int length = (desc = entries[unitId]).getLength();
					int codec = desc.getCodec();
					int best = -1;
					int bestDist = Integer.MAX_VALUE;
					for (int k = 0; k < 1; k++) {
						if (activeSlots[0] != null && activeSlots[0].isPlaying()) {
							int dist = activeSlots[0].getPosition();
							int otherCodec;
							// A playing track is pre-empted only if its position does not exceed
							// the new track's length. A nonzero-codec track yields to a codec-0
							// track only when strictly shorter.
							if ((otherCodec = activeSlots[0].getTrack().getCodec()) == 0 && dist <= length && dist <= bestDist || otherCodec != 0 && codec == 0 && dist < length && dist < bestDist || otherCodec != 0 && codec != 0 && dist <= length && dist < bestDist) {
								best = k;
							}
						}
					}
					SoundPlayer candidate;
					if (best != -1) {
						boolean looped = activeSlots[0].getTrack().isLooped();
						int index = activeSlots[0].getTrack().getIndex();
						int otherCodec = activeSlots[0].getTrack().getCodec();
						int volume = activeSlots[0].getVolume();
						// releaseUnit subtracts 4 from the kind, so kind otherCodec + 4 stops this
						// unit on the channel numbered by its codec.
						releaseUnit(packCommand(otherCodec + 4, index, 0, 0));
						if (looped && otherCodec != codec) {
							// Re-queue the interrupted looping track unless a pending command already covers it.
							int free = 1;
							for (int j = 0; j < commandCount; j++) {
								int cmdKind = (colorTable[j] & 0xf0000000) >> 28;
								int cmdUnit = (colorTable[j] & 0xfc00000) >> 22;
								// A kind-7 command anywhere in the queue blocks the re-queue. So
								// does a pending stop or play for the same unit on that channel.
								if (cmdKind == 7 || cmdKind == otherCodec + 4 && (cmdUnit == -1 || cmdUnit == index) || cmdKind == otherCodec + 1 && cmdUnit == index) {
									free = 0;
									break;
								}
							}
							if (free != 0) {
								addCommand(otherCodec + 1, index, volume, 0);
							}
						}
						candidate = activeSlots[0];
					} else {
						candidate = null;
					}
					channel = candidate;
				}
				if (channel != null) {
					channel.setTrack(entries[unitId]);
					if (channel.start(param, level)) {
						if (slot != 0) {
							selectedSlots[slot] = unitId;
						}
						return true;
					}
					return false;
				}
				return false;
			}
		}
		// Reached only while busy, or with the channel disabled or at level 0. Nothing starts, and
		// the result depends only on whether the track loops.
		if (!entries[unitId].isLooped()) {
			return true;
		}
		return false;
	}

	private static final void releaseUnit(int packed) {
		int unitId = (packed & 0xfc00000) >> 22;
		int kind;
		int slot = (kind = (packed & 0xf0000000) >> 28) - 4;
		for (int j = 0; j < 1; j++) {
			// Unit 63 stands for every unit on the channel.
			if (activeSlots[0] != null && activeSlots[0].isPlaying() && activeSlots[0].getTrack().getCodec() == slot && (unitId == 63 || activeSlots[0].getTrack().getIndex() == unitId)) {
				activeSlots[0].stop();
			}
		}
		if (slot != 0) {
			selectedSlots[slot] = -1;
		}
	}

	private static final void setChannelVolume(int level, int channelId) {
		if (levelCounts[channelId] == level) {
			return;
		}
		int previous = levelCounts[channelId];
		if (level == 0 && previous != 0) {
			setChannelEnabled(false, channelId);
		} else if (level != 0 && previous == 0) {
			setChannelEnabled(true, channelId);
		} else {
			dirty[channelId] = true;
		}
		// This overwrites the level that setChannelEnabled(true) restores, so the passed level
		// wins.
		levelCounts[channelId] = level;
	}

	private static void loadAudioTable() {
		if (!paused) {
			Object holder = null;
			try {
				InputStream resourceAsStream = ((Object) instance).getClass().getResourceAsStream("/audio");
				DataInputStream stream;
				(stream = new DataInputStream(resourceAsStream)).skipBytes(3);
				int trackCount = stream.readUnsignedByte();
				int offset = 4;
				for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
					offset++;
					if (stream.readBoolean()) {
						boolean looped = stream.readBoolean();
						int format = stream.readUnsignedByte();
						int codec = stream.readUnsignedByte();
						int length = stream.readUnsignedByte();
						boolean flag = stream.readBoolean();
						byte parentByte = stream.readByte();
						offset += 6;
						int parent = parentByte;
						if (parentByte == -1) {
							parent = trackIndex;
						}
						// Tracks sharing another track's data point at that track's data offset.
						int start = offset;
						if (parent != trackIndex) {
							start = entries[parent].getPriority();
						}
						entries[trackIndex] = new TrackDescriptor(trackIndex, format, codec, length, looped, flag, parent, start);
						if (parentByte == -1) {
							int size = stream.readInt();
							stream.skipBytes(size);
							offset += size + 4;
						}
					}
				}
				stream.close();
				// One player serves every channel, so each loop over activeSlots runs once.
				for (int j = 0; j < 1; j++) {
					activeSlots[j] = new SoundPlayer2();
				}
			} catch (Exception e1) {
			}
			// Set even when reading fails, so the table is read at most once and a failed read is
			// not retried.
			paused = true;
		}
	}

	private static final byte[] readRecordData(TrackDescriptor desc) {
		try {
			// The stream only moves forward. count is the current position, so records must be
			// requested in ascending position order. Afterwards count points just past the data.
			dataStream.skipBytes(desc.getPriority() - count);
			int size;
			byte[] bytes = new byte[size = dataStream.readInt()];
			readInto(dataStream, bytes, 0, size);
			count = desc.getPriority() + 4 + size;
			return bytes;
		} catch (Exception e1) {
			return null;
		}
	}

	private static final boolean isUnitReady(int offset, int unitId) {
		if (slots[unitId] == null && entries[unitId] != null && entries[unitId].getOffset() == offset) {
			return true;
		}
		return false;
	}

	/**
	 * Loads at most one unit per call. cursor, count and dataStream are shared with the string
	 * loader, so the two loaders must not run at the same time.
	 */
	private static boolean advanceLoader() {
		if (cursor < 15) {
			boolean active = isChannelActive(cursor);
			int needsLoad = slots[cursor] == null && active ? 1 : 0;
			int start;
			int probe = (start = cursor) + 1;
			int found;
			while (true) {
				if (probe >= 15) {
					found = 0;
					break;
				}
				if (isUnitReady(start, probe)) {
					found = 1;
					break;
				}
				probe++;
			}
			int shareFlag = found;
			if (needsLoad != 0 || shareFlag != 0) {
				Object loaded;
				// Data is read even for an inactive unit when a later unit shares it (its
				// getOffset() equals this index), so the sharing units still receive it.
				if (needsLoad == 0 && (shareFlag == 0 || slots[cursor] != null)) {
					loaded = slots[cursor];
				} else {
					int idx = cursor;
					loaded = readRecordData(entries[idx]);
				}
				if (needsLoad != 0) {
					int idx = cursor;
					slots[idx] = loaded;
				}
				if (shareFlag != 0) {
					for (int idx = cursor + 1; idx < 15; idx++) {
						if (isUnitReady(cursor, idx)) {
							slots[idx] = loaded;
						}
					}
				}
			}
			if (active) {
				counters[1]++;
			}
			cursor++;
		}
		// Also returns true on later calls once all 15 units are done.
		if (cursor == 15) {
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (Exception e1) {
				}
				dataStream = null;
			}
			return true;
		}
		return false;
	}

	static final void refreshChannel(int channelId) {
		if (channelId != 1 && channelId != 2) {
			return;
		}
		int unitId;
		if ((unitId = selectedSlots[channelId]) == -1) {
			return;
		}
		TrackDescriptor desc;
		if ((desc = entries[unitId]) == null) {
			return;
		}
		SoundPlayer channel;
		if ((channel = findActiveSlot(unitId)) == null) {
			return;
		}
		int volume = channel.getVolume();
		// Stops everything on the channel, then re-queues a looping track at its current volume.
		addCommand(channelId + 4, 63, 0, 0);
		if (desc.isLooped()) {
			addCommand(channelId + 1, unitId, volume, 0);
		}
	}

	private static boolean isChannelActive(int unitId) {
		if (entries[unitId] != null && (tableLookup(7, unitId, 0) & filterMask) != 0) {
			return true;
		}
		return false;
	}

	private static final SoundPlayer findActiveSlot(int unitId) {
		for (int j = 0; j < 1; j++) {
			SoundPlayer channel;
			if ((channel = activeSlots[0]) != null && channel.getTrack() != null && channel.getTrack().getIndex() == unitId && channel.isPlaying()) {
				return channel;
			}
		}
		return null;
	}

	private static final void setChannelEnabled(boolean enabled, int channelId) {
		if (enabled != enabledFlags[channelId]) {
			enabledFlags[channelId] = enabled;
			if (enabled) {
				if (columnSizes[channelId] != 0) {
					levelCounts[channelId] = columnSizes[channelId];
				} else {
					levelCounts[channelId] = 1;
				}
				if (channelId != 0) {
					for (int j = 0; j < 1; j++) {
						// Resuming marks the channel dirty; pausing on disable clears the mark.
						if (activeSlots[0] != null && activeSlots[0].getTrack() != null && activeSlots[0].getTrack().getCodec() == channelId) {
							activeSlots[0].tryResume();
							dirty[channelId] = true;
						}
					}
					return;
				}
			} else {
				// The level is saved so a later enable restores it; a saved 0 restores as 1.
				columnSizes[channelId] = levelCounts[channelId];
				levelCounts[channelId] = 0;
				if (channelId == 0) {
					// Disabling channel 0 queues a stop of every unit (kind 4, unit 63) instead of
					// pausing the player.
					addCommand(4, 63, 0, 0);
					return;
				}
				for (int j = 0; j < 1; j++) {
					if (activeSlots[0] != null && activeSlots[0].getTrack() != null && activeSlots[0].getTrack().getCodec() == channelId) {
						activeSlots[0].updateState(false);
						dirty[channelId] = false;
					}
				}
			}
		}
	}

	static final String getString(int index) {
		if (index < 0) {
			return null;
		}
		return strings[index];
	}

	private static String getShiftedString(int index) {
		return strings[index + 74];
	}

	private static void loadStringOffsets() {
		try {
			DataInputStream stream;
			(stream = new DataInputStream(((Object) instance).getClass().getResourceAsStream(new StringBuffer().append('/').append(gameUrlKey).toString()))).readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			int entryCount = stream.readUnsignedShort();
			int offset = 5;
			for (int k = 0; k < entryCount; k++) {
				int id = stream.readUnsignedShort();
				offset += 2;
				// Stores the position of the entry's size field. This is never below 7 (5 header
				// bytes plus the 2-byte id), so 0 can mean the string is absent. Each id must be
				// below 614.
				stringLengths[id] = offset;
				int size = stream.readUnsignedShort();
				stream.skipBytes(size);
				offset += size + 2;
			}
			stream.close();
			return;
		} catch (Exception e1) {
			return;
		}
	}

	private static int countLoadedStrings() {
		int pending = 0;
		for (int i = 0; i < 614; i++) {
			// Strings outside the current filter are dropped. The count covers wanted strings that
			// exist in the file but are not yet loaded.
			if ((tableLookup(5, i, 0) & filterMask) != 0) {
				if (strings[i] == null && stringLengths[i] != 0) {
					pending++;
				}
			} else {
				strings[i] = null;
			}
		}
		return pending;
	}

	private static void openStringStream() {
		if (dataStream == null) {
			dataStream = new DataInputStream(((Object) instance).getClass().getResourceAsStream(new StringBuffer().append('/').append(gameUrlKey).toString()));
			count = 0;
			// Starts at -1 so advanceStringCursor lands on the first wanted string that exists.
			cursor = -1;
			advanceStringCursor();
		}
	}

	/**
	 * One string per call. The block after each size field is itself in readUTF form, with its own
	 * length prefix. count is set from the outer size either way, so the read position stays right
	 * whether the string was read or skipped.
	 */
	private static boolean loadNextString() {
		int loaded = 0;
		while (cursor < 614 && loaded == 0) {
			try {
				dataStream.skipBytes(stringLengths[cursor] - count);
				int textLength = dataStream.readUnsignedShort();
				if (strings[cursor] == null) {
					strings[cursor] = dataStream.readUTF();
					counters[1]++;
					loaded = 1;
				} else {
					dataStream.skipBytes(textLength);
				}
				count = stringLengths[cursor] + 2 + textLength;
				advanceStringCursor();
			} catch (Exception e1) {
			}
		}
		// Set after every call, so these two entries stay fixed whatever the file holds.
		strings[100] = "BUY GAME";
		strings[102] = "START TRIAL";
		if (cursor == 614) {
			try {
				dataStream.close();
			} catch (Exception e1) {
			}
			dataStream = null;
			return true;
		}
		return false;
	}

	// Loads every string, checks each one listed in /$check against its layout limits
	// and collects "id:state" for those that do not fit.
	private static void buildStatusText() {
		// Acts as a toggle: a second call clears the report and requests a redraw.
		if (currentText != null) {
			currentText = null;
			requestRedraw(true);
			return;
		}
		int savedFilter = filterMask;
		// -1 matches every filter bit, so every string loads for checking. Afterwards the original
		// filter is restored and strings outside it are dropped again.
		filterMask = -1;
		countLoadedStrings();
		openStringStream();
		while (!loadNextString());
		StringBuffer buffer = new StringBuffer();
		try {
			DataInputStream stream;
			for (short id = (stream = new DataInputStream((InputStream) ((Object) instance).getClass().getResourceAsStream("/$check"))).readShort(); id != -1; id = stream.readShort()) {
				int limitOne = stream.readUnsignedShort();
				int limitTwo = stream.readUnsignedShort();
				int frameOne = stream.readUnsignedByte();
				int frameTwo = stream.readUnsignedByte();
				byte kindByte;
				int isKindOne = (kindByte = stream.readByte()) == 1 ? 1 : 0;
				int isKindTwo = kindByte == 2 ? 1 : 0;
				String text;
				if ((text = getString(id)) != null) {
					int kindTwo = isKindTwo;
					int kindOne = isKindOne;
					int frameA = frameOne;
					int frameB = frameTwo;
					int limitB = limitTwo;
					int limitA = limitOne;
					String str = text;
					int state;
					// STATE_OVER marks text whose line breaks do not all fall after ' ', '-', '_'
					// or '|'. STATE_SETUP marks text past a limit; in the plain case a limit of 0
					// or below is not checked.
					if (effectFrames[frameA][0] == 1 && needsFallback(str, frameA)) {
						state = STATE_ACTIVE;
					} else if (effectFrames[frameB][0] == 1 && needsFallback(str, frameB)) {
						state = STATE_ACTIVE;
					} else {
						int fontWidth = getFontWidth(frameA);
						if (kindOne != 0) {
							int layoutWidth;
							state = checkWordsFit(str, limitA, frameB, frameA) ? ((layoutWidth = layoutText(limitA, limitB, str, frameB, frameA)) > limitB ? STATE_SETUP : 0) : STATE_OVER;
						} else if (kindTwo != 0) {
							state = checkWordsFit(str, limitA, frameB, frameA) ? (fontWidth > limitB ? STATE_SETUP : 0) : STATE_OVER;
						} else {
							byte[] frame;
							int frameHeightLimit = effectFrames[frameA][0] == 1 ? getFrameHeight((frame = effectFrames[frameA])[7]) - frame[6] : fontWidth;
							int textWidthValue;
							state = ((textWidthValue = textWidth(frameA, str)) > limitA && limitA > 0 || frameHeightLimit > limitB && limitB > 0) ? STATE_SETUP : 0;
						}
					}
					int result = state;
					if (state != 0) {
						if (((StringBuffer) buffer).length() != 0) {
							buffer.append(", ");
						}
						// Entries read like "12:1, 40:3", with the state constant as the number.
						buffer.append((int) id);
						buffer.append(':');
						buffer.append(result);
					}
				}
			}
			stream.close();
			System.gc();
			try {
				Thread.sleep(50L);
			} catch (Exception ex) {
			}
		} catch (Exception ex) {
		}
		filterMask = savedFilter;
		countLoadedStrings();
		openStringStream();
		while (!loadNextString());
		currentText = buffer.toString();
	}

	private static void drawStatusText(Graphics graphics, int width, int height) {
		if (currentText != null) {
			if (currentText.length() > 0) {
				graphics.setColor(16711680);
				fillRectangle(graphics, 0, 0, width, height);
				graphics.setColor(16777215);
				int length = currentText.length();
				Font font = graphics.getFont();
				int pos = 0;
				int lineNo = 0;
				int lineHeight = font.getHeight();
				while (pos < length) {
					String source = currentText;
					int start = pos;
					int maxWidth = width;
					Font font1 = font;
					int length1;
					int lineEnd = (length1 = source.length()) - start;
					int lineLen;
					wrap: {
						int space;
						// A line ends after the last space that still fits. If even the first word
						// is too wide, the rest of the text goes on one line, so each pass always
						// advances.
						if ((space = source.indexOf(32, start)) >= 0) {
							while (font1.substringWidth(source, start, space - start) < maxWidth && space < length1) {
								lineEnd = space - start + 1;
								if ((space = source.indexOf(32, space + 1)) < 0) {
									space = length1;
									if (font1.substringWidth(source, start, space - start) < maxWidth) {
										lineLen = length1 - start;
										break wrap;
									}
								}
							}
						}
						lineLen = lineEnd;
					}
					int chunk = lineLen;
					graphics.drawSubstring(currentText, pos, chunk, 0, lineNo * lineHeight, 0);
					pos += chunk;
					lineNo++;
				}
				return;
			}
			// An empty report, meaning every string passed, shows as a green top half instead.
			graphics.setColor(65280);
			fillRectangle(graphics, 0, 0, width, height >> 1);
		}
	}

	private static void advanceStringCursor() {
		cursor++;
		while (cursor < 614 && ((tableLookup(5, cursor, 0) & filterMask) == 0 || stringLengths[cursor] == 0)) {
			cursor++;
		}
	}

	private static final boolean checkWordsFit(String text, int limit, int first, int second) {
		int length = text.length();
		int pos = 0;
		int lastSpace = -1;
		int advance;
		while (pos < length && (advance = measureLine(lastSpace = lineBreakAt(lastSpace, text, pos, first, second), limit, text, pos)) != 0 && (pos += advance) < length) {
			char ch;
			if ((ch = text.charAt(pos - 1)) != ' ' && ch != '-' && ch != '_' && ch != '|') {
				return false;
			}
		}
		return true;
	}

	private static String decodeUnicodeEscapes(String s) {
		StringBuffer buffer = new StringBuffer();
		if (s != null) {
			int escape = s.indexOf("\\u");
			int lastEnd = -2;
			int length = s.length();
			for (; escape < length && escape >= 0; escape = s.indexOf("\\u", escape + 1)) {
				if (escape > 0) {
					buffer.append(s.substring(lastEnd >= 0 ? lastEnd + 6 : 0, escape));
				}
				String hex;
				((StringBuffer) buffer).append((char) (short) Short.parseShort((hex = s.substring(escape + 2, escape + 6)).trim(), 16));
				lastEnd = escape;
			}
			if (lastEnd >= 0) {
				buffer.append(s.substring(lastEnd + 6));
			} else if (lastEnd == -2) {
				buffer.append(s);
			}
		}
		return buffer.toString();
	}

	private static int abs(int value) {
		if (value < 0) {
			return -value;
		}
		return value;
	}

	static final int maxOf(int a, int b) {
		if (a > b) {
			return a;
		}
		return b;
	}

	static final int minOf(int a, int b) {
		if (a < b) {
			return a;
		}
		return b;
	}

	static final int clampValue(int value, int low, int high) {
		if (value < low) {
			return low;
		}
		if (value > high) {
			return high;
		}
		return value;
	}

	static final int cosScaled(int angle, int scale) {
		return sinScaled(angle + 90, scale);
	}

	// Sine in 16.16 fixed point from a quarter-wave table, multiplied by scale.
	static final int sinScaled(int angle, int scale) {
		int deg = angle % 360;
		long result = 0L;
		// Example: -30 becomes 330, quadrant 3, giving -offsets[30]; 200 gives -offsets[20].
		// offsets must hold 91 entries, for 0 to 90 degrees.
		if (deg < 0) {
			deg += 360;
		}
		switch (deg / 90) {
			case 0:
				result = (long) offsets[deg];
				break;
			case 1:
				result = (long) offsets[180 - deg];
				break;
			case 2:
				result = (long) (-offsets[deg - 180]);
				break;
			case 3:
				result = (long) (-offsets[360 - deg]);
				break;
		}
		// >> 16 rounds toward negative infinity, so negative results round down.
		return (int) (result * (long) scale >> 16);
	}

	/**
	 * bound must be positive.
	 */
	static final int randomBelow(int bound) {
		return abs(RandomSource.nextRandom()) % bound;
	}

	// Replaces a "{n}"-style placeholder whose number equals index with value.
	private static void replacePlaceholder(StringBuffer buffer, int index, String value) {
		for (int pos = 0; pos < buffer.length(); pos++) {
			if (buffer.charAt(pos) == '{') {
				int number = 0;
				int k = pos + 1;
				while (k < pos + 4 && k < buffer.length()) {
					int digit;
					if ((digit = buffer.charAt(k) - 48) >= 0 && digit < 10) {
						number = number * 10 + digit;
						k++;
						continue;
					}
					// 77 is '}' minus '0'. Up to three digits are read, so "{5}" matches index 5
					// and "{}" matches index 0. pos moves past the inserted value so it is not
					// rescanned.
					if (digit == 77 && number == index) {
						k++;
						buffer.delete(pos, k);
						buffer.insert(pos, value);
						pos += value.length() - 1;
					}
					break;
				}
			}
		}
	}

	private static String splitCsvField(String text, int field, char separator) {
		int length = text.length();
		int end;
		// Fields are zero-based and split on commas: "a,b,c" with field 1 gives "b". Past the last
		// field the result is null.
		for (int start = 0; start < length - 1; start = end + 1) {
			if ((end = text.indexOf(44, start)) == -1) {
				end = length;
			}
			if (field == 0) {
				return text.substring(start, end);
			}
			field--;
		}
		return null;
	}

	static final int countBits(int value) {
		int bits = 0;
		// Runs 32 times until the bit shifts out to 0, so a negative value counts its sign bit.
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((value & bit) != 0) {
				bits++;
			}
		}
		return bits;
	}

	private static int dpadX(int dir) {
		// Bit 2 gives +1 and bit 8 gives -1; with both set they cancel, e.g. dir 10 gives 0.
		return ((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1);
	}

	private static int dpadY(int dir) {
		// Bit 4 gives +1 and bit 1 gives -1.
		return ((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1);
	}

	// Two ints packed into one long: high word and low word.
	static long packLongs(int high, int low) {
		// low is masked so its sign extension does not clear high: packLongs(1, -1) is
		// 0x1FFFFFFFF.
		return (long) high << 32 | (long) low & 0xffffffffL;
	}

	private static long addPacked(long a, long b) {
		// The halves wrap independently; a carry out of the low word never reaches the high word.
		return (long) ((int) (a >> 32) + (int) (b >> 32)) << 32 | (long) ((int) a + (int) b) & 0xffffffffL;
	}

	private static long subtractPacked(long a, long b) {
		return (long) ((int) (a >> 32) - (int) (b >> 32)) << 32 | (long) ((int) a - (int) b) & 0xffffffffL;
	}
}
