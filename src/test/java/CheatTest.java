import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cheat codes typed as digits on the map (the last seven digits count, other keys clear them). */
public class CheatTest {
    static final int FIRE = Phone.FIRE, DOWN = Phone.DOWN, UP = Phone.UP, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT;

    static void type(String digits) throws Exception {
        for (char digit : digits.toCharArray()) {
            Phone.press(digit);
        }
    }

    static int pathSteps() throws Exception {
        return ((byte[]) Phone.get("pathData")).length / 2;
    }

    @Test
    public void codesChangeGoldShopTroopsWalkingAndMoves() throws Exception {
        Phone.toMenu();
        Phone.press(FIRE, Phone.RIGHT_SOFT, FIRE); // new game, default name, story text
        assertEquals(0, Phone.num("screenState"));

        // walk anywhere: from (3,7) to (3,10) the path goes round the pond at (3..4,8..9), or through it
        Phone.press(LEFT, LEFT, DOWN, FIRE, FIRE, DOWN, DOWN, DOWN, FIRE);
        assertEquals(3, GameCanvas.unitData[6]);
        assertEquals(7, GameCanvas.unitData[7]);
        assertTrue(pathSteps() > 3);
        type("0359636"); // its digits also move the cursor two cells left, one down, and preview a path
        Phone.press(RIGHT, RIGHT, UP, FIRE);
        assertEquals(3, pathSteps());
        Phone.press(FIRE);
        assertEquals(10, GameCanvas.unitData[7]);
        type("0066359"); // the cursor ends one cell left and one down
        Phone.press(UP, UP, UP, UP, RIGHT, FIRE);
        assertTrue(pathSteps() > 3);

        // gold: a wrong digit or another key inside the code spoils it
        int gold = Phone.num("gold");
        type("3866139");
        type("386");
        Phone.press(LEFT);
        type("6639");
        assertEquals(gold, Phone.num("gold"));
        type("3866639");
        assertEquals(100000, Phone.num("gold"));

        // every unit in the shops 1..8 becomes 100 strong
        type("7328464");
        int units = 0;
        for (int shop = 1; shop <= 8; shop++) {
            for (int pair = 0; pair < GameCanvas.unitData[13 * shop + 1]; pair++, units++) {
                assertEquals(100, GameCanvas.troopData[GameCanvas.unitData[13 * shop] + 2 * pair + 1]);
            }
        }
        assertTrue(units > 0);

        // the hero's moves per turn
        type("4678377");
        assertEquals(120, GameCanvas.unitData[9]);
    }
}
