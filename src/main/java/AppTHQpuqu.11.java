import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
   private static GameView canvas;
   private static byte[] resourceBytes;
   private static int loadStep;
   private static AppTHQpuqu instance;
   private static String statusText;
   private static Image logoImage2;
   protected static Graphics screenGraphics;
   private static int screenWidth;
   protected static int screenHeight;
   private static int cursorIndex;
   private static int cursorOffset;
   protected static final Object[] objectSlots = new Object[15];
   private static boolean busy;
   private static int[] levelCounts = {1, 1, 1};
   private static int retryLimit = 3;
   private static int[] counters = new int[91];
   private static int[] counterLimits;
   private static byte[] recordBytes;
   private static DataInputStream dataStream;
   private static int filterMask;
   private static int cursor;
   private static int count;
   private static int[] valueTable;
   private static boolean paused2;
   private static boolean isRunning;
   private static boolean dirty2;
   private static boolean dirty1;
   private static long startTime2;
   private static boolean soundOn;
   private static boolean dirty3;
   private static byte[][] byteTables;
   private static byte[][] levelTables;
   private static byte[][] mapTables;
   private static Image[] frameImages;
   private static byte[] imagePixels;
   private static byte[] paletteBytes;
   private static int imageHeight;
   private static boolean gameOver;
   private static int imageCount;
   private static byte[][] spriteTables;
   private static String title;
   private static int fontIndex;
   private static int hintSquare;
   private static int activeCount;
   private static int[][] grid;
   private static int[] columnHeights;
   private int flag;
   private static int itemCount;
   private static int languageIndex;
   private static String message;
   private static int levelA;
   private static int activeSlotIndex;
   private static int cursorColumn;
   private static int savedIndexA;
   private static int powerValue;
   private static int animCounter;
   private static int animStep;
   private static int bufferIndex;
   private static byte[][] portraits;
   private static int[] screenSelection;
   private static int currentScreen;
   private static int[] buttonStates;
   private static int[] optionValues;
   private static int activeIndex;
   private static MenuList menu;
   private static boolean paused3;
   private static int currentTrack;
   private static int[] links;
   private static StringBuffer textBuffer;
   private static StringBuffer log;
   private static boolean demoMode;
   private static Image advertisementImage;
   private static Font smallFont;
   private static Font largeFont;
   private static String[] infoLines;
   private static boolean infoVisible;
   private static boolean buyPromptVisible;
   private static String[] labels;
   private static int[][] menuItems2;
   private static int menuDepth;
   private static int lastY;
   private static int rowLimit;
   private static byte counter;
   private static byte maxTimer;
   private static boolean hintShown;
   static byte flagTwo;
   private static Creature[] players;
   private static boolean finishedFlag;
   private static boolean refreshPending;
   private static int captureCount;
   private static boolean bonusFlag;
   private static boolean doneFlag;
   private static boolean cancelFlag;
   private static byte candidateCount;
   private static Stopwatch clock2;
   private static boolean blockedFlag;
   private static byte[] commandBytes;
   private static byte historyCount;
   private static byte axisX;
   private static byte activeSlot;
   private static byte[] choiceTable;
   private static byte[] prevStateBytes;
   private static byte[] flagBytes;
   private static byte[] expectedChoices;
   private static byte defaultCode;
   static byte[] pairTable;
   private static Creature player;
   private static boolean forceFlag;
   private static boolean locked;
   private static boolean hasUnlock;
   private static boolean levelUpFlag;
   public static byte[] sharedBytes;
   private static byte matchKey;
   public static boolean debugFlag;
   private static boolean gameLinkActive;

   // Negative codes are built-in actions; codes from 141 up pick the first command of a chain whose condition holds.
   private static final boolean runCommand(int code) {
      if (code == 0) {
         return false;
      } else if (code == -3) {
         return true;
      } else if (code == -2) {
         int slot = screenSelection[currentScreen];
         dispatchEvent(optionValues[slot]);
         return true;
      } else if (code == -1) {
         // Screen and queue are reset before the MIDlet is destroyed and reports it.
         currentScreen = 0;
         clearQueue();
         instance.destroyApp(true);
         instance.notifyDestroyed();
         return true;
      } else if (code == -4) {
         switchScene(links[currentScreen], true);
         return true;
      } else if (code >= 141) {
         int entry = tableLookup(2, code - 141, 0);

         int packed;
         // Each table-3 entry packs a condition in bits 0-7, a command in bits 8-15 and a
         // follow-on code from bit 16 up; the scan stops at the first entry whose condition holds,
         // so a chain needs such an entry or the scan runs past it. Example: 0x020537 tests
         // condition 55, runs command 5, then handles code 2.
         while (!checkCondition((packed = tableLookup(3, entry, 0)) & 255)) {
            ++entry;
         }

         dispatchCommand(packed >> 8 & 255);
         // The unsigned shift keeps the follow-on code non-negative; a follow-on of 0 makes the
         // recursive call return false and end the chain.
         runCommand(packed >>> 16);
         return true;
      } else {
         switchScene(code, false);
         return true;
      }
   }

   // Codes above 127 test the negated condition.
   private static final boolean checkCondition(int code) {
      boolean result = true;
      switch (code & 127) {
         case 1: {
            // Case 1 treats a missing player as zero; the other player cases read player directly.
            int value = player == null ? 0 : countBits(player.experience);
            result = value <= 0;
            break;
         }
         case 2:
            result = !locked && hasMovesLeft() && (isModeZero() || isModeThree());
            break;
         case 3:
            result = isModeZeroOrThree();
            break;
         case 4:
            result = isModeTwo();
            break;
         case 5:
            result = gap(activeSlotIndex, player.stats[activeSlotIndex]) <= player.energy;
            break;
         case 6: {
            boolean found = false;

            // pairTable holds 45 pairs of kind and level; a match needs the same kind and a level
            // above mood but no higher than growthRate.
            for(int idx = 0; idx < 45; ++idx) {
               byte minLevel = pairTable[(idx << 1) + 1];
               if (pairTable[idx << 1] == player.kind && minLevel > player.mood && minLevel <= player.growthRate) {
                  found = true;
                  break;
               }
            }

            result = found;
            break;
         }
         case 7: {
            String langOptions;
            if ((langOptions = instance.getAppProperty("Multi-Language-Options")) == null) {
               message = "en,de,es,fr,it";
            } else {
               langOptions = langOptions.trim();
               int langCount = formatNumber(langOptions);
               StringBuffer buffer = new StringBuffer();

               // Only languages in the built-in list are kept, in the property's order and
               // comma-joined; with no property the whole built-in list is used.
               for(int li = 0; li < langCount; ++li) {
                  String lang = splitCsvField(langOptions, li, ',');
                  if (findListIndex("en,de,es,fr,it", lang) != -1) {
                     if (buffer.length() != 0) {
                        buffer.append(",");
                     }

                     buffer.append(lang);
                  }
               }

               message = buffer.toString();
            }

            // This case always returns false; its work is the side effect of rebuilding the
            // language list and resetting the selection to entry 0.
            itemCount = formatNumber(message);
            // Cleared to -1 first so setLanguageIndex(0) does not see index 0 as already current.
            languageIndex = -1;
            setLanguageIndex(0);
            result = false;
            break;
         }
         case 8:
            result = isReady(player.stage);
            break;
         case 9:
            result = !contains(player.stage);
            break;
         case 10:
            result = isAvailable(true, player.stage);
            break;
         case 11:
            result = activeSlot >= 0 && flagBytes[activeSlot] == 1 && rowY(activeSlot);
            break;
         case 12:
            result = canSelect();
            break;
         case 13:
            result = !player.isInRange(12) || !hasEnough(5);
            break;
         case 14:
            result = axisX >= 3;
            break;
         case 15:
            result = !hasTarget() && isMatch(player.stage);
            break;
         case 16:
            result = findSelectedChoice() == -1 || flagBytes[activeSlot] == 1 && tableLookup(11, choiceTable[activeSlot], 13) != expectedChoices[activeSlot];
            break;
         case 17:
            result = canAdvance() || countBits(player.flags) < 4;
            break;
         case 18:
            result = hasEnough(18);
            break;
         case 19:
            result = !isSpecialKind(activeSlot) && player.stage == firstActive(activeSlot);
            break;
         case 20: {
            boolean ready;
            if (hasEnough(3)) {
               ready = hasPending() && commandBytes[0] == 35;
            } else {
               ready = false;
            }

            result = ready;
            break;
         }
         case 21:
            result = isReadyToAdvance();
            break;
         case 22:
            result = hasPending();
            break;
         case 23:
            result = isReadyToAdvance() && (historyCount > 1 || isMenuIdle());
            break;
         case 24:
            if (levelUpFlag) {
               // Testing this condition also fires event 9 whenever levelUpFlag is set.
               triggerEvent((byte)9, -1, -1);
            }

            result = levelUpFlag;
            break;
         case 25:
            result = player.status > 0;
            break;
         case 26:
            result = infoVisible;
            break;
         case 27:
            result = gameLinkActive;
            break;
         case 28:
            result = hintShown;
            break;
         case 29:
            result = buyPromptVisible && !hasEnough(18);
            break;
         case 30:
            result = demoMode;
            break;
         case 31:
            result = candidateCount == 0;
            break;
         case 32:
            result = refreshPending || bonusFlag;
            break;
         case 33:
            result = hasSelection();
            break;
         case 34:
            result = captureCount > 0;
            break;
         case 35:
            result = finishedFlag;
            break;
         case 36:
            result = isModeTwo() ? isCounterFull() || !players[0].isFull() : (isModeThree() ? hasFirstUnlockCheck(0, true) || hasFirstUnlockCheck(1, true) : !players[0].isFull() || !players[1].isFull());
            break;
         case 37:
            result = isModeTwo() && counter > maxTimer;
            break;
         case 38:
            result = isModeTwoOrThree();
            break;
         case 39:
            result = hasMovesLeft();
            break;
         case 40:
            result = isNotModeOne();
            break;
         case 41: {
            Creature p;
            // Only player 0 can satisfy this, since flagTwo must be 0.
            result = flagTwo == 0 && isSkillReady(p = players[flagTwo], p.pickSkill(cursorColumn)) && !blockedFlag && !hasPending();
            break;
         }
         case 42:
            result = doneFlag;
            break;
         case 43:
            result = cancelFlag;
            break;
         case 44:
            result = !isModeTwoOrThree() && isPhaseZero() && (!isPendingStart() || isWon()) && !hasPending();
            break;
         case 45:
            result = isPhaseZero();
            break;
         case 46:
            result = forceFlag || getCounterValue(17L) == 0;
            break;
         case 47:
            result = canStep();
            break;
         case 48:
            result = activeSlot >= 0 && choiceTable[activeSlot] == 0;
            break;
         case 49:
            result = getCounterValue(17L) < 2 || getCounterValue(16L) > 0;
            break;
         case 50:
            result = hasMatchingKey(player.stage, matchKey);
            break;
         case 51:
            result = locked;
            break;
         case 52:
            result = hasUnlock;
            break;
         case 53:
            result = rowY(activeSlot);
            break;
         case 54:
            result = activeSlot >= 0 && player.stage == prevStateBytes[activeSlot];
            break;
         case 55:
            result = true;
            break;
         case 56:
            result = canStep() || isMenuIdle();
            break;
         case 57:
            result = itemCount > 1;
            break;
         case 58:
            result = true;
            break;
         case 59:
            result = true;
            break;
         case 60:
            result = false;
            break;
         case 61:
            result = choiceTable[savedIndexA] >= 0;
            break;
         case 62: {
            int skill = player.computeSkillIndex(animCounter);
            result = player.hasCondition(skill) && !isBitSet(player.conditionsMet, skill);
            break;
         }
         case 63:
            result = canPlaceSelected();
            break;
         case 64:
            result = !canPlaceSelected() && countSetBits(player.conditionsLost) < 3;
            break;
         case 65:
            result = !player.isFullyTrained() && !isCurrentCharacterReady();
            break;
         case 66:
            result = countSetBits(player.conditions) > 0 && isCurrentCharacterReady();
            break;
         case 67:
            result = !player.isFullyTrained();
            break;
         case 68:
            result = true;
            break;
         case 69:
            result = countSetBits(player.conditionsLost) < minOf(countSetBits(player.conditionsMet), 3);
            break;
         case 70:
            result = true;
            break;
         case 71:
            result = isMaskSetCheck();
            break;
         case 72:
            result = axisX <= 0;
            break;
         case 73:
            result = countSetBits(player.skills) <= 0;
            break;
         case 74:
            result = player.isWithin(4 + animStep);
            break;
         default:
            break;
      }

      // Bit 7 only negates the test, so 130 is condition 2 inverted; unknown conditions, including
      // 0, leave result true.
      if (code > 127) {
         return !result;
      } else {
         return result;
      }
   }

   private static void updateSelection() {
      if (menu != null) {
         int e1 = menu.getOffset();
         if (currentTrack != e1) {
            // The entries in button slots 0 and 5 are removed before the new offset is queued.
            removeFromQueue(buttonStates[0]);
            removeFromQueue(buttonStates[5]);
            // -128 means the menu has no offset; checkCollisions may rebuild the queue, and the
            // rebuild's own updateSelection call stops here because currentTrack already matches.
            if (e1 != -128) {
               currentTrack = e1;
               addToQueue(e1);
            } else {
               currentTrack = -128;
               checkCollisions();
            }

            setSelectionActive(true);
         }
      }
   }

   static final void checkCollisions() {
      if (!paused3) {
         boolean needsUpdate = false;
         // Each screen has an 8-byte mask, one bit per cell of 64, with cell = row * 8 + bit.
         byte[] cellBits = portraits[currentScreen];

         search:
         for(int row = 0; row < 8; ++row) {
            byte bits = cellBits[row];
            int cell = row << 3;

            for(int bit = 0; bit < 8; ++bit) {
               if ((bits & 1 << bit) != 0) {
                  // The first cell whose condition no longer agrees with its queued state forces a
                  // full rebuild; the rest are not checked.
                  boolean matched = checkCondition(findSlotState(cell) & 255);
                  if (matched) {
                     if (!isQueued(cell)) {
                        needsUpdate = true;
                        break search;
                     }
                  } else if (isQueued(cell)) {
                     needsUpdate = true;
                     break search;
                  }
               }

               ++cell;
            }
         }

         if (needsUpdate) {
            clearQueue();
            applySlotFlags();
            setSelectionActive(true);
         }
      }
   }

   private static final int findSlotState(int cell) {
      // Entries are keyed by screen in the low 16 bits and cell above them, so cell 3 on screen 5
      // looks for 0x30005.
      int key = currentScreen | cell << 16;
      int rows = columnHeights[4];
      int cols = grid[4].length / rows;

      int row;
      for(row = 0; row < cols && tableLookup(4, row, 0) != key; ++row) {
      }

      // A cell with no entry gets state 0, which checkCondition treats as always true.
      return row == cols ? 0 : tableLookup(4, row, 1);
   }

   private static final void applySlotFlags() {
      byte[] cellBits = portraits[currentScreen];

      for(int row = 0; row < 8; ++row) {
         byte bits = cellBits[row];
         int cell = row << 3;

         for(int bit = 0; bit < 8; ++bit) {
            if ((bits & 1 << bit) != 0 && checkCondition(findSlotState(cell) & 255)) {
               addToQueue(cell);
            }

            ++cell;
         }
      }

      int row;
      // Pulls a positive selection back to the last queued option; with no options queued it
      // becomes -1.
      if ((row = screenSelection[currentScreen]) > 0 && row > activeIndex - 1) {
         screenSelection[currentScreen] = activeIndex - 1;
      }

      // Resetting currentTrack makes updateSelection re-apply any menu offset other than -128.
      currentTrack = -128;
      updateSelection();
   }

   private static void addToQueue(int value) {
      int slot;
      // Column 0 of table 1 gives the slot; slot 2 values join the option list, any other slot
      // holds a single value that is overwritten.
      if ((slot = tableLookup(1, value, 0)) == 2) {
         optionValues[activeIndex++] = value;
      } else {
         buttonStates[slot] = value;
      }
   }

   private static void removeFromQueue(int value) {
      // -128 is the empty marker and is never looked up.
      if (value != -128) {
         int slot;
         if ((slot = tableLookup(1, value, 0)) == 2) {
            for(int i = 0; i < activeIndex; ++i) {
               if (optionValues[i] == value) {
                  // Later options shift down one place to keep the list contiguous.
                  System.arraycopy(optionValues, i + 1, optionValues, i, optionValues.length - (i + 1));
                  --activeIndex;
                  break;
               }
            }
         } else {
            buttonStates[slot] = -128;
         }
      }
   }

   private static final boolean isQueued(int value) {
      int slot;
      if ((slot = tableLookup(1, value, 0)) == 2) {
         boolean queued = false;

         for(int i = 0; i < activeIndex; ++i) {
            if (optionValues[i] == value) {
               queued = true;
               break;
            }
         }

         return !queued;
      } else {
         return buttonStates[slot] == value;
      }
   }

   private static final void clearQueue() {
      // Only the count is reset; old entries in optionValues stay until overwritten.
      activeIndex = 0;

      for(int i = 0; i < buttonStates.length; ++i) {
         buttonStates[i] = -128;
      }
   }

   private static StringBuffer formatIntBuffer(int value) {
      // textBuffer and log are shared scratch buffers, so a returned buffer is overwritten by the
      // next call that uses the same one.
      textBuffer.setLength(0);
      textBuffer.append(value);
      return textBuffer;
   }

   private static StringBuffer formatTextBuffer(String text) {
      log.setLength(0);
      if (text != null) {
         log.append(text);
      }

      return log;
   }

   private static StringBuffer formatTextBufferNumeric(String text) {
      textBuffer.setLength(0);
      if (text != null) {
         textBuffer.append(text);
      }

      return textBuffer;
   }

   private static void appendText(StringBuffer buffer, int index) {
      buffer.append(getString(index));
   }

   private static void appendNumber(StringBuffer buffer, int index, int value) {
      appendFormatted(buffer, index, Integer.toString(value));
   }

   private static int computeFlags(boolean left, boolean up, boolean down, boolean jump, boolean fire) {
      // Checks run in a fixed order, so up wins over down, down over jump and jump over fire; 50,
      // 56, 52 and 54 are the MIDP key codes for number keys 2, 8, 4 and 6.
      if (up && (isKeyHeld(1) || isKeyPressed(50))) {
         return 1;
      } else if (down && (isKeyHeld(6) || isKeyPressed(56))) {
         return 4;
      } else if (jump && hasFirstUnlock(false)) {
         return 8;
      } else {
         return fire && hasSecondUnlock(false) ? 2 : 0;
      }
   }

   private static boolean hasFirstUnlock(boolean check) {
      // The check argument does not change the result.
      return isKeyHeld(2) || isKeyPressed(52);
   }

   private static boolean hasSecondUnlock(boolean check) {
      return isKeyHeld(5) || isKeyPressed(54);
   }

   private static boolean hasPurchasedBundle() {
      // 53 is the MIDP key code for number key 5.
      return isKeyHeld(8) || isKeyPressed(53);
   }

   private static void drawSplash() {
      // Layout assumes a 240 x 320 screen; anchor 17 is HCENTER | TOP, 36 is LEFT | BOTTOM and 40
      // is RIGHT | BOTTOM.
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(0, 0, 240, 320);
      if (advertisementImage == null) {
         try {
            advertisementImage = Image.createImage("/splash2.png");
         } catch (Exception e) {
         }
      }

      screenGraphics.drawImage(advertisementImage, 120, 10, 17);
      screenGraphics.setColor(0);
      screenGraphics.setFont(smallFont);
      int y;
      if (currentScreen == 78) {
         y = 160 - smallFont.getHeight() - 5;
         screenGraphics.drawString("PLAY ONE ENEMY", 120, y, 17);
         screenGraphics.drawString("FOR FREE", 120, 160, 17);
         screenGraphics.setFont(largeFont);
         screenGraphics.drawString("START TRIAL", 1, 319, 36);
         screenGraphics.drawString("MAIN MENU", 239, 319, 40);
      } else if (currentScreen == 79) {
         // Centres the lines around y = 160; 4 lines with a 14-pixel font start at 160 - 2 * 16 =
         // 128, and an odd count rounds the half down.
         y = 160 - infoLines.length / 2 * (smallFont.getHeight() + 2);

         for(int i = 0; i < infoLines.length; ++i) {
            screenGraphics.drawString(infoLines[i], 120, y, 17);
            y += smallFont.getHeight() + 2;
         }

         screenGraphics.setFont(largeFont);
         screenGraphics.drawString("BUY NOW", 1, 319, 36);
         screenGraphics.drawString("MAIN MENU", 239, 319, 40);
      } else {
         drawDialog(null, null, false, true, (byte)1, false);
      }

   }

   private String buildLinkUrl() {
      // textBuffer is filled first and log second; since each helper clears only its own buffer,
      // the two parts survive until the join.
      formatTextBufferNumeric(getString(613));
      formatTextBuffer(getString(609));
      appendFormatted(log, 0, this.getAppProperty("Link"));
      textBuffer.append("||");
      textBuffer.append(log.toString());
      return textBuffer.toString();
   }

   private static int packFields(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k, int l, int m, int n, int o, int p) {
      int result = 0;
      // Each argument fills a 2-bit field, a in bits 0-1 up to m in bits 24-25; n, o and p are not
      // used, and a value wider than 2 bits spills into the next field. Example: a = 1, b = 2
      // gives 9.
      result |= m << 24;
      result |= l << 22;
      result |= k << 20;
      result |= j << 18;
      result |= i << 16;
      result |= h << 14;
      result |= g << 12;
      result |= f << 10;
      result |= e << 8;
      result |= d << 6;
      result |= c << 4;
      result |= b << 2;
      result |= a;
      return result;
   }

   public static final int countSetBits(long bits) {
      int count = 0;

      // Ends after 64 passes, once the shifted bit leaves the long and becomes 0.
      for(long bit = 1L; bit != 0L; bit <<= 1) {
         if ((bits & bit) != 0L) {
            ++count;
         }
      }

      return count;
   }

   public static final boolean isBitSet(long bits, long bit) {
      // A long shift uses only the low 6 bits of the distance, so bit 64 tests the same bit as bit
      // 0.
      return (bits & 1L << (int)bit) != 0L;
   }

   public static final long withBit(long bits, long bit, boolean val) {
      return val ? bits | 1L << (int)bit : bits & ~(1L << (int)bit);
   }

   /**
    * Returns the index of the (n+1)th set bit among the lowest width bits, or -1; ascending is not
    * read. Example: bits 0b10110 with n = 1 gives 2.
    */
   public static final int findSetBitIndex(long bits, int n, int limit, int width, boolean ascending) {
      if (n >= limit) {
         return -1;
      } else {
         int seen = 0;

         for(int i = 0; i < width; ++i) {
            if (isBitSet(bits, i)) {
               ++seen;
               if (seen == n + 1) {
                  return i;
               }
            }
         }

         return -1;
      }
   }

   private static boolean hasPopups() {
      return menuDepth > 0;
   }

   private static void addPopup(String text, int x, int y, int w, int h, boolean relative) {
      labels[menuDepth] = text;
      menuItems2[menuDepth][0] = clock2.getElapsed();
      menuItems2[menuDepth][1] = x * 16 >> 4;
      menuItems2[menuDepth][2] = y;
      int half = measureString(y, text) / 2;
      int fontWidth = getFontWidth(y);
      if (w + half >= 190) {
         fontWidth <<= 1;
      }

      // Keeps the text centre at least half its width from either edge of a 192-pixel span.
      menuItems2[menuDepth][3] = clampValue(w, half, 192 - half);
      // A popup that would start above the last one is pushed down to lastY, and lastY moves down
      // by one text height.
      if (h < lastY) {
         h = lastY;
         lastY += fontWidth;
      }

      int bits;
      // Rows are stored shifted left by 12 and never start above row 12; a row of 20 is stored as
      // 81920.
      int start = (bits = maxOf(h, 12)) << 12;
      if (!relative) {
         // Popups that are not relative stack below one another, each taking fontWidth + 2 rows.
         if (start < rowLimit) {
            start = rowLimit;
            rowLimit += fontWidth + 2 << 12;
         } else {
            rowLimit = start + (fontWidth + 2 << 12);
         }
      }

      menuItems2[menuDepth][4] = start;
      menuItems2[menuDepth][5] = relative ? 1 : 0;
      ++menuDepth;
   }

   private static final int lookupFlagged(int index, boolean useSecond) {
      // Row numbers in table 13 are offset by 4; useSecond picks column 2 instead of column 1.
      return tableLookup(13, index + 4, 1 + (useSecond ? 1 : 0));
   }

   private static boolean isMenuScene() {
      int screen;
      return (screen = AppTHQpuqu.currentScreen) == 110 || screen == 111 || screen == 31 || screen == 32 || screen == 18 || screen == 19 || screen == 36 || screen == 37;
   }

   private static boolean isPlayScene() {
      int screen;
      return (screen = AppTHQpuqu.currentScreen) != 2 && screen != 59 && screen != 119 && screen != 118 && screen != 129 && screen != 120;
   }

   private static boolean isCurrentCharacterReady() {
      return player.isLearned(player.pickLearnedIndex(powerValue));
   }

   private static int computeMask(int index) {
      int value = index | getTierMask();
      byte first;
      // A negative activeChoice() falls back to defaultCode.
      if ((first = activeChoice()) >= 0) {
         return mixBits(value, first);
      } else {
         return mixBits(value, defaultCode);
      }
   }

   private static int mixBits(int a, int b) {
      // Row b of table 11 supplies start rows in columns 1, 3 and 9 for three successive folds.
      int f1 = foldBits(a, tableLookup(11, b, 1), 8);
      int f2 = foldBits(f1, tableLookup(11, b, 3), 8);
      int f3 = foldBits(f2, tableLookup(11, b, 9), -1);
      return f3;
   }

   private static int foldBits(int value, int index, int width) {
      // A negative index leaves the value unchanged.
      if (index >= 0) {
         int bits;
         // Width -1 means the table number comes from getMode(); table 8 may run to row 126, any
         // other table to row 10.
         int limit = (bits = width == -1 ? getMode() : width) == 8 ? 126 : 10;

         do {
            value = applyModifierFlags(value, tableLookup(bits, index, 1));
            value = applyModifierFlags(value, tableLookup(bits, index, 3));
            ++index;
         } while(index < limit && tableLookup(bits, index, 0) == 0);
      }

      return value;
   }
}
