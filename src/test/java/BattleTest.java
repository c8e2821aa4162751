import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Battles (state 6, battle menu 13) fought with keys after a new game. The hero starts with 10
 * soldiers and 5 archers (figure sizes 10 and 8), the eagle bow (ranged shots x2) and battle items;
 * slot 40 (8 soldiers, 4 archers, loot: the loot sack) camps at (9,9) of area 12, the last army
 * (slot 63: 15 soldiers, 8 archers, 5 knights) at (8,6) of area 13 behind the gate at (10,4).
 * At hero level 1 the enemy side acts first.
 */
public class BattleTest {
    static final int L = Phone.LEFT, R = Phone.RIGHT, U = Phone.UP, D = Phone.DOWN, FIRE = Phone.FIRE;

    @Test
    public void winningAgainstAnArmyReportsLossesAndGivesLootExperienceGoldAndALevel() throws Exception {
        Phone.newGame();
        int gold = Phone.num("gold");
        // the experience of everything else a player can win before the last army: both quests
        // (40 each) and the other armies of areas 12 and 13 (5 per group)
        short[] slots = (short[]) Phone.get("unitData");
        int score = 2 * 40;
        for (int slot = 1; slot < slots.length / 13; slot++) {
            if (slots[slot * 13 + 11] == 3 && (slots[slot * 13 + 12] == 12 || slots[slot * 13 + 12] == 13) && slot != 40 && slot != 63) {
                score += 5 * slots[slot * 13 + 1];
            }
        }
        Phone.set("score", score);
        Phone.press(R, R, R, R, D, D, D, FIRE, FIRE); // walk into the army at (9,9)
        turnOf(0);
        assertEquals(40, Phone.num("targetSlot"));
        // strength = count x figure size; the enemy soldiers walked 3 cells, their archers shot ours
        // (4 figures x (3 ranged - 1 defence))
        assertArrayEquals(new short[] {0, 100, 1, 32, 0, 80, 1, 32}, (short[]) Phone.get("battleUnits"));
        assertArrayEquals(new byte[] {0, 1, 0, 2, 7, 1, 10, 2}, (byte[]) Phone.get("battlePositions"));

        Phone.press(R, R, R, FIRE); // our soldiers move 3 cells
        turnOf(1);
        assertArrayEquals(new byte[] {3, 1}, java.util.Arrays.copyOf((byte[]) Phone.get("battlePositions"), 2));
        Phone.press(R, R, R, R, R, R, R, R, R, R, FIRE); // our archers shoot: 4 figures x (3 x 2 - 1)
        turnOf(0);
        assertArrayEquals(new short[] {0, 100, 1, 30, 0, 80, 1, 12}, (short[]) Phone.get("battleUnits"));
        Phone.press(R, FIRE); // melee on the soldiers next to ours: 10 x (4 - 2), answered by 6 x (4 - 2)
        turnOf(1);
        assertArrayEquals(new short[] {0, 88, 1, 30, 0, 60, 1, 12}, (short[]) Phone.get("battleUnits"));

        Phone.press('0'); // unit info on our archers: 30 strength = 4 figures
        assertEquals(16, Phone.num("screenState"));
        assertEquals(11, Phone.num("detailNameId"));
        assertEquals(4, Phone.num("detailAmount"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, Phone.num("screenState"));

        useItem(19); // a healing herb on our archers: up to the next whole figure
        turnOf(1);
        assertEquals(32, ((short[]) Phone.get("battleUnits"))[3]);
        useItem(18, D); // a stone wall on the empty cell below
        turnOf(1);
        assertArrayEquals(new byte[] {0, 3}, (byte[]) Phone.get("blockedCell"));
        assertEquals(0, ((byte[][]) Phone.get("distanceGrid"))[0][3]); // no way through it
        int bolts = count(12);
        useItem(12, R, R, R, R, U, U); // a fire bolt (80) on the soldiers at (4,1)
        turnOf(1);
        assertEquals(0, ((short[]) Phone.get("battleUnits"))[5]);
        assertEquals(bolts - 1, count(12));
        Phone.press(R, R, R, R, R, R, D, FIRE); // the archers shoot the last enemy group
        int shown = leaveBattle();
        assertTrue(shown == 7 || shown == 11);
        assertEquals("Victory!\nYour losses:\nSoldier 1\nArcher 1\nEnemy losses:\nSoldier 8\nArcher 4",
                decode((byte[]) Phone.get("stringData")));
        assertArrayEquals(new byte[] {0, 9, 1, 4}, Phone.list(0, 0)); // the survivors, in whole figures
        byte[] artifacts = Phone.list(0, 1);
        assertEquals(17, artifacts[artifacts.length - 2]); // the loot sack
        assertEquals(gold + 100 * 2 + 6 * 2, Phone.num("gold")); // 100 per enemy group, 6 more with the sack
        assertEquals(score + 5 * 2, Phone.num("score")); // experience: 5 per enemy group ...
        assertTrue(score + 5 * 2 > 250); // ... passes 250: level 2, the next rank, the next threshold
        assertEquals(2, Phone.num("level"));
        assertEquals(500, Phone.num("levelUpScore"));
        Phone.set("level", (byte) 1); // a new game keeps the level: the other battles expect level 1
        assertEquals(-1, ((short[]) Phone.get("unitData"))[40 * 13 + 12]); // the army is gone
        Phone.press(FIRE);
        assertEquals(0, Phone.num("screenState"));
    }

    @Test
    public void losingEveryGroupEndsTheGameOnTheMainMenu() throws Exception {
        toLastArmy();
        assertArrayEquals(new short[] {0, 150, 1, 64, 2, 100},
                java.util.Arrays.copyOfRange((short[]) Phone.get("battleUnits"), 4, 10));
        for (int turn = 0; turn < 20 && Phone.num("screenState") == 6; turn++) {
            Phone.press(Phone.LEFT_SOFT, D, D, D, FIRE); // battle menu: next unit
            awaitHeroOrEnd();
        }
        assertTrue(Phone.shows(279));
        Phone.press(FIRE);
        assertEquals(1, Phone.num("screenState"));
    }

    @Test
    public void beatingTheLastArmyShowsTheEnding() throws Exception {
        toLastArmy();
        useItem(12, R, R, R, R, R, R, R); // soldiers at (7,1): 150 - 80
        turnOf(0);
        useItem(13); // ice bolt: - 90
        turnOf(0);
        useItem(12, R, R, R, D); // archers at (10,2): 64 - 80
        turnOf(0);
        useItem(14, L, L, L); // lightning on the knights at (7,2): 100 - 100
        leaveBattle();
        assertTrue(Phone.shows(281));
        Phone.press(FIRE);
        assertEquals(1, Phone.num("screenState"));
    }

    /** New game, through the gate into area 13 and into the last army; waits for our first turn. */
    static void toLastArmy() throws Exception {
        Phone.newGame();
        Phone.press(R, R, R, R, R, U, U, FIRE, FIRE); // the gate at (10,4) leads to (1,6) of area 13
        Phone.await("screenState", 0, 10000);
        Phone.settle();
        assertEquals(13, Phone.num("currentArea"));
        Phone.press(R, R, R, R, R, R, R, FIRE, FIRE);
        turnOf(0);
        assertEquals(63, Phone.num("targetSlot"));
    }

    /** Battle menu -> items -> the item's entry -> options -> use, then aims and fires. */
    static void useItem(int id, int... aim) throws Exception {
        byte[] items = Phone.list(0, 2);
        int entry = 0;
        while (items[entry * 2] != id) {
            entry++;
        }
        Phone.press(Phone.LEFT_SOFT, D, FIRE);
        for (int i = 0; i < entry; i++) {
            Phone.press(R);
        }
        Phone.press(Phone.LEFT_SOFT, D, FIRE);
        assertEquals(6, Phone.num("screenState"));
        Phone.press(aim);
        Phone.press(FIRE);
    }

    /** Waits until our unit acts next and the field is still (keys are ignored before). */
    static void turnOf(int unit) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!(Phone.num("screenState") == 6 && Phone.num("currentIndex") == unit && idle())) {
            assertTrue("unit " + unit + " never got its turn", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void awaitHeroOrEnd() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Phone.num("screenState") == 6 && !(Phone.num("currentIndex") < GameCanvas.getTroopCount(GameCanvas.activeSlot) && idle())) {
            assertTrue("the enemy never ended its moves", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Phone.settle();
    }

    static boolean idle() throws Exception {
        return Phone.num("pendingState") == 300 && !(Boolean) Phone.get("moving") && !(Boolean) Phone.get("attacking")
                && !(Boolean) Phone.get("blocked") && Phone.num("targetUnit") == 100 && Phone.num("activeEffect") == -1
                && (((byte[]) Phone.get("unitStates"))[Phone.num("currentIndex")] & 7) == 0;
    }

    /** Waits for the screen after the battle and answers it. */
    static int leaveBattle() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Phone.num("screenState") == 6 || Phone.num("pendingState") != 300) {
            assertTrue("the battle did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Phone.settle();
        return Phone.num("screenState");
    }

    static int count(int item) throws Exception {
        byte[] items = Phone.list(0, 2);
        for (int i = 0; i < items.length; i += 2) {
            if (items[i] == item) {
                return items[i + 1];
            }
        }
        return 0;
    }

    /** Text bytes as the font draws them: 0..9 digits, -1 space, -2 line break. */
    static String decode(byte[] text) {
        StringBuilder s = new StringBuilder();
        for (byte b : text) {
            s.append(b == -1 ? ' ' : b == -2 ? '\n' : b < 10 ? (char) ('0' + b) : (char) b);
        }
        return s.toString();
    }
}
