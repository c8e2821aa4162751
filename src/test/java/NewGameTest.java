import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    /** Name entry, the starting lists of slot 76, gold by difficulty, the story, the map. */
    @Test
    public void newGameTakesANameGivesTheStartingArmyAndGoldAndTellsTheStory() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.FIRE); // "new game" is the first item while there is no save
        assertEquals(12, Phone.num("screenState"));
        assertEquals(3000, Phone.num("gold")); // difficulty 1
        for (int area = 0; area < 3; area++) {
            assertArrayEquals(Phone.list(76, area), Phone.list(0, area));
        }
        Phone.press(Phone.RIGHT_SOFT); // done without a name
        assertArrayEquals(new byte[] {83, 83, 83}, (byte[]) Phone.get("inputText"));
        assertTrue(Phone.shows(198));
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.num("screenState"));

        // quit, make the game easy and start again, typing a name this time
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1, Phone.num("screenState"));
        Phone.set("difficulty", (short) 0);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // below resume and continue
        assertEquals(12, Phone.num("screenState"));
        Phone.press(Phone.LEFT, Phone.UP); // the last cell of the grid deletes
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.FIRE); // empties the box; deleting from an empty box does nothing
        }
        assertEquals(0, ((byte[]) Phone.get("inputText")).length);
        Phone.press(Phone.RIGHT, Phone.DOWN, Phone.RIGHT); // to 'B'
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.FIRE); // at most six glyphs
        }
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.UP, Phone.FIRE); // delete one
        Phone.press(Phone.RIGHT_SOFT);
        assertArrayEquals(new byte[] {66, 66, 66, 66, 66}, (byte[]) Phone.get("inputText"));
        assertEquals(6000, Phone.num("gold"));
        for (int area = 0; area < 3; area++) {
            assertArrayEquals(Phone.list(76, area), Phone.list(0, area)); // not added to the last game's
        }
        assertTrue(Phone.shows(198));
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.num("screenState"));
        assertEquals(12, Phone.num("currentArea"));
    }
}
