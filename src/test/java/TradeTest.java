import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The unit shop (slot 1 at (2,2) of area 12, stock soldiers 0 x30, archers 1 x20, knights 2 x8).
 * Trade grid: columns 0..2 the hero's groups, 3..5 the shop's. The hero starts with soldiers x10, archers x5.
 */
public class TradeTest {
    static final int L = Phone.LEFT, R = Phone.RIGHT, FIRE = Phone.FIRE, SOFT = Phone.LEFT_SOFT;

    static int price(int type) throws Exception {
        return ((byte[]) Phone.get("unitTypes"))[type * 9 + 7];
    }

    /** Moves the trade cursor to column c of the top row. */
    static void column(int c) throws Exception {
        while (Phone.num("gridCursorCol") != c) {
            Phone.press(Phone.num("gridCursorCol") < c ? R : L);
        }
    }

    static void toShop() throws Exception {
        Phone.newGame();
        EncounterTest.walkTo(2, 2);
        assertEquals(3, Phone.num("screenState"));
        assertArrayEquals(new byte[] {0, 10, 1, 5}, Phone.list(0, 0));
    }

    @Test
    public void buyingAndSellingMoveGoldAndBothListsWrittenBackOnLeaving() throws Exception {
        toShop();
        int gold = Phone.num("gold");
        byte[] artifacts = Phone.list(2, 1);
        column(5);
        Phone.press(SOFT); // the knights: buy
        assertEquals(5, Phone.num("screenState"));
        Phone.press(FIRE, FIRE, SOFT); // amount 2
        assertEquals(3, Phone.num("screenState"));
        assertEquals(gold - 2 * price(2), Phone.num("gold"));
        column(1);
        Phone.press(SOFT, FIRE, SOFT); // one archer: sell for 4/5 of its price
        assertEquals(gold - 2 * price(2) + price(1) * 4 / 5, Phone.num("gold"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.num("screenState"));
        assertArrayEquals(new byte[] {0, 10, 1, 4, 2, 2}, Phone.list(0, 0));
        assertArrayEquals(new byte[] {0, 30, 1, 21, 2, 6}, Phone.list(1, 0));
        assertArrayEquals(artifacts, Phone.list(2, 1)); // later slots' lists stay in place
    }

    /** The question for a type owned (22), no sixth group (277), the last troops kept (287). */
    @Test
    public void groupsAreMergedOrAddedUpToFiveAndTheLastTroopsStay() throws Exception {
        toShop();
        column(1);
        Phone.press(SOFT, FIRE, FIRE, FIRE, FIRE, FIRE, SOFT); // sell all 5 archers
        column(0);
        Phone.press(SOFT, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE); // 9 of the 10 soldiers ...
        assertEquals(5, Phone.num("screenState"));
        Phone.press(FIRE); // ... the tenth is refused
        assertTrue(Phone.shows(287));
        Phone.press(FIRE, Phone.RIGHT_SOFT);
        assertArrayEquals(new byte[] {0, 10}, (byte[]) Phone.get("firstTeam"));

        column(3);
        Phone.press(SOFT); // a soldier again: new group or add?
        assertEquals(22, Phone.num("screenState"));
        Phone.press(R, FIRE, FIRE, SOFT); // add
        assertArrayEquals(new byte[] {0, 11}, (byte[]) Phone.get("firstTeam"));
        for (int i = 0; i < 4; i++) {
            Phone.press(SOFT, FIRE, FIRE, SOFT); // new
        }
        assertArrayEquals(new byte[] {0, 11, 0, 1, 0, 1, 0, 1, 0, 1}, (byte[]) Phone.get("firstTeam"));
        Phone.press(SOFT); // five groups: a soldier merges without asking
        assertEquals(5, Phone.num("screenState"));
        Phone.press(Phone.RIGHT_SOFT);
        column(5);
        Phone.press(SOFT); // knights would be a sixth group
        assertTrue(Phone.shows(277));
        Phone.press(FIRE);
        assertEquals(3, Phone.num("screenState"));
        assertEquals(10, ((byte[]) Phone.get("firstTeam")).length);
    }
}
