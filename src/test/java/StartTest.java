import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator and runs from boot through the loaders to the title. */
public class StartTest {
    @Test
    public void bootsThroughSplashAndLoaderToTheSoundPromptAndTitle() throws Exception {
        Phone.start();
        Phone.waitState(52, 20000);
        assertTrue("the run loop is going", ((Boolean) Phone.get("running")).booleanValue());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(17, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitState(18, 5000);
        assertEquals(18, Phone.state());
    }
}
