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

    /** Reads a GameCanvas static field, or another class's as "Class.field". */
    public static Object get(String name) throws Exception {
        int dot = name.lastIndexOf('.');
        Class<?> owner = dot < 0 ? GameCanvas.class : Class.forName(name.substring(0, dot));
        Field field = owner.getDeclaredField(name.substring(dot + 1));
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
        while ((num("pendingState") != 300 || num("nextArea") != 300 || (Boolean) get("moving")
                || num("screenState") == 0 && (Boolean) get("cameraFollow")) // the map ignores keys then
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
            // held for a few frames, as a finger does: the game reads directions while painting
            // and a release clears them
            Thread.sleep(60);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            settle();
        }
    }

    /**
     * Starts a new game as a player does from the main menu (leaving a running game for the menu
     * first), keeps the name, reads the story and waits on the map.
     */
    public static void newGame() throws Exception {
        start();
        if (num("screenState") != 200 && num("screenState") != 1) {
            set("pendingState", (short) 1);
        }
        toMenu();
        while (num("menuSelection") != num("titleMenuMode")) { // "new game" sits below resume/continue
            press(DOWN);
        }
        press(FIRE, RIGHT_SOFT, FIRE);
        await("screenState", 0, 5000);
    }

    /** A slot's list as (id, count) pairs: area 0 units, 1 artifacts, 2 items. */
    public static byte[] list(int slot, int area) throws Exception {
        short[] slots = (short[]) get("unitData");
        int start = slots[slot * 13 + area * 2];
        return java.util.Arrays.copyOfRange((byte[]) get("troopData"), start, start + 2 * slots[slot * 13 + area * 2 + 1]);
    }

    /** Whether the message screen (7, or 11 for long ones) shows text id. */
    public static boolean shows(int id) throws Exception {
        short[] lines = (short[]) get("textLines");
        short[] offsets = (short[]) get("textOffsets");
        return (num("screenState") == 7 || num("screenState") == 11) && lines != null
                && lines[0] == offsets[id] && lines[lines.length - 1] == offsets[id + 1];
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
            // "name[i]" answers element i of an array field
            String[] parts = args[i].split("[\\[\\]]");
            Object value = get(parts[0]);
            System.out.println("phone:" + args[i] + "=" + (parts.length > 1 ? java.lang.reflect.Array.get(value, Integer.parseInt(parts[1])) : value));
        }
        System.out.flush();
        System.exit(0);
    }
}
