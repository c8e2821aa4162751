/*
 * Plays the main menu and the settings, help and about screens through simulated key presses on
 * the one MIDlet that Phone starts per JVM, and checks the results by reading GameCanvas fields.
 * choose() first returns to the menu and then steps the cursor, so each test starts from the menu
 * whatever screen the previous test left. The settings test restarts the game in a second JVM to
 * read the stored values back. The glyph test inspects the font image pixel by pixel.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The main menu, settings, help and about, played through the keys. */
public class MenuTest {
    /** Selects the menu item whose action is n: 0 resume, 1 continue, 2 new game, 3 settings, 4 help, 5 about, 6 exit. */
    private static void choose(int n) throws Exception {
        // Needed before reading titleMenuMode, which tells how many items sit above "new game".
        Phone.toMenu();
        // The list leaves out the leading entries the current state lacks, so the action number is
        // shifted by the mode. With no save (mode 0), settings (action 3) is item 1. In a game
        // (mode 2), settings is item 3 and resume (action 0) is item 0.
        int index = n - 2 + Phone.num("titleMenuMode");
        // At most seven items exist and the cursor wraps, so seven presses reach any item; the
        // assertion below fails instead of looping forever when the index is out of range.
        for (int i = 0; i < 7 && Phone.num("menuSelection") != index; i++) {
            Phone.press(Phone.DOWN);
        }
        // Fails when the wanted action is not in the current list.
        assertEquals(index, Phone.num("menuSelection"));
        Phone.press(Phone.FIRE);
    }

    @Test
    public void menuCursorWalksTheItemsAndContinueWithoutASaveSaysSo() throws Exception {
        Phone.toMenu();
        // no save, no game: new game, settings, help, about, exit (texts 213..217)
        assertEquals(0, Phone.num("titleMenuMode"));
        // Each item is described by four bytes, so five regions mean the no-save list.
        byte[] items = (byte[]) Phone.get("menuLayout");
        assertEquals(5, items.length / 4);
        while (Phone.num("menuSelection") != 0) {
            Phone.press(Phone.UP);
        }
        // From item 0 the cursor wraps to the last of the five items.
        Phone.press(Phone.UP);
        assertEquals(4, Phone.num("menuSelection"));
        // The marker sits at the bottom edge of the selected item's region.
        assertEquals(GameCanvas.regionBottom(items, 4), Phone.num("markerY"));
        // Item 4 wraps to 0, then moves on to 1.
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(1, Phone.num("menuSelection"));
        assertEquals(GameCanvas.regionBottom(items, 1), Phone.num("markerY"));

        // new game, default name, story text, then quit from the system menu
        Phone.press(Phone.UP, Phone.FIRE);
        // UP went back to item 0, "new game", and FIRE opened name entry.
        assertEquals(12, Phone.num("screenState"));
        Phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
        assertEquals(0, Phone.num("screenState"));
        // The third entry of the system menu quits to the main menu.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1, Phone.num("screenState"));
        // in game: resume, continue, new game, settings, help, about, exit
        assertEquals(7, ((byte[]) Phone.get("menuLayout")).length / 4);

        // Continue with nothing saved shows text 218, and FIRE then returns to the menu.
        choose(1);
        assertTrue(Phone.shows(218));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.num("screenState"));
    }

    @Test
    public void settingsAreStoredInSettAndReadBackAtTheNextStart() throws Exception {
        choose(3);
        assertEquals(10, Phone.num("screenState"));
        // The expected values are computed before any press: sound flipped, difficulty and speed
        // raised by one with wrap, so 2 becomes 0.
        String sound = "" + !GameUtil.soundEnabled;
        String difficulty = "" + (Phone.num("difficulty") + 1) % 3;
        String speed = "" + (Phone.num("speedLevel") + 1) % 3;
        // cursor stops: 0/1 sound, 2/3 difficulty -/+, 4/5 speed -/+
        while (Phone.num("hotspotIndex") != 0) {
            Phone.press(Phone.DOWN);
        }
        // FIRE on stop 0 toggles sound, three DOWNs reach stop 3 (difficulty +), and two more
        // reach stop 5 (speed +).
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.num("screenState"));

        // No keys are pressed in the new JVM; it only reaches the menu, so the values it answers
        // come from storage.
        Map<String, String> next = Phone.restart(new int[0], "GameUtil.soundEnabled", "difficulty", "speedLevel");
        assertEquals(sound, next.get("GameUtil.soundEnabled"));
        assertEquals(difficulty, next.get("difficulty"));
        assertEquals(speed, next.get("speedLevel"));
    }

    @Test
    public void helpScrollsAndAboutShowsItsTextAndBothGoBackToTheMenu() throws Exception {
        choose(4);
        assertEquals(9, Phone.num("screenState"));
        // Help is text 300, wrapped to the screen width less three 8-pixel tiles: 176 - 24 = 152.
        assertArrayEquals(GameCanvas.getWrappedLines(300, 176 - 3 * 8), (short[]) Phone.get("textLines"));
        Phone.press(Phone.DOWN);
        // DOWN scrolls the text, and UP brings it back to the top.
        assertTrue(Phone.num("cursorPos") > 0);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.num("cursorPos"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.num("screenState"));

        choose(5);
        assertEquals(8, Phone.num("screenState"));
        // About is text 252, wrapped to the same width.
        assertArrayEquals(GameCanvas.getWrappedLines(252, 176 - 3 * 8), (short[]) Phone.get("textLines"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.num("screenState"));
    }

    /** The map band draws its text a pixel above the band: every glyph leaves its top row blank. */
    @Test
    public void glyphsLeaveTheirTopRowBlankAndTheTenDigitsDiffer() throws Exception {
        Phone.toMenu();
        Image font = ((Image[]) Phone.get("images"))[0];
        byte[] x = (byte[]) Phone.get("glyphX");
        byte[] y = (byte[]) Phone.get("glyphY");
        byte[] width = (byte[]) Phone.get("glyphWidths");
        int height = Phone.num("fontHeight");
        Set<String> digits = new HashSet<String>();
        for (int c = 0; c < x.length; c++) {
            int[] rgb = new int[width[c] * height];
            // Reads one glyph's cell row by row, so the first width entries are its top row.
            font.getRGB(rgb, 0, width[c], x[c], y[c], width[c], height);
            for (int i = 0; i < width[c]; i++) {
                // The alpha byte must be zero, that is, fully transparent.
                assertEquals("glyph " + c, 0, rgb[i] >>> 24);
            }
            // Glyphs 0..9 are the digits; ten distinct pixel arrays prove that no two digits look
            // alike.
            if (c < 10) {
                digits.add(Arrays.toString(rgb));
            }
        }
        assertEquals(10, digits.size());
    }
}
