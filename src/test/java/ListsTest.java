/*
 * Drives the hero's item, artifact and army lists by key presses after a new game. The tests check
 * screen states, the item list's paging, its options menu, and which drops are refused. `command`
 * steps from the map into a list screen, and `Phone.list` reads the list contents back as (id,
 * count) pairs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The lists of the hero's items (18), artifacts (2) and army (17). */
public class ListsTest {
    /**
     * The left soft key opens the map's command menu, and each DOWN moves one entry: 1 is
     * artifacts, 2 items, 3 army.
     */
    static void command(int item) throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void itemListPagesAndItsOptionsShowUseAndDrop() throws Exception {
        Phone.newGame();
        command(2); // six battle items, five to a page
        assertEquals(18, Phone.num("screenState"));
        // With six entries and five rows, `topScrollPos` goes from 0 to 1, so the sixth entry
        // becomes the last visible row.
        Phone.press(Phone.DOWN); // past the last row: the next page
        assertEquals(1, Phone.num("topScrollPos"));
        Phone.press(Phone.FIRE); // the sixth entry, item 20
        assertEquals(16, Phone.num("screenState"));
        assertEquals(40, Phone.num("detailNameId"));
        assertEquals(70, Phone.num("helpTextId"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(18, Phone.num("screenState"));
        Phone.press(Phone.UP, Phone.RIGHT); // first page, second entry: item 19
        assertEquals(0, Phone.num("topScrollPos"));
        Phone.press(Phone.LEFT_SOFT); // options: info / view / drop
        assertEquals(19, Phone.num("screenState"));
        Phone.press(Phone.FIRE);
        assertEquals(16, Phone.num("screenState"));
        assertEquals(39, Phone.num("detailNameId"));
        Phone.press(Phone.RIGHT_SOFT); // back on the list, the cursor on its first entry, item 12
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE); // "view" away from battle
        assertEquals(16, Phone.num("screenState"));
        assertEquals(32, Phone.num("detailNameId"));
        Phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE); // drop
        assertEquals(18, Phone.num("screenState"));
        // Dropping the first entry removes its whole (id, count) pair, item 12 and its count, and
        // the five remaining pairs keep their order.
        assertArrayEquals(new byte[] {19, 2, 18, 1, 13, 2, 14, 1, 20, 1}, Phone.list(0, 2));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.num("screenState"));
    }

    @Test
    public void artifactsAndTheLastTroopsCannotBeDropped() throws Exception {
        Phone.newGame();
        byte[] artifacts = Phone.list(0, 1);
        command(1);
        // The third option is drop; for an artifact it only shows text 199.
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.shows(199));
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.num("screenState"));
        assertArrayEquals(artifacts, Phone.list(0, 1));
        Phone.press(Phone.RIGHT_SOFT);

        command(3); // soldiers and archers
        // The army starts as soldiers then archers, so dropping the first group leaves just the 5
        // archers.
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(17, Phone.num("screenState"));
        assertArrayEquals(new byte[] {1, 5}, Phone.list(0, 0));
        // Dropping the only group left is refused with text 287, and the army stays {1, 5}.
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.shows(287));
        Phone.press(Phone.FIRE);
        assertEquals(17, Phone.num("screenState"));
        assertArrayEquals(new byte[] {1, 5}, Phone.list(0, 0));
    }
}
