import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * The rules the menu jobs rest on, read from the running game: the /db tables as parsed, the
 * string file of the chosen language, the conditions that show or hide menu entries and the option
 * list they fill, where a line of text ends, an event whose condition fails, and the back links
 * that lead out of a chain of screens.
 */
public class ScreenEngineTest {
    @Test
    public void tablesStringsConditionsEventsAndBackLinks() throws Exception {
        List<String> r = new ArrayList<String>();
        for (String line : GameRun.play(Files.createTempDirectory("puqu").toFile(),
                "wait 13", "press -2", "press -6", "wait 49", "press 53", "wait 50", "sleep 1000",
                // /db: screen 50's per-frame command, cell 59's soft-key slot, the (50, 26) event
                "call tableLookup 0 50 0", "call tableLookup 1 59 0", "call findSlotState 26",
                // texts of the chosen language, and the two forced by the code
                "str 104", "str 100",
                // conditions: trial, not trial, more than one language, a constant false
                "call checkCondition 30", "call checkCondition 158", "call checkCondition 57",
                "call checkCondition 60",
                // the main menu's option list holds START TRIAL (28), not PLAY (29)
                "call isQueued 28", "call isQueued 29",
                // a line that ends in two spaces takes both, and none of the next word
                "call measureLine 0 13 AB%20%20CD 0",
                // PLAY (cell 29) needs the full version: its event is refused and the menu stays
                "call dispatchEvent 29", "get currentScreen",
                // into help and a page, then back out along the links
                "press -2", "press -2", "press -2", "press -6", "wait 73", "press -6", "wait 94",
                "get links", "press -7", "wait 73", "press -7", "wait 50")) {
            if (line.startsWith("@@ ")) {
                r.add(line.substring(3));
            }
        }
        assertEquals(Arrays.asList("screen=13", "screen=49", "screen=50",
                "tableLookup=140", "tableLookup=5", "findSlotState=" + (30 | 79 << 16),
                "str 104=OPTIONEN", "str 100=BUY GAME",
                "checkCondition=true", "checkCondition=false", "checkCondition=true", "checkCondition=false",
                "isQueued=true", "isQueued=false", "measureLine=4",
                "dispatchEvent=false", "currentScreen=50",
                "screen=73", "screen=94"), r.subList(0, 19));
        // On the help page, each screen of the chain remembers the one it was entered from.
        String[] links = r.get(19).substring("links=[".length(), r.get(19).length() - 1).split(", ");
        assertEquals(Arrays.asList("73", "50"), Arrays.asList(links[94], links[73]));
        assertEquals(Arrays.asList("screen=73", "screen=50"), r.subList(20, 22));
    }
}
