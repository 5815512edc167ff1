import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Career mode from the main menu, in the order a player meets it. Races are not driven: at the
 * race start the test sets the race's result fields and leaves through state 43, as a finished
 * race does, so the career code runs the tally.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    static final int FIRE = Phone.FIRE, BACK = Phone.RIGHT_SOFT, DOWN = Phone.DOWN, RIGHT = Phone.RIGHT;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.waitState(52, 20000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(17, 20000);
        Phone.press(FIRE);
        Phone.waitState(18, 5000);
    }

    @Test
    public void a_newCareerEditsTheProfileShowsTheRankAndStartsTheFirstRace() throws Exception {
        career(79);
        press(DOWN, '*');
        Phone.waitFor("the picture grid opens", () -> get("animPhase") != 0 && get("animStart") == 0);
        press('*', BACK);                    // a kept picture, then one cancel leaves
        Phone.waitState(18, 2000);
        career(79);
        press('*', '*');                     // an emptied name puts the old one back
        assertEquals("Text 91", Phone.get("inputText"));
        press('*', '2', '2', '3', '*', DOWN, '*');   // multi-tap: B, then d; then the picture
        Phone.waitFor("the picture grid opens", () -> get("animPhase") != 0 && get("animStart") == 0);
        press(RIGHT, DOWN, '*', DOWN, '*', '5', '*');
        assertTrue("age 5 is refused: the field stays open", (Boolean) Phone.get("editMode"));
        press(BACK, '*', '3', '0', '*', Phone.LEFT_SOFT);   // cancel puts 25 back; then 30
        Phone.waitState(59, 2000);
        assertEquals("Bd", Phone.get("playerName"));
        assertEquals(30, Phone.get("playerAge"));
        assertEquals(4, Phone.get("playerPicture"));
        press(FIRE, FIRE);                   // skips the rank reveal, then leaves
        Phone.waitState(98, 30000);
        assertEquals("free ride", 5, Phone.get("gameState2"));
        assertEquals(1, Phone.get("gameMode2"));
    }

    @Test
    public void b_theFirstWinPaysMovesTheCareerOnAndOpensTheHub() throws Exception {
        finishRace(0);
        tally(60);
        assertTrue("money won", get("money") > 0);
        assertEquals(1, get("reputation"));
        assertEquals(2, get("gameMode2"));
        assertEquals("the hub's first tip", 322, ((int[]) Phone.get("dialogTable"))[0]);
        closeTip();
        assertEquals("offers (and the tip) unlocked, not the calendar", 3, get("unlockedFeatures") & 7);
    }

    @Test
    public void c_anAcceptedOfferIsRacedAndItsWinsMoveTheCareerToCalendarEvents() throws Exception {
        hub(0, 76);
        closeTip();
        Phone.press(FIRE);                   // accepts the offer: one car, so straight to the race
        Phone.waitState(98, 30000);
        assertEquals(0, get("gameMode"));
        Phone.set("cursorFlag", 2);          // the special event's two wins in a row
        finishRace(0);
        tally(60);                           // reputation 2: no new rank
        assertEquals(3, get("gameMode2"));
        assertEquals("the next day with an event", 1, get("currentRow"));
        assertEquals("the reward unlocks the calendar", 4, get("unlockedFeatures") & 4);
        hub(0, 76);
        closeTip();
        Phone.press(RIGHT);                  // past the won offer's result prompt
        assertEquals("the day's event", 1, get("cursor"));
        Phone.press(FIRE);
        Phone.waitState(98, 30000);
        Phone.set("reputation", 19);
        finishRace(0);
        tally(59);                           // reputation 20 is a new rank
        press(FIRE, FIRE);
        Phone.waitState(60, 2000);
    }

    @Test
    public void d_continueOpensTheHubWhoseShopBuysAndSellsWithinTheMoney() throws Exception {
        back(18);
        career(60);
        Phone.set("unlockedFeatures", -1);   // every hub entry unlocked, as the menu cheat does
        Phone.set("unlockedNodes", -1);
        Phone.set("money", 120000);
        hub(2, 75);
        closeTip();
        int[] list = (int[]) Phone.get("cursorPositions");
        int price = ((int[]) Phone.get("entryData"))[list[0] + 8];
        press(FIRE, FIRE);
        assertEquals(120000 - price, get("money"));
        assertEquals(3, get("achievedBits"));
        press(FIRE, FIRE, FIRE);             // the next car costs more than is left
        assertEquals(7, get("layoutOffset"));
        assertEquals(120000 - price, get("money"));
        press(FIRE, RIGHT, FIRE, FIRE);      // the sell list: car 0 is sold for 150000
        assertEquals(270000 - price, get("money"));
        assertEquals(2, get("achievedBits"));
        Phone.press(FIRE);
        back(60);
    }

    @Test
    public void e_calendarRecordsAndCarPickShowTheirPagesAndRefuseWhatIsNotThere() throws Exception {
        hub(1, 74);
        for (int i = 0; i < 8 && get("cursor") > 0; i++) {
            Phone.press(get("cursor") < 5 ? Phone.LEFT : Phone.UP);
        }
        Phone.press(FIRE);                   // the first day has no event: nothing opens
        assertEquals(0, get("charGroup"));
        press(RIGHT, FIRE);
        Phone.waitFor("the day's event panel", () -> get("charGroup") == 2);
        Phone.press(FIRE);
        back(60);
        hub(4, 80);
        closeTip();
        press(DOWN, RIGHT);
        assertEquals(1, get("pageState"));
        assertEquals(2, get("cursor"));
        back(60);
        hub(5, 82);
        closeTip();
        Phone.barsFilled();
        Phone.press(FIRE);
        assertEquals("no offer accepted yet", 150, ((int[]) Phone.get("dialogTable"))[0]);
        closeTip();
        back(60);
    }

    @Test
    public void f_aCalendarEventOnThePodiumShowsTheRewardPicture() throws Exception {
        Phone.set("currentRow", 1);          // back to the day of the event raced in c
        Phone.set("reputation", 100);        // which, as a calendar event, asks for reputation 80
        back(18);
        career(60);
        hub(0, 76);
        int money = get("money");
        closeTip();
        Phone.press(FIRE);
        Phone.waitState(98, 30000);
        assertEquals("the shop's car, the only one left", 1, get("activeEntry"));
        assertEquals("a calendar event", 1, get("gameMode"));
        finishRace(1);
        tally(73);
        assertEquals("second place", 1, get("subStage"));
        Phone.press(FIRE);
        Phone.waitState(60, 2000);
        assertEquals(102, get("reputation"));
        assertTrue(get("money") > money);
        assertTrue("the next event day", get("currentRow") > 1);
    }

    @Test
    public void g_theRoutePlannerNeedsTwoStopsToStartAFreeRide() throws Exception {
        hub(3, 77);
        closeTip();
        press(FIRE, '*');
        assertEquals("one stop is not a route", 77, Phone.state());
        press(RIGHT, FIRE);
        assertEquals(2, get("visitedCount"));
        press('*');
        Phone.waitState(98, 30000);
        assertEquals(5, get("gameState2"));
        assertEquals(2, ((int[]) Phone.get("dataCounters")).length);
    }

    /** Opens the main menu's career item and waits through the career loader. */
    static void career(int state) throws Exception {
        for (int i = 0; i < 7 && (((int[]) Phone.get("menuItemFlags"))[get("cursor")] & 0xfffffff) != 37; i++) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
        Phone.waitState(state, 10000);
    }

    /** Moves the hub cursor to an entry and opens it. */
    private static void hub(int entry, int state) throws Exception {
        for (int i = 0; i < 6 && get("cursor") != entry; i++) {
            Phone.press(get("cursor") < entry ? RIGHT : Phone.LEFT);
        }
        Phone.press(FIRE);
        Phone.waitState(state, 2000);
    }

    /** Ends the race as won in this position, as the race does when it finishes. */
    private static void finishRace(int position) throws Exception {
        Phone.set("showBest", true);
        Phone.set("difficulty2", position);
        Phone.set("firstRun2", true);
        Phone.set("flags2", (byte) 0);
        Phone.set("gameState", 43);
        Phone.waitState(37, 20000);
    }

    /** Skips the tally's stages and leaves it. */
    private static void tally(int state) throws Exception {
        for (int i = 0; i < 6 && Phone.state() == 37; i++) {
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.waitState(state, 2000);
    }

    /** Lets a tip or message grow open (a press before that only opens it fully), then closes it. */
    static void closeTip() throws Exception {
        Phone.waitFor("the message opens", () -> get("charGroup") == 2);
        Phone.press(FIRE);
    }

    private static void back(int state) throws Exception {
        Phone.press(BACK);
        Phone.waitState(state, 2000);
    }

    private static void press(int... keys) throws Exception {
        for (int key : keys) {
            Phone.press(key);
        }
    }

    static int get(String field) throws Exception {
        return ((Integer) Phone.get(field)).intValue();
    }
}
