import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator without a window, in the test JVM, and plays it
 * as a player does, through key presses that the emulator's event thread delivers. Record stores
 * are files under a home folder of this JVM's own, so that a restart in another JVM finds them.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet once per JVM and waits until its canvas exists. */
    public static synchronized void start() throws Exception {
        if (AppState.instance == null) {
            if (System.getProperty("phone.home") == null) {
                System.setProperty("phone.home", Files.createTempDirectory("phone").toString());
            }
            System.setProperty("user.home", System.getProperty("phone.home"));
            new Thread(() -> Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "AppState"})).start();
            long end = System.currentTimeMillis() + 20000;
            while (AppState.instance == null || get("screenState") == null) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the MIDlet did not start");
                }
                Thread.sleep(50);
            }
        }
    }

    /** Starts the game and waits for the main menu that follows the intro. */
    public static void toMenu() throws Exception {
        start();
        await("screenState", 1, 30000);
        settle();
    }

    public static Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Waits until the named number field holds the value. */
    public static void await(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (num(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + num(name) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until no screen change is pending and a few frames are painted. */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while ((num("pendingState") != 300 || num("nextArea") != 300 || (Boolean) get("moving"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(150);
    }

    /** Presses and releases keys one after another, letting the game settle after each. */
    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            Thread.sleep(110);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            settle();
        }
    }

    /**
     * Restarts the game in a new JVM on the same record stores: it reaches the main menu, presses
     * the keys and answers the named fields.
     */
    public static Map<String, String> restart(int[] keys, String... names) throws Exception {
        StringBuilder list = new StringBuilder();
        for (int key : keys) {
            list.append(key).append(' ');
        }
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-Dphone.home=" + System.getProperty("phone.home"),
                "-cp", System.getProperty("java.class.path"), "Phone", list.toString().trim());
        builder.command().addAll(java.util.Arrays.asList(names));
        builder.redirectErrorStream(true);
        Process process = builder.start();
        Map<String, String> values = new HashMap<String, String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.startsWith("phone:")) {
                values.put(line.substring(6, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        process.waitFor();
        return values;
    }

    /** The other side of restart(): args are the keys, then the field names. */
    public static void main(String[] args) throws Exception {
        toMenu();
        for (String key : args[0].split(" ")) {
            if (!key.isEmpty()) {
                press(Integer.parseInt(key));
            }
        }
        for (int i = 1; i < args.length; i++) {
            System.out.println("phone:" + args[i] + "=" + get(args[i]));
        }
        System.out.flush();
        System.exit(0);
    }
}
