import java.lang.reflect.Field;
import java.util.Arrays;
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
        if (old != null) {
            // The one before has ended once its game thread has run out (it destroys the MIDlet
            // current then).
            waitFor("the last MIDlet ends", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .noneMatch(call -> call.getClassName().equals("GameCanvas") && call.getMethodName().equals("run")));
        }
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

    /**
     * Holds a key for a few frames, then lets it go (through the display, as the keypad does) and
     * lets the game run a few frames more. A frame reads the keys that the frame before it took.
     */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        frames(3);
        display.keyReleased(keyCode);
        frames(3);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits, bounded, until the check holds (a loaded machine runs the frames slower). */
    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the game has started this many more frames, or has ended. */
    static void frames(int count) throws Exception {
        int start = (Integer) get("animTick");
        waitFor(count + " frames", () -> (Integer) get("animTick") - start >= count || state() < 0);
    }

    /**
     * Holds the frame loop, once a frame under way has ended (the loop starts an iteration after
     * it), while the test moves things; or lets it go on for a few frames.
     */
    static void hold(boolean on) throws Exception {
        set("paused", on);
        if (on) {
            long last = (Long) get("lastTickTime");
            waitFor("the frame loop", () -> (Long) get("lastTickTime") > last);
        } else {
            frames(4);
        }
    }

    /** Lets a garage or car pick set itself up, then waits until its stat bars have filled. */
    static void barsFilled() throws Exception {
        frames(2);
        waitFor("the stat bars fill", () -> (Integer) get("bonusState") == 1);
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
