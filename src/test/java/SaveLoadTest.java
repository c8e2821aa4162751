import static org.junit.Assert.assertEquals;

import java.util.Map;
import org.junit.Test;

/** The system menu (20) saves into GAME, loads it back and quits; continue loads the save. */
public class SaveLoadTest {
    static final int FIRE = Phone.FIRE, DOWN = Phone.DOWN, UP = Phone.UP, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT;
    static final int SYSTEM = Phone.RIGHT_SOFT;

    /** Checks that the message screen shows text id. */
    static void shows(int id) throws Exception {
        assertEquals(7, Phone.num("screenState"));
        assertEquals(((short[]) Phone.get("textOffsets"))[id], ((short[]) Phone.get("textLines"))[0]);
    }

    @Test
    public void savedGameComesBackThroughLoadAndThroughContinueAfterARestart() throws Exception {
        Phone.toMenu();
        Phone.press(FIRE, Phone.RIGHT_SOFT, FIRE); // new game, default name, story text
        assertEquals(0, Phone.num("screenState"));

        // no save yet: load in the system menu and continue in the main menu say so
        Phone.press(SYSTEM, DOWN, FIRE);
        shows(218);
        Phone.press(FIRE, SYSTEM, DOWN, DOWN, FIRE);
        assertEquals(1, Phone.num("screenState"));
        Phone.press(DOWN, FIRE);
        shows(218);
        Phone.press(FIRE);
        assertEquals(1, Phone.num("screenState"));
        Phone.press(UP, FIRE); // resume
        assertEquals(0, Phone.num("screenState"));

        // walk two cells right and save
        Phone.press(RIGHT, RIGHT, FIRE, FIRE, SYSTEM, FIRE);
        shows(299);
        Phone.press(FIRE);
        assertEquals(0, Phone.num("screenState"));
        assertEquals(7, GameCanvas.unitData[6]);
        int gold = Phone.num("gold");

        // play on: walk back a cell and spend gold, then load
        Phone.press(LEFT, FIRE, FIRE);
        GameCanvas.gold = 5;
        assertEquals(6, GameCanvas.unitData[6]);
        Phone.press(SYSTEM, DOWN, FIRE);
        assertEquals(0, Phone.num("screenState"));
        assertEquals(gold, Phone.num("gold"));
        assertEquals(7, GameCanvas.unitData[6]);
        assertEquals(2, GameCanvas.unitData[8]);

        // quit to the main menu, then continue in a restarted MIDlet
        Phone.press(SYSTEM, DOWN, DOWN, FIRE);
        assertEquals(1, Phone.num("screenState"));
        Map<String, String> after = Phone.restart(new int[] {FIRE}, "screenState", "gold", "unitData[6]", "unitData[8]");
        assertEquals("0", after.get("screenState"));
        assertEquals("" + gold, after.get("gold"));
        assertEquals("7", after.get("unitData[6]"));
        assertEquals("2", after.get("unitData[8]"));
    }
}
