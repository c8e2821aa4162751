import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.microedition.media.Player;
import org.junit.Test;

/**
 * The eleven clips play on their events while sound is on, stay silent when it is off, and
 * stop on exit. The emulator has no AMR player, so recording players are put into the loaded clips.
 */
public class SoundTest {
    static final int FIRE = Phone.FIRE, DOWN = Phone.DOWN, UP = Phone.UP, SYSTEM = Phone.RIGHT_SOFT;
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** Replaces the player of every loaded clip with one that records "start n" and "stop n". */
    static void recordPlayers() throws Exception {
        Field player = GameUtil.class.getDeclaredField("player");
        player.setAccessible(true);
        for (int i = 0; i < GameCanvas.gameSound.length; i++) {
            final int clip = i;
            player.set(GameCanvas.gameSound[i], Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                    (proxy, method, args) -> {
                        calls.add(method.getName() + " " + clip);
                        return method.getReturnType() == long.class ? (Object) 0L : method.getReturnType() == int.class ? (Object) 0 : null;
                    }));
        }
    }

    @Test
    public void clipsPlayOnTheirEventsOnlyWithSoundOnAndStopOnExit() throws Exception {
        Phone.toMenu();
        assertEquals(11, GameCanvas.gameSound.length);
        recordPlayers();

        Phone.press(FIRE, Phone.RIGHT_SOFT); // new game, default name: the story text plays 3
        assertTrue(calls.contains("start 3"));
        Phone.press(FIRE, SYSTEM, DOWN, DOWN, FIRE); // quit: the main menu plays 0
        assertEquals(1, Phone.num("screenState"));
        assertTrue(calls.contains("start 0"));

        // sound off in the settings, then resume, a text and quit again: silence
        Phone.press(DOWN, DOWN, DOWN, FIRE, FIRE, Phone.RIGHT_SOFT); // settings, sound off, back
        assertEquals(1, Phone.num("screenState"));
        assertFalse(GameUtil.isEnabled());
        calls.clear();
        Phone.press(UP, UP, UP, FIRE, SYSTEM, DOWN, FIRE); // resume, load without a save: text 218
        assertEquals(7, Phone.num("screenState"));
        Phone.press(FIRE, SYSTEM, DOWN, DOWN, FIRE);
        assertEquals(1, Phone.num("screenState"));
        for (String call : calls) {
            assertFalse(call, call.startsWith("start"));
        }

        // exit stops every clip
        calls.clear();
        Phone.press(UP, FIRE);
        assertTrue(AppState.exitRequested);
        for (int i = 0; i < 11; i++) {
            assertTrue(calls.contains("stop " + i));
        }
    }
}
