/*
 * One test follows the music from start to a paused level. The sound question is answered with the
 * right soft key, so no player exists; music is then turned on and off in the menus and checked in
 * a level and across its pause. playing waits until the given sound id has a started player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;
import org.junit.Test;

/** Music and effects through MicroEmulator's players (stubs/SilentMixer stands in for the sound device). */
public class SoundTest {
    GameScreen screen;

    void playing(final int id) {
        Phone.waitFor("sound " + id, () -> Form.playingSound == id && Form.player != null && Form.player.getState() == Player.STARTED);
    }

    @Test
    public void musicFollowsTheOptionTheLevelAndThePause() {
        screen = Phone.start();
        Phone.waitForScreen(7);
        Phone.press(-6);
        Phone.waitForScreen(10);
        Phone.press(-7);
        Phone.waitForScreen(4);
        assertEquals(-1, Form.playingSound);
        assertNull("no music with the option off", Form.player);

        // Three presses move from Play to the fourth row, Sound; on screen 3 each left soft key
        // switches the music, as the waits after them check.
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-6);
        Phone.waitForScreen(3);
        Phone.press(-6);
        playing(0);
        Phone.press(-6);
        Phone.waitFor("the music to stop", () -> Form.player == null && Form.playingSound == -1);
        Phone.press(-6);
        playing(0);

        Phone.playLevel(0);
        playing(GameScreen.levelMusic);
        Player music = Form.player;
        Phone.frames(50);
        assertSame("the level music loops", music, Form.player);
        assertEquals(Player.STARTED, music.getState());
        // While level music plays, effect 12 leaves the player alone, and so do ids 3, 17 and 102;
        // playingSound stays 1, the music id GenData writes for the level.
        Form.playSound(12);
        assertSame("an effect waits for the music", music, Form.player);
        Form.playSound(3);
        Form.playSound(17);
        Form.playSound(102);
        assertSame("unknown ids are dropped", music, Form.player);
        assertEquals(1, Form.playingSound);

        Phone.press(-6);
        Phone.waitFor("the pause", () -> screen.loopState == 3 && Form.player == null);
        Phone.press(-6);
        playing(GameScreen.levelMusic);
    }
}
