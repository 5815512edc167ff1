import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Saved progress: the MIDlet is closed from its exit screen and started again with fresh classes
 * on the same (file) record store, as a phone does.
 */
public class SaveTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void progressUnlocksMoneyDateAndSettingsSurviveARestartAndTheResetsClearThem() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        startToMainMenu();
        // The cheat keys 1 3 7 9 * start a career (name text 91) and unlock every track and car.
        for (int key : new int[]{'1', '3', '7', '9', '*'}) {
            Phone.press(key);
        }
        Phone.set("money", 123456);
        Phone.set("currentRow", 12);
        Phone.set("currentColumn", 3);
        Phone.set("currentLevel3", 9);
        boolean units = ((Boolean) Phone.get("metricUnits")).booleanValue();
        options(1, 0);                       // toggles the second setting, and saves
        exitAndStartAgain();
        assertEquals(2, Phone.get("gameMode2"));
        assertEquals("Text 91", Phone.get("playerName"));
        assertEquals(127, Phone.get("unlockMask"));
        assertEquals(-1, Phone.get("unlockedCars"));
        assertEquals(-1, Phone.get("unlockedTracks"));
        assertEquals(123456, Phone.get("money"));
        assertEquals(12, Phone.get("currentRow"));
        assertEquals(3, Phone.get("currentColumn"));
        assertEquals(9, Phone.get("currentLevel3"));
        assertEquals(!units, Phone.get("metricUnits"));

        options(3, 1);                       // clear career progress: yes
        options(2, 1);                       // clear records and unlocks: yes
        exitAndStartAgain();
        assertEquals(0, Phone.get("gameMode2"));
        assertEquals(0, Phone.get("money"));
        assertEquals("only track 0 and car 0", 1, Phone.get("unlockedCars"));
        assertEquals(1, Phone.get("unlockedTracks"));
        assertEquals(!units, Phone.get("metricUnits"));
    }

    private static void startToMainMenu() throws Exception {
        Phone.start("--rms", "file");
        Phone.waitState(52, 20000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(17, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitState(18, 5000);
    }

    /** Main menu -> options (63), picks row, answers a yes/no prompt with choice, back to 18. */
    private static void options(int row, int choice) throws Exception {
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(63, 3000);
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        if (row >= 2) {
            for (int i = 0; i < choice; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.waitState(63, 3000);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(18, 3000);
    }

    private static void exitAndStartAgain() throws Exception {
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(53, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(-1, 3000);
        startToMainMenu();
    }
}
