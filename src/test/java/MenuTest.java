/*
 * Drives the main menu and its sub-screens by key presses, checking focus wrap-around, soft key
 * labels, the help and about texts, the sound option and its saving, the stats page and the link
 * pages. Each test starts at the main menu, and choose presses key -2 until the wanted row's text
 * is focused, then selects it with key -6. Screens are recognised by the ids given to
 * Phone.waitForScreen or by rightBound, which is 1024 on text pages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    GameScreen screen;

    @Before
    public void mainMenu() {
        screen = Phone.toMainMenu();
    }

    /** Moves the main menu's selection to the row with this text and selects it. */
    void choose(String row) {
        // This loops without end if no row has this text, so the row must exist on the active
        // screen.
        while (!row.equals(Phone.text(screen.activeScreen.focusItem))) {
            Phone.press(-2);
        }
        Phone.press(-6);
    }

    @Test
    public void navigationWrapsAndSoftKeysFollowTheRow() {
        Form menu = screen.mainForm;
        assertEquals("Play", Phone.text(menu.focusItem));
        // Key -1 on the first row wraps to Quit, and key 8 on Quit wraps back to Play.
        Phone.press(-1);
        Phone.waitFor("wrap to the last row", () -> "Quit".equals(Phone.text(menu.focusItem)));
        Phone.press(Canvas.KEY_NUM8);
        Phone.waitFor("wrap to the first row", () -> "Play".equals(Phone.text(menu.focusItem)));
        assertEquals("Select", menu.leftLabel);

        // The screen is built by hand with an extra kind 0 row of text id 7 and value 13;
        // resetSelection focuses its first row, whose left label is Change, while the other rows
        // show Select.
        Form sound = screen.createScreen(3, screen.mainForm);
        sound.addItemWithValue(new MenuItem(0, 7), 13);
        sound.resetSelection();
        screen.setActiveScreen(sound);
        assertEquals("Change", sound.leftLabel);
        Phone.press(-1);
        Phone.waitFor("wrap to the help row", () -> "Help".equals(Phone.text(sound.focusItem)));
        assertEquals("Select", sound.leftLabel);
        Phone.press(Canvas.KEY_NUM8);
        Phone.waitFor("wrap to the music row", () -> sound.focusItem == sound.menuItems.elementAt(0));
        assertEquals("Change", sound.leftLabel);
    }

    @Test
    public void helpTopicsOpenTheirTextsAndBackReturns() {
        choose("Help");
        Form topics = Phone.waitForScreen(73);
        assertEquals(4, topics.menuItems.size());
        // Key -5 opens the focused topic, and the text page is recognised by rightBound 1024.
        Phone.press(-5);
        Phone.waitFor("the controls text", () -> screen.activeScreen.rightBound == 1024);
        Form controls = screen.activeScreen;
        // Pressing key 8 as many times as the page's facing value scrolls the text, so scrollStart
        // moves past 0.
        for (int i = 0; i < controls.facing; i++) {
            Phone.press(Canvas.KEY_NUM8);
        }
        assertTrue(controls.scrollStart > 0);
        // Key -7 returns to screen 73, and the final equality shows that the same topics screen
        // instance is reused.
        Phone.press(-7);
        Phone.waitForScreen(73);
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitFor("the second help text", () -> screen.activeScreen.rightBound == 1024);
        assertTrue(Phone.text((MenuItem) screen.activeScreen.menuItems.elementAt(0)).startsWith("Jump on enemies"));
        Phone.press(-7);
        assertEquals(topics, Phone.waitForScreen(73));
    }

    @Test
    public void imageRowsCountTheirTitleLine() {
        // The first loaded image is looked up so that the expected heights come from a real image.
        Form menu = screen.createScreen(3, screen.mainForm);
        int loaded = 0;
        while (GMIDlet.images[loaded] == null) {
            loaded++;
        }
        Image image = GMIDlet.images[loaded];
        int titleHeight = Form.getSpacing(0) - 1;
        // Rows of kind 0 and kind 4 that hold an Image both add the title height
        // Form.getSpacing(0) - 1 once titleId is set.
        MenuItem row = menu.addContent(0, image);
        row.titleId = 18;
        assertEquals(titleHeight + image.getHeight(), row.getHeight());
        row = menu.addContent(4, image);
        row.titleId = 18;
        assertEquals(titleHeight + image.getHeight(), row.getHeight());
        // A kind 4 row holding a label with a two-byte frame and no title is exactly as tall as
        // the image at that index, since the frame's divisor is 1.
        row = menu.addContent(4, new Object[] {"Music", new byte[] {(byte) loaded, 0}});
        assertEquals(image.getHeight(), row.getHeight());
    }

    @Test
    public void aboutShowsTheMidletVersionLine() {
        choose("About");
        Phone.waitFor("the about text", () -> screen.activeScreen.rightBound == 1024);
        MenuItem last = (MenuItem) screen.activeScreen.menuItems.lastElement();
        // The about page's last row must start with "Version: ".
        assertTrue(Phone.text(last).startsWith("Version: "));
    }

    @Test
    public void musicOptionIsToggledAndSaved() {
        choose("Sound");
        Form sound = Phone.waitForScreen(3);
        // The sound screen starts with header[2] at 1 and toggles it to 0 with key -6.
        assertEquals(1, GameScreen.header[2]);
        assertEquals("Change", sound.leftLabel);
        Phone.press(-6);
        Phone.waitFor("music off", () -> GameScreen.header[2] == 0);
        Phone.press(-7);
        Phone.waitForScreen(4);
        // header[2] is set back to 1 before readRecord, so the assertion shows that the 0 was
        // saved.
        GameScreen.header[2] = 1;
        screen.readRecord();
        assertEquals(0, GameScreen.header[2]);
        screen.setActiveScreen(sound);
        Phone.press(-6);
        Phone.waitFor("music on", () -> GameScreen.header[2] == 1);
    }

    @Test
    public void statsShowPointsRankAndCommunityRow() {
        choose("Stats");
        Form stats = Phone.waitForScreen(9);
        assertEquals("Points:", Phone.text((MenuItem) stats.menuItems.elementAt(0)));
        assertEquals("Community", Phone.text((MenuItem) stats.menuItems.lastElement()));
        assertEquals(59, stats.closeItem.actionCode);
    }

    @Test
    public void linksOpenTheirPagesAndReturnToTheMenu() {
        choose("More games");
        Phone.waitForScreen(8);
        Phone.press(-6);
        Phone.waitForScreen(4);
        // The request address built from linkType and "en" must start with the prefix the test
        // expects.
        String url = Form.buildRequestUrl(GameScreen.linkType, "en");
        assertTrue(url, url.startsWith("http://localhost/community?"));
        // Running a kind 0 row with action 57 directly opens the page with id -1, whose close item
        // carries action 58 and where key -6 returns to screen 4.
        MenuItem demo = new MenuItem(0, 6);
        demo.actionCode = 57;
        screen.runAction(demo, screen.mainForm);
        Form page = Phone.waitForScreen(-1);
        assertEquals("This is a demo.", Phone.text((MenuItem) page.menuItems.elementAt(0)).substring(0, 15));
        assertEquals(58, page.closeItem.actionCode);
        Phone.press(-6);
        Phone.waitForScreen(4);
    }
}
