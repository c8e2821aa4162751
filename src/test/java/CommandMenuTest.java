import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandMenuTest {
    /** The left soft key on the map opens the commands; each opens its screen and comes back. */
    @Test
    public void eachCommandOpensItsScreenAndTheMapComesBack() throws Exception {
        Phone.newGame();
        ((byte[]) Phone.get("progressFlags"))[1] = 1; // quest 2 runs
        int[] screens = {4, 2, 18, 17, 21}; // hero, artifacts, items, army, quest log
        for (int item = 0; item < screens.length; item++) {
            Phone.press(Phone.LEFT_SOFT);
            assertEquals(15, Phone.num("screenState"));
            for (int i = 0; i < item; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            assertEquals(screens[item], Phone.num("screenState"));
            if (item == 4) { // the quest log holds the text of the quest in progress
                short[] offsets = (short[]) Phone.get("textOffsets");
                byte[] log = java.util.Arrays.copyOfRange((byte[]) Phone.get("textBytes"), offsets[201], offsets[202]);
                assertArrayEquals(log, (byte[]) Phone.get("stringData"));
            }
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(0, Phone.num("screenState"));
        }
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT); // the left soft key closes the menu too
        assertEquals(0, Phone.num("screenState"));
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.FIRE); // "world map": the overview
        assertTrue((Boolean) Phone.get("paused"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE); // "end turn"
        assertEquals(1, Phone.num("turnCount"));
        Phone.await("screenState", 7, 3000);
        assertTrue(Phone.shows(278));
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.num("screenState"));
    }
}
