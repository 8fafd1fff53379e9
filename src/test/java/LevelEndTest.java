/*
 * Plays level 0 to its end, checks the result screen, the saved unlock and the following level,
 * and in a second test checks pausing, resuming, restarting and quitting. Screens are painted into
 * an off-screen 240 by 320 image, and single pixels are read back to check colours. State is read
 * from static fields of Form, GameScreen and MainMenuScreen, so each step waits for the game loop
 * before asserting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The end of a level, the result screen and the next level; pausing a level. */
public class LevelEndTest {
    /**
     * Reads one pixel and masks off the alpha byte so it compares with plain RGB constants; for
     * example, opaque 0xff80c0ff becomes 0x80c0ff.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void exitEndsTheLevelAndContinueStartsTheDescent() {
        GameScreen screen = Phone.atMainMenu();
        Form level = Phone.playLevel(0);
        Form hero = Form.hero;
        Image shot = Image.createImage(240, 320);
        Phone.between(() -> screen.paint(shot.getGraphics()));
        assertEquals("sky of the backdrop", 0x80c0ff, pixel(shot, 120, 2));
        assertEquals("status strip", 0xffd700, pixel(shot, 2, 315));

        // Placing the hero at x = 36 * 16 + 8 = 584, y 448 is what brings up the closing page and
        // starts the level's exploding state.
        Phone.place(hero, 36 * 16 + 8, 448);
        Phone.waitFor("the closing page", () -> Form.lines != null && level.exploding);
        Phone.frames(10);
        Phone.between(() -> screen.paint(shot.getGraphics()));
        // Ten frames after the closing page appears, the pixel at (120, 310) reads black.
        assertEquals("the bars", 0, pixel(shot, 120, 310));
        Phone.hold(Canvas.KEY_NUM5, 1);

        Form result = Phone.waitForScreen(68);
        assertEquals(2, MainMenuScreen.unlocked);
        // The best time for level 0 must be positive and no greater than the frames the level
        // took.
        assertTrue(MainMenuScreen.levelBestFrames[0] > 0 && MainMenuScreen.levelBestFrames[0] <= Form.levelFrames);
        // unlocked is reset before readRecord, so the assertion proves that the value 2 came from
        // the saved record.
        MainMenuScreen.unlocked = 1;
        screen.readRecord();
        assertEquals("the unlock was saved", 2, MainMenuScreen.unlocked);
        assertEquals(151, result.closeItem.actionCode);

        // Key -6 on the result screen continues into level 1 in mode 3, where the hero falls by
        // itself and key 4 moves it left.
        Phone.press(-6);
        Phone.waitFor("level 1", () -> screen.loopState == 5 && screen.phase == 1 && Form.mode == 3);
        Form descent = GameScreen.gameForm;
        hero = Form.hero;
        int y = hero.posY;
        Phone.frames(3);
        assertTrue(hero.posY > y);
        int x = hero.posX;
        Phone.hold(Canvas.KEY_NUM4, 3);
        assertTrue(hero.posX < x);
        final Form faller = hero;
        // Placing the hero at (144, 848) reaches the bottom of the shaft; the result keeps
        // unlocked at 2, and its close item carries action 57 where the first result had 151.
        Phone.place(hero, 9 * 16, 53 * 16);
        Phone.waitFor("the bottom of the shaft", () -> screen.loopState == 3 && screen.activeScreen.rightBound == 68);
        assertEquals("the demo keeps two levels", 2, MainMenuScreen.unlocked);
        assertEquals("the result offers the demo page", 57, screen.activeScreen.closeItem.actionCode);
        assertNotNull(descent);
        assertTrue(faller.posY >= 53 * 16);
    }

    @Test
    public void pauseResumesRestartsAndQuitsToTheMenu() {
        GameScreen screen = Phone.atMainMenu();
        Form level = Phone.playLevel(0);
        Form hero = Form.hero;
        Form coin = level.enemies[0];
        Phone.place(hero, coin.posX, coin.posY);
        // Taking the first entry of enemies adds 50 to the score; the hero's x is recorded
        // afterwards so the resume check can compare it.
        Phone.waitFor("the coin", () -> Form.score == 50);
        int x = hero.posX;

        Phone.press(-6);
        Phone.waitFor("the pause", () -> screen.loopState == 3);
        Form options = Phone.waitForScreen(6);
        int frame = Form.frameCount;
        Phone.press(-6);
        Phone.waitFor("play again", () -> screen.loopState == 5 && screen.phase == 1);
        assertEquals(x, hero.posX);
        // frameCount may move on across the pause, but the hero's x must come back unchanged.
        assertTrue(frame <= Form.frameCount);

        // hideNotify followed by showNotify pauses again and brings back the same options screen
        // instance.
        screen.hideNotify();
        screen.showNotify();
        Phone.waitFor("the pause", () -> screen.loopState == 3);
        assertEquals(options, screen.activeScreen);
        Phone.press(-2);
        Phone.press(-6);
        // Restarting builds a new gameForm with the score back to 0 and the hero at x 40.
        Phone.waitFor("the restart", () -> GameScreen.gameForm != level && screen.phase == 1 && Form.frameCount > 3);
        assertEquals(0, Form.score);
        assertEquals(40, Form.hero.posX);

        Phone.press(-6);
        Phone.waitFor("the pause", () -> screen.loopState == 3);
        // badges is nulled so that the final assertion shows that going back to the menu fills it
        // again; four presses of key -2 reach the row that leads to screen 2.
        MainMenuScreen.badges = null;
        for (int i = 0; i < 4; i++) {
            Phone.press(-2);
        }
        Phone.press(-6);
        Phone.waitForScreen(2);
        Phone.press(-6);
        Phone.waitFor("the menu", () -> screen.activeScreen == screen.mainForm && GameScreen.gameForm == null);
        assertNotNull(MainMenuScreen.badges);
    }
}
