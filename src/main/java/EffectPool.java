/**
 * Keeps a fixed pool of 30 reusable visual-effect entries and drives them each frame. The queue,
 * start, show and similar methods turn game events into entries through addEntry. updateAll ages
 * every live entry, retires expired ones and lets spawner kinds add new entries. flushGroup then
 * draws the entries of one group by kind. reset must run once before anything is queued, because
 * it allocates the pool that addEntry writes into. Each entry packs its kind, slot index and
 * elapsed progress into one int header.
 */
final class EffectPool
{
  final static int POOL_SIZE = 30;
  /**
   * Reset to -1 by flushGroup at the start of each draw pass; if it is still -1 after the draw
   * calls, drawFlash is skipped.
   */
  static int flashPanel = -1;
  
  private static EffectPool[] pool = null;
  /**
   * Slots 0 to count-1 are live; slots from count upward are idle objects waiting to be reused.
   */
  private static int count = 0;  //No. of entries in pool array.
  private static int seed;
  private static int lastTime;
  
  final static void setSeed(int newSeed) { seed     = newSeed; }
  
  /**
   * Increments seed and hashes it, so the same seed always gives the same sequence. The mask
   * clears the sign bit, so the result is in 0..bound-1 for a positive bound.
   */
  final static int nextRandom(int bound)
  {
    seed++;
    int x = seed;
    x = ((x ^ 0xDEECE66D) * -554899859 + 11) & 0x7FFFFFFF;
    return x % bound;
  }
  
  final static void queueEffect(int x1, int y1, int x2, int y2, int speed, int row)
  {
    // Stores speed 8 whatever speed is passed in, and puts row in the delay slot.
    addEntry(2, 
      AppTHQpuqu.intToFixed(x1), AppTHQpuqu.intToFixed(y1), AppTHQpuqu.intToFixed(x2), AppTHQpuqu.intToFixed(y2), 8, row, 0);
  }
  
  final static void queueStars(int x, int y, int endX, int color)
  {
    // Unlike the other queue methods, the coordinates stay raw rather than converted with
    // intToFixed.
    addEntry(3, x, y, 5, color, AppTHQpuqu.randomBelow(9999), 0, 0);
  }
  
  final static void queueBurst(int targetX, int targetY, int originX, int originY, int panel)
  {
    // The burst starts at originX and a fixed height of 64; panel is stored in the delay slot.
    addEntry(4, AppTHQpuqu.intToFixed(originX), AppTHQpuqu.intToFixed(64), AppTHQpuqu.intToFixed(targetX), AppTHQpuqu.intToFixed(targetY), 0, panel, 0);
  }
  
  private static void queuePulse(int x1, int y1, int x2, int y2, int scale, int time)
  {
    // scale goes into the speed slot and 25 into delay; time is not stored.
    addEntry(10, x1, y1, x2, y2, scale, 25, 0);
  }
  
  final static void start(int skill)
  {
    switch (skill)
    {
    case 1:
      int x1 = 34;
      int x2 = 34;
      if (AppTHQpuqu.isHeroTurn()) 
      {
        // On the hero's turn the end point moves 118 to the other side, so the beam runs 34→152;
        // otherwise it runs 152→34.
        x1 += 196 - 78;
      } 
      else 
      {
        x2 += 196 - 78;
      }
      // The 3 in the speed slot is later used as the size of each marker this entry spawns.
      addEntry(11, x2, 64 - 64, x1, 64, 3, 0, 0);
      break;
      
    case 12: case 13: case 38:
      // endX holds the side flag that updateAll reads to place this entry's markers.
      addEntry(6, 0, 0, AppTHQpuqu.isHeroTurn() ? 1 : 0, 0, 0, 0, 0);
      break;
      
    case 28:
      // Pulse on every cell of type 7
      for (int cell = 0; cell < 64; cell++)
      {
        if (AppTHQpuqu.cellType(cell) == 7)
        {
          // Each pulse is centred on its cell (offset 24 plus half of 24 across, 109 plus 12
          // down). The speed slot holds 58, or 176 on the opponent's turn.
          int px = AppTHQpuqu.columnX(cell) + 24 + 12;
          int py = AppTHQpuqu.rowY(cell) + 109 + 12;
          int scale = 58;
          if (!AppTHQpuqu.isHeroTurn())
          {
            scale += 118;
          }
          queuePulse(px, py, px, py, scale, 25);
        }
      }
      break;
      
    case 29:
      // Pulse on every cell of type 2
      for (int cell = 0; cell < 64; cell++)
      {
        if (AppTHQpuqu.cellType(cell) == 2)
        {
          int px = AppTHQpuqu.columnX(cell) + 24 + 12;
          int py = AppTHQpuqu.rowY(cell) + 109 + 12;
          int scale = 58;
          if (!AppTHQpuqu.isHeroTurn())
          {
            scale += 118;
          }
          queuePulse(px, py, px, py, scale, 25);
        }
      }
      break;
      
    case 39:
      addEntry(12, 120, 205, 18, 0, 0, 0, 0);
      break;
    }
  }
  
  private static void queueMarker(int x, int y, int size, int angle)
  {
    // The size goes into endX, a random value into endY and the angle into delay.
    addEntry(5, AppTHQpuqu.intToFixed(x), AppTHQpuqu.intToFixed(y), size, AppTHQpuqu.randomBelow(99999), 0, angle, 0);
  }
  
  final static void show(int offsetX, int offset)
  {
    // Each skill has six bytes of effects, so offsets 228 to 233 are skill 38, which queues
    // nothing.
    int skill = offset / 6;
    switch (skill)
    {
    case 38: 
      break;
    default: 
      // endX 3 makes updateAll spawn a burst every third tick; endY is the side flag.
      addEntry(8, 0, 0, 3, AppTHQpuqu.isHeroTurn() ? 1 : 0, 0, 0, 0);
    }
  }
  
  final static void flash(int time)
  {
    addEntry(9, 0, 0, 10, 0, 0, 0, 0);
  }
  
  final static void showBonus()
  {
    int sx = 34;
    if (AppTHQpuqu.isHeroTurn()) 
    {
      sx += 118;
    }
    addEntry(7, AppTHQpuqu.intToFixed(sx), AppTHQpuqu.intToFixed(64), 24, 2, 0, 0, 0);
  }
  
  final static void gainMana(int color)
  {
    int x = 60 + AppTHQpuqu.randomBelow(42) - 14;
    if (AppTHQpuqu.isHeroTurn()) 
    {
      x += 196 - 78;
    }
    // The particle starts low on the active side and ends above the top edge. loseMana swaps both
    // the end points and the side test.
    queueEffect(x, 34 + 15, x - 22, -22, 8, 1 + color);
  }
  
  final static void loseMana(int color)
  {
    int x = 60 + AppTHQpuqu.randomBelow(42) - 14;
    if (!AppTHQpuqu.isHeroTurn()) 
    {
      x += 196 - 78;
    }
    queueEffect(x - 22, -22, x, 34 + 15, 8, 1 + color);
  }
  
  private static void queueScanner(int x, int y, int height)
  {
    // Kind 15 is never expired by updateAll, so a scanner lasts until reset or resetPool clears
    // the pool.
    addEntry(15, x, y, height, 0, 0, 0, 0);
  }
  
  final static void trigger()
  {
    int baseY = AppTHQpuqu.screenHeight - 219 - 45;
    queueScanner(263, baseY + 0, 100);
    queueScanner(270, baseY + 11, 100);
    queueScanner(314, baseY - 7, 70);
  }
  
  private int header;
  /**
   * addEntry always sets this to 0, and flushGroup draws only entries whose group matches its
   * target.
   */
  private byte group;
  
  /**
   * What these slots mean depends on the kind, for example side flags, sizes or spawn intervals.
   */
  int startX;
  int startY;
  int endX;
  int endY;
  int speed;
  int delay;
  
  private EffectPool(int index)
  {
    setIndex(index);
  }

  final static void reset()
  {
    // Allocates the pool only once; later calls only empty it by setting count to 0.
    if (pool == null || pool[0] == null)
    {
      pool = new EffectPool[POOL_SIZE];
      for (int i = 0; i < POOL_SIZE; i++)
      {
        pool[i] = new EffectPool(i);
      }
    }
    count = 0;
  }
  
  final static void resetPool()
  {
    count = 0;
  }
  
  final static void updateAll(int currentTime)
  {
    int diffTime = currentTime - lastTime;
    int index = count;
    // Counts down from the starting count. Entries spawned during the pass land at or beyond that
    // count, so they are not aged until the next call.
    while(--index >= 0)
    {
      EffectPool effect = pool[index];
      
      boolean expired = false;
    
      int elapsedTime = effect.getProgress() + diffTime;
      switch (effect.getKind())
      {
      case 15: 
        break;
      default: 
        // An entry expires once its progress plus diffTime exceeds its lifetime.
        if (elapsedTime > effect.getLifetime()) 
        {
          expired = true;
        }
        break;
      }
      
      if (expired)
      {  
        // Reads the entry's slot from header bits 8–15. It shifts each later entry down one slot
        // and reindexes it, then parks the expired object in the last live slot before count
        // drops. Because the loop runs downward, every shifted entry has already been updated in
        // this pass.
        int pos = effect.header >> 8 & 0xFF;
        
        EffectPool temp = pool[pos];
        for (; pos < count - 1; pos++)
        {
          pool[pos] = pool[pos + 1];
          pool[pos].setIndex(pos);
        }
        pool[pos] = temp;
        pool[pos].setIndex(pos);
        count -= 1;
      }

      // Update existing entry
      effect.setProgress(elapsedTime);
      int kind = effect.getKind();
      
      switch (kind)
      {
      case 6:
        if (AppTHQpuqu.gameTickCount % 3 == 0)
        {
          int markerX = 9 + AppTHQpuqu.randomBelow(50);
          if (effect.endX == 1) 
          {
            markerX += 118;
          }
          queueMarker(markerX, 93,
          3, 180);
        }
        continue;
      case 11:
        if (AppTHQpuqu.gameTickCount % 2 == 0)
        {
          int scale = effect.getScale();
          int dirX = -(effect.startX - effect.endX);
          int dirY = -(effect.startY - effect.endY);
          // Interpolates along the path using scale as a 0..1023 fraction. With startX 34, endX
          // 152 and scale 512, dirX is 118 and posX is 34 + (118*512 >> 10) = 93.
          int posX = effect.startX + (dirX * scale >> 10);
          int posY = effect.startY + (dirY * scale >> 10);
          int angle = AppTHQpuqu.angleOf(AppTHQpuqu.packLongs(-dirX, -dirY));
          // Scatters each marker sideways across the path, perpendicular to its direction (angle +
          // 90).
          int spread = -4096 + AppTHQpuqu.randomBelow(8192);
          int dx = AppTHQpuqu.fixedMul(AppTHQpuqu.cosScaled(angle + 90, 4096), spread * 7);
          int dy = AppTHQpuqu.fixedMul(AppTHQpuqu.sinScaled(angle + 90, 4096), spread * 7);
          queueMarker(posX + AppTHQpuqu.fromFixed(dx), posY + AppTHQpuqu.fromFixed(dy), 
            effect.speed, angle);
        }
        continue;
      case 8: 
        // endX is the spawn interval in ticks, which show sets to 3.
        if (AppTHQpuqu.gameTickCount % effect.endX == 0)
        {
          int baseX = 34;
          int sideOffset = 196 - 78;
          if (effect.endY == 1) 
          {
            baseX += sideOffset;
          }
          
          int jitterX = -50 + AppTHQpuqu.randomBelow(100);
          int burstY = 6 + AppTHQpuqu.randomBelow(116);
          queueBurst(baseX + jitterX, burstY, 
          baseX, 64, AppTHQpuqu.lastSoundId);
        }
        continue;
      }
    }
    lastTime = currentTime;
  }
  
  final static void flushGroup(int targetGroup)
  {
    // Reset first, so drawFlash runs only when a draw call in this pass sets it.
    flashPanel = -1;
    AppTHQpuqu.drawPacked(15728960L);
    int i = count;
    while(--i >= 0)
    {
      if (pool[i].group != targetGroup) 
      {
        continue;
      }
      EffectPool effect = pool[i];
      // Kinds 6 and 8 have no case here: they only spawn other entries and are never drawn
      // themselves.
      switch (effect.getKind())
      {
      case 5: 
        AppTHQpuqu.drawSparks(effect);
        break;
      case 2:
        AppTHQpuqu.drawSmoke(effect);
        break;
      case 3:
        AppTHQpuqu.drawStars(effect);
        break;
      case 7: 
        AppTHQpuqu.drawRing(effect);
        break;
      case 12: 
        AppTHQpuqu.drawGauge(effect);
        break;
      case 15: 
        AppTHQpuqu.drawScanner(effect);
        break;
      case 1: 
        AppTHQpuqu.drawCounter(effect);
        break;
      case 9:
        AppTHQpuqu.drawTrail(effect);
        break;
      case 4: 
        AppTHQpuqu.drawLightning(effect);
        break;
      case 10:
        AppTHQpuqu.drawTrail(effect);
        break;
      case 11:
        AppTHQpuqu.drawGlow(effect);
      }
    }
    if (flashPanel != -1)
    {
      AppTHQpuqu.drawFlash();
    }
    AppTHQpuqu.restoreClip();
  }
  
  private static int addEntry(int kind, int sx, int sy, int ex, int ey, int speed, int delay, int flag)
  {
    // When all 30 slots are in use, nothing is queued and -1 is returned.
    if (count >= POOL_SIZE)
    {
      int i = count;
      while(--i >= 0)
      {
        EffectPool entry = pool[i];
      }
      return -1;
    }
    pool[count].configure(kind, sx, sy, ex, ey, speed, delay);
    pool[count].group = 0;
    pool[count].setIndex(count);
    // Returns the slot just filled, which equals the count before the increment.
    return ++count - 1;
  }
  
  private final void configure(int kind, int sx, int sy, int ex, int ey, int speed, int delay)
  {
    setProgress(0);
    // Replaces only the low 8 kind bits and leaves the index bits alone.
    header = (header & 0xFFFFFF00 | kind);
    this.startX = sx;
    this.startY = sy;
    this.endX = ex;
    this.endY = ey;
    this.speed = speed;
    this.delay = delay;
  }
  
  private void setProgress(int newValue)
  {
    // Progress takes the upper 16 bits; the kind and index in the lower 16 are kept.
    header = (header & 0xFFFF | newValue << 16);
  }
  
  final int getProgress()
  {
    // The unsigned shift keeps progress in 0..65535.
    return header >>> 16;
  }
  
  private void setIndex(int value)
  {
    header = (header & 0xFFFF00FF | value << 8);
  }
  
  private int getKind()
  {
    return header & 0xFF;
  }
  
  final int getLifetime()
  {
    switch (getKind())
    {
      // For kind 1 the lifetime comes from the entry's endY slot rather than a constant.
      case 1:     return endY;
      case 11:    return 500;
      case 5:     return 1000;
      case 2:     return 2000;
      case 3:     return 1000;
      
      case 12:    return 1200;
      case 6:     return 2500;
      case 9:     return 2000;
      case 10:    return 1000;
      case 8:     return 1000;
      case 7:     return 3000;
      case 4:     return 500;
      default: break;
    }
    return 1000;
  }
  
  final int getScale()
  {
    // Scales progress by 1024 before dividing, giving a 0..1023 fraction. For example, 250 ms into
    // a 500 ms lifetime gives 256000 / 500 = 512; past the lifetime, the value is capped at 1023.
    int elapsed = header >> 16 << 10;
    int life = getLifetime();
    int ratio = elapsed / life;
    return ratio > 1023 ? 1023 : ratio;
  }
}
