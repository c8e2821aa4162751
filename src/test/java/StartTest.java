/*
 * Starts the MIDlet, expects the loader screen (200) first, then waits for the main menu and
 * checks that the loader passed step 13 and built the frame image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void loaderRunsItsStepsAndTheIntroEndsOnTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(200, Phone.num("screenState"));
        Phone.toMenu();
        assertTrue(Phone.num("loadStep") >= 13);
        assertNotNull(Phone.get("frameImage"));
        assertEquals(1, Phone.num("screenState"));
    }
}
