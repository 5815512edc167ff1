/*
 * Pauses the MIDlet and starts it again three times: in the loader after the sound prompt, on the
 * main menu and during a quick race. Each stop goes through Phone.pause and Phone.resume; the
 * loader's phase must stand still and then begin again, the menu cursor must still move, and the
 * race must come back in its pause menu (45).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The phone pauses the MIDlet (pauseApp) and starts it again (startApp), in a loader, a menu and a race. */
public class PauseTest {
    @Test
    public void loadersRestartMenusGoOnAndARaceOpensItsPauseMenu() throws Exception {
        Phone.start();
        Phone.waitState(52, 20000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the loader half way", () -> (Integer) Phone.get("phase") >= 10);
        Phone.pause();
        int step = (Integer) Phone.get("phase");
        Thread.sleep(500);
        assertEquals("nothing runs while paused", step, Phone.get("phase"));
        Phone.resume();
        // The phase falls below where it stood, so the loader started over rather than going on.
        Phone.waitFor("the loader starts over", () -> (Integer) Phone.get("phase") < step);
        Phone.waitState(17, 20000);

        Phone.press(Phone.FIRE);
        Phone.waitState(18, 5000);
        Phone.pause();
        Phone.resume();
        Phone.press(Phone.DOWN);
        assertEquals("the menu goes on", 1, Phone.get("cursor"));

        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);             // quick race: track, car, race
        Phone.waitState(61, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitState(62, 5000);
        Phone.barsFilled();
        Phone.press(Phone.FIRE);
        Phone.waitState(95, 30000);
        Phone.pause();
        Phone.resume();
        Phone.waitState(45, 2000);
        // nextGameState keeps 95, the state that the resume row returns to.
        assertEquals(95, Phone.get("nextGameState"));
        Phone.press(Phone.FIRE);             // resume row
        Phone.waitState(95, 5000);
    }
}
