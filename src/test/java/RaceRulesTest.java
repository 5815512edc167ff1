/*
 * One race, started once in race(), is shared by the tests, which run in name order because each
 * leaves it as the next needs. Test a takes the car through laps 1 and 2, test b makes it fifth,
 * and test c finishes the race in that place and reads the tally. Test d reads only the static
 * sine table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules a quick race rests on, in one race started from the main menu: laps count at the
 * line, the rank is the cars ahead, the race ends after its laps, and the tally sums the bonuses.
 * Cars are moved by setting their place while the frame loop is held.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest {
    static Car car;
    static Car ghost;

    @BeforeClass
    public static void race() throws Exception {
        QuickRaceTest.toMainMenu();
        QuickRaceTest.toRace();
        Phone.waitState(95, 15000);
        car = QuickRaceTest.player();
        ghost = (Car) Phone.get("ghostCar");
    }

    static int integer(String field) throws Exception {
        return ((Integer) Phone.get(field)).intValue();
    }

    /**
     * Puts the car near the end of the last segment in the given lap while the loop is held, so no
     * frame sees a half-moved car; the game's own code then counts the lap, as test a checks with
     * lap 1 becoming 2.
     */
    static void toLine(int lap) throws Exception {
        Phone.hold(true);
        car.lap = lap;
        car.segment = integer("lastCommand2") - 1;
        car.position = 1000;
        Phone.hold(false);
    }

    @Test
    public void aLapsCountAtTheLineAndTheBestLapIsKept() throws Exception {
        Phone.frames(15);
        toLine(1);
        assertEquals(2, car.lap);
        int[] laps = (int[]) Phone.get("lapSplits");
        assertTrue("lap 1 timed", laps[0] > 0);
        assertEquals("lap 1 is the first best", laps[0], integer("bestLapTime"));
        toLine(2);
        assertEquals(3, car.lap);
        assertTrue(laps[1] > 0 && laps[1] < laps[0]);
        assertEquals("the shorter lap 2 is the best", laps[1], integer("bestLapTime"));
        assertFalse("the race goes on in its last lap", (Boolean) Phone.get("firstRun2"));
    }

    @Test
    public void bRankIsTheCarsAheadAndPassingTheNextCarGainsAPlace() throws Exception {
        // lapIndex 4 gives four cars ahead of the ghost, which start places 2048 ahead of the
        // player, so the rank is 4 + 1 = 5.
        Phone.hold(true);
        ghost.lapIndex = 4;
        ghost.start(car, 2048);
        Phone.hold(false);
        assertEquals("four cars ahead of the one just in front", 5, integer("difficulty2"));
        int passed = Car.bonusCount;
        Phone.hold(true);
        // Moving the ghost 4096 behind counts as a pass: the bonus count rises by one, the rank
        // drops to 4 and the ghost comes back as the next car ahead.
        ghost.start(car, -4096);
        Phone.hold(false);
        assertEquals(passed + 1, Car.bonusCount);
        assertTrue("the next car comes in sight ahead", ghost.distanceTo(car) > 0);
        assertEquals(4, integer("difficulty2"));
    }

    @Test
    public void cALostRaceEndsAfterItsLapsAndTheTallySumsItsBonuses() throws Exception {
        toLine(integer("lapLimit"));
        assertTrue("over", (Boolean) Phone.get("firstRun2"));
        assertFalse("fifth place loses", (Boolean) Phone.get("showBest"));
        Phone.set("bannerTimer", 40960L);
        Phone.waitState(37, 20000);
        Phone.press(Phone.FIRE);
        int position = integer("baseOffset");
        int time = integer("bonusB");
        int coins = integer("bonusC");
        assertEquals("no bonus past third place", 0, position);
        assertEquals("under 54 s a lap: the first time bonus", 10000, time);
        assertEquals(integer("coinCount"), coins);
        // At fifth place the position bonus is 0, so the sum is the 10000 time bonus plus the
        // coins.
        assertEquals(position + time + coins, integer("offsetA"));
        Phone.press(Phone.FIRE);
        Phone.waitState(72, 3000);
        assertEquals("nothing unlocked", 1, integer("unlockedTracks"));
    }

    @Test
    public void dTheSineTableHoldsCosinesAsTheRendererReadsIt() {
        // Index 0 holds 4096, so 4096 is 1.0 and 1024 a half turn; sin(512) equals cos(0).
        assertEquals(4096, DataReader.sineTable[0]);
        assertEquals(0, DataReader.sineTable[512]);
        assertEquals(-4096, DataReader.sineTable[1024]);
        assertEquals(4096, DataReader.sin(512));
        assertEquals(0, DataReader.sin(0));
        assertEquals(-4096, DataReader.sin(-512));
        assertEquals(-4096, DataReader.cos(1024));
    }
}
