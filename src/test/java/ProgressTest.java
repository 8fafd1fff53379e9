/*
 * Each test starts from the main menu that Phone.toMainMenu leaves, with any running game left
 * first, and works on the static progress fields of MainMenuScreen and GameScreen. The pattern is
 * to set values, save them with saveState, overwrite them in memory and call readRecord, so an
 * assertion passes only if the value came back from the record store. Menu flows are driven by
 * runAction with hand-made items or by key presses. waitForScreen waits for a screen by its id,
 * which Phone reads from rightBound. The static fields live on across tests in the same JVM, so
 * each test sets every value it checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

/** Saving and restoring progress, level select, reset progress and the bonus list. */
public class ProgressTest {
    GameScreen screen;

    @Before
    public void mainMenu() {
        screen = Phone.toMainMenu();
    }

    /**
     * Builds a bare item that holds only an action code, so runAction can run that action as if
     * its menu row had been chosen.
     */
    static MenuItem action(int code) {
        MenuItem item = new MenuItem(0, 4);
        item.actionCode = code;
        return item;
    }

    @Test
    public void progressIsSavedAndRestored() {
        MainMenuScreen.unlocked = 2;
        MainMenuScreen.levelBestFrames[0] = 123;
        MainMenuScreen.levelStats[1] = 4;
        MainMenuScreen.bonusLevel = 27;
        GameScreen.linkType = 500;
        // header[2] is 1 after the start screens, so saving 0 makes a restored value visible.
        GameScreen.header[2] = 0;
        screen.saveState();
        // Every saved field is changed after saving, so each assertion below can pass only through
        // readRecord.
        MainMenuScreen.unlocked = 1;
        MainMenuScreen.levelBestFrames[0] = 0;
        MainMenuScreen.levelStats[1] = 0;
        MainMenuScreen.bonusLevel = 0;
        GameScreen.linkType = 0;
        GameScreen.header[2] = 1;
        screen.readRecord();
        assertEquals(2, MainMenuScreen.unlocked);
        assertEquals(123, MainMenuScreen.levelBestFrames[0]);
        assertEquals(4, MainMenuScreen.levelStats[1]);
        assertEquals(27, MainMenuScreen.bonusLevel);
        assertEquals(500, GameScreen.linkType);
        assertEquals(0, GameScreen.header[2]);
    }

    @Test
    public void unreadableStoreIsDeletedAndDefaultsAreUsed() throws Exception {
        // The store is replaced by an empty one with no records; readRecord is expected to delete
        // it and to reset recordValues[0] from 7 to 0. The MIDP listRecordStores gives null when
        // no store exists.
        RecordStore.deleteRecordStore("op");
        RecordStore.openRecordStore("op", true).closeRecordStore();
        GameScreen.recordValues[0] = 7;
        screen.readRecord();
        assertEquals(null, RecordStore.listRecordStores());
        assertEquals(0, GameScreen.recordValues[0]);
    }

    @Test
    public void playOpensTheGroupIntroThenTheLevelMenu() {
        // With one level unlocked, Play (action 12) opens screen 74, whose close item carries
        // action 151.
        MainMenuScreen.unlocked = 1;
        screen.runAction(action(12), screen.mainForm);
        Form intro = Phone.waitForScreen(74);
        assertEquals(151, intro.closeItem.actionCode);

        MainMenuScreen.unlocked = 2;
        // The main menu's focus is still on its first row, Play, after toMainMenu's
        // resetSelection; with two levels unlocked the left soft key now opens level menu 67.
        screen.setActiveScreen(screen.mainForm);
        Phone.press(-6);
        Form menu = Phone.waitForScreen(67);
        assertEquals("the demo offers its page in place of continue", 57, ((MenuItem) menu.menuItems.elementAt(0)).actionCode);
        assertEquals("World 1", Phone.text((MenuItem) menu.menuItems.elementAt(1)));
        // -2 moves the focus down one row, onto World 1; the left soft key then opens that group's
        // screen 69, which lists the two unlocked levels.
        Phone.press(-2);
        Phone.press(-6);
        Form group = Phone.waitForScreen(69);
        assertEquals(2, group.menuItems.size());
        assertEquals("Level 2", Phone.text((MenuItem) group.menuItems.elementAt(1)));
        Phone.press(-2);
        Phone.press(-6);
        // The wait also checks Form.mode 3, the mode GenData writes for the second level, so
        // starting the first level (mode 1) would not satisfy it.
        Phone.waitFor("level 2", () -> screen.loopState == 5 && screen.phase == 1 && Form.mode == 3);
    }

    @Test
    public void resetClearsProgressAndSavesIt() {
        MainMenuScreen.unlocked = 2;
        MainMenuScreen.levelBestFrames[0] = 99;
        GameScreen.linkType = 300;
        // Progress is saved first, so the reset has to overwrite a store that already holds it.
        screen.saveState();
        // Confirmation screen 78 is built directly, and its close item carries action 502; the
        // left soft key runs that action.
        Form confirm = screen.createScreen(78, screen.mainForm);
        screen.setActiveScreen(confirm);
        assertEquals(502, confirm.closeItem.actionCode);
        Phone.press(-6);
        Phone.waitForScreen(74);
        assertEquals(1, MainMenuScreen.unlocked);
        // Set back to 2 in memory, so that a 1 after readRecord can only have come from the saved
        // reset.
        MainMenuScreen.unlocked = 2;
        screen.readRecord();
        assertEquals("the reset was saved", 1, MainMenuScreen.unlocked);
        assertEquals(0, MainMenuScreen.levelBestFrames[0]);
        assertEquals(0, GameScreen.linkType);
    }

    @Test
    public void bonusListStartsABonusLevel() {
        MainMenuScreen.bonusLevel = 30;
        // With bonusLevel at 30, unlocking 31 returns false, as bonus levels do in RulesTest.
        assertFalse(MainMenuScreen.unlockLevel(31));
        Form.mode = 8;
        // With mode 8 the ternary picks screen 75, the bonus list; its sixth row carries action
        // 166.
        Form bonus = screen.createScreen(Form.mode == 8 ? 75 : 68, null);
        screen.setActiveScreen(bonus);
        assertEquals(6, bonus.menuItems.size());
        assertEquals(166, ((MenuItem) bonus.menuItems.elementAt(5)).actionCode);
        // Five presses move the focus from the first row to the sixth and last, which starts level
        // 31.
        for (int i = 0; i < 5; i++) {
            Phone.press(-2);
        }
        Phone.press(-6);
        Phone.waitFor("the last bonus level", () -> screen.loopState == 5 && screen.phase == 1 && Form.frameCount > 3);
        assertEquals(31, GameScreen.currentLevel);
        assertEquals(8, Form.mode);
        assertTrue(Form.hero.alive);
        // Typing #51* ends the level; the test then expects bonus list 75 again and -1 recorded
        // for level 31.
        Phone.type("51*");
        Phone.waitForScreen(75);
        assertEquals("its result was recorded", -1, MainMenuScreen.levelTargetFrames[31]);
    }

    @Test
    public void recordResultKeepsTheBestValues() {
        // Two results for the first level: 200 frames with 3 of 7 pickups, then 300 frames with 1
        // pickup, both with score 40. The shorter time 200 and the higher count 3 are expected to
        // be kept.
        MainMenuScreen.selectedIndex = 0;
        MainMenuScreen.levelBestFrames[0] = 0;
        Form.mode = 1;
        Form.levelFrames = 200;
        Form.pickupCount = 3;
        Form.pickupTotal = 7;
        Form.score = 40;
        // Points are read before the calls; the expected gain is 80 over two calls with score 40.
        int points = GameScreen.linkType;
        MainMenuScreen.recordResult();
        Form.levelFrames = 300;
        Form.pickupCount = 1;
        MainMenuScreen.recordResult();
        assertEquals("the best time", 200, MainMenuScreen.levelBestFrames[0]);
        assertEquals("the best count", 3, MainMenuScreen.levelStats[0]);
        assertEquals(7, MainMenuScreen.levelStats[1]);
        assertEquals(-1, MainMenuScreen.levelTargetFrames[0]);
        assertEquals(points + 80, GameScreen.linkType);
    }
}
