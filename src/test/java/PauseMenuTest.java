/*
 * Starts one quick race for the whole class and tries the pause menu's rows on it, test by test:
 * resume, sound, units, help, restart, the retry prompt, then quit and exit. The tests share the
 * race, the player's car and the menu where the previous test left it, so they rely on running in
 * name order. startNow moves a race from its start state to running, lose sets up a lost last lap,
 * and distance folds the car's lap, segment and position into one number that grows as the car
 * moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-race pause menu (45), row by row, from a quick race started at the main menu, and the
 * retry prompt (47) after a lost race. The intro is cut short by moving it to its last step.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    static Car car;

    @BeforeClass
    public static void race() throws Exception {
        QuickRaceTest.toMainMenu();
        QuickRaceTest.toRace();
        startNow();
        car = QuickRaceTest.player();
    }

    /** The pause key, then down to the row. */
    static void pauseAt(int row) throws Exception {
        // The left soft key opens the pause menu (45); row 0 is resume.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(45, 2000);
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
    }

    static void startNow() throws Exception {
        // 98 is the race's start, as in CareerTest; keyState 8 is set while the loop is held so
        // the next frame reads it, and 95 is the running race.
        Phone.waitState(98, 3000);
        Phone.hold(true);
        Phone.set("keyState", 8);
        Phone.hold(false);
        Phone.waitState(95, 3000);
    }

    static int distance() {
        // For example lap 1, segment 20, position 300 gives (1000 + 20) * 1024 + 300 = 1044780;
        // while segment stays below 1000 and position below 1024, a later point gives a larger
        // number.
        return (car.lap * 1000 + car.segment) * 1024 + car.position;
    }

    /** Ends the race in its last lap, in fifth place. */
    static void lose() throws Exception {
        Car ghost = (Car) Phone.get("ghostCar");
        Phone.hold(true);
        ghost.lapIndex = 4;
        ghost.start(car, 2048);
        // The player on the last lap, one segment short of lastCommand2.
        car.lap = (Integer) Phone.get("lapLimit");
        car.segment = (Integer) Phone.get("lastCommand2") - 1;
        car.position = 1000;
        Phone.hold(false);
        // firstRun2 is true once the race has ended.
        assertTrue((Boolean) Phone.get("firstRun2"));
        Phone.set("bannerTimer", 40960L);
    }

    @Test
    public void aResumeGoesOnWhereTheRaceWas() throws Exception {
        // Fifteen frames let the car move before the pause.
        Phone.frames(15);
        pauseAt(0);
        int at = distance();
        Phone.frames(4);
        assertEquals("the race stands still", at, distance());
        Phone.press(Phone.FIRE);
        Phone.waitState(95, 2000);
        Phone.waitFor("and goes on from there", () -> distance() > at && car.lap == 1);
    }

    @Test
    public void bSoundAndUnitsToggleAndTheHudShowsMph() throws Exception {
        // Read before the toggle so the result can be compared.
        boolean sound = (Boolean) Phone.get("soundSetting");
        pauseAt(2);
        Phone.press(Phone.FIRE);
        assertEquals(!sound, Phone.get("soundSetting"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("mph", false, Phone.get("metricUnits"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(95, 2000);
        Phone.frames(3);
        Phone.hold(true);
        int shown = (Integer) Phone.get("lastLevel2");
        // speed carries 12 fraction bits; a speed of 409600 gives 409600 * 2237 / 1000 >> 12 = 223
        // mph and 409600 * 36 / 10 >> 12 = 360 km/h.
        int mph = (car.speed * 2237 / 1000) >> 12;
        int kmh = (car.speed * 36 / 10) >> 12;
        Phone.hold(false);
        // Passes when the shown figure is nearer the mph value than the km/h one.
        assertTrue(shown + " shown at " + mph + " mph", Math.abs(shown - mph) < Math.abs(shown - kmh));
    }

    @Test
    public void cHelpOpensAndBackReturnsToTheMenu() throws Exception {
        pauseAt(4);
        Phone.press(Phone.FIRE);
        // 48 is the help page; its back key returns to the menu, not the race.
        Phone.waitState(48, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(45, 2000);
    }

    @Test
    public void dRestartAsksThenStartsAfresh() throws Exception {
        // One row down from help, where the last test left the cursor, is restart, which asks
        // first (46).
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(46, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitState(45, 2000);            // "no" goes back
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(46, 2000);
        // Down to yes, which starts the race again at 98.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(98, 2000);
        assertEquals(0, car.lap);
        // The lap split times are cleared too.
        assertEquals(0, ((int[]) Phone.get("lapSplits"))[0]);
        startNow();
    }

    @Test
    public void eRetryPromptAfterALostRaceRetriesOrLeaves() throws Exception {
        // Only a lost career race in mode 2 asks; the quick race stands in for one.
        Phone.set("hasItems", false);
        Phone.set("gameMode2", 2);
        lose();
        Phone.waitState(47, 3000);
        Phone.press(Phone.FIRE);              // retry is highlighted
        Phone.waitState(98, 2000);
        assertEquals(0, car.lap);
        // firstRun2 is false again, so the retried race is running.
        assertFalse((Boolean) Phone.get("firstRun2"));
        startNow();
        lose();
        Phone.waitState(47, 3000);
        // Up moves off retry to leave, which goes on to 43; hasItems and gameMode2 are put back
        // before the tally (37) runs.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(43, 2000);
        Phone.set("hasItems", true);
        Phone.set("gameMode2", 0);
        Phone.waitState(37, 15000);
    }

    @Test
    public void fQuitLeavesToTheMenuAndExitSavesAndEnds() throws Exception {
        // Two fire presses go through the tally to 72; the third starts the race again.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(72, 3000);
        Phone.press(Phone.FIRE);              // race again
        startNow();
        // Quit asks first; yes leaves through 43 to the main menu (18).
        pauseAt(5);
        Phone.press(Phone.FIRE);
        Phone.waitState(46, 2000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(43, 2000);
        Phone.waitState(18, 15000);

        // A second race, to check that leaving by exit saves.
        QuickRaceTest.toRace();
        startNow();
        boolean sound = (Boolean) Phone.get("soundSetting");
        pauseAt(2);
        Phone.press(Phone.FIRE);              // not saved by the toggle itself
        // Three presses up from row 2 wrap past the top to the exit row, whose prompt (46) asks
        // before ending the MIDlet.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(46, 2000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(-1, 5000);
        Phone.waitFor("the MIDlet is destroyed", () -> !(Boolean) Phone.get("running"));
        // Byte 1 of the record is 1 when sound is on; it must match the toggled setting.
        byte[] record = RecordStore.openRecordStore("FerrariGT", false).getRecord(1);
        assertEquals("saved on the way out", !sound, record[1] == 1);
    }
}
