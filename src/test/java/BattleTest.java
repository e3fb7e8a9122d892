import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * The trial's jobs, played from the start with the keys (START TRIAL, the hero, the battle), and
 * the battle rules they rest on, checked in a running battle.
 */
public class BattleTest {
    // From the first start to the hero choice, the first hero chosen, on to the hero's first turn.
    private static final String[] TO_BATTLE = {"wait 13", "press -6", "wait 49", "press 53", "wait 50",
            "sleep 1000", "press -2", "press -6", "wait 78", "press -5", "wait 67", "press -5", "turn"};

    // The lines the game printed, without those of calls that return nothing.
    private static List<String> play(File home, List<String> steps) throws Exception {
        List<String> results = new ArrayList<String>();
        for (String line : GameRun.play(home, steps.toArray(new String[0]))) {
            if (line.startsWith("@@ ") && !line.endsWith("=null")) {
                results.add(line.substring(3));
            }
        }
        return results;
    }

    // What the steps print once the hero's first turn has come.
    private static List<String> battle(File home, String... steps) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList(TO_BATTLE));
        all.addAll(Arrays.asList(steps));
        List<String> r = play(home, all);
        return r.subList(6, r.size());
    }

    private static int value(String result) {
        return Integer.parseInt(result.substring(result.indexOf('=') + 1));
    }

    @Test
    public void trialBattleIsPlayedToItsRewardsAndTheBuyPrompt() throws Exception {
        String[] score = {"get players.0.currentStats", "get player.xp", "get player.gold", "get players.1.hitPoints"};
        List<String> steps = new ArrayList<String>(Arrays.asList(score));
        steps.add("move");
        steps.add("sleep 1500");
        steps.addAll(Arrays.asList(score));
        steps.addAll(Arrays.asList("turn", "set players.1.hitPoints 0", "move", "wait 87", "wait 100", "get players.0.xp",
                "press -6", "wait 79"));
        List<String> r = battle(Files.createTempDirectory("puqu").toFile(), steps.toArray(new String[0]));
        // The hinted swap scored: mana, XP or gold for the hero, or hurt for the enemy.
        assertTrue(r.toString(), score(r.subList(0, 4)) < score(r.subList(5, 9)));
        // The turns went round to the hero again; with the enemy down, the battle ends.
        assertEquals(Arrays.asList("turn=83", "turn=83", "turn=83", "screen=87", "screen=100"),
                Arrays.asList(r.get(4), r.get(9), r.get(10), r.get(11), r.get(12)));
        // The win pays the opponent's XP (25 at level 1, more with the hero's bonus).
        assertTrue(r.get(13), value(r.get(13)) >= 25);
        assertEquals("screen=79", r.get(14));
    }

    @Test
    public void everyTurnAndExtraTurnStartsAfreshForBothSides() throws Exception {
        List<String> steps = plainBoard();
        // The hero's hinted move is four gold (5) along row 7, square 50 down into 58: an extra
        // turn. The hero's moves are played on, and the computer's next two picks are caught.
        steps.addAll(Arrays.asList("set board.56 5", "set board.57 5", "set board.59 5", "set board.50 5",
                "call dispatchCommand 78", "get players.0.hitPoints", "pick", "get players.0.hitPoints", "pick",
                "set players.1.hitPoints 0", "wait 87", "wait 100"));
        List<String> r = battle(Files.createTempDirectory("puqu").toFile(), steps.toArray(new String[0]));
        // The hero's extra turn picked and swapped as any turn does: no penalty.
        assertEquals(r.toString(), r.get(0).substring(r.get(0).indexOf('=')), r.get(3).substring(r.get(3).indexOf('=')));
        // The computer picked the square of the candidate it chose, and its swap makes a run.
        for (int i : new int[] {1, 4}) {
            int[] pick = parse(r.get(i).replace(" ", ", "), 1)[0];
            assertEquals(r.get(i), pick[1], pick[0]);
            assertTrue(r.get(i), makesRun(parse(r.get(i + 1), 1)[0], pick[0], pick[2]));
        }
        // The battle goes on to its end.
        assertEquals(Arrays.asList("screen=87", "screen=100"), r.subList(6, 8));
    }

    // A board without runs: colours 1-4 shifting by two per row.
    private static List<String> plainBoard() {
        List<String> plain = new ArrayList<String>();
        for (int i = 0; i < 64; i++) {
            plain.add("set board." + i + " " + (((i & 7) + 2 * (i >> 3)) % 4 + 1));
        }
        return plain;
    }

    private static int score(List<String> r) {
        int mana = 0;
        for (String n : r.get(0).substring(r.get(0).indexOf('[') + 1, r.get(0).length() - 1).split(", ")) {
            mana += Integer.parseInt(n);
        }
        return mana + value(r.get(1)) + value(r.get(2)) - value(r.get(3));
    }

    @Test
    public void spellIsCastOnlyWhenTheManaAllowsAndIsPaidFor() throws Exception {
        List<String> r = battle(Files.createTempDirectory("puqu").toFile(), "set players.0.currentStats.0 2",
                "press -7", "wait 89", "press -5", "get currentScreen", "set players.0.currentStats.0 10",
                "press -5", "wait 90", "get players.0.currentStats", "get players.1.hitPoints");
        // Spell 0 costs 3 red: with 2 FIRE does nothing, with 10 it is cast, paid and deals 4.
        assertEquals(Arrays.asList("screen=89", "currentScreen=89", "screen=90", "players.0.currentStats=[7, 0, 0, 0]",
                "players.1.hitPoints=30"), r);
    }

    @Test
    public void heroIsChosenAndSavedAndTheBattleIsSavedOnQuit() throws Exception {
        File home = Files.createTempDirectory("puqu").toFile();
        List<String> r = play(home, Arrays.asList("wait 13", "press -6", "wait 49", "press 53", "wait 50", "sleep 1000",
                "press -2", "press -6", "wait 78", "press -5", "wait 67",
                // the trial refuses every hero but the first
                "press -4", "press -5", "get currentScreen", "press -3", "press -5", "wait 55", "turn",
                "get player.kind", "get player.name", "press -6", "wait 104", "press -6", "wait 97", "wait 50",
                "call loadRecord puqugf", "get hintShown", "get player.kind"));
        assertEquals(Arrays.asList("currentScreen=67", "screen=55", "turn=83", "player.kind=0", "player.name=WARRIOR",
                "screen=104", "screen=97", "screen=50", "hintShown=true", "player.kind=0"), r.subList(5, 15));
        assertTrue(new File(home, ".microemulator/suite-null/puqugf.rs").exists());
    }

    @Test
    public void battleRules() throws Exception {
        List<String> steps = new ArrayList<String>();
        List<String> plain = plainBoard();
        // A creature (kind 4) and the hero (class 0), both at level 1, from table 13.
        steps.addAll(Arrays.asList("get players.1.stats", "get players.1.maxHitPoints", "get players.1.skills",
                "get players.1.xp", "get player.stats", "get player.maxHitPoints", "get player.skills", "get player.gold"));
        // Three skulls in row 7: the opponent is hurt by 3, the three columns fall and refill. The
        // battle is paused (104) until the fall is read, so that no cell has landed yet. The
        // hero's skull stat (4) is 0 meanwhile: the bonus wildcard that a run leaves on its middle
        // square by a chance of that stat would keep its column from falling.
        steps.addAll(plain);
        steps.addAll(Arrays.asList("set board.56 7", "set board.57 7", "set board.58 7", "set currentPlayer 0",
                "set players.0.stats.4 0", "call dispatchCommand 87", "get captureCount", "call dispatchCommand 104",
                "call dispatchCommand 91", "get players.1.hitPoints", "get fallingCount", "get board",
                "call dispatchCommand 105", "set players.0.stats.4 4", "sleep 1500"));
        // Three red down column 0, then the same with a x2 wildcard below: twice the mana.
        for (String last : new String[] {"1", "9"}) {
            steps.addAll(plain);
            steps.addAll(Arrays.asList("set board.32 2", "set board.40 1", "set board.48 1", "set board.56 " + last,
                    "set currentPlayer 0", "set players.0.currentStats.0 0", "call dispatchCommand 87", "get captureCount",
                    "call dispatchCommand 91", "get players.0.currentStats", "sleep 1500"));
        }
        // A swap that makes no run: found by the scan, swapped back, and it costs the hero 5.
        steps.addAll(plain);
        steps.addAll(Arrays.asList("set currentPlayer 0", "set fromSquare 0", "set toSquare 1", "call dispatchCommand 86",
                "call dispatchCommand 87", "get captureCount", "call dispatchCommand 86", "call dispatchCommand 93",
                "get board.0", "get players.0.hitPoints"));
        // The computer's moves on a new board.
        steps.addAll(Arrays.asList("call dispatchCommand 82", "call dispatchCommand 78", "get candidateCount", "get candidates", "get board"));
        // Runes 2 (damage taken -1 above 3) and 20 (damage dealt x2) found, attuned and equipped.
        steps.addAll(Arrays.asList("set player.conditions 1048580", "set player.conditionsMet 1048580",
                "set player.equippedConditions 1048580", "call applyModifier 2 5 0 @player", "call applyModifier 2 3 0 @player",
                "call applyModifier 3 3 0 @player"));
        // The character survives a save and a load.
        steps.addAll(Arrays.asList("call saveRecord puqugf", "set player.stats.0 50", "set player.experienceLevel 7",
                "call loadRecord puqugf", "get player.stats", "get player.experienceLevel", "get player.equippedConditions"));
        String[] all = steps.toArray(new String[0]);
        List<String> r = battle(Files.createTempDirectory("puqu").toFile(), all);
        assertEquals(Arrays.asList("players.1.stats=[5, 3, 3, 3, 3, 3, 3]", "players.1.maxHitPoints=34", "players.1.skills=1",
                "players.1.xp=25", "player.stats=[8, 4, 4, 4, 4, 4, 6]", "player.maxHitPoints=49", "player.skills=17",
                "player.gold=100", "captureCount=1", "players.1.hitPoints=31", "fallingCount=24"), r.subList(0, 11));
        // Columns 0-2 moved down a row, and new pieces filled their top cells.
        String board = r.get(11);
        assertTrue(board, board.startsWith("board=[") && board.contains(", 1, 2, 3, 2, 3, 4, 1, 2]"));
        assertTrue(board, !board.contains("[0,") && !board.contains(" 0,"));
        assertEquals(Arrays.asList("captureCount=1", "players.0.currentStats=[5, 0, 0, 0]", "captureCount=1",
                "players.0.currentStats=[10, 0, 0, 0]"), r.subList(12, 16));
        assertEquals(Arrays.asList("captureCount=0", "board.0=1", "players.0.hitPoints=44"), r.subList(16, 19));
        // Every listed move swaps a gem with a neighbour into a run of three or more.
        int moves = value(r.get(19));
        assertTrue(moves > 0);
        int[][] candidates = parse(r.get(20), moves);
        int[] cells = parse(r.get(21), 1)[0];
        for (int[] move : candidates) {
            assertTrue(Arrays.toString(move), makesRun(cells, move[0], move[2]));
        }
        assertEquals(Arrays.asList("applyModifier=4", "applyModifier=3", "applyModifier=6",
                "player.stats=[8, 4, 4, 4, 4, 4, 6]", "player.experienceLevel=1", "player.equippedConditions=1048580"), r.subList(22, 28));
    }

    @Test
    public void questStepsRoutesAndLevels() throws Exception {
        List<String> r = battle(Files.createTempDirectory("puqu").toFile(),
                // Quest 0 (table 11): taken, it reveals the way to node 5 and sets its step, kind 4.
                "get player.revealedStages", "call addUnit 0", "get player.revealedStages", "get slotTargetStage", "get slotSteps",
                "set activeSlot 0", "call advanceSlot false", "get slotState", "get altPlayer.kind",
                // beaten on arrival: no step is left, back to the giver; done, it pays and the next
                // story quest is 1
                "call advanceSlot true", "get slotState", "call dispatchCommand 38", "get unitCount", "get activeSlot", "get player.xp",
                "get player.gold", "get defaultCode",
                // Map routes: 0 to 1 is one step right, 0 to 3 and back three steps.
                "call pathLength 0 1", "call pathLength 0 3", "call pathLength 3 0",
                // 450 XP reaches level 4 by table 14, but the trial gives no level-up.
                "set player.xp 450", "call canLevelUp", "call advanceLevel", "get player.experienceLevel", "get player.trainingPoints",
                // Training a stat for gold and undoing it refunds the price.
                "set cursorY 0", "set player.gold 5000", "call adjustOption true false 1",
                "call adjustOption false false 1", "get player.gold");
        assertEquals(Arrays.asList("player.revealedStages=1", "player.revealedStages=39", "slotTargetStage=[5, 0, 0]",
                "slotSteps=[[4, -1, -1, -1], [0, 0, 0, 0], [0, 0, 0, 0]]", "slotState=[1, 0, 0]", "altPlayer.kind=4",
                "slotState=[2, 0, 0]", "unitCount=0", "activeSlot=-1", "player.xp=20", "player.gold=120", "defaultCode=1",
                "pathLength=1", "pathLength=3", "pathLength=3", "canLevelUp=false", "player.experienceLevel=4", "player.trainingPoints=12",
                "player.gold=5000"), r);
    }

    private static int[][] parse(String result, int rows) {
        String[] numbers = result.substring(result.indexOf('=') + 1).replaceAll("[\\[\\]]", "").split(", ");
        int cols = rows == 1 ? numbers.length : 5;
        int[][] out = new int[rows][cols];
        for (int i = 0; i < rows * cols; i++) {
            out[i / cols][i % cols] = Integer.parseInt(numbers[i]);
        }
        return out;
    }

    // Swaps the cell with its neighbour (direction bits 1 up, 2 right, 4 down, 8 left) and looks
    // for three equal plain gems in a row or column through either cell.
    private static boolean makesRun(int[] board, int cell, int dir) {
        int[] b = board.clone();
        int other = cell + (dir == 1 ? -8 : dir == 4 ? 8 : dir == 8 ? -1 : 1);
        int t = b[cell];
        b[cell] = b[other];
        b[other] = t;
        for (int c : new int[] {cell, other}) {
            for (int step : new int[] {1, 8}) {
                int run = 1;
                for (int n = c - step; n >= 0 && (step == 8 || n >> 3 == c >> 3) && same(b[n], b[c]); n -= step) {
                    run++;
                }
                for (int n = c + step; n < 64 && (step == 8 || n >> 3 == c >> 3) && same(b[n], b[c]); n += step) {
                    run++;
                }
                if (run >= 3) {
                    return true;
                }
            }
        }
        return false;
    }

    // Equal types match, a skull matches a big skull, and wildcards (9-15) match colours 1-4.
    private static boolean same(int a, int b) {
        boolean wildA = a >= 9 && a <= 15;
        boolean wildB = b >= 9 && b <= 15;
        return a == b || (a == 7 || a == 16) && (b == 7 || b == 16) || wildA && (b <= 4 || wildB) && b >= 1
                || wildB && a >= 1 && a <= 4;
    }
}
