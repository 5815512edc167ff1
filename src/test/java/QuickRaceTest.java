import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A quick race as a player runs it on a fresh phone: main menu, track and car pick (locked ones
 * refuse), the intro, the race, the tally, the unlock summary and the after-race menu, then a
 * second race with the car and track the first one unlocked. The last lap is reached by moving
 * the player to the line; the race logic does the rest.
 */
public class QuickRaceTest {
    static Car player() throws Exception {
        return (Car) Phone.get("playerSprite");
    }

    /** Starts the MIDlet and goes from the sound prompt and title to the main menu. */
    static void toMainMenu() throws Exception {
        Phone.start();
        Phone.waitState(52, 20000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(17, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitState(18, 5000);
    }

    /** From the main menu, a quick race on the first track with the first car, to its intro. */
    static void toRace() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitState(61, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitState(62, 3000);
        Phone.barsFilled();
        Phone.press(Phone.FIRE);
        Phone.waitState(98, 20000);
    }

    @Test
    public void quickRaceFromTheMainMenuToTheAfterRaceMenuAndARaceOnWhatItUnlocked() throws Exception {
        toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitState(61, 10000);

        // Track 2 is locked on a fresh phone, track 1 is not.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(61, Phone.state());
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitState(62, 3000);
        assertEquals(0, ((Integer) Phone.get("currentLevel2")).intValue());

        // The same for the cars, once the garage's stat bars have filled.
        Phone.barsFilled();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(62, Phone.state());
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitState(98, 15000);
        Phone.waitState(95, 15000);
        assertEquals("seven cars ahead at the start", 7, ((Integer) Phone.get("difficulty2")).intValue());
        Car car = player();
        Phone.waitFor("the car drives off over the line", () -> car.speed > 0 && car.lap == 1);

        // The last lap: the player crosses the line with the opponents' car behind it.
        Car ghost = (Car) Phone.get("ghostCar");
        ghost.lapIndex = 0;
        ghost.lap = 1;
        car.lap = (Integer) Phone.get("lapLimit");
        car.segment = (Integer) Phone.get("lastCommand2") - 1;
        long end = System.currentTimeMillis() + 5000;
        while (!(Boolean) Phone.get("firstRun2") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Phone.set("bannerTimer", 40960L);    // past the finish banner's ten seconds
        Phone.waitState(37, 20000);
        assertTrue("won", (Boolean) Phone.get("showBest"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(71, 3000);
        assertEquals("track 2 unlocked", 3, ((Integer) Phone.get("unlockedTracks")).intValue());
        assertEquals("car 2 unlocked", 3, ((Integer) Phone.get("unlockedCars")).intValue());
        for (int i = 0; i < 4 && Phone.state() == 71; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitState(72, 3000);

        // "Change car": the new car can be picked, and the next race runs on the new track.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(62, 3000);
        Phone.barsFilled();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(98, 20000);
        assertEquals(1, ((Integer) Phone.get("currentLevel2")).intValue());
        assertEquals(1, ((Integer) Phone.get("activeEntry")).intValue());
        assertEquals("the second track's 260 segments", 260, ((Integer) Phone.get("lastCommand2")).intValue());
    }
}
