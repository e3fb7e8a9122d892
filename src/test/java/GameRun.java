import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: starts the game in MicroEmulator (headless, the 240x320 device, the descriptor's
 * properties) in a fresh JVM whose record stores live in the given folder, so that a second run
 * with the same folder is the game's next start. The child plays a script of steps and prints
 * each result on a line starting with "@@":
 * wait S (until screen S), press K (a key press and release), turn (the hero's turn in battle),
 * move (the hinted swap), pick (the computer's next pick), sleep MS, get FIELD, set FIELD N,
 * call METHOD ARGS, str ID (the loaded text).
 */
final class GameRun {
    private static Class<?> game;

    static List<String> play(File home, String... steps) throws Exception {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home.getAbsolutePath(),
                "-cp", classPath, "GameRun"));
        command.addAll(Arrays.asList(steps));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
            lines.add(line);
        }
        process.waitFor();
        return lines;
    }

    public static void main(String[] steps) throws Exception {
        try {
            run(steps);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        } finally {
            // The emulator's own threads would keep the JVM alive after a failed step.
            System.exit(0);
        }
    }

    private static void run(String[] steps) throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml",
                        "--propertiesjad", "src/main/jad/AppTHQpuqu.jad", "--rms", "file",
                        "--appclassloader", "system", "AppTHQpuqu"});
            }
        });
        host.setDaemon(true);
        host.start();
        game = Class.forName("AppTHQpuqu");
        for (String step : steps) {
            String[] word = step.split(" ");
            if (word[0].equals("wait")) {
                long end = System.currentTimeMillis() + 40000;
                while (!word[1].equals(String.valueOf(field("currentScreen"))) && System.currentTimeMillis() < end) {
                    Thread.sleep(100);
                }
                report("screen", field("currentScreen"));
                // A user looks at a new screen before pressing on.
                Thread.sleep(600);
            } else if (word[0].equals("press")) {
                press(Integer.parseInt(word[1]));
            } else if (word[0].equals("turn") || word[0].equals("move")) {
                // turn waits for the hero's next turn, reading hints on the way with 5; move then
                // plays the move the game would hint.
                for (int calm = 0, end = 300; calm < 3 && --end > 0; Thread.sleep(200)) {
                    calm = heroTurn() ? calm + 1 : 0;
                }
                report("turn", field("currentScreen"));
                if (word[0].equals("turn")) {
                    continue;
                }
                move();
            } else if (word[0].equals("pick")) {
                // pick plays the hinted move on the hero's turns and reads hints until the computer
                // picks a square (screen 86 on its turn), then prints the square picked, the
                // candidate it chose (square and direction), the turn count and the board before
                // the swap.
                while (screen() == 86) {
                    Thread.sleep(50);
                }
                for (int calm = 0, end = 1200; --end > 0 && !(screen() == 86 && player() == 1); Thread.sleep(50)) {
                    calm = heroTurn() ? calm + 1 : 0;
                    if (calm > 10) {
                        move();
                        calm = 0;
                    }
                }
                int[] move = ((int[][]) field("candidates"))[((Number) field("choice")).intValue()];
                report("pick", field("fromSquare") + " " + move[0] + " " + move[2] + " " + field("turnCount"));
                report("board", field("board"));
            } else if (word[0].equals("set")) {
                // set PATH N: the last field or array entry of the path takes the number N
                int end = word[1].lastIndexOf('.');
                Object owner = end < 0 ? null : field(word[1].substring(0, end));
                String last = word[1].substring(end + 1);
                int n = Integer.parseInt(word[2]);
                if (owner != null && owner.getClass().isArray()) {
                    Array.set(owner, Integer.parseInt(last), number(owner.getClass().getComponentType(), n));
                } else {
                    Field f = (owner == null ? game : owner.getClass()).getDeclaredField(last);
                    f.setAccessible(true);
                    f.set(owner, number(f.getType(), n));
                }
            } else if (word[0].equals("sleep")) {
                Thread.sleep(Integer.parseInt(word[1]));
            } else if (word[0].equals("get")) {
                report(word[1], field(word[1]));
            } else if (word[0].equals("call")) {
                report(word[1], method(word[1], (Object[]) Arrays.copyOfRange(word, 2, word.length)));
            } else if (word[0].equals("str")) {
                report("str " + word[1], ((String[]) field("strings"))[Integer.parseInt(word[1])]);
            }
        }
    }

    // The hinted move (candidate 0): the cursor goes there with the arrows, 5 picks the gem and
    // the arrow of the candidate's direction swaps it.
    private static void move() throws Exception {
        int[] move = ((int[][]) field("candidates"))[0];
        for (int at; (at = ((Number) field("cursorSquare")).intValue()) != move[0]; ) {
            press((move[0] >> 3) < (at >> 3) ? -1 : (move[0] >> 3) > (at >> 3) ? -2 : (move[0] & 7) < (at & 7) ? -3 : -4);
        }
        press(53);
        press(move[2] == 1 ? -1 : move[2] == 4 ? -2 : move[2] == 8 ? -3 : -4);
    }

    // Reads a waiting hint with 5; true while the hero's turn waits for its move.
    private static boolean heroTurn() throws Exception {
        if (screen() == 14) {
            press(53);
        }
        return screen() == 83 && player() == 0 && ((Number) field("historyCount")).intValue() == 0;
    }

    private static int player() throws Exception {
        return ((Number) field("currentPlayer")).intValue();
    }

    private static int screen() throws Exception {
        return ((Number) field("currentScreen")).intValue();
    }

    private static void press(int key) throws Exception {
        method("onKeyPressed", String.valueOf(key));
        Thread.sleep(300);
        method("onKeyReleased", String.valueOf(key));
        Thread.sleep(400);
    }

    private static void report(String name, Object value) {
        if (value instanceof int[]) {
            value = Arrays.toString((int[]) value);
        } else if (value instanceof boolean[]) {
            value = Arrays.toString((boolean[]) value);
        } else if (value instanceof byte[]) {
            value = Arrays.toString((byte[]) value);
        } else if (value instanceof Object[]) {
            value = Arrays.deepToString((Object[]) value);
        }
        System.out.println("@@ " + name + "=" + value);
    }

    // NAME is a field of the MIDlet class, or Class.NAME of another class of the game; further
    // dots step into array entries and fields, as in players.1.hitPoints.
    private static Object field(String name) throws Exception {
        String[] path = name.split("\\.");
        boolean other = Character.isUpperCase(path[0].charAt(0));
        Field f = other ? Class.forName(path[0]).getDeclaredField(path[1]) : game.getDeclaredField(path[0]);
        f.setAccessible(true);
        Object value = f.get(null);
        for (int i = other ? 2 : 1; i < path.length; i++) {
            if (value.getClass().isArray()) {
                value = Array.get(value, Integer.parseInt(path[i]));
            } else {
                Field g = value.getClass().getDeclaredField(path[i]);
                g.setAccessible(true);
                value = g.get(value);
            }
        }
        return value;
    }

    private static Object number(Class<?> type, int n) {
        return type == byte.class ? (Object) (byte) n : type == boolean.class ? (Object) (n != 0)
                : type == long.class ? (Object) (long) n : (Object) n;
    }

    // The MIDlet's method of that name and number of arguments; each argument is a number,
    // true or false, @FIELD (that field's value) or a string (%20 for a space), as the parameter
    // asks.
    private static Object method(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (m.getName().equals(name) && types.length == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    String word = String.valueOf(args[i]);
                    values[i] = word.startsWith("@") ? field(word.substring(1))
                            : types[i] == String.class ? word.replace("%20", " ")
                            : types[i] == boolean.class ? (Object) Boolean.valueOf(word) : number(types[i], Integer.parseInt(word));
                }
                m.setAccessible(true);
                return m.invoke(null, values);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
