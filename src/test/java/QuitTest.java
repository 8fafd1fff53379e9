/*
 * From the main menu, -1 moves the focus from the first row up to the last row, Quit. Its confirm
 * screen 77 is dismissed with the right soft key back to screen 4. When it is accepted with the
 * left soft key, the loop ends at state -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitAsksFirstAndEndsTheMidlet() {
        GameScreen screen = Phone.atMainMenu();
        screen.mainForm.resetSelection();
        Phone.press(-1);
        assertEquals("Quit", Phone.text(screen.mainForm.focusItem));
        Phone.press(-6);
        Phone.waitForScreen(77);
        Phone.press(-7);
        Phone.waitForScreen(4);
        Phone.press(-6);
        Phone.waitForScreen(77);
        Phone.press(-6);
        Phone.waitFor("the loop to end", () -> screen.loopState == -1);
    }
}
