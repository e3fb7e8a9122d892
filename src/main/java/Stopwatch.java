/*
 * Millisecond stopwatch built on a shared static tick counter that follows wall time but counts
 * any jump longer than three seconds as only 60 ms, so a long suspension does not appear as a
 * large leap. Each instance moves between stopped (0), running (1) and paused (2). A stopwatch
 * with a parent reads the parent's stored elapsed value instead of the global clock, so it
 * advances only when the parent's updateElapsed runs. A shared Random is also kept here.
 */
import java.util.Random;

final class Stopwatch {
    private int elapsed;
    private long pausedTotal;
    private long pausedAt;
    private long baseline;
    private int state;
    private Stopwatch parent;
    private static Random random;
    private static long lastTick;
    private static int globalTicks;

    Stopwatch(Stopwatch parent) {
        state = 0;
        this.parent = parent;
    }

    final int getElapsed() {
        return elapsed;
    }

    static final void updateClock() {
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - lastTick;
        // lastTick starts at 0, so the first call also adds only 60.
        if (delta > 3000L) {
            delta = 60L;
        }

        globalTicks = (int)(globalTicks + delta);
        lastTick = currentTime;
    }

    static final long currentTime() {
        updateClock();
        return globalTicks;
    }

    static final int nextRandom() {
        return random.nextInt();
    }

    /**
     * From stopped it sets the baseline. From paused it adds the pause length to pausedTotal, so
     * elapsed excludes pauses.
     */
    final void start() {
        long now = now();
        switch (state) {
            case 0:
                baseline = now;
                break;
            case 2:
                pausedTotal += now - pausedAt;
        }

        state = 1;
        updateElapsed();
    }

    final void pause() {
        updateElapsed();
        pausedAt = now();
        state = 2;
    }

    final void reset() {
        elapsed = 0;
        pausedAt = 0L;
        baseline = 0L;
        pausedTotal = 0L;
        state = 0;
    }

    final void updateElapsed() {
        if (state == 1) {
            // A paused or stopped watch keeps its last elapsed value.
            elapsed = (int)(now() - baseline - pausedTotal);
        }
    }

    private final long now() {
        if (parent == null) {
            updateClock();
            return globalTicks;
        } else {
            return parent.elapsed;
        }
    }

    static {
        random = new Random();
        lastTick = 0L;
        globalTicks = 0;
    }
}
