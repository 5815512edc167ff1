import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the real MIDlet in MicroEmulator inside the test's JVM (each test class gets a JVM of its
 * own, see pom.xml) and lets a test press keys and read GameCanvas's static state.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    // The MIDlet started last, its canvas and its GameCanvas class (a copy of its own after a
    // fresh-class start).
    private static MIDlet midlet;
    private static Canvas canvas;
    private static Class<?> game = GameCanvas.class;

    private Phone() {
    }

    /** Starts the MIDlet headless with an in-memory record store and waits for its canvas. */
    static void start() throws Exception {
        start("--rms", "memory", "--appclassloader", "system");
    }

    /**
     * Starts the MIDlet with these MicroEmulator options and waits for its canvas. "--rms file"
     * keeps the record store under user.home from one start to the next; without "--appclassloader
     * system" MicroEmulator loads the MIDlet's classes afresh, so a second start in this JVM begins
     * with fresh statics, as a phone does.
     */
    static void start(String... options) throws Exception {
        MIDlet old = midlet;
        String[] args = new String[options.length + 4];
        args[0] = "--resizableDevice";
        args[1] = "352";
        args[2] = "416";
        System.arraycopy(options, 0, args, 3, options.length);
        args[args.length - 1] = "GloftFEGT";
        Thread host = new Thread(() -> org.microemu.app.Headless.main(args));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        canvas = null;
        while (canvas == null || !canvas.isShown()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not show its canvas");
            }
            Thread.sleep(50);
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != old && m.getClass().getName().equals("GloftFEGT")) {
                midlet = m;
                Field f = m.getClass().getDeclaredField("gameCanvas");
                f.setAccessible(true);
                canvas = (Canvas) f.get(null);
            }
        }
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    /** The phone pauses the MIDlet (pauseApp), as for a call, or starts it again (startApp). */
    static void pause() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    static void resume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    /** Holds a key for a few frames, then lets it go (through the display, as the keypad does). */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(200);
        display.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Waits until GameCanvas's gameState is the given state. */
    static void waitState(int state, long ms) throws Exception {
        // A loaded machine (CI) runs the loaders slower: never give up in less than 20 s.
        long end = System.currentTimeMillis() + Math.max(ms, 20000);
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + state);
            }
            Thread.sleep(20);
        }
    }

    static int state() throws Exception {
        return ((Integer) get("gameState")).intValue();
    }

    /** Reads a static field of GameCanvas by name. */
    static Object get(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
