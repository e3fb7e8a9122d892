/*
 * Each test starts the game through GameRun in a fresh JVM whose record stores live in a temporary
 * home folder, sends a script of waits, key presses and field reads, and checks the reported
 * values by their position in the result list. A test that reuses one folder for two runs checks
 * what the first run saved, because the second run is the game's next start. Results keep
 * GameRun's order, one per reporting step, so every index in an assertion counts the reports of
 * the steps before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * The start-up and menu jobs, each played from the start in MicroEmulator with the keys a user
 * presses (soft keys -6/-7, arrows -1/-2, fire -5, digits), the descriptor's properties in force.
 */
public class StartAndMenusTest {
    // First start: splash and loading pass by themselves, English is chosen, any key on the title.
    private static final String[] TO_MENU = {"wait 13", "press -6", "wait 49", "press 53", "wait 50", "sleep 1000"};

    /**
     * Keeps each "@@ " line without its prefix, then adds all output joined by newlines as one
     * last entry starting "output:", so a test can search the last entry for messages the emulator
     * printed.
     */
    private static List<String> play(File home, String... steps) throws Exception {
        List<String> out = GameRun.play(home, steps);
        List<String> results = new ArrayList<String>();
        for (String line : out) {
            if (line.startsWith("@@ ")) {
                results.add(line.substring(3));
            }
        }
        results.add("output:" + String.join("\n", out));
        return results;
    }

    /**
     * The TO_MENU steps report three screens (13, 49, 50), so the results of the added steps start
     * at index 3.
     */
    private static List<String> fromMenu(File home, String... steps) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList(TO_MENU));
        all.addAll(Arrays.asList(steps));
        return play(home, all.toArray(new String[0]));
    }

    /**
     * A new empty folder per call means the game sees a first start with no saved records.
     */
    private static File home() throws Exception {
        return Files.createTempDirectory("puqu").toFile();
    }

    @Test
    public void startShowsSplashLoadingLanguageTitleAndMainMenu() throws Exception {
        // The five waits fill indices 0-4, so optionValues is at 5 and queuedOptionCount at 6.
        List<String> r = play(home(), "wait 139", "wait 52", "wait 13", "press -6", "wait 49", "press 53",
                "wait 50", "get optionValues", "get queuedOptionCount");
        assertEquals(Arrays.asList("screen=139", "screen=52", "screen=13", "screen=49", "screen=50"), r.subList(0, 5));
        // The trial offers BUY GAME (26) and START TRIAL (28); PLAY (29) is for the full version.
        assertTrue(r.get(5), r.get(5).startsWith("optionValues=[26, 28, 30, 31, 32, 46,"));
        assertEquals("queuedOptionCount=6", r.get(6));
    }

    @Test
    public void languageChosenAtFirstStartIsSavedAndUsedAtTheNextStartAndChangedInOptions() throws Exception {
        File home = home();
        // Down then the left soft key on screen 13 chooses the second language, which the second
        // run reads back as languageIndex 1 before any key is pressed.
        List<String> first = play(home, "wait 13", "press -2", "press -6", "wait 49", "get gameUrlKey", "str 0");
        assertEquals(Arrays.asList("screen=13", "screen=49", "gameUrlKey=de", "str 0=TASTE DRÜCKEN"), first.subList(0, 4));
        // The record store file sits under the home folder, where the "--rms file" option of
        // GameRun puts it.
        assertTrue(new File(home, ".microemulator/suite-null/puqula.rs").exists());

        List<String> next = play(home, "wait 13", "get languageIndex", "get gameUrlKey", "press -6", "wait 49",
                "press 53", "wait 50", "sleep 1000", "press -2", "press -2", "press -6", "wait 1", "press -2", "press -6",
                "wait 13", "press -1", "press -6", "wait 49", "get gameUrlKey", "str 0");
        assertEquals(Arrays.asList("screen=13", "languageIndex=1", "gameUrlKey=de"), next.subList(0, 3));
        // Indices 3 and 4 are screens 49 and 50 on the way to the menu; from the options screen
        // (1) the language list is reopened and Up goes back to English.
        assertEquals(Arrays.asList("screen=1", "screen=13", "screen=49", "gameUrlKey=en", "str 0=PRESS ANY KEY"),
                next.subList(5, 10));
    }

    @Test
    public void soundSwitchedOffInOptionsIsSavedAndRestoredAtTheNextStart() throws Exception {
        File home = home();
        // Results 0-2 come from TO_MENU, so screen 1, the volumes after the toggle and the return
        // to 50 are at 3, 4 and 5.
        List<String> first = fromMenu(home, "press -2", "press -2", "press -6", "wait 1", "press -6",
                "get channelVolumes", "press -7", "wait 50");
        assertEquals(Arrays.asList("screen=1", "channelVolumes=[0, 0, 0]", "screen=50"), first.subList(3, 6));
        assertTrue(new File(home, ".microemulator/suite-null/puqugd.rs").exists());

        // The only added step, so its result is at index 3.
        List<String> next = fromMenu(home, "get channelVolumes");
        assertEquals("channelVolumes=[0, 0, 0]", next.get(3));
    }

    @Test
    public void helpTopicsArePagedAndAboutShowsTheVersion() throws Exception {
        List<String> r = fromMenu(home(), "press -2", "press -2", "press -2", "press -6", "wait 73", "press -6",
                "wait 94", "get buttonStates", "get TextPager.lineIndex", "press -6", "get TextPager.lineIndex",
                "press -7", "wait 73", "press -7", "wait 50", "press -2", "press -2", "press -6", "wait 108",
                "get TextPager.text");
        assertEquals(Arrays.asList("screen=73", "screen=94"), r.subList(3, 5));
        // While more text follows, cell 11 (MORE) is on the left soft key and pages down.
        assertTrue(r.get(5), r.get(5).startsWith("buttonStates=[11,"));
        assertEquals("TextPager.lineIndex=0", r.get(6));
        // The left soft key moved the pager past its first line.
        assertFalse(r.get(7), r.get(7).equals("TextPager.lineIndex=0"));
        assertEquals(Arrays.asList("screen=73", "screen=50", "screen=108"), r.subList(8, 11));
        assertTrue(r.get(11), r.get(11).startsWith("TextPager.text=VERSION 1.0.0||ALL RIGHTS RESERVED"));
    }

    @Test
    public void buyNowOpensTheDescriptorsLinkAndExits() throws Exception {
        // The URL check reads the final "output:" entry, where the emulator reports the link it
        // was asked to open.
        List<String> r = fromMenu(home(), "press -6", "wait 79", "press -6", "sleep 500", "get threads");
        assertEquals("screen=79", r.get(3));
        // The test takes a null last entry in the game's threads array as the game having left.
        assertTrue(r.get(4), r.get(4).endsWith(", null]"));
        assertTrue(r.get(r.size() - 1).contains("handle the following URL: http://localhost:8080/buy"));
    }

    @Test
    public void startTrialLeadsThroughTheTrialOfferIntoTheGame() throws Exception {
        // About first: leaving it clears the text pager's text, and the hero choice sets its own.
        List<String> r = fromMenu(home(), "press -2", "press -2", "press -2", "press -2", "press -2", "press -6",
                "wait 108", "press -7", "wait 50", "press -1", "press -1", "press -1", "press -1", "press -6",
                "wait 78", "press -5", "wait 67", "get frameTime", "sleep 1000", "get frameTime",
                "get TextPager.text", "press -4", "sleep 500", "get columnIndex", "get TextPager.text");
        // About (108) is opened and left before START TRIAL, so the pager text read at 67 comes
        // from the hero choice alone.
        assertEquals(Arrays.asList("screen=108", "screen=50", "screen=78", "screen=67"), r.subList(3, 7));
        // The game goes on there: its clock advances from frame to frame.
        assertFalse(r.get(7).equals(r.get(8)));
        // The first hero's description shows at once; the cursor moves on (a held key repeats) to
        // another hero's.
        assertEquals("TextPager.text=A fighter: strong in red mana.", r.get(9));
        // After the Right press and a pause, either the cursor column or the shown description
        // must have changed.
        assertFalse(r.get(10), r.get(10).equals("columnIndex=0") || r.get(11).equals(r.get(9)));
    }

    @Test
    public void moreGamesIsNamedByTheDescriptorAndOpensItsLinkAndExits() throws Exception {
        List<String> r = fromMenu(home(), "get gameLinkName", "call getOptionLabel 4", "press -2", "press -2",
                "press -2", "press -2", "press -6", "sleep 500", "get threads");
        // The descriptor's name comes back as is, while the option label is shown upper-cased.
        assertEquals(Arrays.asList("gameLinkName=More Games", "getOptionLabel=MORE GAMES"), r.subList(3, 5));
        assertTrue(r.get(5), r.get(5).endsWith(", null]"));
        assertTrue(r.get(r.size() - 1).contains("handle the following URL: http://localhost"));
    }

    @Test
    public void pauseShowsTheBandUntilResumedAndExitLeavesTheGame() throws Exception {
        List<String> r = fromMenu(home(), "call suspend", "get runState", "press 53", "get currentScreen",
                "press -6", "get runState", "press -7", "sleep 300", "get currentScreen", "get threads");
        // This file's play keeps results of calls that return nothing, so "suspend=null" takes
        // index 3 and runState starts at 4.
        assertEquals(Arrays.asList("runState=2", "currentScreen=50", "runState=1", "currentScreen=0"), r.subList(4, 8));
        assertTrue(r.get(8), r.get(8).endsWith(", null]"));
    }

    @Test
    public void debugCodesShowTheStringFitReportButNoCheatsWithoutEnableCheats() throws Exception {
        // Key codes 42, 55, 56, 55 and 35 type *787#; typed a second time, the same code clears
        // currentText back to null.
        List<String> r = fromMenu(home(), "press 42", "press 55", "press 56", "press 55", "press 35",
                "get currentText", "get cheatsEnabled", "press 42", "press 55", "press 56", "press 55", "press 35",
                "get currentText");
        assertFalse(r.get(3), r.get(3).equals("currentText=null"));
        assertEquals(Arrays.asList("cheatsEnabled=false", "currentText=null"), r.subList(4, 6));
    }
}
