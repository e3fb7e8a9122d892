import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game midlet.
 */
public class AppTHQpuqu extends MIDlet implements Runnable {
	private static MainCanvas canvas;
	private static byte[] dataBytes;
	private static AppTHQpuqu instance;
	private static Object lock = new Object();
	private static Image mainImage;
	private static Image altImage;
	protected static Graphics screenGraphics;
	private static int screenWidth;
	protected static int screenHeight;
	private static int stateValue;
	private static int subStateValue;
	private static final int[] intSlots = new int[16];
	protected static final Object[] objectSlots = new Object[15];
	private static boolean[] optionFlags = {true, true, true};
	private static boolean[] toggleFlags = new boolean[3];
	private static byte[][] tableData;
	private static byte[][] mapData;
	private static long startTime;
	private static long lastTime;
	private static long elapsedTime;
	private static int keyState;
	private static int keyPressed;
	private static int viewX;
	private static int viewY;
	private static Thread[] threads;
	private static Image[] images;
	private static int loadProgress;
	private static int loadTotal;
	private static long frameTime;
	static int frameCount;
	private static long[] bufferPos;
	private static long[] bufferSize;
	private static byte counter;
	static byte lastSoundId;
	private static Clock clock2;
	private static Creature player;
	private static byte bonusLevel;
	public static byte[] sharedBytes;
	private static byte[] cardOrder;
	private static int[] cellFlags;
	private static int boardX;
	private static int boardY;
	private static int gainC;
	private static int gainD;
	private static byte flagA;
	// 打包坐标：高 32 位为 x，低 32 位为 y
	private static long globalTime;
	private static long stampB;
	private static long moveCode;
	private static boolean highlight;
	private static byte[] sequence;
	private static byte checksum;
	public static boolean running;
	private static Image[] bufferImages;
	private static Graphics[] bufferGraphics;
	private static Graphics savedGraphics;
	private static byte currentBuffer;
	private static boolean bufferDirty;
	private static boolean drawing;
	private static int seed;

	private static void releasePiece(boolean empty) {
		// The pending target becomes the new position before the check below, so a move that
		// reaches its piece's key counts as arrived. computeLayout runs on every call, even when
		// the check fails.
		globalTime = stampB;
		stampB = -1L;

		if (flagA == -1 || globalTime == pieceKey(flagA)) {
			moveCode = 0L;
			startTime = 0L;
			clearKeyState();

			player.stage = flagA;
			flagA = -1;

			if (empty && bonusLevel < 4) {
				Creature checker = player;
				boolean active = false;

				// 检查玩家是否处于 4 到 15 中的任一状态
				for (int i = 4; i <= 15; i++) {
					if (checker.isWithin(i)) {
						active = true;
						break;
					}
				}

				if (active && randomBelow(100) < 8) {
					// The card search starts at a random index and wraps with `% 52`, so all 52
					// entries are tried once. Entries equal to -1 are skipped.
					int cardsToDrop = randomBelow(52);
					boolean validDrop = false;

					for (int i = 0; i < 52; i++) {
						int pos = cardsToDrop; // 位置
						int val = cardOrder[pos]; // 卡牌值

						if (val != -1 && player.isInRange(pos / 4) && player.isInRange(val)) {
							validDrop = true;
							break; // 成功找到，跳出循环
						}

						// 循环步进
						cardsToDrop = (cardsToDrop + 1) % 52;
					}

					if (validDrop) {
						placeCard(cardsToDrop, true);
					}
				}
			}
		}
		computeLayout();
	}

	private static boolean hasTarget2() {
		// -1L is the sentinel for no pending target; releasePiece and selectPiece set and clear
		// it.
		return stampB != -1L;
	}

	private static void layoutBoard() {
		// 491520 is 120 << 12. For example, x = 200 << 12 gives boardX = 80 << 12, and the result
		// is clamped to 0..(240 << 12).
		int targetBoardX = (int) (globalTime >> 32) - 491520;
		boardX = clampValue(targetBoardX, 0, 240 << 12);

		// 983040 is 240 << 12; the y offset is quartered and floored at 0.
		int targetBoardY = (983040 - (int) globalTime) / 4;
		boardY = maxOf(0, targetBoardY);

		computeLayout();
	}

	private static final void computeLayout() {
		gainC = (int) (globalTime >> 32) - (91 << 12);
		gainD = ((int) globalTime - (200 << 12)) / 8;
	}

	private static void selectPiece(byte type) {
		if (type == -1)
			return;

		stampB = pieceKey(type);
		computeMove();
	}

	private static long pieceKey(byte piece) {
		return packLongs(pieceX(piece), pieceY(piece));
	}

	private static final void computeMove() {
		long target = subtractPacked(stampB, globalTime);
		int height = (int) (target >> 32);
		int width = (int) target;
		// The high half of the packed difference is held in `height` and the low half in `width`.
		// The vector is scaled to length 10 << 12 in 20.12 fixed point.
		int distance = fixedSqrt(fixedMul(height, height) + fixedMul(width, width));
		int stp = 10 << 12;
		long moveSpeed = packLongs(fixedDiv(fixedMul(stp, height), distance), fixedDiv(fixedMul(stp, width), distance));
		moveCode = moveSpeed;
		int x = (int) (moveSpeed >> 32);
		int y = (int) moveSpeed;

		// Direction bits: 8 is negative x, 2 is positive x, 1 is negative y and 4 is positive y.
		// The mask keeps the x bits (0xa) or the y bits (5), whichever axis has the larger
		// component.
		int direction = 0;

		if (x < 0) {
			direction = 8;
		} else if (x > 0) {
			direction = 2;
		}

		if (y < 0) {
			direction |= 1;
		} else if (y > 0) {
			direction |= 4;
		}

		int absX = abs(x);
		int absY = abs(y);

		int mask = (absX >= absY) ? 0xa : 5;

		// 仅当水平分量占优且向左移动时为真
		highlight = ((direction & mask) & 8) != 0;
	}

	private final static int pieceX(int index) {
		// Each SPAWN_DATA record is 4 bytes: x at offset 0, y at offset 1, and a link at offset 2
		// (read by hasLink).
		return SpawnTable.SPAWN_DATA[index << 2] << 12;
	}

	private final static int pieceY(int index) {
		// The stored y is flipped as 330 - y. For example, a stored 100 gives 230 << 12.
		return (320 - SpawnTable.SPAWN_DATA[(index << 2) + 1] + 10) << 12;
	}

	private static boolean hasLink(byte start, byte end) {
		return SpawnTable.SPAWN_DATA[(start << 2) + 2] == end;
	}

	private static int pathLength(byte from, byte to) {
		// A path is a chain of cells; `from` is advanced by nextCell until it equals `to`, so `to`
		// must be reachable from `from` or the loop does not end. The steps fill `sequence`, which
		// is terminated with -1, and the step count is returned.
		if (from == to || from == -1 || to == -1) {
			clearPath();
			return 0;
		}
		checksum = 0;
		byte i = 0;
		do {
			// 每个格子按目标存放 2 位出口方向
			byte exitFlag = (byte) (cellFlags[from] >> (to << 1));
			exitFlag &= 0x3;
			sequence[i] = (byte) (1 << exitFlag);
			from = nextCell(from, sequence[i]);
			i++;
		} while (from != to);

		sequence[i] = -1;
		return i;
	}

	private static void clearPath() {
		// With `checksum` at -1, pathEnded reads `sequence[0]`, so a cleared path reports as ended
		// straight away.
		sequence[0] = -1;
		checksum = -1;
	}

	private static final boolean pathEnded() {
		// `checksum` is the index of the current step; the path has ended when the following entry
		// is the -1 terminator.
		return sequence[1 + checksum] == -1;
	}

	private static void loadImages() {
		if (bufferImages == null) {
			bufferImages = new Image[5];
			bufferGraphics = new Graphics[5];
			int loadIdx = 5;

			while (--loadIdx >= 0) {
				// 31 has bits 0 to 4 set, so all five buffers are created here, each sized from
				// the packed width (high half) and height (low half). setState(31) then marks
				// every buffer for repaint.
				if (isBitSet(31L, loadIdx)) {
					bufferImages[loadIdx] = Image.createImage((int) (bufferSize[loadIdx] >> 32), (int) bufferSize[loadIdx]);
					bufferGraphics[loadIdx] = bufferImages[loadIdx].getGraphics();
				}
			}
			setState((byte) 31);
		}
	}

	private static void selectScene(int which) {
		if (which == 0) {
			setState((byte) 3);
		} else {
			setState((byte) 4);
		}
	}

	private static void setState(byte state) {
		// 31 means every buffer and also sets bufferDirty, so the static backgrounds are redrawn.
		// Any other state sets only its own bit, and only when it is in 0..4.
		if (state == 31) {
			currentBuffer = 31;
			bufferDirty = true;
			return;
		}
		if (isBitSet(31L, state)) {
			currentBuffer = (byte) (int) withBit((long) currentBuffer, (long) state, true);
		}
	}

	private static void drawBuffer(int index) {
		if (bufferImages == null) {
			loadImages();
		}
		drawing = true;

		if (isBitSet(31L, index)) {
			int posX = (int) (bufferPos[index] >> 32);
			int posY = (int) bufferPos[index];

			if (isBitSet((long) currentBuffer, (long) index)) {
				// Drawing is redirected into the off-screen buffer. Translating by -pos lets
				// screen-coordinate drawing code land at the buffer origin. The translation and
				// Graphics are restored in reverse order before the blit.
				savedGraphics = screenGraphics;
				screenGraphics = bufferGraphics[index];
				screenGraphics.translate(-posX, -posY);

				switch (index) {
					case 0 :
						drawHeader(false);
						break;
					case 1 :
						drawHeader(true);
						break;
					case 2 :
						if (bufferDirty) {
							Graphics g = screenGraphics;
							drawPanelFrame(21, 303, 198);
							drawPackedAt(5911434085400773L, 0, 0);
							g.setColor(0);

							// 绘制边框装饰
							fillRectangle(g, 0, 0, 6, 6);
							fillRectangle(g, 0, screenHeight - 2, 6, 6);
							fillRectangle(g, screenWidth - 6, 0, 6, 6);
							fillRectangle(g, screenWidth - 3, screenHeight - 2, 6, 6);

							drawFrame((byte) 1, true, -1);
							restoreClip();
							drawPackedAt(6755867605074112L, 0, 0);
							fillAt(0);
							g.setColor(4666935);
							int z = 8;

							// 绘制背景网格
							while (--z >= 0) {
								drawHLine(g, 0, z * 24 - 1, 192);
								drawVLine(g, z * 24 - 1, 0, 192);
							}

							restoreClip();
						}
						drawSpellGrid(false, true);
						break;

					case 3 :
						if (bufferDirty) {
							fillRectColor(screenGraphics, -1, -1, (int) (bufferSize[index] >> 32) + 25, (int) bufferSize[index] + 5, 1578791);
						}
						drawSpellDetail(0, 0, 0, lastSoundId == 0);
						break;
					case 4 :
						if (bufferDirty) {
							fillRectColor(screenGraphics, 118, -1, (int) (bufferSize[index] >> 32) + 25, (int) bufferSize[index] + 5, 1578791);
						}
						if (isHumanTurn()) {
							drawSpellDetail(1, 118, 0, lastSoundId == 1);
						} else {
							drawPanelFrame(121, 100, 116);
							drawRect(121, 3, 116, 98);
							int slotCount = getItemSlotSize();
							byte playerCount = counter;
							fillAt(3426582);
							drawFrame((byte) 2, true, -1);
							drawPackedAt(3096246225141774L, 118, 0);
							drawLabel(8, getString(45), 20);
							restoreClip();
							// Slots are laid out five per row, 14 pixels apart, because 70 is 5 *
							// 14. The block is centred on y = 21. For example, 7 slots make 2
							// rows, so y = 21 - 14 = 7.
							drawPackedAt(40813991886716970L, 0, 21 - (slotCount / 5 + (slotCount % 5 == 0 ? 0 : 1)) * 14 / 2);
							{
								Graphics g = screenGraphics;
								for (int s = 0; s < slotCount; s++) {
									int px = s * 14;
									// Slots below `counter` use frame 0 and the rest use frame 1.
									drawSpriteFrame(g, 50, px % screenWidth, px / 70 * 14, s < playerCount ? 0 : 1);
								}
							}
							restoreClip();
							restoreClip();
						}
						break;
					default :
						break;
				}

				screenGraphics.translate(posX, posY);
				screenGraphics = savedGraphics;
				currentBuffer = (byte) (int) withBit((long) currentBuffer, (long) index, false);
			}

			if (index == 2) {
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				screenGraphics.drawImage(bufferImages[index], posX, posY, 20);
			} else {
				screenGraphics.drawImage(bufferImages[index], posX, posY, 20);
			}
		}
		drawing = false;
	}

	static final void drawCounter(EffectPool p) {
		drawPackedAt(6755867605074112L, 0, 0);

		int f = 4 * (p.endX - 1) + 3 - abs(sinScaled(
				p.getProgress() * 180 / p.getLifetime(), 3));

		drawSpriteFrame(screenGraphics, 49, p.startX, p.startY, f);
		restoreClip();
	}

	private static void fillCircle(Graphics g, int cx, int cy, int radius) {
		// The argument is a diameter and is halved to get the radius. 180/256 is about 0.70, close
		// to cos 45°, so three rectangles form a rough disc. For example, 20 gives r = 10 and
		// displacement = 7. A radius of 1 or less draws a plain square.
		int displacement = (radius >>= 1) * 180 >> 8;

		if (radius > 1) {
			fillRectangle(g, cx - displacement, cy - radius, displacement << 1, radius << 1);
			fillRectangle(g, cx - radius, cy - displacement, radius
					- displacement, displacement << 1);
			fillRectangle(g, cx + displacement, cy - displacement, radius
					- displacement, displacement << 1);
		} else {
			// 半径太小时直接填充矩形
			fillRectangle(g, cx - radius, cy - radius, radius << 1, radius << 1);
		}
	}

	static final void drawSmoke(EffectPool p) {
		int g = p.getScale();
		int trail = p.endX;
		int oldY = p.endY;
		int alpha = p.speed;
		int tP = p.delay;

		// The seed is fixed per effect, so every frame regenerates the same particles and only the
		// progress moves them.
		EffectPool.setSeed(p.startX + (tP << 1));
		for (int i = 0; i < alpha; i++) {

			// Each particle's progress is stretched by a factor of 1 + rand * 81/4096, up to about
			// 1.98. Particles whose scaled progress passes 1024 are finished and are not drawn.
			int fo = fixedMul(4096 + EffectPool.nextRandom(50) * 81, g);

			int ix = -((p.startX - trail) * fo) >> 10;
			int iy = -((p.startY - oldY) * fo) >> 10;

			if (fo <= 1024) {

				int ptX, ptY, ptT;
				ptX = ix + sinScaled((fo >> 1) % 360, 20480);
				ptY = iy + cosScaled((fo >> 1) % 360, 20480);

				ptX += p.startX;
				ptY += p.startY;

				int r1 = EffectPool.nextRandom(48);
				int r2 = EffectPool.nextRandom(48);

				ptT = (12 * (1024 - fo) >> 10) % 4;

				// The frame is the row `(delay - 1) * 4` plus one of four columns taken from the
				// remaining progress.
				drawSpriteFrame(screenGraphics, 49, (ptX >> 12) + r1, (ptY >> 12) + r2, (tP - 1 << 2) + ptT);
			}
		}
	}

	static final void drawStars(EffectPool p) {
		int count = p.endX;
		EffectPool.setSeed(p.speed);
		int g = p.getScale();
		// 星点大小随进度缩小
		int spriteLen = 1 + (11 * (1024 - g) >> 10);

		screenGraphics.setColor(blendColor(p.endY, 16777215, g >> 2));

		int sx1, sy1, zr;

		for (int i = 0; i < count; i++) {
			int yJS = -90 - EffectPool.nextRandom(180);

			// 射线横向/纵向分量
			sx1 = fixedMul(sinScaled(yJS, 360448), EffectPool.nextRandom(4096));
			sy1 = fixedMul(cosScaled(yJS, 720896), EffectPool.nextRandom(4096));

			sy1 += g * 180224 >> 10;

			sx1 = sx1 * g >> 10;
			sy1 = sy1 * g >> 10;

			fillCircle(screenGraphics, p.startX + (sx1 >> 12) + EffectPool.nextRandom(24), p.startY + (sy1 >> 12) + EffectPool.nextRandom(24), spriteLen);
		}

		// The ring diameter grows to 38 at half progress, then shrinks back towards 0.
		zr = g * 77 >> 10;
		if (zr > 38) {
			zr = 77 - zr; // 超过一半后开始缩回
		}

		Graphics gg = screenGraphics;
		int px = p.startX - zr / 2 + 12;
		int py = p.startY - zr / 2 + 12;
		gg.drawArc(px, py, zr, zr, 0, 360);
	}

	/**
	 * 根据宽高比绘制粗细线条
	 */
	private static void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int w) {
		int unusedX = 0;
		int unusedY = 0;
		int stepX;
		int stepY;

		if (abs(x2 - x1) > abs(y1 - y2)) {
			stepX = 0;
			stepY = 1;
			// 横线扩展 Y 轴
			y1 -= w / 2;
			y2 -= w / 2;
		} else {
			// 竖线扩展 X 轴
			x1 -= w / 2;
			x2 -= w / 2;
			stepX = 1;
			stepY = 0;
		}

		// Draws `w` parallel one-pixel lines, offset across the thinner axis. A width of 0 draws
		// nothing.
		for (int i = 1; i < w + 1; i++) {
			drawLine(g, x1 + stepX * i, y1 + stepY * i, x2 + stepX * i, y2 + stepY * i);
		}
	}

	/**
	 * 绘制随机闪电效果
	 */
	static final void drawLightning(EffectPool p) {
		int seedLocal = seed;
		Graphics g = screenGraphics;
		// 使用时间作为种子，确保闪电形状随时间变化
		EffectPool.setSeed(clock2.getElapsed());

		int sx = p.startX;
		int sy = p.startY;
		int ex = p.endX;
		int ey = p.endY;

		int dx = sx - ex;
		int dy = sy - ey;

		int nextX = 0, nextY = 0;
		int rd = fixedMul(100000, seedLocal);
		int segments = 5;
		int segDx = -dx / segments;
		int segDy = -dy / segments;

		int px = sx, py = sy;

		for (int i = 0; i < segments; i++) {
			// 颜色随深度渐变
			g.setColor(blendColor(16777215, 7829503, i * 51));

			int oldPX = px, oldPY = py;

			// 引入随机扰动偏移
			int ofst = -rd + EffectPool.nextRandom(rd << 1);
			// The offset is taken along the perpendicular (-segDy, segDx), so the bolt bends
			// sideways rather than along its length.
			int ofsetX = -fixedMul(segDy >> 6, ofst);
			int ofsetY = fixedMul(segDx >> 6, ofst);

			sx += segDx;
			sy += segDy;

			px = sx + ofsetX;
			py = sy + ofsetY;

			// The last segment is snapped to the end point, so the jitter never moves the bolt's
			// target.
			if (i == segments - 1) {
				px = ex;
				py = ey;
			}

			// 线条粗细随深度增加
			int lw = i + 2;
			if (lw > 4)
				lw = 4;
			lw = fixedMul(lw << 12, seedLocal); // 缩放因子

			drawThickLine(g, oldPX >> 12, oldPY >> 12, px >> 12, py >> 12, lw >> 12);
		}
		// drawFlash reads this handle to pick the panel it flashes.
		EffectPool.pendingHandle = p.delay;
	}

	static final void drawFlash() {
		// The flash shows on even frames only. Handle 0 moves it to the panel at x = 127.
		if (frameCount % 2 == 0) {
			screenGraphics.setColor(16777215);
			int x = 9;
			if (EffectPool.pendingHandle == 0) {
				x += 118;
			}
			fillRectangle(screenGraphics, x, 35, 50, 58);
		}
	}

	static final void drawSparks(EffectPool p) {
		Graphics g = screenGraphics;
		int count = p.endX;
		int angle = p.delay;
		EffectPool.setSeed(p.endY);

		int gl = p.getScale();
		int sx = p.startX, sy = p.startY;

		// 基础方向
		int dirX = sinScaled(angle, 1500);
		int dirY = cosScaled(angle, 1500);

		for (int i = 0; i < count; i++) {
			int btnLength = fixedMul((15000 + EffectPool.nextRandom(45000)) * 5, seed);
			int recLength = 512 + EffectPool.nextRandom(512);

			int disX = (btnLength * dirX >> 10) * gl >> 10;
			int disY = (btnLength * dirY >> 10) * gl >> 10;

			// 闪烁晃动随机分量
			int shk = -400 + EffectPool.nextRandom(800);
			int ox1 = -disY / 1024 * shk;
			int ox2 = disX / 1024 * shk;

			int px = sx + disX + ox1;
			int cpy = sy + disY + ox2;

			// 随时间下落的距离
			int drop = ((gl * -15000 >> 10) * gl >> 10) * 15;
			int py = cpy - drop;

			g.setColor(16777215);

			int life;
			if (gl < recLength && (life = (gl << 10) / recLength) < 1024) {
				int ptx = px + ((disX + ox1) / 5 * (1024 - life) >> 10 << 1);
				int pty = py + ((disY + ox2 - drop) / 5 * (1024 - life) >> 10 << 1);

				drawLine(g, px >> 12, py >> 12, ptx >> 12, pty >> 12);
			}
		}
		for (int i = 0; i < count << 1; i++) {
			int btnLength = fixedMul(EffectPool.nextRandom(35000) << 3, seed);
			int recLength = 512 + EffectPool.nextRandom(512);

			int disX = (btnLength * dirX >> 10) * gl >> 10;
			int disY = (btnLength * dirY >> 10) * gl >> 10;

			// 闪烁晃动随机分量
			int shk = -256 + EffectPool.nextRandom(512);
			int ox1 = -disY / 1024 * shk;
			int ox2 = disX / 1024 * shk;

			int px = sx + disX + ox1;
			int py = sy + disY + ox2;

			g.setColor(16777215);

			int life;
			if (gl < recLength && (life = (gl << 10) / recLength) < 1024) {
				// 火花大小先增后减
				int size = life * 22 >> 10;
				// The size rises to 10 and then mirrors back down: 21 - size.
				if (size > 10) {
					size = 21 - size;
				}
				g.setColor(paletteColor(15, life * 6 >> 10, 0));
				fillCircle(g, px >> 12, py >> 12, size);
			}
		}
	}

	static final void drawRing(EffectPool p) {
		EffectPool.setSeed(p.startX);
		int t = p.getScale();

		int count = p.endX;
		int px, py;
		int angle;

		int h = p.endY;

		angle = (t << 1) % 360;

		int stepA = 2000 / count;
		for (int i = 0; i < count; i++) {
			// After 768/1024 of the progress, the angle freezes at 96. The jitter then grows with
			// (t - 768) * 4, reaching 1024 at the end.
			if (t > 768) {
				angle = 96;
			}
			int offset = i * (720 / count);
			int radius = fixedMul(fixedMul(t << 8, stepA * (i + 1 << 1)), seed);

			px = p.startX + sinScaled(angle + offset, radius);
			py = p.startY + cosScaled(angle + offset, radius);

			// 后期随机抖动
			if (t > 768) {
				int shake = t - 768 << 2;
				int jitterX = (-150000 + EffectPool.nextRandom(300000)) * shake >> 10;
				int jitterY = (-150000 + EffectPool.nextRandom(300000)) * shake >> 10;
				px += fixedMul(jitterX, seed);
				py += fixedMul(jitterY, seed);
			}

			int phase = t * 8 >> 10;
			// The 0..7 phase is folded to 0..3..0, and the frame is counted down from 3.
			if (phase > 3) {
				phase = 7 - phase;
			}
			int sideFrame = 3 - phase;

			drawSpriteFrame(screenGraphics, 49, px >> 12, py >> 12, (h << 2) + sideFrame);
		}
	}

	static final void drawTrail(EffectPool p) {
		EffectPool.setSeed(8999);
		int g = p.getScale();
		int t = p.endX;

		int tStX1 = 9 << 12;
		int tStY1 = 35 << 12;

		// Uses the same 50 × 58 panel at (9, 35) or (127, 35) as drawFlash.
		if (!isPhaseZero()) {
			tStX1 += 118 << 12;
			tStY1 += 0 << 12;
		}

		for (int i = 0; i < t; i++) {
			int a = 4096 + EffectPool.nextRandom(50) * 81;
			int fo = fixedMul(a, g);

			int ptX = tStX1 + EffectPool.nextRandom(50 << 12);
			int ptY = tStY1 + (((EffectPool.nextRandom(58) + 7) << 12) * fo >> 10);

			if (fo < 1024) {
				int phase = fo * 8 >> 10;
				if (phase > 3) {
					phase = 7 - phase;
				}
				int ptT = 3 - phase;
				drawSpriteFrame(screenGraphics, 49, ptX >> 12, ptY >> 12, ptT);
			}
		}
	}

	static final void drawGlow(EffectPool p) {
		EffectPool.setSeed(p.startX);

		final int g = p.getScale();

		int a = 4096 + EffectPool.nextRandom(50) * 81;

		int fo = fixedMul(a, g);

		screenGraphics.setColor(blendColor(267386880, 16777215, fo >> 2));

		int stpT = 1 + (11 * (1024 - fo) >> 10);

		int disX = p.endX - p.speed;
		int disY = p.endY - p.delay;

		int px = p.endX - (disX * fo >> 10);
		int py = p.endY - (disY * fo >> 10);

		if (fo < 1024) {
			drawThickLine(screenGraphics, p.startX, p.startY, px, py, stpT);
		}
	}

	static final void drawGauge(EffectPool p) {
		int t = p.getScale();
		int dx = -(p.startX - p.endX);
		int dy = -(p.startY - p.endY);

		// Motion starts only after 34/1024 of the progress. At full progress the point is 990/1024
		// of the way to the end.
		t = t - 34;
		if (t < 0)
			t = 0;

		int px = p.startX + (dx * t >> 10);
		int py = p.startY + (dy * t >> 10);

		screenGraphics.setColor(255, 100, 32);
		fillCircle2(screenGraphics, px, py, 17);

		screenGraphics.setColor(255, 220, 32);
		fillCircle2(screenGraphics, px, py, 12);
	}
}
