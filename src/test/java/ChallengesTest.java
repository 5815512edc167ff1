/*
 * Races the career's challenge offers one after another, one test per challenge type, each on the
 * career the test before it left; JUnit's name order keeps that sequence. start() runs a fresh
 * career through the profile, the rank screen and the first free ride back to the hub (state 60).
 * offer() picks the next challenge by setting the count won, accepts it and records the player's
 * car in the shared static car. The tests then move that car by hand between held frames, and
 * RaceModesTest.finish and leave judge the result and return to the hub.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The career's challenge offers, each raced to the result its goal gives: stage 3 offers row
 * 2 + n of the challenge table after n challenges won. The first free ride is raced to get there;
 * the special event's two wins that lead to stage 3 are RaceModesTest's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengesTest {
    /**
     * The player's car in the race that offer() last started; the tests and scrape() write its
     * lane, segment and speed while the frame loop is held.
     */
    static Car car;

    @BeforeClass
    public static void start() throws Exception {
        QuickRaceTest.toMainMenu();
        // The new-career profile (79) is accepted with the left soft key as it stands; the two
        // fire presses then skip the rank screen and leave it, as CareerTest's first test does.
        CareerTest.career(79);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(59, 3000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The first free ride is started, ended through RaceModesTest with -1 and left, which
        // brings the career to the hub the challenges are offered from.
        RaceModesTest.startNow();
        RaceModesTest.finish(-1);
        RaceModesTest.leave(60);
    }

    static int get(String field) throws Exception {
        return CareerTest.get(field);
    }

    /**
     * Sets carModel, which holds the count of challenges won, so the offer is that challenge's
     * row; after the race is accepted it must run as a challenge (gameState2 1) of the expected
     * challengeType.
     */
    static void offer(int won, int type) throws Exception {
        Phone.set("carModel", won);
        RaceModesTest.offer(6, 50);
        car = RaceModesTest.car;
        assertEquals(1, get("gameState2"));
        assertEquals(type, get("challengeType"));
    }

    /** Against the right-hand wall for a frame, then back on the road. */
    static void scrape() throws Exception {
        // Each lane change is made while the loop is held, and hold(false) lets four frames run,
        // so the game reads the car at lane 2000 before it is put back at 0.
        Phone.hold(true);
        car.lane = 2000;
        Phone.hold(false);
        Phone.hold(true);
        car.lane = 0;
        Phone.hold(false);
    }

    @Test
    public void aDriftsCountTenMetresASegmentAndTheLongBendReachesTheGoal() throws Exception {
        offer(1, 2);
        Phone.hold(true);
        car.segment = 126;                       // before the 96-segment left-hand bend
        car.lane = 0;
        car.speed = 150000;
        Phone.hold(false);
        // The key goes straight to the display and stays down, unlike Phone.press, which lets go
        // after three frames, so the car steers left for as long as the loop below waits.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(Phone.LEFT);
        long end = System.currentTimeMillis() + 60000;
        // Segment 224 lies past 126 + 96 = 222, the end of the bend; the 60-second bound stops the
        // wait if the car stalls.
        while (car.segment < 224 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyReleased(Phone.LEFT);
        int metres = get("progressCount");
        // At ten metres a segment, 600 m means at least 60 segments drifted.
        assertTrue(metres + " m drifted", metres >= 600);
        // costB carries the drifted metres in the fixed-point form DataReader.toFixed gives them.
        assertEquals("the gauge heads for the distance", DataReader.toFixed(metres), get("costB"));
        assertTrue("600 m drifted and first place", RaceModesTest.finish(-1));
        RaceModesTest.leave(60);
        assertEquals("the next challenge", 2, get("carModel"));
    }

    @Test
    public void bPassingCarsCountsPlacesGainedAndFourthPlaceWins() throws Exception {
        offer(2, 3);
        assertEquals("two laps", 2, get("lapLimit"));
        Phone.hold(true);
        ((Car) Phone.get("ghostCar")).start(car, -4096);   // the field's next car is passed
        Phone.hold(false);
        // difficulty2 is the place, as CareerTest.finishRace sets it; the one car passed shows as
        // one place gained in progressCount.
        assertEquals(6, get("difficulty2"));
        assertEquals(1, get("progressCount"));
        assertTrue("four places gained", RaceModesTest.finish(2));
        RaceModesTest.leave(60);
        assertEquals("the next challenge", 3, get("carModel"));
        assertEquals(53, get("reputation"));
    }

    @Test
    public void cReachSpeedNeedsItsSpeedAndFirstPlace() throws Exception {
        offer(3, 1);
        int target = get("bestScoreShown");
        // For example a maxSpeed of 200000 gives a target of 200000 * 85 / 100 = 170000.
        assertEquals("85 percent of the car's top speed", car.maxSpeed * 85 / 100, target);
        Phone.hold(true);
        // 100 above the target, so bestScore, the best speed reached, has to pass it.
        car.speed = target + 100;
        Phone.hold(false);
        assertTrue(get("bestScore") > target);
        assertFalse("second place", RaceModesTest.finish(0));
        RaceModesTest.leave(60);
    }

    @Test
    public void dCatchingConesCountsTheOnesHitAndHalfWins() throws Exception {
        offer(4, 4);
        assertEquals(2, get("doneLimitB"));
        RaceModesTest.pass(90, -400);            // into the cone
        RaceModesTest.pass(150, 0);              // past the other
        // Only the cone driven into counts; the one passed at offset 0 does not.
        assertEquals(1, get("doneCountB"));
        assertTrue(RaceModesTest.finish(-1));
        RaceModesTest.leave(60);
    }

    @Test
    public void eADuelChallengeIsLostBehindTheRival() throws Exception {
        offer(5, 6);
        assertEquals(1, get("difficulty2"));
        assertFalse(RaceModesTest.finish(0));
        RaceModesTest.leave(60);
    }

    @Test
    public void fNoScratchCountsWallTouchesOnceASecondAndEndsAtTheLimit() throws Exception {
        offer(6, 0);
        assertEquals("five touches allowed", 5, get("targetCount"));
        assertEquals("the gauge starts full", DataReader.toFixed(5), get("costA"));
        // Two scrapes in a row fall within one second and count once.
        scrape();
        scrape();
        assertEquals("one touch within the second", 1, get("progressCount"));
        // The gauge shows touches left: toFixed(5) at the start, toFixed(4) after one touch.
        Phone.waitFor("the gauge counts down", () -> get("costA") == DataReader.toFixed(4));
        Phone.set("progressCount", 4);           // three more touches
        // A touch counts only a second after startClock, so the next scrape waits for it.
        Phone.waitFor("a second since the touch", () -> System.currentTimeMillis() - (Long) Phone.get("startClock") > 1000);
        scrape();
        Phone.waitFor("the fifth ends the race at once", () -> (Boolean) Phone.get("firstRun2"));
        // showBest stays false here, where CareerTest.finishRace sets true for a finished win.
        assertFalse((Boolean) Phone.get("showBest"));
        RaceModesTest.leave(60);
    }
}
