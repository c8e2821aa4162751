import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/**
 * A walk that ends at a slot runs the slot's script. In area 12 the stranger stands at (5,10),
 * the old man at (2,10), the messenger at (1,1) and the old stones at (2,4).
 */
public class EncounterTest {
    /** Moves the map cursor onto cell (x, y), shows the path and walks it; the walk stops next to a figure there. */
    static void walkTo(int x, int y) throws Exception {
        for (int i = 0; i < 40 && (col() != x || row() != y); i++) {
            Phone.press(col() < x ? Phone.RIGHT : col() > x ? Phone.LEFT : row() < y ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.settle();
    }

    static int col() throws Exception {
        return Phone.num("cursorCol") + Phone.num("offsetX") / 16;
    }

    static int row() throws Exception {
        return Phone.num("cursorRow") + Phone.num("offsetY") / 16;
    }

    @Test
    public void theOldMansTaskLeadsToTheMessengersAndBothAreRewarded() throws Exception {
        Phone.newGame();
        int gold = Phone.num("gold");
        byte[] army = Phone.list(0, 0);
        byte[] flags = (byte[]) Phone.get("progressFlags");

        walkTo(5, 10); // the stranger: four answers
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // "send him to the valley": script 44
        assertEquals(100, GameCanvas.findUnitAt((short) 5, (short) 10)); // gone from area 12 at once ...
        assertEquals(13, ((short[]) Phone.get("unitData"))[33 * 13 + 12]); // ... to area 13

        walkTo(2, 10); // script 37: a choice whose answers queue scripts 35 and 0
        assertEquals(14, Phone.num("screenState"));
        Phone.press(Phone.DOWN, Phone.FIRE); // "not now"
        assertEquals(0, Phone.num("screenState"));
        assertEquals(0, flags[0]);

        walkTo(2, 10);
        Phone.press(Phone.FIRE); // "yes": script 35 starts quest 1 and gives him script 11
        assertEquals(0, Phone.num("screenState"));
        assertEquals(1, flags[0]);
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // commands -> quests
        assertEquals(21, Phone.num("screenState"));
        byte[] text = (byte[]) Phone.get("textBytes");
        short[] offsets = (short[]) Phone.get("textOffsets");
        assertArrayEquals(Arrays.copyOfRange(text, offsets[200], offsets[201]), (byte[]) Phone.get("stringData"));
        Phone.press(Phone.RIGHT_SOFT);

        walkTo(2, 10); // script 11 finishes quest 1: 250 gold, his guards (3 knights) join, he leaves
        assertTrue(Phone.shows(172));
        assertEquals(gold + 250, Phone.num("gold"));
        assertEquals(2, flags[0]);
        byte[] joined = Arrays.copyOf(army, army.length + 2);
        joined[army.length] = 2;
        joined[army.length + 1] = 3;
        assertArrayEquals(joined, Phone.list(0, 0));
        assertEquals(-1, ((short[]) Phone.get("unitData"))[17 * 13 + 12]);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.num("screenState"));

        walkTo(1, 1); // the messenger's script is now 17: quest 2 starts
        assertTrue(Phone.shows(168));
        assertEquals(1, flags[1]);
        Phone.press(Phone.FIRE, Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertArrayEquals(Arrays.copyOfRange(text, offsets[201], offsets[202]), (byte[]) Phone.get("stringData"));
        Phone.press(Phone.RIGHT_SOFT);
        walkTo(3, 4); // beside the stones, '*' finishes quest 2: 500 gold, slot 30's knights and meteors
        gold = Phone.num("gold");
        Phone.press(42);
        assertTrue(Phone.shows(175));
        assertEquals(2, flags[1]);
        assertEquals(gold + 500, Phone.num("gold"));
        joined[joined.length - 1] += 4;
        assertArrayEquals(joined, Phone.list(0, 0));
        byte[] items = Phone.list(0, 2);
        assertArrayEquals(new byte[] {21, 2}, Arrays.copyOfRange(items, items.length - 2, items.length));
    }

    /** A reward into a full army (five groups) adds no new type, but the types it holds still merge. */
    @Test
    public void aFullArmyStillMergesTheTypesItHolds() throws Exception {
        Phone.toMenu();
        Object slots = Phone.get("unitData"), troops = Phone.get("troopData");
        // slot 0: five groups of one soldier; slot 1: 4 knights, then 6 soldiers
        short[] table = new short[26];
        table[1] = 5;
        table[2] = table[4] = table[13] = 10;
        table[14] = 2;
        table[15] = table[17] = 14;
        Phone.set("unitData", table);
        Phone.set("troopData", new byte[] {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 2, 4, 0, 6});
        try {
            GameCanvas.addSlotItems((short) 0, (short) 1, 0);
            assertArrayEquals(new byte[] {0, 7, 0, 1, 0, 1, 0, 1, 0, 1, 2, 4, 0, 6}, (byte[]) Phone.get("troopData"));
            assertEquals(5, table[1]);
        } finally {
            Phone.set("unitData", slots);
            Phone.set("troopData", troops);
        }
    }
}
