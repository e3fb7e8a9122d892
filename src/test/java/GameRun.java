import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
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
 * wait S (until screen S), press K (a key press and release), move (the hinted swap, in battle),
 * sleep MS, get FIELD, call METHOD, str ID (the loaded text).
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
            } else if (word[0].equals("move")) {
                // The move the game would hint (candidate 0): the cursor goes there with the
                // arrows, 5 picks the gem and the arrow of the candidate's direction swaps it.
                int[] move = ((int[][]) field("candidates"))[0];
                for (int at; (at = ((Number) field("cheatCode")).intValue()) != move[0]; ) {
                    press((move[0] >> 3) < (at >> 3) ? -1 : (move[0] >> 3) > (at >> 3) ? -2 : (move[0] & 7) < (at & 7) ? -3 : -4);
                }
                press(53);
                press(move[2] == 1 ? -1 : move[2] == 4 ? -2 : move[2] == 8 ? -3 : -4);
            } else if (word[0].equals("sleep")) {
                Thread.sleep(Integer.parseInt(word[1]));
            } else if (word[0].equals("get")) {
                report(word[1], field(word[1]));
            } else if (word[0].equals("call")) {
                Object[] args = new Object[word.length - 2];
                for (int i = 2; i < word.length; i++) {
                    args[i - 2] = Integer.valueOf(word[i]);
                }
                report(word[1], method(word[1], args));
            } else if (word[0].equals("str")) {
                report("str " + word[1], ((String[]) field("strings"))[Integer.parseInt(word[1])]);
            }
        }
        System.exit(0);
    }

    private static void press(int key) throws Exception {
        method("onKeyPressed", key);
        Thread.sleep(300);
        method("onKeyReleased", key);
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

    // NAME is a field of the MIDlet class, or Class.NAME of another class of the game.
    private static Object field(String name) throws Exception {
        int dot = name.indexOf('.');
        Field f = dot < 0 ? game.getDeclaredField(name)
                : Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
        f.setAccessible(true);
        return f.get(null);
    }

    private static Object method(String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, int.class);
        Method m = game.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }
}
