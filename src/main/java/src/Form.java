/*
 * Advances one frame of a game with gravity and left-right movement. When the object running
 * update() is not alive it acts as the level controller: it pages on-screen text, runs the script
 * tables, moves the hero, its bullet, the actors, linked items and helper sprites under the rules
 * picked by mode and state, steers the camera and repaints. Each position is held twice, as whole
 * pixels and as 8.8 fixed values, so any step that changes one must rebuild the other. The main
 * game state (hero, bullet, mode, state, input flags) is static and seen by every instance, and
 * each frame ends with a wait that stretches it to about 70 ms.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * One type plays two roles. The instance whose update() runs holds the level lists (actors, items,
 * boxes, helpers, templates) and the camera fields. Every sprite-like object (hero, bullet, each
 * actor) is also a Form, moved through posX/posY, fixedX/fixedY and script calls.
 */
public class Form implements Runnable, PlayerListener {

    /**
     * In mode 8, a hit in state 1 while this is set only sends helpers[1] to script 2 and does not
     * restart the level. In mode 3 it turns off bumpCheck.
     */
    public static boolean frozen;
    public MainMenuScreen canvas; // parent canvas
    public boolean alive;
    /**
     * Counts update calls. The start-up block waits until it is above 1, which is the third call
     * if it starts at zero.
     */
    public static int frameCount;
    public static int jumpHeight;
    public static int screenHeight;
    public static int cameraX;
    /**
     * Set once the start-up block has run; this method never clears it, so the block runs once.
     */
    public boolean dirty;
    public boolean active2;
    public static boolean stopped;
    /**
     * The value shown for score, eased toward it each frame in modes 1, 3 and 8.
     */
    public static int scrollPos;
    public static int score;
    public static int tickCount;
    /**
     * While non-null a text page is open: scripts pause unless busy2 is set, and input pages
     * through it.
     */
    public static String[] lines; // text lines
    public static int linesPerPage;
    /**
     * First visible line, moved in steps of linesPerPage and never below 0.
     */
    public static int lineIndex;
    public static int pageCount;
    public int delay;
    /**
     * runScript is called once for each row index, in order, every frame that no open page blocks
     * it.
     */
    public static short[][] tables; // script tables
    /**
     * When set, scripts keep running under an open page, and a finished page does not resume play.
     */
    public static boolean busy2;
    /**
     * A positive value lets key 0x100 on a page run the script at index fireTarget and close the
     * page.
     */
    public static short countdown;
    public static short fireTarget;
    public int currentSlot;
    public static int pendingSound;
    public static boolean dying;
    /**
     * Decides whether closing a page, or key 0x10 in delay 101, resumes play.
     */
    public static boolean canRestart;
    public boolean active;
    public boolean exploding;
    /**
     * Picks the movement model: 1 and 8 share the platform code, 3 has its own, and any other
     * value skips it.
     */
    public static byte mode;
    public static short maxValue;
    public static Form hero; // main actor
    /**
     * Hero control scheme inside a mode. When a page closes, values from 10 to 65 other than 13
     * drop by 10.
     */
    public static int state;
    public static int respawnTimer;
    /**
     * The actionId whose script the hero is running. The value 10 marks a timed sequence that ends
     * in resetLevel.
     */
    public static int pendingState;
    /**
     * Frames since pendingState last changed, or the counter for the sequence under pendingState
     * 10.
     */
    public static int stateTimer;
    /**
     * On the controller it holds the hero's flags from moveSprite: 2 allows a jump, 4 and 8 are
     * side contacts, 16 ends the run. On an item, a positive value is the 1-based index of its
     * linked item.
     */
    public byte collisionFlags2;
    /**
     * Set to 1 by the right key and 3 by the left key. The bullet, helpers and camera look-ahead
     * follow it.
     */
    public int facing;
    public static Form bullet;
    public byte hitFlag;
    public static int bulletSpeed; // speed
    public static byte maxHitCount;
    public static byte hitCount;
    public static byte hitRange;
    /**
     * A shot needs a value above -1, and the bullet jump needs exactly 1.
     */
    public static int bulletTimer;
    public Form[] templates;
    public Form[] actors;
    /**
     * Object whose moveSprite, slide, hitCheck, bumpCheck, fallStep and triggerObjects do the
     * collision work.
     */
    public Form physics;
    /**
     * Whole-pixel position; the code below rebuilds it as fixedX >> 8 and fixedY >> 8 after
     * fixed-point moves.
     */
    public int posX;
    public int posY;
    public int baseX;
    public int originY;
    public int bottomIcon;
    /**
     * Left clamp for the hero in modes 1 and 8 (minus cameraX plus 8). baseX plays this role in
     * mode 3.
     */
    public int leftBound;
    /**
     * Right clamp for the hero, and part of the bullet's horizontal limit together with cameraX.
     */
    public int frameAttrV;
    public int maxY;
    /**
     * Camera goals set each frame just before updateCamera runs.
     */
    public int targetX;
    public int targetY;
    /**
     * Set to 9 normally, or 28 on a frame when the hero had to be clamped near the view edge.
     */
    public int cameraStep;
    public int anchor;
    public int centerY;
    /**
     * For the hero, the script id picked from its motion. For actors, a negative value marks a
     * dead one stored as -(id + 1).
     */
    public int actionId;
    /**
     * Means different things by object: bullet kind (0 moving, 1 animating), actor flags (bit 0
     * exempts physics), item switch state, and the period of phaseOffset on the controller.
     */
    public int defaultValue;
    public int instanceId;
    public int animStep;
    public int fixedX; // 8.8 fixed point
    public int fixedY; // 8.8 fixed point
    /**
     * Horizontal step in 8.8 units, signed by direction. It is backed out of fixedX when a move in
     * state 1 hits. For example, 1843 is about 7.2 pixels.
     */
    public int errorCode;
    /**
     * Vertical speed in 8.8 units, where negative moves up. For example, a jump sets -3003.
     */
    public int velocity;
    public int halfWidth;
    public int halfHeight;
    public int phaseOffset;
    public int offset;
    public Form[] items;
    public Form[] boxes;
    public Form[] helpers;
    public Form[] deathSprites;
    public Form[] endSprites;
    /**
     * Frames left in the current phase of the death sequence in states 10 to 12.
     */
    public static byte deathTimer;
    /**
     * Frames left for delay 100. It reads -1 once that wait ends.
     */
    public static int cameraZoom;
    /**
     * Key bits for this frame. The code clears bits as it consumes them, so later sections see
     * only what is left.
     */
    public static int inputFlags;
    /**
     * Copy of this frame's keys taken before text handling. triggerObjects reads bit 0x10 from it.
     */
    public static int inputLatch;
    public static long sleepTime;
    public long frameStartTime;
    public static Graphics graphics;
    public static short[] scores;
    public static char[] charTable;
    public static byte[] byteTable;
    public static char[][] charNames;
    public static byte[][] charData;
    /**
     * On an item, nonzero when it was hit this frame; it is cleared every frame. On a helper with
     * actionId 3, the index into templates.
     */
    public byte hitSide;
    /**
     * A per-object counter: hero timer, helper lifetime, actor respawn delay, or an item's
     * remembered press.
     */
    public short duration;
    public static Thread gameThread;
    public GameScreen screen;
    public static GameScreen gameScreen;
    public String message;
    public Vector queue;
    public static Player player;
    public static volatile int loopCounter;
    public static int levelLength;
    public static int sleepFrames;
    public byte[] buffer;

    /**
     * Runs one frame and returns active2. The whole world update sits under !alive; otherwise the
     * call only paces time. Within the frame the order is fixed: scripts and text input first,
     * then the mode logic reads the flags left over, then collisions, camera and repaint.
     */
    public boolean update() {
        // One-time start-up: it hides the active screen and flushes the repaint before any sound
        // is started.
        if (!dirty && frameCount > 1) {
            dirty = true;
            ((GameScreen) canvas).setActiveScreen((Form) null);
            ((Canvas) canvas).serviceRepaints();
            playSound(GameScreen.out);
            // A negative pendingSound means nothing is queued. Otherwise it starts with both extra
            // arguments at zero.
            if (pendingSound >= 0) {
                startSound(pendingSound, (short) 0, (short) 0);
            }
        }
        // Taken before any work, so the wait at the end subtracts the whole frame's cost.
        frameStartTime = System.currentTimeMillis();
        frameCount++;
        if (!alive) {
            // Script tables advance only with no page open, or when busy2 lets them run under one.
            if (lines == null || busy2) {
                for (int i = 0; i < tables.length; i++) {
                    runScript(i);
                }
            }
            // The copy is taken before text handling and mode code clear bits, so triggerObjects
            // can still see this frame's 0x10 later.
            inputLatch = inputFlags;
            // The label lets delay 101 leave all page handling at once and skip the pageDone step.
            textInput: {
                if (lines != null) {
                    boolean pageDone = false;
                    // Each key moves lineIndex by a whole page. With 10 lines and 4 per page, 0x40
                    // steps 0, 4, 8 and then stays, since 8 + 4 is not below 10. 0x20 steps back
                    // and clamps at 0. 0x80 acts like 0x40 but sets pageDone when the last page is
                    // already showing.
                    if (inputFlags != 0) { // input
                        if ((inputFlags & 32) != 0) { // 0x20
                            lineIndex -= linesPerPage;
                            if (lineIndex < 0) {
                                lineIndex = 0;
                            }
                        } else if ((inputFlags & 64) != 0) { // 0x40
                            if (lineIndex + linesPerPage < lines.length) {
                                lineIndex += linesPerPage;
                            }
                        } else if ((inputFlags & 128) != 0) { // 0x80
                            if (lineIndex + linesPerPage < lines.length) {
                                lineIndex += linesPerPage;
                            } else {
                                pageDone = true;
                            }
                        } else if ((inputFlags & 272) != 0) { // 0x110
                            if ((inputFlags & 256) != 0 && countdown > 0) { // 0x100
                                runScript(fireTarget);
                                pageDone = true;
                            } else if (lineIndex + linesPerPage < lines.length) {
                                lineIndex += linesPerPage;
                                inputFlags = 0;
                                inputLatch = 0;
                            } else {
                                pageDone = true;
                            }
                        }

                        // Called after any input, even one that matched none of the branches
                        // above.
                        computeScroll();
                    }
                    // A non-negative delay holds the page open until a condition is met. Every
                    // branch that ends the wait sets delay to -1.
                    if (delay >= 0) {
                        switch (delay) {
                            case 1:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                // wait until the hero reaches this action
                                if (delay == hero.actionId) {
                                    pageDone = true;
                                    delay = -1;
                                }
                                break;
                            case 2:
                            case 3:
                                // Delays 2 and 3 accept either action and resume play directly
                                // instead of setting pageDone. Input is cleared, active is set, a
                                // state from 10 to 65 other than 13 drops by 10 (11 becomes 1, 43
                                // becomes 33) and the bullet is hidden.
                                if (hero.actionId == 3 || hero.actionId == 2) {
                                    delay = -1;
                                    clearInput();
                                    active = true;
                                    if (state >= 10 && state != 13 && state < 66) {
                                        state -= 10;
                                    }
                                    busy2 = false;
                                    bullet.setVisible(false);
                                }
                                break;
                            case 100:
                                // The test reads the value before the decrement. Starting at 3 it
                                // reads 3, 2, 1, then 0 on the fourth frame, which ends the wait.
                                // A pageDone from input also ends it, and both paths leave
                                // cameraZoom at -1.
                                if (cameraZoom-- == 0) {
                                    pageDone = true;
                                    delay = -1;
                                    cameraZoom = -1;
                                } else if (pageDone) {
                                    delay = -1;
                                    cameraZoom = -1;
                                }
                                break;
                            case 101:
                                // Key 0x10 ends the wait, resumes play only if canRestart is set,
                                // and leaves inputFlags at exactly 0x10, so the mode code still
                                // sees that key this frame. Key 0x100 ends the wait without
                                // resuming. Any other input is discarded.
                                if ((inputFlags & 16) != 0) { // 0x10
                                    delay = -1;
                                    clearInput();
                                    if (canRestart) {
                                        active = true;
                                        if (state >= 10 && state != 13 && state < 66) {
                                            state -= 10;
                                        }
                                    }
                                    inputFlags = 16; // 0x10
                                    busy2 = false;
                                } else if ((inputFlags & 256) != 0) { // 0x100
                                    delay = -1;
                                } else {
                                    inputFlags = 0;
                                }
                                break textInput;
                            default:
                                break;
                        }
                    }
                    // A finished page resumes play only when no script is busy. Bit 0x10 is
                    // cleared so the key that closed the page does not also shoot this frame.
                    if (pageDone && !busy2) {
                        clearInput();
                        if (canRestart) {
                            active = true;
                            if (state >= 10 && state != 13 && state < 66) {
                                state -= 10;
                            }
                        }
                        if (bullet != null) {
                            bullet.setVisible(false);
                        }
                        busy2 = false;
                        inputFlags &= -17; // ~0x10
                    }
                }
            }
            // Bit 0x100 only serves the text page, so it is removed from both copies before the
            // mode logic runs.
            inputFlags &= -257; // ~0x100
            inputLatch &= -257; // ~0x100
            // Modes 1 and 8 share this branch; mode 8 differs only inside state 1.
            switch (mode) {
                case 1:
                case 8:
                    // The shown score climbs by about a tenth of the gap plus one each frame, then
                    // clamps. From 0 toward 100: 0 + (120/10 + 1) = 13, then 13 + (107/10 + 1) =
                    // 24, and so on until it equals 100.
                    if (scrollPos < score) {
                        scrollPos += (score - scrollPos + 20) / 10 + 1;
                        if (scrollPos > score) {
                            scrollPos = score;
                        }
                    }

                    // hero.duration counts down unless it is -1. When it drops below -1 it settles
                    // at -1 and turns an actionId of 7 into 4. Direction keys set it to -1, which
                    // stops the count.
                    if (hero.duration != -1) {
                        hero.duration--;
                        if (hero.duration < -1) {
                            hero.duration = -1;
                            if (hero.actionId == 7) {
                                hero.actionId = 4;
                            }
                        }
                    }
                    switch (state) {
                        case 1:
                            tickCount++;
                            // Flight speed in state 1: below -443 it gains 300 per frame,
                            // otherwise 56, and it is capped at 336. After 0x01 sets -443 the next
                            // frames give -387, -331 and so on. The cap is applied before the
                            // keys, so the 672 set by 0x02 lasts one frame.
                            if (hero.velocity < -443) {
                                hero.velocity += 300;
                            } else {
                                hero.velocity += 56;
                            }
                            if (hero.velocity > 336) {
                                hero.velocity = 336;
                            }
                            if (inputFlags != 0) {
                                if ((inputFlags & 1) != 0) {
                                    hero.velocity = -443;
                                }
                                if ((inputFlags & 2) != 0) {
                                    hero.velocity = 672;
                                }
                                if ((inputFlags & 4) != 0) {
                                    // Side speed in state 1 moves in steps. Left turns 614 into 0,
                                    // 0 into -614, and any negative value into -1228; right
                                    // mirrors it. Each press clears inputFlags, so with both keys
                                    // held only left is handled.
                                    if (hero.errorCode > 0) {
                                        hero.errorCode = 0;
                                    } else if (hero.errorCode == 0) {
                                        hero.errorCode = -614;
                                        hero.facing = 3;
                                    } else if (hero.errorCode < 0) {
                                        hero.errorCode = -1228;
                                        hero.facing = 3;
                                    }
                                    inputFlags = 0;
                                    hero.duration = -1;
                                }
                                if ((inputFlags & 8) != 0) {
                                    if (hero.errorCode < 0) {
                                        hero.errorCode = 0;
                                    } else if (hero.errorCode == 0) {
                                        hero.errorCode = 614;
                                        hero.facing = 1;
                                    } else if (hero.errorCode > 0) {
                                        hero.errorCode = 1228;
                                        hero.facing = 1;
                                    }
                                    inputFlags = 0;
                                    hero.duration = -1;
                                }
                                // Outside mode 8, key 0x10 leaves state 1 for state 0 and sends
                                // helpers[1] to script 2. The break skips the rest of this state's
                                // movement for the frame.
                                if ((inputFlags & 16) != 0 && mode != 8) { // 0x10
                                    state = 0;
                                    inputFlags = 0;
                                    if (helpers != null && helpers.length > 1) {
                                        helpers[1].setScript(2);
                                    }
                                    break;
                                }
                            }
                            // While in state 1, a dead helpers[1] is revived at the hero's
                            // position with script 1, and each revival forces the hero's actionId
                            // to 16.
                            if (helpers != null && helpers.length > 1) {
                                Form jumpHelper = helpers[1];
                                if (!jumpHelper.alive) {
                                    hero.actionId = 16;
                                    jumpHelper.posX = hero.posX;
                                    jumpHelper.posY = hero.posY;
                                    jumpHelper.setScript(1);
                                    jumpHelper.setVisible(true);
                                }
                            }
                            hero.step();
                            // Keeps the hero below the top edge. Velocity 1 turns it downward, and
                            // fixedY is rebuilt so both coordinates agree.
                            if (hero.posY < hero.halfHeight + 2) {
                                hero.posY = hero.halfHeight + 2;
                                hero.fixedY = hero.posY << 8;
                                hero.velocity = 1;
                            }
                            // On a hit, this frame's errorCode and velocity are subtracted back
                            // out of the fixed position, the pixel position is rebuilt, and state
                            // 1 ends. In mode 8 an unfrozen game restarts the level instead.
                            if (physics.hitCheck(hero)) {
                                hero.fixedX -= hero.errorCode;
                                hero.fixedY -= hero.velocity;
                                hero.posX = hero.fixedX >> 8;
                                hero.posY = hero.fixedY >> 8;
                                hero.errorCode = 0;
                                hero.velocity = -1;
                                state = 0;
                                if (mode == 8) {
                                    if (frozen) {
                                        if (helpers != null && helpers.length > 1) {
                                            helpers[1].setScript(2);
                                        }
                                    } else {
                                        restartLevel();
                                    }
                                } else if (helpers != null && helpers.length > 1) {
                                    helpers[1].setScript(2);
                                }
                            }
                            break;
                        case 10:
                        case 11:
                        case 12:
                            // While dying, the hero drops with no side speed until moveSprite
                            // reports flag 2, which clears dying. Until then actionId stays 4.
                            if (dying) {
                                hero.errorCode = 0;
                                collisionFlags2 = physics.moveSprite(hero, 0);
                                if ((collisionFlags2 & 2) != 0) {
                                    dying = false;
                                } else {
                                    hero.actionId = 4;
                                }
                            }
                            inputFlags = 0;
                            inputLatch = 0;
                            // Two phases. While exploding, the hero is pinned to deathSprites[0];
                            // when deathTimer hits 0 it restarts at 10. The second phase then
                            // swaps deathSprites[0] for endSprites[0] and returns to state 0 with
                            // hero script 0. Starting at 3, the sequence takes 3 + 10 frames.
                            if (deathTimer > 0) {
                                if (exploding) {
                                    deathTimer--;
                                    if (deathTimer == 0) {
                                        deathTimer = 10;
                                        exploding = false;
                                        hero.errorCode = 0;
                                        hero.velocity = 0;
                                        deathSprites[0].setScript(5);
                                        deathSprites[0].advanceScript();
                                    }
                                    hero.posX = deathSprites[0].posX;
                                    hero.posY = deathSprites[0].posY;
                                    hero.fixedX = hero.posX << 8;
                                    hero.fixedY = hero.posY << 8;
                                } else {
                                    deathTimer--;
                                    if (deathTimer == 0) {
                                        deathSprites[0].setVisible(false);
                                        endSprites[0].setVisible(true);
                                        endSprites[0].setScript(4);
                                        endSprites[0].advanceScript();
                                        exploding = false;
                                        active = true;
                                        state = 0;
                                        inputFlags = 0;
                                        hero.setScript(0);
                                        hero.advanceScript();
                                        pendingState = 0;
                                        hero.actionId = 0;
                                    }
                                }
                            }
                            // respawnTimer keeps counting every frame. The hero steps only once it
                            // is below zero.
                            respawnTimer--;
                            if (respawnTimer < 0) hero.step();
                            break;
                        case 13:
                            // Discards all input and leaves the hero unmoved.
                            inputFlags = 0;
                            inputLatch = 0;
                            break;
                        // Only key 0x10 counts here. With no live bullet it shoots. With a live
                        // bullet of defaultValue 0 while bulletTimer is 1, it jumps at -3003 into
                        // state 1.
                        case 33:
                            if ((inputFlags & 16) != 0) { // 0x10, shoot
                                if (!bullet.alive && bulletTimer > -1) {
                                    if (pendingState != 9 && pendingState != 9 && hero.actionId != 7 && hero.actionId != 8) {
                                        bullet.setScript(0);
                                        bullet.advanceScript();
                                        bullet.setVisible(true);
                                        // The bullet starts at the hero's edge on the facing side
                                        // and three quarters of halfHeight above posY; with
                                        // halfHeight 16 that is 12 pixels up. Its fixed
                                        // coordinates are set from the same pixels.
                                        int muzzleOffset = hero.facing == 1 ? hero.halfWidth : -hero.halfWidth;
                                        bullet.posX = hero.posX + muzzleOffset;
                                        bullet.fixedX = bullet.posX << 8;
                                        bullet.posY = hero.posY - (hero.halfHeight * 3 >> 2);
                                        bullet.fixedY = bullet.posY << 8;
                                        // Only errorCode carries the facing sign; velocity takes
                                        // bulletSpeed as is.
                                        if (hero.facing == 1) {
                                            bullet.errorCode = bulletSpeed;
                                        } else {
                                            bullet.errorCode = -bulletSpeed;
                                        }
                                        bullet.velocity = bulletSpeed;
                                        // Each shot resets hitCount and shows helpers[0] for
                                        // duration 5. It also sets animStep to 1, which the helper
                                        // loop resets to -1 six frames later.
                                        hitCount = 0;
                                        helpers[0].setVisible(true);
                                        helpers[0].setScript(0);
                                        helpers[0].duration = 5;
                                        hero.animStep = 1;
                                        playSound(8);
                                    }
                                    break;
                                }
                                if (bullet.alive && bullet.defaultValue == 0 && bulletTimer + 1 == 2) {
                                    hero.velocity = -3003;
                                    bullet.setVisible(false);
                                    state = 1;
                                    hero.actionId = 2;
                                }
                            }
                            break;
                        // No hero control runs, but the bullet, actor, item and camera code below
                        // still does.
                        case 66:
                            break;
                        default:
                            tickCount++;
                            if (inputFlags != 0) {
                                // A jump needs velocity 0 and flag 2 in collisionFlags2, which
                                // moveSprite left from the previous frame or which an actor
                                // landing set. With actionId 8, the key instead gives side speed
                                // 460 in the facing direction.
                                if ((inputFlags & 1) != 0) { // 0x01, jump
                                    if (hero.velocity == 0 && (collisionFlags2 & 2) != 0) {
                                        hero.velocity = -3003;
                                        hero.duration = -1;
                                    } else if (hero.actionId == 8) {
                                        int direction = hero.facing == 1 ? 1 : -1;
                                        hero.errorCode = direction * 460;
                                    }
                                } else if ((inputFlags & 2) != 0) { // down
                                    if ((collisionFlags2 & 4) != 0 || (collisionFlags2 & 8) != 0) {
                                        hero.duration = 0;
                                    } else if (hero.velocity < 0) {
                                        hero.velocity = 1;
                                    } else if (hero.velocity > 0) {
                                        hero.velocity = 3899;
                                    }
                                    if ((inputFlags & 4) == 0 && (inputFlags & 8) == 0) { // neither left nor right
                                        hero.errorCode = 0;
                                    }
                                }
                                // Turning around while actionId is 7 or 8 resets it to 4; with 8
                                // it also sets velocity 1. Both keys set ±1843, so if both are
                                // held, right wins because it is tested last.
                                if ((inputFlags & 4) != 0) { // left
                                    if (hero.facing == 1) {
                                        if (hero.actionId == 7) {
                                            hero.actionId = 4;
                                        } else if (hero.actionId == 8) {
                                            hero.velocity = 1;
                                            hero.actionId = 4;
                                        }
                                    }
                                    hero.errorCode = -1843;
                                    hero.facing = 3;
                                    hero.duration = -1;
                                }
                                if ((inputFlags & 8) != 0) { // right
                                    if (hero.facing == 3) {
                                        if (hero.actionId == 7) {
                                            hero.actionId = 4;
                                        } else if (hero.actionId == 8) {
                                            hero.velocity = 1;
                                            hero.actionId = 4;
                                        }
                                    }
                                    hero.errorCode = 1843;
                                    hero.facing = 1;
                                    hero.duration = -1;
                                }
                                // Same shot logic as state 33, but this bullet jump uses velocity
                                // -2252 and keeps actionId. Bit 0x10 is cleared afterwards, so
                                // triggerObjects sees it only through inputLatch.
                                if ((inputFlags & 16) != 0) { // shoot 0x10
                                    if (!bullet.alive && bulletTimer > -1) {
                                        if (pendingState != 9 && pendingState != 9 && hero.actionId != 7 && hero.actionId != 8) {
                                            bullet.setScript(0);
                                            bullet.advanceScript();
                                            bullet.setVisible(true);
                                            int muzzleOffset = hero.facing == 1 ? hero.halfWidth : -hero.halfWidth;
                                            bullet.posX = hero.posX + muzzleOffset;
                                            bullet.fixedX = bullet.posX << 8;
                                            bullet.posY = hero.posY - (hero.halfHeight * 3 >> 2);
                                            bullet.fixedY = bullet.posY << 8;
                                            if (hero.facing == 1) {
                                                bullet.errorCode = bulletSpeed;
                                            } else {
                                                bullet.errorCode = -bulletSpeed;
                                            }
                                            bullet.velocity = bulletSpeed;
                                            hitCount = 0;
                                            helpers[0].setVisible(true);
                                            helpers[0].setScript(0);
                                            helpers[0].duration = 5;
                                            hero.animStep = 1;
                                            playSound(8);
                                        }
                                    } else if (bullet.alive && bullet.defaultValue == 0 && bulletTimer + 1 == 2) {
                                        hero.velocity = -2252;
                                        bullet.setVisible(false);
                                        state = 1;
                                    }
                                    inputFlags &= -17; // ~0x10
                                }
                            } else {
                                // With no key held, side motion stops at once.
                                hero.errorCode = 0;
                            }
                            // Bit 0x8000 is added to the keys passed to moveSprite. A result of
                            // exactly 16 calls triggerEnd and skips the animation choice.
                            collisionFlags2 = physics.moveSprite(hero, inputFlags | '\u8000');
                            if (collisionFlags2 == 16) {
                                triggerEnd();
                            } else {
                                // actionId follows motion. Standing: 1 when moving sideways, 9
                                // when pressing into a side flag, else 0. Rising: 3 or 2 unless 8
                                // or 28 is active. Falling: 5 when moving sideways, 6 at velocity
                                // 3600 or more, else 4, unless 7 is active. For example, velocity
                                // 4000 with no side speed gives 6.
                                if (hero.velocity == 0) {
                                    if (hero.errorCode != 0) {
                                        hero.actionId = 1;
                                    } else if ((collisionFlags2 & 12) != 0 && (inputFlags & 12) != 0) { // 0x0C colliding left or right
                                        if (hero.actionId != 7) {
                                            hero.actionId = 9;
                                        }
                                    } else if (hero.actionId != 0 && hero.actionId != 27 && hero.actionId != 27) {
                                        hero.actionId = 0;
                                    }
                                } else if (hero.velocity < 0) {
                                    if (hero.actionId != 8 && hero.actionId != 28) {
                                        if (hero.errorCode != 0) {
                                            hero.actionId = 3;
                                        } else {
                                            hero.actionId = 2;
                                        }
                                    }
                                } else if (hero.actionId != 7) {
                                    if (hero.errorCode != 0) {
                                        hero.actionId = 5;
                                    } else if (hero.velocity >= 3600) {
                                        hero.actionId = 6;
                                    } else {
                                        hero.actionId = 4;
                                    }
                                }
                                hero.step();
                                // The 4-pixel drop lasts only through the overlap test, because
                                // posY is rebuilt from fixedY below.
                                if (hero.actionId == 27) {
                                    hero.posY += 4;
                                }
                                int overlap;
                                // resolveOverlap returns side bits against items. A nonzero result
                                // overrides the pick above: 1 when moving sideways, 9 for contact
                                // on bits 4 or 8, else 0.
                                if ((overlap = resolveOverlap(items, hero, -99, true)) != 0) {
                                    if (hero.errorCode == 0) {
                                        if ((overlap & 12) != 0) {
                                            hero.actionId = 9;
                                        } else if (pendingState != 0 && hero.actionId != 5) {
                                            hero.actionId = 0;
                                        } else {
                                            hero.actionId = 0;
                                        }
                                    } else {
                                        hero.actionId = 1;
                                    }
                                }
                                // Rebuilding from fixedY drops any pixel-only change to posY made
                                // above.
                                hero.posY = hero.fixedY >> 8;
                            }
                    }
                    // A bullet with defaultValue 0 is slid and tested; one with defaultValue 1
                    // only animates.
                    if (bullet.alive) {
                        if (bullet.defaultValue == 0) {
                            bullet.advanceScript();
                            hitFlag = physics.slide(bullet, 7, 7, 0);
                            // A nonzero slide counts a hit, and the bullet hides after maxHitCount
                            // hits; with 2 it survives two and hides on the third. With no hit it
                            // hides when checkBlocked fails or it leaves x from 0 to frameAttrV +
                            // cameraX or y from 0 to maxY + half the screen.
                            if (hitFlag != 0) {
                                hitCount++;
                                if (hitCount > maxHitCount) {
                                    bullet.setVisible(false);
                                }
                            } else if (!checkBlocked(bullet, hitRange) || bullet.posX < 0 || bullet.posX > frameAttrV + cameraX
                                    || bullet.posY < 0 || bullet.posY > maxY + (screenHeight >> 1)) {
                                bullet.setVisible(false);
                            }
                            // widen the bullet while testing it against items
                            int savedHalfWidth = bullet.halfWidth;
                            // For the item test only, the half width grows to (halfWidth + 1) * 3,
                            // so 2 becomes 9. It is restored before boxes are tested.
                            bullet.halfWidth = (savedHalfWidth + 1) * 3;
                            for (int i = 0; i < items.length; i++) {
                                if (bullet.collidesWith(items[i])) {
                                    bullet.setVisible(false);
                                }
                            }
                            bullet.halfWidth = savedHalfWidth;
                            for (int i = 0; i < boxes.length; i++) {
                                Form box = boxes[i];
                                // Only boxes with bit 2 in actionId react. A hit triggers the
                                // box's objects, moves it to script anchor + 1 and zeroes
                                // actionId, so it stops reacting unless that bit is set again.
                                if ((box.actionId & 2) != 0 && bullet.collidesWith(box)) {
                                    physics.triggerObjects(box, true);
                                    bullet.setVisible(false);
                                    box.setScript(box.anchor + 1);
                                    box.advanceScript();
                                    box.actionId = 0;
                                }
                            }
                        } else if (bullet.defaultValue == 1) {
                            bullet.advanceScript();
                        }
                    }
                    // Actors run in array order. An actor is handled while it is alive and
                    // checkBlocked(actor, 1) holds; otherwise it drops to the respawn branch.
                    for (int i = 0; i < actors.length; i++) {
                        Form actor = actors[i];
                        if (actor.alive && checkBlocked(actor, 1)) {
                            actor.advanceScript();
                            actor.active = true;
                            // With bit 0 of defaultValue set, the actor only animates: no falling,
                            // no hero contact, no bullet test.
                            if ((actor.defaultValue & 1) == 0) {
                                physics.fallStep(actor);
                                // After a nonzero step, an actor more than half a screen below
                                // maxY is removed and skipped. Otherwise it is separated from
                                // actors (index i) and from items (index -(i + 1)).
                                if (actor.step() != 0) {
                                    if (actor.posY - (screenHeight >> 1) > maxY) {
                                        actor.removeSelf();
                                        continue;
                                    }
                                    resolveOverlap(actors, actor, i, false);
                                    resolveOverlap(items, actor, -1 * (i + 1), false);
                                }

                                if (actor.collidesWith(hero)) {
                                    // In state 1, touching an actor only ends state 1, through a
                                    // live helpers[1] with defaultValue 0.
                                    if (state == 1) {
                                        if (helpers != null && helpers.length > 1 && helpers[1].alive && helpers[1].defaultValue == 0) {
                                            helpers[1].setScript(2);
                                            state = 0;
                                        }
                                    } else if (actor.velocity != 0) {
                                        // The right side is how far hero.fixedY lies below a line
                                        // (actor.halfHeight - 1) pixels above the actor. Example:
                                        // actor at 100 with halfHeight 8 puts the line at 93; a
                                        // hero at 96 gives 768, so a fall of 700 passes (701 <=
                                        // 768). Then the actor's own velocity is tested the same
                                        // way against the hero: if it passes, the actor switches
                                        // to script defaultValue + 1 and triggerEnd runs; if not,
                                        // the hero is set flush beside the actor.
                                        if (hero.velocity + 1 <= hero.fixedY - (actor.fixedY - ((actor.halfHeight - 1) << 8))) {
                                            if (actor.velocity + 1 > actor.fixedY - (hero.fixedY - ((hero.halfHeight - 1) << 8))) {
                                                actor.setScript(actor.defaultValue + 1);
                                                actor.advanceScript();
                                                triggerEnd();
                                            } else {
                                                if (hero.posX < actor.posX) {
                                                    hero.posX = actor.posX + 1 - actor.halfWidth - hero.halfWidth;
                                                } else {
                                                    hero.posX = actor.posX - 1 + actor.halfWidth + hero.halfWidth;
                                                }
                                                hero.actionId = 9;
                                                hero.fixedX = hero.posX << 8;
                                            }
                                        }
                                    } else if (hero.velocity + 1 > hero.fixedY - (actor.fixedY - ((actor.halfHeight - 1) << 8))) {
                                        // hero lands on top of the actor
                                        if (hero.errorCode == 0) {
                                            // Standing on the actor gives actionId 0, or 1 when
                                            // moving sideways.
                                            if (pendingState != 4 && pendingState != 5) {
                                                hero.actionId = 0;
                                            } else {
                                                hero.actionId = 0;
                                            }
                                        } else {
                                            hero.actionId = 1;
                                        }

                                        // Only a landing at exactly 3899, the down-key fall speed,
                                        // calls advanceState on the actor.
                                        if (hero.velocity == 3899) {
                                            advanceState(actor);
                                        }

                                        // The hero is set on the actor's top (posY minus
                                        // halfHeight) and takes the smaller of the two velocities.
                                        // Flag 2 is added, so the next frame's jump test accepts
                                        // it.
                                        hero.posY = actor.posY - actor.halfHeight;
                                        hero.fixedY = hero.posY << 8;
                                        if (hero.velocity < actor.velocity) {
                                            hero.velocity = hero.velocity;
                                        } else {
                                            hero.velocity = actor.velocity;
                                        }

                                        collisionFlags2 |= 2;
                                    } else if (hero.errorCode != 0) {
                                        // hero pushes the actor sideways
                                        hero.actionId = 9;
                                        // The push is the pixel overlap shifted into fixed units,
                                        // since + and - bind tighter than <<. Hero at 50 with
                                        // halfWidth 8 and actor at 60 with halfWidth 6 give (58 -
                                        // 54) << 8 = 1024. Actors with actionId 4 or 8 only creep
                                        // 256, and the hero is set flush against them instead.
                                        if (hero.errorCode > 0) {
                                            if (actor.actionId != 4 && actor.actionId != 8) {
                                                actor.errorCode = hero.posX + hero.halfWidth - (actor.posX - actor.halfWidth) << 8;
                                            } else {
                                                actor.errorCode = 256;
                                                hero.posX = actor.posX + 1 - hero.halfWidth - actor.halfWidth;
                                                hero.fixedX = hero.posX << 8;
                                                hero.actionId = 9;
                                            }
                                            actor.facing = 1;
                                        } else if (hero.errorCode < 0) {
                                            if (actor.actionId != 4 && actor.actionId != 8) {
                                                actor.errorCode = hero.posX - hero.halfWidth - (actor.posX + actor.halfWidth) << 8;
                                            } else {
                                                actor.errorCode = -256;
                                                hero.posX = actor.posX - 1 + hero.halfWidth + actor.halfWidth;
                                                hero.fixedX = hero.posX << 8;
                                                hero.actionId = 9;
                                            }
                                            actor.facing = 3;
                                        }
                                        byte pushFlags;
                                        // The actor moves through moveSprite first. A result of 16
                                        // advances its state and skips the rest of this actor,
                                        // including the bullet test.
                                        if ((pushFlags = physics.moveSprite(actor, 0)) == 16) {
                                            advanceState(actor);
                                            continue;
                                        }
                                        // The push itself is then added to fixedX and posX is
                                        // rebuilt.
                                        actor.fixedX += actor.errorCode;
                                        actor.posX = actor.fixedX >> 8;
                                        // If the pushed actor is stopped by a wall, another actor
                                        // or an item side, the hero is set flush against it. Each
                                        // earlier actor still holding a push in targetY is set
                                        // flush on the hero's pushing side and cleared. The ||
                                        // order means each overlap call runs only when the tests
                                        // before it found nothing.
                                        if ((pushFlags & 12) != 0 || resolveOverlap(actors, actor, i, true) != 0
                                                || (resolveOverlap(items, actor, -1 * (i + 1), false) & 12) != 0) {
                                            if (hero.errorCode > 0) {
                                                hero.posX = actor.posX - actor.halfWidth - hero.halfWidth;
                                                for (int prev = 0; prev < i; prev++) {
                                                    if (actors[prev].targetY != 0) {
                                                        actors[prev].posX = hero.posX + hero.halfWidth + actors[prev].halfWidth;
                                                        actors[prev].fixedX = actors[prev].posX << 8;
                                                        actors[prev].targetY = 0;
                                                    }
                                                }
                                            } else if (hero.errorCode < 0) {
                                                hero.posX = actors[i].posX + actors[i].halfWidth + hero.halfWidth;
                                                for (int prev = 0; prev < i; prev++) {
                                                    if (actors[prev].targetY != 0) {
                                                        actors[prev].posX = hero.posX - hero.halfWidth - actors[prev].halfWidth;
                                                        actors[prev].fixedX = actors[prev].posX << 8;
                                                        actors[prev].targetY = 0;
                                                    }
                                                }
                                            }

                                            hero.fixedX = hero.posX << 8;
                                        }

                                        // targetY keeps this frame's push for the chain fix-up
                                        // made by later actors, and errorCode is zeroed after use.
                                        actor.targetY = actor.errorCode;
                                        actor.errorCode = 0;
                                    }
                                }

                                // A live bullet touching the actor is hidden and advances the
                                // actor's state, whether or not the hero touched it.
                                if (bullet.alive && bullet.isOverlapping(actor)) {
                                    bullet.setVisible(false);
                                    advanceState(actor);
                                }
                            }
                        } else {
                            // Actors not handled lose active and any stored push. A dead actor
                            // with negative actionId and a positive duration counts down; at 1 it
                            // revives only if neither the hero nor another live actor overlaps it,
                            // else it retries from 2. Without a duration it revives once the hero
                            // is clear. Revival maps -5 back to 4.
                            actor.active = false;
                            actor.targetY = 0;
                            if (!actor.alive && actor.actionId < 0) {
                                if (actor.duration > 0) {
                                    actor.duration--;
                                    if (actor.duration == 1) {
                                        // respawn only when nothing stands in the way
                                        boolean blocked = actor.collidesWith(hero);
                                        for (int other = 0; other < actors.length; other++) {
                                            if (actors[other].alive && other != i) {
                                                blocked |= actors[other].collidesWith(actor);
                                            }
                                        }
                                        if (blocked) {
                                            actor.duration = 2;
                                        } else {
                                            actor.duration = -1;
                                            actor.actionId = -actor.actionId - 1;
                                            actor.alive = true;
                                        }
                                    }

                                } else if (!actor.collidesWith(hero)) {
                                    actor.actionId = -actor.actionId - 1;
                                    actor.alive = true;
                                }
                            }
                        }
                    }
                    // An item with positive collisionFlags2 watches items[collisionFlags2 - 1].
                    // The link counts as pressed when its hitSide is set this frame, or when a
                    // remembered actor still touches it with halfHeight widened by 3 (duration -1
                    // means actors[0], -3 means actors[2]). A fresh hitSide is stored in duration,
                    // with -99 becoming 0.
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].collisionFlags2 > 0) {
                            Form item = items[i];
                            Form linked = items[item.collisionFlags2 - 1];
                            int pressed = linked.hitSide != 0 ? 1 : 0;
                            if (pressed == 0) {
                                if (item.duration < 0) {
                                    int actorIndex = -(item.duration + 1);
                                    int savedHalfHeight = linked.halfHeight;
                                    linked.halfHeight += 3;
                                    if (linked.collidesWith(actors[actorIndex])) {
                                        pressed = 1;
                                    } else {
                                        item.duration = 0;
                                    }

                                    linked.halfHeight = savedHalfHeight;
                                }
                            } else {
                                item.duration = (short) linked.hitSide;
                                if (item.duration == -99) {
                                    item.duration = 0;
                                }
                            }
                            linked.hitSide = 0;
                            // Toggling needs item.defaultValue to equal item.anchor when pressed,
                            // or item.anchor + 2 when released. After checkTrigger, the linked
                            // item gets script linked.anchor + 2 when pressed or linked.anchor
                            // when released, and sound 10 plays.
                            if (item.defaultValue == item.anchor + ((1 - pressed) << 1)) {
                                checkTrigger(items, i, pressed, 8);
                                linked.setScript(linked.anchor + (pressed << 1));
                                playSound(10);
                            }
                        }
                    }

                    // These run after all collision handling. State 13 skips triggerObjects, which
                    // gets this frame's latched 0x10.
                    updateSprites();
                    updateEnemies();
                    if (state != 13) {
                        physics.triggerObjects(hero, (inputLatch & 16) != 0);
                    }
                    // The hero is clamped only near the view edge: within 16 pixels of anchor ±
                    // cameraX, or near the top or bottom of centerY ± half the screen. Then posX
                    // is limited to leftBound - cameraX + 8 through frameAttrV + cameraX - 8.
                    if (active) {
                        cameraStep = 9;
                        if (hero.posX < anchor - cameraX + 16 || hero.posX > anchor + cameraX - 16
                                || hero.posY < centerY - (screenHeight >> 1) + hero.halfHeight + 1
                                || hero.posY > centerY + (screenHeight >> 1) - 16) {
                            if (hero.posX < leftBound - cameraX + 8) {
                                hero.posX = leftBound - cameraX + 8;
                            } else if (hero.posX > frameAttrV + cameraX - 8) {
                                hero.posX = frameAttrV + cameraX - 8;
                            } else {
                                hero.posX = hero.posX;
                            }
                            // One step of velocity is looked ahead: a hero about to pass
                            // halfHeight + 1 is pinned there and sent down, and one more than half
                            // a screen minus 4 below maxY resets the level. Both fixed coordinates
                            // are then rebuilt.
                            if (hero.posY + (hero.velocity >> 8) < hero.halfHeight + 1) {
                                hero.posY = hero.halfHeight + 1;
                                hero.velocity = 1;
                            } else if (hero.posY > maxY + (screenHeight >> 1) - 4) {
                                resetLevel();
                            }
                            hero.fixedY = hero.posY << 8;
                            hero.fixedX = hero.posX << 8;
                            cameraStep = 28;
                        }
                        // targetX leads by a quarter of jumpHeight in the facing direction;
                        // jumpHeight 64 gives 16 pixels.
                        int lookAhead = hero.facing == 1 ? jumpHeight >> 2 : -(jumpHeight >> 2);
                        targetX = hero.posX + lookAhead;
                        // targetY tracks the hero exactly in state 1. Standing, it sits a quarter
                        // screen minus 8 above the hero; falling, an eighth of a screen below.
                        // Rising, it only moves upward, and holding down while standing looks an
                        // eighth of a screen plus 16 below.
                        if (state == 1) {
                            targetY = hero.posY;
                        } else if (hero.velocity == 0) {
                            targetY = hero.posY - (screenHeight >> 2) + 8;
                        } else if (hero.velocity > 0) {
                            targetY = hero.posY + (screenHeight >> 3);
                        } else if (hero.velocity < 0) {
                            targetY = Math.min(hero.posY, targetY);
                        }
                        if ((inputFlags & 2) != 0 && hero.velocity == 0) { // down
                            targetY = hero.posY + (screenHeight >> 3) + 16;
                        }
                    }
                    updateCamera();
                    // Under pendingState 10 the hero plays in place with fixed coordinates
                    // resynced. A negative stateTimer re-sets the script each frame while counting
                    // up. Once stateTimer passes 30 the level resets, which is 31 frames counting
                    // from 0.
                    if (pendingState == 10) {
                        hero.advanceScript();
                        hero.fixedX = hero.posX << 8;
                        hero.fixedY = hero.posY << 8;
                        if (stateTimer < 0) {
                            hero.setScript(hero.actionId);
                            stateTimer = stateTimer + 1;
                        } else {
                            stateTimer = stateTimer + 1;
                            if (stateTimer > 30) {
                                pendingState = 0;
                                resetLevel();
                            }
                        }
                    } else {
                        // When actionId changes, pendingState gets a last say: 2 turns 0 into 4, 3
                        // turns 1 into 5, 8 clears the jump key and side speed. Then the new
                        // script starts, the hitbox is refreshed and stateTimer restarts. Without
                        // a change the script advances and stateTimer counts frames.
                        if (hero.actionId != pendingState) {
                            switch (pendingState) {
                                case 1:
                                    if (hero.actionId == 0) {
                                        hero.actionId = 0;
                                    }
                                    break;
                                case 2:
                                    if (hero.actionId == 0) {
                                        hero.actionId = 4;
                                    }
                                    break;
                                case 3:
                                    if (hero.actionId == 1) {
                                        hero.actionId = 5;
                                    }
                                    break;
                                case 8:
                                    hero.errorCode = 0;
                                    inputFlags &= ~1; // 0x01 jump
                                    break;
                                case 99:
                                    hero.actionId = 0;
                                    break;
                                default:
                                    break;
                            }

                            hero.setScript(hero.actionId);
                            hero.advanceScript();
                            hero.refreshHitbox();
                            pendingState = hero.actionId;
                            stateTimer = 0;
                        } else {
                            stateTimer = stateTimer + 1;
                            hero.advanceScript();
                        }
                    }
                    // Helpers follow by actionId. 0 sits ahead of the hero by a third of its width
                    // and up two thirds of its height, ending animStep after duration 5 runs out
                    // in six frames. 1 follows until its duration expires, 2 just follows, and 3
                    // copies position and alive from templates[hitSide]. Every helper's script
                    // advances, alive or not.
                    for (int i = 0; i < helpers.length; i++) {
                        if (helpers[i].alive) {
                            switch (helpers[i].actionId) {
                                case 0: {
                                    int width = hero.getRightEdge() - hero.getLeftEdge();
                                    int height = Math.abs(hero.getTopEdge() - hero.getBottomEdge());
                                    Form helper = helpers[i];
                                    int direction = hero.facing == 1 ? 1 : -1;
                                    helper.posX = hero.posX + direction * (width / 3);
                                    helpers[i].posY = hero.posY - (height << 1) / 3;
                                    helpers[i].facing = hero.facing;
                                    if (--helpers[i].duration < 0) {
                                        hero.animStep = -1;
                                    }
                                    break;
                                }
                                case 1:
                                    helpers[i].posX = hero.posX;
                                    helpers[i].posY = hero.posY;
                                    if (--helpers[i].duration < 0) {
                                        helpers[i].setVisible(false);
                                    }
                                    break;
                                case 2:
                                    helpers[i].posX = hero.posX;
                                    helpers[i].posY = hero.posY;
                                    break;
                                case 3: {
                                    // follow the template this helper is bound to
                                    Form helper = helpers[i];
                                    helper.posX = templates[helper.hitSide].posX;
                                    helper.posY = templates[helper.hitSide].posY;
                                    helper.alive = templates[helper.hitSide].alive;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        helpers[i].advanceScript();
                    }
                    break;
                // Mode 3 eases the score the same way but uses its own movement and camera rules.
                case 3:
                    if (scrollPos < score) {
                        scrollPos += (score - scrollPos + 20) / 10 + 1;
                        if (scrollPos > score) {
                            scrollPos = score;
                        }
                    }

                    switch (state) {
                        case 10:
                        case 11:
                        case 12:
                            // In states 10 to 12 an open page holds the hero still. Input is
                            // discarded and respawnTimer runs as in mode 1.
                            if (lines != null) {
                                hero.errorCode = 0;
                                hero.velocity = 0;
                            }
                            inputFlags = 0;
                            inputLatch = 0;
                            respawnTimer--;
                            if (respawnTimer < 0) hero.step();
                            break;
                        case 13:
                            inputFlags = 0;
                            inputLatch = 0;
                            break;
                        default:
                            tickCount++;
                            // Each frame starts from velocity 1024, actionId 6 and no side speed.
                            // 0x01 lowers the speed to 512, 0x02 raises it to 2048, and left or
                            // right set ±1843 with actionId 5. Down is tested last, so it also
                            // restores actionId 6.
                            hero.velocity = 1024;
                            hero.errorCode = 0;
                            hero.actionId = 6;
                            if (inputFlags != 0) {
                                if ((inputFlags & 1) != 0) {
                                    hero.velocity = 512;
                                    hero.actionId = 6;
                                }
                                if ((inputFlags & 4) != 0) { // left
                                    hero.errorCode = -1843;
                                    hero.facing = 3;
                                    hero.duration = -1;
                                    hero.actionId = 5;
                                }
                                if ((inputFlags & 8) != 0) { // right
                                    hero.errorCode = 1843;
                                    hero.facing = 1;
                                    hero.duration = -1;
                                    hero.actionId = 5;
                                }
                                if ((inputFlags & 2) != 0) {
                                    hero.velocity = 2048;
                                    hero.actionId = 6;
                                }
                            }
                            // Unless frozen, bumpCheck results 4 and 8 force actionId 6, and 16
                            // calls triggerEnd. The hero steps either way.
                            if (!frozen) {
                                switch (physics.bumpCheck(hero)) {
                                    case 4:
                                    case 8:
                                        hero.actionId = 6;
                                        break;
                                    case 16:
                                        triggerEnd();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            hero.step();
                    }
                    updateSprites();
                    updateEnemies();
                    if (state != 13) {
                        physics.triggerObjects(hero, (inputLatch & 16) != 0);
                    }
                    if (active) {
                        cameraStep = 9;
                        // Only posX is clamped here, to baseX - cameraX + 8 through frameAttrV +
                        // cameraX - 8, and only when checkBlocked(hero, -1) fails.
                        if (!checkBlocked(hero, -1)) {
                            if (hero.posX < baseX - cameraX + 8) {
                                hero.posX = baseX - cameraX + 8;
                            } else if (hero.posX > frameAttrV + cameraX - 8) {
                                hero.posX = frameAttrV + cameraX - 8;
                            } else {
                                hero.posX = hero.posX;
                            }
                            hero.fixedX = hero.posX << 8;
                            cameraStep = 28;
                        }
                        // Look-ahead is a sixteenth of jumpHeight. targetY sits a quarter screen
                        // below the hero below speed 1024, an eighth above when faster, and an
                        // eighth below at exactly 1024.
                        int lookAhead = hero.facing == 1 ? jumpHeight >> 4 : -(jumpHeight >> 4);
                        targetX = hero.posX + lookAhead;
                        targetY = hero.posY + (hero.velocity < 1024 ? screenHeight >> 2 : (hero.velocity > 1024 ? -(screenHeight >> 3) : screenHeight >> 3));
                    }
                    updateCamera();
                    // Scales the camera's rise from originY by offset/256, adds halfWidth,
                    // subtracts half the screen and keeps the remainder by defaultValue, which has
                    // the dividend's sign. Example: offset 128, distance 100, halfWidth 0,
                    // screenHeight 40 and defaultValue 16 give 50 - 20 = 30, then 30 - 1 * 16 =
                    // 14.
                    if (actionId >= 0) {
                        // parallax phase from the vertical camera position
                        phaseOffset = (offset * (centerY - originY) >> 8) + this.halfWidth;
                        phaseOffset -= screenHeight >> 1;
                        phaseOffset -= phaseOffset / defaultValue * defaultValue;
                    }
                    // Same timed sequence as in modes 1 and 8. Here a new actionId starts its
                    // script directly, with no pendingState adjustments.
                    if (pendingState == 10) {
                        hero.advanceScript();
                        hero.fixedX = hero.posX << 8;
                        hero.fixedY = hero.posY << 8;
                        if (stateTimer < 0) {
                            hero.setScript(hero.actionId);
                            stateTimer = stateTimer + 1;
                        } else {
                            stateTimer = stateTimer + 1;
                            if (stateTimer > 30) {
                                pendingState = 0;
                                resetLevel();
                            }
                        }
                    } else {
                        if (hero.actionId != pendingState) {
                            hero.setScript(hero.actionId);
                            hero.advanceScript();
                            hero.refreshHitbox();
                            pendingState = hero.actionId;
                            stateTimer = 0;
                        } else {
                            stateTimer = stateTimer + 1;
                            hero.advanceScript();
                        }
                    }
                    break;
                default:
                    break;
            }
            ((Canvas) canvas).repaint();
            ((Canvas) canvas).serviceRepaints();
        }
        // keep a frame time of about 70 ms
        sleepTime = frameStartTime + 70L - System.currentTimeMillis();

        // A 30 ms frame leaves sleepTime at 40 ms. An overrun leaves zero or less, and the thread
        // only yields.
        if (sleepTime > 0L) {
            // wait() needs this object's monitor. Unlike sleep, a notify on this object ends the
            // pause early; an interrupt also just ends it.
            synchronized (this) {
                try {
                    this.wait(sleepTime);
                } catch (InterruptedException ignored) {
                }
            }
        } else {
            Thread.yield();
        }
        // The result is active2, which this method never changes.
        return this.active2;
    }
}
