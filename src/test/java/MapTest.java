import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.Test;

/** The world map. Area 12 (hero at (5,6)) and area 13 to its east, joined by the road in row 6. */
public class MapTest {
    /** Moves the map cursor onto map cell (x, y), scrolling the view as needed. */
    static void aim(int x, int y) throws Exception {
        for (int i = 0; i < 40 && (col() != x || row() != y); i++) {
            Phone.press(col() < x ? Phone.RIGHT : col() > x ? Phone.LEFT : row() < y ? Phone.DOWN : Phone.UP);
        }
        assertEquals(x, col());
        assertEquals(y, row());
    }

    static int col() throws Exception {
        return Phone.num("cursorCol") + Phone.num("offsetX") / 16;
    }

    static int row() throws Exception {
        return Phone.num("cursorRow") + Phone.num("offsetY") / 16;
    }

    static short[] slots() throws Exception {
        return (short[]) Phone.get("unitData");
    }

    @Test
    public void walksPathsWithinItsMovesAndCrossesIntoTheNextArea() throws Exception {
        Phone.newGame();
        byte[] visited = (byte[]) Phone.get("visitedMaps");
        assertEquals(0, visited[13]);
        aim(11, 6);
        assertEquals(10, Phone.num("cursorCol")); // the cursor stops short of the right side ...
        assertEquals(16, Phone.num("offsetX")); // ... and the view scrolls onto the edge cell (11,6)
        Phone.press(Phone.FIRE);
        assertArrayEquals(new byte[] {6, 6, 7, 6, 8, 6, 9, 6, 10, 6, 11, 6}, (byte[]) Phone.get("pathData"));
        assertEquals(5, slots()[6]); // only shown

        Set<Integer> states = ConcurrentHashMap.newKeySet();
        Thread watch = new Thread(() -> {
            try {
                while (!Thread.interrupted()) {
                    states.add(Phone.num("screenState"));
                }
            } catch (Exception stopped) {
            }
        });
        watch.start();
        Phone.press(Phone.FIRE); // fire on the path's end walks it, off the edge
        watch.interrupt();
        assertTrue(states.contains(100)); // the "please wait" box
        assertEquals(13, Phone.num("currentArea"));
        assertEquals(1, visited[13]);
        assertEquals(1, slots()[6]); // one cell inside the west edge of area 13
        assertEquals(6, slots()[7]);
        assertEquals(6, slots()[8]); // steps walked this turn, of 30

        aim(10, 11);
        Phone.press(Phone.FIRE, Phone.FIRE); // 14 steps
        assertEquals(20, slots()[8]);
        aim(1, 1);
        Phone.press(Phone.FIRE);
        assertEquals(19 * 2, ((byte[]) Phone.get("pathData")).length); // 19 steps shown, 10 left
        byte[] path = (byte[]) Phone.get("pathData");
        Phone.press(Phone.FIRE);
        assertEquals(30, slots()[8]);
        assertEquals(path[18], slots()[6]); // stopped after ten steps
        assertEquals(path[19], slots()[7]);
        aim(1, 1);
        Phone.press(Phone.FIRE, Phone.FIRE); // no moves left: no walk
        assertNull(Phone.get("pathData"));
        assertEquals(path[18], slots()[6]);

        // command menu "world map": the overview of the visited areas until a key is pressed
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue((Boolean) Phone.get("paused"));
        assertEquals(0, Phone.num("screenState"));
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("paused"));
        assertEquals(1, visited[12]);
    }

    @Test
    public void blockedTargetsHousesArmySizesAndTheStarKey() throws Exception {
        Phone.newGame();
        aim(5, 0); // rock
        Phone.press(Phone.FIRE);
        assertTrue(Phone.shows(291));
        Phone.press(Phone.FIRE);
        aim(10, 1); // grass closed in by trees and rock
        Phone.press(Phone.FIRE);
        assertTrue(Phone.shows(292));
        Phone.press(Phone.FIRE);
        aim(4, 5); // a house: the walk stops next to it
        Phone.press(Phone.FIRE, Phone.FIRE);
        boolean house = false;
        for (int text = 192; text <= 197; text++) {
            house |= Phone.shows(text);
        }
        assertTrue(house);
        assertEquals(1, Math.abs(slots()[6] - 4) + Math.abs(slots()[7] - 5));
        Phone.press(Phone.FIRE);

        aim(9, 9); // the enemy army, 12 men
        Phone.press(35);
        assertTrue(Phone.shows(294));
        Phone.press(Phone.FIRE);

        ((byte[]) Phone.get("progressFlags"))[1] = 1; // quest 2 ("search near the old stones") runs
        int gold = Phone.num("gold");
        Phone.press(42); // '*' away from the stones ends the turn, nothing found
        assertEquals(1, ((byte[]) Phone.get("progressFlags"))[1]);
        Phone.await("screenState", 7, 3000);
        assertTrue(Phone.shows(278));
        assertEquals(1, Phone.num("turnCount"));
        Phone.press(Phone.FIRE);
        aim(3, 5); // the stones at (2,4) lie up-left of the hero
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(3, slots()[6]);
        assertEquals(5, slots()[7]);
        gold = Phone.num("gold");
        Phone.press(42);
        assertTrue(Phone.shows(175));
        assertEquals(2, ((byte[]) Phone.get("progressFlags"))[1]);
        assertEquals(gold + 500, Phone.num("gold"));
    }

    @Test
    public void endOfTurnPaysRestocksTheShopsAndMovesTheComputerArmies() throws Exception {
        Phone.newGame();
        aim(9, 6); // three cells north of the enemy army at (9,9), which walks 4 cells a turn
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(4, slots()[8]);
        Phone.set("turnCount", 13);
        int gold = Phone.num("gold");
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE); // "end turn", the last item
        assertEquals(14, Phone.num("turnCount"));
        assertEquals(gold + 10, Phone.num("gold")); // the trade charter pays 10
        assertEquals(0, slots()[8]);
        // every 14th turn slots 9.. restock the shops 1..; the charter is used up
        assertArrayEquals(new byte[] {0, 40, 1, 25, 2, 8}, Phone.list(1, 0));
        assertArrayEquals(new byte[] {12, 8, 13, 5, 14, 5, 18, 3, 19, 8, 20, 3, 2, 1, 21, 2, 22, 2}, Phone.list(2, 2));
        assertArrayEquals(new byte[] {5, 1}, Phone.list(0, 1));
        Phone.await("screenState", 6, 5000); // the enemy walked up to the hero and attacks
        assertEquals(9, slots()[40 * 13 + 6]);
        assertEquals(7, slots()[40 * 13 + 7]);
    }
}
