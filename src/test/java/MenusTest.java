/*
 * Walks the MIDlet from its sound prompt through the title, the main menu, options, help, credits
 * and the exit prompt, one test per screen, each starting where the one before stopped. Checks
 * read GameCanvas statics through Phone, pixels of the canvas's back buffer, DataReader's volume
 * table and record 1 of the FerrariGT record store. open() finds a main-menu item by its id, which
 * item() gets by masking the item's flag word.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus from the start, in the order a player meets them; the last test ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // 52 is the sound prompt that the first test answers.
        Phone.waitState(52, 20000);
    }

    @Test
    public void a_soundPromptYesTurnsMusicOnAndOpensTheTitle() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the prompt has no back", 52, Phone.state());
        // Down, then the left soft key, gives the answer that turns music on; the loader then runs
        // to the title (17).
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(17, 20000);
        assertTrue(flag("soundSetting"));
        assertEquals(100, volume());
    }

    @Test
    public void b_titleFireOpensTheMainMenuList() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitState(18, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the main menu has no back", 18, Phone.state());
        // The waits below are bounded by Phone.waitFor; this colour at (140, 110) shows the list
        // is drawn, so the label pixels compared next come from a full frame.
        Phone.waitFor("the second row of the list is drawn", () -> pixel(140, 110) == 0x910000);
        // Both points of row 200 match when no label is drawn there; the options test checks the
        // same pair differ for its back label.
        assertEquals("no back label", pixel(100, 200), pixel(156, 200));
        Phone.press(Phone.UP);
        // Up from item 0 wraps round to the last item, id 33, the exit item the last test opens.
        assertEquals("up from the first item wraps to exit", 33, item());
    }

    @Test
    public void c_optionsMusicTogglesWhatDataReaderPlaysAndIsSaved() throws Exception {
        open(43, 63);
        Phone.waitFor("the back label", () -> pixel(156, 200) != pixel(100, 200));
        Phone.press(Phone.FIRE);
        assertFalse(flag("soundSetting"));
        assertEquals(0, volume());
        // Byte 1 of the record holds the sound setting, so the toggle is saved at once.
        assertEquals(0, saved()[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(18, 2000);
    }

    @Test
    public void d_helpPagesTurnAndCreditsScroll() throws Exception {
        open(22, 64);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.get("pathCounter"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(18, 2000);
        open(306, 90);
        // lastCommand grows as the credits scroll.
        Phone.waitFor("the credits move on", () -> (Integer) Phone.get("lastCommand") > 308);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(18, 2000);
    }

    @Test
    public void e_exitNoReturnsYesEndsTheMidlet() throws Exception {
        open(33, 53);
        Phone.press(Phone.FIRE);
        Phone.waitState(18, 2000);
        open(33, 53);
        // Fire on the first row answered no; one row down is the answer that ends the MIDlet
        // (state -1).
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(-1, 2000);
        Phone.waitFor("the MIDlet is destroyed", () -> !flag("running"));
    }

    /** Moves the main-menu cursor down to the item with this id and opens it. */
    private static void open(int id, int state) throws Exception {
        // At most seven presses, so an id not in the list ends in a failed waitState rather than
        // an endless loop.
        for (int i = 0; i < 7 && item() != id; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(state, 2000);
    }

    private static int item() throws Exception {
        int[] items = (int[]) Phone.get("menuItemFlags");
        // The mask keeps the low 28 bits, the item id, and drops the top four.
        return items[((Integer) Phone.get("cursor")).intValue()] & 0xfffffff;
    }

    /** A pixel of the last 176x208 frame. */
    private static int pixel(int x, int y) throws Exception {
        // backBuffer2 is private, so it is read by reflection.
        Field f = GameCanvas.class.getDeclaredField("backBuffer2");
        f.setAccessible(true);
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) f.get(GloftFEGT.gameCanvas)).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so results compare with 24-bit colours.
        return rgb[0] & 0xffffff;
    }

    private static boolean flag(String name) throws Exception {
        return ((Boolean) Phone.get(name)).booleanValue();
    }

    private static int volume() throws Exception {
        Field f = DataReader.class.getDeclaredField("volumes");
        f.setAccessible(true);
        return ((int[]) f.get(null))[0];
    }

    private static byte[] saved() throws Exception {
        // false opens the store without creating it; getRecord(1) is its first record.
        RecordStore rs = RecordStore.openRecordStore("FerrariGT", false);
        try {
            return rs.getRecord(1);
        } finally {
            // Closed even when getRecord throws.
            rs.closeRecordStore();
        }
    }
}
