/*
 * Wraps one MMAPI player per sound clip and exposes static controls over the shared clip array
 * GameCanvas.gameSound. Each instance loads an AMR clip from the jar, `play` restarts a clip by
 * index while `soundEnabled` is true, and `stopAll` halts every loaded clip.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A sound clip of the game, loaded through MMAPI; GameCanvas.gameSound holds the eleven clips.
 */
public final class GameUtil {
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    private Player player;

    /**
     * Loads the clip; one that cannot be loaded stays silent.
     */
    public GameUtil(String resource) {
        try {
            // The leading "/" makes the resource name absolute, resolved from the jar root rather
            // than this class's package.
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + resource), "audio/amr");
            player.realize();
            player.prefetch();
        } catch (Exception exception) {
            // Any load failure leaves `player` null, and both `play` and `stopAll` skip such a
            // clip.
            player = null;
        }
    }

    /**
     * Plays clip n of GameCanvas.gameSound from its start while sound is on.
     */
    public static void play(int n) {
        // This guard covers only nulls and the sound flag, so n must still be a valid index into
        // the array.
        if (!soundEnabled || GameCanvas.gameSound == null || GameCanvas.gameSound[n] == null
                || GameCanvas.gameSound[n].player == null) {
            return;
        }
        try {
            Player player = GameCanvas.gameSound[n].player;
            // Stopping and rewinding first makes a clip that is already playing start over from
            // its beginning.
            player.stop();
            player.setMediaTime(0L);
            player.start();
        } catch (Exception exception) {
        }
    }

    public static void stopAll() {
        // Testing the array in the loop condition ends the loop at once before the clips exist.
        for (int i = 0; GameCanvas.gameSound != null && i < GameCanvas.gameSound.length; i++) {
            if (GameCanvas.gameSound[i] != null && GameCanvas.gameSound[i].player != null) {
                try {
                    GameCanvas.gameSound[i].player.stop();
                } catch (Exception exception) {
                }
            }
        }
    }

    public static boolean isEnabled() {
        return soundEnabled;
    }

    public static void setEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
    }
}
