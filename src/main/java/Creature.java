/**
 * Holds one creature's state. name, shownHitPoints, shownStats, the cached mask and the change tick
 * are not part of the serialized record.
 */
public final class Creature {
    /**
     * Kinds 0 to 3 are the ones isHero accepts, and initialize, deserialize, addGold, addXp and
     * updateMoves treat them differently. kind also selects the row read from table 13.
     */
    public byte kind;
    public boolean isMale;
    public String name;
    public byte stage;
    /**
     * Bit n marks stage n as revealed. initialize sets a bit for each of the 13 spawn entries
     * flagged with 1, and isStageRevealed reads it.
     */
    public int revealedStages;
    public int metKinds;
    public byte experienceLevel;
    public byte previousLevel;
    public int xp;
    public int gold;
    public int hitPoints;
    /**
     * Display copy of hitPoints that stepTowardTargets eases toward the real value; it is not
     * saved, so deserialize leaves it unchanged.
     */
    public int shownHitPoints;
    public int maxHitPoints;
    /**
     * Seven stat values, kept in 0..99 by initialize. Slots 0 to 3 drive currentStats and
     * maxStats, slot 4 applyStat4Bonus, slot 5 the gold and stat-5 bonuses, and slot 6
     * maxHitPoints and the xp bonus.
     */
    public byte[] stats = new byte[7];
    public byte trainingPoints;
    /**
     * One bit per move index; updateMoves scans indexes 0 to 44.
     */
    public long knownMoves;
    /**
     * Highest index passed to learnMove since the last reset, updated even when a bit is being
     * cleared.
     */
    private byte maxMoveSlot;
    /**
     * Selected subset of moves; isFullyTrained expects its size to equal the known-move count
     * capped at six.
     */
    public long skills;
    /**
     * Bit flags from packCellState(kind), tested one bit at a time by hasResistance.
     */
    public byte resistances;
    public long conditions;
    public long conditionsMet;
    public long equippedConditions;
    /**
     * Live values changed by addStat; maxStats holds their caps and shownStats their animated
     * display copies, with indexes 0 to 3 matching stats 0 to 3.
     */
    public int[] currentStats = new int[4];
    public int[] shownStats = new int[4];
    public int[] maxStats = new int[4];
    /**
     * Set by addStat and initialize so that the next recalcMask rebuilds cachedMask even without
     * force.
     */
    private boolean dirty;
    public long cachedMask;
    private int lastChange;

    /**
     * Writes the saved fields in a fixed order and returns the offset after them. Order and widths
     * must stay identical to deserialize, which advances 111 bytes in total, so buf needs that
     * much room from pos.
     */
    public final int serialize(byte[] buf, int pos) {
        buf[pos++] = kind;
        // Stored as 1 or 0, and deserialize treats only 1 as male.
        buf[pos++] = (byte)(isMale ? 1 : 0);
        buf[pos++] = stage;
        pos = AppTHQpuqu.writeInt(buf, pos, revealedStages);
        pos = AppTHQpuqu.writeInt(buf, pos, metKinds);
        buf[pos++] = experienceLevel;
        buf[pos++] = previousLevel;
        pos = AppTHQpuqu.writeInt(buf, pos, xp);
        pos = AppTHQpuqu.writeInt(buf, pos, gold);
        pos = AppTHQpuqu.writeInt(buf, pos, hitPoints);
        pos = AppTHQpuqu.writeInt(buf, pos, maxHitPoints);

        for (int idx = 0; idx < 7; ++idx) {
            buf[pos++] = stats[idx];
        }

        buf[pos++] = trainingPoints;
        pos = AppTHQpuqu.writeLong(buf, pos, knownMoves);
        buf[pos++] = maxMoveSlot;
        pos = AppTHQpuqu.writeLong(buf, pos, skills);
        buf[pos++] = resistances;
        pos = AppTHQpuqu.writeLong(buf, pos, conditions);
        pos = AppTHQpuqu.writeLong(buf, pos, conditionsMet);
        pos = AppTHQpuqu.writeLong(buf, pos, equippedConditions);

        // Current and max values are interleaved per slot, current first, and deserialize reads
        // them in the same order.
        for (int idx = 0; idx < 4; ++idx) {
            pos = AppTHQpuqu.writeInt(buf, pos, currentStats[idx]);
            pos = AppTHQpuqu.writeInt(buf, pos, maxStats[idx]);
        }

        return pos;
    }

    /**
     * Reads the layout written by serialize from pos and returns the offset after it. The name is
     * not stored but rebuilt from the string table; shownHitPoints, shownStats, cachedMask and
     * dirty keep their current values.
     */
    public final int deserialize(byte[] buf, int pos) {
        kind = buf[pos++];
        isMale = buf[pos++] == 1;
        // Kinds 0 to 3 read string 254 + kind, plus 4 when not male, so a female kind 2 reads
        // string 260; any other kind reads 217 + kind, so kind 10 reads 227.
        if (kind <= 3) {
            name = AppTHQpuqu.getString(254 + kind + (isMale ? 0 : 4));
        } else {
            name = AppTHQpuqu.getString(217 + kind);
        }

        stage = buf[pos++];
        revealedStages = AppTHQpuqu.readInt(buf, pos);
        pos += 4;
        metKinds = AppTHQpuqu.readInt(buf, pos);
        pos += 4;
        experienceLevel = buf[pos++];
        previousLevel = buf[pos++];
        xp = AppTHQpuqu.readInt(buf, pos);
        pos += 4;
        gold = AppTHQpuqu.readInt(buf, pos);
        pos += 4;
        hitPoints = AppTHQpuqu.readInt(buf, pos);
        pos += 4;
        maxHitPoints = AppTHQpuqu.readInt(buf, pos);
        pos += 4;

        for (int idx = 0; idx < 7; ++idx) {
            stats[idx] = buf[pos++];
        }

        trainingPoints = buf[pos++];
        knownMoves = AppTHQpuqu.readLong(buf, pos);
        pos += 8;
        maxMoveSlot = buf[pos++];
        skills = AppTHQpuqu.readLong(buf, pos);
        pos += 8;
        resistances = buf[pos++];
        conditions = AppTHQpuqu.readLong(buf, pos);
        pos += 8;
        conditionsMet = AppTHQpuqu.readLong(buf, pos);
        pos += 8;
        equippedConditions = AppTHQpuqu.readLong(buf, pos);
        pos += 8;

        for (int idx = 0; idx < 4; ++idx) {
            currentStats[idx] = AppTHQpuqu.readInt(buf, pos);
            pos += 4;
            maxStats[idx] = AppTHQpuqu.readInt(buf, pos);
            pos += 4;
        }

        return pos;
    }

    /**
     * Kinds 0..3 reset stage, revealedStages and metKinds, start with xp 0 and gold 100, and use
     * base stats only. Other kinds keep stage, revealedStages and metKinds, get level-scaled stats
     * and table rewards, and learn up to four starting moves.
     */
    public final void initialize(String name, byte kind, boolean isMale, byte startLevel) {
        boolean special = kind <= 3;
        this.name = name;
        this.isMale = isMale;
        if (special) {
            stage = 0;
            revealedStages = 0;

            int idx;
            // SPAWN_DATA is read as 13 entries of four bytes, and entry idx sets bit idx when its
            // fourth byte is 1; entry 2 checks SPAWN_DATA[11].
            for (idx = 0; idx < 13; ++idx) {
                if (SpawnTable.SPAWN_DATA[(idx << 2) + 3] == 1) {
                    revealedStages |= 1 << idx;
                }
            }

            metKinds = 0;
        }

        // kind and experienceLevel must be assigned before computeReward and the table lookups
        // below, which read both fields.
        this.kind = kind;
        this.experienceLevel = startLevel;
        previousLevel = this.experienceLevel;
        xp = special ? 0 : this.computeReward(true);
        gold = special ? 100 : this.computeReward(false);

        byte statId;
        for (statId = 0; statId < 7; ++statId) {
            // Each stat reads a base column at 3 + 2 × statId and a growth column right after it,
            // so stat 2 uses columns 7 and 8.
            int value = AppTHQpuqu.tableLookup(13, this.kind, 3 + (statId << 1));
            if (!special) {
                // Growth bonus uses integer division. A table value of 5 with experienceLevel 7
                // adds 3.
                value += AppTHQpuqu.tableLookup(13, this.kind, 4 + (statId << 1)) * this.experienceLevel / 10;
            }

            // The value is clamped to 0..99 before the byte cast, so a large table value cannot
            // wrap.
            stats[statId] = (byte)AppTHQpuqu.clampValue(value, 0, 99);
        }

        // maxHitPoints depends on stats[6], so it must follow the stat loop. Hit points start full.
        this.computeMaxHitPoints();
        hitPoints = maxHitPoints;
        trainingPoints = 0;
        knownMoves = 0L;
        maxMoveSlot = 0;
        skills = 0L;
        resistances = AppTHQpuqu.packCellState(this.kind);
        conditions = 0L;
        conditionsMet = 0L;
        equippedConditions = 0L;

        int slot;
        // computeMaxStat gives 20 + (stat + 1) / 2, so a stat of 9 caps the slot at 25.
        for (slot = 0; slot < 4; ++slot) {
            currentStats[slot] = this.computeStat(slot);
            maxStats[slot] = this.computeMaxStat(20, slot);
        }

        if (!special) {
            // Columns 17 to 20 name up to four starting moves, with -1 marking an empty column;
            // each move found is both learned and selected.
            for (statId = 0; statId < 4; ++statId) {
                slot = AppTHQpuqu.tableLookup(13, kind, 17 + statId);
                if (slot != -1) {
                    this.learnMove(slot, true);
                    this.setSkill(slot, true);
                }
            }
        }

        dirty = true;
        cachedMask = 0L;
    }

    /**
     * Decides whether a move stays selected while updateMoves rebuilds the lists. A move known
     * before but not selected stays unselected, and a move selected before is always selected
     * again. A new move is selected only while both the old selection count and the current count
     * are below six.
     */
    private void maybeSelectSkill(int index, long oldMoves, long oldSkills, int skillCount) {
        if (AppTHQpuqu.isBitSet(oldMoves, index) && !AppTHQpuqu.isBitSet(oldSkills, index)) {
            return;
        }

        if (!AppTHQpuqu.isBitSet(oldSkills, index) && (skillCount >= 6 || AppTHQpuqu.countSetBits(skills) >= 6)) {
            return;
        }

        setSkill(index, true);
    }

    /**
     * Refreshes currentStats from stats and refills hitPoints to the stored maxHitPoints, which is
     * not recomputed here.
     */
    public final void prepare() {
        for (int idx = 0; idx < 4; ++idx) {
            currentStats[idx] = this.computeStat(idx);
        }

        hitPoints = maxHitPoints;
    }

    // Moves the displayed values a quarter of the way (at least one unit) toward their targets.
    public final void stepTowardTargets() {
        int diff = hitPoints - shownHitPoints;
        // Integer division truncates toward zero, so a gap under four gives a step of 0 and the
        // maxOf or minOf call forces one unit. With hitPoints 50 and shown 37, the gap of 13 moves
        // shown to 40; a gap of -2 moves it by -1.
        int step = diff / 4;
        if (diff > 0) {
            shownHitPoints += AppTHQpuqu.maxOf(step, 1);
        } else if (diff < 0) {
            shownHitPoints += AppTHQpuqu.minOf(step, -1);
        }

        for (int idx = 0; idx < 4; ++idx) {
            diff = currentStats[idx] - shownStats[idx];
            step = diff / 4;
            if (diff > 0) {
                shownStats[idx] += AppTHQpuqu.maxOf(step, 1);
            } else if (diff < 0) {
                shownStats[idx] = AppTHQpuqu.minOf(step, -1) + shownStats[idx];
            }
        }

    }

    public final boolean isHero() {
        return kind <= 3;
    }

    public final boolean isSpecialKind() {
        return kind == 17;
    }

    public final boolean isAlive() {
        return hitPoints > 0;
    }

    /**
     * Subtracts from hitPoints, clamped to 0..maxHitPoints. It returns the requested or transferred
     * amount, not the change left after clamping.
     */
    public final int takeDamage(int amount, Creature source) {
        // A negative amount skips transferAmount and raises hitPoints through the same clamp.
        if (source != null && amount > 0) {
            amount = AppTHQpuqu.transferAmount(amount, source, this);
        }

        hitPoints = AppTHQpuqu.clampValue(hitPoints - amount, 0, maxHitPoints);
        return amount;
    }

    /**
     * Clamped to 0..maxHitPoints like takeDamage, and it likewise returns the requested amount
     * rather than the actual gain.
     */
    public final int restoreHitPoints(int amount) {
        hitPoints = AppTHQpuqu.clampValue(hitPoints + amount, 0, maxHitPoints);
        return amount;
    }

    /**
     * Positive amounts are boosted by expCurve of the matching stat before they are added; losses
     * are not scaled. With stats[index] at 8 the curve gives 74, so an amount of 10 becomes 17.
     * The result is capped at 30 when isManaGoal holds, otherwise at maxStats[index], and floored
     * at 0. The boosted amount is returned even when clamping cut it, and index must be 0 to 3.
     */
    public final int addStat(int index, int amount) {
        if (amount > 0) {
            amount += amount * expCurve(stats[index]) / 100;
        }

        currentStats[index] += amount;
        int cap = AppTHQpuqu.isManaGoal() ? 30 : maxStats[index];
        if (currentStats[index] > cap) {
            currentStats[index] = cap;
        } else if (currentStats[index] < 0) {
            currentStats[index] = 0;
        }

        dirty = true;
        return amount;
    }

    /**
     * Has an effect only for kinds 0..3, and other kinds get the amount back unchanged. Gold is
     * floored at 0 with no upper cap.
     */
    public final int addGold(int amount, boolean apply) {
        if (isHero()) {
            // The stats[5] bonus applies only when gold is already positive, so a creature with no
            // gold gains the plain amount.
            if (gold > 0 && apply) {
                amount = applyGoldBonus(amount);
            }

            gold += amount;
            if (gold < 0) {
                gold = 0;
            }
        }

        return amount;
    }

    /**
     * Has an effect only for kinds 0..3. XP is not clamped, and the same amount is added to
     * the time.
     */
    public final int addXp(int amount, boolean apply) {
        if (isHero()) {
            if (apply) {
                amount = applyStat6Bonus(amount);
            }

            xp += amount;
            AppTHQpuqu.addEarnedXp(amount);
        }

        return amount;
    }

    public final int pickLearnedIndex(int i) {
        return AppTHQpuqu.packedFieldAt(knownMoves, i, AppTHQpuqu.countSetBits(knownMoves), 45, true);
    }

    public final int pickSkill(int i) {
        return AppTHQpuqu.packedFieldAt(skills, i, 45, 45, true);
    }

    public final boolean knowsMove(int i) {
        return i != -1 && AppTHQpuqu.isBitSet(knownMoves, i);
    }

    /**
     * Starts from zero and, for each selected skill, sets or clears that skill's bit from
     * canAfford, so bits of unselected skills never remain.
     */
    public final void recalcMask(boolean force) {
        if (dirty || force) {
            cachedMask = 0L;
            int count = AppTHQpuqu.countSetBits(skills);

            int skill;
            for (int idx = 0; idx < count; ++idx) {
                skill = pickSkill(idx);
                cachedMask = AppTHQpuqu.withBit(cachedMask, skill, AppTHQpuqu.canAfford(this, skill));
            }

            dirty = false;
        }
    }

    public final boolean isMaskSet() {
        return cachedMask != 0L;
    }

    public final void learnMove(int i, boolean apply) {
        // maxMoveSlot grows to i whether the bit is being set or cleared.
        knownMoves = AppTHQpuqu.withBit(knownMoves, i, apply);
        if (maxMoveSlot < i) {
            maxMoveSlot = (byte)i;
        }

    }

    public final boolean hasSkill(int i) {
        return AppTHQpuqu.isBitSet(skills, i);
    }

    public final void setSkill(int i, boolean apply) {
        skills = AppTHQpuqu.withBit(skills, i, apply);
    }

    public final boolean isFullyTrained() {
        // With 8 known moves six must be selected; with 3 known moves all three must be.
        return AppTHQpuqu.countSetBits(skills) == AppTHQpuqu.minOf(AppTHQpuqu.countSetBits(knownMoves), 6);
    }

    public final boolean isStageRevealed(int i) {
        // The debug pair of flags reveals every stage; otherwise a negative index is never
        // revealed.
        if (AppTHQpuqu.cheatsEnabled && AppTHQpuqu.debugFlag) {
            return true;
        }

        return i >= 0 && AppTHQpuqu.isBitSet(revealedStages, i);
    }

    public final boolean hasMet(int i) {
        // Bit n stands for kind n + 4, so index 6 reads bit 2.
        return AppTHQpuqu.isBitSet(metKinds, i - 4);
    }

    public final void addMetKind(int i) {
        metKinds = (int)AppTHQpuqu.withBit(metKinds, i, true);
    }

    /**
     * Adds a base column and experienceLevel times a growth column, so with base 40, growth 15 and
     * level 3 the reward is 85.
     */
    private int computeReward(boolean forXp) {
        // XP uses table columns 25 + experienceLevel × 26. Gold uses 27 + experienceLevel × 28.
        return AppTHQpuqu.tableLookup(13, kind, forXp ? 25 : 27) + experienceLevel * AppTHQpuqu.tableLookup(13, kind, forXp ? 26 : 28);
    }

    /**
     * Codes that slotFor does not map fail without drawing a random number. The chance in percent
     * is scaleLevel(stat) / 4, so a stat of 12 gives 54 / 4 = 13.
     */
    public final boolean rollSuccess(int i) {
        int slot;
        return (slot = slotFor(i)) >= 0 && AppTHQpuqu.randomBelow(100) < scaleLevel(stats[slot], 4);
    }

    /**
     * Same as rollSuccess but with divisor 8, so a stat of 12 gives 54 / 8 = 6 percent.
     */
    public final boolean rollBonusSuccess(int i) {
        int slot;
        return (slot = slotFor(i)) >= 0 && AppTHQpuqu.randomBelow(100) < scaleLevel(stats[slot], 8);
    }

    /**
     * Adds expCurve(stat) percent with integer division, so stats[4] at 3 gives 30 and turns 100
     * into 130. Negative inputs are scaled the same way.
     */
    public final int applyStat4Bonus(int i) {
        return i + i * expCurve(stats[4]) / 100;
    }

    public final int applyStat5Bonus(int i) {
        return i + i * expCurve(stats[5]) / 100;
    }

    public final int applyGoldBonus(int i) {
        return i + i * expCurve(stats[5]) / 100;
    }

    public final int applyStat6Bonus(int i) {
        return i + i * expCurve(stats[6]) / 100;
    }

    /**
     * A quarter of the raw stat, truncated, goes to applyModifier with code 5 and 2.
     */
    private int computeStat(int i) {
        return AppTHQpuqu.applyModifier((byte) 5, stats[i + 0] / 4, 2, this);
    }

    /**
     * Only maxStats 0..2 are recomputed, and maxStats[3] keeps its value. For kinds 0..3, known
     * moves are rebuilt from learnRules and earlier selections are restored through
     * maybeSelectSkill.
     */
    public final void updateMoves() {
        for (int idx = 0; idx < 3; ++idx) {
            maxStats[idx] = this.computeMaxStat(20, idx);
        }

        this.computeMaxHitPoints();
        if (isHero()) {
            // Old copies are taken before clearing so maybeSelectSkill can restore earlier choices
            // while the lists are rebuilt.
            long oldMoves = knownMoves;
            long oldSkills = skills;
            int oldSkillCount = AppTHQpuqu.countSetBits(skills);
            knownMoves = 0L;
            skills = 0L;
            maxMoveSlot = 0;

            for (int i = 0; i < 45; ++i) {
                // learnRules holds 45 pairs of (kind, minimum experienceLevel). A rule of kind 4
                // keeps a move only if it was already known.
                byte kindRule = AppTHQpuqu.learnRules[i << 1];
                if (kindRule == kind) {
                    if (experienceLevel >= AppTHQpuqu.learnRules[(i << 1) + 1]) {
                        learnMove(i, true);
                        maybeSelectSkill(i, oldMoves, oldSkills, oldSkillCount);
                    }
                } else if (kindRule == 4 && AppTHQpuqu.isBitSet(oldMoves, i)) {
                    learnMove(i, true);
                    maybeSelectSkill(i, oldMoves, oldSkills, oldSkillCount);
                }
            }
        }

    }

    /**
     * A stat of 0 gives 20, 7 gives 24 and 99 gives 70.
     */
    private int computeMaxStat(int base, int idx) {
        return 20 + (stats[idx] + 1) / 2;
    }

    private void computeMaxHitPoints() {
        // Column 0 of the kind's row plus 1.5 times stats[6], truncated, so a stats[6] of 7 adds
        // 10.
        maxHitPoints = AppTHQpuqu.tableLookup(13, kind, 0) + 3 * stats[6] / 2;
    }

    public final boolean hasResistance(int i) {
        return bitOf(resistances, i) > 0;
    }

    public static int bitOf(short v, int i) {
        return AppTHQpuqu.isBitSet(v, i) ? 1 : 0;
    }

    /**
     * Rises with slopes 6, 4, 2 and 1, so levels 5, 10 and 25 give 30, 50 and 80. Subtraction
     * binds tighter than the shift, so level - 5 << 2 means (level - 5) × 4. The result is divided
     * by divisor with truncation.
     */
    private static final int scaleLevel(int level, int divisor) {
        int value;
        if (level <= 5) {
            value = level * 6;
        } else if (level <= 10) {
            value = 30 + (level - 5 << 2);
        } else if (level <= 25) {
            value = 50 + (level - 10 << 1);
        } else {
            value = 80 + (level - 25);
        }

        return value / divisor;
    }

    /**
     * Bonus percentage with slopes 10, 8, 6, 4 and 2: levels 5, 10, 15 and 25 give 50, 90, 120 and
     * 160, and 99 gives 308. As in scaleLevel, each shift applies to the whole difference.
     */
    private static final int expCurve(int level) {
        if (level <= 5) {
            return level * 10;
        } else if (level <= 10) {
            return 50 + (level - 5 << 3);
        } else if (level <= 15) {
            return 90 + (level - 10) * 6;
        } else if (level <= 25) {
            return 120 + (level - 15 << 2);
        } else {
            return 160 + (level - 25 << 1);
        }
    }

    /**
     * Codes 1 to 4 map to stats 0 to 3, 5 to stat 6, 6 to stat 5, and 7 and 16 to stat 4; anything
     * else gives -1.
     */
    private static final int slotFor(int i) {
        switch (i) {
            case 1:
            case 2:
            case 3:
            case 4:
                return i - 1;
            case 5:
                return 6;
            case 6:
                return 5;
            case 7:
            case 16:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * Requires bit i in all three sets. setConditionMet writes bit pickCondition(i), not i.
     */
    public final boolean isConditionActive(int i) {
        return this.hasCondition(i) && AppTHQpuqu.isBitSet(conditionsMet, i) && AppTHQpuqu.isBitSet(equippedConditions, i);
    }

    public final boolean hasCondition(int i) {
        return AppTHQpuqu.isBitSet(conditions, i);
    }

    public final void setCondition(int i) {
        conditions = AppTHQpuqu.withBit(conditions, i, true);
    }

    public final void setConditionMet(int i) {
        conditionsMet = AppTHQpuqu.withBit(conditionsMet, this.pickCondition(i), true);
    }

    /**
     * Succeeds only on a 25 percent roll. The range is the first one whose limit is at least
     * level, or range 2 above 20, so level 12 picks range 1: conditions 10 to 17, count 8. The
     * picked condition is recorded with setCondition.
     */
    public final int pickRandomCondition(int level) {
        if (AppTHQpuqu.randomBelow(100) < 25) {
            int range = 2;
            for (int r = 0; r < 3; ++r) {
                if (level <= LevelTable.levelLimits[r]) {
                    range = r;
                    break;
                }
            }

            int lo = LevelTable.conditionBounds[range << 1];
            int count = LevelTable.conditionBounds[(range << 1) + 1] - lo + 1;

            // A limited number of random picks within the range; gives up if all land on known conditions.
            int tries = count;
            int index;
            do {
                // After count draws that all hit conditions already held, -1 is returned even when
                // free ones remain.
                if (--tries < 0) {
                    return -1;
                }
                index = lo + AppTHQpuqu.randomBelow(count);
            } while (this.hasCondition(index));

            this.setCondition(index);
            return index;
        }

        return -1;
    }

    public final int pickCondition(int i) {
        return AppTHQpuqu.packedFieldAt(conditions, i, 26, 26, true);
    }

    // Reports a change while values are still animating, and for one tick after they settle.
    public final boolean hasChanged() {
        if (hitPoints != shownHitPoints) {
            lastChange = AppTHQpuqu.gameTickCount;
            return true;
        } else {
            // Checks the four stats from index 3 down, and any mismatch records the current tick.
            int idx = 4;

            do {
                if (--idx < 0) {
                    // When all values match, this is true only if the last recorded change was
                    // exactly one tick ago.
                    return lastChange == AppTHQpuqu.gameTickCount - 1;
                }
            } while (currentStats[idx] == shownStats[idx]);

            lastChange = AppTHQpuqu.gameTickCount;
            return true;
        }
    }


    /**
     * Wildcard score factor. No condition changes it, so the factor is returned as it is.
     */
    public final int multiplier(int factor) {
        return factor;
    }

    public final void setActive(boolean active) {
        // A creature keeps no active state of its own.
    }

    // Kinds 18 to 21 are the story variants with their own titles and portraits.
    public final boolean isBoss() {
        return kind >= 18;
    }
}
