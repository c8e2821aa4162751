import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu ends the MIDlet (this ends the game of the JVM). */
public class ExitTest {
    @Test
    public void exitEndsTheMidletAlsoFromTheFirstMenuWithASave() throws Exception {
        Phone.newGame();
        // save from the system menu
        Phone.press(Phone.RIGHT_SOFT, Phone.FIRE, Phone.FIRE);
        assertEquals(0, Phone.num("screenState"));
        // next start: continue, new game, settings, help, about, exit; up wraps to exit
        Map<String, String> next = Phone.restart(new int[] {Phone.UP, Phone.FIRE}, "menuSelection", "AppState.exitRequested");
        assertEquals("5", next.get("menuSelection"));
        assertEquals("true", next.get("AppState.exitRequested"));

        // quit to the main menu, whose last item is exit
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP);
        assertEquals(6, Phone.num("menuSelection"));
        Phone.press(Phone.FIRE);
        assertTrue(AppState.exitRequested);
        assertNotSame(AppState.instance, MIDletBridge.getCurrentMIDlet());
    }
}
