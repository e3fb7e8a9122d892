import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
   private static int mainMode;
   private static AppTHQpuqu instance;// MIDlet instance
   private static Object lock = new Object();
   private static String statusText;
   private static Image logoImage;
   private static int screenWidth;
   private static int scrollOffset2;
   private static int cursorIndex;
   private static int[] levelScores = new int[72];
   private static int cursorPos3;
   private static final int[] colorTable = new int[16];
   private static short[][] shortTable;
   private static byte[][] primaryBytes;
   private static byte[][] secondaryBytes;
   private static int hintSquare;
   private static long startTime;
   private static long elapsedTime;
   private static long deadline;
   private static long keysPressedNeg;
   private static long frameStart;
   private static long frameEnd;
   private static int menuIndex;
   private static int cursorY;
   private static int cursorColumn;
   private static int livesValue;
   private static int buttonIndex;
   private static int savedIndexA;
   private static int powerValue;
   private static int animStep;
   private static int auxIndex;
   private static int auxLimit;
   private static int currentScreen;
   private static StringBuffer textBuffer;
   static byte flagTwo;
   private static Creature[] players;
   private static Creature player;
   private static Creature altPlayer;
   private static long bitmaskA;
   private static long bonusStamp;
   private static byte bonusLevel;
   private static byte[][] grid2;
   private static byte previousOwner;
   private static byte[] extraBuf;
   private static long savedScore;
   private static byte[] levelData;
   private static byte[] statTable;
   public static byte[] audioData;
   private static StringBuffer labelBuffer;
   private static boolean extraFlag;
   private static byte[] cardOrder;
   private static int boardX;
   private static int boardY;
   private static byte flagA;
   private static long globalTime;
   private static long stampB;
   private static long moveCode;
   private static boolean highWordLess;
   private static boolean lowWordLess;
   public static boolean debugFlag;

   private static void applyChange(boolean bAdd, boolean ap, int amount) {
      if (ap) {
         // Status moves opposite to the stat: adding a point lowers it by statValue, and removing
         // raises it.
         player.status += statValue(cursorY) * (bAdd ? -1 : 1);
      } else {
         // Adding prices the current level, and removing prices the level below, which is the one
         // being undone.
         player.spendEnergy(-costFor(cursorY, (int) player.stats[cursorY] + (bAdd ? 0 : -1)), false);
      }
      // The stat stays within 0..99. Removing at 0 or adding at 99 leaves it unchanged, while the
      // cost or status change above still applies.
      player.stats[cursorY] = (byte) clampValue((int) player.stats[cursorY] + (bAdd ? 1 : -1), 0, 99);
      requestRedraw(true);
      checkCollisions();
   }

   private static boolean hasExtra() {
      // True while the player's stat at the cursor is above the value held in extraBuf.
      return extraBuf[cursorY] < player.stats[cursorY];
   }

   private static String textAt(int idx) {
      return getString(idx + 266);
   }

   private static int bonusCount() {
      return currentScreen == 44 ? 6 : 7;
   }

   private static final void refreshPlayer() {
      AppTHQpuqu.showMessage(previousOwner, player.growthRate, false);
   }

   private static final int findSlot(boolean scanOnly) {
      int base = player.stage << 2;
      int i = 0;
      for (; i < 4; i++) {
         // With no match, i ends at 4 and base stays at the group start.
         if (cardOrder[base + i] == flagA) {
            base += i;
            break;
         }
      }
      // scanOnly returns the opposite slot of position i in flagA's group; slotIndexFor maps the
      // no-match value 4 to 2.
      if (scanOnly) {
         return slotIndexFor(flagA, i);
      }
      return base;
   }

   private static boolean hasMarkedCard(int stage, int card) {
      boolean found = false;
      for (int i = 0; i < 4; i++) {
         // Only a slot that holds the card and has its bonusStamp bit set counts.
         if (cardOrder[(stage << 2) + i] == card && isBitSet(bonusStamp, (stage << 2) + i)) {
            found = true;
            break;
         }
      }
      return found;
   }

   // Links (or unlinks) a card with its opposite slot and records the pair in grid2
   private static void toggleLink(int cardIndex, boolean link) {
      int stage = cardIndex / 4;
      byte card = cardOrder[cardIndex];
      int partner = -1;
      for (int i = 0; i < 4; i++) {
         // cardIndex is reused here: the loop stops at the first slot of the group holding the
         // same card, which may come before the one passed in. The passed slot itself matches, so
         // the loop always breaks.
         cardIndex = (stage << 2) + i;
         if (cardOrder[cardIndex] == card) {
            partner = slotIndexFor(card, cardIndex % 4);
            // The card's bit and its partner's bit in bonusStamp are set or cleared together.
            bonusStamp = setBit(setBit(bonusStamp, cardIndex, link), partner, link);
            break;
         }
      }
      if (link) {
         // Linking appends a row at bonusLevel with -1 in the third column. Nothing checks for an
         // existing row for the same pair.
         grid2[bonusLevel][0] = (byte) cardIndex;
         grid2[bonusLevel][1] = (byte) partner;
         grid2[bonusLevel][2] = -1;
         bonusLevel++;
         return;
      }
      byte entry = findBonusEntry(cardIndex, partner);
      // Removal moves the last row into the freed one, so row order is not kept. With a single
      // row, only the count drops.
      if (bonusLevel > 1) {
         // the last entry takes the place of the removed one
         for (int i = 0; i < 3; i++) {
            grid2[entry][i] = grid2[bonusLevel - 1][i];
         }
      }
      bonusLevel--;
   }

   private static final byte findBonusEntry(int a, int b) {
      for (byte i = 0; i < bonusLevel; i++) {
         byte first = grid2[i][0];
         byte second = grid2[i][1];
         // Pairs match in either order.
         if ((first == a && second == b) || (second == a && first == b)) {
            return i;
         }
      }
      return -1;
   }

   private static int costFor(int st, int val) {
      int stances = 0;
      if (st == 6) {
         if (player.canEvolve(5)) {
            stances += 3;
         }
         if (player.canEvolve(21)) {
            stances += 10;
         }
      } else if (st == 4) {
         if (player.canEvolve(7)) {
            stances += 3;
         }
         if (player.canEvolve(22)) {
            stances += 10;
         }
      } else if (st == 5) {
         if (player.canEvolve(8)) {
            stances += 3;
         }
         if (player.canEvolve(18)) {
            stances += 10;
         }
      } else if (isSimpleKind(st)) {
         if (player.canEvolve(9)) {
            stances += 1;
         }
         if (player.canEvolve(13)) {
            stances += 3;
         }
      }
      // The cost is 450 plus 50 for each level of val above the evolution bonus. With st 6, both
      // evolutions (13) and val 20, the cost is 450 + 7 * 50 = 800. These evolution numbers mirror
      // case 1 of applyModifier and must change with it.
      int discount = max_u8(val - stances, 0) * 50;
      return 450 + discount;
   }

   private static int statValue(int stat) {
      return tableLookup(13, player.kind, 4 + stat * 2);
   }

   private static boolean hasMaxRank(byte mode) {
      if (mode == 17) {
         return false;
      }
      // Since fieldAt tops out at 3, this holds only for a field equal to 3.
      return fieldAt(mode) >= 3;
   }

   // Reads the two-bit value stored in slot idx; slots are three bits apart
   private static int fieldAt(long idx) {
      // Only the low two bits of each three-bit slot are read, giving 0..3. For example, slot 2
      // reads bits 6 and 7.
      return (int) ((bitmaskA >> (int) (idx * 3)) & 3);
   }

   private static void applyAllSides(byte mode) {
      Creature target = players[flagTwo];
      Creature other = opponentPlayer();
      // Both boosts are computed once before the loop, so their popups show once. In mode 0 the
      // opponent's boost is recomputed for each stat.
      int assistBoost = applyModifier((byte) 5, 0, mode, target);
      int emergencyBoost = applyModifier((byte) 6, 0, mode, target);
      for (int i = 0; i < 4; i++) {
         if (mode == 0) {
            if (other != null) {
               other.addStat(i, (int) applyModifier((byte) 5, 0, mode, other));
               selectScene(opponentIndex());
            }
         } else if (mode == 1) {
            target.addStat(i, (int) assistBoost);
            selectScene(flagTwo);
            if (other != null) {
               other.addStat(i, (int) emergencyBoost);
               selectScene(opponentIndex());
            }
         } else {
            target.addStat(i, (int) assistBoost);
            selectScene(flagTwo);
         }
      }
   }

   public static final byte resolveSide(int mode, Creature player0, Creature player1) {
      int value;
      if (flagTwo == 0) {
         value = applyModifier((byte) 3, mode, 0, player0);
         int extra;
         // The value after the type 3 boost is fed to type 5 in context 6, which keeps it only
         // with evolution 25. A positive result is added to all four of player0's stats. The
         // returned byte keeps only the low eight bits.
         if ((extra = applyModifier((byte) 5, value, 6, player0)) > 0) {
            for (int i = 0; i < 4; i++) {
               player0.addStat(i, (int) extra);
            }
         }
      } else {
         value = applyModifier((byte) 2, mode, 0, player1);
      }
      return (byte) value;
   }

   private static final boolean hasEffectFlag(byte flag) {
      return isBitSet(savedScore, flag);
   }

   public static final int applyModifier(byte type, int original, int ctx, Creature pl) {
      // A null creature returns original unchanged, even for an unknown type.
      if (pl == null) {
         return original;
      }
      int modified = original;
      switch (type) {
         case 0:
            if (hasEffectFlag((byte) 15)) {
               modified = 0;
            } else if (ctx == 0 && hasEffectFlag((byte) 0)) {
               modified = 0;
            } else if (ctx == 2 && hasEffectFlag((byte) 1)) {
               modified = 0;
            } else if (ctx == 3 && hasEffectFlag((byte) 3)) {
               modified = 0;
            } else if (ctx == 1 && hasEffectFlag((byte) 4)) {
               modified = 0;
            }
            // Evolutions are checked after the effect flags, so a matching evolution sets the
            // result to 1 even when a flag zeroed it.
            if (pl.canEvolve(0) && ctx == 0 || pl.canEvolve(1) && ctx == 2 || pl.canEvolve(3) && ctx == 3
                  || pl.canEvolve(4) && ctx == 1 || pl.canEvolve(15)) {
               modified = 1;
            }
         break;
         case 1:
            // Each effect flag subtracts what the matching evolution adds, so with both present
            // the value is unchanged.
            if (ctx == 6) {
               if (hasEffectFlag((byte) 5)) {
                  modified = modified - 3;
               }
               if (pl.canEvolve(5)) {
                  modified = modified + 3;
               }
               if (hasEffectFlag((byte) 21)) {
                  modified = modified - 10;
               }
               if (pl.canEvolve(21)) {
                  modified = modified + 10;
               }
            } else if (ctx == 4) {
               if (hasEffectFlag((byte) 7)) {
                  modified = modified - 3;
               }
               if (pl.canEvolve(7)) {
                  modified = modified + 3;
               }
               if (hasEffectFlag((byte) 22)) {
                  modified = modified - 10;
               }
               if (pl.canEvolve(22)) {
                  modified = modified + 10;
               }
            } else if (ctx == 5) {
               if (hasEffectFlag((byte) 8)) {
                  modified = modified - 3;
               }
               if (pl.canEvolve(8)) {
                  modified = modified + 3;
               }
               if (hasEffectFlag((byte) 18)) {
                  modified = modified - 10;
               }
               if (pl.canEvolve(18)) {
                  modified = modified + 10;
               }
            } else if (isSimpleKind(ctx)) {
               if (hasEffectFlag((byte) 9)) {
                  modified = modified - 1;
               }
               if (pl.canEvolve(9)) {
                  modified = modified + 1;
               }
               if (hasEffectFlag((byte) 13)) {
                  modified = modified - 3;
               }
               if (pl.canEvolve(13)) {
                  modified = modified + 3;
               }
            }
         break;
         case 2:
            // Both tests use the unmodified original, so the reductions stack: 8 with evolutions 2
            // and 14 becomes 4.
            if (pl.canEvolve(2) && original > 3) {
               modified = modified - 1;
               showEffectMessage((byte) 2, 0);
            }
            if (pl.canEvolve(14) && original > 7) {
               modified = modified - 3;
            }
         break;
         case 3:
            // The +2 comes before the doubling: 3 with evolutions 6 and 20 gives (3 + 2) * 2 = 10.
            if (pl.canEvolve(6) && modified >= 3) {
               modified = modified + 2;
               showEffectMessage((byte) 6, 0);
            }
            if (pl.canEvolve(20)) {
               modified <<= 1;
            }
         break;
         case 4:
            // Only the first matching branch applies, so at most one +2 is added.
            if (pl.canEvolve(11) && ctx == 3 && !isModeThree()) {
               modified = modified + 2;
            } else if (pl.canEvolve(23) && ctx == 4) {
               modified = modified + 2;
               showEffectMessage((byte) 23, 0);
            } else if (pl.canEvolve(24) && ctx == 5) {
               modified = modified + 2;
               showEffectMessage((byte) 24, 0);
            }
         break;
         case 5:
            if (pl.canEvolve(10) && ctx == 0) {
               modified = modified + 5;
            } else if (pl.canEvolve(17) && ctx == 1) {
               modified = modified + 5;
               showEffectMessage((byte) 17, 0);
            } else if (pl.canEvolve(16) && ctx == 2) {
               modified = modified + 5;
            } else if (ctx == 6) {
               if (pl.canEvolve(25)) {
                  showEffectMessage((byte) 25, original);
               } else {
                  modified = 0;
               }
            }
         break;
         case 6:
            if (pl.canEvolve(12) && ctx == 1) {
               modified = modified - 3;
               showEffectMessage((byte) 12, 0);
            }
         break;
         case 7:
            if (pl.canEvolve(19)) {
               modified = 1;
            }
         break;
         // Unknown types give -1.
         default:
            return -1;
      }
      return modified;
   }

   private static void showEffectMessage(byte index, int current) {
      String key = "";
      int idx = -1;
      switch (index) {
         case 2:
            idx = 412;
         break;
         case 6:
            idx = 413;
         break;
         case 12:
            idx = 414;
         break;
         case 17:
            idx = 416;
         break;
         case 19:
            idx = 415;
         break;
         case 23:
            idx = 417;
         break;
         case 24:
            idx = 418;
         break;
         case 25:
            idx = 419;
         break;
      }
      // Only the listed indexes have a message; any other index shows nothing. Placeholder 0 is
      // filled from string index + 360, and only index 25 fills a number.
      if (idx != -1) {
         key = getString(idx);
         formatTextBufferNumeric(key);
         replacePlaceholder(textBuffer, 0, getString(index + 360));
         if (index == 25) {
            replaceNumber(textBuffer, 1, current);
         }
         addPopup(textBuffer.toString(), 1500, 8, 96, 96, false);
      }
   }

   private static final boolean isSimpleKind(int kind) {
      return kind >= 0 && kind <= 3;
   }

   public static final boolean canAfford(Creature pl, int mode) {
      if (mode < 0) {
         return false;
      }
      // A negative mode returns false before audioData is touched. Otherwise loadStatRow
      // overwrites audioData[0..3] as a side effect.
      loadStatRow(mode);
      for (int i = 0; i < 4; i++) {
         if (audioData[i] > pl.currentStats[i]) {
            return false;
         }
      }
      return true;
   }

   private static int altStat() {
      return tableLookup(13, altPlayer.kind, 29);
   }

   // Joins the two labels of entry n with '|', skipping empty ones
   private static String buildPair(StringBuffer s, int n) {
      // Each entry takes six bytes of levelData: two triples of op, primary and extra. A negative
      // n gives an empty string.
      int x = n * 6;
      if (x < 0) {
         return "";
      }
      // extraFlag is cleared before the first label, so an op 13 in the second label sees whether
      // the first was op 12 or 23.
      extraFlag = false;
      String s0 = buildLabel(s, levelData[x], levelData[(x + 1)], levelData[(x + 2)]);
      String s1 = buildLabel(s, levelData[(x + 3)], levelData[(x + 4)], levelData[(x + 5)]);
      // Both labels are already Strings, so the shared buffer can be cleared for the join.
      s.setLength(0);
      if (s0 == null || s0.length() == 0) {
         if (s1 == null || s1.length() == 0) {
            return "";
         }
         return s1;
      }
      if (s1 == null || s1.length() == 0) {
         return s0;
      }
      return s.append(s0).append('|').append(s1).toString();
   }

   private static final String buildLabel(StringBuffer s, byte op, int primary, int extra) {
      s.setLength(0);
      String base = null;
      switch (op) {
         case 1:
         case 25:
            appendText(s, 319);
            replaceNumber(s, 0, primary);
         break;
         case 2:
         case 3:
            appendText(s, 318);
            replaceNumber(s, 0, primary);
         break;
         case 4:
         case 24:
            appendText(s, 320);
            replaceNumber(s, 0, primary);
            replacePlaceholder(s, 1, getString(345 + (extra - 1)));
         break;
         case 5:
            appendText(s, 333);
         break;
         case 7:
         // Ops 7 and 10, 8 and 11, and 6 and 9 fall through to a shared body. Each base test keeps
         // the string picked by an earlier case.
         case 10:
            base = getString(338);
         case 8:
         case 11:
            if (base == null) {
               base = getString(339);
            }
         case 6:
         case 9:
            if (base == null) {
               base = getString(340);
            }
            if (primary == 1) {
               appendText(s, 335);
            } else {
               appendText(s, 336);
               replaceNumber(s, 2, primary);
            }
            replacePlaceholder(s, 0, base);
            String target = "";
            if (extra == 0) {
               target = getString(349);
            } else if (isManPiece(extra)) {
               // Ops 9, 10 and 11 use the short piece label for a man piece; the others use the
               // side description.
               boolean applyDiscount = op == 10 || op == 11 || op == 9;
               if (applyDiscount) {
                  target = pieceLabelShort(extra);
               } else {
                  target = describeSide(extra, false);
               }
            } else if (isKingOrSpecial(extra)) {
               target = getString(350);
            }
            replacePlaceholder(s, 1, target);
         break;
         case 12:
         case 23:
            if (primary == 1) {
               appendText(s, 322);
            } else {
               appendText(s, 323);
               replaceNumber(s, 0, primary);
            }
            extraFlag = true;
         break;
         case 13:
            appendText(s, extraFlag ? 325 : 324);
            replaceNumber(s, 0, primary);
            replacePlaceholder(s, 1, describeSide(extra, true));
         break;
         case 14:
            appendText(s, 327);
            replaceNumber(s, 0, primary);
         break;
         case 15:
            if (extra == 0) {
               appendText(s, 321);
               replacePlaceholder(s, 0, describeSide(primary, true));
            } else {
               appendText(s, 330);
               replacePlaceholder(s, 0, describeSide(primary, true));
               replacePlaceholder(s, 1, describeSide(extra, true));
            }
         break;
         case 16:
            appendText(s, 331);
            replaceNumber(s, 0, primary);
            replacePlaceholder(s, 1, describeSide(extra, true));
         break;
         case 17:
            appendText(s, 332);
            replaceNumber(s, 0, primary);
            replacePlaceholder(s, 1, pieceLabelShort(extra));
            replacePlaceholder(s, 2, describeSide(extra, true));
         break;
         case 18:
            appendText(s, 328);
            replacePlaceholder(s, 0, pieceLabel(primary));
            replacePlaceholder(s, 1, describeSide(extra, false));
         break;
         case 19:
            appendText(s, 326);
            replaceNumber(s, 0, primary);
            replacePlaceholder(s, 1, pieceLabel(extra));
         break;
         case 20:
            appendText(s, 334);
         break;
         case 21:
            appendText(s, 329);
            replacePlaceholder(s, 0, pieceLabel(primary));
            replacePlaceholder(s, 1, describeSide(extra, false));
         break;
         case 22:
            appendText(s, 337);
            replaceNumber(s, 0, primary);
            replacePlaceholder(s, 1, extra == 0 ? getString(349) : describeSide(extra, false));
      }
      // An op with no case leaves the buffer empty and returns an empty string.
      return s.toString();
   }

   private static final String pieceLabel(int gem) {
      // Gems count from 1, so gem 1 reads string 345.
      return getString(345 + (gem - 1));
   }

   private static final String pieceLabelShort(int gem) {
      // Gem 1 reads string 341.
      return getString(341 + (gem - 1));
   }

   private static final String describeSide(int gem, boolean prefix) {
      if (isManPiece(gem)) {
         labelBuffer.setLength(0);
         // prefix picks the second string of each pair.
         labelBuffer.append(getString(prefix ? 353 : 352));
         replacePlaceholder(labelBuffer, 0, pieceLabel(gem));
         return labelBuffer.toString();
      }
      if (isKingOrSpecial(gem)) {
         return getString(prefix ? 351 : 350);
      }
      if (gem == 5) {
         return getString(prefix ? 355 : 354);
      }
      if (gem == 6) {
         return getString(prefix ? 357 : 356);
      }
      if (isKingPiece(gem)) {
         return getString(prefix ? 359 : 358);
      }
      // A gem that matches none of the kinds yields an empty string.
      return "";
   }

   public static final void loadStatRow(int mode) {
      for (int i = 0; i < 4; i++) {
         if (mode < 0) {
            audioData[i] = 0;
         } else {
            // statTable holds four bytes per mode. A negative mode fills zeros.
            audioData[i] = statTable[(mode << 2) + i];
         }
      }
   }

   private static int statAt(int mode, int row) {
      return (int) statTable[(mode << 2) + row];
   }

   private static int positionOffset(int pieceIndex, boolean axisX) {
      int position;
      if (axisX) {
         position = pieceX(pieceIndex) - boardX;
      } else {
         position = pieceY(pieceIndex) + boardY;
      }
      // X is taken relative to boardX, while Y is offset by adding boardY. The shift drops twelve
      // fraction bits and rounds toward negative infinity: 0x3000 gives 3, and -1 gives -1.
      return position >> 12;
   }

   // Maps a side to its opposite side within the same group of four
   private static int slotIndexFor(int stage, int candidate) {
      // Swaps 0 with 1 and 2 with 3, and sends any other candidate, including 4, to 2. For
      // example, stage 2 with candidate 1 gives 8 + 0 = 8.
      if (candidate == 0) {
         candidate = 1;
      } else if (candidate == 1) {
         candidate = 0;
      } else if (candidate == 2) {
         candidate = 3;
      } else {
         candidate = 2;
      }
      return (stage << 2) + candidate;
   }

   // Reports whether adding moveCode flips the order of either 32-bit half against stampB
   private static boolean timeChanged() {
      // The signed order of each half must be captured before addPacked moves globalTime. The
      // result is true when either half's relation to stampB flips, and layoutBoard runs in
      // between either way.
      highWordLess = (int) (globalTime >> 32) < (int) (stampB >> 32);
      lowWordLess = (int) globalTime < (int) stampB;
      globalTime = addPacked(globalTime, moveCode);
      layoutBoard();
      return !(highWordLess == (int) (globalTime >> 32) < (int) (stampB >> 32) && lowWordLess == (int) globalTime < (int) stampB);
   }

   private static byte lookupCard(int index, int mode) {
      byte[] table = cardOrder;
      int start = index << 2;
      int dx = dpadX(mode);
      int dy = dpadY(mode);
      int off = -1;
      // Vertical input wins over horizontal: up gives 1, down 0, left 2 and right 3.
      if (dy < 0) {
         off = 1;
      } else if (dy > 0) {
         off = 0;
      } else if (dx < 0) {
         off = 2;
      } else if (dx > 0) {
         off = 3;
      }
      return table[start + off];
   }

   private static void resetPlayerState() {
      // Does nothing without a player.
      if (player == null) {
         return;
      }
      globalTime = findActiveSlot(player.stage);
      layoutBoard();
      clearPath();
      flagA = -1;
      // A stampB of -1 has every bit set, so both its halves read as -1 in timeChanged.
      stampB = -1L;
   }
}
