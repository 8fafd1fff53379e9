/*
 * Drives service codes, typed as three keys, through the phone and checks their effects on static
 * state, first in the menus and then inside a running level. The assertions read static fields of
 * MainMenuScreen, GameScreen and Form once the typed keys have been handled, so within each test
 * the order of typing and checking matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Service codes: '#' and three keys, in the menus and in the game. */
public class CodeTest {
    GameScreen screen;

    @Test
    public void codesActAsSoftKeysAndOpenLevelsInTheMenu() {
        screen = Phone.toMainMenu();
        MainMenuScreen.unlocked = 1;
        Phone.type("71*");
        Phone.waitForScreen(74);
        // The screen built with id 3 is made active directly, so 93* is typed from that screen
        // rather than the main menu and then has to lead to screen 4.
        screen.setActiveScreen(screen.createScreen(3, screen.mainForm));
        Phone.type("93*");
        Phone.waitForScreen(4);

        // 12* raises unlocked from 1 to 2; typed again it leaves 2 in place, and after a reset to
        // 1, 11* gives the same raise.
        Phone.type("12*");
        assertEquals(2, MainMenuScreen.unlocked);
        Phone.type("12*");
        assertEquals("the demo cap stays", 2, MainMenuScreen.unlocked);
        MainMenuScreen.unlocked = 1;
        Phone.type("11*");
        assertEquals(2, MainMenuScreen.unlocked);

        // After 990 the active screen has rightBound 4 and loopState is 3; 000 then starts level
        // 0, which is checked by waiting for phase 1 and more than three frames.
        Phone.type("990");
        assertEquals(4, screen.activeScreen.rightBound);
        assertEquals(3, screen.loopState);
        Phone.type("000");
        Phone.waitFor("level 1", () -> screen.loopState == 5 && screen.phase == 1 && Form.frameCount > 3);
        assertEquals(0, GameScreen.currentLevel);
    }

    @Test
    public void codesChangeTheRunningGame() {
        screen = Phone.atMainMenu();
        Form level = Phone.playLevel(0);
        // Level 0 starts with cycle 3; the first 66* sets cycle to -1 and bulletTimer to -2, and
        // the second sets cycle to 0.
        assertEquals(3, Form.cycle);
        Phone.type("66*");
        Phone.frames(2);
        assertEquals(-1, Form.cycle);
        assertEquals(-2, Form.bulletTimer);
        Phone.type("66*");
        Phone.frames(2);
        assertEquals(0, Form.cycle);

        assertFalse(Form.invincible);
        Phone.type("44*");
        Phone.frames(2);
        assertTrue(Form.invincible);
        Phone.type("44*");
        Phone.frames(2);
        assertFalse(Form.invincible);

        // pickupCount is zeroed first, so the check after 52* proves that the code set it to
        // pickupTotal, with retriesLeft still 3.
        Phone.between(() -> Form.pickupCount = 0);
        Phone.type("52*");
        Phone.frames(2);
        assertEquals(Form.pickupTotal, Form.pickupCount);
        assertEquals(3, Form.retriesLeft);

        // 53* moves to the level held in translate[0], running in mode 3; 51* then leads to screen
        // 68 with a different gameForm.
        Phone.type("53*");
        Phone.waitFor("the translated level", () -> Form.mode == 3 && Form.frameCount > 3);
        assertEquals(Form.translate[0], GameScreen.currentLevel);

        Phone.type("51*");
        Phone.waitForScreen(68);
        assertTrue(level != GameScreen.gameForm);
    }
}
