import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable
{
	static boolean cheatsEnabled;
	private static GameCanvas canvas;
	private static byte[] resourceData;
	private static int resourceOffset;
	private static AppTHQpuqu instance;
	private static Object lock = new Object();
	private static String appTitle;
	private static Image splashImage;
	private static Image logoImage;
	private static int tickCount;
	protected static int screenHeight;
	private static int offsetX;
	private static int offsetY;
	private static int[] keyTable = new int[72];
	private static int keyValue;
	private static final int[] palette = new int[16];
	private static int paletteIndex;
	protected static final Object[] slots = new Object[15];
	private static SoundDescriptor[] soundSlots = new SoundDescriptor[15];
	private static SoundPlayer[] soundPlayers = new SoundPlayer[1];
	private static boolean[] channelEnabled = {true, true, true};
	private static boolean soundReady;
	private static boolean soundBusy;
	private static int[] channelVolume = {1, 1, 1};
	private static boolean[] channelPlaying = new boolean[3];
	private static int[] channelTrack = {-1, -1, -1};
	private static int volumeLevel = 1;
	private static int maxVolume = 3;
	private static String[] strings = new String[614];
	private static final int[] stringOffsets = new int[614];
	private static DataInputStream dataStream;
	private static int filterMask;
	private static int dataLength;
	private static int[] intBuffer;
	private static boolean layoutPending;
	private static boolean layoutDone;
	private static boolean confirmed;
	private static byte[][] tileData;
	private static byte[][] spriteData;
	private static byte[][] frameData;
	private static byte[][] animData;
	private static int animIndex;
	private static boolean animLoaded;
	private static byte[] fileBuffer;
	private static int bufferPos;
	private static int bufferLength;
	private static boolean imagesLoaded;
	private static int imageCount;
	private static byte[][] frameTiles;
	private static short[][] frameOffsets;
	private static byte[][] layerTiles;
	private static short[][] layerOffsets;
	private static byte[][] moduleData;
	private static byte[][] moduleFlags;
	private static short[][] moduleOffsets;
	private static Font[] fonts;
	private static String message;
	private static int messageTime;
	private static long lastKeyTime;
	private static long frameTime;
	private static int canvasWidth;
	private static int canvasHeight;
	private static int lineHeight;
	private static int[][] rects;
	private static int[] clipStack;
	private static int clipDepth;
	private static int languageIndex;
	private static short[] charWidths;
	private static char lineBreak;
	private static int menuTop;
	private static int startupStage;
	private static int mainMenuIndex;
	private static int columnIndex;
	private static int rowIndex;
	private static int cursorColumn;
	private static int livesValue;
	private static int optionIndex;
	private static int buttonIndex;
	private static int itemIndex;
	private static int skillIndex;
	private static int conditionIndex;
	private static int opponentIndex;
	private static Image[] cachedImages;
	private static int animFrame;
	private static long startTime;
	private static byte[][] levelData;
	private static final Stopwatch clock;
	private static int currentScreen;
	private static int nextScreen;
	private static int[] stateStack;
	private static int[] valueStack;
	private static int listMode;
	private static boolean paused;
	private static int[] keyCodes;
	private static long[] keyTimes;
	private static StringBuffer textBuffer;
	private static boolean demoMode;
	private static boolean settingsChanged;
	private static boolean newGameStarted;
	private static int[][] scoreTable;
	private static int hintTimer;
	private static byte comboLevel;
	private static byte lastComboLevel;
	private static int clearedLines;
	private static boolean resumed;
	private static boolean keepTurn;
	/**
	 * The board is 8x8 with cell = row * 8 + column, and the fall pass treats a cell reading 0 as
	 * empty.
	 */
	private static byte[] boardCells;
	private static int fromSquare;
	private static int toSquare;
	private static int cursorSquare;
	private static int savedCursorSquare;
	private static int idleDelay;
	private static int moveTimer;
	private static int turnCount;
	private static int turnStartTime;
	static byte currentPlayer;
	private static Creature[] players;
	private static byte playerCount;
	private static byte[] playerTypes;
	private static byte menuMode;
	private static boolean chainActive;
	private static boolean boardReady;
	private static int chainCount;
	private static int matchCount;
	private static boolean turnOver;
	private static byte[] extraTurns;
	private static int lastMoveTime;
	private static byte hintStage;
	private static boolean skillUsed;
	private static boolean skillByFirst;
	private static int skillTimer;
	private static int skillFrame;
	private static boolean effectShown;
	private static boolean effectDone;
	private static byte dropPhase;
	private static int swapStartTime;
	/**
	 * One flag per board column. The block clear sets them, and they are reset after the fall
	 * pass.
	 */
	private static boolean[] dirtyColumns;
	private static byte[] matchedCells;
	private static byte matchedCount;
	private static Stopwatch clock2;
	private static boolean gamePaused;
	private static boolean pauseRequested;
	private static boolean viewingOpponent;
	private static boolean skillMenuOpen;
	private static int sideSwitchTime;
	private static int skillMenuTime;
	private static int bonusFirst;
	private static int bonusSecond;
	private static boolean noMovesShown;
	private static int learnedSkill;
	private static boolean skipIntro;
	private static long boardHash;
	private static long eventMask;
	private static byte[] eventQueue;
	private static byte eventCount;
	private static boolean eventsActive;
	private static byte returnMode;
	private static int returnScreen;
	private static byte visitCount;
	private static byte restCount;
	private static byte lastEvent;
	private static byte questCount;
	private static byte activeSlot;
	private static byte[] questTypes;
	private static byte[] questProgress;
	private static byte defaultUnit;
	private static boolean newUnitFlag;
	private static byte[] typeMap;
	private static Creature player;
	private static Creature opponent;
	private static Creature nextOpponent;
	// three bits per opponent kind
	private static long defeatCounts;
	private static byte[][] encounterTable;
	private static boolean tutorialShown;
	private static boolean encounterPending;
	private static byte previousOpponentKind;
	private static byte[] savedStats;
	private static boolean battleStarted;
	private static boolean menuRequested;
	private static long savedConditions;
	private static boolean keepConditions;
	private static byte[] skillData;
	public static byte[] skillCosts;
	private static byte targetStage;
	private static long currentPosition;
	private static long targetPosition;
	private static byte[] route;
	private static byte routeIndex;
	private static boolean arrived;
	private static int lastMoveInputTime;
	public static boolean running;
	private static MenuList menuList;
	private static int selectedItem;
	private static int lastScrollTime;
	private static boolean backFocused;
	private static int[] cloudX;
	private static boolean menuShown;
	private static boolean quitRequested;
	private static int lastSelectTime;
	private static boolean fadeActive;
	private static boolean overlayVisible;
	private static String[] itemNames;
	private static int[] itemValues;
	private static int[] itemIds;
	private static int loadStage;
	private static boolean fromGame;

	/**
	 * Runs one numbered command. Numbers without a case, and cases 18, 27, 30, 75, 108-110, 144
	 * and 164, do nothing. Case 165 only clears encounterPending.
	 */
	private static final void dispatchCommand(int command)
	{
		switch (command)
		{
			case 1:
				// sound is switched on when no channel is enabled
				setSoundEnabled(!channelEnabled[1] && !channelEnabled[2] && !channelEnabled[0]);
				settingsChanged = true;
				requestRedraw(false);
				return;

			case 2:
				if (slotForStage(player.stage) >= 0)
				{
					activeSlot = slotForStage(player.stage);
					advanceSlot(true);
				}
				return;

			case 3:
				instance.showScreen(screenMask(8), true);
				return;

			case 4:
				resetSelection();
				instance.resetScreen();
				return;

			case 5:
				adjustOption(true, false, 1);
				return;

			case 6:
				returnMode = 1;
				returnScreen = currentScreen;
				return;

			case 7:
				applyFlags(screenMask(10), 0, true);
				return;

			case 8:
				instance.showScreen(screenMask(10), true);
				return;

			case 9:
				keepConditions = true;
				return;

			case 10:
				for (int stat = 0; stat < 7; stat++)
				{
					savedStats[stat] = player.stats[stat];
				}
				return;

			case 11:
				applyFlags(6, 4, false);
				return;

			case 12:
				applyLanguage(languageIndex);
				return;

			case 13:
			{
				int delta;
				if ((delta = dpadY(pressedKeys())) != 0)
				{
					setLanguage(languageIndex + delta);
					clearKeyState();
					lastKeyTime = 0L;
					requestRedraw(true);
				}
				return;
			}

			case 14:
				if (hasQueuedEvents())
				{
					// Only the head of the queue fires per command.
					fireEvent(eventQueue[0]);
					lastEvent = eventQueue[0];
					if (bitCount(eventMask) == 45)
					{
						eventsActive = false;
					}
					// Head events whose number is in this bit set stay queued as the next number
					// instead of being removed.
					if (isBitSet(6812730474497L, eventQueue[0]))
					{
						eventQueue[0]++;
					}
					else if (eventCount > 0)
					{
						// eventCount is lowered first, so the loop shifts the remaining entries
						// one place toward the front; the last old slot keeps its value.
						eventCount--;
						for (int index = 0; index < eventCount; index++)
						{
							eventQueue[index] = eventQueue[index + 1];
						}
					}
					if (hasQueuedEvents())
					{
						resetTimer();
					}
					lastKeyTime = 0L;
					clearKeyState();
				}
				return;

			case 15:
				// Unlike command 14, every queued event fires in order and the queue is emptied in
				// one step.
				for (int index = 0; index < eventCount; index++)
				{
					fireEvent(eventQueue[index]);
				}
				eventCount = 0;
				lastKeyTime = 0L;
				clearKeyState();
				return;

			case 16:
				switch (startupStage)
				{
					case 0:
						nextScreen = 63;
						return;
					case 1:
						if (hasSavedGame())
						{
							nextScreen = 64;
							return;
						}
						nextScreen = 65;
						return;
					case 2:
						nextScreen = 65;
						return;
					default:
						return;
				}

			case 17:
				menuMode = 3;
				return;

			case 18:
				return;

			case 19:
				if (stateTime() >= 1100)
				{
					nextScreen = 66;
				}
				return;

			case 20:
				applyFlags(screenMask(computeFlagMask(10, false)), 0, false);
				return;

			case 21:
				battleStarted = true;
				if (!encounterPending && questProgress[activeSlot] > 0
						&& questTarget(activeSlot) == questStep(activeSlot, questProgress[activeSlot] - 1))
				{
					questProgress[activeSlot]--;
				}
				lastKeyTime = 0L;
				clearKeyState();
				return;

			case 22:
				addUnit((byte) -1);
				return;

			case 23:
				addUnit(defaultUnit);
				return;

			case 24:
				if (newUnitFlag)
				{
					advanceSlot(false);
					if (player.stage != questTarget(activeSlot))
					{
						activeSlot = -1;
					}
				}
				newUnitFlag = false;
				// Both positions snap to the stage, so no travel is in progress afterwards.
				targetPosition = currentPosition = stagePosition(player.stage);
				updateRoute();
				storeProgress(false);
				return;

			case 25:
				if ((targetStage = questStep(activeSlot, 1)) != player.stage)
				{
					travelTo(targetStage);
					arrived = false;
					return;
				}
				arrived = true;
				return;

			case 26:
				if (!arrived)
				{
					arrived = reachedDestination();
					requestRedraw(true);
				}
				return;

			case 27:
				return;

			case 28:
				triggerEvent((byte) 11, -1, -1);
				resetScroll();
				return;

			case 29:
				instance.showScreen(screenMask(filterMask), false);
				return;

			case 30:
				return;

			case 31:
				triggerEvent((byte) 15, -1, -1);
				showOverlay();
				return;

			case 32:
				isBusy();
				return;

			case 33:
				resetTimer();
				return;

			case 34:
				finishQuest();
				resetTimer();
				return;

			case 35:
				resetTimer();
				return;

			case 36:
				finishQuest();
				if (questTypes[activeSlot] != 18)
				{
					advanceSlot(true);
				}
				resetTimer();
				return;

			case 37:
				resetTimer();
				Effects.clear();
				return;

			case 38:
			{
				// This is read before finishQuest and removeEntry run, so it reflects the slot as
				// it stood. An activeSlot below 0 counts as not special.
				boolean wasSpecial = activeSlot >= 0 && questTypes[activeSlot] == 17;
				finishQuest();
				loadRecord(activeSlot);
				removeEntry(activeSlot);
				if (wasSpecial)
				{
					Effects.trigger();
				}
				return;
			}

			case 39:
			{
				String cheats;
				// Cheats are on only when the property is present and equals "TRUE" after
				// trimming, matched case-sensitively.
				cheatsEnabled = (cheats = instance.getAppProperty("Enable-Cheats")) != null
						&& "TRUE".equals(cheats.trim());
				instance.getAppProperty("Demo-Mode");
				demoMode = true;
				demoMode = true;
				initMenus();
				String text = null;
				// Text from an existing menu list is taken before the list is recreated and is
				// then set on the new one.
				if (menuList != null)
				{
					text = MenuList.savedText();
				}
				configureMenu(menuList = createMenuList(), 1, menuWidth(), 10, 8, 11);
				if (text != null)
				{
					menuList.setText(text);
				}
				if (pendingRecord() != null)
				{
					applyPendingRecord();
				}
				itemNames = new String[7];
				itemIds = new int[7];
				itemValues = new int[7];
				Effects.reset();
				cloudX = new int[3];
				for (int cloud = 0; cloud < 3; cloud++)
				{
					// The three clouds start at 0, 160 and 320, each plus random(30).
					setCloud(cloud, (cloud * 240 << 1) / 3 + random(30));
				}
				resetSelection();
				eventCount = 0;
				initGame();
				return;
			}

			case 40:
				if (channelTrack[1] != 0)
				{
					playTone(0, 100, 1000);
				}
				return;

			case 41:
				startTransition(1000);
				return;

			case 42:
				startTransition(0);
				return;

			case 43:
				resetList();
				return;

			case 44:
				resetList();
				return;

			case 45:
				if (stateTime() > 3000)
				{
					nextScreen = 66;
				}
				return;

			case 46:
				hideOverlay();
				return;

			case 47:
				hideOverlay();
				overlayVisible = false;
				return;

			case 48:
				showOverlay();
				return;

			case 49:
				hideOverlay();
				showOverlay();
				return;

			case 50:
				hideOverlay();
				showOverlay();
				overlayVisible = false;
				return;

			case 51:
				applyFlags(32, 0, true);
				return;

			case 52:
				quitRequested = true;
				return;

			case 53:
			{
				encounterPending = false;
				byte kind;
				if ((kind = opponentForSlot(activeSlot)) != -1 && opponent.kind != kind)
				{
					previousOpponentKind = opponent.kind;
					startBattle(kind, player.growthRate, false);
				}
				return;
			}

			case 54:
				if (!resumed)
				{
					menuMode = 0;
				}
				return;

			case 55:
				if (!isBusy())
				{
					if (canSelect(mainMenuIndex))
					{
						setMenuState(menuFor(0), mainMenuIndex);
					}
					refreshMenu();
				}
				return;

			case 56:
			{
				int dx;
				if ((dx = dpadX(readInput(false, false, false, horizontalEnabled(), verticalEnabled()))) != 0)
				{
					adjustOption(dx > 0, true, 1);
					animateArrow(0, false);
					lastKeyTime = 0L;
					clearKeyState();
				}
				return;
			}

			case 57:
				player.updateMoves();
				return;

			case 58:
				selectedItem = -2;
				return;

			case 59:
				lastKeyTime = 0L;
				clearKeyState();
				return;

			case 60:
				returnMode = 0;
				returnScreen = currentScreen;
				return;

			case 61:
				applyFlags(filterMask, 16, false);
				return;

			case 62:
				applyFlags(filterMask, 1, false);
				return;

			case 63:
				if (requestFlags(0x42 | filterMask))
				{
					loadStage = 0;
					nextScreen = 66;
				}
				return;

			case 64:
				resetList();
				return;

			case 65:
				resetAll();
				return;

			case 66:
				applyFlags(1926, 8, false);
				return;

			case 67:
				applyFlags(1926, 0, false);
				return;

			case 68:
				instance.showScreen(1926, true);
				return;

			case 69:
				instance.showScreen(filterMask, false);
				return;

			case 70:
				backFocused = false;
				updateSelection();
				return;

			case 71:
			{
				int keys;
				int dx = dpadX(keys = readInput(false, true, true, true, true));
				int dy = dpadY(keys);
				boolean confirm = confirmPressed(true) || confirmPressed(false);
				// Down from the back button lands on the top row and up lands on the bottom row,
				// keeping the column. A sideways press with confirm calls refreshMenu instead.
				if (backFocused)
				{
					if (dy != 0)
					{
						backFocused = false;
						animateArrow(0, false);
						lastKeyTime = 0L;
						clearKeyState();
						if (dy > 0 && columnIndex >= 4)
						{
							columnIndex -= 4;
							return;
						}
						if (dy < 0 && columnIndex < 4)
						{
							columnIndex += 4;
							return;
						}
					}
					else if (dx != 0 && confirm)
					{
						refreshMenu();
						return;
					}
				}
				else if (clock.time() - lastSelectTime > 200)
				{
					int previous = columnIndex;
					// characters sit in two rows of four
					if ((columnIndex += dy * 4) < 0)
					{
						columnIndex += 4;
						if (confirm)
						{
							backFocused = true;
						}
					}
					else if (columnIndex >= 8)
					{
						columnIndex -= 4;
						if (confirm)
						{
							backFocused = true;
						}
					}
					// Horizontal moves stay inside the current row, 0 to 3 or 4 to 7.
					if (columnIndex < 4)
					{
						columnIndex = clamp(columnIndex + dx, 0, 3);
					}
					else
					{
						columnIndex = clamp(columnIndex + dx, 4, 7);
					}
					lastKeyTime = 0L;
					clearKeyState();
					if (columnIndex != previous)
					{
						animateArrow(keys, false);
						updateSelection();
						requestRedraw(true);
					}
				}
				return;
			}

			case 72:
				resetCharacter();
				return;

			case 73:
			{
				player = new Creature();
				// Columns 0-3 and 4-7 share the same four looks; the row sets firstRow, and
				// strings 254 to 261 hold the eight names.
				byte look = (byte) (columnIndex % 4);
				String name = getString(254 + columnIndex);
				boolean firstRow = columnIndex < 4;
				player.initialize(name, look, firstRow, (byte) 1);
				player.updateMoves();
				resetCharacter();
				eventMask = 0L;
				eventCount = 0;
				eventsActive = true;
				returnMode = -1;
				returnScreen = -1;
				visitCount = 0;
				restCount = 0;
				lastEvent = -1;
				newGameStarted = true;
				if (demoMode)
				{
					player.addExperience(0);
				}
				return;
			}

			case 74:
				opponent = nextOpponent;
				return;

			case 75:
				return;

			case 76:
				battleStarted = false;
				clock2.start();
				gamePaused = false;
				pauseRequested = false;
				noMovesShown = false;
				learnedSkill = -1;
				// Both arrays hold one entry without an opponent and two with one, and playerCount
				// follows.
				players = new Creature[hasOpponent() ? 2 : 1];
				playerTypes = new byte[hasOpponent() ? 2 : 1];
				players[0] = player;
				playerTypes[0] = playerType(0);
				playerCount = 1;
				if (hasOpponent())
				{
					players[1] = opponent;
					playerTypes[1] = playerType(1);
					playerCount = 2;
				}
				// A resumed battle outside arena mode keeps its board and counters and only holds
				// the turn once through keepTurn.
				if (resumed && !isArenaMode())
				{
					keepTurn = true;
				}
				else
				{
					boardCells = new byte[64];
					turnCount = -1;
					turnStartTime = 0;
					currentPlayer = 0;
					fromSquare = -1;
					toSquare = -1;
					fillBoard();
					players[0].prepare();
					if (hasOpponent())
					{
						players[1].prepare();
					}
					if (opponent != null && opponent.isBoss())
					{
						// Boss battles allow at most one rest.
						restCount = (byte) min(restCount, 1);
					}
					if (!skipIntro && introEnabled())
					{
						triggerEvent((byte) 0, -1, -1);
					}
					skipIntro = false;
					if (isFirstBattle())
					{
						for (int stat = 0; stat < 4; stat++)
						{
							players[0].addStat(stat, 10);
						}
					}
					extraTurns[0] = 0;
					extraTurns[1] = 0;
					bonusFirst = 0;
					bonusSecond = 0;
					matchCount = 0;
					comboLevel = 0;
					lastComboLevel = 0;
					clearedLines = 0;
					keepTurn = false;
				}
				turnOver = false;
				boardReady = false;
				// Square 28 is row 3, column 4 of the 8x8 board.
				cursorSquare = 28;
				refreshTurn();
				clearSelection(true);
				hintTimer = 0;
				Effects.reset();
				moveTimer = 0;
				skillUsed = false;
				updatePanels(true);
				setPhase((byte) 31);
				return;

			case 77:
			{
				// Both stay 0 unless the speed comparison ran, so the second popup below appears
				// only after a comparison that was not a tie.
				byte firstAgility = 0;
				byte secondAgility = 0;
				if (!resumed)
				{
					if (hasOpponent())
					{
						if (!isPracticeMode() && !demoMode)
						{
							firstAgility = players[0].stats[5];
							secondAgility = players[1].stats[5];
							// the faster side starts, ties are random
							currentPlayer = (byte) (firstAgility > secondAgility ? 0 : firstAgility < secondAgility ? 1 : random(2));
						}
						else
						{
							currentPlayer = 0;
						}
					}
					else
					{
						currentPlayer = 0;
					}
				}
				if (isChallengeMode())
				{
					loadText(getString(22));
					replaceNumber(textBuffer, 0, challengeNumber());
					showPopup(textBuffer.toString(), 2000, 9, 96, 96, false);
				}
				else
				{
					showPopup(getString(currentPlayer == 0 ? 20 : 21), 2000, 9, 96, 96, false);
				}
				if (!resumed)
				{
					// The second popup sits one line of font 9 below the first one at y 96.
					int popupY = 96 + fontHeight(9);
					if (firstAgility != secondAgility)
					{
						showPopup(getString(23), 2000, 8, 96, popupY, false);
					}
				}
				return;
			}

			case 78:
				computeCombo();
				return;

			case 79:
				swapStartTime = clock2.time();
				setPhase((byte) 2);
				return;

			case 80:
			{
				int cell = 0;
				for (int row = 0; row <= 7; row++)
				{
					for (int col = 0; col <= 7; col++)
					{
						// Row 7 starts at 200 ms and each row above waits 50 ms more, up to 550
						// for row 0. The column term uses angles col * 180 / 8, from 0 to 157, and
						// random(100) staggers single pieces.
						startDrop(cell, 8, (7 - row) * 50 + 200 - sinScaled(col * 180 / 8, 200) + random(100));
						cell++;
					}
				}
				dropPhase = 0;
				int popupY = 96;
				// Screen 80 zeroes the first four current stats of both sides outside training and
				// marks the board ready. Other screens show strings 42 and 43 instead.
				if (currentScreen == 80)
				{
					if (!isTrainingMode())
					{
						boolean twoPlayers = hasOpponent();
						for (int stat = 0; stat < 4; stat++)
						{
							players[0].currentStats[stat] = 0;
							if (twoPlayers)
							{
								players[1].currentStats[stat] = 0;
							}
						}
						updatePanels(true);
					}
					boardReady = true;
					if (!isQuestMode())
					{
						showPopup(getString(30), 2000, 9, 96, 96, false);
						popupY = 96 + fontHeight(9);
					}
					showPopup(getString(31), 2000, 8, 96, popupY, false);
					return;
				}
				showPopup(getString(42), 2000, 9, 96, 96, false);
				int secondY = 96 + fontHeight(9);
				showPopup(getString(43), 2000, 8, 96, secondY, false);
				return;
			}

			case 81:
			{
				boardReady = false;
				turnOver = false;
				matchCount = 0;
				hintStage = 0;
				int side;
				if ((side = activePlayerIndex()) >= 0 && extraTurns[side] > 0)
				{
					loadText(getString(38));
					replaceNumber(textBuffer, 0, extraTurns[side]);
					showPopup(textBuffer.toString(), 2000, 8, 96, 96, false);
				}
				updatePanels(false);
				return;
			}

			case 82:
				fillBoard();
				return;

			case 83:
				updateTurn();
				return;

			case 84:
				if (!isAnimating())
				{
					aiStep(true);
					updateTurn();
				}
				return;

			case 85:
				if (!isAnimating())
				{
					aiStep(false);
					updateTurn();
				}
				return;

			case 86:
				if (fromSquare != -1 && toSquare != -1)
				{
					byte piece = cellAt(fromSquare);
					setCell(fromSquare, cellAt(toSquare));
					setCell(toSquare, piece);
					setPhase((byte) 2);
					if (currentScreen == 89)
					{
						triggerEvent((byte) 17, -1, -1);
					}
				}
				return;

			case 87:
				scanLines(true);
				scanLines(false);
				return;

			case 88:
				clock2.update();
				Effects.update(clock2.time());
				if (stateTime() > 100)
				{
					nextScreen = 66;
				}
				return;

			case 89:
				clearSelection(true);
				toSquare = -1;
				return;

			case 90:
				chainActive = true;
				setPhase((byte) 2);
				return;

			case 91:
			{
				if (chainActive)
				{
					triggerEvent((byte) 3, -1, -1);
				}
				matchedCount = 0;
				findMatches(true);
				findMatches(false);
				// clear the 3x3 block around every match, cut at the board edges
				for (int index = 0; index < matchedCount; index++)
				{
					// Worked case: a match at cell 27 (row 3, column 3) gives width 3 and count 9,
					// starting at cell 18 and covering 18-20, 26-28 and 34-36. At cell 24 (row 3,
					// column 0) the width is 2 and the count 6, starting at 16: cells 16, 17, 24,
					// 25, 32, 33.
					byte center = matchedCells[index];
					int cell = center;
					int col = center & 7;
					int row = cell >> 3;
					int width = col > 0 && col < 7 ? 3 : 2;
					int count = width * (row > 0 && row < 7 ? 3 : 2);
					if (col > 0)
					{
						cell--;
					}
					if (row > 0)
					{
						cell -= 8;
					}
					for (int step = 0; step < count; step++)
					{
						explodeCell(cell);
						setCell(cell, newPiece(cell, true, true));
						// After the last cell of a row the walk jumps to the first cell of the
						// next row, 8 minus (width - 1) ahead, so with width 3 it goes from 20 to
						// 26.
						if (step % width == width - 1)
						{
							cell += 8 - (width - 1);
						}
						else
						{
							cell++;
						}
					}
					// The match column and its two neighbours are marked so the fall pass below
					// compacts them. The min and max keep the marks inside columns 0 to 7.
					dirtyColumns[col] = true;
					dirtyColumns[max(col - 1, 0)] = true;
					dirtyColumns[min(col + 1, 7)] = true;
				}
				if (isChallengeMode() && clearedLines != 0)
				{
					// bits 0-7 are rows, bits 8-15 are columns
					int line = 16;
					while (--line >= 0)
					{
						if (isBitSet((long) clearedLines, (long) line))
						{
							// Bit 3 clears row 3, cells 24 to 31. Bit 10 clears column 2, cells 2,
							// 10, ..., 58.
							if (line < 8)
							{
								for (int step = 0; step < 8; step++)
								{
									clearCell((line << 3) + step);
								}
								continue;
							}
							for (int step = 0; step < 8; step++)
							{
								clearCell(line - 8 + (step << 3));
							}
						}
					}
					clearedLines = 0;
				}
				// let the pieces fall and refill the gaps from the top
				for (int col = 0; col <= 7; col++)
				{
					if (dirtyColumns[col])
					{
						// Drops start after 300 ms when more than one match was counted, otherwise
						// after 400 ms. Each later piece in the column waits 50 ms more, so three
						// moving pieces start at 400, 450 and 500.
						int delay = matchCount > 1 ? 300 : 400;
						int cell = col + 56;
						byte gap = 0;
						for (int row = 7; row >= 0; row--)
						{
							// The scan runs bottom-up from cell col + 56, which is row 7. gap
							// counts the cells reading 0 seen so far, and each piece above them
							// moves down by gap rows, gap << 3 cells.
							if (cellAt(cell) == 0)
							{
								gap++;
							}
							else if (gap > 0)
							{
								int target;
								// The source cell is not cleared here. The 8 - gap pieces end up
								// filling rows gap to 7, and rows 0 to gap - 1 are all refilled
								// below, so every cell of the column is rewritten.
								setCell(target = cell + (gap << 3), cellAt(cell));
								startDrop(target, gap, delay);
								delay += 50;
							}
							cell -= 8;
						}
						int row = gap;
						// Refill runs from row gap - 1 up to row 0, so the lowest new piece gets
						// the earliest delay. Each new piece falls gap rows.
						while (--row >= 0)
						{
							int target;
							setCell(target = col + (row << 3), randomPiece());
							startDrop(target, gap, delay);
							delay += 50;
						}
					}
				}
				int col = 8;
				// The marks are cleared so the next pass starts with no columns pending.
				while (--col >= 0)
				{
					dirtyColumns[col] = false;
				}
				return;
			}

			case 92:
				chainActive = false;
				chainCount = 0;
				return;

			case 93:
			{
				// The two swapped squares are marked in boardHash, one bit per square.
				boardHash = withBit(boardHash = withBit(boardHash, fromSquare, true), toSquare, true);
				clearSelection(true);
				if (isTrainingMode())
				{
					awardPoints(5, players[currentPlayer], 0);
				}
				else
				{
					players[currentPlayer].applyBonus(5, null);
					updatePlayerPanel(currentPlayer);
				}
				String text = getString(32);
				// The popup sits at the cursor square in 24-pixel cells; square 28 gives x 96 and
				// y 72.
				showPopup(text, 2000, 8, (cursorSquare & 7) * 24, (cursorSquare >> 3) * 24, true);
				return;
			}

			case 94:
				updateTurn();
				if (turnOver || !hasPopups())
				{
					nextScreen = 66;
				}
				return;

			case 95:
				idleDelay = 400;
				matchCount = 0;
				fromSquare = -1;
				toSquare = -1;
				turnOver = false;
				// turnCount starts at -1 in the battle setup, so the first pass only lifts it to 0
				// and the side picked by speed keeps the move. A skill use does not advance the
				// count, except that on turn 0 it still moves it to 1 so hand-overs can begin.
				if (!skillUsed)
				{
					turnCount++;
					triggerEvent((byte) 4, -1, -1);
				}
				else
				{
					skillUsed = false;
					effectDone = false;
					effectShown = false;
					if (turnCount == 0)
					{
						turnCount++;
					}
				}
				if (!isPracticeMode())
				{
					// keepTurn, set when a resumed battle is restored, skips one hand-over and is
					// then cleared.
					if (turnCount > 0 && !keepTurn)
					{
						int other = (currentPlayer + 1) % 2;
						// While the other side's extraTurns count is above zero, the move stays
						// with the current side. That count drops by one and the remaining number
						// is shown.
						if (extraTurns[other] == 0)
						{
							// Side 0's cursor is saved when it hands over and put back when side 1
							// hands back, so it survives the other side's turn.
							if (currentPlayer == 0)
							{
								savedCursorSquare = cursorSquare;
							}
							else
							{
								cursorSquare = savedCursorSquare;
							}
							// With playerCount 1 the modulo keeps side 0 on the move.
							currentPlayer = (byte) (++currentPlayer % playerCount);
						}
						else
						{
							extraTurns[other]--;
							loadText(getString(38));
							replaceNumber(textBuffer, 0, extraTurns[other]);
							showPopup(textBuffer.toString(), 2000, 8, 96, 96, false);
						}
					}
					else
					{
						keepTurn = false;
					}
					refreshTurn();
				}
				setPhase((byte) 31);
				turnStartTime = clock2.time();
				lastMoveTime = clock2.time() - 500;
				hintStage = 0;
				updatePanels(false);
				return;

			case 96:
			{
				int defeats;
				// Counts rise only on story wins and stop at 3; a kind already at 3 is left as it
				// is.
				if (isStoryBattle() && playerWon() && (defeats = defeatCount((long) opponent.kind)) < 3)
				{
					long kind = opponent.kind;
					long count = defeats + 1;
					// The three bits of this kind are cleared before the new count is ORed in. For
					// kind 5 these are bits 15 to 17, and a second defeat stores 2 << 15. Kinds
					// above 20 would need bits past 63.
					for (int bit = 0; bit < 3L; bit++)
					{
						defeatCounts = withBit(defeatCounts, kind * 3L + bit, false);
					}
					defeatCounts |= count << (int) (kind * 3L);
				}
				if (canLevelUp())
				{
					levelUp();
				}
				return;
			}

			case 97:
				lastComboLevel = comboLevel;
				return;

			case 98:
				fromGame = true;
				instance.showScreen(4, true);
				return;

			case 99:
				clock2.update();
				Effects.update(clock2.time());
				if (!isBusy() && hasOpponent())
				{
					if (!isHumanTurn())
					{
						aiStep(true);
						return;
					}
					if (clock.time() - lastScrollTime > 200)
					{
						int keys;
						int dy;
						if ((dy = dpadY(keys = readInput(false, true, true, true, true))) != 0)
						{
							int previous = cursorColumn;
							int next = cursorColumn + dy;
							Creature shown = viewingOpponent ? opponent : player;
							cursorColumn = clamp(next, 0, bitCount(shown.skills) - 1);
							if (previous != cursorColumn)
							{
								lastScrollTime = clock.time();
								setMenuState(4, 0);
								refreshInfo();
								lastKeyTime = 0L;
								clearKeyState();
							}
							return;
						}
						int dx = dpadX(keys);
						// Right switches to the opponent's list and left switches back to the
						// player's, but only when the list being switched to has skills.
						if ((!viewingOpponent && dx > 0 || viewingOpponent && dx < 0)
								&& (viewingOpponent && bitCount(players[0].skills) > 0 || !viewingOpponent && bitCount(players[1].skills) > 0))
						{
							viewingOpponent = !viewingOpponent;
							sideSwitchTime = clock.time();
							// The cursor is pulled back so it fits inside the newly shown list.
							cursorColumn = min(cursorColumn, bitCount(players[viewingOpponent ? 1 : 0].skills) - 1);
							setMenuState(4, 0);
							refreshInfo();
						}
					}
				}
				return;

			case 100:
				if (!hasQueuedEvents())
				{
					cursorColumn = 0;
					skillMenuOpen = true;
					// The opponent's list opens when it is side 1's turn or side 0 has no skills.
					if (viewingOpponent = currentPlayer == 1 || bitCount(players[0].skills) == 0)
					{
						cursorColumn = 0;
					}
					if (lastEvent != 20)
					{
						skillMenuTime = sideSwitchTime = clock.time();
					}
				}
				setMenuState(4, 0);
				triggerEvent((byte) 5, -1, -1);
				return;

			case 101:
				closeSkillMenu();
				return;

			case 102:
			{
				int skill;
				if ((skill = players[currentPlayer].skillAt(cursorColumn)) >= 0)
				{
					turnOver = false;
					effectDone = false;
					effectShown = false;
					Creature target = defender();
					boolean resisted = false;
					if (skill >= 0)
					{
						loadRecord(skill);
						for (int stat = 0; stat < 4; stat++)
						{
							// Each of the four stats with a positive cost in which the target has
							// a rank gives a 10% chance to resist. The first success ends the
							// roll.
							if (skillCosts[stat] > 0 && target.hasRank(stat) && random(100) < 10)
							{
								resisted = true;
								break;
							}
						}
					}
					if (!resisted)
					{
						skillUsed = true;
						skillByFirst = currentPlayer == 0;
						skillTimer = 0;
						skillFrame = 0;
						// Skill names start at string 273.
						showPopup(getString(skill + 273), 3000, 9, 96, 96, false);
						int offset;
						// skillData holds six bytes per skill, and two effects start at bytes 0
						// and 3 of its row, so skill 2 uses offsets 12 and 15.
						playEffect(offset = skill * 6, skillData[offset + 3] == 20);
						playEffect(offset + 3, false);
						shakeScreen((byte) 0);
						Effects.start(skill);
					}
					else
					{
						showPopup(getString(29), 3000, 8, 96, 96, false);
					}
					loadRecord(skill);
					// the skill is paid for even when it was resisted
					Creature user = players[currentPlayer];
					for (int stat = 0; stat < 4; stat++)
					{
						user.addStat(stat, -skillCosts[stat]);
					}
					updatePlayerPanel(currentPlayer);
				}
				closeSkillMenu();
				return;
			}

			case 103:
				if (!hasQueuedEvents())
				{
					pauseRequested = true;
				}
				return;

			case 104:
				clock2.pause();
				gamePaused = true;
				pauseRequested = false;
				showOverlay();
				return;

			case 105:
				clock2.start();
				gamePaused = false;
				pauseRequested = false;
				hideOverlay();
				overlayVisible = false;
				lastKeyTime = 0L;
				clearKeyState();
				return;

			case 106:
			{
				// decide whether the side to move is out of moves
				boolean stuck = true;
				if (!isChallengeMode())
				{
					boolean decided = false;
					if (isTrainingMode())
					{
						// The training check starts result true for side 0 and false for side 1.
						// For side 0, any usable stat whose previous value is under 30 clears it;
						// for side 1, any usable stat at 30 or more sets it.
						int side = playerWon() ? 0 : 1;
						Creature creature = players[side];
						boolean result = side == 0;
						for (int stat = 0; stat < 4; stat++)
						{
							if (!canUseSkill(stat))
							{
								continue;
							}
							if (side == 0 && creature.previousStats[stat] < 30)
							{
								result = false;
								break;
							}
							if (side == 1 && creature.previousStats[stat] >= 30)
							{
								result = true;
								break;
							}
						}
						decided = result;
					}
					// Unless the training check decided, the side stays stuck only while the
					// checked player has fatigue 0. That player is index 1 after a win and index 0
					// otherwise.
					if (!decided && players[playerWon() ? 1 : 0].fatigue != 0)
					{
						stuck = false;
					}
				}
				// The message is shown once. The screen moves on only after it and every other
				// popup have gone, handing the move to the winner's index.
				boolean announce = stuck && !noMovesShown;
				if (announce)
				{
					noMovesShown = true;
					hintTimer = 0;
					int textId;
					if (isQuestMode())
					{
						textId = playerWon() ? 37 : 41;
					}
					else
					{
						textId = playerWon() ? 35 : 36;
					}
					showPopup(getString(textId), 4000, 9, 96, 144, false);
				}
				else if (noMovesShown && !hasPopups())
				{
					if (hasOpponent())
					{
						currentPlayer = (byte) (playerWon() ? 0 : 1);
					}
					nextScreen = 66;
				}
				updateTurn();
				return;
			}

			case 107:
				if (currentScreen != 95)
				{
					triggerEvent((byte) 7, -1, -1);
					fromSquare = -1;
					if (playerWon())
					{
						if (isTrainingMode())
						{
							int skill = selectedSkill();
							player.learnMove(skill, true);
							// The new move is also set as active only while fewer than six skill
							// bits are set.
							if (bitCount(player.skills) < 6)
							{
								player.setSkill(skill, true);
							}
						}
						else if (isChallengeMode())
						{
							player.setConditionMet(conditionIndex);
						}
						else if (isStoryMode())
						{
							boolean questDone = false;
							for (int slot = 0; slot < questCount; slot++)
							{
								if (questTypes[slot] == 3 && questProgress[slot] == 1)
								{
									questDone = true;
									break;
								}
							}
							int learned;
							if (questDone)
							{
								if (opponent.kind == 18)
								{
									byte kind = player.kind;
									byte condition = typeMap[kind];
									player.setCondition(condition);
									learned = condition;
								}
								else
								{
									learned = -1;
								}
							}
							else if (hasQuestFlag(2))
							{
								learned = player.pickRandomSkill(players[1].growthRate);
							}
							else
							{
								learned = -1;
							}
							learnedSkill = learned;
							player.addExperience(players[1].kind - 4);
							player.heal(opponent.health, true);
							player.spendEnergy(opponent.energy, true);
						}
						else if (isArenaMode())
						{
							player.heal(opponent.health, true);
							player.spendEnergy(opponent.energy, true);
						}
					}
				}
				else if (hasRests() && restCount > 0)
				{
					// On screen 95 a stored rest is used up instead.
					restCount--;
				}
				toSquare = -1;
				clock2.reset();
				gamePaused = false;
				Effects.clear();
				finishPendingAction();
				updatePanels(true);
				return;

			case 108:
				return;

			case 109:
				return;

			case 110:
				return;

			case 111:
				skipIntro = true;
				startTransition(1000);
				return;

			case 112:
				if (hasRests())
				{
					restCount--;
				}
				return;

			case 113:
				resetScroll();
				return;

			case 114:
				isBusy();
				return;

			case 115:
				if (restCount == 1)
				{
					restCount++;
				}
				return;

			case 116:
				if (stateTime() >= 1550)
				{
					nextScreen = 66;
				}
				return;

			case 117:
				instance.resetScreen();
				return;

			case 118:
				restCount = 0;
				addUnit((byte) 0);
				resetTimer();
				return;

			case 119:
				resetSelection();
				return;

			case 120:
				nextPage();
				return;

			case 121:
				finishQuest();
				tutorialShown = false;
				return;

			case 122:
				nextScreen = livesValue == 0 ? 75 : 77;
				return;

			case 123:
				if (currentPosition == 0L)
				{
					resetSelection();
				}
				if (!isBusy())
				{
					Creature traveller = player;
					if (routeFinished())
					{
						if (reachedDestination())
						{
							storeProgress(true);
							nextScreen = 66;
							return;
						}
					}
					else
					{
						if (!isRouteComplete())
						{
							routeIndex++;
							targetStage = neighbourStage(player.stage, route[routeIndex]);
							setTravelMode((byte) 0);
							return;
						}
						if (selectPressed() && clock.time() - lastMoveInputTime > 200)
						{
							// A select press within the first 200 ms of the state is swallowed.
							if (stateTime() > 200)
							{
								lastMoveInputTime = clock.time();
								setTravelMode((byte) 1);
								return;
							}
							lastKeyTime = 0L;
							clearKeyState();
							return;
						}
						if (menuRequested)
						{
							nextScreen = 73;
							return;
						}
						if (restRequested())
						{
							setTravelMode((byte) 2);
							return;
						}
						if (defeatCount(16L) > 0)
						{
							setTravelMode((byte) 1);
							return;
						}
						int direction;
						// Direction input is ignored for 200 ms after the last accepted move
						// input.
						if (clock.time() - lastMoveInputTime <= 200)
						{
							direction = 0;
						}
						else
						{
							int keys;
							if ((keys = readInput(false, true, true, true, true)) != 0)
							{
								lastMoveInputTime = clock.time();
							}
							direction = keys;
						}
						if (direction != 0)
						{
							targetStage = neighbourStage(traveller.stage, direction);
							faceToward(traveller.stage, targetStage);
							// An unreachable or missing neighbour leaves targetStage at -1 and the
							// traveller in place.
							if (targetStage != -1 && traveller.canReach(targetStage))
							{
								encounterPending = false;
								setTravelMode((byte) 0);
								return;
							}
							targetStage = -1;
							return;
						}
						triggerEvent((byte) 8, -1, -1);
					}
				}
				return;

			case 124:
			{
				long start = currentPosition;
				// Positions hold two signed 32-bit halves in one long. Each half of delta is
				// halved with truncation toward zero, and the low half is masked to 32 bits so a
				// negative value cannot set the upper bits. A delta of (10, -6) gives a step of
				// (5, -3).
				long delta = subtractPacked(stagePosition(targetStage), currentPosition);
				// half of the distance in both packed halves
				targetPosition = addPacked(start, (long) ((int) (delta >> 32) / 2) << 32 | (int) delta / 2 & 0xffffffffL);
				startTravel();
				return;
			}

			case 125:
			{
				byte slot;
				if ((slot = slotForStage(player.stage)) != -1)
				{
					activeSlot = slot;
				}
				return;
			}

			case 126:
				travelTo(targetStage);
				return;

			case 127:
				targetPosition = stagePosition(targetStage = player.stage);
				startTravel();
				return;

			case 128:
				setMapCursor(cursorCoord(false), false);
				refreshMap();
				return;

			case 129:
			{
				encounterPending = true;
				byte cell = mapCell(cursorCoord(false), cursorCoord(true));
				byte kind;
				if ((kind = encounterTable[cell][2]) == -1)
				{
					// pick a met opponent kind between 4 and 15, starting at a random one
					byte found = -1;
					byte candidate = (byte) (4 + random(12));
					// There are thirteen tries over the twelve kinds 4 to 15, wrapping from 15
					// back to 4, so the starting kind is checked twice. If no kind has been met,
					// no battle starts and the cell keeps -1.
					for (int tries = 0; tries <= 12; tries++)
					{
						if (player.hasMet(candidate))
						{
							found = candidate;
							break;
						}
						if (++candidate > 15)
						{
							candidate = 4;
						}
					}
					if (found != -1)
					{
						previousOpponentKind = opponent.kind;
						// Storing the pick makes later visits to this cell face the same kind.
						encounterTable[cell][2] = found;
						startBattle(found, player.growthRate, false);
					}
				}
				else if (opponent.kind != kind)
				{
					// A battle starts only when the stored kind differs from the current opponent.
					previousOpponentKind = opponent.kind;
					startBattle(kind, player.growthRate, false);
				}
				menuRequested = false;
				return;
			}

			case 130:
				refreshMap();
				return;

			case 131:
				instance.showScreen(4, true);
				return;

			case 132:
				fadeActive = false;
				return;

			case 133:
				menuRequested = true;
				return;

			case 134:
				menuRequested = false;
				showOverlay();
				return;

			case 135:
				hideOverlay();
				overlayVisible = false;
				instance.resetScreen();
				return;

			case 136:
				applyFlags(filterMask, 32, false);
				return;

			case 137:
				if (applyFlags(filterMask, 0, false))
				{
					initMenus();
				}
				return;

			case 138:
				confirmed = true;
				return;

			case 139:
				setListIndex(languageIndex);
				return;

			case 140:
			{
				boolean horizontal = currentScreen == 125;
				int size = listSize();
				int current = listIndex();
				int next;
				if (horizontal)
				{
					next = stepIndex(current, size, false, dpadX(pressedKeys()));
				}
				else
				{
					next = stepIndex(current, size, false, dpadY(pressedKeys()));
				}
				if (current != next)
				{
					boolean backward;
					// With two entries every move is a wrap, so the direction goes by the new
					// index alone. Otherwise a step is backward when it lowers the index, and
					// wraps count by their visual direction: in a list of 5, 4 to 0 is forward and
					// 0 to 4 is backward.
					if (size == 2)
					{
						backward = next == 0;
					}
					else
					{
						backward = !(current <= next && (current != 0 || next != size - 1) || next == 0 && current == size - 1);
					}
					// Reaching either end of the list forces a redraw.
					if (next == 0 || next == size - 1)
					{
						requestRedraw(true);
					}
					boolean atDefault = !horizontal && listIndex() == defaultIndex();
					if (horizontal)
					{
						animateArrow(backward ? 8 : 2, atDefault);
					}
					else
					{
						animateArrow(backward ? 1 : 4, atDefault);
					}
					if (listMode == 0)
					{
						setListIndex(next);
						return;
					}
					setAltListIndex(next);
				}
				return;
			}

			case 141:
				loadStage = 2;
				applyFlags(1, 0, false);
				return;

			case 142:
				setSoundEnabled(true);
				return;

			case 143:
				setSoundEnabled(false);
				return;

			case 144:
				return;

			case 145:
				switch (buttonIndex)
				{
					case 0:
						nextScreen = 80;
						return;
					case 1:
						nextScreen = 81;
						return;
					case 2:
						nextScreen = 82;
						return;
					default:
						return;
				}

			case 146:
				setMenuState(1, itemIndex);
				return;

			case 147:
				setMenuState(2, skillIndex);
				return;

			case 148:
				setMenuState(3, conditionIndex);
				if (!keepConditions)
				{
					savedConditions = player.conditionsLost;
				}
				keepConditions = false;
				triggerEvent((byte) 12, -1, -1);
				return;

			case 149:
				if (canSelect(itemIndex))
				{
					setMenuState(1, itemIndex);
				}
				refreshMenu();
				return;

			case 150:
				if (canSelect(skillIndex))
				{
					setMenuState(2, skillIndex);
				}
				refreshMenu();
				return;

			case 151:
				if (!isBusy())
				{
					if (canSelect(conditionIndex))
					{
						setMenuState(3, conditionIndex);
					}
					refreshMenu();
				}
				return;

			case 152:
				removeEntry(itemIndex);
				return;

			case 153:
				menuMode = 2;
				return;

			case 154:
			{
				Creature creature = player;
				int bit = player.conditionBit(conditionIndex);
				// toggle the selected condition
				creature.conditionsLost = withBit(creature.conditionsLost, bit, !isBitSet(creature.conditionsLost, bit));
				refreshInfo();
				requestRedraw(true);
				return;
			}

			case 155:
				player.setSkill(player.learnedSkillAt(skillIndex), !isReplacing());
				refreshInfo();
				requestRedraw(true);
				return;

			case 156:
			{
				for (int stat = 0; stat < 7; stat++)
				{
					player.stats[stat] = (byte) adjustStat((byte) 1, player.stats[stat], stat, player);
				}
				long ranks = 0L;
				for (int bit = 0; bit < 4; bit++)
				{
					// Rank bits 0 to 3 are rebuilt from adjustStat in mode 0; a result above 0
					// sets the bit.
					ranks = withBit(ranks, bit, adjustStat((byte) 0, Creature.bitOf((short) player.rank, bit), bit, player) > 0);
				}
				player.rank = (byte) ranks;
				return;
			}

			case 157:
				cachedImages = null;
				return;

			case 158:
			{
				int mask = filterMask;
				// Every met kind from 4 to 16 adds its mask to the filter.
				for (int kind = 4; kind <= 16; kind++)
				{
					if (player.hasMet(kind))
					{
						mask |= kindMask(kind);
					}
				}
				applyFlags(mask | 0x4000000, 0, false);
				return;
			}

			case 159:
				isBusy();
				return;

			case 160:
				menuMode = 1;
				menuShown = false;
				return;

			case 161:
				// Opponent kinds start at 4, and the growth rate is held within the bounds for
				// this opponent.
				startBattle((byte) (4 + opponentIndex),
						(byte) clamp((int) player.growthRate, gradeBound(opponentIndex, false), gradeBound(opponentIndex, true)),
						false);
				return;

			case 162:
				applyFlags(computeFlagMask(18, true), 0, true);
				return;

			case 163:
				applyFlags(computeFlagMask(18, true), 8, false);
				return;

			case 164:
				return;

			case 165:
				encounterPending = false;
				break;

			default:
				break;
		}
	}
}
