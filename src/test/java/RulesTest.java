/*
 * Every test plays on level 0: the first test starts it, and the others reuse GameScreen.gameForm.
 * The collision checks call the map's methods on fresh probe sprites, the movement checks hold
 * keys and read the hero's position, and the input and unlock checks call the static methods
 * directly. probe builds a sprite from a pool template and sets both position views to the same
 * pixel: fixed values are the pixel shifted left 8, so x 200 gives 51200.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/** Rules the play rests on, on the loaded map of level 0 (40 x 30 tiles, ground at row 28). */
public class RulesTest {
    Form level;

    @Before
    public void startLevel() {
        level = GameScreen.gameForm != null ? GameScreen.gameForm : Phone.playLevel(0);
    }

    static Form probe(int pool, int x, int y, int speedX, int velocity) {
        Form sprite = new Form(Form.pool[pool]);
        sprite.beginMove();
        sprite.posX = x;
        sprite.posY = y;
        sprite.fixedX = x << 8;
        sprite.fixedY = y << 8;
        sprite.speedX = speedX;
        sprite.velocity = velocity;
        return sprite;
    }

    @Test
    public void tileCollisionResults() {
        Form map = level.map;
        // Tiles are 16 px, so ground row 28 begins at y 448. Pool 5 starts 2 px above it and falls
        // at velocity 600, lands at 448, gets result 2 and has its velocity cleared.
        Form sprite = probe(5, 200, 446, 0, 600);
        assertEquals("landing", 2, map.moveSprite(sprite, 0));
        assertEquals(448, sprite.posY);
        assertEquals(0, sprite.velocity);
        // x 200 is column 12, under the ledge of columns 10 to 15, whose underside is at 26 * 16 =
        // 416. The hero's box reaches 24 px up, so its top at 412 is inside the ledge; the result
        // is 1 and velocity becomes 1.
        sprite = probe(3, 200, 436, 0, -800);
        assertEquals("head under the ledge", 1, map.moveSprite(sprite, 0));
        assertEquals(1, sprite.velocity);
        // x 328 is column 20, a spike tile on row 28, so the result is 16.
        sprite = probe(5, 328, 447, 0, 600);
        assertEquals("spikes", 16, map.moveSprite(sprite, 0));
        // Bit 4 is the left wall and bit 8 the right; & 12 keeps only those two bits. Wall column
        // 0 ends at x 16, so the sprite is pushed back to 16 plus its half width.
        sprite = probe(5, 26, 448, -1843, 0);
        sprite.facing = 3;
        assertEquals("left wall", 4, map.moveSprite(sprite, 0) & 12);
        assertEquals(16 + sprite.halfWidth, sprite.posX);
        sprite = probe(5, 612, 448, 1843, 0);
        sprite.facing = 1;
        assertEquals("right wall", 8, map.moveSprite(sprite, 0) & 12);

        sprite = probe(5, 200, 446, 0, 600);
        assertEquals("fall lands", 2, map.fallStep(sprite));
        sprite = probe(5, 328, 447, 0, 600);
        assertEquals("fall into spikes", 16, map.fallStep(sprite));

        // slide on pool 4 reflects the shot: off the floor it gives 3 and velocity turns upward,
        // off the wall it gives 12 and speedX turns positive, and on spikes it gives 4.
        sprite = probe(4, 200, 444, 0, 2048);
        assertEquals("bounce off the floor", 3, map.slide(sprite, 7, 7, 0));
        assertTrue(sprite.velocity < 0);
        sprite = probe(4, 20, 408, -2048, 0);
        assertEquals("bounce off the wall", 12, map.slide(sprite, 7, 7, 0));
        assertTrue(sprite.speedX > 0);
        sprite = probe(4, 328, 444, 0, 2048);
        assertEquals("spikes stop a shot", 4, map.slide(sprite, 7, 7, 0));
    }

    @Test
    public void solidItemsPushTheHeroOut() {
        Form hero = Form.hero;
        Form door = level.items[0];
        // -4 sets the same bits as KEY_NUM6, so the hero walks right into the door's left side and
        // stops with the two half widths between the centres; KEY_NUM4 walks it left from the
        // other side.
        Phone.place(hero, door.posX - 30, 448);
        Phone.hold(-4, 8);
        assertEquals("pushed to the left", door.posX - door.halfWidth - hero.halfWidth, hero.posX);
        Phone.place(hero, door.posX + 30, 448);
        Phone.hold(Canvas.KEY_NUM4, 8);
        assertEquals("pushed to the right", door.posX + door.halfWidth + hero.halfWidth, hero.posX);
        // Dropped from 20 px above the door's top, the hero must come to rest standing on the
        // door.
        Phone.place(hero, door.posX, door.posY - door.halfHeight - 20);
        Phone.waitFor("standing on the door", () -> hero.velocity == 0 && hero.posY == door.posY - door.halfHeight);
    }

    @Test
    public void keysMapToActionBits() {
        // Pairs of key code and the inputFlags it sets alone. Arrow codes share bits with 2, 8, 4,
        // 6, 5 and the soft keys. The diagonal keys give sums of two directions, so 49 gives 5 = 1
        // + 4 and 51 gives 9 = 1 + 8, while '#' (35) sets nothing.
        int[][] keys = {{-1, 33}, {50, 33}, {-2, 66}, {56, 66}, {-3, 516}, {52, 516}, {-4, 1032}, {54, 1032},
            {-5, 16}, {53, 16}, {-7, 256}, {-10, 256}, {48, 2048}, {49, 5}, {51, 9}, {55, 6}, {57, 10}, {35, 0}};
        // Run between frames, so the game loop cannot change inputFlags during the checks.
        Phone.between(() -> {
            for (int[] key : keys) {
                Form.inputFlags = 0;
                level.setFlag(key[0]);
                assertEquals("key " + key[0], key[1], Form.inputFlags);
                level.clearFlag(key[0]);
                assertEquals(0, Form.inputFlags);
            }
        });
    }

    @Test
    public void unlockingKeepsTheDemoCap() {
        // With order true, a second unlock raises unlocked from 1 to 2, and repeating it returns
        // false. A third unlock returns true but keeps 2 and sets extraFlag. A bonus id such as 27
        // returns false and only sets bonusLevel.
        assertTrue(GameScreen.order);
        MainMenuScreen.unlocked = 1;
        assertTrue(MainMenuScreen.unlockLevel(1));
        assertEquals(2, MainMenuScreen.unlocked);
        assertTrue(MainMenuScreen.newlyUnlocked);
        assertFalse(MainMenuScreen.unlockLevel(1));
        assertTrue(MainMenuScreen.unlockLevel(2));
        assertEquals("the demo stops at two levels", 2, MainMenuScreen.unlocked);
        assertTrue(GameScreen.extraFlag);
        assertFalse(MainMenuScreen.newlyUnlocked);
        assertFalse(MainMenuScreen.unlockLevel(27));
        assertEquals(27, MainMenuScreen.bonusLevel);
    }
}
