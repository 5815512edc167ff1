import java.lang.reflect.Field;

/**
 * Runs the real MIDlet in MicroEmulator inside the test's JVM (each test class gets a JVM of its
 * own, see pom.xml) and lets a test press keys and read GameCanvas's static state.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {
    }

    /** Starts the MIDlet headless with an in-memory record store and waits for its canvas. */
    static void start() throws Exception {
        Thread host = new Thread(() -> org.microemu.app.Headless.main(
                new String[]{"--resizableDevice", "352", "416", "--rms", "memory", "--appclassloader", "system", "GloftFEGT"}));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (GloftFEGT.gameCanvas == null || !GloftFEGT.gameCanvas.isShown()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not show its canvas");
            }
            Thread.sleep(50);
        }
    }

    /** Holds a key for a few frames, then lets it go. */
    static void press(int keyCode) throws Exception {
        GloftFEGT.gameCanvas.keyPressed(keyCode);
        Thread.sleep(200);
        GloftFEGT.gameCanvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Waits until GameCanvas's gameState is the given state. */
    static void waitState(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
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
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
