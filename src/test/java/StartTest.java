/*
 * A fresh start shows language screen 7 with its two rows, then sound question 10 whose first row
 * is string 46. Taking both with the left soft key reaches the main menu, with header[2] at 1, the
 * seven rows in order and the first glyph image loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;
import org.junit.Test;

public class StartTest {
    @Test
    public void startAsksForLanguageAndSoundThenShowsMainMenu() {
        GameScreen screen = Phone.start();
        Form languages = Phone.waitForScreen(7);
        assertEquals(2, languages.menuItems.size());
        Phone.press(-6);
        Form question = Phone.waitForScreen(10);
        assertEquals(GameScreen.strings[46], Phone.text((MenuItem) question.menuItems.elementAt(0)));

        Phone.press(-6);
        Form menu = Phone.waitForScreen(4);
        assertEquals(screen.mainForm, menu);
        assertEquals(1, GameScreen.header[2]);
        Vector rows = menu.menuItems;
        String[] expected = {"Play", "Stats", "More games", "Sound", "Help", "About", "Quit"};
        assertEquals(expected.length, rows.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], Phone.text((MenuItem) rows.elementAt(i)));
        }
        assertNotNull(Form.glyphImages[0]);
    }
}
