import java.io.DataInputStream;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    private static AppTHQpuqu instance;
    private static String statusText;
    private static boolean busy;
    private static boolean[] dirty = new boolean[3];
    private static boolean[] enabledFlags = new boolean[]{true, true, true};
    private static int[] selectedSlots = new int[]{-1, -1, -1};
    private static String[] strings = new String[614];
    private static String currentText;
    private static int[] offsets = new int[91];
    private static int[] counters;
    private static byte[] recordBuffer;
    private static DataInputStream dataStream;
    private static int cursor;
    private static int count;
    private static int[] indexContent;
    private static boolean isPaused;
    private static boolean isRunning;
    private static boolean dirty2;
    private static int menuIndex;
    private static int activeCount;
    private static final GameClock clock;
    private static int currentScreen;
    private static int messageCode;
    private static int[] buttonStates;
    private static int cursorX2;
    private static int cursorY2;
    private static TextPanel menu;
    private static int healthTotal;
    private static int itemIndex;
    private static boolean hasLogged;
    private static boolean animProgress;
    private static boolean gameLinkEnabled;
    private static boolean paused3;
    private static int[] links;
    public static byte[] sharedBytes;

    private static final void switchScene(int screen, boolean mode) {
        // Screen 76 opens the stored request target and exits the application
        if (screen == 76) {
            try {
                instance.platformRequest(statusText);
                instance.destroyApp(true);
                instance.notifyDestroyed();
            } catch (Exception ignored) {
            }
            return;
        }
        if (screen == 77) {
            switchScene(52, false);
            return;
        }

        int prevScreen = currentScreen;
        if (!mode) {
            // Going back to a linked screen clears the chain of links on the way
            if (links[screen] != 0) {
                int runner = prevScreen;
                // Walks the back-link chain from the current screen, zeroing each link, until it
                // reaches the target or an unlinked screen. This drops the screens being skipped
                // over.
                while (runner != screen && runner != 0) {
                    int tmp = links[runner];
                    links[runner] = 0;
                    runner = tmp;
                }
            } else {
                // The first visit records where it came from, so a later return can unwind the
                // chain.
                links[screen] = prevScreen;
            }
        } else {
            links[prevScreen] = 0;
        }

        // Set for the whole transition and cleared only after the new screen is set up.
        paused3 = true;
        int exitPack = tableLookup(0, currentScreen, 0);
        // The top byte of the table's first column runs only once per visit, guarded by hasLogged;
        // bits 8–15 run on every exit.
        if (!hasLogged) {
            AppTHQpuqu.dispatchCommand(exitPack >>> 24);
            AppTHQpuqu.hasLogged = true;
        }

        AppTHQpuqu.dispatchCommand(exitPack >> 8 & 0xFF);

        // Common cleanup
        if (menu != null) {
            TextPanel.clearText();
        }
        menu = null;
        healthTotal = 0;
        itemIndex = 0;
        AppTHQpuqu.resetState();
        menuIndex = 0;
        activeCount = 0;
        currentScreen = screen;
        hasLogged = false;
        gameLinkEnabled = false;
        animProgress = false;

        int entry = tableLookup(0, currentScreen, 0);
        AppTHQpuqu.dispatchCommand((entry >> 16) & 0xFF);

        entry = tableLookup(0, currentScreen, 2);
        int mode2 = entry & 0xFF;
        if (mode2 == 1) {
            AppTHQpuqu.initLayer();
        } else if (mode2 == 2) {
            healthTotal = AppTHQpuqu.getStateLimit();
            // If the stored value is at or past the limit, it is clamped to limit − 1. For
            // example, limit 5 and value 7 store 4.
            if ((itemIndex = AppTHQpuqu.getStateValue()) >= healthTotal) {
                AppTHQpuqu.setStateValue(itemIndex = healthTotal - 1);
            }
        }

        AppTHQpuqu.applySlotFlags();
        clock.updateElapsed();
        cursorX2 = clock.getElapsed();
        // The upper 16 bits of column 1 set a deadline. For example, elapsed 1000 with interval
        // 250 gives 1250; zero means no deadline.
        if (AppTHQpuqu.checkCondition(findSlotState(61) & 0xFF)) {
            int timerVal = tableLookup(0, currentScreen, 1);
            int timerInterval = timerVal >>> 16;
            if (timerInterval > 0) {
                cursorY2 = cursorX2 + timerInterval;
            } else {
                cursorY2 = Integer.MAX_VALUE;
            }
        }

        paused3 = false;
        AppTHQpuqu.requestRedraw(prevScreen != screen);
    }

    private static final boolean releaseSlot(int index) {
        // -128 marks a slot with no state; returns whether anything was released.
        if (buttonStates[index] != -128) {
            AppTHQpuqu.applyKeyAction(index);
            AppTHQpuqu.clearKeyState();
            return true;
        }
        return false;
    }

    private static boolean handlePending() {
        if (messageCode != -1) {
            return dispatchEvent(messageCode);
        }
        return false;
    }

    private static boolean dispatchEvent(int msgCode) {
        int slotData;
        int dispatchResult;
        // The pending code is consumed before checking, so an unhandled event is still dropped.
        messageCode = -1;

        if (menu != null && menu.getOffset() == msgCode) {
            menu.pageDown();
            AppTHQpuqu.updateSelection();
            return true;
        }

        dispatchResult = currentScreen;
        if (!AppTHQpuqu.checkCondition((slotData = AppTHQpuqu.findSlotState(msgCode)) & 0xFF)) {
            return false;
        }

        AppTHQpuqu.dispatchCommand(slotData >> 8 & 0xFF);
        if (currentScreen == 78 && msgCode == 8) {
            AppTHQpuqu.runCommand(-4);
        }

        // Bits 16 and up run only if the bits 8–15 command left the screen unchanged.
        if (dispatchResult == currentScreen) {
            return AppTHQpuqu.runCommand(slotData >> 16);
        }
        return false;
    }
}
