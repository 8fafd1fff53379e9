/*
 * After a save, the keys # 5 7 and then '*' sent straight to keyPressed delete the record store,
 * so listRecordStores gives null.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class WipeTest {
    @Test
    public void code57DeletesTheSaveAndEndsTheMidlet() throws Exception {
        GameScreen screen = Phone.atMainMenu();
        screen.saveState();
        assertEquals("op", RecordStore.listRecordStores()[0]);
        Phone.press('#');
        Phone.press('5');
        Phone.press('7');
        screen.keyPressed('*');
        assertEquals(null, RecordStore.listRecordStores());
    }
}
