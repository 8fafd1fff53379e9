/*
 * Each test starts level 0 afresh through Phone.playLevel, keeps the level form and Form.hero,
 * then moves the hero by key or by placing it at coordinates and waits for the game loop to react.
 * The hero stands on the ground at y 448, and x values are given as multiples of 16 plus offsets.
 * Assertions read shared static fields of Form such as score, pickupCount, retriesLeft and lines,
 * so each test depends on the fresh start made before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/** Level 0, the platform level, played through the game loop with the phone's keys. */
public class LevelTest {
    Form level;
    Form hero;

    @Before
    public void startLevel() {
        level = Phone.playLevel(0);
        hero = Form.hero;
        // Level 0 must run in mode 1; the level that follows it runs in mode 3.
        assertEquals(1, Form.mode);
    }

    @Test
    public void walkJumpAndDrop() {
        int x = hero.posX;
        Phone.hold(Canvas.KEY_NUM4, 2);
        assertTrue(hero.posX < x);
        // facing becomes 3 after moving left and 1 after moving right.
        assertEquals(3, hero.facing);
        x = hero.posX;
        Phone.hold(-4, 2);
        assertTrue(hero.posX > x);
        assertEquals(1, hero.facing);

        Phone.hold(Canvas.KEY_NUM2, 2);
        // Key 2 lifts the hero above y 448; the landing is recognised by velocity 0 back at y 448.
        assertTrue(hero.posY < 448);
        Phone.waitFor("the landing", () -> hero.velocity == 0 && hero.posY == 448);

        Phone.hold(Canvas.KEY_NUM2, 2);
        Phone.waitFor("the fall", () -> hero.velocity > 0);
        // Pressing key 8 during a fall sets velocity to exactly 3899, after which the hero still
        // lands at y 448.
        Phone.hold(Canvas.KEY_NUM8, 1);
        assertEquals(3899, hero.velocity);
        Phone.waitFor("the landing", () -> hero.velocity == 0 && hero.posY == 448);
    }

    @Test
    public void introMessagePagesWithTheFireKey() {
        Phone.place(hero, 72, 448);
        Phone.waitFor("the intro page", () -> Form.lines != null);
        assertEquals(0, Form.lineIndex);
        // The intro text is longer than one page, so the first press of key 5 advances lineIndex
        // by exactly linesPerPage and the second closes the text.
        assertTrue(Form.lines.length > Form.linesPerPage);
        Phone.hold(Canvas.KEY_NUM5, 1);
        assertEquals(Form.linesPerPage, Form.lineIndex);
        Phone.hold(Canvas.KEY_NUM5, 1);
        Phone.waitFor("the page to close", () -> Form.lines == null);
    }

    @Test
    public void chaserChasesAndIsStomped() {
        Form chaser = level.sprites[0];
        Phone.place(hero, chaser.posX - 60, 448);
        // With the hero 60 pixels to its left, the chaser turns toward it, shown by a negative
        // speedX and facing 3.
        Phone.waitFor("the chase", () -> chaser.speedX < 0 && chaser.facing == 3);
        int score = Form.score;
        Phone.place(hero, chaser.posX, chaser.posY - chaser.halfHeight - 4);
        // A downward velocity of 600 drops the hero onto the chaser; the stomp shows as
        // defaultValue anchor + 1, turns the hero's velocity upward and adds 100 points before the
        // chaser goes.
        Phone.between(() -> hero.velocity = 600);
        Phone.waitFor("the stomp", () -> chaser.defaultValue == chaser.anchor + 1);
        assertTrue(hero.velocity < 0);
        assertEquals(score + 100, Form.score);
        Phone.waitFor("the enemy to go", () -> !chaser.alive);
    }

    @Test
    public void shotDefeatsTheChaser() {
        Form chaser = level.sprites[0];
        Phone.place(hero, chaser.posX - 24, 448);
        Phone.between(() -> hero.facing = 1);
        Phone.hold(Canvas.KEY_NUM5, 1);
        // A shot hit shows as defaultValue anchor + 4, and once the chaser is gone the bullet is
        // no longer alive.
        Phone.waitFor("the hit", () -> chaser.defaultValue == chaser.anchor + 4);
        Phone.waitFor("the enemy to go", () -> !chaser.alive);
        assertFalse(Form.bullet.alive);
    }

    @Test
    public void hazardKillsAndTheHeroRetriesFromTheCheckpoint() {
        Form hazard = level.sprites[1];
        assertEquals(3, Form.retriesLeft);
        Phone.place(hero, hazard.posX - 10, 448);
        // pendingState goes to 10 on the death and back to 0 on the retry, which costs one of the
        // three retries and puts the hero back at (40, 448).
        Phone.waitFor("the death", () -> Form.pendingState == 10);
        Phone.waitFor("the retry", () -> Form.pendingState == 0);
        assertEquals(2, Form.retriesLeft);
        assertEquals(40, hero.posX);
        assertEquals(448, hero.posY);

        // The spikes at x = 20 * 16 + 8 = 328, y 400 kill the hero the same way, leaving one
        // retry.
        Phone.place(hero, 20 * 16 + 8, 400);
        Phone.waitFor("the spikes", () -> Form.pendingState == 10);
        Phone.waitFor("the retry", () -> Form.pendingState == 0);
        assertEquals(1, Form.retriesLeft);
    }

    @Test
    public void pickupsScoreAndTheOrderedRunEndsTheLevel() {
        Form[] pickups = level.enemies;
        Form firstStar = pickups[4];
        Form lastStar = pickups[6];
        Phone.place(hero, firstStar.posX, firstStar.posY);
        Phone.frames(10);
        // A star touched before the coins are taken is still alive ten frames later.
        assertTrue("a star waits for the coins", firstStar.alive);

        for (int i = 0; i < 4; i++) {
            Form pickup = pickups[i];
            Phone.place(hero, pickup.posX, pickup.posY);
            Phone.waitFor("pickup " + i, () -> !pickup.alive);
        }
        // After entries 0 to 3 the score is 3 * 50 + 200 = 350, while pickupCount counts only 3 of
        // them.
        assertEquals(3 * 50 + 200, Form.score);
        assertEquals(3, Form.pickupCount);

        Phone.place(hero, lastStar.posX, lastStar.posY);
        Phone.frames(10);
        // Touching the last star out of order leaves it alive; each star counts once bit 0 of its
        // defaultValue is set, and after all three the level ends on screen 68 with pickupCount 6.
        assertTrue("stars count only in order", lastStar.alive);
        for (int i = 4; i < 7; i++) {
            Form star = pickups[i];
            Phone.place(hero, star.posX, star.posY);
            Phone.waitFor("star " + i, () -> (star.defaultValue & 1) == 1);
        }
        Form result = Phone.waitForScreen(68);
        assertNotNull(result);
        assertEquals(6, Form.pickupCount);
    }

    @Test
    public void shotBoxOpensTheDoor() {
        Form box = level.boxes[0];
        Form door = level.items[0];
        assertTrue(door.alive);
        Phone.place(hero, box.posX - 24, 448);
        Phone.between(() -> hero.facing = 1);
        // Fires only once the camera anchor is within 64 pixels of the hero's x.
        Phone.waitFor("the camera", () -> Math.abs(level.anchor - hero.posX) < 64);
        Phone.hold(Canvas.KEY_NUM5, 1);
        // Destroying the box with the shot also removes the door, which stops being alive.
        Phone.waitFor("the box", () -> !box.alive);
        Phone.waitFor("the door", () -> !door.alive);
    }

    @Test
    public void cameraFollowsTheHeroInsideTheMap() {
        Phone.place(hero, 34 * 16, 448);
        Phone.waitFor("the camera at the right edge", () -> level.anchor == level.frameAttrV);
        // However far right the hero goes, the anchor stops at frameAttrV = 640 - 120 = 520, and
        // at the far left it stops at baseX = 120.
        assertEquals(640 - 120, level.anchor);
        Phone.place(hero, 40, 448);
        Phone.waitFor("the camera at the left edge", () -> level.anchor == level.baseX);
        assertEquals(120, level.anchor);
    }
}
