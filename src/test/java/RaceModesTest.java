import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race modes as a career on a fresh phone enters them: the first free ride, the special
 * event's two challenges, the calendar's drag race, time attack, duel and normal race, and the
 * route planner's free ride. Races are cut short by moving the cars while the frame loop is held;
 * the race's rules do the rest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceModesTest {
    static Car car;

    @BeforeClass
    public static void start() throws Exception {
        QuickRaceTest.toMainMenu();
    }

    static int get(String field) throws Exception {
        return CareerTest.get(field);
    }

    static void closeTips() throws Exception {
        for (int i = 0; i < 8 && Phone.get("dialogTable") != null; i++) {
            CareerTest.closeTip();
        }
    }

    /** Opens a hub entry (0 offers, 3 route planner), tips closed before and after. */
    static void hub(int entry, int state) throws Exception {
        closeTips();
        for (int i = 0; i < 8 && get("cursor") != entry; i++) {
            Phone.press(get("cursor") < entry ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(state, 3000);
        closeTips();
    }

    /** Out to the main menu and into the career again, which sets up the day's offer. */
    static void reenter() throws Exception {
        closeTips();
        for (int i = 0; i < 4 && Phone.state() != 18; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.waitState(18, 3000);
        CareerTest.career(60);
    }

    /** Cuts the intro short once its first step has set the race up. */
    static void startNow() throws Exception {
        Phone.waitState(98, 30000);
        Phone.waitFor("the intro sets the race up", () -> get("keyState") >= 1);
        Phone.hold(true);
        Phone.set("keyState", 8);
        Phone.hold(false);
        Phone.waitState(95, 3000);
        car = QuickRaceTest.player();
        Phone.frames(8);
    }

    /** The player drives through a segment in a lane, at speed. */
    static void pass(int segment, int lane) throws Exception {
        Phone.hold(true);
        car.segment = segment - 1;
        car.position = 700;
        car.lane = lane;
        car.speed = 40000;
        Phone.hold(false);
        for (int i = 0; i < 100 && car.segment <= segment; i++) {
            Thread.sleep(20);
        }
    }

    /** Crosses the last line, the field's next car just ahead with this many in front of it. */
    static boolean finish(int ahead) throws Exception {
        Phone.hold(true);
        car.lap = get("lapLimit");
        car.segment = get("lastCommand2") - 1;
        car.position = 1000;
        if (ahead >= 0) {
            Car field = (Car) Phone.get("ghostCar");
            field.lapIndex = ahead;
            field.start(car, 2048);
        }
        Phone.hold(false);
        for (int i = 0; i < 100 && !(Boolean) Phone.get("firstRun2"); i++) {
            Thread.sleep(20);
        }
        assertTrue("over", (Boolean) Phone.get("firstRun2"));
        return (Boolean) Phone.get("showBest");
    }

    /** Past the finish banner, the tally and a podium's reward picture. */
    static void leave(int state) throws Exception {
        Phone.set("bannerTimer", 40960L);
        Phone.waitState(37, 20000);
        for (int i = 0; i < 6 && Phone.state() == 37; i++) {
            Phone.press(Phone.LEFT_SOFT);
        }
        if (Phone.state() == 73) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitState(state, 5000);
    }

    /** The calendar's day for this event comes (kind 6: a challenge), with what it asks for. */
    static void offer(int event, int reputation) throws Exception {
        closeTips();
        int[] days = (int[]) Phone.get("cellCodes");
        int day = 0;
        while (days[2 * day] != event) {
            day++;
        }
        Phone.set("gameMode2", 3);
        Phone.set("currentRow", day);
        Phone.set("reputation", reputation);
        Phone.set("flags4", -1);
        reenter();
        hub(0, 76);
        Phone.press(Phone.FIRE);
        startNow();
    }

    @Test
    public void aNewCareerStartsWithAFreeRideWonAtItsEnd() throws Exception {
        CareerTest.career(79);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(59, 3000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        startNow();
        assertEquals("free ride", 5, get("gameState2"));
        assertEquals("no opponents", 0, get("defaultDifficulty"));
        assertTrue(finish(-1));
        leave(60);
        assertEquals("the first reputation point", 1, get("reputation"));
    }

    @Test
    public void bTheSpecialEventIsAnAvoidChallengeThenATimeAttackOnTheSameTrack() throws Exception {
        hub(0, 76);
        Phone.press(Phone.FIRE);
        startNow();
        assertEquals("challenge", 1, get("gameState2"));
        assertEquals("avoid the flags", 5, get("challengeType"));
        assertEquals("the track's two flags", 2, get("doneLimitA"));
        pass(60, 0);                             // clear of the flag at -400
        pass(120, 400);                          // into the flag at 400
        assertEquals(1, get("doneCountA"));
        int[] flags = (int[]) Phone.get("frameCounts");
        assertEquals("standing", 0, flags[0]);
        assertEquals("knocked down", 1, flags[1]);
        assertEquals("the gauge counts to 2", 8192, get("costC"));
        assertEquals("and heads for 1", 4096, get("costB"));
        assertTrue("half the flags avoided wins", finish(-1));

        Phone.set("bannerTimer", 40960L);       // the second race restarts on the loaded track
        startNow();
        assertEquals("time attack", 7, get("challengeType"));
        assertNotNull("its goal read again", Phone.get("messageB"));
        assertTrue("a lap within the time", finish(-1));
        leave(60);
        assertEquals("two wins move the career on", 3, get("gameMode2"));
    }

    @Test
    public void cCalendarEventsRaceTheirModes() throws Exception {
        offer(2, 100);
        assertEquals("a calendar event", 1, get("gameMode"));
        assertEquals("drag race", 2, get("gameState2"));
        assertEquals("three rivals", 3, get("difficulty2"));
        assertTrue("a drag race always ends on a result", finish(2));
        assertEquals("last of four", 3, get("difficulty2"));
        leave(60);
        assertEquals("no reputation for fourth place", 100, get("reputation"));

        offer(5, 100);
        assertEquals("time attack", 3, get("gameState2"));
        Phone.hold(true);
        Phone.set("distanceAcc", 100000);        // 100 s: within the third limit, 120 s
        Phone.hold(false);
        assertTrue(finish(-1));
        assertEquals("ranked by its time", 2, get("difficulty2"));
        leave(60);
        assertEquals("third place gains 2", 102, get("reputation"));

        offer(0, 100);
        assertEquals("duel", 4, get("gameState2"));
        Phone.hold(true);
        car.segment = get("lastCommand2") - 1;   // the end of lap 1
        car.position = 1000;
        Phone.hold(false);
        Car rival = (Car) Phone.get("ghostCar");
        assertTrue("the rival starts at lap 2, 20 segments ahead", rival.active && rival.distanceTo(car) > 19 * 1024);
        assertFalse("second of two loses", finish(0));
        leave(60);

        offer(4, 100);
        assertEquals("normal race", 0, get("gameState2"));
        assertEquals("seven rivals", 7, get("difficulty2"));
        assertFalse("sixth place loses", finish(4));
        leave(60);
    }

    @Test
    public void dTheRoutePlannersFreeRideChainsLegsUntilTheFuelRunsOut() throws Exception {
        Phone.set("unlockedFeatures", -1);       // every hub entry and map stop open
        Phone.set("unlockedNodes", -1);
        reenter();
        for (int route = 0; route < 2; route++) {
            hub(3, 77);
            Phone.press(Phone.FIRE);             // stop 0, then stop 1
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.FIRE);
            Phone.press('*');
            startNow();
            assertEquals(5, get("gameState2"));
            assertEquals(0, get("currentLevel2"));
            assertTrue(finish(-1));
            startNow();
            assertEquals("the highway between the stops", 5, get("currentLevel2"));
            assertEquals("laps from the route table", 2, get("lapLimit"));
            if (route == 1) {
                break;
            }
            Phone.hold(true);
            Phone.set("charge", DataReader.toFixed(get("chargeCap")) - 1);
            Phone.hold(false);
            for (int i = 0; i < 100 && !(Boolean) Phone.get("firstRun2"); i++) {
                Thread.sleep(20);
            }
            assertTrue("a full charge bar ends the leg", (Boolean) Phone.get("firstRun2"));
            startNow();
            assertEquals("the second stop", 1, get("currentLevel2"));
            assertTrue(finish(-1));
            leave(60);
        }
        Phone.hold(true);
        Phone.set("idleTicks", get("idleLimit") - 1);
        Phone.hold(false);
        Phone.waitState(60, 15000);              // out of fuel: back to the hub, no tally
    }
}
