/*
 * Picks a language at start-up with keys -2 and -6, checks that the next screen shows that
 * language's texts, then overwrites currentLanguage with 0 and checks that readRecord restores 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void chosenLanguageLoadsItsTextsAndIsRestoredFromTheSave() {
        GameScreen screen = Phone.start();
        Phone.waitForScreen(7);
        Phone.press(-2);
        Phone.press(-6);
        Form question = Phone.waitForScreen(10);
        assertEquals(1, GameScreen.currentLanguage);
        assertEquals("Ton einschalten?", Phone.text((MenuItem) question.menuItems.elementAt(0)));
        assertEquals("Ja", question.leftLabel);

        GameScreen.currentLanguage = 0;
        screen.readRecord();
        assertEquals(1, GameScreen.currentLanguage);
    }
}
