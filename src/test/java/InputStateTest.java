import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The main menu's InputState item (text 45): the page opens (4, 6), takes keys and returns to the menu. */
public class InputStateTest {
    @Test
    public void theThirdMenuItemOpensTheInputStatePageAndSelectReturnsToTheMenu() throws Exception {
        QuickRaceTest.toMainMenu();
        assertEquals(45, ((int[]) Phone.get("menuItemFlags"))[2]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 2000);
        assertEquals("the item's marker is cleared", false, Phone.get("confirmPressed"));
        Phone.press(Phone.DOWN);
        assertEquals(6, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.waitState(18, 20000);
        assertNull(Phone.get("saveData"));
    }
}
